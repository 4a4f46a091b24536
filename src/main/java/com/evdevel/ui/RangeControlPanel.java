package com.evdevel.ui;

import com.evdevel.charts.RangeComboPanel;
import com.evdevel.project.ProjectSettings2;

/**
 * The range controls of a chart (value range and time navigator) between a view's input tree and
 * the panel that reads the range: it follows the tree, and when the tree has loaded or its
 * selection changed it tells its listeners, as a change of the time range does. The range is kept
 * in the project's settings under the host's keys (TimeRangeHost, named as Chart names them).
 */
public class RangeControlPanel extends RangeComboPanel
{
    private final TimeRangeHost host;

    public RangeControlPanel(ToolPanelBase parent, TreePanel input, TimeRangeHost host)
    {
        super(parent, host);
        this.host = host;
        input.addDependent(this);
    }

    /** The input tree has loaded. */
    @Override
    public void inputTreeLoaded()
    {
        notifyRangeListeners();
    }

    /** The input tree's selection changed. */
    @Override
    public void loadData()
    {
        notifyRangeListeners();
    }

    /** The custom value range (getTitle, getFromLabel). */
    @Override
    protected void onRangeChanged()
    {
        ProjectSettings2 settings = getToolPanel().getProject().getDatabase();
        settings.putValue(host.getTitle(), getMaxValue());
        settings.putValue(host.getFromLabel(), getMinValue());
        settings.save();
    }

    /**
     * The value range (getToLabel, getOkCaption) and its combo's choice (getSuffix, read back as
     * the host's getPrecision), the period (getPrefix) and the time range
     * (getCancelCaption, getHelpCaption): the custom period (6) keeps its days, any other its start
     * as an offset from today.
     */
    @Override
    public void refreshData()
    {
        ProjectSettings2 settings = getToolPanel().getProject().getDatabase();
        settings.putValue(host.getToLabel(), getMinValue());
        settings.putValue(host.getOkCaption(), getMaxValue());
        settings.putInt(host.getSuffix(), getSelectedRangeIndex());
        settings.putInt(host.getPrefix(), getCurrentPosition());
        if (getCurrentPosition() == 6)
        {
            settings.putInt(host.getCancelCaption(), getStartDay().GetJulianDay());
            settings.putInt(host.getHelpCaption(), getEndDay().GetJulianDay());
        }
        else
        {
            settings.putInt(host.getCancelCaption(), getStartOffset());
            settings.putInt(host.getHelpCaption(), 0);
        }
        settings.save();
    }

    /** Reads back what refreshData stored; missing keys give 0. */
    @Override
    public void reloadContent()
    {
        ProjectSettings2 settings = getToolPanel().getProject().getDatabase();
        setRange(settings.getInt(host.getToLabel(), 0), settings.getInt(host.getOkCaption(), 0));
        updateDays(settings.getInt(host.getCancelCaption(), 0), settings.getInt(host.getHelpCaption(), 0), true, false);
    }

    @Override
    public int getPeriodType()
    {
        return getToolPanel().getProject().getDatabase().getInt(host.getPrefix(), 0);
    }
}
