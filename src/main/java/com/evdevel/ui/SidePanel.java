package com.evdevel.ui;

import java.awt.LayoutManager;

import javax.swing.JPanel;

/** The side panel of a view (its filters beside the output). */
public class SidePanel extends JPanel
{
    public SidePanel(LayoutManager layout)
    {
        super(layout);
    }
}
