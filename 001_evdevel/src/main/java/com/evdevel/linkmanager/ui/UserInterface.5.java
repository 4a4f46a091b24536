package com.evdevel.linkmanager.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.db.CachedDatabaseBase;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.LicenseManager;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.linkmanager.ui.sitecrawler.SiteCrawler;
import com.evdevel.linkmanager.ui.wizard.domainquality.DomainQualityAnalyzer;
import com.evdevel.linkmanager.ui.wizard.gmapimporter.GoogleMapsWebpagesImportWizard;
import com.evdevel.linkmanager.ui.wizard.project.ProjectSettings;
import com.evdevel.linkmanager.ui.wizard.report.ReportTemplateStartWizard;
import com.evdevel.linkmanager.ui.wizard.webpageanalyzer.WebpageAnalyzer;
import com.evdevel.project.ProjectActions;
import com.evdevel.registration.FeatureNotAvailable;
import com.evdevel.reporttemplate.AbstractReportTemplate;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.TreePanel;
import com.evdevel.ui.UiUtils;
import com.evdevel.ui.contexthelp.IContextHelpListener;
import com.evdevel.ui.simplereportwizard.SelectNewReportWizardType;
import com.evdevel.ui.util.IconSet;
import com.evdevel.ui.wizard.WizardPage;
import com.evdevel.ui.wizard.report.ReportTemplateStepByStepWizard;
import com.evdevel.util.DomainParser;
import com.evdevel.util.FileUtils;
import com.evdevel.util.IMacOSXHandlersImpl;
import com.evdevel.util.Message;
import com.evdevel.util.SingleBevelBorder;
import com.evdevel.util.SystemInfo;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class UserInterface extends AbstractUserInterface implements IMacOSXHandlersImpl, IContextHelpListener {
	

	/**
	 * Index of the first element of a list.
	 */
	private static final int INDEX_ZERO = 0;

	public static final ResourceBundle resourceBundle = Application.getResourceBundle();

	/** Product web site */

	private static final String WEBSITE_URL = "http://www.vendor.example"; //$NON-NLS-1$

	public static String featuresPath = "com/evdevel/linkmanager/features/features.xml";

	/** Panel holding the project selection combo */
	private JPanel contentPanel;

	/** Combo of project names */
	JComboBox projectCombo;
	private ItemChangeGuard itemGuard;

	
	/** Button placed on the right side of the project combo */
	private JButton helpToggleButton;
	
	private Action firstUpdateAction;

	private Action firstUpdateForcedAction;

	private Action closeProjectAction;

	private Action firstUpdateCountAction;

	private Action secondUpdateForcedAction;

	private Action startUpdateAction;
	/** Action used for stoping the project update */
	private Action stopAction;

	private Action checkUpdateAction;

	private JButton pauseButton;

	private Action reportManagerAction;

	private Action findLinkPartnersAction;

	private Action crawlerAction;

	private Action contactAction;

	private Action feedbackAction;

	private Action domainQualityAction;

	private Action aboutAction;



	

	private void populateToolBar(JToolBar toolBar) {
		// The start action is created once and kept across calls; the other actions below are
		// replaced each time the toolbar is populated.
		if (startUpdateAction == null) {
			startUpdateAction = new StartUpdateAction();
		}

		JButton updateButton = createToolButton(startUpdateAction);

		toolBar.add(updateButton);
		URL arrowUrl = getClass().getClassLoader().getResource("com/evdevel/ui/images/downstart.gif");
		JButton arrowButton = new JButton(new ImageIcon(arrowUrl));
		arrowButton.setFocusable(false);
		arrowButton.setContentAreaFilled(false);
		arrowButton.setToolTipText(Message.Arg(resourceBundle, "downstart.tooltip"));
		setButtonBorder(arrowButton, true);
		arrowButton.setMargin(getDefaultInsets());
		arrowButton.revalidate();
		toolBar.add(arrowButton);

		JPopupMenu popupMenu = new JPopupMenu();

		firstUpdateAction = new FirstUpdateAction();
		firstUpdateForcedAction = new FirstUpdateForcedAction();
		closeProjectAction = new SecondUpdateAction();
		firstUpdateCountAction = new FirstUpdateOnlyCountAction();
		secondUpdateForcedAction = new SecondUpdateForcedAction();

		popupMenu.add(new JMenuItem(firstUpdateAction));
		popupMenu.add(new JMenuItem(firstUpdateForcedAction));
		popupMenu.add(new JMenuItem(firstUpdateCountAction));

		popupMenu.addSeparator();

		findLinkPartnersAction = new FindLinkPartnersSelectionAction(getProject());
		JMenuItem menuItem = new JMenuItem(findLinkPartnersAction);
		menuItem.setIcon((ImageIcon) findLinkPartnersAction.getValue("TINY_ICON"));
		popupMenu.add(menuItem);

		popupMenu.addSeparator();

		popupMenu.add(new JMenuItem(closeProjectAction));

		popupMenu.add(new JMenuItem(secondUpdateForcedAction));

		// Project-specific actions follow a separator after the fixed update entries.
		AbstractAction[] array = getProject().createPopupActions();
		popupMenu.addSeparator();
		for (int i = 0; i < array.length; i++) {
			popupMenu.add(array[i]);
		}

		popupMenu.addPopupMenuListener(new PopupButtonsListener(updateButton, arrowButton));

		// Proxy item 1 must be a ReferrersReport and item 0 a DomainInfoReport; a different order
		// in the project fails here with a ClassCastException.
		ReferrersReport referrersReport = (ReferrersReport) currentProject.getProxyItem(1);
		DomainInfoReport domainInfoReport = (DomainInfoReport) currentProject.getProxyItem(0);
		arrowButton.addActionListener(new DropdownButtonListener(updateButton, arrowButton, referrersReport.getActions(),
				domainInfoReport.getDomainActions(), popupMenu));

		arrowButton.addMouseListener(new ButtonHoverPopupListener(updateButton, arrowButton, popupMenu));

		checkUpdateAction = new PauseAction();
		pauseButton = createToolButton(checkUpdateAction);
		toolBar.add(pauseButton);

		stopAction = new StopAction();
		JButton stopButton = createToolButton(stopAction);
		toolBar.add(stopButton);

		toolBar.addSeparator();
		ContactDetailsNavigator contactDetailsAction = new ContactDetailsNavigator();
		toolBar.add(createToolButton(contactDetailsAction));

		toolBar.add(createToolButton(new AbstractUserInterface.AddBookmark()));
		toolBar.addSeparator();

		aboutAction = new ManuallyAddAction();
		toolBar.add(createToolButton(aboutAction));
		toolBar.add(createToolButton(findLinkPartnersAction));

		crawlerAction = new AbstractAction() {

			public void actionPerformed(ActionEvent e) {
				// Each analysis tool checks the Enterprise licence first and shows the feature
				// dialog instead of opening the tool.
				if (!LicenseManager.isEnterpriseOrHigher()) {
					DisplayFeatureNotAvailableMessage();
					return;
				}
				new SiteCrawler(getProject());

			}
		};
		crawlerAction.putValue(Action.NAME, getMessage("site.crawler"));
		crawlerAction.putValue(Action.SHORT_DESCRIPTION, getMessage("site.crawler"));
		crawlerAction.putValue(Action.SMALL_ICON, loadIcon("com/evdevel/ui/images/crawler.png"));
		toolBar.add(createToolButton(crawlerAction));

		contactAction = new AbstractAction() {

			public void actionPerformed(ActionEvent e) {
				if (!LicenseManager.isEnterpriseOrHigher()) {
					DisplayFeatureNotAvailableMessage();
					return;
				}

				(new GoogleMapsImportListener()).actionPerformed(e);

			}
		};
		contactAction.putValue(Action.NAME, getMessage("google.map.importer"));
		contactAction.putValue(Action.SHORT_DESCRIPTION, getMessage("google.map.importer"));
		contactAction.putValue(Action.SMALL_ICON, loadIcon("com/evdevel/ui/images/google-maps.png"));
		toolBar.add(createToolButton(contactAction));

		feedbackAction = new AbstractAction() {

			public void actionPerformed(ActionEvent arg0) {
				if (!LicenseManager.isEnterpriseOrHigher()) {
					DisplayFeatureNotAvailableMessage();
					return;
				}
				new WebpageAnalyzer(getProject());
			}

		};
		feedbackAction.putValue(Action.NAME, getMessage("page.analyzer"));
		feedbackAction.putValue(Action.SHORT_DESCRIPTION, getMessage("page.analyzer"));
		feedbackAction.putValue(Action.SMALL_ICON, loadIcon("com/evdevel/ui/images/webpage-analyzer.png"));
		toolBar.add(createToolButton(feedbackAction));

		domainQualityAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {

				if (!LicenseManager.isEnterpriseOrHigher()) {
					DisplayFeatureNotAvailableMessage();
					return;
				}
				new DomainQualityAnalyzer(getProject(), null);

			}
		};
		domainQualityAction.putValue(Action.NAME, getMessage("analyze.domains"));
		domainQualityAction.putValue(Action.SHORT_DESCRIPTION, getMessage("analyze.domains"));
		domainQualityAction.putValue(Action.SMALL_ICON, loadIcon("com/evdevel/ui/images/qa24.png"));
		toolBar.add(createToolButton(domainQualityAction));

		toolBar.revalidate();
	}

	private void populateReportToolBar(JToolBar toolBar) {
		ShowNewTemplateWizard action = new ShowNewTemplateWizard(null);
		JButton button = new JButton(action);
		button.setIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/reports.png")));
		button.setText(null);
		button.setFocusable(false);
		button.setContentAreaFilled(false);
		button.setToolTipText(Message.Arg(resourceBundle, "new.report"));
		setButtonBorder(button, true);
		button.addMouseListener(new ButtonHoverListener());
		button.setMargin(getDefaultInsets());
		button.revalidate();
		toolBar.add(button);

		URL arrowUrl = getClass().getClassLoader().getResource("com/evdevel/ui/images/downstart.gif");
		final JButton genButton = new JButton(new ImageIcon(arrowUrl));
		genButton.setFocusable(false);
		genButton.setContentAreaFilled(false);
		genButton.setToolTipText(Message.Arg(resourceBundle, "gen.report"));
		setButtonBorder(genButton, true);
		genButton.setContentAreaFilled(false);
		genButton.setMargin(getDefaultInsets());
		genButton.revalidate();
		toolBar.add(genButton);

		final JPopupMenu popupMenu = new JPopupMenu();
		// Both buttons share the hover popup listener, so hovering either one drives the same
		// report menu.
		button.addMouseListener(new ButtonHoverPopupListener(button, genButton, popupMenu));
		genButton.addMouseListener(new ButtonHoverPopupListener(button, genButton, popupMenu));

		// / popup menu for the generate reports button
		popupMenu.addPopupMenuListener(new PopupMenuListener() {
			public void popupMenuCanceled(PopupMenuEvent e) {
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {

				setButtonBorder(genButton, true);
				setButtonBorder(button, true);
			}

			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				// The menu is rebuilt every time it opens, so it reflects the project's current
				// report items; a null or empty list leaves the menu empty.
				popupMenu.removeAll();
				ArrayList list = getProject().getReportItems();
				if (list != null && list.size() > 0) {
					addPopupReportItems(popupMenu, list, INDEX_ZERO);
				}
			}
		});
		// No report or domain actions are passed; this dropdown only shows the report popup.
		genButton.addActionListener(new DropdownButtonListener(button, genButton, null, null, popupMenu));
	}

	public void ChangeProjectSelection(String selection) {

		ChangeProjectSelection(selection, false);
	}

	public void ChangeProjectSelection(String selection, boolean delete) {

		if (projectCombo == null) {
			return;
		}

		// Events are suspended before the combo is cleared and refilled, so that removing items,
		// adding them and the final setSelectedItem do not reach the item listener and reopen a
		// project. Every path through this method must reach resumeEvents below, or later user
		// selections are ignored.
		itemGuard.suspendEvents();
		projectCombo.removeAllItems();

		// Project results are reloaded with a null database only for a deletion, before the name
		// list is read again.
		if (delete) {
			Application.GetApplicationStorage().loadProjectResults((CachedDatabaseBase) null);
		}

		boolean addTmp = true;

		/*recreate list of projects*/
		final ArrayList list = Application.GetApplicationStorage().getProjectNames(true);

		if (list != null && list.contains(selection))
			addTmp = false;

		for (int i = 0; list != null && i < list.size(); i++) {
			String name = (String) list.get(i);

			projectCombo.addItem(name);
		}

		// The requested name is appended when the stored list lacks it or is null, so
		// setSelectedItem always finds it; with a null list the combo ends up holding only this
		// name.
		if (addTmp) {
			projectCombo.addItem(selection);
		}

		projectCombo.setSelectedItem(selection);

		itemGuard.resumeEvents();

		projectCombo.repaint();
	}

	private static boolean containsProjectName(String projectName) {
		ArrayList list = (ArrayList) Application.GetApplicationStorage().getProjectNameList(true);
		for (Iterator<String> iter = list.iterator(); iter.hasNext();) {
			String prj = iter.next();
			// Names are compared ignoring case, so "Site" and "site" count as the same project.
			if (prj.equalsIgnoreCase(projectName)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Checks that the given project name is a valid name and is not already
	 * used, asking the user for another name until it is. Returns null if the
	 * user cancels.
	 */
	public static String ValidateProjectName(String newName) {
		while (true) {
			boolean invalid = !FileUtils.isValidFileName(newName);
			// Uniqueness is only checked for a valid file name, so the invalid-name message takes
			// priority over the duplicate one.
			boolean duplicate = !invalid && containsProjectName(newName);

			if (!(invalid || duplicate))
				break;

			Object msg = null;

			if (invalid) {
				msg = Message.Arg(Application.getResourceBundle(), "illegal.project.name");
			} else if (duplicate) {
				msg = new Object[]
				{ Message.Arg(Application.getResourceBundle(), "new.prj.name1"),
						Message.Arg(Application.getResourceBundle(), "new.prj.name2") };
			}

			JOptionPane
					.showMessageDialog(GetFrame(), msg, Message.Arg(Application.getResourceBundle(), "warning"), JOptionPane.WARNING_MESSAGE);

			// The input dialog is prefilled with the rejected name, and the loop re-checks
			// whatever comes back; a null return means the user cancelled.
			newName = JOptionPane.showInputDialog(GetFrame(), Message.Arg(Application.getResourceBundle(), "rename.newname"), newName);

			if (newName == null) {
				return null;
			}
		}

		return newName;
	}

	private JPanel getProjectSelectionPanel() {
		// The panel is built once and cached; later calls return the same instance and its
		// existing combo.
		if (contentPanel != null) {
			return contentPanel;
		}
		contentPanel = new JPanel(new GridBagLayout());
		String dataPath = Application.GetApplicationFolder() + "/data";
		File dataFolder = new File(dataPath);
		// The data folder under the application folder is created on first build if it is absent.
		if (!dataFolder.exists()) {
			dataFolder.mkdirs();
		}
		projectCombo = new JCombo();
		projectCombo.setFocusable(false);
		// Filled straight from storage; this list is read without a null check.
		ArrayList list = Application.GetApplicationStorage().getProjectNames(true);
		for (int i = 0; i < list.size(); i++) {
			projectCombo.addItem(list.get(i));
		}
		// The current project is selected before the guard listener is attached, so this first
		// selection does not trigger openProject.
		projectCombo.setSelectedItem(currentProject.getName());
		// Only the SELECTED half of a selection change opens a project; the DESELECTED event for
		// the previous item is ignored, so one user choice opens one project.
		itemGuard = new ItemChangeGuard() {
			public void onItemStateChenged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					getProject().openProject((String) e.getItem());
				}
			}
		};
		projectCombo.addItemListener(itemGuard);
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.insets = new Insets(2, 2, 2, 2);
		JLabel label = new JLabel(Message.Arg(resourceBundle, "prj.menu") + ":");
		contentPanel.add(label, constraints);
		constraints.gridx = 1;
		contentPanel.add(projectCombo, constraints);
		constraints.gridx = 2;
		createHelpToggleButton();
		contentPanel.add(helpToggleButton, constraints);
		contentPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		return contentPanel;
	}

	public JButton GetSelectAllButton(TreePanel treePanel) {
		JButton button = new JButton(new SelectAllTargets(treePanel));
		button.setMargin(getDefaultInsets());
		button.setBorder(BorderFactory.createCompoundBorder(SingleBevelBorder.CreateRaised(),
				BorderFactory.createEmptyBorder(2, 2, 2, 2)));
		button.setFocusable(false);
		return button;
	}

	public JPanel GetTargetDomainsHeaderPanel(TreePanel treePanel, JButton extraButton, String title, boolean settingsFirst) {
		JPanel panel = new JPanel(new BorderLayout());
		AbstractAction settingsAction = new ProjectSettings(getProject());
		JButton settingsButton = new JButton(settingsAction);
		settingsButton.setMargin(getDefaultInsets());
		JButton selectAllButton = GetSelectAllButton(treePanel);
		settingsButton.setText("");
		if (extraButton != null) {
			extraButton.setMargin(getDefaultInsets());
		}
		settingsButton.setIcon((ImageIcon) settingsAction.getValue("TINY_ICON"));
		settingsButton.setBorder(BorderFactory.createCompoundBorder(SingleBevelBorder.CreateRaised(),
				BorderFactory.createEmptyBorder(2, 2, 2, 2)));
		settingsButton.setFocusable(false);
		// A null title falls back to the "domains" text from the resource bundle.
		String labelText = title == null ? Message.Arg(Application.getResourceBundle(), "domains") : title;
		JLabel label = new JLabel(labelText);
		label.setIcon(LinkManagerIcons.domainIcon);
		// Header styling is applied only when a tree panel is given; with null the label keeps its
		// default look.
		if (treePanel != null) {
			UiUtils.applyHeaderStyle(label, treePanel.getHeaderStyle());
		}
		label.setBorder(BorderFactory.createCompoundBorder(SingleBevelBorder.CreateRaised(),
				BorderFactory.createEmptyBorder(2, 2, 2, 2)));
		// The grid gets a third column only when an extra button is given; the extra button always
		// comes last, after the settings and select-all pair ordered by settingsFirst.
		JPanel buttonsPanel = new JPanel(new GridLayout(1, extraButton != null ? 3 : 2));
		if (!settingsFirst) {
			buttonsPanel.add(selectAllButton);
			buttonsPanel.add(settingsButton);
		} else {
			buttonsPanel.add(settingsButton);
			buttonsPanel.add(selectAllButton);
		}
		if (extraButton != null) {
			extraButton.setBorder(BorderFactory.createCompoundBorder(SingleBevelBorder.CreateRaised(),
					BorderFactory.createEmptyBorder(2, 2, 2, 2)));
			buttonsPanel.add(extraButton);
		}
		panel.add(buttonsPanel, "East");
		panel.add(label, "Center");
		return panel;
	}

	private boolean isAlternateViewMode() {
		return getProject().getViewMode() == 1;
	}

	private boolean isDefaultViewMode() {
		return getProject().getViewMode() == 0;
	}

	class GoogleMapsImportListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			if (!LicenseManager.isEnterpriseOrHigher()) {
				DisplayFeatureNotAvailableMessage();
				return;
			}
			// Only one importer window is allowed at a time; a second request shows a warning and
			// returns.
			if (GoogleMapsWebpagesImportWizard.isOpen()) {
				JOptionPane.showMessageDialog(GetFrame(), getMessage("google.maps.importer.open"), getMessage("warning"),
						JOptionPane.WARNING_MESSAGE);
				return;
			}
			new GoogleMapsWebpagesImportWizard(getProject());
		}
	}

	class PopupButtonsListener implements PopupMenuListener {

		JButton b1, b2;

		PopupButtonsListener(JButton b1, JButton b2) {
			this.b1 = b1;
			this.b2 = b2;
		}

		public void popupMenuCanceled(PopupMenuEvent e) {
			setButtonBorder(b1, true);
			setButtonBorder(b2, true);
		}

		public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			setButtonBorder(b1, true);
			setButtonBorder(b2, true);
		}

		public void popupMenuWillBecomeVisible(PopupMenuEvent e) {

		}

	}

	
	private class ContactDetailsNavigator extends AbstractAction {

		ContactDetailsNavigator() {

			this.putValue(Action.NAME, Message.Arg(resourceBundle, "contact.details.button"));
			this.putValue(Action.SHORT_DESCRIPTION, Message.Arg(resourceBundle, "contact.details.tooltip"));
			this.putValue(Action.SMALL_ICON, new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/show-contact.png")));
			// Ctrl+Shift+V triggers this action.
			this.putValue(Action.ACCELERATOR_KEY,
					KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
		}

		public void actionPerformed(ActionEvent arg0) {

			Project project = (Project) currentProject;
			DomainParser[] contactUrl = project.getReferrerUrls();
			// Nothing happens when the project has no referrer URLs; otherwise the first one's id
			// selects the target domain.
			if (contactUrl == null || contactUrl.length == 0)
				return;
			project.showTargetDomainById(contactUrl[INDEX_ZERO].getId());

		}

	}

	// ////////////////////////////////////////////////////////////////////

	class PauseAction extends AbstractAction {
		public PauseAction() {
			this.putValue(Action.SMALL_ICON, IconSet.pauseIcon);

			this.putValue("TINY_ICON", IconSet.pauseTinyIcon);

			this.putValue(Action.NAME, Message.Arg(resourceBundle, "p.t"));
			this.putValue(Action.SHORT_DESCRIPTION, Message.Arg(resourceBundle, "p.d"));
			this.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
			this.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_F5);

			// Starts disabled; the update buttons are expected to enable it once an update runs.
			this.setEnabled(false);
		}

		public void actionPerformed(ActionEvent e) {
			// After toggling, the buttons and the pause state are refreshed from the new running
			// state, not the old one.
			getProject().toggleProgress();
			updateUpdateButtons(getProject().isRunning());
			ProjectActions.updatePauseState(getProject().isRunning());
		}
	}

	class StopAction extends AbstractAction {
		public StopAction() {

			URL buttonURL = ClassLoader.getSystemResource("com/evdevel/ui/images/Stop.png");
			this.putValue(Action.SMALL_ICON, new ImageIcon(buttonURL));

			buttonURL = ClassLoader.getSystemResource("com/evdevel/ui/images/Stop16.png");
			this.putValue("TINY_ICON", new ImageIcon(buttonURL));

			this.putValue(Action.NAME, Message.Arg(resourceBundle, "o.t"));

			this.putValue(Action.SHORT_DESCRIPTION, Message.Arg(resourceBundle, "o.d"));
			this.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0));
			this.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_F8);

			// Starts disabled, like the pause action.
			this.setEnabled(false);
		}

		public void actionPerformed(ActionEvent e) {
			getProject().stopUpdate();
		}
	}

	class SecondUpdateForcedAction extends AbstractAction {
		public SecondUpdateForcedAction() {
			this.putValue(Action.NAME,
					Message.Arg(resourceBundle, "update.check.links") + " (" + Message.Arg(resourceBundle, "forced") + ")");
		}

		public void actionPerformed(ActionEvent e) {
			AbstractApplication.log(Level.FINE, "Second update action");
			UpdateOptions options = new UpdateOptions(false, true, false, true, false, false);
			UpdateSettings settings = new UpdateSettings();
			// The forced flag on the settings distinguishes this from the plain check-links
			// update.
			settings.setForced(true);
			getProject().runUpdate(options, settings);
		}
	}

	class MainWindowListener extends WindowAdapter {
		@Override
		public void windowClosing(WindowEvent e) {
			// Closing the main window goes through the same quit path as the menu command.
			QuitApplication();
		}
	}

	public static void ShowNewProjectStepByStep(boolean firstProject) {
		// Without right 3 the user gets a warning and no wizard is created.
		if (!AbstractApplication.HasRight(3)) {
			showNoRightsWarning();
			return;
		}

		new NewProjectWizard(firstProject);
	}

	@Override
	public void DisplayNewPreferences(int selectedPanel) {
		DisplayPreferences(selectedPanel);
	}

	public void DisplayAboutBox() {
		(new AboutBox(this)).getAboutAction().actionPerformed(null);
	}

	@Override
	protected boolean canEditHeadersFooters() {
		return false;
	}

	private Action getGenerateReportsAction() {
		// Created lazily and cached in filterAction, so every caller shares one instance.
		if (filterAction == null) {
			filterAction = new GenerateMultipleReports();
		}

		return filterAction;
	}

	public static void DisplayFeatureNotAvailableMessage() {
		(new FeatureNotAvailable(LicenseManager.isFree())).ShowDialog();
	}

	

	public void CreateReportTemplate() {
		// Report templates need a Professional or higher licence; no wizard opens while an update
		// is running.
		if (!LicenseManager.isProfessionalOrHigher()) {
			DisplayFeatureNotAvailableMessage();
			return;
		}
		if (currentProject.checkUpdateRunning())
			return;
		(new SelectNewReportWizardType() {

			@Override
			public void ShowAdvanced() {
				ShowReportTemplateDialog(null);
			}

			@Override
			public void ShowSimple() {
				showReportWizard();
			}
		}).ShowDialog();
	}

	@Override
	public void ShowReportTemplateDialog(AbstractReportTemplate template) {
		// Results are loaded with a null database before the start page is built, and the page
		// receives them.
		ProjectResultSet storage = Application.GetApplicationStorage().loadProjectResults((CachedDatabaseBase) null);
		ReportTemplateStartWizard generalPage = new ReportTemplateStartWizard(getProject(), this, (ReportTemplate) template, storage);

		WizardPage[] wizardPages =
		{ generalPage };
		String dialogName;
		// A null template or one with id -1 is treated as new and gets the generic title;
		// otherwise the template's own name is used.
		if (template == null || template.getId() == -1) {
			dialogName = Message.Arg(Application.getResourceBundle(), "manager.new.title");
		} else {
			dialogName = template.getName();
		}
		// Default size 530 x 510; Mac gets 610 x 550 and Linux 610 x 530.
		int windowWidth = 530;
		int windowHeight = 510;
		if (SystemInfo.isMac()) {
			windowWidth = 610;
			windowHeight = 550;
		} else if (SystemInfo.isLinux()) {
			windowHeight = 530;
			windowWidth = 610;
		}
		ReportTemplateStepByStepWizard wizard = new ReportTemplateStepByStepWizard(wizardPages, "", windowWidth, windowHeight, GetFrame(),
				dialogName, getHelpDialog(), false, true);
		try {
			wizard.showWizard();
		} catch (Exception ex) {
			AbstractApplication.log(Level.INFO, "Error occured while running new report wizard", ex);
		}
	}

	

	public void StopMultipleUpdate() {

		if (reportHandler == null)
			return;

		// Pending work is cleared before the handler is dropped; once it is null, the Finished
		// callbacks below become no-ops.
		reportHandler.clearPending();
		reportHandler = null;

	}

	

	public void FinishedUpdatingCurrent(boolean success) {
		// Completion callbacks that arrive with no multi-update in progress, or after a stop, are
		// ignored.
		if (reportHandler == null) {
			return;
		}

		reportHandler.onUpdateStepOneDone(success);
	}

	public void FinishedGeneratingCurrent(boolean success) {
		if (reportHandler == null) {
			return;
		}

		reportHandler.onUpdateStepTwoDone(success);
	}

	
}
