package com.evdevel.util.moz;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.evdevel.util.WebUtils;

/**
 * Builds the requests of the SEOmoz links service (the "moz.api.url" setting) and reads its
 * answers: each request is signed with the secret key (HMAC-SHA1 of the access id and the expiry
 * time), as MozRankClient signs its own; an answer lists one object per link, its source page
 * under "uu".
 */
public class MozApiClient
{
	public static final String URL_SETTING = "moz.api.url";
	private static final String kDefaultURL = "http://lsapi.seomoz.com/linkscape/";
	private static final Pattern kSourceUrl = Pattern.compile("\"uu\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

	private final String accessId;
	private final String secretKey;
	private final long columns;

	public MozApiClient(String accessId, String secretKey, long columns)
	{
		this.accessId = accessId;
		this.secretKey = secretKey;
		this.columns = columns;
	}

	/** The request for up to numberOfLinks pages linking to the host. */
	public String buildLinksQuery(String host, int numberOfLinks) throws Exception
	{
		return base() + "links/" + URLEncoder.encode(WebUtils.GetURLWithoutProtocol(host), "UTF-8")
			+ "?Scope=page_to_domain&Sort=page_authority&Limit=" + numberOfLinks + "&SourceCols=" + columns + signature();
	}

	/** The request for the metrics of the target page. */
	public String buildTargetQuery(String url) throws Exception
	{
		return base() + "url-metrics/" + URLEncoder.encode(WebUtils.GetURLWithoutProtocol(url), "UTF-8")
			+ "?Cols=" + columns + signature();
	}

	/** The links of an answer of the links service, in its order. */
	public ArrayList parseLinks(String response)
	{
		ArrayList links = new ArrayList();
		Matcher m = kSourceUrl.matcher(response);
		while (m.find())
			links.add(new MozLink(m.group(1).replace("\\/", "/")));
		return links;
	}

	private static String base()
	{
		return System.getProperty(URL_SETTING, kDefaultURL);
	}

	private String signature() throws Exception
	{
		long expires = System.currentTimeMillis() / 1000 + 300;
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(secretKey.getBytes("UTF-8"), "HmacSHA1"));
		String signature = Base64.getEncoder().encodeToString(mac.doFinal((accessId + "\n" + expires).getBytes("UTF-8")));
		return "&AccessID=" + encode(accessId) + "&Expires=" + expires + "&Signature=" + encode(signature);
	}

	private static String encode(String s) throws UnsupportedEncodingException
	{
		return URLEncoder.encode(s, "UTF-8");
	}
}
