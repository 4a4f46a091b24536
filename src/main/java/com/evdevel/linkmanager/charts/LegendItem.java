package com.evdevel.linkmanager.charts;

import java.awt.Color;

/**
 * One row of a CustomChartLegend: the text of a pie slice, its colour, its index in the
 * dataset, its count and its share (0-1), and the key of its data.
 */
public class LegendItem
{
    private final String description;
    private final Color color;
    private final int index;
    private Object hashKey;
    private int number;
    private double percent;

    public LegendItem(String description, Color color, int index)
    {
        this.description = description;
        this.color = color;
        this.index = index;
    }

    public String GetDescription()
    {
        return description;
    }

    public Color GetColor()
    {
        return color;
    }

    public int GetIndex()
    {
        return index;
    }

    public Object GetHashKey()
    {
        return hashKey;
    }

    public void SetHashKey(Object hashKey)
    {
        this.hashKey = hashKey;
    }

    public int GetNumber()
    {
        return number;
    }

    public void SetNumber(int number)
    {
        this.number = number;
    }

    public double GetPercent()
    {
        return percent;
    }

    public void SetPercent(double percent)
    {
        this.percent = percent;
    }

    public String toString()
    {
        return description;
    }
}
