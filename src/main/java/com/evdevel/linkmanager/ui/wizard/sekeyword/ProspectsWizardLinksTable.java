/*
 * Runs a wizard step that searches for pages linking to each prospect URL and to each prospect's
 * domain, then shows the merged backlinks in a table where they can be sorted, deleted,
 * categorised, tagged and enriched with gathered page data. GetPanel resets the job state and
 * builds a progress view. startBacklinkWorker takes one job at a time from nextSearchJob and
 * creates a GatherWorker for it. addResults, the GatherController callback, merges the found URLs
 * into backlinksByHash and then asks for the next job. When jobs run out or the page is stopped,
 * showResults sorts the backlinks into the list behind the table and hands it to the wizard, and
 * GetAdditional later swaps in an eight-column model for the gathered data.
 */
package com.evdevel.linkmanager.ui.wizard.sekeyword;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.NamedThreadFactory;
import com.evdevel.sorting.ColumnDescriptor;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.datagatherer.GatherController;
import com.evdevel.linkmanager.datagatherer.GatherItem;
import com.evdevel.linkmanager.datagatherer.GatherWorker;
import com.evdevel.linkmanager.datagatherer.SearchEngineURL;
import com.evdevel.linkmanager.db.ReferrerCategory;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.searchengine.IExportProvider;
import com.evdevel.linkmanager.searchengine.ISearchEngine;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.project.ProjectDbReaderTask;
import com.evdevel.ui.contexthelp.ContextHelpFactory;
import com.evdevel.ui.contexthelp.ContextHelpSet;
import com.evdevel.ui.util.IconSet;
import com.evdevel.ui.util.PopupMouseAdapter;
import com.evdevel.ui.wizard.StepByStepWizard;
import com.evdevel.ui.wizard.WizardPage2;
import com.evdevel.util.ClipboardUtil;
import com.evdevel.util.Message;
import com.evdevel.util.WebUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;

/**
 * Serves both as the wizard page and as the controller its search workers report to; all job and
 * result state lives in its fields.
 */
public class ProspectsWizardLinksTable
implements WizardPage2,GatherController,AdditionalInfoListener
{
	/**
	 * Supplies the prospects in buildPanel and receives the found backlinks in showResults, Finish
	 * and each edit action.
	 */
	private ProspectsWizard keywordWizard;
	/**
	 * Set through setWizard; buildPanel, startBacklinkWorker and showResults check it for null
	 * before toggling navigation.
	 */
	private StepByStepWizard stepWizard;
	
	private Project project;
	
	/**
	 * Set by stop; while true, addResults drops incoming results and startBacklinkWorker goes
	 * straight to showResults.
	 */
	private boolean stopped=false;
	
	private javax.swing.JPanel contentPanel;
	private JProgressBar progressBar;
	private JPanel progressPanel;
	private JLabel topLabel;
	private JLabel countLabel;
	/**
	 * Most recently created search worker; stop cancels only this one.
	 */
	private GatherWorker worker;
	
	private javax.swing.JTable backlinkTable;
	private JList linkingUrlList;
	
	/**
	 * Number of search jobs, prospects times URL engines plus domains times domain engines; used
	 * as the progress bar maximum.
	 */
	private int totalProgress;
	
	private AdditionalInfoGatherer mAdditionalInfoGatherer;
	private GetAdditional mGetAdditionalAction;
	private javax.swing.JButton getAdditionalButton;
	private com.evdevel.linkmanager.db.LinkCategoryResultSet categoryResultSet;
	private com.evdevel.ui.contexthelp.ContextHelpSet contextHelp;
	
	/**
	 * Prospects still to be searched; the head entry stays until every URL engine has been handed
	 * out for it.
	 */
	private java.util.ArrayList pendingProspects;
	/**
	 * Distinct domains of the prospects, in first-seen order, searched only after all prospect
	 * jobs.
	 */
	private java.util.ArrayList pendingDomains;
	/**
	 * Found backlinks keyed by the hashCode of their lower-cased URL, so repeated hits merge into
	 * one entry.
	 */
	private com.evdevel.util.IntHashTable backlinksByHash;
	/**
	 * Sorted list behind both table models; a table row index is used directly as an index here,
	 * so the order changes only by sorting this list.
	 */
	private java.util.ArrayList backlinks;
	private BacklinkComparator backlinkComparator;
	/**
	 * Export-capable engines that search single URLs; domainSearchEngines holds those that work on
	 * domains.
	 */
	private java.util.ArrayList searchEngines;
	private java.util.ArrayList domainSearchEngines;
	/**
	 * Next engine index per prospect, keyed by the hashCode of its URL info; engineIndexByDomain
	 * does the same for domain strings.
	 */
	private com.evdevel.util.IntHashTable engineIndexByUrl;
	private com.evdevel.util.IntHashTable engineIndexByDomain;
	
	private ISearchEngine currentEngine;
	/**
	 * Jobs started so far; incremented after each worker is created.
	 */
	private int progressCount=0;
	private String currentDomain;
	
	/**
	 * Model column indices; BacklinksTableModel serves only the first three, EnhancedTableModel
	 * all eight, and the renderers compare them against model indices.
	 */
	private static final int COLUMN_INDEX=0;
	private static final int COLUMN_URL=1;
	private static final int COLUMN_LINKS=2;
	private static final int COLUMN_OUTBOUND=3;
	private static final int COLUMN_ONSITE=4;
	private static final int COLUMN_PAGE_SIZE=5;
	private static final int COLUMN_TITLE_RES=6;
	private static final int COLUMN_LINK_RES=7;
	
	/**
	 * Engines are loaded once here, so the engine lists used for totalProgress stay fixed for the
	 * life of the page.
	 */
	public ProspectsWizardLinksTable(ProspectsWizard wizard,Project project)
	{
		this.project = project;
		this.keywordWizard = wizard;
		
		pendingProspects = new java.util.ArrayList();
		pendingDomains = new java.util.ArrayList();
		backlinksByHash=new com.evdevel.util.IntHashTable();
		
		engineIndexByUrl = new com.evdevel.util.IntHashTable();
		engineIndexByDomain = new com.evdevel.util.IntHashTable();
		
		loadSearchEngines();
	}

	//
	// WizardPage interface
	//
	public boolean IsActive()
	{
		return true;
	}
	
	public boolean IsReadyToFinish()
	{
		return true;
	}
	
	/**
	 * Replaces the wizard's prospect list with the current backlinks; if showResults never ran,
	 * backlinks is null and the list is left empty.
	 */
	public boolean Finish()
	{
		// copy backlinks back
		keywordWizard.getProspectsWithCategory().clear();
		if(backlinks!=null) keywordWizard.getProspectsWithCategory().addAll(backlinks);
		return true;
	}
	
	public void Initiate()
	{
	}
	
	public void SetActive(boolean b)
	{
	}
	
	public String GetTabTitle()
	{
		return "";
	}
	
	public String GetDescription()
	{
		return Message.Arg(Application.getResources(),"prospect.backlinks.retrieve");
	}
	
	public String GetHelpID()
	{
		return "lp-competition";
	}
	//
	//
	//
	
	public void setWizard(StepByStepWizard w)
	{
		this.stepWizard = w;
	}
	
	public ContextHelpSet GetContextHelp()
	{
		// Built on the first call and cached for later calls.
		if(contextHelp!=null) return contextHelp;
		contextHelp = new ContextHelpSet();
		contextHelp.add(ContextHelpFactory.create("gather-potential-se-progress-1",null));
		
		contextHelp.add(ContextHelpFactory.create("gather-potential-finish",null));
		
		return contextHelp;
	}
	
	public javax.swing.Icon GetIcon()
	{
		return null;
	}
	
	public int GetNotReadyDialogType()
	{
		return 0;
	}
	
	public String GetNotReadyMessageTitle()
	{
		return null;
	}
	
	public Object GetNotReadyMssage()
	{
		return null;
	}
	
	/**
	 * Resets the job queues and lookup tables so that showing the page again starts a fresh
	 * search; the engine lists loaded by the constructor are kept.
	 */
	public javax.swing.JPanel GetPanel()
	{
		pendingProspects = new java.util.ArrayList();
		pendingDomains = new java.util.ArrayList();
		
			engineIndexByUrl = new com.evdevel.util.IntHashTable();
		engineIndexByDomain = new com.evdevel.util.IntHashTable();;
		backlinksByHash=new com.evdevel.util.IntHashTable();	
			
		buildPanel();
		
		return contentPanel;
	}
	
	private void buildPanel()
	{
		contentPanel = new JPanel(new BorderLayout());
		contentPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		
		// The progress panel is cached, so its bar and labels are reused when the page is shown
		// again.
		contentPanel.add(getProgressPanel(),BorderLayout.CENTER);
		progressBar.setValue(0);
		
		// Link categories are read synchronously through the project's retrying reader before any
		// search starts; the result feeds the tag menu and the cell tooltips.
		LinkCategoriesTask task = new LinkCategoriesTask();
		project.readDatabasesRetry(task);
		categoryResultSet=task.getResult();
		
		pendingProspects.addAll(keywordWizard.getProspectsWithCategory());
		collectDomains();
		
		// For example 3 prospects with 2 URL engines and 2 domains with 1 domain engine give
		// 3*2+2*1=8 jobs.
		totalProgress =
			pendingProspects.size() * searchEngines.size() +
			pendingDomains.size() * domainSearchEngines.size();
			
		progressBar.setMaximum(totalProgress);
		
		// Clears the previous run's job and counter so the first progress text shows 0 of the
		// total and no engine line.
		currentEngine=null;
		currentDomain=null;
		progressCount=0;
		stopped=false;
		updateProgressText();
		// Navigation stays off until showResults turns it back on.
		if (stepWizard != null) stepWizard.setNavigationEnabled(false);
		startBacklinkWorker(false);
	}

	/**
	 * Sets the flag checked by addResults and startBacklinkWorker, and cancels the running worker
	 * if there is one.
	 */
	public void stop()
	{
		stopped=true;
		if(worker!=null) worker.cancel();
	}

	/**
	 * The contains check keeps each domain once; its position follows the first prospect that has
	 * it.
	 */
	private void collectDomains()
	{
		for(int i=0;i<pendingProspects.size();i++)
		{
			GatheredProspectURL p = (GatheredProspectURL)pendingProspects.get(i);
			String domain = p.GetURLInfo().getDomain();
			
			if(pendingDomains.contains(domain)) continue;
			pendingDomains.add(domain);
		}
	}
	
	/**
	 * continueSearch is passed on to the GatherWorker; buildPanel passes false for the first job
	 * and later calls pass true.
	 */
	public void startBacklinkWorker(boolean continueSearch)
	{
		// if there's nothing else to do -> show results
		if(pendingProspects.size()==0 && pendingDomains.size()==0 || stopped) { showResults(); return; }
		
		try
		{
			// Returns the target string and its engine; the engine index for that target has
			// already been advanced.
			Object[] nextJob = nextSearchJob();
			if(nextJob==null) { showResults(); return; }
			if (stepWizard != null) stepWizard.setNavigationEnabled(false);
			
			// Holds a full prospect URL for URL jobs and a plain domain string for domain jobs;
			// WebUtils splits it into host, path and protocol.
			currentDomain = (String)nextJob[0];
			currentEngine = (com.evdevel.linkmanager.searchengine.ISearchEngine)nextJob[1];	
			
			SearchEngineURL url = new SearchEngineURL(
				WebUtils.GetDomain(currentDomain),
				WebUtils.GetURLWithoutDomain(currentDomain),
				WebUtils.GetProtocol(currentDomain),
				Application.GetDefaultProxySettings(),
				currentEngine);
				
			// Each job gets its own connection manager; results come back through addResults,
			// which calls this method again, so jobs run one after another.
			worker = new GatherWorker(this,
				new MultiThreadedHttpConnectionManager(),
				-1,15,30,3,continueSearch,
				url,null,Application.GetDefaultProxySettings());
				
			// The label names the job now starting, while the count it prints leaves this job out
			// until the increment below.
			updateProgressText();
			progressCount++;
		}
		catch(Exception e)
		{
			// nextSearchJob already advanced the engine index, so calling again moves on to the
			// next job instead of repeating this one.
			Application.log(java.util.logging.Level.INFO,"Cound not start prospects wizard backlinks worker",e);
			// continue with the next job
			startBacklinkWorker(true);
		}
	}
		
	/**
	 * Builds the result view: all merged backlinks sorted by the comparator, a three-column table
	 * above a list of the targets recorded for the selected backlink, and the additional-info
	 * button.
	 */
	private void showResults()
	{
		if (stepWizard != null) stepWizard.setNavigationEnabled(true);
		progressBar.setValue(totalProgress);
		
		backlinks = new java.util.ArrayList();
		backlinks.addAll(backlinksByHash.values());
		
		// Created once with comparator column 1, the linking-page count; an existing comparator
		// keeps the last sort chosen from the header.
		if(backlinkComparator==null)
		{
			backlinkComparator = new BacklinkComparator();
			backlinkComparator.setSortColumn(1);
		}
		
		java.util.Collections.sort(backlinks,backlinkComparator);
		
		backlinkTable = new JTable(new BacklinksTableModel());
		
		backlinkTable.setDefaultRenderer(String.class,new TableRenderer());
		backlinkTable.setDefaultRenderer(Integer.class,new TableRenderer());
		backlinkTable.addMouseListener(new BacklinkPopupListener());
		backlinkTable.getTableHeader().setDefaultRenderer(new HeaderRenderer());
		backlinkTable.getTableHeader().addMouseListener(new HeaderSortListener());
		
		// Drops the progress panel; the split pane takes its place.
		contentPanel.removeAll();
		
		// create split pane with list
		linkingUrlList = new JList();
		
		JSplitPane s = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		s.setTopComponent(new JScrollPane(backlinkTable));
		
		JPanel container = new JPanel(new BorderLayout(3,3));
		getAdditionalButton = new javax.swing.JButton(Message.Arg(Application.getResources(),"gather.additional.info"));
		mGetAdditionalAction = new GetAdditional();
		getAdditionalButton.addActionListener(mGetAdditionalAction);
		
		JPanel getAdditionalPanel = new JPanel(new BorderLayout());
		getAdditionalPanel.add(new JLabel(Message.Arg(AbstractApplication.getResources(),
				"chart.searchengines.x.url")+":"),
				BorderLayout.WEST);
		getAdditionalPanel.add(getAdditionalButton,BorderLayout.EAST);
		getAdditionalPanel.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
		
		container.add(getAdditionalPanel,BorderLayout.NORTH);
		container.add(new JScrollPane(linkingUrlList),BorderLayout.CENTER);
		
		s.setBottomComponent(container);
		
		backlinkTable.getSelectionModel().addListSelectionListener(
			new ListSelectionListener()
			{
				public void valueChanged(ListSelectionEvent event)
				{
					// The selected view row indexes backlinks directly, which holds because
					// sorting reorders the list itself and no row sorter is installed.
					if(backlinkTable.getSelectedRow()==-1)
					{
						linkingUrlList.setListData(new Vector());
						return;
					}
					BacklinkURL u = (BacklinkURL)backlinks.get(backlinkTable.getSelectedRow());
					linkingUrlList.setListData(new Vector(u.GetLinkingURLs()));
				}
			});
		
		contentPanel.add(s);
		contentPanel.revalidate();
		
		// Width is set as well as preferred width so the first layout already uses 30, 300 and 30.
		backlinkTable.getColumnModel().getColumn(0).setPreferredWidth(30);
		backlinkTable.getColumnModel().getColumn(1).setPreferredWidth(300);
		backlinkTable.getColumnModel().getColumn(2).setPreferredWidth(30);
		backlinkTable.getColumnModel().getColumn(0).setWidth(30);
		backlinkTable.getColumnModel().getColumn(1).setWidth(300);
		backlinkTable.getColumnModel().getColumn(2).setWidth(30);
		
		// set backlinks back to keyword wizard
		keywordWizard.setProspectURLs(backlinks);
		
		s.setDividerLocation(300);
	}
	
	//
	// GatherController
	//
	public void setStatus(String status,String detail)
	{
	}
	
	public void setStatusText(String text)
	{
	}
	
	public int getActiveWorkers()
	{
		return 0;
	}
	
	public int getWorkerCount(String key)
	{
		return 0;
	}
	
	public void setWorkerLimit(int limit)
	{
	}
	
	public void onFinished()
	{
	}
	
	public void addMessage(String message)
	{
	}

	// The backlink searches have no keywords, search terms or thread limit of their own, so
	// these GatherController calls take neutral values.
	public void setKeyword(String keywordName)
	{
	}

	public void setSearchTerm(String searchTerm)
	{
	}

	public int findKeywordIndex(String keywordName)
	{
		return 0;
	}

	public void clearResults()
	{
	}

	public void recordError(String label, String message)
	{
	}

	public void setThreadCount(int num)
	{
	}

	public int getThreadCount()
	{
		return 0;
	}
	
	public void addWorker(com.evdevel.linkmanager.datagatherer.Gatherer worker)
	{
	}
	
	public void removeWorker(com.evdevel.linkmanager.datagatherer.Gatherer worker)
	{
	}
	
	public void reportCount(com.evdevel.linkmanager.datagatherer.Gatherer worker,int c)
	{
	}
	
	public void reportProgress(com.evdevel.linkmanager.datagatherer.Gatherer worker,int p)
	{
	}
	
	public void reportFailure(com.evdevel.linkmanager.datagatherer.Gatherer worker,int ret,String reason)
	{
		// do nothing
	}
	
	/**
	 * Each result is the URL of a page found for the searched target; it is lower-cased, merged
	 * with any earlier hit of the same hash, and marked with the target taken from the worker's
	 * referrer.
	 */
	public void addResults(com.evdevel.linkmanager.datagatherer.Gatherer g, java.util.ArrayList results) 
	{		
		if(stopped) return;		

		// the domain url (as parameter for linking pages)
		String domainUrl = g.getReferrer().getParser().getUrl().toLowerCase();
		if(domainUrl.indexOf("://")==-1) domainUrl = "http://"+domainUrl;
		
		for(int i=0;i<results.size();i++)
		{
			String url = ((String)results.get(i)).toLowerCase();

			BacklinkURL u = (BacklinkURL)backlinksByHash.get(url.hashCode());
			if(u==null)
			{
				try
				{
					u = new BacklinkURL(url);
				}
				catch(java.net.MalformedURLException e)
				{
					// A malformed result is logged and skipped without being stored.
					Application.log(java.util.logging.Level.INFO,"Could not create backlink URL",e);
					
					continue;
				}				

				backlinksByHash.put(url.hashCode(),u);
			}
			
			// Every hit, new or merged, records the target; the links column and the default sort
			// count GetLinkingURLs.
			u.AddLinksTo(domainUrl);
		}
		
		// Chains to the next job only after all results of this one are merged.
		startBacklinkWorker(true);
	}
	//
	// 
	//
	
	private void loadSearchEngines()
	{
		com.evdevel.linkmanager.SearchEngineRegistry2 sm =
			com.evdevel.linkmanager.Application.GetSearchEngineManager();
		java.util.Collection names = sm.getEngineNames();
		searchEngines = new java.util.ArrayList();
		domainSearchEngines = new java.util.ArrayList();
		java.util.Iterator it = names.iterator();
		while(it.hasNext())
		{
			String name = (String)it.next();
			ISearchEngine e = sm.getEngine(name);
			if(!(e instanceof IExportProvider)) continue;
			
			IExportProvider ep = (IExportProvider)e;
			if(ep.WorksWithDomains()) domainSearchEngines.add(ep);
			else searchEngines.add(ep);
		}
	}
	
	/**
	 * URL jobs come first; domain jobs start once every prospect has been used up.
	 */
	private Object[] nextSearchJob()
	{
		Object[] job = nextProspectJob();
		if(job==null) job=nextDomainJob();
		return job;
	}
	
	/**
	 * Hands out the engines for the head prospect one per call. With 2 URL engines the calls give
	 * engine 0 (index becomes 1), then engine 1 (index 2); on the third call 2 is not below 2, so
	 * the prospect is dropped and nextSearchJob moves on to the next prospect or, when none
	 * remain, to the domains. With no URL engines each prospect is dropped on its first visit.
	 */
	private Object[] nextProspectJob()
	{
		if(pendingProspects.size()==0) return null;
		
		GatheredProspectURL url = (GatheredProspectURL)pendingProspects.get(0);
		
		Integer index = (Integer)engineIndexByUrl.get(url.GetURLInfo().hashCode());
		if(index==null)
		{
			index=0;
			engineIndexByUrl.put(url.GetURLInfo().hashCode(),index);
		}
		
		Object[] job = new Object[2];
		
		if(index.intValue()<searchEngines.size())
		{
			job[0] = url.GetURLInfo().getURL();
			job[1] = searchEngines.get(index);
			engineIndexByUrl.put(url.GetURLInfo().hashCode(),new Integer(index.intValue()+1));
		}
		else
		{
			pendingProspects.remove(0);
			return nextSearchJob();
		}
		
		return job;
	}
	
	/**
	 * Same scheme as nextProspectJob for the head domain, but a finished domain only leads to the
	 * next domain, and null is returned once the list is empty.
	 */
	private Object[] nextDomainJob()
	{
		if(pendingDomains.size()==0) return null;
		
		String domain = (String)pendingDomains.get(0);
		
		Integer index = (Integer)engineIndexByDomain.get(domain.hashCode());
		if(index==null)
		{
			index=0;
			engineIndexByDomain.put(domain.hashCode(),index);
		}
		
		Object[] job = new Object[2];
		
		if(index.intValue()<domainSearchEngines.size())
		{
			job[0] = domain;
			job[1] = domainSearchEngines.get(index);
			engineIndexByDomain.put(domain.hashCode(),new Integer(index.intValue()+1));
		}
		else
		{
			pendingDomains.remove(0);
			return nextDomainJob();
		}
		
		return job;
	}
	
	/**
	 * Does nothing without a selection; with several rows selected, getSelectedRow gives the
	 * first.
	 */
	public void openSelectedInBrowser()
	{
		int row = backlinkTable.getSelectedRow();
		if(row==-1) return;
		
		BacklinkURL url = (BacklinkURL)backlinks.get(row);
		Application.GetBrowserOpener().openUrl(url.GetURLInfo().getURL());
	}

	/**
	 * true restores the start label and re-enables navigation; false turns the button into a
	 * cancel button and locks navigation while gathering runs.
	 */
	public void setAdditionalButtonState(boolean state)
	{
		if(state)
		{
			getAdditionalButton.setText(Message.Arg(Application.getResources(),"gather.additional.info"));
		}
		else
		{
			getAdditionalButton.setText(Message.Arg(Application.getResources(),"button.cancel"));
		}
		stepWizard.setNavigationEnabled(state);
	}

	/**
	 * Resets the GetAdditional toggle, redraws the table with the gathered data, restores the
	 * button and shuts the pool down so the next submitTask builds a new one.
	 */
	public void FinishAdditional()
	{
		mGetAdditionalAction.mStarted = false;
		backlinkTable.revalidate();
		backlinkTable.repaint();
		setAdditionalButtonState(true);
		if(executor!=null)
		{
			executor.shutdown();
			executor = null;
		}
	}

	public void IncrementProgress(GatherItem item)
	{
	}

	public boolean isPaused()
	{
		return false;
	}
	
	public void RefreshTable()
	{
		backlinkTable.revalidate();
		backlinkTable.repaint();
	}
	
	/**
	 * Swaps to the eight-column model at most once. Setting a new model rebuilds the columns, so
	 * the current widths are saved first and put back on the same number of leading columns, while
	 * the extra columns keep default widths.
	 */
	private void replaceTableModel()
	{
		if(!(backlinkTable.getModel() instanceof EnhancedTableModel))
		{
			int[] widths = new int[backlinkTable.getColumnModel().getColumnCount()];
			for (int i=0; i<widths.length; i++)
			{
				widths[i] = backlinkTable.getColumnModel().getColumn(i).getWidth();
			}
			EnhancedTableModel enhancedTableModel = new EnhancedTableModel();
			backlinkTable.setModel(enhancedTableModel);
			
			// Fires a whole-table change so the view refreshes against the new model.
			backlinkTable.tableChanged(new TableModelEvent(enhancedTableModel));
			for (int i=0; i<widths.length; i++)
			{
				backlinkTable.getColumnModel().getColumn(i).setWidth(widths[i]);
				backlinkTable.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
			}
		}
		backlinkTable.updateUI();
	}
	
	private javax.swing.JPanel getProgressPanel()
	{
		if(progressPanel!=null) return progressPanel;
		
		progressPanel = new JPanel(new GridBagLayout());
		
		GridBagConstraints c = new GridBagConstraints();
		
		progressBar = new JProgressBar();
		topLabel = new JLabel();
		countLabel = new JLabel();
		
		c.gridx=0;
		c.gridy=0;
		c.weightx=1;
		c.anchor=GridBagConstraints.WEST;
		c.fill=GridBagConstraints.HORIZONTAL;
		
		progressPanel.setBorder(BorderFactory.createEmptyBorder(20,20,20,20));
		
		progressPanel.add(topLabel,c);
		
		c.gridy++;
		progressPanel.add(progressBar,c);
		
		c.gridy++;
		progressPanel.add(countLabel,c);
		
		return progressPanel;
	}
	
	/**
	 * The estimate counts 22 seconds for each job left: 8 jobs with 3 done gives 5*22=110, shown
	 * as 1m 50s.
	 */
	private void updateProgressText()
	{
		if(currentEngine!=null && currentDomain!=null)
		{
			topLabel.setText(Message.Arg(Application.getResources(),"get.backlinks.for",
				currentEngine.GetDisplayName(currentEngine.GetName()),currentDomain));
		}
		progressBar.setValue(progressCount);
		
		long estimate = (totalProgress-progressCount) * 22;
		
		countLabel.setText(Message.Arg(AbstractApplication.getResources(),"get.backlinks.for.count",
			new Integer(progressCount), new Integer(totalProgress), formatDuration( (int)estimate)));
	}
	
	/**
	 * Splits seconds into hours, minutes and seconds, leaving out a zero hour or minute part: 3725
	 * gives "1h 2m 5s", 65 gives "1m 5s", 0 gives "0s".
	 */
	private String formatDuration(int duration)
	{
		int nSeconds = duration;
		int nHours = nSeconds / 3600;
		nSeconds = nSeconds % 3600;
		int nMinutes = nSeconds / 60;
		nSeconds = nSeconds % 60;

		StringBuffer buffer = new StringBuffer();
		if ( nHours != 0 ) {
			buffer.append(nHours).append("h ");
		}
		if ( nMinutes != 0 ) {
			buffer.append(nMinutes).append("m ");
		}
		buffer.append(nSeconds).append("s");

		return buffer.toString();
	}
	
	/**
	 * Created lazily by submitTask and shut down and cleared by FinishAdditional.
	 */
	private ThreadPoolExecutor executor;
	public void submitTask(Runnable runnable)
	{
		if (executor == null)
		{
			// A cached pool reuses idle threads and creates new ones as tasks arrive, with no
			// fixed limit.
			executor = (ThreadPoolExecutor)Executors.newCachedThreadPool(new NamedThreadFactory("prospectwizard.poolthread"));
		}
		executor.submit(runnable);
	}

	/**
	 * Reader task run through project.readDatabasesRetry in buildPanel; getResult returns null
	 * until runQuery has run.
	 */
	class LinkCategoriesTask extends ProjectDbReaderTask
	{
		private com.evdevel.linkmanager.db.LinkCategoryResultSet categories;
		
		public LinkCategoriesTask()
		{
		}
		
		@Override
		public String getReaderName()
		{
			return"ReadLinkCategories";
		}
		
		@Override
		public void runQuery() throws SQLite.Exception, ConfigurationException
		{
			 categories = project.getStorage().refreshLinkCategories(true,this);
		}
		
		public com.evdevel.linkmanager.db.LinkCategoryResultSet getResult()
		{
			return categories;
		}
	}

	/**
	 * Toggle behind the additional-info button: the first press starts gathering for the selected
	 * rows, or for all rows when none are selected, and the second press cancels. mStarted is also
	 * cleared by FinishAdditional and read by TableRenderer.
	 */
	class GetAdditional extends AbstractAction
	{
		private boolean mStarted;

		public GetAdditional()
		{
			super();
			putValue(Action.NAME,Message.Arg(Application.getResources(),"gather.additional.info"));
			mStarted = false;
		}

		public boolean IsStarted()
		{
			return mStarted;
		}
		
		public void actionPerformed(java.awt.event.ActionEvent e)
		{
			if(mStarted==false)
			{
				mStarted = true;
				setAdditionalButtonState(false);
				
				ArrayList selectedBacklinks = null;
				int[] selectedRows = backlinkTable.getSelectedRows();
				
				if (selectedRows == null || backlinkTable
					.getSelectedRowCount() == 0)
				{
					// Uses the backlinks list itself rather than a copy.
					selectedBacklinks = backlinks;
				}
				else
				{
					selectedBacklinks = new ArrayList();
					// retrieve the selected rows
					for (int i=0; i<selectedRows.length; i++)
					{
						selectedBacklinks.add(backlinks.get(selectedRows[i]));
					}
				}
				
				// Passes the expanded title and link patterns from the keyword wizard and this
				// page as the listener.
				mAdditionalInfoGatherer = new AdditionalInfoGatherer(selectedBacklinks
					,project,ProspectsWizardLinksTable.this,
					false,false,false,
					keywordWizard.expandLinkPatterns(),
					keywordWizard.expandTitlePatterns());
				// now replace the table model, in case it wasn't yet replaced
				replaceTableModel();
			}
			else
			{
				setAdditionalButtonState(true);
				mStarted = false;
				mAdditionalInfoGatherer.finish();
			}
		}
	}

	/**
	 * Removes the selected rows from backlinks only; the entries stay in backlinksByHash.
	 */
	class DeleteAction extends AbstractAction
	{
		public DeleteAction()
		{
			super();
			putValue(Action.NAME,Message.Arg(Application.getResources(),"delete.selected"));
		}
		
		public void actionPerformed(java.awt.event.ActionEvent e)
		{
			int[] indices = backlinkTable.getSelectedRows();
			if(indices==null || indices.length<=0) return;
			
			// delete in reverse order else indices will be different
			for(int i=indices.length-1; i >= 0;i--)
			{
				// With rows 1 and 3 selected, removing 3 first leaves row 1 where it was; removing
				// 1 first would move the entry from 3 to 2.
				backlinks.remove(indices[i]);
			}
			
			// the model may be either the basic or the enhanced one
			AbstractTableModel model= (AbstractTableModel)backlinkTable.getModel();
			
			// keep the prospect url list of keywordwizard in sync
			keywordWizard.setProspectURLs(backlinks);
			model.fireTableDataChanged();
		}
	}
	
	/**
	 * Sets the chosen referrer category on each selected backlink; TableRenderer then colours its
	 * text cells with that category's colour.
	 */
	class UpdateSelectedReferrersCategory extends AbstractAction
	{
		private ReferrerCategory mCategory;
		
		public UpdateSelectedReferrersCategory(ReferrerCategory category)
		{
			super();
			mCategory = category;
			putValue(Action.NAME,mCategory.GetName());
		}
		
		public void actionPerformed(java.awt.event.ActionEvent e)
		{
			int[] indices = backlinkTable.getSelectedRows();
			if(indices==null || indices.length<=0) return;
			
			for(int i=0;i<indices.length;i++)
			{
				BacklinkURL r = (BacklinkURL)backlinks.get(indices[i]);
				r.SetReferrerCategory(mCategory);
			}
			
			// keep the prospect url list of the keywordWizard in sync
			keywordWizard.setProspectURLs(backlinks);
			
			backlinkTable.repaint();
		}
	}
	
	class OpenInBrowser extends AbstractAction
	{
		public OpenInBrowser()
		{
			super();
			putValue(Action.NAME,Message.Arg(Application.getResources(),"open.in.browser"));
		}
		
		public void actionPerformed(java.awt.event.ActionEvent e)
		{
			openSelectedInBrowser();
		}
	}
	
	/**
	 * Copies the URL of the first selected backlink to the clipboard.
	 */
	class CopyLinkAddress extends AbstractAction
	{
		public CopyLinkAddress()
		{
			super();
			putValue(Action.NAME,Message.Arg(Application.getResources(),"copy.link"));
		}
		
		public void actionPerformed(java.awt.event.ActionEvent e)
		{
			int row = backlinkTable.getSelectedRow();
			if(row==-1) return;
		
			BacklinkURL url = (BacklinkURL)backlinks.get(row);
			ClipboardUtil.copy(url.GetURLInfo().getURL());
		}
	}
	
	/**
	 * Builds a fresh menu at each popup trigger, so categories and tags reflect the project at
	 * that moment.
	 */
	class BacklinkPopupListener extends PopupMouseAdapter
	{
		@Override
		public void handlePopup(java.awt.event.MouseEvent e)
		{
			if(!e.isPopupTrigger()) return;
			
			JTable t = (JTable)e.getComponent();
			
			// A right-click with nothing selected selects the row under the pointer so the actions
			// have a target; an existing selection is kept even if the click lands on another row.
			if(t.getSelectedRowCount()==0)
			{
				int row = t.rowAtPoint(e.getPoint());
				if(row!=-1) t.getSelectionModel().addSelectionInterval(row,row);
			}
			
			JPopupMenu popup = new JPopupMenu();
			JMenuItem item = null;
			
			item = new JMenuItem(new OpenInBrowser());
			popup.add(item);
			
			item = new JMenuItem(new CopyLinkAddress());
			popup.add(item);
			
			popup.addSeparator();
			
			item = new JMenuItem(new DeleteAction());
			popup.add(item);
			
			popup.addSeparator();
			
			java.util.Vector categories = project.getStorage().getReferrerCategories();
			JMenu assignMenu = new JMenu(Message.Arg(Application.getResources(),"assign.to.cat"));
			UserInterface.configureMenuMargin(assignMenu);
			
			for(int i=0;i<categories.size();i++)
			{
				ReferrerCategory category = (ReferrerCategory)categories.get(i);
				item = new JMenuItem(new UpdateSelectedReferrersCategory(category));
				item.setForeground(category.GetColor());
				assignMenu.add(item);
			}

			popup.add(assignMenu);
			
			// Tag names come from the link categories read in buildPanel, sorted alphabetically;
			// each item adds that category's ID to every selected backlink.
			JMenu tagMenu = new JMenu(UserInterface.getMessage("assign.linkpage"));
			java.util.Set tags = categoryResultSet.GetCategoryNames();
			java.util.ArrayList tagList = new java.util.ArrayList(tags);
			java.util.Collections.sort(tagList);
			
			for(int i=0;i<tagList.size();i++)
			{
				final String tag = (String)tagList.get(i);
				item = new JMenuItem(tag);
				item.addActionListener(new java.awt.event.ActionListener()
				{
					public void actionPerformed(java.awt.event.ActionEvent e)
					{
						int[] indices = backlinkTable.getSelectedRows();
						if(indices==null || indices.length<=0) return;
						
						for(int x=0;x<indices.length;x++)
						{
							BacklinkURL url = (BacklinkURL)backlinks.get(indices[x]);
							url.AddTag(categoryResultSet.GetLinkCategoryIDByName(tag));
						}
						
						backlinkTable.repaint();
					}
				});
				tagMenu.add(item);
			}
			
			popup.add(tagMenu);
			
			// Shown relative to backlinkTable, the same component this listener is attached to.
			popup.show(backlinkTable,e.getX(),e.getY());
		}
	}

	/**
	 * Three-column model used until additional info is requested; column names are resource keys
	 * resolved on each call.
	 */
	class BacklinksTableModel extends AbstractTableModel
	{
		private final String[] kColumnNames = { "index","kw.analysis.url",
			"kw.tab.link" };
		private final Class[] kColumnClasses = {Integer.class,String.class,
			Integer.class};
		
		public Class getColumnClass(int column)
		{
			return kColumnClasses[column];
		}
		
		public String getColumnName(int column)
		{
			return Message.Arg(AbstractApplication.getResources(),kColumnNames[column]);
		}
		
		public int getColumnCount()
		{
			return kColumnNames.length;
		}
		
		public int getRowCount()
		{
			return backlinks.size();
		}
		
		public Object getValueAt(int row,int column)
		{
			BacklinkURL url = (BacklinkURL)backlinks.get(row);
			
			switch(column)
			{
				case COLUMN_INDEX: return new Integer(row+1);
				case COLUMN_URL: return url.GetURLInfo().getURL();
				case COLUMN_LINKS: return new Integer(url.GetLinkingURLs().size());
				default: return null;
			}
		}
	}
	
	/**
	 * Eight-column model installed by replaceTableModel; its column names are resolved once when
	 * it is created.
	 */
	class EnhancedTableModel extends AbstractTableModel
	{
		private final Class[] kColumnClasses = { Integer.class, String.class,
			Integer.class,Integer.class,Integer.class,Integer.class,
			Boolean.class, Boolean.class};
			
		private final String[] kColumnNames = {
			Message.Arg(Application.getResources(),"index"),
			Message.Arg(Application.getResources(),"cr.url"),
			Message.Arg(Application.getResources(),"kw.tab.link"),
			Message.Arg(Application.getResources(),"report.backlinks.outbound"),
			Message.Arg(Application.getResources(),"onsite"),
			Message.Arg(Application.getResources(),"page.size"),
			Message.Arg(Application.getResources(),"title.res"),
			Message.Arg(Application.getResources(),"link.res")};
			
		public int getColumnCount()
		{
			return kColumnClasses.length;
		}
		
		public int getRowCount()
		{
			return backlinks.size();
		}
		
		public boolean isCellEditable(int rowIndex,int columnIndex)
		{
			return false;
		}
		
		public Class getColumnClass(int columnIndex)
		{
			return kColumnClasses[columnIndex];
		}
		
		public Object getValueAt(int rowIndex,int columnIndex)
		{
			Object obj = null;
			BacklinkURL u = (BacklinkURL)backlinks.get(rowIndex);
			
			// Returned before the switch, so COLUMN_LINKS has no case below.
			if (columnIndex==COLUMN_LINKS)
			{
				return u.GetLinkingURLs().size();
			}

			switch(columnIndex)
			{
				case COLUMN_INDEX:
					obj = (rowIndex+1);
					break;
				case COLUMN_URL:
					obj = u.GetURLInfo().getURL();
					break;
				case COLUMN_OUTBOUND:
					// -1 marks counts not yet gathered; TableRenderer shows any negative Integer
					// as the n.a text.
					if(u.GetWorkerData()!=null)
					{
						obj=u.GetWorkerData().getOutboundLinks();
					}
					else
					{
						obj=-1;
					}
					break;
				case COLUMN_ONSITE:
					if(u.GetWorkerData()!=null)
					{
						obj=u.GetWorkerData().getOnsiteLinks();
					}
					else
					{
						obj=-1;
					}
					break;
				case COLUMN_PAGE_SIZE:
					if(u.GetWorkerData()!=null)
					{
						obj=u.GetWorkerData().getPageSize();
					}
					else
					{
						obj=-1;
					}
					break;
				// Title and link results stay null without worker data; these Boolean columns use
				// the table's own renderer, as only String and Integer renderers are set.
				case COLUMN_TITLE_RES:
					if(u.GetWorkerData()!=null)
					{
						obj=u.GetWorkerData().getTitleResult();
					}	
					break;
				case COLUMN_LINK_RES:
					if(u.GetWorkerData()!=null)
					{
						obj=u.GetWorkerData().getLinkResult();
					}
					break;
			}
			return obj;
		}
		
		public String getColumnName(int column)
		{
			return kColumnNames[column];
		}
	}
	
	/**
	 * Renders text and number cells, with the URL column left-aligned and numbers centred.
	 */
	class TableRenderer extends DefaultTableCellRenderer
	{
		public java.awt.Component getTableCellRendererComponent(JTable table,
			Object obj,boolean selected,boolean focused,int row,int column)
		{
			java.awt.Component c =
				super.getTableCellRendererComponent(table,obj,
				selected,focused,row,column);
			
			// Column checks use model indices so they still match when the user reorders columns.
			int realIndex = (table.convertColumnIndexToModel(column));
			
			if(realIndex==COLUMN_URL) setHorizontalAlignment(JLabel.LEFT);
			else setHorizontalAlignment(JLabel.RIGHT);
			
			// Unselected text cells take the colour of the backlink's referrer category, and the
			// cell shows the backlink's tags as a tooltip.
			if(obj instanceof String)
			{
				GatheredProspectURL u =
					(GatheredProspectURL)backlinks.get(row);
					
				if(!selected && u.GetReferrerCategory()!=null)
				{
					setForeground(u.GetReferrerCategory().GetColor());
				}
				
				setToolTipText(u.GetTagsAsString(categoryResultSet));
			}
			else if(obj instanceof Integer)
			{
				setHorizontalAlignment(JLabel.CENTER);
				Integer i = (Integer)obj;
				String text = null;
				
				if(i.intValue()<0)
				{
					text = Message.Arg(Application.getResources(),"n.a");
				}
				else
				{
					if(realIndex==COLUMN_PAGE_SIZE)
					{
						// Integer division by 1024, so 5000 becomes "4 KB".
						text = Integer.toString(i.intValue()/1024)+" KB";
					}
					else
					{
						text = Integer.toString(i.intValue());
					}
				}
				
				setText(text);
				
				if(!selected)
				{
					setForeground(Color.black);
				}
				// While gathering runs, values in the gathered columns of rows whose worker data
				// is enabled are shown in red italics through HTML.
				if (realIndex > COLUMN_LINKS)
				{
					GatheredProspectURL u = (GatheredProspectURL)backlinks.get(row);
					if (u != null
						&& u.GetWorkerData() != null
						&& u.GetWorkerData().isEnabled()
						&& mGetAdditionalAction != null
						&& mGetAdditionalAction.IsStarted())
					{
						setText("<html><i><font color=\"red\">" + getText()
							+ "</font></i></html>");

					}
				}
			}
			
			return c;
		}
	}
	
	/**
	 * Header cells show the sort icon on the column the comparator sorts by.
	 */
	class HeaderRenderer extends DefaultTableCellRenderer
	{
		public java.awt.Component getTableCellRendererComponent(JTable table,
			Object value,boolean selected,boolean focused,
			int row, int column)
		{
			java.awt.Component c = super.getTableCellRendererComponent(
				table,value,selected,focused,row,column);
				
			JTableHeader h = table.getTableHeader();
			setHorizontalAlignment(JLabel.CENTER);
			setHorizontalTextPosition(JLabel.LEFT);
			setForeground(h.getForeground());
			setBackground(h.getBackground());

			// Comparator columns skip the index column, so adding 1 gives the model index, which
			// is then converted to its view position.
			if(column==table.convertColumnIndexToView(
				backlinkComparator.getSortColumn()+1))
			{
				if(backlinkComparator.isAscending())
				{
					setIcon(IconSet.SORT_ASCENDING);
				}
				else
				{
					setIcon(IconSet.SORT_DESCENDING);
				}
			}
			else
			{
				setIcon(null);
			}
			

			
			setBorder(UIManager.getBorder("TableHeader.cellBorder"));
			
			setToolTipText(getText());
			return c;
		}
	}
	
	/**
	 * Clicking a header sorts backlinks by that column, hands the list to the wizard and tells the
	 * model its data changed.
	 */
	class HeaderSortListener extends MouseAdapter
	{
		public void mouseClicked(java.awt.event.MouseEvent event)
		{
			JTableHeader h = (JTableHeader)event.getSource();
			int column = h.columnAtPoint(event.getPoint());
			int realColumn = backlinkTable.convertColumnIndexToModel(column);
			
			// The index column is not sortable.
			if(realColumn==0) return;
			
			// -1 because we also have an index column
			backlinkComparator.setSortColumn(realColumn-1);
			
			java.util.Collections.sort(backlinks,backlinkComparator);
			keywordWizard.setProspectURLs(backlinks);
			
			((AbstractTableModel)backlinkTable.getModel()).fireTableDataChanged();
			h.repaint();
		}
	}

	/**
	 * Column 0 compares the backlinks' text ignoring case; column 1 puts more linking pages first,
	 * so counts 5 for a and 2 for b give 2-5=-3 and a sorts ahead. Any other column compares as
	 * equal, and the result is negated when fine is false.
	 */
	class BacklinkComparator extends ColumnDescriptor
	{
		@Override
		protected int compareColumn(Object a,Object b,int columnIndex,boolean fine)
		{
			BacklinkURL pa = (BacklinkURL)a;
			BacklinkURL pb = (BacklinkURL)b;
			int result = 0;

			// column indices here exclude the index column
			switch(columnIndex)
			{

				case 0:
					result = pa.toString().compareToIgnoreCase(
						pb.toString());
					break;
					
				case 1:
				{
					result = pb.GetLinkingURLs().size()
					- pa.GetLinkingURLs().size();
					break;
				}
			}
			return fine ? result : -result;
		}
	}
}
