/*
 * A base for the reports that owns a TargetInputInfoReader for one template and answers row,
 * selection and date queries from it. reset loads the data: it sets the template and level ids on
 * the reader, reads it through AbstractProject.readProjectData, then calls commit to load the Step
 * 2 dates into stepDates. Every selection-based lookup uses one rule: the full list is used when
 * the template is local-only or the relevant selection is empty. count, capacity, getAllEntries
 * and findStepDate all read stepDates.
 */
package com.evdevel.linkmanager.reports;

import com.evdevel.data.DataRangeFilter;
import com.evdevel.db.DatabaseOperation;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.TargetURLPath;
import com.evdevel.linkmanager.project.ProjectStorage;
import com.evdevel.linkmanager.project.TargetInputInfoReader;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectDbReaderTask;
import com.evdevel.reporttemplate.SettingsStore;
import com.evdevel.util.Message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public abstract class ReportBase
    implements SettingsStore, ReportTargets {

  /**
   * Level ids handed to the reader in reset and compared with depth and index arguments in
   * subclasses: domain is 0, link is 1.
   */
  protected static int domainLevel = 0;
  protected static int linkLevel = 1;

  protected com.evdevel.db.DatabaseOperation database;
  protected TargetInputInfoReader reportData;
  protected ReportTemplate options;

  /**
   * Holds the DataRangeFilter entries filled by commit; it is null until commit runs and is set
   * back to null at the start of each commit.
   */
  private Vector stepDates;

  public ReportBase(DatabaseOperation database, ReportTemplate options) {
    this.database = database;
    this.options = options;
    // The reader name combines template name and id, e.g. a template "Weekly" with id 7 gives
    // "Weekly [7]".
    reportData = new TargetInputInfoReader(database, options.getName()+" ["+options.getId()+"]");
  }

  /**
   * The ids must be set before the reader runs; commit then reloads stepDates from the same
   * database.
   */
  public void reset() {
    reportData.setIds(options.getId(), domainLevel, linkLevel);
    AbstractProject.readProjectData(database, reportData);
    commit();
  }

  public void commit() {
    // Cleared first, so if runQuery never assigns it, later date lookups see no dates and fall
    // back to the -1 filter.
    stepDates = null;
    ProjectDbReaderTask dateReaderTask = new ProjectDbReaderTask() {
      @Override
      public void runQuery() throws SQLite.Exception {
        // The anonymous task writes the outer field directly, passing the latest Step 2 update
        // date for the template's client and the task itself.
        stepDates = ProjectStorage.readStep2DatesFrom(Application.GetMaxStep2UpdateDate(options.getClientName()), this);
      }
      @Override
      public String getReaderName() {
        return "TargetInputInfoStep2DatesReader";
      }
    };
    AbstractProject.readProjectData(database, dateReaderTask);
  }

  /**
   * Gives 2 when advanced backlinks is on, otherwise 1.
   */
  public int size3() {
    return options.isBacklinksAdvanced() ? 2 : 1;
  }

  /**
   * For example, a template that is not local-only with 3 selected domains gives those 3; with
   * none selected, or when local-only, it gives all domains sorted.
   */
  public Vector getDomainRows() {
    if(options.isLocalOnly() || reportData.getSelectedDomainsSorted().size() <= 0)
      return reportData.getAllDomainsSorted();
    else
      return reportData.getSelectedDomainsSorted();
  }

  /**
   * Same rule, but keyed on the secondary selection; the fallback is still the full domain list.
   */
  public Vector getLinkRows() {
    if(options.isLocalOnly() || reportData.getSecondaryDomainsSorted().size() <= 0)
      return reportData.getAllDomainsSorted();
    else
      return reportData.getSecondaryDomainsSorted();
  }

  /**
   * depth is not used; index 0 gives the domain result set's values, 1 gives the URL result set's
   * secondary keys, anything else gives null.
   */
  public Collection listEntries(int depth, int index) {
    if(index == 0) {
      return reportData.getDomainResultSet().GetValues();
    } else if(index == 1) {
      return reportData.getUrlResultSet().GetSecondaryKeys();
    }
    return null;
  }
  /**
   * Returns the julian day of the first Step 2 date, or of an empty filter when there is none.
   */
  public int count() {
    DataRangeFilter f = stepDates != null && stepDates.size() > 0 ?
        (DataRangeFilter)stepDates.get(0) : new DataRangeFilter(-1, false);
    return f.getDate().GetJulianDay();
  }

  /**
   * Returns the julian day of the second Step 2 date, or of an empty filter when there is none.
   */
  public int capacity() {
    DataRangeFilter f = stepDates != null && stepDates.size() > 1 ?
        (DataRangeFilter)stepDates.get(1) : new DataRangeFilter(-1, false);
    return f.getDate().GetJulianDay();
  }
  
  /*
  * Columns 0 and 1 are always visible
  */
  public boolean isColumnVisible(int column) {
    // Ids above 1 read the visibility array at column+1, so the array needs at least column+2
    // entries.
    boolean[] columnVisibility = options.getColumnVisibility();
    if ((column == 0) || (column == 1)) {
      return true;
    } else {
      return columnVisibility[column+1];
    }
  }


  public boolean isReady() {
    return false;
  }

  public int[] getStateCodes() {
    return null;
  }

  public String getLabel(int index) {
    return null;
  }

  public boolean isEnabled() {
    return true;
  }

  /**
   * Subclasses that do not override this order columns exactly as getTypeCodes lists them.
   */
  public int[] getOrderCodes() {
    return getTypeCodes();
  }

  public String getShortLabel(int index) {
    if(index == domainLevel)
      return Message.Arg(Application.ds(), "domains");
    return null;
  }

  public String getTitle(int index) {
    if(index == domainLevel)
      return Message.Arg(Application.ds(), "show.all.targets");
    return null;
  }

  /**
   * Returns the stepDates vector itself, not a copy, or null before commit.
   */
  public Vector getAllEntries() {
    return stepDates;
  }

  /**
   * The two checks are independent; with levels 0 and 1 at most one applies, and any index other
   * than 0 changes nothing.
   */
  public void replaceEntries(int depth, int index, Collection entries) {
    if(depth == domainLevel && index == 0)
      reportData.setSelectedTargets(entries);
    if(depth == linkLevel && index == 0)
      reportData.setSelectedSecondaryTargets(entries);
  }

  /**
   * A null id gives null before the result set is touched.
   */
  public Collection getSecondaryKeys(Integer domainID) {
    if (domainID == null) return null;
    return reportData.getUrlResultSet().GetSecondaryKeys(domainID);
  }

  public Integer getValue(Integer urlID, TargetURLPath filterKey) {
    if (filterKey == null || urlID == null) return null;
    return (Integer) reportData.getUrlResultSet().GetValue(urlID, filterKey);
  }

  public Vector getDomains() {
    return getVisibleDomains();
  }

  public Collection getTargetPaths(Integer domainId) {
    return getSecondaryKeys(domainId);
  }

  /**
   * domainId is passed as the urlID argument of getValue, so a null id or a null path gives null.
   */
  public Integer getTargetUrlId(Integer domainId, TargetURLPath path) {
    return getValue(domainId, path);
  }

  /**
   * Copies the chosen list into a new Vector, so adding to or removing from the result leaves the
   * reader's list unchanged.
   */
  public Vector getVisibleDomains() {
    return new Vector(options.isLocalOnly() || reportData.getSelectedDomainsSorted().size() == 0 ?
                      reportData.getAllDomainsSorted() :
                      reportData.getSelectedDomainsSorted());
  }

  /**
   * Each element of the chosen collection must be an ArrayList of URL ids; they are joined in
   * iteration order, e.g. [[1,2],[3]] gives [1,2,3].
   */
  public ArrayList getFlatDomainLinks() {
    Collection visible = options.isLocalOnly() || reportData.getSelectedDomainsSorted().size() == 0 ?
                     reportData.getAllUrlIds() :
                     reportData.getSelectedUrlIds();
    ArrayList flat = new ArrayList();
    Iterator iter = visible.iterator();
    while(iter.hasNext())
      flat.addAll((ArrayList)iter.next());
    return flat;
  }

  /**
   * Null input gives null; under the full-list rule the input is ignored and all URL ids come back
   * in a new list, otherwise only the ids for the given domains.
   */
  public ArrayList filterDomains(ArrayList elements) {
    if(elements == null)
      return null;
    if(options.isLocalOnly() || reportData.getSelectedDomainsSorted().size() == 0)
      return new ArrayList(reportData.getAllUrlIds());
    else
      return reportData.getUrlIdsForDomains(elements);
  }

  /**
   * The secondary-selection version of getVisibleDomains, again falling back to all domains.
   */
  public Vector getVisibleLinks() {
    return new Vector(options.isLocalOnly() || reportData.getSecondaryDomainsSorted().size() == 0 ?
                      reportData.getAllDomainsSorted() : reportData.getSecondaryDomainsSorted());
  }

  /**
   * Same as filterDomains, except that the secondary selection decides whether the given domains
   * are used.
   */
  public ArrayList filterLinks(ArrayList elements) {
    if(elements == null)
      return null;
    if(options.isLocalOnly() || reportData.getSecondaryDomainsSorted().size() == 0)
      return new ArrayList(reportData.getAllUrlIds());
    else
      return reportData.getUrlIdsForDomains(elements);
  }

  /**
   * Flattens like getFlatDomainLinks, choosing between all URL ids and the secondary URL ids.
   */
  public ArrayList getFlatLinks() {
    Collection visible = options.isLocalOnly() || reportData.getSecondaryDomainsSorted().size() == 0 ?
        reportData.getAllUrlIds() : reportData.getSecondaryUrlIds();
    ArrayList flat = new ArrayList();
    Iterator iter = visible.iterator();
    while(iter.hasNext())
      flat.addAll((ArrayList)iter.next());
    return flat;
  }

  int getDomainLevel() {
    return domainLevel;
  }

  int getLinkLevel() {
    return linkLevel;
  }

  /**
  * Searches the Step 2 dates from the last one backwards for a date whose julian day is at
  * least minDate and differs from the first Step 2 date.
  *
  * @param minDate - julian day lower bound of the searched date.
  * @return DataRangeFilter - the found date filter, or an empty filter (-1) when none matches.
  *
  */
 public DataRangeFilter findStepDate(int minDate) {
   // With no dates this returns the -1 filter without scanning.
   if (stepDates == null || stepDates.size() == 0)  return  new DataRangeFilter(-1,  false);
for (int i = stepDates.size() - 1; i >= 0; i--) {
      DataRangeFilter d = (DataRangeFilter) stepDates.get(i);
      // count() is the first date's julian day, so the first entry and any entry on the same day
      // are skipped; e.g. days [10, 15, 20] with minDate 12 return 20, and with minDate 25 return
      // the -1 filter.
      if (d.getDate().GetJulianDay() >= minDate &&
          d.getDate().GetJulianDay() != count()) {
        return d;
      }
    }
return new DataRangeFilter( -1, false);
  }
}
