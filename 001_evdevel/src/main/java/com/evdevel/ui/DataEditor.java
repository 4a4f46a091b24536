package com.evdevel.ui;

/** Marks the panels that edit the date selection of a view (its date and compare date). */
public interface DataEditor
{
}
