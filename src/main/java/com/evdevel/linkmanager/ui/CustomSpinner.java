/*
 * A spinner with a fixed preferred size, 40 by 20 on Windows and 50 by 25 on other systems.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.util.SystemInfo;

import java.awt.Dimension;

import javax.swing.JSpinner;

public class CustomSpinner extends JSpinner
{
    public CustomSpinner()
    {
        super();
        if (SystemInfo.isWindows())
        {
            setPreferredSize(new Dimension(40, 20));
        }
        else
        {
            setPreferredSize(new Dimension(50, 25));
        }
    }
}
