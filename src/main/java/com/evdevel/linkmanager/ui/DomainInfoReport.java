package com.evdevel.linkmanager.ui;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.DomainComparator;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetDomainResultSet;
import com.evdevel.linkmanager.db.TargetURLResultSet;
import com.evdevel.linkmanager.event.DatabaseChangeInfo;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.project.TargetIDReader;
import com.evdevel.linkmanager.ui.view.unverifiedreferrers.DomainsView;
import com.evdevel.linkmanager.ui.view.unverifiedreferrers.UnverifiedReferrersView;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.data.InputData;
import com.evdevel.event.DataListener;
import com.evdevel.ui.ActionCategory;
import com.evdevel.ui.AbstractUITreeInputPanel;
import com.evdevel.ui.ProgressTracker;
import com.evdevel.ui.TreeEntry;
import com.evdevel.ui.UIOutputViewManager;
import com.evdevel.ui.DelegatingDatabase;
import com.evdevel.ui.ToolPanelBase;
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
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

/**
 * Domain info report tool panel.
 */
public class DomainInfoReport extends ViewHost {

	/** Filters inputs for this and domain detail reports */
	private ArrayList urlIds = new ArrayList();
	private ArrayList domainIds = new ArrayList();
	/**
	 * Every URL and domain ID from the last input panel refresh. loadData falls back to these when
	 * the selection query finds nothing.
	 */
	private ArrayList allUrlIds = new ArrayList();
	private ArrayList allDomainIds = new ArrayList();
	/**
	 * Names of all domains from the last refresh, in the same sorted order as allDomainIds,
	 * including domains with no URLs.
	 */
	private ArrayList domainNames = new ArrayList();
	
	/** Filters panel */
	private DomainsInputPanel inputPanel;
	
	/** Outputs view system manager */
	private UIOutputViewManager viewManager;

	/** Domains view for DomainInfoReport report */
	private DomainsView domainsView;
	
	/** true if the tool panel is enabled */
	private boolean enabled = true;
	
	/** Pending DB change event */
	private DatabaseChangeInfo pendingEvent;
	
	/** Data loader for the domains list. */
	private TargetIDReader dataLoader;
	
	/** Localized strings */
	public static final String REPORT_TITLE = 
		Message.Arg(Application.getResourceBundle(), "report.domains");

	public static final String NA_TEXT = 
		Message.Arg(Application.getResourceBundle(), "n.a");

	public static final String UNKNOWN_HOST =
		Message.Arg(Application.getResourceBundle(), "unknown.host");
	
	public static final String LAST_CHANGE_DATE =
		Message.Arg(Application.getResourceBundle(), "last.change.date");

	/** Last active view register key */
	public static final String LAST_ACTIVE_VIEW_KEY = "MainReport.LastActiveView";
	/** Index of the last active view (persisted value). Defaults to ID_ZERO. */
	private int lastActiveView;
	
	public static final int ID_ZERO = 0;
	
	public static final int ID_ONE = 1;
	
	public static final int ID_TWO = 2;

	/**
	 * Key used to store the selected rank filter index.
	 */
	public static String rankFilterKey = "DomainsInfoReport.RankFilterIndex";
	
	private ContextHelpSet contextHelp;
	private ContextHelp urlInputHelp = ContextHelpFactory.create("domain-info-urlinput", null);
	private ContextHelp outputHelp = ContextHelpFactory.create("domains-output", null);
	private ContextHelp filterHelp = ContextHelpFactory.create("domain-info-filter", null);
	private ContextHelp categoryFilterHelp = ContextHelpFactory.create("domain-info-category-filter", null);
	private ContextHelp rankFilterHelp = ContextHelpFactory.create("domain-info-rank-filter", null);
	private ContextHelp dateFilterHelp = ContextHelpFactory.create("domain-info-date-filter", null);
	private ContextHelp domainDetailsHelp = ContextHelpFactory.create("domain-info-domain-details", null);
	private ContextHelp emailComposerHelp = ContextHelpFactory.create("domain-info-email-composer", null);
	private ContextHelp messageHistoryHelp = ContextHelpFactory.create("domain-info-message-history", null);
	
	/**
	 * Report constructor.
	 */
	public DomainInfoReport(Project project) {
		super(project, 0);
		
		getProject().addProjectLoadListener(this);
		inputPanel = new DomainsInputPanel(this);
		viewManager = new UIOutputViewManager();
		
		// create the views
		domainsView = new DomainsView(this, viewManager, inputPanel);
		viewManager.addView(domainsView);
		
		dataLoader = new TargetIDReader(project, "DomainsInfoReport [" + getProject().getProjectName() + "]");
	}
	
	/**
	 * Retrieves the URL IDs array
	 * @return ArrayList of IDs
	 */
	public ArrayList getUrlIds() {
		return urlIds;
	}
	
	/**
	 * Retrieves the domain IDs array
	 * @return ArrayList of IDs
	 */
	public ArrayList getDomainIds() {
		return domainIds;
	}
	
	/**
	 * Sets the enabled (active) status of this report
	 * @param enabled
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Implements report clearState() operation.
	 */
	@Override
	public void clearState() {
		for (int i = 0; i < viewManager.getViewCount(); ++i) {
			// Every view is cast to DomainsView, so only DomainsView instances may be added to
			// viewManager. Views that are not done are left alone.
			DomainsView o = (DomainsView)viewManager.getView(i);
			if (o.isDone())
				o.clearData();
		}
	}

	/**
	 * Returns the actions for this domain info report domain details.
	 *  
	 * @return domain details actions array.
	 */
	public AbstractAction[] getDomainActions() {
		// Always uses the first view, whichever view is selected.
		return ((DomainsView)viewManager.getView(0)).getToolbarActions();
	}
	
	/**
	 * Evaluate the input event and charge the views. 
	 * 
	 * @param event dataListener 
	 */	
	@Override
	public void onEventChanged(DataListener event) {
		// current view must always be valid
		if (viewManager.getSelectedIndex() == -1) {
			// The selected index is -1 before any view is shown, for example after loadSettings
			// clears the selection. lastActiveView restores the saved view.
			viewManager.showView(lastActiveView, false);
		}
		
		// refresh DomainsInfoReport input panels when settings or data changes
		Vector actions = new RefreshVector();
		boolean reload = false;
		UnverifiedReferrersView domainsView = (UnverifiedReferrersView)viewManager.getCurrentView();
		// With no event, the view receives the pending event, which stays pending here; only
		// refreshReport clears it.
		domainsView.onEvent(event != null? event : pendingEvent);
		
		if (event != null) {
			reload = event.containsChange(DatabaseChangeInfo.kReset);
			if (reload) {
				// clean up
				urlIds = null;
				domainIds = null;
				// report reset - refresh the input
				actions.add(inputPanel); 
				// the tree's reload does not hand on: the results load after it
				actions.add(viewManager.getCurrentView().getController());
			}
		}
		
		// A reset has already queued the input panel, so the checks below apply only to other
		// changes.
		if (!reload) {
			boolean refresh = false;
			boolean update = false;
			
			// refresh the input panel if pending or modified
			if (!inputPanel.isDone()) {
				actions.add(inputPanel);
			} else if (event != null && event.containsChange(DatabaseChangeInfo.kTargetsChanged)) {
				actions.add(inputPanel);
			} else {
				update = true;
			}
			
			boolean selected = false;
			if (update) {
				// The project URLs (selected in inputPanel in main report)
				DomainParser[] urls = ((Project)getProject()).getTargetUrls();
				
				// update the inputPanel selection if changed (user selected new URLs in main report)
				if (inputPanel.hasChanged(urls)) {
					// loadDomains runs after setBusy(false), and the tree is updated only after
					// setBusy(true). This is the same bracket refresh() uses on the event thread.
					inputPanel.setBusy(false);
					inputPanel.loadDomains(urls);
					inputPanel.setBusy(true);
					inputPanel.updateTree();
					selected = true;
					// updateTree does not hand on: a tree loaded before the targets were stored
					// loads them again, and the results load the new selection
					if (inputPanel.hasChanged(urls))
						actions.add(inputPanel);
					actions.add(viewManager.getCurrentView().getController());
				}
			}
			
			// When the selection was just reloaded, the results are queued above and not
			// redrawn here.
			if (!selected) {
				// check if the results need to be refreshed when the input wasn't modified
				if (viewManager.getCurrentView().getController().isDone()) {
					// Only changes that alter result rows queue the controller for a full reload.
					// Any other event, or none, just redraws the current view.
					if (event != null && (
							event.containsChange(DatabaseChangeInfo.kReferrersChanged) ||
							event.containsChange(DatabaseChangeInfo.kBackLinksChanged) ||
							event.containsChange(DatabaseChangeInfo.kDatabaseOpened) ||
							event.containsChange(DatabaseChangeInfo.kCategoriesChanged))) {
						// results changed
						actions.add(viewManager.getCurrentView().getController());
					} else {
						refresh = true;
					}
				}
				
				if (refresh) {
					domainsView.refresh();
				}
			}
		}
		
		addActions(actions);
	}

	/**
	 * Retrieve the pending event and merge it with the current report response
	 */
	@Override
	public void onEventReceived(DataListener event) {
		// A reset replaces whatever was pending instead of merging into it, since a reset already
		// forces the input panel to reload. Later events merge into the stored copy until
		// refreshReport consumes it.
		if ((pendingEvent == null) || (event.containsChange(DatabaseChangeInfo.kReset))) {
			pendingEvent = new DatabaseChangeInfo(event.getInfo());
		} else {
			pendingEvent.add(event.getInfo());
		}			
	}

	/**
	 * Implements report refreshReport() operation.
	 */
	@Override
	public void refreshReport() {
		// current view must always be valid
		if (viewManager.getSelectedIndex() == -1) {
			viewManager.showView(lastActiveView, false);
		}
		
		// prepare temp objects
		UnverifiedReferrersView domainsView = (UnverifiedReferrersView)viewManager.getCurrentView();
		Vector actions = new RefreshVector();
		boolean reload = false;
	
		// notify the views to handle this event
		domainsView.onEvent(pendingEvent);

		if (pendingEvent != null) {
			// Any pending event enables all views, whatever changes it holds.
			viewManager.enableAllViews();
			reload = pendingEvent.containsChange(DatabaseChangeInfo.kReset);
			if (reload) {
				// report reset - refresh the input
				actions.add(inputPanel); 
				// the tree's reload does not hand on: the results load after it
				actions.add(viewManager.getCurrentView().getController());
			}
		}

		if (!reload) {
			boolean refresh = false;
			boolean update = false;
			boolean selected = false;
			
			// refresh the input panel if pending or modified
			if (!inputPanel.isDone()) {
				actions.add(inputPanel);
			} else if (pendingEvent != null && pendingEvent.containsChange(DatabaseChangeInfo.kTargetsChanged)) {
				actions.add(inputPanel);
			} else {
				update = true;
			}

			// check if the results need to be refreshed when the input wasn't modified
			if (viewManager.getCurrentView().getController().isDone()) {
				if (pendingEvent != null && (
						pendingEvent.containsChange(DatabaseChangeInfo.kReferrersChanged) ||
						pendingEvent.containsChange(DatabaseChangeInfo.kBackLinksChanged) ||
						pendingEvent.containsChange(DatabaseChangeInfo.kDatabaseOpened) ||
						pendingEvent.containsChange(DatabaseChangeInfo.kCategoriesChanged))) {
					// results changed
					actions.add(viewManager.getCurrentView().getController());
				} else {
					refresh = true;
				}
			}
			
			if (update) {
				// The project URLs (selected in inputPanel in main report)
				DomainParser[] urls = ((Project)getProject()).getTargetUrls();
				
				// update the inputPanel selection if changed (user selected new URLs in main report)
				if (inputPanel.hasChanged(urls)) {
					inputPanel.setBusy(false);
					inputPanel.loadDomains(urls);
					inputPanel.setBusy(true);
					inputPanel.updateTree();
					selected = true;	
					if (inputPanel.hasChanged(urls))
						actions.add(inputPanel);
					actions.add(viewManager.getCurrentView().getController());
				}
			}
			
			if (!selected) {
				if (refresh) {
					// check if need to refresh when the input wasn't modified
					domainsView.refresh();
				}
			}
		}
		
		// The pending event is consumed here, so each batch of received events drives one refresh.
		if (pendingEvent != null) {
			pendingEvent = null;
		}

		addActions(actions);
	}

	/**
	 * Implements report getReportName() operation.
	 */
	@Override
	public String getReportName() {
		return REPORT_TITLE;
	}

	/**
	 * Loads the views settings, etc.
	 */
	@Override
	public void loadSettings() {
		viewManager.clearSelection();
		viewManager.resetAllViews();
		
		// load the current view (last active)
		lastActiveView = getProject().getDatabase().getInt(
			LAST_ACTIVE_VIEW_KEY, ID_ZERO);
		// A stored negative index falls back to the first view.
		if (lastActiveView < 0) {
			lastActiveView = ID_ZERO;
		}
		viewManager.markInitialized();		
	}
	
	/**
	 * Saves the views settings, etc.
	 */
	@Override
	public void saveSettings() {
		viewManager.updateAllViews();
		lastActiveView = viewManager.getSelectedIndex();
		if (lastActiveView < -1) {
			lastActiveView = ID_ZERO;
		}		
		getProject().getDatabase().putInt(LAST_ACTIVE_VIEW_KEY, lastActiveView);
		getProject().getDatabase().flush();
	}

	/**
	 * Implements report setScale(double scale) operation.
	 */
	@Override
	public void setScale(double scale) {
	}

	/**
	 * Implements report updateContent() operation.
	 */
	@Override
	public void updateContent() {
		// Handled as a reset: the ID lists are dropped and the input panel is queued to reload.
		onEventChanged(new DatabaseChangeInfo(DatabaseChangeInfo.kReset));
	}

	/**
	 * Implements report createLeftPanel() operation.
	 */
	@Override
	protected JPanel createLeftPanel() {
		// propagate the header panel from the current view
		return viewManager.getCurrentView().getHeaderPanel();
	}

	/**
	 * Implements report createRightPanel() operation.
	 */
	@Override
	protected JPanel createRightPanel() {
		// propagate the side panel from the current view
		return viewManager.getCurrentView().getSidePanel();
	}

	/**
	 * Implements report createTopPanel() operation.
	 */
	@Override
	protected JPanel createTopPanel() {
		// create and populate the input panel
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(inputPanel.createScrollPane(IconSet.treeIcon), BorderLayout.CENTER);
		
		// attach popup to the tree
		Project project = (Project)getProject(); 
		inputPanel.getTree().addMouseListener( project.createPopupListener(true) );
		
		panel.add( ((Project)getProject()).createTargetDomainsHeaderPanel(inputPanel, null, null), BorderLayout.NORTH);
		
		quickActionsPanel = new QuickActionsPanel();
		ActionCategory domains = new ActionCategory(UserInterface.getMessage("domains"));
		domains.add(new ProgressTracker(
			Application.getResourceBundle().getString("update.contact.title"),
			Application.getResourceBundle().getString("update.contact.description"),
			new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/update-reciprocal.png"))) {

			@Override
			public boolean execute() {
				((DomainsView)viewManager.getView(ID_ZERO)).updateContactInfo();
				return false;
			}
		});
		
		domains.add(new ProgressTracker(
				Message.Arg(Application.getResourceBundle(), "show.reciprocal.details"),
				Message.Arg(Application.getResourceBundle(), "show.reciprocal.details.description"),
				new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/bothlink.png"))) {

				@Override
				public boolean execute() {
					((DomainsView)viewManager.getView(ID_ZERO)).showReciprocalDetails();
					return false;
				}
		});

		domains.add(new ProgressTracker(
				Message.Arg(Application.getResourceBundle(), "update.reciprocal"),
				Message.Arg(Application.getResourceBundle(), "update.reciprocal.description"),
				new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/bothlink.png"))) {

				@Override
				public boolean execute() {
					((DomainsView)viewManager.getView(ID_ZERO)).updateReciprocal(true);
					return false;
				}
		});

		// The ignore actions are created once when the panel is built and reused on every run.
		// actionPerformed receives a null event.
		final AbstractAction ignoreAction = ((DomainsView)viewManager.getView(ID_ZERO)).createIgnoreLinksAction(true);
		domains.add(new ProgressTracker(
			Message.Arg(Application.getResourceBundle(), "ignore.links"),
			Message.Arg(Application.getResourceBundle(), "ignore.links.description"),
			new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/deleted.png"))) {

  			@Override
  			public boolean execute() {
  				ignoreAction.actionPerformed(null);
  				return false;
  			}
		});

  		final AbstractAction doNotIgnoreAction = ((DomainsView)viewManager.getView(ID_ZERO)).createIgnoreLinksAction(false);
  		
		domains.add(new ProgressTracker(
			Message.Arg(Application.getResourceBundle(), "do.not.ignore.links"),
			Message.Arg(Application.getResourceBundle(), "do.not.ignore.links.description"),
			new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/man-added.png"))) {

  			@Override
  			public boolean execute() {
  				doNotIgnoreAction.actionPerformed(null);
  				return false;
  			}
		});
		
		quickActionsPanel.AddCategory(domains);

		ActionCategory view = new ActionCategory(UserInterface.getMessage("items"));
		view.add(new ProgressTracker(
				Message.Arg(Application.getResourceBundle(), "show.all.items"),
				Message.Arg(Application.getResourceBundle(), "show.all.items.description"),
				new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/all_urls.png"))) {

				@Override
				public boolean execute() {
					((DomainsView)viewManager.getView(ID_ZERO)).setDisplayFilterIndex(0);
					return false;
				}
		});
		
		view.add(new ProgressTracker(
				Message.Arg(Application.getResourceBundle(), "show.contacted"),
				Message.Arg(Application.getResourceBundle(), "show.contacted.description"),
				new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/emailenv.png"))) {

				@Override
				public boolean execute() {
					((DomainsView)viewManager.getView(ID_ZERO)).setDisplayFilterIndex(1);
					return false;
				}
		});
		
		view.add(new ProgressTracker(
				Message.Arg(Application.getResourceBundle(), "show.contact.avail"),
				Message.Arg(Application.getResourceBundle(), "show.contact.avail.desc"),
				new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/contact-available.png"))) {

				@Override
				public boolean execute() {
					((DomainsView)viewManager.getView(ID_ZERO)).setDisplayFilterIndex(3);
					return false;
				}
		});
		
		view.add(new ProgressTracker(
				Message.Arg(Application.getResourceBundle(), "show.drafts"),
				Message.Arg(Application.getResourceBundle(), "show.drafts.description"),
				new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/draft.png"))) {

				@Override
				public boolean execute() {
					((DomainsView)viewManager.getView(ID_ZERO)).setDisplayFilterIndex(9);
					return false;
				}
		});
		
		view.add(new ProgressTracker(
				Message.Arg(Application.getResourceBundle(), "show.reciprocal.linking"),
				Message.Arg(Application.getResourceBundle(), "show.reciprocal.linking.description"),
				new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/reciprocal.png"))) {

				@Override
				public boolean execute() {
					((DomainsView)viewManager.getView(ID_ZERO)).setDisplayFilterIndex(5);
					return false;
				}
		});
		
		view.add(new ProgressTracker(
				Message.Arg(Application.getResourceBundle(), "se.select.all"),
				Message.Arg(Application.getResourceBundle(), "se.select.all.description"),
	  				IconSet.selectAllIcon) {
				@Override
				public boolean execute() {
		  			((DomainsView)viewManager.getView(ID_ZERO)).selectAll();
		  			return false;
				}
			});

		quickActionsPanel.AddCategory(view);
		
		
		panel.add(quickActionsPanel, BorderLayout.SOUTH);
		
		return panel;
	}

	/**
	 * Implements report createCenterComponent() operation.
	 */
	@Override
	protected JComponent createCenterComponent() {
		// propagate the center component from the active view
		return viewManager.getCurrentView().getFirstComponent();
	}

	/**
	 * Implements report createBottomPanel() operation.
	 */
	@Override
	protected JPanel createBottomPanel() {
		return viewManager.buildMainPanel();
	}
	
	/**
	 * Returns the enabled (active) status for this report
	 * @return boolean active
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Retrieves the input panel selected domain keys
	 * @return String[] domain keys
	 */
	public String[] getDomainKeys() {
		InputData data = inputPanel.getInputData();
		if (data == null) {
			// Callers must handle null when the panel has no input data.
			return null;
		}
		
		Set keys = data.getKeys();
		// Keys come from a Set, so each appears once, in no guaranteed order.
		return (String[])keys.toArray(new String[keys.size()]);
	}

	/**
	 * Retrieves the input panel selected domain names
	 * @return String[] domain names
	 */
	public String[] getDomainNames() {
		if (domainNames == null) {
			return null;
		}
		
		String[] result = new String[domainNames.size()];
		return (String[])domainNames.toArray(result);
	}

	/**
	 * Loads the URL and domain IDs for the input panel selection.
	 *  
	 * @param database database to load the data from
	 */
	public void loadData(DelegatingDatabase database)
		throws SQLite.Exception
	{
		// check if there are any domains specified
		if (inputPanel.isNoData()) {
			// domains not selected
			return;
		}

		// get the selected domains
		InputData input = inputPanel.getInputData();
		// Reached only when the panel has data. With no data the method returned above, and the ID
		// lists keep their previous values.
		if (input == null) {
			// domains not selected. Cleanup the local arrays
			urlIds = null;
			domainIds = null;
		} else {			
			// query the selected targets url
			dataLoader.setFilter(input);
			urlIds = dataLoader.getUrlIds(database);
			domainIds = dataLoader.getDomainIds(database);
		}
		
		// fall back to all IDs when nothing was found
		if (urlIds == null || urlIds.size() == 0) {
			// The fallback assigns the same list objects, not copies. refresh() later assigns new
			// lists to allUrlIds and allDomainIds, so urlIds and domainIds keep the old contents
			// until loadData runs again. An empty query result therefore yields every domain and
			// URL rather than none.
			urlIds = allUrlIds;
		}
		if (domainIds == null || domainIds.size() == 0) {
			domainIds = allDomainIds;
		}
		
		inputPanel.refreshPanel();
	}
	
	/**
	 * Filters the domain details using domainId.
	 * 
	 * @param domainId domain id
	 */
	public void filterDomains(String domainId) {
		// filter using domain id.
		domainsView.setSelectedDomain(domainId);
		domainsView.resetFilters();
		domainsView.onRemoved();
	}

	/**
	 * Creates a ContextHelpSet used to display help messages
	 * for all components shown in this report.
	 * 
	 * @return a ContextHelpSet
	 */
	@Override
	public ContextHelpSet createContextHelp() {
		// Built once; later calls return the same set, so help is attached to the tree only on the
		// first call.
		if (contextHelp == null) {
			contextHelp = new ContextHelpSet();
			
			// attach help to domains input panel tree
			urlInputHelp.attach(inputPanel.getTree());
			
			contextHelp.add(outputHelp);
			contextHelp.add(urlInputHelp);
			contextHelp.add(filterHelp);
			contextHelp.add(categoryFilterHelp);
			contextHelp.add(rankFilterHelp);
			contextHelp.add(dateFilterHelp);
			contextHelp.add(domainDetailsHelp);
			contextHelp.add(emailComposerHelp);
			contextHelp.add(messageHistoryHelp);
		}
		
		return contextHelp;
	}
	
	/**
	 * Attaches the filter area context help to the component
	 * 
	 * @param component JComponent top host
	 */
	public void attachFilterHelp(JComponent component) {
		filterHelp.attach(component);
		categoryFilterHelp.attach(component);
		rankFilterHelp.attach(component);
		dateFilterHelp.attach(component);
	}

	/**
	 * Attaches the output area context help to the component
	 * 
	 * @param component JComponent top host
	 */
	public void attachOutputHelp(JComponent component) {
		outputHelp.attach(component);
	}

	/**
	 * Attaches the domain details context help to the component
	 * 
	 * @param component JComponent top host
	 */
	public void attachDetailsHelp(JComponent component) {
		domainDetailsHelp.attach(component);
		emailComposerHelp.attach(component);
		messageHistoryHelp.attach(component);
	}

	@Override
	public void setDetailsPanel(JPanel panel) {
		attachDetailsHelp(panel);
	}

	@Override
	public void setMainComponent(JComponent component) {
		attachOutputHelp(component);
	}

	@Override
	public void setFilterPanel(JPanel panel) {
		attachFilterHelp(panel);
	}

	@Override
	public void requestData(DelegatingDatabase reader) {
		Vector actions = new RefreshVector();
		actions.add(reader);
		addActions(actions);
	}

	@Override
	public void loadSelectedTargetIds(DelegatingDatabase database) throws SQLite.Exception {
		loadData(database);
	}

	@Override
	public boolean hasTargetDomains() {
		return domainNames != null && domainNames.size() > 0;
	}

	@Override
	public String[] getTargets() {
		return getDomainNames();
	}

	@Override
	public String[] getSelectedTargets() {
		return getDomainKeys();
	}

	@Override
	public ArrayList getSelectedTargetIds() {
		return domainIds;
	}

	@Override
	public String getTargetFilter() {
		StringBuffer filter = new StringBuffer();
		for (int i = 0; urlIds != null && i < urlIds.size(); i++) {
			if (i > 0)
				filter.append(',');
			filter.append(urlIds.get(i));
		}
		return filter.toString();
	}

	/**
	 * Reloads the domains view.
	 */
	public void reloadDomainsView() {
		domainsView.reload();
	}
	
	/**
	 * Domains report input panel.
	 */
	class DomainsInputPanel extends AbstractUITreeInputPanel {
		
		/** panel title */
		private static final String TITLE = "Domain Info InputPanel";
		
		/** result domains subset pointers */
		private TargetDomainResultSet domainResults;
		private TargetURLResultSet urlResults;
		
		/**
		 * Creates the domains input panel
		 * @param host ToolPanelBase
		 */
		public DomainsInputPanel(ToolPanelBase host) {
			super(host);
			setEmptyText(Message.Arg(Application.getResourceBundle(), "targets.not.available"));
		}
		
		/**
		 * Resets the panel, clearing the selections and expanding the tree
		 */
		public void reloadPanel() {
			// clear selection
			clearNodes();
			
			// expand tree
			expandAll();
		}
		
		/**
		 * Notifies the report that the selection changed.
		 * 
		 * @param noSelection
		 */
		public void onSelectionChanged(boolean noSelection) {
			notifyReportChanged();
		}
		
		/** 
		 * Sends the RefreshVector() to the Report Engine
		 */
		public void notifyReportChanged() {
			Vector actions = new RefreshVector();
			
			actions.add(this);
			
			DomainInfoReport.this.addActions(actions);
		}
		
		/**
		 * Implements AbstractUITreeInputPanel.
		 * @return String panel name
		 */
		@Override
		public String getName() {
			return null;
		}
	
		/**
		 * Implements AbstractUITreeInputPanel.
		 * @return String panel description
		 */
		@Override
		public String getDescription() {
			return "Domain Info InputPanel";
		}
	
		/**
		 * Implements AbstractUITreeInputPanel.
		 * @return AbstractResultSet
		 */
		@Override
		public AbstractResultSet getResultSet() {
			return null;
		}
	
		/**
		 * Implements AbstractUITreeInputPanel.
		 */
		@Override
		public void refresh() {
			domainResults = ((Project)DomainInfoReport.this.getProject()).getStorage().refreshTargetDomains(this);
			urlResults = ((Project)DomainInfoReport.this.getProject()).getStorage().refreshTargetUrls(this);
			// New lists are assigned rather than cleared, so lists handed out earlier keep their
			// contents.
			allUrlIds = new ArrayList();
			allDomainIds = new ArrayList();
			domainNames = new ArrayList();
			
			Collection col = domainResults.GetValues();
			Vector domains = (col != null? new Vector(col) : new Vector());

			// The order comes from the project setting "TargetsSortType", 0 when unset. Tree
			// entries, domainNames and allDomainIds all follow it.
			Collections.sort(domains, new DomainComparator(
					DomainInfoReport.this.getProject().getDatabase().getInt("TargetsSortType", 0)));
			
			Vector entriesVector = new Vector();
			for (Iterator it = domains.iterator(); it.hasNext(); ) {
				TargetDomain d = (TargetDomain)it.next();
				
				// The ID and name are recorded before the URL check. Domains with no URL keys
				// still appear in allDomainIds and domainNames, but they get no tree entry and add
				// no URL IDs.
				allDomainIds.add(d.GetID());
				domainNames.add(d.GetDomain());
								
				col = urlResults.GetSecondaryKeys(d.GetID());
				Vector keys = null;
				if (col != null) {
					keys = new Vector(col);
				}
				
				if (keys == null) {
					continue;
				}
				
				allUrlIds.addAll(urlResults.GetURLIDsByDomainID(d.GetID()));
				
				// Keys must be mutually Comparable; they are listed in natural order under their
				// domain.
				Collections.sort(keys);
				TreeEntry entry = new TreeEntry(d.GetDomain(), keys, d.GetColor());
				entriesVector.add(entry);
			}
			
			final Vector entries = entriesVector;
			
			// Tree changes are posted to the Swing event thread. The entry list is fully built
			// before posting and is not touched afterwards.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					//get data from the selection and charge the treesets in this panel
					setBusy(false);
					clearNodes();
					
					for (int i = 0; i < entries.size(); ++i) {
						addEntry((TreeEntry)entries.get(i));
					}
					
					expandAll();
					
					// The project URLs (selected in inputPanel in main report)
					DomainParser[] urls = ((Project)DomainInfoReport.this.getProject()).getTargetUrls();
					
					// update the inputPanel selection if changed (user selected new URLs in main report)
					if (hasChanged(urls)) {
						// clearNodes dropped the old selection, so it is restored from the
						// project's target URLs when they differ.
						loadDomains(urls);
					}
					
					setBusy(true);
					updateTree();
				}});
		}
	
		/**
		 * Implements AbstractUITreeInputPanel.
		 * @return JulianDay, end date
		 */
		@Override
		public JulianDay getEndDay() {
			return null;
		}
	
		/**
		 * Implements AbstractUITreeInputPanel.
		 * @return JulianDay, start date
		 */
		@Override
		public JulianDay getStartDay() {
			return null;
		}
	
		/**
		 * Implements AbstractUITreeInputPanel.
		 * @return int trees count
		 */
		@Override
		public int getCount() {
			return -1;
		}
	
		/**
		 * Implements AbstractUITreeInputPanel.
		 * @return int status
		 */
		@Override
		public int getStatus() {
			return 1;
		}
	
		/**
		 * Implements AbstractUITreeInputPanel.
		 * @param data InputData
		 */
		@Override
		public void applySelection(InputData data) {
			TreePath[] selPaths = inputPanel.getTree().getSelectionPaths();
			
			if (selPaths == null) {
				((Project)DomainInfoReport.this.getProject()).clearTargetUrls();
			} else {
				((Project)DomainInfoReport.this.getProject()).allocateTargetUrls(selPaths.length);
			
				for (int i = 0; i < selPaths.length; i++) {
					Object[] path = selPaths[i].getPath();
					
					// Path element 0 is the tree root, 1 a domain entry and 2 one of its keys. A
					// key row stores key and domain, a domain row stores the domain with a null
					// key, and the root alone leaves slot i unset. Slot i follows the order of the
					// selection paths.
					if (path.length >= 3) {
						((Project)DomainInfoReport.this.getProject()).setTargetUrl(path[2].toString(), path[1].toString(), i);
					} else if (path.length == 2) {
						((Project)DomainInfoReport.this.getProject()).setTargetUrl(null, path[1].toString(), i);
					}
				}
			}
		}
		
		/**
		 * Implements AbstractUITreeInputPanel.
		 * @param data InputData
		 */
		@Override
		public void applyNow(InputData data) {
			applySelection(data);
		}
	
		/**
		 * Implements AbstractUITreeInputPanel.
		 */
		@Override
		public void reset() {
		}	
	}

	/**
	 * Implements onVisibilityChanged report visibility allowing the reload.
	 * @param visible Report visibility change
	 */
	@Override
	public void onVisibilityChanged(boolean visible) {
		// Refreshes only when the report is asked to be visible and is already shown. This runs
		// before the base class handles the change.
		if (visible == isShown() && visible) {
			if (domainsView != null) {
				domainsView.refresh3();
			}
		}
		
		super.onVisibilityChanged(visible);
	}

	/**
	 * Implements the report operation.
	 * 
     * @return Icon
     */
	@Override
	public Icon getIcon() {
		return UserInterface.loadIcon("com/evdevel/ui/images/domain.png");
	}

	/**
	 * Implements the report operation.
	 * 
     * @return Title
     */
	@Override
	public String getTitle() {
		return UserInterface.getMessage("report.desc.do");
	}

	@Override
	public Hashtable getSettings() {
		return domainsView.getFilterState();
	}
	
	@Override
	public void applySettings(Hashtable settings) {
		domainsView.applyFilterState(settings);
	}


}
