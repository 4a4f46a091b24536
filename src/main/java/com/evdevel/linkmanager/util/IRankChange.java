package com.evdevel.linkmanager.util;

import java.io.Serializable;

/**
 * Base interface for rank changes.
 *
 */
public interface IRankChange extends Serializable
{
   static final long serialVersionUID = 1111111;

   /**
    * Current rank, the counterpart of GetPreviousRank.
    */
   public byte GetRank();
   /**
    * Returns the previously determined rank.
    */
   public byte GetPreviousRank();
   
   /**
    * Returns the date when the previous rank was determined.
    */
   public int GetDateOfPreviousRank();
}
