/*
 * Runs a one-session FTP server thread on the loopback address. It answers login, SYST, PWD, CWD,
 * TYPE, PASV, LIST and QUIT, and serves listings from a map of folder path to Unix-style listing
 * text. The test fills "/pub" with two files and a folder, points a passive-mode FtpProfile at the
 * server, connects a ProfileFileSystem, and shows the profile folder in a FilesTreePanel on the
 * event thread. It then polls the tree model until the folder node has three children, and checks
 * that the folder comes first, followed by About.txt and links.html.
 */
package com.evdevel.ftpbrowser;

import static org.junit.Assert.assertEquals;

import com.evdevel.ftpbrowser.ui.FilesPanelBase;
import com.evdevel.ftpbrowser.ui.tree.FilesTreePanel;
import com.evdevel.util.FtpProfile;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;

import org.junit.Test;

/**
 * The remote folder browser of the FTP profile dialog, on an FTP server of this machine: the
 * profile's folder is listed into the tree, folders before files.
 */
public class FtpBrowsingTest
{
    /** One FTP session on the loopback address that lists the folders it holds (passive mode). */
    static class ListingFtpServer extends Thread
    {
        /**
         * The control socket is bound to a free loopback port with a backlog of five; the test
         * reads its port for the profile.
         */
        final ServerSocket socket;
        /**
         * Maps a folder path such as "/pub" to the raw text that LIST returns for it.
         */
        final Map listings = new HashMap();

        ListingFtpServer() throws Exception
        {
            socket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
            // Daemon, so a session the client never ends does not keep the JVM running.
            setDaemon(true);
        }

        private static void reply(OutputStream out, String text) throws Exception
        {
            // FTP replies end in CR LF and are flushed at once, because the client waits for each
            // reply before sending its next command.
            out.write((text + "\r\n").getBytes("US-ASCII"));
            out.flush();
        }

        public void run()
        {
            // Only one connection is accepted; after it ends, the thread finishes.
            try (Socket s = socket.accept())
            {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII"));
                OutputStream out = s.getOutputStream();
                ServerSocket data = null;
                String cwd = "/";
                reply(out, "220 ready");
                String line;
                while ((line = in.readLine()) != null)
                {
                    // The line is split at its first space: "CWD /pub" gives command "CWD" and
                    // argument "/pub", and a line with no space gives an empty argument.
                    String cmd = line.indexOf(' ') == -1 ? line : line.substring(0, line.indexOf(' '));
                    String arg = line.indexOf(' ') == -1 ? "" : line.substring(line.indexOf(' ') + 1);
                    if (cmd.equals("USER"))
                        reply(out, "331 password");
                    else if (cmd.equals("PASS"))
                        reply(out, "230 in");
                    else if (cmd.equals("SYST"))
                        reply(out, "215 UNIX Type: L8");
                    else if (cmd.equals("PWD"))
                        reply(out, "257 \"" + cwd + "\"");
                    else if (cmd.equals("CWD"))
                    {
                        // The folder is changed even when it is unknown; the client then sees the
                        // 550 reply.
                        cwd = arg;
                        reply(out, listings.containsKey(arg) ? "250 ok" : "550 no such folder");
                    }
                    else if (cmd.equals("TYPE"))
                        reply(out, "200 type");
                    else if (cmd.equals("PASV"))
                    {
                        // Each PASV opens a new data socket; LIST relies on a PASV before it to
                        // have opened this socket.
                        data = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                        int p = data.getLocalPort();
                        byte[] a = InetAddress.getLoopbackAddress().getAddress();
                        // The port is sent as a high and a low byte, e.g. 50000 becomes 195,80
                        // (195 × 256 + 80).
                        reply(out, "227 Entering Passive Mode (" + a[0] + "," + a[1] + "," + a[2] + "," + a[3] + ","
                                + (p / 256) + "," + (p % 256) + ")");
                    }
                    else if (cmd.equals("LIST"))
                    {
                        reply(out, "150 listing");
                        // Closing the data connection after writing marks the end of the listing;
                        // 226 is sent only after that.
                        try (Socket d = data.accept(); OutputStream dout = d.getOutputStream())
                        {
                            // LIST with no argument lists the current folder; with an argument, it
                            // lists that path.
                            dout.write(((String) listings.get(arg.length() == 0 ? cwd : arg)).getBytes("US-ASCII"));
                        }
                        data.close();
                        reply(out, "226 done");
                    }
                    else if (cmd.equals("QUIT"))
                    {
                        reply(out, "221 bye");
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

    @Test
    public void theProfileFolderIsListedFoldersFirst() throws Exception
    {
        ListingFtpServer server = new ListingFtpServer();
        // The listing order is file, folder, file, so the expected tree order can only come from
        // the panel's own sorting.
        server.listings.put("/pub", "-rw-r--r--   1 ftp ftp   120 Jan 05 10:00 links.html\r\n"
                + "drwxr-xr-x   2 ftp ftp     0 Jan 05 10:00 pages\r\n"
                + "-rw-r--r--   1 ftp ftp    80 Jan 05 10:00 About.txt\r\n");
        // The server thread is started only after the listing is put in the map, so the thread
        // sees it.
        server.start();

        final FtpProfile profile = new FtpProfile(null);
        profile.setServer(InetAddress.getLoopbackAddress().getHostAddress());
        profile.setPort(server.socket.getLocalPort());
        profile.setUserName("user");
        profile.setPassword("pw");
        profile.setFolder("/pub");
        // Passive mode is required, because this server answers PORT with 502.
        profile.setMode(FtpProfile.kPassiveMode);

        ProfileFileSystem fileSystem = new ProfileFileSystem(profile, null);
        fileSystem.connect();
        final FilesTreePanel panel = new FilesTreePanel(null, fileSystem);
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                panel.setPath(FilesPanelBase.toPath(profile.getFolder()));
            }
        });
        assertEquals("/pub", FilesPanelBase.getPathString(panel.getCurrentPath()));

        // Reaches the tree through the panel's layout: a JPanel whose first child is a JScrollPane
        // viewing the JTree.
        final JTree tree = (JTree) ((JScrollPane) ((JPanel) panel.getComponent()).getComponent(0)).getViewport().getView();
        final TreeModel[] model = new TreeModel[1];
        final Object[] folder = new Object[1];
        // Reads the model on the event thread every 50 ms for up to ten seconds, stopping once the
        // folder node has three children. Child 0 of the root is the profile folder.
        long end = System.currentTimeMillis() + 10000;
        do
        {
            Thread.sleep(50);
            SwingUtilities.invokeAndWait(new Runnable()
            {
                public void run()
                {
                    model[0] = tree.getModel();
                    folder[0] = model[0].getChild(model[0].getRoot(), 0);
                }
            });
        }
        while (model[0].getChildCount(folder[0]) < 3 && System.currentTimeMillis() < end);
        // Disconnects before the assertions, so the FTP session is ended even when one of them
        // fails.
        fileSystem.disconnectIfConnected();

        assertEquals(3, model[0].getChildCount(folder[0]));
        assertEquals("pages", name(model[0].getChild(folder[0], 0)));
        assertEquals("About.txt", name(model[0].getChild(folder[0], 1)));
        assertEquals("links.html", name(model[0].getChild(folder[0], 2)));
    }

    private static String name(Object node)
    {
        // Each tree node is a DefaultMutableTreeNode whose user object is a FileEntry.
        return ((com.evdevel.util.FileEntry) ((javax.swing.tree.DefaultMutableTreeNode) node).getUserObject()).GetName();
    }
}
