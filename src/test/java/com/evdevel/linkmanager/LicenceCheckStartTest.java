/*
 * Runs the program's start through LinkManager.main, and the licensing calls, against a local
 * licence server that refuses every request and whose URL is passed in a system property. setUp
 * saves and removes each preference in KEYS, so the start finds no licence key, licence ID, trial
 * folder or proxy setting. It also points the data folder at a temporary one. tearDown disposes
 * every frame and restores each key as it was. The third test steps through the registration
 * dialogs by the texts of their buttons, using waitForButton and MainWindowDriver.
 */
package com.evdevel.linkmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static com.evdevel.ui.MainWindowDriver.button;
import static com.evdevel.ui.MainWindowDriver.click;
import static com.evdevel.ui.MainWindowDriver.find;
import static com.evdevel.ui.MainWindowDriver.waitForWindow;

import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.UIManager;

import licenseserver.LicenseServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Job 1: the program's start as LinkManager.main runs it, on a machine without a licence, with
 * the licence server replaced by the stand-in that refuses every request.
 */
public class LicenceCheckStartTest
{
    /**
     * Every preference this test changes or needs unset; each one is saved in setUp and restored
     * in tearDown.
     */
    private static final String[] KEYS = { Application.dataFolderKey, LicenseManager.LICENSE_KEY_KEY,
            LicenseManager.LICENSE_ID_KEY, LicenseManager.TRIAL_DIR_KEY, "UseProxy" };

    private LicenseServerStandIn licenceServer;
    private File dataFolder;
    /**
     * Saved values in the same order as KEYS, where null marks a key that was absent.
     */
    private final String[] saved = new String[KEYS.length];
    private Preferences prefs;

    @Before
    public void setUp() throws Exception
    {
        licenceServer = new LicenseServerStandIn(0);
        // The licence calls are pointed at the local server through this property, which tearDown
        // clears.
        System.setProperty(LicenseManager.SERVER_URL_PROPERTY, licenceServer.getUrl());
        dataFolder = Files.createTempDirectory("alm-data").toFile();
        prefs = Preferences.userNodeForPackage(Application.class);
        for (int i = 0; i < KEYS.length; i++)
        {
            saved[i] = prefs.get(KEYS[i], null);
            prefs.remove(KEYS[i]);
        }
        prefs.put(Application.dataFolderKey, dataFolder.getPath());
    }

    @After
    public void tearDown() throws Exception
    {
        // Frames are disposed before the preferences are restored, because the start leaves the
        // registration frame open.
        for (Frame f : Frame.getFrames())
            f.dispose();
        for (int i = 0; i < KEYS.length; i++)
        {
            if (saved[i] == null)
                prefs.remove(KEYS[i]);
            else
                prefs.put(KEYS[i], saved[i]);
        }
        System.clearProperty(LicenseManager.SERVER_URL_PROPERTY);
        licenceServer.stop();
    }

    /** Without a licence the start stops at the welcome page of the registration. */
    @Test(timeout = 60000)
    public void withoutLicenceTheStartEndsAtTheWelcomePage() throws Exception
    {
        LinkManager.main(new String[0]);

        // The data folder must come from the preference, and the visible registration frame is
        // found by its resource title "reg.title".
        assertFalse(LicenseManager.isLicenseValid());
        assertEquals(dataFolder.getPath(), Application.GetApplicationFolder());
        Frame welcome = null;
        String title = Application.getResourceBundle().getString("reg.title");
        for (Frame f : Frame.getFrames())
            if (f.isVisible() && title.equals(f.getTitle()))
                welcome = f;
        assertNotNull("the registration's welcome page is shown", welcome);
        // the main window was not opened
        assertEquals(null, com.evdevel.ui.AbstractUserInterface.GetFrame());
    }

    /** The licence server refuses trial and licence ID requests: no licence comes of them. */
    @Test(timeout = 60000)
    public void refusedRequestsLeaveNoLicence() throws Exception
    {
        // main is not run in this test, so the application folder is set directly before the
        // licence calls.
        Application.SetApplicationFolder(dataFolder.getPath(), false);

        assertEquals(LicenseManager.RESULT_REFUSED,
                LicenseManager.requestLicense("Test User", "test@localhost", 0, null));
        assertEquals(LicenseManager.RESULT_INVALID_ID,
                LicenseManager.checkLicense("0123456789abcdef0123456789abcdef", "", null));
        // At least one request for each of the two calls; more are allowed.
        assertTrue(licenceServer.getRequests() >= 2);
        // Neither refusal may leave a licence file, a valid licence or a licensed state behind.
        assertFalse(LicenseManager.getLicenseFile().exists());
        assertFalse(LicenseManager.isLicenseValid());
        assertFalse(LicenseManager.isLicensed());
    }

    /** A licence ID the server refuses, sent through the proxy page, is reported invalid and not stored. */
    @Test(timeout = 60000)
    public void refusedIdThroughTheProxyIsNotStored() throws Exception
    {
        ResourceBundle r = Application.getResourceBundle();
        LinkManager.main(new String[0]);
        // Path through the registration: the already-purchased choice, Next, the proxy choice
        // (whose panel also holds the licence ID field), then Next to the proxy page.
        click(waitForButton(r.getString("reg.already.purchased.check")));
        click(waitForButton(r.getString("reg.next") + " >"));
        AbstractButton proxy = waitForButton(r.getString("reg.user.proxy.choice"));
        ((JTextField) find(proxy.getParent(), JTextField.class)).setText("0123456789ABCDEF0123456789ABCDEF");
        click(proxy);
        click(waitForButton(r.getString("reg.next") + " >"));
        // The proxy page is recognised by its password field, and its first text field is the
        // host.
        Window page = waitForWindow(JPasswordField.class);
        JTextField host = (JTextField) find(page, JTextField.class);
        host.setText("localhost");
        ((JTextField) host.getParent().getComponent(3)).setText("" + new URL(licenceServer.getUrl()).getPort());
        click(button(page, r.getString("reg.next") + " >"));

        Window message = waitForWindow(JOptionPane.class);
        JOptionPane pane = (JOptionPane) find(message, JOptionPane.class);
        // The refusal must show the invalid-ID message, and after OK the proxy page must show
        // again.
        assertEquals(r.getString("getlic.err.id"), pane.getMessage());
        click(button(message, UIManager.getString("OptionPane.okButtonText")));
        waitForWindow(JPasswordField.class);
        assertTrue(licenceServer.getRequests() >= 1);
        // The refused ID must not be stored in the preferences.
        assertEquals(null, prefs.get(LicenseManager.LICENSE_ID_KEY, null));
    }

    /**
     * Polls all showing windows every 100 ms for up to 20 s and returns the first button with the
     * given text; if none appears, it throws an AssertionError naming the text.
     */
    private static AbstractButton waitForButton(String text) throws Exception
    {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end)
        {
            for (Window w : Window.getWindows())
                if (w.isShowing() && button(w, text) != null)
                    return button(w, text);
            Thread.sleep(100);
        }
        throw new AssertionError("no button " + text);
    }
}
