/*
 * Tests the FTP profiles book and the profile dialog through the running main window. FtpSession
 * is a one-connection FTP server on the loopback address that answers a small command set in
 * memory. It records every command word and tracks the names made or stored and not yet removed,
 * so the book's connection test can be checked against what it did. Each test gets a fresh
 * MainWindowDriver, set to make one connection attempt. Dialogs are opened by clicks queued on the
 * event thread, then found by title or component type. Their fields are filled on the event thread
 * before OK is clicked, and edt(null) waits for those clicks to finish before results are read.
 */
package com.evdevel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.Application;
import com.evdevel.project.ExitGuard;
import com.evdevel.util.FtpProfile;
import com.evdevel.util.Message;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Job 11: a profile added in the main window's FTP profiles book is stored and read back (one
 * cancelled is not) and keeps its port when opened in its dialog again, and the book's connection
 * test reports success against an FTP server on this machine and failure for a closed port; an
 * FTPS profile's dialog, cancelled and shown again, saves it with a cleared timeout.
 */
public class FtpProfilesBookTest
{
    @Rule
    public ExitGuard exitGuard = new ExitGuard();

    /** One FTP session in memory: folders and files made and removed (passive mode). */
    static class FtpSession extends Thread
    {
        /**
         * A control socket on a free loopback port with a backlog of 5; the profile is pointed at
         * its port.
         */
        final ServerSocket socket;
        /**
         * Last path segments made or stored and not yet removed; synchronized, because the session
         * thread writes it while the test reads it.
         */
        final Set names = Collections.synchronizedSet(new HashSet());
        /**
         * Every command word received, in order.
         */
        final ArrayList commands = new ArrayList();

        FtpSession() throws Exception
        {
            socket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
            // A daemon thread does not keep the JVM alive when a test ends without QUIT.
            setDaemon(true);
        }

        private static void reply(OutputStream out, String text) throws Exception
        {
            // FTP reply lines end in CR LF.
            out.write((text + "\r\n").getBytes("US-ASCII"));
            out.flush();
        }

        public void run()
        {
            // Only one client is accepted; when the loop ends, try-with-resources closes that
            // connection.
            try (Socket s = socket.accept())
            {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII"));
                OutputStream out = s.getOutputStream();
                ServerSocket data = null;
                reply(out, "220 ready");
                String line;
                while ((line = in.readLine()) != null)
                {
                    // The line is split at its first space: "MKD /a/b" gives cmd "MKD" and arg
                    // "/a/b", and a line with no space gives an empty arg.
                    String cmd = line.indexOf(' ') == -1 ? line : line.substring(0, line.indexOf(' '));
                    String arg = line.indexOf(' ') == -1 ? "" : line.substring(line.indexOf(' ') + 1);
                    commands.add(cmd);
                    if (cmd.equals("USER"))
                        reply(out, "331 password");
                    else if (cmd.equals("PASS"))
                        reply(out, arg.equals("pw") ? "230 in" : "530 no");
                    else if (cmd.equals("PWD"))
                        reply(out, "257 \"/\"");
                    else if (cmd.equals("CWD") || cmd.equals("TYPE"))
                        reply(out, "250 ok");
                    else if (cmd.equals("MKD"))
                        reply(out, names.add(arg.substring(arg.lastIndexOf('/') + 1)) ? "257 made" : "550 exists");
                    else if (cmd.equals("RMD") || cmd.equals("DELE"))
                        reply(out, names.remove(arg.substring(arg.lastIndexOf('/') + 1)) ? "250 removed" : "550 none");
                    else if (cmd.equals("PASV"))
                    {
                        // Each PASV opens a fresh one-connection data socket, which the following
                        // STOR accepts on.
                        data = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                        int p = data.getLocalPort();
                        // The port is sent as high and low bytes: 50123 gives 195,203, since 195 ×
                        // 256 + 203 = 50123.
                        reply(out, "227 Entering Passive Mode (127,0,0,1," + (p / 256) + "," + (p % 256) + ")");
                    }
                    else if (cmd.equals("STOR"))
                    {
                        reply(out, "150 send");
                        // The uploaded bytes are read to the end and discarded; only the name is
                        // recorded.
                        try (Socket d = data.accept(); InputStream din = d.getInputStream())
                        {
                            while (din.read() != -1)
                                ;
                        }
                        data.close();
                        names.add(arg.substring(arg.lastIndexOf('/') + 1));
                        reply(out, "226 stored");
                    }
                    else if (cmd.equals("QUIT"))
                    {
                        reply(out, "221 bye");
                        // The break ends the loop and closes the control connection.
                        break;
                    }
                    else
                        reply(out, "502 not here");
                }
            }
            catch (Exception e)
            {
                // the session ends with the test
            }
        }
    }

    /**
     * A new driver per test, so each test starts with a fresh data folder and an empty profile
     * store.
     */
    private MainWindowDriver driver;

    @Before
    public void setUp() throws Exception
    {
        driver = new MainWindowDriver();
        // one attempt, so that the closed port fails at once
        AbstractApplication.GetApplicationStorage().putInt("FTPOption.FtpRetry", 1);
    }

    @After
    public void tearDown() throws Exception
    {
        driver.close();
    }

    @Test(timeout = 90000)
    public void anAddedProfileIsStoredAndItsConnectionTested() throws Exception
    {
        final ResourceBundle bundle = AbstractApplication.getResourceBundle();
        // The server is started before the book opens, so it is accepting by the time the
        // connection test runs.
        final FtpSession server = new FtpSession();
        server.start();

        MainWindowDriver.clickMenu(Message.Arg(bundle, "ftpbook.button"));
        Window book = MainWindowDriver.waitForWindow(ManageClientFTPs.class);
        // a new profile cancelled adds none
        MainWindowDriver.click(MainWindowDriver.button(newProfile(book, bundle), AbstractUserInterface.kCancelStr));
        final JDialog edit = newProfile(book, bundle);
        // Checked after the cancelled dialog is gone and the second one is showing.
        assertTrue("Cancel adds no profile", Application.GetApplicationStorage().getFtpProfileStore().getFtpProfiles().isEmpty());
        MainWindowDriver.edt(new Runnable()
        {
            public void run()
            {
                ArrayList fields = new ArrayList();
                MainWindowDriver.textFields(edit.getContentPane(), fields);
                // The values follow the dialog's text fields in their order: name, server, port,
                // user, password and folder.
                String[] values = { "Local", "127.0.0.1", "" + server.socket.getLocalPort(), "user", "pw", "/" };
                for (int i = 0; i < values.length; i++)
                    ((JTextField) fields.get(i)).setText(values[i]);
                passive(edit.getContentPane(), Message.Arg(bundle, "ftp.passive"));
            }
        });
        MainWindowDriver.click(MainWindowDriver.button(edit, AbstractUserInterface.kOkStr));

        // stored, and read back as the program reads its profiles
        FtpProfile stored = null;
        // OK is handled later on the event thread, so the store is polled every 100 ms for up to
        // 10 s until the profile appears.
        for (long end = System.currentTimeMillis() + 10000; stored == null && System.currentTimeMillis() < end; Thread.sleep(100))
            for (Iterator it = Application.GetApplicationStorage().getFtpProfileStore().getFtpProfiles().iterator(); it.hasNext();)
            {
                FtpProfile p = (FtpProfile) it.next();
                if ("Local".equals(p.getName()))
                    stored = p;
            }
        assertTrue("the profile is stored", stored != null);
        assertEquals(server.socket.getLocalPort(), stored.getPort());
        assertEquals("user", stored.getUserName());
        // opened in its dialog and confirmed, it keeps its port
        final FtpProfile saved = stored;
        // ShowDialog is modal, so it is queued on the event thread rather than called here, and
        // waitForTitle then finds the dialog.
        javax.swing.SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                new FtpProfileDialog(null, saved, null).ShowDialog(null, "Local");
            }
        });
        MainWindowDriver.click(MainWindowDriver.button(MainWindowDriver.waitForTitle("Local"), AbstractUserInterface.kOkStr));
        // The OK click is queued, so the event thread is flushed before the port is read.
        MainWindowDriver.edt(null);
        assertEquals(server.socket.getLocalPort(), saved.getPort());

        final JList list = (JList) MainWindowDriver.find(book, JList.class);
        MainWindowDriver.edt(new Runnable()
        {
            public void run()
            {
                // The only profile is selected, so the connection test uses it.
                list.setSelectedIndex(0);
            }
        });
        String ok = testConnection(book, bundle);
        assertTrue(ok, ok.contains(Message.Arg(bundle, "ftp.connection.is.ok")));
        // The test uploaded and removed on the server, and nothing it made is left behind.
        assertTrue(server.commands.contains("STOR") && server.commands.contains("RMD") && server.names.isEmpty());

        // the same profile on a port nothing listens on
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int port = closed.getLocalPort();
        closed.close();
        ((ManageClientFTPs) MainWindowDriver.find(book, ManageClientFTPs.class)).getSelectedProfile().setPort(port);
        String failed = testConnection(book, bundle);
        assertTrue(failed, failed.contains(Message.Arg(bundle, "ftp.connection.failed")));
    }

    @Test(timeout = 90000)
    public void anFtpsProfileIsSavedAfterACancelWithAnEmptyTimeout() throws Exception
    {
        // The FTPS profile is built in code and edited through its dialog alone, without the book.
        final FtpProfile ftps = new FtpProfile(AbstractApplication.getResourceBundle());
        ftps.setName("Secure");
        ftps.setServer("127.0.0.1");
        ftps.setPort(990);
        ftps.setServerType(FtpProfile.kFtps);
        // The profile uses its own timeout of 20 instead of the global one, so clearing the field
        // later can be checked.
        ftps.setUseGlobalTimeout(false);
        ftps.setConnectionTimeout(20);
        final FtpProfileDialog dialog = new FtpProfileDialog(null, ftps, null);
        javax.swing.SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                dialog.ShowDialog(null, "Secure");
            }
        });
        // cancelled, then shown again, its connection timeout cleared and confirmed
        MainWindowDriver.click(MainWindowDriver.button(MainWindowDriver.waitForTitle("Secure"), AbstractUserInterface.kCancelStr));
        // The cancel is processed before the same dialog object is shown a second time.
        MainWindowDriver.edt(null);
        javax.swing.SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                dialog.ShowDialog();
            }
        });
        final Window shown = MainWindowDriver.waitForTitle("Secure");
        MainWindowDriver.edt(new Runnable()
        {
            public void run()
            {
                ArrayList fields = new ArrayList();
                MainWindowDriver.textFields(shown, fields);
                // the connection and read timeouts are the last two fields
                ((JTextField) fields.get(fields.size() - 2)).setText("");
            }
        });
        MainWindowDriver.click(MainWindowDriver.button(shown, AbstractUserInterface.kOkStr));
        MainWindowDriver.edt(null);
        // The dialog closing shows OK accepted the empty timeout field.
        assertTrue("the dialog is closed", !shown.isShowing());
        assertEquals(FtpProfile.kFtps, ftps.getServerType());
        assertEquals(990, ftps.getPort());
        // The cleared field is saved as 0.
        assertEquals(0, ftps.getConnectionTimeout());
    }

    /** Add > New in the book; returns the new profile's dialog. */
    private static JDialog newProfile(Window book, ResourceBundle bundle) throws Exception
    {
        MainWindowDriver.click(MainWindowDriver.button(book, Message.Arg(bundle, "button.add")));
        // The Add button opens a menu; the flush lets it show before its New button is looked for.
        MainWindowDriver.edt(null);
        // the Add button's menu: a new profile
        for (Window w : Window.getWindows())
            if (w.isShowing() && MainWindowDriver.button(w, Message.Arg(bundle, "manager.button.new")) != null)
                MainWindowDriver.click(MainWindowDriver.button(w, Message.Arg(bundle, "manager.button.new")));
        // The new profile's dialog is found by its title.
        return (JDialog) MainWindowDriver.waitForTitle(Message.Arg(bundle, "ftp.add.title"));
    }

    /** Runs the book's connection test, returns its report when it ends and closes it. */
    private static String testConnection(Window book, ResourceBundle bundle) throws Exception
    {
        MainWindowDriver.click(MainWindowDriver.button(book, Message.Arg(bundle, "test.connection")));
        Window test = MainWindowDriver.waitForWindow(FTPConnectionTestDialog.class);
        JEditorPane report = (JEditorPane) MainWindowDriver.find(test, JEditorPane.class);
        // The Close button appears only when the test has finished, so its presence is polled for
        // up to 30 s.
        long end = System.currentTimeMillis() + 30000;
        String close = Message.Arg(bundle, "button.close");
        while (System.currentTimeMillis() < end && MainWindowDriver.button(test, close) == null)
            Thread.sleep(100);
        // Pending updates to the report are flushed before its text is read.
        MainWindowDriver.edt(null);
        String text = report.getDocument().getText(0, report.getDocument().getLength());
        MainWindowDriver.click(MainWindowDriver.button(test, close));
        MainWindowDriver.edt(null);
        return text;
    }

    /**
     * Searches the container tree for a two-item combo box whose second item is the passive text,
     * and selects that item.
     */
    private static void passive(Container container, String passive)
    {
        for (Component c : container.getComponents())
        {
            if (c instanceof JComboBox && ((JComboBox) c).getItemCount() == 2 && passive.equals(((JComboBox) c).getItemAt(1)))
                ((JComboBox) c).setSelectedIndex(1);
            else if (c instanceof Container)
                passive((Container) c, passive);
        }
    }
}
