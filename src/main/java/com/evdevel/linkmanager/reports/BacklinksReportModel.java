/*
 * Describes the columns and groups of a backlinks table and answers row queries for its two
 * levels. Row data and level codes come from members inherited from ReportBase: domainLevel,
 * linkLevel, reportData and options. Level 0 lists rows; level 1 lists the URL paths of one
 * TargetDomain.
 */
package com.evdevel.linkmanager.reports;

import com.evdevel.db.DatabaseOperation;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.util.Message;

import java.util.Collection;

public class BacklinksReportModel extends ReportBase implements BacklinksColumns
{
    /**
     * Column codes that double as indexes into columnKeys, for example REFERRER 0 maps to
     * "referrer" and NORMAL 8 to "normal".
     */
    public static int REFERRER = 0;
    public static int PAGERANK = 1;
    public static int ALEXA_RANK = 2;
    public static int QUALITY_RATIO = 3;
    public static int BACKLINKS_OUTBOUND = 4;
    public static int BACKLINKS = 5;
    public static int ADDED = 6;
    public static int REMOVED = 7;
    public static int NORMAL = 8;

    /** The columns shown only when the template asks for them (see ReportTemplate.getEnabledColumns). */
    public static final int OPTIONAL_COLUMN_FIRST = 1;
    public static final int OPTIONAL_COLUMN_SECOND = 2;
    public static final int OPTIONAL_COLUMN_THIRD = 3;

    private static String[] columnKeys =
    {
        "referrer", "pagerank", "alexarank", "qualityratio", "report.backlinks.outbound",
        "backlinks", "added", "removed", "normal"
    };

    /**
     * Indexed by group position; getBacklinkColumnIndexes lists positions 0 to 6, one for each
     * entry here.
     */
    private static String[] groupKeys = 
    {
        "domains", "total", "report.backlinks.outbound", "backlinks", "added", "removed", "normal"
    };

    public BacklinksReportModel(DatabaseOperation p_dataOperations, ReportTemplate reportTemplateEntry)
    {
        super(p_dataOperations, reportTemplateEntry);
    }

    public boolean isDirty() {return true;}

    public int getDomainLevel() { return domainLevel; }

    public int getLinkLevel() { return linkLevel; }

    public int[] getTypeCodes()
    {
        return new int[] { REFERRER, PAGERANK, ALEXA_RANK, QUALITY_RATIO, BACKLINKS_OUTBOUND, BACKLINKS, ADDED, REMOVED, NORMAL };
    }

    public int[] getBacklinkColumnIndexes()
    {
        return new int[] { 0, 1, 2, 3, 4, 5, 6 };
    }

    public String describe( int toLength )
    {
        // The argument is a column code from getTypeCodes; values outside 0 to 8 throw
        // ArrayIndexOutOfBoundsException.
        return Message.Arg( Application.getMessages(), columnKeys[ toLength ] );
    }

    public String getGroupLabel( int mainBoardSize )
    {
        return Message.Arg( Application.getMessages(), groupKeys[ mainBoardSize ] );
    }

    public String getColumnKey(int column)
    {
        // Returns the raw message key from groupKeys, not the localized label.
        return groupKeys[ column ];
    }

    public int valueType(int columnValue) {

        // Without the advanced backlinks option every column reports 0. With it, column 0 takes
        // the primary operation and column 1 the secondary one.
        if(!options.isBacklinksAdvanced()) return 0;

        switch(columnValue) {
            case 0: return options.getPrimaryOperation();
            case 1: return options.getSecondaryOperation();
            default: return 0;
        }
        
    }

    public int indexOf(int inputSize)
    {
        // Both levels report 2.
        if (inputSize == domainLevel) 
            return 2;
        if (inputSize == linkLevel) 
            return 2;

        return 0;
    }

    public Collection findAll(int initialSize, Object initialKey, int inputSize)
    {
        if (initialSize == domainLevel) {
            if(inputSize == 0) 
                return getDomainRows();
            else if(inputSize == 1) {
                // At level 1, initialKey must be a TargetDomain; its id selects that domain's URL
                // path keys, and any other type throws ClassCastException.
                if(initialKey == null) return null; 

                TargetDomain tr = (TargetDomain)initialKey;
                return reportData.getUrlResultSet().GetSecondaryKeys(tr.GetID());
            }
        } 

        if (initialSize == linkLevel) {
            if(inputSize == 0) 
                return getLinkRows();
            else if(inputSize == 1) {
                if(initialKey == null) return null;

                TargetDomain tr = (TargetDomain)initialKey;
                return reportData.getUrlResultSet().GetSecondaryKeys(tr.GetID());
            }
        }

        return null;
    }

    /**
     * Counts match findAll: the row count at level 0, the number of paths of the given domain at
     * level 1, and 0 for a null key or any other input.
     */
    public int addEntry(int initialSize, Object initialKey, int inputSize)
    {

        if (initialSize == domainLevel) {
            switch (inputSize){
                case 0: return getDomainRows().size();
                case 1: 
                    if(initialKey == null ) return 0;

                    TargetDomain tr= (TargetDomain)initialKey;
                    return reportData.getUrlResultSet().GetSecondaryKeys(tr.GetID()).size();            
            }
        }

        if (initialSize == linkLevel) {
            switch (inputSize){
                case 0: return getLinkRows().size();
                case 1: 
                    if(initialKey == null ) return 0;

                    TargetDomain tr= (TargetDomain)initialKey;
                    return reportData.getUrlResultSet().GetSecondaryKeys(tr.GetID()).size();            
            }
        }

        return 0;
    }

}
