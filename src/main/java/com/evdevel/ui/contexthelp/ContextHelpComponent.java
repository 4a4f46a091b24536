package com.evdevel.ui.contexthelp;

/** A context help component, as some screens name a context help item. */
public class ContextHelpComponent extends ContextHelpTopic
{
    public ContextHelpComponent(String id, Object data)
    {
        super(id, data);
    }
}
