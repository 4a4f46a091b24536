package com.evdevel.event;

/**
 * Marks the panels that take the input of a report and show it; an input they follow tells them
 * of its changes (inputChanged).
 */
public interface InputListener extends InputChangeListener
{
}
