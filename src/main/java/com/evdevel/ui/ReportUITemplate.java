package com.evdevel.ui;

/** A report template as the screens list it: a UITemplate with a description and a report type. */
public class ReportUITemplate extends UITemplate
{
    private final String description;
    private final int type;

    public ReportUITemplate(int id, String name, boolean global, String description, int type)
    {
        super(id, name, global);
        this.description = description;
        this.type = type;
    }

    public String GetDescription()
    {
        return description;
    }

    public int GetType()
    {
        return type;
    }
}
