/*
 * Sorts three IPGroup rows with an IPComparator and checks that toggling the same column turns the
 * order round, while a disabled comparator leaves the list as it is.
 */
package com.evdevel.sort;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import com.evdevel.linkmanager.ui.view.backlinks.IPComparator;
import com.evdevel.linkmanager.ui.view.backlinks.IPGroup;

/**
 * The backlink views sort their rows with column comparators: a click on a column header sorts
 * by it, a second click turns the order round.
 */
public class ColumnDescriptorTest
{
	private static List ips(List groups)
	{
		List ips = new ArrayList();
		for (int i = 0; i < groups.size(); i++)
			ips.add(((IPGroup) groups.get(i)).getIp());
		return ips;
	}

	@Test
	public void headerClicksSortAndTurnTheOrder()
	{
		List groups = new ArrayList();
		groups.add(new IPGroup("10.0.0.2"));
		groups.add(new IPGroup("10.0.0.1"));
		groups.add(new IPGroup("10.0.0.3"));
		IPComparator comparator = new IPComparator();

		// Toggling column 2 first makes column 0 a new column, so the next toggle starts it
		// ascending instead of flipping it.
		comparator.toggleSort(2);
		assertEquals(2, comparator.getSortColumn());
		comparator.toggleSort(0);
		assertEquals(true, comparator.isAscending());
		Collections.sort(groups, comparator);
		assertEquals("[10.0.0.1, 10.0.0.2, 10.0.0.3]", ips(groups).toString());

		comparator.toggleSort(0);
		Collections.sort(groups, comparator);
		assertEquals("[10.0.0.3, 10.0.0.2, 10.0.0.1]", ips(groups).toString());
		assertEquals(false, comparator.isAscending());

		// With sorting off, the sort leaves the rows in the descending order of the last pass.
		comparator.setSortEnabled(false);
		Collections.sort(groups, comparator);
		assertEquals("[10.0.0.3, 10.0.0.2, 10.0.0.1]", ips(groups).toString());
	}
}
