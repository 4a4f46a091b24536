/*
 * Replaces the label's icon with a 10x10 square that is painted in the colour each time the label
 * paints. A null colour paints white.
 */
package com.evdevel.ui.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JLabel;

/** Puts a small swatch of a colour before a label's text. */
public class LabelColorizer
{
    private static final int SIZE = 10;

    public static void colorize(JLabel label, final Color color)
    {
        label.setIcon(new Icon()
        {
            public void paintIcon(Component c, Graphics g, int x, int y)
            {
                g.setColor(color != null ? color : Color.WHITE);
                g.fillRect(x, y, SIZE, SIZE);
                g.setColor(Color.DARK_GRAY);
                // drawRect covers width plus one pixel, so SIZE - 1 keeps the outline on the edge
                // of the filled 10x10 square.
                g.drawRect(x, y, SIZE - 1, SIZE - 1);
            }

            public int getIconWidth()
            {
                return SIZE;
            }

            public int getIconHeight()
            {
                return SIZE;
            }
        });
    }
}
