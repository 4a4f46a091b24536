/*
 * Orders Email objects by the one column and direction kept in the inherited ColumnDescriptor
 * settings. Subject, sender and recipient compare without case, date compares first by day and
 * then by time, and size compares numerically. The result is negated for descending order.
 */
package com.evdevel.emailclient;

public class MessageComparator extends com.evdevel.sort.ColumnDescriptor {

  public final static int SORT_SUBJECT = 0;
  public final static int SORT_FROM    = 1;
  public final static int SORT_TO      = 2;
  public final static int SORT_DATE    = 3;
  public final static int SORT_SIZE    = 4;

  @Override
  protected int compareByColumn(Object d1, Object d2, int column, boolean ascending) {
    int result = 0;
    final Email message1 = (Email)d1;
    final Email message2 = (Email)d2;

    switch(column){
      case SORT_SUBJECT:
        result = message1.getSubject().compareToIgnoreCase(message2.getSubject());
        break;
      case SORT_FROM:
        result = message1.getFrom().compareToIgnoreCase(message2.getFrom());
        break;
      case SORT_TO:
        result = message1.getTo().compareToIgnoreCase(message2.getTo());
        break;
      case SORT_DATE:
    	// Time only breaks ties on the same date, and the difference is reduced to -1, 0 or 1.
    	// Same date with times 3600 and 7200 gives -3600, so -1.
    	int res = message1.getDate() - message2.getDate();
    	if (res == 0) {
    	  res = message1.getTime() - message2.getTime();
    	}
        result = res > 0 ? 1 : (res == 0 ? 0 : -1);
        break; 
      case SORT_SIZE:
        result = message1.getSize() - message2.getSize();
        break;
    }

    // A column number outside the five cases leaves 0, so every pair counts as equal.
    if (!ascending) result *= -1;
    return result;
  }
}
