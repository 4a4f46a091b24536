/*
 * Charts how many pages of each target were indexed per day. The chart groups its lines either by
 * search engine or by target domain or URL. The outer panel builds the group-by combo, the shared
 * ChartControls and the inner IndexedPagesChart, and it keeps its bySearchEngine flag in step with
 * the report's selected mode. The inner chart builds a SQL query in getName, then reads the rows
 * back from its HashtableResultSet in refresh. refresh turns them into one TimeSeries per search
 * engine, domain or URL and then hands the map to the chart. Series updates and range changes are
 * posted to the Swing event thread, and the view's combo selections can be saved and restored as a
 * Hashtable of index strings.
 */
package com.evdevel.linkmanager.ui.view.indexedpages;

import com.evdevel.AbstractApplication;
import com.evdevel.charts.SeriesStyle;
import com.evdevel.charts.TimeRangeCombo;
import com.evdevel.data.DataRangeFilter;
import com.evdevel.data.InputData;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.charts.ALMChart;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetDomainResultSet;
import com.evdevel.linkmanager.db.TargetURLPath;
import com.evdevel.linkmanager.db.TargetURLResultSet;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.project.ProjectStorage;
import com.evdevel.linkmanager.ui.FilterCombo;
import com.evdevel.linkmanager.ui.IndexedPagesReport;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.ui.ChartBase;
import com.evdevel.ui.ChartControls;
import com.evdevel.ui.PanelModel;
import com.evdevel.ui.AbstractSectionPanel;
import com.evdevel.ui.RangeCombo;
import com.evdevel.ui.ToolPanelBase;
import com.evdevel.ui.TreePanel;
import com.evdevel.ui.TimeRangeDialog;
import com.evdevel.ui.UIOutputViewManager;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.RefreshVector;
import com.evdevel.util.WebUtils;
import com.evdevel.util.SystemInfo;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.jfree.data.time.Day;
import org.jfree.data.time.TimeSeries;

/**
 * Section panel that owns one IndexedPagesChart and the ChartControls attached to it, and keeps
 * the group-by combo in step with the report's selected mode.
 */
public class IndexedPagesView2 extends AbstractSectionPanel {
	// Predefined series colors.
	public static Color[] SERIES_COLORS = {
		new Color(51, 102, 0),
		new Color(153, 153, 0),
		new Color(153, 51, 0),
		new Color(153, 0, 51),
		new Color(153, 0, 153),
		new Color(0, 0, 153),
		new Color(0, 153, 153),
		new Color(0, 204, 153),
		new Color(51, 204, 0),
		new Color(204, 204, 0),
		new Color(204, 153, 0),
		new Color(204, 102, 0),
		new Color(204, 0, 102),
		new Color(204, 0, 204),
		new Color(153, 0, 204),
		new Color(0, 0, 204),
		new Color(0, 102, 204),
		new Color(0, 153, 204),
		new Color(0, 204, 204),
		new Color(0, 255, 51),
		new Color(204, 255, 0),
		new Color(255, 204, 0),
		new Color(255, 153, 0),
		new Color(255, 102, 0),
		new Color(255, 0, 102),
		new Color(204, 0, 255),
		new Color(153, 0, 255),
		new Color(0, 51, 255),
		new Color(0, 153, 255),
		new Color(0, 204, 255),
		new Color(51, 255, 204),
		new Color(51, 255, 51),
		new Color(204, 255, 51),
		new Color(204, 255, 51),
		new Color(255, 204, 51),
		new Color(255, 153, 51),
		new Color(255, 153, 51),
		new Color(255, 51, 153),
		new Color(255, 51, 255),
		new Color(153, 51, 255),
		new Color(102, 0, 255),
		new Color(51, 51, 255),
		new Color(51, 153, 255),
		new Color(51, 204, 255),
		new Color(102, 255, 204),
		new Color(102, 255, 153),
		new Color(204, 255, 102),
		new Color(255, 204, 102),
		new Color(255, 153, 102),
		new Color(255, 102, 153),
		new Color(255, 102, 255),
		new Color(153, 102, 255),
		new Color(102, 102, 255),
		new Color(102, 153, 255),
		new Color(153, 255, 204),
		new Color(204, 255, 153),
		new Color(255, 255, 153),
		new Color(255, 153, 153),
		new Color(255, 153, 255),
		new Color(204, 153, 255),
		new Color(153, 153, 255),
		new Color(153, 204, 255),
		new Color(153, 255, 255),
		new Color(204, 255, 204),
		new Color(255, 255, 204),
		new Color(255, 204, 204),
		new Color(255, 204, 255),
		new Color(204, 204, 255),
		new Color(204, 255, 255)
	};

	/**
	 * Project-storage key under which the chart/legend divider position is kept between sessions.
	 */
	private final static String LEGEND_DIV_KEY = "IndexedPagesChart.ChartLegendDiv";
	/**
	 * Shared model of the range and time-range combos; the chart reads its start and end days from
	 * here.
	 */
	private ChartControls controls;
	/**
	 * Built once and returned for both the header and the footer.
	 */
	private JPanel controlPanel;
	private IndexedPagesChart chart;
	private JPanel groupByPanel;
	/**
	 * Set to this view in the constructor so the inner chart can check visibility and mark a
	 * pending refresh.
	 */
	private IndexedPagesView2 outerView;
	/**
	 * Row-limit choices, as strings, handed to the control panel.
	 */
	private ArrayList resultLimits;
	private UIOutputViewManager outputViewManager;
	/**
	 * Next palette slot; populateSeries resets it to 0 and each new style from getSeriesStyle
	 * advances it by one.
	 */
	private int colorIndex;
	private IndexedPagesReport report;
	private FilterCombo groupByCombo;
	/**
	 * True when lines are grouped by search engine (combo index 0), false for URLs (index 1).
	 */
	private boolean bySearchEngine;
	/**
	 * Loaded by the chart's refresh; isExportable stays false until this has been loaded once.
	 */
	private TargetDomainResultSet domainResults;
	private TargetURLResultSet urlResults;

	// keys used to save/restore the view state
	public static final String GROUP_BY_INDEX_KEY = "filter groupBy index";
	/**
	 * The stored range and time-range indexes are never the last combo entry, because getState
	 * saves 0 in that case.
	 */
	public static final String RANGE_INDEX_KEY = "range combo index";
	public static final String TIME_RANGE_INDEX_KEY = "timerange combo index";

	public IndexedPagesView2(IndexedPagesReport owner, TreePanel tree,
		UIOutputViewManager outputViewManager)
	{
		super(owner);
		this.report = owner;
		this.outputViewManager = outputViewManager;

		resultLimits = new ArrayList();
		resultLimits.add("500");
		resultLimits.add("1000");
		resultLimits.add("5000");
		resultLimits.add("10000");
		resultLimits.add("50000");
		resultLimits.add("100000");
		// The chart must exist before the controls attach to it; it takes its initial chart key
		// while bySearchEngine is still false, so it starts in URL mode.
		chart = new IndexedPagesChart(owner);
		controls = new ChartControls(owner, tree, this);
		controls.attachChart(chart);
		this.outerView = this;
	}

	/**
	 * Does nothing until the chart has finished a load; otherwise it empties the series and
	 * redraws over the controls' current range.
	 */
	public void refreshChart() {
		if(!chart.isDone()) {
			return;
		}

		// reset the series on the chart
		chart.setSeriesMap(new HashMap());
		// Range update and redraw go through invokeLater so that they run on the event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				chart.updateRange(controls.getRangeStart(),
					controls.getRangeEnd());
				chart.refreshChart();
			}
		});
	}

	@Override
	public PanelModel getModel() {
		return controls;
	}

	@Override
	public JPanel createHeaderPanel() {
		controlPanel = controls.createControlPanel(resultLimits);
		return controlPanel;
	}

	@Override
	public JPanel createFooterPanel() {
		// Header and footer share one panel, so the footer builds it only if the header was never
		// requested.
		if(controlPanel == null) {
			return createHeaderPanel();
		}
		return controlPanel;
	}

	@Override
	public ChartBase getController() {
		return chart;
	}

	@Override
	public JComponent getFirstComponent() {
		return chart.getMainPanel();
	}

	@Override
	public JComponent getMainComponent() {
		JPanel chartPanel = chart.getMainPanel();
		// Attaches report help to the chart panel before handing it to the layout.
		report.attachSeReportHelp(chartPanel, 2);
		return chartPanel;
	}

	@Override
	public JPanel createSidePanel() {
		FlowLayout flowLayout = new FlowLayout();
		flowLayout.setVgap(0);
		flowLayout.setAlignment(FlowLayout.LEFT);
		groupByPanel = new JPanel(flowLayout);
		// Listener that repaints the group-by panel whenever the panel is resized.
		groupByPanel.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				// repaint without re-entering this listener
				groupByPanel.removeComponentListener(this);
				groupByPanel.repaint();
				groupByPanel.addComponentListener(this);
			}
		});

		// Index 0 is search engines and index 1 is URLs; getState, setState and
		// syncGroupBySelection rely on this order.
		String items[] = {
			Message.Arg(Application.getMessageBundle(), "ses"),
			Message.Arg(Application.getMessageBundle(), "urls")
		};
		String icons[] = {
			"com/evdevel/ui/images/orderby1.png",
			"com/evdevel/ui/images/orderby2.png"
		};
		groupByCombo = new FilterCombo(items, icons);
		groupByCombo.setFocusable(false);
		groupByCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Each selection pushes the mode to the report; the chart is reconfigured and
				// queued only if it has already finished loading.
				bySearchEngine = groupByCombo.getSelectedIndex() == 0;
				report.setSelectedMode(bySearchEngine);
				if(chart.isDone()) {
					chart.configure(Application.getMessageBundle(), getChartKey());
					getOwner().addAction(chart);
				}
			}
		});

		JLabel label = new JLabel(Message.Arg(Application.getMessageBundle(), "group.by"));
		label.setVerticalAlignment(JLabel.CENTER);
		groupByPanel.add(label);
		groupByPanel.add(groupByCombo);

		// Windows gets a one-pixel top and bottom border on this panel.
		if(SystemInfo.isWindows()) {
			groupByPanel.setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 0));
		}

		return groupByPanel;
	}

	@Override
	public JPanel createToolPanel() {
		// Lazily builds the same group-by panel the side panel uses, so both return one instance.
		if(groupByPanel == null) {
			createSidePanel();
		}

		return groupByPanel;
	}

	public void apply() {
		// Skips all work unless the controls report a change.
		if(!controls.isChanged()) {
			return;
		}

		// project changed
		((Project)getOwner().getProject()).setReportOutputView(getOwner(), outputViewManager);

		// Both the controls and the chart are queued together as one batch of refresh actions.
		Vector vec = new RefreshVector();
		vec.add(controls);
		vec.add(chart);

		// Done before queuing so the refreshed chart uses the report's current mode.
		syncGroupBySelection();

		getOwner().addActions(vec);
	}

	private void syncGroupBySelection() {
		// synchronize the group by mode to reflect the report's selected mode
		if(bySearchEngine != report.getSelectedMode()) {
			// Moves the combo only when the mode differs, e.g. report in search-engine mode and
			// view in URL mode selects index 0.
			bySearchEngine = report.getSelectedMode();
			if(bySearchEngine) {
				groupByCombo.setSelectedIndex(0);
			}
			else {
				groupByCombo.setSelectedIndex(1);
			}
		}
	}

	@Override
	public void refreshView() {
		if(!controls.isChanged()) {
			return;
		}

		// project changed
		((Project)getOwner().getProject()).setReportOutputView(getOwner(), outputViewManager);

		syncGroupBySelection();
	}

	@Override
	public void update() {
		controls.clearInputs();
		chart.applyLegendLayout();
	}

	@Override
	public void reset() {
		// Unlike syncGroupBySelection, this always sets the combo from the report's mode.
		bySearchEngine = report.getSelectedMode();
		if(bySearchEngine) {
			groupByCombo.setSelectedIndex(0);
		}
		else {
			groupByCombo.setSelectedIndex(1);
		}

		chart.layoutChart();
		controls.resetControls();
	}

	@Override
	public void setShown(boolean visible) {
		// When the view goes from shown to hidden, its mode is written back to the report so other
		// views see it.
		if(isShown() && !visible) {
			report.setSelectedMode(bySearchEngine);
		}

		super.setShown(visible);
	}

	private String getChartKey() {
		// Message-bundle key that chart.configure uses for the current grouping.
		return bySearchEngine ? "chart.indexedpages.x.se" :
			"chart.indexedpages.x.url";
	}

	public boolean isDone() {
		return controls.isDone() && chart.isDone();
	}

	@Override
	public String getTitle() {
		return "com/evdevel/ui/images/chart.png";
	}

	@Override
	public UIOutputViewManager getOutputViewManager() {
		return outputViewManager;
	}

	@Override
	public String getLabel() {
		return Message.Arg(Application.getMessageBundle(), "indexed.pages.evo");
	}

	public void selectGroupBy(int index) {
		groupByCombo.setSelectedIndex(index);
	}

	/**
	 * Builds a string-valued snapshot of the three combo indexes under the public keys above.
	 */
	public Hashtable getState() {
		Hashtable state = new Hashtable();

		state.put(GROUP_BY_INDEX_KEY, Integer.toString(
			groupByCombo.getSelectedIndex()));

		RangeCombo rangeCombo = controls.getRangeCombo();
		int index = rangeCombo.getSelectedIndex();
		// A selected last entry is saved as 0. For example, with 5 items, index 4 stores "0" and
		// index 2 stores "2".
		if(index < rangeCombo.getItemCount() - 1) {
			state.put(RANGE_INDEX_KEY, Integer.toString(index));
		}
		else {
			state.put(RANGE_INDEX_KEY, Integer.toString(0));
		}

		TimeRangeCombo timeRangeCombo = controls.getTimeRangeCombo();
		index = timeRangeCombo.getSelectedIndex();
		if(index < timeRangeCombo.getItemCount() - 1) {
			state.put(TIME_RANGE_INDEX_KEY, Integer.toString(index));
		}
		else {
			state.put(TIME_RANGE_INDEX_KEY, Integer.toString(0));
		}

		return state;
	}

	public void setState(Hashtable state) {
		// All three keys must be present, because Integer.parseInt throws NumberFormatException on
		// a missing (null) value.
		groupByCombo.setSelectedIndex(Integer.parseInt((String)
			state.get(GROUP_BY_INDEX_KEY)));

		controls.getRangeCombo().setSelectedIndex(Integer.parseInt((String)
			state.get(RANGE_INDEX_KEY)));

		controls.getTimeRangeCombo().setSelectedIndex(Integer.parseInt((String)
			state.get(TIME_RANGE_INDEX_KEY)));

		// Refreshes now if the view is shown, or defers the refresh as pending if it is not.
		chart.requestRefresh();
	}

	/**
	 * Inner chart that queries per-day page counts and draws one colored line per search engine,
	 * domain or URL.
	 */
	class IndexedPagesChart extends ALMChart {
		/**
		 * Reused across loads; getResultSet clears it rather than replacing it.
		 */
		private HashtableResultSet resultSet;
		/**
		 * Update dates last loaded by getName; each one contributes its start day to the Date
		 * filter.
		 */
		private Vector dates;
		/**
		 * Index read from storage in layoutChart and returned by getPrecision.
		 */
		private int valueRangeIndex;
		private static final String OUTPUT_PANEL_TITLE = "Indexed pages chart view OutputPanel";

		public IndexedPagesChart(ToolPanelBase owner) {
			super(owner, true, getChartKey());
			dates = new Vector();
			// Set after the base constructor runs, so the value axis is numeric.
			numericAxis = true;
		}

		/**
		 * When the outer view is hidden, the refresh is only marked pending; otherwise the chart
		 * is queued on the owner.
		 */
		public void requestRefresh() {
			if(!outerView.isShown()) {
				outerView.markPending();
			}
			else {
				getOwner().addAction(this);
			}
		}

		/**
		 * Returns true if it a single target is selected in the current search engine
		 * groups or, in single search engine mode, if a sigle search engine group is
		 * selected for the currently displayed targets.
		 *
		 */
		private boolean isSingleSelection() {
			// Reads the selected search-engine groups and the current input's targets; either may
			// be null.
			ArrayList groups = report.getSelectedSes();
			InputData input = report.getCurrentInput();
			Set targets = input.getTargets();

			// In search-engine mode this is true when exactly one engine group is picked and the
			// targets are not exactly one.
			if(bySearchEngine) {
				return groups != null && groups.size() == 1 &&
					(targets == null || targets.size() != 1);
			}

			// In URL mode this is true for exactly one target with no URL filter, provided that
			// the engine groups are not exactly one.
			if(targets != null && targets.size() == 1) {
				String targetName = (String)targets.iterator().next();
				return (groups == null || groups.size() != 1) &&
					!input.hasUrlFilter(targetName);
			}

			return false;
		}

		private boolean groupsBySearchEngine() {
			// A single selection flips the grouping. For example, in search-engine mode with one
			// engine selected, lines are drawn per target.
			return bySearchEngine ^ isSingleSelection();
		}

		@Override
		public String getName() {
			ArrayList selSE = report.getSelectedSes();
			ArrayList fii = report.getFilteredItems();
			StringBuffer sb = new StringBuffer();
			// Column names come from the flipped grouping, so the query's second column matches
			// what refresh reads as the secondary key.
			String colName = groupsBySearchEngine() ? "SearchEngineID" : "TargetID";

			sb.append("select Date, " + colName + ", sum(PagesCount) from " +
				"SearchEngineIndexedPagesInTime where ");

			// Example: filtered items [3, 7] add "TargetID in ( 3, 7) and ".
			if(fii != null && fii.size() > 0) {
				sb.append("TargetID in ( ");
				for(int i = 0; i < fii.size(); i++) {
					sb.append(fii.get(i));
					sb.append(i < fii.size() - 1 ? ", " : "");
				}
				sb.append(") and ");
			}

			if(selSE != null && selSE.size() > 0) {
				sb.append("SearchEngineID in ( ");
				for(int i = 0; i < selSE.size(); i++) {
					sb.append(selSE.get(i));
					sb.append(i < selSE.size() - 1 ? ", " : "");
				}
				sb.append(") and ");
			}
			else {
				// With no engine selected, the filter falls back to the project's stored engine
				// IDs, and is dropped if there are none.
				ProjectStorage storage = (ProjectStorage)getOwner().getProject().getStorage();
				Vector sesIds = storage.loadSearchEngineIds(this);
				if(sesIds != null && sesIds.size() > 0) {
					sb.append("SearchEngineID in (");
					for(int i = 0; i < sesIds.size(); i++) {
						sb.append(sesIds.get(i));
						sb.append(i < sesIds.size() - 1 ? ", " : "");
					}
					sb.append(") and ");
				}
			}

			// Also refreshes the dates field; its entries must be DataRangeFilter objects.
			dates = ((Project)getOwner().getProject()).getStep1UpdateDates(false, this);

			if(dates != null && dates.size() > 0) {
				sb.append("Date in (");
				for(int i = 0; dates != null && i < dates.size(); i++) {
					sb.append(((DataRangeFilter)dates.get(i)).
						getStart().GetJulianDay());
					sb.append(i < dates.size() - 1 ?  ", " : "");
				}
				sb.append(") ");
			}
			else {
				// The "1=1" closes any trailing "and" left by the ID filters when no dates exist.
				sb.append("1=1 ");
			}

			// Each bound of the range is added only when that day is set.
			if(controls.getStartDay().GetJulianDay() != 0) {
				sb.append(" and Date>=");
				sb.append(controls.getStartDay());
			}
			if(controls.getEndDay().GetJulianDay() != 0) {
				sb.append(" and Date<=");
				sb.append(controls.getEndDay());
			}

			// Rows come back summed per day and grouped, in ascending date order, which refresh
			// expects when it walks the days.
			sb.append(" group by ").append(colName).append(", date");
			sb.append(" order by Date asc;");

			return sb.toString();
		}

		@Override
		public String getDescription() {
			return OUTPUT_PANEL_TITLE;
		}

		@Override
		public synchronized void refresh() {
			// Starts at -1 and ends as the highest day seen; it stays -1 if the result set is
			// empty.
			int lastJulianDay = -1;
			JulianDay currentDay;


			// The chart is shown on the first refresh, before it is marked done.
			if(!isDone()) {
				showChart();
			}

			setNotes(((Project)report.getProject()).readProjectNotes(this));

			// When set, zero counts are left out of the search-engine lines.
			boolean excludeZero = Application.GetApplicationStorage().getBoolean("ExcludeZero", false);

			// Fresh map on each refresh; setSeriesMap swaps it in only after every day has been
			// processed.
			HashMap series = new HashMap(); // keys can be either domain or SE names
			// Primary keys of the result set are Julian day numbers stored as strings.
			Vector days = new Vector(resultSet.GetKeys()); // julian days
			InputData input = report.getCurrentInput();

			// Domain and URL lists are reloaded on every refresh; addDomainSeries and isExportable
			// read these fields.
			domainResults = ((ProjectStorage)report.getProject().getStorage()).refreshTargetDomains(this);
			urlResults = ((ProjectStorage)report.getProject().getStorage()).refreshTargetUrls(this);

			for(int j = 0; j < days.size(); j++) {
				String day = (String)days.get(j);
				currentDay = new JulianDay(Integer.parseInt(day));
				// Tracks the latest day regardless of key order.
				if(lastJulianDay < currentDay.GetJulianDay()) {
					lastJulianDay = currentDay.GetJulianDay();
				}

				// get the series corresponding to the search engine or target
				if(groupsBySearchEngine()) {
					Iterator itSes = ((Collection)resultSet.GetSecondaryKeys(day)).iterator();
					while(itSes.hasNext()) {
						String sesKey = (String)itSes.next();
						String sesName = Application.GetSearchEngineManager().getSearchEngineName(sesKey);
						// Engine IDs without a known name are skipped entirely.
						if(sesName == null) {
							continue;
						}

						// group by search engine
						TimeSeries seSeries = null;
						// The series is created before the value check, so an engine with no count
						// on a day can still leave an empty series.
						if(!series.containsKey(sesName)) {
							seSeries = new TimeSeries(sesName, Day.class);
							series.put(sesName, seSeries);
						}
						else {
							seSeries = (TimeSeries)series.get(sesName);

							if(seSeries == null) {
								seSeries = new TimeSeries(sesName, Day.class);
								series.put(sesName, seSeries);
							}
						}

						// A missing value skips the engine for that day; a negative count is
						// always skipped.
						String resultData = (String)resultSet.GetValue(day, sesKey);
						if(resultData == null) {
							continue;
						}

						int pagesCount = Integer.parseInt(resultData);
						if(pagesCount <= -1 || excludeZero && pagesCount == 0) {
							continue;
						}

						// Engines that share a name share one series, where their counts of a day are summed.
						Day seDay = new Day(currentDay.GetGregorianDate());
						// For example, two engines named alike with 40 and 60 pages on one day
						// plot a single point of 100.
						Number old = seSeries.getValue(seDay);
						seSeries.addOrUpdate(seDay, old == null ? pagesCount : old.intValue() + pagesCount);
					}
				}
				// Group by target
				else {
					// When filtering by domain..
					if(input.getTargets().size() > 0) {
						// Each named target is looked up by domain name; a name with no matching
						// domain is skipped inside addDomainSeries.
						Iterator itDomains = input.getTargets().iterator();
						while(itDomains.hasNext()) {
							String targetName = (String)itDomains.next();
							addDomainSeries(input, domainResults.GetValueByDomainName(targetName),
								currentDay, series);
						}

					}
					else {
						// Without selected targets, every domain is charted, and a null input
						// means no URL filter applies.
						Iterator domainIterator = domainResults.GetValues().iterator();
						while(domainIterator.hasNext()) {
							TargetDomain domain = (TargetDomain)domainIterator.next();
							addDomainSeries(null, domain, currentDay, series);
						}
					}
				}
			}

			// The latest day found becomes the chart's current day.
			setCurrentDay(lastJulianDay);

			setSeriesMap(series);

			// update the chart range
			SwingUtilities.invokeLater(new Runnable() {
				// Runs on the event thread after the series map has been set.
				public void run() {
					updateRange(controls.getRangeStart(),
						controls.getRangeEnd());
					refreshChart();
				}
			});
		}

		/**
		 * Adds one day's points for a domain, either as a single summed domain line or as one line
		 * per URL when the input filters that domain's URLs.
		 */
		private void addDomainSeries(InputData input, TargetDomain domain,
			JulianDay currentDay, HashMap series)
		{
			if(domain == null) {
				return;
			}

			String title = domain.GetDomain();
			boolean byDomain = true;
			// -1 means no value has been found for this day yet; the first value found replaces
			// it, and later ones are added.
			int totalPagesCount = -1;
			int pagesCount = 0;
			HashSet urlsFilter = null;

			// Every URL path stored for the domain; in URL mode only the filtered paths are used.
			Collection urlPaths = urlResults.GetURLPathsByDomainID(domain.GetID()) ;
			TimeSeries domainSeries = null;

			// A null input, as used when no targets are selected, always charts by domain.
			if(input != null) {
				byDomain = !input.hasUrlFilter(title);
				if(!byDomain) {
					urlsFilter = new HashSet(input.getUrlFilter(title));
				}
			}

			boolean excludeZero = Application.GetApplicationStorage().getBoolean("ExcludeZero", false);
			// group by url
			Iterator itURLs = urlPaths.iterator();
			while(itURLs.hasNext()) {
				TargetURLPath urlPath = (TargetURLPath)itURLs.next();

				// if filtering by url, skip the non-filtered items
				if(urlsFilter != null && !urlsFilter.contains(urlPath.GetPath())) {
					continue;
				}

				// The day's count is looked up by the path's ID, in string form, as the secondary
				// key.
				Integer pathID = (Integer)urlResults.GetValue(domain.GetID(), urlPath);
				String resultData = (String)resultSet.GetValue(
					String.valueOf(currentDay.GetJulianDay()), pathID.toString());

				if(resultData == null) {
					continue;
				}

				pagesCount = Integer.parseInt(resultData);
				// Zero and negative counts are dropped only when ExcludeZero is set.
				if(excludeZero && pagesCount <= 0) {
					continue;
				}

				// create a new series and add resulting pages count for current day
				if(!byDomain) {
					// In URL mode each path gets its own line, titled with the path combined with
					// the domain.
					title = WebUtils.CombineURLandDomain(urlPath.GetPath(),
						domain.GetDomain());
				}
				else {
					title = domain.GetDomain();
					// Example: paths with 120 and 30 pages on a day give a domain point of 150.
					if(totalPagesCount <= -1) {
						totalPagesCount = pagesCount;
					}
					else {
						totalPagesCount += pagesCount;
					}
				}

				TimeSeries urlSeries;
				// In domain mode this creates the domain's series inside the loop, which the final
				// step below retrieves.
				if(!series.containsKey(title)) {
					urlSeries = new TimeSeries(title, Day.class);
					series.put(title, urlSeries);
				}
				else {
					urlSeries = (TimeSeries)series.get(title);

					if(urlSeries == null) {
						urlSeries = new TimeSeries(title, Day.class);
						series.put(title, urlSeries);
					}
				}

				// URL points are added per path; domain points are added once after the loop.
				if(!byDomain) {
					urlSeries.add(new Day(currentDay.GetGregorianDate()), pagesCount);
				}
			}

			// add data to the domain series
			if(byDomain && totalPagesCount > -1) {
				// Reached only after at least one path had a value, so the domain series was put
				// in the map above.
				if(!excludeZero || totalPagesCount != 0) {
					domainSeries = (TimeSeries)series.get(domain.GetDomain());
					domainSeries.add(new Day(currentDay.GetGregorianDate()), totalPagesCount);
				}
			}
		}

		@Override
		public AbstractResultSet getResultSet() {
			// The three key indexes match the query's Date, grouping-ID and count columns, which
			// refresh reads as day → ID → value.
			if(resultSet == null) {
				int keysIndexes[] = {0, 1, 2};
				resultSet = new HashtableResultSet(keysIndexes);
			}
			else {
				// Later loads reuse the same instance after clearing it.
				resultSet.CleanupAll();
			}

			return resultSet;
		}

		@Override
		public JulianDay getEndDay() {
			return new JulianDay(controls.getEndDay().GetJulianDay());
		}

		@Override
		public JulianDay getStartDay() {
			return new JulianDay(controls.getStartDay().GetJulianDay());
		}

		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public int getStatus() {
			return 0;
		}

		/**
		 * A divider position of 0 or less is not stored, but the storage is saved in either case.
		 */
		public void applyLegendLayout() {
			int divPos = getDividerPosition();
			if(divPos > 0) {
				getOwner().getProject().getStorage().setInt(
					LEGEND_DIV_KEY, divPos);
			}
			getOwner().getProject().getStorage().save();
		}

		public void layoutChart() {
			// The default divider is 70% of the frame height minus 100 pixels; for example, a
			// 800-pixel frame gives 490.
			int defaultDivPos = (int)((UserInterface.GetFrame().getHeight() - 100) * .7);
			valueRangeIndex = getOwner().getProject().getStorage().getInt(
				getSuffix(), 0);
			int divPos = getOwner().getProject().getStorage().getInt(LEGEND_DIV_KEY, defaultDivPos);
			// Stored positions of 20 or less fall back to that default.
			if(divPos <= 20) {
				divPos = defaultDivPos;
			}
			setDividerPosition(divPos);
		}

		/**
		 * Tells the chart class to set the series in the legend in the order
		 * obtained by iterating through the timeseries.
		 */
		public void populateSeries(boolean sort) {
			// Returns early until a series map exists.
			if(getSeriesMap() == null) {
				return;
			}
			// The series opacity comes from the project's alpha-channel setting, with a default
			// when none is stored.
			int opacity = getOwner().getProject().getStorage().getInt(
				TimeRangeDialog.kAlphaChannel,
				TimeRangeDialog.kDefaultAlphaChannel);

			int seriesIndex = 0;
			// Resetting here makes colors restart from the first palette entry on each pass, so
			// repeated passes color series the same way.
			colorIndex = 0; // reset the color index

			// A series map changed during iteration ends the pass; the exception is only logged.
			try {
				Collection ts = getSeriesMap().values(); // iterate series
				Iterator itSeries = ts.iterator();

				while(itSeries.hasNext()) {
					TimeSeries series = (TimeSeries)itSeries.next();
					// see if the series is enabled on the legend
					// and if it is shown on the chart
					if(isDataEnabled() && !isSeriesIncluded(series.getKey().toString()))
						continue;

					setSeriesByColor(series, seriesIndex++, opacity);
				}
			}
			catch(ConcurrentModificationException e) {
				AbstractApplication.logMessage(Level.INFO, Message.Arg(appBundle,
				"unknown.exception") + e);
			}

			if(sort) {
				sortLegendEntries();
			}
		}

		/**
		 * Sort the entries and then updates the legend. The sorting is
		 * done on the string representation of the items.
		 */
		private void sortLegendEntries() {
			// Sorts a copy of the hidden-series names, or an empty list, before rebuilding the
			// legend rows.
			ArrayList l = getHiddenSeries() == null ? new ArrayList() : new ArrayList(getHiddenSeries());
			Collections.sort(l);
			updateLegendRows(l);
		}

		public SeriesStyle getSeriesStyle(TimeSeries series) {
			// Empty series get no style and therefore consume no color.
			if(series.getItemCount() == 0) {
				return null;
			}

			String key = series.getKey().toString();
			SeriesStyle ss = getSeriesInfo(key);

			// A cached style keeps a key's color and marker stable across redraws.
			if(ss != null) {
				return ss;
			}

			// Takes the next palette color, wrapping around the palette length.
			Color color = getSeriesColor(colorIndex);

			colorIndex++;

			// Set the line and marker type.
			int constlIndex = 0;
			// The marker type is the key's position in the hidden-series list, modulo 10. A key at
			// position 12 gets type 2, and a key not in the list uses the list size.
			Iterator itConstList = getHiddenSeries().iterator();
			while(itConstList.hasNext()) {
				String constName = (String)itConstList.next();
				if(constName.equals(key)) {
					break;
				}
				constlIndex++;
			}

			ss = new SeriesStyle(constlIndex % 10, color, null);
			setSeriesInfo(key, ss);

			return ss;
		}

		/**
		 * Wraps any index into the palette; for example, an index equal to the palette length maps
		 * back to the first color.
		 */
		public Color getSeriesColor(int colorIndex) {
			return SERIES_COLORS[colorIndex % SERIES_COLORS.length];
		}

		/**
		 * Every series key counts as included.
		 */
		public boolean isSeriesIncluded(String key) {
			return true;
		}

		public boolean isSeriesEntryIncluded(TimeSeries series, String key) {
			return true;
		}


		public String getTitle() {
			return "IndexedPagesChart.ValueRangeMaxCustom";
		}

		public String getFromLabel() {
			return "IndexedPagesChart.ValueRangeMinCustom";
		}

		public String getToLabel() {
			return "IndexedPagesChart.ValueRangeStart";
		}

		public String getOkCaption() {
			return "IndexedPagesChart.ValueRangeEnd";
		}

		public String getCancelCaption() {
			return "IndexedPagesChart.TimeRangeStart";
		}

		public String getHelpCaption() {
			return "IndexedPagesChart.TimeRangeEnd";
		}

		public String getDateFormat() {
			return "IndexedPagesChart.TimeRangeCustomStart";
		}

		public String getTimeFormat() {
			return "IndexedPagesChart.TimeRangeCustomEnd";
		}

		public String getPrefix() {
			return "IndexedPagesChart.LastSelectedIndex";
		}

		public String getSuffix() {
			return "IndexedPagesChart.LastSelectedValueRangeIndex";
		}

		/**
		 * Returns the value-range index read in layoutChart.
		 */
		public int getPrecision() {
			return valueRangeIndex;
		}

		@Override
		public void reset() {
			// Re-applies the report's filter to this chart; an SQLite failure is logged at INFO
			// and not rethrown.
			try {
				report.applyFilter(this);
			}
			catch(SQLite.Exception ex) {
				Application.logError(Level.INFO, getDescription() +
				" failed to retrieve selected target IDs for the current date", ex);
			}
		}

		/**
		 *
		 * @return true if the target domains have been loaded
		 */
		@Override
		protected boolean isExportable() {
			// True once refresh has loaded the target domains at least once.
			return domainResults == null ? false : true;
		}
	}
}
