package com.evdevel.awrserver.project;

import com.evdevel.ConfigurationException;
import com.evdevel.db.DbObservable;
import com.evdevel.db.ProjectDbConnection;
import com.evdevel.db.ProjectDatabase;

public class ProjectDatabaseHandle extends ProjectDbConnection
{
    public ProjectDatabaseHandle(String newBaseDir) {
        database = new ProjectDatabase(newBaseDir);
    }

    public void configure(boolean useExclusiveLock, boolean allowNoInstall) throws ConfigurationException {
        database.setExclusive(useExclusiveLock);
        database.open(allowNoInstall);
    }

    @Override
    public void onDataChanged(String source, int projectType, int newRevision) {
    }

    void openDatabase(String name) throws ConfigurationException {
        connectTo(name);
    }

    boolean isConnected() {
        return database.isConnected();
    }

    void reconnect(String newName) throws ConfigurationException {
        connectTo(newName);
    }

    private void connectTo(String newName) throws ConfigurationException {
        if ( database == null ) {
            database = new ProjectDatabase(newName);
        }
        else {
            database.close();

            database = new ProjectDatabase(newName);
        }

        if ( ! database.isOpen() ) {
            database.open(true);
        }
    }

    @Override
    public void release() {
        database.close();
    }

    @Override
    public DbObservable getDatabase() {
        return database;
    }

}
