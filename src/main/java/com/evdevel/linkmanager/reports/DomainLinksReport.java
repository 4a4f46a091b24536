/*
 * A report over ReportBase with five describable columns, whose keys are held in columnKeys. Each
 * column id constant is also its position in columnKeys, so describe(i) reads columnKeys[i].
 * findAll and addEntry branch on index alone. Index 0 gives the domain rows chosen by
 * ReportBase.getDomainRows. Index 1 gives one TargetDomain's secondary keys from the URL result
 * set. addEntry returns the size of the collection findAll would give.
 */
package com.evdevel.linkmanager.reports;

import com.evdevel.db.DatabaseOperation;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.util.Message;

import java.util.Collection;

public class DomainLinksReport
    extends ReportBase {

  /**
   * Column ids are positions in columnKeys; getTypeCodes lists the first four, leaving out
   * linkingDomainsColumn, while getOrderCodes lists three.
   */
  public static int linkTextColumn = 0;
  public static int referrerColumn = 1;
  public static int pageRankColumn = 2;
  public static int totalLinksColumn = 3;
  public static int linkingDomainsColumn = 4;

  private static String[] columnKeys = new String[]{"link.text",
                                       "referrer", "pagerank", "total.links", "linking.domains"};

  /**
   * Read by getSummaryColumnTitle with its own positions, e.g. summary index 1 is "total.links"
   * while totalLinksColumn is 3.
   */
  private static String[] summaryColumnKeys = new String[]{"link.text", "total.links", "linking.domains"};

  @Override
  public int[] getOrderCodes() {
    return new int[] {linkTextColumn, totalLinksColumn, linkingDomainsColumn};
  }

  public DomainLinksReport( DatabaseOperation database, ReportTemplate options) {
    super(database, options);
  }

  public int[] getTypeCodes() {
    return new int[]{linkTextColumn, referrerColumn, pageRankColumn,totalLinksColumn};
  }

  public int[] getGroupColumnIds(){
    return new int[]{0, 1};
  }


  public String describe(int index) {
    return Message.Arg(Application.ds(), columnKeys[index]);
  }

  public String getSummaryColumnTitle(int index) {
    return  Message.Arg(Application.ds(), summaryColumnKeys[index]);
  }

  public boolean isDirty() {
    return false;
  }

  public int valueType(int index) {
    return 0;
  }

  /**
   * Both the domain level and the link level give 2; any other index gives 0.
   */
  public int indexOf(int index) {
    if(index == domainLevel)
      return 2;
    if(index == linkLevel)
      return 2;
    return 0;
  }

  /**
   * depth is not used; index 1 needs a TargetDomain target and gives null for a null one, and any
   * index other than 0 or 1 gives null.
   */
  public Collection findAll(int depth, Object target, int index) {
    if(index == 0)
      return getDomainRows();
    if(index == 1) {
      if(target == null)
        return null;
      TargetDomain domain = (TargetDomain)target;
      return reportData.getUrlResultSet().GetSecondaryKeys(domain.GetID());
    }
    return null;
  }

  /**
   * Counts match findAll case by case, with 0 wherever findAll gives null.
   */
  public int addEntry(int depth, Object target, int index) {
    switch(index) {
    case 0:
      return getDomainRows().size();
    case 1:
      if(target == null)
        return 0;
      TargetDomain domain = (TargetDomain)target;
      return reportData.getUrlResultSet().GetSecondaryKeys(domain.GetID()).size();
    default:
      return 0;
    }
  }

 }
