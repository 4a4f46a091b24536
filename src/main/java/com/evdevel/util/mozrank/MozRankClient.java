/*
 * Builds a signed URL metrics request for a page, sends it as a GET, through the proxy when one is
 * given, and reads the mozRank and status out of the JSON answer with regular expressions. The
 * constructor's values are final, so fetch can be called again on the same client, and each call
 * builds a new signature and HTTP client.
 */
package com.evdevel.util.mozrank;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;

import com.evdevel.util.ProxySettings;
import com.evdevel.util.WebUtils;

/**
 * Asks the SEOmoz URL metrics service (the "mozrank.api.url" setting) for a page's mozRank: the
 * request is signed with the secret key (HMAC-SHA1 of the access id and the expiry time) and
 * names the metric columns wanted.
 */
public class MozRankClient
{
	public static final String URL_SETTING = "mozrank.api.url";
	private static final String kDefaultURL = "http://lsapi.seomoz.com/linkscape/url-metrics/";
	private static final Pattern kRank = Pattern.compile("\"umrp\"\\s*:\\s*([0-9.eE+-]+)");
	private static final Pattern kStatus = Pattern.compile("\"us\"\\s*:\\s*(\\d+)");

	private final String accessId;
	private final String secretKey;
	private final long columns;

	public MozRankClient(String accessId, String secretKey, long columns)
	{
		this.accessId = accessId;
		this.secretKey = secretKey;
		this.columns = columns;
	}

	/** The metrics of the page, null when the service answers without them. */
	public MozRankResult fetch(String url, ProxySettings proxy) throws Exception
	{
		// The signature stays valid for 300 seconds from now, counted in whole seconds since the
		// epoch.
		long expires = System.currentTimeMillis() / 1000 + 300;
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(secretKey.getBytes("UTF-8"), "HmacSHA1"));
		// The signed text is the access id, a newline and the same expiry that is sent as Expires,
		// so both must use this one value.
		String signature = Base64.getEncoder().encodeToString(mac.doFinal((accessId + "\n" + expires).getBytes("UTF-8")));
		String request = System.getProperty(URL_SETTING, kDefaultURL) + URLEncoder.encode(WebUtils.GetURLWithoutProtocol(url), "UTF-8")
			+ "?Cols=" + columns + "&AccessID=" + URLEncoder.encode(accessId, "UTF-8") + "&Expires=" + expires + "&Signature="
			+ URLEncoder.encode(signature, "UTF-8");
		HttpClient client = new HttpClient();
		GetMethod get = new GetMethod(request);
		try
		{
			if (proxy != null)
				proxy.authenticate(client, get);
			int code = client.executeMethod(get);
			// Any status other than 200 throws instead of returning null.
			if (code != 200)
				throw new IOException("HTTP " + code + " from the mozRank service");
			String body;
			try (InputStream in = get.getResponseBodyAsStream())
			{
				java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int n;
				// A null stream leaves the body empty, so it matches no rank and fetch returns
				// null.
				while (in != null && (n = in.read(buf)) != -1)
					out.write(buf, 0, n);
				body = new String(out.toByteArray(), "UTF-8");
			}
			Matcher rank = kRank.matcher(body);
			if (!rank.find())
				return null;
			// When the answer has no "us", the HTTP code (always 200 here) is stored as the
			// status.
			Matcher status = kStatus.matcher(body);
			return new MozRankResult(Double.parseDouble(rank.group(1)), status.find() ? Integer.parseInt(status.group(1)) : code);
		}
		finally
		{
			// Runs whether the request returns or throws, so the connection is always released.
			get.releaseConnection();
		}
	}
}
