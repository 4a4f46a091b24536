/*
 * Checks that a report template set to mail its result delivers the written report file, as an
 * attachment, to an SMTP server run inside the test. setUp starts a GreenMail server on a free
 * local port and points the application's data folder preference at a new temporary directory. It
 * then starts the application without a user interface and stores the mail settings in application
 * storage, so the report run sends to that server. The test compares the attachment's bytes with
 * the file on disk. tearDown closes the storage, puts the data folder preference back and stops
 * the server.
 */
package com.evdevel.linkmanager.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evdevel.ApplicationStorage;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.project.ExitGuard;
import com.evdevel.util.addressbook.AddressBookEntry;
import com.evdevel.util.email.EmailRecipient;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Job 10: a report whose template asks for e-mail delivery reaches the recipient, with the
 * written report file attached, through the program's global mail settings.
 */
public class ReportEmailTest
{
    @Rule
    public ExitGuard exitGuard = new ExitGuard();

    private GreenMail mailServer;
    private File dataFolder;
    /**
     * The data folder preference found before the test, or null when none was set, so tearDown can
     * restore exactly that state.
     */
    private String savedFolder;
    private Preferences prefs;

    @Before
    public void setUp() throws Exception
    {
        int smtpPort;
        // Binding port 0 makes the OS choose a free port. The socket is closed again at once so
        // that GreenMail can bind the same port.
        try (ServerSocket s = new ServerSocket(0))
        {
            smtpPort = s.getLocalPort();
        }
        mailServer = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mailServer.start();

        dataFolder = Files.createTempDirectory("alm-mail").toFile();
        prefs = Preferences.userNodeForPackage(Application.class);
        savedFolder = prefs.get(Application.dataFolderKey, null);
        // The application reads its data folder from this user preference, so the test's storage
        // is created in the temporary directory.
        prefs.put(Application.dataFolderKey, dataFolder.getPath());
        Application.setDefaultLocale(java.util.Locale.ENGLISH);
        Application.InitLanguage();
        // Init runs after the preference and the language are set. noUIArg starts the application
        // without a user interface.
        Application.GetInstance().Init(new String[] { Application.noUIArg });

        // the global mail settings, as the preferences save them
        ApplicationStorage storage = Application.GetApplicationStorage(true);
        storage.putString("Email.SMTPServer", "127.0.0.1");
        // The port is the one GreenMail listens on, so the report's mail goes to that server.
        storage.putInt("Email.SMTPPort", smtpPort);
        storage.putString("Email.SMTPSender", "me@localhost");
    }

    @After
    public void tearDown()
    {
        Application.CloseApplicationStorage();
        // Put back the earlier value, or remove the key when there was none, so the user's own
        // data folder setting outlives the test.
        if (savedFolder == null)
            prefs.remove(Application.dataFolderKey);
        else
            prefs.put(Application.dataFolderKey, savedFolder);
        mailServer.stop();
    }

    @Test(timeout = 120000)
    public void theWrittenReportIsMailedAsAnAttachment() throws Exception
    {
        Project project = Project.getOrCreate("mailed");
        project.loadProject(false, true);
        // setDefaults fills the template from the project, and the setters after it change only
        // what this test needs.
        ReportTemplate template = new ReportTemplate(-1, 6);
        template.setDefaults(project);
        // 3: text
        template.setExtension(3);
        template.setSave(true);
        // With the project reports path turned off, the report is written under the "out" path set
        // on the next line.
        template.setUseProjectReportsPath(false);
        template.setPath(new File(dataFolder, "out").getPath());
        template.setEmail(true);
        AddressBookEntry to = new AddressBookEntry();
        to.setEmail("partner@localhost");
        ArrayList recipients = new ArrayList();
        // The recipient type is stored as the string form of RecipientType.TO.
        recipients.add(new EmailRecipient(to, javax.mail.Message.RecipientType.TO.toString()));
        template.setClientAddresses(recipients);

        project.runReport(template, false);

        File written = new File(template.getTemplateFile());
        assertTrue("no report written: " + written, written.isFile());
        // waitForIncomingEmail returns false if one message has not arrived within 10000 ms.
        assertTrue(mailServer.waitForIncomingEmail(10000, 1));
        MimeMessage mail = mailServer.getReceivedMessages()[0];
        assertEquals("partner@localhost", mail.getAllRecipients()[0].toString());
        Multipart parts = (Multipart) mail.getContent();
        Part attached = null;
        for (int i = 0; i < parts.getCount(); i++)
        {
            // The part whose file name equals the written file's name is taken; if several match,
            // the last one wins.
            if (written.getName().equals(parts.getBodyPart(i).getFileName()))
                attached = parts.getBodyPart(i);
        }
        assertTrue("the report file is not attached", attached != null);
        // text parts travel with CRLF line ends
        assertEquals(new String(Files.readAllBytes(written.toPath()), "UTF-8"),
                new String(readAll(attached), "UTF-8").replace("\r\n", "\n"));
    }

    /**
     * Copies the part's stream in 4096-byte chunks until read returns a count of zero or less, -1
     * meaning the end of the stream.
     */
    private static byte[] readAll(Part part) throws Exception
    {
        java.io.InputStream in = part.getInputStream();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;)
            out.write(buf, 0, n);
        return out.toByteArray();
    }
}
