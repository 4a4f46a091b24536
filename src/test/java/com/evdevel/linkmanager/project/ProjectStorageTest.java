/*
 * Opens a ProjectStorage in a fresh temporary folder after the project schema is set, then checks
 * that project.db was created, that the schema's default aliases include index.html, and that
 * saved aliases replace them and read back.
 */
package com.evdevel.linkmanager.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.schema.DatabaseSchema;
import com.evdevel.project.ProjectSettings2;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Job 3's data path: a new project's settings database is created from DatabaseSchema as the
 * program opens it (ProjectStorage.open), and what the new project wizard writes (its index
 * aliases) is read back through SqlStatements.
 */
public class ProjectStorageTest {
    private File folder;
    private ProjectStorage storage;

    @Before
    public void openNewProject() throws Exception {
        // createTempFile reserves a unique name, and deleting it to make a directory there gives
        // each test an empty folder.
        folder = File.createTempFile("project", "");
        folder.delete();
        folder.mkdirs();
        // The schema must be set before open, because the new settings database is created from
        // it.
        ProjectSettings2.setSchema(DatabaseSchema.getInstance(Application.DATABASE_VERSION,
                AbstractApplication.getResourceBundle()));
        storage = ProjectStorage.open(folder.getAbsolutePath(), null);
    }

    @After
    public void closeProject() {
        storage.close();
        // Only files directly inside the folder are deleted, before the folder itself.
        File[] files = folder.listFiles();
        for (int i = 0; files != null && i < files.length; i++)
            files[i].delete();
        folder.delete();
    }

    @Test
    public void newProjectStartsWithTheSchemasIndexAliasesAndKeepsWhatIsSaved() {
        assertTrue(new File(folder, "project.db").exists());
        assertTrue(storage.loadAliases().contains("index.html"));

        // The apostrophe checks quoting of saved values, and comparing as sets ignores order while
        // showing that the default index.html is gone.
        storage.saveAliases(new Vector(Arrays.asList(new String[] { "home.htm", "o'brien.html" })));

        assertEquals(new HashSet(Arrays.asList(new String[] { "home.htm", "o'brien.html" })),
                storage.loadAliases());
    }
}
