package com.evdevel.ui.layout;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * A named layout of the main window: the report modes (tool panels) it shows. The built-in
 * DEFAULT layout shows every report and is not edited or stored.
 */
public class Layout implements Serializable
{
    public static final long serialVersionUID = 1111111L;

    public static final Layout DEFAULT = new Layout("Default", new HashSet());

    private final String name;
    private final Set reports;

    public Layout(String name, Set reports)
    {
        this.name = name;
        this.reports = reports == null ? new HashSet() : reports;
    }

    public static boolean isBuiltIn(Layout layout)
    {
        return layout == DEFAULT;
    }

    public String getName()
    {
        return name;
    }

    /** The report modes shown; edited in place by the layout manager. */
    public Set getReports()
    {
        return reports;
    }

    public Set getModes()
    {
        return reports;
    }

    public void addReport(int mode)
    {
        reports.add(Integer.valueOf(mode));
    }

    /** Whether the layout shows the report of the given mode; DEFAULT shows all. */
    public boolean containsReport(int mode)
    {
        return this == DEFAULT || reports.contains(Integer.valueOf(mode));
    }

    public boolean showsMode(int mode)
    {
        return containsReport(mode);
    }

    public String toString()
    {
        return name;
    }
}
