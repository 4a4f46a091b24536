package com.evdevel.linkmanager.ui;

import com.evdevel.ui.MainWindowDriver;

import java.awt.Window;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JDialog;

/**
 * Closes the dialogs the main window shows (quick launch, the question whether to update a new
 * project) once they have shown for a moment: a modal dialog closed as it opens may leave its
 * caller waiting.
 */
class DialogCloser extends Thread
{
    DialogCloser()
    {
        setDaemon(true);
        start();
    }

    public void run()
    {
        final Set<Window> seen = new HashSet<Window>();
        try
        {
            while (!isInterrupted())
            {
                MainWindowDriver.edt(new Runnable()
                {
                    public void run()
                    {
                        for (Window w : Window.getWindows())
                            if (w instanceof JDialog && w.isVisible() && !seen.add(w))
                                w.dispose();
                    }
                });
                Thread.sleep(300);
            }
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
