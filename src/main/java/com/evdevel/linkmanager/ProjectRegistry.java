package com.evdevel.linkmanager;

import com.evdevel.ConfigurationException;
import com.evdevel.util.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The projects of a data folder: each project is a folder holding its project database.
 */
public class ProjectRegistry {
	public static final String PROJECT_DB = "project.db";

	private static ProjectRegistry instance;

	private final File folder;
	private boolean open = true;

	private ProjectRegistry(File folder) {
		this.folder = folder;
	}

	/**
	 * The registry of the folder; the one already open is kept when it is on the same folder and
	 * still open. With create the folder is made when missing.
	 */
	public static synchronized ProjectRegistry getOrReopenInstance(String path, Object listener, boolean create)
			throws ConfigurationException {
		File f = new File(path);
		if (instance != null && instance.open && instance.folder.equals(f))
			return instance;
		if (!f.isDirectory() && !(create && f.mkdirs()))
			throw new ConfigurationException(Message.Arg(Application.getResourceBundle(),
					"error.proj.db.file.missing"));
		instance = new ProjectRegistry(f);
		return instance;
	}

	/** The names of the projects, sorted. */
	public ArrayList getProjectNames() {
		ArrayList names = new ArrayList();
		File[] files = folder.listFiles();
		if (files != null)
			for (int i = 0; i < files.length; i++)
				if (files[i].isDirectory() && new File(files[i], PROJECT_DB).isFile())
					names.add(files[i].getName());
		Collections.sort(names);
		return names;
	}

	public void close() {
		open = false;
	}
}
