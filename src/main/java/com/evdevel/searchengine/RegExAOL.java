/*
 * Holds regex strings for reading result pages of several regional editions (US, UK, DE, FR, MX).
 * Link patterns put a result target in group 1, next-page patterns the following page's href,
 * count patterns the result total, and omit-sponsored patterns the page region between fixed
 * markers.
 */
package com.evdevel.searchengine;

public class RegExAOL {
    /**
     * The repeated (?:\S+URN=)* skips any redirect prefix up to URN=, so group 1 starts at the
     * target. It stops at the first quote or &amp.
     */
    public static final String kRegEx = "<a\\s+class=\"find[^<]*?\"\\s+href=\"(?:\\S+URN=)*(.*?)(?:\"|&amp)";
	/**
	 * Only anchors inside an li with class resultItem match. An optional clickedItemURN= prefix
	 * and then an optional ad-host prefix ending at q%3d, adurl%3d or loc%253D are skipped, and
	 * group 1 stops at a quote or an encoded ampersand %26.
	 */
	public static final String kSponsoredRegEx = "<li[^>]*class\\s*=\\s*\"resultItem\"><a.*?href\\s*=\\s*\"(?:\\S+[?]\\S*clickedItemURN=)*(?:http\\S+[.](?:google|googleadservices|mediaplex)[.]\\S+(?:q[%]3d|adurl[%]3d|loc[%]253D))*(.*?)(?:\"|[%]26)";
  
    /**
     * The greedy .* after <html backtracks, so group 1 is the href of the last nextRes anchor the
     * match can reach, not the first.
     */
    public static final String kNextRegEx = "<html.*<a\\s+href=\"(.*?)\"><span\\s+class=\"nextRes\">";
	
	// Used for searches in the UK
	public static final String kRegExUK = "<a\\s+class=\"find[^<]*?\"" +
		                                  "(?:\\s+target='_blank')*\\s+href=\"(?:\\S+URN=)*" +
										  "(.*?)(?:\"|&amp)";
    
    public static final String kNextRegExUK = "<html.*href=\"(.*?)\">Next";
	
    /**
     * Group 1 runs lazily from the Web Results heading to the first 'sponsored links' text, or to
     * the end of input via \z when no such text follows.
     */
    public static final String kRegExUKOmitSponsored = "<div\\s+class=\"h1\">Web\\s+Results</div>(.*?)(?:sponsored\\s+links|\\z)";

	public static final String kRegExDE = "<div\\s+class=\"hit\">\\s+(?:<!--\\s+RESULT\\s+ITEM" +
		                                  "\\s+START,\\s+Please\\s+do\\s+not\\s+change" +
										  "\\s+-->\\s+)*<a\\s+href=\"(.*?)(?:\")";
	
	public static final String kNextRegExDE = "<span class=\"leftSpace\\s+prevNext\">\\s+<a" +
		                                      "\\s+(?:class=\"paging\"\\s+)*href=\"(.*?)" +
											  "(?:\">Weiter\\s+&gt;)";
    
    public static final String kNoResultsRegExDE = "von\\s+ca[.]\\s+<strong>(.*?)</strong>";
    
    public static final String kRegExFRLang = "class=\"grandvisuel\"><a\\s+href=\"(.*?)\">";
    
	public static final String kRegExFR = "class=\"find\"(?:\\s+target='_blank')*\\s+" + 
		                                  "href=\"(?:\\S+URN=)*(.*?)(?:&amp;|\")";
     
    // Used for searches in the US
    public static final String kNoResultsRegEx = "<span\\s+id=\"upperLimit\">\\d+</span></b>" +
		                                         "&nbsp;of&nbsp;about&nbsp;<b>(.*?)</b>";
    
	// Used for searches in the UK
    public static final String kNoResultsRegExUK = "Results&nbsp;\\d+&nbsp;-&nbsp;" +
		                                           "\\d+&nbsp;of\\s+about&nbsp;(.*?)&nbsp;" +
												   "for";
	
	// Used for searches in France
	public static final String kNoResultsRegExFR = "sur\\s+un\\s+total\\s+de\\s+&nbsp;(.*?)" +
		                                           "&nbsp;";
    
    public static final String kRegExMX = "<td>\\s*<a\\s+href=\"redir[?]urn=(.*?)(?:\"|&rank=\\d+)";
    
    public static final String kNextRegExMX = "<html.*href=\"(.*?)\"\\s+class=\"nextpage\">\\s*Siguientes\\s*&gt;&gt";
	
    public static final String kNextRegExFR = "<html.*<a href=\"(.*?)\">Suivant";
    
    public static final String kNoResultsRegExMX = "<span\\s+class=\"MatchingResultsLegend\">Se\\s+encontraron(.*?)resultados\\s+sobre";
    
	public static final String kRegExOmitSponsored = "<!--sMSL-->(.*?)(?:<!--eMSL-->)";
	/**
	 * This pattern has two groups: group 1 is the text after the web-results heading, and group 2
	 * is whichever terminator ended it, either </html> or the sponsored-links heading.
	 */
	public static final String kRegExDEOmitSponsored = "Gefundene\\s+Seiten\\s+im\\s+Web" +
		                                               "(.*?)(</html>|<h2>Sponsored" +
													   "\\s+Links)";
}
