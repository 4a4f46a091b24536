package com.evdevel.ui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import com.evdevel.data.DateCondition;
import com.evdevel.util.JulianDay;

/**
 * The base of the selection panels of a view (date, compare date, time range): it builds its
 * components once on first request, and hands a changed condition on to the outputs attached to
 * it, which the tool panel then refreshes.
 */
public abstract class PanelModel extends ChartBase
{
    protected JPanel headerPanel;
    protected JPanel componentPanel;
    protected JPanel mainPanel;
    private boolean built;
    private final List<ChartBase> outputs = new ArrayList<ChartBase>();
    private Object chartModel;
    private DateCondition lastCondition;

    public PanelModel(ToolPanelBase toolPanel)
    {
        super(toolPanel);
    }

    /** Told by the input tree it follows (TreePanel.addModel) that the tree has loaded; nothing by default. */
    public void inputTreeLoaded()
    {
    }

    /** Builds the components the first time it is called. */
    protected void initPanel()
    {
        if (!built)
        {
            built = true;
            buildLayout();
        }
    }

    protected void buildLayout()
    {
        buildComponents();
    }

    protected void buildComponents()
    {
    }

    /** The panel to show: built on first request. */
    public JPanel createRangePanel()
    {
        initPanel();
        if (mainPanel != null)
            return mainPanel;
        if (headerPanel != null)
            return headerPanel;
        return componentPanel;
    }

    public JPanel getPanel()
    {
        return createRangePanel();
    }

    public void addChart(ChartBase output)
    {
        if (output != null && !outputs.contains(output))
            outputs.add(output);
    }

    public void setContent(ChartBase output)
    {
        outputs.clear();
        addChart(output);
    }

    public void setChartModel(Object model)
    {
        chartModel = model;
        // the chart loads again with the panel's dates, as its other outputs
        addChart((ChartBase) model);
    }

    public Object getChartModel()
    {
        return chartModel;
    }

    public DateCondition getCondition()
    {
        return lastCondition;
    }

    /** Keeps the condition and asks the tool panel to refresh the attached outputs. */
    protected void notifyCondition(DateCondition condition)
    {
        lastCondition = condition;
        for (ChartBase output : new ArrayList<ChartBase>(outputs))
            if (getToolPanel() != null)
                getToolPanel().addAction(output);
    }

    protected void applyCondition(DateCondition condition)
    {
        notifyCondition(condition);
    }

    // What a selection panel tells about itself; each panel overrides what it has.

    public String getHelpText()
    {
        return null;
    }

    public String getHelpKey()
    {
        return null;
    }

    public String getPanelKey()
    {
        return getPanelName();
    }

    public int getPanelType()
    {
        return 0;
    }

    public int getRowCount()
    {
        return 0;
    }

    public JulianDay getMinDate()
    {
        return null;
    }

    public JulianDay getMaxDate()
    {
        return null;
    }

    public JulianDay getStartDate()
    {
        return getMinDate();
    }

    public JulianDay getEndDate()
    {
        return getMaxDate();
    }

    public void clearState()
    {
    }
}
