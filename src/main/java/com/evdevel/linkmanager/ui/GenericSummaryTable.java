/*
 * Shows a header-less, one-row table of integer totals under another table and keeps its column
 * widths and horizontal scroll in step with that table. SetValues puts a new Model over the given
 * array on the event thread, then SynchronizeTableWidths copies column widths from the table
 * passed to SynchronizeWithTable. When that table is a FixedColumnsTable, a bold label on the left
 * is sized to the fixed columns' width, and the summary columns match the scrollable columns that
 * follow them. The summary's viewport also follows that table's horizontal scroll bar.
 * SynchronizeWithTable must run before SynchronizeTableWidths, because the latter reads
 * mSyncTable.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.FixedColumnsTable;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

public class GenericSummaryTable extends JPanel
{
	/**
	 * Array read by the next Model that is created; each Model captures the reference when it is
	 * constructed.
	 */
	private int[]         mValues;
	/**
	 * Table whose column widths are copied; set only by SynchronizeWithTable.
	 */
	private JTable        mSyncTable;
    private JTable        mTable;
	/**
	 * Left-hand label; it is part of the panel only while the synchronized table is a
	 * FixedColumnsTable.
	 */
	private JLabel       mEmptyComponent;
	private JScrollPane   mScroll;
	/**
	 * In fixed-columns mode, this listener is told the label's width after each synchronization.
	 */
	private ResizeListener mResizeListener;
	/**
	 * The parent's vertical scroll bar width becomes the panel's right inset in
	 * SynchronizeTableWidths.
	 */
	private AbstractDetailsView mParent;
	
	public GenericSummaryTable(AbstractDetailsView in_parent)
	{
		super(new BorderLayout());
		
		mParent = in_parent;
		
		// mValues is still null here, so this first Model has no rows and no columns.
		mTable = new JTable(new Model());
		// A zero horizontal gap keeps each cell as wide as its column, so copied widths add up
		// exactly as in the other table.
		mTable.setIntercellSpacing(new Dimension(0, 1));
		mTable.setShowHorizontalLines(false);
		mTable.setShowVerticalLines(false);
		mTable.setShowGrid(false);
		mTable.setTableHeader(null);
		// Model reports Integer for every column, so the Integer registration is the one used for
		// its cells.
		mTable.setDefaultRenderer(Integer.class, new Renderer());
        mTable.setDefaultRenderer(String.class, new Renderer());
		
		mEmptyComponent = new JLabel(Message.Arg(AbstractApplication.GetResourceBundle(), "total"));
        mEmptyComponent.setFont(new Font(mEmptyComponent.getFont().getName(), Font.BOLD, mEmptyComponent.getFont().getSize()));
		mEmptyComponent.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 0));
		// With auto-resize off, the widths set in SynchronizeTableWidths are kept instead of being
		// stretched to fill the viewport.
		mTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		mScroll = new CustomScrollPane(mTable);
		mScroll.setBorder(BorderFactory.createEmptyBorder());
		// Both scroll bars are hidden; horizontal scrolling is driven from the other table's
		// scroll bar through setViewPosition.
		mScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		mScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		add(mScroll, BorderLayout.CENTER);
	}
	
	public void SetMessage(String mesage)
	{
		mEmptyComponent.setText(mesage);
	}

	/**
	 * Indents the label by the width of header column `column`, so a column 120 pixels wide gives
	 * a 120-pixel left border in place of the constructor's 3. The width is recomputed on mouse
	 * release and when the header is moved, resized or shown; an index past the column count
	 * changes nothing.
	 */
	public void SychronizeLabelBorderWithColumn(final JTableHeader header, final int column )
	{
	    header.addMouseListener( new MouseAdapter() {
            public void mouseReleased(MouseEvent evt)
            {
                if ( column >= header.getColumnModel().getColumnCount() )
                    return;
                
                int  width = header.getColumnModel().getColumn(column).getWidth();
                mEmptyComponent.setBorder(BorderFactory.createEmptyBorder(0, width, 0, 0 ));
                
                mEmptyComponent.revalidate();
                mEmptyComponent.repaint();
                // The whole panel is revalidated because the label's preferred width changed with
                // its border.
                GenericSummaryTable.this.revalidate();
            }
        });
	    
	    header.addComponentListener( new ComponentListener() {
            public void componentHidden(ComponentEvent e)
            {}
            
            public void componentMoved(ComponentEvent e)
            {
                if ( column >= header.getColumnModel().getColumnCount() )
                    return;
                
                int  width = header.getColumnModel().getColumn(column).getWidth();
                mEmptyComponent.setBorder(BorderFactory.createEmptyBorder(0, width, 0, 0 ));
                
                mEmptyComponent.revalidate();
                mEmptyComponent.repaint();
                GenericSummaryTable.this.revalidate();
            }
            
            public void componentResized(ComponentEvent e)
            {
                if ( column >= header.getColumnModel().getColumnCount() )
                    return;
                
                int  width = header.getColumnModel().getColumn(column).getWidth();
                mEmptyComponent.setBorder(BorderFactory.createEmptyBorder(0, width, 0, 0 ));
                
                mEmptyComponent.revalidate();
                mEmptyComponent.repaint();
                GenericSummaryTable.this.revalidate();
            }
            
            public void componentShown(ComponentEvent e)
            {
                if ( column >= header.getColumnModel().getColumnCount() )
                    return;
                
                int  width = header.getColumnModel().getColumn(column).getWidth();
                mEmptyComponent.setBorder(BorderFactory.createEmptyBorder(0, width, 0, 0 ));
                
                mEmptyComponent.revalidate();
                mEmptyComponent.repaint();
                GenericSummaryTable.this.revalidate();
            }
        });
	}
	
	/**
	 * The Model is built on the calling thread, so it captures this array at once; only the table
	 * updates go to the event thread. {5, 12, 0} gives one row of three columns, and null gives an
	 * empty table. The array is held, not copied.
	 */
	public void SetValues(int[] values)
	{
		mValues = values;
		final Model  model = new Model();
		if(EventQueue.isDispatchThread())
		{
			mTable.setModel(model);
			// setModel builds new columns at default widths, so SynchronizeTableWidths has to run
			// afterwards to restore the copied widths.
			mTable.tableChanged(new TableModelEvent(model));
			SynchronizeTableWidths();
			repaint();
			revalidate();
		}
		else
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					mTable.setModel(model);
					mTable.tableChanged(new TableModelEvent(model));
					SynchronizeTableWidths();
					repaint();
					revalidate();
				}
			});
			
		}
	}

	/**
	 * Stores the table, chooses plain or fixed-columns layout, and registers listeners that
	 * resynchronize widths on header clicks and releases and on table resize or show. Each call
	 * registers these listeners again.
	 */
	public void SynchronizeWithTable(JTable table)
	{
		mSyncTable = table;
		ComponentListener listener = new ComponentListener(){

			public void componentHidden(ComponentEvent e)
			{ }

			public void componentMoved(ComponentEvent e)
			{ }

			public void componentResized(ComponentEvent e)
			{
				SynchronizeTableWidths();
			}

			public void componentShown(ComponentEvent e)
			{
				SynchronizeTableWidths();
			}
		};
		
		if(mSyncTable instanceof FixedColumnsTable)
		{
			add(mEmptyComponent, BorderLayout.WEST);
			mEmptyComponent.setForeground(mSyncTable.getForeground());
			mEmptyComponent.setBackground(mSyncTable.getBackground());
			setForeground(mSyncTable.getForeground());
			setBackground(mSyncTable.getBackground());
			final FixedColumnsTable fixedTable = (FixedColumnsTable)mSyncTable;
			// Resizing or showing the other table's horizontal scroll bar also triggers a width
			// resync.
			fixedTable.GetScroll().getHorizontalScrollBar().addComponentListener(listener);
			fixedTable.GetScroll().getHorizontalScrollBar().addAdjustmentListener(new AdjustmentListener(){
				public void adjustmentValueChanged(AdjustmentEvent e)
				{
					// The view is not moved while the scroll bar is still being dragged; it
					// catches up when the adjustment ends.
					if(e.getValueIsAdjusting())
						return;
					// The columns have equal widths, so copying the other viewport's position
					// makes the summary cells line up under the scrolled columns.
					mScroll.getViewport().setViewPosition(fixedTable.GetScroll().getViewport().getViewPosition());
					((JComponent)mScroll.getViewport().getView()).revalidate();
				}
			});
		}
		else
			remove(mEmptyComponent);
		// Revalidates because the label was just added to or removed from the layout.
		revalidate();
		table.getTableHeader().addMouseListener(new HeaderSyncListener());
		mSyncTable.addComponentListener(listener);
		SynchronizeTableWidths();
	}

	/**
	 * In plain mode, the width and preferred width of column i are copied for the shared column
	 * count: with 5 summary columns and 4 others, only the first 4 change. In fixed mode, summary
	 * column i takes the width of column i + fixed count, so with 2 fixed columns, column 0 takes
	 * column 2's width. A column that throws keeps its old width, and the loop goes on.
	 */
	public synchronized void SynchronizeTableWidths()
	{
		if(!(mSyncTable instanceof FixedColumnsTable))
		{
			TableColumnModel cm = mTable.getColumnModel();
			TableColumnModel syncCm = mSyncTable.getColumnModel();
			int min = Math.min(cm.getColumnCount(), syncCm.getColumnCount());
			for(int i = 0; i < min; i++)
			{
				try{
                    cm.getColumn(i).setWidth(syncCm.getColumn(i).getWidth() );
                    cm.getColumn(i).setPreferredWidth(syncCm.getColumn(i).getPreferredWidth()  );
                }catch( Exception ex )
                {}
			}
		}
		else
		{
			TableColumnModel cm = mTable.getColumnModel();
			FixedColumnsTable syncTable = (FixedColumnsTable)mSyncTable;
			// The label is made exactly as wide as the fixed columns, so the first summary column
			// starts where the scrollable columns start.
			mEmptyComponent.setPreferredSize(new Dimension(syncTable.GetFixedColumnsWidh(), 16));
			mEmptyComponent.setSize(new Dimension(syncTable.GetFixedColumnsWidh(), 16));
			mEmptyComponent.setMaximumSize(new Dimension(syncTable.GetFixedColumnsWidh(), 16));
			if(mResizeListener != null)
			{
				// getWidth returns the width just set by setSize, so the listener receives the
				// fixed-columns width.
				mResizeListener.ComponentResized(new int[] { mEmptyComponent.getWidth() } );
			}
			mEmptyComponent.revalidate();
			// Only the columns after the fixed ones have a summary counterpart.
			int min = Math.min(cm.getColumnCount(), syncTable.getTableModel().getColumnCount() - syncTable.GetFixedColumnCount());
			for(int i = 0; i < min; i++)
			{
				try{
                    int  width = syncTable.GetColumnWidth(i + syncTable.GetFixedColumnCount());
                    cm.getColumn(i).setWidth(width);
                    cm.getColumn(i).setPreferredWidth(width);
                }catch( Exception ex )
                {}
			}
		}

		// The outer empty inset has the parent's scroll bar width; inside it, a one-pixel line in
		// the table's foreground color closes the row on the right.
		setBorder( BorderFactory.createCompoundBorder( BorderFactory.createEmptyBorder( 0, 0, 0, mParent.getVerticalScrollBarWidth() ),
				       BorderFactory.createMatteBorder( 0, 0, 0, 1, mTable.getForeground())));
		// The scroll pane keeps its width but takes the table's height, so it is exactly one row
		// tall, or zero with no values.
		mScroll.setSize(new Dimension(mScroll.getWidth(), mTable.getHeight()));
		mScroll.setPreferredSize(new Dimension(mScroll.getWidth(), mTable.getHeight()));
		mScroll.setMaximumSize(new Dimension(mScroll.getWidth(), mTable.getHeight()));
		mTable.revalidate();
		repaint();
	}
	
	public void SetResizeListener(ResizeListener listener)
	{
		mResizeListener = listener;
	}
	
	/**
	 * Keeps the mValues array current when the model is created: null gives an empty table,
	 * otherwise one row with one column per value.
	 */
	class Model extends AbstractTableModel
	{
		/**
		 * Copies the outer reference once, so a later SetValues does not alter a Model that
		 * already exists.
		 */
		private final int[] mModelValues = mValues;

		public int getColumnCount()
		{
			if(mModelValues == null)
				return 0;
			return mModelValues.length;
		}

		public int getRowCount()
		{
			if(mModelValues == null)
				return 0;
			return 1;
		}
		
		public boolean isCellEditable(int rowIndex, int columnIndex)
		{
			return false;
		}
		
		public Class getColumnClass(int columnIndex)
		{
			return Integer.class;
		}
		
		/**
		 * The row index is ignored because there is only one row; the int is boxed to Integer.
		 */
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			return mModelValues[columnIndex];
		}
		
		public String getColumnName(int column)
		{
            return null;
        }
    }
	
	/**
	 * Resyncs after header clicks and releases, which is when a drag-resize or column move ends.
	 */
	class HeaderSyncListener extends MouseAdapter
	{
		public void mouseReleased(MouseEvent e)
		{
		    SynchronizeTableWidths();
		}
		
		public void mouseClicked(MouseEvent e)
		{
		    SynchronizeTableWidths();
		}
	}
	
	class Renderer extends DefaultTableCellRenderer
	{
		/**
		 * Separator color used for each cell's left dividing line.
		 */
		private Color mColor;
		
		public Renderer()
        {
	        super();
	        mColor = new JSeparator().getForeground();
	        setOpaque(true);
	        // Opaque so the background set per cell is painted; every value is drawn bold.
	        setFont(getFont().deriveFont(Font.BOLD));
        }

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) 
		{
			if(value == null)
				return null;
			
            // The colors come from the summary table regardless of isSelected, so selected cells
            // look the same as other cells.
            setBackground(mTable.getBackground());
            setForeground(mTable.getForeground());
            // Integer cells are centered and get a separator line on the left.
            if(value instanceof Integer)
            {
	            setHorizontalAlignment(SwingConstants.CENTER);
	            setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, mColor));
            }
            
            setText(value.toString());
            
            return this;
        }
	}
}
