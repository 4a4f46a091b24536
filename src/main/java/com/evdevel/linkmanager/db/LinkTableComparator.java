/*
 * Supplies the column ordering for a table of link groups. Column 0 compares names ignoring case,
 * and columns 1 to 3 compare state, multi count and single count with larger values first.
 */
package com.evdevel.linkmanager.db;

import com.evdevel.table.ColumnDescriptor;

/**
 LinkTableComparator class
*/

public class LinkTableComparator extends ColumnDescriptor

{
  @Override
  protected int compareByColumn(Object a, Object b, int column_index, boolean ascending)
    {
     LinkGroup link_group1 = (LinkGroup) a;
      LinkGroup link_group2 = (LinkGroup) b;

      int result = 0;

      switch (column_index)
      {
      case 0:
      {
        result = link_group1.getName().compareToIgnoreCase(link_group2.getName());
        break;
      }
      case 1:
      {
        result = link_group2.getState() - link_group1.getState();
        break;
      }
      case 2:
      {
        result = link_group2.getMultiCount() - link_group1.getMultiCount();
        break;
      }
      case 3:
      {
        result = link_group2.getSingleCount() - link_group1.getSingleCount();
        break;
      }

      }

      // Unknown columns give 0, and false for ascending negates the result: multi counts 3 and 5
      // in column 2 give 2, or -2 when not ascending.
      return (ascending ? 1 : -1) * result;
    }


}
