/*
 * A dialog where the user enters a destination email address and ticks which event types (project
 * settings, info, warning, error) should be sent by email, with the choices kept in the
 * application storage. The constructor builds the widgets once. Show reloads the stored values
 * into them before each display. OK validates the trimmed address and, only if it passes, writes
 * the address, a send-by-email flag and the four type flags under the public key constants, then
 * hides. Cancel just hides, so edits are dropped and replaced by the stored values on the next
 * Show.
 */
package com.evdevel.userlogger;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.Message;
import com.evdevel.util.validation.EmailValidator;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class LogByEmailDialog extends EscapeDialog {

	/**
	 * Created in BuildDialog, so every getter and setter below needs the constructor to have
	 * finished first.
	 */
	private JTextField mEmailToText;
	private JCheckBox mInfoCheck;
	private JCheckBox mProjectSettingsCheck;
	private JCheckBox mWarningCheck;
	private JCheckBox mErrorCheck;
	/**
	 * Kept only so Show can centre the dialog over the dialog that opened it.
	 */
	private Dialog mParent;
	private ResourceBundle mStrBundle;

	/**
	 * Storage keys shared with whatever reads these settings; renaming one orphans values that are
	 * already saved.
	 */
	public static final String kLogErrorType = "ErrorType";
	public static final String kLogInfoType = "InfoType";
	public static final String kLogProjectSettingsType = "ProjectSettingsType";
	public static final String kLogWarningType = "WarningType";

	public static final String kLogDestEmail = "LoggerDestEmail";
	public static final String kLogSendByEmail = "LogSendByEmail";

	public LogByEmailDialog(Dialog parent) {
		super(parent, true);
		mParent = parent;
		mStrBundle = AbstractApplication.GetStringsBundle();
		setTitle(Message.Arg(mStrBundle, "pref.log.by.email"));
		// Must run before Show, because LoadSets writes into the widgets created here and would
		// otherwise hit null fields.
		BuildDialog();
	}

	public void Show() {
		// Reloading on every Show discards anything typed before an earlier Cancel.
		LoadSets();
		pack();
		setLocationRelativeTo(mParent);
		setVisible(true);
	}

	public String GetEmailText() {
		return mEmailToText.getText().trim();
	}

	public void SetEmailText(String text) {
		mEmailToText.setText(text);
	}

	public boolean IsInfoChecked() {
		return mInfoCheck.isSelected();
	}

	public void SetInfoChecked(boolean set) {
		mInfoCheck.setSelected(set);
	}

	public boolean IsWarningCheck() {
		return mWarningCheck.isSelected();
	}

	public void SetWarningChecked(boolean set) {
		mWarningCheck.setSelected(set);
	}

	public boolean IsErrorCheck() {
		return mErrorCheck.isSelected();
	}

	public void SetErrorChecked(boolean set) {
		mErrorCheck.setSelected(set);
	}

	public boolean IsProjectSettingsChecked() {
		return mProjectSettingsCheck.isSelected();
	}

	public void SetProjectSettingsChecked(boolean set) {
		mProjectSettingsCheck.setSelected(set);
	}

	private void SavePrefs() {
		ApplicationStorage storage = AbstractApplication.GetApplicationStorage();
		storage.putString(kLogDestEmail, GetEmailText());
		// Written as true on every successful OK and never cleared anywhere in this dialog.
		storage.putBoolean(kLogSendByEmail, true);
		storage.putBoolean(kLogInfoType, IsInfoChecked());
		storage.putBoolean(kLogWarningType, IsWarningCheck());
		storage.putBoolean(kLogErrorType, IsErrorCheck());
		storage.putBoolean(kLogProjectSettingsType, IsProjectSettingsChecked());
	}

	private void LoadSets() {
		ApplicationStorage storage = AbstractApplication.GetApplicationStorage();
		// With nothing stored yet, the dialog opens with an empty address and all four boxes
		// unticked.
		SetEmailText(storage.getString(kLogDestEmail, ""));
		SetInfoChecked(storage.getBoolean(kLogInfoType, false));
		SetWarningChecked(storage.getBoolean(kLogWarningType, false));
		SetErrorChecked(storage.getBoolean(kLogErrorType, false));
		SetProjectSettingsChecked(storage.getBoolean(kLogProjectSettingsType, false));
	}

	private void BuildDialog() {
		// The cast relies on Swing's default content pane for a dialog, which is a JPanel.
		JPanel mainPane = (JPanel) getContentPane();
		mainPane.setLayout(new BorderLayout());

		JPanel panel = new JPanel(new GridBagLayout());
		mainPane.add(panel, BorderLayout.CENTER);

		GridBagConstraints constraints = new GridBagConstraints();

		JPanel emailPane = new JPanel(new GridBagLayout());
		constraints.gridy = 0;
		constraints.gridx = 0;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.insets = new Insets(4, 4, 0, 4);
		panel.add(emailPane, constraints);

		// The same constraints object is reused, so the WEST anchor and insets from the email row
		// carry over. HORIZONTAL fill stretches the types panel to the column width.
		constraints.gridx = 0;
		constraints.gridy = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		panel.add(GetTypesPanel(), constraints);

		GridBagConstraints cons = new GridBagConstraints();
		cons.gridy = 0;
		cons.gridx = 0;
		cons.insets = new Insets(4, 0, 0, 4);
		emailPane.add(new JLabel(Message.Arg(mStrBundle, "emails.emailslist")), cons);

		cons.gridx = 1;
		cons.fill = GridBagConstraints.HORIZONTAL;
		mEmailToText = new JTextField(20);
		emailPane.add(mEmailToText, cons);

		JPanel actionsPanel = new JPanel(new GridBagLayout());

		constraints = new GridBagConstraints();
		constraints.gridy = 0;
		constraints.gridx = 0;
		constraints.insets = new Insets(0, 0, 4, 4);
		constraints.anchor = GridBagConstraints.CENTER;
		JButton button = new JButton(Message.Arg(mStrBundle, "button.ok"));
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// On an invalid address a warning is shown and the method returns early, leaving
				// the dialog open and storage untouched.
				if (!EmailValidator.isValidEmail(GetEmailText())) {
					String message = Message.Arg(mStrBundle, "reg.custinfo.emailcompl");
					String title = Message.Arg(mStrBundle, "warning");
					JOptionPane.showMessageDialog(LogByEmailDialog.this, message, title, JOptionPane.WARNING_MESSAGE);
					return;
				}
				SavePrefs();
				setVisible(false);
			}
		});
		actionsPanel.add(button, constraints);

		// gridy 0 and the CENTER anchor carry over from the OK button, so Cancel sits in the same
		// row, just to its right.
		constraints.insets = new Insets(0, 4, 4, 0);
		constraints.gridx = 1;
		button = new JButton(Message.Arg(mStrBundle, "button.cancel"));
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		actionsPanel.add(button, constraints);

		mainPane.add(actionsPanel, BorderLayout.SOUTH);
	}

	private JPanel GetTypesPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(BorderFactory.createTitledBorder(Message.Arg(mStrBundle, "send.for.type.of.event")));
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.insets = new Insets(0, 0, 0, 0);
		constraints.gridy = 0;
		constraints.gridx = 0;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.fill = GridBagConstraints.HORIZONTAL;

		constraints.gridy = 0;
		mProjectSettingsCheck = new JCheckBox(Message.Arg(mStrBundle, "prjset.button"));
		panel.add(mProjectSettingsCheck, constraints);
		// Rows run project settings, info, warning, error (rows 0 to 3), which is not the 0 to 3
		// order of LogEvent type indices.
		constraints.gridy++;
		mInfoCheck = new JCheckBox(Message.Arg(mStrBundle, "event.log.type.Info"));
		panel.add(mInfoCheck, constraints);
		constraints.gridy++;
		mWarningCheck = new JCheckBox(Message.Arg(mStrBundle, "warning"));
		panel.add(mWarningCheck, constraints);
		constraints.gridy++;
		mErrorCheck = new JCheckBox(Message.Arg(mStrBundle, "error"));
		panel.add(mErrorCheck, constraints);

		return panel;
	}
}
