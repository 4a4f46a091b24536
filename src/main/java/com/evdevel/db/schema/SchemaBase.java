/*
 * Holds a schema's entries, labels and comments in three Hashtables keyed by name, which
 * subclasses fill through the init hooks the constructor calls in the order entries, labels,
 * comments. Per-key lookups return null for a null key or a missing entry, and the collection
 * methods return the tables' own views. Statements and default names come from DbStatements, not
 * from the tables.
 */
package com.evdevel.db.schema;

import com.evdevel.db.DbStatements;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public abstract class SchemaBase implements SchemaInfo {

	/**
	 * Held per instance and set by the constructor; getVersion reports this schema's own version.
	 */
	private int version = -1;
	protected Hashtable entries;
	protected Hashtable labels;
	protected Hashtable comments;
	
	protected abstract void initEntries();
	protected abstract void initLabels();
	protected abstract void initComments();
	
	/**
	 * The hooks run inside this constructor, before any subclass field initializers, so subclass
	 * fields they touch still hold default values; version is stored before the hooks run.
	 */
	protected SchemaBase(int version) {
		this.version = version;
		initEntries();
		initLabels();
		initComments();
	}
	
	/**
	 * Returns each entry's value in Hashtable iteration order, which has no fixed ordering, or
	 * null when entries is unset.
	 */
	public ArrayList getVersions() {
		Collection e = entries == null ? null : entries.values();
		if (e == null) return null;
		ArrayList arr = new ArrayList();
		Iterator iter = e.iterator();
		while (iter.hasNext()) {
			SchemaEntry s = (SchemaEntry)iter.next();
			arr.add(s.getValue());
		}
		return arr;
	}
	
	public Collection getLabels() {
		return labels.values();
	}

	public Collection getComments() {
		return comments.values();
	}
	
	/**
	 * Puts every entry's file names into one array, skipping null entries and entries without
	 * files, and keeping duplicates; returns an empty array if no entry has files.
	 */
	public String[] getAllNames() {
		Collection e = entries == null ? null : entries.values();
		if (e == null) return null;
		ArrayList arr = new ArrayList();
		Iterator iter = e.iterator();
		while (iter.hasNext()) {
			SchemaEntry s = (SchemaEntry)iter.next();
			if (s == null) continue;
			String[] names = s.getFiles();
			if (names == null) continue;
			for (int i = 0; i < names.length; i++)
				arr.add(names[i]);
		}
		return (String[])arr.toArray(new String[arr.size()]);
	}
	
	public String getEntryValue(String key) {
		if (key == null) return null;
		SchemaEntry entry = (SchemaEntry)entries.get(key);
		return entry == null ? null : entry.getValue();
	}

	public String getComment(String key) {
		return key == null ? null : (String)comments.get(key);
	}
	
	public String getLabel(String key) {
		return key == null ? null : (String)labels.get(key);
	}

	/**
	 * Returns the table's backing key set, so removing through it changes the table.
	 */
	public Set getEntryKeys() {
		return entries.keySet();
	}
	
	public Set getLabelKeys() {
		return labels.keySet();
	}

	public Set getCommentKeys() {
		return comments.keySet();
	}
	
	public String[] getEntryAliases(String key) {
		if (key == null) return null;
		SchemaEntry entry = (SchemaEntry)entries.get(key);
		return entry == null ? null : entry.getAliases();
	}
	
	public String[] getEntryArgs(String key) {
		if (key == null) return null;
		SchemaEntry entry = (SchemaEntry)entries.get(key);
		return entry == null ? null : entry.getArgs();
	}
	
	public String[] getEntryFiles(String key) {
		if (key == null) return null;
		SchemaEntry entry = (SchemaEntry)entries.get(key);
		return entry == null ? null : entry.getFiles();	
	}
	
	public String[] getEntryTypes(String key) {
		if (key == null) return null;
		SchemaEntry entry = (SchemaEntry)entries.get(key);
		return entry == null ? null : entry.getTypes();	
	}

	/**
	 * Always returns two elements, the current schema name and then the SQL for code, without
	 * checking code against this schema's entries.
	 */
	public String[] getStatements(int code) {
		String[] stats = new String[2];
		stats[0] = DbStatements.getSchemaName();
		stats[1] = DbStatements.getStatementSql(code);
		return stats;
	}
	
	public String getDefaultName() {
		return DbStatements.getDefaultSchemaName();
	}

	/**
	 * Returns the schema version
	 * @return schema version
	 */	
	public int getVersion() {
		return version;
	} 
}
