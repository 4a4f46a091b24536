/*
 * A JTable of Email rows backed by MessageTableModel, with one MessageComparator as its sort
 * state. Header clicks change the sort column and re-sort; SetMessages loads new rows and sorts
 * them. Both paths record the selected message id and row before sorting and then call
 * SelectMessageOrRow to restore the selection. Each cell value is the whole Email, so the renderer
 * picks the field by column index, and column order must match the SORT constants. mSelectedType
 * records which message list was last loaded, which decides whether the old row index may be
 * reused.
 */
package com.evdevel.emailclient;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.JulianDay;
import com.evdevel.util.ReportHtmlBuilder;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.GregorianCalendar;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

public class MessageTable extends JTable {
  
  /**
   * Shared by sorting, the header renderer, which uses it to choose the icon, and the header click
   * handler.
   */
  private MessageComparator mMessageComparator;
  private int mSelectedType = kNoTypeSelected;
  /**
   * True on the first load or when reloading the same type, so SelectMessageOrRow may fall back to
   * the previous row index; after a type change the fallback is row 0.
   */
  private boolean mMoveToRow = false;

  private static final int kNoTypeSelected = -100;
  private static final String kTimeSeparator = ":";
  
  public MessageTable() {
    super();
    // The model reports Email.EMAIL_CLASS for every column, so this renderer draws every cell.
    setDefaultRenderer(Email.EMAIL_CLASS, new TableRenderer());
    setShowHorizontalLines(false);
    setShowVerticalLines(false);
    setIntercellSpacing(new Dimension(0, 1));
    setRowHeight(18);
    setModel (new MessageTableModel(null));
    mMessageComparator = new MessageComparator();
    // The initial sort is by date, ascending.
    mMessageComparator.setColumn(MessageComparator.SORT_DATE);
    mMessageComparator.setAscending(true);
    // Reordering is off because a view column index is used directly as the sort criterion and as
    // the renderer's field choice.
    getTableHeader().setReorderingAllowed(false);
    getTableHeader().setDefaultRenderer(new HeaderRenderer());
    getTableHeader().addMouseListener(new HeaderClickSorter());
  }

  /**
   * Does not re-sort; the new criteria apply on the next SetMessages call or header click.
   */
  public void SetComparatorCriteriaAndOrder(int criteria, boolean order) {
    mMessageComparator.setColumn(criteria);
    mMessageComparator.setAscending(order);
  }

  public int GetSelectedCriteria(){
    return mMessageComparator.getColumn();
  } 

  public boolean GetOrder(){
    return mMessageComparator.isAscending();
  }

  /**
   * getSelectedRow gives the lowest selected row, so with several rows selected only that one is
   * returned.
   */
  public Email GetSelectedMessage() {
    int row = getSelectedRow();
    if (row == -1) return null;
    return ((MessageTableModel) getModel()).GetMessageAtRow(row);
  }

  /**
   * Returns an empty Vector, not null, when nothing is selected.
   */
  public Vector GetSelectedMessages() {
    Vector messages = new Vector();
    int [] rows = getSelectedRows();
    if (rows == null || rows.length == 0) return messages;
    for (int i = 0; i < rows.length; i++) {
      messages.add(((MessageTableModel) getModel()).GetMessageAtRow(rows[i]));
    }
    return messages;
  }

  /**
   * Stops at the first selected message that is movable.
   */
  public boolean HasAnyMovableEmailsSelected() {
    int [] rows = getSelectedRows();
    if (rows == null || rows.length == 0) return false;
    for (int i = 0; i < rows.length; i++) {
      if (((MessageTableModel) getModel()).GetMessageAtRow(rows[i]).isMovable()) return true;
    }
    return false;
  }

  public void SetMessages(Vector messages, int type) {
    SetMessages(messages, type, false);
  }

  /**
   * The selection is read before SetData replaces the rows. Example: with list type 1 and row 5
   * selected, SetMessages(list, 1) keeps row 5 as the fallback if the id is gone, while
   * SetMessages(list, 2) falls back to row 0.
   */
  public void SetMessages(Vector messages, int type, boolean doNotSelectMessage) {
    if (mSelectedType == kNoTypeSelected) {
      mMoveToRow = true;
    } else {
      mMoveToRow = type == mSelectedType;
    }
    mSelectedType = type;

    MessageTableModel model = (MessageTableModel) getModel();
    int selectedRow = getSelectedRow();
    // The id is taken before the new messages replace the rows and Sort reorders them, so the
    // same message can be found again at its new index.
    String selectedMessageUid = null;
    Email selectedMessage = GetSelectedMessage();
    if (selectedMessage != null) selectedMessageUid = selectedMessage.getMessageId();
    model.SetData(messages);
    model.Sort(mMessageComparator);
    // A full-data change event is fired directly so the view picks up the new row count and order.
    tableChanged(new TableModelEvent(model));
    if (!doNotSelectMessage) {
      SelectMessageOrRow(selectedMessageUid, selectedRow);
    }
    repaint();
  }

  /**
   * Splits a count of seconds since midnight into parts; 3725 gives 1, 2 and 5. These are set on
   * today's calendar and formatted with the application's time format.
   */
  public static String GetFormattedTimeInSeconds(int seconds){
    StringBuffer res = new StringBuffer();
    int hours = seconds / 3600;
    res.append(hours).append(kTimeSeparator);
    int minutes = seconds % 3600 / 60;
    res.append(minutes).append(kTimeSeparator);
    seconds = seconds % 3600 % 60;
    res.append(seconds);
    GregorianCalendar date = new GregorianCalendar();
    date.set(GregorianCalendar.HOUR_OF_DAY, hours);
    date.set(GregorianCalendar.MINUTE, minutes);
    date.set(GregorianCalendar.SECOND, seconds);
    return AbstractApplication.GetDateFormatter().formatTime(date.getTimeInMillis());
  }

  /**
   * Looks for the id without regard to case and selects that row. Failing that, it selects the
   * remembered row when mMoveToRow is set, or else row 0; any out-of-range row also becomes 0. A
   * null message met during the search ends the method with no change, and an empty table selects
   * nothing.
   */
  public void SelectMessageOrRow(String messageUid, int row) {
    MessageTableModel model = (MessageTableModel) getModel();

    int selectRow = mMoveToRow ? row : -1;
    if (messageUid != null) {
      for (int i = 0; i < model.getRowCount(); i++) {
        Email message = model.GetMessageAtRow(i);
        if (message == null) return;
        if (messageUid.equalsIgnoreCase(message.getMessageId())) {
          selectRow = i;
          break;
        }
      }
    }
    if (selectRow >= getRowCount() || selectRow < 0) selectRow = 0;
    if (getRowCount() > 0) {
      // This replaces any existing selection.
      getSelectionModel().setSelectionInterval(selectRow, selectRow);

      // Scrolls so the newly selected row is in view.
      Rectangle r = getCellRect(selectRow, 0, true);
      if (r != null) {
        scrollRectToVisible(r);
      }
    }
  }

  /**
   * One renderer serves every column and chooses the field by column index; unread messages are
   * drawn in bold.
   */
  static class TableRenderer extends DefaultTableCellRenderer {
    private Font mPlainFont;
    private Font mBoldFont;

    public TableRenderer() {
      mPlainFont = new Font("Dialog", Font.PLAIN, 11);
      mBoldFont = new Font("Dialog", Font.BOLD, 11);
    }

    public Component getTableCellRendererComponent(JTable table,
                                                   Object value,
                                                   boolean isSelected,
                                                   boolean hasFocus,
                                                   int row,
                                                   int column)
    {
      Email email = (Email) value;

      // rows striping
      if (!isSelected) {
        // Applies row striping to unselected rows before the superclass call; selected rows keep
        // the selection colors set by that call.
        setBackground(ReportHtmlBuilder.getRowColorFor(row, table));
      }

      final Component result = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      // The model returns null for a row out of range, and then the default rendering is kept.
      if (value == null) return result;
      switch (column) {
        case MessageComparator.SORT_SUBJECT:
          setText(email.getSubject());
          setHorizontalAlignment(SwingConstants.LEFT);
          break;
        case MessageComparator.SORT_FROM:
          setText(email.getFrom());
          setHorizontalAlignment(SwingConstants.LEFT);
          break;
        case MessageComparator.SORT_TO:
          setText(email.getTo());
          setHorizontalAlignment(SwingConstants.LEFT);
          break;
        case MessageComparator.SORT_DATE:
          // The date is stored as a Julian day number and the time as seconds since midnight.
          setText(AbstractApplication.GetDateFormatter().formatDate(new JulianDay(email.getDate()).GetGregorianDate()) + " " + GetFormattedTimeInSeconds(email.getTime()));
          setHorizontalAlignment(SwingConstants.LEFT);
          break;
        case MessageComparator.SORT_SIZE:
          // Sizes are in bytes, and integer division is used: 1023 shows "1023 B", and 2560 shows
          // "2 KB".
          if(email.getSize() < 1024){
            setText(email.getSize() + " B");
          } else {
            setText(email.getSize() / 1024 + " KB");
          }
          setHorizontalAlignment(SwingConstants.RIGHT);
          break;
      }
      if (!email.isSeen()) {
        setFont(mBoldFont);
      } else {
        setFont(mPlainFont);
      }
      return result;
    }
  }

  /**
   * An inner class, so it can read the table's comparator and mark the sorted column.
   */
  class HeaderRenderer extends DefaultTableCellRenderer {
    public HeaderRenderer() {
      setHorizontalAlignment(CENTER);
      setHorizontalTextPosition(LEFT);
    }

    public Component getTableCellRendererComponent(JTable table,
                                                   Object value,
                                                   boolean isSelected,
                                                   boolean hasFocus,
                                                   int row,
                                                   int column)
    {
      if (null != table) {
        final JTableHeader header = table.getTableHeader();
        if (null != header) {
          setForeground(header.getForeground());
          setBackground(header.getBackground());
          // The sorted column gets the close icon when ascending and the delete icon when
          // descending; other columns get no icon.
          if (column == mMessageComparator.getColumn()) {
            setIcon(mMessageComparator.isAscending() ? AbstractUserInterface.getCloseIcon() : AbstractUserInterface.getDeleteIcon());
          } else {
            setIcon(null);
          }
        }
      }
      setText((value == null) ? "" : value.toString());
      setBorder(UIManager.getBorder("TableHeader.cellBorder"));
      return this;
    }
  }

  class HeaderClickSorter extends MouseAdapter {
    public void mouseClicked(MouseEvent e) {
      // sort by the clicked column
      JTableHeader h = (JTableHeader) e.getSource();
      final Point pt = e.getPoint();
      final int column = h.columnAtPoint(pt);
      mMessageComparator.setColumn(column);

      MessageTableModel model = (MessageTableModel) getModel();

      int selectedRow = getSelectedRow();
      Email selectedMessage = GetSelectedMessage();
      String selectedMessageID = null;
      if (selectedMessage != null) selectedMessageID = selectedMessage.getMessageId();
      model.Sort(mMessageComparator);
      SelectMessageOrRow(selectedMessageID, selectedRow);
      repaint();
      // The header is repainted so the sort icon follows the new column.
      h.repaint();
    }
  }
}
