/*
 * Routes SQL statements and queries to one of three database connections installed through an
 * access-key-checked setter, and answers date-bounded queries by mapping each day to a database
 * file. A day maps either to a month's archived file, named from the Julian day of that month's
 * first day plus ".db", or to the primary's current database. Archived files are read through
 * pending queries from the ConnectionManager and the current one through the primary, all into the
 * caller's result set. Cached result sets are refilled under their own lock only when forced or
 * out of sync.
 */
package com.evdevel.db;

import com.evdevel.AbstractApplication;
import com.evdevel.AccessKey;
import com.evdevel.ConfigurationException;
import com.evdevel.data.DataRangeFilter;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.resultset.DoubleHashtableResultSet;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.logging.Level;

class DatabaseConnectionSet extends CachedDatabaseBase
{
	// connection ids
	private static final int CONNECTION_PRIMARY = 0;
	/**
	 * These ids select the branch in the switch of fetchCached and fetchDoubleCached.
	 */
	private static final int CONNECTION_SECONDARY = 1;
	private static final int CONNECTION_TERTIARY = 2;
	private static final int CONNECTION_QUATERNARY = 3;

	/**
	 * Fetched from ConnectionManager.getInstance() on the first queryDay call and kept for later
	 * calls.
	 */
	private ConnectionManager connectionManager;
	/**
	 * Set by setConnections and cleared by resetConnections; routing methods use them without null
	 * checks, so setConnections must run first, and every day-based method casts the primary to
	 * DateAwareDatabase.
	 */
	private AbstractDatabase primaryDb;
	private AbstractDatabase secondaryDb;
	private AbstractDatabase tertiaryDb;
	
	// instance id
	private static int instanceCount = 0; 
	/**
	 * Each instance takes the next value of a class-wide counter starting at 0: the first instance
	 * gets 0, the second 1.
	 */
	private Integer instanceId = Integer.valueOf( instanceCount++);

	// last error
	private SQLite.Exception lastError;
	
	public final Integer getInstanceId()
	{
		return instanceId;
	}

	public DatabaseConnectionSet()
	{
	}
	
	@Override
	public void setConnections( Object key, Database2 primaryDb, Database2 secondaryDb, Database2 tertiaryDb)
	{
		// Only an AccessKey is accepted; any other key type is logged at SEVERE and rejected with
		// IllegalArgumentException before any connection is replaced.
		if( ! (key instanceof AccessKey))
		{
			IllegalArgumentException ex = new IllegalArgumentException(
				"Invalid argument type :" + key.getClass() + ".");
			
			AbstractApplication.a( 
				Level.SEVERE, "Failed setting up database connections: ", ex);
				
			throw ex;
		}
		
		// Each argument must be an AbstractDatabase or null, otherwise the cast throws
		// ClassCastException.
		this.primaryDb = (AbstractDatabase)primaryDb;
		this.secondaryDb = (AbstractDatabase)secondaryDb;
		this.tertiaryDb = (AbstractDatabase)tertiaryDb;
	}
  
	@Override
	public void resetConnections( Object key)
	{
		if( ! (key instanceof AccessKey))
		{
			IllegalArgumentException ex = new IllegalArgumentException(
				"Invalid argument type :" + key.getClass() + ".");
			
			AbstractApplication.a(
				Level.SEVERE, "Failed resetting database connections: ", ex);
				
			throw ex;
		}
		
		// Until setConnections runs again, every routing method fails on the null connection.
		primaryDb = null;
		secondaryDb = null;
		tertiaryDb = null;
	}

	@Override
	public final void executePrimary( String sqlExpr) throws SQLite.Exception
	{
		primaryDb.executeUpdate( sqlExpr); 
	} 
	
	@Override
	public final void queryPrimary( String sqlQuery, AbstractResultSet resultSet) throws SQLite.Exception
	{
		primaryDb.query( sqlQuery, resultSet);
	}
	
	@Override
	public final void executePrimary( String sqlExpr, String[] args) throws SQLite.Exception
	{
		primaryDb.executeUpdate( sqlExpr, args);
	}

	@Override
	public final void queryPrimary( String sqlQuery, AbstractResultSet resultSet, String[] args) throws SQLite.Exception
	{
		primaryDb.query( sqlQuery, resultSet, args);
	}

	@Override
	public final void querySecondary( String sqlQuery, AbstractResultSet resultSet, String[] args) throws SQLite.Exception
	{
		secondaryDb.query( sqlQuery, resultSet, args);
	}

	@Override
	public final void executeSecondary( String sqlExpr, String[] args) throws SQLite.Exception
	{
		secondaryDb.executeUpdate( sqlExpr, args);
	}

	@Override
	public final void executeSecondary( String sqlExpr) throws SQLite.Exception
	{
		secondaryDb.executeUpdate( sqlExpr); 
	} 
	
	@Override
	public final void querySecondary( String sqlQuery, AbstractResultSet resultSet) throws SQLite.Exception
	{
		secondaryDb.query( sqlQuery, resultSet);
	} 
	
	@Override
	public final void executeTertiary( String sqlExpr) throws SQLite.Exception
	{
		tertiaryDb.executeUpdate( sqlExpr); 
	} 
	
	@Override
	public final void queryTertiary( String sqlQuery, AbstractResultSet resultSet) throws SQLite.Exception
	{
		tertiaryDb.query( sqlQuery, resultSet);
	} 
	
	@Override
	public final int getPrimaryVersion()
	{
		return primaryDb.getVersion();
	}
	
	@Override
	public final int getSecondaryVersion()
	{
		return secondaryDb.getVersion();
	}
	
	@Override
	public final int getTertiaryVersion() 
	{
		return tertiaryDb.getVersion();
	}
		
	// query result sets
	@Override
	public final synchronized void queryBetween( String sqlQuery, AbstractResultSet result, JulianDay start, JulianDay end, 
		boolean throwExceptionIfError) 
			throws SQLite.Exception, ConfigurationException
	{
		// A name is null when its day is null or no database holds that day, and that end of the
		// range is then skipped.
		String startFname = getDayDatabaseName( start);
		String endFname = getDayDatabaseName( end);

		boolean started = false;
		boolean ended = false;
		
		if( startFname != null)
		{
			// A start day held by the current database is not read through queryDay; it is covered
			// by the single primary query at the end.
			started = startFname.compareTo( ((DateAwareDatabase)primaryDb).getCurrentDatabaseName()) == 0;
			
			if( ! started) queryDay( sqlQuery, result, startFname, throwExceptionIfError);			
		}
		
		if( endFname != null)
		{
			ended = endFname.compareTo( ((DateAwareDatabase)primaryDb).getCurrentDatabaseName()) == 0;

			// The end's file is skipped when it equals the start's file, so a range inside one
			// archived month is read once. Only the start and end days' databases are read; months
			// between them are not visited.
			if( ! ended && (startFname == null || endFname.compareTo( startFname) != 0))
				queryDay( sqlQuery, result, endFname, throwExceptionIfError);
		}			
				
		// Example: start in an archived month and end in the current month gives queryDay for the
		// start file, then one primary query; both days in the current month also give exactly one
		// primary query.
		if( ended || started)
			queryPrimary( sqlQuery, result);
	}

	@Override
	public final synchronized void queryForDay( String sqlQuery, AbstractResultSet result, JulianDay day, 
		boolean throwExceptionIfError) 
			throws SQLite.Exception, ConfigurationException
	{
		String fname = getDayDatabaseName( day);
  		
		boolean started = false;

		// When no database holds the day, nothing is queried and the result set is left unchanged.
		if( fname != null)
		{
			started = fname.compareTo( ((DateAwareDatabase)primaryDb).getCurrentDatabaseName()) == 0;
			
			if( ! started) queryDay( sqlQuery, result, fname, throwExceptionIfError);			
		}
  		
		if( started)
			queryPrimary( sqlQuery, result);
	}
	 
	@Override
	public final synchronized void queryForDayOrCurrent( String sqlQuery, AbstractResultSet result, JulianDay day, 
		boolean throwExceptionIfError) 
			throws SQLite.Exception, ConfigurationException
	{
		String fname = getDayDatabaseName( day);
		
		// Falls back to the primary both when the day is null or unmapped and when it maps to the
		// current database, so exactly one query runs on every call.
		if( fname != null && 
			! ((DateAwareDatabase)primaryDb).getCurrentDatabaseName().equals( fname))
		{
			queryDay( sqlQuery, result, fname, throwExceptionIfError);
		}
		else
		{
			queryPrimary( sqlQuery, result);
		}
	}
	
	@Override
	public final synchronized void queryForDays( String sqlQuery, AbstractResultSet result, ArrayList days, 
		boolean throwExceptionIfError) 
			throws SQLite.Exception, ConfigurationException
	{
		// The set detects repeated files while the list keeps first-seen order, so several days of
		// one month produce a single query.
		HashSet distinctDays = new HashSet();
		ArrayList filenames = new ArrayList();

		for( Object dayObj : days)
		{		
			JulianDay day = null;
			
			// An element may be a DataRangeFilter, whose day field is used, or a JulianDay; any
			// other element type throws ClassCastException.
			if( dayObj instanceof DataRangeFilter)
				day = ((DataRangeFilter)dayObj).day;
			else 
				day = (JulianDay) dayObj;

			String fname = null;

			if( day != null)
				fname = getDayDatabaseName( day);
			else
				continue;					
			
			// Null days and days with no database are skipped without error.
			if( fname == null || distinctDays.contains( fname)) continue;
			
			filenames.add( fname);
			distinctDays.add( fname);
		}
  		
		String currentFname = ((DateAwareDatabase)primaryDb).getCurrentDatabaseName();
		
		for( int i = 0; i < filenames.size(); i++)
		{
			String fname = (String) filenames.get( i);

			// Each distinct file is queried once, through the primary when it is the current
			// database and through queryDay otherwise, in the order the days were given.
			if( currentFname.equals( fname))
			{
				queryPrimary( sqlQuery, result);
			}
			else
			{
				queryDay( sqlQuery, result, fname, throwExceptionIfError);
			}	
		}
	}

	@Override
	public final synchronized void queryRange( String sqlQuery, AbstractResultSet result, JulianDay start, JulianDay end, 
		boolean throwExceptionIfError) 
			throws SQLite.Exception, ConfigurationException
	{
		ArrayList dbList;

		// Both bounds give the month files between them, no bounds give every listed database, and
		// exactly one bound gives only the last listed database.
		if( start != null && end != null)
		{
			dbList = getDatabaseNamesBetween( start, end);
		}
		else if( start == null && end == null)
		{	
			dbList = primaryDb.listDatabaseNames();
		}
		else
		{
			String fname = getLatestDatabaseName();
			
			dbList = new ArrayList();
			
			if( fname != null) dbList.add( fname);
		}
		
		// do the queries
		if( dbList != null)
		{
			// Every file in the list goes through queryDay, including one whose name matches the
			// current database.
			for( int i = 0; i < dbList.size(); i++)
			{
				String fname = (String) dbList.get( i);
				
				queryDay( sqlQuery, result, fname, throwExceptionIfError);
			}
		}

		// Null when end is null, which routes to the primary branch below.
		String endFname = getDayDatabaseName( end);
		
		// check end day
		if( endFname != null && 
			((DateAwareDatabase)primaryDb).getCurrentDatabaseName().compareTo( endFname) != 0 &&
			dbList != null && ! dbList.contains( endFname)
		)
		{
			// The end day's file is read separately only when it is neither the current database
			// nor already in the list.
			queryDay( sqlQuery, result, endFname, throwExceptionIfError);
		}
		else
		{
			// Reached when end is null or unmapped, when the end day lies in the current database,
			// or when its file was already read. Example: start null and end in the current month
			// read the last listed file, then the primary.
			queryPrimary( sqlQuery, result);
		}		
	}
		
	// cached result sets
	@Override
	public final AbstractResultSet getPrimaryResultSet(
		AbstractResultSet result, String sqlQuery, boolean forceRefresh) 
			throws SQLite.Exception 
	{ 
		return fetchCached( CONNECTION_PRIMARY, result, sqlQuery, forceRefresh); 
	}
	
	@Override
	public final AbstractResultSet getSecondaryResultSet(
		AbstractResultSet result, String sqlQuery, boolean forceRefresh) 
			throws SQLite.Exception 
	{ 
		return fetchCached( CONNECTION_SECONDARY, result, sqlQuery, forceRefresh); 
	}

	@Override
	public final AbstractResultSet getTertiaryResultSet(
		AbstractResultSet result, String sqlQuery, boolean forceRefresh) 
			throws SQLite.Exception 
	{ 
		return fetchCached( CONNECTION_TERTIARY, result, sqlQuery, forceRefresh); 
	}

	private AbstractResultSet fetchCached( int connId, AbstractResultSet result, String sqlQuery, boolean forceRefresh) 
		throws SQLite.Exception
	{
		// The caller's object is both the cache and the lock, so a null one is reported as an
		// SQLite error instead of being replaced.
		if( result == null)
		{
			throw new SQLite.Exception( "Null result set");
		}

		// Locking on the result's own lock object serialises refreshes of the same cached set
		// while different sets refresh independently.
		synchronized( result.GetLockObject())
		{
			// forceRefresh rebuilds even an in-sync set; otherwise a set already in sync is
			// returned without any query.
			if( forceRefresh || ! result.IsInSync())
			{
				AbstractApplication.a( Level.FINEST, "Cached resultset : " + result.IsInSync());
							
				// The previous rows are discarded before the refill, so the set never mixes old
				// and new rows.
				result.CleanupAll();
				result.SetInSync( false);
				
				switch( connId)
				{
				case CONNECTION_PRIMARY:
					primaryDb.query( sqlQuery, result);
					break;
				case CONNECTION_SECONDARY:
					secondaryDb.query( sqlQuery, result);
					break;
				case CONNECTION_TERTIARY:
					tertiaryDb.query( sqlQuery, result);
					break;
				default:
					break;
				}
				
				// If the query throws, this line is not reached and the flag stays false.
				result.SetInSync( true);
			}
		}
		
		// The same object that was passed in, now filled.
		return result;				
	}

	@Override
	public DoubleHashtableResultSet getSecondaryCached( DoubleHashtableResultSet result, String sqlQuery) 
		throws SQLite.Exception 
	{ 
		return fetchDoubleCached( CONNECTION_SECONDARY, result, sqlQuery);
	}

	@Override
	public DoubleHashtableResultSet getTertiaryCached( DoubleHashtableResultSet result, String sqlQuery) 
		throws SQLite.Exception 
	{ 
		return fetchDoubleCached( CONNECTION_TERTIARY, result, sqlQuery);
	}

	private DoubleHashtableResultSet fetchDoubleCached( int connId, 
		DoubleHashtableResultSet result, String sqlQuery) 
			throws SQLite.Exception
	{
		if( result == null)
		{
			throw new SQLite.Exception( "Null result set");
		}

		synchronized( result.GetLockObject())
		{
			// There is no forced refresh here: a set already in sync is never refetched through
			// these methods. The flag needs no clearing first because this branch runs only while
			// it is false, and a failing query leaves it false so the next call retries.
			if( ! result.IsInSync())
			{
				AbstractApplication.a( Level.FINEST, "Cached resultset : " + result.IsInSync());
							
				result.CleanupAll();
				
				switch( connId)
				{
				case CONNECTION_PRIMARY:
					primaryDb.query( sqlQuery, result);
					break;
				case CONNECTION_SECONDARY:
					secondaryDb.query( sqlQuery, result);
					break;
				case CONNECTION_TERTIARY:
					tertiaryDb.query( sqlQuery, result);
					break;
				default:
					break;
				}
				
				result.SetInSync( true);
			}
		}
		
		return result;				
	}
	
	// private
	private void queryDay( String sqlQuery, AbstractResultSet result, String fname, boolean throwExceptionIfError) 
		throws SQLite.Exception, ConfigurationException 
	{
    	if( connectionManager == null)
    	{
    		connectionManager = ConnectionManager.getInstance();
    	}
    	
        PendingQuery pQuery = null;
		try 
		{				
		    // The pending query is keyed by the primary's connection key and the day's file name.
		    pQuery = connectionManager.getPendingQuery( ((DateAwareDatabase)primaryDb).getConnectionKey(), fname);
		    
		    // A pending query that is not ready adds no rows and reports nothing.
		    if( ! pQuery.isReady()) return;
		    
		    pQuery.applyTo( sqlQuery, result);
		    pQuery.run();
		}
		catch( ConfigurationException cfgEx)
		{
    		// throwExceptionIfError decides whether a failure stops the caller or is only logged
    		// at SEVERE, letting multi-file callers go on to their remaining files.
    		if( throwExceptionIfError)
    			throw cfgEx;
    		else
    			AbstractApplication.a( Level.SEVERE, Message.Arg( AbstractApplication.ds(), "error.db.cannot.init.prev.db", fname), cfgEx);
		}
		catch( SQLite.Exception ex)
		{
    		if( throwExceptionIfError)
    			throw ex;
    		else
    			AbstractApplication.a( Level.SEVERE, Message.Arg( AbstractApplication.ds(), "error.db.cannot.query.prev.db", fname), ex);
		}
  	}

	/** Returns the file name of the database holding the given day's data: the month's
	 *  database if it is listed, else the current database if the day is not before its start.
	 *  Returns null if day is null or no database matches.
	 */
	private String getDayDatabaseName( JulianDay day)
	{
		if( day != null)
		{
			DateAwareDatabase db = (DateAwareDatabase) primaryDb;
			
			Calendar cal = new GregorianCalendar();
			cal.setTime( day.GetGregorianDate());
			
			int month = cal.get( Calendar.MONTH);
			int year = cal.get( Calendar.YEAR);
			// Calendar.MONTH is zero-based while JulianDay takes a one-based month, hence the +1;
			// day 1 gives the first day of the day's month.
			JulianDay monthDay = new JulianDay( year, month + 1, 1);
			int month_day = monthDay.GetJulianDay();
			
			// The lookup needs an exact match of the whole "<Julian day>.db" string in this list.
			ArrayList databaseNames = db.listDatabaseNames();
	
			// look for the month's database
			int index = databaseNames.indexOf( String.valueOf( month_day) + ".db");
			
			String rDBName = null;
			if( index != -1)
			{				
				rDBName = (String) databaseNames.get( index);
			}
			else
			{
				// the day may belong to the current database
				if( db.getCurrentDatabaseName() != null)
				{
					// The current database's first covered day is derived from its name; a day on
					// or after it belongs to the current database when no archived file matched.
					int currMonthStart = DateAwareDatabase.getDatabaseStartDay( db.getCurrentDatabaseName());
					
					if( day.GetJulianDay() >= currMonthStart)
					{
						// return current db name
						return db.getCurrentDatabaseName();
					}
				}
			}
			
			return rDBName;
		}
		
		return null;
	}
	
	
	
	private final String getLatestDatabaseName()
	{
		ArrayList dbList = primaryDb.listDatabaseNames();
		
		// An empty list gives null, which queryRange turns into an empty list of files.
		if( dbList.size() == 0) return null;
		
		// The last entry in listDatabaseNames order.
		return (String) dbList.get( dbList.size() - 1);
	}
	
	
	private final ArrayList getDatabaseNamesBetween( JulianDay start, JulianDay end)
	{
		// Equal start and end days return every listed database, not just one month's.
		if( end.GetJulianDay() == start.GetJulianDay())
		{
			return primaryDb.listDatabaseNames();
		}

		// A start at or below Julian day 0 is treated as open-ended: every database up to end, via
		// getDatabaseNamesUntil.
		if( start.GetJulianDay() <= 0)
		{
			return primaryDb.getDatabaseNamesUntil( end);
		}
		
		ArrayList result = new ArrayList();

		// extract start day's month and year
		Calendar calendar = new GregorianCalendar();
		calendar.setTime( start.GetGregorianDate());
		int month = calendar.get( Calendar.MONTH);
		int year = calendar.get( Calendar.YEAR);
		JulianDay monthDay = new JulianDay( year, month + 1, 1);					
		// The first day of the start's month is the lower bound of the backward walk.
		JulianDay limit = monthDay;
			
		// extract end day's month and year
		calendar.setTime( end.GetGregorianDate());
		int endMonth = calendar.get( Calendar.MONTH);
		int endYear = calendar.get( Calendar.YEAR);
		
		// go back month by month
		boolean keepGoing = true;
		// The walk starts at end's date and steps back one month before adding, so end's own month
		// is never included. Example: start 10 January, end 20 March adds February, then January;
		// December is before the limit and stops the loop. An end inside or before the start's
		// month gives an empty list.
		while( keepGoing)
		{
			calendar.add( Calendar.MONTH, -1);
			
			month = calendar.get( Calendar.MONTH);
			year = calendar.get( Calendar.YEAR);
			monthDay = new JulianDay( year, month + 1, 1);					
			
			if( monthDay.GetJulianDay() >= limit.GetJulianDay())
			{
				// Names are built from dates and not checked against listDatabaseNames, so a month
				// without a database still gets an entry.
				String monthEntry = String.valueOf( monthDay.GetJulianDay()) + ".db";
				result.add( monthEntry);
			}
			else
			{
				keepGoing = false;
			}
		}
		
		// Sorted by the string order of the names.
		Collections.sort( result);
  		return result;
	}
	
	@Override
	public void setLastError( Object key, SQLite.Exception error)
	{
		// Same key rule as setConnections: anything but an AccessKey is logged and rejected.
		if( ! (key instanceof AccessKey))
		{
			IllegalArgumentException ex = new IllegalArgumentException(
				"Invalid argument type :" + key.getClass() + ".");
			
			AbstractApplication.a( 
				Level.SEVERE, "Failed resetting database connections: ", ex);
				
			throw ex;
		}
		
		// Stored as given; null clears the last error.
		lastError = error;
	}

	@Override
	public SQLite.Exception getLastError() { return lastError; }
	
	@Override
	public void executeDefault( String sqlExpr) throws SQLite.Exception
	{
		// The default methods all route to the primary connection.
		executePrimary( sqlExpr); 
	}

	@Override
	public void queryDefault( String sqlQuery, AbstractResultSet resultSet) throws SQLite.Exception
	{
		queryPrimary( sqlQuery, resultSet);
	}

	@Override
	public AbstractResultSet getDefaultResultSet( AbstractResultSet resultSet, String sqlQuery, boolean forceRefresh)
		throws SQLite.Exception
	{
		return fetchCached( CONNECTION_PRIMARY, resultSet, sqlQuery, forceRefresh);
	}
} // end of class
