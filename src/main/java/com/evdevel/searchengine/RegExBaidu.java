/*
 * Holds regex strings, a URL, a name and two encodings for reading result pages; the link, count
 * and next patterns each put their value in group 1.
 */
package com.evdevel.searchengine;

public class RegExBaidu {
    
    // Regular expression for getting links in general searches
    public static final String kRegEx = "<td\\s+class=f>\\s*(?:<font\\s+size=-1\\s+color=#\\S+>" +
                                        "<b>\\S+</b></font>)*<a(?:\\s+onclick=\"(?:[^\"]*?)\")*" +
                                        "\\s+href=\"(.*?)\"\\s+";
    
    public static final String kNrResultsRegEx = "</td>\\s*<td\\s+align=\"right\"\\s+nowrap>(.*?)\\d+[.]";
    
    public static final String kSEURL = "http://www.baidu.com/";
    public static final String kName = "Baidu";
    public static final String kEncoding = "UTF-8";
    public static final String kEncodingChina = "gb2312";
    /**
     * The href here is unquoted, so group 1 runs from href= up to the first >.
     */
    public static final String kNextRegEx = "<html.*<a\\s+href=(.*?)>" +
		                                    "<font\\s+size=3>.*?</font></a>" +
											"</div><br>";
	/**
	 * Group 1 is everything from the last green size -1 font tag the match can reach up to
	 * </html>.
	 */
	public static final String kOmitSponsoredResults = "<html.*<font\\s+color=#008000\\s+size=[-]1>(.*?)</html>";
}
