/*
 * Shows the project's gathered referrer URLs in a sortable, filterable table, with a details pane
 * for the selected row and menus that update, categorize, ignore, delete and restore them. The
 * inner OutputPanel supplies the query through getName and receives rows through getResultSet. Its
 * refresh turns those rows into Referrer objects in pendingReferrers, and applyFilters copies the
 * matching ones into the shared referrers vector. ReportTableModel, TableRenderer and the actions
 * all index that vector by table row. Filter widgets rerun applyFilters or pass outputPanel to
 * viewHost.addAction. Column layout, sort and filter choices persist through database preferences
 * and a string view-state table.
 */
package com.evdevel.linkmanager.ui.view.unverifiedreferrers;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.ConfigurationException;
import com.evdevel.data.InputData;
import com.evdevel.event.DataListener;
import com.evdevel.event.InputChangeListener;
import com.evdevel.event.InputChangedEvent;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.LinkCategory;
import com.evdevel.linkmanager.db.LinkCategoryItem;
import com.evdevel.linkmanager.db.LinkCategoryItemResultSet;
import com.evdevel.linkmanager.db.LinkCategoryResultSet;
import com.evdevel.linkmanager.db.LinksCountEvolutionResultSet;
import com.evdevel.linkmanager.db.Referrer;
import com.evdevel.linkmanager.db.ReferrerCategory;
import com.evdevel.linkmanager.db.ReferrerCategoryResultset;
import com.evdevel.linkmanager.db.ReferrerDomain;
import com.evdevel.linkmanager.db.ReferrerURLInfo;
import com.evdevel.linkmanager.db.SqlStatements;
import com.evdevel.linkmanager.db.StatusFlags;
import com.evdevel.linkmanager.event.DatabaseChangeInfo;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.project.ProjectStorage;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.linkmanager.ui.Callback;
import com.evdevel.linkmanager.ui.CategoryFilter;
import com.evdevel.linkmanager.ui.EditLinkDialog;
import com.evdevel.linkmanager.ui.FilterCombo;
import com.evdevel.linkmanager.ui.LinkCategoryFilter;
import com.evdevel.linkmanager.ui.LinkCategoryManager;
import com.evdevel.linkmanager.ui.RankChangeFilter;
import com.evdevel.linkmanager.ui.ReferrerRankFilter;
import com.evdevel.linkmanager.ui.RefreshListener;
import com.evdevel.linkmanager.ui.ReferrersReport;
import com.evdevel.linkmanager.ui.SearchOptions;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.linkmanager.ui.ViewFlags;
import com.evdevel.linkmanager.ui.util.renderers.RankChangePanel;
import com.evdevel.linkmanager.util.IRankChange;
import com.evdevel.linkmanager.util.ReferrerComparator;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.resultset.ResultSet;
import com.evdevel.ui.AbstractSectionPanel;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.ChartBase;
import com.evdevel.ui.ColorScheme;
import com.evdevel.ui.ColumnItem;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.PanelModel;
import com.evdevel.ui.SelectColumns;
import com.evdevel.ui.SelectableTableModel;
import com.evdevel.ui.TableColumnInfo;
import com.evdevel.ui.ToolPanelBase;
import com.evdevel.ui.TreePanel;
import com.evdevel.ui.UIOutputViewManager;
import com.evdevel.ui.WrapLayout;
import com.evdevel.ui.util.IconSet;
import com.evdevel.util.AbstractClearFiltersButton;
import com.evdevel.util.ClipboardUtil;
import com.evdevel.util.DomainParser;
import com.evdevel.util.FilterPane;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.SystemInfo;
import com.evdevel.util.UrlOpener;
import com.evdevel.util.WebUtils;
import com.evdevel.util.url.URLUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Section panel for the unverified-referrers report. The host calls createSidePanel or
 * createToolPanel, getFirstComponent or getMainComponent, reset, update and refresh3, and the
 * panel answers them mostly by delegating to its OutputPanel.
 */
public class ReferrersView extends AbstractSectionPanel implements UnverifiedReferrersView {

	/**
	 * Owning report; gives access to the project and its database preferences, help binding, the
	 * active flag and addAction.
	 */
	private ReferrersReport     viewHost;
	/**
	 * Registered with the project as the report's output view in refresh3 and apply;
	 * onDatabaseEvent clears it when referrer data changes.
	 */
	private UIOutputViewManager outputViewManager;
	/**
	 * Created in createSidePanel, so it is null before that call; update checks for null for this
	 * reason, while loadColumnPrefs and applyFilters use it directly.
	 */
	private ReferrerFilter referrerFilter;
	private ReferrerRankChangeFilter rankChangeFilter;
	/**
	 * Built at field initialization so the side panel can add its criteria later; its FilterData
	 * callback reruns the filter on outputPanel.
	 */
	private FilterComponent filterComponent = new FilterComponent();

	/**
	 * Filled only by OutputPanel.refresh; null until then, which makes buildLinkCategoryMenu
	 * return null.
	 */
	private LinkCategoryItemResultSet linkCategoryItems;
	private LinkCategoryResultSet     linkCategories;
	/**
	 * ReferrerCategory values taken from the referrer category result set in OutputPanel.refresh;
	 * read by every "assign to category" menu and by the details panel's category label.
	 */
	private Vector                    referrerCategories;
	private CategoryFilter         categoryFilter;
	private LinkCategoryFilter     linkCategoryFilter;
	/**
	 * Status combo built by buildStatusFilter; its selected index chooses the switch case in
	 * applyFilters, and index 9 also changes which menus and actions are offered.
	 */
	private FilterCombo         displayFilter;
	/**
	 * Created in the constructor before any filter listener that refers to it is attached.
	 */
	private OutputPanel            outputPanel;
	private TreePanel              contentPane;
	private FilterRefreshListener  filterListener;
	private JComponent             contentComponent;
	/**
	 * Rows currently shown in the table, after filtering and sorting. The OutputPanel constructor
	 * creates the vector, applyFilters clears and refills it, and every row index in this class
	 * refers to it.
	 */
	private Vector                 referrers;
	private JButton                columnsButton;
	private AbstractClearFiltersButton clearFiltersButton;
	/**
	 * Turned off by restoreSelection while it rebuilds the selection, so the selection listener
	 * does not call openSelectedReferrers and overwrite the project's stored referrer URLs with a
	 * half-built selection.
	 */
	private boolean                selectionSyncing = true;
	/**
	 * Its state chooses the query in OutputPanel.getName, which passes the negation, and decides
	 * whether uncategorized referrer cells are drawn bold.
	 */
	private ExtendedJToggleButton showNotLinkingButton = new ExtendedJToggleButton();
	/**
	 * Two decimal places, so 3.14159 prints as "3.14"; used for the quality ratio and for model
	 * column 10.
	 */
	private final static NumberFormat rankFormat           = new DecimalFormat("0.00");
	private JPanel filterPanel;
	private ReciprocalRelationCreator reciprocalRelationCreator;
	
	// Columns
	public final static int COLUMN_INDEX          = 0;
	/**
	 * Column constants are model indexes shared by createReportColumns,
	 * ReportTableModel.GetValueAt and TableRenderer; model column 10 has no constant and is
	 * written as a literal.
	 */
	public final static int COLUMN_REFERRER       = 1;
	public final static int COLUMN_PAGE_RANK      = 2;
	public final static int COLUMN_ALEXA_RANK     = 3;
	public final static int COLUMN_QUALITY_RATIO  = 4;
	public final static int COLUMN_LINK_OUTBOUND  = 5;
	public final static int COLUMN_DATE_ADDED     = 6;
	public final static int COLUMN_STATUS         = 7;
	public final static int COLUMN_LAST_UPDATE    = 8;
	public final static int COLUMN_IP             = 9;

	// settings keys
	private final static String columnWidthKey     = "ReferrerReportColumnWidth";
	/**
	 * columnWidthKey, above, is followed by a model index, so the Alexa column's width is stored
	 * under "ReferrerReportColumnWidth3"; the sort keys hold ReferrerComparator's mode and
	 * direction.
	 */
	private final static String sortCriteriaKey    = "ReferrerReportSortCriteria";
	private final static String sortOrderKey       = "ReferrerReportSortOrder";
	private final static String selectedFilterKey  = "ReferrerReportSelectedFilter";
	private final static String showNotLinkingKey  = "ReferrerReport.ShowNotLinking";
	/**
	 * Vertical divider position between the table and the details pane; loadColumnPrefs defaults
	 * it to 500.
	 */
	private final static String splitterKey		   = "ReferrerReport.OutputPanel.Splitter";

	/**
	 * Constructed with addPrefix false, so they carry the short labels used inside the "Update"
	 * submenu built by buildUpdateMenu.
	 */
	private AbstractAction updateSelectedRefsAction = new ReferrersView.UpdateSelectedReferrers(false);
	private AbstractAction updateVisibleAction = new ReferrersView.UpdateVisibleURLs(false);
	private AbstractAction updatePageRankSelectedAction = new ReferrersView.UpdatePageRankSelectedReferrers(false);
	private AbstractAction updateNewAction = new ReferrersView.UpdateNewReferrers(false);
	/**
	 * Has only one constructor and one label; it lives in the submenu only.
	 */
	private AbstractAction updateNoRankAction = new ReferrersView.UpdateNoRankReferrers();
	
	/**
	 * Prefixed-label versions of the same actions, handed out by getPopupActions.
	 */
	private AbstractAction updateSelectedAction = new ReferrersView.UpdateSelectedReferrers();
	private AbstractAction updateVisibleUrlsAction = new ReferrersView.UpdateVisibleURLs();
	private AbstractAction updatePageRankAction = new ReferrersView.UpdatePageRankSelectedReferrers();
	private AbstractAction updateNewReferrersAction = new ReferrersView.UpdateNewReferrers();
	
	/**
	 * Headers of the four-column link-category table in the details pane, index-aligned with
	 * columnClasses and with LinkCategoryModel.getValueAt: name, link text, priority, description.
	 */
	private final static String columnNames[] = {
			Message.Arg(Application.getResourceBundle(), "lk.cat"),
			Message.Arg(Application.getResourceBundle(), "link.text"),
			Message.Arg(Application.getResourceBundle(), "linkcat.priority"),
			Message.Arg(Application.getResourceBundle(), "event.description")
	};
	/**
	 * Priority is the only Integer column, so LinkTableRenderer centers it and left-aligns the
	 * others.
	 */
	private final static Class  columnClasses[] = {
			String.class,
			String.class,
			Integer.class,
			String.class
	};
	/**
	 * A display column index is appended, e.g. "LinkTable.ColumnSize0", by
	 * ReferrerDetailsPanel.SavePrefs and LoadPrefs.
	 */
	private final static String linkTableColumnSizeKey = "LinkTable.ColumnSize";

	/**
	 * Set by setBusy; resortIfNeeded, called from refresh3, re-sorts the current rows once and
	 * clears it.
	 */
	private boolean refreshPending = false;

	/**
	 * A model index is appended to both keys; they store each column's visibility and its display
	 * position for loadColumnPrefs and saveColumnPrefs.
	 */
	public final static String columnIsSelectedKey = "ReferrersView.ColumnIsSelected";
	public final static String columnUIIndexKey    = "ReferrersView.ColumnUIIndex";

	/**
	 * One entry per model column, created in the OutputPanel constructor and overwritten element
	 * by element by showColumnChooser; the column-mapping helpers scan it.
	 */
	private TableColumnInfo[] reportColumns;

	// view state keys
	public final static String showCompLinkKey          = "show comp link";
	/**
	 * Keys of the Hashtable exchanged by getViewState and applyViewState; every value is stored as
	 * a String and parsed back on apply.
	 */
	public final static String displayFilterIndexKey    = "display filter index";
	public final static String categoryFilterIdKey      = "category filter id";
	public final static String linkCategoryFilterIdKey  = "link category filter ID";
	public final static String filterTextKey            = "filter component text";
	public final static String filterIndexKey           = "filter component index";
	public final static String referrerFilterIndexKey   = "referrer filter index";
	public final static String rankChangeFilterIndexKey = "referrer change filter index";

	/**
	 * View state that could not be applied yet. setViewState parks it here, applyFilters applies
	 * and clears it through applyPendingViewState, and getName reads the toggle state from it
	 * first.
	 */
	private Hashtable pendingPrefs;
	
	/**
	 * Order matters: buildStatusFilter must run before createSidePanel and reset, which use
	 * displayFilter, and outputPanel must exist before the filter listeners below refer to it.
	 */
	public ReferrersView(ReferrersReport viewHost,  UIOutputViewManager outputViewManager, TreePanel contentPane) {
		super(viewHost);
		// Under SetSelected, false shows the first icon and true shows the second.
		showNotLinkingButton.SetIcons(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/linking.png")), new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/notlinking.png")));
		this.viewHost = viewHost;

		this.contentPane = contentPane;
		buildStatusFilter();
		this.outputViewManager = outputViewManager;

		// output panel
		outputPanel = new OutputPanel(this.viewHost);
		// Registers the output panel with the content tree panel as an action.
		this.contentPane.addAction(outputPanel);

		this.categoryFilter = new CategoryFilter();
		// a chosen category filters the loaded referrers, as the text and link category filters do
		this.categoryFilter.SetCategoryChangeListener(new RefreshListener() {
			public void refresh() {
				outputPanel.categoryChanged();
			}
		});

		this.linkCategoryFilter = new LinkCategoryFilter();
		// The link-category filter gets outputPanel itself as its RefreshListener, unlike the
		// category filter, which goes through an anonymous listener.
		this.linkCategoryFilter.SetLinkCategoryChangeListener(outputPanel);
	}

	/**
	 * Database notifications are forwarded to onDatabaseEvent, which only marks caches and filters
	 * stale; reloading happens later.
	 */
	public void onEvent(DataListener aEvent) {
		this.outputPanel.onDatabaseEvent(aEvent);
	}

	@Override
	public PanelModel getModel() {
		return null;
	}

	/**
	 * Does not reload anything; it reselects the rows matching the URLs and hosts that the project
	 * currently holds.
	 */
	public void refresh() {
		this.outputPanel.restoreSelection();
	}

	/**
	 * Turns off all nine update actions. updateActionEnabled, getPopupActions and buildUpdateMenu
	 * turn them back on from the current selection and data.
	 */
	public void disableActions() {
		this.updateSelectedRefsAction.setEnabled(false);
		this.updateVisibleAction.setEnabled(false);
		this.updateNewAction.setEnabled(false);
		this.updateNoRankAction.setEnabled(false);
		this.updatePageRankSelectedAction.setEnabled(false);
		
		this.updateSelectedAction.setEnabled(false);
		this.updateVisibleUrlsAction.setEnabled(false);
		this.updateNewReferrersAction.setEnabled(false);
		this.updatePageRankAction.setEnabled(false);
	}

	@Override
	public JPanel createHeaderPanel() {

		JPanel p = new JPanel();
		p.setPreferredSize(new Dimension(0, 0));
		p.setSize(0, 0);
		return p;
	}

	@Override
	public JPanel createFooterPanel() {
		return createHeaderPanel();
	}

	@Override
	public ChartBase getController() {
		return outputPanel;
	}

	/**
	 * Wraps the cached table and details content and remembers the wrapper in contentComponent,
	 * which getMainComponent returns.
	 */
	@Override
	public JComponent getFirstComponent() {
		JPanel p = new JPanel(new BorderLayout());
		p.add(outputPanel.buildContent(), BorderLayout.CENTER);
		contentComponent = p;
		return contentComponent;
	}

	@Override
	public JComponent getMainComponent() {
		if (contentComponent == null)
			getFirstComponent();

		this.viewHost.bindReportHelp(contentComponent);
		return contentComponent;
	}

	@Override
	public JPanel createSidePanel() {
		filterListener = new FilterRefreshListener();
		displayFilter.addActionListener(filterListener);

		// The order of these criteria fixes the text filter modes read by matchesTextFilter: 0
		// contains, 1 begins with, 2 regular expression, 3 exact match.
		filterComponent.AddCriteria(Message.Arg(Application.getResourceBundle(), "filter.contains"),  null);
		filterComponent.AddCriteria(Message.Arg(Application.getResourceBundle(), "filter.beginswith"), null);
		filterComponent.AddCriteria(Message.Arg(Application.getResourceBundle(), "filter.regex"),      null);
		filterComponent.AddCriteria(Message.Arg(Application.getResourceBundle(), "exact.match"),      null);
		filterComponent.SetSelectedIndex(0);

		this.referrerFilter = new ReferrerFilter();
		this.rankChangeFilter = new ReferrerRankChangeFilter();

		JPanel bottom = new JPanel(new WrapLayout(FlowLayout.LEFT, 3, 0));

		bottom.add(showNotLinkingButton);

		JLabel displayLabel = new JLabel(Message.Arg(Application.getResourceBundle(), "display") + ":");

		displayLabel.setVerticalAlignment(SwingConstants.CENTER);
		displayLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 1, 0));

		bottom.add(displayFilter);

		JLabel categoryLabel = new JLabel(Message.Arg(Application.getResourceBundle(), "categ.filter"));
		categoryLabel.setToolTipText(Message.Arg(Application.getResourceBundle(), "categ"));
		categoryLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 1, 0));
		categoryLabel.setVerticalAlignment(SwingConstants.CENTER);

		bottom.add(categoryLabel);
		bottom.add(categoryFilter);

		JLabel linkCategoryLabel = new JLabel(Message.Arg(Application.getResourceBundle(), "link.categ.filter"));
		linkCategoryLabel.setToolTipText(Message.Arg(Application.getResourceBundle(), "lk.cat"));
		linkCategoryLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 1, 0));
		linkCategoryLabel.setVerticalAlignment(SwingConstants.CENTER);

		bottom.add(linkCategoryLabel);
		bottom.add(linkCategoryFilter);

		bottom.add(filterComponent);
		bottom.add(referrerFilter);
		bottom.add(rankChangeFilter);

		showNotLinkingButton.setFocusable(false);
		// The toggle changes the query built in getName, so the listener hands outputPanel back to
		// the host instead of only refiltering.
		showNotLinkingButton.SetActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				viewHost.addAction(outputPanel);
			}
		});

		if (SystemInfo.isWindows())
			bottom.setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 0));

		columnsButton = new JButton(IconSet.COLUMNS_ICON);
		columnsButton.setFocusable(false);
		columnsButton.setToolTipText(Message.Arg(AbstractApplication.getResourceBundle(), "currentrank.selectcolumns.title"));

		// On Windows the columns button is pinned to 24 by 22 pixels in all four size properties,
		// so the layout cannot stretch it.
		if (SystemInfo.isWindows()) {

			columnsButton.setMinimumSize(new Dimension(24, 22));
			columnsButton.setMaximumSize(new Dimension(24, 22));
			columnsButton.setPreferredSize(new Dimension(24, 22));
			columnsButton.setSize(new Dimension(24, 22));
		}

		if (SystemInfo.isMac())
			columnsButton.setMargin(new Insets(3, 4, 3, 4));

		bottom.add(columnsButton);

		// Disables sync first so each reset widget does not trigger its own applyFilters pass,
		// then filters once with apply. A rank filter index of -100 makes matchesRankFilter accept
		// every referrer.
		clearFiltersButton = new AbstractClearFiltersButton(AbstractApplication.getResourceBundle()) {
			@Override
			public void ClearFilters(){
				outputPanel.setSyncEnabled(false);
				showNotLinkingButton.SetSelected(false);
				displayFilter.setSelectedIndex(0);
				categoryFilter.SelectIndex(0);
				linkCategoryFilter.SelectCategory(LinkCategory.kAllID.intValue());
				filterComponent.SetFilterText("");
				referrerFilter.SetSelectedIndex(-100);
				rankChangeFilter.SetSelectedIndex(0);
				outputPanel.setSyncEnabled(true);
				outputPanel.apply();
			}
		};

		bottom.add(Box.createHorizontalStrut(1));
		bottom.add(clearFiltersButton);

		columnsButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				outputPanel.showColumnChooser();
			}
		});

		JPanel filterPanel = new JPanel(new BorderLayout());
		filterPanel.add(bottom, BorderLayout.CENTER);

		// Puts the project's default button into the output view manager as its extra button.
		outputViewManager.setExtraButton(getOwner().getProject().getDefaultButton());

		// Keeps the built panel so createToolPanel can return it without building a second filter
		// bar.
		this.filterPanel = filterPanel;

		return filterPanel;
	}

	@Override
	public JPanel createToolPanel(){

		if (this.filterPanel == null){
			createSidePanel();
		}
		
		this.viewHost.bindFilterHelp(this.filterPanel);
		
		return this.filterPanel;
	}

	@Override
	public UIOutputViewManager getOutputViewManager() {
		return outputViewManager;
	}

	@Override
	public void refresh3() {
		((Project)getOwner().getProject()).setReportOutputView(getOwner(), outputViewManager);

		outputPanel.resortIfNeeded();

		refresh();
	}

	@Override
	public void reset() {
		outputPanel.loadColumnPrefs();
		// The first tooltip belongs to the selected state and the second to the deselected state,
		// matching the order expected by SetTooltipText.
		showNotLinkingButton.SetTooltipText(Message.Arg(Application.getResourceBundle(),  "not.linking.tooltip2"),
				Message.Arg(Application.getResourceBundle(), "not.linking.tooltip1"));

		showNotLinkingButton.SetSelected(viewHost.getProject().getDatabase().getBoolPref(showNotLinkingKey, false));
		int filter = viewHost.getProject().getDatabase().getIntPref(selectedFilterKey, 0);
		// Bounds check for a saved index beyond the combo: with ten entries a saved 12 falls back
		// to 0, while 9 is kept.
		if (filter >= displayFilter.getItemCount())
			displayFilter.setSelectedIndex(0);
		else
			displayFilter.setSelectedIndex(filter);

		if (categoryFilter.getItemCount() > 0)
			categoryFilter.SelectIndex(0);

		disableActions();
	}

	@Override
	public void update() {
		outputPanel.savePrefsToStorage();
		viewHost.getProject().getDatabase().setIntPref(selectedFilterKey, displayFilter.getSelectedIndex());
		viewHost.getProject().getDatabase().setBoolPref(showNotLinkingKey, showNotLinkingButton.isSelected());
		if (referrerFilter != null)
			viewHost.getProject().getDatabase().setIntPref(ReferrersReport.RANK_FILTER_INDEX_KEY, referrerFilter.GetSelectedIndex());
		viewHost.getProject().getDatabase().flushPreferences();
	}

	@Override
	public String getTitle() {
		return "com/evdevel/ui/images/table.png";
	}

	@Override
	public String getLabel() {
		return Message.Arg(Application.getResourceBundle(), "unverified.referrers.view" );
	}

	/**
	 * Registers the output view and passes the output panel to the owner's addAction.
	 */
	public void apply() {
		((Project)getOwner().getProject()).setReportOutputView(getOwner(), outputViewManager);
		getOwner().addAction(outputPanel);
	}

	public boolean isDone() {
		return false;
	}

	/**
	 * Copies each selected row's full URL and host into the project, in slot i for the i-th
	 * selected row, after allocating one slot per selected row. A row whose referrer is null
	 * leaves its slot as allocated. Runs on a single click and on every selection change while
	 * selectionSyncing is on.
	 */
	public void openSelectedReferrers() {
		int selectedItems[] = outputPanel.getReferrerTable().getSelectedRows();
		if (selectedItems == null || (selectedItems.length == 0))
			return;

		((Project)viewHost.getProject()).allocateReferrerUrls(selectedItems.length);
		Referrer referrer = null;
		for (int i = 0; i < selectedItems.length; i++) {
			referrer = outputPanel.getReferrerAt(selectedItems[i]);
			if (referrer != null)
				((Project)viewHost.getProject()).setReferrerUrl(referrer.GetURLInfo().GetFullURL(), referrer.GetURLInfo().GetHost(), i);

		}
	}

	/**
	 * Created on first request and reused afterwards.
	 */
	ReciprocalRelationCreator getReciprocalRelationCreator() {
		if (reciprocalRelationCreator == null)
			reciprocalRelationCreator = new ReciprocalRelationCreator();
		return reciprocalRelationCreator;
	}

	/**
	 * Warns with a dialog when no row is selected; otherwise opens the target domain of the
	 * selected row's host.
	 */
	public void showSelectedLinkDialog() {
		if (outputPanel.getSelectedHost() == null) {
			JOptionPane.showMessageDialog(UserInterface.GetFrame(), UserInterface.getMessage("no.item.selected"),
			UserInterface.getMessage("warning"),
			JOptionPane.WARNING_MESSAGE);
			return;
		}
		editSelectedReferrerLink();
	}

	public void editSelectedReferrerLink() {
		String host = outputPanel.getSelectedHost();
		if (host == null)
			return;
		((Project)viewHost.getProject()).showTargetDomain(host);
	}

	/**
	 * Returns the four prefixed actions. The first needs an active host and a selection, the next
	 * two only an active host, and the fourth keeps whatever enabled state updateActionEnabled or
	 * disableActions last gave it.
	 */
	public AbstractAction[] getPopupActions() {
		AbstractAction actions[] = new AbstractAction[4];
		actions[0] = this.updateSelectedAction;
		actions[1] = this.updateVisibleUrlsAction;
		actions[2] = this.updatePageRankAction;
		actions[3] = this.updateNewReferrersAction;
		
		boolean selected = outputPanel.getReferrerTable().getSelectedRows().length > 0;
		actions[0].setEnabled(viewHost.isActive() && selected);
		actions[1].setEnabled(viewHost.isActive());
		actions[2].setEnabled(viewHost.isActive());

		return actions;
	}

	/**
	 * The order of these labels fixes the display filter indexes tested in applyFilters: 0 all, 1
	 * status flag 128, 2 and 3 in or not in getSelectedReferrerIds, 4 flag 1 without 1024, 5 flag
	 * 4, 6 flag 8, 7 flag 16, 8 flag 32, and 9 flag 2, which every other index excludes.
	 */
	public void buildStatusFilter() {
		// status filters
		String labels[] = {
				Message.Arg(Application.getResourceBundle(), "items.allitems"),
				Message.Arg(Application.getResourceBundle(), "filter.prospect"),
				Message.Arg(Application.getResourceBundle(), "linking.back"),
				Message.Arg(Application.getResourceBundle(), "not.linking.back"),
				Message.Arg(Application.getResourceBundle(), "status.new"),
				Message.Arg(Application.getResourceBundle(), "status.updated"),
				Message.Arg(Application.getResourceBundle(), "not.found"),
				Message.Arg(Application.getResourceBundle(), "automatic"),
				Message.Arg(Application.getResourceBundle(), "manual"),
				Message.Arg(Application.getResourceBundle(), "deleted")
		};

		// Index-aligned with labels; FilterCombo pairs each label with the icon at the same
		// position.
		String iconFiles[] = {
				"com/evdevel/ui/images/all_urls.png" ,
				"com/evdevel/ui/images/prospect.png" ,
				"com/evdevel/ui/images/link-back.png" ,
				"com/evdevel/ui/images/url-notlinking.png" ,
				"com/evdevel/ui/images/not-updated.png",
				"com/evdevel/ui/images/updated.png",
				"com/evdevel/ui/images/not-found.png",
				"com/evdevel/ui/images/auto-added.png",
				"com/evdevel/ui/images/man-added.png",
				"com/evdevel/ui/images/deleted.png",
		};

		displayFilter = new FilterCombo(labels, iconFiles);
		displayFilter.setFocusable(false);
	}

	public boolean isSelectionSupported() {
		return false;
	}

	public JMenuItem[] getLinkCategoryMenuItems() {
		return buildLinkCategoryMenu(false);
	}

	/**
	 * Returns four slots that callers add when not null: slot 0 is always the assign menu, slot 1
	 * the remove menu if any category can be removed, slot 2 the edit menu for a single selection
	 * only, and slot 3 the manager when requested. Returns null before categories are loaded or
	 * when no row is selected.
	 */
	public JMenuItem[] buildLinkCategoryMenu(boolean includeManager) {
		if (linkCategoryItems == null || linkCategories == null)
			return null;
		final Referrer referrer = outputPanel.getSelectedReferrer();
		if (referrer == null)
			return null;
		JMenu assignMenu = new JMenu(Message.Arg(Application.getResourceBundle(), "assign.linkpage"));
		UserInterface.configureMenuMargin(assignMenu);
		assignMenu.add(new CreateNewCat());
		assignMenu.addSeparator();

		JMenu deleteMenu = new JMenu(Message.Arg(Application.getResourceBundle(), "remove.linkpage"));
		UserInterface.configureMenuMargin(deleteMenu);

		JMenu editMenu = new JMenu(Message.Arg(Application.getResourceBundle(), "edit.linkpage.details"));
		UserInterface.configureMenuMargin(editMenu);

		boolean canDelete = false;
		boolean singleSelection = outputPanel.getReferrerTable().getSelectedRows().length == 1;
		boolean canEdit = false;
		// With a single selection, the link category items of this referrer are looked up by its
		// gathered referrer ID.
		final Integer gatheredId = referrer.GetReferrerURLInfo().GetGatheredReferrerID();
		if (singleSelection) {
			final ArrayList items = linkCategoryItems.LinkCategoryItemsByGatheredURLID(gatheredId);

			// IDs of categories the referrer already belongs to; these appear under remove and
			// edit and are left out of the assign menu.
			final HashSet itemsSet = new HashSet();

			if (items != null) for (int i = 0; i < items.size(); i++) {
				final LinkCategoryItem item = (LinkCategoryItem)items.get(i);
				itemsSet.add(item.GetLinkCategoryID());
				LinkCategory category = linkCategories.GetLinkCategoryByID(item.GetLinkCategoryID());
				if (category != null) {
					if (!canDelete)
						canDelete = true;
					JMenuItem deleteItem = new JMenuItem(category.GetName());
					deleteItem.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							removeLinkCategoryItem(item);
						}
					});

					if (!canEdit)
						canEdit = true;
					JMenuItem editItem = new JMenuItem(category.GetName());
					editItem.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							openEditDialog(item, referrer);
						}
					});
					deleteMenu.add(deleteItem);
					editMenu.add(editItem);
				}
			}
			Set<Integer> categoryIds = (Set<Integer>)linkCategories.GetCategoryIDs();
			// Every category the referrer is not yet in becomes an assign entry, with the category
			// description as tooltip.
			for (final Integer categId : categoryIds) {
				if (itemsSet.contains(categId))
					continue;
				LinkCategory category = linkCategories.GetLinkCategoryByID(categId);
				JMenuItem item = new JMenuItem(category.GetName());
				item.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						assignLinkCategory(referrer.GetReferrerURLInfo(), categId);
					}
				});
				item.setToolTipText(category.GetDescription());
				assignMenu.add(item);
			}
		} else {

			// With several rows selected, every category appears under both assign and remove and
			// acts on all selected URLs together.
			Set<Integer> categoryIds = (Set<Integer>)linkCategories.GetCategoryIDs();
			int[] selectedItems = outputPanel.getReferrerTable().getSelectedRows();
			// Snapshot of the selection when the menu is built; the listeners act on this list
			// even if the selection changes before a click.
			final ArrayList infos = new ArrayList();
			for (int i = 0; i < selectedItems.length; i++)
				infos.add(outputPanel.getReferrerAt(selectedItems[i]).GetReferrerURLInfo());

			for (final Integer categId : categoryIds) {
				LinkCategory category = linkCategories.GetLinkCategoryByID(categId);

				if (!canDelete)
					canDelete = true;
				JMenuItem deleteItem = new JMenuItem(category.GetName());
				deleteItem.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						removeReferrersFromCategory(categId, infos);
					}
				});
				deleteMenu.add(deleteItem);

				JMenuItem item = new JMenuItem(category.GetName());
				item.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						assignReferrersToCategory(categId, infos);
					}
				});
				item.setToolTipText(category.GetDescription());
				assignMenu.add(item);
			}
		}

		JMenuItem[] items = new JMenuItem[4];
		items[0] = assignMenu;
		if (canDelete)
			items[1] = deleteMenu;
		if (singleSelection && canEdit)
			items[2] = editMenu;
		if (includeManager)
			items[3] = new JMenuItem(new ManagerLinkCategories());
		return items;
	}

	/**
	 * When the link-category filter shows exactly this category, rather than All or Any, the
	 * filter is marked for a selection reset because the removed rows leave that view. Storage
	 * work runs in a BackgroundTask off the event thread.
	 */
	private void removeReferrersFromCategory(final Integer categId, final ArrayList infos) {
		final LinkCategory categ = (LinkCategory)linkCategoryFilter.getSelectedItem();
		if (categ.GetID() != LinkCategory.kAllID && !categ.GetID().equals(LinkCategory.kAnyID) && categ.GetID().equals(categId))
			linkCategoryFilter.SetResetSelectionNeeded();
		new BackgroundTask() {
			@Override
			public void run() {
				((Project)viewHost.getProject()).getStorage().removeLinkCategoryItems(infos, categId);
			}
		}.start();
	}

	/**
	 * Returns without assigning when the link-category filter's current selection is already the
	 * target category; otherwise adds every URL in a background task.
	 */
	private void assignReferrersToCategory(final Integer categId, final ArrayList infos) {
		final LinkCategory categ = (LinkCategory)linkCategoryFilter.getSelectedItem();
		if (categ.GetID().equals(categId))
			return;
		new BackgroundTask() {
			@Override
			public void run() {
				((Project)viewHost.getProject()).getStorage().addLinkCategoryItems(infos, categId);
			}
		}.start();
	}

	/**
	 * Single-item form of removeReferrersFromCategory, with the same filter reset rule, keyed on
	 * the item's own category ID.
	 */
	private void removeLinkCategoryItem(final LinkCategoryItem linkItem) {
		LinkCategory categ = (LinkCategory)linkCategoryFilter.getSelectedItem();
		if (categ.GetID() != LinkCategory.kAllID && !categ.GetID().equals(LinkCategory.kAnyID) && categ.GetID().equals(linkItem.GetLinkCategoryID()))
			linkCategoryFilter.SetResetSelectionNeeded();
		new BackgroundTask() {
			@Override
			public void run() {
				((Project)viewHost.getProject()).getStorage().removeLinkCategoryItem(linkItem);
			}
		}.start();
	}

	/**
	 * Single-URL form of assignReferrersToCategory; the gathered referrer ID and the URL info both
	 * go to storage.
	 */
	private void assignLinkCategory(final ReferrerURLInfo urlInfo, final Integer categId) {
		final LinkCategory categ = (LinkCategory)linkCategoryFilter.getSelectedItem();
		if (categ.GetID().equals(categId))
			return;
		new BackgroundTask() {
			@Override
			public void run() {
				((Project)viewHost.getProject()).getStorage().addLinkCategoryItem(urlInfo.GetGatheredReferrerID(), categId, urlInfo);
			}
		}.start();
	}

	private void openEditDialog(LinkCategoryItem item, Referrer referrer) {
		new EditLinkDialog(UserInterface.GetFrame(), item, (Project)viewHost.getProject(), referrer);
	}

	/**
	 * Marks a resort as needed; the flag is consumed by resortIfNeeded during refresh3.
	 */
	public void setBusy(boolean pending) {
		refreshPending = pending;
	}

	public void selectDisplayFilter(int index) {
		displayFilter.setSelectedIndex(index);
	}

	public AbstractAction createIgnoreLinksAction(boolean ignore) {
		return new IgnoreLinksFromDomain(ignore);
	}

	// maps a visible table column to its model index
	private int getModelIndexForColumn(int column) {
		for (int i = 0; i < reportColumns.length; i++) {
			if (reportColumns[i].isVisible() && reportColumns[i].GetColumnIndex() == column)
				return reportColumns[i].GetModelIndex();
		}
		return -1;
	}

	// maps a model index to its visible table column
	private int getColumnForModelIndex(int modelIndex) {
		for (int i = 0; i < reportColumns.length; i++) {
			if (reportColumns[i].isVisible() && reportColumns[i].GetModelIndex() == modelIndex)
				return reportColumns[i].GetColumnIndex();
		}
		return -1;
	}

	/**
	 * Renumbers the visible columns to consecutive display indexes in their saved order, so saved
	 * positions 0, 2 and 5 become 0, 1 and 2. Hidden columns keep their old index.
	 */
	private void resortReportColumns() {
		Vector visibleColumns = new Vector();
		for (int i = 0; i < reportColumns.length; i++) {
			if (reportColumns[i].isVisible())
				visibleColumns.add(reportColumns[i]);
		}
		Collections.sort(visibleColumns, new ColumnIndexComparator());
		int index = 0;
		for (int i = 0; i < visibleColumns.size(); i++)
			((TableColumnInfo)visibleColumns.get(i)).SetColumnIndex(index++);
	}

	/**
	 * Builds the 11 model columns with model index equal to display index, all visible. Labels are
	 * filled out of order but always at the COLUMN_* position they describe, and the referrer
	 * column is passed selectable false.
	 */
	private TableColumnInfo[] createReportColumns() {
		String labels[] = new String[11];
		labels[0] = Message.Arg(Application.getResourceBundle(), "index");
		labels[1] = Message.Arg(Application.getResourceBundle(), "referrer");
		labels[2] = Message.Arg(Application.getResourceBundle(), "pagerank");
		labels[7] = Message.Arg(Application.getResourceBundle(), "status");
		labels[6] = Message.Arg(Application.getResourceBundle(), "date.added");
		labels[9] = Message.Arg(Application.getResourceBundle(), "ip");
		labels[8] = Message.Arg(Application.getResourceBundle(), "last.update");
		labels[3] = Message.Arg(Application.getResourceBundle(), "alexarank");
		labels[4] = Message.Arg(Application.getResourceBundle(), "qualityratio");
		labels[5] = Message.Arg(Application.getResourceBundle(), "link.outbound");
		labels[10] = "mozRank";
		Class types[] = {Integer.class, String.class, Integer.class, Integer.class, Integer.class, String.class,
				Integer.class, Integer.class, Double.class, Integer.class, Double.class};
		TableColumnInfo columns[] = new TableColumnInfo[labels.length];
		for (int i = 0; i < columns.length; i++) {
			int modelIndex = i;
			int columnIndex = i;
			boolean selectable = true;
			boolean visible = true;
			if (i == COLUMN_REFERRER)
				selectable = false;
			columns[i] = new TableColumnInfo(labels[i], types[i], modelIndex, columnIndex, visible, selectable);
		}
		return columns;
	}

	/**
	 * Drops the loaded referrers and refilters, so the table shows nothing until
	 * OutputPanel.refresh builds the list again.
	 */
	public void reload() {
		outputPanel.reloadReferrers();
	}

	/**
	 * Captures the toggle, display filter, category and link category IDs, text filter text and
	 * mode, and both rank filter indexes, all as Strings, under the keys declared above.
	 */
	public Hashtable getViewState() {
		Hashtable state = new Hashtable();
		state.put(showCompLinkKey, Boolean.toString(showNotLinkingButton.isSelected()));
		state.put(displayFilterIndexKey, Integer.toString(displayFilter.getSelectedIndex()));
		state.put(categoryFilterIdKey, Integer.toString(categoryFilter.GetSelectedCategory().GetId()));
		state.put(linkCategoryFilterIdKey, Integer.toString(linkCategoryFilter.GetSelectedLinkCategory().GetID().intValue()));
		state.put(filterTextKey, filterComponent.GetFilterText());
		state.put(filterIndexKey, Integer.toString(filterComponent.GetSelectedIndex()));
		state.put(referrerFilterIndexKey, Integer.toString(referrerFilter.GetSelectedIndex()));
		state.put(rankChangeFilterIndexKey, Integer.toString(rankChangeFilter.GetSelectedIndex()));
		return state;
	}

	/**
	 * Applies the state and refilters at once only when the output panel has finished loading and
	 * the category filter needs no refresh; otherwise stores it for applyFilters to pick up.
	 */
	public void setViewState(Hashtable state) {
		if (outputPanel.isDone() && !categoryFilter.IsRefreshNeeded()) {
			applyViewState(state);
			outputPanel.apply();
			return;
		}
		pendingPrefs = state;
	}

	/**
	 * Applies the parked state once and then drops it, so later filter passes do not reapply it.
	 */
	public void applyPendingViewState() {
		if (pendingPrefs != null) {
			applyViewState(pendingPrefs);
			pendingPrefs = null;
		}
	}

	/**
	 * Every key must be present, because Integer.parseInt of a missing value throws
	 * NumberFormatException. Sync is off while the widgets change so none of them triggers
	 * filtering. The toggle is set only when nothing is pending, because getName already reads it
	 * from pendingPrefs.
	 */
	public void applyViewState(Hashtable state) {
		outputPanel.setSyncEnabled(false);
		if (pendingPrefs == null)
			showNotLinkingButton.SetSelected(Boolean.parseBoolean((String)state.get(showCompLinkKey)));
		displayFilter.setSelectedIndex(Integer.parseInt((String)state.get(displayFilterIndexKey)));
		categoryFilter.SelectCategory(Integer.parseInt((String)state.get(categoryFilterIdKey)));
		linkCategoryFilter.SelectCategory(Integer.parseInt((String)state.get(linkCategoryFilterIdKey)));
		filterComponent.SetSelectedIndex(Integer.parseInt((String)state.get(filterIndexKey)));
		filterComponent.SetFilterText((String)state.get(filterTextKey));
		referrerFilter.SetSelectedIndex(Integer.parseInt((String)state.get(referrerFilterIndexKey)));
		rankChangeFilter.SetSelectedIndex(Integer.parseInt((String)state.get(rankChangeFilterIndexKey)));
		outputPanel.setSyncEnabled(true);
	}

	/**
	 * Opens the action wizard with the filtered rows, the link category items, the referrer IDs
	 * from link-count evolution and the domain creation-date result set.
	 */
	class ShowReferrerActions extends AbstractAction {

		public ShowReferrerActions() {
			putValue(AbstractAction.NAME, UserInterface.getMessage("refs.actions") + "...");
		}

		public void actionPerformed(ActionEvent e) {
			((Project)getOwner().getProject()).openActionWizard(referrers, linkCategoryItems,
					outputPanel.getSelectedReferrerIds(), outputPanel.getReferrerResultSet());
		}
	}

	/**
	 * Row data comes straight from the shared referrers vector, so the model itself needs no
	 * refresh; a new model event is enough to repaint it.
	 */
	class ReportTableModel extends SelectableTableModel
	{
		public ReportTableModel(TableColumnInfo[] tableColumns) {
			super( tableColumns );
		}

		public int getRowCount() {
			return referrers==null ? 0 : referrers.size();
		}

		/**
		 * Dispatches on the model column. A non-Referrer row shows only its toString text in the
		 * referrer column and null in index and status.
		 */
		@Override
		public Object GetValueAt(int row, int column) {
			if( referrers==null )
				return null;

			Object item = referrers.get(row);
			Referrer ref = item instanceof Referrer ? (Referrer)item : null;

			switch( column ) {
			// One-based row number, so row 0 shows 1.
			case COLUMN_INDEX         : return ref != null ? Integer.valueOf(row + 1) : null;
			case COLUMN_REFERRER      : return ref != null ? ref.GetURLInfo().GetURL() : item.toString(); 
			case COLUMN_PAGE_RANK     : return (int)ref.GetRank();
			case COLUMN_ALEXA_RANK    : return ref.GetDomain().GetRankInfo().GetAlexaRank();
			// Quality ratio is computed with the application-wide setting from
			// Application.GetQualityRatio.
			case COLUMN_QUALITY_RATIO : return new Double(ref.GetQualityRatio(Application.GetQualityRatio()));
			case COLUMN_LINK_OUTBOUND : return ref.GetReferrerURLInfo().GetOutboundLinks();
			case COLUMN_DATE_ADDED    : return ref.GetAddedDate();
			// Raw flag bits as an Integer; TableRenderer wraps them back in StatusFlags to choose
			// the label.
			case COLUMN_STATUS        : return ref != null ? Integer.valueOf(ref.GetStatus().getFlags()) : null;
			case COLUMN_LAST_UPDATE   : return ref.GetLastUpdateDate();
			case COLUMN_IP            : return ref.GetIP();
			case 10                   : return ref.GetReferrerURLInfo().GetMozRank();
			default: return null;
			}
		}
	}

	/**
	 * Orders columns by display index; the subtraction is safe because indexes stay within 0 to
	 * 10.
	 */
	class ColumnIndexComparator implements Comparator {

		public int compare(Object o1, Object o2) {
			TableColumnInfo column1 = (TableColumnInfo)o1;
			TableColumnInfo column2 = (TableColumnInfo)o2;
			return column1.GetColumnIndex() - column2.GetColumnIndex();
		}
	}

	/**
	 * Opens the link-category manager with no URLs preselected.
	 */
	class ManagerLinkCategories extends AbstractAction {

		public ManagerLinkCategories() {
			putValue(AbstractAction.NAME, Message.Arg(Application.getResourceBundle(), "manage.linkcat") + "...");
		}

		public void actionPerformed(ActionEvent e) {
			(new LinkCategoryManager((Project)getOwner().getProject(), null)).Show();
		}

	}

	/**
	 * Button that behaves like a two-state toggle through a popup menu. Clicking it offers two
	 * checkbox items, and choosing one sets the icon and selection state and then calls the
	 * listener given to SetActionListener, which must be set before the first choice.
	 */
	class ExtendedJToggleButton extends JButton {

		private String mSelectedDescription;
		private String mDeselectedDescription;
		private ImageIcon mSelectedIcon;
		private ImageIcon mDeselectedIcon;
		private ActionListener mListener;

		public ExtendedJToggleButton() {
			setMargin(new Insets(1, 1, 1, 1));
			setContentAreaFilled(false);
			AddActionListener();
		}

		public void SetIcons(ImageIcon selectedIcon, ImageIcon deselectedIcon) {
			mSelectedIcon = selectedIcon;
			mDeselectedIcon = deselectedIcon;
		}

		public void SetTooltipText(String selectedDescription, String deselectedDescription) {
			mSelectedDescription = selectedDescription;
			mDeselectedDescription = deselectedDescription;
		}

		public void SetActionListener(ActionListener listener) {
			mListener = listener;
		}

		/**
		 * Selected false shows mSelectedIcon and true shows mDeselectedIcon; the popup items below
		 * use the same pairing.
		 */
		public void SetSelected(boolean selected) {
			setSelected(selected);
			if (!selected)
				setIcon(mSelectedIcon);
			else
				setIcon(mDeselectedIcon);
			repaint();
		}

		private void AddActionListener() {
			addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The first item is checked when the button is not selected and sets it to
					// false; the second does the opposite.
					JPopupMenu menu = new JPopupMenu();
					JCheckBoxMenuItem selectedItem = new JCheckBoxMenuItem(mSelectedDescription);
					selectedItem.setSelected(!isSelected());
					selectedItem.setIcon(mSelectedIcon);
					selectedItem.addActionListener(new SelectState(mSelectedDescription, mSelectedIcon, ExtendedJToggleButton.this, false));
					JCheckBoxMenuItem deselectedItem = new JCheckBoxMenuItem(mDeselectedDescription);
					deselectedItem.setSelected(isSelected());
					deselectedItem.setIcon(mDeselectedIcon);
					deselectedItem.addActionListener(new SelectState(mDeselectedDescription, mDeselectedIcon, ExtendedJToggleButton.this, true));
					menu.add(selectedItem);
					menu.add(deselectedItem);
					menu.show(ExtendedJToggleButton.this, 0, getHeight());
				}
			});
		}

		/**
		 * Menu item action that applies one icon and selection state to the button and then
		 * forwards the event to the outer listener.
		 */
		class SelectState
		extends AbstractAction {

			private ImageIcon mIcon;
			private JButton mButton;
			private boolean mSelectionState;

			public SelectState(String name, ImageIcon icon, JButton button, boolean state) {
				mIcon = icon;
				mButton = button;
				mSelectionState = state;
			}

			public void actionPerformed(ActionEvent e) {
				mButton.setIcon(mIcon);
				mButton.setSelected(mSelectionState);
				mListener.actionPerformed(e);
			}

		}
	}

	/**
	 * Gathers the URL info of every selected row and opens the link-category manager to create a
	 * new category holding them.
	 */
	class CreateNewCat
	extends AbstractAction {

		public CreateNewCat() {
			putValue(AbstractAction.NAME, Message.Arg(Application.getResourceBundle(), "filter.new") + "...");
		}

		public void actionPerformed(ActionEvent e) {
			int[] selectedItems = outputPanel.getReferrerTable().getSelectedRows();
			ArrayList infos = new ArrayList();
			for (int i = 0; i < selectedItems.length; i++)
				infos.add(outputPanel.getReferrerAt(selectedItems[i]).GetReferrerURLInfo());

			(new LinkCategoryManager((Project)getOwner().getProject(), infos)).CreateNew();
		}
	}

	/**
	 * Header cells are centered, use the header's own colors and take the look-and-feel header
	 * border.
	 */
	class LinkTableHeaderRenderer
	extends DefaultTableCellRenderer {

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			JTableHeader header = table.getTableHeader();
			this.setHorizontalAlignment(SwingConstants.CENTER);
			this.setHorizontalTextPosition(SwingConstants.LEFT);
			this.setForeground(header.getForeground());
			this.setBackground(header.getBackground());
			Border border = UIManager.getBorder("TableHeader.cellBorder");
			this.setBorder(border);
			return comp;
		}

	}

	/**
	 * One row of the details pane's link-category table, holding the category, link text,
	 * description, priority and the item it came from.
	 */
	class LinkCategoryRow {

		private Integer categoryId;
		private String  categoryName;
		private String  description;
		private String  linkText;
		private int     priority;
		private LinkCategoryItem item;


		public LinkCategoryRow(Integer categoryId, String categoryName, String linkText, String description, int priority, LinkCategoryItem item) {
			this.categoryId = categoryId;
			this.categoryName = categoryName;
			this.linkText = linkText;
			this.description = description;
			this.item = item;
			// Negative priorities are shown as 0, so -5 is stored as 0, while 3 stays 3.
			if (priority < 0)
				this.priority = 0;
			else this.priority = priority;
		}

		public LinkCategoryItem getItem() {
			return item;
		}

		public String getDescription() {
			return description;
		}


		public void setDescription(String description) {
			this.description = description;
		}


		public Integer getCategoryId() {
			return categoryId;
		}


		public void setCategoryId(Integer categoryId) {
			this.categoryId = categoryId;
		}


		public String getLinkText() {
			return linkText;
		}


		public void setLinkText(String linkText) {
			this.linkText = linkText;
		}


		public String getCategoryName() {
			return categoryName;
		}


		public void setCategoryName(String categoryName) {
			this.categoryName = categoryName;
		}


		public int getPriority() {
			return priority;
		}


		public void setPriority(int priority) {
			this.priority = priority;
		}

	}

	/**
	 * Integer cells, which in this table are only the priority, are centered; all other cells are
	 * left-aligned.
	 */
	class LinkTableRenderer
	extends DefaultTableCellRenderer {

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (value instanceof Integer) {
				this.setHorizontalTextPosition(SwingConstants.CENTER);
				this.setHorizontalAlignment(SwingConstants.CENTER);
			} else {
				this.setHorizontalTextPosition(SwingConstants.LEFT);
				this.setHorizontalAlignment(SwingConstants.LEFT);
			}
			return comp;
		}

	}

	/**
	 * Four fixed columns taken from columnClasses and columnNames; the rows are replaced by
	 * building a new model.
	 */
	class LinkCategoryModel
	extends AbstractTableModel {

		private Vector linkCategoryRows;

		public LinkCategoryModel(Vector linkCategoryRows) {
			this.linkCategoryRows = linkCategoryRows;
		}


		public int getColumnCount() {
			return columnClasses.length;
		}


		/**
		 * Returns null for -1, which getSelectedRow gives with no selection, and for an index past
		 * the end.
		 */
		public LinkCategoryRow GetItemAt(int row) {
			if (linkCategoryRows == null || row == -1 || row >= linkCategoryRows.size())
				return null;
			return (LinkCategoryRow)linkCategoryRows.get(row);
		}


		public int getRowCount() {
			return linkCategoryRows == null ? 0 : linkCategoryRows.size();
		}


		public Object getValueAt(int rowIndex, int columnIndex) {
			if (linkCategoryRows == null)
				return null;
			LinkCategoryRow row = (LinkCategoryRow)linkCategoryRows.get(rowIndex);
			switch (columnIndex) {
			case 0: return row.getCategoryName();
			case 1: return row.getLinkText();
			case 2: return row.getPriority();
			case 3: return row.getDescription();
			}
			return null;
		}


		@Override
		public Class getColumnClass(int columnIndex) {
			return columnClasses[columnIndex];
		}


		@Override
		public String getColumnName(int column) {
			return columnNames[column];
		}

	}

	/**
	 * Shows one of three prebuilt panels under the table: nothing selected, one referrer's
	 * details, or the multi-selection buttons. Refresh swaps them on each selection change.
	 */
	class ReferrerDetailsPanel  extends JPanel{

		private JPanel                  mSingleSelectionPanel;
		private JPanel                  mMultipleSelectionPanel;
		private JPanel                  mEmptySelectionPanel;
		private JButton                 mSSReferrerCategoriesSetup;
		private JButton                 mSSLinkCategoriesSetup;
		private JButton                 mMSReferrerCategoriesSetup;
		private JButton                 mMSLinkCategoriesSetup;
		private JTable                  mLinkCategoriesTable;
		private JLabel                  mURLTitle;
		private JTextField              mMetaDescription;
		private JTextField              mMetaKeywords;
		private Referrer                mReferrer;

		public ReferrerDetailsPanel() {
			super(new BorderLayout());

			BuildSingleSelectionPanel();
			BuildMultipleSelectionPanel();
			BuildEmptySelectionPanel();

			add(mEmptySelectionPanel, BorderLayout.CENTER);
		}

		/**
		 * Builds the single-selection view: a two-column grid of title, meta description and
		 * keywords on top, category buttons beside it, and the link-category table below.
		 */
		private void BuildSingleSelectionPanel() {
			mSingleSelectionPanel = new JPanel(new BorderLayout(3, 3));
			
			JPanel urlDetailsPanel = new JPanel(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.insets = new Insets(2, 0, 2, 2);
			gbc.fill = GridBagConstraints.NONE;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.anchor = GridBagConstraints.EAST;

			urlDetailsPanel.add(new JLabel(Message.Arg(Application.getResourceBundle(), "url.title") + ":"), gbc);

			gbc.gridx ++;
			mURLTitle = new JLabel();
			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 1;
			urlDetailsPanel.add(mURLTitle, gbc);

			gbc.gridy ++;
			gbc.gridx = 0;
			gbc.weightx = 0;
			gbc.anchor = GridBagConstraints.EAST;
			gbc.fill = GridBagConstraints.NONE;
			JLabel label = new JLabel(Message.Arg(Application.getResourceBundle(), "meta.desc") + ":");
			urlDetailsPanel.add(label, gbc);

			gbc.gridx ++;
			mMetaDescription = new JTextField();
			// Read-only, borderless text fields rather than labels, so Refresh can move the caret
			// to 0 and show the start of long text.
			mMetaDescription.setFocusable(false);
			mMetaDescription.setOpaque(false);
			mMetaDescription.setBorder(BorderFactory.createEmptyBorder());
			mMetaDescription.setBackground(label.getBackground());
			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 1;
			urlDetailsPanel.add(mMetaDescription, gbc);

			gbc.gridy ++;
			gbc.gridx = 0;
			gbc.weightx = 0;
			gbc.anchor = GridBagConstraints.EAST;
			gbc.fill = GridBagConstraints.NONE;
			label = new JLabel(Message.Arg(Application.getResourceBundle(), "meta.key") + ":");
			urlDetailsPanel.add(label, gbc);

			gbc.gridx ++;
			mMetaKeywords = new JTextField();
			mMetaKeywords.setFocusable(false);
			mMetaKeywords.setOpaque(false);
			mMetaKeywords.setBorder(BorderFactory.createEmptyBorder());
			mMetaKeywords.setBackground(label.getBackground());
			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 1;
			urlDetailsPanel.add(mMetaKeywords, gbc);

			urlDetailsPanel.setBorder(BorderFactory.createTitledBorder(Message.Arg(Application.getResourceBundle(), "url.details")));


			mSSReferrerCategoriesSetup = new JButton(Message.Arg(Application.getResourceBundle(), "categ") + ":");

			mSSLinkCategoriesSetup = new JButton(Message.Arg(Application.getResourceBundle(), "lk.cat"));

			JPanel controlsPanel = new JPanel(new GridBagLayout());
			controlsPanel.setBorder(BorderFactory.createTitledBorder(Message.Arg(Application.getResourceBundle(), "detailed.info")));

			gbc = new GridBagConstraints();
			gbc.insets = new Insets(0, 0, 3, 3);
			gbc.anchor = GridBagConstraints.WEST;
			gbc.weightx = 1;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridy = 0;
			controlsPanel.add(mSSReferrerCategoriesSetup, gbc);

			gbc.gridy ++;
			controlsPanel.add(mSSLinkCategoriesSetup, gbc);


			JPanel detailsPanel = new JPanel(new BorderLayout(3, 3));

			detailsPanel.add(urlDetailsPanel, BorderLayout.CENTER);
			detailsPanel.add(controlsPanel, BorderLayout.EAST);

			JPanel categoriesPanel = new JPanel(new BorderLayout());

			// Lists every referrer category in its own color; choosing one assigns all selected
			// referrers to it.
			mSSReferrerCategoriesSetup.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					JPopupMenu menu = new JPopupMenu();
					ReferrerCategory categ;
					JMenuItem menuItem;
					for( int i=0; i<referrerCategories.size(); i++ ) {
						categ = (ReferrerCategory)referrerCategories.get(i);
						UpdateSelectedReferrersCategory action = new UpdateSelectedReferrersCategory(categ);

						menuItem = new JMenuItem(action);
						menuItem.setForeground(categ.GetColor());
						menu.add(menuItem);
					}
					menu.show(mSSReferrerCategoriesSetup, 0, mSSReferrerCategoriesSetup.getHeight());
				}
			});
			// Includes the manager entry; no menu appears when buildLinkCategoryMenu returns null
			// because categories are not loaded.
			mSSLinkCategoriesSetup.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					JPopupMenu menu = new JPopupMenu();
					JMenuItem[] items = buildLinkCategoryMenu(true);
					if (items == null)
						return;
					for (int i = 0; i < items.length; i++)
						if (items[i] != null)
							menu.add(items[i]);
					menu.show(mSSLinkCategoriesSetup, 0, mSSLinkCategoriesSetup.getHeight());
				}
			});

			// Starts with an empty model; Refresh installs a new model for each single selection.
			mLinkCategoriesTable = new JTable();
			mLinkCategoriesTable.setModel(new LinkCategoryModel(new Vector()));
			mLinkCategoriesTable.getTableHeader().setDefaultRenderer(new LinkTableHeaderRenderer());
			mLinkCategoriesTable.setDefaultRenderer(String.class, new LinkTableRenderer());
			mLinkCategoriesTable.setDefaultRenderer(Integer.class, new LinkTableRenderer());
			mLinkCategoriesTable.addMouseListener(new LinkCategoryTableMouseListener());
			
			JPanel linklistPanel = new JPanel(new BorderLayout());
			linklistPanel.add(new CustomScrollPane(mLinkCategoriesTable), BorderLayout.CENTER);
			linklistPanel.setBorder(BorderFactory.createTitledBorder(Message.Arg(Application.getResourceBundle(), "lk.cats")));
			
			categoriesPanel.add(linklistPanel, BorderLayout.CENTER);

			mSingleSelectionPanel.add(detailsPanel, BorderLayout.NORTH);
			mSingleSelectionPanel.add(categoriesPanel, BorderLayout.CENTER);

			mSingleSelectionPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		}

		/**
		 * Widths are saved per display column index under linkTableColumnSizeKey.
		 */
		public void SavePrefs()
		{
			TableColumnModel columnModel = mLinkCategoriesTable.getColumnModel();
			TableColumn column;
			for (int i = 0; i < columnModel.getColumnCount(); i++)
			{
				column = columnModel.getColumn(i);
				getOwner().getProject().getDatabase().setIntPref(linkTableColumnSizeKey + i, column.getWidth());
			}
		}

		public void LoadPrefs()
		{
			TableColumnModel columnModel = mLinkCategoriesTable.getColumnModel();
			TableColumn column;
			int width;
			for (int i = 0; i < columnModel.getColumnCount(); i++)
			{
				column = columnModel.getColumn(i);
				// Default widths are 300 for the first column and 100 for the rest when nothing is
				// saved.
				width = i == 0 ? 300 : 100;
				width = getOwner().getProject().getDatabase().getIntPref(linkTableColumnSizeKey + i, width);
				column.setWidth(width);
				column.setPreferredWidth(width);
			}
		}

		/**
		 * Multi-selection view: buttons to assign a referrer category or a link category to all
		 * selected rows, plus a warning label.
		 */
		private void BuildMultipleSelectionPanel() {
			mMultipleSelectionPanel = new JPanel(new BorderLayout(5, 5));

			mMSReferrerCategoriesSetup = new JButton(Message.Arg(Application.getResourceBundle(), "assign.to.cat"));
			mMSReferrerCategoriesSetup.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					JPopupMenu menu = new JPopupMenu();
					ReferrerCategory categ;
					JMenuItem menuItem;
					for( int i=0; i<referrerCategories.size(); i++ ) {
						categ = (ReferrerCategory)referrerCategories.get(i);
						UpdateSelectedReferrersCategory action = new UpdateSelectedReferrersCategory(categ);

						menuItem = new JMenuItem(action);
						menuItem.setForeground(categ.GetColor());
						menu.add(menuItem);
					}
					menu.show(mMSReferrerCategoriesSetup, 0, mMSReferrerCategoriesSetup.getHeight());
				}
			});

			mMSLinkCategoriesSetup = new JButton(Message.Arg(Application.getResourceBundle(), "lk.cat"));
			mMSLinkCategoriesSetup.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					JPopupMenu menu = new JPopupMenu();
					JMenuItem[] items = getLinkCategoryMenuItems();
					for (int i = 0; i < items.length; i++)
						if (items[i] != null)
							menu.add(items[i]);
					menu.show(mMSLinkCategoriesSetup, 0, mMSLinkCategoriesSetup.getHeight());
				}
			});

			JPanel setupButtonsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));
			setupButtonsPanel.add(mMSReferrerCategoriesSetup);
			setupButtonsPanel.add(mMSLinkCategoriesSetup);

			JLabel warnLabel = new JLabel(Message.Arg(Application.getResourceBundle(), "ref.multi.selection.warn"));

			JPanel warnPanel = new JPanel(new BorderLayout());
			warnPanel.add(warnLabel, BorderLayout.NORTH);

			mMultipleSelectionPanel.add(setupButtonsPanel, BorderLayout.NORTH);
			mMultipleSelectionPanel.add(warnPanel, BorderLayout.CENTER);
			
			mMultipleSelectionPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		}
		
		private void BuildEmptySelectionPanel() {
			mEmptySelectionPanel = new JPanel(new GridBagLayout());
			mEmptySelectionPanel.add(new JLabel(Message.Arg(Application.getResourceBundle(), "no.sel.ref")));
		}

		/**
		 * More than one selected row shows the multi panel, exactly one shows details, none shows
		 * the empty panel. The single case returns early, leaving the previous panel, when the
		 * referrer or its URL info is missing.
		 */
		private void Refresh() {
			if (outputPanel.getReferrerTable().getSelectedRowCount() > 1) {
				mReferrer = null;
				removeAll();
				add(mMultipleSelectionPanel, BorderLayout.CENTER);
				revalidate();
				repaint();
			} else
				if (outputPanel.getReferrerTable().getSelectedRowCount() == 1) {
					mReferrer  = outputPanel.getSelectedReferrer();
					if( mReferrer==null || mReferrer.GetReferrerURLInfo()==null )
						return;

					// Link category items are looked up by the referrer's ID, and only items whose
					// category still exists get a row.
					ArrayList links = linkCategoryItems.LinkCategoryItemsByGatheredURLID(mReferrer.GetID());

					Vector rows = new Vector();
					if (links != null) {
						for (int i = 0; i < links.size(); i++) {
							LinkCategoryItem linkItem = (LinkCategoryItem)links.get(i);
							LinkCategory category = linkCategories.GetLinkCategoryByID(linkItem.GetLinkCategoryID());
							if (category != null)
								rows.add(new LinkCategoryRow(category.GetID(), category.GetName(),
										linkItem.GetLinkText(), linkItem.GetDescription(), linkItem.GetPriority(), linkItem));
						}
					}
					// setModel rebuilds the column model and loses the user's widths, so they are
					// read before the swap and reapplied after it.
					int[] widths = RememberWidths();
					mLinkCategoriesTable.setModel(new LinkCategoryModel(rows));
					SetWidths(widths);
					// Empty or missing title, description and keywords all show the "n.a" text.
					String title = mReferrer.GetReferrerURLInfo().GetTitle() != null
					&& mReferrer.GetReferrerURLInfo().GetTitle().length() > 0
					? mReferrer.GetReferrerURLInfo().GetTitle()
							: Message.Arg(Application.getResourceBundle(), "n.a");
					mURLTitle.setText(title);

					String metaDescription = mReferrer.GetReferrerURLInfo().GetMetaDescr() != null
					&& mReferrer.GetReferrerURLInfo().GetMetaDescr().length() > 0
					? mReferrer.GetReferrerURLInfo().GetMetaDescr()
							: Message.Arg(Application.getResourceBundle(), "n.a");
					mMetaDescription.setText(metaDescription);
					mMetaDescription.setCaretPosition(0);
					mMetaDescription.setToolTipText(metaDescription);

					String metaKeywords = mReferrer.GetReferrerURLInfo().GetMetaKwds() != null
					&& mReferrer.GetReferrerURLInfo().GetMetaKwds().length() > 0
					? mReferrer.GetReferrerURLInfo().GetMetaKwds()
							: Message.Arg(Application.getResourceBundle(), "n.a");

					mMetaKeywords.setText(metaKeywords);
					mMetaKeywords.setToolTipText(metaKeywords);
					mMetaKeywords.setCaretPosition(0);

					// look up the category of the referrer URL, falling back to the default one
					ReferrerCategory referrerCategory = null;
					if( referrerCategories!=null )
					{
						ReferrerCategory categ;
						for( int i=0; i<referrerCategories.size(); i++ ) {
							categ = (ReferrerCategory)referrerCategories.get(i);

							if( mReferrer.GetReferrerURLInfo().GetCategoryID().intValue()==categ.GetId() )
							{
								referrerCategory = categ;
								break;
							}
						}
					}

					if( referrerCategory==null )
						referrerCategory = ReferrerCategory.GetDefaultCategory();

					// HTML label so only the category name takes the category's color, converted
					// to hex by WebUtils.
					String categoryLabel = "<html><body>" + Message.Arg(Application.getResourceBundle(), "categ") + ": <font color=" + WebUtils.GetHexStringFromColor(referrerCategory.GetColor()) + ">" + referrerCategory.GetName() + "</font></body></html>";
					mSSReferrerCategoriesSetup.setText(categoryLabel);


					removeAll();
					add(mSingleSelectionPanel, BorderLayout.CENTER);
					mSingleSelectionPanel.revalidate();

					revalidate();
					repaint();

				} else {
					mReferrer = null;
					removeAll();
					add(mEmptySelectionPanel, BorderLayout.CENTER);
					revalidate();
					repaint();
				}
		}


		private int[] RememberWidths() {
			TableColumnModel columnModel = mLinkCategoriesTable.getColumnModel();
			int[] widths = new int[columnModel.getColumnCount()];
			for (int i = 0; i < columnModel.getColumnCount(); i++)
				widths[i] = columnModel.getColumn(i).getWidth();
			return widths;
		}


		/**
		 * Expects as many widths as columns; both sides here come from the four-column
		 * LinkCategoryModel.
		 */
		public void SetWidths(int[] widths) {
			TableColumnModel columnModel = mLinkCategoriesTable.getColumnModel();
			TableColumn column;
			for (int i = 0; i < columnModel.getColumnCount(); i++) {
				column = columnModel.getColumn(i);
				column.setWidth(widths[i]);
				column.setPreferredWidth(widths[i]);
			}
		}

		/**
		 * A double click edits the item under the selection; a popup trigger on press or release,
		 * whichever the platform uses, opens remove, edit and manage entries.
		 */
		class LinkCategoryTableMouseListener
		extends MouseAdapter {

			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() < 2)
					return;
				JTable source = (JTable)e.getComponent();
				LinkCategoryRow row = ((LinkCategoryModel)source.getModel()).GetItemAt(source.getSelectedRow());
				if (row == null)
					return;
				openEditDialog(row.getItem(), mReferrer);
			}


			@Override
			public void mousePressed(MouseEvent e) {
				showPopup(e);
			}


			@Override
			public void mouseReleased(MouseEvent e) {
				showPopup(e);
			}


			public void showPopup(MouseEvent e) {
				if (!e.isPopupTrigger())
					return;
				selectRowUnderPopup(e);
				JTable source = (JTable)e.getComponent();
				final LinkCategoryRow row = ((LinkCategoryModel)source.getModel()).GetItemAt(source.getSelectedRow());
				JMenuItem editItem = new JMenuItem(Message.Arg(Application.getResourceBundle(), "edit.linkpage.details"));
				JMenuItem deleteItem = new JMenuItem(Message.Arg(Application.getResourceBundle(), "remove.linkpage"));
				deleteItem.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						removeLinkCategoryItem(row.getItem());
					}
				});
				editItem.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						openEditDialog(row.getItem(), mReferrer);
					}
				});
				JPopupMenu menu = new JPopupMenu();
				menu.add(deleteItem);
				menu.add(editItem);
				menu.add(new ManagerLinkCategories());
				menu.show(source, e.getX(), e.getY());
			}


			/**
			 * On a popup trigger, a right-clicked row becomes the only selection unless several
			 * rows are already selected; a click outside any row changes nothing.
			 */
			public void selectRowUnderPopup(MouseEvent e) {
				JTable source = (JTable)e.getComponent();
				if (source.getSelectedRowCount() > 1 || !e.isPopupTrigger())
					return;
				Point p = e.getPoint();
				int row = source.rowAtPoint(p);
				if (row < 0)
					return;
				source.clearSelection();
				source.getSelectionModel().addSelectionInterval(row, row);
			}
		}

	}

	/**
	 * Menu action that assigns every selected referrer to one referrer category.
	 */
	class UpdateSelectedReferrersCategory
	extends AbstractAction {

		private ReferrerCategory mCategory;

		public UpdateSelectedReferrersCategory(ReferrerCategory category) {
			mCategory = category;
			this.putValue(NAME, mCategory.GetName());
		}

		public void actionPerformed(ActionEvent e) {
			int selectedItems[] = outputPanel.getReferrerTable().getSelectedRows();

			if( selectedItems==null || selectedItems.length ==0)
				return;

			final Vector itemIds = new Vector();
			for( int i=0; i<selectedItems.length; i++ )
			{
				itemIds.add(outputPanel.getReferrerAt(selectedItems[i]).GetID());
			}

			if( itemIds.size() == 0 ) {
				return;
			}

			// Nothing is stored when the category filter already shows this category. Otherwise,
			// if the filter shows a real category, meaning any ID but -2, which applyFilters
			// treats as no filter, it is marked for a reset because the moved rows leave the view.
			ReferrerCategory selected = (ReferrerCategory)categoryFilter.getSelectedItem();
			if( !selected.equals(mCategory) ) {
				if( selected.GetId() != -2 )
					categoryFilter.SetResetSelectionNeeded();

				new BackgroundTask() {
					@Override
					public void run() {
						((Project)viewHost.getProject()).assignToCategory(itemIds, mCategory);
					}
				}.start();
			}
		}
	}

	/**
	 * Marks the domains of the selected rows as ignored or not ignored, then fires a single
	 * status-change notification.
	 */
	class IgnoreLinksFromDomain extends AbstractAction
	{
		boolean mIgnore;

		public IgnoreLinksFromDomain(boolean ignore)
		{
			super();

			putValue(AbstractAction.NAME, ignore ? Message.Arg(Application.getResourceBundle(), "ignore.links" ) : Message.Arg(Application.getResourceBundle(), "do.not.ignore.links"));
			mIgnore = ignore;
		}

		public void actionPerformed(ActionEvent e) {
			int[] selectedRows = outputPanel.getReferrerTable().getSelectedRows();
			HashSet domainIds = new HashSet();
			if( selectedRows!=null && selectedRows.length>0 )
			{
				Project p = (Project)viewHost.getProject();

				// HashSet.add is true only the first time, so each domain is written once: three
				// rows from two domains give two setDomainIgnored calls.
				for( int i=0; i<selectedRows.length; i++ )
					if( domainIds.add( outputPanel.getReferrerAt(selectedRows[i]).GetReferrerURLInfo().GetDomainID() ) )
						p.getStorage().setDomainIgnored( outputPanel.getReferrerAt(selectedRows[i]).GetReferrerURLInfo().GetDomainID(), mIgnore);

				p.getStorage().fireReferrerStatusChanged();
			}
		}
	}

	/**
	 * On key release, Delete runs DeleteAction on the selection and Insert opens AddAction's
	 * dialog.
	 */
	class TableKeyAdapter extends KeyAdapter
	{
		ActionListener  deleteListener = new DeleteAction();
		ActionListener  insertListener = new AddAction();

		@Override
		public void keyReleased(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_DELETE)
				deleteListener.actionPerformed(new ActionEvent(e.getSource(), e.getID(), "DeleteKeyReleased"));
			if (e.getKeyCode() == KeyEvent.VK_INSERT)
				insertListener.actionPerformed(new ActionEvent(e.getSource(), e.getID(), "InsertKeyReleased"));
		}
	}

	/**
	 * A rank-change choice passes outputPanel to the host instead of only refiltering.
	 */
	class ReferrerRankChangeFilter extends RankChangeFilter {

		@Override
		public void FilterData() {
			viewHost.addAction(outputPanel);
		}
	}

	/**
	 * mEnabled lets loadColumnPrefs restore the saved index without triggering a refresh.
	 */
	class ReferrerFilter extends ReferrerRankFilter {

		private boolean mEnabled = true;

		ReferrerFilter() {
			super(true);
		}

		public void Enable() {
			mEnabled = true;
		}

		public void Disable() {
			mEnabled = false;
		}

		@Override
		public void RefreshAfterFilterSelection() {
			if (mEnabled)
				viewHost.addAction(outputPanel);
		}
	}

	class FilterRefreshListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e) {
			outputPanel.refreshReferrers();
		}
	}

	/**
	 * Clears the selection of contentPane's tree; it does not change the table rows.
	 */
	class SelectAllAction extends AbstractAction {

		public SelectAllAction() {
			putValue(AbstractAction.SMALL_ICON, IconSet.SELECT_ALL_ICON);
			putValue(AbstractAction.SHORT_DESCRIPTION, Message.Arg(Application.getResourceBundle(), "select.all"));
		}

		public void actionPerformed(ActionEvent e) {
			contentPane.getTree().clearSelection();
		}
	}

	/**
	 * Text filter whose FilterData refilters the loaded referrers with the current text and mode.
	 */
	class FilterComponent extends FilterPane {

		public FilterComponent() {
			super(Application.getResourceBundle(), 5);
		}

		@Override
		public void FilterData() {
			outputPanel.refreshReferrers();
		}
	}

	/**
	 * Shows contact details for the selected row's host through editSelectedReferrerLink.
	 */
	class ContactDetailsNavigator extends AbstractAction {
		
		ContactDetailsNavigator() {
			super(Application.getResourceBundle().getString("view.contact.details" ),
					new ImageIcon( ClassLoader.getSystemResource("com/evdevel/ui/images/show-contact16.png") ));
		}
		
		public void actionPerformed(ActionEvent e) {
			editSelectedReferrerLink();
		}
	}

	class ReciprocalRelationCreator extends AbstractAction {

		ReciprocalRelationCreator() {
			super(Application.getResourceBundle().getString("create.rel" ),
					new ImageIcon( ClassLoader.getSystemResource("com/evdevel/ui/images/linking.png") ) );
		}

		/**
		 * Does nothing without a selected row; otherwise shows reciprocal links for that URL.
		 */
		public void actionPerformed(ActionEvent e) {
			String pageURL = outputPanel.getSelectedURL();

			if( pageURL==null )
				return;

			((Project)viewHost.getProject()).showReciprocalLinks(pageURL);
		}
	}

	/**
	 * Builds the table's context menu on each popup trigger. Display filter 9 swaps the usual
	 * update, remove, add and category entries for restore and un-ignore.
	 */
	class ReferrerTableMouseListener extends MouseAdapter {


		public JMenu buildRemoveMenu() {

			JMenu removeMenu = new JMenu(Message.Arg(Application.getResourceBundle(), "button.remove"));
			UserInterface.configureMenuMargin(removeMenu);
			removeMenu.add( new DeleteAction() );
			removeMenu.add( new DeleteNotFoundAction() );

			return removeMenu;
		}

		/**
		 * Enabled states are recomputed each time the menu is built, from whether the host is
		 * active and whether rows are selected.
		 */
		public JMenu buildUpdateMenu() {
			JMenu updateMenu = new JMenu(Message.Arg(Application.getResourceBundle(), "update.menu"));
			UserInterface.configureMenuMargin(updateMenu);
			updateSelectedRefsAction.setEnabled(viewHost.isActive() &&  outputPanel.getReferrerTable().getSelectedRows().length > 0);
			updatePageRankSelectedAction.setEnabled(viewHost.isActive() &&  outputPanel.getReferrerTable().getSelectedRows().length > 0);
			updateVisibleAction.setEnabled(viewHost.isActive() );
			
			updateSelectedAction.setEnabled(viewHost.isActive() &&  outputPanel.getReferrerTable().getSelectedRows().length > 0);
			updatePageRankAction.setEnabled(viewHost.isActive() &&  outputPanel.getReferrerTable().getSelectedRows().length > 0);
			updateVisibleUrlsAction.setEnabled(viewHost.isActive() );
			updateMenu.add( updateVisibleAction );
			updateMenu.add( updateNewAction );
			updateMenu.add( updateNoRankAction );
			JMenu menu = new JMenu(Message.Arg(Application.getResourceBundle(), "sel"));
			UserInterface.configureMenuMargin(menu);
			menu.add( updateSelectedRefsAction );
			menu.add( updatePageRankSelectedAction );
			updateMenu.add( menu );
			return updateMenu;
		}

		@Override
		public void mousePressed(MouseEvent e) {
			showPopupMenu(e);
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			showPopupMenu(e);
		}

		private void showPopupMenu(MouseEvent e) {
			if( !e.isPopupTrigger() )
				return;

			// Selects the row under the pointer first so every entry below acts on the clicked
			// row.
			outputPanel.selectRowUnderPopup( e );

			JPopupMenu popup = new JPopupMenu();
			
			if(outputPanel.getReferrerTable().getSelectedRow()!=-1 &&
					displayFilter.getSelectedIndex()!=9 ) { //make sure something is selected and the filter is not deleted
				popup.add( new ContactDetailsNavigator() );
				popup.add( new ReciprocalRelationCreator() );
				popup.addSeparator();
			}

			if( displayFilter.getSelectedIndex()!=9 )
			{
				AddAction addPopupAction = new AddAction();
				popup.add( addPopupAction );
			}
			if (outputPanel.getReferrerTable().getSelectedRow() != -1)
				popup.add(new CopyLinkAddress());

			if (displayFilter.getSelectedIndex() != 9) {
				popup.add(new IgnoreLinksFromDomain(true));
				popup.addSeparator();
				popup.add( buildUpdateMenu() );
				popup.add( buildRemoveMenu() );
			}else 
				if (outputPanel.getReferrerTable().getSelectedRow() != -1) {
					popup.add(new RestoreSelectedReferrers());
					popup.add(new IgnoreLinksFromDomain(false));
					popup.addSeparator();
				}

			if( outputPanel.getReferrerTable().getSelectedRow()!=-1 &&
					displayFilter.getSelectedIndex()!=9 ) //make sure something is selected and the filter is not deleted
			{   // category popup menu

				JMenu resVerifySelected = new JMenu(Message.Arg(Application.getResourceBundle(), "assign.to.cat"));
				UserInterface.configureMenuMargin(resVerifySelected);
				ReferrerCategory category;
				for( int i=0; i<referrerCategories.size(); i++ )
				{
					category = (ReferrerCategory)referrerCategories.get(i);
					UpdateSelectedReferrersCategory action = new UpdateSelectedReferrersCategory(category);

					JMenuItem menuItem = new JMenuItem(action);
					menuItem.setForeground(category.GetColor());

					resVerifySelected.add(menuItem);

				}
				popup.add( resVerifySelected );
			}

			// Link-category entries and the shared URL entries from URLUtils appear for any
			// selection, including display filter 9.
			if (outputPanel.getReferrerTable().getSelectedRow() != -1) {
				JMenuItem[] items = getLinkCategoryMenuItems();
				for (int i = 0; i < items.length; i++)
					if (items[i] != null)
						popup.add(items[i]);

				popup.addSeparator();

				URLUtils.addLinkMenuItems(popup, new UrlOpener(Application.getResourceBundle()), Application.getResourceBundle(), new URLUtils.UrlProvider() {
					@Override
					public String getUrl() {
						return outputPanel.getSelectedURL();
					}
				});
			}


			if( outputPanel.getReferrerTable().getSelectedRow()!=-1 &&
					displayFilter.getSelectedIndex()!=9 )
			{	// add "Referrer actions" action
				popup.add( new ShowReferrerActions() );
			}

			popup.addSeparator();

			// Select-all is always added, so the popup is never empty.
			popup.add( UserInterface.createSelectAllAction(outputPanel.getReferrerTable()) );

			if( popup.getComponentCount()>0 )
				popup.show(outputPanel.getReferrerTable(), e.getPoint().x, e.getPoint().y);
		}

		/**
		 * A single click pushes the selection to the project; a double click opens the selected
		 * row's URL through UrlOpener.
		 */
		@Override
		public void mouseClicked(MouseEvent e) {
			if( e.getClickCount()<2 ) {						
				openSelectedReferrers();
			} else {
				int selectedRow = outputPanel.getReferrerTable().getSelectedRow();
				if( selectedRow==-1 ) 
					return;

				String refUrl = outputPanel.getURLAt(selectedRow);
				(new UrlOpener(Application.getResourceBundle())).openUrlMaybeShortcut(refUrl, false);
			}
		}

	}

	/**
	 * Copies the selected row's URL; with no selection getSelectedURL gives null.
	 */
	class CopyLinkAddress extends AbstractAction {
		
		public CopyLinkAddress() {
			super();
			putValue(AbstractAction.NAME, Message.Arg(Application.getResourceBundle(), "copy.link"));
		}
		
		public void actionPerformed(ActionEvent e) {
			ClipboardUtil.copyText(outputPanel.getSelectedURL());
		}
		
	}

	class RestoreSelectedReferrers extends AbstractAction {
		
		public RestoreSelectedReferrers() {
			super();
			putValue(AbstractAction.NAME, Message.Arg(Application.getResourceBundle(), "backup.restore"));
		}
		
		/**
		 * Walks the selection from last to first so removing a row does not shift rows still to be
		 * read: rows 2 and 5 are removed as 5, then 2.
		 */
		public void actionPerformed(ActionEvent e) {
			int[] selectedRows = outputPanel.getReferrerTable().getSelectedRows();
			if( selectedRows==null || selectedRows.length==0 )
				return;

			Vector urls = new Vector();
			for( int i=selectedRows.length-1; i>=0; i-- )
			{
				urls.add(outputPanel.getReferrerAt(selectedRows[i]).GetURLInfo());
				outputPanel.removeReferrerAt(selectedRows[i]);
			}

			((Project)viewHost.getProject()).filterTargetDomains(urls, true, false, true);
			viewHost.addAction(outputPanel);

		}
			
	}

	/**
	 * Updates every row currently visible in the filtered table, not only the selected ones.
	 */
	class UpdateVisibleURLs extends AbstractAction {
		
		public UpdateVisibleURLs() {
			this(true);
		}
		
		public UpdateVisibleURLs(boolean addPrefix) {
			putValue(AbstractAction.NAME, addPrefix ?
					Message.Arg(Application.getResourceBundle(), "update.visible")
					: Message.Arg(Application.getResourceBundle(), "visible.urls"));
		}
		
		public void actionPerformed(ActionEvent e) {
			
			if (outputPanel.getReferrerCount() == 0)
				return;
			
			HashSet selectedGatheredReferrerIds = new HashSet();
			Referrer referrer;

			for( int i=0; i<outputPanel.getReferrerCount(); i++ )
			{
				referrer = outputPanel.getReferrerAt(i);
				// Referrer IDs go into a set, so duplicates collapse before startUpdate.
				selectedGatheredReferrerIds.add( referrer.GetID() );
			}
			ViewFlags updateSettings = new ViewFlags(false, true, false, true, false, false);
			SearchOptions updateOptions = new SearchOptions();
			updateOptions.setFollowLinks(true);
			((Project)viewHost.getProject()).startUpdate(selectedGatheredReferrerIds, updateSettings, updateOptions, true, true);
		}
	}

	/**
	 * Updates only visible rows with status flag 1, the flag that display filter 4 also tests;
	 * with none matching, an empty set is still passed to startUpdate.
	 */
	class UpdateNewReferrers extends AbstractAction
	{
		
		public UpdateNewReferrers() {
			this(true);
		}
		
		public UpdateNewReferrers(boolean addPrefix) {
			putValue(AbstractAction.NAME, addPrefix ? Message.Arg(Application.getResourceBundle(), "update.new.ref") : Message.Arg(Application.getResourceBundle(), "refs.new"));
		}
		
		public void actionPerformed(ActionEvent e)
		{
			if (outputPanel.getReferrerCount() == 0)
				return;

			HashSet selectedGatheredReferrerIds = new HashSet();
			Referrer referrer;

			for( int i=0; i<outputPanel.getReferrerCount(); i++ )
			{
				referrer = outputPanel.getReferrerAt(i);

				if( !referrer.GetStatus().hasFlag( 1 ) )
					continue;

				selectedGatheredReferrerIds.add( referrer.GetID() );
			}
			ViewFlags updateSettings = new ViewFlags(false, true, false, true, false, false);
			SearchOptions updateOptions = new SearchOptions();
			updateOptions.setFollowLinks(true);
			((Project)viewHost.getProject()).startUpdate(selectedGatheredReferrerIds, updateSettings, updateOptions, true, true);
		}
	}

	/**
	 * Updates the selected rows like UpdateSelectedReferrers, but with setSkipDuplicates(false).
	 */
	class UpdatePageRankSelectedReferrers extends AbstractAction
	{
		public UpdatePageRankSelectedReferrers() {
			this(true);
		}
		
		public UpdatePageRankSelectedReferrers(boolean addPrefix) {
			putValue(AbstractAction.NAME, addPrefix ? Message.Arg(Application.getResourceBundle(), "gather.referrer.rank" ) : Message.Arg(Application.getResourceBundle(), "refs.rank" ) );
		}

		public void actionPerformed(ActionEvent e) {

			int[] selectedItems = outputPanel.getReferrerTable().getSelectedRows();

			if( selectedItems==null || selectedItems.length==0 )
				return;

			HashSet selectedGatheredReferrerIds = new HashSet();
			Referrer referrer;

			for( int i=0; i<selectedItems.length; i++ )
			{
				referrer = outputPanel.getReferrerAt(selectedItems[i]);
				selectedGatheredReferrerIds.add( referrer.GetID() );
			}
			ViewFlags updateSettings = new ViewFlags(false, true, false, true, false, false);
			SearchOptions updateOptions = new SearchOptions();
			updateOptions.setFollowLinks(true);
			updateOptions.setSkipDuplicates(false);
			((Project)viewHost.getProject()).startUpdate(selectedGatheredReferrerIds, updateSettings, updateOptions, true, true);
		}
	}

	/**
	 * Takes its IDs from the project's loadNoRankReferrers, not from the table, so the filter and
	 * the selection have no effect on it.
	 */
	class UpdateNoRankReferrers extends AbstractAction
	{
		public UpdateNoRankReferrers() {
			putValue(AbstractAction.NAME, Message.Arg(Application.getResourceBundle(), "update.no.rank") );
		}

		public void actionPerformed(ActionEvent e) {
			HashSet urls = ((Project)viewHost.getProject()).loadNoRankReferrers();
			ViewFlags updateSettings = new ViewFlags(false, true, false, true, false, false);
			SearchOptions updateOptions = new SearchOptions();
			updateOptions.setFollowLinks(true);
			updateOptions.setSkipDuplicates(false);
			((Project)viewHost.getProject()).startUpdate(urls, updateSettings, updateOptions, true, true);
		}
	}

	/**
	 * Updates the selected rows with the same view flags and follow-links option as the other
	 * update actions.
	 */
	class UpdateSelectedReferrers extends AbstractAction
	{
		
		public UpdateSelectedReferrers() {
			this(true);
		}
		
		public UpdateSelectedReferrers(boolean addPrefix) {
			putValue(AbstractAction.NAME, addPrefix ? Message.Arg(Application.getResourceBundle(), "update.selected") : Message.Arg(Application.getResourceBundle(), "refs") );
		}

		public void actionPerformed(ActionEvent e) {

			int selectedItems[] = outputPanel.getReferrerTable().getSelectedRows();

			if( selectedItems==null || selectedItems.length==0 )
				return;

			HashSet selectedGatheredReferrerIds = new HashSet();
			Referrer referrer;

			for( int i=0; i<selectedItems.length; i++ )
			{
				referrer = outputPanel.getReferrerAt(selectedItems[i]);
				selectedGatheredReferrerIds.add( referrer.GetID() );
			}
			ViewFlags updateSettings = new ViewFlags(false, true, false, true, false, false);
			SearchOptions updateOptions = new SearchOptions();
			updateOptions.setFollowLinks(true);
			((Project)viewHost.getProject()).startUpdate(selectedGatheredReferrerIds, updateSettings, updateOptions, true, true);
		}

	}

	/**
	 * Picks every visible row with status flag 8 and without flag 1024, which the status column
	 * can label as not found. Confirmation is asked only for two or more rows, and storage work
	 * runs on the calling thread.
	 */
	class DeleteNotFoundAction extends AbstractAction
	{

		public DeleteNotFoundAction()
		{
			super();
			putValue(AbstractAction.NAME,  Message.Arg(Application.getResourceBundle(), "n.f" ) );
		}

		public void actionPerformed(ActionEvent e) {
			int rowCount = outputPanel.getReferrerTable().getRowCount();
			Vector domainIds = new Vector();
			Vector referrers = new Vector();
			Referrer ref;
			for( int i=0; i<rowCount; i++ )
			{
				ref = outputPanel.getReferrerAt(i);

				if (ref.GetStatus().hasFlag(8)
						&& !ref.GetStatus().hasFlag(1024)) {
					domainIds.add(ref.GetID());
					referrers.add(ref.GetURLInfo());
				}
			}

			if( referrers.size()>1 )
			{
				JList list = new JList(referrers);
				CustomScrollPane scrollPane = new CustomScrollPane(list);
				scrollPane.setPreferredSize( new Dimension(300, 100) );
				Object message[] = {Message.Arg(Application.getResourceBundle(), "remove.referrer.list"),
						scrollPane,
						Message.Arg(Application.getResourceBundle(), "remove.referrer.confirm")};

				if( JOptionPane.showConfirmDialog( UserInterface.GetFrame(),
						message,
						Message.Arg(Application.getResourceBundle(), "warning"),
						JOptionPane.OK_CANCEL_OPTION,
						JOptionPane.WARNING_MESSAGE)!=JOptionPane.OK_OPTION )
					return;
			}   // end if more than one selected

			((Project)viewHost.getProject()).applyDomainFilter(domainIds, true);

			// A null event makes onDatabaseEvent drop the result set and mark referrer data out of
			// sync, so the host's next load rereads it.
			outputPanel.onDatabaseEvent(null);

			viewHost.addAction(outputPanel);
		}
	}

	/**
	 * Same removal as DeleteNotFoundAction but for the selected rows, with the storage call and
	 * invalidation in a background task.
	 */
	class DeleteAction extends AbstractAction
	{

		public DeleteAction()
		{
			super();
			putValue(AbstractAction.NAME,  Message.Arg(Application.getResourceBundle(), "sel" ) );
		}

		public void actionPerformed(ActionEvent e) {
			final int[] selectedRows = outputPanel.getReferrerTable().getSelectedRows();

			final Vector domainIds = new Vector();
			final Vector referrers = new Vector();
			Referrer ref;
			for( int i=0; i<selectedRows.length; i++ )
			{
				ref = outputPanel.getReferrerAt(selectedRows[i]);
				domainIds.add(ref.GetID());
				referrers.add(ref.GetURLInfo());
			}

			if( referrers.size()>1 )
			{
				JList list = new JList(referrers);
				CustomScrollPane scrollPane = new CustomScrollPane(list);
				scrollPane.setPreferredSize( new Dimension(300, 100) );
				Object message[] = {Message.Arg(Application.getResourceBundle(), "remove.referrer.list"),
						scrollPane,
						Message.Arg(Application.getResourceBundle(), "remove.referrer.confirm")};

				if( JOptionPane.showConfirmDialog( UserInterface.GetFrame(),
						message,
						Message.Arg(Application.getResourceBundle(), "warning"),
						JOptionPane.OK_CANCEL_OPTION,
						JOptionPane.WARNING_MESSAGE)!=JOptionPane.OK_OPTION )
					return;
			}   // end if more than one selected

			new BackgroundTask() {
				@Override
				public void run() {
					((Project)viewHost.getProject()).applyDomainFilter(domainIds, true);

					outputPanel.onDatabaseEvent(null);

					viewHost.addAction(outputPanel);
				}
			}.start();
		}
	}

	class AddAction extends AbstractAction
	{

		public AddAction()
		{
			super();
			putValue(AbstractAction.NAME,  Message.Arg(Application.getResourceBundle(), "add.ref.all" ) );
		}

		/**
		 * Prefills the dialog with the first selected row's URL, fully selected so typing replaces
		 * it.
		 */
		public void actionPerformed(ActionEvent e) {
			String defaultURLValue = null;
			int[] selectedRows = outputPanel.getReferrerTable().getSelectedRows();
			if( selectedRows!=null && selectedRows.length>0 )
			{
				Referrer ref = outputPanel.getReferrerAt(selectedRows[0]);
				defaultURLValue = ref.GetURLInfo().GetURL();
			}

			JLabel message = new JLabel(Message.Arg(Application.getResourceBundle(), "add.ref.message"));

			final JTextField urlField = new JTextField(defaultURLValue!=null ? defaultURLValue : "", 20);
			urlField.setSelectionStart(0);
			urlField.setSelectionEnd(urlField.getText().length());

			JLabel info = new JLabel(Message.Arg(Application.getResourceBundle(), "ref.added.msg"));

			final Object[] messages = new Object[]{message, urlField, info};

			// give the dialog time to show before focusing the text field
			new BackgroundTask() {
				@Override
				public void run() {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e){}
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {urlField.requestFocus();}
					});
				}
			}.start();

			if( JOptionPane.showConfirmDialog( UserInterface.GetFrame(),
					messages,
					Message.Arg(Application.getResourceBundle(), "add.ref.all"),
					JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.INFORMATION_MESSAGE)!=JOptionPane.OK_OPTION ) {
				return;
			}

			// The input is trimmed and passed through WebUtils' quote and slash stripping; an
			// empty result adds nothing.
			String urlString = WebUtils.StripLastSlashes( WebUtils.StripLastQuotes(urlField.getText().trim()) );
			if( urlString.length()==0 )
				return;

			if (urlString.indexOf("://") == -1)
				urlString = "http://" + urlString;

			DomainParser urlInfo = null;

			// A URL DomainParser cannot parse is only logged; no message is shown.
			try {
				urlInfo = new DomainParser(urlString);
				Project p = ((Project)viewHost.getProject());
				Vector vect = new Vector();
				vect.add(urlInfo);
				p.reloadLinks(vect);
			} catch (MalformedURLException mux) {
				AbstractApplication.log(Level.INFO, "AddAction failed to parse url for : " + urlString);
			}

		}

	}

	/**
	 * A single JLabel is reused for every cell except page rank, which returns the shared
	 * RankChangePanel. Each call must therefore reset text, tooltip, font, colors and alignment
	 * that an earlier cell may have changed.
	 */
	class TableRenderer extends JLabel implements TableCellRenderer
	{
		private Font mNormalFont  = getFont();
		private Font mBoldFont    = new Font(mNormalFont.getName(), Font.BOLD, mNormalFont.getSize());
		private RankChangePanel mRankChangePanel = new RankChangePanel();
		private Hashtable mDays;

		public TableRenderer()
		{
			super();
			setOpaque(true);
		}

		private Component GetRenderComponent(JTable table,
				Object value,
				boolean isSelected,
				boolean hasFocus,
				int row,
				int column) throws Exception
		{
			// Returns null when the view is not loaded, the row is out of range, or the cell value
			// is null.
			if( !ReferrersView.this.isLoaded() )
				return null;

			Referrer referrer = outputPanel.getReferrerAt(row);
			if( referrer==null )
				return null;

			if( value==null )
				return null;

			Color foreColor = referrer.GetForegroundColor();
			// The view column is converted to the model column and then to the report column index
			// used in the switch below.
			int columnIndex = table.convertColumnIndexToModel(column);

			// Unselected rows use alternating colors from ReportRenderer.pickRowColor; selected
			// rows use the table's selection colors.
			if (!isSelected )
			{
				setForeground( table.getForeground() );
				Color bgColor = ReportRenderer.pickRowColor(row, table.getBackground());
				setBackground( bgColor );
			}
			else
			{
				setForeground( table.getSelectionForeground() );
				setBackground( table.getSelectionBackground() );
			}

			setText( value.toString() );

			// Cleared every call because the label is shared and an earlier referrer cell may have
			// set a tooltip.
			setToolTipText( null );
			switch( getModelIndexForColumn(columnIndex) )
			{
			case COLUMN_INDEX:
				setHorizontalAlignment( SwingUtilities.RIGHT );
				setBorder(BorderFactory.createEmptyBorder(0,  0, 0, 4));
				break;
			case COLUMN_REFERRER:
				this.setHorizontalAlignment(SwingConstants.LEFT);
				setToolTipText( getText() );

				if( foreColor!=null && isSelected==false )
				{
					setForeground(foreColor);
				}
				// Bold marks a referrer with no category color, only when it is unselected and the
				// not-linking toggle is off.
				if( foreColor == null && !isSelected && !showNotLinkingButton.isSelected())
					setFont(mBoldFont);
				else
					setFont(mNormalFont);

				break;
			case COLUMN_PAGE_RANK:
			{
				Color foreground = table.getForeground();
				Color backgound  = ReportRenderer.pickRowColor(row, table.getBackground());

				Integer rank = (Integer)value;
				// A rank of -1 shows StatusFlags.NOT_APPLICABLE and skips rank coloring.
				if( rank.intValue()==-1 )
					setText( StatusFlags.NOT_APPLICABLE );

				setHorizontalAlignment( SwingUtilities.CENTER );
				if( !isSelected )
				{
					// In rank color mode the rank picks the background and an inverted foreground,
					// kept only when an inverted color exists; otherwise only the foreground
					// follows the rank.
					if( Application.GetRankColorMode() && rank.intValue()!=-1 )
					{
						Color bkColor = Application.GetColorForPR(rank);
						Color rankColor = Application.GetInvertedRankColor(rank);

						if( rankColor!=null )
						{
							foreground = rankColor;
							backgound  = bkColor;
						}
					}
					else
						foreground = Application.GetColorForPR(rank);
				}
				else
				{
					foreground = table.getSelectionForeground();
					backgound  = table.getSelectionBackground();
				}

				// The panel is shared across rows, so change and font are cleared before this
				// row's values go in.
				this.mRankChangePanel.SetChange(null, null);
				mRankChangePanel.SetClearFont();
				
				if (isSelected) {
					this.mRankChangePanel.setTextColor(table.getSelectionForeground());
					this.mRankChangePanel.SetBackgroundColor(table.getSelectionBackground());
				} else {
					this.mRankChangePanel.SetBackgroundColor(backgound);
					this.mRankChangePanel.setTextColor(foreground);
				}
				
				this.mRankChangePanel.SetPosition( referrer.GetRank());

				int previousRankDate = referrer.GetDateOfPreviousRank();
				String toolTip = null;

				// The icon compares the current and previous rank, and the text is their absolute
				// difference: 3 against 5 shows "2". The tooltip gives the date of the previous
				// rank.
				ImageIcon changeIcon = IconSet.rankChangeIcon(referrer.GetRank(), referrer.GetPreviousRank());
				if (changeIcon != null) {
					mRankChangePanel.SetChange(changeIcon, 
							Integer.toString( Math.abs(referrer.GetRank() - referrer.GetPreviousRank())));

					StringBuffer sb = new StringBuffer(ReferrersReport.LAST_CHANGE_DATE_LABEL);
					sb.append(" ");
					sb.append(Application.ISODateFormat.format(new JulianDay(previousRankDate).GetGregorianDate()));
					toolTip = sb.toString();
				} 

				mRankChangePanel.SetToolTip(toolTip);
				setToolTipText(toolTip);

				return mRankChangePanel;
			}
			case COLUMN_ALEXA_RANK: {
				Integer rank = (Integer)value;
				setHorizontalAlignment( SwingConstants.RIGHT );
				if( rank.intValue()==-1 )
					setText( StatusFlags.NOT_APPLICABLE );
				else
					setText(rank.toString());
			}
			break;
			// Negative ratios show N/A; others use two decimals.
			case COLUMN_QUALITY_RATIO: {
				Double ratio = (Double)value;
				setHorizontalAlignment( SwingConstants.RIGHT );
				if( ratio.doubleValue()<0 )
					setText(StatusFlags.NOT_APPLICABLE);
				else
					setText(rankFormat.format(ratio.doubleValue()));
			}
			break;
			case COLUMN_LINK_OUTBOUND: {
				Integer outbound = (Integer)value;
				setHorizontalAlignment( SwingConstants.RIGHT );
				if( outbound.intValue()<0 )
					setText(StatusFlags.NOT_APPLICABLE);
				else
					setText(outbound.toString());
			}
			break;
			// Dates are Julian day numbers, with -1 meaning none; formatting goes through the
			// per-renderer cache in GetFormatedDay.
			case COLUMN_DATE_ADDED:
			case COLUMN_LAST_UPDATE: {
				Integer date = (Integer)value;
				if( date.intValue()==-1 )
					setText( StatusFlags.NOT_APPLICABLE );
				else
					setText( GetFormatedDay(date) );

				this.setHorizontalAlignment( SwingConstants.CENTER );
				break;
			}

			case COLUMN_STATUS:
			{
				// Checked in a fixed order. Flag 1 shows TIMEOUT with 1024, else NEW. Flag 2048
				// shows EXCEEDED. Flag 4 shows UPDATED, replaced by NOT_FOUND with 8, UNAUTHORIZED
				// with 512, or a REDIRECT text with 256, 4096 or 8192. The first three require
				// flag 2 clear; 2 alone shows DELETED. So 4|8 gives NOT_FOUND, while 1|4 gives
				// NEW.
				StatusFlags status = new StatusFlags( (Integer)value );
				if( status.hasFlag(1) && !status.hasFlag(2) )
				{
					if (status.hasFlag(1024))
						setText( StatusFlags.TIMEOUT );
					else
						setText( StatusFlags.STATUS_NEW );

					if( !isSelected )
						setForeground( ColorScheme.ERROR_COLOR );
				}
				else
					if( status.hasFlag(2048) && !status.hasFlag(2) )
					{
						setText( StatusFlags.EXCEEDED );

						if( !isSelected )
							setForeground( ColorScheme.ERROR_COLOR );
					}

					else
						if( status.hasFlag(4) && !status.hasFlag(2) )
						{
							setText( StatusFlags.STATUS_UPDATED );

							if( !isSelected )
								setForeground( ColorScheme.UPDATED_COLOR );

							if( status.hasFlag(8) )
							{
								setText( StatusFlags.NOT_FOUND );

								if( !isSelected )
									setForeground( ColorScheme.ERROR_COLOR );
							}
							else
								if (status.hasFlag(512)) {
									setText( StatusFlags.UNAUTHORIZED );

									if( !isSelected )
										setForeground( ColorScheme.ERROR_COLOR );
								} else
									if( status.hasFlag(256) )
									{
										setText( StatusFlags.REDIRECT );

										if( !isSelected )
											setForeground( ColorScheme.REDIRECT_COLOR );
									}
									else if (status.hasFlag(4096)) {
										setText(StatusFlags.REDIRECT + " 301");
										if(!isSelected)
											setForeground(ColorScheme.REDIRECT_COLOR);
									}
									else if (status.hasFlag(8192)) {
										setText(StatusFlags.REDIRECT + " 302");
										if(!isSelected)
											setForeground(ColorScheme.REDIRECT_COLOR);
									}
						}
						else
							if( status.hasFlag(2))
							{
								setText(StatusFlags.DELETED);

								if( !isSelected )
									setForeground( ColorScheme.ERROR_COLOR );
							}
							else
								setText(StatusFlags.NOT_APPLICABLE);

				setHorizontalAlignment( SwingConstants.CENTER );

				break;
			}

			case COLUMN_IP:
			{
				// An IP of "-1" shows TIMEOUT, in error color, when status flag 1024 is set, and
				// NA_LABEL otherwise.
				String ip = (String)value;
				if( ip.equals("-1") )
				{
					if (outputPanel.getReferrerAt(row).GetStatus().hasFlag(1024)) {
						ip = StatusFlags.TIMEOUT;
						if( !isSelected )
							setForeground( ColorScheme.ERROR_COLOR );
					} else
						ip = ReferrersReport.NA_LABEL;
				}
				
				setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 3));

				setText(ip);

				this.setHorizontalAlignment( SwingConstants.RIGHT );
				break;
			}
			// Model column 10 shows N/A for zero or below, otherwise two decimals, so 4.567 shows
			// "4.57".
			case 10: {
				Double rank = (Double)value;
				setHorizontalAlignment( SwingConstants.CENTER );
				if( rank <=0 )
					setText(StatusFlags.NOT_APPLICABLE);
				else
					setText(rankFormat.format(rank));
			}
			break;
			default:
				break;
			}

			return this;
		}

		/**
		 * Any exception during rendering is logged with value, row and column, and null is
		 * returned for that cell.
		 */
		public Component  getTableCellRendererComponent(JTable table,
				Object value,
				boolean isSelected,
				boolean hasFocus,
				int row, int column)
		{
			Component renderCompoment = null;

			try
			{
				renderCompoment = GetRenderComponent(table, value, isSelected, hasFocus, row, column);
			}
			catch(Exception e)
			{
				AbstractApplication.log(Level.INFO, "Error in ReferrersView renderer when rendering for value=" + value + " row=" + row + " column=" + column, e);
			}

			return renderCompoment;
		}

		/**
		 * Caches the formatted text per Julian day in this renderer, so many rows sharing a date
		 * format it once.
		 */
		public String GetFormatedDay(Integer julianDay)
		{
			if( mDays==null )
				mDays = new Hashtable();

			String day = (String)mDays.get(julianDay);
			if( day==null )
			{
				day = Application.ISODateFormat.format( new JulianDay(julianDay.intValue()).GetGregorianDate()  );
				mDays.put(julianDay, day);
			}

			return day;
		}
	}

	class ReferrerIdComparator implements Comparator {

		public int compare(Object o1, Object o2) {
			Referrer referrer1 = (Referrer)o1;
			Referrer referrer2 = (Referrer)o2;
			return referrer1.GetID().compareTo(referrer2.GetID());
		}
	}

	/**
	 * Data side of the view. getName provides the query, getResultSet an emptied result set for
	 * it, refresh builds pendingReferrers from the rows, and refresh(boolean) runs the filters on
	 * the event thread. Database refresh calls receive it as their Callback.
	 */
	class OutputPanel extends ChartBase implements InputChangeListener, RefreshListener, Callback{
		/**
		 * While false, applyFilters does nothing; widget batches turn it off and run one pass
		 * afterwards.
		 */
		private boolean syncEnabled = true;

		private ResultSet         referrerResultSet;
		private ReferrerDetailsPanel    detailsPanel;
		private Vector                  pendingReferrers;
		private JTable                  referrerTable;
		private JPanel                  contentPanel;
		private ReferrerComparator        sortComparator;
		private InputData               inputData;
		private Set                     referrerIds;

		private LinksCountEvolutionResultSet linksCountEvolution = new LinksCountEvolutionResultSet(0, 1, 2, 3);
		private JSplitPane              splitPane;
		private CustomScrollPane        scrollPane;
		private ReferrerCategoryResultset referrerCategoryResultSet;
		private HashtableResultSet      hashtableResultSet;
		private static final String     panelDescription = "Referrers OutputPanel";

		private void setSyncEnabled(boolean applyTheFilter) {
			this.syncEnabled = applyTheFilter;
		}

		/**
		 * reportColumns must exist before the table model is built from it. The shared referrers
		 * vector is created here rather than in the outer class.
		 */
		public OutputPanel(ToolPanelBase owner) {
			super(owner);
			reportColumns = createReportColumns();
			referrerTable = new JTable(new ReportTableModel(reportColumns));
			AbstractUserInterface.configureTable(referrerTable);
			referrerTable.setIntercellSpacing(new Dimension(0, 1));
			referrerTable.setShowGrid(false);

			referrers       = new Vector();
			pendingReferrers = new Vector();

			sortComparator  = new ReferrerComparator();
			detailsPanel    = new ReferrerDetailsPanel();
		}

		/**
		 * Filled by reset from link-count evolution. Before that it is an empty set, so display
		 * filter 2 shows nothing and 3 shows every non-deleted referrer.
		 */
		public Set     getSelectedReferrerIds()              { return referrerIds == null ? new HashSet() : referrerIds;}
		public HashtableResultSet getReferrerResultSet()     { return hashtableResultSet;                    }

		/**
		 * Widths are stored by model index and visibility and position per column, so they survive
		 * columns being reordered or hidden.
		 */
		public void    saveColumnPrefs() {
			for (int i = 0; i < referrerTable.getColumnModel().getColumnCount(); i++) {
				viewHost.getProject().getDatabase().setIntPref(columnWidthKey + getModelIndexForColumn(i), referrerTable.getColumnModel().getColumn(i).getWidth() );
			}

			for (int i = 0; i < reportColumns.length; i++) {
				viewHost.getProject().getDatabase().setBoolPref( ReferrersView.columnIsSelectedKey + reportColumns[i].GetModelIndex(), reportColumns[i].isVisible() );
				viewHost.getProject().getDatabase().setIntPref( ReferrersView.columnUIIndexKey + reportColumns[i].GetModelIndex(), reportColumns[i].GetColumnIndex() );
			}
		}

		/**
		 * Nothing changes when the chooser is cancelled and returns null. Current widths are saved
		 * first, so columns that stay visible come back at their present width after the new model
		 * is built.
		 */
		public void showColumnChooser() {

			ColumnItem[] newColumns = new SelectColumns(UserInterface.GetFrame(), Message.Arg(AbstractApplication.getResourceBundle(), "selectcolumns.title"), reportColumns).Show();

			if (newColumns == null)
				return;

			saveColumnPrefs();

			for (int i = 0; i < reportColumns.length; i++) {
				reportColumns[i] = (TableColumnInfo)newColumns[i];
			}

			// Defaults are 30 for the index column, 400 for the referrer and 50 for the rest,
			// indexed by model column.
			int columnSizes[] = new int[] {
					viewHost.getProject().getDatabase().getIntPref(columnWidthKey + COLUMN_INDEX          , 30 ),
					viewHost.getProject().getDatabase().getIntPref(columnWidthKey + COLUMN_REFERRER       , 400),
					viewHost.getProject().getDatabase().getIntPref(columnWidthKey + COLUMN_PAGE_RANK      , 50 ),
					viewHost.getProject().getDatabase().getIntPref(columnWidthKey + COLUMN_ALEXA_RANK     , 50 ),
					viewHost.getProject().getDatabase().getIntPref(columnWidthKey + COLUMN_QUALITY_RATIO  , 50 ),
					viewHost.getProject().getDatabase().getIntPref(columnWidthKey + COLUMN_LINK_OUTBOUND  , 50 ),
					viewHost.getProject().getDatabase().getIntPref(columnWidthKey + COLUMN_DATE_ADDED     , 50 ),
					viewHost.getProject().getDatabase().getIntPref(columnWidthKey + COLUMN_STATUS         , 50 ),
					viewHost.getProject().getDatabase().getIntPref(columnWidthKey + COLUMN_LAST_UPDATE    , 50 ),
					viewHost.getProject().getDatabase().getIntPref(columnWidthKey + COLUMN_IP             , 50 ),
					viewHost.getProject().getDatabase().getIntPref(columnWidthKey + 10                    , 50),};

			ReportTableModel model = new ReportTableModel(reportColumns);
			referrerTable.setModel(model);

			for (int i = 0; i < referrerTable.getColumnModel().getColumnCount(); i++) {
				int modelIndex = getModelIndexForColumn(i);
				referrerTable.getColumnModel().getColumn(i).setPreferredWidth( columnSizes[modelIndex] );
				referrerTable.getColumnModel().getColumn(i).setWidth(          columnSizes[modelIndex] );
			}

			restoreSelection();
		}

		/**
		 * Drops the pending list before refiltering, so the table empties until refresh rebuilds
		 * it.
		 */
		public void reloadReferrers() {
			pendingReferrers = new Vector();
			refreshReferrers();
		}

		private JTable getReferrerTable() { return referrerTable; }

		/**
		 * Treats the selected table row as an index into referrers and returns null when there is
		 * no selection or it is out of range; the getters below follow the same rule.
		 */
		String getSelectedURL()
		{
			int selectedRow = referrerTable.getSelectedRow();

			if( referrers!=null &&
					selectedRow>=0 &&
					selectedRow <= referrers.size()-1 )
				return ((Referrer)referrers.get(selectedRow)).GetURLInfo().GetURL();
			else
				return null;
		}

		Referrer getSelectedReferrer()
		{
			int selectedRow = referrerTable.getSelectedRow();

			if( referrers!=null &&
					selectedRow>=0 &&
					selectedRow <= referrers.size()-1 )
				return ((Referrer)referrers.get(selectedRow));
			else
				return null;
		}

		String getSelectedHost()
		{
			int selectedRow = referrerTable.getSelectedRow();

			if( referrers!=null &&
					selectedRow>=0 &&
					selectedRow <= referrers.size()-1 )
				return ((Referrer)referrers.get(selectedRow)).GetURLInfo().GetHost();
			else
				return null;
		}

		String getURLAt( int row )
		{
			if( referrers!=null &&
					row>=0 &&
					row <= referrers.size()-1 )
				return ((Referrer)referrers.get(row)).GetURLInfo().GetURL();
			else
				return null;
		}

		Referrer getReferrerAt( int row )
		{
			if( referrers!=null &&
					row>=0 &&
					row <= referrers.size()-1 )
				return (Referrer)referrers.get(row);
			else
				return null;
		}

		/**
		 * Removes from the shown list only; pendingReferrers still holds the referrer until the
		 * next refresh.
		 */
		void removeReferrerAt(int row) {
			if( referrers!=null &&
					row>=0 &&
					row <= referrers.size()-1 )
				referrers.remove(row);
		}

		public void selectRowUnderPopup(MouseEvent e) {
			if (getReferrerTable().getSelectedRowCount() <= 1 && e.isPopupTrigger()) {
				Point p = e.getPoint();
				int row = getReferrerTable().rowAtPoint(p);
				if (row < 0)
					return;
				getReferrerTable().clearSelection();
				getReferrerTable().getSelectionModel().addSelectionInterval(row, row);
			}
		}

		public void selectMatching(String find, int searchOption) {
			if (referrers == null || referrers.size() == 0)
				return;

			if (searchOption == 0
					&& find.indexOf("://") == -1)
				find = "http://" + find;

			referrerTable.getSelectionModel().clearSelection();
			boolean found = false;
			Referrer referrer;
			for (int i = 0; i < referrers.size(); i++) {
				referrer = (Referrer)referrers.get(i);
				boolean selectRow = false;
				switch (searchOption) {
				case 0 : if (searchOption == 0
					&& find.indexOf("://") == -1)
					find = "http://" + find;
					selectRow = referrer.GetURLInfo().GetURL().startsWith(find);
					break;
				case 1 : selectRow = referrer.GetURLInfo().GetURL().indexOf(find) != -1; break;
				case 2 : try {selectRow = referrer.GetURLInfo().GetURL().matches(find);break;} catch (Exception ex) {selectRow = false;} break;
				default: break;
				}
				if (selectRow) {
					referrerTable.getSelectionModel().addSelectionInterval(i, i);
					if (!found) {
						Rectangle r = referrerTable.getCellRect(i, 0, true);
						referrerTable.scrollRectToVisible(r);
						found = true;
					}
				}
			}
		}

		/**
		 * Selects exactly the rows that were not selected and scrolls to the first of them.
		 */
		public void invertSelection() {
			if (referrers == null || referrers.size() == 0)
				return;

			int[] selectedItems = referrerTable.getSelectedRows();
			HashSet selectedRows = new HashSet();
			for (int i = 0; i < selectedItems.length; i++)
				selectedRows.add(selectedItems[i]);

			referrerTable.getSelectionModel().clearSelection();
			boolean found = false;
			for (int i = 0; i < referrers.size(); i++) {
				if (selectedRows.contains(i))
					continue;
				referrerTable.getSelectionModel().addSelectionInterval(i, i);
				if (!found) {
					Rectangle r = referrerTable.getCellRect(i, 0, true);
					referrerTable.scrollRectToVisible(r);
					found = true;
				}
			}
		}

		int getReferrerCount( ) {
			return referrers==null ? 0 : referrers.size();
		}

		/**
		 * Passes the current input data to the content tree, then the panel to the host.
		 */
		public void apply() {
			contentPane.setInputData(inputData);
			ReferrersView.this.viewHost.addAction(this);
		}

		/**
		 * A null event leaves no input data.
		 */
		public void inputChanged(InputChangedEvent event) {
			inputData = event!=null ? event.GetInput() : null;

			apply();
		}

		/**
		 * Applies the pending toggle state first so the query matches the view state about to be
		 * restored.
		 */
		@Override
		public String getName() {
			if (pendingPrefs != null)
				showNotLinkingButton.SetSelected(Boolean.parseBoolean((String)pendingPrefs.get(showCompLinkKey)));
			return SqlStatements.selectGatheredReferrerURLs(false, !showNotLinkingButton.isSelected() );
		}

		@Override
		public String getDescription() {
			return panelDescription;
		}

		/**
		 * A null event, or one affecting referrers, drops the result set, marks referrer data out
		 * of sync and clears the output view. Narrower events mark only the affected caches and
		 * filters stale. A null event leaves category data and the two category filters unmarked.
		 */
		public void onDatabaseEvent(DataListener event) {

			boolean force = event==null || event.affects(DatabaseChangeInfo.kReferrersChanged);
			ProjectStorage database = (ProjectStorage)viewHost.getProject().getDatabase();

			if (force) {
				referrerResultSet = null;

				database.setReferrerDomainsInSync(false);
				database.setReferrerInSync(false);

				outputViewManager.clear();
			}

			if (force || event.affects(DatabaseChangeInfo.kLinkDatesChanged))
				((Project)getToolPanel().getProject()).clearStep2Cache();
			
			if (	force ||
					event.affects(DatabaseChangeInfo.kLinkCountChanged) ||
					event.affects(DatabaseChangeInfo.kLinkDatesCleared) ||
					event.affects(DatabaseChangeInfo.kLinkDatesChanged) ||
					event.affects( DatabaseChangeInfo.kStructureChanged) )
				linksCountEvolution.SetInSync(false);

			if (event != null
					&& (   event.affects(DatabaseChangeInfo.kDatabaseClosed)
							|| event.affects(DatabaseChangeInfo.kStructureChanged) )) {
				if (linkCategories != null)
					linkCategories.SetInSync(false);
				linkCategoryFilter.SetRefreshNeeded(true);
			}

			if (	(event == null || event.affects(DatabaseChangeInfo.kFolderChanged))
					&& linkCategoryItems != null
					)
				linkCategoryItems.SetInSync(false);

			if (	event != null
					&& (   event.affects(DatabaseChangeInfo.kCategoriesChanged)
							|| event.affects(DatabaseChangeInfo.kStructureChanged) )) {
				if (referrerCategoryResultSet != null)
					referrerCategoryResultSet.SetInSync(false);
				categoryFilter.SetRefreshNeeded(true);
			}


		}

		/**
		 * Reuses one ResultSet, emptied with CleanupAll, instead of allocating one per load.
		 */
		@Override
		public synchronized AbstractResultSet getResultSet() {
			if( referrerResultSet==null )
				referrerResultSet = new ResultSet();
			else
				referrerResultSet.CleanupAll();

			return referrerResultSet;
		}

		/**
		 * Refreshes category and creation-date data, then turns each result row into a Referrer in
		 * pendingReferrers and filters with force on. The first cell of a row is the gathered URL
		 * ID as text; rows whose URL or domain is missing, or whose URL is malformed, are skipped.
		 */
		@Override
		public void refresh() {
			ReferrersView.this.disableActions();
			pendingReferrers = new Vector();
			ProjectStorage database = (ProjectStorage)viewHost.getProject().getDatabase();
			linkCategoryItems = database.refreshLinkCategoryItems(false, this );
			linkCategories    = database.refreshLinkCategories(false, this);
			referrerCategoryResultSet = database.refreshReferrerCategories(false, this);
			referrerCategories = referrerCategoryResultSet.GetValuesAsVector();
			hashtableResultSet = database.refreshDomainCreationDates(this);

			// The filter combos are repopulated only when flagged or empty, so the user's choice
			// survives ordinary refreshes.
			if (categoryFilter.IsRefreshNeeded() || categoryFilter.getItemCount() == 0)
				categoryFilter.SetCategories(referrerCategories);

			if( linkCategoryFilter.IsRefreshNeeded() || linkCategoryFilter.getItemCount() == 0 )
				linkCategoryFilter.RefreshFromProject(linkCategories);

			ReferrerDomain  domain   = null;
			ReferrerURLInfo urlInfo  = null;
			Referrer        referrer = null;

			Vector rows = referrerResultSet.GetRows();
			int count = rows.size();
			String[] gatheredURLID;

			boolean refresh = true;
			for( int i=0; i<count && refresh; i++ )
			{
				gatheredURLID = (String[])rows.elementAt(i);
				urlInfo = database.getReferrerUrlByGatheredId( Integer.valueOf(gatheredURLID[0]), true, this );
				if( urlInfo==null )
					continue;

				domain = database.getReferrerDomainById(urlInfo.GetDomainID(), true, this);
				if (domain == null){
					AbstractApplication.log(Level.INFO, "No referrer domain found for id " + urlInfo.GetDomainID() + "( " + urlInfo + " )");                            
					continue;
				}
				try {
					referrer = new Referrer(domain, urlInfo);
					int referrerCategoryId = urlInfo.GetCategoryID();
					// A URL in the default category takes its domain's category for color: default
					// URL with domain category 7 uses category 7's color. An unknown category
					// gives black.
					if (referrerCategoryId == ReferrerCategory.GetDefaultCategory().GetId()) // if URL is assigned to default category inherit the value from domain
						referrerCategoryId = domain.GetCategoryID();

					ReferrerCategory referrerCategory = (ReferrerCategory)referrerCategoryResultSet.GetValue(Integer.valueOf(referrerCategoryId));
					Color foreground = null;

					if (referrerCategory == null)
						foreground = Color.BLACK;
					else
						foreground = referrerCategory.GetColor();
					referrer.SetForeColor( foreground );

				} catch (MalformedURLException e) {
					AbstractApplication.log(Level.INFO, "Failed to construct referrer for domain: " + domain.GetDomain() + " and URL path :" + urlInfo);                            
					continue;
				}

				// UI index is the position in the pending list, so skipped rows leave no gaps.
				referrer.SetUIIndex( pendingReferrers.size() ); 

				pendingReferrers.add( referrer );
			}
			refresh(true);
			updateActionEnabled();
		}

		@Override
		public int getCount() { return -1; }

		@Override
		public JulianDay getStartDay() { return null; }

		@Override
		public JulianDay getEndDay() { return null; }

		@Override
		public int getStatus() { return 1; }

		/**
		 * Built once and cached. The selection listener refreshes the details pane, pushes the
		 * selection to the project unless restoreSelection is running, and updates action states,
		 * in that order.
		 */
		private JPanel buildContent() {
			if (contentPanel != null)
				return contentPanel;

			contentPanel = new JPanel(new BorderLayout());

			referrerTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			referrerTable.addMouseListener(new ReferrerTableMouseListener());
			referrerTable.addKeyListener(new TableKeyAdapter());

			referrerTable.getSelectionModel().addListSelectionListener(

					new ListSelectionListener(){
						public void valueChanged(ListSelectionEvent e) {
							if (detailsPanel != null) {
								detailsPanel.Refresh();
							}
							if (selectionSyncing)
								openSelectedReferrers();
							updateActionEnabled();
						}
					});

			TableRenderer rer = new TableRenderer();
			referrerTable.setDefaultRenderer(String.class , rer);
			referrerTable.setDefaultRenderer(Integer.class, rer);
			referrerTable.setDefaultRenderer(Integer.class, rer);
			referrerTable.setDefaultRenderer(Double.class , rer);

			// Left clicks on the header sort; other buttons open the referrer column's sort popup.
			referrerTable.getTableHeader().addMouseListener(new HeaderColumnClickListener());

			referrerTable.getTableHeader().addMouseListener(new SortHeaderPopupListener());

			referrerTable.getTableHeader().setDefaultRenderer( new HeaderRenderer() );

			splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

			AbstractUserInterface.enableOneTouchExpand(splitPane);

			scrollPane = new CustomScrollPane(referrerTable);
			splitPane.setTopComponent(scrollPane);
			splitPane.setBottomComponent(detailsPanel);

			contentPanel.add(splitPane, BorderLayout.CENTER);
			return contentPanel;
		}

		/**
		 * Selects rows whose URL info is in the project's URL list or whose host is in its host
		 * set, and scrolls to the first. With no URL list nothing gets selected. Syncing is off
		 * throughout so the selection is not written back.
		 */
		private void restoreSelection() {
			// search existing selected items
			ArrayList selectedURLs = ((Project)viewHost.getProject()).getReferrerUrlsWithProtocol();
			HashSet selectedHosts = ((Project)viewHost.getProject()).getReferrerHosts();
			selectionSyncing = false;
			referrerTable.getSelectionModel().clearSelection();
			boolean found = false;
			if (selectedURLs != null) {
				for (int i = 0; i < referrers.size(); i++) {
					Referrer referrer = (Referrer)referrers.elementAt(i);
					DomainParser urlInfo = referrer.GetURLInfo();
					if (selectedURLs.contains(urlInfo)
							|| selectedHosts.contains(urlInfo.GetHost())) {
						referrerTable.getSelectionModel().addSelectionInterval(i, i);
						if (!found) {
							Rectangle r = referrerTable.getCellRect(i, 0, true);
							if (r != null) {
								referrerTable.scrollRectToVisible(r);
								found = true;
							}
						}
					}
				}
			}
			selectionSyncing = true;
			referrerTable.repaint();
		}

		/**
		 * Changes the sort column and refilters, since applyFilters also sorts.
		 */
		public void sortByColumn(int columnIndex) {
			if (pendingReferrers == null)
				return;
			sortComparator.SortBy(columnIndex);
			refreshReferrers();
		}

		public void refreshOnSort() {
			if (pendingReferrers == null)
				return;
			refreshReferrers();
		}

		/**
		 * Index encoding: -100 any; -3000 rank changed, -2000 rank below previous, -1000 above
		 * previous, each needing a known previous date and a rank other than -1; 100 or more means
		 * rank equals index minus 100, so 104 is rank 4; 0 to 99 means rank above index; other
		 * negatives mean rank below minus index, so -5 is below 5.
		 */
		public boolean matchesRankFilter(IRankChange referrer) {
			int index = referrerFilter.GetSelectedIndex();
			if( index==-100 )
				return true;

			boolean match = false;
			switch(index) {
			case -3000:
				if( referrer.GetDateOfPreviousRank()!=-1 &&
				referrer.GetRank() != referrer.GetPreviousRank() &&
				referrer.GetRank()!=-1 )
					match = true;
				break;
			case -2000:
				if( referrer.GetDateOfPreviousRank()!=-1 &&
				referrer.GetRank() < referrer.GetPreviousRank() &&
				referrer.GetRank()!=-1 )
					match = true;
				break;
			case -1000:
				if( referrer.GetDateOfPreviousRank()!=-1 &&
				referrer.GetRank() > referrer.GetPreviousRank() &&
				referrer.GetRank()!=-1 )
					match = true;
				break;
			default:
				if( index>=100 ) {   // filter by absolute value
					match = referrer.GetRank()==(index-100);
				} else {
					if( index>=0 )
						match = referrer.GetRank() > index;
					else
						if( index<0 )
							match = referrer.GetRank() < -index;
				}
			}

			return match;
		}

		public void refreshReferrers()
		{
			refresh(false);
		}

		/**
		 * Filtering touches Swing widgets, so calls from other threads are moved to the event
		 * thread.
		 */
		public void refresh(boolean force)
		{
			if (!SwingUtilities.isEventDispatchThread())
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run() {
						applyFilters(force);
					}
				});
			else applyFilters(force);
		}

		/**
		 * Runs only with sync on and when forced, already done, or holding pending view state.
		 * Pending state is applied first so restored filters take part. The pending list is
		 * copied, and each referrer passes the category, link category, rank-change, rank and
		 * display filters in turn.
		 */
		private synchronized void applyFilters(boolean force)
		{

			if (syncEnabled == true
					&& (  force == true
							|| isDone() == true
							|| pendingPrefs != null )) {

				applyPendingViewState();

				Vector copy = new Vector(pendingReferrers);
				int filterIndex = displayFilter.getSelectedIndex();
				referrers.clear();

				// With None selected, the list holds every gathered ID that has any link category
				// and is used in reverse to exclude them. Any keeps only those, a specific
				// category keeps the URL IDs of its items, and All applies no link filter.
				linkCategoryFilter.TryResetSelection();
				Integer categoryId = linkCategoryFilter.GetSelectedLinkCategory() == null
				? null
						: linkCategoryFilter.GetSelectedLinkCategory().GetID();
				ArrayList filterByLinks = null;
				boolean reverse = false;
				if (categoryId != null && !categoryId.equals(LinkCategory.kAllID)) {
					if (categoryId.equals(LinkCategory.kNoneID))
						reverse = true;
					if (!(categoryId.equals(LinkCategory.kAnyID) || categoryId.equals(LinkCategory.kNoneID))) {
						ArrayList items = linkCategoryItems.LinkCategoryItemsByLinkCategID(categoryId);
						filterByLinks = new ArrayList();
						for (int i = 0; items != null && i < items.size(); i++) {
							LinkCategoryItem item = (LinkCategoryItem)items.get(i);
							if (item == null || item.GetURLID() == null)
								continue;
							filterByLinks.add(item.GetURLID());
						}
					} else filterByLinks = linkCategoryItems.GetAllGatheredURLIDs();
				}
				JulianDay currentDate = new JulianDay();
				int today = currentDate.GetJulianDay();
				// Category ID -2 counts as no category filter; otherwise ReferrerCategory.Matches
				// decides from both the URL's and the domain's category.
				categoryFilter.TryResetSelection();
				for (int i = 0; i < copy.size(); i++) {
					Referrer referrer = (Referrer)copy.elementAt(i);
					if (   ( categoryFilter.GetSelectedCategory() != null
							&& categoryFilter.GetSelectedCategory().GetId() != -2
							&& !ReferrerCategory.Matches( referrer.GetReferrerURLInfo().GetCategoryID(),
									referrer.GetDomain().GetCategoryID(),
									categoryFilter.GetSelectedCategory(),
									categoryFilter.GetReferrerCategories())) )
						continue;
					if (filterByLinks != null &&
							( (!reverse && !filterByLinks.contains(referrer.GetReferrerURLInfo().GetGatheredReferrerID()))
									|| (reverse &&  filterByLinks.contains(referrer.GetReferrerURLInfo().GetGatheredReferrerID())) ))
						continue;
					if (!ReferrerRankChangeFilter.Matches(referrer, today, rankChangeFilter.GetSelectedIndex()))
						continue;
					if (!matchesRankFilter(referrer))
						continue;

					switch (filterIndex) {
					case 0:
						if (matchesTextFilter(referrer) && !referrer.GetStatus().hasFlag(2)) {
							referrers.add(referrer);
						}
						break;
					case 1:
						if (referrer.GetStatus().hasFlag(128) && !referrer.GetStatus().hasFlag(2) && matchesTextFilter(referrer))
							referrers.add(referrer);

						break;
					case 2:
						if (getSelectedReferrerIds().contains(referrer.GetReferrerID()) && !referrer.GetStatus().hasFlag(2) && matchesTextFilter(referrer)) {
							referrers.add(referrer);
						}
						break;
					case 3:
						if (!getSelectedReferrerIds().contains(referrer.GetReferrerID()) && !referrer.GetStatus().hasFlag(2) && matchesTextFilter(referrer)) {
							referrers.add(referrer);
						}

						break;
					case 4:
						if (referrer.GetStatus().hasFlag(1) && !referrer.GetStatus().hasFlag(2) && !referrer.GetStatus().hasFlag(1024)&& matchesTextFilter(referrer)) {
							referrers.add(referrer);
						}

						break;
					case 5:
						if (referrer.GetStatus().hasFlag(4) && !referrer.GetStatus().hasFlag(2) && matchesTextFilter(referrer)) {
							referrers.add(referrer);
						}

						break;
					case 6:
						if (referrer.GetStatus().hasFlag(8) && !referrer.GetStatus().hasFlag(2) && matchesTextFilter(referrer)) {
							referrers.add(referrer);
						}

						break;
					case 7:
						if (referrer.GetStatus().hasFlag(16) && !referrer.GetStatus().hasFlag(2) && matchesTextFilter(referrer)) {
							referrers.add(referrer);
						}

						break;
					case 8:
						if (referrer.GetStatus().hasFlag(32) && !referrer.GetStatus().hasFlag(2) && matchesTextFilter(referrer)) {
							referrers.add(referrer);
						}

						break;
					case 9:
						if (referrer.GetStatus().hasFlag(2) && matchesTextFilter(referrer)) {
							referrers.add(referrer);
						}

						break;
					default:
						break;
					}
				}
				// Sorting happens after filtering. A fresh model event repaints every row, and the
				// background message tells "no data at all", with the update task offered, apart
				// from "nothing matches the filters".
				Collections.sort(referrers, sortComparator);
				updateActionEnabled();
				
				if (filterIndex == 9)
					ReferrersView.this.disableActions();
				
				referrerTable.tableChanged(new TableModelEvent(new ReportTableModel(reportColumns)));
				if (copy.size() == 0) {

					scrollPane.SetBackgroundMessage(UserInterface.noDataMessage);
					scrollPane.SetUpdateAction(((Project)getToolPanel().getProject()).getUpdateTask());
				} else
					if (referrers.size() == 0) {
						scrollPane.SetBackgroundMessage(UserInterface.noDataFilterMessage);
						scrollPane.SetUpdateAction(null);
					} else scrollPane.SetBackgroundMessage(null);

				referrerTable.getTableHeader().repaint();
				outputPanel.restoreSelection();
			}
		}

		/**
		 * Re-sorts the rows already shown without refiltering, only when setBusy marked a resort.
		 */
		private void resortIfNeeded() {
			if (refreshPending) {
				Collections.sort(referrers, sortComparator);
				referrerTable.tableChanged(new TableModelEvent(new ReportTableModel(reportColumns)));
				referrerTable.getTableHeader().repaint();
				refreshPending = false;
			}

		}

		/**
		 * Under display filter 9 both flags are false. Selection-only actions need selected rows;
		 * the others need shown rows, including the page-rank action, which acts on the selection.
		 */
		public void updateActionEnabled() {

			boolean enableIt = outputPanel.getReferrerTable().getSelectedRowCount() > 0 && displayFilter.getSelectedIndex() != 9;

			boolean isData = outputPanel.getReferrerTable().getRowCount() > 0 && displayFilter.getSelectedIndex() != 9;


			updateSelectedRefsAction.setEnabled( enableIt );
			updateVisibleAction.setEnabled( isData );
			updateNewAction.setEnabled( isData );
			updateNoRankAction.setEnabled( isData );
			updatePageRankSelectedAction.setEnabled(isData);

			updateSelectedAction.setEnabled( enableIt );
			updateVisibleUrlsAction.setEnabled( isData );
			updateNewReferrersAction.setEnabled( isData );
			updatePageRankAction.setEnabled( isData );
		}

		private boolean matchesTextFilter(Referrer ref) {
			String filterString = filterComponent.GetFilterText();
			int filterMode = filterComponent.GetSelectedIndex();

			if( filterString==null || filterString.length()==0 )
				return true;
			String url = ref.GetURLInfo().GetURL().toLowerCase();
			boolean matches = true;

			switch( filterMode ) {
			case 0:
				matches = url.indexOf(filterString.toLowerCase())!=-1;
				break;
			case 1:
				matches = url.startsWith(filterString.toLowerCase());
				break;
			case 2:
				try {
					matches = ref.GetURLInfo().GetURL().matches(filterString);
				} catch (Exception e)
				{
					matches = true;
				}
				break;
			case 3:
				matches = url.equals(filterString.toLowerCase());
				break;
			default:
				matches = false;
			}

			return matches;
		}

		/**
		 * Restores each column's visibility and position, compacts the positions, rebuilds the
		 * model and sets widths, skipping display columns with no mapping. It then restores the
		 * rank filter and sort, clears the text filter, and restores the splitter and details
		 * widths.
		 */
		public void loadColumnPrefs() {

			int columnSizes[] = new int[] {
					viewHost.getProject().getDatabase().getIntPref(columnWidthKey + COLUMN_INDEX          , 30 ),
					viewHost.getProject().getDatabase().getIntPref(columnWidthKey + COLUMN_REFERRER       , 400),
					viewHost.getProject().getDatabase().getIntPref(columnWidthKey + COLUMN_PAGE_RANK      , 50 ),
					viewHost.getProject().getDatabase().getIntPref(columnWidthKey + COLUMN_ALEXA_RANK     , 50 ),
					viewHost.getProject().getDatabase().getIntPref(columnWidthKey + COLUMN_QUALITY_RATIO  , 50 ),
					viewHost.getProject().getDatabase().getIntPref(columnWidthKey + COLUMN_LINK_OUTBOUND  , 50 ),
					viewHost.getProject().getDatabase().getIntPref(columnWidthKey + COLUMN_DATE_ADDED     , 50 ),
					viewHost.getProject().getDatabase().getIntPref(columnWidthKey + COLUMN_STATUS         , 50 ),
					viewHost.getProject().getDatabase().getIntPref(columnWidthKey + COLUMN_LAST_UPDATE    , 50 ),
					viewHost.getProject().getDatabase().getIntPref(columnWidthKey + COLUMN_IP             , 50 ),
					viewHost.getProject().getDatabase().getIntPref(columnWidthKey + 10                    , 50)
			};

			for (int i = 0; i < reportColumns.length; i++) {
				boolean isSelected = viewHost.getProject().getDatabase().getBoolPref( columnIsSelectedKey + reportColumns[i].GetModelIndex(), true );
				int modelColumn = viewHost.getProject().getDatabase().getIntPref( columnUIIndexKey   + reportColumns[i].GetModelIndex(), reportColumns[i].GetModelIndex() );
				reportColumns[i].SetColumnIndex( modelColumn );
				reportColumns[i].SetVisible( isSelected );
			}

			resortReportColumns();

			referrerTable.setModel(new ReportTableModel(reportColumns));

			for (int i = 0; i < referrerTable.getColumnModel().getColumnCount(); i++) {
				int modelIndex = getModelIndexForColumn(i);
				if( modelIndex==-1 )   // if the column is not displayed, nothing to do
					continue;

				referrerTable.getColumnModel().getColumn(i).setPreferredWidth( columnSizes[modelIndex] );
				referrerTable.getColumnModel().getColumn(i).setWidth(          columnSizes[modelIndex] );
			}

			int sortMode = viewHost.getProject().getDatabase().getIntPref(sortCriteriaKey, -1);
			boolean sortAscending = viewHost.getProject().getDatabase().getBoolPref(sortOrderKey, true);
			// With no saved sort it picks by column count; with the 11 columns built here that is
			// COLUMN_INDEX, ascending.
			if( sortMode==-1 ) {   // no saved sort order

				sortMode = reportColumns.length==6 ? COLUMN_PAGE_RANK : COLUMN_INDEX;
				sortAscending = true;
			}

			// The rank filter is disabled while its saved index is set, so restoring it does not
			// trigger a host refresh.
			referrerFilter.Disable();
			int rr = viewHost.getProject().getDatabase().getIntPref(ReferrersReport.RANK_FILTER_INDEX_KEY, -100 );
			referrerFilter.SetSelectedIndex(rr);
			referrerFilter.Enable();

			// The text filter is never saved; each load starts in contains mode with empty text.
			filterComponent.SetEnable(false);
			filterComponent.SetSelectedIndex(0);
			filterComponent.SetFilterText("");
			filterComponent.SetEnable(true);

			sortComparator.SortBy( sortMode );
			sortComparator.SetAscending( sortAscending );

			int splitterPos = viewHost.getProject().getDatabase().getIntPref(splitterKey, 500);
			splitPane.setDividerLocation(splitterPos);
			detailsPanel.LoadPrefs();
		}

		/**
		 * Stores column layout, sort mode and order, splitter position and details column widths;
		 * update flushes them afterwards.
		 */
		public void savePrefsToStorage()
		{
			saveColumnPrefs();
			viewHost.getProject().getDatabase().setIntPref( sortCriteriaKey, sortComparator.GetSortMode());
			viewHost.getProject().getDatabase().setBoolPref(sortOrderKey, sortComparator.IsAscending());
			viewHost.getProject().getDatabase().setBoolPref(sortOrderKey, sortComparator.IsAscending());
			viewHost.getProject().getDatabase().setIntPref(splitterKey, splitPane.getDividerLocation());
			detailsPanel.SavePrefs();
		}

		@Override
		public void reset()
		{
			try {
				viewHost.loadData(this);
			} catch (Exception e) {
			}

			((Project)getToolPanel().getProject()).readBacklinkDates(false, this);

			try{
				linksCountEvolution = ((Project)viewHost.getProject()).getLinksCountEvolution(this, linksCountEvolution);

				referrerIds = linksCountEvolution.GetReferrerIDs(viewHost.getReferrers());
			}catch (ConfigurationException ce)
			{
				linksCountEvolution.CleanupAll();
				AbstractApplication.log(Level.INFO, "Failed to retrieve referrers link count for the current date.");
			}catch (Exception e)
			{
				linksCountEvolution.CleanupAll();
				AbstractApplication.log(Level.INFO, "Failed to retrieve referrers link count for the current date.");
			}
		}

		public void categoryChanged() {
			refreshReferrers();
		}

		public void onEvent() {
			refreshReferrers();
		}

		/**
		 * Tree cell renderer that removes the icon from every node.
		 */
		class CellRenderer extends DefaultTreeCellRenderer
		{
			@Override
			public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
					boolean leaf, int row, boolean hasFocus)
			{
				Component cellRenderer = super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
				setIcon(null);
				return cellRenderer;
			}
		}

		/**
		 * Left click only: maps the clicked header to a display column, then through
		 * getModelIndexForColumn to the report column used as the sort mode.
		 */
		class HeaderColumnClickListener extends MouseAdapter
		{

			@Override
			public void mouseClicked(MouseEvent e) {

				if( e.getButton()!= MouseEvent.BUTTON1 )
					return;

				JTableHeader sourceHeader = (JTableHeader)e.getSource();
				int columnIndex = sourceHeader.columnAtPoint(e.getPoint());

				columnIndex = referrerTable.convertColumnIndexToModel(columnIndex);
				columnIndex = getModelIndexForColumn(columnIndex);

				outputPanel.sortByColumn( columnIndex );

				sourceHeader.repaint();
			}

		}

		/**
		 * Marks the sorted column with an icon: ascending shows SORT_DESC_ICON and descending
		 * SORT_ASC_ICON.
		 */
		class HeaderRenderer extends DefaultTableCellRenderer
		{
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value,
					boolean isSelected, boolean hasFocus,
					int row, int column)
			{
				Component cellRenderer = super.getTableCellRendererComponent(table, value, isSelected, hasFocus,
						row, column );
				JTableHeader header = table.getTableHeader();

				this.setHorizontalAlignment( SwingConstants.CENTER );
				this.setHorizontalTextPosition( SwingConstants.LEFT );
				this.setForeground( header.getForeground() );
				this.setBackground( header.getBackground() );

				if( column == getColumnForModelIndex(sortComparator.GetSortMode()) )
				{
					if( sortComparator.IsAscending() )
					{
						this.setIcon(IconSet.SORT_DESC_ICON);
					}
					else
					{
						this.setIcon(IconSet.SORT_ASC_ICON);
					}
				}
				else
					this.setIcon(null);

				Border border = UIManager.getBorder("TableHeader.cellBorder");
				this.setBorder(border);
				return cellRenderer;
			}
		}

		/**
		 * Menu action that switches the sort mode and refilters; nothing happens when that mode is
		 * already active.
		 */
		class ResortReferrersAction extends AbstractAction
		{
			private int sortMode;

			ResortReferrersAction(String name, int mode)
			{
				putValue(AbstractAction.NAME, name );
				sortMode = mode;
			}

			public void actionPerformed(ActionEvent e) {

				if( sortComparator==null )
					return;

				if( sortComparator.isSortMode(sortMode) )
					return;

				sortComparator.setSortMode(sortMode);

				refreshOnSort();
			}

		}

		/**
		 * Non-left clicks on the referrer column header, shown only while sort mode is 1, offer
		 * modes 1, 0 and 2 as name, category and domain sorts, with the current one checked.
		 */
		class SortHeaderPopupListener extends MouseAdapter
		{

			@Override
			public void mouseClicked(MouseEvent e) {
				if( e.getButton()==MouseEvent.BUTTON1 )
					return;

				JTableHeader sourceHeader = (JTableHeader)e.getSource();
				int columnIndex = sourceHeader.columnAtPoint(e.getPoint());
				columnIndex = referrerTable.convertColumnIndexToModel(columnIndex);
				columnIndex = getModelIndexForColumn(columnIndex);

				if( columnIndex!=COLUMN_REFERRER )
					return;

				if( sortComparator.GetSortMode()!= 1 )
					return;

				JPopupMenu popup = new JPopupMenu();
				JCheckBoxMenuItem resortByName = new JCheckBoxMenuItem();
				ResortReferrersAction resortByUrlAction = new ResortReferrersAction( Message.Arg(Application.getResourceBundle(), "sort.by.name"), 1);
				if( sortComparator.isSortMode(1) )
					resortByName.setSelected(true);

				resortByName.setAction(resortByUrlAction);

				popup.add(resortByName);

				JCheckBoxMenuItem resortByCategory = new JCheckBoxMenuItem();
				ResortReferrersAction resortByCategoryAction = new ResortReferrersAction( Message.Arg(Application.getResourceBundle(), "sort.by.category"), 0);
				if( sortComparator.isSortMode(0) )
					resortByCategory.setSelected(true);

				resortByCategory.setAction(resortByCategoryAction);

				popup.add(resortByCategory);

				JCheckBoxMenuItem resortByDomain = new JCheckBoxMenuItem();
				ResortReferrersAction resortByDomainAction = new ResortReferrersAction(Message.Arg(Application.getResourceBundle(), "sort.by.domain.ext"), 2);
				if( sortComparator.isSortMode(2) )
					resortByDomain.setSelected(true);

				resortByDomain.setAction(resortByDomainAction);

				popup.add(resortByDomain);

				popup.show( e.getComponent(), e.getX(), e.getY());

			}
		} // SortHeaderPopupListener

	}
}
