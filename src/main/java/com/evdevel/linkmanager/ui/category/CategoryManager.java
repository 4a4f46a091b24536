/*
 * A modal dialog that edits the caller's vector of referrer categories in place. The list shows
 * the categories not marked deleted, sorted by CategoryComparator. Add and edit both go through
 * edit(), which keeps showing its form until the name is valid or the user cancels. Remove flags
 * the category as deleted and detaches its children. OK hides the dialog and saves the whole
 * vector on a BackgroundTask. Cancel only hides it, so values already set on the category objects
 * stay in the vector.
 */
package com.evdevel.linkmanager.ui.category;

import com.evdevel.BackgroundTask;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.ReferrerCategory;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.project.ProjectStorage;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Manages the referrer categories of a project: add, edit (name, colour, priority, parent) and
 * remove. Changes stay in the given list until OK, which saves the whole list; new categories
 * carry ReferrerCategory.kNewCategoryId and removed ones are marked deleted, as
 * ProjectStorage.saveReferrerCategories expects.
 */
public class CategoryManager extends EscapeDialog
{
	/**
	 * This is the caller's vector, not a copy: new categories are appended and removed ones stay
	 * in it with a deleted flag, so the save sees every change.
	 */
	private final Vector categories;
	private final Project project;
	private DefaultListModel listModel;
	private JList list;
	private JButton editButton, removeButton;

	public CategoryManager(Vector categories, Project project)
	{
		super(UserInterface.GetFrame(), Message.Arg(Application.getResourceBundle(), "manage.categories"), true);
		this.categories = categories;
		this.project = project;
	}

	public void ShowDialog()
	{
		// buildDialog must run first, because fillList and updateButtons use the list model, the
		// list and the buttons it creates. setVisible(true) on this modal dialog blocks until the
		// dialog is hidden.
		buildDialog();
		fillList(null);
		setSize(420, 380);
		setLocationRelativeTo(UserInterface.GetFrame());
		setVisible(true);
	}

	/**
	 * The default category can be neither edited nor removed, and it is never offered as a parent.
	 */
	private static boolean isDefault(ReferrerCategory category)
	{
		return category.GetId() == ReferrerCategory.kDefaultCategoryID;
	}

	private void buildDialog()
	{
		listModel = new DefaultListModel();
		list = new JList(listModel);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setCellRenderer(new CategoryRenderer());
		list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				updateButtons();
			}
		});
		list.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// A double-click edits only when the Edit button is enabled, so it follows the
				// same rule for the default category and for an empty selection.
				if (e.getClickCount() == 2 && editButton.isEnabled())
					editSelected();
			}
		});

		JButton addButton = new JButton(Message.Arg(Application.getResourceBundle(), "button.add") + "...");
		editButton = new JButton(Message.Arg(Application.getResourceBundle(), "button.edit"));
		removeButton = new JButton(Message.Arg(Application.getResourceBundle(), "button.remove"));
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addCategory();
			}
		});
		editButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				editSelected();
			}
		});
		removeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				removeSelected();
			}
		});

		// The glue in the third of the four rows leaves a gap between Remove and the Add and Edit
		// buttons.
		JPanel sideButtons = new JPanel(new GridLayout(4, 1, 0, 3));
		sideButtons.add(addButton);
		sideButtons.add(editButton);
		sideButtons.add(Box.createGlue());
		sideButtons.add(removeButton);
		JPanel east = new JPanel(new BorderLayout());
		// Placing the grid at NORTH keeps the buttons at their preferred height instead of
		// stretching them down the side.
		east.add(sideButtons, BorderLayout.NORTH);

		JButton okButton = new JButton(UserInterface.OK_TEXT);
		JButton cancelButton = new JButton(UserInterface.CANCEL_TEXT);
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doOk();
			}
		});
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Nothing is saved here, but names, colours, parents and deleted flags already set
				// by edit or removeSelected remain on the objects in the vector.
				setVisible(false);
			}
		});
		JPanel buttons = new JPanel(new FlowLayout());
		buttons.add(okButton);
		buttons.add(cancelButton);

		JPanel cp = (JPanel) getContentPane();
		cp.setLayout(new BorderLayout(3, 3));
		cp.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		cp.add(new JScrollPane(list), BorderLayout.CENTER);
		cp.add(east, BorderLayout.EAST);
		cp.add(buttons, BorderLayout.SOUTH);
	}

	/** Lists the categories not marked deleted, each child after its parent. */
	private void fillList(ReferrerCategory selection)
	{
		Vector shown = new Vector();
		for (int i = 0; i < categories.size(); i++) {
			ReferrerCategory category = (ReferrerCategory) categories.get(i);
			if (!category.IsDeleted())
				shown.add(category);
		}
		// The comparator looks up parents only among the shown categories, so a child whose parent
		// is not in this list sorts as a top-level category.
		Collections.sort(shown, new CategoryComparator(shown));
		listModel.clear();
		for (int i = 0; i < shown.size(); i++)
			listModel.addElement(shown.get(i));
		// Clearing the model drops the selection, so the given category is selected again and
		// scrolled into view.
		if (selection != null)
			list.setSelectedValue(selection, true);
		// Called directly so the buttons match the list even when no selection event fires, for
		// example when the list is rebuilt with nothing selected.
		updateButtons();
	}

	private void updateButtons()
	{
		ReferrerCategory selected = (ReferrerCategory) list.getSelectedValue();
		boolean editable = selected != null && !isDefault(selected);
		editButton.setEnabled(editable);
		removeButton.setEnabled(editable);
	}

	private boolean nameExists(String name, ReferrerCategory except)
	{
		for (int i = 0; i < categories.size(); i++) {
			ReferrerCategory category = (ReferrerCategory) categories.get(i);
			// The match ignores case, and deleted categories do not count, so a removed name can
			// be reused. Skipping except lets a category keep its own name or change only its
			// case, e.g. "News" to "news".
			if (category != except && !category.IsDeleted() && category.GetName().equalsIgnoreCase(name))
				return true;
		}
		return false;
	}

	private void addCategory()
	{
		// The new category is added to the vector only after the editor accepts it, so cancelling
		// leaves no trace.
		ReferrerCategory category = new ReferrerCategory(ReferrerCategory.kNewCategoryId, "",
				Color.BLACK, 0, ReferrerCategory.kNoParentCategoryID);
		if (edit(category, Message.Arg(Application.getResourceBundle(), "button.add"))) {
			categories.add(category);
			fillList(category);
		}
	}

	private void editSelected()
	{
		ReferrerCategory category = (ReferrerCategory) list.getSelectedValue();
		if (category != null && edit(category, Message.Arg(Application.getResourceBundle(), "button.edit")))
			fillList(category);
	}

	/**
	 * Removes the selected category; its child categories become top-level categories.
	 */
	private void removeSelected()
	{
		ReferrerCategory category = (ReferrerCategory) list.getSelectedValue();
		if (category == null)
			return;
		if (JOptionPane.showConfirmDialog(this, category.GetName(),
				Message.Arg(Application.getResourceBundle(), "button.remove"),
				JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
			return;
		// The category is flagged rather than taken out of the vector, so the save can see it.
		// Each child has both its parent object and its parent id cleared, so the two stay
		// consistent.
		category.SetDeleted(true);
		for (int i = 0; i < categories.size(); i++) {
			ReferrerCategory child = (ReferrerCategory) categories.get(i);
			if (child != category && child.GetParentID() == category.GetId()) {
				child.SetParentReferrerCategory(null);
				child.SetParentID(ReferrerCategory.kNoParentCategoryID);
			}
		}
		fillList(null);
	}

	/**
	 * Shows the editor of one category; returns true when the values were accepted and set.
	 */
	private boolean edit(ReferrerCategory category, String title)
	{
		JTextField nameField = new JTextField(category.GetName(), 20);
		// The spinner limits priority to 0..100. SpinnerNumberModel throws
		// IllegalArgumentException if the category's current priority lies outside that range.
		JSpinner prioritySpinner = new JSpinner(new SpinnerNumberModel(category.GetPriority(), 0, 100, 1));
		// A one-element array lets the anonymous listener replace the chosen colour. A null colour
		// is shown and kept as black.
		final Color[] color = { category.GetColor() == null ? Color.BLACK : category.GetColor() };
		final JButton colorButton = new JButton("    ");
		colorButton.setBackground(color[0]);
		colorButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Color chosen = JColorChooser.showDialog(CategoryManager.this, "", color[0]);
				if (chosen != null) {
					color[0] = chosen;
					colorButton.setBackground(chosen);
				}
			}
		});
		// a category can be put under a top-level category other than itself
		JComboBox parentCombo = new JComboBox();
		// The empty string stands for "no parent". Being the first item added, it is selected
		// unless the loop selects the current parent.
		parentCombo.addItem("");
		for (int i = 0; i < categories.size(); i++) {
			ReferrerCategory other = (ReferrerCategory) categories.get(i);
			// Only other top-level categories qualify, so a parent chosen here is never itself a
			// child. Categories still carrying kNewCategoryId are excluded because they have no
			// real id to point at.
			if (other != category && !other.IsDeleted() && !isDefault(other)
					&& other.GetParentID() == ReferrerCategory.kNoParentCategoryID
					&& other.GetId() != ReferrerCategory.kNewCategoryId) {
				parentCombo.addItem(other);
				if (other.GetId() == category.GetParentID())
					parentCombo.setSelectedItem(other);
			}
		}

		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(2, 2, 2, 2);
		gbc.anchor = GridBagConstraints.WEST;
		addRow(panel, gbc, 0, Message.Arg(Application.getResourceBundle(), "category.name"), nameField);
		addRow(panel, gbc, 1, Message.Arg(Application.getResourceBundle(), "linkcat.priority"), prioritySpinner);
		addRow(panel, gbc, 2, Message.Arg(Application.getResourceBundle(), "category.color"), colorButton);
		addRow(panel, gbc, 3, Message.Arg(Application.getResourceBundle(), "category.parent"), parentCombo);

		// An empty or duplicate name re-shows the same panel with the entered values kept, and no
		// message is given. Cancelling or closing returns false and leaves the category unchanged.
		while (JOptionPane.showConfirmDialog(this, panel, title, JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
			String name = nameField.getText().trim();
			if (name.length() == 0 || nameExists(name, category))
				continue;
			category.SetName(name);
			category.SetPriority(((Number) prioritySpinner.getValue()).intValue());
			category.SetColor(color[0]);
			Object parent = parentCombo.getSelectedItem();
			// The instanceof check tells a real category apart from the empty "no parent" entry,
			// which maps to a null parent and kNoParentCategoryID.
			category.SetParentReferrerCategory(parent instanceof ReferrerCategory ? (ReferrerCategory) parent : null);
			category.SetParentID(parent instanceof ReferrerCategory
					? ((ReferrerCategory) parent).GetId() : ReferrerCategory.kNoParentCategoryID);
			return true;
		}
		return false;
	}

	private static void addRow(JPanel panel, GridBagConstraints gbc, int row, String label, Component field)
	{
		gbc.gridy = row;
		gbc.gridx = 0;
		panel.add(new JLabel(label + ":"), gbc);
		gbc.gridx = 1;
		panel.add(field, gbc);
	}

	/** Saves the whole list, added, edited and removed categories, off the event thread. */
	private void doOk()
	{
		// The dialog hides first, so ShowDialog returns while the save may still be running on the
		// background thread.
		setVisible(false);
		new BackgroundTask() {
			public void run() {
				(project.getDatabase()).saveReferrerCategories(categories);
			}
		}.start();
	}

	class CategoryRenderer extends DefaultListCellRenderer
	{
		public Component getListCellRendererComponent(JList l, Object value, int index,
				boolean isSelected, boolean cellHasFocus)
		{
			ReferrerCategory category = (ReferrerCategory) value;
			// Passing the name rather than the category makes the default renderer show the name
			// as the cell text.
			super.getListCellRendererComponent(l, category.GetName(), index, isSelected, cellHasFocus);
			// Child categories are indented by 16 pixels, which shows the one-level tree that
			// fillList's sort order produces.
			if (category.GetParentID() != ReferrerCategory.kNoParentCategoryID)
				setBorder(BorderFactory.createEmptyBorder(0, 16, 0, 0));
			// The category colour is applied only to unselected cells, so selected rows keep the
			// list's selection foreground.
			if (!isSelected && category.GetColor() != null)
				setForeground(category.GetColor());
			return this;
		}
	}
}
