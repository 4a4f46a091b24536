/*
 * Builds a Swing panel for writing and sending one email: a sender list filled from the project's
 * accounts, To, CC, BCC and subject fields, a message area with a quick-text popup, and a send
 * button. Clicking send runs SendMail on a BackgroundTask. SendMail builds an EmailValidator from
 * the selected account and adds recipients split on semicolons. After a successful send it saves
 * CC and BCC history, stores the message in the sent folder, hides the parent frame and notifies
 * the application. CC/BCC history, their last values and the CC/BCC visibility flag live in
 * application storage under fixed keys, which SaveHistoryString, GetHistoryList and HistoryAction
 * share.
 */
package com.evdevel.emailclient;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.project.AbstractProject;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.QuickTextManager;
import com.evdevel.ui.quickaction.QuickActionsPanel;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.ReportHtmlBuilder;
import com.evdevel.util.SystemInfo;
import com.evdevel.util.contacts.AddressBookEntry;
import com.evdevel.util.mail.EmailRecipient;
import com.evdevel.util.mail.EmailValidator;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

public class ComposeEmail extends JPanel {

    /**
     * Holds EmailAccount items only; SendMail casts the selected item back to EmailAccount.
     */
    private JComboBox mFrom;
    private JTextField mTo;
    private JTextField mSubject;
    private JTextArea mMessage;
    /**
     * Labels, fields and panels for CC and BCC are shown and hidden together by ShowCCandBCC.
     */
    private JLabel mLblCC, mLblBCC;
    private JTextField mCC;
    private JTextField mBCC;
    /**
     * Created in GetUpperPanel, so ShowCCandBCC can only run after that method has built them.
     */
    private JPanel mBCCPanel;
    private JPanel mCCPanel;

    private JButton mQuickText;

    private JButton mSend;
    /**
     * Each history is stored as one string with every entry followed by kHistorySplitter, so a tab
     * inside an entry would split it.
     */
    private static final String kCCHistoryKey = "CCComposerHistory.UIComposer";
    private static final String kBCCHistoryKey = "BCCComposerHistory.UIComposer";
    private static final String kHistorySplitter = "\t";
    /**
     * Last CC and BCC text written by SaveHistoryString after each successful send and read back
     * into the fields by the constructor.
     */
    private static final String kLastCC = "LastCCPref.UIComposer";
    private static final String kLastBCC = "LastBCCPref.UIComposer";
    /**
     * Popup labels longer than this are cut to 47 characters plus "...", keeping them at 50.
     */
    private static final int kMaxHistoryPopupLen = 50;

    /**
     * Persisted show/hide choice for CC and BCC, defaulting to hidden.
     */
    private static final String kCCandBCCVisible = "EmailComposer.CCandBCCVisible.UIComposer";
    private AbstractProject mProject;
    /**
     * Hidden after a successful send and passed as owner to the quick-text popup.
     */
    private JFrame mParentFrame;

    /**
     * Creates every field before BuildPanel, because the layout methods add these fields and
     * GetUpperPanel reads the CC/BCC text for a tooltip.
     */
    public ComposeEmail(AbstractProject project, JFrame parent) {
        mParentFrame = parent;
        mProject = project;
        mSend = new JButton(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/compose.png")));
        mSend.setToolTipText(Message.Arg(AbstractApplication.getBundle(), "button.send"));
        mSend.setFocusable(false);
        mSend.setContentAreaFilled(false);

        mFrom = new JCombo();
        mTo = new JTextField();
        mCC = new JTextField();
        // Prefills CC and BCC with the values used at the last successful send.
        mCC.setText(AbstractApplication.GetApplicationStorage().getString(kLastCC, ""));
        mBCC = new JTextField();
        mBCC.setText(AbstractApplication.GetApplicationStorage().getString(kLastBCC, ""));

        // Needs mProject (set above) and mFrom to exist, since it reads the project's accounts
        // into the combo.
        FillFromPreferences();
        mSubject = new JTextField();
        AbstractUserInterface.installUndoRedo(mSubject);
        mMessage = new JTextArea();
        mMessage.setWrapStyleWord(true);
        mMessage.setLineWrap(true);
        AbstractUserInterface.installUndoRedo(mMessage);

        mQuickText = new JButton(Message.Arg(AbstractApplication.getBundle(), "quick.text"));
        mQuickText.setToolTipText(Message.Arg(AbstractApplication.getBundle(), "quick.text.tooltip"));
        mQuickText.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                // The popup is rebuilt on each click and inserts into mMessage.
                JPopupMenu popup = QuickTextManager.GetQuickTextPopup(mMessage,
                        mProject, mParentFrame);
                // Shows the popup just below the button, aligned to its left edge.
                popup.show(mQuickText, 0, mQuickText.getHeight());
            }
        });
        mSend.addActionListener(new SendMailListener());

        // Must stay last, after every field has been created.
        BuildPanel();
    }

    /**
     * The message panel sits in CENTER so it takes the extra height, while the header fields stay
     * at their preferred height in NORTH.
     */
    private void BuildPanel() {
        setLayout(new BorderLayout(3, 3));

        JPanel messagePanel = GetMessagePanel();
        add(messagePanel, BorderLayout.CENTER);

        JPanel upperPanel = GetUpperPanel();
        add(upperPanel, BorderLayout.NORTH);
    }

    /**
     * Stacks the quick-text button row on top, the scrolling message area in the middle and the
     * send row at the bottom.
     */
    private JPanel GetMessagePanel() {
        JPanel message = new JPanel(new BorderLayout(3, 3));

        JPanel quickPanel = new JPanel(new BorderLayout(3, 3));

        JPanel quickPanelPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));

        quickPanelPanel.add(mQuickText);

        quickPanel.add(quickPanelPanel, BorderLayout.WEST);
        message.add(quickPanel, BorderLayout.NORTH);
        message.setBorder(BorderFactory.createTitledBorder(Message.Arg(AbstractApplication.getBundle(), "message")));

        message.add(new JScrollPane(mMessage), BorderLayout.CENTER);

        JPanel sendPanel = GetSend();
        message.add(sendPanel, BorderLayout.SOUTH);
        return message;
    }

    private JPanel GetSend() {
        JPanel send = new JPanel(new BorderLayout(3, 3));

        JPanel sendButtonPanel = new JPanel(new FlowLayout());
        sendButtonPanel.add(mSend);
        send.add(sendButtonPanel, BorderLayout.WEST);
        return send;
    }

    /**
     * Two-column GridBag grid: labels in column 0 are right-aligned with weight 0, and inputs in
     * column 1 have weight 1 so they take all extra width. Rows are From, To with the CC/BCC
     * toggle, CC, BCC and subject. Each row resets fill, anchor and weightx because one
     * constraints object is reused.
     */
    private JPanel GetUpperPanel() {
        JPanel top = new JPanel(new GridBagLayout());

        GridBagConstraints gc = new GridBagConstraints();
        gc.fill = GridBagConstraints.NONE;
        gc.anchor = GridBagConstraints.EAST;
        gc.gridx = 0;
        gc.gridy = 0;
        gc.insets = new Insets(3, 3, 3, 3);
        top.add(new JLabel(Message.Arg(AbstractApplication.getBundle(), "backup.start")), gc);

        gc.gridx = 1;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.anchor = GridBagConstraints.WEST;
        gc.weightx = 1;
        top.add(mFrom, gc);

        gc.fill = GridBagConstraints.NONE;
        gc.anchor = GridBagConstraints.EAST;
        gc.weightx = 0;
        gc.gridy++;
        gc.gridx = 0;
        top.add(new JLabel(Message.Arg(AbstractApplication.getBundle(), "backup.stop") + ":"), gc);

        gc.gridx = 1;
        gc.fill = GridBagConstraints.BOTH;
        gc.anchor = GridBagConstraints.WEST;
        gc.weightx = 1;
        JPanel toPanel = new JPanel(new BorderLayout(3, 0));
        toPanel.add(mTo, BorderLayout.CENTER);

		 // Shared 16x16 size for the two history drop-down buttons.
		 Dimension d = new Dimension(16,16);

        final JToggleButton ccButton = new JToggleButton(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/copy-mail.png")));
        ccButton.setFocusable(false);
        // Restores the saved visibility so the toggle and the fields start in the same state.
        boolean ccVisible = AbstractApplication.GetApplicationStorage().getBoolean(kCCandBCCVisible, false);
        ccButton.setSelected(ccVisible);
        // Shows the current CC and BCC text; the listener rebuilds it on each toggle so it
        // reflects the fields at that moment.
        ccButton.setToolTipText("<html><body><b>"+Message.Arg(AbstractApplication.getBundle(), "show.hide.bcc")+
                "</b><br>"+Message.Arg(AbstractApplication.getBundle(), "contact.history.cc")+": "+mCC.getText()+"<br>"+
                Message.Arg(AbstractApplication.getBundle(), "contact.history.bcc")+": "+mBCC.getText()+"</body></html>");
        ccButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                ShowCCandBCC(ccButton.isSelected());
                ccButton.setToolTipText("<html><body><b>"+Message.Arg(AbstractApplication.getBundle(), "show.hide.bcc")+
                "</b><br>"+Message.Arg(AbstractApplication.getBundle(), "contact.history.cc")+": "+mCC.getText()+"<br>"+
                Message.Arg(AbstractApplication.getBundle(), "contact.history.bcc")+": "+mBCC.getText()+"</body></html>");
            }
        });
        // On Windows the toggle is fixed at 24x22 through every size hint.
        if (SystemInfo.isWindows()) {
            ccButton.setMinimumSize(new Dimension(24, 22));
            ccButton.setMaximumSize(new Dimension(24, 22));
            ccButton.setPreferredSize(new Dimension(24, 22));
            ccButton.setSize(new Dimension(24, 22));
        }

        JPanel pCc = new JPanel(new FlowLayout(FlowLayout.CENTER, 2, 0));
        pCc.add(ccButton);

        toPanel.add(pCc, BorderLayout.EAST);
        top.add(toPanel, gc);

        mLblCC = new JLabel(Message.Arg(AbstractApplication.getBundle(), "contact.history.cc")+":");
        mLblBCC = new JLabel(Message.Arg(AbstractApplication.getBundle(), "contact.history.bcc")+":");
        mBCCPanel = new JPanel(new BorderLayout(3, 0));
        // Choosing an entry from this popup replaces the whole BCC text.
        JButton bB = new JButton(new HistoryAction(kBCCHistoryKey, kHistorySplitter, mBCC));
        bB.setRolloverEnabled(true);
        bB.setFocusable(false);
        bB.setRolloverIcon(QuickActionsPanel.kRolloverDownArrow);
        bB.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        bB.setMargin(new Insets(1, 1, 1, 1));
        bB.setBorder(BorderFactory.createEmptyBorder());
        bB.setSize(d);
        bB.setPreferredSize(d);
        bB.setContentAreaFilled(false);
        mBCCPanel.add(mBCC, BorderLayout.CENTER);
        mBCCPanel.add(bB, BorderLayout.EAST);

        // Same setup as the BCC button, but bound to the CC history key and mCC.
        JButton bC = new JButton(new HistoryAction(kCCHistoryKey, kHistorySplitter, mCC));
        bC.setRolloverEnabled(true);
        bC.setFocusable(false);
        bC.setRolloverIcon(QuickActionsPanel.kRolloverDownArrow);
        bC.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        bC.setMargin(new Insets(1, 1, 1, 1));
        bC.setPreferredSize(d);
        bC.setSize(d);
        bC.setBorder(BorderFactory.createEmptyBorder());
        bC.setContentAreaFilled(false);

        mCCPanel = new JPanel(new BorderLayout(3, 0));
        mCCPanel.add(mCC, BorderLayout.CENTER);
        mCCPanel.add(bC, BorderLayout.EAST);

        // Moves to row 2; CC and BCC rows are built even when hidden, so toggling needs no
        // relayout of the grid.
        gc.fill = GridBagConstraints.NONE;
        gc.anchor = GridBagConstraints.EAST;
        gc.weightx = 0;
        gc.gridy++;
        gc.gridx = 0;
        top.add(mLblCC, gc);
        
        gc.gridx++;
        gc.weightx = 1;
        gc.fill = GridBagConstraints.HORIZONTAL;
        top.add(mCCPanel, gc);

        gc.fill = GridBagConstraints.NONE;
        gc.anchor = GridBagConstraints.EAST;
        gc.weightx = 0;
        gc.gridy++;
        gc.gridx = 0;
        top.add(mLblBCC, gc);

        gc.gridx++;
        gc.weightx = 1;
        gc.fill = GridBagConstraints.HORIZONTAL;
        top.add(mBCCPanel, gc);

        gc.fill = GridBagConstraints.NONE;
        gc.anchor = GridBagConstraints.EAST;
        gc.weightx = 0;
        gc.gridwidth = 1;
        gc.gridy++;
        gc.gridx = 0;
        top.add(new JLabel(Message.Arg(AbstractApplication.getBundle(), "subject")), gc);

        gc.gridx = 1;
        gc.fill = GridBagConstraints.BOTH;
        gc.anchor = GridBagConstraints.WEST;
        gc.weightx = 1;
        top.add(GetSubjectPanel(), gc);

        // Applies the restored visibility once the components exist; this also writes the same
        // value back to storage.
        ShowCCandBCC(ccVisible);
        return top;
    }

    /**
     * Toggles all six CC/BCC components as a unit and saves the choice, so the next composer opens
     * the same way.
     */
    public void ShowCCandBCC(boolean ccVisible) {
        mCC.setVisible(ccVisible);
        mCCPanel.setVisible(ccVisible);
        mLblCC.setVisible(ccVisible);
        mBCC.setVisible(ccVisible);
        mBCCPanel.setVisible(ccVisible);
        mLblBCC.setVisible(ccVisible);
        AbstractApplication.GetApplicationStorage().setBoolean(kCCandBCCVisible, ccVisible);
    }

    public JPanel GetSubjectPanel() {
        JPanel sub = new JPanel(new BorderLayout(3,0));
        sub.add(mSubject, BorderLayout.CENTER);
        return sub;
    }

    /**
     * Adds the active account, then the default account, then every listed account, keeping only
     * accounts with a non-empty name and address. An account returned by more than one of these
     * sources is added more than once.
     */
    private void FillFromPreferences() {
        mFrom.removeAllItems();

        EmailAccount activeAccount = mProject.getEmailAccount();
        if (activeAccount != null &&
                ReportHtmlBuilder.isNotEmpty(activeAccount.getAccountName()) &&
                ReportHtmlBuilder.isNotEmpty(activeAccount.getAddress())
                ) {
            mFrom.addItem(activeAccount);
        }

        EmailAccount defaultAccount = mProject.getDefaultEmailAccount();
        if (defaultAccount != null &&
                ReportHtmlBuilder.isNotEmpty(defaultAccount.getAccountName()) &&
                ReportHtmlBuilder.isNotEmpty(defaultAccount.getAddress())
                ) {
            mFrom.addItem(defaultAccount);
        }

        // Only accounts that are configured properly are listed
        EmailAccount[] emailAccounts = mProject.getEmailAccounts();
        if (emailAccounts != null) {
            for (int i = 0; i < emailAccounts.length; i++) {
                if (ReportHtmlBuilder.isNotEmpty(emailAccounts[i].getAccountName()) &&
                        ReportHtmlBuilder.isNotEmpty(emailAccounts[i].getAddress())
                        ) {
                    mFrom.addItem(emailAccounts[i]);
                }
            }
        }
        mFrom.revalidate();
        mFrom.repaint();
    }

    /**
     * True only if at least one account passed the name and address check in FillFromPreferences.
     */
    public boolean HasAnyEmailsConfigured() {
        return mFrom.getItemCount() > 0;
    }

    public String GetSubject() {
        return mSubject.getText();
    }

    public String GetMessage() {
        return mMessage.getText();
    }

    public void SetSubject(String subject) {
        mSubject.setText(subject);
    }

    /**
     * Caret moves to 0 so the view starts at the top of a long message.
     */
    public void SetMessage(String message) {
        mMessage.setText(message);
        mMessage.setCaretPosition(0);
    }

    public void SetTo(String to) {
        mTo.setText(to);
    }

    /**
     * Runs on a BackgroundTask thread started by SendMailListener. A missing sender shows an error
     * and stops. Otherwise the message is sent, and the outcome picks one of two paths: on success
     * it saves history, stores the message and hides the frame; on failure it shows an error
     * dialog.
     */
    private void SendMail() {
        EmailAccount sel = (EmailAccount) mFrom.getSelectedItem();
        if (sel == null) {
            JOptionPane.showMessageDialog(AbstractUserInterface.GetFrame(),
                    Message.Arg(AbstractApplication.getBundle(), "mail.no.sender"),
                    Message.Arg(AbstractApplication.getBundle(), "error"),
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Server, password and the SSL flag are set on the validator only when the account uses
        // SSL.
        EmailValidator ev = new EmailValidator(sel.getAddress(),
                sel.getPort(), sel.getAccountName(), false, sel.getTimeout());
        boolean useSSL = sel.isUseSsl();
        if (useSSL) {
            ev.setUseSsl(useSSL);
            ev.setServer(sel.getServer());
            ev.setPassword(sel.getPassword());
        }

        // Recipients are added in To, CC, BCC order, each tagged with its JavaMail recipient type
        // string.
        ArrayList arr = new ArrayList();
        arr.addAll(GetToRecipients());
        arr.addAll(GetCCRecipients());
        arr.addAll(GetBCCRecipients());

        ev.setRecipients(arr);
        ev.setSubject(mSubject.getText());
        ev.setBody(mMessage.getText());

        boolean success = true;
        // Any exception from send counts as failure and skips every success step below.
        try {
            ev.send(true);
        } catch (Exception ex) {
            AbstractApplication.log(Level.INFO, "Failed to send test email", ex);
            success = false;
        }

        if (success) {
            Email email = new Email();
            // The send time in milliseconds, as a decimal string, serves as the message id.
            email.setId("" + System.currentTimeMillis());
            email.setFrom(sel.getAccountName());
            email.setTo(mTo.getText());
            email.setCc(mCC.getText());
            email.setBcc(mBCC.getText());
            // For example, "a\nb\n\n" gives ["a", "b"], since String.split drops trailing empty
            // strings.
            email.setLines(mMessage.getText().split("\n"));
            email.setSubject(mSubject.getText());
            // Date is a Julian day number and time is seconds since local midnight (see
            // GetCurrentTimeInSeconds).
            email.setDate(new JulianDay().GetJulianDay());
            email.setTime(GetCurrentTimeInSeconds());
            // Shows the sent status for 3 seconds on its own task, so the sleep does not delay the
            // steps after it.
            new BackgroundTask() {
                public void run() {
                    AbstractUserInterface.getSettings().setStatus(Message.Arg(AbstractApplication.getBundle(), "email.sent"));
                    try {Thread.sleep(3000);} catch (InterruptedException ex) {}
                    AbstractUserInterface.getSettings().setStatus(Message.Arg(AbstractApplication.getBundle(), "ds"));
                }
            }.start();
            // History is saved only after a successful send, so failed attempts leave the CC/BCC
            // history unchanged.
            SaveBCCHistory();
            SaveCCHistory();

            // A storage failure is only logged; the frame is still hidden and the sent
            // notification still fires.
            try {
                MailStore.store(MailFolder.getSentType(), email);
            } catch (Exception ex) {
                AbstractApplication.log(Level.INFO, "Could not store sent email", ex);
            }
            mParentFrame.setVisible(false);
            AbstractApplication.NotifyEmailSent();
        } else {
            // The error dialog is queued on the Swing event thread because this method runs on a
            // background thread.
            SwingUtilities.invokeLater(new Runnable(){
                public void run(){
                    JOptionPane.showMessageDialog(AbstractUserInterface.GetFrame(),
                            Message.Arg(AbstractApplication.getBundle(), "test.fail.email"), Message.Arg(AbstractApplication.getBundle(), "error"),
                            JOptionPane.ERROR_MESSAGE);
                }
            });
        }
    }

    /**
     * Splits the trimmed CC text on ";" without trimming each piece: "a@x; b@y" gives "a@x" and "
     * b@y", and "a;;b" gives an empty middle address. Empty text yields an empty vector.
     */
    private Vector GetCCRecipients() {
        String ccs = mCC.getText().trim();
        Vector v = new Vector();
        if (ccs.length() == 0) {
            return v;
        }
        String[] sa = ccs.split(";");
        for (int i = 0; i < sa.length; i++) {
            AddressBookEntry ab = new AddressBookEntry();
            ab.setEmail(sa[i]);
            EmailRecipient er = new EmailRecipient(ab, javax.mail.Message.RecipientType.CC.toString());
            v.add(er);
        }
        return v;
    }

    /**
     * Same parsing as GetCCRecipients, tagged as BCC.
     */
    private Vector GetBCCRecipients() {
        String bccs = mBCC.getText().trim();
        Vector v = new Vector();
        if (bccs.length() == 0) {
            return v;
        }
        String[] sa = bccs.split(";");
        for (int i = 0; i < sa.length; i++) {
            AddressBookEntry ab = new AddressBookEntry();
            ab.setEmail(sa[i]);
            EmailRecipient er = new EmailRecipient(ab, javax.mail.Message.RecipientType.BCC.toString());
            v.add(er);
        }
        return v;
    }

    /**
     * Same parsing as GetCCRecipients, tagged as TO.
     */
    private Vector GetToRecipients() {
        String tos = mTo.getText().trim();
        Vector v = new Vector();
        if (tos.length() == 0) {
            return v;
        }
        String[] sa = tos.split(";");
        for (int i = 0; i < sa.length; i++) {
            AddressBookEntry ab = new AddressBookEntry();
            ab.setEmail(sa[i]);
            EmailRecipient er = new EmailRecipient(ab, javax.mail.Message.RecipientType.TO.toString());
            v.add(er);
        }
        return v;
    }

    /**
     * Records the current CC text as the last value and adds it to the CC history.
     */
    private void SaveCCHistory() {
        SaveHistoryString(kCCHistoryKey, kHistorySplitter, mCC, kLastCC);
    }

    private void SaveBCCHistory() {
        SaveHistoryString(kBCCHistoryKey, kHistorySplitter, mBCC, kLastBCC);
    }

    /**
     * Moves the network send off the event thread, so the window stays responsive while the send
     * runs.
     */
    class SendMailListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            new BackgroundTask() {
                public void run() {
                    SendMail();
                }
            }.start();
        }
    }

    /**
     * Stores the field's trimmed text as the last used value, then rebuilds the stored history
     * without blank and duplicate entries and appends the text if it is new. It returns before
     * writing the history when the text is already present.
     */
    private void SaveHistoryString(String key, String splitter, JTextComponent comp, String lastKey) {
        String str = AbstractApplication.GetApplicationStorage().getString(key, "");
        // For example, stored "a\tb\t" with field text "c" parses to [a, b] and is written back as
        // "a\tb\tc\t".
        String[] sa = str.split(splitter);
        Vector v = new Vector();
        for (int i = 0; i < sa.length; i++) {
            String entry = sa[i].trim();
            if (entry.length() == 0) {
                continue;
            }
            if (v.contains(entry)) {
                continue;
            }
            v.add(entry);
        }
        String text = comp.getText().trim();
        // The last value is stored even when it is empty or already in the history.
        AbstractApplication.GetApplicationStorage().setString(lastKey, text);// last stored
        // Blank entries were dropped while parsing, so empty text is not found here and is
        // appended. Later reads skip it again.
        if (v.contains(text)) {
            return;
        }
        v.add(text);

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < v.size(); i++) {
            sb.append((String) v.elementAt(i)).append(splitter);
        }
        AbstractApplication.GetApplicationStorage().setString(key, sb.toString());
    }

    /**
     * Parses a stored history like SaveHistoryString does, but without writing anything. It
     * returns entries oldest first, trimmed, with blanks and repeats removed.
     */
    private Vector GetHistoryList(String key, String splitter) {
        String str = AbstractApplication.GetApplicationStorage().getString(key, "");
        String[] sa = str.split(splitter);
        Vector v = new Vector();
        for (int i = 0; i < sa.length; i++) {
            String entry = sa[i].trim();
            if (entry.length() == 0) {
                continue;
            }
            if (v.contains(entry)) {
                continue;
            }
            v.add(entry);
        }
        return v;
    }

    /**
     * For example, 13:05:30 gives (13*60+5)*60+30 = 47130; the result ranges from 0 to 86399.
     */
    private int GetCurrentTimeInSeconds() {
        GregorianCalendar gc = new GregorianCalendar();
        int min = gc.get(Calendar.MINUTE);
        int hr = gc.get(Calendar.HOUR_OF_DAY);
        int sec = gc.get(Calendar.SECOND);

        int secs = ((hr * 60) + min) * 60 + sec;
        return secs;
    }

    /**
     * One instance per history field; the key selects which stored history fills the popup, and
     * the component receives the chosen entry.
     */
    class HistoryAction extends AbstractAction {

        private String mKey;
        private String mSplitter;
        private JTextComponent mTextComponent;

        public HistoryAction(String key, String splitter, JTextComponent textArea) {
            mKey = key;
            mSplitter = splitter;
            mTextComponent = textArea;
            this.putValue(Action.SHORT_DESCRIPTION, Message.Arg(AbstractApplication.getBundle(), "history"));
            this.putValue(Action.SMALL_ICON, QuickActionsPanel.kDownArrow);
        }

        /**
         * Rebuilds the popup from storage on every click, so entries saved by a send made earlier
         * in this window appear right away.
         */
        public void actionPerformed(ActionEvent e) {
            final JButton btn = (JButton) e.getSource();
            final JTextComponent textArea = mTextComponent;
            final String key = mKey;
            final String splitter = mSplitter;
            final JPopupMenu pm = new JPopupMenu();
            final Vector v = GetHistoryList(key, splitter);
            if (v.size() == 0) {
                // Placeholder with no listener, so choosing it leaves the field unchanged.
                JMenuItem mi = new JMenuItem(Message.Arg(AbstractApplication.getBundle(), "empty"));
                pm.add(mi);
            } else {
                for (int i = 0; i < v.size(); i++) {
                    final String val = (String) v.get(i);
                    // For example, a 60-character value becomes its first 47 characters plus
                    // "...", 50 in all.
                    String label = (val.length() > kMaxHistoryPopupLen) ? val.substring(0, kMaxHistoryPopupLen - 3) + "..." : val;
                    JMenuItem mi = new JMenuItem(label);
                    // The full value stays available as the tooltip when the label is cut.
                    mi.setToolTipText(val);
                    mi.addActionListener(new ActionListener() {

                        public void actionPerformed(ActionEvent e) {
                            textArea.setText(val);
                        }
                    });
                    pm.add(mi);
                }
            }
            pm.show(btn, 0, btn.getHeight());
        }
    }
}
