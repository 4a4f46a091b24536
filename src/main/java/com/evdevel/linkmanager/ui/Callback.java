package com.evdevel.linkmanager.ui;

/********************************************************
 * 
 * Callback generic interface
 *
 ********************************************************/
public interface Callback { 
	
	//=======================
	
	public void onEvent();

}
