package com.evdevel.linkmanager.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.event.DataListener;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.LicenseManager;
import com.evdevel.linkmanager.db.DomainComparator;
import com.evdevel.linkmanager.db.LinkTextArray;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetDomainResultSet;
import com.evdevel.linkmanager.db.TargetURLResultSet;
import com.evdevel.linkmanager.event.DatabaseChangeInfo;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.project.ProjectStorage;
import com.evdevel.linkmanager.project.TargetIDReader;
import com.evdevel.linkmanager.ui.view.linktext.LinkTextChartView;
import com.evdevel.linkmanager.ui.view.linktext.LinkTextOverviewView;
import com.evdevel.linkmanager.ui.view.linktext.LinkTextTreeView;
import com.evdevel.linkmanager.ui.view.linktext.LinkTextView;
import com.evdevel.data.DataRangeFilter;
import com.evdevel.data.InputData;
import com.evdevel.project.AbstractProject;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.ui.AbstractSectionPanel;
import com.evdevel.ui.AbstractUITreeInputPanel;
import com.evdevel.ui.ActionCategory;
import com.evdevel.ui.ComboBoxUIOutputViewManager;
import com.evdevel.ui.DelegatingDatabase;
import com.evdevel.ui.ProgressTracker;
import com.evdevel.ui.TreeEntry;
import com.evdevel.ui.ToolPanelBase;
import com.evdevel.ui.UIOutputViewManager;
import com.evdevel.ui.contexthelp.ContextHelp;
import com.evdevel.ui.contexthelp.ContextHelpFactory;
import com.evdevel.ui.contexthelp.ContextHelpSet;
import com.evdevel.ui.quickaction.QuickActionsPanel;
import com.evdevel.ui.util.IconSet;
import com.evdevel.util.DomainParser;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.RefreshVector;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

/**
 * Report panel showing the link texts of the selected targets.
 */
public class LinkTextReport extends ToolPanelBase {

  /**
   * The views are added in a fixed order: tree, overview, chart 0, chart 1. Saved projects store a
   * view's position in this list, so reordering it changes which view a saved project reopens.
   */
  public LinkTextReport(AbstractProject project) {
    super(project, 5);

    // Listeners
    getProject().addListener(this);

    // The input panel must exist before the views are built, because each view receives it.
    inputPanel = new LinkTextInputPanel(this);

    viewManager = new ComboBoxUIOutputViewManager();
    viewManager.addView(new LinkTextTreeView(this, viewManager, inputPanel));
    viewManager.addView(new LinkTextOverviewView(this, viewManager, inputPanel));
    viewManager.addView(
        new LinkTextChartView(this, viewManager, inputPanel, 0));
    viewManager.addView(
        new LinkTextChartView(this, viewManager, inputPanel, 1));


    // The reader's name includes the instance id, so each open report gets its own reader name.
    linkTextHistory = new TargetIDReader((Project) project, "LinkTextReport [" + getIdentifier() + "]");
  }

  
  @Override
  public void setScale(double factor) {
  }


  /** Refreshes the filters of the views that are done */
  @Override
  public void clearState() {
    // Only views that report done have their filters refreshed; the others are left as they are.
    for (int i = 0; i < viewManager.getViewCount(); i++) {
      LinkTextView view = ((LinkTextView) viewManager.getView(i));

      if (view.isDone())
        view.refreshFilters();
    }
  }

  /** Returns the current view's header panel */
  @Override
  protected JPanel createLeftPanel() {
    return viewManager.getCurrentView().createHeaderPanel();
  }

  /** Returns the current view's side panel */
  @Override
  protected JPanel createRightPanel() {
    return viewManager.getCurrentView().createSidePanel();
  }

  /** Returns a JPanel containing the input panel, the target header and the quick actions */
  @Override
  protected JPanel createTopPanel() {
    JPanel result = new JPanel(new BorderLayout());

    // Create input panel
    result.add(inputPanel.createPanel(IconSet.TARGETS_ICON),
        "Center");
    
    Project project = (Project) getProject();
    inputPanel.getTree().addMouseListener(project.createPopupListener(true));
    result.add(((Project)getProject()).createTargetDomainsHeaderPanel(inputPanel, null, null),
            "North");

    quickActionsPanel = new QuickActionsPanel();
    ActionCategory categ = new ActionCategory(UserInterface.getMessage("items"));
    categ.addAction(new ProgressTracker( UserInterface.getMessage("show.se.reference"), UserInterface.getMessage("show.se.reference"), IconSet.SE_REFERENCE_ICON) {
        @Override
        public boolean execute() {
            showSeReference();
            return false;
        }
    });

    quickActionsPanel.AddCategory(categ);

    result.add(quickActionsPanel, BorderLayout.SOUTH);
    return result;
  }

  /** Returns a JComponent containing the current view's report */
  @Override
  protected JComponent createCenterComponent() {
    return viewManager.getCurrentView().getFirstComponent();
  }
  
  /** Returns the panel built by the view manager */
  @Override
  protected JPanel createBottomPanel() {
    viewManager.setDefaultButton(getProject().getDefaultButton());
    return viewManager.buildMainPanel();
  }
  
  /** A change while the report is shown is applied at once (handleDataEvent) */
  @Override
  public void onDatabaseChanged(DataListener e1) {
    handleDataEvent(e1);
  }

  /** A change while the report is hidden is kept (onDataChanged) until it is shown */
  @Override
  public void queueEvent(DataListener e1) {
    onDataChanged(e1);
  }

  /** Accumulates database change events until the report is refreshed */
  @Override
  public void onDataChanged(DataListener e1) {

    // A new event is merged into the pending one unless there is no pending event or the new one
    // carries ALL_DATA. In that case the earlier changes are dropped, because a full reload covers
    // them.
    if (pendingEvent != null && !e1.contains(DatabaseChangeInfo.ALL_DATA)) {

      pendingEvent.addChanges(e1.getChanges());
    } else {
      // start a new pending event
      pendingEvent = new DatabaseChangeInfo(e1.getChanges());
    }
  }

  /** Applies the pending database changes to the input panel and the views */
  @Override
  public void applyPendingChanges() {
    // With no view selected, the last active view is shown again, so the getCurrentView() calls
    // below have a view to work on.
    if (viewManager.getSelectedIndex() == -1)
       viewManager.showView(lastActiveView, false);

    // synchronize storage flags with the changes applied to the database
    updateStorageFlags(pendingEvent);

    // broadcast the changes
    notifyViews(pendingEvent);

    // repaint components affected by the database events
    RefreshVector actions = new RefreshVector();
    boolean refreshAll = false;

    // When no event was accumulated, the selection sync and the done checks below still run.
    if (pendingEvent != null) {
      viewManager.enableAllViews();

      refreshAll = pendingEvent.contains(DatabaseChangeInfo.ALL_DATA);

      // cache should be cleared after the database contents were updated
      if (refreshAll) {
        // On ALL_DATA every view reloads its data, and the cached URL ids are dropped with them.
        clearViewCaches();

        filteredLinkTexts = null;

        actions.add(inputPanel);
      }
    }

    // update the individual action items
    if (!refreshAll) {
      boolean enableInputRefresh = true;
      boolean enableModelRefresh = true;
      boolean enableControllerRefresh = true;

      // determine if the table tree needs filtering
      if (!inputPanel.isDone() || pendingEvent != null && pendingEvent.contains(DatabaseChangeInfo.TARGET_DOMAINS)) {
        // The input panel is refreshed when it has not finished or the target domains changed. The
        // selection sync is then skipped, because refresh() re-selects the project's URLs itself
        // after rebuilding the tree.
        actions.add(inputPanel);

        enableInputRefresh = false;
      }

      // determine if all panel's components need refresh
      if (enableInputRefresh) {
        // sync-up the internal structure before updating the components
        DomainParser[] uiUrls = ((Project) getProject()).getTargetUrls();

        if (inputPanel.selectionDiffers(uiUrls)) {
          // Selection events are off while the project's URLs are selected programmatically, so
          // the selection is not echoed back. A single notification is sent once all of them are
          // selected.
          inputPanel.setSelectionEventsEnabled(false);
          inputPanel.selectUrls(uiUrls);
          inputPanel.setSelectionEventsEnabled(true);
          inputPanel.notifySelectionChanged();
          viewManager.hideInactiveViews();

          enableModelRefresh = false;
        }
      }
      // determine if the component must be refreshed before filtering
      if (viewManager.getCurrentView().getModel().isDone() && pendingEvent != null
          && pendingEvent.contains(DatabaseChangeInfo.LINK_DATA)) {
        // The model is queued again only if it has finished loading and link data changed.
        actions.add(viewManager.getCurrentView().getModel());
        viewManager.hideInactiveViews();
      }

      // determine if the components must be filtered or not
      if (viewManager.getCurrentView().getController().isDone()) {
        if (pendingEvent != null && (pendingEvent.contains(DatabaseChangeInfo.LINK_FILTER)
            || pendingEvent.contains(DatabaseChangeInfo.URL_FILTER) || pendingEvent.contains(DatabaseChangeInfo.DATE_FILTER))) {

          // The controller re-runs only for link, URL or date filter changes.
          actions.add(viewManager.getCurrentView().getController());
          viewManager.hideInactiveViews();
        } else {
          enableControllerRefresh = false;
        }
      }
    }

    // make sure that an eventual pending event does not trigger refresh more than once
    if (pendingEvent != null)
      pendingEvent = null;

    // When no event was pending, enableAllViews() was not called, so the current view is enabled
    // here.
    if (!viewManager.getCurrentView().isViewEnabled())
      viewManager.getCurrentView().setViewEnabled(true);

    addActions(actions);
  }

  @Override
  public void refreshAll() {
    // A full refresh goes through handleDataEvent with ALL_DATA, which reloads every view and
    // queues the input panel.
    handleDataEvent(new DatabaseChangeInfo(DatabaseChangeInfo.ALL_DATA));
  }

  /**
   * Every view is reloaded, not just the current one.
   */
  private void clearViewCaches() {
    for (int i = 0; i < viewManager.getViewCount(); i++) {
      ((LinkTextView) viewManager.getView(i)).reloadData();
    }
  }

  /** Applies a database change event immediately */
  @Override
  public void handleDataEvent(DataListener e1) {
    // Unlike applyPendingChanges, this applies the event at once and does not merge it with
    // pending events.
    if (viewManager.getSelectedIndex() == -1)
       viewManager.showView(lastActiveView, false);

    RefreshVector actions = new RefreshVector();
    boolean refreshAll = false;

    // broadcast the changes
    notifyViews(e1);

    if (e1 != null) {  
      updateStorageFlags(e1);
      
      viewManager.enableAllViews();

      refreshAll = e1.contains(DatabaseChangeInfo.ALL_DATA);

      // cache should be cleared after the database contents were updated
      if (refreshAll) {
        clearViewCaches();

        filteredLinkTexts = null;
        
        actions.add(inputPanel);
      }
    }

    // update the individual action items
    if (!refreshAll) {
      boolean enableInputRefresh = true;
      boolean enableModelRefresh = true;
      boolean enableControllerRefresh = true;

      // determine if the table tree needs filtering
      if (e1 != null && e1.contains(DatabaseChangeInfo.TARGET_DOMAINS)) {
        // A target domain change always queues the input panel, whether or not it has finished.
        actions.add(inputPanel);

        enableInputRefresh = false;
      }

      // determine if all panel's components need refresh
      if (enableInputRefresh) {
        // sync-up the internal structure before updating the components
        DomainParser[] uiUrls = ((Project) getProject()).getTargetUrls();

        if (inputPanel.selectionDiffers(uiUrls)) {
          inputPanel.setSelectionEventsEnabled(false);
          inputPanel.selectUrls(uiUrls);
          inputPanel.setSelectionEventsEnabled(true);
          inputPanel.notifySelectionChanged();
          viewManager.hideInactiveViews();

          enableModelRefresh = false;
        }
      }

      // determine if the component must be refreshed before filtering
      if (e1 != null && (e1.contains(DatabaseChangeInfo.LINK_DATA))) {
        actions.add(viewManager.getCurrentView().getModel());
        viewManager.hideInactiveViews();
      }

      // determine if the components must be filtered or not
      if (e1 != null && (e1.contains(DatabaseChangeInfo.LINK_FILTER)
          || e1.contains(DatabaseChangeInfo.URL_FILTER) || e1.contains(DatabaseChangeInfo.DATE_FILTER))) {
        // The current view's controller re-runs only when a link, URL or date filter changed.
        actions.add(viewManager.getCurrentView().getController());
        viewManager.hideInactiveViews();
      } else {
        enableControllerRefresh = false;
      }
      
      if (e1 != null && e1.contains(DatabaseChangeInfo.TARGET_COLORS)) {
          // invokeLater runs the tree repaint on the Swing event thread. The current controller is
          // queued as well.
          SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                  inputPanel.getTree().repaint();
              }
          });
          actions.add(viewManager.getCurrentView().getController());
      }
    }

    if (!viewManager.getCurrentView().isViewEnabled())
      viewManager.getCurrentView().setViewEnabled(true);

    addActions(actions);
  }
  
  /** Returns the report's name */
  @Override
  public String getReportName() {
    return Message.Arg(Application.getMessageBundle(), "link.text");
  }  
  
  /** Loads the report settings from the project storage */
  @Override
  public void loadSettings() {
    // Chart period and cached link text arrays are reset and are not read from storage. The
    // display filter defaults to 0.
    viewManager.clearSelection();

    linkTextArrays = null;

    chartPeriodIndex = 0;

    int displayIndex = getProject().getDatabase().getInt(displayFilterKey, 0);

    displayFilterIndex  = displayIndex;

    loadFilterSettings();
    
    viewManager.resetAllViews();

    // saveSettings can store -1 when no view was selected, so negative values fall back to
    // DEFAULT_INDEX.
    int setForwarding = getProject().getDatabase().getInt(LAST_ACTIVE_VIEW_KEY, DEFAULT_INDEX);

    if (setForwarding < 0)
       setForwarding = DEFAULT_INDEX;

    lastActiveView = setForwarding;

    // Marked initialized only after all settings are loaded.
    viewManager.markInitialized();
  }

  /**
   * Retrieves the filter settings from the project database.
   */
  private void loadFilterSettings() {

    // These defaults (-100 and 0) match the field initializers.
    setRankFilterIndex(getProject().getDatabase().getInt(rankFilterKey, -100));
    setRankChangeFilterIndex(getProject().getDatabase().getInt(rankChangeFilterKey, 0));

  }

  /** Stores preference setting values */
  @Override
  public void saveSettings() {
    // Views push their state before the filter indexes are written.
    viewManager.updateAllViews();
    
    saveFilterSettings();

    getProject().getDatabase().putInt(displayFilterKey, displayFilterIndex);

    // This may store -1; loadSettings maps negative values back to DEFAULT_INDEX.
    getProject().getDatabase().putInt(LAST_ACTIVE_VIEW_KEY, viewManager.getSelectedIndex());
  }

  /**
   * Stores current filter settings in the project database.
   */
  private void saveFilterSettings() {
      getProject().getDatabase().putInt(rankFilterKey, getRankFilterIndex());

      getProject().getDatabase().putInt(rankChangeFilterKey, getRankChangeFilterIndex());
  }

  /** Retrieves the current chart period */
  public DataRangeFilter getProjectData() {
    return ((Project) getProject()).getSelectedDate();
  }

  /** Sets the selected chart period */
  public void setProjectData(DataRangeFilter period) {
    ((Project) getProject()).setSelectedDate(period);

    // The period is kept on the project, not in this report.
    viewManager.hideInactiveViews();
  }

  /** Sets the current tree sort option */
  public void setTreeSortIndex(int index) {
    treeSortIndex = index;
  }

  /** Retrieves the current tree sort option */
  public int getTreeSortIndex() {
    return treeSortIndex;
  }

  /** Sets the selected chart option */
  public void setChartIndex(int index) {
    chartIndex = index;
  }

  /** Retrieves the current chart option index */
  public int getChartIndex() {
    return chartIndex;
  }

  /** Sets the name of the selected target */
  public void setSelectedTargetName(String name) {
    selectedTargetName = name;
  }
  
  /** Returns the name of the selected target */
  public String getSelectedTargetName() {
    return selectedTargetName;
  }
  
  /**
   * Sets the selected item from the rank filter combo.
   * @param index selected index of the rank filter.
   */
  public void setRankFilterIndex(int index) {
      rankFilterIndex = index;
  }
  
  /**
   * Returns the selected rank filter index.
   * @return index of currently selected item.
   */
  public int getRankFilterIndex() {
      return rankFilterIndex;
  }

  /**
   * Sets the rank change filter index.
   * @param index of currently selected item.
   */
  public void setRankChangeFilterIndex(int index) {
      rankChangeFilterIndex = index;
  }

  /**
   * Gets the rank change filter index.
   * @return index of currently selected item.
   */
  public int getRankChangeFilterIndex() {
      return rankChangeFilterIndex;
  }

  /** Updates the URL ids used to filter the link texts from the input panel's selection */
  public void refreshLinkTexts(DelegatingDatabase db) throws SQLite.Exception {
    // If the selection has not changed since the last call, the previous URL ids are kept.
    if (inputPanel.isSelectionUnchanged())
      return;

    InputData selection = inputPanel.getSelection();

    // With no selection, or a selection that yields no ids, the URL ids of all listed domains are
    // used instead. These are collected by refresh(), so the result is still null before the first
    // refresh.
    if (selection == null) {
      filteredLinkTexts = null;
    } else {
      linkTextHistory.setFilter(selection);

      filteredLinkTexts = linkTextHistory.getUrlIds(db);
    }

    if (filteredLinkTexts == null || filteredLinkTexts.size() == 0)
      filteredLinkTexts = fallbackUrlIds;

    // The next call returns early until the selection changes again.
    inputPanel.markSelectionHandled();
  }

  /** Returns the collection of link text arrays */
  public Collection getLinkTextArrays(DelegatingDatabase db) {
    DataRangeFilter period = getProjectData();

    // Rebuilt on every call; linkTextArrays always keeps the full, uncapped result.
    linkTextArrays =
        ((Project) getProject()).buildLinkTextResults(db, period, filteredLinkTexts).GetLinkTextArrays();

    // without the required license only the first 30 items are shown
    if (!LicenseManager.isStandardOrHigher() && linkTextArrays.size() > 30) {
      // Without the license, the result is capped at 30 items plus one placeholder giving the
      // hidden count. For example, 45 arrays give 30 items and a placeholder for 15, which is 31
      // entries. The placeholder is marked always-shown.
      Collection filterTargets = new ArrayList();

      int i = 0;
      for (Object item : linkTextArrays) {

        filterTargets.add(item);

        if (++i == 30) {
          LinkTextArray dummy = new LinkTextArray(Message.Arg(Application.getMessageBundle(), "more.items",
              Integer.toString(linkTextArrays.size() - 30)));

          dummy.SetAlwaysShow(true);

          filterTargets.add(dummy);

          break;
        }
      }
      // Only this new list is capped; linkTextArrays still holds every item.
      return filterTargets;
    } else {
      return linkTextArrays;
    }
  }

  /**
   * A null event counts as a full change: the referrers the link texts come from and the targets
   * are both read again on their next refresh.
   */
  private void updateStorageFlags(DataListener e1) {
    if (e1 == null || e1.contains(DatabaseChangeInfo.ALL_DATA) || e1.contains(DatabaseChangeInfo.LINK_FILTER)
        || e1.contains(DatabaseChangeInfo.URL_FILTER)) {

      ProjectStorage storage = (ProjectStorage) getProject().getDatabase();

      storage.setReferrerInSync(false);

      storage.setTargetsInSync(false);
    }
  }

  /**
   * Each view gets the event twice, first through dispatchEvent and then through handleChange, in
   * that order.
   */
  private void notifyViews(DataListener e1) {
    for (int i = 0; i < viewManager.getViewCount(); i++) {
      ((LinkTextView) viewManager.getView(i)).dispatchEvent(e1);

      // delegate the database event to all pages as well
      ((LinkTextView) viewManager.getView(i)).handleChange(e1);
    }
  }

  /** Sets the selected report option */
  public void setDisplayFilterIndex(int index) {
    displayFilterIndex = index;
  }

  /** Retrieves the selected option */
  public int getDisplayFilterIndex() {
    return displayFilterIndex;
  }

  /** Sets the selected chart period for the current project */
  public void setChartPeriodIndex(int idx) {
    chartPeriodIndex = idx;
  }

  /** Returns the selected chart period for the current project */
  public int getChartPeriodIndex() {
    return chartPeriodIndex;
  }

  /**
   * Provides the help functionality of the report
   */
  @Override
  public ContextHelpSet createContextHelp() {
    // The help set is built once. The input tree is attached to the URL input help only on that
    // first call.
    if (contextHelpBinding == null) {
      contextHelpBinding = new ContextHelpSet();

      // register each component to a help entry
      urlInputHelp.attach(inputPanel.getTree());

      contextHelpBinding.add(reportHelp);
      contextHelpBinding.add(urlInputHelp);
      contextHelpBinding.add(dateInputHelp);
      contextHelpBinding.add(treeHelp);
      contextHelpBinding.add(overviewHelp);
      contextHelpBinding.add(chartHelp);
    }
    return contextHelpBinding;
  }

  public void setTreeHelpTarget(JComponent component) {
    urlInputHelp.attach(component);
  }

  public void setDateInputHelpTarget(JComponent component) {
    dateInputHelp.attach(component);
  }
  
  public void setFilterHelpTarget(JComponent component) {
  
  }
  
  /**
   * The report component is shared by the report, tree, overview and chart help entries.
   */
  public void setReportHelpTarget(JComponent component) {
    reportHelp.attach(component);

    treeHelp.attach(component);
    overviewHelp.attach(component);
    chartHelp.attach(component);
  }
  /**
   * Search engine references exist only in the tree view; any other view gets a warning dialog.
   * Nothing happens when no view is current.
   */
  private void showSeReference() {
    
    AbstractSectionPanel currentView = viewManager.getCurrentView();
    
    if (currentView == null) {
       return;
    }
    
    if (currentView instanceof LinkTextTreeView) {
      ((LinkTextTreeView) currentView).showSearchEngineReferences();
    }
    else {
       JOptionPane.showMessageDialog(UserInterface.GetFrame(), UserInterface.getMessage("only.tree.view"), 
               UserInterface.getMessage("warning"), JOptionPane.WARNING_MESSAGE);
    }
  }


  /** Tree input panel listing the target domains and their URLs */
  class LinkTextInputPanel extends AbstractUITreeInputPanel {
    public LinkTextInputPanel(ToolPanelBase parent) {
      super(parent);

      setEmptyMessage(Message.Arg(Application.getMessageBundle(), "targets.not.available"));
    }

    /** Updates the project's target domains from the current tree selection */
    @Override
    public void applySelection(final InputData data) {
      // Tree paths are [root, domain, url]. A domain-only path stores a null URL, and a root-only
      // path leaves its slot unset. A null paths array means nothing is selected, so the project's
      // target URLs are cleared.
      TreePath[] paths = getTree().getSelectionPaths();

      // handle non-selected domains
      if (paths == null) {
        ((Project) getProject()).clearTargetUrls();

        return;
      }

      ((Project) getProject()).allocateTargetUrls(paths.length);

      for (int i = 0; i < paths.length; i++) {
        Object[] path = paths[i].getPath();

        if (path.length >= 3)
          ((Project) getProject()).setTargetUrl(path[2].toString(), path[1].toString(), i);
        else if (path.length == 2)
          ((Project) getProject()).setTargetUrl(null, path[1].toString(), i);
      }
    }

    @Override
    public void updateSelection(InputData data) {
      applySelection(data);
    }

    /**
     * Queues this panel's own refresh.
     */
    public void refreshFromProject() {
      RefreshVector actions = new RefreshVector();

      actions.add(this);

      addActions(actions);
    }

    @Override
    public String getDescription() {
      return "Link Text InputPanel";
    }

    @Override
    public void refresh() {
      // Rebuilds the domain tree, sorted by the TargetsSortType setting (default 0), and
      // recollects the fallback URL ids.
      domainResultSet = ((Project) getProject()).getStorage().refreshTargetDomains(this);
      urlResultSet = ((Project) getProject()).getStorage().refreshTargetUrls(this);

      // used to save the list of url ids associated to the current targets
      fallbackUrlIds = new ArrayList();

      Collection values = domainResultSet.GetValues();

      Vector domains;

      if (values != null)
        domains = new Vector(values);
      else
        domains = new Vector();

      Collections.sort(domains, new DomainComparator(getProject().getDatabase().getInt(
          "TargetsSortType", 0)));

      final Vector entries = new Vector();

      for (Object item : domains) {
        TargetDomain domain = (TargetDomain) item;

        // Domains without an id are logged and left out of both the tree and the fallback ids.
        Integer id = domain.GetID();

        if (id == null) {
          AbstractApplication.log(Level.INFO, "Failed to retrieve target domain ID for doamin '"
              + domain + "'");

          continue;
        }

        // add the domain's url ids to the fall back mechanism
        fallbackUrlIds.addAll(urlResultSet.GetURLIDsByDomainID(id));

        Collection subkeys = urlResultSet.GetSecondaryKeys(id);

        Vector urls = null;

        if (subkeys != null)
          urls = new Vector(subkeys);

        if (urls == null)
          continue;

        Collections.sort(urls);

        entries.add(new TreeEntry(domain.GetDomain(), urls, domain.GetColor()));
      }

      // The tree is rebuilt on the Swing event thread. Selection events stay off during the
      // rebuild and re-selection, and a single notification is sent afterwards.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          LinkTextInputPanel.this.setSelectionEventsEnabled(false);
          LinkTextInputPanel.this.removeAllEntries();
          // insert the new entries
          for (int i = 0; i < entries.size(); i++) {
            LinkTextInputPanel.this.addEntry((TreeEntry) entries.get(i));
          }
          LinkTextInputPanel.this.rebuildTree();

          // check if the panel needs to be refreshed against the project contents
          DomainParser[] uiUrls = ((Project) getProject()).getTargetUrls();

          if (LinkTextInputPanel.this.selectionDiffers(uiUrls))
            LinkTextInputPanel.this.selectUrls(uiUrls);

          LinkTextInputPanel.this.setSelectionEventsEnabled(true);
          LinkTextInputPanel.this.notifySelectionChanged();

          viewManager.hideInactiveViews();
        }
      });
    }

    @Override
    public JulianDay getEndDay() {
      return null;
    }

    @Override
    public String getDisplayName() {
      return null;
    }
    
    @Override
    public void reset() {}

    @Override
    public AbstractResultSet getResultSet() {
      return null;
    }
    
    @Override
    public JulianDay getStartDay() {
      return null;
    }

    @Override
    public int getCount() {
      return -1;
    }

    @Override
    public int getStatus() {
      return 1;
    }
    
    private TargetDomainResultSet domainResultSet;
    private TargetURLResultSet urlResultSet;

    private static final String PANEL_TITLE = "Link Text InputPanel";
  }

  // data member declarations
  
  private DataListener pendingEvent;

  // URL ids used to filter the link texts

  private ArrayList filteredLinkTexts;
  /**
   * URL ids of every listed domain, used when the selection yields none. Rebuilt by each input
   * panel refresh.
   */
  private ArrayList fallbackUrlIds;

  // input panel
  private LinkTextInputPanel inputPanel;

  // views
  private UIOutputViewManager viewManager;

  // cache for the result sets

  private Collection linkTextArrays;

  // filter and option indexes

  private int rankFilterIndex = -100;

  private int rankChangeFilterIndex = 0;

  private int treeSortIndex = 0;

  private int chartIndex = 0;

  private int chartPeriodIndex = 0;

  private int displayFilterIndex = 0;

  private String selectedTargetName;

  // setting keys

  private static String rankFilterKey = "LinkTextReport.RankFilterIndex";
  private static String rankChangeFilterKey = "LinkTextReport.RankChangeFilterIndex";
  private static String displayFilterKey = "LinkTextReport.DisplayFilterIndex";

  private TargetIDReader linkTextHistory;

  /**
   * The view shown when nothing is selected; loaded from LAST_ACTIVE_VIEW_KEY.
   */
  private int lastActiveView;

  private static final String LAST_ACTIVE_VIEW_KEY = "LinkTextLastActiveView";

  private static final int DEFAULT_INDEX = 0;

  private ContextHelpSet contextHelpBinding;

  private ContextHelp treeHelp = ContextHelpFactory.create("linktext-tree", null);
  private ContextHelp overviewHelp = ContextHelpFactory.create("linktext-overview", null);

  private ContextHelp chartHelp = ContextHelpFactory.create("linktext-chart", null);

  private ContextHelp urlInputHelp = ContextHelpFactory.create("linktext-urlinput", null);
  private ContextHelp dateInputHelp = ContextHelpFactory.create("linktext-dateinput", null);

  private ContextHelp reportHelp = ContextHelpFactory.create("linktext-report", null);
  
  /**
   * This key is stored in the same table as the view's own state, so a state entry with the same
   * name would be overwritten.
   */
  public static final String ACTIVE_VIEW_INDEX_KEY = "active view index";

  @Override
  public Icon getIcon() {
      // A new icon is created on every call.
      return new ImageIcon(
              ClassLoader.getSystemResource("com/evdevel/ui/images/text_links.png"));
  }

  @Override
  public String getTitle() {
      return UserInterface.getMessage("report.desc.li");
  }
  

  public void setTargetSortType(String sortType, int direction){
    ((Project)getProject()).setReportOption(sortType,
              direction);

  }

  @Override
  public Hashtable getSettings() {
    int activeIndex = viewManager.getSelectedIndex();
    // Returns the active view's state with the active view index added as a string.
    Hashtable result =  viewManager.getView(activeIndex).getState();
    result.put(ACTIVE_VIEW_INDEX_KEY,Integer.toString(activeIndex));
    return result;
  }

  @Override
  public void applySettings(Hashtable settings) {
    // The key must be present: a missing entry makes parseInt throw NumberFormatException.
    int activeIndex = Integer.parseInt((String) settings.get(ACTIVE_VIEW_INDEX_KEY));
    // The view is switched only if it differs. Its state is restored once the view is ready.
    if (viewManager.getSelectedIndex() != activeIndex)
        viewManager.selectView(activeIndex);
    viewManager.getView(activeIndex).restoreStateWhenReady(settings);

  }
}
