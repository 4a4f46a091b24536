package com.evdevel.util.suggest;

import com.evdevel.util.HttpAuthenticator;
import com.evdevel.util.HttpUtils;

import java.io.BufferedReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.methods.GetMethod;

/**
 * GoogleSuggest is able to get the list of suggestion from Google for a text.
 * <p/>
 * The search uses the URL:
 * http://www.google.com/complete/search?hl=en&js=true&qu=[typed_text]
 * <p/>
 * The search result is parsed and a list of suggestions are returned by the
 * {@link #fetch(String, boolean)} method.
 */
public class GoogleSuggest {

	private String encoding;
	private HttpAuthenticator authenticator;
	private Logger log;

	/**
	 * Default main pattern to extract the part we are interested in the result
	 */
	public final static String resultPattern = "[^\\[]*?\\[[^\\[]*?\\[(.*?)\\][^\\]]*?\\]\\)";
	/**
	 * Main pattern used to extract each suggestion from the result.
	 */
	public final static String itemPattern = "\\[\"" + "(.*?)" + "\"[^\\]]*?(" + ")\\]";

	/**
	 * Create a new instance.
	 *
	 * @param authenticator the HTTPAuthenticator instance used to authenticate
	 * @param encoding      the encoding to use for the values
	 * @param log           the logger to use
	 */
	public GoogleSuggest(HttpAuthenticator authenticator, String encoding, Logger log) {
		this.authenticator = authenticator;
		this.encoding = encoding;
		this.log = log;
	}

	/**
	 * Fetch the suggestion for the given word from Google
	 *
	 * @param word     the word to search suggestions for
	 * @param sort     sort or not the result
	 * @return a collection of Suggestions. If sort is true, descending sort is
	 * applied to the list, else no sorting is applied.
	 */
	public Collection fetch(String word, boolean sort) {
		Collection focusLostTriggered = null;

		if (sort)
			focusLostTriggered = new TreeSet(new SuggestionComparator());
		else
			focusLostTriggered = new ArrayList();

		if (word != null && ((word = word.trim()).length() != 0)) {
			try {
				// Prepare the URL
				//
				String googleUrl = "http://www.google.com/complete/search?hl=en&js=true&qu=";
				String qu = URLEncoder.encode(word, encoding);
				String url = googleUrl + qu;

				log.debug("search URL = " + url);

				// Get the result of accessing the URL
				//
				URL u = new URL(url); 
				BufferedReader reader = HttpUtils.readPageWithMethod(u, 5000, 1, encoding, this.authenticator, null, new GetMethod(u.toString()));

				StringBuilder sb = new StringBuilder();
				String line = null;
				try {
					while ((line = reader.readLine()) != null) {
						sb.append(line);
					}
				} finally {
					reader.close();
				}

				// Extract the suggestions from the search result
				//
				focusLostTriggered = parseSuggestions(sb.toString(), sort);

			} catch (Exception ex) {
				log.error("Cannot get suggestions from Google for:" + word, ex);
			}
		}
		return focusLostTriggered;
	}

	/**
	 * Parse the given string to extract the suggestions
	 *
	 * @param sb		the string to parse
	 * @param sort		the the Suggestion list returned is sorted or not
	 */
	private Collection parseSuggestions(String sb, boolean sort) {
		Collection focusLostTriggered;

		sb = sb.replaceAll("&nbsp;", " ");

		focusLostTriggered = null;
		if (sort)
			focusLostTriggered = new TreeSet(new SuggestionComparator());
		else
			focusLostTriggered = new ArrayList();
 
		// Extract the overall Suggestion result
		String mainPattern = resultPattern;
		Pattern pattern = Pattern.compile(mainPattern, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		Matcher matcher = pattern.matcher(sb);

		String quickSearch = null;
		if (matcher.find()) {
			quickSearch = matcher.group(1);
		}
		if (quickSearch == null) {
			return focusLostTriggered;
		}

		// Extract the Suggestions
		String pat = itemPattern;
		Pattern patt = Pattern.compile(pat);
		Matcher m = patt.matcher(quickSearch);
		while (m.find()) {
			String suggestion = m.group(1);
			String value = m.group(2);

			// Add the suggestion to the list
			suggestion = suggestion.trim();
			value = value.trim();

			focusLostTriggered.add(new Suggestion(suggestion, parseDigits(value)));
		}

		return focusLostTriggered;
	}

	/**
	 * Extract the digits found before the first space of the given string.
	 */
	private long parseDigits(String s) {
		StringBuffer sb = new StringBuffer();
		char c;
		for (int i = 0; i < s.length(); i++)
			if ((c = s.charAt(i)) == ' ')
				break;
			else if (c >= '0' && c <= '9')
				sb.append(c);

		try {
			return Long.parseLong(sb.toString());
		} catch (NumberFormatException e) {
			return 0l;
		}
	}

	private class SuggestionComparator implements Comparator {
		public int compareSuggestions(Suggestion a, Suggestion b) {
			if (a.getValue() > b.getValue())
				return -1;
			else
				return 1;
		}

		public int compare(Object a, Object b) {
			return compareSuggestions((Suggestion) a, (Suggestion) b);
		}

	}

	public static void main(String[] args) {
	}
}
