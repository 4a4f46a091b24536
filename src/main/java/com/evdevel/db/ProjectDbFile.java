package com.evdevel.db;

import com.evdevel.ConfigurationException;

import java.io.File;

/**
 * A month database file of a project, opened on its own (to check or upgrade its schema, or to
 * remove data from it): connect opens it, read-only unless it was made writable.
 */
public class ProjectDbFile extends MonthDatabase
{
	private boolean writable = true;
	private int version = -1;

	protected ProjectDbFile(String projectName, String fileName, File dataFolder)
	{
		super(projectName, fileName, dataFolder);
	}

	/** The current month database of the project in the data folder prjDir. */
	public static ProjectDbFile open(String projectName, String prjDir)
	{
		return new ProjectDbFile(projectName, currentMonthFileName(), new File(prjDir));
	}

	/** The month database fileName of the project in the data folder baseLocation. */
	public static ProjectDbFile open(String projectName, String fileName, String baseLocation)
	{
		return new ProjectDbFile(projectName, fileName, new File(baseLocation));
	}

	public void connect() throws ConfigurationException
	{
		open(false);
	}

	@Override
	protected void connect(String path) throws SQLite.Exception
	{
		if (writable)
		{
			super.connect(path);
			return;
		}
		basePath = new File(path).getParent() + File.separator;
		if (database == null)
			database = new SQLite.Database();
		database.open(path + "/" + dbFileName, 0444);
		closed = false;
	}

	public void setWritable(boolean writable)
	{
		this.writable = writable;
	}

	/** The schema version the file is expected to hold. */
	public void setVersion(int version)
	{
		this.version = version;
	}

	public int getExpectedVersion()
	{
		return version;
	}
}
