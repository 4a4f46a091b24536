/*
 * Builds a project preferences wizard page covering search depth, report folder, an after-update
 * template button, advanced crawl options and reporting options. GetPanel builds the controls
 * once, loads them from the project database and wires listeners so that "use global" and "go all
 * the way" boxes enable or disable their dependent controls. IsReadyToFinish checks that both
 * depth fields hold integers. Finish writes every control back to the database and saves it once.
 * GetPanel must run before IsReadyToFinish or Finish, because both read controls that only
 * GetPanel creates.
 */
package com.evdevel.linkmanager.ui.wizard.project;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.LicenseManager;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.ui.DomainIcons;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.ui.TemplateSelectionDialog;
import com.evdevel.ui.contexthelp.ContextHelpFactory;
import com.evdevel.ui.contexthelp.ContextHelpSet;
import com.evdevel.ui.util.NumberTextField;
import com.evdevel.ui.wizard.WizardPage2;
import com.evdevel.util.Message;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ProjectPreferencesPage implements WizardPage2{

	/**
	 * The built page, cached by GetPanel; once set, later calls return the same controls without
	 * reloading.
	 */
	private JPanel panel;
	
	private Project project;
	
	/**
	 * Loaded once, when the class initialises, and used for most labels.
	 */
	private static final ResourceBundle bundle = Application.getResourceBundle();
	
	private JCheckBox excludeOnsiteLinksCheck; 
	
	private JCheckBox useGlobalDepthCheck;
	private JCheckBox useGlobalReportingCheck;
	private JCheckBox ignoreNonWebCheck;
	private JCheckBox assumeNonWebLinkCheck;
	private JCheckBox autoAddPagesCheck;
	
	private JTextField searchDepthField;
	private JCheckBox goAllTheWayCheck;
	
	private JTextField indexedSearchDepthField;
	private JCheckBox indexedGoAllTheWayCheck;
	
	private JTextField reportDirField;
	private JButton browseButton;
	private JCheckBox useReportGlobalPathCheck;
	
	/**
	 * Checking this box disables the spinner; the stored flag is its negation.
	 */
	private JCheckBox maxWorkersCheck;
	private JSpinner maxWorkersSpinner;
	
	/**
	 * These defaults are used when a key is absent on load, and for search depth also when Finish
	 * cannot parse a field.
	 */
	public static final boolean DEFAULT_USE_GLOBAL = true;
	public static final int DEFAULT_SEARCH_DEPTH = 40;
	public static final boolean DEFAULT_GO_ALL_THE_WAY = false;
	public static final boolean DEFAULT_EXCLUDE_ONSITE_LINKS = true;
	
	
	/**
	 * Keys into the project database; GetPanel and Finish must use the same keys. The three
	 * reporting flags use string literals instead of constants.
	 */
	public static final String KEY_USE_GLOBAL_REPORTING = "UseGlobalReportingSettings";
	public static final String KEY_SEARCH_DEPTH = "ProjectPreferences.SearchDepth";
	public static final String KEY_INDEXED_SEARCH_DEPTH = "ProjectPreferences.IndexedPagesSearchDepth";
	public static final String KEY_EXCLUDE_ONSITE_LINKS = "ProjectPreferences.ExcludeOnsiteLinks";
	public static final String KEY_GO_ALL_THE_WAY = "ProjectPreferences.GoAllTheWay";
	public static final String KEY_INDEXED_GO_ALL_THE_WAY = "ProjectPreferences.IndexedPagesGoAllTheWay";
	public static final String KEY_USE_GLOBAL = "ProjectPreferences.UseGlobal";
	public static final String KEY_MAX_WORKERS_PER_DOMAIN = "ProjectPreferences.MaxWorkersPerDomain";
	public static final String KEY_USE_MAX_WORKERS_PER_DOMAIN = "ProjectPreferences.UseMaxWorkersPerDomain";

	public ProjectPreferencesPage(Project project){
		this.project = project;
	}

	@Override
	public Icon GetIcon() {
		return DomainIcons.projectIcon;
	};
	
	/**
	 * Changes the project that Finish writes to; a panel that is already built keeps the values it
	 * loaded from the earlier project.
	 */
	public void setProject(Project project) {
		this.project = project;
	}

	@Override
	public String GetDescription() {
		return null;
	}

	@Override
	public boolean IsReadyToFinish() {
		// Both depth fields must parse as int. Blank text, or anything Integer.parseInt rejects
		// (for example "12a" or " 12"), makes the page not ready, and GetNotReadyMssage then
		// supplies the warning text.
		try{
			Integer.parseInt(searchDepthField.getText());
			Integer.parseInt(indexedSearchDepthField.getText());
			return true;
		}catch(Exception ex){
		}
		return false;
	}

	@Override
	public Object GetNotReadyMssage() {
		return Message.Arg(bundle, "sd.number");
	}

	@Override
	public int GetNotReadyDialogType() {
		return 0;
	}

	@Override
	public String GetNotReadyMessageTitle() {
		return Message.Arg(bundle, "warning");
	}

	@Override
	public boolean Finish() {
		// With no project or database, nothing is stored, yet the page still reports success.
		if (project != null && project.getDatabase() != null) {
			project.getDatabase().setBoolean(KEY_USE_GLOBAL_REPORTING,
					useGlobalReportingCheck.isSelected());
			project.getDatabase().setBoolean("IgnoreNonWebExtension",
					ignoreNonWebCheck.isSelected());
			project.getDatabase().setBoolean("AssumeNonWebLink",
					assumeNonWebLinkCheck.isSelected());
			project.getDatabase().setBoolean("AutomaticAddNewLinks",
					autoAddPagesCheck.isSelected());
			project.getDatabase().setBoolean(KEY_EXCLUDE_ONSITE_LINKS, excludeOnsiteLinksCheck.isSelected());
			
			// The folder text comes from a read-only field, so it is the stored folder, the project
			// path or a folder picked with Browse.
			project.setReportsFolder(reportDirField.getText());
			project.setUseGlobalReportsFolder(useReportGlobalPathCheck.isSelected());
			
			project.getDatabase().setBoolean(KEY_GO_ALL_THE_WAY, goAllTheWayCheck.isSelected());
			project.getDatabase().setBoolean(KEY_INDEXED_GO_ALL_THE_WAY, indexedGoAllTheWayCheck.isSelected());
			
			// Stored inverted: a checked box is saved as false, and GetPanel negates it again on
			// load, so the box round-trips. The spinner value is saved even while the spinner is
			// disabled.
			project.getDatabase().setBoolean(KEY_USE_MAX_WORKERS_PER_DOMAIN, !maxWorkersCheck.isSelected());
			project.getDatabase().setInt(KEY_MAX_WORKERS_PER_DOMAIN, ((Number)maxWorkersSpinner.getValue()).intValue());
			
			// Example: "25" stores 25; "abc" fails to parse and stores DEFAULT_SEARCH_DEPTH (40);
			// blank text also stores 40, through the trim check below.
			int srcDepth = DEFAULT_SEARCH_DEPTH;
			try {
				srcDepth = Integer.parseInt(searchDepthField.getText());
			} catch (Exception e) {
				srcDepth = DEFAULT_SEARCH_DEPTH;
			}
			project.getDatabase().setInt(KEY_SEARCH_DEPTH, 
					searchDepthField.getText().trim().length() == 0 ? DEFAULT_SEARCH_DEPTH : srcDepth);
			
			// Same rule as the search depth, with the same default of 40.
			int indexedSrcDepth = DEFAULT_SEARCH_DEPTH;
			try {
				indexedSrcDepth = Integer.parseInt(indexedSearchDepthField.getText());
			} catch (Exception e) {
				indexedSrcDepth = DEFAULT_SEARCH_DEPTH;
			}
			project.getDatabase().setInt(KEY_INDEXED_SEARCH_DEPTH, 
					indexedSearchDepthField.getText().trim().length() == 0 ? DEFAULT_SEARCH_DEPTH : indexedSrcDepth);
			
			// Depth values are saved even when the global box is checked, so GetPanel still loads
			// them the next time.
			project.getDatabase().setBoolean(KEY_USE_GLOBAL, useGlobalDepthCheck.isSelected());
			
			// One save, after every value has been set.
			project.getDatabase().save();
		}
		return true;
	}

	@Override
	public void Initiate() {
	}

	@Override
	public JPanel GetPanel() {
		
		// Controls are built and loaded only on the first call.
		if (panel == null) {
			excludeOnsiteLinksCheck = new JCheckBox(Message.Arg(bundle, "pref.tab.exclude"));
			
			maxWorkersCheck = new JCheckBox(Message.Arg(bundle, "max.workers.prj"));
			// Set before the listener is attached and before the spinner exists, because the
			// listener touches the spinner; the spinner's enabled state is synced by hand once it
			// is created.
			maxWorkersCheck.setSelected(!project.getDatabase().getBoolean(KEY_USE_MAX_WORKERS_PER_DOMAIN, false));
			maxWorkersCheck.addChangeListener(new ChangeListener() {
				
				@Override
				public void stateChanged(ChangeEvent arg0) {
					maxWorkersSpinner.setEnabled(!maxWorkersCheck.isSelected());				
				}
			});
			
			int maxWorkers = project.getDatabase().getInt(KEY_MAX_WORKERS_PER_DOMAIN, 1);
			// SpinnerNumberModel accepts values from 1 to 100 in steps of 1; a stored value
			// outside that range makes the constructor throw IllegalArgumentException.
			maxWorkersSpinner = new JSpinner(new SpinnerNumberModel(
					maxWorkers, 1, 100, 1)); 
			maxWorkersSpinner.setEnabled(!maxWorkersCheck.isSelected());
			
			JLabel srcDepthLabel = new JLabel(Message.Arg(bundle, "pref.tab.srcdepth"));
			JLabel indexedSrcDepthLabel = new JLabel(Message.Arg(bundle, "pref.tab.srcdepth.index"));
			
			// This local shadows the panel field: inside this block, panel is the search-depth
			// grid, and the field receives mainPanel further down.
			JPanel panel = new JPanel( new GridBagLayout());
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.anchor = GridBagConstraints.WEST;
			constraints.insets = new Insets(3, 5, 3, 5);
			constraints.gridx = 0;
			constraints.gridy = 0;
			constraints.fill  = GridBagConstraints.NONE;
			
			useGlobalDepthCheck = new JCheckBox(Message.Arg(bundle, "use.global.depth"));
			panel.add(useGlobalDepthCheck, constraints);
			
			// Does nothing while global depth is checked, so it never re-enables a field that the
			// depth listener disabled.
			final ActionListener goAllListener = new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent arg0) {
					if (!useGlobalDepthCheck.isSelected())
						searchDepthField.setEnabled(!goAllTheWayCheck.isSelected());
					
				}
			};
			final ActionListener indexedGoAllListener = new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent arg0) {
					if (!useGlobalDepthCheck.isSelected())
						indexedSearchDepthField.setEnabled(!indexedGoAllTheWayCheck.isSelected());					
				}
			};
			// Enables or disables every depth control together, then re-runs both go-all listeners
			// so that a field whose go-all box is checked stays disabled. Example: with global
			// unchecked and go-all checked, this enables the field and the go-all listener then
			// disables it again. All three listeners ignore their event, so they can be called
			// with null.
			final ActionListener depthListener = new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent arg0) {
					searchDepthField.setEnabled(!useGlobalDepthCheck.isSelected());
					goAllTheWayCheck.setEnabled(!useGlobalDepthCheck.isSelected());
					indexedGoAllTheWayCheck.setEnabled(!useGlobalDepthCheck.isSelected());
					indexedSearchDepthField.setEnabled(!useGlobalDepthCheck.isSelected());
					srcDepthLabel.setEnabled(!useGlobalDepthCheck.isSelected());
					indexedSrcDepthLabel.setEnabled(!useGlobalDepthCheck.isSelected());
					
					goAllListener.actionPerformed(null);
					indexedGoAllListener.actionPerformed(null);
				}
			};
			// Action listeners fire on user clicks, not on setSelected, which is why GetPanel
			// calls depthListener itself after loading values.
			useGlobalDepthCheck.addActionListener(depthListener);
			
			constraints.gridy++;
			panel.add(srcDepthLabel, constraints);
			
			searchDepthField = new NumberTextField(3, 1000);
			constraints.gridx++;
			panel.add(searchDepthField, constraints);
			
			goAllTheWayCheck = new JCheckBox(Message.Arg(bundle, "pref.tab.performance.getall"));
			constraints.gridx++;
			panel.add(goAllTheWayCheck, constraints);
			constraints.gridx = 0;
			
			goAllTheWayCheck.addActionListener(goAllListener);

			constraints.gridwidth = 1;
			constraints.gridy++;
			constraints.gridx = 0;
			constraints.weightx = 0;
			constraints.fill = GridBagConstraints.NONE;
			panel.add(indexedSrcDepthLabel, constraints);
			
			indexedSearchDepthField = new NumberTextField(3, 1000);
			constraints.gridx++;
			panel.add(indexedSearchDepthField, constraints);
			
			indexedGoAllTheWayCheck = new JCheckBox(Message.Arg(bundle, "pref.tab.performance.getall"));
			constraints.gridx++;
			panel.add(indexedGoAllTheWayCheck, constraints);
			indexedGoAllTheWayCheck.addActionListener(indexedGoAllListener);
			
			constraints.gridy++;
			constraints.gridx = 0;
			// This glue row spans all three columns and takes the spare width, keeping the
			// controls to the left.
			constraints.gridwidth = 3;
			constraints.weightx = 1;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			panel.add(Box.createGlue(),constraints);

			
			JPanel mainPanel = new JPanel(new GridBagLayout());
			GridBagConstraints mc = new GridBagConstraints();
			mc.gridx = 0;
			mc.gridy = 0;
			mc.weightx = 1;
			mc.fill = GridBagConstraints.HORIZONTAL;
			// This title is replaced further down by the search.depth title.
			panel.setBorder(BorderFactory.createTitledBorder(Message.Arg(bundle, "pref.tab.srcdepth")));
			mainPanel.add(panel,mc);
			mc.gridy++;
			// Also creates reportDirField, browseButton and useReportGlobalPathCheck, which Finish
			// reads.
			mainPanel.add(createReportLocationPanel(), mc);
			
			mc.gridy++;
			GridBagConstraints advCon = new GridBagConstraints();
			advCon.anchor = GridBagConstraints.NORTHWEST;
			advCon.insets = new Insets(0, 5, 0, 5);
			advCon.gridx = 0;
			advCon.gridy = 0;
			advCon.fill = GridBagConstraints.NONE;
			JPanel advPanel = new JPanel(new GridBagLayout());
			advPanel.setBorder(BorderFactory.createTitledBorder(Message.Arg(bundle, "adv.pref")));
			
			advCon.gridx = 0;
			advCon.gridy++;
			advPanel.add(excludeOnsiteLinksCheck, advCon);
			
			JPanel p = new JPanel (new FlowLayout(FlowLayout.LEFT, 0, 0));
			p.add(maxWorkersCheck);
			p.add(Box.createHorizontalStrut(3));
			p.add(maxWorkersSpinner);
			
			advCon.gridy++;
			advPanel.add(p, advCon);

			advCon.fill = GridBagConstraints.BOTH;
			advCon.weightx = 1;
			advCon.weighty = 1;
			advCon.gridy++;
			advPanel.add(Box.createGlue(), advCon);
			
			useGlobalReportingCheck = new JCheckBox(
					UserInterface.getMessage("use.global.reporting"));
			ignoreNonWebCheck = new JCheckBox(
					UserInterface.getMessage("ignore.non.web"));
			assumeNonWebLinkCheck = new JCheckBox(
					UserInterface.getMessage("assume.nonweb.link"));
			autoAddPagesCheck = new JCheckBox(
					UserInterface.getMessage("auto.add.pages"));
			// indent the dependent options
			ignoreNonWebCheck.setBorder(BorderFactory
					.createCompoundBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0),
							ignoreNonWebCheck.getBorder()));
			assumeNonWebLinkCheck.setBorder(BorderFactory
					.createCompoundBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0), 
							assumeNonWebLinkCheck.getBorder()));
			autoAddPagesCheck.setBorder(BorderFactory
					.createCompoundBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0), 
							autoAddPagesCheck.getBorder()));

			// A change listener fires when setSelected alters the state. Attaching it before the
			// load lets a loaded true disable the three dependent boxes; a loaded false fires
			// nothing and leaves them enabled, which already matches.
			useGlobalReportingCheck.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent arg0) {
					ignoreNonWebCheck.setEnabled(
							!useGlobalReportingCheck.isSelected());
					assumeNonWebLinkCheck.setEnabled(
							!useGlobalReportingCheck.isSelected());
					autoAddPagesCheck.setEnabled(
							!useGlobalReportingCheck.isSelected());
				}
			});

			useGlobalReportingCheck.setSelected(project.getDatabase()
					.getBoolean(KEY_USE_GLOBAL_REPORTING, true));
			ignoreNonWebCheck
					.setSelected(project.getDatabase().getBoolean("IgnoreNonWebExtension", true));
			assumeNonWebLinkCheck
					.setSelected(project.getDatabase().getBoolean("AssumeNonWebLink", false));
			autoAddPagesCheck
					.setSelected(project.getDatabase().getBoolean("AutomaticAddNewLinks", false));

			JPanel reportingOptionPanel = new JPanel(new GridBagLayout());
			reportingOptionPanel.setBorder(BorderFactory
					.createTitledBorder(UserInterface.getMessage("option.reporting")));
			GridBagConstraints rc = new GridBagConstraints();
			rc.weightx = 1;
			rc.fill = GridBagConstraints.HORIZONTAL;
			rc.gridy = 0;
			rc.gridx = 0;
			reportingOptionPanel.add(useGlobalReportingCheck, rc);
			rc.gridy++;
			reportingOptionPanel.add(ignoreNonWebCheck, rc);
			rc.gridy++;
			reportingOptionPanel.add(assumeNonWebLinkCheck, rc);
			rc.gridy++;
			reportingOptionPanel.add(autoAddPagesCheck, rc);
			rc.gridy++;
			
			JLabel afterUpdateLabel = new JLabel(Message.Arg(bundle, "afterupdate.text"));
			JLabel afterUpdateLabel2 = new JLabel(Message.Arg(bundle, "afterupdate.text2"));
			
			JButton b = new JButton(Message.Arg(bundle, "choosetemplates.title") + "...");
			b.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent arg0) {
					// Below the professional license level, only a notice is shown; otherwise the
					// template dialog opens, editable only if the project allows edits.
					if(!LicenseManager.isProfessionalOrHigher())
					{
						UserInterface.DisplayFeatureNotAvailableMessage();
						return;
					}
					
					new TemplateSelectionDialog(UserInterface.GetFrame(), project, project.canEdit());
				}
			});
			
			JPanel afterUpdatePanel = new JPanel(new GridBagLayout());
			afterUpdatePanel.setBorder(new TitledBorder(Message.Arg(bundle, "pref.tab.update")));
			GridBagConstraints afterUpdateConstraints = new GridBagConstraints();
			afterUpdateConstraints.anchor = GridBagConstraints.WEST;
			afterUpdateConstraints.fill = GridBagConstraints.NONE;
			afterUpdateConstraints.insets = new Insets(2,2,2,2);
			afterUpdateConstraints.gridx = 0;
			afterUpdateConstraints.gridy = 0;
			
			afterUpdatePanel.add(afterUpdateLabel, afterUpdateConstraints);
			afterUpdateConstraints.gridy++;
			afterUpdatePanel.add(afterUpdateLabel2, afterUpdateConstraints);
			afterUpdateConstraints.gridy++;
			afterUpdatePanel.add(b, afterUpdateConstraints);
			afterUpdateConstraints.gridy++;
			afterUpdateConstraints.weightx = 1;
			afterUpdateConstraints.fill = GridBagConstraints.HORIZONTAL;
			afterUpdatePanel.add(Box.createGlue(), afterUpdateConstraints);
			
			mainPanel.add(afterUpdatePanel, mc);
			mc.gridy++;
			mainPanel.add(advPanel, mc);
			mc.gridy++;
			mainPanel.add(reportingOptionPanel, mc);
			mc.gridy++;
			mc.weighty = 1;
			mc.fill = GridBagConstraints.BOTH;
			mainPanel.add(Box.createGlue(), mc);
			
			// These run before any values are loaded; the depthListener calls after loading apply
			// the final enabled state.
			goAllListener.actionPerformed(null);
			indexedGoAllListener.actionPerformed(null);
			depthListener.actionPerformed(null);
			
			panel.setBorder(BorderFactory.createTitledBorder(Message.Arg(Application.getResourceBundle(), "search.depth")));
			
			this.panel = mainPanel;
			
			// With no project, the depth and exclusion controls take the class defaults; otherwise
			// each is read from the project database, with the same defaults as fallback.
			if (project == null){
				excludeOnsiteLinksCheck.setSelected(DEFAULT_EXCLUDE_ONSITE_LINKS);
				searchDepthField.setText(Integer.toString(DEFAULT_SEARCH_DEPTH));
				indexedSearchDepthField.setText(Integer.toString(DEFAULT_SEARCH_DEPTH));
				goAllTheWayCheck.setSelected(DEFAULT_GO_ALL_THE_WAY);
				indexedGoAllTheWayCheck.setSelected(DEFAULT_GO_ALL_THE_WAY);
				useGlobalDepthCheck.setSelected(DEFAULT_USE_GLOBAL);
				depthListener.actionPerformed(null);
			}else{
				excludeOnsiteLinksCheck.setSelected(
						project.getDatabase().getBoolean(KEY_EXCLUDE_ONSITE_LINKS, DEFAULT_EXCLUDE_ONSITE_LINKS));
				searchDepthField.setText(
						Integer.toString(project.getDatabase().getInt(KEY_SEARCH_DEPTH, DEFAULT_SEARCH_DEPTH)));
				indexedSearchDepthField.setText(
						Integer.toString(project.getDatabase().getInt(KEY_INDEXED_SEARCH_DEPTH, DEFAULT_SEARCH_DEPTH)));
				goAllTheWayCheck.setSelected(project.getDatabase().getBoolean(KEY_GO_ALL_THE_WAY, DEFAULT_GO_ALL_THE_WAY));
				indexedGoAllTheWayCheck.setSelected(project.getDatabase().getBoolean(KEY_INDEXED_GO_ALL_THE_WAY, DEFAULT_GO_ALL_THE_WAY));
				useGlobalDepthCheck.setSelected(project.getDatabase().getBoolean(KEY_USE_GLOBAL, DEFAULT_USE_GLOBAL));
				depthListener.actionPerformed(null);
			}
		}
		
		return panel;
	}

	@Override
	public String GetTabTitle() {
		return Message.Arg(Application.getResourceBundle(), "project.prefs");
	}

	@Override
	public String GetHelpID() {
		return "projectprefs";
	}

	@Override
	public boolean IsActive() {
		return true;
	}

	@Override
	public void SetActive(boolean arg0) {
	}
	
	private ContextHelpSet contextHelp;

	@Override
	public ContextHelpSet GetContextHelp() {
		// Built on the first request and then cached: one general help entry followed by one per
		// section.
		if (contextHelp == null) {
			
			contextHelp = new ContextHelpSet();
			
			contextHelp.add(
					ContextHelpFactory.create("project-settings-preferences", null));
			contextHelp.add(ContextHelpFactory
					.create("project-settings-preferences-sd", null));

			contextHelp.add(ContextHelpFactory
					.create("project-settings-preferences-rep", null));
			
			contextHelp.add(ContextHelpFactory
					.create("project-settings-upd", null));
			contextHelp.add(ContextHelpFactory
					.create("project-settings-adv", null));
		}
		return contextHelp;
	}
	
	/**
	 * Builds the folder row: a read-only field that starts with the project path, a Browse button,
	 * and a description line below.
	 */
	private Component createReportDirectoryPanel(){
		
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.anchor = GridBagConstraints.WEST;
		constraints.insets = new Insets(3, 5, 3, 5);
		constraints.fill  = GridBagConstraints.NONE;
		constraints.gridy = 0;
        constraints.gridx = 0;

        reportDirField = new JTextField();
        browseButton = new JButton(Message.Arg(bundle , "pref.tab.reportdirbrowse"));
        // Read-only, so the text changes only through Browse or updateReportDirectoryState.
        reportDirField.setEditable(false);
        reportDirField.setText(project.getProjectPath());
        reportDirField.setToolTipText(project.getProjectPath());
		panel.add(new JLabel (Message.Arg(bundle, "pref.tab.saveto")),constraints );
		browseButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// The chooser opens at the folder currently shown; cancelling leaves the field and
				// its tooltip unchanged.
				JFileChooser dialog = new JFileChooser(new File(
						reportDirField.getText()));
				dialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

				if (dialog.showOpenDialog(UserInterface.GetFrame()) != JFileChooser.APPROVE_OPTION)
					return;
				reportDirField.setText(dialog.getSelectedFile()
						.getAbsolutePath());
				reportDirField.setToolTipText(dialog.getSelectedFile()
						.getAbsolutePath());
			}
		});
		
		constraints.gridx++;
		// weightx is saved and restored so that only the text field stretches horizontally.
		double weightx = constraints.weightx;
		constraints.weightx = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		panel.add(reportDirField, constraints);
		constraints.weightx = weightx;
		
		constraints.gridx++;		
		constraints.fill  = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.EAST;
		panel.add(browseButton,constraints);		
		
		constraints.gridwidth = 3;
		constraints.gridx = 0;
		constraints.gridy++;
		constraints.weightx = 1;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		panel.add(new JLabel (Message.Arg(bundle, "rep.folder.desc")),constraints );
		
		constraints.weightx = weightx;
		
		return panel;
	}

	/**
	 * Runs on every toggle of the global-path box and resets the field to the stored report folder,
	 * or to the project path when none is stored, dropping any folder picked with Browse.
	 */
	private void updateReportDirectoryState() {
		boolean useGlobal = useReportGlobalPathCheck.isSelected();
		// Browse is disabled while the global path is chosen, but the field is still filled with
		// the project's folder.
		browseButton.setEnabled(!useGlobal);

		String proposedPath = project.getDatabase().getString("ReportsSaveFolder", null);
		if (proposedPath == null || proposedPath.isEmpty())
			proposedPath = project.getProjectPath();
		reportDirField.setText(proposedPath);
	}
	
	private Component createReportLocationPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(BorderFactory.createTitledBorder(Message.Arg(bundle, "report.location.pref")));
		
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.anchor = GridBagConstraints.WEST;
		constraints.insets = new Insets(3, 5, 3, 5);
		constraints.fill = GridBagConstraints.NONE;
		constraints.gridy = 0;
		constraints.gridx = 0;

		useReportGlobalPathCheck = new JCheckBox(Message.Arg(bundle, "use.report.global.path"));
		useReportGlobalPathCheck.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent arg0) {
				updateReportDirectoryState();
			}
		});
		// setSelected does not fire the action listener, so updateReportDirectoryState does not
		// run before createReportDirectoryPanel has made the field and the button it uses.
		useReportGlobalPathCheck.setSelected(project.isUseGlobalReportsFolder());
		
		panel.add(useReportGlobalPathCheck, constraints);
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 2;
		constraints.gridy++;
		panel.add(createReportDirectoryPanel(), constraints);
		
		// Must come after createReportDirectoryPanel, which creates the field and button this call
		// updates.
		updateReportDirectoryState();
		
		return panel;
	}

}
