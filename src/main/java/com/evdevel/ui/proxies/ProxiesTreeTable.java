/*
 * Shows proxy categories and their proxies as a sortable tree table, and keeps its layout between
 * sessions. Values come from a ProxiesTreeTableModel and are painted by per-class cell renderers,
 * with a special renderer for the check state. A header click changes the model's shared
 * ColumnComparator, asks the model to sort, then restores the tree's expanded or collapsed state.
 * LoadPrefs and SavePrefs read and write the sort column, the sort direction, the expand flag and
 * each column width in application storage, under keys that the Set...Key methods may replace
 * beforehand.
 */
package com.evdevel.ui.proxies;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.treetable.JTreeTable;
import com.evdevel.util.Message;
import com.evdevel.util.ProxySettings;
import com.evdevel.util.ProxiesCategory;
import com.evdevel.util.ReportHtmlBuilder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.Comparator;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

public class ProxiesTreeTable                      extends JTreeTable
{
    /**
     * Base key for column widths; the column index is appended, so column 2 is stored as
     * "ProxiesManager.kColumnWidth2".
     */
    private String                 mColumnWidthKey        = "ProxiesManager.kColumnWidth";
    private String                 mComparatorCriteriaKey = "ProxiesManager.kComparatorCriteria";
    private String                 mComparatorOrderKey    = "ProxiesManager.kComparatorOrder";
    /**
     * Storage key for mExpandAllNodes; mDefaultExpandedCollapsedTree is the value used when
     * nothing is stored yet.
     */
    private String                 mExpandedCollapsedTreeKey = "ProxiesManager.kExpandedCollapsedTree";
    private boolean                mDefaultExpandedCollapsedTree = true;    
    /**
     * Whether the tree was last fully expanded (true) or collapsed (false); kept current by
     * expandAllNodes and CollapseAllNodes, and reapplied after each header-click sort.
     */
    private boolean                mExpandAllNodes;
    
    private ProxiesTreeTableModel  mTreeTableModel;
    /**
     * The model's comparator, held here so the header listener and the header renderer share one
     * sort column and direction with the model's sort().
     */
    private ProxiesTreeTableModel.ColumnComparator        mComparator;  
        
    public ProxiesTreeTable(ProxiesTreeTableModel treeTableModel)
    {
        // Uses the default node renderer for the tree column.
        this(treeTableModel, new ProxiesTreeNodeRenderer());
    }    
    
    public ProxiesTreeTable(ProxiesTreeTableModel treeTableModel, AbstractProxiesTreeNodeRenderer renderer)
    {
        super(treeTableModel, renderer);
        // Binds the renderer to this table; it runs after super() because the table exists only
        // from then on.
        renderer.SetTable(this);
                
        mTreeTableModel = treeTableModel;
        mComparator     = mTreeTableModel.getComparator();        

        // Hides the synthetic root so categories appear as the top level.
        tree.setRootVisible( false );
        setDefaultRenderer(Integer.class, new TableCellRenderer());
        setDefaultRenderer(Boolean.class, new TableCellRenderer() ); 
        setDefaultRenderer(String.class,  new TableCellRenderer() ); 
        // The state column gets its own renderer, which can return a progress bar or an icon label
        // instead of text.
        setDefaultRenderer(ProxySettings.ProxyState.class, new ProxyStateColumnRenderer(this) ); 
        
        getTableHeader().setDefaultRenderer( new TableHeaderRenderer() );
        
        getTableHeader().addMouseListener( new HeaderClickListener() ); 
        setShowVerticalLines( false );       
        
        setRowHeight( 16 );
        getSelectionModel().setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
        setAutoResizeMode( JTable.AUTO_RESIZE_ALL_COLUMNS );

        // An initial width for the tree column; LoadPrefs may replace it later with a stored
        // value.
        getColumnModel().getColumn( 0 ).setPreferredWidth( 150 );
        AbstractUserInterface.configureTable(this);
        
        // Registers the tree with the tooltip manager so tooltips from tree nodes can appear.
        ToolTipManager.sharedInstance().registerComponent( getTree() );        
    }    
    
    /**
     * Puts another proxies model in; the sort settings of the current comparator carry over to
     * the new one.
     */
    public void setModel(ProxiesTreeTableModel treeTableModel)
    {
        // Copies the sort column and direction from the old comparator, so a model swap keeps the
        // current sort order instead of falling back to the new comparator's defaults.
        ProxiesTreeTableModel.ColumnComparator comparator = treeTableModel.getComparator();
        comparator.setSortColumn(mComparator.getSortColumn());
        comparator.setAscending(mComparator.isAscending());
        mTreeTableModel = treeTableModel;
        mComparator = comparator;
        // Hands the model to the base tree table only after both fields are updated, so the
        // renderers and the listener already see the new comparator.
        setTreeTableModel(treeTableModel);
    }

    /**
     * Key setters take effect only on later LoadPrefs/SavePrefs calls, so call them before
     * LoadPrefs to read the right entries.
     */
    public void SetColumnWidthKey(String key)
    {
        mColumnWidthKey = key;
    }

    public void SetComparatorCriteriaKey(String key)
    {
        mComparatorCriteriaKey = key;
    }

    public void SetComparatorOrderKey(String key)
    {
        mComparatorOrderKey = key;
    }
    
    public void SetExpandedCollapsedTreeKey(String key)
    {
        mExpandedCollapsedTreeKey = key;
    }    
    
    /**
     * Restores the expand state, the sort settings and the column widths; the comparator is only
     * configured here and no sort is started.
     */
    public void LoadPrefs()
    {
        mExpandAllNodes = AbstractApplication.GetApplicationStorage().getBoolean(mExpandedCollapsedTreeKey, mDefaultExpandedCollapsedTree);
        if (! mExpandAllNodes)
        {
            CollapseAllNodes();
        }
        else
        {
            expandAllNodes();
        } 
        
        boolean sortAscending = AbstractApplication.GetApplicationStorage().getBoolean(mComparatorOrderKey , true);
        int sortColumn = AbstractApplication.GetApplicationStorage().getInt( mComparatorCriteriaKey, 0 );
        // Rejects a stored sort column outside the visible columns; for example, a stored 7 with 5
        // columns becomes 0.
        if ((sortColumn < 0) || (sortColumn >= getColumnCount()))
        {
            sortColumn = 0;
        }
        mComparator.setSortColumn( sortColumn );
        mComparator.setAscending( sortAscending );        
        
        TableColumnModel columnModel = getColumnModel();
        // Gives column 0 a fallback of 300; the loop below reads column 0 again, but its fallback
        // there is this width, so 300 stays the effective default.
        columnModel.getColumn( 0 ).setPreferredWidth( AbstractApplication.GetApplicationStorage().getInt( mColumnWidthKey + 0, 300 ) );
        
        for (int ef = 0; ef < mTreeTableModel.getColumnCount(); ef++) 
        {
            // Each column's fallback is its current preferred width, so a missing entry leaves
            // that column unchanged.
            columnModel.getColumn(ef).setPreferredWidth(
                AbstractApplication.GetApplicationStorage().getInt( mColumnWidthKey + ef, columnModel.getColumn( ef ).getPreferredWidth() ));
        }     
    }    
    
    /**
     * Writes back the same keys LoadPrefs reads, one width entry per model column, using each
     * column's preferred width.
     */
    public void SavePrefs()
    {
        AbstractApplication.GetApplicationStorage().setBoolean(mExpandedCollapsedTreeKey, mExpandAllNodes);        
        AbstractApplication.GetApplicationStorage().setInt( mComparatorCriteriaKey, mComparator.getSortColumn() );
        AbstractApplication.GetApplicationStorage().setBoolean( mComparatorOrderKey,  mComparator.isAscending() );

        int columnCount = mTreeTableModel.getColumnCount();
        TableColumnModel columnModel = getColumnModel();
        for (int ef = 0; ef < columnCount; ef++)
        {
            AbstractApplication.GetApplicationStorage().setInt( mColumnWidthKey + ef, columnModel.getColumn( ef ).getPreferredWidth() );
        }        
    }   
    
    /**
     * Records the collapsed state so SavePrefs and the header-click re-sort keep it.
     */
    @Override
    public void CollapseAllNodes()
    {
        super.CollapseAllNodes();
        mExpandAllNodes = false;
    }
    
    @Override
    public void expandAllNodes()
    {
        super.expandAllNodes();
        mExpandAllNodes = true;
    }    
        
    /**
     * Shared renderer for Integer, Boolean and String cells, with centred text and striped rows.
     */
    protected static class TableCellRenderer
            extends DefaultTableCellRenderer
    {
        public TableCellRenderer()
        {
        }

        @Override
        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row, int column)
        {
            // The same component paints every cell, so text, icon and font are cleared first;
            // otherwise a value from the previous cell would remain.
            super.setText( null );
            super.setIcon( null );
            super.setFont( null );
            super.setHorizontalAlignment( SwingConstants.CENTER );
                        
            if( !isSelected )
            {                
                super.setForeground( Color.BLACK );
                // Even rows use the table background and odd rows use the report's alternate
                // colour, for example row 3 gets the alternate colour.
                super.setBackground( row % 2 == 0 ?
                                     table.getBackground() :
                                     ReportHtmlBuilder.getAlternateRowColor() );
            }
            else
            {
                super.setForeground( table.getSelectionForeground() );
                super.setBackground( table.getSelectionBackground() );
            }            
                                          
            // An empty cell keeps only the cleared content and the row colours set above.
            if( value == null )
                return this;                     
            
            if (value instanceof String)
            {                
                super.setText( (String)value );
            }
            else if (value instanceof Integer)
            {                
                super.setText( String.valueOf(((Integer)value).intValue()) );
            }
            else if (value instanceof Boolean)
            {
                Boolean val = (Boolean)value;
                // True shows the OK icon and no text; false leaves the cell blank.
                if (val.booleanValue())
                {
                    URL okURL = ClassLoader.
                                getSystemResource(
                        "com/evdevel/ui/images/state-ok.png");
                    super.setText( null );
                    super.setIcon( new ImageIcon( okURL ) );

                }
            }
            
            return this;        
        }
        
    }    
    
    /**
     * Renders ProxyState values: a waiting text for UNSET, an animated bar for CHECKING, and OK or
     * not-OK icons for VALID and INVALID.
     */
    public static class ProxyStateColumnRenderer extends DefaultTableCellRenderer
    {
        private JLabel mLabel;
        private JProgressBar mProgressBar;
        private JTable mTable;
        
        public ProxyStateColumnRenderer(JTable table)
        {
            super();
            
            mTable = table;
            mLabel = new JLabel();
            
            // This shared bar is never added to a container. It reports itself as displayable, and
            // its repaint requests go to the table, which is the component that actually paints
            // it.
            mProgressBar = new JProgressBar()
            {
                @Override
                public boolean isDisplayable()
                {
                    return true;
                }

                @Override
                public void repaint()
                {
                    if (mTable != null)
                        mTable.repaint();
                }
            };
            
            mProgressBar.setIndeterminate(true);
        }
        
        @Override
        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row, int column)
        {            
            // The label must be opaque, or the row background set below would not be painted.
            mLabel.setOpaque(true);                          
            
            // Only the state column is handled; any other column returns this renderer as it is.
            if (column == ProxiesTreeTableModel.COLUMN_STATE)   
            {                
                if( !isSelected )
                {                
                    mLabel.setForeground( Color.BLACK );
                    
                    mLabel.setBackground( row % 2 == 0 ?
                                         table.getBackground() :
                                         ReportHtmlBuilder.getAlternateRowColor() );
                }
                else
                {
                    mLabel.setForeground( table.getSelectionForeground() );
                    mLabel.setBackground( table.getSelectionBackground() );
                }            
                                              
                if( value == null )
                {
                    mLabel.setText( null );
                    mLabel.setIcon( null );
                    
                    return mLabel;                     
                }
                
                // The cast assumes the column's values are ProxyState, which matches the class
                // registered for this renderer.
                ProxySettings.ProxyState state = (ProxySettings.ProxyState)value;
                if (state.equals(ProxySettings.ProxyState.UNSET))
                {
                    mLabel.setIcon(null);
                        
                    String label = Message.Arg(AbstractApplication.getResourceBundle(),
                                                      "progress.report.waiting");
                    mLabel.setText(label);
                        
                    mLabel.setHorizontalAlignment(JLabel.CENTER);
                        
                    return mLabel;                        
                }
                else if (state.equals(ProxySettings.ProxyState.CHECKING))
                {
                    // Every CHECKING cell returns the same bar instance, painted in turn for each
                    // row.
                    return mProgressBar;
                }                
                else if (state.equals(ProxySettings.ProxyState.VALID))
                {
                    URL okURL = ClassLoader.
                                getSystemResource(
                        "com/evdevel/ui/images/state-ok.png");
                    
                    mLabel.setText(null);
                        
                    ImageIcon icon = new ImageIcon( okURL ) ;
                    mLabel.setIcon(icon);                    
                        
                    mLabel.setHorizontalAlignment(JLabel.CENTER);
                        
                    return mLabel;
                }
                else if (state.equals(ProxySettings.ProxyState.INVALID))
                {
                    URL okURL = ClassLoader.
                                getSystemResource(
                        "com/evdevel/ui/images/state-not-ok.png");
                    
                    mLabel.setText( null );
                    
                    ImageIcon icon = new ImageIcon( okURL );
                    mLabel.setIcon(icon);        
                    
                    mLabel.setHorizontalAlignment(JLabel.CENTER);
                        
                    return mLabel;                    
                }
            }
            
            // Reached for other columns and for any state that none of the branches above handles.
            return this;        
        }
        
    }      
            
    /**
     * Orders ProxiesCategory objects by name, ignoring case; any other element type fails on the
     * cast.
     */
    public static class ProxyNameComparator
            implements Comparator
    {                
        public int compare( Object o1, Object o2 )
        {            
            ProxiesCategory elem1 = (ProxiesCategory)o1;
            ProxiesCategory elem2 = (ProxiesCategory)o2;
            
            return elem1.getName().compareToIgnoreCase(elem2.getName()) ;            
        }        
    }
    
    /**
     * Sorts by the clicked column; clicking the current sort column again reverses the direction.
     */
    protected class HeaderClickListener
            extends MouseAdapter
    {
        @Override
        public void mouseClicked( MouseEvent ev )
        {
            JTable table = ( (JTableHeader)ev.getSource() ).getTable();
            TableColumnModel columnModel = table.getColumnModel();

            int viewColumn = columnModel.getColumnIndexAtX( ev.getX() );
            // Converts to a model index so sorting still follows the clicked column after the user
            // moves columns.
            int column = table.convertColumnIndexToModel( viewColumn );
                                          
            mComparator.setSortColumn(column);
            // setSortColumn has just stored the old column as the previous one, so this test is
            // true only on a repeat click. For example, with the sort on column 1, clicking column
            // 1 again toggles the direction, while clicking column 2 keeps it.
            if (column == mComparator.getPreviousSortColumn())
                mComparator.setAscending(!mComparator.isAscending());

            // Repaints the header so the sort icon moves to the new column.
            table.getTableHeader().repaint();

            mTreeTableModel.sort();
            updateUI();
            
            // Reapplies the recorded expand state once the sort and the UI refresh are done.
            if (! mExpandAllNodes)
            {
                CollapseAllNodes();
            }
            else
            {
                expandAllNodes();
            }
        }
    }    
    
    /**
     * Header renderer that marks the model's sort column with an icon that depends on the
     * direction.
     */
    protected class TableHeaderRenderer
            extends DefaultTableCellRenderer
    {
        public TableHeaderRenderer()
        {
            super();
            super.setHorizontalAlignment( SwingConstants.CENTER );
            super.setHorizontalTextPosition( SwingConstants.LEFT );
        }

        @Override
        public Component getTableCellRendererComponent( JTable table,
                                                        Object value,
                                                        boolean isSelected,
                                                        boolean hasFocus,
                                                        int row,
                                                        int column )
        {
            JTableHeader th = table.getTableHeader();

            super.setForeground( th.getForeground() );
            super.setBackground( th.getBackground() );
            Font font = th.getFont();

            // Compares the model index, not the view index, so the icon stays on the right header
            // after columns are moved.
            if( table.convertColumnIndexToModel( column ) != mComparator.getSortColumn() )
            {
                super.setIcon( null );
            }
            else
            {
                Icon icon = mComparator.isAscending() ?
                            AbstractUserInterface.getDeleteIcon() :
                            AbstractUserInterface.getCloseIcon();
                
                super.setIcon( icon );
            }
            
            super.setFont( font );
            super.setText( ( value == null ) ? "" : value.toString() );

            // Uses the look-and-feel header border so these cells match standard headers.
            super.setBorder( javax.swing.UIManager.getBorder(
                "TableHeader.cellBorder" ) );

            return this;
        }
    }    
}
