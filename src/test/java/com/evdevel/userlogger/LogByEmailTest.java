/*
 * A GreenMail SMTP server is started on a free loopback port, and that port is written into the
 * program's e-mail settings before a project named "Logged" is made. The test then logs through
 * the project's UserLogger and opens the events viewer from the menu. It turns on error mailing in
 * LogByEmailDialog and checks that exactly one error reaches the server and that a later warning
 * does not.
 */
package com.evdevel.userlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.linkmanager.Application;
import com.evdevel.project.ExitGuard;
import com.evdevel.ui.MainWindowDriver;
import com.evdevel.util.Message;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.ServerSocket;
import java.util.ResourceBundle;

import javax.mail.internet.MimeMessage;
import javax.swing.JTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Job 19: the main window's events viewer (LoggerDialog) shows the user log, and its "log by
 * e-mail" settings have the logger mail the next error to a mail server on this machine, over the
 * program's own e-mail settings.
 */
public class LogByEmailTest
{
    @Rule
    public ExitGuard exitGuard = new ExitGuard();

    private GreenMail mailServer;
    private MainWindowDriver driver;

    @Before
    public void setUp() throws Exception
    {
        int port;
        // Opening a ServerSocket on port 0 and closing it at once yields a port number for
        // GreenMail to bind.
        try (ServerSocket s = new ServerSocket(0))
        {
            port = s.getLocalPort();
        }
        mailServer = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mailServer.start();
        driver = new MainWindowDriver();
        // the program's e-mail settings, as its e-mail preferences save them
        ApplicationStorage storage = Application.GetApplicationStorage(true);
        storage.putString("Email.SMTPServer", "127.0.0.1");
        storage.putInt("Email.SMTPPort", port);
        storage.putString("Email.SMTPSender", "me@localhost");
        // The project name is what getNamedInstance and the viewer's project column use below.
        MainWindowDriver.newProject("Logged");
    }

    @After
    public void tearDown() throws Exception
    {
        // The main window is closed before the mail server stops.
        driver.close();
        mailServer.stop();
    }

    @Test(timeout = 90000)
    public void theViewerShowsTheLogAndLogByEmailMailsTheNextError() throws Exception
    {
        ResourceBundle bundle = AbstractApplication.getResourceBundle();
        UserLogger logger = UserLogger.getNamedInstance("Logged");
        logger.log(1, 1, "slow answer");
        // Entries are stored in the background, so this polls every 50 ms, for up to 20 s, until
        // the viewer has a row to show.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && logger.readLogEntries("Logged").isEmpty())
            Thread.sleep(50);

        MainWindowDriver.clickMenu(Message.Arg(bundle, "events.viewer.title"));
        LoggerDialog viewer = (LoggerDialog) MainWindowDriver.waitForWindow(LoggerDialog.class);
        MainWindowDriver.edt(null);
        JTable table = (JTable) MainWindowDriver.find(viewer, JTable.class);
        assertEquals(1, table.getRowCount());
        // Column 4 of the viewer's table holds the project name.
        assertEquals("Logged", table.getValueAt(0, 4));

        MainWindowDriver.click(MainWindowDriver.button(viewer, Message.Arg(bundle, "pref.log.by.email")));
        final LogByEmailDialog settings = (LogByEmailDialog) MainWindowDriver.waitForWindow(LogByEmailDialog.class);
        // The dialog's fields are set on the event thread, as Swing requires.
        MainWindowDriver.edt(new Runnable()
        {
            public void run()
            {
                settings.SetEmailText("partner@example.com");
                settings.SetErrorChecked(true);
            }
        });
        MainWindowDriver.click(MainWindowDriver.button(settings, Message.Arg(bundle, "button.ok")));
        MainWindowDriver.edt(null);
        assertTrue(!settings.isVisible());

        // Level 2 is the error level that SetErrorChecked chose, so this entry is mailed to the
        // address just entered.
        logger.log(2, 1, "disk full");
        assertTrue(mailServer.waitForIncomingEmail(10000, 1));
        MimeMessage mail = mailServer.getReceivedMessages()[0];
        assertEquals("partner@example.com", mail.getAllRecipients()[0].toString());
        assertTrue(GreenMailUtil.getBody(mail).contains("disk full"));
        // a warning, not chosen, is not mailed
        logger.log(1, 1, "slow again");
        // The wait gives the logger time to send a mail if it were going to; the count must still
        // be 1.
        Thread.sleep(500);
        assertEquals(1, mailServer.getReceivedMessages().length);
    }
}
