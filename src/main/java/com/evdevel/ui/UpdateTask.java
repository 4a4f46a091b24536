package com.evdevel.ui;

/**
 * The project's update, offered over an empty view: its description is the label under the
 * view's message, and a click on it runs execute.
 */
public abstract class UpdateTask extends UpdateAction implements StatusListener
{
    public abstract void execute();

    public void performAction()
    {
        execute();
    }
}
