/*
 * Runs the server edition of the application on top of ServerApplication. The first call to
 * GetInstance creates one shared Server and sets up four schema holders from a single database
 * version. The data directory lives in system preferences. Every project is opened through
 * SchemaUpgrader, which opens the session and month databases and keeps upgrading the schema in a
 * loop until no upgrade remains. main initializes the server and starts it, then either sets up
 * the license or stops ServerService. Many hooks here are empty or return fixed values.
 */
package com.evdevel.linkmanager;

import com.evdevel.AbstractApplication;
import com.evdevel.AppLog;
import com.evdevel.ConfigurationException;
import com.evdevel.awrserver.project.ProjectBase;
import com.evdevel.awrserver.project.ProjectDatabaseHandle;
import com.evdevel.awrserver.project.ProjectSession;
import com.evdevel.awrserver.server.ServerApplication;
import com.evdevel.db.DatabaseConfig;
import com.evdevel.db.schema.DbSchemaUpgradeTool;
import com.evdevel.linkmanager.db.SqlStatements;
import com.evdevel.linkmanager.db.schema.DatabaseSchema;
import com.evdevel.linkmanager.db.schema.LinkDatabaseSchema;
import com.evdevel.linkmanager.db.schema.LinkManagerSchema;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.project.ExternalStorage;
import com.evdevel.project.ProjectSettings3;
import com.evdevel.reporttemplate.AbstractReportTemplate;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.FileUtils;
import com.evdevel.util.Message;
import com.evdevel.util.PatchInstaller;
import com.evdevel.util.SettingsProvider;

import java.io.File;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.prefs.Preferences;

public class Server
    extends ServerApplication
{    
    /**
     * Runs when the class loads, so applicationType is already 1 before GetInstance or any other
     * static use.
     */
    static
    {
        applicationType=1;
    }

    /**
     * The first call creates the instance, turns console mode off, registers the class, and gives
     * the same database version to DatabaseConfig, ProjectDatabaseHandle, ProjectSession and
     * LinkManagerApplication. Later calls return that same instance.
     */
    public static Server GetInstance()
    {
        if (instance==null)
        {
            instance=new Server();
            setConsoleMode(false);
            AbstractApplication.setApplicationClass(Server.class);
            // The cast is needed because the inherited instance field has the base type. The
            // version comes from GetDatabaseVersion on the new object.
            int databaseVersion=((Server)instance).GetDatabaseVersion();
            DatabaseConfig.setSchema(LinkDatabaseSchema.getInstance(databaseVersion));
            ProjectDatabaseHandle.setSchema(LinkDatabaseSchema.getInstance(databaseVersion));
            ProjectSession.setSchema(DatabaseSchema.getInstance(databaseVersion,GetApplicationResourceBundle()));
            LinkManagerApplication.setSchema(LinkManagerSchema.getInstance(databaseVersion,GetApplicationResourceBundle()));
        }
        return (Server)instance;
    }

    private Server()
    {
        super();
    }

    @Override
    protected Class getMainClass()
    {
        return Server.class;
    }

    @Override
    protected String getApplicationName()
    {
        return applicationName;
    }

    @Override
    protected String getProductName()
    {
        return applicationName;
    }

    @Override
    protected String getConfiguredDataDir()
    {
        // Read from the system preferences node, not the user node. The result is null when no
        // directory has been saved yet.
        return Preferences.systemNodeForPackage(Server.class).get("ServerDataDir",null);
    }

    @Override
    protected void saveDataDir(String dataDir)
    {
        Preferences.systemNodeForPackage(Server.class).put("ServerDataDir",dataDir);
    }

    protected String getClassResourcePath()
    {
        return "com/evdevel/linkmanager/Server.class";
    }

    @Override
    protected String getDefaultDataDir()
    {
        return "Link Manager User Data";
    }

    /**
     * The message is handled as license file content: it is saved, then the license is reloaded so
     * the new content takes effect.
     */
    @Override
    protected void writeMessage(String message)
    {
        LicenseManager.saveLicenseFile(message);
        LicenseManager.reloadLicense();
    };

    private static final String applicationName="ALM server";

    public static void main(String args[])
    {
        setApplicationClass(Server.class);
        Server server=Server.GetInstance();
        // Because of &&, startServer runs only when initialize succeeds. If either step fails, the
        // service's running flag is cleared. detachServiceHandler runs in both cases.
        if (server.initialize()&&server.startServer())
        {
            System.out.println("ALM Server v."+server.getFullVersion()+" started.");
            LicenseManager.initLicense();
        }
        else
        {
            ServerService.stop();
        }
        server.detachServiceHandler();
    }

    /**
     * The bundle uses Application's class name and the locale from GetLocale at the first call. It
     * is then cached, so later locale changes are not picked up.
     */
    public static ResourceBundle GetApplicationResourceBundle()
    {
        if (applicationBundle==null)
        {
            applicationBundle=ResourceBundle.getBundle(Application.class.getName(),GetLocale());
        }
        return applicationBundle;
    }

    @Override
    protected ProjectBase createProjectInstance(String name)
        throws ConfigurationException
    {
        // Every project the server opens is a SchemaUpgrader, so the upgrade logic below runs when
        // each project is configured.
        return new SchemaUpgrader(name);
    }

    boolean hasDirectory(String name)
    {
        // The folder is resolved inside applicationFolder, for example "/srv/data" plus "p1" gives
        // "/srv/data/p1".
        File f=new File(applicationFolder+File.separator+name);
        return ((f.exists())&&f.isDirectory());
    }

    private class SchemaUpgrader
        extends ProjectBase
    {
        SchemaUpgrader(String projectName)
        {
            super(projectName);
        }

        /**
         * Each pass opens the project session, creates an upgrade tool and hands it to the main
         * month database, then opens the month databases. If an upgrade is needed and
         * upgradeSchema is true, upgradeSchema runs, and the loop repeats as long as it returns
         * true. If upgradeSchema is false, the project is marked initialized without upgrading.
         * The tool is closed in finally on every pass. setBusy(false) is reached only when no
         * exception is thrown.
         */
        @Override
        public void configure(boolean upgradeSchema)
            throws ConfigurationException
        {
            setInitialized(false);
            // A project counts as new when no folder with its name exists under applicationFolder.
            boolean newProject=!Server.this.hasDirectory(getProjectName());
            boolean upgrade;
            do
            {
                ensureComponents();
                DbSchemaUpgradeTool upgradeTool=null;
                try
                {
                    getSession().openProject(getProjectName(),newProject);
                    upgradeTool=getSession().getDatabase().createUpgradeTool();
                    getMonthDatabases().getMainDatabase().setUpgradeTool(upgradeTool);
                    // the month database reaches the settings tables too, as in the desktop program
                    getMonthDatabases().getMainDatabase().setConnection(getSession().getConnection());
                    getMonthDatabases().openDatabases(getSession().isClosed(),newProject);
                    upgrade=(upgradeTool!=null)&&upgradeTool.isUpgradeNeeded();
                    if (upgrade)
                    {
                        if (upgradeSchema)
                        {
                            // For example, with applicationFolder "/srv/data" the upgrade uses
                            // "/srv/data/data/" and "/srv/data/tmp/".
                            upgrade=upgradeSchema(upgradeTool,getProjectName(),applicationFolder+
                                                  File.separator+"data"+File.separator,applicationFolder+File.separator+"tmp"+File.separator);
                        }
                        else
                        {
                            setInitialized(true);
                            upgrade=false;
                        }
                    }
                }
                catch (ConfigurationException ex)
                {
                    // Status 3 and unsupported file formats both reset the project, and status 2
                    // resets it and writes a log entry. The exception is rethrown in every case,
                    // so the caller still sees the failure.
                    if (ex.GetStatus()==3)
                    {
                        resetProject();
                    }
                    else if ((getSession().hasUnsupportedFormat())||
                             (getMonthDatabases().getMainDatabase().isUnsupportedFormat()))
                    {
                        resetProject();
                        AppLog.log(Level.INFO,Message.Arg(GetApplicationResourceBundle(),"Unsupported database file format.",ex.getMessage()));
                    }
                    else if (ex.GetStatus()==2)
                    {
                        resetProject();
                        AppLog.log(Level.INFO,Message.Arg(GetApplicationResourceBundle(),"Unsupported project preferences database file format.",ex.getMessage()));
                    }
                    throw ex;
                }
                finally
                {
                    if (upgradeTool!=null) upgradeTool.close();
                }
            }
            while (upgrade);
            setBusy(false);
        }        

        /**
         * Runs begin, then every statement SqlStatements returns for the time range, then commit,
         * all while holding this object's lock. An exception from any statement propagates before
         * commit is reached.
         */
        @Override
        public synchronized void deleteDataInRange(int fromTime,int toTime)
            throws SQLite.Exception
        {
            executeSql("begin; ");
            String[] s=SqlStatements.deleteTimeRangeRecords(fromTime,toTime);
            for(int i=0;i<s.length;i++)
            {
                executeSql(s[i]);
            }
            executeSql("commit; ");
        }
    }

    private static ResourceBundle applicationBundle;

    @Override
    protected void runPeriodicChecks()
    {
    }

    @Override
    protected void showTooManyUsersImpl(int users,boolean consoleMode)
    {
    }

    @Override
    protected AbstractReportTemplate createReportTemplateImpl(int templateType)
    {
        // Every template type gets the same ReportTemplate class.
        return new ReportTemplate();
    }

    @Override
    protected Vector computeProjectDays(String projectName,ProjectSettings3 settings)
    {
        return Project.readBackupDates(projectName,settings);
    }

    @Override
    protected ExternalStorage createExternalStorage(String projectName)
        throws ConfigurationException
    {
        // A null settings provider is passed, cast to SettingsProvider.
        return ProjectInformationManager.getInstance(projectName,(SettingsProvider)null);
    }

    /**
     * Opens the application storage in the data folder; logs at INFO and returns false when it
     * cannot be opened.
     */
    @Override
    protected boolean ensureStorageOpen(boolean create)
    {
        try
        {
            // On success the opened storage replaces the inherited applicationStorage field.
            applicationStorage=LinkManagerApplication.open(applicationFolder,create);
            return true;
        }
        catch (ConfigurationException ex)
        {
            AbstractApplication.log(Level.INFO,"Cannot load application preferences database ",ex);
            return false;
        }
    }

    @Override
    protected void openUpdatePage(String argument)
    {
    }

    /**
     * Unzips almdemo.zip from the install folder into applicationFolder/data; the current directory is
     * used when the install folder is unknown. Nothing happens without a data folder or the zip,
     * and unzip failures are logged only at FINE.
     */
    @Override
    public void CheckAndUnpackDemo()
    {
        if (applicationFolder==null) return;
        File f=new File(applicationFolder+File.separator+"data");
        String progPathName=PatchInstaller.getInstallFolder(Server.class.getClassLoader());
        if (progPathName==null) progPathName=new File(".").getAbsolutePath();
        if (!new File(progPathName+File.separator+"almdemo.zip").exists()) return;
        try
        {
            FileUtils.unzip(progPathName+File.separator+"almdemo.zip",f.getPath());
        }
        catch (Exception ex)
        {
            AbstractApplication.log(Level.FINE,"Could not unzip demo.zip",ex);
        }
    }

    public void ShowEvaluationDialog(AbstractUserInterface ui)
    {
    }

    public void OpenPurchaseUrl()
    {
    }

    @Override
    public String GetApplicationVersion()
    {
        return "7.5";
    }

    @Override
    public String GetVersion()
    {
        return "7.5";
    }

    @Override
    public String GetPatchVersion()
    {
        return "";
    }

    @Override
    protected boolean isHistoryShown()
    {
        return false;
    }

    /**
     * Clears ServerService's running flag when the server stops.
     */
    @Override
    protected void onServerStopped()
    {
        ServerService.stop();
    }

    @Override
    public void StartServerRegistrationWizard()
    {
    }

    @Override
    protected void onCleanup()
    {
        // The license is reloaded only for licensed copies.
        if (LicenseManager.isLicensed())
        {
            LicenseManager.reloadLicense();
        }
    }

    @Override
    protected void checkProjectLimitImpl(boolean imp)
    {
    }

    @Override
    public int GetServerLicenseFromWebServer(String key)
    {
        return 0;
    }

    public int GetEvaluationLicenseType()
    {
        return 0;
    }

    public void UpgradeLicense(int x,com.evdevel.ui.AbstractUserInterface abstractUserInterface)
    {
    }

    @Override
    protected int getProjectsLimitImpl()
    {
        return 0;
    }
    
    /**
     * GetInstance reads this value once, on the new instance, to choose all four schemas. Changing
     * it changes the database layout every component expects.
     */
    @Override
    public int GetDatabaseVersion()
    {
        return 95;
    }
}
