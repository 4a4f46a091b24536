package com.evdevel.linkmanager.ui.treetable;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.Link;
import com.evdevel.linkmanager.db.LinkArray;
import com.evdevel.ui.treetable.AbstractTreeTableModel;
import com.evdevel.ui.treetable.TreeTableModel;
import com.evdevel.util.Message;

import java.util.ArrayList;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * This is the TreeTableModel for link details. It returns different node
 * types for different tree levels: first level is the rootNode,
 * second level are LinkArray objects, third level are Link objects.
 *
 */
public class LinkDetailsTreeTableModel extends AbstractTreeTableModel
{
	public static final Integer ZERO_VALUE = Integer.valueOf( 0 );

	/** Determines if the domain should be included or not in the link arrays title */
	private boolean includeDomain = false;
	
	/** A list of LinkArray objects */
	private ArrayList linkArrays;
	
	// the names of the columns
	private final String[] columnNames = {
			Message.Arg(Application.GetResources(), "index"),
			Message.Arg(Application.GetResources(), "url.linktext"),
			Message.Arg(Application.GetResources(), "url.title"),
			Message.Arg(Application.GetResources(), "url.nofollow"),
			Message.Arg(Application.GetResources(), "status"),
			Message.Arg(Application.GetResources(), "url.type") 
			};

	// type of each columns
	private final Class[] columnClasses = { 
			String.class,
			TreeTableModel.class,
			String.class,
			Boolean.class,
			Integer.class,
			String.class
			};

	private static final int COLUMN_INDEX = 0;

	private static final int COLUMN_LINK_TEXT = 1;
	
	private static final int COLUMN_TITLE = 2;

	private static final int COLUMN_NOFOLLOW = 3;

	private static final int COLUMN_STATUS = 4;
	
	private static final int COLUMN_TYPE = 5;
	
	/**
	 * Constructor - initialises the node root and the shown link arrays.
	 */
	public LinkDetailsTreeTableModel( ArrayList linkArrays, boolean includeDomain )
	{
		super( null );
		
		// Child lookups compare nodes against this exact root object.
		root = new DefaultMutableTreeNode();
		this.linkArrays = linkArrays;
		
		this.includeDomain = includeDomain;
	}
	
	/**
	 * get the numer of children of the node. Child objects might be: LinkArray,
	 * Link
	 */
	public int getChildCount( Object node )
	{
		// A null linkArrays gives the root 0 children. Any node other than a LinkArray or the root
		// also has 0.
		if ( node instanceof LinkArray )
		{
			LinkArray arr = (LinkArray) node;
			return arr.GetLinks().size();
		}
		if ( node.equals( root ) )
		{
			return ( linkArrays != null ) ? linkArrays.size() : 0;
		}

		return 0;
	}

	/**
	 * get the child of the node at the given index
	 */
	public Object getChild( Object parent, int index )
	{
		if ( parent instanceof LinkArray )
		{
			LinkArray arr = (LinkArray) parent;
			return (Link) arr.GetLinks().get( index );
		}
		if ( parent.equals( root ) )
		{
			LinkArray arr = ((LinkArray)linkArrays.get( index ));
			// Fetching a child also stamps its 1-based position, so index 0 shows "1". The index
			// column reflects the last time the tree asked for that child.
			arr.SetDetailsUIIndex( index + 1);
			return arr;
		}
		return null;
	}

	/**
	 * True if the specified node is a leaf.
	 */
	public boolean isLeaf( Object node )
	{
		// Only Link is a leaf. A LinkArray with no links is still a branch.
		if ( node instanceof Link )
		{
			return true;
		}
		return false;
	}

	/**
	 * return number of column
	 */
	public int getColumnCount()
	{
		return columnNames.length;
	}

	/**
	 * returm the name of the columns
	 */
	public String getColumnName( int column )
	{
		// column indexes the fixed arrays directly, and values outside 0..5 throw
		// ArrayIndexOutOfBoundsException.
		return columnNames[ column ];
	}

	/**
	 * return the class type of the column
	 */
	public Class getColumnClass( int column )
	{
		return columnClasses[ column ];
	}
	
	/**
	 * return the data in each column for a LinkArray node
	 */
	private Object arrayValueAt( LinkArray arr, int column )
	{
		switch ( column )
		{
			case COLUMN_INDEX:
				// -1 leaves the index cell empty.
				return (arr.GetDetailsUIIndex() == -1) ? null : arr.GetDetailsUIIndex()+"";
			case COLUMN_LINK_TEXT:
				// Domain and URL are joined with nothing in between.
				return (includeDomain) ? arr.GetDomain() + arr.GetURL() : arr.GetURL();
			case COLUMN_TITLE:
				return arr.GetURLTitle();
			// Nofollow, status and type stay empty for LinkArray rows.
			default:
				return null;
		}
	}
	
	/**
	 * return the data in each column for the leave node
	 */
	private Object linkValueAt( Link l, int column )
	{
		switch ( column )
		{
			case COLUMN_INDEX:
				// Link rows have no index, and their title falls to the default, so it is empty
				// too.
				return null;
			case COLUMN_LINK_TEXT:
				return l.GetLinkText();
			case COLUMN_NOFOLLOW:
				return l.GetNoFollow();
			case COLUMN_STATUS:
				return l.GetStatus();
			case COLUMN_TYPE:
				return l.IsImageLink() ? Message.Arg(Application.GetResources(), 
						"image") : Message.Arg(Application.GetResources(), "text");
			default:
				return null;
		}
	}

	
	/**
	 * get the value to be displayed for the cells in this column. 'node' is the
	 * row returned by 'getChild' for each renderer, editor or cell value
	 * request.
	 */
	public Object getValueAt( Object node, int column )
	{
		if ( node == null )
		{
			return null;
		}
		
		if ( node instanceof LinkArray )
		{
			return arrayValueAt( (LinkArray) node, column );
		}
		
		if ( node instanceof Link )
		{
			return linkValueAt( (Link) node, column );
		}
		
		// the root node itself
		if ( node.equals( root ) )
		{
			return "root";
		}
		return null;
	}
}
