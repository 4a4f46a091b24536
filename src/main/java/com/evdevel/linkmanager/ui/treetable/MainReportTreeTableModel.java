/*
 * Supplies a two-level tree table: referrer domains under a root, and under each domain the link
 * arrays of its referring pages, with twelve columns the user can hide and reorder. The tree
 * structure is answered straight from domainArrays. The root's children are the DomainLinkArray
 * entries, and each domain's children are its LinkArrays, which are the leaves. Each column is a
 * TableColumnInfo with a fixed id, a display position and a selected flag. getValueAt maps the
 * displayed position to an id with toColumnId, then switches on that id for domain or page rows.
 * setColumns copies the records and rebuilds visibleColumns, which gives the column count.
 */
package com.evdevel.linkmanager.ui.treetable;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.DomainLinkArray;
import com.evdevel.linkmanager.db.LinkArray;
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

public class MainReportTreeTableModel extends AbstractTreeTableModel {

	public final static Integer ZERO = 0;

	private ArrayList domainArrays;

	/**
	 * These are fixed column ids. createDefaultColumns also gives each column this id as its first
	 * display position.
	 */
	private final static int COLUMN_INDEX = 0;

	private final static int COLUMN_REFERRER = 1;

	private final static int COLUMN_PAGERANK = 2;

	private final static int COLUMN_ALEXA_RANK = 3;

	private final static int COLUMN_QUALITY_RATIO = 4;

	private final static int COLUMN_OUTBOUND_LINKS = 5;

	private final static int COLUMN_BACKLINKS = 6;

	private final static int COLUMN_ADDED = 7;

	private final static int COLUMN_REMOVED = 8;

	private final static int COLUMN_NORMAL = 9;

	private final static int COLUMN_NOFOLLOW = 10;

	private final static int COLUMN_MOZRANK = 11;

	/**
	 * This is built by the initializer before the constructor runs. The constructor's setColumns
	 * call then replaces it with a copy.
	 */
	private TableColumnInfo[] columns = createDefaultColumns();

	private TableColumnInfo[] visibleColumns;

	public static final String COLUMN_SELECTED_KEY = "Backlinks.ColumnIsSelected";

	public static final String COLUMN_UI_INDEX_KEY = "Backlinks.ColumnUIIndex";

	public MainReportTreeTableModel(ArrayList domainArrays) {
		// There is no root yet; buildTree sets it.
		super(null);
		setColumns(columns);

		this.domainArrays = domainArrays;

		buildTree();
	}

	/**
	 * Swaps the list that getChild and getChildCount read but does not call buildTree, so the
	 * domain numbers and link-array settings keep their last values.
	 */
	public void setDomainArrays(ArrayList domainArrays) {
		this.domainArrays = domainArrays;
	}

	public int getChildCount(Object node) {
		if (node instanceof DomainLinkArray) {
			DomainLinkArray domainLinkArray = (DomainLinkArray) node;
			return domainLinkArray.GetLinkArrays().size();
		}
		// Any DefaultMutableTreeNode, which is how the root is recognised, answers with the domain
		// list. Link arrays fall through to 0.
		if (node instanceof DefaultMutableTreeNode) {
			return domainArrays.size();
		}
		return 0;
	}

	public Object getChild(Object node, int index) {
		if (node instanceof DomainLinkArray) {
			DomainLinkArray domainLinkArray = (DomainLinkArray) node;
			return domainLinkArray.GetLinkArrays().get(index);
		}
		if (node instanceof DefaultMutableTreeNode) {
			return domainArrays.get(index);
		}
		return null;
	}

	/*
	 * Link arrays are the leaves; domains and the root are branches.
	 */
	public boolean isLeaf(Object node) {
		if (node instanceof LinkArray)
			return true;
		return false;
	}

	public void buildTree() {

		LinkArray linkArray;
		DomainLinkArray domainArray;
		// Each call replaces the old root with a fresh one.
		root = new DefaultMutableTreeNode();

		// Locks the list itself while numbering, so other code that locks the same list cannot
		// change it mid-loop.
		synchronized (domainArrays) {
			for (int i = 0; i < domainArrays.size(); i++) {
				domainArray = (DomainLinkArray) domainArrays.get(i);
				// Domains are numbered from 1 in list order, so the third domain shows index 3.
				domainArray.SetUIIndex(i+1);
				
				ReferrerDomainNode referrerDomainNode = new ReferrerDomainNode(domainArray);

				ArrayList linkArrays = domainArray.GetLinkArrays();

				for (int j = 0; j < linkArrays.size(); j++) {
					linkArray = (LinkArray) linkArrays.get(j);
					linkArray.SetDomain(false);
					// -1 marks a link array as unnumbered, and its index cell then stays empty.
					linkArray.SetUIIndex(-1);

					// These nodes are built here, but getChild and getChildCount read the arrays
					// directly.
					referrerDomainNode.add(new ReferrerURLNode(linkArray));

				}
			}
		}
	}

	private Object getDomainColumnValue(DomainLinkArray aDomainArray, int aColumn) {
		
		switch (aColumn) {
		case COLUMN_INDEX:
			return aDomainArray.GetUIIndex();
		case COLUMN_REFERRER:
			return aDomainArray.GetDomain();
		case COLUMN_PAGERANK:
			// The page-rank cell receives the whole array object, not a number.
			return aDomainArray;
		case COLUMN_ALEXA_RANK:
			return aDomainArray.GetAlexaRank();
		case COLUMN_QUALITY_RATIO:
			// The ratio is computed with the application-wide quality setting.
			return new Double(aDomainArray.GetQualityRatio(Application.GetQualityRatio()));
		case COLUMN_OUTBOUND_LINKS:
			return aDomainArray.GetTotalOutboundLinksCount();		
		case COLUMN_BACKLINKS:
			return aDomainArray.GetTotalLinksCount();
		case COLUMN_ADDED:
			return aDomainArray.GetAdded();
		case COLUMN_REMOVED:
			return aDomainArray.GetRemoved();
		case COLUMN_NORMAL:
			return aDomainArray.GetNormal();
		case COLUMN_NOFOLLOW:
			return aDomainArray.GetNoFollow();
		case COLUMN_MOZRANK:
			return aDomainArray.GetReferrerDomain().GetRankInfo().GetMozRank();
		}
		return null;
	}

	private Object getLinkColumnValue(LinkArray aLinkArray, int aColumn) {
		
		switch (aColumn) {
		case COLUMN_INDEX:
			// Page rows return the index as a String, while domain rows return the raw index
			// value.
			return aLinkArray.GetUIIndex() == -1 ? null : aLinkArray.GetUIIndex() + "";
		case COLUMN_REFERRER:
			return aLinkArray.GetURL();
		case COLUMN_PAGERANK:
			return aLinkArray;
		case COLUMN_ALEXA_RANK:
			return aLinkArray.GetAlexaRank();
		case COLUMN_QUALITY_RATIO:
			return new Double(aLinkArray.GetQualityRatio(Application.GetQualityRatio()));
		case COLUMN_OUTBOUND_LINKS:
			return aLinkArray.GetOutboundLinks();
		case COLUMN_BACKLINKS:
			// A page's backlink count is added plus normal, with removed links left out. For
			// example, 3 added, 5 normal and 2 removed give 8.
			return aLinkArray.GetAdded() + aLinkArray.GetNormal();
		case COLUMN_ADDED:
			return aLinkArray.GetAdded();
		case COLUMN_REMOVED:
			return aLinkArray.GetRemoved();
		case COLUMN_NORMAL:
			return aLinkArray.GetNormal();
		case COLUMN_NOFOLLOW:
			return aLinkArray.GetNoFollowLinks();
		case COLUMN_MOZRANK:
			return aLinkArray.GetReferrerURLInfo().GetMozRank();
		}
		return null;
	}

	public Object getValueAt(Object node, int column) {
		
		// The display position is converted to a column id first. A position with no selected
		// column gives -1, which matches no case and yields null.
		int aColumn = toColumnId(column);
		
		if (node instanceof DomainLinkArray) {
			DomainLinkArray aDomainArray = (DomainLinkArray) node;
			return getDomainColumnValue(aDomainArray, aColumn);
		}
		
		if (node instanceof LinkArray) {
			LinkArray aLinkArray = (LinkArray) node;
			return getLinkColumnValue(aLinkArray, aColumn);
		}
		return null;
	}

	/**
	 * Only selected columns are matched. Example: with column 3 hidden and positions renumbered,
	 * display position 3 belongs to id 4, so toColumnId(3) returns 4.
	 */
	public int toColumnId(int uiIndex) {
		for (int i = 0; i < columns.length; i++) {
			if (columns[i].isSelected() && columns[i].getPosition() == uiIndex)
				return columns[i].getId();
		}
		return -1;
	}

	/**
	 * This is the reverse of toColumnId: it maps a column id to its display position.
	 */
	public int toUIIndex(int aColumnID) {
		for (int i = 0; i < columns.length; i++) {
			if (columns[i].isSelected() && columns[i].getId() == aColumnID)
				return columns[i].getPosition();
		}
		return -1;
	}

	public int getSelectedColumnCount() {
		int count = 0;
		for (int i = 0; i < columns.length; i++) {
			if (columns[i].isSelected())
				count++;
		}
		return count;
	}

	/**
	 * Gives the selected columns consecutive positions from 0, in their current position order;
	 * for example, positions 0, 1, 4, 7 become 0, 1, 2, 3. Unselected columns keep their old
	 * positions, which the position lookups ignore.
	 */
	public void renumberColumns() {
		Vector sorted = new Vector();
		for (int i = 0; i < columns.length; i++) {
			if (columns[i].isSelected())
				sorted.add(columns[i]);
		}
		Collections.sort(sorted, new ColumnOrderComparator());
		int columnPos = 0;
		for (int i = 0; i < sorted.size(); i++) {
			TableColumnInfo column = (TableColumnInfo) sorted.get(i);
			column.setPosition(columnPos++);
		}
	}

	/**
	 * The classes and labels arrays are parallel, with one entry per column id. Each column starts
	 * selected with its position equal to its id. Only column 1, the tree column typed
	 * TreeTableModel, cannot be moved.
	 */
	private TableColumnInfo[] createDefaultColumns() {
		Class[] classes = new Class[] { String.class, 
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
				                        Double.class };

		String[] labels = new String[] { Message.Arg(Application.GetResourceBundle(),"index"), 
				                         Message.Arg(Application.GetResourceBundle(),"referrer"),
				                         Message.Arg(Application.GetResourceBundle(),"pagerank"), 
				                         Message.Arg(Application.GetResourceBundle(),"alexarank"),
				                         Message.Arg(Application.GetResourceBundle(),"qualityratio"),
				                         Message.Arg(Application.GetResourceBundle(),"link.outbound"),
				                         Message.Arg(Application.GetResourceBundle(),"backlinks"),
				                         Message.Arg(Application.GetResourceBundle(),"added"), 
				                         Message.Arg(Application.GetResourceBundle(),"removed"),
				                         Message.Arg(Application.GetResourceBundle(),"normal"),
				                         Message.Arg(Application.GetResourceBundle(),"url.nofollow"),
										 "mozRank"};

		TableColumnInfo[] tCi = new TableColumnInfo[labels.length]; 
		for (int i = 0; i < tCi.length; i++) {
			boolean movable = true;
			if (i == 1)
				movable = false;
			tCi[i] = new TableColumnInfo(labels[i], classes[i], i, i, true, movable);
		}
		return tCi;
	}

	/*
	 * Orders columns by their position.
	 */
	class ColumnOrderComparator implements Comparator {

		public int compare(Object o1, Object o2) {
			TableColumnInfo c1 = (TableColumnInfo) o1;
			TableColumnInfo c2 = (TableColumnInfo) o2;

			// The difference of the positions gives ascending position order.
			return c1.getPosition() - c2.getPosition();
		}
	}

	/**
	 * Takes a display position, not an id, because getSelectedColumnById matches on position among
	 * the selected columns.
	 */
	public final String getColumnName(int column) {
		TableColumnInfo tCi = getSelectedColumnById(column);
		if (tCi != null)
			return tCi.getLabel();
		return null;
	}

	public final Class getColumnClass(int column) {
		TableColumnInfo tCi = getSelectedColumnById(column);
		if (tCi != null)
			return tCi.getType();
		return null;
	}

	private TableColumnInfo getSelectedColumnById(int id) {
		for (int i = 0; i < columns.length; i++) {
			if (columns[i].getPosition() == id && columns[i].isSelected())
				return columns[i];
		}
		// When no selected column has that position, every column is printed to standard output
		// before null is returned.
		for (int j = 0; j < columns.length; j++) {
			System.out.println("Sel " + j + "=" + columns[j]);
		}
		return null;
	}

	private TableColumnInfo[] copyColumns(TableColumnInfo[] source) {
		TableColumnInfo[] copy = new TableColumnInfo[source.length];
		for (int i = 0; i < source.length; i++) {
			TableColumnInfo info = source[i];
			copy[i] = new TableColumnInfo(info.getLabel(), info.getType(), info.getId(), info
					.getPosition(), info.isSelected(), info.isMovable());
		}
		return copy;
	}

	/**
	 * Opens the column chooser on the current columns. A null result from Show means nothing
	 * changes and false is returned. Otherwise the returned items, which must be TableColumnInfo
	 * and at least as many as columns, overwrite each slot before setColumns copies them and
	 * rebuilds the visible set. Positions are not renumbered here.
	 */
	public boolean selectColumns() {
		SelectColumns selectColumns = new SelectColumns(AbstractUserInterface
				.GetFrame(), Message.Arg(AbstractApplication.GetResourceBundle(),
				"selectcolumns.title"), columns);
		ColumnItem[] selectedColumns = selectColumns.Show();
		if (selectedColumns == null)
			return false;

		for (int i = 0; i < columns.length; i++) {
			columns[i] = (TableColumnInfo) selectedColumns[i];
		}
		setColumns(columns);
		return true;
	}

	public TableColumnInfo[] getColumnsCopy() {
		return copyColumns(columns);
	}

	/**
	 * Counts the columns that were selected as of the last setColumns call.
	 */
	public int getColumnCount() {
		return visibleColumns.length;
	}

	/**
	 * The model keeps its own copies of the records, so later changes to the caller's array or
	 * objects do not reach it. visibleColumns follows array order, which is id order in the
	 * defaults, not display position.
	 */
	public void setColumns(TableColumnInfo[] columns) {
		this.columns = copyColumns(columns);
		int numColums = 0;
		for (int i = 0; i < this.columns.length; i++) {
			if (this.columns[i].isSelected())
				numColums++;
		}
		int col = 0;
		visibleColumns = new TableColumnInfo[numColums];
		for (int i = 0; i < this.columns.length; i++) {
			if (this.columns[i].isSelected()) {
				visibleColumns[col++] = this.columns[i];
			}
		}
	}

	/**
	 * A tree node that wraps one link array. buildTree places these under ReferrerDomainNode
	 * objects.
	 */
	class ReferrerURLNode extends DefaultMutableTreeNode {

		private LinkArray mLinkArray;

		public ReferrerURLNode(LinkArray aLinkArray) {
			mLinkArray = aLinkArray;
		}

		public LinkArray GetLinkArray() {
			return mLinkArray;
		}
	}

	public class ReferrerDomainNode extends DefaultMutableTreeNode {

		private DomainLinkArray mDomainLinkArray;

		public ReferrerDomainNode(DomainLinkArray aDomainLinkArray) {
			mDomainLinkArray = aDomainLinkArray;
		}

		public DomainLinkArray GetDomainLinkArray() {
			return mDomainLinkArray;
		}
	}
	
}
