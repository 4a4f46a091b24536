package com.evdevel.ui;

import com.evdevel.data.DataRangeFilter;
import com.evdevel.event.DataListener;
import com.evdevel.event.Notification;

/**
 * The content of a view that a date selection drives: it holds the range shown, is told of the
 * changes of the view and reloads itself.
 */
public interface ReportContent
{
    DataRangeFilter getData();

    void setData(DataRangeFilter range, boolean dataChanged);

    boolean isValid();

    boolean isEditable();

    void refresh();

    void addListener(DataListener listener);

    /** Hands on a change of the view; only the data changes (DataListener) concern the content. */
    default void addListener(Notification event)
    {
        if (event instanceof DataListener)
            addListener((DataListener) event);
    }
}
