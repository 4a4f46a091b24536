package com.evdevel.ui;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;

import com.evdevel.AbstractApplication;
import com.evdevel.charts.TimeRangeCombo;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;

/**
 * The controls above a chart view: how many rows the chart reads (the row limits and all) and the
 * time it shows (all, or the last week, month, three months or year up to today). A change asks
 * the view to apply it; isChanged tells whether the chart still has to take it.
 */
public class ChartControls extends PanelModel
{
    /** The periods' lengths in days; 0 is all. */
    static final int[] PERIOD_DAYS = {0, 7, 30, 91, 365};

    private final TreePanel tree;
    private final AbstractSectionPanel view;
    private final RangeCombo rangeCombo = new RangeCombo();
    private final TimeRangeCombo timeRangeCombo;
    private boolean changed = true;
    private boolean filling;

    public ChartControls(ToolPanelBase owner, TreePanel tree, AbstractSectionPanel view)
    {
        super(owner);
        this.tree = tree;
        this.view = view;
        timeRangeCombo = new TimeRangeCombo(new Object[] {text("position.range.all"), text("range.week"),
                text("range.month"), text("range.3months"), text("range.year")});
        ActionListener onChange = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if (filling)
                    return;
                changed = true;
                if (ChartControls.this.view != null)
                    ChartControls.this.view.apply();
            }
        };
        rangeCombo.addActionListener(onChange);
        timeRangeCombo.addActionListener(onChange);
        if (tree != null)
            tree.addDependent(this);
    }

    private static String text(String key)
    {
        return Message.Arg(AbstractApplication.getResourceBundle(), key);
    }

    /** The chart the controls apply to. */
    public void attachChart(ChartBase chart)
    {
        addChart(chart);
    }

    /** The row limits, then all rows, and the periods, in one tool bar. */
    public JPanel createOptionsPanel(ArrayList rowLimits)
    {
        filling = true;
        try
        {
            rangeCombo.removeAllItems();
            if (rowLimits != null)
                for (Object limit : rowLimits)
                    rangeCombo.addItem(limit);
            rangeCombo.addItem(text("position.range.all"));
        }
        finally
        {
            filling = false;
        }
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
        panel.add(new JLabel(text("maximum.value") + ":"));
        panel.add(rangeCombo);
        panel.add(new JLabel(text("date") + ":"));
        panel.add(timeRangeCombo);
        return panel;
    }

    public JPanel createControlPanel(ArrayList rowLimits)
    {
        return createOptionsPanel(rowLimits);
    }

    public RangeCombo getRangeCombo()
    {
        return rangeCombo;
    }

    public TimeRangeCombo getTimeRangeCombo()
    {
        return timeRangeCombo;
    }

    /** The number of rows the chart reads; 0 for all. */
    public int getRowLimit()
    {
        Object item = rangeCombo.getSelectedItem();
        if (item == null || rangeCombo.getSelectedIndex() == rangeCombo.getItemCount() - 1)
            return 0;
        try
        {
            return Integer.parseInt(item.toString().trim());
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    private int periodDays()
    {
        int i = timeRangeCombo.getSelectedIndex();
        return i <= 0 || i >= PERIOD_DAYS.length ? 0 : PERIOD_DAYS[i];
    }

    /** The first day shown, day 0 when all are. */
    public JulianDay getStartDay()
    {
        int days = periodDays();
        return new JulianDay(days == 0 ? 0 : new JulianDay().GetJulianDay() - days);
    }

    /** The last day shown (today), day 0 when all are. */
    public JulianDay getEndDay()
    {
        return new JulianDay(periodDays() == 0 ? 0 : new JulianDay().GetJulianDay());
    }

    /** The start of the time shown in milliseconds, 0 when all is. */
    public long getRangeStart()
    {
        int start = getStartDay().GetJulianDay();
        return start == 0 ? 0 : JulianDay.GetGregorianDate(start).getTime();
    }

    /** The end of the time shown in milliseconds, Long.MAX_VALUE when all is. */
    public long getRangeEnd()
    {
        int end = getEndDay().GetJulianDay();
        return end == 0 ? Long.MAX_VALUE : JulianDay.GetGregorianDate(end + 1).getTime() - 1;
    }

    /** Whether the chart has not taken the controls' values yet. */
    public boolean isChanged()
    {
        return changed;
    }

    /** The chart took the values. */
    public void updateContent()
    {
        changed = false;
    }

    /** The chart has to read its data again with the values. */
    public void clearInputs()
    {
        changed = true;
    }

    /** Back to all rows and all time. */
    public void resetControls()
    {
        filling = true;
        try
        {
            if (rangeCombo.getItemCount() > 0)
                rangeCombo.setSelectedIndex(rangeCombo.getItemCount() - 1);
            timeRangeCombo.setSelectedIndex(0);
        }
        finally
        {
            filling = false;
        }
        changed = true;
    }

    public boolean isDone()
    {
        return true;
    }

    public TreePanel getTree()
    {
        return tree;
    }
}
