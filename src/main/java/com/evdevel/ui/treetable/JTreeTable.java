/*
 * Shows a tree inside a table. A single JTree subclass serves as the renderer of the tree column
 * and is translated so that each cell shows one of its rows. The table's data come from a
 * TreeTableModelAdapter built over the same model and tree. Clicks on the tree column go through
 * an editor that never edits but forwards the mouse event to the tree, so nodes open and close.
 * The tree and the table share one selection through ListToTreeSelectionModelWrapper, and their
 * row heights are kept equal in both directions. Header clicks become SortEvents for the
 * registered sort listeners.
 */
package com.evdevel.ui.treetable;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A table whose tree column (class TreeTableModel) shows the nodes of a tree, which open and
 * close by clicking them; the other columns show the values of each visible node. A click on the
 * header tells the sort listeners.
 */
public class JTreeTable extends JTable
{
    /**
     * The same JTree draws the tree column, receives the forwarded clicks and keeps the expanded
     * state that decides which rows exist.
     */
    protected TreeTableCellRenderer tree;
    private final List<TreeSortListener> sortListeners = new ArrayList<TreeSortListener>();

    public JTreeTable(TreeTableModel treeTableModel, TreeCellRenderer cellRenderer)
    {
        super();
        // The tree must exist before the adapter, which is given the tree so that it can map table
        // rows to visible nodes.
        tree = new TreeTableCellRenderer(treeTableModel);
        if (cellRenderer != null)
            tree.setCellRenderer(cellRenderer);
        super.setModel(new TreeTableModelAdapter(treeTableModel, tree));

        // The wrapper is the tree's selection model, and its list selection model becomes the
        // table's, so selecting a row in either view selects it in both.
        ListToTreeSelectionModelWrapper selectionWrapper = new ListToTreeSelectionModelWrapper();
        tree.setSelectionModel(selectionWrapper);
        setSelectionModel(selectionWrapper.getListSelectionModel());

        setDefaultRenderer(TreeTableModel.class, tree);
        setDefaultEditor(TreeTableModel.class, new TreeTableCellEditor());
        setShowGrid(false);
        // With no intercell spacing, the tree's rows line up exactly with the table rows.
        setIntercellSpacing(new Dimension(0, 0));
        // A non-positive tree row height means that rows have variable heights, which the
        // row-by-row painting cannot follow. A fixed 18 pixels is set, and the setRowHeight
        // override passes it on to the tree.
        if (tree.getRowHeight() < 1)
            setRowHeight(18);
        // The root is hidden but has handles, so the root's children form the top level and can be
        // opened.
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);

        getTableHeader().addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                if (e.getButton() != MouseEvent.BUTTON1)
                    return;
                // The column index is the view index from columnAtPoint and is passed on without
                // conversion to a model index. Clicks outside any column (-1) are ignored.
                int column = getTableHeader().columnAtPoint(e.getPoint());
                if (column < 0)
                    return;
                SortEvent event = new SortEvent(JTreeTable.this, column, e);
                // Listeners are notified from a copy, so one may add or remove listeners during
                // the notification.
                for (TreeSortListener l : new ArrayList<TreeSortListener>(sortListeners))
                    l.sortChanged(event);
            }
        });
    }

    public JTree getTree()
    {
        return tree;
    }

    public TreeTableModel getTreeTableModel()
    {
        return (TreeTableModel) tree.getModel();
    }

    /** Puts a new tree table model in, keeping the columns' renderers and widths. */
    public void setTreeTableModel(TreeTableModel model)
    {
        // The tree gets the model first, so the new adapter reads rows from a tree that already
        // shows that model.
        tree.setModel(model);
        super.setModel(new TreeTableModelAdapter(model, tree));
    }

    /**
     * This overload takes only a TreeTableModel; JTable's own setModel(TableModel) is not
     * overridden.
     */
    public void setModel(TreeTableModel model)
    {
        setTreeTableModel(model);
    }

    public void addHeaderListener(TreeSortListener l)
    {
        if (l != null)
            sortListeners.add(l);
    }

    public void AddHeaderListener(TreeSortListener l)
    {
        addHeaderListener(l);
    }

    public void removeHeaderListener(TreeSortListener l)
    {
        sortListeners.remove(l);
    }

    /** Every column's header is drawn by renderer. */
    public void setHeaderRenderer(TableCellRenderer renderer)
    {
        // Each existing column gets the renderer, and the header default covers columns created
        // later.
        for (int i = 0; i < getColumnModel().getColumnCount(); i++)
        {
            TableColumn c = getColumnModel().getColumn(i);
            c.setHeaderRenderer(renderer);
        }
        getTableHeader().setDefaultRenderer(renderer);
    }

    public void addTreeSelectionListener(TreeSelectionListener l)
    {
        tree.addTreeSelectionListener(l);
    }

    public void removeTreeSelectionListener(TreeSelectionListener l)
    {
        tree.removeTreeSelectionListener(l);
    }

    /** Opens every node. */
    public void expandAllNodes()
    {
        // Integer.MAX_VALUE as the depth lets the recursion reach every level.
        expandAllNodes(Integer.MAX_VALUE);
    }

    /** Opens the nodes down to the given depth (1: the children of the root). */
    public void expandAllNodes(int depth)
    {
        Object root = tree.getModel().getRoot();
        if (root != null)
            expand(new TreePath(root), depth);
    }

    /**
     * Children are visited first with depth - 1, then the path itself is expanded. For example,
     * depth 1 from the root expands only the root: its children's calls get 0 and return at once,
     * so the top-level nodes show but stay closed.
     */
    private void expand(TreePath path, int depth)
    {
        if (depth <= 0)
            return;
        TreeModel m = tree.getModel();
        Object node = path.getLastPathComponent();
        for (int i = 0; i < m.getChildCount(node); i++)
            expand(path.pathByAddingChild(m.getChild(node, i)), depth - 1);
        tree.expandPath(path);
    }

    /** Closes every node below the root. */
    public void CollapseAllNodes()
    {
        // Rows are collapsed from the last one up. Collapsing a row removes only rows below it, so
        // the indexes still to visit stay valid.
        for (int row = tree.getRowCount() - 1; row >= 0; row--)
            tree.collapseRow(row);
    }

    /** The node shown in the given row. */
    public Object getNodeAt(int row)
    {
        // Returns null for a row with no visible node, such as a negative index or one past the
        // end.
        TreePath p = tree.getPathForRow(row);
        return p == null ? null : p.getLastPathComponent();
    }

    public void updateUI()
    {
        super.updateUI();
        // JTable's constructor calls updateUI before the tree field is assigned, so tree can still
        // be null here.
        if (tree != null)
            tree.updateUI();
    }

    /** The editor lets the tree column take clicks; the tree column keeps the focus. */
    public int getEditingRow()
    {
        // While the tree column is the editing column, no editing row is reported, so the table
        // keeps painting that cell with the renderer instead of the tree component.
        return (getColumnClass(editingColumn) == TreeTableModel.class) ? -1 : editingRow;
    }

    public void setRowHeight(int rowHeight)
    {
        // The two setRowHeight overrides call each other only when the heights differ, which stops
        // the mutual calls after one round.
        super.setRowHeight(rowHeight);
        if (tree != null && tree.getRowHeight() != rowHeight)
            tree.setRowHeight(getRowHeight());
    }

    /** The tree, drawn one row at a time as the renderer of the tree column. */
    public class TreeTableCellRenderer extends JTree implements TableCellRenderer
    {
        /**
         * The table row being drawn, set just before paint so that paint knows how far to shift.
         */
        protected int visibleRow;

        public TreeTableCellRenderer(TreeModel model)
        {
            super(model);
        }

        public void updateUI()
        {
            super.updateUI();
            TreeCellRenderer tcr = getCellRenderer();
            if (tcr instanceof DefaultTreeCellRenderer)
            {
                DefaultTreeCellRenderer dtcr = (DefaultTreeCellRenderer) tcr;
                dtcr.setTextSelectionColor(javax.swing.UIManager.getColor("Table.selectionForeground"));
                dtcr.setBackgroundSelectionColor(javax.swing.UIManager.getColor("Table.selectionBackground"));
            }
        }

        public void setRowHeight(int rowHeight)
        {
            // Non-positive heights are ignored, so the tree never switches to variable row heights
            // from here.
            if (rowHeight > 0)
            {
                super.setRowHeight(rowHeight);
                if (JTreeTable.this.getRowHeight() != rowHeight)
                    JTreeTable.this.setRowHeight(getRowHeight());
            }
        }

        public void setBounds(int x, int y, int w, int h)
        {
            // The tree is always as tall as the whole table, with y fixed at 0, so all of its rows
            // are laid out, and paint selects one of them.
            super.setBounds(x, 0, w, JTreeTable.this.getHeight());
        }

        public void paint(Graphics g)
        {
            // Shifting up by row times row height brings that row into the cell. For example, row
            // 3 at 18 pixels shifts by -54.
            g.translate(0, -visibleRow * getRowHeight());
            super.paint(g);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column)
        {
            // The tree's background follows the table's selection colours, so the tree column
            // matches the other cells of the row.
            setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
            visibleRow = row;
            // Called for every tree-column cell drawn, after visibleRow is set.
            PaintCell(this, table, value, isSelected, hasFocus, row, column);
            return this;
        }
    }

    /** Called as a tree-column cell is drawn; subclasses set what depends on its value (tooltip). */
    protected void PaintCell(JTree pTree, JTable pTable, Object pValue, boolean pSelected, boolean pHasFocus,
            int pRow, int pColumn)
    {
    }

    /** Passes clicks on the tree column to the tree, so nodes open and close. */
    public class TreeTableCellEditor extends AbstractCellEditor implements TableCellEditor
    {
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int r, int c)
        {
            // The tree is returned, but isCellEditable always answers false, so editing never
            // actually begins.
            return tree;
        }

        public Object getCellEditorValue()
        {
            return null;
        }

        public boolean isCellEditable(EventObject e)
        {
            if (e instanceof MouseEvent)
            {
                // The tree column is found by scanning from the rightmost column; the first match
                // gets the event.
                for (int counter = getColumnCount() - 1; counter >= 0; counter--)
                {
                    if (getColumnClass(counter) == TreeTableModel.class)
                    {
                        MouseEvent me = (MouseEvent) e;
                        // x is moved into the tree's coordinates by subtracting the left edge of
                        // that column. y is kept, since the tree spans the table from y 0.
                        MouseEvent newME = new MouseEvent(tree, me.getID(), me.getWhen(), me.getModifiers(),
                                me.getX() - getCellRect(0, counter, true).x, me.getY(), me.getClickCount(),
                                me.isPopupTrigger());
                        tree.dispatchEvent(newME);
                        break;
                    }
                }
            }
            // Returning false keeps the table out of editing mode; the click has already reached
            // the tree.
            return false;
        }
    }

    /** Keeps the tree's selection and the table's row selection the same. */
    class ListToTreeSelectionModelWrapper extends DefaultTreeSelectionModel
    {
        /**
         * Set while one side of the selection is being copied to the other, so the change it
         * causes on that side does not copy back again.
         */
        protected boolean updatingListSelectionModel;

        public ListToTreeSelectionModelWrapper()
        {
            super();
            // Every change to the table's row selection is copied into tree paths.
            getListSelectionModel().addListSelectionListener(new ListSelectionListener()
            {
                public void valueChanged(ListSelectionEvent e)
                {
                    updateSelectedPathsFromSelectedRows();
                }
            });
        }

        ListSelectionModel getListSelectionModel()
        {
            return listSelectionModel;
        }

        /**
         * Runs the tree model's row reset only when no copy is already in progress, so it cannot
         * restart the row-to-path update.
         */
        public void resetRowSelection()
        {
            if (!updatingListSelectionModel)
            {
                updatingListSelectionModel = true;
                try
                {
                    super.resetRowSelection();
                }
                finally
                {
                    updatingListSelectionModel = false;
                }
            }
        }

        protected void updateSelectedPathsFromSelectedRows()
        {
            if (!updatingListSelectionModel)
            {
                updatingListSelectionModel = true;
                try
                {
                    // Only rows between the lowest and highest selected index are checked, and -1
                    // means that nothing is selected, leaving the tree selection cleared.
                    int min = listSelectionModel.getMinSelectionIndex();
                    int max = listSelectionModel.getMaxSelectionIndex();
                    clearSelection();
                    if (min != -1 && max != -1)
                    {
                        for (int counter = min; counter <= max; counter++)
                        {
                            if (listSelectionModel.isSelectedIndex(counter))
                            {
                                // Rows with no path, such as those beyond the visible rows, are
                                // skipped.
                                TreePath selPath = tree.getPathForRow(counter);
                                if (selPath != null)
                                    addSelectionPath(selPath);
                            }
                        }
                    }
                }
                finally
                {
                    updatingListSelectionModel = false;
                }
            }
        }
    }
}
