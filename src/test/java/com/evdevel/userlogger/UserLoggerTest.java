/*
 * The Application's data-folder preference is pointed at a fresh temp directory with English as
 * the language, and the old preference is restored or removed afterwards. The tests work on
 * ApplicationStorage as the dialogs would: they log events and read them back, save an access
 * group and a profile and log in by password hash, and switch users to see whose settings apply. A
 * last test renders the access-right names in AccessGroupManager.
 */
package com.evdevel.userlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.linkmanager.Application;
import com.evdevel.project.ExitGuard;
import com.evdevel.ui.MainWindowDriver;
import com.evdevel.ui.profiles.AccessGroupManager;
import com.evdevel.util.AccessGroup;
import com.evdevel.util.ServerAccessData;
import com.evdevel.util.UserProfile;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Job 19: user events logged through UserLogger are read back for the logger dialog, and a user
 * profile saved with its access group logs in with its password only and, logged in as from the
 * Profile menu, becomes the current user with the common settings and their own. The access group
 * manager names the rights.
 */
public class UserLoggerTest
{
    @Rule
    public ExitGuard exitGuard = new ExitGuard();

    private File dataFolder;
    private String savedFolder;
    private Preferences prefs;

    @Before
    public void setUp() throws Exception
    {
        dataFolder = Files.createTempDirectory("alm-userlog").toFile();
        prefs = Preferences.userNodeForPackage(Application.class);
        // The user's own folder setting is kept so that tearDown can put it back, or remove the
        // key if there was none.
        savedFolder = prefs.get(Application.dataFolderKey, null);
        prefs.put(Application.dataFolderKey, dataFolder.getPath());
        // The locale is set before InitLanguage so that bundle texts such as "Add profiles" come
        // out in English.
        Application.setDefaultLocale(java.util.Locale.ENGLISH);
        Application.InitLanguage();
        Application.GetInstance().Init(new String[0]);
    }

    @After
    public void tearDown()
    {
        // Storage is closed before the preference that locates it is restored.
        Application.CloseApplicationStorage();
        if (savedFolder == null)
            prefs.remove(Application.dataFolderKey);
        else
            prefs.put(Application.dataFolderKey, savedFolder);
    }

    @Test(timeout = 60000)
    public void loggedEventsAreReadBackByProjectAndQuery() throws Exception
    {
        assertNotNull(Application.GetApplicationStorage(true));
        UserLogger logger = UserLogger.getNamedInstance("Site A");
        logger.setEventCode(12);
        logger.log(0, "update started");
        logger.log(2, 3, "proxy refused");
        UserLogger.getNamedInstance("Site B").log(1, 12, "other project");
        // with a user interface the events are stored in the background
        long end = System.currentTimeMillis() + 20000;
        // Events are stored in the background, so this polls for all three, for up to 20 s.
        while (System.currentTimeMillis() < end && Application.GetApplicationStorage().getAllLoggerEvents().size() < 3)
            Thread.sleep(50);

        // as the logger dialog reads them
        ArrayList siteA = logger.readLogEntries("Site A");
        assertEquals(2, siteA.size());
        // Asking for level 2 finds only "proxy refused", the one event logged at that level, even
        // across both projects.
        ArrayList errors = logger.queryLogEntries(new ArrayList(), 2, 0, 0, 0, null, -1);
        assertEquals(1, errors.size());
        LogEvent error = (LogEvent) errors.get(0);
        assertEquals("Site A", error.projectName);
        // The second argument of log(2, 3, ...) comes back as sourceIndex.
        assertEquals(3, error.sourceIndex);
        assertEquals("proxy refused", error.description);
        assertEquals(3, Application.GetApplicationStorage().getAllLoggerEvents().size());
        assertEquals(1, Application.GetApplicationStorage().getLoggerEvents(1).size());
    }

    @Test(timeout = 60000)
    public void aSavedProfileLogsInWithItsPasswordOnly() throws Exception
    {
        ApplicationStorage storage = Application.GetApplicationStorage(true);
        HashSet rights = new HashSet();
        rights.add(Integer.valueOf(1));
        Vector groups = new Vector();
        // The group's id is not known before saving, so the saved copy is found again by name
        // below.
        groups.add(new AccessGroup("Editors", rights, -1));
        assertEquals(true, storage.saveAccessGroups(groups));
        AccessGroup editors = null;
        AccessGroup[] all = storage.fetchAllAccessGroups();
        for (int i = 0; i < all.length; i++)
            if ("Editors".equals(all[i].GetName()))
                editors = all[i];
        assertNotNull(editors);

        // as EditProfile builds a new profile and ProfileManager saves it
        Vector profiles = new Vector();
        // The password is held as the MD5 string of "secret"; Login is given the same hash, not
        // the plain text.
        profiles.add(new UserProfile(-2, "jane", AbstractApplication.getStringMD5("secret"), editors.GetId()));
        assertEquals(true, storage.SaveUserProfiles(profiles));

        // as UserLogin checks it
        ServerAccessData data = storage.Login("jane", AbstractApplication.getStringMD5("secret"));
        assertNotNull(data);
        assertEquals("jane", data.GetUserProfile().GetUserName());
        assertEquals(editors.GetId(), data.GetAccessGroup().GetId());
        // Any other hash gives null, not an error.
        assertNull(storage.Login("jane", AbstractApplication.getStringMD5("wrong")));

        // Profile > login as jane, her password confirmed: what LoginNewUser calls
        UserProfile[] users = storage.getUserProfiles();
        for (int i = 0; i < users.length; i++)
            if ("jane".equals(users[i].GetUserName()))
                assertTrue(storage.loadUserProfile(users[i]));
        // After loadUserProfile, the application reports jane and her group as current.
        assertEquals("jane", AbstractApplication.GetUserProfile().GetUserName());
        assertEquals(editors.GetId(), AbstractApplication.GetUserAccessGroup().GetId());
    }

    @Test(timeout = 60000)
    public void aUserGetsTheCommonSettingsThenTheirOwn() throws Exception
    {
        ApplicationStorage storage = Application.GetApplicationStorage(true);
        // the Administrator's settings are the common ones (userId -1)
        storage.putString("LoggerDestEmail", "all@example.com");
        Vector profiles = new Vector();
        // Both users get the MD5 of an empty password and group 1.
        profiles.add(new UserProfile(-2, "alice", AbstractApplication.getStringMD5(""), 1));
        profiles.add(new UserProfile(-2, "bob", AbstractApplication.getStringMD5(""), 1));
        assertEquals(true, storage.SaveUserProfiles(profiles));
        UserProfile[] users = storage.getUserProfiles();
        String[] names = { "alice", "bob", "alice" };
        String[] shown = { "all@example.com", "all@example.com", "alice@example.com" };
        // Profile > login as each in turn, as LoginNewUser saves and switches
        for (int n = 0; n < names.length; n++)
            for (int i = 0; i < users.length; i++)
                if (names[n].equals(users[i].GetUserName()))
                {
                    // Saving before each switch stores the previous user's value under that user,
                    // which the third round reads back.
                    storage.save();
                    assertTrue(storage.loadUserProfile(users[i]));
                    // The user's name is the assertion message, so a failure shows which round
                    // broke.
                    assertEquals(names[n], shown[n], storage.getString("LoggerDestEmail", ""));
                    storage.putString("LoggerDestEmail", names[n] + "@example.com");
                }
    }

    @Test(timeout = 60000)
    public void theAccessGroupManagerNamesTheRights() throws Exception
    {
        assertNotNull(Application.GetApplicationStorage(true));
        // what the Access Groups menu item opens behind its edition check, for the Admin group
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                new AccessGroupManager();
            }
        });
        final JList rights = (JList) MainWindowDriver.find(MainWindowDriver.waitForWindow(AccessGroupManager.class), JList.class);
        // The names array has one slot per access right; a slot is still null if the list shows
        // fewer rows than that.
        final String[] names = new String[AccessGroup.GetAllAccessRights().length];
        MainWindowDriver.edt(new Runnable()
        {
            public void run()
            {
                // Each row's text is read from the renderer component, an AbstractButton, on the
                // event thread, and the window is disposed of afterwards.
                for (int i = 0; i < rights.getModel().getSize(); i++)
                    names[i] = ((AbstractButton) rights.getCellRenderer().getListCellRendererComponent(rights,
                        rights.getModel().getElementAt(i), i, false, false)).getText();
                SwingUtilities.getWindowAncestor(rights).dispose();
            }
        });
        assertEquals("Add profiles", names[0]);
        for (int i = 1; i < names.length; i++)
            assertTrue(names[i], names[i] != null && !names[i].startsWith("accessright."));
    }
}
