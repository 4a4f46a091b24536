package com.evdevel.linkmanager.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.EmailsChangeListener;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.LinkManagerApplication;
import com.evdevel.linkmanager.db.EmailContact;
import com.evdevel.linkmanager.db.EmailContactResultSet;
import com.evdevel.linkmanager.db.LinkStatus;
import com.evdevel.linkmanager.db.ReferrerRecord;
import com.evdevel.linkmanager.db.TriggerTemplateData;
import com.evdevel.linkmanager.emailtemplates.ContactPlaceholders;
import com.evdevel.linkmanager.emailtemplates.EditContactDetails;
import com.evdevel.linkmanager.emailtemplates.EmailSettings;
import com.evdevel.linkmanager.emailtemplates.EmailSettingsListener;
import com.evdevel.linkmanager.emailtemplates.EmailTemplatesManager;
import com.evdevel.linkmanager.emailtemplates.TemplateVariable;
import com.evdevel.linkmanager.event.ContactInfoChangedEvent;
import com.evdevel.linkmanager.event.ContactInfoChangedListener;
import com.evdevel.linkmanager.prefs.EmailPreferences;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.project.ProjectStorage;
import com.evdevel.linkmanager.util.SortKeyComparator;
import com.evdevel.emailclient.EmailAccount;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.ui.ActionCallback;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.QuickTextManager;
import com.evdevel.ui.quickaction.QuickActionsPanel;
import com.evdevel.ui.util.LimitedSizeComboRenderer;
import com.evdevel.util.Message;
import com.evdevel.util.SystemInfo;
import com.evdevel.util.mail.EmailRecipient;
import com.evdevel.util.mail.EmailValidator;
import com.evdevel.util.addressbook.AddressBookEntry;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Panel that composes an email to the current contact and records drafts and send results per
 * contact. It listens for contact changes from the project and for changes to the configured email
 * accounts. All work runs on the Swing thread except SendMail, which runs on a BackgroundTask and
 * posts its dialogs and its changes to the panel and the listeners to the Swing thread.
 */
public class EmailComposer extends JPanel implements ContactInfoChangedListener, EmailsChangeListener {
	private boolean mEditEnabled;
	
	private javax.swing.JComboBox mFrom;
	private ActionCallback mFromAction;

	private javax.swing.JTextField mTo;
	private javax.swing.JTextField mSubject;
	
	private javax.swing.JTextArea mMessage;
	private JLabel mLblCC;
	private JLabel mLblBCC;
	private JTextField mCC;
	private JTextField mBCC;
	private JPanel mBCCPanel;
	private JPanel mCCPanel;
	
	private JButton mUseTemplate; 
	private JButton mInsertVar; 
	private JButton mQuickText;
	private JButton mSend;

	private JComboBox mStatusCombo;
	/**
	 * Every change, including ones made in code, is written to the project preferences. The
	 * listeners therefore dereference mProject.
	 */
	private JCheckBox mSetStatusTo = new JCheckBox(Message.Arg(Application.getResourceBundle(), "set.status.to"));

	private EmailSettingsListener mListener;
	
	private Integer mCrtSelectedDomainID;
	private ReferrerRecord mContactInfo;
	
	/**
	 * Null until a contact with a result set is loaded. Holds distinct addresses in first-seen
	 * order.
	 */
	private ArrayList mContactEmails; // all available contact emails
	
	private DomainEmailAddressManager mDomainEmailAddressManager;
	
	//Reference to the current Project being edited
	private com.evdevel.linkmanager.project.Project mProject;

	private SortKeyComparator mContactStatusComparator = new SortKeyComparator();

	private static final String kCCHistoryKey = "CCComposerHistory";
	private static final String kBCCHistoryKey = "BCCComposerHistory";
	private static final String kHistorySplitter = "\t";
	private static final String kLastCC = "LastCCPref";
	private static final String kLastBCC = "LastBCCPref";
	

	private static final int kMaxHistoryPopupLen = 50;
	
	// store the previous Template used
	private static final String kPreviousTemplateKey = "EmailComposer.PreviousTemplate";
	private static final String kPreviousStatusStateKey = "EmailComposer.PreviousStatusState";
	private static final String kPreviousStatusValueKey = "EmailComposer.PreviousStatusValue";
	private static final String kCCandBCCVisible = "EmailComposer.CCandBCCVisible";
	
	public static final String kUsePreviousTemplate = "EmailComposer.UsePrevTemplate";
	public static boolean kUsePrevTemplateDefault = false;

	//subject and message as filled in from the last template, used to detect later edits
	private String mStartTemplateMessage = null;
	/**
	 * Both baseline fields are set together and cleared together. Null means no template is in
	 * use.
	 */
	private String mStartTemplateSubject = null;	
	
	/**
	 * Constructs an EmailComposer without a project.
	 */
	public EmailComposer(boolean emailEnableEdit){
		this(null, emailEnableEdit);
	}
	/**
	 * Constructs an EmailComposer class.
	 * 
	 * @param project the project the composer works on
	 * @param emailEnableEdit whether the fields can be edited
	 */
	public EmailComposer(com.evdevel.linkmanager.project.Project project, boolean emailEnableEdit) {
		
		mProject = project;
		this.mEditEnabled = emailEnableEdit;

		mUseTemplate = new JButton(Message.Arg(Application.getResourceBundle(), "use.email.template"));
		mInsertVar = new JButton(Message.Arg(Application.getResourceBundle(), "insert.variable"));
		mInsertVar.setToolTipText(UserInterface.getMessage("insert.var.tooltip"));
				
		mSend = new JButton(Message.Arg(Application.getResourceBundle(), "button.send"));
		mFrom = new JCombo(); 
		if(mEditEnabled){
			mFromAction = new ActionCallback(){
				@Override
				public void execute(){
					DisplayEmailPrefsIfNecessary();
				}
			};
		}
		mFrom.addActionListener(mFromAction);
		mTo = new javax.swing.JTextField();
		
		mCC = new javax.swing.JTextField();
		// CC and BCC start with the values last saved by SaveHistoryString.
		mCC.setText(Application.GetStorage().getString(kLastCC, ""));
		mBCC = new javax.swing.JTextField();		
		mBCC.setText(Application.GetStorage().getString(kLastBCC, ""));		

		// Must run after mFromAction is created so refilling can suspend it.
		FillFromPreferences();
		
		mSubject = new javax.swing.JTextField();
		UserInterface.installUndoRedo(mSubject);
		
		mMessage = new javax.swing.JTextArea(); 
		mMessage.setWrapStyleWord(true);
		mMessage.setLineWrap(true);
		UserInterface.installUndoRedo(mMessage);
		
		mStatusCombo = new JCombo();
		mStatusCombo.setRenderer(new LimitedSizeComboRenderer(kMaxHistoryPopupLen));
		// The selected status is remembered per project by its description.
		mStatusCombo.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e) {
				//store the previous status selected by the user
				LinkStatus linkStatus = (LinkStatus)mStatusCombo.getSelectedItem();
				if(linkStatus != null){
					mProject.getStorage().putString(kPreviousStatusValueKey, linkStatus.getDescription());
				}
			}
			
		});
		
		if(!mEditEnabled){
			mFrom.setFocusable(false);
			mTo.setFocusable(false);
			
			mCC.setEditable(false);
			mBCC.setEditable(false);
			mSubject.setEditable(false);			
			mMessage.setEditable(false);
		}
			
		mSetStatusTo.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e) {
				mStatusCombo.setEnabled(mSetStatusTo.isSelected());
				if (mProject != null)
					mProject.getStorage().putBoolean(kPreviousStatusStateKey, mSetStatusTo.isSelected());
				
			}}
		);

		mQuickText = new JButton(Message.Arg(Application.getResourceBundle(), "quick.text"));
		mQuickText.setToolTipText(UserInterface.getMessage("quick.text.tooltip"));
		mQuickText.addActionListener(new ActionListener(){
			public void actionPerformed(java.awt.event.ActionEvent e){
				JPopupMenu quickTextPopup = QuickTextManager.GetQuickTextPopup(mMessage, mProject, UserInterface.GetFrame());
				quickTextPopup.show(mQuickText, 0, mQuickText.getHeight());
			}
		});
		
		mInsertVar.addActionListener(new ChooseVar(mMessage));
		mUseTemplate.addActionListener(new TemplateMenuListener());
		mUseTemplate.setToolTipText(UserInterface.getMessage("email.template.tooltip"));
		mSend.addActionListener(new SendButtonListener());	
		// The combo's enabled state starts in line with the unchecked box. The box's listener
		// keeps them in step after that.
		mStatusCombo.setEnabled(mSetStatusTo.isSelected());
		BuildPanel();
		
		//Add this as a listener to receive ContactInfoChanged events
		if(mProject != null){
			// Registers for contact changes so NotifyContactInfoChanged keeps mContactInfo
			// current.
			mProject.fireEvent(this);
		}
		
		// Account changes refill the From combo through EmailsChanged.
		Application.AddEmailsChangedListener(this);
		
	}

	/**
	 * Opens the matching settings when the selected sender account is not configured.
	 * 
	 * @return true if settings were shown and sending should not go on
	 */
	public boolean DisplayEmailPrefsIfNecessary(){
		// Any account without an account name returns true and blocks sending, even when its type
		// matches none of the branches below and no settings are shown.
		final EmailAccount account = (EmailAccount)mFrom.getSelectedItem();
		if (account.hasAccountName())
			return false;
		
		// SendMail calls this from its BackgroundTask, so the settings are opened on the Swing
		// thread.
		UserInterface.runOnEdt(new Runnable() {
		    public void run() {
				if (account.getAccountType() == 0){
					mProject.showNewPreferences();
				}else if (account.getAccountType() == 1){
					mProject.showContactEmailPrefs();
				}else if (account.getAccountType() == 2){
					mProject.showProjectSettings(5);
				}
		    }
		});
		return true;
	}
	
	public void SetEmailSendListener(EmailSettingsListener listener) {
		mListener = listener;		
	}
	
	/**
	 * Builds the layout for the EmailComposer's panel.
	 */
	private void BuildPanel(){
		setLayout(new java.awt.BorderLayout(3, 3));
		
		add(GetMessagePanel(), java.awt.BorderLayout.CENTER);
		add(GetUpperPanel(), java.awt.BorderLayout.NORTH);
	}
	
	/**
	 * Builds the layout for the panel containing the message and the message's buttons.
	 * 
	 * @return The panel containing the message and the message's buttons.
	 */
	private JPanel GetMessagePanel(){
		JPanel panel = new JPanel(new java.awt.BorderLayout(3, 3));
		
		if (mEditEnabled){
			JPanel buttonPanel;
			
			buttonPanel = new JPanel(new java.awt.BorderLayout(3, 3));
			JPanel p2 = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 3, 0));
			p2.add(mUseTemplate);
			p2.add(mQuickText);
			p2.add(mInsertVar);
			buttonPanel.add(p2, java.awt.BorderLayout.WEST);
			
			panel.add(buttonPanel, java.awt.BorderLayout.NORTH);
		}
		
		panel.setBorder(javax.swing.BorderFactory.createTitledBorder(Message.Arg(Application.getResourceBundle(), "message")));
		
		panel.add(new javax.swing.JScrollPane(mMessage), java.awt.BorderLayout.CENTER);
		panel.add(GetSend(), java.awt.BorderLayout.SOUTH);
		
		return panel;
	}
	
	/**
	 * Builds the layout for the panel containing the send button and the checkbox corresponding to "set status to ..." label.
	 * 
	 * @return The panel containing the send button and the checkbox corresponding to "set status to ..." label.
	 */
	private JPanel GetSend(){
		JPanel panel = new JPanel(new java.awt.BorderLayout(3, 3));
		
		if (mEditEnabled){
			JPanel buttonPanel = new JPanel(new java.awt.FlowLayout());
			buttonPanel.add(mSend);
			buttonPanel.add(mSetStatusTo);
			buttonPanel.add(mStatusCombo);
			panel.add(buttonPanel, java.awt.BorderLayout.WEST);
		}
		return panel;
	}
	
	/**
	 * Builds the layout for upper panel of the component.
	 * @return return the panel containing the top part of the EmailComposer
	 */
	private JPanel GetUpperPanel(){
		JPanel panel = new JPanel(new java.awt.GridBagLayout());
		java.awt.GridBagConstraints constraints = new java.awt.GridBagConstraints();
		
		constraints.fill = java.awt.GridBagConstraints.NONE;
		constraints.anchor = java.awt.GridBagConstraints.EAST;
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.insets = new Insets(3, 3, 3, 3);
		panel.add(new javax.swing.JLabel(Message.Arg(Application.getResourceBundle(), "backup.start")), constraints);
		
		constraints.gridx = 1;
		constraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		constraints.anchor = java.awt.GridBagConstraints.WEST;
		constraints.weightx = 1;
		panel.add(mFrom, constraints);
		
		constraints.fill = java.awt.GridBagConstraints.NONE;
		constraints.anchor = java.awt.GridBagConstraints.EAST;
		constraints.weightx = 0;
		constraints.gridy++;
		constraints.gridx = 0;
		panel.add(new javax.swing.JLabel(Message.Arg(Application.getResourceBundle(), "backup.stop") + ":"), constraints);
		
		constraints.gridx = 1;
		constraints.fill = java.awt.GridBagConstraints.BOTH;
		constraints.anchor = java.awt.GridBagConstraints.WEST;
		constraints.weightx = 1;
		
		JPanel panel3 = new JPanel(new java.awt.BorderLayout(3, 0));		
		panel3.add(mTo, BorderLayout.CENTER);

		URL url = ClassLoader.getSystemResource( "com/evdevel/ui/images/addressbook16.png");
		ImageIcon abIcon = new ImageIcon(url);
		JButton addressBook = new JButton(new AddressBookAction());
		
		Dimension dim = new Dimension(16, 16);
		JButton downLogo = new JButton();
		downLogo.setIcon(QuickActionsPanel.kDownArrow);
		downLogo.setRolloverEnabled(true);		
		downLogo.setRolloverIcon(QuickActionsPanel.kRolloverDownArrow);
		downLogo.addActionListener(new ContactEmailMenuListener());
		downLogo.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
		downLogo.setFocusable(false);
		downLogo.setMargin(new Insets(1,1,1,1));
		downLogo.setBorder(BorderFactory.createEmptyBorder());
		downLogo.setSize(dim);
		downLogo.setPreferredSize(dim);
		downLogo.setContentAreaFilled(false);
		downLogo.setToolTipText(UserInterface.getMessage("email.down.tooltip"));
		
		addressBook.setIcon(abIcon);
				
		// toggle button
		URL urlcopy = ClassLoader.getSystemResource( "com/evdevel/ui/images/copy-mail.png");
		ImageIcon copyIcon = new ImageIcon(urlcopy);
		final JToggleButton showCopy = new JToggleButton(copyIcon);
		showCopy.setFocusable(false);
		boolean isVis = Application.GetStorage().getBoolean(kCCandBCCVisible, false);
		showCopy.setSelected(isVis);
		// The tooltip shows CC and BCC as of construction and of each toggle. Typing alone does
		// not refresh it.
		showCopy.setToolTipText( "<html><body>" +
				"<b>" + Message.Arg(Application.getResourceBundle(), "show.hide.bcc") + 
				"</b><br>" + Message.Arg(Application.getResourceBundle(), "contact.history.cc") + ": "	+ mCC.getText() + 
				"<br>" + Message.Arg(Application.getResourceBundle(), "contact.history.bcc") + ": "	+ mBCC.getText() + 
				"</body></html>");

	    showCopy.addActionListener(new ActionListener() {
	    	public void actionPerformed(ActionEvent e) {
	    		ShowCCandBCC(showCopy.isSelected());
	    		
	    		showCopy.setToolTipText( "<html><body>" +
	    				"<b>" + Message.Arg(Application.getResourceBundle(), "show.hide.bcc") + 
	    				"</b><br>" + Message.Arg(Application.getResourceBundle(), "contact.history.cc") + ": "	+ mCC.getText() + 
	    				"<br>" + Message.Arg(Application.getResourceBundle(), "contact.history.bcc") + ": "	+ mBCC.getText() + 
	    				"</body></html>");
	    	}
	    });
	    	  
	    // On Windows both buttons are fixed at 24x22.
	    if(SystemInfo.isWindows())
	    {
	    	addressBook.setMinimumSize(new Dimension(24, 22));
	    	addressBook.setMaximumSize(new Dimension(24, 22));
	    	addressBook.setPreferredSize(new Dimension(24, 22));
	    	addressBook.setSize(new Dimension(24, 22));
	    	
	    	showCopy.setMinimumSize(new Dimension(24, 22));
	    	showCopy.setMaximumSize(new Dimension(24, 22));
	    	showCopy.setPreferredSize(new Dimension(24, 22));
	    	showCopy.setSize(new Dimension(24, 22));
	    }
		if (mEditEnabled){
			JPanel panel4 = new JPanel(new FlowLayout(FlowLayout.CENTER, 2, 0));
			downLogo.setFocusable(false);
			addressBook.setFocusable(false);
			
			panel4.add(downLogo);
			panel4.add(showCopy);
			panel4.add(addressBook);
			panel3.add(panel4, BorderLayout.EAST);
		}
		panel.add(panel3, constraints);
		
		mLblCC = new JLabel(Message.Arg(Application.getResourceBundle(), "contact.history.cc") + ":");
		mLblBCC = new JLabel(Message.Arg(Application.getResourceBundle(), "contact.history.bcc") + ":");
		
		//The BCC history panel
		mBCCPanel = new JPanel(new BorderLayout(3,0));
		JButton hBccB = new JButton(new HistoryAction(kBCCHistoryKey, kHistorySplitter, mBCC));
		hBccB.setRolloverEnabled(true);
		hBccB.setFocusable(false);
		hBccB.setRolloverIcon(QuickActionsPanel.kRolloverDownArrow);
		hBccB.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
		hBccB.setMargin(new Insets(1,1,1,1));
		hBccB.setBorder(BorderFactory.createEmptyBorder());
		hBccB.setSize(dim);
		hBccB.setPreferredSize(dim);
		hBccB.setContentAreaFilled(false);
		
		mBCCPanel.add(mBCC, BorderLayout.CENTER);
		if (mEditEnabled){
			mBCCPanel.add(hBccB, BorderLayout.EAST);
		}
		
		JButton hCCB = new JButton(new HistoryAction(kCCHistoryKey, kHistorySplitter, mCC));		
		hCCB.setRolloverEnabled(true);
		hCCB.setFocusable(false);
		hCCB.setRolloverIcon(QuickActionsPanel.kRolloverDownArrow);
		hCCB.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
		hCCB.setMargin(new Insets(1,1,1,1));
		hCCB.setPreferredSize(dim);
		hCCB.setSize(dim);
		hCCB.setBorder(BorderFactory.createEmptyBorder());
		hCCB.setContentAreaFilled(false);
		
		//The CC History Panel 
		mCCPanel = new JPanel(new BorderLayout(3,0));
		mCCPanel.add(mCC, BorderLayout.CENTER);
		if (mEditEnabled){
			mCCPanel.add(hCCB, BorderLayout.EAST);
		}

		//add the CC fields
		constraints.fill = java.awt.GridBagConstraints.NONE;
		constraints.anchor = java.awt.GridBagConstraints.EAST;
		constraints.weightx = 0;
		constraints.gridy++;
		constraints.gridx = 0;		
		panel.add(mLblCC, constraints);
		
		constraints.gridx++;
		constraints.weightx = 1; 
		constraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		panel.add(mCCPanel, constraints);
		
		//add the BCC fields
		constraints.fill = java.awt.GridBagConstraints.NONE;
		constraints.anchor = java.awt.GridBagConstraints.EAST;
		constraints.weightx = 0;
		constraints.gridy++;
		constraints.gridx = 0;		
		panel.add(mLblBCC, constraints);
		
		constraints.gridx++;
		constraints.weightx = 1; 
		constraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		panel.add(mBCCPanel, constraints);
		
		//add the subject panel
		constraints.fill = java.awt.GridBagConstraints.NONE;
		constraints.anchor = java.awt.GridBagConstraints.EAST;
		constraints.weightx = 0;
		constraints.gridwidth = 1;
		constraints.gridy++;
		constraints.gridx = 0;
		panel.add(new javax.swing.JLabel(Message.Arg(Application.getResourceBundle(), "subject")), constraints);
		
		constraints.gridx = 1;
		constraints.fill = java.awt.GridBagConstraints.BOTH;
		constraints.anchor = java.awt.GridBagConstraints.WEST;
		constraints.weightx = 1;
		panel.add(GetSubjectPanel(), constraints);
		
		//force the CC and BCC to show or hide
		ShowCCandBCC(isVis);
		
		return panel;
	}
	
	/**
	 * Makes visible the CC and BCC fields
	 * @param visible wether they should be visible or not
	 */
	public void ShowCCandBCC(boolean visible){
		mCC.setVisible(visible);
		mCCPanel.setVisible(visible);
		mLblCC.setVisible(visible);
		
		mBCC.setVisible(visible);
		mBCCPanel.setVisible(visible);
		mLblBCC.setVisible(visible);
		
		Application.GetStorage().setBoolean(kCCandBCCVisible, visible);
	}

	/**
	 * Builds the panel for the subject line.
	 * 
	 * @return The panel for the EmailComposer's subject panel.
	 */
	public JPanel GetSubjectPanel(){
		JPanel panel = new JPanel(new java.awt.BorderLayout(3, 0));
		
		panel.add(mSubject, java.awt.BorderLayout.CENTER);
		
		return panel;
	}
	
	/**
	 * Sets the mContactInfo field to the contact's information.
	 * The draft of the previous contact is saved first.
	 * 
	 * @param contactInfo The Contact information.
	 */
	public void SetContactInformation(ReferrerRecord contactInfo){
		// verify if there has been any adequate saving of the previous draft;
	
		if (mStartTemplateMessage != null 
				&& mStartTemplateSubject != null
				&& (!mStartTemplateMessage.equals(mMessage.getText()) 
						|| !mStartTemplateSubject.equals(mSubject.getText()))){ 
			//save the draft
			UpdateContactHistoryDraft(mSubject.getText(), mMessage.getText(), mContactInfo);
		} else {
			//there was no template used
			if (mStartTemplateMessage == null && mStartTemplateSubject == null){
				// Reached when no template was applied, so the typed text is always saved.
				// Together with the branch above, text left exactly as a template filled it is the
				// only case that is not saved.
				UpdateContactHistoryDraft(mSubject.getText(), mMessage.getText(), mContactInfo);
			}
		}
		
		// The draft above is stored against the old contact, so it must be written before this
		// line replaces mContactInfo.
		mContactInfo = contactInfo;
		
		//clean up all the fields
		if (mContactInfo == null){
			Clear();
		}
		
		//fill the form inherited from the recently selected contact
		FillFromContact();
	}
	
	/**
	 * Saves the current draft of the email into the database
	 * 
	 */
	public void SaveDraft(){
		// verify if there has been any adequate saving of the previous draft;
	
		if (mStartTemplateMessage != null 
				&& mStartTemplateSubject != null
				&& (!mStartTemplateMessage.equals(mMessage.getText()) 
						|| !mStartTemplateSubject.equals(mSubject.getText()))){ 
			//save the draft
			UpdateContactHistoryDraft(mSubject.getText(), mMessage.getText(), mContactInfo);
		} else {
			//there was no template used
			if (mStartTemplateMessage == null && mStartTemplateSubject == null){
				// Same rule as SetContactInformation: save unless the text still matches the last
				// template exactly.
				UpdateContactHistoryDraft(mSubject.getText(), mMessage.getText(), mContactInfo);
			}
		}				
	}
	
	/**
	 * Sets the current Domain ID
	 * @param domainID the current domain ID
	 */
	public void SetSelectedDomainID(Integer domainID){
		mCrtSelectedDomainID = domainID;
	}
	
	public void SetContactHistoryEntry(com.evdevel.linkmanager.db.TriggerTemplateData contactHistoryEntry){
		FillFromContactHistoryEntry(contactHistoryEntry);
	}
	
	/**
	 * A null contact saves nothing. The draft row carries only the referrer id, subject and
	 * message.
	 */
	private synchronized void UpdateContactHistoryDraft(String subject, String message, ReferrerRecord contactInfo) {		
		
		if (contactInfo == null)
			return;
		
		//get the storage for the current project
		com.evdevel.linkmanager.project.ProjectStorage storage = mProject.getStorage();
		
		TriggerTemplateData contactHistoryEntry = new TriggerTemplateData(contactInfo.getReferrerId(), -1, -1, -1, null, null, null, null, subject, message, false, null);
		
		storage.saveContactHistoryEntry(-1, contactHistoryEntry, false);
	}
	
	/**
	 * Clear the subject and message fields of the template
	 */	
	public void ClearDraft(){
		// The empty subject and message are also persisted, which overwrites the contact's stored
		// draft.
		mSubject.setText("");
		mMessage.setText("");
		
		//save this in the draft
		UpdateContactHistoryDraft("", "", mContactInfo);
	}

	/**
	 * Fills the from, to, cc, bcc, subject and message fields from the passed in
	 * com.evdevel.linkmanager.db.TriggerTemplateData.
	 * 
	 * @param contactHistoryEntry The com.evdevel.linkmanager.db.TriggerTemplateData containing the Email information.
	 */
	private void FillFromContactHistoryEntry(com.evdevel.linkmanager.db.TriggerTemplateData contactHistoryEntry) {
		// When editing is disabled, the From combo is replaced by the stored sender text alone. It
		// keeps only that item until FillFromPreferences runs again. When editing is enabled, the
		// account list is kept. The entry's getters map to fields as follows: text
		// is From, title text is To, category is CC, tag is BCC, pattern is subject, and title is
		// the message.
		String from = contactHistoryEntry.getText();
		if (!mEditEnabled) {
			mFrom.removeAllItems();
			mFrom.addItem(from);
		}
		
		String to = contactHistoryEntry.getTitleText();
		mTo.setText(to);
		
		String cc = contactHistoryEntry.getCategory();
		mCC.setText(cc == null ? "" : cc);
		
		String bcc = contactHistoryEntry.getTag();
		mBCC.setText(bcc == null ? "" : bcc);
		
		String subject = contactHistoryEntry.getPattern();
		String message = contactHistoryEntry.getTitle();
		
		mSubject.setText(subject == null ? "" : subject);
		mMessage.setText(message == null ? "" : message);
		mMessage.setCaretPosition(0);
	}
	
	/**
	 * Prepares the to field from the information contained in the mContactInfo field.
	 */
	private void FillFromContact() {
		// The To field and the email list are reset first, so a null contact or a missing result
		// set leaves both empty.
		mContactEmails = null;
		mTo.setText("");
	
		if (mContactInfo == null)
			return;
		
		EmailContactResultSet emailContactRS = mContactInfo.getContactResultSet();
		
		if (emailContactRS == null)
			return;
		
		mContactEmails = new ArrayList();
		Vector contactsList = emailContactRS.GetValues();
		
		// Duplicates are dropped and first-seen order is kept. The first email becomes the default
		// recipient.
		for (EmailContact em : (Vector<EmailContact>)contactsList) {
			if (!mContactEmails.contains(em.getEmail()))
				mContactEmails.add(em.getEmail());
		}

		if (mContactEmails.size() > 0){
			String mainEmail = (String)mContactEmails.get(0);
			mTo.setText(mainEmail);
		}
				
	}
	
	/**
	 * Prepares the combo mFrom from information pulled from the Application Preferences. 
	 */
	private void FillFromPreferences(){

		// The From action stays disabled while the combo is emptied and refilled. This keeps the
		// item changes from opening the email settings. It is null when editing is disabled, so
		// nothing was registered.
		if(mFromAction != null)
			mFromAction.setEnabled(false);
		
		mFrom.removeAllItems();
		
		// The first item added becomes the default selection. Global mail settings lead only while
		// the contact email settings have no account name.
		if (	EditContactDetails.GetContactEmailSettings().getAccountName() == null 
				|| EditContactDetails.GetContactEmailSettings().getAccountName().length() == 0){
			mFrom.addItem(EmailPreferences.getMailSettings());
			mFrom.addItem(EditContactDetails.GetContactEmailSettings());
		}else{
			mFrom.addItem(EditContactDetails.GetContactEmailSettings());
			mFrom.addItem(EmailPreferences.getMailSettings());
		}
		
		//add project settings (project settings can be an arbitrary set of email accounts)
		if (mProject != null){
			// Project accounts always follow the two built-in entries, in the order the project
			// returns them. A null array adds nothing.
			EmailAccount[] account = mProject.getProjectEmails();
			if (account != null){
				for (int i=0;i<account.length;i++){
					mFrom.addItem(account[i]);
				}
			}
		}
		mFrom.revalidate();
		mFrom.repaint();
		
		if(mFromAction != null)
			mFromAction.setEnabled(true);
	}
	
	/**
	 * Clean up the entire UI at once.
	 */
	private void Clear(){
		mSubject.setText("");
		mMessage.setText("");
		mSetStatusTo.setSelected(false);
	}
	
	public String GetSubject(){
		return mSubject.getText();
	}
	
	public String GetMessage(){
		return mMessage.getText();
	}
	
	public void SetSubject(String subject){
		mSubject.setText(subject);
	}
	
	public void SetMessage(String message){
		mMessage.setText(message); 
		mMessage.setCaretPosition(0);
	}
	
	public void SetTo(String to){
		mTo.setText(to);
	}
	
	public void ClearTemporaryDraft(){
		mStartTemplateMessage = null;
		mStartTemplateSubject = null;
	}
	
	/**
	 * Both setters below fire the item listeners. Those listeners write the same preferences back
	 * and enable the status combo to match the checkbox.
	 */
	public void SetPrevStatus(){
		//set the status checkbox
		mSetStatusTo.setSelected(mProject.getStorage().getBoolean(kPreviousStatusStateKey, false));
		
		String previousStatus = mProject.getStorage().getPreference(kPreviousStatusValueKey, null);
		if (previousStatus != null){
			//find the status value to be selected
			int index = 0;
			// Matching is case-insensitive. With no match, index stays 0 and the first status is
			// selected.
			for (int j=0; j<mStatusCombo.getItemCount(); j++){
				Object o = mStatusCombo.getItemAt(j);
				if (o instanceof LinkStatus){
					if (((LinkStatus)o).getDescription().equalsIgnoreCase(previousStatus)){
						index = j;
						break;
					}
				}
			}
			
			// False only when the combo is empty, which avoids selecting index 0 in an empty
			// combo.
			if (index < mStatusCombo.getItemCount()){
				mStatusCombo.setSelectedIndex(index);
			}
		}
	}
	
	/**
	 * The status is restored and To is set even when the function returns early below. The
	 * template is reused only if both fields are empty, a template name was stored for the
	 * project, and the application preference allows it.
	 */
	public void FillFromPreviousTemplate(String to){
		
		SetPrevStatus();
	
		if (to != null){
			mTo.setText(to);
		}
		//check if there is a current subject or message
		if (mSubject.getText().length() > 0 || mMessage.getText().length() > 0){
			//there is a template active - do not use a previous one
			return;
		}
		
		String previousTemplateNameUsed = mProject.getStorage().getPreference(kPreviousTemplateKey, null);
		if (previousTemplateNameUsed == null){
			return;
		}
		
		if (!Application.GetStorage().getBoolean(kUsePreviousTemplate, kUsePrevTemplateDefault)){
			return;
		}
		
		Vector templates = Application.GetStorage().getEmailTemplates();		
		for (int index = 0; index < templates.size(); index++){
			
			ContactPlaceholders template = (ContactPlaceholders)templates.get(index);		
			//populate it
			if (template.getDisplayName().equalsIgnoreCase(previousTemplateNameUsed)){
				
				// The loop does not stop at the first match. Every template whose display name
				// matches case-insensitively is applied.
				PopulateTemplate(template);

				mStartTemplateMessage = mMessage.getText();
				mStartTemplateSubject = mSubject.getText();				
			}
		}

	}
	
	// adds a new contact email if required
	private void AddNewEmails(String sentToList) {
		// Only runs with both a selected domain and a contact. mContactEmails must already be
		// filled by FillFromContact.
		if (mCrtSelectedDomainID == null)
			return;
		
		if (mContactInfo == null)
			return;
		
		String[] newEmails = sentToList.trim().split(";");
		
		if (newEmails == null)
			return;
		
		boolean addToDB = false;
		
		EmailContactResultSet emailContactRS = mContactInfo.getContactResultSet();
		
		for (int i=0 ; i<newEmails.length ; i++) {
			String newEM = newEmails[i].trim();
			
			// The comparison is exact and case-sensitive, so " A@x " trimmed to "A@x" is new if
			// the list holds "a@x".
			if (!mContactEmails.contains(newEM)) {
				addToDB = true;
				emailContactRS.AddContactEmail(new EmailContact(mContactInfo.getReferrerId(), "", "", newEM, ""));
				emailContactRS.SetInSync(false);
			}
		} // end of for processing each i-th item
		
		// Persisting needs at least one new address, an open project, and a successful update.
		// Only then is the list refilled and the change broadcast.
		if ( addToDB && (mProject != null) &&
			 (mProject.getStorage().updateContactEmails(mContactInfo, emailContactRS)) )
		{
			// it's time to update the EmailContact list which populates the drop down email list
			FillFromContact();
			// notify all the rest of the interested parties
			mProject.dispatchContactInfoChanged(new ContactInfoChangedEvent(this, mContactInfo)); 
		}
		
	}
	
	/**
	 * Sends the composed email and reports the result to the listener.
	 */
	private void SendMail(){	
		
		//verify if there is an account 
		if (DisplayEmailPrefsIfNecessary())
			return;

		// Checks run in this order: sender account configured, contact and non-blank To present,
		// then a sender selected.
		if (mContactInfo == null || mTo.getText().trim().length() == 0) {
			SwingUtilities.invokeLater(new Runnable() {
			    public void run() {
					JOptionPane.showMessageDialog(UserInterface.GetFrame(), Message.Arg(Application.getResourceBundle(), "email.no.recipient"),
						Message.Arg(Application.getResourceBundle(), "warning"), JOptionPane.WARNING_MESSAGE);
			    }
			});
			return;
		}
		
		
		EmailAccount acc = (EmailAccount)mFrom.getSelectedItem();
		if (acc == null){
			SwingUtilities.invokeLater(new Runnable() {
			    public void run() {
					JOptionPane.showMessageDialog(
							UserInterface.GetFrame(), Message.Arg(Application.getResourceBundle(), "email.no.sender"),
							Message.Arg(Application.getResourceBundle(), "warning"), 
							JOptionPane.WARNING_MESSAGE);
			    }
			});
			return;
		}
		
		//read the email account details
		String mailAddress = acc.getAddress();
		int port = acc.getPort();
		String accountName = acc.getAccountName();
		int timeout = acc.getTimeout();
		
		EmailValidator mailValidator = new EmailValidator(mailAddress, port, accountName, false, timeout);

		boolean useSsl = acc.isUseSsl();
		// Server and password are passed to the validator only for SSL accounts.
		if (useSsl) {
			mailValidator.setUseSsl(useSsl);
			mailValidator.setServer(acc.getServer());
			mailValidator.setPassword(acc.getPassword());
		}
		
		//add all recipients
		ArrayList recipients = new ArrayList();
		// The order is To, then CC, then BCC. Each field is split on ';' separately.
		recipients.addAll(GetToRecipients());
		recipients.addAll(GetCCRecipients());
		recipients.addAll(GetBCCRecipients());
		mailValidator.setRecipients(recipients);
		
		//set the subject
		String title = mSubject.getText();
		mailValidator.setSubject(title);
		
		//get the message body
		String message = mMessage.getText();
		mailValidator.setMessage(message);
		
		boolean sent = true;
		Exception sendException = null;
		try{
			mailValidator.send(true);			
		}catch(Exception e){
			AbstractApplication.log(Level.INFO, "Failed to send test email", e);			
			sendException = e;
			sent = false;
		}

		// A null contact status becomes -1 so the compareTo calls below always have a value.
		Integer contactStatus = mContactInfo.getStatusId();
		if(contactStatus == null){
			contactStatus = -1;
		}
		
		if (sent) {
			
			// The sent message stays in the status bar for about 3 seconds and is then replaced.
			// An interrupt only shortens the wait.
			new BackgroundTask(){
				@Override
				public void run(){
					mProject.onStatusMessage(Message.Arg(AbstractApplication.getResourceBundle(), "email.sent"));
					try {
						Thread.sleep(3000);
					} catch (InterruptedException ex) {
						;
					}
					mProject.onStatusMessage(Message.Arg(AbstractApplication.getResourceBundle(), "ds"));
				}
			}.start();
			
			// Saving the CC and BCC history, adding new contact emails and the sent notification
			// all sit inside this check, so none of them happen without a listener.
			if (mListener != null) {
				final EmailSettings settings = new EmailSettings(accountName, mTo.getText(), mSubject.getText(), mMessage.getText());				
				settings.setProtocol(mBCC.getText().trim());
				settings.setBody(mCC.getText().trim());
				
				if(mSetStatusTo.isSelected()){
					LinkStatus status = (LinkStatus)mStatusCombo.getSelectedItem();
					
					// a status of "-2" is mapped to -1
					
					if (status != null){
						// Status descriptions must be numeric text, or parsing throws. For
						// example, "-2" gives -1 and "7" gives 7. A contact status of null (-1)
						// with "-2" chosen reports no change.
						Integer statusId = status.getDescription().equals("-2") ? -1 : Integer.valueOf(status.getDescription());
						
						settings.setPort(statusId);
						settings.setEnabled(contactStatus.compareTo(statusId) != 0);
					}		
					
				}else{
					
					settings.setEnabled(false);
					
				}
				SaveBCCHistory();
				SaveCCHistory();
				
				// The contact's emails, the listeners and the views they update change on the
				// Swing thread.
				SwingUtilities.invokeLater(new Runnable() {
				    public void run() {
						//if there is a new email - add it to the contact's emails
						AddNewEmails(mTo.getText());
						
						if(mListener != null)
							mListener.onSettingsAdded(settings);	
						
						//notify that an email has been sent
						Application.NotifyEmailSent();
				    }
				});
			}
		} else {
			// SendMail runs on a BackgroundTask thread, so the error dialog is posted to the Swing
			// thread.
			SwingUtilities.invokeLater(new Runnable() {
			    public void run() {
					JOptionPane.showMessageDialog(UserInterface.GetFrame(), Message.Arg(AbstractApplication.getResourceBundle(), "test.fail.email"),
							Message.Arg(Application.getResourceBundle(), "error"), JOptionPane.ERROR_MESSAGE);
			    }
			});
			
			if (mListener != null) {
				final EmailSettings settings = new EmailSettings(accountName, mTo.getText(), mSubject.getText(), mMessage.getText());
				settings.setProtocol(mBCC.getText().trim());
				settings.setBody(mCC.getText().trim());
				
				if(mSetStatusTo.isSelected()){
					LinkStatus status = (LinkStatus)mStatusCombo.getSelectedItem();
					if(status != null){

						Integer statusId = status.getDescription().equals("-2") ? -1 : Integer.valueOf(status.getDescription());
						
						settings.setPort(statusId);
						settings.setEnabled(contactStatus.compareTo(statusId) != 0);						
					}
				}else{
					settings.setEnabled(false);
				}
				
				// set last error 
				if (sendException != null) {
					// The failure result carries the same fields as success, plus the exception
					// message when one was caught.
					settings.setName(sendException.getMessage());
				}
				
				SwingUtilities.invokeLater(new Runnable() {
				    public void run() {
						mListener.onSettingsChanged(settings);
				    }
				});
			}
		}
	}
	
	/**
	 * Creates the recipients for cc
	 * 
	 * @return a list of cc recipients
	 */
	private Vector GetCCRecipients(){
		
		// An empty or blank field gives an empty list. Pieces split on ';' are not trimmed.
		String ccs = mCC.getText().trim();
		Vector recipients = new Vector();
		if (ccs.length() == 0){
			return recipients;
		}
		
		String[] rrccurent = ccs.split(";");
		for (int index = 0; index < rrccurent.length; index++){
			
			AddressBookEntry entry = new AddressBookEntry();
			entry.setEmail(rrccurent[index]);
			
			EmailRecipient recipient = new EmailRecipient(entry, javax.mail.Message.RecipientType.CC.toString());
			recipients.add(recipient);

		}
		
		return recipients;
	}
	
	/**
	 * Creates the recipients for bcc
	 * 
	 * @return a list of bcc recipients
	 */
	private Vector GetBCCRecipients(){
		
		// Same parsing as GetCCRecipients, with the BCC recipient type.
		String bccs = mBCC.getText().trim();
		Vector recipients = new Vector();
		if (bccs.length() == 0){
			return recipients;
		}
		
		String[] rrccurent = bccs.split(";");
		for (int index = 0; index < rrccurent.length; index++){
			
			AddressBookEntry entry = new AddressBookEntry();
			entry.setEmail(rrccurent[index]);
			
			EmailRecipient recipient = new EmailRecipient(entry, javax.mail.Message.RecipientType.BCC.toString());
			recipients.add(recipient);

		}
		
		return recipients;
	}	
	
	/**
	 * Same parsing as GetCCRecipients, with the TO recipient type.
	 */
	private Vector GetToRecipients(){
		
		String tos = mTo.getText().trim();
		Vector recipients = new Vector();
		if (tos.length() == 0){
			return recipients;
		}
		
		String[] rrccurent = tos.split(";");
		for (int index = 0; index < rrccurent.length; index++){
			
			AddressBookEntry entry = new AddressBookEntry();
			entry.setEmail(rrccurent[index]);
			
			EmailRecipient recipient = new EmailRecipient(entry, javax.mail.Message.RecipientType.TO.toString());
			recipients.add(recipient);

		}
		
		return recipients;
	}
	
	/**
	 * Fills the subject and message from the given template.
	 * 
	 * @param pholder the holder containing the information to be set into the form.
	 */
	private void PopulateTemplate(ContactPlaceholders pholder){

		// Existing text needs confirmation. On yes, the stored draft is cleared and the template
		// baseline is dropped before the template is applied. On no, nothing changes.
		if(mMessage.getText().length() > 0 || mSubject.getText().length() > 0){
			if(JOptionPane.showConfirmDialog(UserInterface.GetFrame(), 
											 Message.Arg(Application.getResourceBundle(), "ask.draft.ovr"), 
											 Message.Arg(Application.getResourceBundle(), "warning"), 
											 JOptionPane.YES_NO_OPTION,
											 JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)
				return;
			
			//there is a draft to be replaced - clear the draft and the temporary draft

			ClearDraft();
			ClearTemporaryDraft();			
		}

		// The subject comes from the template token and the message from its value, both with
		// placeholders replaced for the project.
		mSubject.setText(ContactPlaceholders.replacePlaceholders(pholder.getToken(), mProject));
		mSubject.setCaretPosition(0);
		
		mMessage.setText(ContactPlaceholders.replacePlaceholders(pholder.getValue(), mProject));
		mMessage.setCaretPosition(0);
		

		// The baseline is the text after substitution. Draft saving compares the current fields
		// against it.
		mStartTemplateMessage = mMessage.getText();
		mStartTemplateSubject = mSubject.getText();
		
		// Remembered per project so FillFromPreviousTemplate can reapply it by display name.
		mProject.getStorage().putString(kPreviousTemplateKey, pholder.getDisplayName());
	}

	/**
	 * Populates the status combo box.
	 * 
	 * @param table the database of options for filling the status combo.
	 */
	public void FillStatusCombo(com.evdevel.resultset.HashtableResultSet table){
		// A null table leaves the current items untouched.
		if (table == null)
			return;
    
		Set keys = table.GetKeys();
		mStatusCombo.removeAllItems();
                                
		//Create a temp vector so we can sort the data
		Vector ctext = new Vector();
    
		for(Iterator i = keys.iterator(); i.hasNext();){
			String key = (String)i.next();
			String skey = (String)table.GetSecondaryKey(key);
			// Keys whose value is "1" are left out of the combo.
			if (((String)table.GetValue(key, skey)).equals("1"))
				continue;
			ctext.add(new LinkStatus(skey, key));   
		}
    
		//user sort comparator

		Collections.sort(ctext, this.mContactStatusComparator);
    
		//Add the sorted vector to the link text combo
		for(int i=0; i < ctext.size();i++){
			mStatusCombo.addItem((LinkStatus)ctext.elementAt(i));
		}

	}
	
	/**
	 * Monitors when a contact info is changed.
	 */
	public void NotifyContactInfoChanged(ContactInfoChangedEvent e) {
		// Events raised by this composer itself are ignored. A contact from elsewhere replaces
		// mContactInfo and the domain, but To and the draft are not refreshed.
		if (e.GetSource() == this)
			return;
		
		if (e.GetObject() == null)
			return;
		
		//set the current Contact Info to this one
		mContactInfo = e.GetObject();
		//set the current domainID
		mCrtSelectedDomainID = mContactInfo.getCategoryId();
	}

	public void EmailsChanged() {
		FillFromPreferences();
	}

	private void SaveCCHistory(){
		SaveHistoryString(kCCHistoryKey, kHistorySplitter, mCC, kLastCC);
	}
	
	private void SaveBCCHistory(){
		SaveHistoryString(kBCCHistoryKey, kHistorySplitter, mBCC, kLastBCC);
	}	
	
	/**
	 * Adds the text of a component to a history string in preferences
	 * @param key the preferences key
	 * @param splitter the regex to split the string
	 * @param comp the component from which you get the text
	 * @param lastKey key for last used preference
	 */
	private void SaveHistoryString(String key, String splitter, JTextComponent comp, String lastKey){
		
		//get the history value
		String history = Application.GetApplicationStorage().getString(key, "");
		// History is stored as entries each followed by a tab. Blanks and duplicates are dropped
		// on reading.
		String[] hist = history.split(splitter);
		//create a vector 
		Vector ccs = new Vector();
		// remove double entries
		for (int i=0; i<hist.length; i++){
			hist[i] = hist[i].trim();
			if (hist[i].length() == 0){
				continue;
			}
			
			if (!ccs.contains(hist[i])){
				ccs.add(hist[i]);
			}
		}
		
		//get this value and add it to the cc vector
		String newElem = comp.getText().trim();
		// A value already in history changes nothing, not even the last-used key. For example,
		// "a\tb\t" plus "c" gives "a\tb\tc\t" with last = "c", while plus "a" writes nothing.
		if (ccs.contains(newElem)){
			return;
		}
		// An empty field is not filtered here, so it is stored as an empty entry and also becomes
		// the last-used value.
		ccs.add(newElem);
		
		//construct the new string and save it into the resources
		StringBuffer newHistValue = new StringBuffer();
		for (int j=0; j<ccs.size(); j++){
			newHistValue.append((String)ccs.elementAt(j));
			newHistValue.append(splitter);
		}
		
		//save the new value as the last item used
		Application.GetStorage().setString(lastKey, newElem);
		//save the new history string
		Application.GetStorage().setString(key, newHistValue.toString());
	}
	
	/**
	 * Loads history strings from preferences
	 * @param key the preferences key
	 * @param splitter the regex to split the string
	 * @return the distinct non-empty history entries
	 */
	private Vector GetHistoryList(String key, String splitter){
		//get the history value
		String history = Application.GetApplicationStorage().getString(key, "");
		// Same parsing as SaveHistoryString, without adding anything.
		String[] hist = history.split(splitter);
		//create a vector 
		Vector ccs = new Vector();
		// remove double entries
		for (int i=0; i<hist.length; i++){
			hist[i] = hist[i].trim();
			if (hist[i].length() == 0){
				continue;
			}
			
			if (!ccs.contains(hist[i])){
				ccs.add(hist[i]);
			}
		}		
		
		return ccs;
	}	
	
	/**
	 * <code>HistoryAction</code> works this way: 
	 * 
	 * <p>
	 * <ul>
	 *   <li> Retrieves a string history from application preferences.
	 *   <li> Splits the histories with a split key.
	 *   <li> Creates a popup menu shown under a <code>JButton</code>.
	 *   <li> Adds the menu items of the popup (representing the list of histories).
	 *   <li> Adds the <code>ActionListener</code> to the popup (placing in the text area the body of the menu item)
	 *   <li> Adds a icon to the button.
	 * </ul>
	 * </p>
	 *
	 */
	class HistoryAction extends AbstractAction{
		
		private String mKey;
		private String mSplitter;
		private JTextComponent mTextComponent;

		/**
		 * Constructor 
		 * 
		 * @param bodyStorageKey the key column from application preferences
		 * @param split a string for splitting the history
		 * @param comp the component where the history will be previewed
		 */
		public HistoryAction(String bodyStorageKey, String split, JTextComponent comp){
			mKey = bodyStorageKey;
			mSplitter = split;
			mTextComponent = comp;
			putValue(AbstractAction.SHORT_DESCRIPTION, Message.Arg(Application.getResourceBundle(), "history"));						
			putValue(AbstractAction.SMALL_ICON, QuickActionsPanel.kDownArrow);
		}
		
		/**
		 * The popup of the history
		 */
		public void actionPerformed(ActionEvent e) {
			JButton button = (JButton)e.getSource();
			javax.swing.JPopupMenu menu = new JPopupMenu();
			
			
			Vector history = GetHistoryList(mKey, mSplitter);
			//create popup with history entries
			if (history.size() == 0){
				// The placeholder item has no action.
				menu.add(new JMenuItem(Message.Arg(Application.getResourceBundle(), "empty")));
			}else{
				for (int i=0; i<history.size(); i++){

					String entry = (String)history.get(i);
					String displayEntry = entry;
					
					// Long entries are cut to 47 characters plus "...", which is 50 in total. The
					// full text stays in the tooltip.
					if (entry.length() > kMaxHistoryPopupLen){
						displayEntry = entry.substring(0, kMaxHistoryPopupLen - 3) + "...";
					}

					JMenuItem menuItem = new JMenuItem(displayEntry);
					menuItem.setToolTipText(entry);
					
					menu.add(menuItem);
					menuItem.addActionListener(new ActionListener(){

						public void actionPerformed(ActionEvent e) {
							// Choosing an entry replaces the whole field rather than appending to
							// it.
							mTextComponent.setText(entry);
						}
					});
				}
			}
			menu.show(button, 0, button.getHeight());
		}
	}
	
	/**
	 * Shows a popup with the contact emails; a chosen email is appended to the to field
	 *
	 */
	class ContactEmailMenuListener implements ActionListener{
		/**
		 * Show a popup under the down arrow button
		 */
		public void actionPerformed(ActionEvent e) {
			// Nothing is shown until a contact with a result set has been loaded. Each click
			// builds a new popup from the current list.
			if (mContactEmails == null || mContactEmails.size() == 0)
				return;
			
			JPopupMenu menu = new JPopupMenu();
			for (int i=0; i<mContactEmails.size(); i++){
				final String email = (String)mContactEmails.get(i);
				JMenuItem mItem = new JMenuItem(email);
				mItem.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						String toVal = mTo.getText().trim();						
						String finalVal = email;
						if (toVal.trim().length() != 0 ) {
							// Appends to the existing recipients without doubling the separator.
							// For example, "a@x" plus b@y gives "a@x;b@y", "a@x;" plus b@y gives
							// "a@x;b@y", and an empty field gives "b@y". Duplicates are not
							// filtered.
							if (toVal.endsWith(";")){
								finalVal = toVal + email;
							}else{
								finalVal = toVal + ";" + email;
							}
						}
						mTo.setText(finalVal);
					}
				});
				
				menu.add(mItem);
			}
			
			JComponent button = (JComponent)e.getSource();
			menu.show(button, 0, button.getHeight());
		}
	}	
	
	/**
	 * Sends the email on a background task and then notifies the listener.
	 */
	class SendButtonListener implements ActionListener{
		public void actionPerformed(ActionEvent e) {
			new BackgroundTask(){
				@Override
				public void run(){
					// onSettingsReset is called after every attempt: sent, failed, or stopped by a
					// check.
					SendMail();
					if (mListener != null)
						SwingUtilities.invokeLater(new Runnable() {
						    public void run() {
								mListener.onSettingsReset();
						    }
						});
				}
			}.start();
		}
	}
	
	/**
	 * Shows a popup of template variables and inserts the chosen one into a text component
	 *
	 */
	class ChooseVar extends AbstractAction{
		private JTextComponent mTextComponent;
		
		/**
		 * Constructs a ChooseVar Object.
		 * 
		 * @param textComponent The JText component into which the template variable will be inserted.
		 */
		public ChooseVar(JTextComponent textComponent){
			super();
			
			mTextComponent = textComponent;
		}
		
		/**
		 * Places the picked information into the mTextComponent's textfield.
		 */
		public void actionPerformed(ActionEvent e){
			Vector vars = ContactPlaceholders.getDefaultPlaceholders();
		
			JPopupMenu popup = new JPopupMenu();
			
			for(int i=0; i < vars.size(); i++){
				final TemplateVariable variable = (TemplateVariable)vars.get(i);
			
				JMenuItem menuItem = new JMenuItem(variable.getLabel());
				
				menuItem.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent e){
					
						// The sender token inserts the selected account name instead of the
						// variable value.
						if (variable.getToken().equalsIgnoreCase("'my_email_address'")){
							//add the account name of the selected sender
							EmailAccount acc = (EmailAccount)mFrom.getSelectedItem();
							if (acc != null){
								// Non-empty insertions get a trailing space. replaceSelection
								// overwrites any selected text at the caret.
								if (acc.getAccountName().length() > 0)
									mTextComponent.replaceSelection(acc.getAccountName() + " ");
								else{
									mTextComponent.replaceSelection(acc.getAccountName());
								}
							}
						}else{
							if(TemplateVariable.isDefaultValue(variable)){
								// Variables still holding their default value open the contact
								// details editor and insert nothing.
								new EditContactDetails(UserInterface.GetFrame(), 0);
							}else{
								if (variable.getValue().length() > 0)
									mTextComponent.replaceSelection(variable.getValue() + " ");
								else{
									mTextComponent.replaceSelection(variable.getValue());
								}
							}						
						}
					}
				});
				
				popup.add(menuItem);
			}
			
			Component button = (Component)e.getSource();
			popup.show(button, 0, button.getHeight());
		}	
	}

	
	/**
	 * 
	 * <code>TemplateMenuListener</code> shows a menu with all templates and an item to manage them.
	 *
	 */
	class TemplateMenuListener implements ActionListener{
		
		public void actionPerformed(ActionEvent e) {
			JPopupMenu menu = new JPopupMenu();
			
			Vector templates = ((LinkManagerApplication)Application.GetApplicationStorage()).getEmailTemplates();
			for (int i=0; i<templates.size(); i++){
				final ContactPlaceholders template = (ContactPlaceholders)templates.get(i);
				JMenuItem menuItem = new JMenuItem(template.getDisplayName());
				menuItem.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent e) {
						PopulateTemplate(template);						
					}
				});
				
				menu.add(menuItem);
			}
			
			// The separator appears only between templates and the manage item. The manage item is
			// always shown.
			if(templates.size() > 0)
				menu.addSeparator();
			
			// configure the templates
			menu.add(EmailTemplatesManager.GetManageMenuItem(mProject));
			
			Component component = (Component)e.getSource();
			menu.show(component, 0, component.getHeight());
		}				
	}

	/**
	 * 	AddressBookAction opens the address book editor with the contact's emails
	 * 	and saves the changes.
	 *
	 */
	private class AddressBookAction extends AbstractAction{
		AddressBookAction(){
			putValue(AbstractAction.SHORT_DESCRIPTION, Message.Arg(Application.getResourceBundle(), "addressbook.button"));						
		}
				
		public void actionPerformed(ActionEvent arg0) {
			
				// Needs a selected domain, because a new contact record is tied to it.
				if (mCrtSelectedDomainID == null)
					return;
				
	 			//create an Address book manager 
	 			if (mDomainEmailAddressManager == null)
	 				mDomainEmailAddressManager = new com.evdevel.linkmanager.ui.DomainEmailAddressManager();
				
	 			boolean isNew = mContactInfo == null;
	 			if (isNew){
	 				// The new record stays as mContactInfo even if the editor is cancelled.
	 				mContactInfo = new ReferrerRecord();
	 				mContactInfo.setCategoryId(mCrtSelectedDomainID);
	 			}
	 			
	 			EmailContactResultSet emRS = mDomainEmailAddressManager.EditAddressBook(mContactInfo.getReferrerId(),
																					mContactInfo.getWhoisRecord(),
																				    mContactInfo.getContactResultSet(), 
																				    null);
	 			
	 			if (mDomainEmailAddressManager.IsCancelled())
	 				return;
	 			
	 			// if there are changes in the addressbook and it belongs to an open project then it must be saved
	 			if (!emRS.IsInSync() && mProject != null){

	 				// Saved only when the edited set is out of sync and a project is open.
	 				if (mProject.getStorage().updateContactEmails(mContactInfo, emRS)){
	 					// it's time to update the EmailContact list which populates the drop down email list
	 					FillFromContact();
	 					// notify all the rest of the interested parties
	 					mProject.dispatchContactInfoChanged(new ContactInfoChangedEvent(this, mContactInfo)); 
	 				}
	 			}
		}
		
	}	
	
}
