/*
 * Fills the report wizard's destination and file-name panels from the ReportTemplate held as the
 * wizard context's settings, and keeps the shown output folder in step with that template.
 * Choosing a project path opens the project settings through a local ProjectSettings subclass.
 * That subclass reads the project's databases, builds the targets, search engines and preferences
 * pages, shows them on the event thread and then refreshes the path field.
 */
package com.evdevel.linkmanager.ui.wizard.report;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.linkmanager.ui.wizard.WizardDialog;
import com.evdevel.linkmanager.ui.wizard.project.ProjectPreferencesPage;
import com.evdevel.linkmanager.ui.wizard.project.ProjectSettings;
import com.evdevel.linkmanager.ui.wizard.project.SearchEnginesWizard;
import com.evdevel.linkmanager.ui.wizard.project.TargetsWizard;
import com.evdevel.project.AbstractProject;
import com.evdevel.ui.AbstractDestinationPanel;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.wizard.ReportWizardBase;
import com.evdevel.util.Message;
import com.evdevel.util.ReportHtmlBuilder;

import java.util.Vector;

import javax.swing.SwingUtilities;

public class ALMDestinationPanel extends AbstractDestinationPanel {




	public ALMDestinationPanel(AbstractProject project, AbstractUserInterface ui,
            ReportWizardBase wizard)
	{
		super(project,ui,wizard);
	}

	@Override
	public javax.swing.JPanel createReportPanel()
 {
		ReportTemplate template = (ReportTemplate)wizardContext.getSettings();

		templatePathPanel.SetUseTempletized(template.isSaveTempletized());

		useProjectPathCheckBox.setSelected(template.isUseProjectReportsPath());		
				
		// A null or blank title falls back to the localized default, so a title of three spaces
		// shows the "report.title" message.
		if (template.getTitle()==null || template.getTitle().trim().length()==0)
			reportTitleField.setText(UserInterface.getMessage("report.title"));
		else
			reportTitleField.setText(template.getTitle());
		
		// Sets the path field to the template's output folder before the remaining settings are
		// loaded.
		onPathChanged();

		loadSettings(template);
		
		return topPanel;
	}

	@Override
	public javax.swing.JPanel createSettingsPanel()
	{
		ReportTemplate template = (ReportTemplate)wizardContext.getSettings();		
		String customFileName = template.getCustomFileName();
		
		// A null or blank custom name falls back to the template name; this value is shown only
		// when default naming is off and neither the date nor the project is part of the name.
		if (customFileName==null || customFileName.trim().length()<=0 || template.isCustomHasDefaultName())
			customFileName = template.getTemplateName();
		
		if (!template.isCustomHasDefaultName())
		{
			// With the date or project part enabled, the field shows the bare template name rather
			// than the stored custom name; with default naming on, it shows the full name built by
			// ReportHtmlBuilder.
			if (template.isCustomHasDateInName() || template.isCustomHasProjectInName())			
				customNameField.setText(template.getTemplateName());
			else
			  customNameField.setText(customFileName);			
		}
		else
			customNameField.setText(ReportHtmlBuilder.buildReportFileName(template));

		hasDefaultNameCheckBox.setSelected(template.isCustomHasDefaultName());

		appendProjectCheckBox.setSelected(template.isCustomHasProjectInName());
		
		hasDateCheckBox.setSelected(template.isCustomHasDateInName());
		
		hasTimeCheckBox.setSelected(template.isCustomHasTimeInName());

		customNameField.setEditable(!hasDefaultNameCheckBox.isSelected());
		
		return reportNamePanel;
	}

	@Override
	protected void prepareProjectPath()
	{
		ProjectSettings prjSettings;
		
		// The cast is needed because TemplateProjectSettings takes the linkmanager Project; tab
		// index 2 is requested before actionPerformed is called with no event.
		prjSettings = new TemplateProjectSettings((Project)project);
		prjSettings.SetSelectedTab(2);				
		prjSettings.actionPerformed(null);
	}

	private class TemplateProjectSettings extends ProjectSettings
	{
		public TemplateProjectSettings(Project p)
		{
			super(p);			
		}
		
		@Override
		protected void DisplayProjectSettings()
		{
			// Databases are read into mTargetReader first, since the targets page is built from
			// its domains and its paths by domain.
			mProject.readDatabasesRetry(mTargetReader);
			
			final Vector wizards = new Vector();
			wizards.add(new TargetsWizard(mProject,
			                              mTargetReader.getDomains(), mTargetReader.getPathsByDomain()));
			wizards.add(new SearchEnginesWizard(mProject,false));
			wizards.add(new ProjectPreferencesPage(mProject));
			
			// The warning and the dialog are deferred to the Swing event thread; the page list is
			// final so the Runnable can use it.
			SwingUtilities.invokeLater(
				new Runnable() {
					public void run() {					
						if (!mProject.canEdit())
						{
							   javax.swing.JOptionPane.showMessageDialog(UserInterface.GetFrame(),
							                                             Message.Arg(AbstractApplication.ds(),"update.is.running.this.warning"),
							                                             Message.Arg(AbstractApplication.ds(),"warning"),
							                                             javax.swing.JOptionPane.WARNING_MESSAGE);
						}
						
						new WizardDialog(null,true,
                             wizards,Message.Arg(Application.ds(),"prj.settings"),false,
                             560,490,
                             mSelectedTab,
                             mProject.getHelpDialog(),
                             mProject.canEdit(),
                             "ShowProjectSettingsContextHelp");
						
						// Runs after the WizardDialog constructor returns, so the path field picks
						// up the template's output folder as it stands then.
						ALMDestinationPanel.this.onPathChanged();
					}
				});
		}
	}

	@Override
	public void onPathChanged()
	{
		 ReportTemplate template = (ReportTemplate) wizardContext.getSettings();

		 String s = template.getOutputFolder();

		 projectPathField.setText(s);
	}

}
