package com.evdevel.linkmanager.searchengine;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Base of the web directories: holds the name, the categories found for the current domain and
 * the link to the next directory page, which the subclass fills in Parse.
 */
public abstract class AbstractLinkFromDirectory implements ILinkFromDirectory
{
    /** categories found for the current domain, null while none is found */
    protected ArrayList mCategories;

    /** link to the next directory page, null after the last one */
    protected String mNext;

    private String mName;

    protected void SetName(String name)
    {
        mName = name;
    }

    public String GetName()
    {
        return mName;
    }

    public String GetNext()
    {
        return mNext;
    }

    public Object GetLinkFromObjects()
    {
        return mCategories;
    }

    /**
     * Compiles a pattern that matches across lines and ignores case, as directory pages are read
     * with their line breaks.
     */
    public static Pattern GetPattern(String regex)
    {
        return Pattern.compile(regex, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    }
}
