/*
 * Holds one link text choice: a title and a URL, with a flag saying whether it is enabled. The URL
 * and the flag can change after construction, while the title cannot.
 */
package com.evdevel.linkmanager.ui;

public class LinkTextOption {
  public LinkTextOption(String title, String url, boolean enabled) {
    this.title = title;
    this.url = url;
    this.enabled = enabled;
  }
  
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }
  
  public boolean isEnabled() {
    return enabled;
  }
  
  public String getTitle() {
    return title;
  }
  
  public String getUrl() {
    return url;
  }
  
  public void setUrl(String url) {
    this.url = url;
  }
  
  private String title;
  private String url;
  private boolean enabled;
}
