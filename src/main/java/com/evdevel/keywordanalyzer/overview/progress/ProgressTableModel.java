package com.evdevel.keywordanalyzer.overview.progress;

import com.evdevel.AbstractApplication;
import com.evdevel.util.Message;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/**
 * Defines a table model whose rows represent th progress of every page or a
 * google for a certain subject
 * 
 * Table model where every line represents a page
 * Column 0 - Text describing the steps (searching google, downloading page, processing page)
 * Column 1 - Colored column showing progress for every step and ok / not ok for results
 */
public class ProgressTableModel extends AbstractTableModel {

  /**
   * Both start at -2. Start moves the index to -1 ("searching"), and SetPageStep later sets real
   * page indexes.
   */
  private int mPageIndex = -2;
  private int mPageStep = -2;
  private ArrayList mPages = null;

  private final String kGettingSitesFromGoogle = Message.Arg(AbstractApplication.GetStringBundle(), "getting.top.sites");
  private final String kDownloadingSite = Message.Arg(AbstractApplication.GetStringBundle(), "downloading.site");
  private final String kAnalyzingSite = Message.Arg(AbstractApplication.GetStringBundle(), "analyzing.site");
  public static final Integer kOK = new Integer(0);
  public static final Integer kNotOK = new Integer(1);
  public static final Integer kProcessing = new Integer(2);
  public static final Integer kNotProcessed = new Integer(3);

  private static final String[] kColumnNames = { Message.Arg(AbstractApplication.GetStringBundle(), "spelling.action"),
    Message.Arg(AbstractApplication.GetStringBundle(), "status") };

  private boolean mBadColumns[] = null;

  public void Start() {
    // Meant to run once: -2 becomes -1. A second call would mark page 0 as reached.
    mPageIndex++;
    fireTableDataChanged();
  }

  public void SetURLItems(ArrayList mPages) {
    this.mPages = mPages;
    // One flag per page, so AddBadColumn indexes must be below mPages.size().
    mBadColumns = new boolean[mPages.size()];
    fireTableDataChanged();
  }

  public void SetPageStep(int pageIndex, int pageStep) {
    mPageIndex = pageIndex;
    mPageStep = pageStep;

    fireTableDataChanged();
  }

  public void AddBadColumn(int i) {
    if (i >= 0 && mBadColumns != null) {
      mBadColumns[i] = true;
    }
    fireTableDataChanged();
  }

  public boolean[] GetBadColumns() {
    return mBadColumns;
  }

  /*
   * (non-Javadoc)
   * 
   * @see javax.swing.table.TableModel#getValueAt(int, int)
   */
  public Object getValueAt(int aRow, int aColumn) {
    // Row 0 is the search row, so page rows are shifted by one; for example, row 3 shows page 2.
    int page = aRow - 1;
    // first check the column
    if (aColumn == 0) {
      if (aRow == 0) {
        // searching site section at column 0
        return kGettingSitesFromGoogle;
      } else {
        if (mPages == null || mPages.size() <= page || page > mPageIndex) {
          // no site or site not yet reached
          return "";
        }
        // column 0 - site analysis section
        if (page < mPageIndex) {
          return kAnalyzingSite + (String) mPages.get(page);
        } else if (page == mPageIndex) {
          // Step 1 means the current page is being analyzed; any other step means it is still
          // downloading.
          if (mPageStep == 1) {
            return kAnalyzingSite + (String) mPages.get(page);
          } else {
            return kDownloadingSite + (String) mPages.get(page);
          }
        }
      }
    } else if (aColumn == 1) {
      // The search row shows processing only while the index is -1; once any page index is set it
      // shows OK.
      if (aRow == 0) {
        // searching status column
        if (mPageIndex == -1)
          return kProcessing;
        return kOK;
      } else {
        // site analysis
        if (mPages == null || mPages.size() <= page || page > mPageIndex) {
          // not processed
          return kNotProcessed;
        } else if (page < mPageIndex) {
          // Reached only when mPages is set, and SetURLItems creates mBadColumns at the same time.
          if (mBadColumns[page]) {
            return kNotOK;
          } else {
            return kOK;
          }
        } else if (page == mPageIndex) {
          return kProcessing;
        }
      }
    }
    return null;
  }

  /*
   * (non-Javadoc)
   * 
   * @see javax.swing.table.TableModel#getRowCount()
   */
  public int getRowCount() {
    // One search row plus the pages reached so far; for example, mPageIndex 2 gives 4 rows. With
    // no page list there is only the search row.
    return 1 + (mPages == null ? 0 : mPageIndex + 1);
  }

  /*
   * (non-Javadoc)
   * 
   * @see javax.swing.table.TableModel#getColumnCount()
   */
  public int getColumnCount() {
    return 2;
  }

  /*
   * (non-Javadoc)
   * 
   * @see javax.swing.table.AbstractTableModel#getColumnClass(int)
   */
  @Override
  public Class getColumnClass(int columnIndex) {
    // Every column reports ProgressTable.class, so the table uses whichever renderer it registers
    // for that class in all cells.
    return ProgressTable.class;
  }

  /*
   * (non-Javadoc)
   * 
   * @see javax.swing.table.AbstractTableModel#getColumnName(int)
   */
  @Override
  public String getColumnName(int columnIndex) {
    return kColumnNames[columnIndex];
  }

}
