/*
 * Shows a one-row totals strip under another table, taken from the parent through
 * getTableComponent, with a project count in the first column and a size text in the fifth. The
 * constructor calls SynchronizeWithTable, which copies that table's column widths onto the strip
 * whenever its header is clicked or released or the table is resized or shown. SetValues stores
 * new values and repaints on the Swing event thread, and the model reads them from the fields each
 * time the strip paints.
 */
package com.evdevel.ui.projectmanager;

import com.evdevel.AbstractApplication;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

public class ProjectManagerTotals extends JPanel {
	
	private int mProjectsCountValue = 0;
	private String mProjectsSizeValue;
	private JTable mTableTotals;
	private JTable mSyncTable;
	private ProjectManagerInputComponent mParent;
	/**
	 * Separator colour of the current look and feel, used for the top rule of each filled cell.
	 */
	private Color mColor = new JSeparator().getForeground();

	public ProjectManagerTotals(ProjectManagerInputComponent parent) {
		super(new BorderLayout());
		mParent = parent;
		// The parent's table component is cast to JTable, so it must be one.
		mSyncTable = (JTable) mParent.getTableComponent();
		mTableTotals = new JTable(new TableTotalsModel());
		mTableTotals.setFocusable(false);
		// Without a header the strip is a single bare row that lines up under the synced table.
		mTableTotals.setTableHeader(null);
		mTableTotals.setIntercellSpacing(new Dimension(0, 1));
		mTableTotals.setShowGrid(false);
		mTableTotals.setShowVerticalLines(false);
		mTableTotals.setShowHorizontalLines(false);
		this.setBackground(mTableTotals.getBackground());
		mTableTotals.setDefaultRenderer(Object.class, new TableTotalsRenderer());
		SynchronizeWithTable();
		this.add(mTableTotals, BorderLayout.CENTER);
	}
	
	/**
	 * May be called from any thread: off the event thread the repaint is queued with invokeLater.
	 */
	public void SetValues(int projectsCount, String projectsSize)
	{
		mProjectsCountValue = projectsCount;
		mProjectsSizeValue = projectsSize;
		if (EventQueue.isDispatchThread())
		{
			this.repaint();
			this.revalidate();
		}
		else
		{
			SwingUtilities.invokeLater(
				new Runnable()
				{
					public void run()
					{
						ProjectManagerTotals.this.repaint();
						ProjectManagerTotals.this.revalidate();
					}
				}
			);
		}
	}
	
	/**
	 * Each call adds another header listener and component listener; the constructor makes the
	 * only call shown.
	 */
	public void SynchronizeWithTable()
	{
		mSyncTable.getTableHeader().addMouseListener(new TableHeaderMouseListener());
		mSyncTable.addComponentListener(
				new ComponentListener()
				{
					public void componentHidden(ComponentEvent arg0){ }

					public void componentMoved(ComponentEvent arg0) { }

					public void componentResized(ComponentEvent arg0) 
					{
						SynchronizeTableTotalsColWidths();
					}

					public void componentShown(ComponentEvent arg0) 
					{
						SynchronizeTableTotalsColWidths();
					}
				}
			);
		SynchronizeTableTotalsColWidths();
	}
	
	private synchronized void SynchronizeTableTotalsColWidths()
	{
		if (mTableTotals.getRowCount() <= 0)
		{
			super.setVisible(false);
		}
		else if (!this.isVisible())
			this.setVisible(true);
	
		TableColumnModel tcm = mTableTotals.getColumnModel();
		TableColumnModel syncTcm = mSyncTable.getColumnModel();
		
		// Only columns present in both models are matched; with 6 synced columns against 5 here,
		// widths 0 to 4 are copied.
		int minColCount = Math.min(tcm.getColumnCount(), syncTcm.getColumnCount());
		
		for (int i = 0; i < minColCount; i++)
		{
			try
			{
				// A failure on one column is ignored so the remaining columns still get their
				// widths.
				int width = syncTcm.getColumn(i).getWidth();
				tcm.getColumn(i).setWidth(width);
				tcm.getColumn(i).setPreferredWidth(width);
			}
			catch (Exception e)
			{
				
			}
		}
		
		// The right inset grows with getUiProjectCount: a count of 3 gives a 1-pixel right line
		// plus 2 pixels of empty padding, 3 in all; 0 gives neither.
		int paddingToRight = mParent.getUiProjectCount();
		if (paddingToRight == 0)
		{
			mTableTotals.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		}
		else
		{
			mTableTotals.setBorder(
					BorderFactory.createMatteBorder(0, 0, 0, 1, 
							mTableTotals.getForeground())
			);
			paddingToRight--;
		}
		this.setBorder(
				BorderFactory.createEmptyBorder(0, 0, 0, paddingToRight)
		);
		this.repaint();
	}
	
	private class TableTotalsModel extends AbstractTableModel
	{
		public int getColumnCount()
		{
			// Column count follows the synced table, so the strip always has as many columns.
			return mSyncTable.getColumnCount();
		}
		
		public int getRowCount() 
		{
			return 1;
		}

		public Object getValueAt(int row, int column) 
		{
			// Only columns 0 and 4 carry values; every other column returns null and renders
			// blank.
			if (column == 0)
			{			
				return Message.Arg(AbstractApplication.ds(), "total.projects.count", 
				Integer.toString(mProjectsCountValue));
			}
			else if (column == 4)
			{
				return mProjectsSizeValue;
			}
			
			return null;
		}		
	}
	
	class TableTotalsRenderer extends DefaultTableCellRenderer
	{
		
		public TableTotalsRenderer()
		{
			
		}
		
		@Override
		public Component getTableCellRendererComponent(
				JTable table,
				Object value,
				boolean isSelected,
				boolean hasFocus,
				int row,
				int column)
		{
			// Null cells get empty text and keep whatever colours and border this shared renderer
			// had from its last call.
			if (value == null)
			{
				setText("");
				return this;
			}
			
			this.setBackground(mTableTotals.getBackground());
			this.setForeground(mTableTotals.getForeground());
			// A thin top line in the separator colour plus 4 pixels of padding on each side.
			this.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createMatteBorder(1, 0, 0, 0, mColor),
					BorderFactory.createEmptyBorder(0, 4, 0, 4)));
	
			this.setFont(ProjectManagerInputComponent.boldFont);
			// Column 4 holds the size text and is right-aligned.
			if (column == 4)
			{
				this.setHorizontalAlignment(SwingConstants.RIGHT);			
			}
			else
			{
				this.setHorizontalAlignment(SwingConstants.LEFT);
			}
			setText(value.toString());
	
			return this;
		}
	}
	
	
	/**
	 * Dragging a header column to resize it ends in a mouse release, so widths are copied then;
	 * clicks resync too.
	 */
	class TableHeaderMouseListener extends MouseAdapter
	{
		@Override
		public void mouseReleased(MouseEvent arg0)
		{
			SynchronizeTableTotalsColWidths();
		}
		
		@Override
		public void mouseClicked(MouseEvent arg0)
		{
			SynchronizeTableTotalsColWidths();
		}
		
	}	
}
