package com.evdevel.ui;

import java.awt.Component;

import javax.swing.JOptionPane;

import com.evdevel.AbstractApplication;
import com.evdevel.util.Message;

/**
 * Asks what to do while an update runs and the user closes or switches the project: stop the
 * update now (0), wait until it ends (1), or cancel (2). Closing the dialog is a cancel.
 */
public class UpdateRunningDialog
{
    public static final int STOP_NOW = 0;
    public static final int AFTER_UPDATE = 1;
    public static final int Cancel = 2;

    /**
     * @param defaultOption the option preselected (0-2; another value preselects none)
     * @param canWait whether waiting for the end of the update is offered
     */
    public static int Show(Component parent, String title, int defaultOption, boolean canWait)
    {
        String stop = Message.Arg(AbstractApplication.getResourceBundle(), "update.running.stop");
        String wait = Message.Arg(AbstractApplication.getResourceBundle(), "update.running.wait");
        String[] options = canWait ? new String[] {stop, wait, AbstractUserInterface.CANCEL_TEXT}
                : new String[] {stop, AbstractUserInterface.CANCEL_TEXT};
        Object initial = null;
        if (defaultOption == STOP_NOW)
            initial = stop;
        else if (defaultOption == AFTER_UPDATE && canWait)
            initial = wait;
        else if (defaultOption == Cancel)
            initial = AbstractUserInterface.CANCEL_TEXT;
        int choice = JOptionPane.showOptionDialog(parent,
                Message.Arg(AbstractApplication.getResourceBundle(), "update.running"), title,
                JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, initial);
        if (choice < 0)
            return Cancel;
        if (!canWait && choice == 1)
            return Cancel;
        return choice;
    }
}
