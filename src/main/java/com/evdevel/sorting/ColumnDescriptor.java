package com.evdevel.sorting;

/**
 * The column comparator of com.evdevel.sort under the name this package's callers use.
 */
public abstract class ColumnDescriptor extends com.evdevel.sort.ColumnDescriptor
{
}
