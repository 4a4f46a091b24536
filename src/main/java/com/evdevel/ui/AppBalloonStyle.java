package com.evdevel.ui;

import java.awt.Color;

import net.java.balloontip.styles.RoundedBalloonStyle;

/** The program's balloon tip look: rounded corners, a fill and a border colour. */
public class AppBalloonStyle extends RoundedBalloonStyle
{
    public AppBalloonStyle(int arcWidth, int arcHeight, Color fillColor, Color borderColor)
    {
        super(arcWidth, arcHeight, fillColor, borderColor);
    }
}
