/*
 * Hosts the panel's tree inside a JTreeTable and turns the tree selection into InputData of
 * domains and URL paths. Subclasses must set treeTable before getTree, setCellRenderer or
 * onPanelBuilt runs. Once onPanelBuilt registers the listener, each tree selection change calls
 * updateContent. That method rebuilds the InputData from every selected path and passes it to
 * setInputData.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.data.InputData;
import com.evdevel.ui.InputTreeNode;
import com.evdevel.ui.ToolPanelBase;
import com.evdevel.ui.TreePanel;
import com.evdevel.ui.treetable.JTreeTable;
import com.evdevel.ui.util.CleanTreeCellRenderer;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public abstract class TreeTablePanel extends TreePanel 
{
	protected JTreeTable treeTable;
	
	public TreeTablePanel(ToolPanelBase toolPanel) 
	{
		super(toolPanel, 4);
	}
	
	@Override
	public JTree getTree() 
	{
		return treeTable.getTree();
	}
	
	@Override
	public JComponent getTreeComponent() 
	{
		return treeTable;
	}
	
	@Override
	protected void setCellRenderer(TreeCellRenderer cellRenderer)
	{
		if (cellRenderer != null)
			treeTable.getTree().setCellRenderer(cellRenderer);
		else
			treeTable.getTree().setCellRenderer(new CleanTreeCellRenderer());
		
		// Multiple-interval row selection lets several domains and URLs be selected at once and
		// reach updateContent together.
		treeTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	}
	
	@Override
	public void onPanelBuilt()
	{
		getTree().addTreeSelectionListener(new SelectionListener());
	}
	
	@Override
	public synchronized void updateContent()
	{
		// When the panel is not selectable, the previous input data is kept.
		if (selectable == false)
			return;
		
		TreePath paths[] = getTree().getSelectionPaths();
		InputData refURLSelection = new InputData();
		
		for (int i=0; (paths != null) && (i<paths.length); i++)
		{
			TreePath treePath = paths[i];
			
			// Path component 0 is the root, 1 a domain and 2 a URL; a root-only path adds nothing.
			Object domainNode = treePath.getPathCount() > 1 ? treePath.getPathComponent(1) : null;
			
			if (treePath.getPathCount() > 2)
			{
				// A URL path adds only that URL, with "/" stored as the empty string.
				String url = treePath.getPathComponent(2).toString();
				
				ArrayList urls = refURLSelection.getUrlList(domainNode.toString(), true);
				
				urls.add((url.compareTo("/") == 0) ? "" : url);
			}
			else if (domainNode != null)
			{
				// A domain path adds every child URL of the matching input node: children / and
				// /about give "" and /about. An unknown domain adds nothing.
				InputTreeNode inputNode = getTreeModel().findNode(domainNode.toString());
				
				if (inputNode != null)
				{
					ArrayList urls = refURLSelection.getUrlList(domainNode.toString(), false);
					
					if (inputNode.getChildCount() > 0)
					{
						Enumeration enumeration = inputNode.children();
						
						while (enumeration.hasMoreElements())
						{
							Object url = ((InputTreeNode) enumeration.nextElement()).GetContent();
							
							urls.add(url.toString().compareTo("/") == 0 ? "" : url.toString());
						}
					}
				}
			}
		}
		
		
		this.setInputData(refURLSelection);
	}


	class SelectionListener implements ListSelectionListener, TreeSelectionListener
	{
		public void valueChanged(ListSelectionEvent e)
		{
			updateContent();
		}
		
		/**
		 * JTreeTable's selection model already keeps the table's rows the same as the tree
		 * selection, so only the content is updated here.
		 */
		public void valueChanged(TreeSelectionEvent e)
		{
			updateContent();
		}
	}

}
