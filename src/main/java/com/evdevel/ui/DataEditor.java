package com.evdevel.ui;

/** The panels that edit the date selection of a view (its date and compare date), as its content. */
public interface DataEditor extends ReportContent
{
}
