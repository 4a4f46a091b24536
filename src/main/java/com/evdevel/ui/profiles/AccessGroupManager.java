/*
 * Modal dialog for viewing and changing access groups. A sorted combo box picks a group, and a
 * checkbox list below it shows every access right, with only the group's granted rights enabled.
 * New and Edit open the nested EditAccessGroupDialog. When it returns with OK, the whole
 * mAccessGroupsData vector is saved through application storage and then reloaded, which refills
 * the combo. Remove marks the selected group deleted with a target group id, then saves and
 * reloads the same way. The combo holds the very objects stored in mAccessGroupsData, so edits
 * made through the combo selection change the vector that gets saved.
 */
package com.evdevel.ui.profiles;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.JCombo;
import com.evdevel.util.AccessGroup;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.Message;
import com.evdevel.util.StringComparator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collections;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;

public class AccessGroupManager extends EscapeDialog
{
	private JButton mClose;

	private JList mAccessProperties;

	private JComboBox mAccessGroups;

	private JButton mNew;

	private JButton mEdit;

	private JButton mRemove;

	/**
	 * Holds the groups shown in the combo, in the order FillComboList sorts them, and is the
	 * collection passed whole to saveAccessGroups.
	 */
	private Vector mAccessGroupsData = new Vector();

	public AccessGroupManager()
	{
		super(AbstractUserInterface.GetFrame(),
				Message.Arg(AbstractApplication.ds(),
						"accessgroup.manager"), true);

		mAccessGroups = new JCombo();
		// The groups are loaded before the item listener is attached and before mAccessProperties
		// exists, so nothing tries to fill a rights list that is still null.
		LoadAccessGroups();

		mAccessGroups.addItemListener(new ItemListener()
			{
				public void itemStateChanged(ItemEvent itemevent)
				{
					// Clearing the combo in FillComboList can leave no selection, and an empty
					// store leaves the combo empty, so a null item is ignored here.
					Object selected = mAccessGroups.getSelectedItem();
					if (selected == null)
						return;
					FillRightsList((AccessGroup) selected, mAccessProperties);
				}
			});

		mAccessProperties = new JList();
		mAccessProperties.setCellRenderer(new Renderer());

		mClose = new JButton(Message.Arg(AbstractApplication.ds(),
				"button.close"));
		mClose.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent actionevent)
				{
					setVisible(false);
				}
			});

		mNew = new JButton(Message.Arg(AbstractApplication.ds(),
				"manager.button.new"));
		mNew.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent actionevent)
				{
					New();
				}
			});

		mRemove = new JButton(Message.Arg(AbstractApplication.ds(),
				"manager.button.delete"));
		mRemove.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent actionevent)
				{
					Remove();
				}
			});

		mEdit = new JButton(Message.Arg(AbstractApplication.ds(),
				"button.edit"));
		mEdit.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent actionevent)
				{
					Edit();
				}
			});

		BuildContent();
		// This second fill runs after mAccessProperties is built, so the selection events from
		// re-adding items reach the listener and first populate the rights list.
		FillComboList();

		setSize(400, 350);
		setLocationRelativeTo(AbstractUserInterface.GetFrame());
		// New and Edit read IsOkPressed right after constructing a dialog, so their results depend
		// on setVisible(true) on a modal dialog not returning until the dialog is hidden.
		setVisible(true);
	}

	private void BuildContent()
	{
		Container container = getContentPane();
		container.setLayout(new BorderLayout(3, 3));
		((JPanel) container).setBorder(BorderFactory.createEmptyBorder(5, 5, 5,
				5));

		JPanel groupPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		groupPanel.add(new JLabel(Message.Arg(AbstractApplication.ds(),
				"access.group") + ":"));
		groupPanel.add(Box.createHorizontalStrut(3));
		groupPanel.add(mAccessGroups);
		JPanel buttonPanel = new JPanel(new FlowLayout());
		buttonPanel.add(mClose);
		JPanel centerPanel = new JPanel(new BorderLayout(3, 3));

		JPanel rightsPanel = new JPanel(new BorderLayout());
		rightsPanel.add(new JScrollPane(mAccessProperties), "Center");
		rightsPanel.setBorder(BorderFactory.createTitledBorder(Message.Arg(
				AbstractApplication.ds(), "rights")));
		centerPanel.add(rightsPanel, "Center");

		JPanel actionButtons = new JPanel(new GridLayout(3, 1, 0, 3));
		actionButtons.add(mNew);
		actionButtons.add(mEdit);
		actionButtons.add(mRemove);
		JPanel actionPanel = new JPanel(new BorderLayout());
		actionPanel.add(actionButtons, "North");
		centerPanel.add(actionPanel, "East");
		container.add(groupPanel, "North");
		container.add(centerPanel, "Center");
		container.add(buttonPanel, "South");
	}

	/**
	 * Builds a fresh AccessRightItem for each id from GetAllAccessRights, labelled through
	 * Message.Arg. A null group, used for a new group, leaves every item unchecked. Because the
	 * items are new objects, toggling them never changes the group until SetRights copies them
	 * back.
	 */
	private static void FillRightsList(AccessGroup accessgroup, JList jlist)
	{
		int rights[] = AccessGroup.GetAllAccessRights();
		Vector vector = new Vector();
		for (int i = 0; i < rights.length; i++)
		{
			vector.add(new AccessRightItem(Message.Arg(AbstractApplication.ds(),
					AccessGroup.GetPropertyName(rights[i])),
					accessgroup == null ? false : accessgroup.HasRight(rights[i]),
					rights[i]));
		}

		jlist.setListData(vector);
		jlist.updateUI();
	}

	private void FillComboList()
	{
		mAccessGroups.removeAllItems();
		// Sorts the vector in place, so its element order changes as well as the combo's. Clearing
		// the combo first keeps repeated calls from adding duplicates.
		Collections.sort(mAccessGroupsData, new StringComparator());
		for (int i = 0; i < mAccessGroupsData.size(); i++)
		{
			AccessGroup accessgroup = (AccessGroup) mAccessGroupsData.get(i);
			mAccessGroups.addItem(accessgroup);
		}

	}

	private void New()
	{
		EditAccessGroupDialog editaccessgroupdialog = new EditAccessGroupDialog(
				null);
		if (editaccessgroupdialog.IsOkPressed())
		{
			// The new group carries id -1 from DoOk. Reloading after the save replaces the
			// in-memory list with whatever storage returns.
			mAccessGroupsData.add(editaccessgroupdialog.GetAccessGroup());
			AbstractApplication.GetApplicationStorage().saveAccessGroups(
					mAccessGroupsData);
			LoadAccessGroups();
		}
	}

	private void Remove()
	{
		AccessGroup accessgroup = (AccessGroup) mAccessGroups
				.getSelectedItem();
		// Groups with id 0 or the exact name "User" are refused with a warning and left untouched.
		if (accessgroup.GetId() == 0 || accessgroup.GetName().equals("User"))
		{
			String message = Message.Arg(AbstractApplication.ds(),
					"accessgroup.deladmin");
			JOptionPane.showMessageDialog(AbstractUserInterface.GetFrame(), message,
					Message.Arg(AbstractApplication.ds(), "warning"), JOptionPane.WARNING_MESSAGE);
			return;
		}
		int pickTarget = 0;
		int answer = JOptionPane.showConfirmDialog(
				AbstractUserInterface.GetFrame(),
				Message.Arg(AbstractApplication.ds(), "accessgroup.remove",
						accessgroup.GetName()), Message.Arg(
						AbstractApplication.ds(), "warning"), JOptionPane.YES_NO_CANCEL_OPTION);
		// Yes keeps the GetUserDefault target, No switches to picking a target, and Cancel or
		// closing the prompt aborts without changes.
		if (answer == JOptionPane.CANCEL_OPTION || answer == JOptionPane.CLOSED_OPTION)
			return;
		// Answering "no" lets the user pick the group that receives the members
		if (answer == JOptionPane.NO_OPTION)
			pickTarget = 1;
		AccessGroup targetGroup = AccessGroup.GetUserDefault();
		if (pickTarget != 0)
		{
			// The array is one shorter than the vector because exactly one entry is skipped by id.
			// For example, with 4 groups and the selected one having id 3, the other 3 fill slots
			// 0 to 2.
			Object otherGroups[] = new Object[mAccessGroupsData
					.size() - 1];
			for (int k = 0,
					l = 0; l < mAccessGroupsData.size(); l++)
			{
				AccessGroup candidate = (AccessGroup) mAccessGroupsData
						.get(l);
				if (candidate.GetId() == accessgroup.GetId())
					continue;
				otherGroups[k] = candidate;
				k++;
			}

			Object choice = JOptionPane.showInputDialog(
					AbstractUserInterface.GetFrame(), Message.Arg(
							AbstractApplication.ds(), "accessgroup.moveusers"),
					Message.Arg(AbstractApplication.ds(), "warning"), JOptionPane.WARNING_MESSAGE, null,
					otherGroups, null);
			// A null choice means the picker was cancelled, so the group is not deleted.
			if (choice == null)
			{
				return;
			}
			else
			{
				targetGroup = (AccessGroup) choice;
			}
		}
		// The selected object is the same one held in mAccessGroupsData, so marking it here is
		// what the following save writes out.
		accessgroup.SetDeleted(targetGroup.GetId());
		AbstractApplication.GetApplicationStorage().saveAccessGroups(
				mAccessGroupsData);
		LoadAccessGroups();
	}

	private void Edit()
	{
		AccessGroup accessgroup = (AccessGroup) mAccessGroups
				.getSelectedItem();
		// Groups with id 0 cannot be edited; a warning is shown instead of the dialog.
		if (accessgroup.GetId() == 0)
		{
			String message = Message.Arg(AbstractApplication.ds(),
					"accessgroup.changeadmin");
			JOptionPane.showMessageDialog(AbstractUserInterface.GetFrame(), message,
					Message.Arg(AbstractApplication.ds(), "warning"), JOptionPane.WARNING_MESSAGE);
			return;
		}
		EditAccessGroupDialog editaccessgroupdialog = new EditAccessGroupDialog(
				accessgroup);
		// The dialog changes the selected group in place, and only on OK, so saving the vector
		// stores the edit. Cancel leaves both the group and storage unchanged.
		if (editaccessgroupdialog.IsOkPressed())
		{
			AbstractApplication.GetApplicationStorage().saveAccessGroups(
					mAccessGroupsData);
			LoadAccessGroups();
		}
	}

	private void LoadAccessGroups()
	{
		mAccessGroupsData.removeAllElements();
		AccessGroup groups[] = AbstractApplication
				.GetApplicationStorage().fetchAccessGroups(true);
		// A null or empty result leaves the vector empty, and FillComboList then leaves the combo
		// empty.
		if (groups != null && groups.length > 0)
		{
			for (int i = 0; i < groups.length; i++)
			{
				mAccessGroupsData.add(groups[i]);
			}

		}
		FillComboList();
	}

	/**
	 * Case-sensitive exact match against the names in the loaded vector, used by the edit dialog
	 * to reject duplicates.
	 */
	private boolean NameExists(String s)
	{
		for (int i = 0; i < mAccessGroupsData.size(); i++)
		{
			AccessGroup accessgroup = (AccessGroup) mAccessGroupsData.get(i);
			if (accessgroup.GetName().equals(s))
				return true;
		}

		return false;
	}

	/**
	 * A null group opens the dialog for creating a group; otherwise it edits that group object
	 * directly.
	 */
	class EditAccessGroupDialog extends EscapeDialog
	{
		private JList mRightsList;

		private JTextField mName;

		private JButton mOk;

		private JButton mCancel;

		private AccessGroup mAccessGroup;

		private boolean mOkPressed = false;

		public EditAccessGroupDialog(AccessGroup accessgroup)
		{
			super(AccessGroupManager.this, accessgroup == null ? Message.Arg(
					AbstractApplication.ds(), "accessgroup.new") : Message.Arg(
					AbstractApplication.ds(), "accessgroup.edit", accessgroup
							.GetName()), true);

			mAccessGroup = accessgroup;
			mName = new JTextField();
			mRightsList = new JList();
			mOk = new JButton(AbstractUserInterface.OK_TEXT);
			mCancel = new JButton(AbstractUserInterface.CANCEL_TEXT);
			// Renderer(false) keeps every row enabled so unchecked rights can be toggled, unlike
			// the read-only view in the manager.
			mRightsList.setCellRenderer(new Renderer(false));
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
			FillRightsList(mAccessGroup, mRightsList);
			mRightsList.addMouseListener(new MouseListener()
				{
					public void mouseClicked(MouseEvent mouseevent)
					{
						int index = mRightsList.locationToIndex(mouseevent
								.getPoint());
						// locationToIndex returns the nearest row even for clicks below the last
						// one, and -1 for an empty list. The bounds check limits toggling to
						// clicks that land on a row.
						if (index == -1 || !mRightsList.getCellBounds(index, index).contains(mouseevent.getPoint()))
						{
							return;
						}
						else
						{
							AccessRightItem accessrightitem = (AccessRightItem) mRightsList
									.getModel().getElementAt(index);
							accessrightitem.toggle();
							// Toggling changes the item but not the list model, so the list is
							// repainted by hand to show the new checkbox state.
							mRightsList.repaint();
							return;
						}
					}

					public void mouseEntered(MouseEvent mouseevent)
					{
					}

					public void mouseExited(MouseEvent mouseevent)
					{
					}

					public void mousePressed(MouseEvent mouseevent)
					{
					}

					public void mouseReleased(MouseEvent mouseevent)
					{
					}
				});
			if (mAccessGroup != null)
				mName.setText(mAccessGroup.GetName());
			Container container = getContentPane();
			container.setLayout(new BorderLayout(3, 3));
			JPanel rightsPanel = new JPanel(new BorderLayout());
			rightsPanel.add(new JScrollPane(mRightsList), "Center");
			rightsPanel.setBorder(BorderFactory.createTitledBorder(Message.Arg(
					AbstractApplication.ds(), "rights")));
			container.add(rightsPanel, "Center");
			JPanel namePanel = new JPanel(new BorderLayout(3, 3));
			namePanel.add(new JLabel(Message.Arg(AbstractApplication.ds(),
					"name") + ":"), "West");
			namePanel.add(mName, "Center");
			container.add(namePanel, "North");
			JPanel buttonPanel = new JPanel(new FlowLayout());
			buttonPanel.add(mOk);
			buttonPanel.add(mCancel);
			container.add(buttonPanel, "South");
			((JPanel) container)
					.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			setSize(300, 350);
			setLocationRelativeTo(AccessGroupManager.this);
			setVisible(true);
		}

		private void DoOk()
		{
			String name = mName.getText().trim();
			if (name.length() == 0)
			{
				String message = Message.Arg(AbstractApplication.ds(),
						"name.not.empty");
				JOptionPane.showMessageDialog(this, message, Message.Arg(
						AbstractApplication.ds(), "warning"), JOptionPane.WARNING_MESSAGE);
				return;
			}
			// New groups are always checked for a duplicate name and start with an empty right set
			// and id -1.
			if (mAccessGroup == null)
			{
				if (NameExists(name))
				{
					String message = Message.Arg(AbstractApplication.ds(),
							"accessgroup.exists", name);
					JOptionPane.showMessageDialog(this, message, Message.Arg(
							AbstractApplication.ds(), "warning"), JOptionPane.WARNING_MESSAGE);
					return;
				}
				mAccessGroup = new AccessGroup(name, new HashSet(), -1);
				SetRights(mAccessGroup);
			}
			else
			{
				// For an existing group the duplicate check runs only when the name changed, so
				// keeping the current name is not flagged against the group itself.
				if (!name.equals(mAccessGroup.GetName()))
				{
					if (NameExists(name))
					{
						String message = Message.Arg(AbstractApplication.ds(),
								"accessgroup.exists", name);
						JOptionPane.showMessageDialog(this, message, Message.Arg(
								AbstractApplication.ds(), "warning"), JOptionPane.WARNING_MESSAGE);
						return;
					}
					mAccessGroup.SetName(name);
				}
				SetRights(mAccessGroup);
			}
			mOkPressed = true;
			setVisible(false);
		}

		private void DoCancel()
		{
			mOkPressed = false;
			setVisible(false);
		}

		public boolean IsOkPressed()
		{
			return mOkPressed;
		}

		public AccessGroup GetAccessGroup()
		{
			return mAccessGroup;
		}

		private void SetRights(AccessGroup accessgroup)
		{
			// Rights are cleared first so unchecked items are removed; afterwards the group holds
			// exactly the checked rights.
			accessgroup.ClearRights();
			for (int i = 0; i < mRightsList.getModel().getSize(); i++)
			{
				AccessRightItem accessrightitem = (AccessRightItem) mRightsList
						.getModel().getElementAt(i);
				if (accessrightitem.isGranted())
					accessgroup.AddRight(accessrightitem.getRightId());
			}

		}
	}

	/**
	 * One checkbox component is reconfigured and returned for every row, so each property must be
	 * set on every call to avoid carrying over state from the previous row.
	 */
	static class Renderer extends JCheckBox implements ListCellRenderer
	{
		private boolean mDisableNotSelected = true;

		public Renderer(boolean disableNotSelected)
		{
			mDisableNotSelected = disableNotSelected;
		}

		public Renderer()
		{
			this(true);
		}

		public Component getListCellRendererComponent(JList jlist,
				Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			if (isSelected)
			{
				setForeground(jlist.getSelectionForeground());
				setBackground(jlist.getSelectionBackground());
			}
			else
			{
				setForeground(jlist.getForeground());
				setBackground(jlist.getBackground());
			}
			AccessRightItem accessrightitem = (AccessRightItem) value;
			// A null value skips the text and state update, so the checkbox keeps whatever the
			// previous row set.
			if (accessrightitem != null)
			{
				setText(accessrightitem.getRightName());
				setSelected(accessrightitem.isGranted());
				// With the default true, rights that are not granted are drawn disabled.
				if (mDisableNotSelected)
					setEnabled(accessrightitem.isGranted());
			}
			return this;
		}
	}

	/**
	 * One row of a rights list: its display label, the right id passed to AddRight, and a granted
	 * flag that clicks flip.
	 */
	static class AccessRightItem
	{
		private String rightName;

		private boolean granted;

		private int rightId;

		public AccessRightItem(String s, boolean isGranted, int i)
		{
			rightName = s;
			granted = isGranted;
			rightId = i;
		}

		public String getRightName()
		{
			return rightName;
		}

		public boolean isGranted()
		{
			return granted;
		}

		public int getRightId()
		{
			return rightId;
		}

		public void toggle()
		{
			granted = !granted;
		}
	}

}
