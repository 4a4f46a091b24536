/*
 * Builds one section of the referrer report for a single target. It takes the gathered referrer
 * URL rows selected by getFilterSql and turns them into Referrer objects. It keeps those that pass
 * the status, rank-change and category options of the report template, colors and sorts them, and
 * hands them to ReferrersReport. loadRows reads resultSet, so prepareResultSet must have run
 * first; status options 10 and 11 read referrerIds, which loadReferrerIds fills. Project storage
 * supplies URL info, domains and categories by id.
 */
package com.evdevel.linkmanager.reports.html;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.Referrer;
import com.evdevel.linkmanager.db.ReferrerCategory;
import com.evdevel.linkmanager.db.ReferrerCategoryResultset;
import com.evdevel.linkmanager.db.ReferrerDomain;
import com.evdevel.linkmanager.db.ReferrerURLInfo;
import com.evdevel.linkmanager.db.SqlStatements;
import com.evdevel.linkmanager.project.ProjectStorage;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.linkmanager.util.IRankChange;
import com.evdevel.reports.PrintableReport;
import com.evdevel.reports.ReportSection;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.resultset.ResultSet;
import com.evdevel.util.JulianDay;
import com.evdevel.util.WebUtils;

import java.awt.Color;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;

/**
 * 
 * <T>ReferrerSection</T>
 * 
 * Description: Section used in Referrer Report
 * 
 */
class ReferrerSection
    extends ReportSection
{

    /**
     * source for records
     */
    private ResultSet resultSet;

    /**
     * Set of referrer ids used by the filtered status options
     */
    private Set referrerIds;

    /**
     * id of the categories to filter
     */
    private int categoryId = -2;

    /**
     * determines if the filter category exists
     */
    private boolean categoryFound = true;

    /**
     * Referrer ids passed on by getFilterSql and loadReferrerIds; starts empty and is replaced,
     * never appended to, by the two setters.
     */
    private ArrayList selectedIds = new ArrayList();
    /**Comparator used for sorting referrals*/
    private ReferrerComparator sorter = new ReferrerComparator();
    /**
     * 
     * Constructor for ReferrerSection
     * 
     * @param report
     * 
     */
    public ReferrerSection(PrintableReport report)
    {
    	super(report);
    	// Sorting is switched on once here, while the column and direction are set again on every
    	// loadRows call.
    	sorter.setSortEnabled(true);
    	
    	// Template option 6 is the category filter id; it replaces the -2 default, which
    	// matchesCategory treats as no category filter.
    	categoryId = report.getTemplate().getOption(6);
    }
    /**
     * 
     * @see com.evdevel.reports.ReportSection#getLevelKey()
     */
    @Override
	public String getLevelKey()
    {
        return "gen.report.section.level1";
    }

    /**
     * @see com.evdevel.reports.ReportSection#getRowValues()
     */
    @Override
	public String[] getRowValues()
    {

        // Three values: the report's referrer count, the current row index, and the target URL
        // combined from the target path (an empty string when there is none) and the target
        // domain.
        return new String[] {String.valueOf(((ReferrersReport)report).getReferrerCount()),
                String.valueOf(report.getRowIndex()),
                WebUtils.CombineURLandDomain(((ReferrersReport)report).getTargetPath() == null 
                        ? "" 
                        : ((ReferrersReport)report).getTargetPath().GetPath(), 
                        ((ReferrersReport)report).getTargetDomain().GetDomain()) };
    }

    /**sets the referrer ids used to build the filter SQL*/
    public void setReferrerIds(Collection referrerIDs)
    {

        // A fresh list is built, so each call discards the previous selection instead of adding to
        // it.
        selectedIds = new ArrayList();
        selectedIds.addAll(referrerIDs);
    }

    /**sets a single referrer id used to build the filter SQL*/
    public void setReferrerId(Integer referrerID)
    {

        selectedIds = new ArrayList();
        selectedIds.add(referrerID);
    }

    @Override
    public void loadRows()
    {

        // Each row is a string array whose first entry is the gathered referrer URL id;
        // Integer.valueOf throws NumberFormatException if that entry is not numeric.
        Vector records = resultSet.GetRows();
        String [] headers;
        boolean noResult = true;
        Vector referrerAvailable = new Vector();
        int colIndex = ((ReportTemplate)report.getTemplate()).getSortColumn();
        // The template's sort column is shifted up by one before it reaches the comparator, so
        // template column 0 becomes comparator column 1.
        colIndex++;
        sorter.setSortColumn(colIndex);
        sorter.setSortDescending(((ReportTemplate)report.getTemplate()).isSortDescending());
        ProjectStorage projectStorage = (ProjectStorage) report.getProject()
                .getStorage();
        
        // Categories are loaded once per call. categoryFound records whether the filter id exists
        // among them; when it does not, matchesCategory lets every referrer through.
        ReferrerCategoryResultset cat = projectStorage.refreshReferrerCategories(false, this);
        Vector categories = cat.GetValuesAsVector();
        ReferrerCategory category = cat.GetReferrerCategory(categoryId);
        categoryFound = cat.GetValue(categoryId) != null;
        for (int i = 0; i < records.size(); i++)
        {
            //get the gathered referrer object 
            headers = (String[])records.elementAt(i);
            ReferrerURLInfo info = projectStorage
                    .getReferrerUrlByGatheredId(Integer.valueOf(headers[0]), true, this);
            
            // Rows whose URL info or domain cannot be found are skipped without a log entry.
            if (info != null)
            {
                //get the domain
                ReferrerDomain domain = projectStorage.getReferrerDomainById(info
                        .GetDomainID(), true, this);
                if (domain != null)
                {
                    //construct referrer object
                	Referrer referrer = null;
                	try
                	{
                		referrer = new Referrer(domain, info);
                	}
                	catch(MalformedURLException e)
                	{
                        // A malformed URL only skips this row after an INFO log entry; the
                        // remaining rows still load.
                        Application.log(
                                Level.INFO, "Failed to construct referrer for domain: "
                                + domain.GetDomain() + " and URL path :"
                                + info);
                		continue;
                	}
                    // All three filters must pass, and && stops at the first failure, so later
                    // checks are not evaluated for a rejected referrer.
                    if (matchesRankChange(referrer)
                            && matchesStatus(referrer)
                            && matchesCategory(referrer.GetReferrerURLInfo(), domain, category, categories))
                    {
                        noResult = false;
                        // The color comes from the referrer URL's own category id, not from the
                        // filter category; an id missing from the category set gives black.
                        ReferrerCategory cat2 = (ReferrerCategory) cat.GetValue(referrer.GetReferrerURLInfo()
                                .GetCategoryID());
                        Color referrerColor = null;
                        if (cat2 == null)
                        {
                            referrerColor = Color.BLACK;
                        }
                        else
                        {
                            referrerColor = cat2.GetColor();
                            
                        }
                        referrer.SetForeColor(referrerColor);
                        referrerAvailable.add(referrer);
                    }
                }
            }
        }
        ReportTemplate template = (ReportTemplate) report.getTemplate();
        // The target line is written with true only for an empty section that is shown, and with
        // false whenever data exists. With hideEmptySections on, an empty section writes nothing
        // in any of the three steps below.
        if (noResult)
        {
            if (!template.isHideEmptySections())
                ((ReferrersReport)report).writeTargetLine(true);
        }
        //in case we have data always write the target line
        else
        {
            ((ReferrersReport)report).writeTargetLine(false);
        }
        
        if (noResult)
        {
            if (!template.isHideEmptySections())
                ((ReferrersReport)report).writeNoDataMessage();
        }
        else
        {
            // The list is sorted with the comparator configured at the start of loadRows before it
            // is handed to the report.
            Collections.sort(referrerAvailable, sorter);
            ((ReferrersReport)report).addReferrers(referrerAvailable);
        }
        
        // beginRows always comes after the target line and the data or message, and is skipped
        // only for a hidden empty section.
        if (noResult)
        {
            if (!template.isHideEmptySections())
                ((ReferrersReport)report).beginRows();
        }
        else
        {
            
            ((ReferrersReport)report).beginRows();
        }
    }    
    /**
     * SQL selecting the gathered referrer URL ids of this section
     * 
     * @see com.evdevel.reports.ReportSection#getFilterSql()
     */
    @Override
    public String getFilterSql()
    {

        // The SQL reflects whatever selectedIds holds at call time, so the setters must run before
        // this to change the selection.
        return SqlStatements.selectGatheredReferrerURLIdsFiltered(selectedIds, false, true);
    }
    /**
     * @see com.evdevel.reports.ReportSection#getDebugName()
     */
    @Override
    public String getDebugName()
    {
        return "Referrer Report section # "
                + ((ReferrersReport)report).getReferrerCount();
    }
    
    @Override
    public AbstractResultSet prepareResultSet()
    {
        // An existing resultSet marks a repeat call: it is cleared and reused, and true is passed
        // to both storage sync setters. On the first call a new ResultSet is created and false is
        // passed.
        boolean dbModeOff = resultSet != null;
        if (resultSet == null)
        {
            resultSet = new ResultSet();
        }
        else
        {
            resultSet.CleanupAll();
        }
        ProjectStorage storage = (ProjectStorage) report.getProject()
        .getStorage();
        storage.setReferrerInSync(dbModeOff);
        storage.setReferrerDomainsInSync(dbModeOff);
        return resultSet;
    }
    @Override
    public int getLimit()
    {
        // These fixed values (limit -1, no dates, depth 1) apply to every referrer section,
        // whatever the template options are.
        return -1;
    }
    @Override
    public JulianDay getStartDate()
    {
        return null;
    }
    @Override
    public JulianDay getEndDate()
    {
        return null;
    }
    @Override
    public int getDepth()
    {
        return 1;
    }
    public boolean matchesRankChange(IRankChange rankChanger)
    {
        boolean statusOK = false;
        int statusNdx = report.getTemplate().getOption(2);
        // Option 2 picks the rank-change test. 0 accepts any referrer, and any value outside 0 to
        // 3 leaves statusOK false.
        statusOK = (statusNdx == 0);
        switch (statusNdx)
        {
            // Cases 1 to 3 all need a previous-rank date other than -1 and a current rank other
            // than -1. They differ only in needing the rank to be greater than, smaller than, or
            // just different from the previous one. Example: rank 7 with previous 4 passes cases 1
            // and 3 but not 2.
            case 1:
                statusOK = (rankChanger
                        .GetDateOfPreviousRank() != -1)
                        && (rankChanger.GetRank() > rankChanger.GetPreviousRank())
                        && (rankChanger.GetRank() != -1);
                break;
            case 2:
                statusOK = (rankChanger
                        .GetDateOfPreviousRank() != -1)
                        && (rankChanger.GetRank() < rankChanger.GetPreviousRank())
                        && (rankChanger.GetRank() != -1);
                break;
            case 3:
                statusOK = (rankChanger
                        .GetDateOfPreviousRank() != -1)
                        && (rankChanger.GetRank() != rankChanger
                                .GetPreviousRank())
                        && (rankChanger.GetRank() != -1);
                break;

        }
        boolean rankFilterOk = false;
        int rank = ((ReportTemplate) report.getTemplate()).getRankFilterIndex();
        // Rank filter encoding: -100 means no filter; 100 or more means the rank must equal the
        // value minus 100 (105 needs rank 5); 0 to 99 needs a greater rank (20 needs more than
        // 20); other negatives need a smaller rank (-10 needs less than 10). -100 is tested first
        // because it would otherwise land in the negative branch.
        if (rank == -100)
        {
            rankFilterOk = true;
        }
        else 
            if (rank >= 100)
        {
            rankFilterOk = (rankChanger.GetRank() == (rank - 100));
        }
        else 
            if (rank >= 0)
        {
            rankFilterOk = (rankChanger.GetRank() > rank);
        }
        else 
            if (rank < 0)
        {
            rankFilterOk = (rankChanger.GetRank() < (-rank));
        }
        return statusOK && rankFilterOk;
    }
    /**
     * Check the status criteria of a gathered link
     * @param gatheredReferrer
     * @return true if it fits the chosen status criteria
     */
    public boolean matchesStatus(Referrer gatheredReferrer)
    {

        // Option 1 selects the status test. Every case except 9 rejects referrers carrying flag 2,
        // while 9 keeps only those, and 4 also rejects flag 1024. Unlisted options, including 1 to
        // 3, fall through to the final false.
        switch (report.getTemplate().getOption(1))
        {
            case 0:
                return !gatheredReferrer.GetStatus().hasFlag(2);

            case 4:
                return gatheredReferrer.GetStatus().hasFlag(1)
                        && !gatheredReferrer.GetStatus().hasFlag(2)
                        && !gatheredReferrer.GetStatus().hasFlag(1024);

            case 5:
                return gatheredReferrer.GetStatus().hasFlag(4)
                        && !gatheredReferrer.GetStatus().hasFlag(2);

            case 6:
                return gatheredReferrer.GetStatus().hasFlag(8)
                        && !gatheredReferrer.GetStatus().hasFlag(2);

            case 7:
                return gatheredReferrer.GetStatus().hasFlag(16)
                        && !gatheredReferrer.GetStatus().hasFlag(2);

            case 8:
                return gatheredReferrer.GetStatus().hasFlag(32)
                        && !gatheredReferrer.GetStatus().hasFlag(2);

            case 9:
                return gatheredReferrer.GetStatus().hasFlag(2);               
            case 10:
                // Cases 10 and 11 test membership in referrerIds, filled by loadReferrerIds: 10
                // keeps referrers not in the set, 11 those in it.
                return !referrerIds.contains(gatheredReferrer.GetReferrerID())
                        && !gatheredReferrer.GetStatus().hasFlag(2);
            case 11:
                return referrerIds.contains(gatheredReferrer.GetReferrerID())
                        && !gatheredReferrer.GetStatus().hasFlag(2);    
            case 12:
                return gatheredReferrer.GetStatus().hasFlag(128)
                        && !gatheredReferrer.GetStatus().hasFlag(2);
            default:
                break;
        }

        return false;
    }
    /**
     * @param info
     * @param domain 
     * @param targetCategory 
     * @param cats
     * @return true if the referrer fits the category filter
     */
    private boolean matchesCategory(ReferrerURLInfo info, ReferrerDomain domain, ReferrerCategory targetCategory, Vector cats)
    {
        if (!categoryFound || categoryId == -2)
        {
            //there is no category like specified or 
            //we do not want to discriminate
            return true;
        }        
        // Both the URL's and the domain's category ids are passed, together with the full category
        // list, so ReferrerCategory.Matches decides from either.
        return ReferrerCategory.Matches(info.GetCategoryID(), domain.GetCategoryID(), targetCategory, cats);   
       
    }
    
    @Override
    public void loadReferrerIds()
    {
        // Asks the report for the ids matching selectedIds, passing this section along; the result
        // is what status options 10 and 11 test against.
        referrerIds = ((ReferrersReport) report).getReferrerIds(this, selectedIds);
    }
}
