/*
 * Orders IPGroup rows by the clicked column. Columns 1 and 2 compare the counts largest-first when
 * ascending, and descending negates the result.
 */
package com.evdevel.linkmanager.ui.view.backlinks;

import com.evdevel.sort.ColumnDescriptor;

/**
 * Sorts IP groups by IP, domain count or link total.
 */
public class IPComparator extends ColumnDescriptor
{
    @Override
    protected int compare(Object a, Object b, int columnIndex, boolean ascending)
    {
        int result = 0;
        IPGroup o1 = (IPGroup) a;
        IPGroup o2 = (IPGroup) b;

        if (columnIndex == 0)
        {
            result = o1.getIp().compareTo(o2.getIp());
        }
        else if (columnIndex == 1)
        {
            result = o2.getDomainCount() - o1.getDomainCount();
        }
        else if (columnIndex == 2)
            result = o2.getLinkTotal() - o1.getLinkTotal();

        return ascending ? result : -result;
    }
}
