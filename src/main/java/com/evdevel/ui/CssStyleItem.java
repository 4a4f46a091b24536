package com.evdevel.ui;

import java.io.File;

/**
 * A CSS style of the reports as the style combos list it: its path (as the application storage
 * names it) and the name shown, the file name without ".css". Two items of the same path are
 * equal, so a stored style can be selected in a combo.
 */
public class CssStyleItem
{
    private final String path;

    public CssStyleItem(String path)
    {
        this.path = path;
    }

    public String getPath()
    {
        return path;
    }

    public String getName()
    {
        if (path == null)
            return "";
        String name = new File(path).getName();
        return name.toLowerCase().endsWith(".css") ? name.substring(0, name.length() - 4) : name;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof CssStyleItem))
            return false;
        String other = ((CssStyleItem) o).path;
        return path == null ? other == null : path.equals(other);
    }

    public int hashCode()
    {
        return path == null ? 0 : path.hashCode();
    }

    public String toString()
    {
        return getName();
    }
}
