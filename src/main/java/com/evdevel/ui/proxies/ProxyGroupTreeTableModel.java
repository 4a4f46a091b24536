/*
 * Tree-table model with three levels: a synthetic root node, ProxiesCategory groups below it, and
 * ProxySettings entries inside each group. getChild, getChildCount and isLeaf tell these levels
 * apart by type, getValueAt maps a proxy's fields to columns, and sort() orders each group's
 * proxies in place with the model's own comparator.
 */
package com.evdevel.ui.proxies;

import com.evdevel.AbstractApplication;
import com.evdevel.util.ProxySettings;
import com.evdevel.util.ProxiesCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

public class ProxyGroupTreeTableModel extends ProxiesTreeTableModel
{
    private static final ResourceBundle messages2
                                  = AbstractApplication.getResourceBundle();    
    
    /**
     * Categories shown under the root, in display order; sort() reorders the proxies inside them
     * but never the categories themselves.
     */
    private Vector proxyGroups;
    private ColumnComparator comparator;
    
    public ProxyGroupTreeTableModel()
    {
        super( null );
        // The root is set here because super(null) was passed; it is only a type marker for the
        // top level.
        root = new DefaultMutableTreeNode();
        
        proxyGroups = new Vector();
        comparator = new ProxySettingsComparator();
    }    
    
    public ProxyGroupTreeTableModel(Vector cats)
    {
        super(null);
        root = new DefaultMutableTreeNode();
        
        proxyGroups = new Vector();
        // Each element is cast to ProxiesCategory, so any other type throws ClassCastException.
        for (Object obj : cats)
        {
            ProxiesCategory category = (ProxiesCategory)obj;
            // Hide category if not used
            if ((category.getId() == ProxyManager.kDefaultProxiesCategoryId) &&
                (category.getProxies().size() == 0))
            {
                continue;
            }
            else
            {
                proxyGroups.add(category);
            }
        }
        
        comparator = new ProxySettingsComparator();
    }
    
    public Vector getProxyGroups()
    {
        // Returns the live vector, so changes made by the caller change the tree.
        return proxyGroups;
    }    
    
    @Override
    public ColumnComparator getComparator()
    {
        return comparator;
    }
    
    @Override
    public void sort()
    {
        if ((proxyGroups != null) && (proxyGroups.size() > 0))
        {
            for (Object obj : proxyGroups)
            {
                ProxiesCategory proxiesCategory = (ProxiesCategory)obj;
                
                ArrayList list = proxiesCategory.getProxies();
                if( list != null)
                {
                    // Sorts each category's list in place, so the ordering also shows in the
                    // ProxiesCategory objects themselves. Collections.sort is stable, so entries
                    // that compare equal keep their order.
                    Collections.sort(list, comparator);
                }
            }
        }
    }  
    
    public Object getChild( Object parent, int index )
    {
        // A DefaultMutableTreeNode parent is the root; its children are the categories.
        if (parent instanceof DefaultMutableTreeNode)
        {
            return proxyGroups.get(index);
        }        
        if (parent instanceof ProxiesCategory)
        {
            ArrayList list = ((ProxiesCategory)parent).getProxies();
            if( list != null)
            {
                // A category's children are its proxies, in their current, possibly sorted, order.
                return list.get(index);
            }
        }
        
        // Proxies have no children; the same holds for a category whose proxy list is null.
        return null;
    }
    
    public int getChildCount( Object parent )
    {
        if (parent instanceof DefaultMutableTreeNode)
        {
            return proxyGroups.size();
        }
        if (parent instanceof ProxiesCategory)
        {
            ArrayList list = ((ProxiesCategory)parent).getProxies();
            if( list != null)
            {
                return list.size();
            }
        }
        
        return 0;
    }
    
    @Override
    public boolean isLeaf( Object obj )
    {
        // Categories and the root are never leaves, even when empty, so they keep their branch
        // look.
        if (obj instanceof ProxiesCategory)
        {
            return(false);
        }        
        if (obj instanceof DefaultMutableTreeNode)
        {
            return(false);
        }        
        
        return(true);
    }
    
    public Object getValueAt( Object obj, int column)
    {
        if (obj == null)
        {
            return null;
        }        
        // The root node is returned as its own value for every column.
        if (obj instanceof DefaultMutableTreeNode)
            return obj;
        
        // Category rows show no values in the data columns.
        if (obj instanceof ProxiesCategory)
            return null;
                
        if (obj instanceof ProxySettings)
        {
            ProxySettings proxy = (ProxySettings)obj;
            switch( column )
            {
                case COLUMN_SERVER:
                {
                    return proxy.getServer();
                }
                case COLUMN_PORT:
                {
                    return proxy.getPort();
                }
                case COLUMN_USE_AUTH:
                {
                    return new Boolean(proxy.isUseAuthentication());                    
                }
                    
                case COLUMN_USER:
                {
                    return proxy.getUser();
                }
                case COLUMN_NORMAL:
                {
                    return new Boolean(proxy.isNormal());
                }
                case COLUMN_STATE:
                {
                    return proxy.getState();
                }
            }
        }
        
        // Values of unknown type are returned as they are, and so is a ProxySettings with a column
        // index outside the switch.
        return obj;
    }    

    /**
     * Compares two proxies by the selected sort column; a pair that is not two ProxySettings
     * compares as equal.
     */
    private static class ProxySettingsComparator
            extends ColumnComparator
    {
        public ProxySettingsComparator()
        {
            super();
        }

        public int compare( Object o1, Object o2 )
        {
            int result = 0;
            
            if ((o1 instanceof ProxySettings) && (o2 instanceof ProxySettings))
            {
                ProxySettings elem1 = (ProxySettings)o1;
                ProxySettings elem2 = (ProxySettings)o2;
            
                // There is no case for the state column or for -1, so those leave result at 0 and
                // the stable sort keeps the existing order.
                switch( sortColumn )
                {
                    case SORT_BY_SERVER:
                    {
                        String name1 = null;
                        String name2 = null;    
                        name1 = elem1.getServer();
                        name2 = elem2.getServer();
                        result = name1.compareTo( name2 );

                        break;
                    }
                    
                    case SORT_BY_PORT:
                    {
                        Integer value1 = elem1.getPort();
                        Integer value2 = elem2.getPort();
                        result = value1.compareTo( value2 );

                        break;
                    }
                    
                    case SORT_BY_USE_AUTH:
                    {
                        Boolean value1 = new Boolean(elem1.isUseAuthentication());
                        Boolean value2 = new Boolean(elem2.isUseAuthentication());    
                        // Boolean order puts false before true, so an ascending sort lists proxies
                        // without authentication first.
                        result = value1.compareTo( value2 );

                        break;
                    }
                    
                    case SORT_BY_USER:
                    {
                        String name1 = null;
                        String name2 = null;    
                        name1 = elem1.getUser();
                        name2 = elem2.getUser();
                        result = name1.compareTo( name2 );

                        break;
                    }
                    
                    case SORT_BY_NORMAL:
                    {
                        Boolean value1 = new Boolean(elem1.isNormal());
                        Boolean value2 = new Boolean(elem2.isNormal());    
                        result = value1.compareTo( value2 );

                        break;
                    }                    
                }
            }
            // Applies the direction. For example, servers "a" and "b" give a negative result,
            // which becomes positive when descending, so "b" comes first.
            return result * sortDirection;
        }
    }
    
}
