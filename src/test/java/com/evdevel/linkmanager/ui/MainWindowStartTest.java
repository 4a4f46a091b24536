/*
 * Each test starts from an empty temporary data folder. Before each test, the application's
 * data-folder preference is pointed at that folder, and English is set as the default locale with
 * the language loaded. After each test, every frame is disposed on the event dispatch thread, the
 * application storage is closed, and the preference is put back as it was. The test in between
 * runs the start sequence and checks the resulting main frame.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.project.ExitGuard;
import org.junit.Rule;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evdevel.linkmanager.Application;
import com.evdevel.ui.AbstractUserInterface;

import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Job 2: behind the licence, the calls LinkManager.StartApplication makes after a valid licence
 * (Application.GetInstance(), Init(args), start()) open the main window with its menus.
 */
public class MainWindowStartTest
{
    @Rule
    public ExitGuard exitGuard = new ExitGuard();

    private File dataFolder;
    private String savedFolder;
    private Preferences prefs;

    @Before
    public void setUp() throws Exception
    {
        // A new empty folder means the application starts without data left by other runs.
        dataFolder = Files.createTempDirectory("alm-ui").toFile();
        prefs = Preferences.userNodeForPackage(Application.class);
        // This is null when the key was never set; tearDown then removes the key instead of
        // writing a value back.
        savedFolder = prefs.get(Application.dataFolderKey, null);
        prefs.put(Application.dataFolderKey, dataFolder.getPath());
        Application.setDefaultLocale(java.util.Locale.ENGLISH);
        Application.InitLanguage();
    }

    @After
    public void tearDown() throws Exception
    {
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                for (Frame f : Frame.getFrames())
                    f.dispose();
            }
        });
        Application.CloseApplicationStorage();
        if (savedFolder == null)
            prefs.remove(Application.dataFolderKey);
        else
            prefs.put(Application.dataFolderKey, savedFolder);
    }

    @Test(timeout = 60000)
    public void startOpensTheMainWindowWithItsMenus() throws Exception
    {
        Application application = Application.GetInstance();
        assertTrue(application.Init(new String[0]));
        application.start();
        // the frame is shown on the event dispatch thread
        SwingUtilities.invokeAndWait(new Runnable()
        {
            // The empty task works because invokeAndWait returns only after every event queued
            // before it, including the one showing the frame, has run.
            public void run()
            {
            }
        });

        JFrame frame = AbstractUserInterface.GetFrame();
        assertNotNull("the main window is built", frame);
        assertTrue("the main window is shown", frame.isVisible());
        JMenuBar menus = frame.getJMenuBar();
        assertNotNull(menus);
        assertTrue(menus.getMenuCount() > 0);
    }
}
