/*
 * Exposes a backlinks tree to a tree table and decides which columns it shows. The tree has a root
 * node, then ReferrerCategory2 categories, then LinkSite, then LinkDomain, with LinkArray leaves.
 * getChildCount and getChild branch on the node's type. getValueAt first turns the view column
 * into a model column with toModelIndex, then hands off to the value method for that node type.
 * The columns array holds every column with its selected flag and view index; setColumns rebuilds
 * visibleColumns from it, and getColumnCount reads that. After the list is swapped with
 * setLinkArrays, reindex supplies a new root and fresh category numbers.
 */
package com.evdevel.linkmanager.ui.treetable;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.LinkArray;
import com.evdevel.linkmanager.db.LinkDomain;
import com.evdevel.linkmanager.db.LinkSite;
import com.evdevel.linkmanager.db.ReferrerCategory2;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.ColumnItem;
import com.evdevel.ui.SelectColumns;
import com.evdevel.ui.TableColumnInfo;
import com.evdevel.ui.treetable.AbstractTreeTableModel;
import com.evdevel.ui.treetable.TreeTableModel;
import com.evdevel.util.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * This is the TreeTableModel for backlinks. It returns different node
 * types for different tree levels: ReferrerCategory2 (first level, master row),
 * LinkSite (second level), LinkDomain (third level) and LinkArray (leaves,
 * shows details for each LinkArray).
 * 
 */
public class BacklinksTreeTableModel extends AbstractTreeTableModel
{
	public static final Integer ZERO_VALUE = Integer.valueOf( 0 );

	/** A list of ReferrerCategory2 objects */
	private ArrayList		linkArrays;

	// the indexes of the columns
	private static final int COLUMN_INDEX = 0;

	private static final int COLUMN_REFERRER = 1;

	private static final int COLUMN_ALEXA_RANK = 2;

	private static final int COLUMN_BACKLINKS = 3;

	private static final int COLUMN_QUALITY_RATIO = 4;

	private static final int COLUMN_OUTBOUND_LINKS = 5;

	private static final int COLUMN_ADDED = 6;

	private static final int COLUMN_PAGERANK = 7;

	private static final int COLUMN_REMOVED = 8;

	private static final int COLUMN_NORMAL = 9;

	private static final int COLUMN_NOFOLLOW = 10;

	private static final int COLUMN_MOZ_RANK = 11;

	public static final String COLUMN_IS_SELECTED_KEY = "Backlinks.ColumnIsSelected";

	public static final String COLUMN_UI_INDEX_KEY = "Backlinks.ColumnUIIndex";

	/**
	 * Every column, hidden or not; an entry's model index is its position in createDefaultColumns,
	 * and its view index is its place on screen.
	 */
	private TableColumnInfo[] columns = createDefaultColumns();

	/**
	 * Only the selected columns, in the order they sit in columns. It is null until setColumns
	 * runs.
	 */
	private TableColumnInfo[] visibleColumns;

	/**
	 * Creates instance of BacklinksTreeTableModel
	 * 
	 * @param linkArrays
	 *            A list of ReferrerCategory2 objects.
	 */
	public BacklinksTreeTableModel( ArrayList linkArrays )
	{
		super( null );
		// This must run before the model is used, because getColumnCount reads visibleColumns.
		setColumns( columns );
		
		this.linkArrays = linkArrays;
		// Builds the root and numbers the categories. The list must not be null, since reindex
		// synchronizes on it.
		reindex();
	}

	/**
	 * Set the list of ReferrerCategory2 objects that will be shown.
	 */
	public void setLinkArrays( ArrayList linkArrays )
	{
		// Only the list is swapped here; the categories keep their old index and the root stays
		// the same until reindex is called.
		this.linkArrays = linkArrays;
	}

	/**
	 * get the number of children of the node. Child objects might be:
	 * ReferrerCategory2, LinkSite, LinkDomain, LinkArray.
	 */
	public int getChildCount( Object node )
	{
		int count = 0;

		if ( node instanceof ReferrerCategory2) 
		{
			count = ((ReferrerCategory2)node).getItems().size();
			return count;
		}

		if ( node instanceof LinkSite )
		{
			LinkSite bNode = (LinkSite) node;
			count = bNode.getDomains().size();
			return count;
		}

		if ( node instanceof LinkDomain )
		{
			LinkDomain txtNode = (LinkDomain) node;
			count = txtNode.getLinks().size();
			return count;
		}
		// The root is a DefaultMutableTreeNode, and its children are the categories. Any other
		// type, such as a LinkArray leaf, falls through and has 0 children.
		if ( node instanceof DefaultMutableTreeNode )
		{
			count = linkArrays.size();
		}
		return count;
	}

	/**
	 * get the child of the node at the given index
	 */
	public Object getChild( Object parent, int index )
	{

		if ( parent instanceof ReferrerCategory2)
		{
			ReferrerCategory2 t = (ReferrerCategory2) parent;
			return t.getItems().get(index);
		}

		if ( parent instanceof LinkSite )
		{
			LinkSite bNode = (LinkSite) parent;
			return  bNode.getDomains().get( index );
		}
		if ( parent instanceof LinkDomain)
		{
			LinkDomain txtNode = (LinkDomain) parent;
			return txtNode.getLinks().get(index);
		}
		if ( parent instanceof DefaultMutableTreeNode )
		{
			// An index outside the list makes ArrayList throw rather than return null.
			return linkArrays.get( index );
		}
		return null;
	}

	/**
	 * True if the specified node is a leaf.
	 */
	public boolean isLeaf( Object aNode )
	{
		// Only LinkArray nodes are leaves, so a LinkDomain with no links is still shown as an
		// expandable node with zero children.
		if( aNode instanceof LinkArray )
			return true;
		else
			return false;
	}

	/**
	* refres the index attribute of each elemtn from linkarrays  to the position in the collection
	**/
	public void reindex()
	{
		// A new root is made on each call, so the top of the tree is a different object after
		// every reindex.
		root = new DefaultMutableTreeNode();
		// Holds the list's lock while numbering, so code that locks the same list cannot resize it
		// between size() and get().
		synchronized ( linkArrays )
		{
			// Numbering starts at one: the category at position 0 gets index 1, which the index
			// column shows as "1".
			for ( int i = 0; i < linkArrays.size(); i++)
			{
				((ReferrerCategory2)linkArrays.get( i )).setIndex( (i+1)) ;
			}
		}
	}
	
	/**
	 *  get the table value for the master row
	 */
	private Object targetNodeValue( ReferrerCategory2 arr, int column )
	{
		switch ( column )
		{
			case COLUMN_INDEX:
				// The number is turned into a string so it matches the String class declared for
				// the index column.
				return arr.getIndex()+"";
			case COLUMN_REFERRER:
				return arr.toString();
			case COLUMN_ALEXA_RANK:
				return "";
			case COLUMN_BACKLINKS:
				return "";
			case COLUMN_QUALITY_RATIO:
				// The application's quality ratio is passed to the category, and the result is
				// boxed as a Double to match the column's declared class.
				return new Double( arr.getQuality(Application.GetQualityRatio()) );
			case COLUMN_OUTBOUND_LINKS:
				return arr.getCount();
			case COLUMN_ADDED:
				return arr.getTotal();
			case COLUMN_PAGERANK:
				return arr.getSumIndex();
			case COLUMN_REMOVED:
				return arr.getSumRemoved();
			case COLUMN_NORMAL:
				return arr.getSumNormal();
			case COLUMN_NOFOLLOW:
				return arr.getSumNoFollow();
			case COLUMN_MOZ_RANK:
				// Categories, sites and domains all return a fixed -2.0 here; only LinkArray
				// leaves read a real mozRank.
				return -2.0;
			default:
				return null;
		}
	}

	/**
	 * return the value to be dysplayed in eacah column for a LinkSite node
	 */
	private Object textNodeValue( LinkSite site, int column )
	{
		switch ( column )
		{
			case COLUMN_INDEX:
				return "";
			case COLUMN_REFERRER:
				return site.toString();
			case COLUMN_ALEXA_RANK:
				return "";
			case COLUMN_BACKLINKS:
				return "";
			case COLUMN_QUALITY_RATIO:
				return new Double( site.getAverageQuality(Application.GetQualityRatio()) );
			case COLUMN_OUTBOUND_LINKS:
				return site.getOutboundTotal();
			case COLUMN_ADDED:
				return site.getAddedAndNormalLinks();
			case COLUMN_PAGERANK:
				return site.getAddedLinks();
			case COLUMN_REMOVED:
				return site.getRemovedLinks();
			case COLUMN_NORMAL:
				return site.getNormalLinks();
			case COLUMN_NOFOLLOW:
				return site.getNoFollowLinks();
			case COLUMN_MOZ_RANK:
				return -2.0;
			default:
				return null;
		}
	}

	/**
	 * return the value to be dysplayed in eacah column for a LinkDomain node
	 */
	private Object groupNodeValue( LinkDomain domain, int column )
	{
		switch ( column )
		{
			case COLUMN_INDEX:
				return "";
			case COLUMN_REFERRER:
				return domain.toString();
			case COLUMN_ALEXA_RANK:
				return "";
			case COLUMN_BACKLINKS:
				return "";
			case COLUMN_QUALITY_RATIO:
				return new Double(
						domain.getAverageQuality(Application.GetQualityRatio()) );
			case COLUMN_OUTBOUND_LINKS:
				return domain.getOutboundTotal();
			case COLUMN_ADDED:
				return domain.getTotalLinks();
			case COLUMN_PAGERANK:
				return domain.getAddedLinks();
			case COLUMN_REMOVED:
				return domain.getRemovedLinks();
			case COLUMN_NORMAL:
				return domain.getNormalLinks();
			case COLUMN_NOFOLLOW:
				return domain.getNoFollowLinks();
			case COLUMN_MOZ_RANK:
				return -2.0;
			default:
				return null;
		}
	}

	/**
	 * returns the value to be displayed in each column for the leaf node
	 */
	private Object linkArrayValue( LinkArray arr, int column )
	{
		switch ( column )
		{
			case COLUMN_INDEX:
				// A UI index of -1 gives null, which leaves the cell blank; an index of 4 shows as
				// "4".
				return arr.GetUIIndex() == -1 ? null : arr.GetUIIndex() + "";
			case COLUMN_REFERRER:
				return arr.GetURL();
			case COLUMN_ALEXA_RANK:
				return arr;
			case COLUMN_BACKLINKS:
				return arr.GetAlexaRank();
			case COLUMN_QUALITY_RATIO:
				return new Double(
						arr.GetQualityRatio(Application.GetQualityRatio()) );
			case COLUMN_OUTBOUND_LINKS:
				return arr.GetOutboundLinks();
			case COLUMN_ADDED:
				// For a leaf this column adds the added and normal counts, so 3 added and 5 normal
				// shows 8.
				return arr.GetAdded() + arr.GetNormal();
			case COLUMN_PAGERANK:
				return arr.GetAdded();
			case COLUMN_REMOVED:
				return arr.GetRemoved();
			case COLUMN_NORMAL:
				return arr.GetNormal();
			case COLUMN_NOFOLLOW:
				return arr.GetNoFollowLinks();
			case COLUMN_MOZ_RANK:
				return arr.GetReferrerURLInfo().GetMozRank();
			default:
				return null;
		}
	}

	/**
	 * return aboue values in each cased depending of the returned node by
	 * getChild(parent, index)
	 */
	public Object getValueAt( Object node, int column )
	{
		// A view column that maps to no selected column becomes -1. No case matches -1, so the
		// value methods return null.
		int mcolumn = toModelIndex( column );
		if ( node instanceof ReferrerCategory2)
			return targetNodeValue( (ReferrerCategory2) node, mcolumn );
		if ( node instanceof LinkSite )
			return textNodeValue( (LinkSite) node, mcolumn );
		if ( node instanceof LinkDomain )
			return groupNodeValue( (LinkDomain) node, mcolumn );
		if ( node instanceof LinkArray )
			return linkArrayValue( (LinkArray) node, mcolumn );
		return null;
	}
	
	/**
	 * Scans every column, but only selected ones can match, so a hidden column's leftover view
	 * index is never used. If the selected referrer column has view index 1, passing 1 returns
	 * model index 1.
	 */
	public int toModelIndex(int column)
	{
		for (int i=0; i<columns.length; i++)
			if (columns[i].isSelected() && columns[i].getViewIndex() == column)
				return columns[i].getModelIndex();
		
		return -1;
	}
	
	public int toViewIndex(int modelIndex)
	{
		for (int i=0; i<columns.length; i++)
			if (columns[i].isSelected() && columns[i].getModelIndex() == modelIndex)
				return columns[i].getViewIndex();
		
		return -1;
	}
	
	/**
	 * Counts selected columns in columns. This equals visibleColumns.length only while setColumns
	 * has been the last thing to change columns.
	 */
	public int countVisible()
	{
		int visible = 0;
		for (int i=0; i<columns.length; i++)
			if (columns[i].isSelected())
				visible ++;
			
		return visible;
	}

	/**
	 * Packs the view indexes of the selected columns into 0 to n-1 and keeps their relative order,
	 * so view indexes 0, 3, 7 become 0, 1, 2. It does not rebuild visibleColumns.
	 */
	public void reorderColumns()
	{
		Vector<TableColumnInfo> sorted = new Vector<TableColumnInfo>();
		for (int i=0; i<columns.length; i++)
		{
			if (columns[i].isSelected())
			{
				sorted.add(columns[i]);
			}
		}
		
		Collections.sort(sorted, new ColumnOrderComparator());
		
		int order = 0;
		for (int i=0; i<sorted.size(); i++)
		{
			sorted.get(i).setViewIndex(order++);
		}
	}	
	
	private TableColumnInfo[] createDefaultColumns()
	{
		Class [] classes = {
			String.class,		// index
			TreeTableModel.class,		// referrer
			Integer.class,		// pagerank
			Integer.class,		// alexa rank
			Double.class,		// quality ratio
			Integer.class,		// outbound links
			Integer.class,		// backlinks
			Integer.class,		// links added
			Integer.class,		// links removed
			Integer.class,		// normal
			Integer.class,		// nofollow
			Double.class		// mozRank
		};

		String[] names = {
			Message.Arg(Application.GetResources(), "index"),
			Message.Arg(Application.GetResources(), "referrer"),
			Message.Arg(Application.GetResources(), "pagerank"),
			Message.Arg(Application.GetResources(), "alexarank"),
			Message.Arg(Application.GetResources(), "qualityratio"),
			Message.Arg(Application.GetResources(), "link.outbound"),
			Message.Arg(Application.GetResources(), "backlinks"),
			Message.Arg(Application.GetResources(), "added"),
			Message.Arg(Application.GetResources(), "removed"),
			Message.Arg(Application.GetResources(), "normal"),
			Message.Arg(Application.GetResources(), "url.nofollow"),
			"mozRank"
		};

		TableColumnInfo[] columns = new TableColumnInfo[ names.length ];
		for ( int i=0; i<columns.length; i++ )
		{
			int modelIndex = i;
			int viewIndex = i;
			boolean selected = true;
			boolean sorted = true;
			
			// The referrer column starts hidden; every other column starts selected.
			if (i == COLUMN_REFERRER)
			{
				selected = false;
			}
			
			columns[i] = new TableColumnInfo(names[i], classes[i], modelIndex,
					viewIndex, sorted, selected);
		}
		
		return columns;
	}
	
	@Override
	public final String getColumnName( int column )
	{
		TableColumnInfo col = findColumn(column);
		if (col != null) return col.getName();
		return null;
	}

	@Override
	public final Class getColumnClass( int column )
	{
		TableColumnInfo col = findColumn(column);
		if (col != null) return col.getType();
		return null;
	}
	
	/**
	 * Works like toModelIndex but returns the column entry itself. When nothing matches, it prints
	 * every column to standard output and returns null, so getColumnName and getColumnClass return
	 * null too.
	 */
	private TableColumnInfo findColumn(int column)
	{
		for (int i=0; i<columns.length; i++)
		{
			if (columns[i].getViewIndex() == column && columns[i].isSelected())
				return columns[i];
		}
		
		for (int i=0; i<columns.length; i++)
			System.out.println("Sel " + i + "=" + columns[i]);
		
		return null;
	}
	
	class ColumnOrderComparator implements Comparator
	{
		public int compare(Object o1, Object o2)
		{
			TableColumnInfo ci1 = (TableColumnInfo)o1, ci2 = (TableColumnInfo)o2;
			// Sorts by view index, lowest first; subtracting is enough here because view indexes
			// are small and not negative.
			return ci1.getViewIndex() - ci2.getViewIndex();
		}
	}

	/**
	 * Makes new TableColumnInfo objects, so the arrays passed in and handed out do not share
	 * entries with the model's own array.
	 */
	private TableColumnInfo[] copyColumns(TableColumnInfo[] columns)
	{
		TableColumnInfo[] columns2 = new TableColumnInfo[columns.length];
		for (int i=0; i<columns.length; i++)
		{
			TableColumnInfo ci = columns[i];
			columns2[i] = new TableColumnInfo(ci.getName(), ci.getType(),
					ci.getModelIndex(), ci.getViewIndex(), ci.isSelected(), ci.isHideable());
		}	
		return columns2;
	}
	
	public boolean selectColumns()
	{
		// The dialog is given the model's current columns and returns null when the user cancels.
		ColumnItem[] columnArray = new SelectColumns(AbstractUserInterface.
				GetFrame(), Message.Arg(AbstractApplication.GetResources(), 
						"selectcolumns.title"), columns).Show();
		
		// User cancelled
		if (columnArray == null) return false;
		
		// Each returned item is cast to TableColumnInfo. The loop assumes the dialog returns at
		// least as many items as there are columns.
		for (int i=0; i<columns.length; i++) 
			columns[i] = (TableColumnInfo)columnArray[i];

		// Copies the chosen columns and rebuilds visibleColumns, so the new column count takes
		// effect.
		setColumns(columns);

		return true;
	}
	
	public TableColumnInfo[] getColumns()
	{
		return copyColumns(columns);
	}
	
	@Override
	public int getColumnCount()
	{
		// This throws if visibleColumns has not been built, which the constructor prevents by
		// calling setColumns.
		return visibleColumns.length;
	}
	
	public void setColumns(TableColumnInfo[] columnArray)
	{
		columns = copyColumns(columnArray);

		// The first pass counts selected columns so the array can be sized exactly; the second
		// pass fills it.
		int visibleColumns = 0;
		for (int i=0; i<columns.length; i++)
			if (columns[i].isSelected())
				visibleColumns++;
		
		int viewIndex = 0;
		this.visibleColumns = new TableColumnInfo[visibleColumns];
		// visibleColumns is filled in columns array order, not sorted by view index.
		for (int i=0; i<columns.length; i++)
		{
			if (columns[i].isSelected())
			this.visibleColumns[viewIndex ++] = columns[i];
		}
	}

}
