/*
 * A two-column report over ReportBase with the keys "referrer" and "pagerank". Unlike the other
 * reports here, findAll and addEntry branch on depth. The domain level reads getDomainRows, the
 * link level reads getLinkRows, and only index 0 has data. valueType takes per-column operations
 * from the template only when advanced backlinks is on.
 */
package com.evdevel.linkmanager.reports;

import com.evdevel.db.DatabaseOperation;
import com.evdevel.linkmanager.Application;
import com.evdevel.util.Message;

import java.util.Collection;

public class ReferrerRankReport extends ReportBase {

  public static int referrerColumn = 0;
  public static int pageRankColumn = 1;

  private static String[] columnKeys = new String[]{
                                       "referrer", "pagerank"};

  public ReferrerRankReport(DatabaseOperation database,
                            ReportTemplate options) {
    super(database, options);
  }

  /**
   * Without the advanced option every column has type 0; with it, column 0 takes the primary
   * operation and column 1 the secondary one, and any other column stays 0.
   */
  public int valueType(int index) {
    if(!options.isBacklinksAdvanced())
      return 0;
    switch(index) {
    case 0:
      return options.getPrimaryOperation();
    case 1:
      return options.getSecondaryOperation();
    default:
      return 0;
    }
  }

  public boolean isDirty() {
    return false;
  }

  public int[] getTypeCodes() {
    return new int[]{referrerColumn, pageRankColumn};
  }

  public String describe(int index) {
    return Message.Arg(Application.ds(), columnKeys[index]);
  }

  /**
   * Both levels give 1, matching the single index 0 that findAll and addEntry serve.
   */
  public int indexOf(int index) {
    if(index == domainLevel)
      return 1;
    if(index == linkLevel)
      return 1;
    return 0;
  }

  public Collection findAll(int depth, Object target, int index) {
    if(depth == domainLevel && index == 0)
      return getDomainRows();
    if(depth == linkLevel && index == 0)
      return getLinkRows();
    return null;
  }

  /**
   * Mirrors findAll; the target argument is never read.
   */
  public int addEntry(int depth, Object target, int index) {
    if(depth == domainLevel && index == 0)
      return getDomainRows().size();
    if(depth == linkLevel && index == 0)
      return getLinkRows().size();
    return 0;
  }

}
