package com.evdevel.linkmanager.project;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.data.DataRangeFilter;
import com.evdevel.db.CachedDatabaseBase;
import com.evdevel.db.DbObservable;
import com.evdevel.db.ProjectDbWaiter;
import com.evdevel.event.DataListener;
import com.evdevel.event.DatabaseChangeListener;
import com.evdevel.event.DatabaseChangedEvent;
import com.evdevel.keywordanalyzer.Website;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.LicenseManager;
import com.evdevel.linkmanager.datagatherer.GatherItem;
import com.evdevel.linkmanager.datagatherer.GatherListener;
import com.evdevel.linkmanager.db.DateNote;
import com.evdevel.linkmanager.db.IDResultSet;
import com.evdevel.linkmanager.db.LinkMerger;
import com.evdevel.linkmanager.db.LinkResultSet;
import com.evdevel.linkmanager.db.LinksCountChanges;
import com.evdevel.linkmanager.db.LinksCountEvolutionResultSet;
import com.evdevel.linkmanager.db.ReferrerCategory;
import com.evdevel.linkmanager.db.ReferrerDomainsResultSet;
import com.evdevel.linkmanager.db.ReferrerResultSet;
import com.evdevel.linkmanager.db.SqlStatements;
import com.evdevel.linkmanager.event.DatabaseChangeInfo;
import com.evdevel.linkmanager.reports.AbstractReport;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.linkmanager.reports.backlinks.BacklinksReport;
import com.evdevel.linkmanager.reports.backlinks2.BacklinksOverviewReport;
import com.evdevel.linkmanager.reports.domainsinfo.DomainsInfoReport;
import com.evdevel.linkmanager.reports.export.IndexedPagesReport2;
import com.evdevel.linkmanager.reports.export2.LinkTextPieReport;
import com.evdevel.linkmanager.reports.html.ReferrersReport;
import com.evdevel.linkmanager.reports.linktextoverview.OverviewReport;
import com.evdevel.linkmanager.reports.output.SearchEngineReport;
import com.evdevel.linkmanager.reports.referrersbyse.ReferrersBySEReport;
import com.evdevel.linkmanager.reports.referrersinfo.ReferrersInfoReport;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.linkmanager.ui.ViewFlags;
import com.evdevel.linkmanager.ui.SearchOptions;
import com.evdevel.linkmanager.ui.wizard.sekeyword.GatherProgressListener;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectDbReaderTask;
import com.evdevel.project.DatabaseTask;
import com.evdevel.project.ProjectSettings3;
import com.evdevel.reporttemplate.AbstractReportTemplate;
import com.evdevel.reporttemplate.ReportTemplateLoader;
import com.evdevel.resultset.ResultSet;
import com.evdevel.ui.DelegatingDatabase;
import com.evdevel.util.JulianDay;
import com.evdevel.util.LinkLabelListener;
import com.evdevel.util.Message;
import com.itextpdf.text.DocumentException;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

public class Project extends AbstractProject implements DatabaseChangeListener, GatherListener
{

    private UserInterface userInterface;

    private boolean busy = false;

    /** Step 1 updater. */
    private Step1Updater  activeTask;

    /** Step 2 updater. */
    private Step2Updater currentJob;

    /**
     * Flag for the schedule updater. While set, the project can not be edited.
     */
    private boolean updateRunning2 = false;

    /**
     * Links filtered by the first date filter.
     */
    private LinkResultSet linkResults = new LinkResultSet(
            new int[] {0, -1, 1, 2, 3, 4});

    /**
     * Links filtered by the second date filter.
     */
    private LinkResultSet backlinksResults = new LinkResultSet(
            new int[] {0, -1, 1, 2, 3, 4});

    /**
     * Comparison links filtered by the first date filter.
     */
    private LinkResultSet firstPeriodExtras = new LinkResultSet(
            new int[] {0, -1, 1, 2, 3, 4});

    /** Comparison links filtered by the second date filter.
     */
    private LinkResultSet linkResultsCopy = new LinkResultSet(
            new int[] {0, -1, 1, 2, 3, 4});

    /**
     * Merged resultset for all backlink requests (session and comparison).
     */
    private LinkMerger backlinkCollector;

    /** Update process dates. */
    private Vector availableDates;

    /** Loader for report templates. */
    private ReportTemplateLoader loader;

    private ProjectFilter filterTask; 

    private ViewFlags viewFlags = new ViewFlags();

    private SearchOptions updateSettings = new SearchOptions();

    private DatabaseHandler databaseInfo;

    private ProjectStorage storage;

    boolean databaseReady2 = false;

    Step1DatesReader step1Reader;

    class WebsitesReader extends ProjectDbReaderTask
    {
        Website[] sites;

        public Website[] getWebsites()
        {
            return sites;
        }

        @Override
        public void runQuery() throws SQLite.Exception, ConfigurationException
        {
            // The reader itself is passed as the database, so the websites are read within this
            // reader's query.
            sites = Project.this.getWebsites((CachedDatabaseBase) this);
        }

        @Override
        public String getReaderName()
        {
            return "Websites Reader";
        }
    }



    private Step2DatesReader step2Reader;
    public static final int INITIAL_STEP = 1;
    public static final int ACTION_LINK_CATEGORY = 6;
    private NoteRecordReader noteReader;
    public static final int MAX_STEP = 3;
    public static final int DEFAULT_DAY_RANGE = 30;

    /*
     * Reads a single note record by its id.
     */
    private class NoteRecordReader extends ProjectDbReaderTask
    {
        private int noteId;

        private DateNote note;

        NoteRecordReader()
        {
        }

        void setNoteId(int noteId)
        {
            this.noteId = noteId;
            // Clearing the note keeps a note read for an earlier id from being returned if the new
            // query finds no row.
            note = null;
        }

        @Override
        public void runQuery() throws SQLite.Exception
        {
            ResultSet set = new ResultSet();
            queryInto(SqlStatements.selectNoteRecord(noteId), set);
            // No record for the id leaves the note null.
            if (set.GetRows().size() <= 0)
                return;

            String[] row = (String[]) set.GetRows().get(0);
            // Day and kind are parsed as base 10 numbers; a non-numeric value throws
            // NumberFormatException out of runQuery.
            int day = Integer.parseInt(row[0], 10);
            String text = row[1];
            int kind = Integer.parseInt(row[2], 10);
            note = new DateNote(noteId, day, text, kind, 2, false);
        }

        @Override
        public String getReaderName()
        {
            return "ProjectNoteRecordReader";
        }

        public DateNote getNote()
        {
            return note;
        }
    }

    /*
     * Reads the step 2 dates, falling back to a forced load when none are found.
     */
    class Step2DatesReader extends ProjectDbReaderTask
    {
        private Vector dates;

        public Vector getDates()
        {
            return dates;
        }

        @Override
        public void runQuery() throws SQLite.Exception
        {
            dates = null;
            // A forced read is tried only when the normal read gives no dates; dates may still be
            // null if both reads find none.
            dates = Project.this.getStep2UpdateDates(false, this);
            if (dates == null || dates.size() == 0)
                dates = Project.this.getStep2UpdateDates(true, this);
        }

        @Override
        public String getReaderName()
        {
            return "Step2DatesReader";
        }
    }

    /*
     * Reads the step 1 dates, falling back to a forced load when none are found.
     */
    private class Step1DatesReader extends ProjectDbReaderTask
    {
        private Vector dates;

        public Vector getDates()
        {
            return dates;
        }

        @Override
        public void runQuery() throws SQLite.Exception
        {
            dates = null;
            // Same fallback as the step 2 reader: normal read first, forced read only when it
            // finds nothing.
            dates = Project.this.getStep1UpdateDates(false, this);
            if (dates == null || dates.size() == 0)
                dates = Project.this.getStep1UpdateDates(true, this);
        }

        @Override
        public String getReaderName()
        {
            return "Step1DatesReader";
        }
    }

    /*
     * Utility for displaying a popup containing all available actions.
     */

    private class PopupMouseListener extends MouseAdapter
    {

        private JPopupMenu popupMenu = new JPopupMenu();

        private boolean popupTriggerOnly;

        public PopupMouseListener(boolean popupTriggerOnly)
        {
            this.popupTriggerOnly = popupTriggerOnly;
            AbstractAction[] actions = createPopupActions();
            for(int i = 0; i < actions.length; i++)
                popupMenu.add(actions[i]);
        }


        /**
         * Both press and release are handled because Swing reports the popup trigger on press on
         * some platforms and on release on others.
         */
        @Override
        public void mousePressed(MouseEvent e)
        {
            showPopup(e);
        }
        @Override
        public void mouseReleased(MouseEvent e)
        {
            showPopup(e);
        }

        private void showPopup(MouseEvent e)
        {
            // When not limited to popup triggers, any press or release shows the menu.
            if (popupTriggerOnly)
                if (e.isPopupTrigger() == false)
                    return;

            popupMenu.show((Component) e.getSource(),
                    e.getPoint().x, e.getPoint().y);
        }


    }

    private class ProjectLoadReader extends ProjectDbReaderTask
    {
        ConfigurationException loadError;

        @Override
        public void runQuery() throws SQLite.Exception
        {
            // The error is stored instead of thrown because runQuery declares only
            // SQLite.Exception; callers check getLoadError after the read, and a clean run resets
            // it to null.
            loadError = null;
            try
            {
                storage.refreshDomainAliases(this);
            } catch(ConfigurationException e) {
                loadError = e;
            }
        }


        @Override
        public String getReaderName()
        {
            return "ProjectLoadReader";
        }

        public ConfigurationException getLoadError()
        {
            return loadError;
        }

    }

    /**
     * Makes sure the referrers, referrer domains and links cache is up to
     * date.
     *
     * @throws ConfigurationException :
     *             If there appears to be a configuration problem.
     * @throws SQLite.Exception :
     *             in case of a database error
     */
    private synchronized void refreshCaches(CachedDatabaseBase cachedDatabase,
            ArrayList ids, ArrayList ids2, DataRangeFilter filter1,
            DataRangeFilter filter2, int operation, boolean refreshResults)
                                    throws SQLite.Exception, ConfigurationException
    {
        boolean filterCriteriaChanged, ids1Changed, ids2Changed;
        boolean operationChanged, cacheChanged;

        // Every flag starts true, so with no merger yet (first call, or after invalidateCache)
        // nothing is skipped and all four link sets are loaded.
        filterCriteriaChanged = ids1Changed = ids2Changed = operationChanged
                = cacheChanged = true;

        if (backlinkCollector != null)
        {
            filterCriteriaChanged = backlinkCollector.filtersChanged(filter1,
                    filter2);
            ids1Changed = backlinkCollector.primaryListChanged(ids);
            ids2Changed = backlinkCollector.secondaryListChanged(ids2);
            operationChanged = backlinkCollector.getOperation() != operation;
            // True only when the merger reports no pending change and refreshResults is set, so a
            // caller asking for refreshed results forces a reload even when ids, filters and
            // operation all match the last call.
            cacheChanged = !backlinkCollector.isChanged()
                    && (backlinkCollector.isChanged() != refreshResults);
        }

        // Returns early only when ids, secondary ids, both filters and the operation all match the
        // merger's last state and no refresh was requested; then the current merged links stay
        // valid.
        if (!filterCriteriaChanged && !ids1Changed && !ids2Changed
                && !operationChanged)
            if (!cacheChanged)
                return;

        // A missing merger means the caches were invalidated, so the referrer and domain sets are
        // rebuilt in full rather than refreshed.
        boolean buildAllCaches = backlinkCollector == null;

        ReferrerResultSet referrerResults = getStorage().refreshReferrers(buildAllCaches, false, true, cachedDatabase);

        ReferrerDomainsResultSet domains = getStorage().refreshReferrerDomains(buildAllCaches, false, true, cachedDatabase);

        Hashtable domainidByUrlid = getStorage().refreshTargetUrls(cachedDatabase).GetDomainIDsByURLID();
        // With refreshAll set, ids become null below, so the session links are loaded for all
        // targets and a change of the primary ids alone does not trigger a reload.
        boolean refreshAll = refreshResults
                || backlinkCollector != null && backlinkCollector.isChanged();

        // when everything is refreshed the links are not restricted to the ids
        ArrayList listIds1 = refreshAll ? null : ids;

        // session links sync&collection
        if (!linkResults.IsInSync() || cacheChanged || filterCriteriaChanged
                || !refreshAll && ids1Changed)
            loadLinkResults(cachedDatabase, linkResults, listIds1, domainidByUrlid, filter1);

        // Same ids as the first session set, filtered by the second date filter instead of the
        // first.
        if (!backlinksResults.IsInSync() || cacheChanged
                || filterCriteriaChanged || !refreshAll && ids1Changed)
            loadLinkResults(cachedDatabase, backlinksResults, listIds1, domainidByUrlid, filter2);

        // comparison part
        if (ids2 != null)
        {
            // The comparison sets are loaded only when secondary ids are given, and always
            // restricted to them, even when refreshAll is set.
            if (!firstPeriodExtras.IsInSync() || filterCriteriaChanged || ids2Changed)
                loadLinkResults(cachedDatabase, firstPeriodExtras, ids2, domainidByUrlid, filter1);

            if (!linkResultsCopy.IsInSync() || filterCriteriaChanged || ids2Changed)
                loadLinkResults(cachedDatabase, linkResultsCopy, ids2, domainidByUrlid, filter2);
        }

        // The merger is created only here, around the two session link sets; later calls keep
        // these references and only clear its caches.
        if (backlinkCollector == null)
            backlinkCollector = new LinkMerger(referrerResults, domains,
                    linkResults, backlinksResults, getStorage().getReferrerCategories(true, cachedDatabase));
        else
            backlinkCollector.clearCaches();

        backlinkCollector.initWithFlag(ids, ids2, operation, filter1, filter2,
                refreshResults);

        // Without secondary ids, both comparison arguments are null, so only the session links are
        // merged.
        backlinkCollector.mergeLinks(ids2 == null ? null : linkResultsCopy,
                ids2 == null ? null : firstPeriodExtras);
    }

    /**
     * Returns a LinksCountChanges object built from the link counts of the
     * given targets for the two date filters, and of the comparison targets
     * when these are given.
     *
     * @param cachedDatabase
     * @param targetIdsRaw
     * @param targetIdsComparisonRaw
     * @param dateFilter
     * @param secondDateFilter
     * @param operation
     * @return
     * @throws SQLite.Exception
     * @throws ConfigurationException
     */
    public synchronized LinksCountChanges createResults(DelegatingDatabase cachedDatabase,
            Hashtable targetIdsRaw, Hashtable targetIdsComparisonRaw,
            DataRangeFilter dateFilter, DataRangeFilter secondDateFilter, int operation)
            throws SQLite.Exception, ConfigurationException
    {

        ReferrerResultSet  referrerResults = getStorage().refreshReferrers(false, false, true, cachedDatabase);
        ReferrerDomainsResultSet domains = getStorage().refreshReferrerDomains(false, false, true, cachedDatabase);

        LinksCountEvolutionResultSet resultSetSecond = new LinksCountEvolutionResultSet(0, 1, 2, 3);

        LinksCountEvolutionResultSet resultSetFirst = new LinksCountEvolutionResultSet(0, 1, 2, 3);

        // The id lists of all targets are joined into one list; ids that appear under several
        // targets are kept once per target.
        ArrayList ids = new ArrayList();
        for (Iterator it = targetIdsRaw.values().iterator(); it.hasNext();)
        {
            ArrayList linkIdSet = (ArrayList) it.next();
            ids.addAll(linkIdSet);
        }

        // resultSetSecond is filled with the first date filter and resultSetFirst with the second,
        // and they are passed to LinksCountChanges in that order.
        fillLinksCountEvolution(cachedDatabase, resultSetSecond, ids, null,
                dateFilter);

        fillLinksCountEvolution(cachedDatabase, resultSetFirst, ids, null,
                secondDateFilter);


        LinksCountChanges linkChanges = new LinksCountChanges(referrerResults, domains,
                resultSetSecond, resultSetFirst, getStorage().getReferrerCategories(true, cachedDatabase));


        LinksCountEvolutionResultSet comparisonSecond = null;
        LinksCountEvolutionResultSet comparisonFirst = null;
        ArrayList idsComparison = null;

        if (targetIdsComparisonRaw != null)
        {

            idsComparison = new ArrayList();
            for (Iterator it = targetIdsComparisonRaw.values().iterator(); it.hasNext();)
            {
                ArrayList linkIdSet = (ArrayList) it.next();
                idsComparison.addAll(linkIdSet);
            }

            // As with the session sets, comparisonFirst gets the first date filter and
            // comparisonSecond the second; both stay null when no comparison targets are given.
            comparisonFirst = new LinksCountEvolutionResultSet(0, 1, 2, 3);

            comparisonSecond = new LinksCountEvolutionResultSet(0, 1, 2, 3);

            fillLinksCountEvolution(cachedDatabase, comparisonFirst, idsComparison, null,
                    dateFilter);

            fillLinksCountEvolution(cachedDatabase, comparisonSecond, idsComparison, null,
                    secondDateFilter);
        }

        linkChanges.configure(ids, idsComparison, operation, dateFilter,
                secondDateFilter);

        // The comparison sets go in the order second, first, and the raw id tables are passed as
        // well, so per-target counts can be built.
        linkChanges.updateChanges(comparisonSecond, comparisonFirst, targetIdsRaw,
                targetIdsComparisonRaw);

        return linkChanges;

    }


    /**
     * Synchronized on the project like refreshCaches and createResults, so the merger cannot be
     * dropped in the middle of a rebuild.
     */
    public synchronized void invalidateCache(DataListener changes,
            boolean forceRefresh)
    {
        boolean invalidate;

        // A null change set invalidates everything; the condition below dereferences changes only
        // when invalidate is false, and then it is not null.
        invalidate = forceRefresh || changes == null
                || changes.matches(DatabaseChangeInfo.kLinkChanged)
                || changes.matches(DatabaseChangeInfo.kLinksChanged)
                || changes.matches(DatabaseChangeInfo.kReferrersChanged);

        if (invalidate)
            backlinkCollector = null;

        // mark the link caches dirty
        if (invalidate || changes.matches(DatabaseChangeInfo.kReferrersChanged))
        {
            // Unsynced sets are reloaded by the next refreshCaches call whatever its other flags
            // say.
            linkResults.SetInSync(false);
            backlinksResults.SetInSync(false);
            firstPeriodExtras.SetInSync(false);
            linkResultsCopy.SetInSync(false);
        }
    }



    /**
     * Sets the completed status for the running updaters.
     */
    public void completeUpdaters()
    {
         // Each updater is stopped in its own try, so a database failure on step 1 does not keep
         // step 2 from finishing; failures are only logged.
         try
        {
            if(activeTask != null && activeTask.isRunning())
               activeTask.stop();
        }catch(SQLite.Exception e) { AbstractApplication.log(Level.INFO, "Failed to set completed status for STEP1 updater.");};

        try
        {
           if(currentJob != null && currentJob.isUpdating())
               currentJob.finishUpdate();
        }catch(SQLite.Exception e) { AbstractApplication.log(Level.INFO, "Failed to set completed status for STEP2 updater.");};
    }

    /**
     * Runs the report of the template with the given code.
     * @param reportCode
     * @param visible
     * @return the template, or null if there is none for the code
     */

    public AbstractReportTemplate createReport(int reportCode, boolean visible)
    {
        AbstractReportTemplate template = loader.getTemplate(reportCode);
        if (template == null)
            return null;

        // Without a UI the template is made non-interactive so the report runs without prompting.
        if (!AbstractApplication.ShowUI())
            template.setInteractive(false);

        template.setFlagged(false);

        // The template is returned even when the report fails, since runReport reports errors
        // itself.
        runReport(template, visible);

        return template;
    }

    /**
     * Returns the template with the given code.
     * @param code
     * @return
     *
     */
    public AbstractReportTemplate getReport(int code)
    {
        return loader.getTemplate(code);
    }

    /**
     * Creates the report for the template and starts it.
     *
     * @param template
     */
    public void runReport(AbstractReportTemplate template, boolean visible)
    {
        AbstractReport report = null;
        boolean errorOccured = false;

        template.setFlagged(false);

        if (visible)
        {
            template.getTemplateDelegate().reset();
            template.resetHeaderFooter();
        }

        // An unnamed template is reported under the preview text instead of a quoted name.
        String reportName = template.getName() != null ? "'" + template.getName() + "'" : Message.Arg(Application.ds(),"rep.writer.preview");

        try
        {
            // A type code without a case leaves report null, so nothing is started and no error is
            // shown.
            switch (template.getTemplateType())
            {
                case 0:
                    report = new ReferrersReport(this, template, AbstractApplication.ShowUI());
                    break;

                case 1:
                    // Dropping the merger makes the backlinks report's first cache refresh rebuild
                    // everything instead of reusing merged links.
                    backlinkCollector = null;
                    report = new BacklinksReport(this, template, AbstractApplication.ShowUI());
                    break;

                case 2:
                    report = new SearchEngineReport(this, template, AbstractApplication.ShowUI());
                    break;

                case 3:
                    report = new LinkTextPieReport(this, template, AbstractApplication.ShowUI());
                    break;

                case 4:
                    report = new BacklinksOverviewReport(this, template, AbstractApplication.ShowUI());
                    break;

                case 5:
                    report = new OverviewReport(this, template, AbstractApplication.ShowUI());
                    break;

                case 6:
                    report = new DomainsInfoReport(this, template, AbstractApplication.ShowUI());
                    break;

                case 7:
                    report = new ReferrersBySEReport(this, (ReportTemplate) template, AbstractApplication.ShowUI());
                    break;

                case 8:
                    report = new ReferrersInfoReport(this, template, AbstractApplication.ShowUI());
                    break;

                case 9:
                    report = new IndexedPagesReport2(this, template, AbstractApplication.ShowUI());
                    break;
            }

        } catch (IOException e)
        {
            errorOccured = true;

            String msg = Message
                    .Arg(
                            Application.ds(),
                            "rep.writer.access.err",
                            template
                                    .getComponentValue(template.getExtension()));

            msg = Message.Arg(Application.ds(), "rep.writer.err", reportName, msg);

            AbstractApplication.log(Level.INFO, msg, e);

            // With a user interface the error is shown and the method returns; without one it is
            // only logged. In both cases the finally block starts nothing because errorOccured is
            // set.
            if (userInterface != null)
            {

                JOptionPane.showMessageDialog(getFrame(), msg, Message
                        .Arg(Application.ds(), "error"), JOptionPane.ERROR_MESSAGE);
                return;
            }
        } catch (DocumentException e)
        {
            errorOccured = true;

            String msg = Message
                    .Arg(
                            Application.ds(),
                            "rep.writer.doc.err",
                            template
                                    .getComponentValue(template.getExtension()));

            msg = Message.Arg(Application.ds(), "rep.writer.err", reportName, msg);

            AbstractApplication.log(Level.INFO, msg, e);

            if (userInterface != null)
            {
                JOptionPane.showMessageDialog(getFrame(), msg, Message
                        .Arg(Application.ds(), "error"), JOptionPane.ERROR_MESSAGE);
                return;
            }
        } finally
        {
            // Runs after the returns in the catch blocks too; the check keeps a failed or
            // unmatched report from starting.
            if (!errorOccured && report != null)
            {
                startReport(report);
            }
        }
    }

    public void showReportTemplate(ReportTemplate template)
    {
        userInterface.ShowReportTemplateDialog(template);
    }



    @Override
    public void updateScheduleStatus(final int step1TaskId, final int step2TaskId)
    {
        DatabaseTask task = new DatabaseTask()
        {

            @Override
            public void execute() throws SQLite.Exception
            {
                String sql[] = SqlStatements.deleteTimeRangeRecords(step1TaskId, step2TaskId);

                for(int index = 0; index < sql.length; index++)
                   executeSql(sql[index]);

            }
        };

        // Applied through applyUpdate, while setReportState only queues its task on the storage.
        applyUpdate(task);

    }

    @Override
    public void setProjectField(final String field)
    {
        openProjectFull(field, false, false, false, false, false, true);
    }

    @Override
    public void setReportState(final int step1TaskId, final int step2TaskId)
    {
        final DatabaseTask task = new DatabaseTask(){

            @Override
            public void execute() throws SQLite.Exception
            {
                runSql(SqlStatements.deleteUpdateHistoryRange(step1TaskId, step2TaskId));
            }

        };

        getStorage().queueTask(task);
    }


    @Override
    public void applyUserSettings(DbObservable sourceDb, final int step1TaskId, final int step2TaskId)
    {

        DatabaseTask task = new DatabaseTask(){

            @Override
            public void execute() throws SQLite.Exception
            {
                String sql[];

                // The deletions of all statements run inside one transaction, so they are
                // committed together.
                executeSql("begin; ");

                sql = SqlStatements.deleteTimeRangeRecords(
                        step1TaskId, step2TaskId);
                for (int index = 0; index < sql.length; index++)
                    executeSql(sql[index]);

                executeSql("commit; ");
            }
        };

        // The task is run against the given source database rather than this project's storage
        // queue.
        AbstractProject.updateDatabaseWithSettings(sourceDb, null, task);

    }

    /**
     * Creates the filter helper of this project.
     */
    private void initHelper()
    {
        filterTask = new ProjectFilter(this);
    }



    /**
     * Sets the final status for an update process and notifies the
     * listeners that the update dates changed.
     * @param step1TaskId step1
     * @param step2TaskId step2
     */
    @Override
    public void setStatus(final int step1TaskId, final int step2TaskId)
    {
        // Both date caches are cleared first so the reload and updateCurrentDate read the new
        // update history.
        clearStep1Cache();
        clearStep2Cache();
        loadBacklinkDates(true);

            // The last full update date is recomputed only when it falls in the range of the
            // finished tasks.
            if (getStorage().isLastFullUpdateInRange(step1TaskId, step2TaskId))
               updateCurrentDate();


        // Listeners are told that all three date kinds changed, since both step caches were
        // reloaded.
        DatabaseChangeInfo info = new DatabaseChangeInfo(
                           DatabaseChangeInfo.kSearchEngineLinksDatesChanged |
                           DatabaseChangeInfo.kLinkDatesChanged|
                           DatabaseChangeInfo.kBackLinksComparisonDatesChanged);
        notifyDatabaseChanged(new DatabaseChangedEvent(databaseInfo.getDatabase(),
                                                       info));


    }



    /**
     * Sets the last full update date to the first enabled available date,
     * or to -1 if there is none.
     */
    void updateCurrentDate()
    {
        // availableDates is read after this reload; null or empty sets the date to -1.
        loadStep2UpdateDates(false);

        if (availableDates == null || availableDates.size() == 0)
            getStorage().setLastFullUpdateDate(-1);
        else
        {
            // The first date not disabled in list order becomes the last full update date; if all
            // are disabled the date is -1.
            boolean processed = false;
            for (int index = 0; index < availableDates.size(); index++)
            {
                DataRangeFilter filter = (DataRangeFilter)availableDates.get(index);
                if (!filter.isDisabled())
                {
                    getStorage().setLastFullUpdateDate(filter.getDay().GetJulianDay());
                    processed = true;
                    break;
                }
            }
            if (!processed)
                getStorage().setLastFullUpdateDate(-1);
        }
    }

    /**
     * Reloads the dates and notifies the listeners when the step 2 job is present.
     */
    private void refreshIfReady()
    {
        // Runs only while a step 2 job exists and today is excluded; otherwise the dates are left
        // as they are.
        if (currentJob != null && isTodayExcluded())
        {
            clearStep2Cache();
            loadBacklinkDates(true);
            notifyDatabaseChanged(new DatabaseChangedEvent(databaseInfo.getDatabase(), currentJob.getEventSource()));
        }
    }


    public void assignToCategory(Vector ids, ReferrerCategory crtCategory)
    {
        getStorage().assignCategories(ids, crtCategory.GetId());
    }

    public void removeFromCategory(Vector ids, ReferrerCategory crtCategory)
    {
        getStorage().assignCategoriesByKey(ids, crtCategory.GetId());
    }


    @Override
    protected AbstractReportTemplate newReportSettings()
    {
        return new ReportTemplate();
    }

    @Override
    public void onDatabaseClose()
    {
        releaseResources();
    }

    public boolean isBusy()
    {
        return busy;
    }

    public void setBusy()
    {
        busy = true;
    }

    public void clearBusy()
    {
        busy = false;
    }

    public boolean isFeatureAvailable()
    {
        return projectManager.isAvailable();
    }

    public static boolean isTrial()
    {
        return updateRunning;
    }

    @Override
    public Object getProjectData()
    {
        // The three entries are the two message lines and a clickable label that opens the
        // browser.
        Object args[] = new Object[3];

        args[0] = Message.Arg(Application.ds(), "feature.notavail.text1", LicenseManager.getEdition());
        args[1] = Message.Arg(Application.ds(), "feature.notavail.text2");

        JLabel webLink = new JLabel("http://www.vendor.example/upgrade.html");
        webLink.addMouseListener(new LinkLabelListener(webLink, Application.GetBrowserOpener()));
        args[2] = webLink;

        return args;
    }

    public void openReport(AbstractReportTemplate reportTemplate)
    {
        reportTemplate.setInteractive(true);
        // runReport renders the preview copy, not the template passed in.
        reportTemplate = ReportRenderer.previewCopy((ReportTemplate)reportTemplate);
        runReport(reportTemplate, false);
    }



    public boolean canEdit()
    {
        // Editing is blocked while either update flag is set or the project is held in application
        // storage.
        return !updateRunning && !updateRunning2 && (!AbstractApplication.GetApplicationStorage().isStored(getProjectName()));
    }

    public void saveRecords(Vector dataChanges)
    {
        storage.saveReferrerCategories(dataChanges);
    }


    public void updateContactInfo(ArrayList referrers, IDResultSet selectedSet)
    {
        userInterface.UpdateContactInfo(referrers, selectedSet);
    }


    public void setContactStatus(ArrayList referrers, IDResultSet selectedSet, int newContactStatus)
    {
        userInterface.SetContactStatus(referrers, selectedSet, newContactStatus);
    }

    public void showNewPreferences()
    {
        if (userInterface != null)
            userInterface.DisplayNewPreferences(1);
    }

    public void showContactEmailPrefs()
    {
        if (userInterface != null)
            userInterface.DisplayContactEmailPrefs();
    }



    /**
     * Retrieves the update dates recorded before the last step 1 update
     * of the given project.
     *
     * @param projectName the project whose last step 1 date is used
     * @param settings provides the database access
     */
    public static Vector readBackupDates(String projectName, ProjectSettings3 settings)
    {
        // Only history records older than the most recent step 1 update of the project are read.
        int julianDay = Application.GetMaxStep1UpdateDate(projectName);

        ProjectDbWaiter waiter = (ProjectDbWaiter)settings.getDbWaiter();

        final String getBacklinksSql = SqlStatements.selectUpdateHistoryBeforeDate(
                2, julianDay);

        final String getSeLinksSql = SqlStatements.selectUpdateHistoryBeforeDate(
                8, julianDay);

        // Both queries append to this one result set, backlink rows first, then search engine
        // rows, without sorting.
        final ResultSet results = new ResultSet();

        ProjectDbReaderTask dateReader = new ProjectDbReaderTask()
        {
            @Override
            public void runQuery() throws SQLite.Exception
            {
                queryInto(getBacklinksSql, results);
                queryInto(getSeLinksSql, results);
            }

            @Override
            public String getReaderName()
            {
                return "BackupDatesReader.External";
            }

        };

        readRecords(waiter, dateReader);

        Vector backupDates = new Vector();

        Vector rows = results.GetRows();
        for (int index = 0; index < rows.size(); index++)
        {
            String[] row = (String []) rows.elementAt(index);
            // Null or empty rows are skipped; each other row yields a date filter from its first
            // two columns.
            if (row != null && row.length > 0)
                backupDates.add(new DataRangeFilter(row[0], row[1]));
        }

        return backupDates;
    }

	/**
	 * Calculates the earliest available day in the updates
	 * history ( as julian day)
	 * @return Julian day for the first valid analysis
	 */
	@Override
	public int getMinJulianDay()
	{
        // The readers are created once and reused; each readDatabasesRetry call reruns the query,
        // so the dates are read fresh every time.
        if (step1Reader == null)
            step1Reader = new Step1DatesReader();

        readDatabasesRetry(step1Reader);

        Vector dates = step1Reader.getDates();

        if (step2Reader == null)
            step2Reader = new Step2DatesReader();

        readDatabasesRetry(step2Reader);

        Vector dates2 = step2Reader.getDates();

        //minim
        int day1 = 0;
        int day2 = 0;

        // The last entry is taken as the earliest day, so the date lists are expected newest
        // first; an empty list yields 0.
        day1 = getJulianDay(dates, dates.size() - 1);
        day2 = getJulianDay(dates2, dates2.size() - 1);

        // If either list is empty its day is 0 and the minimum is 0, so today's day is returned.
        // For example, step 1 earliest 2459000 and no step 2 dates gives min(2459000, 0) = 0, so
        // the result is today.
        int minDay = Math.min(day1, day2);

        //do not return 0
        if (minDay == 0)
            return new JulianDay().GetJulianDay();

        return minDay;
	}

	/**
	 * Calculates the maximum of the date ranges for step1 and step2.
	 *
     * @return Julian day of the most recent date available
	 */
    @Override
    public int getMaxJulianDay()
    {
        if (step1Reader == null)
             step1Reader = new Step1DatesReader();

         readDatabasesRetry(step1Reader);

         Vector dates = step1Reader.getDates();

         if (step2Reader == null)
             step2Reader = new Step2DatesReader();

         readDatabasesRetry(step2Reader);

         Vector dates2 = step2Reader.getDates();

         //maxim
         int day1 = 0;
         int day2 = 0;

         // Index 0 is the most recent date of each list.
         day1 = getJulianDay(dates, 0);
         day2 = getJulianDay(dates2, 0);


         // An empty list contributes 0, so the other list's day wins; today is returned only when
         // both lists give 0.
         int maxDay = Math.max(day1, day2);

         //do not return 0
         if (maxDay == 0)
             return new JulianDay().GetJulianDay();

         return maxDay;
    }

	private int getJulianDay(AbstractList list, int index)
	{
	    // Gives 0 for a null list or an index outside it, including index -1 from an empty list.
	    if (list != null && index >= 0 && index < list.size())
	        return ((DataRangeFilter)(list.get(index))).getDay().GetJulianDay();
        return 0;
	}


    /**
     * Only records that the gathering finished; progress and table refresh calls are ignored.
     */
    class KeywordWizardListener implements GatherProgressListener

    {
        private boolean finished = false;

        public void IncrementProgress(GatherItem item)
        {
        }

        public void FinishAdditional()
        {
            finished = true;
        }

        public boolean isFinished()
        {
            return finished;
        }

        public void RefreshTable()
        {
        }
    }


}
