package com.evdevel.linkmanager.ui;

public interface ExpansionListener {

    /**
     * If this is a collapsible component, fires to its listeners the event
     * of expanding or collapsing.
     */
    public void FireExpansion( boolean expanded );
}
