/*
 * Shows a table of link texts with their link counts per target domain, comparing the selected
 * date range against a compare range. The inner LinkTextOutputPanel.refresh loads the target
 * domains, the keywords and two count result sets, one per range, and merges their link texts. On
 * the event thread, rebuildRows then turns each text into a RowData that holds one
 * LinksCountCompareData per domain column, and the table model reads those rows. Three filters
 * narrow the rows: the display combo (link kind or keyword texts), the change combo (up, down or
 * changed) and the free-text FilterComponent. Filter state can be saved as a Hashtable of strings.
 * It can also be held in pendingState until loading finishes and then applied.
 */
package com.evdevel.linkmanager.ui.view.linktext;

import com.evdevel.AbstractApplication;
import com.evdevel.event.DataListener;
import com.evdevel.event.Notification;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.Keyword;
import com.evdevel.linkmanager.db.LinkCountInfo;
import com.evdevel.linkmanager.db.LinkTextCountResultSet;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetDomainResultSet;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.linkmanager.ui.FilterCombo;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.linkmanager.ui.DatePanel;
import com.evdevel.linkmanager.ui.util.renderers.CountChangePanel;
import com.evdevel.linkmanager.ui.LinkTextReport;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.FixedColumnsTable;
import com.evdevel.ui.IRenderTreeNode;
import com.evdevel.ui.UIOutputViewManager;
import com.evdevel.ui.ChartBase;
import com.evdevel.ui.DelegatingDatabase;
import com.evdevel.ui.PanelModel;
import com.evdevel.ui.ToolPanelBase;
import com.evdevel.ui.TreePanel;
import com.evdevel.ui.util.IconSet;
import com.evdevel.ui.treetable.SortEvent;
import com.evdevel.ui.treetable.TreeSortListener;
import com.evdevel.sorting.ColumnDescriptor;
import com.evdevel.data.DataRangeFilter;
import com.evdevel.util.AbstractClearFiltersButton;
import com.evdevel.util.ExtendedFilterPane;
import com.evdevel.util.FilterPane;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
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
import javax.swing.table.TableColumnModel;

/**
 * Overview of link texts and their link counts per target domain, compared
 * between two date ranges.
 * 
 */
public class LinkTextOverviewView extends LinkTextView
{

	/**
	 * Drill-down kinds that the popup menu passes to drillDown, which hands them to
	 * appContext.setTargetSortType with the selected text.
	 */
	public static final int DRILL_DOWN_ALL = 0;

	public static final int DRILL_DOWN_NORMAL = 1;

	public static final int DRILL_DOWN_ADDED = 2;

	public static final int DRILL_DOWN_REMOVED = 3;

	/**
	 * Item order is fixed by the txt array in createSidePanel: 0 all, 1 text links, 2 image links,
	 * 3 nofollow, 4 keyword texts; rebuildRows, matchesFilter and getCountValue all branch on
	 * these indexes.
	 */
	private FilterCombo displayFilterCombo;

	private LinkTextOutputPanel outputPanel;

	/**
	 * Guarded so that code which sets the display combo itself (reset, ClearFilters, restoreState)
	 * can switch it off and avoid an extra table rebuild.
	 */
	private GuardedActionListener displayFilterListener;

	private TreePanel treePanel;

	private LinkTextReport appContext;

	/**
	 * Set by reset; until then update does nothing, so column state is never saved before it has
	 * been loaded.
	 */
	private boolean initialized = false;

	/**
	 * Replaced by a new instance in createSidePanel; matchesFilterText always reads whichever
	 * instance the field holds at that moment.
	 */
	private FilterComponent filterComponent = new FilterComponent();

	/**
	 * Lets the inner output panel call isLocked and setLocked on this view.
	 */
	private LinkTextOverviewView overviewView;

	/**
	 * Item order comes from the diplayTxt array: 0 all, 1 up, 2 down, 3 changed; passesComboFilter
	 * reads these indexes.
	 */
	private FilterCombo comboFilter;

	private AbstractClearFiltersButton clearFiltersButton;

	private FilterComboListener comboFilterListener;

	/**
	 * Current resize mode, one of the MODE_* values; the resize menu sets it and updateTableView
	 * reapplies it on every table refresh.
	 */
	private int columnWidthMode = MODE_FIT;

	/**
	 * The column index is appended to this settings key, giving one stored width for each of the
	 * two fixed columns.
	 */
	private static final String COLUMN_WIDTH_KEY = "LinkTextOverviewView.ColumnWidth";

	private static final String COMPARATOR_CRITERIA_KEY = "LinkTextOverviewView.ComparatorCriteria";

	private static final String COMPARATOR_ORDER_KEY = "LinkTextOverviewView.ComparatorOrder";

	/**
	 * Resize modes read by applyColumnWidths: fit to header text, or one of the three fixed pixel
	 * widths below.
	 */
	private static final int MODE_FIT = 0;

	private static final int MODE_LARGE = 1;

	private static final int MODE_MEDIUM = 2;

	private static final int MODE_SMALL = 3;

	private static final int LARGE_WIDTH = 200;

	private static final int MEDIUM_WIDTH = 100;

	private static final int SMALL_WIDTH = 60;

	public static final String SUMMARY_COLUMN_KEY = "LinkTextReport.Overview.SummaryTable.Column";
	public static final String SUMMARY_SORT_COLUMN_KEY = "LinkTextReport.Overview.SummaryTable.SortColumn";
	public static final String SUMMARY_SORT_ORDER_KEY = "LinkTextReport.Overview.SummaryTable.SortOrder";
	/**
	 * Keys of the Hashtable built by getState and read by restoreState; all values are strings,
	 * and the indexes are stored as decimal text.
	 */
	public static final String DISPLAY_FILTER_INDEX_KEY = "display filter index";
	public static final String COMBO_FILTER_INDEX_KEY = "combo filter index";
	public static final String FILTER_TEXT_KEY = "filter component text";
	public static final String FILTER_INDEX_KEY = "filter component index";
	/**
	 * Volatile because the calling thread sets it and polls it, while the event thread clears it.
	 */
	private volatile boolean restoringState;
	/**
	 * State waiting for the output panel to finish loading; refresh applies it, and restoreState
	 * clears it once the values have been set.
	 */
	private Hashtable pendingState;

	/**
	 * Builds the output panel on the inherited link view and registers it as the chart of a
	 * DatePanel; that DatePanel becomes contentView and is added to the tree panel as a panel
	 * model. Each enabled change of the display combo rebuilds the table.
	 */
	public LinkTextOverviewView(ToolPanelBase parent, UIOutputViewManager output,
			TreePanel treePanel)
	{
		super(parent, output);
		appContext = (LinkTextReport) parent;
		this.treePanel = treePanel;
		outputPanel = new LinkTextOutputPanel(linkView);
		contentView = new DatePanel(parent, this.treePanel, this, 1);
		this.treePanel.addPanelModel((PanelModel)contentView);
		((PanelModel)contentView).addChart(outputPanel);
		displayFilterListener = new GuardedActionListener()
		{
			@Override
			public void performAction()
			{
				refreshTable();
			}
		};
		this.overviewView = this;
	}

	@Override
	public ChartBase getController()
	{
		return outputPanel;
	}

	@Override
	public JComponent getFirstComponent()
	{
		// Wraps the output panel in a fresh panel on every call; getPanel builds the table the
		// first time it is needed.
		JPanel p = new JPanel(new BorderLayout());

		p.add(outputPanel.getPanel());
		return p;
	}

	@Override
	public JPanel createSidePanel()
	{
		// Builds the filter row in this order: the display combo, the labelled change combo, the
		// text filter and a clear-filters button. The combos built here fill the fields that the
		// filtering code reads.
		FlowLayout layout = new FlowLayout();
		layout.setVgap(0);
		layout.setAlignment(FlowLayout.LEFT);
		contentPanel = new JPanel(layout);
		filterComponent = new FilterComponent();
		// matchesFilterText reads the selected index of this component as 0 contains, 1 equals, 2
		// starts with, 3 regular expression.
		for (String criteria : (ArrayList<String>)ExtendedFilterPane.GetDefaultCriterias())
			filterComponent.AddCriteria(criteria, null);
		// This order sets the indexes that passesComboFilter tests, and each entry pairs with the
		// icon at the same position in imagesPaths.
		final String[] diplayTxt = {
				Message.Arg(Application.ds(), "filter.allurls"),
				Message.Arg(Application.ds(), "up"),
				Message.Arg(Application.ds(), "down"),
				Message.Arg(Application.ds(), "changed") };
		final String imagesPaths[] = {
				"com/evdevel/ui/images/all_urls.png",
				"com/evdevel/ui/images/moved-up.png",
				"com/evdevel/ui/images/moved-down.png",
				"com/evdevel/ui/images/changed.png" };
		JPanel panel = new JPanel(new BorderLayout(2, 0));
		JLabel label = new JLabel(Message.Arg(Application.ds(),"filter.display.texts"));
		label.setVerticalAlignment(SwingConstants.CENTER);
		comboFilter = new FilterCombo(diplayTxt,
				imagesPaths);
		comboFilter.setFocusable(false);
		comboFilterListener = new FilterComboListener();
		comboFilter.addActionListener(comboFilterListener);
		// This order sets the display-combo indexes; index 4 ("query") keeps only texts that match
		// a keyword.
		final String[] txt = {
				Message.Arg(Application.ds(), "filter.allurls"),
				Message.Arg(Application.ds(), "text.links"),
				Message.Arg(Application.ds(), "image.links"),
				Message.Arg(Application.ds(), "nofollow.links"),
				Message.Arg(Application.ds(), "query") };
		final String[] icons = {
				"com/evdevel/ui/images/all_urls.png",
				"com/evdevel/ui/images/text_links.png",
				"com/evdevel/ui/images/image_links.png",
				"com/evdevel/ui/images/nofolow.png",
				"com/evdevel/ui/images/keyword-filter.png" };

		panel.add(label,"West");
		panel.add(comboFilter,"Center");
		displayFilterCombo = new FilterCombo(txt, icons);
		displayFilterCombo.addActionListener(displayFilterListener);
		label = new JLabel(Message.Arg(Application.ds(), "display") + ":"); //$NON-NLS-1$
		label.setVerticalAlignment(SwingConstants.CENTER);
		contentPanel.add(displayFilterCombo);
		contentPanel.add(panel);
		contentPanel.add(filterComponent);

		clearFiltersButton = new AbstractClearFiltersButton(
				AbstractApplication.ds())
		{
			@Override
			public void ClearFilters()
			{
				// The display combo is reset with its listener off so that it does not rebuild on
				// its own. The change-combo reset goes through comboFilterListener, and apply at
				// the end then decides whether to rebuild or reload.
				displayFilterListener.setEnabled(false);
				displayFilterCombo.setSelectedIndex(0);
				displayFilterListener.setEnabled(true);
				comboFilter.setSelectedIndex(0);
				filterComponent.SetFilterText("");
				outputPanel.apply();
			}
		};
		contentPanel.add(clearFiltersButton);
		return contentPanel;
	}

	@Override
	public void reset()
	{
		// Restores the display index kept by the report context with the listener off, then loads
		// the stored sort and column widths, which the next updateTableView picks up.
		filterComponent.SetSelectedIndex(0);
		displayFilterListener.setEnabled(false);
		displayFilterCombo.setSelectedIndex(appContext.getDisplayFilterIndex());
		displayFilterListener.setEnabled(true);
		outputPanel.loadColumnState();
		initialized = true;
	}

	@Override
	public void update()
	{
		if (!initialized)
			return;
		// The display index is written back only while this view is shown; the column state is
		// saved in every case.
		if (isShown())
			appContext.setDisplayFilterIndex(displayFilterCombo.getSelectedIndex());
		outputPanel.saveColumnState();
	}

	@Override
	protected void saveFilterSelections()
	{
		linkView.setDisplayFilterIndex(displayFilterCombo.getSelectedIndex());
	}

	@Override
	protected void restoreFilterSelections()
	{
		// Only changes the combo when it differs from the link view's index and the combo already
		// has items, because JComboBox rejects an index outside its item range.
		if (hasActiveFilters() && displayFilterCombo.getItemCount() > 0)
		{
			displayFilterCombo.setSelectedIndex(linkView.getDisplayFilterIndex());			
		}
	}

	@Override
	protected boolean hasActiveFilters()
	{
		return displayFilterCombo.getSelectedIndex() != linkView.getDisplayFilterIndex(); 
	}

	@Override
	public void handleChange(Notification listener)
	{		
	}

	public boolean isDone()
	{
		// Ready only when the date panel and the output panel have both finished.
		return ((PanelModel) contentView).isReady() && outputPanel.isDone();
	}

	@Override
	public String getTitle()
	{
		// Returns an icon resource path, which the caller uses as this view's title.
		return "com/evdevel/ui/images/table2.png";
	}

	@Override
	public String getLabel()
	{
		return Message.Arg(Application.ds(), "linktext.overview");
	}

	public void refreshTable()
	{
		// The rows and table are touched only on the event thread; calls from other threads are
		// queued there.
		if (SwingUtilities.isEventDispatchThread())
		{
			outputPanel.rebuildRows();
			outputPanel.updateTableView();
		}
		else
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					outputPanel.rebuildRows();
					outputPanel.updateTableView();
				}
			});
		}
	}

	@Override
	public DelegatingDatabase getListModel()
	{
		return outputPanel;
	}

	@Override
	public void refreshFilters()
	{
		outputPanel.onHidden();
	}

	@Override
	protected void restoreFilterCriteria()
	{
	}

	@Override
	protected boolean matchesFilterText(String text)
	{
		// A null or empty filter text lets every text through.
		String filterText = filterComponent.GetFilterText();
		if (filterText != null && filterText.length() != 0)
		{
			// Cases 0 to 2 compare without regard to case. Case 3 uses String.matches, which must
			// match the whole text and is case-sensitive: for filter "buy" and text "Buy now",
			// case 0 and case 2 pass, case 1 fails and case 3 fails. A pattern that cannot compile
			// throws, and the catch lets the text through.
			switch (filterComponent.GetSelectedIndex())
			{
			case 0:
				return text.toLowerCase().indexOf(filterText.toLowerCase()) != -1;
			case 1:
				return text.toLowerCase().equals(filterText.toLowerCase());
			case 2:
				return text.toLowerCase().startsWith(filterText.toLowerCase());
			case 3:
				try
				{
					return text.matches(filterText);
				}
				catch (Throwable t)
				{
					return true;
				}
			default:
				return true;
			}
		}
		return true;
	}

	@Override
	protected void saveFilterCriteria()
	{

	}

	@Override
	protected boolean isFilterCriteriaChanged()
	{
		return false;
	}

	@Override
	protected boolean canProcess()
	{
		return contentView.isValid();
	}

	@Override
	protected void refreshContent()
	{
		contentView.refresh();
	}

	@Override
	public void forwardEvent(Notification listener)
	{
		contentView.addListener(listener);
	}

	@Override
	public PanelModel getModel()
	{
		return (PanelModel) contentView;
	}

	@Override
	public JPanel createHeaderPanel()
	{
		return ((PanelModel) contentView).createRangePanel();
	}

	@Override
	public JPanel createFooterPanel()
	{
		// Builds a second range panel and makes it the target of the report's date-input help.
		JPanel footerPanel = ((PanelModel) contentView).createRangePanel();
		appContext.setDateInputHelpTarget(footerPanel);
		return footerPanel;
	}

	@Override
	protected boolean needsDataRefresh()
	{
		// Data must be reloaded while the date panel is not ready or is still editable.
		return !((PanelModel) contentView).isReady() || contentView.isEditable();
	}

	@Override
	protected DelegatingDatabase getContentModel()
	{
		return (PanelModel) contentView;
	}

	/**
	 * Drills down into the selected link text.
	 * 
	 * @param sortType
	 *            one of the DRILL_DOWN_* constants
	 */
	private void drillDown(int sortType)
	{
		// With no selected row nothing happens.
		String linkText = outputPanel.getSelectedText();
		if (linkText != null)
			appContext.setTargetSortType(linkText, sortType);
	}

	public Hashtable getState()
	{
		// Indexes are stored as strings, which restoreState parses back with Integer.parseInt.
		Hashtable state = new Hashtable();
		state.put(DISPLAY_FILTER_INDEX_KEY, Integer.toString(displayFilterCombo.getSelectedIndex()));
		state.put(COMBO_FILTER_INDEX_KEY, Integer.toString(comboFilter.getSelectedIndex()));
		state.put(FILTER_TEXT_KEY, filterComponent.GetFilterText());
		state.put(FILTER_INDEX_KEY, Integer.toString(filterComponent.GetSelectedIndex()));
		return state;
	}

	public void restoreState(final Hashtable state)
	{
		// On the event thread the state is applied at once. Any other thread queues the same steps
		// and then blocks, polling every 100 ms, until the queued task clears restoringState. The
		// finally block releases the wait even if a parse throws, and interrupts are ignored while
		// waiting.
		if (EventQueue.isDispatchThread())
		{
			// The display combo is set with its listener off. The later change-combo selection
			// still fires comboFilterListener, which rebuilds the table.
			displayFilterListener.setEnabled(false);
			// Each value must be a string that parses as an integer; a missing key makes parseInt
			// throw NumberFormatException.
			int displayFilterIndex = Integer.parseInt((String)state.get(DISPLAY_FILTER_INDEX_KEY));
			displayFilterCombo.setSelectedIndex(displayFilterIndex);
			displayFilterListener.setEnabled(true);
			comboFilter.setSelectedIndex(Integer.parseInt((String)state.get(COMBO_FILTER_INDEX_KEY)));
			filterComponent.SetSelectedIndex(Integer.parseInt((String)state.get(FILTER_INDEX_KEY)));
			filterComponent.SetFilterText((String)state.get(FILTER_TEXT_KEY));
			pendingState = null;
		}
		else
		{
			restoringState = true;
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					try
					{
						displayFilterListener.setEnabled(false);
						int displayFilterIndex = Integer.parseInt((String)state.get(DISPLAY_FILTER_INDEX_KEY));
						displayFilterCombo.setSelectedIndex(displayFilterIndex);
						displayFilterListener.setEnabled(true);
						comboFilter.setSelectedIndex(Integer.parseInt((String)state.get(COMBO_FILTER_INDEX_KEY)));
						filterComponent.SetSelectedIndex(Integer.parseInt((String)state.get(FILTER_INDEX_KEY)));
						filterComponent.SetFilterText((String)state.get(FILTER_TEXT_KEY));
						pendingState = null;
					}
					finally
					{
						restoringState = false;
					}
				}
			});
			while (restoringState)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					//DO nothing
				}
			}
		}
	}

	public void restoreStateWhenReady(Hashtable state)
	{
		// Before loading completes the state is only kept, and refresh applies it after the new
		// counts are in. Once loaded, the state is set and apply either rebuilds from the cached
		// counts or starts a reload.
		if(!outputPanel.isDone())
		{
			pendingState = state;
			return;
		}
		restoreState(state);
		outputPanel.apply();
	}

	/**
	 * Action listener that can be switched off; while disabled, events are dropped instead of
	 * reaching performAction.
	 */
	abstract class GuardedActionListener implements ActionListener
	{

		private boolean enabled = true;

		public void setEnabled(boolean enabled)
		{
			this.enabled = enabled;
		}

		public abstract void performAction();

		public void actionPerformed(ActionEvent e)
		{
			if (!enabled)
				return;
			performAction();
		}
	}

	/**
	 * Rebuilds the table on change-combo events while enabled.
	 */
	class FilterComboListener implements ActionListener
	{

		private boolean enabled = true;

		public void setEnabled(boolean enabled)
		{
			this.enabled = enabled;
		}

		public void actionPerformed(ActionEvent e)
		{
			if (enabled)
				refreshTable();
		}
	}

	/**
	 * Text filter whose FilterData callback rebuilds the table, so typing or changing the
	 * criterion refilters the rows.
	 */
	class FilterComponent extends FilterPane
	{

		public FilterComponent()
		{
			super(Application.ds());
		}

		@Override
		public void FilterData()
		{
			refreshTable();
		}
	}

	/**
	 * Holds the loaded counts, turns them into filtered and sorted rows, and shows them in a table
	 * with two fixed columns (index and text) followed by one column per domain. Data flows from
	 * refresh, through rebuildRows, into updateTableView; apply decides between a rebuild and a
	 * full reload.
	 */
	class LinkTextOutputPanel extends ChartBase
	{
		private JPanel tablePanel;
		private FixedColumnsTable table;
		private TargetDomainsColumnsReportModel tableModel;
		private static final String PANEL_NAME = "Link Text Overview OutputPanel";
		/**
		 * Counts per link text and domain id, one set for the selected range and one for the
		 * compare range.
		 */
		private LinkTextCountResultSet currentLinkCounts;
		private LinkTextCountResultSet previousLinkCounts;
		private TargetDomainResultSet targetDomains;
		private Vector domainNames;
		private Vector selectedDomainNames;
		/**
		 * Union of the link texts found in either range, built in refresh; it stays null until the
		 * first load.
		 */
		private HashSet linkTexts;
		private Vector rows;
		private RowComparator comparator;
		/**
		 * Widths of the two fixed columns, carried across table refreshes by updateTableView.
		 */
		private int[] columnWidths = new int[2];
		/**
		 * True after loadColumnState, so that the next updateTableView uses the loaded widths
		 * instead of reading the current ones.
		 */
		boolean restoringWidths = false;
		private Vector keywords;
		/**
		 * Start days of the last applied selected and compare ranges. They start at -1, so the
		 * first apply always reloads.
		 */
		private int startJulianDay = -1;
		private int endJulianDay = -1;

		/**
		 * The first keyword that matches decides the colour; null means the text matches no
		 * keyword. Needs keywords, which refresh loads before linkTexts is set.
		 */
		private Color findKeywordColor(String text)
		{
			for (Keyword keyword : (Vector<Keyword>)keywords)
			{
				if (Keyword.Matches(text, keyword))
				{
					return keyword.GetColor();
				}
			}
			return null;
		}

		/**
		 * Without loaded texts this yields an empty row list. Otherwise each text must pass the
		 * keyword display filter and the text filter before its counts are gathered. Each domain
		 * column then gets one compare entry, so that entry positions match the column order.
		 */
		public void rebuildRows()
		{
			if (linkTexts == null)
			{
				rows = new Vector();
				return;
			}
			rows = new Vector();
			for (String text : (HashSet<String>)linkTexts)
			{
				Color color = findKeywordColor(text);
				// Display index 4 keeps only texts that match a keyword.
				if(displayFilterCombo.getSelectedIndex() == 4 && color == null)
					continue;
				if(!matchesFilterText(text))
					continue;
				RowData rowData = new RowData(text);
				if(color != null)
					rowData.SetColor(color);
				int imageCount = 0;
				int linkCount = 0;
				int noFollowCount = 0;
				boolean isExluded = false;				
				// The columns are the tree selection, or every domain when nothing is selected.
				Vector columns = getDomainColumns();
				for (int i = 0; columns != null && i < columns.size(); i++)
				{
					TargetDomain targetDomain = targetDomains.GetValueByDomainName((String) columns
							.get(i));
					// An unknown domain still gets a (-1, -1) entry, so that later columns stay
					// aligned with their headers.
					if (targetDomain == null || targetDomain.GetID() == null)
					{
						rowData.AddLinksCountCompareData(new LinksCountCompareData(-1, -1));
						continue;
					}
					LinkCountInfo linksCountInfo = currentLinkCounts.GetLinkCountInfo(rowData
							.GetText(), targetDomain.GetID());
					if (linksCountInfo != null)
					{
						// Sums over all columns for matchesFilter. Text links are total minus
						// image links: totals of 5 and 2 image links add 3 here and 2 to
						// imageCount.
						linkCount = linkCount +(linksCountInfo.GetTotalCount() - linksCountInfo.GetImageCount());
						imageCount = imageCount + linksCountInfo.GetImageCount();
						noFollowCount = noFollowCount + linksCountInfo.GetNoFollowCount();
					}
					LinkCountInfo previousLinksCountInfo = previousLinkCounts.GetLinkCountInfo(rowData.GetText(),
							targetDomain.GetID());
					// Both cells hold the count of the kind chosen by the display combo, or -1
					// when that range has no entry.
					LinksCountCompareData compareLinkCountData = new LinksCountCompareData(
							getCountValue(linksCountInfo), getCountValue(previousLinksCountInfo));
					// The flag becomes true once any column passes the change filter. For example,
					// with "up" selected, a column with current 5 and previous 3 sets it.
					if(!isExluded && passesComboFilter(compareLinkCountData))
					{
						isExluded = true;
					}
					rowData.AddLinksCountCompareData(compareLinkCountData);
				}
				// A row is kept only when at least one column passed the change filter and the
				// summed counts suit the display kind. With no domain columns the flag stays false
				// and the row is dropped.
				if(isExluded && matchesFilter(imageCount, linkCount, noFollowCount))
				{
					rows.add(rowData);
				}
			}
			// comparator is created in createComponent, so the table must have been built before
			// rows are sorted.
			Collections.sort(rows, comparator);
		}
		
		
		/**
		 * Indexes 0 and 4 accept every row. Indexes 1 to 3 need a positive sum of text, image or
		 * nofollow links across the domain columns.
		 */
		private boolean matchesFilter(int imageCount, int linkCount, int noFollowCount)
		{
			int filterIndex = displayFilterCombo.getSelectedIndex();
			if(filterIndex == 0 || filterIndex == 4)
				return true;
			if(filterIndex == 1 && linkCount > 0)
				return true;
			if(filterIndex == 2 && imageCount > 0)
				return true;
			if(filterIndex == 3 && noFollowCount > 0)
				return true;
			return false;
		}

		private int getCountValue(LinkCountInfo linksCountInfo)
		{
			// -1 marks "no data" for getChangeIcon, the renderer and the comparator.
			if(linksCountInfo == null)
				return -1;
			int displayIndex = displayFilterCombo.getSelectedIndex();
			if(displayIndex == 0)
				return linksCountInfo.GetTotalCount();
			if(displayIndex == 1)
				return linksCountInfo.GetTotalCount() - linksCountInfo.GetImageCount();
			if(displayIndex == 2)
				return linksCountInfo.GetImageCount();
			if(displayIndex == 3)
				return linksCountInfo.GetNoFollowCount();
			// Index 4 and any unknown index fall back to the total count.
			return linksCountInfo.GetTotalCount();
		}

		/**
		 * Up, down and changed follow the icon from getChangeIcon, so ADDED, REMOVED, MISSING and
		 * unchanged cells pass only index 0. For example, current 5 and previous 3 give MOVED_UP,
		 * which passes indexes 1 and 3.
		 */
		private boolean passesComboFilter(LinksCountCompareData compareData)
		{
			if(compareData == null)
				return false;
			switch (comboFilter.getSelectedIndex())
			{
			case 0:
				return true;
			case 1:
				return (getChangeIcon(compareData.GetCurrentPosition(), compareData
						.GetPreviousPosition()) != null && getChangeIcon(
						compareData.GetCurrentPosition(), compareData.GetPreviousPosition())
						.equals(IconSet.MOVED_UP));
			case 2:
				return (getChangeIcon(compareData.GetCurrentPosition(), compareData
						.GetPreviousPosition()) != null && getChangeIcon(
						compareData.GetCurrentPosition(), compareData.GetPreviousPosition())
						.equals(IconSet.MOVED_DOWN));
			case 3:
				return (getChangeIcon(compareData.GetCurrentPosition(), compareData
						.GetPreviousPosition()) != null && (getChangeIcon(
						compareData.GetCurrentPosition(), compareData.GetPreviousPosition())
						.equals(IconSet.MOVED_DOWN) || getChangeIcon(compareData.GetCurrentPosition(),
						compareData.GetPreviousPosition()).equals(IconSet.MOVED_UP)));
			}
			return true;
		}

		public LinkTextOutputPanel(ToolPanelBase parent)
		{
			super(parent);
		}

		/**
		 * Builds the table with two fixed columns, renderers for each column class that the model
		 * reports, header sorting, and a popup menu. The popup offers resize options, the table
		 * menu and the drill-down kinds.
		 */
		public JComponent createComponent()
		{
			tableModel = new TargetDomainsColumnsReportModel();
			table = new FixedColumnsTable(tableModel, 2);
			table.setIntercellSpacing(new Dimension(0, 1));
			table.setShowGrid(false);
			table.setIntercellSpacing(new Dimension(0, 1));
			OverviewTableRenderer tableRenderer = new OverviewTableRenderer();
			table.setDefaultRenderer(IRenderTreeNode.class, tableRenderer);
			table.setDefaultRenderer(String.class, tableRenderer);
			table.setDefaultRenderer(Integer.class, tableRenderer);
			table.setDefaultRenderer(LinksCountCompareData.class, tableRenderer);
			table.AddHeaderListener(new HeaderClickListener());

			table.SetHeaderRenderer(new HeaderRenderer());
			table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			table.AddMouseListener(new MouseAdapter()
			{

				@Override
				public void mousePressed(MouseEvent e)
				{
					showPopupMenu(e);
				}

				@Override
				public void mouseReleased(MouseEvent e)
				{
					showPopupMenu(e);
				}

				public void showPopupMenu(MouseEvent e)
				{

					// Checked on both press and release because Swing platforms differ in which
					// mouse event is the popup trigger.
					if (e.isPopupTrigger())
					{
						// Only the vertical position decides the row, so a fixed x inside the
						// table is used. A right-click on a row selects that row before the menu
						// opens, which is what drillDown then reads.
						int row = table.rowAtPoint(new Point(1, e.getY()));
						if (row != -1)
						{
							table.getSelectionModel().clearSelection();
							table.getSelectionModel().addSelectionInterval(row, row);
						}
						JPopupMenu menu = new JPopupMenu();
						menu.add(createResizeMenu());
						menu.add(AbstractUserInterface.createTableMenu(table));
						JMenu drillDownMenu = new JMenu(UserInterface.getMessage("drill.down"));

						UserInterface.configureMenuMargin(drillDownMenu);
						JMenuItem item = new JMenuItem(UserInterface.getMessage("drill.down.all"));
						item.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent e)
							{
								drillDown(DRILL_DOWN_ALL);
							}
						});
						drillDownMenu.add(item);

						item = new JMenuItem(UserInterface.getMessage("drill.down.normal"));
						item.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent e)
							{
								drillDown(DRILL_DOWN_NORMAL);
							}
						});
						drillDownMenu.add(item);

						item = new JMenuItem(UserInterface.getMessage("drill.down.added"));
						item.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent e)
							{
								drillDown(DRILL_DOWN_ADDED);
							}
						});
						drillDownMenu.add(item);

						item = new JMenuItem(UserInterface.getMessage("drill.down.removed"));
						item.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent e)
							{
								drillDown(DRILL_DOWN_REMOVED);
							}
						});
						drillDownMenu.add(item);
						menu.add(drillDownMenu);
						menu.show(e.getComponent(), e.getX(), e.getY());

					}
				}
			});

			// loadColumnState and rebuildRows both use the comparator, so getPanel or
			// createComponent has to run before them.
			comparator = new RowComparator();
			tablePanel = new JPanel(new BorderLayout());
			tablePanel.add(table.GetDisplayComponent(), BorderLayout.CENTER);
			return tablePanel;
		}

		public JComponent getPanel()
		{
			if (tablePanel == null)
				createComponent();
			return tablePanel;
		}

		/**
		 * These ChartBase accessors return no result set, days, count or name; the panel's data
		 * lives in the fields that refresh fills.
		 */
		@Override
		public AbstractResultSet getResultSet()
		{
			return null;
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
		public int getCount()
		{
			return 0;
		}

		@Override
		public String getDescription()
		{
			return PANEL_NAME;
		}

		@Override
		public String getName()
		{
			return null;
		}

		@Override
		public int getStatus()
		{
			return 0;
		}

		
		/**
		 * Loads the domains, keywords and both ranges' counts, taking the ranges from the date
		 * panel, and merges the texts. Any pending state is applied before the rebuild is queued:
		 * restoreState either runs directly or waits for its queued task, so the filters are in
		 * place when rebuildRows runs. setDone is set only after that rebuild.
		 */
		@Override
		public void refresh()
		{
			targetDomains = ((Project)getToolPanel().getProject()).getDatabase()
					.refreshTargetDomains(this);
			keywords = ((Project)getToolPanel().getProject()).getDatabase()
			.loadKeywords(this);
			DataRangeFilter currentDateRange = ((DatePanel) LinkTextOverviewView.this.contentView)
					.getSelectedDate();
			DataRangeFilter previousDateRange = ((DatePanel) LinkTextOverviewView.this.contentView)
					.getCompareDate();
			currentLinkCounts = ((Project)getToolPanel().getProject())
					.buildLinkTextCountResults(this, currentDateRange, null);
			previousLinkCounts = ((Project)getToolPanel().getProject())
					.buildLinkTextCountResults(this, previousDateRange, null);
			// The union keeps texts found in only one range. A text found only in the compare
			// range gets -1 as its current count and shows the REMOVED icon.
			HashSet texts = new HashSet(currentLinkCounts.GetKeys());
			texts.addAll(previousLinkCounts.GetKeys());
			linkTexts = texts;
			domainNames = new Vector(targetDomains.GetDomainNames());
			if(pendingState != null)
			{
				restoreState(pendingState);
			}
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					rebuildRows();
					updateTableView();
					setDone(true);
				}
			});
		}

		@Override
		public void reset()
		{
		}
		
		public void apply()
		{
			// Cached counts are reused only when both stored start days equal the current ranges
			// and the view is not locked. The test runs before the fields below are updated, so a
			// changed range, or the initial -1, leads to a reload.
			boolean refresh = startJulianDay == ((DatePanel)LinkTextOverviewView.this.contentView)
			.getSelectedDate().getStart().GetJulianDay()
			&& endJulianDay == ((DatePanel)LinkTextOverviewView.this.contentView).getCompareDate()
			.getStart().GetJulianDay() && !overviewView.isLocked(); 
			
			// The domain selection is captured before either path, so a rebuild with cached data
			// still picks up new tree selections.
			selectedDomainNames = new Vector(treePanel.getSelectedNames());
			startJulianDay = ((DatePanel)LinkTextOverviewView.this.contentView)
			.getSelectedDate().getStart().GetJulianDay();
			endJulianDay = ((DatePanel)LinkTextOverviewView.this.contentView).getCompareDate()
			.getStart().GetJulianDay();	
			
			if (refresh)
			{
				refreshTable();
			}
			else
			{
				getToolPanel().startLoading(this);	
			}
			if(overviewView.isLocked())
				overviewView.setLocked(false);
		}



		/**
		 * Returns null before the first load, and the callers check for that.
		 */
		Vector getDomainColumns()
		{
			if (selectedDomainNames == null || selectedDomainNames.size() == 0)
				return domainNames;
			return selectedDomainNames;
		}

		public void updateTableView()
		{
			// Keeps the user's current widths for the two fixed columns, except right after
			// loadColumnState, when the loaded widths are used instead.
			if (!restoringWidths)
			{
				for (int i = 0; i < columnWidths.length; i++)
				{
					columnWidths[i] = table.GetColumnWidth(i);
				}
			}
			table.setModel(tableModel);
			table.tableChanged(new TableModelEvent(tableModel));
			// An empty table means no data at all, which shows the message with the project's
			// update task, or means every text was filtered out, which shows the filter message.
			if(table.getRowCount() == 0)
			{
				if(linkTexts == null || linkTexts.size() == 0)
					table.SetBackgroundMessage(UserInterface.noDataMessage, ((Project)getToolPanel().getProject()).getUpdateTask());
				else
					table.SetBackgroundMessage(UserInterface.noDataFilterMessage, null);									
			}			
			else
			{
				table.SetBackgroundMessage(null, null);
			}
			table.repaint();
			table.GetFixedTableHeader().repaint();
			Vector columns = getDomainColumns();
			// More than three domain columns turn auto-resize off, so the table scrolls sideways
			// instead of squeezing the columns.
			if (columns != null && columns.size() > 3)
				table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			else
				table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);

			// Sets every column from the current width mode, then the stored widths are put back
			// on the first two.
			applyColumnWidths(table.getColumnModel(), LinkTextOverviewView.this.columnWidthMode, table);
			for (int i = 0; i < columnWidths.length; i++)
			{				
				table.SetColumnWidth(i, columnWidths[i]);
			}
			table.revalidate();

			// Cleared so that later refreshes keep whatever widths the user set.
			restoringWidths = false;

		}

		public void saveColumnState()
		{
			// Nothing is saved while the table has no columns, which is the case before any data
			// has loaded.
			if (table.getColumnCount() <= 0)
				return;

			appContext.getProject().getSettings().setInt(COMPARATOR_CRITERIA_KEY,
					comparator.getSortColumn());
			appContext.getProject().getSettings().setBoolean(COMPARATOR_ORDER_KEY,
					comparator.isAscending());
			for (int i = 0; i < 2; i++)
			{
				int size = table.GetColumnWidth(i);
				// A zero width is skipped so that it does not overwrite a stored value.
				if (size != 0)
				{
					appContext.getProject().getSettings().setInt(COLUMN_WIDTH_KEY + i, size);
				}
			}
		}

		public void loadColumnState()
		{
			// Defaults are sort column 1 (the text) ascending, and widths of 25 for the index
			// column and 400 for the text column.
			comparator.setSortColumn(appContext.getProject()
					.getSettings().getInt(COMPARATOR_CRITERIA_KEY, 1));
			comparator
					.setAscending(appContext.getProject().getSettings()
							.getBoolean(COMPARATOR_ORDER_KEY, true));

			for (int i = 0; i < 2; i++)
			{
				int width = 100;
				if (i == 1)
				{
					width = 400;
				}
				if (i == 0)
				{
					width = 25;
				}
				int size = appContext.getProject().getSettings().getInt(COLUMN_WIDTH_KEY + i,
						width);
				columnWidths[i] = size;
			}
			restoringWidths = true;
		}

		public void onHidden()
		{
		}

		public String getSelectedText()
		{
			// Uses the view row directly as an index into rows; this works because sorting
			// reorders rows itself and the table shows them in that order.
			int selectedRow = table.getSelectedRow();
			if (selectedRow == -1)
				return null;
			return ((RowData) rows.get(selectedRow)).GetText();
		}

		/**
		 * In fit mode each column gets its header text width plus 20 pixels; for example, a header
		 * measuring 80 pixels gives 100. The other modes give every column the same fixed width.
		 * updateTableView then puts back the two fixed column widths, but the resize menu calls
		 * this method directly.
		 */
		public void applyColumnWidths(TableColumnModel columnModel, int columnWidthMode, JTable table)
		{

			Font font = table.getTableHeader().getFont();
			
			for (int i = 0; i < columnModel.getColumnCount(); i++)
			{
				int width = LARGE_WIDTH;

				switch (columnWidthMode)
				{
				case MODE_FIT:
					String columnName = table.getColumnName(i);
					width = table.getTableHeader().getFontMetrics(font).stringWidth(
							columnName) + 20;
					break;
				case MODE_LARGE:
					width = LARGE_WIDTH;
					break;
				case MODE_MEDIUM:
					width = MEDIUM_WIDTH;
					break;
				case MODE_SMALL:
					width = SMALL_WIDTH;
					break;
				}

				columnModel.getColumn(i).setWidth(width);
				columnModel.getColumn(i).setPreferredWidth(width);
			}
			table.revalidate();
		}

		/**
		 * Each item stores its mode in the view's columnWidthMode, so later table refreshes keep
		 * it, and then resizes the columns at once.
		 */
		private JMenu createResizeMenu()
		{

			JMenu resizeMenu = new JMenu(Message.Arg(AbstractApplication.ds(),
					"menu.resize"));

			AbstractUserInterface.configureMenuMargin(resizeMenu);

			JMenuItem fitItem = new JMenuItem(Message.Arg(AbstractApplication
					.ds(), "item.fit"));
			JMenuItem largeItem = new JMenuItem(Message.Arg(AbstractApplication
					.ds(), "item.large"));
			JMenuItem mediumItem = new JMenuItem(Message
					.Arg(AbstractApplication.ds(), "item.medium"));
			JMenuItem smallItem = new JMenuItem(Message.Arg(AbstractApplication
					.ds(), "item.small"));

			fitItem.addActionListener(new ActionListener()
			{

				public void actionPerformed(ActionEvent e)
				{
					columnWidthMode = MODE_FIT;
					applyColumnWidths(table.getColumnModel(), MODE_FIT, table);
				}
			});

			largeItem.addActionListener(new ActionListener()
			{

				public void actionPerformed(ActionEvent e)
				{
					columnWidthMode = MODE_LARGE;
					applyColumnWidths(table.getColumnModel(), MODE_LARGE, table);
				}
			});

			mediumItem.addActionListener(new ActionListener()
			{

				public void actionPerformed(ActionEvent e)
				{
					columnWidthMode = MODE_MEDIUM;
					applyColumnWidths(table.getColumnModel(), MODE_MEDIUM, table);
				}
			});

			smallItem.addActionListener(new ActionListener()
			{

				public void actionPerformed(ActionEvent e)
				{
					columnWidthMode = MODE_SMALL;
					applyColumnWidths(table.getColumnModel(), MODE_SMALL, table);
				}
			});

			resizeMenu.add(fitItem);
			resizeMenu.add(largeItem);
			resizeMenu.add(mediumItem);
			resizeMenu.add(smallItem);

			return resizeMenu;
		}

		/**
		 * One table row per link text. The compare entries follow the domain-column order from the
		 * last rebuild, and the colour comes from the first keyword that matched, if any.
		 */
		private class RowData implements IRenderTreeNode
		{

			String mText;
			Vector mLinkCountInfo = new Vector();
			Color mColor;

			RowData(String text)
			{
				this.mText = text;
			}

			void SetColor(Color color)
			{
				mColor = color;
			}

			void AddLinksCountCompareData(LinksCountCompareData compareData)
			{
				mLinkCountInfo.add(compareData);
			}

			/**
			 * Returns null for an index outside the entries, for example when the columns grow
			 * before the next rebuild.
			 */
			LinksCountCompareData GetLinksCountCompareData(int domain)
			{
				return (domain < 0 || domain >= mLinkCountInfo.size() ? null
						: (LinksCountCompareData) mLinkCountInfo.get(domain));
			}

			String GetText()
			{
				return mText;
			}

			public String GetDisplayString()
			{
				return GetText();
			}

			public Color GetForegroundColor()
			{
				return mColor;
			}
			
			@Override
			public String toString()
			{
				return GetText();
			}
		}

		/**
		 * Holds the current and previous count of one text for one domain, as chosen by
		 * getCountValue; -1 means that range has no data.
		 */
		class LinksCountCompareData
		{

			private int currentPosition;

			private int previousPosition;

			private int changeIndicator;

			public LinksCountCompareData(int currentPosition, int previousPosition)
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
			
			public void SetChangeIndicator(int changeIndicator)
			{
				this.changeIndicator = changeIndicator;
			}

			public int GetChangeIndicator()
			{
				return changeIndicator;
			}
		}

		/**
		 * Renders compare cells with a count and a change indicator, and renders everything else
		 * as a label. Returns null while the tool panel is inactive or the cell is empty.
		 */
		class OverviewTableRenderer extends CountChangePanel implements
				TableCellRenderer
		{

			public Component getTableCellRendererComponent(JTable table, Object value,
					boolean isSelected, boolean hasFocus, int row, int col)
			{
				if(!getToolPanel().isActive() || value == null)
					return null;
				Color fg = isSelected ? table.getSelectionForeground() : table.getForeground();
				Color bg = isSelected ? table.getSelectionBackground() : ReportRenderer.getRowBackground(row, table);
				setTextColor(fg);
				SetBackgroundColor(bg);
				// The same panel instance is reused for every cell, so the values left from the
				// previous cell are cleared first.
				SetPosition(null);
				SetChange(null, null);
				if (value instanceof LinksCountCompareData)
				{
					SetClearFont();					
					SetPosition("-");
					LinksCountCompareData compareData = (LinksCountCompareData) value;
					ImageIcon icon = getChangeIcon(compareData.GetCurrentPosition(), compareData
							.GetPreviousPosition());	
					if(compareData.GetCurrentPosition() != -1)
						SetPosition(compareData.GetCurrentPosition());
					else
						SetPosition("-");
					// A change is shown only when the previous count exists and differs, and a
					// missing current count counts as 0. For example, previous 4 with current -1
					// shows the REMOVED icon with 4.
					if (compareData.GetPreviousPosition() != -1)
					{
						if(compareData.GetPreviousPosition() != compareData.GetCurrentPosition())
						{
							int currentValue = compareData.GetCurrentPosition(); 
							if(currentValue == -1)
								currentValue = 0;
							SetChange(icon, Math.abs(currentValue - compareData.GetPreviousPosition()));
						}
					}
					return this;
				}
					
				JLabel label = new JLabel();
				String stringValue = value.toString();
				// Blank link texts show the localized "empty.text" label instead of an empty cell.
				if (stringValue.trim().length() == 0)
					label.setText(Message.Arg(Application.ds(), "empty.text"));
				else
					label.setText(stringValue);
				if (value instanceof Integer)
				{
					label.setHorizontalAlignment(SwingConstants.RIGHT);
					label.setHorizontalTextPosition(SwingConstants.RIGHT);
				}
				else
				{
					label.setHorizontalAlignment(SwingConstants.LEFT);
					label.setHorizontalTextPosition(SwingConstants.LEFT);
				}

				label.setVerticalTextPosition(SwingConstants.TOP);

				label.setForeground(fg);
				label.setBackground(bg);
				label.setOpaque(true);
				label.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
				// Keyword colours apply only to unselected rows, so selected rows keep the
				// selection foreground.
				if (!isSelected && value instanceof IRenderTreeNode)
				{
					IRenderTreeNode node = (IRenderTreeNode) value;
					if (node.GetForegroundColor() != null)
						label.setForeground(node.GetForegroundColor());
				}
				return label;
			}
		
		}

		/**
		 * Both -1 gives MISSING, only previous -1 gives ADDED, only current -1 gives REMOVED.
		 * Otherwise a higher current count gives MOVED_UP (5 against 3) and a lower one gives
		 * MOVED_DOWN. Equal counts give null.
		 */
		public ImageIcon getChangeIcon(int currentPosition, int previousPosition)
		{
			if (previousPosition == -1 && currentPosition == -1)
				return IconSet.MISSING;
			if (previousPosition == -1)
			{
				if (currentPosition != -1)
					return IconSet.ADDED;
				return null;
			}
			if (currentPosition == -1)
			{
				if (previousPosition != -1)
					return IconSet.REMOVED;
				return null;
			}

			if (currentPosition - previousPosition > 0)
				return IconSet.MOVED_UP;
			else if (currentPosition - previousPosition < 0)
				return IconSet.MOVED_DOWN;
			return null;
		}

		class HeaderClickListener implements TreeSortListener
		{

			/**
			 * Sets the sort column on the shared comparator, reorders rows in place, and then
			 * repaints the table and its header so the sort icon moves.
			 */
			public void sortRequested(SortEvent event)
			{
				int column = event.getColumn();
				comparator.setSortColumn(column);
				Collections.sort(rows, comparator);
				tableModel.fireTableDataChanged();
				table.repaint();
				table.getTableHeader().repaint();
				MouseEvent me = event.getMouseEvent();
				if (me != null && me.getSource() instanceof JTableHeader)
					((JTableHeader) me.getSource()).repaint();
			}
		}

		class HeaderRenderer extends DefaultTableCellRenderer
		{

			@Override
			public Component getTableCellRendererComponent(JTable table, Object value,
					boolean isSelected, boolean hasFocus, int row, int column)
			{
				Component component = super.getTableCellRendererComponent(table, value, isSelected,
						hasFocus, row, column);
				JTableHeader header = table.getTableHeader();
				setHorizontalAlignment(SwingConstants.CENTER);
				setHorizontalTextPosition(SwingConstants.LEFT);
				setForeground(header.getForeground());
				setBackground(header.getBackground());
				// Every header except the index column gets a tooltip repeating its text.
				if (column != 0 && value != null)
				{
					setToolTipText(value.toString());
				}
				// Only the comparator's current sort column shows a direction icon, and every
				// other header has its icon cleared.
				if (column == comparator.getSortColumn())
				{
					if (comparator.isAscending())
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
				return component;
			}
		}

		class RowComparator extends ColumnDescriptor
		{

			@Override
			protected int compareValues(Object o1, Object o2, int index, boolean reverseValues)
			{
				RowData row1 = (RowData) o1;
				RowData row2 = (RowData) o2;
				int compare = 0;
				// Columns 0 and 1 both sort by text, ignoring case. Domain columns compare the
				// current counts of entry sortColumn - 2, with rows that lack the entry placed
				// first before the final sign is applied.
				if (getSortColumn() <= 1)
				{
					compare = row1.GetText().compareToIgnoreCase(row2.GetText());
				}
				else
				{
					LinksCountCompareData data1 = row1.GetLinksCountCompareData(getSortColumn() - 2);
					LinksCountCompareData data2 = row2.GetLinksCountCompareData(getSortColumn() - 2);

					if (data1 == null && data2 == null)
					{
						compare = 0;
					}
					else if (data2 == null && data1 != null)
					{
						compare = -1;
					}
					else if (data2 != null && data1 == null)
					{
						compare = 1;
					}
					else
						compare = data2.GetCurrentPosition() - data1.GetCurrentPosition();
				}
				// The result is negated unless reverseValues is set, so -2 becomes 2 in that case.
				return compare * (reverseValues ? 1 : -1);
			}
		}

		/**
		 * Table model over rows, with column 0 the 1-based row number, column 1 the RowData, and
		 * one compare entry per domain column after that.
		 */
		class TargetDomainsColumnsReportModel extends AbstractTableModel
		{

			public  int getRowCount()
			{
				return rows == null ? 0 : rows.size();
			}

			public  int getColumnCount()
			{
				// Two fixed columns plus one per domain column; there are none before the first
				// load.
				Vector columns = getDomainColumns();
				if (columns == null)
					return 0;
				return columns.size() + 2;
			}

			public  Object getValueAt(int row, int col)
			{
				if (rows == null)
					return null;
				if (row < 0 || row > rows.size() - 1)
					return null;
				RowData rowData = (RowData) rows.get(row);
				if (rowData == null)
					return null;
				// The index column comes from the row's position, so it follows the current sort
				// order.
				if (col == 0)
					return row + 1;
				else if (col == 1)
					return rowData;
				return rowData.GetLinksCountCompareData(col - 2);
			}

			@Override
			public Class getColumnClass(int columnIndex)
			{
				// Column 1 reports String while returning a RowData; the renderer is registered
				// for both types, and the text comes from toString.
				if (columnIndex == 0)
					return Integer.class;
				else if (columnIndex == 1)
					return String.class;
				return LinksCountCompareData.class;
			}

			@Override
			public  String getColumnName(int columnIndex)
			{
				if (columnIndex == 0)
					return Message.Arg(Application.ds(), "ltoverview.index");
				else if (columnIndex == 1)
					return Message.Arg(Application.ds(), "ltoverview.text");
				// Domain headers are the domain names, in the same order as the compare entries in
				// each row.
				return (String) getDomainColumns().get(columnIndex - 2);
			}

		}
	}

	
}
