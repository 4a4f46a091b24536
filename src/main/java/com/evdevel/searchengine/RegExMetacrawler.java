package com.evdevel.searchengine;

public class RegExMetacrawler {
	
	// Regular expression for targets
    public static final String kRegEx = ">\\d+[.].*?href=\"(?:\\S*http(?:[:]//|%3a)\\S+[.]" +
		                                "(?:metacrawler|google|overture|wc.ask|atdmt|" +
										"doubleclick)[.]\\S+?(?:rawto=|&q=|&yargs=|" +
										"&adurl=|&u=|href%253D|%3Bi%3F))*(.*?)\"";
	// Regular expression for next link - used for searches
    public static final String kNextRegEx = "<html.*href=\"([^>]*?)\"\\s+id=\"nextPagetop\">Next";
    // Regular expression for no of results 
	public static final String kNoResultsRegEx = "<td\\s+class=\"SearchResultsFor\">All" +
		                                         "\\s+Search\\s+Engines&nbsp;\\s+\\d+\\s+" +
												 "\\-\\s+\\d+\\s+of\\s+(.*?)(?:\\s+|&nbsp;)";
	
    public static final String kSEUrl = "http://www.metacrawler.com";
    public static final String kName = "Metacrawler";
    public static final String kEncoding = "UTF-8";
    public static final String kEncodingDE = "ISO-8859-1";
}
