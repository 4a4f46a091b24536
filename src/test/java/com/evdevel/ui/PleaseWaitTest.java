package com.evdevel.ui;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Job 5: the "Starting the update..." box is shown by a caller off the event thread after it
 * started the task that closes the box; a task that closes it at once leaves no box on screen.
 */
public class PleaseWaitTest
{
    @Test(timeout = 20000)
    public void aBoxClosedByItsTaskBeforeItIsShownStaysClosed() throws Exception
    {
        final PleaseWait box = new PleaseWait(null, null, "Please wait", false, true, "Starting the update...", 200, 100);
        Thread task = new Thread()
        {
            public void run()
            {
                box.close();
            }
        };
        task.start();
        task.join();
        box.show();
        MainWindowDriver.edt(null);
        assertFalse(box.isShowing());
    }
}
