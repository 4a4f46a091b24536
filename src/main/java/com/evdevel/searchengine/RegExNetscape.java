/*
 * Holds regex strings, a URL and an encoding for reading result pages; result links are read from
 * the text of resURL spans rather than from hrefs.
 */
package com.evdevel.searchengine;

public class RegExNetscape {
    
    // Regex for result links
    public static final String kRegEx = "<span\\s+class=\"resURL\">(.*?)</span>";
	/**
	 * Group 1 keeps all text after the SEARCH-RESULTS marker that the dot can reach.
	 */
	public static final String kExcludeSponsoredRegEx = "<!--SEARCH-RESULTS-->(.*)";
    public static final String kNextRegEx = "Result\\sPage.*href=\"(?:http://\\S+[.]" + 
		                                    "(?:rds.yahoo)[.]\\S+?(?:/[*][*]))*" +
                                            "(.*?)\"\\sclass=\"rnavLink\">Next" +
                                            "</a>";
    public static final String kEncoding = "EUC-JP";
    
    // Regex for no of results
    public static final String kNoResultsRegEx = "Results&nbsp;<b>1</b>\\s+-\\s+<b>\\d+</b>&nbsp;of&nbsp;" + 
                                                 "about&nbsp;<b>(.*?)</b>";
	
	public static final String kSEURL = "http://search.netscape.com/";
}
