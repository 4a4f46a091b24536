/*
 * Pairs a reciprocal-link status code with the day it was last updated, and maps the code to a
 * localized label. The labels are looked up once, when the class loads, so they reflect the
 * message source at that moment.
 */
package com.evdevel.linkmanager.db;

import com.evdevel.linkmanager.Application;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;

import java.io.Serializable;

public class ReciprocalStatus implements Serializable
{
  public static final long serialVersionUID = 1111111L;
  
  /**
   * The both value 3 equals the target value 1 plus the referrer value 2.
   */
  public static final int kReciprocalNoneLinks = 0,
                          kReciprocalReferrerLinks = 2,
                          kReciprocalTargetLinks = 1,
                          kReciprocalBothLink = 3;
  
  private final static String kReciprocalNoneLinksStatus = 
    Message.Arg( Application.ds(), "reciprocal.none.links" );
  private final static String kReciprocalReferrerLinksStatus = 
    Message.Arg( Application.ds(), "reciprocal.referrer.links" );  
  private final static String kReciprocalTargetLinksStatus = 
    Message.Arg( Application.ds(), "reciprocal.target.links" );
  private final static String kReciprocalBothLinkStatus = 
    Message.Arg( Application.ds(), "reciprocal.both.link" );
  private final static String kNA = 
    Message.Arg( Application.ds(), "n.a" );
  
  private int mStatusCode;
  private JulianDay mLastUpdated;
  
  public ReciprocalStatus( int statusCode, JulianDay lastUpdated )
  {
    mStatusCode = statusCode;
    mLastUpdated = lastUpdated;
  }
  
  public JulianDay GetLastUpdated(){
    return mLastUpdated;
  }
  
  public int GetStatusCode(){
    return mStatusCode;
  }
  
  /**
   * Codes outside 0 to 3, such as the -1 that ReciprocalStatusResultSet stores when no status
   * column is read, fall back to the not-available label.
   */
  public String GetStatusString(){
    switch ( mStatusCode )
    {
    case kReciprocalNoneLinks: return kReciprocalNoneLinksStatus;      
    case kReciprocalTargetLinks: return kReciprocalTargetLinksStatus;
    case kReciprocalReferrerLinks: return kReciprocalReferrerLinksStatus;
    case kReciprocalBothLink: return kReciprocalBothLinkStatus;     
    default: return kNA;
    }
  }

  /**
   * Two statuses are equal when their codes match; the last-updated day is ignored, so the same
   * code from different days counts as equal.
   */
  @Override
  public boolean equals( Object other ){
    if ( !(other instanceof ReciprocalStatus) ) return false;
    ReciprocalStatus that = (ReciprocalStatus) other;
    return this.mStatusCode == that.mStatusCode;    
  }

  /**
   * Hashes only the code, to stay consistent with equals: code 2 gives 31 * 7 + 2 = 219.
   */
  @Override
  public int hashCode(){
    final int PRIME = 31;
    int result = 7;
    result = PRIME * result + mStatusCode;
    return result;
  }
}
