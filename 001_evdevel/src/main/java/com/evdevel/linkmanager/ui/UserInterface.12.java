package com.evdevel.linkmanager.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.db.CachedDatabaseBase;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.LicenseManager;
import com.evdevel.linkmanager.prefs.PerformancePrefs;
import com.evdevel.linkmanager.ui.wizard.WizardDialog;
import com.evdevel.linkmanager.ui.wizard.update.UpdateStepPanel;
import com.evdevel.project.ProjectActions;
import com.evdevel.registration.RegisterFreeLicense;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.contexthelp.IContextHelpListener;
import com.evdevel.ui.util.IconSet;
import com.evdevel.util.IMacOSXHandlersImpl;
import com.evdevel.util.Message;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.logging.Level;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Main window of the application. The inner actions and listeners share its project, frame and
 * resource bundle.
 */
@SuppressWarnings("serial")
public class UserInterface extends AbstractUserInterface implements IMacOSXHandlersImpl, IContextHelpListener
{
	public static final java.util.ResourceBundle resourceBundle = Application.getResourceBundle();
	
	private static final String WEBSITE_URL = "http://www.vendor.example";

	private PerformancePrefs preferences;
	
	public static String featuresPath = "com/evdevel/linkmanager/features/features.xml"; //$NON-NLS-1$ 
	
	private Action domainQualityAction;

	/**
	 * Last bounds of the main window seen in the normal state.
	 */
	private Rectangle windowBounds;
	 
	ContactUpdater contactUpdater;
	

	/**
	 * Keeps the bounds of the main window while it is in the normal state
	 */
	class WindowBoundsTracker extends ComponentAdapter
	{
		public void componentResized(ComponentEvent e)
		{
			// Bounds are recorded only in the normal state, so windowBounds keeps the last
			// normal-state bounds while the frame is maximized or iconified.
			if (mainFrame.getExtendedState() != JFrame.NORMAL) return;
			// Writes into the existing windowBounds rectangle in place; unlike a move, a resize is
			// never filtered by position.
			e.getComponent().getBounds(windowBounds);
		}

		public void componentMoved(ComponentEvent e)
		{
			if (mainFrame.getExtendedState() != JFrame.NORMAL) return;
			
			// A fresh rectangle is filled, so windowBounds keeps its last accepted value when the
			// new position is discarded below.
			Rectangle newRect = new Rectangle();
			e.getComponent().getBounds(newRect);

			// Ignore positions at -4
			if (newRect.x == -4 || newRect.y == -4) return;
			
			windowBounds = newRect;
		}
	}
	
	
	/**
	 * Shows the general dialog window for preferences
	 */
	class OpenPrefsAction extends AbstractAction
	{
		public OpenPrefsAction()
		{
			final java.net.URL imgURL = ClassLoader.getSystemResource("com/evdevel/ui/images/prefs.png"); //$NON-NLS-1$
			putValue(Action.SMALL_ICON, new ImageIcon(imgURL));

			URL sUrl = ClassLoader.getSystemResource("com/evdevel/ui/images/prefs16.png"); //$NON-NLS-1$
			putValue("TINY_ICON", new ImageIcon(sUrl)); //$NON-NLS-1$

			putValue(Action.NAME, Message.Arg(resourceBundle, "prefs.button")); //$NON-NLS-1$
			putValue(Action.SHORT_DESCRIPTION, Message.Arg(resourceBundle, "prefs.tooltip")); //$NON-NLS-1$
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_P, KeyEvent.CTRL_MASK));
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_P);
		}

		public void actionPerformed(ActionEvent e)
		{
			showPreferences();
		}
	}



	/**
	 * Shows the help dialog
	 */
	class HelpAction extends AbstractAction
	{
		public HelpAction()
		{
			putValue(Action.SMALL_ICON, IconSet.helpIcon);
			putValue("TINY_ICON", IconSet.helpTinyIcon); //$NON-NLS-1$

			putValue(Action.NAME, Message.Arg(resourceBundle, "help.item")); //$NON-NLS-1$
			putValue(Action.SHORT_DESCRIPTION, Message.Arg(resourceBundle, "help.tooltip")); //$NON-NLS-1$
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F1, KeyEvent.SHIFT_DOWN_MASK));
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_H);
		}

		public void actionPerformed(ActionEvent e)
		{
				// The background thread only schedules the work, so showHelp always runs on the
				// event dispatch thread, after this action has returned.
				Thread runner = new BackgroundTask()
				{
					public void run()
					{
						javax.swing.SwingUtilities.invokeLater(new Runnable()
						{
							public void run()
							{
								showHelp();
							}
						});
					}
				};
				runner.start();
		}
	}


	class NewProjectAction extends AbstractAction
	{
		public NewProjectAction()
		{
			putValue(Action.NAME, Message.Arg(resourceBundle, "new.project") + "..."); //$NON-NLS-1$
			putValue(Action.SHORT_DESCRIPTION, Message.Arg(resourceBundle, "new.project") + "..."); //$NON-NLS-1$
						
			final java.net.URL imgURL = ClassLoader.getSystemResource("com/evdevel/ui/images/newprj.png"); //$NON-NLS-1$
			putValue(Action.SMALL_ICON, new ImageIcon(imgURL));
						
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_N, KeyEvent.CTRL_DOWN_MASK));			
		}

		public void actionPerformed(ActionEvent ev)
		{
			if (LicenseManager.isFree()) {
				int projectCount = Application.GetStorage().getDatabase((CachedDatabaseBase) null).GetProjectsNames().size(); 
				// The count is read from storage on every call. With a free limit of 5, five
				// stored projects block a new one and four allow it.
				if (projectCount >= LicenseManager.getFreeLimit()) {
					DisplayFeatureNotAvailableMessage(
							GetFrame(), 
							com.evdevel.util.Message.Arg(resourceBundle, "project.limit", Integer.toString(LicenseManager.getFreeLimit()), Integer.toString(projectCount)));
					return;
				}
				}			
					ShowNewProjectStepByStep(false);		
		}
	}
	
	class DuplicateProjectAction extends AbstractAction
	{
		public DuplicateProjectAction()
		{
			putValue(Action.NAME, com.evdevel.util.Message.Arg(resourceBundle, "duplicate.project")); //$NON-NLS-1$
			putValue(Action.SHORT_DESCRIPTION, com.evdevel.util.Message.Arg(resourceBundle, "duplicate.project")); //$NON-NLS-1$
			
			
			final java.net.URL imgURL = ClassLoader.getSystemResource("com/evdevel/ui/images/duplicate.png"); //$NON-NLS-1$
			putValue(Action.SMALL_ICON, new ImageIcon(imgURL));
		}

		public void actionPerformed(ActionEvent ev)
		{
			// Duplicating adds a project, so the free limit applies here as well. It is checked
			// before the rights, so a free user at the limit sees the limit message first.
			if (LicenseManager.isFree()) {
				int projectCount = Application.GetStorage().getDatabase((CachedDatabaseBase) null).GetProjectsNames().size(); 
				if (projectCount >= LicenseManager.getFreeLimit()) {
					DisplayFeatureNotAvailableMessage(
							GetFrame(), 
							com.evdevel.util.Message.Arg(resourceBundle, "project.limit", Integer.toString(LicenseManager.getFreeLimit()), Integer.toString(projectCount)));
					return;
				}
			}
			
			// Both rights are needed
			if (!AbstractApplication.HasRight(3) || !AbstractApplication.HasRight(4)) {
				showNoRightsWarning();
				return;
			}

			// A busy project ignores the request without telling the user.
			if (getProject().isBusy()) return;												

			String newProjectName = (String)JOptionPane.showInputDialog(
					GetFrame(),
							com.evdevel.util.Message.Arg(resourceBundle, "rename.newname"), 
							com.evdevel.util.Message.Arg(resourceBundle, "duplicate.project"),
									JOptionPane.INFORMATION_MESSAGE,
									null,null,getProject().getName() + " - Copy" //$NON-NLS-1$
							);
			
			// Null means the dialog was cancelled. Only cancel is filtered; a blank entry is
			// passed on as an empty string.
			if (newProjectName == null) return;

			newProjectName = newProjectName.trim();
			// The true flag separates a duplicate from a rename; RenameProjectAction passes false
			// with the same checks.
			getProject().renameProject(newProjectName, true);
		}
	}
	
	class RenameProjectAction extends AbstractAction
	{
		public RenameProjectAction()
		{
			putValue(Action.NAME, com.evdevel.util.Message.Arg(resourceBundle, "rename.project")); //$NON-NLS-1$
			putValue(Action.SHORT_DESCRIPTION, com.evdevel.util.Message.Arg(resourceBundle, "rename.project")); //$NON-NLS-1$						
		}

		public void actionPerformed(ActionEvent ev)
		{
			// Both rights are needed
			if (!AbstractApplication.HasRight(3) || !AbstractApplication.HasRight(4)) {
				showNoRightsWarning();
				return;
			}

			if (getProject().isBusy()) return;												

			String newProjectName = (String)JOptionPane.showInputDialog(
					GetFrame(),
							com.evdevel.util.Message.Arg(resourceBundle, "rename.newname"), 
							com.evdevel.util.Message.Arg(resourceBundle, "rename.project"),
									JOptionPane.INFORMATION_MESSAGE,
									null,null,getProject().getName()
							);
			
			if (newProjectName == null) return;

			newProjectName = newProjectName.trim();
			getProject().renameProject(newProjectName, false);
		}
	}

	/**
	 * Quits the application
	 */
	class QuitAction extends AbstractAction
	{
		public QuitAction()
		{
			putValue(Action.NAME, Message.Arg(resourceBundle, "menu.exit")); //$NON-NLS-1$
			putValue(Action.SHORT_DESCRIPTION, Message.Arg(resourceBundle, "menu.exit")); //$NON-NLS-1$
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Q, KeyEvent.CTRL_DOWN_MASK));
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_X);
		}

		public void actionPerformed(ActionEvent e)
		{
			QuitApplication();
		}

	}
	
	/**
	 * Opens the update wizard
	 */
	class OpenUpdateWizard extends AbstractAction
	{
		public OpenUpdateWizard()
		{
			putValue(Action.NAME, Message.Arg(resourceBundle, "update.menu")); //$NON-NLS-1$
			putValue(Action.SHORT_DESCRIPTION, Message.Arg(resourceBundle, "update.menu")); //$NON-NLS-1$			
		}

		public void actionPerformed(ActionEvent e)
		{
			// Both checks return silently, so neither a busy project nor a pending update opens a
			// second wizard.
			if (getProject().isBusy()) return;
			if (getProject().isUpdatePending()) return;
			UpdateStepPanel sp = new UpdateStepPanel(getProject());
			new WizardDialog(sp, true, null, Message.Arg(resourceBundle, "update.menu"),true, 0, 0, 0, helpDialog, null); //$NON-NLS-1$
		}
	}	
	
	class WindowCloseListener extends WindowAdapter
	{
		public void windowClosing(WindowEvent e)
		{
			QuitApplication();
		}
	}
	
	/**
	 * Turns the hover effect of a single button on and off.
	 */
	class ButtonHoverListener extends MouseAdapter
	{
		public void mouseEntered(MouseEvent e)
		{
			JButton source = (JButton) e.getComponent();
			
			// Disabled buttons get no hover effect, but mouseExited always resets, so a button
			// disabled while hovered still returns to idle.
			if (!source.isEnabled())
				return;
			
			setButtonIdle(source, false);
		}
		
		public void mouseExited(MouseEvent e)
		{
			JButton source = (JButton) e.getComponent();
			setButtonIdle(source, true);
		}
	}
	
	/**
	 * Turns the hover effect of both buttons on and off together; it is kept
	 * while the popup is showing.
	 */
	class ButtonHoverPopupListener extends MouseAdapter
	{
		JButton firstButton;

		JButton secondButton;

		JPopupMenu popupMenu;

		ButtonHoverPopupListener(JButton firstButton, JButton secondButton,
				JPopupMenu popupMenu)
		{
			this.firstButton = firstButton;
			this.secondButton = secondButton;
			this.popupMenu = popupMenu;
		}

		public void mouseEntered(MouseEvent e)
		{
			JButton source = (JButton) e.getComponent();
			
			if (!source.isEnabled())
				return;
			
			setButtonIdle(firstButton, false);
			setButtonIdle(secondButton, false);
		}
		
		public void mouseExited(MouseEvent e)
		{
			// While the popup is open both buttons stay highlighted; PopupButtonsListener resets
			// them when it closes.
			if (!popupMenu.isShowing())
			{
				setButtonIdle(firstButton, true);
				setButtonIdle(secondButton, true);
			}
		}
	}
	
	/**
	 * A helper class holding the listener for the popup of the buttons. It
	 * resets the effect of both buttons when the popup hides so that both of
	 * them have the same state
	 */
	class PopupButtonsListener implements PopupMenuListener
	{
		JButton firstButton;

		JButton secondButton;

		PopupButtonsListener(JButton firstButton, JButton secondButton)
		{
			this.firstButton = firstButton;
			this.secondButton = secondButton;
		}
		
		/**
		 * Nothing to do here, since DropdownButtonListener sets the hover state before showing the
		 * popup.
		 */
		public void popupMenuWillBecomeVisible(PopupMenuEvent e)
		{
		}
		
		public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
		{
			setButtonIdle(firstButton, true);
			setButtonIdle(secondButton, true);
		}
		
		/**
		 * A cancel resets both buttons the same way as a normal hide.
		 */
		public void popupMenuCanceled(PopupMenuEvent e)
		{
			setButtonIdle(firstButton, true);
			setButtonIdle(secondButton, true);
		}
	}
	
	/**
	 * Shows the popup menu when the arrow button is clicked
	 */
	class DropdownButtonListener implements ActionListener
	{
		JButton mainButton;

		JButton arrowButton;

		JPopupMenu popupMenu;

		AbstractAction [] firstActions;

		AbstractAction [] secondActions;

		JMenuItem [] firstItems;

		JMenuItem [] secondItems;

		JPopupMenu.Separator firstSeparator = new JPopupMenu.Separator();

		JPopupMenu.Separator secondSeparator = new JPopupMenu.Separator();

		DropdownButtonListener(JButton mainButton,
				JButton arrowButton, AbstractAction[] firstActions,
				AbstractAction[] secondActions, JPopupMenu popupMenu)
		{
			super();
			
			this.mainButton = mainButton;
			this.arrowButton = arrowButton;
			this.popupMenu = popupMenu;
			this.firstActions = firstActions;
			this.secondActions = secondActions;
			
			// Items are added once, after whatever the popup already holds; each non-null group is
			// preceded by its own separator. A null array adds neither separator nor items.
			if (firstActions != null)
			{
				popupMenu.add(firstSeparator);
				firstItems = new JMenuItem [firstActions.length];

				for (int i = 0; i < firstActions.length; ++i)
				{
					firstItems[i] = new JMenuItem(firstActions[i]);
					popupMenu.add(firstItems[i]);
    			}
			}

			if (secondActions != null)
			{
				popupMenu.add(secondSeparator);
				secondItems = new JMenuItem[secondActions.length];

				for (int i = 0; i < secondActions.length; ++i)
				{
					secondItems[i] = new JMenuItem(secondActions[i]);
					popupMenu.add(secondItems[i]);
				}
			}
		}
		
		public void actionPerformed(ActionEvent e)
		{
			JButton src = (JButton)e.getSource();
			// Only the arrow button opens the popup; events from any other source are ignored.
			if (src != arrowButton) return;

			setButtonIdle(mainButton, false);
			setButtonIdle(arrowButton, false);

			// Visibility is recomputed on each opening, and the separator is hidden together with
			// its group so no stray separator shows.
			if (firstActions != null)
			{
				firstSeparator.setVisible(isFirstGroupVisible());
			
				for (int i = 0; i < firstActions.length; ++i)
					firstItems[i].setVisible(isFirstGroupVisible());
			}
			
			if (secondActions != null)
			{
				secondSeparator.setVisible(isSecondGroupVisible());

				for (int i = 0; i < secondActions.length; ++i)
					secondItems[i].setVisible(isSecondGroupVisible());
			}

			// With mainButton at y = 2 and height 24, the popup opens at y = 26 in mainButton's
			// coordinates, aligned to its left edge.
			popupMenu.show(mainButton, 0,
					mainButton.getY() + (int) mainButton.getSize().getHeight());
		}
	}


	class FirstUpdateAction extends AbstractAction
	{
		public FirstUpdateAction()
		{
			putValue(Action.NAME, Message.Arg(resourceBundle,"update.from.ses")); //$NON-NLS-1$
		}

		public void actionPerformed(ActionEvent e)
		{
			AbstractApplication.log(Level.FINE, "First update action"); //$NON-NLS-1$

			ViewFlags vf = new ViewFlags(true, false, false, false, false, true);
			getProject().runUpdate(vf, new SearchOptions(), false);
		}
	}

	class FirstUpdateForcedAction extends AbstractAction
	{
		public FirstUpdateForcedAction()
		{
			putValue(Action.NAME, 
					Message.Arg(resourceBundle, "update.from.ses") + " (" + getMessage("forced") + ")"); //$NON-NLS-1$
		}

		public void actionPerformed(ActionEvent e)
		{
			AbstractApplication.log(Level.FINE, "First update action (Forced)"); //$NON-NLS-1$
			
			ViewFlags vf = new ViewFlags(true, false, false, false, false, true);
			// Differs from FirstUpdateAction only by the forced flag.
			vf.setForced();
			
			getProject().runUpdate(vf, new SearchOptions(), false);
		}
	}

	class FirstUpdateOnlyCountAction extends AbstractAction
	{
		public FirstUpdateOnlyCountAction()
		{
			putValue(Action.NAME, 
					Message.Arg(resourceBundle, "first.update.secount")); //$NON-NLS-1$
		}

		public void actionPerformed(ActionEvent e)
		{
			AbstractApplication.log(Level.FINE, "First update action"); //$NON-NLS-1$

			ViewFlags vf = new ViewFlags(true, false, true, false, false, false);
			getProject().runUpdate(vf, new SearchOptions(), false);
		}
	}

	class SecondUpdateAction extends AbstractAction
	{
		public SecondUpdateAction()
		{
			putValue(Action.NAME, Message.Arg(resourceBundle, "update.check.links")); //$NON-NLS-1$
		}

		public void actionPerformed(ActionEvent e)
		{
			AbstractApplication.log(Level.FINE, "Second update action"); //$NON-NLS-1$
			
			ViewFlags vf = new ViewFlags( false, true, false, true, false, false );
			SearchOptions opt = new SearchOptions();

			opt.setFollowLinks(false);
			getProject().runUpdate( vf, opt );
		}
	}
	
	class SecondUpdateForcedAction extends AbstractAction
	{
		public SecondUpdateForcedAction()
		{
			putValue(Action.NAME, Message.Arg(resourceBundle, "update.check.links") + 
					" (" + Message.Arg(resourceBundle,"forced") + ")"); //$NON-NLS-1$
		}

		public void actionPerformed(ActionEvent e)
		{
			AbstractApplication.log(Level.FINE, "Second update action"); //$NON-NLS-1$
			
			ViewFlags vf = new ViewFlags( false, true, false, true, false, false );
			SearchOptions opt = new SearchOptions();
			// Differs from SecondUpdateAction only by following links.
			opt.setFollowLinks(true);
			getProject().runUpdate( vf, opt );
		}
	}

	class PauseAction extends AbstractAction
	{
		public PauseAction()
		{
			putValue(Action.SMALL_ICON, IconSet.pauseIcon);
			putValue("TINY_ICON", IconSet.pauseTinyIcon); //$NON-NLS-1$

			putValue(Action.NAME, Message.Arg(resourceBundle, "p.t")); //$NON-NLS-1$
			putValue(Action.SHORT_DESCRIPTION, Message.Arg(resourceBundle, "p.d")); //$NON-NLS-1$
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_F5);

			// Starts disabled, like StopAction.
			setEnabled(false);
		}

		public void actionPerformed(ActionEvent e)
		{
			getProject().pause();
			// The project is paused first, so the controls and the project actions read the new
			// updating state.
			updatePauseControls(getProject().isUpdating());
			ProjectActions.updatePauseState(getProject().isUpdating());
		}
	}

	class StopAction extends AbstractAction
	{
		public StopAction()
		{
			java.net.URL imgURL = ClassLoader.getSystemResource("com/evdevel/ui/images/Stop.png"); //$NON-NLS-1$
			putValue(Action.SMALL_ICON, new ImageIcon(imgURL));

			java.net.URL sUrl = ClassLoader.getSystemResource("com/evdevel/ui/images/Stop16.png"); //$NON-NLS-1$
			putValue("TINY_ICON", new ImageIcon(sUrl)); //$NON-NLS-1$

			putValue(Action.NAME, Message.Arg(resourceBundle, "o.t")); //$NON-NLS-1$
			putValue(Action.SHORT_DESCRIPTION, Message.Arg(resourceBundle, "o.d")); //$NON-NLS-1$
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0));
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_F8);

			setEnabled(false);
		}

		public void actionPerformed(ActionEvent e)
		{
			getProject().stop();
		}
	}

	class StartUpdateAction extends AbstractAction
	{
		public StartUpdateAction()
		{
			java.net.URL imgURL = ClassLoader.getSystemResource("com/evdevel/ui/images/Play.png"); //$NON-NLS-1$
			putValue(Action.SMALL_ICON, new ImageIcon(imgURL));

			java.net.URL sUrl = ClassLoader.getSystemResource("com/evdevel/ui/images/Play16.png"); //$NON-NLS-1$
			putValue("TINY_ICON", new ImageIcon(sUrl)); //$NON-NLS-1$

			putValue(Action.NAME, Message.Arg(resourceBundle, "s.t")); //$NON-NLS-1$
			putValue(Action.SHORT_DESCRIPTION, Message.Arg(resourceBundle, "s.d")); //$NON-NLS-1$
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0));
		}

		public void actionPerformed(ActionEvent e)
		{
			if (!AbstractApplication.HasRight(6))
			{
				showNoRightsWarning();
				return;
			}
			
			// OpenUpdateWizard ignores its event, so null is enough; its busy and pending checks
			// still apply after the right check here.
			new OpenUpdateWizard().actionPerformed(null);
		}
	}		



	
	
	/**
	 * Shows a license type dialog
	 * 
	 */
	private static class ChangeTrialType extends AbstractAction
	{
		private boolean mProjectLoad;
		
		ChangeTrialType(boolean projectLoad)
		{
			putValue(Action.NAME, Message.Arg(AbstractApplication.getResourceBundle(),
					"trial.type") + "..."); //$NON-NLS-1$ //$NON-NLS-2$
			
			putValue(Action.SHORT_DESCRIPTION,
					Message.Arg(AbstractApplication.getResourceBundle(),
							"trial.type")); //$NON-NLS-1$

			mProjectLoad = projectLoad;
		}

		public void actionPerformed(ActionEvent e)
		{
			new com.evdevel.registration.ChangeTrialType(
				"com/evdevel/ui/images/trial-alm.png", //$NON-NLS-1$
				LicenseManager.getUserName(),
				mProjectLoad,
				LicenseManager.isAltLicensePath())
			{
				public void DoChangeTrialType()
				{
					setVisible(false);

					// The dialog is already hidden; when the type did not change nothing is
					// reloaded.
					if (this.GetInitTrialType() == this.GetTrialType())
						return;
						
					// Updates stay disallowed while the license is reloaded and the title
					// refreshed, and are allowed again afterwards.
					LicenseManager.setUpdateAllowed(false);						
						LicenseManager.reloadLicense();

						// This class is static, so the running window is reached through the
						// shared instance, which must be a UserInterface.
						UserInterface ui = (UserInterface)UserInterface.instance;
						ui.SetTitle(ui.getProject(), -1);							
						LicenseManager.setUpdateAllowed(true);
					}
				
				public void DoOrder()
				{
					UserInterface.OpenPurchaseURL();
				}

				public void DoRegister()
				{
					// 1st close window
					setVisible(false);

					// 2nd launch
					RegisterDialog dlg = new RegisterDialog(GetFrame());
					dlg.getRegisterAction().actionPerformed(null);

					// 3rd you are done
					setVisible(false);
				}	

				public void DoFree()
				{
					setVisible(false);
					RegisterFreeLicense rfl = new RegisterFreeLicense();
					if (rfl.GetFreeLicense())
					{
						int n = 0;
						
						// Only -5, -4, -3 and -2 are treated as errors; any other result, zero
						// included, is handled as success and the license is reloaded.
						switch (LicenseManager.checkFreeLicense(AbstractApplication.GetDefaultProxySettings()))
						{
						case -5:
							JOptionPane.showMessageDialog(
									GetFrame(),
									resourceBundle.getString("proxyauth1"),
									resourceBundle.getString("error"),
									JOptionPane.ERROR_MESSAGE);
							break;
							
						case -4:
							JOptionPane.showMessageDialog(GetFrame(),	
									resourceBundle.getString("getlic.err.download"));
							break;
							
						case -3:
							// The proxy hint is appended only when the default proxy needs
							// authentication.
							String appendMsg = Application.GetDefaultProxySettings().needsAuth() ? 
									"\n" +
									resourceBundle.getString("reg.proxy.senderror.info") 
									: ""; //$NON-NLS-1$
							
							JOptionPane.showMessageDialog(
								GetFrame(),	
								resourceBundle.getString("getlic.err.download") + 
								appendMsg,
								resourceBundle.getString("error"),
								JOptionPane.ERROR_MESSAGE);
							break;
							
						case -2:
							JOptionPane.showMessageDialog(
									GetFrame(),	
									resourceBundle.getString("getlic.err.id"),
									resourceBundle.getString("error"),
									JOptionPane.ERROR_MESSAGE);
							break;
							
						default:
							LicenseManager.setLicenseKey("");
							LicenseManager.reloadLicense();
							AboutBox dlg = new AboutBox();
							dlg.showAbout(Message.Arg(resourceBundle, "getlic.ok.title"), 
									Message.Arg(resourceBundle, "getlic.ok.msg"));
							break;
						}
					}
				}
			};
		}
	}
}
