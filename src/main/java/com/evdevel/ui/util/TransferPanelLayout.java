/*
 * Both sizes come from the components in order, side by side with a 5-pixel gap between them, at
 * the height of the tallest one. With exactly three components, the middle one keeps its preferred
 * width and the outer two split what is left. Any other count gets equal widths.
 */
package com.evdevel.ui.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.JButton;

/**
 * Lays out a transfer panel: a list on the left, the move buttons in the middle at their own
 * width, and a list on the right; the two lists share the rest of the width equally.
 */
public class TransferPanelLayout implements LayoutManager
{
    private static final int GAP = 5;
    private static final Dimension BUTTON_SIZE = new Dimension(45, 25);

    /** Gives a move button the size all of them have. */
    public static void sizeButton(JButton button)
    {
        button.setPreferredSize(BUTTON_SIZE);
        button.setMinimumSize(BUTTON_SIZE);
        button.setMaximumSize(BUTTON_SIZE);
    }

    /**
     * Components are placed by their order in the parent, so names are not kept.
     */
    public void addLayoutComponent(String name, Component comp)
    {
    }

    public void removeLayoutComponent(Component comp)
    {
    }

    public Dimension preferredLayoutSize(Container parent)
    {
        return size(parent, true);
    }

    public Dimension minimumLayoutSize(Container parent)
    {
        return size(parent, false);
    }

    /**
     * Example with preferred widths 100, 45 and 100 and no insets: 100 + 5 + 45 + 5 + 100 = 255
     * wide, as tall as the tallest component.
     */
    private Dimension size(Container parent, boolean preferred)
    {
        Insets in = parent.getInsets();
        int w = 0, h = 0;
        Component[] c = parent.getComponents();
        for (int i = 0; i < c.length; i++)
        {
            Dimension d = preferred ? c[i].getPreferredSize() : c[i].getMinimumSize();
            w += d.width + (i > 0 ? GAP : 0);
            h = Math.max(h, d.height);
        }
        return new Dimension(w + in.left + in.right, h + in.top + in.bottom);
    }

    public void layoutContainer(Container parent)
    {
        Insets in = parent.getInsets();
        Component[] c = parent.getComponents();
        int width = parent.getWidth() - in.left - in.right;
        int height = parent.getHeight() - in.top - in.bottom;
        // Example with four components in 215 pixels: (215 - 3 * 5) / 4 = 50 each, starting at x
        // 0, 55, 110 and 165.
        if (c.length != 3)
        {
            int x = in.left;
            int each = c.length == 0 ? 0 : (width - GAP * (c.length - 1)) / c.length;
            for (Component comp : c)
            {
                comp.setBounds(x, in.top, each, height);
                x += each + GAP;
            }
            return;
        }
        int middle = c[1].getPreferredSize().width;
        // Example with width 400 and a middle width of 45: (400 - 45 - 10) / 2 = 172 after integer
        // division, so the left list is 172 wide. The right list gets 400 - 172 - 45 - 10 = 173,
        // taking the pixel that was left over. Math.max stops the side width going below zero in a
        // narrow parent.
        int side = Math.max(0, (width - middle - 2 * GAP) / 2);
        c[0].setBounds(in.left, in.top, side, height);
        c[1].setBounds(in.left + side + GAP, in.top, middle, height);
        c[2].setBounds(in.left + side + GAP + middle + GAP, in.top, width - side - middle - 2 * GAP, height);
    }
}
