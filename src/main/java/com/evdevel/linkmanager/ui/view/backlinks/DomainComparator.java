/*
 * Orders ReferrerDomainGroup rows by the clicked column: column 0 compares domain names ignoring
 * case, and columns 1 and 2 compare link count and link total. Any other index gives 0.
 */
package com.evdevel.linkmanager.ui.view.backlinks;

import com.evdevel.sort.ColumnDescriptor;

/**
 * Sorts referrer domain groups by domain name, link count or link total.
 */
public class DomainComparator extends ColumnDescriptor
{
    @Override
    protected int compare(Object a, Object b, int columnIndex, boolean ascending)
    {
        int result = 0;
        ReferrerDomainGroup o1 = (ReferrerDomainGroup) a;
        ReferrerDomainGroup o2 = (ReferrerDomainGroup) b;

        if (columnIndex == 0)
        {
            result = o1.getReferrerDomain().GetDomain().compareToIgnoreCase(o2.getReferrerDomain().GetDomain());
        }
        else if (columnIndex == 1)
        {
            // The operands are swapped, so ascending puts larger counts first. For example, counts
            // 5 and 2 give 2-5=-3, which places the 5 group ahead.
            result = o2.getLinkCount() - o1.getLinkCount();
        }
        else if (columnIndex == 2)
            result = o2.getLinkTotal() - o1.getLinkTotal();

        return ascending ? result : -result;
    }
}
