package com.evdevel.linkmanager.reports.backlinks2;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.data.DataRangeFilter;
import com.evdevel.db.CachedDatabaseBase;
import com.evdevel.linkmanager.db.DomainComparator;
import com.evdevel.linkmanager.db.LinkArray;
import com.evdevel.linkmanager.db.LinksCountChange;
import com.evdevel.linkmanager.db.LinksCountChanges;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetURLPath;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.reports.ReferrerRankReport;
import com.evdevel.linkmanager.reports.ReportBase;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.linkmanager.reports.backlinks.DomainReport;
import com.evdevel.project.AbstractProject;
import com.evdevel.reporttemplate.AbstractReportTemplate;
import com.evdevel.reports.IReportWriter;
import com.evdevel.reports.ReportSection;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.util.Message;
import com.evdevel.util.WebUtils;
import com.itextpdf.text.DocumentException;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;

public class BacklinksOverviewReport extends DomainReport
{
	/**
	 * Reused across calls to getDomainPathSection; its flags are reset each time rather than a new
	 * section being built.
	 */
	private OverviewBacklinksSection domainPathSection;
	
	/**
	 * Shared by all four domain/referrer section getters, so only one URL list section is live at
	 * a time.
	 */
	private AdvancedOverviewReport urlListSection;
	
	/**
	 * Loaded at most once unless loadChanges is forced, and cleared by releaseSections.
	 */
	private LinksCountChanges changeStorage;
	//this will hold all the changes during the mentioned period

	private ReferrerRankReport reportData;
	
	private OverviewWriter writer;

	/**
	 * Shared by every instance and used both for sorting the domain pairs and for ordering the
	 * TreeSet in getSortedReferrers.
	 */
	static private DomainComparator sortComparator; //the order of the domains in the report
	
	static 
	{
		sortComparator = new DomainComparator(0);
	}

	/**
	 * @param inProject
	 * @throws IOException
	 * @throws DocumentException
	 */
	public BacklinksOverviewReport(AbstractProject inProject, AbstractReportTemplate inTemplate, boolean inSettingsOnly) throws IOException, DocumentException
	{
		super(inProject, inTemplate, inSettingsOnly);
	}

	/**
	 * chooses the writer for the output format of the template
	 */
	@Override
	protected void loadSettings(AbstractReportTemplate template) throws IOException, DocumentException
	{
		// Only extensions 0, 2, 3 and 5 choose a writer; any other value leaves writer as it was,
		// which is null if nothing set it before.
		int outputExtension = template.getExtension();
		//set the proper writer
		
		if (outputExtension == 2)
			writer = new HtmlReportWriter(this);
		
		if (outputExtension == 0)
			writer = new PdfOverviewWriter(this);
		
		if (outputExtension == 3)
			writer = new BacklinksTextWriter(this);
		
		if (outputExtension == 5)
			writer = new BacklinksHtmlWriter(this);
	}

	HashtableResultSet getChangeResultSet()
	{
		return changeStorage.getChanges();
	}

	HashSet collectSet(ArrayList inReferrers)
	{
		return changeStorage.getReferrerIds((Collection) inReferrers);
	}

	/**
	 * Returns null for a null key or a key with no secondary keys; entries whose stored value is
	 * null are left out of the result.
	 */
	Hashtable getChangesForKey(Integer key)
	{
		if (key == null)
		{
			return null;
		}

		HashtableResultSet resultSet = changeStorage.getChanges();
		Collection secondaryKeys = resultSet.GetSecondaryKeys(key);
		if (secondaryKeys == null)
		{
			return null;
		}
		
		Hashtable changes = new Hashtable();

		for (Object element : secondaryKeys)
		{
			Integer integer = (Integer) element;
			LinksCountChange change = (LinksCountChange) resultSet.GetValue(key, integer);
			if (change == null)
			{
				continue;
			}

			changes.put(integer, change);
		}
		
		return changes;
	}

	/**
	 * get the name for the report
	 */
	@Override
	public String getReportName()
	{
		return Message.Arg(AbstractApplication.getResources(), "backlinks.overview");
	}
	
	@Override
	public boolean hasSummary()
	{
		return false;
	}
	
	/**
	 * returns null, since this report has no report-level section
	 */
	@Override
	public ReportSection getReportSection()
	{
		//we only allow overview statistics for a domain AND url
		return null;
	}
	
	/**
	 * returns false because there are no statistics for the report
	 */
	@Override
	public boolean hasStatistics()
	{
		return false;
	}

	/**
	 * unused, since we don't have any domains in this section
	 */
	@Override
	public ReportSection getDomainSection(Object data, Object rowId)
	{
		return null;
	}
	
	/**
	 * access the domain / path section
	 */
	@Override
	public ReportSection getDomainPathSection(Object data, Object rowId)
	{
		// These inherited fields are read later by writeTargetUrl, so this getter must run before
		// that call.
		domain = (TargetDomain) data;
		path = (TargetURLPath) rowId;
		
		if (domainPathSection == null)
		{
			domainPathSection = new OverviewBacklinksSection(this);
		}
		
		// Resetting both flags lets the reused section be produced again for the next domain/path
		// pair.
		domainPathSection.setInitialized(false);
		domainPathSection.setCompleted(false);
		
		// mode advances on every section request, so each call counts even when the same section
		// object is returned.
		mode++;

		return domainPathSection;
	}
	
	/**
	 * not supported by this report
	 * @param inGroupingRow
	 * @param inDomainMode
	 * @param inPathMode
	 * @param inReferrerMode
	 * @return null
	 */
	@Override
	public ReportSection getGroupingSection(Object inGroupingRow, Object inDomainMode, Object inPathMode, Object inReferrerMode)
	{
		return null;
	}
	
	/**
	 * domain pointing to the referrers URL list
	 */
	@Override
	public ReportSection getDomainReferrersSection(Object data, Collection rowIDs)
	{
		// domains holds the target side and selectedDomains the referrer side; both are new lists,
		// so later changes to the caller's collections do not reach them.
		domains = new ArrayList();
		domains.add(data);

		selectedDomains = new ArrayList(rowIDs);

		if (urlListSection == null)
		{
			urlListSection = new AdvancedOverviewReport(this);
		}
		
		urlListSection.setInitialized(false);
		urlListSection.setCompleted(false);
		
		mode++;

		return urlListSection;
	}
	
	/**
	 * domain pointing to referrer
	 */
	@Override
	public ReportSection getDomainKeyReferrersSection(Object type, Object key, Collection referrers)
	{
		domains = new ArrayList();
		domains.add(type);

		selectedDomains = new ArrayList(referrers);
		
		if (urlListSection == null)
		{
			urlListSection = new AdvancedOverviewReport(this);
		}
		
		urlListSection.setInitialized(false);
		urlListSection.setCompleted(false);
		
		mode++;
		
		return urlListSection;
	}
	
	/**
	 * domain and referrers set pointing to the URL list
	 * @param inReferrers2 the referrers.
	 * @param inDomains2 the domains. 
	 */
	@Override
	public ReportSection getDomainsReferrersSection(Collection inDomains2, Collection inReferrers2)
	{
		domains = new ArrayList(inDomains2);
		selectedDomains = new ArrayList(inReferrers2);
		
		if (urlListSection == null)
		{
			urlListSection = new AdvancedOverviewReport(this);
		}
		
		urlListSection.setInitialized(false);
		urlListSection.setCompleted(false);
		
		mode++;
		
		return urlListSection;
	}

	/**
	 * domains pointing to URL list
	 */
	@Override
	public ReportSection getDomainsReferrerSection(Collection rowIDs, Object data)
	{
		domains = new ArrayList(rowIDs);
		selectedDomains = new ArrayList();
		selectedDomains.add(data);

		if (urlListSection == null)
		{
			urlListSection = new AdvancedOverviewReport(this);
		}
		
		urlListSection.setInitialized(false);
		urlListSection.setCompleted(false);
		
		mode++;
		
		return urlListSection;
	}

	@Override
	public void releaseSections()
	{
		// Dropping changeStorage as well makes the next loadChanges reload instead of returning
		// early.
		domainPathSection = null;
		urlListSection = null;
		
		changeStorage = null;
	}

	public void loadReferrerChanges(CachedDatabaseBase inDatabase, Hashtable inReferrerIDs, DataRangeFilter inLowerFilter, DataRangeFilter inUpperFilter)
	{
		// No category IDs, change mode 3, not forced: this is a no-op when changes are already
		// loaded.
		loadChanges(inDatabase, inReferrerIDs, null, inLowerFilter, inUpperFilter, 3, false);
	}
	
	public void loadChanges(CachedDatabaseBase inDatabase, Hashtable inReferrerIDs, Hashtable inReportCategoryIDs, DataRangeFilter inLowerFilter, DataRangeFilter inUpperFilter, int inChangeMode,
			boolean forceUpdate)
	{
		// Without forceUpdate, the first successful load is kept for the rest of the report.
		if ((!forceUpdate) && (changeStorage != null))
		{
			return;
		}

		try
		{
			changeStorage = ((Project) getProject()).createResults(inDatabase, inReferrerIDs, inReportCategoryIDs, inLowerFilter, inUpperFilter, inChangeMode);
		}
		catch (SQLite.Exception ex)
		{
			// Failures are only logged; changeStorage keeps its previous value.
			AbstractApplication.log(Level.INFO, "Failed to retrieve links count change info: ", ex);
		}
		catch (ConfigurationException ex)
		{
			AbstractApplication.log(Level.INFO, "Failed to retrieve links count change info: ", ex);
		}
		
	}

	/**
	 * get data source for create structure
	 * here we get back data from where the report will be created
	 */
	@Override
	protected void initData()
	{
		//load data from the template
		
		reportData = ((ReferrerRankReport) getTemplate().getTemplateDelegate());
	}

	@Override
	protected ReportBase getDataSource()
	{
		return reportData;
	}
	
	
	/**
	 * writes the summary table in the overview document
	 * @param inOutput
	 * @throws Exception
	 */
	void writeSummary(boolean inOutput) throws Exception
	{
		writer.addReferrerTable(inOutput);
	}
	
	
	void writeDomainPairs(boolean inOutput) throws Exception
	{
		// sort copies, the original lists stay unchanged
		
		ArrayList domainsCpy = new ArrayList(domains); 
		ArrayList referrersCpy = new ArrayList(selectedDomains);

		Collections.sort(domainsCpy, sortComparator);
		Collections.sort(referrersCpy, sortComparator);
		
		writer.addDomainComparison(domainsCpy, referrersCpy, inOutput);
	}
	
	
	void writeTargetUrl(boolean inOutput) throws Exception
	{
		// A null path prints the domain alone; the domain color is used only for color templates,
		// black otherwise.
		writer.addSectionTitle(WebUtils.CombineURLandDomain(path == null ? null : path.GetPath(), domain.GetDomain()), getTemplate().isColor() ? domain.GetColor() : Color.BLACK);			
	}
	
	@Override
	public IReportWriter getReportWriter()
	{
		// The chosen writer must implement IReportWriter, otherwise this cast throws; a null
		// writer is returned as null.
		return (IReportWriter) writer;
	}
	
	protected void showNoData()
	{
		((IReportWriter) writer).AddNoDataMessage();
	}
	
	void flushWriter()
	{
		writer.endSection();
	}

	public void writeLinks(int inCount, LinkArray inLink, Hashtable inReferrerChanges) throws Exception
	{
		writer.addReferrerRow(inCount, inLink, inReferrerChanges);
	}

	/**
	 * creates a sorted set of the visible referrers in the report
	 */
	public Set getSortedReferrers()
	{
		// Entries the comparator treats as equal are kept once, so a domain in both lists appears
		// a single time.
		TreeSet referrersCpy = new TreeSet(sortComparator);
	
		//get the data delegate ONCE!
		ReferrerRankReport data = ((ReferrerRankReport) this.getTemplate().getTemplateDelegate());
		
		// get the domains displayed
		if ( ((ReportTemplate)getTemplate()).isBacklinksAdvanced())
		{
			// Advanced backlinks templates show both sides of the comparison; others show the
			// delegate's visible domains.
			referrersCpy.addAll(getDomains());
			referrersCpy.addAll(getSelectedDomains());
		}
		else
		{
			referrersCpy.addAll(data.getVisibleDomains());
		}

		return referrersCpy;
	}
}
