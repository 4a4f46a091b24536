/*
 * Carries five numeric and five text values that are set only by the constructor and read back
 * through two sets of getters. The second set aliases the same fields position by position, so one
 * record can hold either link data or a row of indexed page details.
 */
package com.evdevel.linkmanager.db;

/**
 LinkRecord class
*/

public class LinkRecord
{

  /**
   * Read-only record of one link: counts, domain, URL and texts. Values are taken as given;
   * nothing is checked or converted.
   */
  private byte kind;
  /**
   * The counts are independent; no total or difference is derived from them.
   */
  private int addedCount;
  private int removedCount;
  private int normalCount;
  private int outboundCount;

  private String domain;
  private String url;
  private String title;
  private String description;
  private String anchor;

  /**
   * There are no setters, so every field keeps the value passed here.
   */
  public LinkRecord(byte kind,
                    int addedCount,
                    int removedCount,
                    int normalCount,
                    int outboundCount,

                    String domain,

                    String url,
                    String title,
                    String description,
                    String anchor)
  {
    this.kind = kind;

    this.addedCount = addedCount;
    this.removedCount = removedCount;
    this.normalCount = normalCount;
    this.outboundCount = outboundCount;

    this.domain = domain;

    this.url = url;
    this.title = title;
    this.description = description;
    this.anchor = anchor;
  }

  public byte getKind()
  {
    return kind;
  }

  public int getAddedCount()
  {
    return addedCount;
  }

  public int getRemovedCount()
  {
    return removedCount;
  }

  public int getNormalCount()
  {
    return normalCount;
  }

  public int getOutboundCount()
  {
    return outboundCount;
  }

  public String getDomain()
  {
    return domain;
  }

  public String getUrl()
  {
    return url;
  }

  public String getTitle()
  {
    return title;
  }

  public String getDescription()
  {
    return description;
  }

  public String getAnchor()
  {
    return anchor;
  }

  // The IndexedPagesDetails columns, in the order IndexedPagesView and
  // ProjectStorage.loadIndexedPagesDetails fill the constructor.
  public int getPageRank()
  {
    // This widens the byte kind to int, so a page rank stored here must fit -128..127.
    return kind;
  }

  public int getLastDate()
  {
    // Each getter in this group reads the field in the same position as the matching link getter,
    // so getLastDate returns the value passed as addedCount.
    return addedCount;
  }

  public int getOnsiteLinks()
  {
    return removedCount;
  }

  public int getOutboundLinks()
  {
    return normalCount;
  }

  public int getResponseCode()
  {
    return outboundCount;
  }

  public String getPageTitle()
  {
    // getPageTitle reads the value passed as domain; the remaining text getters follow the same
    // order through url, title, description and anchor.
    return domain;
  }

  public String getMetaAuthor()
  {
    return url;
  }

  public String getMetaRobots()
  {
    return title;
  }

  public String getMetaKeywords()
  {
    return description;
  }

  public String getMetaDescription()
  {
    // getMetaDescription is the last alias and returns the value passed as anchor.
    return anchor;
  }
}
