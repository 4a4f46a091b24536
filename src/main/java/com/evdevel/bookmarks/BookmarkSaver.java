/*
 * Builds a bookmark from the project's selected panel as soon as it is constructed, using the
 * given name with the panel's view settings and page index, and adds it to the project's bookmark
 * store; if the panel has no view settings, nothing is saved.
 */
package com.evdevel.bookmarks;

import com.evdevel.project.AbstractProject;
import com.evdevel.ui.ToolPanelBase;

public class BookmarkSaver
{
    private AbstractProject project;
    private String name;
    private Bookmark bookmark;
    
	public BookmarkSaver ( AbstractProject project, String name)
	{
		this.project   = project;
		this.name      = name;
        bookmark = createBookmark();
        saveBookmark();
	}

	private Bookmark createBookmark()
	{
		ToolPanelBase tp= project.getSelectedSettings();
		if ( tp.getViewSettings()!=null)
			return new Bookmark(name,tp.getViewSettings(), 
					tp.getPageIndex());
        else
            return null;
	}

	private void saveBookmark()
	{
        if (bookmark != null)
        {
            project.getBookmarks().addBookmark(bookmark);
        }
	}
}
