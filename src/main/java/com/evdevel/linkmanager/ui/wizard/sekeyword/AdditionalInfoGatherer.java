/*
 * Runs one background check per prospect URL, at most five at a time, and reports progress through
 * a GatherProgressListener. The constructor builds one GatherItem per prospect and, after a
 * one-second delay on a background task, starts workers until the limit is reached. Each finished
 * worker calls onWorkerDone, which starts the next pending item. Once no item is pending or
 * running, finish notifies the listener once and shuts the thread pool down. A domain-keyed table
 * of path patterns lets callers test URLs against exact or wildcard entries.
 */
package com.evdevel.linkmanager.ui.wizard.sekeyword;

import com.evdevel.BackgroundTask;
import com.evdevel.NamedThreadFactory;
import com.evdevel.linkmanager.datagatherer.PotentialSpiderWorker;
import com.evdevel.linkmanager.datagatherer.GatherItem;
import com.evdevel.linkmanager.datagatherer.ReciprocalCheckURL;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.util.WebUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;

public class AdditionalInfoGatherer
{
	private Hashtable domainPatterns;
	private HashSet includePatterns;
	private HashSet excludePatterns;
	private ArrayList prospects;
	private Vector workers;
	/**
	 * Items started and not yet seen complete; the size of this set is what caps concurrency at
	 * MAX_WORKERS.
	 */
	private HashSet activeWorkers;
	private GatherProgressListener listener;
	private MultiThreadedHttpConnectionManager connectionManager;
  private boolean reuseWorkerData;
  private volatile boolean finished = false;
  private boolean checkOnly;
  private boolean stopAtLimit;

  ThreadPoolExecutor executor;

	private static final int MAX_WORKERS = 5; 
	
	public AdditionalInfoGatherer(ArrayList list,
			                          Project project,
	                              GatherProgressListener p,
	                              boolean reuse,
																boolean checkOnly)
	{
		this(list,project,p,reuse, checkOnly,false,null,null);
	}
	
	public AdditionalInfoGatherer(ArrayList list,
            							 		Project project,
            							 		GatherProgressListener p,
            							 		boolean reuse,
            							 		boolean checkOnly,
            							 		boolean stopAtLimit,
            							 		HashSet includePatterns,
            							 		HashSet excludePatterns)
	{
		this.checkOnly = checkOnly;
		this.stopAtLimit = stopAtLimit;
		listener = p;
		reuseWorkerData = reuse;
		prospects = list;
		connectionManager = new MultiThreadedHttpConnectionManager();
		activeWorkers = new HashSet();
		domainPatterns = new Hashtable();
		this.includePatterns = includePatterns;
		this.excludePatterns = excludePatterns; 
		
		createWorkers();
		
		new BackgroundTask() {
			@Override
			public void run()
			{
				try
				{
					// Checks start about a second after construction; an interrupt just ends the
					// wait early.
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
				}
				runChecks();
			}
		}.start();
	}
	
	private void createWorkers()
	{
		workers = new Vector();
		GatheredProspectURL urls;
		GatherItem item;
		for (int i=0;i<prospects.size();i++)
		{
			urls = (GatheredProspectURL) prospects.get(i);
			item = null;
			// Without reuse, each prospect gets a new GatherItem attached to it; with reuse, the
			// item it already holds is taken as is. Items stay in prospect order, which
			// TableRenderer relies on to map table rows.
			if (!reuseWorkerData)
			{
				item = new GatherItem(urls.GetURLInfo().getUrl());
				urls.SetWorkerData(item);
				// Reciprocal checks are marked processed up front and carry their relation id,
				// index, target URL and alias manager on the item.
				if (urls instanceof ReciprocalCheckURL)
				{
					ReciprocalCheckURL tempURL = (ReciprocalCheckURL) urls;
					item.markProcessed();
					item.setOrder(tempURL.GetReciprocalRelationID());
					item.setLimitValue(tempURL.GetReciprocalRelationIndex());
					item.setComment(tempURL.GetURLTo());
					item.setProject(tempURL.GetAliasManager());
				}
			}
			else
				item = urls.GetWorkerData();
			workers.add(item);
		}
	}

  public synchronized void finish()
  {
    // Returns early on repeat calls, so the listener hears FinishAdditional once; shutdown lets
    // already submitted workers run to their end but accepts no new ones.
    if(finished)
      return;
    finished = true;
    listener.FinishAdditional();


    if (executor!=null)
      executor.shutdown();    
  }
  public boolean isFinished()
  {
    return finished;
  }


	public synchronized void refreshTable()
	{
		listener.RefreshTable();
	}

	public synchronized void onWorkerDone(GatherItem worker)
	{
		listener.RefreshTable();
		listener.IncrementProgress(worker);
		startNextCheck();
	}

	private void removeFinished()
	{
		GatherItem worker;
		for (int i=0;i<workers.size();i++)
		{
			worker = (GatherItem) workers.get(i);
			if (worker.isComplete())
				activeWorkers.remove(worker);
		}
	}

	private synchronized boolean startNextCheck()
	{
		GatherItem worker;

		if(finished)
		{
			return false;
		}

		boolean finished = true;
		removeFinished();
		// Completed items are purged first; with five still running, nothing starts and the method
		// returns false without deciding whether the run has finished.
		if (activeWorkers.size()>=MAX_WORKERS)
			return false;
		for (int i=0;i<workers.size();i++)
		{
			worker = (GatherItem) workers.get(i);
			// Running or finished items are skipped; the first item that is neither is enabled,
			// counted as active and submitted, and the method returns true at once. With seven
			// items, runChecks starts five, the sixth call stops at the cap, and each onWorkerDone
			// later frees a slot for the next.
			if (worker.isComplete() || worker.isEnabled())
			{
				if (!worker.isComplete())
					finished = false;
				continue;
			}

			worker.setEnabled(true);
			activeWorkers.add(worker);

			submitTask( new PotentialSpiderWorker(
					this,
					worker,
					connectionManager,
					3,
					reuseWorkerData,
					checkOnly,
					stopAtLimit,
					this.includePatterns,
					this.excludePatterns) );

			return true;
		}

		// Reached only when no idle item was found; if every item is complete, the whole run is
		// finished.
		if (finished)
			finish();
		
		return false;
	}

	private void submitTask(Runnable worker)
	{
		if (executor == null)
			executor = (ThreadPoolExecutor)
					Executors.newCachedThreadPool(new NamedThreadFactory("additionalinfo.poolthread"));
		executor.submit(worker);
	}

	private void runChecks()
	{
		while (startNextCheck())
		{
		}
	}
	
	public boolean hasDomain(String domain)
	{
		if (domainPatterns == null)
			return true;
		return domainPatterns.keySet().contains(domain);
	}
	
	public void putDomain(String domain, HashSet patterns)
	{
		if (domainPatterns==null)
			return;
		domainPatterns.put(domain,patterns);
	}
	
	public boolean matchesUrl(String domain, String url)
	{
		if (domainPatterns==null)	
			return false;
		// The url loses one leading slash and then goes through TrimStringSlashes before an exact
		// lookup, falling back to wildcard patterns.
		HashSet set = (HashSet) domainPatterns.get(domain);
		String newStr = null;
		if (set==null)
			return false;
		if (url.startsWith("/"))
			newStr = url.substring(1);
		else
			newStr = url;
		newStr = WebUtils.TrimStringSlashes(newStr);
		if (set.contains(newStr))
			return true;
		return this.matchesPattern(set,newStr);
	}
	
	private boolean matchesPattern(HashSet set, String url)
	{
		Iterator it = set.iterator();
		String currentStr = null;
		String compString = null;
		while (it.hasNext())
		{
			currentStr = (String) it.next();
			// '$' counts as a wildcard like '*'. Entries with no wildcard were already covered by
			// the exact lookup, and an entry made only of wildcards yields no tokens and is
			// skipped.
			compString = currentStr.replace('$','*');
			if (compString.indexOf('*')==-1)
				continue;
			StringTokenizer tokenStr = new StringTokenizer(compString,"*");
			if (tokenStr.countTokens()<=0)
				continue;
			int lastToken = -1;
			ArrayList tokensList = new ArrayList();
			while (tokenStr.hasMoreTokens()) {
        tokensList.add(tokenStr.nextToken());
      }
      boolean match = true;
      for (int i=0;i<tokensList.size();i++)
      {
      	// Each literal piece must occur in order, searched from the index where the previous piece
      	// was found; "a*b" against "xaxb" finds a at 1 and b at 3, so it matches.
      	int tempValue = url.indexOf((String)tokensList.get(i),lastToken==-1?0:lastToken);
      	if (tempValue==-1)
      	{
      		match = false;
      		break;
      	}
      	lastToken = tempValue;
      }
      if (match) {
        return true;
      }			
		}
		return false;
	}
	
	class WindowCloseListener extends WindowAdapter {
		@Override
		public void windowClosing(WindowEvent we)
		{
			AdditionalInfoGatherer.this.finish();
		}
	}
	
	class TableRenderer extends DefaultTableCellRenderer
	{
		@Override
		public Component getTableCellRendererComponent(JTable table,
		                                               Object object,
		                                               boolean selected,
		                                               boolean focus,
		                                               int row,
		                                               int column)
		{
			Component comp = super.getTableCellRendererComponent(table,object,selected,focus,row,column);
			if (selected)
				return comp;
			GatherItem item = (GatherItem) workers.get(row);
			// Enabled items show blue even when complete; otherwise complete items are dark green
			// and the rest red.
			if (item.isEnabled())
				setForeground(Color.BLUE.darker());
			else
				if (item.isComplete())
					setForeground(Color.GREEN.darker().darker());
				else
					setForeground(Color.RED);
			return comp;
		}

	}
}
