/*
 * Holds regex strings, a name and encodings for reading result pages. kSplitRegEx cuts out the
 * results list, and kRegEx takes each h3 link, skipping a redirect prefix that ends at 9SE/1?,
 * with group 1 ending at a quote or &amp;&amp;.
 */
package com.evdevel.searchengine;

public class RegExMSN {    
	
    public static final String kName = "MSN";
    public static final String kEncoding = "UTF-8";
    public static final String kArabicEncoding = "iso-8859-1"; 
	
    // Constants for parsing the results 
    public static final String kNoResultsRegEx = "<span\\s+id=\"count\">\\s*\\d+-\\d+\\s+" +
		                                         "\\S+\\s+(.*?)</span>";
	
    /**
     * Unlike the greedy next-page patterns, .*? here makes the first nP anchor win.
     */
    public static final String kNextRegEx = "<html.*?<a\\s+class=\"nP\"" +
		                                    "\\s+href=\"(.*?)\">";
	// Split links into separate line
	public static final String kSplitRegEx = "<div\\s+id=\"results\".*?><h2" +
		                                     "(?:\\s+class=\"hide\")*>Results</h2>" +
											 "<ul>(.*?)</ul></div>";
		
	public static final String kOmitSponsoredBetaItRegEx = "<div\\s+id=\"results\"><h2" +
		                                                   "\\s+class=\"hide\">Risultati</" +
														   "h2><ul>(.*?)</a>[.]</div>";
    // Regex for link targets
	public static final String kRegEx = "<li[^<]*?<h3><a\\s+href=\"(?:\\S*http://\\S+" +
		                                "[.](?:msn)[.]\\S+?(?:9SE/1[?]))*(.*?)(?:\"" +
										"|&amp;&amp;)";
	
   
}
