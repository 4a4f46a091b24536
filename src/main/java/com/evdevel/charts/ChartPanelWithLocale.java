package com.evdevel.charts;

import java.util.ResourceBundle;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;

/** The program's chart panel: a JFreeChart ChartPanel whose texts come from its locale's bundle. */
public class ChartPanelWithLocale extends ChartPanel
{
    public ChartPanelWithLocale(JFreeChart chart)
    {
        super(chart);
    }

    /** The texts of the chart panel's menus (zoom, save ...) for the default locale. */
    public static ResourceBundle GetResourceBundle()
    {
        return ResourceBundle.getBundle("org.jfree.chart.LocalizationBundle");
    }
}
