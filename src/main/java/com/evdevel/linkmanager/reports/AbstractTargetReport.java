/*
 * Builds the filter state for a report grouped by target domain and by search engine. reset()
 * loads three things from the project database: the search engines stored for the template, every
 * available search engine, and the template's target domains. It then calls commit() to load the
 * date frames. Later callers read the resulting sets through level-based queries (findAll,
 * addEntry, listEntries) and change the selections through replaceEntries. Each database read is
 * wrapped in a ProjectDbReaderTask and run with AbstractProject.readProjectData. Results are
 * written into this object's fields from inside those tasks.
 */
package com.evdevel.linkmanager.reports;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.data.DataRangeFilter;
import com.evdevel.db.CachedDatabaseBase;
import com.evdevel.db.DatabaseOperation;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.SqlStatements;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetURLPath;
import com.evdevel.linkmanager.db.TargetURLResultSet;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.project.ProjectStorage;
import com.evdevel.linkmanager.project.TargetInputInfoReader;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectDbReaderTask;
import com.evdevel.reporttemplate.SettingsStore;
import com.evdevel.resultset.ResultSet;
import com.evdevel.util.Message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;

public abstract class AbstractTargetReport implements SettingsStore
{
    /**
     * The two type codes used by getStateCodes and getLabel; subclasses choose which one stands
     * for domains and which for search engines.
     */
    public static final int TYPE_SEARCH_ENGINE = 0;
    public static final int TYPE_DOMAIN = 1;
    private DatabaseOperation database;
    /**
     * Maps search-engine names to their ids; getSearchEngineId looks up by name. It is filled in
     * reset() and shared by reference with a clone in copyFrom.
     */
    private Hashtable searchEngineIds;
    private int templateId;
    protected TargetInputInfoReader project;
    /**
     * Names of the selected search engines. It is rebuilt in reset() and edited in place by
     * replaceEntries.
     */
    private Vector selectedInputs;
    private ReportTemplate config;
    /**
     * DataRangeFilter entries read by commit(); count() and capacity() read its first two entries.
     */
    private Vector dates;
    private SelectedInputValuesReader selectedInputsReader;

    protected AbstractTargetReport(DatabaseOperation p_dataOperations, ReportTemplate reportTemplateEntry)
    {
        database = p_dataOperations;
        config = reportTemplateEntry;
    }

    /**
     * A single reader instance is created lazily and reused across calls. setParameters clears its
     * previous result first, so a failed or skipped query returns null rather than stale ids.
     */
    private Vector readSelectedInputs(int reportTemplateId, int inputType)
    {
        if (selectedInputsReader == null)
            selectedInputsReader = new SelectedInputValuesReader();

        selectedInputsReader.setParameters(inputType, reportTemplateId);
        AbstractProject.readProjectData(database, selectedInputsReader);

        return selectedInputsReader.getValues();
    }

    /**
     * Reads the stored input ids of one type for one report template.
     */
    class SelectedInputValuesReader extends ProjectDbReaderTask
    {

        private Vector values;
        private int inputType, templateId;

        public void setParameters(int inputType, int templateId)
        {
            this.inputType = inputType;
            this.templateId = templateId;
            // Reset so that getValues() stays null unless runQuery reaches the point where it
            // allocates a new Vector.
            values = null;
        }

        public Vector getValues()
        {
            return values;
        }

        @Override
        public void runQuery() throws SQLite.Exception
        {
            ResultSet resultSet = new ResultSet();
            try
            {
                String sql = SqlStatements.selectReportTemplateInputIds(inputType, templateId);
                // If executeQuery throws, values is never assigned and the error is only logged at
                // INFO level. Callers therefore see null, not an exception.
                executeQuery(sql, resultSet);

                values = new Vector();

                Vector rows = resultSet.GetRows();
                for (int i = 0; i < rows.size(); i++)
                {
                    String[] entry = (String[]) rows.elementAt(i);
                    // Rows with a null array or a null first cell are skipped, so the result can
                    // be shorter than the row count.
                    if (entry != null && entry[0] != null)
                    {
                        // column 0 holds the input id
                        values.addElement(entry[0]);
                    }
                }
            }
            catch (SQLite.Exception e)
            {
                AbstractApplication.log(Level.INFO, "Could not retrieve the Selected Input values for ReportTemplateId=" + templateId 
                        + " and InputType=" + inputType, e);
            }
        }

        @Override
        public String getReaderName()
        {
            return "SelectedInputValuesReader";
        }
    }

    /**
     * The order matters. The stored selection is read first, then all available search engines,
     * because the stored ids are validated against that list. Only after that is the domain reader
     * loaded and commit() run for the dates.
     */
    public void reset()
    {
        selectedInputs = new Vector();
        Vector sei_tmp = readSelectedInputs(config.getId(), getSearchEngineType());

        final Vector ids = new Vector();
        // Fills ids with every search-engine id and builds the name-to-id table from them as a
        // side effect on this object.
        ProjectDbReaderTask seidReader = new ProjectDbReaderTask()
        {
            @Override
            public void runQuery() throws SQLite.Exception, ConfigurationException
            {
                ProjectStorage.fillSearchEngineIds(this, ids);
                searchEngineIds = Project.mapSearchEngineNames(ids);
            }

            @Override
            public String getReaderName() { return "SeID template reader"; }
        };
        AbstractProject.readProjectData(database, seidReader);

        // Falls back to all search engines when the report is local-only, nothing is stored, or
        // any stored id is no longer available. For example, stored ["3","7"] with available
        // ["3","5"] fails containsAll, so every name is selected.
        if(config.isLocalOnly() || sei_tmp == null || sei_tmp.size() == 0 || !ids.containsAll(sei_tmp)) {
            selectedInputs.addAll(searchEngineIds.keySet());
        } else {

            // Converts each stored id into the name the search engine manager reports, because
            // selectedInputs holds names.
            for(int i = 0; i < sei_tmp.size(); i++) {
                String or = (String) sei_tmp.elementAt(i);
                String seIntity = Application.GetSearchEngineManager().getSearchEngineName(or);
                selectedInputs.add(seIntity);
            }
        }

        // The domain reader is created once and reused on later resets; its label combines the
        // template name and id.
        if (project == null)
            project = new TargetInputInfoReader(database, config.getName() + " [" + config.getId() + "]");

        project.setReportIds(config.getId(), getDomainType());
        AbstractProject.readProjectData(database, project);
        commit();
    }

    /**
     * Copies references, not contents. Both reports then share the same selectedInputs vector, id
     * table and domain reader, so in-place edits on one are visible in the other. The dates are
     * re-read rather than copied.
     */
    public void copyFrom(AbstractTargetReport clone)
    {
        this.selectedInputs = clone.selectedInputs;
        this.templateId = clone.templateId;
        this.searchEngineIds = clone.searchEngineIds;

        this.project = clone.project;
        commit();
    }

    public void commit()
    {
        // Cleared first so that, if the read does not run, count() and capacity() fall back to the
        // filter built from -1.
        dates = null;
        ProjectDbReaderTask rdr = new ProjectDbReaderTask()
        {
            @Override
            public void runQuery() throws SQLite.Exception
            {
                // Reads the step-1 date frames up to the client's maximum step-1 update date,
                // using this task as the database handle.
                dates = ProjectStorage.readStep1DatesFrom(
                        Application.GetMaxStep1UpdateDate(config.getClientName()), 
                        (CachedDatabaseBase)this);
            }

            @Override
            public String getReaderName() { return "TargetInputInfoStep2DatesReader"; }
        };
        AbstractProject.readProjectData(database, rdr);
    }

    public int size3()
    {
        return 2;
    }

    /**
     * Only level 0 of the domain or search-engine type has contents. Any other level or type gives
     * null.
     */
    public Collection findAll(int inputType, Object initialKey, int initialSize)
    {
        if (inputType == getDomainType())
        {
            if (initialSize == 0)
                return getVisibleItems();
        }
        else if (inputType == getSearchEngineType())
        {
            if (initialSize == 0)
                return getSelectedOrAllKeys();
        }

        return null;
    }

    /**
     * Local-only reports always show every domain. Otherwise the sorted selection is shown, or all
     * domains when nothing is selected.
     */
    private Vector getVisibleItems()
    {
        if(config.isLocalOnly()) return project.getAllDomainsSorted();

        return project.getSelectedDomainsSorted().size() > 0 ?
                project.getSelectedDomainsSorted() : project.getAllDomainsSorted();
    }

    /*
     * Returns the selected or all available search engines
     */
    public Vector getSelectedOrAllKeys() 
    {
        // When selectedInputs is non-empty, the live vector is returned, so changes by the caller
        // alter this report's selection. The fallback is a fresh copy of all names.
        if(config.isLocalOnly()) return new Vector(searchEngineIds.keySet());

        return selectedInputs.size() > 0 ? 
                selectedInputs : new Vector(searchEngineIds.keySet()); 
    }

    /**
     * Gives the row count for a level, mirroring findAll: the visible size at level 0 and 0 for
     * level 1 or any other input.
     */
    public int addEntry(int initialSize, Object initialKey, int inputSize)
    {
        if (initialSize == getDomainType())
        {
            switch (inputSize)
            {
                case 0:
                    return getVisibleItems().size();
                case 1:
                    return 0;
            }
        }
        else if (initialSize == getSearchEngineType())
        {
            switch (inputSize)
            {
                case 0:
                    return getSelectedOrAllKeys().size();
                case 1:
                    return 0;
            }
        }

        return 0;
    }

    public int indexOf(int inputSize)
    {
        // Both types report 1, whichever codes a subclass assigns to them.
        if (inputSize == getDomainType()) return 1; else if (inputSize == getSearchEngineType()) return 1;
        return 0;
    }

    public ArrayList getAllChildKeys()
    {
        // Each element is an ArrayList of url ids for one domain; they are flattened in order, for
        // example [[4,9],[12]] becomes [4,9,12].
        Vector tuplesVec = project.getAllUrlIds();

        //this is adjusting the [[a][b][c]] format into [a b c]
        ArrayList selectedIds = new ArrayList();
        for (Iterator it = tuplesVec.iterator(); it.hasNext();)
        {
            ArrayList itemKeys = (ArrayList) it.next();
            selectedIds.addAll(itemKeys);
        }
        return selectedIds;
    }
    
    /*
     * Returns the list of all targets 
     */
    public Vector getAllTargets(){
        return project.getAllDomainsSorted();
    }
    /*
     * Returns the list of visible selected targets
     */
    public Vector getVisibleKeys(){
        // Same fallback as getVisibleItems, but the result is a new Vector so the caller can
        // change it freely.
        Vector domains = project.getSelectedDomainsSorted().size() == 0 || config.isLocalOnly() ? project.getAllDomainsSorted() : project.getSelectedDomainsSorted();
        return new Vector(domains);
    }

    public ArrayList getRowsForSelection(){
        Vector domains = project.getSelectedDomainsSorted();
        // Uses every domain's url ids when nothing is selected or the report is local-only,
        // otherwise only the selected domains' ids. In both cases the per-domain lists are
        // flattened into one list.
        Collection tuplesVec = domains == null || domains.size() == 0 || config.isLocalOnly() ? project.getAllUrlIds() : project.getSelectedUrlIds();
        ArrayList selectedIds = new ArrayList();
        for (Iterator it = tuplesVec.iterator(); it.hasNext();)
        {
            ArrayList itemKeys = (ArrayList) it.next();
            selectedIds.addAll(itemKeys);
        }
        
        return selectedIds;
    }

    public TargetDomain getTargetByDomainName(String domainName)
    {
        if(domainName == null) return null;
        //Returns TargetDomain entry
        return project.getDomainResultSet().GetValueByDomainName(domainName);
    }

    /*
     * Returns the found pages for the specified project domain id
     */
    public Hashtable/*<Integer, TargetURLPath>*/ getPathsByKey(Integer domainId)
    {
        if(domainId == null) return null;
        // Builds a reverse table from each path's integer value to the path itself. A repeated
        // integer keeps the later path, and a null value would make Hashtable.put throw.
        TargetURLResultSet rs = project.getUrlResultSet();
        Collection pathKeys = rs.GetSecondaryKeys(domainId);
        Hashtable pathTable = new Hashtable();
        for(Iterator pit = pathKeys.iterator();pit.hasNext();) {
            TargetURLPath path = (TargetURLPath) pit.next();
            pathTable.put((Integer)rs.GetValue(domainId, path), path);
        }
        return pathTable;
    }

    /*
     * Returns the found pages of all project domains
     */
    public Hashtable/*<Integer, TargetURLPath>*/ getAllPathsByKey()
    {
        Hashtable pathTable = new Hashtable();
        TargetURLResultSet rs = project.getUrlResultSet();
        // Merges the paths of every domain into one table, so equal integers from different
        // domains overwrite one another.
        for(Iterator tit = rs.GetKeys().iterator();tit.hasNext();) {
            Integer domainId = (Integer)tit.next();
            Collection pathKeys = rs.GetSecondaryKeys(domainId);
            for(Iterator pit = pathKeys.iterator();pit.hasNext();) {
                TargetURLPath path = (TargetURLPath) pit.next();
                pathTable.put((Integer)rs.GetValue(domainId, path), path);
            }
        }
        return pathTable;
    }

    /*
     * Return a set containg the available search engine keys
     */
    public Set getSearchEngineKeys()
    {
        // This is a live Hashtable key view, so removing an element from it also removes that
        // search engine from the table.
        return searchEngineIds.keySet();
    }

    /*
     * Returns the selected input values
     */
    public Vector getSelectedInputs()
    {
        return selectedInputs;
    }

    /*
     * Returns the id for the specified name, null if the id is not available
     */
    public String getSearchEngineId(String seName)
    {
        // The null guard is needed because Hashtable.get throws on a null key.
        return seName == null ? null : (String) searchEngineIds.get(seName);
    }

    /*
     * Returns an arrayList containing the se ids
     */
    public ArrayList getSearchEngineIds()
    {
        return new ArrayList(searchEngineIds.values());
    }

    public int count()
    {
        // Julian day of the first date frame, or that of the fallback filter built from -1 when
        // there is none.
        DataRangeFilter df = dates != null && dates.size() > 0 ? (DataRangeFilter) dates.get(0) : new DataRangeFilter(-1, false);
        return df.getDate().GetJulianDay();
    }

    public int capacity()
    {
        // Same as count() but for the second date frame, which needs at least two entries.
        DataRangeFilter df = dates != null && dates.size() > 1 ? (DataRangeFilter) dates.get(1) : new DataRangeFilter(-1, false);
        return df.getDate().GetJulianDay();
    }

    public boolean isDirty()
    {
        return false;
    }

    public int[] getTypeCodes()
    {
        return null;
    }

    public String describe(int toLength)
    {
        return "";
    }

    public boolean isReady()
    {
        return true;
    }

    public int[] getStateCodes()
    {
        // Exposes both type constants.
        return new int[]
                {
                    TYPE_SEARCH_ENGINE, TYPE_DOMAIN
                };
    }

    public String getLabel(int boardSize)
    {
        switch (boardSize)
        {
            case TYPE_SEARCH_ENGINE:
                return Message.Arg(Application.getMessages(), "urls");
            case TYPE_DOMAIN:
                return Message.Arg(Application.getMessages(), "ses");
        }
        return null;
    }

    public String getShortLabel(int inputType)
    {
        if (inputType == getDomainType()) return Message.Arg(Application.getMessages(), "domains");
        else if (inputType == getSearchEngineType()) return Message.Arg(Application.getMessages(), "ses");
        return null;
    }


    public String getTitle(int inputType)
    {
        if (inputType == getDomainType()) return Message.Arg(Application.getMessages(), "show.all.targets");
        else if (inputType == getSearchEngineType()) return Message.Arg(Application.getMessages(), "show.all.ses");
        return null;
    }

    public boolean isEnabled()
    {
        return false;
    }

    public int[] getOrderCodes()
    {
        return null;
    }

    public Vector getAllEntries()
    {
        return dates;
    }

    /**
     * Returns the full sets for level 0, ignoring any selection: every domain value or every
     * search-engine name.
     */
    public Collection listEntries(int inputSize, int inputType)
    {
        if (inputSize == getDomainType())
        {
            if (inputType == 0)
            {
                return project.getDomainResultSet().GetValues();
            }
        }
        if (inputSize == getSearchEngineType())
        {
            if (inputType == 0)
            {
                return searchEngineIds.keySet();
            }
        }
        return null;
    }

    /**
     * Domain selections are handed to the domain reader. Search-engine selections replace
     * selectedInputs in place, so every holder of that vector sees the change. Passing that same
     * vector as entries leaves it empty, because clear() runs before addAll.
     */
    public void replaceEntries(int inputSize, int inputType, Collection entries)
    {
        if (inputSize == getDomainType())
        {
            if(inputType == 0)
                project.setSelectedTargets(entries);
        }
        else if (inputSize == getSearchEngineType())
        {
            if (inputType == 0)
            {
                selectedInputs.clear(); selectedInputs.addAll(entries);
            }
        }

    }

    /**
     * Scans from the last frame towards the first and returns the first frame it meets whose
     * Julian day is at least matchDate and differs from count(). For example, with days [100, 90,
     * 80] and matchDate 85, index 2 (80) fails, index 1 (90) matches, and index 0 (100) is never
     * reached. The result is the fallback filter built from -1 when there are no frames or none
     * match.
     */
    public DataRangeFilter findDateAfter(int matchDate)
    {
        if (dates == null || dates.size() == 0)
            return new DataRangeFilter(-1, false);

        for (int i = dates.size() - 1; i >= 0; i--)
        {
            DataRangeFilter frame = (DataRangeFilter) dates.get(i);
            int startJDay = frame.getDate().GetJulianDay();
            if (startJDay >= matchDate && frame.getDate().GetJulianDay() != count())
                return frame;
        }

        return new DataRangeFilter(-1, false);
    }

    /**
     * Subclasses return the numeric code for each input type. findAll, addEntry, indexOf,
     * listEntries, replaceEntries, getShortLabel and getTitle compare their arguments against
     * these codes.
     */
    protected abstract int getSearchEngineType();

    protected abstract int getDomainType();
}
