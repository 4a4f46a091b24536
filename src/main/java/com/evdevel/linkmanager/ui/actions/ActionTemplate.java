/*
 * Holds one saved set of referrer filter settings, plus ids and active and enabled flags, and
 * applies the filter settings to a list of referrers. Each filter has an enable flag and a value.
 * filterReferrers walks the referrers once and keeps only those that pass every enabled test,
 * using matchesRank for rank and computeDomainAge for the age of a referrer's domain. The getters
 * near the end read the same fields under other names; for example, getActionId returns the
 * display filter and isRunBeforeGenerate returns the active flag.
 */
package com.evdevel.linkmanager.ui.actions;

import com.evdevel.linkmanager.db.LinkCategory;
import com.evdevel.linkmanager.db.LinkCategoryItem;
import com.evdevel.linkmanager.db.LinkCategoryItemResultSet;
import com.evdevel.linkmanager.db.Referrer;
import com.evdevel.linkmanager.util.IRankChange;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.util.JulianDay;

import java.util.ArrayList;
import java.util.Vector;

/**
 * A plain mutable holder in which no setter checks its argument, so a value such as the rank
 * encoding is only interpreted when matchesRank runs.
 */
public class ActionTemplate {

  private boolean  rankEnabled;
  /**
   * Encoded as matchesRank decodes it: -100 for any rank, 100 and above for an exact rank plus
   * 100, 0 to 99 for a lower bound, and any other negative value for an upper bound given as its
   * negation.
   */
  private int      rankValue;
  private boolean  textEnabled;
  private String   textFilter;
  private boolean  categoryEnabled;
  private int      categoryId;
  private boolean  tagEnabled;
  private int      tagId;
  private int      displayFilter;
  private int      ruleCategoryId;
  private int      templateId;
  private String   name;
  private boolean  domainAgeEnabled;
  /**
   * filterReferrers only applies the domain-age test when this value is above zero, so the default
   * of 0 turns the test off even when domainAgeEnabled is true.
   */
  private int      domainAge;  // in years
  private boolean  titleEnabled;
  private String   title;
  private boolean  active;
  private boolean  enabled;

  /**
   * Marks an id that is not set. TriggerActionWizard treats a template whose id equals NO_ID as
   * one that still needs a name before it can finish.
   */
  public final static int NO_ID = -1;

  /**
   * Created once when the class loads, so every computeDomainAge call measures from that day for
   * as long as the program runs, not from the current date.
   */
  private final static JulianDay TODAY = new JulianDay();

  public ActionTemplate() {
    // The rank of -100 means any rank to matchesRank. NO_ID fills the template, category, tag,
    // display filter and rule category slots. The template starts active and enabled, with every
    // filter flag off and a domain age of 0.
    this(NO_ID, "", false, -100, false, "", false, NO_ID, false, NO_ID, NO_ID, NO_ID, true, true, false, "", false, 0);
  }

  public ActionTemplate(int templateId, String name,
                        boolean rankEnabled, int rankValue,
                        boolean textEnabled, String textFilter,
                        boolean categoryEnabled, int categoryId,
                        boolean tagEnabled, int tagId,
                        int displayFilter, int ruleCategoryId, 
                        boolean active, boolean enabled,
                        boolean titleEnabled, String title,
                        boolean domainAgeEnabled, int domainAge) {

    this.templateId = templateId;
    this.name = name;
    this.rankEnabled = rankEnabled;
    this.rankValue = rankValue;
    this.textEnabled = textEnabled;
    this.textFilter = textFilter;
    this.categoryEnabled = categoryEnabled;
    this.categoryId = categoryId;
    this.tagEnabled = tagEnabled;
    this.tagId = tagId;
    this.displayFilter = displayFilter;
    this.ruleCategoryId = ruleCategoryId;
    this.active = active;
    this.enabled = enabled;
    this.titleEnabled = titleEnabled;
    this.title = title;
    this.domainAgeEnabled = domainAgeEnabled;
    this.domainAge = domainAge;
  }

  public boolean getEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean getActive() {
    return active;
  }

  public void setActive(boolean active) {
    this.active = active;
  }
  
  public void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void setTemplateId(int templateId) {
    this.templateId = templateId;
  }

  public int getTemplateId() {
    return templateId;
  }

  public void setRankEnabled(boolean rankEnabled) {
    this.rankEnabled = rankEnabled;
  }

  public boolean getRankEnabled() {
    return rankEnabled;
  }

  public void setRankValue(int rankValue) {
    this.rankValue = rankValue;
  }

  public int getRankValue() {
    return rankValue;
  }

  public void setTextEnabled(boolean textEnabled) {
    this.textEnabled = textEnabled;
  }

  public boolean getTextEnabled() {
    return textEnabled;
  }

  public void setTextFilter(String textFilter) {
    this.textFilter = textFilter;
  }

  public String getTextFilter() {
    return textFilter;
  }

  public void setCategoryEnabled(boolean categoryEnabled) {
    this.categoryEnabled = categoryEnabled;
  }

  public boolean getCategoryEnabled() {
    return categoryEnabled;
  }

  public void setCategoryId(int categoryId) {
    this.categoryId = categoryId;
  }

  public int getCategoryId() {
    return categoryId;
  }

  public void setTagEnabled(boolean tagEnabled) {
    this.tagEnabled = tagEnabled;
  }

  public boolean getTagEnabled() {
    return tagEnabled;
  }

  public void setTagId(int tagId) {
    this.tagId = tagId;
  }

  public int getTagId() {
    return tagId;
  }

  /**
   * Returns true when at least one of the rank, text, category or tag flags is set. The title and
   * domain-age flags are not consulted.
   */
  public boolean hasAnyFilter() {
    return (getRankEnabled() || getTextEnabled() || getCategoryEnabled() || getTagEnabled());
  }

  public int getDisplayFilter() {
    return displayFilter;
  }

  public void setDisplayFilter(int displayFilter) {
    this.displayFilter = displayFilter;
  }

  public int getRuleCategoryId() {
    return ruleCategoryId;
  }

  public void setRuleCategoryId(int ruleId) {
    this.ruleCategoryId = ruleId;
  }

  /**
   * Tests each referrer in list order and drops it at the first enabled test it fails; the
   * referrers that pass all tests are returned in a new Vector, in their original order. Elements
   * of referrers must be Referrer instances or the cast throws ClassCastException. An empty input
   * gives an empty result.
   */
  public Vector filterReferrers(Vector referrers,LinkCategoryItemResultSet linkCategoryItems, HashtableResultSet domainAgesRS) {
    Vector filteredReferrers = new Vector();
    
    for (int i = 0; i < referrers.size(); i++) {
      Referrer referrer = (Referrer)referrers.get(i);

    // should this link be included?
      if (getRankEnabled() && !matchesRank(referrer, getRankValue()))
        continue;

      // A case-insensitive substring match on the referrer's full URL string. An empty filter
      // string skips the test instead of matching every URL.
      if (getTextEnabled() && getTextFilter().length() > 0) {
         if (referrer.GetURLInfo().toURLString().toLowerCase().indexOf(getTextFilter().toLowerCase()) == -1)
            continue;
      }

      // Compares the category id of the referrer's URL info with the stored categoryId.
      if (getCategoryEnabled()) {
         if (referrer.GetReferrerURLInfo().GetCategoryID().intValue() != getCategoryId())
            continue;
      }

      if (getTagEnabled()) {
         ArrayList linkItems = linkCategoryItems.LinkCategoryItemsByGatheredURLID(referrer.GetID());
         // A specific tag id passes only if one of the referrer's link items carries that id. The
         // inner loop keeps scanning after a match, which does not change the result.
         if (   getTagId() != LinkCategory.kAllID.intValue() 
             && getTagId() != LinkCategory.kNoneID.intValue() ) {
            boolean found = false;
            if (linkItems != null) {
               for (int k = 0; k < linkItems.size(); k ++) {
                  LinkCategoryItem item = (LinkCategoryItem) linkItems.get(k);
                  if (item.GetLinkCategoryID().intValue() == getTagId()) {
                     found = true;                  
                  }
               }
            }
            
            if (!found) {
               continue;
            }
         } else {
            // kAllID keeps referrers whose lookup returned a list and kNoneID keeps those whose
            // lookup returned null. A non-null empty list therefore passes kAllID and fails
            // kNoneID.
            if (   getTagId() == LinkCategory.kAllID.intValue() && linkItems == null 
                || getTagId() == LinkCategory.kNoneID.intValue() && linkItems != null) {
               continue;
            }               
         }

      }

      // The title is trimmed before both the emptiness check and the case-insensitive match, so a
      // blank title turns the test off. A referrer whose title is null fails the test.
      if (getTitleEnabled() && getTitle().trim().length() > 0) {
         if (referrer.GetReferrerURLInfo().GetTitle() == null ||
             referrer.GetReferrerURLInfo().GetTitle().toLowerCase().indexOf(getTitle().trim().toLowerCase()) == -1)
            continue;
      }

      if (getDomainAgeEnabled() && getDomainAge() > 0) {
         // Ages are looked up by the domain id as a string. A missing entry leaves -1, which
         // computeDomainAge passes through and the next test rejects. A stored value that is not
         // an integer makes parseInt throw NumberFormatException out of this method.
         String domainAgeString = (String)domainAgesRS.GetValue(referrer.GetDomain().GetID().toString());
         int domainAgeInt = -1;
         if (domainAgeString != null) {
            domainAgeInt = Integer.parseInt(domainAgeString);
         }
         domainAgeInt = computeDomainAge(domainAgeInt);

         // With domainAge at 3, a domain computed at 2 years is skipped and one at 3 or more is
         // kept.
         if ((domainAgeInt == -1) || (domainAgeInt < getDomainAge())) {
            continue;
         }
      }

      // add it
      filteredReferrers.add(referrer);
    }
    
    return filteredReferrers;
  }

   /**
    * Subtracts the stored value from TODAY.mDay and divides by 365 with integer truncation; for
    * example, a difference of 800 gives 2. The -1 marker for an unknown age is returned unchanged
    * so callers can reject it.
    */
   public final static int computeDomainAge(int domainJulianAge) {
      int domainAgeInt = -1;

      if (domainJulianAge != -1) {
         domainAgeInt = (TODAY.mDay - domainJulianAge) / 365;
      }

      return domainAgeInt;
   }

   /**
   * <DL>
   * <DT><B>-100 </B><DD>Any rank.</DT>
   * <DT><B>0 - 99 </B><DD>Higher-Ranking Than. For example 20 will set the filter to find all links with rank higher than 20.</DT>
   * <DT><B>100 and above </B><DD>Equal-Ranking. For example 170 will set the filter to find all links that are 70 ranks.</DT>
   * <DT><B>-1 - -99 </B><DD>Lower-Ranking Than. For example -25 will set the filter to find all links that are lower-ranking than 25.</DT>
   * </DL>
   */
  public boolean matchesRank(IRankChange referrer, int rankValue) {
    boolean matchesRank = false;

    // -100 must be checked before the general negative branch, or it would become an upper bound
    // of rank below 100.
    if (rankValue == -100) {
      matchesRank = true;
    }
    else if (rankValue >= 100) {
      matchesRank = (referrer.GetRank() == rankValue - 100);
    }
    else if (rankValue >= 0) {
      matchesRank = (referrer.GetRank() > rankValue);
    }
    else if (rankValue < 0) {
      // Every negative value other than -100 lands here, including values below -100; for example,
      // -150 keeps ranks under 150.
      matchesRank = (referrer.GetRank() < -rankValue);
    }
    return matchesRank;
  }

  @Override
  public String toString() {
    // Returns the name, so the template converts to text as its name, and to null if the name is
    // null.
    return getName();
  }
  public boolean getDomainAgeEnabled() {
    return domainAgeEnabled;
  }

  public void setDomainAgeEnabled(boolean domainAgeEnabled) {
    this.domainAgeEnabled = domainAgeEnabled;
  }

  public int getDomainAge() {
    return domainAge;
  }

  public void setDomainAge(int domainAge) {
    this.domainAge = domainAge;
  }

    public boolean getTitleEnabled() {
        return titleEnabled;
    }

    public void setTitleEnabled(boolean titleEnabled) {
        this.titleEnabled = titleEnabled;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

  // The TriggerAction columns, in the order of the constructor.
  public int getId() {
    return templateId;
  }

  public boolean isRankEnabled() {
    return rankEnabled;
  }

  public int getRankFilter() {
    return rankValue;
  }

  public boolean isTextEnabled() {
    return textEnabled;
  }

  public String getText() {
    return textFilter;
  }

  public boolean isCategoryEnabled() {
    return categoryEnabled;
  }

  public int getCategory() {
    return categoryId;
  }

  public boolean isTagEnabled() {
    return tagEnabled;
  }

  public int getTag() {
    return tagId;
  }

  /**
   * Reads displayFilter, the same field that getDisplayFilter returns.
   */
  public int getActionId() {
    return displayFilter;
  }

  /**
   * Reads ruleCategoryId, the same field that getRuleCategoryId returns.
   */
  public int getAdditionalId() {
    return ruleCategoryId;
  }

  /**
   * Reads the active flag, the same field that getActive returns.
   */
  public boolean isRunBeforeGenerate() {
    return active;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public boolean isTitleEnabled() {
    return titleEnabled;
  }

  public boolean isDomainAgeEnabled() {
    return domainAgeEnabled;
  }

  /**
   * Reads domainAge, the same field that getDomainAge returns.
   */
  public int getMinDomainAge() {
    return domainAge;
  }
}
