package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.project.AbstractProject;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.imagine.component.calendar.CalendarComboBox;
import com.imagine.component.calendar.DateListener;
import com.imagine.component.calendar.data.CalendarComboBoxViewDefault;
import com.imagine.component.calendar.renderers.CalendarRendererProviderRoundRect;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ListDataListener;

/**
 * Holds two range selectors (start and stop), each a combo of fixed choices plus a calendar.
 * buildPanel() must run before reset(), setRange() or applySelection(), because those use the
 * components it creates.
 */
public class DatePanel
{
	/* swing components */
	protected JComboBox startCombo, stopCombo;
    private CalendarComboBox startCalendar, stopCalendar;
    private JLabel startLabel, stopLabel;
    
    /** special selected values */
    protected int startValue, stopValue;
    /**
     * Sentinels kept in the same int fields as Julian day numbers. A Julian value equal to 0 or -1
     * would be read as a sentinel.
     */
    public static final int BEGINNING_VALUE  = 0;	
    public static final int LAST_UPDATE_VALUE= -1;
    
    /** resources */
    protected final static ResourceBundle resources = AbstractApplication.getResources();
    public static final String beginningLabel = Message.Arg( resources, "backup.beginning");
    public static final String lastUpdateLabel = Message.Arg( resources, "lastupdate");
    public static final String selectLabel = 
    	Message.Arg( resources, "backup.button.select");
    
    /** parent dialog */
    protected JDialog dialog;
    
    /** start date listener for calendar component */
    private DateListener  startListener;
    
    /** flag indicating if the start date listener is active */
    private boolean startListenerActive; 
    
    /** stop date listener for calendar component */
    private DateListener  stopListener;
    
    /** flag indicating if the stop date listener is active */
    private boolean stopListenerActive; 
    
    /** the information about the current project */
    protected AbstractProject projectInfo;
    
    /** the index selected in the start range combo box before the last 
     * user interaction*/
    private int lastStartIndex = -1;
    
    /**
     * DatePanel class constructor
     * <br>
     * 
     * @param projectInformation the project information we use
     * @param dialog the parent dialog
     */
    public DatePanel(AbstractProject projectInformation, JDialog dialog)
    {
        this.dialog = dialog;
        this.projectInfo = projectInformation;
    }
    
    /**
     * Changes the parent dialog.
     * @param dialog The new parent dialog.
     */
    public void setDialog(JDialog dialog)
    {
        this.dialog = dialog;
    }
    
    /**
     * Clears the state and restarts the panel
     */
    public void reset()
    {
        // Both ends fall back to LAST_UPDATE_VALUE, so the start combo shows its second item, not
        // BEGINNING_VALUE.
        startValue = LAST_UPDATE_VALUE;
        stopValue = LAST_UPDATE_VALUE;
        setEnabledAll(startCalendar, false);
        setEnabledAll(stopCalendar, false);

        startCombo.setSelectedItem(startValue);
        lastStartIndex = startCombo.getSelectedIndex();
                
        stopCombo.setSelectedItem(stopValue);

        // Moves both calendars to the dates the sentinels resolve to.
        applySelection();
    }

    /**
     * Apply the currently selected range. If the range values are 
     * BEGINNING_VALUE or LAST_UPDATE_VALUE, it updates the calendar wit the 
     * current dates, else it leaves the calendar as it is
     *
     */
    protected void applySelection()
    {
    	Integer selectedValue =  (Integer)startCombo.getSelectedItem();
    	
    	// With no start selection, the stop calendar is left untouched as well.
    	if (selectedValue == null)
    	    return;
    	    
    	int value = selectedValue.intValue();
    	applyDate(startCalendar, startListener, value);
    	
    	selectedValue = (Integer)stopCombo.getSelectedItem();
    	
        if (selectedValue == null)
            return;
        
    	value = selectedValue.intValue();
    	applyDate(stopCalendar, stopListener, value);
    }
    
    /** 
     * apply the given date to the calendar and listener if the range
     * value is BEGINNING_VALUE or LAST_UPDATE_VALUE
     * 
     * @param calendar the current calendar
     * @param listener the current listener
     * @param value the selected range value
     */
    protected void applyDate(CalendarComboBox calendar, DateListener listener,
    	int value)
    {
    	// The listener is detached so that this setDate does not run validateRange and pop up a
    	// warning. A custom value leaves the date unchanged.
    	calendar.getCalendarComponent().removeDateListener(listener);
		if (value == BEGINNING_VALUE)
			calendar.setDate( new JulianDay( startJulian()).GetGregorianDate());
		else if (value == LAST_UPDATE_VALUE)
			calendar.setDate( new JulianDay( stopJulian()).GetGregorianDate());
    	calendar.getCalendarComponent().addDateListener(listener);
    }
    
    /**
     * Sets the range of dates
     *
     * @param julianLowerRange the lower range in julian format
     * @param julianUpperRange the upper range in julian format
     */
    public void setRange(int julianLowerRange, int julianUpperRange)
    {
        // Detaching the listeners and clearing the flags keeps every setDate and combo selection
        // below from triggering validation or ComboStatusListener.
        startCalendar.getCalendarComponent().removeDateListener(startListener);
        startListenerActive = false;
        stopCalendar.getCalendarComponent().removeDateListener(stopListener);
        stopListenerActive = false;
        
        /*
         * setting the start date
         */
        
        startLabel.setText( Message.Arg( resources, "backup.timerangestart") 
            + ": ");
		
		startValue = julianLowerRange;
		
		/* the range starts from the beginning */
		if (startValue == BEGINNING_VALUE)
		{
		    /* disable the calendar */
            setEnabledAll(startCalendar, false);
            // From here on startValue holds the resolved Julian day, not the sentinel; only the
            // combo still shows BEGINNING_VALUE.
            startValue = projectInfo.getDatabaseVersion();
            startCalendar.setDate(new JulianDay(startValue).GetGregorianDate());
            startCombo.setSelectedItem(BEGINNING_VALUE);
		}
		else if (startValue == LAST_UPDATE_VALUE)
		{
            setEnabledAll(startCalendar, false);
            startValue = projectInfo.getReportCount();
            startCalendar.setDate(new JulianDay(startValue).GetGregorianDate());
            startCombo.setSelectedItem(LAST_UPDATE_VALUE);		    
		}
		else
		{
		    setEnabledAll(startCalendar, true);
		    startCalendar.setDate(new JulianDay(startValue).GetGregorianDate());
		    // The last item is the custom-date entry; its stored value is not used for display.
		    startCombo.setSelectedIndex(startCombo.getItemCount() - 1);
		}
        // Kept so isRangeValid can roll the start combo back to this index.
        lastStartIndex = startCombo.getSelectedIndex();
		
		/*
         * setting the stop date
         */
        stopLabel.setText( Message.Arg( resources, "backup.timerangestop") + 
            ": ");
		
		stopValue = julianUpperRange; 
			
		/* the range ends to the last update */
		if (stopValue == LAST_UPDATE_VALUE)
		{
		    /* disable the calendar */
            setEnabledAll(stopCalendar, false);
            stopValue = projectInfo.getReportCount();
            stopCalendar.setDate(new JulianDay(stopValue).GetGregorianDate());
            stopCombo.setSelectedItem(LAST_UPDATE_VALUE);
		}
		else
		{
            setEnabledAll(stopCalendar, true);
            stopCalendar.setDate(new JulianDay( stopValue).GetGregorianDate());
            stopCombo.setSelectedIndex(stopCombo.getItemCount() - 1);		    
		}
		
		// Listeners and flags are restored only after every value has been set.
		startCalendar.getCalendarComponent().addDateListener(startListener);
        startListenerActive = true;
        stopCalendar.getCalendarComponent().addDateListener(stopListener);
        stopListenerActive = true;
    }
    
    /**
     * Build panel for selecting time range
     * <br>
     * 
     * @return JPanel the composed panel
     */
    public JPanel buildPanel()
    {
        JPanel panel =  new JPanel(new GridBagLayout());
        GridBagConstraints cnst = new GridBagConstraints();
        
        startLabel = new JLabel(
        	Message.Arg( resources, "backup.timerangestart") + ": ");
        // The same constraints object is reused, so gridwidth, anchor and insets carry over to
        // every later add. Row 1 is start, row 2 is stop, with columns label, combo, calendar.
        cnst.gridx = 0;
        cnst.gridy = 1;
        cnst.gridwidth = 1;
        cnst.anchor = GridBagConstraints.WEST;
        cnst.insets = new Insets( 4, 4, 4, 4);
        panel.add( startLabel, cnst);
        
        startCombo = new JCombo();
        initStartCombo();
        initStartRenderer();
        startCombo.addItemListener(
        	new DatePanel.ComboStatusListener(startCombo));
        
        /* add calendar to start range */
    	startCalendar = new CalendarComboBox();
    	startCalendar.getCalendarComponent().setCalendarRendererProvider(
    		new CalendarRendererProviderRoundRect());
    	startCalendar.setDateFormat(AbstractApplication.GetDateFormatter().getDateFormat());
		/* add calendar to panel */
	    cnst.gridx = 1;
	    cnst.gridy = 1;
        panel.add( startCombo, cnst);
        cnst.gridx = 2;
        panel.add( startCalendar, cnst);
        
        stopLabel = new JLabel(
        	Message.Arg( resources, "backup.timerangestop") + ": ");
        cnst.gridx = 0;
        cnst.gridy = 2;
        panel.add( stopLabel, cnst);
        
        stopCombo = new JCombo();
        initStopCombo();
        initStopRenderer();
        stopCombo.addItemListener(
        	new DatePanel.ComboStatusListener(stopCombo));
        
		/* add calendar to stop range */
    	stopCalendar = new CalendarComboBox();
    	stopCalendar.getCalendarComponent().setCalendarRendererProvider(
    		new CalendarRendererProviderRoundRect());
    	stopCalendar.setDateFormat(AbstractApplication.GetDateFormatter().getDateFormat());
		/* add calendar to panel */
	    cnst.gridx = 1;
	    cnst.gridy = 2;
        panel.add( stopCombo, cnst);
        cnst.gridx = 2;
        panel.add( stopCalendar, cnst);
        
        /* initialize listeners */
        startListener = new DateListener()
        {
        	// Runs on every calendar date change. Programmatic changes are kept out either by
        	// detaching the listener or by clearing startListenerActive.
        	public void dateChanged(Date date)
    		{
        		// the listener is not active, so don't validate the range when this method will be called
    			if (!startListenerActive)
    				return;
    			validateRange( startCalendar);
    			startCalendar.revalidate();
    			startCalendar.repaint();
    		}
        };
        startCalendar.getCalendarComponent().addDateListener( startListener);
        startListenerActive = true;
        
        stopListener = new DateListener()
        {
        	public void dateChanged(Date date)
    		{
        		// the listener is not active, so don't validate the range when this method will be called
    			if (!stopListenerActive)
    				return;
    			validateRange( stopCalendar);
    			stopCalendar.revalidate();
    			stopCalendar.repaint();
    		}
        };
        stopCalendar.getCalendarComponent().addDateListener( stopListener);
        stopListenerActive = true;
        
        return panel;
    }
    
    /**
     * Initializes the start range combo box 
     */
    protected void initStartCombo()
    {
        Vector comboItems = new Vector();
        // The order is fixed: index 0 is BEGINNING_VALUE (see isStartDefault), and the last index
        // is the custom entry that setRange selects. Its initial value is today's Julian day.
        comboItems.add(Integer.valueOf(BEGINNING_VALUE));
        comboItems.add(Integer.valueOf(LAST_UPDATE_VALUE));
        comboItems.add(Integer.valueOf(new JulianDay().GetJulianDay()));

        ListComboBoxModel model = new ListComboBoxModel(comboItems);

        startCombo.setModel(model);
    }
    
    /**
     * Initializes the start range combo box renderer
     */
    protected void initStartRenderer()
    {
        DateComboBoxRenderer renderer = new DateComboBoxRenderer();
        startCombo.setRenderer(renderer);
    }
    
    /**
     * Initializes the stop range combo box 
     */
    protected void initStopCombo()
    {
        Vector comboItems = new Vector();
        // The stop combo has no BEGINNING_VALUE, so its last index (1) is the custom entry.
        comboItems.add(Integer.valueOf(LAST_UPDATE_VALUE));
        comboItems.add(Integer.valueOf(new JulianDay().GetJulianDay()));

        ListComboBoxModel model = new ListComboBoxModel(comboItems);

        stopCombo.setModel(model);
    }
    
    /**
     * Initializes the stop range combo box renderer
     */
    protected void initStopRenderer()
    {
        DateComboBoxRenderer renderer = new DateComboBoxRenderer();
        stopCombo.setRenderer(renderer);
    }
    
    /**
     * Return true if the first item is the first one selected.
     * <br>
     * 
     * @return boolean true if the first item is the first one selected
     */
    public boolean isStartDefault()
    {
    	// Index 0 of the start combo is BEGINNING_VALUE.
    	return startCombo.getSelectedIndex() == 0;
    }
    
    /**
     * Returns the nunber in julian format that represents the first date
     * in the selected range.
     * 
     * <code>BEGINNING_VALUE</code> and <code>LAST_UPDATE_VALUE</code> are
     * resolved through the project information.
     * 
     * @return the nunber in julian format that represents the first date
     * in the selected range
     */
    public int startJulian()
    {
        // Resolving BEGINNING_VALUE overwrites startValue with the project value, while
        // LAST_UPDATE_VALUE is resolved without storing it.
        if (startValue == BEGINNING_VALUE)
          startValue = projectInfo.getDatabaseVersion();
        else
          if (startValue == LAST_UPDATE_VALUE)
              return projectInfo.getReportCount();
        	
    	return startValue;
    }
    
    /**
     * Returns the nunber in julian format that represents the last date
     * in the selected range.
     * 
     * <code>LAST_UPDATE_VALUE</code> is resolved through the project
     * information.
     * 
     * @return the nunber in julian format that represents the last date
     * in the selected range
     */
    public int stopJulian()
    {
        if (stopValue == LAST_UPDATE_VALUE)
        	return projectInfo.getReportCount();
        
        return stopValue;
    }
    
    /**
     * Returns true if the combo picked start range is BEGINNING_VALUE
     *
     * @return true if the combo picked start range is BEGINNING_VALUE
     */
    public boolean isStartBeginning()
    {
    	Integer selectedValue =  (Integer)startCombo.getSelectedItem();
        
	    return (selectedValue != null 
	            && selectedValue.intValue() == BEGINNING_VALUE);
    }
    
    /**
     * Returns true if the combo picked start range is LAST_UPDATE_VALUE
     *
     * @return true if the combo picked start range is LAST_UPDATE_VALUE     
     */
    public boolean isStartLastUpdate()
    {
    	Integer selectedValue =  (Integer)startCombo.getSelectedItem();
        
	    return (selectedValue != null 
	            && selectedValue.intValue() == LAST_UPDATE_VALUE);
    }
    
    /**
     * Returns true if the combo picked stop range is LAST_UPDATE_VALUE
     *
     * @return true if the combo picked stop range is LAST_UPDATE_VALUE     
     */
    public boolean isStopLastUpdate()
    {
    	Integer selectedValue =  (Integer)stopCombo.getSelectedItem();
        
	    return (selectedValue != null 
	            && selectedValue.intValue() == LAST_UPDATE_VALUE);
    }
    
    /**
	 * Sets the enabled status for the direct child components of the
	 * calendar combo box.
	 *
	 * @param c The calendar combo box.
	 * @param val The value.
	 */
	public static void setEnabledAll(CalendarComboBox c, boolean val)
	{
		// Only direct children are enabled or disabled; deeper descendants keep their state.
		c.revalidate();
		c.repaint();
		Component comps[] = c.getComponents();
		for (int i = 0; i < comps.length; ++i)
			comps[ i].setEnabled( val);
	}
	
	/**
	 * Verifies if the date selected is inside the range
	 *
	 */
	private void validateRange( CalendarComboBox calendarComboBox)
	{
		Date date = calendarComboBox.getDate();
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime( date);
		int day = calendar.get( Calendar.DAY_OF_MONTH);
		int month = calendar.get( Calendar.MONTH);
		int year = calendar.get( Calendar.YEAR);
		
		// Calendar.MONTH is zero-based (January = 0), so 1 is added to get 1–12.
		JulianDay jDaySelected = new JulianDay( year, month + 1, day);
		JulianDay jDayNow = new JulianDay();

		if (calendarComboBox.equals( startCalendar))		
		{
			int tmpStopValue = stopValue;

			// A stop of LAST_UPDATE_VALUE is treated as today for this check.
			if (stopValue == LAST_UPDATE_VALUE)
				tmpStopValue = (new JulianDay()).GetJulianDay();

			int selectedDay = jDaySelected.GetJulianDay();
			
			// Start must be no later than today and no later than stop. For example, with stop
			// 2460000, choosing 2460005 is rejected and the calendar reverts to startJulian().
			if (jDayNow.GetJulianDay() >= selectedDay && tmpStopValue >= selectedDay)
				startValue = jDaySelected.GetJulianDay();
			else
			{
				JOptionPane.showMessageDialog(null, Message.Arg( 
					resources, "backup.timerange.warning.start"),
					Message.Arg( resources, "error"), JOptionPane.ERROR_MESSAGE);
				calendarComboBox.setDate( new JulianDay( startJulian()).GetGregorianDate());
			}
		}
		else
		{
			int selectedDay = jDaySelected.GetJulianDay();
			// Stop must lie between the resolved start date and today, inclusive.
			if (selectedDay >= startJulian() && selectedDay <= jDayNow.GetJulianDay())
				stopValue = jDaySelected.GetJulianDay();
			else
			{
				JOptionPane.showMessageDialog(null, Message.Arg( 
				    resources, "backup.timerange.warning.stop"),
					Message.Arg( resources, "error"), JOptionPane.ERROR_MESSAGE);
				calendarComboBox.setDate( new JulianDay( stopJulian()).GetGregorianDate());
			}
		}
	}
	
	/**********************************************************************
	 * HERE ARE THE CUSTOM CLASSES OF THIS PANEL                          *
	 **********************************************************************/

    /**
     * The combo box model
     */
    protected static class ListComboBoxModel implements ComboBoxModel
    {
        public Vector items;
        private Object selectedItem;

        /**
         * Constructor for ListComboBoxModel
         * <br>
         * @param vector holding the items that will appear in the combo box
         */
        public ListComboBoxModel(Vector vector)
        {
            items = vector;
        }

        public Object getSelectedItem()
        {
            return selectedItem;
        }

        public void setSelectedItem(Object item)
        {
            // Only items already in the list can be selected; anything else leaves the selection
            // null.
            selectedItem = items.indexOf(item) > -1 ? item : null;
        }

        public int getSize()
        {
            return items.size();
        }

        public Object getElementAt(int n)
        {
            return items.elementAt(n);
        }

        /**
         * Listeners are ignored, so this model never sends change notifications.
         */
        public void addListDataListener(ListDataListener listdatalistener)
        {
        }

        public void removeListDataListener(ListDataListener listdatalistener)
        {
        }
    }
    
    /**
     * Component renderer for the date range combo boxes.
     */
    protected static class DateComboBoxRenderer extends DefaultListCellRenderer
    {
        private String mDefaultRangeStartStr;
        private String mDefaultRangeStopStr;
        private String mDefaultCustomRangeStr;
        
        public DateComboBoxRenderer()
        {
        	this(beginningLabel, lastUpdateLabel, selectLabel);
        }

        public DateComboBoxRenderer(String defaultRangeStartStr,
            String defaultRangeStopStr, String defaultCustomRangeStr)
        {
        	mDefaultRangeStartStr = defaultRangeStartStr;
        	mDefaultRangeStopStr = defaultRangeStopStr;
            mDefaultCustomRangeStr = defaultCustomRangeStr;
        }

        public Component getListCellRendererComponent(JList list, 
        	Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
        	Integer integerValue = (Integer)value;
        	
        	// A null value returns the renderer with whatever text it last had.
        	if (integerValue == null)
        	    return this;
        	
        	int intValue = integerValue.intValue();
	      	
        	// Every non-sentinel value renders as the select label, whatever date it holds.
        	if(intValue == BEGINNING_VALUE)
        		setText(mDefaultRangeStartStr);
        	else if (intValue == LAST_UPDATE_VALUE)
        		setText(mDefaultRangeStopStr);
        	else 
        		setText(mDefaultCustomRangeStr);
        	
			if( isSelected)
			{
				setBackground( list.getSelectionBackground());
				setForeground( list.getSelectionForeground());
			}
			else
			{
				setBackground( list.getBackground());
				setForeground( list.getForeground());
			}
			return this;
        }
    }
	
	/**
	 * Listener for the combo boxes' status
	 */
	protected class ComboStatusListener implements ItemListener
	{
    	private JComboBox combo;
    
		/**
		 * Creates a status listener for the given combo box.
		 *
		 * @param comboBox The combo box.
		 */
		public ComboStatusListener(JComboBox comboBox)
		{
			combo = comboBox;
			if (combo == null)
				throw new IllegalArgumentException("The combo box cannot be null!");
		}

       
		/**
		 * Called when the combo box's selection changes.
		 * <br>
		 * 
		 * @param event the item event
		 */
		public void itemStateChanged(ItemEvent event)
		{
			// Ignores events raised while setRange or a rollback is changing selections
			// programmatically.
			if (event.getSource().equals( startCombo) && 
					!startListenerActive)
					return;
			
			if (event.getSource().equals( stopCombo) && 
					!stopListenerActive)
					return;
			
			// Only SELECTED events are handled; the DESELECTED event for the previous item is
			// ignored.
			if (event.getStateChange() == ItemEvent.SELECTED)
			{		
	            Integer selectedValue =  (Integer)combo.getSelectedItem();
	            
	            
	            if (selectedValue == null)
	                return;
	            
	            int value = selectedValue.intValue();
	            
	    		if (value == BEGINNING_VALUE 
	    			|| value == LAST_UPDATE_VALUE)
	    		{
	    			if (combo.equals(startCombo))
	    			{
	    			    // Only the start choice is checked against the stop value; on failure the
	    			    // selection is rolled back and lastStartIndex is kept.
	    			    if (!isRangeValid(value, stopValue))
	    			        return;
	    				startValue = value;
	    			}
	    			else
	    			    if (combo.equals(stopCombo))
		    				stopValue = value;
	   				setCalendarEnabled(false);
				}
				else
				{	
					setCalendarEnabled(true);
    				// A custom choice opens the calendar's popup by clicking its down button. This
    				// cast requires the default calendar view.
    				if (combo.equals( startCombo))
    					((CalendarComboBoxViewDefault)startCalendar.
						getCalendarComboBoxView()).getButtonDown().doClick();
    				else
    					((CalendarComboBoxViewDefault)stopCalendar.
							getCalendarComboBoxView()).getButtonDown().doClick();
				}
	    		
	    		// Recorded only after a choice is accepted, so rollback returns to the last valid
	    		// start.
	    		if (combo.equals(startCombo))
	    		    lastStartIndex = combo.getSelectedIndex();
	    		applySelection();
			}
		}
	    
		/**
		 * Verifies if the start range has a value smaller than the stop range.
		 * <br>
		 * 
		 * @param start the start range julian date
		 * @param stop the stop range julian date
		 * @return true if the start range has a value smaller than the stop range.
		 */
		private boolean isRangeValid(int start, int stop)
		{
		    int tmpStartValue = start;
		    
		    // Sentinels are resolved through the project before comparing. For example, a start of
		    // 2460100 against a stop of 2460050 fails.
		    if (tmpStartValue == BEGINNING_VALUE)
		        tmpStartValue = projectInfo.getDatabaseVersion();
		    else
		        if (tmpStartValue == LAST_UPDATE_VALUE)
		            tmpStartValue = projectInfo.getReportCount();
		    
		    int tmpStopValue = stop;
	        
		    if (tmpStopValue == LAST_UPDATE_VALUE)
		        tmpStopValue = projectInfo.getReportCount();
		    else
		        if (tmpStopValue == BEGINNING_VALUE)
		            tmpStopValue = projectInfo.getDatabaseVersion();
		    
		    // start is greater than stop, so we give warning and
		    // return error
		    if (tmpStartValue > tmpStopValue)
		    {
                JOptionPane.showMessageDialog( 
	                null,
	                Message.Arg( resources, "backup.timerange.warning.start"),
	    			Message.Arg( resources, "error"),
	                JOptionPane.ERROR_MESSAGE);
                
                // startListenerActive is cleared while the index is restored, so the item event
                // from setSelectedIndex returns early at the check at the top of itemStateChanged.
                // The flag is turned back on only if it was on before.
                boolean startListenerState = false;
                if (startListenerActive)
                {
                    startListenerActive = false;
                    startListenerState = true;
                }
                
                // This is always the start combo, since isRangeValid is only called from the start
                // branch.
                combo.setSelectedIndex(lastStartIndex);
                
                if (startListenerState)
                    startListenerActive = !startListenerActive;

		        return false;
		    }
		    
		    return true;
		}
		
		/**
		 * Enables or disables the correspondent calendar
		 * <br>
		 * @param value the enabled status of the calendar component
		 */
		private void setCalendarEnabled(boolean value)
		{
			// Combos other than startCombo and stopCombo are left alone.
			if (combo.equals( startCombo))
			    DatePanel.setEnabledAll(startCalendar, value);
			else
			    if (combo.equals( stopCombo))
					DatePanel.setEnabledAll(stopCalendar, value);
		}
	}
}
