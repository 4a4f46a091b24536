package com.evdevel.charts;

import java.awt.Paint;
import java.awt.Stroke;

import org.jfree.chart.annotations.XYLineAnnotation;

/** A line drawn on a chart (a dated note) that carries its tooltip. */
public class MyXYLineAnnotation extends XYLineAnnotation
{
    public MyXYLineAnnotation(double x1, double y1, double x2, double y2, Stroke stroke, Paint paint)
    {
        super(x1, y1, x2, y2, stroke, paint);
    }
}
