/*
 * Shared base for the application's Swing user interface. It keeps the main frame, the running
 * instance, product strings and settings in static fields, and the current project in an instance
 * field. It builds the menus and actions for headers and footers, backup, restore, data removal,
 * user profiles and bookmarks, and it offers static helpers for tables, text, HTML strings, icons
 * and balloon tips. Subclasses supply the abstract hooks: application dialogs, rights checks,
 * login, quitting and update display. Slow work such as loading scheduler data runs on a
 * BackgroundTask and returns to the event thread through SwingUtilities.invokeLater; runOnEdt and
 * MyJTabbedPane route calls onto that thread the same way.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.BackgroundTask;
import com.evdevel.awrserver.db.ProjectOperationFailed;
import com.evdevel.bookmarks.Bookmark;
import com.evdevel.bookmarks.BookmarkSaver;
import com.evdevel.bookmarks.BookmarkStore;
import com.evdevel.bookmarks.BookmarksManagerDialog;
import com.evdevel.charts.ChartSpec;
import com.evdevel.charts.CsvExporter;
import com.evdevel.db.CachedDatabaseBase;
import com.evdevel.db.UpdateStatus;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectSettings2;
import com.evdevel.reporttemplate.AbstractReportTemplate;
import com.evdevel.reporttemplate.SchedulerTemplate;
import com.evdevel.resultset.ReportTemplatesResultSet;
import com.evdevel.ui.features.FeaturesDialog;
import com.evdevel.ui.features.FeaturesModel;
import com.evdevel.ui.profiles.ProfileManager;
import com.evdevel.ui.quickaction.QuickActionsPanel;
import com.evdevel.ui.util.IconSet;
import com.evdevel.ui.wizard.StepByStepWizard;
import com.evdevel.ui.wizard.WizardPage;
import com.evdevel.ui.wizard.scheduler.SchedulerWizard;
import com.evdevel.userlogger.UserLogger;
import com.evdevel.util.AppSettings;
import com.evdevel.util.HelpDialog;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.SystemInfo;
import com.evdevel.util.UserProfile;
import com.evdevel.util.browsers.BrowserUIManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

import net.java.balloontip.BalloonTip;
import net.java.balloontip.positioners.Right_Above_Positioner;
import net.java.balloontip.positioners.Right_Below_Positioner;
import net.java.balloontip.styles.BalloonTipStyle;
import net.java.balloontip.utils.TimingUtils;
import net.java.balloontip.utils.ToolTipUtils;

import org.jfree.ui.ExtensionFileFilter;

/**
 * Each application has one subclass that implements the abstract methods. The static getInstance,
 * quit and getQuickLaunchAction reach that subclass through the instance field.
 */
public abstract class AbstractUserInterface
{
	/**
	 * These icons are loaded from the class path once, when the class is initialised, and every
	 * caller shares them.
	 */
	public static final ImageIcon addApiIcon = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/add-api.png"));
	public static final ImageIcon removeApiIcon = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/remove-api.png"));

    /**
     * Returned by getSettings and null until it is assigned.
     */
    protected static AppSettings settings;
    
	/**
	 * Starts true and is read and written only through isNavigationEnabled and
	 * setNavigationEnabled.
	 */
	private static boolean navigationEnabled = true;

    /**
     * The one main window, held statically. Dialogs in this class use it as their parent, and
     * setBusyCursor does nothing while it is null.
     */
    protected static JFrame mainFrame;
    /**
     * The project that the backup, remove-data and bookmark actions work on. Building the headers
     * and footers menu reassigns it, because the NewHeadersFooters constructor stores the project
     * it is given here.
     */
    protected AbstractProject currentProject;

    public static Image appIcon;

    protected QuickLaunchDialog quickLaunchDialog;

    /**
     * Created on the first showFeatures call and reused after that, so it keeps the model that was
     * in place at that time.
     */
    protected FeaturesDialog featuresDialog;
    protected FeaturesModel featuresModel;
    
    

    /**
     * Localized button texts, looked up once from the application bundle when the class is
     * initialised.
     */
    public static final String OK_TEXT = Message.Arg(AbstractApplication.getBundle(), "button.ok");
    public static final String CANCEL_TEXT = Message.Arg(AbstractApplication.getBundle(), "button.cancel");
    public static final String HELP_TEXT = Message.Arg(AbstractApplication.getBundle(), "button.help");
    // The same button texts under the names the dialogs use.
    public static final String kOk = OK_TEXT;
    public static final String kCancel = CANCEL_TEXT;
    public static final String kHelp = HELP_TEXT;
    public static final String kOkLabel = OK_TEXT;
    public static final String kCancelLabel = CANCEL_TEXT;
    public static final String kOkStr = OK_TEXT;
    public static final String kCancelStr = CANCEL_TEXT;
    public static final String kHelpStr = HELP_TEXT;
    
    /**
     * Bundle keys for common button labels, for callers to pass to getMessage.
     */
    public static final String ACTIVATE_KEY = "buttons.activate";
    public static final String REMOVE_KEY = "button.remove";
    public static final String RENAME_KEY = "button.rename";
    public static final String ADD_KEY = "button.add";
    public static final String MODIFY_KEY = "button.modify";
    public static final String EXPORT_KEY = "button.export";
    public static final String IMPORT_KEY = "button.import";
    /**
     * Settings key under which exportCsv stores the last directory chosen, so the next export's
     * chooser opens there.
     */
    private final static String LAST_EXPORT_PATH_KEY = "UserInterface.LastExportPath";
    
    protected static HelpDialog helpDialog;
    /**
     * Read by getInstance, quit and getQuickLaunchAction. The latter two do nothing while it is
     * null.
     */
    protected static AbstractUserInterface instance;

    private static final String LEFT_ARROW_PATH = "com/evdevel/ui/images/tableleft.png";
    private static final String RIGHT_ARROW_PATH = "com/evdevel/ui/images/tableright.png";
    
    public static final String DIALOG_FONT = "Dialog";

    /**
     * Filled on the first call to getTableLeftIcon or getTableRightIcon. Code that reads these
     * fields directly sees null before then.
     */
    public static ImageIcon tableLeftIcon;
    public static ImageIcon tableRightIcon;
    
    /**
     * Set by the first paint of any MyToolBar and polled from another thread by
     * waitForToolBarPainted. It is volatile so that the polling thread sees the write. Nothing
     * here resets it to false.
     */
    protected static volatile boolean toolBarPainted = false;
    
    public static final String DOWN_ARROW_PATH = "com/evdevel/ui/images/downarrow.png";
    public static final String UP_ARROW_PATH = "com/evdevel/ui/images/uparrow.png";
    public static final String MOVE_TO_TOP_ARROW_PATH = "com/evdevel/ui/images/movetoparrow.png";
    public static final String MOVE_TO_BOTTOM_ARROW_PATH = "com/evdevel/ui/images/movebottomarrow.png";

    public static final ImageIcon transparentIcon = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/transparent.png"));
    
    /**
     * Product strings exposed through the static getters below. Each is null until assigned.
     */
    protected static String projectTitle;
    protected static String productName;
	protected static String buildNumber;
	protected static String versionInfo;
	protected static String editionName;
	protected static String companyName;
	protected static String productEdition;
    
	/**
	 * Line break tag inserted by wrapLongText and placed between title and description by
	 * buildTooltipHtml.
	 */
	private static final String BR_TAG = "<br>";
	/**
	 * Action value key that holds a small menu icon. Swing ignores custom keys, so the menu
	 * builders read it with getValue and set it on the menu item themselves.
	 */
	public static final String TINY_ICON_KEY = "TINY_ICON";
    
    /**
     * Holds the left and right arrows, Home, End, Page Down, Page Up and the Shift, Alt, AltGr,
     * Control and Caps Lock keys. The up and down arrows are not in the list.
     */
    public static final int[] NAVIGATION_KEY_CODES =
                                                {KeyEvent.VK_LEFT, 
                                                 KeyEvent.VK_RIGHT,
                                                 KeyEvent.VK_HOME,
                                                 KeyEvent.VK_END,
                                                 KeyEvent.VK_PAGE_DOWN,
                                                 KeyEvent.VK_PAGE_UP,
                                                 KeyEvent.VK_SHIFT,
                                                 KeyEvent.VK_ALT,
                                                 KeyEvent.VK_ALT_GRAPH,
                                                 KeyEvent.VK_CONTROL,
                                                 KeyEvent.VK_CAPS_LOCK};
    
    /**
     * ApplicationStorage key for the frame's extended state. saveWindowState writes it and
     * restoreWindowState reads it.
     */
    private static final String EXTENDED_STATE_KEY = "Frame.Extended.State";
    
    // height of a menu row
    private static final int ROW_HEIGHT = 25;

    /**
     * Results of PatchVersionBeforeError.ShowDialog. OPTION_NONE means the dialog was cancelled or
     * closed. OPTION_ONE means continue, and is also returned when no dialog is needed. OPTION_TWO
     * means install the patch.
     */
    public static final int OPTION_NONE = 0;
    public static final int OPTION_ONE = 1;
    public static final int OPTION_TWO = 2;
    
    public AbstractUserInterface()
    {
        // Sets the shared ToolTipManager's dismiss delay to 10 seconds. This affects every tooltip
        // in the application, not only those created here.
        ToolTipManager.sharedInstance().setDismissDelay (10000);
    }

    public static JFrame GetFrame()
    {
        return mainFrame;
    }
    
 
    public static AppSettings getSettings()
    {
    	return settings;
	}

	public AbstractProject getCurrentProject()
    {
        return currentProject;
    }

    /**
     * Unlike showHeaderFooterManager, this selects with -1 and an empty name instead of a
     * template's id and name, and turns the assign button off before display.
     */
    protected void showNewHeaderFooterDialog()
    {
        HeaderFooterManager headerFooterManager = new HeaderFooterManager(canEditHeadersFooters(), currentProject);
        headerFooterManager.selectTemplate(-1, "");
        headerFooterManager.setAssignButtonEnabled(false);
        headerFooterManager.display();
    }

    /**
     * Opens the manager with the given template selected. canEditHeadersFooters decides whether
     * editing is allowed, for both entry points.
     */
    protected void showHeaderFooterManager(UITemplate t) 
    {
        HeaderFooterManager headerFooterManager = new HeaderFooterManager(canEditHeadersFooters(), currentProject);
        headerFooterManager.selectTemplate(t.GetId(), t.GetName());
        headerFooterManager.display();
    }

    /**
     * Waits (at most about 3 seconds) until a tool bar has been painted.
     */
    public void waitForToolBarPainted()
    {
        // Polls every 30 ms up to 100 times, about 3 seconds in all, and returns early once the
        // flag is set. An interrupt only cuts one sleep short and the loop goes on, so returning
        // does not prove that a tool bar was painted.
        for (int i = 0; i < 100 && !toolBarPainted; i++)
        {
            try
            {
                Thread.sleep(30);
            }
            catch (InterruptedException e) {}
        }
    }
    
    public static ImageIcon getCloseIcon() 
    {
        return IconSet.closeIcon;
    }
    
    public static ImageIcon getDeleteIcon() 
    {
        return IconSet.deleteIcon;
    }
    
    /**
     * @return the table left icon
     */
    public static ImageIcon getTableLeftIcon() 
    {
        // Loaded lazily on the first call and then kept in the public static field.
        if (tableLeftIcon != null)
        {
            return tableLeftIcon;
        }
        URL url = ClassLoader.getSystemResource(LEFT_ARROW_PATH);
        tableLeftIcon = new ImageIcon(url);
        return tableLeftIcon;
    }
    
    /**
     * @return the table right icon
     */
    public static ImageIcon getTableRightIcon() 
    {
        // Same lazy loading and caching as getTableLeftIcon, using the right arrow image.
        if (tableRightIcon != null)
        {
            return tableRightIcon;
        }
        URL url = ClassLoader.getSystemResource(RIGHT_ARROW_PATH);
        tableRightIcon = new ImageIcon(url);
        return tableRightIcon;
    }
    public static boolean isNavigationEnabled() {
		return navigationEnabled;
	}
	public static void setNavigationEnabled(boolean navigationEnabled) {
		AbstractUserInterface.navigationEnabled = navigationEnabled;
	}

	/**
     *
     * @return the help dialog
     */
    public static HelpDialog getHelpDialog() 
    {
        // Created lazily. If construction throws, the failure is logged at INFO level and null is
        // returned, so the next call tries again.
        if (helpDialog == null) 
        {
        	ApplicationStorage storage = AbstractApplication.GetApplicationStorage();
            try {
                helpDialog = new HelpDialog(storage, AbstractApplication.getBundle());
            }
            catch (Exception e) {
                AbstractApplication.log(Level.INFO, "Help problem " + e.getMessage());
            }
        }
        return helpDialog;
    }

    
    /**
     * Writes the rank changes of the rank evolution chart to a CSV file that the user picks.
     * Returns false only when the chart has no rank changes. Cancelling, choosing a directory or
     * declining to overwrite all return true without writing. s supplies the starting directory
     * and receives the new one after a write; spec is passed on to CsvExporter.
     */
    public boolean exportCsv(ProjectSettings2 s, ChartSpec spec)
    {
        JFileChooser fileChooser = null;
        
        // The data comes from the RankEvolutionView singleton's chart panel, not from s or spec.
        final HashMap rankEvoChanges = RankEvolutionView.getInstance().getChartPanel().getRankChanges();
        if (rankEvoChanges == null)
        {
            return false;
        }
        
        // Falls back to the user's home directory when no export path has been saved yet.
        String lastDir = s.getValue(LAST_EXPORT_PATH_KEY, System.getProperty("user.home"));
        
        if (fileChooser == null)
        {
            fileChooser = new JFileChooser(lastDir);
        }
        
        ExtensionFileFilter csvfilter =
                new ExtensionFileFilter("CSV " + Message.Arg(AbstractApplication.getBundle(), "files"), ".csv");
        
        fileChooser.addChoosableFileFilter(csvfilter);
        fileChooser.setFileFilter(csvfilter);
        
        fileChooser.setDialogTitle(Message.Arg(AbstractApplication.getBundle(), "export.rankevo.csv"));
        
        // Any result other than Approve, such as Cancel or closing the chooser, ends the export
        // and still counts as handled.
        if (fileChooser.showSaveDialog(GetFrame()) != JFileChooser.APPROVE_OPTION)
        {
            return true;
        }
        
        final File f = fileChooser.getSelectedFile();
        
        if (f == null || f.isDirectory())
        {
            return true;
        }
        
        // The overwrite check tests the name the file will be written under. "report" is tested as
        // "report.csv", while "Data.CSV" is tested unchanged because the suffix test ignores case.
        if (new File(f.getPath().toLowerCase().endsWith(".csv") ? f.getPath() : f.getPath() + ".csv").exists())
        {
            int option = JOptionPane.showConfirmDialog(
                    GetFrame(),
                    Message.Arg(AbstractApplication.getBundle(), "prj.targetOverwriteConfirmation"),
                    Message.Arg(AbstractApplication.getBundle(), "prj.targetOverwriteTitle"),
                    JOptionPane.YES_NO_OPTION);
            
            // The dialog offers Yes and No. YES_OPTION and OK_OPTION have the same value in
            // JOptionPane, so only Yes continues.
            if (option != JOptionPane.OK_OPTION)
            {
                return true;
            }
        }
        
        String fileName = f.getPath();
        
        // Uses the same suffix rule as the overwrite check, so the file that was checked is the
        // file that gets written.
        if (!fileName.toLowerCase().endsWith(".csv"))
        {
            fileName += ".csv";
        }
        CsvExporter.exportToCsv(rankEvoChanges, fileName, spec);

        // Stores the chooser's current directory, not the chosen file's parent, and does so only
        // after the exporter has run.
        final String lastDirPath = fileChooser.getCurrentDirectory().getPath();
        s.setValue(LAST_EXPORT_PATH_KEY, lastDirPath);
        
        return true;

    }

    
    /**
     * Surrounds input with opening and closing html tags so that Swing labels render it as HTML.
     * The input is not escaped, so any markup in it takes effect.
     */
    public static String wrapHtml(String input)
    {
        StringBuffer output = new StringBuffer();
        output.append("<html>");
        output.append(input);
        output.append("</html>");
        return output.toString();
    }

    /**
     * Wrap a text into html tags <html><p>text</p></html> usefull for tooltips etc
     * @param message the text of the message
     * @param bold the content of the string will be painted using bold font
     * @return the formatted string
     */
    public static String wrapHtmlParagraph(String message, boolean bold)
    {
        // For ("Saved", true) the result is Saved in bold inside one paragraph inside the html
        // tags. With bold false, the bold tags are left out.
        String result = "<html><p>";
        if(bold)
        {
            result += "<b>" + message + "</b>";
        }
        else
        {
            result += message;
        }
        result += "</p></html>";
        return result;
    }
    
    public static Insets GetDialogPadding ()
    {
        // On Mac this gives 15 pixels of left and right padding; elsewhere it gives no padding. A
        // new Insets is built on each call, so callers may change it.
        return SystemInfo.isMac() ?
                new Insets (0, 15, 0, 15) : new Insets (0, 0, 0, 0);
    }

    // Abstract methods that must be implemented for each application
    public abstract void ShowProjectSettings (int panelId);
    public abstract void ShowProjectEmailSettings();
    public abstract void ShowReportTemplateDialog (AbstractReportTemplate template);
    protected abstract boolean canEditHeadersFooters();
    
    /**
     * Rebuilds the menu from scratch on every call. First comes a New item, then a separator only
     * if storage holds templates, then one item per stored template in storage order. Creating the
     * New action also sets currentProject to project. Each stored element is cast to UITemplate.
     */
    public void populateHeadersFootersMenu (JMenu menu, AbstractProject project)
    {
        menu.removeAll();

        Action action = new NewHeadersFooters(project);
        JMenuItem item = new JMenuItem(action);
        // TINY_ICON_KEY is a custom key, so the icon is copied onto the menu item by hand.
        item.setIcon((ImageIcon) action.getValue(TINY_ICON_KEY));
        menu.add(item);

        ArrayList headerFooterTemplates =
                AbstractApplication.GetApplicationStorage().getHeaderFooterTemplates();
        
        if (headerFooterTemplates.size() > 0)
        {
        	menu.addSeparator();
        }

        for (int i = 0; i < headerFooterTemplates.size(); i++)
        {
            UITemplate template = (UITemplate) headerFooterTemplates.get(i);
            action = new HeadersFootersAction(template, project);
            JMenuItem menuItem = new JMenuItem(action);
            menu.add(menuItem);
        }
    }
    /**
     * Menu action for one stored template, with the template name as both label and tooltip. Each
     * click asks canRunHeaderFooterAction first, so the subclass can refuse at the moment of the
     * click.
     */
    private class HeadersFootersAction extends AbstractAction
    {
        UITemplate mTemplate;

        HeadersFootersAction(UITemplate t, AbstractProject project) 
        {
            mTemplate = t;
            
            putValue(Action.NAME, mTemplate.GetName());
            putValue(Action.SHORT_DESCRIPTION, mTemplate.GetName());
        }

        public void actionPerformed(ActionEvent e) 
        {
            if (!AbstractUserInterface.this.canRunHeaderFooterAction())
            {
                return;
            }
            showHeaderFooterManager(mTemplate);
        }
    }
    protected abstract UserLogger getUserLogger();

    public static void setBusyCursor(boolean enable)
    {
    	// Reads the field once into a local, so the null check and the cursor change use the same
    	// frame. Only the main frame's cursor changes; other windows keep theirs.
    	JFrame mainFrame = AbstractUserInterface.mainFrame;
    	if (mainFrame == null) return;
    	
    	if (enable)
        {
        	mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }
        else
        {
        	mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
        
	}

    public static AbstractUserInterface getInstance()
    {
        return instance;
    }
    
    // Abstract methods that must be implemented for each application

    public abstract void DisplayNewPreferences (int tab);
    
    /**
     * Its constructor assigns the outer currentProject. Each rebuild of the headers and footers
     * menu therefore changes which project the backup, remove-data and bookmark code works on.
     */
    private class NewHeadersFooters extends AbstractAction
    {
        public NewHeadersFooters(AbstractProject project) 
        {
            currentProject = project;
            putValue(Action.NAME, Message.Arg(AbstractApplication.getBundle(), "new.header.footer") + "..." );
            putValue(Action.SHORT_DESCRIPTION, Message.Arg(AbstractApplication.getBundle(), "new.header.footer"));

            URL url = ClassLoader.getSystemResource("com/evdevel/ui/images/new-header&footer16x16.png");
            ImageIcon imageIcon = new ImageIcon(url);
            putValue(TINY_ICON_KEY, imageIcon);
            
        }

        public void actionPerformed(ActionEvent e)
        {
            showNewHeaderFooterDialog();
        }
    }

    /**
     * Action that shows the database backup dialog.
     */
    public class BackupAction extends AbstractAction
    {
        /**
         * Loads the same backup image twice, once as the Swing small icon and once under
         * TINY_ICON_KEY.
         */
        public BackupAction() 
        {
            URL url = ClassLoader.getSystemResource("com/evdevel/ui/images/backup16.png");
            putValue(SMALL_ICON, new ImageIcon(url));

            url = ClassLoader.getSystemResource("com/evdevel/ui/images/backup16.png");
            putValue(TINY_ICON_KEY, new ImageIcon(url));
            putValue(Action.NAME, Message.Arg(AbstractApplication.getBundle(), "backup.button"));
            putValue(Action.SHORT_DESCRIPTION, Message.Arg(AbstractApplication.getBundle(), "backup.tooltip"));
        }

        public void actionPerformed(ActionEvent e)
        {
            // Requires right 7. Without it, the no-rights warning is shown, or logged when there
            // is no UI, and nothing else happens.
            if (!AbstractApplication.HasRight (7))
            {
                showNoRightsWarning();
                return;
            }

            // The backup dialog opens only when the project has no unsaved changes and no update
            // is running.
            if (currentProject.hasUnsavedChanges() || currentProject.checkUpdateRunning())
                return;
            
            BackupDialog backup = new BackupDialog(currentProject, null);
            backup.showMainDialog();
        }
    }

    /**
     * Action that shows the restore dialog.
     */
    public class RestoreAction extends AbstractAction 
    {
        public RestoreAction() 
        {
            URL url = ClassLoader.getSystemResource("com/evdevel/ui/images/restore16.png");
            putValue(SMALL_ICON, new ImageIcon(url));

            url = ClassLoader.getSystemResource("com/evdevel/ui/images/restore16.png");
            putValue(TINY_ICON_KEY, new ImageIcon(url));
            putValue(Action.NAME, Message.Arg(AbstractApplication.getBundle(), "restore.button"));
            putValue(Action.SHORT_DESCRIPTION, Message.Arg(AbstractApplication.getBundle(), "restore.tooltip"));
        }

        public void actionPerformed(ActionEvent e) 
        {
            // Requires the same right 7 as backup. The restore dialog receives the shared help
            // dialog, which may be null, and the subclass's user logger.
            if (!AbstractApplication.HasRight (7))
            {
                showNoRightsWarning();
                return;
            }

            RestoreDialog restoreDialog = new RestoreDialog(currentProject, 
            		                                        getHelpDialog(), 
            		                                        getUserLogger());
            
            restoreDialog.createDialog();
        }
    }

    /**
     * Action that removes the data of the current project.
     */
    public class RemoveDataAction extends AbstractAction
    {
        public RemoveDataAction()
        {
            URL url = ClassLoader.getSystemResource("com/evdevel/ui/images/remove-data.png");
            putValue(TINY_ICON_KEY, new ImageIcon(url));
            putValue(Action.NAME, Message.Arg(AbstractApplication.getBundle(), "removedata.menu"));
            putValue(Action.SHORT_DESCRIPTION, Message.Arg(AbstractApplication.getBundle(), "removedata.tooltip"));
        }

        public void actionPerformed(ActionEvent e)
        {
            // Requires both right 5 and right 4; if either is missing, the warning is shown.
            if (!AbstractApplication.HasRight (5) || !AbstractApplication.HasRight (4))
            {
                showNoRightsWarning();
                return;
            }

            if (currentProject.hasUnsavedChanges() || currentProject.checkUpdateRunning())
                return;

            // A project error that reports connected clients blocks the removal. The error message
            // lists those clients and the remove dialog does not open. A null error, or one with
            // no connected clients, lets the removal continue.
            ProjectOperationFailed inUse = currentProject.getProjectError();
            if (inUse != null && inUse.GetConnectedClientCount() > 0)
            {
                JOptionPane.showMessageDialog(mainFrame,
                        Message.Arg(AbstractApplication.getBundle(), "delete.data.failed.prj.in.use",
                                inUse.GetConnectedClientsInfo()),
                        Message.Arg(AbstractApplication.getBundle(), "error"),
                        JOptionPane.ERROR_MESSAGE);
                return;
            }

            new RemoveDataDialog(currentProject).showDialog();
        }
    }

    /**
     * Shows the Scheduler Wizard.
     * 
     * @param updateTemplate
     *            the template that is to be modified by the wizard
     * @param parentDialog 
     *            the SchedulerDialog that will be the parent of the wizard
     * @param wakeupTime
     *            the wakeup time passed to the wizard
     */
    public void showSchedulerWizard(
    		final SchedulerTemplate updateTemplate, 
    		final SchedulerDialog parentDialog,
            final JulianDay wakeupTime)
    {
        // Building the wizard and reading report templates and projects from the database happen
        // on this background task, so the event thread is not held up. Only the display is queued
        // back to the event thread. createSchedulerWizard therefore runs on the background thread,
        // and the method returns before the wizard appears.
        BackgroundTask thread = new BackgroundTask()
        {
            @Override
            public void run()
            {
                final SchedulerWizard wizard = createSchedulerWizard (updateTemplate, parentDialog, wakeupTime);
                
                // the wizard data is loaded outside of the event dispatch thread
                wizard.setTemplates(ApplicationStorage.loadReportTemplates(
                        AbstractApplication.GetApplicationStorage().getDatabase(), (ReportTemplatesResultSet) null));
                wizard.setProjects(
                        AbstractApplication.GetApplicationStorage().getProjectsResultSet((CachedDatabaseBase) null));

                // The wizard is shown on the event thread only after its templates and projects
                // have been set.
                SwingUtilities.invokeLater( new Runnable()
                {
                    public void run()
                    {
                        runSchedulerWizard (wizard);
                    }
                });
            }
        };
        
        thread.start();
    }

    /**
     * Shows the wizard as the only page of a StepByStepWizard over the main frame. Application
     * type 1 gets 520 by 420 and other types 480 by 360. On Mac the sizes are 580 by 460 and 520
     * by 380. Any exception is logged at INFO level and the wizard does not appear.
     */
    protected void runSchedulerWizard (final SchedulerWizard wizard)
    {
        try
        {
            final WizardPage[] wizardPages = new WizardPage[] { wizard };
            int width = AbstractApplication.GetApplicationType() == 1 ? 520 : 480;
            int height = AbstractApplication.GetApplicationType() == 1 ? 420 : 360;
            
            if (SystemInfo.isMac())
            {
            	width = AbstractApplication.GetApplicationType() == 1 ? 580 : 520;
                height = AbstractApplication.GetApplicationType() == 1 ? 460 : 380;
            }
             
            
            StepByStepWizard wiz = new StepByStepWizard(wizardPages, "", width, height,
                    GetFrame(), Message.Arg(AbstractApplication.getBundle(), "scheduler"), getHelpDialog(), false, true, false,
                    "ShowSchedulerContextHelp");

            wiz.showWizard();
        }
        
        catch (Exception e)
        {
            AbstractApplication.logException(Level.INFO, "Scheduler wizard dialog failed to display " + e.getMessage(), e);
        }
    }

    /**
     * Creates the SchedulerWizard to be displayed; subclasses may override it.
     * 
     * @param updateTemplate
     *            the template that is to be modified by the wizard
     * @param schedulerDialog
     *            the dialog that is the parent of the wizard
     * @param wakeupTime
     * 			  the wakeup time passed to the wizard
     *            
     * @return the SchedulerWizard that may be shown
     *  
     */
    protected SchedulerWizard createSchedulerWizard (
    		SchedulerTemplate updateTemplate,
            SchedulerDialog schedulerDialog, JulianDay wakeupTime)
    {
        // The default binds the wizard to the project that is current at the time of the call.
        // showSchedulerWizard calls this from a background thread, so overrides run there as well.
        return new SchedulerWizard(updateTemplate, getCurrentProject(),
            			           schedulerDialog, wakeupTime);
    }
    
    public static void configureTable(JTable table)
    {
    	// A null table is ignored. Column dragging is turned off and rows are made 4 pixels taller
    	// than the current height, so calling this twice adds 8.
    	if(table==null) return;
    	if(table.getTableHeader() !=null) table.getTableHeader().setReorderingAllowed (false); // reorder columns disabled
    	table.setRowHeight(table.getRowHeight()+4);
    	
    	// disable edition when user press enter if editable table
        table.getInputMap(
                JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 
                0), "none");
         
        
        // Plain Home and End take over whatever actions Ctrl+Home and Ctrl+End have in this input
        // map, so they jump to the first or last row. If Ctrl+Home or Ctrl+End has no binding, the
        // lookup returns null, and putting null removes the plain key's binding.
        Object ctrlHome = table.getInputMap(
                JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).get(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, InputEvent.CTRL_DOWN_MASK)); 
        table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), ctrlHome);

        Object ctrlEnd = table.getInputMap(
                JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).get(KeyStroke.getKeyStroke(KeyEvent.VK_END, InputEvent.CTRL_DOWN_MASK));   
        table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_END, 0), ctrlEnd);
    }

    public static void configureMenuMargin (JMenu menu)
    {
        // Applies the shared menu item margin only on Windows versions other than Vista.
        if (!SystemInfo.isWindowsVista() && SystemInfo.isWindows())
        {
            menu.setMargin(AbstractApplication.menuItemMargin);
        }
    }
    
    public static void enableOneTouchExpand(JSplitPane splitPain)
    {
        // Adds one-touch expand arrows to the divider. applyStyle(JSplitPane) calls this.
        splitPain.setOneTouchExpandable(true);
    }
    

    /**
     * Creates an action that selects all rows of the table.
     */
    public static AbstractAction createSelectAllAction(final JTable table)
    {
        // The action holds on to table, so it selects rows of that table no matter which component
        // fires it. Only its name is set; no key binding is installed.
        AbstractAction selectAllAction= new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                table.selectAll();
            }
        };
        
     
        
        selectAllAction.putValue(Action.NAME, Message.Arg(AbstractApplication.getBundle(), "se.select.all"));
        return selectAllAction;
    }
    
    /**
     * Gives the text component its own UndoManager, fed by every undoable edit of the document it
     * holds at call time. A null target is ignored. Calling this twice on one component adds a
     * second manager and listener, and the second set of actions replaces the first in the action
     * map.
     */
    public static void installUndoRedo (JTextComponent target)
    {
        if (target == null)
        {
            return ;
        }
        
        final UndoManager undo = new UndoManager();            

        Document doc = target.getDocument();
        doc.addUndoableEditListener(
                new UndoableEditListener()
                {
                    public void undoableEditHappened(UndoableEditEvent evt) 
                    {
                        undo.addEdit(evt.getEdit());
                    }
                }
        );
        
        target.getActionMap().put(
                "Undo", 
                new AbstractAction("Undo") 
                {
                    public void actionPerformed(ActionEvent evt) 
                    {
                        try 
                        {
                            // canUndo is checked first, and any CannotUndoException that is still
                            // thrown is ignored.
                            if (undo.canUndo()) 
                            {
                                undo.undo();
                            }
                        } 
                        catch (CannotUndoException e) 
                        {
                        }
                    }
                });
        
        // The "control Z" stroke means the Ctrl key on every platform, Mac included. It is bound
        // in the component's focused input map.
        target.getInputMap().put(KeyStroke.getKeyStroke("control Z"), "Undo");
        
    
        target.getActionMap().put(
                "Redo", 
                new AbstractAction("Redo") 
                {
                    public void actionPerformed(ActionEvent evt) 
                    {
                        try 
                        {
                            // Same pattern as Undo: canRedo is checked first and
                            // CannotRedoException is ignored.
                            if (undo.canRedo()) 
                            {
                                undo.redo();
                            }
                        } 
                        catch (CannotRedoException e) 
                        {
                        }
                    }
                });
        
        target.getInputMap().put(KeyStroke.getKeyStroke("control Y"), "Redo");
    }
    
    
    

    public static Insets getDefaultInsets()
    {
        // Returns a new Insets of 2 on every side on each call. GetButtonMargin returns the same
        // value.
        return new Insets(2, 2, 2, 2);
    }

    /**
     * Creates the quick launch action.
     */
    protected abstract Action buildQuickLaunchAction();

	public static Action getQuickLaunchAction() {
		// Returns null while instance is unset. Otherwise the subclass builds a new action on
		// every call, so two calls give two separate action objects.
		if (instance == null) return null;
		return instance.buildQuickLaunchAction();
	}
    
    public static String getProjectTitle()
    {
        return projectTitle;
    }
    
    public static String getProductName()
    {
        return productName;
    }

    public static String getBuildNumber()
    {
        return buildNumber;
    }
    
    public static String getVersionInfo()
    {
        return versionInfo;
    }
    
    public static String getEditionName()
    {
        return editionName;
    }
    
    public static String getCompanyName()
    {
        return companyName;
    }
    
    public static String getProductEdition()
    {
        return productEdition;
    }
    
    
    /**
     * Wraps a long string with <br> tags, at the first space after every maxLenght characters, to fit in a visible area.
     * If maxLenght is longer than the text length no changes are made.
     * @param text text to wrap
     * @param maxLenght maximum length of a text row
     * @return The text wraped.
     */
    public static String wrapLongText(String text, int maxLenght)
    {
        // Text no longer than the limit, including empty text, is returned unchanged. text must
        // not be null.
        if(text.length() <= maxLenght)
        {
            return text;
        }
        StringBuffer sb = new StringBuffer(text);
        String breakTag = BR_TAG;
        int startIndex = maxLenght;
        int foundSpaceIndex = -1;
        // A break tag goes in front of the first space at or after each limit, and the space is
        // kept. For "aaaa bbbb cccc dddd" with 5, the search from index 5 finds the space at 9.
        // The 4-character tag shifts the text, so the next search starts at 9 + 4 + 5 = 18,
        // exactly the next space. The search from 27 finds nothing. The result breaks after bbbb
        // and after cccc.
        while( (foundSpaceIndex = sb.toString().indexOf(" ", startIndex) ) != -1)
        {
            sb.replace(foundSpaceIndex, foundSpaceIndex, breakTag);
            startIndex = foundSpaceIndex + breakTag.length() + maxLenght;
        }
        return sb.toString();
    }
    
    
    public static String buildTooltipHtml(ParentWindow tbp)
    {
        // A null description means no tooltip: null is returned even when a title exists.
        // Otherwise the result is the bold title, a break, and the description wrapped at 50
        // characters. The title is neither wrapped nor escaped.
        if (tbp.getDescription() == null)
        {
            return null;
        }
        String retVal = "<html><b>" + tbp.getTitle() + "</b>" + BR_TAG +
                wrapLongText(tbp.getDescription(), 50) + "</html>"; 
        return retVal;
    }
    
    
    public static void setEnabledRecursive(JComponent component, boolean enabled, boolean self)
    {
        // self decides only for the top component; every JComponent below it is always set. A
        // child that is not a JComponent is skipped, along with everything inside it.
        if(self)
        {
            component.setEnabled(enabled);
        }
        for(int i=0; i<component.getComponentCount(); i++)
        {
            Component internalComponent = component.getComponent(i);
            if(internalComponent instanceof JComponent)
            {
                setEnabledRecursive((JComponent)internalComponent, enabled, true);
            }
        }
    }
    
    
    public void addBrowserManagerMenuItem (JMenu menu)
    {
        JMenuItem item = 
            new JMenuItem(Message.Arg(AbstractApplication.getBundle(), "browser.manager") + "...");
        
        item.setIcon(transparentIcon);
        // Each click builds and shows a new BrowserUIManager.
        item.addActionListener(new ActionListener()
                {
                    public void actionPerformed (ActionEvent e)
                    {
                        BrowserUIManager browserManager = new BrowserUIManager();
                        browserManager.Show();
                    }
                });

        menu.add(item);
    }
    

    public void populateProfileMenu (JMenu menu)
    {
        // Clears and rebuilds the menu. First come the profile manager item and the assign
        // projects item. When storage holds more than one profile, a separator follows, then one
        // login item for each profile except the logged-in one, matched by id.
        menu.removeAll();
        
        JMenuItem item =
            new JMenuItem(Message.Arg(AbstractApplication.getBundle(), "user.profile.manager"));
        
        item.addActionListener(new ActionListener()
                {
                    public void actionPerformed (ActionEvent e)
                    {
                        // The rights check runs at click time through the subclass's
                        // isProfileManagerAllowed. Without the right, only the warning is shown.
                        if (!isProfileManagerAllowed()) 
                        {
                            showNoRightsWarning();
                        }
                        else
                        {
                        	ProfileManager pm = new ProfileManager(getCurrentProject());
                        } 
                    }
                });
        menu.add(item);

        
        item = new JMenuItem(Message.Arg(AbstractApplication.getBundle(), "assign.projects") + "...");
        
        item.addActionListener(new ActionListener()
                {
                    public void actionPerformed (ActionEvent e)
                    {
                        // Projects, profiles and assignments are read from storage at click time,
                        // so the dialog works on current data.
                        new UserProjects (AbstractApplication.GetApplicationStorage().getAllProjects(),
                                          AbstractApplication.GetApplicationStorage().getUserProfiles(), 
                                          AbstractApplication.GetApplicationStorage().getProjectAssignments()).Show ();
                    }
                });
        menu.add(item);
        

        // Build the [login as] items
        UserProfile[] profiles = AbstractApplication.GetApplicationStorage().getUserProfiles();
        
        // A null profile array or a single profile leaves only the two fixed items.
        if ((profiles == null) || (profiles.length == 1))
        {
            return;
        }
        
        menu.addSeparator();
        
        for (int i = 0; i < profiles.length; i++)
        {
            // Copied into a final local so that the listener below keeps this profile.
            final UserProfile profile = profiles[i];
            
            if (profile.GetId() == AbstractApplication.GetUserProfile().GetId())
            {
            	continue;
            }
            
            item = new JMenuItem(profile.GetUserName());
            menu.add(item);
            item.addActionListener(new ActionListener()
                    {
                        public void actionPerformed (ActionEvent e)
                        {
                            // The login goes ahead only after confirmPassword succeeds. Cancelling
                            // leaves the current user logged in.
                            if (!confirmPassword (profile))
                            {
                                return;
                            }
                            
                            switchUser (profile);
                        }
                    });
        }
    }
    
    private void switchUser (UserProfile profile)
    {
        // The user name and a flag saying it exists are written to the Preferences node of the
        // application's preferences class first; the subclass then performs the login.
        Preferences prefs = Preferences.userNodeForPackage(AbstractApplication.getPreferencesClass());
        prefs.put("LastUserName", profile.GetUserName());
        prefs.putBoolean("LastUserNameExistsInPrefs", true);
        LoginNewUser (profile);
    }
    
    public abstract void LoginNewUser (UserProfile profile);

    private boolean confirmPassword(UserProfile profile)
    {
        // Returns true at once, with no prompt, when the profile's PasswordMatches accepts an
        // empty string.
        if (profile.PasswordMatches(""))
        {
            return true;
        }
        
        final JPasswordField passwordField = new JPasswordField(10);
        
        // The confirm dialog below is modal and blocks this thread. A background task therefore
        // waits 200 ms for the dialog to appear, then requests focus for the password field on the
        // event thread.
        BackgroundTask setFocusTask = new BackgroundTask()
            {
                public void run()
                {
                    try
                    {
                        Thread.sleep(200);
                    }
                    catch (InterruptedException err) {}
                    
                    SwingUtilities.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                passwordField.requestFocus();
                            }
                        });
                }
            };
        setFocusTask.start();
        
        // JOptionPane shows the prompt string and the password field together as the dialog's
        // content.
        Object[] params = 
        {
            Message.Arg(AbstractApplication.getBundle(), "pass.user", profile.GetUserName()), 
            passwordField
        };
        
        int res = JOptionPane.showConfirmDialog(GetFrame(), 
                params, 
                Message.Arg(AbstractApplication.getBundle(), "login"), 
                JOptionPane.OK_CANCEL_OPTION);
        
        // Cancel or closing the window returns false. Only OK goes on to check the typed
        // password.
        if (res != JOptionPane.OK_OPTION)
        {
            return false;
        }
        // getPassword returns a char array, which is turned into a String for PasswordMatches.
        if (profile.PasswordMatches(new String(passwordField.getPassword())))
        {
            return true;
        }
        
        JOptionPane.showMessageDialog(GetFrame(), 
                Message.Arg(AbstractApplication.getBundle(), "invalid.pass"), 
                Message.Arg(AbstractApplication.getBundle(), "error"), 
                JOptionPane.ERROR_MESSAGE);
        // After an error message the method asks again by calling itself. It ends only when a
        // password matches, returning true, or the user cancels or closes the dialog, returning
        // false.
        return confirmPassword (profile);
    }
    
    public static void showNoRightsWarning()
    {
        // With a UI, a warning dialog appears over the main frame. Without one, the same message
        // is logged at INFO level with a new exception, so the log records a stack trace.
        if (AbstractApplication.ShowUI())
        {
            JOptionPane.showMessageDialog(AbstractUserInterface.GetFrame(), 
                                           Message.Arg(AbstractApplication.getBundle(), "no.rights"), 
                                           Message.Arg(AbstractApplication.getBundle(), "warning"), 
                                           JOptionPane.WARNING_MESSAGE);
        }
        else
        {
            AbstractApplication.logException(Level.INFO, 
                                       Message.Arg(AbstractApplication.getBundle(), "no.rights"), 
                                       new Exception ("No rights"));
        }
    }
    
    protected abstract boolean isProfileManagerAllowed();
    protected abstract boolean canRunHeaderFooterAction();
    
    /**
     * Runs the task on the event dispatching thread (immediately if already on it)
     * 
     * @param task
     */
    public static void runOnEdt (Runnable task)
    {
        // On the event thread the task runs at once and this returns after it finishes. From any
        // other thread the task is queued, and this returns before the task runs.
        if (EventQueue.isDispatchThread())
        {
            task.run();
        }
        else
        {
            SwingUtilities.invokeLater(task);
        }       
    }

    // Application specific methods
    
    public abstract void SetUpdateAvailableUI (String version, boolean notify);
    public abstract AbstractAction[] GetLogEvents (UpdateStatus updateStatus);
    protected abstract void showEnterpriseEvaluation();

    /**
     * Saves the window state into the application storage.
     *  
     */
    protected void saveWindowState()
    {
        // only done on Windows
        if (!SystemInfo.isWindows()) return;
        
        // Stores the frame's extended state, for example maximized, as an int. The main frame must
        // already exist when this is called.
        final ApplicationStorage as = AbstractApplication.GetApplicationStorage();
        as.putInt(AbstractUserInterface.EXTENDED_STATE_KEY, GetFrame().getExtendedState());
    }
    
    
    /**
     * Application specific methods
     */
    public abstract String GetFeaturesXmlPath();
    
    public void showFeatures()
    {
        // The dialog is built on first use with the features model and XML path at that moment.
        // Later calls reuse it and do nothing while it is visible.
        if (featuresDialog == null)
        {
            featuresDialog = new FeaturesDialog(GetFrame(), featuresModel, GetFeaturesXmlPath());
        }
        if (featuresDialog.isVisible()) return;
        
        featuresDialog.ShowDialog();
    }
    
    /**
     * Restores the main window state from the application storage.
     *
     */
    protected void restoreWindowState()
    {
    	// only done on Windows
        if (!SystemInfo.isWindows()) return;
        
        final ApplicationStorage as = AbstractApplication.GetApplicationStorage();
        // Without a saved value, the frame is set to Frame.NORMAL.
        GetFrame().setExtendedState(
                as.getInt(AbstractUserInterface.EXTENDED_STATE_KEY, Frame.NORMAL));
    }
    
    
    public static void quit()
    {
    	// Does nothing until instance is set; otherwise hands over to the subclass's
    	// QuitApplication.
    	if (instance == null) return;
    	instance.QuitApplication();
    }
    public abstract void QuitApplication();
    
    
    
    public static JPanel wrapInPanel(JComponent component, String position)
    {
        // position is a BorderLayout constraint. For example, BorderLayout.NORTH keeps the
        // component at its preferred height across the panel's width.
        JPanel wrapPanel = new JPanel(new BorderLayout());
        wrapPanel.add(component, position);
        return wrapPanel;
    }

    public static String getMessage(String key)
    {
        return Message.Arg(AbstractApplication.getBundle(), key);
    }

    public static ImageIcon loadIcon(String path)
    {
        // path is relative to the class path root and is read through the system class loader,
        // like the other icon paths in this class.
        return new ImageIcon(ClassLoader.getSystemResource(path));
    }

    /**
     * For example, "bookmark" loads "com/evdevel/ui/images/bookmark.png".
     */
    public static ImageIcon loadIconFromImages(String icon)
    {
        return loadIcon("com/evdevel/ui/images/" + icon + ".png");
    }
    

    /**
     * Creates an arrow toggle which indicates "UP" when selected or showing
     * "DOWN" when deselected.
     * 
     * @param isCollapsed
     *            whether the toggle should show as a "UP" button
     * @return new created JToggleButton
     */
    public static JToggleButton createArrowToggle(boolean isCollapsed)
    {
        // create an up button for collapse
        JToggleButton toggle = new JToggleButton();
        // Not focusable, with no filled content area and a 2 pixel empty border, so only the arrow
        // icon shows.
        toggle.setFocusable(false);
        toggle.setContentAreaFilled(false);
        toggle.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        toggle.setMargin(new Insets(2, 2, 2, 2));

        // When isCollapsed is true, the unselected state shows the up arrow and selecting switches
        // to down. When false, the two swap. The rollover icons follow the same two states.
        if (isCollapsed)
        {
            toggle.setIcon(QuickActionsPanel.kUpArrow);
            toggle.setSelectedIcon(QuickActionsPanel.kDownArrow);
            toggle.setRolloverIcon(QuickActionsPanel.kRolloverUpArrow);
            toggle.setRolloverSelectedIcon(QuickActionsPanel.kRolloverDownArrow);
        }
        else
        {
            toggle.setIcon(QuickActionsPanel.kDownArrow);
            toggle.setSelectedIcon(QuickActionsPanel.kUpArrow);
            toggle.setRolloverIcon(QuickActionsPanel.kRolloverDownArrow);
            toggle.setRolloverSelectedIcon(QuickActionsPanel.kRolloverUpArrow);
        }
        toggle.setRolloverEnabled(true);
        return toggle;
    }

	public static BalloonTip createExpandBalloon(JComponent targetComponent) 
    {

        // The balloon points at targetComponent and is placed right-below with offsets 10 and 80.
        // Clicks on it are passed to the component underneath in the window's frame content layer,
        // so the balloon does not block the controls it covers.
        BalloonTip expandBalloon = new BalloonTip(
                targetComponent,
                Message.Arg(AbstractApplication.getBundle(), "expand.collapse.options"));

        expandBalloon.setAlignmentY(1);

        BalloonTipStyle style = 
            new AppBalloonStyle(5, 5, Color.WHITE, Color.BLUE);
        expandBalloon.setStyle(style);

        expandBalloon.setPositioner(new Right_Below_Positioner(10, 80));
        expandBalloon.addMouseListener(new MouseListener()
            {
                public void mouseReleased(MouseEvent e) {}

                public void mousePressed(MouseEvent e) {}

                public void mouseExited(MouseEvent e) {}

                public void mouseEntered(MouseEvent e) {}

                public void mouseClicked(MouseEvent e) 
                {
                	
                    // Finds the layered pane of the window that holds the clicked balloon by
                    // walking up its parents.
                    JLayeredPane layeredPane = getLayeredPaneOf((JComponent)e.getComponent());
                    Component[] popupLayer = layeredPane.getComponentsInLayer(JLayeredPane.POPUP_LAYER);
                    Component[] frameLayer = 
                        		layeredPane.getComponentsInLayer(JLayeredPane.FRAME_CONTENT_LAYER);
                    // e.getPoint is relative to the balloon. Adding the balloon's screen position
                    // gives screen coordinates, which findComponentAt compares with each
                    // component's screen location.
                    Point mouseClickedOn = e.getPoint();
                    
                    Component sourceComp = (Component)e.getSource();
                    Point point = sourceComp.getLocationOnScreen();
                    // convert the click point to screen coordinates
                    mouseClickedOn.x+=point.x;
                    mouseClickedOn.y+=point.y;

                    Component hitComponent = findComponentAt(frameLayer, mouseClickedOn);
                    if(hitComponent != null)
                    {
                    	// Buttons are clicked programmatically and combo boxes open their popup.
                    	// Any other hit component is left alone.
                    	if (hitComponent instanceof AbstractButton)
                        {
                            ((AbstractButton)hitComponent).doClick();
                        }
                        else if (hitComponent instanceof JCheckBox)
                        {
                            ((JCheckBox)hitComponent).doClick();
                        }
                        else if (hitComponent instanceof JComboBox)
                        {
                            ((JComboBox)hitComponent).showPopup();
                        }
                    }
                    
                }
        
            });
        
        return expandBalloon;
        }
    
    /**
     * Checks the array in order and takes the first showing component whose screen bounds contain
     * point. If that component has children, it returns the result of the same search over those
     * children instead, so the match comes from deeper down that branch. Returns null when nothing
     * matches.
     */
    private static Component findComponentAt(Object components[], Point point)
    {
        for (int i = 0; i < components.length; i++)
        {
            Component component = (Component)components[i];
            if(component.isShowing())
            {
                //see if the point is in this component.
                Point locationOnScreen = component.getLocationOnScreen();
                int deltaX = (point.x - locationOnScreen.x);
                int deltaY = (point.y - locationOnScreen.y); 
                // The non-negative test rules out points above or to the left of the component
                // before contains is asked.
                if(deltaX >= 0 && deltaY >= 0 && component.contains(new Point(deltaX, deltaY)))
                {
                    //the point is in this compoent or one of his children.
                    if(component instanceof Container)
                    {
                        Container cont = (Container) component;
                        Component childResult[] = cont.getComponents();
                        if(childResult != null && childResult.length > 0)
                        {
                            return findComponentAt (childResult, point);
                        }
                        
                    }
                    return component;
                }
            }
        }
        return null;
    }
    
    private static JLayeredPane getLayeredPaneOf(JComponent component)
    {
        // Walks up from the component's parent to the first RootPaneContainer, such as a JFrame or
        // JDialog, and returns its layered pane. Returns null if the chain ends without one. The
        // component itself is not tested, only its ancestors.
        Container parentColector = null;
        Container parent = component.getParent();
        while(!(parent instanceof RootPaneContainer))
        {
            if(parent == null)
            {
                return null;
            }
            parent = parent.getParent();
        }
        RootPaneContainer rParent = (RootPaneContainer)parent;
        return rParent.getLayeredPane();
    }
    
    protected JMenu createBookmarksMenu()
    {
        // The menu starts with two fixed items: Add bookmark on Ctrl+D and the bookmarks manager
        // on Ctrl+Shift+B. The bookmark entries are rebuilt every time the menu opens, from the
        // current project's bookmark store.
        JMenu menu = new JMenu(Message.Arg(AbstractApplication.getBundle(), "bookmarks.menu"));
        
        Action action = new AddBookmark();
        JMenuItem addBookmark = new JMenuItem(action);
        addBookmark.setIcon((ImageIcon)action.getValue(TINY_ICON_KEY));
        addBookmark.setAccelerator (KeyStroke.getKeyStroke (KeyEvent.VK_D, InputEvent.CTRL_DOWN_MASK));
        menu.add(addBookmark);
        
        JMenuItem showManager = new JMenuItem (new ShowBookmarksManagerDialog());
        showManager.setAccelerator (KeyStroke.getKeyStroke (KeyEvent.VK_B, 
                InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
        
        showManager.setIcon (transparentIcon);
        menu.add(showManager);
        
        menu.addMenuListener(new MenuListener()
            {
                public void menuCanceled(MenuEvent event) {}

                public void menuDeselected(MenuEvent event) {}

                public void menuSelected(MenuEvent event) 
                {
                    BookmarkStore bs = getCurrentProject().getBookmarks();
                    JMenu menu = (JMenu)event.getSource();
                    
                    // Removes everything after the two fixed items, including the separator and
                    // any More submenu left from the last opening.
                    while(menu.getItemCount() > 2) 
                    {
                        menu.remove(menu.getItemCount() - 1);
                    }
                    
                    final Vector bookmarks = bs.getBookmarks();
                    // The separator appears only when there is at least one bookmark.
                    if (bookmarks.size() != 0)
                    {
                        menu.addSeparator();
                    }
                    addBookmarkItems(bookmarks, menu, 0);
                }
            });
        return menu;
    }

    
    class ShowBookmarksManagerDialog extends AbstractAction
    {
        /**
         * Menu action that opens the bookmarks manager for the current project.
         */
        public ShowBookmarksManagerDialog()
        {
            putValue (Action.NAME, Message.Arg(AbstractApplication.getBundle(), 
                    "bookmark.menu.manage"));
        }


        public void actionPerformed(ActionEvent e)
        {
            // Requires right 5. With no bookmarks, it shows a warning and stops.
            if (!AbstractApplication.HasRight(5))
            {
                showNoRightsWarning();
                return;
            }
            
            // The bookmark vector is read once here and handed to the dialog.
            final Vector ql = getCurrentProject().getBookmarks().getBookmarks();
            
            if (ql.isEmpty())
            {
                JOptionPane.showMessageDialog (
                        GetFrame(),
                        Message.Arg(AbstractApplication.getBundle(), "no.bookmarks"),
                        Message.Arg(AbstractApplication.getBundle(), "warning"), 
                        JOptionPane.WARNING_MESSAGE); 
                return;
            }
            
            // The background task only queues the dialog on the event thread, so this action
            // returns before the dialog opens.
            BackgroundTask goWright = new BackgroundTask()
                { 
                    public void run() 
                    {
                        SwingUtilities.invokeLater (new Runnable() 
                                {
                                    public void run() 
                                    {
                                        BookmarksManagerDialog manager =
                                            new BookmarksManagerDialog (ql, getCurrentProject());
                                        manager.ShowDialog();
                                    }
                                });
                    }
                };
            goWright.start();
        }
    }
	public void addBookmarkItems(final Vector bookmarks, JMenu menu, int startIndex)
    {
        int count = 0;
        for (int index = startIndex; index < bookmarks.size(); index++) 
        {
            // Once more than the limit (at least 0) of items are on this level, the rest go after
            // a separator into a More submenu. A recursive call that starts counting again fills
            // it. With a limit of 21, each level holds 22 items; with a limit of 0 or less, each
            // level holds one.
            if (count > Math.max(0, getMaxMenuItems()))
            {
                JMenu more = new JMenu(getMessage("more"));
                menu.addSeparator();
                menu.add(more);
                
                addBookmarkItems(bookmarks, more, index);
                return;
            }

            final Bookmark bookmark = (Bookmark) bookmarks.get(index);
            JMenuItem bookmarkItem = new JMenuItem(bookmark.getName());
            
            // The icon is taken from the project's tool panel for the bookmark's report id. When
            // there is no such panel, the subclass supplies the icon.
            ToolPanelBase tpb = getCurrentProject()
                    .findToolPanel(bookmark.getReportId());
            
            if (tpb != null)
            {
            	bookmarkItem.setIcon (tpb.getIcon());
            }
            else
            {
                bookmarkItem.setIcon(GetIconsForHelpSubmitterOrProgress(bookmark.getReportId()));
            }
            
            bookmarkItem.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e) 
                    {
                        // The tool panel is looked up again at click time instead of reusing the
                        // one found while the menu was built. When none exists, the subclass
                        // handles the report id and settings.
                        ToolPanelBase tpb = getCurrentProject()
                                .findToolPanel(bookmark.getReportId());
                        if (tpb != null)
                        {
                            // The report is selected before its saved settings are applied.
                            SelectBookmarkReport(tpb);
                            tpb.applySettings(bookmark.getSettings());
                        }
                        else
                        {
                            SelectBookmarkForHelpSubmitterOrProgress(
                                    bookmark.getReportId(),
                                    bookmark.getSettings());
                        }
                    }
                });
            
            menu.add(bookmarkItem);
            count++;
        }
    }
	
	protected int getMaxMenuItems()
    {
        // Counts the rows of ROW_HEIGHT that fit, minus 3. On Mac with the screen menu bar, set by
        // the apple.laf.useScreenMenuBar system property being true, it starts from the screen
        // height less 30; otherwise from the frame height less 80. A 700 pixel frame gives 620 /
        // 25 = 24, minus 3 = 21.
        int height = GetFrame().getHeight();
        
        String useScreenProperty = System.getProperty ("apple.laf.useScreenMenuBar");
        
        boolean screenMenu = 
            useScreenProperty != null && 
            useScreenProperty.equalsIgnoreCase ("true");
        
        int ret = SystemInfo.isMac() && screenMenu ? 
                Toolkit.getDefaultToolkit().getScreenSize().height - 30 :
                    height - 30 - 30 - 20;
        // Integer division drops the partial row. A small frame can give a negative value, which
        // addBookmarkItems raises to 0.
        ret = ret / ROW_HEIGHT; 
        ret -= 3;
        return ret;
    }
	
	/**
     * @param id - the id of the report to be selected.
     * @return the icon of the specified group.
     */
    public abstract ImageIcon GetIconsForHelpSubmitterOrProgress (int id);
    
    public abstract void SelectBookmarkForHelpSubmitterOrProgress (int groupId, 
            Hashtable params);
	
    public abstract void SelectBookmarkReport (ToolPanelBase tpb);
    
    public static int showPatchVersionDialog()
    {
        // Builds a new modal dialog on each call; the return value is one of the OPTION constants.
        PatchVersionBeforeError patchBeforeError = new PatchVersionBeforeError();
        return patchBeforeError.ShowDialog();
    }

    /**
     * Tool bar that sets toolBarPainted on its first paint, which releases waitForToolBarPainted.
     * Later paints leave the flag unchanged.
     */
    public static class MyToolBar extends JToolBar
    {
        public void paintComponent (Graphics g)
        {
            super.paintComponent(g);
            if (!toolBarPainted)
            {
                toolBarPainted = true;
            }
        }
    }
    
    /**
     * Tabbed pane whose select, add and remove calls may come from any thread. On the event thread
     * they run at once. From other threads they are queued and run later in call order, so an
     * addTab queued before a setSelectedIndex is done first.
     */
    public static class MyJTabbedPane extends JTabbedPane
    {
        public void setSelectedIndex (final int index)
        {
            if (EventQueue.isDispatchThread())
            {
                // An index past the last tab is ignored instead of being passed to JTabbedPane.
                // The queued branch checks again when it runs, against the tab count at that time.
                if (index >= getTabCount())
                {
                    return;
                }
                super.setSelectedIndex(index);
            }
            else
            {
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        if (index >= getTabCount())
                        {
                            return;
                        }
                        // MyJTabbedPane.super reaches JTabbedPane's method directly, so the queued
                        // call does not come back into this override.
                        MyJTabbedPane.super.setSelectedIndex(index);
                    }
                });
            }
        }
        
        public void addTab (final String title, final Icon icon, final Component component, final String tip)
        {
            if (EventQueue.isDispatchThread())
            {
                super.addTab(title, icon, component, tip);
            }
            else
            {
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        MyJTabbedPane.super.addTab(title, icon, component, tip);
                    }
                });
            }
        }
        
        public void removeTabAt (final int index)
        {
            if (EventQueue.isDispatchThread())
            {
                super.removeTabAt(index);
            }
            else
            {
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        MyJTabbedPane.super.removeTabAt(index);
                    }
                });
            }
        }
    }
    
    /**
     ** The spinner editor that shows the selected spinner value as a
     ** "days ago" text.
     **/
    public static class CustomSpinnerEditor extends JPanel implements ChangeListener
    {
        JTextField mText;

        /**  Creates a new instance of CustomSpinnerEditor */
        public CustomSpinnerEditor(JSpinner spinner)
        {
            spinner.addChangeListener(this);
            setLayout(new BorderLayout());
            mText = new JTextField();
            mText.setEditable(false);
            add(mText, "Center");
            mText.setHorizontalAlignment(JTextField.RIGHT);
        }

        public void stateChanged(ChangeEvent event)
        {
            JSpinner spinner = (JSpinner) event.getSource();
            mText.setText(Message.Arg(AbstractApplication.getBundle() , 
                        "days.ago", spinner.getValue().toString()));
        }
    }

    public class AddBookmark extends AbstractAction
    {
        public AddBookmark()
        {
            putValue(Action.NAME, Message.Arg(AbstractApplication.getBundle(), 
                    "bookmarks.menu.add"));
            putValue (Action.SHORT_DESCRIPTION, Message.Arg(AbstractApplication.getBundle(), 
                    "bookmarks.menu.add"));
            putValue (Action.SMALL_ICON, loadIcon(
                    "com/evdevel/ui/images/bookmark.png"));
            putValue(TINY_ICON_KEY, loadIcon(
                    "com/evdevel/ui/images/bookmark16.png"));
        }
        
        /**
         * Asks for a name until it is unused or the user cancels. The first prompt offers the
         * title of the project's selected settings; after a clash, it offers the name just typed.
         * Names are checked against the list from getBookmarkIds, read once before the loop.
         */
        public void actionPerformed(ActionEvent ae)
        {
            ArrayList bmIds = getCurrentProject().getBookmarks().getBookmarkIds();

            boolean done = false;

            String bookmarkName = null;
            String defaultName =
                currentProject.getSelectedSettings().getTitle();

            while (!done)
            {
                bookmarkName = JOptionPane.showInputDialog(
                        Message.Arg(AbstractApplication.getBundle(), "bookmark.add.dialog"),
                        bookmarkName != null ? bookmarkName : defaultName);

                // Cancel returns null and ends the action without saving.
                if (bookmarkName == null)
                    return;

                // A name already in the list shows a warning, and the loop asks again.
                if (bmIds.contains (bookmarkName))
                {
                    JOptionPane.showMessageDialog(mainFrame,
                            Message.Arg(AbstractApplication.getBundle(), "bookmark.add.error"),
                            getMessage ("warning"), JOptionPane.WARNING_MESSAGE);
                }
                else
                {
                    done = true;
                }
            }
            if (bookmarkName != null)
            {
            	// The save is started by constructing BookmarkSaver with the project and name;
            	// nothing else is called on it here.
            	new BookmarkSaver(getCurrentProject(), bookmarkName);
            }
        }
    }
    
   

    /**
     * Action offering the Enterprise Pro evaluation.
     **/
    public class EvaluateEnterprisePro extends AbstractAction
    {
        public EvaluateEnterprisePro()
        {
            String sLabel = Message.Arg(AbstractApplication.getBundle(), "upgrade.license.standard.trial");
            putValue(Action.NAME, sLabel + "..." );
            putValue (Action.SHORT_DESCRIPTION, sLabel);
        }

        public void actionPerformed(ActionEvent e)
        {
            // What the evaluation does is left to the subclass's showEnterpriseEvaluation.
            showEnterpriseEvaluation();
        }
    }
    
    /**
     * Modal warning over the main frame with three buttons. Each button records its choice in
     * mOption and hides the dialog, which lets ShowDialog continue.
     */
    static class PatchVersionBeforeError extends JDialog
    {
        private JButton mContinueToError
                        ,mInstallPatch
                        ,mCancel;
        private String mCurrentBuild;
        private String mLastBuild;
        // used after dialog closes to diferentiate 
        // what button the user pressed
        private int mOption = OPTION_NONE;

        public PatchVersionBeforeError()
        {
            super(GetFrame(), getMessage("warning"), true);
        }
        public int ShowDialog()
        {
            // The last build is read from Preferences under a key derived from the current patch
            // version string. An empty current version is treated as "0".
            String patchReg = AbstractApplication.GetPatchFileReg(AbstractApplication.GetPatchVersionStr());
            mLastBuild = AbstractApplication.getPreferences().get(patchReg, null);
            mCurrentBuild = AbstractApplication.GetPatchVersionStr();
            if (mCurrentBuild.length() == 0) 
            {
                mCurrentBuild = "0";
            }
            // The dialog appears only when a stored build exists and differs from the current one,
            // ignoring case. Stored "12" with current "13" shows it. No stored value, or a match,
            // returns OPTION_ONE without a dialog.
            if(mLastBuild != null && !mCurrentBuild.equalsIgnoreCase(mLastBuild)) 
            {
                BuildDialog();
                setSize(600, 200);
                setLocationRelativeTo(GetFrame());
                // On a modal dialog, setVisible(true) blocks until a button or the close box hides
                // it, so mOption holds the choice when it is returned.
                setVisible(true);
                return mOption;
            }	
            return OPTION_ONE;
        }
        
        private void BuildDialog()
        {
            mContinueToError = new JButton(getMessage("button.continue.error"));
            mInstallPatch = new JButton(getMessage("install.patch"));
            mCancel = new JButton(CANCEL_TEXT);
            
            mContinueToError.addActionListener(new ActionListener() 
                {
                    public void actionPerformed(ActionEvent e) 
                    {
                        mOption = OPTION_ONE;
                        setVisible(false);
                    }
                });
            mInstallPatch.addActionListener(new ActionListener() 
                {
                    public void actionPerformed(ActionEvent e) 
                    {
                        mOption = OPTION_TWO;
                        setVisible(false);
                    }
                });
            mCancel.addActionListener(new ActionListener() 
                {
                    public void actionPerformed(ActionEvent e) 
                    {
                        // Cancel leaves mOption at OPTION_NONE, the same result as closing the
                        // window.
                        setVisible(false);
                    }
                });

            final JPanel contentPanel = (JPanel)this.getContentPane();
            contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 20, 5, 20));
            contentPanel.setLayout(new BorderLayout(5, 5));
            // The message receives the stored build first, then the current build, as arguments.
            contentPanel.add(new JLabel("<html>" + 
                    Message.Arg(AbstractApplication.getBundle(), "warn.patch.send.error", mLastBuild, mCurrentBuild) + 
                    "</html>"), BorderLayout.CENTER);
            final JPanel buttonPanel = new JPanel(new FlowLayout());
            buttonPanel.add(mContinueToError);
            buttonPanel.add(mInstallPatch);
            buttonPanel.add(mCancel);
            contentPanel.add(buttonPanel, BorderLayout.SOUTH);
        }
        
    }

    /**
     * Filled by the subclass's createUpdateButton on the first updateUpdateStatus call.
     */
    protected JButton updateButton;
    private BalloonTip updateBalloon;
    
    /**
     * Updates the update button icon and balloon tips from the update status.
     */
    protected void updateUpdateStatus ()
    {
        // Relies on createUpdateButton assigning updateButton; the icon is set on it right after.
        if (updateButton == null)
        {
            createUpdateButton();
        }
        
        String latestVersionMsg = null;
        
        // STATE_HIDDEN shows the up-to-date icon and message. Any other status shows the update
        // icon, and a separate balloon over the button for 20 seconds.
        if (updateStatus == STATE_HIDDEN)
        {
            updateButton.setIcon(IconSet.upToDateIcon);
            latestVersionMsg = Message.Arg(AbstractApplication.getBundle(), "app.updtodate");
        }
        else
        {
            updateButton.setIcon(IconSet.updateAvailableIcon);
            latestVersionMsg = Message.Arg(AbstractApplication.getBundle(), "app.needsupdate");
            // This balloon is a local variable shown once on a timer. It is separate from the
            // updateBalloon field handled below.
            BalloonTip updateBalloon = new BalloonTip(
                    updateButton, "<html><body><b>" + 
                    Message.Arg(AbstractApplication.getBundle(), "latest.update.tooltip") +
                    "</b></body></html>");
            updateBalloon.setAlignmentY(1);
            BalloonTipStyle style = 
                 new AppBalloonStyle(5, 5, Color.WHITE, Color.BLUE);

            updateBalloon.setStyle(style);

            updateBalloon.setPositioner(new Right_Above_Positioner(10, 40));

            updateBalloon.setVisible(true);
            TimingUtils.showTimedBalloon(updateBalloon, 20000);
        }
        
        if (updateBalloon != null)
        {
            // The field's balloon from the previous call is closed before it is replaced, so the
            // button keeps a single hover balloon.
            updateBalloon.closeBalloon();
        }

        BalloonTipStyle style = 
            new AppBalloonStyle(5, 5, Color.WHITE, Color.BLUE);
        
        updateBalloon = new BalloonTip(updateButton,
                latestVersionMsg,
                style, false);
        updateBalloon.setAlignmentY(1);
        
        Right_Above_Positioner positioner = new Right_Above_Positioner(10, 10);
        
        updateBalloon.setPositioner(positioner);

        // Turns the balloon into a tooltip for the button that appears after 500 ms of hovering
        // and stays for 3000 ms.
        ToolTipUtils.balloonToToolTip(updateBalloon, 500, 3000);
    }
    
    protected abstract void createUpdateButton();
    
    // Update related properties
    
    protected static final int STATE_HIDDEN = 0;
    protected static final int STATE_SHOWN = 1;
    /**
     * Read by updateUpdateStatus. It starts as STATE_HIDDEN, which shows the up-to-date state.
     */
    protected static int updateStatus = STATE_HIDDEN;



    // The shared helpers above, under the names other screens call them by.

    public static void SetEnabledRecursive(JComponent component, boolean enabled, boolean self)
    {
        // These aliases only delegate; behaviour, null handling and return values are those of the
        // methods above.
        setEnabledRecursive(component, enabled, self);
    }

    public static String Translate(String key)
    {
        // Translate and getString both return the bundle text for key through getMessage.
        return getMessage(key);
    }

    public static String getString(String key)
    {
        return getMessage(key);
    }

    /** The text of a description label: the message of key, wrapped as HTML so it breaks lines. */
    public static String for_(String key)
    {
        // Same result as wrapHtml(getMessage(key)).
        return wrapHtml(getMessage(key));
    }

    public static ImageIcon LoadIcon(String path)
    {
        return loadIcon(path);
    }

    public static Insets GetButtonMargin()
    {
        return getDefaultInsets();
    }

    public static void SetupTable(JTable table)
    {
        configureTable(table);
    }

    public static void applyStyle(JTable table)
    {
        configureTable(table);
    }

    public static void applyStyle(JSplitPane splitPane)
    {
        enableOneTouchExpand(splitPane);
    }

    public static ImageIcon GetAscendingIcon()
    {
        // Sort icons come from IconSet; the lowercase getters return the same icons.
        return com.evdevel.ui.util.IconSet.SORT_ASCENDING;
    }

    public static ImageIcon getAscendingIcon()
    {
        return GetAscendingIcon();
    }

    public static ImageIcon GetDescendingIcon()
    {
        return com.evdevel.ui.util.IconSet.SORT_DESCENDING;
    }

    public static ImageIcon getDescendingIcon()
    {
        return GetDescendingIcon();
    }

    public static HelpDialog GetHelpManager()
    {
        return getHelpDialog();
    }

    public static void ShowNoRightsMessage()
    {
        showNoRightsWarning();
    }

    public static int CheckForPatches()
    {
        // Returns the OPTION constant chosen in the patch dialog, or OPTION_ONE when no dialog was
        // needed.
        return showPatchVersionDialog();
    }

    public static String getAppTitle()
    {
        // Returns the product name, which may be null.
        return getProductName();
    }

    public static AbstractUserInterface getInstance2()
    {
        return getInstance();
    }

    /** The table menu of a view's table: select all rows. */
    public static JMenu createTableMenu(JTable table)
    {
        // The table menu applies the same margin rule as other menus and holds a single Select all
        // item bound to table.
        JMenu menu = new JMenu(getMessage("table"));
        configureMenuMargin(menu);
        menu.add(createSelectAllAction(table));
        return menu;
    }

    public abstract void StopMultipleUpdate();

    /** Stops the running (multiple) update. */
    public void StopProgress()
    {
        // Delegates to the subclass's StopMultipleUpdate.
        StopMultipleUpdate();
    }
}
