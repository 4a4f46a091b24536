/*
 * Collects a user name and password in a modal dialog. showDialog builds and shows it, the OK and
 * Cancel listeners write the entered values and the confirmed flag into the fields, and the
 * getters read those fields afterwards. Because the dialog is modal, setVisible blocks until a
 * button disposes it, so the results are ready when showDialog returns.
 */
package com.evdevel.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import com.evdevel.AbstractApplication;
import com.evdevel.util.Message;

/**
 * Asks for the system account (user name and password) under which scheduled tasks run. After
 * showDialog, isConfirmed tells whether the user pressed OK.
 */
public class LoginDialog
{
    private String userName;
    private String password;
    private boolean confirmed;

    public LoginDialog()
    {
        // Starts from the name of the account running the program, so the text field opens
        // pre-filled with it.
        userName = System.getProperty("user.name");
    }

    /** Shows the dialog over parent (null: the main window) and waits for it to close. */
    public void showDialog(Component parent)
    {
        // A null parent takes the main frame, and a Window is used as it is. Any other component
        // takes its enclosing window, which is null when the component is in no window.
        Window owner = parent == null ? AbstractUserInterface.GetFrame()
                : (parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent));
        final JDialog dialog = new JDialog(owner, Message.Arg(AbstractApplication.getResourceBundle(), "login.title"));
        dialog.setModal(true);
        final JTextField user = new JTextField(userName, 20);
        final JPasswordField pass = new JPasswordField(20);
        JPanel fields = new JPanel(new GridLayout(2, 2, 5, 5));
        fields.add(new JLabel(Message.Arg(AbstractApplication.getResourceBundle(), "login.user")));
        fields.add(user);
        fields.add(new JLabel(Message.Arg(AbstractApplication.getResourceBundle(), "login.password")));
        fields.add(pass);
        JButton ok = new JButton(AbstractUserInterface.OK_TEXT);
        JButton cancel = new JButton(AbstractUserInterface.CANCEL_TEXT);
        ok.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The name is trimmed but the password is kept exactly as typed.
                userName = user.getText().trim();
                // getPassword yields a char array, turned into a String here for getPassword.
                password = new String(pass.getPassword());
                confirmed = true;
                dialog.dispose();
            }
        });
        // Closing from the title bar runs neither listener, so confirmed keeps its earlier value
        // (false on a new instance).
        cancel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                confirmed = false;
                dialog.dispose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        JPanel content = new JPanel(new BorderLayout(5, 5));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(fields, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        dialog.setContentPane(content);
        // Pressing Enter in either field acts as OK.
        dialog.getRootPane().setDefaultButton(ok);
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
        dialog.setVisible(true);
    }

    public void initialize(Component parent)
    {
        showDialog(parent);
    }

    public boolean isConfirmed()
    {
        return confirmed;
    }

    public boolean isAccepted()
    {
        return confirmed;
    }

    public String getUserName()
    {
        return userName;
    }

    public String getUser()
    {
        return userName;
    }

    public String getPassword()
    {
        // Stays null until OK has been pressed once.
        return password;
    }
}
