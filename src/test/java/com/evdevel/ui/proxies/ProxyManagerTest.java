package com.evdevel.ui.proxies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evdevel.ApplicationStorage;
import com.evdevel.linkmanager.Application;
import com.evdevel.project.ExitGuard;
import com.evdevel.util.ProxySettings;

import java.nio.file.Files;
import java.util.Vector;
import java.util.prefs.Preferences;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

/**
 * Job 18: the proxy manager (Options menu) opens on the stored proxies; those of no category sit
 * in its default category, the last one, which is stored without a category row.
 */
public class ProxyManagerTest
{
    @Rule
    public ExitGuard exitGuard = new ExitGuard();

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
        assertTrue(Application.GetInstance().Init(new String[] { Application.noUIArg }));
        ApplicationStorage storage = Application.GetApplicationStorage(true);
        ProxySettings proxy = new ProxySettings();
        proxy.setId(-1);
        proxy.setHost("proxy.local");
        proxy.setPort(3128);
        Vector proxies = new Vector();
        proxies.add(proxy);
        storage.setProxySettings(proxies);

        ProxyManager manager = new ProxyManager(storage.getProxyCategories());
        ProxySettings shown = (ProxySettings) manager.GetDefaultProxiesCategory().getProxies().get(0);
        assertEquals("proxy.local", shown.getHost());
        // saved as the manager's OK saves it: no category row is made for the default one
        storage.saveProxiesCategories(manager.GetProxiesCategories());
        assertEquals(1, storage.getProxyCategories().size());
        manager.dispose();
    }
}
