/*
 * The viewport stretches the panel to its own width and leaves the height at the preferred size.
 * Content taller than the viewport then scrolls up and down, and there is never a horizontal
 * scroll bar.
 */
package com.evdevel.ui.util;

import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/** A panel in a scroll pane that takes the pane's width and scrolls only up and down. */
public class VerticalScrollablePanel extends JPanel implements Scrollable
{
    public VerticalScrollablePanel(LayoutManager layout)
    {
        super(layout);
    }

    public Dimension getPreferredScrollableViewportSize()
    {
        return getPreferredSize();
    }

    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
    {
        // Each arrow click moves a fixed 16 pixels, whatever the orientation or direction.
        return 16;
    }

    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
    {
        // A block step moves one full visible height, or one full width for horizontal scrolling.
        return orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
    }

    public boolean getScrollableTracksViewportWidth()
    {
        // true makes the viewport set the panel's width to its own.
        return true;
    }

    public boolean getScrollableTracksViewportHeight()
    {
        return false;
    }
}
