/*
 * Tree node holding a FileEntry plus a flag telling the panel whether this node's contents were
 * already requested or attached.
 */
package com.evdevel.ftpbrowser.ui.tree;

import com.evdevel.util.FileEntry;

import javax.swing.tree.DefaultMutableTreeNode;

public class FilesTreeNode extends DefaultMutableTreeNode 
{
	/**
	 * Starts false on every new node, so the nodes buildTree creates always start unloaded.
	 */
	boolean mExpanded = false;

	
	public FilesTreeNode ()
	{
		super();
	}
	
	public FilesTreeNode(FileEntry fe)
	{
		super(fe);
	}
	
	public void SetExpanded(boolean expanded)
	{
		mExpanded = expanded;
	}
	
	public boolean IsExpanded()
	{
		return mExpanded;
	}

}
