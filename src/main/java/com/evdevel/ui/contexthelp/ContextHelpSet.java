/*
 * Holds the help items of one screen in an ordered list. Every add method goes through add, which
 * drops null, and the panel reads the items back through iterator in the order they were added.
 */
package com.evdevel.ui.contexthelp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The context help items of one screen, in the order they are shown. */
public class ContextHelpSet
{
    private final List<ContextHelp> items = new ArrayList<ContextHelp>();

    public void add(ContextHelp item)
    {
        if (item != null)
            items.add(item);
    }

    public void addItem(ContextHelp item)
    {
        add(item);
    }

    public void addContextHelp(ContextHelp item)
    {
        add(item);
    }

    public void addEntry(ContextHelp item)
    {
        add(item);
    }

    public void addTopic(ContextHelp item)
    {
        add(item);
    }

    public void addHelp(ContextHelp item)
    {
        add(item);
    }

    public void Add(ContextHelp item)
    {
        add(item);
    }

    public void addAll(ContextHelpSet other)
    {
        if (other != null)
            items.addAll(other.items);
    }

    public Iterator<ContextHelp> iterator()
    {
        return items.iterator();
    }

    public int size()
    {
        return items.size();
    }

    public ContextHelp get(int index)
    {
        return items.get(index);
    }
}
