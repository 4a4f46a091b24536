/*
 * A JComboBox subclass whose four constructors each hand their argument straight to the matching
 * JComboBox constructor, adding no behavior of their own.
 */
package com.evdevel.ui;

import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

/** The program's combo box. */
public class JCombo extends JComboBox
{
    public JCombo()
    {
        super();
    }

    public JCombo(ComboBoxModel model)
    {
        super(model);
    }

    public JCombo(Object[] items)
    {
        super(items);
    }

    public JCombo(Vector items)
    {
        super(items);
    }
}
