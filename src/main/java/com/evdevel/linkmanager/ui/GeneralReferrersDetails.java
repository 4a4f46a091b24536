/*
 * Displays two two-column tables side by side: named statistics and fixed rank rows PR-10 down to
 * PR-0, each paired with a value string. Both table models read this panel's arrays directly.
 * SetValues therefore only overwrites array entries and repaints, and SaveToCSV writes the same
 * arrays out. ComponentResized fixes the first stats column to the widest name plus padding. The
 * custom renderer indents that column by the same border width. FireExpansion shows or hides the
 * whole panel.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.reports.ReportRenderer;
import com.evdevel.ui.ColorChooser;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridLayout;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

public class GeneralReferrersDetails extends JPanel implements ExpansionListener,ResizeListener
{
	private String[] mNameLabels;
	private String[] mValueLabels;
	private JTable mTable;
	private String[] mRankLabels;
	private String[] mRankValueLabels;
	private JTable mRankTable;
	private int mMaxWidth;
	private int mBorderWidth = 0;
	/**
	 * These fonts are static, so every instance shares them. Each new TableRenderer resets both to
	 * the default JLabel font.
	 */
	private static Font mFont;
	private static Font mCleanFont;


	public GeneralReferrersDetails(String[] nameLabels)
	{
		super(new GridLayout(1,2,3,3));
		mNameLabels = nameLabels;
		mValueLabels = new String[nameLabels.length];
		// Eleven fixed rank rows; SetValues reads exactly this many values from PRLabels.
		mRankLabels = new String[]{"PR-10", "PR-9", "PR-8", "PR-7", "PR-6", "PR-5", "PR-4", "PR-3", "PR-2", "PR-1", "PR-0"};
		mRankValueLabels = new String[mRankLabels.length];
		mRankTable = new JTable(new RankTableModel());
		mRankTable.setTableHeader(null);
		mRankTable.setIntercellSpacing(new Dimension(0,1));
		mRankTable.setShowVerticalLines(false);
		mRankTable.setFocusable(false);
		ColorChooser.styleTable(mRankTable);

		mTable = new JTable(new TotalTableModel());
		mTable.setFocusable(false);
		mTable.setTableHeader(null);
		mTable.setIntercellSpacing(new Dimension(0,1));
		mTable.setShowVerticalLines(false);
		UserInterface.configureTable(mTable);
		UserInterface.configureTable(mRankTable);
		
		// The renderer must exist before the width loop, because its constructor sets mFont, which
		// getFontMetrics measures with. Only mTable uses this renderer; mRankTable keeps the
		// default one.
		TableRenderer mRenderer = new TableRenderer();		
		mTable.setDefaultRenderer(Object.class,mRenderer);
		mTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		
		ColorChooser.styleTable(mTable);

		
		mMaxWidth = 0;
		// mMaxWidth ends as the pixel width of the widest name label. For example, names measuring
		// 60 and 85 px give 85.
		for(int i=0;i<mNameLabels.length;i++){
			FontMetrics mF = mRenderer.getFontMetrics(mFont);
			int aux = mF.stringWidth(mNameLabels[i]);		
			if(aux > mMaxWidth)
				mMaxWidth = aux;
		}
			


		setBorder(BorderFactory.createMatteBorder(1,0,0,0,new JSeparator().getForeground()));
		BuildPanel();
	}
	
	public void  SetWidth()
	{
	}
	
	private void BuildPanel()
	{

		JPanel panel = new JPanel(new BorderLayout());		
		panel.add(new CustomScrollPane(mTable), BorderLayout.CENTER);
		panel.add(new JLabel(Message.Arg(AbstractApplication.getDataSource(), "stats")), BorderLayout.NORTH);
		add(panel);
		
		JPanel pagePanel = new JPanel(new BorderLayout());		
		pagePanel.add(new CustomScrollPane(mRankTable), BorderLayout.CENTER);
		pagePanel.add(new JLabel(Message.Arg(AbstractApplication.getDataSource(), "pagerank")), BorderLayout.NORTH);
		add(pagePanel);
		SetWidth();
	}
	
	/**
	 * statsLabels needs at least as many elements as there are name labels, and PRLabels at least
	 * 11. Shorter vectors throw an index exception, and elements that are not Strings throw
	 * ClassCastException.
	 */
	public void SetValues(Vector statsLabels, Vector PRLabels)
	{
		for(int i=0;i<mValueLabels.length;i++)
			mValueLabels[i] = (String)statsLabels.get(i);
		
		for(int i=0;i<mRankValueLabels.length;i++)
			mRankValueLabels[i] = (String)PRLabels.get(i);	
	
		revalidate();
		mTable.repaint();
		mRankTable.repaint();
		
	}
	
	
	public void ComponentResized(int [] dimensions)
	{
		// mBorderWidth becomes 20 and is the renderer's left indent for column 0. Equal min, max
		// and preferred widths pin the column, so AUTO_RESIZE_LAST_COLUMN only adjusts column 1.
		// With mMaxWidth 85, the column is 20+85+5 = 110 px. The dimensions argument is not used.
		mBorderWidth = 20;
		mTable.getColumnModel().getColumn(0).setMaxWidth(mBorderWidth+mMaxWidth+5);
		mTable.getColumnModel().getColumn(0).setMinWidth(mBorderWidth+mMaxWidth+5);
		mTable.getColumnModel().getColumn(0).setPreferredWidth(mBorderWidth+mMaxWidth+5);
		mTable.getColumnModel().getColumn(0).setWidth(mBorderWidth+mMaxWidth+5);
  
		mTable.revalidate();
		mTable.repaint();
	}
	
	public void FireExpansion(boolean expanded)
	{
		setVisible(expanded);
		revalidate();		
	}
	
	 /**
	  * Writes one "name, separator, value" line per stats row and then per rank row. Values not
	  * yet set print as "null". Failures are logged rather than thrown, and checkError is needed
	  * because PrintWriter does not throw on write errors.
	  */
	 public void SaveToCSV(File f)
	    {
	        PrintWriter pw = null;
	        try 
	        {
	            pw = new PrintWriter(f);
	            for(int i=0;i<mNameLabels.length;i++)
	            {    
	                pw.print(mNameLabels[i] );
	                pw.print(ReportRenderer.csvSeparator());
	    			pw.println(mValueLabels[i]);
	            }	
	            for(int i=0;i<mRankLabels.length;i++)
	            {    
	                pw.print(mRankLabels[i] );
	                pw.print(ReportRenderer.csvSeparator());
                    pw.println(mRankValueLabels[i]);
	            }	
	            if(pw.checkError())
	                throw new IOException("error while writing " + f);
	        } 
	        catch (Exception e)
	        {
	            AbstractApplication.logError(Level.SEVERE, "Could not export summary data to csv:" + e.getMessage(), e);
	        }
	        finally
	        {
	            // Errors from closing are ignored so they cannot mask the logged failure.
	            try
	            {
	                if(pw != null)
	                {
	                    pw.close();
	                }
	            }
	            catch(Exception e){}
	        }
	    }


    /**
     * Row count is fixed by mNameLabels; values are read live from mValueLabels on each repaint.
     */
    private class TotalTableModel extends AbstractTableModel
	{
		public int getColumnCount()
		{
			return 2;
		}

		public int getRowCount()
		{
			return mNameLabels.length;
		}

		public Object getValueAt(int rowIndex, int columnIndex)
		{
			if(columnIndex == 0)
				return mNameLabels[rowIndex];
			return mValueLabels[rowIndex];
		}
	}
	
	/**
	 * Same layout as TotalTableModel over the eleven rank rows.
	 */
	private class RankTableModel extends AbstractTableModel
	{
		public int getColumnCount()
		{
			return 2;
		}

		public int getRowCount()
		{
			return mRankLabels.length;
		}

		public Object getValueAt(int rowIndex, int columnIndex)
		{
			if(columnIndex == 0)
				return mRankLabels[rowIndex];
			return mRankValueLabels[rowIndex];
		}
	}
	
	private class TableRenderer extends DefaultTableCellRenderer
	{		
		public TableRenderer()
		{			
			mCleanFont = new JLabel().getFont();
			mFont = mCleanFont;	
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,boolean isSelected, boolean hasFocus, int row, int column)
		{
			Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);						
					
			JLabel label = ((JLabel)comp);
			label.setFont(mFont);
			label.setHorizontalAlignment(SwingConstants.LEFT);
            // Column 0 is indented by mBorderWidth, which stays 0 until ComponentResized first
            // runs.
            if(column == 0)
                label.setBorder(BorderFactory.createEmptyBorder(0, mBorderWidth, 0, 1));
            else
                label.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 1));
			return label;
		}
	}
}
