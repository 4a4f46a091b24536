package com.evdevel.util.gapi;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;

import com.evdevel.ui.APIPanel;
import com.evdevel.util.ProxySettings;

/**
 * Reads pages of web results (eight a page) from the Google AJAX search API with a key made for
 * a site. The service address is the "google.ajax.url" setting. getStatus fetches the page at
 * the start when it has not been fetched: 0 when read, 4 when the key is refused, 2 when the
 * service says it has no results, -1 on any other failure.
 */
public class GoogleApiClient
{
	public static final String URL_SETTING = "google.ajax.url";
	private static final String kDefaultURL = "http://ajax.googleapis.com/ajax/services/search/web";
	private static final Pattern kUrl = Pattern.compile("\"unescapedUrl\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
	private static final Pattern kTotal = Pattern.compile("\"estimatedResultCount\"\\s*:\\s*\"?(\\d+)");
	private static final Pattern kStatus = Pattern.compile("\"responseStatus\"\\s*:\\s*(\\d+)");

	private APIPanel.GoogleAjaxKey key;
	private final String query;
	private final ProxySettings proxy;
	private final HttpClient client;
	private int start;
	private boolean fetched;
	private int status = -1;
	private ArrayList results;
	private long totalResults = -1;

	public GoogleApiClient(APIPanel.GoogleAjaxKey key, String query, ProxySettings proxy, HttpConnectionManager connectionManager,
		int readTimeout, int connectTimeout, int tries, boolean unused)
	{
		this.key = key;
		this.query = query;
		this.proxy = proxy;
		client = connectionManager == null ? new HttpClient() : new HttpClient(connectionManager);
		client.getParams().setSoTimeout(readTimeout);
		client.getParams().setConnectionManagerTimeout(connectTimeout);
		client.getHttpConnectionManager().getParams().setConnectionTimeout(connectTimeout);
	}

	public void setApiKey(APIPanel.GoogleAjaxKey key)
	{
		this.key = key;
		fetched = false;
	}

	public void setStart(int start)
	{
		this.start = start;
		fetched = false;
	}

	public int getStatus()
	{
		if (!fetched)
			fetch();
		return status;
	}

	private void fetch()
	{
		fetched = true;
		results = null;
		try
		{
			String url = System.getProperty(URL_SETTING, kDefaultURL) + "?v=1.0&rsz=8&start=" + start + "&q="
				+ URLEncoder.encode(query, "UTF-8") + (key == null ? "" : "&key=" + URLEncoder.encode(key.getApiKey(), "UTF-8"));
			GoogleApiRequest request = new GoogleApiRequest(url, key == null ? null : key.getDomain());
			if (proxy != null && proxy.isProxyEnabled() && proxy.getProxyHost().length() != 0)
			{
				request.setProxyHost(proxy.getProxyHost());
				request.setProxyPort(proxy.getProxyPort());
				if (proxy.isAuthenticationEnabled() && proxy.getProxyUser().length() != 0)
				{
					request.setProxyUser(proxy.getProxyUser());
					request.setProxyPassword(proxy.getProxyPassword());
				}
			}
			String body = request.execute(client);
			Matcher s = kStatus.matcher(body);
			int responseStatus = s.find() ? Integer.parseInt(s.group(1)) : request.getStatusCode();
			if (responseStatus == 403 || responseStatus == 401)
			{
				status = 4;
				return;
			}
			if (responseStatus != 200)
			{
				status = responseStatus == 400 ? 2 : -1;
				return;
			}
			results = new ArrayList();
			Matcher m = kUrl.matcher(body);
			while (m.find())
				results.add(m.group(1).replace("\\u003d", "=").replace("\\u0026", "&").replace("\\/", "/"));
			Matcher t = kTotal.matcher(body);
			if (t.find())
				totalResults = Long.parseLong(t.group(1));
			status = 0;
		}
		catch (IOException e)
		{
			status = -1;
		}
	}

	/** The result URLs of the page, null when it could not be read. */
	public ArrayList getResults()
	{
		getStatus();
		return results;
	}

	public int getResultCount()
	{
		return results == null ? 0 : results.size();
	}

	/** The number of results the service estimates, -1 when unknown. */
	public long getTotalResults()
	{
		return totalResults;
	}
}
