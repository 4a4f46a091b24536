package com.evdevel.ui;

/** A column as the column chooser (SelectColumns) shows it: its title, shown or not, and place. */
public interface ColumnItem
{
    String getName();

    boolean isVisible();

    void setVisible(boolean visible);

    /** Whether the user may hide the column. */
    boolean isRemovable();

    void setViewIndex(int index);
}
