/*
 * Keeps the project's bookmarks in memory and in the project database. The constructor reads the
 * bookmark rows and then, with one query per bookmark, each bookmark's key/value settings.
 * addBookmark writes a new bookmark and its settings and then appends it to memory. saveBookmarks
 * deletes the rows of bookmarks flagged removed and rebuilds the in-memory list from the given
 * list. getBookmarks hands out the live vector, so callers see later changes.
 */
package com.evdevel.bookmarks;

import com.evdevel.ConfigurationException;
import com.evdevel.db.DatabaseQueries;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.DatabaseTask;
import com.evdevel.project.ProjectDbReaderTask;
import com.evdevel.resultset.ResultSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

public class BookmarkStore
{
	/**
	 * Created only in load, which only the constructor calls; later changes refill this same
	 * vector.
	 */
	private Vector bookmarks;
	
	public Vector getBookmarks()
	{
		return bookmarks;
	}

	private AbstractProject project;
	
	public BookmarkStore(AbstractProject project)
	{
		this.project = project;
		load();
		
	}

	/**
	 * The bookmark rows must be loaded first, because each bookmark's id is what its settings are
	 * selected by.
	 */
	private void load()
	{
		bookmarks = new Vector();
		
		loadBookmarks();
		for (Iterator iterator = bookmarks.iterator(); iterator.hasNext();)
		{
			Bookmark bookmark = (Bookmark) iterator.next();
			loadBookmarkItems(bookmark);
		}
	}

	private void loadBookmarks()
	{
		final ResultSet rs = new ResultSet();
		
		ProjectDbReaderTask readerTask = new ProjectDbReaderTask()
		{
		
			@Override
			public String getReaderName()
			{
				
				return "Bookmarks Reader";
			}
		
			@Override
			public void runQuery() throws SQLite.Exception, ConfigurationException
			{
				executeQuery(DatabaseQueries.selectBookmarks(), rs);
				
			}};
		project.readDatabasesRetry(readerTask);
		
		Vector rows = rs.GetRows();
		for (Iterator iterator = rows.iterator(); iterator.hasNext();)
		{
			String [] values = (String[]) iterator.next();
			// Columns are read as id, name and page index; settings start as null and are filled
			// by loadBookmarkItems. Non-numeric id or page text makes parseInt throw
			// NumberFormatException.
			Bookmark bookmark = new Bookmark(Integer.parseInt(values[0]), values[1],null,Integer.parseInt(values[2]));
			bookmarks.add(bookmark);
		}
		
	}

	private void loadBookmarkItems(Bookmark bookmark)
	{
		final ResultSet rs = new ResultSet();
		// Copied into a final local so the anonymous reader task can use it.
		final int autoId = bookmark.getId();
		ProjectDbReaderTask readerTask = new ProjectDbReaderTask()
		{
		
			@Override
			public String getReaderName()
			{
				
				return "Bookmarks Items Reader";
			}
		
			@Override
			public void runQuery() throws SQLite.Exception, ConfigurationException
			{
				executeQuery(DatabaseQueries.selectBookmarkItems(autoId), rs);
				
			}};
		project.readDatabasesRetry(readerTask);
		
		Vector rows = rs.GetRows();
		for (Iterator iterator = rows.iterator(); iterator.hasNext();)
		{
			String [] values = (String[]) iterator.next();
			// Each row is one setting, taken as key then value.
			bookmark.addSetting(values[0], values[1]);
		}
		
	}

	public void addBookmark(final Bookmark bookmark)
	{
		// add to database
		DatabaseTask task = new DatabaseTask()
		{
		
			@Override
			public void runUpdate() throws SQLite.Exception, ConfigurationException
			{
				// bookmark info
				executeUpdate(DatabaseQueries.insertBookmark(bookmark.getName(), bookmark.getPageIndex()));
				// get the autoid
				bookmark.setId(getLastInsertId());
				// save all the settings
				for (Iterator iterator = bookmark.settings.keySet().iterator(); iterator.hasNext();)
				{
					String key = (String) iterator.next();
					String value  = (String) bookmark.settings.get(key);
					// Uses the id just set from the last insert, so the bookmark row must be
					// inserted before any of its settings.
					executeUpdate(DatabaseQueries.insertBookmarkItem(bookmark.id, key, value));
				}
				
			}};
		project.updateDatabaseRetrying(task);
		
		// Appended to memory only after updateDatabaseRetrying has returned.
		bookmarks.add(bookmark);
	}

	public void saveBookmarks(final Vector bookmarkList)
	{
		// delete the bookmarks marked for removal from the database
		DatabaseTask task = new DatabaseTask()
		{
		
			@Override
			public void runUpdate() throws SQLite.Exception, ConfigurationException
			{
				for (Iterator iterator = bookmarkList.iterator(); iterator.hasNext();)
				{
					Bookmark bm = (Bookmark) iterator.next();
					if (bm.isRemoved())
					{
						// A bookmark's settings rows are deleted before its own row.
						executeUpdate(DatabaseQueries.deleteBookmarkItems(bm.getId()));
						executeUpdate(DatabaseQueries.deleteBookmark(bm.getId()));
					}
				}
			}};
		project.updateDatabaseRetrying(task);
		
		// Rebuilt from bookmarkList, so the store then holds the passed objects minus those
		// flagged removed; bookmarks missing from bookmarkList leave memory but are not deleted
		// from the database.
		bookmarks.clear();
		for (Iterator iterator = bookmarkList.iterator(); iterator.hasNext();)
		{
			Bookmark bm = (Bookmark) iterator.next();
			if (!bm.isRemoved())
			{
				bookmarks.add(bm);
			}
		}
	}

	/**
	 * Collects each bookmark's name, not its id, in list order; returns an empty list when there
	 * are no bookmarks.
	 */
	public ArrayList getBookmarkIds()
	{
		ArrayList aList = new ArrayList();
		for (Iterator iterator = bookmarks.iterator(); iterator.hasNext();)
		{
			Bookmark bm = (Bookmark) iterator.next();
			aList.add(bm.getName());
		}
		return aList;
	}
	
	
}
