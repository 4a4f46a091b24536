/*
 * Holds the Email rows in a Vector copied from the given list. Each cell of a row returns the
 * whole Email, and the renderer picks the field to show. Column names come from the resource
 * bundle in subject, from, to, date, size order, matching the MessageComparator constants. Sort
 * reorders the rows in place.
 */
package com.evdevel.emailclient;

import com.evdevel.AbstractApplication;
import com.evdevel.util.Message;

import java.util.Collections;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class MessageTableModel extends AbstractTableModel {

  public Vector mMessages = new Vector();
  private static final String kColumns[] = {Message.Arg(AbstractApplication.getResourceBundle(), "email.subject1"),
                                            Message.Arg(AbstractApplication.getResourceBundle(), "email.from"),
                                            Message.Arg(AbstractApplication.getResourceBundle(), "email.to"),
                                            Message.Arg(AbstractApplication.getResourceBundle(), "date"),
                                            Message.Arg(AbstractApplication.getResourceBundle(), "email.size")};

  public MessageTableModel(Vector messages) {
    // The elements are copied, so later changes to the caller's Vector do not show here.
    if (messages != null) mMessages.addAll(messages);
  }

  public void SetData(Vector messages){
    mMessages.clear();
    if (messages != null) mMessages.addAll(messages);
  }

  public Email GetMessageAtRow(int row) {
    // Returns null instead of throwing for a row out of range; the renderer and SelectMessageOrRow
    // check for this.
    if (row >= mMessages.size() || row < 0) return null;
    return (Email) mMessages.get(row);
  }

  public int getRowCount() {
    return mMessages.size();
  }

  public int getColumnCount() {
    return kColumns.length;
  }

  public String getColumnName(int col) {
    // col must be 0 to 4.
    return kColumns[col];
  }

  public Class getColumnClass(int c) {
    return Email.EMAIL_CLASS;
  }

  public Object getValueAt(int rowIndex, int columnIndex) {
    return GetMessageAtRow(rowIndex);
  }

  public void Sort(MessageComparator comparator) {
    // Sorts in place and fires no event; MessageTable raises the table change or repaints after
    // calling this.
    Collections.sort(mMessages, comparator);

  }

}
