/*
 * Pairs a search parameter's selected option index with its text. Both values are mutable through
 * setters, and toString gives output such as "SelectedIndex=2 ParamText=abc".
 */
package com.evdevel.linkmanager.searchengine;

/**
 * This class models a search engine parameter.
 */

public class SEParameter
{

    private int selectedIndex;

    private String paramText;

    /**
     * Stores both values unchanged. The text may be null, in which case toString prints "null".
     */
    public SEParameter(int selectedIndex, String paramText)
    {
        this.selectedIndex = selectedIndex;
        this.paramText = paramText;
    }

    public int GetSelectedIndex()
    {
        return this.selectedIndex;
    }

    public String GetParamText()
    {
        return this.paramText;
    }

    public void SetSelectedIndex(int index)
    {
        this.selectedIndex = index;
    }

    public void SetParamText(String text)
    {
        this.paramText = text;
    }

    @Override
    public String toString()
    {
        return "SelectedIndex=" + selectedIndex + " ParamText=" + paramText;
    }
}
