package com.evdevel.charts;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

import com.evdevel.ui.JCombo;

/**
 * The time navigator of a chart: a combo of periods (all, the last week, month, three months,
 * year) and buttons that move the period back and forward by its length. A change hands the new
 * day offsets (negative: days before today) to the range panel.
 */
public class RangeNavigator
{
    /** The lengths of the periods in days; 0 is all. */
    static final int[] PERIOD_DAYS = {0, 7, 30, 91, 365};
    private static final String[] PERIOD_NAMES = {"All", "Week", "Month", "3 months", "Year"};

    private final Object context;
    private final RangeComboPanel host;
    private final int periodType;
    private final JCombo periods = new JCombo(PERIOD_NAMES);
    private final JButton back = new JButton("<");
    private final JButton forward = new JButton(">");
    private final JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
    private int position;
    private boolean updating;

    public RangeNavigator(Object context, RangeComboPanel host, int periodType)
    {
        this.context = context;
        this.host = host;
        this.periodType = periodType;
        panel.setOpaque(false);
        panel.add(back);
        panel.add(periods);
        panel.add(forward);
        periods.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if (!updating)
                {
                    position = 0;
                    apply();
                }
            }
        });
        back.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                position++;
                apply();
            }
        });
        forward.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if (position > 0)
                    position--;
                apply();
            }
        });
        enableButtons();
    }

    public JPanel getPanel()
    {
        return panel;
    }

    /** How many periods back from today the shown period is. */
    public int getPosition()
    {
        return position;
    }

    public int getSelectedIndex()
    {
        return periods.getSelectedIndex();
    }

    public void setSelectedIndex(int index)
    {
        periods.setSelectedIndex(index);
    }

    public int getItemCount()
    {
        return periods.getItemCount();
    }

    public int getPeriodType()
    {
        return periodType;
    }

    public Object getContext()
    {
        return context;
    }

    /** Shows the range of the given offsets: the period whose length it has, if any. */
    public void setDays(int startOffset, int endOffset)
    {
        updating = true;
        try
        {
            int length = endOffset == -1 || endOffset == 0 ? -startOffset : endOffset - startOffset;
            int index = 0;
            for (int i = 1; i < PERIOD_DAYS.length; i++)
                if (PERIOD_DAYS[i] == length)
                    index = i;
            periods.setSelectedIndex(startOffset == 0 ? 0 : index);
            if (index > 0 && endOffset < -1)
                position = -endOffset / PERIOD_DAYS[index];
            else
                position = 0;
        }
        finally
        {
            updating = false;
        }
        enableButtons();
    }

    private void apply()
    {
        int days = PERIOD_DAYS[Math.max(0, periods.getSelectedIndex())];
        enableButtons();
        if (days == 0)
            host.updateDays(0, -1, false, true);
        else
            host.updateDays(-days * (position + 1), position == 0 ? -1 : -days * position, false, true);
    }

    private void enableButtons()
    {
        boolean period = periods.getSelectedIndex() > 0;
        back.setEnabled(period);
        forward.setEnabled(period && position > 0);
    }
}
