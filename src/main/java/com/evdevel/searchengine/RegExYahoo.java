/*
 * Regular expression strings for pulling data out of Yahoo search result HTML, grouped by page
 * variant (country, Taiwan, ALM, Japan). In most patterns capture group 1 holds the wanted value:
 * a result link, a next-page link, a result count or a block of result markup.
 */
package com.evdevel.searchengine;

public class RegExYahoo {
	/**
	 * Three alternative anchor openings are accepted, then any redirect prefix on a Yahoo-related
	 * host is skipped, so group 1 lazily captures the target up to a quote, an ampersand or an
	 * encoded %26.
	 */
	public static final String kRegExCountries = "(?:(?:<li>)*(?:<div>)*<a\\s+class=yschttl\\s+id=\"|(?:<li>)*\\s*(?:<div>)\\s*(?:<h3>)*\\s*<a\\s+class=[^<]*?\\s+href=\"|<li><h3><a\\s+class=\"yschrestit\"\\s+href=\")"
			+ "(?:\\S*http(?:[:]//|%3a)\\S+[.]*(?:yahoo|inktomi|imageinclude|pttf|wrs|decdna)[.]\\S+?(?:/[*]-|/[?]|[?]u=|/[*][*]|%3Fu%3D|%3fu=|url%253d|%2526t%253D|\\d+[/]\\d+[/]))*"
			+ "(?:\\S+/[*])*(.*?)(?:\"|&|%26)";

	public static final String kRegExTaiwan = "(?:(?:<li>)*(?:<div>)*<a\\s+class=yschttl\\s+id=\"|(?:<li>)*(?:<div>)*<a\\s+class=\\S+\\s+href=\"|<li><h3><a\\s+class=\"yschrestit\"\\s+href=\")"
			+ "(?:\\S*http(?:[:]//|%3a)\\S+[.]*(?:yahoo|inktomi|imageinclude|pttf|wrs)[.]\\S+?(?:/[*]-|/[?]|[?]u=|/[*][*]|%3Fu%3D|%3fu=|url%253d|%2526t%253D|EXP=\\d+/[*][*]))*"
			+ "(?:\\S+/[*])*(.*?)(?:\"|&|%26)";
	
	/**
	 * The greedy <html.* makes the match favour the last link that is followed by text and an
	 * escaped "&gt;".
	 */
	public static final String kNextRegEx = "<html.*href\\s*=\\s*(?:\"|')*(?:http://\\S+[.](?:yahoo)[.]\\S+?(?:[*]-|/[?]|/[*][*]))*(?:\\S+/[*])*(.*?)(?:\"|')>" +
			"(?:<span>)*\\S+\\s*(?:<span>)*\\s*&gt;"; 
	
    public static final String kNextRegExYahooCom = "<a\\s+id=\"pg-next\"(?:\\s+class=\"pg\")*\\s+href\\s*=\\s*(?:\"|')*(?:http://\\S+[.](?:yahoo)[.]\\S+?(?:[*]-|/[?]|/[*][*]))*" +
    		"(?:\\S+/[*])*(.*?)(?:\"|')\\s*>";                                      
    public static final String kNextRegExCountries = "<html.*<div id=yschnxtb><big><a\\s+href\\s*=\\s*(?:\"|')*(?:http://\\S+[.](?:yahoo)[.]\\S+?(?:[*]-|/[?]|/[*][*]))*" +
    		"(?:\\S+/[*])*(.*?)(?:\"|')\\s*>";                                                                   
    
    /**
     * Group 1 is the u parameter, taken between "&u=" and the next ampersand.
     */
    public static final String kRegEx = "http://myweb.search.yahoo.com/myresults/insertresult(?:.*?)&u=(.*?)&";
    public static final String kYahoo = "Yahoo";
    /**
     * Group 1 is the total after "of about", e.g. "1 - 10 of about 2,340 for" yields "2,340".
     */
    public static final String kNoResultsRegEx = "<span\\s+id=\"infotext\"><p>\\d+\\s+\\-\\s+\\d+\\s+of\\s+(?:about\\s+)*(.*?)\\s+for";
    public static final String kNoResultsRegExCountries = "<p>\\s*\\d+\\s+.\\s+\\d+\\s+[^\"]*?\\s+[^\"]*?\\s+(.*?)\\s+";
    public static final String kRegExALM = "<a class=\\s*\"*yschttl\"*\\s+(?:href=\"\\S+\")*\\s*href=\"http://(?:\\S+[*][*])*(.*?)\"\\s*>";
    public static final String kNextRegExALM = "<div id=\"yschnxtb\"><big><a\\s+id=\"yschnxt\"\\s+href=\"(.*?)\"><span>Next</span></a></big></div></div>";
    public static final String kNoRegExALM = "<strong>Inlinks\\s*(.*?)</strong>";
    /**
     * Group 1 lazily takes the yahoo web block up to the first closing marker, which groups 2 and
     * 3 capture.
     */
    public static final String kRegExOmitSharedResults = "<div\\s+id=\"*yschweb\"*>(.*?)((<div\\s+(?:id|class)=\"*(?:alsotry\\s+bot|yschasouth|yschbbox)\"*>)|(class=\"pg\"))";
    public static final String kRegExOmitSharedResultsHK = "<div\\s+id=\"*yschweb\"*>(.*?)<div\\s+id=\"mdle_kp\">\\s+<div\\s+class=\"hd\">";
    public static final String kRegExOmitSharedResultsPL = "<div\\s+id=\"*yschweb\"*>(.*?)</ol>";
    
    public static final String kRegExALMJapan = "<a class=\\s*\"*yschttl\"*\\s+(?:href=\"\\S+\")*\\s*href=\"http://(?:\\S+\\d+[/][*]\\-)*(.*?)\"\\s*>";
    public static final String kNextRegExALMJapan = "<big\\s+id=\"yschnxtb\"><a\\s+href=\"http://(?:\\S+\\d+[/][*]\\-)*(.*?)\">";
    /**
     * The first strong element with digits is skipped, and group 1 is the text of the next strong
     * element.
     */
    public static final String kNoRegExALMJapan = "<strong>\\d+.*?\\d+</strong>[^<]*?<strong>(.*?)</strong>";

    public static final String kRegExALMJapanFindLP = "<li><div(?:\\s+class=\"\\S+\")*><a\\s+class=\"*yschttl\"*\\s+(?:id=\"\\S+\"\\s+)*href=\"(?:(?:http://|http%3A)\\S+[.](?:search.yahoo|yahoo)[.]\\S+?(?:/[*]-|/[*][*]|[?]u=))*(.*?)\"";
	
}
