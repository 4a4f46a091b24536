/*
 * Stand-in for the month calendar of the third-party "imagine" calendar component
 * (com.imagine.component.calendar), which no package registry serves. A small working date
 * picker with only the members the program calls.
 */
package com.imagine.component.calendar;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import com.imagine.component.calendar.renderers.CalendarRendererProviderRoundRect;

/**
 * A month view: previous and next month buttons, the month's title, and one button a day. A
 * click on a day selects that date and tells the date listeners. The date may be null (none
 * selected); the month shown is then the current one.
 */
public class CalendarComponent extends JPanel
{
    private Date date;
    private final Calendar shown = new GregorianCalendar();
    private final List<DateListener> listeners = new ArrayList<DateListener>();
    private CalendarRendererProviderRoundRect rendererProvider = new CalendarRendererProviderRoundRect();
    private final JLabel title = new JLabel("", SwingConstants.CENTER);
    private final JPanel days = new JPanel(new GridLayout(0, 7));

    public CalendarComponent()
    {
        super(new BorderLayout());
        JButton prev = new JButton("<");
        JButton next = new JButton(">");
        prev.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                shown.add(Calendar.MONTH, -1);
                rebuild();
            }
        });
        next.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                shown.add(Calendar.MONTH, 1);
                rebuild();
            }
        });
        JPanel north = new JPanel(new BorderLayout());
        north.add(prev, BorderLayout.WEST);
        north.add(title, BorderLayout.CENTER);
        north.add(next, BorderLayout.EAST);
        add(north, BorderLayout.NORTH);
        add(days, BorderLayout.CENTER);
        rebuild();
    }

    public void setLocale(Locale locale)
    {
        super.setLocale(locale == null ? Locale.getDefault() : locale);
        rebuild();
    }

    public Date getDate()
    {
        return date == null ? null : new Date(date.getTime());
    }

    /** Selects date (null: none) and shows its month; listeners are not told. */
    public void setDate(Date date)
    {
        this.date = date == null ? null : new Date(date.getTime());
        shown.setTime(date == null ? new Date() : date);
        rebuild();
    }

    public void addDateListener(DateListener l)
    {
        if (l != null && !listeners.contains(l))
            listeners.add(l);
    }

    public void removeDateListener(DateListener l)
    {
        listeners.remove(l);
    }

    public void setCalendarRendererProvider(CalendarRendererProviderRoundRect provider)
    {
        if (provider != null)
            rendererProvider = provider;
        rebuild();
    }

    /** Selects the given day of the month shown, as a click on it does. */
    public void selectDay(int dayOfMonth)
    {
        Calendar c = (Calendar) shown.clone();
        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        date = c.getTime();
        rebuild();
        for (DateListener l : new ArrayList<DateListener>(listeners))
            l.dateChanged(getDate());
    }

    private void rebuild()
    {
        if (title == null)
            return;
        Locale locale = getLocale();
        String[] months = new DateFormatSymbols(locale).getMonths();
        title.setText(months[shown.get(Calendar.MONTH)] + " " + shown.get(Calendar.YEAR));
        days.removeAll();
        String[] weekdays = new DateFormatSymbols(locale).getShortWeekdays();
        int first = shown.getFirstDayOfWeek();
        for (int i = 0; i < 7; i++)
            days.add(new JLabel(weekdays[(first - 1 + i) % 7 + 1], SwingConstants.CENTER));
        Calendar c = (Calendar) shown.clone();
        c.set(Calendar.DAY_OF_MONTH, 1);
        int offset = (c.get(Calendar.DAY_OF_WEEK) - first + 7) % 7;
        for (int i = 0; i < offset; i++)
            days.add(new JLabel(""));
        Calendar sel = null;
        if (date != null)
        {
            sel = new GregorianCalendar();
            sel.setTime(date);
        }
        int max = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int d = 1; d <= max; d++)
        {
            final int day = d;
            JButton b = rendererProvider.createDayButton(String.valueOf(d));
            boolean selected = sel != null && sel.get(Calendar.YEAR) == shown.get(Calendar.YEAR)
                    && sel.get(Calendar.MONTH) == shown.get(Calendar.MONTH) && sel.get(Calendar.DAY_OF_MONTH) == d;
            b.putClientProperty("selected", Boolean.valueOf(selected));
            b.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    selectDay(day);
                }
            });
            days.add(b);
        }
        days.revalidate();
        days.repaint();
    }
}
