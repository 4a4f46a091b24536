/*
 * Builds two proxy categories in memory, hands them to the tree model together with stored choices
 * of one proxy id and one category id, and checks the selection flags, the tree shape, a cell
 * value and a sort.
 */
package com.evdevel.ui.proxies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evdevel.util.ProxiesCategory;
import com.evdevel.util.ProxySettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/**
 * A project's proxies as ProjectProxyPanel shows them: a category chosen as a whole selects all
 * its proxies; single proxies chosen leave their category partly selected.
 */
public class ProxiesTreeModelTest
{
    /**
     * Every test proxy uses port 8080; only the id and host vary.
     */
    private static ProxySettings proxy(int id, String host)
    {
        ProxySettings p = new ProxySettings();
        p.setId(id);
        p.setHost(host);
        p.setPort(8080);
        return p;
    }

    @Test
    public void storedChoicesSelectCategoriesAndProxies()
    {
        ProxiesCategory office = new ProxiesCategory(1, "office");
        office.addProxy(proxy(10, "a.local"));
        office.addProxy(proxy(11, "b.local"));
        ProxiesCategory home = new ProxiesCategory(2, "home");
        home.addProxy(proxy(20, "c.local"));
        home.addProxy(proxy(21, "d.local"));

        // The second argument holds chosen proxy ids and the third chosen category ids: proxy 21
        // and category 1, which is office.
        ProxiesTreeModel model = new ProxiesTreeModel(new Vector(Arrays.asList(office, home)),
                new ArrayList(Arrays.asList(Integer.valueOf(21))), new ArrayList(Arrays.asList(Integer.valueOf(1))));

        ProxiesTreeModel.CategoryNode officeNode = (ProxiesTreeModel.CategoryNode) model.getCategories().get(0);
        ProxiesTreeModel.CategoryNode homeNode = (ProxiesTreeModel.CategoryNode) model.getCategories().get(1);
        // Office is chosen as a whole, so it and its proxy at index 1, b.local, report selected.
        assertTrue(officeNode.isSelected());
        assertTrue(((ProxiesTreeModel.ProxyNode) officeNode.getProxyNodes().get(1)).isSelected());
        // Home is not chosen itself; only its proxy 21, d.local at index 1, is, which leaves home
        // partly selected and c.local unselected.
        assertFalse(homeNode.isSelected());
        assertTrue(homeNode.isPartiallySelected());
        assertFalse(((ProxiesTreeModel.ProxyNode) homeNode.getProxyNodes().get(0)).isSelected());
        assertTrue(((ProxiesTreeModel.ProxyNode) homeNode.getProxyNodes().get(1)).isSelected());

        // the tree: categories under the root, proxies under them, proxy rows show their server
        assertEquals(2, model.getChildCount(model.getRoot()));
        Object proxyRow = model.getChild(homeNode, 1);
        assertTrue(model.isLeaf(proxyRow));
        // The port column of the d.local row gives the 8080 set by the helper, as an Integer.
        assertEquals(Integer.valueOf(8080), model.getValueAt(proxyRow, ProxiesTreeTableModel.COLUMN_PORT));

        // sorting by server, descending
        model.getComparator().setSortColumn(ProxiesTreeTableModel.COLUMN_SERVER);
        model.getComparator().setAscending(false);
        // Sorting by server descending puts d.local before c.local in home; the server read back
        // is the host the helper set.
        model.sort();
        assertEquals("d.local", ((ProxiesTreeModel.ProxyNode) homeNode.getProxyNodes().get(0)).getProxy().getServer());
    }
}
