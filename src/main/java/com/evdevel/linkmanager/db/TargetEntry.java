/*
 * A plain holder for a named value with an integer priority.
 */
package com.evdevel.linkmanager.db;

/**
 TargetEntry class
*/

public class TargetEntry
{
  private String name;
  private String value;
  private int priority;

  /**
   * Leaves name and value null and priority 0 until the setters are called.
   */
  public TargetEntry() {
  }

  public TargetEntry(String name, String value, int priority) {
    // The full constructor routes through the setters, so anything added to them also applies
    // here.
    this.setName(name);
    this.setValue(value);
    this.setPriority(priority);
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public void setValue(String value)
  {
    this.value = value;
  }

  public String getName()
  {
    return name;
  }

  public String getValue()
  {
    return value;
  }

  public void setPriority(int priority) {
    this.priority = priority;
  }

  public int getPriority() {
    return priority;
  }
}
