package com.evdevel.ui.contexthelp;

import java.net.URL;

/**
 * One piece of context help: a help map ID of the program's JavaHelp set, and the page that the
 * ID maps to. The page is looked up when first asked for.
 */
public class ContextHelp
{
    private final String id;
    private final Object data;
    private URL url;
    private boolean resolved;

    public ContextHelp(String id, Object data)
    {
        this.id = id;
        this.data = data;
    }

    public String getId()
    {
        return id;
    }

    public Object getData()
    {
        return data;
    }

    /** The page of this ID in the help set, or null when the help set or the ID is missing. */
    public URL getURL()
    {
        if (!resolved)
        {
            url = ContextHelpFactory.findURL(id);
            resolved = true;
        }
        return url;
    }

    public String toString()
    {
        return id;
    }
}
