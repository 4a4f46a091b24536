/*
 * Supplies the link manager's per-project information through one shared instance, which reopens
 * its project when a different project is asked for or the application's remote-access mode
 * changes. loadProjectInformation first fills a general-information map. Then, depending on the
 * load level and on whether the database version changed, it adds settings, preferences, report
 * templates, schedulers and logger events. Along the way it hands the same result object to a
 * shared ProjectInformationReader, which fills search engines, target domains and target URLs from
 * the project database. savePreferences writes the current user's preferences back in a single
 * transaction.
 */
package com.evdevel.linkmanager;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.ProjectLoadResult;
import com.evdevel.db.DatabaseOperation;
import com.evdevel.db.DatabaseQueries;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetDomainResultSet;
import com.evdevel.linkmanager.db.TargetURLResultSet;
import com.evdevel.linkmanager.project.ALMProjectInformation;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.project.ProjectStorage;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.data.DataRangeFilter;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.DatabaseTask;
import com.evdevel.project.ExternalStorage;
import com.evdevel.project.ProjectDbReaderTask;
import com.evdevel.project.ProjectInformation;
import com.evdevel.project.ProjectSettings2;
import com.evdevel.userlogger.UserLogger;
import com.evdevel.util.JulianDay;
import com.evdevel.util.SettingsProvider;
import com.evdevel.util.TimeConverter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

public class ProjectInformationManager extends ExternalStorage
{
    /**
     * Single shared instance, created by the first getOrReopenInstance call and cleared by reset;
     * after a reset the next call builds and opens a new one.
     */
    private static ProjectInformationManager instance = null;
    /**
     * Reader shared by every call to registerInformationReader; it is created once, and only the
     * information object it writes into is replaced on each load.
     */
    private static ProjectInformationReader informationReader = null;

    /**
     * Database task that fills the search-engine, target-domain, target-URL and logger-event parts
     * of the ALMProjectInformation given through setInformation, which must be called before the
     * task runs.
     */
    static class ProjectInformationReader extends ProjectDbReaderTask
    {
        private ALMProjectInformation information;


        public void setInformation(ALMProjectInformation information)
        {
            this.information = information;
        }

        @Override
        public void runQuery() throws SQLite.Exception
        {
            // Any failure is logged at INFO and swallowed, so parts already set on information
            // before the failure stay set and the later parts are left untouched.
            try
            {
                // search engines
                Vector searchEngines = new Vector();
                // The reader passes itself to each ProjectStorage and UserLogger call as the
                // database access for that query.
                ProjectStorage.fillSearchEngineIds(this, searchEngines);
                information.SetSearchEngines(searchEngines);
                
                //target domains
                TargetDomainResultSet targetDomains = ProjectStorage.createTargetDomainResults(this);
                TargetURLResultSet targetUrls = ProjectStorage.createTargetUrlResults(this);

                Collection domains = targetDomains.GetValues();
                // A null domain collection becomes an empty vector, so the URL loop below does
                // nothing and SetTargetURLs receives an empty map.
                Vector vect = domains != null ? new Vector(domains) : new Vector();
                information.SetTargetDomains(vect);

                //target urls
                HashMap hash = new HashMap();
                for (int i = 0; i < vect.size(); i++)
                {
                    TargetDomain domain = (TargetDomain)vect.get(i);
                    Collection urlPaths = targetUrls.GetURLPathsByDomainID(domain.GetID());
                    // The map is keyed by the TargetDomain object itself; a domain without URL
                    // paths gets an empty vector rather than null.
                    hash.put(domain, urlPaths != null ? new Vector(urlPaths) : new Vector());
                }
                information.SetTargetURLs(hash);

                //Logger information
                information.SetLoggerEvents(UserLogger.loadEvents(information.GetProjectName(), this));
            }
            catch (Throwable t)
            {
                AbstractApplication.log(Level.INFO, "Cannot load project information", t);
            }
        }

        @Override
        public String getReaderName()
        {
            return "ProjectInformationReader";
        }
    }


    public static synchronized ProjectInformationManager getInstance(String projectName,
            SettingsProvider settings) throws ConfigurationException
    {
        // Delegates with reopen set to false.
        return getOrReopenInstance(projectName, settings, false);
    }

    public static synchronized ProjectInformationManager getOrReopenInstance(String projectName,
            SettingsProvider settings, boolean reopen) throws ConfigurationException
    {
        if (instance == null)
        {
            instance = new ProjectInformationManager(projectName);
            instance.openProject(projectName, settings, reopen);
        }
        else
        {
            // True when the remote-access mode recorded by this storage no longer matches the
            // application's current setting.
            boolean connectionTypeChanges =
                    isRemoteAccess() != AbstractApplication.IsRemoteDatabaseAccess();
            // An existing instance is reopened when the mode changed, whenever remote access is in
            // use, or when another project is asked for; otherwise it is returned as is and the
            // reopen flag is ignored. The current preferences are saved before the switch.
            if (connectionTypeChanges || isRemoteAccess() ||
                    currentProjectName.compareTo(projectName) != 0)
            {
                instance.savePreferences();
                // The recorded mode is updated before reopening, so the next call compares against
                // the new mode.
                if (connectionTypeChanges)
                    setRemoteAccess(AbstractApplication.IsRemoteDatabaseAccess());
                instance.openProject(projectName, settings, reopen);
            }

        }
        return instance;
    }

    private ProjectInformationManager(String projectName) throws ConfigurationException
    {
        super(projectName);
    }

    @Override
    public void reset()
    {
        // Clears only the static reference; the next getInstance call creates a fresh manager.
        instance = null;
    }

    @Override
    public ProjectInformation loadProjectInformation(int projectID,
            DatabaseOperation db, AbstractProject project, int loadLevel,
            ProjectInformation prjInfo) throws ConfigurationException
    {
        ALMProjectInformation result;
        String projectName = getProjectDatabase(null).GetProjectName(projectID);
        ArrayList scheds = null;
        ArrayList<ReportTemplate> reps = null;

        // if prjInfo exists, the general information is not loaded again
        result = prjInfo != null ? (ALMProjectInformation) prjInfo : null;
        if (result == null)
        {
            result = new ALMProjectInformation(projectName);
            result.SetProjectId(projectID);
            fillGeneralInformation(projectID, db, result, (Project) project);
            if (db != null)
            {
                result.SetDBVersionChanged(db.hasVersionChanged());
                // A changed database version stops loading right after the general information.
                if (result.HasDBVersionChanged())
                    return result;
            }
        }

        // Also stops for a passed-in prjInfo whose version flag was set by an earlier call.
        if (result.HasDBVersionChanged())
            return  result;

        // Load level 0 asks for the general information only.
        if (loadLevel == 0)
            return result;

        applySettings(getApplicationSettings(), result);

        if (db != null)
            result.SetPreferences(ProjectSettings2.load(db));

        // Runs the shared reader on this same result object before schedulers and reports are
        // added. Without a database operation, project must be non-null here.
        registerInformationReader(db, result, (Project) project);

        if (db != null)
        {
            try
            {
                // Any failure while loading schedulers and report templates is rethrown as a
                // ConfigurationException that carries only the message.
                ProjectLoadResult taskData = loadProjectData(projectID, db, false, result, loadLevel);
                scheds = taskData.getSchedulers();
                reps = taskData.getReportTemplates();
                applyReportPreferences(projectID, reps);
            }
            catch (Throwable t)
            {
                throw new ConfigurationException(t.getMessage());
            }
        }
        else
        {
            // Without a database operation, schedulers and report templates are built from the
            // project object and the application storage.
            scheds = loadSchedulers(project);
            reps = AbstractProject.buildReportTemplates(Application.GetApplicationStorage(), project);
        }

        // Command schedulers are appended after the project's own; a null list on either side is
        // handled.
        ArrayList cmdSchedulers = getCommandSchedulers(projectID);
        if (cmdSchedulers != null)
        {
            if (scheds == null)
                scheds = new ArrayList();
            scheds.addAll(cmdSchedulers);
        }

        result.SetSchedulers(scheds);
        result.SetReportTemplates(reps);

        try
        {
            // Logger events are read again here with no database operation; on failure this is
            // logged and the events set earlier by the reader stay.
            result.SetLoggerEvents(UserLogger.loadEvents(
                    result.GetProjectName(), null));
        }
        catch (Throwable e)
        {
            Application.log(Level.INFO, "Could not load logger events for project " +
                    result.GetProjectName(), e);
        }

        return result;
    }

    private void applyReportPreferences(int projectID, ArrayList reps)
    {
        if (reps != null)
        {
            for (Object rep1 : reps)
            {
                ReportTemplate rep = (ReportTemplate) rep1;
                // The stored destination is looked up by project id and template name. A null list
                // is a no-op, and every element must be a ReportTemplate.
                int dest = ProjectSettings2.getReportDestination(projectID, rep.getName());
                rep.setDestination(dest);
            }
        }
    }

    /** The update dates of the project (DataRangeFilter), the newest first. */
    private static Vector getDataRanges(DatabaseOperation db)
    {
        Vector ranges = ProjectStorage.readAllStepDates(db);
        java.util.Collections.sort(ranges, java.util.Collections.reverseOrder());
        return ranges;
    }

    /**
     * Fills the general-information map under string keys: 0 creation date, 1 last update, 2 last
     * backup, 3 size, 4 description, 5 project name. A stored value is used when present, with -1
     * marking it unset; otherwise the value is derived and changed is set.
     */
    private void fillGeneralInformation(int projectID,
            DatabaseOperation db, ProjectInformation prjInfo, Project project)
    {
        //fill in the projects information hash map...
        HashMap projectInformation = new HashMap();
        // The map is attached before it is filled, so prjInfo sees every entry added below.
        prjInfo.SetGeneralInformation(projectInformation);

        ProjectInformation storedInfo = getProjectDatabase(null).GetProjectInfo(projectID);
        if (storedInfo == null)
            storedInfo = new ProjectInformation();
        boolean changed = false;

        DataRangeFilter dataRange = null;

        //Created
        if (storedInfo.GetCreationDate().GetJulianDay() != -1)
            projectInformation.put("0", storedInfo.GetCreationDate());
        else if (db != null && !db.hasVersionChanged())
        {
            // This branch runs only with a usable database. If the stored date is unset and db is
            // null or its version changed, key 0 is never put.
            Vector ranges = getDataRanges(db);
            int size = ranges.size();
            // Ranges are newest first, so the last element is the oldest; dates [d3, d2, d1] give
            // creation date d1. With no ranges, a default-constructed JulianDay is used instead.
            dataRange = (DataRangeFilter) (size > 0 ? ranges.get(size - 1) : null);
            if (dataRange != null)
                projectInformation.put("0", dataRange.getDate());
            else
                projectInformation.put("0", new JulianDay());
            // Only the creation date and the size are written back into storedInfo; last update and
            // backup stay in the map only.
            storedInfo.SetCreationDate((JulianDay) projectInformation.get("0"));
            changed = true;
        }

        projectInformation.put("4", storedInfo.GetProjectDescription());

        //Last update
        if (storedInfo.GetLastUpdateDate().GetJulianDay() != -1)
            projectInformation.put("1", storedInfo.GetLastUpdateDate());
        else if (db != null && !db.hasVersionChanged())
        {
            Vector ranges = getDataRanges(db);
            // Index 0 is the newest range, so [d3, d2, d1] gives last update d3. With no ranges,
            // day -2 is stored; as with key 0, key 1 is missing when no usable database is
            // available.
            dataRange = (DataRangeFilter) (ranges.size() > 0 ? ranges.get(0) : null);
            if (dataRange != null)
                projectInformation.put("1", dataRange.getDate());
            else
                projectInformation.put("1", new JulianDay(-2));
            changed = true;
        }
        
        // The name is fetched again from the project database and used both for the backup lookup
        // and as key 5.
        String pName = getProjectDatabase(null).GetProjectName(projectID);
        if (storedInfo.GetLastBackupDate().GetJulianDay() != -1)
            projectInformation.put("2", storedInfo.GetLastBackupDate());
        else
        {
            //Last backup
            int lastBackupDate = Application.GetLastBackupDate(pName, this);
            // -1 from GetLastBackupDate means no backup was found; the map then gets day -2.
            if (lastBackupDate != -1)
                projectInformation.put("2", new JulianDay(lastBackupDate));
            else
                projectInformation.put("2", new JulianDay(-2));
            changed = true;
        }

        projectInformation.put("5", pName);

        if (storedInfo.GetSize().intValue() != -1)
            projectInformation.put("3", storedInfo.GetSize());
        else
        {
            //size
            long size = getProjectSize(pName);
            // An unknown size (-1) is shown through TimeConverter.convert(-2L), while -1 itself is
            // written back into storedInfo.
            if (size != -1)
                projectInformation.put("3", TimeConverter.convert(size));
            else
                projectInformation.put("3", TimeConverter.convert(-2L));
            storedInfo.SetSize(size);
            changed = true;
        }

        // changed is true when any of the creation, last-update, backup or size values had to be
        // derived instead of read from storedInfo.
        prjInfo.SetUpdated(changed);
    }

    private void registerInformationReader(DatabaseOperation db,
            ALMProjectInformation result, Project project)
    {
        //execute database tasks for getting the extra information
        if (informationReader == null)
        {
            // Created lazily once and reused by every later load.
            informationReader = new ProjectInformationReader();
        }
        informationReader.setInformation(result);
        // With a database operation the reader runs on databaseConnection; otherwise it is handed
        // to project.readDatabasesRetry.
        if (db != null)
            AbstractProject.runTask(db, databaseConnection, informationReader);
        else
            project.readDatabasesRetry(informationReader);
    }

    @Override
    public void onDataFile(File file)
    {
    }

    @Override
    public boolean savePreferences()
    {
        // Nothing is written when the preferences are already in sync; false is returned then, as
        // it is on failure.
        if (preferences.IsInSync())
            return false;
        
        DatabaseTask dbTask = new DatabaseTask()
        {
            private boolean success = true;

            @Override
            public boolean isSuccessful()
            {
                return success;
            }

            @Override
            public void doTask()
            {
                try
                {
                    // Deleting and re-inserting inside one transaction replaces the user's whole
                    // preference set on success and leaves it unchanged on rollback.
                    executeSql("begin transaction;");

                    executeSql(DatabaseQueries.deleteUserPreferences(
                            Application.GetUserProfile().GetId()));

                    StringBuffer buff = new StringBuffer();
                    String key, value;
                    // Keys are copied into a new list before iterating. All insert statements are
                    // then joined with newlines and run in one executeSql call.
                    for (Iterator it = new ArrayList(ProjectInformationManager.this.preferences.GetKeys()).iterator();
                            it.hasNext();)
                    {
                        key = (String) it.next();
                        value = (String) ProjectInformationManager.this.preferences.GetValue(key, null);
                        buff.append(DatabaseQueries.insertUserPreference(
                                key, value, Application.GetUserProfile().GetId()) + '\n');
                    }

                    executeSql(buff.toString());

                    executeSql("commit; ");

                    // Reached only after a successful commit.
                    ProjectInformationManager.this.onPreferencesSaved();
                }
                catch (SQLite.Exception e)
                {
                    success = false;
                    // A failed rollback is only logged at INFO; the original error is still logged
                    // at SEVERE afterwards.
                    try
                    {
                        executeSql("rollback;");
                    }
                    catch (SQLite.Exception e2)
                    {
                        Application.log(Level.INFO, "Rollback of preferences failed: " +
                                e2.getMessage());
                    }
                    Application.log(Level.SEVERE, "Failed to save application preferences: " +
                            e.getMessage());
                }
            }
        };
        Project.runTask(databaseConnection, dbTask);
        // Returns the task's flag as read right after Project.runTask returns.
        return dbTask.isSuccessful();
    }

    /**
     *
     * @return always false
     */
    @Override
    public boolean isRemoteSupported()
    {
        return false;
    }

    // implemented methods
    @Override
    protected Class getApplicationClass()
    {
        return LinkManager.class;
    }


    /**
     * This override and the ones below return null or do nothing for this storage.
     */
    @Override
    public ArrayList getExtraItems(int projectID)
    {
        return null;
    }

    @Override
    public ArrayList getSchedulerList()
    {
        return null;
    }

    @Override
    public ArrayList getReportTemplates()
    {
        return null;
    }

    @Override
    public void setSchedulers(ArrayList schedulers)
    {
    }

    @Override
    public void setReportTemplates(ArrayList reports)
    {
    }

    @Override
    public void clearCache()
    {
    }

    @Override
    public void setReportItem(ArrayList itemRes, int projectID)
    {
    }
}
