/*
 * Routes SQL calls to one of three server databases, which attach assigns to the primary (config),
 * script and statement roles and detach clears. Every execute, query and count method first checks
 * the inherited lastError and does nothing once it is set. A ConfigurationException from a call is
 * stored in lastError rather than thrown, while SQLite.Exception still reaches the caller. runSql
 * picks the client call from the handler's concrete type. The sync methods refill a result set
 * under its own lock only when it is out of sync, and the date methods always use the primary
 * database as a RemoteMonthDatabase.
 */
package com.evdevel.db;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.RequestsHandler;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.resultset.DoubleHashtableResultSet;
import com.evdevel.util.JulianDay;

import java.util.ArrayList;
import java.util.logging.Level;

/**
 * Database methods facade.
 */
class CachingDatabaseProxy extends CachedDatabaseBase
{
    private static final int NO_MODE = -1;
    /**
     * The mode values tell syncResultSet and syncHashResultSet where to send the statement:
     * EXECUTE and EXECUTE_CACHED go to configDatabase, with cached false and true, SCRIPT goes to
     * scriptHandler and STATEMENT goes to statementHandler.
     */
    private static final int MODE_EXECUTE = 0;
    private static final int MODE_SCRIPT = 1;
    private static final int MODE_STATEMENT = 2;
    private static final int MODE_EXECUTE_CACHED = 3;
    /**
     * The primary role. It is used by execute, queryPrimary, executeQuery, the cached methods and
     * getUpdateCount, and every date method casts it to RemoteMonthDatabase.
     */
    private Database2 configDatabase;
    private Database2 scriptHandler;
    private Database2 statementHandler;
    /**
     * Shared by all instances; each construction reads it and then increments it.
     */
    private static int instanceCounter = 0;
    /**
     * The first proxy created gets 0, the second gets 1, and so on; the value never changes after
     * construction.
     */
    private Integer instanceId = instanceCounter++;
    // post exception
    private SQLite.Exception pendingException;

    
    public CachingDatabaseProxy()
    {
    }

    public final Integer getInstanceId()
    {
        return instanceId;
    }
    
    @Override
    public void attach(Object requestsHandler, Database2 databaseHandler,
        Database2 scriptHandler, Database2 repoHandler)
    {
        // Clearing the error first means a ConfigurationException recorded in an earlier session
        // no longer makes every call return early.
        lastError = null;
        // make sure handler type is correct
        if(!(requestsHandler instanceof RequestsHandler))
        {
            IllegalArgumentException e = new IllegalArgumentException(
                "Invalid argument type :" + requestsHandler.getClass() + ".");
            AbstractApplication.log(Level.SEVERE,
                                 "Failed setting up database connections: ", e);
            throw e;
        }

        // Each role keeps the server database it is given: a database a run does not name stands
        // in that role too (CachedDatabaseBase.connectionsFor), so a role may hold the month, the
        // project or the application database (see runSql).
        configDatabase = databaseHandler;
        // repoHandler becomes the statement role, so executeStatement, executeStatementQuery and
        // getStatementCount reach the database passed as the fourth argument.
        this.scriptHandler = scriptHandler;
        this.statementHandler = repoHandler;
    }

    /**
     * Runs the SQL on the server database a role holds; the month database takes cached as its
     * transaction flag.
     */
    private static void runSql(Database2 handler, String sqlStatement,
        AbstractResultSet resultSet, boolean cached, String[] args) throws
        SQLite.Exception, ConfigurationException
    {
        // RemoteMonthDatabase is tested first and is the only type that receives the cached flag.
        // ProjectDatabase uses the two-argument overload when args is null and the three-argument
        // one otherwise. Any other handler is cast to RemoteDatabaseClient and the flag is
        // dropped, so a handler of a fourth type fails with ClassCastException.
        if(handler instanceof RemoteMonthDatabase)
            ((RemoteMonthDatabase) handler).runSql(sqlStatement, resultSet, cached, args);
        else if(handler instanceof ProjectDatabase && args == null)
            ((ProjectDatabase) handler).executeQuery(sqlStatement, resultSet);
        else if(handler instanceof ProjectDatabase)
            ((ProjectDatabase) handler).executeQuery(sqlStatement, resultSet, args);
        else
            ((RemoteDatabaseClient) handler).executeQuery(sqlStatement, resultSet, args);
    }

    /**
     * Uses the same type dispatch as runSql; the three count getters below return this id as their
     * result.
     */
    private static int getLastInsertedId(Database2 handler) throws ConfigurationException
    {
        if(handler instanceof RemoteMonthDatabase)
            return ((RemoteMonthDatabase) handler).getLastInsertedId();
        if(handler instanceof ProjectDatabase)
            return ((ProjectDatabase) handler).getLastInsertedId();
        return ((RemoteDatabaseClient) handler).getLastInsertedId();
    }

    @Override
    public void detach(Object requestsHandler)
    {
        if(!(requestsHandler instanceof RequestsHandler))
        {
            IllegalArgumentException e = new IllegalArgumentException(
                "Invalid argument type :" + requestsHandler.getClass() + ".");
            AbstractApplication.log(Level.SEVERE,
                                 "Failed resetting database connections: ", e);
            throw e;
        }
        // After this, the handlers stay null until the next attach, so attach must run again
        // before any execute, query or count method is used.
        configDatabase = null;
        this.scriptHandler = null;
        this.statementHandler = null;
    }

    @Override
    public final void execute(String sqlStatement) throws SQLite.Exception
    {
        // Once lastError is set, the call returns without sending any SQL, so a single
        // configuration failure silences every later call until attach clears it.
        if(lastError != null)
        {
            return;
        }

        try
        {
            runSql(configDatabase, sqlStatement, null, false, null);
        }
        catch(ConfigurationException e)
        {
            lastError = e;
        }
    }

    /**
     * The statements and queries whose values come as parameters (%q and %Q) send them to the
     * server with the SQL: the primary connection is the month database, the secondary the
     * project database.
     */
    @Override
    public final void executePrimary(String sqlStatement, String[] args) throws SQLite.Exception
    {
        // Passing a null result set runs the statement through queryPrimary without collecting any
        // rows.
        queryPrimary(sqlStatement, null, args);
    }

    @Override
    public final void queryPrimary(String sqlStatement, AbstractResultSet resultSet,
                                   String[] args) throws SQLite.Exception
    {
        if(lastError != null)
        {
            return;
        }

        try
        {
            // The primary connection never asks for cached mode, even on the month database.
            runSql(configDatabase, sqlStatement, resultSet, false, args);
        }
        catch(ConfigurationException e)
        {
            lastError = e;
        }
    }

    @Override
    public final void executeSecondary(String sqlStatement, String[] args) throws SQLite.Exception
    {
        querySecondary(sqlStatement, null, args);
    }

    @Override
    public final void querySecondary(String sqlStatement, AbstractResultSet resultSet,
                                     String[] args) throws SQLite.Exception
    {
        if(lastError != null)
        {
            return;
        }

        try
        {
            // The secondary connection is the script role.
            runSql(scriptHandler, sqlStatement, resultSet, false, args);
        }
        catch(ConfigurationException e)
        {
            lastError = e;
        }
    }

    @Override
    public final void executeQuery(String sqlStatement,
                                   AbstractResultSet resultSet) throws
        SQLite.Exception
    {
        if(lastError != null)
        {
            return;
        }
        
        try
        {
            runSql(configDatabase, sqlStatement, resultSet, false, null);
        }
        catch(ConfigurationException e)
        {
            lastError = e;
        }
    }

    @Override
    public void executeCached(String statement) throws SQLite.Exception
    {
        if(lastError != null)
            return;
        
        try
        {
            // Same route as execute, except that cached is true.
            runSql(configDatabase, statement, null, true, null);
        }
        catch(ConfigurationException e)
        {
            lastError = e;
        }
    }

    @Override
    public void executeCachedQuery(String sqlStatement,
                                   AbstractResultSet resultSet) throws
        SQLite.Exception
    {
        if(lastError != null)
            return;
        
        try
        {
            // Same as executeQuery, except that cached is true, so only a month database handles
            // this differently.
            runSql(configDatabase, sqlStatement, resultSet, true, null);
        }
        catch(ConfigurationException e)
        {
            lastError = e;
        }
    }

    @Override
    public final void executeScript(String scriptStmt) throws SQLite.Exception
    {
        if(lastError != null)
        {
            return;
        }
        
        try
        {
            // Scripts go to the script role with no parameters and no rows collected.
            runSql(scriptHandler, scriptStmt, null, false, null);
        }
        catch(ConfigurationException e)
        {
            lastError = e;
        }

    }

    @Override
    public final void executeScriptQuery(String sqlStatement,
                                         AbstractResultSet resultSet) throws
        SQLite.Exception
    {
        if(lastError != null)
        {
            return;
        }
        
        try
        {
            runSql(scriptHandler, sqlStatement, resultSet, false, null);
        }
        catch(ConfigurationException e)
        {
            lastError = e;
        }
    }

    @Override
    public final void executeStatement(String scriptStmt) throws
        SQLite.Exception
    {
        if(lastError != null)
        {
            return;
        }
        
        try
        {
            // Plain statements go to the statement role, the repoHandler given to attach.
            runSql(statementHandler, scriptStmt, null, false, null);
        }
        catch(ConfigurationException e)
        {
            lastError = e;
        }
    }

    @Override
    public final void executeStatementQuery(String sqlStatement,
                                            AbstractResultSet resultSet) throws
        SQLite.Exception
    {
        if(lastError != null)
        {
            return;
            
        }
        try
        {
            runSql(statementHandler, sqlStatement, resultSet, false, null);
        }
        catch(ConfigurationException e)
        {
            lastError = e;
        }
    }

    @Override
    public final int getUpdateCount()
    {
        // -1 is returned both when an earlier error is pending and when this lookup fails. After a
        // failure the error stays stored, so later count calls also return -1 without reaching the
        // database.
        if(lastError != null)
        {
            return -1;
        }
        
        try
        {
            return getLastInsertedId(configDatabase);
        }
        catch(ConfigurationException e)
        {
            lastError = e;
            return -1;
        }
    }

    @Override
    public final int getScriptCount()
    {
        if(lastError != null)
        {
            return -1;
        }
        
        try
        {
            // The last inserted id of the script role is reported as its count.
            return getLastInsertedId(scriptHandler);
        }
        catch(ConfigurationException e)
        {
            lastError = e;
            return -1;
        }
    }

    @Override
    public final int getStatementCount()
    {
        if(lastError != null)
        {
            return -1;
        }
        
        try
        {
            // The last inserted id of the statement role is reported as its count.
            return getLastInsertedId(statementHandler);
        }
        catch(ConfigurationException e)
        {
            lastError = e;
            return -1;
        }
    }
    
    /**
     * Runs the statement over the given date range.
     *
     * @param sqlStatement String
     * @param resultSet AbstractResultSet
     * @param from JulianDay
     * @param to JulianDay
     * @param cached boolean
     * @throws SQLite.Exception
     * @throws ConfigurationException
     */
    @Override
    public final synchronized void executeDateRange(String sqlStatement,
        AbstractResultSet resultSet, JulianDay from, JulianDay to,
        boolean cached) throws
        SQLite.Exception, ConfigurationException
    {
        // The method is synchronized on the proxy, so date queries on one instance run one at a
        // time. The cast means the primary handler must be a RemoteMonthDatabase, or a
        // ClassCastException results. ConfigurationException is declared but is caught below and
        // stored.
        if(lastError != null)
        {
            return;
        }
        try
        {
            ((RemoteMonthDatabase) configDatabase).queryRange(sqlStatement, resultSet, from, to, cached);
        }
        catch(ConfigurationException e)
        {
            lastError = e;
        }
    }

    @Override
    public final synchronized void executeDate(String sqlStatement,
                                               AbstractResultSet resultSet,
                                               JulianDay from, boolean cached) throws
        SQLite.Exception, ConfigurationException
    {
        // Delegates to queryFrom with a single start day and the same error handling as the range
        // version.
        if(lastError != null)
        {
            return;
        }
        try
        {
            ((RemoteMonthDatabase) configDatabase).queryFrom(sqlStatement, resultSet, from, cached);
        }
        catch(ConfigurationException e)
        {
            lastError = e;
        }
    }

    @Override
    public final synchronized void executeDateQuery(String sqlStatement,
        AbstractResultSet resultSet, JulianDay fromDate, boolean cached) throws
        SQLite.Exception, ConfigurationException
    {
        // Delegates to querySince; the result set is passed through unchanged for the month
        // database to fill.
        if(lastError != null)
        {
            return;
        }
        try
        {
            ((RemoteMonthDatabase) configDatabase).querySince(sqlStatement, resultSet, fromDate, cached);
        }
        catch(ConfigurationException e)
        {
            lastError = e;
        }
    }

    @Override
    public final synchronized void executeDateRangeQuery(String sqlStatement,
        AbstractResultSet resultSet, JulianDay fromDate, JulianDay toDate,
        boolean cached) throws
        SQLite.Exception, ConfigurationException
    {
        // Delegates to queryBounded with both ends of the range.
        if(lastError != null)
        {
            return;
        }
        try
        {
            ((RemoteMonthDatabase) configDatabase).queryBounded(sqlStatement, resultSet, fromDate,
                                            toDate, cached);
        }
        catch(ConfigurationException e)
        {
            lastError = e;
        }
    }

    @Override
    public final synchronized void executeList(String sqlStatement,
                                               AbstractResultSet resultSet,
                                               ArrayList dates, boolean fromCache) throws
        SQLite.Exception, ConfigurationException
    {
        // Passes the raw list of dates to queryDates, and fromCache takes the place of the cached
        // flag.
        if(lastError != null)
        {
            return;
        }
        
        try
        {
            ((RemoteMonthDatabase) configDatabase).queryDates(sqlStatement, resultSet, dates, fromCache);
        }
        catch(ConfigurationException e)
        {
            lastError = e;
        }
    }

    @Override
    public final AbstractResultSet getDatabaseResult(AbstractResultSet
        resultSet, String statement, boolean syncCompute) throws
        SQLite.Exception
    {
        // Runs on the primary database without cached mode; the other three getters differ only in
        // the mode constant they pass.
        return syncResultSet(MODE_EXECUTE, resultSet, statement, syncCompute);
    }

    @Override
    public final AbstractResultSet getDatabaseCachedResult(AbstractResultSet
        resultSet, String statement, boolean syncCompute) throws
        SQLite.Exception
    {
        return syncResultSet(MODE_EXECUTE_CACHED, resultSet, statement,
                             syncCompute);
    }

    @Override
    public final AbstractResultSet getScriptResult(AbstractResultSet resultSet,
                                                   String statement,
                                                   boolean syncCompute) throws
        SQLite.Exception
    {
        return syncResultSet(MODE_SCRIPT, resultSet, statement, syncCompute);
    }

    @Override
    public final AbstractResultSet getStatementResult(AbstractResultSet
        resultSet, String statement, boolean syncCompute) throws
        SQLite.Exception
    {
        return syncResultSet(MODE_STATEMENT, resultSet, statement, syncCompute);
    }

    // Refills the result set from the database chosen by the mode when it is
    // out of sync or a refresh is forced.
    private AbstractResultSet syncResultSet(int executionMode,
                                            AbstractResultSet resultSet,
                                            String statement,
                                            boolean syncCompute) throws
        SQLite.Exception
    {

        // The null check runs before the error check, so a null set is rejected even while an
        // error is pending.
        if(resultSet == null)
            throw new SQLite.Exception("Null result set");

        // When an error is pending, the set comes back untouched and may still hold rows from an
        // earlier fill.
        if(lastError != null)
            return resultSet;
        
        // Locking on the set's own lock object keeps two threads from clearing and filling the
        // same set at once. Different sets refresh in parallel.
        synchronized(resultSet.GetLockObject())
        {
            // With syncCompute false and the set already in sync, no SQL runs and the cached rows
            // are returned. With syncCompute true, the set is refilled anyway.
            if(syncCompute || !resultSet.IsInSync())
            {
                AbstractApplication.log(Level.FINEST,
                                     "Cached resultset : " +
                                     resultSet.IsInSync());
                // The old rows are cleared first, so the query result replaces them instead of
                // being added to them.
                resultSet.CleanupAll();
                try
                {
                    switch(executionMode)
                    {
                        case MODE_EXECUTE:
                            runSql(configDatabase, statement, resultSet, false, null);
                            break;
                        case MODE_SCRIPT:
                            runSql(scriptHandler, statement, resultSet, false, null);
                            break;
                        case MODE_STATEMENT:
                            runSql(statementHandler, statement, resultSet, false, null);
                            break;
                        case MODE_EXECUTE_CACHED:
                            runSql(configDatabase, statement, resultSet, true, null);
                            break;
                    }
                    // The set is marked in sync only after runSql returns normally. If runSql
                    // throws, the set is left cleared and out of sync.
                    resultSet.SetInSync(true);
                }
                catch(ConfigurationException e)
                {
                    // The set stays empty and out of sync, and the stored error makes later sync
                    // calls return it without another attempt.
                    lastError = e;
                }
            }
        }
        return resultSet;
    }

    /**
     * @param dataSet DoubleHashtableResultSet
     * @param statement String
     * @return DoubleHashtableResultSet
     * @throws SQLite.Exception
     */
    @Override
    public DoubleHashtableResultSet getScriptHashResult(DoubleHashtableResultSet
        dataSet, String statement) throws
        SQLite.Exception
    {
        // Only the script and statement modes are offered for hash result sets.
        return syncHashResultSet(MODE_SCRIPT, dataSet, statement);
    }

    /**
     * @param dataSet DoubleHashtableResultSet
     * @param statement String
     * @return DoubleHashtableResultSet
     * @throws SQLite.Exception
     */
    @Override
    public DoubleHashtableResultSet getStatementHashResult(DoubleHashtableResultSet
        dataSet, String statement) throws SQLite.Exception
    {
        return syncHashResultSet(MODE_STATEMENT, dataSet, statement);
    }

    /**
     * Same steps as syncResultSet but without a force flag: a set that is already in sync is never
     * refilled here.
     */
    private DoubleHashtableResultSet syncHashResultSet(int mode,
        DoubleHashtableResultSet resultSet, String statement) throws
        SQLite.Exception
    {

        if(resultSet == null)
            throw new SQLite.Exception("Null result set");

        if(lastError != null)
        {
            return resultSet;
        }

        synchronized(resultSet.GetLockObject())
        {
            if(!resultSet.IsInSync())
            {
                AbstractApplication.log(Level.FINEST,
                    "Cached resultset : " + resultSet.IsInSync());
                // The cleared hash set is refilled by the handler chosen by mode.
                resultSet.CleanupAll();
                try
                {
                    switch(mode)
                    {
                        case MODE_EXECUTE:
                            runSql(configDatabase, statement, resultSet, false, null);
                            break;
                        case MODE_SCRIPT:
                            runSql(scriptHandler, statement, resultSet, false, null);
                            break;
                        case MODE_STATEMENT:
                            runSql(statementHandler, statement, resultSet, false, null);
                            break;
                        case MODE_EXECUTE_CACHED:
                            runSql(configDatabase, statement, resultSet, true, null);
                            break;
                    }
                    // The set is marked in sync only after a fill that did not throw.
                    resultSet.SetInSync(true);
                }
                catch(ConfigurationException e)
                {
                    lastError = e;
                }
            }
        }
        return resultSet;
    }

    /**
     * @param handler Object
     * @param exception SQLite.Exception
     */
    @Override
    public void setPendingException(Object handler, SQLite.Exception exception)
    {
        // Uses the same run-time type check as attach and detach; a wrong type is logged and
        // rethrown without storing anything.
        if(!(handler instanceof RequestsHandler))
        {
            IllegalArgumentException e = new IllegalArgumentException(
                "Invalid argument type :" + handler.getClass() + ".");
            AbstractApplication.log(Level.SEVERE,
                                 "Failed resetting database connections: ", e);
            throw e;
        }
        // Overwrites any earlier pending exception; attach and detach do not touch this field.
        this.pendingException = exception;
    }

    /**
     * @return SQLite.Exception
     */
    @Override
    public SQLite.Exception getPendingException()
    {
        // Null until setPendingException has stored one; reading it does not clear it.
        return pendingException;
    }
}
