package com.evdevel.linkmanager.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.LicenseManager;
import com.evdevel.linkmanager.emailtemplates.EditContactDetails;
import com.evdevel.linkmanager.ui.wizard.project.ProjectSettings;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.AddressBookDialog;
import com.evdevel.ui.FtpProfilesBookDialog;
import com.evdevel.ui.SystemPreferencesDialog;
import com.evdevel.ui.WrapLayout;
import com.evdevel.ui.contexthelp.IContextHelpListener;
import com.evdevel.ui.profiles.AccessGroupManager;
import com.evdevel.ui.util.IconSet;
import com.evdevel.util.IMacOSXHandlersImpl;
import com.evdevel.util.Message;
import com.evdevel.util.SingleBevelBorder;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.help.BadIDException;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class UserInterface extends AbstractUserInterface implements IMacOSXHandlersImpl,
		IContextHelpListener
{
	/**
	 * The resource bundle for the user interface
	 */
	public final static ResourceBundle resourceBundle = Application.getResourceBundle();

	/**
	 * The path to the file with information about the new features displayed in the current version
	 */
	public static String featuresPath = "com/evdevel/linkmanager/features/features.xml";

	private JMenu helpMenu;

	/**
	 * Static, so it needs no enclosing UserInterface instance. It only reads the static
	 * resourceBundle.
	 */
	private static class ShowSEAction extends AbstractAction
	{
		public ShowSEAction()
		{
			putValue(NAME, Message.Arg(resourceBundle, "se.update.title") + "...");
		}

		public void actionPerformed(ActionEvent event)
		{
			SearchEngineUpdates.ShowSearchEngineUpdates();
		}
	}

	class AssistantAction extends AbstractAction
	{
		public AssistantAction()
		{
			putValue(Action.NAME, getMessage("assistant"));
			putValue(Action.SHORT_DESCRIPTION, getMessage("assistant"));
			putValue(Action.SMALL_ICON, loadIcon("com/evdevel/ui/images/assistant.png"));
			putValue("TINY_ICON", loadIcon("com/evdevel/ui/images/assistant16.png"));
			// F1 works only through the help menu item. A JButton ignores ACCELERATOR_KEY, so the
			// toolbar button has no shortcut.
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
		}

		public void actionPerformed(ActionEvent e)
		{
			ShowAssistant();
		}
	}

	private class FTPBookAction extends AbstractAction
	{
		FTPBookAction()
		{
			super();
			putValue(NAME, Message.Arg(resourceBundle, "ftpbook.button"));
			putValue(SHORT_DESCRIPTION, Message.Arg(resourceBundle, "ftpbook.tooltip"));
			// ImageIcon(URL) throws NullPointerException when the resource is missing, so a
			// missing image fails while the menu or toolbar is being built.
			putValue(SMALL_ICON, new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/ftp-book-ftp24x24.png")));
			putValue("TINY_ICON", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/ftp-book-ftp16x16.png")));
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F,
					InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
		}

		public void actionPerformed(ActionEvent ae)
		{
			new FtpProfilesBookDialog(getHelpDialog()).showDialog(GetFrame());
		}
	}

	private class AddressBookAction extends AbstractAction
	{
		AddressBookAction()
		{
			super();
			putValue(NAME, Message.Arg(resourceBundle, "addressbook.button"));
			putValue(SHORT_DESCRIPTION, Message.Arg(resourceBundle, "addressbook.tooltip"));
			putValue(SMALL_ICON, new ImageIcon(ClassLoader.
					getSystemResource("com/evdevel/ui/images/addressbook.png")));
			putValue("TINY_ICON", new ImageIcon(ClassLoader.
					getSystemResource("com/evdevel/ui/images/addressbook16.png")));
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_A,
					InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
		}

		public void actionPerformed(ActionEvent ae)
		{
			new AddressBookDialog(getHelpDialog()).showDialog(GetFrame());
		}
	}

	private JMenu createOptionsMenu()
	{
		JMenu thisMenu = new JMenu(Message.Arg(Application.getResourceBundle(), "options.menu"));

		Action action = new OpenPrefsAction();
		JMenuItem item = new JMenuItem(action);
		// TINY_ICON must hold an ImageIcon here, or this cast throws ClassCastException.
		item.setIcon((ImageIcon)action.getValue("TINY_ICON"));
		thisMenu.add(item);

		AbstractAction abAction = new AddressBookAction();
		item = new JMenuItem(abAction);
		item.setIcon((ImageIcon)abAction.getValue("TINY_ICON"));
		thisMenu.add(item);

		AbstractAction ftpBookAction = new FTPBookAction();
		item = new JMenuItem(ftpBookAction);
		item.setIcon((ImageIcon)ftpBookAction.getValue("TINY_ICON"));
		thisMenu.add(item);

		final JMenu headersMenu = new JMenu(Message.Arg(resourceBundle, "headers.footers"));
        this.configureMenuMargin(headersMenu);
		URL iconURL = ClassLoader.getSystemResource("com/evdevel/ui/images/headerfooter.png");
		headersMenu.setIcon(new ImageIcon(iconURL));
		thisMenu.add(headersMenu);

		headersMenu.addMenuListener(new MenuListener()
		{
			public void menuCanceled(MenuEvent event)
			{
			}

			/**
			 * Populates the headers and footers menu.
			 */
			public void menuSelected(MenuEvent event)
			{
				// Filled anew on every open, so it always reflects the project current at that
				// moment.
				populateHeadersFootersMenu(headersMenu, currentProject);
			}

			public void menuDeselected(MenuEvent event)
			{
			}
		});

		thisMenu.addSeparator();

		JMenuItem linkPageTemplatesItem = new JMenuItem(Message.Arg(Application.getResourceBundle(),
				"manage.linkpage.htm") + "...");
		linkPageTemplatesItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent arg0)
			{
				// Managing link page templates needs a Professional or higher license. Lower
				// licenses only see the not-available message.
				if (!LicenseManager.isProfessionalOrHigher())
				{
					DisplayFeatureNotAvailableMessage();
					return;
				}
				LinkPageHTMLTemplateManager linkPageHtmlTemplates = new LinkPageHTMLTemplateManager();
			}
		});
		linkPageTemplatesItem.setIcon(UserInterface.transparentIcon);
		thisMenu.add(linkPageTemplatesItem);

		JMenuItem categoriesOptions = new JMenuItem(Message.Arg(Application.getResourceBundle(), "manage.linkcat") + "...");
		categoriesOptions.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				new LinkCategoryManager(getProject(), null).Show();
			}
		});
		categoriesOptions.setIcon(UserInterface.transparentIcon);
		thisMenu.add(categoriesOptions);

		JMenuItem agOptions = new JMenuItem(Message.Arg(AbstractApplication.getResourceBundle(), "accessgroup.manager") + "...");
		agOptions.setIcon(UserInterface.transparentIcon);
		agOptions.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent arg0)
			{
				if (isProfileManagerAllowed())
				{
					showNoRightsWarning();
					return;
				}
				else if (AbstractApplication.GetUserAccessGroup().GetId() != 0)
				{
					JOptionPane.showMessageDialog(GetFrame(),
                            Message.Arg(AbstractApplication.getResourceBundle(), "accessgroup.cannot.edit"),
                            Message.Arg(AbstractApplication.getResourceBundle(), "warning"),
                            JOptionPane.WARNING_MESSAGE);
					return;
				}

				AccessGroupManager agManager = new AccessGroupManager();
			}
		});
		thisMenu.add(agOptions);

		final JMenuItem proxyManagerMenuItem = new JMenuItem(Message.Arg(
				AbstractApplication.getResourceBundle(), "manage.proxies") + "...");
		proxyManagerMenuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				ShowProxyManager();
			}
		});
		proxyManagerMenuItem.setIcon(UserInterface.transparentIcon);
		thisMenu.add(proxyManagerMenuItem);

		this.addBrowserManagerMenuItem(thisMenu);

        thisMenu.addSeparator();

		createLayoutMenu(thisMenu);

		final JMenu userMenu = new JMenu(Message.Arg(resourceBundle, "user.profiles"));
        this.configureMenuMargin(userMenu);
		userMenu.setIcon(UserInterface.transparentIcon);
		thisMenu.add(userMenu);

		userMenu.addMenuListener(new MenuListener()
		{
			public void menuSelected(MenuEvent event)
			{
				// Filled anew on every open, so the profile list is never stale.
				populateProfileMenu(userMenu);
			}

			public void menuDeselected(MenuEvent event)
			{
			}

			public void menuCanceled(MenuEvent event)
			{
			}
		});

		thisMenu.addSeparator();

		// User contact details -------------------------------

		final JMenuItem contactDetails = new JMenuItem(Message.Arg(Application.getResourceBundle(),
				"contact.details") + "...");
		contactDetails.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent arg0)
			{
				// Same dialog as DisplayContactEmailPrefs, which differs only in the second
				// argument (1 there, 0 here).
				new EditContactDetails(GetFrame(), 0);
			}
		});
		contactDetails.setIcon(UserInterface.transparentIcon);
		thisMenu.add(contactDetails);

		thisMenu.addSeparator();
		
		final JMenuItem item_SEEP = new JMenuItem(getMessage("se.extra.parameters"));
		item_SEEP.setIcon(UserInterface.transparentIcon);
		item_SEEP.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent arg0)
			{
				new SearchEngineQueryEditor();
			}
		});
		thisMenu.add(item_SEEP);
		
		return thisMenu;
	}

	public void DisplayContactEmailPrefs()
	{
		new EditContactDetails(GetFrame(), 1);
	}

	/**
	 * Builds the help menu.
	 * 
	 * @return the built help menu
	 */
	private JMenu createHelpMenu()
	{
		// The help menu is titled with the edition name, not a fixed "Help" label.
		helpMenu = new JMenu(editionName);

		Action assistantAction = new AssistantAction();
		// Cast to Icon rather than ImageIcon, because the value comes from loadIcon.
		helpMenu.add(assistantAction).setIcon((Icon)assistantAction.getValue("TINY_ICON"));

		JMenuItem item;
		Action helpAction = new HelpAction();
		item = new JMenuItem(helpAction);
		item.setIcon((ImageIcon)helpAction.getValue("TINY_ICON"));

		helpMenu.add(item);
		
		item = new JMenuItem(Message.Arg(Application.getResourceBundle(), "dynamic.help"));
		item.setIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/info16.png")));
		item.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				showContextHelp();
			}
		});
		helpMenu.add(item);
		
		item = new JMenuItem(Message.Arg(AbstractApplication.getResourceBundle(), "what.is.new") + "...");
		item.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				showFeatures();
			}
		});
		item.setIcon(UserInterface.transparentIcon);
		helpMenu.add(item);
		helpMenu.addSeparator();
		
		// The dialog is created when the menu is built and gets the project current at that
		// moment. UpdateHelpMenu creates a fresh one.
		final ErrorReportingDialog bugreportDialog = new ErrorReportingDialog(getProject(), this);
		item = new JMenuItem(bugreportDialog.getAction());
		item.setIcon(UserInterface.transparentIcon);
		helpMenu.add(item);

		final JMenuItem showSystemProperties = new JMenuItem(getMessage("system.props.title") + "...",
				UserInterface.transparentIcon);
		showSystemProperties.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				new SystemPreferencesDialog();
			}
		});
		helpMenu.add(showSystemProperties);

		helpMenu.addSeparator();
		// Evaluation builds get Purchase, and non-evaluation builds below Enterprise get Upgrade.
		// Enterprise or higher non-evaluation builds get neither entry.
		if (LicenseManager.isEvaluation())
		{
			// Purchase menu
			JMenuItem miPurchase = new JMenuItem(Message.Arg(AbstractApplication.getResourceBundle(),
					"trial.purchase"));
			miPurchase.setIcon(IconSet.purchaseIcon);
			miPurchase.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					UserInterface.OpenPurchaseURL();
				}
			});
			helpMenu.add(miPurchase);
		}
		else if (!LicenseManager.isEnterpriseOrHigher())
		{
			// Upgrade menu
			JMenuItem miUpgrade = new JMenuItem(Message.Arg(AbstractApplication.getResourceBundle(),
					"upgrade.license"));
			miUpgrade.setIcon(IconSet.purchaseIcon);
			miUpgrade.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					UserInterface.OpenUpgradeURL();
				}
			});
			helpMenu.add(miUpgrade);
		}
		

		RegisterDialog registerDialog = new RegisterDialog(GetFrame());
		JMenuItem registerMenuItem = new JMenuItem(registerDialog.getRegisterAction());
		registerMenuItem.setIcon(IconSet.registerIcon);
		helpMenu.add(registerMenuItem);

		// A second register entry, for the server, appears only with remote database access. Its
		// mnemonic is S.
		if (AbstractApplication.IsRemoteDatabaseAccess())
		{
			RegisterDialog registerServerDialog = new RegisterDialog(GetFrame(), true);
			JMenuItem rsItem = new JMenuItem(registerServerDialog.getRegisterAction());
			rsItem.setMnemonic(KeyEvent.VK_S);
			rsItem.setIcon(IconSet.registerIcon);
			helpMenu.add(rsItem);
		}

		if (LicenseManager.isEvaluation())
		{
			item = new JMenuItem(new ChangeTrialType(false));
			item.setIcon(transparentIcon);
			helpMenu.add(item);
		}
		else
		{
			// Offered only to non-free licenses, and only when an evaluation is offered or the
			// license is below Enterprise without navigation enabled.
			if (!LicenseManager.isFree() && (LicenseManager.isEvaluationOffered() ||
					(!LicenseManager.isEnterpriseOrHigher() && !LicenseManager.isNavigationEnabled())))
			{
				item = new JMenuItem(new EvaluateEnterprisePro());
				item.setIcon(transparentIcon);
				helpMenu.add(item);
			}
		}

		helpMenu.addSeparator();
		item = new JMenuItem(new ShowSEAction());
		item.setIcon(transparentIcon);
		helpMenu.add(item);

		final AboutBox aboutBox = new AboutBox(this);
		item = new JMenuItem(aboutBox.getAction());
		item.setIcon(UserInterface.transparentIcon);
		helpMenu.add(item);

		return helpMenu;
	}

	public void UpdateHelpMenu()
	{
		// Remove the old menu before createHelpMenu runs, because that call overwrites the
		// helpMenu field and the old menu could no longer be reached. The rebuilt menu is
		// appended, so it always ends up last in the menu bar.
		menuBar.remove(helpMenu);
		createHelpMenu();
		menuBar.add(helpMenu);
		// Setting the same menu bar again makes the frame pick up the changed bar.
		frame.setJMenuBar(menuBar);
	}

	private JPanel bottomPanel;

	private Action newProjectAction;
	private Action deleteProjectAction;
	private Action duplicateProjectAction;
	private Action copyAction;
	private Action projectSettingsAction2;

	private JMenuBar menuBar;

	/**
	 * The <code>HelpReport</code> object, responsible for displaying help in "Help" tab
	 */
	HelpReport helpReport;

	/**
	 * Builds the panel holding the toolbars
	 */
	private JPanel createToolBarPanel()
	{
		JToolBar assistantToolbar = new JToolBar();
		assistantToolbar.setFloatable(false);
		assistantToolbar.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

		// bottomPanel is replaced on every call. The field holds only the latest panel.
		bottomPanel = new JPanel(new WrapLayout(FlowLayout.LEFT));
		bottomPanel.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 0));

		assistantToolbar.add(createToolButton(new AssistantAction()));
		assistantToolbar.addSeparator();
		bottomPanel.add(assistantToolbar);

		JToolBar fileToolbar = new JToolBar();
		fileToolbar.setFloatable(false);
		fileToolbar.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

		populateToolBar(fileToolbar);
		fileToolbar.addSeparator();

		bottomPanel.add(fileToolbar);

		// Initialize the project toolbar ----------------------
		JToolBar projectToolbar = new JToolBar();
		projectToolbar.setFloatable(false);
		projectToolbar.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

		// Each action is created only when its field is still null, so repeated calls share the
		// same action instances.
		if (newProjectAction == null)
			newProjectAction = new NewProjectAction();
		projectToolbar.add(createToolButton(newProjectAction));

		if (deleteProjectAction == null)
			deleteProjectAction = new DeleteProjectAction();
		projectToolbar.add(createToolButton(deleteProjectAction));

		if (duplicateProjectAction == null)
			duplicateProjectAction = new DuplicateProjectAction();
		projectToolbar.add(createToolButton(duplicateProjectAction));

		if (copyAction == null)
			copyAction = new ResetProjectAction();
		JButton projReset = createToolButton(copyAction);
		// Overrides the action's SMALL_ICON with its TINY_ICON, so this one button shows a
		// different icon than its neighbours.
		projReset.setIcon((ImageIcon)copyAction.getValue("TINY_ICON"));
		projectToolbar.add(projReset);
		
		// This action is bound to the project current at its first creation, and later calls keep
		// that same project.
		if (projectSettingsAction2 == null)
			projectSettingsAction2 = new ProjectSettings(getProject());
		
		projectToolbar.add(createToolButton(projectSettingsAction2));

		projectToolbar.addSeparator();
		bottomPanel.add(projectToolbar);
		
		// Initialize the report toolbar 
		JToolBar reportToolbar = new JToolBar();
		reportToolbar.setFloatable(false);
		reportToolbar.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

		populateReportToolBar(reportToolbar);

		bottomPanel.add(reportToolbar);

		// Initialize the options toolbar 
		JToolBar optionsToolbar = new JToolBar();
		optionsToolbar.setFloatable(false);
		optionsToolbar.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		optionsToolbar.addSeparator();

		// add task scheduler button
		optionsToolbar.add(createToolButton(new ScheduleDialogAction()));

		// add preferences button
		optionsToolbar.add(createToolButton(new OpenPrefsAction()));

		// add log button
		optionsToolbar.add(createToolButton(new ViewLogAction()));

		// add address book
		optionsToolbar.add(createToolButton(new AddressBookAction()));
		
		// add ftp  book
		optionsToolbar.add(createToolButton(new FTPBookAction()));
		
		// add user notes
		optionsToolbar.add(createToolButton(new ShowUserNotesDialogAction()));
		
		// website optimisations
		optionsToolbar.add(createToolButton(new WebsiteOptimizationAction()));
		
		// add help button
		optionsToolbar.add(createToolButton(new HelpAction()));
		
		bottomPanel.add(optionsToolbar);

		return bottomPanel;
	}

	/**
	 * Builds a flat, icon-only toolbar button. ButtonHoverListener raises it on hover and flattens
	 * it again on exit.
	 */
	private JButton createToolButton(Action action)
	{
		JButton button = new JButton(action);
		// Toolbar buttons show only their icon
		button.setText(null);
		// Not focusable, so clicking a toolbar button does not take focus away from the current
		// component.
		button.setFocusable(false);
		button.setContentAreaFilled(false);
		button.addMouseListener(new ButtonHoverListener());
		setButtonBorder(button, true);
		button.setMargin(getDefaultInsets());
		button.revalidate();
		return button;
	}

	/**
	 * Flat uses an empty border with 5,4,3,4 padding. Raised uses a bevel with 4,3,2,3 padding,
	 * one pixel less on every side.
	 */
	private void setButtonBorder(JButton button, boolean flat)
	{
		if (flat)
			button.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createEmptyBorder(),
					BorderFactory.createEmptyBorder(5, 4, 3, 4)));
		else
			button.setBorder(BorderFactory.createCompoundBorder(SingleBevelBorder.CreateRaised(),
					BorderFactory.createEmptyBorder(4, 3, 2, 3)));

		button.setMargin(getDefaultInsets());
	}

	/**
	 * Returns both buttons to the flat border whenever the popup closes or is cancelled. Opening
	 * the popup changes nothing.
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

		public void popupMenuCanceled(PopupMenuEvent e)
		{
			setButtonBorder(firstButton, true);
			setButtonBorder(secondButton, true);
		}

		public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
		{
			setButtonBorder(firstButton, true);
			setButtonBorder(secondButton, true);
		}

		public void popupMenuWillBecomeVisible(PopupMenuEvent e)
		{
		}
	}

	class ButtonHoverListener extends MouseAdapter
	{
		@Override
		public void mouseEntered(MouseEvent e)
		{
			// The cast holds because this listener is only attached by createToolButton, which
			// always passes a JButton.
			JButton button = (JButton)e.getComponent();
			// Disabled buttons never get the raised border. Exit always flattens, so no button
			// stays raised.
			if (button.isEnabled())
				setButtonBorder(button, false);
		}

		@Override
		public void mouseExited(MouseEvent e)
		{
			JButton button = (JButton)e.getComponent();
			setButtonBorder(button, true);
		}
	}

	class OpenPrefsAction extends AbstractAction
	{
		public OpenPrefsAction()
		{
			URL iconURL = ClassLoader.getSystemResource("com/evdevel/ui/images/prefs.png");
			putValue(Action.SMALL_ICON, new ImageIcon(iconURL));
			iconURL = ClassLoader.getSystemResource("com/evdevel/ui/images/prefs16.png");
			putValue("TINY_ICON", new ImageIcon(iconURL));
			putValue(Action.NAME, Message.Arg(resourceBundle, "prefs.button"));
			putValue(Action.SHORT_DESCRIPTION, Message.Arg(resourceBundle, "prefs.tooltip"));
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_P,
					InputEvent.CTRL_MASK));
			// Mnemonic and accelerator both use P. The accelerator needs Ctrl.
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_P);
		}

		public void actionPerformed(ActionEvent e)
		{
			showPreferencesDialog();
		}
	}

	/**
	 * Closing the main window quits the whole application.
	 */
	class WindowCloseListener extends WindowAdapter
	{
		@Override
		public void windowClosing(WindowEvent e)
		{
			QuitApplication();
		}
	}

	//
	// Tab Reports --------------------------------------------------------------------------------
	//

	/**
	 * Display the "Help" tab and switch to it
	 * <p/>
	 * Show the help tab with the default topic
	 */
	private void showDefaultHelpTab()
	{
		ShowHelpTab(null);
	}

	/**
	 * Display the "Help" tab and switch to it Show the help tab with a specific topic id
	 * 
	 * @param itemId
	 *           the id of the topic where to navigate
	 */
	public void ShowHelpTab(String itemId)
	{
		// Create the help report on first use
		if (helpReport == null)
		{
			// The report is registered with the project current at its first creation only.
			helpReport = new HelpReport(getProject());
			getProject().registerReport(helpReport);
		}

		AddReportToUI(helpReport);

		// Navigate to the requested topic
		if (itemId == null)
			return;

		try
		{
			helpReport.getHelpViewer().setCurrentID(itemId);
		}
		catch (BadIDException e)
		{
			AbstractApplication.logMessage(Level.SEVERE, Message.Arg(resourceBundle,
					"help.itemnotfound"), e);
		}
	}

	/**
	 * Exact title match only, never prefix.
	 */
	private int findTabIndex(String tabTitle)
	{
		return GetIndexForTitle(tabTitle, false);
	}

	/**
	 * Returns the index of the tab it finds with the specified title. If the searchFirstLetters
	 * parameter is true, than the comparison is made only with the first letters of the tab's title
	 * and those specified by the searchedTitle parameter
	 * 
	 * @param searchedTitle
	 *           the title to search for
	 * @param searchFirstLetters
	 *           if this parameter is true, then the comparison is made only with the first letters
	 *           of the searched title and the titles of the tabs
	 * @return the index of the searched tab
	 */
	public int GetIndexForTitle(String searchedTitle, boolean searchFirstLetters)
	{
		// Returns the first matching index, or -1 when nothing matches or there are no tabs. With
		// prefix search an empty title matches tab 0, and a null title throws
		// NullPointerException. With exact search a null title just gives -1.
		for (int i = 0; i < reportTabs.getTabCount(); i++)
		{
			String tabTitle = reportTabs.getTitleAt(i);

			if (searchFirstLetters)
			{
				if (tabTitle.startsWith(searchedTitle))
					return i;
			}
			else if (tabTitle.equals(searchedTitle))
				return i;
		}

		return -1;
	}

}
