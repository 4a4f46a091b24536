package com.evdevel.ui;

/**
 * Interface providing a method to retrieve the text of a component.
 */
public interface TextSource
{
    /**
     * Retrieve the text
     * @return the text
     */
    String GetText();
}
