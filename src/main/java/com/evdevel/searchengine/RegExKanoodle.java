/*
 * Constants for scraping this engine's result pages; result URLs are read from archive pop-up
 * links.
 */
package com.evdevel.searchengine;

public class RegExKanoodle
{
    public static final String kSEUrl = "http://www.kanoodle.com";
    public static final String kName = "Kanoodle";
    public static final String kEncoding = "UTF-8";
    /**
     * Group 1 is the address after the archive prefix in each pop_window call; the bracket classes
     * match a literal parenthesis and asterisk.
     */
    public static final String kRegEx = "JavaScript:\\s+pop_window[(]'http://web.archive.org/web/[*]/(.*?)'[)];";
    public static final String kNextRegEx = "<table width=\"141\"\\s+border=\"0\"\\s+cellpadding=\"0\"\\s+cellspacing=\"0\">" +
                                     "(?:.+?)</td>\\s+<td><a\\s+href=\"(.*?)\"\\s+onMouseOver";
    public static final String kNoResultsRegEx = "</b>\\s+of\\s+about\\s+<b>(.*?)</b>";
    /**
     * Group 1 runs lazily from an empty cell to the sponsored-links image, so it stops at the
     * first such image.
     */
    public static final String kIgnoreSponsored = "<td>&nbsp;</td>(.*?)<img\\s+src=\"/images/img_sponsoredlinks.gif\"";
}
