package com.evdevel.linkmanager.db;

/**
 CategoryInfo class
*/

public class CategoryInfo {

  private String title;

  private String path;

  private int count;

  private int total;

  private int index;

  private int rank;

  /**
   * Count and total are fixed here. Index and rank stay 0 until their setters are called.
   */
  public CategoryInfo(String title, String path, int count, int total) {
    this.title = title;
    this.path = path;
    this.count = count;
    this.total = total;
  }

  public String getTitle() {
    return title;
  }

  public String getPath() {
    return path;
  }

  public int getCount() {
    return count;
  }

  public int getTotal() {
    return total;
  }

  public void setIndex(int index) {
    this.index = index;
  }

  public int getIndex() {
    return index;
  }

  public void setRank(int rank) {
    this.rank = rank;
  }

  public int getRank() {
    return rank;
  }

  // A reciprocal relation element: the title is the page holding the link, the path the URL it
  // links to.
  public String getLinkFrom() {
    return title;
  }

  public String getLinkTo() {
    return path;
  }
}
