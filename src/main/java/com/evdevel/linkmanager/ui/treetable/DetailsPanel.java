/*
 * Shows one selection's link arrays as a tree table, with each array a branch and its links
 * beneath it, and lets the user sort, expand, collapse and open links. The list given to the
 * constructor, SetLinks or LoadLinks is kept in mBulkLinks. SortTree sorts that list in place and
 * then reloads the model. Header clicks reach SortTree through the shared LinkComparator, which is
 * also given to the header renderer. Double-clicking a link opens mDomain joined to its parent
 * array's URL, so SetAditionalInfo must come before any link is opened. The cell renderers colour
 * rows and turn status integers and booleans into localized text.
 */
package com.evdevel.linkmanager.ui.treetable;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.Link;
import com.evdevel.linkmanager.db.LinkArray;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.linkmanager.sort.LinkArrayComparator;
import com.evdevel.linkmanager.sort.LinkComparator;
import com.evdevel.linkmanager.ui.AbstractDetailsPanel;
import com.evdevel.project.AbstractProject;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.treetable.JTreeTable;
import com.evdevel.ui.treetable.TreeTableHeaderRenderer;
import com.evdevel.ui.util.PopupMouseAdapter;
import com.evdevel.util.Message;
import com.evdevel.util.UrlOpener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

@SuppressWarnings("serial")
public class DetailsPanel extends AbstractDetailsPanel {

	private JScrollPane mScroll;

	private JTreeTable mDetailsTable;

	private ArrayList mBulkLinks;

	private LinkDetailsTreeTableModel mModel;

	private LinkComparator mComparator;

	private String mDomain;

	private Project mProject;
	
	private boolean mShowDomain = false;

	/**
	 * The default label font is read once from a fresh JLabel, and its name and size seed the bold
	 * font used for true Boolean cells.
	 */
	private static Font mDefaultFont = new JLabel().getFont();

	private static Font mRedBoldFont = new Font(mDefaultFont.getName(),
			Font.BOLD, mDefaultFont.getSize());

	/**
	 * Status texts are indexed by a link's status integer: 0 added, 1 removed, 2 normal.
	 * kStatusColors uses the same order.
	 */
	private static final String[] kStatus = { Message.Arg(Application.GetResourceBundle(),"added"),
			Message.Arg(Application.GetResourceBundle(),"removed"), Message.Arg(Application.GetResourceBundle(),"normal")};

	private static final String kEmptyText = Message.Arg(Application.GetResourceBundle(),"empty.text");

	private static final Color[] kStatusColors = { Color.BLUE.darker(),
			Color.RED.darker(), Color.GREEN.darker() };

	public DetailsPanel(ArrayList aBulkLinks, AbstractProject aProject,
			boolean aShowDomain) {
		// The project must be a Project, because it is used for the selection index in tree
		// rendering and to show a target domain.
		mProject = (Project) aProject;
		Render(aBulkLinks, aShowDomain);
	}

	private void Render(ArrayList aBulkLinks, boolean aShowDomain) {
		mBulkLinks = aBulkLinks;
		mShowDomain = aShowDomain;

		mComparator = new LinkComparator();

		mModel = new LinkDetailsTreeTableModel(mBulkLinks, mShowDomain);
		mDetailsTable = new JTreeTable(mModel, null);
		mDetailsTable.getTree().setCellRenderer(new CustomCleanTreeCellRenderer());
		mDetailsTable.getTableHeader().setDefaultRenderer(
				new TreeTableHeaderRenderer(mComparator));
		mDetailsTable.addMouseListener(new LinkOpenMouseListener());
		
		// Create the popup menu.
		final JPopupMenu popup = new JPopupMenu();
		// This starting menu is cleared and rebuilt by PopupMenuMouseListener each time it is
		// shown.
		popup.add(new CollapseAllAction());
		popup.addSeparator();
		popup.add(new ExpandAllAction());
		
		mDetailsTable.addMouseListener(new PopupMenuMouseListener(popup));

		mDetailsTable.getTableHeader().addMouseListener(new HeaderClickListener());

		DetailsTableCellRenderer cellRenderer = new DetailsTableCellRenderer();

		// One renderer instance serves the String, Boolean and Integer columns, so it resets its
		// colours on every call.
		mDetailsTable.setDefaultRenderer(String.class, cellRenderer);
		mDetailsTable.setDefaultRenderer(Boolean.class, cellRenderer);
		mDetailsTable.setDefaultRenderer(Integer.class, cellRenderer);

		mScroll = new CustomScrollPane(mDetailsTable);
		add(mScroll, BorderLayout.CENTER);
	}

	public void LoadLinks(ArrayList aBulkLinks) {

		// The rebuild is skipped only when an empty list replaces an empty list. Any other call,
		// even with the same list, builds a new model.
		if (mBulkLinks != null && mBulkLinks.size() == 0 && aBulkLinks != null
				&& aBulkLinks.size() == 0)
			return;

		mBulkLinks = aBulkLinks;
		try {
			// A fresh model is built for each load. A failure is logged at INFO level, and the
			// method still goes on to expand and repaint.
			mDetailsTable.setModel(new LinkDetailsTreeTableModel(aBulkLinks, mShowDomain));
		} catch (Exception e) {
			Application.Log(Level.INFO, "Wrong table column count", e);
		}
		
		mDetailsTable.expandAllNodes(1000);
		mDetailsTable.repaint();
	}

	/**
	 * Stores the domain that is placed in front of link-array URLs when a link is double-clicked.
	 * The value must be a String or null.
	 */
	public void SetAditionalInfo(Object aDomain) {
		mDomain = (String) aDomain;
	}

	public JTable GetDetailTable() {
		return mDetailsTable;
	}
	
	/**
	 * Sorts the list held in mBulkLinks in place and reloads it. Column 0 is never sorted. For
	 * columns 1 and 2 the link arrays themselves are reordered first. For every column the links
	 * inside each array are then sorted with mComparator, so those two columns reload the model
	 * twice.
	 */
	private void SortTree(int aColumn) {
		
		if (aColumn == 0)
			return;

		mComparator.setSortColumn(aColumn);

		if (aColumn <= 2 && mBulkLinks != null) {
			LinkArrayComparator aComparator = new LinkArrayComparator();
			if (aColumn == 1)
				aComparator.setOrderBy(1);
			else
				aComparator.setOrderBy(12);
			// The array order follows the direction already held by mComparator, so the arrays and
			// their links sort the same way.
			aComparator.setAscending(mComparator.isAscending());
			Collections.sort(mBulkLinks, aComparator);
			LoadLinks(mBulkLinks);
		}

		// With no list, only the comparator's column has changed.
		if (mBulkLinks == null)
			return;

		LinkArray aLinkArray;
		for (int i = 0; i < mBulkLinks.size(); i++) {
			aLinkArray = (LinkArray) mBulkLinks.get(i);
			Collections.sort(aLinkArray.GetLinks(), mComparator);
		}

		LoadLinks(mBulkLinks);
	}

	public void SetLinks(ArrayList aLinkArrays) {
		LoadLinks(aLinkArrays);
		
		// The direction is inverted before re-sorting by the last column. If that column is 0,
		// SortTree returns at once and the new links stay in the given order.
		mComparator.setAscending(!mComparator.isAscending());
		SortTree(mComparator.getSortColumn());
	}

	private class PopupMenuMouseListener extends PopupMouseAdapter {
		
		private JPopupMenu popup;
		private CollapseAllAction collapseAllAction;
		private ExpandAllAction expandAllAction;
		private ContactDetailsNavigator contactDetailsNavigator;
		
		public PopupMenuMouseListener(JPopupMenu popup) {
			this.popup = popup;
		}
		
		@Override
		public void showPopup(MouseEvent e) {
				if (e.isPopupTrigger()) {
					TreePath path = mDetailsTable.getTree().getSelectionPath();
					
					// This stays null unless the selection is a LinkArray one level below the
					// root, a path of two nodes (root and array). Only then is the contact-details
					// item offered.
					LinkArray selectedLinkArray = null;
					// only for a link array directly under the root
					if (path !=null && path.getPathCount() == 2) {
				    	Object lastSelectedPathComponent = path.getLastPathComponent();
				    	if (lastSelectedPathComponent != null && lastSelectedPathComponent instanceof LinkArray) {
				    		selectedLinkArray = (LinkArray)lastSelectedPathComponent;
				    	}
					}
					updatePopupItems(selectedLinkArray);
					this.popup.show(e.getComponent(), e.getX(), e.getY());
			    }
		}
		
		private void updatePopupItems(LinkArray aLinkArray) {
			// The menu is rebuilt on each show. The three actions are created once and reused, and
			// the navigator always receives the current array, null included.
			popup.removeAll(); // clear all items
			
			if (collapseAllAction ==  null) collapseAllAction = new CollapseAllAction();
			popup.add(collapseAllAction);
			popup.addSeparator();
			if (expandAllAction ==  null) expandAllAction = new ExpandAllAction();
			popup.add(expandAllAction);
			
			if (contactDetailsNavigator == null) contactDetailsNavigator = new ContactDetailsNavigator();
			contactDetailsNavigator.SetLinkArray(aLinkArray);
			if (aLinkArray != null)
					popup.add(contactDetailsNavigator);
		}
		
	}
	
	class ContactDetailsNavigator extends AbstractAction {
		LinkArray mLinkArray;
		
		ContactDetailsNavigator() {
			super(Application.GetResourceBundle().getString("view.contact.details"), 
					new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/show-contact16.png")));
		}
		
		private void SetLinkArray(LinkArray aLinkArray) {
			mLinkArray = aLinkArray;
		}
		
		/**
		 * Does nothing when the popup was shown without a top-level link array. Otherwise it asks
		 * the project to show that array's domain.
		 */
		public void actionPerformed(ActionEvent e) {
			if (mLinkArray == null) 
				return;
			
			mProject.showTargetDomain(mLinkArray.GetDomain());
		}
	}

	private class ExpandAllAction extends AbstractAction {
		public ExpandAllAction() {
			 super();
			 putValue(AbstractAction.NAME, Message.Arg(Application.GetResourceBundle(),"expand.all"));
		}
		
		public void actionPerformed(ActionEvent e) {
			if (mDetailsTable == null)
				return;
			mDetailsTable.expandAllNodes();
		}
	}
	
	private class CollapseAllAction extends AbstractAction {
		public CollapseAllAction() {
			 super();
			 putValue(AbstractAction.NAME, Message.Arg(Application.GetResourceBundle(),"collapse.all"));
		}
		
		public void actionPerformed(ActionEvent e) {
			if (mDetailsTable == null)
				return;
			mDetailsTable.CollapseAllNodes();
		}
	}
	
	class LinkOpenMouseListener extends MouseAdapter {

		public void mouseClicked(MouseEvent e) {
			// Only double clicks open anything, and only on a link row whose parent is the
			// LinkArray that supplies the URL path.
			if (e.getClickCount() < 2)
				return;

			JTreeTable treetable = (JTreeTable) e.getSource();
			TreePath tp = treetable.getTree().getSelectionPath();
			if (tp == null)
				return;
			
			Object lastSelectedPathComponentinDoubleClick = tp
					.getLastPathComponent();
			if (lastSelectedPathComponentinDoubleClick == null) 
				return;
			
			Object parentPathComponent = null; 
			// Nothing is opened for a link array row itself.
			if (lastSelectedPathComponentinDoubleClick instanceof LinkArray) 
				return;
				
			tp = tp.getParentPath();
			if (tp == null)
				return;
			parentPathComponent = tp.getLastPathComponent();
			if (parentPathComponent == null)
				return;

			LinkArray aLinkArray = (LinkArray) parentPathComponent;
			
			String anURL = mDomain + "/" + aLinkArray.GetURL();
						
			UrlOpener urlOpener = new UrlOpener(Application.GetResourceBundle());
			urlOpener.openUrl("http://" + anURL);
		}
	}

	class CustomCleanTreeCellRenderer extends DefaultTreeCellRenderer {

		public Component getTreeCellRendererComponent(JTree aTree, Object aValue,
                boolean aSelected, boolean expanded, boolean leaf,
                int aRow, boolean hasFocus) {
					
			Component c = super.getTreeCellRendererComponent(aTree, aValue, aSelected,
	                expanded, leaf, aRow, hasFocus);
			
			// When the project has no selection (-1), the default text and icon are kept.
			if (mProject.getSelectionIndex() == -1)
				return c;
			if (aValue instanceof Link) {
				String linkText = ((Link)aValue).GetLinkText();
				if (linkText == null || linkText.trim().length()==0)
					setText(kEmptyText);
				else 
					setText(linkText);
				if (!aSelected)
					setForeground(Color.BLACK);
			}
			if (aValue instanceof LinkArray) {
				LinkArray aLinkArray = (LinkArray) aValue;
				
				if (!mShowDomain) {
					String aURL = aLinkArray.GetURL();
					// An empty URL or "/" is shown as the localized index-page label, with a
					// leading space.
					if (aURL.length() == 0 || aURL.equals("/"))
						super.setText(" " + Message.Arg(Application.GetResourceBundle(),"index.page")); 
					else
						super.setText(aURL);
				}
				else
					super.setText(aLinkArray.GetDisplayString());
			
				if (!aSelected)
					setForeground(aLinkArray.GetForegroundColor());
			}
			
			// Branches in URL mode get a leading slash, so URL "blog" shows as "/blog". The
			// index-page label gets the slash too.
			if (leaf == false && mShowDomain == false)
				setText("/" + getText());
			
			// Unselected rows take a row-dependent background from ReportRenderer, which is also
			// used for the table cells.
			if (!aSelected)
				setBackgroundNonSelectionColor(ReportRenderer.getRowColor(aRow, Color.WHITE));
			
			setIcon(null);
			return c;
		}
	}
	
	class HeaderClickListener extends MouseAdapter {

		public void mouseClicked(MouseEvent e) {
			JTableHeader header = (JTableHeader) e.getSource();
			// The view index is mapped to the model index so that a dragged column still sorts by
			// its own data.
			int columnIndex = header.columnAtPoint(e.getPoint());
			
			// convert view column index to model column index
			columnIndex = mDetailsTable.convertColumnIndexToModel(columnIndex);
			
			SortTree(columnIndex);
			// The header is redrawn because its renderer was given mComparator, whose column has
			// just changed.
			header.repaint();
		}
	}

	class DetailsTableCellRenderer extends DefaultTableCellRenderer {

		public Component getTableCellRendererComponent(JTable aTable, Object value,
				boolean isSelected, boolean hasFocus, int aRow, int aColumn) {

			// The foreground is reset to a text field's default first, because this single
			// renderer may have turned the previous cell red or a status colour.
			super.setForeground((new JTextField()).getForeground());

			if (!isSelected)
				setBackground(ReportRenderer.getRowBackground(aRow, aTable));

			Component c = super.getTableCellRendererComponent(aTable, value,
					isSelected, hasFocus, aRow, aColumn);

			if (value instanceof String)
				setText(value.toString());

			// Alignment by column is 0 right, 1 left, 2 left with a leading space, and every later
			// column centred. Status Integers are centred again below.
			if (aColumn == 2) {
				setHorizontalAlignment(SwingConstants.LEFT);
				if (value != null)
					setText(" " + value.toString());
			} else if (aColumn > 1)
				setHorizontalAlignment(SwingConstants.CENTER);
			else if (aColumn == 0)
				setHorizontalAlignment(SwingConstants.RIGHT);
			else
				setHorizontalAlignment(SwingConstants.LEFT);

			// True shows the localized yes in red bold. False shows no in the default colours.
			if (value instanceof Boolean) {
				if ((Boolean) value) {
					setText(Message.Arg(Application.GetResourceBundle(),"yes"));
					super.setForeground(Color.RED);
					super.setFont(mRedBoldFont);
				} else {
					setText(Message.Arg(Application.GetResourceBundle(),"no"));
				}
			}

			// Any Integer here is taken as a status and must be 0, 1 or 2 to index kStatus and
			// kStatusColors. Selected rows keep the selection foreground.
			if (value != null && value instanceof Integer) {
				Integer status = (Integer) value;
				setText(kStatus[status.intValue()]);
				if (!isSelected)
					super.setForeground(kStatusColors[status.intValue()]);
				setHorizontalAlignment(SwingConstants.CENTER);
			}

			return c;
		}
	}

}
