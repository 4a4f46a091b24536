package com.evdevel.linkmanager.ui;

/**
 * Told by a category filter (CategoryFilter.SetCategoryChangeListener) to refresh when the
 * selected category changes.
 */
public interface CategoryChangeListener extends RefreshListener {
}
