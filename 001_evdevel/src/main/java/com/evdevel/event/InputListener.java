package com.evdevel.event;

/**
 * Marks the panels that take the input of a report and show it.
 */
public interface InputListener
{
}
