/*
 * Stand-in for the date combo box of the third-party "imagine" calendar component
 * (com.imagine.component.calendar), which no package registry serves. A small working date
 * picker with only the members the program calls.
 */
package com.imagine.component.calendar;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import com.imagine.component.calendar.data.CalendarComboBoxViewDefault;

/**
 * A field showing a date in the given format, and a button that opens a CalendarComponent under
 * it; picking a day sets the field and closes the popup.
 */
public class CalendarComboBox extends JPanel
{
    private final CalendarComponent calendar = new CalendarComponent();
    private final CalendarComboBoxViewDefault view = new CalendarComboBoxViewDefault();
    private final JPopupMenu popup = new JPopupMenu();
    private DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);

    public CalendarComboBox()
    {
        super(new BorderLayout());
        add(view, BorderLayout.CENTER);
        popup.add(calendar);
        view.getButtonDown().addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if (popup.isVisible())
                    popup.setVisible(false);
                else if (isShowing())
                    popup.show(CalendarComboBox.this, 0, getHeight());
            }
        });
        calendar.addDateListener(new DateListener()
        {
            public void dateChanged(Date date)
            {
                updateText();
                popup.setVisible(false);
            }
        });
        calendar.setDate(new Date());
        updateText();
    }

    public CalendarComponent getCalendarComponent()
    {
        return calendar;
    }

    public Object getCalendarComboBoxView()
    {
        return view;
    }

    public Date getDate()
    {
        return calendar.getDate();
    }

    public void setDate(Date date)
    {
        calendar.setDate(date);
        updateText();
    }

    public void setDateFormat(DateFormat format)
    {
        if (format != null)
            this.format = format;
        updateText();
    }

    public void setDateFormat(String pattern)
    {
        if (pattern != null)
            setDateFormat(new SimpleDateFormat(pattern));
    }

    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        view.getButtonDown().setEnabled(enabled);
        view.getTextField().setEnabled(enabled);
    }

    private void updateText()
    {
        Date d = calendar.getDate();
        view.getTextField().setText(d == null ? "" : format.format(d));
    }
}
