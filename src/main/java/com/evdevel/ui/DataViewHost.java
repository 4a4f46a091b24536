package com.evdevel.ui;

import com.evdevel.project.AbstractProject;

/**
 * The tool panel that hosts a data view: it gives the view its project and loads the view's
 * readers through it.
 */
public interface DataViewHost
{
    AbstractProject getProject();

    /** Loads the data of the given view reader through the project. */
    void requestData(DelegatingDatabase reader);

    /** Whether the host's project is open, so the view's data can be drawn. */
    boolean isLoaded();
}
