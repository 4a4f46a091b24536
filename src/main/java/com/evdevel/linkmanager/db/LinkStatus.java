package com.evdevel.linkmanager.db;

import com.evdevel.linkmanager.Application;
import com.evdevel.util.Message;

/**
 LinkStatus class
**/

public class LinkStatus
{
  private String description;
  private String name;
  private boolean selected = false;

  public final static String UNDECIDED_CODE = "-2";
  /**
   * Looked up once, when the class is first loaded, so the application's message source must be
   * ready by then.
   */
  public final static String UNDECIDED_LABEL = Message.Arg(Application.getMessageSource(), "status.undecided");

  public LinkStatus(String name, String description) 
  {
    this.name = name;
    this.description = description;
  }

  public String getName() 
  {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  public void setName(String name) {
    this.name = name;
  }

  public boolean isSelected() {
    return selected;
  }

  @Override
  public String toString() {
    return name;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if ((obj == null) || (obj.getClass() != this.getClass()))
      return false;
    // object must be LinkStatus at this point
    LinkStatus test = (LinkStatus)obj; 
    // The selected flag takes no part in equality. A selected status and an unselected one with
    // the same name and description compare equal.
    return (
        (name == null ? test.name == null : name.equals(test.name)) &&
        (description == null ? test.description == null : description.equals(test.description))
        );
  }

  @Override
  public int hashCode()
  {
    int hash = 7;
    // The hash depends on name, so calling setName() on an instance held in a hash-based
    // collection leaves it filed under its old hash.
    hash = 31 * hash + (null == name ? 0 : name.hashCode());
    hash = 31 * hash + (null == description ? 0 : description.hashCode());
    return hash;
  }

  // The ContactStatus columns: the description holds the status id (null for a new status), the
  // name its text, and a selected (hidden) status is stored as deleted.
  public String getId()
  {
    return description;
  }

  public String getText()
  {
    return name;
  }

  public boolean isDeleted()
  {
    return selected;
  }
}
