package com.evdevel.reports;

import java.awt.Dimension;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.JFreeChart;

/**
 * Sizes a chart for a page: the chart is drawn at the size asked for, scaled down (keeping its
 * proportions) when it is wider than the bounds it is drawn in.
 */
public class ChartRenderer
{
	private JFreeChart chart;
	private Dimension size;
	private Rectangle2D bounds;

	public ChartRenderer(JFreeChart chart, Dimension size, Rectangle2D bounds)
	{
		this.chart = chart;
		this.size = size;
		this.bounds = bounds;
	}

	public JFreeChart getChart()
	{
		return chart;
	}

	public Dimension2D getDrawSize()
	{
		double width = size.getWidth();
		double height = size.getHeight();
		if (bounds != null && width > bounds.getWidth() && width > 0)
		{
			double scale = bounds.getWidth() / width;
			width = bounds.getWidth();
			height = height * scale;
		}
		Dimension result = new Dimension();
		result.setSize(width, height);
		return result;
	}
}
