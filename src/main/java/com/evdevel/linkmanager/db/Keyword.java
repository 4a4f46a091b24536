package com.evdevel.linkmanager.db;

import java.awt.Color;
import java.io.Serializable;

/**
 * 
 * A Keyword entity. 
 * It contains the text, the color and the matching rule
 *
 */
public class Keyword implements Serializable
{
    static final long serialVersionUID = 1111111;
       
    private String mKeyword;
    private Color mColor;
    private byte mMatching;
    
    /**
     * Matches treats any value other than kMatchingContains as an exact match.
     */
    public static final byte kMatchingContains = 0;
    public static final byte kMatchingExactMatch = 1;
    
    /**
     * Constructor for Keyword
     * 
     * @param keyword String
     * @param color Color
     * @param matching, byte
     */
    
    public Keyword(String keyword, Color color, byte matching)
    {
        mKeyword = keyword;
        mColor = color;
        mMatching = matching;
    }
    
    /** 
     * Returns the current keyword
     * 
     * @return keyword, String
     */    
    
    public String GetKeyword()
    {
        return mKeyword;
    }

    /**
     * Sets the current keyword text to the param specified
     * @param keyword, String
     */
    public void SetKeyword(String keyword)
    {
        mKeyword = keyword;
    }

    /**
     * Returns the keyword color
     * 
     * @return mColor, The keyword color, Color
     */
    public Color GetColor()
    {
        return mColor;
    }

    /**
     * Sets the color specified to the current keyword
     * 
     * @param color The color in which the keyword will be set
     */
    public void SetColor(Color color)
    {
        mColor = color;
    }
    
    /**
     * Returns the current matching algorithm 
     * 
     * @return mMatching, byte
     */
    public byte GetMatching()
    {
        return mMatching;
    }
    
    /**
     * Sets the current keyword matching algorithm
     * 
     * @param inValue byte
     */
    public void SetMatching(byte inValue)
    {
        mMatching = inValue;
    }

    /**
     * The keyword textual representation. 
     */
    public String toString()
    {        
    	return mKeyword;
    }
    
    /**
     * Validates if two keywords are the same
     * @param keyword
     */
    
    public boolean equals(Object keyword)
    {
        // Compares the text, ignoring case, against obj.toString(). A String with the same text
        // therefore counts as equal, and a null argument throws.
        return mKeyword.equalsIgnoreCase(keyword.toString());
    }
    
    /**
     * The keyword hashCode. 
     */
    public int hashCode()
    {        
    	int h = 0;
    	for (int i = 0; i < mKeyword.length(); i++)
    	{
    	    h = 31 * h + Character.toLowerCase(Character.toUpperCase(mKeyword.charAt(i)));
    	}
    	return h;
    }
        
    /**
     * Checks if the keyword from this inLinkText is contained or matches it. 
     * 
     * @param inLinkText, String
     * @param keyword, Keyword
     * 
     * @return <code>true</code>
     * if the keyword from this inLinkText is contained or matches it, otherwise <code>false</code>. 
     */
    public static boolean Matches(String inLinkText, Keyword keyword)
    {
        boolean matched = false;
        // Only the link text is lower-cased. The keyword is compared as stored, so it must be kept
        // in lower case to match.
        inLinkText = inLinkText.toLowerCase();

        if (keyword.GetMatching() == kMatchingContains)
        {            
            // The keyword may appear anywhere in the text. An empty keyword matches every text,
            // since indexOf("") returns 0.
            matched = (inLinkText.indexOf(keyword.GetKeyword()) != -1);
        }
        else
        {
            //an exact match for the current kewyord
            matched = (inLinkText.equals(keyword.GetKeyword()));
        }

        return matched;
    }
    
}
