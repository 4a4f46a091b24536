package com.evdevel.ui.util;

import javax.swing.ImageIcon;

/** Icons of the website analysis window. */
public class Icons
{
    public static final ImageIcon ANALYZE_ICON = IconSet.load("key-analysis.png");
}
