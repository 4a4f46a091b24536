/*
 * Builds a link text report for each target URL. The constructor resolves the selected referrer
 * category and picks a LinkTextReportWriter for the output format, and the write methods forward
 * to that writer. For each target, loadLinkTexts loads the link texts of the template's day,
 * filterUrls drops referrer URLs that fail the rank and category filters, and applyLimit ranks the
 * texts by total links, keeps the top N and folds the rest into an "others" entry. applyLimit also
 * fills topArrays and totalLinks, which createPieDataset reads later, so the pie must be built
 * after loadLinkTexts for the same target. newGroup and continueGroup set the current domain and
 * URL path that writeGroup and writeChart print.
 */
package com.evdevel.linkmanager.reports.export2;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.charts.CustomChartLegend;
import com.evdevel.linkmanager.charts.LegendItem;
import com.evdevel.linkmanager.db.Keyword;
import com.evdevel.linkmanager.db.LinkTextArray;
import com.evdevel.linkmanager.db.LinkTextResultSet;
import com.evdevel.linkmanager.db.LinkTextURL;
import com.evdevel.linkmanager.db.ReferrerCategory;
import com.evdevel.linkmanager.db.ReferrerCategoryResultset;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetURLPath;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.reports.DomainLinksReport;
import com.evdevel.linkmanager.reports.EmailNotifyingReport;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.linkmanager.sort.LinkTextArrayComparator;
import com.evdevel.linkmanager.util.IRankChange;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectDbReaderTask;
import com.evdevel.reporttemplate.AbstractReportTemplate;
import com.evdevel.reports.IReportWriter;
import com.evdevel.reports.ReportSection;
import com.evdevel.db.CachedDatabaseBase;
import com.evdevel.util.Message;
import com.itextpdf.text.DocumentException;

import java.awt.Color;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PiePlot;
import org.jfree.data.general.DefaultPieDataset;

/**
 * Link text report: groups the link texts of each target URL and renders them as a pie chart
 * and tables.
 */
public class LinkTextPieReport extends EmailNotifyingReport
    {

    TargetDomain getTargetDomain()
	    {
	return targetDomain;
    }

    TargetURLPath getTargetUrlPath()
	    {
	return targetUrlPath;
    }

    public int getRowCount()
	    {
	return rowCount;
    }

    /**
     * @return the settings
     */
    DomainLinksReport getSettings()
	    {
	return settings;
    }

    /**
     * Incremented by every newGroup and continueGroup call, so it counts the groups handed out,
     * not the table rows written.
     */
    private int rowCount = 0;

    public LinkTextPieReport(AbstractProject project, AbstractReportTemplate template, boolean interactive) throws IOException, DocumentException
	    {
	super(project, template, interactive);
	foundCategories = true;
	topArrays = new ArrayList();
	totalLinks = 0;
	otherLinks = 0;
	referrerCategoryID = -2;
	settings = (DomainLinksReport)template.getTemplateDelegate();
	referrerCategoryID = getTemplate().getSetting(7);
	ProjectDbReaderTask categoryReader = new ProjectDbReaderTask() {

	    @Override
	    public void runQuery() throws SQLite.Exception
	    {
		// Assigns the field on the enclosing report; refreshReferrerCategories receives the task
		// itself as its second argument.
		LinkTextPieReport.this.referrerCategories = ((Project)LinkTextPieReport.this.getProject()).getDatabase().refreshReferrerCategories(true, this);
	    }

	    @Override
	    public String getReaderName()
		    {
		return "ReferrerCategoryReader";
	    }

	};
	getProject().readDatabasesRetry(categoryReader);
	// When setting 7 names an id with no entry, foundCategories becomes false, and matchesCategory
	// then lets every URL through, just as it does for -2.
	foundCategories = referrerCategories.GetValue(Integer.valueOf(referrerCategoryID)) != null;
	referrerCategoryValues = referrerCategories.GetValuesAsVector();
	referrerCategory = referrerCategories.GetReferrerCategory(referrerCategoryID);
	// The format codes map 2 to HTML, 0 to PDF, 3 to plain text and 5 to XML.
	int format = template.getOutputFormat();
	if(format == 2)
		writer = new HtmlReport(this);
	if(format == 0)
		writer = new LinkTextPdfWriter(this);
	if(format == 3)
		writer = new TextReport(this);
	if(format == 5)
		writer = new XmlReportWriter(this);
    }

    @Override
    public ReportSection newComparisonGroup(Object obj, Object obj1, Object obj2, Object obj3)
	    {
	return null;
    }

    @Override
    public IReportWriter getWriter()
	    {
	return writer;
    }

    @Override
    public String getReportName()
	    {
	return Message.Arg(Application.getMessageBundle(), "report.linktext");
    }

    @Override
    public boolean hasSummary()
	    {
	return false;
    }

    @Override
    public ReportSection createSummarySection()
	    {
	return null;
    }

    @Override
    public boolean hasDetails()
	    {
	return false;
    }

    @Override
    public ReportSection newGroup(Object domain, Object urlPath)
	    {
	// One LinkTextReportSection is created on first use and reused for every group. newGroup shows
	// its header while continueGroup hides it, and both replace the targetDomain and targetUrlPath
	// that writeGroup and writeChart use.
	targetDomain = (TargetDomain)domain;
	targetUrlPath = (TargetURLPath)urlPath;
	if(section == null)
	    section = new LinkTextReportSection(this);
	section.setHeaderVisible(true);
	section.setSubtotalVisible(false);
	rowCount++;
	return section;
    }

    @Override
    public ReportSection continueGroup(Object domain, Object urlPath)
	    {
	targetDomain = (TargetDomain)domain;
	targetUrlPath = (TargetURLPath)urlPath;
	if(section == null)
	    section = new LinkTextReportSection(this);
	section.setHeaderVisible(false);
	section.setSubtotalVisible(false);
	rowCount++;
	return section;
    }

    @Override
    public ReportSection newGroups(Collection collection, Collection collection1)
	    {
	return null;
    }

    @Override
    public ReportSection newDomainsGroup(Collection collection, Object obj)
	    {
	return null;
    }

    @Override
    public ReportSection newUrlsGroup(Object obj, Collection collection)
	    {
	return null;
    }

    @Override
    public ReportSection newKeywordGroup(Object obj, Object obj1, Collection collection)
	    {
	return null;
    }

    void writeGroup(boolean renderOnly, boolean renderTotals)
	    {
	// The table title is the domain joined with the URL path, drawn in the domain's color.
	// renderOnly and renderTotals are passed through to the writer, which chooses the column set
	// from them.
	writer.addTableHeader(ReportRenderer.joinUrl(targetDomain.GetDomain(), targetUrlPath.GetPath()), targetDomain.GetColor(), renderOnly, renderTotals);
    }

    void writeLinkRow(LinkTextArray lgta, LinkTextURL url, int nkeywords)
	    {
	writer.addTableRow(lgta, url, nkeywords);
    }

    void writeTotalRow(LinkTextArray lgta, int nkeywords)
	    {
	writer.addSummaryRow(lgta, nkeywords);
    }

    void finishGroup()
	    {
	writer.endTable();
    }

    void writeNoData()
	    {
	writer.AddNoDataMessage();
    }

    void writeChart(JFreeChart chart)
	    {
	writer.addChart(ReportRenderer.joinUrl(targetDomain.GetDomain(), targetUrlPath.GetPath()), chart);
    }

    @Override
    public void prepare()
	    {
    }

    /**
     * Loads the link texts of the given target URL, filtered and limited to the top N.
     */
    public ArrayList loadLinkTexts(CachedDatabaseBase database, Integer targetId)
	    {
	Project project = (Project)getProject();
	// Keywords are loaded on the first call and reused for later targets. colorFor in applyLimit
	// iterates over them, so they must be loaded before applyLimit runs.
	if(keywords == null)
	    keywords = project.getDatabase().loadKeywords(database);
	ArrayList targetIds = new ArrayList();
	targetIds.add(targetId);
	// Each call queries a single target id for the template's day.
	LinkTextResultSet linkTextResults = project.getLinkTextResults(database, getTemplate().getDay(), targetIds);
	// A null result set is logged and turned into an empty list rather than returned as null.
	if(linkTextResults == null)
        {
	    Application.log(Level.INFO, (new StringBuilder()).append("Could not get data for targetID=").append(targetId).append(" and day=").append(getTemplate().getDay()).toString());
	    return new ArrayList();
        }
	// Filtering runs before the limit, so texts emptied by the rank or category filters neither
	// take a top-N slot nor count toward totalLinks.
	return applyLimit(filterArrays(linkTextResults.GetLinkTextArrays()));
    }

    /**
     * Keeps the link texts that still have URLs after filtering.
     */
    private ArrayList filterArrays(Collection linkTextArrays)
	    {
	// Each array is replaced by its filtered copy, and a text is dropped once none of its URLs
	// survive filterUrls. A null collection gives an empty list.
	ArrayList kept = new ArrayList();
	if(linkTextArrays == null)
	    return kept;
	Iterator iterator = linkTextArrays.iterator();
do
	{
	    if(!iterator.hasNext())
		break;
	    LinkTextArray lgta = filterUrls((LinkTextArray)iterator.next());
	    if(lgta.GetLinkTextURLs().size() > 0)
		kept.add(lgta);
	} while(true);
	return kept;
    }

    private ArrayList applyLimit(ArrayList linkTextArrays)
	    {
	int limitSetting = getTemplate().getSetting(4);
	int limit = 5;
	boolean listAll = false;
	LinkTextArrayComparator comparator = new LinkTextArrayComparator();
	// Sorting by column 3 (total links, per the mapping below) in descending order makes the first
	// N entries kept by the loop the texts with the most links.
	comparator.setSortColumn(3);
	comparator.setDescending(true);
	Collections.sort(linkTextArrays, comparator);
	// Setting 4 is a code, not a count. 29 means no limit; 105 to 150 mean 5 to 50, with 131
	// giving 30; 130 means 50 with listAll. Any unknown code falls through to the default of 5.
	switch(limitSetting)
        {
	case 29:
	    limit = -1;
	    listAll = true;
	    break;

	default:
	case 105:
	    limit = 5;
	    break;

	case 110:
	    limit = 10;
	    break;

	case 115:
	    limit = 15;
	    break;

	case 120:
	    limit = 20;
	    break;

	case 125:
	    limit = 25;
	    break;

	case 131:
	    limit = 30;
	    break;

	case 135:
	    limit = 35;
	    break;

	case 140:
	    limit = 40;
	    break;

	case 145:
	    limit = 45;
	    break;

	case 150:
	    limit = 50;
	    break;

	case 130:
	    limit = 50;
	    listAll = true;
	    break;
        }
	// The totals and topArrays are reset on every call, so they describe only the most recent
	// target.
	totalLinks = otherLinks = 0;
	topArrays = new ArrayList();
	ArrayList result = new ArrayList();
	// Example with limit 5, no listAll, and eight texts holding 10, 8, 6, 5, 4, 3, 2 and 1 links.
	// The first five go to both result and topArrays, totalLinks becomes 39 and otherLinks becomes
	// 6. An "others" entry of 6 is then added to both lists, giving six rows and six slices.
	for(Iterator iterator = linkTextArrays.iterator(); iterator.hasNext();)
        {
	    LinkTextArray lgta = (LinkTextArray)iterator.next();
	    Color color = colorFor(lgta.GetText());
	    // without a limit only the link texts matching a keyword are shown
	    if(limit == -1 && color == null)
		continue;
	    if(color != null)
		lgta.SetColor(color);
	    // totalLinks also counts the texts beyond the limit, so slice percentages are shares of
	    // all kept texts, "others" included. With limit -1, texts without a keyword color are
	    // skipped before this point and are not counted.
	    int links = lgta.GetTotalLinks();
	    totalLinks += links;
	    // Beyond the limit, a text goes to result only with listAll, but its links always go to
	    // otherLinks. So with code 130 the table lists every text while the pie still shows 50
	    // slices plus "others".
	    if(limit != -1 && topArrays.size() >= limit)
            {
		if(listAll)
		    result.add(lgta);
		otherLinks += links;
		continue;
            }
	    result.add(lgta);
	    topArrays.add(lgta);
        }

	// With limit -1 nothing is ever added to otherLinks, so no "others" entry appears. Under
	// listAll the entry goes only to topArrays, because result already holds those texts
	// individually.
	if(otherLinks > 0 && limit != -1)
        {
	    LinkTextArray others = new LinkTextArray(Message.Arg(Application.getMessageBundle(), "linktext.others"));
	    others.SetTotalLinksCount(otherLinks);
	    otherLinks = 0;
	    topArrays.add(others);
	    if(!listAll)
		result.add(others);
        }
	ReportTemplate reportTemplate = (ReportTemplate)getTemplate();
	int sortColumn = reportTemplate.getSortColumn();
	boolean descending = reportTemplate.isSortDescending();
	int defaultColumn = 0;
	// the template column is mapped to the comparator column used below
	int column = defaultColumn;
	// A template sort column that matches none of the three leaves comparator column 0. This final
	// sort reorders only result; topArrays keeps its total-links order, so the pie slice order
	// does not follow the table sort.
	if(sortColumn == DomainLinksReport.linkTextColumn)
	    column = 1;
	else
	if(sortColumn == DomainLinksReport.totalLinksColumn)
	    column = 3;
	else
	if(sortColumn == DomainLinksReport.linkingDomainsColumn)
	    column = 4;
        comparator.setSortColumn(column);
        comparator.setDescending(descending);
        Collections.sort(result, comparator);
        return result;
    }

    private LinkTextArray filterUrls(LinkTextArray lgta)
	    {
	LinkTextArray filtered = new LinkTextArray(lgta.GetText());
	for(int i = 0; i < lgta.GetLinkTextURLs().size(); i++)
        {
	    LinkTextURL lgt = lgta.GetLinkTextURLAt(i);
	    // A referrer URL is kept only if it passes the rank filter, has at least one link and
	    // passes the category filter. The new array keeps the original text.
	    if(matchesRank(lgt.GetReferrerURLInfo()) && lgt.GetLinks().size() > 0 && matchesCategory(lgt, referrerCategory, referrerCategoryValues))
		filtered.AddLinkTextURL(lgt);
        }

	return filtered;
    }

    private boolean matchesCategory(LinkTextURL lgt, ReferrerCategory lgc, Vector categoryValues)
	    {
	// With no selected category (-2), or with an id not found at construction, every URL passes.
	// Otherwise ReferrerCategory.Matches decides from the category ids of both the URL and its
	// referrer domain.
	if(!foundCategories || referrerCategoryID == -2)
	    return true;
	else
	    return ReferrerCategory.Matches(lgt.GetReferrerURLInfo().GetCategoryID(), lgt.GetReferrerDomain().GetCategoryID(), lgc, categoryValues);
    }

    private boolean matchesRank(IRankChange rankInfo)
	    {
	int rankFilter = ((ReportTemplate)getTemplate()).getRankFilter();
	boolean matches = false;
	// The filter is packed into one int. -100 passes everything; 100 and above require that exact
	// rank minus 100 (103 means rank 3); 0 to 99 require a higher rank (4 means 5 or more); other
	// negatives require a rank below the absolute value (-5 means under 5). -100 has to be tested
	// first because it is also negative.
	if(rankFilter == -100)
	    matches = true;
	else
	if(rankFilter >= 100)
	    matches = rankInfo.GetRank() == rankFilter - 100;
	else
	if(rankFilter >= 0)
	    matches = rankInfo.GetRank() > rankFilter;
	else
	if(rankFilter < 0)
	    matches = rankInfo.GetRank() < -rankFilter;
	return matches;
    }

    /** 
     * Builds the pie dataset from the top link texts
     */
    DefaultPieDataset createPieDataset()
	    {
	DefaultPieDataset dataset = new DefaultPieDataset();
	int colorIndex = 0;
	// Slices are added in topArrays order, the same index order stylePie uses to assign palette
	// colors, so legend item j and slice j both get color j modulo the palette length.
	for(int j = 0; j < topArrays.size(); j++)
        {
	    LinkTextArray lgta = (LinkTextArray)topArrays.get(j);
	    int links = lgta.GetTotalLinks();
	    String text = lgta.GetText();
	    // Double division gives a fraction: 10 of 40 links yields 0.25, which the key below shows
	    // as "(25%)".
	    double percent = (double)links / (double)totalLinks;
	    // Blank texts get a localized placeholder, so neither the slice key nor the legend label
	    // is empty.
	    if(text.trim().length() == 0)
		text = Message.Arg(Application.getMessageBundle(), "empty.text");
	    // The percentage is part of the slice key and is formatted with the default locale's
	    // NumberFormat.
	    dataset.setValue((new StringBuilder()).append(text).append(" (").append(NumberFormat.getInstance().format(100D * percent)).append("%)").toString(), links);
	    LegendItem legendItem = new LegendItem(text, CustomChartLegend.kLinkTextColorArray[colorIndex % CustomChartLegend.kLinkTextColorArray.length], j);
	    legendItem.SetNumber(links);
	    legendItem.SetPercent(percent);
	    colorIndex++;
        }

	return dataset;
    }

    public void stylePie(PiePlot plot, DefaultPieDataset dataset)
	    {
	// Colors are assigned by dataset position and wrap around the palette when there are more
	// slices than colors.
	for(int i = 0; i < dataset.getItemCount(); i++)
        {
	    java.awt.Color color = CustomChartLegend.kLinkTextColorArray[i % CustomChartLegend.kLinkTextColorArray.length];
	    plot.setSectionPaint(dataset.getKey(i), color);
        }

	plot.setBackgroundPaint(java.awt.Color.white);
	plot.setOutlinePaint(java.awt.Color.white);
	plot.setOutlineVisible(false);
	plot.setBaseSectionOutlinePaint(java.awt.Color.white);
    }

    /**
     * Returns the color of the first keyword matching the given text, or null when none matches.
     */
    private Color colorFor(String s)
	    {
	// When several keywords match, the first one in list order wins. keywords must already be
	// loaded, which loadLinkTexts does before applyLimit.
	for(Iterator iterator = keywords.iterator(); iterator.hasNext();)
        {
	    Keyword keyword = (Keyword)iterator.next();
	    if(Keyword.Matches(s, keyword))
		return keyword.GetColor();
        }

	return null;
    }

    private DomainLinksReport settings;

    /**
     * Shared by newGroup and continueGroup and created on first use.
     */
    private LinkTextReportSection section;

    /**
     * The target domain corresponding to the last newGroup
     */
    private TargetDomain targetDomain;

    /**
     * The target URL corresponding to the last newGroup
     */
    private TargetURLPath targetUrlPath;

    /**
     * The writer for this report
     */
    private LinkTextReportWriter writer;

    /**
     * The top n with limit to top n
     */
    private ArrayList topArrays;

    /**
     * The sum of total links of all link texts
     */
    private int totalLinks;

    /**
     * The sum of total links of the link texts outside the top n
     */
    private int otherLinks;

    /**
     * Keyword result set, used for coloring
     */
    private Vector keywords;

    /**
     * The id of the category referrer domains should be in. A value of -2 means
     * all categories
     */
    private int referrerCategoryID;

    /**
     * The category selected by referrerCategoryID
     */
    private ReferrerCategory referrerCategory;

    /**
     * false when the selected category is not found in the DB.
     */
    private boolean foundCategories;

    /**
     * The referrer categories of the project database.
     */
    private ReferrerCategoryResultset referrerCategories;

    /**
     * The vector originating from referrerCategories
     */
    private Vector referrerCategoryValues;
}
