/*
 * Tree model whose leaf test lets the tree show an expand handle on folders and symbolic links
 * before their contents are loaded.
 */
package com.evdevel.ftpbrowser.ui.tree;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public class FilesTreeModel extends DefaultTreeModel 
{
	public FilesTreeModel(TreeNode root)
    {
		super(root);
    }
	
	/**
	 * The root and any node whose user object is not a FileEntry, null included, count as
	 * non-leaves; only plain file entries are leaves.
	 */
	@Override
	public boolean isLeaf(Object node)
    {
		DefaultMutableTreeNode dnode = ((DefaultMutableTreeNode)node);
		if (dnode.isRoot())
			return false;
		
		Object uo = dnode.getUserObject();
		if (uo instanceof com.evdevel.util.FileEntry)
		{
			com.evdevel.util.FileEntry fe = (com.evdevel.util.FileEntry) uo;
			if (fe.IsFolder() || fe.IsSymbolicLink())
			{
				return false;
			}
			return true;
		}
		return false;
    }

}
