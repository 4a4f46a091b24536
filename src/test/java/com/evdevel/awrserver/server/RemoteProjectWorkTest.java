package com.evdevel.awrserver.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evdevel.AbstractApplication;
import com.evdevel.DbMigrationListener;
import com.evdevel.awrserver.db.DeleteProjectStatus;
import com.evdevel.awrserver.db.RenameProjectStatus;
import com.evdevel.db.ProjectDatabase;
import com.evdevel.db.RemoteConnections;
import com.evdevel.db.RemoteDatabaseClient;
import com.evdevel.db.RemoteMonthDatabase;
import com.evdevel.linkmanager.Server;
import com.evdevel.project.DatabaseTask;
import com.evdevel.project.ProjectWorkerManager;
import com.evdevel.resultset.ResultSet;
import com.evdevel.util.ServerAccessData;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.prefs.Preferences;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 23: the desktop program, pointed by its own server setting at a server started on this
 * machine, logs in, writes and reads rows with their values as parameters, works on a project
 * under the server's locks, and renames and deletes it.
 */
public class RemoteProjectWorkTest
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
		FileWriter w = new FileWriter(new File(dataDir, "server.xml"));
		w.write("<CONFIG><HOST>localhost</HOST><PORT>" + port
			+ "</PORT><LOG_FILE_LEVEL>INFO</LOG_FILE_LEVEL><PERMISSIONS/></CONFIG>");
		w.close();
		Preferences prefs = Preferences.systemNodeForPackage(Server.class);
		savedDataDir = prefs.get(ServerApplication.DATA_DIR_KEY, null);
		prefs.put(ServerApplication.DATA_DIR_KEY, dataDir.getPath());
		Server server = Server.GetInstance();
		assertTrue(server.initialize());
		assertTrue(server.startServer());
		for (int i = 0; i < SERVER_KEYS.length; i++)
			savedServerSetting[i] = AbstractApplication.getDataPrefs().get(SERVER_KEYS[i], null);
		// the desktop program's own server setting
		AbstractApplication.SetApplicationServer("localhost", port);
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

	/** A project change as the program writes it: its values as parameters. */
	static class OwnerTask extends DatabaseTask
	{
		ResultSet read = new ResultSet();

		public void run() throws SQLite.Exception
		{
			executeSecondary("insert or replace into ProjectPreferences (key, value) values (%Q, %Q);",
				new String[] { "owner", "O'Brien; drop table ProjectPreferences" });
			querySecondary("select value from ProjectPreferences where key = %Q;", read, new String[] { "owner" });
			// and on the month database
			executePrimary("insert into LinkText (Text) values (%Q);", new String[] { "it's linked" });
			queryPrimary("select Text from LinkText where Text = %Q;", read, new String[] { "it's linked" });
		}
	}

	/** Opens the project (a new one), takes its lock and writes through the program's worker. */
	private static OwnerTask writeOwner(String name) throws Exception
	{
		ProjectDatabase project = ProjectDatabase.forProject(name);
		project.open(true);
		assertTrue(project.isOpen());
		project.lock(true);
		assertTrue(project.isLocked());
		// the desktop program's mode; the server in this JVM works on its files again after it
		DbMigrationListener.onRemoteAccessChanged(true);
		OwnerTask task = new OwnerTask();
		try
		{
			// as AbstractProject.updateDatabaseRetrying runs it: no application database
			ProjectWorkerManager.getInstance().runDbWriter(RemoteMonthDatabase.getInstance(name), project, null, task,
				null);
		}
		finally
		{
			DbMigrationListener.onRemoteAccessChanged(false);
		}
		project.unlock();
		assertTrue(project.close());
		return task;
	}

	@Test
	public void worksOnAProjectTheServerHolds() throws Exception
	{
		RemoteDatabaseClient application = (RemoteDatabaseClient) RemoteDatabaseClient.getInstance();
		ServerAccessData access = application.getServerAccess("Administrator", AbstractApplication.getStringMD5(""));
		assertNotNull(access);
		assertEquals("Administrator", access.GetUserProfile().GetUserName());

		// the application database, as ApplicationStorage reads and writes it
		application.executeUpdate("insert into GlobalPreferences (key, value) values (%Q, %Q);",
			new String[] { "job23", "it's here" });
		ResultSet rows = new ResultSet();
		application.query("select value from GlobalPreferences where key = %Q;", rows, new String[] { "job23" });
		assertEquals(1, rows.GetRowCount());
		assertEquals("it's here", ((String[]) rows.GetRows().get(0))[0]);

		OwnerTask task = writeOwner("alpha");
		assertTrue(task.isSuccessful());
		assertEquals(2, task.read.GetRowCount());
		assertEquals("O'Brien; drop table ProjectPreferences", ((String[]) task.read.GetRows().get(0))[0]);
		assertEquals("it's linked", ((String[]) task.read.GetRows().get(1))[0]);
		assertTrue(application.listAllProjects(true).contains("alpha"));

		RenameProjectStatus renamed = application.renameProject("alpha", "beta", false);
		assertTrue(renamed.GetErrorMessage(), renamed.IsSuccess());
		assertTrue(application.listProjects().contains("beta"));
		assertFalse(application.listProjects().contains("alpha"));
		// the old name is free for a new project
		assertEquals(2, writeOwner("alpha").read.GetRowCount());

		DeleteProjectStatus deleted = application.deleteProject("beta");
		assertTrue(deleted.IsProjectDirDeleted());
		assertFalse(application.listProjects().contains("beta"));
	}

	@Test
	public void refusesWhatAnotherClientHolds() throws Exception
	{
		RemoteDatabaseClient application = (RemoteDatabaseClient) RemoteDatabaseClient.getInstance();
		assertNotNull(application.getServerAccess("Administrator", AbstractApplication.getStringMD5("")));
		// another desktop program works on the project and holds its locks
		RemoteConnections.Connection other = new RemoteConnections.Connection();
		other.open("localhost", port);
		try
		{
			assertTrue(other.send("login " + AbstractApplication.GetClientDbVersion() + "|" + AbstractApplication.GetAppVersion()
				+ "\tAdministrator\t" + AbstractApplication.getStringMD5("") + "\tother", false, null) instanceof ServerAccessData);
			assertEquals("OK", other.send("open new gamma", false, null));
			assertEquals("OK", other.send("begin prj exclusive", true, null));
			assertEquals("OK", other.send("begin update", true, null));
			assertEquals("OK", other.send("begin app exclusive", true, null));

			ProjectDatabase project = ProjectDatabase.forProject("gamma");
			project.open(false);
			assertTrue(project.isOpen());
			project.lock(false);
			assertFalse(project.isLocked());
			assertTrue(application.isUpdating("gamma"));
			application.beginAppLock(false);
			assertFalse(application.isAppLocked());
			assertFalse(application.renameProject("gamma", "delta", false).IsSuccess());
			DeleteProjectStatus deleted = application.deleteProject("gamma");
			assertFalse(deleted.IsProjectDirDeleted());
			assertNotNull(deleted.GetConnectedClientsInfo());
			assertTrue(project.close());
		}
		finally
		{
			other.close();
		}
		// the locks go with the other client's connection
		for (int i = 0; i < 100 && application.isUpdating("gamma"); i++)
			Thread.sleep(50);
		ProjectDatabase project = ProjectDatabase.forProject("gamma");
		project.open(false);
		project.lock(true);
		assertTrue(project.isLocked());
		project.unlock();
		assertTrue(project.close());
	}
}
