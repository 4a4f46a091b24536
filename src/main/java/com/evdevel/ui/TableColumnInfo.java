/*
 * Holds the settings of one table column and exposes them under many accessor names, so callers
 * that expect different names all read the same six fields. Every alias maps onto one of four
 * pieces of state: the model index, the view index, the shown flag or the removable flag.
 */
package com.evdevel.ui;

/**
 * One column of a configurable table: its title, value class, index in the model, position in
 * the view, and whether it is shown and whether the user may hide it. The column chooser shows
 * it by its title.
 */
public class TableColumnInfo implements ColumnItem
{
    private String name;
    private Class type;
    private int modelIndex;
    /**
     * Position among the shown columns; with visible, the only value that can change after
     * construction, through setViewIndex or its aliases.
     */
    private int viewIndex;
    private boolean visible;
    /**
     * Read back by isRemovable, isHideable, isMovable and isEnabled alike, so one flag answers all
     * four.
     */
    private boolean removable;

    public TableColumnInfo(String name, Class type, int modelIndex, int viewIndex, boolean visible, boolean removable)
    {
        this.name = name;
        this.type = type;
        this.modelIndex = modelIndex;
        this.viewIndex = viewIndex;
        this.visible = visible;
        this.removable = removable;
    }

    public String getName()
    {
        return name;
    }

    public Class getType()
    {
        return type;
    }

    public int getModelIndex()
    {
        return modelIndex;
    }

    public int getViewIndex()
    {
        return viewIndex;
    }

    public void setViewIndex(int index)
    {
        viewIndex = index;
    }

    public boolean isVisible()
    {
        return visible;
    }

    /**
     * Only records the flag; nothing here adds the column to a table or removes it.
     */
    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public boolean isRemovable()
    {
        return removable;
    }

    public String toString()
    {
        return name;
    }

    // The same members under the names the tables call them by.

    public String getLabel()
    {
        return name;
    }

    public Class getColumnClass()
    {
        return type;
    }

    public int GetModelIndex()
    {
        return modelIndex;
    }

    /**
     * getDataIndex through getColumnIndex all return the model index, which no method changes
     * after construction.
     */
    public int getDataIndex()
    {
        return modelIndex;
    }

    public int getId()
    {
        return modelIndex;
    }

    public int getColumnId()
    {
        return modelIndex;
    }

    public int getModelColumn()
    {
        return modelIndex;
    }

    public int getIndex()
    {
        return modelIndex;
    }

    public int getColumnIndex()
    {
        return modelIndex;
    }

    public int getDisplayIndex()
    {
        return viewIndex;
    }

    public int getOrder()
    {
        return viewIndex;
    }

    public int getPosition()
    {
        return viewIndex;
    }

    public int getUIIndex()
    {
        return viewIndex;
    }

    public int getUiIndex()
    {
        return viewIndex;
    }

    /**
     * GetColumnIndex, with a capital G, returns the view index, whereas getColumnIndex above
     * returns the model index; a caller must pick the spelling that matches the index it wants.
     */
    public int GetColumnIndex()
    {
        return viewIndex;
    }

    public void setDisplayIndex(int index)
    {
        viewIndex = index;
    }

    public void setOrder(int index)
    {
        viewIndex = index;
    }

    public void setPosition(int index)
    {
        viewIndex = index;
    }

    public void setUIIndex(int index)
    {
        viewIndex = index;
    }

    public void setUiIndex(int index)
    {
        viewIndex = index;
    }

    public void SetColumnIndex(int index)
    {
        viewIndex = index;
    }

    /**
     * isSelected, setSelected and SetVisible read and write the same flag as isVisible and
     * setVisible.
     */
    public boolean isSelected()
    {
        return visible;
    }

    public void setSelected(boolean visible)
    {
        this.visible = visible;
    }

    public void SetVisible(boolean visible)
    {
        this.visible = visible;
    }

    public boolean isHideable()
    {
        return removable;
    }

    public boolean isMovable()
    {
        return removable;
    }

    public boolean isEnabled()
    {
        return removable;
    }
}
