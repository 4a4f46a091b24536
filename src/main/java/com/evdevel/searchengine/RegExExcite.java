/*
 * Holds regex strings, a URL, a name and encodings for reading result pages of several regional
 * editions (US, JP, IT, FR, ES, UK). Every link and next-page pattern has a single capture group,
 * group 1, and each count pattern captures the total the same way.
 */
package com.evdevel.searchengine;

public class RegExExcite {
	
    /**
     * Group 1 comes from the status-bar text set in onmouseover, not from an href, and ends at
     * that text's closing double quote.
     */
    public static final String kRegEx = "class=\"resultsLink\"\\s+onmouseover='window.status=\"(.*?)\"";
    
    
    public static final String kSEUrl = "http://msxml.excite.com/";
    public static final String kNextRegEx = "<html.*href=\"(.*?)\"\\s+id=\"nextPagetop\">Next";
    public static final String kNoResultsRegExUS = "of\\s+(.*?)</td><td";
    public static final String kName = "Excite";
    public static final String kEncoding = "UTF-8";
    public static final String kEncodingJP = "Shift-JIS";
    public static final String kRegExJP = "</FONT>\\s*(?:</div>" +
		                                  "|</blockquote>)\\s+" +
										  "<(?:div|blockquote)" +
										  "\\s+class=\"hit\">" +
										  "\\s+<a\\s+href=\"(.*?)\">";
    /**
     * [^"]*? keeps group 1 inside one quoted href, so the match cannot run on into other
     * attributes.
     */
    public static final String kNextRegExJP = "<html.*<a\\s+href=\"([^\"]" +
		                                      "*?)\">[^<]*?&gt;&gt;";
    /**
     * An optional redirect prefix running through &url= is skipped, and group 1 ends at the first
     * c_green class, &u= or results class that follows.
     */
    public static final String kRegExIT = "<li><a href='(?:http://\\S+[.](?" +
		                                  ":excite)[.]\\S+?(?:&url=))*(.*?)" +
										  "(?:'\\s+class='c_green'|&u=|" +
										  "'\\s+class='results')";
    public static final String kNextRegIT = "<html.*<a\\s+href='(.*?)'(?:" +
		                                    "\\s+class=t)*>successiva</A>";
	public static final String kRegExFR =  "<li><a\\s+href='(.*?)'\\s+class='results'\\s+>";
    public static final String kNextRegFR = "<html.*href='(.*?)'\\s+class=t>Suivant"; 
    
    // No of results in France
    public static final String kNoResultsRegExFR = ">\\d+-\\d+\\s+de\\s+(.*?)\\s+Resultats\\s+avec";
    
    public static final String kRegExES = "<li><a\\s+href='(.*?)'\\s+class='results'\\s+>"; 
    public static final String kNextRegES = "<html.*HREF='(.*?)'\\s+class=t>siguiente";
    public static final String kNoResultsRegExES = "\\d+-\\d+\\s+de\\s+(.*?)\\s+Resultados\\s+con";
    
	/**
	 * Only items directly preceded by a closing </li> match, so the first item of a list does not.
	 */
	public static final String kRegExUK = "</li>\\s*<li><a\\s+href='(.*?)'\\s+" +
		                                  "class='results'\\s+>";
}
