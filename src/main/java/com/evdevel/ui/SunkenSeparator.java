package com.evdevel.ui;

import javax.swing.BorderFactory;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

/**
 * The etched line between a dialog's parts. Given SwingConstants.HORIZONTAL or VERTICAL it runs
 * that way; given another number it is a horizontal line with that many pixels of space above
 * and below.
 */
public class SunkenSeparator extends JSeparator
{
    public SunkenSeparator()
    {
        super(SwingConstants.HORIZONTAL);
    }

    public SunkenSeparator(int orientationOrGap)
    {
        super(orientationOrGap == SwingConstants.VERTICAL ? SwingConstants.VERTICAL : SwingConstants.HORIZONTAL);
        if (orientationOrGap != SwingConstants.HORIZONTAL && orientationOrGap != SwingConstants.VERTICAL)
            setBorder(BorderFactory.createEmptyBorder(orientationOrGap, 0, orientationOrGap, 0));
    }
}
