/*
 * Stand-in for the default view of the third-party "imagine" calendar combo box
 * (com.imagine.component.calendar), which no package registry serves. Only the members the
 * program calls.
 */
package com.imagine.component.calendar.data;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

/** The look of a CalendarComboBox: the date text and the button that opens the month. */
public class CalendarComboBoxViewDefault extends JPanel
{
    private final JTextField field = new JTextField(10);
    private final JButton buttonDown = new JButton("\u25BE");

    public CalendarComboBoxViewDefault()
    {
        super(new BorderLayout());
        field.setEditable(false);
        buttonDown.setMargin(new java.awt.Insets(0, 2, 0, 2));
        add(field, BorderLayout.CENTER);
        add(buttonDown, BorderLayout.EAST);
    }

    public JTextField getTextField()
    {
        return field;
    }

    /** The button that opens (and closes) the month popup. */
    public JButton getButtonDown()
    {
        return buttonDown;
    }
}
