package com.evdevel.util;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.util.browsers.BrowserLauncher;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ResourceBundle;
import java.util.logging.Level;

public class UrlOpener
{
	private static ResourceBundle messages;
	private static final String BROWSER_COMMANDS[] = { "netscape", "mozilla", "konqueror", "htmlview", "firefox" };

	/**
	 * messages is static, so each new instance replaces the bundle that the static launchUrl uses
	 * for error logs.
	 */
	public UrlOpener(ResourceBundle messages)
	{
		UrlOpener.messages = messages;
	}

	public void openUrlDirect(String url)
	{
		openUrlAsync(url, true, true);
	}

	public void openUrl(String url)
	{
		openUrlAsync(url, true, false);
	}

	public void openUrlMaybeShortcut(String url, boolean maybeShortcut)
	{
		openUrlAsync(url, maybeShortcut, false);
	}

	/**
	 * Returns at once; the browser is started on a BackgroundTask and its boolean result is
	 * discarded.
	 */
	public void openUrlAsync(final String url, final boolean maybeShortcut, final boolean direct)
	{
		new BackgroundTask()
		{
			@Override
			public void run()
			{
				launchBrowser(url, maybeShortcut, direct);
			}
		}.start();
	}

	private boolean launchBrowser(String url, boolean maybeShortcut, boolean direct)
	{
		return (BrowserLauncher.getInstance().openUrl(url, maybeShortcut, direct));
	}

	/*****************************************************
	 * Functions that do the actual spawning of the browser
	 *****************************************************/
	/**
	 * Executes the specified url in a different process, so that the user's default browser will be started up.<br/>
	 * In case of multiple browsers installed, the one being launched may differ on different platforms.<br/>
	 */
	public static boolean launchUrlMaybeShortcut(String url, boolean maybeShortcut)
	{
		return launchUrl(url, maybeShortcut, false);
	}

	/**
	 * @param url
	 *            the url to launch.
	 * @param maybeShortcut
	 *            if true and on windows, create an internet shortcut first.
	 * @param direct
	 *            true to NOT append the connect parameter.
	 * @return true if launched ok.
	 */
	public static boolean launchUrl(String url, boolean maybeShortcut, boolean direct)
	{
		if (url == null)
			return false;

		if ((url.startsWith("http://") || url.startsWith("https://")))
			url = WebUtils.EncodeURL(url);

		String[] execCmd = null;
		String fileShortcut = null;

		// Unless direct, any URL with a scheme is replaced by the connect URL before launching.
		if (!direct && url.contains("://"))
			url = WebUtils.GetConnectURLWithDomain(url);

		if (SystemInfo.isMac())
		{
			execCmd = new String[2];
			execCmd[0] = "open";
			execCmd[1] = url;
		}
		else if (SystemInfo.isWindows())
		{
			execCmd = new String[3];
			execCmd[0] = "rundll32";
			execCmd[1] = "url.dll,FileProtocolHandler";
			try
			{
				// If writing the shortcut fails, the encoded URL is passed to rundll32 instead.
				if (maybeShortcut)
					fileShortcut = createUrlShortcut(url);
				else
					fileShortcut = url;
			}
			catch (IOException e)
			{
				fileShortcut = WebUtils.EncodeURL(url);
			}

			execCmd[2] = fileShortcut;
		}
		else
		{
			// assume Unix or Linux
			execCmd = new String[2];
			execCmd[1] = WebUtils.EncodeURL(url).replaceAll("file[:]/", "file:///");

			// Commands are tried in order and the first that starts wins, without waiting for its
			// exit status. Returns false only when every command fails to start.
			for (int count = 0; count < BROWSER_COMMANDS.length; count++)
			{
				// try to invoke each browser command in turn
				execCmd[0] = BROWSER_COMMANDS[count];

				try
				{
					Runtime.getRuntime().exec(execCmd);
					return true;
				}
				catch (IOException e)
				{
					if (count == BROWSER_COMMANDS.length - 1)
						return false; // failed to execute any browser command
				}
			}
		}

		// On Mac and Windows this blocks until the launcher exits, and success means exit status
		// 0.
		try
		{
			// wait until the exec process finished
			Process proc = Runtime.getRuntime().exec(execCmd);
			return (proc.waitFor() == 0);
		}
		catch (IOException e)
		{
			AbstractApplication.log(Level.SEVERE, Message.Arg(messages, "url.open.error") + " " + url, e);
		}
		catch (InterruptedException e)
		{
			AbstractApplication.log(Level.SEVERE, Message.Arg(messages, "url.open.error") + " " + url, e);
		}

		return false;
	}

	/**
	 * Create a temporary "internet shortcut" file in the system-assigned temp directory.
	 * 
	 * @param url
	 *            the destination url for the internet shortcut file.
	 * @return the full path to the temp internet shortcut file.
	 */
	public static String createUrlShortcut(String url) throws IOException
	{
		// The temp file is deleted only when the JVM exits, so the browser can still read it after
		// launch. FileWriter writes in the platform default charset.
		File shortcutFile = File.createTempFile("OpenInBrowser", ".url").getCanonicalFile();
		shortcutFile.deleteOnExit();
		PrintWriter pw = new PrintWriter(new FileWriter(shortcutFile));
		pw.println("[InternetShortcut]");
		pw.println("URL=" + url);
		pw.close();
		return shortcutFile.getCanonicalPath();
	}
}
