/*
 * Lets the user edit and store email settings: sending (SMTP), receiving (POP3 or another protocol
 * picked in the server panel), new-mail checks and contact keywords, spread over three tabs. The
 * constructor runs createUi, which creates every widget field, so createUi must run before
 * LoadSets, Validate or SaveSets touch them. LoadSets copies values from application storage into
 * the widgets, Validate checks the receiving account and then the send panel, and SaveSets writes
 * the widgets back and calls NotifyEmailsChanged when a tracked value changed. A static
 * EmailAccount cache is built lazily from storage by getMailSettings, and SaveSets clears it so
 * the next caller sees the saved values.
 */
package com.evdevel.linkmanager.prefs;

import com.evdevel.AbstractApplication;
import com.evdevel.emailclient.GetMailServerPanel;
import com.evdevel.emailclient.EmailAccount;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.ui.contexthelp.ContextHelpSet;
import com.evdevel.ui.contexthelp.ContextHelpTopic;
import com.evdevel.ui.mail.SendEmailPanel;
import com.evdevel.util.Message;
import com.evdevel.util.OptionsPage;
import com.evdevel.util.PasswordCipher;
import com.evdevel.util.prefs.PreferencePanel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.URL;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;

public class EmailPreferences extends PreferencePanel implements OptionsPage {

    private SendEmailPanel sendEmailPanel;
    private JCheckBox showHistoryCheckBox;
    private GetMailServerPanel mailServerPanel;
    private JTextArea contactKeywordsArea;

    private JCheckBox checkNewMailCheckBox;
    private JCheckBox checkMailAtStartCheckBox;
    private JSpinner checkMinutesSpinner;
    /**
     * Shared by all instances; null means the next getMailSettings call rebuilds it from storage.
     * SaveSets sets it back to null on every save.
     */
    private static EmailAccount mailSettings = null;

    /**
     * Storage keys used by LoadSets, SaveSets and the static accessors, which use the same
     * defaults: true for both check flags and for history, and 5 minutes.
     */
    public final static String KEY_CHECK_FOR_NEW = "Email.Check.For.New";
    public final static String KEY_CHECK_FOR_NEW_MINUTES = "Email.Check.For.New.Minutes";
    public final static String KEY_CHECK_MAIL_START = "Email.check.mail.start";
    public final static String KEY_SHOW_HISTORY_IN_SENT = "ShowHistoryInSent";

    private ContextHelpSet contextHelp;

    /**
     * The userinterface argument is not used; only the widgets are built here, and they hold no
     * stored values until LoadSets runs.
     */
    public EmailPreferences(UserInterface userinterface) {
        createUi();
    }

    /**
     * Each getter passes a default that applies when the key is absent. For example, an empty
     * store gives POP3 port 110, SMTP port 25, protocol 0 and security type 0.
     */
    public void LoadSets() {
        sendEmailPanel.setSender(Application.GetApplicationStorage().getString("Email.SMTPSender", ""));
        sendEmailPanel.setServer(Application.GetApplicationStorage().getString("Email.SMTPServer", ""));
        sendEmailPanel.setUseAuthentication(Application.GetApplicationStorage().getBoolean("UseEmailAuth", false));
        sendEmailPanel.setUser(Application.GetApplicationStorage().getString("EmailUser", ""));
        mailServerPanel.SetServer(Application.GetApplicationStorage().getString("Email.POP3Server", ""));
        mailServerPanel.SetUser(Application.GetApplicationStorage().getString("Email.POP3UserName", ""));
        // The POP3 password goes through decryptOrPlain, while the SMTP password below uses
        // decrypt and a failure handler.
        mailServerPanel.SetPassword(PasswordCipher.decryptOrPlain(Application.GetApplicationStorage().getString("Email.POP3UserPass", "")));
        mailServerPanel.SetSecureConnection(Application.GetApplicationStorage().getBoolean("Email.POP3UseSecure", false));
        mailServerPanel.SetProtocol(Application.GetApplicationStorage().getInt("Email.POP3Protocol", 0));
        mailServerPanel.SetPort(Application.GetApplicationStorage().getInt("Email.POP3Port", 110));

        String pass = Application.GetApplicationStorage().getString("EmailPass", "");
        // If decryption throws, the error is logged and null is handed to both the password and
        // its confirmation, so they stay equal.
        try {
            pass = PasswordCipher.decrypt(pass);
        } catch (Exception e) {
            AbstractApplication.Log(Level.INFO, Message.Arg(IUI_TEXT_RES, "decryption.error"), e);
            pass = null;
        }
        sendEmailPanel.setPassword(pass);
        sendEmailPanel.setPasswordConfirmation(pass);
        sendEmailPanel.setSecurityType(Application.GetApplicationStorage().getInt("Email.Security.Type", 0));
        // The panel takes the port as text, so the stored int is turned into a String here.
        // SaveSets parses it back with Integer.parseInt.
        sendEmailPanel.setPort(Integer.toString(Application.GetApplicationStorage().getInt("Email.SMTPPort", 25)));

        boolean isEnableCheckMail = Application.GetApplicationStorage().getBoolean(KEY_CHECK_FOR_NEW, true);
        int checkMinutes = Application.GetApplicationStorage().getInt(KEY_CHECK_FOR_NEW_MINUTES, 5);

        boolean isEnabledCheckAtStartup = Application.GetApplicationStorage().getBoolean(KEY_CHECK_MAIL_START, true);

        boolean isEnabledShowHistoryInSent = Application.GetApplicationStorage().getBoolean(KEY_SHOW_HISTORY_IN_SENT, true);

        checkNewMailCheckBox.setSelected(isEnableCheckMail);
        checkMinutesSpinner.setValue(checkMinutes);
        checkMailAtStartCheckBox.setSelected(isEnabledCheckAtStartup);
        showHistoryCheckBox.setSelected(isEnabledShowHistoryInSent);

        // Called after every setter on the send panel, so the values just loaded are not flagged
        // as user edits.
        sendEmailPanel.setModified(false);

        // Keywords are written one per line, each followed by a newline. SaveSets splits on "\n",
        // and String.split drops trailing empty strings, so ["a","b"] becomes "a\nb\n" and then
        // ["a","b"] again.
        String[] keywords = Application.GetContactKeywords();
        contactKeywordsArea.setText("");
        for (String keyword : keywords) {
            contactKeywordsArea.append(keyword + "\n");
        }
    }

    /**
     * Returns false if the POP3 preferences are incomplete or the password is not valid
     */
    private boolean validateAccount(){

        // Server, user and password all empty is accepted, which means no receiving account is
        // set.
        if ((mailServerPanel.GetServer().length() == 0)
            && (mailServerPanel.GetUser().length() == 0)
            && (mailServerPanel.GetPassword().length() == 0))
        {
            //all empty ok
            return true;
        }else{
            // At least one of server and user is empty here. One-sided gaps get their own warning,
            // and anything else falls through to the combined warning.
            if ((mailServerPanel.GetServer().length() == 0)
                    || (mailServerPanel.GetUser().length() == 0)) {

                String msgTitle = Message.Arg(Application.GetResourceBundle(), "warning");

                if (mailServerPanel.GetServer().length() == 0
                        && mailServerPanel.GetUser().length() > 0) {

                    JOptionPane.showMessageDialog(
                            UserInterface.GetFrame(),
                            Message.Arg(Application.GetResourceBundle(),
                                    "email.pop.server.missing"),
                            msgTitle, JOptionPane.WARNING_MESSAGE);
                    return false;
                }

                if (mailServerPanel.GetServer().length() > 0
                        && mailServerPanel.GetUser().length() == 0) {

                    JOptionPane.showMessageDialog(
                            UserInterface.GetFrame(),
                            Message.Arg(Application.GetResourceBundle(),
                                    "email.pop.user.missing"),
                            msgTitle, JOptionPane.WARNING_MESSAGE);
                    return false;

                }

                // Reached only when server and user are both empty while the password is not. For
                // example, server "", user "", password "x" ends here.
                JOptionPane.showMessageDialog(
                        UserInterface.GetFrame(),
                        Message.Arg(Application.GetResourceBundle(),
                                "email.pop.user.server.missing"),
                        msgTitle, JOptionPane.WARNING_MESSAGE);
                return false;

            }else{
                //check password
                if(mailServerPanel.IsPasswordValid() == false){
                    String msgTitle = Message.Arg(Application.GetResourceBundle(), "warning");
                    JOptionPane.showMessageDialog(
                            UserInterface.GetFrame(),
                            Message.Arg(Application.GetResourceBundle(),
                                    "pass.conf.nomatch2"),
                            msgTitle, JOptionPane.WARNING_MESSAGE);
                    return false;
                }
            }
        }

        return true;
    }
    /**
     * The receiving account is checked first. sendEmailPanel.validateInput is not consulted when
     * that check fails.
     */
    public boolean Validate() {
        if(validateAccount() == false){
            return false;
        }
        return sendEmailPanel.validateInput();
    }

    public void SaveSets() {
        boolean isChanged = false;
        // Compares the old stored values with the panel. It must run before the writes below
        // overwrite storage. If sender, server, auth flag or user differ, and server and sender
        // are non-blank, an earlier verification is cleared so it no longer applies to the changed
        // settings.
        if(!Application.GetApplicationStorage().getString("Email.SMTPSender", "").equals(sendEmailPanel.getSender())
                || !Application.GetApplicationStorage().getString("Email.SMTPServer", "").equals(sendEmailPanel.getServer())
                || Application.GetApplicationStorage().getBoolean("UseEmailAuth", false) != sendEmailPanel.isUseAuthentication()
                || !Application.GetApplicationStorage().getString("EmailUser", "").equals(sendEmailPanel.getUser())){

            if(sendEmailPanel.getServer().trim().length() > 0
                    && sendEmailPanel.getSender().trim().length() > 0
                    && sendEmailPanel.isVerified()){
                sendEmailPanel.setVerified(false);

            }
        }

        // Drops the cached sending account so getMailSettings rebuilds it from the values written
        // below.
        mailSettings = null;

        String s;
        int i;
        boolean flag;

        //smpt server
        s = sendEmailPanel.getServer();
        // Each setter's boolean result is ORed in after the call, so the setter runs even when
        // isChanged is already true. Writing isChanged first would short-circuit and skip the
        // save.
        isChanged = Application.GetApplicationStorage().setString("Email.SMTPServer", s) || isChanged;

        //smpt port
        s = sendEmailPanel.getPort();
        // A non-numeric port makes Integer.parseInt throw here, and the exception propagates, so
        // none of the later settings are written.
        isChanged = Application.GetApplicationStorage().setInt("Email.SMTPPort", Integer.parseInt(s)) || isChanged;

        //smtp auth
        flag = sendEmailPanel.isUseAuthentication();
        isChanged = Application.GetApplicationStorage().setBoolean("UseEmailAuth", flag) || isChanged;

        //sender email address
        s = sendEmailPanel.getSender();
        isChanged = Application.GetApplicationStorage().setString("Email.SMTPSender", s) || isChanged;

        //smtp username
        s = sendEmailPanel.getUser();
        isChanged = Application.GetApplicationStorage().setString("EmailUser", s) || isChanged;

        //smtp security
        i = sendEmailPanel.getSecurityType();
        // The security type's setter result is not added to isChanged, so changing only this value
        // does not trigger NotifyEmailsChanged.
        Application.GetApplicationStorage().setInt("Email.Security.Type", i);

        //smtp password
        s = new String(sendEmailPanel.getPassword());
        try {
            // If encryption throws, the error is logged, the stored password is left as it was,
            // and isChanged is not affected.
            isChanged = Application.GetApplicationStorage().setString("EmailPass", PasswordCipher.encrypt(s)) || isChanged;
        } catch (Exception e) {
            AbstractApplication.Log(Level.INFO, Message.Arg(IUI_TEXT_RES, "encryption.error"), e);
        }

        //delete cached email account
        AbstractApplication.ResetGetMailSettings();

        //pop3 server
        s = mailServerPanel.GetServer();
        isChanged = Application.GetApplicationStorage().setString("Email.POP3Server", s) || isChanged;

        //pop3 user
        s = mailServerPanel.GetUser();
        isChanged = Application.GetApplicationStorage().setString("Email.POP3UserName", s) || isChanged;

        //pop3 password
        s = mailServerPanel.GetPassword();
        // The change is found by comparing the plain text with the decrypted stored value, not
        // from the setter's result. This must happen before the setString below replaces the
        // stored value.
        isChanged = !s.equals(PasswordCipher.decryptOrPlain(Application.GetApplicationStorage().getString("Email.POP3UserPass", ""))) || isChanged;
        try {
            Application.GetApplicationStorage().setString("Email.POP3UserPass", PasswordCipher.encrypt(s));
        } catch (Exception e) {
            AbstractApplication.Log(Level.INFO, Message.Arg(IUI_TEXT_RES, "encryption.error"), e);
        }

        //pop3 port
        i = mailServerPanel.GetPort();
        isChanged = Application.GetApplicationStorage().setInt("Email.POP3Port", i) || isChanged;

        //pop3 use secure
        flag = mailServerPanel.GetSecureConnection();
        isChanged = Application.GetApplicationStorage().setBoolean("Email.POP3UseSecure", flag) || isChanged;

        //pop3 protocol
        i = mailServerPanel.GetProtocol();
        isChanged = Application.GetApplicationStorage().setInt("Email.POP3Protocol", i) || isChanged;


        // The new-mail check options, the interval and the history flag are saved without
        // affecting isChanged.
        boolean newMail = checkNewMailCheckBox.isSelected();
        Application.GetApplicationStorage().setBoolean(KEY_CHECK_FOR_NEW, newMail);

        Number minutes = (Number)checkMinutesSpinner.getValue();
        Application.GetApplicationStorage().setInt(KEY_CHECK_FOR_NEW_MINUTES, minutes.intValue());

        newMail = checkMailAtStartCheckBox.isSelected();
        Application.GetApplicationStorage().setBoolean(KEY_CHECK_MAIL_START, newMail);

        boolean showHistoryInSend = this.showHistoryCheckBox.isSelected();
        Application.GetApplicationStorage().setBoolean(KEY_SHOW_HISTORY_IN_SENT, showHistoryInSend);

        // Fires only when one of the tracked SMTP or POP3 values above changed.
        if(isChanged){
            Application.NotifyEmailsChanged();
        }

        // The keywords are saved on every call, whether or not isChanged is set. A blank line in
        // the middle of the text still becomes an empty keyword.
        String keywords = contactKeywordsArea.getText();
        Application.SetContactKeywords(keywords.split("\n"));
    }

    /**
     * These static accessors read through Application.GetStorage() with the same keys and defaults
     * that LoadSets uses.
     */
    public static boolean isCheckForNewEnabled(){
        return Application.GetStorage().getBoolean(KEY_CHECK_FOR_NEW, true);
    }

    public static boolean isCheckMailAtStartEnabled(){
        return Application.GetStorage().getBoolean(KEY_CHECK_MAIL_START, true);
    }

    public static int getCheckMinutes(){
        return Application.GetStorage().getInt(KEY_CHECK_FOR_NEW_MINUTES, 5);
    }

    public static boolean isShowHistoryInSent(){
        return Application.GetStorage().getBoolean(KEY_SHOW_HISTORY_IN_SENT, true);
    }

    public String GetOptionName() {
        return Application.GetResourceBundle().getString("addressbook.email");
    }

    @Override
    protected void createUi() {

        // Four icon slots: slots 0 and 1 share email.png, slot 2 is the mouse-over image and slot
        // 3 is the selected image.
        ImageIcon ai[] = new ImageIcon[4];
        URL url = ClassLoader.getSystemResource("com/evdevel/ui/images/email.png");
        ai[0] = new ImageIcon(url);
        ai[1] = new ImageIcon(url);

        URL url1 = ClassLoader.getSystemResource("com/evdevel/ui/images/email-mouse-over.png");
        ai[2] = new ImageIcon(url1);
        URL url2 = ClassLoader.getSystemResource("com/evdevel/ui/images/email-selected.png");
        ai[3] = new ImageIcon(url2);
        setIcons(ai);

        JPanel pnlSender = new JPanel(new GridBagLayout());
        pnlSender.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));
        GridBagConstraints gbc = new GridBagConstraints();
        // A single column: the send panel goes in row 0 and the history checkbox in row 1, both
        // filling their cells.
        gbc.gridx = 0; gbc.gridy = 0; gbc.gridwidth = 1;
        gbc.weightx = 1.0; gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;

        sendEmailPanel = new SendEmailPanel(getParentWindow());
        pnlSender.add(sendEmailPanel.getComponent(), gbc);

        gbc.gridy++;
        showHistoryCheckBox = new JCheckBox(Message.Arg(AbstractApplication.GetResourceBundle(), "show.emailcomposer.history.sent"));
        pnlSender.add(showHistoryCheckBox, gbc);

        String title = IUI_TEXT_RES.getString("addressbook.email");
        // Replaces the empty 4-pixel border set earlier, because setBorder keeps only the last
        // border.
        pnlSender.setBorder(BorderFactory.createTitledBorder(title));

        JPanel receivePanel = new JPanel(new BorderLayout(3, 3));
        mailServerPanel = new GetMailServerPanel();
        receivePanel.add(mailServerPanel, BorderLayout.CENTER);

        JPanel checkMailPanel = createCheckMailPanel();
        receivePanel.add(checkMailPanel, BorderLayout.SOUTH);

        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.setFocusable(false);
        // Each tab's panel is wrapped with BorderLayout.NORTH so it keeps its preferred height at
        // the top of the tab.
        tabbedPane.addTab(UserInterface.getString("sending"), UserInterface.wrapInPanel(pnlSender, BorderLayout.NORTH));
        tabbedPane.addTab(UserInterface.getString("receiving"), UserInterface.wrapInPanel(receivePanel, BorderLayout.NORTH));
        tabbedPane.addTab(UserInterface.getString("contact.email.keywords"), createKeywordsPanel());
        setContent(UserInterface.wrapInPanel(tabbedPane, BorderLayout.NORTH));
    }

    private JPanel createKeywordsPanel() {
        JPanel p = new JPanel(new BorderLayout(3,3));
        String desc = UserInterface.getString("contact.email.keywords.desc");
        // The description is wrapped in html tags so the JLabel breaks it across lines.
        JLabel label = new JLabel("<html>" + desc + "</html>");
        p.add(label, BorderLayout.NORTH);

        contactKeywordsArea = new JTextArea();
        JScrollPane scroll = new JScrollPane(contactKeywordsArea);
        p.add(scroll, BorderLayout.CENTER);

        p.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));

        return p;
    }

    /**
     * Row 0 holds the check checkbox, spinner and label on one flow line, and row 1 holds the
     * at-startup checkbox. Row 2 is glue with weighty 1.0, which takes the spare height and keeps
     * the rows above it at the top.
     */
    private JPanel createCheckMailPanel() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));

        checkNewMailCheckBox = new JCheckBox(Message.Arg(AbstractApplication.GetResourceBundle(), "check.mail1"));
        // Starts at 5, which matches the LoadSets default, and steps by 1 between 1 and 60.
        checkMinutesSpinner = new JSpinner(new SpinnerNumberModel(5, 1, 60, 1));
        JLabel minutes = new JLabel(Message.Arg(AbstractApplication.GetResourceBundle(), "check.mail2"));
        panel.add(checkNewMailCheckBox);
        panel.add(Box.createHorizontalStrut(3));
        panel.add(checkMinutesSpinner);
        panel.add(Box.createHorizontalStrut(3));
        panel.add(minutes);

        checkMailAtStartCheckBox = new JCheckBox(Message.Arg(AbstractApplication.GetResourceBundle(), "check.mail.start"));

        JPanel p = new JPanel(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        gc.anchor = GridBagConstraints.WEST;
        gc.weightx = 1.0;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.insets = new Insets(0, 0, 3, 3);

        gc.gridx = 0;
        gc.gridy = 0;
        p.add(panel, gc);

        gc.gridy ++;
        p.add(checkMailAtStartCheckBox, gc);

        gc.gridy ++;
        gc.weighty = 1.0;
        gc.fill = GridBagConstraints.BOTH;
        p.add(Box.createGlue(), gc);

        return p;
    }

    /**
     * Builds the account on the first call and again after SaveSets resets the cache; otherwise it
     * returns the cached instance.
     */
    public static EmailAccount getMailSettings(){
        if(mailSettings == null){
            createMailSettings();
        }

        return mailSettings;
    }

    /**
     * Builds the cached sending (SMTP) account from the stored settings
     */
    private static void createMailSettings() {
        String smtpSender = Application.GetApplicationStorage().getString("Email.SMTPSender", "");
        String smtpServer = Application.GetApplicationStorage().getString("Email.SMTPServer", "");
        int smtpPort = Application.GetApplicationStorage().getInt("Email.SMTPPort", 25);
        boolean useAuth = Application.GetApplicationStorage().getBoolean("UseEmailAuth", false);

        String userName = Application.GetApplicationStorage().getString("EmailUser", "");
        String smptPassEncrypted = Application.GetApplicationStorage().getString("EmailPass", "");
        String smtpPass;
        try {
            smtpPass = PasswordCipher.decrypt(smptPassEncrypted);
        } catch (Exception e) {
            smtpPass = smptPassEncrypted;
        }
        int sec = Application.GetApplicationStorage().getInt("Email.Security.Type", 0);

        mailSettings = new EmailAccount(smtpSender, smtpServer, smtpPort, useAuth, userName, smtpPass, sec, 0);

    }

    /**
     * The help set with its two topics is built on the first call and reused after that.
     */
    public ContextHelpSet GetContextHelp() {
        if (contextHelp == null) {
            contextHelp = new ContextHelpSet();
            contextHelp.addTopic(ContextHelpTopic.create("email-sets",null));
            contextHelp.addTopic(ContextHelpTopic.create("emailsettings-popimap",null));
        }
        return contextHelp;
    }

    public String GetHelpID() {
        return "prefemail";
    }
}
