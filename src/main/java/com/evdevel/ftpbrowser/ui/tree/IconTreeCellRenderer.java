/*
 * Wraps the tree's existing cell renderer so that nodes show their FileEntry name, with folder or
 * file icons from the base panel.
 */
package com.evdevel.ftpbrowser.ui.tree;

import com.evdevel.ftpbrowser.ui.FilesPanelBase;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

public class IconTreeCellRenderer implements TreeCellRenderer 
{
	TreeCellRenderer delegate;
	
	/**
	 * The delegate must be a DefaultTreeCellRenderer or the casts fail; one folder icon serves
	 * both open and closed nodes, and the file icon goes to leaves, which FilesTreeModel limits to
	 * plain file entries.
	 */
	public IconTreeCellRenderer ( TreeCellRenderer comp)
	{
		delegate = comp;
		((DefaultTreeCellRenderer) delegate).setClosedIcon(FilesPanelBase.getFolderIcon());
		((DefaultTreeCellRenderer) delegate).setOpenIcon(FilesPanelBase.getFolderIcon());
		((DefaultTreeCellRenderer) delegate).setLeafIcon(FilesPanelBase.getFileIcon());									

	}

	/**
	 * Hands the delegate the entry's name rather than the node, so only the name is drawn; a null
	 * node or null user object passes null.
	 */
	public Component getTreeCellRendererComponent(JTree tree, Object value,
			boolean selected, boolean expanded, boolean leaf, int row,
			boolean hasFocus)
	{
		String item = null;
		
		if (value != null && ((DefaultMutableTreeNode) value).getUserObject() != null)
		{
			com.evdevel.util.FileEntry fe = null; 
			fe = (com.evdevel.util.FileEntry) ((DefaultMutableTreeNode) value).getUserObject();
			item = fe.GetName();
		}
		
		return delegate.getTreeCellRendererComponent(tree, item, selected, expanded, leaf, row, hasFocus);
	}

}
