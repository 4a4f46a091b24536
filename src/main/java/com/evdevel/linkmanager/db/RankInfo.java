/*
 * Holds three rank values for one site: a byte, an int and a double, each set at construction and
 * changeable through its setter.
 */
package com.evdevel.linkmanager.db;

import java.io.Serializable;

public class RankInfo implements Serializable
{
  public static final long serialVersionUID = 1111111L;
  
  /**
   * Boxed, but only ever assigned from a byte, so it is never null and the getter's unboxing
   * cannot fail.
   */
  private Byte mGooglePageRank;
  
  private int mAlexaRank;
  
  private double mMozRank;
  
  public RankInfo( byte google, int alexa, double moz ){
    mGooglePageRank = google;
    mAlexaRank = alexa;
    mMozRank = moz;
  }

  public byte GetGooglePageRank(){
    return mGooglePageRank;
  }

  public int GetAlexaRank(){
    return mAlexaRank;
  }

  public double GetMozRank(){
    return mMozRank;
  }
  
  public void SetGooglePageRank( byte newValue ){
    mGooglePageRank = newValue;
  }

  public void SetAlexaRank( int newValue ){
    mAlexaRank = newValue;
  }

  public void SetMozRank( double newValue ){
    mMozRank = newValue;
  }
}
