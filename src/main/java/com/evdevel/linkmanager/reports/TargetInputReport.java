/*
 * Provides filter and column state for a report over target domains and their URL paths, using a
 * single domain input type (0). The constructor creates the domain reader. reset() loads the
 * template's domains into it and then calls commit(), which reads the step-2 date frames. findAll
 * and addEntry serve level 0 as domains and level 1 as the paths of one TargetDomain. Column codes
 * index into columnKeys to get localized headers.
 */
package com.evdevel.linkmanager.reports;

import com.evdevel.data.DataRangeFilter;
import com.evdevel.db.DatabaseOperation;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetURLPath;
import com.evdevel.linkmanager.db.TargetURLResultSet;
import com.evdevel.linkmanager.project.ProjectStorage;
import com.evdevel.linkmanager.project.TargetInputInfoReader;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectDbReaderTask;
import com.evdevel.reporttemplate.SettingsStore;
import com.evdevel.util.Message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public class TargetInputReport implements SettingsStore
{
    private DatabaseOperation database;
    private TargetInputInfoReader project;
    private ReportTemplate config;
    private Vector dates;

    /**
     * Each column code is its position in columnKeys, for example CHART_REFERRERS_DATE 3 maps to
     * "chart.referrers.date" and LINK_OUTBOUND 8 to "link.outbound".
     */
    public static final int REFERRER = 0;
    public static final int PAGERANK = 1;
    public static final int ALEXA_RANK = 2;
    public static final int QUALITY_RATIO = 7;
    public static final int IP = 6;

    public static final int UNUSED_INDEX = 9;
    public static final int LINK_OUTBOUND = 8;
    public static final int CHART_REFERRERS_DATE = 3;
    public static final int STATUS = 4;
    public static final int LAST_UPDATE = 5;

    private static int DOMAIN_INPUT_TYPE = 0;
    private static String columnKeys[] = 
    { 
        "referrer", "pagerank", "alexarank", "chart.referrers.date", "status", "last.update",
        "ip", "qualityratio", "link.outbound",
    };

    public TargetInputReport(DatabaseOperation p_dataOperations, ReportTemplate reportTemplateEntry)
    {
        database = p_dataOperations;
        config = reportTemplateEntry;
        // Created eagerly, so reset() can run immediately; its label combines the template name
        // and id.
        project = new TargetInputInfoReader(p_dataOperations, 
                config.getName() + " [" + config.getId() + "]");
    }

    public void reset()
    { 
        project.setReportIds(config.getId(), DOMAIN_INPUT_TYPE); 
        AbstractProject.readProjectData(database, project);
        commit();
    }

    public void commit() 
    {
        // Cleared first so that count() and capacity() fall back to the filter built from -1 if
        // the read does not run.
        dates = null;
        ProjectDbReaderTask task = new ProjectDbReaderTask()
        {
            @Override
            public void runQuery() throws SQLite.Exception
            {
                // Reads the step-2 date frames up to the client's maximum step-2 update date.
                dates = ProjectStorage.readStep2DatesFrom(
                        Application.GetMaxStep2UpdateDate(config.getClientName()),
                        this);
            }

            @Override
            public String getReaderName() { return "TargetInputInfoStep2DatesReader"; }
        };
        AbstractProject.readProjectData(database, task);
    }

    public int size3() { return 1; }

    // level 0: the domains, level 1: the URL paths of the given domain
    public Collection findAll(int inputType, Object initialKey, int initialSize)
    {
        if(inputType == DOMAIN_INPUT_TYPE) {
            if(initialSize == 0)
                return getVisibleDomains();
            else if(initialSize == 1){
                // initialKey must be a TargetDomain; a null key gives null and another type throws
                // ClassCastException.
                if(initialKey == null) return null;

                TargetDomain tr = (TargetDomain)initialKey;
                return project.getUrlResultSet().GetSecondaryKeys(tr.GetID());
            }
        } 
        return null;
    }

    public Collection listEntries(int boardType, int boardSize)
    {
        if(boardType == DOMAIN_INPUT_TYPE) {
            if(boardSize == 0)
                return project.getDomainResultSet().GetValues(); 
            else if(boardSize == 1) {
                // Level 1 without a domain returns the path keys of all domains together.
                return project.getUrlResultSet().GetSecondaryKeys(); 
            }
        } 
        return null;
    }

    public int addEntry(int inputType, Object initialKey, int initialSize)
    {
        if(inputType == DOMAIN_INPUT_TYPE) {
            switch (initialSize){
                // Counts follow findAll: visible domains at level 0, the given domain's paths at
                // level 1, and 0 otherwise.
                case 0: return getVisibleDomains().size();
                case 1: if(initialKey == null) return 0;

                        TargetDomain tr= (TargetDomain)initialKey;
                        return project.getUrlResultSet().GetSecondaryKeys(tr.GetID()).size();            
            }
        }
        
        return 0;
    }
    
    private Vector getVisibleDomains()
    {
        // Local-only templates, or templates with no domain selected, show every domain.
        if(config.isLocalOnly() || project.getSelectedDomainsSorted().size() == 0 ) {
            return project.getAllDomainsSorted();
        }
        else
            return project.getSelectedDomainsSorted();
    }

    public int indexOf(int inputSize)
    {
        if(inputSize == DOMAIN_INPUT_TYPE) return 2; else return 0;
    }

    public int count()
    {
        // Julian day of the first date frame, or of the fallback filter built from -1 when none
        // was read.
        DataRangeFilter df = dates!= null && dates.size() >0 ? (DataRangeFilter)dates.get(0) : new DataRangeFilter(-1, false);
        return df.getDate().GetJulianDay();
    }

    public int capacity()
    {
        // Needs at least two frames; otherwise it uses the fallback built from -1.
        DataRangeFilter df = dates!= null && dates.size() >1 ? (DataRangeFilter)dates.get(1) : new DataRangeFilter(-1, false);
        return df.getDate().GetJulianDay();
    }

    public boolean isDirty(){return true;}

    public int[] getTypeCodes()
    {
        return new int[] { REFERRER, PAGERANK, ALEXA_RANK, CHART_REFERRERS_DATE, STATUS, 
            LAST_UPDATE, IP, QUALITY_RATIO, LINK_OUTBOUND};
    }

    public String describe( int toLength )
    {
        // toLength is a column code from getTypeCodes; codes outside 0 to 8 throw
        // ArrayIndexOutOfBoundsException.
        return Message.Arg( Application.getMessages(), columnKeys[ toLength ] );
    }

    public boolean isReady() {return false;}
    public int[] getStateCodes()
    { 
        return null; 
    }

    public String getLabel( int boardSize )
    { 
        return null; 
    }

    public boolean isEnabled() {return true;}

    public int[] getOrderCodes()
    {
        // Sort order uses the same column codes, in display order.
        return getTypeCodes();
    }

    public String getShortLabel(int boardSize)
    {
        if(boardSize == DOMAIN_INPUT_TYPE) 
            return  Message.Arg(Application.getMessages(), "domains");
        else return null;
    }

    public String getTitle( int boardSize )
    {
        if(boardSize == DOMAIN_INPUT_TYPE) 
            return  Message.Arg(Application.getMessages(), "show.all.targets"); 
        else return null;
    }

    public Vector getAllEntries() {
        return dates;
    }

    /**
     * Only the domain type at level 0 changes state; the selection is handed to the domain reader.
     */
    public void replaceEntries( int inputType, int initialSize, Collection entries )
    {
        if(inputType == DOMAIN_INPUT_TYPE && initialSize == 0) {
            project.setSelectedTargets(entries);
        }
    }

    public Integer getPageValue(Integer id, TargetURLPath path) {
        if(id == null || path == null) return null;

        TargetURLResultSet rs = project.getUrlResultSet();
        // Looks up the integer stored for that domain id and path; a null argument gives null.
        return (Integer)rs.GetValue(id, path);
    }

    public ArrayList getAllTargets() {
        // Only the selected domains' url ids are used, with no fallback to all domains; the
        // per-domain lists are flattened into one list.
        Collection items = project.getSelectedUrlIds(); 
        ArrayList result = new ArrayList();
        for(Iterator it=items.iterator();it.hasNext();){
            ArrayList itemKeys = (ArrayList)it.next();
            result.addAll(itemKeys);
        }
        return result;
    }

    int getDomainInputType() {
        return DOMAIN_INPUT_TYPE;
    }

    public int valueType( int columnValue)
    {
        return 0;
    }

    /**
     * Scans frames from last to first and returns the first one met whose Julian day is at least
     * matchDate and differs from count(). For example, days [100, 90, 80] with matchDate 85 return
     * the frame for 90. The fallback built from -1 is returned when nothing matches.
     */
    public DataRangeFilter findDateAfter( int matchDate )
    {
        if(dates == null || dates.size() == 0)
            return new DataRangeFilter(-1, false);

        for(int i=dates.size()-1;i>=0;i--) {
            DataRangeFilter frame = (DataRangeFilter)dates.get(i);
            int startJDay = frame.getDate().GetJulianDay() ;
            if(startJDay>=matchDate && frame.getDate().GetJulianDay() != count()) return frame;
        }

        return new DataRangeFilter(-1, false);
    }
}
