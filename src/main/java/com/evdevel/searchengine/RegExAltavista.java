package com.evdevel.searchengine;

public class RegExAltavista {
	
	// Regex for english page 
    public static final String kRegEx =	"<a\\s+class='res'\\s+href='(?:http://" +
		                                "\\S+[.](?:rds[.]yahoo)[.]\\S+?(?:/[*][*]))*" +
										"(?:http%3a//\\S+[.](?:yahoo|atdmt|decdna|ic-live|did-it|" +
										"netbooster|searchtrack|eqtracking|fastbooking|pttf|" +
										"mediaplex|clickmanage)[.]\\S+?" + 
										"(?:%3fu=|%253Fhref%253" +
										"D|/\\d+/\\d+/|%2526ic_" +
										"url%253D|%252526url%25253D|%2526RURL%253D|" +
										"%252526r%25253D|%25252526r%2525253D|%2526t%253D|" +
										"%253Bmpro%253D|%2526u%253D))*" +
										"(.*?)(?:'>|%26y=)";
	
    /**
     * Group 1 is whatever follows the ** in the last reachable href before a &gt;&gt; link.
     */
    public static final String kNextRegEx = "<html.*<a\\s+href\\s*=\\s*\"\\S+[*][*](.*?)\".*&gt;&gt;</a></b>";
    
	// No of Results
    public static final String kNoResultsRegEx = "#999999'\">AltaVista\\s+\\S+\\s+(.*?)\\s+\\D+";
	
	public static final String kSEUrl = "http://www.altavista.com";
	public static final String kSEUrlCaFr = "http://ca-fr.altavista.com";
	public static final String kName = "Altavista";
    public static final String kEncoding = "UTF-8";
	public static final String kEncodingFR = "ISO-8859-1";
}
