/*
 * Contract for something that can be applied and asked whether it is done.
 */
package com.evdevel.ui;

public interface Applicable {

  public void apply();

  public boolean isDone();

}
