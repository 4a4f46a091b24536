/*
 * Constants for scraping this engine's result pages, plus a pattern for cutting away sponsored
 * markup.
 */
package com.evdevel.searchengine;

public class RegExIxquick
{
    public static final String kSEUrl = "http://ixquick.com/";
    public static final String kName = "Ixquick";
    public static final String kEncoding = "UTF-8";
    /**
     * Group 1 takes the URL from the onMouseOver status text of links that open in a new window,
     * with either quote style.
     */
    public static final String kRegEx = "(?:target='_blank'|target=\"_blank\").*?onMouseOver=\"window.status='(.+?)';\\s+return true;\"";

    public static final String kNextRegEx = "</a>&nbsp;\\s*&nbsp;&nbsp;<a href=\"(.*?)\"\\s*class=\"numbers\">Next\\s*&gt;&gt;";
    public static final String kNoResultsRegEx = "from\\s+at\\s+least\\s+(.*?)\\s+matching";

    /**
     * The first greedy .* makes the match use the last such cell, so group 1 holds everything
     * after it.
     */
    public static final String kIgnoreSponsored  = "<HTML.*<td\\s+width=72\\s+BGCOLOR='#F7F9FF'>(.*)";
}
