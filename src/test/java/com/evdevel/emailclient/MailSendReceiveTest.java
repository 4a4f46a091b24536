/*
 * Starts one GreenMail server on free loopback ports for SMTP, POP3 and IMAP and shares it across
 * the whole class. Before each test, the program gets a fresh temporary data folder, and its
 * contact mail settings are pointed at that server. The mail tests send a message the way the
 * compose path does, wait for it to arrive, and retrieve it over POP3 or IMAP into MailStore. Two
 * further tests drive Swing directly: one checks that MessageTable keeps its selection across
 * reloads and sorting, the other that ComposeEmail starts with the last CC sent. After each test,
 * tearDown closes the storage and puts the data folder preference back as it was.
 */
package com.evdevel.emailclient;

import com.evdevel.project.ExitGuard;
import org.junit.Rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.emailtemplates.EditContactDetails;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.ui.MainWindowDriver;
import com.evdevel.util.Message;
import com.evdevel.util.contacts.AddressBookEntry;
import com.evdevel.util.mail.EmailRecipient;
import com.evdevel.util.mail.EmailValidator;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 10: an e-mail sent with the program's contact mail settings reaches a mail server on this
 * machine, and the mail client reads it back from that server into its store, once.
 */
public class MailSendReceiveTest
{
    @Rule
    public ExitGuard exitGuard = new ExitGuard();

    /** One server for the class: the program keeps its contact sender account once read. */
    private static GreenMail mailServer;
    /**
     * The ports are chosen once per class; setUp writes them into the program's storage again
     * before every test.
     */
    private static int smtpPort;
    private static int pop3Port;
    private static int imapPort;
    private File dataFolder;
    private String savedFolder;
    private Preferences prefs;

    @BeforeClass
    public static void startMailServer() throws Exception
    {
        // Each port comes from a socket bound to port 0 and then closed, so the server can bind
        // that port itself.
        smtpPort = freePort();
        pop3Port = freePort();
        imapPort = freePort();
        mailServer = new GreenMail(new ServerSetup[] {
                new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
                new ServerSetup(pop3Port, "127.0.0.1", ServerSetup.PROTOCOL_POP3),
                new ServerSetup(imapPort, "127.0.0.1", ServerSetup.PROTOCOL_IMAP) });
        mailServer.start();
        // This login matches the POP3 user name and password stored in setUp, so retrieval reads
        // this mailbox; the compose path sends to this same address.
        mailServer.setUser("partner@localhost", "partner", "secret");
    }

    @AfterClass
    public static void stopMailServer()
    {
        mailServer.stop();
    }

    @Before
    public void setUp() throws Exception
    {
        // The server outlives each test, so mail left by an earlier test is purged; otherwise the
        // waits and the message counts below would see it.
        mailServer.purgeEmailFromAllMailboxes();
        dataFolder = Files.createTempDirectory("alm-mail").toFile();
        prefs = Preferences.userNodeForPackage(Application.class);
        // The user's own data folder setting is kept here and put back in tearDown, because the
        // program is pointed at a temporary folder for this test.
        savedFolder = prefs.get(Application.dataFolderKey, null);
        prefs.put(Application.dataFolderKey, dataFolder.getPath());
        Application.setDefaultLocale(java.util.Locale.ENGLISH);
        Application.InitLanguage();
        Application.GetInstance().Init(new String[0]);

        // the program's own contact mail settings, as the contact details dialog saves them
        ApplicationStorage storage = Application.GetApplicationStorage(true);
        storage.putString("ContactEmail.SMTPSender", "me@localhost");
        storage.putString("ContactEmail.EmailSMTP", "127.0.0.1");
        storage.putInt("ContactEmail.SMTPPort", smtpPort);
        storage.putString(AbstractApplication.pop3ContactServerKey, "127.0.0.1");
        storage.putInt(AbstractApplication.pop3ContactPortKey, pop3Port);
        storage.putString(AbstractApplication.pop3ContactUserNameKey, "partner");
        storage.putString(AbstractApplication.pop3ContactUserPassKey, "secret");
        // 0 selects POP3; retrieveAsEmailClientDoes builds a PopRetriever for 0 and an
        // ImapRetriever for any other value.
        storage.putInt(AbstractApplication.pop3ContactProtocolKey, 0);
        // Without this reset the settings read by an earlier test would be reused instead of the
        // values just stored.
        AbstractApplication.ResetContactGetMailSettings();
    }

    @After
    public void tearDown()
    {
        Application.CloseApplicationStorage();
        // A null saved value means no folder was set before, so the key is removed;
        // Preferences.put does not accept a null value.
        if (savedFolder == null)
            prefs.remove(Application.dataFolderKey);
        else
            prefs.put(Application.dataFolderKey, savedFolder);
    }

    @Test(timeout = 60000)
    public void sentMailIsRetrievedOverPop3IntoTheStoreOnce() throws Exception
    {
        sendAsComposeEmailDoes("Link exchange", "We link to you.");
        // Blocks up to ten seconds until the server has received one message, so retrieval does
        // not run before delivery.
        assertTrue(mailServer.waitForIncomingEmail(10000, 1));

        MailFolder account = AbstractApplication.GetMailContactSettings();
        assertEquals(1, retrieveAsEmailClientDoes(account));

        Vector stored = MailStore.getMessages(account);
        assertEquals(1, stored.size());
        Email email = (Email) stored.get(0);
        assertEquals("Link exchange", email.getSubject());
        // contains is used instead of equals, so the check only needs the address to appear
        // somewhere in the header value.
        assertTrue(email.getFrom().contains("me@localhost"));
        assertTrue(email.getTo().contains("partner@localhost"));
        assertTrue(Arrays.asList(email.getBodyLines(account)).contains("We link to you."));

        // a second retrieval finds nothing new
        assertEquals(0, retrieveAsEmailClientDoes(account));
        assertEquals(1, MailStore.getMessages(account).size());
    }

    @Test(timeout = 60000)
    public void imapAccountReadsTheInbox() throws Exception
    {
        sendAsComposeEmailDoes("Over IMAP", "Read me.");
        assertTrue(mailServer.waitForIncomingEmail(10000, 1));
        // Protocol 1 with the IMAP port switches the same mailbox to IMAP; the message was
        // delivered before the switch.
        Application.GetApplicationStorage().putInt(AbstractApplication.pop3ContactProtocolKey, 1);
        Application.GetApplicationStorage().putInt(AbstractApplication.pop3ContactPortKey, imapPort);
        AbstractApplication.ResetContactGetMailSettings();

        MailFolder account = AbstractApplication.GetMailContactSettings();
        assertEquals(1, retrieveAsEmailClientDoes(account));
        assertEquals("Over IMAP", ((Email) MailStore.getMessages(account).get(0)).getSubject());
    }

    /**
     * The message list read again, in another order, keeps the message that was selected, and so
     * does a click on the header of its subject column, which sorts it.
     */
    @Test(timeout = 60000)
    public void refreshedMessageListKeepsTheSelectedMessage() throws Exception
    {
        // The two messages sort in opposite orders: older comes first by date (1 before 2), but
        // newer comes first by subject ("a" before "b"), so sorting by subject swaps their rows.
        final Email older = new Email();
        older.setId("older");
        older.setDate(1);
        older.setSubject("b");
        final Email newer = new Email();
        newer.setId("newer");
        newer.setDate(2);
        newer.setSubject("a");
        // The Runnable runs on the event thread and leaves its results here; the assertions read
        // them after invokeAndWait returns.
        final String[] selected = new String[2];
        javax.swing.SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                MessageTable table = new MessageTable();
                table.SetMessages(new Vector(Arrays.asList(older, newer)), 0);
                // Row 1 holds the newer message here; after the reload below, newer is in row 0,
                // so the selection must follow the message rather than the row index.
                table.setRowSelectionInterval(1, 1);
                table.SetMessages(new Vector(Arrays.asList(newer, older)), 0);
                selected[0] = table.GetSelectedMessage().getMessageId();
                javax.swing.table.JTableHeader header = table.getTableHeader();
                java.awt.Rectangle subject = header.getHeaderRect(MessageComparator.SORT_SUBJECT);
                // A single left click on a point just inside the subject column's header rectangle
                // sorts by subject.
                header.dispatchEvent(new java.awt.event.MouseEvent(header, java.awt.event.MouseEvent.MOUSE_CLICKED,
                        System.currentTimeMillis(), 0, subject.x + 1, subject.y + 1, 1, false, java.awt.event.MouseEvent.BUTTON1));
                // Records the selection count along with the id, so the test also fails if the
                // sort leaves extra rows selected.
                selected[1] = String.valueOf(table.GetSelectedMessages().size()) + " " + table.GetSelectedMessage().getMessageId();
            }
        });
        assertEquals("newer", selected[0]);
        assertEquals("1 newer", selected[1]);
    }

    /** A new composer starts with the CC sent last, also when that CC was sent before. */
    @Test(timeout = 60000)
    public void aNewComposerStartsWithTheCcSentLast() throws Exception
    {
        Project project = Project.getOrCreate("composer");
        // Three sends, with first@localhost both first and last. The new composer must show
        // first@localhost, not second@localhost, even though that address had been sent before.
        for (String cc : new String[] { "first@localhost", "second@localhost", "first@localhost" })
            composeAndSend(project, cc);
        ArrayList fields = new ArrayList();
        MainWindowDriver.textFields(new ComposeEmail(project, new JFrame()), fields);
        // To, CC, BCC, subject
        assertEquals("first@localhost", ((JTextField) fields.get(1)).getText());
    }

    /** Writes to the partner with that CC in a new composer and clicks its Send button; waits until it is sent. */
    private static void composeAndSend(final Project project, final String cc) throws Exception
    {
        // The composer sits in its own visible frame, because the code waits for that window to
        // hide after a successful send.
        final JFrame frame = new JFrame();
        MainWindowDriver.edt(new Runnable()
        {
            public void run()
            {
                ComposeEmail composer = new ComposeEmail(project, frame);
                frame.add(composer);
                frame.setVisible(true);
                ArrayList fields = new ArrayList();
                MainWindowDriver.textFields(composer, fields);
                ((JTextField) fields.get(0)).setText("partner@localhost");
                ((JTextField) fields.get(1)).setText(cc);
                // Clicking Send runs the composer's own send path, including how it remembers the
                // CC.
                sendButton(composer).doClick();
            }
        });
        // a sent mail hides the composer's window
        for (long end = System.currentTimeMillis() + 20000; frame.isVisible() && System.currentTimeMillis() < end;)
            Thread.sleep(100);
        // If the window is still visible after twenty seconds of polling every 100 ms, the send is
        // taken as failed and the CC is named in the message.
        assertFalse("sent with CC " + cc, frame.isVisible());
        frame.dispose();
    }

    /**
     * Searches the tree depth first for a JButton whose tooltip is the localized Send text. A
     * nested container is searched once to test it and again to return the button. Returns null
     * when no button matches.
     */
    private static JButton sendButton(Container c)
    {
        String send = Message.Arg(AbstractApplication.getBundle(), "button.send");
        for (Component child : c.getComponents())
        {
            if (child instanceof JButton && send.equals(((JButton) child).getToolTipText()))
                return (JButton) child;
            if (child instanceof Container && sendButton((Container) child) != null)
                return sendButton((Container) child);
        }
        return null;
    }

    /** What ComposeEmail.SendMail does with the selected sender account. */
    private static void sendAsComposeEmailDoes(String subject, String body) throws Exception
    {
        // Uses the sender account built from the contact settings stored in setUp.
        EmailAccount sel = EditContactDetails.GetContactEmailSettings();
        EmailValidator ev = new EmailValidator(sel.getAddress(), sel.getPort(), sel.getAccountName(), false, sel.getTimeout());
        AddressBookEntry to = new AddressBookEntry();
        to.setEmail("partner@localhost");
        ArrayList recipients = new ArrayList();
        recipients.add(new EmailRecipient(to, javax.mail.Message.RecipientType.TO.toString()));
        ev.setRecipients(recipients);
        ev.setSubject(subject);
        ev.setBody(body);
        ev.send(true);
    }

    /** What EmailClient.retrieveFrom does for one account; returns how many messages it stored. */
    private static int retrieveAsEmailClientDoes(MailFolder srcFolder) throws Exception
    {
        // Protocol 0 picks POP3; any other value picks IMAP.
        MailRetriever retriever = srcFolder.getProtocol() == 0 ? new PopRetriever() : new ImapRetriever();
        retriever.connect(srcFolder.getUser(), srcFolder.getPort(), srcFolder.getServer(),
                srcFolder.getPassword(), srcFolder.getSecurity());
        // The UIDs already stored for this account are passed in, so only message numbers not yet
        // in the store come back; this is why a second retrieval returns none.
        Vector ids = retriever.getMessageNumbers(MailStore.getKnownUids(srcFolder));
        for (int i = 0; i < ids.size(); i++)
        {
            Integer id = (Integer) ids.get(i);
            Email email = retriever.retrieve(id);
            email.setId(AbstractApplication.getStringMD5(srcFolder.getServer().toLowerCase() + "\t"
                    + srcFolder.getUser().toLowerCase()) + retriever.getUid(id.intValue()));
            MailStore.store(srcFolder, email);
        }
        retriever.disconnect();
        // The count is the number of new messages fetched and stored in this call.
        return ids.size();
    }

    private static int freePort() throws Exception
    {
        try (ServerSocket s = new ServerSocket(0))
        {
            return s.getLocalPort();
        }
    }
}
