/*
 * Orders ReferrerEntry rows by rank, link text, URL, Alexa rank or reciprocal priority, depending
 * on the column.
 */
package com.evdevel.linkmanager.util;

import com.evdevel.sort.ColumnDescriptor;

class ReferrerEntryComparator extends ColumnDescriptor
{
   @Override
   protected int compareColumn(
      Object o1,
      Object o2,
      int column,
      boolean ascending)
   {
      ReferrerEntry ref1 = (ReferrerEntry) o1;
      ReferrerEntry ref2 = (ReferrerEntry) o2;

      int result = 0;
      switch (column)
      {
         case 0 : //Rank
            result = ref1.getUrlInfo().GetRank() - ref2.getUrlInfo().GetRank();
            break;
         case 1 : //LinkText
            // If either link text is null, the two rows count as equal rather than throwing.
            if (ref1.getCategoryItem().GetLinkText() == null || ref2.getCategoryItem().GetLinkText() == null)
            {
               result = 0;
            }
            else
            {
               result = ref1.getCategoryItem().GetLinkText().compareToIgnoreCase(ref2.getCategoryItem().GetLinkText());
            }
            break;
         // Path is compared only when the domains match ignoring case, so "A.com/x" comes before
         // "a.com/y".
         case 2 : //URL - order by domain, then by path
            result = ref1.getDomain().GetDomain().compareToIgnoreCase(ref2.getDomain().GetDomain());
            if (result == 0)
            {
               result = ref1.getUrlInfo().GetURLPath().compareToIgnoreCase(ref2.getUrlInfo().GetURLPath());
            }
            break;
         // Alexa rank and reciprocal priority subtract first from second, reversing their order
         // compared with rank. Columns above 4 give 0.
         case 3 : //AlexaRank
            result = ref2.getDomain().GetRankInfo().GetAlexaRank() - ref1.getDomain().GetRankInfo().GetAlexaRank();
            break;
         case 4 : //Reciprocal Rank
            result = ref2.getCategoryItem().GetPriority() - ref1.getCategoryItem().GetPriority();
            break;
      }
      return ascending ? result : -result;
   }
}
