package org.jfree.data.time;

import java.util.ArrayList;

/**
 * The time series of a program chart. Several series may share a key (for example one series per
 * period of a target), so the series of a key are found as a list.
 */
public class ChartDataset extends TimeSeriesCollection
{
    /** The series whose key is key, in the order they were added; empty when there is none. */
    public ArrayList getSeriesCollection(String key)
    {
        ArrayList result = new ArrayList();
        for (int i = 0; i < getSeriesCount(); i++)
        {
            TimeSeries s = getSeries(i);
            if (s.getKey() != null && s.getKey().toString().equals(key))
                result.add(s);
        }
        return result;
    }

    /** Tells the chart that the series changed. */
    public void FireAllChanges()
    {
        fireDatasetChanged();
    }
}
