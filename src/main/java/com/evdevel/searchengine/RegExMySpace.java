package com.evdevel.searchengine;

public class RegExMySpace {
    
	// Regular expression for link and next page
	public static final String kRegEx = "<div\\s+class='title'><a\\s+class='titlelink'\\s+href='(.*?)'>";
	/**
	 * There is no leading < before html. The greedy .* picks the last Next link.
	 */
	public static final String kNextRegEx = "html.*href='(.*?)'>Next";
 
	// Regular expression for no of results
	public static final String kNoResultsRegEx = "Results\\s+<span>\\d+\\s+\\-\\s+\\d+</span>\\s+" +
	                                             "of\\s+about\\s+<span>(.*?)</span>\\s+for";
	
	// Regular expression for omitting sponsored results
	public static final String kOmitSponsoredResultsRegEx = ">Search\\s+Results\\s+[(]\\s*\\d+-\\d+(.*)";
	
	// Constants for various functions
	public static final String kSEURL = "http://sads.myspace.com";
	public static final String kSEURLALM = "http://myspace.com";
	public static final String kEncoding = "UTF-8"; 
}
