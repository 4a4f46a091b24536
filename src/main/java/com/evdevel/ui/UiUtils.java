package com.evdevel.ui;

import java.awt.Font;

import javax.swing.JLabel;

/**
 * Small helpers shared by the panels.
 */
public class UiUtils
{
    private UiUtils()
    {
    }

    /** Gives the header label the font of the panel it heads, in bold; a null font leaves it. */
    public static void applyHeaderStyle(JLabel label, Font font)
    {
        if (label == null || font == null)
            return;
        label.setFont(font.deriveFont(Font.BOLD));
    }
}
