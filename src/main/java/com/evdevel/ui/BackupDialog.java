/*
 * Shows a modal dialog that lists projects in a sortable table and backs up the current, the
 * selected or all of them to the stored backup location, with an optional FTP upload of each
 * archive. When runBackup is called without showDialog having run first, only the project context
 * or the current project is backed up, through SingleBackupTask. Backups run on BackgroundTask
 * threads and report progress through a static ProgressDialog that this object listens to, and
 * they signal the end through the BackupCallback. Sort order, column widths, the FTP option and
 * the FTP profile id are written to application storage and read back when the dialog is rebuilt.
 * The project context, the progress dialog, the FTP combo and the uploader are static, so every
 * instance shares them.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.BackgroundTask;
import com.evdevel.awrserver.db.FileContentResult;
import com.evdevel.event.BackupEventListener;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectDbReaderTask;
import com.evdevel.project.ProjectInformation;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.ui.projectmanager.ProjectsComparator;
import com.evdevel.util.DateFormatter;
import com.evdevel.util.FileUtils;
import com.evdevel.util.FtpProfile;
import com.evdevel.util.FtpUploader;
import com.evdevel.util.HelpDialog;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.ProgressDialog;
import com.evdevel.util.ProgressEventListener;
import com.evdevel.util.ProjectBackupRestoreLockException;
import com.evdevel.util.ProjectLock;
import com.evdevel.util.SystemInfo;
import com.evdevel.util.ftp.FtpProfileStore;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * This class represents the backup project dialog.
 */
public class BackupDialog implements BackupEventListener, 
    ProgressEventListener
{
  /**
   * Prefix for the stored column widths; the column index is appended, so column 1 is stored under
   * "BackupDialog.kColumnWitdh1".
   */
  private static final String columnWidthKey = "BackupDialog.kColumnWitdh";

  /**
   * Storage key for the sort criteria; saveTableState writes it and
   * ProjectsTableModel.InitAndSortRows reads it.
   */
  private static final String comparatorCriteriaKey = 
    "BackupDialog.kComparatorCriteria";
  
  /**
   * Sort criteria used when none is stored; HeaderSortListener uses the same value 2 when sorting
   * by the last backup column.
   */
  private static final int defaultSortCriteria = 2;
  
  /**
   * Storage key for the sort direction; it is read with a default of false, so without a stored
   * value the table sorts descending.
   */
  private static final String comparatorOrderKey = 
    "BackupDialog.kComparatorOrder";
  
  private static final boolean legacyFlag = false;

  /**
   * Backup modes passed to runBackup and startBackup; with modeAll the task receives a null list
   * and backs up every row of the table.
   */
  private static final int modeAll = 0;
  
  private static final int modeSelected = 1;
  
  private static final int modeCurrent = 2;
  
  private JButton helpButton;
  private JButton browseButton;
  private JButton backupButton;
  private JPopupMenu backupMenu;
  private JButton closeButton;
  /**
   * Set by runBackup from the application folder before the backup directory path is built;
   * setWorkFolder also writes it.
   */
  private String workFolder;

  // possible codes for the result of this dialog
  public static final int RESULT_OK = 0;
  /**
   * closeResult starts as RESULT_OK (0) and the Close button sets it to RESULT_CANCEL.
   */
  public static final int RESULT_CANCEL = 1;
  
  // the result of closing this dialog
  private int closeResult;
  
  // true if displaying modal dialog, false if running silently
  private boolean fromDialog;
  
  // when false, projects whose database version changed are left out of
  // the projects table
  private boolean includeUnchanged = true;
  
  // project to back up; projectContext takes precedence when it is set
  private static ProjectInformation currentProject;
  /**
   * Static, so it is shared by every BackupDialog; the AbstractProject constructor sets it, while
   * the ProjectInformation constructor clears it so that the static currentProject is used
   * instead.
   */
  private static AbstractProject projectContext;
  
  private JTable projectsTable;
  /**
   * When left null, the table model loads all projects from application storage; otherwise every
   * element is cast to ProjectInformation.
   */
  private ArrayList projectList;
  /**
   * When true, completion messages are skipped and SingleBackupTask neither updates the project
   * info nor reports success to the callback.
   */
  private static boolean suppressMessages = false;
  private final HelpDialog helpDialog;

  private static final ResourceBundle messages = AbstractApplication.getResourceBundle();

  
  /**
   * The progress dialog which will be used for backup.
   */
  private static ProgressDialog progressDialog;
  
  /**
   * Delegate used to signal the end of the backup process.
   */
  private BackupCallback resultCallback;
  
  public static final String removeDataKey     = "BackupRemoveData";
  public static final String setTodayKey       = "settoday";
  public static final boolean flagTrue    = true;
  public static final boolean flagFalse   = false;
  public static final boolean flagDisabled     = flagFalse;
  public static final int     noIndex     = -1;
  
  
  /**
   * Remains null until showDialog builds it; hideDialog and showProgress check for null, but the
   * task completion code relies on it only when fromDialog is true.
   */
  private JDialog dialog;

  /**
   * Writes the static currentProject and clears the shared projectContext, so getCurrentProjectId
   * and backupSingleProject fall back to this project.
   */
  public BackupDialog(ProjectInformation project, BackupCallback callback)
  {
    currentProject = project;
    helpDialog = AbstractUserInterface.getHelpDialog();
    this.resultCallback = callback;
    resetProjectSource();
    profileComparator = new AbstractDestinationPanel.ProfileComparator();
  }
  
  /**
   * Writes the shared projectContext, which then takes precedence over currentProject;
   * currentProject keeps whatever an earlier instance stored there.
   */
  public BackupDialog(AbstractProject project, BackupCallback callback)
  {
    projectContext = project;
    helpDialog = AbstractUserInterface.getHelpDialog();
    this.resultCallback = callback;
    profileComparator = new AbstractDestinationPanel.ProfileComparator();
  }
  
  /**
   * Used to set a custom list of projects to display and backup. 
   * 
   * @param projectList list of ProjectInformation objects.
   */
  public void setProjectList(ArrayList projectList)
  {
    // The list is read only when showDialog builds the table model, so it must be set before
    // showDialog to take effect.
    this.projectList = projectList;
  }
  
  public boolean isBackupCanceled()
  {
    // Before any backup has created the static progress dialog, this reports true (canceled).
    return progressDialog == null ? true : progressDialog.isCanceled();
  }
  
  public void hideDialog()
  {
    if (dialog != null)
      dialog.setVisible(false);
  }
  
  /**
   * Clears the project context.
   */
  public static void resetProjectSource()
  {
    projectContext = null;
  }

  /**
   * Saves the backup folder on local storage.
   * 
   * @param backupFolder as File.
   */
  public static void saveBackupFolder(File backupFolder)
  {
    // A null folder or an existing regular file is ignored; a directory, or a path that does not
    // exist yet, is stored under "backupfolder".
    if (backupFolder == null || backupFolder.isFile())
      return;

    AbstractApplication.GetApplicationStorage().putString("backupfolder", 
        backupFolder.getPath());
  }

  /**
   * Gets the user set option to activate FTP or not for this backup.
   * 
   * @return true if FTP upload is activated, false if not
   */
  public static boolean isFtpEnabled()
  {
    // Returns false when no value is stored; createSavePanel uses it to set the initial state of
    // the checkbox.
    return AbstractApplication.GetApplicationStorage().getBoolean("ftpOption", false);
  }

  /**
   * Returns the FTP profile id used in BackupDialog.  
   */
  public static int loadFtpProfileId()
  {
    // Returns -1 when saveFtpSettings has never stored a profile id.
    return AbstractApplication.GetApplicationStorage().getInt("ftpProfileId", -1);
  }

  /**
   * Combo renderer that shows FTP profiles by name, shortens long names and keeps the full name as
   * the tool tip.
   */
  static class FTPProfileComboRenderer extends DefaultListCellRenderer 
  {
    public FTPProfileComboRenderer()
    {
    }

    /**
     * Returns the component used for drawing the cell. This method is used to
     * configure the renderer appropriately before drawing.
     * <p>
     * 
     * @param list
     *          the JList we're painting
     * @param value
     *          the value returned for the cell
     * @param index
     *          the row index of the cell being drawn
     * @param isSelected
     *          the cell is drawn selected
     * @param cellHasFocus
     *          the cell has focus
     * @return the component used for drawing the cell
     */
    @Override
    public Component getListCellRendererComponent(JList list, Object value,
        int index, boolean isSelected, boolean cellHasFocus) 
    {
  		JLabel renderer = (JLabel)super.getListCellRendererComponent(list,
  		    value, index, isSelected, cellHasFocus);
  		
  		if (value == null)
  		{
        renderer.setText(null);
        renderer.setToolTipText(null);
  		}
  		else if (value instanceof FtpProfile)
  		{
  		  FtpProfile profile = (FtpProfile)value;
  		  String profileName = null;
        profileName = profile.getProfileName();
  		  renderer.setToolTipText(profileName);
  		  // Names longer than 33 characters are cut to 30 characters plus "...", so a 40-character
  		  // name is shown as 33 characters and a 33-character name is shown unchanged.
  		  if (profileName != null && profileName.length() > 33)
  		  {
          profileName = profileName.substring(0, 30);
  		    profileName = profileName + "...";
  		  }

  		  renderer.setText(profileName);
  		}
  		else
      {
        // Non-profile items, such as the placeholder message that loadFtpProfiles adds, are shown
        // through toString.
        renderer.setText(value.toString());
      }
  		
  		return renderer;
    }
  }

  /**
   * Gets the folder where the backups will be stored. Retrieves the folder from
   * the application storage. If not found, defaults to the application's
   * default backup folder.
   * 
   * @return backup folder as String
   */
  public String getBackupFolder()
  {
    // Reads the "backupfolder" key written by saveBackupFolder and falls back to the application
    // default when the key is missing.
    return AbstractApplication.GetApplicationStorage().getString("backupfolder",
        AbstractApplication.GetDefaultBackupFolder());
  }

  /**
   * Rebuilds the combo from the profile store, sorted with profileComparator; null profiles are
   * skipped. The combo is created in createSavePanel, so this must run after the panel exists.
   */
  public void loadFtpProfiles()
  {
    ftpProfileCombo.removeAllItems();
    profileRepository = AbstractApplication.GetApplicationStorage().getFtpProfileStore();
    ArrayList values = new ArrayList(profileRepository.getProfiles());
    Collections.sort(values, profileComparator);
    for (Iterator it = values.iterator(); it.hasNext();) 
    {
      FtpProfile profile = (FtpProfile)it.next();
      if (profile != null)
        ftpProfileCombo.addItem(profile);
    }

    // With no profiles, a message string becomes item 0; the checkbox listener tests item 0
    // against FtpProfile to decide whether to open the FTP book.
    if (ftpProfileCombo.getItemCount() == 0) 
    {
      ftpProfileCombo.addItem(Message.Arg(messages, "afterupdate.noaction"));
    }
  }
  
  /**
   * Gets the result of the close action
   * 
   * @return RESULT_OK if a backup was started, RESULT_CANCEL if the dialog
   *         was closed
   */
  public int getCloseResult()
  {
    return this.closeResult;
  }
  
  public void showMainDialog()
  {
    showDialog(AbstractUserInterface.GetFrame());
  }
  
  /**
   * Returns true if all projects of the table are selected, false otherwise.
   * 
   * @return true if all projects are selected, false otherwise
   */
  public boolean isAllRowsSelected()
  {
    // This is also true for an empty table (0 == 0), and startBackup then picks the "all projects"
    // note.
    return projectsTable.getSelectedRowCount() == projectsTable.getRowCount();
  }
  
  public void setIncludeUnchanged(boolean flag)
  {
    // The filter applies only to a list given through setProjectList, and only if it is set before
    // the table model is built.
    includeUnchanged = flag;
  }
  
  /**
   * Backup current project.
   */
  public void backupCurrentProject()
  {
    runBackup(modeCurrent);
  }
  
  /**
   * Run the backup command for the specified mode. When no dialog is shown,
   * only the project context (or the current project) is backed up.
   * 
   * @param mode valid values {modeSelected, modeAll, modeCurrent}
   */
  public void runBackup(int mode)
  {
    // Once a backup starts from the dialog, the window close box does nothing; the task hides the
    // dialog when it ends.
    if (fromDialog)
      dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

    closeResult = RESULT_OK;
    // persistState saves the table and FTP state only when a project context is set and the dialog
    // is shown.
    this.persistState();
    this.workFolder = AbstractApplication.GetApplicationFolder();
    // Application folder plus defaultDataFolder plus a separator; ProjectBackupTask appends
    // project names to it only to build the path in its error log.
    String backupDir = new File(workFolder).getPath() + 
        AbstractApplication.defaultDataFolder + File.separator;
    if (fromDialog)
    {
      // The destination of the archives is the backup location from storage, the same value shown
      // in the folder field.
      startBackup(backupDir, AbstractApplication.GetApplicationStorage()
          .getBackupLocation(), mode);
    }
    else
    {
      // Without a dialog the mode is ignored and only the project context or the current project
      // is backed up.
      backupSingleProject();
    }
  }
  private void backupSingleProject()
  {
    // Requires either projectContext or currentProject to be set; projectContext wins when both
    // are set.
    String projectName = projectContext != null ? projectContext
        .getProjectName() : currentProject.GetProjectName();
    String backupFile = AbstractApplication.GetApplicationStorage().getBackupLocation();
    startSingleBackup(projectName, backupFile);
  }

  /**
   * Opens this dialog in modal mode, passes the window this will be opened for.
   * 
   * @param window the dialog parent window
   */
  public void showDialog(Window window)
  {
    // Marks this instance as interactive from now on; runBackup, persistState and both tasks
    // change their behaviour on this flag.
    fromDialog    = true;

    String title = Message.Arg(messages, "backup.title");
    // The owner must be a JFrame or a Dialog, because any other Window fails the cast to Dialog.
    if (window instanceof JFrame)
      dialog = new JDialog((Frame)window, title, true);
    else
      dialog = new JDialog((Dialog)window, title, true);
    dialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

    // Builds the table and the FTP combo; restoreColumnWidths, scrollToCurrentProject and
    // loadFtpProfiles depend on them, so they must run after this call.
    JPanel dialogPanel = createMainPanel();
    this.restoreColumnWidths();

    dialog.setContentPane(dialogPanel);
    dialog.pack();
    // Runs after pack, so the dialog always opens at 500 by 300 whatever the packed size.
    dialog.setSize(new Dimension(500, 300));
    dialog.setLocationRelativeTo(AbstractUserInterface.GetFrame());
    // Must be started before setVisible, because setVisible on this modal dialog blocks until the
    // dialog is closed; the thread waits for the dialog to become visible.
    this.scrollToCurrentProject();
    loadFtpProfiles();
    dialog.setVisible(true);
  }
  
  /**
   * Used for the whole backup; the buttons are not re-enabled because the dialog is hidden when
   * the task ends.
   */
  private void disableButtons()
  {
    helpButton.setEnabled(false);
    backupButton.setEnabled(false);
    browseButton.setEnabled(false);
    closeButton.setEnabled(false);
  }
  
  /**
   * Creates a panel for choosing the storage location:
   * <pre>
   *   +- Save---------------------------------+
   *   | To folder:                             |
   *   | +-------------------------+ +-------+  |
   *   | |                         | |Browse |  |
   *   | +-------------------------+ +-------+  |
   *   +----------------------------------------+
   * </pre>
   *
   * @return  a panel where the user chooses the backup folder and the FTP
   *          upload option.
   */
  private JPanel createSavePanel()
  {
    JPanel containerPanel = new JPanel(new GridBagLayout());
    containerPanel.setBorder(BorderFactory.createTitledBorder(
        Message.Arg(messages, "button.save")));

    GridBagConstraints gc = new GridBagConstraints();
    gc.gridy = 0;
    gc.gridx = 0;

    gc.anchor = GridBagConstraints.WEST;
    JLabel toFolderLabel = new JLabel(Message.Arg(messages, "to.folder"));
    containerPanel.add(toFolderLabel, gc);

    gc.gridy++;
    gc.fill = GridBagConstraints.HORIZONTAL;
    // The field shows the stored backup location and cannot take focus, so it changes only through
    // the Browse chooser.
    folderField.setText(AbstractApplication.GetApplicationStorage().getBackupLocation());
    folderField.setFocusable(false);
    gc.weightx = 1.0;
    gc.fill = GridBagConstraints.HORIZONTAL;
    containerPanel.add(folderField, gc);

    gc.gridx++;
    gc.fill = GridBagConstraints.NONE;
    gc.weightx = 0.0;
    browseButton = new JButton(Message.Arg(messages, "pref.tab.reportdirbrowse"));
    // hide the folder controls when no backup location is available

    if (AbstractApplication.GetApplicationStorage().getBackupLocation() == null)
    {
      this.folderField.setVisible(false);
      browseButton.setVisible(false);
      toFolderLabel.setVisible(false);
    }

    browseButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event)
      {
        // start from the folder shown in the field
        String controlFolder = folderField.getText();

        // show the folder chooser
        JFileChooser chooser = new JFileChooser(controlFolder);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setFileHidingEnabled(true);

        if (chooser.showOpenDialog(dialog) != JFileChooser.APPROVE_OPTION)
          return;

        File backupFolder = chooser.getSelectedFile();
        if (backupFolder == null)
          return;

        // If the chooser returns a file, its parent folder is used instead.
        if (backupFolder.isFile())
          backupFolder = backupFolder.getParentFile();

        folderField.setText(backupFolder.getPath());

        // remember the selected folder
        saveBackupFolder(backupFolder);
      }
    });
    containerPanel.add(browseButton, gc);

    // add the FTP option
    JPanel ftpOptionPanel = new JPanel(new GridBagLayout());
    GridBagConstraints gc1 = new GridBagConstraints();
    // The checkbox starts from the stored "ftpOption" value; saveFtpSettings writes it back on
    // close or backup.
    ftpCheckBox.setSelected(isFtpEnabled());
    ftpCheckBox.setFocusable(true);
    ftpCheckBox.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // When the box is ticked while the combo holds only the placeholder, the FTP book opens so
        // a profile can be added; the combo is then enabled to follow the box.
        if (isFtpSelected() && !(ftpProfileCombo.getItemAt(0) instanceof FtpProfile))
        {
          showFtpBook();
        }
        ftpProfileCombo.setEnabled(isFtpSelected());
      }
    });
    gc1.gridy = 0;
    gc1.gridx = 0;
    ftpOptionPanel.add(ftpCheckBox, gc1);

    // add combos for ftp
    ftpProfileCombo = new JCombo();
    ftpProfileCombo.setRenderer(new FTPProfileComboRenderer());
    // make space between combo box and ftp buttons
    gc1.gridx++;
    gc1.insets = new Insets(0, 4, 0, 4);
    ftpOptionPanel.add(ftpProfileCombo, gc1);
    ftpProfileCombo.setEnabled(isFtpSelected());

    // The icon is loaded through the system class loader from the class path.
    URL imgURL =
        ClassLoader.getSystemResource("com/evdevel/ui/images/ftp-book-ftp16x16.png");
    ImageIcon ftpMinIcon = new ImageIcon(imgURL);
    ftpBookButton = new JButton(new FtpBookAction());
    ftpBookButton.setIcon(ftpMinIcon);

    // On Windows the FTP book button is fixed at 24 by 22 pixels.
    if (SystemInfo.isWindows())
    {
      ftpBookButton.setMinimumSize(new Dimension(24, 22));
      ftpBookButton.setMaximumSize(new Dimension(24, 22));
      ftpBookButton.setPreferredSize(new Dimension(24, 22));
      ftpBookButton.setSize(new Dimension(24, 22));
    }

    // add ftp book button
    gc1.gridx++;
    ftpOptionPanel.add(ftpBookButton, gc1);

    // add the FTP option panel below the folder controls

    gc.gridx = 0;
    gc.gridy++;
    gc.insets = new Insets(1, 0, 0, 0);
    containerPanel.add(ftpOptionPanel, gc);

    return containerPanel;
  }
  
  /**
   * Runs at the start of each backup; it saves the table state, refreshes the project UI and saves
   * the FTP settings only when a project context exists and the dialog is shown.
   */
  private void persistState()
  {
    if (projectContext == null)
      return;

    if (!fromDialog)
      return; 

    this.saveTableState(); 
    projectContext.refreshUI();
    saveFtpSettings();
  }
  
  /**
   * Each column reads its width from the key with its index appended; when nothing is stored it
   * keeps the preferred width from createTablePanel (200 and 50).
   */
  private void restoreColumnWidths()
  {
    ApplicationStorage appStorage = 
      AbstractApplication.GetApplicationStorage();

    JTableHeader header = projectsTable.getTableHeader();

    int key = 0;
    int col = header.getColumnModel().getColumnCount();
    TableColumn column = null;
    for (int i = 0; i < col; i++)
    {
      String colKey = columnWidthKey + key++;
      column = header.getColumnModel().getColumn(i);
      // Falls back to the column's preferred width when nothing is stored.
      column.setPreferredWidth(appStorage.getInt(colKey, column.getPreferredWidth()));
    }

  }
  
  /**
   * Stores the comparator criteria and direction, then the current width of each column under the
   * same indexed keys that restoreColumnWidths reads.
   */
  private void saveTableState()
  {
    ApplicationStorage appStorage = 
      AbstractApplication.GetApplicationStorage();

    ProjectsTableModel model = (ProjectsTableModel)projectsTable.getModel(); 
    appStorage.putInt(comparatorCriteriaKey, 
        model.GetComparator().getCriteria());
    
    appStorage.putBoolean(comparatorOrderKey, 
        model.GetComparator().isAscending());
    
    JTableHeader header = projectsTable.getTableHeader();

    int key = 0;
    int col = header.getColumnModel().getColumnCount();
    for (int i = 0; i < col; i++)
    {
      String colKey = columnWidthKey + key++;
      appStorage.putInt(colKey, 
          header.getColumnModel().getColumn(i).getWidth());

    }
  }
  
  /**
   * Returns -1 when neither projectContext nor currentProject is set, and no row matches that id.
   */
  private int getCurrentProjectId()
  {
    int currentProjectId = -1;
    
    if (projectContext != null)
      currentProjectId = projectContext.getProjectId();
    else if (currentProject != null)
      currentProjectId = currentProject.GetProjectId();
    
    return currentProjectId;
  }
  
  /**
   * Returns the ProjectInformation of the first selected row, or null when nothing is selected;
   * the model returns the whole project for any column.
   */
  private ProjectInformation getSelectedProject()
  {
    int selectedRow = projectsTable.getSelectedRow();

    if (selectedRow == -1)
      return null;
    
    ProjectsTableModel model = (ProjectsTableModel)projectsTable.getModel();
    ProjectInformation projectInfo = (ProjectInformation)model.getValueAt(
        selectedRow, 0); 
    
    return projectInfo;
  }

  
  /**
   * Returns null rather than an empty list when no row is selected; otherwise the projects follow
   * the order of the selected rows.
   */
  private ArrayList getSelectedProjects()
  {
    int[] selectedRows = projectsTable.getSelectedRows();

    if (selectedRows == null || selectedRows.length == 0)
      return null;
    
    ArrayList selection = null;
    ProjectsTableModel model = (ProjectsTableModel)projectsTable.getModel();
    ProjectInformation projectInfo = null;
    
    for (int i = 0; i < selectedRows.length; i ++)
    {
      projectInfo = (ProjectInformation)model.getValueAt(
          selectedRows[i], 0); 
      
      if (selection == null)
        selection = new ArrayList();
      
      selection.add(projectInfo);
    }
    
    return selection;
  }

  /**
   * Selects the current project's row once the modal dialog is showing; the worker polls every 100
   * ms and hands the selection to the event thread.
   */
  private void scrollToCurrentProject()
  {
    Thread scrollThread = new Thread()
    {
      @Override
      public void run()
      {
        final int currentRow = ((ProjectsTableModel)projectsTable.getModel()).
            GetCurrentProjectRow();
        
        // A table that does not contain the current project is left unselected, and no thread
        // keeps waiting.
        if (currentRow == -1)
          return;
        
        // wait until the dialog is visible before scrolling to the row
        while (!dialog.isVisible())
        {
          try
          {
            // wait(100) on the thread's own monitor acts as a 100 ms pause between checks; an
            // interrupt only ends that pause early.
            synchronized(this)
            {
              this.wait(100);
            }
          }
          catch (InterruptedException e)
          {}
        }
        
        SwingUtilities.invokeLater(new Runnable() {
          public void run()
          {
            selectRow(currentRow);
          }
        });
      };
    };
    scrollThread.start();
  }
  
  /**
   * Scrolls to the cell in column 1 of the row and selects only that row; a failure is logged at
   * INFO and not rethrown.
   */
  private void selectRow(int row)
  {
    try
    {
      Rectangle cellRect = projectsTable.getCellRect(row, 1, true);
      if (cellRect != null)
      {
        projectsTable.scrollRectToVisible(cellRect);
        projectsTable.setRowSelectionInterval(row, row);        
      }
    }
    catch (Exception e)
    {
      AbstractApplication.logException(Level.INFO, 
          "Failed to select row " + e.getMessage(), e);
    }
  }
  
  /**
   * Builds the table from projectList, registers the project renderer for every column, starts a
   * selected-projects backup on a left double-click, and sorts when a header is clicked.
   */
  private Component createTablePanel()
  {
    JPanel panel = new JPanel(new BorderLayout());

    ProjectsTableModel projectsTableModel = new ProjectsTableModel(
        projectList);
    
    projectsTable = new JTable(projectsTableModel);
    AbstractUserInterface.configureTable(projectsTable);

    ListSelectionModel selectionModel = projectsTable.getSelectionModel();
    selectionModel.addListSelectionListener(new BackupSelectionListener());

    // The renderer is bound to ProjectInformation.GetClass(), the class that getColumnClass
    // returns for every column, so it draws both columns.
    projectsTable.setDefaultRenderer(ProjectInformation.GetClass(), 
        new ProjectsTableCellRenderer(getCurrentProjectId()));

    projectsTable.addMouseListener(new MouseAdapter()
    {
      @Override
      public void mouseClicked(MouseEvent event)
      {
        if (event.getButton() != MouseEvent.BUTTON1)
          return;
        
        if (event.getClickCount() < 2)
          return;
        
        runBackup(modeSelected);
      }
    });
    
    // Install the mouse listener that will provide sorting.
    // Also install the cell renderer for the column header.
    JTableHeader header = projectsTable.getTableHeader();
    // The header renderer shares the model's comparator, so its sort icons follow each re-sort.
    header.setDefaultRenderer(new HeaderRenderer(projectsTableModel.
        GetComparator()));
    
    header.addMouseListener(new HeaderSortListener());
    
    panel.add(new CustomScrollPane(projectsTable), BorderLayout.CENTER);

    TableColumnModel model = projectsTable.getColumnModel();
    // Starting widths; restoreColumnWidths replaces them with stored values when there are any.
    model.getColumn(0).setPreferredWidth(200);
    model.getColumn(1).setPreferredWidth(50);
    
    panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
    
    return panel;
  }
  
  private JPanel createBackupButtonPanel()
  {
    JPanel backupButtonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    backupButton = new JButton(Message.Arg(messages, "backup.title"));
    backupButton.addActionListener(new ActionListener() 
    {
      public void actionPerformed(ActionEvent e) 
      {
        JComponent backupButton = (JComponent)e.getSource();
        
        // The popup is built on the first click and reused; its three items map to modeCurrent,
        // modeSelected and modeAll.
        if (backupMenu == null)
        {
          backupMenu = new JPopupMenu();
          backupMenu.add(new BackupCurrentProject());
          backupMenu.add(new BackupSelectedProjects());
          backupMenu.add(new BackupAllProjects());
        }
        
        backupMenu.show(backupButton, backupButton.getX(), backupButton.getY());
      }
    });

    backupButtonPanel.add(backupButton);
    
    return backupButtonPanel;
  }
  
  private JPanel createCenterPanel()
  {
    JPanel centerPanel = new JPanel(new BorderLayout());
    centerPanel.add(createTablePanel(), BorderLayout.CENTER);
    centerPanel.add(createBackupButtonPanel(), BorderLayout.EAST);
    centerPanel.add(createSavePanel(), BorderLayout.SOUTH);
    
    return centerPanel;
  }
  
  /**
   * Shows progress and starts SingleBackupTask on a BackgroundTask; backupFile must not be null
   * because it is cut at the last "/".
   */
  private void startSingleBackup(String projectName, String backupFile)
  {
    // Only the part after the last "/" is shown, so "/data/backups" is shown as "backups"; a value
    // without "/" is shown in full.
    String note = Message.Arg(messages, "backup.add.file") + " " + backupFile.
        substring(backupFile.lastIndexOf("/")+1);
    showProgress(note);

    // disable buttons during the task
    if (this.fromDialog)
      disableButtons();

    try { Thread.sleep(100); } catch(InterruptedException ie){}
    
    // briefly switch the frame cursor to the wait cursor and back
    Window window = AbstractUserInterface.GetFrame();
    window.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    window.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    
    SingleBackupTask backupTask = new SingleBackupTask(projectName, backupFile);
    BackgroundTask task = new BackgroundTask(backupTask);
    task.start();    
  }
  
  /**
   * Picks the progress note and the project list for the mode, then starts ProjectBackupTask on
   * its own thread.
   */
  private void startBackup(String directory, String backupFile, int mode)
  {
    // disable buttons during the task
    this.disableButtons();
    
    String note = null;
    
    // Having every row selected overrides the mode for the note, so a selected or current backup
    // then reads as backing up all projects.
    if (isAllRowsSelected() || mode == modeAll)
    {
      note = Message.Arg(messages, "backup.add.all");
    }
    else
    {
      if (mode == modeSelected)
      {
        note = Message.Arg(messages, "backup.add.selected");
      }
      else
      {
        // get the current project
        ProjectsTableModel model = (ProjectsTableModel)projectsTable.getModel();
        // In current mode the note names the current project if the table contains it, otherwise
        // the selected-projects text is used.
        ProjectInformation currentProjectInfo = model.GetCurrentProjectInformation();
        if (currentProjectInfo != null)
        {
          note = Message.Arg(messages, "backup.single.project", 
              currentProjectInfo.GetProjectName());
        }
        else
        {
          note = Message.Arg(messages, "backup.add.selected");
        }
      }
    }
    
    showProgress(note);

    final ProjectBackupTask backupTask = new ProjectBackupTask(directory, backupFile);
    // null tells the task to back up every row of the table.
    if (mode == modeAll)
    {
      backupTask.setProjectsToBackup(null);
    }
    else if (mode == modeSelected)
    {
      backupTask.setProjectsToBackup(getSelectedProjects());
    }
    else
    {
      ProjectsTableModel model = (ProjectsTableModel)projectsTable.getModel();
      ArrayList projectsToBackup = new ArrayList();
      
      ProjectInformation currentProjectInfo = model.GetCurrentProjectInformation();
      // When the current project is not in the table, the first selected row is used; with
      // neither, the list stays empty and the task backs up nothing.
      if (currentProjectInfo == null)
      {
        currentProjectInfo = getSelectedProject();
      }
      
      if (currentProjectInfo != null)
        projectsToBackup.add(currentProjectInfo);
      
      backupTask.setProjectsToBackup(projectsToBackup);
    }
    
    backupTask.start();
  }
  
  private JPanel createMainPanel()
  {
    JPanel mainPanel = new JPanel(new BorderLayout());
    Insets padding = AbstractUserInterface.GetDialogPadding();
    mainPanel.setBorder(BorderFactory.createEmptyBorder(padding.top, 
        padding.left, padding.bottom, padding.right));

    mainPanel.add(createCenterPanel(), BorderLayout.CENTER);
    mainPanel.add(createButtonPanel(), BorderLayout.SOUTH);
    
    return mainPanel;
  }
  
  private JPanel createButtonPanel()
  {
    JPanel buttonPanel = new JPanel(new BorderLayout());
    buttonPanel.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));

    // A failure to install help is logged at INFO, and the button is still added.
    helpButton = new JButton(AbstractUserInterface.HELP_TEXT);

    try
    {
      helpDialog.installHelp("backupdialog", helpButton);
    }
    catch (Exception e)
    {
      AbstractApplication.log(Level.INFO, 
          "Help problem " + e.getMessage());
    }
    
    buttonPanel.add(helpButton, BorderLayout.WEST);

    JPanel eastPanel = new JPanel(new GridLayout(1, 2, 8, 8));
    closeButton = new JButton(Message.Arg(messages, "button.close"));
    
    // closing sets the cancel result and saves the table and FTP settings
    closeButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent event)
      {
        // Closing records RESULT_CANCEL, saves the sort order and column widths, hides the dialog
        // and then saves the FTP choice.
        closeResult = RESULT_CANCEL;
        saveTableState();
        dialog.setVisible(false);
        saveFtpSettings();
      }
    });
    eastPanel.add(closeButton);
    buttonPanel.add(eastPanel, BorderLayout.EAST);
    
    return buttonPanel;
  }

  /**
   * Posts the "preparing" note to the event thread, then runs the storage backup on the calling
   * thread and returns its success flag; false makes ProjectBackupTask log the project and skip
   * it.
   */
  private boolean storeBackup(String projectName, String fileName, 
      ProgressEventListener listener, String viewName)
  {
    if (progressDialog != null)
    {
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          AbstractUserInterface.getSettings().showMessage(Message.Arg(messages, "progressdialog.preparing.backup"));
          progressDialog.setNote(Message.Arg(messages, "progressdialog.preparing.backup"));
        }
      });
    }
    
    return AbstractApplication.GetApplicationStorage().backupProject(projectName, 
        fileName, listener, viewName);
  }
  
  /**
   * Replaces the static progress dialog with a non-modal one owned by this dialog, or by the main
   * frame when there is no dialog, and registers this object as its listener.
   */
  private void showProgress(String note)
  {
    String title = Message.Arg(messages, "backup.zip");
    // This sets the Swing default ProgressMonitor text for the whole application, not just for
    // this dialog.
    UIManager.put("ProgressMonitor.progressText", title);
    if (dialog != null)
      progressDialog = new ProgressDialog(dialog, title,
          false, AbstractApplication.getResourceBundle());
    else
      progressDialog = new ProgressDialog(AbstractUserInterface.GetFrame(), title,
          false, AbstractApplication.getResourceBundle());
    progressDialog.SetListener(this);
    progressDialog.setModal(false);
    progressDialog.setVisible(true);
    progressDialog.setProgress(0);
    // The dialog stays indeterminate until ProjectBackupTask sets a maximum; a single backup keeps
    // it indeterminate.
    progressDialog.setIndeterminate(true);
    progressDialog.setMessage(note);
    progressDialog.setNote(Message.Arg(messages, "progressdialog.preparing.backup"));
  }
  
  /**
   * Creates and returns the default backup file given the current project
   * name.
   *
   *  @param projectName The current project name.
   */
  public static String buildBackupFileName(String projectName)
  {
    // Builds name-day-0-day.zip from today's Julian day number; for "Sales" and day 2460000 it
    // returns "Sales-2460000-0-2460000.zip". ProjectBackupTask passes this name to
    // uploadBackupFile.
    JulianDay today = new JulianDay();
    String todayString = Integer.toString(today.GetJulianDay());

    String zero = "0";
    StringBuilder buffer = new StringBuilder();
    buffer.append(projectName).append("-").append(todayString).append(
        "-").append(zero).append("-").append(todayString).append(
        ".zip");
    return buffer.toString();
  }

  public void setWorkFolder(String workFolder)
  {
    this.workFolder = workFolder;
  }
  
  public void progressStarted()
  {}
  
  /**
   * Each step adds 100 / totalCount, using integer division: with totalCount 3, each step adds 33,
   * so three steps reach 99. totalCount must be set to a value other than 0 before steps arrive.
   */
  public void progressStep()
  {
    progressDialog.IncrementProgress(100 / totalCount);
  }
  
  /**
   * Starts at 0 and is changed only through setTotalCount.
   */
  private int totalCount;
  
  public void setTotalCount(int totalCount)
  {
    this.totalCount = totalCount;
  }
  
  public void progressFinished()
  {}

  public void progressChanged(int position)
  {}
  /**
   * Orders the profiles in loadFtpProfiles; both constructors create it.
   */
  protected AbstractDestinationPanel.ProfileComparator profileComparator;
  /**
   * Toolbar action behind the FTP book button; it opens the profile book and refreshes the combo.
   */
  public class FtpBookAction extends AbstractAction
  {

    FtpBookAction()
    {
      putValue(SHORT_DESCRIPTION, Message.Arg(messages, "ftpbook.button"));
    }

    public void actionPerformed(ActionEvent e)
    {
      showFtpBook();
    }
  }

  /**
   * Opens the profile book over the main frame and rebuilds the combo only if the book reports a
   * change; after a rebuild the combo selection falls back to its first item.
   */
  public void showFtpBook()
  {
    //using the main help
    FtpProfilesBookDialog ftpBook =
        new FtpProfilesBookDialog(AbstractUserInterface.getHelpDialog());
    ftpBook.open(AbstractUserInterface.GetFrame());
    if (ftpBook.isModified())
    {
      loadFtpProfiles();
    }
  }

  public boolean isFtpSelected()
  {
    return ftpCheckBox.isSelected();
  }

  /**
   * Static and reads the shared combo; the result can be the placeholder string, so callers check
   * instanceof FtpProfile.
   */
  public static Object getSelectedProfile()
  {
    return ftpProfileCombo.getSelectedItem();
  }

  /**
   * The checkbox state is always stored, while the profile id is stored only when a real profile
   * is selected, so the placeholder leaves the earlier id in place.
   */
  private void saveFtpSettings()
  {
    ApplicationStorage appStorage = 
      AbstractApplication.GetApplicationStorage();
    appStorage.putBoolean("ftpOption", isFtpSelected());
    
    if (ftpProfileCombo.getSelectedItem() != null && 
        ftpProfileCombo.getSelectedItem() instanceof FtpProfile)
    {
      int profileId = ((FtpProfile)ftpProfileCombo.getSelectedItem()).getProfileId();
      appStorage.putInt("ftpProfileId", profileId);
    }
  }
  
  /**
   * Builds the full path of the backup file(fileName) and uploads it to 
   * ftp server using the given ftp profile.
   * @param fileName The backup file 
   * @param directory The path of backup file
   * @param profile The ftp profile
   * @throws IOException if the remote backup file cannot be written locally
   */
  public static void uploadBackupFile(String fileName, String directory, 
      FtpProfile profile) throws IOException
  {
    // With remote database access the archive is fetched from storage and written to tmp under the
    // application folder; otherwise it is read from directory plus fileName. A write failure is
    // thrown as IOException.
    String fullPath = null;
    if (AbstractApplication.IsRemoteDatabaseAccess())
    {
      FileContentResult fileContent = AbstractApplication
          .GetApplicationStorage().getFileContent(fileName);
      // remote backups are copied to the local tmp folder first
      fullPath = AbstractApplication.GetApplicationFolder() +
          File.separator + "tmp" + File.separator + fileName;
      FileUtils.writeToFile(fileContent.GetValue(), new File(fullPath));
    }
    else
    {
      fullPath = directory + File.separator + fileName;
    }
    
    // Stored in the shared static field; a null profile skips the upload.
    selectedProfile = profile;
    // save to ftp if not null
    if (selectedProfile != null)
    {
      try
      {
        // Retry count, retry delay and the read and connect timeouts come from FtpSettingsPanel;
        // any exception while creating the uploader or uploading is logged at WARNING and not
        // rethrown.
        ftpUploader = new FtpUploader(fullPath, selectedProfile, AbstractApplication
            .getResourceBundle(), FtpSettingsPanel.getRetryCount(), FtpSettingsPanel
            .getRetryDelay(), FtpSettingsPanel.getReadTimeout(), FtpSettingsPanel
            .getConnectTimeout(),true);
        runUploadTask();
      }
      catch (Exception e1)
      {
        AbstractApplication.logException(Level.WARNING, Message
            .Arg(messages, "decryption.error"), e1);
      }
    }
  }
  
  /**
   * Uploads the prepared backup file with the current FTP uploader.
   */
  private static void runUploadTask()
  {
    // Runs on the caller's thread; only the note updates go to the event thread, and only when the
    // UI is shown.
    if (progressDialog != null && AbstractApplication.ShowUI())
    {
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          AbstractUserInterface.getSettings().showMessage(Message.Arg(messages, "upload.in.progress"));
          progressDialog.setNote(Message.Arg(messages, "upload.in.progress"));
        }
      });
    }
    try
    {
      // Any Throwable from connect or upload is printed and logged at INFO, so a failed upload
      // does not stop the backup loop.
      try
      {
        // upload backup files through ftp
        if (ftpUploader != null)
        {
          ftpUploader.connect();
          ftpUploader.upload();
        }
      }
      catch (Throwable e)
      {
        e.printStackTrace();
        AbstractApplication.logException(Level.INFO, 
            "Failed to upload backup project", e);
      }
    }
    finally
    {
      // The completion message is posted whether or not the upload succeeded, unless messages are
      // suppressed.
      if (AbstractApplication.ShowUI())
      {
        SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            if (!suppressMessages)
              AbstractUserInterface.getSettings().showMessage(Message.Arg(messages, "ds"));
          }
        });
      }
      // The uploader is disconnected on every path, and errors from disconnecting are ignored.
      try
      {
        if (ftpUploader != null)
        {
          ftpUploader.disconnect();
        }
      }
      catch (Throwable e)
      {

      }
    }
  }
  
  /**
   * Returns the FTP profile with the given id.
   * @param profileId
   * @return the stored FTP profile
   */
  public static FtpProfile getProfileAt(int profileId)
  {
    // Looks the profile up by id in the stored profile store, for example with the id returned by
    // loadFtpProfileId.
    return AbstractApplication.GetApplicationStorage().getFtpProfileStore().getProfile(profileId);
  }
  
  /**
   * Models the projects table.
   */
  private class ProjectsTableModel extends AbstractTableModel
  {
    private ArrayList mData;
    private String [] mColumns;

    private ProjectsComparator mProjectsInfoComparator;
    
    /**
     * With a null collection every stored project is loaded and includeUnchanged is not applied;
     * otherwise projects whose database version changed are dropped when includeUnchanged is
     * false. Rows are then sorted by the stored criteria.
     */
    public ProjectsTableModel(Collection projects)
    {
      InitColumns();
      
      if (projects == null)
      {
        SetApplicationProjects();
      }
      else
      {
        mData = new ArrayList();
        Iterator it = projects.iterator();
        ProjectInformation projectInfo = null;
        
        while (it.hasNext())
        {
          projectInfo = (ProjectInformation)it.next();
          
          if (includeUnchanged)
          {
            mData.add(projectInfo);
          }
          else
          {
            if (!projectInfo.HasDBVersionChanged())
              mData.add(projectInfo);
          }
        }
      }
      
      InitAndSortRows();
    }
    
    /**
     * Returns the information of the current project, or null if it is not
     * in the table.
     */
    public ProjectInformation GetCurrentProjectInformation()
    {
      // Linear scan that returns the first row whose id equals getCurrentProjectId(); with id -1
      // and no matching row it returns null.
      int numberOfRows = getRowCount();
      ProjectInformation projectInfo = null; 
      int currentProjectId = getCurrentProjectId(); 
      
      for (int row = 0; row < numberOfRows; row ++)
      {
        projectInfo = (ProjectInformation)getValueAt(row, 0);
        if (projectInfo.GetProjectId() == currentProjectId)
          return projectInfo;
      }
      
      return null;
    }
    
    /**
     * Returns the row of the current project, or -1 if it is not in the table.
     */
    public int GetCurrentProjectRow()
    {
      int numberOfRows = getRowCount();
      ProjectInformation projectInfo = null; 
      int currentProjectId = getCurrentProjectId(); 
      
      for (int row = 0; row < numberOfRows; row ++)
      {
        projectInfo = (ProjectInformation)getValueAt(row, 0);
        if (projectInfo.GetProjectId() == currentProjectId)
          return row;
      }
      
      return -1;
    }
    
    public ProjectsComparator GetComparator()
    {
      return mProjectsInfoComparator;
    }
    
    /**
     * Sorts the rows in place and updates the shared comparator; callers must fire a table change
     * themselves, as HeaderSortListener does.
     */
    public void Sort(int Criteria, boolean Ascending)
    {
      mProjectsInfoComparator.setCriteria(Criteria);
      mProjectsInfoComparator.setAscending(Ascending);
      
      Collections.sort(mData, mProjectsInfoComparator);
    }
    
    public ArrayList GetRows()
    {
      return mData;
    }
    
    /**
     * Every column reports ProjectInformation, so the single default renderer handles both
     * columns.
     */
    public Class getColumnClass(int col)
    {
      return ProjectInformation.GetClass();
    }
    
    public String getColumnName(int col)
    {
      return mColumns[col];
    }
    
    public int getColumnCount()
    {
      return mColumns.length;
    }
    
    public int getRowCount()
    {
      return mData.size();
    }
    
    /**
     * The column is ignored and the whole project is returned; the renderer chooses the name or
     * the date by column.
     */
    public Object getValueAt(int row, int col)
    {
        return mData.get(row);
    }
    
    private void InitAndSortRows()
    {
      mProjectsInfoComparator = new ProjectsComparator();
      ApplicationStorage appStorage = 
        AbstractApplication.GetApplicationStorage();
      
      // Without stored values the rows sort by criteria 2 in descending order.
      Sort(appStorage.getInt(comparatorCriteriaKey, defaultSortCriteria),
          appStorage.getBoolean(comparatorOrderKey, false)); 
    }
    
    private void InitColumns()
    {
      mColumns = new String[] 
        { 
          Message.Arg(messages, "project.name"), 
          Message.Arg(messages, "lastbackup")
        };
    }
    
    /**
     * Loads every project from storage; ids are read as Number values, and a null id collection
     * leaves the table empty.
     */
    private void SetApplicationProjects()
    {
      mData = new ArrayList();
      
      ProjectResultSet results = AbstractApplication.GetApplicationStorage()
          .getProjects(null);
      
      Collection projectIds = results.GetProjectsIds();
      
      // no project ids available
      if (projectIds == null)
        return;
      
      Iterator it = projectIds.iterator();
      
      ProjectInformation projectInfo = null;
      
      while (it.hasNext())
      {
        projectInfo = results.GetProjectInfo(((Number)it.next()).intValue());
        mData.add(projectInfo);
      }
    }
  }
  
  /**
   * Renderer class that highlights the current project.
   */
  private static class ProjectsTableCellRenderer extends 
      DefaultTableCellRenderer
  {
    private final Font kNormalFont;
    private final Font kBoldFont;
    private final String kNAStr = Message.Arg(messages, "n.a"); 
    
    private final DateFormatter kDateFormatter = 
      AbstractApplication.GetDateFormatter();
    
    private int mCurrentProjectId;
    
    public ProjectsTableCellRenderer(int currentProjectId)
    {
      super();
      
      // The bold font is derived from the renderer's default font, with the same name and size.
      kNormalFont = getFont();
      kBoldFont = new Font(kNormalFont.getName(), Font.BOLD, 
          kNormalFont.getSize());
        
      mCurrentProjectId = currentProjectId;
    }
    
    /**
     * @see TableCellRenderer
     */
    public Component getTableCellRendererComponent(JTable table,
        Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
      JLabel label = (JLabel)super.getTableCellRendererComponent(table, value, 
          isSelected, hasFocus, row, column);
      
      ProjectInformation projectInfo = (ProjectInformation)value;
      
      // A null cell value returns the label just as the default renderer prepared it.
      if (value == null)
        return label;
      
      int julianDay = projectInfo.GetLastBackupDate().GetJulianDay();
      // The values -2 and -1 both count as having no valid backup; such rows show the n.a text in
      // the date column and red text when not selected.
      boolean hasValidBackup = julianDay != -2 && 
                               julianDay != -1;
      
      if (column == 0)
      {
        label.setText(projectInfo.GetProjectName());
      }
      else if (column == 1)
      {
        if (!hasValidBackup) 
        {
          label.setText(kNAStr);
        }
        else
        {
          label.setText(kDateFormatter.format(projectInfo
              .GetLastBackupDate().GetGregorianDate()));
        }
      }
      
      // The current project, identified by the id given at construction, is drawn in bold in both
      // columns.
      if (projectInfo.GetProjectId() == mCurrentProjectId)
        label.setFont(kBoldFont);
      else
        label.setFont(kNormalFont);
      
      // the project description is used as tool tip
      String description = projectInfo.GetProjectDescription();
      // An empty description clears the tool tip, so rows with no description show none.
      if (description == null || description.length() == 0)
      {
        label.setToolTipText(null);
      }
      else
      {
        label.setToolTipText(projectInfo.GetProjectDescription());
      }
      
      // Check first for selections.
      if (isSelected)
      {
        label.setBackground(table.getSelectionBackground());
        label.setForeground(table.getSelectionForeground());
      }
      else
      {
        label.setBackground(table.getBackground());
        label.setForeground(table.getForeground());
        
        if (!hasValidBackup) 
        {
          label.setForeground(Color.RED);
        }
        else
        {
          label.setForeground(table.getForeground());
        }
      }
      
      return label;
    }
  }

  /**
   * A mouse adapter that checks when the user clicks the header table
   * and notifies the projects table model to reorder the rows.
   */
  private class HeaderSortListener extends MouseAdapter
  {
    public HeaderSortListener()
    {
    }
    
    /**
     * Clicking the sorted column flips its direction; clicking the other column sorts it
     * ascending. Name ascending followed by a name click gives name descending, while a date click
     * gives criteria 2 ascending.
     */
    public void mouseClicked(MouseEvent event)
    {
      TableColumnModel columnModel = projectsTable.getColumnModel();
      
      int viewColumn = columnModel.getColumnIndexAtX(event.getX());
      int column = projectsTable.convertColumnIndexToModel(viewColumn);

      // Clicks outside any column (index -1) are ignored.
      if (event.getClickCount() < 1 || column == -1)
          return;
      
      ProjectsTableModel projectsTableModel = 
        (ProjectsTableModel)projectsTable.getModel();
      ProjectsComparator comparator = projectsTableModel.GetComparator();
      
      if (column == 0)
      {
        if (comparator.getCriteria() == 0)
        {
          comparator.setAscending(!comparator.isAscending());
        }
        else
        {
          comparator.setCriteria(0);
          comparator.setAscending(true);
        }
      }
      else if (column == 1)
      {
        if (comparator.getCriteria() == 2)
        {
          comparator.setAscending(!comparator.isAscending());
        }
        else
        {
          comparator.setCriteria(2);
          comparator.setAscending(true);
        }
      }
      
      projectsTableModel.Sort(comparator.getCriteria(), 
          comparator.isAscending());
      
      // fireTableDataChanged makes JTable clear its selection, so a re-sort leaves no row
      // selected; the header is repainted to update the icons.
      projectsTableModel.fireTableDataChanged();
      
      projectsTable.getTableHeader().repaint();
    }
  }
  
  /**
   * Combines sorting params and the column header major info. 
   */
  private static class HeaderRenderer extends DefaultTableCellRenderer
  {
    private ProjectsComparator mComparator;
    
    public HeaderRenderer(ProjectsComparator projectsComparator)
    {
      // Use the table default header border.
      setBorder(UIManager.getBorder("TableHeader.cellBorder"));
      
      // Center the text and icon.
      setHorizontalAlignment(SwingConstants.CENTER);
      setHorizontalTextPosition(SwingConstants.LEFT);
      
      mComparator = projectsComparator;
    }
    
     /**
      * Prepares cell, showing, if necessary, a sort direction dependent icon.
      */
     public Component getTableCellRendererComponent(
         JTable table,
         Object value,
         boolean isSelected,
         boolean hasFocus,
         int row, int column
     )
     {
       // Maps the view column to the model column; an invalid column returns the renderer without
       // updating its text.
       int modelColumn = ConvertColumnIndexToModel(table, column);
       if (modelColumn == -1)
           return this;
       
       //NOTE value is the header text
       setText(value.toString());

       setFont(table.getTableHeader().getFont());
       
       // An icon appears only on the column matching the comparator's criteria, one icon for
       // ascending and another for descending.
       if (modelColumn == 0)
       {
         // Show the sort order icon only if sorted by column zero : name
         if (mComparator.getCriteria() == 0)
         {
           if (mComparator.isAscending())
           {
             setIcon(AbstractUserInterface.getDeleteIcon());
           }
           else
           {
             setIcon(AbstractUserInterface.getCloseIcon());
           }
         }
         else
         {
           setIcon(null);
         }
       }
       else if (modelColumn == 1)
       {
         // Show the sort order icon only if sorted by column one : Date
         if (mComparator.getCriteria() == 2)
         {
           if (mComparator.isAscending())
           {
             setIcon(AbstractUserInterface.getDeleteIcon());
           }
           else
           {
             setIcon(AbstractUserInterface.getCloseIcon());
           }
         }
         else
         {
           setIcon(null);
         }
       }
       
       return this;
    }

    /**
     * Returns -1 for a null table, a negative column or an index the column model rejects.
     */
    private int ConvertColumnIndexToModel(JTable table, int column)
    {
      if (table != null && column >= 0)
      {
        try
        {
          return table.convertColumnIndexToModel(column);
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
          return -1;
        }
      }
      
      return -1;
    }
  }
  
  /**
   * Background task that backs up a list of projects one by one under a per-project lock,
   * optionally uploads each archive, and then records which project ids succeeded.
   */
  class ProjectBackupTask extends BackgroundTask
  {
    /**
     * The prefix set by runBackup; it is used only to build the path reported in the error log.
     */
    private String pathPrefix;
    private String backupDir;
    private ArrayList backedUpIds;
    /**
     * A null value means every row of the table, resolved when run starts.
     */
    private ArrayList projectsToBackup;
    
    ProjectBackupTask(String directory, String backupFile)
    {
      this.pathPrefix = directory;
      this.backupDir = backupFile;
    }
    
    public ArrayList getBackedUpIds()
    {
      return backedUpIds;
    }
    
    /**
     * Leaving the projects collection to null, the backup will perform for
     * all projects from the projects table.
     */
    public void setProjectsToBackup(ArrayList projectsToBackup)
    {
      this.projectsToBackup = projectsToBackup;
    }
    
    public void run()
    {
      String path = null;

      // Takes a snapshot of the current rows, so re-sorting the table later does not change the
      // order of the backups.
      if (projectsToBackup == null)
      {
        projectsToBackup = new ArrayList();
        ProjectsTableModel model = (ProjectsTableModel)projectsTable.getModel();
        projectsToBackup.addAll(model.GetRows());
      }
      
      try
      {
        progressDialog.setIndeterminate(false);
        // Each project gets 100 progress units; three projects give a maximum of 300.
        progressDialog.SetMaxProgress(100 * projectsToBackup.size());
        
        Iterator iterator = projectsToBackup.iterator();

        // Cancellation is checked before each project; the project in progress is allowed to
        // finish.
        while (iterator.hasNext() && !progressDialog.isCanceled())
        {
          ProjectInformation projectInfo = (ProjectInformation)iterator.next();
          String projectName = projectInfo.GetProjectName();
          path = pathPrefix + projectName;
          
          //disable buttons during backup
          disableButtons();
          
          // create the project lock to prevent project restore if backup is running
          ProjectLock projectLock = new ProjectLock(projectName);
          // The lock is released in finally on every path, including the continue statements for
          // failed backups and lock errors.
          try
          {
          
            projectLock.acquire();
            
            if (!storeBackup(projectName, backupDir, BackupDialog.this, null))
            {
              String note = "Cannot backup [" + projectName + "]";
              
              AbstractApplication.log(Level.INFO, note);
              continue;
            }
  
            // sending the file through FTP if configured
            if (isFtpSelected() && getSelectedProfile() instanceof FtpProfile)
            {
              uploadBackupFile(buildBackupFileName(projectName), backupDir, 
                  (FtpProfile) getSelectedProfile());
            }
          }
          catch (ProjectBackupRestoreLockException e)
          {
            AbstractApplication.logException(Level.INFO, 
                "Cannot backup: ", e);
            
            AbstractApplication.log(Level.SEVERE, 
                Message.Arg(messages, "backup.restore.is.running", e));
            continue;
          }
          finally
          {
            projectLock.release();
          }
  
          // Only projects that passed both the lock and the backup reach this point, so
          // backedUpIds stays null when none succeed.
          if (backedUpIds == null)
          {
            backedUpIds = new ArrayList();
          }
          
          backedUpIds.add(Integer.valueOf(projectInfo.GetProjectId()));
        }
        
        if (progressDialog.getBack())
        {
          AbstractUserInterface.getSettings().showMessage(Message.Arg(messages, "ds"));
        }
        
        // The callback reports canceled if cancel was pressed at any point, otherwise success,
        // even when some projects were skipped.
        if (resultCallback != null)
        {
          if (progressDialog.isCanceled())
          {
            resultCallback.backupCanceled();
          }
          else
          {
            resultCallback.backupFinished(true);
          }
        }
        
        SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            progressDialog.dispose();
          }
        });
        
        // Updates the stored project information for the recorded ids; this call receives null
        // when no project was backed up.
        AbstractProject.updateProjectInfos(0,
            backedUpIds, 
            AbstractApplication.GetApplicationStorage());
      }
      catch (Exception e)
      {
        AbstractApplication.logException(Level.SEVERE,
            Message.Arg(messages, "backup.error.directory")
            + path, e);
        if (resultCallback != null)
          resultCallback.backupFinished(false);
      }
      finally
      {
        // In dialog mode the progress dialog and the main dialog are hidden on the event thread on
        // every path.
        if (fromDialog)
        {
          SwingUtilities.invokeLater(new Runnable()
          {
            public void run()
            {
              if (progressDialog != null)
                progressDialog.setVisible(false);
              
              if (!suppressMessages)
                AbstractUserInterface.getSettings().showMessage(Message.Arg(messages, "ds"));
              
              dialog.setVisible(false);
            }
          });
        }
      }

    }
  }
  
  /**
   * Backs up one project under its lock inside a database reader task, updates that project's
   * stored information and reports to the callback.
   */
  class SingleBackupTask implements Runnable
  {
    private String projectName;
    private String backupDir;
    
    SingleBackupTask(String projectName, String backupFile)
    {
      this.projectName = projectName;
      this.backupDir = backupFile;
    }
    
    public void run()
    {
      // create the project lock to prevent project restore if backup is running
      ProjectLock projectLock = new ProjectLock(projectName);
      try
      {
        projectLock.acquire();
        // The storage backup runs inside a ProjectDbReaderTask named "BackupReader", passed to
        // AbstractProject.execute.
        AbstractProject.execute(null, new ProjectDbReaderTask()
        {
          @Override
          public void runQuery() throws SQLite.Exception
          {
            AbstractApplication.GetApplicationStorage().backupProject(projectName,
                backupDir, BackupDialog.this, null);
          }
          
          @Override
          public String getReaderName()
          {
            return "BackupReader";
          }
        });
        
        if (!suppressMessages)
        {
          // The project context takes precedence, matching the choice made in backupSingleProject.
          if (projectContext != null)
            AbstractProject.updateProjectInfo(0, 
                projectContext.getProjectId(), 
                AbstractApplication.GetApplicationStorage());
          else
            AbstractProject.updateProjectInfo(0, 
                currentProject.GetProjectId(),
                AbstractApplication.GetApplicationStorage());
        }
        
        // With messages suppressed, the callback receives false even after the backup ran.
        if (resultCallback != null)
          resultCallback.backupFinished(!suppressMessages);
      }
      catch (ProjectBackupRestoreLockException e)
      {
        AbstractApplication.logException(Level.INFO, "Cannot backup: ", e);
        AbstractApplication.log(Level.SEVERE, 
            Message.Arg(messages, "backup.restore.is.running", e));
        if (resultCallback != null)
          resultCallback.backupFinished(false);
      }
      finally
      {
        projectLock.release();
      }
      
      // Runs after the lock is released, and only when the dialog was shown, because it hides the
      // dialog.
      if (fromDialog)
      {
        SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            if (progressDialog != null)
              progressDialog.setVisible(false);

            if (!suppressMessages)
              AbstractUserInterface.getSettings().showMessage(Message.Arg(messages, "ds"));

            dialog.setVisible(false);
          }
        });
      }
    }
  }
  
  /**
   * Enables the Backup button only while a row is selected.
   */
  class BackupSelectionListener implements ListSelectionListener
  {
    public void valueChanged(ListSelectionEvent event)
    {
      // The table is built before the button panel, so selection events can arrive before the
      // button exists.
      if (backupButton == null)
        return;
      
      boolean isRowSelected = projectsTable.getSelectedRow() != -1;

      backupButton.setEnabled(isRowSelected);
    }
  }
  
  /**
   * Popup menu item that backs up the current project, or the selected row when the current
   * project is not in the table.
   */
  private class BackupCurrentProject extends AbstractAction
  {
    public BackupCurrentProject()
    {
      this.putValue(Action.NAME, Message.Arg(messages, "backup.current"));
    }
    
    public void actionPerformed(ActionEvent event)
    {
      runBackup(modeCurrent);
    }
  }
  
  /**
   * Popup menu item that backs up the selected rows.
   */
  private class BackupSelectedProjects extends AbstractAction
  {
    public BackupSelectedProjects()
    {
      this.putValue(Action.NAME, Message.Arg(messages, "selected.projects"));
    }
    
    public void actionPerformed(ActionEvent event)
    {
      runBackup(modeSelected);
    }
  }
  
  /**
   * Popup menu item that backs up every row of the table.
   */
  private class BackupAllProjects extends AbstractAction
  {
    public BackupAllProjects()
    {
      putValue(Action.NAME, Message.Arg(messages, "backup.all"));
    }
    
    public void actionPerformed(ActionEvent event)
    {
      runBackup(modeAll);
    }
  }
  
  /**
   * Static and shared by every instance; createSavePanel replaces it and loadFtpProfiles fills it.
   */
  private static JComboBox ftpProfileCombo;
  // used in BackupDialog to save backup to ftp server
  private static FtpUploader ftpUploader;
  /**
   * Set by each uploadBackupFile call.
   */
  private static FtpProfile selectedProfile;
  /**
   * Assigned from application storage each time loadFtpProfiles runs.
   */
  private FtpProfileStore profileRepository;
  /**
   * Check box that enables uploading the backup through FTP.
   */
  private JCheckBox ftpCheckBox = new JCheckBox(Message.Arg(
      messages, "upload.ftp")); 
  /**
   * Shows the backup location and is updated by the Browse chooser.
   */
  private JTextField folderField = new JTextField(25);
  private JButton ftpBookButton;
}
