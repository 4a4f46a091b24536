/*
 * Shows the modal login dialog that asks for a user name and password, keeps the last name and,
 * optionally, an encrypted password in Java Preferences, and logs in through the given
 * ApplicationStorage. The constructor builds the form, shows an invisible undecorated FalseFrame
 * as owner carrying the title and icon, centres itself and blocks in setVisible until DoOk or
 * DoCancel hides the dialog. On a successful call DoOk installs the returned user profile and
 * access group in the application and hands the access data to BrowserHelper. Callers read
 * GetCancelPressed afterwards to tell a cancel or server error from success, and a static flag
 * reports whether a login is under way.
 */
package com.evdevel.ui.profiles;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.BrowserHelper;
import com.evdevel.ConfigurationException;
import com.evdevel.ui.SunkenSeparator;
import com.evdevel.util.Message;
import com.evdevel.util.PasswordCipher;
import com.evdevel.util.ServerAccessData;
import com.evdevel.util.SystemInfo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The opening dialog that requests user name and password
 */
public final class UserLogin extends JDialog {
    /**
     * Static, so shared by all instances; set by the constructor and cleared when DoOk completes
     * or DoCancel runs.
     */
    private static boolean mUserLoginInProgress = false;
    /**
     * Set on cancel, on a connection failure, and when the server returns login data carrying an
     * error message.
     */
    private boolean mCancelPressedStatus;
    /**
     * The user name field
     */
    private JTextField mUserName;

    /**
     * Remember password checkbox
     */
    private JCheckBox mRememberPass;
    /**
     * The password field
     */
    private JPasswordField mPassword;
    /**
     * The ok button
     */
    private JButton mOk;
    /**
     * The cancel button
     */
    private JButton mCancel;
    /**
     * The main icon
     */
    private ImageIcon mIcon =
            new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/user-login.png"));
    /**
     * The static message label 1
     */
    private JLabel mExplainLabel1 =
            new JLabel("<html><body><b>" + Message.Arg(AbstractApplication.GetResources(), "user.login.sel.username") + "</b></html></body>");
    /**
     * The static message label 2
     */
    private JLabel mExplainLabel2 =
            new JLabel("<html><body>" + Message.Arg(AbstractApplication.GetResources(), "user.login.sel.desc") + "</html></body>");

    /**
     * The application storage spec
     */
    private ApplicationStorage mStorage;

    /**
     * Class whose package selects the Preferences node holding the saved user name and password.
     */
    private Class mLoader;

    /**
     * Remote logins show server:port in the title and, on cancel, return to the caller instead of
     * exiting the application.
     */
    private boolean mIsRemote;

    /**
     * Set when DoOk starts and cleared only when credentials are rejected; the window-closing
     * handler exits the application only while it is false.
     */
    private boolean mOkPressed;

    /**
     * Filled by BuildFrame from preferences with Administrator as default, so it is not null after
     * BuildFrame; the delayed focus task copies it into the name field.
     */
    private String mLastUserName = null;

    /**
     * Static because FalseFrame's constructor reads it; at class initialization it is still null,
     * so each UserLogin constructor sets the frame's title afterwards.
     */
    private static String mTitle;

    private static FalseFrame mFalseFrame;

    static {
        // Created once when the class is initialized and reused as owner of every UserLogin
        // dialog.
        if (mFalseFrame == null)
            mFalseFrame = new FalseFrame();
    }

    /**
     * Constructs the dialog
     *
     * @param theClass the class that has the Preferences entries
     */
    public UserLogin(Class theClass, ApplicationStorage storage, boolean isRemote) {
        // Modal with the shared FalseFrame as owner; the real title is set below once the server
        // details are known.
        super(mFalseFrame, "", true);

        mUserLoginInProgress = true;

        AbstractApplication.StopReadingProgress();

        mIsRemote = isRemote;
        // For example, a remote login to port 8080 gives "main title - login title - host:8080",
        // while a local login ends with the local.login text.
        mTitle = Message.Arg(AbstractApplication.GetResources(), "mf.title") + " - " + Message.Arg(AbstractApplication.GetResources(), "login.dialog.title") + " - "
                + (mIsRemote ? AbstractApplication.GetApplicationServer() + ":" + AbstractApplication.GetApplicationServerPort() :
                Message.Arg(AbstractApplication.GetResources(), "local.login"));

        mFalseFrame.setTitle(mTitle);

        setTitle(mTitle);

        mStorage = storage;
        mLoader = theClass;

        // On Java 1.6 or later the dialog is disposed on close and the listener exits the
        // application unless Ok was pressed; on older runtimes EXIT_ON_CLOSE is set instead.
        if (SystemInfo.isJava16OrLater()) {
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    if (!mOkPressed)
                        AbstractApplication.Exit(0);
                }
            });
        } else
            setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        // BuildFrame always returns true, so the dialog is always shown.
        if (BuildFrame()) {
            mFalseFrame.setVisible(true);

            pack();
            // pack chooses the height while the width is fixed at 395 pixels.
            setSize(395, getHeight());

            // Center on screen
            Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
            // Centres on the whole screen; a 1920x1080 screen and a 395x250 dialog give x 762 and
            // y 415.
            int x = (dim.width - getWidth()) / 2;
            int y = (dim.height - getHeight()) / 2;
            setLocation(x, y);

            // setVisible(true) below blocks for the modal dialog, so a separate thread waits 200
            // ms and then posts the focus work to the event thread, letting it run once the window
            // is showing.
            Thread th = new Thread() {
                public void run() {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ex) {
                    }

                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            // With a remembered name the cursor goes to the password field,
                            // otherwise to the name field.
                            if (mLastUserName != null) {
                                mUserName.setText(mLastUserName);
                                mPassword.requestFocus();
                            } else
                                mUserName.requestFocus();
                        }
                    }
                    );
                }
            };
            th.start();

            setVisible(true);
        }
    }

    /**
     * Called internally to build the dialog frame
     */
    private boolean BuildFrame() {
        JPanel panel = (JPanel) getContentPane();

        panel.setLayout(new BorderLayout());

        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        JLabel userLabel = new JLabel(Message.Arg(AbstractApplication.GetResources(), "pref.tab.proxy.user"));

        JLabel passLabel = new JLabel(Message.Arg(AbstractApplication.GetResources(), "pref.tab.proxy.pass"));

        mOk = new JButton(Message.Arg(AbstractApplication.GetResources(), "user.login.ok"));

        mUserName = new JTextField(10);

        mRememberPass = new JCheckBox(Message.Arg(AbstractApplication.GetResources(), "remember.pass"));
        // A non-null decrypted password means one was remembered, so the checkbox starts ticked
        // and the field is prefilled below.
        String pass = LoadLastSavedPass();
        mRememberPass.setSelected(pass != null);

        mLastUserName = Preferences.userNodeForPackage(mLoader).get("LastUserName", "Administrator");

        mPassword = new JPasswordField(10);
        // Pressing Enter in the password field submits just like the Ok button.
        mPassword.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                DoOk();
            }
        }
        );

        if (pass != null)
            mPassword.setText(pass);

        mCancel = new JButton(Message.Arg(AbstractApplication.GetResources(), "button.cancel"));

        mOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                DoOk();
            }
        }
        );
        mCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                DoCancel();
            }
        }
        );

        JPanel buttons = new JPanel(new BorderLayout());

        JPanel buts = new JPanel(new FlowLayout());
        buttons.add(buts, BorderLayout.SOUTH);
        buttons.add(new SunkenSeparator(), BorderLayout.NORTH);

        buts.add(mOk);
        buts.add(mCancel);

        // The buttons take no focus, so Tab cycles only through the fields and the checkbox.
        mOk.setFocusable(false);
        mCancel.setFocusable(false);

        panel.add(buttons, BorderLayout.SOUTH);

        JPanel userPanel = new JPanel(new GridBagLayout());
        GridBagConstraints g = new GridBagConstraints();
        g.insets = new Insets(0, 0, 3, 3);

        g.gridx = 0;
        g.gridy = 0;
        g.anchor = GridBagConstraints.WEST;
        userPanel.add(userLabel, g);

        g.gridx++;
        g.anchor = GridBagConstraints.WEST;
        userPanel.add(mUserName, g);

        g.gridy++;
        g.gridx = 0;

        g.anchor = GridBagConstraints.WEST;
        userPanel.add(passLabel, g);

        g.gridx++;

        g.anchor = GridBagConstraints.WEST;

        userPanel.add(mPassword, g);

        g.gridy++;
        g.gridx = 0;

        g.gridwidth = 2;
        g.anchor = GridBagConstraints.WEST;
        userPanel.add(mRememberPass, g);

        // A final glue row with weight 1.0 takes the spare width, keeping labels and fields packed
        // to the left.
        g.gridy++;
        g.gridx = 0;
        g.fill = GridBagConstraints.HORIZONTAL;
        g.weightx = 1.0;
        userPanel.add(Box.createGlue(), g);

        JPanel statusPrm = new JPanel(new BorderLayout());

        statusPrm.add(userPanel, BorderLayout.CENTER);

        userPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));

        panel.add(statusPrm, BorderLayout.CENTER);

        JPanel desc = new JPanel(new BorderLayout(0, 3));
        desc.setBorder(BorderFactory.createEmptyBorder(3, 10, 3, 10));
        desc.add(mExplainLabel1, BorderLayout.NORTH);
        desc.add(mExplainLabel2, BorderLayout.SOUTH);
        desc.add(new SunkenSeparator(), BorderLayout.CENTER);

        statusPrm.add(desc, BorderLayout.NORTH);

        JLabel icon = new JLabel(mIcon);
        // An empty margin outside a line border drawn in the default separator colour frames the
        // icon.
        icon.setBorder(
                BorderFactory.createCompoundBorder(
                        BorderFactory.createEmptyBorder(3, 3, 3, 3),
                        BorderFactory.createLineBorder(new JSeparator().getForeground())));

        panel.add(icon, BorderLayout.WEST);

        return true;
    }

    /**
     * A dirty way to see if the cancel button was pressed (also set when the
     * login returned an error message)
     */
    public boolean GetCancelPressed() {
        return mCancelPressedStatus;
    }

    /**
     * Called internally to run Ok
     */
    private void DoOk() {
        // Marked before the login attempt and reset only if the credentials are rejected.
        mOkPressed = true;

        Preferences prefs = Preferences.userNodeForPackage(mLoader);

        // The name is stored before logging in, so even a failed attempt becomes the next default
        // name.
        prefs.put("LastUserName", mUserName.getText());
        // An unticked checkbox passes null to SavePassword.
        SavePassword(mRememberPass.isSelected() ? new String(mPassword.getPassword()) : null);

        ServerAccessData data;
        try {
            // The password is sent as the MD5 string from getStringMD5, not as typed.
            data = mStorage.Login(mUserName.getText(), AbstractApplication.getStringMD5(new String(mPassword.getPassword())));
        } catch (ConfigurationException e) {
            // A ConfigurationException is reported as a failure to reach the configured server and
            // port, then handled like Cancel, which exits the application for local logins.
            JOptionPane.showMessageDialog(
                    this,
                    Message.Arg(AbstractApplication.GetResources(), "server.connect.failed", AbstractApplication.GetApplicationServer(), String.valueOf(AbstractApplication.GetApplicationServerPort())),
                    Message.Arg(AbstractApplication.GetResources(), "error"),
                    JOptionPane.ERROR_MESSAGE);
            DoCancel();
            return;
        }

        // Null data means the credentials were rejected; the dialog stays open for another try.
        if (data == null) {
            JOptionPane.showMessageDialog(this,
                    Message.Arg(AbstractApplication.GetResources(), "user.login.invalid"),
                    Message.Arg(AbstractApplication.GetResources(), "warning"),
                    JOptionPane.ERROR_MESSAGE);
            mOkPressed = false;
            return;
        }

        // The error is shown and flagged through mCancelPressedStatus, but the returned profile
        // and access group are still installed below.
        if (data.GetErrorMessage() != null) {
            JOptionPane.showMessageDialog(this, data.GetErrorMessage(), Message.Arg(AbstractApplication.GetResources(), "warning"), JOptionPane.ERROR_MESSAGE);
            mCancelPressedStatus = true;
        }

        AbstractApplication.SetUser(data.GetUserProfile());
        AbstractApplication.SetUserAccessGroup(data.GetAccessGroup());

        BrowserHelper.SetServerAccessData(data);

        // Hiding the modal dialog returns control to the constructor's blocked setVisible call.
        setVisible(false);
        mFalseFrame.setVisible(false);
        mUserLoginInProgress = false;
    }

    /**
     * Called internally to close the frame
     */
    private void DoCancel() {

        // Local logins end the application here; for remote ones the dialog is disposed and the
        // caller sees GetCancelPressed true.
        if (!mIsRemote)
            AbstractApplication.Exit(0);

        mCancelPressedStatus = true;
        dispose();
        mFalseFrame.setVisible(false);
        mUserLoginInProgress = false;
    }

    /**
     * Called to save the password
     */
    private void SavePassword(String pass) {
        // Writes the PasswordCipher result under LastUserPassword1 in the node of mLoader's
        // package; if Encrypt throws, nothing new is written.
        Preferences p = Preferences.userNodeForPackage(mLoader);

        if (pass == null)
            p.remove("LastUserPassword1");

        String result;

        try {
            result = PasswordCipher.Encrypt(pass);
        } catch (java.lang.Exception e) {
            return;
        }

        p.put("LastUserPassword1", result);
    }

    /**
     * Load the last saved password
     *
     * @return The last saved password or null if nothing is saved
     */
    private String LoadLastSavedPass() {
        Preferences p = Preferences.userNodeForPackage(mLoader);
        // A missing key and a value that fails to decrypt both give null, which BuildFrame treats
        // as no remembered password.
        String pass = p.get("LastUserPassword1", null);
        if (pass == null)
            return null;

        try {
            pass = PasswordCipher.Decrypt(pass);
        } catch (Exception e) {
            return null;
        }

        return pass;
    }

    /**
     * Returns true if a user's login is in progress (UserLogin dialog is opened)
     */
    public static boolean IsUserLoginInProgress() {
        return mUserLoginInProgress;
    }

    /**
     * Undecorated, zero-sized, non-resizable frame used only as owner of the login dialog,
     * carrying its title and the application icon.
     */
    private static class FalseFrame extends JFrame {

        public FalseFrame() {
            super(mTitle);

            Image i = null;
            // Application type 0 selects one logo image and any other value selects the other.
            if (AbstractApplication.GetApplicationType() == 0) {
                i = Toolkit.getDefaultToolkit().createImage(ClassLoader.getSystemResource("com/evdevel/ui/images/logo-awr.png"));
            } else {
                i = Toolkit.getDefaultToolkit().createImage(ClassLoader.getSystemResource("com/evdevel/ui/images/logo-alm.png"));
            }

            // for the frame
            setIconImage(i);
            setUndecorated(true);
            setSize(0, 0);
            setResizable(false);
        }
    }
}
