package com.evdevel.columns;

/**
 * The column comparator of com.evdevel.sort under the name this package's callers use.
 */
public abstract class ColumnDescriptor extends com.evdevel.table.ColumnDescriptor
{
}
