package com.evdevel.projectimportexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.Keyword;
import com.evdevel.linkmanager.db.SqlStatements;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.project.DatabaseReader;
import com.evdevel.project.EmailContact;
import com.evdevel.project.ExitGuard;
import com.evdevel.resultset.ResultSet;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.MainWindowDriver;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Job 16: a project exported by XmlProjectExporter and read back by XMLImport becomes a new
 * project with the same target domain, target page, keyword, search engine and client e-mails.
 */
public class XmlExportImportTest
{
    /** An exit of the application fails the test instead of ending the test JVM. */
    @Rule
    public ExitGuard exitGuard = new ExitGuard();

    private File dataFolder;
    private String savedFolder;
    private Preferences prefs;
    private Thread dialogCloser;
    /** what the next file chooser picks */
    private volatile File chosen;
    private Thread.UncaughtExceptionHandler savedHandler = Thread.getDefaultUncaughtExceptionHandler();

    @Before
    public void setUp() throws Exception
    {
        dataFolder = Files.createTempDirectory("alm-xml").toFile();
        prefs = Preferences.userNodeForPackage(Application.class);
        savedFolder = prefs.get(Application.dataFolderKey, null);
        prefs.put(Application.dataFolderKey, dataFolder.getPath());
        // a file chooser picks the chosen file; any other dialog is closed
        dialogCloser = new Thread()
        {
            public void run()
            {
                while (!isInterrupted())
                {
                    for (Window w : Window.getWindows())
                        if (w instanceof JDialog && w.isVisible() && MainWindowDriver.dialogCallersWait())
                        {
                            final JFileChooser chooser = findChooser(w);
                            if (chooser == null)
                                w.dispose();
                            else
                                SwingUtilities.invokeLater(new Runnable()
                                {
                                    public void run()
                                    {
                                        if (chooser.isMultiSelectionEnabled())
                                            chooser.setSelectedFiles(new File[] { chosen });
                                        else
                                            chooser.setSelectedFile(chosen);
                                        chooser.approveSelection();
                                    }
                                });
                        }
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                        return;
                    }
                }
            }
        };
        dialogCloser.setDaemon(true);
        dialogCloser.start();
    }

    private static JFileChooser findChooser(Container c)
    {
        for (Component child : c.getComponents())
        {
            if (child instanceof JFileChooser)
                return (JFileChooser) child;
            if (child instanceof Container)
            {
                JFileChooser found = findChooser((Container) child);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    @After
    public void tearDown() throws Exception
    {
        dialogCloser.interrupt();
        Thread.setDefaultUncaughtExceptionHandler(savedHandler);
        if (Project.getCurrent() != null)
            Project.getCurrent().closeProject();
        Application.CloseApplicationStorage();
        if (savedFolder == null)
            prefs.remove(Application.dataFolderKey);
        else
            prefs.put(Application.dataFolderKey, savedFolder);
    }

    @Test(timeout = 60000)
    public void anExportedProjectIsImportedAsANewProject() throws Exception
    {
        // the main window behind the licence, as the import menu item finds it
        assertTrue(Application.GetInstance().Init(new String[0]));
        Application.GetInstance().start();
        Vector engines = new Vector();
        engines.add(String.valueOf("Google".hashCode()));
        Application.SetNewProject("first", "localhost/index.html", engines, 0, false, false);
        Project project = Project.getCurrent();
        Vector keywords = new Vector();
        keywords.add(new Keyword("blue widgets", Color.RED, (byte) 0));
        project.getStorage().saveKeywords(keywords);
        ArrayList clients = new ArrayList();
        clients.add(new EmailContact("Ann", "ann@example.com"));
        project.getClients().setClientEmails(clients);

        File exportDir = new File(dataFolder, "export");
        exportDir.mkdirs();
        chosen = exportDir;
        new XmlProjectExporter(project, null).exportProject();
        File exported = new File(exportDir, "first.xml");
        assertTrue(exported.exists());

        // imported under another name, as a project of that name already exists
        String xml = new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8);
        Files.write(exported.toPath(), xml.replace("<name>first</name>", "<name>second</name>").getBytes(StandardCharsets.UTF_8));
        chosen = exported;
        final List errors = new ArrayList();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {
            public void uncaughtException(Thread t, Throwable e)
            {
                errors.add(e);
            }
        });
        new XMLImport(project, null).chooseAndImportFiles();

        // the import runs in the background and opens the new project when it is saved; while it
        // loads (busy), the file and name are the new project's but the data read is still the old one's
        File database = new File(dataFolder, "data" + File.separator + "second" + File.separator + "project.db");
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && !(database.exists() && "second".equals(Project.getCurrent().getProjectName())
                && !Project.getCurrent().isBusy()
                && Project.getCurrent().getStorage().getKeywords().size() > 0
                && !"[]".equals(stored(Project.getCurrent(), SqlStatements.selectProjectSearchEngines()))))
            Thread.sleep(100);
        Project imported = Project.getCurrent();
        assertEquals("second", imported.getProjectName());
        // the engines of the file, stored as a new project stores them, and no links made of them
        assertEquals(engines.toString(), stored(imported, SqlStatements.selectProjectSearchEngines()));
        assertEquals("[0]", stored(imported, "select count(*) from GatheredReferrerURL"));
        assertEquals("[]", errors.toString());
        assertEquals("blue widgets", ((Keyword) imported.getStorage().getKeywords().get(0)).GetKeyword());
        assertTrue(imported.getStorage().getTargetDomains().GetDomainNames().contains("localhost"));
        // the domain's root and index.html
        assertEquals(2, imported.getStorage().getTargetUrls().GetSecondaryKeys(
                imported.getStorage().getTargetDomains().GetValueByDomainName("localhost").GetID()).size());
        // the client e-mails come back as client e-mails, not as proxy ids
        ArrayList importedClients = new ArrayList(imported.getProjects());
        assertEquals(1, importedClients.size());
        assertEquals("ann@example.com", ((EmailContact) importedClients.get(0)).getEmail());
        assertTrue(imported.getSelectedProxyIds().isEmpty());
        // the main window's targets tree shows the imported target, not "The project has no targets."
        final Object[] firstRow = new Object[1];
        for (end = System.currentTimeMillis() + 10000; !"localhost".equals(firstRow[0]) && System.currentTimeMillis() < end; Thread.sleep(100))
            MainWindowDriver.edt(new Runnable()
            {
                public void run()
                {
                    JTree tree = (JTree) MainWindowDriver.find(AbstractUserInterface.GetFrame(), JTree.class);
                    firstRow[0] = tree.getRowCount() > 0 ? String.valueOf(tree.getPathForRow(0).getLastPathComponent()) : null;
                }
            });
        assertEquals("localhost", firstRow[0]);
    }

    /** The first column of the rows that the query reads from the project's database. */
    private static String stored(Project project, final String sql)
    {
        final List values = new ArrayList();
        project.executeReader(new DatabaseReader()
        {
            @Override
            public void read() throws SQLite.Exception
            {
                ResultSet rs = new ResultSet();
                query(sql, rs);
                for (Object row : rs.GetRows())
                    values.add(((String[]) row)[0]);
            }

            @Override
            public String getReaderName()
            {
                return "XmlImportTestReader";
            }
        });
        return values.toString();
    }
}
