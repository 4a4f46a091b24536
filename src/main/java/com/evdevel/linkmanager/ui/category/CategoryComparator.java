package com.evdevel.linkmanager.ui.category;

import com.evdevel.linkmanager.db.ReferrerCategory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Orders referrer categories as a tree: every child category follows its parent. Categories of
 * the same parent are ordered by priority, highest first, then by name ignoring case. The list
 * given to the constructor is the one being sorted; it is used to find each category's parent.
 */
public class CategoryComparator implements Comparator {

	private final List categories;

	public CategoryComparator(List categories) {
		this.categories = new ArrayList(categories);
	}

	public int compare(Object o1, Object o2) {
		List path1 = pathOf((ReferrerCategory) o1);
		List path2 = pathOf((ReferrerCategory) o2);
		int n = Math.min(path1.size(), path2.size());
		for (int i = 0; i < n; i++) {
			ReferrerCategory c1 = (ReferrerCategory) path1.get(i);
			ReferrerCategory c2 = (ReferrerCategory) path2.get(i);
			if (c1 == c2)
				continue;
			int result = c2.GetPriority() - c1.GetPriority();
			if (result != 0)
				return result;
			result = String.valueOf(c1.GetName()).compareToIgnoreCase(String.valueOf(c2.GetName()));
			if (result != 0)
				return result;
			return c1.GetId() - c2.GetId();
		}
		// one path is the start of the other: the parent comes first
		return path1.size() - path2.size();
	}

	/** The category's ancestors in the list, root first, ending with the category itself. */
	private List pathOf(ReferrerCategory category) {
		ArrayList path = new ArrayList();
		ReferrerCategory current = category;
		while (current != null && !path.contains(current)) {
			path.add(0, current);
			current = findParent(current);
		}
		return path;
	}

	private ReferrerCategory findParent(ReferrerCategory category) {
		int parentId = category.GetParentID();
		if (parentId == ReferrerCategory.kNoParentCategoryID || parentId == category.GetId())
			return null;
		for (Iterator it = categories.iterator(); it.hasNext();) {
			ReferrerCategory c = (ReferrerCategory) it.next();
			if (c.GetId() == parentId)
				return c;
		}
		return null;
	}
}
