package com.evdevel.ui;

import javax.swing.AbstractListModel;

/** A list model over data the owner changes in place; RefreshData tells the list to redraw it all. */
public abstract class AbstractRefreshableListModel extends AbstractListModel
{
    public void RefreshData()
    {
        fireContentsChanged(this, 0, Math.max(0, getSize() - 1));
    }
}
