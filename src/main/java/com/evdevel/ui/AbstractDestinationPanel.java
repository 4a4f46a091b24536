/*
 * Builds the Swing controls with which a report wizard chooses where a report goes: an output
 * folder, email recipients, FTP profiles, and the report title and file name. The constructor
 * builds every panel at once and fills the address-book list, the FTP profile list and the chosen
 * email and FTP destinations from wizardContext.getSettings(). getEmailPanel and
 * getProjectPathPanel copy the remaining settings into the controls only on their first call,
 * guarded by the loaded flags. The email table model and emailDestinations, and ftpListModel and
 * ftpRecipients, are kept side by side as pairs, and a null list entry or
 * EmailRecipient.ADDITIONAL_RECIPIENT stands for a typed-in destination tracked by a settings
 * flag. Listeners write some choices straight into the settings template, and subclasses supply
 * the report and settings panels, prepareProjectPath and onPathChanged.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.reporttemplate.AbstractReportTemplate;
import com.evdevel.project.AbstractProject;
import com.evdevel.ui.util.TransferPanelLayout;
import com.evdevel.ui.wizard.ReportWizardBase;
import com.evdevel.ui.wizard.TempletizedPathPanel;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.FileUtils;
import com.evdevel.util.FtpProfile;
import com.evdevel.util.ftp.FtpProfileStore;
import com.evdevel.util.addressbook.AddressBookEntry;
import com.evdevel.util.addressbook.AddressBookStore;
import com.evdevel.util.email.EmailRecipient;
import com.evdevel.util.IntHashSet;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.ReportHtmlBuilder;
import com.evdevel.util.SystemInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Abstract panel that lets the user configure the report destinations:
 * the output path, the email recipients and the FTP recipients.
 */

public abstract class AbstractDestinationPanel
{
    /**
     * Set by the first getEmailPanel call once the settings are copied into the email controls, so
     * later calls return the panel without overwriting what the user has edited.
     */
    private boolean loaded = false;
    /**
     * Same one-time guard for getProjectPathPanel, which copies the FTP zip flag and FTP
     * destinations from the settings.
     */
    private boolean projectPathLoaded = false;

    /**
     * Returned by getEmailPanel: the notify/zip/send-once row on top and the email tabs in the
     * center.
     */
    private JPanel rootPanel; // has the tabs
    /**
     * Built in the constructor by createFtpPanel and returned by getProjectPathPanel.
     */
    private JPanel ftpTabPanel;
    
    protected JPanel topPanel;
    protected JPanel reportNamePanel;
    
    protected JPanel pathPanel;
    protected ReportWizardBase wizardContext;

    protected JTextArea emailTextArea;
    protected JLabel emailsListLabel;
    protected JList profileList;
    protected DefaultListModel profileListModel;
    protected JLabel profilesLabel;
    
    protected JCheckBox notifyEmailCheckBox;

    /**
     * Created in the constructor after the FTP panel and placed as the third row of the path panel
     * by createPathPanel.
     */
    protected TempletizedPathPanel templatePathPanel;
    protected JCheckBox useProjectPathCheckBox;

    /**
     * Read only through getSelectedPath, which turns null into an empty string, and used as the
     * email text when the settings hold none.
     */
    protected String selectedPath;

    protected JButton ftpBookButton;
    protected JCheckBox ftpZipCheckBox;
    protected JLabel ftpListLabel;
    protected JLabel ftpProfilesLabel;
    protected DefaultListModel ftpListModel;
    protected JList ftpList;
    protected JLabel customNameLabel;    
    protected JTextField customNameField;
    protected JPanel optionsPanel;
    protected JTextField  reportTitleField;
    protected JCheckBox hasDefaultNameCheckBox, hasDateCheckBox, hasTimeCheckBox, appendProjectCheckBox;
    protected JButton addFtpButton;
    protected JButton removeFtpButton;
    protected  DefaultListModel ftpProfilesModel;
    /**
     * Created at the start of createFtpPanel because reloadFtpProfiles and loadFtpDestinations
     * sort with it during that same call.
     */
    protected ProfileComparator profileComparator;

    protected JList ftpProfilesList;

    protected JCheckBox zipCheckBox;
    protected JCheckBox sendOnceCheckBox;
    protected JCheckBox optionCheckBox;

    protected JButton selectPathButton;
    protected JTextField projectPathField;

    /**
     * Null until the select button is used, then the project output path or the chosen directory;
     * the same value is also written to the settings with setReportPath.
     */
    protected String selectedReportPath;
    
    protected JPanel ftpBookPanel;
    protected JPanel ftpListPanel;
 
    protected JPanel reportPanel;
    protected JTabbedPane tabbedPane;

    //Subject panel
    protected JCheckBox defaultSubjectCheckBox, projectSubjectCheckBox;
    protected JTextField subjectField;
    protected JLabel subjectLabel;
    protected JTable emailsTable;
    /**
     * Rows are the recipients shown in the email table, with ADDITIONAL_RECIPIENT for the typed-in
     * address when the settings flag is on.
     */
    protected EmailDestTableModel emailTableModel;
    protected JButton addEmailButton;
    protected JButton removeEmailButton;
    //holds a list of all destination addresses
    protected ArrayList emailDestinations;

    /**
     * Assigned again in the constructor, so both point to the application bundle.
     */
    protected ResourceBundle resources = AbstractApplication.getResourceBundle();
    
    protected JCheckBox insertFileCheckBox;
    protected JTextField insertFilePathField;
    protected JButton browseFileButton;

    //holds a list of all ftp destinations
    protected ArrayList ftpRecipients;

    protected AbstractProject project;
    protected AbstractUserInterface userInterface;
    /**
     * Only stored and returned through setModified and isModified; no listener in this class
     * changes it.
     */
    protected boolean modified;
    
    protected static final String ADDRESS_BOOK_COLUMN_WIDTH_KEY = "AddressBook.ColumnWidth";
    /**
     * Resource keys of the address-book columns; only their count is used here, to feed the sort
     * comparator.
     */
    protected static final String[] ADDRESS_BOOK_COLUMNS = new String[] {
            "addressbook.firstname",
            "addressbook.lastname",
            "addressbook.email",
            "addressbook.company"
    };
    
    protected static final Class[] ADDRESS_BOOK_COLUMN_CLASSES = new Class[] {
        String.class, String.class, String.class, String.class
    };  
    
    /**
     * With four column keys this is 4, and the doubled value below is 8; both are passed to the
     * address-book comparator together with the sort type.
     */
    protected static final int ADDRESS_BOOK_COLUMN_COUNT = ADDRESS_BOOK_COLUMNS.length;
    protected static final int ADDRESS_BOOK_COLUMNS_TWICE = ADDRESS_BOOK_COLUMNS.length * 2;
    /**
     * Passed unchanged to AddressBookDialog.EntryComparator along with the saved sort value.
     */
    protected static final int ADDRESS_BOOK_SORT_TYPE = 3;
    protected static final String ADDRESS_BOOK_SORT_KEY = "AddressBook.SortByColumn";
    
    /**
     * Every term is multiplied by zero, so the value is 0: (3*0)*8*8 + (3*0)*8 + (3*0) = 0; it is
     * the fallback when storage holds no saved sort under ADDRESS_BOOK_SORT_KEY.
     */
    protected int defaultSortColumn = (ADDRESS_BOOK_SORT_TYPE * 0) * ADDRESS_BOOK_COLUMNS_TWICE * ADDRESS_BOOK_COLUMNS_TWICE +
                                      (ADDRESS_BOOK_SORT_TYPE * 0) * ADDRESS_BOOK_COLUMNS_TWICE +
                                      (ADDRESS_BOOK_SORT_TYPE * 0);
    
    protected int selectedEmailRows[];
    
    /**
     * Initializes the class and builds the email, FTP, options
     * and report name panels.
     */
    public AbstractDestinationPanel(AbstractProject project, AbstractUserInterface ui,
        ReportWizardBase pWizardContext)
    {
        // The context and project must be set first, because the panel builders below read
        // wizardContext.getSettings() and the project.
        this.wizardContext = pWizardContext;
        this.project = project;
        this.userInterface = ui;
        
        resources = AbstractApplication.getResourceBundle();

        // Builds the top row and the email tabs, and during that build already fills the
        // address-book list and the email table from the settings.
        rootPanel = createMainPanel();
        // Builds the FTP tab and loads the FTP profiles and the template's FTP destinations into
        // it right away.
        ftpTabPanel = createFtpPanel();

        templatePathPanel = new TempletizedPathPanel(wizardContext,
                wizardContext.getSettings(), this);        
        // Must run before createReportNamePanel, since it creates customNameField and the four
        // name checkboxes that the name panel lays out and attaches listeners to.
        topPanel = createOptionsPanel();
        reportNamePanel = createReportNamePanel();
    }
    
    /**
     * Always reports the panel as valid, without inspecting any control.
     */
    public boolean isValid()
    {
        return true;
    }

    /**
     *@return the path panel
     */
    public JPanel getPathPanel()
    {
    	// The path panel is built on the first call and cached; later calls return the same
    	// instance and do not reset the name field.
    	if(pathPanel != null)
    		return pathPanel;
    	
    	pathPanel = createPathPanel();
    	// Fills the name field with the template's custom file name only when the path panel is
    	// first created; customNameField already exists because the constructor built it.
    	setReportName(wizardContext.getSettings().getCustomFileName());
        return pathPanel;
    }
    
    public abstract JPanel createReportPanel();
    
    public abstract JPanel createSettingsPanel();
    
    /**
     * Lays out the row above the email tabs: the address-book label and button with the notify
     * checkbox under them, and to their right the zip and send-once checkboxes.
     */
    private JPanel createTopPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();        

        JPanel leftPanel = new JPanel(new GridBagLayout());
        
        JPanel leftPanelBook = new JPanel(new GridBagLayout());
        
       
        GridBagConstraints leftPC = new GridBagConstraints();        
        leftPC.gridy = 0;
        leftPC.gridx = 0;
        leftPC.fill = GridBagConstraints.NONE;
        leftPC.anchor = GridBagConstraints.WEST;
        
        leftPanel.add(leftPanelBook, leftPC);
        
        GridBagConstraints leftPBC = new GridBagConstraints();        
        leftPBC.gridy = 0;
        leftPBC.gridx = 0;
        leftPBC.anchor = GridBagConstraints.WEST;
      
        // The icon is looked up through the system class loader by its path inside the classpath.
        URL addressBookImageUrl = ClassLoader.getSystemResource("com/evdevel/ui/images/addressbook16.png");
        ImageIcon icon =  new ImageIcon(addressBookImageUrl);
        
        
        // AddressBookAction supplies the tooltip and, on press, opens the address book and reloads
        // the recipients; the icon is set separately because the action has no icon.
        JButton profileBookButton =  new JButton(new AddressBookAction());
        profileBookButton.setIcon(icon);
        
        // On Windows only, all four sizes are pinned to 24x22 so the icon button stays small;
        // other platforms keep the look-and-feel size.
        if(SystemInfo.isWindows()) {
            profileBookButton.setMinimumSize(new Dimension(24,22));
            profileBookButton.setMaximumSize(new Dimension(24,22));
            profileBookButton.setPreferredSize(new Dimension(24,22));
            profileBookButton.setSize(new Dimension(24,22));
        }
        
        JPanel leftTopPanel = new JPanel(new FlowLayout());
        leftTopPanel.add(new JLabel(Message.Arg(AbstractApplication.getResourceBundle(), "addressbook.dialog.title")));
        leftTopPanel.add(profileBookButton);
        
        leftPanelBook.add(leftTopPanel, leftPBC);

        
        leftPBC.gridy ++;
        // setPanelEnabled reads this box, and while it is checked it forces the email zip option
        // off.
        notifyEmailCheckBox = new JCheckBox(Message.Arg(resources,"emails.notifyemail"));
        leftPanelBook.add(notifyEmailCheckBox, leftPBC);
        
        
        GridBagConstraints rightPC = new GridBagConstraints();        
        // Column 2, two cells wide and with extra horizontal weight, places the zip and send-once
        // column to the right of the address-book column inside the same left panel.
        rightPC.gridx = 2;
        rightPC.anchor = GridBagConstraints.EAST;
        rightPC.gridwidth = 2;
        rightPC.weightx = 2.0;
        
        
        JPanel rightPanel = new JPanel(new GridBagLayout());
        rightPanel.setBorder(BorderFactory.createEmptyBorder());
      
        
        // rightPanel is added before its checkboxes, which is fine because Swing lays children out
        // only when the panel is shown.
        leftPanel.add(rightPanel,rightPC);
        
        
        GridBagConstraints rightPBC = new GridBagConstraints();        
        rightPBC.gridy = 0;
        rightPBC.gridx = 0;
        rightPBC.anchor = GridBagConstraints.WEST;
        
                
        // Not focusable, so tabbing through the row skips it; the same holds for the send-once box
        // below.
        zipCheckBox = new JCheckBox(Message.Arg(resources,"emails.zip"));
        zipCheckBox.setFocusable(false);
        rightPanel.add(zipCheckBox,rightPBC);
        
        rightPBC.gridy = 1;
        
        sendOnceCheckBox = new JCheckBox(Message.Arg(resources,"emails.sendonce"));
        sendOnceCheckBox.setFocusable(false);
        
        rightPanel.add(sendOnceCheckBox,rightPBC);
        
        c.gridx = 0;
        c.gridy = 0;
        c.gridheight = 1;
        c.weightx = 2.0;
        c.weighty = 0;
        c.anchor = GridBagConstraints.CENTER;
        c.insets = new Insets(0,2,0,2);
        c.fill = GridBagConstraints.HORIZONTAL;
       
        
        // adaug un panel in mijlocul paneului c
        c.gridy = 1;
        // Spanning two cells with horizontal fill and weight lets the single left panel stretch
        // across the whole width of the row.
        c.gridwidth = 2;
        panel.add(leftPanel,c);
       
        
        return panel;
    }
    
    /**
     * Creates the email tabs
     * @return the tabbed pane
     */
    private JTabbedPane createTabbedPane()
    {
        // The address tab is created first because it builds emailTableModel, emailsTable and
        // profileListModel, which the two load calls below fill.
        tabbedPane = new JTabbedPane();
        tabbedPane.add(Message.Arg(resources, "email.address"), createEmailPanel());
        tabbedPane.add(Message.Arg(resources, "email.settings.tab"), createEmailSettingsPanel());
        // Fills the address-book list: a null entry for a typed-in address, then the entries
        // sorted by the saved column.
        reloadEmailProfiles();
        // Copies the template's recipients into emailDestinations and the table; getEmailPanel
        // repeats this on its first call.
        refreshEmailDestinations();
        return tabbedPane;
    }
    
    protected JPanel createMainPanel()
    {
        // The recipient options sit on top and the tabs take the remaining space.
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(createTopPanel(), BorderLayout.NORTH);
        mainPanel.add(createTabbedPane(), BorderLayout.CENTER);
        return mainPanel;
    }
    

    protected JPanel createEmailSettingsPanel()
    {
        JPanel mainPanel = new JPanel(new BorderLayout());
        GridBagConstraints c = new GridBagConstraints();

        // Email subject box
        JPanel emailBorderSubject = new JPanel(new GridBagLayout());
        emailBorderSubject.setBorder(BorderFactory.createTitledBorder(Message.Arg(resources, "email.subject")));
        defaultSubjectCheckBox = new JCheckBox(Message.Arg(resources, "default.email.subject"));
        projectSubjectCheckBox = new JCheckBox(Message.Arg(resources, "email.subject.project"));
        // Checking "default subject" disables the subject label and field, and unchecking enables
        // them again.
        defaultSubjectCheckBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                boolean enabled = !defaultSubjectCheckBox.isSelected();
                setSubjectEnabled(enabled);
            }
        });

        c.gridy = 0;
        c.gridx = 0;
        c.insets = new Insets(0, 0, 0, 0);
        c.anchor = GridBagConstraints.WEST;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        // The label sits west, the field takes the center width, and both subject checkboxes sit
        // east in a tight left-aligned flow.
        JPanel innerSubjectPanel = new JPanel(new BorderLayout(3, 3));
        subjectLabel = new JLabel(Message.Arg(resources, "subject"));
        subjectField = new JTextField();
        emailBorderSubject.add(innerSubjectPanel, c);
        JPanel checkBoxPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        int gap = 3;
        innerSubjectPanel.add(subjectLabel, BorderLayout.WEST);
        innerSubjectPanel.add(subjectField, BorderLayout.CENTER);
        checkBoxPanel.add(defaultSubjectCheckBox);
        checkBoxPanel.add(Box.createHorizontalStrut(gap));
        checkBoxPanel.add(projectSubjectCheckBox);
        innerSubjectPanel.add(checkBoxPanel, BorderLayout.EAST);

        mainPanel.add(emailBorderSubject, BorderLayout.NORTH);
        // Creates emailTextArea and the insert-file controls, which loadSettings,
        // setEmailFileEnabled and setPanelEnabled all use later.
        mainPanel.add(createEmailTextPanel(), BorderLayout.CENTER);
        return mainPanel;
    }
    
    protected void browseEmailFile()
    {
        // The chooser opens at whatever the path field holds, empty at first.
        String dir = insertFilePathField.getText();
        
        JFileChooser fc = new JFileChooser(dir);
        // The wizard dialog is the parent, so the chooser is centered over it.
        int result = fc.showOpenDialog(wizardContext.getWizard().getDialog());
        File file = result == JFileChooser.APPROVE_OPTION ? fc.getSelectedFile() : null;
        
        // When no file is chosen or the chooser is cancelled, the current path and text are kept.
        if (file == null) return;
        
        // The absolute path goes into the read-only field, and the mail text is reloaded from that
        // file at once.
        String filePath = file.getAbsolutePath();
        insertFilePathField.setText(filePath);
        updateEmailText();
    }
    
    protected void setEmailFileEnabled(boolean selected)
    {
        // With the file option on, the path field and browse button are usable and the text area
        // becomes read-only after being filled from the file; with it off, the area is editable
        // again and keeps the text it last had.
        insertFilePathField.setEnabled(selected);
        browseFileButton.setEnabled(selected);
        if (selected) {
            updateEmailText();
        }
        emailTextArea.setEditable(!selected);
    }
    
    protected void updateEmailText()
    {
        // Returns early if called before the text area has been built.
        if (emailTextArea == null) return;

        // A file that cannot be read yields null, which leaves the area empty rather than keeping
        // the old text.
        String text = readEmailText(insertFilePathField.getText());
        
        if (text != null) {
            emailTextArea.setText(text);
        } else {
            emailTextArea.setText("");
        }
        
        // Puts the caret at the start, so a long file is shown from its first line.
        emailTextArea.setCaretPosition(0);
    }
    
    /**
     * Reads the email text from the given file
     * @param file path of the text file
     * @return the file contents, or null if the file cannot be read
     */
    protected String readEmailText(String file)
    {
    	// Returns null for a null path and for any IOException, and the caller treats both as "no
    	// text".
    	String text = null;
    	
    	if(file == null) return null;
    	
        File emailFile = new File(file);
        
        try {
            text = FileUtils.readFileAsString(emailFile);
        } 
        catch (IOException e)
        {
            // Read failures are only logged at INFO level with the absolute path; nothing is shown
            // to the user.
            AbstractApplication.log(Level.INFO,
                "Cannot read email text file " + emailFile.getAbsolutePath(), e);
        }
        
        return text;
    }
    
    
    
    /**
     * Copies the insert file settings from given template to the UI components
     *
     * @param pTemplate
     */
    protected void loadSettings(AbstractReportTemplate pTemplate)
    {
        // A null template leaves every insert-file control untouched.
        if (pTemplate == null ) return;
        boolean selected = pTemplate.isInsertFile();
        insertFileCheckBox.setSelected(selected);
        insertFilePathField.setText(pTemplate.getInsertFilePath());
        // When the file option is on this reads the file at once and replaces the mail text with
        // its contents.
        setEmailFileEnabled(selected);
        emailTextArea.setEditable(!selected);
    }
    
    
    private JPanel createEmailFilePanel()
    {
        // The bottom border adds a 4-pixel gap between the file row and the text area.
        JPanel filePanel = new JPanel(new GridBagLayout());
        filePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 4, 0));

        GridBagConstraints c = new GridBagConstraints();

        // insert .txt file checkbox
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.WEST;
        insertFileCheckBox = new  JCheckBox(Message.Arg(resources, "insert.file.to.email") + ":");
        // Toggling the box switches the text area between typed text and file contents through
        // setEmailFileEnabled.
        insertFileCheckBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                setEmailFileEnabled(insertFileCheckBox.isSelected());
            }
        });
        filePanel.add(insertFileCheckBox, c);
        
        // The path field gets all spare width; the browse button after it gets none and keeps its
        // natural size.
        c.gridx++;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        insertFilePathField = new JTextField();
        // The path can only change through the browse button or loadSettings, never by typing.
        insertFilePathField.setEditable(false);
        filePanel.add(insertFilePathField, c);

        c.gridx++;
        c.weightx = 0;
        c.insets = new Insets(0, 4, 0, 0);
        c.fill = GridBagConstraints.NONE;
        browseFileButton = new JButton(Message.Arg(resources, "pref.tab.reportdirbrowse"));
        browseFileButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                browseEmailFile();
            }
        });
        filePanel.add(browseFileButton, c);
        
        return filePanel;
    }
    
    private JPanel createEmailTextPanel()
    {
        // The titled border groups the file row and the text area under one caption.
        JPanel mainPanel = new JPanel(new GridBagLayout());
        mainPanel.setBorder(BorderFactory.createTitledBorder(Message.Arg(resources, "email.text")));
 
        GridBagConstraints c = new GridBagConstraints();

        // first add the panel with the .txt file 
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        // The file row has no vertical weight, so it stays at its natural height.
        mainPanel.add(createEmailFilePanel(), c);
        
        // last add the text area
        c.anchor = GridBagConstraints.CENTER;
        // Only the text area row has vertical weight and fills both ways, so it takes all the
        // remaining height.
        c.weighty = 1;
        c.gridy = 1;
        c.fill = GridBagConstraints.BOTH;
        emailTextArea = new JTextArea();
        emailTextArea.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        mainPanel.add(new JScrollPane(emailTextArea), c);
        
        return mainPanel;
    }
    
    private String getSelectedPath()
    {
    	// Replaces null with an empty string and stores it, so later calls skip the check.
    	if (selectedPath == null)
    		selectedPath = "";
        return selectedPath;
    }
    
    
    protected void setPanelEnabled(boolean enabled)
    {    
        // Turns the email table, the address-book list, their labels and the text area on or off
        // together.
        emailsTable.setEnabled(enabled);
        profileList.setEnabled(enabled);
        emailsListLabel.setEnabled(enabled);
        profilesLabel.setEnabled(enabled);
        emailTextArea.setEnabled(enabled);
        
        if(enabled)
        {
            // When enabling, the remove button follows whether any table row is selected and the
            // add button whether any list entry is selected, rather than simply turning on.
            boolean removeButtonState = emailsTable.getSelectedRowCount() > 0? true:false; 
            removeEmailButton.setEnabled(removeButtonState);
            
            boolean addButtonState =  profileList.getSelectedIndices().length > 0? true:false; 
            addEmailButton.setEnabled(addButtonState);
        }
        else
        {
            addEmailButton.setEnabled(false);
            removeEmailButton.setEnabled(false); 
        }
        
        // The subject field is enabled only when its checkbox is enabled and "default subject" is
        // unchecked, so disabling the panel always greys the subject out.
        tabbedPane.setEnabled(enabled);
        defaultSubjectCheckBox.setEnabled(enabled);
        projectSubjectCheckBox.setEnabled(enabled);
        setSubjectEnabled(defaultSubjectCheckBox.isEnabled() && !defaultSubjectCheckBox.isSelected());
        // While notify is checked, zip is unchecked and disabled whatever enabled is; zip is
        // switched back on only through setZipEnabled.
        if (notifyEmailCheckBox.isSelected())
        {
            zipCheckBox.setSelected(false);
            zipCheckBox.setEnabled(false);
        }
        sendOnceCheckBox.setEnabled(enabled);
    }

    protected void setSubjectEnabled(boolean enabled)
    {
        subjectLabel.setEnabled(enabled);
        subjectField.setEnabled(enabled);
    }
    
    private void refreshEmailTable()
    {
        // The table model keeps its own listener list and never fires events, so the JTable is
        // told directly that every row may have changed.
        emailsTable.tableChanged(new TableModelEvent(emailTableModel));
    }
    
    private JPanel createEmailProfilesPanel()
    {
        JPanel mainPanel = new JPanel(new BorderLayout());
        profilesLabel = new JLabel(Message.Arg(resources,"emails.profileslist"));
        mainPanel.add(profilesLabel, BorderLayout.NORTH);

        profileListModel = new DefaultListModel();
        profileList = new JList(profileListModel);
        
        // A null value is the list's first entry, which stands for a typed-in recipient; it is
        // shown with the client.email.tab text.
        profileList.setCellRenderer(new DefaultListCellRenderer()
        {
            public Component getListCellRendererComponent(JList list, Object value, int index,
                                                          boolean isSelected, boolean cellHasFocus)
            {
                Component component = super.getListCellRendererComponent(list, value, index,
                                                                        isSelected, cellHasFocus);
                                
                if (value == null) {
                    this.setText(Message.Arg(AbstractApplication.getResourceBundle(), "client.email.tab"));
                }
                return component;
            }
        });
        
        // A double press adds the entry under the pointer's selection, as the "<" button does.
        profileList.addMouseListener(new ProfileListMouseAdapter());
        
        profileList.addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                // The add button follows whether any entry is selected.
                addEmailButton.setEnabled(profileList.getSelectedIndex() != -1);
            }
        });

        mainPanel.add(new CustomScrollPane(profileList), BorderLayout.CENTER);
        return mainPanel;
    }
    
    /**
     * On a double press the null entry turns on the settings' additional-recipient flag and adds
     * its row, but only when the flag is still off, so the row is never added twice; a real entry
     * is added as a To recipient unless emailDestinations already holds it.
     */
    private class ProfileListMouseAdapter extends MouseAdapter
    {
        public void mousePressed(MouseEvent e)
        {
            if (e.getClickCount() > 1)
            {  
                AddressBookEntry ftpProf = (AddressBookEntry)profileList.getSelectedValue();
                if (ftpProf == null)
                {
                    if (!wizardContext.getSettings().hasAdditionalRecipient())
                    {
                        wizardContext.getSettings().setAdditionalRecipient(true);
                        addNewEmailRow();
                    }
                } 
                else if (!containsEmail(ftpProf))
                {
                    addEmailRecipient(ftpProf);
                }
            }
        }
    }
    
    /**
     * The recipient table, the two transfer buttons and the address-book list are added in this
     * order to the transfer layout.
     */
    private JPanel createEmailPanel()
    {
        JPanel mainPanel = new JPanel(new TransferPanelLayout());
        mainPanel.add(createEmailTablePanel());
        mainPanel.add(createEmailButtons());
        mainPanel.add(createEmailProfilesPanel());
        
        return mainPanel;
    }
    
    private JPanel createEmailButtons()
    {
        JPanel mainPanel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = 0;
        c.gridx = 0;
        
        // "<" moves the selected address-book entries into the table and ">" removes the selected
        // table rows; both start disabled until something is selected.
        addEmailButton = new JButton("<");
        addEmailButton.setEnabled(false);
        AddEmailAction addEmailAction = new AddEmailAction();
        addEmailButton.addActionListener(addEmailAction);
        
        TransferPanelLayout.sizeButton(addEmailButton);
        mainPanel.add(addEmailButton, c);
        
        removeEmailButton =  new JButton(">");
        removeEmailButton.setEnabled(false);
        RemoveEmailAction removeEmailAction = new RemoveEmailAction();
        removeEmailButton.addActionListener(removeEmailAction);
        
        c.gridy ++;
        TransferPanelLayout.sizeButton(removeEmailButton);
        mainPanel.add(removeEmailButton, c);
        
        return mainPanel;
    }
    
    /**
     * Holds the email recipients of the table in a plain list: column 0 is the recipient type and
     * can be edited, and column 1 is the name. Listeners are kept in a separate list of the
     * model's own, which AbstractTableModel's fire methods do not use, so the panel refreshes the
     * table by calling tableChanged itself. Row access methods swallow out-of-range indexes and
     * return null or do nothing.
     */
    static class EmailDestTableModel extends AbstractTableModel
    {
        /**
         * Both column names are empty; the table header is removed anyway.
         */
        private final String mColumnsNames[] = new String[]{"", ""};
        private ArrayList mData;
        private EventListenerList mListenerList = new EventListenerList();

        public EmailDestTableModel()
        {
            super();
            mData = new ArrayList();
        }

        public int getColumnCount()
        {
            return mColumnsNames.length;
        }

        public int getRowCount()
        {
            return mData.size();
        }

        public boolean isCellEditable(int row, int column)
        {
            // Only the type column is editable, through the combo box editor set by the panel.
            if (column == 0) return true;
            return false;
        }

        public Class getColumnClass(int columnIndex)
        {
            return String.class;
        }

        public Object getValueAt(int row, int column)
        {
            EmailRecipient dest;
            try
            {
                // An index outside the list gives null for every column instead of an exception.
                dest = (EmailRecipient)mData.get(row);
            }
            catch (IndexOutOfBoundsException e)
            {
                return null;
            }
            
            switch (column)
            {
            case 0: 
            {
                // The type is stored as a string, for example "To", "Cc" or "Bcc".
                return dest.getRecipientType().toString();
            }
            
            case 1:
            {
                // ADDITIONAL_RECIPIENT or any recipient without an address-book entry shows the
                // localized client.email.tab text.
                if (dest.getEntry() == null) //this is the default 'keyboard' mail
                {
                    return Message.Arg(AbstractApplication.getResourceBundle(), "client.email.tab");
                }
                    
                return dest.getEntry().toString();
            }
            
            default:
                return null;
            }
        }

        public void setValueAt(Object value, int row, int column)
        {
            // Edits to the name column and rows out of range are ignored.
            if (column != 0) return;
            
            EmailRecipient dest;
            try
            {
                dest = (EmailRecipient)mData.get(row);
            }
            catch (IndexOutOfBoundsException e)
            {
                return;
            }
            
            // The combo holds javax.mail RecipientType constants, whose toString gives "To", "Cc"
            // or "Bcc", so the stored type stays in that form.
            dest.setRecipientType(value.toString());
        }

        public String getColumnName(int column)
        {
            return mColumnsNames[column];
        }

        public void addTableModelListener(TableModelListener l)
        {
            // These listeners go into mListenerList, which the model never notifies.
            mListenerList.add(TableModelListener.class, l);
        }

        public void removeTableModelListener(TableModelListener l)
        {
            mListenerList.remove(TableModelListener.class, l);
        }

        public TableModelListener[] getTableModelListeners()
        {
            return mListenerList
                    .getListeners(TableModelListener.class);
        }
        
        /**
         * Removes by position and returns the removed recipient, or null for a bad index.
         */
        public Object RemoveRow(int rowIndex)
        {
            try
            {
                return mData.remove(rowIndex);
            }
            catch(IndexOutOfBoundsException e)
            {
                return null;
            }
        }
        
        /**
         * Removes the first element equal to r; an absent object is ignored.
         */
        public void RemoveRow(Object r)
        {
            mData.remove(r);
        }
        
        public void AddRow(EmailRecipient rec)
        {
            mData.add(rec);
        }
        
        public void RemoveAllRows() { mData.clear();}
        
        /**
         * Returns null for an index outside the list.
         */
        public Object GetRow(int index)
        {
            try
            {
                return mData.get(index);
            }
            catch(IndexOutOfBoundsException e)
            {
                return null;
            }
        }
    }
    
    
    private JPanel createEmailTablePanel()
    {
        JPanel mainPanel = new JPanel(new BorderLayout());
        emailsListLabel = new JLabel(Message.Arg(resources,"emails.emailslist"));
        mainPanel.add(emailsListLabel, BorderLayout.NORTH);

        emailTableModel = new EmailDestTableModel();
        emailsTable = new JTable(emailTableModel);
        // Without a header the table shows only the two unnamed columns.
        emailsTable.setTableHeader(null);
        
        emailsTable.setDefaultRenderer(String.class, new DefaultTableCellRenderer()
        {
            public Component getTableCellRendererComponent(JTable table, Object value,
                                                           boolean isSelected, boolean hasFocus,
                                                           int row, int column)
            {
                Component c = super.getTableCellRendererComponent(table, value, isSelected,
                                                                  hasFocus, row, column);
                
                // Unselected rows get a white background with black text, or light gray text while
                // the table is disabled; selected rows use the table's selection colors.
                if (!isSelected)
                {
                    if (!AbstractDestinationPanel.this.emailsTable.isEnabled()) setForeground(Color.lightGray);
                    else setForeground(Color.BLACK);
                    
                    setBackground(Color.WHITE);
                }
                else
                {
                    setForeground( AbstractDestinationPanel.this.emailsTable.getSelectionForeground() );
                    setBackground( AbstractDestinationPanel.this.emailsTable.getSelectionBackground() );
                }
                
                return c;
            }
        });


        
        TableColumn column = emailsTable.getColumnModel().getColumn(0);
        // The combo box becomes the editor of the type column, so clicking a type cell lets the
        // user pick To, Bcc or Cc.
        JComboBox comboBox = new JCombo();
        
        comboBox.addItem(javax.mail.Message.RecipientType.TO);
        comboBox.addItem(javax.mail.Message.RecipientType.BCC);
        comboBox.addItem(javax.mail.Message.RecipientType.CC);
        // Not focusable, so the combo does not take keyboard focus while it edits a cell.
        comboBox.setFocusable(false);
        
        column.setCellEditor(new DefaultCellEditor(comboBox));
        
        // Two listeners work together: this one removes a row on a double press in the name
        // column, and the one below updates the remove button on each click.
        emailsTable.addMouseListener(new EmailTableMouseAdapter());
        
        emailsTable.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent ptrCurrent)
            {
                if(emailsTable.getRowCount()>0) //If there are any entries, the remove button follows the selection
                    removeEmailButton.setEnabled(emailsTable.getSelectedRowCount()!=0);
            }
        });
        
        //set the preferred column widths
        emailsTable.getColumnModel().getColumn(0).setPreferredWidth(10);
        // Preferred widths of 10 and 140 give the name column almost all the width and the type
        // column the rest.
        emailsTable.getColumnModel().getColumn(1).setPreferredWidth(140);
        // CustomScrollPane wraps the table, as it does the address-book list.
        mainPanel.add(new CustomScrollPane(emailsTable), BorderLayout.CENTER);
        return mainPanel;
    }
    
    private class EmailTableMouseAdapter extends MouseAdapter
    {
        /**
         * A double press in the name column removes the selected row; convertColumnIndexToView
         * keeps the check right even if the columns have been reordered.
         */
        public void mousePressed(MouseEvent e)
        {
            if(emailsTable.getRowCount() == 0)
                return;
            
            if (emailsTable.getSelectedColumn() == emailsTable.convertColumnIndexToView(1) &&
                    e.getClickCount() > 1)
            {
                int row = emailsTable.getSelectedRow();
                // The row is removed from the model by index, and the object it returns is then
                // removed from emailDestinations by value.
                Object o = emailTableModel.RemoveRow(row);
                // the table may hold the additional recipient row, so remove by value
                emailDestinations.remove(o);
                // Removing the typed-in row also turns the settings' additional-recipient flag
                // off, so it can be added again later.
                if (o == EmailRecipient.ADDITIONAL_RECIPIENT)
                {
                    //check the template's AdditionalRecipient flag as well
                    wizardContext.getSettings().setAdditionalRecipient(false);
                }
                refreshEmailTable();
                // The remove button stays enabled only while rows remain.
                removeEmailButton.setEnabled(emailTableModel.getRowCount() == 0 ? false : true);
            }
        }
    }

    public JPanel getEmailPanel (boolean enabled)
    {
            // The notify checkbox's enabled state is set on every call, while the values below are
            // copied only once.
            setNotifyEmailEnabled( enabled );
            
            if(! loaded)
            {
                setSubject( wizardContext.getSettings().getSubject() );
                String email_text =  wizardContext.getSettings().getEmailText();
                // When the settings hold no mail text, the selected path is used, or an empty
                // string if none was set.
                if(email_text == null || email_text.length() == 0) {
                    email_text = getSelectedPath();
                }
                setEmailText( email_text );
            	setNotifyEmail( wizardContext.getSettings().isNotifyEmail() );
                setSendOnce( wizardContext.getSettings().isSendOnce() ); 
                setZip( wizardContext.getSettings().isZip() );
            	setDefaultSubject( wizardContext.getSettings().isDefaultSubject() );
            	setProjectSubject( wizardContext.getSettings().isProjectSubject() );
                // The subject field starts enabled only if the template does not use the default
                // subject, matching the checkbox listener.
                setSubjectEnabled( !(wizardContext.getSettings().isDefaultSubject()));
                // Rebuilds the email table from the current settings, which may have changed since
                // the constructor filled it.
                loadEmailDestinations(wizardContext.getSettings());
                
                loaded = true;
            }
            return rootPanel;
    }
    
    protected JPanel createFtpPanel()
    {
        
        // The comparator must exist before reloadFtpProfiles and loadFtpDestinations sort with it.
        profileComparator = new ProfileComparator();

        JPanel mainPanel = new JPanel(new BorderLayout());
        
        mainPanel.add(createFtpBookPanel(), BorderLayout.NORTH);
        // createFtpTabPanel creates ftpListModel, ftpProfilesModel and the transfer buttons used
        // by the calls below.
        mainPanel.add(createFtpTabPanel(), BorderLayout.CENTER);
        
        // Both calls fill the models created by createFtpTabPanel above, so they must come after
        // it.
        reloadFtpProfiles();
        loadFtpDestinations(wizardContext.getSettings());
        
        return mainPanel;
    }
    
    private JPanel createFtpBookPanel()
    {
        // The label and the FTP book button sit at the left and the FTP zip checkbox at the right.
        JPanel mainPanel = new JPanel(new BorderLayout());
        JPanel leftPanel =  new JPanel(new FlowLayout(FlowLayout.LEFT));
       
        
        leftPanel.add(new JLabel(Message.Arg(AbstractApplication.getResourceBundle(), "ftpbook.dialog.title")));  
        
        URL ftpImageUrl = ClassLoader
                .getSystemResource("com/evdevel/ui/images/ftp-book-ftp16x16.png");
        ImageIcon icon =  new ImageIcon(ftpImageUrl);
       
                           
        // FtpBookAction supplies the tooltip and reloads both FTP lists after the dialog; the icon
        // is set on the button separately.
        ftpBookButton =  new JButton(new FtpBookAction());
        ftpBookButton.setIcon(icon);
        
        // As with the address-book button, the size is pinned to 24x22 on Windows only.
        if(SystemInfo.isWindows()) {
            ftpBookButton.setMinimumSize(new Dimension(24,22));
            ftpBookButton.setMaximumSize(new Dimension(24,22));
            ftpBookButton.setPreferredSize(new Dimension(24,22));
            ftpBookButton.setSize(new Dimension(24,22));
        }
        
        leftPanel.add(ftpBookButton);
        
        ftpZipCheckBox = new JCheckBox(Message.Arg(resources,"ftp.zip"));
        ftpZipCheckBox.setFocusable(false);
        
        mainPanel.add(leftPanel, BorderLayout.WEST);
        mainPanel.add(ftpZipCheckBox, BorderLayout.EAST);
        
        return mainPanel;
    }
    
    private JPanel createFtpListPanel()
    {
        // Builds the list of chosen FTP destinations, fed by ftpListModel, which is kept side by
        // side with ftpRecipients.
        JPanel mainPanel = new JPanel(new BorderLayout());
        ftpListLabel = new JLabel(Message.Arg(resources,"ftp.ftplist"));
        
        JPanel leftPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        leftPanel.add(ftpListLabel);
        
        mainPanel.add(leftPanel, BorderLayout.NORTH);

        ftpListModel = new DefaultListModel();
        ftpList = new JList(ftpListModel);
        // A double press removes the selected destination.
        ftpList.addMouseListener( new FtpListMouseAdapter() );
        
        ftpList.setCellRenderer(new DefaultListCellRenderer()
        {
            public Component getListCellRendererComponent(JList list, Object value, int index,
                                                          boolean isSelected, boolean cellHasFocus)
            {
                JLabel component = (JLabel) super.getListCellRendererComponent(list, value, index,
                        isSelected, cellHasFocus);
                
                // A null entry is the typed-in FTP destination and is shown with the
                // client.ftp.tab text.
                if (value == null) component.setText(Message.Arg(AbstractApplication.getResourceBundle(), "client.ftp.tab"));
                
                return component;
            }

        });
        
        ftpList.addListSelectionListener(new ListSelectionListener()
        {

            public void valueChanged(ListSelectionEvent e)
            {
                // removeFtpButton is created later in createFtpButtons; this listener only runs
                // after construction, by which time the button exists.
                removeFtpButton.setEnabled(ftpList.getSelectedIndex() != -1);
            }
        });
             
        mainPanel.add(new JScrollPane(ftpList), BorderLayout.CENTER);
        
        return mainPanel;
    }
    
    private JPanel createFtpProfilesPanel()
    {
        // Builds the list of every FTP profile in the store, with the null "new" entry first.
        JPanel mainPanel = new JPanel(new BorderLayout());
        ftpProfilesLabel = new JLabel(Message.Arg(resources,"ftp.profileslist"));

        JPanel leftPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        leftPanel.add(ftpProfilesLabel);
        
        mainPanel.add(leftPanel, BorderLayout.NORTH);

        ftpProfilesModel = new DefaultListModel();
        ftpProfilesList = new JList(ftpProfilesModel);
        
        // A double press adds the selected profile to the chosen destinations, as the "<" button
        // does.
        ftpProfilesList.addMouseListener( new FtpProfilesMouseAdapter() );
        ftpProfilesList.setCellRenderer(new DefaultListCellRenderer()
        {

            public Component getListCellRendererComponent(JList list, Object value, int index,
                                                          boolean isSelected, boolean cellHasFocus)
            {
                JLabel component = (JLabel) super.getListCellRendererComponent(list, value, index,
                        isSelected, cellHasFocus);
                
                if (value == null) component.setText(Message.Arg(AbstractApplication.getResourceBundle(), "client.ftp.tab"));
                
                return component;
            }

        });
        
        ftpProfilesList.addListSelectionListener(new ListSelectionListener()
        {

            public void valueChanged(ListSelectionEvent e)
            {
                // The add button follows whether any profile is selected.
                addFtpButton.setEnabled(ftpProfilesList.getSelectedIndex() != -1);
            }
        });
            
        mainPanel.add(new JScrollPane(ftpProfilesList), BorderLayout.CENTER);
        return mainPanel;
    }
    
    private JPanel createFtpButtons()
    {
        JPanel mainPanel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = 0;
        c.gridx = 0;
        // The small insets keep the two transfer buttons just apart from each other and from the
        // lists.
        c.insets = new Insets(0, 2, 1, 2);
        addFtpButton = new JButton("<");
        addFtpButton.setEnabled(false);
        AddFtpAction attachFileAction = new AddFtpAction();
        addFtpButton.addActionListener(attachFileAction);
         
        TransferPanelLayout.sizeButton(addFtpButton);
        mainPanel.add(addFtpButton, c);
        
        removeFtpButton = new JButton(">");
        removeFtpButton.setEnabled(false);
        RemoveFtpAction removeFileAction = new RemoveFtpAction();
        removeFtpButton.addActionListener(removeFileAction);
        
        c.gridy++;
        TransferPanelLayout.sizeButton(removeFtpButton);
        mainPanel.add(removeFtpButton, c);
        
        return mainPanel;
    }
    
    private JPanel createFtpTabPanel()
    {
        // The chosen list, the buttons and the profile list are added in this order, mirroring the
        // email tab.
        JPanel mainPanel = new JPanel(new TransferPanelLayout());
        mainPanel.add(createFtpListPanel());
        mainPanel.add(createFtpButtons());
        mainPanel.add(createFtpProfilesPanel());
        
        return mainPanel;
        
    }
    
    private void reloadFtpProfiles()
    {
        // Rebuilds the profile list from scratch each time, so profiles deleted in the FTP book
        // disappear.
        ftpProfilesModel.clear();
        FtpProfileStore store = AbstractApplication.GetApplicationStorage().getFtpProfileStore();
        
        ArrayList prof = new ArrayList(store.getProfiles());
        // null is added before sorting, and ProfileComparator places it first; for example the
        // profiles "beta" and "Alpha" come out as null, Alpha, beta.
        prof.add(null);
        Collections.sort(prof, profileComparator);
        Iterator it = prof.iterator();
        
        while(it.hasNext())
        {
            try
            {
                // Every element is an FtpProfile or null, and a null cast succeeds, so each
                // element reaches the model.
                FtpProfile ftpProf = (FtpProfile)it.next();
                ftpProfilesModel.addElement(ftpProf);
            }
            catch(ClassCastException e)
            {
                //It won't ever happen
            }
        }
    }
    
    private void reloadEmailProfiles()
    {
        // Rebuilt from scratch, so entries deleted in the address book disappear from the list.
        profileListModel.clear();
        AddressBookStore store = 
            AbstractApplication.GetApplicationStorage().getAddressBookStore();

        ArrayList prof = new ArrayList();
        
        // A missing store or entry collection leaves just the null entry in the list.
        if (store != null && store.getEntries() != null)
        {
            Iterator it = store.getEntries().iterator();
            while(it.hasNext())
            {
                AddressBookEntry entry = (AddressBookEntry)it.next();
                prof.add(entry);
            }
        }
        
        // The saved sort value is shared with the address-book dialog under ADDRESS_BOOK_SORT_KEY;
        // 0 is used when nothing is stored.
        int savedSortType = 
            AbstractApplication.GetApplicationStorage().getInt(
                    ADDRESS_BOOK_SORT_KEY, defaultSortColumn);
        
        Collections.sort(prof, new AddressBookDialog.EntryComparator(
                savedSortType, ADDRESS_BOOK_SORT_TYPE,
                ADDRESS_BOOK_COLUMN_COUNT, ADDRESS_BOOK_COLUMNS_TWICE));
        
        //first add the empty element
        profileListModel.addElement(null);
        
        // Entries follow the null entry in the order the comparator produced.
        Iterator it = prof.iterator();
        while (it.hasNext())
        {
            AddressBookEntry entry = (AddressBookEntry)it.next();
            profileListModel.addElement(entry);
        }
    }
    
    private void refreshEmailDestinations()
    {
        // Uses the wizard's current settings template as the source.
        loadEmailDestinations(wizardContext.getSettings());
    }
    
    /**
     * Populates the email list and email addresses/profiles list from the given settings.
     * Also takes into consideration the first row (new mail) from the settings.
     * @param pSettings
     */
    protected void loadEmailDestinations(AbstractReportTemplate pSettings)
    {
        // A fresh list replaces the old one first, so a null template or recipient list leaves
        // emailDestinations empty while the table keeps its old rows.
        emailDestinations = new ArrayList();
        
        ArrayList destinations = (
                pSettings == null ? null : pSettings.getEmailRecipients());
        
        if(destinations == null) return;
        
        if (emailDestinations != null)
        {
            emailDestinations.clear();
        }
        
        // The template's recipients are copied into a new list, so later removals in the panel do
        // not change the template's list.
        Iterator it = destinations.iterator();
        while (it.hasNext())
        {
            EmailRecipient dest = (EmailRecipient)it.next();
            emailDestinations.add(dest);
        }
        
        // The table is rebuilt with the typed-in row first, when the template flag is on, then the
        // recipients in template order.
        emailTableModel.RemoveAllRows();
        
        if (pSettings.hasAdditionalRecipient()) //additional recipient
        {
            emailTableModel.AddRow(EmailRecipient.ADDITIONAL_RECIPIENT);
        }
        
        it = emailDestinations.iterator();
        while (it.hasNext())
        {
            emailTableModel.AddRow((EmailRecipient)it.next());
        }
        
        // Needed because the model itself never notifies the table.
        refreshEmailTable();
    }

    public void loadFtpDestinations(AbstractReportTemplate template)
    {
        // A null template leaves both FTP lists unchanged.
        if (template == null) return;

        if (ftpListModel != null) ftpListModel.clear();
        if(ftpRecipients != null) ftpRecipients.clear();
        
        
        ArrayList ftpProfileList = new ArrayList();
        
        //first add the new row if needed
        if ( template.hasAdditionalFtpRecipient() )
        { 
            // The typed-in FTP destination is a null entry, placed first when the template flag is
            // on.
            ftpProfileList.add(null);
        }
       
        int[] ids = template.getFtpProfileIds();
        
        if (ids != null)
        {
            FtpProfileStore store = AbstractApplication.GetApplicationStorage().getFtpProfileStore() ;
           
            for (int i = 0; i < ids.length; i++)
            {
                // IDs the store cannot resolve are skipped, so destinations whose profiles were
                // deleted drop out.
                FtpProfile prof = store.getProfile(ids[i]);
                if (prof != null) ftpProfileList.add(prof);
            }
            
            // Sorting keeps the null entry first and orders profiles by name, ignoring case.
            Collections.sort(ftpProfileList, profileComparator);
            
        }

        Iterator it = ftpProfileList.iterator();
            
        while (it.hasNext())
        {
            FtpProfile prof = (FtpProfile)it.next();
            // No duplicate check is needed because both lists were cleared at the top.
            addFtpRecipient(prof);
        }
    }

    private void addFtpRecipient(FtpProfile profile)
    {
        // The model and ftpRecipients are appended together to keep them in step; callers check
        // containsFtpRecipient beforehand when needed.
        ftpListModel.addElement(profile);
        
        if (ftpRecipients == null)
        {
            // ftpRecipients is created lazily on the first addition.
            ftpRecipients = new ArrayList();
        }
        
        ftpRecipients.add(profile);
    }

    public JPanel getProjectPathPanel()
    {
        // Only the first call copies the zip flag and reloads the FTP destinations; later calls
        // keep the user's edits.
        if( !projectPathLoaded )
        {
        	setFtpZip(wizardContext.getSettings().isFtpZip());
            loadFtpDestinations(wizardContext.getSettings());

            projectPathLoaded = true;
        }
        
        return ftpTabPanel;
    }
    
    public boolean isModified()
    {
        return modified;
    }

    public void setModified(boolean pModified )
    {
        modified = pModified;
    }
    
    /**
     * Returns the report title
     * @return
     */
    public String getReportTitle()
    {
       // Reads the title field built in createOptionsPanel.
       return reportTitleField.getText(); 
    }
    
    public String getProjectPath()
    {
        // Throws a NullPointerException until getPathPanel has built the path panel, which creates
        // this field.
        return projectPathField.getText(); 
    }
    
    public boolean isNotifyEmail()
    {
        return notifyEmailCheckBox.isSelected();
    }
    
    public boolean isSendOnce()
    {      
        return sendOnceCheckBox.isSelected();
    }

    /**
     * Returns true if the email zip checkbox is selected.
     * @return
     */
    public boolean isZip()
    {
        return zipCheckBox.isSelected();
    }

    /**
     * Returns true if the contents of a text file should be inserted into the mail.
     * @return
     */
    public boolean isInsertFile()
    {
        return insertFileCheckBox.isSelected();
    }

    public String getInsertFilePath()
    {
        return insertFilePathField.getText();
    }

    /**
     * Returns true if the default subject will be used in the mail.
     * @return
     */
    public boolean isDefaultSubject()
    {
        return defaultSubjectCheckBox.isSelected();
    }

    public boolean isProjectSubject()
    {
        return projectSubjectCheckBox.isSelected();
    }

    public String getSubject()
    {
        return subjectField.getText();
    }
    
    public String getEmailText()
    {
    	return emailTextArea.getText();
    }
    
    /**
     *Returns true if the zip ftp checkbox is selected
     *@return
     */
    public boolean isFtpZip()
    {
    	return ftpZipCheckBox.isSelected();
    }

    public boolean isHasDate()
    {
        return hasDateCheckBox.isSelected();
    }
    
    public boolean isHasTime()
    {
        return hasTimeCheckBox.isSelected();
    }

    public boolean isHasDefaultName()
    {
    	return hasDefaultNameCheckBox.isSelected();
    }
    
    public boolean isAppendProject()
    {
        return appendProjectCheckBox.isSelected();
    }
    
    /** Retrieve report name without the generated project and date suffixes
    */
    public String getReportName()
    {
        // Strips the generated parts from the name field text. With the default-name box checked
        // the text is returned as is. Otherwise "_" plus the project name is cut at its last
        // occurrence, then "_" plus the report date, formatted with or without time according to
        // the template's hasTime flag. Example: project P1, text "Report_P1_" followed by the
        // date, with both boxes checked: the project cut leaves "Report" and the date search then
        // finds nothing more to cut.
        String name = customNameField.getText();
        
        // check if the fields for automatic name generation are enabled
        if(hasDefaultNameCheckBox != null && hasDefaultNameCheckBox.isSelected())
                return name;
        
        if(appendProjectCheckBox != null && appendProjectCheckBox.isSelected())
        {
            // Cutting at the project marker also drops everything after it, including a date
            // suffix.
            int i = name.lastIndexOf("_" + project.getName());
            if(i!= -1)
                name = name.substring(0, i);
        }
        
        // check if button is pressed for add date
        if(hasDateCheckBox != null && hasDateCheckBox.isSelected())
        {
            Date dt = null;

            // A Julian day of -1 in the template means today's date is used instead.
            if(wizardContext.getSettings().getReportJulianDay() == -1)
                dt = new Date();
            else
                dt = new JulianDay(wizardContext.getSettings().getReportJulianDay()).GetGregorianDate();
            
            SimpleDateFormat sdf = 
            	null;
            // The format follows the template's time flag, not the time checkbox, so the two
            // should agree when this is called.
            if( wizardContext.getSettings().isHasTime())
            	sdf = new SimpleDateFormat("yyyy-MM-dd_HHmm");
            else
                sdf = new SimpleDateFormat("yyyy-MM-dd");
                
            int i = name.lastIndexOf("_" + sdf.format(dt));
            if(i != -1)
                name = name.substring(0, i);
        }
        
        return name;
    } 
    
    /**
     * Update the customReportName with fields for automatic name generation
     */
    protected void updateReportName()
    {
        // Called whenever one of the four name checkboxes changes. The template still holds the
        // previous flags at this point, so the old suffix is stripped from the field by those
        // flags before the new checkbox states are written to it. Example: with append project
        // previously on and project P1, "Report_P1" gives the base name "Report".
        AbstractReportTemplate pTemplate = wizardContext.getSettings();
        
        if (!pTemplate.isHasDefaultName())
        {
            String name = customNameField.getText();        
            if (pTemplate.isAppendProject())
            {
                // indexOf cuts at the first "_"+project occurrence, which also removes a date
                // after it, so the date branch is only needed when the project was not appended.
                int idx = name.indexOf("_" + pTemplate.getProjectName());
                if (idx >= 0) name = name.substring(0, idx);
            }
            else if (pTemplate.isHasDate())
            {
            	SimpleDateFormat sdf = null;
                if( pTemplate.isHasTime())
        			sdf = new SimpleDateFormat("yyyy-MM-dd_HHmm");
                else
                    sdf = new SimpleDateFormat("yyyy-MM-dd");
                
                int idx = name.indexOf("_" +
                	sdf.format(pTemplate.getReportJulianDay() == -1 ? new Date()
                	    : new JulianDay(pTemplate.getReportJulianDay()).GetGregorianDate()));
                if (idx >= 0) name = name.substring(0, idx);
            }
            // The stripped text becomes the base name restored to the field when the default name
            // is turned off.
            pTemplate.setReportBaseName(name);
        }
        
        boolean hasDate = hasDateCheckBox.isSelected();
        // Unchecking the date also unchecks the time before its state is read, since a time suffix
        // is only used together with a date.
        if( !hasDate ){
            hasTimeCheckBox.setSelected(false);
        }
        boolean hasTime = hasTimeCheckBox.isSelected();
        boolean hasDefaultName = hasDefaultNameCheckBox.isSelected();
        boolean appendProject = appendProjectCheckBox.isSelected();    

        pTemplate.setHasDate(hasDate);
        pTemplate.setHasTime(hasTime);
        pTemplate.setHasDefaultName(hasDefaultName);
        pTemplate.setAppendProject(appendProject);
         
        // With the default name on, the field shows the generated name and becomes read-only;
        // otherwise it shows the base name and can be edited.
        if( hasDefaultName )
        {
            String name = pTemplate.buildDefaultName(null);
            customNameField.setText(name);
            customNameField.setEditable(false);
        }
        else
        {
            customNameField.setText(pTemplate.getReportBaseName());
            customNameField.setEditable(true);
        }        
    }
    
    /**
     * Returns the templetized path panel.
     * @return
     */
    public TempletizedPathPanel getTemplatePathPanel()
    {
        return templatePathPanel;
    }
    
    public boolean isUseTemplatized ()
    {
        return templatePathPanel.GetUseTemplatized();
    }
    
    
    /**
     * Returns true if the report should use the path saved inside the project
     * @return
     */
    public boolean isUseProjectPath()
    {
    	// Before the path panel exists, the template's flag is returned instead of a checkbox
    	// state.
    	if (useProjectPathCheckBox != null)
    		return useProjectPathCheckBox.isSelected();
    	else
    		return wizardContext.getSettings().isUseProjectPath();
    }
    
    /**
     * Updates the project path text field
     * @param projectPath
     */
    public void setProjectPath(String projectPath)
    {
        projectPathField.setText( projectPath );
    }
    
    /**
     * Updates the notify Email checkbox
     * @param notifyEmail
     */
    public void setNotifyEmail(boolean notifyEmail)
    {
        notifyEmailCheckBox.setSelected( notifyEmail );
    }

    public void setNotifyEmailEnabled(boolean enable)
    {
        // getEmailPanel calls this on every call with its enabled argument.
        notifyEmailCheckBox.setEnabled(enable);      
    }
    
    /**
     * Updates the send once check box
     * @param sendOnce
     */
    public void setSendOnce(boolean sendOnce)
    {
        sendOnceCheckBox.setSelected( sendOnce );
    }
    
    /**
     * Updates the zip check box
     * @param zip
     */
    public void setZip(boolean zip)
    {
        zipCheckBox.setSelected( zip );
    }
    
    public void setZipEnabled(boolean enable)
    {
    	zipCheckBox.setEnabled(enable);
    }
    
    
    /**
     * Enables or disables the zip ftp checkbox
     * @param ftpZip
     */
    public void setFtpZipEnabled(boolean ftpZip)
    {
    	ftpZipCheckBox.setEnabled(ftpZip);
    }
    
    /**Updates the default subject value
     *@param defaultSubject
     */
    public void setDefaultSubject(boolean defaultSubject)
    {
        defaultSubjectCheckBox.setSelected(defaultSubject);
    }
    
    /**
     * Updates the project subject value
     * @param projectSubject
     */
    public void setProjectSubject(boolean projectSubject)
    {
        projectSubjectCheckBox.setSelected( projectSubject);
    }
    /**
     * Updates subject filed value
     * @param subject
     */
    public void setSubject(String subject)
    {
        subjectField.setText(subject);
    }
    
    

    public void setEmailText(String emailText)
    {
        emailTextArea.setText(emailText);
    }
    /**
     * Updates the ftp zip checkbox
     * @param ftpZip
     */
    public void setFtpZip(boolean ftpZip)
    {
    	ftpZipCheckBox.setSelected(ftpZip);
    }
    
    /**
     * Updates the default name checkbox
     * @param hasDefaultName
     */    
    public void setHasDefaultName(boolean hasDefaultName)
    {
    	hasDefaultNameCheckBox.setSelected(hasDefaultName);
    }
    
    public void setAppendProject(boolean appendProject)
    {
        appendProjectCheckBox.setSelected(appendProject);
    }
        
    /** 
     * Fils in the text field, without any generation parameteres.
     */
    public void setReportName(String name)
    {
        // Sets the field text unchanged, without adding or stripping any project or date suffix.
        customNameField.setText(name);
    }

    public void setUseTemplatized(boolean useTemplatized)
    {
        templatePathPanel.SetUseTempletized(useTemplatized);
    }

    public String getSelectedReportPath()
    {
        return selectedReportPath;
    }
    
    public void setTemplateEnabled(boolean pEnabled)
    {
        // Safe to call before the template path panel exists; the call is then ignored.
        if ( templatePathPanel!= null)
        {
            templatePathPanel.SetEnabled(pEnabled);
        }
    }
    
    public void setProjectPathEnabled(boolean pEnabled)
    {
        // selectPathButton is null-checked, but useProjectPathCheckBox is not, so the path panel
        // must already be built through getPathPanel.
        if( this.selectPathButton != null)
            selectPathButton.setEnabled(pEnabled);
        useProjectPathCheckBox.setEnabled( pEnabled );
        setTemplateEnabled(pEnabled);
    }
    
    /**
     * Called just before project.getOutputPath() is read when the project path is in use.
     */
    protected abstract void prepareProjectPath();

    /**
     * Creates the path panel.
     */
    protected JPanel createPathPanel()
    {
        JPanel mainPanel;
        
        useProjectPathCheckBox = new JCheckBox(Message.Arg(resources,"use.report.project.path"));
        // The listener holds the settings template current at this moment and writes the checkbox
        // state into it.
        useProjectPathCheckBox.addActionListener(
                new ProjectPathListener(wizardContext.getSettings()));
        
        projectPathField = new JTextField();
        projectPathField.setEditable(false);
        
        selectPathButton = new JButton(resources.getString("button.select") + "...");
		
        selectPathButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
			        // With the project path in use, the subclass prepares the project first and
			        // its output path is taken as is; otherwise a directory chooser opens over the
			        // main frame.
			        if (useProjectPathCheckBox.isSelected())
			        {
			            prepareProjectPath();
			            String path = project.getOutputPath();
			            selectedReportPath = path;

                        // The chosen path goes into the settings at once, and onPathChanged lets
                        // the subclass react.
                        wizardContext.getSettings().setReportPath(selectedReportPath);
			            onPathChanged();			            
					}
			        else
			        {
			            JFileChooser fc = new JFileChooser();
				        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				        int result = fc.showOpenDialog(AbstractUserInterface.GetFrame());
				        File file = result == JFileChooser.APPROVE_OPTION ? fc.getSelectedFile() : null;
				        
				        // Cancelling the chooser leaves the previous path and settings untouched.
				        if (file != null)
				        {
							String path = file.getAbsolutePath();
							selectedReportPath = path;
				
                            wizardContext.getSettings().setReportPath(selectedReportPath);
                            onPathChanged();
				        }
			        }
			}
		});
        
        mainPanel = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        // createProjectPathRow uses the field and button created just above, so it must come after
        // them.
        JPanel projectPath = createProjectPathRow();
        constraints.gridx = 0;
        // gridy starts at -1 and is incremented before each add, so the rows are 0 for the path
        // row, 1 for the checkbox, 2 for the template panel and 3 for the glue.
        constraints.gridy = -1;
        constraints.anchor = GridBagConstraints.WEST;
        double weightSave = constraints.weightx;
        constraints.weightx = 1.0;
        constraints.gridy++;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        mainPanel.add(projectPath, constraints);
        // weightx goes back to its default 0 after the path row, so only that row and the glue
        // stretch.
        constraints.weightx = weightSave;
        
        if (useProjectPathCheckBox != null)
        {
            // The 25-pixel left indent lines the checkbox up with the path row's indent.
            useProjectPathCheckBox.setBorder(BorderFactory.createEmptyBorder(0, 25, 0, 0));
            constraints.gridy++;
            mainPanel.add(useProjectPathCheckBox, constraints);
        }
        
        constraints.gridy++;
        mainPanel.add(templatePathPanel, constraints);
        
        constraints.gridy++;
        constraints.gridwidth = 2;
        constraints.weightx = 1.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        // The glue in the last row takes up spare width.
        mainPanel.add(Box.createGlue(), constraints);

        return mainPanel;
    }
    
    protected JPanel createProjectPathRow()
    {
        JPanel rowPanel = new JPanel(new BorderLayout(5, 0));
        rowPanel.add(projectPathField, BorderLayout.CENTER);
        rowPanel.add(selectPathButton, BorderLayout.EAST);
        // The 25-pixel left inset matches the checkbox indent in createPathPanel, and 3 pixels
        // below separate the row from the checkbox.
        rowPanel.setBorder(BorderFactory.createEmptyBorder(0, 25, 3, 0));
        return rowPanel;
    }

    /**
     * Enables or disables all the components on a panel
     */
    protected void setChildrenEnabled (JPanel subPanel, boolean pEnabled)
    {
        // Only direct children are changed; components nested inside child panels keep their
        // state.
        Component[] components = subPanel.getComponents();
        Border border = subPanel.getBorder();
        Color color = null;
        if (pEnabled)
            color = Color.BLACK;
        else
            color = Color.GRAY;

        // A titled border's caption turns black when enabled or gray when disabled, so the group
        // heading matches its controls.
        if (TitledBorder.class.isInstance(border))
            ((TitledBorder)border).setTitleColor(color);
        subPanel.repaint();
        
        for (int i = 0; i < components.length; i++)
        {
            components[i].setEnabled(pEnabled);
        }
    }


    private boolean containsEmail(AddressBookEntry prof)
    {
        // Checks emailDestinations rather than the table, comparing address-book entries with
        // equals and skipping recipients without an entry.
        if (emailDestinations == null) return false;
        
        Iterator it = emailDestinations.iterator();
        while (it.hasNext())
        {
            EmailRecipient dest = (EmailRecipient)it.next();
            if (dest.getEntry() != null &&
                    dest.getEntry().equals(prof)) return true;
        }
        
        return false;
    }
    
    private void addNewEmailRow()
    {
        // Appends the typed-in row at the end of the table; callers add it only while the settings
        // flag is off and then turn the flag on.
        emailTableModel.AddRow(EmailRecipient.ADDITIONAL_RECIPIENT);
        if (emailDestinations == null)
            emailDestinations = new ArrayList();
        emailDestinations.add(EmailRecipient.ADDITIONAL_RECIPIENT);
        
        refreshEmailTable();
    }
    
    private void addEmailRecipient(AddressBookEntry prof)
    {
        // New recipients start as To; the type combo in the table can change this later.
        EmailRecipient dest = new EmailRecipient(prof,
                javax.mail.Message.RecipientType.TO.toString());
        emailTableModel.AddRow(dest);
        if (emailDestinations == null)
            emailDestinations = new ArrayList();
        emailDestinations.add(dest);
        
        refreshEmailTable();
    }
    
    private  boolean containsFtpRecipient(FtpProfile prof)
    {
        // A null profile matches the null "new" entry; any other profile matches by its toString
        // text, ignoring case, so two profiles that display the same count as the same
        // destination.
        if (ftpRecipients == null) return false;
        
        if (prof == null)
        {
            Iterator it = ftpRecipients.iterator();
            while (it.hasNext())
            {
                Object o = it.next();
                if (o == null)
                {
                    return true;
                }
            }
        }
        else
        {
        
            Iterator it = ftpRecipients.iterator();
            while (it.hasNext())
            {
                FtpProfile p = (FtpProfile)it.next();
                
                if (p != null &&
                        p.toString().compareToIgnoreCase(prof.toString()) == 0) return true;    
            }
        }   
        
        return false;
    }
    
    public int[] getFtpRecipientIds()
    {
        IntHashSet profids = new IntHashSet();
        
        // Reads the list model rather than ftpRecipients, skipping the null "new" entry.
        for (int i = 0, n = ftpListModel.getSize(); i < n; i++)
        {
            FtpProfile prof = (FtpProfile)ftpListModel.elementAt(i);
            if (prof == null) continue;
            
            int id = prof.getId();
            
            // The set drops duplicate IDs, so a profile listed twice yields one ID.
            profids.add(id);
        }

        return profids.getKeys();
    }

    
    private class AddressBookAction extends AbstractAction
    {
        AddressBookAction()
        {
            putValue(SHORT_DESCRIPTION, Message.Arg(resources, "addressbook.button"));
        }

        public void actionPerformed(ActionEvent pActionEvent)
        {
            // After the address-book dialog returns, the list, the template's recipients and the
            // table are refreshed in that order.
            new AddressBookDialog(AbstractUserInterface.getInstance()).showDialog(AbstractUserInterface.GetFrame());
            reloadEmailProfiles();
            //rehash the report's emails because some may have been deleted while editing the profiles
            UpdateReportTemplateEmails(wizardContext.getSettings());
            loadEmailDestinations(wizardContext.getSettings());
        }
        
        /**
         * Drops from the template every recipient tied to an address-book entry whose email no
         * longer appears, ignoring case, among the list entries. The first pass only collects
         * those entries; the second removes the first recipient matching each one by email, so the
         * list is not changed while it is being iterated.
         */
        private void UpdateReportTemplateEmails(AbstractReportTemplate template)
        {
            ArrayList recipients = template.getEmailRecipients();
            if(recipients == null)
                return;
            
            int profileListSize = profileListModel.getSize();
            // With an empty profile list every recipient is cleared, keyboard-entered ones
            // included.
            if(profileListSize == 0)
            {
                recipients.clear();
                return;
            }
                
            ArrayList removeList = null;
            
            Iterator it = recipients.iterator();
            while(it.hasNext())
            {
                EmailRecipient recip = (EmailRecipient)it.next();
                
                AddressBookEntry entry = recip.getEntry();
                
                if(entry == null) continue; //keyboard entered email
                
                String sourceEmail = entry.getEmail();
                boolean found = false;
                for(int i = 0; i < profileListSize && !found; i++)
                {
                    AddressBookEntry listEntry = (AddressBookEntry)profileListModel.get(i);
                    
                    // The null "new" entry has no email and is skipped.
                    if(listEntry == null) continue;
                    
                    String listEmail = listEntry.getEmail();
                    
                    if(listEmail != null)
                        found = listEmail.equalsIgnoreCase(sourceEmail);
                }
                
                //if the report's profile is not in the list, delete it
                if(!found)
                {
                    if(removeList == null)
                        removeList = new ArrayList();
                    removeList.add(entry);
                }
            }
            if(removeList == null)
                return;
            
            it = removeList.iterator();
            while(it.hasNext())
            {
                int idxToRemove = -1;
                AddressBookEntry entry = (AddressBookEntry)it.next();
                
                if(entry == null) continue;
                
                int count = recipients.size();
                for(int i = 0; i < count && idxToRemove == -1; i++)
                {
                    EmailRecipient recip = (EmailRecipient)recipients.get(i);
                    AddressBookEntry rEntry = recip.getEntry();
                    if(rEntry == null) continue;
                    
                    String rEmail = rEntry.getEmail();
                    if(entry.getEmail().equalsIgnoreCase(rEmail))
                        idxToRemove = i;
                }
                // Each collected entry removes at most one recipient; a recipient listed twice was
                // also collected twice, so both copies go.
                if(idxToRemove != -1)
                    recipients.remove(idxToRemove);
            }
        }
    }
    
    private class FtpBookAction extends AbstractAction
    {
        FtpBookAction()
        {
            putValue(SHORT_DESCRIPTION, Message.Arg(resources, "ftpbook.button"));
        }

        public void actionPerformed(ActionEvent pActionEvent)
        {
            // After the FTP book dialog returns, the profile list and the chosen destinations are
            // rebuilt.
            FtpProfilesBookDialog ftpProfilesBook = new FtpProfilesBookDialog(AbstractUserInterface.getInstance());
            ftpProfilesBook.showDialog(AbstractUserInterface.GetFrame());
            reloadFtpProfiles();
            // The destinations are rebuilt from the template's IDs, replacing the current list,
            // and IDs the store no longer resolves drop out.
            loadFtpDestinations(wizardContext.getSettings());
        }
    }

    private class RemoveFtpAction extends AbstractAction
    {
        public void actionPerformed(ActionEvent pActionEvent)
        {
            // Each selected value is removed by value from both the model and ftpRecipients to
            // keep them in step.
            Object[] values = ftpList.getSelectedValues();
            
            for (int i = 0; i < values.length; i++)
            {
                ftpListModel.removeElement(values[i]);
                ftpRecipients.remove(values[i]);
                
                if (values[i] == null)
                {
                    // Removing the null entry turns off the template's additional FTP flag.
                    wizardContext.getSettings().setAdditionalFtpRecipient(false);
                }
            }
        }
    }
    
    private class FtpListMouseAdapter extends MouseAdapter
    {
        public void mousePressed(MouseEvent e)
        {
            // A double press removes the selected destination from both lists; the null entry also
            // clears the template's additional FTP flag.
            if (e.getClickCount() > 1)
            {
                Object o = ftpList.getSelectedValue();
                ftpListModel.removeElement(o);
                ftpRecipients.remove(o);
                
                if (o == null)
                {
                    wizardContext.getSettings().setAdditionalFtpRecipient(false);
                }
            }
        }
    }
    
    private class FtpProfilesMouseAdapter extends MouseAdapter
    {
        public void mousePressed(MouseEvent e)
        {
            // A double press adds the selected profile unless an equal destination is already
            // listed; choosing the null entry also turns on the template's additional FTP flag.
            if (e.getClickCount() > 1)
            {  
                FtpProfile ftpProf = (FtpProfile)ftpProfilesList.getSelectedValue();
                if (!containsFtpRecipient(ftpProf))
                {
                    addFtpRecipient(ftpProf);
                }
                
                if (ftpProf == null)
                {
                    wizardContext.getSettings().setAdditionalFtpRecipient(true);
                } 
            }
        }
    }
    
    public static class ProfileComparator implements Comparator
    {
        /**
         * null sorts before any profile, and other profiles compare by name ignoring case; for
         * example "beta" against "Alpha" gives a positive result, so Alpha comes first.
         */
        public int compare(Object pObj1, Object pObj2)
        {
            FtpProfile prof1 = (FtpProfile)pObj1;
            FtpProfile prof2 = (FtpProfile)pObj2;
            
            if (pObj1 == null)
            {
                return -1;
            }
            else if ( pObj2 == null)
            {
                return 1;
            }
            
            return prof1.getName().compareToIgnoreCase(prof2.getName());
        }
    }
    
    private class AddEmailAction extends AbstractAction
    {

        public void actionPerformed(ActionEvent e)
        {
            // Several entries can be added at once; the null entry adds the typed-in row only
            // while the settings flag is off, and address-book entries already present are
            // skipped.
            Object[] selectedValues = profileList.getSelectedValues();
            for(int i=0; i<selectedValues.length; i++)
            {
                if(selectedValues[i]==null)
                {
                    if(!wizardContext.getSettings().hasAdditionalRecipient())
                    {
                        wizardContext.getSettings().setAdditionalRecipient(true);
                        addNewEmailRow();
                    }
                }
                else
                {
                    AddressBookEntry profile = (AddressBookEntry)selectedValues[i];
                    if(!containsEmail(profile))
                    {
                        addEmailRecipient(profile);
                    }
                }
            }
        }
        
    }
    
    private class AddFtpAction extends AbstractAction
    {
        public void actionPerformed(ActionEvent e)
        {
            // Each selected profile is added unless containsFtpRecipient finds it, and selecting
            // the null entry turns on the additional FTP flag.
            Object[] selectedValues = ftpProfilesList.getSelectedValues();
            for(int i=0; i<selectedValues.length; i++)
            {
                FtpProfile profile = (FtpProfile)selectedValues[i];
                if(!containsFtpRecipient(profile))
                    addFtpRecipient(profile);
                if (profile == null)
                {
                    wizardContext.getSettings().setAdditionalFtpRecipient(true);
                }
            }
        }
    }
    
    private class RemoveEmailAction extends AbstractAction
    {

        public void actionPerformed(ActionEvent e)
        {
            // The row objects are collected first and then removed by value, so removing one row
            // does not shift the indexes of the others.
            int[] selectedRows = emailsTable.getSelectedRows();
            ArrayList selectedEmails = new ArrayList();
            
            int i;
            for(i=0; i<selectedRows.length; i++)
            {
                selectedEmails.add(emailTableModel.GetRow(selectedRows[i]));
            }
            
            Object o;
            for(i=0; i<selectedEmails.size(); i++)
            {
                o = selectedEmails.get(i);
                emailTableModel.RemoveRow(o);
                // Removing the typed-in row clears the settings flag so that it can be added
                // again.
                if (o == EmailRecipient.ADDITIONAL_RECIPIENT)
                {
                    wizardContext.getSettings().setAdditionalRecipient(false);
                }
                emailDestinations.remove(o);
            }
            
            refreshEmailTable();
            // The remove button stays enabled only while rows remain.
            removeEmailButton.setEnabled(emailTableModel.getRowCount() == 0 ? false : true);
        }
        
    }
    
    class ProjectPathListener implements ActionListener
    {
        /**
         * The settings template captured when the path panel was built; the checkbox state is
         * written into it.
         */
        private AbstractReportTemplate settings;
        
        public ProjectPathListener(AbstractReportTemplate settings)
        {
            super();
            this.settings = settings;
        }
        
        /**
         * Checkbox listener , awaiting for the user to press the checkbox to use the project Output Path 
         * or use a user-selected one.
         */
        public void actionPerformed(ActionEvent pActionEvent)
        {
            boolean selected = useProjectPathCheckBox.isSelected();
            settings.setUseProjectPath(selected);
            onPathChanged();
        }
    }

    /**
     * Called after the output path or the use-project-path choice changes.
     */
    public abstract void onPathChanged();
    
    public ArrayList getEmailRecipients()
    {
        // Returns the table rows in table order, including ADDITIONAL_RECIPIENT when that row is
        // present.
        ArrayList recipients = new ArrayList();
        
        for (int i = 0, n = emailTableModel.getRowCount(); i < n; i++)
        {
            EmailRecipient rec = (EmailRecipient)emailTableModel.GetRow(i);
            recipients.add(rec);
        }
        
        return recipients;
    }
    
    /** The recipients of the table with the given kind ("To", "Cc" or "Bcc"). */
    private ArrayList getEmailRecipients(String type)
    {
        ArrayList recipients = new ArrayList();
        for (Iterator it = getEmailRecipients().iterator(); it.hasNext();)
        {
            EmailRecipient rec = (EmailRecipient)it.next();
            // The type is compared as text ignoring case, so "Cc" matches the "Cc" stored from
            // RecipientType.CC; null rows are skipped.
            if (rec != null && type.equalsIgnoreCase(String.valueOf(rec.getRecipientType())))
                recipients.add(rec);
        }
        return recipients;
    }

    /**
     * Each of these methods delegates to a control or helper above, for callers that read the
     * panel's values by field.
     */
    public ArrayList getEmailTo() { return getEmailRecipients("To"); }
    public ArrayList getEmailCc() { return getEmailRecipients("Cc"); }
    public ArrayList getEmailBcc() { return getEmailRecipients("Bcc"); }
    public String getEmailSubject() { return getSubject(); }
    public String getEmailBody() { return getEmailText(); }
    /** True when the mail text is taken from a file. */
    public boolean getEmailFormat() { return isInsertFile(); }
    /** True when the report goes zipped as an attachment. */
    public boolean getEmailAttachment() { return isZip(); }
    /** The mail check boxes as AbstractReportTemplate.EMAIL_OPTION_ bits. */
    public int getEmailOptions()
    {
        // Each checked box adds its option bit by OR; for example notify plus default subject
        // gives EMAIL_OPTION_NOTIFY | EMAIL_OPTION_DEFAULT_SUBJECT.
        return (isNotifyEmail() ? AbstractReportTemplate.EMAIL_OPTION_NOTIFY : 0)
            | (isSendOnce() ? AbstractReportTemplate.EMAIL_OPTION_SEND_ONCE : 0)
            | (isDefaultSubject() ? AbstractReportTemplate.EMAIL_OPTION_DEFAULT_SUBJECT : 0)
            | (isProjectSubject() ? AbstractReportTemplate.EMAIL_OPTION_PROJECT_SUBJECT : 0);
    }
    /**
     * The IDs of the chosen FTP profiles, without the typed-in destination.
     */
    public int[] getFtpServer() { return getFtpRecipientIds(); }
    /** True when the FTP folder is built from the path components. */
    public boolean getFtpFolder() { return isUseTemplatized(); }
    public boolean getArchiveReports() { return isFtpZip(); }
    // The panel has no control for these; it hands on what the template holds.
    public int getArchiveCount() { return wizardContext.getSettings().getArchiveCount(); }
    public String getArchiveFolder() { return wizardContext.getSettings().getArchiveFolder(); }
    public boolean getOverwriteExisting() { return wizardContext.getSettings().isOverwriteExisting(); }
    /** The description dialog writes straight to the template. */
    public String getReportDescription() { return wizardContext.getSettings().getReportDescription(); }
    /** The name without the generated suffixes (see getReportName). */
    public String getFileName() { return getReportName(); }
    /** The generated part of the name field after the name (see getReportName). */
    public String getFileSuffix()
    {
        // Returns the field text that follows the stripped name; for example "Report_P1" with name
        // "Report" gives "_P1", and an unchanged name gives an empty string.
        String text = customNameField.getText();
        String name = getReportName();
        // If the stripped name is not a prefix of the field text, no suffix is reported.
        return text.startsWith(name) ? text.substring(name.length()) : "";
    }
    public boolean isProjectFolder() { return isUseProjectPath(); }
    public String getFolder() { return getSelectedReportPath(); }

    public int getEmailCount()
    {
        // The count includes the typed-in row when present.
        return emailTableModel.getRowCount();
    }
    
    public int getFtpCount()
    {
        // The count includes the null "new" entry when present.
        return ftpListModel.size();
    }
    
    public JCheckBox getUseProjectPathCheckBox()
    {
        return useProjectPathCheckBox;
    }

    public JPanel getTemplatePanel()
    {
        return templatePathPanel;
    }
    
    /**
     * Edits the report description: OK writes the text into the settings template, and Cancel only
     * hides the dialog.
     */
    class ReportDescriptionDialog extends EscapeDialog
    {
        private JTextArea mReportDescrText;
        
        public ReportDescriptionDialog(JDialog pParent)
        {
            super(pParent, Message.Arg(resources, "rep.desc"), true);
            BuildUI();
        }
        
        public void Show()
        {
            this.pack();
            // The size is fixed at 300x160 after pack, whatever the packed size was.
            this.setSize(300, 160);                     
            this.setLocationRelativeTo(this.getParent());       
            this.setVisible(true);                           
        }
        
        public void SetReportDescrText(String pText)
        {
            // A null text and the literal text "null", in any case, leave the area empty.
            if( pText != null && !pText.equalsIgnoreCase("null") )
                mReportDescrText.setText(pText);
        }
        
        public String GetReportDescrText()
        {
            return mReportDescrText.getText();
        }

        private void BuildUI()
        {
            JPanel mainPanel = (JPanel)this.getContentPane();
            mainPanel.setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();

            c.gridy = 0;
            c.gridx = 0;
            c.insets = new Insets(4, 4, 4, 4);
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 2.0;
            c.weighty = 2.0;
            
            mReportDescrText = new JTextArea(4, 4);
            mReportDescrText.setLineWrap(true);
            CustomScrollPane scrollPane = new CustomScrollPane(mReportDescrText);
            scrollPane.setBorder(BorderFactory.createLoweredBevelBorder());
            mainPanel.add(scrollPane, c);
            
            // Holds the OK and Cancel buttons below the text area.
            JPanel tagsPanel = new JPanel();
            c = new GridBagConstraints();
            c.gridy = 1;
            c.insets = new Insets(4, 4, 4, 4);
            c.anchor = GridBagConstraints.SOUTH; 
            mainPanel.add(tagsPanel, c);
                    
            JButton okButton = new JButton(Message.Arg(resources, "button.ok"));
            okButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent pE)
                {
                    setVisible(false);
                    
                    // The description goes straight into the template; nothing in the panel keeps
                    // a copy.
                    wizardContext.getSettings().setReportDescription
                        (mReportDescrText.getText());
                  
                }
            });
            tagsPanel.add(okButton);
        
            
            JButton cancelButton = new JButton(Message.Arg(resources, "button.cancel"));
            cancelButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent pE)
                {
                    setVisible(false);
                }
            });
            tagsPanel.add(cancelButton);
        }
    }
    
    private JPanel createOptionsPanel()
    {
        // Creates the name field and the four name checkboxes; createReportNamePanel lays them out
        // and wires them after this method returns.
        customNameField = new JTextField();
        
        hasDefaultNameCheckBox = new JCheckBox(
            Message.Arg(resources, "customreport.hasdefaultname"));
        
        appendProjectCheckBox = new JCheckBox(
            Message.Arg(resources, "append.project"));
        
        hasDateCheckBox = new JCheckBox(
            Message.Arg(resources, "customreport.hasdate"));
        
        hasTimeCheckBox = new JCheckBox(
            Message.Arg(resources, "has.time"));
        
        JPanel panel = new JPanel(new GridBagLayout());
        
        GridBagConstraints c = new GridBagConstraints();
       
        JLabel titleLabel = new JLabel(
                Message.Arg(AbstractApplication.getResourceBundle(), "report.title.lbl"));
     
            c.gridx = 0;
            c.gridy = 0;
            c.insets = new Insets(3, 5, 3, 5);
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.NONE;
            panel.add(titleLabel, c);
            
            reportTitleField =  new JTextField();
           
            c.gridx = 1;
            // The title field takes all the spare width between the label and the description
            // button.
            c.weightx = 1.0;
            c.fill = GridBagConstraints.HORIZONTAL;
            
            panel.add(reportTitleField, c);
            
            c.gridx = 2;
            c.weightx = 0.0;
            c.fill = GridBagConstraints.NONE;
            
            JButton descButton =  new JButton(Message.Arg(resources, "event.description") + "...");
            
            descButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent pE)
                {
                    // The wizard's dialog becomes the parent of the description dialog, with the
                    // description read fresh from the settings each time.
                    JDialog d = (JDialog) wizardContext.getWizard().getDialog();
                    ReportDescriptionDialog dlg = new ReportDescriptionDialog(d);
                    dlg.SetReportDescrText(wizardContext.getSettings().getReportDescription());
                    dlg.Show();
                }
              });
            
            panel.add(descButton, c);
        
        // Only vertical padding separates the title row from the panels around it.
        panel.setBorder(BorderFactory.createEmptyBorder(4,0,4,0));
        
        return panel;
    }
    
    public JPanel createReportNamePanel()
    {
        JPanel mainPanel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        
        c.gridy = 0;
        // label for customReportName
        customNameLabel = new JLabel(Message.Arg(resources, "customreport.customname"));
        c.gridx = 0;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE;
        mainPanel.add(customNameLabel, c);
        
        // field for customReportName
        c.gridx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        // The name field shares the first row with its label; the option checkboxes go below it in
        // the same column.
        mainPanel.add(customNameField, c);
        
        // Checkboxes
        c.gridy ++;
        optionsPanel = createOptionCheckBoxesPanel();
      
        c.gridx = 1;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = 1;
        c.insets = new Insets(5,0,0,0);
   
        mainPanel.add(optionsPanel, c);
        
        c.weightx = 1.0;
        c.gridwidth = 2;
        c.fill = GridBagConstraints.HORIZONTAL;
        // The glue in the checkbox row takes the spare width, so the checkboxes stay at their
        // natural size on the left.
        mainPanel.add(Box.createGlue(), c);
        
        // One shared listener recomputes the name whenever any of the four checkboxes changes.
        ActionListener updateReportNameListener = new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                updateReportName();
            }};
        
        hasDefaultNameCheckBox.addActionListener(updateReportNameListener);
        hasDateCheckBox.addActionListener(updateReportNameListener);
        hasTimeCheckBox.addActionListener(updateReportNameListener);
        appendProjectCheckBox.addActionListener(updateReportNameListener);
        
        return mainPanel;
    }
    
    private JPanel createOptionCheckBoxesPanel()
    {
        JPanel optionPanel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
      
        c.anchor = GridBagConstraints.NORTHWEST;
        c.gridx = 0;
        c.gridy = 0;
        c.insets = new Insets(0, 0, 0, 10);
        
        // Empty borders remove the checkboxes' default padding so they line up with the name
        // field.
        hasDefaultNameCheckBox.setBorder(BorderFactory.createEmptyBorder());
        hasDateCheckBox.setBorder(BorderFactory.createEmptyBorder());
        hasTimeCheckBox.setBorder(BorderFactory.createEmptyBorder());
        appendProjectCheckBox.setBorder(BorderFactory.createEmptyBorder());
        
        // The checkboxes share one row in this order: default name, append project, date, time,
        // with 10 pixels to the right of each.
        optionPanel.add(hasDefaultNameCheckBox, c);
        c.gridx++;
        optionPanel.add(appendProjectCheckBox, c);
        c.gridx++;
        optionPanel.add(hasDateCheckBox, c);
        c.gridx++;
        optionPanel.add(hasTimeCheckBox, c);
        
        optionPanel.setBorder(BorderFactory.createEmptyBorder());
        
        return optionPanel;
    }
}
