/*
 * Starts the application without a user interface on a temporary data folder, creates a project
 * and adds a bookmark with one setting and a page index. A separate BookmarkStore then reads the
 * bookmark back, to check that its name, page index and setting survived the trip through the
 * project database. setUp redirects the user preference for the data folder and starts a daemon
 * thread that disposes visible dialogs. tearDown stops that thread, closes the project and the
 * application storage, and restores the preference.
 */
package com.evdevel.bookmarks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.project.ExitGuard;
import com.evdevel.ui.MainWindowDriver;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.JDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Job 20 behind the licence: a bookmark added to the project's store is written to the project
 * database with its settings, and a new store of the project reads it back.
 */
public class BookmarksTest
{
    /** An exit of the application fails the test instead of ending the test JVM. */
    @Rule
    public ExitGuard exitGuard = new ExitGuard();

    private File dataFolder;
    private String savedFolder;
    private Preferences prefs;
    private Thread dialogCloser;

    @Before
    public void setUp() throws Exception
    {
        dataFolder = Files.createTempDirectory("alm-bm").toFile();
        prefs = Preferences.userNodeForPackage(Application.class);
        // Null when the key was unset, so tearDown removes the key instead of writing back an old
        // path.
        savedFolder = prefs.get(Application.dataFolderKey, null);
        prefs.put(Application.dataFolderKey, dataFolder.getPath());
        // the question whether to update the new project now is answered by closing it
        dialogCloser = new Thread()
        {
            public void run()
            {
                while (!isInterrupted())
                {
                    for (Window w : Window.getWindows())
                        if (w instanceof JDialog && w.isVisible() && MainWindowDriver.dialogCallersWait())
                            w.dispose();
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                        // An interrupt during sleep clears the interrupted flag, so the loop test
                        // would not see it; returning here is what ends the thread.
                        return;
                    }
                }
            }
        };
        // As a daemon, the thread cannot keep the JVM running if it is never interrupted.
        dialogCloser.setDaemon(true);
        dialogCloser.start();
    }

    @After
    public void tearDown() throws Exception
    {
        dialogCloser.interrupt();
        // The current project is closed before the application storage it was opened from.
        if (Project.getCurrent() != null)
            Project.getCurrent().closeProject();
        Application.CloseApplicationStorage();
        if (savedFolder == null)
            prefs.remove(Application.dataFolderKey);
        else
            prefs.put(Application.dataFolderKey, savedFolder);
    }

    @Test(timeout = 30000)
    public void aSavedBookmarkIsReadBackWithItsSettings() throws Exception
    {
        assertTrue(Application.GetInstance().Init(new String[] { Application.noUIArg }));
        Application.GetApplicationStorage(true);
        // The new project becomes Project.getCurrent(), which the next line reads.
        Application.SetNewProject("marks", "localhost/index.html", new Vector(), 0, false, false);
        Project project = Project.getCurrent();

        Hashtable settings = new Hashtable();
        settings.put("sort.column", "3");
        project.getBookmarks().addBookmark(new Bookmark("top links", settings, 2));

        // A new store is built instead of reusing project.getBookmarks(), so the values come back
        // from the database and not from the in-memory store.
        Vector read = new BookmarkStore(project).getBookmarks();
        assertEquals(1, read.size());
        Bookmark bookmark = (Bookmark) read.get(0);
        assertEquals("top links", bookmark.getName());
        assertEquals(2, bookmark.getPageIndex());
        assertEquals("3", bookmark.getSettings().get("sort.column"));
    }
}
