/*
 * Turns the output of one search-engine gather task at a time into database rows for the current
 * step 1 session. startUpdate records the session ID in targetID, opens the session in storage and
 * sets running and firstRun; start does the same using today's Julian day. setGatherer then hands
 * in a task, and update consumes it, dropping the reference once it has been handled so the next
 * call does nothing until a new task is set. stop closes the session and passes it on as the
 * project's latest step 1 date. A completed DataGatherer2 is stored as an indexed-pages result;
 * any other task is a list of referrer links to store and connect to the target URL and search
 * engine.
 */
package com.evdevel.linkmanager.project;

import com.evdevel.AbstractApplication;
import com.evdevel.event.DataListener;
import com.evdevel.filter.DataFilter;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.datagatherer.DataGatherer2;
import com.evdevel.linkmanager.datagatherer.GatherTask;
import com.evdevel.linkmanager.db.IDResultSet;
import com.evdevel.linkmanager.db.ReferrerDomain;
import com.evdevel.linkmanager.db.ReferrerDomainsResultSet;
import com.evdevel.linkmanager.db.ReferrerResultSet;
import com.evdevel.linkmanager.db.ReferrerURLInfo;
import com.evdevel.linkmanager.db.SqlStatements;
import com.evdevel.linkmanager.db.TargetURLResultSet;
import com.evdevel.linkmanager.event.DatabaseChangeInfo;
import com.evdevel.project.ProjectDbReaderTask;
import com.evdevel.project.ProjectUpdaterTask;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.resultset.ResultSet;
import com.evdevel.util.DomainParser;
import com.evdevel.util.IntHashSet;
import com.evdevel.util.WebUtils;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Vector;
import java.util.logging.Level;

class Step1Updater extends ProjectUpdaterTask
{
	private DatabaseChangeInfo event;
	/**
	 * Session ID set by startUpdate, a Julian day number when started through start; the rows
	 * written by update and the finish marker in stop are all tagged with it.
	 */
	private int targetID;
	private Project project;
	/**
	 * Step 1 update dates, reread from the database by the reader tasks in startUpdate and stop.
	 */
	Vector datResults;
	private boolean running;
	/**
	 * True from startUpdate until the first update that reaches the link path, so only that update
	 * asks storage for a first-run refresh; the indexed-pages path passes it on but does not clear
	 * it.
	 */
	private boolean firstRun;
	private GatherTask gatherer;
    /**
     * Set when update inserts a referrer URL the project did not have; it stays set across
     * gatherers until clearNewReferrers.
     */
    public boolean newReferrersFound = false;
	
	Step1Updater(Project project)
	{
		this.project = project;
		// The three change kinds are OR-ed into one flag value, since one update can touch
		// referrers, search engine links and their dates.
		event = new DatabaseChangeInfo(  
				DatabaseChangeInfo.kReferrersChanged |
				DatabaseChangeInfo.kSearchEngineLinksChanged |
				DatabaseChangeInfo.kSearchEngineLinksDatesChanged);
	}

	@Override
	public void setGatherer(DataFilter filter)
	{
		// The filter must be a GatherTask, or the cast throws ClassCastException; it is kept only
		// until the next update call consumes it.
		this.gatherer = (GatherTask)filter;
	}

	@Override
	public void update() throws SQLite.Exception
	{
        // Nothing was set, or the previous task was already consumed.
        if( gatherer == null )
        {
            return;
        }
		
		// A finished DataGatherer2 carries an indexed-pages result rather than links, so it takes
		// this separate path and returns without touching referrers.
		if( gatherer instanceof DataGatherer2 && ((DataGatherer2)gatherer).isComplete() )
		{
		    ProjectStorage storage = project.getStorage();
		    DataGatherer2 gatherer2 = (DataGatherer2) this.gatherer;
		    // Copied into a new list first, so storage works on a snapshot of the gatherer's
		    // result list.
		    ArrayList results = new ArrayList((ArrayList)gatherer2.getResultObject());
		    try {
                HashtableResultSet indexedPagesResults = project.refreshSearchEngineTimeResults(targetID, firstRun, this);
                // Saved under the target URL ID (the gatherer's limit) and the hash code of its
                // label.
                storage.saveGatheredUrlIds(gatherer2.getLimit().intValue(), 
		            gatherer2.getLabel().hashCode(), results, this);
                if( !gatherer2.isCancelled()  )
                {
        		    ResultSet seTargetUpdatedSet = new ResultSet();
        		    // The marker is keyed by the negated target URL ID, which keeps it apart from
        		    // the link path's marker for the same URL and engine, keyed by the positive
        		    // ID; URL 42 gives -42 here and 42 below. A row is inserted only when none
        		    // exists yet.
        		    String query = SqlStatements.selectUpdatedSETarget(
        		            -gatherer2.getLimit().intValue(),gatherer2.getLabel().hashCode());
            		    executeQuery(query, seTargetUpdatedSet);
        		    if( seTargetUpdatedSet.GetRowCount() == 0 )
        		    {
        		        // insert this entry to signal that this is already updated
        		        query = SqlStatements.insertUpdatedSETarget(
        		                -gatherer2.getLimit().intValue(),gatherer2.getLabel().hashCode());
        		        executeStatement(query);
        		    }
                }

                String engineName = project.getEngineName(this.gatherer.getLabel());
                Integer targetID_ = this.gatherer.getLimit();
                
                // PutKeyValue returning true means the engine and URL had no entry yet, so a row
                // is inserted; otherwise the existing row is updated, in both cases with the
                // gatherer's timeout value.
                if(indexedPagesResults.PutKeyValue(engineName, targetID_.toString(), true) )
                {
                    // we did not have anything fro this time so insert a new entry
                    String stmt = SqlStatements.insertSearchEngineIndexedPages(targetID_, engineName, gatherer2.getTimeout(), targetID);
                    executeUpdate(stmt);
                }
                else
                {
                    // we already had something for this time so just update
                    String stmt = SqlStatements.updateSearchEngineIndexedPages(targetID_, engineName, gatherer2.getTimeout(), targetID);
                    executeUpdate(stmt);
                    
                }
            } catch (SQLite.Exception e) {
                // Database failures in this path are logged and not rethrown, unlike the link path
                // below.
                AbstractApplication.log(Level.INFO, "Could not save indexed pages", e);
            }
		    
            // Dropped so the same completed task is not saved twice.
            gatherer = null;
            return;
		}
		
		// Tracks whether BEGIN ran without a matching COMMIT, so the error handlers know whether a
		// rollback is due.
		boolean transactionpending = false;
		try
		{
            //Get the project storage
			ProjectStorage storage = project.getStorage();

			//Get the needed data
			ReferrerResultSet refererURLS = storage.refreshReferrers(firstRun, true, true, this);
			ReferrerDomainsResultSet refererDomains = storage.refreshReferrerDomains(firstRun, true, true, this);
			TargetURLResultSet targetURLS = storage.refreshTargetUrls(this);

			// The cached referrer, domain and target URL sets are refreshed first; the loop below
			// reads them and also adds new rows to them, so later links in the same batch see rows
			// inserted earlier.
			HashtableResultSet seLinks = project.refreshSearchEngineLinks(targetID, firstRun, this);
			// Gathered referrer IDs already linked to this target URL; set.add below returns true
			// only for IDs not yet in it, which decides whether a link row is written.
			IntHashSet set = storage.loadContactIds(gatherer.getLimit(), this);
			if(firstRun) firstRun = false;

			ArrayList links = gatherer.getLinks();
			String engineName = project.getEngineName(this.gatherer.getLabel());
			Integer targetURL_ID = gatherer.getLimit();
			// Without a domain for the target URL the task is dropped: the method logs and returns
			// before any transaction, and finally still clears the gatherer.
			if( targetURLS.GetDomainIDForURLID(targetURL_ID) == null){
				Application.log( Level.INFO, "Step1 Updated search engine: " + 
						gatherer.getLabel() + " failed to retrieve target domain id "
						+ "found for target URL ID="+targetURL_ID);
				return;
			}
			
			// if this is a new gather task let's insert a record in the updated target table for
			// target selection
            if( gatherer instanceof DataGatherer2 && !((DataGatherer2)gatherer).isCancelled()  )
            {
    		    // Marks this target URL and label hash as updated, outside the transaction and
    		    // before any link is processed; an existing marker is left as it is.
    		    ResultSet seTargetUpdatedSet = new ResultSet();
    		    String query = SqlStatements.selectUpdatedSETarget(
    		            gatherer.getLimit().intValue(),gatherer.getLabel().hashCode());
    		    executeQuery(query, seTargetUpdatedSet);
    		    if( seTargetUpdatedSet.GetRowCount() == 0 )
    		    {
    		        // insert this entry to signal that this is already updated
    		        query = SqlStatements.insertUpdatedSETarget(
    		                gatherer.getLimit().intValue(),gatherer.getLabel().hashCode());
    		        executeStatement(query);
    		    }
            }

            // All referrer, domain and link writes for this batch share one transaction, so a
            // database error rolls back the whole batch.
            executeStatement("begin transaction;");
            transactionpending = true;
            
            
		    IDResultSet gatheredRefererTargetSEs = new IDResultSet(1,0);
		    // Loaded once per batch: the stored engine link value per gathered referrer, compared
		    // below with this session's ID.
		    executeQuery(SqlStatements.selectGatheredReferrerToSE(engineName), gatheredRefererTargetSEs);
		    
			//Parse the links
			for(int i = 0; i < links.size(); i++)
			{

				String referrer = (String)links.get(i);
				if(referrer != null)
				{
					// Quotes are stripped first, so any slashes they covered at the end are then
					// exposed to StripLastSlashes.
					referrer = WebUtils.StripLastSlashes(WebUtils.StripLastQuotes(referrer));

					DomainParser dp = null;
					try
					{
						dp = new DomainParser(referrer);
					}
					catch(MalformedURLException e)
					{
						// Only this link is skipped; the rest of the batch goes on.
						Application.log(Level.INFO, "Step1 updater failed to parse URL : " +
								referrer);
						continue;
					}

					// Holds the parsed path and protocol code; it becomes the cached entry when
					// the URL turns out to be new.
					ReferrerURLInfo newInfo = new ReferrerURLInfo(dp.getURLPath(),dp.getProtocolCode());

					ReferrerDomain domainInfo = null;
					Integer domainID = null;
					Integer gatheredReferrerID = null;
					boolean isForbidden = false;

					//Check if the domain is already stored
					if(refererDomains.GetValueByDomainName(dp.getDomain()) == null )
					{
						//No => create it
						executeStatement(SqlStatements.insertGatheredReferrerDomain(dp.getDomain(),"-1"));
						// Read right after the insert, so it is this domain's ID. The new domain
						// gets placeholder values of -1 and active status and is added to the
						// cache, so later links from the same domain reuse it instead of inserting
						// it again.
						domainID = getLastInsertedID();
						domainInfo = new ReferrerDomain((float)-1.0,dp.getDomain(),domainID,(byte)-1,(byte)-1,-1, -1, ReferrerDomain.kActiveStatus.intValue(), "");
						refererDomains.AddDomain( domainInfo, true);
					}
					else
					{
						domainInfo = refererDomains.GetValueByDomainName(dp.getDomain());
						// Only an existing domain can carry ignored status, which makes any URL
						// newly inserted under it forbidden.
						isForbidden = (domainInfo.GetStatus() == ReferrerDomain.kIgnoredStatus.intValue());
					}

					//Eliminate non web extensions.
					boolean bIgnoreNonWeb = project.getProjectStorage().getBooleanSetting("UseGlobalReportingSettings", true) ? 
                		Application.GetIgnoreNonWebExtensions() : project.getProjectStorage().getBooleanSetting("IgnoreNonWebExtension", false);				
					// Follows the global setting when UseGlobalReportingSettings is on (its
					// default), and otherwise the project's IgnoreNonWebExtension setting, which
					// defaults to off; the check runs only when the domain has not already
					// forbidden the URL.
					if(!isForbidden && bIgnoreNonWeb)
					{
						isForbidden = WebUtils.HasIllegalExtension(referrer);
					}


					// Looked up by domain ID and path only, so the same path under another
					// protocol counts as the stored URL.
					ReferrerURLInfo refererURLInfo = refererURLS.GetValueByDomainID(domainInfo.GetID(),newInfo.GetURLPath());
					//The URL was not stored in this project
					if(refererURLInfo == null)
					{
						//Add it
						executeStatement(SqlStatements.insertGatheredReferrerURL(domainInfo.GetID(),newInfo.GetURLPath(),newInfo.GetProtocolCode(),targetID, false, -1, false, isForbidden, -1));
						
						//Get the stored ID for it
						gatheredReferrerID = getLastInsertedID();

						//Update the result set
						newInfo.SetGatheredReferrerID(gatheredReferrerID);
						// Cached at once, so a duplicate link later in the batch takes the
						// existing-URL branch instead of inserting again.
						refererURLS.PutValueByGatheredReferrerID(domainInfo.GetID(),gatheredReferrerID,newInfo,true);

                        //Flag that new referrers were found
                        if(!newReferrersFound){
                            newReferrersFound = true;
                        }                        
					}
					//we already had this URL
					else
					{
						// Existing URLs only get their status flags rewritten; isForbidden is not
						// applied to them.
						gatheredReferrerID = refererURLInfo.GetGatheredReferrerID();

						// update the flags
						executeStatement(SqlStatements.updateGatheredReferrerURLStatusFlags(domainInfo.GetID(),gatheredReferrerID, false, true));
					}

					//check if this gathered referrer is linked to this target. If not, link it.
					if( set.add(gatheredReferrerID) )
					{
						// The link row and the linked mark are written once per referrer and
						// target URL, because set.add above also records the ID for the rest of
						// the batch.
						String linkStatement = SqlStatements.insertGatheredReferrerToTarget(gatheredReferrerID,targetURL_ID);
						executeStatement(linkStatement);
						executeStatement(SqlStatements.markReferrerURLLinked(gatheredReferrerID.intValue()));
					}
					
					//the result contains now gatheredRefefererID -> targetSE name
					Integer seId = (Integer)gatheredRefererTargetSEs.GetValue(gatheredReferrerID);
					// With no stored value the link is inserted; a value different from targetID
					// is updated to this session, and a value equal to it is left alone. A stored
					// 2459000 with targetID 2459001, for example, triggers an update.
					if( seId == null )
					{
					    // insert into database the new inserted gathererReferrer to SE link
					    executeStatement(SqlStatements.insertGatheredReferrerToSE(gatheredReferrerID,engineName,this.targetID) );
					}
					else if( targetID != seId.intValue() )
					{
						// update this gatheredReferer to SE link
					    executeStatement(SqlStatements.updateGatheredReferrerToSE(gatheredReferrerID,engineName,this.targetID) );
					}
				}
			}
            // Committed before the search engine link times are written, so those statements run
            // outside the transaction.
            executeStatement("commit; ");
            transactionpending = false;
            
            //update the time in seLinks
            if(seLinks.PutKeyValue(engineName,targetURL_ID.toString(),true))
			{
				//We did not have anything for this time so insert a new entry
				String stmt = SqlStatements.insertSearchEngineLinks(
						targetURL_ID,engineName,gatherer.getTimeout(),targetID);
				// PutKeyValue returning true means the engine and URL were not yet in seLinks, so
				// this inserts rather than updates.
				executeUpdate(stmt);
			}
			else
			{
				//We already had something for this time so just update
				String stmt = SqlStatements.updateSearchEngineLinks(
						targetURL_ID,engineName,gatherer.getTimeout(),targetID);
				executeUpdate(stmt);
			}
			
			Application.log(Level.FINEST,
					"Finished processing for SE " + gatherer.getLabel() +
					" Target id " + gatherer.getLimit());
			
		}

		catch(SQLite.Exception sqle)
		{
			// Rethrown as it is, after rolling back a pending transaction.
			if(transactionpending)
			{
				// A failing rollback is only logged, so the original database error is the one
				// rethrown.
				try
				{
					executeStatement("ROLLBACK;");
				}
				catch(SQLite.Exception rbe)
				{
					Application.log(Level.INFO, "Step1 rollback failed", rbe);
				}
			}
			throw sqle;
		}
		catch(Throwable t)
		{
            // Any other failure, including runtime errors from the casts or parsing above, is
            // logged and not rethrown; a pending transaction is rolled back.
            Application.log(Level.INFO,
                    "Unknown exception during STEP1 ",
                    t);
            if(transactionpending)
            {
                executeStatement("ROLLBACK;");
            }
            
			return;
		}
		finally
		{
			// Runs on every exit from the link path, including the early return and rethrown
			// errors, so a failed task is not retried by the next update.
			gatherer = null;
		}
	}

	@Override
	public String getName()
	{
		return "Step1Updater";
	}
	
	public DataListener getEvent()
	{
		return event;
	}

	public void start() throws SQLite.Exception
	{
		// Today's Julian day becomes the session ID.
		startUpdate( project.getJulianToday() );
	}
	
	public void startUpdate(int targetID) throws SQLite.Exception
	{

		this.targetID = targetID;

		ProjectStorage storage = 
			project.getStorage();
		// Storage opens the session before any update runs; then the step 1 dates are reread into
		// datResults.
		storage.startStep1Update(this.targetID);

		ProjectDbReaderTask t = new ProjectDbReaderTask()
		{
			@Override
			public void runQuery() throws SQLite.Exception
			{
				datResults = project.getStep1UpdateDates(true, this);
			}

			@Override
			public String getReaderName()
			{
				return "Step1UpdaterDatsReader";
			}
		};
		project.readDatabases(t);

		// update needs firstRun true here so that its first link batch does a first-run refresh.
		running = true;
		firstRun = true;
	}

	public void stop() throws SQLite.Exception
	{
        ProjectStorage storage = 
			project.getStorage();
		// Mirrors startUpdate: storage marks the session finished, the dates are reread, and the
		// session ID goes to the application as this project's latest step 1 date.
		storage.setStep1Finished(targetID);
		
		ProjectDbReaderTask t = new ProjectDbReaderTask()
		{
			@Override
			public void runQuery() throws SQLite.Exception
			{
			    datResults = project.getStep1UpdateDates(true, this);
			}

			@Override
			public String getReaderName()
			{
				return "Step1UpdaterDatsReader";
			}
		};

		project.readDatabases(t);

		Application.SetMaxStep1UpdateDate(
                project.getProjectName(), targetID);
		// close checks this flag, so a stopped updater is not stopped a second time.
		running = false;
	}

	/** Ends step 1 when it still runs (see stop); a database failure is logged. */
	public void close()
	{
		try
		{
			if (isRunning())
				stop();
		}
		catch (SQLite.Exception e)
		{
			Application.log(Level.INFO, "Failed to set completed status for STEP1 updater.", e);
		}
	}

	public boolean isRunning()
	{
		return running;
	}

	public boolean hasNewReferrers()
	{
		return newReferrersFound;
	}

	public void clearNewReferrers()
	{
		newReferrersFound = false;
	}

}
