/*
 * A single-column report over ReportBase whose only column id, 0, maps to the "link.text" key.
 * findAll gives the domain rows for index 0 and a TargetDomain's secondary keys from the URL
 * result set for index 1. addEntry returns the sizes of those same collections.
 */
package com.evdevel.linkmanager.reports;

import com.evdevel.db.DatabaseOperation;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.util.Message;

import java.util.Collection;

public class LinkTextReport
    extends ReportBase {

  public static int linkTextColumn = 0;

  private static String[] columnKeys = new String[]{"link.text"};

  @Override
  public int[] getOrderCodes() {
    return new int[] {linkTextColumn};
  }

  public LinkTextReport( DatabaseOperation database, ReportTemplate options) {
    super(database, options);
  }

  public int[] getTypeCodes() {
    return new int[]{linkTextColumn};
  }

  /**
   * Both this and getColumnTooltip return null for every input, so no hidden-column list or
   * tooltip is supplied.
   */
  public int[] getHiddenColumns() {
    return null;
  }

  /**
   * columnKeys has one entry, so any index other than 0 throws ArrayIndexOutOfBoundsException.
   */
  public String describe(int index) {
    return Message.Arg(Application.ds(), columnKeys[index]);
  }

  public String getColumnTooltip(int index) {
    return null;
  }

  public boolean isDirty() {
    return false;
  }

  public int valueType(int index) {
    return 0;
  }

  /**
   * Only the domain level gives 2; the link level falls through to 0, unlike in DomainLinksReport.
   */
  public int indexOf(int index) {
    if(index == domainLevel)
      return 2;
    return 0;
  }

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
   * A null target at index 1 counts as 0 entries rather than failing on the cast.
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
