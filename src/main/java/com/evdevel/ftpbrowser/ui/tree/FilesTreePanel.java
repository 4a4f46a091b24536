/*
 * Shows a remote directory path as a JTree and turns tree clicks and expansions into navigation
 * requests for the base panel. buildTree turns the current path list into a single chain of nodes
 * under a fresh model and marks the deepest node as selectedNode. Entries that arrive later
 * through setChildren or setPathAndChildren are sorted and hung under selectedNode by
 * addChildNodes. TreeSelectionHandler reacts to selection and expansion through openNode, which
 * moves selectedNode, asks the base class to load a directory and rewrites currentPath from the
 * chosen node. selectedNode is the shared link: it must point at the node whose listing is pending
 * when the entries come in.
 */
package com.evdevel.ftpbrowser.ui.tree;

import com.evdevel.ftpbrowser.ui.FilesPanelBase;
import com.evdevel.util.FileEntry;
import com.evdevel.util.RemoteFileSystem;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class FilesTreePanel extends FilesPanelBase
{
	private JPanel panel;
	private JScrollPane scrollPane = null;
	private JTree tree = null;
	private FilesTreeModel treeModel = null;
	/**
	 * The node that loadChildren fills; set by buildTree and openNode.
	 */
	private FilesTreeNode selectedNode = null;
	
	public FilesTreePanel (JDialog dialog, RemoteFileSystem rfs)
	{
		parentDialog = dialog;
		fileSystem = rfs;
		
		panel = new JPanel(new GridBagLayout());
		tree = new JTree();
		treeModel = new FilesTreeModel(new FilesTreeNode());
		tree.setModel(treeModel);
		tree.setCellRenderer ( new IconTreeCellRenderer(tree.getCellRenderer()));

		tree.addTreeSelectionListener(new TreeSelectionHandler ());
		tree.addTreeWillExpandListener(new TreeSelectionHandler ());
		
		GridBagConstraints  gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTH;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridx = 0;

		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
	
		scrollPane = new JScrollPane(tree);
		
		panel.add(scrollPane, gridBagConstraints);
	}
	
	@Override
	public JComponent getComponent()
	{
		return panel;
	}
	
	@Override
	public void setPath(ArrayList fn)
	{
		// The caller's list is kept by reference, so a later removeLastPathElement also shortens
		// that list.
		currentPath = fn;
		buildTree (currentPath);
		refresh ();
	}
	
	@Override
	public void setPathAndChildren(ArrayList fn, ArrayList list)
	{	
		// A new path, or the same path with different child entries, rebuilds the chain and
		// requests that directory by its path string; only an unchanged path with unchanged
		// entries reuses the given list directly. The null test comes first so the first call
		// never compares against a missing path.
		if (currentPath == null || !currentPath.equals(fn) || (currentPath.equals(fn) && !childEntries.equals(list)))
		{
			currentPath = fn;
			buildTree (currentPath);
			loadDirectory (getPathString(currentPath));			
		}
		else
		{
			currentPath = fn;
			childEntries = list;
			buildTree (currentPath);
			loadChildren (childEntries);
		}
	}
	
	@Override
	public void setChildren(ArrayList list) 
	{
		loadChildren(list);		
	}
	
	@Override
	public void removeLastPathElement()
	{
		// Keeps the root entry: a path of three entries drops to two, but a one-entry path is left
		// as is.
		if (currentPath.size() > 1)
		{
			currentPath.remove ( currentPath.size()-1);
		}
	}

	
	/**
	 * Needs at least one entry, since index 0 becomes the root; each later entry becomes the only
	 * child of the one before, so entries root, a, b yield root, then a, then b, with b as
	 * selectedNode. A new model is installed each time, so earlier nodes and their expanded flags
	 * are dropped.
	 */
	public void buildTree ( ArrayList paths)
	{
		FilesTreeNode node = new FilesTreeNode((com.evdevel.util.FileEntry)paths.get ( 0));
		treeModel = new FilesTreeModel(node);
		tree.setModel(treeModel);
		
		FilesTreeNode firstChild = null;
		
		for ( int i = 1; i < paths.size(); i++)
		{
			FilesTreeNode newNode = new FilesTreeNode((com.evdevel.util.FileEntry)paths.get(i));
			node.add (newNode);
			node = newNode;
		}
		
		treeModel.reload ();

	 	selectedNode = node;
	}
	
	private void loadChildren(ArrayList b)
	{
		// Nothing is attached until buildTree or openNode has set a target node.
		if ( selectedNode == null)
		{
			return;
		}		
		addChildNodes(selectedNode, b);
	}
	

	/**
	 * A null list changes nothing; an empty list keeps the existing children but still expands the
	 * node and marks it loaded. The list is sorted in place, so the caller sees the new order.
	 */
	private void addChildNodes (FilesTreeNode node, ArrayList fn)
	{
		if (fn == null)
		{
			return;
		}
		if ( fn.size() > 0)
		{
			Collections.sort (fn, new NodeOrderComparator ());
			node.removeAllChildren();
			
			for ( com.evdevel.util.FileEntry fe : (ArrayList<com.evdevel.util.FileEntry>) fn)
			{
				node.add (new FilesTreeNode(fe));
			}
			
			treeModel.reload (node);
		}
		
		// The will-expand listener is taken off around expandPath so this programmatic expansion
		// does not reach treeWillExpand and open the node again; this relies on at least one such
		// listener being registered, as the constructor does.
		TreeWillExpandListener listeners [] = tree.getTreeWillExpandListeners();
		tree.removeTreeWillExpandListener(listeners[0]);
		tree.expandPath(new TreePath(node.getPath()));
		tree.addTreeWillExpandListener(listeners[0]);

		node.SetExpanded(true);
	}
	
	/**
	 * Puts anything that is not a file before files, then orders by name ignoring case, so folder
	 * Zeta comes before file alpha, and file b before file C.
	 */
	class NodeOrderComparator implements Comparator
	{	
		public int compare(Object o1, Object o2)
		{
			com.evdevel.util.FileEntry item1 = (com.evdevel.util.FileEntry) o1;
			com.evdevel.util.FileEntry item2 = (com.evdevel.util.FileEntry) o2;
			
			if (item1.IsFile() && !item2.IsFile())
				return 1;
						
			if (!item1.IsFile() && item2.IsFile())
				return -1;

			// we have both files or both folders
			return item1.GetName().compareToIgnoreCase(item2.GetName());
		}
	}
	
	/**
	 * The constructor registers two separate instances, one per listener type; they share only the
	 * panel's fields.
	 */
	class TreeSelectionHandler implements TreeSelectionListener, TreeWillExpandListener
	{	
		public void valueChanged(TreeSelectionEvent e)
		{
			if (!isNavigationEnabled())
				return;

			FilesTreeNode node = (FilesTreeNode)tree.getLastSelectedPathComponent();	
			if (node == null)
				return;

			openNode(node);
		}

		public void treeWillCollapse(TreeExpansionEvent e) throws ExpandVetoException
		{
			
		}
		
		public void treeWillExpand(TreeExpansionEvent event)	throws ExpandVetoException
		{
			if (!isNavigationEnabled())
				return;

			FilesTreeNode node = (FilesTreeNode) event.getPath().getLastPathComponent();

			if (node == null)
				return;

			// The node already being filled is not opened again, so expanding it does not repeat
			// its directory request.
			if (node == selectedNode)
				return;
			
			openNode(node);
		}
		
		/**
		 * Folders and symbolic links become the current node themselves; for a file, its parent
		 * directory does. Either way canNavigate may refuse, and otherwise currentPath is
		 * rewritten from the chosen node so it matches the tree.
		 */
		public void openNode(FilesTreeNode node)
		{
			if (((com.evdevel.util.FileEntry)(node).getUserObject()).IsFolder() 
				|| ((com.evdevel.util.FileEntry)(node).getUserObject()).IsSymbolicLink())
			{
				String path =  getNodePath(node);
				
				if (!canNavigate(path))
					return;
				
				// Set before loadDirectory because loadChildren attaches arriving entries to
				// selectedNode.
				selectedNode = node;	
								
				// Only the first opening requests contents; later clicks just update currentPath.
				if (!(node).IsExpanded())
				{
					loadDirectory(null);
					(node).SetExpanded(true);
				}

				setPathFromNode((DefaultMutableTreeNode)node);
			}
			else
			{
				// A file node without a parent has no directory to open, so nothing happens.
				FilesTreeNode parent = (FilesTreeNode) node.getParent();
				if (parent == null)
					return;
								
				String path = getNodePath(parent);
				
				if (!canNavigate(path))
					return;

				if (!(parent).IsExpanded())
				{
					selectedNode = parent;
					loadDirectory(path);
					(parent).SetExpanded(true);
				}
				
				setPathFromNode((DefaultMutableTreeNode)parent);
			}				
			
		}
	}
	
	/**
	 * Joins names from the node up to, but not including, the root, with a leading slash: for the
	 * chain root, a, b, node b gives /a/b, and the root alone gives /. The root's own name never
	 * appears.
	 */
	public static String getNodePath(FilesTreeNode node)
	{
		DefaultMutableTreeNode parent = (DefaultMutableTreeNode) node.getParent();
		
		if (parent == null)
			return "/";
			
		String path = ((FileEntry)node.getUserObject()).GetName();
		parent = (FilesTreeNode)parent;
		
		while (parent != null && !parent.isRoot())
		{
			FileEntry fe = (FileEntry)parent.getUserObject();
			path = fe.GetName() + "/" + path;
			parent = (DefaultMutableTreeNode) parent.getParent();
		}
		
		return "/" + path;
	}

	/**
	 * currentPath becomes the FileEntry of every node from the root down to this one, the same
	 * shape buildTree expects.
	 */
	public void setPathFromNode(DefaultMutableTreeNode node)
	{
		ArrayList path = new ArrayList();
		TreeNode nodes[] = node.getPath();
		
		for (TreeNode n : nodes)
		{
			path.add((FileEntry)((FilesTreeNode)n).getUserObject());
		}
		
		currentPath = path;
	}
}
