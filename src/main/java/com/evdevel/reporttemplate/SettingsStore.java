/*
 * Contract for a settings source that lists, adds and replaces entries by id and store index and
 * describes codes with labels and titles. A chain of default methods lets callers ask for a date
 * range filter under several names. A second set of defaults maps the report wizard's names onto
 * the abstract members, so an implementation only has to provide the abstract ones.
 */
package com.evdevel.reporttemplate;

import com.evdevel.data.DataRangeFilter;

import java.util.Collection;
import java.util.Vector;

public interface SettingsStore
{
	/**
	 * Members without a body are implicitly public and abstract, with or without the keywords.
	 */
	abstract  void reset();
	/**
	 * The date filter of the given day. The data sources name it in several ways; each name
	 * hands on to the next, so a source that implements one answers to all.
	 */
	default DataRangeFilter getRangeFilter(int id) { return findDateAfter(id); }
	/**
	 * If an implementation overrides createRangeFilter, the three names above it return its result
	 * while getDataProvider and getDataValue still fall through to null; overriding none makes
	 * every name return null.
	 */
	default DataRangeFilter findDateAfter(int id) { return findStepDate(id); }
	default DataRangeFilter findStepDate(int id) { return createRangeFilter(id); }
	default DataRangeFilter createRangeFilter(int id) { return getDataProvider(id); }
	default DataRangeFilter getDataProvider(int id) { return getDataValue(id); }
	default DataRangeFilter getDataValue(int id) { return null; }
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
	 * Interface fields are implicitly static and final, so these are constants shared by every
	 * implementation.
	 */
	public int NO_VALUE = -1;
	public int FIRST_TYPE = 0;
	public int SECOND_TYPE = 1;
	public int THIRD_TYPE = 2;
	public int FOURTH_TYPE = 3;
	public abstract  int[] getTypeCodes();
	/** The column codes (getTypeCodes). */
	default int[] getColumns() { return getTypeCodes(); }
	public abstract  String describe(int code);
	public abstract boolean isReady();
	public abstract  int[] getStateCodes();
	public abstract  String getLabel(int code);
	public abstract  boolean isEnabled();
	public abstract  int[] getOrderCodes();
	public abstract  String getShortLabel(int newValue);
	public abstract  String getTitle(int id);
	public abstract  void replaceEntries(int one, int two, Collection entries);


	/* The names the report wizard uses for the members above. */
	default boolean hasGroupBy() { return isReady(); }
	default int[] getGroupByValues() { return getStateCodes(); }
	default String getGroupByLabel(int code) { return getLabel(code); }
	default boolean hasOrderFields() { return isEnabled(); }
	default int[] getOrderFields() { return getOrderCodes(); }
	default String getOrderLabel(int code) { return describe(code); }
	default boolean hasColumns() { return isDirty(); }
	default int getInputCount() { return size3(); }
}
