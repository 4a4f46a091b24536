/*
 * Shows a modal invalid-license dialog with an image on the left, a red heading, two messages and
 * five link labels in the centre, and Register and Exit buttons along the bottom. Subclasses
 * supply Register(), and the dialog hides itself only when that returns true. Exit hides the
 * dialog and ends the application. Every instance is owned by one shared FalseFrame, an
 * undecorated zero-size frame that carries the title and icon, and setVisible shows or hides that
 * frame together with the dialog. The constructor stores the five URLs before SetMessageAndLinks
 * reads them.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.LinkLabelListener;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Building an instance creates the whole layout and centres it, but showing it is left to the
 * caller through setVisible.
 */
public abstract class InvalidLicenseDialog extends JDialog {
    /**
     * Created once when the class loads and used as the owner by every instance, so all dialogs
     * show and hide the same frame.
     */
    private static FalseFrame mFalseFrame = null;
    private JPanel mPanel;
    /**
     * These five URL fields are read only by SetMessageAndLinks, which binds each one to a link
     * label, so they must be assigned before it runs.
     */
    private String mPurchaseURL;
    private String mWhyPurchaseURL;
    private String mLicensingPolicyURL;
    private String mFAQURL;
    private String mContactUsURL;

    static {
        // Runs at class load, before any constructor passes mFalseFrame to super, so the owner is
        // set by the time a dialog is built.
        if (mFalseFrame == null) {
            mFalseFrame = new FalseFrame();
        }
    }

    public InvalidLicenseDialog(String purchaseURL,
                                String whyPurchaseURL,
                                String licensingpolicyURL,
                                String FAQURL,
                                String englishContarctURL) {
        // Passing true as the third argument makes the dialog modal, so setVisible(true) blocks
        // the caller until Register succeeds or Exit is pressed.
        super(mFalseFrame, Message.Arg(AbstractApplication.ds(), "error"), true);
        mPurchaseURL = purchaseURL;
        mWhyPurchaseURL = whyPurchaseURL;
        mLicensingPolicyURL = licensingpolicyURL;
        mFAQURL = FAQURL;
        mContactUsURL = englishContarctURL;
        // mPanel must be set before SetImage and SetMessageAndLinks, which fill its WEST and
        // CENTER regions; the button row goes to SOUTH.
        mPanel = (JPanel) getContentPane();
        mPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        mPanel.setLayout(new BorderLayout(5, 5));
        SetImage();

        JButton exitButton = new JButton(Message.Arg(AbstractApplication.ds(), "menu.exit"));
        exitButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Hiding first also hides the shared frame through the overridden setVisible, and
                // only then is -7 passed to AbstractApplication.Exit.
                InvalidLicenseDialog.this.setVisible(false);
                AbstractApplication.Exit(-7);
            }
        });
        JButton registerButton = new JButton(Message.Arg(AbstractApplication.ds(), "register.menu"));
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        registerButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // A false result from the subclass leaves the dialog open, so the user can retry
                // or exit.
                if (Register()) {
                    InvalidLicenseDialog.this.setVisible(false);
                }
            }
        });
        buttonPanel.add(registerButton);
        buttonPanel.add(Box.createHorizontalStrut(3));
        buttonPanel.add(exitButton);
        JPanel panel = new JPanel(new BorderLayout(3, 3));
        panel.add(buttonPanel, BorderLayout.CENTER);
        panel.add(new SunkenSeparator(), BorderLayout.NORTH);
        mPanel.add(panel, BorderLayout.SOUTH);

        SetMessageAndLinks();

        // pack computes the natural height, and the width is then fixed at 450 while that height
        // is kept.
        pack();
        setSize(450, getHeight());
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Dimension screenSize = toolkit.getScreenSize();

        // Centres the dialog on the screen: for a 1920x1080 screen and a 450x300 dialog, x =
        // (1920-450)/2 = 735 and y = (1080-300)/2 = 390.
        int x = (screenSize.width - getWidth()) / 2;
        int y = (screenSize.height - getHeight()) / 2;

        setLocation(x, y);
    }

    /**
     * Called by the Register button; return true to close the dialog or false to keep it showing.
     */
    protected abstract boolean Register();

    private void SetImage() {
        String iconPath = "com/evdevel/ui/images/";

        String simplePath;
        // The picture is chosen by application type: type 0 gets one file and any other value gets
        // the alternative.
        if (AbstractApplication.GetApplicationType() == 0) {
            simplePath = iconPath + "step4.png";
        } else {
            simplePath = iconPath + "step4alm.png";
        }

        URL url = ClassLoader.getSystemResource(simplePath);
        ImageIcon icon = new ImageIcon(url);
        JLabel iconLabel = new JLabel();
        iconLabel.setIcon(icon);
        iconLabel.setBorder(BorderFactory.createLineBorder(Color.black));
        iconLabel.setHorizontalAlignment(SwingConstants.LEFT);
        iconLabel.setAlignmentX(0);
        iconLabel.setVerticalAlignment(SwingConstants.TOP);
        // Placing the label in the NORTH of its own panel keeps the image at the top of the WEST
        // column instead of centring it over the dialog's height.
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(iconLabel, BorderLayout.NORTH);
        mPanel.add(panel, BorderLayout.WEST);
    }

    /**
     * Lays everything out in a single GridBag column and moves down one row with each ++gc.gridy.
     * Struts add vertical gaps, text rows are inset 15 pixels, and link rows are inset 30.
     */
    private void SetMessageAndLinks() {
        JPanel messagePanel = new JPanel();
        messagePanel.setLayout(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        gc.anchor = GridBagConstraints.WEST;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.weightx = 1;
        gc.gridx = 0;
        gc.gridy = 0;
        gc.insets = new Insets(0, 15, 3, 3);

        messagePanel.add(Box.createVerticalStrut(10), gc);
        // JLabel renders the html markup, so the heading shows bold and red.
        JLabel label = new JLabel("<html><b><font color=red>" + Message.Arg(AbstractApplication.ds(), "invalid.license.ses") + "</font></b></html>");
        ++gc.gridy;
        messagePanel.add(label, gc);
        ++gc.gridy;
        messagePanel.add(Box.createVerticalStrut(5), gc);

        label = new JLabel(AbstractUserInterface.wrapHtml(Message.Arg(AbstractApplication.ds(), "invalid.license.msg")));
        ++gc.gridy;
        messagePanel.add(label, gc);
        ++gc.gridy;
        messagePanel.add(Box.createVerticalStrut(5), gc);
        label = new JLabel(AbstractUserInterface.wrapHtml(Message.Arg(AbstractApplication.ds(), "invalid.license.msg2")));
        ++gc.gridy;
        messagePanel.add(label, gc);
        ++gc.gridy;
        messagePanel.add(Box.createVerticalStrut(10), gc);

        ++gc.gridy;
        gc.insets = new Insets(0, 30, 3, 3);
        ++gc.gridy;
        JLabel licenseLabel = new JLabel(Message.Arg(AbstractApplication.ds(), "app.purchase"));
        // Each link label pairs a localized caption with one stored URL and the application's
        // browser opener through a LinkLabelListener.
        licenseLabel.addMouseListener(new LinkLabelListener(licenseLabel, AbstractApplication.GetBrowserOpener(), mPurchaseURL));
        messagePanel.add(licenseLabel, gc);

        ++gc.gridy;
        licenseLabel = new JLabel(Message.Arg(AbstractApplication.ds(), "why.purchase"));
        licenseLabel.addMouseListener(new LinkLabelListener(licenseLabel, AbstractApplication.GetBrowserOpener(), mWhyPurchaseURL));
        messagePanel.add(licenseLabel, gc);

        ++gc.gridy;
        licenseLabel = new JLabel(Message.Arg(AbstractApplication.ds(), "lic.policy"));
        licenseLabel.addMouseListener(new LinkLabelListener(licenseLabel, AbstractApplication.GetBrowserOpener(), mLicensingPolicyURL));
        messagePanel.add(licenseLabel, gc);

        ++gc.gridy;
        licenseLabel = new JLabel(Message.Arg(AbstractApplication.ds(), "faq"));
        licenseLabel.addMouseListener(new LinkLabelListener(licenseLabel, AbstractApplication.GetBrowserOpener(), mFAQURL));
        messagePanel.add(licenseLabel, gc);

        ++gc.gridy;
        licenseLabel = new JLabel(Message.Arg(AbstractApplication.ds(), "contact.us.lbl"));
        licenseLabel.addMouseListener(new LinkLabelListener(licenseLabel, AbstractApplication.GetBrowserOpener(), mContactUsURL));
        messagePanel.add(licenseLabel, gc);

        gc.insets = new Insets(0, 15, 3, 3);
        ++gc.gridy;
        messagePanel.add(Box.createVerticalStrut(5), gc);
        gc.weightx = 1;
        // The closing glue is the only row with weighty 1, so it takes all spare height and keeps
        // the other rows packed at the top.
        gc.weighty = 1;
        gc.fill = GridBagConstraints.BOTH;
        messagePanel.add(Box.createGlue(), gc);
        mPanel.add(messagePanel, BorderLayout.CENTER);
    }

    @Override
    public void setVisible(boolean value) {
        // The frame is shown before super.setVisible because that call blocks for a modal dialog;
        // in the other order the frame would appear only after the dialog closed.
        mFalseFrame.setVisible(value);
        super.setVisible(value);
    }

    /**
     * Owner frame with no visible area: undecorated and sized 0x0, it carries the heading text as
     * its title and an icon picked by application type, as SetImage does.
     */
    public static class FalseFrame extends JFrame {
        public FalseFrame() {
            super(Message.Arg(AbstractApplication.ds(), "invalid.license.ses"));
            Image icon = null;
            if (AbstractApplication.GetApplicationType() == 0) {
                icon = Toolkit.getDefaultToolkit().createImage(ClassLoader.getSystemResource("com/evdevel/ui/images/" + "logo-awr.png"));
            } else {
                icon = Toolkit.getDefaultToolkit().createImage(ClassLoader.getSystemResource("com/evdevel/ui/images/" + "logo-alm.png"));
            }
            setIconImage(icon);
            // setUndecorated must run before the frame becomes displayable, which is why it sits
            // in the constructor.
            setUndecorated(true);
            setSize(0, 0);
        }
    }
}
