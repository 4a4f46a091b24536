package com.evdevel.ui;

import com.evdevel.ui.contexthelp.ContextHelpSet;

/** A panel that gives the context help shown beside it. */
public interface ContextHelpProvider
{
    ContextHelpSet GetContextHelp();
}
