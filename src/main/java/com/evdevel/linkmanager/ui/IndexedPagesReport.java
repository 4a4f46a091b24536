/*
 * Builds a Swing report panel of indexed pages, per search engine, for a project's target domains
 * and URLs. Two input trees sit in a vertical split pane: target domains on top and search engine
 * names below. Four output views share one combo-box view manager and read the report's state
 * (selected engine IDs, all URL IDs, filtered URL IDs) through its getters. Database changes
 * arrive through dataChanged, or are queued by addPendingEvent and replayed by
 * applyPendingChanges; both collect the trees, models and controllers needing a refresh into a
 * RefreshVector for addActions. activate and deactivate restore and save the divider, active view
 * and selected mode in the project database.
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
import com.evdevel.linkmanager.searchengine.ISearchTargets;
import com.evdevel.linkmanager.ui.view.indexedpages.IndexedPagesOverview;
import com.evdevel.linkmanager.ui.view.indexedpages.IndexedPagesSEOverview;
import com.evdevel.linkmanager.ui.view.indexedpages.IndexedPagesView;
import com.evdevel.linkmanager.ui.view.indexedpages.IndexedPagesView2;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.ui.AbstractUITreeInputPanel;
import com.evdevel.ui.ColorScheme;
import com.evdevel.ui.ComboBoxUIOutputViewManager;
import com.evdevel.ui.DelegatingDatabase;
import com.evdevel.ui.TreeEntry;
import com.evdevel.ui.ToolPanelBase;
import com.evdevel.ui.UIOutputViewManager;
import com.evdevel.ui.contexthelp.ContextHelp;
import com.evdevel.ui.contexthelp.ContextHelpFactory;
import com.evdevel.ui.contexthelp.ContextHelpSet;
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
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * Holds the state the views share: the engine name-to-ID map, the selected engine IDs, every
 * target URL ID and the filtered URL IDs, all rebuilt by the input panels and read back by the
 * views.
 */
public class IndexedPagesReport extends ToolPanelBase
{
    /**
     * Key under which deactivate stores the selected view index and activate reads it back,
     * falling back to the default view index.
     */
    public final static String LAST_ACTIVE_VIEW_KEY = "IndexedPages.LastActiveView";
    /**
     * Key for the selectedMode flag; activate reads it with true as the default when nothing has
     * been stored yet.
     */
    public final static String LAST_SELECTED_MODE_KEY = "IndexedPages.LastSelectedMode";

    // view number that is active by default
    private int activeViewIndex, defaultViewIndex = 0;

    // used to remember the divider location between usages
    private final static String DIVIDER_LOCATION_KEY = "IndexedPages.DividerLocation";
    /**
     * Last divider position read from the database in activate; a value of zero or less means none
     * was stored, so the ratio below is used instead.
     */
    private int dividerLocation; 
    /**
     * Share of the split pane's height given to the target tree when no divider position has been
     * saved.
     */
    private double defaultDividerRatio = 0.5;

    private TargetInputPanel targetPanel; // input tree for the target domains
    private SeInputPanel sePanel; // input tree for the search engines
    /**
     * Holds the preferences and select-all buttons at the right end of the search engine header,
     * packed left with no gaps between them.
     */
    private JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT,0,0));

    /**
     * Changes queued by addPendingEvent and not yet applied; null means nothing is pending, and
     * applyPendingChanges clears it once it has handled them.
     */
    private DatabaseChangeInfo pendingEvent;

    /**
     * View indices follow the order of the addView calls in the constructor: pages, overview,
     * chart, then the search engine overview.
     */
    private UIOutputViewManager viewManager; // indexedpages output views
    /**
     * URL IDs matching the current target selection, set by applyFilter; when the filter yields
     * nothing it holds the same list as urlIds, and it is null after a reset.
     */
    private ArrayList filteredItems = null;

    // URL IDs of all targets, and the IDs of the selected search engines
    private ArrayList urlIds, selectedSes = null;
    /**
     * Maps search engine names to their IDs as strings; SeInputPanel.refresh replaces it, and
     * getSelectedIds looks the selected names up here.
     */
    private Hashtable/*<String key, String value>*/ seByName;
    private JSplitPane splitPane;
    /**
     * Turns the target tree's selection into URL IDs for applyFilter; its label carries this
     * panel's identifier.
     */
    private TargetIDReader report;

    /**
     * Flag the views read and set through the accessors; it is persisted under
     * LAST_SELECTED_MODE_KEY.
     */
    private boolean selectedMode = true;

    // Context help components
    private ContextHelp colsHelp = ContextHelpFactory.create("indexedpages-cols", null );
    private ContextHelp textFilterHelp = ContextHelpFactory.create("indexedpages-textfilter", null );
    /**
     * Built on the first createContextHelp call and returned unchanged on every later call.
     */
    private ContextHelpSet contextHelp; // collection of help instances - built on demand

    // SE Related
    private ContextHelp seReportHelp = ContextHelpFactory.create("se-report", null);
    private ContextHelp seOverviewHelp = ContextHelpFactory.create("se-report-overview", null);
    private ContextHelp seReferrersHelp = ContextHelpFactory.create("se-report-referrers", null);
    private ContextHelp seChartHelp = ContextHelpFactory.create("se-report-chart", null);
    private ContextHelp urlInputHelp = ContextHelpFactory.create("se-urlinput", null);
    private ContextHelp seInputHelp = ContextHelpFactory.create("se-seinput", null);

    private ContextHelp comparisonDateHelp = ContextHelpFactory.create("comparisondateinput", null);

    //Output View Setting key
    public static final int VIEW_PAGES = 0;
    /**
     * These indices match the order of the addView calls in the constructor; resetOverview casts
     * the view at VIEW_OVERVIEW to IndexedPagesOverview, so reordering those calls would break
     * that cast.
     */
    public static final int VIEW_OVERVIEW = 1;
    public static final int VIEW_CHART = 2;
    /**
     * Key that getSettings adds to a view's settings table; its value is the view index written as
     * a decimal string.
     */
    public static final String ACTIVE_VIEW_KEY = "active view index";

    /**
     * Constructor. 
     * 
     * @param project - the owning project
     */
    public IndexedPagesReport(Project project)
    {
        super(project, 9);

        // Registers this panel for the project's load notifications.
        getProject().addProjectLoadListener(this);

        // The input panels are created before the views because each view's constructor receives
        // sePanel.
        targetPanel = new TargetInputPanel(this);
        sePanel = new SeInputPanel(this);

        splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        splitPane.setDividerLocation(0.5);
        splitPane.setResizeWeight(0.5);

        viewManager = new ComboBoxUIOutputViewManager();

        // add view to the output manager
        IndexedPagesView view;
        // Adding the views in this order fixes their indices: 0 pages, 1 overview, 2 chart, 3
        // search engine overview.
        view = new IndexedPagesView(this, viewManager, sePanel);
        viewManager.addView(view);
        
        IndexedPagesOverview cview = new IndexedPagesOverview(this, sePanel, viewManager);
        viewManager.addView(cview);
        
        IndexedPagesView2 chart = new IndexedPagesView2(this,sePanel, viewManager);
        viewManager.addView(chart);
        
        IndexedPagesSEOverview seOverview = new IndexedPagesSEOverview(this, viewManager, sePanel);
        viewManager.addView(seOverview);
        
        // set the models change listeners
        sePanel.addInputChangeListener(cview.getModel());
        // Only the overview and chart models listen to the search engine tree, so only they
        // receive its input change events directly.
        sePanel.addInputChangeListener(chart.getModel());

        // A change in the target tree reaches sePanel.inputChanged, which stores the target
        // selection in the project and queues a refresh of the search engine tree.
        targetPanel.addInputChangeListener(sePanel);
        report = new TargetIDReader(project, "IndexedPages [" + getIdentifier() + "]");
    }

    @Override
    public void clearState()
    {
    }

    @Override
    public void setScale(double scale)
    {
    }
    
    /**
     * Search engine IDs of the selected tree items, set by SeInputPanel.inputSelected; null before
     * any selection and after a reset.
     */
    public ArrayList getSelectedSes()
    {
        return selectedSes;
    }
    
    public ArrayList getSeValues()
    {
        // Builds a new list of engine IDs on each call, so callers get their own list; it is null
        // until the search engine tree has been refreshed once.
        return (seByName == null ? null : seByName.values() == null ? null : new ArrayList(seByName.values()));
    }
    
    public ArrayList getUrlIds()
    {
        // Every URL ID of every target domain, rebuilt by TargetInputPanel.refresh; the list
        // itself is returned, not a copy.
        return urlIds;
    }

    public ArrayList getFilteredItems()
    {
        return filteredItems;
    }

    /**
     * Recomputes filteredItems from the target tree's selection against the given database, then
     * updates the tree's status display.
     */
    public void applyFilter(DelegatingDatabase database) throws SQLite.Exception
    {
        // While the target tree is being rebuilt its selection is not final, so the previous
        // filteredItems is left untouched.
        if(targetPanel.isUpdating())
        	return;

        // A null input means no targets are selected, which leads to the fallback below.
        InputData fid = targetPanel.getInput();
        // filter the link URLs
        if(fid == null)
            filteredItems = null;
        else
        {
            report.setFilter(fid);
            // If the reader returns null or an empty list, the following check substitutes urlIds,
            // so an empty result shows everything; for example, selecting a domain that has no
            // URLs yields every URL ID.
            filteredItems = report.getUrlIds(database);
        }

        // if we filtered everything out, just use all of the link IDs
        if(filteredItems == null || filteredItems.size() == 0)
            filteredItems = urlIds;

        // The status is shown only after filteredItems has its final value.
        targetPanel.showStatus();
        return;
    }

    /** The selected targets as the views read them: with none selected, an input without targets (all). */
    public InputData getCurrentInput()
    {
        InputData input = targetPanel.getInput();
        return input == null ? new InputData() : input;
    }
    
    /** A project loaded while the report is shown: its data is loaded again from the start. */
    @Override
    public void updateContent()
    {
        resetPanel();
    }

    @Override
    public void resetPanel()
    {
        // A RESET change makes dataChanged drop the engine and filter selections and rebuild the
        // target tree from scratch.
        dataChanged( new DatabaseChangeInfo(DatabaseChangeInfo.RESET) );
    }
    
    @Override
    protected JPanel createToolbar()
    {
        // The toolbar, options panel and content all come from the view selected at the moment the
        // base class asks for them.
        return viewManager.getCurrentView().getToolbar();
    }

    @Override
    protected JPanel createOptionsPanel()
    {
        return viewManager.getCurrentView().getOptionsPanel();
    }

    @Override
    protected JPanel createInputPanel()
    {
        // Assembles the input side: the target header and tree in the top half of the split pane,
        // the search engine header, buttons and list in the bottom half.
        JPanel panel = new JPanel(new BorderLayout());

        // build components
        splitPane.setBorder(BorderFactory.createEmptyBorder());
        // A weight of 0.5 shares any extra height equally between the two trees.
        splitPane.setResizeWeight(0.5);
        
        //first from top is target domains
        JPanel p = new JPanel(new BorderLayout());
        // The header comes from the project and is tied to targetPanel.
        p.add( ((Project)getProject()).createTargetDomainsHeaderPanel(targetPanel, null, null), BorderLayout.NORTH);

        //    Add the domain input panel (which holds the domain tree)
        p.add(targetPanel.createTreePanel( IconSet.TARGETS ), BorderLayout.CENTER);

        Project project = (Project)getProject();
        // Right-clicks on the target tree open the project's popup menu.
        targetPanel.getTree().addMouseListener(project.createPopupListener(true));
        splitPane.setTopComponent(p);

        // Context help for URL input is attached to the whole top half.
        attachUrlInputHelp(p);

        //and second from bottom is SE names
        p = new JPanel(new BorderLayout());
        // Header label for the search engine list, with the search engine icon.
        JLabel label = new JLabel(Message.Arg(Application.getResources(), "ses"));
        label.setIcon( DomainIcons.SEARCH_ENGINES );
        final JPanel pp = new JPanel(new BorderLayout());
        pp.add(label, BorderLayout.CENTER);
        
        // Opens the project settings page given by OpenPrefsAction.
        JButton button = new JButton(new OpenPrefsAction());
        button.setMargin(UserInterface.getDefaultInsets());
        button.setBorder(BorderFactory.createCompoundBorder(SingleBevelBorder.CreateRaised(), BorderFactory.createEmptyBorder(2, 2, 2, 2)));
        button.setFocusable(false);
        
        // Selects every row of the search engine tree at once.
        final JButton button2 = new JButton(new SelectAllSesAction(sePanel));
        button2.setBorder(BorderFactory.createCompoundBorder(SingleBevelBorder.CreateRaised(), BorderFactory.createEmptyBorder(2, 2, 2, 2)));
        button2.setMargin(UserInterface.getDefaultInsets());
        button2.setFocusable(false);
        
        label.setBorder(BorderFactory.createCompoundBorder(SingleBevelBorder.CreateRaised(), BorderFactory.createEmptyBorder(2, 2, 2, 2)));
        
        buttonPanel.add(button);
        buttonPanel.add(button2);
        pp.add(buttonPanel, BorderLayout.EAST);

        p.add(pp, BorderLayout.NORTH);

        // add panel
        p.add(sePanel.createRenderedTreePanel(new SEListRenderer(), IconSet.SEARCH_ENGINES), BorderLayout.CENTER);
        
        // SE names have no children, so don't show the expand handles
        sePanel.getTree().setShowsRootHandles(false);

        // The bottom half receives the search engine input help.
        splitPane.setBottomComponent(p);
        attachSeInputHelp(p);

        panel.add(splitPane, BorderLayout.CENTER);
        return panel;
    }
    
    @Override
    protected JComponent createContent()
    {
        return viewManager.getCurrentView().getContent();
    }

    @Override
    protected JPanel createViewSelector()
    {
        // The project's default button is added to the view selector next to the view list.
        viewManager.setExtraButton(getProject().getDefaultButton());
        return viewManager.getSelectorPanel();
    }

   /**
    * Persists the divider position, the selected view index and selectedMode in the project
    * database, then lets the view manager save its own state.
    */
   @Override
   public void deactivate()
   {
       // save the divider location when we go away from the panel
       int loc = splitPane.getDividerLocation();
       // Zero or negative positions are not saved, so activate falls back to the ratio instead of
       // restoring an unusable position.
       if( loc > 0 )
           getProject().getDatabase().putInt(DIVIDER_LOCATION_KEY, splitPane.getDividerLocation() );

       activeViewIndex = viewManager.getSelectedIndex();
       getProject().getDatabase().putInt(LAST_ACTIVE_VIEW_KEY, activeViewIndex);      
       getProject().getDatabase().putBoolean(LAST_SELECTED_MODE_KEY, selectedMode);
       viewManager.saveState(); 
   }

   @Override
   public void activate()
   {
       // With no project open there is no view to load
       if( !isLoaded() )
           return;
       // Reads the saved divider position; 0 when none is stored, which selects the ratio branch.
       dividerLocation = getProject().getDatabase().getInt(DIVIDER_LOCATION_KEY, 0);
       if( dividerLocation > 0 )
          splitPane.setDividerLocation(dividerLocation);
       else
          splitPane.setDividerLocation(defaultDividerRatio);

       // View state is restored and the views updated before the last active view is selected and
       // shown.
       viewManager.restoreState(); 
       viewManager.updateViews(); 
       
       // retrieve what was the last active view
       activeViewIndex = getProject().getDatabase().getInt(LAST_ACTIVE_VIEW_KEY, defaultViewIndex);
       
       // Defaults to true when no mode has been stored.
       selectedMode = getProject().getDatabase().getBoolean(LAST_SELECTED_MODE_KEY, true);
       
       // reactivate that view
       viewManager.selectView(activeViewIndex);
       viewManager.showSelectedView();
   }

   @Override
   public void addPendingEvent(DataListener data)
   {
       // Later changes merge into the pending event unless the new one carries RESET, which
       // replaces it; for example, pending TARGETS followed by VIEW_DATA keeps both, while pending
       // TARGETS followed by RESET keeps only the reset's changes.
       if( pendingEvent != null && !data.hasChange(DatabaseChangeInfo.RESET) )
           pendingEvent.addChanges(data.getChanges());
       else
           pendingEvent = new DatabaseChangeInfo(data.getChanges());
   }

   /**
    * Replays the queued changes the way dataChanged handles one event, but it also rebuilds input
    * trees that report themselves out of date, and it refreshes the view only when its controller
    * is up to date.
    */
   @Override
   public void applyPendingChanges()
    {
        // if we don't have anything selected in the output dropdown list, show the last active view
        if( viewManager.getSelectedIndex() == -1 )
            viewManager.showView(activeViewIndex, false);

       // Set when the pending changes include RESET; that path skips all selection handling below.
       boolean mustZoomOut=false;
       // collect the items that need a refresh because of the pending changes
       Vector itemsToRefresh = new RefreshVector();

       ignoreEvent(pendingEvent);
       if(pendingEvent!=null)
       {
           // Any pending change re-enables all views before deciding what to refresh.
           viewManager.enableAllViews();

           // On RESET the engine and filter selections are cleared and the target tree is queued
           // for a rebuild.
           mustZoomOut = pendingEvent.hasChange(DatabaseChangeInfo.RESET);
           if( mustZoomOut )
           {
               // Tells the overview view to reset its contained control.
               resetOverview();
               
               selectedSes = null;
               filteredItems = null;
               // The target tree and then the current view's controller are queued in this order.
               itemsToRefresh.add( targetPanel );
               // the tree's reload does not hand on: the view loads after it
               itemsToRefresh.add( viewManager.getCurrentView().getController() );
           }
       }
       if(!mustZoomOut)
       {
           // needTargetInputUpdate means the target tree is current and only the project's saved
           // selection must be reapplied; needCatInputUpdate means the same for the engine tree;
           // doneTarget stops the engine step once targets were reapplied.
           boolean needTargetInputUpdate = false, needCatInputUpdate = false, doneTarget = false;
           
           // A stale target tree is rebuilt, and its refresh reapplies the project's saved
           // selection on its own.
           if( !targetPanel.isUpToDate() )
           {
              itemsToRefresh.add( targetPanel );
           }
           else if( pendingEvent != null && pendingEvent.hasChange(DatabaseChangeInfo.TARGETS) )
           {
              itemsToRefresh.add( targetPanel );
           }
           else
           {
              needTargetInputUpdate = true;
           }
           
           // Unlike the target tree, an out-of-date engine tree is not queued here; it is only
           // considered when it is current.
           if( sePanel.isUpToDate() )
           {
                if( pendingEvent != null && pendingEvent.hasChange(DatabaseChangeInfo.SEARCH_ENGINES) )
                {
                   itemsToRefresh.add( sePanel );
                }
                else
                {
                   needCatInputUpdate = true;
                }
           }
           
           if( needTargetInputUpdate )
           {
                // Targets currently saved as selected in the project, to be shown again in the
                // tree.
                DomainParser[] domainurls = (( Project )getProject()).getSelectedTargets();
                // Reapplies the selection only when the tree can select these targets.
                if(targetPanel.canSelect(domainurls))
                {
                    // update the data
                    targetPanel.setListenersEnabled(false);
                    // Listeners are off while selecting so that reapplying the saved targets does
                    // not fire input changes that store the selection and queue another refresh.
                    targetPanel.selectTargets(domainurls);
                    targetPanel.setListenersEnabled(true);

                    // Updates the target panel's controls to match the reapplied selection.
                    targetPanel.updateControls();
                    
                    viewManager.hideInactiveViews();

                    // the view's data depends on the target selection (as in apply)
                    itemsToRefresh.add( viewManager.getCurrentView().getController() );
                    // Marks the target selection as reapplied so the engine selection step below
                    // is skipped.
                    doneTarget = true;
                }
           }
           
           // The engine selection is reapplied only when the targets were not; for example, with
           // both trees current and only VIEW_DATA pending, targets are reselected and this block
           // does not run.
           if( !doneTarget && needCatInputUpdate )
           {
               // do the target categories next
                String[] searchEngineNames = (( Project )getProject()).getSelectedSeNames();
                if( sePanel.canSelectNames(searchEngineNames) )
                {
                   // update the data
                   sePanel.setListenersEnabled(false);
                   // Clearing first deselects any engine missing from the project's saved list.
                   sePanel.clearSelection();
                   // The loop also handles a null name array, leaving the selection empty.
                   for( int i=0; searchEngineNames != null && i<searchEngineNames.length; i++ )
                       sePanel.selectItem( searchEngineNames[i], null );
                   sePanel.setListenersEnabled(true);
                }
           }
           
           // check if we have valid data to show
           if( viewManager.getCurrentView().getModel() == null || viewManager.getCurrentView().getModel().isUpToDate() )
               viewManager.hideInactiveViews();

           // check display data if it needs to be rebuilt
           if(viewManager.getCurrentView().getController().isUpToDate() && pendingEvent != null )
           {
                // The chart view is rebuilt through its controller for VIEW_DATA, MODEL_DATA or
                // CHART_DATA; the other views tell model changes and view changes apart.
                if( viewManager.getCurrentView() instanceof IndexedPagesView2 )
                {
                     if( pendingEvent.hasChange(DatabaseChangeInfo.VIEW_DATA) || pendingEvent.hasChange(DatabaseChangeInfo.MODEL_DATA) || pendingEvent.hasChange(DatabaseChangeInfo.CHART_DATA) )
                         itemsToRefresh.add( viewManager.getCurrentView().getController() );
                }
                else if( pendingEvent.hasChange(DatabaseChangeInfo.MODEL_DATA) )
                {
                    // For a model change the model is queued; when the add reports false, the
                    // controller is queued instead.
                    if( !itemsToRefresh.add( viewManager.getCurrentView().getModel() ) )
                        itemsToRefresh.add( viewManager.getCurrentView().getController() );
                }
                else if( pendingEvent.hasChange(DatabaseChangeInfo.VIEW_DATA) )
                     itemsToRefresh.add( viewManager.getCurrentView().getController() );
                
                viewManager.hideInactiveViews();
           }
       }

       // The current view is re-enabled after the changes have been handled.
       if( !viewManager.getCurrentView().isEnabled2() )
           viewManager.getCurrentView().setEnabled2(true);

       // reset the pending changes now that we've processed them
       if( pendingEvent != null )
           pendingEvent = null;

       // Runs the queued refreshes in the order they were added.
       addActions(itemsToRefresh);
    }


    @Override
    public String getTitle()
    {
        // Title text from the application's resources.
        return Message.Arg( Application.getResources(), "indexed.pages" );
    }

    /**
     * Handles one change event at once: RESET rebuilds the target tree, TARGETS or SEARCH_ENGINES
     * rebuild that tree, otherwise the project's saved selections are reapplied, and the data
     * flags decide how the current view is refreshed.
     */
    @Override
    public void dataChanged(DataListener event)
    {
        if( viewManager.getSelectedIndex() == -1 )
            viewManager.showView(activeViewIndex, false);
           
        // collect the items that need a refresh because of this change
        Vector itemsToRefresh = new RefreshVector();
        boolean mustZoomOut=false;
        
        ignoreEvent(event);
        
        if(event!=null)
        {
            // Any event re-enables all views before deciding what to refresh.
            viewManager.enableAllViews();
            
            // RESET clears the engine and filter selections and queues only the target tree; the
            // selection and view steps below are skipped.
            mustZoomOut = event.hasChange(DatabaseChangeInfo.RESET);
            if( mustZoomOut )
            {
                resetOverview();
                selectedSes = null;
                filteredItems = null;
                // The target tree is queued for a rebuild after a reset.
                itemsToRefresh.add( targetPanel );
                viewManager.hideInactiveViews();
            }
        }
        if(!mustZoomOut)
        {
           boolean needTargetInputUpdate = false, needCatInputUpdate = false;
           
           // A target change rebuilds the target tree instead of reapplying the saved selection; a
           // null event reapplies it.
           if( event != null && event.hasChange(DatabaseChangeInfo.TARGETS) )
           {
              itemsToRefresh.add( targetPanel );
              viewManager.hideInactiveViews();
           }
           else
           {
              needTargetInputUpdate = true;
           }
           // A search engine change rebuilds the engine tree; otherwise the saved engine selection
           // is reapplied below.
           if( event != null && event.hasChange(DatabaseChangeInfo.SEARCH_ENGINES) )
           {
                itemsToRefresh.add( sePanel );
                viewManager.hideInactiveViews();
           }
           else
               needCatInputUpdate = true;

           if( needTargetInputUpdate )
           {
                // Targets saved as selected in the project, reapplied without firing listeners.
                DomainParser[] domainurls = (( Project )getProject()).getSelectedTargets();
                if(targetPanel.canSelect(domainurls))
                {
                    // update the data
                    targetPanel.setListenersEnabled(false);
                    targetPanel.selectTargets(domainurls);
                    targetPanel.setListenersEnabled(true);

                    viewManager.hideInactiveViews();

                    // After the targets are reapplied the SE panel is refreshed too, since what it
                    // shows follows the target selection, and so is the view's data.
                    itemsToRefresh.add( sePanel );
                    itemsToRefresh.add( viewManager.getCurrentView().getController() );
                    viewManager.hideInactiveViews();
                }
           }
           
           if( needCatInputUpdate )
           {
               // do the target categories next
                String[] searchEngineNames = (( Project )getProject()).getSelectedSeNames();
                // Unlike applyPendingChanges, the engine selection is reapplied here even when the
                // targets were reapplied too.
                if( sePanel.canSelectNames(searchEngineNames) )
                {
                   // update the data
                   sePanel.setListenersEnabled(false);
                   sePanel.clearSelection();
                   for( int i=0; searchEngineNames != null && i<searchEngineNames.length; i++ )
                       sePanel.selectItem( searchEngineNames[i], null );
                   sePanel.setListenersEnabled(true);                  
                }
           }

           // check display data if it needs to be rebuilt 
            if(event!=null)
            {
                // Same rebuild rules as in applyPendingChanges, but without first checking whether
                // the controller is up to date.
                if( viewManager.getCurrentView() instanceof IndexedPagesView2 )
                {
                     if( event.hasChange(DatabaseChangeInfo.VIEW_DATA) || event.hasChange(DatabaseChangeInfo.MODEL_DATA) || event.hasChange(DatabaseChangeInfo.CHART_DATA) )
                         itemsToRefresh.add( viewManager.getCurrentView().getController() );
                }
                else if( event.hasChange(DatabaseChangeInfo.MODEL_DATA) )
                {
                    if( !itemsToRefresh.add( viewManager.getCurrentView().getModel() ) )
                        itemsToRefresh.add( viewManager.getCurrentView().getController() );
                }
                else if( event.hasChange(DatabaseChangeInfo.VIEW_DATA) )
                     itemsToRefresh.add( viewManager.getCurrentView().getController() );
                
                viewManager.hideInactiveViews();
                
                // Icon repaint for the targets and the current view
                if( event.hasChange(DatabaseChangeInfo.ICONS) )
                    SwingUtilities.invokeLater(new Runnable() 
                    {
                        public void run()
                        {
                            // The repaint is posted with invokeLater, so it runs on the event
                            // dispatch thread after the current work there.
                            targetPanel.getTree().repaint();
                            viewManager.getCurrentView().getMainComponent().repaint();
                        }
                    });
            }
        }
        
        if( !viewManager.getCurrentView().isEnabled2() )
            viewManager.getCurrentView().setEnabled2(true);
            
        // Hands the collected refreshes to the base class.
        addActions(itemsToRefresh);
    }

    private void ignoreEvent(DataListener event)
    {
    }

     /**
      * Relies on the view at VIEW_OVERVIEW being the IndexedPagesOverview added second in the
      * constructor.
      */
     private void resetOverview()
     {
         // we make sure that the view knows to reset its contained control
         ((IndexedPagesOverview)viewManager.getView(IndexedPagesReport.VIEW_OVERVIEW)).resetState();
     }

    public boolean getSelectedMode(){
        return selectedMode;
    }
    
    public void setSelectedMode(boolean selectedMode)
    {
        this.selectedMode = selectedMode;
    }
    
    /**
     * Attaches the search engine input help to the given component.
     */
    public void attachSeInputHelp(JComponent comp)
    {
        seInputHelp.attach(comp);
    }
    
    public void attachUrlInputHelp(JComponent comp)
    {
       urlInputHelp.attach(comp);
    }
    
    public void attachExtraHelp(JComponent comp)
    {
    }
    
    public void attachComparisonDateHelp(JComponent comp)
    {
        comparisonDateHelp.attach(comp);
    }

    @Override
    public ContextHelpSet createContextHelp()
    {
        // The help set is built once; later calls return the same instance.
        if(contextHelp != null)
           return contextHelp;
        contextHelp = new ContextHelpSet();
        contextHelp.add(
            colsHelp);
        contextHelp.add(
            ContextHelpFactory.create("indexedpages", null));
        contextHelp.add(
            ContextHelpFactory.create("indexedpages-inputs", null));
        contextHelp.add(
            colsHelp);
        contextHelp.add(
            textFilterHelp);
        return contextHelp;
    }

    @Override
    public Icon getIcon()
    {
        return IconSet.INDEXED_PAGES;
    }

    @Override
    public String getDescription()
    {
        return UserInterface.getString("indexed.pages.desc"); 
    }

    /**
     * Attaches the report, overview, referrers and chart help to the same component, after
     * revalidating the button panel.
     */
    public void attachSeReportHelp(JComponent comp, int index)
    {
        buttonPanel.revalidate();
        seReportHelp.attach(comp);
        seOverviewHelp.attach(comp);
        seReferrersHelp.attach(comp);
        seChartHelp.attach(comp);
    }
    
    @Override
    protected HashMap getExtraParams()
    {
        // Expects the chart view to be current: with another view selected, the casts throw
        // ClassCastException.
        return ((Chart)((IndexedPagesView2)viewManager.getCurrentView()).getController()).getParams();
    }

    /**
     * Returns the settings of the active view together with the index
     * of that view, so that the same view can be activated again when
     * the settings are applied.
     */
    @Override
    public Hashtable getSettings()
    {
        // The index is written as a string, so view 2 gives "2" under ACTIVE_VIEW_KEY in the
        // returned table.
        int active = viewManager.getSelectedIndex();
        Hashtable current = viewManager.getView(active).getSettings();
        current.put(ACTIVE_VIEW_KEY, Integer.toString(active));
        return current;
    }
    
    @Override
    public void applySettings(Hashtable input)
    {
        // A table without ACTIVE_VIEW_KEY makes parseInt throw NumberFormatException before any
        // view changes.
        int active = Integer.parseInt((String) input.get(ACTIVE_VIEW_KEY));
        
        // first activate the view that the settings belong to, then apply them
        if( viewManager.getSelectedIndex() != active )
            viewManager.selectView( active );
        viewManager.getView(active).applySettings(input);
    }

    
    /**
     * Toolbar action that selects every engine in the given search engine tree.
     */
    class SelectAllSesAction extends AbstractAction
    {
        SeInputPanel sePanel;
        public SelectAllSesAction(SeInputPanel sePanel)
        {
            putValue("SmallIcon", IconSet.SELECT_ALL);
            putValue("ShortDescription", Message.Arg(Application.getResources(), "select.all"));
            this.sePanel = sePanel;
        }

        public void actionPerformed(ActionEvent e)
        {
            // Selects from the first row to the last row the tree currently shows.
            sePanel.getTree().addSelectionInterval(0, sePanel.getTree().getRowCount()-1);
        }
    }
    
    class OpenPrefsAction extends AbstractAction
    {
        public OpenPrefsAction()
        {
            // Icon loaded from the class path through the system class loader.
            putValue("SmallIcon", new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/pick.png")));
            putValue("ShortDescription", Message.Arg(Application.getResources(), "configure"));
        }

        /**
         * Opens the project settings on page 1.
         */
        public void actionPerformed(ActionEvent e)
        {
            ((Project)getProject()).showProjectSettings(1);
        }
    }

    /**
     * One panel instance draws every cell, so each call sets the icon, text, colours and enabled
     * state again.
     */
    private class SEListRenderer extends SEItemPanel implements TreeCellRenderer
    {
        private final Color kSelectedForeGround = ColorScheme.getSelectedForeground();
        private final Color kSelectedBackGround = ColorScheme.getSelectedBackground();
        private final Color kNormalBackGround = ColorScheme.getNormalBackground();
        private final Color kNormalForeGround = ColorScheme.getNormalForeground();

        public Component getTreeCellRendererComponent
        (
            JTree tree,
            Object value,
            boolean isSelected,
            boolean expanded,
            boolean leaf,
            int row,
            boolean hasFocus
        )
        {
            setOpaque(true);
            ISearchEngine e;
            // A null node value draws nothing.
            if (value == null)
                return null;
            String seName = value.toString();
            // The node's text is the engine name, and the icon and display name come from the
            // engine found for it.
            e = Application.GetSearchEngineManager().getEngine(seName);
            if (e != null)
            {
                setIcon(e.GetImage(seName));
                setText(e.GetDisplayName(seName));
            }
            else
            {
                setIcon(null); //unknown SEs wont have icons
                setText(seName);
            }
            
            // The label's background and foreground show the selection.
            if( isSelected )
            {
                setTextColor( kSelectedForeGround );
                setSelectionColor( kSelectedBackGround );
            }
            else
            {
              setTextColor( kNormalForeGround );
              setSelectionColor( kNormalBackGround );
            }
            
            // Engines that do not implement ISearchTargets are drawn disabled; an unknown name
            // also gives a null engine, which fails instanceof and is drawn disabled.
            if( !(e instanceof ISearchTargets) )
                setEnabled(false);
            else
                setEnabled(true);
                
            return this;
        }
    }
    
    /**
     * Shows an icon label at the left and a text label in the centre, both opaque on a white
     * background until the renderer recolours them.
     */
    class SEItemPanel extends JPanel
    {
        private final JLabel mLabel = new JLabel();
        private final JLabel mIconLabel = new JLabel();
        
        // constructor
        SEItemPanel()
        {
            setLayout( new BorderLayout() );
            mLabel.setOpaque(true);
            add("Center", mLabel );
            add("West", mIconLabel );
            mLabel.setBackground(Color.WHITE);
            mIconLabel.setBackground(Color.WHITE);
            mIconLabel.setOpaque(true);
        }

        public void setText(String text)
        {
            // A leading space separates the text from the icon.
            mLabel.setText( " " + text );
        }
        
        public JLabel getLabel()
        {
            return mLabel;
        }

        public void setSelectionColor(Color color)
        {
            mLabel.setBackground(color);
        }
        
        public void setTextColor(Color color)
        {
            mLabel.setForeground(color);
        }
        
        public void setIcon(ImageIcon icon)
        {
            mIconLabel.setIcon(icon);
        }

        /**
         * Greys out both labels; the panel's own enabled state is left unchanged because super is
         * not called.
         */
        @Override
        public void setEnabled(boolean enabled)
        {
            mLabel.setEnabled( enabled );
            mIconLabel.setEnabled( enabled );
        }
    }
    
    // input tree for the search engines
    class SeInputPanel extends AbstractUITreeInputPanel 
        implements InputChangeListener
    {
        // constructor
        public SeInputPanel(ToolPanelBase parentPanel)
        {
            // The parent panel is handed to the base tree panel.
            super(parentPanel);

            // puts a helpful description if no tree is available
            setEmptyText(Message.Arg( Application.getResources(), "se.not.found" ));
        }

        /**
         * Writes the engine tree's selection into the project: first the count, then each item
         * name at its position. Only paths of length 2 (root plus item) store a name; for example,
         * selecting engines A and B stores a count of 2, then A at 0 and B at 1. No selection
         * clears the project's list.
         */
        @Override
        public void storeSelection(InputData fid)
        {
            TreePath[] nodes = sePanel.getTree().getSelectionPaths();

            if( nodes == null  )
            {
                ( (Project ) getProject() ).clearSelectedSes();
                return;
            }

            ( (Project ) getProject() ).setSelectedSeCount(nodes.length);
            for(int i = 0; i < nodes.length; i++)
            {
                Object[] path = nodes[i].getPath();
                if(path.length == 2)
                    ( (Project ) getProject() ).setSelectedSe(path[1].toString(), i);
            }
        }

        @Override
        public void inputSelected(InputData fId)
        {
            // Engine IDs are worked out from the selection before the selection is persisted.
            IndexedPagesReport.this.selectedSes = getSelectedIds(fId);
            storeSelection( fId );
        }


        /**
         * Queues a refresh of this engine tree only.
         */
        public void apply()
        {
            Vector itemsToRefresh = new RefreshVector();
            itemsToRefresh.add( this );
            IndexedPagesReport.this.addActions(itemsToRefresh);        
        }

        @Override
        public String getInputName()
        {
            return null;
        }

        @Override
        public String getDescription()
        {
            return "IndexedPagesInputPanel";
        }

        @Override
        public void refresh()
        {
            // get all SE names
            IndexedPagesReport.this.seByName = (( Project )getProject()).getSearchEngineIdsByName();
            final Vector names = new Vector();
            for(Iterator i = seByName.keySet().iterator(); i.hasNext();)
                names.add((String) i.next());

            Collections.sort(names);

            // now build the GUI on the AWT events thread
            SwingUtilities.invokeLater( new Runnable()
            {
                public void run()
                {
                    // Listeners are off while the tree is cleared, refilled and reselected, so
                    // those steps fire no input change events.
                    setListenersEnabled(false);

                    clearTree();
                    // add the names to the tree
                    for(Iterator i = names.iterator(); i.hasNext();)
                    {
                        // A null collection adds the name with no child items.
                        Collection addElements = null;
                        addItem( (String)i.next(), addElements, Color.black );
                    }
                    finishTree();

                    // make sure that the tree shows the SE that were previously selected
                    String[] searchEngineNames = (( Project )getProject()).getSelectedSeNames();
                    // Reselects the project's saved engines after the rebuild, when the tree can
                    // select those names.
                    if( canSelectNames(searchEngineNames) )
                    {
                       clearSelection();
                       for( int i=0; searchEngineNames != null && i<searchEngineNames.length; i++ )
                           selectItem( searchEngineNames[i], null );
                    }

                    setListenersEnabled(true);

                    // Controls and view visibility are updated only after listeners are back on.
                    updateControls();
                    
                    viewManager.hideInactiveViews();
                }
            });
        }

        /**
         * Maps each selected name to its ID through seByName; a name absent from the map adds a
         * null entry, and a null input returns null.
         */
        public ArrayList getSelectedIds(InputData fId)
        {
            if( fId == null )
                 return null;

            Set selectedSeNames = fId.getSelection();
            ArrayList idsOnly = new ArrayList();

            for(Iterator i2 = selectedSeNames.iterator(); i2.hasNext();)
                idsOnly.add( (String) seByName.get( (String) i2.next() ) );

            return idsOnly;
        }

        @Override
        public AbstractResultSet getResultSet()
        {
            return null;
        }

        /**
         * A target selection change is first stored in the project, then this engine tree is
         * queued for a refresh.
         */
        public void inputChanged(InputChangedEvent e)
        {
            targetPanel.storeSelection(e.GetInput());
            apply();
        }

        @Override
        public JulianDay getStartDay()
        {
            return null;
        }

        @Override
        public JulianDay getEndDay()
        {
            return null;
        }

        @Override
        public int getCount()
        {
            return -1;
        }

        @Override
        public int getStatus()
        {
            return 1;
        }

        @Override
        public void reset()
        {
        }
    }

    // input tree for the target domains and their URLs
    class TargetInputPanel extends AbstractUITreeInputPanel
    {
        /**
         * Domain and URL results from the project's storage, replaced on each refresh.
         */
        private TargetDomainResultSet domainResults;
        private TargetURLResultSet urlResults;
        
        // constructor
        public TargetInputPanel(ToolPanelBase parentPanel)
        {
            super(parentPanel);
            
            // puts a helpful description if no tree is available
            setEmptyText(Message.Arg( Application.getResources(), "targets.not.available" ));
        }

        /**
         * Saves the target tree's selection in the project: a path of 3 or more elements stores
         * the URL (third element) with its domain (second), and a path of 2 stores the domain with
         * a null URL. For example, root/D/U is stored as (U, D, i) and root/D as (null, D, i).
         */
        @Override
        public void storeSelection(InputData fid)
        {
            TreePath[] nodes = targetPanel.getTree().getSelectionPaths();

            if( nodes == null  )
            {
                ( (Project ) getProject() ).clearSelectedTargets();
                return;
            }

            ( (Project ) getProject() ).setSelectedTargetCount(nodes.length);
            for(int i = 0; i < nodes.length; i++)
            {
                Object[] path = nodes[i].getPath();
                if(path.length >= 3)
                    ( (Project ) getProject() ).setSelectedTarget(path[2].toString(), path[1].toString(), i);
                else if(path.length == 2)
                    ( (Project ) getProject() ).setSelectedTarget(null, path[1].toString(), i);
            }
        }

        /**
         * A target change queues this tree and the current view's controller, in that order.
         */
        public void apply()
        {
            Vector itemsToRefresh = new RefreshVector();
            itemsToRefresh.add( this );
            itemsToRefresh.add( viewManager.getCurrentView().getController() );
            IndexedPagesReport.this.addActions(itemsToRefresh);
        }

        @Override
        public String getInputName()
        {
            return null;
        }

        @Override
        public String getDescription()
        {
            return "IndexedPagesTargetInputPanel";
        }

        @Override
        public void refresh()
        {
            // Both result sets are reloaded from storage before anything is derived from them.
            domainResults = ( (Project ) getProject() ).getStorage().refreshTargetDomains(this);
            urlResults = ( (Project ) getProject() ).getStorage().refreshTargetUrls(this);
            // urlIds is rebuilt from scratch: each domain's URL IDs are looked up by domain ID and
            // appended, and domains without URLs add nothing.
            urlIds = new ArrayList();
            Collection domainValues = domainResults.GetValues();
            for(Iterator i = domainValues.iterator(); i.hasNext();)
            {
                TargetDomain domain = (TargetDomain) i.next();
                ArrayList domainIDs = urlResults.GetURLIDsByDomainID(domain.GetID());
                if(domainIDs != null)
                    urlIds.addAll( domainIDs );
            }

            Collection domains = domainResults.GetValues();
            // A copy of the domains is sorted; a null collection leaves the tree empty.
            Vector urlValues = ( domains != null ? new Vector(domains) : new Vector() );
            // The sort order comes from the database setting TargetsSortType, 0 when absent, as
            // read by DomainComparator.
            Collections.sort( urlValues, new DomainComparator(getProject().getDatabase().getInt("TargetsSortType", 0)) );
            final Vector entries = new Vector();

            for(int i = 0; i < urlValues.size(); i++)
            {
                TargetDomain domain = (TargetDomain)urlValues.elementAt(i);

                // A domain without an ID ends the refresh before the tree rebuild is posted, so
                // the tree keeps its old contents while urlIds has already been rebuilt.
                if(domain.GetID() == null)
                {
                    AbstractApplication.log(Level.INFO, "Failed to retrieve target domain ID for domain '" + domain + "'");
                    return;
                }

                Collection urls = urlResults.GetSecondaryKeys(domain.GetID());
                if(urls != null)
                {
                    Vector urlValues1 = new Vector(urls);
                    // URLs within a domain are sorted in natural order; a domain without URLs gets
                    // an empty child list.
                    Collections.sort( urlValues1 );
                    entries.add( new TreeEntry(domain.GetDomain(), urlValues1, domain.GetColor()) );
                }
                else
                    entries.add( new TreeEntry(domain.GetDomain(), new Vector(), domain.GetColor()) );
            }

            // now build the GUI on the AWT events thread
            SwingUtilities.invokeLater(new Runnable()
                {
                public void run()
                {
                    // Listeners are off during the rebuild and while the saved targets are
                    // reselected, so none of it fires input changes.
                    setListenersEnabled(false);
                    clearTree();
                    for(int i = 0; i < entries.size(); i++)
                        addEntry( (TreeEntry)entries.get(i) );
                    finishTree();

                    DomainParser[] domainurls = (( Project )getProject()).getSelectedTargets();
                    // The project's saved targets are selected again only when the new tree can
                    // select them.
                    if(canSelect(domainurls))
                        selectTargets(domainurls);

                    setListenersEnabled(true);

                    updateControls();
                }
            });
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
        public JulianDay getEndDay()
        {
            return null;
        }

        @Override
        public int getCount()
        {
            return -1;
        }

        @Override
        public int getStatus()
        {
            return 1;
        }

        @Override
        public void reset()
        {
        }

        @Override
        public void inputSelected(InputData fId)
        {
        }
    }
}
