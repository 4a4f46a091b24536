/*
 * Runs a dialog for managing project categories: a combo box of categories from projectManagerUI,
 * the sorted names of the chosen category's projects, its description, and buttons to create,
 * edit, delete and rename. show builds the content, and from then on the combo's item listener
 * keeps the project list, description and buttons in step with the selection. Each button hands
 * its change to EditProjectCategoriesDialog or projectManagerUI, then calls reloadCategories to
 * refill the combo and picks the selection again. setSelectedCategory must be called before show
 * for reloadCategories to work out which category to preselect.
 */
package com.evdevel.ui.projectmanager;

import com.evdevel.AbstractApplication;
import com.evdevel.data.ProjectCategory;
import com.evdevel.project.ProjectInformation;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.JCombo;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.Message;
import com.evdevel.util.StringComparator2;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

public class ProjectCategoriesManager
{
    /**
     * Created on first use by getNameComparator and reused for every later sort.
     */
    private Comparator nameComparator;
    private JTextPane descriptionPane;
    private EscapeDialog dialog;
    /**
     * Window the dialog is centred on when shown; set by either constructor.
     */
    private Window owner;
    /**
     * One message bundle shared by every label, title and prompt, loaded once in the static block.
     */
    private static final ResourceBundle bundle;
    private JComboBox categoryCombo;
    private JList projectsList;
    private JButton newButton;
    private JButton editButton;
    private JButton deleteButton;
    private JButton renameButton;
    /**
     * Category to preselect; reloadCategories matches it against the loaded categories by id only,
     * so any object with the same id matches.
     */
    private ProjectCategory selectedCategory;

    // index of selectedCategory in the combo, found while reloading
    private int pendingSelectionIndex = -1;
    
	/**
	 * Supplies the sorted category list and receives the delete, rename and save calls.
	 */
	private ProjectManagerUI projectManagerUI;
    
    static 
    {
        bundle = AbstractApplication.ds();
    }

	
    /**
     * The two constructors differ only in the parent type; neither builds the content, which waits
     * for show.
     */
    public ProjectCategoriesManager(JDialog parent, ProjectManagerUI projectManagerUI)
    {
        super();
        dialog = new EscapeDialog(parent, Message.Arg(bundle, "manage.project.categories"), true);
        this.owner = parent;
        this.projectManagerUI = projectManagerUI;
    }
    
    public ProjectCategoriesManager(JFrame parent, ProjectManagerUI projectManagerUI)
    {
        super();
        dialog = new EscapeDialog(parent, Message.Arg(bundle, "manage.project.categories"), true);
        this.owner = parent;
        this.projectManagerUI = projectManagerUI;
    }

    
    public void show()
    {
        // Builds the widgets and fills the combo; the reloadCategories call inside also sets
        // pendingSelectionIndex from selectedCategory.
        buildContent();
        // with no categories, ask for one first and give up if none gets created
        if (categoryCombo.getItemCount() == 0)
        {
            // The editor is given a null category here; the combo is then refilled from
            // projectManagerUI and counted again to see whether a category now exists.
            EditProjectCategoriesDialog editProjectCategories = 
                new EditProjectCategoriesDialog(projectManagerUI, descriptionPane, dialog, null);
            this.reloadCategories();
            if (categoryCombo.getItemCount() == 0)
            {
                return;
            }
        }
        // Fixed 400 by 300 size, centred on the owner passed to the constructor.
        dialog.setSize(400, 300);
        dialog.setLocationRelativeTo(owner);
        
        // Example: if setSelectedCategory gave the category with id 7 and it sorts third,
        // reloadCategories left pendingSelectionIndex at 2 and index 2 is selected here; -1 leaves
        // the combo's current selection.
        if (pendingSelectionIndex != -1)
        	categoryCombo.setSelectedIndex(pendingSelectionIndex);
        
        dialog.setVisible(true);
    }

    public void setSelectedCategory(ProjectCategory selectedCategory)
    {
        this.selectedCategory = selectedCategory;
    }
    
    /**
     * Lays out the dialog: category combo on top, project list in the centre, action buttons on
     * the east, description and Close button at the bottom.
     */
    private void buildContent()
    {
        JPanel panel = (JPanel)dialog.getContentPane();
        panel.setLayout(new BorderLayout(3, 3));
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        JPanel panel2 = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));
        panel2.add(new JLabel(Message.Arg(ProjectCategoriesManager.bundle, "prj.categories")));
        this.categoryCombo = new JCombo();
        this.newButton = new JButton(Message.Arg(ProjectCategoriesManager.bundle, "manager.button.new"));
        this.editButton = new JButton(Message.Arg(ProjectCategoriesManager.bundle, "button.edit"));
        this.deleteButton = new JButton(Message.Arg(ProjectCategoriesManager.bundle, "manager.button.delete"));
        this.renameButton = new JButton(Message.Arg(ProjectCategoriesManager.bundle, "button.rename"));
        this.categoryCombo.addItemListener(new ItemListener() {
			
			public void itemStateChanged(ItemEvent e) {
                ProjectCategory projectCategory;
                // A selection change also delivers a DESELECTED event for the old item; only the
                // SELECTED one is handled, so the work runs once per change.
                if (e.getStateChange() == ItemEvent.DESELECTED) {
                    return;
                }
                
                projectCategory = (ProjectCategory)ProjectCategoriesManager.this.categoryCombo.getSelectedItem();
                // Null when the combo holds no items.
                if (projectCategory == null) {
                    return;
                }
                ProjectCategoriesManager.this.setButtonsEnabled(true);
                ProjectCategoriesManager.this.loadProjectNames(projectCategory);
                
                // descriptionPane is created only later in buildContent, by createButtonPanel, so
                // events fired while the combo is first filled find it null.
                if (descriptionPane != null)
                {
                    descriptionPane.setText(projectCategory.GetDescription());
                    descriptionPane.setCaretPosition(0);
                }
			}
        });
        categoryCombo.setRenderer(new ProjectCategoriesRender());

        // The project list must exist before reloadCategories below, because filling the combo can
        // fire the listener that calls loadProjectNames.
        this.projectsList = new JList();
        this.projectsList.setCellRenderer(new ListRender());
        this.projectsList.setFocusable(false);
        reloadCategories();
        panel2.add(this.categoryCombo);
        // The first selection's projects are loaded directly here, whatever the listener already
        // did.
        ProjectCategory projectCategory = 
            (ProjectCategory)this.categoryCombo.getSelectedItem();
        if (projectCategory != null)
            this.loadProjectNames(projectCategory);
        panel.add((Component)panel2, "North");
        panel.add(new JScrollPane(this.projectsList), "Center");
        panel.add(this.createActionPanel(), "East");
        panel.add(this.createButtonPanel(), "South");
        
        // By this point createButtonPanel has created descriptionPane, so the initial description
        // can be shown.
        if (projectCategory != null)
        {
            descriptionPane.setText(projectCategory.GetDescription());
            descriptionPane.setCaretPosition(0);
        }
    }

    /**
     * Each button is null-checked, so a call before buildContent creates it leaves that button
     * alone.
     */
    private void setButtonsEnabled(boolean b)
    {
        if (editButton != null)
            editButton.setEnabled(b);
        if (deleteButton != null)
            deleteButton.setEnabled(b);
        if (renameButton != null)
            renameButton.setEnabled(b);
    }

    /**
     * Assigns descriptionPane, which the combo listener and buildContent write to; the pane is
     * read-only, 60 pixels high, and as wide as the dialog's preferred width at build time.
     */
    private JPanel createDescriptionPanel()
    {
        JPanel panel = new JPanel(new BorderLayout());
        descriptionPane = new JTextPane();
        descriptionPane.setEditable(false);
        JScrollPane scroll = new CustomScrollPane(descriptionPane);
        scroll.setPreferredSize(new Dimension(dialog.getPreferredSize().width, 60));
        panel.add(scroll, BorderLayout.CENTER);
        panel.setBorder(BorderFactory.createTitledBorder(Message.Arg(bundle, "category.description")));
        return panel;
    }

    /**
     * Stacks the description panel above a centred row holding only the Close button, which hides
     * the dialog.
     */
    private JPanel createButtonPanel()
    {
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(createDescriptionPanel(), BorderLayout.CENTER);
        JPanel panel2 = new JPanel(new FlowLayout(FlowLayout.CENTER, 3, 3));
        
        JButton closeButton = new JButton(Message.Arg(bundle, "button.close"));
        closeButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent arg0)
            {
                dialog.setVisible(false);
            }
        });
        panel2.add(closeButton);
        panel.add(panel2, "South");
        return panel;
    }

    private JPanel createActionPanel()
    {
        // The grid has five rows for four buttons, leaving one empty cell; placing it north of a
        // BorderLayout keeps the buttons at their preferred height.
        JPanel buttonPanel = new JPanel(new GridLayout(5, 1, 3, 3));
        newButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent arg0) {
            	// The selection is restored by id, not by position, so it stays on the same category
            	// wherever the new one sorts.
            	ProjectCategory previous = (ProjectCategory)categoryCombo.getSelectedItem();
                // A blank category with id -1, empty name and description and no projects is
                // handed to the editor to fill in.
                ProjectCategory projectCategory = new ProjectCategory(-1, "", "", new ArrayList());
                EditProjectCategoriesDialog dialoc = 
                    new EditProjectCategoriesDialog(projectManagerUI, descriptionPane, dialog, projectCategory);           
                ProjectCategoriesManager.this.reloadCategories();
                // If previous was null or its id is gone, the loop changes nothing and the combo
                // keeps the selection the reload left.
                for (int i = 0; previous != null && i < categoryCombo.getItemCount(); i++)
                {
                	if (((ProjectCategory)categoryCombo.getItemAt(i)).GetId() == previous.GetId())
                		categoryCombo.setSelectedIndex(i);
                }              
            }
        });
        editButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent arg0) {
            	// The index is read before the reload and reapplied by position: index 3 stays
            	// index 3 of the refreshed sorted list even if the edited name now sorts
            	// elsewhere.
            	int selectedIndex = categoryCombo.getSelectedIndex();
            	new EditProjectCategoriesDialog(projectManagerUI, descriptionPane, dialog, 
            			(ProjectCategory)categoryCombo.getSelectedItem());
                ProjectCategoriesManager.this.reloadCategories();
                if (selectedIndex >= 0)
                {
                	categoryCombo.setSelectedIndex(selectedIndex);
                }
            }
        });
        deleteButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ProjectCategory projectCategory = (ProjectCategory)categoryCombo.getSelectedItem();
                if (projectCategory == null)
                    return;
                // Option type 0 is YES_NO_OPTION and a result of 0 is YES_OPTION; any other
                // answer, including closing the prompt, cancels.
                if (JOptionPane.showConfirmDialog(dialog, Message.Arg(bundle, "prj.categories.del.conf", 
                        projectCategory.GetName()), Message.Arg(ProjectCategoriesManager.bundle, "warning"), 0) != 0) {
                    return;
                }
                
				// Deletion goes by id; the combo item itself only disappears in the reload that
				// follows.
				projectManagerUI.deleteCategoryById(projectCategory.GetId());
                
                ProjectCategoriesManager.this.reloadCategories();
                // After a delete the first category is selected; deleting the last one hides the
                // dialog.
                if (categoryCombo.getItemCount() > 0)
                {
                    categoryCombo.setSelectedIndex(0);
                }
                else
					dialog.setVisible(false);
            }
        });
        renameButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ProjectCategory projectCategory = (ProjectCategory)categoryCombo.getSelectedItem();
                if (projectCategory == null)
                    return;
                // A null name means the prompt was cancelled, and nothing is changed or saved.
                String newName = projectManagerUI.promptCategoryName(dialog, projectCategory.GetName());
                if (newName == null)
                    return;
                // The name is changed on the combo's own category object before it is saved.
                projectCategory.SetName(newName);
                
                projectManagerUI.saveCategory(projectCategory);
                
                ProjectCategoriesManager.this.reloadCategories();
                ProjectCategoriesManager.this.reloadCategories();
                // Selection returns to the first category, not necessarily the renamed one.
                if (categoryCombo.getItemCount() > 0)
                {
                    categoryCombo.setSelectedIndex(0);
                }
            }
        });
        buttonPanel.add(newButton);
        buttonPanel.add(editButton);
        buttonPanel.add(deleteButton);
        buttonPanel.add(renameButton);
        JPanel panel = new JPanel(new BorderLayout(3, 3));
        panel.add((Component)buttonPanel, "North");
        return panel;
    }

    /**
     * Refills the combo in the order getSortedCategories returns and records where
     * selectedCategory landed in pendingSelectionIndex; with no match the field keeps its earlier
     * value.
     */
    private void reloadCategories()
    {
        this.categoryCombo.removeAllItems();
        
        Vector categorys = projectManagerUI.getSortedCategories(true);
        
        for (int i = 0; i < categorys.size(); i++)
        {
        	if (selectedCategory != null && 
        			((ProjectCategory)categorys.elementAt(i)).GetId() == selectedCategory.GetId())
        	{
        		pendingSelectionIndex = i;
        	}
        	
            this.categoryCombo.addItem(categorys.elementAt(i));
        }
        categoryCombo.revalidate();
    }

    /**
     * Collects the non-null project names of the category, sorts them with the shared comparator
     * and replaces the list's contents; a category without projects leaves the list empty.
     */
    private void loadProjectNames(ProjectCategory category)
    {
        ArrayList projects = category.GetProjects();
        Vector<String> names = new Vector<String>();
        Iterator iterator = projects.iterator();
        while (iterator.hasNext())
        {
            ProjectInformation info = (ProjectInformation)iterator.next();
            String s = info.GetProjectName();
            if (s == null) continue;
            names.add(s);
        }
        Collections.sort(names, getNameComparator());
        this.projectsList.setListData(names);
        this.projectsList.revalidate();
    }
    
    private Comparator getNameComparator()
    {
    	if (nameComparator == null)
    		nameComparator = new StringComparator2();
    	return nameComparator;
    }
    
    // renders every entry as neither selected nor focused
    static class ListRender extends DefaultListCellRenderer
    {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            return super.getListCellRendererComponent(list, value, index, false, false);
        }
    }

    /**
     * Shows each category by GetName instead of its toString; a null value keeps the text the
     * superclass set.
     */
    static class ProjectCategoriesRender
    extends DefaultListCellRenderer
    {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            Component listCellRendererComponent = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            ProjectCategory category = (ProjectCategory)value;
            if (category != null) {
                this.setText(category.GetName());
            }
            return listCellRendererComponent;
        }
    }
}
