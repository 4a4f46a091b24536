/*
 * A JPanel base with a BorderLayout whose AddToNorth places a component at the top; it defines no
 * LinkDisplay methods itself.
 */
package com.evdevel.linkmanager.ui;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class AbstractDetailsPanel extends JPanel implements LinkDisplay
{
    public AbstractDetailsPanel()
    {
        super(new BorderLayout());
    }

    public void AddToNorth(JComponent comp)
    {
        add(comp , BorderLayout.NORTH);
    }
}
