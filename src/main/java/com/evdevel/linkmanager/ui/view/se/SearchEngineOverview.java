/*
 * Shows, for two days picked in a date panel (the selected day and the compare day), one value per
 * target URL and search engine in a table. The table is grouped either with a row per URL and a
 * column per engine (byEngine) or with a row per engine and a column per URL. SEOutputPanel builds
 * a select statement in getName, reads the returned values from its result set in loadData, and
 * turns them into row vectors of an EngineLabel followed by CompareToData cells. filterRows copies
 * the rows that pass the text filter and the moved up/down/changed choice into visibleRows and
 * sorts them with the shared RowComparator; the two table models and the renderer read only
 * visibleRows. Grouping, column width and the compare toggle are saved to project settings in
 * update and read back in reset.
 */
package com.evdevel.linkmanager.ui.view.se;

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
import com.evdevel.linkmanager.ui.SearchEngineChart;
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
import com.evdevel.ui.ToolPanelBase;
import com.evdevel.ui.TreePanel;
import com.evdevel.ui.UIOutputViewManager;
import com.evdevel.ui.WrapLayout;
import com.evdevel.ui.treetable.SortEvent;
import com.evdevel.ui.treetable.TreeSortListener;
import com.evdevel.ui.treetable.TreeTableEvent;
import com.evdevel.ui.util.IconSet;
import com.evdevel.util.AbstractClearFiltersButton;
import com.evdevel.util.DomainParser;
import com.evdevel.util.ExtendedFilterPane;
import com.evdevel.util.FilterPane;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.PatchInstaller;
import com.evdevel.util.SearchEngineLoader;
import com.evdevel.util.SystemInfo;
import com.evdevel.util.WebUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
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
import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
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
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

public class SearchEngineOverview extends AbstractSectionPanel
{
	/**
	 * Supplies the selected and compare dates, and serves as both the header and footer panel and
	 * as the PanelModel of this view.
	 */
	private DatePanel mainPanel;
	private SEOutputPanel	outputPanel;
	/**
	 * Collects database changes; a change flagged NEW starts a fresh record, any other change is
	 * merged into the current one.
	 */
	private DatabaseChangeInfo lastEvent;

	/**
	 * Static, so every instance shares one sort state; each constructor replaces it, and
	 * createComparator copies its column and direction.
	 */
	private static RowComparator rowComparator;

	private HashSet selectedUrls;	//selected Targets in nav. panel
	private HashSet selectedDomains;//selected Hosts in nav. panel
	/**
	 * Both stay -1 until refreshData or the output panel's reset reads them: start is the selected
	 * day, end is the compare day, and both are used as column keys into the query results.
	 */
	private int startJulianDay = -1;
	private int endJulianDay = -1;
	private ResourceBundle resources;
	private FilterCombo displayTargetCombo;
	/**
	 * Text filter whose selected index is one of the FILTER_ modes that matchesFilter checks.
	 */
	private FilterComponent filterPane = new FilterComponent();
	/**
	 * Lets code set the display combo without triggering a refilter, by switching the gate off
	 * around the change.
	 */
	private ActionGate filterListener; //listens display targets combo

	private FixedColumnsTable reportTable;

	/**
	 * Each entry is a Vector of an EngineLabel, then (in engine mode only) a total CompareToData,
	 * then one CompareToData per engine or URL column; loadData rebuilds it.
	 */
	private Vector rows = new Vector();//keep engine name, color and data
	/**
	 * Filtered and sorted copies of rows; the only data the table models, renderer and header sort
	 * read.
	 */
	private Vector visibleRows = new Vector();//visible here
	/**
	 * Engine mode only: per domain, one aggregated row and the count of paths seen for that
	 * domain; both are cleared at the start of each engine-mode load.
	 */
	private Hashtable domainRows = new Hashtable();
	private Hashtable domainCounts = new Hashtable();

	/**
	 * True when the rows are URLs and the columns are engines (group-by index 1); false when the
	 * rows are engines and the columns are URLs.
	 */
	private boolean byEngine;//column type
	/**
	 * While true, the next load swaps in a new table model and treats the load as a structure
	 * change; resetView sets it again.
	 */
	private boolean initialLoad = true;

	/**
	 * The grouping the current table model was built for; a difference from byEngine makes
	 * loadData swap the model.
	 */
	private boolean lastByEngine;

	/**
	 * Engine names used as headers in engine mode, read at column index minus 2 because of the
	 * label and total columns.
	 */
	private Vector engineNames; //SE names
	/**
	 * URL column headers for URL mode, in the same order as the row cells, read at column index
	 * minus 1.
	 */
	private Vector urlNames; //URL names
	private AbstractTableModel tableModel;
	private UIOutputViewManager outputViewManager;

	private JPanel toolbarPanel;
	private FilterCombo groupByCombo;
	private AbstractClearFiltersButton clearFiltersButton;
	/**
	 * When false, the group-by listener ignores selection changes.
	 */
	private boolean listenerEnabled = true;

	/**
	 * Outer instance, used inside SEOutputPanel for the lock state.
	 */
	private SearchEngineOverview self;

	private TreePanel outputView;

	private JToggleButton compareToggle;

	/**
	 * Width of the fixed first column, captured after a header mouse release and saved by update.
	 */
	private int columnWidth = 300;

	private	SearchEngineChart chart;

	/**
	 * While false the cell renderer returns null for every cell; it is cleared when the grouping
	 * changes and set again once a load finishes or when no load is started.
	 */
	private boolean rendererEnabled = true;

	/**
	 * Project-settings keys; only the width, display index and extra-data keys are read in this
	 * class.
	 */
	public static final String COLUMN_WIDTH_KEY 		= "SearchEngineOverview.ColumnWidth";
	public static final String SELECTED_FILTER_INDEX_KEY 	= "SearchEngineOverview.SelectedFilterIndex";
	public static final String COLUMN_SORT_KEY 			= "SearchEngineOverview.ColumnSort";
	public static final String COLUMN_SORT_ORDER_KEY 		= "SearchEngineOverview.ColumnSortOrder";
	public static final String DISPLAY_FILTER_INDEX_KEY 	= "SearchEngineOverview.DisplayFilterIndex";

	private static final String SHOW_EXTRA_DATA_KEY 		= "SearchEngineOverview.ShowExtraData";

	private static final int DEFAULT_COLUMN_WIDTH = 300;

	/**
	 * Filter modes matching the filter pane's selected index; FILTER_REGEX_ALIAS has the same
	 * value as FILTER_REGEX.
	 */
	public static final int FILTER_CONTAINS = 0;
	public static final int FILTER_EQUALS = 1;
	public static final int FILTER_STARTS_WITH = 2;
	public static final int FILTER_REGEX = 3;
	public static final int FILTER_MODE_COUNT = 4;

	public static final int FILTER_REGEX_ALIAS = 3;

	/**
	 * The compare file is read at most once; compareData can stay null after that read, and then
	 * no reference rows are added.
	 */
	private boolean dataLoaded = false;
	private HashMap compareData;

	/**
	 * Keys of the table returned by saveFilterState and read by restoreFilterState; all values are
	 * stored as strings.
	 */
	public final static String GROUP_BY_KEY		= "filter groupBy index";
	public final static String DISPLAY_TARGET_KEY = "filter displayTarget index";
	public final static String FILTER_TEXT_KEY 	= "filter component text";
	public final static String FILTER_INDEX_KEY 	= "filter component index";

	/**
	 * Creates the shared comparator, the date panel and the output panel, and adds the output
	 * panel as the date panel's chart; getToolPanel is usable here because super has already run.
	 */
	public SearchEngineOverview(SearchEngineChart addon,
		TreePanel outPanel, UIOutputViewManager outputViewManager)
	{
		super (addon);

		chart = addon;
		this.outputViewManager = outputViewManager;
		outputView = outPanel;

		rowComparator = new RowComparator();
		mainPanel = new DatePanel(addon, outputView, this, 0);
		outputPanel = new SEOutputPanel(getToolPanel());
		mainPanel.addChart(outputPanel);

		resources = Application.getResources();
		self = this;
	}

	/**
	 * Does nothing before createTable has built a model. Only the visible rows and the header
	 * lists are replaced, so the table shows no columns while rows keeps its data for the next
	 * filter.
	 */
	public void clearData()
	{
		if (tableModel == null)
			return;
		visibleRows = new Vector();
		engineNames = new Vector();
		urlNames = new Vector();
		tableModel.fireTableDataChanged();
	}

	public String getReportTitle()
	{
		return Message.Arg(Application.getResources(), "report.se");
	}

	/**
	 * Rebuilds visibleRows from rows using the display combo: 0 keeps every row that passes the
	 * text filter; 1, 2 and 3 also need at least one cell that moved up, moved down, or either.
	 * Rows are copied, so sorting visibleRows never reorders rows.
	 */
	public void filterRows(boolean update)
	{
		int selected = displayTargetCombo.getSelectedIndex();

		visibleRows.clear();
		switch (selected)
		{
			case 0:			// All Targets
				for (int i = 0; i < rows.size(); i++)
				{
					Vector row = (Vector)rows.get(i);

					if (matchesFilter(((EngineLabel) row.get(0)).url))
					{
						Vector newRow = copyVector(row);
						visibleRows.add(newRow);
					}
				}
				break;
			case 1:      // Moved Up
				for (int i = 0; i < rows.size(); i++)
				{
					Vector row = (Vector)rows.get(i);

					if (matchesFilter(((EngineLabel) row.get(0)).url))
					{
						// Scanning starts after the label, and in engine mode after the total
						// too, so a row qualifies when any single engine or URL column matches
						// the change.
						for (int j = byEngine ? 2 : 1; j < row.size(); j++)
						{
							CompareToData compareToData = (CompareToData) row.get(j);
							// getChangeIcon returns null for equal positions, so the null check
							// must come before equals; cells with NO_DATA, NEW_POSITION or
							// LOST_POSITION icons never qualify.
							if ( getChangeIcon(compareToData.GetCurrentPosition(),
								compareToData.GetPreviousPosition()) == null)
								continue;
							if ( getChangeIcon(compareToData.GetCurrentPosition(),
								compareToData.GetPreviousPosition()).equals(IconSet.MOVED_UP) )

							{
								Vector newRow = copyVector(row);
								visibleRows.add(newRow);
								break;
							}
						}
					}
				}
				break;

			case 2:		// Moved Down
				for (int i = 0; i < rows.size(); i++)
				{
					Vector row = (Vector)rows.get(i);

					if (matchesFilter(((EngineLabel) row.get(0)).url))
					{
						for (int j = byEngine ? 2 : 1; j < row.size(); j++)
						{
							CompareToData compareToData = (CompareToData) row.get(j);

							if ( getChangeIcon(compareToData.GetCurrentPosition(),
								compareToData.GetPreviousPosition()) == null)
								continue;

							if ( getChangeIcon(compareToData.GetCurrentPosition(),
								compareToData.GetPreviousPosition()).equals(IconSet.MOVED_DOWN) )

							{
								Vector newRow = copyVector(row);
								visibleRows.add(newRow);
								break;
							}
						}
					}
				}
				break;

			case 3:		// Changed
				// Changed accepts only MOVED_UP or MOVED_DOWN, so a row whose only difference is a
				// new or lost position is left out.
				for (int i = 0; i < rows.size(); i++)
				{
					Vector row = (Vector)rows.get(i);

					if (matchesFilter(((EngineLabel) row.get(0)).url))
					{
						for (int j = byEngine ? 2 : 1; j < row.size(); j++)
						{
							CompareToData compareToData = (CompareToData) row.get(j);

							if ( getChangeIcon(compareToData.GetCurrentPosition(),
								compareToData.GetPreviousPosition()) == null)
								continue;

							if ( getChangeIcon(compareToData.GetCurrentPosition(),
								compareToData.GetPreviousPosition()).equals(IconSet.MOVED_DOWN)
								||
								getChangeIcon(compareToData.GetCurrentPosition(),
								compareToData.GetPreviousPosition()).equals(IconSet.MOVED_UP) )
							{
								Vector newRow = copyVector(row);
								visibleRows.add(newRow);
								break;
							}
						}
					}
				}
				break;
		}

		// Reference rows exist only in engine mode and are added when the toggle is not selected.
		// They are added after filtering, so neither the text filter nor the combo removes them,
		// but they are sorted together with the other rows.
		Vector compRows = byEngine? buildCompareRows(engineNames) : null;
		if (compRows != null && !compareToggle.isSelected())
			visibleRows.addAll(copyVector(compRows));

		Collections.sort(visibleRows, rowComparator);

		// loadData passes false because it fires its own data or structure change once the model
		// is in place.
		if (update)
		{
			tableModel.fireTableDataChanged();
			reportTable.repaint();
		}
	}

	/**
	 * Shallow copy: the new Vector holds the same CompareToData objects as the source, and a null
	 * source gives an empty Vector.
	 */
	private Vector copyVector(Vector src)
	{
		Vector dest = new Vector();
		if (src != null)
			dest.addAll(src);
		return dest;
	}

	/**
	 * Column 0 gets the stored width and every other column a fixed 120 pixels; nothing happens
	 * while the table has no columns.
	 */
	private void applyColumnWidths()
	{
		int last = reportTable.getColumnCount();
		if (last > 0)
		{
			reportTable.SetColumnWidth(0, columnWidth);
			for (int i = 1; i< last; i++)
				reportTable.SetColumnWidth(i, 60*2);
		}
	}

	public void handleEvent(DatabaseChangeInfo e)
	{
		// Without an earlier event, or when the new one is flagged NEW, a new record is started
		// from its changes.
		if (lastEvent != null && !e.hasFlag(DatabaseChangeInfo.NEW))
		{
			lastEvent.addChanges(e.getChanges());
		}
		else
			lastEvent = new DatabaseChangeInfo(e.getChanges());
	}

	@Override
	public JPanel createHeaderPanel()
	{
		return mainPanel.getPanel();
	}

	@Override
	public JPanel createSidePanel()
	{
		toolbarPanel = new JPanel(new WrapLayout(FlowLayout.LEFT));
		// The listener takes itself off while repainting and then re-adds itself, so the repaint
		// cannot call it again before it returns.
		toolbarPanel.addComponentListener( new ComponentAdapter()
		{
			@Override
			public void componentResized(ComponentEvent e)
			{
				toolbarPanel.removeComponentListener(this);
				toolbarPanel.repaint();
				toolbarPanel.addComponentListener(this);
			}
		});
		JPanel ckPanel = new JPanel(new BorderLayout(2, 0));
		JPanel targetsPanel = new JPanel(new BorderLayout());

		String[] ck = new String[]
		{
			Message.Arg(resources, "ses"),
			Message.Arg(resources, "urls"),
		};

		String[] ckIcons = new String[]
		{
			"com/evdevel/ui/images/orderby1.png",
			"com/evdevel/ui/images/orderby2.png",
		};

		groupByCombo = new FilterCombo(ck, ckIcons);
		groupByCombo.setFocusable(false);

		// Handles group-by changes. DESELECTED events are skipped so each switch is handled once,
		// and cells are hidden until the reload rebuilds the rows for the new grouping.
		groupByCombo.addItemListener(
			new ItemListener()
			{
				public void itemStateChanged(ItemEvent event)
				{
					if (!listenerEnabled)
						return;
					if (event.getStateChange() == ItemEvent.DESELECTED)
					{
						return;
					}
					rendererEnabled = false;
					// Index 1 (URLs as rows) sets byEngine; the chart stores the inverse, the same
					// sense that update saves as LastSelectedMode.
					byEngine = groupByCombo.getSelectedIndex() == 1; 	//for urls
					chart.setLastSelectedMode(!byEngine);
					// A reload runs only when the output panel has finished; otherwise the
					// renderer is turned back on, because no load would do it.
					if (outputPanel.isDone())
						getToolPanel().runUpdate(outputPanel);
					else
						rendererEnabled = true;
				}
			});

		JLabel targetsLabel = new JLabel(Message.Arg(resources, "filter.display.targets"));
		targetsLabel.setVerticalAlignment(SwingConstants.CENTER);
		ckPanel.add(targetsLabel, BorderLayout.WEST);

		String[] filterCriterias = new String[]
		{
			Message.Arg(resources, "filter.allurls"),
			Message.Arg(resources, "up"),
			Message.Arg(resources, "down"),
			Message.Arg(resources, "changed")
		};

		String[] filterCriteriaIcons = new String[]
		{
			"com/evdevel/ui/images/all_urls.png",
			"com/evdevel/ui/images/moved-up.png",
			"com/evdevel/ui/images/moved-down.png",
			"com/evdevel/ui/images/changed.png"
		};

		// Fills the text filter's criteria from the default list, each with no icon.
		for( Iterator iterator = ExtendedFilterPane.GetDefaultCriterias().iterator(); iterator.hasNext(); )
		{
			String filterText = (String)iterator.next();

			filterPane.AddCriteria(filterText, null);
		}

		displayTargetCombo = new FilterCombo(filterCriterias, filterCriteriaIcons);
		displayTargetCombo.setFocusable(false);
		ckPanel.add(displayTargetCombo, BorderLayout.CENTER);

		filterListener = 	new ActionGate();
		displayTargetCombo.addActionListener(filterListener);

		targetsPanel.add(filterPane, BorderLayout.CENTER);
		compareToggle = new JToggleButton();
		compareToggle.setFocusable(false);
		compareToggle.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		compareToggle.setSelectedIcon(new ImageIcon(ClassLoader.getSystemResource(
			"com/evdevel/ui/images/file.png")));
		compareToggle.setIcon(new ImageIcon(ClassLoader.getSystemResource(
			"com/evdevel/ui/images/filedel.png")));
		compareToggle.setContentAreaFilled(false);
		compareToggle.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		// Passing false for update leaves the toggle in the state the click gave it; the call only
		// refilters and updates the tooltip.
		compareToggle.addActionListener( new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				setCompareMode(false, false);
			}
		});

		JLabel groupLabel = new JLabel(Message.Arg(resources, "group.by"));
		groupLabel.setVerticalAlignment(SwingConstants.CENTER);

		toolbarPanel.add(groupLabel);
		toolbarPanel.add(groupByCombo);
		toolbarPanel.add(ckPanel);
		toolbarPanel.add(targetsPanel);
		toolbarPanel.add(compareToggle);

		clearFiltersButton = new AbstractClearFiltersButton( AbstractApplication.getResources() )
		{
			// The gate is off while the combo is reset so only the final reload rebuilds the
			// table, instead of an extra refilter before it.
			@Override
			public void ClearFilters()
			{
				filterListener.setEnabled( false );
				displayTargetCombo.setSelectedIndex( 0 );
				filterListener.setEnabled( true );

				filterPane.SetFilterText( "" );

				getToolPanel().runUpdate( outputPanel );
			}
		};

		toolbarPanel.add(clearFiltersButton);

		if (SystemInfo.isWindows())
			toolbarPanel.setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 0));
		return toolbarPanel;
	}

	/**
	 * With update true, the toggle is first forced to value; in both cases visibleRows is rebuilt
	 * and the tooltip follows the toggle.
	 */
	public void setCompareMode(boolean update, boolean value)
	{
		if (update)
			compareToggle.setSelected(value);
		filterRows(true);

		if (compareToggle.isSelected())
			compareToggle.setToolTipText(Message.Arg(Application.getResources(), "show.compare.data"));
		else
			compareToggle.setToolTipText(Message.Arg(Application.getResources(), "hide.compare.data"));
	}

	/**
	 * Each call builds a new table through the output panel and replaces tableModel and
	 * reportTable.
	 */
	@Override
	public JComponent getFirstComponent()
	{
		return outputPanel.createTable();
	}

	public void setScale(double f)
	{
	}

	/**
	 * Restores view state from project settings: sort on column 1 ascending, filter mode 0, the
	 * stored display index (set with the gate off so it does not refilter), and the compare
	 * toggle. lastByEngine is set opposite to byEngine so the next load sees a grouping change and
	 * builds a new model.
	 */
	@Override
	public void reset()
	{
		rowComparator.setColumn(1);
		rowComparator.setAscending(true);

		filterPane.SetSelectedIndex(0);
		filterListener.setEnabled(false);
		displayTargetCombo.setSelectedIndex(getToolPanel().getProject().getSettings().getInt(DISPLAY_FILTER_INDEX_KEY, 0));
		filterListener.setEnabled(true);
		compareToggle.setSelected(getToolPanel().getProject().getSettings().getBoolean(SHOW_EXTRA_DATA_KEY, false));
		if (compareToggle.isSelected())
			compareToggle.setToolTipText(Message.Arg(Application.getResources(), "show.compare.data"));
		else
			compareToggle.setToolTipText(Message.Arg(Application.getResources(), "hide.compare.data"));

		// The chart's mode is the inverse of byEngine: true in the chart means URL columns
		// (group-by index 0), with the compare toggle hidden.
		byEngine = ! chart.isLastSelectedMode();
		lastByEngine = !byEngine;
		if (byEngine == true)
		{
			groupByCombo.setSelectedIndex(1);
			compareToggle.setVisible(true);
		}
		else
		{ //for Urls
			groupByCombo.setSelectedIndex(0);
			compareToggle.setVisible(false);
		}

		applyStoredColumnWidth();
	}

	/**
	 * Apply saved column width after a reset.
	 */
	private void applyStoredColumnWidth()
	{
		ProjectSettings2	settings = getToolPanel().getProject().getSettings();
		if (reportTable.getColumnCount() <= 0)
			return;
		columnWidth = settings.getInt(COLUMN_WIDTH_KEY, DEFAULT_COLUMN_WIDTH);
		applyColumnWidths();
	}

	/**
	 * Saves grouping, first-column width and compare toggle; LastSelectedMode is stored as
	 * !byEngine, the same sense the chart uses.
	 */
	@Override
	public void update()
	{
		ProjectSettings2	settings = getToolPanel().getProject().getSettings();
		settings.setBoolean("LastSelectedMode", !byEngine);
		settings.setInt(COLUMN_WIDTH_KEY, columnWidth);
		settings.setBoolean(SHOW_EXTRA_DATA_KEY, compareToggle.isSelected());
		settings.save();
	}

	public void onClose()
	{
	}

	/**
	 * Builds a fresh LinkArrayComparator with the shared comparator's current column and
	 * direction, so later sort changes do not affect it.
	 */
	public static Comparator createComparator()
	{
		LinkArrayComparator ret  = new LinkArrayComparator();
		ret.setColumn(rowComparator.getColumn());
		ret.setAscending(rowComparator.isAscending());
		return ret;
	}

	private boolean matchesFilter(String testString)
	{
		String phrase = filterPane.GetFilterText();

		if (phrase == null || phrase.length() == 0)
			return true;

		int mode = filterPane.GetSelectedIndex();

		switch (mode)
		{
			case FILTER_CONTAINS:
				return testString.toLowerCase().indexOf(phrase.toLowerCase()) != -1;
			case FILTER_EQUALS:
				return testString.toLowerCase().equals(phrase.toLowerCase());
			case FILTER_STARTS_WITH:
				return testString.toLowerCase().startsWith(phrase.toLowerCase());
			case FILTER_REGEX:
				try
				{
					return testString.matches(phrase);
				}
				catch (Throwable t)
				{
				}
				return true;
			default:
				break;
		}

		return true;
	}

	/**
	 * Empties the query results and restores the default first-column width; initialLoad makes the
	 * next load rebuild the model.
	 */
	public void resetView()
	{
		initialLoad = true;
		outputPanel.clearResults();
		columnWidth = DEFAULT_COLUMN_WIDTH;
		reportTable.Reset();
	}

	/**
	 * Removes the first row whose label is exactly the domain plus one character, i.e. its root
	 * path: for domain "a.com" the row "a.com/" (length 6 = 5 + 1) is removed, and the search
	 * stops there.
	 */
	private void removeDomainRow(String domain)
	{
		if (rows == null)
			return;

		for (int i = 0; i < rows.size(); i++)
		{
			Vector row = (Vector) rows.elementAt(i);
			EngineLabel l = (EngineLabel) row.elementAt(0);
			String rDomain = WebUtils.GetDomain(l.url);
			if (rDomain.equals(domain) && l.url.length() == rDomain.length() + 1)
			{
				rows.remove(i);
				return;
			}
		}
	}

	/**
	 * A position of -1 means no value. Both missing gives NO_DATA, only the previous missing gives
	 * NEW_POSITION, only the current missing gives LOST_POSITION. Otherwise a larger current value
	 * gives MOVED_UP and a smaller one MOVED_DOWN: current 5 and previous 3 give MOVED_UP, and
	 * equal values give null.
	 */
	public ImageIcon getChangeIcon(
		int currentPosition,
		int	previousPosition
	)
	{
		if (previousPosition == -1 && currentPosition == -1)
			return IconSet.NO_DATA;

		if (previousPosition == -1)
		{
			if (currentPosition != -1)
				return IconSet.NEW_POSITION;
			else
				return null;
		}

		if (currentPosition == -1)
		{
			if (previousPosition != -1)
				return IconSet.LOST_POSITION;
			else
				return null;
		}

		if (currentPosition - previousPosition > 0 )
			return IconSet.MOVED_UP;
		else
		if (currentPosition - previousPosition < 0 )
			return IconSet.MOVED_DOWN;

			return null;
	}

	/**
	 * Orders row vectors by one column: column 0 by label ignoring case; other columns by current
	 * value, then previous value, then label. A column beyond the first row's size compares equal,
	 * and direction false negates the result.
	 */
	class RowComparator extends ColumnDescriptor
	{
		@Override
		public int compareColumn(Object obj1, Object obj2, int column, boolean direction)
		{
			Vector lo1 = (Vector) obj1;
			Vector lo2 = (Vector) obj2;

			if (column < 0 || column >= lo1.size())
				return 0;

			EngineLabel e1 = (EngineLabel) lo1.get(0);
			EngineLabel e2 = (EngineLabel) lo2.get(0);

			int mul = 0;
			if (column == 0)
			{
				mul = (e1.url).compareToIgnoreCase(e2.url);
			}
			else
			{
				CompareToData compareData1 = (CompareToData) lo1.get(column);
				CompareToData compareData2 = (CompareToData) lo2.get(column);

				mul = comparePositions(compareData1.GetCurrentPosition(), compareData2.GetCurrentPosition());
				if (mul == 0)

					mul = comparePositions(compareData1.GetPreviousPosition(), compareData2.GetPreviousPosition());

				if (mul == 0 && e1 != null && e2 != null)
					mul = e1.url.compareToIgnoreCase(e2.url);
			}

			int direct = 1;
			if (direction == false)
				direct = -1;

			return mul * direct;
		}
		/**
		 * A missing value (-1) compares after any present one; otherwise a smaller pos1 gives a
		 * positive result: (3, 7) gives 1, (7, 3) gives -1, (4, 4) gives 0.
		 */
		private int comparePositions(int pos1, int pos2)
		{
        	if (pos1 == -1 && pos2 == -1)
        		return 0;
        	else if (pos1 == -1)
        		return 1;
        	else if (pos2 == -1)
        		return -1;
        	else
        	{
	        	int diff = pos2 - pos1;
	        	if (diff > 0)
	        		return 1;
	        	if (diff < 0)
	        		return -1;
	        }
        	return 0;
		}
	}

	/**
	 * First cell of every row. url holds a target URL or, when isDomain is set, an engine name;
	 * color is used as the row's text color in engine mode.
	 */
	class EngineLabel
	{
		Color color;
		String url;
		boolean isDomain;

		EngineLabel(String url, Color color)
		{
			this(url, color, false);
		}

		EngineLabel(String url, Color color, boolean isDomain)
		{
			this.url = url;
			this.color = color;
			this.isDomain = isDomain;
		}

		/**
		 * Engine labels show the engine manager's display name; every other label shows its URL
		 * text.
		 */
		@Override
		public String toString()
		{
			if (!isDomain)
				return url;

			ISearchEngine se = Application.GetSearchEngineManager().getSearchEngine(url);
			return se.GetDisplayName(se.GetName());
		}
	}

	/**
	 * One target path with a value: url is "domain/path", count is the value read from the
	 * target-URL result set, and color comes from the domain.
	 */
	class PathCount
	{
		private String url;
		private Integer count;
		private Color color;

		public PathCount(String url, Integer count, Color color)
		{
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
	 * Controller that builds the table, supplies the query for the two days, and turns its results
	 * into rows in loadData, which finishes by scheduling the table update on the Swing event
	 * thread.
	 */
	public class SEOutputPanel extends ChartBase
	{
		private JPanel panel;
		private static final String TABLE_VIEW_NAME = "SE table view OutputPanel";

		private HashtableResultSet results = new HashtableResultSet(new int[] {0,1,2});

		public SEOutputPanel(ToolPanelBase panel)
		{
			super(panel);
		}

		protected void handleSelection(TreeTableEvent e,
							AbstractInfoSelectionListener infoPanel)
		{
		}

		/**
		 * Installs a fresh engine-column model with one fixed column. The same renderer serves
		 * String, Integer and CompareToData columns, since it chooses what to draw by the value's
		 * type. The popup is checked on both press and release because platforms raise the popup
		 * trigger on different events.
		 */
		public JComponent createTable()
		{
			tableModel = new SEColumnsReportModel();

			// one fixed column
			reportTable = new FixedColumnsTable(tableModel, 1);
			reportTable.AddHeaderResizeListener(new ColumnWidthListener());

			reportTable.setIntercellSpacing(new java.awt.Dimension(0, 1));

			reportTable.setDefaultRenderer(String.class, new OverviewTableRenderer());
			reportTable.setDefaultRenderer(CompareToData.class, new OverviewTableRenderer());
			reportTable.setDefaultRenderer(Integer.class, new OverviewTableRenderer());
			reportTable.AddHeaderListener(new HeaderSortListener());
			reportTable.SetHeaderRenderer(new HeaderRenderer());

			reportTable.getTableHeader().addMouseListener(new ColumnWidthListener());

			reportTable.AddMouseListener(new MouseAdapter()
			{
				@Override
				public void mousePressed(MouseEvent e)
				{
					showPopupIfTriggered(e);
				}

				@Override
				public void mouseReleased(MouseEvent e)
				{
					showPopupIfTriggered(e);
				}

				public void showPopupIfTriggered(MouseEvent e)
				{
					if (e.isPopupTrigger())
					{
						JPopupMenu main_popupMenu = new JPopupMenu();
						main_popupMenu.add(UserInterface.createTableMenu(reportTable));
						main_popupMenu.show(e.getComponent(), e.getX(), e.getY());
					}
				}
			});


			JPanel panel = new JPanel(new BorderLayout());
			panel.add(reportTable.GetDisplayComponent(), BorderLayout.CENTER);
			this.panel = panel;
			return panel;
		}

		/**
		 * Builds the table on first use, so later calls return the same panel.
		 */
		public JComponent	getComponent()
		{
			if (panel == null)
				createTable();
			return panel;
		}

		/**
		 * When both days are unchanged and the view is not locked, only a repaint is needed;
		 * otherwise a full update reloads the data. The selection sets the renderer uses for
		 * highlighting are refreshed in both cases.
		 */
		public void refreshData()
		{
			boolean lockScroll = (startJulianDay == mainPanel.getSelectedDate().GetJulianDay()
				&& endJulianDay == mainPanel.getCompareDate().GetJulianDay() && !self.isLocked());

			startJulianDay = mainPanel.getSelectedDate().GetJulianDay();
			endJulianDay   = mainPanel.getCompareDate().GetJulianDay();
			selectedUrls = toSet( ((Project) getOwner().getProject()).getSelectedUrls() );
			selectedDomains = toDomainSet( ((Project) getOwner().getProject()).getSelectedDomains() );

			// same period: repaint only, otherwise reload
			if (lockScroll)
				reportTable.repaint();
			else
				getOwner().runUpdate( this );
			if (self.isLocked())
			{
				self.setLocked(false);
			}
		}

		@Override
		public JulianDay getStartDay()
		{
			return new JulianDay(startJulianDay);
		};

		@Override
		public JulianDay getEndDay()
		{
			return new JulianDay(endJulianDay);
		};

		@Override
		public int getCount()
		{
			return 0;
		}

		@Override
		public int getStatus()
		{
			return 0;
		}

		/**
		 * Builds the select statement for both days and all project engines. Example: engine ids
		 * "3" and "7" with days 100 and 107 give "... where date in (100,107) and  searchengineid
		 * in (3,7);". Engine order follows the Hashtable key order, and with no engines the list
		 * is empty.
		 */
		@Override
		public String getName()
		{
			StringBuffer targets = new StringBuffer();
			StringBuffer engines = new StringBuffer();

			Hashtable ids = ((Project) getOwner().getProject()).getSearchEngineIdsByName();
			Set ses = ids.keySet();
			Iterator it;
			if (ses != null)
			{
				it = ses.iterator();
				while(it.hasNext())
				{
					String eng = (String) it.next();
					engines.append( (String) ids.get(eng));
					engines.append( (it.hasNext()? "," : ""));
				}
			}
			targets.append(startJulianDay);
			targets.append(",");
			targets.append(endJulianDay);

			StringBuffer query = new StringBuffer
				("select searchengineid||';'||targetid, date, linkscount from SearchEngineLinksInTime where date in (");
			query.append(targets.toString());
			query.append(") and  searchengineid in (");
			query.append(engines.toString());
			query.append(");");

			return query.toString();
		}

		@Override
		public String getDescription()
		{
			return TABLE_VIEW_NAME;
		}

		/**
		 * Bounds-checked cell access: null for a null or empty row or an index outside it;
		 * loadData uses this to find an existing aggregate cell in a domain row.
		 */
		private CompareToData getCompareData(int index, Vector rows)
		{
			if (rows == null || rows.size() == 0)
				return null;
			if (index < rows.size() && index >= 0)
				return (CompareToData) rows.elementAt(index);
			else
				return null;
		}

		/**
		 * Rebuilds rows from the target domains and URLs and the query results. It then schedules
		 * the model swap, sorting and refiltering on the event thread. changed records whether the
		 * column set differs from the previous load, which decides between a structure change and
		 * a data change.
		 */
		@Override
		public void loadData()
		{
			Vector engines = new Vector( ( (Project) getOwner().getProject()).getSearchEngineIdsByName().keySet() );

			Integer linkscount;
			String query = "";
			boolean changed = false;
			Vector lastUrls = new Vector();
			int lastCount;
			// Engine mode: the column set changed if the number of engines differs or an old
			// engine is missing; domain aggregates start empty for each load.
			if (byEngine)
			{
				lastCount = engineNames ==null? 0 : engineNames.size();
				if (engineNames != null)
					lastUrls.addAll(engineNames);
				engineNames = engines;
				if (lastCount != engineNames.size())
					changed = true;
				if (!changed)
					changed = !engineNames.containsAll(lastUrls);
				domainRows.clear();
				domainCounts.clear();
			}
			else
			{
				// URL mode: the old URL names are kept for comparison and the list is refilled
				// below, in the same loop that fills pathCounts.
				if (urlNames != null)
					lastUrls.addAll(urlNames);
				lastCount = urlNames == null? 0 : urlNames.size();
				if (urlNames == null)
					urlNames = new Vector();
				else
					urlNames.clear();
			}

			rows.clear();
			Vector pathCounts = new Vector();

			TargetDomainResultSet rsd = ((ProjectStorage) getOwner().getProject().getSettings())
				.refreshTargetDomains(this);
			TargetURLResultSet rsu =  ((ProjectStorage) getOwner().getProject().getSettings())
				.refreshTargetUrls(this);

			Collection domains = rsd.GetValues();
			Iterator itd = domains.iterator();
			Iterator itp;

			while(itd.hasNext())
			{
				TargetDomain domain = (TargetDomain)itd.next();
				// Domains without an id, and domains with no paths, add no rows.
				if(domain.GetID() == null)//skip domains without id
					continue;

				Collection paths =  rsu.GetURLPathsByDomainID(domain.GetID());
				if(paths == null)
					continue;
				itp = paths.iterator();
				while(itp.hasNext())
				{
					TargetURLPath tuPath = (TargetURLPath)itp.next();
					// Only paths with a non-null value become entries; the label joins the
					// domain's text and the path with "/".
					if ((linkscount = (Integer) rsu.GetValue(domain.GetID(), tuPath)) != null )
					{
						pathCounts.add( new PathCount(domain + "/" + tuPath.GetPath(),
							linkscount, domain.GetColor()));
						if (!byEngine)//the table is in "Urls mode"
							urlNames.add(domain + "/" + tuPath.GetPath());
					}
				}
			}

			if (byEngine)
			{//the table is in "SE mode"
				CompareToData futureRecord;
				Hashtable ids = ( (Project) getOwner().getProject()).getSearchEngineIdsByName();
				Iterator it = pathCounts.iterator();

				while(it.hasNext())
				{
					Vector row = new Vector();

					PathCount entry = (PathCount)it.next();
					row.add(new EngineLabel(entry.getUrl(), entry.getColor()));

					// The first path of a domain creates that domain's aggregate row with count 1;
					// each later path of the domain raises the count.
					String domain = WebUtils.GetDomain(entry.getUrl());
					Vector domainRow = (Vector) domainRows.get(domain);
					if (domainRow == null)
					{
						domainRow = new Vector();
						domainRows.put(domain, domainRow);
						domainCounts.put(domain, 1);
						domainRow.add(new EngineLabel(domain, entry.color));
					}
					else
					{
						Integer occurences = (Integer) domainCounts.get(domain);
						domainCounts.put(domain, occurences + 1);
					}

					// Starts at 1 because index 0 holds the label; the total is inserted at 1 only
					// after all engine cells are in place.
					int engineIndex = 1;
					Iterator git = engines.iterator();//fill row with info for selected engine name
					while(git.hasNext())
					{
						String urlSe = (String)git.next();
						String urlId = (String) ids.get(urlSe);
						// Results are looked up by engine id, ";" and the path's value, under the
						// start day (current) and the end day (previous); a missing or non-numeric
						// value stays -1.
						query = urlId + ";" + entry.getCount();

						String startValue = (String) results.GetValue(query, Integer.toString(startJulianDay));
						String endValue = (String) results.GetValue(query, Integer.toString(endJulianDay));
						int currentRecord  = -1;
						try
						{
							currentRecord = Integer.parseInt(startValue);
						}catch(Exception e){}
						int previousRecord = -1;
						try
						{
							previousRecord = Integer.parseInt(endValue);
						}catch(Exception e){}
						futureRecord = new CompareToData(currentRecord, previousRecord);
						// The first path of a domain adds a new aggregate cell; later paths add
						// only their positive values to it.
						CompareToData existingRecord = getCompareData(engineIndex, domainRow);
						if (existingRecord == null)
							domainRow.add(new CompareToData(currentRecord, previousRecord));
						else
						{
							existingRecord.AddCurrent(currentRecord);
							existingRecord.AddPrevious(previousRecord);
						}
						row.add(futureRecord);
						engineIndex++;
					}
					// The total sums the positive values and stays -1 when there are none: cells
					// (3, -1) and (5, 4) give a total of (8, 4). Inserting it at index 1 moves the
					// engine cells to index 2 onward, matching SEColumnsReportModel.
					int total1 = -1;
					int total2 = -1;
					for (int i = 0; i < row.size(); i++)
					{
						Object tempObj = row.elementAt(i);
						if (tempObj instanceof CompareToData)
						{
							CompareToData ct = (CompareToData) tempObj;
							if (ct.GetCurrentPosition() > 0)
							{
								if (total1 == -1)
									total1 = 0;
								total1 += ct.GetCurrentPosition();
							}
							if (ct.GetPreviousPosition() > 0)
							{
								if (total2 == -1)
									total2 = 0;
								total2 += ct.GetPreviousPosition();
							}
						}
					}
					row.insertElementAt(new CompareToData(total1, total2), 1);
					rows.add(row);
				}

				// Domain rows get their totals the same way, after all their path rows have been
				// added.
				Iterator domIt = domainRows.keySet().iterator();
				while (domIt.hasNext())
				{
					String domain = (String)domIt.next();
					Vector row = (Vector) domainRows.get(domain);
					int total1 = -1;
					int total2 = -1;
					for (int i = 0; i < row.size(); i++)
					{
						Object tempObj = row.elementAt(i);
						if (tempObj instanceof CompareToData)
						{
							CompareToData ct = (CompareToData) tempObj;
							if (ct.GetCurrentPosition() > 0)
							{
								if (total1 == -1)
									total1 = 0;
								total1 += ct.GetCurrentPosition();
							}
							if (ct.GetPreviousPosition() > 0)
							{
								if (total2 == -1)
									total2 = 0;
								total2 += ct.GetPreviousPosition();
							}
						}
					}
					row.insertElementAt(new CompareToData(total1, total2), 1);
					// For a domain with at most one path, its root-path row, if present, is
					// removed before the aggregate row is added.
					if (((Integer)domainCounts.get(domain)).intValue() <= 1)
						removeDomainRow(domain);
					rows.add(row);
				}
			}
			else
			{//the table is in "Urls mode": one row per search engine
				// URL columns changed if the count differs or a new URL was not in the previous
				// list.
				if (lastCount != urlNames.size() || !lastUrls.containsAll(urlNames))
				{
					changed = true;
				}

				Hashtable ids = ( (Project) getOwner().getProject()).getSearchEngineIdsByName();
				Iterator eit = engines.iterator();
				while (eit.hasNext())
				{
					Vector row = new Vector();

					String se = (String)eit.next();
					// One row per engine; cells follow pathCounts order, which matches urlNames,
					// so cell i+1 belongs to header i.
					row.add(new EngineLabel(se, null, true));

					Iterator pit = pathCounts.iterator();//all paths
					while (pit.hasNext())
					{
						PathCount entry = (PathCount)pit.next();

						String urlId = (String) ids.get(se);
						query = urlId + ";" + entry.getCount();

						String startValue = (String) results.GetValue(query, Integer.toString(startJulianDay));
						String endValue = (String) results.GetValue(query, Integer.toString(endJulianDay));

						int currentRecord  = -1;
						try
						{
							currentRecord = Integer.parseInt(startValue);
						}catch(Exception e){}
						int previousRecord = -1;
						try
						{
							previousRecord = Integer.parseInt(endValue);
						}catch(Exception e){}

						row.add(new CompareToData(currentRecord, previousRecord));
					}
					rows.add(row);
				}
			}
			// A grouping switch or a first load also counts as a structure change.
			if (!changed)
				changed = lastByEngine != byEngine || initialLoad;

			rendererEnabled = true;
			final boolean structureChanged = changed;

			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					compareToggle.setVisible(byEngine);

					// The model type must match the grouping; a new model is installed only on a
					// switch or first load.
					if (lastByEngine != byEngine || initialLoad)
					{
						if (byEngine)
							tableModel = new SEColumnsReportModel();
						else
							tableModel = new URLColumnsReportModel();
						reportTable.setModel(tableModel);
						reportTable.tableChanged(new TableModelEvent(tableModel));
					}

					// After a structure change, sorting resets to ascending on the total column in
					// engine mode, or on the label column otherwise.
					if (structureChanged)
					{
						if (byEngine)
							rowComparator.setColumn(1);
						else
							rowComparator.setColumn(0);
						rowComparator.setAscending(true);
					}

					filterRows(false);
					lastByEngine = byEngine;

					if (!structureChanged)
						tableModel.fireTableDataChanged();
					else
						tableModel.fireTableStructureChanged();

					// With more than 4 engines or 3 URLs, auto-resize is turned off so the columns
					// keep their widths and the table scrolls.
					int size = byEngine? (engineNames ==null? 0 : engineNames.size()) : (urlNames == null? 0 : urlNames.size());
					if (size > (byEngine? 4 : 3) )
						reportTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
					else
						reportTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

					applyColumnWidths();

					if (initialLoad)
					{
						initialLoad = false;
					}

					// An empty rows list shows the no-data message tied to the project's update
					// task; rows that are all filtered out show the filter message instead.
					if (rows == null || rows.size() == 0)
						reportTable.SetBackgroundMessage(UserInterface.noDataMessage,
							((Project) getOwner().getProject()).getUpdateTask());
					else
					if (visibleRows == null || visibleRows.size() == 0 )
						reportTable.SetBackgroundMessage(UserInterface.noDataFilterMessage, null);
					else
						reportTable.SetBackgroundMessage(null, null);
					reportTable.repaint();
					setDone(true);
				}
			});
		}

		@Override
		public AbstractResultSet getResultSet()
		{
			return results;
		}

		public void clearResults()
		{
			results.CleanupAll();
		}

		@Override
		public void reset()
		{
			// In URL mode the engine list is refreshed here, because loadData sets it only in
			// engine mode.
			if (!byEngine)
				engineNames = new Vector( ((Project) getOwner().getProject()).getSearchEngineIdsByName().keySet() );
			// the query reads the days the date panel shows: the selected date and the compare date
			startJulianDay = mainPanel.getSelectedDate().GetJulianDay();
			endJulianDay   = mainPanel.getCompareDate().GetJulianDay();
		}
	}

	/**
	 * Engine-mode model: column 0 is the label, column 1 the total, then one column per engine
	 * name.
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
			if (engineNames == null)
				return 0;
			return engineNames.size() + 2;
		}

		/**
		 * Returns null for a row or column outside the data; row vectors can be shorter than the
		 * column count.
		 */
		public Object getValueAt(int row, int column)
		{
			if (visibleRows == null || visibleRows.size() == 0 || row > visibleRows.size() - 1)
				return null;

			Vector rowData = (Vector) visibleRows.get(row);
			if (column >= rowData.size())
				return null;

			return rowData.get(column);
		}

		@Override
		public Class getColumnClass(int columnIndex) {
            if (columnIndex == 0)
            	return String.class;
			if (columnIndex == 1)
            	return Integer.class;
			return CompareToData.class;
        }

		@Override
        public String getColumnName(int column)
        {
            if (column == 0)
				return Message.Arg(Application.getResources(), "urls");
            if (column == 1)
				return Message.Arg(Application.getResources(), "total");
			// Header text comes from the engine manager's display name for engineNames at column
			// minus 2.
			ISearchEngine se = Application.GetSearchEngineManager().getSearchEngine((String) engineNames.get(column - 2));
			return se.GetDisplayName(se.GetName());
        }
	}

	/**
	 * URL-mode model: column 0 is the engine label, then one column per URL name.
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
			if (urlNames == null)
				return 0;
			return urlNames.size() + 1;
		}

		public Object getValueAt(int row, int column)
		{
			if (visibleRows == null || visibleRows.size() == 0 || row <0 || row > visibleRows.size() - 1)
				return null;

			Vector rowData = (Vector) visibleRows.get(row);
			if(rowData == null 
				|| rowData.size() == 0 
				|| column < 0 
				|| column > rowData.size()-1)
					return null;
			return rowData.get(column);
		}

		@Override
		public Class getColumnClass(int columnIndex)
		{
			if (columnIndex == 0)
				return String.class;
			return CompareToData.class;
		}

		@Override
		public String getColumnName(int column)
		{
			if (column == 0)
				return Message.Arg(Application.getResources(), "ses");
			return (String) urlNames.get(column - 1);
		}
	}

	/**
	 * Centred header text with the sort icon on the comparator's column. In URL mode the URL
	 * headers also get their full text as a tooltip.
	 */
	class HeaderRenderer extends DefaultTableCellRenderer
	{
		@Override
		public Component getTableCellRendererComponent (JTable table,
			Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			Component cellComponent = super.getTableCellRendererComponent(table, value,
				isSelected, hasFocus, row, column);

			JTableHeader header = table.getTableHeader();

			setHorizontalAlignment(SwingConstants.CENTER);
			setHorizontalTextPosition(SwingConstants.LEFT);

			setForeground(header.getForeground());
			setBackground(header.getBackground());

			if (column != 0 && value != null && !byEngine)
			{
				setToolTipText(value.toString());
			}

			// No icon is drawn when the sort column lies past the table's columns.
			if (rowComparator.getColumn() > table.getColumnCount() )
				setIcon(null);
			else
			{
				if (column == rowComparator.getColumn() )
				{
					if (rowComparator.isAscending())
						setIcon(IconSet.SORT_ASCENDING);
					else
						setIcon(IconSet.SORT_DESCENDING);
				}
				else
				{
					setIcon(null);
				}
			}

			setBorder(UIManager.getBorder("TableHeader.cellBorder"));
			return cellComponent;
		}
	}

	/**
	 * Draws a CompareToData cell as its current value plus the size and direction of the change,
	 * and any other value as a left-aligned label. Highlighting comes from the selection sets that
	 * refreshData loads; null is returned while the tool panel is not ready, the value is null, or
	 * rendering is disabled.
	 */
	class OverviewTableRenderer extends CountChangePanel implements TableCellRenderer
	{
		public  OverviewTableRenderer()
		{
		}

		public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column)
		{
			if (!getToolPanel().isReady()
					|| value == null
					|| !rendererEnabled)
				return null;

			Color foreground = (isSelected? table.getSelectionForeground()
						: table.getForeground());
			Color background = (isSelected? table.getSelectionBackground()
						: table.getBackground());

			int tc = column;
			boolean highTarget = false;
			boolean highEngine = false;

			// Engine mode: after the first decrement, 0 is the total column; after the second, it
			// indexes engineNames.
			if (byEngine)
			{
				tc--;
				if (row >= 0 && row < visibleRows.size() )
				{
					Vector entry = (Vector) visibleRows.elementAt(row);
				  	if (entry != null)
				  	{
				  		EngineLabel el = ((EngineLabel) entry.elementAt(0));
				  		String domain = WebUtils.GetDomain(el.url);
					  	if(!isSelected)
							foreground = el.color;
						InputData data = ( (SearchEngineChart) getToolPanel()).getTargetData();
						// A row is highlighted when its URL is a selected target outside a
						// selected domain, or when its domain is selected and its URL is in
						// selectedDomains.
						if (data != null && !isSelected &&
							((!data.isDomainSelected(el.url)
							&& data.getSelectedTargets().
							contains(el.url)) ||
							(data.isDomainSelected(domain)
							&& selectedDomains != null
							&& selectedDomains.contains(el.url)) ))
						{//the entry is active
							background = new Color(221, 221, 221);
							highTarget = true;
						}
					}
				}

				if (tc == 0)
				{ //total column
					// With no selected URLs, the whole total column is highlighted.
					if ( (selectedUrls == null || selectedUrls.size() == 0)
						&& !isSelected)
					{
						background = new Color(221, 221, 221);
						highEngine = true;
					}
				}
				else
					if (--tc >= 0 && tc < engineNames.size())
					{
						String urlSe = (String)engineNames.elementAt(tc);
						if (selectedUrls != null && !isSelected && selectedUrls.contains(urlSe))
						{
							background = new Color(221, 221, 221);
							highEngine = true;
						}
					}

				if (column == 0)
				{
					setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
				}
			}
			else
			{//by urls
				// URL mode: a row is highlighted when its engine name is in selectedUrls, and a
				// column when its URL name is in selectedDomains; column 0 becomes -1 and is
				// skipped.
				if (row >= 0 && row < visibleRows.size())
				{
					Vector entry = (Vector) visibleRows.elementAt(row);
					if (entry != null)
					{
						EngineLabel label = (EngineLabel) entry.elementAt(0);
						if (selectedUrls != null && !isSelected && selectedUrls.contains(label.url) )
						{//highlight only if the user selected some urls
							background = new Color(221, 221, 221);
							highTarget = true;
						}
					}
				}
				if (--tc >= 0 && tc < urlNames.size())
				{
					String sel = (String) urlNames.elementAt(tc);
					if (selectedDomains != null && sel!= null && !isSelected
						&& selectedDomains.contains(sel))
					{
						background = new Color(221, 221, 221);
						highEngine =true;
					}
				}
			}

			setTextColor(foreground);
			SetBackgroundColor(background);
			SetPosition(null);
			SetChange(null, null);

			if (value instanceof CompareToData)
			{
				if (highEngine && highTarget)
				{
					foreground = Color.LIGHT_GRAY;
					SetBoldFont();
				}
				else
					SetClearFont();

				SetPosition("-");
				CompareToData ct = (CompareToData) value;
				ImageIcon image = getChangeIcon(ct.GetCurrentPosition(),
					ct.GetPreviousPosition());

				// A missing current value shows "-".
				if (ct.GetCurrentPosition() != -1)
					SetPosition(ct.GetCurrentPosition());
				else
					SetPosition("-");

				// A change is shown only when a previous value exists and differs. Its size uses 0
				// for a missing current value: (-1, 6) shows the lost icon with 6, and (5, 3)
				// shows moved-up with 2.
				if (ct.GetPreviousPosition() != -1 &&
					ct.GetPreviousPosition() != ct.GetCurrentPosition())
				{//change exists
					int value1 = ct.GetCurrentPosition();
					if (value1 == -1)
						value1 = 0;

					int value2 = ct.GetPreviousPosition();
					SetChange(image, Math.abs(value1 - value2));
				}
				return this;
			}
			else
			{
				SetClearFont();
				Color realBackground;
				if (!highTarget && !highEngine)
					realBackground = (isSelected? table.getSelectionBackground() : table.getBackground());
				else
					realBackground = (isSelected? table.getSelectionBackground() :
						new Color(221, 221, 221));
				JLabel l = new JLabel();
				String text = value.toString();
				// A first-column label that is a bare domain of a domain with more than one path
				// gets the "domain.page" suffix.
				String domain = WebUtils.GetDomain(text);
				if (column == 0 && domain.equals(text))
				{
					Integer occurences = (Integer) domainCounts.get(domain);
					if (occurences != null && occurences.intValue() > 1)
						l.setText(text + " " +
							Message.Arg(Application.getResources(), "domain.page"));
					else
						l.setText(text);
				}
				else
					l.setText(text);

				l.setHorizontalAlignment(SwingConstants.LEFT);
				l.setVerticalTextPosition(SwingConstants.TOP);
				l.setForeground(foreground);
				l.setBackground(realBackground);
				l.setOpaque(true);
				l.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));

				return l;
			}
		}
	}

	/**
	 * Current and previous values for one cell; -1 means no value.
	 */
	class CompareToData
	{
		private int currentPosition;
		private int previousPosition;

		public CompareToData(int currentPosition, int previousPosition)
		{
			this.currentPosition = currentPosition;
			this.previousPosition = previousPosition;
		}

		public int GetCurrentPosition()
		{
			return currentPosition;
		}

		public int GetPreviousPosition()
		{
			return previousPosition;
		}

		/**
		 * Non-positive values are ignored, and the first positive value replaces -1: starting at
		 * -1, adding 4 gives 4, adding 0 leaves 4, and adding 3 gives 7.
		 */
		public void AddCurrent(int value)
		{
			if (value <= 0)
				return;
			if (currentPosition < 0)
				currentPosition = 0;
			currentPosition += value;
		}

		public void AddPrevious(int value)
		{
			if (value <= 0)
				return;
			if (previousPosition < 0)
				previousPosition = 0;
			previousPosition += value;
		}
	}

	/**
	 * Registered on the header for resize and mouse release; it keeps only the first column's
	 * width, which update then saves.
	 */
	private class ColumnWidthListener extends MouseAdapter
	{
		@Override
		public void mouseReleased(MouseEvent e)
		{
			columnWidth = reportTable.GetColumnWidth(0);
		}
	}

	class ActionGate implements ActionListener
	{
		private boolean enabled = true;

		public ActionGate()
		{
		}

		public void setEnabled(boolean b)
		{
			enabled = b;
		}

		/**
		 * Refilters and refreshes the table for each combo action while enabled.
		 */
		public void actionPerformed(ActionEvent e)
		{
			if (enabled)
				filterRows(true);
		}
	}

	class HeaderSortListener implements TreeSortListener
	{
		/**
		 * Sorts the visible rows on the clicked column, then repaints the table and header so the
		 * sort icon follows.
		 */
		public void onHeaderClick(SortEvent event)
		{
			int clickedColumn = event.getColumn();

			rowComparator.setColumn(clickedColumn);

			Collections.sort(visibleRows, rowComparator);
			tableModel.fireTableDataChanged();
			reportTable.repaint();

			reportTable.getTableHeader().repaint();

			MouseEvent e = event.getMouseEvent();
			if (e == null || !(e.getSource() instanceof JTableHeader))
				return;
			JTableHeader h = (JTableHeader) e.getSource();
			h.repaint();
		}
	}

	class FilterComponent extends FilterPane
	{
		public FilterComponent()
		{
			super(Application.getResources());
		}

		/**
		 * Called by the filter pane; refilters the rows and refreshes the table.
		 */
		@Override
		public void FilterData()
		{
			filterRows(true);
		}
	}

	@Override
	public PanelModel getModel() {
		return mainPanel;
	}

	/**
	 * Uses the same date panel as the header, with the comparison help bound to it.
	 */
	@Override
	public JPanel createFooterPanel() {
		JPanel ret = mainPanel.getPanel();
		chart.bindComparisonHelp(ret); 
		return ret;
	}

	@Override
	public ChartBase getController() {
		return outputPanel;
	}

	@Override
	public JComponent getMainComponent() {
		JComponent ret = outputPanel.getComponent();

		chart.bindReportHelp(ret, SearchEngineChart.VIEW_OVERVIEW); 
		return ret;
	}

	/**
	 * Builds the side panel on first use, then binds help to it.
	 */
	@Override
	public JPanel createToolPanel() {
		if(null == toolbarPanel)
			createSidePanel();

		chart.bindPlaceholderHelp(toolbarPanel); 
		return toolbarPanel;
	}

	/** The view's date panel reloads the shown view once its input tree has loaded (DatePanel.inputTreeLoaded). */
	@Override
	public void reload() {
		apply();
	}

	/**
	 * Does nothing while the date panel is not valid. Otherwise it registers this view's output
	 * manager with the project, aligns the grouping with the chart, and runs the date panel's
	 * update.
	 */
	public void apply() {
		if (!mainPanel.isPanelValid())
			return;
		((Project) getToolPanel().getProject()).setReportOutputView(getToolPanel(), outputViewManager);
		syncGroupByWithChart();
		getToolPanel().runUpdate(mainPanel);
	}

	/**
	 * Same as apply without starting an update.
	 */
	@Override
	public void refresh3()
	{
		if (!mainPanel.isPanelValid())
			return;
		((Project) getToolPanel().getProject()).setReportOutputView(getToolPanel(), outputViewManager);
		syncGroupByWithChart();
	}

	/**
	 * When byEngine differs from the inverse of the chart's mode, it is taken from the chart and
	 * the combo is moved to match: index 0 for URL columns, 1 for engine columns.
	 */
	private void syncGroupByWithChart()
	{
		if (byEngine != ! chart.isLastSelectedMode())
		{
			byEngine = ! chart.isLastSelectedMode();
        	if (!byEngine)
            	groupByCombo.setSelectedIndex(0);
        	else
            	groupByCombo.setSelectedIndex(1);
		}
	}

	 /**
	  * When the view goes from shown to hidden, the current grouping is stored in the chart so
	  * other views and a later reset can read it.
	  */
	 @Override
	public void setShown( boolean b )
	{
		if( isShown() && !b )
			chart.setLastSelectedMode( !byEngine );
		super.setShown( b );
	}

	/**
	 * Always false for this view; the output panel's own isDone is a separate method.
	 */
	public boolean isDone() 
	 {
		return false;
	 }

	 /**
	  * Returns an icon resource path rather than text.
	  */
	 @Override
	 public String getTitle()
	 {
	 	return "com/evdevel/ui/images/table2.png";
	 }

	@Override
	public UIOutputViewManager getOutputViewManager()
	{
		return outputViewManager;
	}

	/**
	 * A null array gives an empty set; duplicates collapse.
	 */
	private HashSet toSet(String[] ss)
    {
        if(ss==null)
        {
            return new HashSet();
        }
	    HashSet s=new HashSet();
        for (int i=0;i!=ss.length;i++)
        {
            s.add(ss[i]);
        }
        return s;
    }

	/**
	 * Collects each parsed domain's URL string; a null array gives an empty set.
	 */
	private HashSet toDomainSet(DomainParser[] ss)
	{
		if(ss==null)
		{
			return new HashSet();
		}
		HashSet s=new HashSet();
        for (int i=0;i!=ss.length;i++)
        {
        	s.add(ss[i].getUrl());
        }
        return s;
	}

	/**
	 * Builds reference rows from the compare file, read once from the application data folder, or
	 * else from the patch folder. dataLoaded is set even if loading returns null, so loading is
	 * not retried. Each row has the engine-mode layout: label, total, then one cell per header in
	 * engineHeaders order.
	 */
	private Vector buildCompareRows(Vector engineHeaders)
	{
		if (!dataLoaded)
		{
			File compareDataFile = new File( Application.GetApplicationFolder()+"/data/comparedata.xml" );

			if(!compareDataFile.exists())
			{
				String patchDir = PatchInstaller.getPatchFolder( AbstractApplication.class.getClassLoader() );
				if( patchDir!= null ) 
					compareDataFile = new File( patchDir + "/comparedata.xml" );
			}
			
			compareData = SearchEngineLoader.loadSearchEngines(compareDataFile .getAbsolutePath() );
			dataLoaded = true;
		}
		if (compareData == null)
			return null;

		Vector rows = new Vector();
		Iterator it = compareData.keySet().iterator();
		while (it.hasNext())
		{
			String top = (String)it.next();
			if (top == null || top.trim().length() == 0)
				continue;
			HashMap item = (HashMap)compareData.get(top);
			if (item == null)
				continue;

			String domain = WebUtils.GetDomain(top);
			// A bare domain key gets "/" appended so it reads like a root path.
			if (domain.equals(top))
				top += "/";

			Vector row = new Vector();
			row.add(new EngineLabel(top, Color.BLACK));

			int totalPos = -1;

			for (int col =0; col < engineHeaders.size(); col++)
			{
				String url = (String)item.get( (String)engineHeaders.get(col) );
				if (url != null)
				{
					int pos = -1;
					try
					{
						pos = Integer.parseInt(url);
					}catch (Exception e){}
					if (pos != -1)
					{
						if (totalPos == -1)
							totalPos = 0;
						totalPos += pos;
					}
					// Current and previous are equal, so these cells never show a change icon or
					// pass the moved filters; a value that does not parse stays -1 but still takes
					// a cell.
					row.add(new CompareToData(pos, pos) );
				}
				else
					row.add(new CompareToData(-1, -1) );
			}
			// The total sums the parsed values, or is -1 when none parsed.
			row.insertElementAt(new CompareToData(totalPos, totalPos), 1);
			rows.add(row);
		}
		return rows;
	}

	@Override
	public String getLabel()
	{
		return Message.Arg(Application.getResources(), "se.evo.over");
	}

	public void setGroupByIndex(int i)
	{
		groupByCombo.setSelectedIndex(i);
	}

	/**
	 * Captures group-by, display filter, filter mode and text as strings, in the form
	 * restoreFilterState reads back.
	 */
	public Hashtable saveFilterState()
	{
		Hashtable ret = new Hashtable();
		ret.put( GROUP_BY_KEY, Integer.toString( groupByCombo.getSelectedIndex() ) );
		ret.put( DISPLAY_TARGET_KEY, Integer.toString( displayTargetCombo.getSelectedIndex() ) );
		ret.put( FILTER_INDEX_KEY, Integer.toString( filterPane.GetSelectedIndex() ) );
		ret.put( FILTER_TEXT_KEY, filterPane.GetFilterText() );

		return ret;
	}

	/**
	 * Every key must be present, and the index values must parse as integers. Group index 0 stores
	 * chart mode true, the same sense as update. The display combo is set with the gate off, and a
	 * single reload at the end applies everything.
	 */
	public void restoreFilterState( Hashtable values )
	{
		int groupByIndex = Integer.parseInt((String)values.get(GROUP_BY_KEY));
		groupByCombo.setSelectedIndex(groupByIndex);
		if (groupByIndex == 0)
			chart.setLastSelectedMode(true);
		else
			chart.setLastSelectedMode(false);

		filterListener.setEnabled(false);
		displayTargetCombo.setSelectedIndex(
			Integer.parseInt((String)values.get(DISPLAY_TARGET_KEY)));
		filterListener.setEnabled(true);

		filterPane.SetSelectedIndex(
			Integer.parseInt((String)values.get(FILTER_INDEX_KEY)));
		filterPane.SetFilterText((String)values.get(FILTER_TEXT_KEY));
		getToolPanel().runUpdate(outputPanel);
	}
}
