/*
 * Defines what a wizard step page must supply beyond WizardStep: its panel, tab title,
 * description, help ID, context help and icon, and an active flag. It also reports whether it is
 * ready to finish, and if not, a message, a title and one of the dialog-type constants below.
 */
package com.evdevel.ui.wizard;

import com.evdevel.ui.contexthelp.ContextHelpSet;

import javax.swing.Icon;
import javax.swing.JPanel;

public interface WizardPage2 extends WizardStep
{
	/**
	 * Possible return values of GetNotReadyDialogType, telling which kind of message dialog to
	 * show.
	 */
	public final static int ERROR_TYPE = 0;
	public final static int INFORMATION_TYPE = 1;
	public final static int WARNING_TYPE = 2;

	public boolean IsReadyToFinish();
	public Object GetNotReadyMssage();
	public int GetNotReadyDialogType();
	public String GetNotReadyMessageTitle();
	public boolean Finish();
	public void Initiate();
	public JPanel GetPanel();
	public String GetTabTitle();
	public String GetDescription();
	public String GetHelpID();
	public boolean IsActive();
	public void SetActive( boolean active );
	public ContextHelpSet GetContextHelp();
	public Icon GetIcon();
}
