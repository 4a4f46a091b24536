/*
 * Describes the columns of the indexed-pages export for the report framework it extends: eleven
 * column codes, 0 to 10, map through a parallel array to localized captions, and findAll and
 * addEntry serve rows by section and nesting level. Level 0 of a section yields its top-level
 * rows, and level 1 yields the secondary URL keys stored under a TargetDomain parent. The size,
 * readiness and dirty queries return fixed answers instead of reading data.
 */
package com.evdevel.linkmanager.reports.export;

import com.evdevel.data.DataRangeFilter;
import com.evdevel.db.DatabaseOperation;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.reports.ReportBase;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.linkmanager.ui.UserInterface;

import java.util.Collection;
import java.util.Vector;

public class ColumnLayout extends ReportBase
{
  public static final int COL_URL = 0;
  public static final int COL_PAGERANK = 1;
  public static final int COL_LAST_UPDATE = 2;
  public static final int COL_ONSITE = 3;
  public static final int COL_LINK_OUTBOUND = 4;
  public static final int COL_HTTP_RESPONSE = 5;
  public static final int COL_TITLE = 6;
  public static final int COL_DESCRIPTION = 7;
  public static final int COL_KEYWORDS = 8;
  public static final int COL_ROBOTS = 9;
  public static final int COL_AUTHOR = 10;
  /**
   * Indexed by the COL_ constants above, so a new column needs its key at the same position here;
   * describe throws ArrayIndexOutOfBoundsException for a code outside 0 to 10.
   */
  private static final String[] COLUMN_KEYS = { "kw.analysis.prj.url", "pagerank", "lastupdate", "onsite", "link.outbound", "http.response", "kw.tab.title", "kw.analysis.mdesc", "kw.analysis.mkeywords", "kw.analysis.mrobots", "kw.analysis.mauthor" };

  public ColumnLayout(DatabaseOperation database, ReportTemplate template)
  {
    super(database, template);
  }

  public boolean isDirty() {
    return false;
  }

  public String describe(int column) { return UserInterface.getMessage(COLUMN_KEYS[column]);
  }

  public int[] getTypeCodes() {
    return new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
  }

  @Override
  public int count()
  {
    return -1;
  }

  @Override
  public Vector getAllEntries()
  {
    return null;
  }

  @Override
  public DataRangeFilter findStepDate(int index)
  {
    return null;
  }

  @Override
  public int[] getOrderCodes()
  {
    // Codes 0, 1, 3 and 4 are COL_URL, COL_PAGERANK, COL_ONSITE and COL_LINK_OUTBOUND.
    return new int[] { 0, 1, 3, 4 };
  }

  @Override
  public int capacity()
  {
    return -1;
  }

  @Override
  public boolean isReady()
  {
    return false;
  }

  @Override
  public boolean isEnabled()
  {
    return true;
  }

  public int indexOf(int column)
  {
    if (column == 0) {
      return 2;
    }
    return 0;
  }

  public Collection findAll(int section, Object parent, int level)
  {
    // Level 1 reads secondary keys by the parent's ID, so the parent must be a TargetDomain; a
    // null parent gives null, and so does any other section or level.
    if (section == domainLevel) {
      if (level == 0)
        return getDomainRows();
      if (level == 1) {
        if (parent == null) return null;
        TargetDomain _tmpTd = (TargetDomain)parent;
        return this.reportData.getUrlResultSet().GetSecondaryKeys(_tmpTd.GetID());
      }
    }
    if (section == linkLevel) {
      if (level == 0)
        return getLinkRows();
      if (level == 1) {
        if (parent == null) return null;
        TargetDomain _tmpTd = (TargetDomain)parent;
        return this.reportData.getUrlResultSet().GetSecondaryKeys(_tmpTd.GetID());
      }
    }
    return null;
  }

  public int addEntry(int section, Object parent, int level)
  {
    // Only domain sections at level 0 report a count, the size of getDomainRows(); every other
    // case, link sections included, reports 0.
    if (section == domainLevel)
      switch (level) {
      case 0:
        return getDomainRows().size();
      case 1:
        return 0;
      default:
        break;
      }
    return 0;
  }

  public int valueType(int column) {
    return 0;
  }
}
