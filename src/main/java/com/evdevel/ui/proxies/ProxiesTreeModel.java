/*
 * Builds a two-level tree of CategoryNode and ProxyNode objects from a list of proxy categories,
 * marking each node as selected from two id collections passed to the constructor. The navigation
 * methods answer from the categories list. The root node serves only as an identity marker for the
 * top level. getValueAt turns a ProxyNode into one value per column, and NodeComparator reads
 * those same values, so sort() orders the proxies inside each category by the current sort column.
 * The updated flag is only stored and returned here.
 */
package com.evdevel.ui.proxies;

import com.evdevel.util.ProxiesCategory;
import com.evdevel.util.ProxySettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * The proxies of a project to choose from: one CategoryNode per proxy category with a ProxyNode
 * per proxy, each with a selected flag. A category whose id is among the selected group ids is
 * selected with all its proxies; otherwise a proxy is selected when its id is among the selected
 * proxy ids, and its category counts as partly selected.
 */
public class ProxiesTreeModel extends ProxiesTreeTableModel
{
    private ArrayList categories = new ArrayList();
    private NodeComparator comparator = new NodeComparator();
    private boolean updated = true;

    public ProxiesTreeModel(Vector proxiesCategories, Collection proxyIds, Collection groupIds)
    {
        // The root is a fresh empty node; getChild and getChildCount recognise it by identity and
        // never look at its own children.
        super(new DefaultMutableTreeNode());
        // With no category list the model stays empty: the root reports zero children.
        if (proxiesCategories == null)
            return;
        for (Iterator it = proxiesCategories.iterator(); it.hasNext();)
        {
            ProxiesCategory category = (ProxiesCategory) it.next();
            // The id is boxed with Integer.valueOf so that contains matches Integer elements. A
            // null groupIds means that no category is selected as a whole.
            boolean groupSelected = groupIds != null && groupIds.contains(Integer.valueOf(category.getId()));
            CategoryNode node = new CategoryNode(category);
            int selectedCount = 0;
            for (Iterator pi = category.getProxies().iterator(); pi.hasNext();)
            {
                ProxySettings proxy = (ProxySettings) pi.next();
                ProxyNode proxyNode = new ProxyNode(proxy);
                // A selected category forces every one of its proxies on. Otherwise a proxy is on
                // only if its own id is listed.
                proxyNode.setSelected(groupSelected
                        || (proxyIds != null && proxyIds.contains(Integer.valueOf(proxy.getId()))));
                if (proxyNode.isSelected())
                    selectedCount++;
                node.getProxyNodes().add(proxyNode);
            }
            // For example, 2 of 3 proxies on gives selected false and partiallySelected true,
            // while 3 of 3 gives both true. An empty category stays unselected unless its group id
            // is listed, because selectedCount > 0 is required. The renderer shows the partial
            // state only when selected is false.
            node.setSelected(groupSelected
                    || (selectedCount > 0 && selectedCount == node.getProxyNodes().size()));
            node.setPartiallySelected(selectedCount > 0);
            categories.add(node);
        }
    }

    /**
     * Returns the live list, so any change to it alters what the tree shows.
     */
    public ArrayList getCategories()
    {
        return categories;
    }

    /** False while the proxies are being tested, so their states may still change. */
    public void setUpdated(boolean updated)
    {
        this.updated = updated;
    }

    public boolean isUpdated()
    {
        return updated;
    }

    public ColumnComparator getComparator()
    {
        return comparator;
    }

    /** Sorts the proxies of each category; the categories keep their order. */
    public void sort()
    {
        // Only each category's proxyNodes list is reordered in place; the categories list itself
        // is never sorted.
        for (Iterator it = categories.iterator(); it.hasNext();)
            Collections.sort(((CategoryNode) it.next()).getProxyNodes(), comparator);
    }

    /**
     * Indexes come from the tree view. An index out of range throws from ArrayList.get.
     */
    public Object getChild(Object parent, int index)
    {
        if (parent == root)
            return categories.get(index);
        if (parent instanceof CategoryNode)
            return ((CategoryNode) parent).getProxyNodes().get(index);
        // Proxy nodes have no children, so any other parent yields null here and 0 from
        // getChildCount.
        return null;
    }

    public int getChildCount(Object parent)
    {
        if (parent == root)
            return categories.size();
        if (parent instanceof CategoryNode)
            return ((CategoryNode) parent).getProxyNodes().size();
        return 0;
    }

    /**
     * Only proxies are leaves, so a category with no proxies still shows as an expandable node.
     */
    public boolean isLeaf(Object node)
    {
        return node instanceof ProxyNode;
    }

    /** Category rows are empty outside the tree column; proxy rows show their settings. */
    public Object getValueAt(Object node, int column)
    {
        // In column 0 the node itself is returned, so the tree column draws its toString, which is
        // the category name.
        if (node instanceof CategoryNode)
            return column == 0 ? node : null;
        if (!(node instanceof ProxyNode))
            return node;
        ProxySettings proxy = ((ProxyNode) node).getProxy();
        switch (column)
        {
            case COLUMN_SERVER:
                return proxy.getServer();
            case COLUMN_PORT:
                // Primitive values are boxed so that NodeComparator can cast every value to
                // Comparable.
                return Integer.valueOf(proxy.getPort());
            case COLUMN_USE_AUTH:
                return Boolean.valueOf(proxy.isUseAuthentication());
            case COLUMN_USER:
                return proxy.getUser();
            case COLUMN_NORMAL:
                return Boolean.valueOf(proxy.isNormal());
            case COLUMN_STATE:
                return proxy.getState();
            default:
                // The tree column and any unknown column get the node itself, shown through
                // ProxyNode.toString as the server.
                return node;
        }
    }

    /**
     * Holds one category's proxy nodes and its two selection flags. The flags are set
     * independently, so both may be true at once.
     */
    public static class CategoryNode
    {
        private ProxiesCategory category;
        private ArrayList proxyNodes = new ArrayList();
        private boolean selected;
        private boolean partiallySelected;

        public CategoryNode(ProxiesCategory category)
        {
            this.category = category;
        }

        public ProxiesCategory getCategory()
        {
            return category;
        }

        public ArrayList getProxyNodes()
        {
            return proxyNodes;
        }

        public boolean isSelected()
        {
            return selected;
        }

        public void setSelected(boolean selected)
        {
            this.selected = selected;
        }

        public boolean isPartiallySelected()
        {
            return partiallySelected;
        }

        public void setPartiallySelected(boolean partiallySelected)
        {
            this.partiallySelected = partiallySelected;
        }

        /**
         * The tree column shows this text for a category row.
         */
        public String toString()
        {
            return category.getName();
        }
    }

    /**
     * Wraps one proxy with its selected flag, which the check box renderer reads.
     */
    public static class ProxyNode
    {
        private ProxySettings proxy;
        private boolean selected;

        public ProxyNode(ProxySettings proxy)
        {
            this.proxy = proxy;
        }

        public ProxySettings getProxy()
        {
            return proxy;
        }

        public boolean isSelected()
        {
            return selected;
        }

        public void setSelected(boolean selected)
        {
            this.selected = selected;
        }

        public String toString()
        {
            // The server is the text the tree column shows for a proxy row.
            return proxy.getServer();
        }
    }

    /** Orders proxy rows by the sort column; a null value sorts first. */
    private class NodeComparator extends ColumnComparator
    {
        /**
         * A negative sortColumn means no sort, and the state column is never ordered. Returning 0
         * makes Collections.sort, which is stable, leave the current order as it is.
         */
        public int compare(Object o1, Object o2)
        {
            if (sortColumn < 0 || sortColumn == COLUMN_STATE)
                return 0;
            Object v1 = getValueAt(o1, sortColumn);
            Object v2 = getValueAt(o2, sortColumn);
            int result;
            // A null value orders before a non-null one. For example, a user of null against "bob"
            // gives -1 before the direction is applied, and two nulls count as equal.
            if (v1 == null || v2 == null)
                result = v1 == null ? (v2 == null ? 0 : -1) : 1;
            else
                result = ((Comparable) v1).compareTo(v2);
            // The sign and size of sortDirection scale the result, so its sign decides whether the
            // order is ascending or reversed.
            return result * sortDirection;
        }
    }
}
