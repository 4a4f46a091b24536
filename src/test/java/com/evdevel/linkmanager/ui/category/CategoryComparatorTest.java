/*
 * Checks that ReferrerCategoryResultset lists categories in tree order. Each child comes right
 * after its parent, and siblings go by descending priority. Categories are added out of order,
 * then read back through GetValuesAsVector.
 */
package com.evdevel.linkmanager.ui.category;

import static org.junit.Assert.assertEquals;

import com.evdevel.linkmanager.db.ReferrerCategory;
import com.evdevel.linkmanager.db.ReferrerCategoryResultset;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

/**
 * The referrer categories of a project are listed as a tree (ReferrerCategoryResultset sorts them
 * with CategoryComparator): each child right after its parent, higher priority first.
 */
public class CategoryComparatorTest {

    private static ReferrerCategory category(int id, String name, int priority, int parentId) {
        return new ReferrerCategory(id, name, Color.BLACK, priority, parentId);
    }

    /**
     * Collects the names in the vector's order, so the assertion compares the full order as one
     * string.
     */
    private static List<String> names(Vector categories) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < categories.size(); i++)
            names.add(((ReferrerCategory) categories.get(i)).GetName());
        return names;
    }

    @Test
    public void childrenFollowTheirParentsInPriorityOrder() {
        int top = ReferrerCategory.kNoParentCategoryID;
        ReferrerCategoryResultset categories = new ReferrerCategoryResultset();
        // Adwords is added before its parent Advertising, so the sort cannot depend on parents
        // being added first.
        categories.AddReferrerCategory(category(5, "Adwords", 1, 4), false);
        categories.AddReferrerCategory(category(3, "blogs", 2, top), false);
        categories.AddReferrerCategory(category(4, "Advertising", 8, top), false);
        categories.AddReferrerCategory(category(6, "Articles", 2, top), false);
        categories.AddReferrerCategory(category(7, "Banners", 3, 4), false);

        // Advertising (8) leads the top level, followed by its children Banners (3) and Adwords
        // (1). Articles and blogs tie at 2. Articles comes first even though blogs was added
        // earlier with the lower id.
        assertEquals("[Advertising, Banners, Adwords, Articles, blogs]",
                names(categories.GetValuesAsVector()).toString());
    }
}
