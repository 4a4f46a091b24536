package com.evdevel.linkmanager.db;

import com.evdevel.resultset.AbstractResultSet;

import java.util.Hashtable;
import java.util.Set;

public class LinkCategoryResultSet extends AbstractResultSet {
    /** The id used for serialization */
    public static final long serialVersionUID = 1111111L;
    
    /**
     * Fixed positions of the fields in each row; columns() never changes them.
     */
    private static final int kDefaultIDColumnIndex = 0;
    private static final int kDefaultNameColumnIndex = 1;
    private static final int kDefaultTitleColumnIndex = 2;
    private static final int kDefaultDescriptionColumnIndex = 3;
    private static final int kDefaultPageFileColumnIndex = 4;
    private static final int kDefaultPriorityColumnIndex = 5;

    private int mIDColumnIndex;
    private int mNameColumnIndex;
    private int mTitleColumnIndex;
    private int mDescriptionColumnIndex;
    private int mPageFileColumnIndex;
    private int mPriorityColumnIndex;

    
    /**
     * mIDsByName maps a category name to its ID; mLinkCategoriesByID maps the ID to its
     * LinkCategory.
     */
    private Hashtable mIDsByName;
    private Hashtable mLinkCategoriesByID;
    
    /** Constructor.
    * 
    * Uses the default column order and creates empty structures.
    */
    public LinkCategoryResultSet() {
        super();

        mIDColumnIndex = kDefaultIDColumnIndex;
        mNameColumnIndex = kDefaultNameColumnIndex;
        mTitleColumnIndex = kDefaultTitleColumnIndex;
        mDescriptionColumnIndex = kDefaultDescriptionColumnIndex;
        mPageFileColumnIndex = kDefaultPageFileColumnIndex;
        mPriorityColumnIndex = kDefaultPriorityColumnIndex;
        
        mIDsByName = new Hashtable();
        mLinkCategoriesByID = new Hashtable();
    } // constructor
    
    /**
     * Clears out all entries and stored data.
     *
     */
    public void CleanupAll() {
        mIDsByName = new Hashtable();
        mLinkCategoriesByID = new Hashtable();
        mInSync = false;
    } // CleanupAll

    /**
     * Sets the names of the columns in the resultset. Not needed, the
     * default column order is always used.
     */
    
    public void columns(String[] colnames) {
    } // columns

    /**
     * Sets the types of the columns in the resultset. Not needed.
     */
    
    public void types(String[] coltypes) {
    } // types

    /**
     * Adds a new row in the corresponding structure.
     */
    public boolean newrow(String[] rowData) {
        if (! mInSync) {
            mInSync = true;
        }
        return AddNewRow(rowData);
    } // newrow

    /**
     * Rows with a null ID or name are skipped. A later row with the same ID or name replaces the
     * earlier entry, so a category read under a new name can leave its old name still mapped to
     * the same ID. Non-numeric ID or priority text throws NumberFormatException. Always returns
     * false.
     */
    protected boolean AddNewRow(String[] rowData) {
        Integer id = null;
        if (mIDColumnIndex != -1) { 
            // Make sure the key is not a null
            if (rowData[mIDColumnIndex] == null)
                return false;
            
            id = Integer.valueOf(rowData[mIDColumnIndex]);
        }
        
        String name = null;
        if (mNameColumnIndex != -1) { 
            // Make sure the key is not a null
            if (rowData[mNameColumnIndex] == null)
                return false;
            
            name = new String(rowData[mNameColumnIndex]);
        }
        
        String title = null;
        if (mTitleColumnIndex != -1 &&
                rowData[mTitleColumnIndex] != null)
            title = new String(rowData[mTitleColumnIndex]);
        
        String description = null;
        if (mDescriptionColumnIndex != -1 &&
            rowData[mDescriptionColumnIndex] != null)
            description = new String(rowData[mDescriptionColumnIndex]);
               
        String pageFile = null;
        if (mPageFileColumnIndex != -1 &&
            rowData[mPageFileColumnIndex] != null)
            pageFile = new String(rowData[mPageFileColumnIndex]);
        
        // A missing priority is stored as -1.
        int priority = -1;
        if (mPriorityColumnIndex != -1 &&
            rowData[mPriorityColumnIndex] != null)
            priority = Integer.parseInt(
                    rowData[mPriorityColumnIndex]);

        LinkCategory linkTarget = new LinkCategory(id,
                name, title, description, pageFile, priority);
        
        mIDsByName.put(name, id);
        mLinkCategoriesByID.put(id, linkTarget);
        return false;
    } // AddNewRow
    
    /*** Getters */
    
    /**
     * Returns a LinkCategory object according to given id key
     * @param key the id
     * @return the corresponding LinkCategory object
     */
    public LinkCategory GetLinkCategoryByID(Integer key) {
        return (LinkCategory)mLinkCategoriesByID.get(key);
    } // GetLinkCategoryByID
    
    /**
     * Returns the id of the LinkCategory with the given name
     * @param name the category name
     * @return the corresponding id
     */
    public Integer GetLinkCategoryIDByName(String name) {
        // Returns null when the name was never read.
        return (Integer)mIDsByName.get(name);
    } // GetLinkCategoryIDByName

    /**
     * Returns the ids of the LinkCategory objects
     * @return the LinkCategory ids
     */
    public Set GetCategoryIDs() {
        // Returns the table's live key view. Later rows show up in it, and removing a key from it
        // removes that category from this set.
        return mLinkCategoriesByID.keySet();
    } // GetCategoryIDs
    
    /**
     * Returns a collection of names 
     * @return the corresponding LinkCategory names 
     */
    public Set GetCategoryNames() {
        // Returns a live key view, with the same rules as GetCategoryIDs.
        return mIDsByName.keySet();
    } // GetCategoryNames
    
    /**
     * Copies both tables, but the LinkCategory objects are shared with res. A null or differently
     * typed res leaves this set unchanged.
     */
    public void ShallowCopy(AbstractResultSet res) {
        if (res == null || !(res instanceof LinkCategoryResultSet)) {
            return;
        }

        LinkCategoryResultSet lcirs = (LinkCategoryResultSet)res;
        
        mIDsByName = new Hashtable(lcirs.mIDsByName);
        mLinkCategoriesByID = new Hashtable(lcirs.mLinkCategoriesByID);
        
        mInSync = lcirs.mInSync;
    } // ShallowCopy
    
} // LinkCategoryResultSet class
