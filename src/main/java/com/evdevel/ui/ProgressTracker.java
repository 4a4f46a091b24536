package com.evdevel.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

/**
 * A quick action of a tool panel: a name, a description shown as its tooltip and an icon, and
 * the work that execute (or perform) does. execute returns true when the work was handed to a
 * background task.
 */
public class ProgressTracker extends AbstractAction
{
    public ProgressTracker(String name, String description, Icon icon)
    {
        super(name, icon);
        putValue(Action.SHORT_DESCRIPTION, description);
    }

    public boolean execute()
    {
        return perform();
    }

    public boolean perform()
    {
        return false;
    }

    /** Whether the action can run now; its link is greyed out otherwise. */
    public boolean isActive()
    {
        return isEnabled();
    }

    public void actionPerformed(ActionEvent e)
    {
        if (isActive())
            execute();
    }

    public String getName()
    {
        return (String) getValue(Action.NAME);
    }

    public String getDescription()
    {
        return (String) getValue(Action.SHORT_DESCRIPTION);
    }

    public Icon getIcon()
    {
        return (Icon) getValue(Action.SMALL_ICON);
    }
}
