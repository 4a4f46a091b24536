/*
 * Builds the dialog, fills it from the category and, being modal, blocks in setVisible until it is
 * hidden. The project list comes from ProjectManagerUI.buildCategoryChoices over every project the
 * manager's result set knows, as ProjectItem rows drawn as check boxes that clicks toggle. On OK,
 * save checks the name, writes name, description and the checked projects into the category object
 * itself, recomputes its count and size, and passes it to ui.saveCategory; cancel hides the dialog
 * without touching the category.
 */
package com.evdevel.ui.projectmanager;

import com.evdevel.AbstractApplication;
import com.evdevel.data.ProjectCategory;
import com.evdevel.data.ProjectList;
import com.evdevel.project.ProjectInformation;
import com.evdevel.resultset.ProjectListElement;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.ListCellRenderer;

/**
 * Modal dialog that edits a project category: its name, its description and the projects it
 * holds. A null category creates a new one. The dialog is shown by the constructor, which returns
 * once it is closed; OK saves the category through the project manager.
 */
public class EditProjectCategoriesDialog
{
    private static final ResourceBundle bundle = AbstractApplication.getResourceBundle();

    private ProjectManagerUI ui;
    /**
     * The manager's description view, refreshed after a save; may be null.
     */
    private JTextPane descriptionPane;
    private ProjectCategory category;
    private EscapeDialog dialog;
    private JTextField nameField;
    private JTextPane descriptionArea;
    private JList projectsList;

    public EditProjectCategoriesDialog(ProjectManagerUI ui, JTextPane descriptionPane, JDialog owner,
            ProjectCategory category)
    {
        this.ui = ui;
        this.descriptionPane = descriptionPane;
        // A new category gets id -1 and an empty name, description and project list; save then
        // fills it as it does an existing one.
        this.category = category != null ? category : new ProjectCategory(-1, "", "", new ArrayList());

        dialog = new EscapeDialog(owner, Message.Arg(bundle, "edit.category"), true);
        buildContent();
        dialog.pack();
        dialog.setSize(new Dimension(400, 420));
        dialog.setLocationRelativeTo(owner);
        dialog.setVisible(true);
    }

    private void buildContent()
    {
        JPanel panel = (JPanel) dialog.getContentPane();
        panel.setLayout(new BorderLayout(3, 3));
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        JPanel top = new JPanel(new GridLayout(0, 1, 3, 3));
        top.add(new JLabel(Message.Arg(bundle, "prj.categories.name")));
        nameField = new JTextField(category.GetName());
        top.add(nameField);
        top.add(new JLabel(Message.Arg(bundle, "category.description")));
        panel.add(top, BorderLayout.NORTH);

        JPanel center = new JPanel(new BorderLayout(3, 3));
        descriptionArea = new JTextPane();
        descriptionArea.setText(category.GetDescription());
        CustomScrollPane descriptionScroll = new CustomScrollPane(descriptionArea);
        descriptionScroll.setPreferredSize(new Dimension(360, 60));
        center.add(descriptionScroll, BorderLayout.NORTH);

        // The click handler and save cast each entry to ProjectItem, so every choice built here
        // must be one.
        projectsList = new JList(ui.buildCategoryChoices(getAllProjects(), category));
        projectsList.setCellRenderer(new ProjectItemRenderer());
        projectsList.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                int index = projectsList.locationToIndex(e.getPoint());
                // locationToIndex gives the nearest cell even for a click below the last one, so
                // the bounds check drops clicks on empty space.
                if (index < 0 || !projectsList.getCellBounds(index, index).contains(e.getPoint()))
                    return;
                ProjectItem item = (ProjectItem) projectsList.getModel().getElementAt(index);
                // Disabled items never change state.
                if (item.isEnabled())
                    item.setIncluded(!item.isIncluded());
                // The item changed in place and the model fires no event, so the list is repainted
                // by hand.
                projectsList.repaint();
            }
        });
        center.add(new CustomScrollPane(projectsList), BorderLayout.CENTER);
        panel.add(center, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 3, 3));
        JButton okButton = new JButton(Message.Arg(bundle, "button.ok"));
        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // A failed save keeps the dialog open for a correction.
                if (save())
                    dialog.setVisible(false);
            }
        });
        JButton cancelButton = new JButton(Message.Arg(bundle, "button.cancel"));
        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                dialog.setVisible(false);
            }
        });
        buttons.add(okButton);
        buttons.add(cancelButton);
        panel.add(buttons, BorderLayout.SOUTH);
    }

    /** Every project the manager lists, as the list the category choices are built from. */
    private ProjectList getAllProjects()
    {
        ProjectResultSet projects = ui.getProjectResultSet();
        ArrayList elements = new ArrayList();
        Collection ids = projects.GetProjectsIds();
        if (ids != null)
            for (Iterator it = ids.iterator(); it.hasNext();)
            {
                // Ids are read as Number and turned into int; an id with no project info is left
                // out.
                ProjectInformation info = projects.GetProjectInfo(((Number) it.next()).intValue());
                if (info != null)
                    elements.add(new ProjectListElement(info));
            }
        return new ProjectList("", -1, elements);
    }

    /**
     * The name may be neither empty nor the name of another category. Returns false, after a
     * warning, when it is.
     */
    private boolean save()
    {
        String name = nameField.getText().trim();
        if (name.length() == 0)
        {
            warn("prj.categories.name.empty");
            return false;
        }
        // The duplicate check is skipped when the name is unchanged, so saving a category again
        // under its own name passes.
        if (!name.equals(category.GetName()) && ui.categoryNameExists(name))
        {
            warn("prj.categories.name.duplicate");
            return false;
        }
        category.SetName(name);
        category.SetDescription(descriptionArea.getText());

        // The category's own project list is cleared and refilled in place: unchecked projects
        // drop out, and only checked ones whose info the result set still has go back in.
        ArrayList projects = category.GetProjects();
        projects.clear();
        ProjectResultSet resultSet = ui.getProjectResultSet();
        Vector items = new Vector();
        for (int i = 0; i < projectsList.getModel().getSize(); i++)
            items.add(projectsList.getModel().getElementAt(i));
        for (Iterator it = items.iterator(); it.hasNext();)
        {
            ProjectItem item = (ProjectItem) it.next();
            ProjectInformation info = resultSet.GetProjectInfo(item.getId());
            if (item.isIncluded() && info != null)
                projects.add(info);
        }
        // Recomputed after the list is rebuilt, so count and size reflect the projects just
        // chosen.
        category.ComputeProjectsCount();
        category.ComputeProjectsSize();
        ui.saveCategory(category);

        if (descriptionPane != null)
        {
            descriptionPane.setText(category.GetDescription());
            // Moves the caret to the start so the new description shows from its top.
            descriptionPane.setCaretPosition(0);
        }
        return true;
    }

    private void warn(String key)
    {
        JOptionPane.showMessageDialog(dialog, Message.Arg(bundle, key), Message.Arg(bundle, "warning"),
                JOptionPane.WARNING_MESSAGE);
    }

    /**
     * A project offered to the category: checked when it belongs to it, disabled when it sits in
     * another category or is being backed up.
     */
    public static class ProjectItem
    {
        private String name;
        private int id;
        private boolean included;
        /**
         * Fixed at construction; only included changes afterwards.
         */
        private boolean enabled;

        public ProjectItem(String name, int id, boolean included, boolean enabled)
        {
            this.name = name;
            this.id = id;
            this.included = included;
            this.enabled = enabled;
        }

        public String getName()
        {
            return name;
        }

        public int getId()
        {
            return id;
        }

        public boolean isIncluded()
        {
            return included;
        }

        public void setIncluded(boolean included)
        {
            this.included = included;
        }

        public boolean isEnabled()
        {
            return enabled;
        }

        public String toString()
        {
            return name;
        }
    }

    static class ProjectItemRenderer extends JCheckBox implements ListCellRenderer
    {
        public Component getListCellRendererComponent(JList list, Object value, int index,
                boolean isSelected, boolean cellHasFocus)
        {
            // One check box is reused for every cell, with its text, tick and enabled state set
            // from each item in turn.
            ProjectItem item = (ProjectItem) value;
            setText(item.getName());
            setSelected(item.isIncluded());
            setEnabled(item.isEnabled());
            // The list's background is used whatever isSelected says, so selection is not
            // highlighted and the tick alone shows inclusion.
            setBackground(list.getBackground());
            return this;
        }
    }
}
