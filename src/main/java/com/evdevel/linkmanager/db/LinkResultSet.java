package com.evdevel.linkmanager.db;

import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.resultset.IntSetResultSet;

import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * The ResultSet class for internal and external link targets. 
 * The Link objects are stored by <referrer, target URL> pairs; the
 * mTargetReferrerIDs hashtable keeps track of the pairs read so far.
 */
public class LinkResultSet extends HashtableResultSet {
    /** The id used for serialization */
    public static final long serialVersionUID = 1111111L;
    
    public static final int kTargetReferrerIDsPrimaryKey = 1;
    
    private static final int kTextColumnIndexColumnPosition = 2;
    private static final int kNoFollowColumnPosition = 3;
    private static final int kImageColumnPosition = 4;
    private static final int kPositionInPageColumnPosition = 5;
    
    private int mTargetReferrerIDsColumnIndex;
    private int mTextColumnIndex;
    private int mNoFollowColumnIndex;
    private int mImageColumnIndex;
    private int mPositionInPageColumnIndex;
    
    /**
     * Only bit 1 is ever tested, both here and in AddNewRow.
     */
    private int mColumnConfig;
    private boolean mAppendMode = false; 
    
    /**
     * mTargetReferrerIDs holds the <referrer, target> pairs stored during the month being read.
     * mReadOnlyTargetReferrerIDs holds the pairs of newer months already read, which AddNewRow
     * skips.
     */
    private Hashtable mTargetReferrerIDs = null;
    private Hashtable mReadOnlyTargetReferrerIDs = null;
    private Hashtable mTargetDomainIDsByURLID = null;
    
    // keep a list of all the target referrer keys that have no backlinks
    private Hashtable mNoBacklinksTargetReferrerIDs = new Hashtable();
    
    // <day, referrerID>
    private IntSetResultSet mOriginalZeroLinksRefs;
    private IntSetResultSet mZeroLinksRefs;
    // the day for which the data is read
    private int mDay;
    private int mOriginalDay;

    /**
     * Constructor.
     * 
     * Stores the column indexes.
     * @param columnIndexes an array of integers containing the indexes 
     * of columns which should be read in the ResultSet.
     * If -1 is found at the index position in the array, then that column
     * is skipped.
     */
    public LinkResultSet(int[] columnIndexes) {
        this(columnIndexes, 1);
    } // constructor
    
    /**
     * Constructor.
     * 
     * Stores the column indexes. The columnConfig tells which tables are used as
     * target.
     * 
     * @param columnIndexes an array of integers containing the indexes 
     * of columns which should be read in the ResultSet.
     * If -1 is found at the index position in the array, then that column
     * is skipped.
     * @param columnConfig a bitmask indicating which targets the table
     * should take into account.
     */
    public LinkResultSet(int[] columnIndexes, int columnConfig) {
        super(columnIndexes, false, false);
        
        mColumnConfig = columnConfig;
        
        // With bit 1 clear, the column index fields keep the int default of 0 and AddNewRow stores
        // no links.
        if ((mColumnConfig & 1) == 1) {
            mTargetReferrerIDsColumnIndex = columnIndexes[0];
            mTextColumnIndex = columnIndexes[kTextColumnIndexColumnPosition];
            mNoFollowColumnIndex = columnIndexes[kNoFollowColumnPosition];
            mImageColumnIndex = columnIndexes[kImageColumnPosition];
            mPositionInPageColumnIndex = columnIndexes[kPositionInPageColumnPosition];
        } // if (mColumnConfig & 1) == 1
        mTargetReferrerIDs = new Hashtable();
        
    } // constructor
    
    /**
     * Sets the mapping between urlIDs and domainIDs for the target urls.
     * @param URLIDDomain hashtable <K=urlID,V=domainID>
     */
    public void SetTargetDomainIDsByURLID(Hashtable URLIDDomain) {
        mTargetDomainIDsByURLID = URLIDDomain;
    } // SetTargetDomainIDsByURLID
    
    public void SetZeroLinksRefs(IntSetResultSet zeroLinksRefs)
    {
    	mZeroLinksRefs = zeroLinksRefs;
    }
    
    public void SetOriginalZeroLinksRefs(IntSetResultSet originalZeroLinksRefs)
    {
    	mOriginalZeroLinksRefs = originalZeroLinksRefs;
    }
    
    /**
     * After this call, AddNewRow no longer filters referrers by zero-link day.
     */
    public void ResetZeroLinks()
    {
    	mOriginalDay = -1;
    	mOriginalZeroLinksRefs = null;
    	mZeroLinksRefs = null;
    }

    
    /**
     * Set that all data for the current month has been read. 
     * Now, reading the previous month. This method will copy all the
     * data read since the constructor or last call of FinishedReading
     * to the append list. The 'crt' list will be reinitialised to begin
     * adding the data in the prev file and so on.
     */
    public void FinishedReadingCrtMonth() {
        // If nothing was read, append mode stays off, so an empty current month does not block
        // older data. The snapshot replaces any earlier read-only table.
        if (IsNotEmpty()) {
            mReadOnlyTargetReferrerIDs = new Hashtable(mTargetReferrerIDs);
            mAppendMode = true;
        }
        mTargetReferrerIDs = new Hashtable();
    } // FinishedReadingCrtMonth
    
    /**
     * Set that all data for the previous month has been read. 
     * Now, reading the month before that.
     */
    public void FinishedReadingPrevMonth() {
        // Merges this month's pairs into the read-only table so that still older months skip them
        // too.
        if (IsNotEmpty()) {
            if (mReadOnlyTargetReferrerIDs == null) {
                mReadOnlyTargetReferrerIDs = new Hashtable(mTargetReferrerIDs);
            }
            mReadOnlyTargetReferrerIDs.putAll(mTargetReferrerIDs);
            if (!mAppendMode) {
                mAppendMode = true;
            } // if 
        } // if
        mTargetReferrerIDs = new Hashtable();
    } // FinishedReadingPrevMonth
    
    /**
     * Set that all data has been read. The appending mode is cleared out.
     */
    public void FinishedReading() {
        // Unlike Cleanup, this also turns append mode off.
        mReadOnlyTargetReferrerIDs = null;
        mAppendMode = false;
        mTargetReferrerIDs = new Hashtable();
    } // FinishedReading
    
    
    /**
     * Adds a new row in the corresponding structure.
     * 
     * Rows with a null field, rows of referrers without links for the
     * current day and, in append mode, pairs or links already read are
     * skipped. Always returns false.
     */
    
    protected boolean AddNewRow(String[] rowData) {
        // The steps run in this order: parse the pair, drop zero-link referrers, drop pairs
        // already read in append mode, parse the fields, then store the link. Any filter that
        // returns early keeps the row out of every table.
        String targetReferrerIDsStr = null;
        int indexOfSeparator = -1;
        Integer targetURLID = null;
        Integer referrerDomainID = null;
        if (mTargetReferrerIDsColumnIndex != -1) {
            // Make sure the key is not a null
            if (rowData[mTargetReferrerIDsColumnIndex] == null) {
                return false;
            }
            
            targetReferrerIDsStr = 
                rowData[mTargetReferrerIDsColumnIndex];
        } // if (mTargetReferrerIDsColumnIndex != -1)
            
        // The key column holds "targetURLID;referrerDomainID"; for example "42;7" gives target 42
        // and referrer 7. The key column must be configured and the value must contain ';',
        // otherwise this line throws.
        indexOfSeparator = targetReferrerIDsStr.indexOf(';');
        
        targetURLID = Integer.valueOf(targetReferrerIDsStr.substring(0, indexOfSeparator));
        referrerDomainID = Integer.valueOf(targetReferrerIDsStr.substring(indexOfSeparator + 1)); 
    	// When zero-link data is set, mOriginalZeroLinksRefs must be set too. Referrers recorded
    	// with no links on the original day, or on mDay when it differs from the original day, are
    	// dropped.
    	if (mZeroLinksRefs != null)
    	{
    		if (mDay == mOriginalDay)
    		{
    			if (mOriginalZeroLinksRefs.ContainsValue(mDay, referrerDomainID))
    				return false;
    		}
    		else
    		{
    			if (mOriginalZeroLinksRefs.ContainsValue(mOriginalDay, referrerDomainID))
    				return false;
    			
    			if (mZeroLinksRefs.ContainsValue(mDay, referrerDomainID))
    				return false;
    		}
    	}
        
        if (mAppendMode) {
            // Cleanup nulls the read-only table without clearing mAppendMode, so the table can be
            // null here.
            boolean appendMode = (mReadOnlyTargetReferrerIDs != null);
            
            boolean containsTargetKey = ContainsTargetReferrerID(referrerDomainID,
                    targetURLID, mReadOnlyTargetReferrerIDs);
            boolean containsNoBacklinksTargetKey = ContainsTargetReferrerID(
                    referrerDomainID, targetURLID, mNoBacklinksTargetReferrerIDs);
            // A pair from a newer month, or one already marked as having no backlinks, adds
            // nothing new.
            boolean noNewRecords = (appendMode && 
                    (containsTargetKey || containsNoBacklinksTargetKey));

            // the pair was already read from a previous file
            if (noNewRecords) 
            {                   
                return false;
            }
        } // if (mAppendMode)
       
        String text = null;
        if (mTextColumnIndex != -1) {
            // Make sure the text is not a null
            if (rowData[mTextColumnIndex] == null)
                return false;
            
            text = rowData[mTextColumnIndex];      
        } // if (mTextColumnIndex != -1)
        
        boolean noFollow = false;
        if (mNoFollowColumnIndex != -1) {
            // Make sure the noFollow flag is not a null
            if (rowData[mNoFollowColumnIndex] == null)
                return false;
            
            String noFollowStr = rowData[mNoFollowColumnIndex];      
            int noFollowInt = Integer.valueOf(noFollowStr).intValue();
            // Only the value 1 counts as set; any other number means false. Non-numeric text
            // throws NumberFormatException.
            noFollow = (noFollowInt == 1);
        } // if (mNoFollowColumnIndex != -1)
        
        boolean isImage = false;
        if (mImageColumnIndex != -1) {
            // Make sure the image flag is not a null
            if (rowData[mImageColumnIndex] == null)
                return false;
            
            String isImageStr = rowData[mImageColumnIndex];      
            int isImageInt = Integer.valueOf(isImageStr).intValue();
            isImage = (isImageInt == 1);
        } // if (mImageColumnIndex != -1)
        
        int position = 0;
        if (mPositionInPageColumnIndex != -1) {
            // Make sure the position is not a null
            if (rowData[mPositionInPageColumnIndex] == null)
                return false;
            
            String positionStr = rowData[mPositionInPageColumnIndex];      
            position = Integer.parseInt(positionStr);
            // Position -1 marks a pair with no backlinks. The pair is recorded so older months
            // skip it, and no Link is stored.
            if (position == -1) // the pair has no backlinks
            {
                AddTargetReferrerID(referrerDomainID, targetURLID, mNoBacklinksTargetReferrerIDs);
                return false;
            }
        } // if (mPositionInPageColumnIndex != -1)
        
        // mTargetDomainIDsByURLID must be set before rows arrive. Targets missing from it are
        // dropped without an error.
        if ((mColumnConfig & 1) == 1) {
            // add a new URL target ID
            Integer targetDomainID = (Integer)mTargetDomainIDsByURLID.get(
                    targetURLID);
            if (targetDomainID != null) {

                Link dataToLink = new Link(text, noFollow,
                        (byte)3,
                        isImage,
                        position,
                        targetURLID.intValue(),
                        targetDomainID.intValue());
                
                // before adding the data make sure this is been indeed a new link 
                // object for this target referrer pair
                if (mAppendMode) {
                    // mTargetReferrerIDs holds only this month's pairs, so this check drops a
                    // repeat of the same link within one month. Links match by text hash code,
                    // nofollow flag and index in page, not by the text itself.
                    HashSet targetSet = (mTargetReferrerIDs == null ? null : (HashSet)mTargetReferrerIDs.get(
                            referrerDomainID));
                    if (targetSet != null && targetSet.contains(targetURLID))
                    {
                        Collection targetLinks = GetValues(referrerDomainID, targetURLID);
                        boolean haveTheSameLink = false;
                        if (targetLinks != null)
                        {
                            for (Iterator ie = targetLinks.iterator(); ie.hasNext();)
                            {
                                Link nextLink = (Link)ie.next();
                                if (nextLink.GetLinkTextHashCode() == dataToLink.GetLinkTextHashCode() 
                                    && nextLink.GetNoFollow() == dataToLink.GetNoFollow()
                                    && nextLink.GetLinkIndexInPage() == dataToLink.GetLinkIndexInPage())
                                {
                                    haveTheSameLink = true;
                                    break;
                                }
                            } // for 
                            
                            if (haveTheSameLink)
                                return false;
                        }                      
                    }
                } // if
               
                PutKeyValue(referrerDomainID,
                        targetURLID, dataToLink, true);
                // also keep track of links so in case we have a pair with no backlinks
                // we can add it later on
                AddTargetReferrerID(referrerDomainID, 
                        targetURLID, mTargetReferrerIDs);   
            } // if targetDomainID != null
        } // if (mColumnConfig & 1) == 1
        
        return false;
    } // AddNewRow
    
    /**
     * Convenience methods which adds a new pair in a structure.
     * 
     * @param referrerID the referrerID key
     * @param targetID the targetURLID key
     * @param targetReferrerIDs the hashtable in which we add the input pair
     */
    private void AddTargetReferrerID(Integer referrerID, 
            Integer targetID, Hashtable targetReferrerIDs) {
        // Creates the referrer's set the first time the referrer is seen.
        HashSet targetReferrerIDsForReferrerKey = (HashSet)targetReferrerIDs.get(referrerID);
        if (targetReferrerIDsForReferrerKey == null) {
            targetReferrerIDsForReferrerKey = new HashSet();
        } // if
        targetReferrerIDsForReferrerKey.add(targetID);
        targetReferrerIDs.put(referrerID, targetReferrerIDsForReferrerKey);
    } // AddTargetReferrerID
    
    /**
     * Convenience methods which tells whether the structure contains the specified pair
     * 
     * @param referrerID the referrerID key
     * @param targetID the targetURLID key
     * @param targetReferrerIDs the hashtable in which we look for the input pair
     */
    private boolean ContainsTargetReferrerID(Integer referrerID, 
            Integer targetID, Hashtable targetReferrerIDs) {
        // A null table counts as empty, which covers mReadOnlyTargetReferrerIDs outside append
        // mode.
        HashSet targetReferrerIDsForReferrerKey = 
            (targetReferrerIDs == null ? 
                    null : (HashSet)targetReferrerIDs.get(referrerID));
        if (targetReferrerIDsForReferrerKey == null) {
            return false;
        } // if
        
        return targetReferrerIDsForReferrerKey.contains(targetID);
    } // ContainsTargetReferrerID
    
    /**
     * Pairs with no backlinks count too, so a month holding only position -1 rows still turns on
     * append mode.
     */
    public boolean IsNotEmpty() {
        return (GetSize() > 0) || 
            (mNoBacklinksTargetReferrerIDs != null && mNoBacklinksTargetReferrerIDs.size() > 0);
    } // IsNotEmpty
    
    /**
     * Clears out all entries and stored data.
     *
     */
    public void CleanupAll() {
        Cleanup(true);
    } // CleanupAll
    
    /**
     * The pair tables are copied, but their HashSets are shared with res. Base class state is
     * copied first, even when res is not a LinkResultSet.
     */
    public void ShallowCopy(AbstractResultSet res) {
        super.ShallowCopy(res);
        
        if (res == null || !(res instanceof LinkResultSet)) {
            return;
        }
        LinkResultSet lrs = (LinkResultSet)res;
        
        mTargetReferrerIDs = new Hashtable(lrs.mTargetReferrerIDs);
        mNoBacklinksTargetReferrerIDs = new Hashtable(lrs.mNoBacklinksTargetReferrerIDs);
        mReadOnlyTargetReferrerIDs = lrs.mReadOnlyTargetReferrerIDs == null ? null : new Hashtable(lrs.mReadOnlyTargetReferrerIDs);
        mTargetDomainIDsByURLID = lrs.mTargetDomainIDsByURLID == null ? null : new Hashtable(lrs.mTargetDomainIDsByURLID);
        mInSync = lrs.mInSync;
    } // ShallowCopy
    
    /**
     * Clears out all entries and stored data.
     * @param cleanupTargetReferIDs whether the target domain mapping is cleared too
     */
    public void Cleanup(boolean cleanupTargetReferIDs) {
        super.CleanupAll();
        mTargetReferrerIDs = new Hashtable();
        mNoBacklinksTargetReferrerIDs = new Hashtable();
        mReadOnlyTargetReferrerIDs = null;
        // Keeping the URL-to-domain map lets the next read reuse it. CleanupAll drops the map, so
        // SetTargetDomainIDsByURLID must be called again before more rows. Append mode is left as
        // it is.
        if (cleanupTargetReferIDs) {
            mTargetDomainIDsByURLID = null;
        } // if
    } // Cleanup

	public void SetOriginalDay(int originalDay) {
		mOriginalDay = originalDay;
	}

	public void SetDay(int day) {
		mDay = day;
	}

} // LinkResultSet class
