/*
 * Base for report sections that show a pie chart. The first call to setPieDataset builds the chart
 * around the dataset, with a bold 10-point sans-serif label font and a white-to-gray vertical
 * gradient background. Later calls put the new dataset into the existing plot. getChart returns
 * null until setPieDataset has been called.
 */
package com.evdevel.linkmanager.charts;

import com.evdevel.reports.PrintableReport;
import com.evdevel.reports.ReportSection;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PiePlot;
import org.jfree.data.general.DefaultPieDataset;

public abstract class AbstractPieChart extends ReportSection {
    private JFreeChart chart;
    private DefaultPieDataset dataset;

    public AbstractPieChart(PrintableReport report) {
        super(report);
    }
    
    public void setPieDataset(DefaultPieDataset dataset) {
        if (chart == null) {
            this.dataset = dataset;
            chart = ChartFactory.createPieChart("", this.dataset, true, true, false);

            PiePlot plot = (PiePlot) chart.getPlot();
            plot.setLabelFont(new Font("SansSerif", Font.BOLD, 10));

            chart.setBackgroundPaint(new GradientPaint(0, 0, Color.white, 0, 1000,
                    Color.gray));
        } else {
            // Replacing only the dataset keeps the title, font and background set on first
            // creation, and firing the change tells chart listeners to redraw with the new data.
            this.dataset = dataset;
            ((PiePlot) chart.getPlot()).setDataset(this.dataset);
            chart.fireChartChanged();
        }
    }

    public JFreeChart getChart() {
        return chart;
    }
    
}
