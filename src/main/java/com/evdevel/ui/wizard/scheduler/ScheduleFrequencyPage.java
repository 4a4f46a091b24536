/*
 * Builds the scheduler wizard page where the user picks a start date, a start time and a
 * recurrence (daily, weekly, monthly or one time), and copies those choices to and from the
 * wizard's SchedulerTemplate. GetPanel creates every control, and buildFrequencyPanel, at its end,
 * calls loadSettings to fill the controls from the stored schedule. IsReadyToFinish checks the
 * weekly and monthly choices and then writes every control's value back. The frequency combo's
 * index picks the visible detail panel and is also the stored scheduler choice, so the combo item
 * order, the switch cases and the stored integers must agree. GetPanel must run before
 * IsReadyToFinish, because the controls are created only there.
 */
package com.evdevel.ui.wizard.scheduler;

import com.evdevel.AbstractApplication;
import com.evdevel.reporttemplate.SchedulerTemplate;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.contexthelp.ContextHelpFactory;
import com.evdevel.ui.contexthelp.ContextHelpSet;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.imagine.component.calendar.CalendarComboBox;
import com.imagine.component.calendar.CalendarComponent;
import com.imagine.component.calendar.DateListener;
import com.imagine.component.calendar.renderers.CalendarRendererProviderRoundRect;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class ScheduleFrequencyPage extends SchedulerStep {
	//ui controls
	private CalendarComboBox startDateCombo;
	private JSpinner startHourSpinner;
	private JSpinner startMinuteSpinner;

	/**
	 * Calendar date with a 1-based month (1 to 12), the form JulianDay takes. IsReadyToFinish
	 * fills it from the combo, and loadSettings fills it from the stored Julian day.
	 */
	private int startYear;
	private int startMonth;
	private int startDay;

	private JPanel frequencyDetailPanel;
	private JComboBox frequencyCombo;
	private JPanel detailsPanel;
	
	private JPanel dailyPanel;
	private JPanel monthlyPanel;
	private JPanel weeklyPanel; 
	private JPanel oneTimePanel;
	
	
	/**
	 * Mutually exclusive through a ButtonGroup; their order maps to daily options 0, 1 and 2 in
	 * both IsReadyToFinish and loadSettings.
	 */
	private JRadioButton everyDayRadio;
	private JRadioButton weekdaysRadio;
	private JRadioButton everyNDaysRadio;
	private JSpinner intervalSpinner;
	private JLabel intervalLabel;

	private JSpinner dayOfMonthSpinner;
	/**
	 * Index 0 to 11 is January to December and is stored 1-based. The weekday boxes run from
	 * Sunday at index 0 to Saturday at index 6 and are stored as they are.
	 */
	private JCheckBox[] monthCheckBoxes;
	private JCheckBox[] weekdayCheckBoxes;

	
	private static final ResourceBundle messages = AbstractApplication.getResourceBundle();
	/**
	 * Built on the first GetContextHelp call and then reused.
	 */
	private ContextHelpSet contextHelp;
	
	public ScheduleFrequencyPage(SchedulerWizard wizard) {
		super(wizard);
	}

	@Override
	public Icon GetIcon() {
		return null;
	}

	@Override
	public boolean IsReadyToFinish() {
		// GregorianCalendar months are 0-based, so the +1 below turns, for example, a March date
		// (MONTH 2) into startMonth 3.
		Date date = startDateCombo.getDate();
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(date);
		startYear = cal.get(GregorianCalendar.YEAR);
		startMonth = cal.get(GregorianCalendar.MONTH) +1;
		startDay = cal.get(GregorianCalendar.DAY_OF_MONTH);
		
		//validate data
		int index = frequencyCombo.getSelectedIndex();
		if (index == 1) { // weekly
			// At least one weekday must be ticked; otherwise the method returns before saving
			// anything, so the schedule keeps its previous values.
			boolean somethingSelected = false;
			for (int i=0; i<weekdayCheckBoxes.length; i++) {				
				if (weekdayCheckBoxes[i].isSelected()) {
					somethingSelected = true;
				}
			}
			if (!somethingSelected) {
				return false; //warning is displayed through GetNotReadyMssage
			}
		} else if (index == 2) { // monthly
			boolean somethingSelected = false;
			for (int i=0; i<monthCheckBoxes.length; i++) {				
				if (monthCheckBoxes[i].isSelected()) {
					somethingSelected = true;
				}
			}
			if (!somethingSelected) {
				return false; //warning is displayed through GetNotReadyMssage
			}
		}
		
		//save data to document
		SchedulerTemplate schedule = settings.getSchedule();
		schedule.setStartDate(new JulianDay(startYear, startMonth, startDay).GetJulianDay());
		schedule.setHour(((Integer)startHourSpinner.getValue()).intValue());
		schedule.setMinute(((Integer)startMinuteSpinner.getValue()).intValue());
		
		// The raw combo index is stored, and loadSettings feeds it straight back into
		// setSelectedIndex.
		schedule.setSchedulerChoice(index);

		// The interval is written only for option 2, so with the other options the schedule keeps
		// its earlier every-X-days value.
		if (everyDayRadio.isSelected()) {
			schedule.setDailyOption(0);
		} else if (weekdaysRadio.isSelected()) {
			schedule.setDailyOption(1);
		} else if (everyNDaysRadio.isSelected()) {
			schedule.setDailyOption(2);
			schedule.setEveryXDays(((Integer)intervalSpinner.getValue()).intValue());
		} 
				
		// Every detail field is saved whatever frequency is chosen, so values on hidden panels
		// survive. Weekdays become comma-separated 0-based indices: Monday and Wednesday give
		// "1,3", and no ticks give an empty string, which can pass only when the frequency is not
		// weekly.
		StringBuffer sb = new StringBuffer();
		boolean isFirst = true;
		for (int i=0; i<weekdayCheckBoxes.length; i++) {
			if (weekdayCheckBoxes[i].isSelected()) {
				if (isFirst) {
					isFirst = false;
				} else {
					sb.append(",");
				}
				sb.append(i);
			}
		}
		schedule.setDaysOfWeek(sb.toString());
		
		// Months are written 1-based: January and December give "1,12".
		sb = new StringBuffer();
		isFirst = true;
		for (int i=0; i<monthCheckBoxes.length; i++) {
			if (monthCheckBoxes[i].isSelected()) {
				if (isFirst) {
					isFirst = false;
				} else {
					sb.append(",");
				}
				sb.append(i+1);
			}
		}
		schedule.setMonthOfYear(sb.toString());

		// The spinner model keeps this between 1 and 31; nothing here checks it against the
		// month's length.
		schedule.setDayOfMonth(((Integer)dayOfMonthSpinner.getValue()).intValue());
		
		return true;
	}

	@Override
	public Object GetNotReadyMssage() {
		// One message key serves both the weekly and the monthly failure, since IsReadyToFinish
		// returns a bare false for each.
		return Message.Arg(AbstractApplication.getResourceBundle(), "must.sel.sch");
	}

	@Override
	public int GetNotReadyDialogType() {
		return 0;
	}

	@Override
	public String GetNotReadyMessageTitle() {
		return Message.Arg(AbstractApplication.getResourceBundle(), "warning");
	}

	@Override
	public boolean Finish() {
		// Returns true with no further work, because IsReadyToFinish has already written the data.
		return true;
	}

	public void Initiate() {
	}

	@Override
	public JPanel GetPanel() {
		// Stacks three rows: start date, start time and frequency details. The date and time
		// panels must be built first, because buildFrequencyPanel ends in loadSettings, which
		// writes into startDateCombo and the spinners. Each call creates new controls and
		// reassigns the fields.
		JPanel mainPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();
		gc.fill = GridBagConstraints.NONE;
		gc.anchor = GridBagConstraints.WEST;
		gc.insets = new Insets(0,0,0,0);
		gc.gridx = 0; gc.gridy = 0;
		mainPanel.add(createStartDatePanel(), gc);
		gc.gridy++;
		mainPanel.add(createStartTimePanel(), gc);
		gc.gridy++;
	
		buildFrequencyPanel();
		
		mainPanel.add(detailsPanel, gc);
		mainPanel.setBorder(BorderFactory.createEmptyBorder(20, 0, 0, 0));
		
		JPanel panel = new JPanel(new BorderLayout());
		// Placing mainPanel at NORTH sends any spare height below the rows instead of spreading
		// them apart.
		panel.add(mainPanel, BorderLayout.NORTH);
		
		// Glue in the row under the details takes the spare width, so the WEST-anchored rows stay
		// on the left.
		gc.weightx = 1.0;
		gc.gridx = 0; gc.gridy++;
		mainPanel.add(Box.createGlue(), gc);
		
		//add border
		panel.setBorder(BorderFactory.createEmptyBorder(0, 50, 0, 50));
		return panel; 
	}

	@Override
	public String GetTabTitle() {
		return null;
	}

	@Override
	public String GetDescription() {
		return Message.Arg(AbstractApplication.getResourceBundle(), "sch.startdate.desc");
	}

	@Override
	public String GetHelpID() {
		return "schedulerwizard";
	}

	@Override
	public boolean IsActive() {return true;
	}

	@Override
	public void SetActive(boolean value) {
	}

	
	private JPanel createStartDatePanel() {
		// The label keeps its font name and size and only becomes bold.
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 3));
		JLabel label = new JLabel(Message.Arg(AbstractApplication.getResourceBundle(), "sel.start.date"));
		label.setFont(new Font(label.getFont().getName(), Font.BOLD, label.getFont().getSize()));
		panel.add(label);
		startDateCombo = new CalendarComboBox();
	    CalendarComponent cc = startDateCombo.getCalendarComponent();
	    cc.setCalendarRendererProvider(new CalendarRendererProviderRoundRect());
	    startDateCombo.setDateFormat(AbstractApplication.GetDateFormatter().getDateFormat());
	    
		panel.add(startDateCombo);
		
		// After a pick the combo is relaid out and repainted so its text shows the new date; the
		// start fields are read from the combo only in IsReadyToFinish.
		cc.addDateListener(new DateListener() {
			public void dateChanged(Date date) {
				startDateCombo.revalidate();
				startDateCombo.repaint();
			}
		});
		
		return panel;
	}

	private JPanel createStartTimePanel() {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 3));
		// Hours are limited to 0 to 23 and minutes to 0 to 59; the initial 0 is replaced by
		// loadSettings.
		SpinnerNumberModel hourSpinnerModel = new SpinnerNumberModel(0, 0, 23, 1);
		startHourSpinner = new JSpinner(hourSpinnerModel);
		SpinnerNumberModel minuteSpinnerModel = new SpinnerNumberModel(0, 0, 59, 1);
		startMinuteSpinner = new JSpinner(minuteSpinnerModel);
		
		JLabel label = new JLabel(Message.Arg(AbstractApplication.getResourceBundle(), "sel.start.time"));
		label.setFont(new Font(label.getFont().getName(), Font.BOLD, label.getFont().getSize()));
		panel.add(label);
		panel.add(startHourSpinner);
		panel.add(new JLabel(":"));
		panel.add(startMinuteSpinner);
		return panel;
	}
	/**
	 * Pushes the start fields into the combo through JulianDay, so the caller must set all three
	 * first, as loadSettings does.
	 */
	private void refreshStartDate() {
		JulianDay jd = new JulianDay(startYear, startMonth, startDay);
		startDateCombo.setDate(jd.GetGregorianDate());
		startDateCombo.revalidate();
		startDateCombo.repaint();
	}

	private void buildFrequencyPanel() {
		// The 300 by 1 rigid area in row 0 gives the column a minimum width, so the page does not
		// narrow when the detail panel changes.
		detailsPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();
		// create various panels: daily, weekly, monthly
		dailyPanel = createDailyPanel();
		monthlyPanel = createMonthlyPanel();
		weeklyPanel = createWeeklyPanel();
		oneTimePanel = new JPanel();//empty
		
		gc.gridx = 0;
		gc.gridy = 0;
		gc.fill = GridBagConstraints.NONE;
		gc.anchor = GridBagConstraints.WEST;
		detailsPanel.add(Box.createRigidArea(new Dimension(300, 1)), gc); 
		gc.gridy++;
		detailsPanel.add(createFrequencySelectorPanel(), gc);

		gc.gridy++;
		frequencyDetailPanel = new JPanel(new BorderLayout());
		frequencyDetailPanel.setBorder(BorderFactory.createEmptyBorder(3, 10, 3, 3));
		detailsPanel.add(frequencyDetailPanel, gc);
		
		// Daily shows first. When loadSettings then selects another index, the combo listener
		// swaps the panel; when the stored choice is 0, the selection does not change and daily
		// stays.
		showFrequencyDetail(0);
		

		// Vertical glue spanning the rows above takes the spare height and keeps the content at
		// the top.
		gc.weighty = 1.0;
		gc.gridwidth = 1; gc.gridheight = gc.gridy+1;
		gc.fill = GridBagConstraints.VERTICAL;
		detailsPanel.add(Box.createGlue(), gc);

		detailsPanel.setBorder(BorderFactory.createEmptyBorder(3, 5, 0, 0));
		loadSettings();
	}

	private void loadSettings() {
		SchedulerTemplate schedule = settings.getSchedule();
		// JComboBox rejects an index outside the item range with IllegalArgumentException, so a
		// stored choice must be -1 or 0 to 3.
		frequencyCombo.setSelectedIndex(schedule.getSchedulerChoice());
		
		int hour = schedule.getHour(); 
		int minute = schedule.getMinute();
		// A value of -1 means no time is stored, so the default is now plus five minutes, capped
		// at 59 rather than rolled into the next hour: 14:10 gives 14:15, and 14:57 gives 62,
		// which is capped to 14:59.
		if (hour == -1 || minute == -1) {
			GregorianCalendar cal = new GregorianCalendar();
			hour = cal.get(GregorianCalendar.HOUR_OF_DAY);
			minute = cal.get(GregorianCalendar.MINUTE) + 5;
			if (minute > 59) {
				minute = 59;
			}
		}
		
		startHourSpinner.setValue(hour);
		startMinuteSpinner.setValue(minute);
		
		// Turns the stored Julian day back into year, 1-based month and day; DATE is the same
		// field as DAY_OF_MONTH.
		JulianDay jd = new JulianDay(schedule.getStartDate());
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(jd.GetGregorianDate());
		startYear = cal.get(GregorianCalendar.YEAR);
		startMonth = cal.get(GregorianCalendar.MONTH) + 1;
		startDay = cal.get(GregorianCalendar.DATE);
		
		refreshStartDate();

		// Any other value leaves the radio selected in createDailyPanel, which is every day.
		switch (schedule.getDailyOption()) {
		case 0 : everyDayRadio.setSelected(true); break;
		case 1 : weekdaysRadio.setSelected(true); break;
		case 2 : everyNDaysRadio.setSelected(true); break;
		}
		
		intervalSpinner.setValue(schedule.getEveryXDays());

		// The loops index the parsed arrays by checkbox position, so they need at least 7 and 12
		// entries.
		boolean[] weekdays = SchedulerTemplate.parseWeekdays(schedule.getDaysOfWeek());
		for (int i=0; i<weekdayCheckBoxes.length; i++) {
			weekdayCheckBoxes[i].setSelected(weekdays[i]);
		}

		boolean[] months = SchedulerTemplate.parseMonths(schedule.getMonthOfYear());
		for (int i=0; i<monthCheckBoxes.length; i++) {
			monthCheckBoxes[i].setSelected(months[i]);
		}

		dayOfMonthSpinner.setValue(schedule.getDayOfMonth());
	}

	/**
	 * Each case swaps the detail panel's single child and revalidates so the layout is redone. Any
	 * other index leaves the current panel in place.
	 */
	private void showFrequencyDetail(int index) {
		switch (index) {
		case 0: // daily
			frequencyDetailPanel.removeAll();
			frequencyDetailPanel.add(dailyPanel, BorderLayout.NORTH);
			frequencyDetailPanel.revalidate();
			break;
		case 1: // weekly
			frequencyDetailPanel.removeAll();
			frequencyDetailPanel.add(weeklyPanel, BorderLayout.NORTH);
			frequencyDetailPanel.revalidate();
			break;
		case 2: // monthly
			frequencyDetailPanel.removeAll();
			frequencyDetailPanel.add(monthlyPanel, BorderLayout.NORTH);
			frequencyDetailPanel.revalidate();
			break;
		case 3: // one time
			frequencyDetailPanel.removeAll();
			frequencyDetailPanel.add(oneTimePanel, BorderLayout.NORTH);
			frequencyDetailPanel.revalidate();
			break;
		}
		
	}
	
	private JPanel createFrequencySelectorPanel() {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		frequencyCombo = new JCombo();
		frequencyCombo.addItem(Message.Arg(AbstractApplication.getResourceBundle(), "scheduler.update.daily"));
		frequencyCombo.addItem(Message.Arg(AbstractApplication.getResourceBundle(), "scheduler.update.weekly"));
		frequencyCombo.addItem(Message.Arg(AbstractApplication.getResourceBundle(), "scheduler.update.monthly"));
		frequencyCombo.addItem(Message.Arg(AbstractApplication.getResourceBundle(), "scheduler.update.onetime"));
		// A selection change fires a DESELECTED event for the old item and a SELECTED event for
		// the new one; returning early swaps the panel only once.
		frequencyCombo.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.DESELECTED) {
					return;
				}
				
				int index = frequencyCombo.getSelectedIndex();
				showFrequencyDetail(index);
			}
		});
		JLabel label = new JLabel(Message.Arg(AbstractApplication.getResourceBundle(), "sch.freq.desc2"));
		label.setFont(new Font(label.getFont().getName(), Font.BOLD, label.getFont().getSize()));
		panel.add(label);
		panel.add(Box.createHorizontalStrut(3));
		panel.add(frequencyCombo);
		return panel;
	}
	
	
	
	/**
	 * The three radios stack in column 0. The spinner and the days label follow the third radio on
	 * row 2, placed by RELATIVE gridx.
	 */
	private JPanel createDailyPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		
		GridBagConstraints gc = new GridBagConstraints();

		//first panel
		everyDayRadio = new JRadioButton(Message.Arg(messages, "scheduler.update.everyday"));
		gc.gridx = 0; gc.gridy = 0;
		gc.gridwidth = 1; gc.weightx = 1.0;
		gc.anchor = GridBagConstraints.WEST;
		gc.insets = new Insets(2, 2, 2, 2);
				
		panel.add(everyDayRadio, gc);
		weekdaysRadio = new JRadioButton(Message.Arg(messages, "scheduler.update.weekdays"));
		gc.gridy = GridBagConstraints.RELATIVE;
		panel.add(weekdaysRadio, gc);
		everyNDaysRadio = new JRadioButton(Message.Arg(messages, "scheduler.update.every"));
		gc.gridy = GridBagConstraints.RELATIVE;
		panel.add(everyNDaysRadio, gc);
		// Intervals run from 1 to 365 days in steps of 1.
		SpinnerNumberModel model = new SpinnerNumberModel(1, 1, 365, 1);
		intervalSpinner = new JSpinner(model);
		gc.gridx = GridBagConstraints.RELATIVE; gc.gridy = 2;
		gc.anchor = GridBagConstraints.CENTER;
		panel.add(intervalSpinner, gc);
		intervalLabel = new JLabel(Message.Arg(messages, "scheduler.update.days"));
		gc.gridx = GridBagConstraints.RELATIVE;
		panel.add(intervalLabel, gc);
		
		//second panel
		JPanel panel2 = new JPanel(new GridBagLayout());
		panel2.setBorder(BorderFactory.createEmptyBorder(2, 2, 0, 2));

		//main panel
		JPanel mainPanel = new JPanel(new GridBagLayout());
		// The shared constraints still hold RELATIVE gridx and CENTER anchor from above, so each
		// field is reset before reuse.
		gc.gridx = 0; gc.gridy = 0;
		gc.gridwidth = 1; gc.weightx = 1.0;
		gc.anchor = GridBagConstraints.WEST;
		gc.insets = new Insets(4, 4, 4, 4);
		
		mainPanel.add(panel, gc);
		gc.gridy = GridBagConstraints.RELATIVE;
		gc.insets = new Insets(2, 4, 4, 4);
		mainPanel.add(panel2, gc);
		
		//add action
		ButtonGroup group = new ButtonGroup();
		group.add(everyDayRadio);
		group.add(weekdaysRadio);
		group.add(everyNDaysRadio);
		
		// One listener serves all three radios. Selecting everyDayRadio after the listeners are
		// added runs it once more, so the interval controls start disabled.
		IntervalToggleListener itemListener = new IntervalToggleListener();
		everyDayRadio.addItemListener(itemListener);
		weekdaysRadio.addItemListener(itemListener);
		everyNDaysRadio.addItemListener(itemListener);
		
		everyDayRadio.setSelected(true);
		return mainPanel;
	}
	
	/**
	 * Holds the day-of-month spinner and twelve month boxes. The months panel sits in column 3 of
	 * row 0, to the right of the day label, spinner and "of month" label, which fill columns 0 to
	 * 2.
	 */
	private JPanel createMonthlyPanel() {
		JPanel mainPanel = new JPanel(new GridBagLayout());
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();

		String[] months = new String[12];
		months[0] = Message.Arg(messages, "scheduler.update.monthly.jan");
		months[1] = Message.Arg(messages, "scheduler.update.monthly.feb");
		months[2] = Message.Arg(messages, "scheduler.update.monthly.mar");
		months[3] = Message.Arg(messages, "scheduler.update.monthly.apr");
		months[4] = Message.Arg(messages, "scheduler.update.monthly.may");
		months[5] = Message.Arg(messages, "scheduler.update.monthly.jun");
		months[6] = Message.Arg(messages, "scheduler.update.monthly.jul");
		months[7] = Message.Arg(messages, "scheduler.update.monthly.aug");
		months[8] = Message.Arg(messages, "scheduler.update.monthly.sep");
		months[9] = Message.Arg(messages, "scheduler.update.monthly.oct");
		months[10] = Message.Arg(messages, "scheduler.update.monthly.nov");
		months[11] = Message.Arg(messages, "scheduler.update.monthly.dec");
		
		//create first panel
		JLabel dayLabel = new JLabel(Message.Arg(messages, "scheduler.update.day"));
		gc.gridx = 0; gc.gridy = 0;
		gc.anchor = GridBagConstraints.CENTER;
		gc.insets = new Insets(2, 2, 2, 2);
		panel.add(dayLabel, gc);
		gc.gridx = GridBagConstraints.RELATIVE;
		// Days run from 1 to 31; a day past the end of a short month is not checked here.
		SpinnerNumberModel daysModel = new SpinnerNumberModel(1, 1, 31, 1);
		dayOfMonthSpinner = new JSpinner(daysModel);
		gc.gridx = GridBagConstraints.RELATIVE;
		panel.add(dayOfMonthSpinner, gc);
		
		JLabel ofMonthsLabel = new JLabel(Message.Arg(messages, "scheduler.update.ofmonth"));
		gc.gridx = GridBagConstraints.RELATIVE;
		panel.add(ofMonthsLabel, gc);
		
		JPanel monthsPanel = new JPanel(new GridBagLayout());
		monthCheckBoxes = new JCheckBox[12];
		for (int i=0; i<12; i++) {
			monthCheckBoxes[i] = new JCheckBox(months[i]);
			// Three columns of four: January to April in column 0, May to August in column 1, and
			// the rest in column 2. For example, i = 9 (October) goes to column 2, row 1.
			if (i < 4) {
				gc.gridx = 0;
				gc.gridy = i;
			} else if (i < 8) {
				gc.gridx = 1;
				gc.gridy = i-4;
			} else {
				gc.gridx = 2;
				gc.gridy = i-8;
			}
			gc.anchor = GridBagConstraints.WEST;
			gc.insets = new Insets(2, 2, 2, 2);
			monthsPanel.add(monthCheckBoxes[i], gc);
			// Every month starts ticked; loadSettings then replaces this with the stored months.
			monthCheckBoxes[i].setSelected(true);
		}
		
		gc.gridx = 3;
		gc.gridy = 0;
		gc.insets = new Insets(0, 0, 0, 0);
		gc.anchor = GridBagConstraints.CENTER;
		panel.add(monthsPanel, gc);
		
		gc.gridx = 0; gc.gridy = 0;
		gc.gridwidth = 1; gc.weightx = 1.0;
		gc.anchor = GridBagConstraints.WEST;
		mainPanel.add(panel, gc);

		mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
		return mainPanel;
	}

	/**
	 * Builds the weekday boxes in two columns. Sunday to Wednesday fill rows 0 to 3 of column 0,
	 * and Thursday to Saturday fill rows 0 to 2 of column 1, so i = 5 (Friday) goes to column 1,
	 * row 1. None starts ticked.
	 */
	private JPanel createWeeklyPanel() {
		JPanel mainPanel = new JPanel(new GridBagLayout());
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();

		String[] days = new String[7];
		days[0] = Message.Arg(messages, "scheduler.update.weekly.sunday");
		days[1] = Message.Arg(messages, "scheduler.update.weekly.monday");
		days[2] = Message.Arg(messages, "scheduler.update.weekly.tuesday");
		days[3] = Message.Arg(messages, "scheduler.update.weekly.wednesday");
		days[4] = Message.Arg(messages, "scheduler.update.weekly.thursday");
		days[5] = Message.Arg(messages, "scheduler.update.weekly.friday");
		days[6] = Message.Arg(messages, "scheduler.update.weekly.saturday");
		
		//create first panel
		weekdayCheckBoxes = new JCheckBox[7];
		for (int i=0; i<7; i++) {
			weekdayCheckBoxes[i] = new JCheckBox(days[i]);
			if (i < 4) {
				gc.gridx = 0; gc.gridy = i;				
			} else {
				gc.gridx = 1; gc.gridy = i-4;
			}
			gc.anchor = GridBagConstraints.WEST;
			gc.insets = new Insets(2, 2, 2, 2);
			panel.add(weekdayCheckBoxes[i], gc);
		}
		
		gc.gridx = 0; gc.gridy = 0;
		gc.gridwidth = 1; gc.weightx = 1.0;
		gc.anchor = GridBagConstraints.WEST;
		gc.insets = new Insets(0, 0, 0, 0);
		mainPanel.add(panel, gc);

		mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
		return mainPanel;
	}
	@Override
	public ContextHelpSet GetContextHelp() {
		// Returns the cached set after the first call, so the four help entries are created only
		// once.
		if (contextHelp != null) {
			return contextHelp;
		}

		contextHelp = new ContextHelpSet();
		
		contextHelp.add(ContextHelpFactory.create("scheduler-frequency", null));
		contextHelp.add(ContextHelpFactory.create("scheduler-frequency-startdate", null));
		contextHelp.add(ContextHelpFactory.create("scheduler-frequency-starttime", null));
		contextHelp.add(ContextHelpFactory.create("scheduler-frequency-interval", null));
		return contextHelp;
	}

    // enables the interval controls only while "every N days" is chosen
    class IntervalToggleListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            // The cast holds because this listener is added only to the three radio buttons;
            // whatever the event's state change, the source decides whether the interval controls
            // are enabled.
            JRadioButton selected = (JRadioButton) e.getSource();
            boolean enable = (selected == everyNDaysRadio);
            intervalLabel.setEnabled(enable);
            intervalSpinner.setEnabled(enable);
        }
    }
}
