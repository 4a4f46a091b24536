package com.evdevel.linkmanager.ui;

/**
 * Callback with a single refresh method that takes no arguments and returns nothing.
 */
public interface RefreshListener {


	public void refresh();


}
