package com.evdevel.ui.contexthelp;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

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
    private final List<JComponent> components = new ArrayList<JComponent>();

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

    /**
     * Ties this help to a component of the screen: while the mouse is over it, the context help
     * panel shows this help.
     */
    public void attach(JComponent component)
    {
        if (component != null && !components.contains(component))
            components.add(component);
    }

    public void attachTo(JComponent component)
    {
        attach(component);
    }

    public void bind(JComponent component)
    {
        attach(component);
    }

    public void addComponent(JComponent component)
    {
        attach(component);
    }

    public List<JComponent> getComponents()
    {
        return components;
    }

    public String toString()
    {
        return id;
    }
}
