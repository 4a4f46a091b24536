package com.evdevel.util;

import java.awt.Window;

import javax.swing.JOptionPane;

import com.evdevel.AbstractApplication;

/**
 * Whether the site rank services (page rank, domain rank, backlinks, SEOmoz) can be reached.
 * They are outside services that come with the site rank plug-in; this build has no plug-in, so
 * the check ends with status 2 (not connected) and every rank service answers -1 (no rank
 * known), which the callers treat as a missing rank. status is 0 while the check runs and 1
 * when the services are reached.
 */
public class ConnectionState
{
	public static volatile int status = 0;

	/** A site rank service: the rank of a URL or domain, -1 when not known. */
	public static class SiteRankService
	{
		public int getSiteRank(String url)
		{
			return -1;
		}

		public int getSiteRank(String url, boolean useProxy, String proxyHost, int proxyPort, boolean proxyAuth, String proxyUser,
			String proxyPassword, boolean proxyEnabled)
		{
			return getSiteRank(url);
		}

		public int getSiteRank(String url, boolean useProxy, String proxyHost, int proxyPort, String proxyUser, String proxyPassword,
			boolean proxyAuth, boolean proxyEnabled)
		{
			return getSiteRank(url);
		}

		public int getSiteRank(String url, boolean useProxy, String proxyHost, int proxyPort, String proxyUser, String proxyPassword,
			String proxyDomain, boolean proxyEnabled)
		{
			return getSiteRank(url);
		}
	}

	private static final SiteRankService service = new SiteRankService();

	/** Checks whether the rank services can be reached through the proxy. */
	public static void startCheck(ProxySettings proxy)
	{
		status = 2;
	}

	public static boolean isConnected()
	{
		return status == 1;
	}

	public static boolean isOnline()
	{
		return isConnected();
	}

	public static boolean isRankServiceAvailable()
	{
		return isConnected();
	}

	public static boolean isRankingAvailable()
	{
		return isConnected();
	}

	public static boolean isPageRankEnabled()
	{
		return isConnected();
	}

	public static SiteRankService getPageRankService()
	{
		return service;
	}

	public static SiteRankService getDomainRankService()
	{
		return service;
	}

	public static SiteRankService getPageRankChecker()
	{
		return service;
	}

	public static SiteRankService getBacklinkChecker()
	{
		return service;
	}

	public static SiteRankService getSiteRankProvider()
	{
		return service;
	}

	public static SiteRankService getRankService()
	{
		return service;
	}

	/** The version of the installed site rank plug-in, null when none is installed. */
	public static String fetchSiteRankVersion()
	{
		return null;
	}

	/** Tells the user whether the SEOmoz credentials are accepted; without the service they are not. */
	public static boolean testMozCredentials(String accessId, String secretKey, Window parent)
	{
		JOptionPane.showMessageDialog(parent, Message.Arg(AbstractApplication.getResourceBundle(), "moz.test.failed"),
			Message.Arg(AbstractApplication.getResourceBundle(), "error"), JOptionPane.ERROR_MESSAGE);
		return false;
	}
}
