/*
 * Runs report templates for one project from the multiple-template dialog: createTemplate looks up
 * the project's stored report by template id and runs it on the project. canProceed decides
 * whether the dialog may go ahead.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.linkmanager.project.Project;
import com.evdevel.reporttemplate.AbstractReportTemplate;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.ui.AbstractMultipleReportTemplatesDialog;
import com.evdevel.ui.ReportUITemplate;

import java.util.Collection;

/**
 * Report templates selection dialog for a project.
 */
public class ProjectReportTemplatesDialog extends AbstractMultipleReportTemplatesDialog {

	private Project project;
	
	public ProjectReportTemplatesDialog (Collection templates, Project p) {
		super(templates, p);
		project = p;
 	}

	/**
	 * @see com.evdevel.ui.AbstractMultipleReportTemplatesDialog#createTemplate()
	 */
	@Override
	protected AbstractReportTemplate createTemplate(ReportUITemplate template, int reportType) {
		// A template id with no stored report yields null, and nothing is run.
		AbstractReportTemplate temp = project.getReport(template.GetId()); 
		if (temp == null) {
			return null;
		}
		
		// This is set on the stored report itself, before any copy is made.
		temp.setClientEmail(true);
		
		// Types 1 and 2 run a new ReportTemplate built from the stored one, with the duplicate
		// flag false or true. Any other type runs the stored report unchanged.
		switch (reportType) {
		case 1:
			temp = new ReportTemplate((ReportTemplate)temp);
			temp.setDuplicateFlag(false);
			break;

		case 2:
			temp = new ReportTemplate((ReportTemplate)temp);
			temp.setDuplicateFlag(true);
			break;

		default:
			break;
		}
		
		
		project.runReport(temp, true);
		return temp;
	}

    /*
     * @see com.evdevel.ui.AbstractMultipleReportTemplatesDialog#canProceed()
     */
    @Override
    protected boolean canProceed() {
        // Proceeding is refused while an update is running or once the project is inactive.
        if(project.checkUpdateRunning()){ // An update process is already running
            return false;
        }
    		
        if(!project.isActive()) // Project is no longer active
            return false;
        
        return true;
    }
}
