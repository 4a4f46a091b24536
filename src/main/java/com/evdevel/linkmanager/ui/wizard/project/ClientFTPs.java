/*
 * Wraps the inherited client FTP management panel as a WizardPage2 page for the project wizard.
 * The wizard pulls this page's panel, captions, help ID and icon through the getters and calls
 * Finish at the end, which saves through the inherited SaveData. The page is always active and
 * always ready to finish, so its not-ready dialog type, title and message are constants that never
 * describe a real failure. Initiate and SetActive are empty, so moving onto or off this page
 * triggers no work.
 */
package com.evdevel.linkmanager.ui.wizard.project;

import com.evdevel.AbstractApplication;
import com.evdevel.project.AbstractProject;
import com.evdevel.ui.ManageClientFTPs;
import com.evdevel.ui.wizard.WizardPage2;
import com.evdevel.util.Message;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class ClientFTPs extends ManageClientFTPs implements WizardPage2
{
	/***************************************************************************
	 * Constructor
	 **************************************************************************/
	public ClientFTPs( final AbstractProject inProject,
	                   final JDialog inDlg )
	{
		// The inherited constructor takes a third argument beyond the project and dialog, and this
		// page passes null for it.
		super( inProject, inDlg, null );
	}


	/***************************************************************************
	 * @see com.evdevel.ui.wizard.WizardPage2#Finish()
	 **************************************************************************/
	public boolean Finish()
	{
		// Saving is deferred to wizard completion; edits made on this page are not stored until
		// this runs.
		SaveData();
		// True is returned once SaveData returns, so this page never vetoes finishing.
		return true;
	}


	/**************************************************************************
	 * @see com.evdevel.ui.wizard.WizardPage2#GetDescription()
	 *************************************************************************/
	public String GetDescription()
	{
		// Shares the "client.ftp.tab" key with GetTabTitle, so the description and the tab caption
		// match.
		return Message.Arg( AbstractApplication.getMessages(), "client.ftp.tab" );
	}


	/***************************************************************************
	 * @see com.evdevel.ui.wizard.WizardPage2#GetHelpID()
	 **************************************************************************/
	public String GetHelpID()
	{
		// The same help ID as the e-mail page, so both client pages lead to one help topic.
		return "projectclient"; //$NON-NLS-1$
	}


	/***************************************************************************
	 * @see com.evdevel.ui.wizard.WizardPage2#GetIcon()
	 **************************************************************************/
	public Icon GetIcon()
	{
		// The 16x16 icon is loaded through the system class loader, creating a fresh ImageIcon on
		// each call.
		return new ImageIcon( ClassLoader.getSystemResource( "com/evdevel/ui/images/ftp-book-ftp16x16.png" ) ); //$NON-NLS-1$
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
		// Returns null, as does the not-ready message; because IsReadyToFinish is fixed at true,
		// neither is needed to report a problem.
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
		// The page object is itself the JPanel the wizard shows, inherited from the management
		// panel.
		return this;
	}


	/***************************************************************************
	 * @see com.evdevel.ui.wizard.WizardPage2#GetTabTitle()
	 **************************************************************************/
	public String GetTabTitle()
	{
		return Message.Arg( AbstractApplication.getMessages(), "client.ftp.tab" );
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
		// No checks are made here, so this page never stops the wizard from finishing.
		return true;
	}


	/**************************************************************************
	 * @see com.evdevel.ui.wizard.WizardPage2#SetActive(boolean)
	 *************************************************************************/
	public void SetActive( boolean inActive )
	{
	}
}
