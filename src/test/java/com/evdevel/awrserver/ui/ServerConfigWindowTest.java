/*
 * Drives the server configuration window through its main entry point, then reads the saved
 * server.xml back through ServerConfig to check what the window wrote. The first test checks that
 * a folder with no configuration gets a default one. The second checks that the data folder, port,
 * log level and access rules chosen in the window are what the server uses after it initializes.
 * Each of these tests points the system preference for the server data folder at a fresh temporary
 * directory and restores the earlier value in a finally block, so a failed assertion still leaves
 * the machine's setting as it was. A third test writes a rules file by hand to check that rules
 * are decided in the order they are listed.
 */
package com.evdevel.awrserver.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static com.evdevel.ui.MainWindowDriver.button;
import static com.evdevel.ui.MainWindowDriver.click;
import static com.evdevel.ui.MainWindowDriver.closeDialogs;
import static com.evdevel.ui.MainWindowDriver.edt;
import static com.evdevel.ui.MainWindowDriver.find;
import static com.evdevel.ui.MainWindowDriver.waitForWindow;

import com.evdevel.AbstractApplication;
import com.evdevel.awrserver.server.ServerApplication;
import com.evdevel.awrserver.server.ServerConfig;
import com.evdevel.linkmanager.Server;
import com.evdevel.util.Message;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.prefs.Preferences;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Job 22: the server configuration window opens on the server's data folder and writes the
 * default configuration file there when it has none; the settings it saves are the ones the
 * server started afterwards uses.
 */
public class ServerConfigWindowTest
{
	@Test
	public void opensOnTheServersDataFolder() throws Exception
	{
		// A new temporary directory has no server.xml, so finding one afterwards shows that the
		// window created it.
		File dataDir = Files.createTempDirectory("almserverconfig").toFile();
		Preferences prefs = Preferences.systemNodeForPackage(Server.class);
		// Null when the key was unset, so the finally block removes the key instead of storing
		// some other value.
		String saved = prefs.get(ServerApplication.DATA_DIR_KEY, null);
		prefs.put(ServerApplication.DATA_DIR_KEY, dataDir.getPath());
		ServerUserInterface window = null;
		try
		{
			// The frames are scanned right after main returns, without any wait, so the test
			// relies on the window already being visible by then.
			com.evdevel.linkmanager.ServerConfig.main(new String[0]);
			for (Frame f : Frame.getFrames())
			{
				// Only a visible ServerUserInterface counts; if several match, the last one in
				// getFrames order is kept.
				if (f instanceof ServerUserInterface && f.isVisible())
					window = (ServerUserInterface) f;
			}
			assertNotNull(window);
			assertTrue(new File(dataDir, "server.xml").exists());
			ServerConfig config = ServerConfig.getInstance(dataDir.getPath(), "server.xml");
			// The default file must carry the server's default port and the INFO log level.
			assertEquals(Server.GetDefaultApplicationServerPort(), config.getPort());
			assertEquals("INFO", config.getLogFileLevel());
		}
		finally
		{
			// The window is copied into a final local because the anonymous Runnable can only
			// capture final variables, and window is reassigned above.
			final ServerUserInterface shown = window;
			if (shown != null)
				SwingUtilities.invokeAndWait(new Runnable()
				{
					public void run()
					{
						// invokeAndWait runs dispose on the event thread and blocks until it is
						// done, so the window is gone before the preference is restored.
						shown.dispose();
					}
				});
			if (saved == null)
				prefs.remove(ServerApplication.DATA_DIR_KEY);
			else
				prefs.put(ServerApplication.DATA_DIR_KEY, saved);
		}
	}

	@Test
	public void theServerStartsWithTheSavedSettings() throws Exception
	{
		// outside Windows the window saves to /tmp, which the server takes as a service user only
		assumeTrue(Arrays.asList("root", "daemon").contains(System.getProperty("user.name")));
		// The window starts on dataDir and the chooser switches it to newDataDir; the later
		// assertions check that the server followed that switch.
		File dataDir = Files.createTempDirectory("almserverconfig").toFile();
		final File newDataDir = Files.createTempDirectory("almserverconfig").toFile();
		// Binding port 0 lets the system pick a free port; closing the probe releases it so the
		// saved configuration can name it.
		ServerSocket probe = new ServerSocket(0);
		final int port = probe.getLocalPort();
		probe.close();
		// Buttons are found by their localized labels, so the same bundle the window uses supplies
		// the texts.
		final ResourceBundle bundle = AbstractApplication.getBundle();
		Preferences prefs = Preferences.systemNodeForPackage(Server.class);
		String saved = prefs.get(ServerApplication.DATA_DIR_KEY, null);
		prefs.put(ServerApplication.DATA_DIR_KEY, dataDir.getPath());
		try
		{
			com.evdevel.linkmanager.ServerConfig.main(new String[0]);
			final Window window = waitForWindow(ServerUserInterface.class);
			// Browse opens a JFileChooser; waitForWindow returns the window that holds it and find
			// digs the chooser out of that window.
			click(button(window, Message.Arg(bundle, "server.ui.browse")));
			final JFileChooser chooser = (JFileChooser) find(waitForWindow(JFileChooser.class), JFileChooser.class);
			// The chooser, port field and log-level combo are changed inside edt, keeping Swing
			// calls on the event thread.
			edt(new Runnable()
			{
				public void run()
				{
					chooser.setSelectedFile(newDataDir);
					chooser.approveSelection();
					// editableField returns the first editable JTextField in depth-first order,
					// which here is taken to be the port field.
					editableField(window).setText(String.valueOf(port));
					((JComboBox) find(window, JComboBox.class)).setSelectedItem(Level.FINE);
				}
			});
			// The three rules are an allow, a disallow marked by the leading '-', and a malformed
			// address that the window must reject with an error dialog.
			for (String rule : new String[] { "127.0.0.1", "-10.0.0.*", "300.1.1" })
				addRule(window, bundle, rule);
			// the bad rule is reported, not dropped unseen
			assertEquals(Message.Arg(bundle, "server.config.error"), ((JDialog) waitForWindow(JOptionPane.class)).getTitle());
			closeDialogs(300);
			// Saving answers with a message dialog, which the next two lines wait for and close
			// before the window is disposed.
			click(button(window, Message.Arg(bundle, "server.ui.s.e")));
			waitForWindow(JOptionPane.class);
			closeDialogs(300);
			edt(new Runnable()
			{
				public void run()
				{
					window.dispose();
				}
			});

			// the server runs in a process of its own: the window's cached configuration object goes
			ServerConfig.getInstance(dataDir.getPath(), "server.xml");
			// Initializing the server in this JVM must read the folder the window saved, so
			// GetApplicationFolder now returns newDataDir.
			assertTrue(Server.GetInstance().initialize());
			assertEquals(newDataDir.getPath(), AbstractApplication.GetApplicationFolder());
			ServerConfig config = ServerConfig.getInstance(newDataDir.getPath(), "server.xml");
			assertEquals(port, config.getPort());
			assertEquals("FINE", config.getLogFileLevel());
			assertEquals(Arrays.asList("ALLOW 127.0.0.1", "DISALLOW 10.0.0.*"), config.getRuleStrings());
		}
		finally
		{
			// Outside Windows the window saves these files under /tmp, so they are deleted here to
			// keep a later run from starting on this test's settings.
			new File("/tmp/.almserver.xml").delete();
			new File("/tmp/.almdatafolder.txt").delete();
			if (saved == null)
				prefs.remove(ServerApplication.DATA_DIR_KEY);
			else
				prefs.put(ServerApplication.DATA_DIR_KEY, saved);
		}
	}

	/** The saved rules decide in the order the window lists them: an allowed address before a rule that disallows all. */
	@Test
	public void anAllowedAddressBeforeADisallowedAllConnects() throws Exception
	{
		// The rules are written straight into the file, so this test checks how rules are decided
		// without opening the window.
		File dataDir = Files.createTempDirectory("almserverrules").toFile();
		FileWriter w = new FileWriter(new File(dataDir, "server.xml"));
		w.write("<CONFIG><HOST>127.0.0.1</HOST><PORT>4000</PORT><LOG_FILE_LEVEL>INFO</LOG_FILE_LEVEL><PERMISSIONS>"
			+ "<RULE INDEX=\"0\" RULECONTENT=\"ALLOW 127.0.0.1\"/><RULE INDEX=\"1\" RULECONTENT=\"DISALLOW *\"/>"
			+ "</PERMISSIONS></CONFIG>");
		w.close();
		ServerConfig config = ServerConfig.getInstance(dataDir.getPath(), "server.xml");
		// load is called explicitly before any isAllowed query.
		config.load();
		assertTrue(config.isAllowed(new InetAddress[] { InetAddress.getByName("127.0.0.1") }));
		assertFalse(config.isAllowed(new InetAddress[] { InetAddress.getByName("10.0.0.2") }));
		// an IPv6 client is decided by the rule for every address
		assertFalse(config.isAllowed(new InetAddress[] { InetAddress.getByName("::1") }));
	}

	/** Adds the rule (a leading '-' disallows) in the add-rule dialog. */
	private static void addRule(Window window, ResourceBundle bundle, final String rule) throws Exception
	{
		click(button(window, Message.Arg(bundle, "server.ui.addrule")));
		// The add-rule dialog is recognized as the window that contains a JRadioButton.
		final Window dialog = waitForWindow(JRadioButton.class);
		edt(new Runnable()
		{
			public void run()
			{
				// replace strips every '-' from the rule, not just the leading one, before the
				// text is typed in.
				editableField(dialog).setText(rule.replace("-", ""));
			}
		});
		// A disallow rule clicks the disallow choice; any other rule leaves the dialog's choice as
		// it was preselected.
		if (rule.startsWith("-"))
			click(button(dialog, Message.Arg(bundle, "server.ui.disallow")));
		click(button(dialog, Message.Arg(bundle, "server.ui.ok")));
		// Polls every 100 ms until the dialog is no longer showing and fails once 20 seconds have
		// passed.
		for (long end = System.currentTimeMillis() + 20000; dialog.isShowing(); Thread.sleep(100))
			assertTrue(System.currentTimeMillis() < end);
	}

	/** The first editable text field under the container. */
	private static JTextField editableField(Container container)
	{
		// Children are checked in order, and each container is searched before its next sibling;
		// null is returned when the whole tree has no editable field.
		for (Component c : container.getComponents())
		{
			if (c instanceof JTextField && ((JTextField) c).isEditable())
				return (JTextField) c;
			if (c instanceof Container && editableField((Container) c) != null)
				return editableField((Container) c);
		}
		return null;
	}
}
