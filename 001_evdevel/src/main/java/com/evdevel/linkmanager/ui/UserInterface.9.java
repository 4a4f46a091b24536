package com.evdevel.linkmanager.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.LicenseManager;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.projectimportexport.XMLImport;
import com.evdevel.projectimportexport.XmlProjectExporter;
import com.evdevel.db.MultiProjectUpdate;
import com.evdevel.db.ProjectUpdate;
import com.evdevel.db.UpdateStatus;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.ToolPanelBase;
import com.evdevel.ui.ProgressTracker;
import com.evdevel.ui.contexthelp.IContextHelpListener;
import com.evdevel.ui.layout.Layout;
import com.evdevel.ui.layout.LayoutManager;
import com.evdevel.ui.proxies.ProxyManager;
import com.evdevel.ui.util.IconSet;
import com.evdevel.util.IMacOSXHandlersImpl;
import com.evdevel.util.Message;
import com.evdevel.util.SingleBevelBorder;
import com.evdevel.util.PatchInstaller;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.Vector;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class UserInterface extends AbstractUserInterface implements IMacOSXHandlersImpl, IContextHelpListener {
	public static final ResourceBundle resourceBundle = Application.getResourceBundle();
	public static String featuresPath = "com/evdevel/linkmanager/features/features.xml";

	private ProgressTracker findLinkPartnersAction2;
	HelpReport helpReport;
	private JProgressBar contactInfoProgressBar;
	private JLabel statusLabel;
	private JPanel contactInfoPanel;
	private static final String DownloadUrl = "http://www.product.example/download.html";
	private Action checkUpdateAction;
	private JButton pauseButton;
	private JMenuItem toolsMenuItem;
	private Action pasteAction;

	ContactUpdater contactUpdater;

	private Layout currentLayout;
	private JMenu layoutMenu;
	private boolean layoutChanged = false;

	private JTabbedPane reportTabs;
	private ChangeListener tabChangeListener;

	private Vector openReports;

	private static final String ContextHelpDivider = "ContextHelpDivider";

	private JButton helpToggleButton;

	public static void ShowErrorReport(Project project, UserInterface frame, boolean ensureUpgraded) {
		// The action is run with a null event, so it must not read the event.
		new ErrorReportingDialog(project, frame, ensureUpgraded).getAction().actionPerformed(null);
	}
	
	public void ShowTrialDialog()
	{
		(new ChangeTrialType(true)).actionPerformed(null);
	}

    public void ShowProxyManager()
	{
		new ProxyManager(AbstractApplication.GetApplicationStorage().getProxySettings()).Show();
	}

    class ChangeLayoutAction extends AbstractAction {
        private Layout mLayout;

        public ChangeLayoutAction(Layout layout) {
            mLayout = layout;
            putValue(NAME, mLayout.getName());
        }

        public void actionPerformed(ActionEvent ae) {
            // Layouts are compared by name, not identity. Picking the layout that is already
            // current does nothing. With no current layout, any choice switches.
            if (currentLayout != null) {
                if (!mLayout.getName().equals(currentLayout.getName())) {
                    switchLayout(mLayout);
                }
            } else {
                switchLayout(mLayout);
            }
        }
    }

    private void createLayoutMenu(JMenu menu) {
        // Building the menu always starts from the default layout, and a stored choice is applied
        // later by LoadLastLayout.
        currentLayout = Layout.DEFAULT;
        layoutMenu = new JMenu(Message.Arg(AbstractApplication.getResourceBundle(), "menu.layout"));
		configureMenuMargin(layoutMenu);
        layoutMenu.setIcon(transparentIcon);
        menu.add(layoutMenu);

        rebuildLayoutMenu();
    }

    private void rebuildLayoutMenu() {
        layoutMenu.removeAll();

        JMenuItem item = new JMenuItem(Message.Arg(AbstractApplication.getResourceBundle(), "layout.manager"));
        item.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                Vector layouts = AbstractApplication.GetApplicationStorage().getLayouts();
                new LayoutManager(layouts, getProject().getProxyList());
                rebuildLayoutMenu();
            }
        });
        layoutMenu.add(item);
        layoutMenu.addSeparator();

        JCheckBoxMenuItem checkItem = null;
        Layout custom = null;
        Vector layouts = AbstractApplication.GetApplicationStorage().getLayouts();
        Vector temp = new Vector();
        // The default layout always comes first, ahead of every stored layout, and is not itself
        // kept in storage.
        temp.add(Layout.DEFAULT);
        temp.addAll(layouts);
        for (int i = 0; i < temp.size(); i++) {
            Layout layout = (Layout) temp.get(i);
            // a stored layout with the current name but other modes replaces the current one
            if (currentLayout != null && currentLayout.getName().equals(layout.getName())) {
                // The built-in default layout is never swapped for a stored one, even when a
                // stored layout has the same name.
                if (currentLayout != Layout.DEFAULT && layout != Layout.DEFAULT) {
                    // Two containsAll checks in both directions compare the mode collections as
                    // sets, ignoring order and duplicates. Only a stored layout whose modes differ
                    // from the current layout's modes is picked as the replacement.
                    if (!(layout.getModes().containsAll(currentLayout.getModes()) 
                            && currentLayout.getModes().containsAll(layout.getModes()))) {
                        custom = layout;
                    }
                }
            }
            checkItem = new JCheckBoxMenuItem(layout.getName());
            Action action = createLayoutAction(layout);
            checkItem.addActionListener(action);
            if (currentLayout != null && layout.getName().equals(currentLayout.getName())) {
                checkItem.setSelected(true);
            } else {
                checkItem.setSelected(false);
            }
            layoutMenu.add(checkItem);
        }
        // switchLayout applies the layout and rebuilds this menu again. The second pass finds that
        // currentLayout is the stored layout itself, so its modes match, custom stays null and the
        // recursion stops.
        if (custom != null) {
            switchLayout(custom);
        }
    }

    private Action createLayoutAction(Layout layout) {
        return new ChangeLayoutAction(layout);
    }

    private void switchLayout(final Layout layout) {
        // applyLayout changes Swing tabs and menus, so it runs directly only on the event thread
        // and is queued from any other thread.
        if (EventQueue.isDispatchThread()) {
            applyLayout(layout);
        } else {
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    applyLayout(layout);
                }
            });
        }
    }

    private void applyLayout(Layout layout) {
        this.currentLayout = layout;
        // The flag stays true while tabs are removed and re-added, and is cleared once the rebuild
        // finishes.
        this.layoutChanged = true;
        Vector panels = getProject().getProxyList();

        // remove the help report tab
        if (helpReport != null){
        	RemoveReportFromUI(helpReport);
        }
        
        ProgressPanel pp = ProgressPanel.forProject(((Project) currentProject));
        RemoveReportFromUI(pp);

        // The first selected panel's title is captured before its tab is removed, so the same
        // panel can be reselected once the tabs are rebuilt.
        String selected = null;
        for (int i = 0; i < panels.size(); i++) {
            ToolPanelBase module = (ToolPanelBase) panels.get(i);
            if (module.isSelected()) {
                selected = ((ToolPanelBase)panels.get(i)).getTitle();
                break;
            }
        }

        // remove all reports and add back those the layout shows
        int selectedIndex = -1;
        // Every panel is removed first and then re-added only if the new layout shows its mode.
        // The tab order therefore follows the proxy list order.
        for (int i = 0; i < panels.size(); i++) {
            ToolPanelBase module = (ToolPanelBase) panels.get(i);
            RemoveReportFromUI(module);
            
            if(currentLayout.showsMode(module.getMode()))
           	{
           		AddReportToUI(module);
           	}
        }        

        layoutChanged = false;
        if (selected != null) {
            TabCountLoop:
            for (int i = 0; i < reportTabs.getTabCount(); i++) {
                // This is a prefix match, and the first tab whose title starts with the saved
                // title wins.
                if (reportTabs.getTitleAt(i).startsWith(selected)) {
                    selectedIndex = i;
                    break TabCountLoop;
                }
            }
        }

        if (tabChangeListener != null) {
            // If no tab matched, the listener is told directly so it reacts to whatever selection
            // the rebuild left. Otherwise it is notified through the selection change.
            if (selectedIndex == -1) {
                tabChangeListener.stateChanged(new ChangeEvent(reportTabs));
            } else {
                reportTabs.setSelectedIndex(selectedIndex);
            }
        } else if (selectedIndex != -1) {
            reportTabs.setSelectedIndex(selectedIndex);
        }

        int i = reportTabs.getSelectedIndex();
        if (i != -1) {
            // The selected tab index is used as an index into openReports, so both must be in the
            // same order.
            SetLeftComponent(((ToolPanelBase) openReports.get(i)).getTopPanel());
        }

        // The menu is rebuilt so the check marks follow the new current layout. This rebuild can
        // trigger one more switch through the replacement check.
        rebuildLayoutMenu();
    }

    /**
     * Stores the current layout so that it can be restored later.
     */
    private void saveLastLayout() {
        // With no layout selected, the previously stored name is left untouched.
        if (currentLayout == null) {
            return;
        }
        AbstractApplication.GetApplicationStorage().setString("LastSelectedLayout", currentLayout.getName());
    }

    /**
     * Loads the last selected layout.
     */
    public void LoadLastLayout() {
        String bound = AbstractApplication.GetApplicationStorage().getString(
                "LastSelectedLayout", Layout.DEFAULT.getName());
        // Both a missing key and the default name end here, leaving the current layout as it is. A
        // stored name that no longer matches any layout also changes nothing.
        if (bound.equals(Layout.DEFAULT.getName())) {
            return;
        }
        Layout last = null;
        Vector layouts = AbstractApplication.GetApplicationStorage().getLayouts();
        for (int i = 0; i < layouts.size(); i++) {
            Layout layout = (Layout) layouts.get(i);
            if (layout.getName().equals(bound)) {
                last = layout;
                break;
            }
        }
        if (last != null) {
            switchLayout(last);
        }
    }
	
	    @Override
	    public AbstractAction[] GetLogEvents(UpdateStatus oStatus)
	    {
	        AbstractAction[] aszLog;
	        
	        // A multi-project run offers only its own log, with -1 in the project start slot.
	        if (oStatus instanceof MultiProjectUpdate) {
	            aszLog = new AbstractAction[1];
	            aszLog[0] = new ViewLogAction(-1L, oStatus.getStartTime(),
	                    Message.Arg(AbstractApplication.getResourceBundle(), "multi.update.log"));
	        }
	        else if ((oStatus instanceof ProjectUpdate) && ((ProjectUpdate) oStatus).getMultiUpdateStart() == -1L) {
	            aszLog = new AbstractAction[1];
	            aszLog[0] = new ViewLogAction(oStatus.getStartTime(), -1L,
	                    Message.Arg(AbstractApplication.getResourceBundle(), "prj.update.log"));
	        }
	        else {
	            // Here the status is a project update that was part of a multi-project run. It
	            // offers its own log first and the log of the enclosing run second.
	            aszLog = new AbstractAction[2];
	            aszLog[0] = new ViewLogAction(oStatus.getStartTime(), -1L,
	                    Message.Arg(AbstractApplication.getResourceBundle(), "prj.update.log"));
	            aszLog[1] = new ViewLogAction(-1L, ((ProjectUpdate) oStatus).getMultiUpdateStart(),
	                    Message.Arg(AbstractApplication.getResourceBundle(), "multi.update.log"));
	        }
	        return aszLog;
	    }
	
	@Override
	public void SetUpdateAvailableUI(String message, boolean wizzard)
	{
		// The status is set at once on the calling thread, and only the repaint of the update
		// control is queued to the event thread.
		updateStatus = 1;

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                updateUpdateStatus();
            }
        });
	}
	
	private void refreshPatchState ()
	{
		  String patchFile = AbstractApplication.getPreferences ().get (AbstractApplication.GetPatchFileReg (""), null);
	        // The update status is 1 exactly when a patch file path is stored in preferences.
	        if (patchFile == null)
	        {
	            updateStatus = 0;
	        }
	        else
	        {
	            updateStatus = 1;
	        }
	        // The button is created on first use only.
	        if (updateButton == null)
	        	createUpdateButton ();	        
	        updateUpdateStatus ();
	}
	
	@Override
	protected void createUpdateButton ()
	{        
        updateButton = new JButton ();
        updateButton.setCursor (Cursor.getPredefinedCursor (Cursor.HAND_CURSOR));
        updateButton.setMargin (new Insets (1, 1, 1, 1));
        updateButton.setContentAreaFilled (false);
        updateButton.setBorder (BorderFactory.createEmptyBorder ());
        updateButton.setFocusable (false);
        
        
        updateButton.addActionListener (new ActionListener ()
        {
            public void actionPerformed (ActionEvent e)
            {
                // The patch path is read again at click time, so a path stored after the button
                // was made is still used.
                if (updateStatus != 0)
                {
                	String patchFile = AbstractApplication.getPreferences ().get (AbstractApplication.GetPatchFileReg (""), null);
                    PatchInstaller.installPatch (patchFile, "", null, true);
                }
            }
        });
    }		
    
    public static void InstallPatch()
    {
        	String patchFile = AbstractApplication.getPreferences().get (AbstractApplication.GetPatchFileReg (""), null);
            PatchInstaller.installPatch (patchFile, "", null, true);    	
    }

    
	@Override
	protected boolean isProfileManagerAllowed ()
	{
		// The profile manager is allowed only below the enterprise license level.
		return !LicenseManager.isEnterpriseOrHigher ();
	}

	@Override
	protected boolean checkFeatureAvailable ()
	{
		// Below professional, the message is shown and false is returned.
		if (!LicenseManager.isProfessionalOrHigher ())
		{
			DisplayFeatureNotAvailableMessage ();
		}
		return LicenseManager.isProfessionalOrHigher ();
	}

	
	public static void ShowLanguageWarning(String title)
    {
        String message = Message.Arg(resourceBundle, "language.change");
        String warning = Message.Arg(resourceBundle, "warning");
        JOptionPane.showMessageDialog(GetFrame(), message, warning, 
        		JOptionPane.WARNING_MESSAGE );
    }
    
    @Override
    protected void showEnterpriseEvaluation ()
    {
    	Application.GetInstance().ShowEvaluationDialog (this);
    }
    
    class ImportFromArelis extends AbstractAction {

       public ImportFromArelis() {
           String Title = getMessage("arelis.import.title")+"...";
           putValue(NAME, Title);
           putValue(SHORT_DESCRIPTION, Title);
       }

       public void actionPerformed(ActionEvent e) {
           // The license check comes before anything else, so unlicensed users see the feature
           // message and not an error.
           if (!LicenseManager.isStandardOrHigher()) {
               DisplayFeatureNotAvailableMessage();
               return;                   
           }

           new ArelisImport (getProject ());
       }
    }
    
    class ExportProjectToXMLAction extends AbstractAction {

        public ExportProjectToXMLAction() {            
            putValue(NAME, getMessage("project.xml.export"));
            putValue(SHORT_DESCRIPTION, getMessage("project.xml.export"));
        }

        public void actionPerformed(ActionEvent e) {
            if (!LicenseManager.isStandardOrHigher()) {
                DisplayFeatureNotAvailableMessage();
                return;                   
            }
            XmlProjectExporter exporter = new XmlProjectExporter(getProject(), GetFrame());
            exporter.exportProject();            
        }
    }

    //XML import feature
    class ImportProjectFromXMLAction extends AbstractAction {

        public ImportProjectFromXMLAction() {            
        	putValue(NAME, getMessage("project.xml.import"));
        	putValue(SHORT_DESCRIPTION, getMessage("project.xml.import"));
        }

        public void actionPerformed(ActionEvent e) {
            // The license level is checked before user rights, so a user lacking both sees only
            // the feature message.
            if (!LicenseManager.isStandardOrHigher()) {
                DisplayFeatureNotAvailableMessage();
                return;                   
            }

            
            // All three rights are required. Missing any one of them shows the warning and aborts
            // the import.
            if (!AbstractApplication.HasRight(5)
            		|| !AbstractApplication.HasRight(4)
            		|| !AbstractApplication.HasRight(3))
            {
                showNoRightsWarning();
                return;                
            }

            XMLImport importer = new XMLImport (getProject (), GetFrame ());
            importer.chooseAndImportFiles();            
        }
    }

    class ShowUserNotesDialogAction extends AbstractAction {
	
	    public ShowUserNotesDialogAction() {
	    	URL pencils = ClassLoader.getSystemResource("com/evdevel/ui/images/notes24x24.png");
	    	putValue(SMALL_ICON, new ImageIcon(pencils));
	    	
	    	URL chart_notes = ClassLoader.getSystemResource("com/evdevel/ui/images/chartnotes16x16.png");
	    	putValue("TINY_ICON", new ImageIcon(chart_notes));
			String msg = Message.Arg(resourceBundle,"notes.dialog.title");
	        putValue(NAME, msg + "..." );
	        putValue(SHORT_DESCRIPTION,Message.Arg(resourceBundle,"notes.tooltip"));
	    }
	
	    public void actionPerformed(ActionEvent e) {
	    	Project project = (Project)currentProject;
	    	
	    	// Notes cannot be opened while an update or a backup/restore is running, and the
	    	// action then just returns.
	    	if (project.checkUpdateRunning())
	    	{            
	    		return;
	    	}
	    	
	    	if (project.checkBackupRestoreRunning()) 
	        {            
	    		return;
	        }
	    	
	    	new NotesDialog(getProject()).ShowDialog();
	    }
	}
	
	/**
	 * Reset Project Action
	 */
	class ResetProjectAction extends AbstractAction {
	
	    public ResetProjectAction() {
	    	URL pencils = ClassLoader.getSystemResource("com/evdevel/ui/images/reset16.png");
	    	putValue(SMALL_ICON, new ImageIcon(pencils));
	    	
	    	URL chart_notes = ClassLoader.getSystemResource("com/evdevel/ui/images/reset24.png");
	    	putValue("TINY_ICON", new ImageIcon(chart_notes));
			String msg = Message.Arg(resourceBundle,"resprj.button");
	        putValue(NAME, msg );
	        putValue(SHORT_DESCRIPTION,Message.Arg(resourceBundle,"resprj.tooltip"));
	    }
	
	    public void actionPerformed(ActionEvent e) {
	    	
	    	// Both rights are required before anything else is checked.
	    	if (!AbstractApplication.HasRight(5) || !AbstractApplication.HasRight(6))
	    	{
	    		showNoRightsWarning();
	    		return;
	    	}	
	    	
	    	Project project = (Project)currentProject;
	        // The reset is refused silently while there are unsaved changes or an update is
	        // running.
	        if (project.hasUnsavedChanges())
	        {
	            return;
	        }
	
	        if (project.checkUpdateRunning())
	        {
	            return;
	        }
	        
	        int res = JOptionPane.showConfirmDialog (AbstractUserInterface.GetFrame(), 
	        								 Message.Arg (resourceBundle, "resprj.warning.text"), 
	        								 Message.Arg (resourceBundle, "resprj.warning.title"),
	        								 JOptionPane.YES_NO_OPTION);
	    	
	    	// Only an explicit Yes resets. Closing the dialog counts as No.
	    	if (res == JOptionPane.YES_OPTION)
	    	{
	    		// The reset runs on the calling thread, and the wait cursor covers its whole
	    		// duration.
	    		AbstractUserInterface.GetFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	    		
	    		getProject ().resetProject ();
	    		
	    		AbstractUserInterface.GetFrame().setCursor(Cursor.getDefaultCursor());
	    	}
	    }
	}
	
	/**
	 * Website Optimization Action
	 */
	class WebsiteOptimizationAction extends AbstractAction {

		public WebsiteOptimizationAction() {
			URL wo24 = ClassLoader.getSystemResource("com/evdevel/ui/images/wo24.png");
			putValue(SMALL_ICON, new ImageIcon(wo24));

			URL wo16 = ClassLoader.getSystemResource("com/evdevel/ui/images/wo16.png");
			putValue("TINY_ICON", new ImageIcon(wo16));

			putValue(NAME, Message.Arg(resourceBundle, "website.optimisation")); //$NON-NLS-1$
			putValue(SHORT_DESCRIPTION, Message.Arg(resourceBundle, "website.optimisation")); //$NON-NLS-1$
		}

		public void actionPerformed(ActionEvent e) {
			UserInterface.DisplayWebsiteOptimisation(null,true);
		}

	}
	
	public static void DisplayMaximumWebsitesInFree (Window parent)
    {
	    // The limit is only passed as a message argument and is not enforced here.
	    int max = 3;
	    
	    DisplayFeatureNotAvailableMessage (parent, Message.Arg (resourceBundle, "free.websites.limit", max));
    }
	
	public static void DisplayFeatureNotAvailableMessage (Window parent, String message)
    {                   
        // Any parent that is not a dialog is cast to a frame. A null parent takes the frame
        // branch.
        if (parent instanceof JDialog)
        	 new com.evdevel.registration.FeatureNotAvailable ((JDialog) parent, message,LicenseManager.isFree ()).ShowDialog ();    
        else
       	     new com.evdevel.registration.FeatureNotAvailable ((JFrame)parent, message,LicenseManager.isFree ()).ShowDialog (); 
    }
	
	class WindowCloseListener extends WindowAdapter {
        @Override
        public void windowClosing(WindowEvent e) {
            QuitApplication();
        }
    }
	
	class ButtonHoverListener extends MouseAdapter {
        
        @Override
        public void mouseEntered(MouseEvent e) {
            JButton button = (JButton) e.getComponent();
            
            // The hover border is shown only on enabled buttons, but leaving always restores the
            // normal border. This way a button disabled while hovered is not left highlighted.
            if( button.isEnabled() ) setButtonBorder(button, false);
        }
        @Override
        public void mouseExited(MouseEvent e) {
            JButton button = (JButton) e.getComponent();
            
            setButtonBorder (button, true);
        }
    }
	
	class ButtonHoverPopupListener extends MouseAdapter {
        
        JButton firstButton;
        JButton secondButton;
        JPopupMenu popupMenu;
        
        ButtonHoverPopupListener(JButton FirstButton, JButton SecondButton, JPopupMenu PopupMenu) {
            
            this.firstButton = FirstButton;
            this.secondButton = SecondButton;
            this.popupMenu = PopupMenu;
        }
        @Override
        public void mouseEntered(MouseEvent e) {
            JButton button = (JButton) e.getComponent();
            
            // Both halves of the split button are highlighted together when the hovered one is
            // enabled.
            if( button.isEnabled() ) {
                setButtonBorder (firstButton, false);
                setButtonBorder (secondButton, false);
            }
        }
        @Override
        public void mouseExited(MouseEvent e) {
            
            // While the popup is open the highlight stays, and PopupButtonsListener restores it
            // when the popup closes or is cancelled.
            if( !popupMenu.isShowing() ) {
                setButtonBorder (firstButton, true);
                setButtonBorder (secondButton, true);
            }
        }
    }
	
	class PopupButtonsListener implements PopupMenuListener {
        
        JButton firstButton;
        JButton secondButton;
        
        PopupButtonsListener(JButton FirstButton, JButton SecondButton) {
            
            firstButton = FirstButton;
            secondButton = SecondButton;
        }
        
        /**
         * The borders are restored on both close and cancel, so either path leaves the buttons
         * unhighlighted.
         */
        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            
            setButtonBorder (firstButton, true);
            setButtonBorder (secondButton, true);
        }
        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        }
        public void popupMenuCanceled(PopupMenuEvent e) {
            
            setButtonBorder (firstButton, true);
            setButtonBorder (secondButton, true);
        }
    }
	
	private String askNewReportName()
    {
        String projectNamePattern = JOptionPane
                .showInputDialog(GetFrame(), Message.Arg(Application
                        .getResourceBundle(), "new.report.name"));

        // Null means the user cancelled the input dialog, and it is passed on unchanged.
        if (projectNamePattern == null)
        {
            return null;
        }

        // A blank or duplicate name shows a warning and prompts again through recursion until the
        // user gives a valid name or cancels.
        if (projectNamePattern.trim().length() == 0)
        {
        	String title = Message.Arg(Application.getResourceBundle(), "name.not.empty");
        	String warning = Message.Arg(Application.getResourceBundle(), "warning");
        	JOptionPane.showMessageDialog(GetFrame(), title, warning, JOptionPane.WARNING_MESSAGE );
            return askNewReportName();
        }
        
        if(((Project)currentProject).hasReportTemplate(projectNamePattern))
    	{
        	String title = Message.Arg(Application.getResourceBundle(), "duplicate.name");
        	String warning = Message.Arg(Application.getResourceBundle(), "warning");
        	JOptionPane.showMessageDialog(GetFrame(), title, warning, JOptionPane.WARNING_MESSAGE );
            return askNewReportName();
    		
    	}

        // The returned name is trimmed, so surrounding spaces never reach the caller.
        return projectNamePattern.trim();
    }
	
	private void updateUpdateButtons (boolean pause)
    {
        // When paused, the button and menu item offer resume. Otherwise their icon, tooltip and
        // text are taken back from checkUpdateAction.
        if (pause) {
        	pauseButton.setIcon (IconSet.RESUME);
                    
            toolsMenuItem.setIcon (IconSet.RESUME_SMALL);
            pauseButton.setToolTipText (Message.Arg (Application.getResourceBundle (),
                    "resume.update"));
            toolsMenuItem.setToolTipText (Message.Arg (Application.getResourceBundle (),
                    "resume.update"));
            toolsMenuItem.setText (Message.Arg (Application.getResourceBundle (), "resume"));
        } else {
        	pauseButton.setIcon (IconSet.UPDATE);
            toolsMenuItem.setIcon (IconSet.UPDATE_SMALL);
            pauseButton.setToolTipText ((String) checkUpdateAction
                    .getValue (Action.SHORT_DESCRIPTION));
            toolsMenuItem.setToolTipText ((String) checkUpdateAction
                    .getValue (Action.SHORT_DESCRIPTION));
            toolsMenuItem.setText ((String) checkUpdateAction
                    .getValue (Action.NAME));
        }
    }
	
	public void RefreshProjectCombo()
	{
		// With no current project, the combo is refreshed with a null name.
		ChangeProjectSelection(
				currentProject==null ? null : currentProject.getProjectName(), true);
	}
	
	private void createProjectListButton() {
		// The button is created once, and later calls keep the existing instance.
		if (helpToggleButton != null) {
			return;
		}

		helpToggleButton = new JButton(IconSet.PROJECT_LIST);
		helpToggleButton.setBorder(BorderFactory.createCompoundBorder(SingleBevelBorder.CreateRaised(),
				BorderFactory.createEmptyBorder(2, 2, 2, 2)));
		helpToggleButton.setFocusable(false);
		helpToggleButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new ProjectListDialog().Show();
			}
		});
	}
	
	public void ShowContactInfoProgress (final boolean show)
	{          
        // Panel visibility is changed on the event thread. When called from another thread, this
        // change is queued and may happen after the notifications below.
        if( EventQueue.isDispatchThread() )
        {
        	contactInfoPanel.setVisible (show);
        	contactInfoPanel.revalidate ();
        	contactInfoPanel.repaint();
                
        }
        else
        {
            SwingUtilities.invokeLater (new Runnable () {
                public void run ()
                {
                	contactInfoPanel.setVisible (show);
                    contactInfoPanel.revalidate ();
                    contactInfoPanel.repaint ();    
                }
            });
        }
        
        
        // Hiding also ends the contact update: the running flag is cleared and the project is told
        // that contact info and deleted data changed, and its status message is cleared. These
        // steps run on the calling thread.
        if(!show)
        {
        	this.SetContactInfoUpdateRunning(false);
        	((Project)currentProject).notifyContactInfoUpdated();
        	((Project)currentProject).notifyDataDeleted();
        	((Project)currentProject).onStatusMessage ((String)null);
        }
	}
	
	public void SetContactInfoProgress (final int val)
	{
		// The value is set on the calling thread with no hop to the event thread.
		contactInfoProgressBar.setValue(val);
	}
}
