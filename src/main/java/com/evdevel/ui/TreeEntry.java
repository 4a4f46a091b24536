package com.evdevel.ui;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;

/** A node of an input tree with its children, in the colour they are drawn in. */
public class TreeEntry
{
    private final Object parent;
    private final Collection<Object> children;
    private final Color color;

    public TreeEntry(Object parent, Collection children, Color color)
    {
        this.parent = parent;
        this.children = children == null ? new ArrayList<Object>() : new ArrayList<Object>(children);
        this.color = color;
    }

    public Object getParent()
    {
        return parent;
    }

    public Collection<Object> getChildren()
    {
        return children;
    }

    public Color getColor()
    {
        return color;
    }
}
