/*
 * Builds the application-wide settings page, with tabs for general, reporting and rank-color
 * settings, and moves values between its Swing widgets and the Application/AbstractApplication
 * storage. The expected order is LoadSets to fill the widgets, then Validate to check the chosen
 * data location, then SaveSets. Validate records in folderChanged whether the local data folder or
 * the server address differs from the current one. SaveSets uses that flag to choose between
 * applyLocalSettings and applyServerSettings. Saving sets okPressed, projectLocationChanged,
 * searchEnginesOptionsChanged and qualityRationMethodChanged, which the dialog's owner reads back
 * through the getters. The local/remote radio buttons call SelectLocal, which swaps the
 * data-folder row and the server row inside cardPanel.
 */
package com.evdevel.linkmanager.prefs;

import com.evdevel.AbstractApplication;
import com.evdevel.ConnectionResult;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.LicenseManager;
import com.evdevel.linkmanager.LinkManagerApplication;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.project.AbstractProject;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.ColorChooser;
import com.evdevel.ui.contexthelp.ContextHelpFactory;
import com.evdevel.ui.contexthelp.ContextHelpSet;
import com.evdevel.ui.util.ColorLabelUtils;
import com.evdevel.util.FileUtils;
import com.evdevel.util.Message;
import com.evdevel.util.WebUtils;
import com.evdevel.util.prefs.PreferencesDialog;
import com.evdevel.util.prefs.PreferencesOption;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.net.URL;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * Application options.
 */
public class ApplicationOption extends PreferencesOption
{
    /**
     * Keys under which values are kept in the application storage; ExcludeZeroKey and
     * ReferrerQualityRationMethodKey are read in LoadSets and written by the save methods.
     */
    public static final String AlphaChannelPercentKey = "AlphaChannelPercent";
    public static final String ExcludeZeroKey = "ExcludeZero";
    public static final String ReferrerQualityRationMethodKey = "ReferrerQualityRationMethod";
    /**
     * Values stored under ReferrerQualityRationMethodKey; saveQualityRatio only ever writes one of
     * these two, and LoadSets selects the radio button whose constant equals the stored int.
     */
    public static final int QualityRatioPr = 1;
    public static final int QualityRatioAlexa = 2;
    public static final int DefaultQualityRatio = QualityRatioPr;
    public static final int DefaultRankLimit = 20;
    /**
     * Set by Validate: for a local location it is true when the folder text differs from the
     * current application folder, and for a server it is the result of IsServerChanged. SaveSets
     * reads it, and the folder-switch branch of applyLocalSettings clears it again.
     */
    private boolean folderChanged = false;
    /**
     * Computed in SaveSets and forced to true after a successful folder switch; only
     * ResetProjectLocationChanged clears it, so it stays true across later loads until the owner
     * resets it.
     */
    private boolean projectLocationChanged = false;
    /**
     * True after a save in which the exclude-zero checkbox differed from the value stored before
     * that save.
     */
    private boolean searchEnginesOptionsChanged = false;
    /**
     * Written by saveQualityRatio: true when the chosen ratio method differs from
     * Application.GetQualityRatio() at save time.
     */
    private boolean qualityRationMethodChanged = false;
    /**
     * Cleared by LoadSets and set as each apply method starts, so true means a save has run since
     * the widgets were last loaded.
     */
    private boolean okPressed = false;
    /**
     * Read-only; its text changes only through LoadSets or the directory chooser next to it.
     */
    private JTextField reportsPathField;

    /**
     * Reports whether a save ran since the last LoadSets call; it does not mean the save
     * succeeded.
     */
    public boolean IsOkPressed()
    {
        return okPressed;
    }

    /**
     * Builds the widgets through initComponents. If building fails, the exception is logged at
     * INFO level and the object is still returned, possibly with some widget fields left null.
     */
    public ApplicationOption()
    {
        try
        {
            initComponents();
        } catch (Exception e)
        {
            AbstractApplication.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Shared static flag; this class only ever sets it to true, at the start of a data-folder
     * switch.
     */
    public static boolean dataFolderChanging = false;
    /** True until the first website is added after the program starts (see Project.addWebsite). */
    public static boolean firstStart = true;
    private JCheckBox excludeZeroCheckBox;
    private UserInterface userInterface;
    private PreferencesDialog preferencesDialog;

    /**
     * The project argument is not kept. userInterface is needed by SaveSets for the help-menu
     * refresh and by the data-folder button to check for a running update; preferencesDialog is
     * used as the notify target and as a dialog parent. Both stay null when the no-argument
     * constructor is used alone.
     */
    public ApplicationOption(Project project, UserInterface ui, PreferencesDialog preferencesDialog)
    {
        this();
        this.userInterface = ui;
        this.preferencesDialog = preferencesDialog;
    }

    /**
     * Copies every stored setting into its widget. Reset okPressed first, so that a cancelled
     * dialog does not look saved. Example: a stored ratio of 2 selects alexaRatioRadio, and
     * prRatioRadio.setSelected(false) leaves the group with that one selection.
     */
    public void LoadSets()
    {
        okPressed = false;
        dataFolderField.setText(Application.GetApplicationFolder());
        crossPlatformLfCheckBox.setSelected(Application.UseCrossPlatformLF());
        chooseProjectCheckBox.setSelected(Application.GetApplicationStorage().getBoolean("ShowProjectChooser",
                true));
        displaySuccessCheckBox.setSelected(Application.GetApplicationStorage().isNotifyOnFtpSuccess());
        showAssistantOnLoadCheckBox.setSelected(Application.GetStorage().getBoolean("ShowAssistantOnProjectLoad", true));
        showAssistantOnUpdateEndCheckBox.setSelected(Application.GetApplicationStorage().getBoolean("ShowAssistantOnUpdateEnd", true));
        displayViewTextCheckBox.setSelected(AbstractApplication.GetDisplayViewText());
        ignoreNonWebCheckBox.setSelected(Application.GetIgnoreNonWebExtensions());
        assumeNonWebLinkCheckBox.setSelected(Application.GetAssumeNonWebLink());
        autoAddLinksCheckBox.setSelected(Application.GetAutomaticallyAddNewLinks());
        ColorLabelUtils.setColor(rankColor10Label, Application.GetColorForPR(10));
        ColorLabelUtils.setColor(rankColor8Label, Application.GetColorForPR(8));
        ColorLabelUtils.setColor(rankColor6Label, Application.GetColorForPR(6));
        ColorLabelUtils.setColor(rankColor4Label, Application.GetColorForPR(4));
        colorBackRadio.setSelected(Application.GetRankColorMode());
        colorForeRadio.setSelected(!Application.GetRankColorMode());
        excludeZeroCheckBox.setSelected(Application.GetApplicationStorage().getBoolean(ExcludeZeroKey,
                false));
        int ratio = Application.GetApplicationStorage().getInt(ReferrerQualityRationMethodKey,
                DefaultQualityRatio);
        prRatioRadio.setSelected(ratio == QualityRatioPr);
        alexaRatioRadio.setSelected(ratio == QualityRatioAlexa);
        reportsPathField.setText(Application.GetGlobalReportsPath());
        serverField.setText(AbstractApplication.GetApplicationServer());
        // Turns the int port into text for the field; Validate parses it back.
        portField.setText("" + AbstractApplication.GetApplicationServerPort());
        // Selecting a radio button fires its item listener, which calls SelectLocal and shows the
        // matching row. Selecting a button that is already selected fires no event.
        if (AbstractApplication.IsRemoteDatabaseAccess())
            remoteRadio.setSelected(true);
        else
            localRadio.setSelected(true);
    }

    /**
     * Expects Validate to have returned true, because the server branch parses portField without
     * catching errors.
     */
    public void SaveSets()
    {
        preferencesDialog.SetNotifyApplication(true);
        // && binds tighter than ||, so the value is true when the location type flips, or when the
        // server stays selected and the server or port text differs. localRadio.isSelected() equal
        // to IsRemoteDatabaseAccess() means a flip: local chosen while currently remote, or remote
        // chosen while currently local. Example: remote stays selected, the stored port is 5000
        // and the field holds 5001, so the value is true.
        projectLocationChanged = (localRadio.isSelected() == AbstractApplication.IsRemoteDatabaseAccess()
                || localRadio.isSelected() == false
                && (Application.GetApplicationServer().equals(serverField.getText()) == false
                || String.valueOf(Application.GetApplicationServerPort()).equals(portField.getText()) == false));
        // Application notification stays on only when the data location does not change.
        preferencesDialog.SetNotifyApplication(!projectLocationChanged);
        
        // Captured before applyLocalSettings runs, because a successful folder switch clears
        // folderChanged.
        boolean updateMenu = folderChanged;
        if (localRadio.isSelected())
        {
            // When the folder is unchanged, the field still holds the current folder, so this
            // re-applies the same path before the plain settings are stored.
            if (!folderChanged)
                Application.SetApplicationFolder(dataFolderField.getText(), true);
            applyLocalSettings();
        }
        else
        {
            // The server address is set before applyServerSettings stores the other preferences.
            Application.SetApplicationServer(serverField.getText(), Integer.parseInt(portField.getText()));
            applyServerSettings();
        }
        if (updateMenu)
            userInterface.UpdateHelpMenu();
    }

    /**
     * Has two paths. When the folder is unchanged it stores every preference and saves. Otherwise
     * it switches the data folder, stores a subset of the preferences, and reloads the data
     * source.
     */
    private void applyLocalSettings()
    {
        okPressed = true;
        searchEnginesOptionsChanged = false;

        // Plain save: every widget value goes to storage, followed by one save() at the end.
        if (!folderChanged)
        {
            Application.GetApplicationStorage().putBoolean("ShowProjectChooser",
                                                      chooseProjectCheckBox.isSelected());
            ((LinkManagerApplication)Application.GetApplicationStorage()).setNotifyOnFtpSuccess(displaySuccessCheckBox.isSelected());
            Application.SetPRColors(rankColor10Label.getForeground().getRGB(), rankColor8Label.getForeground().getRGB(),
                                    rankColor6Label.getForeground().getRGB(), rankColor4Label.getForeground().getRGB());
            Application.SetRankColorMode(colorBackRadio.isSelected());
            // Reads the stored exclude-zero value before it is overwritten just below; swapping
            // the two steps would always yield false.
            searchEnginesOptionsChanged = Application.GetApplicationStorage().getBoolean(ExcludeZeroKey, searchEnginesOptionsChanged)
                    != excludeZeroCheckBox.isSelected();

            Application.GetApplicationStorage().putBoolean(ExcludeZeroKey, excludeZeroCheckBox.isSelected());
            Application.GetApplicationStorage().putBoolean("ShowAssistantOnProjectLoad", showAssistantOnLoadCheckBox
                    .isSelected());
            Application.GetApplicationStorage().putBoolean("ShowAssistantOnUpdateEnd", showAssistantOnUpdateEndCheckBox
                    .isSelected());
            Application.SetDisplayViewText(displayViewTextCheckBox.isSelected());
            Application.SetIgnoreNonWebExtensions(ignoreNonWebCheckBox.isSelected());
            Application.SetAssumeNonWebLink(assumeNonWebLinkCheckBox.isSelected());
            Application.SetAutomaticallyAddNewLinks(autoAddLinksCheckBox.isSelected());

            saveQualityRatio();

            // lfChanged is true only when the checkbox differs from the stored preference and the
            // look-and-feel in use differs too. Example: the box is checked, the stored preference
            // is false and the cross-platform look is not current, so a warning is shown.
            boolean lfChanged = false;
            final boolean SelectedLF = crossPlatformLfCheckBox.isSelected();
            if (SelectedLF)
            {
                if ((AbstractApplication.UseCrossPlatformLF() == false)
                        && (AbstractApplication.IsCrossPlatformLFCurrent() == false))
                    lfChanged = true;
            }
            else
            {
                if ((AbstractApplication.UseCrossPlatformLF() == true)
                        && (AbstractApplication.IsCrossPlatformLFCurrent() == true))
                    lfChanged = true;
            }
            if (lfChanged)
            {
                JOptionPane.showMessageDialog(getContentPanel(), Message.Arg(resources, "lookandfeel.change"), Message.Arg(
                        resources, "warning"), JOptionPane.WARNING_MESSAGE);
            }
            // The preference is stored whether or not the warning was shown; this method does not
            // switch the look-and-feel in use.
            AbstractApplication.SetUseCrossPlatformLF(SelectedLF);

            Application.SetGlobalReportsPath(reportsPathField.getText());

            // Writes everything stored above to the backing storage in one step.
            Application.GetApplicationStorage().save();

            return;
        }
        else
        {
            // set global data folder

            dataFolderChanging = true;
            // Folder-switch path. SetApplicationFolder returns whether the folder could be set up,
            // and that result decides all the steps that follow.
            File dataFolder = new File(dataFolderField.getText());
            // Kept so that the switch can be undone if the new folder turns out not to be
            // writable.
            String oldDirPath = Application.GetApplicationFolder();
            boolean dirCreated = Application.SetApplicationFolder(dataFolder.getPath(),
                                                                  true);

            if (dirCreated)
            {
                // If the folder is not writable, the old path is restored and the method returns
                // with folderChanged still true and nothing saved.
                if (dataFolder.canWrite() == false)
                {
                    //	reset to old path
                    Application.SetApplicationFolder(oldDirPath, true);
                    JOptionPane.showMessageDialog(UserInterface.GetFrame(),
                                                  Message.Arg(resources, "cannot.change.data.folder", dataFolder.getPath()),
                                                  Message.Arg(resources, "warning"), JOptionPane.ERROR_MESSAGE);
                    return;
                }

                // Only the project chooser, notification, rank colors, exclude-zero and quality
                // ratio settings are stored on this path, and they go into the storage of the new
                // folder.
                Application.GetApplicationStorage().putBoolean("ShowProjectChooser",
                                                          chooseProjectCheckBox.isSelected());
                ((LinkManagerApplication)Application.GetApplicationStorage()).setNotifyOnFtpSuccess(displaySuccessCheckBox
                        .isSelected());

                Application.SetPRColors(rankColor10Label.getForeground().getRGB(), rankColor8Label.getForeground().getRGB(),
                                        rankColor6Label.getForeground().getRGB(), rankColor4Label.getForeground().getRGB());
                Application.SetRankColorMode(colorBackRadio.isSelected());

                Application.GetApplicationStorage().putBoolean(ExcludeZeroKey, excludeZeroCheckBox.isSelected());
                saveQualityRatio();

                Application.GetApplicationStorage().save();
                // Tells the dialog's owner through IsProjectLocationChanged that the data now
                // comes from another place.
                projectLocationChanged = true;
            }

            // When the folder could not be set, the user is warned and folderChanged is cleared so
            // that a later save is treated as a plain one.
            if (!dirCreated)
            {
                String msg = Message.Arg(resources, "pref.tab.dir.path.invalid.text");
                String ttl = Message.Arg(resources, "warning");
                JOptionPane.showMessageDialog(preferencesDialog, msg, ttl,
                                              JOptionPane.WARNING_MESSAGE);
                folderChanged = false;
                return;
            }

            // Runs only after a successful switch, so the application reloads its data from the
            // new folder.
            Application.GetInstance().reloadDataSource(false, false);
            folderChanged = false;
        }
    }

    /**
     * Server counterpart of the plain save path. The display-view-text and link-handling
     * checkboxes are not written here.
     */
    private void applyServerSettings()
    {
        okPressed = true;
        Application.GetApplicationStorage().putBoolean("ShowProjectChooser",
                                                  chooseProjectCheckBox.isSelected());
        ((LinkManagerApplication)Application.GetApplicationStorage()).setNotifyOnFtpSuccess(displaySuccessCheckBox
                .isSelected());

        Application.SetPRColors(rankColor10Label.getForeground().getRGB(), rankColor8Label.getForeground().getRGB(),
                                rankColor6Label.getForeground().getRGB(), rankColor4Label.getForeground().getRGB());
        Application.SetRankColorMode(colorBackRadio.isSelected());

        // As in applyLocalSettings, the stored value must be read before the putBoolean below
        // replaces it.
        searchEnginesOptionsChanged = Application.GetApplicationStorage().getBoolean(ExcludeZeroKey, searchEnginesOptionsChanged)
                != excludeZeroCheckBox.isSelected();

        Application.GetApplicationStorage().putBoolean(ExcludeZeroKey, excludeZeroCheckBox.isSelected());
        Application.GetApplicationStorage().putBoolean("ShowAssistantOnProjectLoad",
                                                  showAssistantOnLoadCheckBox.isSelected());
        Application.GetApplicationStorage().putBoolean("ShowAssistantOnUpdateEnd",
                                                  showAssistantOnUpdateEndCheckBox.isSelected());

        saveQualityRatio();

        // Same look-and-feel check as in applyLocalSettings: the user is warned only when both the
        // stored preference and the current look differ from the checkbox.
        boolean lfChanged = false;
        final boolean SelectedLF = crossPlatformLfCheckBox.isSelected();
        if (SelectedLF)
        {
            if ((AbstractApplication.UseCrossPlatformLF() == false)
                    && (AbstractApplication.IsCrossPlatformLFCurrent() == false))
                lfChanged = true;
        }
        else
        {
            if ((AbstractApplication.UseCrossPlatformLF() == true)
                    && (AbstractApplication.IsCrossPlatformLFCurrent() == true))
                lfChanged = true;
        }
        if (lfChanged)
        {
            JOptionPane.showMessageDialog(getContentPanel(), Message.Arg(resources, "lookandfeel.change"),
                                          Message.Arg(resources, "warning"), JOptionPane.WARNING_MESSAGE);
        }
        AbstractApplication.SetUseCrossPlatformLF(SelectedLF);

        Application.SetGlobalReportsPath(reportsPathField.getText());

        Application.GetApplicationStorage().save();
    }

    /**
     * Any selection other than alexaRatioRadio counts as DefaultQualityRatio. Example: the current
     * ratio is 1 and alexaRatioRadio is selected, so 2 is stored and qualityRationMethodChanged
     * becomes true.
     */
    private void saveQualityRatio()
    {
        int currentRatio = Application.GetQualityRatio();
        int selectedRatio = DefaultQualityRatio;
        if (alexaRatioRadio.isSelected())
            selectedRatio = QualityRatioAlexa;

        qualityRationMethodChanged = (currentRatio != selectedRatio);
        Application.GetApplicationStorage().putInt(ReferrerQualityRationMethodKey, selectedRatio);
    }

    /**
     * True after a location or folder change was saved, until ResetProjectLocationChanged is
     * called.
     */
    public boolean IsProjectLocationChanged()
    {
        return projectLocationChanged;
    }

    /**
     * Reflects only whether the exclude-zero option changed in the last save.
     */
    public boolean GetSearchEnginesOptionsChanged()
    {
        return searchEnginesOptionsChanged;
    }

    public boolean IsQualityRationMethodChanged()
    {
        return qualityRationMethodChanged;
    }

    /**
     * Lets the owner clear the flag once it has acted on a location change.
     */
    public void ResetProjectLocationChanged()
    {
        projectLocationChanged = false;
    }

    /**
     * Returns false, usually after a warning, when the chosen location cannot be used. On success
     * it sets folderChanged for SaveSets, so it must run before SaveSets.
     */
    public boolean Validate()
    {
        // A location-type flip, detected as in SaveSets, or a different folder text is refused
        // while AbstractProject.hasChanges() reports unsaved work. This refusal shows no message
        // here.
        boolean applicationChanged = (localRadio.isSelected() == AbstractApplication.IsRemoteDatabaseAccess());
        if ((applicationChanged || Application.GetApplicationFolder().compareTo(dataFolderField.getText()) != 0)
                && AbstractProject.hasChanges())
        {
            return false;
        }

        if (localRadio.isSelected())
        {
            String dataDirName = dataFolderField.getText().trim();
            // A folder that Application reports as a server data folder cannot be used as a local
            // one.
            if (Application.IsServerDataFolder(dataDirName))
            {
                JOptionPane.showMessageDialog((JFrame)null,
                                              Message.Arg(Application.getResources(), "cannot.switch.to.local", dataDirName),
                                              Message.Arg(Application.getResources(), "warning"),
                                              JOptionPane.WARNING_MESSAGE);
                return false;
            }
            // make sure the new data directory is writable
            File dataDir = new File(dataFolderField.getText().trim());
            // A missing folder is created in full with mkdirs; if that fails, validation stops
            // with a warning.
            if (!dataDir.exists())	//	should be able to create
            {
                boolean dirCreated = dataDir.mkdirs();
                if (!dirCreated)
                {
                    JOptionPane.showMessageDialog(AbstractUserInterface.GetFrame(),
                                                  Message.Arg(AbstractApplication.getResources(), "cannot.create.df", dataDir.toString()),
                                                  Message.Arg(AbstractApplication.getResources(), "warning"), JOptionPane.WARNING_MESSAGE);
                    return false;
                }
            }

            boolean dirWritable = true;
            File tmp = null;
            try
            {
                // Creating and deleting a temp file tests writability by real use. Any exception,
                // such as an IOException on a read-only folder, marks the folder as not writable.
                tmp = File.createTempFile("test", "", dataDir);
                dirWritable = (tmp != null);
                if (tmp != null)
                    tmp.delete();
            } catch (Exception e)
            {
                dirWritable = false;
            }

            if (!dirWritable)
            {
                JOptionPane.showMessageDialog(AbstractUserInterface.GetFrame(),
                                              Message.Arg(AbstractApplication.getResources(), "cannot.create.df1", dataDir.toString()),
                                              Message.Arg(AbstractApplication.getResources(), "warning"), JOptionPane.WARNING_MESSAGE);
                return false;
            }

            // Compares the untrimmed field text with the current folder; any difference makes
            // SaveSets take the folder-switch path.
            folderChanged = Application.GetApplicationFolder().compareTo(dataFolderField.getText()) != 0;
        }
        else // server
        {
            String server = serverField.getText().trim();
            // -1 marks a port that did not parse, so text such as "abc" and an empty field both
            // fail the check below.
            int port = -1;
            try
            {
                port = Integer.parseInt(portField.getText());
            } catch (Exception e)
            {
            }
            if (server.trim().length() == 0 || port == -1)
            {
                JOptionPane.showMessageDialog(AbstractUserInterface.GetFrame(),
                                              Message.Arg(AbstractApplication.getResources(), "server.or.port.wrong"),
                                              Message.Arg(AbstractApplication.getResources(), "warning"), JOptionPane.WARNING_MESSAGE);
                return false;
            }

            // Tries a live connection; any status other than 1 is refused, and the connection's
            // message is shown along with the server and port.
            final ConnectionResult conn = AbstractApplication.CanConnectToServer(server, port);
            if (conn.getStatus() != 1)
            {
                String msg = Message.Arg(AbstractApplication.getResources(), "cannot.connect.to.server",
                                         new Object[]{server, String.valueOf(port), conn.getMessage()});
                JOptionPane.showMessageDialog(AbstractUserInterface.GetFrame(),
                                              msg, Message.Arg(AbstractApplication.getResources(), "warning"),
                                              JOptionPane.WARNING_MESSAGE);

                return false;
            }
            // For a server, folderChanged means the server or port differs from the current one.
            folderChanged = Application.IsServerChanged(server, port);
        }
        return true;
    }

    /**
     * Uses the same resource key as the first tab's title.
     */
    public String GetOptionName()
    {
        return Message.Arg(resources, "pref.tab.app");
    }

    /**
     * Loads the tab icons from the system class path. A missing resource yields a null URL, which
     * makes the ImageIcon constructor throw, and the no-argument constructor catches and logs
     * that. The tabs are added in order: application, reporting, rank colors. Every widget field
     * that LoadSets and the save methods use is created during this call.
     */
    @Override
    protected void initComponents() throws Exception
    {
        ImageIcon[] images;

        images = new ImageIcon[4];
        // The same image is used for the first two icon states.
        URL imageUrl = ClassLoader.getSystemResource("com/evdevel/ui/images/application-alm.png");
        images[0] = new ImageIcon(imageUrl);
        images[1] = new ImageIcon(imageUrl);

        imageUrl = ClassLoader.getSystemResource("com/evdevel/ui/images/app-mouse-over-alm.png");
        images[2] = new ImageIcon(imageUrl);

        imageUrl = ClassLoader.getSystemResource("com/evdevel/ui/images/app-selected-alm.png");
        images[3] = new ImageIcon(imageUrl);

        setTabIcons(images[0], images[1], images[2], images[3]);
        JPanel panel = getContentPanel();

        JPanel appSetsTabPanel = new JPanel(new GridBagLayout());
        // application panel
        GridBagConstraints grid1 = new GridBagConstraints();
        grid1.gridy = 0;
        grid1.gridx = 0;
        grid1.fill = GridBagConstraints.HORIZONTAL;
        grid1.weightx = 1.0f;
        appSetsTabPanel.add(createAppPanel(), grid1);

        grid1.gridy = 1;
        // keep the application panel at the top of the tab
        JPanel tiopPanel = new JPanel(new BorderLayout());
        tiopPanel.add(appSetsTabPanel, BorderLayout.NORTH);

        panel.setLayout(new BorderLayout());

        // Not focusable, so keyboard focus goes to the controls inside the tabs rather than to the
        // tab strip.
        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.setFocusable(false);
        tabbedPane.add(Message.Arg(resources, "pref.tab.app"), tiopPanel);

        // reporting panel
        JPanel reportPanel = new JPanel(new BorderLayout());
        // The reporting tab stacks the link-handling options, the exclude-zero option and the
        // quality-ratio choice from top to bottom.
        reportPanel.add(createReportingPanel(), BorderLayout.NORTH);
        reportPanel.add(createChartPanel(), BorderLayout.CENTER);
        reportPanel.add(createQualityRatioPanel(), BorderLayout.SOUTH);

        tabbedPane.add(Message.Arg(resources, "option.reporting"), UserInterface.wrapInPanel(
                reportPanel, BorderLayout.NORTH));

        // rank color panel
        JPanel rankColorsTabPanel = new JPanel(new BorderLayout());
        // Placed at NORTH so that the color grid keeps its preferred height.
        rankColorsTabPanel.add(createRankColorPanel(), BorderLayout.NORTH);
        tabbedPane.add(Message.Arg(resources, "rank.color"), rankColorsTabPanel);

        panel.add(tabbedPane, BorderLayout.CENTER);
    }

    /**
     * Created by the create* methods during initComponents and null before that.
     */
    private JCheckBox chooseProjectCheckBox;
    private JCheckBox displaySuccessCheckBox;
    private JCheckBox showAssistantOnLoadCheckBox;
    private JCheckBox showAssistantOnUpdateEndCheckBox;
    private JCheckBox crossPlatformLfCheckBox;
    private JCheckBox displayViewTextCheckBox;
    private JCheckBox ignoreNonWebCheckBox;
    private JCheckBox assumeNonWebLinkCheckBox;
    private JCheckBox autoAddLinksCheckBox;
    private JLabel rankColor10Label;
    private JLabel rankColor8Label;
    private JLabel rankColor6Label;
    private JLabel rankColor4Label;
    private JRadioButton colorBackRadio;
    private JRadioButton colorForeRadio;
    private JRadioButton prRatioRadio;
    private JRadioButton alexaRatioRadio;
    /**
     * Built on first use by GetContextHelp and reused afterwards.
     */
    private com.evdevel.ui.contexthelp.ContextHelpSet contextHelp;

    /**
     * Builds the general tab: the local/remote choice, the data-folder or server row, the reports
     * path row, and the startup and display checkboxes. It also creates localRadio and
     * remoteRadio, which LoadSets and Validate depend on.
     */
    private JPanel createAppPanel()
    {
        JPanel applicationPanel = new JPanel(new GridBagLayout());
        applicationPanel.setBorder(BorderFactory.createEmptyBorder(2, 4,
                                                                   2, 4));
        applicationPanel.setBorder(BorderFactory.createTitledBorder(Message.Arg(
                resources, "pref.tab.app")));
        GridBagConstraints grid = new GridBagConstraints();
        JPanel localRadioPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        localRadio = new JRadioButton(Message.Arg(AbstractApplication.getResources(), "local.db"));
        remoteRadio = new JRadioButton(Message.Arg(AbstractApplication.getResources(), "remote.db"));
        // The group makes the two radio buttons mutually exclusive, so selecting one deselects the
        // other and each listener sees only its own SELECTED event.
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(localRadio);
        buttonGroup.add(remoteRadio);


        localRadio.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                // execute code only when the radiobutton is actually selected
                // (ignore handling event for the deselected radio button)
                if (e.getStateChange() == ItemEvent.SELECTED)
                    SelectLocal(true);
            }
        });
        remoteRadio.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                // execute code only when the radiobutton is actually selected
                // (ignore handling event for the deselected radio button)
                if (e.getStateChange() == ItemEvent.SELECTED)
                {
                    // In the free license the remote option is refused: a message is shown and
                    // localRadio is selected again, which fires its own listener and brings back
                    // the data-folder row.
                    if (LicenseManager.isFree() == false)
                    {
                        SelectLocal(false);
                    }
                    else
                    {
                        UserInterface.DisplayFeatureNotAvailableMessage(preferencesDialog, null);
                        localRadio.setSelected(true);

                    }
                }
            }
        });
        localRadioPanel.add(localRadio);
        localRadioPanel.add(Box.createHorizontalStrut(3));
        localRadioPanel.add(remoteRadio);

        // data folder panel options
        grid.gridx = 0;
        // A new GridBagConstraints starts with gridy set to RELATIVE (-1), so this first increment
        // places the radio row at 0. The later rows follow at 1, 2, 3 and so on.
        grid.gridy++;
        grid.gridwidth = 3;
        grid.weightx = 0;
        grid.weighty = 0;
        grid.anchor = GridBagConstraints.WEST;
        grid.insets = new Insets(0, 4,
                                 0, 4);
        applicationPanel.add(localRadioPanel, grid);

        JLabel dataFolderLabel = new JLabel(Message.Arg(resources,
                "pref.tab.appfoldertext"));
        grid.gridx = 0;
        grid.gridy++;
        grid.gridwidth = 3;
        grid.weightx = 0;
        grid.weighty = 0;
        grid.anchor = GridBagConstraints.WEST;
        grid.insets = new Insets(2, 4,
                                 0, 4);
        applicationPanel.add(dataFolderLabel, grid);

        grid.gridx = 0;
        grid.gridy++;
        // gridwidth 1 and fill HORIZONTAL stay in force for every row added after this one.
        grid.gridwidth = 1;
        grid.weightx = 0;
        grid.weighty = 0;
        grid.anchor = GridBagConstraints.WEST;
        grid.fill = GridBagConstraints.HORIZONTAL;
        applicationPanel.add(createDataFolderPanel(), grid);

        grid.gridy++;
        applicationPanel.add(createReportPathPanel(), grid);

        grid.gridx = 0;
        grid.gridy++;
        grid.weightx = 1.0;
        grid.anchor = GridBagConstraints.WEST;

        chooseProjectCheckBox = new JCheckBox(resources.getString("pref.tab.choose.project"));

        applicationPanel.add(chooseProjectCheckBox, grid);

        displaySuccessCheckBox = new JCheckBox(resources.getString("display.success"));
        grid.gridy++;
        applicationPanel.add(displaySuccessCheckBox, grid);

        showAssistantOnLoadCheckBox = new JCheckBox(Message.Arg(Application.getResources(),
                "show.assistant.prjload"));
        showAssistantOnUpdateEndCheckBox = new JCheckBox(Message.Arg(Application
                .getResources(), "show.assistant.updend"));
        displayViewTextCheckBox = new JCheckBox(Message.Arg(AbstractApplication
                .getResources(), "display.view.text"));

        grid.gridy++;
        applicationPanel.add(showAssistantOnLoadCheckBox, grid);

        grid.gridy++;
        applicationPanel.add(showAssistantOnUpdateEndCheckBox, grid);

        // cross platform L&F
        grid.gridy++;
        crossPlatformLfCheckBox = new JCheckBox(UserInterface.getMessage("set.cross.platform.lf"));
        applicationPanel.add(crossPlatformLfCheckBox, grid);

        // display view text option
        grid.gridy++;
        applicationPanel.add(displayViewTextCheckBox, grid);

        grid.gridy++;

        return applicationPanel;
    }

    /**
     * This panel contains settings specific to the operation of the reporting
     * functionality.
     */
    private JPanel createReportingPanel()
    {
        JPanel optionsPanel = new JPanel(new GridBagLayout());
        optionsPanel.setBorder(BorderFactory.createEmptyBorder(2, 4,
                                                               2, 4));
        optionsPanel.setBorder(BorderFactory.createTitledBorder(Message.Arg(
                resources, "option.reporting")));

        // Both this checkbox and ignoreNonWebCheckBox show the blacklisted extension list from
        // WebUtils as their tooltip.
        assumeNonWebLinkCheckBox = new JCheckBox(Message.Arg(AbstractApplication
                .getResources(), "assume.nonweb.link"));
        assumeNonWebLinkCheckBox.setToolTipText(WebUtils.GetBlackListExtensions());

        autoAddLinksCheckBox = new JCheckBox(Message.Arg(AbstractApplication.
                                                         getResources(), "auto.add.pages"));

        ignoreNonWebCheckBox = new JCheckBox(Message.Arg(AbstractApplication.getResources(),
                                                         "ignore.non.web"));
        ignoreNonWebCheckBox.setToolTipText(WebUtils.GetBlackListExtensions());

        GridBagConstraints grid = new GridBagConstraints();
        grid.weightx = 1.0;
        grid.fill = java.awt.GridBagConstraints.HORIZONTAL;
        grid.gridy = 0;
        grid.gridx = 0;
        optionsPanel.add(ignoreNonWebCheckBox, grid);
        grid.gridy++;
        optionsPanel.add(assumeNonWebLinkCheckBox, grid);
        grid.gridy++;
        optionsPanel.add(autoAddLinksCheckBox, grid);

        return optionsPanel;
    }

    /**
     * Builds the label, field and button row for the global reports path. The field starts with
     * the application folder until LoadSets puts the stored reports path in it.
     */
    private Component createReportPathPanel()
    {
        JPanel reportsPathPanel = new JPanel(new GridBagLayout());
        GridBagConstraints grid = new GridBagConstraints();

        JLabel reportsPathLabel = new JLabel(Message.Arg(resources, "report.global.path")
                                             + ":");
        grid.gridx = 0;
        grid.gridy = 2;
        grid.gridwidth = 1;
        grid.weightx = 0;
        grid.weighty = 0;
        grid.anchor = GridBagConstraints.WEST;
        reportsPathPanel.add(reportsPathLabel, grid);

        reportsPathField = new JTextField(Application.GetApplicationFolder(), 5);
        reportsPathField.setEditable(false);
        grid.gridx = 1;
        grid.gridy = 2;
        grid.weightx = 1.0;
        grid.weighty = 0;
        grid.insets = new Insets(0, 4, 0, 0);
        grid.fill = GridBagConstraints.HORIZONTAL;
        reportsPathPanel.add(reportsPathField, grid);

        JButton changeDirButton = new JButton(resources.getString("pref.tab.changedir"));
        grid.gridx = 2;
        grid.gridy = 2;
        grid.weightx = 0;
        grid.weighty = 0;
        grid.anchor = GridBagConstraints.EAST;
        reportsPathPanel.add(changeDirButton, grid);
        changeDirButton.addActionListener(new ActionListener()
        {

            public void actionPerformed(ActionEvent e)
            {
                // The chooser opens at the application folder, not at the current reports path.
                String path = Application.GetApplicationFolder();
                JFileChooser jfc = new JFileChooser(path);
                jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                jfc.setFileHidingEnabled(true);

                int returnVal = jfc.showOpenDialog(ApplicationOption.this.getDialogParent());
                // Only cancel returns at once. Other results fall through to the null and
                // directory check, so the field changes only when a directory was picked.
                if (returnVal == JFileChooser.CANCEL_OPTION)
                    return;

                File f = jfc.getSelectedFile();
                if (f != null && f.isDirectory())
                {
                    reportsPathField.setText(f.getPath());
                }
            }
        });

        return reportsPathPanel;
    }

    /**
     * Holds the single exclude-zero checkbox; its value is compared and stored under
     * ExcludeZeroKey.
     */
    private JPanel createChartPanel()
    {
        JPanel resetPanel = new JPanel(new GridBagLayout());
        resetPanel.setBorder(BorderFactory.createEmptyBorder(2, 4,
                                                             0, 4));

        resetPanel.setBorder(BorderFactory.createTitledBorder(Message.Arg(
                resources, "pref.tab.chart")));

        excludeZeroCheckBox = new JCheckBox(Message.Arg(Application.getResources(), "exclude.linkcount.zero"));
        GridBagConstraints grid = new GridBagConstraints();

        grid.gridx = 0;
        grid.gridy = 0;
        grid.anchor = GridBagConstraints.NORTHWEST;
        grid.weightx = 1.0;
        grid.fill = GridBagConstraints.HORIZONTAL;
        resetPanel.add(excludeZeroCheckBox, grid);
        return resetPanel;
    }

    /**
     * Lays out the four rank color rows in two columns (10 and 8 on the left, 6 and 4 on the
     * right), with the foreground/background radio pair below them. Each rank color is kept in its
     * label, and the save methods read it from the label's foreground RGB.
     */
    private JPanel createRankColorPanel()
    {
        JPanel colorsPanel = new JPanel(new GridBagLayout());
        JPanel colorsSubPanel = new JPanel(new BorderLayout());
        JPanel rangeColorPanel = new JPanel(new GridLayout(1, 2));
        JLabel rankRange10Label = new JLabel(Message.Arg(resources, "rank.range10"));
        JLabel rankRange8Label = new JLabel(Message.Arg(resources, "rank.range8"));
        JLabel rankRange6Label = new JLabel(Message.Arg(resources, "rank.range6"));
        JLabel rankRange4Label = new JLabel(Message.Arg(resources, "rank.range4"));

        ButtonGroup okCancelButtonGroup = new ButtonGroup();

        rankColor10Label = new JLabel();
        rankColor8Label = new JLabel();
        rankColor6Label = new JLabel();
        rankColor4Label = new JLabel();

        colorBackRadio = new JRadioButton(Message.Arg(resources, "radio.color.back"));
        // choose color button 1
        JButton chooseColor10Button = new JButton(new ChooseColor(rankColor10Label));
        chooseColor10Button.setMargin(new Insets(2, 2, 2, 2));
        // choose color button 2
        JButton chooseColor8Button = new JButton(new ChooseColor(rankColor8Label));
        chooseColor8Button.setMargin(new Insets(2, 2, 2, 2));
        // choose color button 3
        JButton chooseColor6Button = new JButton(new ChooseColor(rankColor6Label));
        chooseColor6Button.setMargin(new Insets(2, 2, 2, 2));
        // choose color button 4
        JButton chooseColor4Button = new JButton(new ChooseColor(rankColor4Label));
        chooseColor4Button.setMargin(new Insets(2, 2, 2, 2));
        // Foreground starts selected; LoadSets then selects background when GetRankColorMode() is
        // true.
        colorForeRadio = new JRadioButton(Message.Arg(resources, "radio.color.fore"), true);
        okCancelButtonGroup.add(colorForeRadio);
        okCancelButtonGroup.add(colorBackRadio);

        GridBagConstraints grid = new GridBagConstraints();

        grid.gridx = 0;
        grid.gridy = 0;
        grid.insets = new Insets(2, 5, 2, 5);
        grid.anchor = GridBagConstraints.WEST;
        grid.fill = GridBagConstraints.NONE;
        grid.gridx = 0;
        grid.gridy = 0;
        colorsPanel.add(rankRange10Label, grid);
        grid.gridx = 1;
        colorsPanel.add(rankColor10Label, grid);
        grid.gridx = 2;
        colorsPanel.add(chooseColor10Button, grid);

        grid.gridx = 0;
        grid.gridy++;
        colorsPanel.add(rankRange8Label, grid);
        grid.gridx = 1;
        colorsPanel.add(rankColor8Label, grid);
        grid.gridx = 2;
        colorsPanel.add(chooseColor8Button, grid);

        rangeColorPanel.add(colorsPanel);
        // grid.gridy keeps counting in the new panel, so the 6 and 4 rows land at rows 2 and 3.
        // GridBagLayout gives the empty rows 0 and 1 no height, so both columns start at the top.
        colorsPanel = new JPanel(new GridBagLayout());
        grid.gridx = 0;
        grid.gridy++;
        colorsPanel.add(rankRange6Label, grid);
        grid.gridx = 1;
        colorsPanel.add(rankColor6Label, grid);
        grid.gridx = 2;
        colorsPanel.add(chooseColor6Button, grid);

        grid.gridx = 0;
        grid.gridy++;
        colorsPanel.add(rankRange4Label, grid);
        grid.gridx = 1;
        colorsPanel.add(rankColor4Label, grid);
        grid.gridx = 2;
        colorsPanel.add(chooseColor4Button, grid);
        rangeColorPanel.add(colorsPanel);

        // color button group
        JPanel colorButtonGroupPanel = new JPanel(new GridBagLayout());
        grid.gridx = 0;
        grid.gridy++;
        colorButtonGroupPanel.add(colorForeRadio, grid);
        grid.gridx = 1;
        colorButtonGroupPanel.add(colorBackRadio, grid);

        colorsSubPanel.setBorder(BorderFactory.createTitledBorder(Message.Arg(
                resources, "rank.color")));
        colorsSubPanel.add(colorButtonGroupPanel, BorderLayout.SOUTH);
        colorsSubPanel.add(rangeColorPanel, BorderLayout.CENTER);

        // add the empty space to the bottom/right
        grid.gridy++;
        grid.gridx = 0;
        grid.gridwidth = 3;
        grid.weightx = 1.0;
        // Glue with weightx 1.0 in a row below the radio buttons takes up the spare width, which
        // keeps the buttons at the left.
        colorButtonGroupPanel.add(Box.createGlue(), grid);

        return colorsSubPanel;
    }

    private JPanel createQualityRatioPanel()
    {
        JPanel qrPanel = new JPanel(new GridBagLayout());
        ButtonGroup buttonGroup = new ButtonGroup();
        // Starts with the page-rank ratio selected, which matches DefaultQualityRatio; LoadSets
        // then applies the stored value.
        prRatioRadio = new JRadioButton(Message.Arg(resources, "radio.ratio.pr"), true);
        alexaRatioRadio = new JRadioButton(Message.Arg(resources, "radio.ratio.alexa"));
        buttonGroup.add(prRatioRadio);
        buttonGroup.add(alexaRatioRadio);

        GridBagConstraints grid = new GridBagConstraints();

        grid.gridx = 0;
        grid.gridy = 0;
        grid.insets = new Insets(2, 5, 2, 5);
        grid.anchor = GridBagConstraints.WEST;
        grid.fill = GridBagConstraints.NONE;
        grid.gridx = 0;
        grid.gridy = 0;
        qrPanel.add(prRatioRadio, grid);
        grid.gridy = 1;
        qrPanel.add(alexaRatioRadio, grid);

        qrPanel.setBorder(BorderFactory.createTitledBorder(Message.Arg(
                resources, "ref.quality.ratio")));

        // add the empty space to the bottom/right
        grid.gridy++;
        grid.gridx = 0;
        grid.gridwidth = 3;
        grid.weightx = 1.0;
        // Glue takes up the spare width so that the two radio buttons stay at the left.
        qrPanel.add(Box.createGlue(), grid);

        return qrPanel;
    }

    /**
     * Opens the shared color dialog under the "AppOptionRankColor" name, starting from the given
     * color. ChooseColor treats a null result as no change.
     */
    private Color chooseColor(Color color)
    {
            return ColorChooser.showDialog(Message.Arg(resources,
                                              "keywords.choose.title"),
	        getDialogParent(), color, "AppOptionRankColor");

    }

    /**
     * Reads the same storage key as chooseProjectCheckBox; it is true when nothing has been stored
     * yet.
     */
    public static boolean ChooseProjectAtStartup()
    {
        return Application.GetApplicationStorage().getBoolean("ShowProjectChooser",
                                                       true);
    }

    /**
     * Writes the key that LoadSets reads into chooseProjectCheckBox, so the checkbox shows the new
     * value the next time the page is loaded.
     */
    public static void SetChooseProjectAtStartup(boolean value)
    {
        Application.GetApplicationStorage().putBoolean("ShowProjectChooser",
                                                  value);
    }

    /**
     * The action behind each "..." button: it opens the color dialog with the label's current
     * foreground and writes the chosen color back to that label.
     */
    class ChooseColor extends AbstractAction
    {
        private JLabel mComponent;

        /**
         * @param component JComponent The component whose color is changed by the
         * action
         */
        public ChooseColor(JLabel component)
        {
            this.mComponent = component;
            this.putValue(Action.NAME, "...");
            this.putValue(Action.SHORT_DESCRIPTION, Message.Arg(Application.getResources(),
                                                                "keywords.choose.title") + "...");
        }

        /**
         * On action.
         *
         * @param e ActionEvent The event that causes this action.
         */
        public void actionPerformed(ActionEvent e)
        {
            Color color = chooseColor(mComponent.getForeground());
            if (color != null)
                ColorLabelUtils.setColor(mComponent, color);
        }
    }

    /**
     * Built once and cached: the entries for the application, rank and quality-ratio help topics
     * are created on the first call, and later calls return the same set.
     */
    public ContextHelpSet GetContextHelp()
    {
        if (contextHelp != null)
            return contextHelp;

        contextHelp = new ContextHelpSet();
        contextHelp.add(ContextHelpFactory.create("app-sets-app",
                                                                   null));
        contextHelp.add(ContextHelpFactory.create("app-sets-rank",
                                                                   null));
        contextHelp.add(ContextHelpFactory.create("app-sets-qr",
                                                                   null));

        return contextHelp;
    }

    /**
     * cardPanel holds either dataFolderPanel or serverPanel at any time; SelectLocal swaps them.
     */
    private JPanel dataFolderPanel;
    private JPanel serverPanel;
    private JPanel cardPanel;
    private JTextField serverField;
    private JTextField portField;
    private JTextField dataFolderField;
    private JRadioButton localRadio;
    private JRadioButton remoteRadio;

    /**
     * Builds both the data-folder row and the server row but returns only cardPanel, which starts
     * with the data-folder row. serverPanel is placed only when SelectLocal(false) runs.
     */
    private JPanel createDataFolderPanel()
    {
        dataFolderPanel = new JPanel(new GridBagLayout());
        GridBagConstraints grid = new GridBagConstraints();

        grid.gridy = 0;
        grid.gridx = 0;
        grid.insets = new Insets(0, 0,
                                 0, 2);

        JLabel dataFolderLabel = new JLabel(Message.Arg(resources, "pref.tab.datadir"));
        dataFolderPanel.add(dataFolderLabel, grid);

        grid.gridx = 1;
        grid.gridwidth = 1;
        grid.weightx = 1.0;
        grid.insets = new Insets(0, 0,
                                 0, 0);
        grid.fill = GridBagConstraints.HORIZONTAL;
        dataFolderField = new JTextField(Application.GetApplicationFolder(),
                                         5);
        dataFolderField.setEditable(false);
        dataFolderPanel.add(dataFolderField, grid);

        JButton changeDirButton = new JButton(Message.Arg(resources, "pref.tab.changedir"));
        grid.gridx = 2;
        grid.weightx = 0;
        grid.weighty = 0;
        grid.anchor = GridBagConstraints.EAST;
        grid.insets = new Insets(0, 2, 0, 0);
        dataFolderPanel.add(changeDirButton, grid);
        changeDirButton.addActionListener(new ActionListener()
        {

            public void actionPerformed(ActionEvent e)
            {
                // The data folder cannot be changed while an update runs; the user is told why and
                // the chooser does not open.
                if (userInterface.IsUpdateRunning())
                {
                    JOptionPane.showMessageDialog(UserInterface.GetFrame(),
                                                  Message.Arg(resources, "datafolder.update.is.running"),
                                                  Message.Arg(resources, "warning"),
                                                  JOptionPane.ERROR_MESSAGE);
                    return;
                }

                String path = Application.GetApplicationFolder();
                JFileChooser jfc = new JFileChooser(path);
                jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                jfc.setFileHidingEnabled(true);

                int returnVal = jfc.showOpenDialog(UserInterface.GetFrame());
                if (returnVal == JFileChooser.CANCEL_OPTION)
                    return;

                File f = jfc.getSelectedFile();
                if (f == null || !f.isDirectory())
                    return;

                // check if user picked the data folder
                File appDB = new File(f, "application.db");
                if (f.getName().equals("data") && appDB.exists())
                    f = f.getParentFile();	//	automatically take parent


                // validation section
                boolean pathValid = true;
                boolean pathsDiffer = !FileUtils.isSamePath(f.getPath(), dataFolderField.getText());
                // Only a folder accepted by FileUtils.isValidFolder reaches the field; otherwise
                // the field keeps its old text and a warning is shown.
                if (!FileUtils.isValidFolder(f))
                {
                    String msg = Message.Arg(resources, "pref.tab.dir.path.invalid.text");
                    String ttl = Message.Arg(resources, "warning");
                    JOptionPane.showMessageDialog(preferencesDialog, msg, ttl,
                                                  JOptionPane.WARNING_MESSAGE);
                }
                else
                    dataFolderField.setText(f.getPath());
            }
        });

        serverPanel = new JPanel(new GridBagLayout());

        serverField = new JTextField();
        // The port is typed as free text and checked only later, by Validate.
        portField = new JTextField(5);
        GridBagConstraints grid2 = new GridBagConstraints();
        grid2.insets = new Insets(0, 0,
                                  0, 3);
        grid2.gridx = 0;
        grid2.gridy = 0;
        grid2.anchor = GridBagConstraints.WEST;
        grid2.weightx = 0;
        JLabel serverLabel = new JLabel(Message.Arg(AbstractApplication.getResources(), "reg.proxy.server"));
        serverPanel.add(serverLabel, grid2);
        grid2.gridx++;
        grid2.weightx = 1;
        grid2.fill = GridBagConstraints.HORIZONTAL;
        serverPanel.add(serverField, grid2);

        grid2.gridx++;
        grid2.weightx = 0;
        grid2.fill = GridBagConstraints.NONE;
        JLabel portLabel = new JLabel(Message.Arg(AbstractApplication.getResources(), "pref.tab.proxy.port"));
        serverPanel.add(portLabel, grid2);
        grid2.gridx++;
        serverPanel.add(portField, grid2);

        cardPanel = new JPanel(new BorderLayout());
        cardPanel.add(dataFolderPanel, BorderLayout.CENTER);

        GridBagConstraints grid3 = new GridBagConstraints();
        grid3.anchor = GridBagConstraints.WEST;
        grid3.insets = new Insets(0, 0,
                                  0, 3);
        serverPanel.setBorder(BorderFactory.createEmptyBorder(2, 0,
                                                              1, 0));
        return cardPanel;
    }

    /**
     * Removing a component that is not in cardPanel does nothing, so this works from either state.
     * Adding at CENTER replaces whatever was there. revalidate recomputes the layout so the
     * swapped row shows at its correct size.
     */
    public void SelectLocal(boolean isLocal)
    {
        if (isLocal)
        {
            cardPanel.remove(serverPanel);
            cardPanel.add(dataFolderPanel, BorderLayout.CENTER);
            cardPanel.revalidate();
            dataFolderPanel.repaint();
        }
        else
        {
            cardPanel.remove(dataFolderPanel);
            cardPanel.add(serverPanel, BorderLayout.CENTER);
            cardPanel.revalidate();
            serverPanel.repaint();
        }
    }

    /**
     * The help topic identifier for this preferences page.
     */
    public String GetHelpID()
    {
        return "prefapp";
    }
}
