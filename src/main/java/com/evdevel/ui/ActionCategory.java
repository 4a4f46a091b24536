/*
 * Keeps a title and an ordered list of quick actions; every add method appends through add, and
 * getActions returns the list itself rather than a copy.
 */
package com.evdevel.ui;

import java.util.ArrayList;
import java.util.List;

/** A titled group of quick actions, shown as one column of a QuickActionsPanel. */
public class ActionCategory
{
    private final String title;
    private final List<ProgressTracker> actions = new ArrayList<ProgressTracker>();

    public ActionCategory(String title)
    {
        this.title = title;
    }

    public String getTitle()
    {
        return title;
    }

    public List<ProgressTracker> getActions()
    {
        return actions;
    }

    public void add(ProgressTracker action)
    {
        // Null actions are dropped without notice; the same action added twice is kept twice.
        if (action != null)
            actions.add(action);
    }

    public void addAction(ProgressTracker action)
    {
        add(action);
    }

    public void addItem(ProgressTracker action)
    {
        add(action);
    }

    public void addQuickAction(ProgressTracker action)
    {
        add(action);
    }
}
