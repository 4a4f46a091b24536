package com.evdevel.reports;

import com.evdevel.AbstractApplication;
import com.evdevel.db.CachedDatabaseBase;
import com.evdevel.project.AbstractProject;
import com.evdevel.reporttemplate.AbstractReportTemplate;

import java.io.File;
import java.util.Collection;
import java.util.logging.Level;

/**
 * A report of a project made from one report template and written to one file. The task that
 * generates it asks it for its writer and its sections (see ReportGenerateTask); the report keeps
 * the outcome of the generation.
 *
 * The reports name their sections in several ways; each name below hands on to the next name for
 * the same section, so a report that implements one of them answers to all; the last one gives
 * the default.
 */
public abstract class PrintableReport
{
	private AbstractProject project;
	private AbstractReportTemplate template;
	/** True when the report is made for the user (dialogs may be shown). */
	private boolean interactive;

	private ReportStateListener stateListener;
	private boolean generating;
	private boolean success;
	private String error;
	private boolean released;
	/** The sections handed out in this generation, and the rows among them. */
	private int sectionCount;
	private int rowIndex;

	public PrintableReport(AbstractProject project, AbstractReportTemplate template, boolean interactive)
	{
		this.project = project;
		this.template = template;
		this.interactive = interactive;
	}

	public AbstractProject getProject()
	{
		return project;
	}

	public AbstractReportTemplate getTemplate()
	{
		return template;
	}

	public AbstractReportTemplate getReportTemplate()
	{
		return template;
	}

	/** The template the report is made from. */
	public AbstractReportTemplate getDefinition()
	{
		return template;
	}

	/** The project whose name and dates head the report. */
	public AbstractProject getHeaderInfo()
	{
		return project;
	}

	public boolean isInteractive()
	{
		return interactive;
	}

	/** The report's id: the id of its template. */
	public Integer getId()
	{
		return Integer.valueOf(template.getId());
	}

	public Integer getReportId()
	{
		return getId();
	}

	/** The file the report is written to. */
	public String getOutputFile()
	{
		String path = template.getTemplateFile();
		File folder = new File(path).getParentFile();
		if (folder != null && !folder.exists())
			folder.mkdirs();
		return path;
	}

	public String getOutputFileName()
	{
		return getOutputFile();
	}

	public String getOutputPath()
	{
		return getOutputFile();
	}

	public void setStateListener(ReportStateListener listener)
	{
		this.stateListener = listener;
	}

	public ReportStateListener getStateListener()
	{
		return stateListener;
	}

	/** Stops the generation of this report, if one runs. */
	public void stop()
	{
		if (stateListener != null)
			stateListener.stop();
	}

	public synchronized void beginGeneration()
	{
		generating = true;
		success = false;
		error = null;
		released = false;
		sectionCount = 0;
		rowIndex = 0;
	}

	private ReportSection counted(ReportSection section)
	{
		if (section != null)
			sectionCount++;
		return section;
	}

	/** The number of sections handed out so far in this generation. */
	public int getSectionCount()
	{
		return sectionCount;
	}

	/** The number of the current section, from 1. */
	public int getSectionIndex()
	{
		return sectionCount;
	}

	/** The number of the current key row or row, from 1. */
	public int getRowIndex()
	{
		return rowIndex;
	}

	public synchronized boolean isGenerating()
	{
		return generating;
	}

	public void setSuccess(boolean success)
	{
		this.success = success;
	}

	public boolean isSuccess()
	{
		return success;
	}

	public void setError(String error)
	{
		this.error = error;
	}

	public String getError()
	{
		return error;
	}

	public boolean hasError()
	{
		return error != null;
	}

	/** True while the report has a writer whose output is not released. */
	public boolean hasOutput()
	{
		return !released && getWriter() != null;
	}

	/** Hands the written report on (upload, e-mail) once it was written without error. */
	public void commitOutput()
	{
		if (success)
			deliverReport();
	}

	/** Delivers the written report; the reports that upload or mail it override this. */
	public void deliverReport()
	{
	}

	public synchronized void endGeneration()
	{
		generating = false;
		AbstractApplication.log(Level.FINEST, "Report " + getId() + " generated, success: " + success);
	}

	/** Writes the progress of the generation through the given database task. */
	public void writeProgress(CachedDatabaseBase task)
	{
		AbstractApplication.log(Level.FINEST, "Report " + getId() + (generating ? " generating" : " generated"));
	}

	public void beginCleanup()
	{
	}

	/** The generation closed the writer already; from here on the report has no open output. */
	public void closeOutput()
	{
		released = true;
	}

	public void releaseOutput()
	{
		released = true;
		releaseSections();
	}

	public void endCleanup()
	{
		generating = false;
	}

	/** The report's title. */
	public String getTitle() { return getReportTitle(); }
	public String getReportTitle() { return getReportName(); }
	public String getReportName() { return getFooterText(); }
	public String getFooterText() { return getTemplate().getTitle(); }

	/** The writer of the report's output, or null when it could not be made. */
	public IReportWriter getWriter() { return getReportWriter(); }
	public IReportWriter getReportWriter() { return null; }

	/** True when each key row gets its own section (createKeySection) before its rows. */
	public boolean hasKeySections() { return isRankHidden(); }
	public boolean isRankHidden() { return isPaginated(); }
	public boolean isPaginated() { return isGroupable(); }
	public boolean isGroupable() { return hasStatistics(); }
	public boolean hasStatistics() { return hasResourceSections(); }
	public boolean hasResourceSections() { return hasSubSections(); }
	public boolean hasSubSections() { return isPerDomain(); }
	public boolean isPerDomain() { return hasHeader(); }
	public boolean hasHeader() { return hasChildSections(); }
	public boolean hasChildSections() { return isSortable(); }
	public boolean isSortable() { return hasDetails(); }
	public boolean hasDetails() { return false; }

	/** True when the report ends with a summary section (getSummarySection). */
	public boolean hasSummarySection() { return isRankHiddenForLinks(); }
	public boolean isRankHiddenForLinks() { return isCacheable(); }
	public boolean isCacheable() { return isPaged(); }
	public boolean isPaged() { return hasSummary(); }
	public boolean hasSummary() { return hasSingleSection(); }
	public boolean hasSingleSection() { return usesPrintableSection(); }
	public boolean usesPrintableSection() { return supportsSummary(); }
	public boolean supportsSummary() { return hasCollectionSections(); }
	public boolean hasCollectionSections() { return isVisible(); }
	public boolean isVisible() { return false; }

	/** The summary section. */
	public ReportSection getSummarySection() { return counted(openAllDomains()); }
	public ReportSection openAllDomains() { return getParentSection(); }
	public ReportSection getParentSection() { return createSubReport(); }
	public ReportSection createSubReport() { return getReportSection(); }
	public ReportSection getReportSection() { return createResourceSection(); }
	public ReportSection createResourceSection() { return getPrintableSection(); }
	public ReportSection getPrintableSection() { return buildSummarySection(); }
	public ReportSection buildSummarySection() { return getSummary(); }
	public ReportSection getSummary() { return getDefaultSection(); }
	public ReportSection getDefaultSection() { return createSummarySection(); }
	public ReportSection createSummarySection() { return null; }

	/** The section of a key row (the second argument is null). */
	public ReportSection createKeySection(Object a0, Object a1) { rowIndex++; return counted(openDomainRoot(a0, a1)); }
	public ReportSection openDomainRoot(Object a0, Object a1) { return findSection(a0, a1); }
	public ReportSection findSection(Object a0, Object a1) { return createGroupReport(a0, a1); }
	public ReportSection createGroupReport(Object a0, Object a1) { return getDomainSection(a0, a1); }
	public ReportSection getDomainSection(Object a0, Object a1) { return createLegend(a0, a1); }
	public ReportSection createLegend(Object a0, Object a1) { return createSummarySection(a0, a1); }
	public ReportSection createSummarySection(Object a0, Object a1) { return buildSectionFor(a0, a1); }
	public ReportSection buildSectionFor(Object a0, Object a1) { return createEmptyReport(a0, a1); }
	public ReportSection createEmptyReport(Object a0, Object a1) { return getChildSection(a0, a1); }
	public ReportSection getChildSection(Object a0, Object a1) { return createDualSection(a0, a1); }
	public ReportSection createDualSection(Object a0, Object a1) { return continueGroup(a0, a1); }
	public ReportSection continueGroup(Object a0, Object a1) { return null; }

	/** The section of a key row and one of its values. */
	public ReportSection createRowSection(Object a0, Object a1) { rowIndex++; return counted(openDomainReport(a0, a1)); }
	public ReportSection openDomainReport(Object a0, Object a1) { return getKeywordSection(a0, a1); }
	public ReportSection getKeywordSection(Object a0, Object a1) { return beginReport(a0, a1); }
	public ReportSection beginReport(Object a0, Object a1) { return getDomainPathSection(a0, a1); }
	public ReportSection getDomainPathSection(Object a0, Object a1) { return createResultsSection(a0, a1); }
	public ReportSection createResultsSection(Object a0, Object a1) { return createDetailSection(a0, a1); }
	public ReportSection createDetailSection(Object a0, Object a1) { return buildSummarySectionFor(a0, a1); }
	public ReportSection buildSummarySectionFor(Object a0, Object a1) { return createTotalsReport(a0, a1); }
	public ReportSection createTotalsReport(Object a0, Object a1) { return getKeySection(a0, a1); }
	public ReportSection getKeySection(Object a0, Object a1) { return createPairSection(a0, a1); }
	public ReportSection createPairSection(Object a0, Object a1) { return newGroup(a0, a1); }
	public ReportSection newGroup(Object a0, Object a1) { return null; }

	/** The section of a key row, its first-level value and a value of a deeper level with its child. */
	public ReportSection createLevelSection(Object a0, Object a1, Object a2, Object a3) { return counted(openEmpty(a0, a1, a2, a3)); }
	public ReportSection openEmpty(Object a0, Object a1, Object a2, Object a3) { return createSection(a0, a1, a2, a3); }
	public ReportSection createSection(Object a0, Object a1, Object a2, Object a3) { return createSummaryReport(a0, a1, a2, a3); }
	public ReportSection createSummaryReport(Object a0, Object a1, Object a2, Object a3) { return getGroupingSection(a0, a1, a2, a3); }
	public ReportSection getGroupingSection(Object a0, Object a1, Object a2, Object a3) { return createStatsSection(a0, a1, a2, a3); }
	public ReportSection createStatsSection(Object a0, Object a1, Object a2, Object a3) { return createCompositeSection(a0, a1, a2, a3); }
	public ReportSection createCompositeSection(Object a0, Object a1, Object a2, Object a3) { return buildSectionFor2(a0, a1, a2, a3); }
	public ReportSection buildSectionFor2(Object a0, Object a1, Object a2, Object a3) { return createSearchEngineReport(a0, a1, a2, a3); }
	public ReportSection createSearchEngineReport(Object a0, Object a1, Object a2, Object a3) { return getGrandChildSection(a0, a1, a2, a3); }
	public ReportSection getGrandChildSection(Object a0, Object a1, Object a2, Object a3) { return createQuadSection(a0, a1, a2, a3); }
	public ReportSection createQuadSection(Object a0, Object a1, Object a2, Object a3) { return newComparisonGroup(a0, a1, a2, a3); }
	public ReportSection newComparisonGroup(Object a0, Object a1, Object a2, Object a3) { return null; }

	/** The section of the first level's values against the second level's values. */
	public ReportSection createMetricSection(Collection a0, Collection a1) { return counted(openLinkLists(a0, a1)); }
	public ReportSection openLinkLists(Collection a0, Collection a1) { return mergeSections(a0, a1); }
	public ReportSection mergeSections(Collection a0, Collection a1) { return createCollectionReport(a0, a1); }
	public ReportSection createCollectionReport(Collection a0, Collection a1) { return getDomainsReferrersSection(a0, a1); }
	public ReportSection getDomainsReferrersSection(Collection a0, Collection a1) { return createSectionHeader(a0, a1); }
	public ReportSection createSectionHeader(Collection a0, Collection a1) { return createGroupSection(a0, a1); }
	public ReportSection createGroupSection(Collection a0, Collection a1) { return buildSectionForLists(a0, a1); }
	public ReportSection buildSectionForLists(Collection a0, Collection a1) { return createGroupReport(a0, a1); }
	public ReportSection createGroupReport(Collection a0, Collection a1) { return getCollectionSection(a0, a1); }
	public ReportSection getCollectionSection(Collection a0, Collection a1) { return createCollectionSection(a0, a1); }
	public ReportSection createCollectionSection(Collection a0, Collection a1) { return newGroups(a0, a1); }
	public ReportSection newGroups(Collection a0, Collection a1) { return null; }

	/** The section of the first level's values against one second-level value. */
	public ReportSection createMetricSection(Collection a0, Object a1) { return counted(openLinkListWithOne(a0, a1)); }
	public ReportSection openLinkListWithOne(Collection a0, Object a1) { return selectSections(a0, a1); }
	public ReportSection selectSections(Collection a0, Object a1) { return createCollectionItemReport(a0, a1); }
	public ReportSection createCollectionItemReport(Collection a0, Object a1) { return getDomainsReferrerSection(a0, a1); }
	public ReportSection getDomainsReferrerSection(Collection a0, Object a1) { return createSubSection(a0, a1); }
	public ReportSection createSubSection(Collection a0, Object a1) { return createGroupItemSection(a0, a1); }
	public ReportSection createGroupItemSection(Collection a0, Object a1) { return buildSectionForListAndObject(a0, a1); }
	public ReportSection buildSectionForListAndObject(Collection a0, Object a1) { return createFilterReport(a0, a1); }
	public ReportSection createFilterReport(Collection a0, Object a1) { return getCollectionChildSection(a0, a1); }
	public ReportSection getCollectionChildSection(Collection a0, Object a1) { return createCollectionObjectSection(a0, a1); }
	public ReportSection createCollectionObjectSection(Collection a0, Object a1) { return newDomainsGroup(a0, a1); }
	public ReportSection newDomainsGroup(Collection a0, Object a1) { return null; }

	/** The section of a key row and the values of its level. */
	public ReportSection createGroupSection(Object a0, Collection a1) { return counted(openLinkSelection(a0, a1)); }
	public ReportSection openLinkSelection(Object a0, Collection a1) { return findSectionFor(a0, a1); }
	public ReportSection findSectionFor(Object a0, Collection a1) { return createListReport(a0, a1); }
	public ReportSection createListReport(Object a0, Collection a1) { return getDomainReferrersSection(a0, a1); }
	public ReportSection getDomainReferrersSection(Object a0, Collection a1) { return createIntroSection(a0, a1); }
	public ReportSection createIntroSection(Object a0, Collection a1) { return createItemSection(a0, a1); }
	public ReportSection createItemSection(Object a0, Collection a1) { return buildSectionForObjectAndList(a0, a1); }
	public ReportSection buildSectionForObjectAndList(Object a0, Collection a1) { return createDomainReport(a0, a1); }
	public ReportSection createDomainReport(Object a0, Collection a1) { return getChildCollectionSection(a0, a1); }
	public ReportSection getChildCollectionSection(Object a0, Collection a1) { return createListSection(a0, a1); }
	public ReportSection createListSection(Object a0, Collection a1) { return newUrlsGroup(a0, a1); }
	public ReportSection newUrlsGroup(Object a0, Collection a1) { return null; }

	/** The section of a key row, a first-level value and the values of the next level. */
	public ReportSection createDetailSection(Object a0, Object a1, Collection a2) { return counted(openSelectionWith(a0, a1, a2)); }
	public ReportSection openSelectionWith(Object a0, Object a1, Collection a2) { return buildSection(a0, a1, a2); }
	public ReportSection buildSection(Object a0, Object a1, Collection a2) { return createMixedReport(a0, a1, a2); }
	public ReportSection createMixedReport(Object a0, Object a1, Collection a2) { return getDomainKeyReferrersSection(a0, a1, a2); }
	public ReportSection getDomainKeyReferrersSection(Object a0, Object a1, Collection a2) { return createProjectHeader(a0, a1, a2); }
	public ReportSection createProjectHeader(Object a0, Object a1, Collection a2) { return createItemPairSection(a0, a1, a2); }
	public ReportSection createItemPairSection(Object a0, Object a1, Collection a2) { return buildSectionForPairAndList(a0, a1, a2); }
	public ReportSection buildSectionForPairAndList(Object a0, Object a1, Collection a2) { return createNullReport(a0, a1, a2); }
	public ReportSection createNullReport(Object a0, Object a1, Collection a2) { return getGrandChildCollectionSection(a0, a1, a2); }
	public ReportSection getGrandChildCollectionSection(Object a0, Object a1, Collection a2) { return createTableSection(a0, a1, a2); }
	public ReportSection createTableSection(Object a0, Object a1, Collection a2) { return newKeywordGroup(a0, a1, a2); }
	public ReportSection newKeywordGroup(Object a0, Object a1, Collection a2) { return null; }

	/** Drops the sections and data cached by an earlier generation. */
	public void releaseSections() { clearViews(); }
	public void clearViews() { resetCache(); }
	public void resetCache() { beforeDataSection(); }
	public void beforeDataSection() { prepareSections(); }
	public void prepareSections() { prepareReport(); }
	public void prepareReport() { finishReport(); }
	public void finishReport() { clearResults(); }
	public void clearResults() { releaseResources(); }
	public void releaseResources() { prepare(); }
	public void prepare() { }

	/** True when a report file was written in this generation, so the views should show it. */
	public boolean isUiUpdateNeeded() { return hasOutput(); }

	/** Marks the template as changed by a generation (see AbstractReportTemplate.setModified). */
	public static void updateUi(AbstractReportTemplate template) { template.setModified(true); }
}
