package com.evdevel.userlogger;

import com.evdevel.AbstractApplication;
import com.evdevel.util.JulianDay;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Reads the stored logger events back: all events of a project, or those matching a query.
 */
class Sender
{
    private UserLogger logger;

    Sender()
    {
    }

    Sender(UserLogger logger)
    {
        this.logger = logger;
    }

    private ArrayList allEvents() throws Exception
    {
        ArrayList events = logger != null ? logger.getAllEntries()
                : AbstractApplication.GetApplicationStorage().getAllLoggerEvents();
        return events != null ? events : new ArrayList();
    }

    /**
     * The events of the project, in stored order; every event for a null name.
     */
    ArrayList read(String projectName) throws Exception
    {
        ArrayList result = new ArrayList();
        for (Iterator it = allEvents().iterator(); it.hasNext();)
        {
            LogEvent event = (LogEvent) it.next();
            if (projectName == null || projectName.equals(event.projectName))
                result.add(event);
        }
        return result;
    }

    /**
     * The events of the type (level) and code (source), -1 for any; between the start and end
     * times in milliseconds when they are above 0; of the day when one is given; at most the
     * last count of them when count is above 0.
     */
    ArrayList query(int type, int count, long startDate, long endDate, JulianDay date, int code)
            throws Exception
    {
        ArrayList result = new ArrayList();
        for (Iterator it = allEvents().iterator(); it.hasNext();)
        {
            LogEvent event = (LogEvent) it.next();
            if (type != -1 && event.typeIndex != type)
                continue;
            if (code != -1 && event.sourceIndex != code)
                continue;
            if (startDate > 0 && event.timestamp < startDate)
                continue;
            if (endDate > 0 && event.timestamp > endDate)
                continue;
            if (date != null && event.julianDay != date.GetJulianDay())
                continue;
            result.add(event);
        }
        if (count > 0 && result.size() > count)
            return new ArrayList(result.subList(result.size() - count, result.size()));
        return result;
    }
}
