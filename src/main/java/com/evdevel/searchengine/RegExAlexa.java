/*
 * Constants for scraping one engine's result pages; in each regex, group 1 captures the wanted
 * text.
 */
package com.evdevel.searchengine;

public class RegExAlexa
{
    public static final String kSEUrl = "http://www.alexa.com/";
    public static final String kName = "Alexa";
    public static final String kRegEx = "<td\\s+align=\"left\"\\s+colspan=\"\\d+\">.*?<a href=\"(?:http://\\S+[.](?:alexa)\\S+?http%3A%2F%2F)*(.*?)\"";
    public static final String kNextRegEx  = "</a>&nbsp;\\s*<a\\s+xmlns:atom=\"http://purl.org/atom/ns#\"\\s+href=\"(.*?)\"><img\\s+border=\"0\"\\s+align=\"absmiddle\"";
    public static final String kNoResultsRegEx = "0\\s+of\\s+(.*?)\\s+for\\s+</span>";
    public static final String kEncoding = "UTF-8";
}
