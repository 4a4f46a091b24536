package com.evdevel.userlogger;

import com.evdevel.AbstractApplication;
import com.evdevel.util.mail.EmailValidator;

import java.util.logging.Level;

/**
 * A logger mail ready to go: sent at once, or queued until UserLogger.flushPending.
 */
class PendingItem
{
    private EmailValidator email;

    PendingItem(EmailValidator email)
    {
        this.email = email;
    }

    /**
     * Nothing is sent without a mail (no SMTP settings). A failure is logged, not thrown.
     */
    void send()
    {
        if (email == null)
            return;
        try
        {
            email.send(true);
        }
        catch (Exception e)
        {
            AbstractApplication.log(Level.INFO, "Failed to send the logger e-mail: " + e.getMessage(), e);
        }
    }
}
