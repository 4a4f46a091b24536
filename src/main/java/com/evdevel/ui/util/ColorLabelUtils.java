package com.evdevel.ui.util;

import java.awt.Color;

import javax.swing.JComponent;

/** Shows a chosen colour on a label: its text in that colour. */
public class ColorLabelUtils
{
    public static void setColor(JComponent label, Color color)
    {
        if (color == null)
            return;
        label.setForeground(color);
        label.repaint();
    }
}
