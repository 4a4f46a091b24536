package com.evdevel.ui;

import java.awt.Component;

import javax.swing.JOptionPane;

/** Messages with buttons of the program's own texts. */
public class MessageDialog
{
    /**
     * Asks a question with the given buttons; returns the index of the button pressed, or -1
     * when the dialog was closed.
     */
    public static int showOptionDialog(Component parent, String message, String title, String[] options, int messageType)
    {
        return JOptionPane.showOptionDialog(parent, message, title, JOptionPane.DEFAULT_OPTION, messageType, null,
                options, options != null && options.length > 0 ? options[0] : null);
    }

    /** Shows a message with the given buttons. */
    public static int show(Component parent, String message, String title, String[] options, int messageType)
    {
        return showOptionDialog(parent, message, title, options, messageType);
    }
}
