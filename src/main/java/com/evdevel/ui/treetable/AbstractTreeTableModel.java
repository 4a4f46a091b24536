/*
 * Supplies a tree table model's root, its listener registry and the four tree-event fire methods.
 * Subclasses provide the children and the column values. Each fire method walks the listener list
 * and passes one shared event to every TreeModelListener. setRoot and reload both announce a
 * whole-tree structure change.
 */
package com.evdevel.ui.treetable;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

/**
 * The common part of the tree table models: the root, the listeners and the tree events. Only
 * the tree column is editable, so that it takes the clicks that open and close nodes.
 */
public abstract class AbstractTreeTableModel implements TreeTableModel
{
    /**
     * The top node. It may be null when the no-argument constructor is used, until setRoot is
     * called.
     */
    protected Object root;
    /**
     * Only TreeModelListener entries are added and read here.
     */
    protected EventListenerList listenerList = new EventListenerList();

    public AbstractTreeTableModel()
    {
    }

    public AbstractTreeTableModel(Object root)
    {
        this.root = root;
    }

    public Object getRoot()
    {
        return root;
    }

    /**
     * Replacing the root fires a structure change with the new root as its path, so views rebuild
     * from scratch.
     */
    public void setRoot(Object root)
    {
        this.root = root;
        fireTreeStructureChanged(this, new Object[] {root}, null, null);
    }

    /**
     * By default a leaf is any node with zero children. Subclasses may override this so that empty
     * branches still show as expandable.
     */
    public boolean isLeaf(Object node)
    {
        return getChildCount(node) == 0;
    }

    public void valueForPathChanged(TreePath path, Object newValue)
    {
    }

    /**
     * A linear scan that compares with equals, calling getChildCount on every pass. It returns -1
     * when the child is not under parent.
     */
    public int getIndexOfChild(Object parent, Object child)
    {
        for (int i = 0; i < getChildCount(parent); i++)
            if (getChild(parent, i).equals(child))
                return i;
        return -1;
    }

    public void addTreeModelListener(TreeModelListener l)
    {
        listenerList.add(TreeModelListener.class, l);
    }

    public void removeTreeModelListener(TreeModelListener l)
    {
        listenerList.remove(TreeModelListener.class, l);
    }

    /**
     * Every column defaults to Object; a subclass marks its tree column by returning
     * TreeTableModel.class.
     */
    public Class getColumnClass(int column)
    {
        return Object.class;
    }

    /**
     * Only the tree column answers true, which lets the table send clicks to the tree editor.
     */
    public boolean isCellEditable(Object node, int column)
    {
        return getColumnClass(column) == TreeTableModel.class;
    }

    public void setValueAt(Object value, Object node, int column)
    {
    }

    /**
     * The listener array holds pairs of class and listener. Walking backwards from length - 2 in
     * steps of 2 reaches each pair, notifying the last-added listener first. The event is built
     * lazily, once, and only if at least one tree listener exists.
     */
    protected void fireTreeNodesChanged(Object source, Object[] path, int[] childIndices, Object[] children)
    {
        Object[] listeners = listenerList.getListenerList();
        TreeModelEvent e = null;
        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
            if (listeners[i] == TreeModelListener.class)
            {
                if (e == null)
                    e = new TreeModelEvent(source, path, childIndices, children);
                ((TreeModelListener) listeners[i + 1]).treeNodesChanged(e);
            }
        }
    }

    protected void fireTreeNodesInserted(Object source, Object[] path, int[] childIndices, Object[] children)
    {
        Object[] listeners = listenerList.getListenerList();
        TreeModelEvent e = null;
        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
            if (listeners[i] == TreeModelListener.class)
            {
                if (e == null)
                    e = new TreeModelEvent(source, path, childIndices, children);
                ((TreeModelListener) listeners[i + 1]).treeNodesInserted(e);
            }
        }
    }

    protected void fireTreeNodesRemoved(Object source, Object[] path, int[] childIndices, Object[] children)
    {
        Object[] listeners = listenerList.getListenerList();
        TreeModelEvent e = null;
        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
            if (listeners[i] == TreeModelListener.class)
            {
                if (e == null)
                    e = new TreeModelEvent(source, path, childIndices, children);
                ((TreeModelListener) listeners[i + 1]).treeNodesRemoved(e);
            }
        }
    }

    protected void fireTreeStructureChanged(Object source, Object[] path, int[] childIndices, Object[] children)
    {
        Object[] listeners = listenerList.getListenerList();
        TreeModelEvent e = null;
        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
            if (listeners[i] == TreeModelListener.class)
            {
                // When the path or its first element is null, the event carries a null path rather
                // than an array holding null.
                if (e == null)
                    e = new TreeModelEvent(source, path == null || path[0] == null ? null : path, childIndices, children);
                ((TreeModelListener) listeners[i + 1]).treeStructureChanged(e);
            }
        }
    }

    /** Tells the views that the whole tree changed. */
    public void reload()
    {
        // Uses getRoot, so a subclass that overrides it is honoured.
        fireTreeStructureChanged(this, new Object[] {getRoot()}, null, null);
    }
}
