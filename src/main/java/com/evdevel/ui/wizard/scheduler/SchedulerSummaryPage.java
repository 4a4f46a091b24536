/*
 * Final wizard step that shows a read-only HTML summary of the schedule being built. Each GetPanel
 * call builds a new panel and a new summary from the schedule, templates and projects held in the
 * inherited settings, so the text matches their state at the moment the page is requested. The
 * readiness and finish hooks all return true, so this page never holds up completion.
 */
package com.evdevel.ui.wizard.scheduler;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.AntialiasEditorPane;
import com.evdevel.ui.contexthelp.ContextHelpFactory;
import com.evdevel.ui.contexthelp.ContextHelpSet;
import com.evdevel.util.Message;
import com.evdevel.util.ReportHtmlBuilder;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class SchedulerSummaryPage extends SchedulerStep 
{
	private AntialiasEditorPane summaryPane;
	private JLabel completeLabel;
	private ContextHelpSet contextHelp;

	public SchedulerSummaryPage(SchedulerWizard wizard) {
		super(wizard);
	}
	
	public Icon GetIcon() {
		return null;
	}

	public boolean IsReadyToFinish() {
		return true;
	}

	public Object GetNotReadyMssage() {
		return null;
	}

	public int GetNotReadyDialogType() {
		return 0;
	}

	public String GetNotReadyMessageTitle() {
		return null;
	}

	public boolean Finish() {
		return true;
	}

	public void Initiate() 
	{
	}	

	/**
	 * Stacks three rows in one column (a bold completion heading, a "description:" caption, then
	 * the scrolling summary), advancing gridy and changing fill and insets between the adds.
	 */
	public JPanel GetPanel() 
	{
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.WEST;
		
		completeLabel = new JLabel();
		// Derives a bold font from the label's own font, so the name and size of the current look
		// and feel are kept.
		completeLabel.setFont(new Font(completeLabel.getFont().getName(), Font.BOLD, completeLabel.getFont().getSize()));
		completeLabel.setText(AbstractUserInterface.wrapHtml(Message.Arg(AbstractApplication.getResourceBundle(), "sch.complete.lbl")));
		c.insets = new Insets(0, 0, 10, 0);
		panel.add(completeLabel, c);
		
		c.fill = GridBagConstraints.NONE;
		c.gridy++;
		c.insets = new Insets(0, 0, 3, 0);
		panel.add(new JLabel(Message.Arg(AbstractApplication.getResourceBundle(), "event.description") + ":"), c);
		
		summaryPane = new AntialiasEditorPane("text/html", "");
		c.gridy++;
		// The summary row gets weight 1.0 on both axes and BOTH fill, so it takes all extra space
		// while the two label rows keep their natural height.
		c.gridheight = 2;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		panel.add(new JScrollPane(summaryPane), c);
		summaryPane.setFocusable(false);
		summaryPane.setText(ReportHtmlBuilder.buildScheduleHtml(settings.getSchedule(), settings.getTemplates(), settings.getProjects()));
		
		panel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		return panel;
	}

	public String GetTabTitle() {
		return null;
	}

	public String GetDescription() {
		return Message.Arg(AbstractApplication.getResourceBundle(), "sch.complete.desc");
	}

	public String GetHelpID() {
		return "schedulerwizard";
	}

	public boolean IsActive() {
		return true;
	}

	public void SetActive(boolean active)
	{		
	}
	
	/**
	 * Built on the first call and cached, so later calls return the same set.
	 */
	public ContextHelpSet GetContextHelp(){
		if (contextHelp != null)
			return contextHelp;
		contextHelp = new ContextHelpSet();
		contextHelp.add(ContextHelpFactory.create("scheduler-summary", null));
		return contextHelp; 
	}
}
