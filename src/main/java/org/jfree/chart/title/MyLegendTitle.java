package org.jfree.chart.title;

import org.jfree.chart.LegendItemSource;

/**
 * The legend strip added under a chart saved as an image: a LegendTitle of the chart's plot,
 * laid out by the program before the image is written.
 */
public class MyLegendTitle extends LegendTitle
{
    public MyLegendTitle(LegendItemSource source)
    {
        super(source);
    }
}
