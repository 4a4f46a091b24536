package com.evdevel.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An action listener that can be switched off while its source is filled by the program: when
 * enabled, an action event runs execute (or onAction, which execute hands on to).
 */
public abstract class ActionCallback implements ActionListener
{
    private boolean enabled = true;

    public void actionPerformed(ActionEvent e)
    {
        if (enabled)
            execute();
    }

    public void execute()
    {
        onAction();
    }

    public void onAction()
    {
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public void setActive(boolean active)
    {
        setEnabled(active);
    }

    public boolean isEnabled()
    {
        return enabled;
    }
}
