package com.evdevel.linkmanager.db;

import com.evdevel.data.DataRangeFilter;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.resultset.IntSetResultSet;
import com.evdevel.util.IntHashSet;
import com.evdevel.util.IntHashTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds links counts per day as date -> targetID -> (referrerID -> links count). It also records
 * which target/referrer pairs had a positive count and which had zero or less. Dates are the int
 * values read from the date column and are compared against DataRangeFilter.day.mDay.
 */
public class LinksCountEvolutionResultSet extends AbstractResultSet
{
  public static final long serialVersionUID = 1111111L;
  
  //Column indexes for the columns that are read.
  private int mTargetIDIndex,
              mReferrerIDIndex,
              mLinksCountIndex,  
              mDateIndex;
  
  //Every [key] is a date, every value is a hashtable containing referrers 
  //links count info
  private IntHashTable mLinksCountEvo;

  //Maps targetID->HashSet(ReferrerID) useful for GetReferrerIDs(targetId)
  private IntHashTable mTargetToReferrer; 
  
  /**
   * In append mode, rows are dropped for pairs recorded before the switch and for pairs recorded
   * with zero links; see SetAppendMode.
   */
  private boolean mAppendMode = false;
  
  //if targetID->referrerID is in this one the lines in append mode will be ignored
  private IntHashTable mNoBacklinksTargetReferrerIDs; 
  
  //Copy of mTargetToReferrer taken when append mode is switched on
  private IntHashTable mReadOnlyTargetReferrerIDs = null; 
  
  //containing all the dates currently appended
  private IntHashSet mDays = new IntHashSet();  
  
  //an array containing currently filtered referrer IDs.
  private Integer[] mFilteredReferrerIDs;
  
  //used for optimization. It will contain current day ZERO_LINKS_TARGETS
  private IntHashSet mLastDayZeroTargets, mLastDayZeroReferrers;
  
  /**
   * -1 means no day is cached yet, so the first GetLinksCount or GetReferrersCount call loads the
   * zero-links sets for its day.
   */
  private int mLastGetDate = -1;
  
  //Per day, the targets and referrers that have zero links
  private IntSetResultSet mZeroLinksTargets,
                          mZeroLinksReferrers;

  //CONSTRUCTOR
  public LinksCountEvolutionResultSet( int dateIndex, 
                                       int refIndex, 
                                       int targetIndex, 
                                       int linkCountIndex )
  {
    mTargetIDIndex = targetIndex;
    mReferrerIDIndex = refIndex;
    mLinksCountIndex = linkCountIndex;
    mDateIndex = dateIndex;
    mLinksCountEvo = new IntHashTable();
    mTargetToReferrer = new IntHashTable();
  }
  
  /**
   * Enables append mode (
   * disables regular mode and sets the final targtetToreferrer map 
   * which is accesible for reading only)
   */
  public void SetAppendMode(boolean appendModeOn){
    // Only the off-to-on transition builds the read-only map. Calling with true again while
    // already on keeps the first map, so a repeated row for a pair added in append mode is not
    // skipped unless its count was zero or less.
    if ( (!mAppendMode) && appendModeOn ){
      //We're switching to append mode, so we'll create
      //A read-only targetreferrer mapping
      mReadOnlyTargetReferrerIDs = new IntHashTable(mTargetToReferrer);
    } else if ( mAppendMode && (!appendModeOn) ) {
      //We're switching back from append mode...
      mReadOnlyTargetReferrerIDs = null;
    }
    mAppendMode = appendModeOn;
  }
  
  /**
   * Removes all info
   */
  @Override
  public void CleanupAll()
  {
    mLinksCountEvo = new IntHashTable();
    
    mTargetToReferrer = new IntHashTable();
    
    // Created only here and in ShallowCopy; rows with a count of zero or less are recorded in it.
    mNoBacklinksTargetReferrerIDs = new IntHashTable();
    
    // An empty table, not null. mAppendMode is not reset, so if append mode is still on, only
    // zero-links pairs recorded after this cleanup cause rows to be skipped.
    mReadOnlyTargetReferrerIDs = new IntHashTable();

    mDays = new IntHashSet();
    
    mZeroLinksReferrers = null;
    
    mZeroLinksTargets = null;
    
    mFilteredReferrerIDs = null;
    mLastGetDate = -1;
    mInSync = false;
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
    
    //Store the data, depending on the column selected.
    if ( cols[ mTargetIDIndex ] != null && cols[ mReferrerIDIndex ] != null &&
         cols[ mLinksCountIndex ] != null && cols[ mDateIndex ] != null )
    {
      // Rows with any of the four columns null are dropped. A value that is not a decimal int
      // throws NumberFormatException out of newrow.
      AddToLinksCountEvolution( cols[ mTargetIDIndex ], cols[ mReferrerIDIndex ], 
                                cols[ mLinksCountIndex ], cols[ mDateIndex ], true );
    }
    
    return false;
  }
 
  //when appending Date is Integer 
  public void AddToLinksCountEvolution( int targetID,
                                        int referrerID, 
                                        int linksCount,
                                        int date,
                                        boolean fromDB )
    throws NumberFormatException
  {
    //In append mode, pairs that are already known are skipped
    if ( mAppendMode && mReadOnlyTargetReferrerIDs != null &&
         (ContainsTargetReferrerID(targetID, referrerID, mReadOnlyTargetReferrerIDs) || 
          ContainsTargetReferrerID(targetID, referrerID, mNoBacklinksTargetReferrerIDs)) )
    {
      return;
    }
    
    // Only rows that were not skipped reach here. The day is recorded even for a zero-links row,
    // so ContainsDay is true for a day that has only zero rows.
    mDays.add( date );
    
    IntHashTable tid_rid_links = (IntHashTable)mLinksCountEvo.get( date );
    if( tid_rid_links == null ) 
    {
      tid_rid_links = new IntHashTable();
    }
    
    IntHashTable rid_links = (IntHashTable)tid_rid_links.get( targetID );
    if( rid_links == null ) 
    {
      rid_links = new IntHashTable();
    }
    
    // A second row for the same day, target and referrer replaces the earlier count rather than
    // adding to it.
    rid_links.put( referrerID, linksCount );
    tid_rid_links.put( targetID, rid_links );
    
    //based on this we know which rels (targetID->referrerID) are in this db
    IntHashTable map = 
      linksCount > 0? mTargetToReferrer : mNoBacklinksTargetReferrerIDs;
    
    // Pairs are only added, never removed. A pair with a positive count on one day and zero on
    // another is in both maps, and GetReferrerIDs still reports it.
    HashSet referrerIDs = (HashSet)map.get( targetID );
    if ( referrerIDs == null )
    {
      referrerIDs = new HashSet();
    }
    
    referrerIDs.add( referrerID );
    map.put( targetID, referrerIDs );
    
    // Put back every time because the date table may have just been created above.
    mLinksCountEvo.put( date, tid_rid_links );
  }
  
  //Used when called by newrow
  public void AddToLinksCountEvolution( String targetID,
                                        String referrerID, 
                                        String linksCount,
                                        String date,
                                        boolean fromDB )
    throws NumberFormatException
  {
    //Store the data
    Integer dateInt = Integer.valueOf( date );
    // The date was parsed first; any field that is not a decimal int throws before anything is
    // stored.
    Integer referrerIDInt = Integer.valueOf( referrerID );
    Integer targetIDInt = Integer.valueOf( targetID );
    Integer linksCountInt = Integer.valueOf( linksCount );
      
    AddToLinksCountEvolution( targetIDInt.intValue(), referrerIDInt.intValue(), linksCountInt.intValue(),
                              dateInt.intValue(), fromDB );
  }

  /**
   * The sets hold Integer values boxed from ints, so contains matches by value.
   */
  private boolean ContainsTargetReferrerID( Integer targetID,
                                            Integer referrerID, 
                                            IntHashTable ht )
  {
    HashSet referrerIDs = 
      (HashSet)ht.get( targetID.intValue() );
    
    if ( referrerIDs == null )
    {
      return false;
    }

    return referrerIDs.contains( referrerID );
  } 
  
  //Returns a set containing all referrerIDs 
  //from the current targetID ( TargetLinks means referrers as well )
  //If no targetID is provided the function will return null
  public Set GetReferrerIDs( Integer targetID )
  {
    // Returns a new set. It is null only when targetID is null, and empty when the target has no
    // pair with a positive count.
    HashSet referrerIDs = null;
    if( targetID != null )
    {
      referrerIDs = new HashSet();
      HashSet linksForTargetID = 
        (HashSet)mTargetToReferrer.get( targetID.intValue() );
      if( linksForTargetID != null )
      {
        referrerIDs.addAll( linksForTargetID );
      }
    }
    return referrerIDs;
  }

  /**
   * Gets all the referrers that has at least one link a link to one of the
   * targetIDs. If no targetID is supplied, then all the referrers are returned.
   */
  public Set GetReferrerIDs( Collection targetIDs  )
  {
    // Elements that are not Integer are ignored. A null collection means every referrer of any
    // target, while an empty collection gives an empty set.
    HashSet referrerIDs = new HashSet();
    if( targetIDs != null )
    {
      for( Object category: targetIDs ){
        if( !(category instanceof Integer) ) {
          continue;
        }
        HashSet linksForTargetID = 
          (HashSet)mTargetToReferrer.get( ((Integer)category).intValue() );
        if( linksForTargetID != null )
        {
          referrerIDs.addAll( linksForTargetID );
        }
      }
    } else {
      Object[] allSets = mTargetToReferrer.values().toArray();
      for( int i = 0; i < allSets.length; i++ )
      {
        HashSet linksForTargetID = (HashSet)allSets[i];
        
        if( linksForTargetID != null )
        {
          referrerIDs.addAll( linksForTargetID );
        }
      }
    }
    return referrerIDs;
  }
  
  public Set GetDates()
  {
    return Collections.unmodifiableSet(mLinksCountEvo.keySetInteger());
  }
  
  public void SetFilteredReferrerIDs( Collection referrerIDs )
  {
    if( referrerIDs == null ) 
    {
      mFilteredReferrerIDs = null;
    } else {
      // Each element must be an Integer, or the cast throws ClassCastException. An empty
      // collection makes both count methods return null.
      Object[] referrerIDsObj = referrerIDs.toArray();
      mFilteredReferrerIDs = new Integer[ referrerIDsObj.length ];
      for( int i = 0; i < mFilteredReferrerIDs.length; i++ )
      {
        mFilteredReferrerIDs[i] = (Integer)referrerIDsObj[i];
      }
    }
  }
  
  /**
   * Returns null if there is no data, else a number (including zero)
   * representing the number of refering domains of the target domain
   */
  public Integer GetReferrersCount( DataRangeFilter dayFilter, Integer targetDomainID,
                                    ArrayList datesRange )
  {  
    // The filtered referrers are only checked for being non-empty here. The count covers every
    // referrer stored for the target on that day.
    if ( dayFilter == null || targetDomainID == null || 
         mFilteredReferrerIDs == null
         || 
         mFilteredReferrerIDs.length == 0 )
    {     
      return null;
    }

    //if the current day is not in this result set
    if ( !mDays.contains( dayFilter.day.mDay ) )
    {
      return null;
    }

    // referrerID -> links count for the target on this day, may be null
    IntHashTable currentDayData = GetReferrerIDInfo( dayFilter.day.mDay, targetDomainID, null, -1 );
        
    //Optimization
    if ( mLastGetDate != dayFilter.day.mDay ) //we've chanaged the date...
    {
      // Keeps the zero-links cache in step with the day asked for, as the GetLinksCount methods
      // do.
      mLastGetDate = dayFilter.day.mDay;
      mLastDayZeroTargets  = mZeroLinksTargets == null ? null : mZeroLinksTargets.GetValues( dayFilter.day.mDay );
      mLastDayZeroReferrers = mZeroLinksReferrers == null ? null : mZeroLinksReferrers.GetValues( dayFilter.day.mDay );
    }
    
    // Rows stored with zero links count too: three referrer rows for the target on the day give 3,
    // whatever their counts.
    return currentDayData == null ? 0 : currentDayData.size();
  }
  
  /**
   * Returns true if the referreID is not among the zero-links referrers of that day.
   */
  public boolean IsReferrerOnDay( DataRangeFilter dayFilter, Integer referrerDomainID )
  {
    // With no zero-links data, or none for that day, every referrer counts as present.
    if( mZeroLinksReferrers == null ){
      return true;
    }
    IntHashSet values = mZeroLinksReferrers.GetValues( dayFilter.day.mDay );
    if( values == null ) {
      return true;
    }
    return !values.contains( referrerDomainID.intValue() );
  }  
  
  /**
   * Sums the links count from the filtered referrers to the target on the
   * filter's day.
   * @param linksEvo Are the used linkCountEvolution 
   */
  public Integer GetLinksCount( DataRangeFilter dayFilter, Integer targetID,
                                ArrayList datesRange, IntHashTable[] linksEvo )
  {  
    if ( dayFilter == null || targetID == null || mFilteredReferrerIDs == null
          || 
         mFilteredReferrerIDs.length == 0 )
    {     
      return null;
    }

    //if the current day is not in this result set
    if ( !mDays.contains( dayFilter.day.mDay ) )
    {
      return null;
    }

    // referrerID -> links count for the target on this day, may be null
    IntHashTable currentDayData = GetReferrerIDInfo( dayFilter.day.mDay, targetID, null, -1 );

    //Resulting links count
    Integer resultCount = -1;
    
    //Optimization
    if ( mLastGetDate != dayFilter.day.mDay ) //we've chanaged the date...
    {
      mLastGetDate = dayFilter.day.mDay;
      mLastDayZeroTargets  = mZeroLinksTargets == null ? null : mZeroLinksTargets.GetValues( dayFilter.day.mDay );
      mLastDayZeroReferrers = mZeroLinksReferrers == null ? null : mZeroLinksReferrers.GetValues( dayFilter.day.mDay );
    }
    
    // Sums over the filtered referrers only. Example: counts 2, missing and 3 give 5. If no
    // referrer has a value, the result is null rather than 0.
    for ( int i = 0; i < mFilteredReferrerIDs.length; i++ )
    {
      //Count for the current 
      Integer linksCount = null;
      
      final Integer referrerID = mFilteredReferrerIDs[i];
      
      if( currentDayData != null )
      {
        //this may be null...
        linksCount = (Integer)
          currentDayData.get( referrerID.intValue() ); //adding number of links 
                                                       //from THIS referrer ID
      }
     
      //we don't have links on this day so we need to check if this day is in 
      //the aggregate range
      if ( linksCount == null && dayFilter.aggregate )
      {  
        // When given, linksEvo must be indexed like datesRange, as GetDatesEvo builds it. With
        // null, each date is looked up in this result set.
        linksCount = GetAggregateLinkCount( targetID, referrerID, datesRange, linksEvo );
      }
      
      if ( linksCount != null ) //we have something to add
      {
        //setting this to be different so that if no links
        //are found on this date it stays this way.
        if ( resultCount == -1 )
        { 
          // Replaces the -1 sentinel so that it is not added into the sum.
          resultCount = linksCount;
        } else {
          resultCount += linksCount;
        }
      }

      // On this day we don't have anything and we know we have no data
      if( resultCount == -1 //we don't have something for this link yet 
          &&
          currentDayData == null //and we don't have something on this day also
          &&
          mZeroLinksTargets != null && mZeroLinksReferrers != null 
          &&
          //so we check if the target and referrers are the all zero ones
          mLastDayZeroTargets != null && mLastDayZeroReferrers != null
          &&
          mLastDayZeroTargets.contains( targetID.intValue() ) //if we have zero link targets
          &&
          mLastDayZeroReferrers.contains( referrerID.intValue() ) // &&zero link referrers
          )
      {
        // Zero is reported only when the target has no row at all on the day and both the target
        // and this referrer are in that day's zero-links sets. Later referrers with values still
        // add onto it.
        resultCount = 0;
      }
    }
    
    // -1 means no referrer gave a value, which callers see as null.
    if ( resultCount == -1 ) //nothing was added.
    {
      resultCount = null;
    }    

    return resultCount;
  }
  
  /**
   * Returns the links count from the referrer to the target on the filter's
   * day, or null if there is no data.
   */
  public Integer GetLinksCount( DataRangeFilter dayFilter, Integer targetID,
                                Integer referrerID, ArrayList datesRange )
  {  
    // The referrer need not be among the filtered referrers, and an empty filter does not make
    // this overload return null.
    if ( dayFilter == null ||
          targetID == null || referrerID == null ) {
      return null;
    }

    //if the current day is not in this result set
    if ( !mDays.contains( dayFilter.day.mDay ) ) {
      return null;
    }

    //Optimization
    if ( mLastGetDate != dayFilter.day.mDay ) //we've chanaged the date...
    {
      mLastGetDate = dayFilter.day.mDay;
      mLastDayZeroTargets  = mZeroLinksTargets == null ? null : mZeroLinksTargets.GetValues( dayFilter.day.mDay );
      mLastDayZeroReferrers = mZeroLinksReferrers == null ? null : mZeroLinksReferrers.GetValues( dayFilter.day.mDay );
    }

    // referrerID -> links count for the target on this day, may be null
    IntHashTable currentDayData = null;
    
    // If we have something on that date
    currentDayData = GetReferrerIDInfo( dayFilter.day.mDay, targetID, null, -1 );
    

    //Resulting links count
    Integer resultCount = null;

    Integer linksCount = null;

    if( currentDayData != null )
    {
      //this may be null...
      linksCount = (Integer)
        currentDayData.get( referrerID.intValue() ); //adding number of links 
                                                     //from THIS referrer ID
    }

    //we don't have links on this day so we need to check if this day is in 
    //the aggregate range
    if ( linksCount == null && dayFilter.aggregate )
    {
      // null makes GetAggregateLinkCount look up each date in this result set.
      linksCount = GetAggregateLinkCount( targetID, referrerID, datesRange, null);
    }

    if ( linksCount != null) //we have something to add
    {
      resultCount = linksCount;
    }

    // Unlike the summing overload, zero applies even when the target has rows on the day, as long
    // as this referrer got no value and both are in the day's zero-links sets.
    if( linksCount == null //we don't have something for this link yet 
        &&
        mZeroLinksReferrers != null && mZeroLinksTargets != null //if we have zero links 
        &&
        mLastDayZeroTargets != null && mLastDayZeroReferrers != null
        &&
        mLastDayZeroTargets.contains( targetID.intValue() ) //if we have zero link targets
        &&
        mLastDayZeroReferrers.contains( referrerID.intValue() ) // &&zero link referrers
      )
    {
      resultCount = 0;
    }

    return resultCount;
  }
  
  
  public boolean ContainsDay( int day )
  {
    return mDays.contains( day );
  }
  
  public void SetZeroLinksTargets( IntSetResultSet zeroLinksTargets ){
    mZeroLinksTargets = zeroLinksTargets;
    mLastGetDate = -1;
  }
  
  public void SetZeroLinksReferrers( IntSetResultSet zeroLinksReferrers ){
    mZeroLinksReferrers = zeroLinksReferrers;
    mLastGetDate = -1;
  }

  /*
   * Checks if the aggregated referrers have any links count to the provided
   * target. The value from the latest date in datesRange that has one is
   * returned, else a null;
   * If datesEvo == null this will search into the current evolution.
   */
  private Integer GetAggregateLinkCount( Integer targetID, Integer referrerID,
                                         ArrayList datesRange, 
                                         IntHashTable[] datesEvo )
  {
    // Walks datesRange from the end and returns the first value found, the one from the last
    // listed date that has it. Example: a value of 4 at index 0 and none at 1 and 2 gives 4. The
    // result is null when no date has a value.
    int resultLinks = -1;
    
    // We get here only if no value is on the current day
    Object[] dateRangeObj = datesRange.toArray();
    DataRangeFilter currentDayR;

    //find the first date with filled links
    for (int j = dateRangeObj.length - 1; j >= 0 ; j--) //go from last to first
    {
      // Entries are DataRangeFilter or Integer day values; anything else fails the Integer cast.
      if( dateRangeObj[j] instanceof DataRangeFilter ) 
      {
        currentDayR = (DataRangeFilter)dateRangeObj[j];
      } else {
        currentDayR = null;
      }
      
      IntHashTable tidrid;
      if(currentDayR instanceof DataRangeFilter)
        tidrid = GetReferrerIDInfo( currentDayR, targetID, datesEvo, j );
      else
        tidrid = GetReferrerIDInfo( (Integer)dateRangeObj[j], targetID, datesEvo, j );
      
      Integer L = tidrid == null ? null : (Integer)tidrid.get( referrerID.intValue() );
      
      if ( L != null )
      {
        if ( resultLinks == -1 )
        {
          resultLinks = L;
        } else {
          resultLinks += L;
        }
        
        break; // !BREAK!

      } // bcuz this is the last date we need LINKS from
    } // endfor
    
    // -1 is the not-found sentinel.
    return resultLinks == -1? null: Integer.valueOf(resultLinks); // -1 means null data
  }
  
  /*
   * Returns data for the specified date. 
   * If datesEvo == null this will search into the current evolution.
   */
  public IntHashTable GetReferrerIDInfo( DataRangeFilter date, Integer targetID, 
                                         IntHashTable[] datesEvo, int index )
  {
    // date must not be null; only its day value is used.
    return GetReferrerIDInfo( date.day.mDay, targetID, datesEvo, index );
  }
  
  /*
   * Returns data for the specified date. 
   * If datesEvo == null this will search into the current evolution.
   */
  private IntHashTable GetReferrerIDInfo( Integer date, Integer targetID, 
                                          IntHashTable[] datesEvo, int index )
  {
    // With datesEvo, the date is ignored and the slot at index is used. A null slot, meaning no
    // data for that date, gives null.
    final IntHashTable rid_linksCount = datesEvo == null? (IntHashTable)
      mLinksCountEvo.get( date.intValue() ) : datesEvo[ index ];
    
    if( rid_linksCount == null ) 
    {
      return null;
    }
    
    return (IntHashTable)rid_linksCount.get( targetID.intValue() );
  }
  
  public IntHashTable[] GetDatesEvo( ArrayList datesRange )
  {
    // Same length and order as datesRange; slots for dates without data stay null. DataRangeFilter
    // entries are keyed here by getDate().GetJulianDay(), not by day.mDay.
    IntHashTable[] tids = new IntHashTable[ datesRange.size() ];
    
    for( int i = 0; i < datesRange.size(); i++ )
    {
      DataRangeFilter currentDayR;
      final Object o = datesRange.get( i );
      
      if( o instanceof DataRangeFilter ) 
        currentDayR = (DataRangeFilter)o;
      else
        currentDayR = null;
      
      int jd;
      
      if( currentDayR instanceof DataRangeFilter )
        jd = (currentDayR).getDate().GetJulianDay();
      else
        jd = ((Integer)o).intValue();
      
      final IntHashTable jd_table = (IntHashTable)mLinksCountEvo.get( jd );
      
      if( jd_table != null ) 
      {
        tids[i] = jd_table;
      }
    }
    return tids;
  }
  
  //Returns the targetID -> (referrerID -> links count) table of the given date
  public IntHashTable GetTargetIDInfo( Integer rangeStart )
  {
    // null when no row was stored for that date.
    return (IntHashTable)mLinksCountEvo.get( rangeStart.intValue() );
  }
  
  @Override
  public void ShallowCopy( AbstractResultSet rs )
  {
    // Only the four maps and mInSync are copied. mDays, the zero-links sets, the filtered
    // referrers and append mode stay as they were in this object, so the day checks still use this
    // object's own mDays.
    if ( rs != null && rs instanceof LinksCountEvolutionResultSet)
    {
      LinksCountEvolutionResultSet lrs = (LinksCountEvolutionResultSet)rs;
      
      mLinksCountEvo = new IntHashTable( lrs.mLinksCountEvo );
      mTargetToReferrer = new IntHashTable( lrs.mTargetToReferrer );
      mNoBacklinksTargetReferrerIDs = lrs.mNoBacklinksTargetReferrerIDs == null ? null : new IntHashTable( lrs.mNoBacklinksTargetReferrerIDs );
      mReadOnlyTargetReferrerIDs = lrs.mReadOnlyTargetReferrerIDs == null ? null : new IntHashTable( lrs.mReadOnlyTargetReferrerIDs );
      mInSync = lrs.mInSync;
    }
  }

}
