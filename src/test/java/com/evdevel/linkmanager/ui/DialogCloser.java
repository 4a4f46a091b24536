package com.evdevel.linkmanager.ui;

import com.evdevel.ui.MainWindowDriver;

/**
 * Closes the dialogs the main window shows (quick launch, the question whether to update a new
 * project) once their callers wait in them (MainWindowDriver.closeDialogs).
 */
public class DialogCloser extends Thread
{
    public DialogCloser()
    {
        setDaemon(true);
        start();
    }

    public void run()
    {
        try
        {
            while (!isInterrupted())
                MainWindowDriver.closeDialogs(400);
        }
        catch (Exception e)
        {
            // stopped
        }
    }

    /** Stops closing dialogs. */
    void finish() throws InterruptedException
    {
        interrupt();
        join(5000);
    }
}
