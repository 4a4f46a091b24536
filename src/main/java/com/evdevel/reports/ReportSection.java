package com.evdevel.reports;

import com.evdevel.ConfigurationException;
import com.evdevel.project.ProjectDbReaderTask;
import com.evdevel.project.ReportGenerateException;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.util.JulianDay;

/**
 * One section of a printable report. The generation task opens it on the project's databases,
 * calls runQuery(), reads the rows of getQuery() into getResults() as getUpdateMode() and
 * getRowMode() say, calls finish() to write the section and closes it.
 *
 * The sections name their parts in several ways; each name below hands on to the next name for
 * the same part, so a section that implements one of them answers to all; the last one gives the
 * default.
 */
public abstract class ReportSection extends ProjectDbReaderTask
{
	/** The report the section belongs to (under the names the sections use for it). */
	protected PrintableReport parentReport;
	protected PrintableReport ownerReport;
	protected PrintableReport printableReport;
	protected PrintableReport report;

	/** An error met while the section was written; the task throws it once the section is closed. */
	private ReportGenerateException error;

	public ReportSection(PrintableReport report)
	{
		this.parentReport = report;
		this.ownerReport = report;
		this.printableReport = report;
		this.report = report;
	}

	public PrintableReport getReport()
	{
		return parentReport;
	}

	/** True when the section's query needs the project's file lock as well. */
	public boolean needsFileLock()
	{
		return false;
	}

	public ReportGenerateException getError()
	{
		return error;
	}

	public void setError(ReportGenerateException error)
	{
		this.error = error;
	}

	/** True once the section has met an error; it writes nothing more. */
	public boolean isAborted()
	{
		return error != null;
	}

	@Override
	public String getReaderName()
	{
		return getName();
	}

	/** Reads the rows of every day of the range into the result set. */
	public void insertResults(String sql, AbstractResultSet rs, JulianDay start, JulianDay end, boolean throwIfError)
		throws SQLite.Exception, ConfigurationException
	{
		executeDateRange(sql, rs, start, end, throwIfError);
	}

	/** Reads the rows of the databases that hold the range into the result set. */
	public void updateResults(String sql, AbstractResultSet rs, JulianDay start, JulianDay end, boolean throwIfError)
		throws SQLite.Exception, ConfigurationException
	{
		executeDateRangeQuery(sql, rs, start, end, throwIfError);
	}

	/** Reads every row of the query into the result set. */
	public void writeAllRows(String sql, AbstractResultSet rs) throws SQLite.Exception
	{
		executeQuery(sql, rs);
	}

	/** Fills the result set from the query once. */
	public void writeSingleRow(String sql, AbstractResultSet rs) throws SQLite.Exception
	{
		getDatabaseResult(rs, sql, true);
	}

	/** The message key of the section title. */
	public String getTitleKey() { return getLevelKey(); }
	public String getLevelKey() { return buildSectionKey(); }
	public String buildSectionKey() { return getMessage(); }
	public String getMessage() { return getSectionTitleKey(); }
	public String getSectionTitleKey() { return null; }

	/** The arguments of the section title's message. */
	public String[] getTitleArgs() { return getTitleArguments(); }
	public String[] getTitleArguments() { return getColumnTitles(); }
	public String[] getColumnTitles() { return getRowValues(); }
	public String[] getRowValues() { return getColumnNames(); }
	public String[] getColumnNames() { return getSubtitleArgs(); }
	public String[] getSubtitleArgs() { return getSectionArguments(); }
	public String[] getSectionArguments() { return getParameters(); }
	public String[] getParameters() { return new String[0]; }

	/** The section's name in logs and messages. */
	public String getName() { return getSectionName(); }
	public String getSectionName() { return getReportName(); }
	public String getReportName() { return getDebugName(); }
	public String getDebugName() { return getTitle(); }
	public String getTitle() { return getSectionTitle(); }
	public String getSectionTitle() { return getClass().getSimpleName(); }

	/** The SQL whose rows go to getResults(), or null when the section reads nothing. */
	public String getQuery() { return getSubtitle(); }
	public String getSubtitle() { return getFilterSql(); }
	public String getFilterSql() { return getNote(); }
	public String getNote() { return getSectionSubtitle(); }
	public String getSectionSubtitle() { return getDescription(); }
	public String getDescription() { return null; }

	/** The result set that receives the rows of getQuery(). */
	public AbstractResultSet getResults() { return getResultSet(); }
	public AbstractResultSet getResultSet() { return prepareResultSet(); }
	public AbstractResultSet prepareResultSet() { return getData(); }
	public AbstractResultSet getData() { return getCallback(); }
	public AbstractResultSet getCallback() { return null; }

	/** First day of the data read, or null. */
	public JulianDay getStartTime() { return getStartDate(); }
	public JulianDay getStartDate() { return getFromDate(); }
	public JulianDay getFromDate() { return getStartDay(); }
	public JulianDay getStartDay() { return null; }

	/** Last day of the data read, or null. */
	public JulianDay getEndTime() { return getEndDate(); }
	public JulianDay getEndDate() { return getToDate(); }
	public JulianDay getToDate() { return getEndDay(); }
	public JulianDay getEndDay() { return null; }

	/** 1: the rows are inserted over the date range, 0: updated over it, -1: see getRowMode(). */
	public int getUpdateMode() { return getMaxRows(); }
	public int getMaxRows() { return getLimit(); }
	public int getLimit() { return getDateColumnIndex(); }
	public int getDateColumnIndex() { return getResourceId(); }
	public int getResourceId() { return getLevelCount(); }
	public int getLevelCount() { return getCount(); }
	public int getCount() { return getSelectedIndex(); }
	public int getSelectedIndex() { return getSectionSortOrder(); }
	public int getSectionSortOrder() { return -1; }

	/** 0: the query's rows are all read, 1: read as one row set. */
	public int getRowMode() { return getSectionType(); }
	public int getSectionType() { return getSectionCount(); }
	public int getSectionCount() { return getGroupingType(); }
	public int getGroupingType() { return getDepth(); }
	public int getDepth() { return getGroupCount(); }
	public int getGroupCount() { return getColumnCount(); }
	public int getColumnCount() { return getSortOrder(); }
	public int getSortOrder() { return getLevel(); }
	public int getLevel() { return 1; }

	/** Prepares the section before its query is read. */
	public void runQuery() throws SQLite.Exception, ConfigurationException { prepare(); }
	public void prepare() throws SQLite.Exception, ConfigurationException { cleanup(); }
	public void cleanup() throws SQLite.Exception, ConfigurationException { beforePrint(); }
	public void beforePrint() throws SQLite.Exception, ConfigurationException { onPrepare(); }
	public void onPrepare() throws SQLite.Exception, ConfigurationException { loadReferrerIds(); }
	public void loadReferrerIds() throws SQLite.Exception, ConfigurationException { onBegin(); }
	public void onBegin() throws SQLite.Exception, ConfigurationException { addFooterSection(); }
	public void addFooterSection() throws SQLite.Exception, ConfigurationException { refresh(); }
	public void refresh() throws SQLite.Exception, ConfigurationException { prepareData(); }
	public void prepareData() throws SQLite.Exception, ConfigurationException { writeContent(); }
	public void writeContent() throws SQLite.Exception, ConfigurationException { }

	/** Writes the section once its rows are read. */
	public void finish() { close(); }
	public void close() { generate(); }
	public void generate() { buildReport(); }
	public void buildReport() { writeSection(); }
	public void writeSection() { loadRows(); }
	public void loadRows() { buildSection(); }
	public void buildSection() { populate(); }
	public void populate() { }
}
