package com.evdevel.linkmanager.project;

import com.evdevel.event.DataListener;
import com.evdevel.filter.DataFilter;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.datagatherer.GatherTask;
import com.evdevel.linkmanager.db.ReferrerDomain;
import com.evdevel.linkmanager.db.ReferrerDomainsResultSet;
import com.evdevel.linkmanager.db.ReferrerResultSet;
import com.evdevel.linkmanager.db.ReferrerURLInfo;
import com.evdevel.linkmanager.db.SqlStatements;
import com.evdevel.linkmanager.event.DatabaseChangeInfo;
import com.evdevel.project.ProjectDbWriterTask;
import com.evdevel.util.DomainParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.logging.Level;

/**
 * Records the outbound links found by the gatherers, adding the referrer domains
 * and referrer pages that are not in the database yet.
 */
public class Step3OutboundLinksUpdater extends ProjectDbWriterTask {
    /**
     * The event and both sets stay null until init() runs, and reset() replaces the sets. One of
     * these must run before runUpdate or markChanges.
     */
    private DatabaseChangeInfo event;    
    private Project project;
    private HashSet/*<Integer>*/ newDomainIds;
    private HashSet/*<Integer>*/ newReferrerIds;
    private GatherTask gatheredData;

    Step3OutboundLinksUpdater(Project proj) {
        project = proj;
    }

    /**
     * Receives filters containing outbound links from our project.
     */
    @Override
    public synchronized void setData(DataFilter d) {     
        gatheredData = (GatherTask)d;
    }

    @Override
    public synchronized void runUpdate() throws SQLite.Exception {
        // The finally block clears gatheredData, so each setData is consumed by at most one
        // runUpdate.
        if (gatheredData == null)
            return;

        // True while the main transaction is open, so the handler knows to roll it back.
        boolean t = false;

        ProjectStorage db = project.getProjectStorage();
        try
        {
            ReferrerResultSet rs = db.refreshReferrers(false, true, true, this);
            ReferrerDomainsResultSet rds = db.refreshReferrerDomains(false, true, true, this);

            // get the ID of the gatherer we just did
            Integer gathId = gatheredData.getLimit();

            ProjectStorage refdb = project.getDatabase();
            
            executeMain("begin; ");
            t = true;
            // This gatherer's earlier outbound links are removed first, so a rerun replaces them
            // instead of adding duplicates.
            executeMain(SqlStatements.deleteOutboundLinks(gathId));

            // check if there's a domain list (if the user selected one in preferences)
            ArrayList targetDomains = project.getSelectedDomainIds();
                
            // for each link in the page's outbound links, check if a 
            // DomainRef exists; if it doesn't, create one.            
            ArrayList links = gatheredData.getLinks();
            for (int i=0; i<links.size(); i++) {

                DomainParser dp = (DomainParser)links.get(i);

                ReferrerDomain domain = refdb.getReferrerDomainByName(dp.getDomain(), true, this);
            
                // only count stuff if it's in the domains the user selected (if they selected some)
                if (targetDomains != null && targetDomains.size() > 0 && (domain == null || !targetDomains.contains(domain.GetID())))
                    continue;
                
                
                if (domain == null)
                {
                    Integer domainId;
                    executeMain(SqlStatements.insertReferrerDomain(dp.getDomain(), "-1"));
                    domainId = getMainLastInsertId();
                    // The local domain object is built with -1 placeholders around the new row ID
                    // and added to rds, so later links in this run find it.
                    domain = new ReferrerDomain(-1.0, dp.getDomain(), domainId, (byte) -1, (byte)-1, -1, -1, ReferrerDomain.kActiveStatus.intValue(), "");

                    // add to local group as well
                    rds.AddDomain(domain, true);
                    newDomainIds.add(domainId);


                    // For a link below the site root (path not "" or "/"), the domain's home page
                    // is added as a referrer too. It is not counted in newReferrerIds.
                    if (dp.getPath().compareTo("") != 0 && dp.getPath().compareTo("/") != 0 )
                    {
                        // add the domain's home page as well
                        ReferrerURLInfo referrer = new ReferrerURLInfo("", dp.getProtocolCode());
                        addReferrer(domain, referrer, rs);
                    }
                }

                // get the ref info for this page
                ReferrerURLInfo pageLink = 
                    rs.GetValueByDomainID(domain.GetID(), dp.getPath());
            
                // A page not yet known is added, and its gathered referrer ID is recorded as new.
                if (pageLink == null)
                {
                    pageLink = new ReferrerURLInfo(
                                dp.getPath(),
                                dp.getProtocolCode());
                    addReferrer(domain, pageLink, rs);
                    newReferrerIds.add(pageLink.GetGatheredReferrerID());
                }

                // reference the page to this link
                executeMain(SqlStatements.insertOutboundLink(pageLink.GetGatheredReferrerID(), gathId));
            }

            executeMain("commit; ");
            t= false;
                   
        } catch(SQLite.Exception e) {
            if (t) {
                try {
                    executeMain("ROLLBACK;");
                } catch (SQLite.Exception re) {
                    Application.log(Level.WARNING, "Rollback failed in STEP3OutboundLinksUpdater", re);
                }
            }
            throw e;
        } catch (Throwable e) {
            Application.log(Level.INFO, "Unknown exception during STEP3OutboundLinksUpdater", e);

            if (t)
                executeMain("ROLLBACK;");
        }
        finally
        {
            gatheredData = null;
        }
        


    }

    /**
     * Inserts the gathered referrer, stores the generated ID on it and adds it to rs, so repeated
     * links in the same run reuse the row.
     */
    private void addReferrer(ReferrerDomain rd,
                                          ReferrerURLInfo referrer,
                                          ReferrerResultSet rs) throws SQLite.Exception
    {
        referrer.SetDomainID(rd.GetID());
        executeMain(SqlStatements.buildGatheredReferrerURLInsert(rd.GetID(), referrer.GetURLPath(),
                                                        referrer.GetProtocolCode(), true, -1, false,
                                                        false, -1, project.getJulianToday()));
        referrer.SetGatheredReferrerID(getMainLastInsertId());
                    
        rs.PutValueByGatheredReferrerID(
            rd.GetID(), 
            referrer.GetGatheredReferrerID(),
	        referrer, true);
    }

    ///////////////// FINNICKY STUFF (GETTERS)//////////
    /**
     * Returns true if any new referrer was added.
     */
    public boolean hasNewReferrers()
    {
        return newReferrerIds != null && newReferrerIds.size() > 0;
    }

    /**
     * Gets the referrers added by the outbound link updates.
     * @return a set of Integer objects (gathered referrer IDs) which did not exist before.
     */
    public HashSet getNewReferrerIds()
    {
        // Returns a copy, so the caller cannot change the tracked set.
        return new HashSet(newReferrerIds);
    }

    /**
     * Gets all the Domain Ids that were not pre-existant before the outbound
     * monitoring operation
     * @return An ArrayList contating integers of domain ids that were not in the db before the current operation
     */

    public ArrayList getNewDomainIds(){
        return new ArrayList(newDomainIds);
    }

    /**
     * Clears the sets of new domains and new referrers.
     */
    public void reset()
    {
        newDomainIds = new HashSet();
        newReferrerIds = new HashSet();
    }

    public void markChanges() throws SQLite.Exception
    {
        // Listeners hear of referrer changes only when this run added new referrers.
        if (newReferrerIds != null && newReferrerIds.size() > 0) {
            event.addChange(DatabaseChangeInfo.kReferrersChanged);
            event.addChange(DatabaseChangeInfo.kBackLinksComparisonDatesChanged);
        }
    }


  
    

	public void init() throws SQLite.Exception
	{
		newDomainIds = new HashSet();
		newReferrerIds = new HashSet();

        event = new DatabaseChangeInfo(DatabaseChangeInfo.kDatabaseOpened);
	}
	
	@Override
	public String getUpdaterName() {
		return "Step3OutboundLinksUpdater";
	}
	
	public DataListener getChangeEvent () {
		return event;
	}



    

	}
