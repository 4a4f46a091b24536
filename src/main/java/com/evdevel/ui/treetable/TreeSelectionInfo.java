package com.evdevel.ui.treetable;

import java.util.EventObject;

/** A change of the selected rows of a tree table, as its selection handlers receive it. */
public class TreeSelectionInfo extends EventObject
{
    public TreeSelectionInfo(Object source)
    {
        super(source);
    }
}
