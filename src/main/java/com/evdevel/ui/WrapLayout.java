/*
 * Computes sizes for a flow layout by simulating how it breaks components into rows at the
 * available width, so the reported height covers every row instead of one. Preferred and minimum
 * sizes both go through layoutSize and differ only in which component size they measure.
 */
package com.evdevel.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * A FlowLayout whose preferred size grows in height when its components wrap to more rows, so a
 * tool bar of it shows all its parts in a narrow window.
 */
public class WrapLayout extends FlowLayout
{
    public WrapLayout()
    {
        super();
    }

    public WrapLayout(int align)
    {
        super(align);
    }

    public WrapLayout(int align, int hgap, int vgap)
    {
        super(align, hgap, vgap);
    }

    public Dimension preferredLayoutSize(Container target)
    {
        return layoutSize(target, true);
    }

    public Dimension minimumLayoutSize(Container target)
    {
        Dimension minimum = layoutSize(target, false);
        // The minimum reports a width hgap + 1 below what layoutSize gives.
        minimum.width -= (getHgap() + 1);
        return minimum;
    }

    private Dimension layoutSize(Container target, boolean preferred)
    {
        synchronized (target.getTreeLock())
        {
            Container container = target;
            // A target not yet laid out has zero width, so the width of the nearest sized ancestor
            // is used; with none, every component fits on one row.
            while (container.getSize().width == 0 && container.getParent() != null)
                container = container.getParent();
            int targetWidth = container.getSize().width;
            if (targetWidth == 0)
                targetWidth = Integer.MAX_VALUE;

            int hgap = getHgap();
            int vgap = getVgap();
            Insets insets = target.getInsets();
            int horizontalInsetsAndGap = insets.left + insets.right + (hgap * 2);
            // Example: a 300-wide target with 5-pixel insets on each side and hgap 5 leaves 300 -
            // 10 - 10 = 280 for the components.
            int maxWidth = targetWidth - horizontalInsetsAndGap;

            Dimension dim = new Dimension(0, 0);
            int rowWidth = 0;
            int rowHeight = 0;
            for (int i = 0; i < target.getComponentCount(); i++)
            {
                Component m = target.getComponent(i);
                if (m.isVisible())
                {
                    Dimension d = preferred ? m.getPreferredSize() : m.getMinimumSize();
                    // Wraps when the next component would pass maxWidth, with the gap left out of
                    // the test: for maxWidth 100, hgap 5 and three 40-wide parts, the row holds
                    // 40, then 85, and 85 + 40 = 125 starts a new row.
                    if (rowWidth + d.width > maxWidth)
                    {
                        addRow(dim, rowWidth, rowHeight);
                        rowWidth = 0;
                        rowHeight = 0;
                    }
                    if (rowWidth != 0)
                        rowWidth += hgap;
                    rowWidth += d.width;
                    rowHeight = Math.max(rowHeight, d.height);
                }
            }
            addRow(dim, rowWidth, rowHeight);
            dim.width += horizontalInsetsAndGap;
            dim.height += insets.top + insets.bottom + vgap * 2;

            Container scrollPane = SwingUtilities.getAncestorOfClass(JScrollPane.class, target);
            // Inside a scroll pane, once the target is valid, the width is trimmed by hgap + 1 as
            // in minimumLayoutSize.
            if (scrollPane != null && target.isValid())
                dim.width -= (hgap + 1);
            return dim;
        }
    }

    private void addRow(Dimension dim, int rowWidth, int rowHeight)
    {
        dim.width = Math.max(dim.width, rowWidth);
        // vgap goes only between rows: it is added once an earlier row has given height.
        if (dim.height > 0)
            dim.height += getVgap();
        dim.height += rowHeight;
    }
}
