/*
 * Supplies the gathered-domains query, collects each result row as a DomainData through the inner
 * callback, and in finish filters, sorts and passes the rows to the report's DomainsInfoWriter.
 * The callback fills a Vector that finish reads, so the query must have run through getResultSet's
 * callback before finish is called. A row is kept only if it passes both the rank-change filter
 * from template slot 2 and the packed rank filter index. Sorting uses the template's order column
 * and direction.
 */
package com.evdevel.linkmanager.reports.domainsinfo;

import com.evdevel.linkmanager.db.SqlStatements;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.linkmanager.util.IRankChange;
import com.evdevel.reports.PrintableReport;
import com.evdevel.reports.ReportSection;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.util.JulianDay;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Vector;

/**
 * Creates a section containing the domains information.
 */
public class DomainsInfoPrintableSection extends ReportSection
{
    /**
     * Created together with the section; getResultSet returns this same instance, so the rows it
     * gathers are the ones finish reads.
     */
    private DomainDataCallback dataCallback = new DomainDataCallback();
    
    private DomainsInfoReport report;

    private boolean showTitle;

    private boolean showTable;
    
    public DomainsInfoPrintableSection(PrintableReport report)
    {
        super(report);
        // The report must be a DomainsInfoReport, or the cast throws ClassCastException.
        this.report = (DomainsInfoReport)report;
    }

    public void setShowTitle(boolean showTitle)
    {
        this.showTitle = showTitle;
    }

    public void setShowTable(boolean showTable)
    {
        this.showTable = showTable;
    }

    @Override
    public String getMessage()
    {
        return "Dummy message";
    }

    @Override
    public String[] getColumnTitles()
    {
        return new String[]{""};
    }

    @Override
    public void finish()
    {
        // The cast relies on DomainsInfoReport having built one of its DomainsInfoWriter types for
        // the template's extension.
        DomainsInfoWriter writer = (DomainsInfoWriter) report.getReportWriter();
        Vector data = filterAndSort(dataCallback.GetData());
        boolean nodata = (data.size() == 0);
        // When no row survives filtering, only the no-data message is written: there is no table
        // header, no rows and no summary.
        if(nodata)
        {
            writer.AddNoDataMessage();
            return;
        }
        writer.addTableHeader();

        for(int i = 0; i< data.size(); i++)
        {
            // The index is the zero-based position after sorting, and it becomes the row-number
            // column.
            writer.addDomainRow((DomainData)data.get(i), i);
        }
        
        writer.addSummary();
    }

    private Vector filterAndSort(Vector data)
    {
        Vector finalData = new Vector();

        for(int i = 0; i < data.size(); i++)
        {
            DomainData domainData = (DomainData)data.get(i);
            if(matchesFilter(domainData))
            {
                finalData.add(domainData);
            }
        }

        ReportTemplate reportTemplate = ((ReportTemplate)parentReport.getReportTemplate());
        int orderBy = reportTemplate.getOrderBy();
        // The flag is inverted because the comparator expects "ascending": when isSortDescending
        // is false, ascending is true.
        boolean orderDirection = !reportTemplate.isSortDescending();
        // Collections.sort is stable, so rows that compare equal, such as every pair under sort
        // column 0, keep the query's order.
        Collections.sort(finalData, new DomainComparator(orderBy, orderDirection));
        return finalData;
    }

    public boolean matchesFilter(IRankChange rc)
    {
        // Case 0 accepts every row; cases 1, 2 and 3 accept a numerically higher, lower or
        // different current rank than the previous one. Cases 1 to 3 also require a recorded
        // previous-rank date and a parsed current rank. For example, rank 5, previous 3 with a
        // date passes case 1. Any other index leaves false, which rejects every row.
        boolean filterRankChanges = false;
        int rankChangesFilterIndex = parentReport.getReportTemplate().getFilter(2);
        switch (rankChangesFilterIndex)
        {
            case 0: 
                filterRankChanges = true;
                break;
            case 1: 
                filterRankChanges = (rc.GetDateOfPreviousRank() != -1)
                        && (rc.GetRank() > rc.GetPreviousRank()
                                && (rc.GetRank() != -1));
                break;
            case 2: 
                filterRankChanges = (rc.GetDateOfPreviousRank() != -1)
                        && (rc.GetRank() < rc.GetPreviousRank()
                                && (rc.GetRank() != -1));
                break;
            case 3: 
                filterRankChanges = (rc.GetDateOfPreviousRank() != -1)
                        && (rc.GetRank() != rc.GetPreviousRank()
                                && (rc.GetRank() != -1));
                break;
            default:
                break;
        }

        boolean filterRank = false;
        // The encoding matches the writers: -100 keeps everything, 103 keeps only rank 3, 4 keeps
        // ranks above 4, and -4 keeps ranks below 4.
        int nMyRankFilterIndex = ((ReportTemplate)parentReport.getReportTemplate()).getRankFilterIndex();

        // show all
        if (nMyRankFilterIndex == -100)
            filterRank = true;
        // equal to
        else if (nMyRankFilterIndex >= 100)
            filterRank = (rc.GetRank() == (nMyRankFilterIndex - 100));
        // above
        else if (nMyRankFilterIndex >= 0)
            filterRank = (rc.GetRank() > nMyRankFilterIndex);
        // beyond
        else if (nMyRankFilterIndex < 0)
            filterRank = (rc.GetRank() < -nMyRankFilterIndex);

        // A row is kept only when it passes both the rank-change test and the rank test.
        return (filterRankChanges && filterRank);
    }

    /**
     * Compares by the same column ids the writers use; cmp stays 0 for column 0 and for unknown
     * ids.
     */
    class DomainComparator implements Comparator
    {
        private int sortColumn;
        
        private boolean ascending;
        
        public DomainComparator(int sortColumn, boolean ascending)
        {
            this.sortColumn = sortColumn;
            this.ascending = ascending;
        }
        
        public int compare(Object obj1, Object obj2)
        {
            DomainData domain1 = (DomainData)obj1;
            DomainData domain2 = (DomainData)obj2;
            int cmp = 0;
            switch(sortColumn)
            {
                case 0:
                    break;
                case 1:
                    cmp = domain1.GetDomain().compareToIgnoreCase(domain2.GetDomain());
                    break;
                case 2:
                    // The byte ranks widen to int before subtracting, so the sign of the result
                    // gives the order.
                    cmp = domain1.GetRank() - domain2.GetRank();
                    break;
                case 3:
                    cmp = domain1.GetAlexaRank() - domain2.GetAlexaRank();
                    break;
                case 4:
                    cmp = domain1.GetIPAddress().compareToIgnoreCase(domain2.GetIPAddress()); 
                    break;
                case 5:
                    cmp = domain1.GetDomainAge() - domain2.GetDomainAge();
                    break;
            }
            // The result is negated for descending order, which reverses the sort without
            // reordering the cases.
            return ascending ? cmp : -cmp;
        }
    }
    
    class DomainDataCallback extends AbstractResultSet
    {
        public static final long serialVersionUID = 1111111L;

        /** Store the data, DomainData objects. */
        private Vector mData;
        
        private int mCurrentDate;
        
        public DomainDataCallback()
        {
            mData = new Vector();
            // The current day number is taken once, when the callback is constructed, and every
            // age is measured against it.
            mCurrentDate = new JulianDay(new Date()).GetJulianDay();
        }
        
        public void columns(String[] descr)
        {
        }

        public Vector GetData()
        {
            return mData;
        }
        
        /**
         * The query's column layout is 0 domain name, 1 host, 2 rank, 3 second rank, 4 previous
         * rank, 5 previous rank day, 6 registration day.
         */
        public boolean newrow(String[] row)
        {
            String un = row[0];
            String host = row[1];
            String str_rank = row[2];
            String str_alexa_rank = row[3];
            String str_prev_rank = row[4];
            String str_prev_rank_date = row[5];
            String str_domain_reg_date = row[6];
            
            byte rank = ParseByte(str_rank);
            int alexaRank = ParseInteger(str_alexa_rank);
            byte prevRank = ParseByte(str_prev_rank);
            int prevRankDate = ParseInteger(str_prev_rank_date);
            int domainRegJulianDate = ParseInteger(str_domain_reg_date);
            // Age stays -1 when the registration day is missing or not positive; for example,
            // current day 1500 and registration day 1200 give an age of 300.
            int domainRegAge = -1;
            if(domainRegJulianDate > 0)
            {
                domainRegAge = mCurrentDate - domainRegJulianDate;
            }
            
            // The host column is passed as the address argument, so it is what the address column
            // and the address sort show.
            DomainData item = new DomainData(un, rank, prevRank, prevRankDate, alexaRank,
                    host, domainRegAge);
            
            mData.add(item);
            
            return false;
        }

        public void types(String[] types)
        {
        }
        
        private byte ParseByte(String str)
        {
            // Any parse failure, including null, non-numeric text or a value outside -128 to 127
            // such as "200", leaves -1.
            byte retval = -1;
            try
            {
                retval = Byte.parseByte(str);
            }
            catch(Exception e){}

            return retval;
        }
        
        private int ParseInteger(String str)
        {
            // Same fallback as ParseByte, within the int range.
            int retval = -1;
            try
            {
                retval = Integer.parseInt(str);
            }
            catch(Exception e){}

            return retval;
        }

        @Override
        public void CleanupAll()
        {
        }

        @Override
        public void ShallowCopy(AbstractResultSet source)
        {
            // A null source or one of another type is ignored, and the current data stays as it
            // is.
            if(source == null || (source instanceof DomainDataCallback) == false)
                return;
            
            DomainDataCallback src = (DomainDataCallback)source;
            // Copies into a new Vector, so later additions to either list do not reach the other;
            // the DomainData objects themselves are shared.
            mData = new Vector(src.mData);
        }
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
    public int getDateColumnIndex()
    {
        return -1;
    }

    @Override
    public String getSectionName()
    {
        return "DomainsInfoPrintableReport";
    }

    @Override
    public String getQuery()
    {
        return SqlStatements.selectGatheredDomainsWithContact();
    }

    @Override
    public AbstractResultSet getResultSet()
    {
        return dataCallback;
    }

    @Override
    public int getGroupingType()
    {
        return 1;
    }

    @Override
    public void writeContent()
    {
    }
}
