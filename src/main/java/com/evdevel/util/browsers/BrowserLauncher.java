package com.evdevel.util.browsers;

import java.io.IOException;
import java.util.Vector;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.util.UrlOpener;
import com.evdevel.util.WebUtils;

/**
 * Opens web pages: in the browser the user chose as default, or in the system's browser when
 * none is chosen. The browsers the user added are kept in the application storage.
 */
public class BrowserLauncher
{
	private static final String kCountKey = "Browsers.Count";
	private static final String kDefaultKey = "Browsers.Default";
	private static BrowserLauncher instance;

	private final Vector browsers = new Vector();
	private Browser defaultBrowser;

	public static synchronized BrowserLauncher getInstance()
	{
		if (instance == null)
		{
			instance = new BrowserLauncher();
			instance.load();
		}
		return instance;
	}

	private void load()
	{
		ApplicationStorage storage = AbstractApplication.GetApplicationStorage();
		if (storage == null)
			return;
		int count = storage.getInt(kCountKey, 0);
		int def = storage.getInt(kDefaultKey, -1);
		for (int i = 0; i < count; i++)
		{
			Browser b = new Browser(storage.getString("Browsers." + i + ".Name", ""), storage.getString("Browsers." + i + ".Path", ""));
			browsers.add(b);
			if (i == def)
				defaultBrowser = b;
		}
	}

	private void save()
	{
		ApplicationStorage storage = AbstractApplication.GetApplicationStorage();
		if (storage == null)
			return;
		storage.putInt(kCountKey, browsers.size());
		for (int i = 0; i < browsers.size(); i++)
		{
			Browser b = (Browser) browsers.get(i);
			storage.putString("Browsers." + i + ".Name", b.getName());
			storage.putString("Browsers." + i + ".Path", b.getPath());
		}
		storage.putInt(kDefaultKey, defaultBrowser == null ? -1 : browsers.indexOf(defaultBrowser));
	}

	public Vector getBrowsers()
	{
		return browsers;
	}

	/** Adds a browser, making it the default when asked. */
	public void addBrowser(Browser browser, boolean makeDefault)
	{
		browsers.add(browser);
		if (makeDefault)
			defaultBrowser = browser;
		save();
	}

	public void removeBrowser(Browser browser)
	{
		browsers.remove(browser);
		if (browser == defaultBrowser)
			defaultBrowser = null;
		save();
	}

	/** The chosen browser, null for the system's. */
	public Browser getDefaultBrowser()
	{
		return defaultBrowser;
	}

	/** Chooses the browser; null goes back to the system's. */
	public void setDefaultBrowser(Browser browser)
	{
		defaultBrowser = browser;
		save();
	}

	/** Opens the page; false when no browser could be started. */
	public boolean openUrl(String url, boolean maybeShortcut, boolean direct)
	{
		if (defaultBrowser == null || defaultBrowser.getPath() == null || defaultBrowser.getPath().length() == 0)
			return UrlOpener.launchUrl(url, maybeShortcut, direct);
		String target = url;
		if (!direct && url != null && url.contains("://"))
			target = WebUtils.GetConnectURLWithDomain(url);
		try
		{
			Runtime.getRuntime().exec(new String[] { defaultBrowser.getPath(), target });
			return true;
		}
		catch (IOException e)
		{
			return UrlOpener.launchUrl(url, maybeShortcut, direct);
		}
	}
}
