package com.evdevel.linkmanager.db;

import com.evdevel.resultset.AbstractResultSet;

import java.util.Hashtable;

/**
 * Keeps the total links count per pair (targetURLID, referrerURLID).
 */
public class LinksCountResultSet extends AbstractResultSet
{
  public static final long serialVersionUID = 1111111L;
  
  private int mTargetIDIndex,
              mReferrerIDIndex,
              mLinksCountIndex;
  
  //keys are of type "<targetURLID>;<referrerURLID>", values are of type Integer
  private Hashtable mOverallLinksCount;
  
  /**
   * The totals table is created only by CleanupAll or ShallowCopy, so one of them must run before
   * the first row is added.
   */
  public LinksCountResultSet( int targetIndex, int refIndex, int linkCountIndex )
  {
    mTargetIDIndex = targetIndex;
    mReferrerIDIndex = refIndex;
    mLinksCountIndex = linkCountIndex;
  }

  public void columns( String[] cols )
  {
  }
  
  public void types( String[] cols )
  {
  }

  public boolean newrow( String[] cols )
  {
    if ( !mInSync )
    {
      mInSync = true;
    }
    
    //<target_id>;<referrer_id>"
    if ( cols[ mTargetIDIndex ] != null && cols[ mReferrerIDIndex ] != null &&
         cols[ mLinksCountIndex ] != null )
    {
      // Rows with a null target, referrer or count are dropped. A count that is not a decimal int
      // throws NumberFormatException.
      AddToLinksCount( cols[ mTargetIDIndex ], cols[ mReferrerIDIndex ], 
                       cols[ mLinksCountIndex ] );
    }
    
    return false;        //We are always returning false
  }
  
  /**
   * Adds the links count to the stored total of the given pair.
   * A count of -1 keeps the stored total.
   * @param targetURLID the target ID
   * @param referrerURLID the referrer ID
   * @param linksCountStr the links count, may be null
   */
  public void AddToLinksCount( String targetURLID, String referrerURLID, 
                               String linksCountStr )
  {
    final int linksCount = 
      ( linksCountStr != null ) ? 
          Integer.parseInt( linksCountStr ) : -1;
    
    // Built from the raw strings, so "7" and "07" are different keys. GetLinksCount must be given
    // the target exactly as it was stored.
    final String key = targetURLID + ";" + referrerURLID;
    final Object initialCount = mOverallLinksCount.get( key );
    
    Integer l = -1;
    
    if ( initialCount != null )
    {
      if ( linksCount == -1 )
      {
        l = ( (Integer) initialCount ).intValue();
      } else {
        // Counts for the same pair add up: 3 then 4 give 7, and a later null count keeps 7.
        final int storedCount = ( (Integer) initialCount ).intValue();
        l = ( storedCount == -1 ) ? linksCount : linksCount + storedCount;
      }
    } else {
      l = linksCount;
    }
    
    mOverallLinksCount.put( key, l );
  }
  
  /**
   * key is the target ID text; returns null for a pair never added.
   */
  public Integer GetLinksCount( String key, Integer r )
  {
    // <tid>;<rid>
    String index = key + ";" + r.intValue(); 
    return (Integer) mOverallLinksCount.get( index );
  }

  /**
   * Removes all info that is currently held in this result set
   */
  @Override
  public void CleanupAll()
  {
    mOverallLinksCount = new Hashtable();
    mInSync = false;
  }
  
  @Override
  public String toString()
  {
    return mOverallLinksCount.toString();
  }

  @Override
  public void ShallowCopy( AbstractResultSet rs )
  {
    if ( rs != null && rs instanceof LinksCountResultSet )
    {
      LinksCountResultSet lcrs = (LinksCountResultSet)rs;
      
      mOverallLinksCount = new Hashtable( lcrs.mOverallLinksCount );
      
      mInSync = lcrs.mInSync;
    }
  }
}
