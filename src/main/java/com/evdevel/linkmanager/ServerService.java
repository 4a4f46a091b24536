package com.evdevel.linkmanager;

import com.evdevel.BackgroundTask;
import com.evdevel.awrserver.server.WrapperServiceBase;
import com.evdevel.util.SystemInfo;

import org.tanukisoftware.wrapper.WrapperManager;

public class ServerService extends WrapperServiceBase
{
    @Override
    protected void onStart(String[] args)
    {
        Server.main(args);
    }

    /**
     * Wrapper stop callback: clears the running flag and returns the given exit code unchanged.
     */
    public int stop(int t)
    {
        stop();
        return t;
    }

    public static void stop()
    {
        running = false;
    }

    public Integer start(final String[] args)
    {
        // Runs the service on a background task so start returns at once; null tells the wrapper
        // to keep running.
        new BackgroundTask()
        {
            public void run()
            {
                ServerService.this.runService(args);
            }
        }.start();
        return null;
    }
    public static void main(String[] args)
    {
        if (!SystemInfo.isWindows())
        { 
            // Start the application.  If the JVM was launched from the native
            //  Wrapper then the application will wait for the native Wrapper to
            //  call the application's start method.  Otherwise the start method
            //  will be called immediately.
            WrapperManager.start(new ServerService(), args);
        }
        else
        {
            // On Windows the service runs directly on the calling thread, without the wrapper.
            new ServerService().runService(args);
        }
    }
}
