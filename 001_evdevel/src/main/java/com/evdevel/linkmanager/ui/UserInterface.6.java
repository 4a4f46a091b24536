package com.evdevel.linkmanager.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.LicenseManager;
import com.evdevel.linkmanager.db.IDResultSet;
import com.evdevel.linkmanager.ui.wizard.linkpages.LinkPageWizard;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.contexthelp.ContextHelpPanel;
import com.evdevel.ui.contexthelp.IContextHelpListener;
import com.evdevel.ui.wizard.StepByStepWizard;
import com.evdevel.ui.wizard.WizardPage;
import com.evdevel.userlogger.UserLogger;
import com.evdevel.util.IMacOSXHandlersImpl;
import com.evdevel.util.Message;
import com.evdevel.util.SystemInfo;
import com.evdevel.util.UserProfile;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

public class UserInterface extends AbstractUserInterface implements IMacOSXHandlersImpl, IContextHelpListener
{
	public static int defaultDividerLocation = 250;
	public static String featuresPath = "com/evdevel/linkmanager/features/features.xml";

	/** general UI objects */
	private JTabbedPane reportTabs;
	
	private ContextHelpPanel contextHelpPanel;
	private JSplitPane contextHelpSplit;
	private int contextHelpDividerLocation = -1;
	private JSplitPane mainSplit;

	/**
	 * The cast assumes the listener is attached only to JButtons. The border changes on entry only
	 * when the button is enabled, but it is always reset on exit.
	 */
	class ButtonHoverListener extends MouseAdapter 
	{ 
		@Override
		public void mouseEntered(MouseEvent e)
		{ 
			JButton b = (JButton) e.getComponent();
			
			if (b.isEnabled())
				setButtonBorder(b, false);
		} 
			
		@Override
		public void mouseExited(MouseEvent e) 
		{
			JButton b = (JButton) e.getComponent();
			setButtonBorder(b, true); 
		} 
	}

	/**
	 * performs the contact info updates
	 */
	ContactUpdater contactUpdater;
		
	/** flag used to determine if an update contact is in progress */
	private boolean contactInfoUpdateRunning = false;
	
	/**
	 * check if an array contains an object with the same hash code as the given object
	 * 
	 * @param data
	 * @param obj
	 * @return boolean
	 */
	public static boolean ListContainsObjectByHash(Object[] data, Object obj)
	{
		for (int i = 0 ; i < data.length ; i++)
			if (data[i].hashCode() == obj.hashCode())
				return true;
		return false;
	}
	
	/**
	 * check if a collection contains an object with the same hash code as the given object
	 * 
	 * @param data
	 * @param obj
	 * @return boolean
	 */
	public static boolean ListContainsObjectByHash(Collection data, Object obj)
	{
		for (Iterator it = data.iterator() ; it.hasNext() ;  )
			if (((Object) it.next()).hashCode() == obj.hashCode())
				return true;
		return false;
	}
	
	/**
	 * check if an array contains an object with the given hash code
	 * 
	 * @param data
	 * @param objHash
	 * @return boolean
	 */
	public static boolean ListContainsHash(Object[] data, int objHash)
	{
		for (int i = 0 ; i < data.length ; i++)
			if (data[i].hashCode() == objHash)
				return true;
		return false;
	}
	
	/**
	 * check if a collection contains an object with the given hash code
	 * 
	 * @param data
	 * @param objHash
	 * @return boolean
	 */
	public static boolean ListContainsHash(Collection data, int objHash)
	{
		for (Iterator it = data.iterator() ; it.hasNext() ;  )
			if (((Object) it.next()).hashCode() == objHash)
				return true;
		return false;
	}
	

	public void SetContactInfoUpdateRunning(boolean running)
	{
		contactInfoUpdateRunning = running;
	}
	
	public boolean IsContactInfoUpdateRunning()
	{
		return contactInfoUpdateRunning;
	}
	
	/**
	 * Only one contact update may run at a time. The flag is set before starting and is cleared
	 * only through SetContactInfoUpdateRunning.
	 */
	public void UpdateContactInfo(ArrayList officeList, IDResultSet idRset)
	{
		if (IsContactInfoUpdateRunning())
		{

			JOptionPane.showMessageDialog(GetFrame(), Message.Arg(Application.getResources(), "update.contact.inprogress"), Message.Arg(Application.getResources(), "warning"), JOptionPane.WARNING_MESSAGE);
			return;
		}

		contactInfoUpdateRunning = true;
		contactUpdater.startUpdate(officeList, idRset);
	}
	
	/**
	 * This shares the same single-update flag as UpdateContactInfo, so neither can start while the
	 * other runs.
	 */
	public void SetContactStatus(ArrayList officeList, IDResultSet idRset, int status)
	{
		if (IsContactInfoUpdateRunning())
		{

			JOptionPane.showMessageDialog(GetFrame(), Message.Arg(Application.getResources(), "update.contact.inprogress"), Message.Arg(Application.getResources(), "warning"), JOptionPane.WARNING_MESSAGE);
			return;
		}

		contactInfoUpdateRunning = true;
		contactUpdater.startSecondaryUpdate(officeList, idRset, status);
	}
	
	
	public void ShowLinkPage()
	{
		// These link page features need a Professional or higher license.
		if (!LicenseManager.isProfessionalOrHigher())
		{
			DisplayFeatureNotAvailableMessage();
			return;
		}

		
		LinkPageWizard wiz = new LinkPageWizard(getProject());
		StepByStepWizard wizard = new StepByStepWizard(new WizardPage[]{wiz},
		        "", 500, 400, GetFrame(),
		        Message.Arg(Application.getResources(), "gen.linkpages"),
		        getHelpDialog(), false, false, null);
		try
		{
			wizard.showWizard();
		}
		catch (Exception ex)
		{
			
		}
	}


	public void ShowLinkPageHTMLManager()
	{
		if (!LicenseManager.isProfessionalOrHigher())
		{
			DisplayFeatureNotAvailableMessage();
			return;
		}

		new LinkPageHTMLTemplateManager();
	}

	@Override
	public void LoginNewUser(UserProfile up)
	{
		// The current profile's settings are saved before switching. If the new profile fails to
		// load, the title and project are left as they were.
		Application.GetApplicationStorage().save();
		if (!Application.GetApplicationStorage().loadUserProfile(up))
			return;
		
		SetTitle(getProject(), -1);
		getProject().reload();
	}


	@Override
	protected Action buildQuickLaunchAction() {
		ErrorReportingDialog dialog = new ErrorReportingDialog(getProject(), this);
		return dialog.getAction();
		
	}


	@Override
	protected UserLogger getUserLogger() {		
		return null;
	}
	
	
	private void toggleContextHelpLayout(boolean show)
	{
		// Swing layout must change on the event thread. It runs at once if already there,
		// otherwise it is queued.
		Runnable r = new Runnable()
		{
			public void run()
			{
				applyContextHelpLayout(show);
			}
		};		
		if (EventQueue.isDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}
	
	/**
	 * The main divider position is read before the panes are rearranged and set back afterwards,
	 * because swapping the right component can move it.
	 */
	private void applyContextHelpLayout(boolean show)
	{
		int dividerloc = mainSplit.getDividerLocation();
		
		if (show)
		{
			// reportTabs is taken out of mainSplit before it goes into contextHelpSplit, since a
			// Swing component has only one parent.
			mainSplit.remove(reportTabs);
			
			contextHelpSplit.setRightComponent(contextHelpPanel);
			contextHelpSplit.setLeftComponent(reportTabs);
			mainSplit.setRightComponent(contextHelpSplit);
			
			// -1 means no width is known yet. It is loaded from storage once and then kept in
			// memory. Failing that, it is 85% of the split, e.g. 1000 px gives 850.
			if (contextHelpDividerLocation == -1)
			{
				contextHelpDividerLocation = Application.GetApplicationStorage().getInt("ContextHelpDivider", -1);
				if (contextHelpDividerLocation == -1)
				{
					contextHelpDividerLocation = (mainSplit.getWidth() * 85) / 100;
					// A width of zero means the split has not been laid out yet. The stored window
					// width is used instead (default: screen width minus 100), less 450 px. For a
					// 1920 px screen that gives 1820 - 250 - 200 = 1370.
					if (contextHelpDividerLocation == 0)
					{//Application hasn't been initialized yet
						Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
						contextHelpDividerLocation = Application.GetApplicationStorage().getInt("Width", dim.width-100)-defaultDividerLocation-200;
					}						
				}
			}
			
			if (SystemInfo.isMac())
			{
				// the layout is applied with a delay so the revalidation completes first
				new BackgroundTask()
				{
					@Override
					public void run()
					{
						mainSplit.revalidate();
						contextHelpSplit.revalidate();
						contextHelpPanel.revalidate();
						reportTabs.revalidate();

						try { Thread.sleep(200); } catch(Exception ex) {}

						mainSplit.setDividerLocation(dividerloc);
						contextHelpSplit.setDividerLocation(contextHelpDividerLocation);
					}
				}.start();
			}
			else
			{
				mainSplit.revalidate();
				contextHelpSplit.revalidate();

				mainSplit.setDividerLocation(dividerloc);
				mainSplit.repaint();
				contextHelpSplit.setDividerLocation(contextHelpDividerLocation);
			}
		}
		else
		{
			// The current help divider is stored so the next show restores it. A value of 0 or
			// less means it was never laid out, so the same 85% and screen fallbacks apply.
			int splitterLocation = contextHelpSplit.getDividerLocation();
			if (splitterLocation <= 0)
			{
				splitterLocation = (mainSplit.getWidth() * 85) / 100;
				if (splitterLocation ==0)
				{//Application hasn't been initialized yet
					Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
					splitterLocation = Application.GetApplicationStorage().getInt("Width", dim.width - 100) - defaultDividerLocation - 200;
				}						
			}
			Application.GetApplicationStorage().setInt("ContextHelpDivider", splitterLocation);
			contextHelpDividerLocation = splitterLocation;

			// The help split is detached before reportTabs goes back, which reverses the order
			// used when showing.
			mainSplit.remove(contextHelpSplit);
			
			mainSplit.setRightComponent(reportTabs);

			mainSplit.revalidate();
			contextHelpSplit.revalidate();
			
			mainSplit.setDividerLocation(dividerloc);
			mainSplit.repaint();
		}
	}
	
	public void HideContextHelp()
	{
		toggleContextHelpLayout(false);
		AbstractApplication.GetApplicationStorage().setBoolean("ShowContextHelp", false);
	}
	
	private void showContextHelp()
	{
		toggleContextHelpLayout(true);
		AbstractApplication.GetApplicationStorage().setBoolean("ShowContextHelp", true);
	}
}
