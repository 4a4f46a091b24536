/*
 * Bundles the referrer domain, its URL info and its link category item for one referrer link.
 * LinkCategoryGroup collects these, and ReferrerEntryComparator orders them.
 */
package com.evdevel.linkmanager.util;

import com.evdevel.linkmanager.db.LinkCategoryItem;
import com.evdevel.linkmanager.db.ReferrerDomain;
import com.evdevel.linkmanager.db.ReferrerURLInfo;

class ReferrerEntry
{
   private LinkCategoryItem categoryItem;
   private ReferrerDomain domain;
   private ReferrerURLInfo urlInfo;

   public ReferrerEntry(
      ReferrerDomain aDomain,
      ReferrerURLInfo aUrlInfo,
      LinkCategoryItem aCategory)
   {
      domain = aDomain;
      urlInfo = aUrlInfo;
      categoryItem = aCategory;
   }

   public ReferrerURLInfo getUrlInfo()
   {
      return urlInfo;
   }

   public LinkCategoryItem getCategoryItem()
   {
      return categoryItem;
   }

   public ReferrerDomain getDomain()
   {
      return domain;
   }
}
