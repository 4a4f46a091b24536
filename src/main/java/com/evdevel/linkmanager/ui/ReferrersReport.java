/*
 * Shows a Swing report of referrers for the project's target domains and URLs. The inner
 * ReferrersInputPanel loads the targets from project storage into a tree, and its selection is
 * written back to the project as target URLs. loadData hands the panel's input data to a
 * TargetIDReader to fill the referrer URL and domain id lists. Database changes arrive either
 * through onEvent, which handles them at once, or through queueEvent, which merges them into
 * pendingEvent for refreshReport to replay. Both paths choose between queuing the input panel,
 * queuing the current view's controller, or refreshing in place, then pass the queue to
 * addActions.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.event.DataListener;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.DomainComparator;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetDomainResultSet;
import com.evdevel.linkmanager.db.TargetURLResultSet;
import com.evdevel.linkmanager.event.DatabaseChangeInfo;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.project.TargetIDReader;
import com.evdevel.linkmanager.ui.view.unverifiedreferrers.ReferrersView;
import com.evdevel.linkmanager.ui.view.unverifiedreferrers.UnverifiedReferrersView;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.ui.AbstractUITreeInputPanel;
import com.evdevel.ui.ActionCategory;
import com.evdevel.ui.DelegatingDatabase;
import com.evdevel.ui.ProgressTracker;
import com.evdevel.ui.TreeEntry;
import com.evdevel.ui.ToolPanelBase;
import com.evdevel.ui.UIOutputViewManager;
import com.evdevel.ui.contexthelp.ContextHelpItem;
import com.evdevel.ui.contexthelp.ContextHelpFactory;
import com.evdevel.ui.contexthelp.ContextHelpSet;
import com.evdevel.ui.quickaction.QuickActionsPanel;
import com.evdevel.linkmanager.ui.DomainIcons;
import com.evdevel.util.DomainParser;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.RefreshVector;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

/**
 * Reports on the unverified referrers. 
 */
public class ReferrersReport extends ToolPanelBase {
// ------------------------------ FIELDS ------------------------------
	/**
	 * Array of URL ids for the referrers.
	 */
	private ArrayList referrers = new ArrayList();

	/**
	 * Array of domain ids for the referrers.
	 */
	private ArrayList referrerDomains = new ArrayList();

	/**
	 * Array of URL ids for all the domain inside the input panel.
	 */
	private ArrayList urlIds = new ArrayList();

	/**
	 * Array of domain ids for all the domain inside the input panel.
	 */
	private ArrayList domainIds = new ArrayList();

	/**
	 * Associated input panel.
	 */
	private ReferrersInputPanel inputPanel;

	/**
	 * View manager that controls the report's views.
	 */
	private UIOutputViewManager viewManager;

	/**
	 * Status: whether or not the report is active.
	 */
	private boolean active = true;

	/**
	 * Event queued while the report was not selected, or null.
	 */
	private DatabaseChangeInfo pendingEvent;

	/**
	 * Reader used load referrers data.
	 */
	private TargetIDReader dataLoader;

	/**
	 * The single view the constructor registers with the view manager; getSettings and
	 * applySettings go through it directly.
	 */
	private ReferrersView referrersView;
// --------------------------- CONSTANTS ---------------------------
	public static final String REFERRERS_LABEL = Message.Arg(Application.getResourceBundle(), "referrers");
	/**
	 * Localized labels, resolved from the application resource bundle once when the class loads.
	 */
	public static final String NA_LABEL = Message.Arg(Application.getResourceBundle(), "n.a");
	public static final String UNKNOWN_HOST_LABEL = Message.Arg(Application.getResourceBundle(), "unknown.host");
	public static final String LAST_CHANGE_DATE_LABEL = Message.Arg(Application.getResourceBundle(), "last.change.date");
	/**
	 * Settings key: the index of the last selected view.
	 */
	public static final String LAST_ACTIVE_VIEW_KEY = "MainReport.LastActiveView";
	/**
	 * Index of last active view. 
	 */
	private int lastViewIndex;

	public static final int GROUP_NONE = 0;
	public static final int GROUP_DOMAIN = 1;
	public static final int GROUP_URL = 2;

	public static String RANK_FILTER_INDEX_KEY = "ReferrersReport.RankFilterIndex";

	// context help: top report panel
	private ContextHelpItem helpReport = ContextHelpFactory.create("unverified-report", null);
	// context help: input panel
	private ContextHelpItem helpUrlInput = ContextHelpFactory.create("unverified-urlinput", null);
	// context help: filters
	private ContextHelpItem helpInfoFilter = ContextHelpFactory.create("unverified-info-filter", null);
	// context help: filters
	private ContextHelpItem helpCategoryFilter = ContextHelpFactory.create("unverified-category-filter", null);
	// context help: filters
	private ContextHelpItem helpLinkCategoryFilter = ContextHelpFactory.create("unverified-link-category-filter", null);
	// context help: filters
	private ContextHelpItem helpRankFilter = ContextHelpFactory.create("unverified-rank-filter", null);
	// context help set
	private ContextHelpSet contextHelp;

	// --------------------------- CONSTRUCTORS ---------------------------
	public ReferrersReport(Project project) {
		super(project, 1);
		getProject().addReport(this);

		// The input panel is created before the view because the view receives it in its
		// constructor.
		inputPanel = new ReferrersInputPanel(this);

		viewManager = new UIOutputViewManager();
		referrersView = new ReferrersView(this, viewManager, inputPanel);
		// This is the only addView call in this class, so view index 0 used by getActions and the
		// quick actions is this view.
		viewManager.addView(referrersView);

		// The reader's label carries the project name, so readers of different projects can be
		// told apart.
		dataLoader = new TargetIDReader(project, "ReferrersReport [" + getProject().getProjectName() + "]");
	}

	// --------------------- GETTER / SETTER METHODS ---------------------
	public ArrayList getReferrers() {
		// Returns the live list, not a copy. It is null between a full-change event and the next
		// loadData, and after loadData it may be the very urlIds list the input panel collected.
		return referrers;
	}

	public ArrayList getReferrerDomains() {
		return referrerDomains;
	}

	// ------------------------ INTERFACE METHODS ------------------------
	/**
	 * Sets the active status of the report.
	 * @param active whether or not the report is active
	 */
	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Refreshes the link counts of the views that finished loading.
	 */
	@Override
	public void clearState() {

		// Only views whose loading has finished are reloaded; a view that is still loading is left
		// alone.
		for (int i = 0; i < viewManager.getViewCount(); i++) {
			ReferrersView view = (ReferrersView) viewManager.getView(i);

			if (view.isDone()) {
				view.reload();
			}
		}
	}

	/**
	 * Returns the popup actions of the first view.        
	 * @return the popup actions of the first view
	 */
	public AbstractAction[] getActions() {
		// The quick actions built in createTopPanel read entries 0 and 3 of this array each time
		// they run.
		return ((ReferrersView) viewManager.getView(0)).getPopupActions();
	}

	/**
	 * Called when a dataChanged event is fired.
	 * @param event the dataChanged event
	 */
	@Override
	public void onEvent(DataListener event) {
		// With no view selected, the index restored by loadSettings is shown first, so that
		// getCurrentView below returns a view.
		if (viewManager.getSelectedIndex() == -1) {
			viewManager.showView(lastViewIndex, false);
		}

		// get the new tabs to refresh
		Vector vector = new RefreshVector();
		boolean refreshAll = false;

		UnverifiedReferrersView view = (UnverifiedReferrersView) viewManager.getCurrentView();
		// With a null event the view is given the queued pendingEvent instead; unlike
		// refreshReport, this method leaves pendingEvent in place.
		view.onEvent(event != null ? event : pendingEvent);

		if (event != null) {
			// A full change drops the cached referrer lists so that loadData rebuilds them. The
			// input panel is queued, and the per-view checks below are skipped.
			refreshAll = event.matches(DatabaseChangeInfo.kAllChanged);
			if (refreshAll) {
				referrers = null;
				referrerDomains = null;
				vector.add(inputPanel);
				// the tree's reload does not hand on: the results load after it
				vector.add(viewManager.getCurrentView().getController());
			}
		}

		if (refreshAll == false) {
			boolean refreshResults = false;
			boolean linkStatusChanged = false;
			boolean refreshInput = false;
			// A panel that has not finished loading, or an inputs change, gets a full reload;
			// otherwise only the project's target URLs are compared against the tree.
			if (!inputPanel.isDone()) {
				vector.add(inputPanel);
			} else if (event != null && event.matches(DatabaseChangeInfo.kInputsChanged)) {
				vector.add(inputPanel);
			} else {
				refreshInput = true;
			}

			boolean inputRefreshed = false;
			if (refreshInput) {
				DomainParser[] domParsers = ((Project) getProject()).getTargetUrls();
				if (inputPanel.needsUpdate(domParsers)) {
					// The loading flag is dropped while the targets are written into the tree and
					// raised again before finishLoading, the same order the panel's own refresh
					// uses.
					inputPanel.setLoading(false);
					inputPanel.updateTargets(domParsers);
					inputPanel.setLoading(true);
					inputPanel.finishLoading();
					inputRefreshed = true;
					// finishLoading does not hand on: a tree loaded before the targets were stored
					// loads them again, and the results load the new selection
					if (inputPanel.needsUpdate(domParsers))
						vector.add(inputPanel);
					vector.add(viewManager.getCurrentView().getController());
				}
			}

			// When the targets were just reselected, the results are queued above.
			if (!inputRefreshed) {
				// While the current controller is still loading, no results work is queued or run
				// for this event.
				if (viewManager.getCurrentView().getController().isDone()) {
					if (event != null
							&& (event.matches(DatabaseChangeInfo.kReferrersChanged)
									|| event.matches(DatabaseChangeInfo.kBackLinksComparisonDatesChanged)
									|| event.matches(DatabaseChangeInfo.kLinkDatesChanged)
									|| event.matches(DatabaseChangeInfo.kDatabaseClosed)
									|| event.matches(DatabaseChangeInfo.kFolderChanged)
									|| event.matches(DatabaseChangeInfo.kCategoriesChanged) || event
									.matches(DatabaseChangeInfo.kLinkStatusChanged))) {
						// A link status change takes precedence. For an event carrying both
						// kReferrersChanged and kLinkStatusChanged, only the link status is
						// refreshed and the controller is not queued.
						if (event.matches(DatabaseChangeInfo.kLinkStatusChanged)) {
							linkStatusChanged = true;
						} else {
							vector.add(viewManager.getCurrentView().getController());
						}
					} else {
						// Reached with a null event or with an event of none of the kinds above:
						// the view refreshes in place without a controller reload.
						refreshResults = true;
					}
				}

				if (refreshResults) {
					view.refresh();
				} else if (linkStatusChanged) {
					// The view is marked busy before the link status refresh starts.
					view.setBusy(true);
					viewManager.getCurrentView().refreshLinkStatus();
				}

			}
		}

		// The queued panel and controller run in the order they were added.
		addActions(vector);
	}

	/**
	 * Queues an event for a later time. Only the changes will be saved.
	 * @param event the queued event. 
	 */
	@Override
	public void queueEvent(DataListener event) {
		// A full change replaces whatever was pending, because it covers every other kind. Any
		// other event is merged into the existing record, or it starts a new record when nothing
		// is pending.
		if (pendingEvent != null && !event.matches(DatabaseChangeInfo.kAllChanged)) {
			pendingEvent.add(event.getChangeInfo());
		} else {
			pendingEvent = new DatabaseChangeInfo(event.getChangeInfo());
		}
	}

	@Override
	public void refreshReport() {
		// Replays pendingEvent through the same decisions as onEvent. It differs in enabling all
		// views, in checking the controller before the input, and in having no separate link
		// status path, so a link status change alone ends in an in-place refresh.
		if (viewManager.getSelectedIndex() == -1) {
			viewManager.showView(lastViewIndex, false);
		}

		UnverifiedReferrersView view = (UnverifiedReferrersView) viewManager.getCurrentView();

		// get the new tabs to refresh
		Vector vector = new RefreshVector();
		boolean refreshAll = false;

		// pendingEvent may be null here when nothing was queued.
		view.onEvent(pendingEvent);

		if (pendingEvent != null) {
			// All views are enabled only when a queued event is being replayed.
			viewManager.enableAllViews();

			refreshAll = pendingEvent.matches(DatabaseChangeInfo.kAllChanged);
			if (refreshAll) {
				vector.add(inputPanel);
				// the tree's reload does not hand on: the results load after it
				vector.add(viewManager.getCurrentView().getController());
			}
		}

		if (refreshAll == false) {
			boolean refreshResults = false;
			boolean refreshInput = false;
			if (!inputPanel.isDone()) {
				vector.add(inputPanel);
			} else if (pendingEvent != null && pendingEvent.matches(DatabaseChangeInfo.kInputsChanged)) {
				vector.add(inputPanel);
			} else {
				refreshInput = true;
			}

			if (viewManager.getCurrentView().getController().isDone()) {
				if (pendingEvent != null
						&& (pendingEvent.matches(DatabaseChangeInfo.kReferrersChanged)
								|| pendingEvent.matches(DatabaseChangeInfo.kBackLinksComparisonDatesChanged)
								|| pendingEvent.matches(DatabaseChangeInfo.kLinkDatesChanged)
								|| pendingEvent.matches(DatabaseChangeInfo.kDatabaseClosed)
								|| pendingEvent.matches(DatabaseChangeInfo.kFolderChanged) || pendingEvent
								.matches(DatabaseChangeInfo.kCategoriesChanged))) {
					vector.add(viewManager.getCurrentView().getController());
				} else {
					refreshResults = true;
				}
			}

			// If the target selection was rewritten, the controller is already queued, so the
			// in-place refresh below is skipped even when refreshResults is set.
			boolean refreshed = false;
			if (refreshInput) {
				DomainParser[] domParsers = ((Project) getProject()).getTargetUrls();
				if (inputPanel.needsUpdate(domParsers)) {
					inputPanel.setLoading(false);
					inputPanel.updateTargets(domParsers);
					inputPanel.setLoading(true);
					inputPanel.finishLoading();
					refreshed = true;
					if (inputPanel.needsUpdate(domParsers))
						vector.add(inputPanel);
					vector.add(viewManager.getCurrentView().getController());
				}
			}
			if (!refreshed && refreshResults) {
				view.refresh();
			}
		}

		// Clearing the record makes the next queueEvent start a new DatabaseChangeInfo.
		if (pendingEvent != null) {
			pendingEvent = null;
		}
		addActions(vector);
	}

	/**
	 * Returns the display name for this report.
	 * @return the report's display name
	 */
	@Override
	public String getReportName() {
		return REFERRERS_LABEL;
	}

	/**
	 * Loads report settings from project database.
	 */
	@Override
	public void loadSettings() {
		viewManager.clearSelection();
		viewManager.resetAllViews();

		// A stored negative index is read back as 0.
		lastViewIndex = getProject().getDatabase().getIntSetting(LAST_ACTIVE_VIEW_KEY, 0);
		if (lastViewIndex < 0) {
			lastViewIndex = 0;
		}

		// Views are cleared and reset before the index is read; the manager is marked initialized
		// only after that.
		viewManager.markInitialized();
	}

	/**
	 * Retrieves current report settings and stores them in the project database.
	 */
	@Override
	public void saveSettings() {
		viewManager.updateAllViews();

		// With no view selected this is -1, which passes the check and is stored; loadSettings
		// then turns it into 0.
		lastViewIndex = viewManager.getSelectedIndex();
		if (lastViewIndex < -1) {
			lastViewIndex = 0;
		}

		getProject().getDatabase().setIntSetting(LAST_ACTIVE_VIEW_KEY, lastViewIndex);
		// The commit writes the index to the project database at once.
		getProject().getDatabase().commit();
	}

	@Override
	public void setScale(double scale) {
	}

// ------------------------ CANONICAL METHODS ------------------------
	@Override
	public void updateContent() {
		// Treated as a full change: the referrer lists are dropped, then the input panel and the
		// current controller are queued in that order.
		onEvent(new DatabaseChangeInfo(DatabaseChangeInfo.kAllChanged));
	}

	@Override
	protected JPanel createLeftPanel() {
		// The left, right and center components all come from the current view, so a view must be
		// current before the panel is built.
		return viewManager.getCurrentView().getLeftPanel();
	}

	@Override
	protected JPanel createRightPanel() {
		return viewManager.getCurrentView().getRightPanel();
	}

	@Override
	protected JPanel createTopPanel() {
		// Holds the target tree with its domain icon in the center, the targets header above it
		// and the quick actions below it.
		JPanel headerPanel = new JPanel(new BorderLayout());
		headerPanel.add(inputPanel.createIconPanel(DomainIcons.kDomainIcon), BorderLayout.CENTER);

		Project prj = (Project) getProject();
		// Right clicks on the target tree open the project's popup menu.
		inputPanel.getTree().addMouseListener(prj.createPopupListener(true));

		headerPanel.add(prj.createTargetDomainsHeaderPanel(inputPanel, null, null), BorderLayout.NORTH);

		quickActionsPanel = new QuickActionsPanel();
		// domains
		ActionCategory domainsActions = new ActionCategory(UserInterface.getMessage("domains"));
		// The ignore and do-not-ignore actions are created once from view 0 and invoked with a
		// null event whenever their quick action runs.
		final AbstractAction ignDomainAction1 = ((ReferrersView) viewManager.getView(0)).createIgnoreLinksAction(true);
		domainsActions.addAction(new ProgressTracker(Message.Arg(Application.getResourceBundle(), "ignore.links"), Message.Arg(
				Application.getResourceBundle(), "ignore.links"), new ImageIcon(ClassLoader
				.getSystemResource("com/evdevel/ui/images/deleted.png"))) {
			@Override
			public boolean execute() {
				ignDomainAction1.actionPerformed(null);

				return false;
			}
		});

		final AbstractAction ignDomainAction2 = ((ReferrersView) viewManager.getView(0)).createIgnoreLinksAction(false);
		domainsActions.addAction(new ProgressTracker(Message.Arg(Application.getResourceBundle(), "do.not.ignore.links"), Message.Arg(
				Application.getResourceBundle(), "do.not.ignore.links"), new ImageIcon(ClassLoader
				.getSystemResource("com/evdevel/ui/images/man-added.png"))) {
			@Override
			public boolean execute() {
				ignDomainAction2.actionPerformed(null);

				return false;
			}
		});

		quickActionsPanel.AddCategory(domainsActions);

		// Data group actions
		ActionCategory dataGroupActions = new ActionCategory(UserInterface.getMessage("dg.title"));
		ImageIcon playIcon = UserInterface.loadIcon("com/evdevel/ui/images/Play16.png");
		dataGroupActions.addAction(new ProgressTracker(UserInterface.getMessage("update.selected"), UserInterface
				.getMessage("update.selected"), playIcon) {
			@Override
			public boolean execute() {
				// The action is looked up anew on each run, so a null or disabled entry at index 0
				// is skipped at that moment.
				Action action = ReferrersReport.this.getActions()[0];
				if (action != null && action.isEnabled()) {
					action.actionPerformed(null);
				}

				return false;
			}
		});

		dataGroupActions.addAction(new ProgressTracker(UserInterface.getMessage("update.new.ref"), UserInterface
				.getMessage("update.new.ref"), playIcon) {
			@Override
			public boolean execute() {
				// Index 3 of the view's popup actions runs the update of new referrers, under the
				// same null and enabled checks.
				Action action = ReferrersReport.this.getActions()[3];
				if (action != null && action.isEnabled()) {
					action.actionPerformed(null);
				}

				return false;
			}
		});

		quickActionsPanel.AddCategory(dataGroupActions);

		// Items
		ActionCategory itemActions = new ActionCategory(UserInterface.getMessage("items"));
		itemActions.addAction(new ProgressTracker(UserInterface.getMessage("view.contact.details"), UserInterface
				.getMessage("view.contact.details"), UserInterface.loadIcon("com/evdevel/ui/images/show-contact16.png")) {
			@Override
			public boolean execute() {
				// Acts on whichever view is current when the action runs; nothing happens if there
				// is none.
				ReferrersView view = (ReferrersView) ReferrersReport.this.viewManager.getCurrentView();
				if (view != null) {
					view.showSelectedLinkDialog();
				}

				return false;
			}
		});

		itemActions.addAction(new ProgressTracker(Message.Arg(Application.getResourceBundle(), "show.all.items"), Message.Arg(
				Application.getResourceBundle(), "show.all.items"), new ImageIcon(ClassLoader
				.getSystemResource("com/evdevel/ui/images/all_urls.png"))) {
			@Override
			public boolean execute() {
				((ReferrersView) ReferrersReport.this.viewManager.getView(0)).selectDisplayFilter(0);
				return false;
			}
		});
		quickActionsPanel.AddCategory(itemActions);

		// quick actions
		headerPanel.add(quickActionsPanel, BorderLayout.SOUTH);
		return headerPanel;
	}

	@Override
	protected JComponent createCenterComponent() {
		return viewManager.getCurrentView().getCenterComponent();
	}

	@Override
	protected JPanel createBottomPanel() {
		return viewManager.buildMainPanel();
	}

	public boolean isActive() {
		return active;
	}

	public String[] getSelectedKeys() {
		// Without input data there are no keys and the result is null; otherwise the keys come out
		// in the set's iteration order.
		com.evdevel.data.InputData inputData = inputPanel.getInputData();
		if (inputData == null) {
			return null;
		}

		Set keys = inputData.getKeys();
		return (String[]) (keys.toArray(new String[keys.size()]));
	}

	/**
	 * Loads initial report data.
	 */
	public void loadData(DelegatingDatabase db) throws Exception {
		// An unchanged input keeps the lists from the previous load.
		if (inputPanel.isInputUnchanged()) {
			return;
		}

		com.evdevel.data.InputData inputData = inputPanel.getInputData();

		// Without a tree selection there is nothing to filter by, so both lists fall back below to
		// the ids of every target in the panel.
		if (inputData == null) {
			referrers = null;
			referrerDomains = null;
		} else {
			dataLoader.setFilter(inputData);
			referrers = dataLoader.getUrlIds(db);
			referrerDomains = dataLoader.getDomainIds(db);
		}

		// Empty or null results fall back to the panel's lists. Example: a selection whose reader
		// result is empty leaves referrers equal to urlIds, so after these checks neither list is
		// null.
		if (referrers == null || referrers.size() == 0) {
			referrers = urlIds;
		}

		if (referrerDomains == null || referrerDomains.size() == 0) {
			referrerDomains = domainIds;
		}

		// set input panel loaded status
		inputPanel.notifyUpdated();
	}

	@Override
	public ContextHelpSet createContextHelp() {
		// The help set is built once; the tree is bound to the URL input topic only at that time.
		if (contextHelp == null) {
			contextHelp = new ContextHelpSet();

			// Topic for the report panel
			contextHelp.addItem(helpReport);
			// top input panel 
			contextHelp.addItem(helpUrlInput);
			// urlInput panel help item
			helpUrlInput.addComponent(inputPanel.getTree());
			// filters
			contextHelp.addItem(helpInfoFilter);
			contextHelp.addItem(helpCategoryFilter);
			contextHelp.addItem(helpLinkCategoryFilter);
			contextHelp.addItem(helpRankFilter);
		}
		return contextHelp;
	}

	/**
	 * Associates the filter help items with the given component.
	 */
	public void bindFilterHelp(JComponent component) {
		// Each call adds the same component to all four filter topics.
		helpInfoFilter.addComponent(component);
		helpCategoryFilter.addComponent(component);
		helpLinkCategoryFilter.addComponent(component);
		helpRankFilter.addComponent(component);
	}

	/**
	 * Associates the report help item with the given component.
	 */
	public void bindReportHelp(JComponent component) {
		helpReport.addComponent(component);
	}

	/**
	 * @see com.evdevel.ui.ToolPanelBase#getIcon()
	 */
	@Override
	public Icon getIcon() {
		return DomainIcons.unverifiedIcon;
	}

	/**
	 * @see com.evdevel.ui.ToolPanelBase#getTitle()
	 */
	@Override
	public String getTitle() {
		return UserInterface.getMessage("report.desc.un");
	}

	@Override
	public Hashtable getSettings() {
		// Settings are stored and restored as the referrers view's state table.
		return referrersView.getViewState();
	}

	@Override
	public void applySettings(Hashtable settings) {
		referrersView.setViewState(settings);
	}

	// -------------------------- INNER CLASSES --------------------------

	/**
	 * This input panel is used by the referrers report.
	 */
	class ReferrersInputPanel extends AbstractUITreeInputPanel {
		// ----------------- STATIC PROPERTIES -------------------------
		/**
		 * Name of the input panel.
		 */
		private final static String INPUT_PANEL_NAME = "Referrers InputPanel";

		/**
		 * Result sets
		 */
		private TargetDomainResultSet domainResults;
		private TargetURLResultSet urlResults;

		// --------------------------- CONSTRUCTORS ---------------------------

		public ReferrersInputPanel(ToolPanelBase report) {
			// Text shown by the tree when there are no targets.
			super(report);
			setEmptyText(Message.Arg(Application.getResourceBundle(), "targets.not.available"));
		}

		@Override
		public String getPanelName() {
			return null;
		}

		@Override
		public String getDescription() {
			return INPUT_PANEL_NAME;
		}

		@Override
		public AbstractResultSet getResultSet() {
			return null;
		}

		public void rebuildNodes() {
			// Clears the nodes and finishes with nothing added, leaving the tree empty.
			clearNodes();
			finishNodes();
		}

		@Override
		public void refresh() {
			// Runs on the caller's thread: it reads the target domains and URLs from storage,
			// rebuilds the outer report's id lists and tree entries, then swaps the nodes on the
			// Swing thread.
			domainResults = ((Project) ReferrersReport.this.getProject()).getStorage().refreshTargetDomains(
					this);
			urlResults = ((Project) ReferrersReport.this.getProject()).getStorage().refreshTargetUrls(
					this);

			// Get the URL and domain IDs
			urlIds = new ArrayList();
			// Fresh lists are created rather than cleared, so a list that loadData already
			// assigned to referrers keeps its contents.
			domainIds = new ArrayList();

			Collection domainVals = domainResults.GetValues();
			Vector domains = domainVals != null ? new Vector(domainVals) : new Vector();
			// Domains are ordered by the project's stored TargetsSortType setting, with 0 when
			// none is stored.
			Collections.sort(domains, new DomainComparator(ReferrersReport.this.getProject().getDatabase().getIntSetting(
					"TargetsSortType", 0)));

			final Vector entries = new Vector();

			for (Iterator iterator = domains.iterator(); iterator.hasNext();) {
				TargetDomain domain = (TargetDomain) iterator.next();

				// The id is recorded before the URL check, so a domain with no secondary keys is
				// in domainIds but adds no URL ids and no tree node.
				domainIds.add(domain.GetID());

				Collection urlVals = urlResults.GetSecondaryKeys(domain.GetID());
				Vector urls = null;
				if (urlVals != null) {
					urls = new Vector(urlVals);
				}

				if (urls == null)
					continue;

				urlIds.addAll(urlResults.GetURLIDsByDomainID(domain.GetID()));

				// URLs under each domain are sorted in natural order before they become child
				// nodes.
				Collections.sort(urls);

				entries.add(new TreeEntry(domain.GetDomain(), urls, domain.GetColor()));
			}

			// Tree nodes are changed only on the Swing event thread; entries is final so the
			// runnable can read it.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					setLoading(false);
					clearNodes();
					for (int index = 0; index < entries.size(); index++) {
						addTreeEntry((TreeEntry) entries.get(index));
					}
					finishNodes();

					// After the rebuild, the project's current target URLs are written into the
					// tree if they differ from it, before loading is marked finished.
					DomainParser[] domParsers = ((Project) ReferrersReport.this.getProject()).getTargetUrls();
					if (needsUpdate(domParsers)) {
						updateTargets(domParsers);
					}

					setLoading(true);
					finishLoading();
				}
			});
		}

		/**
		 * Refreshes the panel when it is toggled.
		 */
		public void onToggle(boolean initializing) {
			// The initializing flag is ignored; every toggle queues a panel refresh.
			refreshView();
		}

		/**
		 * Queues this panel for a refresh of the report.
		 */
		public void refreshView() {
			// Queues only this panel, through the outer report's action queue.
			Vector actions = new RefreshVector();
			actions.add(this);
			ReferrersReport.this.addActions(actions);
		}

		@Override
		public JulianDay getEndDay() {
			return null;
		}

		@Override
		public void reset() {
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

		// Set the target URL
		@Override
		public void applySelection(com.evdevel.data.InputData inputData) {
			// The selection is read from the tree; the inputData argument is not used.
			TreePath[] tps = inputPanel.getTree().getSelectionPaths();
			// No selection clears the project's target URLs.
			if (tps == null) {
				((Project) ReferrersReport.this.getProject()).clearTargetUrls();
				return;
			}

			((Project) ReferrersReport.this.getProject()).allocateTargetUrls(tps.length);

			for (int index = 0; index < tps.length; index++) {
				Object[] path = tps[index].getPath();

				// path[0] is the root, path[1] a domain and path[2] a URL. A root > D > U path
				// sets URL U under domain D, a root > D path sets domain D with a null URL, and a
				// root-only path leaves its slot unset.
				if (path.length >= 3) {
					((Project) ReferrersReport.this.getProject()).setTargetUrl(path[2].toString(),
							path[1].toString(), index);
				} else if (path.length == 2) {
					((Project) ReferrersReport.this.getProject()).setTargetUrl(null, path[1].toString(), index);
				}
			}
		}

		@Override
		public void onInputChanged(com.evdevel.data.InputData inputData) {
			// Every input change writes the current tree selection to the project.
			applySelection(inputData);
		}
	}
}
