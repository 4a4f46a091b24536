package com.evdevel.ui.wizard;

import com.evdevel.ui.contexthelp.ContextHelpSet;

import javax.swing.JPanel;

/**
 * One step of a wizard flow, as StepByStepWizard shows it: its panel, its header text and help,
 * whether it takes part, and whether it may be left. Every WizardPage2 page is such a step.
 */
public interface WizardStep
{
	public boolean IsActive();
	public JPanel GetPanel();
	public String GetDescription();
	public String GetHelpID();
	public ContextHelpSet GetContextHelp();
	public boolean IsReadyToFinish();
	public Object GetNotReadyMssage();
	public String GetNotReadyMessageTitle();
	public int GetNotReadyDialogType();
}
