package com.evdevel.ui;

/**
 * The action a CustomScrollPane offers over an empty view (for example "check now"): its label
 * is shown under the background message, and a click on it performs the update.
 */
public abstract class UpdateAction
{
    public void performUpdate()
    {
        performAction();
    }

    public void performAction()
    {
    }

    public String getLabel()
    {
        return getDescription();
    }

    public String getDescription()
    {
        return null;
    }
}
