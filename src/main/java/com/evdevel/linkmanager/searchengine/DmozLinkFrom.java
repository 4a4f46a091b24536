/*
 * Collects directory category names for a domain from search result pages. GetURLForDomain clears
 * the collected categories and returns the query URL. Parse is then called on each fetched page:
 * it adds new category names to the inherited mCategories list and sets mNext to the next-page
 * link, or to null. Categories build up across pages until GetURLForDomain is called again.
 */
package com.evdevel.linkmanager.searchengine;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DmozLinkFrom extends AbstractLinkFromDirectory{

    /**
     * Group 1 is the link text inside a bold anchor. It is trimmed before it is stored.
     */
    private static final String kCategoryRegEx = "<b><a\\s+href=\"\\S+\">(.*?)</a>\\s*</b>";
    private static final String kURL = "http://search.dmoz.org/cgi-bin/search?search=";
    private static final String kNextRegEx = "<li><a.*href\\s*=\\s*\"(.*?)\"\\s*>\\s*Next\\s*</a>";
    private static final String kName = "DMOZ";
    /**
     * Category matching only looks at text after the heading. Because the match is lazy, it stops
     * at the first "</html>".
     */
    private static final String kSplit = "Open Directory Categories(.*?)</html>";
    public DmozLinkFrom(){
	SetName(kName);
    }

    public void Parse(String pageContent){
	Matcher patternMatcher;
	Pattern pattern = GetPattern(kSplit);
	patternMatcher = pattern.matcher(pageContent);
	// When the heading is missing, no categories are read and mNext becomes null, which gives
	// callers no further page.
	if (patternMatcher.find()) {
	    String categoriesContent = patternMatcher.group(1);
	    pattern = GetPattern(kCategoryRegEx);
	    patternMatcher = pattern.matcher(categoriesContent);
	    while (patternMatcher.find()) {
		// The list is created only when a category is found, so mCategories stays null when none
		// is found.
		if (mCategories == null) 
		    mCategories = new ArrayList();
		String category = patternMatcher.group(1).trim();
		// Duplicates are skipped, so a category that shows on two pages is kept once.
		if (!mCategories.contains(category))
		    mCategories.add(category);
	    }
	    // now try to get next page
	    pattern = GetPattern(kNextRegEx);
	    // The next link is searched for in the whole page, not only in the category section.
	    patternMatcher = pattern.matcher(pageContent);
	    if (patternMatcher.find()){
		mNext = patternMatcher.group(1);
	    }
	    else
		mNext = null;
	}
	else
	    mNext = null;
    }
	
    public String GetURLForDomain(String domain){
	// Clearing here keeps categories from the previous domain out of the new result.
	mCategories = null;
	return kURL + domain;
    }
	
    /**
     * Reads a local file line by line, joins the lines with "\n", and prints each section that the
     * split pattern matches, each followed by a line of equals signs.
     */
    public static void main(String[] args){
	String kRegEx = "Open Directory Categories(.*?)</html>";
        try {
	    BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream("c:/dmoz.txt")));
	    String strLine = null;
	    StringBuffer buff = new StringBuffer();
	    while ((strLine = br.readLine()) != null) 
		buff.append(strLine + "\n");
	    String str = buff.toString();
	    Pattern pattern = DmozLinkFrom.GetPattern(kRegEx);
	    Matcher patternMatcher = pattern.matcher(str);	
	    while (patternMatcher.find()) {
		System.out.println(patternMatcher.group(1));
		System.out.println("============================");
	    }
	    br.close();
        }catch (Exception e){
	    e.printStackTrace();
        }
    }
}
