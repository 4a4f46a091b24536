package com.evdevel.ui;

/** Marks the models of the views that load data for the screen (the DelegatingDatabase actions). */
public interface UITask
{
}
