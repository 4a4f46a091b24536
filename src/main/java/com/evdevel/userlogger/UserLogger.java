/*
 * Keeps one shared logger that turns update and scheduler outcomes into localized event texts,
 * stores each event in the application storage and, when the settings ask for it, mails it.
 * Callers set the event code (directly, through setEventCodeByType or logUpdateStart) plus context
 * such as project name, note and template. log then records under that code, and logUpdateResult
 * picks a message from the current code, the update result and the failure type. logEvent builds
 * the entry, rereads the e-mail settings, mails or queues it, then stores it. Queued mails go out
 * later through flushPending.
 */
package com.evdevel.userlogger;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.BackgroundTask;
import com.evdevel.db.CachedDatabaseBase;
import com.evdevel.project.UsageLogger;
import com.evdevel.reporttemplate.SchedulerTemplate;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.PasswordCipher;
import com.evdevel.util.mail.EmailValidator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * UserLogger records update and scheduler events in the application storage
 * and, when configured, sends them by e-mail.
 */
public class UserLogger
    implements LoggerEventTypes, LoggerStates {


    /**
     * Fallback project name, read from the resources once when the class loads.
     */
    public static final String noProjectName = Message.Arg(AbstractApplication.getResources(),
        "project.name.none");
    /**
     * Created lazily by both accessors, which return the same object, so project name, event code
     * and the other context fields are shared by every caller.
     */
    private static UserLogger instance;
    private String projectName;
    /**
     * Set to -1 by resetState and 0 by resetCounters; -3 marks the logger disabled, as tested by
     * isDisabled.
     */
    private int state;
    private int count;
    /**
     * Static and shared; -1 means no code is set, and log(int, String) then stores nothing.
     */
    private static int eventCode;
    /**
     * These settings fields are overwritten from storage by flushSettings at every logEvent, so
     * values set any other way do not last.
     */
    private boolean sendByEmail;
    /**
     * Created on the first queued mail; flushPending locks and waits on this same list.
     */
    private Vector pending;
    private String destEmail;

    private boolean infoType;
    private boolean warningType;
    private boolean errorType;
    private boolean projectSettingsType;

    private static Pattern logFilePattern;
    /**
     * Static like eventCode, so a value set through one caller is seen by all.
     */
    private static String extraInfo;
    private String subject;
    private String note;
    private String title;
    // this templates stores the information about a scheduler or a multischeduler, and is
    //used for tracking the state of it
    private SchedulerTemplate template;

    /**
     * Sets the name on every call, even on an existing instance, so it renames the logger for all
     * holders; null becomes noProjectName.
     */
    public static UserLogger getNamedInstance(String name) {
        if (instance == null) {
            instance = new UserLogger();
        }
        instance.setProjectName(name);
        return instance;
    }

    /**
     * An existing instance keeps its current project name; only a new one gets noProjectName.
     */
    public static UserLogger getInstance() {
        if (instance == null) {
            instance = new UserLogger();
            instance.setProjectName(noProjectName);
        }

        return instance;
    }

    public void setTemplate(SchedulerTemplate template) {
        this.template = template;
    }

    public SchedulerTemplate getTemplate() {
        return this.template;
    }

    /**
     * Logs a warning (level 1) only while a locked scheduler template is set. The text depends on
     * the current code: for example code 10 fills in subject and note, code 8 project name and
     * note, codes 9 and 11 the extra info and title.
     */
    public void notifyForcedStop() {
        SchedulerTemplate schTemplate = getTemplate();
        if (schTemplate != null && schTemplate.isLocked()) {
            final int eventCode = getEventCode();
            String resLogEntry = null;
            ResourceBundle res = AbstractApplication.getResources();
            if (eventCode == 10) {
                resLogEntry = Message.Arg(res,
                                          "schedulerreport.forced.stopped",
                                          getSubject(),
                                          getNote());
            } else if (eventCode == 8) {
                resLogEntry = Message.Arg(res,
                                          "schedulerbackup.forced.stopped",
                                          getProjectName(),
                                          getNote());
            }
            else if (eventCode == 2) {
                resLogEntry = Message.Arg(res,
                                          "scheduler.forced.stopped",
                                          getProjectName(),
                                          getNote());
            } else if (eventCode == 9) {
                resLogEntry = Message.Arg(res,
                                          "multischedulerbackup.forced.stopped",
                                          getExtraInfo(),
                                          getTitle());
            } else if (eventCode == 11) {
                resLogEntry = Message.Arg(res,
                                          "multischedulergenerate.forced.stopped",
                                          getExtraInfo(),
                                          getTitle());
            } else if (eventCode == 3) {
                resLogEntry = Message.Arg(res,
                                          "multischedulerupdate.project.forced.stopped",
                                          getExtraInfo());
            }
            // Codes other than 10, 8, 2, 9, 11 and 3 have no forced-stop text, so nothing is
            // logged.
            if (resLogEntry == null) return;
            log(1, resLogEntry);

        }
    }

    private UserLogger() {
        try {
            // Starting at -1 keeps log(int, String) silent until some code is set.
            eventCode = -1;
        }

        catch (Exception e) {
        	AbstractApplication.log(Level.WARNING, e.getMessage(), e);
        }
    }

    public void setEventCode(int aEventCode) {
        eventCode = aEventCode;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String aProjectName) {
        if (aProjectName == null) {
            projectName = noProjectName;
        } else {
            projectName = aProjectName;
        }
    }

    public int getEventCode() {
        return eventCode;
    }

    /**
     * Types 0, 1, 2 and 3 map to codes 12, 6, 2 and 3; any other type writes the current code back
     * unchanged.
     */
    public void setEventCodeByType(byte updateType) {
        int eventCode = getEventCode();
        switch (updateType) {

        case 0:
            eventCode = 12;
            break;

        case 1:
            eventCode = 6;
            break;

        case 2:
            eventCode = 2;
            break;

        case 3:
            eventCode = 3;
            break;

        default:
        	break;
        }
        setEventCode(eventCode);
    }

    /**
     * Uses the same type-to-code mapping as setEventCodeByType and builds the matching start text
     * at level 0. For any other type the code is kept and the details passed to log stay null.
     */
    public void logUpdateStart(String projectName, byte type) {

        int eventCode = getEventCode();
        String eventString = null;
        // Read once and kept through setTemplate, so notifyForcedStop can later check whether this
        // scheduler is locked.
        SchedulerTemplate template = AbstractApplication.GetUpdateSchedulerTemplate();
        switch (type) {

        case 0:
            eventCode = 12;
            eventString = Message.Arg(AbstractApplication.getResources(),
                                      "event.update.project.start",
                                      projectName);
            break;

        case 1:
            eventCode = 6;
            eventString = Message.Arg(AbstractApplication.getResources(),
                                      "event.multiupdate.ui.project.enter",
                                      projectName);
            break;

        case 2:
            eventCode = 2;
            eventString = Message.Arg(AbstractApplication.getResources(),
                                      "scheduler.update.start",
                                      projectName,
                                      template == null
                                      ? projectName
                                      : template.getName());
            break;

        case 3:
            eventCode = 3;
            eventString = Message.Arg(AbstractApplication.getResources(),
                                      "event.multiupdate.project.enter",
                                      projectName, currentProjectName());
            break;

        default:
        	break;
        }
        // The code is set before log so the start entry is recorded under the new code and not the
        // previous one.
        setEventCode(eventCode);
        setProjectName(projectName);
        setTemplate(template);
        // The note becomes the template name, or the project name when no template is set;
        // notifyForcedStop uses it for codes 8 and 2.
        setNote(template == null
                ? projectName
                : template.getName());
        log(0,
            eventString
            );
    }

    /**
     * Logs the result of an update task.
     * @param aProjectName : project name
     * @param messageFont : text appended to the message of a finished update, may be null
     * @param updateResult : the result of the update task
     * @param updateFailureType : the type of the failure returned by the update
     */
    public void logUpdateResult(String aProjectName,
    							String messageFont,
                                byte updateResult,
                                byte updateFailureType) {

        // Returns this same shared logger with its project name switched to aProjectName, so the
        // entry created by log carries that name.
        UserLogger aLogger = getNamedInstance(aProjectName);
        String eventString = null;

        int eventCode = aLogger.getEventCode();
        final SchedulerTemplate template = AbstractApplication.GetUpdateSchedulerTemplate();
        int logLevel;
        // Result 1 is logged at level 2 with the "noeng" reason text, worded per code 3, 2, 6 or
        // 12; other codes leave the details null.
        if (updateResult == 1) {
            logLevel = 2;
            if (eventCode == 3) {
                eventString = Message.Arg(AbstractApplication.getResources(),
                                          "event.multiupdate.project.not.updated",
                                          aProjectName,
                                          aLogger.getExtraInfo(),
                                          Message.Arg(AbstractApplication.getResources(),
                                            "noeng"));
            } else if (eventCode == 2) {
                eventString = Message.Arg(AbstractApplication.getResources(),
                                          "event.scheduler.prj.not.updated",
                                          aProjectName,
                                          Message.Arg(AbstractApplication.getResources(),
                                            "noeng"));
            }
            else if (eventCode == 6) {
                eventString = Message.Arg(AbstractApplication.getResources(),
                                          "event.multiupdate.project.not.updated",
                                          aProjectName,
                                          Message.Arg(AbstractApplication.getResources(),
                                            "noeng"));
            } else if (eventCode == 12) {
                eventString = Message.Arg(AbstractApplication.getResources(),
                                          "event.update.project.not.updated",
                                          aProjectName,
                                          Message.Arg(AbstractApplication.getResources(),
                                            "noeng"));
            }
        } else if (updateFailureType != 7 && updateFailureType != 12) {
            // Failure type 9 is logged at level 0 with a reason: the proxy error text when the
            // result is 2, otherwise the update-already-running text. Example: code 3 and result 2
            // give the multi-update "not updated" text with the project, the current project name
            // and the proxy text.
            if (updateFailureType == 9) {
                String fail = null;
                logLevel = 0;
                if (updateResult == 2) {
                    fail = Message.Arg(AbstractApplication.getResources(), "proxy.error");

                } else {
                    fail = Message.Arg(AbstractApplication.getResources(),
                                       "update.is.running.this");
                }
                switch (eventCode) {
                case 2:
                case 6:
                case 12:
                    eventString = Message.Arg(AbstractApplication.getResources(),
                                              "event.scheduler.prj.not.updated",
                                              aProjectName,
                                              fail);
                    break;
                case 3:
                    eventString = Message.Arg(AbstractApplication.getResources(),
                                              "event.multiupdate.project.not.updated",
                                              aProjectName,
                                              currentProjectName(),
                                              fail);
                    break;
                default:
                    break;
                }
            } else {
                // Other failure types produce the done or exit texts; failure type 5 selects the
                // manual variants for codes 6 and 12.
                logLevel = 0;

                switch (eventCode) {
                case 2:
                    eventString = Message.Arg(AbstractApplication.getResources(), "scheduler.update.done", aProjectName,
                                              template != null ? template.getName() : "");
                    break;

                case 3:
                    eventString = Message.Arg(AbstractApplication.getResources(), "event.multiupdate.project.exit", aProjectName, currentProjectName());
                    break;

                case 6:
                    if (updateFailureType == 5) {
                        eventString = Message.Arg(AbstractApplication.getResources(), "event.multiupdate.ui.project.manual.exit", aProjectName);

                    } else {
                        eventString = Message.Arg(AbstractApplication.getResources(), "event.multiupdate.ui.project.exit", aProjectName);
                    }
                    break;

                case 12:
                    if (updateFailureType == 5) {
                        eventString = Message.Arg(AbstractApplication.getResources(), "event.update.project.manual.stop", aProjectName);

                    } else {
                        eventString = Message.Arg(AbstractApplication.getResources(), "event.update.project.stop", aProjectName);
                    }
                    break;

                default:
                    break;
                }
                // The extra text is appended only in this branch of done and exit messages.
                if (messageFont != null) {
                    eventString += messageFont;
                }
            }
        } else {
            logLevel = 0;

            // Right 6 chooses between the "not needed" text naming the project and the "denied"
            // text naming the current user.
            boolean hasAccess = AbstractApplication.GetUserAccessGroup().
                HasRight(6);

            switch (eventCode) {
            case 2:
            case 6:
            case 12:
                eventString = Message.Arg(AbstractApplication.getResources(),
                                          hasAccess
                                          ? "scheduler.update.notneeded"
                                          : "user.update.denied",
                                          hasAccess
                                          ? aProjectName
                                          : AbstractApplication.
                                          GetUserProfile().GetUserName());
                break;
            case 3:
                eventString = Message.Arg(AbstractApplication.getResources(),
                                          hasAccess
                                          ? "list.scheduler.update.notneeded"
                                          : "user.update.denied",
                                          hasAccess
                                          ? aProjectName
                                          : AbstractApplication.
                                          GetUserProfile().GetUserName(),
                                          currentProjectName());
                break;
            default:
                break;
            }
        }
        // Logged under the logger's current code, so if that code is -1 nothing is stored.
        aLogger.log(logLevel, eventString);

    }

    /**
     * With an update scheduler template, the name is looked up in storage by the template's
     * project id; otherwise the update list text is returned.
     */
    private String currentProjectName() {
        SchedulerTemplate updateSchedulerTemplate = AbstractApplication.
            GetUpdateSchedulerTemplate();
        String projectName = null;
        if (AbstractApplication.GetUpdateSchedulerTemplate() != null) {
            int projectId = updateSchedulerTemplate.getProjectId();
            projectName = AbstractApplication.
                GetApplicationStorage().getProjectInformation(projectId).GetProjectName();
        } else {
            projectName = AbstractApplication.GetUpdateList();
        }
        return projectName;

    }

    /**
     * Logs the details under the current event code; nothing is logged
     * while no event code is set.
     */
    public
    synchronized void log(int aEventType, String aEventDetails) {
        if (eventCode != -1) {
            logEvent(aEventType, eventCode, aEventDetails);
        }
    }

    /**
     * Logs the details under the given event code (source), whatever the current one is.
     */
    public void log(int aEventType, int aEventCode, String aEventDetails) {
        logEvent(aEventType, aEventCode, aEventDetails);
    }

    /**
     * Sends queued mails in queue order while holding the list's lock, pausing up to 5 seconds
     * between consecutive sends; an interrupt only ends the pause early and sending continues.
     */
    public void flushPending() {
        if (pending == null) {
            return;
        }
        synchronized (pending) {
            while (!pending.isEmpty()) {
                ( (PendingItem) pending.remove(0)).send();
                if (!pending.isEmpty()) {
                    try {
                        pending.wait(5000);
                    }
                    catch (InterruptedException e1) {
                    }
                }
            }
            pending.clear();
        }
    }

    /**
     * Stores an event and mails it when the logger settings ask for it.
     */
    public
    synchronized void logEvent(int aState, int aEventType, String aEventDetails) {

    	try{
	        final LogEvent event = createEntry(aState, aEventType, aEventDetails);
	        if (event == null) {
	            return;
	        }
	        // Settings are reread before every mailing decision, so changes in storage apply from
	        // the next event on.
	        flushSettings();
	        // mail the event when sending is enabled and its level is selected
	        if (sendByEmail && !(aState == 2 && aEventType == 0)) {
	            switch (aState) {
	                case 0:
	                    if (infoType) {
	                        mailEvent(event);
	                    }
	                    break;
	                case 1:
	                    if (warningType) {
	                        mailEvent(event);
	                    }
	                    break;
	                case 2:
	                    if (errorType) {
	                        mailEvent(event);
	                    }
	                    break;
	                case 3:
	                    if (projectSettingsType) {
	                        mailEvent(event);
	                    }
	                    break;
	                default:
	                    break;
	            }
	        }
	
	        // Storage runs on a background task when a UI is shown, so a slow write does not block
	        // the caller.
	        Thread thread = new BackgroundTask() {
	        	@Override
	        	public void run() {
	        	    try {
	              // log the action
	        		storeEntry(event);
	        	    }
	        	    catch (SQLite.Exception e2) {
	        	    	AbstractApplication.log(Level.INFO, e2.getMessage(), e2);
	        	    }
	        	    catch (IOException e2) {
	        	    	AbstractApplication.log(Level.INFO, e2.getMessage(), e2);
	        	    }
	        	}
	      };
	      if (AbstractApplication.ShowUI()) {
	        	thread.start();
	      } else {
	    	  // Without a UI, run() is called on the current thread, so the entry is stored before
	    	  // logEvent returns.
	    	  thread.run();
	      }
    	}catch (Exception e1) {
    		AbstractApplication.log(Level.INFO, e1.getMessage(), e1);
        }
    }

    public
    synchronized ArrayList readLogEntries(String aProjectPath) throws
        Exception {
        // A sender built without this logger, reading the entries for the given project path.
        Sender send = createSender(false);
        ArrayList logEvents = send.read(aProjectPath);
        return logEvents;
    }

    public
    synchronized ArrayList queryLogEntries(ArrayList logEvents, int aType,
                                           int aCount, long aStartDate,
                                           long aEndDate, JulianDay aDate,
                                           int aCode) throws Exception {
        // The caller's list is emptied first and then filled from the query result; a null result
        // leaves it empty, and the same list is returned.
        logEvents.clear();
        Sender send = createSender(true);
        ArrayList aLogEvents = send.query(aType, aCount, aStartDate, aEndDate,
                                          aDate,
                                          aCode);
        if (aLogEvents != null) {
            logEvents.addAll(aLogEvents);
        }
        return logEvents;
    }

    /**
     * Mails at once unless the event's source index is 3 or usage logging is active; in those
     * cases the mail is queued for flushPending.
     */
    private void mailEvent(LogEvent anEvent) {
        int anIndex = anEvent.getSourceIndex();
        EmailValidator email = prepareEmail(anEvent.toString());
        boolean logging = UsageLogger.IsLogging();
        if (anIndex != 3 && !logging) {
            PendingItem pending = createPendingItem(email);
            pending.send();
        } else {
            addPendingEmail(email);
        }
    }

    /**
     * With the file flag the sender is given this logger; without it a plain sender is created.
     */
    private Sender createSender(boolean isFile) {
        if (isFile) {
            return new Sender(this);
        } else {
            return new Sender();
        }

    }

    public static Pattern getLogFilePattern() {
        if (logFilePattern == null) {
            // Matches names such as "log_7.log": "log_", one or more digits, a literal dot, then
            // "log".
            logFilePattern = Pattern.compile("log_\\d+[.]log");
        }
        return logFilePattern;
    }

    public int getState() {
        return state;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int aCount) {
        count = aCount;
    }

    public void setState(int aState) {
        state = aState;
    }

    public void resetState() {
        state = -1;
    }

    public void resetCounters() {
        state = 0;
        count = 0;
    }

    public void setDisabled() {
        state = -3;
    }

    public void setTitle(String aTitle) {
        title = aTitle;
    }

    public String getTitle() {
        return title;
    }
    public void setNote(String aNote){
    	note = aNote;
    }
    public String getNote() {
        return note;
    }

    public void setSubject(String aSubject){
    	subject = aSubject;
    }

    public String getSubject() {
    	return subject;
    }

    public boolean isDisabled() {
        return state == -3;
    }

    /**
     * Writes the static field, so the value is visible to every caller of getExtraInfo.
     */
    public void setExtraInfo(String aNoPrjs) {
        extraInfo = aNoPrjs;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    /**
     * The stored events of the project, for its information in the project manager. The reader
     * task the caller runs in is not needed: the events are the application storage's.
     */
    public static ArrayList loadEvents(String projectName, CachedDatabaseBase reader) throws Exception {
        // Reads through the shared instance, passing the project name as the path argument of
        // readLogEntries.
        return getInstance().readLogEntries(projectName);
    }

    public ArrayList getAllEntries() throws Exception {
        // Reads straight from the application storage, bypassing Sender.
        return AbstractApplication.GetApplicationStorage().getAllLoggerEvents();
    }

    public ArrayList getEntries(int aCount) throws Exception {
        return AbstractApplication.GetApplicationStorage().getLoggerEvents(aCount);
    }

    public
    synchronized void storeEntry(final LogEvent event) throws
        SQLite.Exception, IOException {
        // A null event is ignored rather than stored.
        if (event == null) {
            return;
        }

        AbstractApplication.GetApplicationStorage().addLoggerEvent(event);
    }

    public LogEvent createEntry(int aState, int aEventType,
                                String aEventDetails) {
        // The Julian day and the millisecond timestamp are both taken from the current time; an
        // unset project name falls back to noProjectName.
        LogEvent event = new LogEvent(true);
        event.julianDay = new JulianDay(new Date()).GetJulianDay();
        event.timestamp = System.currentTimeMillis();
        event.typeIndex = aState;
        event.sourceIndex = aEventType;
        event.description = aEventDetails;
        if (projectName == null) {
            event.projectName = noProjectName;
        } else {
            event.projectName = projectName;
        }
        return event;
    }

    /**
     * Synchronized on the logger, while flushPending locks the list itself; the list is created on
     * first use.
     */
    private synchronized void addPendingEmail(EmailValidator email) {
        if (pending == null) {
            pending = new Vector();
        }
        PendingItem pendingItem = createPendingItem(email);
        pending.add(pendingItem);
    }

    private PendingItem createPendingItem(EmailValidator email) {
        return new PendingItem(email);
    }

    /**
     * The single recipient is destEmail as last read by flushSettings, and the event text is
     * passed through setTo. Returns null when createMailSender does.
     */
    private EmailValidator prepareEmail(String content) {
        EmailValidator email = createMailSender();
        if (email != null) {
            applyEmailAuth(email);
            ArrayList dstEmails = new ArrayList();
            dstEmails.add(destEmail);
            email.setSubject(Message.Arg(AbstractApplication.getResources(), "awr.logger.service"));
            email.setRecipients(dstEmails);
            email.setTo(content);
        }
        return email;
    }

    /**
     * Server and sender address come from entries 0 and 1 of the e-mail parameters; port defaults
     * to 25 and security type to 0. An empty server or sender shows a warning when a frame exists
     * and returns null.
     */
    private EmailValidator createMailSender() {
        ApplicationStorage storage = AbstractApplication.GetApplicationStorage();
        String[] emailParameters = AbstractApplication.GetEmailAndServer();
        String SMTPserver = emailParameters[0];
        int SMTPport = storage.getInt("Email.SMTPPort", 25);
        String from = emailParameters[1];
        int securityType = storage.getInt("Email.Security.Type", 0);
        if ( (SMTPserver.length() == 0) || (from.length() == 0)) {
            JFrame frame = AbstractUserInterface.GetFrame();
            if (frame != null) {
                ResourceBundle res = AbstractApplication.getResources();
                JOptionPane.showMessageDialog(frame,
                                              Message.Arg(res,
                    "email.error.text"),
                                              Message.Arg(res, "warning"),
                                              JOptionPane.WARNING_MESSAGE);
            }
            return null;
        } else {
            return new EmailValidator(SMTPserver, SMTPport, from, false, securityType);
        }
    }

    /**
     * Does nothing unless UseEmailAuth is stored as true. If decrypting the stored password fails,
     * a warning is logged and the password is left unset, while user and auth flag stay applied.
     */
    private void applyEmailAuth(EmailValidator email) {
    	ApplicationStorage asStorage = AbstractApplication.GetApplicationStorage();

    	boolean use = asStorage.getBoolean("UseEmailAuth", false);

        if (!use) {
            return;
        }
        email.setUseAuth(use);
        String logUser = asStorage.getString("EmailUser", "");

        email.setUser(logUser);

        String logPass = asStorage.getString("EmailPass", "");
        String logDecryptPass;
        try {
          logDecryptPass = PasswordCipher.decrypt(logPass);
          email.setPassword(logDecryptPass);
        }
        catch (Exception e) {
     	  AbstractApplication.log(Level.WARNING, Message.Arg(AbstractApplication.getResources(), "decryption.error"), e);
        }
    }


    /**
     * refreshes the e-mail settings from the application storage
     */
    private void flushSettings() {
        // Defaults are an empty address and every option off, so nothing is mailed until the
        // settings are stored.
        ApplicationStorage storage = AbstractApplication.GetApplicationStorage();
        destEmail = storage.getString("LoggerDestEmail", "");
        errorType = storage.getBoolean("ErrorType", false);
        infoType = storage.getBoolean("InfoType", false);
        sendByEmail = storage.getBoolean("LogSendByEmail", false);
        warningType = storage.getBoolean("WarningType", false);
        projectSettingsType = storage.getBoolean("ProjectSettingsType", false);
    }

}
