/*
 * Creates context help items and resolves help IDs to page URLs in a JavaHelp set that is loaded
 * once and shared by all callers. getHelpSet loads the set on first use, trying the default
 * locale's language directory and then English; findURL looks an ID up in that set's combined map.
 */
package com.evdevel.ui.contexthelp;

import java.net.URL;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.help.Map;

/**
 * Makes context help items and finds their pages in the program's JavaHelp set (the one the help
 * report loads, LANGUAGE/jhelpset on the class path, falling back to en/jhelpset).
 */
public class ContextHelpFactory
{
    private static HelpSet helpSet;
    private static boolean loaded;

    /**
     * The alias methods below all delegate here, each returning a new item.
     */
    public static ContextHelpItem create(String id, Object data)
    {
        return new ContextHelpItem(id, data);
    }

    public static ContextHelpItem createHelpItem(String id, Object data)
    {
        return create(id, data);
    }

    public static ContextHelpItem createEntry(String id, Object data)
    {
        return create(id, data);
    }

    public static ContextHelpItem createHelp(String id, Object data)
    {
        return create(id, data);
    }

    public static ContextHelpItem Create(String id, Object data)
    {
        return create(id, data);
    }

    static synchronized HelpSet getHelpSet()
    {
        if (!loaded)
        {
            // The flag is set before loading, so a missing or broken help set is tried only once
            // and later calls return null at once.
            loaded = true;
            ClassLoader cl = ContextHelpFactory.class.getClassLoader();
            // For a German default locale this looks for de/jhelpset.
            URL hsURL = HelpSet.findHelpSet(cl, Locale.getDefault().getLanguage() + "/jhelpset");
            if (hsURL == null)
                hsURL = HelpSet.findHelpSet(cl, "en/jhelpset");
            if (hsURL != null)
            {
                try
                {
                    helpSet = new HelpSet(cl, hsURL);
                }
                catch (HelpSetException e)
                {
                    Logger.getLogger(ContextHelpFactory.class.getName()).log(Level.WARNING, "help set not loaded", e);
                }
            }
        }
        return helpSet;
    }

    /** The page that the help map gives for id, or null. */
    static URL findURL(String id)
    {
        HelpSet hs = getHelpSet();
        // Null is returned when no help set loaded, for a null id, for an id absent from the map,
        // or when the lookup throws.
        if (hs == null || id == null)
            return null;
        Map map = hs.getCombinedMap();
        if (!map.isValidID(id, hs))
            return null;
        try
        {
            return map.getURLFromID(Map.ID.create(id, hs));
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
