package com.evdevel.awrserver.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evdevel.awrserver.server.ServerApplication;
import com.evdevel.awrserver.server.ServerConfig;
import com.evdevel.linkmanager.Server;

import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Job 22: the server configuration window opens on the server's data folder and writes the
 * default configuration file there when it has none.
 */
public class ServerConfigWindowTest
{
	@Test
	public void opensOnTheServersDataFolder() throws Exception
	{
		File dataDir = Files.createTempDirectory("almserverconfig").toFile();
		Preferences prefs = Preferences.systemNodeForPackage(Server.class);
		String saved = prefs.get(ServerApplication.DATA_DIR_KEY, null);
		prefs.put(ServerApplication.DATA_DIR_KEY, dataDir.getPath());
		ServerUserInterface window = null;
		try
		{
			com.evdevel.linkmanager.ServerConfig.main(new String[0]);
			for (Frame f : Frame.getFrames())
			{
				if (f instanceof ServerUserInterface && f.isVisible())
					window = (ServerUserInterface) f;
			}
			assertNotNull(window);
			assertTrue(new File(dataDir, "server.xml").exists());
			ServerConfig config = ServerConfig.getInstance(dataDir.getPath(), "server.xml");
			assertEquals(Server.GetDefaultApplicationServerPort(), config.getPort());
			assertEquals("INFO", config.getLogFileLevel());
		}
		finally
		{
			final ServerUserInterface shown = window;
			if (shown != null)
				SwingUtilities.invokeAndWait(new Runnable()
				{
					public void run()
					{
						shown.dispose();
					}
				});
			if (saved == null)
				prefs.remove(ServerApplication.DATA_DIR_KEY);
			else
				prefs.put(ServerApplication.DATA_DIR_KEY, saved);
		}
	}
}
