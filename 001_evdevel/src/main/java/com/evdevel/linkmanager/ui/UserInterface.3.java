package com.evdevel.linkmanager.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.ApplicationStorage;
import com.evdevel.ConfigurationException;
import com.evdevel.keywordanalyzer.KeywordAnalysisOption;
import com.evdevel.keywordanalyzer.Website;
import com.evdevel.keywordanalyzer.WebsiteAnalysisWindow;
import com.evdevel.keywordanalyzer.WebsiteURL;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.LicenseManager;
import com.evdevel.linkmanager.LinkManager;
import com.evdevel.linkmanager.db.Keyword;
import com.evdevel.linkmanager.prefs.ApplicationOption;
import com.evdevel.linkmanager.prefs.EmailPreferences;
import com.evdevel.linkmanager.prefs.PerformancePrefs;
import com.evdevel.linkmanager.prefs.ReportPrefsPanel;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.project.ProjectStorage;
import com.evdevel.linkmanager.ui.category.CategoryManager;
import com.evdevel.linkmanager.ui.projectmanager.ProjectManagerDialog;
import com.evdevel.linkmanager.ui.wizard.project.ProjectSettings;
import com.evdevel.project.ProjectDbReaderTask;
import com.evdevel.projectimportexport.XMLImport;
import com.evdevel.projectimportexport.XmlProjectExporter;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.FtpSettingsPanel;
import com.evdevel.ui.contexthelp.IContextHelpListener;
import com.evdevel.ui.proxies.ProxyPreferences;
import com.evdevel.util.IMacOSXHandlersImpl;
import com.evdevel.util.Message;
import com.evdevel.util.UserProfile;
import com.evdevel.util.SystemInfo;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.prefs.Preferences;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class UserInterface extends AbstractUserInterface implements IMacOSXHandlersImpl, IContextHelpListener {
	/**
	 * Static and assigned only when the preferences dialog is first built. The else branch at 282
	 * relies on a non-null dialog implying this is set.
	 */
	private static ApplicationOption applicationOption = null;
	private Action importAction = null;
	private Action newProjectAction = null;
	private Action deleteProjectAction = null;
	private Action duplicateProjectAction = null;
	private Action copyAction = null;
	private Action pasteAction = null;
	private Action deleteAction = null;
	private Action reportManagerAction = null;
	private Action projectSettingsAction2 = null;
	private JSplitPane mainSplit = null;
	public static String featuresPath = "com/evdevel/linkmanager/features/features.xml";
	private JSplitPane contextHelpSplit;

	class DeleteProjectAction extends AbstractAction {
		public DeleteProjectAction() {
			putValue(Action.NAME, Message.Arg(resourceBundle,"delete.project"));
			putValue(Action.SHORT_DESCRIPTION, Message.Arg(resourceBundle,"delete.project"));
			putValue(Action.SMALL_ICON, new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/delete.png")));
		}

		public void actionPerformed(ActionEvent e) {
			// The rights check comes before the unsaved-changes check, so a user without the right
			// gets the warning whatever the project state.
			if(!AbstractApplication.HasRight(4)) {
				AbstractUserInterface.showNoRightsWarning();
				return;
			}
			// With unsaved changes the delete returns without any message.
			if (getProject().hasUnsavedChanges())	return;
			getProject().deleteProject();
		}
	}

	/**
	 * Starts an XML import into the current project.
	 *
	 */
	class ImportProjectFromXMLAction extends AbstractAction {
		public ImportProjectFromXMLAction() {
			putValue(Action.NAME, AbstractUserInterface.getMessage("project.xml.import"));
			putValue(Action.SHORT_DESCRIPTION, AbstractUserInterface.getMessage("project.xml.import"));
		}
		public void actionPerformed(ActionEvent e) {
			if (!LicenseManager.isStandardOrHigher()) {
				DisplayFeatureNotAvailableMessage();
				return;
			}
			// Import needs all three rights. The license check runs first, so an unlicensed user
			// sees the feature message even without rights.
			if(AbstractApplication.HasRight(5) && AbstractApplication.HasRight(4) && AbstractApplication.HasRight(3)) {
				XMLImport xImport = new XMLImport(getProject(),GetFrame());
				xImport.chooseAndImportFiles();
			} else {
				AbstractUserInterface.showNoRightsWarning();
			}
		}
	}
	
	/**
	 * Exports the current project as XML.
	 *
	 */
	class ExportProjectToXMLAction extends AbstractAction {
		public ExportProjectToXMLAction() {
			putValue(Action.NAME, AbstractUserInterface.getMessage("project.xml.export"));
			putValue(Action.SHORT_DESCRIPTION, AbstractUserInterface.getMessage("project.xml.export"));
		}
		/**
		 * Export checks only the license level, not user rights.
		 */
		public void actionPerformed(ActionEvent e) {
			if (!LicenseManager.isStandardOrHigher()) {
				DisplayFeatureNotAvailableMessage();
			} else {
				XmlProjectExporter exporterXML = new XmlProjectExporter(getProject(),GetFrame());
				exporterXML.exportProject();
			}
		}
	}
	
	class QuitAction extends AbstractAction {
		public QuitAction() {
			putValue(Action.NAME, Message.Arg(resourceBundle, "menu.exit"));
			putValue(Action.SHORT_DESCRIPTION, Message.Arg(resourceBundle, "menu.exit"));
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEvent.CTRL_DOWN_MASK));
			// The mnemonic is X while the accelerator is Ctrl+Q.
			putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_X));
		}

		public void actionPerformed(ActionEvent e) {
			QuitApplication();
		}
	}

	class ShowStatuses extends AbstractAction {
		public ShowStatuses() {
			this.putValue(Action.NAME, Message.Arg(
					Application.getMessageBundle(), "status.manager.menu")
					+ "...");
		}

		public void actionPerformed(ActionEvent e) {
			if (!AbstractApplication.HasRight(5)) {
				AbstractUserInterface.showNoRightsWarning();
				return;
			}
			new ContactStatusManager(getProject());
		}
	}

	class ShowCategoriesManager extends AbstractAction {
		public ShowCategoriesManager() {
			this.putValue(Action.NAME, Message.Arg(Application.getMessageBundle(),
					"manage.categories"));
		}

		public void actionPerformed(ActionEvent e) {
			if (!LicenseManager.isStandardOrHigher()) {
				DisplayFeatureNotAvailableMessage();
				return;
			}
			if (!AbstractApplication.HasRight(5)) {
				AbstractUserInterface.showNoRightsWarning();
				return;
			}
			// Categories load on a background task. The dialog is then created through invokeLater
			// so the Swing component is built on the event dispatch thread.
			BackgroundTask bt = new BackgroundTask() {
				public void run() {
					final Vector categories = ((ProjectStorage)getProject().getDatabase()).loadLinkCategoryItems();
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							new CategoryManager(categories, getProject())
									.ShowDialog();
						}
					});

				}
			};
			bt.start();
		}
	}

	
	/**
	 * this action would display the project manager tool
	 *
	 */
	class ProjectManagerAction extends AbstractAction {
		public ProjectManagerAction() {
			putValue(Action.NAME, Message.Arg(resourceBundle, "project.manager"));
			putValue(Action.SMALL_ICON, AbstractUserInterface.transparentIcon);
		}
		public void actionPerformed(ActionEvent e) {
			if (!LicenseManager.isStandardOrHigher()) {
				DisplayFeatureNotAvailableMessage();
				return;
			}
			if (!LicenseManager.isEnterpriseOrHigher()) {
				DisplayFeatureNotAvailableMessage();
				return;
			}
			try {
				new ProjectManagerDialog(GetFrame(), getProject()).Show();
			} catch (ConfigurationException e1) {
				AbstractApplication.logWarning(Level.INFO,"Could not display the project manager",e);
			}
		}
	}
	
	/**
	 * Persists frame position and size, divider locations, the last layout, remembered credentials
	 * and the help dialog state. The application storage writes all come before
	 * Application.SavePrefs().
	 */
	private void saveSettingsOnClose() {
		if (null != helpDialog && helpDialog.isOpen()) {
			helpDialog.saveBounds(Application.GetApplicationStorage());
		}
		// The context help divider is stored only while the help split is the right side of the
		// main split. Otherwise the stored value keeps whatever was saved before.
		if (this.contextHelpSplit.equals(mainSplit.getRightComponent()))	Application.GetApplicationStorage().setInt("ContextHelpDivider", this.contextHelpSplit.getDividerLocation());
		
		Application.GetApplicationStorage().setInt("X", mainFrame.getLocation().x);
		Application.GetApplicationStorage().setInt("Y", mainFrame.getLocation().y);
		
		this.saveWindowState();

		Preferences userPrefs = Preferences.userNodeForPackage(LinkManager.class);
		UserProfile currentUser = AbstractApplication.GetUserProfile();

		if (null != currentUser) {
			// Credentials are written only if a last user name was already kept, or if the encoded
			// password differs from ApplicationStorage.DEFAULT_PASSWORD. A user still on the
			// default password is therefore not remembered unless an entry existed before.
			if (userPrefs.getBoolean("LastUserNameExistsInPrefs", false) || !(currentUser.GetEncPassword().equals(ApplicationStorage.DEFAULT_PASSWORD))) {
				userPrefs.put("LastUserName", currentUser.GetUserName());
				userPrefs.put("LastUserPassword", currentUser.GetEncPassword());
			}
		}
		// A zero width or height falls back to 800 by 600, so the next restoreWindowBounds never
		// sizes the frame to nothing.
		if (mainFrame.getWidth() != 0 && mainFrame.getHeight() != 0) {
			//check for width and height
			Application.GetApplicationStorage().setInt("Width", mainFrame.getWidth());
			Application.GetApplicationStorage().setInt("Height", mainFrame.getHeight());
		} else { //width and/or height is 0, save the defaults
			Application.GetApplicationStorage().setInt("Width", 800);		//setInt to 800 if is 0
			Application.GetApplicationStorage().setInt("Height", 600);		//setInt to 600 if is 0
		}
		
		// save the position of the main divider
		Application.GetApplicationStorage().setInt("UserInterface.DividerHorizontal", mainSplit.getDividerLocation());
		
		// then we remember the last layout
		this.saveLastLayout();
		
		ProgressPanel.refreshProgressTab();
		
		Application.SavePrefs();
		// Help dialog state goes to the node of this runtime class's package. The credentials
		// above go to the LinkManager package node instead.
		Preferences prefs = Preferences.userNodeForPackage(getClass());
		if (null != helpDialog && helpDialog.isOpen()) {
			helpDialog.saveState(prefs);
		}
		getProject().refreshUI();
	}
	
	/**
	 * Opens the preferences with the first performance tab.
	 */
	public void DisplayPreferences(int specifiedOption) {DisplayPreferences(specifiedOption,0);}	
	
	/**
	 * The dialog and its options are built once, on the first call. Later calls reuse them: they
	 * reset the location flag, select the requested performance tab and reload the proxy settings.
	 * The constructor's performanceTab only applies to that first build.
	 */
	public void DisplayPreferences(int specifiedOption,int performanceTab) {
		if (preferencesDialog == null) {
			preferencesDialog = new PrefDialog(currentProject, GetFrame(),resourceBundle,getHelpDialog());
			applicationOption = new ApplicationOption(getProject(),this,preferencesDialog);
			preferencesDialog.AddOption(applicationOption);
			preferencesDialog.AddOption(new EmailPreferences(this));
			preferencesDialog.AddOption(new FtpSettingsPanel());
			preferences = new PerformancePrefs(getProject(),performanceTab);
			preferencesDialog.AddOption(preferences);
			proxySettings = new ProxyPreferences((Project)currentProject);
			preferencesDialog.AddOption(proxySettings);
			preferencesDialog.AddOption(new ReportPrefsPanel(getProject()));
			keywordAnalysisOption = new KeywordAnalysisOption(getProject()); 
			preferencesDialog.AddOption(keywordAnalysisOption);
		} else {
			// Clears the flag from an earlier opening, so a location change that was already
			// handled does not trigger the relocation at 291 again.
			applicationOption.ResetProjectLocationChanged();
			preferences.selectTab(performanceTab);
			proxySettings.reloadSettings();
		}
		preferencesDialog.SetSpecifiedOption(specifiedOption);
		preferencesDialog.ShowDialog();
		
		// On cancel nothing is applied, neither the relocation nor the change notification.
		if (!applicationOption.IsOkPressed()) return;// user did cancel the dialog
	
		// Exactly one of the two branches runs. A changed project location skips
		// fireDatabaseChanged and the layout menu rebuild.
		if (applicationOption.IsProjectLocationChanged()) {
			Application.SetNewProjectLocation();
		}

		if (!applicationOption.IsProjectLocationChanged()) {
			getProject().fireDatabaseChanged(applicationOption.GetSearchEnginesOptionsChanged(), applicationOption.IsQualityRationMethodChanged(),
					keywordAnalysisOption.getUseAnyMetric(), keywordAnalysisOption.getMinimumLettersSet(), 
					keywordAnalysisOption.getDataFolderValid(), keywordAnalysisOption.getDefaultFolderChanged(), keywordAnalysisOption.getShowSuggestions());
			rebuildLayoutMenu();
		}
	}

	
	
	/**
	 * Passes -1 as the option to select.
	 */
	private void showPreferences() {DisplayPreferences(-1);}

	private JMenu createProjectMenu() {
		JMenu projectMenu = new JMenu(Message.Arg(Application.getMessageBundle(), "prj.menu"));

		// These actions are created once and reused whenever the menu is rebuilt. The assignments
		// at 340, 367, 372 and 377 create new actions on every call.
		if (null == newProjectAction)	newProjectAction = new NewProjectAction();
		JMenuItem menuItem = new JMenuItem(newProjectAction);
		menuItem.setIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/newprj16.png")));
		projectMenu.add(menuItem);	
		
		if (null == projectSettingsAction2)	projectSettingsAction2 = new ProjectSettings(getProject());
		JMenuItem menuItem5 = new JMenuItem(projectSettingsAction2);
		menuItem5.setIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/prjset16.png")));
 		projectMenu.add(menuItem5);		
		
		JMenuItem menuItemC = new JMenuItem(Message.Arg(Application.getMessageBundle(), "manage.projectlist"));
		menuItemC.setIcon(transparentIcon);
		menuItemC.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {DisplayProjectList();}
		});
		projectMenu.add(menuItemC);

		JMenuItem menuItem2 = new JMenuItem(new ShowCategoriesManager());
		menuItem2.setIcon(transparentIcon);
		projectMenu.add(menuItem2);
		
		JMenuItem menuItem4 = new JMenuItem(new ShowStatuses());
		menuItem4.setIcon(transparentIcon);
		projectMenu.add(menuItem4);
		
 		projectMenu.add(new TriggerTemplatesManager());
 		
		projectMenu.addSeparator();
		projectMenu.add(new JMenuItem(new ProjectManagerAction()));
		
		importAction = new RenameProjectAction();
		JMenuItem menuItem14 = new JMenuItem(importAction);
		menuItem14.setIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/rename.png")));
		projectMenu.add(menuItem14);
		
		if (null == deleteProjectAction)	deleteProjectAction = new DeleteProjectAction();
  		JMenuItem menuItem10 = new JMenuItem(deleteProjectAction);
 		menuItem10.setIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/delete16.png")));
  		projectMenu.add(menuItem10);		
		
		if (null == duplicateProjectAction)	duplicateProjectAction = new DuplicateProjectAction();
		JMenuItem menuItem4a = new JMenuItem(duplicateProjectAction);
		menuItem4a.setIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/duplicate16.png")));
		projectMenu.add(menuItem4a);
		
		if (null == copyAction)	copyAction = new ResetProjectAction();
		JMenuItem menuItem3 = new JMenuItem(copyAction);
		menuItem3.setIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/reset16.png")));
		projectMenu.add(menuItem3);
		
		projectMenu.addSeparator();
		
		projectMenu.add(new ExportProjectToXMLAction());
		projectMenu.add(new ImportProjectFromXMLAction());
		
		projectMenu.addSeparator();

		this.pasteAction = new AbstractUserInterface.BackupAction();
		JMenuItem menuItem7 = new JMenuItem(this.pasteAction);
		menuItem7.setIcon((ImageIcon)this.pasteAction.getValue("TINY_ICON"));
		projectMenu.add(menuItem7);
		
		this.deleteAction = new AbstractUserInterface.RestoreAction();
		JMenuItem menuItem8 = new JMenuItem(this.deleteAction);
		menuItem8.setIcon((ImageIcon)this.deleteAction.getValue("TINY_ICON"));
		projectMenu.add(menuItem8);
		
		this.reportManagerAction = new AbstractUserInterface.RemoveDataAction();
		JMenuItem menuItem9 = new JMenuItem(this.reportManagerAction);
		menuItem9.setIcon((ImageIcon)this.reportManagerAction.getValue("TINY_ICON"));
		projectMenu.add(menuItem9);
		
		// The quit item is added to this menu only on Windows.
		if (SystemInfo.isWindows()) {
			JMenuItem quitMenuItem = new JMenuItem(new QuitAction());
			projectMenu.addSeparator();
			quitMenuItem.setIcon(transparentIcon);
			projectMenu.add(quitMenuItem);
		}
		return projectMenu;
	}

	/**
	 * Only the stored origin is checked. A coordinate below 0 or beyond the screen size resets to
	 * 0, but an x of 1900 on a 1920-wide screen is kept. The size defaults apply only when nothing
	 * is stored. On a 1920 by 1080 screen they give 1820 by 980 on Windows and 1820 by 950 on
	 * macOS or Linux.
	 */
	private void restoreWindowBounds() {
		final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		int x=Application.GetApplicationStorage().getInt("X", 50);
		int y=Application.GetApplicationStorage().getInt("Y", 50);
		if ((x<0) || (x>screenSize.width)) x=0;
		if ((y<0) || (y>screenSize.height)) y=0;
		
		int dy=100;
		if (SystemInfo.isMac()||SystemInfo.isLinux())	dy=130;
		
		final int width=Application.GetApplicationStorage().getInt("Width",screenSize.width-100);
		final int height=Application.GetApplicationStorage().getInt("Height",screenSize.height-dy);
		
		mainFrame.setLocation(x, y);
		mainFrame.setSize(width, height);

		// Runs after setSize so the layout sees the restored frame size.
		updateLayout();
	}
	
	private JMenu createUpdateMenu() {
		final JMenu updateMenu = new JMenu(Message.Arg(Application.getMessageBundle(),
				"update.menu"));

		JMenuItem menuItem0 = new JMenuItem(startUpdateAction);
		menuItem0.setIcon((ImageIcon) startUpdateAction.getValue("TINY_ICON"));
		updateMenu.add(menuItem0);
		
		toolsMenuItem = new JMenuItem(checkUpdateAction);
		toolsMenuItem.setIcon((ImageIcon) checkUpdateAction.getValue("TINY_ICON"));
		updateMenu.add(toolsMenuItem);
		
		JMenuItem menuItem2 = new JMenuItem(stopAction);
		menuItem2.setIcon((ImageIcon) stopAction.getValue("TINY_ICON"));
		updateMenu.add(menuItem2);
		
		updateMenu.addSeparator();

		JMenuItem menuItem1 = new JMenuItem(aboutAction);
		menuItem1.setIcon((ImageIcon) aboutAction.getValue("TINY_ICON"));
		updateMenu.add(menuItem1);
		
		JMenuItem miFindLinkPartners2 = new JMenuItem(findLinkPartnersAction);
		miFindLinkPartners2.setIcon((ImageIcon) findLinkPartnersAction.getValue("TINY_ICON"));
		updateMenu.add(miFindLinkPartners2);
		
		registerAction = new ImportFromArelis();		
		updateMenu.add(new JMenuItem(registerAction));

		updateMenu.addSeparator();

		JMenuItem menuItema = new JMenuItem(this.firstUpdateAction);
		menuItema.setIcon(transparentIcon);
		updateMenu.add(menuItema);
		
		JMenuItem menuItemb = new JMenuItem(this.firstUpdateForcedAction);
		menuItemb.setIcon(transparentIcon);
		updateMenu.add(menuItemb);
		
		JMenuItem menuItemc = new JMenuItem(this.firstUpdateCountAction);
		menuItemc.setIcon(transparentIcon);
		updateMenu.add(menuItemc);
		
 		updateMenu.addSeparator();
		
  		JMenuItem menuItemd = new JMenuItem(this.closeProjectAction);
 		menuItemd.setIcon(transparentIcon);
  		updateMenu.add(menuItemd);
  		
  		JMenuItem menuIteme = new JMenuItem(this.secondUpdateForcedAction);
 		menuIteme.setIcon(transparentIcon);
  		updateMenu.add(menuIteme);
  		
  		updateMenu.addSeparator();
  		
  		// Each popup action of the project becomes a menu item with the transparent placeholder
  		// icon.
  		AbstractAction [] popupActions = getProject().createPopupActions();
		for (int i=0; i<popupActions.length; i++) {
			JMenuItem popupItem = new JMenuItem(popupActions[i]);
			popupItem.setIcon(transparentIcon);
			updateMenu.add(popupItem);
		}
		
  		final JPopupMenu.Separator popupSeparator = new JPopupMenu.Separator();
		updateMenu.add(popupSeparator);
		
		// getReport(1) must be a ReferrersReport and getReport(0) a DomainInfoReport, or these
		// casts throw ClassCastException while the menu is built.
		final AbstractAction [] refAboutActions = ((ReferrersReport)getProject().getReport(1)).getActions();
		final JMenuItem [] refAboutItems = new JMenuItem[refAboutActions.length];
		for (int i=0; i<refAboutActions.length; i++) {
			refAboutItems[i] = new JMenuItem(refAboutActions[i]);
			refAboutItems[i].setIcon(transparentIcon);
			updateMenu.add(refAboutItems[i]);

		}
  		
  		final JPopupMenu.Separator statusbarSep = new JPopupMenu.Separator();
		updateMenu.add(statusbarSep);
  		
  		final AbstractAction [] domainActions = ((DomainInfoReport)getProject().getReport(0)).getDomainActions();
		final JMenuItem [] domainItems = new JMenuItem[domainActions.length];
		for (int i=0; i<domainActions.length; i++) {
			domainItems[i] = new JMenuItem(domainActions[i]);
			domainItems[i].setIcon(transparentIcon);
			updateMenu.add(domainItems[i]);
		}
  		
  		updateMenu.addSeparator();
  		
  		// Each item state change copies the enabled state from the report actions into their menu
  		// items. Except on macOS, the referrer items follow isModeOne() and the domain items
  		// follow isModeZero(). On macOS they keep their visibility. Each separator is updated
  		// inside its loop, so with an empty action array it keeps its current visibility.
  		updateMenu.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				for (int i=0; i<refAboutItems.length; i++) {
					if (!SystemInfo.isMac())popupSeparator.setVisible(isModeOne());
					
					refAboutItems[i].setEnabled(refAboutActions[i].isEnabled());
					if (!SystemInfo.isMac())refAboutItems[i].setVisible(isModeOne());
				}
				for (int i=0; i<domainItems.length; i++) {
					if (!SystemInfo.isMac())statusbarSep.setVisible(isModeZero());
					
					domainItems[i].setEnabled(domainActions[i].isEnabled());
					if (!SystemInfo.isMac())domainItems[i].setVisible(isModeZero());
				}
			}
  		});
  		
		
		final JMenuItem multipleItem = new JMenuItem(Message.Arg(Application.getMessageBundle(), "update.multi")+ "...");
		multipleItem.setIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/multiple-updates.png")));
		multipleItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Updating multiple projects needs at least the standard license.
				if (!LicenseManager.isStandardOrHigher()) {
					DisplayFeatureNotAvailableMessage();
					return;
				}
				UserInterface.this.UpdateMultipleProjects();
			}
		});
		updateMenu.add(multipleItem);
		return updateMenu;
	}

	private JMenu createToolsMenu() {
		final JMenu toolsMenu = new JMenu(Message.Arg(Application.getMessageBundle(),
				"menu.tools"));
		toolsMenu.add(new OpenProgressAction());
		
		JMenuItem menuItem0 = new JMenuItem(crawlerAction);
		menuItem0.setIcon(loadIcon("com/evdevel/ui/images/crawler16.png"));
		toolsMenu.add(menuItem0);
		
		JMenuItem menuItem2 = new JMenuItem(contactAction);
		menuItem2.setIcon(loadIcon("com/evdevel/ui/images/google-maps16.png"));
		toolsMenu.add(menuItem2);
		
		JMenuItem menuItem4 = new JMenuItem(feedbackAction);
		menuItem4.setIcon(loadIcon("com/evdevel/ui/images/webpage-analyzer16x16.png"));
		toolsMenu.add(menuItem4);
		
		JMenuItem menuItem6 = new JMenuItem(domainQualityAction);
		menuItem6.setIcon(loadIcon("com/evdevel/ui/images/qa16.png"));
		toolsMenu.add(menuItem6);
		
		
		Action viewLogAction = new ViewLogAction();
		JMenuItem viewLogMenuItem = new JMenuItem(viewLogAction);
		viewLogMenuItem.setIcon((ImageIcon) viewLogAction.getValue("TINY_ICON"));
		toolsMenu.add(viewLogMenuItem);
		
		Action userNotesAction = new ShowUserNotesDialogAction();
		JMenuItem userNotesMenuItem = new JMenuItem(userNotesAction);
		userNotesMenuItem.setIcon((ImageIcon) userNotesAction.getValue("TINY_ICON"));
		toolsMenu.add(userNotesMenuItem);
		
  		toolsMenu.add(new ShowLinkPageWizard());
  		JMenuItem webpageAnalyzerMenuItem = new JMenuItem(Message.Arg(Application.getMessageBundle(), "website.optimisation"));
  		webpageAnalyzerMenuItem.setIcon(loadIconFromImages("wo16"));
  		webpageAnalyzerMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Opens the optimisation window without a starting URL and displays it.
				UserInterface.DisplayWebsiteOptimisation(null, true);
			}
  		});
  		toolsMenu.add(webpageAnalyzerMenuItem);
		
		return toolsMenu;
	}
	
	/**
	 * display the keyword optimisation for the project's websites
	 * @return the optimisation window, or null if it was not opened
	 */
	public static ALMKeywordOptimizationUI DisplayWebsiteOptimisation(String url, boolean display) {
		if (!LicenseManager.isStandardOrHigher()) {
			DisplayFeatureNotAvailableMessage();
			return null;
		}
		if (WebsiteAnalysisWindow.isWindowShowing()) {
			WebsiteAnalysisWindow.focusWindow();
		} else {
			final Vector keywordsObjects = ((UserInterface) instance).getProject().getKeywordManager().getKeywords();
			final ArrayList keywordsStrings = new ArrayList();
			// A null keyword list yields an empty list of keyword strings.
			if (null != keywordsObjects) {
				Iterator iterator = keywordsObjects.iterator();
				while (iterator.hasNext()) {
					Keyword key = (Keyword) iterator.next();
					keywordsStrings.add(key.GetKeyword());
				}
			}
			final ArrayList urls = new ArrayList();
			// Fills urls with the domain, a slash and each URL of every website; domain "d" and
			// URL "p" give "d/p". Null websites leave urls empty.
			ProjectDbReaderTask dbReaderTask = new ProjectDbReaderTask() {
				public String getReaderName() {
					return "Website Optimization Website Reader";
				}
				public void runQuery() throws SQLite.Exception, ConfigurationException {
					Website [] websites = ((UserInterface) instance).getProject().getWebsites(this);
					if (websites != null) {
						for (int i=0; i<websites.length; i++) {
							ArrayList list = websites[i].GetURLs();
							for (int j=0; j<list.size(); j++) {
								WebsiteURL websiteURL = (WebsiteURL) list.get(j);
								urls.add(websites[i].GetDomain() + "/" + websiteURL.GetURL());
							}
						}
					}
				}
			};
			Project.runDbReader(((UserInterface) instance).getProject().getDatabase().getConnection(), dbReaderTask);
			ALMKeywordOptimizationUI optimisation = new ALMKeywordOptimizationUI(urls, keywordsStrings, ((UserInterface) instance).getProject(), url, display);
			optimisation.show();
			return optimisation;
		}
		return null;
	}
}
