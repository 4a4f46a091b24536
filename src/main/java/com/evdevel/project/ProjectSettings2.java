package com.evdevel.project;

import com.evdevel.ConfigurationException;
import com.evdevel.DbMigrationListener;
import com.evdevel.db.AbstractDatabase;
import com.evdevel.db.DatabaseOperation;
import com.evdevel.db.DbObservable;
import com.evdevel.resultset.HashtableResultSet;

import com.evdevel.AbstractApplication;
import com.evdevel.resultset.ResultSet;
import com.evdevel.ui.ReportUITemplate;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

/**
 * A project's settings: the key/value rows of its ProjectPreferences table, read once into
 * memory, changed there and written back by save (or flush).
 */
public abstract class ProjectSettings2 implements DbMigrationListener
{
	private static final String SELECT_PREFERENCES = "select key, value from ProjectPreferences;";
	private static final String STORE_PREFERENCE = "insert or replace into ProjectPreferences (key, value) values (%Q, %Q);";

	protected String projectName;

	private HashtableResultSet values = new HashtableResultSet(new int[] { 0, -1, 1 }, false, true);
	private Hashtable changed = new Hashtable();
	private boolean loaded = false;
	/**
	 * Guards the settings read and changed. Not the storage's own monitor: ProjectStorage holds that
	 * while it waits for the database, and a report reads settings while it holds the database.
	 */
	private final Object lock = new Object();

	/** The database holding the ProjectPreferences table. */
	public abstract DatabaseOperation getDatabase();

	public void initialize() throws ConfigurationException
	{
	}

	public boolean isClosed()
	{
		return getDatabase() == null;
	}

	public void release()
	{
	}

	/** Told of every changed setting. */
	public void onPropertyChanged(String key, String value)
	{
	}

	/** The project's database, as the report templates name it. */
	public DatabaseOperation getDataSource()
	{
		return getDatabaseOperation();
	}

	public DatabaseOperation getDatabaseOperation()
	{
		return getDatabase();
	}

	/** The settings database, which the project's data database reads its settings from. */
	public com.evdevel.db.Database2 getConnection()
	{
		DatabaseOperation db = getDatabase();
		return db instanceof com.evdevel.db.Database2 ? (com.evdevel.db.Database2) db : null;
	}

	public ProjectSettings2 getProjectSettings()
	{
		return this;
	}

	/** The schema the projects' settings databases are created with and upgraded to. */
	public static void setSchema(com.evdevel.db.schema.SchemaInfo schema)
	{
		com.evdevel.db.LocalDatabase.setSchema(com.evdevel.db.schema.DbSchema.of(schema));
	}

	/** The value of key in prefs (rows of key and value), or null. */
	public static String getValue(String key, HashtableResultSet prefs)
	{
		return prefs == null || key == null ? null : (String) prefs.GetValue(key);
	}

	/** The settings stored in the project database: key to value. */
	public static HashtableResultSet load(DatabaseOperation db)
	{
		final HashtableResultSet prefs = new HashtableResultSet(new int[] { 0, -1, 1 }, false, true);
		if (db == null)
			return prefs;
		AbstractProject.readProjectData(db, new ProjectDbReaderTask()
		{
			@Override
			public void runQuery() throws SQLite.Exception
			{
				query(SELECT_PREFERENCES, prefs);
			}

			@Override
			public String getReaderName()
			{
				return "ProjectPreferencesReader";
			}
		});
		return prefs;
	}

	/** Called with the lock held. */
	private void load()
	{
		if (loaded)
			return;
		final DatabaseOperation db = getDatabase();
		if (db == null)
			return;
		loaded = true;
		AbstractProject.readProjectData(db, new ProjectDbReaderTask()
		{
			@Override
			public void runQuery() throws SQLite.Exception
			{
				query(SELECT_PREFERENCES, values);
			}

			@Override
			public String getReaderName()
			{
				return "ProjectPreferencesReader";
			}
		});
	}

	public String getPreference(String key)
	{
		synchronized (lock)
		{
			load();
			return (String) values.GetValue(key);
		}
	}

	public synchronized void setPreference(String key, String value)
	{
		if (key == null || value == null || value.equals(getPreference(key)))
			return;
		storePreference(key, value);
	}

	protected void storePreference(String key, String value)
	{
		synchronized (lock)
		{
			values.PutKeyValue(key, value);
			changed.put(key, value);
		}
		onPropertyChanged(key, value);
	}

	public String getString(String key, String defaultValue)
	{
		String value = getPreference(key);
		return value != null ? value : defaultValue;
	}

	public void setString(String key, String value)
	{
		setPreference(key, value);
	}

	public boolean getBoolean(String key, boolean defaultValue)
	{
		String value = getPreference(key);
		if (value == null)
			return defaultValue;
		value = value.trim();
		return value.equals("1") || value.equalsIgnoreCase("true");
	}

	public void setBoolean(String key, boolean value)
	{
		setPreference(key, value ? "1" : "0");
	}

	public int getInt(String key, int defaultValue)
	{
		String value = getPreference(key);
		try
		{
			return value != null ? Integer.parseInt(value.trim()) : defaultValue;
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public void setInt(String key, int value)
	{
		setPreference(key, String.valueOf(value));
	}

	public double getDouble(String key, double defaultValue)
	{
		String value = getPreference(key);
		try
		{
			return value != null ? Double.parseDouble(value.trim()) : defaultValue;
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public void putDouble(String key, double value)
	{
		setPreference(key, String.valueOf(value));
	}

	public String getProperty(String key, String defaultValue)
	{
		return getString(key, defaultValue);
	}

	public void setProperty(String key, String value)
	{
		setString(key, value);
	}

	public String getValue(String key, String defaultValue)
	{
		return getString(key, defaultValue);
	}

	public void setValue(String key, String value)
	{
		setString(key, value);
	}

	public String getStringSetting(String key, String defaultValue)
	{
		return getString(key, defaultValue);
	}

	public void setStringSetting(String key, String value)
	{
		setString(key, value);
	}

	public boolean getBooleanSetting(String key, boolean defaultValue)
	{
		return getBoolean(key, defaultValue);
	}

	public void setBooleanSetting(String key, boolean value)
	{
		setBoolean(key, value);
	}

	public int getIntSetting(String key, int defaultValue)
	{
		return getInt(key, defaultValue);
	}

	public int getIntPref(String key, int defaultValue)
	{
		return getInt(key, defaultValue);
	}

	public int getIntPreference(String key, int defaultValue)
	{
		return getInt(key, defaultValue);
	}

	public void putInt(String key, int value)
	{
		setInt(key, value);
	}

	public void setIntPref(String key, int value)
	{
		setInt(key, value);
	}

	public void setIntSetting(String key, int value)
	{
		setInt(key, value);
	}

	public void setIntPreference(String key, int value)
	{
		setInt(key, value);
	}

	public boolean getBoolPref(String key, boolean defaultValue)
	{
		return getBoolean(key, defaultValue);
	}

	public boolean getBooleanPreference(String key, boolean defaultValue)
	{
		return getBoolean(key, defaultValue);
	}

	public void setBoolPref(String key, boolean value)
	{
		setBoolean(key, value);
	}

	public void putBoolean(String key, boolean value)
	{
		setBoolean(key, value);
	}

	public int getIntValue(String key, int defaultValue)
	{
		return getInt(key, defaultValue);
	}

	public void setIntValue(String key, int value)
	{
		setInt(key, value);
	}

	public boolean getBooleanValue(String key, boolean defaultValue)
	{
		return getBoolean(key, defaultValue);
	}

	public void setBooleanValue(String key, boolean value)
	{
		setBoolean(key, value);
	}

	public void setBooleanPreference(String key, boolean value)
	{
		setBoolean(key, value);
	}

	public void putString(String key, String value)
	{
		setString(key, value);
	}

	public void putValue(String key, long value)
	{
		setPreference(key, String.valueOf(value));
	}

	public String get(String key, String defaultValue)
	{
		return getString(key, defaultValue);
	}

	public void put(String key, String value)
	{
		setString(key, value);
	}

	public void commit()
	{
		save();
	}

	public void flushPreferences()
	{
		save();
	}

	/** Writes the changed settings to the project database. */
	public void save()
	{
		final Hashtable toWrite;
		synchronized (lock)
		{
			if (changed.isEmpty())
				return;
			toWrite = changed;
			changed = new Hashtable();
		}
		final DatabaseOperation db = getDatabase();
		if (!(db instanceof AbstractDatabase))
			return;
		AbstractProject.updateDatabaseStatic(db, new DatabaseTask()
		{
			@Override
			public void execute() throws SQLite.Exception
			{
				AbstractDatabase target = (AbstractDatabase) db;
				target.executeUpdate("begin;");
				for (Enumeration keys = toWrite.keys(); keys.hasMoreElements();)
				{
					String key = (String) keys.nextElement();
					target.executeUpdate(STORE_PREFERENCE, new String[] { key, (String) toWrite.get(key) });
				}
				target.executeUpdate("commit;");
			}

			@Override
			public String getTaskName()
			{
				return "ProjectPreferencesWriter";
			}
		});
	}

	public void flush()
	{
		save();
	}

	// ///////////////////////// the project's copies of its report templates and scheduled tasks

	/** The rows (String[]) of the query on the project database (values as %Q parameters). */
	private Vector rows(final String sql, final String[] args)
	{
		final ResultSet rs = new ResultSet();
		DatabaseOperation db = getDatabase();
		if (db == null)
			return rs.GetRows();
		AbstractProject.readProjectData(db, new ProjectDbReaderTask()
		{
			@Override
			public void runQuery() throws SQLite.Exception
			{
				query(sql, rs, args);
			}

			@Override
			public String getReaderName()
			{
				return "ProjectSettingsReader";
			}
		});
		return rs.GetRows();
	}

	/** Runs the statements (each with its %Q parameters) on the project database in one transaction. */
	private void write(final String[] statements, final String[][] args)
	{
		final DatabaseOperation db = getDatabase();
		if (!(db instanceof AbstractDatabase))
			return;
		AbstractProject.updateDatabaseStatic(db, new DatabaseTask()
		{
			@Override
			public void execute() throws SQLite.Exception
			{
				AbstractDatabase target = (AbstractDatabase) db;
				target.executeUpdate("begin;");
				for (int i = 0; i < statements.length; i++)
					target.executeUpdate(statements[i], args[i]);
				target.executeUpdate("commit;");
			}

			@Override
			public String getTaskName()
			{
				return "ProjectSettingsWriter";
			}
		});
	}

	/** The report templates (ReportUITemplate) the project database keeps for the project. */
	public ArrayList getReportTemplates(int projectId)
	{
		ArrayList templates = new ArrayList();
		Vector r = rows("select ID, ProjectID, Name, Description from ReportTemplates where ProjectID = %Q order by ID;",
				new String[] { String.valueOf(projectId) });
		for (int i = 0; i < r.size(); i++)
		{
			String[] row = (String[]) r.get(i);
			templates.add(new ReportUITemplate(toInt(row[0], -1), row[2], toInt(row[1], -1) < 0,
					row[3] == null ? "" : row[3], 0));
		}
		return templates;
	}

	/** The ID of the scheduled task of that type the project database keeps; -1 when none. */
	public int getNewSchedulerId(int type)
	{
		Vector r = rows("select ID from SchedulerTemplates where Type = %Q order by ID;",
				new String[] { String.valueOf(type) });
		return r.size() == 0 ? -1 : toInt(((String[]) r.get(0))[0], -1);
	}

	/** Keeps the settings (key to value) of the scheduled task in the project database. */
	public void storeSettings(int schedulerId, HashtableResultSet settings)
	{
		ArrayList sql = new ArrayList();
		ArrayList args = new ArrayList();
		sql.add("delete from SchedulerTemplateOptions where TemplateID = %Q;");
		args.add(new String[] { String.valueOf(schedulerId) });
		for (Iterator it = settings.GetKeys().iterator(); it.hasNext();)
		{
			Object key = it.next();
			Object value = settings.GetValue(key);
			if (value == null)
				continue;
			sql.add("insert into SchedulerTemplateOptions (TemplateID, Key, Value) values (%Q, %Q, %Q);");
			args.add(new String[] { String.valueOf(schedulerId), key.toString(), value.toString() });
		}
		write((String[]) sql.toArray(new String[0]), (String[][]) args.toArray(new String[0][]));
	}

	/** The project's own e-mail account for reports (the ProjectEmail settings, as ReportEmailer reads them). */
	public com.evdevel.emailclient.EmailAccount getEmailAccount()
	{
		com.evdevel.emailclient.EmailAccount account = new com.evdevel.emailclient.EmailAccount();
		account.setAddress(getString("ProjectEmail.EmailSMTP", ""));
		account.setPort(getInt("ProjectEmail.SMTPPort", 25));
		account.setAccountName(getString("ProjectEmail.SMTPSender", ""));
		account.setTimeout(getInt("ProjectEmail.SecurityType", 0));
		if (getBoolean("ProjectEmail.UseEmailAuth", false))
		{
			account.setUseSsl(true);
			account.setServer(getString("ProjectEmail.EmailUser", ""));
			try
			{
				account.setPassword(com.evdevel.util.PasswordCipher.decrypt(getString("projectEmail.EmailPassword", "")));
			}
			catch (Exception e)
			{
				AbstractApplication.log(Level.WARNING, "Cannot decrypt the password of the project's e-mail account", e);
			}
		}
		return account;
	}

	/** The project's clients (EmailContact, from ClientEmails). */
	public ArrayList getClientEmails(ProjectDbReaderTask reader)
	{
		ArrayList contacts = new ArrayList();
		Vector r = rows("select Name, Email from ClientEmails;", null);
		for (int i = 0; i < r.size(); i++)
		{
			String[] row = (String[]) r.get(i);
			contacts.add(new EmailContact(row[0], row[1]));
		}
		return contacts;
	}

	public ArrayList getEmailContacts(ProjectDbReaderTask reader)
	{
		return getClientEmails(reader);
	}

	public ArrayList getContacts(ProjectDbReaderTask reader)
	{
		return getClientEmails(reader);
	}

	/** Replaces the project's clients (EmailContact). */
	public void setClientEmails(ArrayList contacts)
	{
		ArrayList sql = new ArrayList();
		ArrayList args = new ArrayList();
		sql.add("delete from ClientEmails;");
		args.add(new String[0]);
		for (int i = 0; contacts != null && i < contacts.size(); i++)
		{
			EmailContact contact = (EmailContact) contacts.get(i);
			sql.add("insert into ClientEmails (Name, Email) values (%Q, %Q);");
			args.add(new String[] { contact.getName(), contact.getEmail() });
		}
		write((String[]) sql.toArray(new String[0]), (String[][]) args.toArray(new String[0][]));
	}

	/** The project's settings of the report template (ReportTemplateOptions) into rs. */
	public HashtableResultSet readTemplateSettings(HashtableResultSet rs, int templateId, ProjectDbReaderTask reader)
			throws SQLite.Exception
	{
		reader.query("select Key, Value from ReportTemplateOptions where ReportTemplateID = %Q;", rs,
				new String[] { String.valueOf(templateId) });
		return rs;
	}

	/** The header/footer of the report template in the project; -1 when none. */
	public int readHeaderFooterId(int templateId, ProjectDbReaderTask reader) throws SQLite.Exception
	{
		ResultSet rs = new ResultSet();
		reader.query("select HeaderFooterID from ReportTemplateHeaderFooter where ReportTemplateID = %Q;", rs,
				new String[] { String.valueOf(templateId) });
		return rs.GetRows().size() == 0 ? -1 : toInt(((String[]) rs.GetRows().get(0))[0], -1);
	}

	/** The FTP profiles the report template uploads to in the project. */
	public int[] readFtpIds(int templateId, ProjectDbReaderTask reader) throws SQLite.Exception
	{
		ResultSet rs = new ResultSet();
		reader.query("select FTPProfileID from ReportTemplateFTPProfiles where ReportTemplateID = %Q;", rs,
				new String[] { String.valueOf(templateId) });
		int[] ids = new int[rs.GetRows().size()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = toInt(((String[]) rs.GetRows().get(i))[0], -1);
		return ids;
	}

	/** The recipients (EmailRecipient) of the report template in the project (ReportTemplateEmails). */
	public ArrayList readClientAddresses(int templateId, ProjectDbReaderTask reader,
			com.evdevel.util.mail.AddressBookStore addressBook) throws SQLite.Exception
	{
		HashtableResultSet clientEmails = new HashtableResultSet(new int[] { 0, 1, 2 });
		reader.query("select ReportTemplateID, EmailID, EmailParameter from ReportTemplateEmails where ReportTemplateID = %Q;",
				clientEmails, new String[] { String.valueOf(templateId) });
		clientEmails.SetInSync(true);
		return com.evdevel.ApplicationStorage.loadClientAddresses(templateId, null, addressBook, clientEmails);
	}

	/** The file of the project's settings database (its project.db); null when it is not a local one. */
	public String getDatabaseFile()
	{
		DatabaseOperation db = getDatabase();
		if (!(db instanceof AbstractDatabase))
			return null;
		AbstractDatabase local = (AbstractDatabase) db;
		return new java.io.File(local.getBasePath() + local.getDbName(), ProjectPreferences.FILE_NAME).getPath();
	}

	/** The application database the project's report templates are kept in (ProjectDatabase2). */
	public com.evdevel.db.ProjectDatabase2 getProjectDatabase()
	{
		com.evdevel.ApplicationStorage storage = AbstractApplication.GetApplicationStorage();
		return storage == null ? null : storage.getProjectDatabase();
	}

	/** The settings of the report template kept in the application database. */
	public static HashtableResultSet getTemplateSettings(int projectId, int templateId)
	{
		HashtableResultSet settings = new HashtableResultSet(new int[] { 0, -1, 1 }, false, true);
		AbstractDatabase db = applicationDatabase();
		if (db != null)
			try
			{
				db.query("select Key, Value from ReportTemplateOptions where ReportTemplateID = %Q;", settings,
						new String[] { String.valueOf(templateId) });
			}
			catch (SQLite.Exception e)
			{
				AbstractApplication.log(Level.INFO, "Cannot read the settings of report template " + templateId, e);
			}
		return settings;
	}

	/**
	 * Where the report template of that name (the project's own or a global one) sends its
	 * report: the destination stored with its settings (ReportTemplate.destinationKey); 0, the
	 * local folder, when none is stored.
	 */
	public static int getReportDestination(int projectId, String reportName)
	{
		AbstractDatabase db = applicationDatabase();
		if (db == null || reportName == null)
			return 0;
		ResultSet rs = new ResultSet();
		try
		{
			db.query("select o.Value from ReportTemplates t, ReportTemplateOptions o where o.ReportTemplateID = t.ID "
					+ "and t.Name = %Q and (t.ProjectID = %Q or t.ProjectID < 0) and o.Key = %Q order by t.ProjectID desc;", rs,
					new String[] { reportName, String.valueOf(projectId), "ReportTemplateDestination" });
		}
		catch (SQLite.Exception e)
		{
			AbstractApplication.log(Level.INFO, "Cannot read the destination of report template " + reportName, e);
			return 0;
		}
		return rs.GetRows().size() == 0 ? 0 : toInt(((String[]) rs.GetRows().get(0))[0], 0);
	}

	/** True when the report template is assigned to the project (ReportTemplateProjects). */
	public static boolean isTemplateSelected(int projectId, int templateId)
	{
		AbstractDatabase db = applicationDatabase();
		if (db == null)
			return false;
		ResultSet rs = new ResultSet();
		try
		{
			db.query("select count(*) from ReportTemplateProjects where ProjectID = %Q and ReportTemplateID = %Q;", rs,
					new String[] { String.valueOf(projectId), String.valueOf(templateId) });
		}
		catch (SQLite.Exception e)
		{
			AbstractApplication.log(Level.INFO, "Cannot read the projects of report template " + templateId, e);
			return false;
		}
		return rs.GetRows().size() > 0 && toInt(((String[]) rs.GetRows().get(0))[0], 0) > 0;
	}

	private static AbstractDatabase applicationDatabase()
	{
		com.evdevel.ApplicationStorage storage = AbstractApplication.GetApplicationStorage();
		Object db = storage == null ? null : storage.getDatabase();
		return db instanceof AbstractDatabase ? (AbstractDatabase) db : null;
	}

	private static int toInt(String text, int def)
	{
		try
		{
			return text == null ? def : Integer.parseInt(text.trim());
		}
		catch (NumberFormatException e)
		{
			return def;
		}
	}

	public void saveChanges()
	{
		save();
	}

	/** A migration changes the database under the settings: they are read again after it. */
	public void onMigrationStart()
	{
		reset();
	}

	/** Forgets the settings read, so the next read goes to the database again. */
	public void reset()
	{
		synchronized (lock)
		{
			values.CleanupAll();
			loaded = false;
		}
	}
}
