package com.evdevel.linkmanager.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.SqlStatements;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.project.DatabaseReader;
import com.evdevel.project.ExitGuard;
import com.evdevel.resultset.ResultSet;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Job 16 behind the licence: an Arelis export (a CSV file whose header names its columns, quoted
 * fields may hold commas), chosen in the import's file dialog and added from its selection dialog,
 * stores each partner's domain as a referrer and the partner's contact e-mail for that domain.
 */
public class ArelisImportTest
{
    @Rule
    public ExitGuard exitGuard = new ExitGuard();

    private File dataFolder;
    private String savedFolder;
    private Preferences prefs;
    private Thread dialogHandler;

    @Before
    public void setUp() throws Exception
    {
        dataFolder = Files.createTempDirectory("alm-arelis").toFile();
        prefs = Preferences.userNodeForPackage(Application.class);
        savedFolder = prefs.get(Application.dataFolderKey, null);
        prefs.put(Application.dataFolderKey, dataFolder.getPath());
        Application.setDefaultLocale(java.util.Locale.ENGLISH);
        Application.InitLanguage();
    }

    @After
    public void tearDown() throws Exception
    {
        if (dialogHandler != null)
            dialogHandler.interrupt();
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                for (Window w : Window.getWindows())
                    w.dispose();
            }
        });
        Application.CloseApplicationStorage();
        if (savedFolder == null)
            prefs.remove(Application.dataFolderKey);
        else
            prefs.put(Application.dataFolderKey, savedFolder);
    }

    @Test(timeout = 30000)
    public void thePartnersOfTheFileBecomeReferrersWithTheirContacts() throws Exception
    {
        assertTrue(Application.GetInstance().Init(new String[] { Application.noUIArg }));
        Application.GetApplicationStorage(true);
        final Project project = Project.getOrCreate("Arelis test");
        project.openProject("Arelis test", false, true);
        // the explanation shown before the first import was closed with "don't show again"
        Application.GetStorage().setBoolean("showArelisWarn", false);

        final File export = new File(dataFolder, "arelis-partners.csv");
        InputStream in = getClass().getResourceAsStream("arelis-partners.csv");
        Files.copy(in, export.toPath());
        in.close();

        // the user picks the file, then adds the listed partners
        dialogHandler = new Thread()
        {
            public void run()
            {
                while (!isInterrupted())
                {
                    try
                    {
                        SwingUtilities.invokeAndWait(new Runnable()
                        {
                            public void run()
                            {
                                for (Window w : Window.getWindows())
                                {
                                    if (!(w instanceof JDialog) || !w.isVisible())
                                        continue;
                                    JFileChooser chooser = (JFileChooser) find(w, JFileChooser.class, null);
                                    if (chooser != null)
                                    {
                                        chooser.setSelectedFile(export);
                                        chooser.approveSelection();
                                    }
                                    else if (w instanceof ArelisImport.SelectDialog)
                                        ((AbstractButton) find(w, AbstractButton.class, UserInterface.getString("add.as.referrers"))).doClick();
                                }
                            }
                        });
                        Thread.sleep(100);
                    }
                    catch (Exception e)
                    {
                        return;
                    }
                }
            }
        };
        dialogHandler.setDaemon(true);
        dialogHandler.start();
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                new ArelisImport(project);
            }
        });

        final List domains = new ArrayList();
        final List contacts = new ArrayList();
        project.executeReader(new DatabaseReader()
        {
            @Override
            public void read() throws SQLite.Exception
            {
                ResultSet rs = new ResultSet();
                query(SqlStatements.selectReferrerDomains(true, true), rs);
                for (Object row : rs.GetRows())
                    domains.add(((String[]) row)[0]);
                rs = new ResultSet();
                query("select Email from ContactAddressBook", rs);
                for (Object row : rs.GetRows())
                    contacts.add(((String[]) row)[0]);
            }

            @Override
            public String getReaderName()
            {
                return "ArelisTestReader";
            }
        });
        assertTrue(domains.toString(), domains.contains("links.golf-example.org"));
        assertTrue(domains.toString(), domains.contains("blog.example.net"));
        // the second partner has no e-mail: one contact
        assertEquals(1, contacts.size());
        assertEquals("ann@golf-example.org", contacts.get(0));
    }

    private static Component find(Container parent, Class type, String text)
    {
        for (Component c : parent.getComponents())
        {
            if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText())))
                return c;
            if (c instanceof Container)
            {
                Component found = find((Container) c, type, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
