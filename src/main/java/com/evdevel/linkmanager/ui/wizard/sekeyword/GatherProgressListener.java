/*
 * Callback contract a gather process uses to report table refreshes, completion of additional work
 * and progress per gathered item.
 */
package com.evdevel.linkmanager.ui.wizard.sekeyword;

import com.evdevel.linkmanager.datagatherer.GatherItem;

/**
 * Receives notifications about the gather process
 * 
 */
public interface GatherProgressListener
{
  public void RefreshTable();

  public void FinishAdditional();

  public void IncrementProgress(GatherItem item);
}
