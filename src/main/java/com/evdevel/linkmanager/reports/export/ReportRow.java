/*
 * A row value for the export writers: it carries a row id, the project URL and an optional
 * LinkRecord, and each getter reads one record field. A null record yields -1 from the numeric
 * getters and "N/A" from the text ones. An empty description, anchor, URL or domain also becomes
 * "N/A". getTitle passes the record's title through unchanged.
 */
package com.evdevel.linkmanager.reports.export;

import com.evdevel.linkmanager.db.LinkRecord;

/**
 * A row of the indexed pages report.
 */
public class ReportRow {
  private int rowId;
  private String projectUrl;
  private LinkRecord r;

  public ReportRow(int rowId, String projectUrl, LinkRecord r) {
    this.rowId = rowId;
    this.projectUrl = projectUrl;    
    this.r = r; 
  }

  public int getRowId() {
    return rowId;
  }

  public String getProjectUrl() {
    return projectUrl;
  }

  /**
   * Gives the record's kind as a byte; -1 marks a missing record, which both writers print as N/A.
   */
  public byte getRank() {
    if (r == null) return -1;      
    
    return r.getKind();
  }

  /**
   * The numeric getters return the record's normal, removed, added and outbound counts in turn,
   * each with -1 for a missing record.
   */
  public int getLastUpdate() {
    if (r == null) return -1;
    return r.getNormalCount();
  }

  public int getOnsiteLinks() {
    if (r == null) return -1;
    return r.getRemovedCount();
  }

  public int getOutboundLinks() {
    if (r == null) return -1;
    return r.getAddedCount();
  }

  public int getHttpResponse() {
    if (r == null) return -1;
    return r.getOutboundCount();
  }

  /**
   * Unlike the getters below, an empty title is returned as it is, not replaced by "N/A".
   */
  public String getTitle() {
    if (r == null) return "N/A";
    return r.getTitle();
  }

  public String getMetaDescription() {
    if (r == null)  return "N/A";
    // getDescription must not return null here, or the length() call throws.
    if (r.getDescription().length() == 0) return "N/A";
    return r.getDescription();
  }

  public String getMetaKeywords() {
    if (r == null)  return "N/A";
    if (r.getAnchor().length() == 0) return "N/A";
    return r.getAnchor();
  }

  public String getMetaRobots() {
    if (r == null)  return "N/A";
    if (r.getUrl().length() == 0) return "N/A";
    return r.getUrl();
  }

  public String getMetaAuthor() {
    if (r == null)  return "N/A";
    if (r.getDomain().length() == 0) return "N/A";
    return r.getDomain();
  }
}
