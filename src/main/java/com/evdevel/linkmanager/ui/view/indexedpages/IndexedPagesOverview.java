/*
 * Builds a Swing table that compares indexed-page counts per target URL and search engine between
 * the date panel's selected date and its compare date. OverviewOutputPanel composes the query text
 * for those two days, and loadData turns the result set into row Vectors in allRows: a TargetEntry
 * first, then one PageCounts per column. On the Swing event thread it then picks the table model
 * for the current grouping mode, and filterRows copies matching rows into visibleRows, sorted by
 * the shared static sortState. The renderers and both table models read visibleRows, the column
 * lists and the selection sets that refresh stores. createFilterPanel and buildTable must run
 * before reset, filterRows or loadColumnWidth, which all use the combos or the table.
 */
package com.evdevel.linkmanager.ui.view.indexedpages;

import com.evdevel.AbstractApplication;
import com.evdevel.sort.ColumnDescriptor;
import com.evdevel.data.InputData;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetDomainResultSet;
import com.evdevel.linkmanager.db.TargetURLPath;
import com.evdevel.linkmanager.db.TargetURLResultSet;
import com.evdevel.linkmanager.event.DatabaseChangeInfo;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.project.ProjectStorage;
import com.evdevel.linkmanager.searchengine.ISearchEngine;
import com.evdevel.linkmanager.sort.LinkArrayComparator;
import com.evdevel.linkmanager.ui.DatePanel;
import com.evdevel.linkmanager.ui.FilterCombo;
import com.evdevel.linkmanager.ui.IndexedPagesReport;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.linkmanager.ui.treetable.AbstractInfoSelectionListener;
import com.evdevel.linkmanager.ui.util.renderers.CountChangePanel;
import com.evdevel.project.ProjectSettings2;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.ui.AbstractSectionPanel;
import com.evdevel.ui.ChartBase;
import com.evdevel.ui.FixedColumnsTable;
import com.evdevel.ui.PanelModel;
import com.evdevel.ui.TreePanel;
import com.evdevel.ui.ToolPanelBase;
import com.evdevel.ui.UIOutputViewManager;
import com.evdevel.ui.treetable.SortEvent;
import com.evdevel.ui.treetable.TreeSortListener;
import com.evdevel.ui.treetable.TreeSelectionInfo;
import com.evdevel.ui.util.IconSet;
import com.evdevel.util.AbstractClearFiltersButton;
import com.evdevel.util.DomainParser;
import com.evdevel.util.ExtendedFilterPane;
import com.evdevel.util.FilterPane;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.SystemInfo;
import com.evdevel.util.WebUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

public class IndexedPagesOverview extends AbstractSectionPanel
{

	/**
	 * Column indexes for sortState; column 0 is the first-cell text and column 1 is the total
	 * column in the grouped-by-URL layout.
	 */
	public static final int SORT_DOMAIN = 0;
	public static final int SORT_TOTAL = 1;
	public static final int SORT_SEARCH_ENGINE = 2;
	public static final int SORT_CHANGE = 3;
	public static final int SORT_EXTRA = 4;

	public static final int SORT_GROUP = 3;

	private DatePanel contentView;

	private OverviewOutputPanel overviewPanel;

	private DatabaseChangeInfo eventFilter;

	/**
	 * Static and shared by every instance; each constructor replaces it, and createSortComparator
	 * reads whichever instance was created last.
	 */
	private static RowComparator sortState;

	/**
	 * Filled by refresh from the project's selected search engines; the renderer shades
	 * search-engine cells whose id is in it.
	 */
	private HashSet excludedDomains;

	/**
	 * URLs of the project's selected targets, filled by refresh; the renderer uses it to shade
	 * matching URL columns and rows.
	 */
	private HashSet highlightedUrls;

	/**
	 * Julian day of the selected date used by the last query; -1 until refresh or
	 * OverviewOutputPanel.reset sets it.
	 */
	private int lastStartJulian = -1;

	/**
	 * Julian day of the compare date used by the last query; refresh compares both days to decide
	 * whether a reload is needed.
	 */
	private int lastEndJulian = -1;

	private ResourceBundle bundle;

	private FilterCombo displayCombo;

	private FilterComponent filterComponent = new FilterComponent();

	private AbstractClearFiltersButton clearFiltersButton;

	private FilterToggleListener displayListener;

	private FixedColumnsTable table;

	/**
	 * Every row built by loadData, unfiltered; element 0 is a TargetEntry and the rest are
	 * PageCounts.
	 */
	private Vector allRows = new Vector();

	/**
	 * Filtered, sorted shallow copies of rows from allRows; the table models and the renderer
	 * index into this.
	 */
	private Vector visibleRows = new Vector();

	/**
	 * Maps a domain to its aggregate row, which sums the counts of every URL of that domain; used
	 * only when groupByUrl is true.
	 */
	private Hashtable domainRows = new Hashtable();

	/**
	 * Number of URLs seen per domain, built alongside domainRows; a count above 1 adds a suffix to
	 * the domain's label.
	 */
	private Hashtable domainCounts = new Hashtable();

	/**
	 * True when the group combo's second entry is selected: rows are URLs and columns are search
	 * engines (SEColumnsReportModel).
	 */
	private boolean groupByUrl;

	private boolean firstLoad = true;

	/**
	 * Mode the current table model was built for; a mismatch with groupByUrl makes loadData
	 * install a new model.
	 */
	private boolean lastGroupByUrl;

	/**
	 * Search engine ids in column order for the grouped-by-URL layout, starting at table column 2.
	 */
	private Vector searchEngineColumns;

	/**
	 * URL texts in column order for the other layout, starting at table column 1.
	 */
	private Vector urlColumns;

	private AbstractTableModel tableModel;

	private UIOutputViewManager outputManager;

	private JPanel mainPanel;

	private FilterCombo groupCombo;

	private IndexedPagesOverview self;

	private TreePanel treePanel;

	/**
	 * Width of the first column; ColumnWidthListener updates it on mouse release and update()
	 * persists it.
	 */
	private int columnWidth = DEFAULT_COLUMN_WIDTH;

	private IndexedPagesReport report;

	/**
	 * While false, the cell renderer returns null, hiding stale cells after a group change until
	 * loadData sets it back.
	 */
	private boolean rendererActive = true;

	public static final String COLUMN_WIDTH_KEY = "IndexedPagesOverview.ColumnWidth";

	public static final String SELECTED_FILTER_INDEX_KEY = "IndexedPagesOverview.SelectedFilterIndex";

	public static final String COLUMN_SORT_KEY = "IndexedPagesOverview.ColumnSort";

	public static final String COLUMN_SORT_ORDER_KEY = "IndexedPagesOverview.ColumnSortOrder";

	public static final String DISPLAY_FILTER_INDEX_KEY = "IndexedPagesOverview.DisplayFilterIndex";

	private static final int DEFAULT_COLUMN_WIDTH = 300;

	/**
	 * The order matters: contentView receives this view, and overviewPanel must exist before it is
	 * added as contentView's chart.
	 */
	public IndexedPagesOverview(IndexedPagesReport report, TreePanel treePanel, UIOutputViewManager outputManager)
	{
		super(report);
		this.report = report;
		this.outputManager = outputManager;
		this.treePanel = treePanel;
		sortState = new RowComparator();
		contentView = new DatePanel(report, this.treePanel, this, 0);
		overviewPanel = new OverviewOutputPanel(getOwner());
		contentView.addChart(overviewPanel);
		bundle = Application.getResourceBundle();
		self = this;
	}

	/**
	 * Does nothing before buildTable has created a model; allRows is kept, so the next filterRows
	 * can repopulate visibleRows from it.
	 */
	public void clearData()
	{
		if (tableModel == null)
			return;
		visibleRows = new Vector();
		searchEngineColumns = new Vector();
		urlColumns = new Vector();
		tableModel.fireTableDataChanged();
	}

	@Override
	public String getLabel()
	{
		return Message.Arg(Application.getResourceBundle(), "indexed.pages.evo.over");
	}

	public String getReportName()
	{
		return Message.Arg(Application.getResourceBundle(), "report.se");
	}

	public static final String GROUP_INDEX_KEY = "group index";

	public static final String DISPLAY_INDEX_KEY = "display index";

	public static final String FILTER_COMPONENT_INDEX_KEY = "filter component index";

	public static final String FILTER_COMPONENT_TEXT_KEY = "filter component text";

	/**
	 * The display combo picks the rule: index 0 keeps every row that passes the text filter, 1
	 * keeps rows with a MOVED_UP cell, 2 rows with a MOVED_DOWN cell, and 3 rows with either.
	 * ADDED, DROPPED and unchanged cells never qualify under 1 to 3. For example, a row holding a
	 * cell of current 120 and previous 100 shows under indexes 0, 1 and 3.
	 */
	public void filterRows(boolean fireEvents)
	{
		int index = displayCombo.getSelectedIndex();
		visibleRows.clear();

		switch (index)
		{
			case 0: /* all urls */
			{
				for (int i = 0; i < allRows.size(); i++)
				{
					Vector r = (Vector) allRows.get(i);
					if (matchesFilter(((TargetEntry) r.get(0)).url))
						visibleRows.add(copyRow(r));
				}
				break;
			}
			case 1: /* only up */
			{
				// The cell scan starts at 2 when grouping by URL, which skips the total column at
				// index 1; the other layout has no total, so it starts at 1. The break adds a row
				// at most once.
				for (int i = 0; i < allRows.size(); i++)
				{
					Vector row = (Vector) allRows.get(i);
					if (matchesFilter(((TargetEntry) row.get(0)).url))
						for (int j = groupByUrl ? 2 : 1; j < row.size(); j++)
						{
							PageCounts counts = (PageCounts) row.get(j);
							if (getChangeIcon(counts.getCurrent(), counts.getPrevious()) != null
								&& getChangeIcon(counts.getCurrent(), counts.getPrevious()).equals(IconSet.MOVED_UP))
							{
								visibleRows.add(copyRow(row));
								break;
							}
						}
				}
				break;
			}
			case 2: /* only down */
			{
				for (int i = 0; i < allRows.size(); i++)
				{
					Vector row = (Vector) allRows.get(i);
					if (matchesFilter(((TargetEntry) row.get(0)).url))
						for (int j = groupByUrl ? 2 : 1; j < row.size(); j++)
						{
							PageCounts counts = (PageCounts) row.get(j);
							if (getChangeIcon(counts.getCurrent(), counts.getPrevious()) != null
								&& getChangeIcon(counts.getCurrent(), counts.getPrevious()).equals(IconSet.MOVED_DOWN))
							{
								visibleRows.add(copyRow(row));
								break;
							}
						}
				}
				break;
			}
			case 3: /* changed */
			{
				for (int i = 0; i < allRows.size(); i++)
				{
					Vector row = (Vector) allRows.get(i);
					if (matchesFilter(((TargetEntry) row.get(0)).url))
						for (int j = groupByUrl ? 2 : 1; j < row.size(); j++)
						{
							PageCounts counts = (PageCounts) row.get(j);
							if (getChangeIcon(counts.getCurrent(), counts.getPrevious()) != null
								&& (getChangeIcon(counts.getCurrent(), counts.getPrevious()).equals(IconSet.MOVED_DOWN) || getChangeIcon(
									counts.getCurrent(),
									counts.getPrevious())
									.equals(IconSet.MOVED_UP)))
							{
								visibleRows.add(copyRow(row));
								break;
							}
						}
				}
				break;
			}
		}
		// Sorting only reorders visibleRows, because each row is a copy; with fireEvents false the
		// caller must fire the table event itself, as loadData's runnable does.
		Collections.sort(visibleRows, sortState);
		if (fireEvents)
		{
			tableModel.fireTableDataChanged();
			table.repaint();
		}
	}

	/**
	 * Shallow copy: the TargetEntry and PageCounts objects are shared with allRows, and only the
	 * Vector is new. A null row gives an empty Vector.
	 */
	private Vector copyRow(Vector row)
	{
		Vector v = new Vector();
		if (row != null)
			v.addAll(row);
		return v;
	}

	/**
	 * The first column gets columnWidth and every other column a fixed 120; nothing happens when
	 * the table has no columns.
	 */
	private void applyColumnWidths()
	{
		int columns = table.getColumnCount();
		if (columns > 0)
		{
			table.SetColumnWidth(0, columnWidth);
			for (int i = 1; i < columns; i++)
				table.SetColumnWidth(i, 120);
		}
	}

	/**
	 * Accumulates change info across events; a FULL_RELOAD event, or the first event, replaces
	 * whatever was collected before.
	 */
	public void updateEvent(DatabaseChangeInfo e)
	{
		if (eventFilter != null && e.hasFlag(DatabaseChangeInfo.FULL_RELOAD) == false)
			eventFilter.addChanges(e.getChanges());
		else
			eventFilter = new DatabaseChangeInfo(e.getChanges());
	}

	@Override
	public JPanel createHeaderPanel()
	{
		return contentView.getPanel();
	}

	@Override
	public JPanel createFilterPanel()
	{
		FlowLayout flowLayout = new FlowLayout();
		flowLayout.setVgap(0);
		flowLayout.setAlignment(FlowLayout.LEFT);
		mainPanel = new JPanel(flowLayout);
		mainPanel.addComponentListener(new ComponentAdapter()
		{
			public void componentResized(ComponentEvent evt)
			{
				mainPanel.removeComponentListener(this);
				mainPanel.repaint();
				mainPanel.addComponentListener(this);
			}
		});

		JPanel comboPanel = new JPanel(new BorderLayout(2, 0));

		JPanel filterPanel = new JPanel(new BorderLayout());

		String[] groupLabels = new String[]{Message.Arg(bundle, "ses"), Message.Arg(bundle, "urls")};
		String[] groupIcons = new String[]{"com/evdevel/ui/images/orderby1.png",
			"com/evdevel/ui/images/orderby2.png"};

		groupCombo = new FilterCombo(groupLabels, groupIcons);
		groupCombo.setFocusable(false);
		// DESELECTED is ignored, so each switch is handled once, for the newly selected item. A
		// reload is queued only when the previous load finished; otherwise the renderer is
		// switched back on, since no loadData will run to do it.
		groupCombo.addItemListener(new ItemListener()
		{

			public void itemStateChanged(ItemEvent e)
			{
				if (e.getStateChange() == ItemEvent.DESELECTED)
					return;
				rendererActive = false;
				groupByUrl = groupCombo.getSelectedIndex() == 1;
				// The report stores the inverse of groupByUrl, the same convention update() and
				// syncGroupMode use.
				report.setSelectedMode(!groupByUrl);
				if (overviewPanel.isDone())
				{
					getOwner().addAction(overviewPanel);
				}
				else
					rendererActive = true;
			}

		});
		JLabel l = new JLabel(Message.Arg(bundle, "filter.display.targets"));
		l.setVerticalAlignment(JLabel.CENTER);
		comboPanel.add(l, BorderLayout.WEST);
		String[] labels = new String[]{Message.Arg(bundle, "filter.allurls"),
			Message.Arg(bundle, "up"), Message.Arg(bundle, "down"), Message.Arg(bundle, "changed")};

		String[] icons = new String[]{"com/evdevel/ui/images/all_urls.png",
			"com/evdevel/ui/images/moved-up.png", "com/evdevel/ui/images/moved-down.png",
			"com/evdevel/ui/images/changed.png"};
		// matchesFilter reads the selected criteria by position, so the order of these default
		// criteria decides which test each index runs.
		ArrayList cr = ExtendedFilterPane.GetDefaultCriterias();
		Iterator criterias = cr.iterator();
		while (criterias.hasNext())
		{
			filterComponent.AddCriteria((String) criterias.next(), null);
		}
		displayCombo = new FilterCombo(labels, icons);
		displayCombo.setFocusable(false);
		comboPanel.add(displayCombo, BorderLayout.CENTER);

		// The listener has an enabled flag, so code that sets the combo's index can suppress the
		// filterRows call it would trigger.
		displayListener = new FilterToggleListener();
		displayCombo.addActionListener(displayListener);

		filterPanel.add(filterComponent, BorderLayout.CENTER);
		l = new JLabel(Message.Arg(bundle, "group.by"));
		l.setVerticalAlignment(JLabel.CENTER);
		mainPanel.add(l);
		mainPanel.add(groupCombo);
		mainPanel.add(comboPanel);
		mainPanel.add(filterPanel);

		clearFiltersButton = new AbstractClearFiltersButton(AbstractApplication.getResourceBundle())
		{
			// The listener is off while the combo returns to index 0, so no separate refilter
			// runs; a full reload is then queued once the filter text is cleared.
			public void ClearFilters()
			{
				displayListener.setEnabled(false);
				displayCombo.setSelectedIndex(0);
				displayListener.setEnabled(true);
				filterComponent.SetFilterText("");
				getOwner().addAction(overviewPanel);
			}
		};
		mainPanel.add(clearFiltersButton);

		if (SystemInfo.isWindows())
			mainPanel.setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 0));

		return mainPanel;

	}

	@Override
	public JComponent getMainComponent()
	{
		return overviewPanel.getTablePanel();
	}

	public void onScale(double tenths)
	{

	}

	@Override
	public void reset()
	{
		// Restores the defaults: total column, ascending, first filter criteria and the persisted
		// display index, set with the listener off.
		sortState.setSortColumn(SORT_TOTAL);
		sortState.setAscending(true);

		filterComponent.SetSelectedIndex(0);
		displayListener.setEnabled(false);
		displayCombo.setSelectedIndex(getOwner().getProject()
			.getSettings()
			.getInt(DISPLAY_FILTER_INDEX_KEY, 0));
		displayListener.setEnabled(true);
		groupByUrl = !report.getSelectedMode();
		// Set to the opposite of groupByUrl, so the next loadData sees a mode change and installs
		// a fresh table model.
		lastGroupByUrl = !groupByUrl;
		// Changing the combo's index can fire the group item listener, which may queue a reload.
		if (!groupByUrl)
			groupCombo.setSelectedIndex(0);
		else
			groupCombo.setSelectedIndex(1);

		loadColumnWidth();

	}

	/**
	 * Reads the same key that update() writes; when the table has no columns yet, columnWidth
	 * keeps its current value.
	 */
	private void loadColumnWidth()
	{
		ProjectSettings2 settings = getOwner().getProject()
			.getSettings();
		if (table.getColumnCount() <= 0)
			return;
		columnWidth = settings.getInt("IndexedPagesOverview.ColumnWidth", DEFAULT_COLUMN_WIDTH);
		applyColumnWidths();

	}

	@Override
	public void update()
	{
		ProjectSettings2 settings = getOwner().getProject()
			.getSettings();
		// Stores the inverse of groupByUrl, matching what report.setSelectedMode
		// receives.
		settings.setBoolean("IndexedPages.LastSelectedMode", !groupByUrl);
		// Written under the same key loadColumnWidth reads back.
		settings.setInt("IndexedPagesOverview.ColumnWidth", columnWidth);
		settings.save();
	}

	public void onCleanup()
	{

	}

	/**
	 * Returns a new LinkArrayComparator set to the shared sortState's column and direction; it
	 * needs a constructor to have run first, since sortState starts out null.
	 */
	public static Comparator createSortComparator()
	{
		LinkArrayComparator c = new LinkArrayComparator();
		c.setSortColumn(sortState.getSortColumn());
		c.setAscending(sortState.isAscending());
		return c;
	}

	private boolean matchesFilter(String url)
	{
		String filter = filterComponent.GetFilterText();
		if (filter == null || filter.length() == 0)
			return true;
		switch (filterComponent.GetSelectedIndex())
		{
			case 0: // contains
			{
				return url.toLowerCase().indexOf(filter.toLowerCase()) != -1;
			}
			case 1: // equals
			{
				return url.toLowerCase().equals(filter.toLowerCase());
			}
			case 2: // starts with
			{
				return url.toLowerCase().startsWith(filter.toLowerCase());
			}
			case 3: // regex
			{
				try
				{
					return url.matches(filter);
				}
				catch (Throwable t)
				{
					return true;
				}
			}
			default:
				return true;
		}
	}

	public void resetState()
	{
		// With firstLoad true, the next loadData builds a new model, resets sorting and fires a
		// structure change.
		firstLoad = true;
		overviewPanel.releaseResults();
		columnWidth = DEFAULT_COLUMN_WIDTH;
		table.Reset();
	}

	/**
	 * Removes only the first row whose URL is exactly one character longer than the given domain,
	 * and only when GetDomain of that URL equals the domain, as with the domain followed by a
	 * single trailing character. loadData calls it for domains that have a single URL.
	 */
	private void removeDomainRow(String domain)
	{
		if (allRows == null)
			return;
		for (int i = 0; i < allRows.size(); i++)
		{
			Vector row = (Vector) allRows.get(i);
			TargetEntry entry = (TargetEntry) row.elementAt(0);
			String domainUrl = WebUtils.GetDomain(entry.url);
			if (domainUrl.equals(domain) && entry.url.length() == domainUrl.length() + 1)
			{
				allRows.remove(i);
				break;
			}
		}
	}

	/**
	 * -1 means no data. The first argument is the current count and the second the previous one.
	 * Both missing gives NO_DATA, only the second missing gives ADDED, and only the first
	 * missing gives DROPPED. Otherwise 120 against 100 gives MOVED_UP, 80 against 100 gives
	 * MOVED_DOWN, and equal counts give null.
	 */
	public ImageIcon getChangeIcon(int startPos, int endPos)
	{
		if (endPos == -1 && startPos == -1)
			return IconSet.NO_DATA;
		if (endPos == -1)
		{
			if (startPos != -1)
				return IconSet.ADDED;
			else
				return null;
		}
		if (startPos == -1)
		{
			if (endPos != -1)
				return IconSet.DROPPED;
			else
				return null;
		}
		if (startPos - endPos > 0)
			return IconSet.MOVED_UP;
		if (startPos - endPos < 0)
			return IconSet.MOVED_DOWN;
		return null;
	}

	@Override
	public PanelModel getModel()
	{
		return contentView;
	}

	@Override
	public JPanel createFooterPanel()
	{
		JPanel panel = contentView.getPanel();
		report.attachComparisonDateHelp(panel);
		return panel;
	}

	@Override
	public ChartBase getController()
	{
		return overviewPanel;
	}

	@Override
	public JComponent getContent()
	{
		JComponent component = overviewPanel.getTablePanel();
		report.attachSeReportHelp(component, 1);
		return component;
	}

	/**
	 * Creates the filter panel on first use; the extra help is attached on every call.
	 */
	@Override
	public JPanel getFilterPanel()
	{
		if (mainPanel == null)
			createFilterPanel();
		report.attachExtraHelp(mainPanel);
		return mainPanel;
	}

	@Override
	public UIOutputViewManager getOutputViewManager()
	{
		return outputManager;
	}

	/**
	 * One renderer class serves the String, Integer and PageCounts columns. It returns null while
	 * the owner is not ready, for null values, and while rendererActive is false.
	 */
	class OverviewTableRenderer extends CountChangePanel implements TableCellRenderer
	{
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int col)
		{
			if (!getOwner().isReady())
			{
				return null;
			}
			int size;
			if (value == null || !rendererActive)
				return null;
			int column;
			Color color = isSelected ? table.getSelectionForeground() : table.getForeground();
			Color background = isSelected ? table.getSelectionBackground() : table.getBackground();
			boolean selected = false, fullSelected = false;
			column = col;
			// In the grouped-by-URL layout, col 1 is the total column: it is shaded when no search
			// engines are excluded. From col 2 on, col minus 2 indexes searchEngineColumns, and an
			// excluded engine shades its column.
			if (groupByUrl)
			{
				column--;
				if (row >= 0 && row < visibleRows.size())
				{
					Vector v = (Vector) visibleRows.elementAt(row);
					if (v != null)
					{
						TargetEntry entry = (TargetEntry) v.elementAt(0);
						String domain = WebUtils.GetDomain(entry.url);
						if (!isSelected)
							color = entry.color;
						InputData input = ((IndexedPagesReport) getOwner()).getCurrentInput();

						if (input != null)
						{
							// A row is shaded in two cases: the current input lists its URL and
							// does not contain it as a domain, or the input contains its domain
							// and the URL is a selected target.
							fullSelected = !isSelected
								&& (!input.containsDomain(entry.url) && input.getUrls().contains(entry.url) || input.containsDomain(domain)
									&& highlightedUrls != null && highlightedUrls.contains(entry.url));
							if (fullSelected)
								background = new Color(221, 221, 221);
						}
					}
				}
				if (column == 0)
				{
					size = excludedDomains == null ? 0 : excludedDomains.size();
					if (size == 0 && !isSelected)
					{
						selected = true;
						background = new Color(221, 221, 221);
					}
				}
				else if (--column >= 0 && column < searchEngineColumns.size())
				{
					String s = (String) searchEngineColumns.elementAt(column);
					if (excludedDomains != null && !isSelected && excludedDomains.contains(s))
					{
						selected = true;
						background = new Color(221, 221, 221);
					}
				}

				if (col == 0)
				{
					setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
				}
			}
			else
			{
				// In the other layout each row is a search engine whose id sits in
				// TargetEntry.url; col minus 1 indexes urlColumns, and selected target URLs shade
				// their column.
				if (row >= 0 && row < visibleRows.size())
				{
					Vector v = (Vector) visibleRows.elementAt(row);
					if (v != null)
					{
						TargetEntry entry = (TargetEntry) v.elementAt(0);
						if (excludedDomains != null && !isSelected
							&& excludedDomains.contains(entry.url))
						{
							fullSelected = true;
							background = new Color(221, 221, 221);
						}
					}
				}
				if (--column >= 0 && column < urlColumns.size())
				{
					String s = (String) urlColumns.elementAt(column);
					if (highlightedUrls != null && s != null && !isSelected && highlightedUrls.contains(s))
					{
						background = new Color(221, 221, 221);
						selected = true;
					}
				}
			}
			setTextColor(color);
			SetBackgroundColor(background);
			SetPosition(null);
			SetChange(null, null);
			if (value instanceof PageCounts)
			{

				if (selected && fullSelected)
				{
					background = Color.LIGHT_GRAY;
					SetBoldFont();
				}
				else
				{
					SetClearFont();
				}
				SetPosition("-");
				PageCounts counts = (PageCounts) value;
				// A missing current count (-1) is shown as "-", and the change is shown only when
				// a previous count exists and differs. A missing current counts as 0 for the
				// amount: current 120 against previous 100 shows MOVED_UP with 20, and current -1
				// against previous 50 shows DROPPED with 50.
				ImageIcon ic = getChangeIcon(counts.getCurrent(), counts.getPrevious());
				if (counts.getCurrent() != -1)
					SetPosition(counts.getCurrent());
				else
					SetPosition("-");
				if (counts.getPrevious() != -1 && counts.getPrevious() != counts.getCurrent())
				{
					int pos1 = counts.getCurrent();
					if (pos1 == -1)
						pos1 = 0;
					SetChange(ic, Math.abs(pos1 - counts.getPrevious()));
				}
				return this;
			}
			else
			{
				SetClearFont();

				if (fullSelected || selected)
					background = isSelected ? table.getSelectionBackground() : new Color(221, 221, 221);
				else
					background = isSelected ? table.getSelectionBackground() : table.getBackground();
				JLabel label = new JLabel();

				String s = value.toString();
				String domain = WebUtils.GetDomain(s);
				// Only a first-column text equal to its own domain gets the suffix, and only when
				// more than one URL of that domain was counted, which marks the domain's aggregate
				// row.
				if (col == 0 && domain.equals(s))
				{
					Integer count = (Integer) domainCounts.get(domain);
					if (count != null && count.intValue() > 1)
						label.setText(s + " " + Message.Arg(Application.getResourceBundle(), "domain.page"));
					else
						label.setText(s);
				}
				else
					label.setText(s);
				label.setHorizontalAlignment(JLabel.LEFT);
				label.setVerticalTextPosition(JLabel.TOP);
				label.setForeground(color);
				label.setBackground(background);
				label.setOpaque(true);
				label.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
				return label;
			}
		}

	}

	/**
	 * Tooltips are shown only in the layout whose column headers are URLs; the column that matches
	 * sortState gets an ascending or descending icon.
	 */
	class HeaderRenderer extends DefaultTableCellRenderer
	{
		public Component getTableCellRendererComponent(JTable table, Object value, boolean selected,
			boolean hasFocus, int row, int column)
		{
			Component comp = super.getTableCellRendererComponent(table, value, selected, hasFocus, row, column);
			JTableHeader th = table.getTableHeader();
			setHorizontalAlignment(SwingConstants.CENTER);
			setHorizontalTextPosition(SwingConstants.LEFT);
			setForeground(th.getForeground());
			setBackground(th.getBackground());
			if (column != 0 && value != null)
				if (!groupByUrl)
					setToolTipText(value.toString());
			if (sortState.getSortColumn() <= table.getColumnCount() && column == sortState.getSortColumn())
			{
				if (sortState.isAscending())
					setIcon(IconSet.SORT_ASCENDING);
				else
					setIcon(IconSet.SORT_DESCENDING);
			}
			else
				setIcon(null);
			setBorder(UIManager.getBorder("TableHeader.cellBorder"));
			return comp;
		}
	}

	/**
	 * Model for the layout with one row per search engine: column 0 holds the engine and each
	 * further column one URL from urlColumns. Out-of-range cells return null.
	 */
	class URLColumnsReportModel extends AbstractTableModel
	{

		public int getRowCount()
		{
			if (visibleRows == null)
				return 0;
			return visibleRows.size();
		}

		public int getColumnCount()
		{
			if (urlColumns == null)
				return 0;
			// add 1 for the search engine name
			return urlColumns.size() + 1;
		}

		public Object getValueAt(int row, int column)
		{
			if (visibleRows == null || visibleRows.size() == 0 || row < 0
				|| row > visibleRows.size() - 1)
				return null;
			Vector v = (Vector) visibleRows.get(row);
			if (v == null || v.size() == 0 || column < 0 || column > v.size() - 1)
				return null;
			return v.get(column);
		}

		public Class getColumnClass(int column)
		{
			if (column == 0)
				return String.class;
			return PageCounts.class;
		}

		public String getColumnName(int column)
		{
			if (column == 0)
				return Message.Arg(Application.getResourceBundle(), "ses");
			return (String) urlColumns.get(column - 1);
		}

	}

	/**
	 * Model for the grouped-by-URL layout: column 0 is the URL, column 1 the total, and each later
	 * column the search engine at searchEngineColumns index column minus 2, named via the search
	 * engine manager.
	 */
	class SEColumnsReportModel extends AbstractTableModel
	{

		public int getRowCount()
		{
			if (visibleRows == null)
				return 0;
			return visibleRows.size();
		}

		public int getColumnCount()
		{
			if (searchEngineColumns == null)
				return 0;
			// add 2 for the url and total columns
			return searchEngineColumns.size() + 2;
		}

		public Object getValueAt(int row, int column)
		{
			if (visibleRows == null || visibleRows.size() == 0 || row > visibleRows.size() - 1)
				return null;
			Vector v = (Vector) visibleRows.get(row);
			if (column >= v.size())
				return null;
			return v.get(column);
		}

		public Class getColumnClass(int column)
		{
			if (column == 0)
				return String.class;
			if (column == 1)
				return Integer.class;
			return PageCounts.class;
		}

		public String getColumnName(int column)
		{
			if (column == 0)
				return Message.Arg(Application.getResourceBundle(), "urls");
			if (column == 1)
			{
				return Message.Arg(Application.getResourceBundle(), "total");
			}
			ISearchEngine se = Application.GetSearchEngineManager()
				.getSearchEngine((String) searchEngineColumns.get(column - 2));
			return se.GetDisplayName(se.GetName());
		}

	}

	/**
	 * First cell of each row. url holds a URL or domain, or a search engine id when isSearchEngine
	 * is set. Filtering and sorting use url itself, not toString, so in the search-engine layout
	 * the text filter matches ids rather than display names.
	 */
	class TargetEntry
	{
		Color color;
		String url;
		boolean isSearchEngine;

		TargetEntry(String url, Color c)
		{
			this(url, c, false);
		}

		TargetEntry(String url, Color c, boolean isSE)
		{
			this.url = url;
			this.color = c;
			isSearchEngine = isSE;
		}

		public String toString()
		{
			if (!isSearchEngine)
			{// Just an url
				return url;
			}
			//Get search engine name
			ISearchEngine se = Application.GetSearchEngineManager().getSearchEngine(url);
			return se.GetDisplayName(se.GetName());
		}
	}

	/**
	 * Chart object that composes the query, owns its result set and rebuilds the rows in loadData.
	 */
	public class OverviewOutputPanel extends ChartBase
	{

		private JPanel panel;

		private static final String VIEW_NAME = "SE table view OutputPanel";

		/**
		 * Built over the query's three columns 0, 1 and 2; loadData reads one value per key and
		 * day string from it.
		 */
		private HashtableResultSet resultSet = new HashtableResultSet(
			new int[]
		{
			0, 1, 2
		});

		public OverviewOutputPanel(ToolPanelBase parent)
		{
			super(parent);
		}

		protected void onSelectionChanged(TreeSelectionInfo e, AbstractInfoSelectionListener listener)
		{

		}

		/**
		 * The view starts with SEColumnsReportModel; loadData replaces the model when the mode
		 * differs or on the first load. The popup check runs on both press and release, because
		 * Swing reports the popup trigger on different events on different platforms.
		 */
		public JComponent buildTable()
		{
			tableModel = new SEColumnsReportModel();
			table = new FixedColumnsTable(tableModel, 1);
			table.AddHeaderResizeListener(new ColumnWidthListener());
			table.setIntercellSpacing(new Dimension(0, 1));
			table.setDefaultRenderer(String.class, new OverviewTableRenderer());
			table.setDefaultRenderer(PageCounts.class, new OverviewTableRenderer());
			table.setDefaultRenderer(Integer.class, new OverviewTableRenderer());
			table.AddHeaderListener(new SortHeaderListener());
			table.SetHeaderRenderer(new HeaderRenderer());
			table.getTableHeader().addMouseListener(new ColumnWidthListener());
			table.AddMouseListener(new MouseAdapter()
			{
				public void mouseReleased(MouseEvent e)
				{
					showPopup(e);
				}

				public void mousePressed(MouseEvent e)
				{
					showPopup(e);
				}

				public void showPopup(MouseEvent e)
				{
					if (e.isPopupTrigger())
					{
						JPopupMenu menu = new JPopupMenu();
						menu.add(UserInterface.createCopyMenuItem(table));
						menu.show(e.getComponent(), e.getX(), e.getY());
					}
				}
			});
			panel = new JPanel(new BorderLayout());
			panel.add(table.GetDisplayComponent(), BorderLayout.CENTER);
			return panel;
		}

		public JComponent getTablePanel()
		{
			if (panel == null)
				buildTable();
			return panel;
		}

		/**
		 * sameInput must be computed before the stored days are overwritten. When the days are
		 * unchanged and the view is not locked, only a repaint is needed, since the selection sets
		 * just refreshed affect shading only; otherwise this panel is queued as an action for a
		 * full load. A set lock is cleared afterwards.
		 */
		public void refresh()
		{
			boolean sameInput =
				lastStartJulian == contentView.getSelectedDate()
					.GetJulianDay()
					&& lastEndJulian == contentView.getCompareDate()
						.GetJulianDay()
					&& !self.isLocked();
			lastStartJulian = contentView.getSelectedDate()
				.GetJulianDay();
			lastEndJulian = contentView.getCompareDate()
				.GetJulianDay();
			excludedDomains = toSet(
				((Project) getToolPanel().getProject()).getSelectedSearchEngines());
			highlightedUrls = toUrlSet(
				((Project) getToolPanel().getProject()).getSelectedTargets());
			if (sameInput)
			{
				table.repaint();
			}
			else
			{
				getToolPanel().addAction(this);
			}
			if (self.isLocked())
			{
				self.setLocked(false);
			}
		}

		@Override
		public JulianDay getStartDay()
		{
			// Gives day -1 when no refresh or reset has run yet.
			return new JulianDay(lastStartJulian);
		}

		@Override
		public JulianDay getEndDay()
		{
			return new JulianDay(lastEndJulian);
		}

		@Override
		public int getDefaultIndex()
		{
			return 0;
		}

		@Override
		public int getStatus()
		{
			return 0;
		}

		/**
		 * Composes a SELECT over both stored days and the values of the project's search engine
		 * map. With days 2450000 and 2449993, the date list reads "2450000,2449993". The first
		 * selected column joins the search engine id and the target id with ";".
		 */
		@Override
		public String getName()
		{

			StringBuffer s = new StringBuffer();
			StringBuffer se = new StringBuffer();
			Hashtable seNames = ((Project) getToolPanel().getProject()).getSearchEngineIdsByName();
			Set keys = seNames.keySet();
			if (keys != null)
			{
				Iterator it = keys.iterator();
				while (it.hasNext())
				{
					se.append((String) seNames.get(it.next()));
					se.append(it.hasNext() ? "," : "");
				}
			}

			s.append(lastStartJulian);
			s.append(",");
			s.append(lastEndJulian);

			StringBuffer sb = new StringBuffer(
				"select searchengineid||';'||targetid, date, pagescount from SearchEngineIndexedPagesInTime");
			sb.append(" where date in (");
			sb.append(s.toString());
			sb.append(") and  searchengineid in (");
			sb.append(se.toString());
			sb.append(");");
			return sb.toString();
		}

		@Override
		public String getDescription()
		{
			return VIEW_NAME;
		}

		/**
		 * Returns null for an empty row or an out-of-range index; loadData uses it to find an
		 * existing aggregate cell in a domain row.
		 */
		private PageCounts getPageAt(int index, Vector row)
		{
			if (row == null || row.size() == 0)
				return null;
			if (index >= row.size() || index < 0)
				return null;
			return (PageCounts) row.elementAt(index);
		}

		@Override
		public void loadData()
		{

			// Search engine ids come from the keys of the project's map; both column order and row
			// order follow this Vector's iteration order.
			Vector searchEngines = new Vector(((Project) getToolPanel().getProject()).getSearchEngineIdsByName().keySet());
			boolean tableChanged = false;
			Vector columns = new Vector();
			int oldSize;
			if (groupByUrl)
			{
				// In this mode the layout changes when the number of engines differs or the new
				// list lacks a former engine.
				oldSize = searchEngineColumns == null ? 0 : searchEngineColumns.size();
				if (searchEngineColumns != null)
					columns.addAll(searchEngineColumns);
				searchEngineColumns = searchEngines;
				if (oldSize != searchEngineColumns.size())
					tableChanged = true;
				if (!tableChanged)
					tableChanged = !searchEngineColumns.containsAll(columns);
				domainRows.clear();
				domainCounts.clear();
			}
			else
			{
				if (urlColumns != null)
					columns.addAll(urlColumns);
				oldSize = urlColumns == null ? 0 : urlColumns.size();
				if (urlColumns == null)
					urlColumns = new Vector();
				else
					urlColumns.clear();
			}
			// Cleared before every rebuild, so rows never pile up across loads.
			allRows.clear();
			Vector urls = new Vector();
			TargetDomainResultSet tds = ((ProjectStorage) getToolPanel().getProject()
				.getSettings()).refreshTargetDomains(this);

			TargetURLResultSet turls = ((ProjectStorage) getToolPanel().getProject()
				.getSettings()).refreshTargetUrls(this);
			Iterator it = tds.GetValues()
				.iterator();
			while (it.hasNext())
			{
				TargetDomain t = (TargetDomain) it.next();
				// Domains without an id or without paths are skipped, as are paths with no value;
				// each kept URL is written as domain, "/", then path.
				if (t.GetID() == null)
					continue;
				Collection col = turls.GetURLPathsByDomainID(t.GetID());
				if (col == null)
					continue;
				Iterator paths = col.iterator();
				while (paths.hasNext())
				{
					TargetURLPath tp = (TargetURLPath) paths.next();
					Integer count = (Integer) turls.GetValue(t.GetID(), tp);
					if (count != null)
					{
						urls.add(new UrlCount(t + "/" + tp.GetPath(), count, t.GetColor()));
						// urlColumns is filled in the same loop and order as urls, so in the other
						// layout each column matches the cell at the same position in every row.
						if (!groupByUrl)
							urlColumns.add(t + "/" + tp.GetPath());
					}
				}
			}

			if (groupByUrl)
			{ //group by SE names 	
				Hashtable se = ((Project) getToolPanel().getProject()).getSearchEngineIdsByName();
				Iterator urlsIt = urls.iterator();
				while (urlsIt.hasNext())
				{
					Vector searchEnginesRows = new Vector();
					UrlCount u = (UrlCount) urlsIt.next();
					searchEnginesRows.add(new TargetEntry(u.getUrl(), u.getColor()));
					String domain = WebUtils.GetDomain(u.getUrl());
					// The first URL of a domain creates its aggregate row with count 1; later URLs
					// of that domain raise the count.
					Vector vec = (Vector) domainRows.get(domain);
					if (vec == null)
					{
						vec = new Vector();
						domainRows.put(domain, vec);
						domainCounts.put(domain, 1);
						vec.add(new TargetEntry(domain, u.color));
					}
					else
					{
						Integer count = (Integer) domainCounts.get(domain);
						domainCounts.put(domain, count.intValue() + 1);
					}
					// add current column
					int column = 1;
					Iterator sePairs = searchEngines.iterator();
					while (sePairs.hasNext())
					{
						String url = (String) sePairs.next();
						String seName = (String) se.get(url);
						// The lookup key is the map value, ";", then the UrlCount's value, built
						// the same way as the query's first column; the day is passed as a decimal
						// string.
						String seColor = seName + ";" + u.getCount();

						String startCount = (String) resultSet.GetValue(seColor, Integer
							.toString(lastStartJulian));

						String endCount = (String) resultSet.GetValue(seColor, Integer
							.toString(lastEndJulian));

						// A missing or non-numeric value leaves -1, which means no data.
						int start = -1;
						try
						{
							start = Integer.parseInt(startCount);
						}
						catch (Exception e)
						{
						}

						int end = -1;
						try
						{
							end = Integer.parseInt(endCount);
						}
						catch (Exception e)
						{
						}
						PageCounts counts = new PageCounts(start, end);
						// The domain row's cell for this column is created from the first URL's
						// counts; later URLs add to it with addCurrent and addPrevious. This lines
						// up because the total is inserted at index 1 only after all URLs are
						// done.
						PageCounts pageCount = getPageAt(column, vec);
						if (pageCount == null)
							vec.add(new PageCounts(start, end));
						else
						{
							pageCount.addCurrent(start);
							pageCount.addPrevious(end);
						}

						searchEnginesRows.add(counts);
						column++;
					}
					// Totals sum only positive counts and stay -1 when none is positive: cells
					// (10,-1) and (5,8) give a total of (15,8), and all-zero cells give (-1,-1).
					int posTotal = -1;
					int endTotal = -1;
					for (int i = 0; i < searchEnginesRows.size(); i++)
					{
						Object o = searchEnginesRows.elementAt(i);
						if (o instanceof PageCounts)
						{
							PageCounts counts = (PageCounts) o;
							if (counts.getCurrent() > 0)
							{
								if (posTotal == -1)
									posTotal = 0;
								posTotal += counts.getCurrent();
							}
							if (counts.getPrevious() > 0)
							{
								if (endTotal == -1)
									endTotal = 0;
								endTotal += counts.getPrevious();
							}
						}
					}
					searchEnginesRows.insertElementAt(new PageCounts(posTotal, endTotal), 1);
					allRows.add(searchEnginesRows);
				}

				for (Iterator searchEnginesIt = domainRows.keySet()
					.iterator(); searchEnginesIt.hasNext();)
				{
					String key = (String) searchEnginesIt.next();
					Vector currentRow = (Vector) domainRows.get(key);

					int posTotal = -1;
					int endTotal = -1;
					for (int i = 0; i < currentRow.size(); i++)
					{
						Object o = currentRow.elementAt(i);
						if (o instanceof PageCounts)
						{
							PageCounts counts = (PageCounts) o;
							if (counts.getCurrent() > 0)
							{
								if (posTotal == -1)
									posTotal = 0;
								posTotal += counts.getCurrent();
							}
							if (counts.getPrevious() > 0)
							{
								if (endTotal == -1)
									endTotal = 0;
								endTotal += counts.getPrevious();
							}
						}
					}

					currentRow.insertElementAt(new PageCounts(posTotal, endTotal), 1);
					Integer count = (Integer) domainCounts.get(key);
					// For a domain with one URL, the plain domain URL row is removed; the
					// aggregate row is still added below.
					if (count.intValue() <= 1)
						removeDomainRow(key);
					allRows.add(currentRow);
				}

			}
			else
			{ // group by Url
				// The URL layout counts as changed when the number of URL columns differs or a new
				// URL was not there before.
				if (oldSize != urlColumns.size() || !columns.containsAll(urlColumns))
					tableChanged = true;
				Hashtable se = ((Project) getToolPanel().getProject()).getSearchEngineIdsByName();
				Iterator seIt = searchEngines.iterator();
				while (seIt.hasNext())
				{
					Vector urlsRow = new Vector();
					String searchEngine = (String) seIt.next();
					urlsRow.add(new TargetEntry(searchEngine, null, true));
					//	add current column
					Iterator urlsIt = urls.iterator();
					while (urlsIt.hasNext())
					{
						UrlCount u = (UrlCount) urlsIt.next();
						String seName = (String) se.get(searchEngine);
						String seColor = seName + ";" + u.getCount();
						String startCount = (String) resultSet.GetValue(seColor, Integer
							.toString(lastStartJulian));

						String endCount = (String) resultSet.GetValue(seColor, Integer
							.toString(lastEndJulian));
						int start = -1;
						try
						{
							start = Integer.parseInt(startCount);
						}
						catch (Exception e)
						{
						}

						int end = -1;
						try
						{
							end = Integer.parseInt(endCount);
						}
						catch (Exception e)
						{
						}
						urlsRow.add(new PageCounts(start, end));
					}
					allRows.add(urlsRow);
				}
			}
			if (!tableChanged)
				tableChanged = lastGroupByUrl != groupByUrl || firstLoad;
			rendererActive = true;
			final boolean tc = tableChanged;

			// The model swap, filtering and table events run on the Swing event thread.
			// setDone(true) comes last, so the group listener's isDone check sees a finished load
			// only after the table is updated.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					int size;
					if (lastGroupByUrl != groupByUrl || firstLoad)
					{
						if (groupByUrl)
							tableModel = new SEColumnsReportModel();
						else
							tableModel = new URLColumnsReportModel();
						table.setModel(tableModel);
						table.tableChanged(new TableModelEvent(tableModel));
					}
					// A layout change resets sorting to ascending, by total when grouping by URL
					// and by the first column otherwise.
					if (tc)
					{
						if (groupByUrl)
							sortState.setSortColumn(SORT_TOTAL);
						else
							sortState.setSortColumn(SORT_DOMAIN);
						sortState.setAscending(true);
					}

					filterRows(false);
					lastGroupByUrl = groupByUrl;

					// One event is fired: a structure change when the columns changed, else a data
					// change; filterRows ran with events off for this reason.
					if (!tc)
						tableModel.fireTableDataChanged();
					else
						tableModel.fireTableStructureChanged();

					size = groupByUrl ? searchEngineColumns == null ? 0
						: searchEngineColumns.size() : urlColumns == null ? 0 : urlColumns
						.size();
					// Past 4 search-engine columns or 3 URL columns, auto-resize is turned off, so
					// the columns keep their set widths instead of being squeezed.
					if (size > (groupByUrl ? 4 : 3))
						table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
					else
						table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);

					applyColumnWidths();
					if (firstLoad)
					{
						firstLoad = false;
					}
					// Separate messages for no loaded rows at all and for rows that the display
					// filter removed.
					if (allRows == null || allRows.size() == 0)
						table.SetBackgroundMessage(UserInterface.noDataMessage, ((Project) getToolPanel()
							.getProject()).getUpdateTask());
					else if (visibleRows == null || visibleRows.size() == 0)
						table.SetBackgroundMessage(UserInterface.noDataFilterMessage, null);
					else
						table.SetBackgroundMessage(null, null);
					table.repaint();
					setDone(true);
				}
			});

		}

		@Override
		public AbstractResultSet getResultSet()
		{
			return resultSet;
		}

		public void releaseResults()
		{
			// Drops every loaded value; resetState calls this.
			resultSet.CleanupAll();
		}

		@Override
		public void reset()
		{
			if (!groupByUrl)
				searchEngineColumns = new Vector(((Project) getToolPanel().getProject()).getSearchEngineIdsByName()
					.keySet());
			// the query reads the days the date panel shows: the selected date and the compare date
			lastStartJulian = contentView.getSelectedDate().GetJulianDay();
			lastEndJulian = contentView.getCompareDate().GetJulianDay();
		}

	}

	/**
	 * On mouse release, records the first column's width; buildTable registers it both as a header
	 * resize listener and as a header mouse listener.
	 */
	private class ColumnWidthListener extends MouseAdapter
	{
		public void mouseReleased(MouseEvent e)
		{
			columnWidth = table.GetColumnWidth(0);
		}
	}

	/**
	 * Column 0 compares the first cell's url case-insensitively. Other columns compare current
	 * counts, then previous counts, then the url text. Out-of-range columns compare as equal.
	 */
	class RowComparator extends ColumnDescriptor
	{
		@Override
		public int compareColumn(Object o1, Object o2, int sortColumn, boolean ascending)
		{
			Vector row1 = (Vector) o1;
			Vector row2 = (Vector) o2;
			if (sortColumn < 0 || sortColumn >= row1.size())
				return 0;
			TargetEntry entry1 = (TargetEntry) row1.get(0);
			TargetEntry entry2 = (TargetEntry) row2.get(0);
			int r = 0;
			if (sortColumn == 0)
				r = entry1.url.compareToIgnoreCase(entry2.url);
			else
			{
				PageCounts counts1 = (PageCounts) row1.get(sortColumn);
				PageCounts counts2 = (PageCounts) row2.get(sortColumn);
				r = compareCounts(counts1.getCurrent(), counts2.getCurrent());
				if (r == 0)
					r = compareCounts(counts1.getPrevious(), counts2.getPrevious());
				if (r == 0 && entry1 != null && entry2 != null)
				{
					r = entry1.url.compareToIgnoreCase(entry2.url);
				}
			}
			int factor = 1;
			if (ascending == false)
				factor = -1;
			return r * factor;
		}

		/**
		 * A larger count sorts first and a missing one (-1) sorts last: with count1 = 120 and
		 * count2 = 100 the difference is -20, so the result is -1. Descending order flips both.
		 */
		private int compareCounts(int count1, int count2)
		{
			int change = 0;
			if (count1 == -1 && count2 == -1)
				change = 0;
			else if (count1 == -1)
				change = 1;
			else if (count2 == -1)
				change = -1;
			else
			{
				int difference = count2 - count1;
				change = 0;
				if (difference > 0)
					change = 1;
				if (difference < 0)
					change = -1;
			}
			return change;
		}

	}

	class SortHeaderListener implements TreeSortListener
	{

		public void sortChanged(SortEvent e)
		{
			// Only the column is passed on to sortState; visibleRows is sorted in place, and the
			// header is repainted so the sort icon moves.
			int sortColumn = e.getColumn();
			sortState.setSortColumn(sortColumn);
			Collections.sort(visibleRows, sortState);
			tableModel.fireTableDataChanged();
			table.repaint();
			table.getTableHeader().repaint();
			MouseEvent ev = e.getMouseEvent();
			if (ev != null && ev.getSource() instanceof JTableHeader)
				((JTableHeader) ev.getSource()).repaint();
		}
	}

	/**
	 * Holds one target URL's text, the value from the target URL result set that forms the second
	 * part of the result key, and the domain's color.
	 */
	class UrlCount
	{
		private String url;
		private Integer count;
		private Color color;

		public UrlCount(String url, Integer count, Color color)
		{
			super();
			this.url = url;
			this.count = count;
			this.color = color;
		}

		public String getUrl()
		{
			return url;
		}

		public Integer getCount()
		{
			return count;
		}

		public Color getColor()
		{
			return color;
		}
	}

	/**
	 * current belongs to the selected date and previous to the compare date, with -1 for no data.
	 * The add methods ignore values of 0 or less and treat -1 as 0 before adding: -1 plus 5 gives
	 * 5, and 3 plus 0 stays 3.
	 */
	class PageCounts
	{
		private int current;
		private int previous;

		public PageCounts(int current, int previous)
		{
			super();
			this.current = current;
			this.previous = previous;
		}

		public int getCurrent()
		{
			return current;
		}

		public int getPrevious()
		{
			return previous;
		}

		public void addCurrent(int pos)
		{
			if (pos <= 0)
				return;
			if (current < 0)
				current = 0;
			current += pos;
		}

		public void addPrevious(int end)
		{
			if (end <= 0)
				return;
			if (previous < 0)
				previous = 0;
			previous += end;
		}
	}

	/**
	 * When disabled, combo actions are ignored; callers turn it off around setting the combo's
	 * index themselves.
	 */
	class FilterToggleListener implements ActionListener
	{
		private boolean enabled = true;

		public FilterToggleListener()
		{

		}

		public void setEnabled(boolean enabled)
		{
			this.enabled = enabled;
		}

		public void actionPerformed(ActionEvent e)
		{
			if (enabled)
				IndexedPagesOverview.this.filterRows(true);
		}
	}

	class FilterComponent extends FilterPane
	{
		public FilterComponent()
		{
			super(Application.getResourceBundle());
		}

		/**
		 * Called when the filter text or criteria change; it refilters the loaded rows at once,
		 * without a reload.
		 */
		public void FilterData()
		{
			IndexedPagesOverview.this.filterRows(true);
		}
	}

	/**
	 * A null array gives an empty set, and duplicate entries collapse.
	 */
	private HashSet toSet(String[] a)
	{
		if (a == null)
			return new HashSet();
		HashSet s = new HashSet();
		for (int i = 0; i < a.length; i++)
		{
			s.add(a[i]);
		}
		return s;
	}

	/**
	 * Collects each parser's getUrl value; a null array gives an empty set.
	 */
	private HashSet toUrlSet(DomainParser[] a)
	{
		if (a == null)
			return new HashSet();
		HashSet s = new HashSet();
		for (int i = 0; i < a.length; i++)
		{
			s.add(a[i].getUrl());
		}
		return s;

	}

	@Override
	public String getTitle()
	{
		return "com/evdevel/ui/images/table2.png";
	}

	/** The view's date panel reloads the shown view once its input tree has loaded (DatePanel.inputTreeLoaded). */
	@Override
	public void reload()
	{
		apply();
	}

	/**
	 * Does nothing when the dates fail the check. Unlike refresh3, it also queues the date
	 * panel action.
	 */
	public void apply()
	{
		if (!contentView.isPanelValid())
			return;
		((Project) getOwner().getProject()).setReportOutputView(
			getOwner(),
			outputManager);
		// Run before the date panel action is queued, so the group combo already matches the
		// report's mode.
		syncGroupMode();
		getOwner().addAction(contentView);
	}

	@Override
	public void refresh3()
	{
		if (!contentView.isPanelValid())
			return;
		((Project) getOwner().getProject()).setReportOutputView(
			getOwner(),
			outputManager);
		syncGroupMode();
	}

	/**
	 * groupByUrl is the inverse of the report's mode. When the two differ, the field and the combo
	 * are updated, and the combo change can fire the group listener, which queues a reload if the
	 * last load finished.
	 */
	private void syncGroupMode()
	{
		if (groupByUrl != !report.getSelectedMode())
		{
			groupByUrl = !report.getSelectedMode();
			if (!groupByUrl)
				groupCombo.setSelectedIndex(0);
			else
				groupCombo.setSelectedIndex(1);
		}

	}

	public void setGroupIndex(int index)
	{
		groupCombo.setSelectedIndex(index);
	}

	@Override
	public void setShown(boolean show)
	{
		// Only on a change from shown to hidden is the current mode written back to the report.
		if (isShown() && !show)
		{
			report.setSelectedMode(!groupByUrl);
		}
		super.setShown(show);
	}

	/**
	 * This view always reports not done; the group listener checks overviewPanel.isDone instead.
	 */
	public boolean isDone()
	{
		return false;
	}

	/**
	 * Every value is stored as a string; restoreState parses the three indexes with
	 * Integer.parseInt, so each key must be present.
	 */
	public Hashtable saveState()
	{
		Hashtable state = new Hashtable();
		state.put(GROUP_INDEX_KEY, Integer.toString(groupCombo.getSelectedIndex()));
		state.put(DISPLAY_INDEX_KEY, Integer.toString(displayCombo.getSelectedIndex()));
		state.put(FILTER_COMPONENT_INDEX_KEY, Integer.toString(filterComponent.GetSelectedIndex()));
		state.put(FILTER_COMPONENT_TEXT_KEY, filterComponent.GetFilterText());
		return state;
	}

	public void restoreState(Hashtable state)
	{
		// group index 0 groups the report by search engine
		int selectedGroupIndex = Integer.parseInt((String) state.get(GROUP_INDEX_KEY));
		groupCombo.setSelectedIndex(selectedGroupIndex);
		if(selectedGroupIndex == 0)
		{
			report.setSelectedMode(true);
		}
		else
		{
			report.setSelectedMode(false);
		}
		// The display index is restored with the listener off, and the filter component is
		// restored next; a single full reload is queued at the end.
		displayListener.setEnabled(false);
		displayCombo.setSelectedIndex(Integer.parseInt((String) state.get(DISPLAY_INDEX_KEY)));
		displayListener.setEnabled(true);
		filterComponent.SetSelectedIndex(Integer.parseInt((String) state
				.get(FILTER_COMPONENT_INDEX_KEY)));
		filterComponent.SetFilterText((String) state.get(FILTER_COMPONENT_TEXT_KEY));
		getOwner().addAction(overviewPanel);
	}
}
