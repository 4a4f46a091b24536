package com.evdevel.ui.treetable;

/**
 * Told when a tree table's header is clicked to sort. A listener implements one of the three
 * names; each hands on to the next.
 */
public interface TreeSortListener
{
    default void sortChanged(SortEvent event)
    {
        onHeaderClick(event);
    }

    default void onHeaderClick(SortEvent event)
    {
        sortRequested(event);
    }

    default void sortRequested(SortEvent event)
    {
    }
}
