/*
 * Wizard step in which the user picks a scheduler task type from one radio button per entry of
 * ReportType.TASK_TYPES. Choosing a button writes its type into the shared settings as the mode.
 * GetPanel preselects the button that matches the stored mode and then lays out the buttons with
 * their descriptions. Readiness depends on that mode: mode 0 is always ready, and any other mode
 * needs a professional licence. Context help is built on first request and then cached.
 */
package com.evdevel.ui.wizard.scheduler;

import com.evdevel.AbstractApplication;
import com.evdevel.reporttemplate.ReportType;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.contexthelp.ContextHelpFactory;
import com.evdevel.ui.contexthelp.ContextHelpSet;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Scheduler task type selection step panel for the wizard.
 */
public class SelectAction extends SchedulerStep 
{
    /**
     * A single group holds all the buttons, so only one task type can be selected at a time.
     */
    private ButtonGroup radioGroup = new ButtonGroup();
    /**
     * Rebuilt on every GetPanel call and read by buildPanel.
     */
    private SelectRadioButton[] radioButtons;
    private ContextHelpSet contextHelp;

    
    public SelectAction(SchedulerWizard sw)
    {
    	super(sw);
    }

    public boolean IsReadyToFinish()
    {
    	// Mode 0 needs nothing else; mode 3, for example, returns false unless the current
    	// application has a professional licence.
    	switch (settings.getMode())
    	{
    		case 0:
    			return true;
    		default:
    			return AbstractApplication.GetCurrentInstance().HasProfessionalLicense();
    	}
    }

    public Icon GetIcon()
    {
    	return null;
    }

    public Object GetNotReadyMssage()
    {
    	return settings.getProject().getProjectData();
    }

    public int GetNotReadyDialogType()
    {
    	return JOptionPane.ERROR_MESSAGE;
    }

    public String GetNotReadyMessageTitle()
    {
    	return Message.Arg(AbstractApplication.ds(), "warning");
    }

    public boolean Finish()
    {
    	return true;
    }

    public void Initiate()
    {
    }

    public JPanel GetPanel()
    {
	    int types[] = ReportType.TASK_TYPES;
	    radioButtons = new SelectRadioButton[types.length];
	    for (int i = 0; i < types.length; i++)
	    {
		    radioButtons[i] = new SelectRadioButton(types[i],
				    ReportType.getTaskTypeName(types[i]), getTypeDescription(types[i]), radioGroup);
		    // Selecting a button stores its type as the mode straight away, so IsReadyToFinish
		    // sees the new choice.
		    radioButtons[i].addActionListener(
			    new ActionListener()
			    {
				    public void actionPerformed(ActionEvent e)
				    {
					    SelectRadioButton srb = (SelectRadioButton) e.getSource();
					    settings.setMode(srb.mReportType);
				    }
			    }
		    );
	    }

	    // Modes map to fixed button positions: mode 0 to the first button, mode 3 to the second
	    // and mode 1 to the third, which assumes that order in TASK_TYPES. Any other mode leaves
	    // no button selected and the mode unchanged.
	    switch (settings.getMode())
	    {
		    case 0:
			    radioButtons[0].setSelected(true);
			    settings.setMode(radioButtons[0].mReportType);
			    break;

		    case 1:
			    radioButtons[2].setSelected(true);
			    settings.setMode(radioButtons[2].mReportType);
			    break;

		    case 3:
			    radioButtons[1].setSelected(true);
			    settings.setMode(radioButtons[1].mReportType);
			    break;
	    }

	    return buildPanel();
    }

	private String getTypeDescription(int type)
	{
		switch (type)
		{
			case 0: return Message.Arg(AbstractApplication.ds(), "sch.update.des");
			case 1: return Message.Arg(AbstractApplication.ds(), "sch.backup.des");
			case 3: return Message.Arg(AbstractApplication.ds(), "sch.repgen.des");
			// Types without a known key get an empty description instead of failing.
			default: return "";
		}
	}

	public String GetTabTitle()
	{
		return "";
	}

	public String GetDescription()
    {
    	return Message.Arg(AbstractApplication.ds(), "sch.type.desc");
    }

    public String GetHelpID()
    {
        return "schedulerwizard";
    }

    public boolean IsActive()
    {
    	return true;
    }

    public void SetActive(boolean active)
    {
    }
    

    private JPanel buildPanel()
    {
    	JPanel panel = new JPanel(new BorderLayout());
    	JPanel fields = new JPanel(new GridBagLayout());
    	GridBagConstraints c = new GridBagConstraints();

	    c.anchor = GridBagConstraints.WEST;
	    c.gridx = 0;
	    c.gridy = 0;
	    c.fill = GridBagConstraints.HORIZONTAL;

	    // Each type takes three grid rows: the button, its description indented 20 pixels, and a
	    // 10-pixel gap.
	    for (int i = 0; i < radioButtons.length; i++)
	    {
		    fields.add(radioButtons[i], c);
		    c.gridy ++;
		    JLabel desc = new JLabel(AbstractUserInterface.for_(radioButtons[i].mDescription));
		    desc.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));
		    fields.add(desc, c);
		    c.gridy ++;
		    fields.add(Box.createVerticalStrut(10), c);
		    c.gridy ++;
	    }


	    // The glue, with weightx 1, goes one row past the last gap. With three types the loop ends
	    // at gridy 9, so the glue lands at row 10.
	    c.weightx = 1;
	    c.gridx = 0;
	    c.gridy ++;
	    fields.add(Box.createGlue(), c);

    	panel.add(fields, BorderLayout.CENTER);
        panel.setBorder(BorderFactory.createEmptyBorder(0, 50, 0, 50));
        return panel;
    }

    
    /** 
     * Builds the context help on first use and caches it.
     */
    public ContextHelpSet GetContextHelp()
    {
    	// Later calls return the same set, so the four entries are added only once.
    	if (contextHelp != null)
    		return contextHelp;

    	contextHelp = new ContextHelpSet();

        contextHelp.add(ContextHelpFactory.create("scheduler-type", null));

        contextHelp.add(ContextHelpFactory.create("scheduler-update", null));
        contextHelp.add(ContextHelpFactory.create("scheduler-report", null));
        contextHelp.add(ContextHelpFactory.create("scheduler-backup", null));
    	return contextHelp;
    }


	/**
	 * Helper class.
	 */
	private static class SelectRadioButton extends JRadioButton
	{
		/**
		 * The task type written to the settings mode when this button is chosen.
		 */
		private int mReportType;
		private String mDescription;
		
		
		public SelectRadioButton(int reportType, String title, String description, ButtonGroup bg)
		{
			// The title is wrapped in HTML so the button label renders in bold.
			super("<html><b>" + title + "</b></html>");		// bold font
			mReportType = reportType;
			setFocusable(false);
			bg.add(this);
			mDescription = description;
		}
	}
}
