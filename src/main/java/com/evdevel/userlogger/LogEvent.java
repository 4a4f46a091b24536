/*
 * A single logged event. Its public fields hold a timestamp, a Julian day number, type and source
 * indices, a project name and a description. Static lookups turn the indices into localized names,
 * and toString joins labelled lines with LoggerDialog.kLineSeparator. All labels and names are
 * read from the strings bundle once, when the class is loaded. Events built as session events also
 * record the current project stamp and serial from ProjectActions.
 */
package com.evdevel.userlogger;

import com.evdevel.AbstractApplication;
import com.evdevel.project.ProjectActions;
import com.evdevel.util.DateFormatter;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;

import java.util.ResourceBundle;

public class LogEvent {

	/**
	 * Only the time of day is shown from this field; the displayed date comes from julianDay, so
	 * callers must set both.
	 */
	public long timestamp;
	public String description;
	/**
	 * from LoggerDialog: {info, warning, error, project}
	 */
	public int typeIndex;
	/**
	 * event source index, see sourceNameOf
	 */
	public int sourceIndex;
	/**
	 * julian day
	 */
	public int julianDay;
	/**
	 * name of the project where the event occured
	 */
	public String projectName;
	public static final String tabSeparator = "\t";

	/**
	 * Stay 0 unless the event was constructed with sessionEvent set to true.
	 */
	private long projectStamp;
	private long projectSerial;
	/**
	 * Static fields initialize in textual order, so bundle and formatter must stay above the
	 * labels that read them.
	 */
	private static final ResourceBundle bundle = AbstractApplication.GetStringsBundle();
	private static DateFormatter formatter = AbstractApplication.GetDateFormatter();
	private static final String dateLabel = Message.Arg(bundle, "date") + ":";
	private static final String timeLabel = Message.Arg(bundle, "time");
	private static final String typeLabel = Message.Arg(bundle, "type");
	private static final String sourceLabel = Message.Arg(bundle, "event.source");
	private static final String projectLabel = Message.Arg(bundle, "project.name");
	private static final String descriptionLabel = Message.Arg(bundle, "event.description");

	//Event source tokens
	private static final String emailerSource = Message.Arg(bundle, "event.log.src.emailer");
	private static final String ftpSource = Message.Arg(bundle, "event.log.src.ftpuploader");
	private static final String schedulerSource = Message.Arg(bundle, "scheduler");
	private static final String backupSource = Message.Arg(bundle, "sch.backup");
	private static final String multiSchedulerUpdate = Message.Arg(bundle, "multiple.scheduler.update");
	private static final String multipleBackup = Message.Arg(bundle, "multiple.backup");
	private static final String reportGenSource = Message.Arg(bundle, "sch.rep.gen");
	private static final String multiReportGenerate = Message.Arg(bundle, "multiple.scheduler.reportgenerate");
	private static final String projectUpdateSource = Message.Arg(bundle, "update.project.source");
	private static final String applicationSource = Message.Arg(bundle, "event.application");
	private static final String reportSource = Message.Arg(bundle, "event.report");
	private static final String multipleUpdate = Message.Arg(bundle, "multiple.update");
	private static final String restoreSource = Message.Arg(bundle, "restore.project.event.source");

	//event type names
	private static final String infoType = Message.Arg(bundle, "event.log.type.Info");
	private static final String warningType = Message.Arg(bundle, "warning");
	private static final String errorType = Message.Arg(bundle, "error");
	private static final String projectSettingsType = Message.Arg(bundle, "prjset.button");

	public LogEvent() {
		// Not a session event, so the project stamp and serial remain 0.
		this(false);
	}

	public LogEvent(boolean sessionEvent) {
		if (sessionEvent) {
			projectStamp = ProjectActions.getProjectStamp();
			projectSerial = ProjectActions.getProjectSerial();
		}
	}

	public String getTypeName() {
		return typeNameOf(typeIndex);
	}

	public int getSourceIndex() {
		return sourceIndex;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Index order matches typeIndex: 0 info, 1 warning, 2 error, 3 project settings. For example,
	 * typeNameOf(2) returns the error name. Any other index yields an empty string.
	 */
	public static String typeNameOf(int mTypeIndex) {
		String typeName = "";
		switch (mTypeIndex) {
		case 0:
			typeName = infoType;
			break;
		case 1:
			typeName = warningType;
			break;
		case 2:
			typeName = errorType;
			break;
		case 3:
			typeName = projectSettingsType;
			break;
		}
		return typeName;
	}

	public String getSourceName() {
		return sourceNameOf(sourceIndex);
	}

	/**
	 * Numbering does not follow the field declaration order above; for example, 8 maps to backup
	 * and 12 to project update. Indices outside 0 to 12 yield an empty string.
	 */
	public String sourceNameOf(int sourceIndex) {
		String source = "";
		switch (sourceIndex) {
		case 0:
			source = emailerSource;
			break;
		case 1:
			source = ftpSource;
			break;
		case 2:
			source = schedulerSource;
			break;
		case 3:
			source = multiSchedulerUpdate;
			break;
		case 4:
			source = applicationSource;
			break;
		case 5:
			source = reportSource;
			break;
		case 6:
			source = multipleUpdate;
			break;
		case 7:
			source = restoreSource;
			break;
		case 8:
			source = backupSource;
			break;
		case 9:
			source = multipleBackup;
			break;
		case 10:
			source = reportGenSource;
			break;
		case 11:
			source = multiReportGenerate;
			break;
		case 12:
			source = projectUpdateSource;
			break;
		}
		return source;
	}

	public String getTimeText() {
		return formatter.formatTime(timestamp);
	}

	public String getDateText() {
		// The day number goes through JulianDay to a Gregorian date before formatting.
		JulianDay date = new JulianDay(julianDay);
		return formatter.formatDate(date.GetGregorianDate());
	}

	/**
	 * dateLabel already ends in ":", so it gets only a space while the other labels get ": ". The
	 * description label sits on its own line, with the text on the next. A null project name or
	 * description is appended as "null".
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(dateLabel + " ");
		buffer.append(getDateText());
		buffer.append(LoggerDialog.kLineSeparator);
		buffer.append(timeLabel + ": ");
		buffer.append(getTimeText());
		buffer.append(LoggerDialog.kLineSeparator);
		buffer.append(typeLabel + ": ");
		buffer.append(getTypeName());
		buffer.append(LoggerDialog.kLineSeparator);
		buffer.append(sourceLabel + ": ");
		buffer.append(getSourceName());
		buffer.append(LoggerDialog.kLineSeparator);
		buffer.append(projectLabel + ": ");
		buffer.append(projectName);
		buffer.append(LoggerDialog.kLineSeparator);
		buffer.append(descriptionLabel + ": ");
		buffer.append(LoggerDialog.kLineSeparator);
		buffer.append(description);
		return buffer.toString();
	}

	/**
	 * A constant keeps hashCode consistent with equals for any pair of events.
	 */
	public int hashCode() {
		return 0;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof LogEvent)) {
			return false;
		} else {
			LogEvent other = (LogEvent) obj;
			// projectStamp and projectSerial are not compared. String fields are compared by
			// value, with two nulls counting as equal.
			return (timestamp == other.timestamp) && (julianDay == other.julianDay) && (typeIndex == other.typeIndex) && (sourceIndex == other.sourceIndex) && (projectName == null ? other.projectName == null : projectName.equals(other.projectName)) && (description == null ? other.description == null : description.equals(other.description));
		}
	}

	/**
	 * project stamp captured when the event was created
	 */
	public long getProjectStamp() {
		return projectStamp;
	}

	/**
	 * project serial captured when the event was created
	 */
	public long getProjectSerial() {
		return projectSerial;
	}
}
