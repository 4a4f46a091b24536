/*
 * A one-row summary strip of link counters and a total message, meant to sit under another table
 * and line up with its columns. SetValues stores the counters and schedules a repaint on the event
 * thread. The inner Model asks the parent panel how many columns exist and which column id each
 * one shows, and maps those ids to the stored fields. SynchronizeWithTable must run before
 * anything that resyncs, since it stores the table whose column widths are copied. Afterwards,
 * header clicks, resizes and structure refreshes all call SynchronizeTableWidths. The renderer
 * shows numbers right-aligned and colors the added, removed, normal and no-follow cells when their
 * counters are above zero.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.linkmanager.ui.view.backlinks.AbstractBacklinksOutputPanel;
import com.evdevel.util.AppMode;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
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

public class SummaryTable extends JPanel
{
	/**
	 * Counters shown in the strip; they are 0 until SetValues is called, and the renderer reads
	 * them directly to choose colors.
	 */
	private int mOutbound = 0;
	private int mBackLinks = 0;
	private int mAdded = 0;
	private int mRemoved = 0;
	private int mNormal = 0;
	private int mNoFollow = 0;
	
	/**
	 * Table whose column widths are mirrored; it stays null until SynchronizeWithTable is called.
	 */
	private JTable mSyncTable;
	private JTable mTable;
	private ExpansionButton mExpansionButton;
	private AbstractBacklinksOutputPanel mParent;
	private ResizeListener mResizeListener;
	/**
	 * Text shown in the column with id 1.
	 */
	private String mTotalMessage;
	
	public SummaryTable( AbstractBacklinksOutputPanel parent, boolean addExpansionButton)
		{
			super( new BorderLayout());
			mParent = parent;
			mTable = new JTable( new Model());
			mTable.setIntercellSpacing( new Dimension( 0, 1));
			mTable.setShowHorizontalLines( false);
			mTable.setShowVerticalLines( false);
			mTable.setShowGrid( false);
			// With no header the strip shows only its single data row.
			mTable.setTableHeader( null);
			UserInterface.configureTable( mTable);
			setBackground( mTable.getBackground());
			// Both registrations use the same renderer class, so Integer counters and the String
			// total message get the same styling.
			mTable.setDefaultRenderer( Integer.class, new Renderer());
			mTable.setDefaultRenderer( String.class, new Renderer());
			// Without the button, GetExpansionButton returns null and column 0 keeps the full
			// synced width.
			if ( addExpansionButton)
				mExpansionButton = new ExpansionButton();
			add( mTable, BorderLayout.CENTER);
			if ( mExpansionButton != null)
				add( mExpansionButton, BorderLayout.WEST);
		}


	public void SetValues( int outbound, int backLinks, int added, int removed, int normal, int noFollow, String totalMessage)
		{
			mOutbound = outbound;
			mBackLinks = backLinks;
			mAdded = added;
			mRemoved = removed;
			mNormal = normal;
			mNoFollow = noFollow;
			mTotalMessage = totalMessage;
			// Repaint and revalidate must run on the event dispatch thread: they run directly when
			// already on it, otherwise they are queued with invokeLater.
			if ( EventQueue.isDispatchThread())
			{
				repaint();
				revalidate();
			}
			else
			{
				SwingUtilities.invokeLater( new Runnable()
					{
						public void run()
						{
							repaint();
							revalidate();
						}
					});
			}
		}


	public ExpansionButton GetExpansionButton()
		{
			return mExpansionButton;
		}


	public void SynchronizeWithTable( JTable table)
		{
			mSyncTable = table;
			// Column drags and resizes start in the header, so a mouse release or click there
			// triggers a resync.
			mSyncTable.getTableHeader().addMouseListener( new HeaderMouseListener());
			mSyncTable.addComponentListener( new ComponentListener()
				{
					public void componentHidden( ComponentEvent e)
						{
						}


					public void componentMoved( ComponentEvent e)
						{
						}


					public void componentResized( ComponentEvent e)
						{
							SynchronizeTableWidths();
						}


					public void componentShown( ComponentEvent e)
						{
							SynchronizeTableWidths();
						}
				});
			// Runs once right away so the strip matches the table's current widths.
			SynchronizeTableWidths();
		}


	/**
	 * Synchronized so calls from different listeners do not interleave while column widths are
	 * written.
	 */
	public synchronized void SynchronizeTableWidths()
		{
			// Does nothing until the parent output panel is ready.
			if ( !mParent.isReady())
				return;
			// The strip is hidden while its table has no rows and shown again once it has some.
			if ( mTable.getRowCount() <= 0)
				super.setVisible( false);
			else
			{
				if ( !isVisible())
					setVisible( true);
			}
			TableColumnModel colM = mTable.getColumnModel();
			TableColumnModel colM2 = mSyncTable.getColumnModel();
			// Only columns both models have are synced, so a count mismatch does not index past
			// either model.
			int n = Math.min( colM.getColumnCount(), colM2.getColumnCount());
			// These defaults, 0 and 1, are what the resize listener receives when no listener was
			// set during the loop or when a column is missing.
			int w1 = 0, w2 = 1;
			for ( int a = 0; a < n; a++)
			{
				try
				{
					int w = colM2.getColumn( a).getWidth();
					if ( mExpansionButton != null && a == 0)
						w -= mExpansionButton.getWidth();
					colM.getColumn( a).setWidth( w);
					colM.getColumn( a).setPreferredWidth( w);
					if ( a == 0 && mResizeListener != null)
						w1 = colM2.getColumn( a).getWidth();
					if ( a == 1 && mResizeListener != null)
						w2 = colM2.getColumn( a).getWidth();
				}
				catch ( Exception ex1)
				{
				}
			}
			if ( mResizeListener != null)
				mResizeListener.ComponentResized( new int[]{w1, w2});
			int vertW = mParent.getVerticalScrollBarWidth();
			// With a scroll bar, the right inset is a 1-pixel line plus vertW-1 pixels of empty
			// space, so the total equals the scroll bar's width: 17 gives 1 + 16.
			if ( vertW == 0) // no vertical scroll bar width
				mTable.setBorder( BorderFactory.createEmptyBorder( 0, 0, 0, 0));
			else
			{
				mTable.setBorder( BorderFactory.createMatteBorder( 0, 0, 0, 1, mTable.getForeground()));
				vertW--;
			}
			setBorder( BorderFactory.createEmptyBorder( 0, 0, 0, vertW));
			repaint();
		}


	public void SetResizeListener( ResizeListener rl)
		{
			mResizeListener = rl;
		}


	public void RefreshTableStructure()
		{
			// A fresh Model makes the table rebuild its columns from the parent's current
			// selection before the widths are resynced.
			mTable.setModel( new Model());
			SynchronizeTableWidths();
		}


	class Model extends AbstractTableModel
	{
		public int getColumnCount()
		{
			// The number of columns follows how many columns the parent panel currently has
			// selected.
			return mParent.getSelectedCount();
		}


		public int getRowCount()
		{
			// Always exactly one row: the totals.
			return 1;
		}


		@Override
		public boolean isCellEditable( int row, int col)
		{
			return false;
		}


		@Override
		public Class getColumnClass( int col)
		{
			// Column id 1 holds the message, so it reports String and the other ids report
			// Integer.
			if ( mParent.getColumnIdAt( col) == 1)
				return String.class;
			return Integer.class;
		}


		public Object getValueAt( int row, int col)
		{
			// the parent panel maps each column to its column id
			switch ( mParent.getColumnIdAt( col))
			{
				case 1:
					return mTotalMessage;
				case 5:
					return mOutbound;
				case 6:
					return mBackLinks;
				case 7:
					return mAdded;
				case 8:
					return mRemoved;
				case 9:
					return mNormal;
				case 10:
					return mNoFollow;
				default:
					// Ids outside 1 and 5 to 10 give null, which the renderer draws as an empty
					// bordered cell.
					return null;
			}
		}


		@Override
		public String getColumnName( int col)
		{
			return null;
		}
	}

	class Renderer extends DefaultTableCellRenderer
	{
		/**
		 * The divider color is taken from a JSeparator so the left border matches separators
		 * elsewhere in the UI.
		 */
		private Color mColor = ( new JSeparator()).getForeground();
		public Renderer()
			{
				setOpaque( true);
				// A bold copy of the current font sets the totals apart from the table's normal
				// rows.
				setFont( getFont().deriveFont( Font.BOLD));
			}
		@Override
		public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
			{
				if ( value == null)
				{
					setBackground( mTable.getBackground());
					setForeground( mTable.getForeground());
					setBorder( BorderFactory.createCompoundBorder( BorderFactory.createMatteBorder( 0, 1, 0, 0, mColor),
						BorderFactory.createEmptyBorder( 0, 0, 0, 5)));
					setText( "");
					return this;
				}
				setBackground( mTable.getBackground());
				setForeground( mTable.getForeground());
				// Integers are right-aligned with padding on the right; text is left-aligned with
				// padding on the left.
				if ( value instanceof Integer)
				{
					setHorizontalAlignment( SwingConstants.RIGHT);
					setBorder( BorderFactory.createCompoundBorder( BorderFactory.createMatteBorder( 0, 1, 0, 0, mColor),
						BorderFactory.createEmptyBorder( 0, 0, 0, 5)));
				}
				else
				{
					setHorizontalAlignment( SwingConstants.LEFT);
					setBorder( BorderFactory.createCompoundBorder( BorderFactory.createMatteBorder( 0, 1, 0, 0, mColor),
						BorderFactory.createEmptyBorder( 0, 5, 0, 0)));
				}
				// Which column ids get colored depends on the mode: backlinks mode uses ids 7 to
				// 10, and the other mode uses 5 to 8. Both read the same four counters.
				int code =  mParent.getColumnIdAt(column);
				// the added/removed/normal/no-follow codes depend on the mode
				if(AppMode.isBacklinksMode()){
					switch ( code)
					{
						case 7:
							// A cell is colored only when its counter is above zero; otherwise it
							// keeps the table foreground set above.
							if ( mAdded > 0)
								setForeground( Color.BLUE.darker());
							break;
						case 8:
							if ( mRemoved > 0)
								setForeground( Color.RED.darker());
							break;
						case 9:
							if ( mNormal > 0)
								setForeground( Color.GREEN.darker());
							break;
						case 10:
							if ( mNoFollow > 0)
								setForeground( Color.RED.darker());
							break;
					}
				}else{
					switch ( code)
					{
						case 5:
							if ( mAdded > 0)
								setForeground( Color.BLUE.darker());
							break;
						case 6:
							if ( mRemoved > 0)
								setForeground( Color.RED.darker());
							break;
						case 7:
							if ( mNormal > 0)
								setForeground( Color.GREEN.darker());
							break;
						case 8:
							if ( mNoFollow > 0)
								setForeground( Color.RED.darker());
							break;
					}

				}
				
				setText( value.toString());
				
				return this;
			}
	}

	class HeaderMouseListener extends MouseAdapter
	{
		@Override
		public void mouseReleased( MouseEvent e)
			{
				// A release usually ends a column drag or resize, so the strip's widths are copied
				// again.
				SynchronizeTableWidths();
			}


		@Override
		public void mouseClicked( MouseEvent e)
			{
				SynchronizeTableWidths();
			}
	}
}
