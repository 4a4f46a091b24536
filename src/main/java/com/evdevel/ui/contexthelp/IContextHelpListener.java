package com.evdevel.ui.contexthelp;

/** Told when the user closes a ContextHelpPanel. */
public interface IContextHelpListener
{
    void HideContextHelp();
}
