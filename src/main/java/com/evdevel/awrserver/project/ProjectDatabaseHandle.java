/*
 * Gives one project a DateAwareDatabase and looks after the month database files in the project's
 * folder, which sits under the application folder's "data" directory and is named after the
 * constructor argument. getDatabaseNames picks month files by the day number in their names, and
 * clearHistory deletes every such file except the current month's. openDatabase and reconnect both
 * go through connectTo, which closes the current instance before taking the one for the new name.
 * Every database call goes to the inherited database field, which the constructor sets first.
 */
package com.evdevel.awrserver.project;

import com.evdevel.ConfigurationException;
import com.evdevel.awrserver.DatabaseClient;
import com.evdevel.db.DbObservable;
import com.evdevel.db.ProjectDbConnection;
import com.evdevel.db.DatabaseConfig;
import com.evdevel.db.DateAwareDatabase;
import com.evdevel.db.schema.SchemaInfo;
import com.evdevel.util.JulianDay;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class ProjectDatabaseHandle extends ProjectDbConnection
{
    /**
     * Set once from the constructor argument; used only as the name of the project's folder.
     */
    private String projectName;

    public ProjectDatabaseHandle(String newBaseDir) {
        projectName = newBaseDir;
        database = DateAwareDatabase.getInstance(newBaseDir);
    }

    /**
     * The schema the project's month databases are created with.
     */
    public static void setSchema(SchemaInfo newSchema) {
        DatabaseConfig.setSchema(newSchema);
    }

    private File getProjectFolder() {
        // Resolved on each call as application folder / "data" / projectName.
        return new File(new File(com.evdevel.awrserver.server.ServerApplication.GetApplicationFolder(), "data"), projectName);
    }

    /**
     * Opens the month database unless it is open; a new project's database is created.
     */
    public void openDatabases(boolean sessionClosed, boolean newProject) throws ConfigurationException {
        // Open is skipped when the database is already open, so calling this again neither reopens
        // nor recreates it.
        if (!database.isOpen()) {
            database.open(newProject);
        }
    }

    public DbObservable getMainDatabase() {
        return database;
    }

    /**
     * The backup database file, beside the month databases.
     */
    File getBackupDatabase() {
        return new File(getProjectFolder(), DatabaseClient.BACKUP_DB_FILE);
    }

    /**
     * The month databases that may hold data of the interval, oldest first.
     */
    ArrayList getDatabaseNames(JulianDay start, JulianDay end) {
        ArrayList names = new ArrayList();
        // list() returns null when the folder is missing or unreadable, so an absent project
        // yields an empty list.
        String[] files = getProjectFolder().list();
        if (files == null) {
            return names;
        }
        // The names are sorted as strings, so the day numbers of equal length come out in
        // ascending order. Both the last file kept as "first" and the order of the added names
        // depend on this sort.
        java.util.Arrays.sort(files);
        String first = null;
        for (int i = 0; i < files.length; i++) {
            if (!files[i].matches("\\d+\\.db")) {
                continue;
            }
            // The regex guarantees digits followed by ".db", so dropping the last three characters
            // leaves the day number. For example, with 2460000.db, 2460030.db and 2460061.db, a
            // start of 2460010 and an end of 2460050, first becomes 2460000.db and the list is
            // [2460000.db, 2460030.db].
            int day = Integer.parseInt(files[i].substring(0, files[i].length() - 3));
            // a month database starting before the interval holds its first days
            if (day <= start.GetJulianDay()) {
                first = files[i];
            }
            else if (day <= end.GetJulianDay()) {
                names.add(files[i]);
            }
        }
        if (first != null) {
            names.add(0, first);
        }
        return names;
    }

    boolean exists(String fileName) {
        // getName() drops any directory part of the argument, so only a file directly inside the
        // project folder is checked; for example "x/2460000.db" checks the project folder's
        // 2460000.db.
        return new File(getProjectFolder(), new File(fileName).getName()).exists();
    }

    void deleteDatabase(String fileName) {
        new File(getProjectFolder(), new File(fileName).getName()).delete();
    }

    /**
     * Deletes the month databases other than the current month's.
     */
    void clearHistory() {
        String[] files = getProjectFolder().list();
        JulianDay today = new JulianDay(new Date());
        int[] ymd = JulianDay.GetYearMonthDay(today.GetJulianDay());
        // The name of the file to keep comes from today's year and month, so a database is kept
        // only if its name matches that month name exactly.
        String current = DatabaseClient.monthDatabaseName(ymd[0], ymd[1]);
        for (int i = 0; files != null && i < files.length; i++) {
            // Only digit-named .db files are candidates, so the backup database and other files
            // stay unless their names match that pattern.
            if (files[i].matches("\\d+\\.db") && !files[i].equals(current)) {
                deleteDatabase(files[i]);
            }
        }
    }

    /**
     * Records when the project was last used, as the time of its folder.
     */
    void setLastAccess(String name, Date lastAccess) {
        // Stores the date as the folder's modification time in milliseconds.
        getProjectFolder().setLastModified(lastAccess.getTime());
    }

    public void configure(boolean useExclusiveLock, boolean allowNoInstall) throws ConfigurationException {
        // The exclusive flag is set before open so that it applies to the connection being opened.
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
            database = DateAwareDatabase.getInstance(newName);
        }
        else {
            // The old instance is closed before it is replaced, so its connection is not left open
            // once the field points at the new name's database.
            database.close();

            database = DateAwareDatabase.getInstance(newName);
        }

        if ( ! database.isOpen() ) {
            // Passes true, as openDatabases does for a new project, so the database for the new
            // name is created when it does not exist yet.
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
