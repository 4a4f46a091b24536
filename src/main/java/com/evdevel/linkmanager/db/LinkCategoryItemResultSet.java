package com.evdevel.linkmanager.db;

import com.evdevel.resultset.AbstractResultSet;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * ResultSet for gathered links and their owning targets.
 * 
 * It behaves just like the base ResultSet except that it creates
 * a special structure which relates the link categories to the gathered urls from
 * which the links where taken and the other way around.
 */
public class LinkCategoryItemResultSet extends AbstractResultSet {
    /** The id used for serialization */
    public static final long serialVersionUID = 1111111L;

    /**
     * Fixed positions of the fields in each row; columns() never changes them, so rows must always
     * arrive in this order.
     */
    private static final int kDefaultGatheredReferrerIDColumnIndex = 0;
    private static final int kDefaultLinkCategIDColumnIndex = 1;
    private static final int kDefaultPriorityColumnIndex = 2;
    private static final int kDefaultLinkTextColumnIndex = 3;
    private static final int kDefaultDescriptionColumnIndex = 4;
    
    private int mGatheredReferrerIDColumnIndex;
    private int mLinkCategIDColumnIndex;
    private int mPriorityColumnIndex;
    private int mLinkTextColumnIndex;
    private int mDescriptionColumnIndex;
    
    /**
     * Both tables hold the same LinkCategoryItem objects: one list per gathered referrer ID and
     * one list per link category ID. Every add and remove goes through both tables so the two
     * views stay in step.
     */
    private Hashtable mLinkCategoryItemsByGRUID;
    private Hashtable mLinkCategoryItemsByLinkCategID;

    /**
     * Constructor.
     * 
     * Uses the default column order and creates empty structures.
     */
    public LinkCategoryItemResultSet() {
        super();
        mGatheredReferrerIDColumnIndex = kDefaultGatheredReferrerIDColumnIndex;
        mLinkCategIDColumnIndex = kDefaultLinkCategIDColumnIndex;
        mPriorityColumnIndex = kDefaultPriorityColumnIndex;
        mLinkTextColumnIndex = kDefaultLinkTextColumnIndex;
        mDescriptionColumnIndex = kDefaultDescriptionColumnIndex;

        mLinkCategoryItemsByGRUID = new Hashtable();
        mLinkCategoryItemsByLinkCategID = new Hashtable();
    } // constructor
    
    /**
     * Clears out all entries and stored data.
     *
     */
    public void CleanupAll() {
        // mInSync goes back to false until the next row arrives through newrow.
        mLinkCategoryItemsByGRUID = new Hashtable();
        mLinkCategoryItemsByLinkCategID = new Hashtable();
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
        // The first row marks the set as in sync; CleanupAll or ShallowCopy can change the flag
        // again.
        if (! mInSync) {
            mInSync = true;
        }
        return AddNewRow(rowData);
    } // newrow

    /**
     * Parses one row into a LinkCategoryItem and files it under both keys. Rows with a null
     * referrer or category ID are skipped. Non-numeric ID or priority text throws
     * NumberFormatException, which is not caught here. Always returns false.
     */
    protected boolean AddNewRow(String[] rowData) {
        Integer gatheredReferrerID = null;
        if (mGatheredReferrerIDColumnIndex != -1) { 
            // Make sure the key is not a null
            if (rowData[mGatheredReferrerIDColumnIndex] == null)
                return false;
            
            gatheredReferrerID = Integer.valueOf(
                    rowData[mGatheredReferrerIDColumnIndex]);
        } // if mGatheredReferrerIDColumnIndex != -1
        
        Integer linkCategID = null;
        if (mLinkCategIDColumnIndex != -1) { 
            // Make sure the key is not a null
            if (rowData[mLinkCategIDColumnIndex] == null)
                return false;
            
            linkCategID = Integer.valueOf(
                    rowData[mLinkCategIDColumnIndex]);
        } // if mLinkCategIDColumnIndex != -1
        
        String linkText = null;
        if (mLinkTextColumnIndex != -1 &&
            rowData[mLinkTextColumnIndex] != null)
            linkText = new String(rowData[mLinkTextColumnIndex]);

        String description = null;
        if (mDescriptionColumnIndex != -1 &&
            rowData[mDescriptionColumnIndex] != null)
            description = new String(rowData[mDescriptionColumnIndex]);
               
        // A missing priority is stored as -1.
        int priority = -1;
        if (mPriorityColumnIndex != -1 &&
            rowData[mPriorityColumnIndex] != null)
            priority = Integer.parseInt(
                    rowData[mPriorityColumnIndex]);

        LinkCategoryItem linkTarget = new LinkCategoryItem(gatheredReferrerID,
                linkCategID, priority, linkText, description);
        
        // With the default column order both keys are non-null here, which Hashtable requires. A
        // repeated row is appended again, not merged with the earlier one.
        ArrayList linkCategoryItemForKey = (ArrayList)mLinkCategoryItemsByGRUID.get(
                gatheredReferrerID);
        if (linkCategoryItemForKey == null) {
            linkCategoryItemForKey = new ArrayList();
            mLinkCategoryItemsByGRUID.put(gatheredReferrerID, linkCategoryItemForKey);
        }
        linkCategoryItemForKey.add(linkTarget);
        
        linkCategoryItemForKey = (ArrayList)mLinkCategoryItemsByLinkCategID.get(
                linkCategID);
        if (linkCategoryItemForKey == null) {
            linkCategoryItemForKey = new ArrayList();
            mLinkCategoryItemsByLinkCategID.put(linkCategID, linkCategoryItemForKey);
        }
        linkCategoryItemForKey.add(linkTarget);
        
        return false;
    } // AddNewRow
    
    /*** Getters */

 
    /**
     * @return a collection of LinkCategoryItem
     */
    public ArrayList LinkCategoryItemsByLinkCategID(Integer key) {
        // Returns a copy of the list, so callers may change it without touching the index, but the
        // items themselves are shared. Returns null, not an empty list, for a key that was never
        // added.
        ArrayList arrToReturn = (ArrayList)mLinkCategoryItemsByLinkCategID.get(key);
        if (arrToReturn == null)
            return null;
        
        return new ArrayList(arrToReturn);
    } // LinkCategoryItemsByLinkCategID
    

    /**
     * @return a collection of LinkCategoryItem
     */
    public ArrayList LinkCategoryItemsByGatheredURLID(Integer key) {
        // Follows the same copy and null rules as LinkCategoryItemsByLinkCategID.
        ArrayList arrToReturn = (ArrayList)mLinkCategoryItemsByGRUID.get(key);
        if (arrToReturn == null)
            return null;
        
        return new ArrayList(arrToReturn);
    } // LinkCategoryItemsByGatheredURLID
    
    /**
     * @return the gathered URLID keys from the category items
     */
    public ArrayList GetAllGatheredURLIDs() {
        // The tables are always assigned, so this returns a list in Hashtable key order. It can
        // include IDs whose lists were emptied by RemoveLinkItem.
        ArrayList gatheredURLIDs = null;
        if (mLinkCategoryItemsByGRUID != null) {
                gatheredURLIDs = new ArrayList();
                gatheredURLIDs.addAll(mLinkCategoryItemsByGRUID.keySet());
        }
        return gatheredURLIDs;
    } // GetAllGatheredURLIDs

    /**
     * Removes an item from the structure.
     * @param lci The linking item.
     */
    public void RemoveLinkItem(LinkCategoryItem lci) {
        // Removes only the first element equal to lci from each list. A list emptied this way
        // stays in its table.
        ArrayList linksForKey = (ArrayList)mLinkCategoryItemsByLinkCategID.get(
                lci.GetLinkCategoryID());
        if (linksForKey != null) {
            linksForKey.remove(lci);
        }

        linksForKey = (ArrayList)mLinkCategoryItemsByGRUID.get(
                lci.GetURLID());
        if (linksForKey != null) {
            linksForKey.remove(lci);
        }
    } // RemoveLinkItem

    /**
     * Removes an item from the structure.
     * @param urlID The target URL identifier.
     * @param linkCategID The linkCategory identifier.
     */
    public void RemoveLinkItem(Integer urlID, Integer linkCategID) {
        // Each index drops only its first match, and the loop stops right after the removal, so no
        // element is skipped by the shifting list. urlID and linkCategID must be non-null because
        // they are unboxed.
        ArrayList linksForKey = (ArrayList)mLinkCategoryItemsByLinkCategID.get(
                linkCategID);
        if (linksForKey != null) for(int i = 0; i < linksForKey.size(); i++) {
            LinkCategoryItem lci = (LinkCategoryItem)linksForKey.get(i);
            if (lci.GetURLID().intValue() == urlID.intValue()) {
                linksForKey.remove(lci);
                break;
            } // if
        } // for

        linksForKey = (ArrayList)mLinkCategoryItemsByGRUID.get(
                urlID);
        if (linksForKey != null) {
            for(int i = 0; i < linksForKey.size(); i++) {
                LinkCategoryItem lci = (LinkCategoryItem)linksForKey.get(i);
                if (lci.GetLinkCategoryID().intValue() == linkCategID.intValue()) {
                    linksForKey.remove(lci);
                    break;
                } // if
            } // for
        } // if
    } // RemoveLinkItem
    
    /**
     * Checks if there is an entry in the structure for the given keys. 
     * @param urlID The target URL identifier.
     * @param linkCategID The linkCategory identifier.
     */    
    public boolean Contains(Integer urlID, Integer linkCategID) {
        // Looks only at the referrer index. This works because AddNewRow and AddLinkItem always
        // put the same item into both indexes.
        ArrayList linksForKey = (ArrayList)mLinkCategoryItemsByGRUID.get(
                urlID);
        if (linksForKey != null) {
            for(int i = 0; i < linksForKey.size(); i++) {
                LinkCategoryItem lci = (LinkCategoryItem)linksForKey.get(i);
                if (lci.GetLinkCategoryID().intValue() == linkCategID.intValue()) {
                    return true;
                } // if
            } // for
        } // if
        return false;
    } // Contains
    
    /**
     * Adds an item to the structure.
     * @param lci The linking item.
     */
    public void AddLinkItem(LinkCategoryItem lci) {
        // The same item goes into both indexes. Adding an existing pair again creates a duplicate
        // entry.
        ArrayList linksForKey = (ArrayList)mLinkCategoryItemsByGRUID.get(
                lci.GetURLID());
        if (linksForKey == null) {
            linksForKey = new ArrayList();
            mLinkCategoryItemsByGRUID.put(
                    lci.GetURLID(), linksForKey);
        }
        linksForKey.add(lci);

        linksForKey = (ArrayList)mLinkCategoryItemsByLinkCategID.get(
                lci.GetLinkCategoryID());
        if (linksForKey == null) {
            linksForKey = new ArrayList();
            mLinkCategoryItemsByLinkCategID.put(
                    lci.GetLinkCategoryID(), linksForKey);
        }
        linksForKey.add(lci);
    } // AddLinkItem
    
    /**
     * Copies the two tables but shares their lists with res, so later adds or removals on one set
     * show up in the other. A null or differently typed res leaves this set unchanged.
     */
    public void ShallowCopy(AbstractResultSet res) {
        if (res == null || !(res instanceof LinkCategoryItemResultSet)) {
            return;
        }

        LinkCategoryItemResultSet lcirs = (LinkCategoryItemResultSet)res;
        
        // make a copy of all the new categories added
        mLinkCategoryItemsByGRUID = new Hashtable(
                lcirs.mLinkCategoryItemsByGRUID);
        
        mLinkCategoryItemsByLinkCategID = new Hashtable(
                lcirs.mLinkCategoryItemsByLinkCategID);
        
        mInSync = lcirs.mInSync;
    } // ShallowCopy
    
} // LinkCategoryItemResultSet class
