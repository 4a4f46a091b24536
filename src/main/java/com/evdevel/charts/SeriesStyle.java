package com.evdevel.charts;

import java.awt.Color;
import java.awt.Stroke;

/** How a chart draws one series: the shape of its points (0-9), its colour and its line. */
public class SeriesStyle
{
    private final int shapeType;
    private final Color color;
    private final Stroke stroke;

    public SeriesStyle(int shapeType, Color color, Stroke stroke)
    {
        this.shapeType = shapeType;
        this.color = color;
        this.stroke = stroke;
    }

    public int getShapeType()
    {
        return shapeType;
    }

    public Color getColor()
    {
        return color;
    }

    public Stroke getStroke()
    {
        return stroke;
    }
}
