/*
 * The range is held in start and stop, which the constructor seeds. ShowDialog builds a new modal
 * dialog on each call, loads the date panel with the current range, and only OK copies the panel's
 * days back. Cancel or closing the window leaves both values as they were, so a later ShowDialog
 * opens on the last confirmed range. Callers read GetStart and GetStop after ShowDialog returns.
 */
package com.evdevel.ui;

import com.evdevel.project.AbstractProject;
import com.evdevel.util.HelpDialog;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Asks for a custom time range (first and last day, as Julian days) with the project's date
 * panel. GetStart and GetStop give the range chosen, or the one given when the dialog is
 * cancelled.
 */
public class SimpleTimeRangeDialog
{
    private final AbstractProject project;
    private final ResourceBundle messages;
    private final HelpDialog helpDialog;
    private int start;
    private int stop;

    public SimpleTimeRangeDialog(AbstractProject project, Frame owner, ResourceBundle messages, HelpDialog helpDialog,
        int start, int stop)
    {
        this.project = project;
        this.messages = messages;
        this.helpDialog = helpDialog;
        this.start = start;
        this.stop = stop;
    }

    public int GetStart()
    {
        return start;
    }

    public int GetStop()
    {
        return stop;
    }

    /** Shows the dialog over the owner; returns when it is closed. */
    public void ShowDialog(Frame owner)
    {
        // Modal, so setVisible at the end blocks until the dialog is disposed.
        final JDialog dialog = new JDialog(owner, Message.Arg(messages, "timerange.custom"), true);
        final DatePanel datePanel = new DatePanel(project, dialog);
        JPanel rangePanel = datePanel.buildPanel();
        // Loaded from the fields, so the panel shows the range last confirmed or the one given to
        // the constructor.
        datePanel.setRange(start, stop);
        rangePanel.setBorder(BorderFactory.createTitledBorder(Message.Arg(messages, "pref.tab.timerange")));

        JButton ok = new JButton(Message.Arg(messages, "button.ok"));
        ok.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Read only when OK is pressed; no check here keeps stop at or after start.
                start = datePanel.startJulian();
                stop = datePanel.stopJulian();
                dialog.dispose();
            }
        });
        JButton cancel = new JButton(Message.Arg(messages, "button.cancel"));
        cancel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                dialog.dispose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        // The help button is added only when a help dialog is given, and it is registered under
        // the "timerange" topic.
        if (helpDialog != null)
        {
            JButton help = new JButton(AbstractUserInterface.HELP_TEXT);
            helpDialog.registerHelpButton("timerange", help);
            buttons.add(help);
        }

        JPanel content = new JPanel(new BorderLayout(0, 6));
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        content.add(rangePanel, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        dialog.setContentPane(content);
        // Packing sizes the dialog to the date panel and the button row.
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
        dialog.setVisible(true);
    }
}
