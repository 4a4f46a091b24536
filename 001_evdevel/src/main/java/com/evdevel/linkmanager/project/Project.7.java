package com.evdevel.linkmanager.project;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.ConfigurationException;
import com.evdevel.data.DataRangeFilter;
import com.evdevel.db.CachedDatabaseBase;
import com.evdevel.event.ProjectEventListener;
import com.evdevel.keywordanalyzer.Website;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.LicenseManager;
import com.evdevel.linkmanager.datagatherer.DataGatherer2;
import com.evdevel.linkmanager.datagatherer.GatherListener;
import com.evdevel.linkmanager.db.LinkCategory;
import com.evdevel.linkmanager.db.LinkCategoryItemResultSet;
import com.evdevel.linkmanager.db.LinkCategoryResultSet;
import com.evdevel.linkmanager.db.LinkResultSet;
import com.evdevel.linkmanager.db.LinksCountEvolutionResultSet;
import com.evdevel.linkmanager.db.Referrer;
import com.evdevel.linkmanager.db.ReferrerCategory;
import com.evdevel.linkmanager.db.ReferrerCategoryResultset;
import com.evdevel.linkmanager.db.ReferrerDomain;
import com.evdevel.linkmanager.db.ReferrerResultSet;
import com.evdevel.linkmanager.db.ReferrerURLInfo;
import com.evdevel.linkmanager.db.SortableEntry;
import com.evdevel.linkmanager.db.SqlStatements;
import com.evdevel.linkmanager.ui.ProgressPanel;
import com.evdevel.linkmanager.ui.ReferrersReport;
import com.evdevel.linkmanager.ui.SearchOptions;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.linkmanager.ui.ViewFlags;
import com.evdevel.linkmanager.ui.actions.ActionTemplate;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectActions;
import com.evdevel.project.ProjectDbReaderTask;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.resultset.IntSetResultSet;
import com.evdevel.resultset.ResultSet;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.DelegatingDatabase;
import com.evdevel.ui.SuppressibleConfirmation;
import com.evdevel.util.DomainParser;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;

/**
 * This class encapsulates data for a project. 
 * <p><b>DESCRIPTION</b><br>
 * Stores result sets.
 */
public class Project extends AbstractProject
	implements ProjectEventListener, GatherListener
{ 	
	private static final String lastSelectedTargetUrlKey = "LastSelectedTargetURL";
	
	public static final int ACTION_LINK_CATEGORY = 6;
	public static final int RIGHT_PROJECT_ACTIONS = 8;

	private UserInterface ui;
	private Step1Updater updater;
	private Step2Updater directoryUpdater; 

	private Step3Updater worker;
	private HashtableResultSet backlinksResultset = new HashtableResultSet(new int[]{1, -1, 0});

	private Vector completeUpdateHistory; //complete update history

	private Vector directoryUpdateDates; // Step2 update dates

	private ReferrersReport referrersReport;
	private ViewFlags viewFlags = new ViewFlags();
	private SearchOptions searchOptions = new SearchOptions();

	private boolean generateCreateFeature = false;
	
	class Step3Check extends SuppressibleConfirmation
	{
		public boolean blocked = false;
		
		public Step3Check()
		{
			super(true, "CanStartStep3Message", Project.this.getProjectName(), 
					new String[]
					          {
					Message.Arg(Application.getMessages(), "step3.nolinkpage"),
					Message.Arg(Application.getMessages(), "step3.nolinkpage1"),
					Message.Arg(Application.getMessages(), "step3.nolinkpage2")});
		}  
		
		public void onCancel(){    	
		}
		
		@Override
		protected void onConfirm() 
		{
			// Confirming blocks step 3. Nothing shown resets the flag, so once confirmed, this
			// instance keeps refusing.
			blocked = true;
		}
		
		/**
		 * The suppression state is read before show(). When it was already suppressed the answer
		 * is true whatever show() does; otherwise step 3 may start only if this dialog was never
		 * confirmed.
		 */
		public boolean canStartStep3()
		{
			final boolean supp = isSuppressed();
			show();

			if (supp)
				return true;
			
			return !blocked;
		}
	}
	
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
			this.dates = null;
			dates = Project.this.getStep2UpdateDates( false, this );
			// A null result means a database error, and an empty one means nothing was cached.
			// Both cases retry with a forced read.
			if (this.dates == null || this.dates.size() == 0) 
			{
				// nothing read from the cache: force a fresh read
				this.dates = Project.this.getStep2UpdateDates(true, this);
			}
		}
		@Override
		public String getReaderName() {
			return "Step2DatesReader";
		}
	}	
	
	class WebsitesReader extends ProjectDbReaderTask
	{
		Website[] websites;
		
		public Website[] getWebsites()
		{
			return websites;
		}
		
		@Override
		public void runQuery() throws SQLite.Exception, ConfigurationException 
		{
			websites = Project.this.getWebsites((CachedDatabaseBase) this);
		}

		@Override
		public String getReaderName() 
		{
			return "Websites Reader";
		}
	}

	public class SortIndexComparator implements Comparator
	{
		/**
		 * Sorts ascending by sort index. Comparing instead of subtracting avoids int overflow for
		 * far-apart indices.
		 */
		public int compareEntries(SortableEntry first, SortableEntry second)
		{
			int firstIndex = first.getSortIndex();
			int secondIndex = second.getSortIndex();
			if (firstIndex < secondIndex)
				return -1;
			if (firstIndex == secondIndex)
				return 0;
			return 1;
		}

		@Override
		public int compare(Object o1, Object o2)
		{
			// Both arguments must be SortableEntry, or a ClassCastException is thrown.
			return compareEntries((SortableEntry) o1, (SortableEntry) o2);
		}
	}

	private class ProjectLoadReader extends ProjectDbReaderTask
	{
		ConfigurationException loadError;
		
		@Override
		public void runQuery() throws SQLite.Exception 
		{
			// Reset on every run so a retried read does not report an earlier failure. The
			// configuration error is kept for getLoadError instead of being thrown out of the
			// reader.
			loadError = null;
		 	try{
		 		Project.this.storage.refreshDomainAliases(this);
		 	}catch(ConfigurationException e)
		 	{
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
	
	public void startUpdate(boolean doCleanup, ViewFlags viewFlags, SearchOptions updateSettings, final boolean runStep3)
	{
		if(!AbstractApplication.HasRight(6))
		{
			AbstractUserInterface.showNoRightsWarning();
			return;
		}
		
		// A cleanup run is refused while changes are unsaved. Without cleanup the update goes on
		// anyway.
		if (doCleanup && hasUnsavedChanges())
			// do not go on while the project has unsaved changes
			return; 
		
		// These settings are stored before the background task starts, so the step 3 update sees
		// the new values.
		this.viewFlags = viewFlags;
        this.searchOptions = updateSettings;

        new BackgroundTask()
        {
        	@Override
            public void run()
            {
                // Runs off the calling thread. startUpdate returns before the update completes.
                Project.this.startStep3Update(runStep3);
            }
        }.start();

	}
	
	public void refreshLinks()
	{
		ProjectActions.updateActions();
		applyTemplates(true);		
	}

	public void finishGeneration() 
	{
		// Templates are applied before the UI is told generation finished and before the task is
		// marked done.
		applyTemplates(false);
		
		if(ui != null)
			ui.FinishedGeneratingCurrent( generateCreateFeature );
		
		markTaskDone(1, getProjectId(), AbstractApplication.GetApplicationStorage());
		
		if(AbstractApplication.ShowUI()) 
			ProjectActions.setBusy(false);
	}
	
	public void markGenerating() 
	{
		// This flag is passed to the UI when generation finishes and stays set until
		// clearGenerating is called.
		generateCreateFeature = true;
	}
	
	public void clearGenerating() 
	{
		generateCreateFeature = false;
	}
	
	private void applyTemplates(boolean filterActive)
	{
		// Trigger templates are applied only under an Enterprise or higher license.
		if(!LicenseManager.isEnterpriseOrHigher() )
			return;
		
		class TriggerTemplatesReader extends ProjectDbReaderTask
		{
			public HashtableResultSet referrers;
			public ResultSet urlIds;
			public ReferrerCategoryResultset categories;
			public LinkCategoryResultSet allCategories;
			public Vector filteredTemplates;
			public LinkCategoryItemResultSet linkCategoryItems2;
			
			@Override
			public void runQuery() throws SQLite.Exception 
			{
				// Without trigger templates the query stops early and the reader's fields stay
				// null. The caller returns before using them when its own template list is empty.
				if(Project.this.getProjectStorage().refreshTriggerTemplates(this).GetTemplatesAsVector().size() == 0)
				    return;
			
				referrers = new HashtableResultSet(new int[]{0, -1, 1});
				urlIds = new ResultSet();
                String sql = SqlStatements.selectGatheredReferrerURLIdsFiltered(null, false, true);

                executeQuery(sql, urlIds);
	
	            filteredTemplates = new Vector();
	            ProjectStorage storage = (ProjectStorage) Project.this.getDatabase();
	
	            linkCategoryItems2 = storage.refreshLinkCategoryItems(false, this);
	            allCategories = storage.refreshLinkCategories(false, this);
	            categories = storage.getReferrerCategories(false, this);
	
	            Vector v = urlIds.GetRows();
	
	            //cache all referrers as Referrers
	            ReferrerResultSet refRS = storage.refreshReferrers(true, false, true, this);
	
	            for (int i=0; i< v.size(); i++)
	            {
	                String []row = (String[]) v.elementAt(i);
	                
	                Integer urlId = Integer.valueOf(row[0]);
	                ReferrerURLInfo ri = refRS.GetValueByGatheredReferrerID(urlId);
	                
	                // URL ids without a cached referrer, and referrers whose domain is missing,
	                // are left out of the template input.
	                if (ri == null)
	                	continue;
	
	                int domainId = ri.GetDomainID();
	                ReferrerDomain rr = storage.getReferrerDomainById(domainId, true, this);
	                if (rr == null)
	                {
	                    AbstractApplication.log(Level.INFO, "No referrer domain found for id " + domainId + "( " + ri + " )");
	                    continue;
	                }
	                
	                try{
	                	Referrer r = new Referrer(rr, ri);
	                	
	                    ReferrerCategory rc = (ReferrerCategory)categories.GetValue(ri.GetCategoryID());
	                    // A referrer without a category is drawn in black.
	                    Color color = rc == null ? Color.BLACK : rc.GetColor();
	                    r.SetForeColor(color);

	                	// The UI index is the position in filteredTemplates, so indices stay
	                	// consecutive even when rows are skipped.
	                	r.SetUIIndex(filteredTemplates.size());
	                	filteredTemplates.add(r);
	                }catch(MalformedURLException e)
	                {
	                	AbstractApplication.log(Level.INFO, "Failed to construct referrer for domain: " + rr.GetDomain() + " and URL path :"+ ri);
	                }
	            }
			}

			@Override
			public String getReaderName() 
			{
				return "TriggerTemplatesReader";
			}
		}
	
		TriggerTemplatesReader reader = new TriggerTemplatesReader();
		
		this.readDatabasesRetry(reader);
		
        Vector v = getProjectStorage().refreshTriggerTemplates(null).GetTemplatesAsVector();   
	    
        if(v.size() == 0)
            return;
       
        for(int i=0; i<v.size(); i++)
        { 
        	ActionTemplate action = (ActionTemplate)v.get(i);        	
        	// Only enabled templates whose active flag equals filterActive run. refreshLinks
        	// passes true and finishGeneration passes false, so each template set runs at one of
        	// the two points.
        	if(action.getEnabled() && filterActive == action.getActive()){           
            	ReferrerCategory rc = null;
            	LinkCategory lc = null;
            	// Display filter 3 needs a referrer category and 4 a link category. Other filters
            	// get null for both.
            	if(action.getDisplayFilter() == 3)            		
            		rc = reader.categories.GetReferrerCategory(action.getRuleCategoryId());
            	
            	if(action.getDisplayFilter() == 4)
            		lc = reader.allCategories.GetLinkCategoryByID(action.getRuleCategoryId());
            	
	            applyTriggerAction(action.filterReferrers(reader.filteredTemplates, reader.linkCategoryItems2, reader.referrers), action.getDisplayFilter(), rc, lc);
        	}
        }
	}

	public void onWorkerFinished(DataGatherer2 worker) 
	{
		// The progress panel is updated before the worker is completed, and only when a UI is
		// shown.
		if(Application.ShowUI())
			ProgressPanel.forProject( this ).updateWorker( worker );

		completeWorker( updater, worker );
	}

	
	public LinkResultSet loadLinkResults( 
			CachedDatabaseBase ag,
			LinkResultSet backlinksResultset,
			ArrayList urlids, 
			Hashtable targetURLIdsByName, 
			DataRangeFilter range)
	{
		String referrersByPeriodSQL = null;
		try
		{
			referrersByPeriodSQL = SqlStatements.selectBacklinksByDay(urlids, range.getPeriodDay());

			// The first period replaces all cached content. Only the later partial periods below
			// are read with append set.
			backlinksResultset.Cleanup(true);	        
			backlinksResultset.SetTargetDomainIDsByURLID(targetURLIdsByName);
			backlinksResultset.ResetZeroLinks();
			
			IntSetResultSet zrresultset = new IntSetResultSet(0, 1);
			
			try{
				// The zero-link query uses the start day as both bounds, so it covers that single
				// day only.
				ag.queryRange( 
						SqlStatements.selectUpdatedReferrersZeroLinksRange(
								range.startDay.mDay, 
								range.startDay.mDay ), 
								zrresultset, 
								range.startDay, 
								range.startDay, 
								true);
			}catch(Throwable e)
			{ 
				// ignored: reading goes on without the original zero-link referrers
			}
			// The original day and the original zero-link set are recorded only for the first
			// period. Later periods use SetDay and SetZeroLinksRefs instead.
			backlinksResultset.SetOriginalDay( range.startDay.mDay );
			backlinksResultset.SetDay( range.startDay.mDay );
			backlinksResultset.SetOriginalZeroLinksRefs( zrresultset );
			
			backlinksResultset = loadLinkRange( ag, backlinksResultset, referrersByPeriodSQL, range.getPeriodDay(), false);
			backlinksResultset.FinishedReadingCrtMonth();
			
			//load backlinks referrers for the following periods
			ArrayList dates2 = getFollowingDays(range, ag);
			for (int i=0; dates2!=null &&  i<dates2.size(); i++){
				// The range parameter is reassigned here, so from now on it holds the period being
				// read, not the one passed in.
				range = (DataRangeFilter)dates2.get(i);
				referrersByPeriodSQL = SqlStatements.selectBacklinksByDay(urlids, range.getPeriodDay());
								
				try{			
					zrresultset = new IntSetResultSet(0, 1);
					ag.queryRange( 
							SqlStatements.selectUpdatedReferrersZeroLinksRange(
									range.startDay.mDay, 
									range.startDay.mDay ), 
									zrresultset, 
									range.startDay, 
									range.startDay, 
									true);
				}catch(Throwable e)
				{ 
					// ignored: reading goes on without the zero-link referrers
				}	
			
				backlinksResultset.SetDay( range.startDay.mDay );
				backlinksResultset.SetZeroLinksRefs( zrresultset );
				
				backlinksResultset = loadLinkRange( ag, backlinksResultset, referrersByPeriodSQL, range.getPeriodDay(), true);
				backlinksResultset.FinishedReadingPrevMonth();
			}
			
			backlinksResultset.FinishedReading();

		}catch(SQLite.Exception e){
			AbstractApplication.log(Level.INFO, "Error while getting back links referrers : " + referrersByPeriodSQL, e);
			// On a database or configuration error the caller gets null, not the partly filled
			// resultset.
			return null;
		}catch(ConfigurationException e){
			AbstractApplication.log(Level.INFO, "Error while getting back links referrers : " + referrersByPeriodSQL, e);
			return null;
		}
	
		return backlinksResultset;
	}
	
	private LinkResultSet loadLinkRange( 
			CachedDatabaseBase ag,
			LinkResultSet resultset,
			String referrersByPeriodSQL,
			JulianDay targetPeriod,
			boolean append ) throws SQLite.Exception, ConfigurationException
	{		
		AbstractApplication.log(Level.FINEST, "Cached resultset : "+ ( resultset == null? "null" : ""+resultset.IsInSync()));
		// A non-append read clears the resultset first. An append read adds to what earlier
		// periods loaded.
		if( !append )		
			resultset.Cleanup(false);
		
		ag.queryDay( referrersByPeriodSQL, resultset, targetPeriod, true );
		
		return resultset;
	}
	
	public LinksCountEvolutionResultSet refreshLinksCountEvolution(
			DelegatingDatabase storage,
			LinksCountEvolutionResultSet bloResultSet, 
			Collection targetIds,
			JulianDay start,
			JulianDay end,
			Collection referrerIds,
			boolean forceUpdate)
	{
		try{
			bloResultSet = loadSearchEngineEvolution(
					storage, 
					bloResultSet, 
					targetIds, 
					start,
					end,
					referrerIds,
					forceUpdate);
		}catch(SQLite.Exception e)
		{
			AbstractApplication.log(Level.INFO, "Failed to refresh links count evolution resultset ", e);	
			return null;
		}catch(ConfigurationException e)
		{
			AbstractApplication.log(Level.INFO, "Failed to refresh links count evolution resultset ", e);			
			return null;
		}
		
		return bloResultSet;
	}
	
	private LinksCountEvolutionResultSet loadLinksCountEvolution(CachedDatabaseBase ag,
			LinksCountEvolutionResultSet backlinksResultset,
			Collection targetIDs,
			Collection referrerIDs,
			Collection periods, 
			boolean forceUpdate) 
	throws SQLite.Exception, ConfigurationException
	{		
		AbstractApplication.log(Level.FINEST, "Cached resultset : "+ ( backlinksResultset == null? "null" : ""+backlinksResultset.IsInSync()));
		if(backlinksResultset == null)
			return null;
		
		if(forceUpdate || !backlinksResultset.IsInSync())
		{
			backlinksResultset.CleanupAll();
			boolean append = true;
			
			Iterator it = periods.iterator();
			while(it.hasNext())
			{
				DataRangeFilter drf = (DataRangeFilter)it.next();
				String boSQL = SqlStatements.selectTargetToReferrerByDateFiltered(targetIDs, referrerIDs, drf.getPeriodDay().GetJulianDay());
				// The first period is read with append mode off, which replaces the content. Every
				// later period is added to it. An empty periods collection leaves the resultset
				// just cleaned up.
				ag.queryDay( boSQL, backlinksResultset, drf.getPeriodDay(), false);
				// every period after the first one is appended
				if(append)
				{
					append = false;
					backlinksResultset.SetAppendMode(true);
				}
			}
			
			// Append mode is turned off again so that later single reads replace instead of
			// adding.
			backlinksResultset.SetAppendMode(false);
		}		
		
		return backlinksResultset;
	}
	
	private LinksCountEvolutionResultSet loadSearchEngineEvolution(
			DelegatingDatabase ag, 
			LinksCountEvolutionResultSet backlinksResultset,
			Collection targetIDs,
			JulianDay start,
			JulianDay end,
			Collection referrerIDs, 
			boolean forceUpdate) 
	throws SQLite.Exception, ConfigurationException
	{		
		AbstractApplication.log(Level.FINEST, "Cached resultset : "+ ( backlinksResultset == null? "null" : ""+backlinksResultset.IsInSync()));
		if(backlinksResultset == null)
			return null;
		
		// The database is read only when forced or when the resultset is out of sync. Otherwise
		// the cached content is returned as it is.
		if(forceUpdate || !backlinksResultset.IsInSync())
		{
			backlinksResultset.CleanupAll();
			
			String boSQL = SqlStatements.selectTargetToReferrerByDates(targetIDs, referrerIDs);
			// One range query covers start to end. Zero-link targets and referrers for the same
			// span are attached afterwards.
			ag.readRange( boSQL, backlinksResultset, start, end, true );
			
			IntSetResultSet backlinksZLTargets = new IntSetResultSet(0, 1);				
			IntSetResultSet backlinksZLReferrers = new IntSetResultSet(0, 1);	
			ag.readRange( SqlStatements.selectUpdatedTargetsZeroLinksRange(start.mDay, end.mDay), 
					backlinksZLTargets, 	start, end, true);
			ag.readRange( SqlStatements.selectUpdatedReferrersZeroLinksRange(start.mDay, end.mDay), 
					backlinksZLReferrers, start, end, true);
			backlinksResultset.SetZeroLinksReferrers(backlinksZLReferrers);		
			backlinksResultset.SetZeroLinksTargets(backlinksZLTargets);		
		}		
		
		return backlinksResultset;
	}

	private DataRangeFilter allTime = new DataRangeFilter(-1,false);
	
	public LinksCountEvolutionResultSet getLinksCountEvolution( CachedDatabaseBase ag, LinksCountEvolutionResultSet result) throws SQLite.Exception, ConfigurationException 
	{
		return fetchLinksCountEvolution(ag, result, null, null, allTime);
	}
    
	public LinksCountEvolutionResultSet getLinksCountEvolutionFiltered(CachedDatabaseBase ag, LinksCountEvolutionResultSet result, Collection targetIDs, Collection referrerIDs) 
    throws SQLite.Exception, ConfigurationException 
    {
		return fetchLinksCountEvolution(ag, result, targetIDs, referrerIDs, allTime);
    }
    
    public LinksCountEvolutionResultSet getLinksCountEvolutionForDay(CachedDatabaseBase ag, LinksCountEvolutionResultSet result, DataRangeFilter range) 
        throws SQLite.Exception, ConfigurationException 
    {
		return fetchLinksCountEvolution(ag, result, null, null, range);
    }
    public LinksCountEvolutionResultSet fetchLinksCountEvolution(
	    		CachedDatabaseBase ag, 
	    		LinksCountEvolutionResultSet backlinksResultset, 
	    		Collection targetIDs, 
	    		Collection referrerIDs, 
	    		DataRangeFilter range) 
    throws SQLite.Exception, ConfigurationException 
    {
    	
    	// Backlink dates are loaded first. The evolution is rebuilt only when the resultset is out
    	// of sync, and there is no force flag here.
    	readBacklinkDates(false, ag);
    	AbstractApplication.log(Level.FINEST, "Cached resultset : "+ ( backlinksResultset == null? "null" : ""+backlinksResultset.IsInSync()));
    	   	
    	if(backlinksResultset != null && !backlinksResultset.IsInSync())
    	{
	    	rebuildLinksCountEvolution(
	    			ag, 
	    			backlinksResultset, 
	    			targetIDs, 
	    			referrerIDs, 
	    			range);
    	}
    	
		return backlinksResultset;
    }	
    
    private LinksCountEvolutionResultSet rebuildLinksCountEvolution(
    		CachedDatabaseBase ag,
			LinksCountEvolutionResultSet bloResultSet, 
			Collection targetIDs, 
			Collection referrerIDs, 
			DataRangeFilter range) 
    throws SQLite.Exception, ConfigurationException  
    {
    	bloResultSet.CleanupAll();
    	
		getStep2UpdateDates( false, ag );

		ArrayList dates = new ArrayList();
		// The requested range comes first, followed by its partial follow-up periods. This order
		// makes the first one replace content and the rest append.
		dates.add(range);		
		ArrayList dates2 = getFollowingDays(range, ag);
		if(dates2 != null)
			dates.addAll(dates2);
		
		try{
			bloResultSet = loadLinksCountEvolution(
					ag, 
					bloResultSet, 
					targetIDs, 
					referrerIDs,
					dates,
					false);
		}catch(SQLite.Exception e)
		{
			AbstractApplication.log(Level.INFO, "Failed to refresh links count evolution resultset ", e);	
			return null;
		}catch(ConfigurationException e)
		{
			AbstractApplication.log(Level.INFO, "Failed to refresh links count evolution resultset ", e);			
			return null;
		}
		
		return bloResultSet;
	}
    
	private ArrayList getFollowingDays(DataRangeFilter range, CachedDatabaseBase ag){
		// A null or full range has no following days. Callers must accept null here, not only an
		// empty list.
		if (range == null || !range.isPartial())
			return null;
		
		ArrayList result = new ArrayList();
		
		getStep2UpdateDates( false, ag );
		int index = directoryUpdateDates.indexOf(range);		
		// Collects the dates after the given range, up to and including the first full period.
		// Example: dates [A partial, B partial, C full, D partial] with range A gives [B, C]. If
		// range is not in the list, indexOf gives -1 and the walk starts from the first date.
		for (int i=index+1; i<directoryUpdateDates.size(); i++){
			DataRangeFilter item = (DataRangeFilter)directoryUpdateDates.get(i);
			result.add(item);
			if (!item.isPartial())
				break;
		}
		
		return result;
	}
	
	public HashtableResultSet getSearchEngineLinks(DelegatingDatabase ag,
			ArrayList referrerIDs,
			ArrayList targetIDs,
			int backlinksDay,
			int status_code
			)
	{
		String sql = SqlStatements.selectSearchEngineLinksInTime(referrerIDs, targetIDs, backlinksDay, status_code);

		HashtableResultSet result = new HashtableResultSet(new int[]{0, 1, 2});

		try
		{
			ag.readPeriod(sql, result, new JulianDay(backlinksDay), new JulianDay(status_code), true);
		}catch(SQLite.Exception e)
		{
			AbstractApplication.log(Level.INFO, "Error while retrieving search engine links in time : " + sql, e);
			return null;
		}catch(ConfigurationException e)
		{
			AbstractApplication.log(Level.INFO, "Error while retrieving search engine links in time : " + sql, e);
			return null;
		}
						
		return result;
	}
	
	public void clearStep1Cache()
    {
		completeUpdateHistory = null;
    }
	
    public Vector getStep1UpdateDates(boolean refresh, CachedDatabaseBase ag)
    {  	
    	// read only on first use or when a refresh is requested
    	if( completeUpdateHistory == null || refresh )
    	{
    		try
    		{
    			int max_step1UpdateDate = Application.GetMaxStep1UpdateDate(projectDatabase);
    			
    			completeUpdateHistory = ProjectStorage.readStep1UpdateDates(max_step1UpdateDate, ag);
    		}catch(SQLite.Exception e)
    		{
    			AbstractApplication.log(Level.INFO, "Error while getting complete Step1 update dates: ", e);	
    			return null;
    		}
    	}
    	
        return completeUpdateHistory;
    }
    
    public void clearStep2Cache()
    {
    	directoryUpdateDates = null;
    }
    
	private Vector loadStep2UpdateDates(final boolean refresh)
	{		
		readDatabasesRetry(new ProjectDbReaderTask()
		{
			@Override
			public void runQuery() throws SQLite.Exception 
			{
				Project.this.getStep2UpdateDates(refresh, this);				
			}
			@Override
			public String getReaderName() 
			{
				return "CompleteStep2UpdateDatesReader";
			}
		});
		
	    // Returns the shared cache field after the reader ran. It may still be null if every
	    // attempt failed.
	    return directoryUpdateDates;
	}
	
	    public Vector getStep2UpdateDates(boolean forceRefresh, CachedDatabaseBase ag)
	    {
	    	// read only on first use or when a refresh is forced
			if (directoryUpdateDates == null || forceRefresh){
				try{
					int maxstep2movie = Application.GetMaxStep2UpdateDate( projectDatabase );	    			
					directoryUpdateDates = ProjectStorage.readStep2UpdateDates(maxstep2movie, ag );	    			
	    		}catch(SQLite.Exception e)
	    		{
	    			AbstractApplication.log(Level.INFO, "Error while getting complete Step2 update dates: ", e);
	    			return null;
	    		}    		
	    	}
			
			return directoryUpdateDates;
	    }

	private class PopupMouseListener
	extends MouseAdapter
	{
		private JPopupMenu popupMenu = new JPopupMenu();
		private boolean popupTriggerOnly;
		
		public PopupMouseListener(boolean popupTriggerOnly)
		{
			this.popupTriggerOnly = popupTriggerOnly;		
			// The actions are created once per listener and reused for every popup.
			AbstractAction []actions = Project.this.createPopupActions();
			for(int idx=0;idx<actions.length; idx++)			
				popupMenu.add( actions[idx] );
		}
		
		@Override
		public void mousePressed(MouseEvent e)
		{
			// The popup trigger fires on press on some platforms and on release on others, so both
			// events are checked. With popupTriggerOnly false the menu opens on every press and
			// release.
			showPopup(e);
		}

		@Override
		public void mouseReleased(MouseEvent e)
		{
			showPopup(e);
		}

		private void showPopup( MouseEvent e )
		{
			if(popupTriggerOnly && !e.isPopupTrigger())
				return;
			
			popupMenu.show((Component)e.getSource(), e.getPoint().x,e.getPoint().y);
		}  
	}
	
	public static class LabeledUrl
	{
		private String label;
		
		private Vector items;
		
		private DomainParser url;
		
		/**
		 * items must not be null and must hold DomainParser objects. Building the DomainParser
		 * from url can throw MalformedURLException.
		 */
		public LabeledUrl(String url, Vector items) throws MalformedURLException
    	{
			this.url = new DomainParser(url);
			this.items = items;
			
			// The label is the host, followed by the items in parentheses. For example, host h
			// with items a and b gives "h - (a, b)". With no items it is just the host.
			StringBuffer str = new StringBuffer(this.url.getHost());
			
			if(this.items.size() > 0)
				str.append(" - (");
			
			for(int i=0; i<this.items.size(); i++)
			{
				DomainParser item = (DomainParser)this.items.get(i);
				
				if(i == this.items.size() - 1)
					str.append(item + ")");
				else
					str.append(item + ", ");
			}
			
			this.label = str.toString();
    	}

		public DomainParser getUrl()
		{
			return url;
		}
		
		public Vector getItems()
		{
			return items;
		}
				
		@Override
    	public String toString()
    	{
    		return label;
    	}
    	
    }
}
