package com.evdevel.common;

/**
 * The column comparator of com.evdevel.sort under the name this package's callers use; the
 * views hold these comparators as com.evdevel.table and com.evdevel.columns ones too.
 */
public abstract class ColumnDescriptor extends com.evdevel.columns.ColumnDescriptor
{
}
