/*
 * Sorts ReferrerBySE rows by UI index, link text, page rank, Alexa rank or last referred date,
 * with ascending set by a flag.
 */
package com.evdevel.linkmanager.util;

import com.evdevel.linkmanager.db.ReferrerBySE;
import com.evdevel.sort.ColumnDescriptor;

public class ReferrerBySEComparator extends ColumnDescriptor
{
   /**
    * Highest column index that setSortColumn accepts, matching SORT_BY_DATE.
    */
   private int maxSortColumn = 4;
   
   public static final int SORT_BY_INDEX = 0;
   public static final int SORT_BY_LINK_TEXT = 1;
   public static final int SORT_BY_RANK = 2;
   public static final int SORT_BY_ALEXA_RANK = 3;
   public static final int SORT_BY_DATE = 4;
 
   @Override
   public void setSortColumn(int column)
   {
      // A column above 4 is ignored and the previous sort column stays. Negative values still
      // reach the base class.
      if (column > maxSortColumn)
      {
         return;
      }
      
      super.setSortColumn(column);
   }

   /**
    * Rank, Alexa rank and date subtract first from second, so ascending puts larger values first:
    * ranks 3 and 7 give 7 - 3 = 4, which places the rank-7 row ahead. Index and link text use
    * natural order.
    */
   @Override
   public int compareColumn(Object o1, Object o2, int column, boolean ascending)
   {
      ReferrerBySE first = (ReferrerBySE)o1;
      ReferrerBySE second = (ReferrerBySE)o2;
      
      int result = 0;
      
      switch (column)
      {
         case SORT_BY_INDEX : 
            result = first.GetUIIndex() - second.GetUIIndex();
            break;
            
         case SORT_BY_LINK_TEXT : 
            result = first.GetURLInfo().getLinkText().compareToIgnoreCase
               (second.GetURLInfo().getLinkText());
            break;
            
         case SORT_BY_RANK :
            result = second.GetRank() - first.GetRank();
            break;
            
         case SORT_BY_ALEXA_RANK :
            result = 
               second.GetDomain().GetRankInfo().GetAlexaRank() 
                - first.GetDomain().GetRankInfo().GetAlexaRank();
            break;
            
         case SORT_BY_DATE :
            result = second.GetLastReferredDate() - first.GetLastReferredDate();
            break;
      }

      return result * (ascending ? 1 : -1);
   }
   
}
