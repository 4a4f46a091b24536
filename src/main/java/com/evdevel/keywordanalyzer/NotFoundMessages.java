/*
 * Supplies the localized two-line messages used when a page's title, author, keywords or robots
 * metadata is missing. Each of the four message methods returns a pair of resource strings only
 * when its argument is empty and returns null otherwise, so a null result means the value was
 * present. The default string and color lookups ignore their type argument and always return null
 * and black.
 */
package com.evdevel.keywordanalyzer;

import com.evdevel.AbstractApplication;
import com.evdevel.util.Message;

import java.awt.Color;

public class NotFoundMessages
{
    public static String[] getDefaultStrings(int type)
    {
        return null;
    }
    
    public static Color getDefaultColor(int type)
    {
        return Color.BLACK;
    }

    public static String[] getTitleMessages(String title)
    {
        // Only the empty string counts as missing; a null title throws from length() instead of
        // being treated as absent.
        if (title.length() == 0) 
        {
            return new String[] {Message.Arg(AbstractApplication.getResourceBundle(), "kw.analysis.title.notfound"), 
                                 Message.Arg(AbstractApplication.getResourceBundle(), "kw.analysis.title.notfound1")};
        }
        return null;
    }

    public static String[] getAuthorMessages(String author)
    {
        if (author.length() == 0) 
        {
            return new String[] {Message.Arg(AbstractApplication.getResourceBundle(), "kw.analysis.meta.author.notfound"), 
                                 Message.Arg(AbstractApplication.getResourceBundle(), "kw.analysis.meta.author.notfound1")};
        }   
        return null;
    }

    public static String[] getKeywordsMessages(String keywords)
    {
        if (keywords.length() == 0)
        {
            // The second line uses the same resource key as the robots message.
            return new String[] {Message.Arg(AbstractApplication.getResourceBundle(), "kw.analysis.meta.kw.notfound"), 
                                 Message.Arg(AbstractApplication.getResourceBundle(), "kw.analysis.meta.notfound1")};
        } 
        return null;
    }

    public static String[] getRobotsMessages(String robots)
    {
        if (robots.length() == 0)
        {
            return new String[] {Message.Arg(AbstractApplication.getResourceBundle(), "kw.analysis.meta.robots.notfound"), 
                                 Message.Arg(AbstractApplication.getResourceBundle(), "kw.analysis.meta.notfound1")};
        } 
        return null;
    }
}
