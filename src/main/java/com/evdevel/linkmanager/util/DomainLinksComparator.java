/*
 * Sorts overview rows: columns 0 to 2 use the base link-array comparison, and each later column
 * sorts by one target domain's link count. The domain for a column is looked up by position in the
 * stored domains list.
 */
package com.evdevel.linkmanager.util;

import com.evdevel.linkmanager.db.LinksCountChange;
import com.evdevel.linkmanager.db.OverviewLinkArray;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.sort.LinkArrayComparator;

import java.util.Set;
import java.util.Vector;

/**
 * The comparator between two [OverviewLinkArray] entries, depending on targets
 *
 */
public class DomainLinksComparator extends LinkArrayComparator
{
    /**
     * Domain for column c is at index c - 3. The no-argument constructor leaves this null, so
     * setDomains must be called before any column above 2 is compared.
     */
    private Vector domains = null;

    public DomainLinksComparator()
    {
        this(null);
    }

    /**
     * Keeps the given Vector itself, so later changes to it by the caller change the column
     * mapping.
     */
    public DomainLinksComparator(Vector aDomains)
    {
        super(true);

        domains = aDomains;
    }

    /**
     * Copies the set into a new Vector, so later changes to the argument have no effect here. The
     * column order then follows the set's iteration order.
     */
    public void setDomains(Set aDomains)
    {
        domains = new Vector(aDomains);
    }

    public void setDomains(Vector aDomains)
    {
        domains = new Vector(aDomains);
    }

    /**
     * Columns with no matching domain, and null domain entries, compare as equal. A row with no
     * count for the domain sorts below one that has a count. The result is negated when ascending
     * is true: with counts 5 and 2 and ascending true, 5 - 2 = 3 becomes -3, so the row with 5
     * comes first.
     */
    @Override
    public int compareColumn(Object o1, Object o2, int column, boolean ascending)
    {
        if (column <= 2) //use standard comparing for columns 0,1 or 2
        {
            return super.compareColumn(o1, o2, column, ascending);
        }

        int sortByColumn = column - 3;
        if (sortByColumn >= domains.size())
        {
            return 0;
        }

        TargetDomain target =
            (TargetDomain) domains.get(sortByColumn);

        if (target == null)
        {
            return 0;
        }

        OverviewLinkArray item1 = (OverviewLinkArray) o1;
        OverviewLinkArray item2 = (OverviewLinkArray) o2;
        LinksCountChange i1 = item1.GetLinksCountChangePerDomain(target.GetID());
        LinksCountChange i2 = item2.GetLinksCountChangePerDomain(target.GetID());

        if (i1 == null && i2 == null)
        {
            return 0;
        }

        int result;
        if (i1 == null)
        {
            result = -1;
        }
        else if (i2 == null)
        {
            result = 1;
        }
        else
        {
            result = i1.GetLinksCount() - i2.GetLinksCount();
        }


        return !ascending ? result : -result;
    }
}
