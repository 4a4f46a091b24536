package com.evdevel.searchengine;

public class RegExA9 {
    
    // A9 gives the href as it is and not as target of other search engines
    public static final String kRegEx = "\"\\s+href=\"(.*?)\"\\s+target";
	
	/**
	 * Stricter variant: it needs a result number and the exact onclick and onmousedown attributes
	 * before the href. Group 1 is the target.
	 */
	public static final String kRegExALM = "\\d+\\s+<a\\s+onclick=\"return\\s+lck\\(event\\)\"\\s+onmousedown=\"return\\s+lck\\(event\\)\"\\s+href=\"(.*?)\"\\s+target=\"_top\">";
    
    public static final String kNextRegEx = "<html.*href=\"(.*?)\">next</a></td></tr></table>";
    public static final String kNoResultsRegEx = "<div\\s+class=\"resResultCount\">(.*?)\\s+";
	
	public static final String kSEUrl = "http://a9.com";
    public static final String kName = "A9";
    public static final String kEncoding = "UTF-8";
}
