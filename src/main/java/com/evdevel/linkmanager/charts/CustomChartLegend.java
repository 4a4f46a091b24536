/*
 * Shows chart legend entries as a sortable, single-selection table of LegendItem rows that all
 * read from one shared vector. Callers add items with AddItem and then call RefreshLegend, which
 * sorts them, hands the list to the table model, turns on selection events and restores the row
 * the user last picked. ClearLegend starts a new list and mutes events until the next refresh.
 * Clicking a header re-sorts through the comparator and updates the header's sort icon. A
 * right-click menu exports the table as CSV, and mouse releases report the selected item to the
 * registered LegendListener while events are on.
 */
package com.evdevel.linkmanager.charts;

import com.evdevel.AbstractApplication;
import com.evdevel.sort.ColumnDescriptor;
import com.evdevel.ui.ColorChooser;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.util.IconSet;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Collections;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class CustomChartLegend extends JPanel {
    
    private JTable mLegendList;
    /**
     * Backing list of LegendItem rows. ClearLegend replaces it with a new vector, and the model
     * sees that vector only after RefreshLegend passes it on.
     */
    private Vector mListData;
    private LegendListener mListener;
    /**
     * Stays false until the first RefreshLegend and becomes false again after ClearLegend; while
     * it is false, neither SelectItem nor a mouse selection notifies the listener.
     */
    private boolean mFireEvents = false;
    private int mColumnsNumber = 0;
    private String[] mColumnNames;
    /**
     * Sort order used for rows and header clicks; when it is null, header clicks do nothing and
     * rows stay in insertion order.
     */
    private ColumnDescriptor mComparator;
    private LegendModel mTableModel;
    /**
     * Item the user last chose, kept across refreshes and re-sorts so that the row with the same
     * description can be selected again.
     */
    private LegendItem mLastSelected;
    
    /**
     * Public palette of fixed RGB colors; kColorArray below holds the same sequence without the
     * first eleven entries.
     */
    public static final Color kLinkTextColorArray[] = {
        new Color(0, 119, 204),
        new Color(80, 180, 50),
        new Color(237, 86, 27),
        new Color(237, 239, 0),
        new Color(36, 203, 229),
        new Color(100, 229, 114),
        new Color(255, 150, 85),
        new Color(255, 242, 99),
        new Color(106, 249, 196),
        new Color(178, 222, 255),
        new Color(204, 204, 204),
        new Color(0, 204, 153), // Color light green
        new Color(51, 204, 0), // Color darker green
        new Color(204, 204, 0),
        new Color(204, 153, 0),
        new Color(204, 102, 0),
        new Color(204, 0, 102), // Darker Reds and pinks
        new Color(204, 0, 204),
        new Color(153, 0, 204),
        new Color(0, 0, 204), // Blues
        new Color(0, 102, 204),
        new Color(0, 153, 204),
        new Color(0, 204, 204), // more blue
        new Color(0, 255, 51), // lighter greens
        new Color(204, 255, 0), // yellow greens
        new Color(255, 204, 0), // Yellows
        new Color(255, 153, 0),
        new Color(255, 102, 0),
        new Color(255, 0, 102), // Pinks and lighter Blues
        new Color(204, 0, 255),
        new Color(153, 0, 255),
        new Color(0, 51, 255),
        new Color(0, 153, 255),
        new Color(0, 204, 255),
        new Color(51, 255, 204),
        new Color(51, 255, 51),
        new Color(204, 255, 51),
        
        new Color(204, 255, 51),
        new Color(255, 204, 51),
        new Color(255, 153, 51),
        new Color(255, 153, 51),
        new Color(255, 51, 153),
        new Color(255, 51, 255),
        new Color(153, 51, 255),
        new Color(102, 0, 255),
        new Color(51, 51, 255),
        new Color(51, 153, 255),
        new Color(51, 204, 255),
        new Color(102, 255, 204),
        new Color(102, 255, 153),
        new Color(204, 255, 102),
        new Color(255, 204, 102),
        new Color(255, 153, 102),
        new Color(255, 102, 153),
        new Color(255, 102, 255),
        new Color(153, 102, 255),
        new Color(102, 102, 255),
        new Color(102, 153, 255),
        new Color(153, 255, 204),
        new Color(204, 255, 153),
        new Color(255, 255, 153),
        new Color(255, 153, 153),
        new Color(255, 153, 255),
        new Color(204, 153, 255),
        new Color(153, 153, 255),
        new Color(153, 204, 255),
        new Color(153, 255, 255),
        new Color(204, 255, 204), // Tick pastel green
        new Color(255, 255, 204), // Tick pastel yellow
        new Color(255, 204, 204), // Tick pastel pink
        new Color(255, 204, 255),
        new Color(204, 204, 255), // Tick pastel blue
        new Color(204, 255, 255), // Tick pastel white blue
    };
    public static final Color kColorArray[] = {
        new Color(0, 204, 153), // Color light green
        new Color(51, 204, 0), // Color darker green
        new Color(204, 204, 0),
        new Color(204, 153, 0),
        new Color(204, 102, 0),
        new Color(204, 0, 102), // Darker Reds and pinks
        new Color(204, 0, 204),
        new Color(153, 0, 204),
        new Color(0, 0, 204), // Blues
        new Color(0, 102, 204),
        new Color(0, 153, 204),
        new Color(0, 204, 204), // more blue
        new Color(0, 255, 51), // lighter greens
        new Color(204, 255, 0), // yellow greens
        new Color(255, 204, 0), // Yellows
        new Color(255, 153, 0),
        new Color(255, 102, 0),
        new Color(255, 0, 102), // Pinks and lighter Blues
        new Color(204, 0, 255),
        new Color(153, 0, 255),
        new Color(0, 51, 255),
        new Color(0, 153, 255),
        new Color(0, 204, 255),
        new Color(51, 255, 204),
        new Color(51, 255, 51),
        new Color(204, 255, 51),
        
        new Color(204, 255, 51),
        new Color(255, 204, 51),
        new Color(255, 153, 51),
        new Color(255, 153, 51),
        new Color(255, 51, 153),
        new Color(255, 51, 255),
        new Color(153, 51, 255),
        new Color(102, 0, 255),
        new Color(51, 51, 255),
        new Color(51, 153, 255),
        new Color(51, 204, 255),
        new Color(102, 255, 204),
        new Color(102, 255, 153),
        new Color(204, 255, 102),
        new Color(255, 204, 102),
        new Color(255, 153, 102),
        new Color(255, 102, 153),
        new Color(255, 102, 255),
        new Color(153, 102, 255),
        new Color(102, 102, 255),
        new Color(102, 153, 255),
        new Color(153, 255, 204),
        new Color(204, 255, 153),
        new Color(255, 255, 153),
        new Color(255, 153, 153),
        new Color(255, 153, 255),
        new Color(204, 153, 255),
        new Color(153, 153, 255),
        new Color(153, 204, 255),
        new Color(153, 255, 255),
        new Color(204, 255, 204), // Tick pastel green
        new Color(255, 255, 204), // Tick pastel yellow
        new Color(255, 204, 204), // Tick pastel pink
        new Color(255, 204, 255),
        new Color(204, 204, 255), // Tick pastel blue
        new Color(204, 255, 255), // Tick pastel white blue
    };

    public CustomChartLegend() {
        this( null );
    }
    /**
     * Default three-column layout of description, percent and a total column, whose header comes
     * from the bundle key totalLbl, or "total.links" when totalLbl is null; it installs the item
     * renderer and the built-in comparator.
     */
    public CustomChartLegend( String totalLbl ) {
        this(
            3,
            new String[] { 
                Message.Arg(AbstractApplication.getBundle(),"event.description"),              
                Message.Arg(AbstractApplication.getBundle(),"percent"),
                Message.Arg(AbstractApplication.getBundle(),totalLbl == null ? "total.links" : totalLbl)
            }, 
          true, true
        );
    }
    
    /**
     * columnNames must hold at least columns entries, because the model indexes it by column
     * number for the headers.
     */
    public CustomChartLegend(int columns, String[] columnNames, 
                             boolean showRenderer, boolean useComparator) {
        super(new BorderLayout());
        this.mColumnsNumber = columns;
        this.mColumnNames = columnNames;
        
        mListData = new Vector();
        
        mTableModel = new LegendModel(mListData, mColumnsNumber, mColumnNames);
        
        mLegendList = new JTable(mTableModel);
        mLegendList.setBackground(Color.WHITE);
        mLegendList.setOpaque(false);
        mLegendList.setAutoscrolls(true);
        mLegendList.updateUI();
        mLegendList.setShowGrid(false);
        mLegendList.setIntercellSpacing(new Dimension(0,0));
        // Single selection matches LegendListener, which reports one item at a time.
        mLegendList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        mLegendList.setFocusable(false);
        mLegendList.addMouseListener(new PopupExportListener());
        
        JTableHeader tableHeader = mLegendList.getTableHeader();
        tableHeader.setDefaultRenderer(new HeaderRenderer());
        tableHeader.addMouseListener(new HeaderClickListener());
        
        // Registered for LegendItem.class because the model reports that class for every column,
        // so this renderer draws every cell.
        if(showRenderer)
            mLegendList.setDefaultRenderer(LegendItem.class, new 
                                           DefaultLegendRenderer(mLegendList));
        if(useComparator) mComparator = new LegendComparator();
    
        // Both this listener and the popup listener receive the same mouse events on the table.
        mLegendList.addMouseListener(new LegendSelectionListener());
        SetTableWidths();
        add(new CustomScrollPane(mLegendList, Color.WHITE), BorderLayout.CENTER);
    }
    
    /**
     * Forgetting the last choice makes the next RefreshLegend clear the selection and report null
     * to the listener.
     */
    public void Reset() { this.mLastSelected = null; }
    
    /**
     * Gives the description column a preferred width of 400 and each other column 50, so the
     * description gets most of the table's width.
     */
    private void SetTableWidths() {
        TableColumnModel tableModel = mLegendList.getColumnModel();
        
        for(int i=0; i<tableModel.getColumnCount(); i++) {
            TableColumn column = tableModel.getColumn(i);
            if(i == 0)column.setPreferredWidth(400);
            else column.setPreferredWidth(50);
        }
    }
    
    /**
     * Finds the row by description text rather than by object identity, so an item kept from an
     * earlier list still finds its counterpart after the legend is rebuilt. With a match it
     * selects that row; with no match or a null argument it clears the selection. The listener
     * then receives the matching current item, or null, but only while events are enabled.
     */
    public void SelectItem(LegendItem toSelect) {
       
        LegendItem selected = null;
        
        if(toSelect != null) {
            
            int index = -1;      
        
            for(int i=0; i<mListData.size(); i++) {
                LegendItem current = (LegendItem)mListData.elementAt(i);
                if(current.GetDescription().equals(toSelect.GetDescription())) {
                    index = i;
                    selected = current;
                    break;
                }
            }
            
            if(index != -1) {
                ListSelectionModel selModel = mLegendList.getSelectionModel();
                selModel.setSelectionInterval(index, index);
            } else { 
                mLegendList.clearSelection();
            }
        } else {
            mLegendList.clearSelection();
        }
        
        if(mFireEvents && mListener != null)
            mListener.itemSelected(selected);
    }
    
    /**
     * Registered for Object.class, so it draws LegendItem cells only when the constructor
     * installed no renderer for LegendItem.class.
     */
    public void SetRenderer(TableCellRenderer renderer) { 
        mLegendList.setDefaultRenderer(Object.class, renderer);
    }
    
    
    public void SetComparator(ColumnDescriptor comparator) { 
        this.mComparator = comparator;
    }
    
    public void RegisterListener(LegendListener listener) { 
        this.mListener = listener;
    }
    
    /**
     * The item is not shown until RefreshLegend, and it goes into whichever vector the last
     * ClearLegend created.
     */
    public void AddItem(LegendItem item) { mListData.add( item ); }
    
    /**
     * The table keeps showing the old rows until RefreshLegend, since only that method gives the
     * new vector to the model.
     */
    public void ClearLegend() { 
        mFireEvents = false;
        mListData = new Vector();
    }
    
    /**
     * Sorting first makes new rows appear already ordered by the current column. The whole-table
     * event makes the JTable read the row count and values again. Events are enabled only at the
     * end, and SelectItem then restores the user's last choice by description and notifies the
     * listener.
     */
    public void RefreshLegend() {
        
        if(mComparator != null)
            Collections.sort(mListData, mComparator);
            
        mTableModel.SetListData(mListData);
        mLegendList.tableChanged(new TableModelEvent(mTableModel));
        mLegendList.revalidate();

        revalidate();
        
        mFireEvents = true;
        SelectItem(mLastSelected);
    }
    
    /**
     * Asks for a target file, starting in the directory saved by the last export or else the
     * user's home, and writes the table with the application's CSV separator.
     */
    public void ExportToCSV() {
         
         String path = AbstractApplication.GetApplicationStorage(
                 ).getString( "Chart.Export.CSV.Last.Path", 
                 System.getProperty("user.home") );
        
         JFileChooser chooser = new JFileChooser( path );
                  
         if (chooser.showSaveDialog(mLegendList) != JFileChooser.APPROVE_OPTION)
             return;

         File f = chooser.getSelectedFile();
         
         if(f == null) return;
         if(f.isDirectory()) return;
         
         // A name without any dot gets .csv appended, so "report" becomes "report.csv" while
         // "report.txt" is kept.
         if(f.getName().indexOf('.') == -1) {
             f = new File( f.getAbsolutePath() + ".csv");
         }
         
         // An existing file is overwritten only after the user answers Yes; any other answer ends
         // the export without writing.
         if(f.exists()) {
             
             int res = JOptionPane.showConfirmDialog(mLegendList, 
                     Message.Arg(AbstractApplication.getBundle(),"file.overwrite"), 
                     Message.Arg(AbstractApplication.getBundle(),"warning"), 
                     JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
             
             if(res != JOptionPane.YES_OPTION) return;
         }
         
         // Stores the folder rather than the file, so the next chooser opens there.
         String lastDirectory = f.getParentFile().getAbsolutePath();
         
         AbstractApplication.GetApplicationStorage(
                 ).setString("Chart.Export.CSV.Last.Path",
                  lastDirectory );
         
         ColorChooser.exportTable(mLegendList, 
                 f,  AbstractApplication.GetInstanceCSVSeparator() );
    }
    
    /**
     * Checks for the popup trigger on click, press and release because platforms differ in which
     * of these events carries it.
     */
    class PopupExportListener extends MouseAdapter {
        
        @Override
        public void mouseClicked(MouseEvent e) { showPopup( e ); }
        @Override
        public void mousePressed(MouseEvent e) { showPopup( e ); }
        @Override
        public void mouseReleased(MouseEvent e) { showPopup( e ); }
        
        public void showPopup( MouseEvent e ) {
         
            if (!e.isPopupTrigger()) return;
              
            // Builds a new menu on each trigger; its only entry runs ExportToCSV.
            JPopupMenu properties = new JPopupMenu();
      
            JMenuItem export = new JMenuItem( 
                    Message.Arg(AbstractApplication.getBundle(),"kw.export") );

            export.addActionListener(new ActionListener () {
                        public void actionPerformed(ActionEvent e) {
                            ExportToCSV();  
                        }
                    });
            
            properties.add(export);
            properties.show( e.getComponent(), e.getX(), e.getY());
        }
    }
    
    /**
     * Orders LegendItems by the column chosen by the switch value: 0 by description ignoring case,
     * 1 by percent, 2 by number. For 1 and 2 the first item's value is subtracted from the
     * second's, so with isAsc true larger values come first. For example, percents 0.25 and 0.40
     * give db 0.15 and compared 1, so the 0.25 item sorts after. When isAsc is false the result is
     * negated, and any other column compares as equal.
     */
    class LegendComparator extends ColumnDescriptor {
        @Override
        protected int compareItems(Object o1, Object o2, int asc, boolean isAsc) {
            int compared = 0;
            
            LegendItem item1 = (LegendItem)o1;
            LegendItem item2 = (LegendItem)o2;
            
            switch(asc) {
                case 0 : compared = 
                          item1.GetDescription().compareToIgnoreCase(
                          item2.GetDescription());
                         break;
                         
                case 1 : double db = item2.GetPercent() - item1.GetPercent();
                         if(db > 0) compared = 1;
                         if(db < 0) compared = -1;
                         
                         break;
                
                case 2 : compared = item2.GetNumber() - item1.GetNumber();
                         break;
                
                default:;
            }
            
            return isAsc ? compared : -compared;
        }
    }
    
    /**
     * Converts the clicked view column to a model column so that sorting follows the data field
     * even after columns are dragged. The vector is sorted in place, and because the model holds
     * the same vector after RefreshLegend, a repaint shows the new order. Row indexes change, so
     * the last choice is selected again by description, which also notifies the listener when
     * events are on.
     */
    class HeaderClickListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            if(mComparator == null) return;
            
            JTableHeader tableHeader = ((JTableHeader)e.getSource());
            
            int tableColumn = tableHeader.columnAtPoint(e.getPoint());
            int modelColumn = mLegendList.convertColumnIndexToModel(tableColumn);
            
                 
            mComparator.setSortColumn(modelColumn);
            Collections.sort(mListData, mComparator);
            
            mLegendList.repaint();
            SelectItem(mLastSelected);
            tableHeader.repaint();
        }
    }
    
    /**
     * One renderer instance draws every header cell, so the icon is set or cleared on each call.
     * Only the view column that matches the comparator's sort column gets the ascending or
     * descending icon.
     */
    class HeaderRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table,
          Object value, boolean isSelected, boolean hasFocus,
          int row, int tableColumn) {
            
            Component c = super.getTableCellRendererComponent(table, value, 
                                         isSelected, hasFocus, row, tableColumn);
            
            JTableHeader tableHeader = table.getTableHeader();
            this.setHorizontalAlignment(SwingConstants.CENTER);
            this.setHorizontalTextPosition(SwingConstants.LEFT);
            this.setForeground(tableHeader.getForeground());
            this.setBackground(tableHeader.getBackground());
            
            if(mComparator != null) {
                if(tableColumn == 
                   table.convertColumnIndexToView(mComparator.getSortColumn())) {
                    if(mComparator.isAscending())
                        this.setIcon(IconSet.sortAscendingIcon);
                    else
                        this.setIcon(IconSet.sortDescendingIcon);
                } else {
                    this.setIcon(null);
                }
            } else {
                this.setIcon(null);
            }
            
            
            setBorder(UIManager.getBorder("TableHeader.cellBorder"));
            return c;
        }
    }
    
    /**
     * Reads rows directly from the shared vector instead of DefaultTableModel's own storage. Every
     * cell value is the whole LegendItem and every column reports LegendItem as its class, so the
     * renderer decides per column which field to show.
     */
    class LegendModel extends DefaultTableModel {
        Vector listData;
        String[] columnNames;
        int columnNumber;
        
        public LegendModel(Vector listData, int columnNo, String[] columnNames) { 
            this.listData = listData;
            this.columnNames = columnNames;
            this.columnNumber = columnNo;
        }
        
        @Override
        public int getColumnCount() { return columnNumber; }
        
        @Override
        public int getRowCount() { 
            if( listData == null) return 0;
            else return listData.size(); 
        }
        
        @Override
        public Class getColumnClass(int i) { return LegendItem.class; }
        
        @Override    
        public Object getValueAt(int row, int column) {
            if(listData == null) return "CACAMACA";
            else return listData.elementAt(row);
        }
        
        @Override
        public String getColumnName(int col) {
            // Headers are null when no names were given; otherwise col must be a valid index into
            // columnNames.
            if(columnNames == null) return null;
            else return columnNames[col];
        }
        
        public void SetListData(Vector listData) { this.listData = listData; }
    }
    
    /**
     * On mouse release, reads the row the click selected. While events are enabled, the listener
     * gets that item, or null when no row is selected. mLastSelected is updated either way so that
     * RefreshLegend and header sorts can restore it.
     */
    class LegendSelectionListener extends MouseAdapter {
        
        @Override
        public void mouseReleased(MouseEvent e) {
           
          if(mFireEvents && mListener != null) {
            
              int index = mLegendList.getSelectedRow();
          
              if( index >= 0) {
                  Object o = mListData.get(index);
                  mListener.itemSelected((LegendItem)o);
              } else {
                  mListener.itemSelected(null);
              }
          }
          
          int index = mLegendList.getSelectedRow();
          if(index >= 0) {
              Object o = mListData.get(index);
              mLastSelected = (LegendItem)o;
          } else {
              mLastSelected = null;
          }
        }

    }
}
