/*
 * Stand-in for the date listener of the third-party "imagine" calendar component
 * (com.imagine.component.calendar), which no package registry serves. Only the members the
 * program calls.
 */
package com.imagine.component.calendar;

import java.util.Date;

/** Told when the user picks a date in a CalendarComponent. */
public interface DateListener
{
    void dateChanged(Date date);
}
