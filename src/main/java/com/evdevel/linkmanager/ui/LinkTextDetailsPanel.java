/*
 * Shows a list of LinkTextURL entries as a tree table, with each entry as a top-level node and its
 * Link objects as children. The constructor builds the model, the tree and cell renderers, the
 * header renderer and the mouse listeners, then places the table in a scroll pane. A header click
 * goes through SortTree, which maps the model column to a sort key, sorts the entry list and each
 * entry's link list in place, and rebuilds the model through LoadLinks. mComparator is shared
 * state: the header renderer is given it, SortTree sets its column, and SetLinks flips its
 * direction before re-sorting. A popup menu offers collapse, expand and a navigator for a selected
 * entry, and a double-click opens the entry's page in a browser.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.sort.ColumnDescriptor;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.Link;
import com.evdevel.linkmanager.db.LinkTextURL;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.linkmanager.sort.LinkTextUrlComparator;
import com.evdevel.project.AbstractProject;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.treetable.JTreeTable;
import com.evdevel.ui.treetable.TreeTableHeaderRenderer;
import com.evdevel.ui.util.PopupMouseAdapter;
import com.evdevel.util.Message;
import com.evdevel.util.SystemInfo;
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
import javax.swing.Action;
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

/**
 * The class inherits the AbstractDetailsPanel to represent Link Text Details in a tree table
 */
public class LinkTextDetailsPanel extends AbstractDetailsPanel {
    private JScrollPane mScroll;
    private JTreeTable mDetailsTable;
    /**
     * List of LinkTextURL objects, stored by reference, so SortTree reorders the caller's list in
     * place.
     */
    private ArrayList mBulkLinks;
    private LinkTreeTableModel mModel;
    /**
     * Holds the current sort column and direction and orders the Link children; the header
     * renderer receives the same instance.
     */
    private LinkColumnComparator mComparator;
    private Project mProject;

    /**
     * Fonts are computed once from a label's default font; the bold variant marks true boolean
     * cells.
     */
    private static Font mDefaultFont = new JLabel().getFont();
    private static Font mRedBoldFont = new Font(mDefaultFont.getName(),
                                                Font.BOLD,
                                                mDefaultFont.getSize());

    /**
     * Text shown for entry nodes whose built address is blank.
     */
    private static final String kEmptyText = Message.Arg(Application.getBundle(),
                                                                      "empty.text");
    /**
     * Construct the UI
     *
     * @param links the Bulk Links pared to the pane
     * @param project a reference to the Project
     */
    public LinkTextDetailsPanel(ArrayList links, AbstractProject project) {
        this.mBulkLinks = links;

        // The project must be a Project, because the navigator and the tree renderer call
        // Project-only methods.
        mProject = (Project)project;

        mComparator = new LinkColumnComparator();

        mModel = new LinkTreeTableModel(mBulkLinks);
        mDetailsTable = new JTreeTable(mModel, null);
        mDetailsTable.getTree().setCellRenderer(new CustomCleanTreeCellRenderer());

        mDetailsTable.getTableHeader().setDefaultRenderer(
                new TreeTableHeaderRenderer(mComparator));

        // Two separate mouse listeners watch the table: one for double-clicks and one for popup
        // triggers.
        mDetailsTable.addMouseListener(new LinkDoubleClickListener());

        // The menu starts empty and is refilled by TablePopupListener each time it is shown.
        JPopupMenu popUpMenu = new JPopupMenu();
        mDetailsTable.addMouseListener(new TablePopupListener(popUpMenu));

        mDetailsTable.getTableHeader().addMouseListener(new HeaderSortListener());


        // A single renderer instance serves every column class, so all cells follow the same
        // alignment and striping rules.
        DetailsTableCellRenderer cellRenderer = new DetailsTableCellRenderer();

        mDetailsTable.setDefaultRenderer(String.class, cellRenderer);
        mDetailsTable.setDefaultRenderer(Boolean.class, cellRenderer);
        mDetailsTable.setDefaultRenderer(Integer.class, cellRenderer);
        mDetailsTable.setDefaultRenderer(JTree.class, cellRenderer);
        mDetailsTable.setDefaultRenderer(Object.class, cellRenderer);

        mScroll = new CustomScrollPane(mDetailsTable);

        add(mScroll, BorderLayout.CENTER);
    }

    /**
     * Load Bulk Links to the Details Panel
     *
     * @param links the links to show
     */
    public void LoadLinks(ArrayList links) {
        // nothing to do when both the old and the new list are empty
        if (mBulkLinks != null && mBulkLinks.size() == 0 &&
            links != null && links.size() == 0) {
            // Skips rebuilding when both the old and the new list are empty; a null old list never
            // takes this shortcut.
            return;
        }

        mBulkLinks = links;

        try {
            // The model is always replaced rather than updated, so a fresh model reflects any
            // reordering done by SortTree.
            mDetailsTable.setModel(new LinkTreeTableModel(mBulkLinks));
        } catch (Exception exception) {
            // A failure is only logged, and the method still expands and repaints whatever model
            // the table holds.
            Application.log(Level.INFO,
                                          "Wrong table column count",
                                          exception);
        }

        mDetailsTable.expandAllNodes(1000);
        mDetailsTable.repaint();
    }


    public void SetAditionalInfo(Object in) {

    }

    /**
     * Exposes the tree table through its JTable type.
     */
    public JTable GetDetailTable() {
        return mDetailsTable;
    }

    private void SortTree(int column) {
        // The column is recorded before the null check, so the comparator state follows the click
        // even when there is nothing to sort.
        mComparator.setSortColumn(column);

        if (mBulkLinks == null) {
            return;
        }

        LinkTextUrlComparator comparatorBulkURL = new LinkTextUrlComparator();
        // Stays -1 for any column outside 0 to 4, and that value is passed on as the key.
        int urlDescriptorColumn = -1;

        // map the table column to the sort key of the URL comparator
        switch (column) {
            // Example: a click on column 1 sorts the entries by key 4, and a click on column 4
            // sorts them by key 3; columns 0, 2 and 3 all use key 0.
            case 0:
                urlDescriptorColumn = 0;
                break;
            case 1:
                urlDescriptorColumn = 4;
                break;
            case 2:
            case 3:
                urlDescriptorColumn = 0;
                break;
            case 4:
                urlDescriptorColumn = 3;
                break;
            default:
                break;
        }

        comparatorBulkURL.setKeyColumn(urlDescriptorColumn);
        // The entry order uses the same direction as the child order.
        comparatorBulkURL.setAscending(mComparator.isAscending());
        Collections.sort(mBulkLinks, comparatorBulkURL);

        // Children are sorted within each entry. For columns 0 and 1, LinkColumnComparator returns
        // 0, and because Collections.sort is stable, the child order stays as it was.
        for (int i = 0; i < mBulkLinks.size(); i++) {

            // sort direct links
            LinkTextURL bulkURL = (LinkTextURL)mBulkLinks.get(i);

            // get URL links
            ArrayList linkArr = bulkURL.GetLinks();

            // do the sort
            Collections.sort(linkArr, mComparator);
        }

        // Rebuilds the model from the list that was just sorted.
        LoadLinks(mBulkLinks);
    }

    public void SetLinks(ArrayList links) {
        this.LoadLinks(links);
        // The direction is inverted before SortTree runs with the column already stored in the
        // comparator.
        mComparator.setAscending(!mComparator.isAscending());
        SortTree(mComparator.getSortColumn());
    }

    class LinkColumnComparator
            extends ColumnDescriptor {
        private final int imageLinkColumn = 2;
        private final int noFollowColumn = 3;
        private final int linkIndexColumn = 4;

        /**
         * Compares two Link children. Only columns 2, 3 and 4 give a non-zero result, and the sign
         * is flipped for descending order.
         */
        @Override
        protected int compareByColumn(Object entry, Object other, int key,
                                    boolean ascending) {

            Link linkEntry1 = (Link)entry;
            Link linkEntry2 = (Link)other;

            int result = 0;

            switch (key) {
                // A true flag counts as greater. Example: an image link against a non-image link
                // gives 1, so with ascending order the image link comes after it.
                case imageLinkColumn:
                    result = (linkEntry1.IsImageLink() ==
                            linkEntry2.IsImageLink()) ?
                            0 : (linkEntry1.IsImageLink() ? 1 : -1);
                    break;
                case noFollowColumn:
                    result = (linkEntry1.GetNoFollow() ==
                            linkEntry2.GetNoFollow()) ?
                            0 : (linkEntry1.GetNoFollow() ? 1 : -1);
                    break;
                // The operands are reversed. Example: indexes 3 and 7 give 4, so with the
                // ascending flag set the entry with the higher index comes first.
                case linkIndexColumn:
                    result = linkEntry2.GetLinkIndexInPage() - linkEntry1.
                             GetLinkIndexInPage();
                    break;
                default:
                    break;
            }
            return result * (ascending ? 1 : -1);
        }

    }

    private class TablePopupListener extends PopupMouseAdapter {

        JPopupMenu menu;
        private ExpandAllAction expandAction;
        private CollapseAllAction collapseAction;
        private ContactDetailsNavigator navigator;

        public TablePopupListener(JPopupMenu pm) {
            menu = pm;
        }

        @Override
        public void handlePopup(MouseEvent e) {
            // Only platform popup triggers open the menu; other presses and releases pass through.
            if (e.isPopupTrigger()) {
                LinkTextURL url = null;
                // The menu follows the tree's current selection, not the row under the cursor.
                TreePath selectedPath = mDetailsTable.getTree().getSelectionPath();

                // if the user selected an ReferringURLInfo
                if (selectedPath != null && selectedPath.getPathCount() == 2) {

                    Object o = selectedPath.getLastPathComponent();

                    // make sure that the cursor is over the first (domain) of referringURLInfo
                    // and not over any link
                    if (o != null && o instanceof LinkTextURL) {
                        url = (LinkTextURL)o;
                    }
                }

                populateMenu(url);
                menu.show(e.getComponent(), e.getX(), e.getY());
            }
        }

        private void populateMenu(LinkTextURL url) {

            // The menu is rebuilt on every popup so that the navigator item appears only when an
            // entry is selected.
            menu.removeAll();

            // Each action is created once and then reused across popups.
            if (collapseAction == null) {
                collapseAction = new CollapseAllAction();
            }
            menu.add(collapseAction);
            menu.addSeparator();

            if (expandAction == null) {
                expandAction = new ExpandAllAction();
            }
            menu.add(expandAction);

            if (navigator == null) {
                navigator = new ContactDetailsNavigator();
            }
            // The navigator's target is overwritten every time, including with null, so it never
            // keeps an earlier selection.
            navigator.SetLinkTextURL(url);

            // the navigator is only offered for a selected URL node
            if (url != null) {
                menu.add(navigator);
            }
        }
    }

    class ContactDetailsNavigator extends AbstractAction {

        LinkTextURL mLinkTextURL;

        ContactDetailsNavigator() {
            // The label comes from the resource bundle and the icon from a classpath resource.
            super(Application.getBundle().getString("view.contact.details"),
                  new ImageIcon(ClassLoader.getSystemResource(
                    "com/evdevel/ui/images/show-contact16.png")));
        }

        private void SetLinkTextURL(LinkTextURL in) {
            mLinkTextURL = in;
        }

        public void actionPerformed(ActionEvent e) {
            if (mLinkTextURL == null) {
                return;
            }
            // Opens the entry's referrer domain in the project's target-domain view.
            mProject.showTargetDomain(mLinkTextURL.GetReferrerDomain().GetDomain());
        }
    }

    private class ExpandAllAction extends AbstractAction {
        public ExpandAllAction() {

            // The menu label comes from the resource bundle; the collapse action works the same
            // way.
            putValue(Action.NAME, Message.Arg(Application.getBundle(), "expand.all"));
        }

        public void actionPerformed(ActionEvent e) {
            if (mDetailsTable == null) {
                return;
            }
            mDetailsTable.expandAllNodes();
        }
    }


    private class CollapseAllAction extends AbstractAction {
        public CollapseAllAction() {

            putValue(Action.NAME, Message.Arg(Application.getBundle(), "collapse.all"));
        }

        public void actionPerformed(ActionEvent e) {
            if (mDetailsTable == null) {
                return;
            }
            mDetailsTable.CollapseAllNodes();
        }
    }

    class LinkDoubleClickListener extends MouseAdapter {
        @Override
        public void mouseClicked(final MouseEvent me) {
            // Single clicks are ignored; this listener acts only on double-clicks and more.
            if (me.getClickCount() < 2) {
                return;
            }

            // The cast holds because this listener is only added to mDetailsTable.
            JTreeTable table = (JTreeTable)me.getSource();

            TreePath selectionTreePath = table.getTree().getSelectionPath();

            if (selectionTreePath == null) {
                return;
            }

            Object o = selectionTreePath.getLastPathComponent();

            if (o == null) {

                return;
            }

            TreePath previousTreePath = null;
            Object p = null;

            LinkTextURL url = null;

            // A selected child link opens its parent entry's page, and the parent is assumed to be
            // a LinkTextURL.
            if (!(o instanceof LinkTextURL)) {

                previousTreePath = selectionTreePath.getParentPath();

                if (previousTreePath == null) {
                    return;
                }

                p = previousTreePath.getLastPathComponent();

                if (p == null) {
                    return;
                }

                url = (LinkTextURL)p;
            } else {

                // On macOS, double-clicking an entry node itself opens nothing; only its child
                // links do.
                if (SystemInfo.isMac()) {
                    return;
                } else {
                    url = (LinkTextURL)o;
                }
            }

            String urlAddress = url.GetReferrerDomain().GetDomain() + '/';

            if (!url.GetReferrerURLInfo().GetURLPath().equals("/")) {
                urlAddress += url.GetReferrerURLInfo().GetURLPath();
            }

            UrlOpener opener = new UrlOpener(Application.getBundle());
            opener.openUrl("http://" + urlAddress);
        }
    }

    class CustomCleanTreeCellRenderer
            extends DefaultTreeCellRenderer {

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value,
                boolean sel, boolean expanded, boolean leaf, int row,
                boolean hasFocus) {

            Component comp = super.getTreeCellRendererComponent(tree, value, sel,
                    expanded,
                    leaf, row, hasFocus);

            // With a selection index of -1, the default rendering is returned unchanged, including
            // its icon and text.
            int selectionIndex = mProject.getSelectionIndex();

            if (selectionIndex == -1) {
                return comp;
            }

            String toBeDraw = null;
            LinkTextURL refUrl = null;

            if (value instanceof LinkTextURL) {
                refUrl = (LinkTextURL)value;
                // Builds the same domain-plus-path text that the double-click handler opens,
                // without the scheme.
                toBeDraw = refUrl.GetReferrerDomain().GetDomain() + '/';

                if (!refUrl.GetReferrerURLInfo().GetURLPath().equals("/")) {
                    toBeDraw += refUrl.GetReferrerURLInfo().GetURLPath();
                }

                if (toBeDraw.trim().length() == 0) {
                    setText(kEmptyText);
                } else {
                    setText(toBeDraw);
                }

                // The entry's own color is applied only to unselected rows, so selected rows keep
                // the selection colors.
                if (!sel) {
                    setForeground(refUrl.GetColor());
                }

                // Entry rows always get the striped non-selection background, but link rows get it
                // only when they are not selected.
                this.setBackgroundNonSelectionColor(
                        ReportRenderer.getStripeColor(row, Color.WHITE));
            }

            if (value instanceof Link) {

                Link refLink = (Link)value;
                toBeDraw = refLink.GetLinkText();
                // Null or blank link text is replaced by the bundle's empty-text message.
                if (toBeDraw == null || toBeDraw.trim().length() == 0) {
                    toBeDraw = Message.Arg(Application.getBundle(), "empty.text");
                }

                if (!sel) {
                    this.setForeground(Color.BLACK);
                    this.setBackgroundNonSelectionColor(
                            ReportRenderer.getStripeColor(row, Color.WHITE));
                }

                setText(toBeDraw);
            }

            // Icons are removed from all nodes once a selection index exists.
            setIcon(null);

            return comp;
        }
    }

    class HeaderSortListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent ev) {
            JTableHeader header = (JTableHeader)ev.getSource();
            int viewColumn = header.columnAtPoint(ev.getPoint());
            // The view index is converted to a model index, so sorting still picks the right key
            // after the user reorders columns.
            int column = mDetailsTable.convertColumnIndexToModel(viewColumn);
            SortTree(column);
            // Repaints the header so its renderer can reflect the updated comparator state.
            header.repaint();
        }
    }

    /** Details Table Custom Cell Renderer-------------TABLE */

    class DetailsTableCellRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table,
                Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {

            // On DefaultTableCellRenderer, setForeground also records the unselected foreground
            // that the super call applies. The shared renderer therefore has to reset it here, or
            // red, blue or green from an earlier cell would carry over to this one.
            super.setForeground(new JTextField().getForeground());

            // The super call also resets the font from the table, so the bold font used for a true
            // cell does not carry over to the next cell.
            Component comp = super.getTableCellRendererComponent(table, value,
                    isSelected,
                    hasFocus, row, column);

            if (value != null) {
                setText(value.toString());
            }

            setHorizontalAlignment(SwingConstants.LEFT);

            if (value instanceof Boolean) {
                // True shows a centered, bundle-provided "yes" in red bold; false shows a centered
                // "no" in the normal style.
                if (((Boolean)value).booleanValue()) {
                    setHorizontalAlignment(SwingConstants.CENTER);
                    setText(Message.Arg(Application.getBundle(),
                                                     "yes"));
                    super.setForeground(Color.RED);
                    super.setFont(mRedBoldFont);
                } else {
                    setHorizontalAlignment(SwingConstants.CENTER);
                    setText(Message.Arg(Application.getBundle(), "no"));
                }
            }

            // These are view column indexes, so the centering follows column position, not
            // content.
            if (column == 2 || column == 4) {
                setHorizontalAlignment(SwingConstants.CENTER);
            }

            // Only the first number is shown; the second one chooses the color, with -1 giving
            // blue and any other value giving dark green on unselected rows.
            if (value instanceof IntPair) {

                IntPair intPair = (IntPair)value;
                super.setText(Integer.toString(intPair.first));

                if (isSelected == false) {

                    if (intPair.second == -1) {
                        this.setForeground(Color.blue);
                    } else {
                        this.setForeground(Color.green.darker());
                    }
                }

                super.setHorizontalAlignment(SwingConstants.CENTER);
            }

            if (!isSelected) {
                // Unselected rows take their background from the report renderer's row striping.
                super.setBackground(ReportRenderer.getRowBackground(row, table));
            }
            return comp;
        }
    }
}
