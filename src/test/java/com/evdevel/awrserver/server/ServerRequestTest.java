package com.evdevel.awrserver.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.ConnectionResult;
import com.evdevel.awrserver.project.ProjectSession;
import com.evdevel.awrserver.db.SQLQuery;
import com.evdevel.db.ProjectDatabase;
import com.evdevel.db.RemoteConnections;
import com.evdevel.db.RemoteDatabaseClient;
import com.evdevel.linkmanager.Server;
import com.evdevel.resultset.ResultSet;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.prefs.Preferences;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 21 and 23: the server, started on a free port of this machine from its data folder and
 * configuration file, answers the desktop program's remote databases, which reach it through the
 * program's server setting, and keeps their project in a database of its own.
 */
public class ServerRequestTest
{
	private static final String[] SERVER_KEYS = { AbstractApplication.dataFolderIsLocalKey,
		AbstractApplication.dataFolderServerKey, AbstractApplication.dataFolderPortKey };

	private static int port;
	private static String savedDataDir;
	private static String[] savedServerSetting = new String[SERVER_KEYS.length];

	@BeforeClass
	public static void startServer() throws Exception
	{
		File dataDir = Files.createTempDirectory("almserver").toFile();
		ServerSocket probe = new ServerSocket(0);
		port = probe.getLocalPort();
		probe.close();
		// the server's configuration file, as the configuration window writes it
		FileWriter w = new FileWriter(new File(dataDir, "server.xml"));
		w.write("<CONFIG><HOST>" + InetAddress.getLocalHost().getHostAddress() + "</HOST><PORT>" + port
			+ "</PORT><LOG_FILE_LEVEL>INFO</LOG_FILE_LEVEL><PERMISSIONS/></CONFIG>");
		w.close();
		Preferences prefs = Preferences.systemNodeForPackage(Server.class);
		savedDataDir = prefs.get(ServerApplication.DATA_DIR_KEY, null);
		prefs.put(ServerApplication.DATA_DIR_KEY, dataDir.getPath());

		// what Server.main does before the licence
		Server server = Server.GetInstance();
		assertTrue(server.initialize());
		assertTrue(server.startServer());
		for (int i = 0; i < SERVER_KEYS.length; i++)
			savedServerSetting[i] = AbstractApplication.getDataPrefs().get(SERVER_KEYS[i], null);
		AbstractApplication.SetApplicationServer("127.0.0.1", port);
		// the program logs its user in before it works on the server's data
		assertTrue(((RemoteDatabaseClient) RemoteDatabaseClient.getInstance()).getServerAccess("Administrator",
			AbstractApplication.getStringMD5("")) != null);
	}

	@AfterClass
	public static void stopServer() throws Exception
	{
		RemoteConnections.getConnection().close();
		ServerApplication.requestStop();
		for (int i = 0; i < 100 && !ServerApplication.isStopped(); i++)
			Thread.sleep(50);
		for (int i = 0; i < SERVER_KEYS.length; i++)
		{
			if (savedServerSetting[i] == null)
				AbstractApplication.getDataPrefs().remove(SERVER_KEYS[i]);
			else
				AbstractApplication.getDataPrefs().put(SERVER_KEYS[i], savedServerSetting[i]);
		}
		Preferences prefs = Preferences.systemNodeForPackage(Server.class);
		if (savedDataDir == null)
			prefs.remove(ServerApplication.DATA_DIR_KEY);
		else
			prefs.put(ServerApplication.DATA_DIR_KEY, savedDataDir);
	}

	@Test
	public void keepsTheClientsProject() throws Exception
	{
		ConnectionResult result = AbstractApplication.CanConnectToServer("127.0.0.1", port);
		assertEquals(result.getMessage(), ConnectionResult.CONNECTED, result.getStatus());

		ProjectDatabase project = ProjectDatabase.forProject("demo");
		project.open(true);
		assertTrue(project.isOpen());
		assertEquals(0, project.getConnectedClients().GetConnectedClientCount());

		// the statement and the query object ProjectDatabase sends for its SQL
		RemoteConnections.Connection connection = RemoteConnections.getConnection();
		assertEquals("OK", connection.send(
			"sql 2\tinsert or replace into ProjectPreferences (key, value) values ('ServerTest', 'first')", false, project));
		ResultSet rows = new ResultSet();
		SQLQuery query = new SQLQuery(2);
		query.SetSqlSelect("select value from ProjectPreferences where key = 'ServerTest'");
		query.SetResultSet(rows);
		connection.send(query, project);
		assertEquals(1, rows.GetRowCount());
		assertEquals("first", ((String[]) rows.GetRows().get(0))[0]);

		RemoteDatabaseClient application = (RemoteDatabaseClient) RemoteDatabaseClient.getInstance();
		assertTrue(application.listAllProjects(true).contains("demo"));
		assertTrue(project.close());
	}

	/** A project opened read-only takes no statement on its month database either. */
	@Test
	public void refusesStatementsOnAProjectOpenedReadOnly() throws Exception
	{
		ProjectDatabase project = ProjectDatabase.forProject("readonly");
		project.open(true);
		RemoteConnections.Connection connection = RemoteConnections.getConnection();
		assertEquals("OK", connection.send("open readonly\tro", false, project));
		assertTrue(!"OK".equals(connection.send("sql 4\tcreate table ReadOnlyProbe (x)", false, project)));
		assertTrue(project.close());
	}

	/**
	 * Job 23: two threads read the application database through the remote client at once, as an
	 * update's proxy settings and the progress panel's updates do; each gets its own rows.
	 */
	@Test(timeout = 120000)
	public void readsItsOwnRowsWhileAnotherThreadReads() throws Exception
	{
		final RemoteDatabaseClient application = (RemoteDatabaseClient) RemoteDatabaseClient.getInstance();
		application.initialize(false);
		final String[] failure = new String[1];
		Thread[] readers = new Thread[2];
		for (int t = 0; t < readers.length; t++)
		{
			final String sql = t == 0 ? "select username from UserProfiles order by ID;" : "select ID from LinkPagesHTMLTemplate order by ID;";
			final String expected = t == 0 ? "[Administrator]" : "[1, 2]";
			readers[t] = new Thread()
			{
				public void run()
				{
					try
					{
						for (int i = 0; i < 300 && failure[0] == null; i++)
						{
							ResultSet rows = new ResultSet();
							application.query(sql, rows, new String[0]);
							String read = "[";
							for (int r = 0; r < rows.GetRowCount(); r++)
								read += (r == 0 ? "" : ", ") + ((String[]) rows.GetRows().get(r))[0];
							if (!expected.equals(read + "]"))
								failure[0] = sql + " read " + read + "] in read " + i;
						}
					}
					catch (Exception e)
					{
						failure[0] = sql + ": " + e;
					}
				}
			};
			readers[t].start();
		}
		for (int t = 0; t < readers.length; t++)
			readers[t].join();
		assertEquals(null, failure[0]);
	}

	/** A project session asked for another project opens that project's settings database. */
	@Test
	public void aSessionOpensTheProjectItIsAskedFor() throws Exception
	{
		ProjectSession session = new ProjectSession();
		session.openProject("sessionfirst", true);
		session.openProject("sessionsecond", true);
		assertTrue(new File(AbstractApplication.GetApplicationFolder() + "/data/sessionsecond", "project.db").exists());
		session.release();
	}

	@Test
	public void refusesAProjectItDoesNotHold() throws Exception
	{
		try
		{
			ProjectDatabase.forProject("nosuchproject").open(false);
			fail("opened a project the server does not hold");
		}
		catch (ConfigurationException e)
		{
			assertEquals(3, e.GetStatus());
		}
	}
}
