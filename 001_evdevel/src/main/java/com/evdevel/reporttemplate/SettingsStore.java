package com.evdevel.reporttemplate;

import com.evdevel.data.DataRangeFilter;

import java.util.Collection;
import java.util.Vector;

/**
 * Interface members are implicitly public and abstract, so the mixed modifiers here change
 * nothing.
 */
public interface SettingsStore
{
	abstract  void reset();
	abstract DataRangeFilter getRangeFilter(int id);
	abstract Vector getAllEntries();
	 void commit();

	public abstract int size3();
	public abstract Collection findAll(int storeIndex, Object value, int id);
	public abstract Collection listEntries(int id, int storeIndex);
	public abstract int addEntry(int id, Object value, int storeIndex);
	public abstract int indexOf(int code);
	public abstract int valueType(int code);
	public abstract int count();
	public abstract int capacity();
	public abstract boolean isDirty();
	/**
	 * Interface fields are implicitly static and final: these are shared constants, not
	 * per-instance state.
	 */
	public int NO_VALUE = -1;
	public int FIRST_TYPE = 0;
	public int SECOND_TYPE = 1;
	public int THIRD_TYPE = 2;
	public int FOURTH_TYPE = 3;
	public abstract  int[] getTypeCodes();
	public abstract  String describe(int code);
	public abstract boolean isReady();
	public abstract  int[] getStateCodes();
	public abstract  String getLabel(int code);
	public abstract  boolean isEnabled();
	public abstract  int[] getOrderCodes();
	public abstract  String getShortLabel(int newValue);
	public abstract  String getTitle(int id);
	public abstract  void replaceEntries(int one, int two, Collection entries);

}
