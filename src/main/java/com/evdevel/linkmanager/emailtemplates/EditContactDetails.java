/*
 * Shows a dialog for editing the sender contact details together with outgoing SMTP and incoming
 * mail-server settings, all read from and written back to application storage. It wraps an
 * anonymous BaseContactDetails whose hooks delegate to this dialog, so the outgoing and incoming
 * panels are built during that panel's construction and become its second and third tabs. The
 * constructor then fills every control from storage and shows the dialog. OK validates the
 * incoming and then the outgoing settings. It then stores the outgoing settings and checkboxes,
 * followed by the contact and incoming values, and clears the static account cache that
 * GetContactEmailSettings fills lazily from storage.
 */
package com.evdevel.linkmanager.emailtemplates;

import com.evdevel.emailclient.DefaultEmailAccount;
import com.evdevel.emailclient.EmailAccount;
import com.evdevel.emailclient.GetMailServerPanel;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.ui.EmailComposer;
import com.evdevel.linkmanager.ui.EmailContact;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.ui.mail.SendEmailPanel;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.Message;
import com.evdevel.util.PasswordCipher;
import com.evdevel.util.SystemInfo;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class EditContactDetails
        extends EscapeDialog
{
    // incoming settings
    private GetMailServerPanel mGetMailPanel;
    // contact properties
    private BaseContactDetails mContactDetails;

    // outgoing settings
    private SendEmailPanel mSendEmailPanel;
    /**
     * Snapshot of the stored outgoing settings, taken in LoadValues when the dialog opens.
     * SaveSets compares the panel against it to decide whether the tested flag must be cleared.
     */
    EmailAccount mSmtpEmailSettings;
    private JCheckBox mMoveToNextDomain;
    private JCheckBox mUseLastSelectedTemplate;

    private static final String kSMTPSender = "ContactEmail.SMTPSender";
    private static final String kEmailSMTP = "ContactEmail.EmailSMTP";
    private static final String kSMTPPort = "ContactEmail.SMTPPort";
    private static final String kUseEmailAuth = "ContactEmail.UseEmailAuth";
    private static final String kEmailUser = "ContactEmail.EmailUser";
    public static final String kEmailPass = "ContactEmail.EmailPassword";
    private static final String kSecurityType = "ContactEmail.SecurityType";
    public static final String kMoveToNextDomain = "ContactEmail.MoveNextDomain";
    public static final boolean kMoveToNextDomainDefault = false;

    /**
     * Static and shared by every caller. GetContactEmailSettings fills it on first use, and the OK
     * handler sets it back to null so the next call rereads storage.
     */
    private static EmailAccount mEmailSettings = null;

    private JPanel mSmtpSettingsPanel;

    /**
     * pActiveTab selects the opening tab: 0 is contact details, 1 is outgoing, 2 is incoming.
     */
    public EditContactDetails(JFrame pParent, int pActiveTab)
    {
        super(pParent, Message.Arg(Application.ds(), "contact.details"), true);

        // init components
        JPanel contentPanel = BuildPanel(pActiveTab);
        JPanel content = (JPanel) getContentPane();
        content.setLayout(new BorderLayout());

        // add buttons
        JPanel buttons = GetButtons();
        content.add(buttons, BorderLayout.SOUTH);

        // content pane
        {
            content.add(contentPanel, BorderLayout.CENTER);
        }

        content.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));

        // Must run after BuildPanel, which creates mSendEmailPanel, mGetMailPanel and both
        // checkboxes; called earlier, the first use of those fields would throw
        // NullPointerException. The contact fields were already filled by AddTextField from the
        // same keys and defaults, so that part writes identical values again.
        LoadValues();

        // size and layout
        if (SystemInfo.isWindows())
            setSize(420, 430);
        else
            setSize(450, 490);
        // Centering follows setSize so that it uses the final dialog size.
        setLocationRelativeTo(pParent);

        // view
        setVisible(true);
    }

    private JPanel BuildPanel(int pActiveTab)
    {
        // Each override forwards to this dialog's method of the same name, so this dialog's panel
        // fields are assigned while BaseContactDetails is still being constructed. LoadValues is
        // not overridden, so the base panel's empty version runs and this dialog's own LoadValues
        // is called separately.
        mContactDetails = new BaseContactDetails(pActiveTab, null){
            @Override
            protected void InitAdditionalComponents() {
                EditContactDetails.this.InitAdditionalComponents();
            }

            @Override
            protected ImageIcon[] GetAdditionalTabIcons() {
                return EditContactDetails.this.GetAdditionalTabIcons();
            }

            @Override
            protected String[] GetAdditionalTabTitles() {
                return EditContactDetails.this.GetAdditionalTabTitles();
            }

            @Override
            protected JComponent[] GetAdditionalTabs() {
                return EditContactDetails.this.GetAdditionalTabs();
            }
        };

        return mContactDetails;
    }

    private JPanel GetButtons()
    {
        JPanel pButtons = new JPanel(new FlowLayout());
        final JButton ok = new JButton(UserInterface.OK_TEXT);
        final JButton cancel = new JButton(UserInterface.CANCEL_TEXT);

        ok.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                // A failed check leaves the dialog open with nothing stored.
                if (!Validate())
                    return;
                SaveSets();
                
                Save();
                // Cleared only after SaveSets has stored the new outgoing values, so the next
                // GetContactEmailSettings call rebuilds the account from them.
                mEmailSettings = null;
                EditContactDetails.this.setVisible(false);
                // Save also notifies when any incoming value reported a change, so listeners can
                // be notified twice for one OK.
                Application.NotifyEmailsChanged();
            }
        });

        cancel.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                // Cancel only hides the dialog; nothing in this class writes to storage except
                // through the OK handler.
                EditContactDetails.this.setVisible(false);
            }
        });

        pButtons.add(ok);
        pButtons.add(cancel);
        return pButtons;
    }

    private void Save() 
    {
        // Contact values are stored exactly as typed; neither ValidatePOP3 nor the SMTP panel's
        // validation looks at them.
        Application.GetApplicationStorage().putString(BaseContactDetails.kSenderName, mContactDetails.GetSenderName());
        Application.GetApplicationStorage().putString(BaseContactDetails.kSenderJobTitle, mContactDetails.GetSenderJobTitle());
        Application.GetApplicationStorage().putString(BaseContactDetails.kSenderWebSite, mContactDetails.GetSenderWebsite());
        Application.GetApplicationStorage().putString(BaseContactDetails.kSenderWebSiteDesc, mContactDetails.GetSenderWebsiteDescription());
        Application.GetApplicationStorage().putString(BaseContactDetails.kSenderLinkPage, mContactDetails.GetSenderLinkPage());
        Application.GetApplicationStorage().putString(BaseContactDetails.kSenderLinkToPage, mContactDetails.GetSenderLinkToPage());

        Application.GetApplicationStorage().putString(BaseContactDetails.kSenderAddress, mContactDetails.GetSenderAddress());
        Application.GetApplicationStorage().putString(BaseContactDetails.kSenderPhone, mContactDetails.GetSenderPhone());
        Application.GetApplicationStorage().putString(BaseContactDetails.kSenderFax, mContactDetails.GetSenderFax());

        Application.GetApplicationStorage().saveSettings();
        // The default placeholders are cleared and requested again only after the new contact
        // values are stored and saveSettings has run.
        ContactPlaceholders.clearDefaultPlaceholders();
        ContactPlaceholders.getDefaultPlaceholders();

        // Collects whether any incoming-mail store call returned true.
        boolean changed = false;
        {
            //save get mail
            String server = mGetMailPanel.GetServer();
            // The store call sits left of || so it always runs. Written as changed || put(...),
            // every store after the first true result would be skipped by short-circuit
            // evaluation.
            changed = Application.GetApplicationStorage().putString("Email.POP3ContactServer", server) || changed;
            String user = mGetMailPanel.GetUser();
            changed = Application.GetApplicationStorage().putString("Email.POP3ContactUserName", user) || changed;
            String password = mGetMailPanel.GetPassword();
            changed = Application.GetApplicationStorage().putString("Email.POP3ContactUserPass", password) || changed;

            int port = mGetMailPanel.GetPort();
            changed = Application.GetApplicationStorage().updateInt("Email.POP3ContactPort", port) || changed;

            boolean secure = mGetMailPanel.GetSecureConnection();
            changed = Application.GetApplicationStorage().updateBoolean("Email.POP3ContactSecure", secure) || changed;

            int type = mGetMailPanel.GetProtocol();
            changed = Application.GetApplicationStorage().updateInt("Email.POP3ContactProtocol", type) || changed;

            // The get-mail reset and its notification run only when at least one of the six store
            // calls returned true.
            if (changed)
            {
                Application.ResetContactGetMailSettings();
                Application.NotifyEmailsChanged();
            }
        }
    }

    /**
     * Accepts three cases: server, user and password all empty (incoming mail not configured), or
     * server and user both present with a password the panel accepts. Any other combination shows
     * one warning and returns false.
     */
    private boolean ValidatePOP3()
    {
        // first see if incoming data is entered at all
        if (mGetMailPanel.GetServer().length() == 0 && mGetMailPanel.GetUser().length() == 0 && mGetMailPanel.GetPassword().length() == 0)
            return true; // it's fine just to be empty - this case means that user isn't interested in this Get Mail options at all
        // Reached when server or user is empty but not all three fields are. For example, server
        // and user empty with only a password typed skips the first two branches and reports both
        // as missing.
        if (mGetMailPanel.GetServer().length() == 0 || mGetMailPanel.GetUser().length() == 0) // if one is filled but not the other - error
        {
            String sTitle = Message.Arg(Application.ds(), "warning");
            if (mGetMailPanel.GetServer().length() == 0 && mGetMailPanel.GetUser().length() > 0)
            {
                JOptionPane.showMessageDialog(UserInterface.GetFrame(), Message.Arg(Application.ds(), "email.pop.server.missing"), sTitle, JOptionPane.WARNING_MESSAGE);
                return false;
            }
            else if (mGetMailPanel.GetServer().length() > 0 && mGetMailPanel.GetUser().length() == 0)
            {
                JOptionPane.showMessageDialog(UserInterface.GetFrame(), Message.Arg(Application.ds(), "email.pop.user.missing"), sTitle, JOptionPane.WARNING_MESSAGE);
                return false;
            }
            else // server == 0 && user == 0
            {
                JOptionPane.showMessageDialog(UserInterface.GetFrame(), Message.Arg(Application.ds(), "email.pop.user.server.missing"), sTitle, JOptionPane.WARNING_MESSAGE);
                return false;
            }
        }
        // Only reached with both server and user filled in; the panel decides what makes the
        // password invalid.
        if (!mGetMailPanel.IsPasswordValid())
        {
            String sTitle = Message.Arg(Application.ds(), "warning");
            JOptionPane.showMessageDialog(UserInterface.GetFrame(), Message.Arg(Application.ds(), "pass.conf.nomatch2"), sTitle, JOptionPane.WARNING_MESSAGE);
            return false;
        }

        return true;
    }

    /**
     * Stacks a wrapped description at the top, the SendEmailPanel in the centre, and the two
     * checkboxes in rows 0 and 1 at the bottom, left-aligned.
     */
    private JPanel BuildSmtpSettingsPanel()
    {
        JPanel smtpSettingsContent = new JPanel(new BorderLayout());
        smtpSettingsContent.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        {
            JLabel description = new JLabel(UserInterface.wrapHtml(Message.Arg(Application.ds(), "desc.contact.email")));
            smtpSettingsContent.add(description, BorderLayout.NORTH);
        }

        mSendEmailPanel = new SendEmailPanel();
        smtpSettingsContent.add(mSendEmailPanel.getPanel(), BorderLayout.CENTER);

        {
            JPanel createEmail = new JPanel(new GridBagLayout());
            GridBagConstraints cons = new GridBagConstraints();

            cons.gridx = 0;
            cons.weightx = 1;
            cons.gridwidth = 1;
            cons.anchor = GridBagConstraints.WEST;

            cons.gridy = 0;
            mMoveToNextDomain = new JCheckBox(Message.Arg(Application.ds(), "auto.move"));
            mMoveToNextDomain.setFocusable(false);
            createEmail.add(mMoveToNextDomain, cons);

            cons.gridy++;
            mUseLastSelectedTemplate = new JCheckBox(Message.Arg(Application.ds(), "use.last.template"));
            mUseLastSelectedTemplate.setFocusable(false);
            createEmail.add(mUseLastSelectedTemplate, cons);

            smtpSettingsContent.add(createEmail, BorderLayout.SOUTH);
        }

        return smtpSettingsContent;
    }

    /**
     * Outgoing values default to port 25 and empty text. Incoming values default to port 110,
     * protocol 0 and an insecure connection.
     */
    private void LoadValues()
    {
        //outgoing data
        {
            mSmtpEmailSettings = new DefaultEmailAccount();
            mSmtpEmailSettings.setAccountName(Application.GetApplicationStorage().getString(kSMTPSender, ""));
            mSmtpEmailSettings.setAddress(Application.GetApplicationStorage().getString(kSMTPSender, ""));
            mSmtpEmailSettings.setPort(Application.GetApplicationStorage().getInt(kSMTPPort, 25));
            mSmtpEmailSettings.setUseSsl(Application.GetApplicationStorage().getBoolean(kUseEmailAuth, false));
            mSmtpEmailSettings.setServer(Application.GetApplicationStorage().getString(kEmailSMTP, ""));
            mSmtpEmailSettings.setPassword(Application.GetApplicationStorage().getString(kEmailPass, ""));
            mSmtpEmailSettings.setTimeout(Application.GetApplicationStorage().getInt(kSecurityType, 0));

            // The panel is loaded from the same object kept in mSmtpEmailSettings, which SaveSets
            // later compares the panel's current values against.
            mSendEmailPanel.loadAccount(mSmtpEmailSettings);
            
            mMoveToNextDomain.setSelected(Application.GetApplicationStorage().getBoolean(kMoveToNextDomain, kMoveToNextDomainDefault));
            mUseLastSelectedTemplate.setSelected(Application.GetApplicationStorage().getBoolean("EmailComposer.UsePrevTemplate", EmailComposer.kUsePrevTemplateDefault));
        }

        // incoming data
        {
            mGetMailPanel.SetServer(Application.GetApplicationStorage().getString("Email.POP3ContactServer", ""));
            mGetMailPanel.SetUser(Application.GetApplicationStorage().getString("Email.POP3ContactUserName", ""));
            mGetMailPanel.SetPassword(Application.GetApplicationStorage().getString("Email.POP3ContactUserPass", ""));
            mGetMailPanel.SetSecureConnection(Application.GetApplicationStorage().getBoolean("Email.POP3ContactSecure", false));
            mGetMailPanel.SetProtocol(Application.GetApplicationStorage().getInt("Email.POP3ContactProtocol", 0));
            mGetMailPanel.SetPort(Application.GetApplicationStorage().getInt("Email.POP3ContactPort", 110));

        }

        // contact properties
        {
            mContactDetails.SetSenderAddress(Application.GetApplicationStorage().getString(BaseContactDetails.kSenderAddress, BaseContactDetails.GetDefault(BaseContactDetails.kSenderAddress)));
            mContactDetails.SetSenderFax(Application.GetApplicationStorage().getString(BaseContactDetails.kSenderFax, BaseContactDetails.GetDefault(BaseContactDetails.kSenderFax)));
            mContactDetails.SetSenderJobTitle(Application.GetApplicationStorage().getString(BaseContactDetails.kSenderJobTitle, BaseContactDetails.GetDefault(BaseContactDetails.kSenderJobTitle)));
            mContactDetails.SetSenderLinkPage(Application.GetApplicationStorage().getString(BaseContactDetails.kSenderLinkPage, BaseContactDetails.GetDefault(BaseContactDetails.kSenderLinkPage)));
            mContactDetails.SetSenderLinkToPage(Application.GetApplicationStorage().getString(BaseContactDetails.kSenderLinkToPage, BaseContactDetails.GetDefault(BaseContactDetails.kSenderLinkToPage)));
            mContactDetails.SetSenderName(Application.GetApplicationStorage().getString(BaseContactDetails.kSenderName, BaseContactDetails.GetDefault(BaseContactDetails.kSenderName)));
            mContactDetails.SetSenderPhone(Application.GetApplicationStorage().getString(BaseContactDetails.kSenderPhone, BaseContactDetails.GetDefault(BaseContactDetails.kSenderPhone)));
            mContactDetails.SetSenderWebsite(Application.GetApplicationStorage().getString(BaseContactDetails.kSenderWebSite, BaseContactDetails.GetDefault(BaseContactDetails.kSenderWebSite)));
            mContactDetails.SetSenderWebsiteDescription(Application.GetApplicationStorage().getString(BaseContactDetails.kSenderWebSiteDesc, BaseContactDetails.GetDefault(BaseContactDetails.kSenderWebSiteDesc)));
        }
    }

    /**
     * The outgoing panel is validated only after the incoming settings pass, so a POP3 problem
     * stops the check before validateInput runs.
     */
    private boolean Validate()
    {
        if (!ValidatePOP3())
            return false;
        return mSendEmailPanel.validateInput();

    }

    private void SaveSets()
    {
        // The tested flag is cleared only when the panel was tested and its values differ from the
        // snapshot loaded when the dialog opened.
        if(mSendEmailPanel.isTested() && mSendEmailPanel.hasChangedSettings(mSmtpEmailSettings))
            mSendEmailPanel.setTested(false);

        Application.GetApplicationStorage().putString(kEmailSMTP, mSendEmailPanel.getSmtpServer());
        Application.GetApplicationStorage().putInt(kSMTPPort, mSendEmailPanel.getSmtpPort());
        Application.GetApplicationStorage().putString(kSMTPSender, mSendEmailPanel.getSenderAddress());
        Application.GetApplicationStorage().updateBoolean(kUseEmailAuth, mSendEmailPanel.isAuthEnabled());
        Application.GetApplicationStorage().putString(kEmailUser, mSendEmailPanel.getUser());
        Application.GetApplicationStorage().putString(kEmailPass, mSendEmailPanel.getPassword());
        Application.GetApplicationStorage().updateInt(kSecurityType, mSendEmailPanel.getSecurityType());

        Application.GetApplicationStorage().updateBoolean(kMoveToNextDomain, mMoveToNextDomain.isSelected());
        Application.GetApplicationStorage().updateBoolean("EmailComposer.UsePrevTemplate", mUseLastSelectedTemplate.isSelected());
    }

    /**
     * Lazy cache: the first call, or the first call after OK, builds the account from storage, and
     * later calls return the same object.
     */
    public static EmailAccount GetContactEmailSettings()
    {
        if (mEmailSettings == null)
            LoadEmailSettings();

        return mEmailSettings;
    }

    /**
     * Reads storage directly and does not depend on any open dialog, so the account reflects only
     * values already stored by OK.
     */
    private static void LoadEmailSettings()
    {
        String smtpSender = Application.GetApplicationStorage().getString(kSMTPSender, "");
        String smtpServer = Application.GetApplicationStorage().getString(kEmailSMTP, "");
        int smtpPort = Application.GetApplicationStorage().getInt(kSMTPPort, 25);
        boolean useSsl = Application.GetApplicationStorage().getBoolean(kUseEmailAuth, false);
        String user = Application.GetApplicationStorage().getString(kEmailUser, "");
        String password = Application.GetApplicationStorage().getString(kEmailPass, "");
        // If decryption throws for any reason, the stored text is kept unchanged as the password.
        try
        {
            password = PasswordCipher.decrypt(password);
        }
        catch (Exception e)
        {
        }

        int timeout = Application.GetApplicationStorage().getInt(kSecurityType, 0);

        mEmailSettings = new EmailAccount(smtpSender, smtpServer, smtpPort, useSsl, user, password, timeout, 1);

    }

    /**
     * Called from the BaseContactDetails constructor before it asks for the extra tabs, so
     * GetAdditionalTabs finds both panels already built. Building the SMTP panel also creates
     * mSendEmailPanel and both checkboxes.
     */
    protected void InitAdditionalComponents() {
        // incoming settings
        mGetMailPanel = new GetMailServerPanel();
        mSmtpSettingsPanel = BuildSmtpSettingsPanel();
    }

    /**
     * This order must match GetAdditionalTabTitles and GetAdditionalTabIcons, and it fixes the tab
     * indexes at 1 for outgoing and 2 for incoming.
     */
    protected JComponent[] GetAdditionalTabs() {
        return new JComponent[]{mSmtpSettingsPanel, mGetMailPanel};
    }

    protected String[] GetAdditionalTabTitles() {
        return new String[]{Message.Arg(Application.ds(),"email.outgoing"), Message.Arg(Application.ds(), "email.incoming")};
    }

    protected ImageIcon[] GetAdditionalTabIcons() {
        return new ImageIcon[] { EmailContact.emailIcon, EmailContact.emailIcon };
    }

}
