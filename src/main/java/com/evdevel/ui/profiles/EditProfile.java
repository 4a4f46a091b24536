/*
 * Modal dialog that creates a new user profile or edits an existing one, offering a user name, an
 * access group combo and a password button. For an existing profile the name is read-only and the
 * stored encoded password is kept unless SetPass replaces it. The group combo is enabled only when
 * HasRight(2) holds and the profile is not the current user's own, and never for profile id -1. OK
 * builds a profile with id -2, or writes the group and password into the given profile.
 * GetUserProfile returns that profile only after OK.
 */
package com.evdevel.ui.profiles;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.JCombo;
import com.evdevel.util.AccessGroup;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.Message;
import com.evdevel.util.SystemInfo;
import com.evdevel.util.UserProfile;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class EditProfile extends EscapeDialog
{
	private UserProfile mUserProfile;

	private boolean mOkPressed = false;

	private JComboBox mAccessGroup;

	private JTextField mUserName;

	private JButton mSetPass;

	private JButton mOk;

	private JButton mCancel;

	private String mPassword;

	private ProfileManager mProfileManager;

	public EditProfile(UserProfile userprofile, ProfileManager profilemanager)
	{
		super(AbstractUserInterface.GetFrame(), Message.Arg(AbstractApplication.ds(), "edit.user"), true);

		mProfileManager = profilemanager;

		mAccessGroup = new JCombo();
		AccessGroup groups[] = AbstractApplication.GetApplicationStorage().fetchAllAccessGroups();
		mUserProfile = userprofile;
		// Defaults to the first group when there is no profile or no id matches. For example, with
		// group ids 0, 1 and 5 and a profile in group 5, index 2 is selected.
		int selectedIndex = 0;
		for (int j = 0; j < groups.length; j++)
		{
			if (mUserProfile != null && mUserProfile.GetAccessGroupLevelId() == groups[j].GetId())
				selectedIndex = j;

			mAccessGroup.addItem(groups[j]);
		}

		mAccessGroup.setSelectedIndex(selectedIndex);
		mUserName = new JTextField(15);
		mSetPass = new JButton(Message.Arg(AbstractApplication.ds(), "set.pass"));
		mSetPass.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent actionevent)
				{
					SetPass();
				}

			});
		if (mUserProfile == null)
		{
			// A new profile gets a password derived from empty text unless SetPass replaces it.
			mPassword = AbstractApplication.getStringMD5("");
		}
		else
		{
			mUserName.setEditable(false);
			mUserName.setText(mUserProfile.GetUserName());
			mPassword = mUserProfile.GetEncPassword();
			if (AbstractApplication.HasRight(2)
					&& AbstractApplication.GetUserProfile().GetId() != mUserProfile.GetId())
			{
				mAccessGroup.setEnabled(true);
			}
			else
			{
				mAccessGroup.setEnabled(false);
			}

			// Profile id -1 always has its group locked, overriding the rights check above.
			if (mUserProfile.GetId() == -1)
				mAccessGroup.setEnabled(false);
		}
		mOk = new JButton(AbstractUserInterface.OK_TEXT);
		mCancel = new JButton(AbstractUserInterface.CANCEL_TEXT);
		mOk.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent actionevent)
				{
					DoOk();
				}

			});

		mCancel.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent actionevent)
				{
					DoCancel();
				}

			});
		JPanel fieldsPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gridbagconstraints = new GridBagConstraints();
		gridbagconstraints.insets = new Insets(0, 0, 3, 3);
		gridbagconstraints.gridy = 0;
		gridbagconstraints.gridx = 0;
		gridbagconstraints.anchor = GridBagConstraints.EAST;
		fieldsPanel.add(new JLabel(Message.Arg(AbstractApplication.ds(), "ftpbook.user") + ":"), gridbagconstraints);
		gridbagconstraints.gridx = 1;
		gridbagconstraints.anchor = GridBagConstraints.WEST;
		fieldsPanel.add(mUserName, gridbagconstraints);
		gridbagconstraints.gridy++;
		gridbagconstraints.gridx = 0;
		gridbagconstraints.anchor = GridBagConstraints.EAST;
		fieldsPanel.add(new JLabel(Message.Arg(AbstractApplication.ds(), "access.group") + ":"), gridbagconstraints);
		gridbagconstraints.gridx = 1;
		gridbagconstraints.anchor = GridBagConstraints.WEST;
		fieldsPanel.add(mAccessGroup, gridbagconstraints);
		gridbagconstraints.gridy++;
		gridbagconstraints.gridx = 0;
		gridbagconstraints.gridwidth = 2;
		gridbagconstraints.anchor = GridBagConstraints.CENTER;
		fieldsPanel.add(mSetPass, gridbagconstraints);
		fieldsPanel.setBorder(BorderFactory.createTitledBorder(""));
		JPanel buttonPanel = new JPanel(new FlowLayout());
		buttonPanel.add(mOk);
		buttonPanel.add(mCancel);
		Container container = getContentPane();
		container.setLayout(new BorderLayout());
		((JPanel) container).setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		container.add(fieldsPanel, "Center");
		container.add(buttonPanel, "South");
		// The dialog is made wider on Mac.
		if (!SystemInfo.isMac())
			setSize(300, 200);
		else
			setSize(350, 200);
		setLocationRelativeTo(AbstractUserInterface.GetFrame());
		setVisible(true);
	}

	/**
	 * Returns null after Cancel, so callers can tell that no change was confirmed.
	 */
	public UserProfile GetUserProfile()
	{
		if (mOkPressed)
			return mUserProfile;
		else
			return null;
	}

	private void SetPass()
	{
		String password = PasswordPrompt.prompt();
		// A null result from the prompt leaves the current password as it was.
		if (password != null)
		{
			mPassword = password;
		}
	}

	private void DoOk()
	{
		mOkPressed = true;
		AccessGroup accessgroup = (AccessGroup) mAccessGroup.getSelectedItem();
		if (mUserProfile == null)
		{
			// The duplicate check uses the untrimmed text, while the emptiness check uses the
			// trimmed text; both failures show the same warning and keep the dialog open.
			if (mUserName.getText().trim().length() == 0 || mProfileManager.NameExists(mUserName.getText()))
			{
				String message = Message.Arg(AbstractApplication.ds(), "username.not.empty", mUserName.getText());
				JOptionPane.showMessageDialog(this, message, Message.Arg(AbstractApplication.ds(), "warning"), JOptionPane.WARNING_MESSAGE);
				return;
			}

			mUserProfile = new UserProfile(-2, mUserName.getText(), mPassword, accessgroup.GetId());
		}
		else
		{
			// The passed-in profile object is changed directly, so the caller sees the new group
			// and password through GetUserProfile.
			mUserProfile.SetAccessGroup(accessgroup.GetId());
			mUserProfile.SetPassword(mPassword);
		}

		setVisible(false);
	}

	private void DoCancel()
	{
		mOkPressed = false;
		setVisible(false);
	}

}
