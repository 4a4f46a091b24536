package com.evdevel.linkmanager.ui;

import java.util.ArrayList;

import javax.swing.JTable;

/*
 *  Interface for a class used to display a given set of links
 */
public interface LinkDisplay {
	/**
	 * Implementations show the given list of links.
	 */
	public void SetLinks(ArrayList links);

	public void SetAditionalInfo(Object info);

	public JTable GetDetailTable();
}
