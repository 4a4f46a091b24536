/*
 * Shows a modal check list of every project in the manager's result set, with the projects already
 * in the list ticked. On OK the ticked rows become a new or updated project list, which is saved
 * through the application's storage. The constructor asks the manager for a name only when no list
 * is given, and shows nothing if that name is null. Because a modal JDialog blocks in setVisible,
 * the constructor returns only once the dialog is closed, and getProjectList can then be read.
 */
package com.evdevel.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

import com.evdevel.AbstractApplication;
import com.evdevel.project.ProjectInformation;
import com.evdevel.data.ProjectList;
import com.evdevel.resultset.ProjectListElement;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.util.Message;

/**
 * Adds a project list (list is null: its name is asked first) or edits the projects of one: the
 * projects of the manager in a check list, those of the list checked. OK saves the list.
 */
public class AddProjectListDialog
{
    private final ProjectListManager manager;
    private ProjectList list;

    public AddProjectListDialog(ProjectListManager manager, ProjectList list)
    {
        this.manager = manager;
        this.list = list;
        // When the name comes back null the dialog is never shown, so a new list stays null.
        String name = list == null ? manager.GetNewProjectListName("") : list.GetName();
        if (name != null)
            show(name);
    }

    private void show(final String name)
    {
        final JDialog dialog = new JDialog(manager, name, true);
        ProjectResultSet projects = manager.GetProjectResultSet();
        // A null result set gives an empty id list and an empty check list. Each id is cast to
        // Number and read as an int project id.
        List<Object> ids = new ArrayList<Object>(projects == null ? Collections.emptyList() : projects.GetProjectsIds());
        Vector<ProjectListManager.ProjectCheckItem> items = new Vector<ProjectListManager.ProjectCheckItem>();
        for (Object id : ids)
        {
            int projectId = ((Number) id).intValue();
            ProjectInformation info = projects.GetProjectInfo(projectId);
            // A project starts ticked only when an existing list contains it, so a new list starts
            // with nothing ticked.
            boolean checked = list != null && list.ContainsProject(info);
            items.add(new ProjectListManager.ProjectCheckItem(projects.GetProjectName(projectId), projectId, checked));
        }
        final JList checkList = new JList(items);
        checkList.setCellRenderer(new CheckRenderer());
        checkList.addMouseListener(new ProjectListManager.CheckToggleListener());

        JButton ok = new JButton(AbstractUserInterface.OK_TEXT);
        JButton cancel = new JButton(AbstractUserInterface.CANCEL_TEXT);
        // A final copy of the result set lets the OK handler look the ticked ids up again when it
        // builds the list elements.
        final ProjectResultSet all = projects;
        ok.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The handler walks the whole model rather than the selection, because what counts
                // is each item's checked flag, not which rows are highlighted.
                ArrayList chosen = new ArrayList();
                for (int i = 0; i < checkList.getModel().getSize(); i++)
                {
                    ProjectListManager.ProjectCheckItem item =
                            (ProjectListManager.ProjectCheckItem) checkList.getModel().getElementAt(i);
                    if (item.isChecked())
                        chosen.add(new ProjectListElement(all.GetProjectInfo(item.getId())));
                }
                // A new list is created only here, so cancelling leaves a new list null. An
                // existing list has its project collection emptied and refilled in place, so it
                // stays the same object.
                if (list == null)
                    list = new ProjectList(name, -1, chosen);
                else
                {
                    list.GetProjects().clear();
                    list.GetProjects().addAll(chosen);
                }
                AbstractApplication.GetApplicationStorage().SaveProjectList(list);
                dialog.dispose();
            }
        });
        cancel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                dialog.dispose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        JPanel content = new JPanel(new BorderLayout(5, 5));
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        content.add(new JLabel(Message.Arg(AbstractApplication.GetResourceBundle(), "prj.list.projects")), BorderLayout.NORTH);
        content.add(new CustomScrollPane(checkList), BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        dialog.setContentPane(content);
        dialog.setSize(300, 350);
        dialog.setLocationRelativeTo(manager);
        // The dialog is modal, so this call returns only after OK or Cancel disposes it.
        dialog.setVisible(true);
    }

    /** The list as saved, or null when the dialog was cancelled before a new list was made. */
    public ProjectList getProjectList()
    {
        return list;
    }

    /**
     * A single check box paints every row, taking its text and tick from the item and its
     * background from the list. It ignores isSelected and cellHasFocus, so highlighted rows look
     * like the rest.
     */
    private static class CheckRenderer extends JCheckBox implements ListCellRenderer
    {
        public Component getListCellRendererComponent(JList l, Object value, int index, boolean isSelected,
                boolean cellHasFocus)
        {
            ProjectListManager.ProjectCheckItem item = (ProjectListManager.ProjectCheckItem) value;
            setText(item.getName());
            setSelected(item.isChecked());
            setBackground(l.getBackground());
            return this;
        }
    }
}
