/*
 * Recomputes, for one target domain, which referrer domains link to it and which it links to, and
 * writes the result as reciprocal status rows stamped with today's day. setTargetDomainID must run
 * before update, since it sets the domain and creates the state table that update fills. That
 * table is reset only there, so states carry over between update calls on the same domain. update
 * collects domain states from two sources, writes them in one transaction, and then writes status
 * 0 for domains that had a status row but got no state this time. setDomainFilter narrows which
 * referrer domains are considered.
 */
package com.evdevel.linkmanager.project;

import com.evdevel.ConfigurationException;
import com.evdevel.data.DataRangeFilter;
import com.evdevel.event.DataListener;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.IDResultSet;
import com.evdevel.linkmanager.db.LinksCountEvolutionResultSet;
import com.evdevel.linkmanager.db.ReciprocalStatus;
import com.evdevel.linkmanager.db.ReciprocalStatusResultSet;
import com.evdevel.linkmanager.db.ReferrerResultSet;
import com.evdevel.linkmanager.db.ReferrerURLInfo;
import com.evdevel.linkmanager.db.SqlStatements;
import com.evdevel.linkmanager.db.TargetURLResultSet;
import com.evdevel.linkmanager.event.DatabaseChangeInfo;
import com.evdevel.project.DatabaseTask;
import com.evdevel.util.JulianDay;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;

public class Step3Updater extends DatabaseTask
{
    /**
     * State codes stored as the reciprocal status; BOTH equals GATHERED plus REFERRED, and 0 is
     * written for domains with neither.
     */
    private static final Integer GATHERED = Integer.valueOf(1);
    private static final Integer REFERRED = Integer.valueOf(2);
    private static final Integer BOTH = Integer.valueOf(3);
    private Project project;
    private DatabaseChangeInfo event;
    /**
     * Both cached sets are passed back into the refresh calls in update and replaced by what those
     * calls return.
     */
    private LinksCountEvolutionResultSet linksCountEvolution = new LinksCountEvolutionResultSet(0, 1, 2, 3);
    private IDResultSet gatheredIDs = new IDResultSet(0,1);

    private ArrayList domainFilter;
    private Integer targetDomainID;
    private Hashtable domainStates;
    
    Step3Updater(Project project)
    {
        super();
        this.project = project;
        this.event = new DatabaseChangeInfo(DatabaseChangeInfo.kDatabaseOpened);
    }

    public DataListener getEvent()
    {
        return event;
    }
    
    void setDomainFilter(ArrayList list)
    {
        domainFilter = list;
        // The cached sets were loaded under the old filter, so both are flagged out of sync.
        if(linksCountEvolution != null)linksCountEvolution.SetInSync(false);
        if(gatheredIDs != null)gatheredIDs.SetInSync(false);
    }
    
    void setTargetDomainID(Integer targetDomainID)
    {
        this.targetDomainID = targetDomainID;
        // A fresh state table for each target domain, so states from another domain never reach
        // its rows.
        this.domainStates = new Hashtable();
    }
    
    private DataRangeFilter getCurrentSession()
    {
        // Uses the first step 2 update entry, or a DataRangeFilter built with -1 when there are
        // none.
        Vector projectSessions = project.getStep2UpdateDates(true, this);
        int updateDateIndex = projectSessions.size() == 0 ? -1: 0;
        if(updateDateIndex == -1)
        {
            return new DataRangeFilter(-1, false); // nothing to do
        }
        return (DataRangeFilter)projectSessions.get(updateDateIndex);
    }

    @Override
    public void update() throws SQLite.Exception
    {
        String msg = "";
        boolean inTransaction = false;
        try
        {
            // update the number of links found in STEP 3 search
            linksCountEvolution =  project.getLinksCountEvolutionForDay(this, linksCountEvolution, getCurrentSession());
            
            // refresh the storage
            ProjectStorage storage = project.getProjectStorage();
            ReferrerResultSet refererResults = storage.refreshReferrers(false, true, true, this);
            TargetURLResultSet targetURLResults = storage.refreshTargetUrls(this);
            gatheredIDs = storage.refreshOutboundLinks(gatheredIDs, this);
            
            
            // Only the target domain's own URLs count; their referrer IDs come from the step 3
            // link counts.
            ArrayList urlIDs = targetURLResults.GetURLIDsByDomainID(targetDomainID);
            Collection referrerIDs = linksCountEvolution.GetReferrerIDs(urlIDs);
            
            Iterator it = referrerIDs.iterator();
            
            ReferrerURLInfo info = null;
            
            
            // prepare domain states
            while(it.hasNext())
            {
                Integer referrerID = (Integer)it.next();
                info = refererResults.GetValueByReferrerID(referrerID); 
                if(info == null) continue;
                // Referred states go in first with override, replacing any state left for that
                // domain from an earlier update call.
                updateDomainState(info, REFERRED, true);
            }
    
             for(int i=0; i<urlIDs.size(); i++)
             {
                 Integer urlID =(Integer)urlIDs.get(i);
                 // Outbound links recorded for this URL, as gathered referrer IDs; a URL with none
                 // gives null and is skipped.
                 Collection ids = gatheredIDs.GetValues(urlID);
                 if(ids != null)
                 {
                     Iterator it2 = ids.iterator();
                     while(it2.hasNext())
                     {
                         Integer gatheredReferrerID = (Integer)it2.next();
                         info  = refererResults.GetValueByGatheredReferrerID(gatheredReferrerID); 
                         if(info == null) continue;
                         // Merged without override: a domain already at REFERRED becomes BOTH
                         // (domain 7 at 2 becomes 3), while a domain with no state gets GATHERED.
                         updateDomainState(info, GATHERED, false);
                     }
                 }
             }
             
             // Everything from here to the commit is one transaction; inTransaction lets finally
             // roll it back if anything throws first.
             executeStatement("begin; ");
             inTransaction = true;
             // update the reciprocal links
            // first get the current reciprocal status and last udpates
             ReciprocalStatusResultSet this_results = project.getProjectStorage().refreshReciprocalStatuses(targetDomainID, true, this);
            
             // get state to be updated in the database
             Set domainIDsSet = domainStates.keySet();
             
             // for each domain id for which we have updated state set the state in database
             Iterator it2 = domainIDsSet.iterator();
             while(it2.hasNext())
             {
                 Integer domainID = (Integer)it2.next();
                 int reciprocalStatus = ((Integer)domainStates.get(domainID)).intValue();
                 ReciprocalStatus status = (ReciprocalStatus)this_results.GetValue(domainID);
                 // The previous last-updated day is carried over when a status row exists, and
                 // null is passed otherwise, along with today's day.
                 JulianDay lastUpdated = status != null ? status.GetLastUpdated() : null;
                 msg = SqlStatements.insertOrReplaceReciprocalLink(targetDomainID.intValue(), domainID.intValue(), reciprocalStatus, lastUpdated, project.getJulianToday());
                 executeStatement(msg);
             }
             
             ArrayList domainIds = new ArrayList();
             
             Set resultsDomainIDs = this_results.GetKeys();
             if(resultsDomainIDs != null)
             {
                 // domainIds starts as every domain that already has a status row for this target,
                 // is cut down to the filter when one is set, and then loses the domains just
                 // written.
                 if(resultsDomainIDs.size() > 0) domainIds.addAll((this_results.GetKeys()));
             }
             if(domainFilter != null)
             {
                 if(domainFilter.size() > 0) domainIds.retainAll(domainFilter);
             }
             
             if(domainIDsSet.size() > 0) domainIds.removeAll(domainIDsSet);

             it2 = domainIds.iterator();
             
             // for the remaining domains set the status to 0 ( not reciprocated links)
             while(it2.hasNext())
             {
                 Integer domainID = (Integer)it2.next();
                 ReciprocalStatus status = (ReciprocalStatus)this_results.GetValue(domainID);
                 JulianDay lastUpdated = status != null ? status.GetLastUpdated() : null;
                 // These domains had a status row but no link in either direction this time, so
                 // they are reset to 0.
                 msg = SqlStatements.insertOrReplaceReciprocalLink(targetDomainID.intValue(), domainID.intValue(),0,lastUpdated, project.getJulianToday());
                 executeStatement(msg);
             }
            executeStatement("commit; ");
            inTransaction = false;
        }
        catch(ConfigurationException e)
        {
            Application.log(Level.INFO, "Failed to update step3 target outbound links for target domain ID: "
                    + targetDomainID);
            
        }
        finally
        {
            // True only when the commit was not reached. After a ConfigurationException the work
            // is rolled back and the method returns normally; other exceptions propagate after the
            // rollback.
            if(inTransaction)
            {
                try
                {
                    executeStatement("rollback; ");
                }
                catch(Exception rollbackError)
                {
                    // A failed rollback is only logged, so it does not replace the exception
                    // already in flight.
                    Application.log(Level.INFO, "Failed to roll back step3 update for target domain ID: "
                            + targetDomainID);
                }
            }
        }
    }

    /**
     * Domains outside a non-empty filter are ignored. With override the status is stored outright.
     * Without it, an existing state changes only when the other kind arrives, so GATHERED after
     * REFERRED or REFERRED after GATHERED gives BOTH, while repeats and BOTH stay as they are.
     */
    private void updateDomainState(ReferrerURLInfo info, Integer status, boolean override)
    {
        if(info == null) return;
        // referrer is not among our filter targets so just ignore it
        if(domainFilter != null && domainFilter.size () != 0)
        {
            if(!domainFilter.contains(info.GetDomainID()))
            {
                return;
            }
        }
            
        if(!override)
        {
            Integer val = (Integer)domainStates.get(info.GetDomainID());
            if(val != null)
            {
                if(val.intValue() == REFERRED.intValue() && status.intValue() == GATHERED.intValue())
                {
                    domainStates.put(info.GetDomainID(), BOTH);
                }
                else if(val.intValue() == GATHERED.intValue() && status.intValue() == REFERRED.intValue())
                {
                    domainStates.put(info.GetDomainID(), BOTH);
                }
                return;
            }
        }
        domainStates.put(info.GetDomainID(), status);
    }

}
