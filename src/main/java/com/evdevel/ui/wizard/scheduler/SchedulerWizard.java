/*
 * Wizard that creates or edits a report schedule. The constructor picks its page sequence from
 * whether a schedule was passed in, that schedule's index and mapped type, and the application
 * type, and always ends with the frequency, reports and summary pages. Pages talk back through the
 * shared mode and branch values, initSchedule and applyTargetToSchedule, which build the schedule
 * and set its target project. onFinish saves the schedule to application storage.
 */
package com.evdevel.ui.wizard.scheduler;

import com.evdevel.AbstractApplication;
import com.evdevel.db.CachedDatabaseBase;
import com.evdevel.project.AbstractProject;
import com.evdevel.reporttemplate.SchedulerTemplate;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.resultset.ReportTemplatesResultSet;
import com.evdevel.scheduler.ReportSchedulerV1;
import com.evdevel.scheduler.TaskScheduler;
import com.evdevel.ui.SchedulerDialog;
import com.evdevel.ui.wizard.WizardPage;
import com.evdevel.ui.wizard.WizardPage2;
import com.evdevel.util.JulianDay;
import com.evdevel.util.SystemInfo;

import java.util.Vector;

public class SchedulerWizard extends WizardPage
{
	private int mode = 0;
	private int branch = 0;
	private SchedulerTemplate schedule;		
	private SelectTarget targetPage;
	private AbstractProject project;
	private SchedulerDialog dialog;
	private ProjectListPanel typePage;
	private SelectReports reportsPage;
	private SchedulerUpdatePage updatePage;
	private ReportTemplatesResultSet templates;
	private ProjectResultSet projects;	
	private JulianDay startDay;

	public SchedulerWizard(SchedulerTemplate schedule, AbstractProject project, SchedulerDialog dialog, JulianDay startDay)
	{
		super(null);
		this.startDay = startDay;
		this.project = project;
		this.schedule = schedule;
		this.dialog = dialog;
		
		// Application type 0 is passed to the project list page and also decides whether the
		// update page is left out.
		boolean loadLinkbuilderPages = AbstractApplication.GetApplicationType() == 0;
		
		Vector pagesVector = new Vector();
		
		if (this.schedule == null)
		{	
			pagesVector.add(new SelectAction(this));
			targetPage = new SelectTarget(this);
			pagesVector.add(targetPage);
			typePage = new ProjectListPanel(this, loadLinkbuilderPages);
			pagesVector.add(typePage);
		}
		else if (this.schedule != null && this.schedule.getIndex() == -1)
		{
			typePage = new ProjectListPanel(this, loadLinkbuilderPages);
			pagesVector.add(typePage);
		}
		// The update page is added only when the application type is not 0 and the schedule is
		// either new or has a mapped type other than 1 and 3.
		if (!loadLinkbuilderPages && (this.schedule == null || (this.schedule.getMappedType() != 1 && this.schedule.getMappedType() != 3)))
		{
			updatePage = new SchedulerUpdatePage(this);
			pagesVector.add(updatePage);
		}
		pagesVector.add(new ScheduleFrequencyPage(this));
		reportsPage = new SelectReports(this, this.project);
		pagesVector.add(reportsPage);
		// setMode dereferences reportsPage, so for an existing schedule it must run only after
		// that page exists. For example, an existing schedule with mapped type 0 turns the reports
		// page on.
		if (this.schedule != null)
		{
			int mappedType = this.schedule.getMappedType();
			setMode(mappedType);
		}

		pagesVector.add(new SchedulerSummaryPage(this));
		
		// Each collected page must implement WizardPage2, or the cast throws ClassCastException.
		WizardPage2[] wizardPages = new WizardPage2[pagesVector.size()];
		for (int i = 0; i<wizardPages.length; i++)
		{
			wizardPages[i] = (WizardPage2)pagesVector.get(i);
		}
		setPages(wizardPages);
	}

	/**
	 * Scans the installed pages and returns the first SelectReports found, or null.
	 */
	public SelectReports getReportsPage() {
		WizardPage2[] pages = getPages();
		for (int i = 0; i < pages.length; i++) {
			WizardPage2 page = pages[i];
			if (page instanceof SelectReports)
				return (SelectReports) page;
		}
		return null;
	}

	@Override
	public boolean canFinish() {
		return true;
	}

	@Override
	public boolean onFinish() 
	{
		schedule.setEnabled(true);
		if (schedule.getName() == null)
			schedule.setName(Long.toString(System.currentTimeMillis()));
		schedule.executeOn(AbstractApplication.GetApplicationStorage());
		if (dialog != null)
			dialog.refresh();
		return true;
	}

	@Override
	public String getFinishMessage() {
		return null;
	}

	public void setTypePageActive(boolean status)
	{
		if (typePage != null)
			typePage.SetActive(status);
	}

	
	/**
	 * Dereferences project, so a project must have been supplied. The start date is set only when
	 * a start day was given, and applyTargetToSchedule then replaces the -1 index according to the
	 * chosen branch.
	 */
	public void initSchedule()
	{
		//create a new schedule, apply wizard settings based on user choices		
		if (SystemInfo.isWindows())
		{
			schedule = new TaskScheduler(-1, project.getProjectId(), null, 
					getMode(), AbstractApplication.GetApplicationStorage());
			if (startDay!=null) 
				schedule.setStartDate(startDay.GetJulianDay());
		}
		else
		{
			schedule = new ReportSchedulerV1(-1, project.getProjectId(), null, 
					getMode(), AbstractApplication.GetApplicationStorage());
			if (startDay!=null) 
				schedule.setStartDate(startDay.GetJulianDay());
		}
				 

		applyTargetToSchedule();
		
	}
	
	public void applyTargetToSchedule()
	{
		// 0: this project, 1: project picked on the target page, 2: no specific project
		switch (getBranch())
		{
		case 0:
			schedule.setIndex(project.getProjectId());
			break;
		case 1:
			String selectedUrl = targetPage.getSelectedProjectName();
			int id = AbstractApplication.GetApplicationStorage().getProjectTable((CachedDatabaseBase) null).GetProjectId(selectedUrl);
			schedule.setIndex(id);
			break;
		case 2:
			schedule.setIndex(-1);
			break;
		}
		schedule.setSchedulerType(getMode());
	}
		
	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public boolean confirmOnCancel() {
		return false;
	}

	@Override
	public String getCancelMessage() {
		return null;
	}

	@Override
	public String getHeader() {
		return null;
	}

	@Override
	public int getFirstPageIndex() {
		return 0;
	}

	@Override
	public String getImagePath() {
		return "com/evdevel/ui/images/schwiz.png";
	}
	
	@Override
	public String getHelpID() {
		return "schedulerwizard";
	}

	/**
	 * The reports page is active unless the type is 1. The update page is toggled only under
	 * application type 1, where it is active only for type 0; under other types its state is left
	 * as it is.
	 */
	public void setMode(int type) 
	{
		reportsPage.SetActive(type != 1);
		boolean isLinkBuilderLite = AbstractApplication.GetApplicationType() == 1;
		if (isLinkBuilderLite && updatePage != null)
			updatePage.SetActive(isLinkBuilderLite && (type == 0));
		this.mode = type;
	}

	public int getMode() {
		return mode;
	}

	public void setBranch(int branch) {
		this.branch = branch;
	}

	public int getBranch() {
		return branch;
	}

	public AbstractProject getProject() {
		return project;
	}

	public SchedulerTemplate getSchedule() {
		return schedule;
	}

	public ReportTemplatesResultSet getTemplates() {
		return templates;
	}

	public void setTemplates(ReportTemplatesResultSet templates) {
		this.templates = templates;
	}

	public ProjectResultSet getProjects() {
		return projects;
	}

	public void setProjects(ProjectResultSet projects) {
		this.projects = projects;
	}
}
