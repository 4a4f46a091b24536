package com.evdevel.awrserver.server;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.ConfigurationException;
import com.evdevel.awrserver.application.ApplicationSettings;
import com.evdevel.awrserver.project.ProjectBase;
import com.evdevel.awrserver.project.ProjectManager;
import com.evdevel.db.ConnectionManager;
import com.evdevel.db.DateAwareDatabase;
import com.evdevel.util.AppLogger;
import com.evdevel.util.FileUtils;
import com.evdevel.util.PatchInstaller;
import com.evdevel.util.SystemInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public abstract class ServerApplication extends AbstractApplication implements Runnable {

	public static final String EMPTY_STRING = "";
	public static final String DATA_DIR_KEY = "ServerDataDir";
	public static final String LOG_FILE_PATTERN = "server%g.log";
	public static final String SERVICE_LOG_FILE = "serverservice.log";

	/**
	 * Lock file name, created in data directory, for preventing multiple
	 * instances in same data folder
	 */
	private static final String LOCK_FILE_NAME = "server.lock";
	private static final long MIN_FREE_MEMORY_PERCENT = 20;
	private static Runtime runtime = Runtime.getRuntime();

	// possible states
	private static final int STATE_NEW = 1;
	private static final int STATE_INITIALIZING = 2;
	private static final int STATE_RUNNING = 3;
	private static final int STATE_STOPPING = 4;
	private static final int STATE_STOPPED = 5;

	/**
	 * Up to 10 files of 60 MBytes each.
	 */
	private static final int LOG_FILE_LIMIT_BYTES = 60 * 1024 * 1024;


	private static final int LOG_FILE_COUNT = 10;

	private static final boolean ENABLED = true;

	private ProjectManager dataManager = null;
	private ApplicationSettings applicationSettings = null;
	private ServerConfig serverConfig;
	private ServerSocket serverSocket;

	private volatile int state = STATE_NEW;
	private FileLock lockHandle = null;
	private FileOutputStream lockStream = null;

	protected static final String CONFIGURE_ARG = "-configure";
	private String localAddress;

	private static int logLevel;

	private static String logLevelName;

	protected static FileHandler fileLogHandler;

	protected static FileHandler serviceLogHandler;

	private static NumberFormat numberFormat = NumberFormat.getInstance();

	private static int memoryCheckCount = 0;

	private static final int MEMORY_LOG_INTERVAL = 20;

	private static int gcSleepMillis = 1000;

	protected static final int ERROR_CODE_13 = -13;

	protected static final int ERROR_CODE_14 = -14;

	public static synchronized void collectGarbageIfLowMemory() {
		long freeMemory = runtime.freeMemory();
		long totalMemory =  runtime.totalMemory();
		long freeMemPercent = freeMemory * 100 / totalMemory;

		if(freeMemPercent < MIN_FREE_MEMORY_PERCENT) {

            log(Level.INFO, "Calling garbage collector as the free memory percent dropped under: "
                            + MIN_FREE_MEMORY_PERCENT + " ( "
							+ numberFormat.format(freeMemory)
							+ " out of " + numberFormat.format(totalMemory)
							+ " bytes free )");

			// free memory is low, try to collect
			System.gc();
		}

	}

	public static void startMemoryMonitor() {

		new BackgroundTask() {

			public void run() {

				// loop while not stopped
				while(!isStopped()) {

					collectGarbageIfLowMemory();

					try {
						Thread.sleep(gcSleepMillis);
					}
					catch (InterruptedException ignored) {
						// simply go to next iteration
					}

					/*
					 * Once the heap has grown past 256MB, check the free memory
					 * more often.
					 */
					if (Runtime.getRuntime().totalMemory() > 256 * 1024 * 1024)
						gcSleepMillis = 300;
				}


			}
		}.start();
	}	

	public static synchronized void logMemoryUsageSampled() {
		logMemoryUsage(false);
	}

	public static int getLogLevel() {
		return logLevel;
	}

	public static synchronized void logMemoryUsage(boolean forceLog) {

		if(logLevel >= Level.INFO.intValue())
			return; 

		memoryCheckCount ++;

		if(forceLog || (memoryCheckCount % MEMORY_LOG_INTERVAL) == 0) {
			long freeMemory = runtime.freeMemory();
			long totalMemory = runtime.totalMemory();

			log(Level.FINE, "Memory usage (bytes) : "
					+ numberFormat.format(freeMemory)
					+ " free out of " + numberFormat.format(totalMemory));
		}
	}

	protected ServerApplication() {
		super();
		showUI = false;
		dataManager = ProjectManager.getInstance(this);
		applicationSettings = ApplicationSettings.forOwner(this);
	}

	// begin implementing methods in AbstractApplication

	@Override
	protected boolean isServerInstance() {
		return true;
	}

	public static final void logMessage(String message) {
		((ServerApplication)instance).writeMessage(message);
	}

	protected abstract void writeMessage(String message);
	protected abstract String getProductName();
	protected abstract Class getMainClass();

	protected abstract String getApplicationName();

	static String getWelcomeMessage() {
		return "Welcome to "
		+ ((ServerApplication)instance).getApplicationName()
		+ " v "
		+ ((ServerApplication)instance).getFullVersion()
		+ "!";
	}	


	/*
	 * Sets the resources needed by the server to function.
	 */
	public boolean initialize() {
		if(state != STATE_NEW) {
            log(Level.CONFIG, "Cannot initialize the server: already initialized ");

			return false;
		}

		state = STATE_INITIALIZING;
		PatchInstaller.setProductName(getProductName());
		ensureDataDir();

		DateAwareDatabase.ensureDatabase("data");

		ServerApplication.setupLogging(true, false);

		localAddress = null;
		try {
			localAddress = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
            log(Level.SEVERE, "Server initialization failed. Cannot get the local host IP address: " + e.getMessage());
			return false;
		}			

		try {
			loadConfiguration();
		} catch (ServerXmlConfigException e) {
            log(Level.SEVERE, "Server initialization failed. Cannot load the configuration file: " + e.getMessage());
			return false;
		}
		/*
		 * Apply log level as specified in the configuration file
		 * to both the file and the service log handlers.
		 */
		if(!serverConfig.getLogFileLevel().equals(logLevelName)) {
			applyLogLevel(ServerApplication.fileLogHandler, false, false);
			applyLogLevel(ServerApplication.serviceLogHandler, false, false);
		}		

		if (!setUpApplicationSettings()) {
			log(Level.SEVERE, "Server initialization failed. Cannot set up the application settings.");
			return false;
		}

        log(Level.CONFIG, "Server initialized complete");

		return true;
	}

	private void loadConfiguration() throws ServerXmlConfigException {
		
		// get the config file
		serverConfig = ServerConfig.getInstance(applicationFolder, "server.xml");
		// load first: it moves a configuration the window saved into the data folder
		serverConfig.load();
		if(!serverConfig.exists()) {
			try {
				// create the default configuration
				serverConfig.createDefault(localAddress, 
						AbstractApplication.GetDefaultApplicationServerPort(), 
						"INFO" ); // default level is "INFO"

			} catch (ServerXmlConfigException e) {
				throw e;
			}
            log(Level.CONFIG, "Server default configuration file created");
		}
		else {
			// verify that IP of server has not changed
			if(!serverConfig.getHost().equals(localAddress)) {
				// the server IP has changed, store the new one

				serverConfig.setHost(localAddress);
				serverConfig.save();
			}

		}
	}


	/**
	 * Sets up the logging mechanism.
	 * 
	 * @param endPosition use the INFO log level
	 * @param fullTrace use the FINEST log level (takes precedence)
	 */
	public static void setupLogging(boolean endPosition, boolean fullTrace) {

		if(fileLogHandler != null) {
            log(Level.CONFIG, "The logger is already initialized");
			// logger has been already initialized
			return;
		}

		logger = Logger.getLogger("com.evdevel", ServerApplication.getLoggerName());
		logger.setLevel(Level.FINEST);

		logger.setUseParentHandlers(false);

		// disable printing of http on console
		System.setProperty("org.apache.commons.logging.Log",
		"org.apache.commons.logging.impl.SimpleLog");
		System.setProperty("org.apache.commons.logging.simplelog.showdatetime", "true");
		System.setProperty(
				"org.apache.commons.logging.simplelog.log.org.apache.commons.httpclient",
		"off");

		// setup file logger
		ServerApplication.setupFileLogger(endPosition, fullTrace);

		// setup service logger
		ServerApplication.setupServiceLogger(endPosition, fullTrace);
	}


	private static void setupFileLogger(boolean endPosition, boolean fullTrace) {

		if(ServerApplication.fileLogHandler != null)
			return;


		String logFileName = applicationFolder + File.separator + LOG_FILE_PATTERN;
		try {
			// must pass append = true to FileHandler so that the old file will not be overwriten
			ServerApplication.fileLogHandler = new FileHandler(logFileName, LOG_FILE_LIMIT_BYTES, LOG_FILE_COUNT, true);

			fileLogHandler.setFormatter(new SimpleFormatter());
			logger.addHandler(fileLogHandler);
			applyLogLevel(ServerApplication.fileLogHandler, endPosition, fullTrace);

		} catch (IOException e) {
			log(Level.SEVERE, "Cannot setup logger for : " + logFileName, e);
			return;
		}
		finally {
			PatchInstaller.attachLogger(logger);
			AppLogger.setLogger(logger);
		}
	}

	private static void setupServiceLogger(boolean endPosition, boolean fullTrace) {

		if(ServerApplication.serviceLogHandler != null)
			return;

		String logFileName = applicationFolder + File.separator + SERVICE_LOG_FILE;
		try {
			ServerApplication.serviceLogHandler = new FileHandler(logFileName, true);

			serviceLogHandler.setFormatter(new SimpleFormatter());
			logger.addHandler(serviceLogHandler);
			applyLogLevel(ServerApplication.serviceLogHandler, endPosition, fullTrace);

		} catch (IOException e) {
			log(Level.SEVERE, "Cannot setup service logger for : " + logFileName, e);
		}
	}

	private void reattachServiceHandler() {
		if(ServerApplication.serviceLogHandler != null)
			logger.addHandler(serviceLogHandler);
	}

	protected void detachServiceHandler() {
		if(ServerApplication.serviceLogHandler != null) {
			serviceLogHandler.flush();
			logger.removeHandler(serviceLogHandler);
		}
	}

	private static void applyLogLevel(FileHandler handler, boolean endPosition, boolean fullTrace) {
		// Apply log level as specified in the server configuration settings file.
		// When this is called, server configuration object should be loaded first.

		logLevelName = (fullTrace) ? "FINEST":  ( (endPosition) ? "INFO" : ((ServerApplication)instance).serverConfig.getLogFileLevel() ) ;
		Level level = Level.parse(logLevelName);
		ServerApplication.logLevel = level.intValue();
		handler.setLevel(level);
	}

	/**
	 * Returns the default data directory name of the current product,
	 * relative to a file system root.
	 * 
	 * @return The default data directory name.
	 */
	protected abstract String getDefaultDataDir();

	/**
	 * Obtains the configured data directory path, if present.
	 *
	 * @return the data directory path, or null if the entry was not found.
	 */
	protected abstract String getConfiguredDataDir();

	/**
	 * Saves the specified data directory path.
	 * @param newDataDir data directory path to write
	 */
	protected abstract void saveDataDir(String newDataDir);

	/**
	 * Unpacks a demo database when the data folder has just been created
	 */
	public abstract void CheckAndUnpackDemo();	


	private static void loadDataDirFromTempFile() {
		// only used on non-Windows systems

		if(SystemInfo.isWindows()) {
			return;
		}

		boolean builder = GetApplicationType() == 0;
		String fileName = (builder ? ".awr" : ".alm") + "datafolder.txt";
		File file = new File("/tmp", fileName);
		if (!file.exists()) {
			return;
		}

		String dataFolder = null;
		try {
			dataFolder = FileUtils.readFile(file);
			dataFolder = dataFolder.trim();

		} catch (IOException e) {
			log(Level.INFO, "Cannot read file " + file.getAbsolutePath(), e);
			return;
		}

		// store the data folder
		((ServerApplication)instance).saveDataDir(dataFolder);

		// delete the file
		file.delete();		

	}

	/**
	 * Creates the data folder and subfolders if they do not exist yet. Called
	 * once when application starts.
	 * 
	 * @return always true
	 */
	protected static boolean ensureDataDir() {

		/*
		 * Read the datafolder from /tmp. This is for non-Windows systems only.
		 * It will save the datafolder if it finds it in /tmp
		 */
		loadDataDirFromTempFile();

		// Read the data dir
		applicationFolder =((ServerApplication)instance).getConfiguredDataDir();

		if(applicationFolder == null) {
			// a data dir was not configured,
			// calculate one based on the OS and default name

			applicationFolder = buildDataDirPath(
					((ServerApplication)instance).getDefaultDataDir());
			((ServerApplication)instance).saveDataDir(applicationFolder);
		}

		File root = new File(applicationFolder);
		File dataFolder = new File(root, "data");

		if (!root.exists() || !root.isDirectory() ||
				!dataFolder.exists() || !dataFolder.isDirectory()) {
			root.mkdirs();
			dataFolder.mkdir();
			((ServerApplication)instance).CheckAndUnpackDemo();

		}

		return true;

	}

	public static String buildDataDirPath(String defaultDataFolder) {

		String dataFolder = null;

		File[] roots = File.listRoots();

		if(SystemInfo.isWindows()) {

			String root = null;
			for (int i = 0; i < roots.length; i++) {
				String path = roots[i].getAbsolutePath().toLowerCase();
				char c = path.charAt(0);
				if (c == 'a' || c == 'b') {
					continue;
				}
				root = roots[i].getAbsolutePath();
				break;
			}
			dataFolder = root + defaultDataFolder;

		} 

		else { // other systems use the root directory

			dataFolder = "/" + defaultDataFolder;
		}

		return dataFolder;		
	}

	/**
	 * 
	 * Builds the logger name from the main class name and the language.
	 */
	private static String getLoggerName() {
		return getAppClass().getName() + '_' + Locale.ENGLISH.getLanguage();
	}	

	/**
	 * Kicks off the server in a separate thread
	 * 
	 * @return true if the server was started successfully.
	 */
	public boolean startServer() {

		if(state == STATE_RUNNING) {
            log(Level.SEVERE, "Cannot start. Server already running on port: " + serverConfig.getPort());
			return false;
		}

		timingEnabled = false;
		boolean hasLock = false;
		try {

			FileLock fileLock = acquireLock();
			if(fileLock != null)
				hasLock = true;
			else {

				log(Level.SEVERE, "Another " + getApplicationName()	+ " instance is already running in the application folder: " + applicationFolder);
				System.err.println("Another " + getApplicationName()	+ " instance is already running in the application folder: " + applicationFolder);

			}
		} catch (FileNotFoundException e) {
			log(Level.SEVERE, "Failed acquiring the lock on : " + getLockFilePath() + " ", e);
		}

		catch (IOException e) {
			log(Level.SEVERE, "Failed acquiring the lock on : " + getLockFilePath() + " ", e);
		}
		finally {
			if(!hasLock) {
				log(Level.SEVERE, "Cannot start server: missing the lock on : " + getLockFilePath());				
				return false;
			}
		}


		state = STATE_INITIALIZING;

		new BackgroundTask(this, getApplicationName()).start();


		// Wait until server initializes
		do {
			Thread.yield();

		} while (state == STATE_INITIALIZING);

		ServerApplication.startMemoryMonitor();

		//server could have failed to start
		return (state == STATE_RUNNING);
	}


	/**
	 * Requests the server to stop.
	 */
	public static final void requestStop() {
		if(ServerApplication.instance != null) {
			((ServerApplication)ServerApplication.instance).stopServer();
		}
	}

	/**
	 * Closes a client thread
	 * @param clientThread The client thread to be closed
	 */
	public static final void closeClientThread(Thread clientThread) {
		if(!(clientThread instanceof ClientHandler)) return;
		((ClientHandler)clientThread).cleanup();
	}	


	/**
	 * Returns "true" if application/server is current stopped.
	 * @return true if server is stopped (or if the server instance is not yet
	 *         initialized)
	 */
	public static final boolean isStopped() {

		if(ServerApplication.instance != null) {
			ServerApplication server = (ServerApplication)ServerApplication.instance;
			return (server.state == STATE_STOPPED);
		}

		return true;
	}

	/**
	 * Stops the server: closes the server socket if it is running,
	 * otherwise releases the resources directly.
	 */
	private void stopServer() 	{
		boolean goodStop = (state == STATE_RUNNING);

		// attach the service handler again
		state = STATE_STOPPING;
		reattachServiceHandler();

		if(goodStop)
			closeServerSocket();
		else
			releaseResources();
	}

	/**
	 * Closes the server socket, which ends the accept loop.
	 */
	private boolean closeServerSocket() {
		if(serverSocket != null )
			try {
				serverSocket.close(); // close the socket, not the thread
				serverSocket = null;
				return true;

			} catch (IOException e) {
				log(Level.SEVERE, "Could not close server socket : ", e);
			}

			return false;
	}		

	/**
	 * Closes the connections, releases the data sources and the server lock.
	 */
	private boolean releaseResources() {
		if(state != STATE_STOPPING)
			return false;

		// write the timing log
		writeTimingLog("c:/servertiming.txt");

		closeServerSocket();

		ConnectionManager.closeAll();

		dataManager.unloadIdleProjects();

		if(applicationStorage != null)
			applicationStorage.flush();

		boolean res = true;

		try {
			releaseLock();
		} catch (IOException e) {
			log(Level.SEVERE, "Could not release server lock : ", e);
			res = false;	

		} finally {
			log(Level.INFO, getApplicationName() + " v." + getFullVersion()	+ " stopped.");
			System.out.println(getApplicationName() + " v." + getFullVersion()	+ " stopped.");

			onServerStopped();			

			state = STATE_STOPPED;
		}

		return res;
	}

	protected abstract void onServerStopped();

	/**
	 * Running the server in background
	 */
	@Override
	public void run() {

		// create a socket to listen for new connections
		try {
			serverSocket = new ServerSocket(serverConfig.getPort());

		} catch (IOException e) {
			log(Level.SEVERE, "Could not listen on port: " + serverConfig.getPort() + " : " + e.getMessage() );
			System.err.println("Could not listen on port: " + serverConfig.getPort() + " : " + e.getMessage() );
			System.exit(1);
		}

		Socket clientSocket = null; // Reference to accepted client socket
		state = STATE_RUNNING;

		// Log important accept loop info
		log(Level.INFO, getApplicationName()	+ " v." + GetVersion() + 
				" started. Listening on port: " + serverConfig.getPort());

		/*
		 * The welcome message is handled as null request
		 */
		String welcomeMsg = getWelcomeMessage();

		try {
			// accept client connections and process them, until stopped
			while (state == STATE_RUNNING) {
				clientSocket = serverSocket.accept();

				// Create the thread supplying it with the socket
				new ClientHandler(clientSocket, welcomeMsg, dataManager, applicationSettings, serverConfig).start();
			}

		} catch(SocketException e) {
			if(state == STATE_RUNNING)
				// not a server's forced stop exception
				log(Level.SEVERE, "Could not create client thread : ", e);	

		} catch (IOException e) {
			if(state == STATE_RUNNING)
				// not a server's forced stop exception
				log(Level.SEVERE, "Could not create client thread : ", e);

		} finally {

			// Try to do necessary cleanup
			releaseResources();
		}
	}

	// begin implement abstract methods:
	// empty redeclare
	public String BuildSEJarPath() {
		return null;
	}
	@Override
	public String GetGlobalReportsPath(String path) {
		return null;
	}
	@Override
	protected String getLockFileName() {
		return null;
	}
	@Override
	public boolean HasProfessionalLicense() {
		return false;
	}
	@Override
	public void HideSplashScreen() {
	}

	protected boolean setUpApplicationSettings() {
		return ensureStorageOpen(false);
	}

	@Override
	public boolean HasTrialLicense() {
		return false;
	}

	public static final ProjectBase createProject(String projectName, Object projectManager) throws ConfigurationException { 
		if(!projectManager.equals(((ServerApplication)ServerApplication.instance).dataManager)) {
			IllegalArgumentException e = new IllegalArgumentException("Invalid argument :" + projectManager + ".");
            log(Level.SEVERE, "Failed creating a project instance : " + e.getMessage());
			throw e;
		};

		return ((ServerApplication)ServerApplication.instance).createProjectInstance(projectName);
	}	

	protected abstract ProjectBase createProjectInstance(String projectName) 
	throws ConfigurationException;	


	/**
	 * Returns true if the given "database version|application version" text
	 * matches the versions of this server.
	 */
	static boolean matchesVersion(String version) {
		return (((ServerApplication)instance).GetDatabaseVersion() + "|" + GetAppVersion()).equals(version.trim());
	}

	/**
	 * 
	 * Returns true if the server can access the specified data file relative to
	 * the data folder.
	 * 
	 * @param fileName
	 *            The path relative to the root of the data directory.
	 * @return true if fileName points to a file inside the data directory
	 */
	static boolean dataFileExists(String fileName) {

		File dbFile = new File(applicationFolder + File.separator + "data" + File.separator + fileName);
		if (dbFile.exists() == false)
			return false;

		return true;
	}

	/**
	 * Builds and returns the lock file path. This path is based on the data
	 * directory path chosen by the user.
	 */
	protected String getLockFilePath() {
		return applicationFolder + File.separator + LOCK_FILE_NAME;
	}

	/**
	 * Acquires the lock. The server should run only if this path can be
	 * acquired
	 * 
	 * @return A file lock, or null if the lock could not be acquired.
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private FileLock acquireLock() throws FileNotFoundException, IOException {
		File lockFile = new File(getLockFilePath());

		lockStream = null;
		try {
			lockStream = new FileOutputStream(lockFile);
			lockHandle = lockStream.getChannel().tryLock(); // it's ok if it
			// fails, we check
			// after

		} catch (OverlappingFileLockException e) {
			// the lock is already held in this JVM, return the current one
		}

		return lockHandle;
	}	

	/**
	 * Releases the lock and cleans up handles.
	 * 
	 * @throws IOException
	 */
	private void releaseLock() throws IOException {

		try {
			if (lockHandle != null)
				lockHandle.release();
			if (lockStream != null)
				lockStream.close();
		} catch (IOException e) {
			throw e;
		}
	}


	// empty redeclare
	@Override
	protected void reloadDataSource(boolean force, boolean loadLastData) {
	}

	@Override
	public void ShowErrorReport(String msg) {
	}	

	public static void releaseResourcesStatic() {

		if(ServerApplication.instance != null)
			((ServerApplication)ServerApplication.instance).onCleanup();

	}

	protected abstract void onCleanup();

	@Override
	public int GetInstanceProjectEstimatedWorkersStep1(int workers) {
		return 0;
	}

	@Override
	public int GetInstanceProjectEstimatedWorkersStep2(int workers) {
		return 0;
	}


	@Override
	protected String[] getEmailAndServerImpl() {
		return null;
	}

	@Override
	public void StopProgress() {
	}

	@Override
	protected void notifyUpdateAvailable(String msg, boolean action) {

	}

	public String getFullVersion() {
		return GetVersion() + ((GetPatchVersion().length() > 0)?
				(" build " + GetPatchVersion()) : "");
	}
	
	@Override
	protected void updateRemainingImpl(ArrayList list, String projectPath) {
	
	}


}
