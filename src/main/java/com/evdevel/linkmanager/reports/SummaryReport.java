/*
 * A target report over AbstractTargetReport that fixes the domain type to 0, the search engine
 * type to 1 and every column's value type to 0.
 */
package com.evdevel.linkmanager.reports;

import com.evdevel.db.DatabaseOperation;

public class SummaryReport extends AbstractTargetReport {
  public SummaryReport(DatabaseOperation database, ReportTemplate options) {
    super(database,options);
  }

  @Override
  protected int getDomainType() {
    return 0;
  }

  @Override
  protected int getSearchEngineType() {
    return 1;
  }

  public int valueType(int index) {
    return 0;
  }

}
