package com.evdevel.ui;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/** Shows a CssStyleItem of a style combo by its name, with its path as the tooltip. */
public class CSSStyleComboRender extends DefaultListCellRenderer
{
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
            boolean cellHasFocus)
    {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (value instanceof CssStyleItem)
        {
            setText(((CssStyleItem) value).getName());
            setToolTipText(((CssStyleItem) value).getPath());
        }
        return this;
    }
}
