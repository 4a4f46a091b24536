/*
 * Drives a project database held by a server through the shared remote connection, sending text
 * commands and query objects and treating an "OK" string, or a result set for queries, as success.
 * Most failures are logged and shown through DisplayServerErrorMessage instead of thrown, so
 * callers check flags such as isOpen, isLocked and needsMigration. A project is opened, queried
 * and closed when left; forProject keeps one static instance and closes the previous one before
 * replacing it. Queries with result sets reuse one static SQLQuery, filled before each send and
 * reset afterwards.
 */
package com.evdevel.db;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.awrserver.LockException;
import com.evdevel.awrserver.db.LastInsertedRowID;
import com.evdevel.awrserver.db.ProjectOperationFailed;
import com.evdevel.awrserver.db.SQLQuery;
import com.evdevel.db.schema.DbSchemaUpgradeTool;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.ProgressDialog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

public class ProjectDatabase extends RemoteDatabase
	implements DatabaseOperation
{
	/**
	 * Text statements are sent as this prefix followed by the SQL; the last-inserted-id request
	 * uses the same prefix.
	 */
	private static String sqlPrefix = "sql 2\t";
	private static String lastInsertedIdSql = sqlPrefix + "lastInsertedID";
	
	/**
	 * Static, so every instance shares it; executeQuery fills it before a result-returning send
	 * and resets it in a finally block.
	 */
	private static SQLQuery sharedQuery = new SQLQuery( 2);
	
	/**
	 * open and closed are not opposites: a database whose close failed is neither, and a project
	 * needing migration has migrationNeeded set instead of open.
	 */
	private boolean open = false;
    private boolean closed = false;
    private boolean readOnly;
    private String projectDir;
    /**
     * The remote connection's version when this object was built; close compares it with the
     * current version.
     */
    private int initialVersion;    
    private boolean migrationNeeded = false;
    private boolean locked = false;
    private boolean exclusive = false;

	private static ProjectDatabase instance;
	
	/**
	 * A new instance is always built; the previous one is closed first and close's result is
	 * ignored, so a failed close does not block the switch.
	 */
	public static ProjectDatabase forProject( String projectPath)
	{
		if( instance == null)
			instance = new ProjectDatabase( projectPath, false, false);
		else
		{
			instance.close();
			instance = new ProjectDatabase( projectPath, false, false);
		}
			
		return instance;
	}
	
	protected ProjectDatabase( String projectDir, boolean useBooleanFormatV2, boolean readOnly)
	{   
		super( useBooleanFormatV2);
		this.projectDir = projectDir;
		initialVersion = getRemoteConnection().getVersion();

		this.readOnly = readOnly;	        
	}
	
	public String getFilePath() 
	{ 
		return projectDir + "/" + "project.db"; 
	}
	
	public boolean isClosed() { return closed; }
	public boolean isLocked() { return locked; }
	public boolean isExclusive() { return exclusive; }
	
	
	public void lock( boolean exclusive)
		throws FileNotFoundException, IOException, ConfigurationException, LockException
	{
		// With no available connection nothing is sent or reported and locked keeps its value.
		if( ! getRemoteConnection().isAvailable())
		{	
			return;
		}
		
		Exception lockException = null;

		try
		{
			Object result = getRemoteConnection().send( exclusive ? "begin prj exclusive":"begin prj", true, this);
			
			// Any reply starting with "OK" counts; other replies are logged and shown, and locked
			// is left unchanged.
			if( result instanceof String && 
				((String)result).startsWith( "OK"))			
			{
				// lock ok
				locked = true;
				this.exclusive =  exclusive;
				return;
			}
			
			AbstractApplication.a( getLogLevel(), Message.Arg( AbstractApplication.ds(), "remote.prj.db.err.acqlock", projectDir)
					+ (result != null ? " : " + result:""));
			AbstractApplication.DisplayServerErrorMessage(projectDir);
		}
		catch( ClassNotFoundException ex)
		{
			// Only ClassNotFoundException is caught and reported in finally; IOException,
			// ConfigurationException and LockException reach the caller.
			lockException = ex;
		}
		finally
		{
			if( lockException != null)
			{
				String msg = lockException.getMessage();
				
				AbstractApplication.a( getLogLevel(), Message.Arg( AbstractApplication.ds(), "remote.prj.db.err.acqlock", projectDir)
						+ (msg != null ? " : " + msg:""));
				
				AbstractApplication.DisplayServerErrorMessage(projectDir);
			}
		}
	}
	
	public void unlock()
	throws IOException, ConfigurationException
	{
		if( ! getRemoteConnection().isAvailable()) 
		{
			return;
		}
		
		Exception lockException = null;

		try
		{
			// A reply starting with "OK" clears both locked and exclusive; anything else leaves
			// them set.
			Object result = getRemoteConnection().send( "end prj", false, this);
			
			if( result instanceof String && 
				((String)result).startsWith( "OK"))			
			{
				// lock released
				locked = false;
				this.exclusive =  false;
				return;
			}
			
			AbstractApplication.a( getLogLevel(), Message.Arg( AbstractApplication.ds(), "remote.prj.db.err.rlslock", projectDir)
					+ (result != null ? " : " + result:""));

			AbstractApplication.DisplayServerErrorMessage(projectDir);
		}
		catch( ClassNotFoundException ex)
		{
			lockException = ex;
		}
		catch( LockException ex)
		{
			lockException = ex;
		}
		finally
		{
			if( lockException != null)
			{
				String msg = lockException.getMessage();
				
				AbstractApplication.a( getLogLevel(), Message.Arg( AbstractApplication.ds(), "remote.prj.db.err.rlslock", projectDir)
						+ (msg != null ? " : " + msg:""));
				
				AbstractApplication.DisplayServerErrorMessage(projectDir);
			}
		}
	}
    
	public boolean close()
    {
    	// A database that is neither open nor awaiting migration, including one never opened, is
    	// marked closed without contacting the server.
    	if( ! (open || migrationNeeded))
			closed = true;
    	
        if( closed) return closed;

        // When the connection's version differs from the one captured at construction, the flags
        // are reset and true returned without sending close.
        if( initialVersion != getRemoteConnection().getVersion())
        {
        	closed = true;
        	open = false;
        	migrationNeeded = false;
        	return true;
        }
        
        // The flags are cleared before sending, so a failed close leaves the object neither open
        // nor closed and returns false; a second call then marks it closed without contacting the
        // server.
        open = false;
        migrationNeeded = false;
        
        if( ! getRemoteConnection().isAvailable()) return closed;
		
        Exception otherException = null;
        
		try
		{
			Object response = getRemoteConnection().send( "close", false, this);
			
			// Here the reply must equal "OK" exactly, not just start with it.
			if( response instanceof String && 
				((String)response).equals( "OK"))
			{
				closed = true;
				return closed;
			}

			AbstractApplication.a( getLogLevel(), Message.Arg( AbstractApplication.ds(), "remote.prj.db.err.close", projectDir)
				+ (response != null ? " : " + response:""));
			
			AbstractApplication.DisplayServerErrorMessage(projectDir);
		}
		catch( IOException ioEx)
		{
			// All four checked exceptions are caught and reported, so close never throws them.
			otherException = ioEx;
		}
		catch( ClassNotFoundException ex)
		{
			otherException = ex;
		}
		catch( LockException lockException)
		{
			otherException = lockException;
		}
		catch( ConfigurationException configException)
		{
			otherException = configException;
		}
		finally
		{
			if( otherException != null)
			{
				String msg = otherException.getMessage();
				
				AbstractApplication.a( getLogLevel(), Message.Arg( AbstractApplication.ds(), "remote.prj.db.err.close", projectDir)
						+ (msg != null ? " : " + msg:""));
				
				AbstractApplication.DisplayServerErrorMessage(projectDir);
			}
		}
		
		return closed;
    }
    
	/**
	 *  For non-query operations (CREATE/ ALTER/ DROP etc.)
	 */
	void execute( String sqlStmt)
		throws SQLite.Exception, ConfigurationException
	{
		executeQuery( sqlStmt, null);
	}

	/**
	 *  Executes both query or non-query operations
	 */
	void executeQuery( String sqlStmt, AbstractResultSet results)
		throws SQLite.Exception, ConfigurationException
	{
		// Null or empty statements and an unavailable connection return without sending or
		// reporting anything. A closed database (the project was left) refuses the statement, as
		// a local one does, rather than send it to the project the connection holds now.
		if( sqlStmt == null || sqlStmt.length() == 0)
			return;
		
		if( closed)
			throw new SQLite.Exception( "database not open: " + projectDir);
		
		if( ! getRemoteConnection().isAvailable())
		{
			return;
		}

		Exception ioException = null;
		
		try
		{
			// Only result-returning calls use the shared query object; statements go out as
			// prefixed text.
			if( results != null)
			{
				sharedQuery.SetSqlSelect( sqlStmt);
				sharedQuery.SetResultSet( results);				
			}
			
			Object result = results != null ? 
					getRemoteConnection().send( sharedQuery, this) : 
					getRemoteConnection().send( ProjectDatabase.sqlPrefix + sqlStmt, false, this);
			
			// A query succeeds when a result set comes back, a statement when the reply is exactly
			// "OK".
			if( results != null &&
				result instanceof AbstractResultSet)
			{
				return;
			}
			
			if( result instanceof String &&
				((String)result).equals( "OK"))
				{
					return;
				}
				
			// Any other reply is logged with the SQL text and shown, and the method returns
			// normally, so a server-side failure is not thrown.
			AbstractApplication.a( getLogLevel(), Message.Arg( AbstractApplication.ds(), "remote.prj.db.err.sql", projectDir)
				+ (sqlStmt != null ? "[SQL " + sqlStmt + "] " : " ") 
				+ (result != null ? " : " + result:""));
				
			AbstractApplication.DisplayServerErrorMessage(projectDir);
		}
		catch( IOException io)
		{
			ioException = io;
		}
		catch( ClassNotFoundException ex)
		{
			ioException = ex;
		}
		catch( LockException lockException)
		{
			ioException = lockException;
		}
		finally
		{
			// The shared query is reset only when this call filled it, whether the send succeeded
			// or threw.
			if( results != null)
				sharedQuery.Reset();

			if( ioException != null)
			{
				String msg = ioException.getMessage();
				
				AbstractApplication.a( getLogLevel(), Message.Arg( AbstractApplication.ds(), "remote.prj.db.err.sql", projectDir)
						+ (msg != null ? " : " + msg:""));
				
				AbstractApplication.DisplayServerErrorMessage(projectDir);
			}
		}
	}
	
	/**
	 *  As executeQuery, with the values of the SQL's parameters (%q and %Q) sent in the query
	 *  object for the server to bind; a statement gets an empty result set to send.
	 */
	void executeQuery( String sqlStmt, AbstractResultSet results, String[] args)
		throws SQLite.Exception, ConfigurationException
	{
		// The finally block clears the arguments even when executeQuery returns early or throws,
		// so they never carry over into the next statement.
		sharedQuery.SetArgs( args);
		try
		{
			// A null results is replaced by an empty result set so the statement goes through the
			// query object, the only path that carries the arguments.
			executeQuery( sqlStmt, results != null ? results : new com.evdevel.resultset.ResultSet());
		}
		finally
		{
			sharedQuery.SetArgs( null);
		}
	}

	/**
	 *  The project database's SQL, with the values of its parameters (%q and %Q) or none, run by
	 *  the server; each row goes to rs.
	 */
	public void query( String sqlStmt, AbstractResultSet rs, String[] args) throws SQLite.Exception
	{
		try
		{
			// Without arguments a null rs sends the statement as text; with arguments it goes
			// through the query object.
			if( args == null)
				executeQuery( sqlStmt, rs);
			else
				executeQuery( sqlStmt, rs, args);
		}
		catch( ConfigurationException e)
		{
			// Only the message is kept; the ConfigurationException itself is not attached as a
			// cause.
			throw new SQLite.Exception( e.getMessage());
		}
	}

	public void query( String sqlStmt, AbstractResultSet rs) throws SQLite.Exception
	{
		query( sqlStmt, rs, null);
	}

	public void executeUpdate( String sqlStmt, String[] args) throws SQLite.Exception
	{
		// With non-null args the statement runs through the query object with an empty result set;
		// with null args it goes out as text.
		query( sqlStmt, null, args);
	}

	int getLastInsertedId() throws ConfigurationException
	{
		if( ! getRemoteConnection().isAvailable())
		{
			// -1 is returned whenever no id is obtained: unavailable connection, a reply of
			// another type, or a caught failure; ConfigurationException still propagates.
			return -1;
		}

		Exception ioException = null;

		try
		{
			Object result = getRemoteConnection().send( ProjectDatabase.lastInsertedIdSql, false, this);
			
			if( result instanceof LastInsertedRowID)
			{
				return ((LastInsertedRowID)result).GetID();
			}
		
			AbstractApplication.a( getLogLevel(), Message.Arg( AbstractApplication.ds(), "remote.prj.db.err.lastinsertid", projectDir) 
				+ (result != null ? " : " + result:""));
			AbstractApplication.DisplayServerErrorMessage(projectDir);
		}
		catch( IOException io)
		{
			ioException = io;
		}
		catch( ClassNotFoundException ex)
		{
			ioException = ex;
		}
		catch( LockException lockException)
		{
			ioException = lockException;
		}
		finally
		{
			if( ioException != null)
			{
				String msg = ioException.getMessage();
				
				AbstractApplication.a( getLogLevel(), Message.Arg( AbstractApplication.ds(), "remote.prj.db.err.lastinsertid", projectDir)
					+ (msg != null ? " : " + msg:""));
					
				AbstractApplication.DisplayServerErrorMessage(projectDir);
			}
		}				
		
		return -1;
	}

	public ArrayList listBetween( JulianDay from, JulianDay to)
	{
		return null;
	}
    
	private void showProgress( final ProgressDialog entityProgressDialog, final boolean visible)
	{
		if( entityProgressDialog == null) return;

		// invokeLater makes the visibility change on the Swing event dispatch thread whichever
		// thread calls this; the parameters are final so the anonymous Runnable can read them.
		SwingUtilities.invokeLater
		(
			new Runnable()
			{
				public void run()
				{
					entityProgressDialog.setVisible( visible);
				}
			}
		);
	}
    
	public void open( boolean create) throws ConfigurationException
	{
		// Connects first when needed, so open can be the first call on a fresh connection.
		if( ! getRemoteConnection().isConnected())
		{
			getRemoteConnection().connect();
		}		
		
		Exception ioException = null;
		
		try
		{
			ProgressDialog p = null;
			
			// The migration check runs only when opening an existing project writable with a UI
			// shown; an "OK" reply to needsMigrate shows an indeterminate progress dialog for the
			// duration of the open.
			if( ! create && 
				! readOnly && 
				AbstractApplication.ShowUI())
			{
				Object result = getRemoteConnection().send( "needsMigrate " + projectDir, false, this);

				if( result instanceof String && 
					result.toString().equals( "OK"))
				{				
					p = new ProgressDialog(
						AbstractUserInterface.GetFrame(), 
							Message.Arg( AbstractApplication.ds(), "migrate.progress"), 
							false, AbstractApplication.ds());
					
					p.setMessage( Message.Arg( AbstractApplication.ds(), "migrate.progress") + " " + projectDir); 
					p.setIndeterminate( true);
					showProgress( p, true);
				}
			}

			Object result;
			try
			{
				// The command is "open" or "open new", a space, the project directory, and a tab
				// plus "ro" when read-only.
				result = getRemoteConnection().send(
						(create ? "open new" : "open") + ' ' + projectDir + (readOnly ? "\tro" : ""), false, this);
			}
			finally
			{
				// The dialog is hidden even when the send throws.
				if( p != null) showProgress( p, false);
			}
			
			if( result instanceof String)
            {
				if( ((String)result).equals( "OK"))
				{
					// open ok
					open = true;
					return;
				}
				
				// Any other string reply carries an error code parsed by RemoteConnections.
				int errCode = RemoteConnections.parseErrorCode( result);

				// This code sets migrationNeeded and returns normally with open still false; close
				// then still treats the database as in use.
				if( errCode == 73)
				{
					// project needs migration
					migrationNeeded = true;
					return;
				}

				// These ConfigurationExceptions are not caught below, so they reach the caller and
				// the finally block reports nothing extra.
				if( errCode == 74)
					throw new ConfigurationException(
						Message.Arg( AbstractApplication.ds(), "remote.prj.db.err.migrate", projectDir), 3);
				
				if( errCode == 19)
					throw new ConfigurationException(
						Message.Arg( AbstractApplication.ds(), "remote.prj.db.err.open", projectDir), 3);
				
				if( errCode == 75)
					throw new ConfigurationException(
						Message.Arg( AbstractApplication.ds(), "remote.prj.db.corrupt", projectDir), 8);

				// Any other error code returns silently with open still false.
				return;
            }
			
			AbstractApplication.a( getLogLevel(), Message.Arg( AbstractApplication.ds(), "remote.prj.db.err.open", projectDir)
					+ (result != null ? " : " + result:""));	
			AbstractApplication.DisplayServerErrorMessage(projectDir);
		}
		catch( IOException io)
		{
			// IOException, ClassNotFoundException and LockException are reported in finally
			// instead of thrown; ConfigurationException propagates.
			ioException = io;
		}
		catch( ClassNotFoundException ex)
		{
			ioException = ex;
		}
		catch( LockException lockException)
		{
			ioException = lockException;
		}
		finally
		{
			if( ioException != null)
			{
				String msg = ioException.getMessage();
				
				AbstractApplication.a( getLogLevel(), Message.Arg( AbstractApplication.ds(), "remote.prj.db.err.open", projectDir)
						+ (msg != null ? " : " + msg:""));
				
				AbstractApplication.DisplayServerErrorMessage(projectDir);
			}
		}
	}
 
	public boolean isOpen() { return open; }
	public boolean isReadOnly() { return readOnly; }
	public boolean needsMigration() { return migrationNeeded; }
	
	public ProjectOperationFailed getConnectedClients()
	{
		
		if( ! getRemoteConnection().isAvailable())
		{
			return null;
		}		
		
		Exception ioException = null;

		try
		{
			// Unlike the other sends, this one passes null instead of this database as its third
			// argument.
			Object result = getRemoteConnection().send( "getConnectedClients", false, null);
	
			if( result instanceof ProjectOperationFailed)
				return (ProjectOperationFailed)result;
			
			AbstractApplication.a( getLogLevel(), Message.Arg( AbstractApplication.ds(), "remote.prj.db.err.getconnclients", projectDir)
					+ (result != null ? " : " + result:""));
			AbstractApplication.DisplayServerErrorMessage(projectDir);				
		}
		catch( IOException io)
		{
			ioException = io;
		}
		catch( ClassNotFoundException ex)
		{
			ioException = ex;
		}
		catch( LockException lockException)
		{
			ioException = lockException;
		}
		catch( ConfigurationException configException)
		{
			ioException = configException;			
		}
		finally
		{
			if( ioException != null)
			{
				String msg = ioException.getMessage();
				
				AbstractApplication.a( getLogLevel(), Message.Arg( AbstractApplication.ds(), "remote.prj.db.err.getconnclients", projectDir)
						+ (msg != null ? " : " + msg:""));

				AbstractApplication.DisplayServerErrorMessage(projectDir);
			}
		}
		
		// Null means the connection was unavailable, the reply had another type, or a failure was
		// caught and reported.
		return null;
	}

	public void refresh() {
		
	}

	public DbSchemaUpgradeTool getSchemaUpgradeTool() {
		return null;
	}
}
