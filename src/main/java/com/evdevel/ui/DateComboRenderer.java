package com.evdevel.ui;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/** Draws the dates of a date combo; an empty choice reads as a dash. */
public class DateComboRenderer extends DefaultListCellRenderer
{
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
            boolean cellHasFocus)
    {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (value == null || value.toString().length() == 0)
            setText("-");
        return this;
    }
}
