/*
 * Shows the program's FTP profiles in a modal dialog built anew on each call to open, with Test,
 * OK and Cancel buttons under the profile editor. Because the dialog is modal, open returns only
 * after OK or Cancel disposes it; OK saves through the editor and sets the modified flag, while
 * Cancel closes without saving. The flag is never cleared, so once set it stays true for later
 * opens of the same object.
 */
package com.evdevel.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

import com.evdevel.AbstractApplication;
import com.evdevel.util.HelpDialog;
import com.evdevel.util.Message;

/**
 * The FTP profiles book: the program's FTP profiles (ManageClientFTPs, with no project) in a
 * dialog. OK saves them; isModified tells the caller to reload its profile lists.
 */
public class FtpProfilesBookDialog
{
    private final HelpDialog helpDialog;
    private boolean modified;

    public FtpProfilesBookDialog(HelpDialog helpDialog)
    {
        this.helpDialog = helpDialog;
    }

    public FtpProfilesBookDialog(AbstractUserInterface ui)
    {
        // The ui argument is not used; the help dialog comes from AbstractUserInterface's static
        // getter.
        this(AbstractUserInterface.getHelpDialog());
    }

    /** Shows the book over owner and waits for it to close. */
    public void open(Frame owner)
    {
        // Modal, so setVisible at the end of open blocks until one of the buttons disposes the
        // dialog.
        final JDialog dialog = new JDialog(owner, Message.Arg(AbstractApplication.getResourceBundle(), "ftpbook.button"), true);
        final ManageClientFTPs profiles = new ManageClientFTPs(null, dialog, helpDialog);
        JButton ok = new JButton(AbstractUserInterface.OK_TEXT);
        JButton cancel = new JButton(AbstractUserInterface.CANCEL_TEXT);
        ok.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // If SaveData throws, the flag stays unset and the dialog stays open.
                profiles.SaveData();
                modified = true;
                dialog.dispose();
            }
        });
        cancel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                dialog.dispose();
            }
        });
        // the selected profile's connection is tried out
        JButton test = new JButton(Message.Arg(AbstractApplication.getResourceBundle(), "test.connection"));
        test.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Does nothing while no profile is selected; the test dialog is owned by this
                // dialog so it opens above it.
                if (profiles.getSelectedProfile() != null)
                    new FTPConnectionTestDialog(dialog, profiles.getSelectedProfile()).Display();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(test);
        buttons.add(ok);
        buttons.add(cancel);
        JPanel content = new JPanel(new BorderLayout(5, 5));
        content.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        content.add(profiles, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        dialog.setContentPane(content);
        // A fixed 600 by 400 size, then centred on owner.
        dialog.setSize(600, 400);
        dialog.setLocationRelativeTo(owner);
        dialog.setVisible(true);
    }

    public void showDialog(Frame owner)
    {
        // Same as open.
        open(owner);
    }

    /** Whether the profiles were saved. */
    public boolean isModified()
    {
        return modified;
    }
}
