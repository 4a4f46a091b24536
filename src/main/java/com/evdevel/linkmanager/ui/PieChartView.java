/*
 * Wraps a JFreeChart pie chart. getPanel builds the chart, plot and panel on first use, and
 * populate, resetDataset and restoreLabelGenerator all work on that plot, so getPanel must be
 * called before them. populate fills a fresh dataset from SliceEntry objects and colours each
 * slice. clearExplode undoes a pulled-out slice and marks the view ready.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.charts.ChartPanelWithLocale;
import com.evdevel.linkmanager.charts.CustomChartLegend;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.util.Message;

import java.awt.Color;
import java.awt.Font;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.PieSectionLabelGenerator;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.general.DefaultPieDataset;

public class PieChartView {
	
	private JFreeChart chart;
	private PiePlot piePlot;
	private DefaultPieDataset dataset;
	
	private ChartPanelWithLocale chartPanel;
	
	private boolean ready = true;	
	private PieSectionLabelGenerator labelGenerator;
	
	private String explodedKey = null;
	private String title;
	
	
	public PieChartView(String title) {
		this.title = title;
	}
	

	//-----------------------------
	public void clearExplode() {
		// The explode percent is reset only when a plot exists and a key is remembered, and firing
		// the change repaints the chart.
		if (piePlot!= null ) {
			if (explodedKey != null) {
				piePlot.setExplodePercent(explodedKey, 0);
				chart.fireChartChanged();
			}
		}
		explodedKey = null;
		ready = true;
	}
	
	
	public void resetDataset() {
		
		dataset = new DefaultPieDataset();

		applyColors();
	}
	
	
	//-----------------------------
	public boolean isReady() {
		return ready;
	}


	//=============================
	public JPanel getPanel() {
		if (chartPanel == null) {
			createChart();
		}
		return chartPanel;
	}
	
	
	//===================================
	private void applyColors() {
		
		// piePlot is null until createChart runs, so this requires getPanel first. Colours cycle
		// through the legend array: with five colours, slice index 6 gets colour index 1.
		piePlot.setDataset(dataset);
		for (int i = 0; i < dataset.getItemCount(); i++) {
			String key = (String) (dataset.getKeys().get(i));
			Color color = CustomChartLegend.kLinkTextColorArray[i % CustomChartLegend.kLinkTextColorArray.length];
			piePlot.setSectionPaint(key, color);
		}		
	}

	
	//================================
	protected void trimPopupMenu() {
	    // Removing index 6 before 2, and 2 before 0, keeps lower positions from shifting. The
	    // repeated 0 takes the first two left. The menu needs at least eight components, or the
	    // last removals run out of items.
	    JPopupMenu popup = chartPanel.getPopupMenu();
	    popup.remove(6);
	    popup.remove(2);
	    popup.remove(0);
	    popup.remove(0);
	    popup.remove(popup.getComponentCount() - 1);
	    popup.remove(popup.getComponentCount() - 1);	    
	    popup.remove(popup.getComponentCount() - 1);
	    popup.remove(popup.getComponentCount() - 1);
	}

	
	//================================
	public AbstractResultSet getResultSet() {
		return null;
	}
	
	
	/**
	 * 	create blank chart
	 */
	//================================
	private void createChart() {
		dataset = new DefaultPieDataset();
		// The arguments are an empty title, the dataset, no legend, tooltips on and no URLs. The
		// title is replaced just below with a 12-point bold one.
		chart = ChartFactory.createPieChart("", dataset, false, true, false);

		chart.setTitle(new TextTitle(this.title, new Font("SansSerif", Font.BOLD, 12)));
		
		((PiePlot) chart.getPlot()).setLabelFont(new Font("SansSerif", Font.BOLD, 10));
		chart.setBackgroundPaint(Color.WHITE);
		chartPanel = new ChartPanelWithLocale(chart);
		chartPanel.setOpaque(true);
		chartPanel.setBackground(Color.white); 
		piePlot = (PiePlot) chart.getPlot();
		piePlot.setOutlinePaint(Color.WHITE);
		piePlot.setBackgroundPaint(Color.white);
		piePlot.setCircular(true);
		piePlot.setNoDataMessage(Message.Arg(AbstractApplication.ds(), "no.data.message.pie"));
		
		// The plot's default label generator is saved so restoreLabelGenerator can put it back
		// after other code swaps it.
		labelGenerator = piePlot.getLabelGenerator();
		
		trimPopupMenu();
		
		restoreLabelGenerator();

	}

	//================================
	public void restoreLabelGenerator() {
		piePlot.setLabelGenerator(labelGenerator);
		// The interior gap is 5% of the plot area.
		piePlot.setInteriorGap(0.05);
	}


	//================================
	public void populate(List entries, boolean sort) {
		
		// Sorting reorders the caller's list in place, in ascending order of count, and a null
		// count throws.
		if (sort)
			Collections.sort(entries, new EntryComparator());
		
		dataset = new DefaultPieDataset();
		for (int i = 0; i < entries.size(); i++) {

				SliceEntry entry = (SliceEntry) entries.get(i);
				// Each key joins the label and the count, so an entry ("Blogs", 12) becomes the
				// slice "Blogs = 12".
				dataset.setValue(entry.label + " = " + entry.count, entry.count); 

		}
		piePlot.setDataset(dataset);
		for (int i = 0; i < dataset.getItemCount(); i++) {
			String key = (String) (dataset.getKeys().get(i));
			SliceEntry entry = (SliceEntry) entries.get(i);
			
			Color color = entry.color;
			if (color == null) 
				color = CustomChartLegend.kLinkTextColorArray[i % CustomChartLegend.kLinkTextColorArray.length];
			// Black slices are painted light grey (240, 240, 240) instead.
			if (color.equals(Color.BLACK)) {
				piePlot.setSectionPaint(key, new Color(240, 240, 240));
			} else {
				piePlot.setSectionPaint(key, color);
			}
		}
	}


	//===================
	public static class EntryComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			SliceEntry e1 = (SliceEntry) o1;
			SliceEntry e2 = (SliceEntry) o2;

			return e1.count.compareTo(e2.count);
		}
	}

	//=====================
	public static class SliceEntry {
		public String label;
		public Integer count;
		public Color color;

		public SliceEntry(String label, Integer count, Color color) {
			this.label = label;
			this.count = count;
			this.color = color;
		}
	}

}
