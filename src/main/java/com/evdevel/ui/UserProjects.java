/*
 * Edits which projects each user is assigned to, through a modal dialog with a user combo box
 * above a tick list of project names. The assignments map is keyed by user id as an Integer and
 * holds a set of project names per user; the table model reads and changes those sets directly for
 * the user picked in the combo box, and OK passes the whole map to application storage. Show must
 * create the combo box before the model is used, because the model's tick methods read it.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.Message;
import com.evdevel.util.UserProfile;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Assigns projects to users: for the user chosen, the projects are ticked that the user works on.
 * The assignments (user ID to the set of project names) are written back on OK.
 */
public class UserProjects
{
	private final ArrayList projects;
	private final UserProfile[] users;
	/**
	 * Kept as passed in, so changes made in the dialog land in the caller's map itself.
	 */
	private final Hashtable assignments;
	private final ResourceBundle resources = AbstractApplication.getBundle();
	private JComboBox userCombo;
	private ProjectsModel model;

	public UserProjects(ArrayList projects, UserProfile[] users, Hashtable assignments)
	{
		// Null arguments become empty ones, so the dialog still opens, with no rows or no users.
		this.projects = projects == null ? new ArrayList() : projects;
		this.users = users == null ? new UserProfile[0] : users;
		this.assignments = assignments == null ? new Hashtable() : assignments;
	}

	/** The project names the user is assigned to (a live set). */
	HashSet projectsOf(UserProfile user)
	{
		Integer id = Integer.valueOf(user.GetId());
		// Looking up a user adds an empty set for them when absent, so merely viewing a user
		// leaves an entry in the map that OK then saves.
		HashSet set = (HashSet) assignments.get(id);
		if (set == null)
		{
			set = new HashSet();
			assignments.put(id, set);
		}
		return set;
	}

	private class ProjectsModel extends AbstractTableModel
	{
		public int getRowCount()
		{
			return projects.size();
		}

		public int getColumnCount()
		{
			return 2;
		}

		public String getColumnName(int column)
		{
			return column == 0 ? "" : Message.Arg(resources, "project.name");
		}

		public Class getColumnClass(int column)
		{
			return column == 0 ? Boolean.class : String.class;
		}

		public boolean isCellEditable(int row, int column)
		{
			// Ticks are locked while no user is selected, as when the user list is empty.
			return column == 0 && userCombo.getSelectedItem() != null;
		}

		public Object getValueAt(int row, int column)
		{
			Object name = projects.get(row);
			if (column == 1)
				return name;
			UserProfile user = (UserProfile) userCombo.getSelectedItem();
			// Ticked when the chosen user's set holds this project's name; with no user every row
			// is unticked.
			return Boolean.valueOf(user != null && projectsOf(user).contains(name));
		}

		public void setValueAt(Object value, int row, int column)
		{
			UserProfile user = (UserProfile) userCombo.getSelectedItem();
			if (user == null)
				return;
			if (Boolean.TRUE.equals(value))
				projectsOf(user).add(projects.get(row));
			else
				projectsOf(user).remove(projects.get(row));
			fireTableCellUpdated(row, column);
		}
	}

	/** Opens the dialog; returns when it is closed. */
	public void Show()
	{
		final JDialog dialog = new JDialog(AbstractUserInterface.GetFrame(), Message.Arg(resources, "assign.projects"), true);
		// With a non-empty array the combo box starts on the first user, so the table opens
		// showing that user's assignments.
		userCombo = new JComboBox(users);
		model = new ProjectsModel();
		userCombo.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Picking another user can change every tick, so the whole table is redrawn rather
				// than one cell.
				model.fireTableDataChanged();
			}
		});
		JTable table = new JTable(model);
		table.getColumnModel().getColumn(0).setMaxWidth(30);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton ok = new JButton(Message.Arg(resources, "button.ok"));
		ok.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Saves every user's set, including empty ones created while browsing.
				AbstractApplication.GetApplicationStorage().saveProjectAssignments(assignments);
				dialog.dispose();
			}
		});
		JButton cancel = new JButton(Message.Arg(resources, "button.cancel"));
		cancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				dialog.dispose();
			}
		});
		buttons.add(ok);
		buttons.add(cancel);

		JPanel content = new JPanel(new BorderLayout(0, 6));
		content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		content.add(userCombo, BorderLayout.NORTH);
		content.add(new JScrollPane(table), BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		dialog.setContentPane(content);
		dialog.setSize(400, 400);
		dialog.setLocationRelativeTo(AbstractUserInterface.GetFrame());
		dialog.setVisible(true);
	}
}
