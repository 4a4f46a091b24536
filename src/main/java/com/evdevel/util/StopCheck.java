/*
 * Queried for whether a stop has been requested.
 */
package com.evdevel.util;

public abstract interface StopCheck
{
  public abstract boolean isStopRequested();
}
