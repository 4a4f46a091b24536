/*
 * Holds regex strings, a URL, a name and an encoding for reading result pages from the main site
 * and from an AWR variant. Each pattern has one capture group, which holds a link, the next-page
 * href or the result count.
 */
package com.evdevel.searchengine;

public class RegExGigablast {
    
	// No of results in US site
    public static final String kNoResultsRegEx = "of\\s+about\\s*<b>(.*?)</b>";
    
   	// No of results in AWR site 
	public static final String kNoResultsRegExAWR = "Results\\s+<b>\\d+</b>\\s+to\\s+" +
		                                            "<b>\\d+</b>\\s+of\\s+about\\s+<b>" +
													"(.*?)</b>\\s+for";
	
	public static final String kSEURL = "http://www.gigablast.com";
    /**
     * The optional leading group lets the match pass over earlier bold size +0 links inside the
     * <center> block, so group 1 is the href of the Next link.
     */
    public static final String kNextRegEx = "<center>(?:<a\\s*href=\".*\"><b>" +
		                                    "<font\\s+size=[+]0>.*)*\\s*<a\\s+" +
											"href=\"(.*?)\"><b><font\\s+size=[+]0>" +
											"Next";
    public static final String kName = "Gigablast";
    public static final String kEncoding = "UTF-8";
    public static final String kRegEx = "\\s+<a\\s+href=http[:]//([^<]*?)><font" +
		                                "\\s+size=[+]0>";
	
	// AWR site regular expressions
	public static final String kNextRegExAWR = "<html.*class=\"navigation\\-next\"><a" +
		                                       "\\s+class=\"navigation\"\\s+href=\"(.*?)\"" +
											   ">\\s+Next";
	public static final String kRegExAWR = "class=\"result\"><tr><td>\\s+<a\\s+class=" +
		                                   "\"result\\-title\"\\s+href=\"(.*?)\">";                                       
	
}
