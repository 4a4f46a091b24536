package com.evdevel.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * The output panel of a data view: a reader of its host's project whose rows the view shows.
 * Listeners are told each time the shown rows change.
 */
public abstract class OutputPanelBase extends ChartBase
{
    private final DataViewHost host;
    private final EventListenerList listeners = new EventListenerList();

    public OutputPanelBase(DataViewHost host)
    {
        super(host instanceof ToolPanelBase ? (ToolPanelBase) host : null);
        this.host = host;
    }

    public DataViewHost getHost()
    {
        return host;
    }

    /** The host's tool panel is the one shown. */
    public boolean isActive()
    {
        return getToolPanel() != null && getToolPanel().isActive();
    }

    public void addChangeListener(ChangeListener listener)
    {
        listeners.add(ChangeListener.class, listener);
    }

    public void removeChangeListener(ChangeListener listener)
    {
        listeners.remove(ChangeListener.class, listener);
    }

    /** Tells the listeners that the rows shown changed. */
    protected void fireDataChanged()
    {
        ChangeListener[] all = listeners.getListeners(ChangeListener.class);
        ChangeEvent event = new ChangeEvent(this);
        for (int i = 0; i < all.length; i++)
            all[i].stateChanged(event);
    }
}
