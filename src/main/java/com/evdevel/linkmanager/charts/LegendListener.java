/*
 * Callback told which legend item became selected, or null.
 */
package com.evdevel.linkmanager.charts;

public interface LegendListener {
    public void itemSelected(LegendItem item);
}
