package com.evdevel.reports.keywordanalysis;

import com.evdevel.data.DataRangeFilter;
import com.evdevel.db.DatabaseOperation;
import com.evdevel.keywordanalyzer.Website;
import com.evdevel.reporttemplate.SettingsStore;

import java.util.Collection;
import java.util.Vector;

/**
 * An abstract SettingsStore whose entries are a Vector loaded by a subclass from the
 * DatabaseOperation given at construction. reset must run before any call that reads the stored
 * list, since the list stays null until then. Code 0 in findAll and addEntry refers to that stored
 * list, and code 1 refers to the URL collection of a Website passed in as the detail object. Most
 * other interface methods return fixed values such as null, false, 0, 1 or -1.
 */
public abstract class KeywordDataSource implements SettingsStore {
    private Vector items;
    private DatabaseOperation database;

    public KeywordDataSource(DatabaseOperation database) {
        this.database = database;
    }

    /**
     * Each call replaces the whole list with a fresh load from the database, so earlier results
     * are dropped.
     */
    public void reset() {
        this.items = loadItems(database);
    }

    public abstract Vector loadItems(DatabaseOperation onto);

    private Collection getStoredItems() {
        return items;
    }

    @SuppressWarnings("rawtypes")
	public Collection findAll(int contextCode, Object detail, int rangeCode) {
        Collection collection = null;

        if (rangeCode == 0) {
            collection = getStoredItems();

        } else if (rangeCode == 1) {
            if (detail == null) {
                return null;
            }
            // For rangeCode 1 the detail must be a Website, or the cast throws ClassCastException.
            collection = ((Website) detail).GetURLs();
        }

        return collection;
    }

    public void commit() {

    }

    @SuppressWarnings("rawtypes")
	public Collection listEntries(int contextCode, int layer) {
        // Only context 0 has entries, and they are the same list that findAll returns for
        // rangeCode 0.
        if(contextCode != 0) {
            return null;
        }
        Collection collection = null;

        collection = items;
        return collection;
    }

    public int capacity() {
        return -1;
    }

    public int count() {
        return -1;
    }

    /**
     * Returns a count and stores nothing. Case 0 gives the size of the loaded list, which throws
     * NullPointerException before reset. Case 1 gives the number of URLs of the Website passed in,
     * or 0 when it is null, and any other code gives 0.
     */
    public int addEntry(int contextCode, Object sectionIntro, int courses) {
        switch (courses) {
            case 0:
                return getStoredItems().size();
            case 1:
                if (sectionIntro == null) {
                    return 0;

                } else {
                    return ((Website) sectionIntro).GetURLs().size();
                }
        }

        return 0;
    }

    public int indexOf(int dimension) {
        // Dimension 0 maps to 2, and every other dimension maps to 0.
        if (dimension == 0) {
            return 2;
        }

        return 0;
    }

    public int size3() {
        return 1;
    }

    public int getTypeCodes()[] {
        return null;
    }

    public int valueType(@SuppressWarnings("UnusedParameters") int contextCode) {
        return 0;

    }

    public String getLabel(int contextCode) {
        return null;
    }

    public String getShortLabel(int contextCode) {
        return null;
    }

    public DataRangeFilter getDataValue(@SuppressWarnings("UnusedParameters") int idx) {
        return null;
    }

    public int getStateCodes()[] {
        return null;
    }

    public String describe(@SuppressWarnings("UnusedParameters") int dimension) {
        return null;
    }

    public boolean isDirty() {
        return false;
    }

    public boolean isReady() {
        return false;
    }

    public Vector getAllEntries() {
        return null;
    }

    @SuppressWarnings("rawtypes")
	public void replaceEntries(int contextCode, int idx, Collection data) {
    }

    public String getTitle(@SuppressWarnings("UnusedParameters") int contextCode) {
        return null;
    }

    public boolean isEnabled() {
        return false;
    }

    public int[] getOrderCodes() {
        return null;
    }
}
