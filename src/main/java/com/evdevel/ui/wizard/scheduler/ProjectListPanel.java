/*
 * Builds the scheduler wizard step where the user picks a saved project list and sees which
 * available projects it contains, plus time-gap settings when built for multiple projects.
 * GetPanel creates the widgets, and the combo's item listener calls loadProjects, which rebuilds
 * the items vector read by both the cell renderer and IsReadyToFinish. populateProjectLists fills
 * the combo, first choosing the schedule's stored list id and, after the manage dialog, keeping
 * the earlier selection. IsReadyToFinish copies the chosen list id into the schedule held by the
 * wizard settings.
 */
package com.evdevel.ui.wizard.scheduler;

import com.evdevel.AbstractApplication;
import com.evdevel.data.ProjectList;
import com.evdevel.db.CachedDatabaseBase;
import com.evdevel.project.ProjectInformation;
import com.evdevel.reporttemplate.SchedulerTemplate;
import com.evdevel.resultset.ProjectListResultSet;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.ui.ActionCallback;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.ProjectListManager;
import com.evdevel.ui.contexthelp.ContextHelpFactory;
import com.evdevel.ui.contexthelp.ContextHelpSet;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.ListCellRenderer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ProjectListPanel
    extends SchedulerStep 
{
    private JLabel              templateLabel;
    private JComboBox           projectListCombo;
    private JButton             manageButton;
    private JList               projectsList;
    /**
     * Row models for projectsList, replaced by loadProjects on each list selection; null until the
     * first selection, which IsReadyToFinish treats as not ready.
     */
    private Vector              items;
    /**
     * Starts true and changes only through SetActive.
     */
    private boolean             active = true;
    /**
     * Taken from a fresh JList in GetPanel so rows are painted in the list's normal colour.
     */
    private Color               listBackground;

    private JCheckBox           timeGapCheck;
    private JSpinner            timeGapSpinner;
    
    private static final ResourceBundle bundle = 
        AbstractApplication.getResourceBundle();

    private ProjectComparator comparator = new ProjectComparator();

    /**
     * When true, GetPanel adds the time-gap row and loads its values from the schedule.
     */
    private boolean multiple;
    
    private ContextHelpSet      contextHelp;
    
    public ProjectListPanel(SchedulerWizard settings, boolean multiple)
    {
        super(settings);
        this.multiple = multiple;
    }

    @Override
    public boolean IsReadyToFinish()
    {
        ProjectList currentList = (ProjectList)projectListCombo.getSelectedItem();
        if (currentList == null || items == null)
            return false;
        
        int checkedProjectsNo = 0;
        // Counts only items whose flag is set; items holds only projects that storage reports as
        // available.
        for(ProjectItem item : (Vector<ProjectItem>)items)
            if(item.selected)
                checkedProjectsNo ++;
        
        // the list is usable only if all of its projects are checked
        if (checkedProjectsNo != currentList.GetProjects().size())
            return false;
        
        // A schedule with id -1 skips updateOn. Any other id is written through updateOn after
        // the new list id is set on it.
        settings.getSchedule().setProjectId(currentList.GetId());
        
        if(settings.getSchedule().getId() != -1)
            settings.getSchedule().updateOn(
                    AbstractApplication.GetApplicationStorage());

        return true;
    }

    @Override
    public Icon GetIcon()
    {
        return null;
    }

    @Override
    public Object GetNotReadyMssage()
    {
        return Message.Arg(
                AbstractApplication.getResourceBundle(), "prj.list.cannotuse");
    }

    @Override
    public int GetNotReadyDialogType()
    {
        return JOptionPane.ERROR_MESSAGE;
    }

    @Override
    public String GetNotReadyMessageTitle()
    {
        return Message.Arg(AbstractApplication.getResourceBundle(), "error");
    }

    @Override
    public boolean Finish()
    {
        return true;
    }

    @Override
    public void Initiate()
    {

    }

    @Override
    public JPanel GetPanel()
    {
        JPanel schedulerPanel = new JPanel(new BorderLayout());
        schedulerPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        projectsList = new JList();
        projectsList.setCellRenderer(new ProjectCellRenderer());
        listBackground = projectsList.getBackground();

        projectListCombo = new JCombo();
        // Attached before populateProjectLists so that selecting the initial list fires this
        // listener and loads that list's projects.
        projectListCombo.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                // A selection change fires DESELECTED for the old item and SELECTED for the new
                // one; returning on the first means each change loads only once.
                if (e.getStateChange() == ItemEvent.DESELECTED)
                    return;
                
                Object item = projectListCombo.getSelectedItem();
                // An empty combo has no selected item, and nothing is loaded then.
                if (item == null)
                    return;
                
                ProjectList list = (ProjectList)item;

                loadProjects(list);
            }
        });
        
        populateProjectLists(true);

        schedulerPanel.add(createTemplatePanel(), BorderLayout.NORTH);
        schedulerPanel.add(new JScrollPane(projectsList), BorderLayout.CENTER);
        
        // The check box and spinner exist only once createTimeGapPanel has run, so loading the
        // settings must follow it.
        if (multiple)
        {
            schedulerPanel.add(createTimeGapPanel(), BorderLayout.SOUTH);
            loadTimeGapSettings();
        }

        return schedulerPanel;
    }

    @Override
    public String GetTabTitle()
    {
        return null;
    }

    @Override
    public String GetDescription()
    {
        return Message.Arg(bundle, "sch.multi.title");
    }

    @Override
    public String GetHelpID()
    {
        return "schedulerwizard";
    }

    @Override
    public boolean IsActive()
    {
        return active;
    }

    @Override
    public void SetActive(boolean active)
    {
        this.active = active;
    }
    
    /**
     * Copies the schedule's time-gap flag and value into the widgets. setSelected on a check box
     * does not fire its ActionListener, so the spinner's enabled state is set here directly.
     * setValue does fire the spinner's ChangeListener, which writes the value, clamped to 0..60,
     * back to the schedule.
     */
    private void loadTimeGapSettings()
    {
        SchedulerTemplate schedule = settings.getSchedule();
        
        boolean isUseTimeGap = schedule.isUseMultipleTimeGap();
        
        timeGapCheck.setSelected(isUseTimeGap);
        timeGapSpinner.setEnabled(timeGapCheck.isSelected());

        int multiTimeGap = schedule.getMultiTimeGapValue();
        timeGapSpinner.setValue(multiTimeGap);
    }
    
    private Component createTimeGapPanel()
    {
        timeGapCheck = new JCheckBox(Message.Arg(bundle, "multi.timegap"));
        // Runs on each user click, keeping the spinner's enabled state and the schedule flag
        // matched to the box.
        timeGapCheck.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                boolean selected = timeGapCheck.isSelected();
                timeGapSpinner.setEnabled(selected);
                settings.getSchedule().setUseMultipleTimeGap(selected);
            }
        });
        
        timeGapSpinner = new JSpinner();
        Dimension dim = timeGapSpinner.getPreferredSize();
        // Keeps the default height but fixes the width at 40 pixels.
        timeGapSpinner.setPreferredSize(new Dimension(40, dim.height));
        timeGapSpinner.addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                // Clamps to 0..60 by resetting the spinner, which fires this listener again with
                // the clamped value. Example: a value of 75 sets 60, the nested call stores 60,
                // then this call reads back 60 and stores it again.
                Integer value = (Integer)timeGapSpinner.getValue();
                if (value > 60)
                    timeGapSpinner.setValue(60);
                if (value < 0)
                    timeGapSpinner.setValue(0);
                
                settings.getSchedule().setMultiTimeGap(
                        (Integer)timeGapSpinner.getValue());
            }
        });
        
        JPanel timeGapPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 3));
        timeGapPanel.add(timeGapCheck);
        timeGapPanel.add(timeGapSpinner);
        
        timeGapPanel.setBorder(BorderFactory.createEmptyBorder());
        return timeGapPanel;
    }

    private JPanel createTemplatePanel()
    {
        JPanel templatePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 3));

        templateLabel = new JLabel(
                Message.Arg(bundle, "sel.single.template"));
        manageButton = new JButton(
                Message.Arg(bundle, "manage.project.list") + "...");
        manageButton.addActionListener(new ManageListsAction());

        templatePanel.add(templateLabel);
        templatePanel.add(projectListCombo);
        templatePanel.add(manageButton);
        
        return templatePanel;
    }

    /**
     * Rebuilds items from every project in storage and skips any that storage reports as
     * unavailable. Each project is marked checked when the given list contains it. The items are
     * then sorted by name, ignoring case, and passed to the JList as a new vector, so the old one
     * is replaced rather than edited.
     */
    private void loadProjects(ProjectList list)
    {
        items = new Vector();
        ProjectResultSet prs = AbstractApplication.GetApplicationStorage()
            .getProjects((CachedDatabaseBase)null);
        for (Iterator it = prs.GetKeys().iterator(); it.hasNext();)
        {
            Integer key = (Integer)it.next();
            ProjectInformation info = prs.GetProjectInfo(key.intValue());
            if(!AbstractApplication.GetApplicationStorage().isProjectAvailable(
                    info.GetProjectName()))
            {
                continue;
            }
            
            ProjectItem item = new ProjectItem(
                    info.GetProjectName(), list.ContainsProject(info));
            items.add(item);
        }       

        Collections.sort(items, comparator);

        projectsList.setListData(items);

        projectsList.revalidate();
    }

    /**
     * Reloads all project lists into the combo, sorted by ProjectNameComparator, and picks the one
     * to select. On the first call the match is the schedule's stored project id; later calls keep
     * the list whose id was selected before the reload, with -10 meaning no earlier selection.
     * Example: lists A (id 4) and B (id 7) with a prior selection of id 7 give selectedIndex 1; if
     * no id matches, it stays -1 and no index is set.
     */
    private void populateProjectLists(boolean firstTime)
    {
        int selectedId = -10;
        if(!firstTime)
        {
            Object item = projectListCombo.getSelectedItem();
            if (item != null)            
                selectedId = ((ProjectList)item).GetId();
        }
        
        projectListCombo.removeAllItems();
        
        ProjectListResultSet prs = 
            AbstractApplication.GetApplicationStorage().getProjectLists();
        Set keySet = prs.GetKeys();
        
        Vector listVec = new Vector();
        for (Iterator it = keySet.iterator(); it.hasNext();)
        {
            listVec.add((ProjectList)prs.GetValue(it.next()));
        }
        Collections.sort(listVec, new ProjectListManager.ProjectNameComparator());
        
        int selectedIndex = -1;
        for(int i = 0; i < listVec.size(); i ++)
        {
            ProjectList list = (ProjectList)listVec.elementAt(i);
            
            // On the first call selectedId is still -10, so only the schedule's id can match.
            if(firstTime && list.GetId() == settings.getSchedule().getProjectId())
                selectedIndex = i;
            else if(selectedId != -10 && list.GetId() == selectedId)
                selectedIndex = i;
            
            projectListCombo.addItem(list);
        }
        
        if(selectedIndex != -1)
            projectListCombo.setSelectedIndex(selectedIndex);
        
        projectListCombo.revalidate();
    }
    
    /**
     * Opens the project-list manager on the current list, then reloads the combo from storage with
     * firstTime false so the same list stays selected by id if it is still there.
     */
    class ManageListsAction implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            ProjectListManager listMgr = new ProjectListManager(
                    AbstractUserInterface.GetFrame(),
                    AbstractApplication.GetApplicationStorage()
                            .getProjects((CachedDatabaseBase)null));
            listMgr.SetProjectList((ProjectList)projectListCombo.getSelectedItem());
            listMgr.Show();
            populateProjectLists(false);
        }
    }

    /**
     * Draws each row as a check box showing ProjectItem.selected beside the project name. One
     * panel is reused for every row, and isSelected and cellHasFocus are ignored, so rows are
     * never highlighted; both parts follow the list's enabled state.
     */
    class ProjectCellRenderer
        implements ListCellRenderer
    {
        private JPanel panel;
        private JCheckBox checkBox;
        private JLabel label;

        public ProjectCellRenderer()
        {
            panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));
            checkBox = new JCheckBox();
            checkBox.setOpaque(false);
            label = new JLabel();
            label.setOpaque(false);

            panel.setBackground(listBackground);
            panel.add(checkBox);
            panel.add(label);
        }

        public Component getListCellRendererComponent(JList list, Object value,
            int index, boolean isSelected, boolean cellHasFocus)
        {
            ProjectItem item = (ProjectItem)value;
            
            checkBox.setSelected(item.selected);
            checkBox.setBackground(listBackground);

            label.setText(item.name);
            label.setBackground(listBackground);

            checkBox.setEnabled(list.isEnabled());
            label.setEnabled(list.isEnabled());
            
            return panel;
        }
    }
    
    class ProjectListRefresher extends ActionCallback
    {       
        @Override
        public void execute()
        {
            ProjectList projectList = (ProjectList)projectListCombo.getSelectedItem();
            if(projectList != null)
                loadProjects(projectList);
        }
    }
    
    /**
     * One row of projectsList: the project name and whether the chosen list contains it; toString
     * returns the name used for sorting.
     */
    static class ProjectItem
    {
        boolean selected;
        String name;
        
        public ProjectItem(String name, boolean selected)
        {
            this.selected = selected;
            this.name = name;
        }
        
        @Override
        public String toString()
        {
            return name;
        }        
    }

    /**
     * Orders ProjectItems by name ignoring case, with null before any item. Example: 'alpha'
     * against 'Beta' compares 'a' with 'b' and is negative, so alpha comes first, where a
     * case-sensitive compare would put 'B' (66) before 'a' (97).
     */
    static class ProjectComparator
        implements Comparator
    {
        public ProjectComparator()
        {
        }

        public int compare(Object o1, Object o2)
        {
            ProjectItem left = (ProjectItem)o1;
            ProjectItem right = (ProjectItem)o2;

            if (left == right)
                return 0;

            if (left == null)
                return -1;

            if (right == null)
                return 1;

            String lname = left.toString();
            String rname = right.toString();

            return lname.compareToIgnoreCase(rname);
        }
    }
    
    @Override
    public ContextHelpSet GetContextHelp()
    {
        if(contextHelp != null)
            return contextHelp;
        
        contextHelp = new ContextHelpSet();
        contextHelp.add(ContextHelpFactory.create(
                "scheduler-projectlist", null));
        return contextHelp;
    }
}
