/*
 * Holds one link category and a list of the ReferrerEntry items filed under it. The list keeps no
 * duplicates and can be sorted with any comparator.
 */
package com.evdevel.linkmanager.util;

import com.evdevel.linkmanager.db.LinkCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

class LinkCategoryGroup
{
   private LinkCategory category;
   private java.util.ArrayList items;

   public LinkCategoryGroup(LinkCategory aCategory)
   {
      this(aCategory, new ArrayList());
   }

   public LinkCategoryGroup(LinkCategory aCategory, ArrayList anItems)
   {
      category = aCategory;
      items = anItems;
   }

   /**
    * contains uses equals, and ReferrerEntry defines none, so only the very same entry object
    * counts as a duplicate. The check is a linear scan.
    */
   public void addEntry(ReferrerEntry entry)
   {
      if (!items.contains(entry))
      {
         items.add(entry);
      }
   }

   public LinkCategory getCategory()
   {
      return category;
   }

   /**
    * Returns the live list, so changes made by callers change this group.
    */
   public ArrayList getItems()
   {
      return items;
   }

   public void sortItems(Comparator comparator)
   {
      Collections.sort(items, comparator);
   }
}
