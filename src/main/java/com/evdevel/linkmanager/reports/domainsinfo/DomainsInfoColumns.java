/*
 * Supplies the column metadata for the domains-info report. Six integer codes, 0 to 5, map through
 * COLUMN_KEYS to localized headings in describe. getTypeCodes lists all six codes, while
 * getOrderCodes leaves out the index code. The other SettingsStore methods return fixed values and
 * keep no state.
 */
package com.evdevel.linkmanager.reports.domainsinfo;

import com.evdevel.data.DataRangeFilter;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.reporttemplate.SettingsStore;

import java.util.Collection;
import java.util.Vector;

public class DomainsInfoColumns implements SettingsStore {

	private static final int INDEX = 0;
	private static final int CSV_DOMAIN = 1;
	private static final int PAGERANK = 2;
	private static final int ALEXA_RANK = 3;
	private static final int IP = 4;
	private static final int AGE = 5;
	
	/**
	 * Indexed by column code, so the entries must stay in the same order as the constants above.
	 * The PDF writer passes codes 0 to 5 from the template's column order.
	 */
	private static final String[] COLUMN_KEYS = new String[] {
		"index", //$NON-NLS-1$
		"csv.domain", //$NON-NLS-1$
		"pagerank",  //$NON-NLS-1$
		"alexarank", //$NON-NLS-1$
		"ip",     //$NON-NLS-1$
		"age"       //$NON-NLS-1$
	};

	public boolean isDirty() {
		return false;
	}

	public Collection listEntries(int index, int mode) {
		return null;
	}

	public String getTitle(int index) {
		return null;
	}

	public String describe(int index) {
		// Any code outside 0 to 5 throws ArrayIndexOutOfBoundsException.
		return UserInterface.getMessage(COLUMN_KEYS[index]);
	}

	public int[] getTypeCodes() {
		return new int[]{
			INDEX,CSV_DOMAIN,PAGERANK,ALEXA_RANK,IP,AGE
		};
	}

	public int count() {
		return -1;
	}

	public Vector getAllEntries() {
		return null;
	}

	public String getShortLabel(int index) {
		return null;
	}

	public String getLabel(int index) {
		return null;
	}

	public int[] getStateCodes() {
		return null;
	}

	public int size3() {
		return 0;
	}

	public int indexOf(int value) {
		return 0;
	}

	public int addEntry(int id, Object value, int code) {
		return 0;
	}

	public Collection findAll(int key, Object value, int code) {
		return null;
	}

	public DataRangeFilter getDataProvider(int index) {
		return null;
	}

	public int valueType(int index) {
		return 0;
	}

	/**
	 * Omits INDEX, so only five codes are returned, unlike getTypeCodes.
	 */
	public int[] getOrderCodes() {
		return new int[]{
			CSV_DOMAIN,PAGERANK,ALEXA_RANK,IP,AGE
		};
	}

	public int capacity() {
		return -1;
	}

	public boolean isReady() {
		return false;
	}

	public boolean isEnabled() {
		return true;
	}

	public void commit() {
	}

	public void reset() {
	}

	public void replaceEntries(int index, int mode, Collection entries) {
	}

}
