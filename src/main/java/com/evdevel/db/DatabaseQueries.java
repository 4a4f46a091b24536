package com.evdevel.db;

import com.evdevel.keywordanalyzer.PageDownloader;
import com.evdevel.util.IntHashSet;
import com.evdevel.keywordanalyzer.Website;
import com.evdevel.keywordanalyzer.WebsiteURL;

/**
 * The SQL the program's own tables are read and written with (bookmarks, keyword optimizations,
 * keyword analysis websites, settings, the user log) and the JDBC parameters of the application
 * database. Text values are put in as SQL literals, with their quotes doubled.
 */
public class DatabaseQueries
{
	protected DatabaseQueries()
	{
	}

	/** value as an SQL text literal; NULL for null. */
	private static String text(String value)
	{
		return value == null ? "NULL" : "'" + value.replace("'", "''") + "'";
	}

	/** Rows of id, name and page index. */
	public static String selectBookmarks()
	{
		return "select ID, Name, ReportID from Bookmarks order by ID;";
	}

	/** Rows of setting key and value of a bookmark. */
	public static String selectBookmarkItems(int bookmarkId)
	{
		return "select Key, Value from BookmarksItems where BookmarkID = " + bookmarkId + ";";
	}

	public static String insertBookmark(String name, int pageIndex)
	{
		return "insert into Bookmarks (Name, ReportID) values (" + text(name) + ", " + pageIndex + ");";
	}

	public static String insertBookmarkItem(int bookmarkId, String key, String value)
	{
		return "insert into BookmarksItems (BookmarkID, Key, Value) values (" + bookmarkId + ", " + text(key) + ", "
			+ text(value) + ");";
	}

	public static String deleteBookmarkItems(int bookmarkId)
	{
		return "delete from BookmarksItems where BookmarkID = " + bookmarkId + ";";
	}

	public static String deleteBookmark(int bookmarkId)
	{
		return "delete from Bookmarks where ID = " + bookmarkId + ";";
	}

	/** Rows of id, website, keyword and date of the stored keyword optimizations. */
	public static String getKeywordOptimizationsQuery()
	{
		return "select ID, Website, Keyword, Date from WebsiteOptimization order by Date;";
	}

	/** Rows of item key and value of a keyword optimization. */
	public static String selectKeywordOptimization(int optimizationId)
	{
		return "select KEY, VALUE from WebsiteOptimizationValues where WebsiteOptimizationID = " + optimizationId + ";";
	}

	public static String insertWebsite(Website website)
	{
		return "insert into KeywordAnalysisWebsites (Website) values (" + text(website.GetDomain()) + ");";
	}

	public static String insertWebsiteURL(Website website, WebsiteURL url)
	{
		return "insert into KeywordAnalysisWebsitePages (WebsiteID, Page) values (" + website.GetId() + ", "
			+ text(url.GetURL()) + ");";
	}

	/** The ids as an SQL list: (1, 2, 3). */
	private static String idList(IntHashSet ids)
	{
		StringBuffer list = new StringBuffer("(");
		int[] keys = ids == null ? new int[0] : ids.getKeys();
		for (int i = 0; i < keys.length; i++)
			list.append(i > 0 ? ", " : "").append(keys[i]);
		return list.append(")").toString();
	}

	/** Deletes the keyword analysis websites of the ids, with their pages. */
	public static String deleteByIds(IntHashSet ids)
	{
		String list = idList(ids);
		return "delete from KeywordAnalysisWebsitePages where WebsiteID in " + list + ";\n"
			+ "delete from KeywordAnalysisWebsites where ID in " + list + ";";
	}

	/** Deletes the keyword analysis website pages of the ids. */
	public static String deleteRecords(IntHashSet ids)
	{
		return "delete from KeywordAnalysisWebsitePages where ID in " + idList(ids) + ";";
	}

	/** Rows of page rank, domain rank and domain of the page analysis of that key and day (AnalysisData). */
	public static String selectPageRank(int key, int julianDay)
	{
		return "select PageRank, AlexaRank, DomainIp from AnalysisData where WebsiteURLId = " + key + " and Date = "
			+ julianDay + ";";
	}

	/** Deletes the page analysis of that key and day, before it is stored again. */
	public static String resetAnalysis(int key, int julianDay)
	{
		return "delete from AnalysisData where WebsiteURLId = " + key + " and Date = " + julianDay + ";";
	}

	/** Stores the ranks the download found (under its mode and day). */
	public static String insertAnalysis(PageDownloader downloader)
	{
		return "insert into AnalysisData (WebsiteURLId, PageRank, AlexaRank, DomainIp, Date) values ("
			+ downloader.getMode() + ", " + downloader.getUrlRank() + ", " + downloader.getDomainRank() + ", "
			+ text(downloader.getDomain()) + ", " + downloader.getJulianDay() + ");";
	}

	/** Deletes the settings of the user (GlobalPreferences). */
	public static String deleteUserPreferences(int userId)
	{
		return GlobalPrefsSql.deleteGlobalPrefs(userId);
	}

	/** Adds a setting of the user (GlobalPreferences). */
	public static String insertUserPreference(String key, String value, int userId)
	{
		return GlobalPrefsSql.insertGlobalPref(key, value, userId);
	}

	/** The value of a project setting. */
	public static String getSetting(String key)
	{
		return "select value from ProjectPreferences where key = " + text(key) + ";";
	}

	/**
	 * The sent history the mail client lists with a folder: the contact requests sent from the
	 * project, for the sent folder (type 3) only. Rows of sender, recipient, subject, date, date,
	 * message, status, time, read flag, date and id.
	 */
	public static String forFolderType(int folderType)
	{
		return "select Sender, Recipient, Subject, Date, Date, Message, StatusID, Time, Read, Date, ID"
				+ " from ContactHistory where RequestSent = 1 and " + (folderType == 3 ? "1" : "0") + " order by ID;";
	}

	/** The message of a user log event (its row id). */
	public static String logEventQuery(long eventId)
	{
		return "select Message from UserLogger where rowid = " + eventId + ";";
	}

	public static String getDriverName()
	{
		return "org.sqlite.JDBC";
	}

	/** The JDBC address of the application database; mode 1 opens it read-only. */
	public static String getConnectionUrl(int mode)
	{
		return "jdbc:sqlite:" + getDatabaseName() + (mode == 1 ? "?open_mode=1" : "");
	}

	public static String getDatabaseName()
	{
		return ProjectDatabase2.DB_FILE_NAME;
	}
}
