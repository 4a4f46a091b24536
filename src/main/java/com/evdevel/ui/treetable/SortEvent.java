package com.evdevel.ui.treetable;

import java.awt.event.MouseEvent;
import java.util.EventObject;

/** A click on a tree table's column header that asks to sort by that column (view index). */
public class SortEvent extends EventObject
{
    private final int column;
    private final MouseEvent mouseEvent;

    public SortEvent(Object source, int column, MouseEvent mouseEvent)
    {
        super(source);
        this.column = column;
        this.mouseEvent = mouseEvent;
    }

    public int getColumn()
    {
        return column;
    }

    public int getColumnIndex()
    {
        return column;
    }

    public MouseEvent getMouseEvent()
    {
        return mouseEvent;
    }
}
