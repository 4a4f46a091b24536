/*
 * Builds the shared pages of a report wizard. An abstract wizard page holds the report template,
 * the project, its settings and the user interface, and four inner WizardPage2 pages use that
 * state: destination, finish, email and FTP. The destination page builds its panel once, on the
 * first GetPanel call. It creates the save-to, email and FTP checkboxes in outer fields, and the
 * email and FTP checkboxes switch the email and FTP pages on or off through syncPageActivation.
 * The code reads destinationPanel, emailPage and ftpPage without assigning them, so they must be
 * set before the destination panel is built.
 */
package com.evdevel.ui.wizard;

import com.evdevel.AbstractApplication;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectSettings2;
import com.evdevel.reporttemplate.AbstractReportTemplate;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.ui.AbstractDestinationPanel;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.AntialiasEditorPane;
import com.evdevel.ui.contexthelp.ContextHelpFactory;
import com.evdevel.ui.contexthelp.ContextHelpSet;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.FileUtils;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

import net.java.balloontip.BalloonTip;

/**
 * Abstract base wizard page for report creation. The inner pages reach its fields directly, and
 * subclasses supply initialization, the summary content and page-action handling.
 */
public abstract class ReportWizardBase extends WizardPage {

    /**
     * Only stored and returned here. Nothing in this class reads it.
     */
    private ProjectResultSet resultSet;

    /**
     * Report template: saveSettings and loadSettings copy checkbox state to and from it. It also
     * persists the destination page's more-options expanded flag.
     */
    protected AbstractReportTemplate settings;
    protected AbstractProject project;
    /**
     * Taken from project.getDatabase() once, in the constructor.
     */
    protected ProjectSettings2 projectConfig;

    protected AbstractUserInterface userInterface;

    /**
     * Created on the first DestinationPage.GetPanel call, so it is null until then.
     */
    protected JToggleButton moreOptionsToggle;
    private BalloonTip moreOptionsTip;

    /**
     * Created by DestinationPage.GetPanel. The email page's active state follows its selection
     * through syncPageActivation.
     */
    protected JCheckBox emailCheckBox;

    protected static final ResourceBundle bundle = AbstractApplication.getResourceBundle();
    /**
     * saveSettings and loadSettings use this without a null check, so it must exist before either
     * is called. optionCheckBox, by contrast, is optional.
     */
    protected JCheckBox separateCheckBox;
    protected JCheckBox secondaryCheckBox;
    protected JCheckBox archiveCheckBox;
    protected JCheckBox optionCheckBox;
    
    // settings for files FTP to server
    protected JCheckBox ftpCheckBox;
    /**
     * Enabled only while the FTP checkbox is selected, both at build time and on every FTP
     * checkbox click.
     */
    protected TempletizedPathPanel templatePathPanel;
    /**
     * Selecting it enables the destination panel's project-path and template controls, through the
     * listener from bindSaveToCheckBox.
     */
    protected JCheckBox saveToCheckBox;

    // subpages
    protected EmailPage emailPage;
    protected FtpPage ftpPage;
    
    // this panel handles the report destination on file system, FTP and email
    protected AbstractDestinationPanel destinationPanel;
    
    // this panel handles the report destination options on file system
    // must be initialized when the actual page is displayed.
    protected JPanel optionsPanel;

    /**
     * The project must be non-null, because its database settings are read immediately.
     */
    public ReportWizardBase(AbstractProject project,
                            AbstractUserInterface userInterface,
                            AbstractReportTemplate settings)
    {
        super(null);

        this.settings = settings;
        this.project = project;
        this.projectConfig = this.project.getDatabase();
        this.userInterface = userInterface;
    }

    public abstract void initialize();
    /**
     * FinishPage.GetPanel calls this just before getSummaryText, so a subclass can prepare state
     * the summary text depends on.
     */
    public abstract void buildSummaryPanel();
    /**
     * The returned string is displayed as HTML in the finish page's read-only editor pane.
     */
    protected abstract String getSummaryText();

    public abstract void onPageAction(int action);

    public AbstractReportTemplate getSettings() {
        return settings;
    }

    public AbstractProject getProject() {
        return project;
    }

    public ProjectResultSet getResultSet() {
        return resultSet;
    }

    public void setResultSet(ProjectResultSet projectResultSet) {
        this.resultSet = projectResultSet;
    }

    public AbstractUserInterface getUserInterface() {
        return userInterface;
    }

    /**
     * Returning true makes the destination page add a deploy button that opens a dialog built by
     * createDeployPanel.
     */
    protected boolean supportsTemplateDeploy() {
        return false;
    }

    @Override
    public String getIconPath() {
        return "com/evdevel/ui/images/new-report.png";
    }

    @Override
    public int getNotReadyDialogType() {
        return 2;
    }

    @Override
    public String getNotReadyMessage() {
        return Message.Arg(bundle,"new.report.name.none");
    }

    /**
     * Syncs the activation of the email and FTP pages
     * with the selected email and FTP checkboxes.
     */
    public void syncPageActivation() {
        // Both subpages are dereferenced. This runs when the destination panel is first built and
        // after each email or FTP checkbox click.
        emailPage.SetActive(emailCheckBox.isSelected());
        ftpPage.SetActive(ftpCheckBox.isSelected());        
    }

    @Override
    public String getNotReadyMessageTitle() {
        return Message.Arg(bundle,"warning");
    }

    /**
     * Removes every existing action listener first, so repeated calls leave exactly one listener
     * on the checkbox.
     */
    protected void bindSaveToCheckBox() {

        ActionListener[] listeners = saveToCheckBox.getActionListeners();
        for (int i = 0; i < listeners.length; i++) {
            saveToCheckBox.removeActionListener(listeners[i]);
        }

        saveToCheckBox.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        boolean isEnabled = saveToCheckBox.isSelected(); 
                        // Project path and template controls follow the checkbox. Unchecked means
                        // both are disabled.
                        destinationPanel.setProjectPathEnabled(isEnabled);
                        destinationPanel.setTemplateEnabled(isEnabled);
                    }
                }
        );
    }

    /**
     * Mirror of loadSettings. The zip flag is written only when the subclass created
     * optionCheckBox, and separateCheckBox drives the template's open flag.
     */
    protected void saveSettings() {
        if (optionCheckBox != null) {
            settings.setGenerateRankAsZip(optionCheckBox.isSelected());
        }

        settings.setOpen(separateCheckBox.isSelected());
    }

    protected void loadSettings() {
        if (optionCheckBox != null) {
            optionCheckBox.setSelected(settings.generateRankAsZip());
        }
        separateCheckBox.setSelected(settings.isOpen());
    }




    /**
     * Destination step. It is always active, builds its panel once and caches it, and checks the
     * report name and that at least one destination is chosen.
     */
    public class DestinationPage implements WizardPage2 {


        // Key used to remember whether the more options section is expanded
        protected static final String moreOptionsKey = "DestinationMoreOptionsExpanded";
        protected static final boolean expandedDefault = false;
        /**
         * Flipped on every toggle item event instead of being read from the toggle, so it stays
         * correct only while each click produces one item event.
         */
        private boolean moreOptionsExpanded;

        private ContextHelpSet contextHelp;
        private String emailKey;
        private String serverKey;

        /**
         * Set by IsReadyToFinish and returned by GetNotReadyMssage. It is null until the first
         * readiness check.
         */
        private String notReadyMessage;

        private JPanel panel;
        
        public Icon GetIcon() {
            return null;
        }


        /**
         * Both keys look up values in application storage, which checkEmailSettings reads.
         */
        public DestinationPage( String emailKey, String serverKey ) {
            this.serverKey = serverKey;
            this.emailKey = emailKey;
        }

        public boolean IsActive() {
            return true;
        }

        public void SetActive(boolean state) {
        }

        /**
         * The name check runs first. An invalid report name yields a message listing the invalid
         * characters, and no destination check happens.
         */
        public boolean IsReadyToFinish() {
            if (!FileUtils.isValidFileName(destinationPanel.getReportName())) {
                notReadyMessage = Message.Arg(bundle,"report.name.invalid", FileUtils.getInvalidCharacters());
                return false;
            }

            // Assigned before the destination checks, so a false result below reports the
            // missing-destination error.
            notReadyMessage = Message.Arg(bundle,"select.dest.error");

            if (saveToCheckBox.isSelected()) {
                return true;
            }
            // Example: save-to unchecked, email unchecked, FTP checked gives true. All three
            // unchecked gives false.
            return emailCheckBox.isSelected() || ftpCheckBox.isSelected();
        }

        public Object GetNotReadyMssage() {
            return notReadyMessage;
        }

        public int GetNotReadyDialogType() {
            return 2;
        }

        public String GetNotReadyMessageTitle() {
            return Message.Arg(bundle,"warning");
        }

        public boolean Finish() {
            return true;
        }

        public void Initiate() {
        }

        /**
         * Later calls return the cached panel and only reapply the more-options visibility, so the
         * checkboxes and listeners are created once.
         */
        public JPanel GetPanel() {

            // return the cached panel .if any
            if( panel != null ) {

                updateMoreOptionsVisibility();
                return panel;
            }


            // The destination panel is marked modified only on the first build.
            destinationPanel.setModified(true);
            panel = new JPanel(new GridBagLayout());
            JPanel optionsPanel = new JPanel(new GridBagLayout());

            GridBagConstraints c = new GridBagConstraints();


            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.HORIZONTAL;


            JPanel pathPanel = destinationPanel.getPathPanel();

            destinationPanel.setProjectPath( project.getProjectPath());



            c.gridx = 0;
            c.gridy = 0;

            // bindSaveToCheckBox must follow creation, because it attaches to whichever checkbox
            // the field currently holds.
            saveToCheckBox = new JCheckBox(Message.Arg(bundle, "pref.tab.saveto"));
            bindSaveToCheckBox();
            saveToCheckBox.setSelected(settings.isSave());
            // setSelected fires no action event, so the listener does not run here. The initial
            // project-path state is therefore applied explicitly.
            destinationPanel.setProjectPathEnabled( saveToCheckBox.isSelected());


            JPanel saveToPanel = new JPanel( new GridBagLayout());
            // Layout of row: saveToPanel at column 0 row 0, pathPanel at column 0 row 1, and the
            // more-options toggle at column 1 row 1.
            JPanel row = new JPanel( new GridBagLayout()) ;
            {
                JPanel p = saveToPanel;
                p.setBorder( BorderFactory.createEmptyBorder());

                GridBagConstraints gbc = new GridBagConstraints();
                gbc.anchor = GridBagConstraints.WEST;
                gbc.gridx = 0;
                gbc.gridy = 0;
                int fill = gbc.fill;
                gbc.weightx = 1;
                gbc.fill = GridBagConstraints.HORIZONTAL;
                row.add( p, gbc);
                gbc.fill = fill;


                gbc = new GridBagConstraints();
                gbc.gridx = 0;
                gbc.gridy = 0;
                gbc.weightx = 1;
                gbc.fill = GridBagConstraints.HORIZONTAL;
                p.add( saveToCheckBox, gbc);


                // The deploy button sits in the next column beside the checkbox, with no weight or
                // fill, so only the checkbox stretches.
                if( supportsTemplateDeploy() ) {
                    String text =
                            Message.Arg( bundle, "summary.template.deploy") + "..."
                            ;

                    JButton deployButton = new JButton( text);
                    deployButton.addActionListener(
                            new ActionListener() {
                                public void  actionPerformed(ActionEvent e) {
                                    // A new dialog is built on every click.
                                    EscapeDialog dlg = createDeployDialog();
                                    dlg.setVisible( true);
                                }
                            }
                    );

                    gbc.gridx++;
                    gbc.weightx = 0;
                    gbc.fill = GridBagConstraints.NONE;
                    p.add( deployButton, gbc);

                }
            }

            {
               JPanel p = row;
               GridBagConstraints gbc = new GridBagConstraints();
               gbc.anchor = GridBagConstraints.WEST;
               gbc.gridx = 0;
               gbc.gridy = 1;
               gbc.fill =  GridBagConstraints.HORIZONTAL;
               gbc.weightx = 1;
               p.add( pathPanel, gbc);
            }

            // the show more/less button
            {
                // Defaults to collapsed when the template holds no stored value.
                moreOptionsExpanded = settings.getBoolean( moreOptionsKey, expandedDefault);
                moreOptionsToggle = AbstractUserInterface.createArrowToggle( moreOptionsExpanded);
                moreOptionsToggle.addItemListener(
                    new ItemListener() {
                        public void itemStateChanged(ItemEvent e) {
                            moreOptionsExpanded = !moreOptionsExpanded;

                            // Visibility is updated before the new state is written to the
                            // template.
                            updateMoreOptionsVisibility();

                            // save the state
                            settings.putBoolean( moreOptionsKey, moreOptionsExpanded);
                        }
                    }
                );

                // The balloon tip is attached to the toggle and is shown only while the section is
                // collapsed.
                moreOptionsTip = AbstractUserInterface.createExpandBalloon( moreOptionsToggle);
                GridBagConstraints gbc = new GridBagConstraints();
                gbc.weightx = 0;
                gbc.gridx = 1;
                gbc.gridy = 1;
                gbc.fill = GridBagConstraints.NONE;
                gbc.anchor = GridBagConstraints.NORTHEAST;
                row.add( moreOptionsToggle, gbc);
            }


            c.weightx = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.anchor = GridBagConstraints.WEST;
            // The row goes at grid row 0 of the local options panel. Later rows advance c.gridy.
            optionsPanel.add( row, c);


            // build the panel with email settings options
            emailCheckBox = new JCheckBox( Message.Arg( bundle, "emails.email"));            
            ftpCheckBox = new JCheckBox( Message.Arg( bundle, "ftp.send"));

            templatePathPanel = new TempletizedPathPanel(ReportWizardBase.this,
                getSettings(), null, true);

            // checkEmailSettings can clear the checkbox before syncPageActivation runs. Incomplete
            // email preferences therefore leave the email page inactive.
            emailCheckBox.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        if (emailCheckBox.isSelected()) {
                            checkEmailSettings();
                        }
                        syncPageActivation();                        
                    }
                }
            );

            // Besides syncing pages, this enables the templatized path panel only while FTP is
            // chosen.
            ftpCheckBox.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        syncPageActivation();
                        templatePathPanel.SetEnabled(ftpCheckBox.isSelected());
                    }
                }
            );

            // setSelected fires no action events, so the sync and the enable call that the
            // listeners perform are repeated explicitly below.
            emailCheckBox.setSelected( settings.isEmail());
            ftpCheckBox.setSelected( settings.isUseFtp());
            templatePathPanel.SetUseTempletized( settings.isSaveTempletized());
            templatePathPanel.SetEnabled( ftpCheckBox.isSelected());
            syncPageActivation();

            c.gridy++;
            optionsPanel.add( emailCheckBox, c);

            c.gridy++;
            optionsPanel.add( ftpCheckBox, c);

            c.gridy++;
            optionsPanel.add( templatePathPanel, c);


            // build the panel with the report destination settings
            ReportWizardBase.this.optionsPanel = destinationPanel.createSettingsPanel();
               c.gridy++;
            // The 10-pixel top inset stays on c, so the vertical filler added next gets it too.
            c.insets = new Insets( 10, 0, 0, 0);
            optionsPanel.add( ReportWizardBase.this.optionsPanel, c);




            c.weightx = 1;
            c.gridy++;
            c.fill = GridBagConstraints.VERTICAL;
            c.weighty = 1;
            // The vertical filler takes the remaining height (weighty 1), keeping the rows above
            // pinned to the top.
            optionsPanel.add( Box.createVerticalBox(), c);

            optionsPanel.setBorder(
                BorderFactory.createTitledBorder(
                    Message.Arg( AbstractApplication.getResourceBundle(), "report.destination.settings")
                )
            );



            // Outer layout: the report panel spans the top row, and the titled options panel fills
            // all remaining space below it.
            c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1;
            c.anchor = GridBagConstraints.WEST;
            panel.add( destinationPanel.createReportPanel(), c);
            c.gridy++;
            c.fill = GridBagConstraints.BOTH;
            c.weighty = 1;
            panel.add( optionsPanel, c);

            // Passes whether the FTP page is active, or true when ftpPage is null. The returned
            // panel is discarded here.
            destinationPanel.getEmailPanel( ftpPage == null ? true : ftpPage.IsActive());

            // initialize the button state correctly
            updateMoreOptionsVisibility();

            return panel;
        }


        /**
         * Shows the optional destination controls only while expanded, and the balloon tip only
         * while collapsed. Here optionsPanel resolves to the outer field holding the settings
         * panel.
         */
        private void updateMoreOptionsVisibility() {

            destinationPanel.getUseProjectPathCheckBox().setVisible( moreOptionsExpanded);

            destinationPanel.getTemplatePanel().setVisible( moreOptionsExpanded);            
            emailCheckBox.setVisible( moreOptionsExpanded);
            ftpCheckBox.setVisible( moreOptionsExpanded);            
            templatePathPanel.setVisible( moreOptionsExpanded);
            optionsPanel.setVisible( moreOptionsExpanded);
            
            moreOptionsTip.setVisible( !moreOptionsExpanded);
        }


        private EscapeDialog createDeployDialog() {
            // The cast requires the wizard's dialog to be a JDialog.
            JDialog owner = (JDialog)getWizard().getDialog();
            EscapeDialog dlg = new EscapeDialog(owner, true);
            dlg.setTitle(
                    Message.Arg( bundle, "summary.template.deploy"));
            JPanel panel = createDeployPanel( dlg);
            dlg.setContentPane( panel);
            dlg.pack();
            dlg.setLocationRelativeTo( owner);
            return dlg;
        }


        /**
         * Returns null here. The deploy dialog's content pane comes from this method, so pages
         * returning true from supportsTemplateDeploy override it.
         */
        protected JPanel createDeployPanel(JDialog dlg) {
            return null;
        }
        

        protected boolean checkEmailSettings() {
            // Missing storage entries default to empty strings, so an absent value counts as
            // empty.
            String server = AbstractApplication.GetApplicationStorage().getString( serverKey, "");
            String email = AbstractApplication.GetApplicationStorage().getString( emailKey, "");

            // Evaluates as (checkbox selected and address empty) or server empty. An empty server
            // shows the warning even when the address is set.
            if ( emailCheckBox.isSelected() && email.length() == 0 || server.length() == 0) {

                String sMsg = Message.Arg(bundle,"emails.warning.text");
                String sTitle = Message.Arg(bundle,"warning");

                JOptionPane.showMessageDialog(
                    AbstractUserInterface.GetFrame(),
                    sMsg,
                    sTitle,
                    JOptionPane.WARNING_MESSAGE
                );

                userInterface.DisplayNewPreferences( 1);

                // disable the email report
                emailCheckBox.setSelected( false);
                return false;
            }

            return true;
        }

        public String GetTabTitle() {
            return "";
        }

        public String GetDescription() {
            return  Message.Arg(bundle,"select.rep.dest");
        }

        public String GetHelpID() {
            return "destination";
        }

        /**
         * Built once and cached. Entries are added in the order the destination controls appear.
         */
        public ContextHelpSet GetContextHelp() {

            if (contextHelp != null) {
                return contextHelp;
            }

            contextHelp = new ContextHelpSet();

            contextHelp.add(ContextHelpFactory.create("repwiz-dest", null));
            contextHelp.add(ContextHelpFactory.create("repwiz-dest-desc", null));

            contextHelp.add(ContextHelpFactory.create("repwiz-dest-savetofolder", null));
            contextHelp.add(ContextHelpFactory.create("repwiz-dest-createseparate", null));
            
            contextHelp.add(ContextHelpFactory.create("repwiz-dest-email", null));
            contextHelp.add(ContextHelpFactory.create("repwiz-dest-ftp", null));

            return contextHelp;
        }

    }



    /**
     * Final step. It is always active and ready, and rebuilds its panel on every GetPanel call.
     */
    public class FinishPage implements WizardPage2 {

        private JPanel panel;
        /**
         * Recreated on each GetPanel call, so any earlier selection is lost when the page is
         * rebuilt.
         */
        private JCheckBox generateCheckBox;
        private ContextHelpSet contextHelp;

        public Icon GetIcon() {
            return null;
        }

        public boolean IsActive() {
            return true;
        }

        public void SetActive(boolean state) {

        }

        public boolean IsReadyToFinish() {
            return true;
        }

        public Object GetNotReadyMssage() {
            return Message.Arg(bundle,"new.report.name.none");
        }

        public int GetNotReadyDialogType() {
            return 2;
        }

        public String GetNotReadyMessageTitle() {
            return Message.Arg(bundle,"warning");
        }

        public boolean Finish() {


            return true;
        }

        public void Initiate() {


        }

        /**
         * The summary is rebuilt on each call: buildSummaryPanel runs first, then getSummaryText
         * supplies the HTML.
         */
        public JPanel GetPanel() {            

            // container panel
            JPanel optionsPanel = new JPanel(new GridBagLayout());

            GridBagConstraints c = new GridBagConstraints();
            c.gridy = 0;
            c.gridx = 0;
            
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 2;

            // the panel with a summary of the report settings
            buildSummaryPanel();

            optionsPanel.add( createCheckBoxPanel(), c);


            panel = new JPanel(new BorderLayout(0, 5));
            panel.add( optionsPanel, BorderLayout.NORTH);
            
            panel.setBorder( BorderFactory.createEmptyBorder(4, 4, 4, 4));

            JEditorPane editorPane = new AntialiasEditorPane( "text/html", getSummaryText());
            editorPane.setEditable(false);

            JScrollPane scrollPane = new JScrollPane(editorPane);
            // A horizontal scrollbar is always shown, so wide HTML scrolls instead of being
            // clipped.
            scrollPane.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);

            panel.add( scrollPane, BorderLayout.CENTER);

            return panel;
        }

        /**
         * Creates the panel with the checkboxes on the
         * finish page
         * @return the created panel
         */
        protected JPanel createCheckBoxPanel() {

            JPanel optionsPanel = new JPanel( new GridBagLayout());

            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;

            c.anchor = GridBagConstraints.WEST;
            c.weightx = 2;

            // generate the report on finish
            generateCheckBox = new JCheckBox( Message.Arg(bundle, "gen.finish"));
            optionsPanel.add( generateCheckBox, c);
            c.gridy++;            
            
            return optionsPanel;
        }

        

        public String GetTabTitle() {
            return "";
        }

        public String GetDescription() {
            return  Message.Arg(bundle,"finish.report.wiz");
        }

        public String GetHelpID() {
            return "summary";
        }

        /**
         * Returns false until the panel has been built at least once.
         */
        public boolean isGenerateSelected() {
            if (generateCheckBox != null) {
                return generateCheckBox.isSelected();
            } else {
                return false;
            }
        }

        public ContextHelpSet GetContextHelp() {

            if (contextHelp != null) {
                return contextHelp;
            }

            contextHelp = new ContextHelpSet();

            contextHelp.add(ContextHelpFactory.create("repwiz-finish", null));
            contextHelp.add(ContextHelpFactory.create("repwiz-finish-generate", null));

            return contextHelp;
        }

    }


    /**
     * The wizard's email page
     */
    public class EmailPage implements WizardPage2 {

        private boolean emailActive = false;
        private ContextHelpSet contextHelp;

        public Icon GetIcon() {
            return null;
        }

        public boolean IsActive() {
            return emailActive;
        }

        public void SetActive(boolean state ) {
            emailActive = state;
        }

        public boolean IsReadyToFinish() {
            // Zero recipients makes this page block finishing with the email-not-selected message.
            return destinationPanel.getEmailCount() > 0;
        }

        public Object GetNotReadyMssage() {
            return Message.Arg(bundle,"email.not.selected");
        }

        public int GetNotReadyDialogType() {
            return 2;
        }

        public String GetNotReadyMessageTitle() {
            return Message.Arg(bundle,"warning");
        }

        public boolean Finish() {

            return true;
        }

        public void Initiate() {

        }

        public JPanel GetPanel() {

            // build the mail recipients panel
            JPanel panel = new JPanel(new BorderLayout());
            panel.setBorder( BorderFactory.createEmptyBorder(4, 4, 4, 4));

            // Wraps the destination panel's email panel in a new bordered panel on each call. The
            // FTP page's active state is passed through, or true when ftpPage is null.
            panel.add(
                destinationPanel.getEmailPanel( ftpPage == null ? true : ftpPage.IsActive()),
                BorderLayout.CENTER
            );

            return panel;
        }

       

        public String GetTabTitle() {
            return "";
        }

        public String GetDescription() {
            return  Message.Arg(bundle,"dest.email.desc");
        }

        public String GetHelpID() {
            return "destination";
        }

        public ContextHelpSet GetContextHelp() {

            if (contextHelp != null) {
                return contextHelp;
            }

            contextHelp = new ContextHelpSet();

            contextHelp.add(ContextHelpFactory.create("repwiz-email-sendzip", null));
            contextHelp.add(ContextHelpFactory.create("repwiz-email-notifyupload", null));
            contextHelp.add(ContextHelpFactory.create("repwiz-email-ask", null));
            contextHelp.add(ContextHelpFactory.create("repwiz-email-address", null));
            contextHelp.add(ContextHelpFactory.create("repwiz-email-set", null));
            
            return contextHelp;
        }
    }


    /**
     * Active only while the FTP checkbox is selected. Ready only when the destination panel
     * reports at least one FTP entry.
     */
    public class FtpPage implements WizardPage2 {

        private boolean ftpActive = false;
        private ContextHelpSet contextHelp;

        public Icon GetIcon() {
            return null;
        }

        public boolean IsActive() {

            return ftpActive;
        }

        public void SetActive( boolean state ) {
            ftpActive = state;
        }


        public boolean IsReadyToFinish() {
            return destinationPanel.getFtpCount() > 0;
        }

        public Object GetNotReadyMssage() {
            return Message.Arg(bundle,"ftp.not.selected");
        }

        public int GetNotReadyDialogType() {
            return 2;
        }

        public String GetNotReadyMessageTitle() {
            return Message.Arg(bundle,"warning");
        }

        public boolean Finish() {

            return true;
        }

        public void Initiate() {

        }

        public JPanel GetPanel() {

            // build the ftp's panel
            JPanel panel = new JPanel(new BorderLayout());
            panel.setBorder( BorderFactory.createEmptyBorder(4, 4, 4, 4));

            // Shows the destination panel's project-path panel, in a new bordered wrapper on each
            // call.
            panel.add( destinationPanel.getProjectPathPanel(), BorderLayout.CENTER);

            return panel;
        }

       
        public String GetTabTitle() {
            return "";
        }

        public String GetDescription() {
            return  Message.Arg(bundle,"dest.ftp.desc");
        }

        public String GetHelpID() {
            return "destination";
        }

        public ContextHelpSet GetContextHelp() {

            if (contextHelp != null) {
                return contextHelp;
            }

            contextHelp = new ContextHelpSet();

            contextHelp.add(ContextHelpFactory.create("repwiz-ftp", null));            
            
            return contextHelp;
        }
    }




}
