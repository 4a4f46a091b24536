/*
 * A plain holder for a column's label, description, color and key: the constructor sets all four,
 * and since there are no setters they are only read back through the getters.
 */
package com.evdevel.linkmanager.reports;

import java.awt.Color;

public class ColumnStyle {

  private String label;
  private String description;
  private Color color;
  private String key;

  public ColumnStyle(String label, String description, Color color, String key) {
    this.label = label;
    this.description = description;
    this.color = color;
    this.key = key;
  }

  public String getDescription() {
    return description;
  }

  public Color getColor() {
    return color;
  }

  public String getLabel() {
    return label;
  }

  public String getKey() {
    return key;
  }

}
