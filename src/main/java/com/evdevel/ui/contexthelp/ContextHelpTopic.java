package com.evdevel.ui.contexthelp;

/** A context help topic, as some screens name a context help item. */
public class ContextHelpTopic extends ContextHelp
{
    public ContextHelpTopic(String id, Object data)
    {
        super(id, data);
    }

    public static ContextHelpItem create(String id, Object data)
    {
        return ContextHelpFactory.create(id, data);
    }
}
