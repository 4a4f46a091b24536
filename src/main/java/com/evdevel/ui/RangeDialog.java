/*
 * Shows a modal OK/Cancel question dialog holding two formatted fields, prefilled with the given
 * minimum and maximum. The constructor blocks until the dialog closes and keeps the pressed
 * option, and the getters then read each field's current value as text.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.Message;

import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class RangeDialog {

    private int result;
    JFormattedTextField minField;
    JFormattedTextField maxField;

    public RangeDialog(long min, long max, JFrame frame) {
        // Each field starts with a boxed Long, so its value's toString is plain decimal digits,
        // for example 5 gives "5".
        minField = new JFormattedTextField(min);
        maxField = new JFormattedTextField(max);
        
        // The result is JOptionPane.OK_OPTION, CANCEL_OPTION or CLOSED_OPTION when the window is
        // closed, so callers compare getResult against these before reading the fields.
        result = JOptionPane.showConfirmDialog(frame,
                new Object[]{
                    new JLabel(Message.Arg(AbstractApplication.getResourceBundle(), "min.value")),
                    minField,
                    new JLabel(Message.Arg(AbstractApplication.getResourceBundle(), "max.value")),
                    maxField
                },
                Message.Arg(AbstractApplication.getResourceBundle(), "maximum.value"),
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE);
    }

    public String getMinValue() {
        return minField.getValue().toString();
    }

    public String getMaxValue() {
        return maxField.getValue().toString();
    }

    public int getResult() {
        return result;
    }
}
