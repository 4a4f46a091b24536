/*
 * Shows referrer domains in a sortable, filterable table, with a tabbed details pane below it
 * holding domain details, an email composer and the message history of the selected domain.
 * OutputPanel acts as a data source: its reset loads contact statuses and contact ids from project
 * storage, and its refresh reads domains, categories, reciprocal statuses and creation dates into
 * allRows under ROWS_LOCK. doRebuildRows then filters allRows into the shared visibleRows vector
 * on the event thread, and the table model and row lookups read that vector. Display, category,
 * rank and domain-text filters only re-filter; filters that are part of the contact query mark
 * contactIds out of sync and request a new load. A table selection makes DetailsView ask the host
 * to load the contact record and history, and saving a record dispatches a contact-info event to
 * the project.
 */
package com.evdevel.linkmanager.ui.view.unverifiedreferrers;

import com.evdevel.AbstractApplication;
import com.evdevel.WorkerThread;
import com.evdevel.data.InputData;
import com.evdevel.event.DataListener;
import com.evdevel.event.InputChangedEvent;
import com.evdevel.event.InputListener;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.ContactHistoryResultSet;
import com.evdevel.linkmanager.db.IDResultSet;
import com.evdevel.linkmanager.db.LinkStatus;
import com.evdevel.linkmanager.db.ReciprocalStatus;
import com.evdevel.linkmanager.db.ReciprocalStatusResultSet;
import com.evdevel.linkmanager.db.ReferrerCategory;
import com.evdevel.linkmanager.db.ReferrerCategoryResultset;
import com.evdevel.linkmanager.db.ReferrerDomain;
import com.evdevel.linkmanager.db.ReferrerDomainCategories;
import com.evdevel.linkmanager.db.ReferrerDomainCategoriesResultSet;
import com.evdevel.linkmanager.db.ReferrerDomainsResultSet;
import com.evdevel.linkmanager.db.ReferrerRecord;
import com.evdevel.linkmanager.db.SqlStatements;
import com.evdevel.linkmanager.db.StatusFlags;
import com.evdevel.linkmanager.db.TriggerTemplateData;
import com.evdevel.linkmanager.emailtemplates.EmailSettings;
import com.evdevel.linkmanager.emailtemplates.EmailSettingsListener;
import com.evdevel.linkmanager.event.ContactInfoChangedEvent;
import com.evdevel.linkmanager.event.ContactInfoChangedListener;
import com.evdevel.linkmanager.event.ProjectEventTypes;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.project.ProjectStorage;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.linkmanager.ui.BooleanLabel;
import com.evdevel.linkmanager.ui.CategoryChangeListener;
import com.evdevel.linkmanager.ui.CategoryFilter;
import com.evdevel.linkmanager.ui.ContactHistoryDetailsDialog;
import com.evdevel.linkmanager.ui.DateFilter;
import com.evdevel.linkmanager.ui.EmailComposer;
import com.evdevel.linkmanager.ui.FilterCombo;
import com.evdevel.linkmanager.ui.RankChangeFilter;
import com.evdevel.linkmanager.ui.ReciprocalDetailsDialog;
import com.evdevel.linkmanager.ui.ReferrerRankFilter;
import com.evdevel.linkmanager.ui.ReferrersReport;
import com.evdevel.linkmanager.ui.UpdateFlags;
import com.evdevel.linkmanager.ui.UpdateScope;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.linkmanager.ui.ViewHost;
import com.evdevel.linkmanager.ui.util.renderers.RankChangePanel;
import com.evdevel.linkmanager.ui.wizard.domainquality.DomainQualityAnalyzer;
import com.evdevel.linkmanager.util.IRankChange;
import com.evdevel.linkmanager.util.SortKeyComparator;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.sorting.ColumnDescriptor;
import com.evdevel.ui.AbstractSectionPanel;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.ActionCallback;
import com.evdevel.ui.ColorScheme;
import com.evdevel.ui.ColumnItem;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.DataViewHost;
import com.evdevel.ui.DelegatingDatabase;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.ChartBase;
import com.evdevel.ui.OutputPanelBase;
import com.evdevel.ui.SelectColumns;
import com.evdevel.ui.SelectableTableModel;
import com.evdevel.ui.SidePanel;
import com.evdevel.ui.TableColumnInfo;
import com.evdevel.ui.TreePanel;
import com.evdevel.ui.UIOutputViewManager;
import com.evdevel.ui.WrapLayout;
import com.evdevel.ui.util.IconSet;
import com.evdevel.ui.util.LimitedSizeComboRenderer;
import com.evdevel.util.AbstractClearFiltersButton;
import com.evdevel.util.ClipboardUtil;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.ExtendedFilterPane;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.OverwriteConfirmation;
import com.evdevel.util.SystemInfo;
import com.evdevel.util.DomainParser;
import com.evdevel.util.UrlOpener;
import com.evdevel.util.url.URLUtils;
import com.imagine.component.calendar.CalendarComponent;
import com.imagine.component.calendar.DateListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.File;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.regex.PatternSyntaxException;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

/**
 * Main view for displaying unverified referrers.
 */
public class DomainsView extends AbstractSectionPanel implements UnverifiedReferrersView
{
	private final static String COLON_SEPARATOR = ":";
	private static final int FIRST_STATE = 0;
	private static final int SECOND_STATE = 1;
	private static final int THIRD_STATE = 2;

	private ViewHost viewHost;
	private UIOutputViewManager outputViewManager;

	/**
	 * The filter widgets exist from construction so that createFilterPanel can lay them out; each
	 * subclass below calls back into outputPanel when its selection changes.
	 */
	private ReferrerFilter referrerFilter = new ReferrerFilter();
	private ReferrerRankChangeFilter rankChangeFilter = new ReferrerRankChangeFilter();
	private ContactDateFilter contactDateFilter = new ContactDateFilter();
	private FilterComponent filterComponent = new FilterComponent();
	private FilterCombo displayFilter;
	/* Filtering attributes */
	private int displayType = 0;
	/**
	 * displayKind and the displayType field above it are set together by DisplayFilterListener:
	 * kind 0 shows every row, kind 1 filters on contact state, and kind 2 compares the reciprocal
	 * status code with displayType.
	 */
	private int displayKind = 0;
	/**
	 * Combo index last handled by DisplayFilterListener; update() persists it, and the listener
	 * compares against it so that picking the same entry again never reloads.
	 */
	private int displayFilterIndex = 0;

	private OutputPanel outputPanel;
	private TreePanel outputHost;
	private DisplayFilterListener displayFilterListener;
	private JComponent mainComponent;
	private JSplitPane splitPane;
	private DetailsView detailsView;

	/**
	 * Contact status table keyed by status id string, with the status name as secondary key; rows
	 * whose value is "1" are left out of every status menu and combo. OutputPanel.reset replaces
	 * it when it is missing or out of sync.
	 */
	private HashtableResultSet contactStatusResults;
	/**
	 * These three result sets and categoryResults are replaced by OutputPanel.refresh and marked
	 * out of sync by handleEvent so that the next load reads them again.
	 */
	private ReferrerDomainCategoriesResultSet domainCategoryResults;
	private HashtableResultSet domainRankResults;
	private ReferrerCategoryResultset categoryResults;

	/**
	 * Category combo; changes reach outputPanel through CategoryChangeListener, and
	 * matchesCategory reads its selection during each rebuild.
	 */
	private CategoryFilter categoryFilter;

	private JButton columnsButton;
	private AbstractClearFiltersButton clearFiltersButton;

	/**
	 * Cleared around programmatic clearSelection calls so that DetailsView.valueChanged ignores
	 * the brief empty selection and does not wipe the details pane before the new row is selected.
	 */
	private boolean listenToSelection = true;
	/**
	 * Filtered and sorted rows currently shown; cleared and refilled in place by doRebuildRows,
	 * read by ReportTableModel, the renderer, the row accessors and the CSV export.
	 */
	private Vector visibleRows;
	private static final NumberFormat TWO_DECIMAL_FORMAT = new DecimalFormat("0.00");

	/**
	 * Domain name to reselect after every rebuild; written by valueChanged and setSelectedDomain
	 * and matched exactly by selectStoredDomain.
	 */
	private String selectedDomain;

	private JPanel filterPanel;

	/**
	 * Application-wide storage key holding the folder of the last CSV export, used as the
	 * chooser's start folder.
	 */
	private static final String EXPORT_PATH_KEY = "DomainsInfo.Export.Path";

	/**
	 * Scoped to the selected targets and rows (fromDG false); the action below uses the
	 * no-argument constructor, which passes true and updates without that restriction.
	 */
	private AbstractAction updateReciprocalAction = new UpdateReciprocal(false);
	private AbstractAction updateAllReciprocalAction = new UpdateReciprocal();

	/**
	 * Project storage keys; the column width key gets the column id appended, for example
	 * "ReferrerReportDomainColumnWidth1" for the domain column.
	 */
	private static final String COLUMN_WIDTH_KEY = "ReferrerReportDomainColumnWidth";
	private static final String SORT_CRITERIA_KEY = "ReferrerReportDomainSortCriteria";
	private static final String SORT_ORDER_KEY = "ReferrerReportDomainSortOrder";
	private static final String SELECTED_FILTER_KEY = "ReferrerReportDomainSelectedFilter";
	private static final String SPLITTER_SIZE_KEY = "ReferrerReportDomainSplitterSize";

	/**
	 * Copies of the text and date filter selections; matchesTextFilter and doRebuildRows read
	 * them, and OutputPanel.reset passes them to the contact query.
	 */
	private int criteriaType;
	private int subCriteriaType;
	private String filterText;
	private int dateSelectionType;
	private DateFilter.DateOffset dateRangeOffset = new DateFilter.DateOffset(0, 0);
	/**
	 * Today's Julian day, computed once by the first DomainRow and then shared by every row and
	 * instance, so all ages are measured from that day until the class is unloaded.
	 */
	private static int TODAY_JULIAN = -1;

	/**
	 * Column ids: they index loadColumnWidths and createColumns and are what the comparator and
	 * renderer switch on; once columns are hidden, view positions differ and getColumnIdAt
	 * translates.
	 */
	public static final int COL_INDEX = 0;
	public static final int COL_DOMAIN = 1;
	public static final int COL_PAGE_RANK = 2;
	public static final int COL_ALEXA_RANK = 3;
	public static final int COL_RECIPROCAL_STATUS = 4;
	public static final int COL_CONTACT_STATUS = 5;
	public static final int COL_IP = 6;
	public static final int COL_AGE = 7;
	public static final int COL_COMPETE_RANK = 8;
	public static final int COL_COMPETE_VISITS = 9;
	public static final int COL_COMPETE_VISITORS = 10;
	public static final int COL_MOZ_RANK = 11;

	/**
	 * Labels resolved once when the class loads; the history table uses them for its headers and
	 * the date labels show neverLabel for missing days.
	 */
	private static String neverLabel = Message.Arg(Application.GetResourceBundle(), "never");
	private static String dateLabel = Message.Arg(Application.GetResourceBundle(), "date");
	private static String senderLabel = Message.Arg(Application.GetResourceBundle(), "contact.history.sender");
	private static String recipientLabel = Message.Arg(Application.GetResourceBundle(), "contact.history.recipient");
	private static String ccLabel = Message.Arg(Application.GetResourceBundle(), "contact.history.cc");
	private static String bccLabel = Message.Arg(Application.GetResourceBundle(), "contact.history.bcc");
	private static String statusLabel = Message.Arg(Application.GetResourceBundle(), "contact.history.status");

	private static final String CONTACT_COLUMN_WIDTH_KEY = "ContactHistory.Column.Width";
	/**
	 * Storage key prefixes completed with a column id, holding whether that column is shown and
	 * where it sits.
	 */
	public static final String COLUMN_SELECTED_KEY = "DomainsView.ColumnIsSelected";
	public static final String COLUMN_UI_INDEX_KEY = "DomainsView.ColumnUIIndex";

	/**
	 * Columns available for configuration from select columns wizard.
	 */
	private TableColumnInfo[] reportColumns;
	/**
	 * Set by setBusy and cleared once the restore has run, either in refresh3 or
	 * after a rebuild.
	 */
	private boolean pendingSelectionRestore = false;

	/**
	 * Text shown in the title field of the details tab whenever the domain has a blank
	 * description.
	 */
	private static final String NO_META_DESCRIPTION = UserInterface.getMessage("no.meta.desc");

	/**
	 * Keys of the table built by getFilterState; every value is a string, and restoreFilterState
	 * parses all but the text back to integers.
	 */
	public static final String DISPLAY_FILTER_KEY = "display filter index";
	public static final String CATEGORY_FILTER_KEY = "category filter id";
	public static final String FILTER_TEXT_KEY = "filter component text";
	public static final String FILTER_CRITERIA_KEY = "filter component criteria";
	public static final String FILTER_SUBCRITERIA_KEY = "filter component subcriteria";
	public static final String REFERRER_FILTER_KEY = "referrer filter index";
	public static final String RANK_CHANGE_FILTER_KEY = "referrer change filter index";

	/**
	 * Filter state waiting for the next doRebuildRows because applyFilterState could not apply it
	 * at once.
	 */
	private Hashtable pendingFilterState;
	/**
	 * Guards replacing and iterating allRows, since refresh may build rows off the event thread
	 * while doRebuildRows reads them on it; being static, it is shared by every instance.
	 */
	public static final Object ROWS_LOCK = new Object();

	/**
	 * Orders column infos by ascending UI index; sortColumnsByUIIndex uses it before renumbering.
	 */
	private class ColumnIndexComparator implements Comparator
	{
		public int compare(Object o1, Object o2)
		{
			TableColumnInfo columnInfo1 = (TableColumnInfo) o1;
			TableColumnInfo columnInfo2 = (TableColumnInfo) o2;
			return columnInfo1.getUIIndex() - columnInfo2.getUIIndex();
		}

	}

	/**
	 * Order matters: the display combo must exist before createFilterPanel, and detailsView before
	 * OutputPanel, whose constructor registers it as the table's selection listener and creates
	 * reportColumns.
	 */
	public DomainsView(ViewHost viewHostParam, UIOutputViewManager outputViewManagerParam, TreePanel outputPanelParam)
	{
		super(viewHostParam);
		viewHost = viewHostParam;
		outputHost = outputPanelParam;
		initDisplayFilter();
		outputViewManager = outputViewManagerParam;
		detailsView = new DetailsView();
		outputPanel = new OutputPanel(viewHost);
		outputHost.setOutputPanel(outputPanel);

		// Created after outputPanel so it can be registered as the listener; a category change
		// then calls applyFilters.
		categoryFilter = new CategoryFilter();
		categoryFilter.SetCategoryChangeListener(outputPanel);
	}

	public void onRemoved()
	{
	}

	/**
	 * Forwards project data events; handleEvent only marks result sets out of sync, so nothing
	 * reloads until data is next requested.
	 */
	public void onEvent(DataListener event)
	{
		outputPanel.handleEvent(event);
	}

	@Override
	public SidePanel getSidePanel()
	{
		return null;
	}

	public void selectStoredDomain()
	{
		outputPanel.selectStoredDomain();
	}

	public void setSelectedDomain(String domain)
	{
		selectedDomain = domain;
	}

	/**
	 * A zero-size panel so the section shows no header; the footer reuses it.
	 */
	@Override
	public JPanel createHeaderPanel()
	{
		JPanel panel = new JPanel();
		panel.setPreferredSize(new Dimension(0, 0));
		panel.setSize(0, 0);
		return panel;
	}

	@Override
	public JPanel createFooterPanel()
	{
		return createHeaderPanel();
	}

	@Override
	public OutputPanelBase getOutputPanel()
	{
		return outputPanel;
	}

	/**
	 * Builds a vertical split with the table on top and the details tabs below, each getting half
	 * of any resize, and registers the details panel with the host.
	 */
	public JComponent createMainComponent()
	{
		JPanel tablePanel = new JPanel(new BorderLayout());
		tablePanel.add(outputPanel.getContentPanel(), BorderLayout.CENTER);
		splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		splitPane.setDividerLocation(0.5);
		splitPane.setResizeWeight(0.5);
		AbstractUserInterface.applyStyle(splitPane);
		splitPane.setTopComponent(tablePanel);
		splitPane.setBottomComponent(detailsView.getPanel());
		viewHost.setDetailsPanel(detailsView.getPanel());
		mainComponent = splitPane;
		return mainComponent;
	}

	/**
	 * Builds the split pane on first use and registers it with the host on every call.
	 */
	@Override
	public JComponent getMainComponent()
	{
		if (mainComponent == null)
			createMainComponent();
		viewHost.setMainComponent(mainComponent);
		return mainComponent;
	}

	/**
	 * Builds the filter row. The criteria are added in the order FilterComponent.FilterData
	 * expects: 0 domain with no sub-criteria list, 1 email and 2 name, both with contains, exact
	 * match and begins with.
	 */
	@Override
	public JPanel createFilterPanel()
	{
		displayFilterListener = new DisplayFilterListener();
		displayFilter.addActionListener(displayFilterListener);
		filterComponent.AddCriteria(Message.Arg(Application.GetResourceBundle(), "csv.domain"), null);
		ArrayList subCriteria = new ArrayList();
		subCriteria.add(Message.Arg(Application.GetResourceBundle(), "filter.contains"));
		subCriteria.add(Message.Arg(Application.GetResourceBundle(), "exact.match"));
		subCriteria.add(Message.Arg(Application.GetResourceBundle(), "filter.beginswith"));
		filterComponent.AddCriteria(Message.Arg(Application.GetResourceBundle(), "contact.email"), subCriteria);
		filterComponent.AddCriteria(Message.Arg(Application.GetResourceBundle(), "contact.name"), subCriteria);
		JPanel panel = new JPanel(new WrapLayout(FlowLayout.LEFT, 3, 0));
		JLabel displayLabel = new JLabel(Message.Arg(Application.GetResourceBundle(), "display") + ":");
		displayLabel.setVerticalAlignment(SwingConstants.CENTER);
		displayLabel.setBorder(BorderFactory.createEmptyBorder(1, 0, 0, 0));
		panel.add(displayFilter);
		JLabel categoryLabel = new JLabel(Message.Arg(Application.GetResourceBundle(), "categ.filter"));
		categoryLabel.setToolTipText(Message.Arg(Application.GetResourceBundle(), "categ"));
		panel.add(categoryLabel);
		panel.add(categoryFilter);
		panel.add(filterComponent);
		panel.add(referrerFilter);
		panel.add(rankChangeFilter);
		panel.add(contactDateFilter);
		// The Windows-only insets and fixed button size below only tune the look per platform.
		if (SystemInfo.isWindows())
			panel.setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 0));
		columnsButton = new JButton(IconSet.COLUMNS_ICON);
		columnsButton.setFocusable(false);
		columnsButton.setToolTipText(Message.Arg(AbstractApplication.GetResourceBundle(), "currentrank.selectcolumns.title"));
		if (SystemInfo.isWindows())
		{
			columnsButton.setMinimumSize(new Dimension(24, 22));
			columnsButton.setMaximumSize(new Dimension(24, 22));
			columnsButton.setPreferredSize(new Dimension(24, 22));
			columnsButton.setSize(new Dimension(24, 22));
		}
		if (SystemInfo.isMac())
			columnsButton.setMargin(new Insets(3, 4, 3, 4));
		panel.add(Box.createHorizontalStrut(1));
		panel.add(columnsButton);
		// Resets every filter with filtering off, so no widget triggers its own rebuild; -100 is
		// the referrer filter's "all ranks" value in matchesRankFilter. The final reload requests
		// fresh data, because the date and contact filters belong to the query.
		clearFiltersButton = new AbstractClearFiltersButton(AbstractApplication.GetResourceBundle())
		{
			@Override
			public void ClearFilters()
			{
				DomainsView.this.outputPanel.setFilteringEnabled(false);
				DomainsView.this.displayFilter.setSelectedIndex(0);
				DomainsView.this.categoryFilter.SelectIndex(0);
				DomainsView.this.filterComponent.SetFilterText("");
				// The copied filter fields are updated directly so they match the cleared widgets
				// before the reload reads them.
				DomainsView.this.filterText = DomainsView.this.filterComponent.GetFilterText();
				DomainsView.this.referrerFilter.SetSelectedIndex(-100);
				DomainsView.this.rankChangeFilter.SetSelectedIndex(0);
				DomainsView.this.contactDateFilter.SetSelectedIndex(0);
				DomainsView.this.dateSelectionType = DomainsView.this.contactDateFilter.GetSelectionType();
				DomainsView.this.dateRangeOffset = DomainsView.this.contactDateFilter.GetSelectedDateRangeOffset();
				DomainsView.this.outputPanel.setFilteringEnabled(true);
				DomainsView.this.outputPanel.reload();
			}
		};
		panel.add(Box.createHorizontalStrut(1));
		panel.add(clearFiltersButton);
		columnsButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				outputPanel.selectColumns();
			}
		});
		JPanel containerPanel = new JPanel(new BorderLayout());
		containerPanel.add(panel, BorderLayout.CENTER);
		outputViewManager.setExtraButton(getOwner().getProject().getDefaultButton());
		filterPanel = containerPanel;
		return filterPanel;
	}

	/**
	 * Builds the filter panel on first use and registers it with the host on every call.
	 */
	@Override
	public JPanel getFilterPanel()
	{
		if (filterPanel == null)
			createFilterPanel();
		viewHost.setFilterPanel(filterPanel);
		return filterPanel;
	}

	@Override
	public JPanel createToolPanel()
	{
		return getFilterPanel();
	}

	@Override
	public ChartBase getController()
	{
		return outputPanel;
	}

	@Override
	public UIOutputViewManager getOutputViewManager()
	{
		return outputViewManager;
	}

	/**
	 * Refreshes the output views and restores the selection if one was requested.
	 */
	@Override
	public void refresh3()
	{
		// before the report has shown a view there is no layout to put in its tab yet
		if (outputViewManager.getCurrentView() == null)
			return;
		((Project) getOwner().getProject()).setReportOutputView(getOwner(), outputViewManager);
		// Restores only while the view is active; otherwise the flag stays set so a later refresh3
		// or doRebuildRows performs the restore.
		if (isViewActive() && pendingSelectionRestore)
		{
			outputPanel.restoreSelection();
			pendingSelectionRestore = false;
		}
	}

	/**
	 * Selects "all items" while filtering is off, so the combo listener's rebuild returns early,
	 * then re-filters once.
	 */
	public void resetDisplayFilter()
	{
		outputPanel.setFilteringEnabled(false);
		displayFilter.setSelectedIndex(0);
		outputPanel.setFilteringEnabled(true);
		outputPanel.applyFilters();
	}

	/**
	 * Clears display, text and referrer filters with filtering off. The date filter is touched
	 * only when active, and only then is new data needed; otherwise re-filtering the loaded rows
	 * is enough.
	 */
	public void resetFilters()
	{
		outputPanel.setFilteringEnabled(false);
		displayFilter.setSelectedIndex(0);
		boolean dateFilterActive = contactDateFilter.GetSelectionType() != 0;
		if (dateFilterActive)
		{
			contactDateFilter.SetSelectedIndex(0);
			dateSelectionType = contactDateFilter.GetSelectionType();
			dateRangeOffset = contactDateFilter.GetSelectedDateRangeOffset();
		}
		filterComponent.SetFilterText("");
		filterComponent.SetSelectedIndex(0, 0);
		filterText = "";
		// -1 makes FilterComponent-independent code treat the text criteria as unset; with
		// filterText empty, matchesTextFilter already accepts every row.
		criteriaType = -1;
		subCriteriaType = -1;
		referrerFilter.SetSelectedIndex(-100);
		outputPanel.setFilteringEnabled(true);
		if (!dateFilterActive)
		{
			outputPanel.applyFilters();
		}
		else
		{
			// the date filter is applied in the database query, so the data has to be reloaded
			outputPanel.contactIds.SetInSync(false);
			viewHost.requestData(outputPanel);
		}
	}

	/**
	 * Restores column settings, the saved display index and the divider. A stored index beyond the
	 * combo size falls back to 0, and a divider of -1 means none was saved.
	 */
	@Override
	public void reset()
	{
		outputPanel.loadTableSettings();
		int filterIndex = viewHost.getProject().getStorage().getInt(SELECTED_FILTER_KEY, 0);
		if (filterIndex >= displayFilter.getItemCount())
			displayFilter.setSelectedIndex(0);
		else
			displayFilter.setSelectedIndex(filterIndex);
		int dividerLocation = viewHost.getProject().getStorage().getInt(SPLITTER_SIZE_KEY, -1);
		if (dividerLocation == -1)
			splitPane.setDividerLocation(getDefaultDividerLocation());
		else
			splitPane.setDividerLocation(dividerLocation);
	}

	/**
	 * Half of the frame height less 38 pixels; for an 838-pixel frame this gives (838 - 38) * 5 /
	 * 10 = 400.
	 */
	private int getDefaultDividerLocation()
	{
		return (UserInterface.GetFrame().getHeight() - 38) * 5 / 10;
	}

	/**
	 * Persists table settings, the email draft, the display and referrer filter indexes and the
	 * divider location, then flushes storage so they are written.
	 */
	@Override
	public void update()
	{
		outputPanel.saveTableSettings();
		detailsView.emailComposer.SaveDraft();
		viewHost.getProject().getStorage().putInt(SELECTED_FILTER_KEY, displayFilterIndex);
		if (referrerFilter != null)
			viewHost.getProject().getStorage().putInt(ViewHost.REFERRER_FILTER_INDEX_KEY, referrerFilter.GetSelectedIndex());
		viewHost.getProject().getStorage().putInt(SPLITTER_SIZE_KEY, splitPane.getDividerLocation());
		viewHost.getProject().getStorage().flush();
	}

	@Override
	public String getTitle()
	{
		// Returns an icon resource path rather than text.
		return "com/evdevel/ui/images/show-contact20.png";
	}

	@Override
	public String getLabel()
	{
		return Message.Arg(Application.GetResourceBundle(), "unverified.domains.view");
	}

	/**
	 * Registers this report's output view with the project and asks the owner to load the domain
	 * list.
	 */
	public void refresh()
	{
		((Project) getOwner().getProject()).setReportOutputView(getOwner(), outputViewManager);
		getOwner().requestData(outputPanel);
	}

	public boolean isViewActive()
	{
		return outputPanel.isActive();
	}

	/**
	 * The single toolbar action is enabled only when the host has target domains to check against.
	 */
	public AbstractAction[] getToolbarActions()
	{
		AbstractAction[] actions = new AbstractAction[1];
		actions[0] = updateAllReciprocalAction;
		actions[0].setEnabled(viewHost.hasTargetDomains());
		return actions;
	}

	public void updateActionStates()
	{
		boolean hasTargets = viewHost.hasTargetDomains();
		updateReciprocalAction.setEnabled(hasTargets);
		updateAllReciprocalAction.setEnabled(hasTargets);
	}

	/**
	 * Starts a reciprocal update. With fromDG true the scope covers everything; otherwise it is
	 * limited to the selected targets and, when rows are selected, to their domain ids, with
	 * setAllDomains(false). With no rows selected the scope keeps the selected targets but all
	 * domains.
	 */
	public void updateReciprocal(boolean fromDG)
	{
		UpdateFlags flags = new UpdateFlags(false, true, false, true, true, false);
		UpdateScope scope = new UpdateScope(true, false, true);
		if (!fromDG)
		{
			scope.setSelectedOnly(true);
			scope.setTargets(viewHost.getSelectedTargets());
			int[] selectedRows = outputPanel.table.getSelectedRows();
			if (selectedRows != null && selectedRows.length > 0)
			{
				ArrayList domainIds = new ArrayList();
				for (int i = 0; i < selectedRows.length; i++)
				{
					int row = selectedRows[i];
					domainIds.add(outputPanel.getRowAt(row).getDomain().GetID());
				}
				scope.setDomainIds(domainIds);
				scope.setAllDomains(false);
			}
		}
		((Project) viewHost.getProject()).startUpdate(true, flags, scope, true);
	}

	/**
	 * Reads reciprocal statuses on a worker thread and opens the dialog on the event thread. It
	 * uses the first selected target, or the first of all targets when none are selected, and does
	 * nothing without targets or a selected row.
	 */
	public void showReciprocalDetails()
	{
		new WorkerThread()
		{
			@Override
			public void run()
			{
				String[] targets = viewHost.getSelectedTargets();
				if (targets == null || targets.length == 0)
					targets = viewHost.getTargets();
				if (targets != null && targets.length != 0)
				{
					String target = targets[0];
					String domain = outputPanel.getSelectedDomainName();
					if (domain == null)
						return;
					final HashtableResultSet details = ((Project) viewHost.getProject()).getDatabase().readReciprocalStatuses(target, domain);
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							new ReciprocalDetailsDialog(details);
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Exports the visible rows to CSV. Without targets the user must confirm, and the file then
	 * has no reciprocal lines; otherwise per-row reciprocal details for the first target follow
	 * each domain line.
	 */
	public void exportToCsv()
	{
		String[] targets = viewHost.getSelectedTargets();
		if (targets == null || targets.length == 0)
			targets = viewHost.getTargets();
		boolean hasTargets = true;
		if (targets == null || targets.length == 0)
		{
			if (JOptionPane.showConfirmDialog(UserInterface.GetFrame(), Message.Arg(AbstractApplication.GetResourceBundle(), "export.domain.csv.warn"),
				Message.Arg(AbstractApplication.GetResourceBundle(), "warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)
				return;
			hasTargets = false;
		}
		final boolean includeReciprocal = hasTargets;
		// Only the first target is exported, matching showReciprocalDetails.
		final String target = includeReciprocal ? targets[0] : null;
		String exportFolder = AbstractApplication.GetApplicationStorage().getString(EXPORT_PATH_KEY, AbstractApplication.GetApplicationFolder());
		JFileChooser chooser = new JFileChooser(exportFolder);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		if (chooser.showSaveDialog(AbstractUserInterface.GetFrame()) != JFileChooser.APPROVE_OPTION)
			return;
		File selectedFile = chooser.getSelectedFile();
		if (selectedFile == null)
			return;
		String parent = selectedFile.getParent();
		// The extension is added only when the name contains no dot at all: "report" becomes
		// "report." plus the CSV extension, while "report.txt" is kept as typed.
		if (!selectedFile.getName().toLowerCase().endsWith("." + ReportRenderer.getCsvExtension()) && selectedFile.getName().indexOf(".") == -1)
			selectedFile = new File(selectedFile.getParent(), selectedFile.getName() + "." + ReportRenderer.getCsvExtension());
		if (selectedFile.exists() && !OverwriteConfirmation.confirm(AbstractUserInterface.GetFrame(), AbstractApplication.GetResourceBundle()))
			return;
		// The parent folder is remembered only after the overwrite question is passed, so a
		// cancelled export keeps the old folder.
		AbstractApplication.GetApplicationStorage().putString(EXPORT_PATH_KEY, parent);
		final File exportFile = selectedFile;
		// Writing runs on a worker thread. The rows are copied from the filtered, sorted
		// visibleRows before writing starts, and errors are only logged.
		final Vector exportRows = new Vector(visibleRows);
		new WorkerThread()
		{
			@Override
			public void run()
			{
				PrintWriter writer = null;
				try
				{
					// Header and data rows list the same ten fields in the same order; the CSV
					// separator comes from ReportRenderer so exports match its settings.
					writer = new PrintWriter(exportFile);
					writer.print(Message.Arg(Application.GetResourceBundle(), "ref.domain"));
					writer.print(ReportRenderer.getCsvSeparator());
					writer.print(Message.Arg(Application.GetResourceBundle(), "pagerank"));
					writer.print(ReportRenderer.getCsvSeparator());
					writer.print(Message.Arg(Application.GetResourceBundle(), "alexarank"));
					writer.print(ReportRenderer.getCsvSeparator());
					writer.print(Message.Arg(Application.GetResourceBundle(), "reciprocal.status"));
					writer.print(ReportRenderer.getCsvSeparator());
					writer.print(Message.Arg(Application.GetResourceBundle(), "contact.status"));
					writer.print(ReportRenderer.getCsvSeparator());
					writer.print(Message.Arg(Application.GetResourceBundle(), "ip"));
					writer.print(ReportRenderer.getCsvSeparator());
					writer.print(Message.Arg(Application.GetResourceBundle(), "age"));
					writer.print(ReportRenderer.getCsvSeparator());
					writer.print(Message.Arg(Application.GetResourceBundle(), "compete.rank"));
					writer.print(ReportRenderer.getCsvSeparator());
					writer.print(Message.Arg(Application.GetResourceBundle(), "compete.visits"));
					writer.print(ReportRenderer.getCsvSeparator());
					writer.print(Message.Arg(Application.GetResourceBundle(), "compete.visitors"));
					writer.println();
					for (int i = 0; i < exportRows.size(); i++)
					{
						DomainRow row = (DomainRow) exportRows.get(i);
						writer.print(row.getDomain().GetDomain());
						writer.print(ReportRenderer.getCsvSeparator());
						writer.print(row.getDomain().GetRankInfo().GetGooglePageRank());
						writer.print(ReportRenderer.getCsvSeparator());
						writer.print(row.getDomain().GetRankInfo().GetAlexaRank());
						writer.print(ReportRenderer.getCsvSeparator());
						writer.print(row.getStatus().GetStatusString());
						writer.print(ReportRenderer.getCsvSeparator());
						// An empty contact name is written as "-" so the column is never blank.
						writer.print(row.getContactName() != null && row.getContactName().length() != 0 ? row.getContactName() : "-");
						writer.print(ReportRenderer.getCsvSeparator());
						writer.print(row.getDomain().GetIP());
						writer.print(ReportRenderer.getCsvSeparator());
						writer.print(formatAge(row.getAgeDays()));
						writer.print(ReportRenderer.getCsvSeparator());
						// The three counters use a negative value for "unknown" and are written as
						// "N/A".
						writer.print(row.getDomain().GetCompeteRank() < 0L ? "N/A" : Long.toString(row.getDomain().GetCompeteRank()));
						writer.print(ReportRenderer.getCsvSeparator());
						writer.print(row.getDomain().GetCompeteVisits() < 0L ? "N/A" : Long.toString(row.getDomain().GetCompeteVisits()));
						writer.print(ReportRenderer.getCsvSeparator());
						writer.print(row.getDomain().GetCompeteUniqueVisitors() < 0L ? "N/A" : Long.toString(row.getDomain().GetCompeteUniqueVisitors()));
						writer.println();
						// Reciprocal details are read from the database once per exported row, on
						// this worker thread.
						if (includeReciprocal)
						{
							HashtableResultSet details = ((Project) viewHost.getProject()).getDatabase().readReciprocalStatuses(target, row.getDomain().GetDomain());
							// Each status pair is grouped twice: by primary key with its secondary
							// links, and by secondary key with its primary links.
							Hashtable byPrimaryKey = new Hashtable();
							Hashtable bySecondaryKey = new Hashtable();
							for (DomainParser primaryKey : (Set<DomainParser>) details.GetKeys())
							{
								for (DomainParser secondaryKey : (Collection<DomainParser>) details.GetSecondaryKeys(primaryKey))
								{
									ReciprocalStatus status = (ReciprocalStatus) details.GetValue(primaryKey, secondaryKey);
									ArrayList primaryEntries = (ArrayList) byPrimaryKey.get(primaryKey);
									if (primaryEntries == null)
									{
										primaryEntries = new ArrayList();
										byPrimaryKey.put(primaryKey, primaryEntries);
									}
									primaryEntries.add(new ReciprocalDetailsDialog.ReciprocalEntry(secondaryKey, status));
									ArrayList secondaryEntries = (ArrayList) bySecondaryKey.get(secondaryKey);
									if (secondaryEntries == null)
									{
										secondaryEntries = new ArrayList();
										bySecondaryKey.put(secondaryKey, secondaryEntries);
									}
									secondaryEntries.add(new ReciprocalDetailsDialog.ReciprocalEntry(primaryKey, status));
								}
							}
							// Every detail line starts with a separator, leaving the first cell
							// empty so it reads as belonging to the domain line above; the fields
							// are primary URL, status and secondary URL.
							for (DomainParser key : (Set<DomainParser>) byPrimaryKey.keySet())
							{
								for (ReciprocalDetailsDialog.ReciprocalEntry entry : (ArrayList<ReciprocalDetailsDialog.ReciprocalEntry>) byPrimaryKey.get(key))
								{
									writer.print(ReportRenderer.getCsvSeparator());
									writer.print(key.getUrl());
									writer.print(ReportRenderer.getCsvSeparator());
									writer.print(entry.GetStatus().GetStatusString());
									writer.print(ReportRenderer.getCsvSeparator());
									writer.print(entry.GetLink().getUrl());
									writer.println();
								}
							}
							// Same three fields as above, grouped by secondary key instead of by
							// primary key.
							for (DomainParser key : (Set<DomainParser>) bySecondaryKey.keySet())
							{
								for (ReciprocalDetailsDialog.ReciprocalEntry entry : (ArrayList<ReciprocalDetailsDialog.ReciprocalEntry>) bySecondaryKey.get(key))
								{
									writer.print(ReportRenderer.getCsvSeparator());
									writer.print(entry.GetLink().getUrl());
									writer.print(ReportRenderer.getCsvSeparator());
									writer.print(entry.GetStatus().GetStatusString());
									writer.print(ReportRenderer.getCsvSeparator());
									writer.print(key.getUrl());
									writer.println();
								}
							}
						}
					}
				}
				catch (Exception e1)
				{
					Application.Log(Level.INFO, "Could not export the domain information to csv", e1);
				}
				finally
				{
					// Closing in finally releases the file even when a write fails part way.
					if (writer != null)
					{
						try
						{
							writer.close();
						}
						catch (Exception e2)
						{
						}
					}
				}
			}
		}.start();
	}

	public void selectAll()
	{
		outputPanel.getTable().selectAll();
	}

	public AbstractAction createIgnoreLinksAction(boolean ignore)
	{
		return new IgnoreLinksFromDomain(ignore);
	}

	/**
	 * Ten entries whose order must match the index switch in DisplayFilterListener; the item and
	 * icon arrays are parallel. The contact date filter starts on its first entry, which leaves
	 * the date unrestricted.
	 */
	public void initDisplayFilter()
	{
		String[] items = { Message.Arg(Application.GetResourceBundle(), "items.allitems"), Message.Arg(Application.GetResourceBundle(), "items.contacteditems"),
			Message.Arg(Application.GetResourceBundle(), "items.notcontacteditems"), Message.Arg(Application.GetResourceBundle(), "items.contact.avail"),
			Message.Arg(Application.GetResourceBundle(), "items.contact.not.avail"), Message.Arg(Application.GetResourceBundle(), "reciprocal.linking"),
			Message.Arg(Application.GetResourceBundle(), "reciprocal.target.links"), Message.Arg(Application.GetResourceBundle(), "reciprocal.referrer.links"),
			Message.Arg(Application.GetResourceBundle(), "items.none.linking"), Message.Arg(Application.GetResourceBundle(), "items.draft") };
		String[] icons = { "com/evdevel/ui/images/all_urls.png", "com/evdevel/ui/images/emailenv.png", "com/evdevel/ui/images/not-contacted.png",
			"com/evdevel/ui/images/contact-available.png", "com/evdevel/ui/images/contact-not-available.png", "com/evdevel/ui/images/reciprocal.png",
			"com/evdevel/ui/images/target-linking.png", "com/evdevel/ui/images/referrer-linking.png", "com/evdevel/ui/images/none-linking.png",
			"com/evdevel/ui/images/draft.png" };
		displayFilter = new FilterCombo(items, icons);
		displayFilter.setFocusable(false);
		contactDateFilter.SetSelectedIndex(0);
	}

	public void setDisplayFilterIndex(int index)
	{
		displayFilter.setSelectedIndex(index);
	}

	public void updateContactInfo()
	{
		outputPanel.updateContactInfo(false);
	}

	public boolean supportsFind()
	{
		return true;
	}

	/**
	 * Builds the small button beside each directory link combo; Mac gets wider margins than other
	 * platforms.
	 */
	public JButton createPickButton()
	{
		JButton button = new JButton();
		button.setIcon(new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/pick.png")));
		if (SystemInfo.isMac())
			button.setMargin(new Insets(4, 4, 4, 4));
		else
			button.setMargin(new Insets(1, 1, 1, 1));
		button.setToolTipText(Message.Arg(Application.GetResourceBundle(), "open.cat"));
		return button;
	}

	public void onMaximized(boolean maximized)
	{
	}

	/**
	 * Maps a view position to a column id by scanning the shown columns; -1 when none sits there.
	 * With the page rank column hidden and positions compacted, position 2 maps to COL_ALEXA_RANK.
	 */
	private int getColumnIdAt(int uiIndex)
	{
		for (int i = 0; i < reportColumns.length; i++)
		{
			if (reportColumns[i].isSelected() && reportColumns[i].getUIIndex() == uiIndex)
				return reportColumns[i].getId();
		}
		return -1;
	}

	/**
	 * Inverse of getColumnIdAt: the view position of a shown column id, or -1 when it is hidden.
	 */
	private int getViewColumnOf(int columnId)
	{
		for (int i = 0; i < reportColumns.length; i++)
		{
			if (reportColumns[i].isSelected() && reportColumns[i].getId() == columnId)
				return reportColumns[i].getUIIndex();
		}
		return -1;
	}

	/**
	 * Renumbers shown columns to consecutive positions in their stored order, closing gaps left by
	 * hidden ones: positions 0, 1, 3 and 7 become 0, 1, 2 and 3. Hidden columns keep their stored
	 * position.
	 */
	private void sortColumnsByUIIndex()
	{
		Vector selectedColumns = new Vector();
		for (int i = 0; i < reportColumns.length; i++)
		{
			if (reportColumns[i].isSelected())
				selectedColumns.add(reportColumns[i]);
		}
		Collections.sort(selectedColumns, new ColumnIndexComparator());
		int uiIndex = 0;
		for (int i = 0; i < selectedColumns.size(); i++)
			((TableColumnInfo) selectedColumns.get(i)).setUIIndex(uiIndex++);
	}

	/**
	 * Builds one info per column id, with names and classes filled by id and every column shown at
	 * its own position. The class array drives which default renderer the table uses for each
	 * cell.
	 */
	private TableColumnInfo[] createColumns()
	{
		String[] names = new String[12];
		names[0] = Message.Arg(Application.GetResourceBundle(), "index");
		names[1] = Message.Arg(Application.GetResourceBundle(), "ref.domain");
		names[2] = Message.Arg(Application.GetResourceBundle(), "pagerank");
		names[4] = Message.Arg(Application.GetResourceBundle(), "reciprocal.status");
		names[3] = Message.Arg(Application.GetResourceBundle(), "alexarank");
		names[5] = Message.Arg(Application.GetResourceBundle(), "contact.status");
		names[6] = Message.Arg(Application.GetResourceBundle(), "ip");
		names[7] = Message.Arg(Application.GetResourceBundle(), "age");
		names[8] = Message.Arg(Application.GetResourceBundle(), "compete.rank");
		names[9] = Message.Arg(Application.GetResourceBundle(), "compete.visits");
		names[10] = Message.Arg(Application.GetResourceBundle(), "compete.visitors");
		names[11] = "mozRank";
		Class[] classes = { Integer.class, String.class, Integer.class, Integer.class, String.class, String.class, Integer.class, Integer.class, Long.class, Long.class,
			Long.class, Double.class };
		TableColumnInfo[] columns = new TableColumnInfo[names.length];
		for (int i = 0; i < columns.length; i++)
		{
			int id = i;
			int uiIndex = i;
			boolean removable = true;
			boolean selected = true;
			// the domain column can not be hidden
			if (i == 1)
				removable = false;
			columns[i] = new TableColumnInfo(names[i], classes[i], id, uiIndex, selected, removable);
		}
		return columns;
	}

	/**
	 * Converts an age in days to years and months using 365 and 30: 800 days gives 2 years and 70
	 * left over, so "2y 2m". Exactly 365 gives "1y ", and fewer than 30 days gives an empty
	 * string.
	 */
	private static final String formatAge(int ageDays)
	{
		String age;
		if (ageDays == -1)
		{
			age = StatusFlags.NOT_APPLICABLE;
		}
		else
		{
			int years = ageDays / 365;
			int months = ageDays % 365 / 30;
			age = (years > 0 ? years + "y " : "") + (months > 0 ? "" + months + "m" : "");
		}
		return age;
	}

	/**
	 * The argument is ignored; any call schedules a selection restore for the next refresh3 or
	 * rebuild.
	 */
	public void setBusy(boolean busy)
	{
		pendingSelectionRestore = true;
	}

	public boolean isSelectionRestorePending()
	{
		return pendingSelectionRestore;
	}

	public void clearData()
	{
		outputPanel.clearRows();
	}

	/**
	 * The menu is refilled each time it opens, so it always lists the current categories, each
	 * item coloured like its category; with no categories loaded it stays empty.
	 */
	public JMenu createCategoryMenu()
	{
		final JMenu menu = new JMenu(Message.Arg(Application.GetResourceBundle(), "assign.to.cat"));
		UserInterface.configureMenuMargin(menu);
		menu.addMenuListener(new MenuListener()
		{
			public void menuCanceled(MenuEvent e)
			{
			}

			public void menuDeselected(MenuEvent e)
			{
			}

			public void menuSelected(MenuEvent e)
			{
				menu.removeAll();
				Vector categories = categoryResults.GetValuesAsVector();
				if (categories == null)
					return;
				for (int i = 0; i < categories.size(); i++)
				{
					ReferrerCategory category = (ReferrerCategory) categories.get(i);
					JMenuItem item = new JMenuItem(new UpdateSelectedReferrersCategory(category));
					item.setForeground(category.GetColor());
					menu.add(item);
				}
			}
		});
		return menu;
	}

	/**
	 * Refilled on each opening from contactStatusResults, hiding statuses whose value is "1" and
	 * sorting the rest like the status combo.
	 */
	public JMenu createContactStatusMenu()
	{
		final JMenu menu = new JMenu(Message.Arg(Application.GetResourceBundle(), "set.contact.status"));
		UserInterface.configureMenuMargin(menu);
		menu.addMenuListener(new MenuListener()
		{
			public void menuCanceled(MenuEvent e)
			{
			}

			public void menuDeselected(MenuEvent e)
			{
			}

			public void menuSelected(MenuEvent e)
			{
				menu.removeAll();
				if (contactStatusResults == null)
					return;
				Set statusIds = contactStatusResults.GetKeys();
				Vector statuses = new Vector();
				for (String statusId : (Set<String>) statusIds)
				{
					String statusName = (String) contactStatusResults.GetSecondaryKey(statusId);
					if (((String) contactStatusResults.GetValue(statusId, statusName)).equals("1"))
						continue;
					statuses.add(new LinkStatus(statusName, statusId));
				}
				Collections.sort(statuses, new SortKeyComparator());
				for (int i = 0; i < statuses.size(); i++)
				{
					final LinkStatus status = (LinkStatus) statuses.get(i);
					JMenuItem item = new JMenuItem(status.toString());
					item.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent evt)
						{
							// The status table uses the key "-2" for a stored status of -1, so
							// choosing it sets -1; any other key is parsed as the status id.
							outputPanel.updateContactStatus(status.getDescription().equals("-2") ? -1 : Integer.valueOf(status.getDescription()));
						}
					});
					menu.add(item);
				}
			}
		});
		return menu;
	}

	/**
	 * Widths are indexed by column id. Defaults: 30 for the index, 400 for the domain, 150 for the
	 * contact status and 50 for every other column.
	 */
	private int[] loadColumnWidths()
	{
		int[] widths = new int[12];
		widths[0] = viewHost.getProject().getStorage().getInt(COLUMN_WIDTH_KEY + "0", 30);
		widths[1] = viewHost.getProject().getStorage().getInt(COLUMN_WIDTH_KEY + "1", 400);
		widths[2] = viewHost.getProject().getStorage().getInt(COLUMN_WIDTH_KEY + "2", 50);
		widths[3] = viewHost.getProject().getStorage().getInt(COLUMN_WIDTH_KEY + "3", 50);
		widths[4] = viewHost.getProject().getStorage().getInt(COLUMN_WIDTH_KEY + "4", 50);
		widths[5] = viewHost.getProject().getStorage().getInt(COLUMN_WIDTH_KEY + "5", 150);
		widths[6] = viewHost.getProject().getStorage().getInt(COLUMN_WIDTH_KEY + "6", 50);
		widths[7] = viewHost.getProject().getStorage().getInt(COLUMN_WIDTH_KEY + "7", 50);
		widths[8] = viewHost.getProject().getStorage().getInt(COLUMN_WIDTH_KEY + "8", 50);
		widths[9] = viewHost.getProject().getStorage().getInt(COLUMN_WIDTH_KEY + "9", 50);
		widths[10] = viewHost.getProject().getStorage().getInt(COLUMN_WIDTH_KEY + "10", 50);
		widths[11] = viewHost.getProject().getStorage().getInt(COLUMN_WIDTH_KEY + "11", 50);
		return widths;
	}

	/**
	 * Captures display, category, text, referrer and rank-change filter selections as strings, in
	 * the form restoreFilterState reads back.
	 */
	public Hashtable getFilterState()
	{
		Hashtable state = new Hashtable();
		state.put(DISPLAY_FILTER_KEY, Integer.toString(displayFilter.getSelectedIndex()));
		state.put(CATEGORY_FILTER_KEY, Integer.toString(categoryFilter.GetSelectedCategory().GetId()));
		state.put(FILTER_TEXT_KEY, filterComponent.GetFilterText());
		state.put(FILTER_CRITERIA_KEY, Integer.toString(filterComponent.GetSelectedCriteria()));
		state.put(FILTER_SUBCRITERIA_KEY, Integer.toString(filterComponent.GetSelectedSubCriteria()));
		state.put(REFERRER_FILTER_KEY, Integer.toString(referrerFilter.GetSelectedIndex()));
		state.put(RANK_CHANGE_FILTER_KEY, Integer.toString(rankChangeFilter.GetSelectedIndex()));
		return state;
	}

	/**
	 * Applies the state at once when the view is active and the category list is current, then
	 * reloads; otherwise it is kept for the next doRebuildRows.
	 */
	public void applyFilterState(Hashtable state)
	{
		if (outputPanel.isActive() && !categoryFilter.IsRefreshNeeded())
		{
			restoreFilterState(state);
			outputPanel.reload();
			return;
		}
		// applied on the next rebuild of the rows
		pendingFilterState = state;
	}

	/**
	 * Called at the start of doRebuildRows; the state is applied once and then dropped.
	 */
	public void applyPendingFilterState()
	{
		if (pendingFilterState != null)
		{
			restoreFilterState(pendingFilterState);
			pendingFilterState = null;
		}
	}

	/**
	 * Sets every widget with filtering off, so one later rebuild applies them all. Each key must
	 * hold an integer string except the text, or Integer.parseInt throws. The copied criteria
	 * fields are refreshed from the widget.
	 */
	public void restoreFilterState(Hashtable state)
	{
		outputPanel.setFilteringEnabled(false);
		filterComponent.SetFilterText((String) state.get(FILTER_TEXT_KEY));
		displayFilter.setSelectedIndex(Integer.parseInt((String) state.get(DISPLAY_FILTER_KEY)));
		categoryFilter.SelectCategory(Integer.parseInt((String) state.get(CATEGORY_FILTER_KEY)));
		filterComponent.SetSelectedIndex(Integer.parseInt((String) state.get(FILTER_CRITERIA_KEY)), Integer.parseInt((String) state.get(FILTER_SUBCRITERIA_KEY)));
		criteriaType = filterComponent.GetSelectedCriteria();
		subCriteriaType = filterComponent.GetSelectedSubCriteria();
		filterText = filterComponent.GetFilterText();
		referrerFilter.SetSelectedIndex(Integer.parseInt((String) state.get(REFERRER_FILTER_KEY)));
		rankChangeFilter.SetSelectedIndex(Integer.parseInt((String) state.get(RANK_CHANGE_FILTER_KEY)));
		outputPanel.setFilteringEnabled(true);
	}

	/**
	 * Footer panel with two bold labels showing reciprocal and one-way counts, each with its share
	 * of their sum.
	 */
	class SummaryInfo extends JPanel
	{
		private JLabel mLbl1;
		private JLabel mLbl2;

		public SummaryInfo()
		{
			super(new GridLayout(1, 2));
			setBackground(Color.WHITE);
			mLbl1 = new JLabel();
			mLbl2 = new JLabel();
			mLbl1.setFont(mLbl1.getFont().deriveFont(Font.BOLD));
			mLbl2.setFont(mLbl2.getFont().deriveFont(Font.BOLD));
			add(mLbl1);
			add(mLbl2);
			setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		}

		public void SetValues(int reciprocal, int oneWay)
		{
			mLbl1.setText(UserInterface.getMessage("reciprocal.links") + " : " + reciprocal + " (" + GetPercent(reciprocal, reciprocal + oneWay) + "%)");
			mLbl2.setText(UserInterface.getMessage("one.way") + " : " + oneWay + " (" + GetPercent(oneWay, reciprocal + oneWay) + "%)");
		}

		/**
		 * Integer percentage, truncated: 3 of 8 gives 37. A zero total yields 0 rather than
		 * dividing by zero.
		 */
		private int GetPercent(int value, int total)
		{
			if (total == 0)
				return 0;
			return value * 100 / total;
		}
	}

	/**
	 * Assigns a category to every selected row and persists it for all their domain ids in one
	 * storage call.
	 */
	class UpdateSelectedReferrersCategory extends AbstractAction
	{
		private ReferrerCategory mCategory;

		public UpdateSelectedReferrersCategory(ReferrerCategory category)
		{
			this.mCategory = category;
			putValue("Name", this.mCategory.GetName());
		}

		public void actionPerformed(ActionEvent e)
		{
			Vector rows = outputPanel.getSelectedDomainRows();
			if (rows == null)
				return;
			Vector domainIds = new Vector();
			for (int i = 0; i < rows.size(); i++)
			{
				DomainRow row = (DomainRow) rows.get(i);
				domainIds.add(row.getDomain().GetID());
				// A non-default category colours the row directly. The default category recomputes
				// the colour from the domain's highest category in its multi-category record,
				// falling back to the default category when there is none.
				if (mCategory.GetId() != ReferrerCategory.GetDefaultCategory().GetId())
				{
					row.getDomain().SetCategoryID(mCategory.GetId());
					row.setColor(mCategory.GetColor());
				}
				else
				{
					ReferrerDomainCategories categories = (ReferrerDomainCategories) domainCategoryResults.GetValue(row.getDomain().GetID());
					ReferrerCategory category = categories != null ? (ReferrerCategory) categoryResults.GetValue(categories.GetHighestCateg()) : null;
					if (category == null)
						category = ReferrerCategory.GetDefaultCategory();
					row.setColor(category.GetColor());
					row.getDomain().SetCategoryID(category.GetId());
				}
			}
			((Project) DomainsView.this.getOwner().getProject()).getStorage().assignCategories(domainIds, mCategory.GetId());
			outputPanel.repaintTable();
		}
	}

	/**
	 * Passes the names of all selected domains to the quality analyzer; nothing happens with no
	 * selection.
	 */
	class DomainQualityAnalysis extends AbstractAction
	{
		public DomainQualityAnalysis()
		{
			super(Application.GetResourceBundle().getString("analyze.domains"), new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/qa16.png")));
		}

		public void actionPerformed(ActionEvent e)
		{
			Vector rows = outputPanel.getSelectedDomainRows();
			if (rows == null)
				return;
			ArrayList domains = new ArrayList();
			for (int i = 0; i < rows.size(); i++)
				domains.add(((DomainRow) rows.get(i)).getDomain().GetDomain());
			new DomainQualityAnalyzer((Project) DomainsView.this.getOwner().getProject(), domains);
		}
	}

	/**
	 * Opens the project's reciprocal link view for the selected domain.
	 */
	class ReciprocalRelationCreator extends AbstractAction
	{
		ReciprocalRelationCreator()
		{
			super(Application.GetResourceBundle().getString("create.rel"), new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/linking.png")));
		}

		public void actionPerformed(ActionEvent e)
		{
			String domain = outputPanel.getSelectedDomainName();
			if (domain == null)
				return;
			((Project) viewHost.getProject()).showReciprocalLinks(domain);
		}
	}

	/**
	 * Edits the contact's updated date; the chosen day is stored negated.
	 */
	class UpdatedDateEditor extends DateEditor
	{

		public UpdatedDateEditor(JLabel labelParam)
		{
			super(labelParam);
		}

		@Override
		public void showCalendar()
		{
			// Nothing to edit until a contact record is loaded.
			if (detailsView.getContactInfo() == null)
				return;
			new CalendarDialog(label, this).Show();
		}

		@Override
		public void setDate(JulianDay jDay)
		{
			// The negated value is what showContactInfo later reads back through
			// isUpdatedDateNegative, which keeps the date editable.
			detailsView.getContactInfo().setUpdatedDate(-jDay.GetJulianDay());
		}

	}

	/**
	 * Edits the contact's expiry date, stored negated like the other editors.
	 */
	class ExpiresDateEditor extends DateEditor
	{

		public ExpiresDateEditor(JLabel labelParam)
		{
			super(labelParam);
		}

		@Override
		public void showCalendar()
		{
			if (detailsView.getContactInfo() == null)
				return;
			new CalendarDialog(label, this).Show();
		}

		@Override
		public void setDate(JulianDay jDay)
		{
			detailsView.getContactInfo().setExpiresDate(-jDay.GetJulianDay());
		}

	}

	/**
	 * Edits the contact's registration date through setActivatedDate, stored negated.
	 */
	class RegisteredDateEditor extends DateEditor
	{

		public RegisteredDateEditor(JLabel labelParam)
		{
			super(labelParam);
		}

		@Override
		public void showCalendar()
		{
			if (detailsView.getContactInfo() == null)
				return;
			new CalendarDialog(label, this).Show();
		}

		@Override
		public void setDate(JulianDay jDay)
		{
			detailsView.getContactInfo().setActivatedDate(-jDay.GetJulianDay());
		}

	}

	/**
	 * Turns a date label into a link: when editable, hovering turns it red with a hand cursor and
	 * clicking opens a calendar; applyDate stores the chosen day and saves the record.
	 */
	abstract class DateEditor extends MouseAdapter
	{
		private Cursor savedCursor;
		protected JLabel label;
		private boolean editable = false;
		/**
		 * Colour restored when the pointer leaves; setNormalColor changes it.
		 */
		private Color normalColor = Color.blue.darker();

		public void setNormalColor(Color colorParam)
		{
			this.normalColor = colorParam;
		}

		public DateEditor(JLabel labelParam)
		{
			this.label = labelParam;
			label.setForeground(Color.blue.darker());
			label.addMouseListener(this);
		}

		/**
		 * Editable labels look like links with a tooltip; read-only ones take the default label
		 * colour.
		 */
		public void setEditable(boolean editableParam)
		{
			editable = editableParam;
			if (editable)
			{
				label.setForeground(Color.blue.darker());
				label.setToolTipText(Message.Arg(Application.GetResourceBundle(), "click.change"));
			}
			else
			{
				label.setForeground(new JLabel().getForeground());
				label.setToolTipText(null);
			}
		}

		@Override
		public void mouseClicked(MouseEvent evt)
		{
			if (editable)
				showCalendar();
		}

		public abstract void showCalendar();

		@Override
		public void mouseEntered(MouseEvent evt)
		{
			if (!editable)
				return;
			label.setForeground(Color.red.darker());
			savedCursor = label.getCursor();
			label.setCursor(new Cursor(Cursor.HAND_CURSOR));
		}

		@Override
		public void mouseExited(MouseEvent evt)
		{
			if (!editable)
				return;
			label.setForeground(normalColor);
			if (savedCursor != null)
			{
				label.setCursor(savedCursor);
			}
			else
			{
				label.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		}

		/**
		 * Saves the record and re-shows it; a failed save clears contactInfo through
		 * applyContactInfo. The event uses detailsView as source, so its own
		 * NotifyContactInfoChanged ignores it.
		 */
		protected void saveContactDate()
		{
			boolean saved = ((ProjectStorage) DomainsView.this.getOwner().getProject().getStorage()).saveContact(detailsView.getContactInfo());
			detailsView.applyContactInfo(saved);
			detailsView.showContactInfo(detailsView.getContactInfo());
			((Project) viewHost.getProject()).dispatchContactInfoChanged(new ContactInfoChangedEvent(detailsView, detailsView.getContactInfo()));

		}

		/**
		 * The date is set on the record before saving, so the save writes the new value.
		 */
		public void applyDate(JulianDay julianDay)
		{
			setDate(julianDay);
			saveContactDate();

		}

		public abstract void setDate(JulianDay julianDay);
	}

	/**
	 * Undecorated, non-modal calendar placed under the label and kept on screen; picking a date
	 * hides it and applies the date, while losing focus only hides it.
	 */
	private class CalendarDialog extends EscapeDialog
	{
		private boolean mOkPressed = false;
		private CalendarComponent mCalendarPanel;
		private JLabel mLabel;
		private boolean mListenToFocus = true;
		private Date mSelectedDate;
		private DateEditor mEditLabel;

		public CalendarDialog(JLabel labelParam, DateEditor editLabel)
		{
			super(UserInterface.GetFrame(), Message.Arg(Application.GetResourceBundle(), "backup.select"), false);
			mLabel = labelParam;
			this.mEditLabel = editLabel;
			setUndecorated(true);
			mCalendarPanel = new CalendarComponent();
			mCalendarPanel.setLocale(Application.GetLocale());
			mCalendarPanel.setDate(null);
			JPanel contentPane = (JPanel) getContentPane();
			contentPane.setLayout(new BorderLayout());

			mCalendarPanel.addDateListener(new DateListener()
			{
				public void dateChanged(Date date)
				{
					mSelectedDate = date;
					// Cleared before hiding so the focus-loss handler leaves the already hidden
					// dialog alone.
					mListenToFocus = false;
					mOkPressed = true;
					CalendarDialog.this.setVisible(false);
					Select();
				}

			});
			mCalendarPanel.setBorder(BorderFactory.createLineBorder(new JSeparator().getForeground()));
			contentPane.add(mCalendarPanel, BorderLayout.CENTER);

			pack();
			Point location = mLabel.getLocationOnScreen();
			setLocation(ComputeX(location.x, getWidth()), ComputeY(location.y + mLabel.getHeight(), getHeight()));
			addWindowFocusListener(new WindowFocusListener()
			{
				public void windowGainedFocus(WindowEvent e)
				{
				}

				public void windowLostFocus(WindowEvent e)
				{
					if (!mListenToFocus)
						return;
					CalendarDialog.this.setVisible(false);
				}
			});
		}

		/**
		 * Shifts the dialog left when it would pass the right edge: x 1800 and width 200 on a
		 * 1920-wide screen gives 1720.
		 */
		private int ComputeX(int x, int width)
		{
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			if (x + width > screenSize.width)
				return screenSize.width - width;
			return x;
		}

		/**
		 * Keeps the dialog above the reserved bottom strip: on Windows with a 1080-high screen the
		 * limit is 1050, so y 900 with height 200 becomes 850.
		 */
		private int ComputeY(int y, int height)
		{
			// space reserved for the task bar
			int taskBarHeight;
			if (SystemInfo.isWindows())
				taskBarHeight = 30;
			else
				taskBarHeight = 50;
			int maxHeight = Toolkit.getDefaultToolkit().getScreenSize().height - taskBarHeight;
			if (y + height > maxHeight)
				return maxHeight - height;
			return y;
		}

		public void Show()
		{
			setVisible(true);
		}

		/**
		 * Applies only after a date was picked; a null date is ignored.
		 */
		public void Select()
		{
			if (mOkPressed == false)
				return;
			if (mSelectedDate == null)
				return;
			mEditLabel.applyDate(new JulianDay(mSelectedDate));
		}
	}

	/**
	 * Link-style hover for the last-contacted label; a click opens the whois dialog.
	 */
	class WhoisLinkListener extends MouseAdapter
	{
		private Cursor savedCursor;
		private JLabel label;
		private Color normalColor = Color.blue.darker();

		public void setNormalColor(Color colorParam)
		{
			this.normalColor = colorParam;
		}

		public WhoisLinkListener(JLabel labelParam)
		{
			this.label = labelParam;
			label.setForeground(Color.blue.darker());

		}

		@Override
		public void mouseClicked(MouseEvent evt)
		{
			detailsView.showWhoisDialog();
		}

		@Override
		public void mouseEntered(MouseEvent evt)
		{
			label.setForeground(Color.red.darker());
			savedCursor = label.getCursor();
			label.setCursor(new Cursor(Cursor.HAND_CURSOR));
		}

		@Override
		public void mouseExited(MouseEvent evt)
		{
			label.setForeground(normalColor);
			if (savedCursor != null)
			{
				label.setCursor(savedCursor);
			}
			else
			{
				label.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		}

	}

	/**
	 * Builds a directory address from the selected path: the item is split on ">", each part has
	 * spaces replaced by underscores and is followed by "/", so "Arts>Music" becomes "Arts/Music/"
	 * after the base address.
	 */
	class YahooDirectoryOpener implements ActionListener
	{

		private JComboBox comboBox;

		public YahooDirectoryOpener(JComboBox comboBoxParam)
		{
			this.comboBox = comboBoxParam;
		}

		public void actionPerformed(ActionEvent e)
		{
			String text = (String) comboBox.getSelectedItem();
			String[] tokens = text.split(">");

			StringBuffer link = new StringBuffer();
			link.append("http://dir.yahoo.com/");
			for (int i = 0; i < tokens.length; i++)
			{
				link.append(tokens[i].replaceAll(" ", "_"));
				link.append("/");
			}
			Application.GetBrowserOpener().openUrl(link.toString());

		}
	}

	/**
	 * Splits the selected path on colons and trims each part before replacing spaces, so "Arts:
	 * Visual Arts" becomes "Arts/Visual_Arts/" after the base address.
	 */
	class DmozDirectoryOpener implements ActionListener
	{

		private JComboBox comboBox;

		public DmozDirectoryOpener(JComboBox comboBoxParam)
		{
			this.comboBox = comboBoxParam;
		}

		public void actionPerformed(ActionEvent e)
		{
			String text = (String) comboBox.getSelectedItem();
			String[] tokens = text.split("[:]");

			StringBuffer link = new StringBuffer();
			link.append("http://dmoz.org/");
			for (int i = 0; i < tokens.length; i++)
			{
				link.append(tokens[i].trim().replaceAll(" ", "_"));
				link.append("/");
			}
			Application.GetBrowserOpener().openUrl(link.toString());

		}
	}

	/**
	 * Requests contact information for every selected row, unlike the details-tab button, which
	 * handles the lead row only.
	 */
	class UpdateContactAction extends AbstractAction
	{
		public UpdateContactAction()
		{
			putValue("Name", Message.Arg(Application.GetResourceBundle(), "update.contact.title"));
		}

		public void actionPerformed(ActionEvent e)
		{
			outputPanel.updateContactInfo(false);
		}
	}

	/*
	 * Renderer for the directory link combos in the details sheet.
	 */
	class CellRenderer extends JPanel implements ListCellRenderer
	{
		/**
		 * The text field lets long category paths be shown and also carries the full text as a
		 * tooltip.
		 */
		private JTextField mTextField = new JTextField();

		public CellRenderer()
		{
			super(new BorderLayout());
			mTextField.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
			add(mTextField, BorderLayout.WEST);
			mTextField.setOpaque(false);

		}

		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			// Index -1 is the closed combo's own display, which gets the combo colours instead of
			// row colours.
			if (index == -1)
			{
				this.setForeground(ColorScheme.COMBO_FOREGROUND);
				mTextField.setForeground(ColorScheme.COMBO_FOREGROUND);
				this.setBackground(ColorScheme.COMBO_BACKGROUND);
				mTextField.setBackground(ColorScheme.COMBO_BACKGROUND);
			}
			else
			{
				if (isSelected)
				{
					mTextField.setForeground(ColorScheme.SELECTED_FOREGROUND);
					this.setForeground(ColorScheme.SELECTED_FOREGROUND);
					mTextField.setBackground(ColorScheme.SELECTED_BACKGROUND);
					this.setBackground(ColorScheme.SELECTED_BACKGROUND);
				}
				else
				{

					mTextField.setForeground(ColorScheme.ROW_FOREGROUND);
					this.setForeground(ColorScheme.ROW_FOREGROUND);
					mTextField.setBackground(ColorScheme.ROW_BACKGROUND);
					this.setBackground(ColorScheme.ROW_BACKGROUND);
				}
			}
			mTextField.setText(value.toString());
			mTextField.setToolTipText(value.toString());
			this.setToolTipText(value.toString());

			return this;
		}

	}

	/**
	 * Details pane with three tabs (0 details, 1 email composer, 2 history). It is also a data
	 * source: the host loads the contact history through getName and getResultSet, then calls
	 * refresh, which loads the record and updates the tabs.
	 */
	class DetailsView extends DelegatingDatabase implements ListSelectionListener, EmailSettingsListener, ContactInfoChangedListener
	{
		/**
		 * Last tab the user chose; showContactInfo switches back to it after each new selection.
		 */
		private int selectedTab = 0;
		private JTabbedPane tabs;
		private CustomNotePanel customNotePanel;
		private JPanel domainDetailsPanel;
		private JPanel detailsContainer;
		private JPanel contactPlaceholder;
		private JPanel noSelectionPanel;
		private JPanel historyPanel;
		private EmailComposer emailComposer;
		private JTable historyTable;
		private BooleanLabel dmozLinkLabel;
		private BooleanLabel yahooLinkLabel;

		private JComboBox dmozLinkCombo;
		private JComboBox yahooLinkCombo;

		private JPanel dmozLinkPanel;
		private JPanel yahooLinkPanel;

		private JButton dmozButton;
		private JButton yahooButton;

		private ContactStatusAction statusAction;

		private JComboBox statusCombo;

		private JTextField domainTitleField;

		private JLabel registeredLabel;

		private JLabel updatedLabel;

		private JLabel expiresLabel;

		private JLabel lastUpdateLabel;

		private JLabel statusChangeLabel;

		private JLabel lastContactedLabel;
		private DateEditor registeredEditor;
		private DateEditor expiresEditor;
		private DateEditor updatedEditor;

		/**
		 * Id passed to loadContactInfo and the history query; set from getContactStatusId for the
		 * selected domain, null when the domain has no contact record.
		 */
		private Integer contactStatusId;
		/**
		 * Id of the lead selected domain; ContactStatusAction uses it when it creates a new
		 * record.
		 */
		private Integer domainId;

		/**
		 * Record currently shown, or null when the domain has none or a save failed.
		 */
		private ReferrerRecord contactInfo;

		private ContactHistoryResultSet historyResults = new ContactHistoryResultSet();
		private ContactHistoryDetailsDialog historyDetailsDialog;

		private HistoryComparator historyComparator;

		private JPanel rootPanel;

		/**
		 * Set by requestEmailTab and consumed by the next showContactInfo, which then opens the
		 * composer tab.
		 */
		private boolean pendingEmailTab = false;

		private SortKeyComparator statusOptionComparator = new SortKeyComparator();

		public static final int HISTORY_COL_DATE = 0;
		public static final int HISTORY_COL_SENDER = 1;
		public static final int HISTORY_COL_RECIPIENT = 2;
		public static final int HISTORY_COL_CC = 3;
		public static final int HISTORY_COL_BCC = 4;
		public static final int HISTORY_COL_STATUS = 5;

		public DetailsView()
		{
			rootPanel = new JPanel(new BorderLayout());
			// History starts sorted by date, newest first.
			historyComparator = new HistoryComparator();
			historyComparator.setSortColumn(0);
			historyComparator.setAscending(false);

			customNotePanel = new CustomNotePanel();

			tabs = new JTabbedPane(JTabbedPane.TOP);
			rootPanel.add(tabs, BorderLayout.CENTER);
			initPlaceholderPanels();
			buildDomainDetailsPanel();
			buildHistoryTable();
			emailComposer = new EmailComposer((Project) viewHost.getProject(), true);
			emailComposer.SetEmailSendListener(this);

			tabs.setFocusable(false);
			detailsContainer = new JPanel(new BorderLayout());
			detailsContainer.add(noSelectionPanel, BorderLayout.CENTER);
			tabs.addTab(Message.Arg(Application.GetResourceBundle(), "domain.details"), IconSet.DETAILS_ICON, detailsContainer);
			tabs.addTab(Message.Arg(Application.GetResourceBundle(), "email.composer"), UserInterface.loadIcon("com/evdevel/ui/images/emailenv.png"), emailComposer);

			tabs.addTab(Message.Arg(Application.GetResourceBundle(), "message.history"), UserInterface.loadIcon("com/evdevel/ui/images/contact-available.png"), historyPanel);
			// Tabs stay disabled until a contact record is shown.
			tabs.setEnabled(false);
			tabs.addChangeListener(new ChangeListener()
			{
				public void stateChanged(ChangeEvent e)
				{
					int tabId = ((JTabbedPane) e.getSource()).getSelectedIndex();
					selectedTab = tabId;
					// Returning to the details tab re-shows the current record so its labels and
					// links are up to date.
					if (tabId == 0)
					{
						showContactInfo(detailsView.contactInfo);
					}
				}
			});

			tabs.addMouseListener(new MouseAdapter()
			{
				@Override
				public void mousePressed(MouseEvent e)
				{
					selectedTab = tabs.getSelectedIndex();
				}

			});

			((Project) viewHost.getProject()).fireEvent(this);

		}

		void setCurrentTab(int tabId)
		{
			selectedTab = tabId;
		}

		public void requestEmailTab()
		{
			pendingEmailTab = true;

		}

		public JPanel getPanel()
		{
			return rootPanel;
		}

		/**
		 * @return Returns the contactInfo.
		 */
		public ReferrerRecord getContactInfo()
		{
			return contactInfo;
		}

		/**
		 * Shows the stored whois text in a modal read-only dialog, scrolled to the top; nothing
		 * happens without a record.
		 */
		public void showWhoisDialog()
		{
			if (contactInfo == null)
				return;
			final EscapeDialog dialog = new EscapeDialog(UserInterface.GetFrame(), Message.Arg(Application.GetResourceBundle(), "whois.info"), true);
			final JTextArea textArea = new JTextArea();
			JScrollPane scrollPane = new JScrollPane(textArea);
			JPanel contentPanel = new JPanel(new BorderLayout(5, 5));
			contentPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

			contentPanel.add(scrollPane, BorderLayout.CENTER);
			textArea.setText(contactInfo.getWhoisRecord());
			textArea.setEditable(false);
			textArea.setCaretPosition(0);

			JButton closeButton = new JButton(Message.Arg(Application.GetResourceBundle(), "button.close"));

			closeButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					dialog.setVisible(false);
				}

			});
			JPanel buttonsPanel = new JPanel(new FlowLayout());

			buttonsPanel.add(closeButton);
			contentPanel.add(buttonsPanel, BorderLayout.SOUTH);
			dialog.setContentPane(contentPanel);
			dialog.setSize(400, 300);
			dialog.setLocationRelativeTo(UserInterface.GetFrame());
			dialog.setVisible(true);

		}

		/**
		 * Widths are keyed by column index; defaults are 150 for the date, 300 for sender and
		 * recipient, and 100 otherwise.
		 */
		public void loadHistoryColumnWidths()
		{
			Project project = (Project) viewHost.getProject();
			TableColumnModel columnModel = historyTable.getColumnModel();
			for (int i = 0; i < columnModel.getColumnCount(); i++)
			{
				int defaultWidth = 100;
				if (i == 0)
					defaultWidth = 150;
				if (i == 1 || i == 2)
					defaultWidth = 300;
				int width = project.getStorage().getInt(CONTACT_COLUMN_WIDTH_KEY + i, defaultWidth);
				columnModel.getColumn(i).setWidth(width);
				columnModel.getColumn(i).setPreferredWidth(width);
			}
		}

		/**
		 * Stores the current history column widths under the same keys loadHistoryColumnWidths
		 * reads.
		 */
		private void saveHistoryColumnWidths()
		{
			Project project = (Project) viewHost.getProject();
			TableColumnModel columnModel = historyTable.getColumnModel();
			for (int i = 0; i < columnModel.getColumnCount(); i++)
			{
				project.getStorage().putInt(CONTACT_COLUMN_WIDTH_KEY + i, columnModel.getColumn(i).getWidth());
			}
		}

		/**
		 * Builds the placeholder for a selected domain without contact information and the one for
		 * no selection. Its button requests information for the lead row only and refuses while a
		 * contact update is running.
		 */
		private void initPlaceholderPanels()
		{
			contactPlaceholder = new JPanel(new GridBagLayout());
			noSelectionPanel = new JPanel(new GridBagLayout());
			noSelectionPanel.add(new JLabel(Message.Arg(Application.GetResourceBundle(), "no.sel.dom")));
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.insets = new Insets(3, 3, 3, 3);
			JLabel contactInfoTitleLabel = new JLabel(Message.Arg(Application.GetResourceBundle(), "contact.empty"));
			JButton getContactInfoButton = new JButton(Message.Arg(Application.GetResourceBundle(), "get.domain.info"));
			getContactInfoButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					if (outputPanel.getTable().getSelectedRow() < 0)
						return;
					if (((Project) viewHost.getProject()).isContactInfoUpdateRunning())
					{
						JOptionPane.showMessageDialog(UserInterface.GetFrame(), Message.Arg(Application.GetResourceBundle(), "update.contact.inprogress"), Message.Arg(
							Application.GetResourceBundle(), "warning"), JOptionPane.WARNING_MESSAGE);
						return;
					}
					outputPanel.updateContactInfo(true);

				}

			});
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.anchor = GridBagConstraints.CENTER;
			contactPlaceholder.add(contactInfoTitleLabel, gbc);
			gbc.gridy++;
			contactPlaceholder.add(getContactInfoButton, gbc);
		}

		public void setSelectedTab(int index)
		{
			tabs.setSelectedIndex(index);
		}

		public void setDmozLink(String link)
		{
			updateLinkRow(dmozLinkLabel, link, dmozLinkCombo, dmozLinkPanel, dmozButton);
		}

		public void setYahooLink(String link)
		{
			updateLinkRow(yahooLinkLabel, link, yahooLinkCombo, yahooLinkPanel, yahooButton);
		}

		/**
		 * A null link shows the boolean label unchecked and hides the combo and button. Otherwise
		 * the label is hidden and the combo lists the ";"-separated entries, so "A;B" gives two
		 * items.
		 */
		private void updateLinkRow(BooleanLabel label, String link, JComboBox combo, JPanel panel, JButton button)
		{
			if (link == null)
			{
				label.setVisible(true);
				label.SetSelected(false);
				combo.removeAllItems();
				combo.setVisible(false);
				button.setVisible(false);
			}
			else
			{
				label.SetSelected(true);
				label.setVisible(false);
				combo.removeAllItems();
				combo.setVisible(true);
				button.setVisible(true);
				String[] links = link.split(";");
				if (links != null)
				{
					for (int i = 0; i < links.length; i++)
						combo.addItem(links[i]);
				}
			}
			label.revalidate();
			label.repaint();
			combo.revalidate();
			combo.repaint();
			panel.revalidate();
			panel.repaint();

		}

		private void buildDomainDetailsPanel()
		{
			domainDetailsPanel = new JPanel(new BorderLayout(3, 3));

			JPanel topPanel = new JPanel(new BorderLayout(3, 3));

			// The override shows the placeholder for blank text and puts the caret at 0 so the
			// start of long descriptions stays visible; callers pass "" for a missing description.
			domainTitleField = new JTextField(NO_META_DESCRIPTION)
			{
				@Override
				public void setText(String text)
				{
					super.setText(text);
					if (text.trim().length() == 0)
						super.setText(NO_META_DESCRIPTION);
					setCaretPosition(0);
				}
			};
			domainTitleField.setEditable(false);
			domainTitleField.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 0));
			domainTitleField.setForeground(new JLabel().getForeground());
			domainTitleField.setBackground(new JLabel().getBackground());
			domainTitleField.setFocusable(false);
			domainTitleField.setOpaque(new JLabel().isOpaque());
			domainTitleField.addComponentListener(new ComponentListener()
			{

				public void componentHidden(ComponentEvent e)
				{
				}

				public void componentMoved(ComponentEvent e)
				{
				}

				// Resizing or showing moves the caret back to the start, keeping the beginning of
				// the text in view.
				public void componentResized(ComponentEvent e)
				{
					domainTitleField.setCaretPosition(0);
				}

				public void componentShown(ComponentEvent e)
				{
					domainTitleField.setCaretPosition(0);
				}
			});
			
			JPanel titlePanel = new JPanel ( new BorderLayout(0, 3));
			titlePanel.add(domainTitleField,BorderLayout.CENTER);
			titlePanel.add(Box.createVerticalStrut(22),BorderLayout.EAST);

			JPanel descriptionPanel = new JPanel(new BorderLayout(3, 3));
			descriptionPanel.add(titlePanel, BorderLayout.NORTH);
			descriptionPanel.add(buildLinkSourcesPanel(), BorderLayout.CENTER);

			JPanel northPanel = new JPanel(new BorderLayout(3, 3));
			descriptionPanel.setBorder(BorderFactory.createTitledBorder(Message.Arg(Application.GetResourceBundle(), "event.description")));
			northPanel.add(descriptionPanel, BorderLayout.CENTER);
			northPanel.add(buildDnsInfoPanel(), BorderLayout.EAST);

			topPanel.add(buildStatusPanel(), BorderLayout.NORTH);
			topPanel.add(northPanel, BorderLayout.CENTER);

			domainDetailsPanel.add(topPanel, BorderLayout.NORTH);
			domainDetailsPanel.add(customNotePanel, BorderLayout.CENTER);
			domainDetailsPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

			// Both link rows start in their "no link" state until a record is shown.
			setDmozLink(null);
			setYahooLink(null);
			}

		/**
		 * Three label rows for registered, updated and expiry dates; each value label is wrapped
		 * by a date editor so showContactInfo can make it clickable.
		 */
		private JPanel buildDnsInfoPanel()
		{
			JPanel dnsInfoPanel = new JPanel(new GridBagLayout());
			GridBagConstraints gridBag = new GridBagConstraints();
			gridBag.fill = GridBagConstraints.NONE;
			gridBag.gridx = 0;
			gridBag.gridy = 0;
			gridBag.insets = new Insets(3, 3, 3, 3);

			JLabel registeredTitleLabel = new JLabel(Message.Arg(Application.GetResourceBundle(), "registered") + ":");
			JLabel updatedTitleLabel = new JLabel(Message.Arg(Application.GetResourceBundle(), "updated.on") + ":");
			JLabel expiresTitleLabel = new JLabel(Message.Arg(Application.GetResourceBundle(), "expires.on") + ":");

			registeredLabel = new JLabel(neverLabel);

			updatedLabel = new JLabel(neverLabel);
			expiresLabel = new JLabel(neverLabel);
			registeredEditor = new RegisteredDateEditor(registeredLabel);
			expiresEditor = new ExpiresDateEditor(expiresLabel);
			updatedEditor = new UpdatedDateEditor(updatedLabel);
			gridBag.anchor = GridBagConstraints.EAST;
			dnsInfoPanel.add(registeredTitleLabel, gridBag);
			gridBag.gridx = 1;
			gridBag.anchor = GridBagConstraints.WEST;
			dnsInfoPanel.add(registeredLabel, gridBag);
			gridBag.gridy++;
			gridBag.gridx = 0;
			gridBag.anchor = GridBagConstraints.EAST;
			dnsInfoPanel.add(updatedTitleLabel, gridBag);
			gridBag.gridx = 1;
			gridBag.anchor = GridBagConstraints.WEST;
			dnsInfoPanel.add(updatedLabel, gridBag);
			gridBag.gridy++;
			gridBag.gridx = 0;
			gridBag.anchor = GridBagConstraints.EAST;
			dnsInfoPanel.add(expiresTitleLabel, gridBag);
			gridBag.gridx = 1;
			gridBag.anchor = GridBagConstraints.WEST;
			dnsInfoPanel.add(expiresLabel, gridBag);

			dnsInfoPanel.setBorder(BorderFactory.createTitledBorder(UserInterface.getMessage("dns.info")));

			return dnsInfoPanel;
		}

		/**
		 * Builds the last-update and last-contacted rows and the status row; the status combo's
		 * listener is ContactStatusAction, which saves a newly chosen status.
		 */
		public JPanel buildStatusPanel()
		{
			JPanel statusPanel = new JPanel(new GridBagLayout());

			lastContactedLabel = new JLabel(neverLabel);
			lastContactedLabel.setToolTipText(Message.Arg(Application.GetResourceBundle(), "show.whois"));
			lastContactedLabel.addMouseListener(new WhoisLinkListener(lastContactedLabel));

			JLabel lastUpdateTitleLabel = new JLabel(Message.Arg(Application.GetResourceBundle(), "last.update") + ":");
			JLabel lastContactedTitleLabel = new JLabel(Message.Arg(Application.GetResourceBundle(), "last.contacted.on") + ":");
			JLabel statusTitleLabel = new JLabel(Message.Arg(Application.GetResourceBundle(), "status") + ":");

			lastUpdateLabel = new JLabel(neverLabel);
			statusChangeLabel = new JLabel(neverLabel);

			statusCombo = new JCombo();
			// The renderer limits how wide long status names make the combo.
			statusCombo.setRenderer(new LimitedSizeComboRenderer(50));
			statusAction = new ContactStatusAction();
			statusCombo.addActionListener(statusAction);

			GridBagConstraints constraints = new GridBagConstraints();
			constraints.fill = GridBagConstraints.NONE;
			constraints.gridx = 0;
			constraints.gridy = 0;

			constraints.insets = new Insets(3, 3, 3, 3);
			constraints.anchor = GridBagConstraints.EAST;
			statusPanel.add(lastUpdateTitleLabel, constraints);

			constraints.gridx = 1;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.weightx = 0.0;
			statusPanel.add(lastContactedLabel, constraints);
			constraints.weightx = 0.0;
			constraints.gridy++;
			constraints.gridx = 0;

			constraints.anchor = GridBagConstraints.EAST;
			statusPanel.add(lastContactedTitleLabel, constraints);

			constraints.gridx = 1;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.weightx = 0.0;
			statusPanel.add(lastUpdateLabel, constraints);
			constraints.weightx = 0.0;

			JPanel comboPanel = new JPanel(new BorderLayout());
			JPanel mixPanel = new JPanel(new GridBagLayout());
			GridBagConstraints mixBag = new GridBagConstraints();
			mixBag.gridx = 0;
			mixBag.anchor = GridBagConstraints.WEST;
			mixBag.insets = new Insets(0, 3, 0, 0);
			mixPanel.add(statusTitleLabel, mixBag);
			mixBag.gridx++;
			mixPanel.add(statusCombo, mixBag);
			mixBag.gridx++;
			mixPanel.add(statusChangeLabel, mixBag);
			// The glue takes the extra width so the status widgets stay packed on the left.
			mixBag.gridx ++;mixBag.fill=GridBagConstraints.HORIZONTAL;mixBag.weightx=1;
			mixPanel.add(Box.createGlue(),mixBag);

			comboPanel.add(mixPanel, BorderLayout.CENTER);

			comboPanel.setBorder(BorderFactory.createTitledBorder(""));
			statusPanel.setBorder(BorderFactory.createTitledBorder(""));
			JPanel p = new JPanel(new BorderLayout(3, 3));

			p.add(statusPanel, BorderLayout.WEST);
			p.add(comboPanel, BorderLayout.CENTER);

			return p;
		}

		/**
		 * The status action is switched off while the combo is refilled, so removing and adding
		 * items never saves a status. Items are sorted with the same comparator as the popup menu.
		 */
		private void populateStatusCombo(HashtableResultSet statusResults)
		{
			statusAction.setActive(false);

			Set statusIDs = statusResults.GetKeys();

			statusCombo.removeAllItems();
			Vector statusItems = new Vector();
			for (String statusId : (Set<String>) statusIDs)
			{
				String statusName = (String) statusResults.GetSecondaryKey(statusId);
				// statuses whose action value is "1" are not offered for selection
				if (((String) statusResults.GetValue(statusId, statusName)).equals("1"))
					continue;
				statusItems.add(new LinkStatus(statusName, statusId));
			}
			Collections.sort(statusItems, statusOptionComparator);
			for (int i = 0; i < statusItems.size(); i++)
			{
				statusCombo.addItem(statusItems.elementAt(i));
			}
			statusAction.setActive(true);
		}

		/**
		 * Builds the two directory link rows; the 25-pixel struts keep each row's height when its
		 * combo is hidden, and the glue in the last row takes spare space.
		 */
		private JPanel buildLinkSourcesPanel()
		{
			JPanel linkSourcesPanel = new JPanel(new GridBagLayout());

			GridBagConstraints constraints = new GridBagConstraints();
			constraints.fill = GridBagConstraints.NONE;
			constraints.anchor = GridBagConstraints.WEST;

			constraints.insets = new Insets(0, 3, 3, 3);
			constraints.gridx = 0;
			constraints.gridy = 0;

			JLabel dmozLinkTitleLabel = new JLabel(Message.Arg(Application.GetResourceBundle(), "link.from.dmoz") + ":");
			dmozLinkTitleLabel.setHorizontalAlignment(SwingConstants.LEFT);
			linkSourcesPanel.add(dmozLinkTitleLabel, constraints);
			constraints.weightx = 0;

			dmozLinkLabel = new BooleanLabel();
			dmozLinkCombo = new JCombo();
			dmozLinkCombo.setMinimumSize(new Dimension(0, 0));

			dmozLinkPanel = new JPanel(new BorderLayout(3, 0));

			constraints.gridx = 1;

			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.weightx = 1.0;

			dmozButton = createPickButton();
			dmozButton.addActionListener(new DmozDirectoryOpener(dmozLinkCombo));

			dmozLinkPanel.add(dmozLinkLabel, BorderLayout.WEST);
			dmozLinkCombo.setRenderer(new CellRenderer());
			dmozLinkPanel.add(dmozLinkCombo, BorderLayout.CENTER);
			dmozLinkPanel.add(dmozButton, BorderLayout.EAST);
			linkSourcesPanel.add(dmozLinkPanel, constraints);
			constraints.gridx++;
			constraints.weightx = 0;
			linkSourcesPanel.add(Box.createVerticalStrut(25), constraints);

			constraints.fill = GridBagConstraints.NONE;
			constraints.gridy++;
			constraints.gridx = 0;
			JLabel yahooLinkTitleLabel = new JLabel(Message.Arg(Application.GetResourceBundle(), "link.from.yahoo") + ":");
			yahooLinkTitleLabel.setHorizontalAlignment(SwingConstants.RIGHT);

			linkSourcesPanel.add(yahooLinkTitleLabel, constraints);

			constraints.weightx = 0;
			yahooLinkLabel = new BooleanLabel();

			yahooLinkCombo = new JCombo();
			yahooLinkCombo.setMinimumSize(new Dimension(0, 0));
			yahooLinkCombo.setRenderer(new CellRenderer());

			constraints.gridx = 1;

			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.weightx = 1.0;
			yahooButton = createPickButton();
			yahooButton.addActionListener(new YahooDirectoryOpener(yahooLinkCombo));

			yahooLinkPanel = new JPanel(new BorderLayout(3, 0));
			yahooLinkPanel.add(yahooLinkLabel, BorderLayout.WEST);
			yahooLinkPanel.add(yahooLinkCombo, BorderLayout.CENTER);
			yahooLinkPanel.add(yahooButton, BorderLayout.EAST);

			linkSourcesPanel.add(yahooLinkPanel, constraints);

			constraints.weightx = 0;
			constraints.gridx++;
			linkSourcesPanel.add(Box.createVerticalStrut(25), constraints);

			constraints.weightx = 1;
			constraints.gridy++;
			constraints.gridx = 0;
			constraints.gridwidth = 3;

			linkSourcesPanel.add(Box.createGlue(), constraints);

			return linkSourcesPanel;
		}

		/**
		 * The history table starts empty; header clicks sort it and double-clicks open an entry.
		 */
		private void buildHistoryTable()
		{
			historyPanel = new JPanel(new BorderLayout());
			historyTable = new JTable(new HistoryTableModel(new ArrayList()));
			historyTable.getTableHeader().addMouseListener(new HistoryHeaderListener());
			historyTable.getTableHeader().setDefaultRenderer(new HeaderRenderer());
			historyTable.addMouseListener(new HistoryDoubleClickListener());

			historyPanel.add(new JScrollPane(historyTable));
		}

		/**
		 * Query for the contact history of the current record, or null when no record id is set.
		 */
		@Override
		public String getName()
		{
			return contactStatusId == null ? null : SqlStatements.selectContactHistory(contactStatusId);
		}

		@Override
		public String getDescription()
		{
			return "ContactAndHistoryPanel";
		}

		@Override
		public AbstractResultSet getResultSet()
		{
			// The history set is emptied before each load so entries of the previous domain never
			// mix in.
			historyResults.CleanupAll();
			return contactStatusId == null ? null : historyResults;
		}

		/**
		 * Loads the contact record on the calling thread, then shows it and its history on the
		 * event thread; the status action is reactivated there, after valueChanged switched it
		 * off.
		 */
		@Override
		public void refresh()
		{
			contactInfo = ((ProjectStorage) viewHost.getProject().getStorage()).loadContactInfo(contactStatusId, this);
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					showContactInfo(contactInfo);
					setHistoryRows(historyResults.GetValues());
					statusAction.setActive(true);
				}
			});

		}

		@Override
		public int getCount()
		{
			return -1;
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
		public int getStatus()
		{
			return 1;
		}

		@Override
		public void reset()
		{
		}

		/**
		 * A failed save drops the record. A successful one copies the record's values into the
		 * status combo, the status-change, last-contacted and last-update labels and the composer;
		 * Julian days of 0 or less show "never".
		 */
		private void applyContactInfo(boolean result)
		{
			if (!result)
			{
				contactInfo = null;
			}
			else
			{

				contactStatusId = contactInfo.getReferrerId();

				String actionId = contactInfo.getDomainId().toString();
				// Stored status -1 is keyed as "-2" in the status table, so the lookup and the
				// combo item use "-2".
				if (actionId.equals("-1"))
					actionId = "-2";
				String statusName = (String) contactStatusResults.GetSecondaryKey(actionId);
				statusAction.setActive(false);
				statusCombo.getModel().setSelectedItem(new LinkStatus(statusName, actionId));
				statusAction.setActive(true);

				JulianDay statusChangeDay = new JulianDay(contactInfo.getPageRank());
				if (statusChangeDay.GetJulianDay() <= 0)
					statusChangeLabel.setText(Message.Arg(Application.GetResourceBundle(), "status.change.never"));
				else
				{
					statusChangeLabel.setText(Message.Arg(Application.GetResourceBundle(), "status.change", Application.GetDateFormatter().formatDate(statusChangeDay.GetGregorianDate())));
				}

				JulianDay day = new JulianDay(contactInfo.getLastUpdated());

				lastContactedLabel.setText(day.GetJulianDay() <= 0 ? neverLabel : Application.GetDateFormatter().formatDate(day.GetGregorianDate()));

				JulianDay day1 = new JulianDay(contactInfo.getAlexaRank());

				lastUpdateLabel.setText(day1.GetJulianDay() <= 0 ? neverLabel : Application.GetDateFormatter().formatDate(day1.GetGregorianDate()));

				emailComposer.SetContactInformation(contactInfo);
			}
		}

		/**
		 * Runs directly on the event thread, otherwise via invokeLater, because
		 * OutputPanel.refresh calls it from the data load.
		 */
		private void refreshStatusItems(final HashtableResultSet statusResults)
		{
			if (SwingUtilities.isEventDispatchThread())
			{
				populateStatusCombo(statusResults);
				emailComposer.FillStatusCombo(statusResults);
			}
			else
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						populateStatusCombo(statusResults);
						emailComposer.FillStatusCombo(statusResults);
					}
				});
		}

		/**
		 * Shows a record or the matching placeholder. A registration, update or expiry day of -1
		 * or 0 shows "never" and stays editable; a stored day is editable only when its negative
		 * flag marks it as entered by hand.
		 */
		private void showContactInfo(ReferrerRecord contactInfo)
		{
			customNotePanel.SetContactInfo(contactInfo);
			if (contactInfo != null)
			{
				tabs.setEnabled(true);
				String actionId = this.contactInfo.getDomainId().toString();
				if (actionId.equals("-1"))
					actionId = "-2";
				String statusName = (String) contactStatusResults.GetSecondaryKey(actionId);
				statusAction.setActive(false);
				statusCombo.getModel().setSelectedItem(new LinkStatus(statusName, actionId));

				statusAction.setActive(true);

				JulianDay rankDay = new JulianDay(contactInfo.getAlexaRank());
				lastUpdateLabel.setText(rankDay.GetJulianDay() <= 0 ? neverLabel : Application.GetDateFormatter().formatDate(rankDay.GetGregorianDate()));

				JulianDay statChangeDay = new JulianDay(contactInfo.getPageRank());
				if (statChangeDay.GetJulianDay() <= 0)
				{
					statusChangeLabel.setText(Message.Arg(Application.GetResourceBundle(), "status.change.never"));
				}
				else
				{
					statusChangeLabel.setText(Message.Arg(Application.GetResourceBundle(), "status.change", Application.GetDateFormatter().formatDate(statChangeDay.GetGregorianDate())));
				}

				JulianDay day = new JulianDay(contactInfo.getLastUpdated());
				lastContactedLabel.setText(day.GetJulianDay() <= 0 ? neverLabel : Application.GetDateFormatter().formatDate(day.GetGregorianDate()));

				JulianDay registeredJulianDay = new JulianDay(contactInfo.getActivatedDate());
				if (registeredJulianDay.GetJulianDay() == -1 || registeredJulianDay.GetJulianDay() == 0)
				{
					registeredLabel.setText(neverLabel);
					registeredEditor.setEditable(true);
				}
				else
				{
					// negative dates were entered manually and stay editable
					if (contactInfo.isActivatedDateNegative())
					{
						registeredLabel.setText(Application.GetDateFormatter().formatDate(registeredJulianDay.GetGregorianDate()));
						registeredEditor.setEditable(true);
					}
					else
					{
						registeredLabel.setText(Application.GetDateFormatter().formatDate(registeredJulianDay.GetGregorianDate()));
						registeredEditor.setEditable(false);
					}
				}

				JulianDay updatedJulianDay = new JulianDay(contactInfo.getUpdatedDate());

				if (updatedJulianDay.GetJulianDay() == -1 || updatedJulianDay.GetJulianDay() == 0)
				{
					updatedLabel.setText(neverLabel);
					updatedEditor.setEditable(true);
				}
				else
				{
					if (contactInfo.isUpdatedDateNegative())
					{
						updatedLabel.setText(Application.GetDateFormatter().formatDate(updatedJulianDay.GetGregorianDate()));
						updatedEditor.setEditable(true);
					}
					else
					{
						updatedLabel.setText(Application.GetDateFormatter().formatDate(updatedJulianDay.GetGregorianDate()));
						updatedEditor.setEditable(false);
					}
				}

				JulianDay expiresJulianDay = new JulianDay(contactInfo.getExpiresDate());

				if (expiresJulianDay.GetJulianDay() == -1 || expiresJulianDay.GetJulianDay() == 0)
				{
					expiresLabel.setText(neverLabel);
					expiresEditor.setEditable(true);
				}
				else
				{

					if (contactInfo.isExpiresDateNegative())
					{
						expiresLabel.setText(Application.GetDateFormatter().formatDate(expiresJulianDay.GetGregorianDate()));
						expiresEditor.setEditable(true);
					}
					else
					{
						expiresLabel.setText(Application.GetDateFormatter().formatDate(expiresJulianDay.GetGregorianDate()));
						expiresEditor.setEditable(false);
					}
				}

				String description = contactInfo.getDescription();
				domainTitleField.setText(description == null ? "" : description);
				domainTitleField.setToolTipText(description == null ? "" : description);

				String dmozText = contactInfo.getKeywordsText();
				// An empty directory text is turned into null so the row shows its "no link"
				// state.
				setDmozLink(dmozText != null && dmozText.length() == 0 ? null : dmozText);
				String yahooText = contactInfo.getCategoriesText();
				setYahooLink(yahooText != null && yahooText.length() == 0 ? null : yahooText);
				detailsContainer.removeAll();
				detailsContainer.add(domainDetailsPanel, BorderLayout.CENTER);
				detailsContainer.revalidate();
				detailsContainer.repaint();
				emailComposer.SetContactInformation(contactInfo);
				// Reopens the tab chosen before; a pending composer request overrides it.
				tabs.setSelectedIndex(selectedTab);
				if (pendingEmailTab)
				{
					pendingEmailTab = false;
					tabs.setSelectedIndex(1);
				}

			}
			else
			{
				
				// Without a record, the placeholder depends on the table: a selected row offers to
				// fetch contact information, otherwise the no-selection message appears.
				tabs.setSelectedIndex(0);
				tabs.setEnabled(false);
				detailsContainer.removeAll();
				if(outputPanel.getSelectedRowIndex()!=-1)
					detailsContainer.add(contactPlaceholder, BorderLayout.CENTER);
				else
					detailsContainer.add(noSelectionPanel, BorderLayout.CENTER);
				detailsContainer.revalidate();
				detailsContainer.repaint();
			}
		}

		/**
		 * Resets history, details and composer to their empty state.
		 */
		private void clearDetails()
		{
			lastUpdateLabel.setText(neverLabel);

			setHistoryRows(null);
			showContactInfo(null);
			emailComposer.SetContactInformation(null);
		}

		/**
		 * Replacing the model resets column widths, so the current widths are read first and set
		 * again on the new columns. The rows are copied so sorting never reorders the result set's
		 * vector.
		 */
		private void setHistoryRows(Vector rows)
		{
			Vector rowVector = (rows == null) ? new Vector() : new Vector(rows);
			int[] widths = new int[historyTable.getColumnCount()];
			for (int i = 0; i < widths.length; i++)
			{
				widths[i] = historyTable.getColumnModel().getColumn(i).getWidth();
			}

			HistoryTableModel historyTableModel = new HistoryTableModel(buildHistoryList(rowVector));
			historyTable.setModel(historyTableModel);
			historyTable.tableChanged(new TableModelEvent(historyTableModel));
			for (int i = 0; i < widths.length; i++)
			{
				historyTable.getColumnModel().getColumn(i).setWidth(widths[i]);
				historyTable.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
			}

			historyTable.getTableHeader().repaint();
		}

		/**
		 * Drafts (day -1, as the comment below says) are loaded into the composer instead of being
		 * listed. The newest sent entry, by day then by seconds, supplies the recipient. Without a
		 * draft, or with an empty one, the composer fills from the previous template; otherwise
		 * the temporary draft is cleared and the recipient and previous status set.
		 */
		private ArrayList buildHistoryList(Vector rowVector)
		{
			if (rowVector == null)
				return null;
			ArrayList historyList = new ArrayList();
			boolean hasDraft = false;
			TriggerTemplateData lastestEmail = null;
			for (TriggerTemplateData entry : (Vector<TriggerTemplateData>) rowVector)
			{
				// an entry without a day holds the saved draft
				if (entry.getDay() == -1)
				{
					emailComposer.SetSubject(entry.getPattern());
					emailComposer.SetMessage(entry.getTitle());
					hasDraft = true;
					continue;
				}
				if (lastestEmail == null || lastestEmail.getDay() < entry.getDay() || (lastestEmail.getDay() == entry.getDay() && lastestEmail.getTime() < entry.getTime()))
					lastestEmail = entry;
				historyList.add(entry);
			}
			String to = lastestEmail == null ? null : lastestEmail.getTitleText();
			if (!hasDraft)
				emailComposer.FillFromPreviousTemplate(to);
			else
			{
				if (emailComposer.GetSubject().length() == 0 && emailComposer.GetMessage().length() == 0)
					emailComposer.FillFromPreviousTemplate(to);
				else
				{
					if (to != null)
					{
						emailComposer.ClearTemporaryDraft();
						emailComposer.SetTo(to);
						emailComposer.SetPrevStatus();
					}
					else
					{
						emailComposer.ClearTemporaryDraft();
						emailComposer.SetPrevStatus();
					}
				}
			}

			// The list is sorted with the column and direction chosen in the history header.
			Collections.sort(historyList, historyComparator);
			return historyList;
		}

		/**
		 * Follows the table selection. It returns while selection events are silenced or still
		 * adjusting, resets the history sort to newest first and registers every selected domain
		 * with the project by position. Details then follow the lowest selected row.
		 */
		public void valueChanged(ListSelectionEvent evt)
		{
			if (listenToSelection == false)
				return;

			if (evt != null && evt.getValueIsAdjusting())
				return;

			contactInfo = null;
			contactStatusId = null;
			domainId = null;
			historyComparator.setSortColumn(0);
			historyComparator.setAscending(false);
			ListSelectionModel listSelectionModel = (ListSelectionModel) evt.getSource();
			if (listSelectionModel.isSelectionEmpty())
			{
				clearDetails();
				((Project) viewHost.getProject()).allocateReferrerUrls(0);
				return;
			}

			int[] selectedRows = outputPanel.table.getSelectedRows();
			((Project) viewHost.getProject()).allocateReferrerUrls(selectedRows.length);
			for (int i = 0; i < selectedRows.length; i++)
			{
				DomainRow selectedRow = outputPanel.getRowAt(selectedRows[i]);
				((Project) viewHost.getProject()).setReferrerUrl(null, selectedRow.getDomain().GetDomain(), i);
			}

			int selectedIndex = listSelectionModel.getMinSelectionIndex();
			DomainRow domainRow = outputPanel.getRowAt(selectedIndex);
			if (domainRow == null)
			{
				clearDetails();
				return;
			}
			ReferrerDomain domain = domainRow.getDomain();

			selectedDomain = domainRow.getDomain().GetDomain();

			domainId = domain.GetID();
			
			emailComposer.SetSelectedDomainID(domainId);
			
			// A domain without a contact record just clears the details; otherwise the status
			// combo is frozen until refresh reactivates it after the host loads the record.
			Integer newContactStatusItemId = outputPanel.getContactStatusId(domainId);
			if (newContactStatusItemId == null)
			{
				contactStatusId = null;
				clearDetails();
			}
			else
			{
				contactStatusId = newContactStatusItemId;
				statusAction.setActive(false);
				DomainsView.this.getOwner().requestData(detailsView);

			}
		}

		/**
		 * Records a history entry for the current record with today's Julian day and seconds since
		 * midnight. A null status from the settings keeps the record's current status. On success
		 * with an enabled entry, the history and record are updated and, when the settings are
		 * enabled, the selected row's contact name follows the status combo.
		 */
		private boolean sendContactEmail(EmailSettings settings, boolean incrementCounter)
		{
			if (contactInfo == null || contactStatusId == null)
				return false;
			ProjectStorage storage = (ProjectStorage) viewHost.getProject().getStorage();
			Integer actionId = settings.getPort();
			int today = new JulianDay().GetJulianDay();
			TriggerTemplateData data = new TriggerTemplateData(contactStatusId, actionId == null ? contactInfo.getDomainId() : actionId, today, currentTimeSeconds(), settings.getHost(),
				settings.getUser(), settings.getBody(), settings.getProtocol(), settings.getPassword(), settings.getFrom(), incrementCounter, settings.getName());
			boolean result = storage.addContactHistory(actionId, data, settings.isEnabled());
			if (result && data.getEnabled())
			{
				historyResults.AddHistoryEntryDomain(data, true);
				setHistoryRows(historyResults.GetValues());

				// The record keeps the entry's day through setAlexaRank; the status-change day
				// through setPageRank is set only for enabled settings.
				contactInfo.setAlexaRank(data.getDay());

				if (settings.isEnabled())
					contactInfo.setPageRank(today);

				if (settings.getPort() != null)
					contactInfo.setDomainId(actionId);

				if (settings.isEnabled())
				{
					int selectedRow = outputPanel.getTable().getSelectedRow();
					if (selectedRow >= 0)
					{
						LinkStatus status = (LinkStatus) statusCombo.getSelectedItem();
						DomainRow row = outputPanel.getRowAt(selectedRow);
						if (row != null && status != null)
						{
							row.contactName = status.getName();
							outputPanel.getTable().repaint();
						}
					}
				}
			}
			return result;

		}

		/**
		 * Seconds since midnight: 14:05:09 gives 60 * (60 * 14 + 5) + 9 = 50709.
		 */
		private int currentTimeSeconds()
		{
			GregorianCalendar now = new GregorianCalendar();
			int minutes = now.get(GregorianCalendar.MINUTE);
			return 60 * (60 * now.get(GregorianCalendar.HOUR_OF_DAY) + minutes) + now.get(GregorianCalendar.SECOND);
		}

		/**
		 * Splits seconds into hour, minute and second (50709 gives 14, 5 and 9), sets them on
		 * today's calendar and formats only the time.
		 */
		private String formatTimeOfDay(int seconds)
		{
			StringBuffer timeOfDay = new StringBuffer();
			int hour = seconds / 3600;
			timeOfDay.append(hour).append(":");
			int totalSeconds = seconds % 3600;
			int minute = totalSeconds / 60;
			timeOfDay.append(minute).append(":");
			int second = totalSeconds % 60;
			timeOfDay.append(second);

			GregorianCalendar cal = new GregorianCalendar();
			cal.set(GregorianCalendar.HOUR_OF_DAY, hour);
			cal.set(GregorianCalendar.MINUTE, minute);
			cal.set(GregorianCalendar.SECOND, second);
			return Application.GetDateFormatter().formatTime(cal.getTimeInMillis());
		}

		/**
		 * A new message increments the counter, clears the draft and marks contact ids out of sync
		 * so the reload shows the new status and re-applies filters.
		 */
		public void onSettingsAdded(EmailSettings settings)
		{
			sendContactEmail(settings, true);
			emailComposer.ClearDraft();
			outputPanel.invalidateContactInfo();
			outputPanel.reload();
		}

		/**
		 * A changed message is recorded without incrementing the counter and without reloading the
		 * table.
		 */
		public void onSettingsChanged(EmailSettings settings)
		{
			sendContactEmail(settings, false);
		}

		/**
		 * Moves to the next row after sending only when the application flag is on.
		 */
		public void onSettingsReset()
		{
			if (Application.GetApplicationStorage().getFlag("ContactEmail.MoveNextDomain", false))
				outputPanel.selectNextRow();

		}

		/**
		 * Ignores events this pane dispatched itself. While showing domains without contact (kind
		 * 1, type 4), a domain may just have gained a contact, so the display filter is reset to
		 * all items.
		 */
		public void NotifyContactInfoChanged(ContactInfoChangedEvent caEvent)
		{
			if (caEvent.getSource() == this)
				return;
			contactInfo = caEvent.GetObject();
			contactStatusId = contactInfo.getReferrerId();
			if (displayKind == 1 && displayType == 4)
			{
				resetDisplayFilter();
			}
		}

		class HistoryDoubleClickListener extends MouseAdapter
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				if (e.getClickCount() < 2)
					return;
				int selectedRow = historyTable.getSelectedRow();
				if (selectedRow == -1)
					return;

				HistoryTableModel model = (HistoryTableModel) historyTable.getModel();
				TriggerTemplateData history = model.GetContactHistoryEntryAt(selectedRow);
				if (history == null)
					return;

				// The details dialog is created once and reused for later double-clicks.
				if (historyDetailsDialog == null)
					historyDetailsDialog = new ContactHistoryDetailsDialog(UserInterface.GetFrame());
				historyDetailsDialog.ShowContactHistory(history);

			}

		}

		/**
		 * Compares history entries by model column: date compares day and then seconds, cc and bcc
		 * treat null as empty, and status compares names through getContactStatusName.
		 */
		class HistoryComparator extends ColumnDescriptor
		{
			@Override
			protected int compareColumn(Object obj1, Object obj2, int columnId, boolean ascending)
			{
				TriggerTemplateData history1 = (TriggerTemplateData) obj1;
				TriggerTemplateData history2 = (TriggerTemplateData) obj2;

				int result = 0;

				switch (columnId)
				{
				case 0:
					result = history1.getDay() - history2.getDay();
					if (result == 0)
					{
						result = history1.getTime() - history2.getTime();
					}
					break;
				case 1:
					result = history1.getText().compareToIgnoreCase(history2.getText());
					break;
				case 2:
					result = history1.getTitleText().compareToIgnoreCase(history2.getTitleText());
					break;
				case 3:
					String category1 = (history1.getCategory() == null ? "" : history1.getCategory());
					String category2 = (history2.getCategory() == null ? "" : history2.getCategory());
					result = category1.compareToIgnoreCase(category2);
					break;
				case 4:
					String tag1 = (history1.getTag() == null ? "" : history1.getTag());
					String tag2 = (history2.getTag() == null ? "" : history2.getTag());
					result = tag1.compareToIgnoreCase(tag2);
					break;
				case 5:
					String action1 = outputPanel.getContactStatusName(history1.getActionId());
					String action2 = outputPanel.getContactStatusName(history2.getActionId());
					result = action1.compareToIgnoreCase(action2);
					break;
				default:
					break;
				}

				return ascending ? result : -result;
			}
		}

		/**
		 * Centres header text and shows the sort arrow on the view column of the history sort
		 * column.
		 */
		class HeaderRenderer extends DefaultTableCellRenderer
		{
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
			{
				Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				JTableHeader tableHeader = table.getTableHeader();
				setHorizontalAlignment(SwingConstants.CENTER);
				setHorizontalTextPosition(SwingConstants.LEFT);
				setForeground(tableHeader.getForeground());
				setBackground(tableHeader.getBackground());
				if (column == table.convertColumnIndexToView(historyComparator.getSortColumn()))
				{
					if (historyComparator.isAscending())
						setIcon(IconSet.SORT_ASCENDING_ICON);
					else
						setIcon(IconSet.SORT_DESCENDING_ICON);
				}
				else
				{
					setIcon(null);
				}
				setBorder(UIManager.getBorder("TableHeader.cellBorder"));
				return component;
			}
		}

		/**
		 * Sorts by the clicked model column, then rebuilds the rows so the new order shows at
		 * once.
		 */
		class HistoryHeaderListener extends MouseAdapter
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				JTableHeader source = (JTableHeader) e.getSource();
				int column = source.columnAtPoint(e.getPoint());
				column = historyTable.convertColumnIndexToModel(column);
				historyComparator.setSortColumn(column);
				setHistoryRows(historyResults.GetValues());
				source.repaint();
			}
		}

		/**
		 * Saves a status chosen in the combo. It does nothing without a selected row, during a
		 * contact update or without a status; the key "-2", or a missing key, stores -1.
		 */
		class ContactStatusAction extends ActionCallback
		{
			@Override
			public void execute()
			{

				int selectedRow = outputPanel.getTable().getSelectedRow();
				if (selectedRow < 0)
					return;

				if (((Project) viewHost.getProject()).isContactInfoUpdateRunning())
					return;

				LinkStatus status = (LinkStatus) statusCombo.getSelectedItem();
				if (status == null)
					return;
				Integer statusId = status.getDescription() != null && !status.getDescription().equals("-2") ? Integer.valueOf(status.getDescription()) : Integer.valueOf(-1);

				// Without a record, a new one is created for the selected domain; an existing one
				// gets today as its status-change day.
				if (contactInfo == null)
				{
					contactInfo = new ReferrerRecord();
					contactInfo.setCategoryId(domainId);
				}
				else
				{
					contactInfo.setPageRank(new JulianDay().GetJulianDay());
				}
				contactInfo.setDomainId(statusId);
				// Deactivated during the save so the combo update in applyContactInfo cannot run
				// this action again.
				setActive(false);
				boolean result = ((ProjectStorage) DomainsView.this.getOwner().getProject().getStorage()).saveContact(contactInfo);
				setActive(true);
				applyContactInfo(result);
				// The row shows the new status name at once instead of waiting for a reload.
				outputPanel.getRowAt(selectedRow).contactName = status.getName();
				outputPanel.getTable().repaint();

				((Project) viewHost.getProject()).dispatchContactInfoChanged(new ContactInfoChangedEvent(DetailsView.this, contactInfo));
			}

		}

		/**
		 * Read-only model over a history list; all six columns are text.
		 */
		class HistoryTableModel extends DefaultTableModel
		{
			ArrayList mContactHistory;

			HistoryTableModel(ArrayList contactHistory)
			{
				mContactHistory = contactHistory;
			}

			public TriggerTemplateData GetContactHistoryEntryAt(int index)
			{
				// Returns null for a null list or an index outside it, so a stale selection yields
				// nothing.
				if (mContactHistory == null || index < 0 || mContactHistory.size() - 1 < index)
					return null;
				return (TriggerTemplateData) mContactHistory.get(index);
			}

			@Override
			public int getColumnCount()
			{
				return 6;
			}

			@Override
			public int getRowCount()
			{
				return mContactHistory == null ? 0 : mContactHistory.size();
			}

			@Override
			public Object getValueAt(int rowIndex, int columnIndex)
			{
				TriggerTemplateData history = (TriggerTemplateData) mContactHistory.get(rowIndex);
				if (history == null)
					return null;
				switch (columnIndex)
				{
				case 0:
					Date date = new JulianDay(history.getDay()).GetGregorianDate();
					// Date and time of day of the entry, formatted with the application's
					// formatter.
					return Application.GetDateFormatter().formatDate(date) + " " + formatTimeOfDay(history.getTime());
				case 1:
					return history.getText();
				case 2:
					return history.getTitleText();
				case 3:
					return history.getCategory();
				case 4:
					return history.getTag();
				case 5:
					Integer statusId = history.getActionId();
					// Status -1 shows the undecided label; any other id is looked up in the status
					// table.
					if (statusId.intValue() == -1)
						return LinkStatus.UNDECIDED_LABEL;
					return contactStatusResults.GetSecondaryKey(statusId.toString());
				default:
					return null;
				}
			}

			@Override
			public String getColumnName(int columnIndex)
			{
				switch (columnIndex)
				{
				case 0:
					return dateLabel;
				case 1:
					return senderLabel;
				case 2:
					return recipientLabel;
				case 3:
					return ccLabel;
				case 4:
					return bccLabel;
				case 5:
					return statusLabel;
				default:
					return null;
				}
			}

			@Override
			public Class getColumnClass(int columnIndex)
			{
				return String.class;
			}

			@Override
			public boolean isCellEditable(int row, int column)
			{
				return false;
			}
		}
	}

	/**
	 * One table row: the domain, its reciprocal status, contact status name, display colour and
	 * age in days. Outer code writes contactName directly to refresh the status column.
	 */
	class DomainRow
	{
		private ReferrerDomain domain;
		private ReciprocalStatus status;
		private String contactName;
		private Color color;
		private int ageDays;

		public DomainRow(ReferrerDomain domainParam, ReciprocalStatus newStatus, String contactNameParam, Color colorParam, int registeredDateParam)
		{
			this.domain = domainParam;

			// A missing status becomes code -1 with day -1, so the renderer, comparator and
			// filters can always read one.
			this.status = newStatus != null ? newStatus : new ReciprocalStatus(-1, new JulianDay(-1));

			this.contactName = contactNameParam;
			this.color = colorParam;

			computeAgeDays(registeredDateParam);
		}

		private void setColor(Color color)
		{
			this.color = color;

		}

		/**
		 * A registration day of 0 or less means unknown and gives -1. Otherwise age is today minus
		 * that day, for example 2460000 - 2459270 = 730 days.
		 */
		private void computeAgeDays(int registeredDay)
		{
			if (TODAY_JULIAN == -1)
				TODAY_JULIAN = new JulianDay(new Date()).GetJulianDay();
			if (registeredDay > 0)
				ageDays = TODAY_JULIAN - registeredDay;
			else
				ageDays = -1;
		}

		/**
		 * @return Returns the age in days, or -1 if unknown.
		 */
		public int getAgeDays()
		{
			return ageDays;
		}

		/**
		 * @return Returns the color.
		 */
		public Color getColor()
		{
			return color;
		}

		/**
		 * @return Returns the domain.
		 */
		public ReferrerDomain getDomain()
		{
			return domain;
		}

		/**
		 * @return Returns the status.
		 */
		public ReciprocalStatus getStatus()
		{
			return status;
		}

		/**
		 * @return Returns the contactName.
		 */
		public String getContactName()
		{
			return contactName;
		}

	}

	/**
	 * Row comparator for the main table. Domain, Alexa rank, reciprocal status, contact name, IP
	 * and compete rank compare ascending by value; page rank, age, visits, visitors and mozRank
	 * compare highest first. A descending sort negates the result.
	 */
	class ReferrerDomainComparator extends ColumnDescriptor
	{
		/**
		 * The index column can not be used for sorting.
		 */
		@Override
		public void setSortColumn(int columnId)
		{
			// Clicks on the index column keep the current sort.
			if (columnId == COL_INDEX)
				return;
			super.setSortColumn(columnId);
		}

		/**
		 * compare two domain rows
		 */
		@Override
		protected int compareColumn(Object obj1, Object obj2, int columnId, boolean ascending)
		{
			DomainRow referrer1 = (DomainRow) obj1;
			DomainRow referrer2 = (DomainRow) obj2;
			int result = 0;
			switch (columnId)
			{
			case COL_DOMAIN:
				result = referrer1.getDomain().GetDomain().compareToIgnoreCase(referrer2.getDomain().GetDomain());
				break;
			case COL_PAGE_RANK:
				result = referrer2.getDomain().GetRank() - referrer1.getDomain().GetRank();
				break;
			case COL_ALEXA_RANK:

				// Unknown Alexa ranks (-1) are placed after known ranks in the ascending order.
				int ka = referrer1.getDomain().GetRankInfo().GetAlexaRank();
				int kb = referrer2.getDomain().GetRankInfo().GetAlexaRank();
				if (ka == -1 && kb > -1)
				{
					result = 1;
					break;
				}
				if (kb == -1 && ka > -1)
				{
					result = -1;
					break;
				}
				result = ka - kb;
				break;
			case COL_RECIPROCAL_STATUS:
				result = referrer1.getStatus().GetStatusCode() - referrer2.getStatus().GetStatusCode();
				break;
			case COL_CONTACT_STATUS:
				result = referrer1.getContactName().compareToIgnoreCase(referrer2.getContactName());
				break;
			case COL_IP:
				result = referrer1.getDomain().GetIP().compareToIgnoreCase(referrer2.getDomain().GetIP());
				break;
			case COL_AGE:
				result = referrer2.getAgeDays() - referrer1.getAgeDays();
				break;
			case COL_COMPETE_RANK:
				result = (int) (referrer1.getDomain().GetCompeteRank() - referrer2.getDomain().GetCompeteRank());
				break;
			case COL_COMPETE_VISITS:
				result = (int) (referrer2.getDomain().GetCompeteVisits() - referrer1.getDomain().GetCompeteVisits());
				break;
			case COL_COMPETE_VISITORS:
				result = (int) (referrer2.getDomain().GetCompeteUniqueVisitors() - referrer1.getDomain().GetCompeteUniqueVisitors());
				break;
			case COL_MOZ_RANK:
				// The sign of the difference is used so fractional mozRank differences are not
				// truncated to 0 by an int cast.
				double diff = referrer2.getDomain().GetRankInfo().GetMozRank() - referrer1.getDomain().GetRankInfo().GetMozRank();
				result = diff > 0 ? +1 : diff < 0 ? -1 : 0;
				break;
			default:
				break;
			}

			return ascending ? result : -result;
		}
	}

	/**
	 * Shows a hand cursor over the reciprocal status column, where a single click opens the
	 * reciprocal details.
	 */
	class ColumnHoverCursorListener implements MouseMotionListener
	{

		public void mouseDragged(MouseEvent e)
		{
		}

		public void mouseMoved(MouseEvent e)
		{
			JTable table = (JTable) e.getSource();
			int viewColumn = table.columnAtPoint(e.getPoint());
			int id = getColumnIdAt(viewColumn);
			if (id == COL_RECIPROCAL_STATUS)
			{
				table.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			}
			else
				table.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

		}

	}

	/**
	 * Reads the shared visibleRows live, so a rebuild followed by a change event is enough to
	 * refresh the table.
	 */
	class ReportTableModel extends SelectableTableModel
	{
		public ReportTableModel(TableColumnInfo[] reportColumns)
		{
			super(reportColumns);
		}

		public int getRowCount()
		{
			if (visibleRows == null)
				return 0;
			return visibleRows.size();
		}

		@Override
		public Object GetValueAt(int row, int col)
		{
			if (visibleRows == null)
				return null;

			// The col value is compared with the column ids. A non-row object shows only its text
			// in the domain column, and the index column shows the 1-based row number.
			Object obj = visibleRows.get(row);
			DomainRow rowObj = null;

			if (obj instanceof DomainRow)
				rowObj = (DomainRow) obj;

			switch (col)
			{
			case COL_INDEX:
				return rowObj != null ? Integer.valueOf(row + 1) : null;
			case COL_DOMAIN:
				return rowObj != null ? rowObj.getDomain().GetDomain() : obj.toString();
			case COL_PAGE_RANK:
				return rowObj != null ? Integer.valueOf(rowObj.getDomain().GetRank()) : null;
			case COL_ALEXA_RANK:
				return rowObj != null ? Integer.valueOf(rowObj.getDomain().GetRankInfo().GetAlexaRank()) : null;
			case COL_RECIPROCAL_STATUS:
				return rowObj != null ? Integer.valueOf(rowObj.getStatus().GetStatusCode()) : null;
			case COL_CONTACT_STATUS:
				return rowObj != null ? rowObj.getContactName() : "";
			case COL_IP:
				return rowObj != null ? rowObj.getDomain().GetIP() : null;
			case COL_AGE:
				return rowObj != null ? Integer.valueOf(rowObj.getAgeDays()) : null;
			case COL_COMPETE_RANK:
				return rowObj != null ? Long.valueOf(rowObj.getDomain().GetCompeteRank()) : null;
			case COL_COMPETE_VISITS:
				return rowObj != null ? Long.valueOf(rowObj.getDomain().GetCompeteVisits()) : null;
			case COL_COMPETE_VISITORS:
				return rowObj != null ? Long.valueOf(rowObj.getDomain().GetCompeteUniqueVisitors()) : null;
			case COL_MOZ_RANK:
				return rowObj != null ? Double.valueOf(rowObj.getDomain().GetRankInfo().GetMozRank()) : null;
			default:
				return null;
			}
		}
	}

	/**
	 * Cell renderer for every column class of the main table; it returns null before the host has
	 * loaded or for a null value.
	 */
	class TableRenderer extends JLabel implements TableCellRenderer
	{
		private Font mNormalFont;
		private Font mBoldFont;
		private RankChangePanel mRankChangePanel;
		private Hashtable mDays;

		public TableRenderer()
		{
			mNormalFont = getFont();
			mBoldFont = new Font(mNormalFont.getName(), Font.BOLD, mNormalFont.getSize());
			mRankChangePanel = new RankChangePanel();
			setOpaque(true);
			setBackground(Color.white);
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			if (!outputPanel.getHost().isLoaded())
				return null;
			if (value == null)
				return null;

			DomainRow domainRow = outputPanel.getRowAt(row);
			// Row colour comes from the domain's category; the domain cell uses it when not
			// selected, and a null colour makes the text bold.
			Color color = domainRow.getColor();

			column = table.convertColumnIndexToModel(column);
			if (!isSelected)
			{
				setForeground(table.getForeground());
				setBackground(ReportRenderer.getRowBackground(row, table.getBackground()));
			}
			else
			{
				setForeground(table.getSelectionForeground());
				setBackground(table.getSelectionBackground());
			}

			setText(value.toString());
			setToolTipText(null);
			switch (getColumnIdAt(column))
			{
			case COL_INDEX:
				setHorizontalAlignment(SwingConstants.RIGHT);
				setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));
				break;
			case COL_DOMAIN:
				setHorizontalAlignment(SwingConstants.LEFT);
				setToolTipText(getText());
				if (color != null && !isSelected)
					setForeground(color);
				if (color == null && !isSelected)
					setFont(mBoldFont);
				else
					setFont(mNormalFont);
				break;
			// Returns a separate panel showing the rank, a change arrow and the size of the
			// change, with a tooltip giving the date of the previous rank; -1 shows N/A.
			case COL_PAGE_RANK:
			{
				Color foreground = table.getForeground();
				Color background = ReportRenderer.getRowBackground(row, table.getBackground());

				Integer intVal = (Integer) value;

				if (intVal.intValue() == -1)
					setText(StatusFlags.NOT_APPLICABLE);

				setHorizontalAlignment(SwingConstants.CENTER);
				if (!isSelected)
				{
					// In rank colour mode the cell background takes the rank colour when an
					// inverted foreground exists; otherwise only the text takes the rank colour.
					if (Application.GetRankColorMode() && intVal.intValue() != -1)
					{
						Color rankBackground = Application.GetColorForPR(intVal);
						Color invertFore = Application.GetInvertedRankColor(intVal);
						if (invertFore != null)
						{
							foreground = invertFore;
							background = rankBackground;
						}
					}
					else
					{
						foreground = Application.GetColorForPR(intVal);
					}
				}
				mRankChangePanel.SetChange(null, null);
				mRankChangePanel.SetClearFont();
				if (isSelected)
				{
					mRankChangePanel.setTextColor(table.getSelectionForeground());
					mRankChangePanel.SetBackgroundColor(table.getSelectionBackground());
				}
				else
				{
					mRankChangePanel.SetBackgroundColor(background);
					mRankChangePanel.setTextColor(foreground);
				}
				mRankChangePanel.SetPosition(domainRow.getDomain().GetRank());
				int lastChangeDate = domainRow.getDomain().GetDateOfPreviousRank();
				String tooltip = null;
				ImageIcon changeIcon = IconSet.getRankChangeIcon(domainRow.getDomain().GetRank(), domainRow.getDomain().GetPreviousRank());
				if (changeIcon != null)
				{
					mRankChangePanel.SetChange(changeIcon, Integer.toString(Math.abs(domainRow.getDomain().GetRank() - domainRow.getDomain().GetPreviousRank())));
					StringBuffer tooltipText = new StringBuffer(ReferrersReport.LAST_CHANGE_DATE_LABEL);
					tooltipText.append(" ");
					tooltipText.append(Application.ISODateFormat.format(new JulianDay(lastChangeDate).GetGregorianDate()));
					tooltip = tooltipText.toString();
				}
				mRankChangePanel.SetToolTip(tooltip);
				setToolTipText(tooltip);
				return mRankChangePanel;
			}
			case COL_ALEXA_RANK:
			{
				Integer alexaRank = (Integer) value;
				if (alexaRank.intValue() == -1)
					setText(StatusFlags.NOT_APPLICABLE);
				else
					setText(alexaRank.toString());
				setHorizontalAlignment(SwingConstants.RIGHT);
				break;
			}
			case COL_RECIPROCAL_STATUS:
			{
				ReciprocalStatus status = domainRow.getStatus();
				int date = status.GetLastUpdated().GetJulianDay();
				String lastUpdate;
				if (date != -1 && date != 0)
					lastUpdate = GetFormatedDay(date);
				else
					lastUpdate = Message.Arg(Application.GetResourceBundle(), "never");
				// The tooltip gives the last reciprocal check date, or "never" for -1 and 0.
				setToolTipText(Message.Arg(Application.GetResourceBundle(), "last.date.reciprocal", lastUpdate));
				setText(status.GetStatusString());
				setHorizontalAlignment(SwingConstants.CENTER);
				break;
			}
			case COL_CONTACT_STATUS:
			{
				String contactStatus = (String) value;

				if (contactStatus == StatusFlags.NOT_APPLICABLE)
				{
					setText(null);
					setToolTipText(null);
				}

				// An empty contact status shows N/A, other text is shown with itself as tooltip.
				if (contactStatus.length() > 0)
				{
					setText(contactStatus);
					setToolTipText(contactStatus);
				}
				else
				{
					setText(StatusFlags.NOT_APPLICABLE);
					setToolTipText(null);
				}
				setHorizontalAlignment(SwingConstants.LEFT);
				break;
			}
			case COL_IP:
			{
				String ip = (String) value;
				// An IP of "-1" means unknown.
				if (ip.equals("-1"))
					ip = ReferrersReport.NA_LABEL;
				setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 3));
				setText(ip);
				setHorizontalAlignment(SwingConstants.RIGHT);
				break;
			}
			case COL_AGE:
			{
				Integer regDay = (Integer) value;
				setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 3));
				setHorizontalAlignment(SwingConstants.CENTER);

				setText(formatAge(regDay));

				break;
			}
			case COL_COMPETE_RANK:
			case COL_COMPETE_VISITS:
			case COL_COMPETE_VISITORS:
			{
				Long compVal = (Long) value;
				setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 3));

				setHorizontalAlignment(SwingConstants.CENTER);
				if (compVal.longValue() == -1L)
					setText(StatusFlags.NOT_APPLICABLE);
				else
					setText(Long.toString(compVal.longValue()));
				break;
			}
			case COL_MOZ_RANK:
			{
				Double mozRV = (Double) value;

				setHorizontalAlignment(SwingConstants.CENTER);
				// MozRank of 0 or less shows N/A, otherwise two decimals: 4.567 becomes "4.57".
				if (mozRV <= 0.0)
					setText(StatusFlags.NOT_APPLICABLE);
				else
					setText(TWO_DECIMAL_FORMAT.format(mozRV.doubleValue()));
				break;
			}
			default:
				break;
			}
			return this;
		}

		/**
		 * Caches formatted dates by Julian day, since the renderer runs for every painted cell.
		 */
		public String GetFormatedDay(Integer day)
		{
			if (mDays == null)
			{
				mDays = new Hashtable();
			}

			String lastUpdate = (String) mDays.get(day);
			if (lastUpdate == null)
			{
				lastUpdate = Application.ISODateFormat.format(new JulianDay(day.intValue()).GetGregorianDate());

				mDays.put(day, lastUpdate);
			}

			return lastUpdate;
		}

	}

	/**
	 * Orders rows by database domain id.
	 */
	class DomainIdComparator implements Comparator
	{

		/**
		 * Compares two domain row objects using the domain database identifiers
		 */
		public int compare(Object obj1, Object obj2)
		{

			DomainRow domainRef1 = (DomainRow) obj1;
			DomainRow domainRef2 = (DomainRow) obj2;

			return domainRef1.getDomain().GetID().compareTo(domainRef2.getDomain().GetID());
		}

	}

	/**
	 * Note panel in the details tab: a read-only text area, an edit button opening a modal editor
	 * and a clear button that saves an empty note after confirmation.
	 */
	class CustomNotePanel extends JPanel
	{

		private ReferrerRecord mContactInfo;
		private JTextArea mTextArea;
		private JButton mEdit;
		private JButton mClear;

		public CustomNotePanel()
		{
			super(new BorderLayout(3, 3));
			setBorder(BorderFactory.createTitledBorder(Message.Arg(Application.GetResourceBundle(), "custom.note")));
			BuildPanel();
		}

		/**
		 * Ignores a null value or a missing record. Otherwise it saves, re-shows and dispatches an
		 * event with detailsView as source, like a date edit.
		 */
		private void Update(String value, ActionListener source)
		{
			if (detailsView.getContactInfo() == null || value == null)
				return;
			detailsView.getContactInfo().setNote(value);
			boolean result = ((ProjectStorage) DomainsView.this.getOwner().getProject().getStorage()).saveContact(detailsView.getContactInfo());
			detailsView.applyContactInfo(result);
			detailsView.showContactInfo(detailsView.getContactInfo());
			((Project) viewHost.getProject()).dispatchContactInfoChanged(new ContactInfoChangedEvent(detailsView, detailsView.getContactInfo()));

		}

		private void BuildPanel()
		{
			mTextArea = new JTextArea();
			mTextArea.setEditable(false);
			mEdit = new JButton(Message.Arg(Application.GetResourceBundle(), "button.edit"));
			mEdit.addActionListener(new EditCustomNoteAction());
			mClear = new JButton(Message.Arg(Application.GetResourceBundle(), "button.note.clear"));
			mClear.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// Anything but confirmation leaves the note unchanged.
					if (JOptionPane.showConfirmDialog(UserInterface.GetFrame(), Message.Arg(Application.GetResourceBundle(), "clear.note.confirm"), Message.Arg(
						Application.GetResourceBundle(), "warning"), JOptionPane.YES_NO_OPTION) != JOptionPane.OK_OPTION)
						return;
					Update("", this);
				}

			});
			add(new JScrollPane(mTextArea), BorderLayout.CENTER);
			JPanel buttonPanel = new JPanel(new BorderLayout());
			buttonPanel.add(mEdit, BorderLayout.WEST);
			buttonPanel.add(mClear, BorderLayout.EAST);
			add(buttonPanel, BorderLayout.SOUTH);

		}

		/**
		 * A null record clears the text area.
		 */
		public void SetContactInfo(ReferrerRecord contactInfo)
		{
			mContactInfo = contactInfo;
			if (mContactInfo == null)
			{
				mTextArea.setText("");
				mTextArea.setCaretPosition(0);
			}
			else
				mTextArea.setText(mContactInfo.getNote());
		}

		/**
		 * Modal note editor; the constructor blocks in setVisible(true) until closed, so GetValue
		 * afterwards returns the text for OK and null for cancel or escape.
		 */
		class InputDialog extends EscapeDialog
		{
			private String mValue;
			private JTextArea mText;
			private JButton ok;
			private JButton cancel;

			public InputDialog(String value)
			{
				super(UserInterface.GetFrame(), Message.Arg(Application.GetResourceBundle(), "custom.note"), true);

				JPanel contentPanel = (JPanel) getContentPane();
				contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
				getContentPane().setLayout(new BorderLayout());
				JPanel buttonPanel = new JPanel(new FlowLayout());
				mText = new JTextArea();
				mText.setText(value);
				mText.setCaretPosition(0);
				ok = new JButton(UserInterface.OK_TEXT);
				cancel = new JButton(UserInterface.CANCEL_TEXT);
				ok.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent evt)
					{
						InputDialog.this.mValue = InputDialog.this.mText.getText();
						InputDialog.this.setVisible(false);

					}

				});
				cancel.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent evt)
					{
						InputDialog.this.mValue = null;
						InputDialog.this.setVisible(false);
					}
				});

				buttonPanel.add(ok);
				buttonPanel.add(cancel);
				JPanel mainPanel = new JPanel(new BorderLayout(3, 3));
				mainPanel.add(new JScrollPane(mText), BorderLayout.CENTER);
				mainPanel.add(new JLabel(Message.Arg(Application.GetResourceBundle(), "custom.note")), BorderLayout.NORTH);
				contentPanel.add(mainPanel, BorderLayout.CENTER);
				contentPanel.add(buttonPanel, BorderLayout.SOUTH);
				setSize(300, 300);
				setLocationRelativeTo(UserInterface.GetFrame());
				setVisible(true);
			}

			/**
			 * @return Returns the value.
			 */
			public String GetValue()
			{
				return mValue;
			}

		}

		/**
		 * Edits are blocked during a contact update and without a record; a cancelled dialog
		 * changes nothing.
		 */
		class EditCustomNoteAction extends AbstractAction
		{
			public void actionPerformed(ActionEvent evt)
			{
				if (((Project) viewHost.getProject()).isContactInfoUpdateRunning())
					return;
				if (mContactInfo == null)
					return;
				String notes = new InputDialog(mContactInfo.getNote()).GetValue();
				if (notes == null)
					return;
				mContactInfo.setNote(notes);
				Update(notes, this);
			}
		}

	}

	/**
	 * Marks the domains of all selected rows as ignored or not, skipping ids already handled, and
	 * commits once at the end.
	 */
	class IgnoreLinksFromDomain extends AbstractAction
	{
		boolean mIgnore;

		public IgnoreLinksFromDomain(boolean ignore)
		{
			putValue("Name", ignore ? Message.Arg(Application.GetResourceBundle(), "ignore.links") : Message.Arg(Application.GetResourceBundle(), "do.not.ignore.links"));
			this.mIgnore = ignore;
		}

		public void actionPerformed(ActionEvent e)
		{
			int[] selectedRows = outputPanel.getTable().getSelectedRows();
			HashSet processedIds = new HashSet();
			if (selectedRows != null && selectedRows.length > 0)
			{
				Project project = (Project) DomainsView.this.getOwner().getProject();
				for (int i = 0; i < selectedRows.length; i++)
				{
					if (processedIds.add(outputPanel.getRowAt(selectedRows[i]).getDomain().GetID()))
						project.getDatabase().setDomainIgnored(outputPanel.getRowAt(selectedRows[i]).getDomain().GetID(), mIgnore);
				}
				project.getDatabase().commit();
			}
		}
	}

	/**
	 * Date filter on contact dates. Its selection is always copied to the view, but data is
	 * requested only when enabled; contactIds are marked out of sync because the date range is
	 * part of the contact query.
	 */
	class ContactDateFilter extends DateFilter
	{
		private boolean mEnabled = true;

		ContactDateFilter()
		{
			super(true);
		}

		public void Enable()
		{
			mEnabled = true;
		}

		public void Disable()
		{
			mEnabled = false;
		}

		@Override
		public void RefreshAfterFilterSelection()
		{
			DomainsView.this.dateSelectionType = GetSelectionType();
			DomainsView.this.dateRangeOffset = GetSelectedDateRangeOffset();
			if (mEnabled)
			{
				DomainsView.this.outputPanel.contactIds.SetInSync(false);
				DomainsView.this.viewHost.requestData(DomainsView.this.outputPanel);
			}
		}
	}

	/**
	 * Any rank-change filter change requests a full data load; doRebuildRows applies the selection
	 * through the static Matches check.
	 */
	class ReferrerRankChangeFilter extends RankChangeFilter
	{
		@Override
		public void FilterData()
		{
			DomainsView.this.viewHost.requestData(DomainsView.this.outputPanel);
		}
	}

	/**
	 * Rank filter whose refresh is suppressed while loadTableSettings restores the saved index.
	 */
	class ReferrerFilter extends ReferrerRankFilter
	{
		private boolean mEnabled = true;

		ReferrerFilter()
		{
			super(true);
		}

		public void Enable()
		{
			mEnabled = true;
		}

		public void Disable()
		{
			mEnabled = false;
		}

		@Override
		public void RefreshAfterFilterSelection()
		{
			if (mEnabled)
				DomainsView.this.viewHost.requestData(DomainsView.this.outputPanel);
		}
	}

	/**
	 * Maps the display combo selection to a filter kind (0 all, 1 contact, 2 reciprocal) and a filter type.
	 */
	class DisplayFilterListener implements ActionListener
	{
		/**
		 * Maps the combo index to kind and type, so indexes 1 and 6 share type 1 but differ in
		 * kind. The switch must stay in step with the item order in initDisplayFilter.
		 */
		public void actionPerformed(ActionEvent e)
		{
			int kind = 0;
			int type = 0;
			int selectedIndex = displayFilter.getSelectedIndex();
			switch (selectedIndex)
			{
			case 0:
				type = 0;
				kind = 0;
				break;
			case 1:
				type = 1;
				kind = 1;
				break;
			case 2:
				type = 2;
				kind = 1;
				break;
			case 3:
				type = 3;
				kind = 1;
				break;
			case 4:
				type = 4;
				kind = 1;
				break;
			case 5:
				type = 3;
				kind = 2;
				break;
			case 6:
				type = 1;
				kind = 2;
				break;
			case 7:
				type = 2;
				kind = 2;
				break;
			case 8:
				type = 0;
				kind = 2;
				break;
			case 9:
				type = 5;
				kind = 1;
				break;
			default:
				break;
			}
			// New data is requested only when the index changed, kind 1 is involved before or
			// after, and kind or type differ, because the contact query uses displayType only for
			// kind 1. Going from index 5 to 6 only re-filters; going from 0 to 1 reloads.
			boolean dataRequested = false;
			if (displayFilterIndex != selectedIndex)
			{
				displayFilterIndex = selectedIndex;
				boolean needsReload = displayKind == 1 || kind == 1;
				boolean changed = displayType != type || displayKind != kind;
				displayType = type;
				displayKind = kind;
				if (needsReload && changed && outputPanel != null && outputPanel.isActive())
				{
					if (outputPanel.contactIds != null)
						outputPanel.contactIds.SetInSync(false);
					dataRequested = true;
					DomainsView.this.getOwner().requestData(outputPanel);
				}
			}
			if (!dataRequested)
				outputPanel.applyFilters();
		}
	}

	/**
	 * Clears the host tree's selection.
	 */
	class SelectAllAction extends AbstractAction
	{
		public SelectAllAction()
		{
			putValue("SmallIcon", IconSet.SELECT_ALL_ICON);
			putValue("ShortDescription", Message.Arg(Application.GetResourceBundle(), "select.all"));
		}

		public void actionPerformed(ActionEvent e)
		{
			outputHost.getTree().clearSelection();
		}
	}

	/**
	 * Maps the widget's criteria to the shared filter fields: 0 domain, 1 email and 2 name;
	 * anything else becomes -1.
	 */
	class FilterComponent extends ExtendedFilterPane
	{
		public FilterComponent()
		{
			super(Application.GetResourceBundle());
		}

		@Override
		public void FilterData()
		{
			switch (DomainsView.this.filterComponent.GetSelectedCriteria())
			{
			case 0:
				DomainsView.this.criteriaType = 0;
				break;
			case 1:
				DomainsView.this.criteriaType = 1;
				break;
			case 2:
				DomainsView.this.criteriaType = 2;
				break;
			default:
				DomainsView.this.criteriaType = -1;
				break;
			}
			switch (DomainsView.this.filterComponent.GetSelectedSubCriteria())
			{
			case 0:
				DomainsView.this.subCriteriaType = 0;
				break;
			case 1:
				DomainsView.this.subCriteriaType = 1;
				break;
			case 2:
				DomainsView.this.subCriteriaType = 2;
				break;
			case 3:
				// regular expressions are only supported for the domain criteria
				if (DomainsView.this.criteriaType == 0)
				{
					DomainsView.this.subCriteriaType = 3;
					break;
				}
				DomainsView.this.subCriteriaType = -1;
				break;
			default:
				DomainsView.this.subCriteriaType = -1;
				break;
			}
			DomainsView.this.filterText = DomainsView.this.filterComponent.GetFilterText().trim();
			// Domain text is filtered over the loaded rows; email and name filters belong to the
			// contact query, so contactIds are marked out of sync and data requested, only while
			// the view is active.
			if (DomainsView.this.criteriaType == 0)
			{
				DomainsView.this.outputPanel.applyFilters();
			}
			else if (DomainsView.this.outputPanel != null && DomainsView.this.outputPanel.isActive())
			{
				if (DomainsView.this.outputPanel.contactIds != null)
					DomainsView.this.outputPanel.contactIds.SetInSync(false);
				DomainsView.this.getOwner().requestData(DomainsView.this.outputPanel);
			}
		}
	}

	/**
	 * Popup menu and clicks for the main table; actions are created on first use and reused.
	 */
	class TableMouseListener extends MouseAdapter
	{
		private UpdateContactAction updateContactAction;
		private UpdateReciprocal updateReciprocal;
		private CopyLinkAddress copyLinkAddress;
		private ShowReciprocalDetails showDetailsAction;

		public JMenu createUpdateMenu()
		{
			JMenu menu = new JMenu(Message.Arg(Application.GetResourceBundle(), "update.menu"));
			UserInterface.configureMenuMargin(menu);
			JMenu selectionMenu = new JMenu(Message.Arg(Application.GetResourceBundle(), "sel"));
			UserInterface.configureMenuMargin(selectionMenu);
			menu.add(selectionMenu);
			return menu;
		}

		@Override
		public void mousePressed(MouseEvent e)
		{
			showPopup(e);
		}

		@Override
		public void mouseReleased(MouseEvent e)
		{
			showPopup(e);
		}

		/**
		 * isPopupTrigger is checked on both press and release because the trigger event differs
		 * between platforms. The clicked row becomes the selection unless several rows are
		 * selected.
		 */
		private void showPopup(MouseEvent e)
		{
			if (!e.isPopupTrigger())
				return;
			outputPanel.selectRowAtPopup(e);
			JPopupMenu menu = new JPopupMenu();
			if (outputPanel.getTable().getSelectedRow() != -1)
			{
				if (updateContactAction == null)
					updateContactAction = new UpdateContactAction();
				if (updateReciprocal == null)
					updateReciprocal = new UpdateReciprocal(false);
				if (copyLinkAddress == null)
					copyLinkAddress = new CopyLinkAddress();
				if (showDetailsAction == null)
					showDetailsAction = new ShowReciprocalDetails();
				updateReciprocal.setEnabled(viewHost.hasTargetDomains());
				updateContactAction.setEnabled(!((Project) viewHost.getProject()).isContactInfoUpdateRunning());
				menu.add(updateContactAction);
				menu.add(updateReciprocal);
				String[] targets = viewHost.getSelectedTargets();
				// Reciprocal details need exactly one selected target and a selected domain.
				if (targets != null && targets.length == 1 && outputPanel.getSelectedDomainName() != null)
					menu.add(showDetailsAction);
				menu.addSeparator();
				menu.add(new ReciprocalRelationCreator());
				menu.add(new DomainQualityAnalysis());
				menu.addSeparator();
				menu.add(createCategoryMenu());
				menu.addSeparator();
				menu.add(createContactStatusMenu());
				menu.addSeparator();
				menu.add(Message.Arg(AbstractApplication.GetResourceBundle(), "kw.export")).addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent evt)
					{
						// Export runs only for a registered project.
						if (DomainsView.this.getOwner().getProject().checkRegistered(true))
							exportToCsv();
					}
				});
				menu.addSeparator();
				menu.add(copyLinkAddress);
				menu.add(new IgnoreLinksFromDomain(true));
				menu.addSeparator();
				URLUtils.addUrlMenu(menu, new UrlOpener(Application.GetResourceBundle()), Application.GetResourceBundle(), new URLUtils.UrlProvider()
				{
					public String getUrl()
					{
						return outputPanel.getSelectedDomainName();
					}
				});
			}
			menu.addSeparator();
			menu.add(UserInterface.createCopyMenuItem(outputPanel.getTable()));
			// The copy item is always added, so the menu always has entries.
			if (menu.getComponentCount() > 0)
				menu.show(outputPanel.getTable(), e.getPoint().x, e.getPoint().y);
		}

		@Override
		public void mouseClicked(MouseEvent e)
		{
			if (e.getClickCount() < 2)
			{
				int column = ((JTable) e.getSource()).columnAtPoint(e.getPoint());
				if (getColumnIdAt(column) != COL_RECIPROCAL_STATUS)
					return;
				if (e.getButton() == MouseEvent.BUTTON1)
					showReciprocalDetails();
			}
			else
			{
				int selectedRow = outputPanel.getTable().getSelectedRow();
				if (selectedRow == -1)
					return;
				String url = outputPanel.getDomainNameAt(selectedRow);
				if (url != null && url.indexOf("://") == -1)
					url = "http://" + url;
				new UrlOpener(Application.GetResourceBundle()).openUrl(url);
			}
		}
	}

	class CopyLinkAddress extends AbstractAction
	{
		public CopyLinkAddress()
		{
			putValue("Name", Message.Arg(Application.GetResourceBundle(), "copy.link"));
		}

		public void actionPerformed(ActionEvent e)
		{
			ClipboardUtil.copy(outputPanel.getSelectedDomainName());
		}
	}

	/**
	 * Data source and owner of the main table. reset loads contact statuses and contact ids,
	 * refresh loads the rest and builds allRows, and doRebuildRows filters and sorts them into
	 * visibleRows; it also listens to category and input changes.
	 */
	class OutputPanel extends OutputPanelBase implements CategoryChangeListener, InputListener
	{
		/**
		 * Every row from the last refresh; replaced, never edited in place, under ROWS_LOCK.
		 */
		private Vector allRows;
		private JTable table;
		private CustomScrollPane scrollPane;
		private JPanel contentPanel;
		private ReferrerDomainComparator comparator;
		/**
		 * Contact data per domain id: secondary key is the contact id (-1 for none) and the value
		 * is the status id. Filled by reset and marked out of sync whenever contact filters
		 * change.
		 */
		private IDResultSet contactIds;
		private static final String DESCRIPTION = "Referrers OutputPanel";
		/**
		 * While false, doRebuildRows does nothing, letting several filter widgets change before
		 * one rebuild.
		 */
		private boolean filteringEnabled = true;
		private ReciprocalStatusResultSet reciprocalResults;
		private InputData input;
		private SummaryInfo summaryInfo;

		/**
		 * Creates reportColumns before the model that reads them, and registers detailsView so
		 * selections reach the details pane.
		 */
		public OutputPanel(DataViewHost host)
		{
			super(host);
			reportColumns = createColumns();
			table = new JTable(new ReportTableModel(reportColumns));
			AbstractUserInterface.applyStyle(table);
			table.getTableHeader().setReorderingAllowed(false);
			table.setIntercellSpacing(new Dimension(0, 1));
			table.setShowGrid(false);
			table.getSelectionModel().addListSelectionListener(detailsView);
			visibleRows = new Vector();
			allRows = new Vector();
			comparator = new ReferrerDomainComparator();
			summaryInfo = new SummaryInfo();
		}

		/**
		 * Both calls are needed: repaint redraws the changed cells, revalidate updates the layout.
		 */
		private void repaintTable()
		{
			if (table != null)
			{
				table.repaint();
				table.revalidate();
			}
		}

		public int getSelectedRowIndex()
		{
			return table.getSelectedRow();
		}

		/**
		 * With rows but no selection the first row is selected; otherwise the lead row is cleared
		 * and selected again so listeners reload it. Both cases ask detailsView for the composer
		 * tab.
		 */
		public void restoreSelection()
		{
			if (table != null && table.getRowCount() > 0 && table.getSelectedRowCount() == 0)
			{
				if (detailsView != null)
					detailsView.setCurrentTab(1);
				table.getSelectionModel().addSelectionInterval(0, 0);
			}
			else if (table != null && table.getRowCount() > 0)
			{
				int selectedRow = table.getSelectedRow();
				table.clearSelection();
				if (detailsView != null)
					detailsView.setCurrentTab(1);
				table.getSelectionModel().addSelectionInterval(selectedRow, selectedRow);
			}
		}

		/**
		 * Collects the domains of the lead or all selected rows and asks the project to update
		 * their contact information. In the "without contact" display the filter is reset, since
		 * those rows may gain contacts; otherwise details are reloaded.
		 */
		public void updateContactInfo(boolean onlyLeadRow)
		{
			int[] rows = onlyLeadRow ? new int[] { table.getSelectedRow() } : table.getSelectedRows();
			if (rows != null && rows.length > 0)
			{
				ArrayList domains = new ArrayList();
				for (int i = 0; i < rows.length; i++)
					domains.add(getRowAt(rows[i]).getDomain());
				if (displayKind == 1 && displayType == 4)
					resetDisplayFilter();
				else
					getHost().requestData(detailsView);
				((Project) viewHost.getProject()).updateContactInfo(domains, contactIds);
			}
		}

		/**
		 * Sets the given status on the domains of all selected rows, refreshing the display the
		 * same way as updateContactInfo.
		 */
		public void updateContactStatus(int statusId)
		{
			int[] selectedRows = table.getSelectedRows();
			if (selectedRows != null && selectedRows.length > 0)
			{
				ArrayList domains = new ArrayList();
				for (int i = 0; i < selectedRows.length; i++)
					domains.add(getRowAt(selectedRows[i]).getDomain());
				if (displayKind == 1 && displayType == 4)
					resetDisplayFilter();
				else
					getHost().requestData(detailsView);
				((Project) viewHost.getProject()).setContactStatus(domains, contactIds, statusId);
			}
		}

		/**
		 * Empties the rows under the lock and re-filters so the table shows no data.
		 */
		public void clearRows()
		{
			synchronized (ROWS_LOCK)
			{
				allRows = new Vector();
			}
			applyFilters();
		}

		/**
		 * Current widths and column choices are saved before the new selection replaces them; the
		 * dialog returns items in reportColumns order. Widths are applied by column id, then the
		 * stored domain is reselected.
		 */
		public void selectColumns()
		{
			ColumnItem[] items = new SelectColumns(UserInterface.GetFrame(), Message.Arg(Application.GetResourceBundle(), "selectcolumns.title"), reportColumns).Show();
			if (items == null)
				return;
			saveColumnSettings();
			for (int i = 0; i < reportColumns.length; i++)
				reportColumns[i] = (TableColumnInfo) items[i];
			int[] widths = loadColumnWidths();
			ReportTableModel model = new ReportTableModel(reportColumns);
			table.setModel(model);
			for (int i = 0; i < table.getColumnCount(); i++)
			{
				int columnId = getColumnIdAt(i);
				table.getColumnModel().getColumn(i).setPreferredWidth(widths[columnId]);
				table.getColumnModel().getColumn(i).setWidth(widths[columnId]);
			}
			outputPanel.selectStoredDomain();
		}

		private JTable getTable()
		{
			return table;
		}

		/**
		 * These accessors return null for a missing vector or a row outside visibleRows, so a
		 * stale table index yields nothing.
		 */
		String getSelectedDomainName()
		{
			int selectedRow = table.getSelectedRow();
			return visibleRows != null && selectedRow >= 0 && selectedRow <= visibleRows.size() - 1 ? ((DomainRow) visibleRows.get(selectedRow)).getDomain().GetDomain() : null;
		}

		DomainRow getSelectedDomainRow()
		{
			int selectedRow = table.getSelectedRow();
			return visibleRows != null && selectedRow >= 0 && selectedRow <= visibleRows.size() - 1 ? (DomainRow) visibleRows.get(selectedRow) : null;
		}

		/**
		 * Returns null when nothing is selected, so callers can return early.
		 */
		Vector getSelectedDomainRows()
		{
			int[] selectedRows = table.getSelectedRows();
			if (selectedRows != null && selectedRows.length != 0)
			{
				Vector rows = new Vector();
				for (int row : selectedRows)
					rows.add((DomainRow) visibleRows.get(row));
				return rows;
			}
			return null;
		}

		String getDomainNameAt(int row)
		{
			return visibleRows != null && row >= 0 && row <= visibleRows.size() - 1 ? ((DomainRow) visibleRows.get(row)).getDomain().GetDomain() : null;
		}

		DomainRow getRowAt(int row)
		{
			return visibleRows != null && row >= 0 && row <= visibleRows.size() - 1 ? (DomainRow) visibleRows.get(row) : null;
		}

		/**
		 * The contact id for a domain, or null when it has none.
		 */
		Integer getContactStatusId(Integer domainId)
		{
			return (Integer) contactIds.GetSecondaryKey(domainId);
		}

		public void selectRowAtPopup(MouseEvent e)
		{
			// With several rows selected the popup keeps the selection; otherwise the clicked row
			// is selected, silently clearing the old one first.
			if (getTable().getSelectedRowCount() <= 1 && e.isPopupTrigger())
			{
				Point point = e.getPoint();
				int rowAtPoint = getTable().rowAtPoint(point);
				if (rowAtPoint < 0)
					return;
				if (table.getSelectedRow() == rowAtPoint)
					return;
				listenToSelection = false;
				getTable().clearSelection();
				listenToSelection = true;
				getTable().getSelectionModel().addSelectionInterval(rowAtPoint, rowAtPoint);
			}
		}

		/**
		 * Selects the domains matching the text: 0 prefix, 1 substring, 2 regular expression.
		 */
		public void findDomain(String text, int mode)
		{
			// The selection is cleared silently, every match is added and the view scrolls to the
			// first; an invalid expression in mode 2 matches nothing.
			if (visibleRows == null || visibleRows.size() == 0)
				return;
			if (mode == 0 && text.indexOf("://") == -1)
				text = "http://" + text;
			listenToSelection = false;
			table.getSelectionModel().clearSelection();
			listenToSelection = true;
			boolean scrolled = false;
			for (int i = 0; i < visibleRows.size(); i++)
			{
				DomainRow row = (DomainRow) visibleRows.get(i);
				if (row == null)
				{
					AbstractApplication.Log(Level.INFO, "Found null ReferrerDomainObject");
					continue;
				}
				boolean matches = false;
				switch (mode)
				{
				case 0:
					if (mode == 0 && text.indexOf("://") == -1)
						text = "http://" + text;
					matches = row.getDomain().GetDomain().startsWith(text);
					break;
				case 1:
					matches = row.getDomain().GetDomain().indexOf(text) != -1;
					break;
				case 2:
					try
					{
						matches = row.getDomain().GetDomain().matches(text);
					}
					catch (Exception e1)
					{
						matches = false;
					}
					break;
				default:
					break;
				}
				if (matches)
				{
					table.getSelectionModel().addSelectionInterval(i, i);
					if (!scrolled)
					{
						Rectangle cellRect = table.getCellRect(i, 0, true);
						if (cellRect != null)
							table.scrollRectToVisible(cellRect);
						scrolled = true;
					}
				}
			}
		}

		/**
		 * Selects exactly the rows that were not selected and scrolls to the first of them;
		 * nothing happens with an empty table.
		 */
		public void invertSelection()
		{
			if (visibleRows == null || visibleRows.size() == 0)
				return;
			int[] selectedRows = table.getSelectedRows();
			HashSet selected = new HashSet();
			for (int i = 0; i < selectedRows.length; i++)
				selected.add(selectedRows[i]);
			listenToSelection = false;
			table.getSelectionModel().clearSelection();
			listenToSelection = true;
			boolean scrolled = false;
			for (int i = 0; i < visibleRows.size(); i++)
			{
				if (!selected.contains(i))
				{
					table.getSelectionModel().addSelectionInterval(i, i);
					if (!scrolled)
					{
						Rectangle cellRect = table.getCellRect(i, 0, true);
						table.scrollRectToVisible(cellRect);
						scrolled = true;
					}
				}
			}
		}

		int getRowCount()
		{
			return visibleRows == null ? 0 : visibleRows.size();
		}

		/**
		 * Passes the current input to the output host before requesting data, so the load uses it.
		 */
		public void reload()
		{
			outputHost.setInput(input);
			viewHost.requestData(this);
		}

		@Override
		public String getName()
		{
			return SqlStatements.selectReferrerDomains(false, true);
		}

		@Override
		public String getDescription()
		{
			return DESCRIPTION;
		}

		/**
		 * Marks result sets out of sync by event type: null or ALL marks everything, reciprocal
		 * events mark reciprocal statuses, contact events mark contact ids, statuses and creation
		 * dates, and category events also flag the category filter. Sets are read again on the
		 * next data request.
		 */
		public void handleEvent(DataListener event)
		{
			boolean refreshAll = event == null || event.isOfType(ProjectEventTypes.ALL);
			ProjectStorage storage = (ProjectStorage) viewHost.getProject().getStorage();
			if (refreshAll)
			{
				storage.setContactStatusInSync(false);
				storage.setContactIdsInSync(false);
				if (reciprocalResults != null && (refreshAll || event.isOfType(ProjectEventTypes.RECIPROCAL_STATUS)))
					reciprocalResults.SetInSync(false);
				if (domainCategoryResults != null)
					domainCategoryResults.SetInSync(false);
				if (domainRankResults != null)
					domainRankResults.SetInSync(false);
			}
			if (reciprocalResults != null && (refreshAll || event.isOfType(ProjectEventTypes.RECIPROCAL_LINKS) || event.isOfType(ProjectEventTypes.RECIPROCAL_STATUS)))
				reciprocalResults.SetInSync(false);
			if (contactIds != null && (refreshAll || event.isOfType(ProjectEventTypes.CONTACT_INFO)))
			{
				contactIds.SetInSync(false);
				if (contactStatusResults != null)
					contactStatusResults.SetInSync(false);
				if (domainRankResults != null)
					domainRankResults.SetInSync(false);
			}
			if (event != null && (event.isOfType(ProjectEventTypes.CATEGORIES) || event.isOfType(ProjectEventTypes.DOMAIN_CATEGORIES)))
			{
				if (categoryResults != null)
					categoryResults.SetInSync(false);
				if (domainCategoryResults != null)
					domainCategoryResults.SetInSync(false);
				if (domainRankResults != null)
					domainRankResults.SetInSync(false);
				if (categoryFilter != null)
					categoryFilter.SetRefreshNeeded(true);
			}
		}

		/**
		 * Does nothing without a selection or on the last row; the old selection is cleared
		 * silently.
		 */
		public void selectNextRow()
		{
			int selectedRow = getTable().getSelectedRow();
			if (selectedRow == -1)
				return;
			if (selectedRow == getTable().getRowCount() - 1)
				return;
			listenToSelection = false;
			getTable().clearSelection();
			listenToSelection = true;
			getTable().getSelectionModel().addSelectionInterval(selectedRow + 1, selectedRow + 1);
		}

		/**
		 * Returns no result set, because refresh reads its own data from the database.
		 */
		@Override
		public synchronized AbstractResultSet getResultSet()
		{
			return null;
		}

		/**
		 * Reads domains, categories, domain categories, reciprocal statuses for a single selected
		 * target (otherwise null) and creation dates, then builds one row per domain under the
		 * lock. contactIds and contactStatusResults must already be loaded by reset.
		 */
		@Override
		public void refresh()
		{
			Project project = (Project) viewHost.getProject();
			ReferrerDomainsResultSet domains = project.getDatabase().getReferrerDomains(this);
			categoryResults = project.getDatabase().refreshReferrerCategories(false, this);
			if (categoryFilter.IsRefreshNeeded() || categoryFilter.getItemCount() == 0)
				categoryFilter.SetCategories(categoryResults.GetValuesAsVector());
			domainCategoryResults = project.getDatabase().refreshReferrerDomainCategories(false, this);
			ArrayList targetIds = viewHost.getSelectedTargetIds();
			Integer targetId = targetIds != null && targetIds.size() == 1 ? (Integer) targetIds.get(0) : null;
			reciprocalResults = project.getDatabase().refreshReciprocalStatuses(targetId, false, this);
			domainRankResults = project.getDatabase().refreshDomainCreationDates(this);
			synchronized (ROWS_LOCK)
			{
				allRows = new Vector();
				for (Integer id : (Set<Integer>) domains.GetDomainIDs())
				{
					ReciprocalStatus status = (ReciprocalStatus) reciprocalResults.GetValue(id);
					ReferrerDomain domain = domains.GetValueByDomainID(id);
					if (domain == null)
						continue;
					Integer contactId = (Integer) contactIds.GetSecondaryKey(id);
					// A contact id of -1 counts as no contact, so no status name is shown.
					Integer statusId = contactId != null && contactId.intValue() != -1 ? (Integer) contactIds.GetValue(id, contactId) : null;
					ReferrerCategory category = categoryResults.GetReferrerCategory(domain.GetCategoryID());
					// The default category is treated as none, so the domain's highest category
					// from its multi-category record decides the colour; with neither, rows are
					// black.
					if (category != null && category.GetId() == ReferrerCategory.GetDefaultCategory().GetId())
						category = null;
					ReferrerDomainCategories categories = category != null ? null : (ReferrerDomainCategories) domainCategoryResults.GetValue(domain.GetID());
					ReferrerCategory displayCategory = categories != null ? (ReferrerCategory) categoryResults.GetValue(categories.GetHighestCateg()) : category;
					// The creation date is stored as a Julian day string; when missing, the row's
					// age stays unknown.
					String registered = (String) domainRankResults.GetValue(id.toString());
					int registeredDay = -1;
					if (registered != null)
						registeredDay = Integer.parseInt(registered);
					DomainRow row = new DomainRow(domain, status, getContactStatusName(statusId), displayCategory == null ? Color.BLACK : displayCategory.GetColor(), registeredDay);
					allRows.add(row);
				}
			}
			// Forced so the rows appear even while the view is not active.
			rebuildRows(true);
			updateActionStates();
			detailsView.refreshStatusItems(contactStatusResults);
		}

		/**
		 * Null gives "", -1 gives the undecided label and an unknown id gives "".
		 */
		private String getContactStatusName(Integer statusId)
		{
			if (statusId == null)
				return "";
			String name;
			if (statusId.intValue() == -1)
			{
				name = LinkStatus.UNDECIDED_LABEL;
			}
			else
			{
				name = (String) contactStatusResults.GetSecondaryKey(statusId.toString());
				if (name == null)
					name = "";
			}
			return name;
		}

		@Override
		public int getCount()
		{
			return -1;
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
		public int getStatus()
		{
			return 1;
		}

		/**
		 * Built once, so the listeners and renderers below are attached only once.
		 */
		private JPanel getContentPanel()
		{
			if (contentPanel != null)
				return contentPanel;
			contentPanel = new JPanel(new BorderLayout());
			table.addMouseListener(new TableMouseListener());
			table.addMouseListener(new RowClickListener());
			table.addMouseMotionListener(new ColumnHoverCursorListener());
			table.getSelectionModel().addListSelectionListener(new ListSelectionListener()
			{
				public void valueChanged(ListSelectionEvent e)
				{
					updateActionStates();
				}
			});
			TableRenderer renderer = new TableRenderer();
			// One renderer handles every column class used in createColumns.
			table.setDefaultRenderer(String.class, renderer);
			table.setDefaultRenderer(Integer.class, renderer);
			table.setDefaultRenderer(Long.class, renderer);
			table.setDefaultRenderer(Double.class, renderer);
			table.getTableHeader().addMouseListener(new HeaderClickListener());
			table.getTableHeader().setDefaultRenderer(new HeaderRenderer());
			scrollPane = new CustomScrollPane(table);
			contentPanel.add(scrollPane, BorderLayout.CENTER);
			contentPanel.add(summaryInfo, BorderLayout.SOUTH);
			return contentPanel;
		}

		/**
		 * Selects every row whose domain equals selectedDomain exactly, scrolling to the first;
		 * the old selection is cleared silently.
		 */
		private void selectStoredDomain()
		{
			if (selectedDomain == null)
				return;
			listenToSelection = false;
			table.getSelectionModel().clearSelection();
			listenToSelection = true;
			boolean scrolled = false;
			for (int i = 0; i < visibleRows.size(); i++)
			{
				DomainRow row = (DomainRow) visibleRows.elementAt(i);
				if (selectedDomain != null && row.getDomain().GetDomain().equals(selectedDomain))
				{
					table.getSelectionModel().addSelectionInterval(i, i);
					if (!scrolled)
					{
						Rectangle cellRect = table.getCellRect(i, 0, true);
						table.scrollRectToVisible(cellRect);
						scrolled = true;
					}
				}
			}
			table.repaint();
		}

		/**
		 * Sets the comparator column, then re-filters, which sorts the rows again.
		 */
		public void sortBy(int columnId)
		{
			if (allRows == null)
				return;
			if (comparator == null)
				return;
			comparator.setSortColumn(columnId);
			applyFilters();
		}

		/**
		 * Checks the rank against the referrer filter: -100 all, -3000 changed, -2000 improved, -1000 dropped,
		 * 100 + n exact rank n, n >= 0 greater than n, negative n lower than -n.
		 */
		public boolean matchesRankFilter(IRankChange change)
		{
			// Checks run in order, so 103 means rank exactly 3 before the "greater than" test sees
			// it; 4 means rank above 4 and -5 means rank below 5.
			int filterIndex = referrerFilter.GetSelectedIndex();
			if (filterIndex == -100)
				return true;
			switch (filterIndex)
			{
			case -3000:
				// Changed, improved and dropped all need a previous rank date and a known current
				// rank; improved means a smaller rank number.
				return change.GetDateOfPreviousRank() != -1 && change.GetRank() != change.GetPreviousRank() && change.GetRank() != -1;
			case -2000:
				return change.GetDateOfPreviousRank() != -1 && change.GetRank() < change.GetPreviousRank() && change.GetRank() != -1;
			case -1000:
				return change.GetDateOfPreviousRank() != -1 && change.GetRank() > change.GetPreviousRank() && change.GetRank() != -1;
			default:
				if (filterIndex >= 100)
					return change.GetRank() == filterIndex - 100;
				if (filterIndex >= 0)
					return change.GetRank() > filterIndex;
				if (filterIndex < 0)
					return change.GetRank() < -filterIndex;
				return false;
			}
		}

		public void applyFilters()
		{
			rebuildRows(false);
		}

		/**
		 * Rows are always rebuilt on the event thread, directly or via invokeLater, because the
		 * rebuild touches the table.
		 */
		public synchronized void rebuildRows(final boolean force)
		{
			if (SwingUtilities.isEventDispatchThread())
			{
				doRebuildRows(force);
			}
			else
			{
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						doRebuildRows(force);
					}
				});
			}
		}

		private void setFilteringEnabled(boolean enabled)
		{
			filteringEnabled = enabled;
		}

		/**
		 * Skipped while filtering is off, and when not forced unless the view is active or filter
		 * state is pending. Pending state is applied first so the rebuild uses it.
		 */
		private void doRebuildRows(boolean force)
		{
			if (!filteringEnabled || !(force || isActive() || pendingFilterState != null))
				return;
			applyPendingFilterState();
			visibleRows.clear();
			int reciprocalCount = 0;
			int oneWayCount = 0;
			synchronized (ROWS_LOCK)
			{
				for (int i = 0; i < allRows.size(); i++)
				{
					DomainRow row = (DomainRow) allRows.elementAt(i);
					int today = new JulianDay().GetJulianDay();
					// Rank-change, rank, text and category filters run first; the display and date
					// filters follow.
					if (!(ReferrerRankChangeFilter.Matches(row.getDomain(), today, rankChangeFilter.GetSelectedIndex()) && matchesRankFilter(row.getDomain()) && matchesTextFilter(row)
						&& matchesCategory(row)))
						continue;
					Integer contactId = (Integer) contactIds.GetSecondaryKey(row.getDomain().GetID());
					boolean displayed = false;
					boolean withoutContact = false;
					if (displayKind == 0)
					{
						displayed = true;
					}
					else if (displayKind == 1)
					{
						// Types 1, 2, 3 and 5 need a contact, since the contact query already
						// narrowed contactIds; type 4 shows only domains without one.
						switch (displayType)
						{
						case 1:
						case 2:
						case 3:
						case 5:
							if (contactId != null)
								displayed = true;
							break;
						case 4:
							withoutContact = true;
							if (contactId == null)
								displayed = true;
							break;
						default:
							break;
						}
					}
					else if (displayKind == 2)
					{
						ReciprocalStatus status = row.getStatus();
						// The status code must equal displayType, except that type 0 also shows
						// rows with code -1: code -1 with type 0 takes the else branch.
						if (status != null && status.GetStatusCode() != -1 || displayType != 0)
						{
							if (status != null && status.GetStatusCode() == displayType)
								displayed = true;
						}
						else
						{
							displayed = true;
						}
					}
					if (!displayed)
						continue;
					boolean dateMatches = false;
					switch (dateSelectionType)
					{
					case 0:
						dateMatches = true;
						break;
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
						// With zero offsets a row needs a contact unless the display lists domains
						// without contact; any other range needs a contact.
						if (dateRangeOffset.getPrevDays() == 0 && dateRangeOffset.getNextDays() == 0)
						{
							if (contactId == null && !withoutContact)
								break;
							dateMatches = true;
							break;
						}
						if (contactId != null)
							dateMatches = true;
						break;
					default:
						break;
					}
					if (dateMatches)
					{
						visibleRows.add(row);
						// Code 3 counts as reciprocal and code 2 as one-way for the footer.
						if (row.getStatus().GetStatusCode() == 3)
							reciprocalCount++;
						if (row.getStatus().GetStatusCode() == 2)
							oneWayCount++;
					}
				}
			}
			Collections.sort(visibleRows, comparator);
			fireDataChanged();
			table.tableChanged(new TableModelEvent(new ReportTableModel(reportColumns)));
			// The background message separates "no data", which also offers the update task, from
			// "everything filtered out".
			if (allRows != null && allRows.size() != 0)
			{
				if (visibleRows.size() == 0)
				{
					scrollPane.SetBackgroundMessage(UserInterface.noDataFilterMessage);
					scrollPane.SetUpdateAction(null);
				}
				else
				{
					scrollPane.SetBackgroundMessage(null);
				}
			}
			else
			{
				scrollPane.SetBackgroundMessage(UserInterface.noDataMessage);
				scrollPane.SetUpdateAction(((Project) getHost().getProject()).getUpdateTask());
			}
			table.getTableHeader().repaint();
			// Reselects the stored domain after the rows changed, then performs any pending
			// selection restore.
			outputPanel.selectStoredDomain();
			if (pendingSelectionRestore)
			{
				restoreSelection();
				pendingSelectionRestore = false;
			}
			summaryInfo.SetValues(reciprocalCount, oneWayCount);
		}

		/**
		 * Index 0 means all categories. A domain matches on its own category, or on any category
		 * in its multi-category record; with no record, only category id -1 matches.
		 */
		private boolean matchesCategory(DomainRow row)
		{
			if (categoryFilter.getSelectedIndex() == 0 || categoryFilter.getItemCount() == 0)
				return true;
			ReferrerCategory category = categoryFilter.GetSelectedCategory();
			if (ReferrerCategory.Matches(row.getDomain().GetCategoryID(), row.getDomain().GetCategoryID(), category, categoryFilter.GetReferrerCategories()))
				return true;
			Integer id = row.getDomain().GetID();
			ReferrerDomainCategories categories = (ReferrerDomainCategories) domainCategoryResults.GetValue(id);
			if (categories == null)
				return category.GetId() == -1;
			HashSet categoryIds = categories.GetCategories();
			if (categoryIds == null)
				return false;
			for (Integer categoryId : (HashSet<Integer>) categoryIds)
			{
				if (ReferrerCategory.Matches(categoryId, categoryId, category, categoryFilter.GetReferrerCategories()))
					return true;
			}
			return false;
		}

		private boolean matchesTextFilter(DomainRow row)
		{
			if (filterText == null || filterText.length() == 0)
				return true;
			ReferrerDomain domain = row == null ? null : row.getDomain();
			if (criteriaType == 0)
				return matchesDomainText(domain == null ? null : domain.GetDomain());
			if (domain == null)
				return true;
			// contact criteria are filtered by the database query, so only contacted domains remain
			Integer contactId = (Integer) contactIds.GetSecondaryKey(domain.GetID());
			return contactId != null && contactId.intValue() != -1;
		}

		/**
		 * Modes 0 to 2 compare case-insensitively: contains, equals and starts with. Mode 3
		 * requires the whole domain to match the expression and treats an invalid one as no match.
		 */
		boolean matchesDomainText(String domain)
		{
			if (filterText == null || filterText.length() == 0 || subCriteriaType == -1)
				return true;
			switch (subCriteriaType)
			{
			case 0:
				return domain.toLowerCase().indexOf(filterText.toLowerCase()) != -1;
			case 1:
				return domain.toLowerCase().equals(filterText.toLowerCase());
			case 2:
				return domain.toLowerCase().startsWith(filterText.toLowerCase());
			case 3:
				try
				{
					return domain.matches(filterText);
				}
				catch (PatternSyntaxException e1)
				{
					return false;
				}
			default:
				return true;
			}
		}

		/**
		 * Restores each column's shown flag and position by id (defaults: shown, at its own id),
		 * compacts positions and applies widths by id. Without a stored sort, column 2 (page rank)
		 * is used, ascending. The text filter is cleared.
		 */
		public void loadTableSettings()
		{
			int[] widths = loadColumnWidths();
			for (int i = 0; i < reportColumns.length; i++)
			{
				boolean selected = viewHost.getProject().getStorage().getBoolean(COLUMN_SELECTED_KEY + reportColumns[i].getId(), true);
				int uiIndex = viewHost.getProject().getStorage().getInt(COLUMN_UI_INDEX_KEY + reportColumns[i].getId(), reportColumns[i].getId());
				reportColumns[i].setUIIndex(uiIndex);
				reportColumns[i].setSelected(selected);
			}
			sortColumnsByUIIndex();
			table.setModel(new ReportTableModel(reportColumns));
			for (int i = 0; i < table.getColumnModel().getColumnCount(); i++)
			{
				int columnId = getColumnIdAt(i);
				if (columnId != -1)
				{
					table.getColumnModel().getColumn(i).setPreferredWidth(widths[columnId]);
					table.getColumnModel().getColumn(i).setWidth(widths[columnId]);
				}
			}
			int sortColumn = viewHost.getProject().getStorage().getInt(SORT_CRITERIA_KEY, -1);
			boolean ascending = viewHost.getProject().getStorage().getBoolean(SORT_ORDER_KEY, true);
			if (sortColumn == -1)
			{
				sortColumn = 2;
				ascending = true;
			}
			// The saved rank filter index is restored with refresh disabled, so no data request is
			// made.
			referrerFilter.Disable();
			int referrerFilterIndex = viewHost.getProject().getStorage().getInt(ViewHost.REFERRER_FILTER_INDEX_KEY, -100);
			referrerFilter.SetSelectedIndex(referrerFilterIndex);
			referrerFilter.Enable();
			filterComponent.SetSelectedIndex(0, 0);
			filterComponent.SetFilterText("");
			comparator.setSortColumn(sortColumn);
			comparator.setAscending(ascending);
			detailsView.loadHistoryColumnWidths();
		}

		/**
		 * Stores column settings, sort column and direction, and the history column widths.
		 */
		public void saveTableSettings()
		{
			saveColumnSettings();
			viewHost.getProject().getStorage().putInt(SORT_CRITERIA_KEY, comparator.getSortColumn());
			viewHost.getProject().getStorage().putBoolean(SORT_ORDER_KEY, comparator.isAscending());
			detailsView.saveHistoryColumnWidths();
		}

		/**
		 * Widths are stored by column id, shown flags and positions for every column, hidden or
		 * not.
		 */
		public void saveColumnSettings()
		{
			for (int i = 0; i < table.getColumnModel().getColumnCount(); i++)
				viewHost.getProject().getStorage().putInt(COLUMN_WIDTH_KEY + getColumnIdAt(i), table.getColumnModel().getColumn(i).getWidth());
			for (int i = 0; i < reportColumns.length; i++)
			{
				viewHost.getProject().getStorage().putBoolean(COLUMN_SELECTED_KEY + reportColumns[i].getId(), reportColumns[i].isSelected());
				viewHost.getProject().getStorage().putInt(COLUMN_UI_INDEX_KEY + reportColumns[i].getId(), reportColumns[i].getUIIndex());
			}
		}

		/**
		 * Loads what refresh reads: selected target ids, contact statuses when missing or out of
		 * sync, and contact ids filtered by display type (for kind 1 only), text criteria and the
		 * date range. A failure to load target ids is only logged.
		 */
		@Override
		public void reset()
		{
			ProjectStorage storage = (ProjectStorage) viewHost.getProject().getStorage();
			try
			{
				viewHost.loadSelectedTargetIds(this);
			}
			catch (SQLite.Exception e1)
			{
				AbstractApplication.Log(Level.INFO, " Failed to retrieve selected target domain IDs Referrers OutputPanel view", e1);
			}
			if (contactStatusResults == null || !contactStatusResults.IsInSync())
				contactStatusResults = new HashtableResultSet(storage.refreshContactStatuses(true, this));
			contactIds = storage.refreshContactInfo(false, displayKind == 1 ? displayType : 0, criteriaType, subCriteriaType, filterText, dateSelectionType,
				dateRangeOffset.getPrevDays(), dateRangeOffset.getNextDays(), this);
		}

		/**
		 * The next reset reads contact ids again.
		 */
		public void invalidateContactInfo()
		{
			contactIds.SetInSync(false);
		}

		public void categoryChanged()
		{
			applyFilters();
		}

		/**
		 * A new input makes reciprocal statuses stale, so they are marked out of sync before
		 * reloading.
		 */
		public void inputChanged(InputChangedEvent event)
		{
			input = event != null ? event.GetInput() : null;
			if (reciprocalResults != null)
				reciprocalResults.SetInSync(false);
			reload();
		}

		/**
		 * Registers the clicked domain as the project's single referrer URL.
		 */
		class RowClickListener extends MouseAdapter
		{
			@Override
			public void mouseClicked(MouseEvent mevt)
			{
				int domainRowIndex = table.getSelectedRow();
				if (domainRowIndex == -1)
					return;
				DomainRow domainRef = (DomainRow) visibleRows.get(domainRowIndex);
				((Project) viewHost.getProject()).allocateReferrerUrls(1);
				((Project) viewHost.getProject()).setReferrerUrl(null, domainRef.getDomain().GetDomain(), 0);
			}
		}

		class HeaderRenderer extends DefaultTableCellRenderer
		{
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
			{
				Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				JTableHeader tableHeader = table.getTableHeader();
				setHorizontalAlignment(SwingConstants.CENTER);
				setHorizontalTextPosition(SwingConstants.LEFT);
				setForeground(tableHeader.getForeground());
				setBackground(tableHeader.getBackground());
				// The sort column is a column id, so it is mapped to its view position before
				// comparing.
				if (column == getViewColumnOf(comparator.getSortColumn()))
				{
					if (comparator.isAscending())
						setIcon(IconSet.SORT_ASCENDING_ICON);
					else
						setIcon(IconSet.SORT_DESCENDING_ICON);
				}
				else
				{
					setIcon(null);
				}
				setBorder(UIManager.getBorder("TableHeader.cellBorder"));
				return component;
			}
		}

		class HeaderClickListener extends MouseAdapter
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				JTableHeader source = (JTableHeader) e.getSource();
				int column = source.columnAtPoint(e.getPoint());
				// Converts the clicked view column to a model index and then to a column id, which
				// sortBy expects.
				int columnId = getColumnIdAt(table.convertColumnIndexToModel(column));
				outputPanel.sortBy(columnId);
				source.repaint();
			}
		}
	}

	/**
	 * Menu action for the reciprocal details dialog.
	 */
	class ShowReciprocalDetails extends AbstractAction
	{
		ShowReciprocalDetails()
		{
			putValue("Name", Message.Arg(Application.GetResourceBundle(), "show.reciprocal.details"));
		}

		public void actionPerformed(ActionEvent e)
		{
			showReciprocalDetails();
		}
	}

	/**
	 * fromDG true updates without restricting to the selection; false limits the update to the
	 * selected targets and rows.
	 */
	class UpdateReciprocal extends AbstractAction
	{
		private boolean mFromDG;

		public UpdateReciprocal()
		{
			this(true);
		}

		public UpdateReciprocal(boolean fromDG)
		{
			this.mFromDG = fromDG;
			putValue("Name", Message.Arg(Application.GetResourceBundle(), "update.reciprocal"));
		}

		public void actionPerformed(ActionEvent e)
		{
			updateReciprocal(mFromDG);
		}
	}
}
