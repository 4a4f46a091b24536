/*
 * Displays one email: its subject, sender and recipient headers in either a full grid or a one-row
 * summary, above a read-only, word-wrapped text area holding the body. The constructor builds both
 * header panels but attaches only the one chosen by the application-wide expanded flag; either
 * toggle button calls ShowHide, which flips that flag and swaps the panels. SetMessage fills the
 * header labels at once, then SetBody loads the body on a background task and hands the text to
 * the Swing event thread, where only the newest request is applied and HTML bodies are reduced to
 * plain text.
 */
package com.evdevel.emailclient;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.util.ActionLabel;
import com.evdevel.util.ClipboardUtil;
import com.evdevel.util.Message;
import com.evdevel.util.WebUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class EmailMessagePanel extends JPanel {

    /**
     * Both header layouts are built once; ShowHide moves one out of the NORTH region and puts the
     * other in.
     */
    private JPanel mNormalPanel;
    private JPanel mCondensedPanel;

    /**
     * The collapse button sits in the full header and the expand button in the summary row; both
     * run ShowHide.
     */
    private JButton mCollapseButton;
    private JButton mExpandButton;

    /**
     * Static, so body loads from every panel instance run one at a time, each holding the lock
     * while reading lines from the folder.
     */
    private static Object mLock = new Object();
    /**
     * Counts body loads started by this panel; only the newest one may set the text.
     */
    private volatile int mBodyRequest;
    /**
     * Value labels in the full grid; each is wrapped by GetEmailLabelPanel, and its PerformAction
     * opens the compose/copy popup.
     */
    private ActionLabel mFrom;
    private ActionLabel mTo;
    private ActionLabel mCC;
    private ActionLabel mBCC;

    private JLabel mSubject;
    private JTextArea mMessageBody;

    /**
     * Receives the label text when the compose item of an EmailActionLabel popup is chosen.
     */
    private EmailClient mEmailClient;

    private ActionLabel mFromCondensed;
    private JLabel mSubjectCondensed;

    /**
     * DialogInput is a Java logical font mapped to a monospaced face, so body columns line up.
     */
    private static final Font kMessageBodyFont = new Font("DialogInput", Font.PLAIN, 12);

    /**
     * Builds five header rows with one reused constraints object: each row resets gridx to 0,
     * bumps gridy, and gives the caption cell weight 0 and the value cell weight 1, so extra width
     * goes to the values.
     */
    public EmailMessagePanel(EmailClient aEmailClient) {
        super(new BorderLayout());
        this.mEmailClient = aEmailClient;
        mMessageBody = new JTextArea();
        mMessageBody.setFont(kMessageBodyFont);
        mMessageBody.setEditable(false);
        mMessageBody.setLineWrap(true);
        mMessageBody.setWrapStyleWord(true);
        mFrom = new EmailActionLabel(false);
        mTo = new EmailActionLabel(false);
        mCC = new EmailActionLabel(false);
        mBCC = new EmailActionLabel(false);
        mSubject = new BoldLabel("");
        mSubjectCondensed = new JLabel();
        mFromCondensed = new EmailActionLabel(true);
        JPanel lMailHeader = new JPanel(new GridBagLayout());
        GridBagConstraints lGC = new GridBagConstraints();
        lGC.insets = new Insets(0, 0, 3, 3);
        lGC.gridx = 0;
        lGC.gridy = 0;
        lGC.anchor = GridBagConstraints.EAST;
        mCollapseButton = new ExpandCollapseButton(true);
        // The first row puts the collapse button and the subject caption together in one cell, so
        // the caption lines up with the captions below it.
        JPanel lTitlePanel = new JPanel(new BorderLayout());
        lGC.fill = GridBagConstraints.HORIZONTAL;
        lTitlePanel.add(mCollapseButton, BorderLayout.WEST);
        lTitlePanel.add(Box.createHorizontalStrut(3), BorderLayout.CENTER);
        lTitlePanel.add(new BoldLabel(Message.Arg(AbstractApplication.ds(), "email.subject1") + ":"), BorderLayout.EAST);
        lMailHeader.add(lTitlePanel, lGC);
        lGC.gridx = lGC.gridx + 1;
        lGC.anchor = GridBagConstraints.WEST;
        lGC.weightx = 1;
        lGC.fill = GridBagConstraints.HORIZONTAL;
        lMailHeader.add(GetEmailLabelPanel(mSubject), lGC);
        lGC.gridx = 0;
        lGC.gridy = lGC.gridy + 1;
        lGC.anchor = GridBagConstraints.EAST;
        lGC.weightx = 0;
        lGC.fill = GridBagConstraints.NONE;
        lMailHeader.add(new BoldLabel(Message.Arg(AbstractApplication.ds(), "email.from") + ":"), lGC);
        lGC.gridx = lGC.gridx + 1;
        lGC.anchor = GridBagConstraints.WEST;
        lGC.weightx = 1;
        lGC.fill = GridBagConstraints.HORIZONTAL;
        lMailHeader.add(GetEmailLabelPanel(mFrom), lGC);
        lGC.gridx = 0;
        lGC.gridy = lGC.gridy + 1;
        lGC.anchor = GridBagConstraints.EAST;
        lGC.weightx = 0;
        lGC.fill = GridBagConstraints.NONE;
        lMailHeader.add(new BoldLabel(Message.Arg(AbstractApplication.ds(), "email.to") + ":"), lGC);
        lGC.gridx = lGC.gridx + 1;
        lGC.anchor = GridBagConstraints.WEST;
        lGC.weightx = 1;
        lGC.fill = GridBagConstraints.HORIZONTAL;
        lMailHeader.add(GetEmailLabelPanel(mTo), lGC);
        lGC.gridx = 0;
        lGC.gridy = lGC.gridy + 1;
        lGC.anchor = GridBagConstraints.EAST;
        lGC.weightx = 0;
        lGC.fill = GridBagConstraints.NONE;
        lMailHeader.add(new BoldLabel(Message.Arg(AbstractApplication.ds(), "contact.history.cc") + ":"), lGC);
        lGC.gridx = lGC.gridx + 1;
        lGC.anchor = GridBagConstraints.WEST;
        lGC.weightx = 1;
        lGC.fill = GridBagConstraints.HORIZONTAL;
        lMailHeader.add(GetEmailLabelPanel(mCC), lGC);
        lGC.gridx = 0;
        lGC.gridy = lGC.gridy + 1;
        lGC.anchor = GridBagConstraints.EAST;
        lGC.weightx = 0;
        lGC.fill = GridBagConstraints.NONE;
        lMailHeader.add(new BoldLabel(Message.Arg(AbstractApplication.ds(), "contact.history.bcc") + ":"), lGC);
        lGC.gridx = lGC.gridx + 1;
        lGC.anchor = GridBagConstraints.WEST;
        lGC.weightx = 1;
        lGC.fill = GridBagConstraints.HORIZONTAL;
        lMailHeader.add(GetEmailLabelPanel(mBCC), lGC);
        lMailHeader.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        mNormalPanel = lMailHeader;
        // Two equal-width cells with a 3-pixel gap: subject on the left, sender on the right.
        mCondensedPanel = new JPanel(new GridLayout(1, 2, 3, 0));
        mCondensedPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        JPanel lSubjectCondenseHeader = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        mExpandButton = new ExpandCollapseButton(false);
        lSubjectCondenseHeader.add(mExpandButton);
        lSubjectCondenseHeader.add(Box.createHorizontalStrut(3));
        lSubjectCondenseHeader.add(new BoldLabel(Message.Arg(AbstractApplication.ds(), "email.subject1") + ":"));
        lSubjectCondenseHeader.add(Box.createHorizontalStrut(3));
        lSubjectCondenseHeader.add(mSubjectCondensed);
        mCondensedPanel.add(lSubjectCondenseHeader);
        JPanel lFromCondenseHeader = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        lFromCondenseHeader.add(new BoldLabel(Message.Arg(AbstractApplication.ds(), "email.from") + ":"));
        lFromCondenseHeader.add(Box.createHorizontalStrut(3));
        lFromCondenseHeader.add(mFromCondensed);
        mCondensedPanel.add(lFromCondenseHeader);
        // A new panel opens in whatever mode the last toggle left the shared flag in.
        if (AbstractApplication.IsExpandedMessagePanel()) {
            add(mNormalPanel, BorderLayout.NORTH);
        } else {
            add(mCondensedPanel, BorderLayout.NORTH);
        }
        add(new JScrollPane(mMessageBody), BorderLayout.CENTER);
    }

    /**
     * Flips the shared flag, then reads it back to pick the panel; revalidate makes the layout
     * place the new NORTH child. Other open panels are not swapped; only panels built later pick
     * up the new flag.
     */
    private void ShowHide() {
        AbstractApplication.SetExpandedMessagePanel(!AbstractApplication.IsExpandedMessagePanel());
        if (AbstractApplication.IsExpandedMessagePanel()) {
            remove(mCondensedPanel);
            add(mNormalPanel, BorderLayout.NORTH);
            revalidate();
        } else {
            remove(mNormalPanel);
            add(mCondensedPanel, BorderLayout.NORTH);
            revalidate();
        }
        updateUI();
    }

    /**
     * Header labels change immediately, but the body arrives later, so until the load finishes the
     * body area still shows the previous message.
     */
    public void SetMessage(final Email aEmail, final MailFolder aFolder) {
        mFrom.setText(aEmail.getFrom());
        mTo.setText(aEmail.getTo());
        mCC.setText(aEmail.getCc());
        mBCC.setText(aEmail.getBcc());
        mSubject.setText(aEmail.getSubject());
        mSubjectCondensed.setText(aEmail.getSubject());
        mFromCondensed.setText(aEmail.getFrom());
        SetBody(aEmail, aFolder);
    }

    private void SetBody(final Email email, final MailFolder folder) {
        // Each call takes a new number. If SetMessage runs for message A and then for message B, A
        // gets 1 and B gets 2; when A's result arrives the counter is 2, so A's result is dropped
        // and cannot overwrite B.
        final int request = ++mBodyRequest;
        new BackgroundTask() {

            @Override
            public void run() {
                // Reading and buffering happen under the shared lock, but invokeLater only queues
                // the update, so the event thread never waits on the lock.
                synchronized (mLock) {
                    final StringBuffer buffer = new StringBuffer();
                    // A null result leaves the buffer empty, which clears the body area. Each line
                    // gets a trailing newline, so ["a", "b"] becomes "a\nb\n".
                    String[] body = email.getBodyLines(folder);
                    if (body != null) {
                        for (int i = 0; i < body.length; i++) {
                            buffer.append(body[i]);
                            buffer.append("\n");
                        }
                    }
                    javax.swing.SwingUtilities.invokeLater(new Runnable() {

                        public void run() {
                            // A newer SetBody call has started since this one, so this text is
                            // stale.
                            if (request != mBodyRequest) {
                                return;
                            }
                            String text = buffer.toString();
                            // The test ignores case and matches <html anywhere, so a plain-text
                            // body that merely quotes such a tag is also treated as HTML.
                            boolean html = text.toLowerCase().indexOf("<html") != -1;
                            if (html) {
                                // turn <br> into line breaks, strip the remaining tags,
                                // then replace html special char entities like &lt;
                                text = text.replaceAll("\n\\s*<br>", "\n");
                                // The first two replacements absorb a newline already next to a
                                // <br>, so it yields one break, not two: "a<br>\nb" and "a\n
                                // <br>b" both become "a\nb". Only the exact lowercase <br> is
                                // converted here.
                                text = text.replaceAll("<br>\\s*\n", "\n");
                                text = text.replaceAll("<br>", "\n");
                                text = WebUtils.RemoveTags(text);
                                // Entities are decoded only after tags are stripped, so text
                                // decoded from &lt; is never passed to RemoveTags.
                                text = WebUtils.ReplaceHTMLSpecialEntities(text.trim());
                            }
                            mMessageBody.setText(text);
                            // Moves the caret to the start so the scroll pane shows the top of the
                            // message.
                            mMessageBody.setCaretPosition(0);
                        }
                    });
                }
            }
        }.start();
    }

    private JPanel GetEmailLabelPanel(JLabel aEmailLabel) {
        // The grid stretches this wrapper; the label inside keeps its preferred width.
        JPanel lPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        lPanel.add(aEmailLabel);
        return lPanel;
    }

    /**
     * Callers pass the current label font size, so only the face and weight change.
     */
    private Font GetDialogFont(boolean aBold, int aSize) {
        return new Font("Dialog", aBold ? Font.BOLD : Font.PLAIN, aSize);
    }

    class BoldLabel extends JLabel {

        public BoldLabel(String aText) {
            super(aText);
            setFont(GetDialogFont(true, getFont().getSize()));
        }
    }

    class ExpandCollapseButton extends JButton {

        /**
         * aIsExpanded picks only the icon: true shows the tree's expanded icon for the collapse
         * button, false shows the collapsed icon for the expand button. The 14-pixel square, empty
         * border and unfilled area leave just the icon visible, and being unfocusable the button
         * never takes focus from the body.
         */
        public ExpandCollapseButton(boolean aIsExpanded) {
            setMargin(new Insets(1, 1, 1, 1));
            setPreferredSize(new Dimension(14, 14));
            setSize(new Dimension(14, 14));
            setFocusable(false);
            setContentAreaFilled(false);
            setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
            setOpaque(false);
            addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent aEvent) {
                    ShowHide();
                }
            });
            if (aIsExpanded == false) {
                setIcon(UIManager.getIcon("Tree.collapsedIcon"));
            } else {
                setIcon(UIManager.getIcon("Tree.expandedIcon"));
            }
        }
    }

    class EmailActionLabel extends ActionLabel {

        /**
         * Builds a new popup on each call and shows it just below the label. Both items read
         * getText() when clicked, so they act on the whole label text as SetMessage last set it.
         */
        @Override
        public void PerformAction() {
            JPopupMenu lPopupMenu = new JPopupMenu();
            JMenuItem lComposeEmail = new JMenuItem(Message.Arg(AbstractApplication.ds(), "compose.mail.to"));
            lComposeEmail.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent aEvent) {
                    mEmailClient.openComposeDialog(getText());
                }
            });
            lPopupMenu.add(lComposeEmail);
            JMenuItem lCopyEmail = new JMenuItem(Message.Arg(AbstractApplication.ds(), "copy.email.address"));
            lCopyEmail.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent aEvent) {
                    ClipboardUtil.copyToClipboard(getText());
                }
            });
            lPopupMenu.add(lCopyEmail);
            lPopupMenu.show(this, 0, getHeight());
        }

        /**
         * The label starts empty until SetMessage fills it; aBold is true only for the summary
         * sender.
         */
        public EmailActionLabel(boolean aBold) {
            super("");
            setFont(GetDialogFont(aBold, getFont().getSize()));
        }
    }
}
