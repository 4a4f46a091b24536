/*
 * Holds regex strings, a URL, a name and an encoding for reading result pages, each pattern
 * capturing its value in group 1.
 */
package com.evdevel.searchengine;

public class RegExMamma {

	public static final String kSEUrl = "http://www.mamma.com";
	public static final String kName = "Mamma";
	public static final String kEncoding = "UTF-8";
	
	/**
	 * After dest=, an optional chain of listed host prefixes, each running up to an encoded marker
	 * such as %26u%3D, is skipped, and group 1 stops at the first raw &.
	 */
	public static final String kRegEx = "<a\\s+id=MR.*?dest=(?:\\S*http\\S+[.](?:mamma|wc[.]ask|business|" +
		                                "looksmart|infospace|inktomi)[.]\\S+?(?:%26u%3D|%26bdcu%3D|%3Bts%3D%7C|%26" +
										"rawto%3D))*(.*?)&";
	
	public static final String kNextRegEx = "</a>\\s*\\[<a\\s+href=\"(.*?)\"";
	
	public static final String kNoResultsRegEx = "</b>\\s*1-\\d+\\s+of\\s+(.*?)\\s+for\\s+<b>";

}
