/*
 * Holds one named, keyed schedule's timing values and hands persistence to the ProjectStorage
 * given at construction: save passes this object to saveSchedulerTemplate and delete passes it to
 * queueUpdateTemplate. Subclasses decide whether it is editable or a default and how it matches or
 * contains a key. Fields are set one at a time through setters or all together through setAll, and
 * nothing here checks their ranges. The *_KEY, MODE_* and DEFAULT_* constants are published for
 * other code and are not read inside this class.
 */
package com.evdevel.linkmanager.project.schedule;

import com.evdevel.linkmanager.project.ProjectStorage;
import com.evdevel.util.JulianDay;

public abstract class ScheduleBase {
	public static final String HOUR_KEY = "hour";
	public static final String MINUTE_KEY = "minute";
	public static final String DAY_OF_MONTH_KEY = "dayxofmonth";
	public static final String EVERY_X_DAYS_KEY = "everyxdays";
	public static final String ENABLED_KEY = "enabled";
	public static final String SCHEDULER_CHOICE_KEY = "schedulerchoice";
	public static final String START_DATE_KEY = "startdate";
	public static final String DAYS_OF_WEEK_KEY = "daysofweek";
	public static final String MONTHS_OF_YEAR_KEY = "monthsofyear";
	public static final String DAILY_OPTION_KEY = "dailyoption";

	protected String name;
	protected String key;
	protected int hour;
	protected int minute;
	protected int dayOfMonth;
	protected int everyXDays;
	protected boolean enabled;
	protected int schedulerChoice;
	protected int startDate;
	protected int daysOfWeek;
	protected int monthsOfYear;
	protected int dailyOption;
	/**
	 * Used only by save and delete; a null storage makes both throw NullPointerException.
	 */
	private ProjectStorage storage;

	/**
	 * schedulerChoice is a plain int and is not restricted to these five values here.
	 */
	public static final int MODE_NONE = 0, MODE_DAILY = 1, MODE_WEEKLY = 2,
			MODE_MONTHLY = 3, MODE_YEARLY = 4;

	/**
	 * Timing fields are not set here, so they start at Java defaults (0 and false), not at the
	 * DEFAULT_* constants.
	 */
	public ScheduleBase(String name, ProjectStorage storage, String key) {
		this.name = name;
		this.storage = storage;
		this.key = key;
	}

	/**
	 * Evaluated once when the class is initialized, so it stays the same for the rest of the run
	 * instead of following the current date.
	 */
	public static final int DEFAULT_START_DATE = new JulianDay().GetJulianDay();
	public static final boolean DEFAULT_ENABLED = false;
	public static final int DEFAULT_HOUR = 0;
	public static final String UPDATE_ACTION = "update", BACKUP_ACTION = "backup",
			UPDATE_LIST_ACTION = "updatelist";
	public static final int DEFAULT_MINUTE = 0;
	public static final int DEFAULT_OPTION = 0;

	public void save() {
		storage.saveSchedulerTemplate(this);
	}

	public void delete() {
		storage.queueUpdateTemplate(this);
	}

	/**
	 * There is no setter for key, so it stays as given to the constructor.
	 */
	public String getKey() {
		return key;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public abstract boolean isEditable();

	public abstract boolean isDefault();

	public abstract boolean matchesKey(String key);

	public abstract boolean containsKey(String key);

	public int getHour() {
		return hour;
	}

	public void setHour(int hour) {
		this.hour = hour;
	}

	public int getMinute() {
		return minute;
	}

	public void setMinute(int minute) {
		this.minute = minute;
	}

	public int getDayOfMonth() {
		return dayOfMonth;
	}

	public void setDayOfMonth(int dayOfMonth) {
		this.dayOfMonth = dayOfMonth;
	}

	public int getEveryXDays() {
		return everyXDays;
	}

	public void setEveryXDays(int everyXDays) {
		this.everyXDays = everyXDays;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getSchedulerChoice() {
		return schedulerChoice;
	}

	public void setSchedulerChoice(int schedulerChoice) {
		this.schedulerChoice = schedulerChoice;
	}

	public int getStartDate() {
		return startDate;
	}

	public void setStartDate(int startDate) {
		this.startDate = startDate;
	}

	public int getDaysOfWeek() {
		return daysOfWeek;
	}

	public void setDaysOfWeek(int daysOfWeek) {
		this.daysOfWeek = daysOfWeek;
	}

	public int getMonthsOfYear() {
		return monthsOfYear;
	}

	public void setMonthsOfYear(int monthsOfYear) {
		this.monthsOfYear = monthsOfYear;
	}

	public int getDailyOption() {
		return dailyOption;
	}

	public void setDailyOption(int dailyOption) {
		this.dailyOption = dailyOption;
	}

	/**
	 * Parameter order differs from field order, and seven of the ten are ints, so swapped
	 * arguments compile without complaint; each value is stored as given.
	 */
	public void setAll(boolean enabled, int schedulerChoice, int startDate,
			int dailyOption, int everyXDays, int hour, int minute,
			int daysOfWeek, int monthsOfYear, int dayOfMonth) {
		this.hour = hour;
		this.minute = minute;
		this.everyXDays = everyXDays;
		this.dayOfMonth = dayOfMonth;
		this.enabled = enabled;
		this.schedulerChoice = schedulerChoice;
		this.startDate = startDate;
		this.dailyOption = dailyOption;
		this.monthsOfYear = monthsOfYear;
		this.daysOfWeek = daysOfWeek;
	}

}
