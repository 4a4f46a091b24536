package com.evdevel.linkmanager.ui.treetable;

import com.evdevel.linkmanager.ui.LinkDisplay;

import javax.swing.event.TreeSelectionListener;

/**
 * This is a AbstractInfoSelectionListener that is used by all classes that needs
 * to listen for a selection in a tree.
 * 
 */
public abstract class AbstractInfoSelectionListener implements TreeSelectionListener
{
	/** Holds a reference to the info selected panel */
	protected LinkDisplay infoPanel;
	
	/**
	 * Constructs a new AbstractInfoSelectionListener
	 */
	public AbstractInfoSelectionListener()
	{
		super();
	}

	/**
	 * Sets the info panel used when modifying the info panel details
	 * 
	 * @param infoPanel
	 *            the instance of LinkDisplay to be used.
	 */
	public void setInfoPanel( LinkDisplay infoPanel )
	{
		// infoPanel is null until this is called. Subclasses use it in valueChanged without a null
		// check, so it must be set before any selection event.
		this.infoPanel = infoPanel;
	}
}
