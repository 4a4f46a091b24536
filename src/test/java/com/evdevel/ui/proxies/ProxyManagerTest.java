/*
 * Runs the application without a UI on a temporary data folder and checks the proxy manager
 * against the stored proxies. The first test stores one proxy with no category, opens the manager
 * on the stored categories and saves them back. The second serves a page from a local web server,
 * adds a proxy pointing at it through the manager's dialogs, and waits for the manager's test to
 * mark it valid. Each test puts its own folder into the data folder preference, and tearDown
 * closes the storage and restores the value saved when the test instance was made.
 */
package com.evdevel.ui.proxies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.linkmanager.Application;
import com.evdevel.project.ExitGuard;
import com.evdevel.ui.MainWindowDriver;
import com.evdevel.util.Message;
import com.evdevel.util.ProxySettings;

import java.awt.Component;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.JTextField;

import localweb.LocalWeb;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

/**
 * Job 18: the proxy manager (Options menu) opens on the stored proxies; those of no category sit
 * in its default category, the last one, which is stored without a category row; a proxy added
 * in it is the one its test goes through.
 */
public class ProxyManagerTest
{
    @Rule
    public ExitGuard exitGuard = new ExitGuard();

    /**
     * savedFolder is read when JUnit creates the instance, which it does for each test method, so
     * it holds the value from before that test changed the preference.
     */
    private final Preferences prefs = Preferences.userNodeForPackage(Application.class);
    private final String savedFolder = prefs.get(Application.dataFolderKey, null);

    @After
    public void tearDown()
    {
        Application.CloseApplicationStorage();
        if (savedFolder == null)
            prefs.remove(Application.dataFolderKey);
        else
            prefs.put(Application.dataFolderKey, savedFolder);
    }

    @Test(timeout = 60000)
    public void proxiesOfNoCategoryOpenInTheDefaultCategory() throws Exception
    {
        prefs.put(Application.dataFolderKey, Files.createTempDirectory("alm-proxies").toFile().getPath());
        // noUIArg starts the application without its main window; Init must report success.
        assertTrue(Application.GetInstance().Init(new String[] { Application.noUIArg }));
        ApplicationStorage storage = Application.GetApplicationStorage(true);
        ProxySettings proxy = new ProxySettings();
        // The proxy gets id -1 and no category.
        proxy.setId(-1);
        proxy.setHost("proxy.local");
        proxy.setPort(3128);
        Vector proxies = new Vector();
        proxies.add(proxy);
        storage.setProxySettings(proxies);

        ProxyManager manager = new ProxyManager(storage.getProxyCategories());
        // The stored proxy shows up as the first proxy of the manager's default category.
        ProxySettings shown = (ProxySettings) manager.GetDefaultProxiesCategory().getProxies().get(0);
        assertEquals("proxy.local", shown.getHost());
        // saved as the manager's OK saves it: no category row is made for the default one
        storage.saveProxiesCategories(manager.GetProxiesCategories());
        // Reading the categories back after the save gives exactly one.
        assertEquals(1, storage.getProxyCategories().size());
        // dispose releases the manager's window, which this test never shows.
        manager.dispose();
    }

    @Test(timeout = 60000)
    public void aProxyAddedInTheManagerIsTheOneItsTestGoesThrough() throws Exception
    {
        // the local web stands in for the page the test fetches through the proxy
        File pages = Files.createTempDirectory("alm-proxypages").toFile();
        // The page is written under a folder named after the host, inside the folder the local web
        // is given.
        new File(pages, "www.google.com").mkdirs();
        Files.write(new File(pages, "www.google.com/index.html").toPath(), "<html><head><title>Google</title></head></html>".getBytes("UTF-8"));
        LocalWeb web = new LocalWeb(pages);
        // Port 0 is passed, and the port the web returns is the one the proxy is set to below.
        int port = web.start(0);
        try
        {
            prefs.put(Application.dataFolderKey, Files.createTempDirectory("alm-proxies").toFile().getPath());
            assertTrue(Application.GetInstance().Init(new String[] { Application.noUIArg }));
            final ProxyManager manager = new ProxyManager(Application.GetApplicationStorage(true).getProxyCategories());
            // Show runs later on the event thread, and the test thread waits for the window
            // instead of blocking on it.
            javax.swing.SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    manager.Show();
                }
            });
            MainWindowDriver.waitForWindow(ProxyManager.class);
            // The new-proxy button's label is the bundle text followed by " ...".
            MainWindowDriver.click(MainWindowDriver.button(manager, text("new.proxy") + " ..."));
            final EditProxyDialog edit = (EditProxyDialog) MainWindowDriver.waitForWindow(EditProxyDialog.class);
            MainWindowDriver.edt(new Runnable()
            {
                public void run()
                {
                    List<JTextField> fields = new ArrayList<JTextField>();
                    textFields(edit, fields);
                    // The first text field in component order takes the host and the second the
                    // port.
                    fields.get(0).setText("127.0.0.1");
                    fields.get(1).setText(Integer.toString(port));
                }
            });
            MainWindowDriver.click(MainWindowDriver.button(edit, text("button.ok")));
            // Waits up to 10 s for the added proxy to appear in the default category, since the OK
            // press is handled on the event thread.
            long end = System.currentTimeMillis() + 10000;
            while (manager.GetDefaultProxiesCategory().getProxies().isEmpty() && System.currentTimeMillis() < end)
                Thread.sleep(100);
            ProxySettings added = (ProxySettings) manager.GetDefaultProxiesCategory().getProxies().get(0);

            MainWindowDriver.click(MainWindowDriver.button(manager, text("button.test")));
            end = System.currentTimeMillis() + 30000;
            // Polls every 100 ms for up to 30 s while the state is still UNSET or CHECKING; any
            // other final state than VALID fails the next assertion.
            while ((added.getState() == ProxySettings.ProxyState.UNSET || added.getState() == ProxySettings.ProxyState.CHECKING)
                && System.currentTimeMillis() < end)
                Thread.sleep(100);
            assertEquals(ProxySettings.ProxyState.VALID, added.getState());
            MainWindowDriver.edt(new Runnable()
            {
                public void run()
                {
                    manager.dispose();
                }
            });
        }
        finally
        {
            // The web is stopped even when an assertion fails.
            web.stop();
        }
    }

    /**
     * Looks the key up in the application's resource bundle.
     */
    private static String text(String key)
    {
        return Message.Arg(AbstractApplication.getResourceBundle(), key);
    }

    /** The text fields under the component, in their order. */
    private static void textFields(Component c, List<JTextField> fields)
    {
        // Depth-first in component order; the children of a JTextField are not searched.
        if (c instanceof JTextField)
            fields.add((JTextField) c);
        else if (c instanceof java.awt.Container)
            for (Component child : ((java.awt.Container) c).getComponents())
                textFields(child, fields);
    }
}
