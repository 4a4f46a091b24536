/*
 * Paints two icons as one, with the second placed one pixel after the first's width. Each icon is
 * centred vertically in the taller one's height, and a null icon takes no space.
 */
package com.evdevel.ui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/** Two icons side by side, the first on the left (for example a filter icon and its mode). */
public class CompositeIcon implements Icon
{
    private static final int GAP = 1;
    private final Icon first;
    private final Icon second;

    public CompositeIcon(Icon first, Icon second)
    {
        this.first = first;
        this.second = second;
    }

    public void paintIcon(Component c, Graphics g, int x, int y)
    {
        int h = getIconHeight();
        if (first != null)
            first.paintIcon(c, g, x, y + (h - first.getIconHeight()) / 2);
        // For example, heights 16 and 10 give h of 16, so the shorter second icon is drawn 3
        // pixels down.
        if (second != null)
            second.paintIcon(c, g, x + width(first) + GAP, y + (h - second.getIconHeight()) / 2);
    }

    public int getIconWidth()
    {
        return width(first) + GAP + width(second);
    }

    public int getIconHeight()
    {
        return Math.max(first == null ? 0 : first.getIconHeight(), second == null ? 0 : second.getIconHeight());
    }

    private static int width(Icon i)
    {
        return i == null ? 0 : i.getIconWidth();
    }
}
