/*
 * Loads target URL rows into a keyed result set and keeps three side indexes: URL ID to domain ID,
 * domain ID to its URL IDs, and URL ID to TargetURLPath. Rows arrive through newrow, which marks
 * the set as in sync and hands the row to AddNewRow. A row reaches the side indexes only after
 * PutKeyValue accepts it. CleanupAll and ShallowCopy replace the indexes together with the base
 * tables so they stay consistent.
 */
package com.evdevel.linkmanager.db;

import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.resultset.HashtableResultSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Set;

public class TargetURLResultSet extends HashtableResultSet {
	public static final long serialVersionUID = 1111111L;
    /**
     * Default column positions in a row: ID, domain ID, URL, link page flag, excluded flag.
     */
    private static final int kDefaultIDColumnIndex = 0;
    private static final int kDefaultDomainIDColumnIndex = 1;
    private static final int kDefaultURLColumnIndex = 2;
    private static final int kDefaultLinkPageColumnIndex = 3;
    private static final int kDefaultExcludedColumnIndex = 4;


    /**
     * An index of -1 makes AddNewRow skip that column and leave its value at the default.
     */
    private int mIDColumnIndex = kDefaultIDColumnIndex;
    private int mDomainIDColumnIndex = kDefaultDomainIDColumnIndex;
    private int mURLColumnIndex = kDefaultURLColumnIndex;
    private int mLinkPageColumnIndex = kDefaultLinkPageColumnIndex;
    private int mExcludedColumnIndex = kDefaultExcludedColumnIndex;

    private Hashtable mDomainIDsByURLID;
    private Hashtable mURLIDsByDomainID;
    private Hashtable mURLsByURLID;
    
    public TargetURLResultSet() {
        // The base class gets the column indices in the order domain ID, URL, ID.
        super(new int[] {kDefaultDomainIDColumnIndex, kDefaultURLColumnIndex, kDefaultIDColumnIndex});
        mDomainIDsByURLID = new Hashtable();
        mURLIDsByDomainID = new Hashtable();
        mURLsByURLID = new Hashtable();
    }

    public void columns(String[] cols) {
    }

    public void types(String[] types) {
    }

    public boolean newrow(String[] row) {
        if (!mInSync) {
            mInSync = true;
        }
        return AddNewRow(row);
    }

    protected boolean AddNewRow(String[] row)
    {
        Integer domainID = null;
        Integer targetID = null;
        String urlPath = null;
        boolean isLinkPage = false;
        boolean isExcluded = false;

        // A null value in any used column rejects the whole row before anything is stored; a
        // non-numeric ID throws NumberFormatException.
        if (mDomainIDColumnIndex != -1) {
            if (row[mDomainIDColumnIndex] == null)
                return false;
            domainID = new Integer(row[mDomainIDColumnIndex]);
        }

        if (mIDColumnIndex != -1) {
            if (row[mIDColumnIndex] == null)
                return false;
            targetID = new Integer(row[mIDColumnIndex]);
        }

        if (mURLColumnIndex != -1) {
            if (row[mURLColumnIndex] == null)
                return false;
            urlPath = row[mURLColumnIndex];
        }
        if(mLinkPageColumnIndex != -1) {
            if(row[mLinkPageColumnIndex] == null)
                return false;
            // A flag is true only when the column parses to 1; values such as 0 or 2 give false.
            isLinkPage = Integer.parseInt(row[mLinkPageColumnIndex]) == 1;
        }
        if(mExcludedColumnIndex != -1) {
            if(row[mExcludedColumnIndex] == null)
                return false;
            isExcluded = Integer.parseInt(row[mExcludedColumnIndex]) == 1;
        }
        TargetURLPath url = new TargetURLPath(
                urlPath, isLinkPage, isExcluded);

        // Rows the base table does not accept are left out of the side indexes.
        if (!PutKeyValue(domainID, url, targetID))
        {
            return false;
        }

        // build a list with the URL IDs associated to the retrieved domain

        ArrayList urlIDs = (ArrayList)mURLIDsByDomainID.get(domainID);

        if (urlIDs == null)
        {
            urlIDs = new ArrayList();
            mURLIDsByDomainID.put(domainID, urlIDs);
        }

        // The URL ID is appended to the domain's list in arrival order, and the list stored in the
        // table is the one being changed.
        urlIDs.add(targetID);
        mURLIDsByDomainID.put(domainID, urlIDs);

        // put the <URLID, DomainID> pair to the related Hashtable
        mDomainIDsByURLID.put(targetID, domainID);
        mURLsByURLID.put(targetID, url);

        // Returns false after storing the row, just as it does on rejection.
        return false;
    }

    public Integer GetDomainIDForURLID(Integer urlID)
    {
        Integer domainID = null;

        if (urlID != null)
        {
            domainID = (Integer)mDomainIDsByURLID.get(urlID);
        }

        return domainID;
    }

    public ArrayList GetURLIDsByDomainID(Integer domainID)
    {
        return domainID == null ? null : (ArrayList)mURLIDsByDomainID.get(domainID);
    }
    public Collection GetURLPathsByDomainID(Integer domainID) {
        return GetSecondaryKeys(domainID);
    }
    
    public Set GetTargetIDs()
    {
        // Returns the key set view of the internal table, so it reflects later rows and removals.
        return mDomainIDsByURLID.keySet();
    }
    
    public Hashtable GetDomainIDsByURLID()
    {
        // The internal table itself is returned, not a copy.
        return mDomainIDsByURLID;
    }

    public TargetURLPath GetURLByURLID(Integer urlID)
    {
        return (urlID == null) ? null : (TargetURLPath)mURLsByURLID.get(urlID);
    }

    public void CleanupAll()
    {
        // Fresh tables are created, so tables handed out earlier keep their old contents.
        mURLIDsByDomainID = new Hashtable();
        mDomainIDsByURLID = new Hashtable();
        mURLsByURLID = new Hashtable();

        super.CleanupAll();
        mInSync = false;
    }
    
    public void ShallowCopy(AbstractResultSet rsource) {
        super.ShallowCopy(rsource);
        
        // For any other source type only the base copy happens, and the side indexes keep their
        // current contents.
        if(rsource == null || !(rsource instanceof TargetURLResultSet))
        {
            return;
        }
        
        TargetURLResultSet rs = (TargetURLResultSet)rsource;
        // The Hashtable copies are shallow: the URL ID lists and TargetURLPath objects are shared
        // with the source.
        this.mURLIDsByDomainID = new Hashtable(rs.mURLIDsByDomainID); 
        this.mDomainIDsByURLID = new Hashtable(rs.mDomainIDsByURLID);
        this.mURLsByURLID = new Hashtable(rs.mURLsByURLID);
        this.mInSync = rs.mInSync;
    }
        
}
