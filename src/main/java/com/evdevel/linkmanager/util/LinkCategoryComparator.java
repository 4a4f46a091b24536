/*
 * Orders LinkCategoryGroup rows by category name, ignoring case, for column 0, or by category
 * priority for column 1.
 */
package com.evdevel.linkmanager.util;

import com.evdevel.sort.ColumnDescriptor;

class LinkCategoryComparator extends ColumnDescriptor
{
   @Override
   protected int compareColumn(
      Object o1,
      Object o2,
      int column,
      boolean ascending)
   {
      LinkCategoryGroup group1 = (LinkCategoryGroup) o1;
      LinkCategoryGroup group2 = (LinkCategoryGroup) o2;

      int result = 0;
      // Any other column gives 0, so those rows keep their relative order. A false ascending flag
      // negates the result.
      switch (column)
      {
         case 0 : //Category
            result =
               group1.getCategory().GetName().compareToIgnoreCase(
                  group2.getCategory().GetName());
            break;
         case 1 : //Priority
            result =
               group1.getCategory().GetPriority()
                  - group2.getCategory().GetPriority();
      }
      return ascending ? result : -result;
   }
}
