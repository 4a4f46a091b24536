package com.evdevel.ui;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;

/** Draws a combo's items by their text, with their icon when an item is an Icon or has one. */
public class ComboRenderer extends DefaultListCellRenderer
{
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
            boolean cellHasFocus)
    {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (value instanceof Icon)
        {
            setIcon((Icon) value);
            setText("");
        }
        return this;
    }
}
