/*
 * Wraps one ComposeEmail panel in a 600x500 top-level window centred on the main frame and
 * forwards subject, message, recipient and account checks to it. The panel hides this window
 * itself after a successful send.
 */
package com.evdevel.emailclient;

import com.evdevel.project.AbstractProject;
import com.evdevel.ui.AbstractUserInterface;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class EmailComposeDialog extends JFrame {

    private ComposeEmail mEmailPanel;

    public EmailComposeDialog(String title, AbstractProject project) {
        super();

        // Passes this frame as the panel's parent, so the panel can hide it after sending and use
        // it as the quick-text popup owner.
        mEmailPanel = new ComposeEmail(project, this);

        this.setTitle(title);
        JPanel pane = (JPanel) this.getContentPane();
        pane.setLayout(new BorderLayout());
        pane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        pane.add(mEmailPanel, BorderLayout.CENTER);

        this.setSize(600, 500);
        // Centres on the main frame and reuses its icon, so that frame must already exist when
        // this dialog is built.
        this.setLocationRelativeTo(AbstractUserInterface.GetFrame());
        this.setIconImage(AbstractUserInterface.GetFrame().getIconImage());
    }

    /** Sets the current email subject */
    public void SetSubject(String sub) {
        mEmailPanel.SetSubject(sub);
    }

    /** Set the email message */
    public void SetMessage(String msg) {
        mEmailPanel.SetMessage(msg);
    }

    /** Set the destination email address */
    public void SetTo(String to) {
        mEmailPanel.SetTo(to);
    }

    /** Returns true if there is at least 1 email configured */
    public boolean HasAnyEmailConfigured() {
        return mEmailPanel.HasAnyEmailsConfigured();
    }
}
