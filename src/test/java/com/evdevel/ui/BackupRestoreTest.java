/*
 * Exercises project backup and restore through the application storage and the restore dialog. A
 * class-wide storage over a temporary root is opened once before the tests, and it is closed and
 * the root deleted after them. The plain tests back a project folder up and list the archive. They
 * then unzip it to a temporary restore area, restore from it over the project or under a new name,
 * and remove the temporary copy, in that order. The window tests start the main window through
 * MainWindowDriver and drive File > Restore... on the event thread. Closing the driver closes the
 * application's storage, so each window test's finally block sets the field to a fresh instance
 * over the same root.
 */
package com.evdevel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evdevel.ApplicationStorage;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.LinkManagerApplication;
import com.evdevel.linkmanager.db.schema.LinkManagerSchema;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.project.ProjectStorage;
import com.evdevel.project.ExitGuard;
import com.evdevel.project.ProjectInformation;
import com.evdevel.util.JulianDay;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;

/**
 * Job 17: a project's folder is backed up to an archive that the restore dialog lists, and the
 * archive is restored over the changed project and, under another name, as a new project; a
 * restore over the open project leaves it working on the restored files.
 */
public class BackupRestoreTest {
    /**
     * Temporary folder holding the data, backups and tmp subfolders the tests use; it is removed
     * whole in closeStorage.
     */
    private static File root;
    /**
     * Shared by every test; the window tests replace it after closing their driver.
     */
    private static LinkManagerApplication storage;

    @Rule
    public ExitGuard exitGuard = new ExitGuard();

    @BeforeClass
    public static void openStorage() throws Exception {
        root = Files.createTempDirectory("backuprestore").toFile();
        ApplicationStorage.setSchema(LinkManagerSchema.getInstance(Application.DATABASE_VERSION,
                ResourceBundle.getBundle("com.evdevel.linkmanager.Application")));
        // The storage is opened over the temporary root, so project folders, backups and the
        // restore area all live under it.
        storage = LinkManagerApplication.getInstance(root.getPath());
    }

    @AfterClass
    public static void closeStorage() {
        // The storage is closed first, then the whole temporary tree is removed.
        storage.close();
        delete(root);
    }

    /**
     * Deletes depth first, because File.delete removes a directory only once it is empty; results
     * of delete are ignored.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        // listFiles returns null for a plain file, which ends the recursion there.
        for (int i = 0; children != null && i < children.length; i++)
            delete(children[i]);
        file.delete();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void backupThenRestore() throws Exception {
        // The project's files live in root/data/<name>, where backupProject finds them by the name
        // registered on the next lines.
        File project = new File(new File(root, "data"), "My-Site");
        File notes = new File(new File(project, "notes"), "a.txt");
        notes.getParentFile().mkdirs();
        Files.write(notes.toPath(), "first".getBytes(StandardCharsets.UTF_8));
        storage.addProjectInfo(new ProjectInformation("My-Site", new JulianDay().GetJulianDay(), 5));
        File backups = new File(root, "backups1");

        assertTrue(storage.backupProject("My-Site", backups.getPath(), null, null));
        // backups1 is used by this test alone, so exactly one archive is listed.
        ArrayList archives = RestoreDialog.listArchives(storage, backups.getPath());
        assertEquals(1, archives.size());
        RestoreDialog.ArchiveEntry archive = (RestoreDialog.ArchiveEntry) archives.get(0);
        assertEquals("My-Site", archive.getProjectName());
        assertEquals(new JulianDay().GetJulianDay(), archive.getBackupDate());

        // The file is changed after the backup, so reading "first" again proves the restore
        // overwrote it.
        Files.write(notes.toPath(), "changed".getBytes(StandardCharsets.UTF_8));
        assertTrue(storage.unzipArchive(archive.getFileName(), backups.getPath(), "My-Site", 0));
        assertTrue(storage.restoreProject("My-Site", "My-Site", 0));
        storage.removeTempProject("My-Site", 0);
        assertEquals("first", read(notes));

        // a second restore, under a new name, adds the project
        assertTrue(storage.unzipArchive(archive.getFileName(), backups.getPath(), "My-Site", 0));
        // The same temporary copy restored under "Copy" lands in root/data/Copy and is added to
        // the project names.
        assertTrue(storage.restoreProject("My-Site", "Copy", 0));
        storage.removeTempProject("My-Site", 0);
        assertEquals("first", read(new File(new File(new File(new File(root, "data"), "Copy"), "notes"), "a.txt")));
        assertTrue(storage.getProjectNames(true).contains("Copy"));
        assertFalse(new File(new File(new File(root, "tmp"), "restore"), "My-Site").exists());
    }

    /** A trial licence restores a project only while its updates span no more than the trial's days. */
    @Test
    public void trialRestoresOnlyShortHistories() throws Exception {
        File backups = new File(root, "backups2");
        // The check is taken on both sides of the limit: 3 rows pass, and one row more than the
        // trial's days fails.
        assertTrue(restoreWithUpdateDays("Short", 3, backups));
        assertFalse(restoreWithUpdateDays("Long", com.evdevel.linkmanager.Edition.TRIAL_DAYS + 1, backups));
    }

    /**
     * Builds root/data/<name>/project.db with an updatehistory table of the given number of rows,
     * then backs it up and unzips it. It asks whether a trial may restore it, and the finally
     * block clears the temporary copy even when that question throws.
     */
    private boolean restoreWithUpdateDays(String name, int days, File backups) throws Exception {
        File project = new File(new File(root, "data"), name);
        project.mkdirs();
        SQLite.Database db = new SQLite.Database();
        db.open(new File(project, "project.db").getPath(), 0644);
        db.exec("create table updatehistory (date integer);", null);
        // The values are consecutive, rising by one from the base, so 3 gives three rows whose
        // values differ by at most 2.
        for (int i = 0; i < days; i++)
            db.exec("insert into updatehistory (date) values (" + (2460000 + i) + ");", null);
        // The database is closed before backupProject reads the folder.
        db.close();
        assertTrue(storage.backupProject(name, backups.getPath(), null, null));
        // The archive is found by the name buildBackupFileName gives for the project.
        assertTrue(storage.unzipArchive(BackupDialog.buildBackupFileName(name), backups.getPath(), name, 0));
        try {
            return storage.canRestoreWithTrial(name, 0);
        } finally {
            storage.removeTempProject(name, 0);
        }
    }

    /** File > Restore... of the open project's backup, Overwrite; then a project setting is changed. */
    @Test(timeout = 120000)
    public void aSettingChangedAfterARestoreOfTheOpenProjectIsKept() throws Exception {
        // The driver starts the main window over its own temporary data folder, so
        // Application.GetApplicationStorage() here is not the class field.
        MainWindowDriver driver = new MainWindowDriver();
        try {
            MainWindowDriver.newProject("Open");
            // Backing up into the application's backup folder puts the archive in the restore
            // dialog's list.
            assertTrue(Application.GetApplicationStorage().backupProject("Open",
                    Application.GetApplicationStorage().getBackupFolder(), null, null));
            final Window restore = openRestoreWithFirstBackupSelected();
            MainWindowDriver.click(MainWindowDriver.button(restore, "Restore"));
            // Overwrite answers the question the restore raises about the existing project;
            // waitForWindow returns only once the question's caller waits in it.
            MainWindowDriver.click(MainWindowDriver.button(MainWindowDriver.waitForWindow(JOptionPane.class), "Overwrite"));
            // The restore runs on a RestoreThread; the loop polls until none is alive.
            while (restoring())
                Thread.sleep(100);

            // as Project settings' OK writes the search depth
            Project.getCurrent().getDatabase().setInt("ProjectPreferences.SearchDepth", 23);
            Project.getCurrent().getDatabase().save();
            Project.getCurrent().closeProject();
            // Reopening from disk and finding 23 shows the setting went to the restored project's
            // files; the -1 default makes a missing setting fail.
            ProjectStorage reopened = ProjectStorage.getOrCreate("Open", false, null);
            assertEquals(23, reopened.getInt("ProjectPreferences.SearchDepth", -1));
            reopened.close();
        } finally {
            driver.close();
            storage = LinkManagerApplication.getInstance(root.getPath());
        }
    }

    /** Restore dialog: an archive selected for Remove stays when the question is closed, not answered. */
    @Test(timeout = 120000)
    public void anArchiveStaysWhenTheRemoveQuestionIsClosed() throws Exception {
        MainWindowDriver driver = new MainWindowDriver();
        try {
            MainWindowDriver.newProject("Kept");
            String folder = Application.GetApplicationStorage().getBackupFolder();
            assertTrue(Application.GetApplicationStorage().backupProject("Kept", folder, null, null));
            File archive = new File(folder, BackupDialog.buildBackupFileName("Kept"));
            final Window restore = openRestoreWithFirstBackupSelected();
            // Remove raises a question, which is closed through a window-closing event instead of
            // a button.
            MainWindowDriver.click(MainWindowDriver.button(restore, "Remove"));
            final Window question = MainWindowDriver.waitForWindow(JOptionPane.class);
            MainWindowDriver.edt(new Runnable() {
                public void run() {
                    question.dispatchEvent(new java.awt.event.WindowEvent(question, java.awt.event.WindowEvent.WINDOW_CLOSING));
                }
            });
            // The second gives the dialog time to act on the close, and edt(null) then flushes its
            // pending events before the archive is checked.
            Thread.sleep(1000);
            MainWindowDriver.edt(null);
            assertTrue(archive.getPath(), archive.isFile());
        } finally {
            driver.close();
            storage = LinkManagerApplication.getInstance(root.getPath());
        }
    }

    /**
     * Thread.getAllStackTraces covers the live threads, so this is true while any RestoreThread
     * still runs.
     */
    private static boolean restoring() {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t instanceof RestoreDialog.RestoreThread)
                return true;
        return false;
    }

    /** File > Restore... with the first backup of its list selected, as a click selects it. */
    private static Window openRestoreWithFirstBackupSelected() throws Exception {
        MainWindowDriver.clickMenu("Restore...");
        final Window restore = MainWindowDriver.waitForTitle("Restore project");
        MainWindowDriver.edt(new Runnable() {
            public void run() {
                JTable table = (JTable) MainWindowDriver.find(restore, JTable.class);
                table.setRowSelectionInterval(0, 0);
                // A mouse release at (5, 5) with one click follows the selection, as a real click
                // would send it, for listeners that act on the release.
                table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false));
            }
        });
        return restore;
    }
}
