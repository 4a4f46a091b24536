/*
 * Row i of the table is the node at visible row i of the given JTree, found through getPathForRow.
 * Every column call is forwarded to the tree table model with that node. Expansion events refresh
 * the table at once. Model events refresh it on a later turn of the event thread, after the
 * listeners being told now have run. Each change is reported as a whole data change, so the row
 * count is read again from the tree.
 */
package com.evdevel.ui.treetable;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.TreePath;

/**
 * Shows a TreeTableModel as a table: one row for each visible row of the tree, so opening and
 * closing nodes adds and removes rows.
 */
public class TreeTableModelAdapter extends AbstractTableModel
{
    private final JTree tree;
    private final TreeTableModel treeTableModel;

    public TreeTableModelAdapter(TreeTableModel treeTableModel, JTree tree)
    {
        this.tree = tree;
        this.treeTableModel = treeTableModel;
        // Opening or closing a node shifts every row below it, so the whole table is reported
        // changed instead of single rows being inserted or removed.
        tree.addTreeExpansionListener(new TreeExpansionListener()
        {
            public void treeExpanded(TreeExpansionEvent event)
            {
                fireTableDataChanged();
            }

            public void treeCollapsed(TreeExpansionEvent event)
            {
                fireTableDataChanged();
            }
        });
        treeTableModel.addTreeModelListener(new TreeModelListener()
        {
            public void treeNodesChanged(TreeModelEvent e)
            {
                delayedFireTableDataChanged();
            }

            public void treeNodesInserted(TreeModelEvent e)
            {
                delayedFireTableDataChanged();
            }

            public void treeNodesRemoved(TreeModelEvent e)
            {
                delayedFireTableDataChanged();
            }

            public void treeStructureChanged(TreeModelEvent e)
            {
                delayedFireTableDataChanged();
            }
        });
    }

    /** A table model with no rows, with the columns of model. */
    public static TreeTableModelAdapter GetEmptyModelFor(final TreeTableModel model)
    {
        // The tree has a null root and so shows no rows, and getRowCount is also fixed at 0. The
        // table shows only the model's column headers, although the adapter still listens to the
        // model.
        return new TreeTableModelAdapter(model, new JTree(new javax.swing.tree.DefaultTreeModel(null)))
        {
            public int getRowCount()
            {
                return 0;
            }
        };
    }

    public TreeTableModel getTreeTableModel()
    {
        return treeTableModel;
    }

    public int getColumnCount()
    {
        return treeTableModel.getColumnCount();
    }

    public String getColumnName(int column)
    {
        return treeTableModel.getColumnName(column);
    }

    public Class getColumnClass(int column)
    {
        return treeTableModel.getColumnClass(column);
    }

    public int getRowCount()
    {
        return tree.getRowCount();
    }

    public Object nodeForRow(int row)
    {
        // getPathForRow gives null for a row outside the tree's rows, so nodeForRow returns null
        // and getValueAt returns null for it.
        TreePath treePath = tree.getPathForRow(row);
        return treePath == null ? null : treePath.getLastPathComponent();
    }

    public Object getValueAt(int row, int column)
    {
        Object node = nodeForRow(row);
        return node == null ? null : treeTableModel.getValueAt(node, column);
    }

    public boolean isCellEditable(int row, int column)
    {
        // The node may be null here, and it is passed to the model as it is.
        return treeTableModel.isCellEditable(nodeForRow(row), column);
    }

    public void setValueAt(Object value, int row, int column)
    {
        treeTableModel.setValueAt(value, nodeForRow(row), column);
    }

    protected void delayedFireTableDataChanged()
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                fireTableDataChanged();
            }
        });
    }
}
