/*
 * Base model for proxy tree tables: it defines the fixed column layout (names, value classes,
 * index constants) and the ColumnComparator that subclasses provide and use in sort(). The table
 * view reads the comparator through getComparator() to change the sort column and direction, then
 * calls sort(). Subclasses provide the tree structure and the cell values.
 */
package com.evdevel.ui.proxies;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.treetable.AbstractTreeTableModel;
import com.evdevel.ui.treetable.TreeTableModel;
import com.evdevel.util.Message;
import com.evdevel.util.ProxySettings;

import java.util.Comparator;
import java.util.ResourceBundle;

public abstract class ProxiesTreeTableModel extends AbstractTreeTableModel
{    
    private static final ResourceBundle messages
                                  = AbstractApplication.getResourceBundle();    
    
    /**
     * Column indexes shared by the model, the comparators and the renderers; they index
     * columnNames and columnClasses.
     */
    public static final int COLUMN_SERVER    = 0;
    public static final int COLUMN_PORT      = 1;
    public static final int COLUMN_USE_AUTH  = 2;
    public static final int COLUMN_USER      = 3;    
    public static final int COLUMN_NORMAL    = 4;
    public static final int COLUMN_STATE     = 5;
    
    /**
     * Header texts, in the order of the COLUMN_ constants, resolved once from the application's
     * resource bundle when the class loads.
     */
    public static final String[] columnNames =
                                 {Message.Arg(AbstractApplication.getResourceBundle(),
                                                         "server.login"),
                                  Message.Arg(AbstractApplication.getResourceBundle(),
                                                                            "ftpbook.port"),
                                  Message.Arg(AbstractApplication.getResourceBundle(),
                                                                            "use.pr.auth"),
                                  Message.Arg(AbstractApplication.getResourceBundle(),
                                                                            "ftpbook.user"),
                                  Message.Arg(AbstractApplication.getResourceBundle(),
                                                                            "header.normal"),
                                  Message.Arg(AbstractApplication.getResourceBundle(),
                                                                            "proxi.state")
                                 };

    /**
     * Value class for each column. Column 0 is typed as TreeTableModel, which marks it as the tree
     * column, and the state column uses ProxyState so the table picks the state renderer.
     */
    public static final Class[] columnClasses  =
                                 {TreeTableModel.class,
                                  Integer.class,
                                  Boolean.class,
                                  String.class,
                                  Boolean.class,
                                  ProxySettings.ProxyState.class};
    
    private boolean stateColumnVisible = true;
    
    public ProxiesTreeTableModel(Object root)
    {
        super(root);
    }   
    
    @Override
    public Object getRoot()
    {
        return root;
        
    }
    
    public int getColumnCount()
    {
        if (getStateColumnVisible())
            return columnClasses.length - 1;
        else
            return columnClasses.length;
    }

    public String getColumnName( int column )
    {
        return Message.Arg( messages, columnNames[column] );
    }    
        
    @Override
    public Class getColumnClass( int column )
    {
        return columnClasses[column];
    }
    
    public abstract ColumnComparator getComparator();
    public abstract void sort();    
    
    public void setStateColumnVisible(boolean isVisible)
    {
        stateColumnVisible = isVisible;
    }
    
    /**
     * Package-private, so only classes in this package can query the state-column flag.
     */
    boolean getStateColumnVisible()
    {
        return stateColumnVisible;
    }
    
    /**
     * Holds the sort state shared by the view and the model; subclasses supply compare().
     */
    public static abstract class ColumnComparator
                          implements Comparator
    {
        /**
         * 1 for ascending, -1 for descending; subclasses multiply their raw compare result by it
         * to flip the order.
         */
        protected int                 sortDirection = 1;
        /**
         * -1 means no column has been chosen yet.
         */
        protected int                 sortColumn    = -1;
        protected int                 previousSortColumn = -1;

        public static final int SORT_BY_SERVER    = 0;
        public static final int SORT_BY_PORT      = 1;
        public static final int SORT_BY_USE_AUTH  = 2;
        public static final int SORT_BY_USER      = 3;
        public static final int SORT_BY_NORMAL    = 4;
        
        public ColumnComparator()
        {
        }
        
        public void setAscending(boolean ascending)
        {
            if( ascending )
            {
                sortDirection = 1;
            }
            else
            {
                sortDirection = -1;
            }
        }
        
        public boolean isAscending()
        {
            // Any value other than 1 counts as descending.
            if( sortDirection == 1 )
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        
        public void setSortColumn(int column)
        {
            // Keeps the replaced column so a caller can tell whether the same column was chosen
            // twice in a row.
            previousSortColumn = sortColumn;
            sortColumn = column;
        }
        
        public int getSortColumn()
        {
            return sortColumn;
        }
        
        public int getPreviousSortColumn()
        {
            return previousSortColumn;
        }        
    }
}
