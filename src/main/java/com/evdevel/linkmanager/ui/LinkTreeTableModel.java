/*
 * Shows a list of LinkTextURL pages as a two-level tree table. An empty root has one row per page,
 * and each page has one leaf row for every Link it holds. getValueAt sends page rows and link rows
 * to separate column mappings.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.Link;
import com.evdevel.linkmanager.db.LinkTextURL;
import com.evdevel.ui.treetable.AbstractTreeTableModel;
import com.evdevel.ui.treetable.TreeTableModel;
import com.evdevel.util.Message;

import java.util.ArrayList;

import javax.swing.tree.DefaultMutableTreeNode;

public class LinkTreeTableModel extends AbstractTreeTableModel 
{
	private ArrayList urls;
	
	/**
	 * Header names and column classes are parallel arrays indexed by the COL_ constants, so a new
	 * column needs an entry in both.
	 */
	private final String columnNames[] =   
	{   Message.Arg(Application.getResources(), "url.or.type"),
	    Message.Arg(Application.getResources(), "url.title"),
	    Message.Arg(Application.getResources(), "url.type"),
	    Message.Arg(Application.getResources(), "url.nofollow"),
	    Message.Arg(Application.getResources(), "pos.in.page")
	};   

	private final Class columnClasses[] =   
	{   TreeTableModel.class,
	    String.class, 
	    String.class,
	    Boolean.class, 
	    Object.class
	};
	
	private static final int COL_URL = 0;
	private static final int COL_TITLE = 1;
	private static final int COL_TYPE = 2;
	private static final int COL_NOFOLLOW = 3;
	private static final int COL_POSITION = 4;

	public LinkTreeTableModel(ArrayList linksWithText) 
	{
		super(null);
		this.root = new DefaultMutableTreeNode();
		this.urls = linksWithText;
	}

	public int getChildCount(Object parent) 
	{
		if (parent instanceof LinkTextURL)
			return ((LinkTextURL) parent).GetLinks().size();
		
		if (parent.equals(root))
			return (urls != null) ? urls.size() : 0;
		
		return 0;
	}

	public Object getChild(Object parent, int index)  
	{
		if (parent instanceof LinkTextURL)
			return (Link) ((LinkTextURL) parent).GetLinks().get(index); 
		
		if (parent.equals(root)) 
		{
			LinkTextURL url = (LinkTextURL) urls.get(index);
			
			// Each page fetched through the root gets a one-based index as text, so index 0 is
			// labelled "1"; the label is set again every time that child is requested.
			url.SetDetailsUIIndex(String.valueOf(index+1));
			
			return url;
		}
			
		
		return null;
	}

	@Override
	public boolean isLeaf(Object node)  
	{  
		// Only links are leaves, so a page with no links still shows as an expandable node with
		// zero children.
		if (node instanceof Link)
			return true;
		
		return false; 
	}
	
	public int getColumnCount() 
	{  
		return columnNames.length;  
	}

	public String getColumnName(int column) 
	{  
		return columnNames[column];  
	}

	@Override
	public Class getColumnClass(int column) 
	{  
		return columnClasses[column];  
	}

	private Object getUrlValue(LinkTextURL url, int column) 
	{
		switch (column)
		{
			case COL_URL:
				// Joins domain and path with a slash: domain example.com and path news give
				// example.com/news.
				return url.GetReferrerDomain().GetDomain() + "/" + url.GetReferrerURLInfo().GetURLPath();
				
			case COL_TITLE:
				return url.GetTitle();
			
			case COL_POSITION:
				// Page rows put the outbound link count first and -1 second; type and nofollow
				// stay empty for pages.
				return new IntPair(url.GetOutboundLinks(), -1);
				
			default:
				return null;
		}
	}

	private Object getLinkValue(Link link, int column) 
	{
		switch (column)
		{
			case COL_URL:
				return link.GetLinkText();
				
			case COL_TYPE:
				return (link.IsImageLink()) ? Message.Arg(Application.getResources(), "image") : Message.Arg(Application.getResources(), "text");
			
			case COL_NOFOLLOW:
				return link.GetNoFollow();
				
			case COL_POSITION:
				// Link rows pair the link's index in its page with its outbound value.
				return new IntPair(link.GetLinkIndexInPage(), link.GetOutbound());
				
			default:
				return null;
		}
	}

	public Object getValueAt(Object node, int column)  
	{
		if (node instanceof LinkTextURL)
			return getUrlValue((LinkTextURL) node, column);
		else if (node instanceof Link)
			return getLinkValue((Link) node, column);
		else if (node.equals(root))
			return "root";
		
		return null;  
	}

}
