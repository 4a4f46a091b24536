/*
 * Builds a Swing report on how a project's targets relate to search engines. A split pane shows a
 * tree of target domains and URLs above and a list of search engines below, and three output views
 * (overview, referrers, chart) sit in a combo-box view manager. Selections in either tree are
 * written back to the Project, and dependents carry each change from the target panel to the
 * search engine panel and then to the views. Change sets come in through handleChange, or through
 * queueChange followed by applyPendingChanges; either way they decide which panels and view
 * controllers go into a refresh list passed to addActions. Split position, active view and mode
 * are stored in the project database by saveState and read back by restoreState.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.charts.Chart;
import com.evdevel.data.InputData;
import com.evdevel.event.DataListener;
import com.evdevel.event.InputChangeListener;
import com.evdevel.event.InputChangedEvent;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.DomainComparator;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetDomainResultSet;
import com.evdevel.linkmanager.db.TargetURLResultSet;
import com.evdevel.linkmanager.event.DatabaseChangeInfo;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.project.TargetIDReader;
import com.evdevel.linkmanager.searchengine.ISearchEngine;
import com.evdevel.linkmanager.ui.view.se.ReferrersBySearchEngineView;
import com.evdevel.linkmanager.ui.view.se.SearchEngineChartView;
import com.evdevel.linkmanager.ui.view.se.SearchEngineOverview;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.ui.AbstractSectionPanel;
import com.evdevel.ui.AbstractUITreeInputPanel;
import com.evdevel.ui.ColorScheme;
import com.evdevel.ui.ComboBoxUIOutputViewManager;
import com.evdevel.ui.DelegatingDatabase;
import com.evdevel.ui.ProgressTracker;
import com.evdevel.ui.QuickActionCategory;
import com.evdevel.ui.ToolPanelBase;
import com.evdevel.ui.TreeEntry;
import com.evdevel.ui.UIOutputViewManager;
import com.evdevel.ui.contexthelp.ContextHelpFactory;
import com.evdevel.ui.contexthelp.ContextHelpSet;
import com.evdevel.ui.contexthelp.ContextHelpTopic;
import com.evdevel.ui.quickaction.QuickActionsPanel;
import com.evdevel.ui.util.IconSet;
import com.evdevel.util.DomainParser;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.RefreshVector;
import com.evdevel.util.SingleBevelBorder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * Owns both input panels and the view manager. The inner panel classes write straight into its
 * fields (targetUrlIds, searchEngineMap, searchEngineNames), so those fields are only as fresh as
 * the last refresh or onDataChanged of the matching panel.
 */
public class SearchEngineChart extends ToolPanelBase
{
    /**
     * Database key for the selected view index, written in saveState and read in restoreState with
     * defaultViewIndex as the fallback.
     */
    public static final String LAST_ACTIVE_VIEW_KEY = "SearchEngineChart.LastActiveView";
	/**
	 * Database key for lastSelectedMode, written in saveState and read in restoreState with true
	 * as the default.
	 */
	public static final String LAST_SELECTED_MODE_KEY = "LastSelectedMode";
	/**
	 * Index last saved or restored; handleChange and applyPendingChanges show this view when the
	 * manager reports no selection (-1).
	 */
	private int savedViewIndex;
	private int defaultViewIndex = 0;
	
	/**
	 * Divider position in pixels; saveState stores it only when positive, so a stored 0 means
	 * nothing was saved.
	 */
	private static final String DIVIDER_LOCATION_KEY = "SearchEngineChart.DividerLocation";
	private int savedDividerLocation;
	/**
	 * Proportional fallback (half the height) used by restoreState when no positive pixel position
	 * was stored.
	 */
	private double defaultDividerLocation = 0.5;
	
	private TargetInputPanel targetPanel; 
	private SearchEngineInputPanel searchEnginePanel;
	private JButton optionsButton = new JButton(toolsIcon);
	private JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    /**
     * The two menu items act as a radio pair, OR for full URLs and intersection otherwise; both
     * are created once, on the first createTopPanel call.
     */
    private JCheckBoxMenuItem orItem;
    private JCheckBoxMenuItem intersectionItem;
    /**
     * Change set built up by queueChange while the panel waits, consumed and set back to null by
     * applyPendingChanges.
     */
    private DatabaseChangeInfo pendingChange;
	private UIOutputViewManager viewManager;
	/**
	 * Names of the checked search engines, set by SearchEngineInputPanel.onDataChanged and set
	 * back to null on a full reset.
	 */
	private ArrayList<String> searchEngineNames = null;
	/**
	 * Filled by SearchEngineInputPanel.refresh: its keys become the list items,
	 * toSearchEngineNames looks checked items up in it, and getSearchEngineValues copies its
	 * values.
	 */
	private Hashtable searchEngineMap;
	private JSplitPane splitPane;
	/**
	 * Turns the target panel's input into URL ids for loadUrlIds; the label carries this panel's
	 * identifier.
	 */
	private TargetIDReader targetIdReader;
	private boolean lastSelectedMode = true;
	
    /**
     * Each topic is bound to components by the bind methods below and collected by
     * createContextHelp.
     */
    private ContextHelpTopic contextHelpReport = ContextHelpFactory.create("se-report", null);
    private ContextHelpTopic contextHelpOverview = ContextHelpFactory.create("se-report-overview", null);
    private ContextHelpTopic contextHelpReferrers = ContextHelpFactory.create("se-report-referrers", null);
    private ContextHelpTopic contextHelpChart = ContextHelpFactory.create("se-report-chart", null);
    private ContextHelpTopic contextHelpUrlInput = ContextHelpFactory.create("se-urlinput", null);
    private ContextHelpTopic contextHelpSeInput = ContextHelpFactory.create("se-seinput", null);
    
    
    private ContextHelpTopic contextHelpComparison = ContextHelpFactory.create("comparisondateinput", null);
    private ContextHelpSet contextHelpSet;
	
	private static final ImageIcon toolsIcon = UserInterface.loadIcon("com/evdevel/ui/images/tools.png");
	private static final String intersectionLabel = UserInterface.getMessage("se.operation.intersection"); 
	private static final String orLabel = UserInterface.getMessage("se.operation.or");

	/**
	 * URL ids for the current target selection, filled by loadUrlIds and set back to null on a
	 * full reset.
	 */
	private ArrayList<Integer> urlIds = null;

	/**
	 * Every URL id under every target domain, rebuilt by TargetInputPanel.refresh; loadUrlIds
	 * falls back to it.
	 */
	private ArrayList<Integer> targetUrlIds;
	
	/**
	 * These indexes follow the order in which the constructor adds the views; resetOverview and
	 * bindReportHelp depend on that order.
	 */
	public static final int VIEW_OVERVIEW = 0;
	public static final int VIEW_REFERRERS = 1;
	public static final int VIEW_CHART = 2;

	/**
	 * Registers for project changes, builds the two input panels, and adds the views in the order
	 * that the VIEW_ constants assume.
	 */
	public SearchEngineChart(Project project)
	{
		super(project, 4);
		getProject().addChangeListener(this);

		targetPanel = new TargetInputPanel(this);
		searchEnginePanel = new SearchEngineInputPanel(this);
		
		splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		// A proportional location set before layout; restoreState sets the divider again from the
		// stored value.
		splitPane.setDividerLocation(0.5);
		splitPane.setResizeWeight(0.5);
		
		
		// build output views		
		viewManager = new ComboBoxUIOutputViewManager();
		
		// Each view is added to the manager, and then its model (or, for referrers, its
		// controller) is made a dependent of the search engine panel so that selection changes
		// reach it.
		SearchEngineOverview overviewView = new SearchEngineOverview(this, searchEnginePanel, viewManager);
		viewManager.addView(overviewView);
		searchEnginePanel.addDependent(overviewView.getModel()); 
		
		
		ReferrersBySearchEngineView referrersView = new ReferrersBySearchEngineView(this, viewManager, searchEnginePanel);
		viewManager.addView(referrersView);
		searchEnginePanel.addDependent(referrersView.getController());
		
		SearchEngineChartView chartView = new SearchEngineChartView(this, searchEnginePanel, viewManager);
		viewManager.addView(chartView);
		searchEnginePanel.addDependent(chartView.getModel());		
				
		// Dependents form a cascade: a target change reaches the search engine panel, and that
		// panel's changes reach the overview and chart models and the referrers view; change sets
		// reach the referrers view through notifyViews.
		targetPanel.addDependent(searchEnginePanel);
		targetIdReader = new TargetIDReader(project, "SearchEngineChart [" + getIdentifier() + "]");
	}
	
    @Override
    public void onClose()
    {
        
    }
    
    @Override
    public void setScale(double scale)
    {
        
    }
    
	/**
	 * Shared list, null until the search engine panel first reports data and again after a full
	 * reset.
	 */
	public ArrayList<String> getSearchEngineNames()
	{
		return searchEngineNames;
	}

	
	/**
	 * Returns a new list of the map's values in Hashtable iteration order, or null before the
	 * search engine panel has refreshed.
	 */
	public ArrayList<String> getSearchEngineValues()
	{
		return searchEngineMap == null ? null : 
			searchEngineMap.values() == null ? null : 
				new ArrayList<String>(searchEngineMap.values());
	}
	

	
	/**
	 * Null until loadUrlIds has run, and again after a full reset.
	 */
	public ArrayList<Integer> getUrlIds()
	{
		return urlIds;
	}
	
	
    /**
     * Returns at once while the target panel reports its input as applied, so urlIds is computed
     * again only after the target input changes. Failures from the reader come out as
     * SQLite.Exception.
     */
    public void loadUrlIds(DelegatingDatabase db)
    throws SQLite.Exception
    {
    	if (targetPanel.isInputApplied())
    	{
    		return;
    	}
    	

    	// With no input data the ids start as null, and the fallback below then replaces them.
    	InputData data = targetPanel.getInputData();
    	if (data == null)
    	{
    		urlIds = null;
    	}
    	else
    	{
    		targetIdReader.setFilter(data);
            urlIds = targetIdReader.getUrlIds(db);
    	}
    	
    	// fall back to all target URLs when the selection yields nothing
    	if (urlIds == null || urlIds.size() == 0)
    	{
    		// For example, a selection that matches no URLs gives an empty list that is replaced
    		// here. urlIds then holds the same list object as targetUrlIds; a later refresh gives
    		// targetUrlIds a new list and leaves this one as it was.
    		urlIds =  targetUrlIds;
    	}

    	
    	// Marks the input as applied so that the next call returns early.
    	targetPanel.markInputApplied();
    }
	
	
	public InputData getTargetData()
	{
		return targetPanel.getInputData();
	}

	
	
    /**
     * Handled as a full change, which resets the overview, drops cached names and ids, and reloads
     * the target tree.
     */
    @Override
    public void updateContent()
	{
		handleChange(new DatabaseChangeInfo(DatabaseChangeInfo.kAllChanged));
	}
	
	/**
	 * Side panels come from whichever view is current at the moment the base class asks for them.
	 */
	@Override
    protected JPanel createLeftPanel()
	{
		return viewManager.getCurrentView().createHeaderPanel();
	}
	
	@Override
    protected JPanel createRightPanel()
	{
		return viewManager.getCurrentView().createSidePanel();
	}
	
	@Override
    protected JPanel createTopPanel()
	{
		// Assembles the split pane with both input trees and the quick-actions strip under it.
		JPanel panel = new JPanel(new BorderLayout());
		
		splitPane.setBorder(BorderFactory.createEmptyBorder());
		splitPane.setResizeWeight(0.5);

    	//	Setup the targets input panel
    	JPanel targetPanelContainer = new JPanel(new BorderLayout());        
		// Header from the project, placed above the target tree.
		JPanel targetHeader = ((Project)getProject()).createTargetDomainsHeaderPanel(targetPanel, null, null);
		targetPanelContainer.add(targetHeader, BorderLayout.NORTH);
		
		targetPanelContainer.add(targetPanel.createTreeComponent(IconSet.TARGETS), BorderLayout.CENTER);


		Project project = (Project) getProject();
		targetPanel.getTree().addMouseListener(project.createPopupListener(true));		
			
		splitPane.setTopComponent(targetPanelContainer);
		bindUrlInputHelp(targetPanelContainer);
		
		JPanel seListPanel = new JPanel(new BorderLayout());
		
		String titleString = Message.Arg(Application.getResourceBundle(), "ses");
		JLabel title = new JLabel(titleString);
		
        Icon icon = DomainIcons.SEARCH_ENGINES;       
        title.setIcon(icon);
        JPanel titlePanel = new JPanel(new BorderLayout());
        titlePanel.add(title, BorderLayout.CENTER);        
        // Opens the project settings dialog on page 1.
        JButton addButton = new JButton(new OpenPrefsAction());             
        addButton.setMargin(UserInterface.getDefaultInsets());
        addButton.setBorder(BorderFactory.createCompoundBorder(
        	SingleBevelBorder.CreateRaised(), 
        	BorderFactory.createEmptyBorder(2, 2, 2, 2)));
        addButton.setFocusable(false);
        

        // Selects every row of the search engine list; the selection then flows through the
        // panel's usual events.
        SelectAllSesAction selectAllAction = new SelectAllSesAction(searchEnginePanel);

        JButton selectAllButton = new JButton(selectAllAction);
        selectAllButton.setBorder(
        		BorderFactory.createCompoundBorder(
        				SingleBevelBorder.CreateRaised(), 
        				BorderFactory.createEmptyBorder(2, 2, 2, 2)));
        selectAllButton.setMargin(UserInterface.getDefaultInsets());
        selectAllButton.setFocusable(false);   
		
        title.setBorder(BorderFactory.createCompoundBorder(
            	SingleBevelBorder.CreateRaised(), 
            	BorderFactory.createEmptyBorder(2, 2, 2, 2)));

        optionsButton.setToolTipText(UserInterface.getMessage("se.operation.tooltip"));
        optionsButton.setBorder(BorderFactory.createCompoundBorder(SingleBevelBorder.CreateRaised(), BorderFactory.createEmptyBorder(2, 2, 2, 2)));
        optionsButton.setMargin(UserInterface.getDefaultInsets());
        optionsButton.setFocusable(false);

        if (orItem == null)
        {
        	orItem = new JCheckBoxMenuItem(orLabel);
        	orItem.setSelected(true);
        	intersectionItem = new JCheckBoxMenuItem(intersectionLabel);
        	intersectionItem.setSelected(false);
        }
        
        // Choosing OR clears intersection and puts the referrers view into full-URL mode;
        // intersection does the reverse.
        orItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
            	intersectionItem.setSelected(false);
            	orItem.setSelected(true);

            	setFullUrlMode(true);
            }
        });
        
        intersectionItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
            	orItem.setSelected(false);
            	intersectionItem.setSelected(true);

            	setFullUrlMode(false);
            }
        });        
                
        // A new popup is built on every click. The items are enabled only while the referrers view
        // is current, because setFullUrlMode casts the current view to that type.
        optionsButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                JPopupMenu pop = new JPopupMenu();
                pop.add(orItem);
                pop.add(intersectionItem);
                
                JComponent comp = (JComponent)e.getSource();
                
                // the operation mode only applies to the referrers view
                if(!(viewManager.getCurrentView() instanceof ReferrersBySearchEngineView))
                {
                	orItem.setEnabled(false);
                	intersectionItem.setEnabled(false);
                }
                else
                {
                	orItem.setEnabled(true);
                	intersectionItem.setEnabled(true);
                }
                // Opens the popup just below the button.
                pop.show(comp, 0, comp.getHeight());
            }
        });        

        buttonPanel.add(optionsButton);
        buttonPanel.add(addButton);
        buttonPanel.add(selectAllButton);
        
        titlePanel.add(buttonPanel, BorderLayout.EAST);        
		seListPanel.add(titlePanel, BorderLayout.NORTH);

		seListPanel.add(searchEnginePanel.createRenderedTreeComponent(new SEListRenderer(), IconSet.SEARCH_ENGINE_LIST), BorderLayout.CENTER);
		// Root handles are hidden so the search engines appear as a flat list.
		searchEnginePanel.getTree().setShowsRootHandles(false);
		
		splitPane.setBottomComponent(seListPanel);
		bindSeInputHelp(seListPanel);
		
		panel.add(splitPane, BorderLayout.CENTER);
		
		
		quickActionsPanel = new QuickActionsPanel();
		
		// Each quick action forwards to a helper that acts on the current view; the helpers show a
		// warning dialog when the current view lacks the feature.
		QuickActionCategory quickActionGroup = new QuickActionCategory(UserInterface.getMessage("items"));
		
		quickActionGroup.addQuickAction(new ProgressTracker(UserInterface.getMessage("show.se.reference"), UserInterface.getMessage("show.se.reference"), IconSet.SEARCH_ENGINES)
		{
			@Override
			public boolean perform()
			{
				showReferences();
				return false;
			}
		});
		
		quickActionGroup.addQuickAction(new ProgressTracker(UserInterface.getMessage("show.compare.data"), UserInterface.getMessage("show.compare.data"), new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/file.png")))
		{
			@Override
			public boolean perform()
			{
                toggleCompareData(false);
				return false;
			}
		});
		
		quickActionGroup.addQuickAction(new ProgressTracker(UserInterface.getMessage("hide.compare.data"), UserInterface.getMessage("hide.compare.data"), new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/filedel.png")))
		{
			@Override
			public boolean perform()
			{
                toggleCompareData(true);
				return false;
			}
		});

		// Group-by index 0 goes to the chart or overview view through setGroupBy; the next action
		// passes 1.
		quickActionGroup.addQuickAction(new ProgressTracker(Message.Arg(AbstractApplication.getResourceBundle(), "quick.group.se"), 
				Message.Arg(AbstractApplication.getResourceBundle(), "quick.group.se.description"), 
				new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/orderby1.png")))
		{
			@Override
			public boolean perform()
			{
				setGroupBy(0);
				return false;
			}
		});
		quickActionGroup.addQuickAction(new ProgressTracker(Message.Arg(AbstractApplication.getResourceBundle(), "quick.group.url"), 
				Message.Arg(AbstractApplication.getResourceBundle(), "quick.group.url.description"), 
				new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/orderby2.png")))
		{
			@Override
			public boolean perform()
			{
				setGroupBy(1);
				return false;
			}
		});
		
        quickActionsPanel.AddCategory(quickActionGroup);
        panel.add(quickActionsPanel, BorderLayout.SOUTH);
        
        return panel;
	}
    
	@Override
    protected JComponent createCenterComponent()
	{
		// The center shows the main component of whichever view is current when the base class
		// builds the layout.
		return viewManager.getCurrentView().getFirstComponent();
	}
	
	@Override
    protected JPanel createBottomPanel()
	{
		// the project's context help button beside the view selector, as in the other reports
		viewManager.setExtraButton(getProject().getDefaultButton());
		return viewManager.buildMainPanel();
	}
	
	@Override
    public void saveState()
	{
		// Non-positive positions are skipped, so a split that was never laid out does not
		// overwrite a stored position.
		if (splitPane.getDividerLocation() > 0)
        {
            getProject().getDatabase().putInt(DIVIDER_LOCATION_KEY, splitPane.getDividerLocation());
        }
		savedViewIndex = viewManager.getSelectedIndex();
	
		getProject().getDatabase().putInt(LAST_ACTIVE_VIEW_KEY, savedViewIndex);
        getProject().getDatabase().putBoolean(LAST_SELECTED_MODE_KEY, lastSelectedMode);
		
		// Views are updated after the index and mode have been written.
		viewManager.updateAllViews();
	}
	
	@Override
    public void restoreState() 
	{
		// A stored 0 (also the default when the key is missing) falls through to the proportional
		// 0.5.
		savedDividerLocation = getProject().getDatabase().getInt(DIVIDER_LOCATION_KEY, 0);
		if (savedDividerLocation > 0)
		{
            splitPane.setDividerLocation(savedDividerLocation);
		}
        else
        {
            splitPane.setDividerLocation(defaultDividerLocation);
        }

        // Order matters here: the selection is cleared and all views are reset before the saved
        // view is selected and the manager is marked initialized.
        viewManager.clearSelection();
        lastSelectedMode = getProject().getDatabase().getBoolean(LAST_SELECTED_MODE_KEY, true);
		viewManager.resetAllViews();
		
		savedViewIndex = getProject().getDatabase().getInt(LAST_ACTIVE_VIEW_KEY, defaultViewIndex);		

        viewManager.selectView(savedViewIndex);
		
		viewManager.markInitialized();        
	}

	/**
	 * Collects change sets while the panel waits. The first set, or any set that marks everything
	 * as changed, replaces what was pending; other sets are merged in. For example, targets
	 * changed followed by links changed leaves both flags, and a later all-changed set then
	 * replaces both, since it covers them.
	 */
	@Override
	public void queueChange(DataListener handler)
	{
		// save the change set for the next activation
		if ( pendingChange == null || handler.hasChange(DatabaseChangeInfo.kAllChanged) )
		{
			pendingChange = new DatabaseChangeInfo(handler.getChanges());
		}	
		else
		{
			pendingChange.addChanges(handler.getChanges());
		}
	}

	/**
	 * The deferred version of handleChange. It also checks whether each input panel and the
	 * current view have finished loading (isDone) before it tries to sync their selections.
	 */
	@Override
	public void applyPendingChanges()
	{
		if (viewManager.getSelectedIndex() == -1)
		{
			viewManager.showView(savedViewIndex, false);
		}
		
		boolean needsReset = false;
		
		Vector refreshList = new RefreshVector();
		
		// The referrers view sees the pending set before anything else, including null when
		// nothing was queued.
		notifyViews(pendingChange);

		// process the change set here and update selection/input as required
		if (pendingChange != null)
		{
			viewManager.enableAllViews();
			
			// A full change resets the overview and drops cached names and ids; reloading the
			// target panel then passes the change on to the search engine panel through the
			// dependents.
			needsReset = pendingChange.hasChange(DatabaseChangeInfo.kAllChanged);
			if (needsReset)
			{
				resetOverview();
				searchEngineNames = null;
				urlIds = null;
				refreshList.add(targetPanel);
			}
		}

        if (!needsReset)
        {
            
            boolean refreshTargets = false;
            boolean refreshSearchEngines = false;

            // A target tree that has not finished loading, or a targets change, means a reload;
            // otherwise its selection is only compared with the project.
            if (!targetPanel.isDone())
            {
                refreshList.add(targetPanel);
            }
            else if (pendingChange != null && pendingChange.hasChange(DatabaseChangeInfo.kTargetsChanged))
            {
                refreshList.add(targetPanel);
            }
            else
            {
                refreshTargets = true;
            }
            
            // The search engine list is handled only once it has finished loading; until then it
            // is neither reloaded nor synced.
            if (searchEnginePanel.isDone())
            {                
                if (pendingChange != null && pendingChange.hasChange(DatabaseChangeInfo.kSearchEnginesChanged))
                {
                    refreshList.add(searchEnginePanel);
                }
                else
                {
                    refreshSearchEngines = true;
                }
            }        


            // When the target selection is synced below, fireSelectionChanged passes the change on
            // to the search engine panel, so the search engine sync is skipped for this pass.
            boolean skipSearchEngines = false;
            
            if (refreshTargets)
            {
                DomainParser[] targetUrls = ((Project)getProject()).getTargetUrls();

                if (targetPanel.isTargetSelectionDifferent(targetUrls))
                {
                    // Events are off while the project's targets are selected, so the selection is
                    // not written back to the project; one fireSelectionChanged afterwards tells
                    // the dependents.
                    targetPanel.setEventsEnabled(false);
                    targetPanel.selectTargets(targetUrls);
                    targetPanel.setEventsEnabled(true);
                    targetPanel.fireSelectionChanged();
                    viewManager.hideInactiveViews();
                    skipSearchEngines = true;
                }
            }
            
            if (!skipSearchEngines && refreshSearchEngines)
            {            
                // Brings the list selection in line with the project's stored search engines, with
                // events off so that applySelection does not write them back. A null array leaves
                // everything deselected.
                String[] se = ((Project)getProject()).getSearchEngines();
                if(searchEnginePanel.isSelectionDifferent(se))
                {
                    searchEnginePanel.setEventsEnabled(false);
                    searchEnginePanel.deselectAll();
                    for (int i = 0; se != null && i < se.length; i++)
                    {
                        searchEnginePanel.selectItem(se[i], null);
                    }
                    searchEnginePanel.setEventsEnabled(true);
                }            
            }              
                                                
            // Inactive views are hidden once the current view has no model or its model has
            // finished loading.
            if (viewManager.getCurrentView().getModel() == null || 
            		viewManager.getCurrentView().getModel().isDone())
            {
                viewManager.hideInactiveViews();
            }
            
            // Refreshes are queued only when the current view's controller has finished loading
            // and a change set exists; the view type picks the change flags that count.
            if (viewManager.getCurrentView().getController().isDone() && pendingChange != null)
            {            	
            	// The chart reacts to search engine link changes, changes to their dates, and
            	// cleared link dates.
            	if (viewManager.getCurrentView() instanceof SearchEngineChartView)
            	{
            		if ( 
            				pendingChange.hasChange(DatabaseChangeInfo.kSearchEngineLinksChanged) 
            				|| pendingChange.hasChange(DatabaseChangeInfo.kSearchEngineLinksDatesChanged) 
            				|| pendingChange.hasChange(DatabaseChangeInfo.kLinkDatesCleared) 
            		)
            		{
            			refreshList.add(viewManager.getCurrentView().getController());
            		}
            	}
            	else if (viewManager.getCurrentView() instanceof ReferrersBySearchEngineView)
            	{
                    if ( 
                    	// search engines
                        pendingChange.hasChange(DatabaseChangeInfo.kSearchEngineLinksChanged)
                        || pendingChange.hasChange(DatabaseChangeInfo.kSearchEngineLinksDatesChanged)
                        // local links
                        || pendingChange.hasChange(DatabaseChangeInfo.kLinksChanged) 
                        || pendingChange.hasChange(DatabaseChangeInfo.kDatabaseClosed)                        
                        || pendingChange.hasChange(DatabaseChangeInfo.kCategoriesChanged)
                        || pendingChange.hasChange(DatabaseChangeInfo.kLinkDatesChanged)
            		)
            		{
            			refreshList.add(viewManager.getCurrentView().getController());
            		}
            	}
            	else
            	{
                    // For the overview, a date change first queues the model; when the add reports
                    // false, the controller is queued instead.
                    if ( pendingChange.hasChange(DatabaseChangeInfo.kSearchEngineLinksDatesChanged) )
                    {
                    	// try to refresh the model
                    	if (!refreshList.add(viewManager.getCurrentView().getModel()))
                    	{
                    		// if model is not notified, refresh the current view
                    		refreshList.add(viewManager.getCurrentView().getController());
                    	}
                    }
                    else if (pendingChange.hasChange(DatabaseChangeInfo.kSearchEngineLinksChanged))
                    {
                    	refreshList.add(viewManager.getCurrentView().getController());
                    }
            	}
            	
                viewManager.hideInactiveViews();
            }
        }
		
		if (!viewManager.getCurrentView().isViewEnabled())
		{
			viewManager.getCurrentView().setViewEnabled(true);
		}
		
		// The pending set is cleared before the refresh list runs, so queueChange starts a new
		// set.
		if (pendingChange != null)
		{
			pendingChange = null;
		}

    	// Runs every queued refresh.
    	addActions( refreshList );
	}

    @Override
	public String getChartName()
	{
		return Message.Arg(Application.getResourceBundle(), "chart.search.engine");
	}
	

    /**
     * Handles a change set (null is allowed) right away. It follows the same plan as
     * applyPendingChanges but does not check isDone, and a target sync queues the search engine
     * panel instead of firing a selection change.
     */
    @Override
    public void handleChange(DataListener handler)
	{
		if (viewManager.getSelectedIndex() == -1)
		{
			viewManager.showView(savedViewIndex, false);
		}
		
		boolean needsReset = false;
		Vector refreshList = new RefreshVector();
			
		notifyViews(handler);
		
		// process the change set here and update selection/input as required
		if (handler != null)
        {
            viewManager.enableAllViews();
            
            // A full change resets the overview and cached data and reloads the target tree, which
            // reaches the other panel through the dependents.
            needsReset = handler.hasChange(DatabaseChangeInfo.kAllChanged);
            if (needsReset)
            {
				resetOverview();
				searchEngineNames = null;
				urlIds = null;
				refreshList.add(targetPanel);
                viewManager.hideInactiveViews();
			}
		}
		
		if (!needsReset)
        {
            boolean refreshTargets = false;
            boolean refreshSearchEngines = false;
            
            // A targets change reloads the tree; otherwise the current selection is compared with
            // the project's stored targets.
            if (handler != null && handler.hasChange(DatabaseChangeInfo.kTargetsChanged))
            {
                refreshList.add(targetPanel);
                viewManager.hideInactiveViews();
            }
            else
            {
                refreshTargets = true;
            }
        	
            if (handler != null && handler.hasChange(DatabaseChangeInfo.kSearchEnginesChanged))
            {
                refreshList.add(searchEnginePanel);
                viewManager.hideInactiveViews();
            }
            else
            {
                refreshSearchEngines = true;
            }

            
            if (refreshTargets)
            {                
            	DomainParser[] targetUrls = ((Project)getProject()).getTargetUrls();

            	// When the selection differs, it is replaced with events off, and the search
            	// engine panel is queued for a refresh so that the new targets reach the lower
            	// list.
            	if (targetPanel.isTargetSelectionDifferent(targetUrls))
            	{
                    targetPanel.setEventsEnabled(false);
                    targetPanel.selectTargets(targetUrls);
                    targetPanel.setEventsEnabled(true);
                    viewManager.hideInactiveViews();
                    refreshList.add(searchEnginePanel);
                    viewManager.hideInactiveViews();
            	}
            }

            // The search engine sync runs here even after a target sync, unlike in
            // applyPendingChanges.
            if (refreshSearchEngines)
            {
                String[] se = ((Project)getProject()).getSearchEngines();
                
                if (searchEnginePanel.isSelectionDifferent(se))
                {
                    searchEnginePanel.setEventsEnabled(false);
                    searchEnginePanel.deselectAll();
                    for (int i = 0; se != null && i < se.length; i++)
                    {
                        searchEnginePanel.selectItem(se[i], null);
                    }
                    searchEnginePanel.setEventsEnabled(true);
                }
            }
            
            // Picks the view refreshes by view type, with the same rules as applyPendingChanges.
            if (handler != null)
            {
            	if (viewManager.getCurrentView() instanceof SearchEngineChartView)
                {
                	if ( 
                			handler.hasChange(DatabaseChangeInfo.kSearchEngineLinksChanged) 
                			|| handler.hasChange(DatabaseChangeInfo.kSearchEngineLinksDatesChanged) 
                			|| handler.hasChange(DatabaseChangeInfo.kLinkDatesCleared) 
                	)
                	{
                		refreshList.add(viewManager.getCurrentView().getController());
                	}
                }
            	else if (viewManager.getCurrentView() instanceof ReferrersBySearchEngineView)
                {
                    if ( 
                        	// search engines
                            handler.hasChange(DatabaseChangeInfo.kSearchEngineLinksChanged)
                            || handler.hasChange(DatabaseChangeInfo.kSearchEngineLinksDatesChanged)
                            // local links
                            || handler.hasChange(DatabaseChangeInfo.kLinksChanged) 
                            || handler.hasChange(DatabaseChangeInfo.kDatabaseClosed)                        
                            || handler.hasChange(DatabaseChangeInfo.kCategoriesChanged)
                			|| handler.hasChange(DatabaseChangeInfo.kLinkDatesChanged)
                		)
                		{
                			refreshList.add(viewManager.getCurrentView().getController());
                		}
                	}
                else
                {
            		if ( handler.hasChange(DatabaseChangeInfo.kSearchEngineLinksDatesChanged) )
            		{
                    	// try to refresh the model
                    	if (!refreshList.add(viewManager.getCurrentView().getModel()))
                    	{
                    		// if model is not notified, refresh the current view
                    		refreshList.add(viewManager.getCurrentView().getController());
                    	}

            		}
            		else if (handler.hasChange(DatabaseChangeInfo.kSearchEngineLinksChanged))
            		{
            			refreshList.add(viewManager.getCurrentView().getController());
                	}
                }
            	
            	viewManager.hideInactiveViews();
            }
            
    		// After the database opens, the target tree and the current view are repainted on the
    		// event dispatch thread.
    		if (handler != null && handler.hasChange(DatabaseChangeInfo.kDatabaseOpened))
    		{
        		SwingUtilities.invokeLater(new Runnable()
        		{
					public void run()
					{
		            	targetPanel.getTree().repaint();
		            	viewManager.getCurrentView().getMainComponent().repaint();
					}
        		});
    		}
        }
		
		if (!viewManager.getCurrentView().isViewEnabled())
		{
			viewManager.getCurrentView().setViewEnabled(true);
		}
		
		addActions( refreshList );
	}

	
	/**
	 * Only the referrers view gets the raw change set; the other views are reached through the
	 * refresh list or through dependents.
	 */
	private void notifyViews(DataListener handler)
	{
		for(int i = 0; i < viewManager.getViewCount(); i++)
		{
			AbstractSectionPanel current = viewManager.getView(i);
			if (current instanceof ReferrersBySearchEngineView)
			{
				((ReferrersBySearchEngineView)current).handleEvent(handler);
			}
		}
	}
	
	
	/**
	 * Casts the view at VIEW_OVERVIEW, so it depends on the overview being added first in the
	 * constructor.
	 */
	private void resetOverview()
	{
		SearchEngineOverview overview = (SearchEngineOverview)viewManager.getView(VIEW_OVERVIEW);
		overview.resetView();
	}
	
	/**
	 * Stored by saveState and read back by restoreState.
	 */
	public boolean isLastSelectedMode()
	{
		return lastSelectedMode;
	}
	
	public void setLastSelectedMode(boolean lastSelectedMode)
	{
		this.lastSelectedMode = lastSelectedMode;
	}
	
	/**
	 * A tree of target domains whose children are the URL keys under each domain; its selection is
	 * written to the project as target URLs.
	 */
	class TargetInputPanel extends AbstractUITreeInputPanel
	{
		private TargetDomainResultSet domainResults;
		private TargetURLResultSet urlResults;
		
		public TargetInputPanel(ToolPanelBase owner)
		{
			super(owner);
			setEmptyMessage(Message.Arg(Application.getResourceBundle(), "targets.not.available"));
		}
		
		@Override
		public void applySelection(InputData data)
		{
	        // Reads the selection from the tree directly; the passed input data is not used.
	        TreePath[] selectedNodes = targetPanel.getTree().getSelectionPaths();
	        
	        // With nothing selected, the project's target URLs are cleared.
	        if (selectedNodes == null)
	        {
	            ((Project)SearchEngineChart.this.getProject()).clearTargetUrls();	            	            
	            return;
	        }
	        
	        ((Project)SearchEngineChart.this.getProject()).allocateTargetUrls(selectedNodes.length);
	        
            // Path element 1 is the domain and element 2 the child under it. For example, [root,
            // domain, child] sets slot i to (child, domain), [root, domain] sets (null, domain),
            // and a root-only path leaves slot i as allocateTargetUrls left it.
            for (int i = 0; i < selectedNodes.length; i++)
            {
            	Object[] nodes = selectedNodes[i].getPath();
            	if ( nodes.length >= 3 )
            	{
            		((Project)SearchEngineChart.this.getProject()).setTargetUrl(nodes[2].toString(), nodes[1].toString(), i);
            	}
            	else if (nodes.length == 2)
            	{
            		((Project)SearchEngineChart.this.getProject()).setTargetUrl(null, nodes[1].toString(), i);
            	}
            }            	           	        
		}
		
		@Override
		public void onDataChanged(InputData data)
		{            
		}

		@Override
		public void reset()
		{
		}
		
	    /**
	     * Queues this panel and the current view's controller for a refresh.
	     */
	    public void apply()
		{        
		    Vector refreshList = new RefreshVector();
		    refreshList.add(this);
		    refreshList.add(viewManager.getCurrentView().getController());
	    	SearchEngineChart.this.addActions( refreshList );
		}

		@Override
		public String getPanelName()
		{
			return null;
		}

		@Override
		public String getDescription()
		{
			return "SearchEngineChartTargetInputPanel";
		}

		@Override
		public int getCount()
		{
			return -1;
		}

		@Override
		public JulianDay getEndDay()
		{
			return null;
		}
        
		@Override
		public AbstractResultSet getResultSet()
		{
			return null;
		}

		@Override
		public JulianDay getStartDay()
		{
			return null; 
		}

		@Override
		public int getStatus()
		{
			return 1;
		}

	    /**
	     * Reloads domains and URLs from storage, rebuilds targetUrlIds, and builds the tree
	     * entries; the tree itself is changed later on the event dispatch thread.
	     */
	    @Override
	    public void refresh()
	    {
	    	domainResults = ((Project)SearchEngineChart.this.getProject()).getStorage()
	    		.refreshTargetDomains(this);
	    	
	    	urlResults = ((Project)SearchEngineChart.this.getProject()).getStorage()
	    		.refreshTargetUrls(this);
	    	
	    	// Appends each domain's URL ids in the result set's order; a domain with no id list
	    	// adds nothing. For example, domain A with [3, 5] and domain B with none gives [3, 5].
	    	targetUrlIds = new ArrayList<Integer>();
	    	for(TargetDomain domain : (Collection<TargetDomain>)domainResults.GetValues())
	    	{
	    		ArrayList<Integer> ids = urlResults.GetURLIDsByDomainID(domain.GetID());
	    		if (ids != null)
	    		{
	    			targetUrlIds.addAll(ids);
	    		}
	    	}
	    	    	
	    	Collection domains = domainResults.GetValues();
	        Vector oldDomains = domains != null ? new Vector(domains) : new Vector();
	        // Domains are sorted with the order type stored under "TargetsSortType" (default 0).
	        Collections.sort(oldDomains, new DomainComparator(SearchEngineChart.this.getProject().getDatabase().getInt("TargetsSortType", 0)));
	        // get secondary values and create target tree objects			
	        final Vector<TreeEntry> entries = new Vector<TreeEntry>();
			for (int i = 0; i < oldDomains.size(); i++)
			{
				TargetDomain oldDomain = (TargetDomain)oldDomains.elementAt(i);				
				// A domain without an id ends the refresh before the tree is touched, so the tree
				// keeps its old entries even though targetUrlIds was already rebuilt.
				if (oldDomain.GetID() == null)
				{
					AbstractApplication.log(Level.INFO, "Failed to retrieve target domain ID for domain '" + oldDomain + "'");
					return;
				}
				
				// Children are the domain's secondary keys in natural order; a domain without keys
				// gets an empty child list.
				Collection secValues = urlResults.GetSecondaryKeys(oldDomain.GetID());
				if (secValues != null)
				{                    
					Vector secValuesVector = new Vector(secValues);
					Collections.sort(secValuesVector);
					entries.add(new TreeEntry(oldDomain.GetDomain(), secValuesVector, oldDomain.GetColor()));
				}
	            else
	            {
	                entries.add(new TreeEntry(oldDomain.GetDomain(), new Vector(), oldDomain.GetColor()));
	            }
				
			}

			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					// The tree is rebuilt with events off; the project's stored targets are
					// selected again, and then a single fireSelectionChanged informs the
					// dependents.
					TargetInputPanel.this.setEventsEnabled(false);
					TargetInputPanel.this.removeAllItems();
					for (int i = 0; i < entries.size(); i++)
					{
						TargetInputPanel.this.addEntry(entries.get(i));
					}
					// the tree shows the new nodes (finishLoading shows them on its first load only)
					TargetInputPanel.this.initializeTree();
					TargetInputPanel.this.finishLoading();

					DomainParser[] targetUrls = ((Project)SearchEngineChart.this.getProject()).getTargetUrls();
					if (TargetInputPanel.this.isTargetSelectionDifferent(targetUrls))
					{
						TargetInputPanel.this.selectTargets(targetUrls);
					}

					TargetInputPanel.this.setEventsEnabled(true);      
					TargetInputPanel.this.fireSelectionChanged();        
				}
			});

	    }				
	}
	
	/**
	 * A flat list of search engine names whose selection is written to the project as the chosen
	 * search engines.
	 */
	class SearchEngineInputPanel extends AbstractUITreeInputPanel implements InputChangeListener
	{
		public SearchEngineInputPanel(ToolPanelBase owner)
		{
			super(owner);
			setEmptyMessage(Message.Arg(Application.getResourceBundle(), "se.not.found"));
		}
		
		@Override
		public void applySelection(InputData data)
		{
	        // Reads the tree selection itself, as the target panel does.
	        TreePath[] selectedNodes = searchEnginePanel.getTree().getSelectionPaths();
	        
	        if (selectedNodes == null)
	        {
	            ((Project)SearchEngineChart.this.getProject()).clearSearchEngines();	            	            
	            return;
	        }
	        
	        ((Project)SearchEngineChart.this.getProject()).allocateSearchEngines(selectedNodes.length);
	        	        
            for (int i = 0; i < selectedNodes.length; i++)
            {
            	Object[] nodes = selectedNodes[i].getPath();
            	// Only paths of exactly two elements, root and name, are stored; any other path
            	// leaves slot i as allocated.
            	if ( nodes.length == 2 )
            	{
            		((Project)SearchEngineChart.this.getProject()).setSearchEngine(nodes[1].toString(), i);
            	}
            }	               	        
		}
		
		@Override
		public void onDataChanged(InputData data)
		{            
			// Names are recomputed before the selection is written to the project, so
			// getSearchEngineNames matches the new selection.
			searchEngineNames = toSearchEngineNames(data);
			applySelection(data);
		}

		@Override
		public void reset()
		{
		}

		@Override
		public String getPanelName()
		{
			return null;
		}

		@Override
		public String getDescription()
		{
			return "SearchEngineInputPanel";
		}

		@Override
		public int getCount()
		{
			return -1;
		}

		@Override
		public JulianDay getEndDay()
		{
			return null;
		}

		@Override
		public JulianDay getStartDay()
		{
			return null;
		}

		@Override
		public AbstractResultSet getResultSet()
		{
			return null;
		}

		@Override
		public int getStatus()
		{
			return 1;
		}

	    @Override
	    public void refresh()
	    {	    	
	    	// Takes the names from the project's map, sorts them, and rebuilds the list on the
	    	// event dispatch thread.
	    	searchEngineMap = ((Project)SearchEngineChart.this.getProject()).getSearchEngineIdsByName();	    	

	    	Vector sortedNames = new Vector();
	    	for(String name : (Set<String>)searchEngineMap.keySet())
	    	{
	    		sortedNames.add(name);
	    	}
				
	    	Collections.sort(sortedNames);
	    				
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					SearchEngineInputPanel.this.setEventsEnabled(false);
					SearchEngineInputPanel.this.removeAllItems();
	
					// create the list of names
	                Collection secondary = null;
	                for(Iterator i = sortedNames.iterator(); i.hasNext();)
	                {
	                    String name = (String)i.next();
	                    SearchEngineInputPanel.this.addItem(name, secondary, Color.black);
	                }
	
	                SearchEngineInputPanel.this.finishLoading();
	
	                // After loading, the project's stored search engines are selected again while
	                // events are still off; one change event then goes out and inactive views are
	                // hidden.
	                String[] se = ((Project)SearchEngineChart.this.getProject()).getSearchEngines();
	                if(SearchEngineInputPanel.this.isSelectionDifferent(se))
	                {
	                    SearchEngineInputPanel.this.deselectAll();
	                    for (int i = 0; se != null && i < se.length; i++)
	                    {
	                        SearchEngineInputPanel.this.selectItem(se[i], null);
	                    }
	                }
	                
	                SearchEngineInputPanel.this.setEventsEnabled(true);
	                SearchEngineInputPanel.this.fireSelectionChanged();
	                viewManager.hideInactiveViews();
				}
			});

	    }

		/**
		 * Maps each checked item through searchEngineMap in set iteration order. An item missing
		 * from the map adds a null entry, for example checked {"x"} with no key "x" gives [null].
		 * Null data gives null.
		 */
		public ArrayList<String> toSearchEngineNames(InputData data)
		{
			if (data == null)
			{
				return null;
			}
			
			Set checkedSearchEngineIds = data.getCheckedItems();
			
			ArrayList<String> names = new ArrayList<String>();
			for(String id : (Set<String>)checkedSearchEngineIds)
			{
				names.add((String)searchEngineMap.get(id));
			}
			
			return names;						
		}

		/**
		 * applySelection on the target panel reads its tree, not the event input, and this panel
		 * is then queued for a refresh.
		 */
		public void inputChanged(InputChangedEvent event)
		{
			targetPanel.applySelection(event.GetInput());
			apply();
		}		
	    
	    public void apply()
		{        
		    Vector refreshList = new RefreshVector();		    
		    refreshList.add(this);		    
		    
	    	SearchEngineChart.this.addActions( refreshList );
		}

	}

	/**
	 * Button action that opens the project settings dialog on page 1.
	 */
	class OpenPrefsAction extends AbstractAction
	{
		public OpenPrefsAction()
		{
			super();
			putValue(Action.SMALL_ICON, new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/pick.png")));
			putValue(Action.SHORT_DESCRIPTION, Message.Arg(Application.getResourceBundle(), "configure"));
		}
		
		public void actionPerformed(ActionEvent e)
		{
			((Project)getProject()).showProjectSettings(1);
		}
	}
	
	/**
	 * Cell body for the search engine list: an icon label on the left and an opaque text label in
	 * the center; setText adds one leading space as padding.
	 */
	class SEItemPanel extends JPanel
	{
		private final JLabel mLabel = new JLabel();
		private final JLabel mIconLabel = new JLabel();

		SEItemPanel()
		{
			setLayout(new BorderLayout() );

			mLabel.setOpaque(true);
			add(BorderLayout.CENTER, mLabel);
			add(BorderLayout.WEST, mIconLabel);

			mLabel.setBackground( java.awt.Color.WHITE );
			mIconLabel.setBackground( java.awt.Color.WHITE );
			mIconLabel.setOpaque(true);
		}

		public void setText(String name)
		{
			mLabel.setText(" " + name);
		}
		
		public JLabel getLabel()
		{
			return mLabel;
		}		

		public void setSelectionColor(Color col)
		{
			mLabel.setBackground(col);
		}

		public void setTextColor(Color col)
		{
			mLabel.setForeground(col);
		}

		public void setIcon(ImageIcon icon)
		{
			mIconLabel.setIcon(icon);
		}
	}

	/**
	 * A single instance serves every cell. Text that the search engine manager recognises gets its
	 * icon and display name; other text is shown as it is, without an icon.
	 */
	private class SEListRenderer extends SEItemPanel implements TreeCellRenderer
	{
		private final Color kSelectedForeGround = ColorScheme.getSelectedForeground();
		private final Color kSelectedBackGround = ColorScheme.getSelectedBackground();

		private final Color kNormalBackGround = ColorScheme.getNormalBackground();
		private final Color kNormalForeGround = ColorScheme.getNormalForeground();
		
		private SEListRenderer()
		{
		}
		
		public Component getTreeCellRendererComponent(JTree jTree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row, boolean hasFocus)
		{
			setOpaque(true);
			// A null node value gives no component.
			if (value == null)
			{
				return null;
			}

			String text = value.toString();
			ISearchEngine se = Application.GetSearchEngineManager().findSearchEngine(text);
			if (se != null)
			{
				setIcon(se.GetImage(text));
				setText(se.GetDisplayName(text));
			}
			else
			{
				setIcon(null);
				setText(text);
			}				

			
			// Colors follow the selection state through the shared ColorScheme values.
			if(isSelected)
			{
				setTextColor(kSelectedForeGround);
				setSelectionColor(kSelectedBackGround);
			}
			else
			{
				setTextColor(kNormalForeGround);
				setSelectionColor(kNormalBackGround);
			}

			return this;
		}
	}
	
	public void bindSeInputHelp(JComponent component)
	{
	contextHelpSeInput.bind( component );
	}
	
	public void bindUrlInputHelp(JComponent component)
	{
	contextHelpUrlInput.bind( component );
	}
	
	public void bindPlaceholderHelp(JComponent component)
	{		
	}

	/** Binds the report's help and that of the view at the index (VIEW_OVERVIEW, VIEW_REFERRERS, VIEW_CHART). */
	public void bindReportHelp(JComponent component, int view)
	{
		contextHelpReport.bind(component);
		// Indexes follow the VIEW_ constants; an index outside 0..2 binds only the report topic,
		// for example view 3.
		ContextHelpTopic[] views = { contextHelpOverview, contextHelpReferrers, contextHelpChart };
		if (view >= 0 && view < views.length)
			views[view].bind(component);
	}
	
	public void bindComparisonHelp(JComponent component)
	{
		contextHelpComparison.bind(component);
	}
	
	/**
	 * Built once and cached; the comparison-data topic is created here and not kept in a field.
	 */
	@Override
	public ContextHelpSet createContextHelp()
    {
        if (contextHelpSet == null)
        {
            contextHelpSet = new ContextHelpSet();
            contextHelpSet.add(contextHelpReport);
            contextHelpSet.add(contextHelpOverview);
            contextHelpSet.add(contextHelpReferrers);
            contextHelpSet.add(contextHelpChart);
            contextHelpSet.add(contextHelpUrlInput);
            contextHelpSet.add(contextHelpSeInput);
            contextHelpSet.add(contextHelpComparison);
            contextHelpSet.add(ContextHelpFactory.create("se-comparison-data", null));
        }

        return contextHelpSet; 
    }
	
	/**
	 * Index 0 or 1 goes to the chart's selectGroupBy or to the overview's setGroupByIndex; in the
	 * referrers view a warning is shown instead.
	 */
	private void setGroupBy(int groupMode)
	{
		AbstractSectionPanel currentView = viewManager.getCurrentView();
		if (currentView instanceof SearchEngineChartView)
		{
			((SearchEngineChartView)currentView).selectGroupBy(groupMode);
		}
		else if (currentView instanceof SearchEngineOverview)
		{
			((SearchEngineOverview)currentView).setGroupByIndex(groupMode);
		}
		else
		{
			JOptionPane.showMessageDialog(
				UserInterface.GetFrame(), 
				UserInterface.getMessage("action.not.avail.se.view"), 
				UserInterface.getMessage("warning"), JOptionPane.WARNING_MESSAGE);
		}
	}
	
	/**
	 * Casts without checking, so it relies on its callers, the menu items, being enabled only
	 * while the referrers view is current.
	 */
	private void setFullUrlMode(boolean full)
    {
        final ReferrersBySearchEngineView view = (ReferrersBySearchEngineView)viewManager.getCurrentView();
        view.setShowFullUrl(full);        
        addAction(view.getController());
		
    }
	
    /**
     * Opens the references dialog only in the referrers view; other views get a warning, and a
     * null view does nothing.
     */
    private void showReferences()
    {
    	AbstractSectionPanel currentView = viewManager.getCurrentView();
    	if (currentView == null)
    	{
    		return;
    	}
    	if (currentView instanceof ReferrersBySearchEngineView)
    	{
    		((ReferrersBySearchEngineView)currentView).showReferencesDialog();
    	}
    	else
    	{
    		JOptionPane.showMessageDialog(
    				UserInterface.GetFrame(), 
    				UserInterface.getMessage("only.ref.se.view"), 
    				UserInterface.getMessage("warning"), 
    				JOptionPane.WARNING_MESSAGE);
    	}
    }
	
    /**
     * Works only in the overview. It always enables compare mode, and hide picks between showing
     * and hiding the compare data.
     */
    public void toggleCompareData(boolean hide)
    {
    	AbstractSectionPanel currentView = viewManager.getCurrentView();
    	if (!(currentView instanceof SearchEngineOverview))
    	{
    		JOptionPane.showMessageDialog(
    			UserInterface.GetFrame(), 
    			UserInterface.getMessage("show.hide.only.ov"), 
    			UserInterface.getMessage("warning"), 
    			JOptionPane.WARNING_MESSAGE);
    		return;
    	}
    	
    	((SearchEngineOverview)currentView).setCompareMode(true, hide);
    }
    
	@Override
    public Icon getIcon()
    {
    	return IconSet.SEARCH_ENGINES;
    }
    
	@Override
    public String getTitle()
    {
    	return UserInterface.getMessage("report.desc.se");
    }    	    
	
    public void updateOptionsButton(JComponent c, int state)
    {
    	// The options button is visible only for state 1; the panel is revalidated so the flow
    	// layout lays out the buttons again.
    	optionsButton.setVisible(state == 1);
    	buttonPanel.revalidate();
    	
    	// The report topic and the three view topics are all bound to the given component.
    	contextHelpReport.bind(c);
    	contextHelpOverview.bind(c);
    	contextHelpReferrers.bind(c);
    	contextHelpChart.bind(c);
    }
    
	/**
	 * Assumes the chart view is current and that its controller is a Chart; it returns that
	 * chart's series map.
	 */
	@Override
	protected HashMap getExtraParams()
	{
		SearchEngineChartView view = (SearchEngineChartView)viewManager.getCurrentView();
		Chart model = (Chart)view.getController();
		return model.getSeriesMap();
	}
	
	/**
	 * Settings key for the active view index, stored as a string.
	 */
	public static final String ACTIVE_VIEW_INDEX_KEY = "active view index"; 
	
	@Override
	public Hashtable getSettings()
	{
		// Takes the current view's settings table and adds the view index to it.
		int index = viewManager.getSelectedIndex();
		AbstractSectionPanel view = viewManager.getView(index);
		Hashtable settings = view.getViewSettings();
		
		settings.put(ACTIVE_VIEW_INDEX_KEY, Integer.toString(index));		
		return settings;
	}
	
	@Override
	public void applySettings(Hashtable table)
	{
		// The table must hold the index string; without it, parseInt throws NumberFormatException.
		// The view is selected only when it is not already current, and then the view applies the
		// whole table.
		int index = Integer.parseInt((String)table.get(ACTIVE_VIEW_INDEX_KEY));
		if (viewManager.getSelectedIndex() != index)
		{
			viewManager.selectView(index);
		}
	
		AbstractSectionPanel view = viewManager.getView(index);
		view.applyViewSettings(table);
	}
	
	/**
	 * Selects every row of the given search engine list.
	 */
	class SelectAllSesAction extends AbstractAction
	{	
		SearchEngineInputPanel inputPanel;
		
		public SelectAllSesAction(SearchEngineInputPanel inputPanel)
		{
			putValue(Action.SMALL_ICON, IconSet.SELECT_ALL);
			putValue(Action.SHORT_DESCRIPTION, Message.Arg(Application.getResourceBundle(), "select.all"));
			this.inputPanel = inputPanel;
		}
		
		public void actionPerformed(ActionEvent e)
		{
			// The interval runs from the first row to the last visible row.
			inputPanel.getTree().addSelectionInterval( 0, inputPanel.getTree().getRowCount() - 1 );
		}
	}
}
