package com.evdevel.ui.profiles;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.Message;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

/**
 * Asks for a new password twice. The profiles keep passwords as their MD5, so that is what is
 * returned; null when the prompt is cancelled.
 */
class PasswordPrompt
{
    static String prompt()
    {
        JPasswordField password = new JPasswordField(15);
        JPasswordField confirmation = new JPasswordField(15);
        Object[] params = { new JLabel(Message.Arg(AbstractApplication.ds(), "set.pass")), password, confirmation };
        int res = JOptionPane.showConfirmDialog(AbstractUserInterface.GetFrame(), params,
                Message.Arg(AbstractApplication.ds(), "set.pass"), JOptionPane.OK_CANCEL_OPTION);
        if (res != JOptionPane.OK_OPTION)
            return null;
        String typed = new String(password.getPassword());
        if (!typed.equals(new String(confirmation.getPassword())))
        {
            // the two entries differ: say so and ask again
            JOptionPane.showMessageDialog(AbstractUserInterface.GetFrame(),
                    Message.Arg(AbstractApplication.ds(), "pass.conf.nomatch2"),
                    Message.Arg(AbstractApplication.ds(), "warning"), JOptionPane.WARNING_MESSAGE);
            return prompt();
        }
        return AbstractApplication.getStringMD5(typed);
    }
}
