/*
 * Holds the settings database of one project. openProject reuses the current connection when the
 * name is unchanged and the database is valid, and otherwise opens a SettingsDatabase for the
 * name. isClosed reports true until a database exists.
 */
package com.evdevel.awrserver.project;

import com.evdevel.ConfigurationException;
import com.evdevel.db.DatabaseOperation;
import com.evdevel.db.SettingsDatabase;
import com.evdevel.project.ProjectSettings2;

public class ProjectSession extends ProjectSettings2
{
    private SettingsDatabase database;

    /**
     * True when the settings database file is not a database this program can read.
     */
    public boolean hasUnsupportedFormat() {
        return database != null && database.isInvalidDbFile();
    }

    public ProjectSession() {
    	super();
    }

    @Override
    public void initialize() throws ConfigurationException {
    }

    public void openProject(String name, boolean install) throws ConfigurationException {
        // Reconnects only when the name differs, no database exists yet, or the current one is
        // invalid.
        if (projectName != null && projectName.compareTo(name) == 0)
            if ((database != null) && (!database.isInvalid()))
                return;

        connect(name, install);
    }

    private void connect(String name, boolean install) throws ConfigurationException {
        projectName = name;
        // A fresh SettingsDatabase is made for each connect. It is opened with the caller's
        // install flag only if it is not already open.
        database = new SettingsDatabase(projectName);

        if (!database.isOpen()) {
            database.open(install);
        }
    }

    @Override
    public boolean isClosed() {
        if (database == null) {
            return true;
        }
        return database.isClosed();
    }

    @Override
    public void release() {
        database.close();
    }

    @Override
    public DatabaseOperation getDatabase() {
        return database;
    }

    @Override
    public void onPropertyChanged(String configKey, String optionName) {
    }

}
