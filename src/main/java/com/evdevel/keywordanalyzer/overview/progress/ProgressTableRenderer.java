package com.evdevel.keywordanalyzer.overview.progress;

import com.evdevel.util.ReportHtmlBuilder;

import java.awt.Color;
import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Class for rendering a cell in the progress table
 */
public class ProgressTableRenderer extends DefaultTableCellRenderer {

  private JProgressBar mProgressBar;
  private JTable mTable;

  /**
   * The OK status icon.
   */
  private final ImageIcon kOKIcon = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/state-ok.png"));
  
  /**
   * The not ok status icon.
   */
  private final ImageIcon kNotOKIcon = new ImageIcon(ClassLoader.getSystemResource("com/evdevel/ui/images/state-not-ok.png"));

  public ProgressTableRenderer(JTable table) {
    mTable = table;
    // One shared bar is returned for every processing cell; as a renderer it is only stamped,
    // never added to a container.
    mProgressBar = new JProgressBar() {
      @Override
      public boolean isDisplayable() {
        // Reports itself displayable although it has no parent, so it acts as a shown component
        // and keeps its indeterminate animation.
        return true;
      }

      @Override
      public void repaint() {
        // The bar has no place in the hierarchy, so its repaints are forwarded to the table; calls
        // from other threads are queued onto the event thread.
        if (mTable != null) {
          if (SwingUtilities.isEventDispatchThread()) {
            // it is in swing dispatch thread
            mTable.repaint();
          } else {
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                mTable.repaint();
              }
            });
          }
        }
      }

    };
    mProgressBar.setIndeterminate(true);
  }

  @Override
  public Component getTableCellRendererComponent(JTable tbl, Object value,
      boolean isSelected, boolean hasFocus, int rowIndex, int vColIndex) {

    // Format the cell depending on if the row is visibly selected.
    JLabel l = (JLabel)super
        .getTableCellRendererComponent(tbl, value, isSelected, hasFocus,
            rowIndex, vColIndex);
    l.setOpaque(true);
    // Drops the focus border so a focused cell looks like the rest of its row.
    l.setBorder(noFocusBorder);

    Color bg = null;
    if (!isSelected)
      bg = ReportHtmlBuilder.pickRowColor(rowIndex, Color.white);
    else
      bg = tbl.getSelectionBackground();
    l.setBackground(bg);

    if (vColIndex == 0) {
      // for column 0 display specified text
      if (value == null)
        value = "";
      // The label is reused across cells, so an icon from an earlier status cell must be cleared.
      l.setIcon(null);
      l.setText(value.toString());
      l.setHorizontalAlignment(LEFT);
      return l;
    } else if (vColIndex == 1) {
      // display the icon
      Integer szValue = (Integer)value;
      // The model always returns one of the status Integers for column 1, so the cast and equals
      // calls get a non-null value.
      if (szValue.equals(ProgressTableModel.kNotProcessed)) {
        // not processed at all
        l.setText(null);
        l.setIcon(null);
        return l;
      } else if (szValue.equals(ProgressTableModel.kProcessing)) {
        // display the progress
        mProgressBar.setBackground(bg);
        return mProgressBar;
      } else {
        // link item has been loaded completely
        l.setHorizontalAlignment(CENTER);
        l.setText(null);
        if (szValue.equals(ProgressTableModel.kOK))
          l.setIcon(kOKIcon);
        else if (szValue.equals(ProgressTableModel.kNotOK))
          l.setIcon(kNotOKIcon);
        return l;
      }
    } else {
      // Display an empty string in every other column
      l.setIcon(null);
      l.setText("");
      return l;
    }
  }
}
