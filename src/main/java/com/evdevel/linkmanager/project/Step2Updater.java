/*
 * Writes the outcome of one gatherer run for a single referrer page into the main and summary
 * databases: the referrer row, its status flags, monitored targets, target-referrer rows, and
 * backlinks with their link texts. The expected order is beginUpdate (through w), which fixes
 * reportId, records the start of step 2 and drops the caches. Then each setData hands over a
 * GatherTask that the next runUpdate consumes. endUpdate records the finish. reportId and the
 * lazily loaded referrerIds and targetIds caches are shared by all writes of one report. A main
 * transaction wraps a nested summary transaction; the summary commits first and the main second,
 * and both roll back on failure.
 */
package com.evdevel.linkmanager.project;

import com.evdevel.event.DataListener;
import com.evdevel.filter.DataFilter;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.datagatherer.DataGatherer;
import com.evdevel.linkmanager.datagatherer.DataGatherer2;
import com.evdevel.linkmanager.datagatherer.GatherTask;
import com.evdevel.linkmanager.db.Link;
import com.evdevel.linkmanager.db.ReferrerDomain;
import com.evdevel.linkmanager.db.ReferrerURLInfo;
import com.evdevel.linkmanager.db.SqlStatements;
import com.evdevel.linkmanager.db.StatusFlags;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetDomainResultSet;
import com.evdevel.linkmanager.db.TargetURLPath;
import com.evdevel.linkmanager.db.TargetURLResultSet;
import com.evdevel.linkmanager.event.DatabaseChangeInfo;
import com.evdevel.linkmanager.prefs.PerformancePrefs;
import com.evdevel.project.ProjectDbReaderTask;
import com.evdevel.project.ProjectDbWriterTask;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.resultset.ResultSet;
import com.evdevel.util.ConnectionState;
import com.evdevel.util.DomainParser;
import com.evdevel.util.IntHashSet;
import com.evdevel.util.IntHashTable;
import com.evdevel.util.WebUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Level;

class Step2Updater extends ProjectDbWriterTask {
    /**
     * Change mask built once in the constructor and returned unchanged to every listener.
     */
    private DatabaseChangeInfo event;
    /**
     * Julian day used as the report key for every summary write. w and resetReportDate set it, and
     * runUpdate sets it to today when it is still zero or negative on the finished path.
     */
    private int reportId;
    private Project project;
    /**
     * True from w until endUpdate.
     */
    private boolean updating = false;
    private TargetDomainResultSet targetDomains;
    private TargetURLResultSet targetUrls;  
    private boolean fullReload = false;

    /**
     * Set by w so that the first runUpdate afterwards calls refreshLinkTexts with true. It is
     * cleared after that call, so later runs pass false.
     */
    private boolean fresh = false;

    /**
     * Filled by setData and set to null in runUpdate's finally block, so each handed-over task is
     * processed at most once, even when it fails.
     */
    private GatherTask gatheredData;

    /**
     * Cache of referrer IDs recorded as not updated for reportId. Null means not loaded yet;
     * loadUnupdatedReferrers fills it.
     */
    private IntHashSet referrerIds;
    /**
     * Cache of target IDs recorded as maintained for reportId. It is not the local targetIds in
     * runUpdate or the targetIds parameter of updateTargetBacklinks, which both hold monitored
     * targets.
     */
    private IntHashSet targetIds;
    /**
     * Snapshot of PerformancePrefs.isUpdateNewReferrers() taken when setFullReload is called, and
     * ORed into isFullReload.
     */
    private boolean prefsReload = false;
    /** The run counts as complete (stopped or cancelled by the user): its date is stored as a full step 2. */
    private boolean completed = false;
    
	Step2Updater(Project proj) {
		project = proj;
        // The four change kinds are combined as bits into one mask.
        int ch = DatabaseChangeInfo.kReferrersChanged
            | DatabaseChangeInfo.kLinksChanged
            | DatabaseChangeInfo.kLinkDatesChanged
            | DatabaseChangeInfo.kBackLinksComparisonDatesChanged;
        event = new DatabaseChangeInfo(ch);
	}

    @Override
    public void setData(DataFilter d) {
        // Any filter that is not a GatherTask throws ClassCastException here.
        gatheredData = (GatherTask)d;
    }

    @Override
	public void runUpdate() throws SQLite.Exception {
        
        // Without handed-over data there is nothing to write.
        if (gatheredData == null) {
            return;
        }

        // a gatherer that has only started just records its progress
        if (gatheredData instanceof DataGatherer2)
        {
            DataGatherer2 dg = (DataGatherer2)gatheredData;
            // A gatherer that is still started only records its page progress; no referrer or
            // backlink data is touched and no transaction is opened.
            if (dg.isStarted())
            {
                recordGathered(dg);
                return;
            }
        }
        
        boolean inner = false;
        boolean outer = false;

        try {
            
            // The target domain and URL sets are reread on each run so lookups below match the
            // database. dbLinks maps link text to its ID string and grows as new texts are
            // inserted.
            targetDomains = (project.getDatabase()).refreshTargetDomains(this);
            targetUrls = (project.getDatabase()).refreshTargetUrls(this);

            HashtableResultSet dbLinks = project.refreshLinkTexts(fresh, this);
            
            ProjectStorage db = project.getDatabase();


            // the target IDs to whom we monitor links from this referrer
            IntHashSet targetIds = db.readMonitoredTargetIds(gatheredData.getLimit(), this);
            
            // The fresh refresh is used only once per report.
            if (fresh) {
                fresh = false;
            }
            // The value of getLimit() serves as the gathered referrer ID for every lookup and
            // write below.
            ReferrerURLInfo ri = db.getReferrerUrlByGatheredId(
                                               gatheredData.getLimit(),
                                               false, this);
            // Nothing has been written yet, so returning here leaves both databases unchanged.
            if (ri == null) {
                
                
                Application.log(Level.INFO, 
                                    "Null ReferrerURLInfo found for gathered referrer ID:\"" +
                                    gatheredData.getLimit() + "\"");

                return;
            }
            // True for URLs whose extension WebUtils flags. Such pages take the non-web-content
            // branch below, and their outbound count is stored as 1 or 0 instead of the worker
            // count.
            boolean illegal = WebUtils.HasIllegalExtension(ri.GetURLPath());

    
            Integer domainId = ri.GetDomainID();
            ReferrerDomain rd = 
                db.getReferrerDomainById(domainId, false, this);
            // As with a missing referrer, no write has happened yet.
            if (rd == null) {
                
                Application.log(Level.INFO, 
                                    "Step2 update failed to retrieve referrer domain for domain ID: \"" +
                                    domainId+"\"");
                return;
            }

            Integer gatheredRefID = ri.GetGatheredReferrerID();

            // the gatherer is done with this referrer: only the gather stats are updated
            if (gatheredData.isFinished())
            {
                // Gather stats are written only when online and the depth is not -2. If no report
                // date was set, reportId falls back to today. A task that is not a DataGatherer2
                // has no rate and writes 0.
                if (ConnectionState.isOnline() && (gatheredData.getDepth() != -2)) {
                    // The fallback stays in the field and is reused by later runs.
                    if (reportId <= 0)
                        reportId = project.getJulianToday();

                    double rate = (gatheredData instanceof DataGatherer2) ? ((DataGatherer2)gatheredData).getRate() : 0;
                    // Argument order is rank, reportId, rate and gathered referrer ID. For
                    // example, a task that is not a DataGatherer2 with reportId 0 writes rate 0
                    // and today's Julian day.
                    executeMain(SqlStatements.updateGatherStats(), new String[] {
                                             String.valueOf(ri.GetRank()),
                                             String.valueOf(reportId), String.valueOf(rate),
                                             String.valueOf(gatheredRefID) });

 
                }

                // The finished path opens no transaction, so it returns without commit or
                // rollback.
                return;
            }
        
            Application app = null;
            
            Integer referrerId;

            // store the monitored title and the outbound link count
            ri.SetTitle(gatheredData.getHost());
            // The worker count is stored as the outbound link count.
            ri.SetOutboundLinks(gatheredData.getWorkerCount());

            // Whether or not we should assume that non-web-pages are target URLs
            boolean assumeNonWebPage = project.getProjectStorage().getBooleanSetting("UseGlobalReportingSettings", true)
                                           ? Application.GetAssumeNonWebLink()
                                           : project.getProjectStorage().getBooleanSetting("AssumeNonWebLink", false);


            // A referrer ID of -1 means no referrer row exists yet. The outbound value is 1 or 0
            // for flagged pages, following assumeNonWebPage; for example, 12 workers on a normal
            // page store 12.
            if (ri.GetReferrerID().intValue() != -1) {

                referrerId = ri.GetReferrerID();
                executeMain(SqlStatements.updateReferrer(referrerId,
                                                             gatheredRefID,
                                                             gatheredData.getHost(),
                                                             illegal
                                                             ? (assumeNonWebPage?1:0)
                                                             : gatheredData.getWorkerCount()));

            } else {
                // new referrer: insert it and keep the generated ID
                executeMain(
                    SqlStatements.insertReferrer(gatheredRefID,
                                                             gatheredData.getHost(),
                                                             illegal
                                                             ? (assumeNonWebPage?1:0)
                                                             : gatheredData.getWorkerCount()));

                // The generated ID is written back into ri, so later lookups through this object
                // see the new referrer.
                referrerId = getMainLastInsertId();
                ri.SetReferrerID(referrerId);

            } 
            // Existing target-referrer IDs keyed by target ID for this report and referrer. They
            // are read before the transaction starts.
            IntHashTable targetReferrerIds  = db.readTargetReferrerIds(
                                                             reportId,
                                                             referrerId, this);

            executeMain("begin; ");
            // From here on, every exit must end the main transaction. The status-only path commits
            // it, and the catch blocks roll it back while outer is true.
            outer = true;

            String query = gatheredData.getQueryPrefix();
            // The referrer domain's IP is updated only when the gatherer supplies a query prefix.
            if (query != null)
                executeMain(
                    SqlStatements.updateGatheredReferrerDomainIP(domainId, query));

            executeMain(
                SqlStatements.updateGatheredReferrerURLMeta(gatheredRefID,
                                                         gatheredData.getKeyword(),
                                                         gatheredData.getSiteFilter()));


            // Link counts -1, 0 and 1 only change status flags: no backlinks, target-referrer rows
            // or summary transaction are touched.
            if (gatheredData.getLinkCount() == 0 ||
                gatheredData.getLinkCount() == -1 ||
                gatheredData.getLinkCount() == 1)
            {
                // update the statusflags
                int clearFlags = 1;
                int flags = 4;


                switch (gatheredData.getLinkCount())
                {
                    case -1:
                        // For -1, flags is 1025 and clearFlags evaluates to 1031 (0x407).
                        flags = 1025;
                        clearFlags = flags | 1 | 3 | 2 | 5 | 6 | 0;
                        break;

                    case 0:
                        flags |= 8;
                        // For 0, flags is 12 (4|8), and ORing with 0xffffffff makes clearFlags all
                        // bits (-1).
                        clearFlags = flags | 0xffffffff | 1 | 3 | 2 | 5 | 6;
                        break;

                    case 1:
                        flags |= 0x200;
                        // For 1, flags is 516 (4|0x200), and clearFlags is again all bits (-1).
                        clearFlags = flags | 0xffffffff | 3 | 0xfffffffe | 2 | 5 | 6 | 0;
                        break;
                }

                // The removal runs before the addition, so the bits in flags end up added even
                // though clearFlags contains them.
                StatusFlags flaginfo = new StatusFlags(ri.GetStatus());
                flaginfo.removeFlag(clearFlags);
                flaginfo.addFlag(flags);

                executeMain(SqlStatements.updateReferrerStatus(gatheredRefID, flaginfo.getFlags(), reportId));
                (project.getDatabase()).refreshGatheredReferrer(gatheredRefID);

                // The status-only path commits the main transaction here; the finally block still
                // clears gatheredData.
                executeMain("commit; "); // end the transaction
                return;
            }

            (project.getDatabase()).refreshGatheredReferrer(gatheredRefID);

            // reset status flags to be clean
            {
                // The bits that the status-only cases may have set (1, 8, 512, 1024) are cleared
                // and 4 is set. Counts 2, 5 and 6 then keep exactly one of 256, 4096 and 8192. For
                // example, count 5 sets 4096 and clears 256, 8192 and 2048.
                StatusFlags flaginfo = new StatusFlags(ri.GetStatus());
                flaginfo.removeFlag(1);
                flaginfo.removeFlag(8);
                flaginfo.removeFlag(512);
                flaginfo.removeFlag(1024);
                flaginfo.addFlag(4);
                
                if (gatheredData.getLinkCount() != 2 &&
                    gatheredData.getLinkCount() != 5 &&
                    gatheredData.getLinkCount() != 6)
                {
                    flaginfo.removeFlag(256);
                    flaginfo.removeFlag(4096);
                    flaginfo.removeFlag(8192);
                }
                else
                {
                    switch (gatheredData.getLinkCount())
                    {
                        case 2:
                            flaginfo.addFlag(256);
                            flaginfo.removeFlag(4096);
                            flaginfo.removeFlag(8192);
                            break;

                        case 5:
                            flaginfo.addFlag(4096);
                            flaginfo.removeFlag(256);
                            flaginfo.removeFlag(8192);
                            break;

                        case 6:
                            flaginfo.addFlag(8192);
                            flaginfo.removeFlag(4096);
                            flaginfo.removeFlag(256);
                            break;
                    }
                }

                // 2048 marks a link count of 3 only.
                if (gatheredData.getLinkCount() == 3)
                    flaginfo.addFlag(2048);
                else
                    flaginfo.removeFlag(2048);
                
                executeMain(SqlStatements.updateReferrerStatus(gatheredRefID, flaginfo.getFlags(), reportId));

                // A gatherer that was not stopped has updated the URL: it is queued as updated.
                if (gatheredData instanceof DataGatherer2 && !((DataGatherer2)gatheredData).isStopped())
                    db.addPendingUrl(gatheredRefID);
            }


            // The referrer ID is either the existing one or the one just inserted.
            Application.log(Level.FINEST, "Step2 referrerID : " + referrerId);


            // now we will update the summary  with the new link results

            executeSummary("begin; ");
            // Marks the summary transaction as open, so the catch blocks roll it back before the
            // main one.
            inner = true;

            // Keys are DomainParser objects for linked URLs, and each value is an ArrayList of
            // Link, as the casts below expect.
            HashMap allLinks = gatheredData.getHeaders();

            // A copy of the monitored target IDs, so the additions to targetIds inside the loops
            // do not change the keys being checked.
            Collection linkKeys = 
                new ArrayList<>(targetIds.getKeysInteger());

            // if this is not web-content, then we can avoid most of this logic
            if (illegal)
            {
                // Flagged pages apply to every monitored target or, when there are none, to every
                // known target URL.
                ArrayList<Integer> validLinks = new ArrayList<Integer>();
                if (linkKeys != null && linkKeys.size() != 0) {
                    validLinks.addAll(linkKeys);
                }
                else {
                    validLinks.addAll(targetUrls.GetTargetIDs());
                }

                for (int i=0; i<validLinks.size(); i++)
                {
                    Integer targetId = validLinks.get(i);

                    // start monitoring this target from the referrer
                    if (targetIds.add(targetId))
                    {
                        executeMain(
                            SqlStatements.insertMonitoredTarget(gatheredRefID, targetId));
                        // update the page count
                        executeMain(SqlStatements.markReferrerURLLinked(gatheredRefID.intValue()));
                    }

                    Integer targetReferrerId = 
                        (Integer)targetReferrerIds.get(targetId);


                    boolean addTargetReferrer= true;
                    // A missing target-referrer row is created with count 1 only when non-web
                    // pages are assumed to link. Otherwise the row's old backlinks are cleared.
                    if  (targetReferrerId == null && assumeNonWebPage) 
                    {
                        executeSummary(
                            SqlStatements.insertTargetReferrer(targetId,
                                                         referrerId, reportId,
                                                         1));
                        // The new row already carries count 1, so the count update below is
                        // skipped for it.
                        addTargetReferrer = false;

                        targetReferrerId = getSummaryLastInsertId();
                    } else {

                        executeSummary(
                            SqlStatements.clearBacklinks(targetReferrerId));

                    }

                    // When non-web pages are assumed to link, a single placeholder link with the
                    // text Unknown is stored as the backlink.
                    if (assumeNonWebPage)
                    {
                        Link unknownLink = new Link("Unknown",
                                false, (byte) 3,false, 0);

                        String linkTextId;
                        // The link text is inserted only once and its new ID cached in dbLinks, so
                        // later targets reuse it.
                        if (!dbLinks.ContainsPrimaryKey(unknownLink.GetLinkText())) {
                            executeSummary(
                                 SqlStatements.insertLinkText(unknownLink.GetLinkText()));
                            linkTextId = String.valueOf(getSummaryLastInsertId());
                            dbLinks.PutKeyValue(
                                unknownLink.GetLinkText(),
                                linkTextId, true);
                        } else {
                            linkTextId = 
                                (String)dbLinks.GetValue(
                                    unknownLink.GetLinkText());
                        }
                        String backlinkInsertStmt = 
                            SqlStatements.insertBacklink(targetReferrerId,
                                                             linkTextId,
                                                             unknownLink.GetNoFollow(),
                                                             unknownLink.IsImageLink(),
                                                             unknownLink.GetLinkIndexInPage());

                        Application.log(Level.FINEST,"Step2 backlinkInsertStmt: "+ backlinkInsertStmt);
                        executeSummary(backlinkInsertStmt);
                        // Only rows that already existed get their link count set to 1.
                        if (addTargetReferrer) {
                            String targetReferrerUpdateStmt =
                                SqlStatements.updateTargetReferrer(targetReferrerId, 1);
                            Application.log(Level.FINEST,"STEP 2 targetReferrerUpdateStmt "+targetReferrerUpdateStmt);
                            executeSummary(targetReferrerUpdateStmt);
                        }
                    }
                }
            }
            else if (allLinks.size() == 0)
            {
                
                
                // No headers were gathered: every candidate target is passed to
                // updateTargetBacklinks with no links. That deletes its target-referrer row and
                // records the referrer as not updated.
                ArrayList linkKeys2 = new ArrayList<Integer>();

                if (linkKeys == null)
                {

                    linkKeys2.addAll(targetUrls.GetTargetIDs());

                }
                else
                {
                    linkKeys2.addAll(linkKeys);
                }

                for (int i = 0; i < linkKeys2.size(); ++i)
                {
                    Integer targetId = (Integer)linkKeys2.get(i);
                    Integer targetDomainID = targetUrls.GetDomainIDForURLID(targetId);
                    TargetDomain td = targetDomains.GetValueByDomainID(
                                                targetDomainID);
                    
                    Collection aliases = project.getAliasManager().getAliasesFor(td.GetDomain());

                    // When self links are skipped, a target on the referrer's own domain (compared
                    // ignoring case) or on one of that domain's aliases is left untouched.
                    if (DataGatherer.isSkipSelfLinks() &&
                        ((td.GetDomain().equalsIgnoreCase(rd.GetDomain())) ||

                         (aliases != null &&
                          aliases.contains(rd.GetDomain().toLowerCase()))))
                    {
                        continue;

                    }
                    // The target's path and domain are rebuilt into a DomainParser for the call
                    // below.
                    TargetURLPath urlPath = targetUrls.GetURLByURLID(targetId);
                    DomainParser keyDomain = new DomainParser(
                            urlPath.GetPath(), td.GetDomain());

                    updateTargetBacklinks(keyDomain, targetId, null, gatheredRefID,
                                referrerId, targetIds, targetReferrerIds,
                                dbLinks);

                }
            }
            else {
			
                // Each gathered URL is matched to a target by domain name, then by domain ID and
                // path.
                ArrayList allLinkKeys = new ArrayList(allLinks.keySet());

                for (int i=0; i<allLinkKeys.size(); i++) {
                    DomainParser domainName = 
                        (DomainParser)allLinkKeys.get(i);
                    
                    String noWww = domainName.getDomain();
                    
                    TargetDomain targetDomain = 
                        targetDomains.GetValueByDomainName(noWww);
                    

                    Integer targetId = (Integer)
                        targetUrls.GetValue(
                            targetDomain.GetID(),
                            new TargetURLPath(domainName.getPath()));
                    
                    // A URL that is not a known target is logged and skipped.
                    if (targetId == null) {
                        
                        Application.log(Level.INFO, 
                                            "Step2 updater failed to get target ID for " +
                                            "domain : " + domainName.getDomain() + 
                                            " and path: " + domainName.getPath());
                        continue;
                        
                    }
                    
                    ArrayList linkInfo = 
                        (ArrayList)allLinks.get(domainName);
                    
                    // skip unmonitored targets that are the referrer's own domain or one of its aliases
                    
                    Collection aliases = project.getAliasManager().getAliasesFor(domainName.getDomain());
                    
                    // The self-link skip applies only to targets that are not already monitored;
                    // monitored targets on the referrer's domain are still updated.
                    if (linkKeys != null && !linkKeys.contains(targetId) &&
                        DataGatherer.isSkipSelfLinks() &&
                        ((domainName.getDomain().equalsIgnoreCase(rd.GetDomain())) || 
                         (aliases != null && 
                          aliases.contains(rd.GetDomain().toLowerCase())))) {
                        continue;
                    }
                    
                    // The link list for this URL becomes the target's backlinks.
                    updateTargetBacklinks(domainName,
                                targetId, linkInfo, gatheredRefID,
                                referrerId, targetIds,
                                targetReferrerIds,
                                dbLinks);
                } 
                
                
                
                
                
            }
            
            
			
            // The summary commits before the main database. Each flag is cleared right after its
            // commit, so a failure afterwards rolls back only what is still open.
            executeSummary("commit; ");
            inner = false;
            executeMain("commit; ");
            outer = false;
            
            
        } catch(SQLite.Exception e) {
            // Database errors propagate after any open transaction is rolled back.
            if (inner)
            {
                // The summary rolls back before the main transaction, the reverse of the order
                // they began.
                executeSummary("ROLLBACK;");
            }
            if (outer)
            {
                executeMain("ROLLBACK;");
            }
            // Database errors reach the caller after the rollback.
            throw e;
        } catch(Throwable t) {
            // Any other throwable is logged and swallowed after rolling back, so runUpdate returns
            // normally.
            Application.log(Level.INFO, "Unknown exception durin STEP2 ", t);

            
            if (inner)
            {
                executeSummary("ROLLBACK;");
            }
            
            if (outer)
            {
                executeMain("ROLLBACK;");

            }
            
        } finally {
            // The task is dropped on every exit, including errors, so a failed run is not retried
            // with the same data.
            gatheredData = null;
        }
    }
      
    /**
     * Writes one progress row. The single argument joins the start page, progress, today's Julian
     * day and the end page with commas.
     */
    private void recordGathered(DataGatherer2 dg) throws SQLite.Exception
	{
		executeMain(SqlStatements.recordGatherProgress(), new String[] { dg.getStartPage() + ","
							+ dg.getProgress() + "," + project.getJulianToday() + "," + dg.getEndPage() });
	}

	/**
	 * With no links, the target-referrer row is deleted and the referrer and target are recorded
	 * as not updated and maintained for reportId. With links, the not-updated mark is removed, the
	 * row is created or its backlinks cleared, the target becomes monitored, and one backlink is
	 * written per Link. The targetIds parameter holds monitored targets, while this.targetIds
	 * holds the maintained-target cache.
	 */
	private void updateTargetBacklinks(DomainParser domainName, Integer targetId, ArrayList linkInfo,
                                    Integer gatheredRefId, Integer referrerId, 
				       IntHashSet targetIds, IntHashTable targetReferrerIds,
				       HashtableResultSet dbLinks ) throws SQLite.Exception {
    
        // Null when this referrer has no row for the target in the current report.
        Integer targetReferrerId = (Integer) targetReferrerIds.get(targetId);
		
		if (linkInfo == null || linkInfo.size() == 0)
        {

            // ok, first ensure the old one is deleted
            if (targetReferrerId != null)
            {
                executeSummary(SqlStatements.deleteTargetReferrer(targetReferrerId.intValue()));
            }

            // record the referrer as not updated for this report
            loadUnupdatedReferrers();
            // The cache prevents a second not-updated row for the same referrer within one report.
            if (!referrerIds.contains(referrerId))
            {
                referrerIds.add(referrerId);
                executeSummary(SqlStatements.insertUnupdatedReferrer(),
                        new String[] { String.valueOf(referrerId), String.valueOf(reportId) });
            }


            // record the target as maintained for this report
            loadMaintainedTargets();
            // this.targetIds is the maintained-target cache, not the monitored-target parameter.
            if (!this.targetIds.contains(targetId))
            {
                this.targetIds.add(targetId);
                executeSummary(SqlStatements.insertMaintainedTarget(),
                        new String[] { String.valueOf(targetId), String.valueOf(reportId) });

            }
            
        }
        else
        {
            loadUnupdatedReferrers();
            // The referrer now has links for this report, so any not-updated mark is dropped from
            // the cache and the table.
            if (referrerIds.contains(referrerId))
            {
                referrerIds.remove(referrerId);
                executeSummary(SqlStatements.removeUnupdatedReferrer(referrerId.intValue(), reportId));
            }

            boolean updateTargetReferrer = false;
                
            // A new row is inserted with the link count, so it needs no later count update; an
            // existing row is cleared here and its count set after the links are rewritten.
            if (targetReferrerId == null) {
                    
                executeSummary(SqlStatements.insertTargetReferrer(targetId,
                                                 referrerId, reportId,
                                                 linkInfo.size()));
                    targetReferrerId = getSummaryLastInsertId();

            } else {
                
                executeSummary(SqlStatements.clearBacklinks(targetReferrerId));
                updateTargetReferrer = true;
            }

            // The first link from this referrer to the target makes it monitored and marks the
            // referrer URL as linked.
            if (targetIds.add(targetId))
            {
                executeMain(SqlStatements.insertMonitoredTarget(gatheredRefId, targetId));
                executeMain(SqlStatements.markReferrerURLLinked(gatheredRefId.intValue())); // the URL now links to a target
            }

            for (int j=0; linkInfo != null && j<linkInfo.size(); j++) {
                Link link = (Link)linkInfo.get(j);
                String linkText = link.GetLinkText();
                String linkTextId = null;
                // Unknown link texts are inserted once and cached in dbLinks with their new ID;
                // known ones reuse the cached ID.
                if (!dbLinks.ContainsPrimaryKey(linkText)) {
                    executeSummary(SqlStatements.insertLinkText(linkText));
                    linkTextId = String.valueOf(getSummaryLastInsertId());
                    dbLinks.PutKeyValue(linkText, linkTextId, true);
                } else {
                    linkTextId = (String)dbLinks.GetValue(linkText);

                }
                String backlinkInsertStmt = SqlStatements.insertBacklink(targetReferrerId,
                                                                             linkTextId,
                                                                             link.GetNoFollow(),
                                                                             link.IsImageLink(),
                                                                             link.GetLinkIndexInPage());

                Application.log(Level.FINEST, "Step2 backlinkInsertStmt: " + backlinkInsertStmt);

                this.executeSummary(backlinkInsertStmt);
            }

            if (updateTargetReferrer)
                if (linkInfo != null) {
                    // The count equals the number of backlinks just written, for example 3 links
                    // set count 3.
                    String targetReferrerUpdateStmt = SqlStatements.updateTargetReferrer(targetReferrerId, linkInfo.size());
                    Application.log(Level.FINEST, "STEP 2 targetReferrerUpdateStmt " + targetReferrerUpdateStmt);
                    executeSummary(targetReferrerUpdateStmt);
                }

            
        }
        
	
        
    }
  
    

    @Override
	public String getUpdaterName() {
		return "Step2Updater";
	}

	/**
	 * The same object is returned on each call, carrying the mask set in the constructor.
	 */
	public DataListener getChangeEvent() {
		return event;//this object is returned to any listeners
	}

	public void beginUpdate() throws SQLite.Exception {
        // An update starts with today's Julian day as its report key.
        w(project.getJulianToday());
	}

    /**
     * Changes the report ID used by later writes and drops the caches of the old report.
     */
    public void resetReportDate() {
        // The caches are dropped so the next load reads rows for the new report; the start of step
        // 2 is not recorded again.
        reportId = project.getJulianToday();
        targetIds = null;
        referrerIds = null;
    }
	
    /**
     * The start is recorded before the update dates are reread, so the reread sees it. The caches
     * are dropped last, so the first write of the report loads fresh rows.
     */
    void w(int date) throws SQLite.Exception {
        this.reportId = date;

        (project.getDatabase()).setStep2Started(this.reportId, isFullReload());
            
        ProjectDbReaderTask t = new ProjectDbReaderTask() {
                @Override
                public void runQuery() throws SQLite.Exception {
                    project.getStep2UpdateDates(true, this);
                }

                @Override
                public String getReaderName() {
                    return "Step2UpdaterDatsReader";
                }
            };
        // The dates are reread through a reader task, retried by the project.
        project.readDatabasesRetry(t);
        updating = true;
        fresh = true;
        completed = false;
        
        targetIds = null;
        referrerIds = null;
    }
       
	public void endUpdate() throws SQLite.Exception {
        (project.getDatabase()).setStep2Finished(reportId, isFullReload() || completed);
        ProjectDbReaderTask t = new ProjectDbReaderTask() {
                @Override
                public void runQuery() throws SQLite.Exception {
                    project.getStep2UpdateDates(true, this);
                }

                @Override
                public String getReaderName() {
                    return "Step2UpdaterDatsReader";
                }
            };
        project.readDatabasesRetry(t);
        // After the dates are reread, the application-wide latest step 2 date is set to this
        // reportId.
        Application.SetMaxStep2UpdateDate(project.getProjectName(),
                                                  reportId);
        updating = false;
	}

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public boolean isUpdating() {
        return updating;
    }
	
    /**
     * The preference is sampled now, not on each isFullReload call.
     */
    public void setFullReload(boolean bFullReload) {
        prefsReload = PerformancePrefs.isUpdateNewReferrers();
        fullReload = bFullReload;
    }
    
    // for prefs
    public boolean isFullReload() {
        return fullReload || prefsReload;
    }

    private void loadMaintainedTargets()
        throws SQLite.Exception {
        // Loaded once per report, until w or resetReportDate drops the cache. Only the first
        // column of each row is used, and non-numeric values are skipped silently.
        if (targetIds == null) {
            targetIds = new IntHashSet();

            ResultSet rs = new ResultSet();
            querySummary(
                SqlStatements.selectMaintainedTargets(reportId), rs);
            if (rs.GetRowCount() > 0) {
                for (String[] values: (Vector<String[]>)rs.GetRows()) {
                    String[] keyValuePair = values;
                    
                    try {
                        targetIds.add(Integer.parseInt(
                                                           keyValuePair[0]));
                    } catch (NumberFormatException e) { 
                    }
                }
            }
        }
    }
    
    private void loadUnupdatedReferrers()
        throws SQLite.Exception {
        
        // Same lazy loading as loadMaintainedTargets, for referrers recorded as not updated in
        // reportId.
        if (referrerIds == null) {
            referrerIds = new IntHashSet();
            ResultSet rs = new ResultSet();
            querySummary(
                SqlStatements.selectUnupdatedReferrers(reportId), rs);
            if (rs.GetRowCount() > 0) {
                for (String[] values : (Vector<String[]>)rs.GetRows()) {
                    try {
                        referrerIds.add(Integer.parseInt(
                                                             values[0]));
                    } catch (NumberFormatException e) {
                    }
                }
            }
        }
    }


   
}
