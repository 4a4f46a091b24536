/*
 * Adapts the inherited client e-mail management panel into a page of the project wizard by
 * implementing WizardPage2 on top of it. The wizard takes the panel, tab title, description, help
 * ID and icon from the getters, and when it completes it calls Finish, which hands off to the
 * inherited SaveData. The page always reports itself active and ready to finish, so it never holds
 * the wizard back, and the not-ready hooks return fixed values. The activation callbacks are
 * accepted but do nothing.
 */
package com.evdevel.linkmanager.ui.wizard.project;

import com.evdevel.AbstractApplication;
import com.evdevel.project.AbstractProject;
import com.evdevel.ui.ManageClientEmails;
import com.evdevel.ui.wizard.WizardPage2;
import com.evdevel.util.Message;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class ClientEmails extends ManageClientEmails implements WizardPage2
{
	/***************************************************************************
	 * Constructor
	 **************************************************************************/
	public ClientEmails( final AbstractProject inProject,
	                     final JDialog inDlg )
	{
		// The project and owning dialog go straight to the inherited panel; this class keeps no
		// state of its own.
		super( inProject, inDlg );
	}


	/***************************************************************************
	 * @see com.evdevel.ui.wizard.WizardPage2#Finish()
	 **************************************************************************/
	public boolean Finish()
	{
		// The user's edits in the inherited panel are persisted only here, when the wizard
		// finishes, not as each field changes.
		SaveData();

		// Success is reported whenever SaveData returns, so this page never keeps the wizard from
		// closing.
		return true;
	}


	/**************************************************************************
	 * @see com.evdevel.ui.wizard.WizardPage2#GetDescription()
	 *************************************************************************/
	public String GetDescription()
	{
		// Uses the same message key as GetTabTitle, so the description and the tab caption always
		// read the same.
		return Message.Arg( AbstractApplication.getMessages(), "client.email.tab" );
	}


	/***************************************************************************
	 * @see com.evdevel.ui.wizard.WizardPage2#GetHelpID()
	 **************************************************************************/
	public String GetHelpID()
	{
		// The FTP page returns the same help ID, so both pages open one help topic.
		return "projectclient"; //$NON-NLS-1$
	}


	/***************************************************************************
	 * @see com.evdevel.ui.wizard.WizardPage2#GetIcon()
	 **************************************************************************/
	public Icon GetIcon()
	{
		// A new ImageIcon is built from the system class loader resource on every call rather than
		// cached.
		return new ImageIcon( ClassLoader.getSystemResource( "com/evdevel/ui/images/emailenv.png" ) ); //$NON-NLS-1$
	}


	/***************************************************************************
	 * @see com.evdevel.ui.wizard.WizardPage2#GetNotReadyDialogType()
	 **************************************************************************/
	public int GetNotReadyDialogType()
	{
		return JOptionPane.ERROR_MESSAGE;
	}


	/***************************************************************************
	 * @see com.evdevel.ui.wizard.WizardPage2#GetNotReadyMessageTitle()
	 **************************************************************************/
	public String GetNotReadyMessageTitle()
	{
		// No title is supplied; because IsReadyToFinish always returns true, there is never a
		// not-ready case for it to describe.
		return null;
	}


	/***************************************************************************
	 * @see com.evdevel.ui.wizard.WizardPage2#GetNotReadyMssage()
	 **************************************************************************/
	public Object GetNotReadyMssage()
	{
		return null;
	}


	/***************************************************************************
	 * @see com.evdevel.ui.wizard.WizardPage2#GetPanel()
	 **************************************************************************/
	public JPanel GetPanel()
	{
		// The class is itself the panel, because it extends the management panel, so the wizard
		// embeds this instance directly.
		return this;
	}


	/***************************************************************************
	 * @see com.evdevel.ui.wizard.WizardPage2#GetTabTitle()
	 **************************************************************************/
	public String GetTabTitle()
	{
		return Message.Arg( AbstractApplication.getMessages(), "client.email.tab" );
	}


	/***************************************************************************
	 * @see com.evdevel.ui.wizard.WizardPage2#Initiate()
	 **************************************************************************/
	public void Initiate()
	{
	}


	/***************************************************************************
	 * @see com.evdevel.ui.wizard.WizardPage2#IsActive()
	 **************************************************************************/
	public boolean IsActive()
	{
		return true;
	}


	/***************************************************************************
	 * @see com.evdevel.ui.wizard.WizardPage2#IsReadyToFinish()
	 **************************************************************************/
	public boolean IsReadyToFinish()
	{
		// No validation is done, so Finish is reachable regardless of what the user entered on
		// this page.
		return true;
	}


	/**************************************************************************
	 * @see com.evdevel.ui.wizard.WizardPage2#SetActive(boolean)
	 *************************************************************************/
	public void SetActive( boolean inActive )
	{
	}
}
