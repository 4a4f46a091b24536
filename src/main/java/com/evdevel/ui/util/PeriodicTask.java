package com.evdevel.ui.util;

/**
 * A background thread that does its task once a period (one second by default) until it is asked
 * to stop. A subclass overrides performTask or onTick, which performTask hands on to.
 */
public abstract class PeriodicTask extends Thread
{
    private final long period;
    private volatile boolean stopRequested;
    private volatile boolean stopped;

    public PeriodicTask()
    {
        this(1000);
    }

    public PeriodicTask(long periodMillis)
    {
        this.period = periodMillis;
        setDaemon(true);
    }

    public void run()
    {
        try
        {
            while (!stopRequested)
            {
                performTask();
                try
                {
                    Thread.sleep(period);
                }
                catch (InterruptedException e)
                {
                    // a stop request interrupts the wait
                }
            }
        }
        finally
        {
            stopped = true;
        }
    }

    protected void performTask()
    {
        onTick();
    }

    protected void onTick()
    {
    }

    public void requestStop()
    {
        stopRequested = true;
        interrupt();
    }

    public void stopTask()
    {
        requestStop();
    }

    public boolean isStopRequested()
    {
        return stopRequested;
    }

    /** Whether the thread has ended (or was never started and a stop was asked). */
    public boolean isStopped()
    {
        return stopped || (stopRequested && !isAlive());
    }
}
