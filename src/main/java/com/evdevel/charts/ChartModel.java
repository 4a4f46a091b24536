package com.evdevel.charts;

import java.awt.Color;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.ResourceBundle;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.time.ChartDataset;
import org.jfree.data.time.TimeSeries;

/**
 * What a Chart shows: its series by key (the series map, from which the dataset is filled),
 * the style of each key, the hidden keys, the series grouped by colour, and the JFreeChart
 * itself, a time series chart made on first build.
 */
public class ChartModel
{
    private final boolean dataEnabled;
    private final boolean hasInfo;
    private final boolean legendTableEnabled;
    private String target;
    private ResourceBundle resources;
    private boolean inverted;
    private JFreeChart chart;
    private final ChartDataset dataset = new ChartDataset();
    private HashMap seriesMap = new HashMap();
    private final HashMap seriesInfo = new HashMap();
    private final HashMap seriesByColor = new HashMap();
    private final HashSet hiddenSeries = new HashSet();

    public ChartModel(boolean dataEnabled, String target, boolean hasInfo, boolean legendTableEnabled)
    {
        this.dataEnabled = dataEnabled;
        this.target = target;
        this.hasInfo = hasInfo;
        this.legendTableEnabled = legendTableEnabled;
    }

    public void setResources(ResourceBundle resources, String target)
    {
        this.resources = resources;
        this.target = target;
    }

    public boolean isDataEnabled()
    {
        return dataEnabled;
    }

    public boolean hasInfo()
    {
        return hasInfo;
    }

    public boolean isLegendTableEnabled()
    {
        return legendTableEnabled;
    }

    /** Whether the value axis runs downwards (ranks, where 1 is best). */
    public boolean isInverted()
    {
        return inverted;
    }

    public void setInverted(boolean inverted)
    {
        this.inverted = inverted;
        if (chart != null)
            chart.getXYPlot().getRangeAxis().setInverted(inverted);
    }

    public JFreeChart getChart()
    {
        return chart;
    }

    public ChartDataset getDataset()
    {
        return dataset;
    }

    public boolean isInitialized()
    {
        return chart != null;
    }

    /** Makes the time series chart over the dataset. */
    public void initChart(ResourceBundle bundle)
    {
        if (bundle != null && resources == null)
            resources = bundle;
        chart = ChartFactory.createTimeSeriesChart(null, null, null, dataset, false, true, false);
        chart.setBackgroundPaint(Color.WHITE);
        XYPlot plot = chart.getXYPlot();
        plot.setBackgroundPaint(Color.WHITE);
        plot.setDomainGridlinePaint(Color.LIGHT_GRAY);
        plot.setRangeGridlinePaint(Color.LIGHT_GRAY);
        plot.getRangeAxis().setInverted(inverted);
        reset();
    }

    /** Fills the dataset again from the series map. */
    public void reset()
    {
        dataset.removeAllSeries();
        if (seriesMap == null)
            return;
        for (Object v : seriesMap.values())
        {
            if (v instanceof TimeSeries)
                addSeries((TimeSeries) v);
            else if (v instanceof Collection)
                for (Object s : (Collection) v)
                    if (s instanceof TimeSeries)
                        addSeries((TimeSeries) s);
        }
    }

    private void addSeries(TimeSeries s)
    {
        if (dataset.getSeries(s.getKey()) == null)
            dataset.addSeries(s);
    }

    public HashMap getSeriesMap()
    {
        return seriesMap;
    }

    public void setSeriesMap(HashMap map)
    {
        seriesMap = map;
    }

    public HashSet getHiddenSeries()
    {
        return hiddenSeries;
    }

    public ArrayList getSeriesByColor(Color color)
    {
        return (ArrayList) seriesByColor.get(color);
    }

    public void setSeriesByColor(Color color, ArrayList series)
    {
        seriesByColor.put(color, series);
    }

    public SeriesStyle getSeriesInfo(String key)
    {
        return (SeriesStyle) seriesInfo.get(key);
    }

    public void setSeriesInfo(String key, SeriesStyle style)
    {
        seriesInfo.put(key, style);
    }

    /** Before a series is styled: it is drawn only when its key is not hidden. */
    public void prepareSeries(TimeSeries series)
    {
        if (chart == null)
            return;
        int i = dataset.indexOf(series);
        if (i >= 0)
            chart.getXYPlot().getRenderer().setSeriesVisible(i, Boolean.valueOf(!hiddenSeries.contains(String.valueOf(series.getKey()))));
    }

    /** After a series is styled: the chart is told. */
    public void updateSeries(TimeSeries series)
    {
        series.fireSeriesChanged();
    }

    /** Shows the time from start to finish (axis units, milliseconds); nothing for an empty range. */
    public void setVisibleRange(long start, long finish)
    {
        if (chart == null || finish <= start)
            return;
        ValueAxis axis = chart.getXYPlot().getDomainAxis();
        axis.setRange(start, finish);
    }

    /**
     * The point shape of a series: type 0-9 gives a square, circle, up and down triangle,
     * diamond, wide and tall rectangle, wide and tall ellipse and a cross, size wide, centred on
     * (x, y) plus half the size.
     */
    public static Shape createShape(double x, double y, double size, int type)
    {
        double h = size / 2;
        double cx = x, cy = y;
        switch (((type % 10) + 10) % 10)
        {
        case 1:
            return new Ellipse2D.Double(cx - h, cy - h, size, size);
        case 2:
            return triangle(cx, cy, h, true);
        case 3:
            return triangle(cx, cy, h, false);
        case 4:
            return new Polygon(new int[] {(int) cx, (int) (cx + h), (int) cx, (int) (cx - h)},
                    new int[] {(int) (cy - h), (int) cy, (int) (cy + h), (int) cy}, 4);
        case 5:
            return new Rectangle2D.Double(cx - h, cy - h / 2, size, h);
        case 6:
            return new Rectangle2D.Double(cx - h / 2, cy - h, h, size);
        case 7:
            return new Ellipse2D.Double(cx - h, cy - h / 2, size, h);
        case 8:
            return new Ellipse2D.Double(cx - h / 2, cy - h, h, size);
        case 9:
            return new Polygon(new int[] {(int) (cx - h), (int) (cx - h / 3), (int) (cx - h / 3), (int) (cx + h / 3),
                    (int) (cx + h / 3), (int) (cx + h), (int) (cx + h), (int) (cx + h / 3), (int) (cx + h / 3),
                    (int) (cx - h / 3), (int) (cx - h / 3), (int) (cx - h)},
                    new int[] {(int) (cy - h / 3), (int) (cy - h / 3), (int) (cy - h), (int) (cy - h),
                    (int) (cy - h / 3), (int) (cy - h / 3), (int) (cy + h / 3), (int) (cy + h / 3), (int) (cy + h),
                    (int) (cy + h), (int) (cy + h / 3), (int) (cy + h / 3)}, 12);
        default:
            return new Rectangle2D.Double(cx - h, cy - h, size, size);
        }
    }

    private static Shape triangle(double cx, double cy, double h, boolean up)
    {
        int s = up ? 1 : -1;
        return new Polygon(new int[] {(int) cx, (int) (cx + h), (int) (cx - h)},
                new int[] {(int) (cy - s * h), (int) (cy + s * h), (int) (cy + s * h)}, 3);
    }
}
