/*
 * Builds a Swing panel that pairs a combo box of value ranges (an "all" entry, preset spans and a
 * trailing custom entry) with a RangeNavigator, and tracks a day window as start and end offsets.
 * Combo selections set minValue and maxValue and pass them to the TimeRangeHost. The custom entry
 * opens a dialog that reopens until the values pass its checks. Day changes arrive through
 * updateDays, which applies a DateCondition and notifies the registered listeners. Subclasses
 * supply the period type, the data refresh and the reaction to a custom range.
 */
package com.evdevel.charts;

import com.evdevel.AbstractApplication;
import com.evdevel.event.InputListener;
import com.evdevel.event.ReportInputChangeListener;
import com.evdevel.event.ReportInputChangedEvent;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.ChartBase;
import com.evdevel.ui.PanelModel;
import com.evdevel.ui.RangeCombo;
import com.evdevel.ui.RangeDialog;
import com.evdevel.ui.TimeRangeDialog;
import com.evdevel.ui.TimeRangeHost;
import com.evdevel.ui.ToolPanelBase;
import com.evdevel.ui.WrapLayout;
import com.evdevel.data.DateCondition;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Abstract class that defines a panel with the components required to show
 * the predefined and custom ranges, together with the navigator.
 */
public abstract class RangeComboPanel extends PanelModel
{
    /**
     * Created in createRangeControls, so it is null until buildLayout has run; resetSelection
     * checks for that.
     */
    private RangeCombo rangeCombo;
    /**
     * Kept in a field so resetSelection can detach it while it changes the selection.
     */
    private ActionListener rangeListener;
    private long maxValue;
    private long minValue;
    
    public static final long MAX_LIMIT = Long.MAX_VALUE;

	private RangeNavigator navigator;

	/**
	 * A value of 0 or -1 means the window ends today, below -1 means that many days before today,
	 * and above 0 is an absolute Julian day.
	 */
	private int endOffset; 

	/**
	 * A negative value counts days back from today; 0 or more is an absolute Julian day.
	 */
	private int startOffset;

	private ResourceBundle bundle;
	private TimeRangeHost rangeHandler;
    
	public RangeComboPanel(ToolPanelBase parent, TimeRangeHost rangeHost)
	{
		super(parent);
        maxValue = MAX_LIMIT;
        minValue = 0;
        endOffset = -1;
        startOffset = 0;
        bundle = AbstractApplication.getResourceBundle();
	    rangeHandler = rangeHost;
	}

	/**
	 * populateRanges fills rangeCombo, so that combo must already exist when this runs;
	 * buildLayout is where it is created.
	 */
	public JPanel createPanel(ArrayList ranges)
	{
		initPanel();
		populateRanges(ranges);
		return mainPanel;
	}
    
    public int getSelectedRangeIndex()
    {
        return rangeCombo.getSelectedIndex();
    }
    
    public int getCurrentPosition()
    {
        return navigator.getPosition();
    }
    
    @Override
    protected void buildLayout()
	{
		mainPanel = new JPanel(new WrapLayout(2, 5, 2));
		// The navigator is given this panel and the subclass's period type.
		navigator = new RangeNavigator(getToolPanel().getChartContext(), this, getPeriodType());
		JPanel rangePanel = createRangeControls();
		JPanel navPanel = navigator.getPanel();

		mainPanel.add(rangePanel);
		mainPanel.add(navPanel);	
	}

	public boolean allowsCustomRange()
	{
		return false;
	}

	private JPanel createRangeControls()
	{
        JPanel rangePanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbcc = new GridBagConstraints();
		String txt = Message.Arg(bundle,"maximum.value") + ":";
		JLabel rangeLabel = new JLabel(txt);
        gbcc.insets = new Insets(1, 2, 2, 2);
		gbcc.gridx = 0;
		gbcc.gridy = 0;
		gbcc.gridwidth = 1;
		gbcc.fill = GridBagConstraints.NONE;
		rangePanel.add(rangeLabel, gbcc);

		rangeCombo = new RangeCombo();
		gbcc.gridx = 1;
		rangePanel.add(rangeCombo, gbcc);

        // The tooltip is rebuilt on each mouse move over the panel and is set on the combo, so it
        // shows the current bounds, for example "…: 1 - 50".
        rangePanel.addMouseMotionListener(new MouseMotionListener()
        {
            public void mouseDragged(MouseEvent pEvent)
            {
            }

            public void mouseMoved(MouseEvent pEvent)
            {
                String toolTip = null;
                if (rangeCombo.getSelectedIndex() == 0)
                    toolTip = Message.Arg(bundle,"position.range.all");
                else
                {
                    toolTip = Message.Arg(bundle, "maximum.value");
                    toolTip += ": " + minValue + " - " + maxValue;
                }
                rangeCombo.setToolTipText(toolTip);
            }
        });

		// Index 0 means all values (0 to Long.MAX_VALUE) and the last index means custom. Any
		// other item is read as a whole number and becomes the upper bound with a lower bound of
		// 1, so picking "50" gives 1 to 50. The host is updated after every branch.
		rangeListener = new ActionListener()
		{
			public void actionPerformed(ActionEvent pEvent)
			{
				int comboSelectedIndex = rangeCombo.getSelectedIndex();
				if (comboSelectedIndex == 0)
				{
                    minValue = 0;
                    maxValue = Long.MAX_VALUE;
				}
                else if (comboSelectedIndex == rangeCombo.getItemCount() - 1)
				{
                    showCustomRangeDialog(getMinValue(), getMaxValue());
				}
				else
				{
					String span = (String) rangeCombo.getSelectedItem();
					try
					{
						// minValue is set before the parse, so an item that is not a number leaves
						// the lower bound at 1 with the previous upper bound.
						minValue = 1;
						maxValue = Long.parseLong(span);
					} catch (Exception e)
					{
						resetSelection();
					}
				}
                rangeHandler.setRange(minValue, maxValue);
			}
		};
		rangeCombo.addActionListener(rangeListener);
		return rangePanel;
	}

	/**
	 * Populates the combo box with the available ranges
	 * 
	 * @param pSpans
	 *            the span values. An 'all' item is added before them and a
	 *            'custom' item after them.
	 */
	private void populateRanges(ArrayList pSpans)
	{
		// The items' order fixes the index rules in rangeListener: "all" first and "custom" last.
		rangeCombo.removeAllItems();
		rangeCombo.addItem(Message.Arg(bundle,"position.range.all"));
		for (int i = 0; pSpans != null && i < pSpans.size(); i++)
			rangeCombo.addItem(pSpans.get(i));
		rangeCombo.addItem(Message.Arg(bundle,"timerange.custom"));		
	}

	protected void showCustomRangeDialog(long pLowValue, long pHighValue)
	{		
		RangeDialog dialog = new RangeDialog(pLowValue, pHighValue,
				com.evdevel.ui.AbstractUserInterface.GetFrame());
		// 2 means the dialog was cancelled
		if (dialog.getResult() == 2)
		{
			resetSelection();
			return;
		}
        // If parsing fails, these keep the current bounds and the checks below run on those.
        long minVl = minValue;
        long maxVl = maxValue;
		String minT = dialog.getMinValue();
		String maxT = dialog.getMaxValue();
		try
		{
			minVl = Long.parseLong(minT);
			maxVl = Long.parseLong(maxT);
		} 
        catch (Exception pEx)
		{
			resetSelection();
		}
		// An invalid entry reopens the dialog with the values just entered, so the user can
		// correct them. For example, 10 and 5 show the min/max message and reopen with 10 and 5.
		// This repeats until the values are valid or the dialog is cancelled.
		if (minVl >= maxVl)
		{
			JOptionPane.showMessageDialog(
					com.evdevel.ui.AbstractUserInterface.GetFrame(), Message.Arg(bundle,"min.max.constraint"));
			showCustomRangeDialog(minVl, maxVl);
			return;
		} 
        else if (minVl < 0 || maxVl < 0)
		{
			JOptionPane.showMessageDialog(
					com.evdevel.ui.AbstractUserInterface.GetFrame(), Message.Arg(bundle,"min.max.constraint1"));
			showCustomRangeDialog(minVl, maxVl);
			return;
		}		
		minValue = minVl;
	    maxValue = maxVl;
		onRangeChanged();
	}

	protected abstract void onRangeChanged();

	public long getMaxValue()
	{
		return maxValue;
	}

	public long getMinValue()
	{
		return minValue;
	}

    public void setRange(long pLowValue, long pHighValue)
    {
        minValue = pLowValue;
        maxValue = pHighValue;
        // An upper bound of Integer.MAX_VALUE, 2147483647, is widened to MAX_LIMIT, so both mean
        // "no upper limit".
        if (maxValue == Integer.MAX_VALUE)
            maxValue = MAX_LIMIT; 
        resetSelection();
    }
    
    public JulianDay getStartDay()
    {
        // With startOffset -30 and today at Julian day J, the start is J - 30.
        if (startOffset < 0)
            return new JulianDay(new JulianDay().GetJulianDay() + startOffset);
        else
            return new JulianDay(startOffset);
    }

	public JulianDay getEndDay()
	{
        // Both 0 and -1 mean "today", which is why the -1 that the constructor sets produces
        // today's date.
        if (endOffset == 0 || endOffset == -1)
            return new JulianDay();
		if (endOffset > -1)
			return new JulianDay(endOffset);
		else
			return new JulianDay(new JulianDay().GetJulianDay() + endOffset);
	}

	public int getStartOffset()
	{
		return startOffset;		
	}

	/** The first day of the range; day 0 when the range starts at the beginning. */
	public JulianDay getRangeStart()
	{
		return new JulianDay(startOffset < 0 ? new JulianDay().GetJulianDay() + startOffset : startOffset);
	}

	/** The last day of the range; day 0 when the range runs up to today. */
	public JulianDay getRangeEnd()
	{
		// Unlike getEndDay, the open-ended case gives day 0 here rather than today.
		if (endOffset == 0 || endOffset == -1)
			return new JulianDay(0);
		return new JulianDay(endOffset > 0 ? endOffset : new JulianDay().GetJulianDay() + endOffset);
	}

	public void updateDays(int startDay, int endDay, boolean refreshNavigator, boolean refreshData)
	{
		boolean rangeChanged = true;
		// Compared before the fields are overwritten; setting the same days again neither applies
		// a condition nor notifies anyone.
		if (startOffset == startDay && endOffset == endDay)
			rangeChanged = false;
		startOffset = startDay;
		endOffset = endDay;
		// The navigator is updated even when the days are unchanged.
		if (refreshNavigator)
			navigator.setDays(startOffset, endOffset);
		if (rangeChanged)
		{
			DateCondition dateCondition = new DateCondition(1);
			dateCondition.setStartDay(getStartDay().GetJulianDay());
			dateCondition.setEndDay(getEndDay().GetJulianDay());
            // When refreshData is false the new offsets are still stored, so a later call with the
            // same days counts as unchanged and applies nothing.
            if (refreshData)
            {
                applyCondition(dateCondition);
                notifyRangeListeners();
            }
		}
	}

	/** Tells the listeners that the range, or what it follows, changed. */
	protected void notifyRangeListeners()
	{
		// Iterates over a copy, so a listener may add or remove listeners during notification
		// without breaking the loop. Each listener gets its own event with this panel as the
		// source.
		for (ReportInputChangeListener l : new ArrayList<ReportInputChangeListener>(rangeListeners))
			l.onReportInputChanged(new ReportInputChangedEvent(this, null));
	}

	/**
	 * Used above its declaration; instance initializers run before the constructor body, so the
	 * list exists before any method can use it.
	 */
	private final ArrayList<ReportInputChangeListener> rangeListeners = new ArrayList<ReportInputChangeListener>();

	/** The listener is told when the time range changes. */
	public void addReportInputChangeListener(ReportInputChangeListener listener)
	{
		// Null and duplicate listeners are ignored, so each listener is notified at most once per
		// change.
		if (listener != null && !rangeListeners.contains(listener))
			rangeListeners.add(listener);
	}

	/** An output that follows the time range: it is refreshed when the range changes. */
	public void addListener(InputListener listener)
	{
		// A listener of both types is registered both ways.
		if (listener instanceof ReportInputChangeListener)
			addReportInputChangeListener((ReportInputChangeListener) listener);
		if (listener instanceof ChartBase)
			addChart((ChartBase) listener);
	}
	public void setDialog(TimeRangeDialog dialog)
	{
	    rangeHandler.attachDialog(dialog);
	}

    private void resetSelection()
    {
        if (rangeCombo == null || rangeListener == null)
            return;
        // Detached so the programmatic selection change fires no action and does not call
        // rangeHandler.setRange again.
        rangeCombo.removeActionListener(rangeListener);
        try
        {
            // The host's precision is used as the combo index. Any exception from this is ignored,
            // and the listener is re-attached after this step either way.
            rangeCombo.setSelectedIndex(rangeHandler.getPrecision());
        } catch (Exception pEx) 
        {            
        }
        rangeCombo.addActionListener(rangeListener);
    }

	public String getAllLabel()
	{
		return rangeHandler.getCancelCaption();
	}

	public String getCustomLabel()
	{
		return rangeHandler.getHelpCaption();
	}


    public abstract void refreshData();
	
	public abstract void reloadContent();
	
	public abstract int getPeriodType();	

	public void onReset()
    {
	}

    public RangeCombo getRangeCombo()
    {
        return rangeCombo;
    }

    public RangeNavigator getNavigator()
    {
        return navigator;
    }
}
