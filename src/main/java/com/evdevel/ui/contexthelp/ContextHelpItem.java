package com.evdevel.ui.contexthelp;

/** The context help item that ContextHelpFactory makes. */
public class ContextHelpItem extends ContextHelpComponent
{
    public ContextHelpItem(String id, Object data)
    {
        super(id, data);
    }
}
