/*
 * Builds the first scheduler wizard page, where three grouped radio buttons choose the target: the
 * current project (branch 0), one project picked from a combo (branch 1) or several projects
 * (branch 2). Each button's listener stores its branch in the wizard settings and tells the
 * reports page which project to use. IsReadyToFinish refuses branch 2 without a professional
 * license and turns the type page on only for branch 2. It then either creates the schedule or
 * applies the target to the existing one. getSelectedProjectName reads the combo, so it relies on
 * GetPanel having built it.
 */
package com.evdevel.ui.wizard.scheduler;

import com.evdevel.AbstractApplication;
import com.evdevel.project.AbstractProject;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.contexthelp.ContextHelpFactory;
import com.evdevel.ui.contexthelp.ContextHelpSet;
import com.evdevel.util.Message;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SelectTarget
    extends SchedulerStep
{
    
    private SelectRadioButton   currentProjectRadio;
    private SelectRadioButton   selectedProjectRadio;
    private SelectRadioButton   multipleProjectRadio;
    private JComboBox           projectCombo;
    private ContextHelpSet      contextHelp;
    
    public SelectTarget(SchedulerWizard settings)
    {
        super(settings);
    }

    @Override
    public Icon GetIcon()
    {
        return null;
    }

    @Override
    public boolean IsReadyToFinish()
    {
        // branch 2 (multiple projects) needs a professional license
        if(!AbstractApplication.GetCurrentInstance().HasProfessionalLicense() && settings.getBranch() ==  2)
            return false;

        settings.setTypePageActive(settings.getBranch() == 2);

        // The first pass creates the schedule; coming back through this page updates the existing
        // schedule instead of replacing it.
        if(settings.getSchedule() == null)
            settings.initSchedule();
        else
            settings.applyTargetToSchedule();
        
        return true;
    }

    @Override
    public Object GetNotReadyMssage()
    {
        return settings.getProject().getProjectData();
    }

    @Override
    public int GetNotReadyDialogType()
    {
        return JOptionPane.ERROR_MESSAGE;
    }

    @Override
    public String GetNotReadyMessageTitle()
    {
        return Message.Arg(AbstractApplication.getResourceBundle(), "warning");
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
        // Modes 0, 1 and 3 pick a label for the kind of document being scheduled; any other mode
        // leaves it null, and that null is still passed into the radio texts below.
        String docTypeLabel = null;
        switch(settings.getMode())
        {            
            case 0:
                docTypeLabel = Message.Arg(AbstractApplication.getResourceBundle(), "dg.title");
                break;
            case 1:
                docTypeLabel = Message.Arg(AbstractApplication.getResourceBundle(), "backup.title");
                break;
            case 3:
                docTypeLabel = Message.Arg(AbstractApplication.getResourceBundle(), "sch.gen.report");
                break;
            default:
                break;
        }
        
        JPanel ret = new JPanel(new GridBagLayout());
        
        ButtonGroup bg = new ButtonGroup();
        currentProjectRadio = new SelectRadioButton(
                Message.Arg(AbstractApplication.getResourceBundle(), "sch.target.currprj", docTypeLabel), bg);
        // A ChangeListener on a button fires for every model change (pressed, armed, rollover),
        // not only selection. So the branch and the reports page are updated only when selected.
        currentProjectRadio.addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                // Only the selected button sets the branch and points the reports page at the
                // current project; the other two branches pass null instead.
                if (currentProjectRadio.isSelected())
                    settings.setBranch(0);
                SelectReports selectReportsPage = settings.getReportsPage();
                if (selectReportsPage != null && currentProjectRadio.isSelected())
                    selectReportsPage.setProject(settings.getProject());
            }
        });
        // The listener is attached first, so this initial selection also runs it and sets the
        // branch and the reports page from the stored branch.
        currentProjectRadio.setSelected(settings.getBranch() ==  0);
        
        selectedProjectRadio = new SelectRadioButton(
                Message.Arg(AbstractApplication.getResourceBundle(), "sch.target.selprj", docTypeLabel), bg);
        selectedProjectRadio.addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                // This listener can fire from the setSelected call below before createProjectPanel
                // has made the combo, hence the null check; once it exists, the combo is enabled
                // only while this button is selected.
                if (projectCombo != null)
                    projectCombo.setEnabled(selectedProjectRadio.isSelected());
                if (selectedProjectRadio.isSelected())
                    settings.setBranch(1);
                SelectReports selectReportsPage = settings.getReportsPage();
                if (selectReportsPage != null && selectedProjectRadio.isSelected())
                    selectReportsPage.setProject((AbstractProject)null);
            }
        });
        selectedProjectRadio.setSelected(settings.getBranch() ==  1);
        
        multipleProjectRadio = new SelectRadioButton(
                Message.Arg(AbstractApplication.getResourceBundle(), "sch.target.multiprj", docTypeLabel), bg);
        multipleProjectRadio.addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                if (multipleProjectRadio.isSelected())
                    settings.setBranch(2);
                SelectReports selectReportsPage = settings.getReportsPage();
                if (selectReportsPage != null && multipleProjectRadio.isSelected())
                    selectReportsPage.setProject((AbstractProject)null);
            }
        });
        multipleProjectRadio.setSelected(settings.getBranch() ==  2);
        
        // Rows run down one column by bumping gridy: current radio 0, its text 1, spacer 2,
        // project panel 3, spacer 4, multiple radio 5, its text 6, spacer 7. The glue with weightx
        // 1 lands on row 9 and takes the spare width.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        
        gbc.gridx = 0;
        gbc.gridy = 0;
        ret.add(currentProjectRadio, gbc);
        gbc.gridy++;
        
        JLabel text = new JLabel(AbstractUserInterface.wrapHtml(
                Message.Arg(AbstractApplication.getResourceBundle(), "desc.simple")));
        text.setBorder(BorderFactory.createEmptyBorder(2, 20, 2, 2));
        ret.add(text, gbc);
        
        gbc.gridy++;
        ret.add(Box.createVerticalStrut(10), gbc);
        gbc.gridy++;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        ret.add(createProjectPanel(), gbc);
        // createProjectPanel leaves the combo disabled, so its state is matched to the radio only
        // after the combo exists.
        projectCombo.setEnabled(selectedProjectRadio.isSelected());
        
        gbc.gridy++;
        ret.add(Box.createVerticalStrut(10), gbc);
        gbc.gridy++;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        ret.add(multipleProjectRadio, gbc);
        
        gbc.gridy++;
        text = new JLabel(AbstractUserInterface.wrapHtml(
                Message.Arg(AbstractApplication.getResourceBundle(), "desc.multiple")));
        text.setBorder(BorderFactory.createEmptyBorder(2, 20, 2, 2));
        ret.add(text, gbc);
        
        gbc.gridy++;
        ret.add(Box.createVerticalStrut(10), gbc);
        gbc.gridy++;
        gbc.weightx = 1;
        
        gbc.gridx = 0;
        gbc.gridy++;
        ret.add(Box.createGlue(), gbc);
        
        ret.setBorder(BorderFactory.createEmptyBorder(0, 50, 0, 50));
        return ret;
    }

    /**
     * Places the selected-project radio and, indented 20 pixels beneath it, a combo of each name
     * returned by getProjectNames. The combo starts disabled, and GetPanel enables it to match the
     * radio.
     */
    @SuppressWarnings("unchecked")
    private JPanel createProjectPanel()
    {
        projectCombo = new JCombo();
        ArrayList projectList = AbstractApplication.GetApplicationStorage().getProjectNames();
        for(int i = 0; i < projectList.size(); i ++)
            projectCombo.addItem(projectList.get(i));
        
        JPanel ret = new JPanel(new GridBagLayout());
        
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(0, 0, 0, 0);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.WEST;
        
        gbc.gridx = 0;
        gbc.gridy = 0;
        ret.add(selectedProjectRadio, gbc);
        
        gbc.gridy = 1;
        gbc.insets = new Insets(3, 20, 3, 3);
        gbc.fill = GridBagConstraints.NONE;
        ret.add(projectCombo, gbc);
        projectCombo.setEnabled(false);
        
        gbc.weightx = 1;
        gbc.gridy ++;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        ret.add(Box.createGlue(), gbc);
        return ret;
    }

    @Override
    public String GetTabTitle()
    {
        return null;
    }

    @Override
    public String GetDescription()
    {
        return Message.Arg(AbstractApplication.getResourceBundle(), "sch.multi.title");
    }

    @Override
    public String GetHelpID()
    {
        return "schedulerwizard";
    }

    /**
     * Always reports true, and SetActive ignores its argument, so this page always counts as
     * active.
     */
    @Override
    public boolean IsActive()
    {
        return true;
    }

    @Override
    public void SetActive(boolean active)
    {

    }
    
    /**
     * Must be called after GetPanel, which creates projectCombo; returns null when the combo has
     * no selection.
     */
    public String getSelectedProjectName()
    {
        return (String)projectCombo.getSelectedItem();
    }
    
    @Override
    public ContextHelpSet GetContextHelp()
    {
        // Built on the first call and reused after.
        if(contextHelp != null)
            return contextHelp;
        
        contextHelp = new ContextHelpSet();
        contextHelp.add(ContextHelpFactory.create(
                "scheduler-select-simple-multiple", null));
        return contextHelp;
    }
    
    /**
     * Radio button whose text is shown in bold through HTML, kept out of keyboard focus and added
     * to the given group on creation, so at most one button of the group is selected.
     */
    private static class SelectRadioButton extends JRadioButton
    {
        public SelectRadioButton(String text, ButtonGroup group)
        {
            super("<html><b>" + text + "</b></html>");
            setFocusable(false);
            group.add(this);
        }
    }
}
