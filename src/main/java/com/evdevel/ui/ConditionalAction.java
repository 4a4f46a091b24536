package com.evdevel.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * An action that runs only while its condition is set: the program clears it while it fills the
 * combo the action listens to, so the filling does not count as a user's choice.
 */
public abstract class ConditionalAction extends AbstractAction
{
    private boolean condition;

    public ConditionalAction(boolean condition)
    {
        this.condition = condition;
    }

    public void SetEnabled(boolean condition)
    {
        this.condition = condition;
    }

    public boolean IsEnabled()
    {
        return condition;
    }

    public void actionPerformed(ActionEvent e)
    {
        if (condition)
            ActionPerformed(e);
    }

    /** What the action does when its condition is set. */
    public abstract void ActionPerformed(ActionEvent e);
}
