package com.evdevel.project;

import com.evdevel.data.ProjectCategory;
import com.evdevel.resultset.DoubleHashtableResultSet;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.resultset.ReportFTPResultSet;
import com.evdevel.util.JulianDay;
import com.evdevel.util.TimeConverter;
import com.evdevel.util.ftp.FtpProfileStore;
import com.evdevel.util.mail.AddressBookStore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/*
 * Acest obiect contine informatii despre un proiect (baza de date).
 */
public class ProjectInformation implements Serializable {

	public static final long serialVersionUID = 1111111l;
	//Prin aceasta variabila se indica faptul ca atribulul cadutat nu exista
	public static final int kNotFound = -2;

	//Prin aceasta variabila se indica faptul ca atribulul cautat nu a fost
	//completat de utilizator
	public static final int kNotAvailable = -1;

	//acest atribut este folosit in cazul in care utilizatorul nu a specificat o
	//descriere pentru baza de date
	public static final String kDefaultDescription = "";

	//data crearii bazei de date
	public static final String kCreationDate = "0";

	//data ultimei actualizari a bazei de date
	public static final String kLastUpdatedDate = "1";

	//data ultimului backup
	public static final String kLastBackupDate = "2";

	//marimea bazei de date
	public static final String kSize = "3";

	//descrierea ale bazei de date
	public static final String kDescription = "4";

	//numele bazei de date
	public static final String kName = "5";

	//harta cu datele generale despre baza de date
	protected HashMap mGeneralInformation;

	//vector cu valorile de preferinte
	protected HashtableResultSet mPreferences;

	//vectorul  care contine planificarile
	protected ArrayList mSchedulers;

	//vectorul care contine template-urile pentru rapoarte
	protected ArrayList mReportTemplates;

	//id-ul bazei de date
	protected int mId;

	//categoria in care este baza de date
	protected ProjectCategory mProjectCategory;

	//vectorul cu backup-urile
	protected ArrayList mBackups;

	//vectorul cu logger events
	protected ArrayList mLoggerEvents;

	/**
	 * Stays false until SetUpdated is called. Nothing else in this class changes it.
	 */
	private boolean mDataIsUpdated = false;

	// atribut boolean pentru testarea modificarii versiunii bazei de date
	private boolean mDBVersionChanged;

	/**
	 * Static stores are shared by every instance and are not written when an instance is
	 * serialized. mReportsHFResultSet is the only per-instance one of these six.
	 */
	private static AddressBookStore mAddressBook;
	private static FtpProfileStore mFTPBook;
	private static ReportFTPResultSet mReportsFTPResultSet;
	private HashtableResultSet mReportsHFResultSet;
	private static DoubleHashtableResultSet mHFResultSet;
	private static HashtableResultSet mReportEmails;

	//constructurul fara parametrii
	public ProjectInformation() {
		// Leaves the name and description null and stores -1 for every date and the size. GetClass
		// relies on this constructor.
		this(-1, null, null, -1, -1, -1, -1, null);
	}

	//constructorul cu un singur argument
	public ProjectInformation(String xProjectName) {
		// The description is empty rather than null here. Dates, size and id stay at -1.
		this(-1, xProjectName, "", -1, -1, -1, -1, null);
	}

	//constructorul cu 3 argumente
	public ProjectInformation(String xProjectName, int xCreationDate, long xSize) {
		this(-1, xProjectName, "", xCreationDate, -1, -1, xSize, null);
	}

	public ProjectInformation(String name, ProjectInformation pinfo) {
		// Copies id, description, dates and size from pinfo. The category and the loaded vectors
		// are not carried over. With a null pinfo, -1 and an empty description are used.
		this(pinfo != null ? pinfo.GetProjectId() : -1, // id
		     name, // name
		     pinfo != null ? pinfo.GetProjectDescription() : "", // description
		     pinfo != null ? pinfo.GetCreationDate().GetJulianDay() : -1, // creation date
		     pinfo != null ? pinfo.GetLastBackupDate().GetJulianDay() : -1, // last backup date
		     pinfo != null ? pinfo.GetLastUpdateDate().GetJulianDay() : -1, // last update date
		     pinfo != null ? pinfo.GetSize().longValue() : -1L, // size
		     null);
	}

	public ProjectInformation(int xProjectId, String xProjectName, String xProjectDescription, int xProjectCreationDate, int xProjectLastBackupDate, int xProjectLastUpdateDate, long xProjectSize) {
		this(xProjectId, xProjectName, xProjectDescription, xProjectCreationDate, xProjectLastBackupDate, xProjectLastUpdateDate, xProjectSize, null);
	}

	//constructorul cu parametrii
	public ProjectInformation(int xProjectId, String xProjectName, String xProjectDescription, int xProjectCreationDate, int xProjectLastBackupDate, int xProjectLastUpdateDate, long xProjectSize, ProjectCategory xProjectCategory) {

		//se initializeaza valoarea id-ului proiectului
		mId = xProjectId;

		//se initializeaza harta cu datele generale despre baza de date + se completeaza cu datele primite ca parametrii
		mGeneralInformation = new HashMap();
		// The map must exist before this call, because SetProjectName writes into it.
		SetProjectName(xProjectName);
		mGeneralInformation.put(kDescription, xProjectDescription);
		// Dates are always stored as JulianDay objects, even -1 ones. Their keys are therefore
		// present, never absent.
		mGeneralInformation.put(kCreationDate, new JulianDay(xProjectCreationDate));
		mGeneralInformation.put(kLastBackupDate, new JulianDay(xProjectLastBackupDate));
		mGeneralInformation.put(kLastUpdatedDate, new JulianDay(xProjectLastUpdateDate));
		// GetSize casts this entry to Long.
		mGeneralInformation.put(kSize, TimeConverter.toLong(xProjectSize));
		mProjectCategory = xProjectCategory;
	}

	//returneaza true daca proiectul are id, informatii generale si macar un vector incarcat
	public boolean HasAllInformation() {
		// A project counts as complete only with an id, the general map, and at least one of the
		// five collections loaded.
		if (mId == -1 || mGeneralInformation == null) {
			return false;
		}
		if (mSchedulers == null && mReportTemplates == null && mPreferences == null && mBackups == null && mLoggerEvents == null) {
			return false;
		}
		return true;
	}

	/**
	 * Input, trigger, export and notes data are never held here, so these checks always report
	 * false.
	 */
	public boolean IsInputLoaded() {
		return false;
	}

	/**
	 * Returneaza true sau false in functie de valoarea variabilei mSchedulers.
	 */
	public boolean IsSchedulerLoded() {
		return mSchedulers != null;
	}

	/**
	 * Returneaza true sau false in functie de valoarea variabilei mReportTemplates.
	 */
	public boolean IsReportLoaded() {
		return mReportTemplates != null;
	}

	public boolean IsTriggerLoaded() {
		return false;
	}

	public boolean IsExportLoaded() {
		return false;
	}

	public boolean IsNotesLoaded() {
		return false;
	}

	public boolean IsLogLoaded() {
		return this.mLoggerEvents != null;
	}

	public void SetBacukps(ArrayList xBackups) {
		mBackups = xBackups;
	}

	public ArrayList GetBackups() {
		return mBackups;
	}

	//seteaza categoria in care se gaseste baza de date
	public void SetProjectCategory(ProjectCategory xProjectCategory) {
		mProjectCategory = xProjectCategory;
	}

	//returneaza categoria in care se gaseste baza de date
	public ProjectCategory GetProjectCategory() {
		return mProjectCategory;
	}

	//seteaza id-ul bazei de date primit ca parametru
	public void SetProjectId(int xProjectId) {
		mId = xProjectId;
	}

	//returneaza id-ul bazei de date
	public int GetProjectId() {
		return mId;
	}

	//seteaza numele bazei de date
	public void SetProjectName(String xProjectName) {
		mGeneralInformation.put(kName, xProjectName);
	}

	//returneaza numele bazei de date
	public String GetProjectName() {
		return (String) mGeneralInformation.get(kName);
	}

	//setteaza descrierea bazei de date
	public void SetProjectDescription(String xDescription) {
		mGeneralInformation.put(kDescription, xDescription);
	}

	//returneaza descrierea bazei de date
	public String GetProjectDescription() {
		return (String) mGeneralInformation.get(kDescription);
	}

	//returneaza intreaga harta generala cu informatii despre baza de date
	public HashMap GetGeneralInformation() {
		return mGeneralInformation;
	}

	//setteaza harta cu informatii despre baza de date
	public void SetGeneralInformation(HashMap xGeneralInformation) {
		mGeneralInformation = xGeneralInformation;
	}

	//returneaza vectorul cu template-urile pentru rapoarte
	public ArrayList GetReportTemplates() {
		return mReportTemplates;
	}

	//seteaza vectorul cu template-urile pentru rapoarte
	public void SetReportTemplates(ArrayList xReportTemplates) {
		mReportTemplates = xReportTemplates;
	}

	//returneaza vectorul cu planificarile
	public ArrayList GetSchedulers() {
		return mSchedulers;
	}

	//seteaza vectorul cu planificarile
	public void SetSchedulers(ArrayList xSchedulers) {
		mSchedulers = xSchedulers;
	}

	//permite setarea preferintelor bazei de date
	public void SetPreferences(HashtableResultSet xPreferences) {
		this.mPreferences = xPreferences;
	}

	//permite returnarea preferintelor bazei de date
	public HashtableResultSet GetPreferences() {
		return mPreferences;
	}

	//returneaza informatia generala sepcificata de parametrul primit
	public String GetInformation(String xKey) {
		if (mGeneralInformation == null) {
			return null;
		}
		// Only the name and description entries are Strings. Passing kCreationDate,
		// kLastUpdatedDate, kLastBackupDate or kSize throws ClassCastException.
		return (String) mGeneralInformation.get(xKey);
	}

	//set the updated state of object
	public void SetUpdated(boolean updated) {
		mDataIsUpdated = updated;
	}

	//false if the object do not need update
	public boolean IsUpdated() {
		return mDataIsUpdated;
	}

	//seteaza valoarea atributului mDBVersionChanged
	public void SetDBVersionChanged(boolean xState) {
		mDBVersionChanged = xState;
	}

	//testeaza daca versiunea bazei de date s-a modificat
	public boolean HasDBVersionChanged() {
		return mDBVersionChanged;
	}

	public boolean IsReset() {
		// Checks only the fields Reset clears. Backups, logger events and the category do not
		// affect the result.
		return mGeneralInformation == null && mSchedulers == null && mReportTemplates == null && mPreferences == null && mId == -1;
	}

	//permite stergerea vectorilor unui obiect (vectorii vor fi referinte
	//spre null) + id-ul proiectului
	public void Reset() {
		// After this, GetInformation returns null, but the name, date and size accessors throw
		// NullPointerException until SetGeneralInformation supplies a new map. Backups, logger
		// events and the category are kept.
		mGeneralInformation = null;
		mSchedulers = null;
		mReportTemplates = null;
		mPreferences = null;
		mId = -1;
	}

	static private Class mInstanceClass;

	// returns the instance Class
	public static Class GetClass() {
		// Built from a no-argument instance on the first call and cached in the static field
		// afterwards.
		if (mInstanceClass == null) {
			mInstanceClass = (new ProjectInformation()).getClass();
		}
		return mInstanceClass;
	}

	// set the project creation date
	public void SetCreationDate(JulianDay day) {
		// A null date is ignored and the previous value is kept. The same applies to the other
		// date setters and SetSize.
		if (day != null) {
			GetGeneralInformation().put(kCreationDate, day);
		}
	}

	// get the project creation date
	public JulianDay GetCreationDate() {
		return (JulianDay) GetGeneralInformation().get(kCreationDate);
	}

	// set the project last backup date
	public void SetLastBackupDate(JulianDay day) {
		if (day != null) {
			GetGeneralInformation().put(kLastBackupDate, day);
		}
	}

	// get the project last backup date
	public JulianDay GetLastBackupDate() {
		return (JulianDay) GetGeneralInformation().get(kLastBackupDate);
	}

	// set the project last update date
	public void SetLastUpdateDate(JulianDay day) {
		if (day != null) {
			GetGeneralInformation().put(kLastUpdatedDate, day);
		}
	}

	// get the project last update date
	public JulianDay GetLastUpdateDate() {
		return (JulianDay) GetGeneralInformation().get(kLastUpdatedDate);
	}

	// set the project size
	public void SetSize(Long size) {
		if (size != null) {
			GetGeneralInformation().put(kSize, size);
		}
	}

	// get the project size
	public Long GetSize() {
		return (Long) GetGeneralInformation().get(kSize);
	}

	public String toString() {
		return mId + " " + this.GetProjectName();
	}

	public boolean equals(Object pi) {
		if (null == pi) {
			return false;
		}
		if (!(pi instanceof ProjectInformation)) {
			return false;
		}

		ProjectInformation second = (ProjectInformation) pi;
		// Equality needs both the same id and the same name. hashCode uses the name alone, which
		// stays consistent because equal objects share a name.
		String name = this.GetInformation(kName);
		String secondName = second.GetInformation(kName);
		return mId == second.GetProjectId() && (name == null ? secondName == null : name.equals(secondName));
	}

	public int hashCode() {
		String name = this.GetProjectName();
		// A project without a name hashes to 0.
		if (null == name) {
			return 0;
		}
		return name.hashCode();
	}

	public ArrayList GetLoggerEvents() {
		return mLoggerEvents;
	}

	public void SetLoggerEvents(ArrayList events) {
		mLoggerEvents = events;
	}

	public static final int kBasicInfo = 0;
	public static final int kInputsInfo = 1;
	public static final int kReportsInfo = 2;
	public static final int kTriggersInfo = 3;
	public static final int kExportsInfo = 4;
	public static final int kBackupsInfo = 5;
	public static final int kNotesInfo = 6;
	public static final int kLogEventsInfo = 7;
	public static final int kSchedulerInfo = 8;

	/**
	 * @return Returns the mAddressBook.
	 */
	public static AddressBookStore GetAddressBook() {
		return mAddressBook;
	}

	/**
	 * @param addressBook The mAddressBook to set.
	 */
	public static void SetAddressBook(AddressBookStore addressBook) {
		mAddressBook = addressBook;
	}

	/**
	 * @return Returns the mFTPBook.
	 */
	public static FtpProfileStore GetFTPBook() {
		return mFTPBook;
	}

	/**
	 * @param addressBook The mFTPBook to set.
	 */
	public static void SetFTPBook(FtpProfileStore addressBook) {
		mFTPBook = addressBook;
	}

	/**
	 * @return Returns the mReportsHFResultSet.
	 */
	public HashtableResultSet GetReportsHFResultSet() {
		return mReportsHFResultSet;
	}

	/**
	 * @param reportsHFResultSet The mReportsHFResultSet to set.
	 */
	public void SetReportsHFResultSet(HashtableResultSet reportsHFResultSet) {
		mReportsHFResultSet = reportsHFResultSet;
	}

	/**
	 * @return Returns the mHFResultSet.
	 */
	public static DoubleHashtableResultSet GetHFResultSet() {
		return mHFResultSet;
	}

	/**
	 * @param resultSet The mHFResultSet to set.
	 */
	public static void SetHFResultSet(DoubleHashtableResultSet resultSet) {
		mHFResultSet = resultSet;
	}

	/**
	 * @return Returns the mReportEmails.
	 */
	public static HashtableResultSet GetReportEmails() {
		return mReportEmails;
	}

	/**
	 * @param reportEmails The mReportEmails to set.
	 */
	public static void SetReportEmails(HashtableResultSet reportEmails) {
		mReportEmails = reportEmails;
	}

	/**
	 * @return Returns the mReportsFTPResultSet.
	 */
	public static ReportFTPResultSet GetReportsFTPResultSet() {
		return mReportsFTPResultSet;
	}

	/**
	 * @param reportsFTPResultSet The mReportsFTPResultSet to set.
	 */
	public static void SetReportsFTPResultSet(ReportFTPResultSet reportsFTPResultSet) {
		mReportsFTPResultSet = reportsFTPResultSet;
	}
}
