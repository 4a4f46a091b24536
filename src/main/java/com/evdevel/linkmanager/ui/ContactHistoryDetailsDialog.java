/*
 * A modal dialog that shows one contact-history entry in a read-only EmailComposer, with a Close
 * button below it. The constructor builds the components once. ShowContactHistory then loads an
 * entry, sizes the dialog, centres it over the parent frame and shows it. Because the dialog is
 * modal, that call blocks until the dialog is hidden, and the same instance can be shown again.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.TriggerTemplateData;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class ContactHistoryDetailsDialog extends EscapeDialog
{
    private EmailComposer mEmailDetailsViewer;
    private JFrame mParentFrame;

    public ContactHistoryDetailsDialog(JFrame parentFrame)
    {
        super(parentFrame, Message.Arg(Application.ds(), "message.details.title"), true);
        mParentFrame = parentFrame;
        BuildPanel();
    }

    public void ShowContactHistory(TriggerTemplateData contactHistoryEntry)
    {
        // The entry must be loaded before setVisible, because on a modal dialog setVisible does
        // not return until the dialog is closed.
        mEmailDetailsViewer.SetContactHistoryEntry(contactHistoryEntry);  // Set the values
        // The size is reset on every call, so a size the user changed earlier is not kept.
        setSize(600, 400);
        setLocationRelativeTo(mParentFrame);
        setVisible(true);
    }

    private void BuildPanel()
    {
        JPanel pane = (JPanel)getContentPane();
        pane.setLayout(new BorderLayout(3, 3));
        mEmailDetailsViewer = new EmailComposer(false);  //It's a viewer
        pane.add(mEmailDetailsViewer, BorderLayout.CENTER);
        pane.add(GetButtons(), BorderLayout.SOUTH);
    }

    private JPanel GetButtons()
    {
        JPanel panel = new JPanel(new FlowLayout());
        JButton closeButton = new JButton(Message.Arg(Application.ds(),"button.close"));
        closeButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The dialog is hidden, not disposed, so ShowContactHistory can show it again.
                setVisible(false);
            }
        });
        panel.add(closeButton);
        return panel;
    }
}
