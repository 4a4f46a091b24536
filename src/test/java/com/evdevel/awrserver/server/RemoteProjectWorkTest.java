package com.evdevel.awrserver.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.awrserver.db.DeleteProjectStatus;
import com.evdevel.db.ProjectDatabase;
import com.evdevel.db.RemoteConnections;
import com.evdevel.db.RemoteDatabaseClient;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.LinkManager;
import com.evdevel.linkmanager.Server;
import com.evdevel.linkmanager.datagatherer.ProjectUpdateTest;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.ui.DialogCloser;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.linkmanager.ui.view.ProjectViewsTest;
import com.evdevel.linkmanager.util.UrlFileImporter;
import com.evdevel.resultset.ResultSet;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.MainWindowDriver;
import com.evdevel.util.Message;
import com.evdevel.util.ServerAccessData;

import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.JTextField;
import javax.swing.UIManager;

import localweb.LocalWeb;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 23: a server started on this machine as its console start runs it, and the desktop program,
 * pointed by its remote-database setting at it, started behind the licence on the server's data:
 * it makes projects there with the new-project wizard, opens them again, renames and deletes them
 * from the Project menu and updates one from a file; what another client holds is refused.
 */
public class RemoteProjectWorkTest
{
	private static final String[] KEYS = { AbstractApplication.dataFolderIsLocalKey, AbstractApplication.dataFolderServerKey,
		AbstractApplication.dataFolderPortKey, "LastUserName", "LastUserPassword1" };

	private static Process server;
	private static File dataDir;
	private static int port;
	private static Preferences node;
	private static String[] saved = new String[KEYS.length];
	private static MainWindowDriver program;

	/** The server's console start (Server.main) on the data folder given, as its setting. */
	public static void main(String[] args) throws Exception
	{
		Preferences.systemNodeForPackage(Server.class).put(ServerApplication.DATA_DIR_KEY, args[0]);
		Server.main(new String[0]);
	}

	@BeforeClass
	public static void start() throws Exception
	{
		dataDir = Files.createTempDirectory("almserver").toFile();
		File prefs = new File(dataDir, "prefs");
		new File(prefs, ".systemPrefs").mkdirs();
		ServerSocket probe = new ServerSocket(0);
		port = probe.getLocalPort();
		probe.close();
		FileWriter w = new FileWriter(new File(dataDir, "server.xml"));
		w.write("<CONFIG><HOST>127.0.0.1</HOST><PORT>" + port + "</PORT><LOG_FILE_LEVEL>INFO</LOG_FILE_LEVEL><PERMISSIONS/></CONFIG>");
		w.close();
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.util.prefs.systemRoot=" + prefs,
			"-Djava.util.prefs.userRoot=" + prefs, "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
			RemoteProjectWorkTest.class.getName(), dataDir.getPath()).redirectErrorStream(true)
			.redirectOutput(new File(dataDir, "console.txt")).start();
		for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(200))
		{
			try
			{
				new Socket("127.0.0.1", port).close();
				break;
			}
			catch (java.io.IOException e)
			{
				assertTrue("server not started", System.currentTimeMillis() < end);
			}
		}

		// the program's remote-database setting; the login dialog offers the last user, Administrator
		Application.GetInstance();
		// (the program's settings and the login's are one node, of com.evdevel.linkmanager)
		node = Preferences.userNodeForPackage(LinkManager.class);
		for (int i = 0; i < KEYS.length; i++)
			saved[i] = node.get(KEYS[i], null);
		AbstractApplication.SetApplicationServer("127.0.0.1", port);
		node.put("LastUserName", "Administrator");
		node.remove("LastUserPassword1");
		// the login dialog, answered as a user does: the name it offers and the empty password
		Thread login = new Thread()
		{
			public void run()
			{
				try
				{
					Window dialog = MainWindowDriver.waitForWindow(JPasswordField.class);
					JTextField name = (JTextField) MainWindowDriver.find(dialog, JTextField.class);
					for (long end = System.currentTimeMillis() + 20000; !"Administrator".equals(name.getText())
						&& System.currentTimeMillis() < end;)
						Thread.sleep(100);
					MainWindowDriver.click(MainWindowDriver.button(dialog, Message.Arg(AbstractApplication.GetResources(), "user.login.ok")));
				}
				catch (Exception e)
				{
					// the start below fails
				}
			}
		};
		login.setDaemon(true);
		login.start();
		// started behind the licence (Init, start), as MainWindowDriver does
		program = new MainWindowDriver();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		// (dialogs a failed step left open are closed meanwhile, so that the program closes)
		new DialogCloser();
		try
		{
			if (program != null)
				program.close();
		}
		finally
		{
			server.destroy();
			server.waitFor();
			for (int i = 0; node != null && i < KEYS.length; i++)
			{
				if (saved[i] == null)
					node.remove(KEYS[i]);
				else
					node.put(KEYS[i], saved[i]);
			}
		}
	}

	@Test
	public void worksOnProjectsTheServerHolds() throws Exception
	{
		assertTrue(AbstractApplication.IsRemoteDatabaseAccess());
		assertTrue(AbstractUserInterface.GetFrame().isShowing());
		assertEquals("Administrator", AbstractApplication.GetUserProfile().GetUserName());

		// the wizard's project (its page and its domain: two targets), made in the server's data folder
		MainWindowDriver.newProject("alpha");
		MainWindowDriver.newProject("beta");
		RemoteDatabaseClient application = (RemoteDatabaseClient) RemoteDatabaseClient.getInstance();
		assertTrue(application.listAllProjects(true).contains("alpha"));
		assertTrue(new File(dataDir, "data/alpha/project.db").isFile());
		// still logged in: the project list the main window reads again is no logout
		assertTrue(RemoteConnections.getConnection().isLoggedIn());

		// beta renamed from the Project menu, as a user does: the project combo lists every project
		MainWindowDriver.clickMenu(Message.Arg(AbstractApplication.GetResources(), "rename.project"));
		final Window ask = MainWindowDriver.waitForWindow(JOptionPane.class);
		MainWindowDriver.edt(new Runnable()
		{
			public void run()
			{
				((JTextField) MainWindowDriver.find(ask, JTextField.class)).setText("gamma");
			}
		});
		MainWindowDriver.click(MainWindowDriver.button(ask, UIManager.getString("OptionPane.okButtonText")));
		// (the views' settings, saved on leaving beta into its closed database, reach no other
		// project on the server, so no server error dialog keeps the rename from ending)
		waitForProject("gamma");
		JComboBox combo = (JComboBox) MainWindowDriver.find(AbstractUserInterface.GetFrame(), JComboBox.class);
		List shown = new ArrayList();
		for (int i = 0; i < combo.getItemCount(); i++)
			shown.add(combo.getItemAt(i));
		assertEquals(application.listAllProjects(true), shown);
		assertEquals("gamma", combo.getSelectedItem());

		// and deleted: it stays deleted on the server while the program opens alpha (the delete
		// loads the engine plug-ins, whose absent ones' error dialogs are closed first)
		Application.GetSearchEngineManager();
		MainWindowDriver.closeDialogs(1000);
		MainWindowDriver.clickMenu(Message.Arg(AbstractApplication.GetResources(), "delete.project"));
		MainWindowDriver.click(MainWindowDriver.button(MainWindowDriver.waitForWindow(JOptionPane.class),
			UIManager.getString("OptionPane.okButtonText")));
		waitForProject("alpha");
		assertFalse(application.listAllProjects(true).contains("gamma"));
		assertFalse(new File(dataDir, "data/gamma").exists());

		// opened again as the start opens the last project
		Project.getCurrent().openProject("alpha", false, true);
		assertEquals(2, Project.getCurrent().getProjectStorage().getTargetUrls().GetTargetIDs().size());
		// and the settings the wizard wrote
		assertTrue(Project.getCurrent().getProjectStorage().getBoolean("ProjectPreferences.GoAllTheWay", false));
		ResultSet last = new ResultSet();
		application.query("select value from GlobalPreferences where key = %Q;", last, new String[] { "LastProject" });
		assertEquals("alpha", ((String[]) last.GetRows().get(0))[0]);
	}

	/** Waits for the program to have the project open; its event thread done. */
	private static void waitForProject(String name) throws Exception
	{
		for (long end = System.currentTimeMillis() + 20000; !name.equals(Project.getCurrent().getProjectName())
			&& System.currentTimeMillis() < end;)
			Thread.sleep(100);
		MainWindowDriver.edt(null);
		assertEquals(name, Project.getCurrent().getProjectName());
	}

	/**
	 * Job 23 with job 5's update from a file and link check: the pages of the file's URLs are
	 * fetched (the local web stand-in, through the proxy setting) and stored on the server as on a
	 * local project: both domains linking to the target, the partner page's title.
	 */
	@Test(timeout = 120000)
	public void updatesAServerProjectFromAFile() throws Exception
	{
		File pages = Files.createTempDirectory("alm-web").toFile();
		new File(pages, "partner.example.org").mkdirs();
		new File(pages, "blog.example.net").mkdirs();
		Files.write(new File(pages, "partner.example.org/links.html").toPath(), ("<html><head><title>Partner links</title><meta name=\"description\" "
			+ "content=\"Our partners\"></head><body><a href=\"http://localhost/index.html\">Home</a></body></html>").getBytes());
		Files.write(new File(pages, "blog.example.net/post.html").toPath(),
			"<html><body><a href=\"http://localhost/\">Blog home</a></body></html>".getBytes());
		File list = new File(dataDir, "urls.txt");
		Files.write(list.toPath(), Arrays.asList("http://partner.example.org/links.html", "http://blog.example.net/post.html"));
		LocalWeb web = new LocalWeb(pages);
		ApplicationStorage storage = Application.GetApplicationStorage(true);
		storage.putBoolean("UseProxy", true);
		storage.putString("ProxyServer", "127.0.0.1");
		storage.putString("ProxyPort", String.valueOf(web.start(0)));
		storage.resetProxy();
		try
		{
			MainWindowDriver.newProject("epsilon");
			Project project = Project.getCurrent();
			// as UpdateStepPanel finishes with "update from file" and "check links" selected
			Vector files = new Vector();
			files.add(list.getPath());
			project.collectLinks(new Vector(UrlFileImporter.loadUrlsFromFiles(files)), true);
			Project.applyUpdateSettings(project, false, true, false, false, false, false, new Vector());
			assertEquals("[blog.example.net 2 , partner.example.org 2 Partner links]", ProjectUpdateTest.rows(project,
				"select d.Domain, l.ReciprocalStatus, r.Title from GatheredReferrerDomain d, GatheredReferrerURL u, ReferrerURL r,"
					+ " ReciprocalLink l where u.DomainID = d.ID and r.URLID = u.ID and l.ReferrerDomainID = d.ID order by d.Domain", 2));
			// and shown as on a local project, its site chosen in the target trees rather than the
			// page the project was made for: the Backlinks tab (report 2) lists both referrer
			// sites, the Link texts tab (report 5) both link texts
			project.allocateTargetUrls(1);
			project.setTargetUrl(null, "localhost", 0);
			assertEquals(2, rowsShown(project, 2, null, "MainReportTreeTableModel", 2));
			assertEquals(2, rowsShown(project, 5, null, "LinkTextTableModel", 2));
			// and in its overview, a row for each link text
			assertEquals(2, rowsShown(project, 5, "/table2.png", "LinkTextOverviewView", 2));
		}
		finally
		{
			web.stop();
		}
	}

	/**
	 * Selects the main window's report tab and there the view of that button (null: the shown
	 * one); the rows of the view's table of that model, once it shows that many (30 s), or -1.
	 */
	private static int rowsShown(final Project project, final int report, final String view, final String model, int rows) throws Exception
	{
		MainWindowDriver.edt(new Runnable()
		{
			public void run()
			{
				((UserInterface) project.getUserInterface()).SetSelectedReportIndex(report);
				if (view != null)
					((JToggleButton) ProjectViewsTest.find(AbstractUserInterface.GetFrame(), JToggleButton.class, view)).doClick();
			}
		});
		final int[] shown = new int[1];
		for (long end = System.currentTimeMillis() + 30000; shown[0] != rows && System.currentTimeMillis() < end; Thread.sleep(200))
			MainWindowDriver.edt(new Runnable()
			{
				public void run()
				{
					JTable table = (JTable) ProjectViewsTest.find(AbstractUserInterface.GetFrame(), JTable.class, model);
					shown[0] = table == null ? -1 : table.getRowCount();
				}
			});
		return shown[0];
	}

	@Test
	public void refusesWhatAnotherClientHolds() throws Exception
	{
		RemoteDatabaseClient application = (RemoteDatabaseClient) RemoteDatabaseClient.getInstance();
		// another desktop program works on the project and holds its locks
		RemoteConnections.Connection other = new RemoteConnections.Connection();
		other.open("127.0.0.1", port);
		try
		{
			assertTrue(other.send("login " + AbstractApplication.GetClientDbVersion() + "|" + AbstractApplication.GetAppVersion()
				+ "\tAdministrator\t" + AbstractApplication.getStringMD5("") + "\tother", false, null) instanceof ServerAccessData);
			assertEquals("OK", other.send("open new delta", false, null));
			assertEquals("OK", other.send("begin prj exclusive", true, null));
			assertEquals("OK", other.send("begin update", true, null));
			assertEquals("OK", other.send("begin app exclusive", true, null));

			ProjectDatabase project = ProjectDatabase.forProject("delta");
			project.open(false);
			assertTrue(project.isOpen());
			project.lock(false);
			assertFalse(project.isLocked());
			assertTrue(application.isUpdating("delta"));
			application.beginAppLock(false);
			assertFalse(application.isAppLocked());
			assertFalse(application.renameProject("delta", "epsilon", false).IsSuccess());
			DeleteProjectStatus deleted = application.deleteProject("delta");
			assertFalse(deleted.IsProjectDirDeleted());
			assertNotNull(deleted.GetConnectedClientsInfo());
			assertTrue(project.close());
		}
		finally
		{
			other.close();
		}
		// the locks go with the other client's connection
		for (int i = 0; i < 100 && application.isUpdating("delta"); i++)
			Thread.sleep(50);
		ProjectDatabase project = ProjectDatabase.forProject("delta");
		project.open(false);
		project.lock(true);
		assertTrue(project.isLocked());
		project.unlock();
		assertTrue(project.close());
	}
}
