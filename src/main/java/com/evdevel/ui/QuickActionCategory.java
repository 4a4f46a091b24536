package com.evdevel.ui;

/** A category of quick actions, as some tool panels name it. */
public class QuickActionCategory extends ActionCategory
{
    public QuickActionCategory(String title)
    {
        super(title);
    }
}
