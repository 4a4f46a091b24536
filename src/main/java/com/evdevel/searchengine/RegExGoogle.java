/*
 * Holds regex strings and URLs for reading web and blog result pages, with web links, blog links,
 * next-page hrefs and result totals each taken from group 1. kRegEx also captures the anchor's
 * remaining attributes in group 2.
 */
package com.evdevel.searchengine;

public class RegExGoogle {
	
    // Regular expression for links
    public static final String kRegEx = "(?:<td\\s+valign=top>|<div class=g[^>]*?>(?:<!--m-->)?" + 
	                                    "\\s*(?:<span.*?</span>|<link[^>]*?>)?)\\s*" +
       	                                "<h2\\s+class=r><a\\s+href=\"([^>]*?)\"\\s+([^>]*?)>";
    
    // Regular expression for getting the blog links
    public static final String kRegExBlog = "<a\\s+href=\"([^<]*?)\"\\s+id=\"p\\-\\d+\"";
    
    // No of results for blog search
    public static final String kNoResultRegExBlog = "of\\s+about\\s+(.*?)\\s+";
	public static final String kNoResultRegExBlogALM = "Results\\s+<b>\\d+</b>\\s+\\-\\s+" +
		                                               "<b>\\d+</b>\\s+of\\s+<b>(.*?)" +
													   "</b>";
	
    /**
     * Quotes around the href are optional ("*), and [^>]*? keeps group 1 inside the tag. The
     * anchor must come before the nav_next.gif image or a div with id nn.
     */
    public static final String kNextRegEx = "class=n.*<a\\s+(?:[^>]*?)href=\"*([^>]*?)" +
                                            "\"*(?:\\s+[^>]*?)*>(?:.*?nav_next.gif|<div\\s+" +
											"id=nn>)";

    /**
     * Group 1 is the bold value that follows a <b>n</b> - <b>m</b> range inside the right-aligned
     * size -1 font cell.
     */
    public static final String kNoResultsRegEx = "align=right\\s+nowrap>" + "" +
                                                 "<font\\s+size=-1>(?:" + 
                                                 ".*?)<b>\\d+</b>\\s*-\\s*" +
                                                 "<b>\\d+</b>(?:.*?)" +
                                                 "<b>(.*?)</b>";
    public static final String kSEUrl = "http://www.google.com";
	
	public static final String kSEUrlBlog = "http://blogsearch.google.com";
	
    public static final String kGoogle = "Google";
}
