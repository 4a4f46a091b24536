/*
 * Drives the Arelis import dialogs as a user would and checks what ends up in the project
 * database. setUp only points the data folder preference at a temporary folder and fixes English.
 * Each test initialises the application without a UI, opens a project, turns the "showArelisWarn"
 * flag off, writes or copies a CSV export and calls importFile. importFile starts a daemon thread
 * that, every 100 ms on the event thread, picks the export in any file chooser dialog and presses
 * the add button of the selection dialog, optionally unticking its first row. It then constructs
 * ArelisImport on the event thread. stored reads the first column of a query through a
 * DatabaseReader, so the tests can compare referrer domains and contact e-mails.
 */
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
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTable;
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
    /**
     * The thread started by importFile; it stays null in a test that fails before the import, so
     * tearDown checks it before interrupting.
     */
    private Thread dialogHandler;
    /** The user unticks the first row of the selection dialog before adding. */
    private boolean untickFirstRow;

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
        // Every window is disposed on the event thread, so dialogs left open by a failing test do
        // not stay behind.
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

        File export = new File(dataFolder, "arelis-partners.csv");
        // The export is read as a resource relative to this class's package and copied into the
        // data folder, because the file chooser is given a File.
        InputStream in = getClass().getResourceAsStream("arelis-partners.csv");
        Files.copy(in, export.toPath());
        in.close();

        importFile(project, export);
        List domains = stored(project, SqlStatements.selectReferrerDomains(true, true));
        // Contacts are read as the Email column of the ContactAddressBook table.
        List contacts = stored(project, "select Email from ContactAddressBook");
        assertTrue(domains.toString(), domains.contains("links.golf-example.org"));
        assertTrue(domains.toString(), domains.contains("blog.example.net"));
        // the second partner has no e-mail: one contact
        assertEquals(1, contacts.size());
        assertEquals("ann@golf-example.org", contacts.get(0));
    }

    /**
     * A row without a URL (its last field the e-mail) is dropped, not read again from the tail of
     * its e-mail.
     */
    @Test(timeout = 30000)
    public void aRowWithoutAUrlIsDropped() throws Exception
    {
        assertTrue(Application.GetInstance().Init(new String[] { Application.noUIArg }));
        Application.GetApplicationStorage(true);
        Project project = Project.getOrCreate("Arelis test");
        project.openProject("Arelis test", false, true);
        Application.GetStorage().setBoolean("showArelisWarn", false);
        File export = new File(dataFolder, "arelis-nourl.csv");
        // The export holds a header row, a complete partner row, and a row of only two fields,
        // name and e-mail.
        Files.write(export.toPath(), java.util.Arrays.asList("Contact Name,Contact Email,URL,Links Page Category",
                "Dan Partner,dan@partner.example.com,http://partner.example.com/links.html,Partners",
                "Carl NoUrl,carl@nowhere.example.com"));

        importFile(project, export);
        // Only the complete row's domain: the list's string form holds exactly one element.
        assertEquals("[partner.example.com]", stored(project, SqlStatements.selectReferrerDomains(true, true)).toString());
    }

    /** A row the user unticks adds no contact, though its domain comes in with another row. */
    @Test(timeout = 30000)
    public void anUntickedRowAddsNoContact() throws Exception
    {
        assertTrue(Application.GetInstance().Init(new String[] { Application.noUIArg }));
        Application.GetApplicationStorage(true);
        Project project = Project.getOrCreate("Arelis test");
        project.openProject("Arelis test", false, true);
        Application.GetStorage().setBoolean("showArelisWarn", false);
        File export = new File(dataFolder, "arelis-unticked.csv");
        // Two rows with the same domain but different pages and different e-mails.
        Files.write(export.toPath(), java.util.Arrays.asList("Contact Name,Contact Email,URL,Links Page Category",
                "Ann Lee,ann@golf-example.org,http://links.golf-example.org/partners.html,Partners",
                "Eve Friend,eve@golf-example.org,http://links.golf-example.org/friends.html,Partners"));

        // the rows are listed by URL: the friends page comes first
        untickFirstRow = true;
        importFile(project, export);
        // The domain still comes in through the ticked row, and is stored once.
        assertEquals("[links.golf-example.org]", stored(project, SqlStatements.selectReferrerDomains(true, true)).toString());
        // Only the ticked row's e-mail becomes a contact.
        assertEquals("[ann@golf-example.org]", stored(project, "select Email from ContactAddressBook").toString());
    }

    /** The user picks the file in the import's file dialog, then adds the listed partners. */
    private void importFile(final Project project, final File export) throws Exception
    {
        // Answers the dialogs that the import opens, until it is interrupted or an exception ends
        // it.
        dialogHandler = new Thread()
        {
            public void run()
            {
                while (!isInterrupted())
                {
                    try
                    {
                        // Each pass runs on the event thread through invokeAndWait, so Swing
                        // components are only touched there, and the thread waits for the pass to
                        // finish before it sleeps.
                        SwingUtilities.invokeAndWait(new Runnable()
                        {
                            public void run()
                            {
                                for (Window w : Window.getWindows())
                                {
                                    if (!(w instanceof JDialog) || !w.isVisible())
                                        continue;
                                    // A dialog holding a file chooser gets the export selected and
                                    // approved, as if the user had confirmed the choice.
                                    JFileChooser chooser = (JFileChooser) find(w, JFileChooser.class, null);
                                    if (chooser != null)
                                    {
                                        chooser.setSelectedFile(export);
                                        chooser.approveSelection();
                                    }
                                    else if (w instanceof ArelisImport.SelectDialog)
                                    {
                                        // The first row is unticked only once: the flag is cleared
                                        // after the click, so a later pass over the same dialog
                                        // only presses add.
                                        if (untickFirstRow)
                                        {
                                            JTable table = (JTable) find(w, JTable.class, null);
                                            // The click lands in the middle of cell (0, 0), the
                                            // first column of the first row; for a row 20 pixels
                                            // high starting at y 0, that is y 10.
                                            Rectangle cell = table.getCellRect(0, 0, true);
                                            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
                                                    0, cell.x + cell.width / 2, cell.y + cell.height / 2, 1, false));
                                            untickFirstRow = false;
                                        }
                                        ((AbstractButton) find(w, AbstractButton.class, UserInterface.getString("add.as.referrers"))).doClick();
                                    }
                                }
                            }
                        });
                        Thread.sleep(100);
                    }
                    catch (Exception e)
                    {
                        // Any exception ends the thread, including an interrupt during
                        // invokeAndWait or sleep; this is how tearDown's interrupt stops it.
                        return;
                    }
                }
            }
        };
        // As a daemon the handler does not keep the JVM running if it is never interrupted.
        dialogHandler.setDaemon(true);
        dialogHandler.start();
        // ArelisImport is constructed on the event thread; invokeAndWait returns only once the
        // constructor has returned.
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                new ArelisImport(project);
            }
        });
    }

    /** The first column of the rows that the query reads from the project's database. */
    private static List stored(Project project, final String sql)
    {
        // The values that the reader below collects and that stored returns.
        final List values = new ArrayList();
        project.executeReader(new DatabaseReader()
        {
            @Override
            public void read() throws SQLite.Exception
            {
                ResultSet rs = new ResultSet();
                query(sql, rs);
                // Each row is a String array and only its first field is kept, so a query must
                // select the wanted column first.
                for (Object row : rs.GetRows())
                    values.add(((String[]) row)[0]);
            }

            @Override
            public String getReaderName()
            {
                return "ArelisTestReader";
            }
        });
        return values;
    }

    /**
     * Depth-first search of the component tree; returns the first component of the given type,
     * checking a container itself before its children.
     */
    private static Component find(Container parent, Class type, String text)
    {
        for (Component c : parent.getComponents())
        {
            // When text is given, a match is cast to AbstractButton to compare its text, so text
            // fits only button types; a null text matches by type alone.
            if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText())))
                return c;
            if (c instanceof Container)
            {
                Component found = find((Container) c, type, text);
                if (found != null)
                    return found;
            }
        }
        // No component below this container matched.
        return null;
    }
}
