package com.evdevel.ui;

/** A category of the quick launch dialog. */
public class QuickLaunchCategory extends ActionCategory
{
    public QuickLaunchCategory(String title)
    {
        super(title);
    }
}
