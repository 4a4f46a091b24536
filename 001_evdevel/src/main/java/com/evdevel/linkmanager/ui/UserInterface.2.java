package com.evdevel.linkmanager.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.data.ProjectList;
import com.evdevel.db.MultiProjectUpdate;
import com.evdevel.keywordanalyzer.KeywordAnalyzerReport;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.LicenseManager;
import com.evdevel.linkmanager.prefs.ApplicationOption;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectActions;
import com.evdevel.project.ProjectInformation;
import com.evdevel.reporttemplate.SchedulerTemplate;
import com.evdevel.resultset.ProjectListElement;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.MultipleProjectUpdateDialog;
import com.evdevel.ui.ProjectListManager;
import com.evdevel.ui.ReportUITemplate;
import com.evdevel.ui.SchedulerDialog;
import com.evdevel.ui.ToolPanelBase;
import com.evdevel.ui.UpdateRunningDialog;
import com.evdevel.ui.contexthelp.ContextHelpPanel;
import com.evdevel.ui.contexthelp.IContextHelpListener;
import com.evdevel.ui.util.IconSet;
import com.evdevel.util.IMacOSXHandlersImpl;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Main window of the application: builds the menus, keeps report tabs in step with the project's
 * selected report, and controls quitting.
 */
public class UserInterface extends AbstractUserInterface implements IMacOSXHandlersImpl, IContextHelpListener {
	public static final ResourceBundle resourceBundle = Application.getResourceBundle();
  private static ApplicationOption applicationOption;

  public static String featuresPath  = "com/evdevel/linkmanager/features/features.xml";

  private Vector openReports;

	private static final String NewVersionDateKey = "UserInterface.ShowNewVersionDate";

  private JTabbedPane reportTabs;

  private ContextHelpPanel contextHelpPanel;

	private Action newProjectAction;

	private Action deleteAction;

	private Action reportManagerAction;

  private ChangeListener tabChangeListener;

  private JMenuBar menuBar;

	private JProgressBar progressBar;

	private JPanel bottomPanel;

	ContactUpdater contactUpdater;

  private MultipleUpdateRunner reportHandler;

  public static final String ContextHelpKey = "ShowContextHelp";

	private boolean layoutChanged = false;

  class ShowReportManager extends AbstractAction {

		public ShowReportManager() {
      putValue("TINY_ICON", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/report-manager.png")));
      putValue(Action.NAME, Message.Arg(Application.getResourceBundle(), "manager.reports"));
    }

		public void actionPerformed(ActionEvent e) {

      // The license is checked before the update state, so a lower edition sees the feature
      // message even during an update.
      if (!LicenseManager.isProfessionalOrHigher()) {
        DisplayFeatureNotAvailableMessage();
        return;
      }

      Project project = getProject();
			if (project.checkUpdateRunning())
        return;

      ReportTemplateUIManager reportsManager = new ReportTemplateUIManager(getProject());
      reportsManager.ShowDialog();
    }

  }

  class ShowChooseTemplateWizard extends AbstractAction {

    public ShowChooseTemplateWizard() {
      putValue("TINY_ICON", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/newreport.png")));
    }

    public void actionPerformed(ActionEvent e) {
      CreateReportTemplate();
    }
  }

  class ShowNewTemplateWizard extends AbstractAction {

    private ReportTemplate mReportTemplate;

    public ShowNewTemplateWizard(ReportTemplate aReportTemplate) {
      putValue(NAME, "Show wizard");
      // Only a wizard for a new template, given null, gets the toolbar icon.
      if (aReportTemplate == null)
        putValue("TINY_ICON", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/newreport.png")));
      mReportTemplate = aReportTemplate;

    }


    public void actionPerformed(ActionEvent e) {

      if (!LicenseManager.isProfessionalOrHigher()) {
        DisplayFeatureNotAvailableMessage();
        return;
      }

      if (currentProject.checkUpdateRunning())
        return;

      ShowReportTemplateDialog(mReportTemplate);
    }
  }


  class ButtonHoverListener extends MouseAdapter {

    @Override
    public void mouseEntered(MouseEvent e) {
      JButton button = (JButton) e.getComponent();

      // Disabled buttons get no hover border, but leaving a button always restores the border.
      if (!button.isEnabled()) return;

      setButtonBorder(button, false);
    }

    @Override
    public void mouseExited(MouseEvent e) {
      JButton button = (JButton) e.getComponent();
      setButtonBorder(button, true);
    }

  }

	class WindowBoundsTracker extends ComponentAdapter {

		@Override
		public void componentResized(ComponentEvent e) {
			// An extended state of 0 is JFrame.NORMAL, so maximized or iconified sizes are never
			// recorded as the bounds to restore.
			if (mainFrame.getExtendedState() == 0) { // not maximized
			  // Copies into the existing windowBounds rectangle rather than replacing it.
			  e.getComponent().getBounds(windowBounds);
			}
		}

		@Override
		public void componentMoved(ComponentEvent e) {
			if (mainFrame.getExtendedState() == 0) {
				Rectangle bounds = new Rectangle();
			  e.getComponent().getBounds(bounds);

			  // ignore bounds placed at the -4 offset
			  if ((bounds.x != -4) && (bounds.y != -4))
				  windowBounds = bounds;
			}
		}
	}

	class WindowCloseListener extends WindowAdapter {

		@Override
		public void windowClosing(WindowEvent e) {
			QuitApplication();
		}
	}

  public void setChangeListener() {
    // Select the matching report in the project when the selected tab changes
    if (tabChangeListener == null) {
      tabChangeListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
	        // While layoutChanged is set, tab changes do not touch the project or the help panel.
	        if (layoutChanged)
		        return;

          synchronized (UserInterface.this) {
            JTabbedPane tabbedPane = (JTabbedPane) e.getSource();
            int selectedIndex = tabbedPane.getSelectedIndex();
            // An index of -1 means no tab is selected, for example when the last tab was removed.
            if (selectedIndex < 0) return;
            // Relies on openReports holding exactly one panel per tab, in tab order.
            ToolPanelBase toolPanel = (ToolPanelBase) openReports.get(selectedIndex);
            getProject().selectReport(toolPanel.getMode());
            contextHelpPanel.SetReportContextHelp(toolPanel.createContextHelp());
          }
        }
      };
      reportTabs.addChangeListener(tabChangeListener);
    }
  }

  public void SetSelectedIndex(int index) {
    // Both -1 and indexes past the last tab are ignored, leaving the selection unchanged.
    if (index == -1) return;

	  if (index >= reportTabs.getTabCount())
		  return;

    reportTabs.setSelectedIndex(index);

    // openReports may be shorter than the tab list; the help panel is then left as it was.
    if (openReports.size() > index) {
      ToolPanelBase toolPanel = (ToolPanelBase) openReports.get(index);
      contextHelpPanel.SetReportContextHelp(toolPanel.createContextHelp());
    }

	  reportTabs.invalidate();
  }

  public void SetSelectedReportIndex(int fromReport) {

    int fromIndex = -1;
    boolean fromFound = false;
    // Picks the first open panel whose mode matches; if none matches, nothing is selected.
    for (int i = 0; i < openReports.size(); i++){
      if (((ToolPanelBase)openReports.get(i)).getMode() == fromReport){
        fromIndex = i;
        fromFound = true;
        break;
      }
    }

    if (!fromFound)
      return;

    reportTabs.setSelectedIndex(fromIndex);
    ToolPanelBase toolPanel = (ToolPanelBase) openReports.get(fromIndex);
    contextHelpPanel.SetReportContextHelp(toolPanel.createContextHelp());

	  reportTabs.invalidate();
  }

	@Override
	public void QuitApplication() {
    Project project = getProject();

		if (project.isLoaded() || project.isUpdatesSuspended()) {
      int defaultOption = 2;
       if (!project.isLoaded()){
        defaultOption = 3;
       }

      int selection = UpdateRunningDialog.Show(GetFrame(), resourceBundle.getString("warning"), defaultOption, true);

      // Selection 2 keeps the application open with no change.
      if (selection == 2) return;

			// Selection 1 only marks a reload request and keeps the application open.
			if (selection == 1) {
				project.markReloadRequested();
				return;
			}
			if (selection == 0) {
				// With a loaded project, quitting is deferred: auto-proceed is set and resources
				// are released, but this call returns without exiting.
				if (project.isLoaded()) {
					project.markReloadRequested();
					project.setAutoProceed(true);
					if (project.isUpdatesSuspended()) {
						//if there is analysis running then stop it
						KeywordAnalyzerReport.cancelAnalysis();
					}

					project.releaseResources();
					return;
				} 
				else {
					//if there is analysis running then stop it 
					KeywordAnalyzerReport.cancelAnalysis();
				}
			}
    }

		// Any selection other than 0, 1 or 2 also falls through to here and exits. The layout is
		// saved before the frame is hidden and the process ends.
		persistLayout();
		mainFrame.setVisible(false);

    Application.Quit();
    // Nothing after this call runs.
    AbstractApplication.Exit(0);
	}

  public static JFrame GetFrame() {
    return mainFrame;
  }

  public void UpdateStatusHandler(final String message) {
    // Deferred to the Swing event thread, so this may be called from any thread.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        settings.onStatusMessage(message);
      }
    });
  }

  public void ShowNewprojectWizard() {
    // The new-project action is invoked with a null event.
    newProjectAction.actionPerformed(null);
  }

  public void UpdateProgressBar(final int value) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
		    if (!progressBar.isVisible())
          progressBar.setVisible(true);
        progressBar.setValue(value);
      }
    });
  }

  public void ShowProgressBar(final boolean visible) {
	  // Runs off the event thread so that the delay below does not block the UI.
	  new BackgroundTask() {

  		@Override
  		public void run() {

  			// Keep the progress bar visible a little before hiding it, so that a fast task
				// does not make it flicker.
				if (!visible) {
					try {
						// Only hiding is delayed. Showing is applied at once and restarts the bar
						// from 0.
						sleep(500);
					}
					catch (InterruptedException e) {
						// ignore
					}
				}

  			SwingUtilities.invokeLater(new Runnable() {
  				public void run() {
  					progressBar.setVisible(visible);

  	        if (visible)
  	          progressBar.setValue(0);
  	      }
  			});

    }
	  }.start();
  }

  public void ShowMainFrame() {
		// The frame is packed before the window layout and the saved layout are applied, and both
		// happen before it becomes visible.
		mainFrame.pack();
		setInitialTitle();
		layoutWindow();

		// set the layout saved in preferences
		LoadLastLayout();

  	mainFrame.setVisible(true);
		// The bottom panel is laid out again once the frame is shown.
		bottomPanel.doLayout();
  }

	private void setInitialTitle() {
		// A null project adds no project name or percentage to the title.
		SetTitle(null, 100);
	}

  public void SetTitle(Project aProject, int updateCompletedPercent) {
		String title = Message.Arg(resourceBundle, "mf.title");

		title += " " + Application.GetVersionWithPatch();

    title += " - " + AbstractApplication.GetUserProfile().GetUserName();
		if (AbstractApplication.IsRemoteDatabaseAccess())
			title += "@" + AbstractApplication.GetApplicationServer();

    if (LicenseManager.isEvaluation()) {
      int daysLeft = LicenseManager.getDaysLeft();

      String still = Message.Arg(resourceBundle, "trial.title");
      String thetitle = null;
      if (LicenseManager.isEnterpriseOrHigher())
        thetitle = Message.Arg(resourceBundle, "enterprise");
      else if (LicenseManager.isProfessionalOrHigher())
        thetitle = Message.Arg(resourceBundle, "professional");
      else
        thetitle = Message.Arg(resourceBundle, "pref.pagesetup.standard");
      String days = null;
      // Exactly one day uses the singular message key; 0 or more than one uses the plural.
      if (daysLeft == 1)
        days = Message.Arg(resourceBundle, "trial.dayleft", Integer.toString(daysLeft));
      else
        days = Message.Arg(resourceBundle, "trial.daysleft", Integer.toString(daysLeft));
      String daysstr = "(" + days + ")";

      title += " - " + thetitle + " " + still;
      title += " " + daysstr;
    }
    else {
      String userTitle = Message.Arg(resourceBundle, "mf.license");
      String userName = LicenseManager.getUserName();
      title += " - " + userTitle + " " + userName;
    }

    if (aProject != null) {
      title += (" - " + aProject.getProjectName());
      // Only 0 to 99 is shown, for example "(updated 45%)"; 100 and negative values leave the
      // percentage out.
      if ((updateCompletedPercent >= 0) && (updateCompletedPercent != 100))
        title += " (updated " + Integer.toString(updateCompletedPercent) + "%)";
    }
		mainFrame.setTitle(title);
  }

	private void createMenuBar() {

		menuBar = new JMenuBar();

    // project menu
    JMenu fileMenu = createProjectMenu();
    // The order of the add calls is the left-to-right order of the menus.
    menuBar.add(fileMenu);

		// Tools Menu
    JMenu toolsMenu = createToolsMenu();
    menuBar.add(toolsMenu);

		// schedule menu
    JMenu schedulerMenu = createSchedulerMenu();
    menuBar.add(schedulerMenu);

		// reports menu
		JMenu reportsMenu = createReportsMenu();
		menuBar.add(reportsMenu);

    // report templates menu
		JMenu reportTemplatesMenu = createEditReportsMenu();
		menuBar.add(reportTemplatesMenu);

    // bookmarks menu
		JMenu bookmarksMenu = createBookmarksMenu();
		menuBar.add(bookmarksMenu);

    // View menu
    JMenu viewMenu = createViewMenu();
    menuBar.add(viewMenu);

    // options menu
    JMenu optionsMenu = createOptionsMenu();
    menuBar.add(optionsMenu);

    // help menu
    JMenu helpMenu = createHelpMenu();
    menuBar.add(helpMenu);

    mainFrame.setJMenuBar(menuBar);
	}
	

	@Override
	public void SelectBookmarkReport(ToolPanelBase component) {
		SelectReport(component); 
	}

  @Override
  public void SelectBookmarkForHelpSubmitterOrProgress(int id, Hashtable bookmark) {
    // Only ids 12 and 13 are handled; any other id does nothing.
    if (id == 12) {
      showDefaultHelpTab();
    }
    else if (id == 13) {
      getProject().addProgressReport();
      ProgressPanel.forProject(getProject()).applySettings(bookmark);
    }
  }

  @Override
  public ImageIcon GetIconsForHelpSubmitterOrProgress(int id) {
    // Id 12 maps to the submitter icon, 13 to the progress icon, and every other id to the default
    // icon.
    return (id == 12)
            ? IconSet.submitterIcon
            : (id == 13 ? IconSet.progressIcon: IconSet.defaultIcon);
  }

	public void ShowSchedulerTemplate(SchedulerTemplate template, SchedulerDialog schedulerDialog) {
		// The rights check comes before the license check.
		if (!AbstractApplication.HasRight(8)) {
			showNoRightsWarning();
			return;
		}

		// Below Professional, a null template is let through. A template is refused if its mapped
		// type is nonzero, or if the type is 0 and its index is -1.
		if (!LicenseManager.isProfessionalOrHigher() &&
        (template != null) && 
        ((template.getMappedType() != 0) ||
        ((template.getMappedType() == 0) && (template.getIndex() == -1))))
    {
      DisplayFeatureNotAvailableMessage();
      return;
    }

		super.showSchedulerWizard(template, schedulerDialog, new JulianDay());
  }

	private JMenu createSchedulerMenu() {

		JMenu menu = new JMenu(Message.Arg(Application.getResourceBundle(), "scheduler"));
    // new scheduler
    JMenuItem newSchedulerWizard = new JMenuItem(Message.Arg(Application.getResourceBundle(), "new.sch"));
    newSchedulerWizard.setIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/scheduler-16x16.png")));
    newSchedulerWizard.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {

        // The menu checks only for Standard; the Professional rule is applied in
        // ShowSchedulerTemplate.
        if (!LicenseManager.isStandardOrHigher()) {
          DisplayFeatureNotAvailableMessage();
          return;
        }

				ShowSchedulerTemplate(null, null);
      }
    });
    menu.add(newSchedulerWizard);

    // manage schedule dialog
    JMenuItem scheduleManagerDialog = new JMenuItem(Message.Arg(Application.getResourceBundle(), "manage.sch"));
    scheduleManagerDialog.setIcon(transparentIcon);
    scheduleManagerDialog.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
				DisplayScheduleDialog();
      }
    });
    menu.add(scheduleManagerDialog);

		return menu;
	}

  public void DisplayProjectList() {
    if (!AbstractApplication.HasRight(5)) {
      showNoRightsWarning();
      return;
    }

    new ProjectListManager(GetFrame(), AbstractApplication.GetApplicationStorage().getProjectList(null)).Show();
  }

  public void UpdateMultipleProjects() {
    if (!AbstractApplication.HasRight(6)) {
      showNoRightsWarning();
      return;
    }

    // Only one multi-project update may run at a time.
    if (AbstractProject.isUpdateRunning()) {
      JOptionPane.showMessageDialog(GetFrame(), Message.Arg(AbstractApplication.getResourceBundle(), "multiple.update.already.running"),
              Message.Arg(AbstractApplication.getResourceBundle(), "warning"), JOptionPane.WARNING_MESSAGE);
      return;
    }

    Project project = getProject();
    // Returns without a message when the current project has unsaved changes or is loaded.
    if (project.hasUnsavedChanges() || project.isLoaded())
			return;
		
    UpdateOptionsAction updateObject = new UpdateOptionsAction();
    JButton updateButton = new JButton(updateObject);
    MultipleProjectUpdateDialog multipleProjector = new MultipleProjectUpdateDialog(GetFrame(), getHelpDialog(), updateButton);
    multipleProjector.DisplayDialog();
    ProjectList projectList = multipleProjector.GetMultipleProjectsTemplate();
    // A null list means no projects were chosen, so nothing is started.
    if (projectList == null) return;

    int timeGap = multipleProjector.GetTimeGap();
    UpdateList(projectList, updateObject, timeGap);
  }

  public void UpdateList(ProjectList projectList, int aTimeGap) {
    UpdateOptionsAction updateObject = new UpdateOptionsAction();
    // No dialog or button is involved here; the action is fired with a null event, so its
    // actionPerformed must accept null.
    updateObject.actionPerformed(null);
    UpdateList(projectList, updateObject, aTimeGap);
  }

  public void UpdateList(ProjectList projectList, UpdateOptionsAction updateObject, int aTimeGap) {
    // Projects without information are left out of the names passed as update criteria, but every
    // id from GetProjectIDs is still passed.
    ArrayList projects = projectList.GetProjects();
    ArrayList names = new ArrayList();
    for (Iterator iterator = projects.iterator(); iterator.hasNext();) {
      ProjectListElement element = (ProjectListElement) iterator.next();
      ProjectInformation info = element.GetProjectInformation();
      if (info != null)
        names.add(info.GetProjectName());
    }
    ProjectActions.startProjectUpdate(projectList.GetProjectIDs(), -1, "", MultiProjectUpdate.toUpdateCriteria(names));
    // Replaces any previous runner reference.
    reportHandler = new MultipleUpdateRunner(projectList, updateObject.GetUpdateObject(), aTimeGap);
    reportHandler.startWhenReady();
  }

  public void DisplayScheduleDialog() {
    if (!LicenseManager.isStandardOrHigher()) {
      DisplayFeatureNotAvailableMessage();
      return;
    }

    if (!AbstractApplication.HasRight(8)) {
      showNoRightsWarning();
      return;
    }
    
    new SchedulerDialog(getProject(), this);
  }

  private JMenu createReportsMenu() {
    JMenu reportsMenu = new JMenu(Message.Arg(Application.getResourceBundle(), "reports.menu"));

    reportsMenu.addMenuListener(new MenuListener() {

      public void menuCanceled(MenuEvent e) {
      }

      public void menuDeselected(MenuEvent e) {
      }

      public void menuSelected(MenuEvent e) {
        JMenu src = (JMenu) e.getSource();
		    // The menu is rebuilt each time it opens, so it reflects the current project's
		    // templates; removeAll prevents duplicate items.
		    src.removeAll();
        src.add(getGenerateReportsAction());
        ArrayList templates = getProject().getReportUITemplates();
		    if ((templates != null) && (templates.size() > 0)) {
          src.addSeparator();

          addReportItems(src, templates, 0);
		    }
      }
    });

    return reportsMenu;
  }

	/**
	 * Adds items from startIndex on. Once j exceeds getMaxMenuItems(), the rest go into a nested
	 * "more" submenu, recursively. For example, with a maximum of 20, each level holds 21 items
	 * before its "more" entry.
	 */
	private void addReportItems(JMenu src, ArrayList templates, int startIndex) {
		int i;
    int j = 0;
    for (i = startIndex; i < templates.size(); ++i) {
      if (j > getMaxMenuItems()) {
        JMenu moreJMenu = new JMenu(getMessage("more"));

        src.addSeparator();
        src.add(moreJMenu);

        addReportItems(moreJMenu, templates, i);
        return;
      }

      final ReportUITemplate template = (ReportUITemplate) (templates.get(i));
      JMenuItem menuItem = new JMenuItem(template.GetName() +
                                         (template.IsGlobal() ? " (" + Message.Arg(AbstractApplication.getResourceBundle(), "global.template") + ")" : ""));
      menuItem.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          if (!LicenseManager.isProfessionalOrHigher()) {
            DisplayFeatureNotAvailableMessage();
            return;
          }
          Project project = getProject();
			    if (project.checkUpdateRunning())
				    return;

      		// The license and update checks run when the item is clicked, not when the menu is
      		// built.
      		project.createReport(template.GetId(), true);
        }
      });

			src.add(menuItem);
      j++;
    }
	}
  
  /**
   * Same paging as addReportItems. The overflow goes into a JMenu, so it is filled by
   * addReportItems rather than by this method.
   */
  private void addPopupReportItems(JPopupMenu jPopupMenu, ArrayList templates, int startIndex) {
		int i;
    int j = 0;
    for (i = startIndex; i < templates.size(); ++i) {
      if (j > getMaxMenuItems()) {
        JMenu moreJMenu = new JMenu(getMessage("more"));

        jPopupMenu.addSeparator();
        jPopupMenu.add(moreJMenu);

        addReportItems(moreJMenu, templates, i);
        return;
      }

      final ReportUITemplate template = (ReportUITemplate) (templates.get(i));
      JMenuItem menuItem = new JMenuItem(template.GetName() +
                                         (template.IsGlobal() ? " (" + Message.Arg(AbstractApplication.getResourceBundle(), "global.template") + ")" : ""));
      menuItem.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          if (!LicenseManager.isProfessionalOrHigher()) {
            DisplayFeatureNotAvailableMessage();
            return;
          }
          Project project = getProject();
			    if (project.checkUpdateRunning())
				    return;

      		project.createReport(template.GetId(), true);
        }
      });

			jPopupMenu.add(menuItem);
      j++;
    }
	}

  private JMenu createEditReportsMenu() {

    JMenu reportsMenu = new JMenu(Message.Arg(Application.getResourceBundle(), "edit.reports.menu"));

    reportsMenu.addMenuListener(new MenuListener() {

      public void menuCanceled(MenuEvent e) {
      }

      public void menuDeselected(MenuEvent e) {
      }

      public void menuSelected(MenuEvent e) {
        JMenu src = (JMenu) e.getSource();
		    // Rebuilt on every open, like the reports menu.
		    src.removeAll();

	      JMenuItem newReportItem = new JMenuItem(Message.Arg(Application.getResourceBundle(), "new.report") + "...");
	      AbstractAction createActionItem = new ShowChooseTemplateWizard();
	      newReportItem.addActionListener(createActionItem);
	      newReportItem.setIcon((ImageIcon) createActionItem.getValue("TINY_ICON"));
	      newReportItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK));
	      src.add(newReportItem);

	      AbstractAction reportManagerAction = new ShowReportManager();
	      JMenuItem manageTemplatesJMenu = new JMenuItem(reportManagerAction);
	      manageTemplatesJMenu.setIcon(transparentIcon);
	      manageTemplatesJMenu.setIcon((ImageIcon) reportManagerAction.getValue("TINY_ICON"));
	      src.add(manageTemplatesJMenu);

        ArrayList templates = getProject().getReportTemplates();

        if ((templates != null) && (templates.size() > 0)) {
          src.addSeparator();

          addTemplateItems(src, templates, 0);
        }

      }
    });

    return reportsMenu;
  }

	/**
	 * Same paging rule as addReportItems, with items that open the template wizard.
	 */
	private void addTemplateItems(JMenu jMenu, ArrayList templates, int startIndex) {
		int i;
    int j = 0;
    for (i = startIndex; i < templates.size(); ++i) {
      if (j > getMaxMenuItems()) {
        JMenu moreJMenu = new JMenu(getMessage("more"));

        jMenu.addSeparator();
        jMenu.add(moreJMenu);

        addTemplateItems(moreJMenu, templates, i);
        return;
      }

      final ReportTemplate template = (ReportTemplate) (templates.get(i));
      JMenuItem menuItem = new JMenuItem(template.getName() +
                                         (template.isGlobal() ? " (" + Message.Arg(AbstractApplication.getResourceBundle(), "global.template") + ")" : ""));
      menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
					// Checked here and again inside ShowNewTemplateWizard, which also checks the
					// license.
					if (currentProject.checkUpdateRunning())
						return;

          new ShowNewTemplateWizard(template).actionPerformed(null);
				}
      });

			jMenu.add(menuItem);
      j++;
    }
	}
}
