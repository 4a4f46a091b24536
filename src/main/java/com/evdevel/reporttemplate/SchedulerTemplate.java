/*
 * Holds a scheduled task's settings as string key-value pairs in a result set and works out on
 * which Julian day the task should next run. The constructor loads the values from application
 * storage through initFromStore, and storeInProject writes them to a project's database; a
 * template whose id is -1 is never loaded or written, and its values are cleared instead. The
 * typed put and get overrides turn values into strings and back, falling back to the caller's
 * default when a key is absent or unparsable, and every schedule getter reads through them.
 * computeNextRunDay and isDueOn branch on the scheduler choice into the per-day, weekday-list and
 * monthly helpers, which return a Julian day number or -1. setLockHeld takes or releases a lock
 * file in the application's data folder, named after the id.
 */
package com.evdevel.reporttemplate;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.project.AbstractProject;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.util.FileUtils;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.SystemInfo;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;

public abstract class  SchedulerTemplate extends SettingsStore2
{
  private String name = null;
  /**
   * Backing store for every setting: each value is kept as a string under its key, and the put and
   * get overrides near the end do the conversion. setResultSet swaps the whole set of values at
   * once.
   */
  protected HashtableResultSet resultSet = 
    new HashtableResultSet(new int[] { 0, -1, 
					 1 }, 
			   false, true);
  
  /**
   * Created by the first setLockHeld(true) and kept afterwards, so later calls reuse the same lock
   * object for this template's lock path.
   */
  private FileUtils.FileLock2 fileLock;

  /**
   * initFromStore replaces this table with whatever storage returns for this id, so entries put
   * here before loading are lost.
   */
  protected Hashtable properties = new Hashtable();
  
  protected int schedulerType;
  protected int index;
    
  /**
   * Each key names one entry in resultSet and pairs with a getter and setter below. Stored values
   * are found only while the key string stays the same.
   */
  protected String hourKey = "Hour";
  protected String minuteKey = "Minute";
  protected String dayOfMonthKey = "DayXOfMonth";
  protected String everyXDaysKey = "EveryXDays";
  protected String enabledKey = "Enabled";
  protected String schedulerChoiceKey = "SchedulerChoice";
  protected String startDateKey = "StartDate";
  protected String daysOfWeekKey = "DaysOfWeek";
  protected String monthOfYearKey = "MonthOfYear";
  protected String dailyOptionKey = "DailyOption";
  protected String multiTimeGapKey = "MultiTimeGap";
  /**
   * Unlike the keys around it, this one is static and final, so it is the same for every instance.
   */
  protected static final String useMultipleTimeGapKey = "SchedulerTemplate.kUseMultipleTimeGap";
  private static final boolean legacyFlag = false;

  protected String projectIdKey = "ProjectListId";
  protected String reportGenerationTypeKey = "ReportGenerationType";
  protected String multiAllProjectsKey = "MultiAllProjects";
  protected String updateStep1Key = "UpdateStep1";
  protected String indexedPagesKey = "IndexedPages";
  protected String updateStep1OnlyLinksCountKey = "UpdateStep1.OnlyLinksCount";
  protected String updateStep2Key = "UpdateStep2";
  protected String updateStep2GetPRKey = "UpdateStep2.GetPR";
  protected String updateStep3Key = "UpdateStep3";
  protected String updateStep3ParseLinksKey = "UpdateStep3.ParseLinks";
  protected String updateBrokenLinksKey = "Update.BrokenLinks";
  private static final boolean defaultTrue = true;
  private static final String oldTemplateKey = "AWROldTemplate";
  private static final boolean defaultFalse = false;

  private static final String defaultDayOfWeek = "1";
  private static final String defaultMonthOfYear = "1";
  
  private static final int zeroDefault = 0;
  private static final int oneDefault = 1;
  private static final int oneValue = 1;
  /**
   * Computed once when the class is loaded. As the default start date, it is therefore the load
   * day, not the day getStartDate is called. computeNextRunDay shadows it with a fresh local.
   */
  private static final int today = new JulianDay().GetJulianDay();
  private static final int defaultIndex = 0;
  
  public static final boolean enabledDefault = false;
  public static final int modeDefault = 0;
  public static final int modeAlt = 0;
  
  public static final int modeWeekly = 1;
  public static final int modeEveryXDays = 2;
  public static final int modeOnce = 3;
  
  public static final String executeAction = "execute";

  public static final String updateAction = "update";
  public static final String updateListAction = "updatelist";
  public static final String backupAction = "backup";
  
  /**
   * Marks an unset value: getHour and getMinute return it when no time is stored, and
   * formatDateOrNever prints the never text for it.
   */
  public static final int noneIndex = -1;
  public static final int noProject = -1;
  
  public static final int kindZero = 0;
  public static final int kindOne = 1;
  public static final int kindTwo = 2;
  public static final int kindThree = 3;
  
  public static final int kindX0 = 0;
  public static final int kindX1 = 1;
  public static final int kindX2 = 2;
  public static final int levelZero = 0;
  public static final int levelOne = 1;
  public static final int levelTwo = 2;
  protected boolean modified;

  public SchedulerTemplate( int id, int index, String name, 
			    int schedulerType,
			    ApplicationStorage storage )
  {
    // The id must be set by the superclass before initFromStore runs, because loading is keyed on
    // getId(). Field initialisers have already created resultSet by this point.
    super( id );

    setName( name );

    this.schedulerType = schedulerType; 
    this.index = index;

    // Loading comes last, after name, type and index are in place. With id -1 it clears resultSet
    // instead of reading storage.
    initFromStore( storage );
  }

  public void setIndex( int index )
  {
    this.index = index;
  }

  public void setResultSet( HashtableResultSet resultSet )
  {
    this.resultSet = resultSet;
  }

  public HashtableResultSet getResultSet()
  {
    return resultSet;
  }

  public void storeInProject( AbstractProject project )
  {
    // An id of -1 marks a template with no stored record: nothing is written, and every current
    // value is discarded.
    if ( getId() != -1 )
      {
        project.getDatabase().storeSettings( getId(), resultSet );
      }
    else
      {
	resultSet.CleanupAll();
      }
  }

  /** True when the schedule runs for a project list that the storage holds. */
  public boolean storeInProject( ApplicationStorage storage )
  {
    // Writes nothing. It only checks that the project list named by getProjectId() exists in
    // storage.
    return storage.getProjectList( getProjectId() ) != null;
  }

  public void initFromStore( ApplicationStorage storage )
  {
    if ( getId() != -1 )
      {
        storage.loadSettings( getId(), resultSet );
      }
    else
      {
	resultSet.CleanupAll();
      }

    // Runs for id -1 too, so after this call properties always comes from storage.
    properties = storage.getProperties( getId() );
  }
  
  public void setLockHeld(boolean flag) {
      if (flag) {
          // The first request builds the lock object. On later requests, a file that is already
          // locked means lock() is not called again.
          if (fileLock == null)
              fileLock = new FileUtils.FileLock2(getLockFilePath());
          else if (FileUtils.isLocked(getLockFilePath())) return;

          try {
              // A failure is only logged at INFO and not thrown, so isLocked is the way to confirm
              // that the lock was taken.
              fileLock.lock();
          } catch (IOException e) {
              AbstractApplication.log(Level.INFO,
                      "Failed to acquire lock on " + fileLock.getPath()
                      + " " + e.getMessage(), e);
          }
      } else if (fileLock != null) {
          // Releasing before any acquire does nothing, because fileLock is still null.
          try {
              fileLock.unlock();
          } catch (IOException e) {
              AbstractApplication.log(Level.INFO,
                      "Failed to release lock from " + fileLock.getPath(), e);
          }
      }
  }
  
  public boolean isLocked()
  {
      return FileUtils.isLocked(getLockFilePath());
  }
  
  protected String getEncodedName()
  {
      String encName = null;
      try {
          // UTF-8 URL encoding turns spaces into '+' and other unsafe characters into %XX
          // sequences. Off Windows, a backslash is then put before each '%', e.g. "50%" becomes
          // "50%25" and then "50\%25".
          encName = URLEncoder.encode(getName(), "UTF-8");
          if ( SystemInfo.isWindows() == false )
              encName = encName.replaceAll("[%]", "\\\\%");
      } catch(UnsupportedEncodingException e) {
          // UTF-8 is a charset every Java platform must support, so this raw-name fallback is not
          // reached in practice.
          encName = getName();
      }
      return encName;
  }
  
  // Escapes '%' using brackets []
  protected String getEscapedName()
  {
      String encName = null;
      try {
          encName = URLEncoder.encode(getName(), "UTF-8");
          // On every platform, each '%' gets a bracketed pair of backslashes in front of it, e.g.
          // "50%25" becomes "50[\\]%25".
          encName = encName.replaceAll("[%]", "[\\\\\\\\]%");
      } catch(UnsupportedEncodingException e) {
          encName = getName();
      }
      return encName;
  }

  public void addTo( ApplicationStorage storage )
  {
    storage.addSchedulerTemplate( this );
  }

  public int getIndex()
  {
    return index;
  }

  public void setSchedulerType( int schedulerType )
  {
    this.schedulerType = schedulerType;
  }

  public int getMappedType()
  {
    int effectiveType;

    // kindTwo is reported as kindZero
    if ( schedulerType == SchedulerTemplate.kindTwo ) {
      effectiveType = SchedulerTemplate.kindZero;
    } else {
      effectiveType = schedulerType;
    }
    
    return effectiveType;
  }

  public int getEffectiveType()
  {
    int effectiveType;

    // A kindZero template with a negative index is treated as kindTwo, which getActionName turns
    // into the updatelist action.
    if ( schedulerType == kindZero && getIndex() < 0 )
    {
      effectiveType = kindTwo;
    }
    else
    {
      effectiveType = schedulerType;
    }

    return effectiveType;    
  }

  public abstract boolean executeOn( ApplicationStorage storage );
  public abstract boolean updateOn( ApplicationStorage storage );
  public abstract boolean updateOnWithCredentials( ApplicationStorage storage, String username, String password );

  public void setName( String name )
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }

  public String getExecuteAction()
  {
    return executeAction;
  }

  public String getActionName()
  {
    String action = null;

    // Effective type 0 maps to update and 2 maps to updatelist. Types 1 and 3, and any other
    // value, fall through to backup.
    switch ( getEffectiveType() )
       {
       case kindZero:
	 action = updateAction;
	 break;

       case kindTwo:
	 action = updateListAction;    
	 break;
	 
       default:
	 action = backupAction;
	 break;
       }

    return action;
  }

  public int getHour()
  {
      // With no stored time, hour and minute are -1, so the run time in milliseconds is negative,
      // and the helpers' comparisons treat that day's run as already passed.
      return getInt( hourKey, noneIndex );
  }

  public void setHour( int hour )
  {
        putInt( hourKey, hour );
  }

  public int getMinute()
  {
      return getInt( minuteKey, noneIndex );
  }

  public void setMinute( int minute )
  {
        putInt( minuteKey, minute );
  }

  public int getDayOfMonth()
  {
      return getInt( dayOfMonthKey, oneDefault );
  }

  public void setDayOfMonth( int dayOfMonth )
  {
        putInt( dayOfMonthKey, dayOfMonth );
  }

  public int getEveryXDays()
  {
      return getInt( everyXDaysKey, oneDefault );
  }

  public void setEveryXDays( int everyXDays )
  {
        putInt( everyXDaysKey, everyXDays );
  }

  public boolean isEnabled()
  {
      return getBoolean( enabledKey, enabledDefault );
  }

  public void setEnabled( boolean enabled )
  {
      putBoolean( enabledKey, enabled );
  }

  public int getSchedulerChoice()
  {
      return getInt( schedulerChoiceKey, levelZero );
  }

  public void setSchedulerChoice( int schedulerChoice )
  {
        putInt( schedulerChoiceKey, schedulerChoice );
  }

  public int getStartDate()
  {
      return getInt( startDateKey, today );
  }

  public void setStartDate( int startDate )
  {
      putInt( startDateKey, startDate );
  }

  public String getDaysOfWeek()
  {
      return getString( daysOfWeekKey, defaultDayOfWeek );
  }

  public void setDaysOfWeek( String daysOfWeek )
  {
      putString( daysOfWeekKey, daysOfWeek );
  }

  public String getMonthOfYear()
  {
      return getString( monthOfYearKey, defaultMonthOfYear );
  }

  public void setMonthOfYear( String monthOfYear )
  {
      putString( monthOfYearKey, monthOfYear );
  }

  public int getDailyOption()
  {
      return getInt( dailyOptionKey, levelZero );
  }

  public void setDailyOption( int dailyOption )
  {
      putInt( dailyOptionKey, dailyOption );
  }

  public void setUseMultipleTimeGap( boolean useMultipleTimeGap )
  {
    putBoolean( useMultipleTimeGapKey, useMultipleTimeGap );
  }
  
  public boolean isUseMultipleTimeGap()
  {
      return getBoolean( useMultipleTimeGapKey, defaultFalse );
  }

  public int getEffectiveMultiTimeGap()
  {
    int effectiveTimeGap = 0;

    // A gap is reported only while the flag is on; otherwise 0 is returned even if a gap value is
    // stored.
    if ( isUseMultipleTimeGap() == true )
      {
	effectiveTimeGap = getMultiTimeGapValue();
      }
    else
      {
	effectiveTimeGap = 0;
      }

    return effectiveTimeGap;
  }
  
  public int getMultiTimeGapValue()
  {
      return getInt( multiTimeGapKey, levelZero );
  }

  public void setMultiTimeGap( int multiTimeGap )
  {
    putInt( multiTimeGapKey, multiTimeGap );
  }

  public boolean hasNoProject()
  {
    return( getProjectId() == noProject );
  }

  public void clearProject()
  {
    setProjectId( noProject );
  }
  
  /**
   * Writes the ten schedule settings in one go and leaves every other key, such as the project id
   * or the time-gap settings, untouched.
   */
  public void setScheduleValues( boolean enabled, int schedulerChoice, int startDate,
				 int dailyOption, int everyXDays, int hour, int minute,
				 String daysOfWeek, String monthOfYear, int dayOfMonth )
  {
    putInt( hourKey, hour );

    putInt( minuteKey, minute );

    putInt( dayOfMonthKey, dayOfMonth );

    putInt( everyXDaysKey, everyXDays );

    putBoolean( enabledKey, enabled );

    putInt( schedulerChoiceKey, schedulerChoice );

    // Stored through putLong, but long and int values both become the same decimal string, so
    // getStartDate's getInt still parses it.
    putLong( startDateKey, startDate );
    
    putString( daysOfWeekKey, daysOfWeek );

    putString( monthOfYearKey, monthOfYear );

    putInt( dailyOptionKey, dailyOption );

  }
  
  public static String formatDateOrNever( int date )
  {
    String julianDay = null;
    
    // -1 stands for no date and is shown as the localized never text. Any other value is read as a
    // Julian day number, converted to a Gregorian date and formatted with the application's date
    // formatter.
    if ( date == noneIndex )
       {
	 julianDay = Message.Arg( AbstractApplication.getMessages(), "never" );
       }
     else
       {
	 JulianDay jd = new JulianDay( date );

	 julianDay = AbstractApplication.GetDateFormatter().formatDate( jd.GetGregorianDate() );
       }

    return julianDay;
  }

  public int computeNextRunDay()
  {
    // Stays -1 when no run is found, e.g. a once-only schedule whose time has passed, or an
    // unknown scheduler choice.
    int nextJDay = -oneValue;
    
    JulianDay todayJDay = new JulianDay();
    // Fresh value for the call; it hides the static today, which holds the class-load day.
    int today = todayJDay.GetJulianDay();
    
    Date now = new Date();
    
    GregorianCalendar calendar = new GregorianCalendar();
    calendar.setTime( now );
    
    // Milliseconds since local midnight, to the second; e.g. 14:30:15 gives 14*3600000 + 30*60000
    // + 15000 = 52215000. The largest value, just under 86400000, fits in an int.
    int currNanoseconds = 
      calendar.get( GregorianCalendar.HOUR_OF_DAY ) * 60 * 60 * 1000 
      + calendar.get( GregorianCalendar.MINUTE ) * 60 * 1000 
      + calendar.get( GregorianCalendar.SECOND ) * 1000;
    
    // Run time in the same unit: 14:30 gives 52200000, so at 14:30:15 today's run counts as
    // passed.
    int executionNanoseconds = getHour() * 60 * 60 * 1000
      + getMinute() * 60 * 1000;
  
    // Choice 0 goes to the per-day helper, 1 to the weekday-list helper and 2 to the monthly
    // helper; 3 runs once on the start date. Any other value leaves -1.
    switch ( getSchedulerChoice() )
    {
      case kindZero:
      
	nextJDay = nextDailyRunDay( today, currNanoseconds, 
				    executionNanoseconds, calendar );
	  break;

	case levelOne:
	  
	  nextJDay = nextWeeklyRunDay( today, currNanoseconds, 
				       executionNanoseconds );
	  break;
	  
	case levelTwo:

	  nextJDay = nextMonthlyRunDay( today, currNanoseconds, 
					executionNanoseconds );
	  break;

	case kindThree:
	  // The single run is still ahead if the start day is in the future, or if it is today and the
	  // run time has not come yet. After that, no day is returned.
	  if ( ( today < getStartDate() ) || 
	       ( ( today == getStartDate() ) && 
		 ( currNanoseconds < executionNanoseconds ) ) )
	    {
	      nextJDay = getStartDate();
	    }
	  break;
    }

    return nextJDay;
  }

  public void setProjectId( int projectId )
  {
      putInt( projectIdKey, projectId );
  }

  public int getProjectId()
  {
      return getInt( projectIdKey, noProject );
  }
  
  public void setReportGenerationType( int reportGenerationType )
  {
      putInt( reportGenerationTypeKey, reportGenerationType );
  }
  
  /* The names the schedule summary uses for the settings above. */
  public String getWeekdays() { return getDaysOfWeek(); }
  public String getMonths() { return getMonthOfYear(); }
  public int getDayInterval() { return getEveryXDays(); }
  public int getDailyMode() { return getDailyOption(); }
  public int getFrequency() { return getSchedulerChoice(); }
  /** The project list the schedule runs for; it is stored under the project id key. */
  public int getProjectListId() { return getProjectId(); }

  /** The reports made after the task (see getReportGenerationType). */
  public int getReportMode()
  {
      return getReportGenerationType();
  }

  /** The task's type: 0 update, 1 backup, 3 report generation (see getMappedType). */
  public int getType()
  {
      return getMappedType();
  }

  /** The reports of each project: Integer project id to a Vector of Integer template ids. */
  public Hashtable getProjectReports()
  {
      return getProperties();
  }

  public int getReportGenerationType()
  {
      // Saved templates default to type 2, and a template with id -1 defaults to 0.
      int defaultId = 2;
      if ( this.getId() == -1 )
          defaultId = 0;
      return getInt( reportGenerationTypeKey, defaultId );
  }
  
  public boolean isMultiAllProjects()
  {
	  return getBoolean( multiAllProjectsKey, defaultTrue );
  }
  
  public boolean isOldTemplate()
  {
	  return getBoolean( oldTemplateKey, defaultFalse );
  }

  public void setOldTemplate(boolean oldTemplate)
  {
	  putBoolean( oldTemplateKey, oldTemplate );
  }

  public boolean isModified()
  {
	  return modified;
  }

  public void markModified()
  {
	  modified = true;
	  // Besides flagging the change, the name is replaced by the current time in milliseconds as a
	  // decimal string, which also changes getEncodedName and getEscapedName.
	  setName(Long.toString(System.currentTimeMillis()) );
  }

  public boolean isUpdateStep1()
  {
	  return getBoolean( updateStep1Key, defaultTrue );
  }

  public void setUpdateStep1(boolean updateStep1)
  {
	  putBoolean( updateStep1Key, updateStep1 );
  }

  public boolean isIndexedPages()
  {
	  return getBoolean( indexedPagesKey, defaultTrue );
  }

  public void setIndexedPages(boolean indexedPages)
  {
	  putBoolean( indexedPagesKey, indexedPages );
  }

  public boolean isUpdateStep2()
  {
	  return getBoolean( updateStep2Key, defaultTrue );
  }

  public void setUpdateStep2(boolean updateStep2)
  {
	  putBoolean( updateStep2Key, updateStep2 );
  }

  public boolean isUpdateStep1OnlyLinksCount()
  {
	  return getBoolean( updateStep1OnlyLinksCountKey, defaultFalse );
  }

  public void setUpdateStep1OnlyLinksCount(boolean updateStep1OnlyLinksCount)
  {
	  putBoolean( updateStep1OnlyLinksCountKey, updateStep1OnlyLinksCount );
  }

  public boolean isUpdateStep2GetPR()
  {
	  return getBoolean( updateStep2GetPRKey, defaultFalse );
  }

  public void setUpdateStep2GetPR(boolean updateStep2GetPR)
  {
	  putBoolean( updateStep2GetPRKey, updateStep2GetPR );
  }
  
  public void setUpdateStep3(boolean updateStep3)
  {
          putBoolean( updateStep3Key, updateStep3 );
  }

  public void setUpdateStep3ParseLinks(boolean updateStep3ParseLinks)
  {
          putBoolean( updateStep3ParseLinksKey, updateStep3ParseLinks );
  }

  public boolean isUpdateStep3()
  {
          return getBoolean( updateStep3Key, defaultFalse );
  }

  public boolean isUpdateStep3ParseLinks()
  {
          return getBoolean( updateStep3ParseLinksKey, defaultFalse );
  }
  
  public void setUpdateBrokenLinks(boolean updateBrokenLinks)
  {
          putBoolean( updateBrokenLinksKey, updateBrokenLinks );
  }
  
  public boolean isUpdateBrokenLinks()
  {
          return getBoolean( updateBrokenLinksKey, defaultFalse );
  }

  // <application folder>/data/<id>.lock
  private String getLockFilePath() {
      String folder = AbstractApplication.GetApplicationFolder();
      String statePath = null;
      // If the folder is empty, lastI is -1 and lastIndexOf also returns -1, so the path becomes
      // data, separator, id and .lock with no leading separator.
      int lastI = folder.length() - 1;
      // A trailing '/' or platform separator is detected so that it is not doubled; e.g. a folder
      // "/app/" on a '/' platform gives "/app/data/<id>.lock".
      if ((folder.lastIndexOf("/") == lastI)
              || (folder.lastIndexOf(File.separator) == lastI)) {
          statePath = folder + "data" + File.separator + getId() + ".lock";
      } else {
          statePath = folder + File.separator + "data"
                  + File.separator + getId() + ".lock";
      }
      return statePath;
  }

  private boolean[] monthFlags() {
      // "*" selects all twelve months. Otherwise the value is a comma list of 1-based months, e.g.
      // "1,3" flags indexes 0 and 2, January and March in Calendar numbering.
      String mths = getMonthOfYear();
      boolean[] flags = new boolean[12];
      if (0 == mths.compareTo("*")) {
          for (int i = 0 ; i < 12 ; i++) {
              flags[i] = true;
          }
          return flags;
      } else {
          // Failures are swallowed. An empty value or a bad number leaves every flag false. A
          // month outside 1 to 12 stops fillFlags partway, with the earlier months already set.
          try {
              int nbr = countTokens(getMonthOfYear());
              int[] months = new int[nbr];
              StringTokenizer tokenizer = new StringTokenizer(getMonthOfYear(), ",");
              for (int i = 0 ; i < months.length ; i++) {
                  months[i] = Integer.parseInt(tokenizer.nextToken()) - 1;
              }
              fillFlags(flags, months);
          } catch (Exception e) { }
          return flags;
      }
  }

  private boolean[] daysOfWeekFlags() {
      String dow = getDaysOfWeek();
      boolean[] flags = new boolean[7];
      if (0 == dow.compareTo("*")) {
          for (int i = 0 ; i < 7 ; i++) {
              flags[i] = true;
          }
          return flags;
      } else {
          // Same failure rule as monthFlags; a value of 7 or more throws inside fillFlags and
          // leaves a partial set.
          try {
              int nbr = countTokens(getDaysOfWeek());
              int[] months = new int[nbr];
              StringTokenizer tokenizer = new StringTokenizer(getDaysOfWeek(), ",");
              for (int i = 0 ; i < months.length ; i++) {
                  // Numbers are used unshifted: d sets flags[d], which nextWeeklyRunDay matches
                  // against DAY_OF_WEEK - 1. So 0 is Sunday through 6 Saturday, and the default
                  // "1" is Monday.
                  months[i] = Integer.parseInt(tokenizer.nextToken());
              }
              fillFlags(flags, months);
          } catch (Exception e) {}
          return flags;
      }
  }

  private static void fillFlags(boolean[] flags, int[] positions) {
      if ((flags == null) || (positions == null)) {
          return;
      }

      // Clears first so that only the listed positions end up true; a repeated position is
      // harmless.
      for (int i = 0 ; i < flags.length ; i++) {
          flags[i] = false;
      }
      for (int i = 0 ; i < positions.length ; i++) {
          flags[positions[i]] = true;
      }
  }

  private static int countTokens(String commaSeparated) {
      int nbrOfTokens = 0;
      StringTokenizer tokenizer = new StringTokenizer(commaSeparated, ",");
      // nextToken runs before any hasMoreTokens check, so an empty or all-comma string throws
      // NoSuchElementException, which callers catch. Empty fields are skipped, so "1,,3" counts 2.
      do {
          tokenizer.nextToken();
          ++nbrOfTokens;
      } while (tokenizer.hasMoreTokens());
      return nbrOfTokens;
  }

  private int nextMonthlyRunDay(int today, int currNanosInDay,
                                int runNanosInDay) {
      int nextRunDay = -1;
      boolean[] monthFlags = monthFlags();
      // The search starts at the start date if it is still ahead, at today if today's run time has
      // not come, and at tomorrow otherwise.
      if (today < getStartDate()) {
          today = getStartDate();
      } else if (currNanosInDay < runNanosInDay) {
          today = today;
      } else {
          today += 1;
      }
      int count = 0;
      while (true) {
          // searches at most one year ahead
          if (count == 366) {
              return -1;
          }
          GregorianCalendar calendar = new GregorianCalendar();
          calendar.setTime((new JulianDay(today)).GetGregorianDate());
          int monthIdx = calendar.get(Calendar.MONTH);
          nextRunDay = today;
          today += 1;
          ++count;
          // A day matches when its day of month equals the stored one and its month is flagged.
          // E.g. day 31 with only February flagged never matches, so -1 comes back after 366 days
          // are checked.
          if (calendar.get(Calendar.DAY_OF_MONTH) == getDayOfMonth()
                  && monthFlags[monthIdx]) {
              break;
          }
      }
      return nextRunDay;
  }

  private int nextWeeklyRunDay(int today, int currNanosInDay,
                               int runNanosInDay) {
      int nextRunDay = -1;
      boolean[] dowFlags = daysOfWeekFlags();
      if (today < getStartDate()) {
          today = getStartDate();
      } else if (currNanosInDay < runNanosInDay) {
          today = today;
      } else {
          today += 1;
      }
      int count = 0;
      while (true) {
          // one full week without a flagged day means there is no run
          if (count == 7) {
              return -1;
          }
          GregorianCalendar calendar = new GregorianCalendar();
          calendar.setTime((new JulianDay(today)).GetGregorianDate());
          int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
          nextRunDay = today;
          today += 1;
          ++count;
          // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), hence the -1 to index the seven
          // flags.
          if (dowFlags[dayOfWeek - 1]) {
              break;
          }
      }
      return nextRunDay;
  }

  private int nextDailyRunDay(int today, int currNanosInDay,
                              int runNanosInDay,
                              GregorianCalendar calendar) {
      int nextRunDay = -1;
      // The start date's calendar, used only to move a Saturday or Sunday start to the following
      // Monday.
      GregorianCalendar startCal = new GregorianCalendar();
      startCal.setTime((new JulianDay(getStartDate())).GetGregorianDate());
      // Options other than 0, 1 and 2 match no case and return -1.
      switch (getDailyOption()) {
          // Option 0 runs every day; e.g. at 15:00 with a 14:30 run, the answer is tomorrow.
          case levelZero:
              if (today < getStartDate()) {
                  nextRunDay = getStartDate();
              } else if (currNanosInDay < runNanosInDay) {
                  nextRunDay = today;
              } else {
                  nextRunDay = today + 1;
              }
              break;
          case levelOne:
              // weekdays only: Saturday and Sunday are skipped
              if (today < getStartDate()) {
                  if (startCal.get(Calendar.DAY_OF_WEEK) == 7) {
                      nextRunDay = getStartDate() + 2;
                  } else if (startCal.get(Calendar.DAY_OF_WEEK) == 1) {
                      nextRunDay = getStartDate() + 1;
                  } else {
                      nextRunDay = getStartDate();
                  }
              } else if (calendar.get(Calendar.DAY_OF_WEEK) == 7) {
                  // calendar describes the checked moment, so a Saturday (7) moves two days and a
                  // Sunday (1) one day on to Monday, whatever the time.
                  nextRunDay = today + 2;
              } else if (calendar.get(Calendar.DAY_OF_WEEK) == 1) {
                  nextRunDay = today + 1;
              } else if (currNanosInDay < runNanosInDay) {
                  nextRunDay = today;
              } else {
                  // After the day's run, Friday (6) moves three days on to Monday, and other
                  // weekdays move to the next day.
                  if (calendar.get(Calendar.DAY_OF_WEEK) == 6) {
                      nextRunDay = today + 3;
                  } else {
                      nextRunDay = today + 1;
                  }
              }
              break;
          case levelTwo:
              // Option 2 repeats every N days, counted from the start date on Windows and by day
              // of month elsewhere.
              if (SystemInfo.isWindows()) {
                  if (today < getStartDate()) {
                      nextRunDay = getStartDate();
                      break;
                  } else if (today == getStartDate()) {
                      if (currNanosInDay < runNanosInDay) {
                          nextRunDay = getStartDate();
                      } else {
                          nextRunDay = getStartDate() + getEveryXDays();
                      }
                      break;
                  } else {
                      // Days since the start, modulo N, give how far today is past the last run
                      // day. E.g. start 100, N 3 and today 105 give 2, so the next run is 105 + 3
                      // - 2 = 106. A remainder of 0 means today is itself a run day.
                      int next = (today - getStartDate()) % getEveryXDays();
                      if (next == 0) {
                          if (currNanosInDay < runNanosInDay) {
                              nextRunDay = today;
                          } else {
                              nextRunDay = today + getEveryXDays();
                          }
                      } else {
                          nextRunDay = today + getEveryXDays() - next;
                      }
                      break;
                  }
              } else {
                  // Elsewhere, the first candidate is the start date, today or tomorrow, as in the
                  // other helpers, and days are then stepped forward.
                  if (today < getStartDate()) {
                      today = getStartDate();
                  } else if (currNanosInDay >= runNanosInDay) {
                      today += 1;
                  }

                  int dayOfMonth = -1;
                  while (true) {
                      GregorianCalendar calendar2 = new GregorianCalendar();
                      calendar2.setTime((new JulianDay(today)).GetGregorianDate());
                      dayOfMonth = calendar2.get(Calendar.DAY_OF_MONTH);
                      nextRunDay = today;
                      today += 1;
                      // Run days are those whose day of month leaves remainder 1 modulo N, e.g. N
                      // 5 gives 1, 6, 11, 16, 21, 26 and 31; N of 1 or less accepts any day. Day 1
                      // always qualifies for N of 2 or more, so the loop ends within a month.
                      if (getEveryXDays() <= 1
                              || dayOfMonth % getEveryXDays() == 1) {
                          break;
                      }
                  }
              }
              break;
      }
      return nextRunDay;
  }

    @Override
    public Set getKeys()
    {
        return resultSet.GetKeys();
    }

    @Override
    public void putBoolean( String key, boolean value )
    {
        // Booleans are stored as "1" or "0"; getBoolean treats only 1 as true.
        int flagValue = value ? 1 : 0;
        resultSet.PutKeyValue( key, String.valueOf( flagValue ) );
    }

    @Override
    public void putInt( String key, int value )
    {
        resultSet.PutKeyValue( key, String.valueOf( value ) );
    }

    @Override
    public void putLong( String key, long value )
    {
        resultSet.PutKeyValue( key, String.valueOf( value ) );
    }

    @Override
    public void putString( String key, String value )
    {
      resultSet.PutKeyValue( key, value );
    }

    @Override
    public boolean getBoolean( String key, boolean def )
    {
        // An absent or non-numeric value yields the default, and any other number, e.g. "2", reads
        // as false.
        String value = (String) resultSet.GetValue( key, null );
        
        int flagValue = def ? 1 : 0;

        try
        {
            if ( value != null )
            {
              flagValue = Integer.parseInt( value );
            }
        }
        catch ( NumberFormatException e )
        {
        }

        return ( ( flagValue == 1 ) ? true : false );
    }

    @Override
    public int getInt( String key, int def )
    {
        String value = (String) resultSet.GetValue( key, null );
        
        // An absent or unparsable value falls back to def; e.g. "12a" returns def instead of
        // throwing.
        int intValue = def;

        try
        {
            if ( value != null )
            {
                intValue = Integer.parseInt( value );
            }
        }
        catch ( NumberFormatException e )
        {
        }

        return intValue;
    }

    @Override
    public String getString( String key, String def )
    {
        String value = (String) resultSet.GetValue( key, null );

	// Only a missing key gives def; a stored empty string is returned as it is.
	String returnedString = value != null ? value : def;
        
        return returnedString;
    }

    @Override
    public long getLong( String key, long def )
    {
        String value = (String) resultSet.GetValue( key, null );
	
        long longValue = def;

        try
        {
            if ( value != null )
            {
                // Same fallback rule as getInt, but with 64-bit parsing.
                longValue = Long.parseLong( value );
            }
        }
        catch ( NumberFormatException e )
        {
        }

        return longValue;
    }

    public void setProperties( Hashtable properties )
    {
        this.properties = properties;
    }

    public Hashtable getProperties()
    {
        return properties;
    }

    /**
     * Static form of daysOfWeekFlags for any string. dow must be non-null, because compareTo runs
     * outside the try. Values map the same way: 0 for Sunday through 6 for Saturday.
     */
    public static boolean[] parseWeekdays( String dow ) {
        boolean[] flags = new boolean[7];
        if (0 == dow.compareTo("*")) {
            for (int i = 0 ; i < 7 ; i++) {
                flags[i] = true;
            }
            return flags;
        } else {
            try {
                int nbr = countTokens(dow);
                int[] months = new int[nbr];
                StringTokenizer tokenizer = new StringTokenizer(dow, ",");
                for (int i = 0 ; i < months.length ; i++) {
                    months[i] = Integer.parseInt(tokenizer.nextToken());
                }
                fillFlags(flags, months);
            } catch (Exception e) {}
            return flags;
        }
    }

    /**
     * Static form of monthFlags for any string. mths must be non-null, and 1-based months become
     * indexes 0 to 11.
     */
    public static boolean[] parseMonths(String mths) {
        boolean[] flags = new boolean[12];
        if (0 == mths.compareTo("*")) {
            for (int i = 0 ; i < 12 ; i++) {
                flags[i] = true;
            }
            return flags;
        } else {
            try {
                int nbr = countTokens(mths);
                int[] months = new int[nbr];
                StringTokenizer tokenizer = new StringTokenizer(mths, ",");
                for (int i = 0 ; i < months.length ; i++) {
                    months[i] = Integer.parseInt(tokenizer.nextToken()) - 1;
                }
                fillFlags(flags, months);
            } catch (Exception e) {}
            return flags;
        }
    }

    public boolean isDueOn(JulianDay day) {
        int today = day.GetJulianDay();
        int nextRunDay = -1;
        // The checked day's calendar, so the weekday rule in nextDailyRunDay looks at that day
        // instead of the current one.
        GregorianCalendar gc = day.GetGregorianCalendar(true);
        // Checks the day as if from before its first minute, so any run time, 00:00 too, still
        // counts as ahead on that day.
        int currNanosInDay = -1; // before the start of the checked day
        int runNanosInDay = getHour() * 60 * 60 * 1000 + getMinute() * 60 * 1000;
        switch (getSchedulerChoice()) {
            case levelZero:
                nextRunDay = nextDailyRunDay(today, currNanosInDay, 
                                             runNanosInDay, gc);
                break;
            case levelOne:
                nextRunDay = nextWeeklyRunDay(today, currNanosInDay, 
                                              runNanosInDay);
                  break;
            case levelTwo:
                nextRunDay = nextMonthlyRunDay(today, currNanosInDay,
                                               runNanosInDay);
                break;
            case kindThree:
                // A once-only schedule is due only on its start date.
                if (today == getStartDate()) {
                    return true;
                }
                break;
        }
        // For the other choices, the day is due when the search starting from that day returns the
        // day itself.
        return (nextRunDay == day.mDay);
    }

}
