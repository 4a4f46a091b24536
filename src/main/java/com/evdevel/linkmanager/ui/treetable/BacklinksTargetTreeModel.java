package com.evdevel.linkmanager.ui.treetable;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.LinkArray;
import com.evdevel.linkmanager.db.TargetLinkArray;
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
 * <p>Description: Tree Table Model, for specifical targets.<br>
 * Typical use, is: table target | source | infos
 * </p>
 */
public class BacklinksTargetTreeModel extends AbstractTreeTableModel
{
  public static final Integer firstIndex = 0;

  /**
   * Holds TargetLinkArray items. They are the children of the root, and each one's link arrays are
   * its children.
   */
  private ArrayList targets;
  
  /**
   * Model column indices. They must match the order of the types and names arrays in
   * createColumns.
   */
  private static final int COL_INDEX = 0;
  private static final int COL_REFERRER = 1;
  private static final int COL_PAGERANK = 2;
  private static final int COL_ALEXA_RANK = 3;
  private static final int COL_QUALITY_RATIO = 4;
  private static final int COL_OUTBOUND = 5;
  private static final int COL_BACKLINKS = 6;
  private static final int COL_ADDED = 7;
  private static final int COL_REMOVED = 8;
  private static final int COL_NORMAL = 9;
  private static final int COL_NOFOLLOW = 10;
  private static final int COL_MOZRANK = 11;

  public static final String COLUMN_IS_SELECTED_PROPERTY = "Backlinks.ColumnIsSelected";
  public static final String COLUMN_UI_INDEX_PROPERTY = "Backlinks.ColumnUIIndex";
  
  /**
   * Runs before the constructor body, and setColumns then stores a copy.
   */
  private TableColumnInfo [] columns = createColumns ();
  private TableColumnInfo [] visibleColumns; 

  /**
   * Constructor
   * @param targets ArrayList
   */
  public BacklinksTargetTreeModel(ArrayList targets)
  {
    // The root is set by buildTree.
    super(null);
    setColumns (columns);
    this.targets = targets;
    buildTree();
  }

  /**
   * Set new targets
   * @param targets ArrayList
   */
  public void setTargets(ArrayList targets)
  {
    this.targets = targets;
  }

  /**
   * Get Child Count (returns the number of children of a node)
   * @param node Object
   * @return int
   */
  public int getChildCount(Object node)
  {
    // Any DefaultMutableTreeNode is counted as the root.
    if (node instanceof TargetLinkArray)
    {
      return ((TargetLinkArray)node).GetLinkArrays().size();
    }
    else
      if (node instanceof DefaultMutableTreeNode)
      {
        return targets.size();
      }
    return 0;
  }

  /**
   * Get Child
   * @param node Object
   * @param index int
   * @return Object
   */
  public Object getChild(Object node, int index)
  {
    if (node instanceof TargetLinkArray)
    {
      return ((TargetLinkArray)node).GetLinkArrays().get(index);
    }
    else
      if (node instanceof DefaultMutableTreeNode)
      {
        return targets.get(index);
      }
      return null;
  }

  
  /**
   * Get value
   * 
   * @param node Object
   * @param column int
   * @return Object
   */
  public Object getValueAt(Object node, int column)
  {
    // A hidden or unknown view column maps to -1, which matches no case and gives null.
    column = getModelColumn(column);
    if (node instanceof TargetLinkArray)
      return getTargetValue((TargetLinkArray) node, column);
    
    if (node instanceof LinkArray)
      return getLinkValue((LinkArray) node, column);
    
    return null;
  }
  
  /**
   * True if node is LinkArray
   * @param node Object
   * @return boolean
   */
  @Override
  public boolean isLeaf(Object node)
  {
    // A target with no links is still not a leaf.
    if (node instanceof LinkArray)
    {
      return true;
    }
    return false;
  }
  
  /**
   * Builds Tree.
   */
  public void buildTree()
  {
    DefaultMutableTreeNode comboroot = new DefaultMutableTreeNode();
    root = comboroot;
    // The targets list is locked while it is indexed, so its size stays the same during the loop.
    synchronized(targets)
    {
      TargetLinkArray t;
      for (int i = 0; i < targets.size(); i++)
      {
        t = (TargetLinkArray) targets.get(i);
        // Targets are numbered from 1, so the third target gets index 3.
        t.SetUIIndex(i + 1);
        TargetNode comboparent = new TargetNode(t);
        ArrayList links = t.GetLinkArrays();
        for (int j = 0; j < links.size(); j++)
        {
          LinkArray linkArray = (LinkArray) links.get(j);
          linkArray.SetDomain(true);
          // -1 leaves the index cell of link rows empty (see getLinkValue).
          linkArray.SetUIIndex(-1);
          ReferrerURLNode referrerURLNode = new ReferrerURLNode(linkArray);
          comboparent.add(referrerURLNode);
        }
      }
    }
  }

  /**
   * Gets column value for target
   * @param target TargetLinkArray
   * @param column int
   * @return Object
   */
  private Object getTargetValue(TargetLinkArray target, int column)
  {
    // For target rows, PageRank is null, Alexa rank is blank and mozRank is a fixed -2.0.
    switch (column)
    {
      case COL_INDEX:
        return target.GetUIIndex();
      case COL_REFERRER:
        return target.GetDomain() + "/" +target.GetPath().GetPath();
      case COL_PAGERANK:
        return null;
      case COL_ALEXA_RANK:
        return "";
      case COL_QUALITY_RATIO:
        // The ratio uses the application-wide quality ratio setting.
        return new Double(target.GetQualityRatio(Application.GetQualityRatio()));
      case COL_OUTBOUND:
        return target.GetTotalOutboundLinksCount();
      case COL_BACKLINKS:
        return target.GetTotalLinksCount();
      case COL_ADDED:
        return target.GetAdded();
      case COL_REMOVED:
        return target.GetRemoved();
      case COL_NORMAL:
        return target.GetNormal();
      case COL_NOFOLLOW:
        return target.GetNoFollow();
      case COL_MOZRANK:
        return -2.0;
      }
      return null;
  }

  /**
   * Gets column value for link
   * @param linkArray LinkArray
   * @param column int
   * @return Object
   */
  private Object getLinkValue(LinkArray linkArray, int column)
  {
    switch (column)
    {
      case COL_INDEX:
        return linkArray.GetUIIndex() == -1 ? null : linkArray.GetUIIndex() + "";
      case COL_REFERRER:
        // The referrer and PageRank cells receive the LinkArray itself rather than a single value.
        return linkArray;
      case COL_PAGERANK:
        return linkArray;
      case COL_ALEXA_RANK:
        return linkArray.GetAlexaRank();
      case COL_QUALITY_RATIO:
        return new Double(linkArray.GetQualityRatio(Application.GetQualityRatio()));
      case COL_OUTBOUND:
        return linkArray.GetOutboundLinks();
      case COL_BACKLINKS:
        // Added plus normal. For example, 3 added and 5 normal give 8.
        return linkArray.GetAdded() + linkArray.GetNormal();
      case COL_ADDED:
        return linkArray.GetAdded();
      case COL_REMOVED:
        return linkArray.GetRemoved();
      case COL_NORMAL:
        return linkArray.GetNormal();
      case COL_NOFOLLOW:
        return linkArray.GetNoFollowLinks();
      case COL_MOZRANK:
        return linkArray.GetReferrerURLInfo().GetMozRank(); 
     }
      return null;   
  }


  /**
   * Returns the model column for the specified VIEW column
   * @param viewColumn int
   * @return int
   */
  public int getModelColumn(int viewColumn)
  {
    // Only visible columns match, so a view column is found by its order.
    for (int i = 0; i < columns.length; i++)
    {
      if (columns[i].isVisible() && columns[i].getOrder() == viewColumn)
      {
        return columns[i].getModelColumn();
      }
    }
    return -1;
  }
  
  /**
   * Returns the view column for the specified MODEL column
   * 
   * @param modelColumn int
   * @return int
   */
  public int getViewColumn(int modelColumn)
  {
    for (int i = 0; i < columns.length; i++)
    {
      if (columns[i].isVisible() && columns[i].getModelColumn() == modelColumn)
      {
        return columns[i].getOrder();
      }
    }
    return -1;
  }

  public int getVisibleColumnCount()
  {
    int count = 0;
    for (int i = 0; i < columns.length; i++)
      if (columns[i].isVisible())
        ++count;
    
    return count;
  }
  
  /**
   * Sorts by ascending order. Orders are small, so the subtraction cannot overflow.
   */
  class ColumnComparator implements Comparator {
    public int compare(Object a, Object b) {
      TableColumnInfo ca = (TableColumnInfo) a;
      TableColumnInfo cb = (TableColumnInfo) b;
      
      return ca.getOrder() - cb.getOrder();
    }
  }
  
  /**
   * Set the order of the visible columns based on the column location. Left most column
   * has order 0 while right most is getVisibleColumnCount() - 1.
   */
  public void sortColumns() {
    // Renumbers visible columns to 0 through n-1 and keeps their relative order. For example,
    // orders 0, 2 and 5 become 0, 1 and 2. Hidden columns keep their old order.
    Vector sortColumns = new Vector();
    for (int i = 0; i < columns.length; i++) {
      if (columns[i].isVisible())
        sortColumns.add (columns[i]);
    }
    Collections.sort (sortColumns, new ColumnComparator());
    int order = 0;
    for (int i = 0; i < sortColumns.size(); i++) {
      ((TableColumnInfo) sortColumns.get(i)).setOrder (order++);
    }
  }
  
  private TableColumnInfo[] createColumns () {

      // Entry 1 is TreeTableModel.class, which marks the column that carries the tree.
      Class[] types = {
        String.class,
        TreeTableModel.class,
        Integer.class,
        Integer.class,
        Double.class,
        Integer.class,
        Integer.class,
        Integer.class,
        Integer.class,
        Integer.class,
        Integer.class,
		    Double.class
      };

      String [] names = {
        Message.Arg (Application.ds(), "index"),
        Message.Arg (Application.ds(), "referrer"),
        Message.Arg (Application.ds(), "pagerank"),
        Message.Arg (Application.ds(), "alexarank"),
        Message.Arg (Application.ds(), "qualityratio"),
        Message.Arg (Application.ds(), "link.outbound"),
        Message.Arg (Application.ds(), "backlinks"),
        Message.Arg (Application.ds(), "added"),
        Message.Arg (Application.ds(), "removed"),
        Message.Arg (Application.ds(), "normal"),
        Message.Arg (Application.ds(), "url.nofollow"),
		    "mozRank"
      };
      
      // The length comes from names, so types needs at least as many entries.
      TableColumnInfo [] cols = new TableColumnInfo [names.length]; 
      
      for (int col = 0; col < cols.length; col++) {
        boolean visible = true;
        // Initially, the view order equals the model index.
        int order = col;
        int modelColumn = col;
        
        // The referrer column starts hidden.
        if (col == 1)
          visible = false;
        
        cols [col] = new TableColumnInfo (names[col], types[col], modelColumn, order, true, visible);  
      }
      
      return cols;
  }
        
  /**
   * Get the name for the column indicated by col.
   *
   * @param col
   *          the column index
   * @return the name of the column as in model.
   */
  public final String getColumnName(int col)
  {
    // col is a view column. A hidden or unmatched column gives null.
    TableColumnInfo column = findColumn (col);
    if (column == null)
      return null;
    
    return column.getName();
  }
    
  /**
   * Get the class for the column indicated by col. The column class is a Java
   * class that derives from Object.
   *
   * @param col
   *          the column index
   * @return the class of the column as in model.
   */
  @Override
  public final Class getColumnClass(int col)  {
    TableColumnInfo column = findColumn (col);
    if (column == null)
      return null;
    
    return column.getColumnClass();
  }

  /**
   * Allows to identify the column corresponding to the current view column
   * index.
   *
   * @return TableColumnInfo
   */
  private TableColumnInfo findColumn(int col) {
    for (int i = 0; i < columns.length; i++) {
      if (columns[i].getOrder() == col && columns[i].isVisible())
        return columns[i];
    }
    return null;
  }
  
  /**
   * Creates a copy of the columns description.
   * @param src TableColumnInfo[]
   * @return TableColumnInfo[]
   */
  private TableColumnInfo[] copyColumns (TableColumnInfo[] src) {
    // Builds new TableColumnInfo objects so that callers and this model do not share entries.
    TableColumnInfo[] columns = new TableColumnInfo [src.length];
    for (int i = 0; i < src.length; i++) {
      TableColumnInfo column = src[i];
      columns[i] = new TableColumnInfo (column.getName(), column.getColumnClass(), column.getModelColumn(), column.getOrder(), column.isVisible(), column.isRemovable());
    }
    return columns;
  }
  
  /**
   * Shows the column selection dialog, where the user can "Remove Column" and "Add Column"
   * @return boolean
   */
  public boolean showColumnSelector() {
    ColumnItem[] selectors = new SelectColumns(AbstractUserInterface.GetFrame(),
                                               Message.Arg(AbstractApplication.ds(), "selectcolumns.title"),
                                               columns).Show();
    // A null result leaves the columns unchanged and returns false.
    if (selectors == null)
      return false;

    // Get values and contents of the removed/added columns
    for (int i = 0; i < columns.length; i++)
      columns[i] = (TableColumnInfo) selectors [i];

    // Rebuilds visibleColumns from the new selection.
    setColumns (columns);
    return true;
  }

  /**
   * Returns a copy of the columns displayed by the table
   *
   * @return TableColumnInfo[]
   */
  public TableColumnInfo[] getColumns() {
    return copyColumns (columns);
  }
  
  public int getColumnCount()
  {
    // Counts visible columns only.
    return visibleColumns.length;
  }

  public void setColumns (TableColumnInfo[] cols)
  {
    // Copies the array, then collects the visible columns in model order, not view order.
    this.columns = copyColumns (cols);
    
    int visibles = 0;
    for (int i = 0; i < columns.length; i++)
      if (columns[i].isVisible())
        visibles ++;
        
    int i = 0;
    visibleColumns = new TableColumnInfo [visibles];
    for (int col = 0; col < columns.length; col++) {
      if (columns [col].isVisible())
        visibleColumns [i++] = columns [col];
    }
    
  }

  class ReferrerURLNode extends DefaultMutableTreeNode
  {
	
    private LinkArray mLinkArray;
	
    public ReferrerURLNode(LinkArray linkArray)
    {
      mLinkArray = linkArray;
    }
	
    public LinkArray GetLinkArray()
    {
      return mLinkArray;
    }
  }

  public class TargetNode extends DefaultMutableTreeNode
  {
    private TargetLinkArray mDomainLinkArray;
	
    public TargetNode(TargetLinkArray domainLinkArray)
    {
      mDomainLinkArray = domainLinkArray;
    }
	
    public TargetLinkArray GetDomainLinkArray()
    {
      return mDomainLinkArray;
    }
  }
}
