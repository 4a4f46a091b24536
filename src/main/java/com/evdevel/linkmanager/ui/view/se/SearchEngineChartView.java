package com.evdevel.linkmanager.ui.view.se;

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
import com.evdevel.linkmanager.ui.SearchEngineChart;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.ui.RangeCombo;
import com.evdevel.ui.TimeRangeDialog;
import com.evdevel.ui.UIOutputViewManager;
import com.evdevel.ui.ChartBase;
import com.evdevel.ui.PanelModel;
import com.evdevel.ui.AbstractSectionPanel;
import com.evdevel.ui.ToolPanelBase;
import com.evdevel.ui.TreePanel;
import com.evdevel.ui.ChartControls;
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
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.jfree.data.time.Day;
import org.jfree.data.time.TimeSeries;

/**
 * Builds the Search Engine Chart Panel View.
 *
 */
public class SearchEngineChartView 
    extends AbstractSectionPanel {
	
	public static Color[] colorPalette = { 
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
			
	/** Preference key of the chart legend divider position */
	private static final String legendDivKey = "SearchEngineChart.ChartLegendDiv"; 
		
	private ChartControls controls;
	/** The options panel for the chart panel */
    private JPanel optionsPanel;
    
    /** The inside chart panel reference */
    private SearchEngineChartPanel chartPanel;
    /** The tool panel */
    private JPanel groupByPanel;
    private SearchEngineChartView outerView;
    private ArrayList rowLimits;
    private UIOutputViewManager outputViewManager;
    private int seriesColorIndex;    
    private SearchEngineChart searchEngineChart;
    private FilterCombo groupByCombo;
    private boolean bySearchEngine;
    private TargetDomainResultSet domainResults;
    private TargetURLResultSet urlResults;
    
    public static final String filterIndexKey = "filter groupBy index";
	public static final String rangeIndexKey = "range combo index";
	public static final String timeRangeIndexKey = "timerange combo index";
  
    /**
     * Builds a new SearchEngineChartView.    
     */
    public SearchEngineChartView(SearchEngineChart searchEngineChart, 
    		TreePanel owner, UIOutputViewManager outManager) {
        super(searchEngineChart);
        this.searchEngineChart = searchEngineChart;

        this.outputViewManager = outManager;
        
        rowLimits = new ArrayList();
        rowLimits.add("500");
        rowLimits.add("1000");
        rowLimits.add("5000");
        rowLimits.add("10000");
        rowLimits.add("50000");
        rowLimits.add("100000");
        
        // The chart panel must exist before the controls, because attachChart receives it.
        chartPanel = new SearchEngineChartPanel(searchEngineChart);     
        
        controls = new ChartControls (searchEngineChart, owner, this);
        
        controls.attachChart(chartPanel);
        
        outerView = this;
    }

    /**
     * Clears the chart series and refreshes the chart with the current range.
     *
     */
    public void reloadData() {
        
    	// skipped while the chart is still loading
    	if(!chartPanel.isDone()) {    		
    		return;
    	}
    	// Returns without clearing anything while the chart is loading. Otherwise the old series
    	// are dropped before the range is redrawn on the event thread.
    	chartPanel.setSeriesMap(new HashMap());
    	
    	SwingUtilities.invokeLater(new Runnable() {
    		public void run() {
    			chartPanel.updateRange(
    	            		controls.getRangeStart(), controls.getRangeEnd());
        	 	chartPanel.refreshChart();
    		}	
    	});
    }  
    
    /**
     * Gets the model for this view
     *
     * @return this view's model
     */
    @Override
    public PanelModel getModel() {
        return controls;
    }

    /**
     * Gets the header panel for this view
     *
     * @return the header panel for this view
     */
    @Override
    public JPanel createHeaderPanel() {
        
        optionsPanel = controls.createOptionsPanel(rowLimits);
        
        return optionsPanel;
    }

    /**
     * Gets the footer panel for this view
     *
     * @return the footer panel for this view
     */
    @Override
    public JPanel createFooterPanel() {
        // The footer reuses the header's options panel and creates it if needed.
        if (optionsPanel == null) {
            return createHeaderPanel();
        }
        return optionsPanel;
    }

    /**
     * Gets the main chart controller for this view
     *
     * @return ALMChart the main chart controller for this view
     */
    @Override
    public ChartBase getController() {
        return chartPanel;
    }

    /**
     * Gets the main content panel for this view
     *
     * @return the main content panel for this view
     */
    @Override
    public JComponent getFirstComponent() {
        return chartPanel.getMainPanel();
    }

    /**
     * Gets the main content panel for this view
     *
     * @return the main content panel for this view
     */
    @Override
    public JComponent getMainComponent() {
        JPanel panel = chartPanel.getMainPanel();
        searchEngineChart.bindReportHelp(panel, SearchEngineChart.VIEW_CHART);       
     
        return panel;
    }
    
    /**
     * Gets the side panel for this view
     *
     * @return the side panel for this view
     */
    @Override
    public JPanel createSidePanel() {
    	FlowLayout layout = new FlowLayout();
       	layout.setVgap(0);
       	layout.setAlignment(FlowLayout.LEFT);
       	
        groupByPanel = new JPanel(layout);
        groupByPanel.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {	

				// The listener is detached while repainting so it cannot run again from its own
				// repaint, then attached again.
				SearchEngineChartView.this.groupByPanel.removeComponentListener(this);
				
		        SearchEngineChartView.this.groupByPanel.repaint();
		        
		        SearchEngineChartView.this.groupByPanel.addComponentListener(this);
			}
        });
        
    	String [] groupByitems = new String [] {
    			Message.Arg(Application.getResourceBundle(), 
	         		"ses"), Message.Arg(Application.getResourceBundle(), 
			     	"urls")
     	};
    	
    	String [] iconList = new String[] {
    			"com/evdevel/ui/images/orderby1.png",
    			"com/evdevel/ui/images/orderby2.png"
    	};
    	    	
    	groupByCombo = new FilterCombo (groupByitems, iconList);
    	groupByCombo.setFocusable(false);  	
    	    	  	
    	groupByCombo.addActionListener(new ActionListener() {
 			public void actionPerformed(ActionEvent e) {
 			
 			// The selection is recorded even while the chart is loading. The chart is reloaded
 			// only once it is done.
 			bySearchEngine = 
 				(SearchEngineChartView.this.groupByCombo.getSelectedIndex() == 0);
 			searchEngineChart.setLastSelectedMode(bySearchEngine);
 			
 			if(chartPanel.isDone()) {
 				chartPanel.configure(Application.getResourceBundle(),
 						getChartKey());
 				getOwner().addAction(chartPanel);
 			}
 		}});
    	
    	JLabel label = new JLabel(Message.Arg(
    			Application.getResourceBundle(), "group.by"));
    	label.setVerticalAlignment(SwingConstants.CENTER);
       	
       	groupByPanel.add(label);       	
       	groupByPanel.add(groupByCombo);  
       	
       	if(SystemInfo.isWindows())      
       		groupByPanel.setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 0));  
        
		return groupByPanel;
    }
    
    /**
     * Returns the tool panel for this view
     *
     * @return JPanel the tool panel for this view
     */
    @Override
    public JPanel createToolPanel() {
    	// The tool panel and the side panel are the same group-by panel.
    	if(groupByPanel == null) {
    		createSidePanel();
    	}
        return groupByPanel;
    }
    
    /**
     * Puts the view in the output area and applies the current state of the view if the
     * controls changed
     */
    public void apply() {
        ((Project)getOwner().getProjectContext()).setReportOutputView(getOwner(), 
                outputViewManager); 
        // a chart that has not read its data yet reads it, though the controls were stored since
        if (!controls.isChanged() && chartPanel.isDone()) {
            return;
        }
        Vector v = new RefreshVector();
        v.add(controls);
        v.add(chartPanel);
        
        // Brings the combo in line with the chart's grouping before the actions are queued. A
        // changed index fires the combo listener, which may queue the chart as well.
        syncGroupBySelection();
        
        getOwner().addActions(v);
    }
    
    private void syncGroupBySelection() {
        // bySearchEngine is set first; the combo listener then recomputes it from the new index.
        if(bySearchEngine != searchEngineChart.isLastSelectedMode()) {
        	bySearchEngine = searchEngineChart.isLastSelectedMode();
        	if(bySearchEngine) {
        		groupByCombo.setSelectedIndex(0);
        	} else {
        		groupByCombo.setSelectedIndex(1);
        	}        	        	
        }
    }
    
    @Override
    public void refresh3() {
        ((Project)getOwner().getProjectContext()).setReportOutputView(getOwner(), 
            outputViewManager);
        if (!controls.isChanged()) {
            return;
        }
        
        syncGroupBySelection();
    }       

    /**
     * Updates the view
     *
     */
    @Override
    public void update() {
        controls.updateContent();
        
        chartPanel.storeLegendPosition();
    } 

    /**
     * Resets the view
     *
     */
    @Override
    public void reset() {
        
    	// The combo is set unconditionally here, unlike syncGroupBySelection, which acts only on a
    	// difference.
    	bySearchEngine = searchEngineChart.isLastSelectedMode();
    	if(bySearchEngine) {
    		groupByCombo.setSelectedIndex(0);
    	} else {
    		groupByCombo.setSelectedIndex(1);
    	}
    	
        chartPanel.resizeLegend();
        controls.resetControls();        
    }

    @Override
    public void setShown(boolean value) { 
    	// When the view is hidden, its grouping is written back to the shared chart.
    	if(isShown() && !value) {		
    		searchEngineChart.setLastSelectedMode(bySearchEngine);
    	}
        super.setShown(value);        
    } 
    
    private String getChartKey() {
    	return bySearchEngine ? "chart.searchengines.x.se" : 
    		"chart.searchengines.x.url";
    }

    /**
     * Returns true if the view is done initializing
     *
     * @return true if the view is done initializing
     */
    public boolean isDone() {
        return controls.isDone() && chartPanel.isDone();
    }

    /**
     * Gets the icon path for this view's tab
     *
     * @return the icon path for this view's tab
     */
    @Override
    public String getTitle() {
        return "com/evdevel/ui/images/chart.png";
    }

    /**
     * Gets the view manager for this view
     *
     * @return UIOutputViewManager the view manager
     */
    @Override
    public UIOutputViewManager getOutputViewManager() {
        return outputViewManager;
    }

    /**
     * Gets the label text for this SE view
     *
     * @return the label text for this view
     */
    @Override
    public String getLabel() {
        return Message.Arg(Application.getResourceBundle(), 
               "se.evo.chart");
    }   
    
    public void selectGroupBy(int index) {
    	groupByCombo.setSelectedIndex(index);
    }

	public Hashtable getSettings() {
		Hashtable settings = new Hashtable();
		
		settings.put(filterIndexKey, Integer.toString(
				groupByCombo.getSelectedIndex()));
		
		RangeCombo rangeCombo = controls.getRangeCombo();
		
		int rci = rangeCombo.getSelectedIndex();
		
		// The last entry of each combo is never persisted; it is saved as index 0.
		if(rci < rangeCombo.getItemCount() - 1) {
			settings.put(rangeIndexKey, Integer.toString(rci));
		} else {
			settings.put(rangeIndexKey, Integer.toString(0));
		}
		
		TimeRangeCombo timeRangeCombo = controls.getTimeRangeCombo();
		
		int tri = timeRangeCombo.getSelectedIndex();
		
		if(tri < timeRangeCombo.getItemCount() - 1) {
			settings.put(timeRangeIndexKey, Integer.toString(tri));
		} else {
			settings.put(timeRangeIndexKey, Integer.toString(0));
		}
		
		return settings;
	}
	
	private Hashtable pendingSettings;
	
	/**
	 * All three keys must be present with numeric values, or parseInt throws. Changing the
	 * group-by index fires the combo's listener.
	 */
	public void applySettings(Hashtable settings) {				
				
		groupByCombo.setSelectedIndex(Integer.parseInt(
				(String)settings.get(filterIndexKey)));
		
		controls.getRangeCombo().setSelectedIndex(Integer.parseInt(
			(String)settings.get(rangeIndexKey)));
		
		controls.getTimeRangeCombo().setSelectedIndex(Integer.parseInt(
				(String)settings.get(timeRangeIndexKey)));
		
		pendingSettings = null;
	}
	
	/**
	 * If the chart is still loading, the settings are kept and applied on the next refresh
	 * instead.
	 */
	public void restoreSettings(Hashtable settings) {
		if(!chartPanel.isDone()) {
			pendingSettings = settings;
			return;
		}		
		applySettings(settings);
		chartPanel.showChart2();
	}	

	/**
	 * Displays the time variation for a given number of search engines or
	 * targets specified as input data (TargetID) in SearchEngineChartView.
	 *
	 */
	class SearchEngineChartPanel 
		extends ALMChart {
		
		/** The data set */
		private HashtableResultSet resultSet;
		
	    /** The update dates used by the query */
	    private Vector dates = new Vector();
		private int lastValueRangeIndex;		
		
		/** The name of the output panel */
		private final static String OUTPUT_PANEL_NAME = 
			"SE chart view OutputPanel"; 
		
		/** 
		 * Constructor.
		 *
		 * @param owner the owning tool panel
		 */
		public SearchEngineChartPanel(ToolPanelBase owner) {
		    // bySearchEngine is still false during construction, so the chart starts with the URL
		    // key.
		    super(owner, true, getChartKey());
			
		    numericAxis = true;
		}
	
		public void showChart2() {
			// When the view is hidden, it is marked pending rather than queued.
			if(!SearchEngineChartView.this.outerView.isShown()) {
		    	// defer rendering until the view is shown
		    	SearchEngineChartView.this.outerView.markPending();
		    	return;
		    }
		    getToolPanel().addAction(this);
		}
		
		/**
		 * Decides whether to use the opposite column from the group-by choice. With search-engine
		 * grouping it holds when exactly one engine is selected and the selection is not exactly
		 * one domain. With URL grouping it holds when exactly one domain is selected, that domain
		 * is not domain-wide, and the engine count is not exactly one.
		 */
		private boolean shouldGroupByTarget() {
			ArrayList se = SearchEngineChartView.this.searchEngineChart.getSearchEngineValues();
			InputData input = SearchEngineChartView.this.searchEngineChart.getTargetData();
			// with no target chosen in the tree (no input) every target is charted
			Set domains = input == null ? null : input.getDomains();
			if(SearchEngineChartView.this.bySearchEngine) {
				if(se != null && se.size() == 1 && !(domains != null && domains.size() == 1)) {
					return true;
				} else {
					return false;
				}
			} else {
				if(domains != null && domains.size() == 1) {
					String key = (String)domains.iterator().next();
					if((se == null || se.size() != 1) && 
							!input.isDomainWide(key)) {
						return true;
					} else {
						return false;
					}
				} else {
					return false;
				}				
			}
		}
		
		/**
		 * Returns true when the query column is SearchEngineID. The XOR flips the group-by choice
		 * when shouldGroupByTarget() holds. For example, grouping by search engine with exactly
		 * one engine selected gives TargetID.
		 */
		private boolean useSearchEngineIds() {
			return SearchEngineChartView.this.bySearchEngine ^ 
				shouldGroupByTarget();
		}
	
		/**
	     * Returns the SQL statement for the chart data
	     *
	     * @return the SQL statement for the chart data
	     */
		@Override
		public String getName() {
			
			ArrayList se = SearchEngineChartView.this.searchEngineChart.getSearchEngineValues();
			ArrayList ta = SearchEngineChartView.this.searchEngineChart.getUrlIds();
			
			StringBuffer buf = new StringBuffer();
	    	
			String column = useSearchEngineIds() ? "SearchEngineID" : "TargetID";
			
	    	// Each filter clause below ends with " and ", so a later clause must follow to close
	    	// the condition. The Date list, or a true condition when there is none, does this.
	    	buf.append("select Date, ").append(column).append(
	    				", sum(LinksCount) from SearchEngineLinksInTime where ");
	    	
	    	if(ta != null && ta.size() > 0) {
	    		buf.append("TargetID in ( ");
	    	
	    		for(int i = 0; i < ta.size(); i++) {
	    			buf.append(ta.get(i));
	    			buf.append(i < ta.size() - 1 ? ", " : "");
	    		}
	    		buf.append(") and ");
	    	}
	    	
	    	if(se != null && se.size() > 0) {
	    		buf.append("SearchEngineID in ( ");
	    		
	    		for(int i = 0; i < se.size(); i++) {
	    			buf.append(se.get(i));
	    			buf.append(i < se.size() - 1 ? ", " : "");
	    		}
	    		buf.append(") and ");
	    	} else {
	    		// With no engines selected, the query is limited to the IDs loaded from storage.
	    		// If that list is empty, no search engine filter is added.
	    		Vector searchEngineIDs = ((ProjectStorage)getToolPanel(
	    			).getProjectContext().getDatabase()
	    			).loadSearchEngineIds(this);	    		
	    		
	    		if(searchEngineIDs != null && searchEngineIDs.size() > 0) {
	    			buf.append("SearchEngineID in (");
	    			
	    			for(int i = 0; i < searchEngineIDs.size(); i++) {
	    				buf.append(searchEngineIDs.get(i));
	    	    		buf.append(i < searchEngineIDs.size() - 1 ? ", " : "");
    	    		}
	    			
	    			buf.append(") and ");
	    		}
	    	}
	    	
	    	// This also replaces the dates field, so the dates always match the last query built.
	    	dates = ((Project)getToolPanel().getProjectContext()
	    			).getStep1UpdateDates(false, this);
	    	
	    	if(dates != null) {
	    	
	    		buf.append("Date in (");
	    	
	    		for(int i = 0; dates != null && i < dates.size(); i++) {
	    			buf.append(((DataRangeFilter)dates.get(i)).getDate(
	                    ).GetJulianDay());
	    			buf.append(i < dates.size() - 1 ? ", " : "");
	    		}
	        
	    		buf.append(") ");
	    	} else {
	    		buf.append("1=1 ");
	    	}
	    	
	    	// Each bound of the range is added only when that day is set.
	    	if(controls.getStartDay().GetJulianDay() != 0) {
	    		buf.append(" and Date>=");
	    		buf.append(controls.getStartDay());
	    	}
	    	if(controls.getEndDay().GetJulianDay() != 0) {
	    		buf.append(" and Date<=");
	    		buf.append(controls.getEndDay());
	    	}
	    	
	    	buf.append(" group by ").append(column).append(
	    				", date order by Date asc;");
	    	
			return buf.toString();
		}
	
	    /**
		 * Returns the description of this panel
		 *
		 * @return String a description 
		 */
		@Override
		public String getDescription() {
			
			return OUTPUT_PANEL_NAME;		
		}
	
		/**
		 * Refreshes this panel's view
		 *
		 */
		@Override
		public synchronized void refresh() {
			if(!isDone()) {
				showChart();
			}
			
			// Settings saved while the chart was still loading are applied now. applySettings
			// clears them.
			if(pendingSettings != null) {
				applySettings(pendingSettings);
			}
			
			setNotes(((Project)searchEngineChart.getProjectContext(
				)).readProjectNotes(this));
		    
			boolean excludeZero = Application.GetApplicationStorage(
					).getBoolean("ExcludeZero", false);
			HashMap map = new HashMap();
			
			// Primary keys are Julian day numbers as strings. maxDay ends as the latest day found,
			// or -1 when the result set is empty.
			Vector keys = new Vector(resultSet.GetKeys());
			
			InputData input = searchEngineChart.getTargetData();
			domainResults = ((ProjectStorage)searchEngineChart.getProjectContext(
					).getDatabase()).refreshTargetDomains(this);
			
			urlResults = ((ProjectStorage)searchEngineChart.getProjectContext(
					).getDatabase()).refreshTargetUrls(this);
			
			int maxDay = -1;
			
			for(int i = 0; i < keys.size(); i++) {
				String key = (String)keys.get(i);
				
				JulianDay jd = new JulianDay(Integer.parseInt(key));
				
				if(maxDay < jd.GetJulianDay()) {
					maxDay = jd.GetJulianDay();
				}
				
				if(useSearchEngineIds()) {
					
					Collection ses = resultSet.GetSecondaryKeys(key);
					
					for(Object seId : ses) {
						String name = Application.GetSearchEngineManager().
							getSearchEngineName((String)seId);
						
						// Search engine IDs with no known name are skipped. IDs that share a name
						// share one series, where their values for the same Day are summed.
						if(name == null) {
							continue;
						}
						
						TimeSeries s = null;
						
						if(!map.containsKey(name)) {
							s = new TimeSeries(name, Day.class);
							map.put(name, s);
						} else {
							s = (TimeSeries)map.get(name);
							
							if(s == null) {
								s = new TimeSeries(name, Day.class);
								map.put(name, s);
							}
						}
						
						String value = (String)resultSet.GetValue(key, 
								(String)seId);
					
						
						if(value != null) {
							int v = Integer.parseInt(value);
							
							// Negative values are never plotted. Zero is dropped only when
							// ExcludeZero is set.
							if(!(v <= -1 || (excludeZero && v == 0))) {						
								Day day = new Day(jd.GetGregorianDate());
								Number old = s.getValue(day);
								s.addOrUpdate(day, old == null ? v : old.intValue() + v);
							}
						}
					}
				} else {
					// When specific domains are selected, only those are charted, and an unknown
					// name yields null and is skipped. Otherwise every stored domain is charted
					// with all its URLs.
					if(input != null && input.getDomains().size() > 0) {
						for(String domain : (Set<String>) input.getDomains()) {							
							
							addDomainSeries(input, domainResults.GetValueByDomainName(domain), 
									jd, map);
							
						}	
					} else {
						for(TargetDomain domain : (Collection<TargetDomain>) domainResults.GetValues()) {
							
							addDomainSeries(null, domain, jd, map);
							
						}
					}
				}			
			}
			
			setCurrentDay(maxDay);
			setSeriesMap(map);
			
			// The range update and redraw run on the event thread after the new series map is set.
			SwingUtilities.invokeLater(new Runnable() {
	    		public void run() {
	    			updateRange(
	    	            		controls.getRangeStart(), controls.getRangeEnd());
	        	 	refreshChart();
	    		}	
	    	});
		}
				
		/**
		 * Adds one day's values for a single domain. When the input marks the domain as
		 * domain-wide, each URL gets its own series. Otherwise the values of all matching URLs are
		 * summed into one series named after the domain.
		 */
		private void addDomainSeries(InputData input, TargetDomain targetDomain, 
				JulianDay jd, HashMap map) {
			
			if(targetDomain == null) {
				return;
			}
			
			String domain = targetDomain.GetDomain();
			// -1 means "no URL value yet"; the first value found replaces it rather than being
			// added to it. For example, URLs reporting 3 and 5 give a domain point of 8.
			int value = -1;
			boolean perURL = false;
			
			HashSet set = null;
			
			Collection targets = urlResults.GetURLPathsByDomainID(
					targetDomain.GetID());
			
			// With no input, every URL path of the domain is counted. With input, only the listed
			// paths are counted.
			if(input != null) {
				perURL = input.isDomainWide(domain);				
				set = new HashSet(input.getPaths(domain));			
			}
			
			boolean excludeZero = Application.GetApplicationStorage(
				).getBoolean("ExcludeZero", false);
			
			for(Object t : targets) {
				
				TargetURLPath targetUrl = (TargetURLPath)t;								
				
				if(set != null && !set.contains(targetUrl.GetPath())) {
					continue;
				}
				
				Integer id = (Integer)urlResults.GetValue(targetDomain.GetID(), 
						targetUrl);
				
				
				// The result set is keyed by Julian day, then by the ID string from the query's
				// second column.
				String text = (String)resultSet.GetValue(
						String.valueOf(jd.GetJulianDay()), id.toString());
				
				
				if(text == null) {
					continue;
				}
				
				int v = Integer.parseInt(text);
				
				// With ExcludeZero set, zero and negative URL values are dropped before summing,
				// not after.
				if(excludeZero && v <= 0) {
					continue;
				}
				
				String namePart = null;
				
				if(perURL == false) {
					if(value <= -1) {
						value = v;					
					} else {
						value += v;	
					}	
					
					// the domain series gets the summed value after all URLs are checked
					namePart = domain;					
				} else {
					namePart = WebUtils.CombineURLandDomain(
							targetUrl.GetPath(), domain);
				}
				
				TimeSeries s = null;
				
				if(!map.containsKey(namePart)) {
					s = new TimeSeries(namePart, Day.class);
					map.put(namePart, s);
				} else {
					s = (TimeSeries)map.get(namePart);
					
					if(s == null) {
						s = new TimeSeries(namePart, Day.class);
						map.put(namePart, s);
					}
				}
				
				//add item to series if value is not cumulated
				if(perURL) {
					s.add(new Day(jd.GetGregorianDate()), v);
				}
				
			}
			
			// The domain series is always in the map here when value > -1, because the loop put it
			// under the domain name when it set value.
			if(perURL == false) {
				
				if(value > -1 && !(excludeZero && value == 0)) {
				
					TimeSeries s = (TimeSeries)map.get(domain);
					
					s.add(new Day(jd.GetGregorianDate()), value);
				}
			}
		}
	
		/**
		 * Returns this panel's data set
		 *
		 * @return AbstractResultSet a result set
		 */
		@Override
		public AbstractResultSet getResultSet() {
			
			// The result set is reused across queries and only emptied. Columns 0, 1 and 2 hold
			// the date, the ID and the link sum.
			if (resultSet == null) {
				resultSet = new HashtableResultSet(new int [] 
	               {0, 1, 2});
			} else {
				resultSet.CleanupAll();
			}
			
			return resultSet;
		}
	
	    /**
	     * Gets the filter end day
	     *
	     * @return JulianDay the filter end day
	     */
		@Override
		public JulianDay getEndDay() {
	       return new JulianDay(controls.getEndDay().GetJulianDay());
		}
	
	    /** 
	     * Gets the filter start day
	     *
	     * @return JulianDay the filter start day
	     */
		@Override
		public JulianDay getStartDay() {
	        return new JulianDay(controls.getStartDay().GetJulianDay());
		}
	
		/**
		 * Returns the task count for this panel
		 *
		 * @return int the count
		 */
		@Override
		public int getCount() {
			
			return 1;
		}
	
		/**
		 * Returns the overall status of this panel's view
		 *
		 * @return int the status
		 */
		@Override
		public int getStatus() {
			
			return 0;
		}
		
	    /**
	     * Stores the last divider position for the chart legend panel
	     */
		public void storeLegendPosition() {
			int position = getDividerPosition();
			
			// Only positive divider positions are stored, but the commit always runs.
			if(position > 0) {
				getToolPanel().getProjectContext().getDatabase(
		   				).setInt(legendDivKey, position);
			}
			getToolPanel().getProjectContext().getDatabase().commit();
		}
		
		/**
	     * Sets the divider position for the chart legend panel and reads
	     * the last selected value range index for the current chart.
	     */
		public void resizeLegend() {
			// For example, a frame height of 900 gives (900 - 100) * 0.70 = 560.
			int scale80p = (int)((UserInterface.GetFrame().getHeight() - 100) * 0.70);
			
		    lastValueRangeIndex = getToolPanel().getProjectContext().getDatabase().
		    	getInt(this.getValueRangeIndexKey(), 0);
			
		    int position = getToolPanel().getProjectContext().getDatabase().
		    	getInt(legendDivKey, scale80p);
		    
			// Stored positions of 20 or less are treated as unusable and replaced by the default.
			if(position <= 20){
				position = scale80p;
			}
			
			setDividerPosition(position);
		}
		
	    /**
	     * Builds and registers the series definitions for the current tag set.
	     * 
	     * @param	sort true - sort series keys alphabetically
	     * 					false - keep insertion order 	
	     */
		public void buildSeries(boolean sort) {
			if (getSeriesMap() == null) {
				return;
			}
			
			int alphaChannel = getToolPanel().getProjectContext().getDatabase().getInt(
					TimeRangeDialog.kAlphaChannel, 
					TimeRangeDialog.kDefaultAlphaChannel);
			
			int index = 0;
			
			// Restarting the color index gives each rebuild the same color order.
			seriesColorIndex = 0;
			
			try {
				
				for (TimeSeries series : (Collection<TimeSeries>) getSeriesMap().values()) {
					if(isDataEnabled() && !isSeriesVisible(series.getKey(
							).toString())) {
						continue;
					}				
					applySeriesStyle(series, index++, alphaChannel);				
				}
				
			} catch (ConcurrentModificationException e) {
				AbstractApplication.logMessage(Level.INFO, 
						Message.Arg(appBundle, "unknown.exception") + e);
			}
			
			//sort keys alphabetically	
			if(sort) {
				sortSeriesKeys();
			}
		}
		
		/**
		 * Sort series by key alphabetically 
		 * 
		 */
		private void sortSeriesKeys() {
			ArrayList keys = null;
			
			if(getHiddenSeries() == null) {
				keys = new ArrayList();
			} else {
				keys = new ArrayList(getHiddenSeries());
			}
			
			Collections.sort(keys);
			
			updateLegendRows(keys);
		}
		
		/**
	     * Returns the series style for a timeseries
	     * returns null if the series is empty
	     *
	     * @param series the timeseries
	     * @return SeriesStyle the style for this series or null
	     */
		public SeriesStyle createSeriesStyle(TimeSeries series) {
			// Empty series get no style, so they consume no palette color.
			if(series.getItemCount() == 0) {
				return null;
			}
			
			String key = series.getKey().toString();
			
			SeriesStyle style = getSeriesInfo(key);
			
			// A cached style is reused, so seriesColorIndex advances only for keys that have no
			// style yet.
			if(style != null) {
				return style;
			}
			
			Color color = getColor(seriesColorIndex);
			
			seriesColorIndex++;
			
			/* We need to give different shapes to all the possible colors  
			 * for showing this we need to track the index the 
			 * current series in the entire plot*/		
			int shape = 0;
			
			// The shape is the key's position in the hidden-series list, wrapped to 10 shapes. A
			// key not in the list gets the list size, wrapped the same way.
			for(Iterator iterator = getHiddenSeries().iterator();
					iterator.hasNext(); ) {
				String entryName = (String)iterator.next();
			
				if(entryName.equals(key)) {
					break;
				}
				
				shape++;
			}
			
			shape %= 10;
			
			style = new SeriesStyle(shape, color, null);
			setSeriesInfo(key, style);
			
			return style;			
		}
		
		public Color getColor(int index) {
			// Wraps around the 69-entry palette; for example, index 70 maps to entry 1.
			return colorPalette[index % colorPalette.length];
		}
	
	    /**
	     * Tests if a series is shown
	     *
	     * @return always <code>true</code>
	     */
		public boolean isSeriesVisible(String serieName) {
		   return true;
		}
	
	    /**
	     * Tests if a series can show up in the chart
	     * 
	     * @param	item the series to be tested
	     * @param	tag the series tag
	     * @return always <code>true</code>
	     */
		public boolean acceptsSeries(TimeSeries item, String tag) {
			return true;
		}
	
		/**
		 * @return the preference key for the custom maximum of the value range
		 */
		public String getTitle() {
			return "SearchEngineChart.ValueRangeMaxCustom";
		}  
	
		   /**
		    * @return the preference key for the custom minimum of the value range
		    */
		   public String getFromLabel() {
			   return "SearchEngineChart.ValueRangeMinCustom";
		   }
		   
		   /**
		    * @return the preference key for the start of the value range
		    */
		   public String getToLabel() {
			   return "SearchEngineChart.ValueRangeStart";
		   }
		   
		   /**
		    * @return the preference key for the end of the value range
		    */
		   public String getOkCaption() {
			   return "SearchEngineChart.ValueRangeEnd";
		   }
		   
		   /**
		    * @return the preference key for the start of the time range
		    */
		   public String getCancelCaption() {
			   return "SearchEngineChart.TimeRangeStart";
		   }
		   
		   /**
		    * @return the preference key for the end of the time range
		    */
		   public String getHelpCaption() {
			   return "SearchEngineChart.TimeRangeEnd";
		   }
		   
		   /**
		    * @return the preference key for the custom start of the time range
		    */
		   public String getDateFormat() {
			   return "SearchEngineChart.TimeRangeCustomStart";
		   }
		   
		   /**
		    * @return the preference key for the custom end of the time range
		    */
		   public String getTimeFormat() {
			   return "SearchEngineChart.TimeRangeCustomEnd";
		   }
	
		   /**
		    * @return the preference key for the last selected index
		    */
		   public String getPrefix() {
			   return "SearchEngineChart.LastSelectedIndex";
		   }
	
		   /**
		    * @return the preference key for the last selected value range index
		    */
		   public String getValueRangeIndexKey() {
			   return "SearchEngineChart.LastSelectedValueRangeIndex";
		   }
		   
		   /**
		    * Gets the last selected value range index
		    *
		    * @return int the index
		    */
			public int getPrecision() {
			   return lastValueRangeIndex;
		   }
				
			/**
		     * Loads the selected target IDs for this panel
		     *
		     */
			@Override
		    public void reset() {
		        try {
		            searchEngineChart.loadUrlIds(this);
		        } catch (SQLite.Exception e) {	
	                Application.logMessage(Level.INFO, 
		            	getDescription() + " failed to retrieve selected target IDs for the current date", 
	                	e);
	            } 	
		    }
			
			@Override
			protected boolean isExportable() {
				// Exporting is allowed once a refresh has loaded the domain results.
				return domainResults != null;
			} 
	}
}
