/*
 * Provides a wizard page that edits a project's outgoing mail settings (through SendEmailPanel,
 * sender names and a report checkbox) and its incoming mail server (through GetMailServerPanel),
 * and stores them in the project's ProjectStorage. GetPanel builds the controls and then loads
 * stored values into them, so loadSettings depends on the fields buildSettingsPanel has just
 * created. IsReadyToFinish checks the incoming server first and then the outgoing panel, and
 * Finish writes everything back and announces a change when a stored value differs. Sender names
 * are edited in a dialog and held in emailNames until saved. The static getSenders reads the
 * stored keys to build the accounts that mail is sent from.
 */
package com.evdevel.linkmanager.ui.wizard.project;

import com.evdevel.emailclient.EmailAccount;
import com.evdevel.emailclient.GetMailServerPanel;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.project.ProjectStorage;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.ui.contexthelp.ContextHelpFactory;
import com.evdevel.ui.contexthelp.ContextHelpSet;
import com.evdevel.ui.mail.SendEmailPanel;
import com.evdevel.ui.wizard.WizardPage2;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.Message;
import com.evdevel.util.PasswordCipher;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Panel for configuring the project's email.
 */
public class ProjectEmails implements WizardPage2 {

	/** project for which the page is constructed */
	private Project project;
	
	private SendEmailPanel emailPanel;
	/**
	 * Newline-separated sender names, shared by the names dialog and saveSettings; set to the
	 * stored value, or an empty string, by loadSettings.
	 */
	private String emailNames;
	private JButton namesButton;
    JCheckBox useGlobalEmailBox;

	/**
	 * Created once in the constructor, so the same instance is reused each time GetPanel is
	 * called.
	 */
	private GetMailServerPanel mailServerPanel;

	// all the keys used to store the project-specific settings
	public static final String KEY_SMTP_SENDER = "ProjectEmail.SMTPSender";
	public static final String KEY_EMAIL_SMTP = "ProjectEmail.EmailSMTP";
	public static final String KEY_SMTP_PORT = "ProjectEmail.SMTPPort";
	public static final String KEY_USE_EMAIL_AUTH = "ProjectEmail.UseEmailAuth";
	public static final String KEY_EMAIL_USER = "ProjectEmail.EmailUser";
	public static final String KEY_EMAIL_PASSWORD = "projectEmail.EmailPassword";
	public static final String KEY_SECURITY_TYPE = "ProjectEmail.SecurityType";
	/**
	 * Holds the sender names one per line; getSenders splits this value on newlines.
	 */
	public static final String KEY_NAMES = "ProjectEmail.Names";
    public static final String KEY_USE_GLOBAL_EMAIL_FOR_REPORTS = "ProjectEmail.UseGlobalEmailForReports";

	/**
	 * Built on the first call to GetContextHelp and reused afterwards.
	 */
	private ContextHelpSet contextHelp;

	/**
	 * Constructor sets its associated project and constructs the mail server panel. 
	 */
	public ProjectEmails(Project project) {
		this.project = project;
		this.mailServerPanel=new GetMailServerPanel();
	}

	/**
	 * Create the email settings panel. 
	 */
	private JPanel buildSettingsPanel() {
		JPanel emailsPanel = new JPanel(new GridBagLayout());
		emailsPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		GridBagConstraints c = new GridBagConstraints();

		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 1;
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;

		JLabel descr = new JLabel(UserInterface.wrapHtml(Message.Arg(Application.getMessages(), "desc.contact.email1")));
		descr.setBorder(BorderFactory.createEmptyBorder(3, 3, 7, 3));
		emailsPanel.add(descr, c);

		c.gridx = 0;
		c.gridy++;
		c.gridwidth = 1;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		emailPanel = new SendEmailPanel();
		emailsPanel.add(emailPanel.getComponent(), c);

		namesButton = new JButton(UserInterface.getString("prj.sgn"));
		namesButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new EmailNames();
			}
		});

		c.gridy++;
		// The constraints object is reused, so these insets also apply to the checkbox row below.
		c.insets = new Insets(0, 4, 4, 4);
		// No fill, so the button keeps its preferred width and sits at the west anchor set
		// earlier.
		c.fill = GridBagConstraints.NONE;
		emailsPanel.add(namesButton, c);

		c.gridy++;
		c.gridwidth = 1;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		useGlobalEmailBox = new JCheckBox(UserInterface.wrapHtml(Message.Arg(Application.getMessages(), "use.email.for.reports")));
		useGlobalEmailBox.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		emailsPanel.add(useGlobalEmailBox, c);

		emailsPanel.setBorder(BorderFactory.createTitledBorder(Message.Arg(Application.getMessages(), "email.outgoing")));
		return emailsPanel;
	}

	/**
	 * Load all settings from the project storage to the corresponding controls.
	 */
	private void loadSettings() {
		ProjectStorage store = project.getStorage();
		// Must run after buildSettingsPanel, which creates emailPanel and useGlobalEmailBox.
		emailPanel.setSettings(project.getStorage().loadEmailSettings());
		emailPanel.setEditable(true);
		emailNames = project.getStorage().getString(KEY_NAMES, "");
        // When nothing is stored, the checkbox starts selected.
        useGlobalEmailBox.setSelected(store.getBoolean(KEY_USE_GLOBAL_EMAIL_FOR_REPORTS, true));
		
		// the POP3 stuff
		this.mailServerPanel.SetServer(store.getString("Email.POP3ProjectServer",""));
		this.mailServerPanel.SetUser(store.getString("Email.POP3ProjectUserName",""));
		// The stored password goes through PasswordCipher.decryptOrPlain, which pairs with the
		// PasswordCipher.encrypt call in saveSettings.
		this.mailServerPanel.SetPassword(PasswordCipher.decryptOrPlain(store.getString("Email.POP3ProjectUserPass","")));
		this.mailServerPanel.SetSecureConnection(store.getBoolean("Email.POP3ProjectSecure",false));
		this.mailServerPanel.SetProtocol(store.getInt("Email.POP3ProjectProtocol",0));
		// The defaults here (port 110, protocol 0, not secure) match those in saveSettings, so
		// untouched defaults do not count as a change.
		this.mailServerPanel.SetPort(store.getInt("Email.POP3ProjectPort",110));
	}

	/**
	 * A wizard panel can display the "Finish" button only if it has all the required fields correctly filled. 
	 * @return 'true' if all the required fields are filled or 'false' otherwise 
	 */
	private boolean canFinish()
	{
		// The incoming server is checked first, and its failure may already show a warning, so the
		// outgoing panel is checked only when the incoming settings pass.
		if(!validateMailServer())
			return false;
		return emailPanel.isValidInput();
	}

	/**
	 * Validates the incoming mail server settings: server and user must be given together,
	 * and the POP/IMAP account password must match in both password fields.
	 * @return <code>true</code> if it's o.k., and <code>false</code> otherwise.
	 */
	private boolean validateMailServer()
	{
		// If server, user and password are all empty, no incoming account is configured, and that
		// is accepted.
		if(mailServerPanel.GetServer().length()==0 &&
			mailServerPanel.GetUser().length()==0 &&
			mailServerPanel.GetPassword().length()==0)
		{
			return true;
		}

		if(mailServerPanel.GetServer().length()==0 || mailServerPanel.GetUser().length()==0)
		{
			String title=Message.Arg(Application.getMessages(), "warning");

			// The message depends on which field is empty. For example, an empty server and user
			// with only a password typed reaches the final branch and reports both as missing.
			if(mailServerPanel.GetServer().length()==0 && mailServerPanel.GetUser().length()>0)
				JOptionPane.showMessageDialog(UserInterface.GetFrame(), Message.Arg(Application.getMessages(), "email.pop.server.missing"),
					title,JOptionPane.WARNING_MESSAGE);
			else if (mailServerPanel.GetServer().length()>0 && mailServerPanel.GetUser().length()==0)
				JOptionPane.showMessageDialog(UserInterface.GetFrame(), Message.Arg(Application.getMessages(), "email.pop.user.missing"),
					title,JOptionPane.WARNING_MESSAGE);
			else
				JOptionPane.showMessageDialog(UserInterface.GetFrame(), Message.Arg(Application.getMessages(), "email.pop.user.server.missing"),
					title,JOptionPane.WARNING_MESSAGE);
			return false;
		}

		// Checked only once server and user are both present.
		if(!mailServerPanel.IsPasswordValid())
		{
			String title=Message.Arg(Application.getMessages(), "warning");
			JOptionPane.showMessageDialog(UserInterface.GetFrame(), Message.Arg(Application.getMessages(), "pass.conf.nomatch2"),
				title,JOptionPane.WARNING_MESSAGE);
			return false;
		}
		return true;
	}

	/**
	 * Save all the settings from the tab to the project storage.
	 */
	private void saveSettings()
	{
		ProjectStorage store = project.getStorage();
		boolean hasChanged = false;
		// The outgoing settings are compared with what storage currently holds.
		if (emailPanel.isChanged(project.getStorage().loadEmailSettings())) {
			hasChanged = true;
			// Incomplete outgoing settings are still saved, but the panel is deactivated first.
			if (!emailPanel.isComplete()) {
				emailPanel.setActive(false);
			}
		}
		if (hasChanged) {
			// save to storage
			store.saveEmailSettings(emailPanel.getSettings());
		}
		// The names are compared only when the outgoing settings are unchanged; otherwise they are
		// written anyway. For example, a stored null and an empty emailNames count as no change,
		// so nothing is written.
		if (!hasChanged) {
			String dbNames = project.getStorage().getString(KEY_NAMES, null);
			if(null != dbNames)
				hasChanged = !dbNames.equals(emailNames);
			else
				hasChanged = emailNames != null && emailNames.length() > 0;
		}
		if (hasChanged) {
			store.setString(KEY_NAMES, emailNames);
		}
        // Written on every save, whether it changed or not.
        store.setBoolean(KEY_USE_GLOBAL_EMAIL_FOR_REPORTS, useGlobalEmailBox.isSelected());
		
		// POP3 stuff //
		
		String server=this.mailServerPanel.GetServer();
		String user=this.mailServerPanel.GetUser();
		String pass=this.mailServerPanel.GetPassword();
		int port=this.mailServerPanel.GetPort();
		boolean secconn=this.mailServerPanel.GetSecureConnection();
		int protocol=this.mailServerPanel.GetProtocol();
		
		boolean hasChanged2=false;
		
		// The flag starts from hasChanged, so a change to the outgoing settings or names also
		// triggers the notification below.
		hasChanged2=!(store.getString("Email.POP3ProjectServer","").equals(server))
			|| hasChanged;
		hasChanged2=!(store.getString("Email.POP3ProjectUserName","").equals(user))
			|| hasChanged2;
		// The stored password is decrypted before comparing, because the panel holds the plain
		// text.
		hasChanged2=!(PasswordCipher.decryptOrPlain(store.getString("Email.POP3ProjectUserPass","")).equals(pass))	
			|| hasChanged2;
		hasChanged2=(store.getInt("Email.POP3ProjectPort",
			110) != port) || hasChanged2;
		hasChanged2=(store.getBoolean("Email.POP3ProjectSecure",false) != secconn) || hasChanged2;
		hasChanged2=(store.getInt("Email.POP3ProjectProtocol",0) != protocol) || hasChanged2;

		// Incoming values are written on every save; only the notification depends on whether they
		// changed.
		store.setString("Email.POP3ProjectServer",server);
		store.setString("Email.POP3ProjectUserName",user);
		// If encryption throws, the failure is logged and the password key is not rewritten, so
		// the previously stored value stays.
		try {
			store.setString("Email.POP3ProjectUserPass",PasswordCipher.encrypt(pass));
		} catch (Exception e) {
			Application.log(Level.INFO, Message.Arg(Application.getMessages(), "encryption.error"), e);
		}
		store.setInt("Email.POP3ProjectPort",port);
		store.setBoolean("Email.POP3ProjectSecure",secconn);
		store.setInt("Email.POP3ProjectProtocol",protocol);
		
		// notify about changes
		if(hasChanged2)
		{
			// Sent only when some compared value differed from storage.
			project.fireDatabaseChanged();
			Application.NotifyEmailsChanged();
		
		}
	}

	/**
	 * Get the email accounts that are set for this project.
	 * @return <code>null</code> if the project or its storage is missing, 
	 * one account per sender name otherwise, or a single account if no names are set
	 */
	public static EmailAccount[] getSenders(Project project) {
		if (null == project || project.getStorage() == null) {
			return null;
		}
		// The settings are read from storage rather than from any open page, so unsaved edits are
		// not reflected.
		String sender = project.getStorage().getString(KEY_SMTP_SENDER, "");
		String smtpServer = project.getStorage().getString(KEY_EMAIL_SMTP, "");
		int smtpPort = project.getStorage().getInt(KEY_SMTP_PORT, 25);
		boolean useAuthentification = project.getStorage().getBoolean(KEY_USE_EMAIL_AUTH, false);
		String smtpUser = project.getStorage().getString(KEY_EMAIL_USER, "");
		String smtpPask = project.getStorage().getString(KEY_EMAIL_PASSWORD, "");
		// If decryption throws, the stored string is used unchanged.
		try {
			smtpPask = PasswordCipher.decrypt(smtpPask);
		} catch (Exception e) {
			// cannot decrypt the password, leave it as it is
		}
		int securityType = project.getStorage().getInt(KEY_SECURITY_TYPE, 0);
		String names = project.getStorage().getString(KEY_NAMES, null);
		// With no names or only whitespace, one account is returned with the bare sender address.
		if(null == names || names.trim().length() == 0) {
			return new EmailAccount[] {new EmailAccount(sender, smtpServer, smtpPort, useAuthentification,
				smtpUser, smtpPask, securityType, 2)};
		}
		
		// Each non-blank line becomes the display name, e.g. "Alice\n\nBob" with sender a@b gives
		// "Alice <a@b>" and "Bob <a@b>". Since the trimmed text is non-empty, at least one line
		// survives, so the array is never empty here.
		String[] namesStr = names.split("\n");
		Vector accounts = new Vector();
		for(int i = 0; i < namesStr.length; i++) {
			String name = namesStr[i];
			if(name.trim().length() > 0) {
				EmailAccount account = new EmailAccount(name + " <" + sender + ">", smtpServer, smtpPort, useAuthentification,
						smtpUser, smtpPask, securityType, 2);
				accounts.add(account);
			}
		}
		// The raw Vector is copied into a typed array element by element.
		EmailAccount[] emailAccounts = new EmailAccount[accounts.size()];
		for(int i = 0; i < accounts.size(); i++) {
			emailAccounts[i] = (EmailAccount)accounts.get(i);
		}
		return emailAccounts;
	}
	
	/**
	 * Saves without validating; validation happens in IsReadyToFinish, and this always reports
	 * success.
	 */
	public boolean Finish() {
		saveSettings();
		return true;
	}

	public ContextHelpSet GetContextHelp() {
		if ( contextHelp == null )
		{
			contextHelp = new ContextHelpSet();
			contextHelp.add(ContextHelpFactory.create("project-settings-email",null));
		}
		return contextHelp;
	}

	public String GetDescription() {
		return UserInterface.getString("email.address");
	}

	public String GetHelpID() {
		return "projectemail";
	}

	public Icon GetIcon() {
		// The icon is loaded through the system class loader on each call.
		return new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/email2.png"));
	}

	public int GetNotReadyDialogType() {
		return 0;
	}

	public String GetNotReadyMessageTitle() {
		return UserInterface.getString("warning");
	}

	public Object GetNotReadyMssage() {
		return UserInterface.getString("email.settings.invalid");
	}

	/**
	 * Each call builds new outgoing controls and reloads them from storage, discarding unsaved
	 * edits in the previous panel.
	 */
	public JPanel GetPanel() {
		JPanel emailsPanel = buildSettingsPanel();
		loadSettings();
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();

		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 1;
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		panel.add(emailsPanel, c);
		c.gridy++;
		panel.add(mailServerPanel, c);
		// The glue row takes all extra vertical space, keeping both panels at the top.
		c.weighty = 1.0;
		c.gridy++;
		c.fill = GridBagConstraints.BOTH;
		panel.add(Box.createGlue(), c);
		return panel;
	}

	public String GetTabTitle() {
		return UserInterface.getString("email.address");
	}

	public void Initiate() {}

	public boolean IsActive() {
		return true;
	}

	/**
	 * May show warning dialogs as a side effect of validateMailServer.
	 */
	public boolean IsReadyToFinish() {
		return canFinish();
	}

	public void SetActive(boolean b) {}

	/**
	 * Dialog for editing the sender names, one per line. 
	 */
	class EmailNames extends EscapeDialog {

		private JButton mOk = new JButton(UserInterface.kOk);

		private JButton mCancel = new JButton(UserInterface.kCancel);

		private JTextArea mNames;

		private JLabel mDescr;

		private JPanel mContent;

		public EmailNames() {
			// The title uses the same message key as namesButton; true is passed to the superclass
			// constructor.
			super(UserInterface.GetFrame(), UserInterface.getString("prj.sgn"), true);
			mOk.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					setVisible(false);
					// Only OK copies the text back; Cancel leaves emailNames as it was.
					emailNames = mNames.getText();
				}
			});
			mCancel.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					setVisible(false);
				}
			});
			mNames = new JTextArea();
			// Starts from the current emailNames, so reopening the dialog shows earlier unsaved
			// edits.
			mNames.setText(emailNames);
			// Puts the caret at the start so the view opens scrolled to the first name.
			mNames.setCaretPosition(0);
			mDescr = new JLabel(UserInterface.getString("email.names"));
			mContent = (JPanel) getContentPane();
			BuildDialog();
			// The size is set after BuildDialog and before the dialog is shown, so it is centred
			// over the main frame at that size.
			this.setSize(300, 300);
			this.setLocationRelativeTo(UserInterface.GetFrame());
			this.setVisible(true);
		}

		private void BuildDialog() {
			mContent.setLayout(new BorderLayout(3, 3));
			mContent.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			mContent.add(mDescr, BorderLayout.NORTH);
			mContent.add(new JScrollPane(mNames), BorderLayout.CENTER);
			JPanel controls = new JPanel(new FlowLayout(FlowLayout.CENTER, 3, 0));
			controls.add(mOk);
			controls.add(mCancel);
			mContent.add(controls, BorderLayout.SOUTH);
		}
	}
}
