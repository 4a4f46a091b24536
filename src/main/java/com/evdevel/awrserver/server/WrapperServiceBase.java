package com.evdevel.awrserver.server;

import org.tanukisoftware.wrapper.WrapperListener;
import org.tanukisoftware.wrapper.WrapperManager;

/**
* Base class for services controlled by the Wrapper.
*/
public abstract class WrapperServiceBase
    implements WrapperListener
{
    /** Flag used to keep the JVM alive while the service is running. */
    protected static volatile boolean running = true;

    protected final void runService(String arg[])
    {
        this.onStart(arg);

        while (running)
        {
            try
            {
                // Keep the JVM alive until service is stopped.
                Thread.sleep(1000);
            } catch(InterruptedException ex)
            {
            }
        }

        ServerApplication.requestStop();

        while (!ServerApplication.isStopped())
        {
            try
            {
                // Keep the JVM alive until service is stopped.
                Thread.sleep(1000);
            } catch(InterruptedException ex)
            {
            }

        }

    }
    
    protected abstract void onStart(String arg[]);

    /**
    * Called by the Wrapper when the service is sent a control event.
    *
    * @param aEvent The control event being signalled.
    */
    public void controlEvent(int aEvent)
    {
        System.out.println(aEvent);
        // Logoff events are ignored when running as a service; any other
        // event stops the Wrapper.
        if ((aEvent == WrapperManager.WRAPPER_CTRL_LOGOFF_EVENT)
            && (WrapperManager.isLaunchedAsService()))
        {
            System.out.println("  Ignoring logoff event");
        } else
        {
            WrapperManager.stop(0);
        }
    }

    public static boolean isRunning()
    {
        return running;
    }
}
