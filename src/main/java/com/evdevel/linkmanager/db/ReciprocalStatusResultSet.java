/*
 * Reads rows of referrer domain ID, status code and last-updated day into a table keyed by
 * referrer ID, with a ReciprocalStatus as each value. Column positions default to 0, 1 and 2. A
 * position of -1 skips that column, which leaves a null key, a -1 code or a null day.
 */
package com.evdevel.linkmanager.db;

import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.util.JulianDay;

public class ReciprocalStatusResultSet extends HashtableResultSet
{
  public static final long serialVersionUID = 1111111L;  
  
  private static final int 
    kDefaultRefDomIDColumnIndex = 0,
    kDefaultStatusIDColumnIndex = 1,
    kDefaultLastUpdatedColumnIndex = 2;
      
  private int 
    mRefDomIDColumnIndex, 
    mStatusIDColumnIndex,
    mLastUpdatedColumnIndex;
  
  public ReciprocalStatusResultSet(){
    super( new int[]{ kDefaultRefDomIDColumnIndex, 
                      -1, 
                      kDefaultStatusIDColumnIndex, 
                      kDefaultLastUpdatedColumnIndex } , 
           false, true ) ;
    
    mRefDomIDColumnIndex = kDefaultRefDomIDColumnIndex;
    mStatusIDColumnIndex = kDefaultStatusIDColumnIndex;
    mLastUpdatedColumnIndex = kDefaultLastUpdatedColumnIndex;
  }
   
  /**
   * Takes the other set's column positions after handing it to the superclass constructor.
   */
  public ReciprocalStatusResultSet( ReciprocalStatusResultSet other ){
    super( other );
    mRefDomIDColumnIndex = other.mRefDomIDColumnIndex;
    mStatusIDColumnIndex = other.mStatusIDColumnIndex;
    mLastUpdatedColumnIndex = other.mLastUpdatedColumnIndex;
  }
  
  /**
   * A row with a null in any used column is dropped without storing anything. A non-numeric value
   * throws NumberFormatException from Integer.valueOf or parseInt.
   */
  @Override
  protected boolean AddNewRow( String[] cols )
  {
    if ( !mInSync )
    {
      mInSync = true;
    }
    
    Integer referrerID = null;
    if ( mRefDomIDColumnIndex != -1 )
    {
      if ( cols[ mRefDomIDColumnIndex ] == null ) return false;
      referrerID = Integer.valueOf( cols[ mRefDomIDColumnIndex ] ); // key
    }
    
    int rStatusCode = -1;  
    if ( mStatusIDColumnIndex != -1 ){
      if ( cols[ mStatusIDColumnIndex ] == null ) return false;        
      rStatusCode = Integer.parseInt( cols[ mStatusIDColumnIndex ] );
    }
    
    JulianDay rLastUpdated = null;   
    if ( mLastUpdatedColumnIndex != -1 )
    {
      if ( cols[ mLastUpdatedColumnIndex ] == null ) return false;
      // The column holds the day as an integer, which is passed straight to the JulianDay
      // constructor.
      rLastUpdated = new JulianDay( Integer.valueOf( cols[ mLastUpdatedColumnIndex ] ).intValue() );
    }    
    
    PutKeyValue( referrerID, new ReciprocalStatus( rStatusCode, rLastUpdated ) );
    return false;        //We are always returning false 
  }
}
