/*
 * Stand-in for the round-rectangle day renderer of the third-party "imagine" calendar component
 * (com.imagine.component.calendar), which no package registry serves. Only the members the
 * program calls.
 */
package com.imagine.component.calendar.renderers;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JButton;

/** Draws the selected day of a CalendarComponent as a filled round rectangle. */
public class CalendarRendererProviderRoundRect
{
    /** Makes the look of a day button: the selected day gets a round highlight. */
    public JButton createDayButton(String text)
    {
        JButton b = new JButton(text)
        {
            protected void paintComponent(Graphics g)
            {
                if (Boolean.TRUE.equals(getClientProperty("selected")))
                {
                    Graphics2D g2 = (Graphics2D) g.create();
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g2.setColor(new Color(180, 200, 240));
                    g2.fillRoundRect(1, 1, getWidth() - 2, getHeight() - 2, 8, 8);
                    g2.dispose();
                }
                super.paintComponent(g);
            }
        };
        b.setContentAreaFilled(false);
        b.setBorderPainted(false);
        b.setFocusPainted(false);
        b.setMargin(new java.awt.Insets(1, 1, 1, 1));
        return b;
    }
}
