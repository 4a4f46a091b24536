package com.evdevel.searchengine;

public class RegExHotbot {

    // Regular expression for links in english to strip other results (someads
	// and ptnr)
    public static final String kRegEx = "\\d+(?:[.]|\\s*)(?:&nbsp;\\s*" +
		                                "|&#\\d+;</span>)*\\s*<a\\s+href" +
										"\\s*=\\s*\"(?:http://\\S+[.](?:" +
										"wc[.]ask|msn|looksmart|inktomi|" +
										"yahoo|netbooster|ask)[.]\\S+(?" +
										":[|]|=[|]|g[?]|url=|u=|u[%]3d|/[*]|" +
										"%26RURL%3D))*(?:http://\\S+[.]" +
										"(?:decideinteractive)[.]\\S+(?:" +
										"e[%]25253F))*(.*?)(?:[&]amp;|\"|" +
										"[%]253f)";
	
	public static final String kNextRegEx = "<html.*<a\\s+href" +
		                                    "\\s*=\\s*\"(.*?)\">" +
											"(?:\\s+|<strong>)Next" +
											"(?:\\s+|</strong>)";
    
	public static final String kNoResultsRegExUS = "[(]Showing\\s+Results" +
		                                           "\\s+1\\s+-\\s+\\S+" +
										           "\\s+\\S+\\s+(.*?)[)]";
	
	public static final String kNextRegExUK = "<html.*href=\"(.*?)\"(?:" +
		                                      "\\s+class=\"nav\")*>" +
											  "(?:Forward|Suivant|Verder)" +
											  "<";
	
	/**
	 * Group 1 is greedy, so it ends at the last quote that still comes before whitespace and the
	 * Vorw&auml;rts label.
	 */
	public static final String kNextRegExDE = "<html.*href=\"(.*)\"\\s+.*" +
		                                      "(?:Vorw&auml;rts)</a>";
		
	public static final String kSEUrl = "http://www.hotbot.com/";
    public static final String kEncoding = "UTF-8";
}
