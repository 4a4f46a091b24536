package com.evdevel.table;

/**
 * The column comparator of com.evdevel.sort under the name this package's callers use;
 * secondaryColumn is its tie-break column, -1 for the subclass's own key.
 */
public abstract class ColumnDescriptor extends com.evdevel.sort.ColumnDescriptor
{
	protected int secondaryColumn = -1;
}
