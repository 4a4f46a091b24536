/*
 * Shows a dialog for creating, editing, deleting, renaming and copying stored project lists, with
 * a table of the projects in the list picked from a combo box. Show builds the panel, which fills
 * the combo from application storage sorted by name. Each selection change calls DescribeList,
 * which rebuilds the table model from that list's projects as narrowed by the filter pane. Button
 * handlers change storage, then refill the combo and reselect an entry so the table follows. Edit,
 * delete, rename and copy first require every project of the list to appear in the table, and
 * delete and rename also remove or execute the list's scheduler templates.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.data.ProjectList;
import com.evdevel.project.ProjectInformation;
import com.evdevel.reporttemplate.SchedulerTemplate;
import com.evdevel.resultset.ProjectListElement;
import com.evdevel.resultset.ProjectListResultSet;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.Message;
import com.evdevel.util.SimpleFilterPane;
import com.evdevel.util.SystemInfo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;

/**
 * Built with the constructor, optionally given a default list through SetProjectList, then opened
 * with Show, which builds its components once.
 */
public class ProjectListManager extends EscapeDialog {

    /**
     * Wraps mPrjsModel; mPrjsTable is its JTable, kept so row counts can be compared against the
     * selected list.
     */
    private ProjectsTable mPrjs;

    // contains only the projects belonging to the selected project list
    private AbstractProjectsTableModel mPrjsModel;

    private JTable mPrjsTable;
    private JComboBox mProjectListCombo;

    private JButton mNew;
    private JButton mEdit;
    private JButton mDelete;
    private JButton mRename;
    private JButton mDuplicate;

    private JFrame mParentFrame;

    private ProjectResultSet mProjectResultSet;
    /**
     * Set by SetProjectList; each FillProjectListCombo compares its id with every stored list to
     * find where it lands in the sorted combo.
     */
    private ProjectList mDefaultProjectList = null;

    /**
     * Stays -1 until a fill finds the default list's id; a later fill with no match leaves the
     * earlier value in place.
     */
    private int mDefaultProjectListIndex = -1;

    /**
     * Sorts combo entries by name ignoring case, so "alpha" comes before "Beta".
     */
    private Comparator mProjectListComparator = new ProjectNameComparator();

    private SimpleFilterPane mFilterPane;

    /**
     * The null check runs after the dialog has been constructed, so a null result set still
     * creates a dialog before the exception is thrown.
     */
    public ProjectListManager(JFrame parentFrame, ProjectResultSet prs) {
        super(parentFrame, Message.Arg(AbstractApplication.GetResourceBundle(),
                "manage.project.list"), true);
        mParentFrame = parentFrame;
        mProjectResultSet = prs;
        if (mProjectResultSet == null)
            throw new IllegalArgumentException(
                    "The project result set cannot be null!");
    }

    /**
     * Builds the components, then either shows the dialog or returns without showing it when no
     * project list exists even after offering to create one.
     */
    public void Show() {
        BuildPanel();
        // With no stored lists, the add dialog is opened first; if the user creates nothing, the
        // combo stays empty and the manager is never shown.
        if (mProjectListCombo.getItemCount() == 0) {
            new AddProjectListDialog(this, null);
            FillProjectListCombo();
            if (mProjectListCombo.getItemCount() == 0)
                return;
        }

        setSize(400, 300);
        setLocationRelativeTo(mParentFrame);
        // The index comes from the last fill and is range checked because the list count may have
        // changed since it was recorded.
        if (mDefaultProjectListIndex >= 0
                && mDefaultProjectListIndex < mProjectListCombo.getItemCount())
            mProjectListCombo.setSelectedIndex(mDefaultProjectListIndex);

        setVisible(true);
    }

    /**
     * Has effect only if called before Show, because the default index is worked out while the
     * combo is filled.
     */
    public void SetProjectList(ProjectList pl) {
        mDefaultProjectList = pl;
    }

    ProjectResultSet GetProjectResultSet() {
        return mProjectResultSet;
    }

    /**
     * Asks for a list name and returns it trimmed, or null when the prompt is cancelled. Empty or
     * already stored names show a warning and prompt again, starting from initialValue each time,
     * until a valid name or a cancel.
     */
    String GetNewProjectListName(final String initialValue) {
        String name = JOptionPane.showInputDialog(ProjectListManager.this,
                Message.Arg(AbstractApplication.GetResourceBundle(), "prj.list.name"),
                initialValue);

        if (name == null)
            return null;

        if (name.trim().length() == 0) {
            JOptionPane.showMessageDialog(ProjectListManager.this, Message
                    .Arg(AbstractApplication.GetResourceBundle(), "prj.list.name.empty"),
                    Message.Arg(AbstractApplication.GetResourceBundle(), "warning"),
                    JOptionPane.WARNING_MESSAGE);

            return GetNewProjectListName(initialValue);
        }

        // The duplicate check uses the trimmed text, so "  Alpha " is checked and returned as
        // "Alpha".
        if (AbstractApplication.GetApplicationStorage().ProjectListExists(
                name.trim())) {
            JOptionPane.showMessageDialog(ProjectListManager.this, Message
                    .Arg(AbstractApplication.GetResourceBundle(), "prj.list.name.duplicate"),
                    Message.Arg(AbstractApplication.GetResourceBundle(), "warning"),
                    JOptionPane.WARNING_MESSAGE);

            return GetNewProjectListName(initialValue);
        }
        return name.trim();
    }

    /**
     * Lays out the combo at the top, filter and project table in the centre, action buttons on the
     * right and the close button at the bottom.
     */
    private void BuildPanel() {
        JPanel content = (JPanel) getContentPane();
        content.setLayout(new BorderLayout(3, 3));
        content.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        top.add(new JLabel(Message.Arg(AbstractApplication.GetResourceBundle(), "prj.list")
                + ":"));

        mProjectListCombo = new JCombo();

        mNew = new JButton(Message.Arg(AbstractApplication.GetResourceBundle(),
                "manager.button.new"));
        mEdit = new JButton(Message.Arg(AbstractApplication.GetResourceBundle(), "button.edit"));
        mDelete = new JButton(Message.Arg(AbstractApplication.GetResourceBundle(),
                "manager.button.delete"));
        mRename = new JButton(Message.Arg(AbstractApplication.GetResourceBundle(),
                "button.rename"));
        mDuplicate = new JButton(Message.Arg(AbstractApplication.GetResourceBundle(),
                "button.copy"));
        mFilterPane = new FilterPane();

        // The table model gets no comparator from this anonymous subclass.
        mPrjsModel = new AbstractProjectsTableModel() {
            public Comparator GetComparator() {
                return null;
            }
        };
        mPrjs = new SelectedProjectsTable(mPrjsModel);
        mPrjsTable = mPrjs.getTable();
        mPrjsTable.setFocusable(false);

        // Only SELECTED events are handled; the DESELECTED event that accompanies each change is
        // ignored so a list is not described twice.
        mProjectListCombo.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.DESELECTED)
                    return;
                Object o = mProjectListCombo.getSelectedItem();
                if (o == null)
                    return;
                ProjectList list = (ProjectList) o;
                // Lists whose id is -2 get Edit, Delete and Rename disabled, while New and Copy
                // stay available.
                EnableButtons(list.GetId() != -2);
                DescribeList(list);
            }
        });

        mProjectListCombo.setRenderer(new ProjectListRender());
        // Runs after the listener is registered, so the combo's selection of its first added item
        // already fills the table and sets the buttons.
        FillProjectListCombo();
        top.add(mProjectListCombo);

        JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        toolbar.add(mFilterPane);

        // Describes the current selection directly as well, so the table is filled whether or not
        // the listener fired during the fill.
        if (mProjectListCombo.getSelectedItem() != null)
            DescribeList((ProjectList) mProjectListCombo.getSelectedItem());

        JPanel left = new JPanel(new BorderLayout(0, 3));
        left.add(toolbar, BorderLayout.NORTH);
        left.add(new CustomScrollPane(mPrjsTable), BorderLayout.CENTER);

        content.add(top, BorderLayout.NORTH);
        content.add(left, BorderLayout.CENTER);
        content.add(BuildButtonsPanel(), BorderLayout.EAST);
        content.add(GetOkCancelPanel(), BorderLayout.SOUTH);
    }

    /**
     * Null checks let this be called before the buttons exist; only Edit, Delete and Rename are
     * affected.
     */
    private void EnableButtons(boolean enable) {
        if (mEdit != null)
            mEdit.setEnabled(enable);

        if (mDelete != null)
            mDelete.setEnabled(enable);

        if (mRename != null)
            mRename.setEnabled(enable);
    }

    /**
     * Close only hides the dialog; nothing is saved here, since each button action writes to
     * storage right away.
     */
    private JPanel GetOkCancelPanel() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 3, 3));
        JButton b = new JButton(Message.Arg(AbstractApplication.GetResourceBundle(),
                "button.close"));
        b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ProjectListManager.this.setVisible(false);
            }
        });
        panel.add(b);
        return panel;
    }

    /**
     * Five grid rows, one per button, wrapped in a BorderLayout NORTH so the buttons keep their
     * height instead of stretching.
     */
    private JPanel BuildButtonsPanel() {
        JPanel buttons = new JPanel(new GridLayout(5, 1, 3, 3));

        mNew.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // After the re-sorted refill, the selected position may hold a different list.
                int selectedIndex = mProjectListCombo.getSelectedIndex();
                new AddProjectListDialog(ProjectListManager.this, null);
                FillProjectListCombo();
                if (selectedIndex >= 0
                        && selectedIndex < mProjectListCombo.getItemCount())
                    mProjectListCombo.setSelectedIndex(selectedIndex);
            }
        });
        mEdit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Refuses when some projects of the list are hidden by the filter or lack a
                // database, so the edit dialog always starts from the full list.
                if (!CheckForEditOrDelete())
                    return;
                // The index is restored after the refill because the sort may move the edited list
                // when its name changed.
                int selectedIndex = mProjectListCombo.getSelectedIndex();
                new AddProjectListDialog(ProjectListManager.this,
                        (ProjectList) mProjectListCombo.getSelectedItem());
                FillProjectListCombo();
                if (selectedIndex >= 0
                        && selectedIndex < mProjectListCombo.getItemCount())
                    mProjectListCombo.setSelectedIndex(selectedIndex);
            }
        });
        // Removes the selected list from storage after a yes/no confirmation, then shows the first
        // remaining list or hides the dialog when none remain.
        mDelete.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (!CheckForEditOrDelete())
                    return;

                ProjectList selected = (ProjectList) mProjectListCombo
                        .getSelectedItem();
                if (selected == null)
                    return;

                if (JOptionPane.showConfirmDialog(
                        ProjectListManager.this,
                        Message.Arg(AbstractApplication.GetResourceBundle(),
                                "prj.list.del.conf", selected.GetName()),
                        Message.Arg(AbstractApplication.GetResourceBundle(), "warning"),
                        JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
                    return;

                AbstractApplication.GetApplicationStorage().DeleteProjectList(
                        selected.GetId());

                // Scheduler templates are cleared only for non-negative ids.
                if (selected.GetId() >= 0)
                	DeleteProjectListTasks(selected.GetId());

                FillProjectListCombo();
                // Selecting index 0 fires the item listener so the table shows the new first list.
                if (mProjectListCombo.getItemCount() > 0) {
                    mProjectListCombo.setSelectedIndex(0);
                } else {
                    ProjectListManager.this.setVisible(false);                   
                }
            }
        });
        // Gets a new unique name before anything changes; cancelling the prompt or the Windows
        // confirmation leaves the list untouched.
        mRename.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (!CheckForEditOrDelete())
                    return;

                ProjectList selected = (ProjectList) mProjectListCombo
                        .getSelectedItem();
                if (selected == null)
                    return;

                final String initialValue = selected.GetName();
                String name = GetNewProjectListName(initialValue);

                if (name == null) // user canceled
                    return;

                // On Windows the user must agree before the list's scheduled tasks are removed; on
                // other systems no tasks are removed but the tasks are still executed after
                // saving.
                if (SystemInfo.isWindows()) { // remove the scheduled tasks of this list
	                if (JOptionPane.showConfirmDialog(AbstractUserInterface
	                        .GetFrame(), Message.Arg(AbstractApplication
	                        .GetResourceBundle(), "sch.ren.prjlist"), Message.Arg(
	                        AbstractApplication.GetResourceBundle(), "warning"),
	                        JOptionPane.YES_NO_OPTION,
	                        JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)
	                    return;
	
	                if (selected.GetId() >= 0)
	                	DeleteProjectListTasks(selected.GetId());
                }
                
                // Changes the name on the same object held by the combo, then saves it and refills
                // from storage.
                selected.SetName(name);
                AbstractApplication.GetApplicationStorage().SaveProjectList(
                        selected);
                FillProjectListCombo();

                // recover the task list
                if (selected.GetId() >= 0)
                    AddProjectListTasks(selected.GetId());

                // Index 0 is selected whether or not it holds the renamed list, so the table is
                // redescribed.
                if (mProjectListCombo.getItemCount() > 0) // issue change
                    mProjectListCombo.setSelectedIndex(0);
            }
        });
        // Saves a copy of the selected list under a new name, prompting with the current name plus
        // " - Copy".
        mDuplicate.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (!CheckForEditOrDelete())
                    return;

                ProjectList selected = (ProjectList) mProjectListCombo
                        .getSelectedItem();
                if (selected == null)
                    return;

                final String initialValue = selected.GetName() + " - Copy";
                String name = GetNewProjectListName(initialValue);

                if (name == null) // user canceled
                    return;

                // For a list with id -2 a new ProjectList is built from a copy of its project set;
                // any other list has its own object renamed and given id -1 before saving.
                if (selected.GetId() == -2) {

                    selected = new ProjectList(name, -1,
                            new HashSet<>(selected.GetProjects()));

                } else {
                    selected.SetName(name);
                    selected.SetId(-1);
                }

                AbstractApplication.GetApplicationStorage().SaveProjectList(
                        selected);
                FillProjectListCombo();
                if (mProjectListCombo.getItemCount() > 0) // issue change
                    mProjectListCombo.setSelectedIndex(0);
            }
        });

        buttons.add(mNew);
        buttons.add(mEdit);
        buttons.add(mDelete);
        buttons.add(mRename);
        buttons.add(mDuplicate);

        JPanel result = new JPanel(new BorderLayout(3, 3));
        result.add(buttons, BorderLayout.NORTH);
        return result;
    }

    /**
     * Rebuilds the combo from storage, sorted with mProjectListComparator, and records where
     * mDefaultProjectList lands.
     */
    private void FillProjectListCombo() {
        // Clearing first keeps entries from repeating; this fires a DESELECTED event that the item
        // listener ignores.
        mProjectListCombo.removeAllItems();
        ProjectListResultSet prls = AbstractApplication.GetApplicationStorage()
                .GetProjectLists(true);
        Set ids = prls.GetKeys();
        Vector v = new Vector();
        for (Object key : ids)
            v.add((ProjectList) prls.GetValue(key));
        // Sorting by name means the same list can move to another index after a rename or an add.
        Collections.sort(v, mProjectListComparator);

        for (int i = 0; i < v.size(); ++i) {
            // Matches by id rather than by object, since the lists are reloaded from storage on
            // each fill.
            if (mDefaultProjectList != null
                    && ((ProjectList) v.elementAt(i)).GetId() == mDefaultProjectList
                            .GetId())
                mDefaultProjectListIndex = i;
            mProjectListCombo.addItem(v.elementAt(i));
        }

        mProjectListCombo.revalidate();
    }

    /**
     * Replaces the table rows with the list's projects that have project information, match the
     * filter text and whose project database still exists, so the row count can be lower than the
     * list size.
     */
    private void DescribeList(ProjectList pl) {
        ArrayList kept = pl.GetProjects();
        Vector data = new Vector();
        for (Object item : kept) {
            ProjectListElement ele = (ProjectListElement) item;
            ProjectInformation prjI = ele.GetProjectInformation();
            if (prjI == null || !ProjectMatchesFilter(prjI))
                continue;
            if (!AbstractApplication.GetApplicationStorage()
                    .ProjectDatabaseExists(prjI.GetProjectName()))
                continue; // ignore non-existing databases
            // Rows are built with state -1 and the stored last update date, which the table
            // renders as text.
            data.add(new ProjectsTable.ProjectRow(prjI.GetProjectName(),
                    prjI.GetProjectId(), -1,
                    prjI.GetLastUpdateDate()));
        }

        mPrjsModel.SetData(data);
    }

    /**
     * Case-insensitive substring match on the project name; empty filter text matches all
     * projects, and "lab" matches "MyLabData".
     */
    private boolean ProjectMatchesFilter(ProjectInformation prjI) {
        String filterText = mFilterPane.GetFilterText();
        if (filterText.length() == 0)
            return true;

        return -1 != prjI.GetProjectName().toLowerCase().indexOf(
                filterText.toLowerCase());
    }

    /**
     * Refilters the table whenever the filter pane asks for it, using the combo's current list.
     */
    class FilterPane extends SimpleFilterPane {
        public FilterPane() {
            super(true, AbstractApplication.GetResourceBundle());
        }

        /**
         * Does nothing while the combo has no selection.
         */
        public void FilterData() {
            Object o = mProjectListCombo.getSelectedItem();
            if (o == null)
                return;
            ProjectList list = (ProjectList) o;
            DescribeList(list);
        }
    }

    /**
     * Holds a name, id and checked flag for a checkbox-style list entry that CheckToggleListener
     * flips.
     */
    static class ProjectCheckItem {
        private String name;
        private int id;
        private boolean checked;

        public ProjectCheckItem(String name, int id, boolean checked) {
            this.name = name;
            this.id = id;
            this.checked = checked;
        }

        public int getId() {
            return id;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        public boolean isChecked() {
            return checked;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Flips the checked flag of the ProjectCheckItem under the mouse; the list's model must hold
     * ProjectCheckItem values or the cast fails.
     */
    static class CheckToggleListener extends MouseAdapter {
        public void mousePressed(MouseEvent e) {
            JList list = (JList) e.getSource();
            if (!list.isEnabled())
                return;
            // locationToIndex returns -1 only for an empty list, else the nearest cell, so a click
            // below the last cell is ignored by the bounds check.
            int index = list.locationToIndex(e.getPoint());
            if (index == -1 || !list.getCellBounds(index, index).contains(e.getPoint()))
                return;
            ProjectCheckItem item = (ProjectCheckItem) list.getModel()
                    .getElementAt(index);
            // Repainting is needed because the item is changed in place and the model fires no
            // change event.
            item.setChecked(!item.isChecked());
            list.repaint();
        }
    }

    /**
     * Orders ProjectList values by name with compareToIgnoreCase; passing any other type fails
     * with a ClassCastException.
     */
    public static class ProjectNameComparator implements Comparator {
        public int compareByName(ProjectList a, ProjectList b) {
            return a.GetName().compareToIgnoreCase(b.GetName());
        }

        public int compare(Object a, Object b) {
            return compareByName((ProjectList) a, (ProjectList) b);
        }
    }

    /**
     * Renders each combo entry as the list's name instead of its toString text.
     */
    public static class ProjectListRender extends DefaultListCellRenderer {

        public Component getListCellRendererComponent(JList list, Object obj,
                int row, boolean hasFocus, boolean bf) {
            Component result = super.getListCellRendererComponent(list, obj,
                    row, hasFocus, bf);

            ProjectList prl = (ProjectList) obj;
            // A null value, such as an empty combo's selection, keeps whatever text the default
            // renderer set.
            if (prl != null)
                this.setText(prl.GetName());
            return result;
        }
    }

    /**
     * Passes false for selection and focus, so cells never look selected or focused.
     */
    static class ListRender extends DefaultListCellRenderer {
        public Component getListCellRendererComponent(JList list, Object obj,
                int row, boolean hasFocus, boolean bf) {
            return super.getListCellRendererComponent(list, obj, row, false,
                    false);
        }
    }

    /**
     * True only when the table shows as many rows as the selected list has projects, meaning no
     * project is hidden by the filter, a missing database or missing project information.
     */
    private boolean CanEditOrDeleteList() {
        ProjectList selected = (ProjectList) mProjectListCombo
                .getSelectedItem();
        if (mPrjsTable.getModel().getRowCount() != selected.GetProjects()
                .size())
            return false;
        return true;
    }

    /**
     * Shows a warning when any of the list's projects are hidden from the table, and returns
     * whether the action may go on.
     */
    public boolean CheckForEditOrDelete() {
        boolean result = CanEditOrDeleteList();
        if (!result)
            JOptionPane.showMessageDialog(this, Message.Arg(
                    AbstractApplication.GetResourceBundle(), "prj.list.cannotedit"), Message
                    .Arg(AbstractApplication.GetResourceBundle(), "warning"),
                    JOptionPane.WARNING_MESSAGE);
        return result;
    }
    
	/**
	 * Loads every scheduler template from storage and removes from storage each one whose project
	 * id equals the list id, but only when storeInProject on the storage returns true.
	 */
	public void DeleteProjectListTasks(int prjListId) {
		SchedulerTemplate st = null;
		ArrayList<SchedulerTemplate> scheds = new ArrayList<SchedulerTemplate>();
		AbstractApplication.LoadProjectSchedulers(scheds, -1, true,
				AbstractApplication.GetApplicationStorage());
		Iterator<SchedulerTemplate> it = scheds.iterator();
		while (it.hasNext()) {
			st = it.next();
			if (st != null && st.getProjectId() == prjListId) {
				if (st
						.storeInProject(AbstractApplication
								.GetApplicationStorage()))
					AbstractApplication.GetApplicationStorage().RemoveScheduler(
							st);
			}
		}
    }
	
    /**
     * Loads the scheduler templates again and runs executeOn for each enabled one tied to the list
     * id, so a renamed list gets its tasks back.
     */
    public void AddProjectListTasks(int prjListId) {
		SchedulerTemplate st = null;
		
		ArrayList <SchedulerTemplate> scheds = new ArrayList <SchedulerTemplate> ();
		AbstractApplication.LoadProjectSchedulers (scheds, -1, true, AbstractApplication.GetApplicationStorage ());
		Iterator<SchedulerTemplate> it = scheds.iterator ();
		while (it.hasNext ()) {
			st = it.next ();
			if (st != null && st.isEnabled () && st.getProjectId() == prjListId)
				st.executeOn (AbstractApplication.GetApplicationStorage ());
		}
    }
}
