/*
 * Drives the program's Swing e-mail composer, contact status manager and project e-mail page from
 * a JUnit thread. Each test also checks concurrent settings writes from a background thread. setUp
 * points the program's data-folder preference at a new temporary folder and starts the application
 * with its no-UI argument; tearDown disposes the test frame on the event thread, closes the
 * current project and the storage, and restores the earlier preference. Components are only
 * touched inside invokeAndWait or invokeLater. When a button opens a modal dialog, it is pressed
 * with invokeLater, and the test thread polls Window.getWindows until the dialog appears and is
 * answered or closed. The recursive find helpers search depth-first and return the first match or
 * null.
 */
package com.evdevel.linkmanager.emailtemplates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.LinkManagerApplication;
import com.evdevel.linkmanager.db.ReferrerRecord;
import com.evdevel.linkmanager.prefs.EmailPreferences;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.ui.ContactStatusManager;
import com.evdevel.linkmanager.ui.EmailComposer;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.linkmanager.ui.wizard.project.ProjectEmails;
import com.evdevel.project.ExitGuard;
import com.evdevel.ui.MainWindowDriver;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Job 10, contacting link partners: choosing an e-mail template in the composer fills subject and
 * message with the sender's contact details, the project's own or, when the project uses them,
 * the program-wide ones; the contact statuses made and removed in the status manager are kept;
 * the settings the composer's send thread saves (its CC and BCC history) while the event thread
 * saves others are all kept; a sent e-mail is recorded in the view on the event thread.
 */
public class ContactLinkPartnersTest
{
    @Rule
    public ExitGuard exitGuard = new ExitGuard();

    private File dataFolder;
    private String savedFolder;
    private Preferences prefs;
    private JFrame frame;

    @Before
    public void setUp() throws Exception
    {
        dataFolder = Files.createTempDirectory("alm-templates").toFile();
        prefs = Preferences.userNodeForPackage(Application.class);
        // Java Preferences persist for the user across runs, so the earlier value is kept here for
        // tearDown to put back.
        savedFolder = prefs.get(Application.dataFolderKey, null);
        prefs.put(Application.dataFolderKey, dataFolder.getPath());
        Application.setDefaultLocale(java.util.Locale.ENGLISH);
        Application.InitLanguage();
        Application.GetInstance().Init(new String[] { Application.noUIArg });
        Application.GetApplicationStorage(true);
    }

    @After
    public void tearDown() throws Exception
    {
        // The frame is disposed on the event thread, as all Swing calls in these tests are; it is
        // null when a test opened no composer.
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                if (frame != null)
                    frame.dispose();
            }
        });
        // The open project is closed before the storage, following the reverse of the order setUp
        // and the tests open them.
        if (Project.getCurrent() != null)
            Project.getCurrent().closeProject();
        Application.CloseApplicationStorage();
        if (savedFolder == null)
            prefs.remove(Application.dataFolderKey);
        else
            prefs.put(Application.dataFolderKey, savedFolder);
    }

    @Test(timeout = 60000)
    public void theChosenTemplateIsFilledWithTheContactDetails() throws Exception
    {
        final Project project = Project.getOrCreate("partners");
        project.loadProject(false, true);
        // the project's own contact details, as the project wizard's contact page saves them
        project.getSettings().setBoolean("UseGlobal.ContactDetails", false);
        project.getSettings().setString("my.name", "Jane Roe");
        // The '$1' in the value is expected verbatim in the subject at the assertion below, so it
        // checks that a '$' in a contact detail is inserted as plain text.
        project.getSettings().setString("my.website", "http://www.example.com/$1");
        ContactPlaceholders.clearProjectPlaceholders();
        // the program-wide ones, as the contact details dialog saves them
        Application.GetApplicationStorage().putString(BaseContactDetails.kSenderName, "John Doe");
        ContactPlaceholders.clearDefaultPlaceholders();
        // a template as the templates manager stores it, read back from the database
        Vector templates = new Vector();
        templates.add(new ContactPlaceholders("Link request", "Link to 'my_website'", "Hello,\nthis is 'my_name'."));
        LinkManagerApplication storage = (LinkManagerApplication) Application.GetApplicationStorage();
        storage.setEmailTemplates(templates, project);
        storage.setEmailTemplates(null, project);

        // The one-element array carries the composer out of the Runnable, which can only assign to
        // it, not to a local variable.
        final EmailComposer[] composer = new EmailComposer[1];
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                composer[0] = new EmailComposer(project, true);
                frame = new JFrame();
                frame.getContentPane().add(composer[0]);
                frame.pack();
                frame.setVisible(true);
            }
        });

        chooseTemplate(composer[0], "Link request");
        assertEquals("Link to http://www.example.com/$1", composer[0].GetSubject());
        // The message is checked with endsWith so that anything the composer puts before the
        // template text does not matter; "'my_name'" must become the project's "Jane Roe", not the
        // program-wide name.
        assertTrue(composer[0].GetMessage(), composer[0].GetMessage().endsWith("this is Jane Roe."));

        // a project that uses the program-wide details
        project.getSettings().setBoolean("UseGlobal.ContactDetails", true);
        // Both fields are emptied so the next assertion sees only what the second template choice
        // writes.
        composer[0].SetSubject("");
        composer[0].SetMessage("");
        chooseTemplate(composer[0], "Link request");
        // With UseGlobal.ContactDetails true, the same placeholder now resolves to the
        // program-wide sender name saved above.
        assertTrue(composer[0].GetMessage(), composer[0].GetMessage().endsWith("this is John Doe."));
    }

    @Test(timeout = 60000)
    public void contactStatusesMadeAndRemovedInTheManagerAreKept() throws Exception
    {
        final Project project = Project.getOrCreate("statuses");
        project.loadProject(false, true);

        JDialog manager = openStatusManager(project);
        // The manager starts with the seeded statuses, which include contact.status.1.
        assertTrue(statusNames(manager).contains(UserInterface.getMessage("contact.status.1")));
        // a new status
        pressLater(manager, Application.ds().getString("manager.button.new"));
        answer("Link placed");
        // and a seeded one removed
        final JList list = (JList) find(manager, JList.class);
        // The seeded status is selected by its displayed text on the event thread before Delete is
        // pressed.
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                for (int i = 0; i < list.getModel().getSize(); i++)
                    if (list.getModel().getElementAt(i).toString().equals(UserInterface.getMessage("contact.status.1")))
                        list.setSelectedIndex(i);
            }
        });
        pressLater(manager, Application.ds().getString("manager.button.delete"));
        // YES confirms the deletion question that Delete shows.
        answer(Integer.valueOf(JOptionPane.YES_OPTION));
        pressLater(manager, UserInterface.OK_TEXT);
        waitUntilClosed(manager);

        // Opening a new manager reads the statuses back after OK saved them; Cancel then closes it
        // without saving again.
        manager = openStatusManager(project);
        List names = statusNames(manager);
        pressLater(manager, UserInterface.CANCEL_TEXT);
        waitUntilClosed(manager);
        assertTrue(names.toString(), names.contains("Link placed"));
        // Only the selected seeded status is gone; contact.status.2 is still there.
        assertTrue(names.toString(), !names.contains(UserInterface.getMessage("contact.status.1")) && names.contains(UserInterface.getMessage("contact.status.2")));
    }

    @Test(timeout = 60000)
    public void projectIncomingMailPasswordIsStoredEncryptedAndReadBack() throws Exception
    {
        final Project project = Project.getOrCreate("incoming");
        project.loadProject(false, true);
        // the project's incoming mail account as an earlier save left it, its password in clear
        project.getStorage().setString("Email.POP3ProjectServer", "pop.example.test");
        project.getStorage().setString("Email.POP3ProjectUserName", "jane");
        project.getStorage().setString("Email.POP3ProjectUserPass", "secret");
        final ProjectEmails page = new ProjectEmails(project);
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                // GetPanel builds the page before Finish saves it.
                page.GetPanel();
                page.Finish();
            }
        });
        // After Finish, the stored password no longer equals the clear text that was stored
        // before.
        assertFalse("secret".equals(project.getStorage().getString("Email.POP3ProjectUserPass", "")));
        // The client is reset so that getEmailClient builds it again from the stored, now
        // encrypted value, which must read back as "secret".
        project.resetEmailClient();
        assertEquals("secret", project.getEmailClient().getPassword());
    }

    @Test(timeout = 60000)
    public void settingsSavedByTheSendThreadWhileOthersAreSavedAreKept() throws Exception
    {
        final List severe = new java.util.Vector();
        Handler handler = new Handler()
        {
            public void publish(LogRecord record)
            {
                // Only SEVERE records or worse are collected; the handler is on the "com.evdevel"
                // logger, so records from its child loggers reach it too.
                if (record.getLevel().intValue() >= Level.SEVERE.intValue())
                    severe.add(record.getMessage());
            }

            public void flush()
            {
            }

            public void close()
            {
            }
        };
        Logger.getLogger("com.evdevel").addHandler(handler);
        final Throwable[] failed = new Throwable[1];
        try
        {
            // the send thread stores the CC and BCC history as the event thread stores its settings
            Thread send = new Thread()
            {
                public void run()
                {
                    try
                    {
                        for (int i = 0; i < 100; i++)
                            Application.GetApplicationStorage().setString("EmailComposer.CCHistory" + i, "partner" + i + "@example.org");
                    }
                    catch (Throwable t)
                    {
                        // An exception on this thread would not fail the test by itself, so it is
                        // kept and asserted null after join.
                        failed[0] = t;
                    }
                }
            };
            send.start();
            for (int i = 0; i < 100; i++)
                Application.GetApplicationStorage().setString("DomainsView.Column" + i, String.valueOf(i));
            // join makes sure all 100 background writes have finished before the handler is
            // removed and the results are checked.
            send.join();
        }
        finally
        {
            // The handler is removed in finally so that a failure here cannot leave it attached
            // for later tests.
            Logger.getLogger("com.evdevel").removeHandler(handler);
        }
        assertEquals(null, failed[0]);
        assertEquals(severe.toString(), 0, severe.size());

        // The storage is closed and reopened so the last key of each writer (index 99) is read
        // from what was saved, not from memory.
        Application.CloseApplicationStorage();
        Application.GetApplicationStorage(true);
        assertEquals("partner99@example.org", Application.GetApplicationStorage().getString("EmailComposer.CCHistory99", null));
        assertEquals("99", Application.GetApplicationStorage().getString("DomainsView.Column99", null));
    }

    /**
     * Job 10: an e-mail sent from the composer through the project's account; the sent message
     * is recorded in the view (the composer's listener) on the event thread.
     */
    @Test(timeout = 60000)
    public void theSentMailIsRecordedOnTheEventThread() throws Exception
    {
        int port;
        // Port 0 lets the system pick a free port; the socket is closed at once so GreenMail can
        // bind that port.
        try (ServerSocket s = new ServerSocket(0))
        {
            port = s.getLocalPort();
        }
        GreenMail mailServer = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mailServer.start();
        try
        {
            final Project project = Project.getOrCreate("sent");
            project.loadProject(false, true);
            // the project's account, as the project settings save it
            project.getStorage().setString(ProjectEmails.KEY_SMTP_SENDER, "me@localhost");
            project.getStorage().setString(ProjectEmails.KEY_EMAIL_SMTP, "127.0.0.1");
            project.getStorage().setInt(ProjectEmails.KEY_SMTP_PORT, port);
            final Boolean[] onEventThread = new Boolean[1];
            SwingUtilities.invokeAndWait(() ->
            {
                EmailComposer composer = new EmailComposer(project, true);
                frame = new JFrame();
                frame.getContentPane().add(composer);
                frame.pack();
                frame.setVisible(true);
                // The composer gets an empty ReferrerRecord as its contact, and the mail goes to
                // an address at localhost that the SMTP test server accepts.
                composer.SetContactInformation(new ReferrerRecord());
                composer.SetTo("partner@localhost");
                composer.SetEmailSendListener(new EmailSettingsListener()
                {
                    public void onSettingsAdded(EmailSettings settings)
                    {
                        onEventThread[0] = Boolean.valueOf(SwingUtilities.isEventDispatchThread());
                    }

                    public void onSettingsChanged(EmailSettings settings)
                    {
                    }

                    public void onSettingsReset()
                    {
                    }
                });
                // the project's account, after the program's and the contacts' ones
                JComboBox from = MainWindowDriver.combo(composer, EmailPreferences.getMailSettings().toString());
                from.setSelectedIndex(from.getItemCount() - 1);
                findButton(composer, Application.getResourceBundle().getString("button.send")).doClick();
            });
            // The server waits up to 10000 ms for one message; the composer's send thread delivers
            // it.
            assertTrue(mailServer.waitForIncomingEmail(10000, 1));
            // The listener may run after the mail arrives, so the test polls until it has set the
            // flag; the 60000 ms test timeout bounds the loop.
            while (onEventThread[0] == null)
                Thread.sleep(50);
            assertEquals(Boolean.TRUE, onEventThread[0]);
        }
        finally
        {
            mailServer.stop();
        }
    }

    private static JDialog openStatusManager(final Project project) throws Exception
    {
        // The manager is created with invokeLater, so the test thread does not wait on its
        // constructor and can poll for the window.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                new ContactStatusManager(project);
            }
        });
        while (true)
        {
            // Disposed windows can stay in Window.getWindows, so only a visible
            // ContactStatusManager counts; with none, the loop runs until the test timeout.
            for (Window w : Window.getWindows())
                if (w instanceof ContactStatusManager && w.isVisible())
                    return (JDialog) w;
            Thread.sleep(50);
        }
    }

    private static List statusNames(final JDialog manager) throws Exception
    {
        final List names = new ArrayList();
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                // The model is read on the event thread, and each element's toString is the name
                // shown in the list.
                JList list = (JList) find(manager, JList.class);
                for (int i = 0; i < list.getModel().getSize(); i++)
                    names.add(list.getModel().getElementAt(i).toString());
            }
        });
        return names;
    }

    /** Presses a button of the dialog on the event thread without waiting, as it may open a modal dialog. */
    private static void pressLater(final Container dialog, final String text)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                findButton(dialog, text).doClick();
            }
        });
    }

    /** Answers the option pane that the last press opened: input text or the option chosen. */
    private static void answer(final Object value) throws Exception
    {
        while (true)
        {
            for (final Window w : Window.getWindows())
            {
                // The first visible window that contains a JOptionPane is taken as the dialog to
                // answer.
                final JOptionPane pane = w.isVisible() ? (JOptionPane) find((Container) w, JOptionPane.class) : null;
                if (pane != null)
                {
                    SwingUtilities.invokeAndWait(new Runnable()
                    {
                        public void run()
                        {
                            // A String is an input value confirmed with OK. Any other value, such
                            // as YES_OPTION, is set as the chosen option, and setting a value
                            // closes the option pane's dialog.
                            if (value instanceof String)
                            {
                                pane.setInputValue(value);
                                pane.setValue(Integer.valueOf(JOptionPane.OK_OPTION));
                            }
                            else
                                pane.setValue(value);
                        }
                    });
                    // The method waits for the dialog to hide so that the next call cannot find
                    // the same pane again.
                    while (w.isVisible())
                        Thread.sleep(20);
                    return;
                }
            }
            Thread.sleep(50);
        }
    }

    private static void waitUntilClosed(Window w) throws Exception
    {
        // Polls every 20 ms; the test timeout bounds a window that never closes.
        while (w.isVisible())
            Thread.sleep(20);
    }

    private static Component find(Container parent, Class type)
    {
        for (int i = 0; i < parent.getComponentCount(); i++)
        {
            Component c = parent.getComponent(i);
            // The check is type.isInstance, so subclasses of the requested type match too.
            if (type.isInstance(c))
                return c;
            if (c instanceof Container)
            {
                Component found = find((Container) c, type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Presses the composer's template button and picks the template from the menu it shows. */
    private static void chooseTemplate(final EmailComposer composer, final String name) throws Exception
    {
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                // Clicking the template button opens its popup, which becomes the first element of
                // the menu selection path read below.
                findButton(composer, Application.getResourceBundle().getString("use.email.template")).doClick();
                MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
                JPopupMenu menu = (JPopupMenu) path[0];
                for (int i = 0; i < menu.getComponentCount(); i++)
                {
                    Component item = menu.getComponent(i);
                    if (item instanceof JMenuItem && name.equals(((JMenuItem) item).getText()))
                    {
                        // The popup is hidden before its item is clicked; the item's action then
                        // fills the composer.
                        menu.setVisible(false);
                        ((JMenuItem) item).doClick();
                        return;
                    }
                }
                // The error is thrown inside the Runnable, so invokeAndWait reports it to the test
                // wrapped in an InvocationTargetException.
                throw new AssertionError("no menu item " + name);
            }
        });
    }

    private static AbstractButton findButton(Container parent, String text)
    {
        for (int i = 0; i < parent.getComponentCount(); i++)
        {
            Component c = parent.getComponent(i);
            // Only exact text matches; with no match the method returns null, and a caller's
            // doClick then throws NullPointerException.
            if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
                return (AbstractButton) c;
            if (c instanceof Container)
            {
                AbstractButton found = findButton((Container) c, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
