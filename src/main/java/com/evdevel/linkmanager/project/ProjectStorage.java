/*
 * Keeps one project's stored data and serves it to the rest of the program: target domains and
 * URLs, referrer domains and URLs, contacts and their emails, categories, link groups, keywords,
 * notes, schedules, update templates and the per-date update flags. It is a singleton built on the
 * project preferences database. Reads run as DatabaseReader objects through the project's
 * executeReader or the static execute, and writes run as DatabaseWriter objects through
 * executeWriter. The running reader or writer is passed on as the "logger" argument, so helper
 * methods query through the same object. Many result sets are kept as fields and serve as caches:
 * refresh methods reload them when they are out of sync or a cleanup is asked for, and write
 * methods mark them out of sync or empty them and then notify the project with a
 * DatabaseChangedEvent. Inner readers and writers are created lazily and reused, so each call sets
 * their input, runs them once and then reads their result.
 */
package com.evdevel.linkmanager.project;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.data.DataRangeFilter;
import com.evdevel.db.CachedDatabaseBase;
import com.evdevel.db.DatabaseOperation;
import com.evdevel.db.LocalDatabase;
import com.evdevel.db.ServerDatabase;
import com.evdevel.db.schema.DbSchemaUpgradeTool;
import com.evdevel.event.DataListener;
import com.evdevel.event.DatabaseChangedEvent;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.Edition;
import com.evdevel.linkmanager.ProjectRegistry;
import com.evdevel.linkmanager.SearchEngineRegistry2;
import com.evdevel.linkmanager.datagatherer.GatherItem;
import com.evdevel.linkmanager.db.BrokenLinksResultset;
import com.evdevel.linkmanager.emailtemplates.EmailSettings;
import com.evdevel.linkmanager.db.CategoryInfo;
import com.evdevel.linkmanager.db.DateNote;
import com.evdevel.linkmanager.db.EmailContact;
import com.evdevel.linkmanager.db.EmailContactResultSet;
import com.evdevel.linkmanager.db.IDPkSkObjectResultSet;
import com.evdevel.linkmanager.db.IDResultSet;
import com.evdevel.linkmanager.db.Keyword;
import com.evdevel.linkmanager.db.LinkCategory;
import com.evdevel.linkmanager.db.LinkCategoryItem;
import com.evdevel.linkmanager.db.LinkCategoryItemResultSet;
import com.evdevel.linkmanager.db.LinkCategoryResultSet;
import com.evdevel.linkmanager.db.LinkGroup;
import com.evdevel.linkmanager.db.LinkRecord;
import com.evdevel.linkmanager.db.LinkStatus;
import com.evdevel.linkmanager.db.LinksCountEvolutionResultSet;
import com.evdevel.linkmanager.db.RankInfo;
import com.evdevel.linkmanager.db.ReciprocalStatus;
import com.evdevel.linkmanager.db.ReciprocalStatusResultSet;
import com.evdevel.linkmanager.db.ReferrerCategory;
import com.evdevel.linkmanager.db.ReferrerCategoryResultset;
import com.evdevel.linkmanager.db.ReferrerDomain;
import com.evdevel.linkmanager.db.ReferrerDomainCategoriesResultSet;
import com.evdevel.linkmanager.db.ReferrerDomainsResultSet;
import com.evdevel.linkmanager.db.ReferrerRecord;
import com.evdevel.linkmanager.db.ReferrerResultSet;
import com.evdevel.linkmanager.db.ReferrerURLInfo;
import com.evdevel.linkmanager.db.SqlStatements;
import com.evdevel.linkmanager.db.TargetDomain;
import com.evdevel.linkmanager.db.TargetDomainResultSet;
import com.evdevel.linkmanager.db.TargetURLPath;
import com.evdevel.linkmanager.db.TargetURLResultSet;
import com.evdevel.linkmanager.db.TriggerTemplateData;
import com.evdevel.linkmanager.db.TriggerTemplateResultSet;
import com.evdevel.linkmanager.db.Triple;
import com.evdevel.linkmanager.event.ChangeFlags;
import com.evdevel.linkmanager.event.DatabaseChangeInfo;
import com.evdevel.linkmanager.prefs.UpdatePreferences;
import com.evdevel.linkmanager.project.schedule.ScheduleBase;
import com.evdevel.linkmanager.project.attributes.TemplateSettings;
import com.evdevel.linkmanager.ui.ManuallyAddedReferrerURLInfo;
import com.evdevel.linkmanager.ui.actions.ActionTemplate;
import com.evdevel.linkmanager.ui.wizard.sekeyword.GatheredProspectURL;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.DatabaseReader;
import com.evdevel.project.DatabaseWriter;
import com.evdevel.project.ProjectPreferences;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.resultset.ResultSet;
import com.evdevel.util.ConnectionState;
import com.evdevel.util.DomainParser;
import com.evdevel.util.IntHashSet;
import com.evdevel.util.IntHashTable;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.PasswordCipher;
import com.evdevel.util.WebUtils;

import java.awt.Color;
import java.io.File;
import java.net.MalformedURLException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;

/**
 * Gets its key/value preference calls (getInt, setBoolean, getString, storePreference) and its
 * database access (getDatabase, executeWriter) from ProjectPreferences. The inherited static
 * fields instance and projectPath hold the single storage object and the folder it was opened for.
 */
public class ProjectStorage extends ProjectPreferences {

	/** The value of a key in a set of preferences (see ProjectSettings2.getValue). */
	public static String getPreferenceValue(String key, HashtableResultSet prefs) {
		return com.evdevel.project.ProjectSettings2.getValue(key, prefs);
	}
	/**
	 * Holds the rows of selectSchedulerTemplates, filled by SchedulerTemplateReader.
	 * saveSchedulerTemplate checks whether a template id is a key here: if it is, the mapped value
	 * is reused as the option id, and if not, a new scheduler row is inserted.
	 */
	private HashtableResultSet /*<String, List<String>>=[TemplateID, TemplateName, Value]*/ schedulerTemplates = new HashtableResultSet(
			new int[] { 0, -1, 1 });
	/**
	 * Holds the options of the template last loaded by SchedulerTemplateReader, looked up by
	 * option name such as "hour" or "minute" with GetValue(name, null).
	 */
	private HashtableResultSet /*<String, List<String>>=[TemplateID, OptionName, Value]*/ schedulerOptions = new HashtableResultSet(
			new int[] { 0, -1, 1 }, false, true);
	/**
	 * Cached result sets that are reloaded by the refresh methods below, marked out of sync by the
	 * writers, and emptied together by clearCaches.
	 */
	private ReferrerCategoryResultset referrerCategories = new ReferrerCategoryResultset();
	private ReferrerDomainCategoriesResultSet referrerDomainCategories = new ReferrerDomainCategoriesResultSet();
	private TriggerTemplateResultSet triggerTemplates = new TriggerTemplateResultSet();
	/**
	 * Set by SchedulerTemplateReader to the id of the template it last looked up, and set to null
	 * when no stored template has that name.
	 */
	private String schedulerTemplateId;
	/**
	 * Filled by refreshDomainAliases. After loading, it also holds reverse entries, so each alias
	 * maps to its domain and to the domain's other aliases.
	 */
	private HashtableResultSet domainAliases = new HashtableResultSet(new int[] { 0, -1, 1 });
	/**
	 * Contacts keyed by category id, contact id and domain id. ContactSaver and ContactEmailSaver
	 * add each newly inserted contact here, so the cache knows the contact before the next
	 * refresh.
	 */
	private IDResultSet contactInfo = new IDResultSet(0, 1, 2);
	/**
	 * Contact statuses. refreshContactStatuses adds the undecided entry under key "-2" after each
	 * load.
	 */
	private HashtableResultSet contactStatuses = new HashtableResultSet(new int[] { 0, 1, 2 },
			false, false);
	private ReciprocalStatusResultSet reciprocalStatuses = new ReciprocalStatusResultSet();
	private LinkCategoryItemResultSet linkCategoryItems = new LinkCategoryItemResultSet();
	private LinkCategoryResultSet linkCategories = new LinkCategoryResultSet();
	private static final int MODE_SIMPLE = 0;
	private static final int MODE_FULL = 2;
	/**
	 * One change-info object flagged kReferrersChanged. It is shared by every ReferrerUrlAdder,
	 * ReferrerUrlSaver and ReferrerUrlStatusUpdater, so all referrer events they fire carry this
	 * same instance.
	 */
	private static DatabaseChangeInfo projectEvent = new DatabaseChangeInfo(
			DatabaseChangeInfo.kReferrersChanged);
	private TargetColorReader targetColorReader;
	/**
	 * Shared status values for ReciprocalReader. Code 1 marks a pair found by the out-links query,
	 * code 2 a pair found in the links count evolution, and code 3 a pair found by both. All three
	 * use JulianDay(-1), and each is stored by reference in many map entries.
	 */
	private static final ReciprocalStatus reciprocalStatusOne = new ReciprocalStatus(1, new JulianDay(-1));
	private static final ReciprocalStatus reciprocalStatusTwo = new ReciprocalStatus(2, new JulianDay(-1));
	private static final ReciprocalStatus reciprocalStatusThree = new ReciprocalStatus(3,
			new JulianDay(-1));
	/**
	 * Lazily created readers and writers. Each one is configured by a setter before every run and
	 * reused afterwards. clearCaches drops several of the readers so they are built again.
	 */
	private SchedulerTemplateReader schedulerTemplateReader;
	private UpdateTemplateReader updateTemplateReader;
	private ReferrerResultSet referrerResults = new ReferrerResultSet();
	private ReferrerDomainsResultSet referrerDomainResults = new ReferrerDomainsResultSet();
	private TargetURLResultSet targetUrlResults = new TargetURLResultSet();
	private TargetDomainResultSet targetDomainResults = new TargetDomainResultSet();
	private ReferrerUrlStatusUpdater referrerUrlStatusUpdater;
	private ReferrerUrlSaver referrerUrlSaver;
	private ReferrerUrlAdder referrerUrlAdder;
	private ContactSaver contactSaver;
	private ScheduleSaver scheduleSaver;
	private ContactEmailSaver contactEmailSaver;
	private TargetUrlSaver targetUrlSaver;
	private HashtableResultSet domainCreationDates = new HashtableResultSet(new int[] { 0,
			-1, 1 });
	private static final String GATHER_INDEXED_PAGES_KEY = "GatherIndexedPages";
	private static final boolean DEFAULT_GATHER_INDEXED_PAGES = true;
	private TargetIdReader targetIdReader;
	private TargetUrlReader targetUrlReader;
	private ReferrerDomainNamesReader referrerDomainNamesReader;
	private ReferrerUrlIdReader referrerUrlIdReader;
	private ReferrerDomainUrlIdReader referrerDomainUrlIdReader;
	private ReferrerDomainIdReader referrerDomainIdReader;
	private CachedLinksCountReader cachedLinksCountReader;
	private ReciprocalReader reciprocalReader;
	private ReferrerCategoriesReader referrerCategoriesReader;
	private SelectedInputValuesReader selectedInputValuesReader;
	/**
	 * Keyword cache. getKeywordsFrom fills it, saveKeywords replaces it and clearCaches drops it.
	 * A null value makes the next read query the database again.
	 */
	private Vector keywords;
	/**
	 * True when updatedUrlIds must be read again from the updated-URLs table before use.
	 * loadPartialUpdatedUrls clears it after its reader runs.
	 */
	private boolean partialUpdatesPending = true;
	/**
	 * The value -1 means the date is not yet read. The first use reads the "LastFullUpdateDate"
	 * preference, and a missing preference gives 0.
	 */
	private int lastFullUpdateDate = -1;
	/**
	 * Ids recorded by addPendingUrl since the last reset. flushUpdatedUrls writes them to the
	 * table together with updatedUrlIds.
	 */
	private HashSet pendingUpdatedUrls;
	/**
	 * In-memory copy of the updated-URLs table. It is null after resetUpdatedUrlCache, and
	 * getUpdatedUrlIds creates it again.
	 */
	private HashSet updatedUrlIds;
	/**
	 * Cache of the project's search engine ids. The value null means not loaded. It is cleared by
	 * resetState and replaced by setSearchEngineIds.
	 */
	private Vector searchEngineIds;
	private static final String LAST_FULL_UPDATE_DATE_KEY = "LastFullUpdateDate";

	/**
	 * Opens the project in the given folder, creating it when needed. Through getOrCreate, an
	 * instance already open for that folder is returned as it is.
	 */
	public static ProjectStorage open(String projectPath, AbstractProject project)
			throws ConfigurationException {
		return ProjectStorage.getOrCreate(projectPath,
				true,
				project);
	}

	/**
	 * Returns the singleton. When none exists, one is made with the no-argument constructor, which
	 * is given no project folder.
	 */
	public static ProjectStorage getInstance() {
		if (ProjectStorage.instance == null) {
			ProjectStorage.instance = new ProjectStorage();
		}
		return (ProjectStorage) ProjectStorage.instance;
	}

	/**
	 * There are three cases. With no instance, one is built for the folder. With an instance for
	 * another folder (compareTo not 0), or one whose database is closed, that same object is
	 * reopened with the new arguments. Otherwise the existing object is returned, and create and
	 * projectListener have no effect. For example, asking twice for the same open folder returns
	 * the same object without touching its database.
	 */
	public static ProjectStorage getOrCreate(final String projectFolder,
			final boolean create, final AbstractProject projectListener)
			throws ConfigurationException {
		if (ProjectStorage.instance == null) {
			ProjectStorage.instance = new ProjectStorage(projectFolder, create,
					projectListener);
		} else if (ProjectStorage.projectPath.compareTo(projectFolder) != 0
				|| ((ProjectStorage) ProjectStorage.instance).getDatabase()
						.isClosed()) {
			((ProjectStorage) ProjectStorage.instance).reopen(projectFolder,
					create, projectListener);
		}
		return (ProjectStorage) ProjectStorage.instance;
	}

	ProjectStorage() {
	}

	/** The project that opened this storage, or null. */
	@Override
	public Project getProject() {
		return (Project) this.project;
	}

	/**
	 * Opens the preferences database of every registered project in turn, in server or local mode.
	 * It collects into one set the distinct integer values in the first column of the update-dates
	 * query, then returns how far the set's size exceeds Edition.TRIAL_DAYS, never less than 0.
	 * For example, 40 distinct values and a TRIAL_DAYS of 30 give 10. The method is static and
	 * synchronized, so concurrent calls are serialized on the class. At the end it rebuilds the
	 * singleton for the project that was current.
	 */
	public static synchronized int countExcessProjects() {
		DatabaseOperation storage = null;
		ProjectRegistry registry = null;
		ArrayList projectNames;
		try {
			// If the registry cannot be opened or listed, the result is 0, and a registry that was
			// already obtained is closed first.
			registry = ProjectRegistry.getOrReopenInstance(Application.GetApplicationFolder()
					+ File.separator + "data",
					null, true);
			projectNames = registry.getProjectNames();
		} catch (ConfigurationException e) {
			if (registry != null) {
				registry.close();
			}
			return 0;
		}
		// The current folder is remembered here so that the singleton can be recreated for it
		// after the loop.
		String currentProjectPath = ProjectStorage.projectPath;
		// One set across all projects: a value found in several projects counts once toward the
		// total.
		final HashSet checkedDomains = new HashSet();
		for (int index = 0; ((projectNames != null) && (index < projectNames
				.size())); index++) {
			String projectName = (String) projectNames.get(index);
			// Server mode opens the project database by name. Local mode passes the project name,
			// the file name project.db and the application data folder.
			storage = isServerMode() ? ServerDatabase
					.open(projectName, true) : LocalDatabase
							.open(projectName,
									"project.db",
									Application
											.GetApplicationFolder()
											+ File.separator
											+ "data"
											+ File.separator);
			// A database that cannot be initialized is logged and skipped. Its values then do not
			// count.
			if (!storage.isInitialized()) {
				try {
					storage.initialize(false);
				} catch (ConfigurationException e) {
					AbstractApplication.log(Level.INFO,
							"Unable to initialize project preferences database to read update dates for project '"
									+ projectName + "': ",
							e);
					continue;
				}
			}
			AbstractProject.execute(storage, new DatabaseReader() {
				@Override
				public void read() throws SQLite.Exception {
					ResultSet dateRs = new ResultSet();
					query(SqlStatements.selectUpdateDates(),
							dateRs);
					for (int row = 0; row < dateRs.GetRowCount(); row++) {
						String[] rowData = (String[]) dateRs.GetRows()
								.elementAt(row);
						// Rows whose first column is not an integer are ignored, without logging.
						try {
							Integer day = Integer.valueOf(rowData[0]);

							checkedDomains.add(day);
						} catch (NumberFormatException e) {
						}
					}
				}

				@Override
				public String getReaderName() {
					return "UpdateDatesReader";
				}
			});
			// The database is closed before its upgrade tool, if any, is told to finish.
			storage
					.close();
			DbSchemaUpgradeTool upgrader = storage
					.getUpgradeTool();
			if (upgrader != null) {
				upgrader.finish();
			}
			// Stops reading further projects once the excess is over 45. The count returned is
			// then the excess reached so far, at least 46.
			if (checkedDomains
					.size() - Edition.TRIAL_DAYS > 45) {
				break;
			}
		}
		if (registry != null) {
			registry.close();
		}
		// Recreates the singleton for the remembered folder, with create false and no listener. If
		// that fails, the failure is only logged and instance keeps its old value.
		if (currentProjectPath != null) {
			try {
				instance = new ProjectStorage(currentProjectPath, false,
						null);
			} catch (ConfigurationException e) {
				AbstractApplication.log(Level.INFO,
						"Unable to initialize project preferences database for project '"
								+ currentProjectPath + "'",
						e);
			}
		}
		// Clamps the result at zero. For example, 25 values against a TRIAL_DAYS of 30 give -5,
		// which is returned as 0.
		int excessProjects = checkedDomains.size() - Edition.TRIAL_DAYS;
		return excessProjects >= 0 ? excessProjects : 0;
	}

	/**
	 * Only the factory methods above call this constructor, so each folder is opened through the
	 * singleton.
	 */
	private ProjectStorage(String projectFolder, boolean create,
			AbstractProject projectListener) throws ConfigurationException {
		super(projectFolder, create, projectListener);
	}

	/**
	 * Forgets the cached full-update date (it is read again on next use) and the updated-URL
	 * state. That reset also deletes the stored updated-URLs rows through clearUpdatedUrls. It
	 * then forgets the search engine ids and empties the target caches.
	 */
	@Override
	public void resetState() throws ConfigurationException {
		this.lastFullUpdateDate = -1;
		resetUpdatedUrlCache();
		this.searchEngineIds = null;
		clearTargetUrls();
	}

	public boolean getPreferenceBoolean(String key, boolean defaultValue) { return getBoolean(key, defaultValue); }
	public void setPreferenceBoolean(String key, boolean value) { setBoolean(key, value); }

	/**
	 * The key is trimmed first, so " a " and "a" name the same preference. A null or blank key
	 * throws IllegalArgumentException. The value must not be null, since it is compared with
	 * value.equals. A value equal to the stored one is not written again.
	 */
	@Override
	public synchronized void setPreference(String key, String value) {
		if (key == null) {
			throw new IllegalArgumentException("key can't be null or empty");
		}
		key = key.trim();
		if (key.length() == 0) {
			throw new IllegalArgumentException("key can't be null or empty");
		}
		String oldvalue = getPreference(key);
		if (value.equals(oldvalue)) {
			return;
		}
		storePreference(key, value);
	}

	/**
	 * Clearing the singleton makes the next getOrCreate or getInstance build a new object instead
	 * of returning this closed one.
	 */
	@Override
	public synchronized void close() {
		super.close();
		ProjectStorage.instance = null;
	}

	/**
	 * Stores a schedule's ten options under the template of the same name. The template row must
	 * already exist, otherwise the writer returns with success false. The options are written
	 * inside one transaction: either a new scheduler row is inserted, or the old options of the
	 * cached scheduler row are deleted. Each option is then inserted as a string, for example
	 * "enabled" as "true". The result is true only after the commit.
	 */
	public boolean saveSchedulerTemplate(final ScheduleBase schedule) {
		if (schedule == null) {
			return false;
		}
		DatabaseWriter r = new DatabaseWriter() {
			@Override
			public void write() throws SQLite.Exception {
				// Reset first, so that every early return reports failure.
				this.success = false;
				String id = ProjectStorage.this.getTemplateId(schedule
						.getName(),
						this);
				if (id == null) {
					return;
				}
				try {
					execute("begin; ");
					String optionID = null;
					String sql;
					// Whether a new scheduler row is inserted depends on what
					// SchedulerTemplateReader last loaded into schedulerTemplates, not on a fresh
					// query.
					if (!ProjectStorage.this.schedulerTemplates.ContainsPrimaryKey(id)) {
						sql = SqlStatements.insertSchedulerTemplate(id);
						execute(sql);
						// A new scheduler row's generated id becomes the option id that all ten
						// option rows refer to.
						optionID = String.valueOf(getLastInsertId());
					} else {
						optionID = (String) ProjectStorage.this.schedulerTemplates.GetValue(id);
						sql = SqlStatements.deleteSchedulerOptions(optionID);
						execute(sql);
					}
					sql = SqlStatements.insertSchedulerOption(optionID, "hour",
							String.valueOf(schedule.getHour()));
					execute(sql);
					sql = SqlStatements.insertSchedulerOption(optionID, "minute",
							String.valueOf(schedule.getMinute()));
					execute(sql);
					sql = SqlStatements.insertSchedulerOption(optionID, "dayxofmonth",
							String.valueOf(schedule.getDayOfMonth()));
					execute(sql);
					sql = SqlStatements.insertSchedulerOption(optionID, "everyxdays",
							String.valueOf(schedule.getEveryXDays()));
					execute(sql);
					sql = SqlStatements.insertSchedulerOption(optionID, "enabled",
							String.valueOf(schedule.isEnabled()));
					execute(sql);
					sql = SqlStatements.insertSchedulerOption(optionID, "schedulerchoice",
							String.valueOf(schedule.getSchedulerChoice()));
					execute(sql);
					sql = SqlStatements.insertSchedulerOption(optionID, "startdate",
							String.valueOf(schedule.getStartDate()));
					execute(sql);
					sql = SqlStatements.insertSchedulerOption(optionID, "daysofweek",
							String.valueOf(schedule.getDaysOfWeek()));
					execute(sql);
					sql = SqlStatements.insertSchedulerOption(optionID, "monthsofyear",
							String.valueOf(schedule.getMonthsOfYear()));
					execute(sql);
					sql = SqlStatements.insertSchedulerOption(optionID, "dailyoption",
							String.valueOf(schedule.getDailyOption()));
					execute(sql);
					execute("commit; ");
				} catch (SQLite.Exception e) {
					AbstractApplication.log(Level.INFO,
							"Cannot save scheduler template: "
									+ e.getMessage());
					// Any failed statement rolls back the whole set of option rows, and the method
					// returns false.
					execute("rollback; ");
					return;
				}
				this.success = true;
			}
		};
		executeWriter(r);
		return r.isSuccessful();
	}

	/**
	 * Stores an update template by name. A new name gets an inserted row, and an existing name
	 * gets its row updated. That step runs on its own, before the transaction that replaces the
	 * template's search-engine rows and import-file rows. The result is true only after that
	 * transaction commits.
	 */
	public boolean saveUpdateTemplate(final TemplateSettings settings) {
		if (settings == null) {
			return false;
		}
		DatabaseWriter r = new DatabaseWriter() {
			@Override
			public void write() throws SQLite.Exception {
				this.success = false;
				String sql = null;
				String templateID = ProjectStorage.this.getTemplateId(settings
						.getName(), this);
				if (templateID == null) {
					try {
						sql = SqlStatements.insertUpdateTemplate(settings);
						execute(sql);
						templateID = String.valueOf(getLastInsertId());
						if (templateID == null){
							throw new SQLite.Exception("record could not be inserted in template table");
						}
					} catch (SQLite.Exception e) {
						AbstractApplication
								.log(
										Level.INFO,
										"ProjectStorage:Store in template table - "
												+ e.getMessage(),
										e);
						return;
					}
				} else {
					try {
						sql = SqlStatements.updateUpdateTemplate(settings,
								templateID);

						execute(sql);
					} catch (SQLite.Exception e) {
						AbstractApplication.log(Level.INFO,
								"Could not change update template", e);
						return;
					}
				}
				// Engine and file rows are deleted and written again in full, so the stored lists
				// end up exactly as given.
				try {
					execute("begin transaction;");
					sql = SqlStatements.deleteTemplateSearchEngines(templateID);
					execute(sql);
					Vector ses = settings
							.getItemList();
					SearchEngineRegistry2 samgr = Application.GetSearchEngineManager();
					// When the template's list holds every project search engine name, no engine
					// rows are written at all. Only a strict subset is stored row by row.
					if (!ses.containsAll((ProjectStorage.this.getProject())
					.getSearchEngineNames())) {
						for(int i = 0; i < ses.size(); i++){
							// Each engine is stored as the decimal hash code of the name that the
							// registry returns for it.
							sql = SqlStatements.insertTemplateSearchEngine(
									templateID,
									Integer.toString(samgr.getByName(
									(String)ses.elementAt(i)).GetName().hashCode()));
							execute(sql);
						}
					}
					sql = SqlStatements.deleteTemplateImportFiles(templateID);
					execute(sql);
					Vector files = settings
							.getEntries();

					for(int i = 0; i < files.size(); i ++){
						String file = (String)files.elementAt(i);
						sql = SqlStatements.insertTemplateImportFile(templateID, file);
						execute(sql);
					}
					execute("commit; ");
				} catch (SQLite.Exception e) {
					AbstractApplication.log(Level.INFO,
							"ProjectStorage:Store the template- "
									+ e.getMessage(),
							e);
					return;
				}

				this.success = true;
			}
		};
		executeWriter(r);
		return r.isSuccessful();
	}

	/**
	 * The one shared reader is given the schedule, run, and then asked for its done flag, so these
	 * three steps belong together for each call. A null schedule returns false without reading.
	 */
	public boolean loadSchedulerTemplate(ScheduleBase schedule) {
		if (schedule == null) {
			return false;
		}
		if (this.schedulerTemplateReader == null) {
			this.schedulerTemplateReader = new SchedulerTemplateReader();
		}
		this.schedulerTemplateReader.setSchedule(schedule);

		getProject().executeReader(this.schedulerTemplateReader);
		return this.schedulerTemplateReader.isDone();
	}

	/**
	 * Same pattern as loadSchedulerTemplate, using the shared UpdateTemplateReader. The result is
	 * false when the template is missing or any of its parts could not be read.
	 */
	public boolean loadUpdateTemplate(TemplateSettings settings) {
		if (settings == null) {
			return false;
		}
		if (this.updateTemplateReader == null) {
			this.updateTemplateReader = new UpdateTemplateReader();
		}
		this.updateTemplateReader.setSettings(settings);

		getProject().executeReader(this.updateTemplateReader);

		return this.updateTemplateReader.isDone();
	}

	/**
	 * Returns the first column of the first row found for the template name. The result is null
	 * when there is no row, and also when the query fails, which is logged.
	 */
	public String getTemplateId(String template,
			CachedDatabaseBase logger) {
		String id = null;
		ResultSet rs = new ResultSet();
		try {
			logger.query(SqlStatements
					.selectTemplateId(template),
					rs);
			if (rs.GetRows().size() > 0) {
				String[] row = (String[]) rs.GetRows()
						.elementAt(0);
				id = row[0];
			}

		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, "GetTemplateId failed", e);
		}
		return id;
	}

	/**
	 * Returns the cached ids when present. Otherwise a reader fills the cache through
	 * loadSearchEngineIds, and the field is returned afterwards.
	 */
	public Vector getSearchEngineIds() {
		if (this.searchEngineIds != null) {
			return this.searchEngineIds;
		}
		DatabaseReader r = new DatabaseReader() {
			@Override
			public void read() throws SQLite.Exception {
				ProjectStorage.this.loadSearchEngineIds(this);
			}

			@Override
			public String getReaderName() {
				return "SEIDsReader";
			}
		};
		getProject().executeReader(r);
		return this.searchEngineIds;
	}

	/**
	 * Reads the ids from any project database given to it. Nothing is cached, so each call queries
	 * again.
	 */
	public static Vector readSearchEngineIds(DatabaseOperation storage) {
		final Vector seIds = new Vector();

		AbstractProject
				.execute(storage, new DatabaseReader() {
					@Override
					public void read() throws SQLite.Exception {
						ProjectStorage.fillSearchEngineIds(this, seIds);
					}

					@Override
					public String getReaderName() {
						return "SEIDsReader";
					}
				});
		return seIds;
	}

	/**
	 * The cache vector is created before it is filled. If the query fails, the cache stays empty
	 * but not null, and later calls return that empty vector without querying again.
	 */
	public Vector loadSearchEngineIds(CachedDatabaseBase logger) {
		if (this.searchEngineIds != null) {
			return this.searchEngineIds;
		}
		this.searchEngineIds = new Vector();
		fillSearchEngineIds(logger,
				this.searchEngineIds);
		return this.searchEngineIds;
	}

	/**
	 * Appends the first column of each row to seIds. Null rows and null values are logged and
	 * skipped, and a failed query is logged as a warning. In every case seIds keeps whatever was
	 * appended before the failure.
	 */
	public static void fillSearchEngineIds(
			CachedDatabaseBase logger, Vector seIds) {
		try {
			ResultSet rs = new ResultSet();
			logger.query(SqlStatements
					.selectProjectSearchEngines(), rs);
			Vector rows = rs.GetRows();
			for (int i = 0; i < rows.size(); i++) {
				String[] row = (String[]) rows.elementAt(i);
				if (row == null) {
					AbstractApplication.log(Level.INFO,
							"Search Engine query returned null values");
				} else {
					String seName = row[0];
					if (seName == null) {
						AbstractApplication.log(Level.INFO,
								"Search Engine query returned null id");
					} else {
						seIds.addElement(seName);
					}
				}
			}
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.WARNING,
					Message
							.Arg(
									Application
											.GetResources(),
									"cannot.load.prj.ses"),
									e);
		}
	}

	/**
	 * Replaces the project's search engines in one transaction: every row is deleted, then one row
	 * is inserted per id. A failure before the commit step sets success false and returns, and the
	 * in-memory cache is not touched then.
	 */
	public void setSearchEngineIds(final Vector seIds) {
		executeWriter(new DatabaseWriter() {
			@Override
			public boolean isSuccessful() {
				return this.success;
			}

			@Override
			public void write() throws SQLite.Exception {

				this.success = true;

				try {
					execute("begin transaction;");
				} catch (SQLite.Exception e) {
					AbstractApplication.log(Level.INFO,
							"Cannot execute set project search engines begin transaction statement",
							e);
					this.success = false;
					return;
				}

				try {
					execute(SqlStatements
							.deleteProjectSearchEngines());
				} catch (Exception e) {
					AbstractApplication.log(Level.SEVERE,
							Message
									.Arg(
											Application
													.GetResources(),
											"error.db.cannot.reset.ses"),
							e);
					this.success = false;
					return;
				}
				try {
					for (int i = 0; i < seIds.size(); i++) {
						execute(SqlStatements
								.insertProjectSearchEngine((String) seIds.elementAt(i)));
					}
				} catch (SQLite.Exception e) {
					AbstractApplication.log(Level.SEVERE,
							Message
									.Arg(
											Application
													.GetResources(),
											"error.db.cannot.add.se"),
							e);
					this.success = false;
					return;
				}
				try {
					execute("commit; ");
				} catch (SQLite.Exception e) {
					AbstractApplication.log(Level.INFO,
							"Cannot execute set project search engines commit statement",
							e);
					this.success = false;
					return;
				} finally {
					// Runs whether the commit succeeds or fails. If the cache was never loaded, it
					// is loaded first, then its contents are replaced by seIds, so the cache
					// follows the requested list.
					if (ProjectStorage.this.searchEngineIds == null) {
						ProjectStorage.this.searchEngineIds = ProjectStorage.this
								.loadSearchEngineIds(this);
					}
					ProjectStorage.this.searchEngineIds.removeAllElements();
					ProjectStorage.this.searchEngineIds.addAll(seIds);
				}
			}
		});
	}

	/**
	 * Sets flag 1 under version 0, exactly as startStep1Update does.
	 */
	public void setLastFullUpdateDateNotVerified(final int dateToSet)
			throws SQLite.Exception {
		updateDateFlags(dateToSet, 1, 0);
	}

	/** Sends flag 1 under version 0: step 1 of the update of that date has started. */
	public void startStep1Update(final int dateToSet) throws SQLite.Exception {
		updateDateFlags(dateToSet, 1, 0);
	}

	public void setStep1Finished(final int dateToSet) throws SQLite.Exception {
		// Flag 2 under version 0 marks step 1 of that date as finished. updateDateFlagsWith adds
		// it without removing flag 1.
		updateDateFlags(dateToSet, 2, 0);
	}

	public void setStep2Started(final int dateToSet,
			final boolean bSuccessfulUpdate) throws SQLite.Exception {
		// A successful start sends 20, which is flag 4 plus flag 16. A failed one sends 4 alone,
		// so the stored flag 16 is cleared.
		updateDateFlags(dateToSet,
				bSuccessfulUpdate ? 20 : 4, 2);
	}

	public void setStep2StartedWith(final DatabaseWriter r, final int dateToSet,
			final boolean bSuccessfulUpdate) throws SQLite.Exception {
		// Same as setStep2Started, but it runs inside the caller's writer, so the change joins
		// that writer's work instead of opening a new writer.
		updateDateFlagsWith(r, dateToSet,
				bSuccessfulUpdate ? 20 : 4, 2);
	}

	public void setStep2Finished(final int dateToSet,
			final boolean bSuccessfulUpdate) throws SQLite.Exception {
		// A successful finish sends 24, which is flag 8 plus flag 16. A failed one sends 8 alone,
		// so the stored flag 16 is cleared.
		updateDateFlags(dateToSet,
				bSuccessfulUpdate ? 24 : 8, 2);
	}

	public void setStep2FinishedWith(final DatabaseWriter r, final int dateToSet,
			final boolean bSuccessfulUpdate) throws SQLite.Exception {
		// Writer-sharing form of setStep2Finished.
		updateDateFlagsWith(r, dateToSet,
				bSuccessfulUpdate ? 24 : 8, 2);
	}

	/**
	 * Wraps updateDateFlagsWith in its own writer for callers that have none.
	 */
	private void updateDateFlags(final int dateToSet, final int newFlag, final int versionToSet)
			throws SQLite.Exception {
		executeWriter(new DatabaseWriter() {
			@Override
			public void write() throws SQLite.Exception {
				ProjectStorage.this.updateDateFlagsWith(this, dateToSet,
						newFlag, versionToSet);
			}
		});
	}

	/**
	 * Merges a new flag value into the flags stored for one date. It is synchronized so that two
	 * merges for the same date do not interleave their read and write. Flags outside the version's
	 * group are kept. For example, stored 26 (2+8+16) merged with a failed step-2 start (4,
	 * version 2) gives 2+4 = 6: flag 4 is added, flag 8 is removed, and flag 16 is dropped.
	 */
	private synchronized void updateDateFlagsWith(DatabaseWriter r,
			int dateToSet, int newFlagInt, int versionToSet)
			throws SQLite.Exception {
		ResultSet rs = new ResultSet();
		r.query(
				SqlStatements.selectDateFlags(dateToSet), rs);
		// A date with no row yet gets the new flag value stored as it is, with no merging.
		if (rs.GetRowCount() == 0) {
			r.execute(SqlStatements.insertDateFlags(dateToSet,
					newFlagInt));
			return;
		}

		String[] rowResult = (String[]) rs.GetRows().get(0);
		String sOldFlagInt = rowResult[0];

		ChangeFlags oldFlags = new ChangeFlags(
				Integer.parseInt(sOldFlagInt));
		ChangeFlags newFlags = new ChangeFlags(newFlagInt);
		// Version 0 covers step 1. Flag 2 (finished) is only ever added. Flag 1 (started) is added
		// and also removes flag 2, so a restart clears an earlier "finished".
		if (versionToSet == 0) {
			if (newFlags.hasFlag(2)) {
				oldFlags.addFlag(2);
			} else if (newFlags.hasFlag(1)) {
				oldFlags.addFlag(1);
				if (oldFlags.hasFlag(2)) {
					oldFlags.removeFlag(2);
				}
			}
		} else if (versionToSet == 2) {
			// Version 2 covers step 2, with flags 8 (finished) and 4 (started) handled the same
			// way as flags 2 and 1 above.
			if (newFlags.hasFlag(8)) {
				oldFlags.addFlag(8);
			} else if (newFlags.hasFlag(4)) {
				oldFlags.addFlag(4);
				if (oldFlags.hasFlag(8)) {
					oldFlags.removeFlag(8);
				}
			}

			// Flag 16 mirrors the new value: set when the new flags have it, cleared otherwise.
			// This keeps only the outcome of the latest step-2 call.
			if (newFlags.hasFlag(16)) {
				if (!oldFlags.hasFlag(16)) {
					oldFlags.addFlag(16);
				}
			} else if (oldFlags.hasFlag(16)) {
				oldFlags.removeFlag(16);
			}
		}

		r.execute(SqlStatements.updateDateFlags(dateToSet,
				oldFlags.getFlags()));
	}

	/**
	 * Dates flagged 2, meaning step 1 is finished, read as pairs of columns.
	 */
	public static Vector readStep1Dates(
			CachedDatabaseBase logger) throws SQLite.Exception {
		return readDatePairs(
				SqlStatements
						.selectDatesWithFlag(2), logger);
	}

	/**
	 * Like readStep1Dates, with the current date passed to the statement to limit the rows.
	 */
	public static Vector readStep1DatesFrom(int currentDate,
			CachedDatabaseBase logger) throws SQLite.Exception {
		return readDatePairs(
				SqlStatements
						.selectDatesWithFlagFrom(
								2,
								currentDate),
						logger);
	}

	/**
	 * Dates flagged 8, meaning step 2 is finished.
	 */
	public static Vector readStep2Dates(
			CachedDatabaseBase logger) throws SQLite.Exception {
		return readDatePairs(
				SqlStatements
						.selectDatesWithFlag(8), logger);
	}

	/**
	 * Like readStep2Dates, limited by the current date.
	 */
	public static Vector readStep2DatesFrom(int currentDate,
			CachedDatabaseBase logger) throws SQLite.Exception {
		return readDatePairs(
				SqlStatements
						.selectDatesWithFlagFrom(
								8,
								currentDate),
						logger);
	}

	/**
	 * Each row becomes a DataRangeFilter built from its first two columns. A null statement
	 * returns null, and null or empty rows are skipped.
	 */
	private static Vector readDatePairs(String sql,
			CachedDatabaseBase logger) throws SQLite.Exception {
		if (sql == null) {
			return null;
		}
		ResultSet rs = new ResultSet();
		logger.query(
				sql, rs);
		Vector results = new Vector();
		Vector rows = rs.GetRows();
		for (int i = 0; i < rows.size(); i++) {
			String[] row = (String[]) rows.elementAt(i);
			if ((row != null) && (row.length > 0)) {
				results.add(
						new DataRangeFilter(row[0], row[1]));
			}
		}

		return results;
	}

	/**
	 * Reads the pairs for both steps from any project database given to it. Rows are converted in
	 * the same way as in readDatePairs.
	 */
	public static Vector readAllStepDates(DatabaseOperation storage) {
		final ResultSet dateRs = new ResultSet();
		AbstractProject.execute(storage, new DatabaseReader() {
			@Override
			public void read() throws SQLite.Exception,
			ConfigurationException {
				query(
						SqlStatements.selectAllStepDates(),
						dateRs);
			}

			@Override
			public String getReaderName() {
				return "Step1And2AllDatesReader";
			}
		});

		Vector results = new Vector();
		Vector rows = dateRs.GetRows();
		for (int i = 0; i < rows.size(); i++) {
			String[] row = (String[]) rows.elementAt(i);
			if ((row != null) && (row.length > 0)) {
				results.add(
						new DataRangeFilter(row[0], row[1]));
			}
		}

		return results;
	}

	/**
	 * Returns the ids of URLs already updated. When currentDate is not the last full update date,
	 * the stored set is from another run: unless hashSetIsKept, the table is emptied, and a reload
	 * is marked in either case. For example, with a last full update of 100 and a current date of
	 * 101, the table is cleared and the reload returns an empty set. With equal dates, the cached
	 * set is returned.
	 */
	public HashSet getUpdatedUrlIds(int currentDate, boolean hashSetIsKept) {
		if (this.lastFullUpdateDate == -1) {
			this.lastFullUpdateDate = getInt(
					"LastFullUpdateDate", 0);
		}
		if (this.updatedUrlIds == null) {
			this.updatedUrlIds = new HashSet();
			this.partialUpdatesPending = true;
		}
		if (currentDate != this.lastFullUpdateDate) {
			if (!hashSetIsKept) {
				clearUpdatedUrls();
			}
			this.partialUpdatesPending = true;
		}
		loadPartialUpdatedUrls();
		return this.updatedUrlIds;
	}

	/**
	 * Returns the ids of URLs not verified since a cutoff, but only when partial updates are
	 * enabled and the set is not kept; otherwise it returns null. The cutoff counts a month as 30
	 * days, so 3 months before day 1000 gives 910.
	 */
	public HashSet getNotVerifiedUrlIds(int currentDate,
			boolean hashSetIsKept) {
		if ((UpdatePreferences.isPartialUpdateEnabled())
				&& (!hashSetIsKept)) {

			final HashSet notVerifiedUrls = new HashSet();
			final int minDate = currentDate
					- UpdatePreferences.getVerificationMonths() * 30;
			DatabaseReader r = new DatabaseReader() {

				@Override
				public void read() throws SQLite.Exception {
					ResultSet dateRs = new ResultSet();
					query(
							SqlStatements
									.selectNotVerifiedUrls(),
									dateRs, new String[] { String.valueOf(minDate) });
					Vector rows = dateRs.GetRows();
					for (int i = 0; i < rows.size(); i++) {
						String[] row = (String[]) rows
								.elementAt(i);
						if ((row != null) && (row.length > 0)) {
							notVerifiedUrls.add(Integer.valueOf(row[0]));
						}
					}
				}

				@Override
				public String getReaderName() {
					return "NotVerifiedURLsReader";
				}
			};
			getProject().executeReader(r);
			return notVerifiedUrls;
		}
		return null;
	}

	/**
	 * Deletes every row of the updated-URLs table. A failure is logged and not rethrown.
	 */
	synchronized void clearUpdatedUrls() {
		executeWriter(new DatabaseWriter() {
			@Override
			public void write() throws SQLite.Exception {
				try {
					execute(
							SqlStatements.deleteUpdatedUrls());
				} catch (SQLite.Exception e) {
					AbstractApplication.log(Level.INFO,
							"Could not clear updated urls", e);
				}
			}
		});
	}

	/**
	 * Does nothing unless a reload is pending. The set is replaced as a whole, not merged. The
	 * pending flag is cleared once the reader has run, so it is not retried on every call.
	 */
	private void loadPartialUpdatedUrls() {
		if (!this.partialUpdatesPending) {
			return;
		}
		DatabaseReader r = new DatabaseReader() {
			@Override
			public void read() throws SQLite.Exception {
				ResultSet rs = new ResultSet();
				query(SqlStatements
						.selectUpdatedUrls(),
						rs);

				Vector rows = rs.GetRows();
				ProjectStorage.this.updatedUrlIds = new HashSet();
				for (int i = 0; i < rows.size(); i++) {
					String[] row = (String[]) rows.elementAt(i);
					if ((row != null) && (row.length > 0)) {
						ProjectStorage.this.updatedUrlIds.add(Integer
								.valueOf(row[0]));
					}
				}
			}

			@Override
			public String getReaderName() {
				return "PartialUpdatedURLs";
			}
		};
		getProject().executeReader(r);
		this.partialUpdatesPending = false;
	}

	/**
	 * Forgets both in-memory id sets and empties the stored table, so the next getUpdatedUrlIds
	 * starts from nothing.
	 */
	public void resetUpdatedUrlCache() {
		this.partialUpdatesPending = true;
		this.updatedUrlIds = null;
		this.pendingUpdatedUrls = null;
		clearUpdatedUrls();
	}

	/**
	 * Updates the cached value and the "LastFullUpdateDate" preference together, so both agree.
	 */
	public void setLastFullUpdateDate(int currentDate) {
		this.lastFullUpdateDate = currentDate;

		setInt("LastFullUpdateDate",
				this.lastFullUpdateDate);
	}

	/**
	 * Returns true when the current date is the date of the last full update. An unset preference
	 * reads as 0.
	 */
	public boolean isLastFullUpdate(int currentDate) {
		if (this.lastFullUpdateDate == -1) {
			this.lastFullUpdateDate = getInt("LastFullUpdateDate", 0);
		}
		return this.lastFullUpdateDate == currentDate;
	}

	/**
	 * Both bounds are inclusive. For example, with a last full update of 15, the range 10..15
	 * gives true and 16..20 gives false.
	 */
	public boolean isLastFullUpdateInRange(int start, int end) {
		if (this.lastFullUpdateDate == -1) {
			this.lastFullUpdateDate = getInt("LastFullUpdateDate", 0);
		}
		return (start <= this.lastFullUpdateDate)
				&& (this.lastFullUpdateDate <= end);
	}

	/**
	 * Ids are kept in memory until flushUpdatedUrls writes them. A repeated id is stored once.
	 */
	public void addPendingUrl(Integer id) {
		if (this.pendingUpdatedUrls == null) {
			this.pendingUpdatedUrls = new HashSet();
		}
		this.pendingUpdatedUrls.add(id);
	}

	/**
	 * Writes the union of the loaded updated ids and the pending ids to the table, after first
	 * emptying it. An insert that fails is logged and skipped, and the rest are still committed.
	 * The in-memory sets are left as they are.
	 */
	public synchronized void flushUpdatedUrls(int newLastFullUpdateDate) {
		clearUpdatedUrls();
		final HashSet toFlush = new HashSet();
		if (this.updatedUrlIds != null) {
			toFlush.addAll(this.updatedUrlIds);
		}
		if (this.pendingUpdatedUrls != null) {
			toFlush.addAll(this.pendingUpdatedUrls);
		}
		executeWriter(new DatabaseWriter() {
			@Override
			public void write() throws SQLite.Exception {
				execute("begin; ");

				Iterator iter = toFlush.iterator();
				while (iter.hasNext()) {
					Integer targetUrlId = (Integer) iter.next();
					try {
						execute(
								SqlStatements
										.insertUpdatedUrl(targetUrlId));
					} catch (Exception e) {
						AbstractApplication.log(Level.INFO,
								"Could not insert updated urls statement into transaction",
								e);
					}
				}
				execute("commit; ");
			}
		});
	}

	/**
	 * Returns the cached aliases as they are, with no refresh.
	 */
	public HashtableResultSet getDomainAliasesResultSet() {
		return this.domainAliases;
	}

	/**
	 * Loads the aliases, then adds reverse entries. For a domain D with aliases A and B, it adds A
	 * to D, A to B, B to D and B to A. The loop runs over a copy of the keys because these
	 * additions create new keys. A failed load is logged and rethrown as ConfigurationException.
	 */
	public void refreshDomainAliases(
			CachedDatabaseBase logger) throws ConfigurationException {
		try {
			this.domainAliases = (logger.refresh(
					this.domainAliases, SqlStatements.selectDomainAliases(), true));

			Set domainNames = this.domainAliases.GetKeys();
			if (domainNames == null) {
				return;
			}

			Set iterationClone = new HashSet(domainNames);
			Iterator iter = iterationClone.iterator();
			while (iter.hasNext()){
				String domainName = (String) iter.next();
				Collection aliases = this.domainAliases.GetValues(domainName);
				if (aliases == null) {
					continue;
				}

				// The snapshot gives the inner loop a fixed list of sibling aliases to pair each
				// alias with.
				Vector aliasesClone = new Vector(aliases);
				Iterator iterAliases = aliases.iterator();
				while (iterAliases.hasNext()){
					String alias = (String) iterAliases.next();

					// Strings are compared by hash code here: an alias equal to its domain is not
					// mapped to itself, and below, an alias is not mapped to itself either.
					if (alias.hashCode() == domainName.hashCode()) {
						continue;
					}
					this.domainAliases.PutKeyValue(alias, domainName);

					for (int i = 0; i < aliasesClone.size(); i++) {
						String otherAlias = (String) aliasesClone
								.elementAt(i);
						if (otherAlias.hashCode() != alias.hashCode()) {
							this.domainAliases.PutKeyValue(alias, otherAlias);
						}
					}
				}
			}
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO,
					"could not refresh domain aliases", e);
			throw new ConfigurationException(e.getMessage());
		}
	}

	/**
	 * Returns each key of the cached aliases with its values copied into a new Vector, so changing
	 * the map does not change the cache. After a refresh, the keys include the aliases themselves.
	 */
	public HashMap getDomainAliasMap() {
		if (this.domainAliases == null) {
			return null;
		}

		HashMap aliases = new HashMap();
		Set domainNames = this.domainAliases.GetKeys();
		Iterator iterator = domainNames.iterator();
		while (iterator.hasNext()){
			String domainName = (String) iterator.next();
			Collection targetAliases = this.domainAliases
					.GetValues(domainName);

			Object vec = new Vector(targetAliases);
			aliases.put(domainName, vec);
		}

		return aliases;
	}

	/**
	 * Streams the rows into a map from the integer in column 0 to the Integer in column 1; a later
	 * row with the same key replaces the earlier one. targetFilterId must not be null, since it is
	 * unboxed. projectId is also passed to queryDay as its JulianDay argument.
	 */
	public IntHashTable loadTargetValues(int projectId,
			final Integer targetFilterId,
			CachedDatabaseBase logger) throws Exception {
		final IntHashTable values = new IntHashTable();

		AbstractResultSet l = new AbstractResultSet() {
			@Override
			public void CleanupAll() {
			}

			@Override
			public void ShallowCopy(AbstractResultSet as) {
			}

			public void columns(String[] columnNames) {
			}

			public void types(String[] dataTypes) {
			}

			public boolean newrow(String[] rowData) {
				int contactID = Integer.parseInt(rowData[0]);
				Integer value = Integer.valueOf(rowData[1]);
				values.put(contactID, value);
				return false;
			}
		};
		logger.queryDay(
				SqlStatements
						.selectReportTemplateInputDomains(
								projectId,
								targetFilterId.intValue()),
								l, new JulianDay(projectId), true);

		return values;
	}

	/**
	 * Returns the distinct integers in the first column of the URL-id rows for one target;
	 * duplicates collapse in the IntHashSet. targetId must not be null. ReferrerUrlSaver uses this
	 * to tell whether a referrer is already monitored for a target.
	 */
	public IntHashSet loadContactIds(Integer targetId,
			CachedDatabaseBase logger) throws SQLite.Exception {
		final IntHashSet values = new IntHashSet();
		AbstractResultSet l = new AbstractResultSet() {
			@Override
			public void CleanupAll() {
			}

			@Override
			public void ShallowCopy(AbstractResultSet as) {
			}

			public void columns(String[] columnNames) {
			}

			public void types(String[] dataTypes) {
			}

			public boolean newrow(String[] rowData) {
				int contactID = Integer.parseInt(rowData[0]);
				values.add(contactID);
				return false;
			}
		};
		logger.query(
				SqlStatements.selectURLIdsForTarget(targetId
						.intValue()), l);

		return values;
	}

	/**
	 * Same query and result as loadContactIds.
	 */
	public IntHashSet loadContactIdSet(Integer targetId,
			CachedDatabaseBase logger) throws SQLite.Exception {
		final IntHashSet values = new IntHashSet();
		AbstractResultSet l = new AbstractResultSet() {
			@Override
			public void CleanupAll() {
			}

			@Override
			public void ShallowCopy(AbstractResultSet as) {
			}

			public void columns(String[] columnNames) {
			}

			public void types(String[] dataTypes) {
			}

			public boolean newrow(String[] rowData) {
				int contactID = Integer.parseInt(rowData[0]);
				values.add(contactID);
				return false;
			}
		};
		logger.query(
				SqlStatements.selectURLIdsForTarget(targetId
						.intValue()), l);

		return values;
	}

	/**
	 * The refreshed set is returned but not kept in any field. A failure is logged and gives null.
	 */
	public IDResultSet refreshOutboundLinks(IDResultSet resultSet,
			CachedDatabaseBase logger) {
		IDResultSet newSet = null;
		try {
			newSet = logger.refresh(
					resultSet, SqlStatements.selectOutboundLinks(), false);
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO,
					"Unable to refresh TargetURLOutboundLinks result set", e);
		}
		return newSet;
	}

	/**
	 * The filters are put into the contact query, and the result replaces the cached contactInfo.
	 * On failure, the cache keeps its previous value and null is returned.
	 */
	public IDResultSet refreshContactInfo(boolean cleanupOnly,
			int protocolId, int categoryId, int status, String reciprocalDomain,
			int matchingIndex, int mainTargetIndex, int caseStatus,
			CachedDatabaseBase logger) {
		try {
			this.contactInfo = (logger
					.refresh(
							this.contactInfo,
							SqlStatements.selectContactInfo(protocolId, categoryId,
									status,
									reciprocalDomain,
									matchingIndex,
									mainTargetIndex, caseStatus),
									cleanupOnly));
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO,
					"Unable to refresh Referrer domain contact info result set", e);
			return null;
		}

		return this.contactInfo;
	}

	/**
	 * Requires exactly one row. Columns 0 to 13 map in order to the record fields. Nullable
	 * numeric columns become -1, and the draft flag is true only for "1". A failed email query returns null
	 * even though the contact row was read.
	 */
	public ReferrerRecord loadContactInfo(Integer contactId,
			CachedDatabaseBase logger) {
		ResultSet contactInfoRs = new ResultSet();
		try {
			logger.query(
					SqlStatements.selectContact(contactId), contactInfoRs);

		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO,
					"Unable to get Referrer domain contact info for contact id: "
							+ contactId, e);

			return null;
		}

		// Zero rows and several rows both give null, so only an exact match is read.
		if (contactInfoRs.GetRowCount() != 1) {
			return null;
		}
		ReferrerRecord contactData = new ReferrerRecord();
		contactData.setReferrerId(contactId);
		String[] rowData = (String[]) contactInfoRs.GetRows()
				.elementAt(0);
		contactData.setCategoryId(Integer.valueOf(rowData[0]));
		contactData.setDomainId(Integer.valueOf(rowData[1]));
		// Unlike the columns next to it, column 2 is parsed with no null check, so it must hold a
		// number.
		contactData.setAlexaRank(Integer.parseInt(rowData[2]));
		contactData.setReferrerUrl(rowData[3]);
		contactData.setLastUpdated(rowData[4] == null ? -1 : Integer
				.parseInt(rowData[4]));
		contactData.setCategoriesText(rowData[5]);
		contactData.setKeywords(rowData[6]);
		contactData.setActivatedDate(rowData[7] == null ? -1 : Integer
				.parseInt(rowData[7]));
		contactData
		.setUpdatedDate(rowData[8] == null ? -1 : Integer.parseInt(rowData[8]));
		contactData
		.setExpiresDate(rowData[9] == null ? -1 : Integer.parseInt(rowData[9]));
		contactData.setDescription(rowData[10]);
		contactData.setPageRank(rowData[11] == null ? -1 : Integer.parseInt(rowData[11]));
		contactData.setEnabled(rowData[12] == null ? false : rowData[12]
				.equals("1"));

		contactData.setNote(rowData[13]);

		// The address book is attached before it is filled. A failed address-book query logs and
		// returns null, even though the contact row was read.
		EmailContactResultSet emailContacts = new EmailContactResultSet();
		contactData.setContactResultSet(emailContacts);
		try {
			logger.query(
					SqlStatements
							.selectContactAddressBook(contactId),
							emailContacts);
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO,
					"Unable to get Referrer domain addressbook for contact id: "
							+ contactId, e);
			return null;
		}

		return contactData;
	}

	/**
	 * Returns false without writing for a null record or a project that cannot be edited.
	 * Otherwise the shared ContactSaver writes the row, and its success flag is returned.
	 */
	public boolean saveContact(ReferrerRecord contactData) {
		if (contactData == null) {
			return false;
		}
		if (!(getProject()).canEdit()) {
			return false;
		}
		if (this.contactSaver == null) {
			this.contactSaver = new ContactSaver();
		}
		this.contactSaver.setContact(contactData);
		executeWriter(this.contactSaver);
		return this.contactSaver.isSuccessful();
	}

	/**
	 * Another name for saveContactHistoryEntry.
	 */
	public boolean addContactHistory(Integer targetId, TriggerTemplateData contactData, boolean isBuyer) {
		return saveContactHistoryEntry(targetId, contactData, isBuyer);
	}

	/**
	 * Same guards as saveContact. The shared ScheduleSaver writes the history entry, passing
	 * isBuyer on to the last-contacted update.
	 */
	public boolean saveContactHistoryEntry(Integer targetId, TriggerTemplateData contactData, boolean isBuyer) {
		if (contactData == null) {
			return false;
		}
		if (!(getProject()).canEdit()) {
			return false;
		}
		if (this.scheduleSaver == null) {
			this.scheduleSaver = new ScheduleSaver();
		}
		this.scheduleSaver.setData(targetId, contactData, isBuyer);
		executeWriter(this.scheduleSaver);
		return this.scheduleSaver.isSuccessful();
	}

	/**
	 * Another name for saveContactEmailsForced.
	 */
	public boolean saveContactInfo(ReferrerRecord contactData, EmailContactResultSet contacts, boolean forceUpdate) {
		return saveContactEmailsForced(contactData, contacts, forceUpdate);
	}

	/**
	 * Another name for saveContactEmails, so the edit check applies.
	 */
	public boolean updateContactEmails(ReferrerRecord contactData, EmailContactResultSet contacts) {
		return saveContactEmails(contactData, contacts);
	}

	/**
	 * Saves with the edit check in force.
	 */
	public boolean saveContactEmails(ReferrerRecord contactData, EmailContactResultSet contacts) {
		return saveContactEmailsForced(contactData, contacts, false);
	}

	/**
	 * forceUpdate skips only the canEdit check. A null record is still refused.
	 */
	public boolean saveContactEmailsForced(ReferrerRecord contactData, EmailContactResultSet contacts, boolean forceUpdate) {
		if (contactData == null) {
			return false;
		}
		if ((!(getProject()).canEdit()) && (!forceUpdate)) {
			return false;
		}
		if (this.contactEmailSaver == null) {
			this.contactEmailSaver = new ContactEmailSaver();
		}
		this.contactEmailSaver.setContact(contactData, contacts);
		executeWriter(this.contactEmailSaver);
		return this.contactEmailSaver.isSuccessful();
	}

	/**
	 * One update statement, run in its own writer, with no event and no cache change.
	 */
	public void saveCompeteRanks(final int targetUrlId, final long rank, final long visits,
			final long uniqueVisitors) {
		executeWriter(new DatabaseWriter() {
			@Override
			public void write() throws SQLite.Exception, ConfigurationException {
				execute(
						SqlStatements.updateCompeteRanks(targetUrlId, rank, visits, uniqueVisitors));
			}
		});
	}

	/**
	 * After every load, key "-2" is added with the undecided label and "0", so that status is
	 * always offered even though it is not in the table. A failed load returns null.
	 */
	public HashtableResultSet refreshContactStatuses(boolean cleanupOnly,
			CachedDatabaseBase logger) {
		try {
			this.contactStatuses = (logger.refresh(
					this.contactStatuses, SqlStatements.selectContactStatuses(), cleanupOnly));

			this.contactStatuses.PutKeyValue(
					"-2",
							LinkStatus.UNDECIDED_LABEL, "0",
							true);
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO,
					"Unable to refresh constact status result set", e);
			return null;
		}

		return this.contactStatuses;
	}

	/**
	 * A null map id is passed to the query as -1.
	 */
	public ReciprocalStatusResultSet refreshReciprocalStatuses(Integer linkStatusMap,
			boolean cleanupOnly, CachedDatabaseBase logger) {
		try {
			this.reciprocalStatuses = (logger
					.refresh(
							this.reciprocalStatuses,
							SqlStatements.selectReciprocalStatuses(linkStatusMap == null ? -1 : linkStatusMap.intValue()),
									cleanupOnly));
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO,
					"Unable to refresh ReciprocalInfoResultSet ", e);
			return null;
		}

		return this.reciprocalStatuses;
	}

	/**
	 * The reloaded set replaces the cached one. A failed load returns null and keeps the old
	 * cache.
	 */
	public LinkCategoryItemResultSet refreshLinkCategoryItems(
			boolean cleanupOnly, CachedDatabaseBase logger) {
		try {
			this.linkCategoryItems = (logger
					.refresh(
							this.linkCategoryItems,
							SqlStatements.selectLinkCategoryItems(), cleanupOnly));
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO,
					"Unable to refresh LinkCategoryItemResultSet ", e);
			return null;
		}

		return this.linkCategoryItems;
	}

	/**
	 * Same pattern as refreshLinkCategoryItems, for the categories themselves.
	 */
	public LinkCategoryResultSet refreshLinkCategories(
			boolean cleanupOnly, CachedDatabaseBase logger) {
		try {
			this.linkCategories = (logger.refresh(
					this.linkCategories, SqlStatements.selectLinkCategories(), cleanupOnly));
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO,
					"Unable to refresh LinkCategoryResultSet ", e);
			return null;
		}

		return this.linkCategories;
	}

	/**
	 * Applies each category's state in one transaction. With no id, it is inserted unless deleted;
	 * a deleted one with no id was never stored and is skipped. With an id, it is deleted or
	 * updated. The cache is then marked out of sync and kLinkCategoriesChanged is sent.
	 */
	public void saveLinkCategories(final Vector categories) {
		executeWriter(new DatabaseWriter() {
			@Override
			public String getWriterName() {
				return "LinkCategoryUpdater";
			}

			@Override
			public void write() throws SQLite.Exception {
				execute("begin; ");
				for (int i = 0; i < categories.size(); i++) {
					LinkCategory category = (LinkCategory) categories
							.get(i);

					if (category.GetID() == null) {
						if (!category.IsDeleted()) {
							execute(
									SqlStatements.insertLinkCategory(category));
						}
					} else if (category.IsDeleted()) {
						execute(
								SqlStatements.deleteLinkCategory(category));
					} else {
						execute(
								SqlStatements.updateLinkCategory(category));
					}
				}
				execute("commit; ");
			}
		});
		this.linkCategories.SetInSync(false);
		(getProject()).notifyDatabaseChanged(
				new DatabaseChangedEvent(getDatabase(),
						new DatabaseChangeInfo(DatabaseChangeInfo.kLinkCategoriesChanged)));
	}

	/**
	 * Inserts the category, writes the new id into the object and returns it. No event is sent
	 * here; fireLinkCategoriesChanged sends it separately.
	 */
	public Integer addLinkCategory(final LinkCategory category) {
		executeWriter(new DatabaseWriter() {
			@Override
			public String getWriterName() {
				return "LinkCategoryUpdater";
			}

			@Override
			public void write() throws SQLite.Exception {
				execute(
						SqlStatements.insertLinkCategory(category));
				category.SetID(getLastInsertId());
			}
		});
		this.linkCategories.SetInSync(false);
		return category.GetID();
	}

	public void fireLinkCategoriesChanged() {
		(getProject()).notifyDatabaseChanged(
				new DatabaseChangedEvent(getDatabase(),
						new DatabaseChangeInfo(DatabaseChangeInfo.kLinkCategoriesChanged)));
	}

	/**
	 * A failed load is logged and returns null. The cached set is replaced only on success.
	 */
	public HashtableResultSet refreshDomainCreationDates(
			CachedDatabaseBase logger) {
		try {
			this.domainCreationDates = logger.refresh(
					this.domainCreationDates, SqlStatements
					.selectDomainCreationDates(), false);
			return this.domainCreationDates;
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO,
					"Unable to refresh referrer domains creation date result set: "
							+ e.getMessage());
		}

		return null;
	}

	/**
	 * Refresh without cleanup, so the URLs are read again only when the cache is out of sync.
	 */
	public TargetURLResultSet refreshTargetUrls(
			CachedDatabaseBase logger) {
		return refreshTargetUrlsResult(logger, false);
	}

	/**
	 * bCleanup forces a reload. The result replaces the cache, and on failure the old cache stays
	 * and null is returned.
	 */
	public TargetURLResultSet refreshTargetUrlsResult(
			CachedDatabaseBase logger, boolean bCleanup) {
		try {
			this.targetUrlResults = (logger.refresh(
					this.targetUrlResults, SqlStatements
					.selectTargetUrls(), bCleanup));
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO,
					"Unable to refresh target URLs result set: "
							+ e.getMessage());
			return null;
		}
		return this.targetUrlResults;
	}

	public TargetURLResultSet getTargetUrls() {
		return this.targetUrlResults;
	}

	/**
	 * Builds a separate set from the given database, always with a full read. The cached
	 * targetUrlResults is not affected.
	 */
	public static TargetURLResultSet createTargetUrlResults(
			CachedDatabaseBase logger) {
		TargetURLResultSet urlResults = new TargetURLResultSet();
		try {
			urlResults = (logger.refresh(
					urlResults,
					SqlStatements.selectTargetUrls(), true));
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO,
					"Unable to refresh target URLs result set: "
							+ e.getMessage());
			return null;
		}
		return urlResults;
	}

	public void setReferrerDomainsInSync(boolean inSync) {
		this.referrerDomainResults.SetInSync(inSync);
	}

	public ReferrerDomainsResultSet getReferrerDomains(
			CachedDatabaseBase logger) {
		return refreshReferrerDomains(false,
				false, true, logger);
	}

	/**
	 * Works under the set's own lock, so readers do not see it half-loaded. A cleanup is forced
	 * when the include flags differ from the last load. For example, a set loaded without deleted
	 * domains and now asked for them is emptied and read again. A failed query leaves the set
	 * empty and returns null.
	 */
	public ReferrerDomainsResultSet refreshReferrerDomains(boolean cleanupOnly,
			boolean includeDeleted, boolean includeIllegalExtensions,
			CachedDatabaseBase logger) {
		synchronized (this.referrerDomainResults.GetLockObject()) {
			boolean cleanup = cleanupOnly;
			if (!cleanup) {
				cleanup = this.referrerDomainResults.IsIncludeDeleted() != includeDeleted
						|| this.referrerDomainResults.IsIncludeIllegalExtension() != includeIllegalExtensions;
			}

			this.referrerDomainResults.SetIncludeDeleted(includeDeleted);
			this.referrerDomainResults
					.SetIncludeIllegalExtension(includeIllegalExtensions);

			if ((cleanup) || (!this.referrerDomainResults.IsInSync())) {
				this.referrerDomainResults.CleanupAll();
				try {
					logger
					.query(
							SqlStatements.selectReferrerDomains(
									includeDeleted,
									includeIllegalExtensions),
									this.referrerDomainResults);

				} catch (SQLite.Exception e) {
					AbstractApplication.log(Level.INFO,
							"Error while getting gathered referrers", e);
					return null;
				}

			}
			return this.referrerDomainResults;
		}
	}

	/**
	 * Each lookup below refreshes first, which reads again only when the cache is out of sync or
	 * the include flags changed. A null id or name gives null.
	 */
	public ReferrerURLInfo getReferrerUrlByGatheredId(Integer gatheredId,
			boolean includeDeleted, CachedDatabaseBase logger) {
		if (gatheredId == null) {
			return null;
		}
		refreshReferrers(false, includeDeleted, true, logger);
		return this.referrerResults
				.GetValueByGatheredReferrerID(gatheredId);
	}

	public ReferrerURLInfo getReferrerUrlByPath(Integer domainId,
			String path, boolean includeDeleted,
			CachedDatabaseBase logger) {
		if ((domainId != null) && (path != null)) {
			refreshReferrers(false, includeDeleted, true, logger);
			return this.referrerResults.GetValueByDomainID(
					domainId, path);
		}
		return null;
	}

	/**
	 * This lookup always leaves out deleted referrers.
	 */
	public ArrayList getReferrerUrlsByDomainId(Integer domainId,
			CachedDatabaseBase logger) {
		if (domainId == null) {
			return null;
		}
		refreshReferrers(false, false, true, logger);
		return this.referrerResults.GetValuesByDomainID(domainId);
	}

	public ReferrerURLInfo getReferrerUrlByReferrerId(
			Integer referrerId, boolean includeDeleted,
			CachedDatabaseBase logger) {
		if (referrerId == null) {
			return null;
		}
		refreshReferrers(false, includeDeleted, true, logger);
		return this.referrerResults
				.GetValueByReferrerID(referrerId);
	}

	/**
	 * Refreshes the referrer domains, then looks the domain up by id.
	 */
	public ReferrerDomain getReferrerDomainById(Integer domainId,
			boolean includeDeleted, CachedDatabaseBase logger) {
		if (domainId == null) {
			return null;
		}
		refreshReferrerDomains(false, includeDeleted, true, logger);
		return this.referrerDomainResults.GetValueByDomainID(domainId);
	}

	public ReferrerDomain getReferrerDomainByName(String domain,
			boolean includeDeleted, CachedDatabaseBase logger) {
		if (domain == null) {
			return null;
		}
		refreshReferrerDomains(false, includeDeleted, true, logger);
		return this.referrerDomainResults.GetValueByDomainName(domain);
	}

	/**
	 * Looks up the URL's domain id in the refreshed URLs, then the domain in the refreshed
	 * domains.
	 */
	public TargetDomain getTargetDomainForUrlId(Integer urlId,
			CachedDatabaseBase logger) {
		if (urlId == null) {
			return null;
		}
		refreshTargetUrls(logger);
		Integer domainId = this.targetUrlResults.GetDomainIDForURLID(urlId);
		refreshTargetDomains(logger);
		TargetDomain domain = this.targetDomainResults.GetValueByDomainID(domainId);
		return domain;
	}

	/**
	 * Finds the path by scanning the domain's paths for the one mapped to urlId, over a copy of
	 * the path list. For example, for URL id 12 in a domain with paths "/" mapped to 11 and
	 * "/links" mapped to 12, "/links" is returned. An unknown URL or domain gives null.
	 */
	public TargetURLPath getTargetUrlPathForId(Integer urlId,
			CachedDatabaseBase logger) {
		if (urlId == null) {
			return null;
		}
		refreshTargetUrls(logger);
		Integer domainId = this.targetUrlResults.GetDomainIDForURLID(urlId);
		if (domainId == null){
			return null;
		}
		TargetURLPath urlPath = null;
		Collection urlPaths = this.targetUrlResults
				.GetSecondaryKeys(domainId);
		if (urlPaths == null) {
			return null;
		}
		ArrayList urlPathIterationClone = new ArrayList(urlPaths);
		Iterator iter = urlPathIterationClone.iterator();
		int current_url_id = 0;
		while (iter.hasNext()){
			TargetURLPath possible_urlPath = (TargetURLPath) iter.next();
			current_url_id = ((Integer) this.targetUrlResults
					.GetValue(domainId, possible_urlPath)).intValue();
			if (current_url_id == urlId.intValue()) {
				urlPath = possible_urlPath;
				break;
			}
		}

		return urlPath;
	}

	/**
	 * Same scan as getTargetUrlPathForId, on the cache as it stands, with no refresh.
	 */
	public TargetURLPath findTargetUrlPath(Integer urlId) {
		if (urlId == null) {
			return null;
		}
		Integer domainId = this.targetUrlResults.GetDomainIDForURLID(urlId);
		if (domainId == null) {
			return null;
		}
		TargetURLPath urlPath = null;
		Collection urlPaths = this.targetUrlResults
				.GetSecondaryKeys(domainId);
		if (urlPaths == null) {
			return null;
		}
		ArrayList urlPathIterationClone = new ArrayList(urlPaths);
		Iterator iter = urlPathIterationClone.iterator();
		int current_url_id = 0;
		while (iter.hasNext()) {
			TargetURLPath possible_urlPath = (TargetURLPath) iter.next();
			current_url_id = ((Integer) this.targetUrlResults
					.GetValue(domainId, possible_urlPath)).intValue();
			if (current_url_id == urlId.intValue()) {
				urlPath = possible_urlPath;
				break;
			}
		}

		return urlPath;
	}

	/**
	 * Uses the cached sets as they stand. An unknown URL gives null.
	 */
	public TargetDomain getTargetDomainForUrl(Integer targetId) {
		if (targetId == null) {
			return null;
		}
		Integer domainId = this.targetUrlResults.GetDomainIDForURLID(targetId);
		if (domainId == null){
			return null;
		}
		TargetDomain domain = this.targetDomainResults
				.GetValueByDomainID(domainId);

		return domain;
	}

	/** The target domains and URLs are read again on their next refresh. */
	public void setTargetsInSync(boolean inSync) {
		this.targetDomainResults.SetInSync(inSync);
		this.targetUrlResults.SetInSync(inSync);
	}

	/**
	 * When false, the next refreshReferrers reloads the referrer URLs.
	 */
	public void setReferrerInSync(boolean inSync) {
		this.referrerResults.SetInSync(inSync);
	}

	public void setContactStatusInSync(boolean inSync) {
		this.contactStatuses.SetInSync(inSync);
	}

	public void setContactIdsInSync(boolean inSync) {
		this.contactInfo.SetInSync(inSync);
	}

	/**
	 * Same rules as refreshReferrerDomains, for the referrer URLs.
	 */
	public ReferrerResultSet refreshReferrers(boolean cleanupOnly,
			boolean includeDeleted, boolean includeIllegalExtensions,
			CachedDatabaseBase logger) {
		synchronized (this.referrerResults.GetLockObject()) {
			boolean cleanup = cleanupOnly;
			if (!cleanup) {
				cleanup = this.referrerResults.IsIncludeDeleted() != includeDeleted
						|| this.referrerResults.IsIncludeIllegalExtension() != includeIllegalExtensions;
			}

			this.referrerResults.SetIncludeDeleted(includeDeleted);
			this.referrerResults.SetIncludeIllegalExtension(includeIllegalExtensions);

			if ((cleanup) || (!this.referrerResults.IsInSync())) {
				this.referrerResults.CleanupAll();
				try {
					logger.query(
							SqlStatements.selectReferrers(includeDeleted,
									includeIllegalExtensions), this.referrerResults);
				} catch (SQLite.Exception e) {
					AbstractApplication.log(Level.INFO,
							"Error while getting gathered referrers", e);
					return null;
				}

			}
			return this.referrerResults;
		}
	}

	/**
	 * A project with exactly one target domain always gets black, without reading. Otherwise the
	 * shared reader refreshes the target caches and returns the color of the URL's domain.
	 */
	public Color getTargetColor(Integer targetId) {
		String[] products = (getProject()).getTargetDomainNames();
		if ((products != null) && (products.length == 1)) {
			return Color.BLACK;
		}
		if (this.targetColorReader == null) {
			this.targetColorReader = new TargetColorReader();
		}
		this.targetColorReader.setTargetId(targetId);
		getProject().executeReader(this.targetColorReader);

		return this.targetColorReader.getColor();
	}

	/**
	 * Saves referrer URLs in one writer and returns the ids it wrote, both added and updated. An
	 * empty list or a read-only project returns null. On success both referrer caches are emptied,
	 * so the next lookup reads again, and a referrer change event is sent.
	 */
	public Vector saveReferrerUrls(Vector gatheredReferrers,
			boolean bRefreshURLSet, boolean mainTargetSet, boolean toExclude) {
		if ((gatheredReferrers == null) || (gatheredReferrers.size() == 0)) {
			return null;
		}
		if ((getProject()).isReadOnly()) {
			return null;
		}
		if (this.referrerUrlSaver == null) {
			this.referrerUrlSaver = new ReferrerUrlSaver();
		}

		this.referrerUrlSaver.setReferrers(gatheredReferrers,
				bRefreshURLSet, mainTargetSet, toExclude);

		executeWriter(this.referrerUrlSaver);

		if (this.referrerUrlSaver.isSuccessful()) {
			this.referrerResults.CleanupAll();
			this.referrerDomainResults.CleanupAll();

			(getProject()).notifyDatabaseChanged(
					new DatabaseChangedEvent(getDatabase(),
							this.referrerUrlSaver.getChangeInfo()));
		}

		// The id list is returned even after a failure; it then holds the ids handled before the
		// rollback.
		return this.referrerUrlSaver.getAddedIds();
	}

	/**
	 * Sets status flags on the given URL ids for one target. Caches are emptied on success, but
	 * the event is sent only when addTargetLink is set.
	 */
	public void addReferrerUrls(Vector gatheredReferrers, Integer targetId,
			boolean addTargetLink) {
		if ((gatheredReferrers == null) || (gatheredReferrers.size() == 0)) {
			return;
		}
		if ((getProject()).isReadOnly()) {
			return;
		}
		if (this.referrerUrlAdder == null) {
			this.referrerUrlAdder = new ReferrerUrlAdder();
		}

		this.referrerUrlAdder.setUrls(gatheredReferrers, targetId);

		executeWriter(this.referrerUrlAdder);

		if (this.referrerUrlAdder.isSuccessful()) {
			this.referrerResults.CleanupAll();
			this.referrerDomainResults.CleanupAll();

			if (addTargetLink) {
				(getProject()).notifyDatabaseChanged(
						new DatabaseChangedEvent(getDatabase(),
								this.referrerUrlAdder.getChangeInfo()));
			}
		}
	}

	/**
	 * Moves each given URL from status 0 to 2. Caches are emptied on success, and the event is
	 * sent only when fireEvent is set.
	 */
	public void updateReferrerUrlStatus(Vector gatheredUrls, boolean fireEvent) {
		if ((getProject()).isReadOnly()) {
			return;
		}
		if (this.referrerUrlStatusUpdater == null) {
			this.referrerUrlStatusUpdater = new ReferrerUrlStatusUpdater();
		}
		this.referrerUrlStatusUpdater.setUrls(gatheredUrls);
		executeWriter(this.referrerUrlStatusUpdater);

		if (this.referrerUrlStatusUpdater.isSuccessful()) {
			this.referrerDomainResults.CleanupAll();
			this.referrerResults.CleanupAll();

			if (fireEvent) {
				(getProject()).notifyDatabaseChanged(
						new DatabaseChangedEvent(getDatabase(),
								this.referrerUrlStatusUpdater.getChangeInfo()));
			}
		}
	}

	/**
	 * Re-sends the status updater's change info. Nothing is sent if no status update has run yet.
	 */
	public void fireReferrerStatusChanged() {
		if (this.referrerUrlStatusUpdater != null) {
			(getProject()).notifyDatabaseChanged(
					new DatabaseChangedEvent(getDatabase(),
							this.referrerUrlStatusUpdater
							.getChangeInfo()));
		}
	}

	/**
	 * Sets the category of each gathered source id, all in one transaction. The project is then
	 * told to fire a change event.
	 */
	public void assignCategories(final Vector gatheredSrcIds,
			final int categoryId) {
		executeWriter(new DatabaseWriter() {
			@Override
			public String getWriterName() {
				return "AssignCategoriesUpdater";
			}

			@Override
			public void write() throws SQLite.Exception {
				execute("begin; ");
				for (int i = 0; i < gatheredSrcIds.size(); i++) {
					execute(
							SqlStatements.updateCategoryAssignment(
									((Integer) gatheredSrcIds.get(i)).intValue(),
									categoryId));
				}
				execute("commit; ");
			}
		});

		(getProject()).fireDatabaseChanged(false, false, false, true, false, false, false);
	}

	/**
	 * Same as assignCategories, for URL categories. It also marks the referrer URL cache out of
	 * sync.
	 */
	public void assignUrlCategories(final Vector gatheredReferrerIds, final int categoryId) {
		executeWriter(new DatabaseWriter() {
			@Override
			public String getWriterName() {
				return "AssignCategoriesUpdater";
			}

			@Override
			public void write() throws SQLite.Exception {
				execute("begin; ");
				for (int i = 0; i < gatheredReferrerIds.size(); i++) {
					execute(
							SqlStatements.updateUrlCategoryAssignment(
									((Integer) gatheredReferrerIds.get(i)).intValue(),
									categoryId));
				}
				execute("commit; ");
			}
		});

		this.referrerResults.SetInSync(false);
		(getProject()).fireDatabaseChanged(false, false, false, true, false, false, false);
	}

	/**
	 * Marks a referrer domain ignored, or active again, together with all of its URLs. Both caches
	 * are first read in full. The domain row is then written with no event, and the cached
	 * domain's status is set to match. Ignoring moves the URLs through updateReferrerUrlStatus.
	 * Restoring passes them to addReferrerUrls with the domain id as the id argument. No events
	 * are sent. srcId must name a known domain, since the lookup result is used directly.
	 */
	public void setDomainIgnored(Integer srcId, boolean markIgnored) {
		class IgnoreLinksReader extends DatabaseReader {
			private ReferrerResultSet referrerSet;

			@Override
			public void read() throws SQLite.Exception {
				ProjectStorage.this.refreshReferrerDomains(true,
						true, true, this);
				this.referrerSet = ProjectStorage.this.refreshReferrers(true,
						true, true, this);
			}

			public ReferrerResultSet getReferrers() {
				return this.referrerSet;
			}

			@Override
			public String getReaderName() {
				return "IgnoreLinksFromThisDomainReader";
			}
		}
		IgnoreLinksReader reader = new IgnoreLinksReader();
		AbstractProject
				.execute(
						getDatabase(), reader);
		ReferrerResultSet referrerSet = reader.getReferrers();
		updateDomainIgnored(srcId, markIgnored,
				false);
		ReferrerDomain source = this.referrerDomainResults
				.GetValueByDomainID(srcId);
		if (markIgnored) {
			source.SetStatus(ReferrerDomain.kIgnoredStatus);
		} else {
			source.SetStatus(ReferrerDomain.kActiveStatus);
		}
		ArrayList gatheredIds = referrerSet
				.GetGatheredReferrerIDsByDomainID(srcId);
		Vector gatheredReferrerIds = new Vector(gatheredIds);
		if (markIgnored) {
			updateReferrerUrlStatus(gatheredReferrerIds, false);
		} else {
			addReferrerUrls(gatheredReferrerIds, srcId, false);
		}
	}

	/**
	 * A read-only project is left untouched. The event is sent only when fireEvent is set.
	 */
	private void updateDomainIgnored(final Integer srcId, final boolean markIgnored, boolean fireEvent) {
		if ((getProject()).isReadOnly()) {
			return;
		}
		executeWriter(new DatabaseWriter() {
			@Override
			public void write() throws SQLite.Exception {
				execute(
						SqlStatements.updateDomainIgnored(srcId, markIgnored));
			}
		});
		if (fireEvent) {
			(getProject()).notifyDatabaseChanged(
					new DatabaseChangedEvent(getDatabase(),
							new DatabaseChangeInfo(
									DatabaseChangeInfo.kReferrersChanged)));
		}
	}

	/**
	 * Stores the domain's color as a hex string and marks target domains out of sync. Any non-null
	 * domain returns true.
	 */
	private boolean saveTargetDomainColor(final TargetDomain domain) {
		if (domain == null) {
			return false;
		}
		executeWriter(new DatabaseWriter() {
			@Override
			public void write() throws SQLite.Exception {
				String newColor = WebUtils.GetHexStringFromColor(domain
						.GetColor());
				ProjectStorage.this.targetDomainResults.SetInSync(false);
				execute(
						SqlStatements.updateTargetDomainColor(
								domain.GetID(), newColor));
			}
		});
		return true;
	}

	/**
	 * Replaces the project's targets. One transaction updates each given domain and deletes
	 * domains not in the list. For each domain named in urlData and present in the list, it
	 * deletes URLs not in the new list, then deletes orphan URLs and links. Afterwards the caches
	 * are reloaded, and every URL of every domain is added again. A domain with no URLs gets the
	 * root path "". Colors and aliases are saved, and a change event is sent.
	 */
	public void saveTargets(final Vector domains, final HashMap domainAliases, final HashMap urlData) {
		if ((getProject()).isReadOnly()) {
			return;
		}
		if (domains == null) {
			return;
		}
		executeWriter(new DatabaseWriter() {
			@Override
			public void write() throws SQLite.Exception {
				execute("begin; ");
				for (int i = 0; i < domains.size(); i++) {
					execute(
							SqlStatements.updateTargetDomain((TargetDomain) domains.get(i)));
				}
				// Domains left out of the list are deleted here, before the URL pass, so their
				// URLs become orphans for the cleanup below.
				execute(SqlStatements.deleteRemovedTargetDomains(domains));
				Set keys = urlData != null ? urlData.keySet() : null;

				// A full reload inside the writer, so the URL ids looked up below match the stored
				// rows.
				TargetURLResultSet targetURLs = ProjectStorage.this
						.refreshTargetUrlsResult(this, true);
				if (keys != null) {
					Iterator iterator = keys.iterator();
					while (iterator.hasNext()){
						String domainName = (String) iterator.next();
						TargetDomain domain = ProjectStorage.this.refreshTargetDomainsResult(this, true)
								.GetValueByDomainName(domainName);
						// Entries in urlData for domains not in the list are ignored.
						if ((domains != null)
								&& (!domains.contains(domain))) {
							continue;
						}
						Vector urls = (Vector) urlData.get(domainName);
						ArrayList urlIds = new ArrayList();
						for (int j = 0; j < urls.size(); j++) {
							urlIds
							.add(targetURLs.GetValue(domain.GetID(), urls.get(j)));
						}
						execute(
								SqlStatements.deleteRemovedTargetUrls(
										domain.GetID(),
										urlIds));
					}
				}
				// Runs after all per-domain deletes, so URLs and links whose domain or target is
				// gone are removed.
				execute(
						SqlStatements
						.deleteOrphanTargetUrls());
				execute(
						SqlStatements
						.deleteOrphanLinks());
				execute("commit; ");
			}
		});
		// Both caches are emptied and read in full after the transaction, so the adds below start
		// from the stored state.
		DatabaseReader r = new DatabaseReader() {
			@Override
			public void read() throws SQLite.Exception {
				ProjectStorage.this.targetDomainResults.CleanupAll();
				ProjectStorage.this.targetUrlResults.CleanupAll();
				ProjectStorage.this.targetDomainResults = (refresh(
						ProjectStorage.this.targetDomainResults, SqlStatements
						.selectTargetDomains(), true));

				ProjectStorage.this.targetUrlResults = (refresh(
						ProjectStorage.this.targetUrlResults, SqlStatements
						.selectTargetUrls(), true));
			}

			@Override
			public String getReaderName() {
				return "TargetReader";
			}
		};
		getProject().executeReader(r);
		int domainsAdded = 0;
		for (int i = 0; i < domains.size(); i++) {
			TargetDomain domain = (TargetDomain) domains.elementAt(i);
			Vector urls = urlData != null ? (Vector) urlData.get(domain.GetDomain()) : null;
			// A domain given no URLs still gets one URL with an empty path.
			if ((urls == null) || (urls.size() == 0)) {
				addTargetUrl(domain, new TargetURLPath(""));
				if (saveTargetDomainColor(domain)) {
					domainsAdded = 1;
				}
				continue;
			}
			for (int j = 0; j < urls.size(); j++) {
				addTargetUrl(domain, (TargetURLPath) urls.elementAt(j));
			}
			if (saveTargetDomainColor(domain)) {
				domainsAdded = 1;
			}
		}
		saveDomainAliases(domainAliases);
		// saveTargetDomainColor returns true for every non-null domain, so the color flag is sent
		// whenever at least one domain was saved.
		if (domainsAdded == 0) {
			(getProject()).notifyDatabaseChanged(
					new DatabaseChangedEvent(getDatabase(),
							new DatabaseChangeInfo(
									DatabaseChangeInfo.kTargetsChanged | DatabaseChangeInfo.kReferrersChanged | DatabaseChangeInfo.kLinksChanged)));
		} else {
			(getProject()).notifyDatabaseChanged(
					new DatabaseChangedEvent(getDatabase(),
							new DatabaseChangeInfo(
									DatabaseChangeInfo.kTargetsChanged | DatabaseChangeInfo.kReferrersChanged | DatabaseChangeInfo.kLinksChanged | DatabaseChangeInfo.kTargetColorsChanged)));
		}
	}

	/**
	 * Refreshes the target domains and returns the cached values.
	 */
	Collection getTargetDomainValues(
			CachedDatabaseBase logger) throws SQLite.Exception {
		refreshTargetDomains(logger);
		return this.targetDomainResults.GetValues();
	}

	/**
	 * Cache-only lookups with no refresh: before the first load they return what the empty set
	 * holds.
	 */
	public TargetDomain getTargetDomainByName(String targetDomain) {
		return this.targetDomainResults.GetValueByDomainName(targetDomain);
	}

	public TargetDomain getTargetDomainById(Integer ID) {
		return this.targetDomainResults.GetValueByDomainID(ID);
	}

	/**
	 * Refresh without cleanup.
	 */
	public TargetDomainResultSet refreshTargetDomains(
			CachedDatabaseBase logger) {
		return refreshTargetDomainsResult(logger,
				false);
	}

	/**
	 * bCleanup forces a reload. On failure the old cache stays and null is returned.
	 */
	public TargetDomainResultSet refreshTargetDomainsResult(
			CachedDatabaseBase logger, boolean bCleanup) {
		try {
			this.targetDomainResults = (logger.refresh(
					this.targetDomainResults, SqlStatements
					.selectTargetDomains(), bCleanup));
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO,
					"Unable to refresh target domains result set: "
							+ e.getMessage());
			return null;
		}
		return this.targetDomainResults;
	}

	public TargetDomainResultSet getTargetDomains() {
		return this.targetDomainResults;
	}

	/**
	 * Builds a separate, fully read set from the given database. The cache is not affected.
	 */
	public static TargetDomainResultSet createTargetDomainResults(
			CachedDatabaseBase logger) {
		TargetDomainResultSet domainResults = new TargetDomainResultSet();
		try {
			domainResults = (logger.refresh(
					domainResults, SqlStatements
					.selectTargetDomains(), true));
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO,
					"Unable to refresh target domains result set: "
							+ e.getMessage());
			return null;
		}
		return domainResults;
	}

	/**
	 * Adds the URL with the read-only check in force.
	 */
	public Integer addTargetUrl(TargetDomain targetDomain, TargetURLPath path) {
		return addTargetUrlChecked(targetDomain, path,
				true);
	}

	/**
	 * Returns the stored or new URL id. It returns null when the check refuses a read-only
	 * project, and -2 when the edition limit refuses a new domain.
	 */
	public Integer addTargetUrlChecked(TargetDomain targetDomain, TargetURLPath path,
			boolean doProjectValidityCheck) {
		if ((doProjectValidityCheck) && ((getProject()).isReadOnly())) {
			return null;
		}

		String targetDomainName = targetDomain.GetDomain();

		// Below the standard edition, a new domain is refused once 3 or more target domains exist.
		// For example, with 3 domains stored, a URL on a fourth domain gives -2, while a URL on
		// one of the 3 is saved.
		if (!Edition.isStandardOrHigher() &&
				(this.targetDomainResults.GetValueByDomainName(targetDomainName) == null) &&
				this.targetDomainResults.GetDomainNames().size() >= 3) {
			return Integer.valueOf(-2);
		}

		if (this.targetUrlSaver == null) {
			this.targetUrlSaver = new TargetUrlSaver();
		}

		this.targetUrlSaver.setTarget(targetDomain, path);

		executeWriter(this.targetUrlSaver);

		return this.targetUrlSaver.getSavedUrlId();
	}

	/**
	 * Returns false only for a read-only project. Otherwise true is returned whatever the writer
	 * did.
	 */
	public boolean saveTargetUrls(Vector urls) {
		if ((getProject()).isReadOnly()) {
			return false;
		}
		TargetUrlListSaver saver = new TargetUrlListSaver();
		saver.setUrls(urls);
		executeWriter(saver);

		return true;
	}

	/**
	 * For every stored target domain, the aliases are replaced with the map's list for its name,
	 * which is null when the name is absent. If any statement fails, everything is rolled back.
	 * Either way, the cached aliases are then reloaded through the same writer.
	 */
	public void saveDomainAliases(final HashMap domainAliases) {
		if ((getProject()).isReadOnly()) {
			return;
		}
		executeWriter(new DatabaseWriter() {
			@Override
			public void write() throws SQLite.Exception {
				// Aliases are written only for domains already stored, so map entries for other
				// names are ignored.
				Collection dbDomains = ProjectStorage.this.getTargetDomainValues(this);
				execute("begin; ");
				boolean failedAnyTransactions = false;
				Iterator iter = dbDomains.iterator();

				while (iter.hasNext()){
					TargetDomain targetDomain = (TargetDomain) iter.next();
					Vector aliases = (Vector) domainAliases.get(targetDomain
							.GetDomain());
					try {
						String[] statements = SqlStatements.replaceDomainAliases(
								targetDomain.GetDomain(), aliases);
						for (int i = 0; i < statements.length; i++) {
							execute(statements[i]);
						}
					} catch (SQLite.Exception e) {
						AbstractApplication.log(Level.INFO,
								"Could not add statement to alias transaction:"
										+ targetDomain, e);
						failedAnyTransactions = true;
					}
				}
				if (!failedAnyTransactions) {
					execute("commit; ");
				} else {
					execute("rollback; ");
				}
				try {
					ProjectStorage.this.refreshDomainAliases(this);
				} catch (ConfigurationException e) {
					AbstractApplication.log(Level.INFO,
							"Could not refresh gathered referrer URLs", e);
				}
			}
		});
	}

	/**
	 * All targets, with excluded URLs left out.
	 */
	HashSet getAllTargetIds() throws SQLite.Exception {
		return getTargetIds(
				(String[]) null,
				(DomainParser[]) null);
	}

	/**
	 * Configures the shared reader: not limited to link pages, excluded URLs skipped, every path
	 * kept. The returned set belongs to the reader and is replaced on its next run.
	 */
	HashSet getTargetIds(String[] targetDomains, DomainParser[] targetDomainPaths)
			throws SQLite.Exception {
		if (this.targetIdReader == null) {
			this.targetIdReader = new TargetIdReader();
		}
		this.targetIdReader.configure(targetDomains, false,
				true, targetDomainPaths, false);

		getProject().executeReader(this.targetIdReader);
		return this.targetIdReader.getTargetIds();
	}

	/**
	 * Returns the target and search engine pairs that were updated. Each key is built from column
	 * 1 and then column 0. The reader runs through the static execute on the settings database,
	 * not through the project's executeReader.
	 */
	HashSet getUpdatedSearchEnginePairs() {
		final HashSet seIds = new HashSet();
		DatabaseReader r = new DatabaseReader() {
			@Override
			public String getReaderName() {
				return "UpdatedSEPairsReader";
			}

			@Override
			public void read() throws SQLite.Exception,
			ConfigurationException {
				ResultSet rs = new ResultSet();
				query(
						SqlStatements
								.selectUpdatedSearchEnginePairs(),
								rs);

				if (rs.GetRowCount() > 0) {
					Vector rows = rs.GetRows();
					for (int i = 0; i < rows.size(); i++) {
						String[] row = (String[]) rows.elementAt(i);
						TargetSearchEngineKey key = new TargetSearchEngineKey(
								Integer.parseInt(row[1]),
								Integer.parseInt(row[0]));
						seIds.add(key);
					}
				}
			}
		};
		Project.execute(getDatabase(), r);
		return seIds;
	}

	/**
	 * Root URLs of all targets.
	 */
	HashSet getAllRootTargetIds() throws SQLite.Exception {
		return getRootTargetIds(null, null);
	}

	/**
	 * Returns an empty set when indexed-page gathering is off. Otherwise it returns only root URLs
	 * (path "/" or "") of non-excluded targets.
	 */
	HashSet getRootTargetIds(String[] targetDomains,
			DomainParser[] targetDomainPaths) throws SQLite.Exception {
		if (!isGatherIndexedPages()) {
			return new HashSet();
		}
		if (this.targetIdReader == null) {
			this.targetIdReader = new TargetIdReader();
		}
		this.targetIdReader.configure(targetDomains, false,
				true, targetDomainPaths, true);

		getProject().executeReader(this.targetIdReader);
		return this.targetIdReader.getTargetIds();
	}

	/**
	 * Stored under GatherIndexedPages. When unset, it reads as true.
	 */
	public void setGatherIndexedPages(boolean useIndexedPages) {
		setBoolean(GATHER_INDEXED_PAGES_KEY, useIndexedPages);
	}

	public boolean isGatherIndexedPages() {
		return getBoolean(GATHER_INDEXED_PAGES_KEY,
				true);
	}

	/**
	 * Deletes the schedule of a template (its Scheduler rows and their options); a template not
	 * stored leaves nothing to delete.
	 */
	public void queueUpdateTemplate(final ScheduleBase schedule) {
		if (schedule == null) {
			return;
		}
		executeWriter(new DatabaseWriter() {
			@Override
			public void write() throws SQLite.Exception {
				// The template is found by name, and an unknown name ends the writer with success
				// false.
				String id = ProjectStorage.this.getTemplateId(schedule.getName(), this);
				if (id == null) {
					this.success = false;
					return;
				}
				// Options are deleted before their scheduler rows. The template id is bound as a
				// statement parameter.
				execute(SqlStatements.deleteTemplateSchedulerOptions(), new String[] { id });
				execute(SqlStatements.deleteTemplateSchedulers(), new String[] { id });
			}
		});
	}

	/** The ids of the targets whose links from a referrer URL are monitored. */
	public IntHashSet readMonitoredTargetIds(Integer gatheredReferrerId,
			CachedDatabaseBase logger) throws SQLite.Exception {
		IntHashSet ids = new IntHashSet();
		ResultSet rs = new ResultSet();
		// gatheredReferrerId must not be null, since it is unboxed.
		logger.query(SqlStatements.selectTargetIdsForURL(gatheredReferrerId.intValue()), rs);
		for (int i = 0; i < rs.GetRowCount(); i++) {
			ids.add(Integer.parseInt(((String[]) rs.GetRows().elementAt(i))[0]));
		}
		return ids;
	}

	/** Target id to target-referrer row id, for a referrer on a report date (summary connection). */
	public IntHashTable readTargetReferrerIds(int date, Integer referrerId,
			CachedDatabaseBase logger) throws SQLite.Exception {
		IntHashTable ids = new IntHashTable();
		ResultSet rs = new ResultSet();
		// Runs on the primary connection. A later row with the same target id replaces the earlier
		// one.
		logger.queryPrimary(
				SqlStatements.selectTargetToReferrerByDateAndReferrer(date, referrerId.intValue()), rs);
		for (int i = 0; i < rs.GetRowCount(); i++) {
			String[] row = (String[]) rs.GetRows().elementAt(i);
			ids.put(Integer.parseInt(row[0]), Integer.valueOf(row[1]));
		}
		return ids;
	}

	/** The cached referrers no longer hold what an update wrote for the URL: they are read again. */
	public void refreshGatheredReferrer(Integer gatheredReferrerId) {
		this.referrerResults.SetInSync(false);
	}

	/** Whether the settings database is of a format that must be converted before use. */
	public boolean needsConversion() {
		DatabaseOperation db = getDatabase();
		// Only a database that is a DbObservable can need conversion.
		return (db instanceof com.evdevel.db.DbObservable)
				&& ((com.evdevel.db.DbObservable) db).needsConversion();
	}

	/** The contacts (ContactInfo ids) of the project whose settings database is given. */
	public static Vector getContacts(DatabaseOperation storage) {
		final Vector contacts = new Vector();
		AbstractProject.execute(storage, new DatabaseReader() {
			@Override
			public void read() throws SQLite.Exception {
				ResultSet rs = new ResultSet();
				// Each contact id is read from the first column of its row.
				query(SqlStatements.selectContactInfoIds(), rs);
				for (int i = 0; i < rs.GetRowCount(); i++) {
					contacts.add(Integer.valueOf(((String[]) rs.GetRows().elementAt(i))[0]));
				}
			}

			@Override
			public String getReaderName() {
				return "ContactsReader";
			}
		});
		return contacts;
	}

	/**
	 * The websites of the keyword analysis that are no target domains of the project
	 * (KeywordAnalysisWebsites), with their pages, in the order they were added.
	 */
	public com.evdevel.keywordanalyzer.Website[] loadWebsites(CachedDatabaseBase logger) {
		ResultSet rs = new ResultSet();
		try {
			logger.query(SqlStatements.selectKeywordAnalysisWebsites(), rs);
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO, "Cannot read the keyword analysis websites", e);
			return null;
		}
		ArrayList websites = new ArrayList();
		String lastId = null;
		ArrayList pages = null;
		for (int i = 0; i < rs.GetRowCount(); i++) {
			String[] row = (String[]) rs.GetRows().elementAt(i);
			// Rows are grouped by website id in column 0: a new id starts a new website, and the
			// following rows with the same id add pages to it. Rows must therefore arrive ordered
			// by website. A website without pages comes as one row with a null column 2.
			if (!row[0].equals(lastId)) {
				lastId = row[0];
				pages = new ArrayList();
				websites.add(new com.evdevel.keywordanalyzer.Website(row[1], Integer.parseInt(row[0]),
						pages, Color.BLACK, -1));
			}
			if (row[2] != null) {
				pages.add(new com.evdevel.keywordanalyzer.WebsiteURL(row[3], Integer.parseInt(row[2])));
			}
		}
		return (com.evdevel.keywordanalyzer.Website[]) websites
				.toArray(new com.evdevel.keywordanalyzer.Website[websites.size()]);
	}

	/** The project's index aliases (IndexAliases), read from the database. */
	public HashSet loadAliases() {
		final HashSet aliases = new HashSet();
		AbstractProject.execute(getDatabase(), new DatabaseReader() {
			@Override
			public void read() throws SQLite.Exception {
				ResultSet rs = new ResultSet();
				// Each alias comes from the first column of its row. A set keeps one copy of each.
				query(SqlStatements.selectIndexAliases(), rs);
				for (int i = 0; i < rs.GetRowCount(); i++) {
					aliases.add(((String[]) rs.GetRows().elementAt(i))[0]);
				}
			}

			@Override
			public String getReaderName() {
				return "IndexAliasesReader";
			}
		});
		return aliases;
	}

	/** Replaces the project's index aliases with the given ones, in one transaction. */
	public void saveAliases(final Vector aliases) {
		executeWriter(new DatabaseWriter() {
			@Override
			public void write() throws SQLite.Exception {
				execute("begin; ");
				try {
					execute(SqlStatements.deleteIndexAliases());
					// A null list only deletes, leaving no aliases. Any failure rolls back and
					// keeps the old aliases.
					for (int i = 0; (aliases != null) && (i < aliases.size()); i++) {
						execute(SqlStatements.insertIndexAlias(),
								new String[] { String.valueOf(aliases.elementAt(i)) });
					}
					execute("commit; ");
				} catch (SQLite.Exception e) {
					execute("rollback; ");
					this.success = false;
					AbstractApplication.log(Level.INFO, "Cannot save the index aliases", e);
				}
			}
		});
	}

	/** Empties the cached target domains and URLs, so they are read again. */
	private void clearTargetUrls() {
		this.targetUrlResults.CleanupAll();
		this.targetDomainResults.CleanupAll();
	}

	/**
	 * Empties every cached result set and drops the lazily built readers and the keyword cache, so
	 * each is rebuilt on next use. The search engine ids, the update-date state and the scheduler
	 * sets are not touched here.
	 */
	public void clearCaches() {
		this.targetDomainResults.CleanupAll();
		this.targetUrlResults.CleanupAll();
		this.referrerResults.CleanupAll();
		this.referrerDomainResults.CleanupAll();
		this.domainAliases.CleanupAll();
		this.contactInfo.CleanupAll();
		this.domainCreationDates.CleanupAll();
		this.referrerCategories.CleanupAll();
		this.contactStatuses.CleanupAll();
		this.reciprocalStatuses.CleanupAll();
		this.linkCategoryItems.CleanupAll();
		this.linkCategories.CleanupAll();
		this.triggerTemplates.CleanupAll();

		this.targetIdReader = null;
		this.targetUrlReader = null;
		this.referrerDomainIdReader = null;
		this.referrerDomainNamesReader = null;
		this.referrerUrlIdReader = null;
		this.referrerDomainUrlIdReader = null;
		this.cachedLinksCountReader = null;
		this.reciprocalReader = null;
		this.referrerCategoriesReader = null;
		this.keywords = null;
	}

	/**
	 * Maps each target domain name to the collection of its URL paths, read by the shared
	 * TargetUrlReader.
	 */
	HashMap getTargetUrlsByDomain() throws SQLite.Exception {
		if (this.targetUrlReader == null) {
			this.targetUrlReader = new TargetUrlReader();
		}

		getProject().executeReader(this.targetUrlReader);
		return this.targetUrlReader.getUrlMap();
	}

	/**
	 * Returns the referrer URL ids that step 2 must process. Ids given by the caller are returned
	 * as a copy. Otherwise the reader receives the ids already updated as the excluded set and the
	 * unverified ids as the allowed set. The unverified set is null when partial updates are off
	 * or the set is kept.
	 */
	HashSet getStep2ReferrerIds(HashSet specifiedGatheredIds, boolean skipGatheredDomains)
			throws SQLite.Exception {
		HashSet gatheredIds = new HashSet();
		HashSet allInputReferrers;
		HashSet allInputDomains;
		if (specifiedGatheredIds == null) {
			allInputReferrers = getUpdatedUrlIds(
					(getProject()).getJulianToday(),
					(getProject()).isUrlSetKept());

			allInputDomains = getNotVerifiedUrlIds((getProject()).getJulianToday(),
					skipGatheredDomains);

			if (this.referrerUrlIdReader == null) {
				this.referrerUrlIdReader = new ReferrerUrlIdReader();
			}
			this.referrerUrlIdReader.setFilters(allInputReferrers,
					allInputDomains);

			getProject().executeReader(this.referrerUrlIdReader);
			return this.referrerUrlIdReader.getResultIds();
		}

		gatheredIds.addAll(specifiedGatheredIds);
		return gatheredIds;
	}

	/**
	 * Returns null for a null or empty list, otherwise the gathered URL ids of those referrer
	 * domains.
	 */
	HashSet getGatheredIdsForDomains(ArrayList domainIds) {
		HashSet result = null;
		if ((domainIds != null) && (domainIds.size() > 0)) {
			HashSet gatheredIds = new HashSet();
			if (this.referrerDomainUrlIdReader == null) {
				this.referrerDomainUrlIdReader = new ReferrerDomainUrlIdReader();
			}
			this.referrerDomainUrlIdReader.setDomainIds(domainIds);
			getProject().executeReader(this.referrerDomainUrlIdReader);
			result = this.referrerDomainUrlIdReader.getGatheredIds();
		}
		return result;
	}

	/**
	 * Link pages among the given target URLs. Excluded URLs are not skipped here.
	 */
	HashSet getLinkPageTargetIds(String[] targetUrls) {
		if (this.targetIdReader == null) {
			this.targetIdReader = new TargetIdReader();
		}
		this.targetIdReader.configure(targetUrls, true, false,
				null, false);

		getProject().executeReader(this.targetIdReader);
		return this.targetIdReader.getTargetIds();
	}

	/** The number of link pages among the given target URLs (all when null), the excluded ones left out. */
	int countLinkPages(String[] targetUrls, HashSet excludedIds) {
		// Copied, because the reader's own set is reused on its next run.
		HashSet ids = new HashSet(getLinkPageTargetIds(targetUrls));
		if (excludedIds != null) {
			ids.removeAll(excludedIds);
		}
		return ids.size();
	}

	/**
	 * Returns the ids of the named domains that exist, as collected by the reader's run.
	 */
	HashSet getTargetDomainIds(String[] targetDomains) {
		if (this.targetIdReader == null) {
			this.targetIdReader = new TargetIdReader();
		}
		this.targetIdReader.configure(targetDomains, false,
				false, null, false);

		getProject().executeReader(this.targetIdReader);
		return this.targetIdReader.getDomainIds();
	}

	/**
	 * The map's keys are the domain ids of the given URLs. Its values are always null.
	 */
	HashMap getReferrerDomainIds(HashSet gatheredIds) throws SQLite.Exception {
		if (this.referrerDomainIdReader == null) {
			this.referrerDomainIdReader = new ReferrerDomainIdReader();
		}
		this.referrerDomainIdReader.setGatheredIds(gatheredIds);
		getProject().executeReader(this.referrerDomainIdReader);
		return this.referrerDomainIdReader.getDomainMap();
	}

	/**
	 * Names of the referrer domains, read without deleted ones.
	 */
	Set getReferrerDomainNames() throws SQLite.Exception {
		if (this.referrerDomainNamesReader == null) {
			this.referrerDomainNamesReader = new ReferrerDomainNamesReader();
		}
		getProject().executeReader(this.referrerDomainNamesReader);
		return this.referrerDomainNamesReader.getDomainNames();
	}

	/**
	 * Writes new page, Alexa and Moz ranks for each referrer domain. This happens only when online
	 * and onlineMode is set, otherwise nothing is written. Domains are read in full first. Ids
	 * with no rank info are skipped, and unknown ids are logged and skipped. All updates share one
	 * transaction.
	 */
	void updateDomainRanks(boolean onlineMode, final HashMap domainRanks) {
		boolean queryCompete = (ConnectionState.isOnline()) && (onlineMode);
		if (!queryCompete) {
			return;
		}

		executeWriter(new DatabaseWriter() {
			@Override
			public void write() throws SQLite.Exception {
				ProjectStorage.this.refreshReferrerDomains(true,
						false, true, this);
				execute("begin; ");
				Set domainIds = domainRanks.keySet();
				Iterator iter = domainIds.iterator();
				while (iter.hasNext()){
					Integer id = (Integer) iter.next();
					RankInfo newRanks = (RankInfo) domainRanks.get(id);
					if (newRanks == null) {
						continue;
					}
					ReferrerDomain domain = ProjectStorage.this.referrerDomainResults.GetValueByDomainID(id);

					if (domain == null) {
						AbstractApplication.log(Level.INFO,
								"Failed to get ReferrerDomain for ID " + id);
					} else {
						RankInfo oldRanks = domain.GetRankInfo();

						if (oldRanks == null) {
							AbstractApplication.log(Level.INFO,
									"Found null rank info on domain '"
											+ domain.GetDomain()
											+ "' when updating page rank for STEP2");
						}

						// The domain's previous page rank is passed along, -1 when it had no rank
						// info, together with today's Julian day.
						execute(SqlStatements
								.updateDomainRanks(
										domain.GetDomain(),
										newRanks.GetGooglePageRank(),
										newRanks.GetAlexaRank(),
										oldRanks == null ? -1 : (int)oldRanks
										.GetGooglePageRank(),
										(ProjectStorage.this.getProject())
										.getJulianToday()));

						execute(SqlStatements
								.updateMozRank(
										domain.GetDomain(),
										newRanks.GetMozRank()));
					}
				}
				execute("commit; ");
			}
		});
	}

	/**
	 * Counts the cached links between the two id sets through the shared reader. The result is 0
	 * when the query does not return one single value.
	 */
	public int getCachedLinksCount(Set sourceRefIds, Set targetIds) {
		if (this.cachedLinksCountReader == null) {
			this.cachedLinksCountReader = new CachedLinksCountReader();
		}

		this.cachedLinksCountReader.setIds(sourceRefIds,
				targetIds);

		getProject().executeReader(this.cachedLinksCountReader);
		return this.cachedLinksCountReader.getCount();
	}

	/**
	 * Reciprocal statuses between a target domain and a referrer domain, computed by the shared
	 * ReciprocalReader. The returned set is emptied and refilled on the next call.
	 */
	public HashtableResultSet readReciprocalStatuses(String domain,
			String direction) {
		if (this.reciprocalReader == null) {
			this.reciprocalReader = new ReciprocalReader();
		}

		this.reciprocalReader.setDomains(domain, direction);

		getProject().executeReader(this.reciprocalReader);

		return this.reciprocalReader.getStatuses();
	}

	/**
	 * Runs the shared categories reader through the project.
	 */
	public Vector getReferrerCategoryNames() {
		if (this.referrerCategoriesReader == null) {
			this.referrerCategoriesReader = new ReferrerCategoriesReader();
		}
		this.referrerCategoriesReader.setResultSet(this.referrerCategories);
		getProject().executeReader(this.referrerCategoriesReader);

		return this.referrerCategoriesReader.getCategories();
	}

	/** The project's referrer categories (ReferrerCategory), read from the database. */
	public Vector getReferrerCategories() {
		if (this.referrerCategoriesReader == null) {
			this.referrerCategoriesReader = new ReferrerCategoriesReader();
		}
		this.referrerCategoriesReader.setResultSet(this.referrerCategories);
		// Same reader as getReferrerCategoryNames, but run directly on the settings database.
		AbstractProject.execute(getDatabase(), this.referrerCategoriesReader);

		return this.referrerCategoriesReader.getCategories();
	}

	/**
	 * Returns the values selected for a report template input, or null when the query failed.
	 */
	public Vector getSelectedInputValues(int reportTemplateId, int inputType) {
		if (this.selectedInputValuesReader == null) {
			this.selectedInputValuesReader = new SelectedInputValuesReader();
		}
		this.selectedInputValuesReader.setInput(inputType, reportTemplateId);
		getProject().executeReader(this.selectedInputValuesReader);

		return this.selectedInputValuesReader.getValues();
	}

	/**
	 * Maps column 0 to column 1. A failed query is logged and gives an empty set, not null.
	 */
	public HashtableResultSet getSelectedTargetInputValues(int templateId, int inputType, CachedDatabaseBase logger) {
		final HashtableResultSet results = new HashtableResultSet(new int[] {
				0, -1, 1 });
		try {
			logger.query(
					SqlStatements.selectTargetInputValues(inputType, templateId), results);
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO,
					"Could not retrieve the selected target input values for ReportTemplateId="
							+ templateId, e);
		}

		return results;
	}

	public ReferrerCategoryResultset refreshReferrerCategories(boolean cleanupOnly,
			CachedDatabaseBase logger) {
		refreshReferrerCategoriesInto(this.referrerCategories, cleanupOnly,
				logger);
		return this.referrerCategories;
	}

	/**
	 * After loading, the default category is put in under its own id, so it is always available
	 * even though it is not stored. A failure is logged only.
	 */
	public static void refreshReferrerCategoriesInto(ReferrerCategoryResultset referrerCategories, boolean cleanupOnly, CachedDatabaseBase logger) {
		ReferrerCategoryResultset newInstance = null;
		try {
			newInstance = logger.refresh(
					referrerCategories, SqlStatements.selectReferrerCategories(), cleanupOnly);

			newInstance.PutKeyValue(Integer.valueOf(ReferrerCategory.GetDefaultCategory().GetId()),
					ReferrerCategory.GetDefaultCategory(), cleanupOnly);
		} catch (SQLite.Exception e) {
			AbstractApplication.log(Level.INFO,
					"Could not refresh the referrer categories resultset", e);
		}
	}

	/**
	 * Writes category changes in one transaction. The default category is never written. Id -100
	 * marks a category not yet stored: it is inserted unless deleted, and its new id is written
	 * back into the object. Other categories are updated or deleted. The cache is then marked out
	 * of sync and kCategoriesChanged is sent.
	 */
	public void saveReferrerCategories(final Vector categories) {
		executeWriter(new DatabaseWriter() {
			@Override
			public String getWriterName() {
				return "CategoriesUpdater";
			}

			@Override
			public void write() throws SQLite.Exception {
				execute("begin; ");
				for (int i = 0; i < categories.size(); i++) {
					ReferrerCategory category = (ReferrerCategory) categories
							.get(i);
					if (category.GetId() != ReferrerCategory.GetDefaultCategory().GetId()) {
						if (category.GetId() == -100) {
							if (!category.IsDeleted()) {
								execute(
										SqlStatements.insertReferrerCategory(
												category));
								category.SetId(getLastInsertId());
							}
						} else if (!category.IsDeleted()) {
							execute(
									SqlStatements.updateReferrerCategory(category));
						} else {
							execute(
									SqlStatements.deleteReferrerCategory(category.GetId()));
						}
					}
				}
				execute("commit; ");
			}
		});
		this.referrerCategories.SetInSync(false);
		(getProject()).notifyDatabaseChanged(
				new DatabaseChangedEvent(getDatabase(),
						new DatabaseChangeInfo(
								DatabaseChangeInfo.kCategoriesChanged)));
	}

	/**
	 * Looks for the name in iterationCache, ignoring case. If it is not found, the category is
	 * stored with id -100, which makes the writer insert it and set its id. The new category is
	 * not added to iterationCache, so the caller must add it to find it on a later call.
	 */
	public ReferrerCategory getOrCreateReferrerCategory(final String newCategoryName, Vector iterationCache) {
		ReferrerCategory newCategory = null;
		if (iterationCache != null) {
			for (int i = 0; i < iterationCache.size(); i++) {
				ReferrerCategory item = (ReferrerCategory) iterationCache
						.get(i);
				if (item.GetName().equalsIgnoreCase(newCategoryName)) {
					newCategory = item;
					break;
				}
			}
		}

		if (newCategory == null) {
			newCategory = new ReferrerCategory(-100, newCategoryName, Color.black, 10, -3);

			final ReferrerCategory created = newCategory;
			executeWriter(new DatabaseWriter() {
				@Override
				public String getWriterName() {
					return "CategoriesUpdater";
				}

				@Override
				public void write() throws SQLite.Exception {
					if (created.GetId() == -100) {
						execute(
								SqlStatements.insertReferrerCategory(
										created));
						int reportId = getLastInsertId();
						created.SetId(reportId);
					}
				}
			});
			this.referrerCategories.SetInSync(false);
			(getProject()).notifyDatabaseChanged(
					new DatabaseChangedEvent(getDatabase(),
							new DatabaseChangeInfo(
									DatabaseChangeInfo.kCategoriesChanged)));
		}
		return newCategory;
	}

	/**
	 * Writes each status that produces a statement, skipping the ones that produce null, in one
	 * transaction run directly on the settings database. The status cache is then marked out of
	 * sync and an event is sent.
	 */
	public void saveLinkStatuses(final Vector statuses) {
		DatabaseWriter r = new DatabaseWriter() {
			@Override
			public void write() throws SQLite.Exception {
				execute("begin transaction;");
				for (int i = 0; i < statuses.size(); i++) {
					String sql = SqlStatements
							.saveLinkStatus((LinkStatus) statuses.get(i));

					if (sql != null) {
						execute(sql);
					}
				}
				execute("commit; ");
			}
		};
		Project.execute(getDatabase(), r);
		this.contactStatuses.SetInSync(false);
		getProject().notifyDatabaseChanged(
				new DatabaseChangedEvent(getDatabase(),
						new DatabaseChangeInfo(
								DatabaseChangeInfo.kLinkStatusChanged)));
	}

	/**
	 * Replaces any item for the same pair, then inserts it and adds it to the cache. The cache is
	 * also marked out of sync, so the next refresh reads the stored rows.
	 */
	public void addLinkCategoryItem(final Integer categoryId, final Integer contactId, final ReferrerURLInfo urlInfo) {
		executeWriter(new DatabaseWriter() {
			@Override
			public void write() throws SQLite.Exception {
				execute("begin transaction;");

				LinkCategoryItem item = new LinkCategoryItem(categoryId,
						contactId, 10,
						urlInfo.GetTitle(), urlInfo.GetMetaDescr());

				execute(
						SqlStatements.clearLinkCategoryItem(categoryId,
								contactId));
				execute(
						SqlStatements.insertLinkCategoryItem(item));
				execute("commit; ");
				ProjectStorage.this.linkCategoryItems.AddLinkItem(item);
			}
		});
		this.linkCategoryItems.SetInSync(false);
		(getProject()).notifyDatabaseChanged(
				new DatabaseChangedEvent(getDatabase(),
						new DatabaseChangeInfo(
								DatabaseChangeInfo.kFolderChanged)));
	}

	public void addLinkCategoryItems(ArrayList urlInfoList, Integer categoryID) {
		addLinkCategoryItemsWithFlag(urlInfoList, categoryID, false);
	}

	/**
	 * URLs already in the cached category items are skipped, so repeats are not written twice.
	 * When updateDates is set, the event also carries kLinkCategoriesChanged.
	 */
	public void addLinkCategoryItemsWithFlag(final ArrayList urlInfoList, final Integer categoryID,
			final boolean updateDates) {
		executeWriter(new DatabaseWriter() {
			@Override
			public void write() throws SQLite.Exception {
				execute("begin transaction;");
				for (int i = 0; i < urlInfoList.size(); i++) {
					ReferrerURLInfo urlInfo = (ReferrerURLInfo) urlInfoList
							.get(i);
					if (!ProjectStorage.this.linkCategoryItems.Contains(urlInfo
							.GetGatheredReferrerID(),
							categoryID)) {
						LinkCategoryItem item = new LinkCategoryItem(
								urlInfo.GetGatheredReferrerID(),
								categoryID, 10,
								urlInfo.GetTitle(), urlInfo.GetMetaDescr());

						execute(
								SqlStatements.clearLinkCategoryItem(
										urlInfo.GetGatheredReferrerID(),
										categoryID));
						execute(
								SqlStatements.insertLinkCategoryItem(item));

						ProjectStorage.this.linkCategoryItems
						.AddLinkItem(item);
					}
				}
				execute("commit; ");
			}
		});
		this.linkCategoryItems.SetInSync(false);
		int flags = DatabaseChangeInfo.kFolderChanged;
		if (updateDates) {
			flags |= DatabaseChangeInfo.kLinkCategoriesChanged;
		}
		(getProject()).notifyDatabaseChanged(
				new DatabaseChangedEvent(getDatabase(),
						new DatabaseChangeInfo(flags)));
	}

	/**
	 * Removes each URL's item from the cache and from the table, in one transaction, then sends
	 * kFolderChanged.
	 */
	public void removeLinkCategoryItems(final ArrayList urlInfoList, final Integer categoryID) {
		executeWriter(new DatabaseWriter() {
			@Override
			public void write() throws SQLite.Exception {
				execute("begin transaction;");
				for (int i = 0; i < urlInfoList.size(); i++) {
					ReferrerURLInfo urlInfo = (ReferrerURLInfo) urlInfoList
							.get(i);
					ProjectStorage.this.linkCategoryItems
					.RemoveLinkItem(urlInfo.GetGatheredReferrerID(),
							categoryID);
					execute(
							SqlStatements.deleteLinkCategoryItem(
									urlInfo.GetGatheredReferrerID(),
									categoryID));
				}
				execute("commit; ");
			}
		});
		this.linkCategoryItems.SetInSync(false);
		(getProject()).notifyDatabaseChanged(
				new DatabaseChangedEvent(getDatabase(),
						new DatabaseChangeInfo(
								DatabaseChangeInfo.kFolderChanged)));
	}

	/**
	 * Deletes one item by its URL id and category id, then removes it from the cache.
	 */
	public void removeLinkCategoryItem(final LinkCategoryItem toRemove) {
		executeWriter(new DatabaseWriter() {
			@Override
			public void write() throws SQLite.Exception {
				execute("begin transaction;");
				execute(
						SqlStatements.deleteLinkCategoryItem(
								toRemove.GetURLID(),
								toRemove.GetLinkCategoryID()));
				execute("commit; ");
				ProjectStorage.this.linkCategoryItems
				.RemoveLinkItem(toRemove);
			}
		});
		this.linkCategoryItems.SetInSync(false);
		(getProject()).notifyDatabaseChanged(
				new DatabaseChangedEvent(getDatabase(),
						new DatabaseChangeInfo(
								DatabaseChangeInfo.kFolderChanged)));
	}

	/** Writes an item's priority, link text and description back to its stored row. */
	public void updateLinkCategoryItem(final LinkCategoryItem item) {
		executeWriter(new DatabaseWriter() {
			@Override
			public void write() throws SQLite.Exception {
				// A single update with no transaction. The cache is marked out of sync afterwards.
				execute(SqlStatements.updateLinkCategoryContent(item));
			}
		});
		this.linkCategoryItems.SetInSync(false);
		(getProject()).notifyDatabaseChanged(
				new DatabaseChangedEvent(getDatabase(),
						new DatabaseChangeInfo(
								DatabaseChangeInfo.kFolderChanged)));
	}

	/**
	 * Inserts the item without clearing an earlier one for the same pair, unlike
	 * addLinkCategoryItem.
	 */
	public void saveLinkCategoryItem(final LinkCategoryItem toAdd) {
		executeWriter(new DatabaseWriter() {
			@Override
			public void write() throws SQLite.Exception {
				execute("begin transaction;");

				execute(
						SqlStatements.insertLinkCategoryItem(toAdd));

				execute("commit; ");
			}
		});
		this.linkCategoryItems.SetInSync(false);
		(getProject()).notifyDatabaseChanged(
				new DatabaseChangedEvent(getDatabase(),
						new DatabaseChangeInfo(
								DatabaseChangeInfo.kFolderChanged)));
	}

	/**
	 * cleanupOnly also marks the set out of sync, so the refresh reads again. A failure returns
	 * null.
	 */
	public ReferrerDomainCategoriesResultSet refreshReferrerDomainCategories(boolean cleanupOnly,
			CachedDatabaseBase logger) {
		if (cleanupOnly) {
			this.referrerDomainCategories.SetInSync(false);
		}
		try {
			logger.refresh(
					this.referrerDomainCategories,
					SqlStatements.selectReferrerDomainCategories(), cleanupOnly);
			return this.referrerDomainCategories;
		} catch (SQLite.Exception ex) {
			AbstractApplication.log(Level.INFO,
					"Could not refresh the ReferrerDomainCategories resultset");
		}
		return null;
	}

	/**
	 * With no logger the cached templates are returned unread. A failed read is logged and the
	 * cache is returned as it stands.
	 */
	public TriggerTemplateResultSet refreshTriggerTemplates(
			CachedDatabaseBase logger) {
		if (logger == null) {
			return this.triggerTemplates;
		}
		try {
			logger.refresh(this.triggerTemplates, SqlStatements
					.selectTriggerTemplates(), false);
		} catch (SQLite.Exception ex) {
			AbstractApplication.log(Level.INFO,
					"Could not refresh the trigger action templates");
		}
		return this.triggerTemplates;
	}

	/**
	 * The template is removed from the cache right after the delete statement runs.
	 */
	public void removeActionTemplate(final ActionTemplate toRemove) {
		executeWriter(new DatabaseWriter() {
			@Override
			public void write() throws SQLite.Exception {
				execute(
						SqlStatements.deleteActionTemplate(toRemove));
			}
		});
		this.triggerTemplates.RemoveTemplate(toRemove);
	}

	/**
	 * A template with id -1 is new: after the save, its generated id is set on it. It is added to
	 * the cache only if no template with its id is there yet.
	 */
	public void saveActionTemplate(final ActionTemplate toAdd) {
		executeWriter(new DatabaseWriter() {
			@Override
			public void write() throws SQLite.Exception {
				execute(
						SqlStatements.saveActionTemplate(toAdd));
				if (toAdd.getId() == -1) {
					toAdd.setTemplateId(getLastInsertId());
				}
			}
		});
		if (this.triggerTemplates.GetTemplateById(toAdd.getId()) == null) {
			this.triggerTemplates.AddTemplate(toAdd);
		}
	}

	/**
	 * A fresh set read in full each time. Any failure, even an Error, is logged and an empty set
	 * is returned.
	 */
	public BrokenLinksResultset loadBrokenLinks(CachedDatabaseBase logger) {
		BrokenLinksResultset brokenLinks = new BrokenLinksResultset();
		try {
			logger.refresh(brokenLinks, SqlStatements
					.selectBrokenLinks(), true);
		} catch (Throwable ex) {
			Application.log(
					Level.INFO,
					"Could not retrieve broken links",
					ex);
		}
		return brokenLinks;
	}

	/**
	 * A fresh set of indexed pages for the given ids. Failures are logged and an empty set is
	 * returned.
	 */
	public IDPkSkObjectResultSet loadIndexedPages(final CachedDatabaseBase logger,
			final ArrayList idList, final ArrayList gatheredURLIds) {
		final IDPkSkObjectResultSet resultSet = new IDPkSkObjectResultSet(0, 1, 2);
		try {
			logger.refresh(
					resultSet, SqlStatements.selectIndexedPages(idList, gatheredURLIds), true);
		} catch (Throwable ex) {
			Application.log(
					Level.INFO,
					"Could not retrieve indexed pages", ex);
		}
		return resultSet;
	}

	/**
	 * For each visible item that has URLs and status flags, its broken-link rows are replaced
	 * under its limit value, all in one transaction. Hidden items are skipped. So are items with
	 * null URLs, and items with URLs but no flag map. An item with an empty URL list only has its
	 * rows deleted.
	 */
	public void saveIndexedPagesUpdates(final HashSet listOfPages) {
		if (listOfPages == null) {
			return;
		}
		executeWriter(new DatabaseWriter() {
			@Override
			public void write() throws SQLite.Exception,
			ConfigurationException {
				execute("begin; ");
				Iterator iterator = listOfPages.iterator();
				while(iterator.hasNext()){
					GatherItem gatherItem = (GatherItem)iterator.next();
					if(gatherItem.isHidden()){
						continue;
					}
					ArrayList urls = gatherItem.getUrls();
					if((urls == null) || ((urls.size() > 0) && (gatherItem.getFlagMap() == null))){
						continue;
					}
					execute(
							SqlStatements
							.deleteBrokenLink(gatherItem
									.getLimit()));
					for (int i = 0; i < urls.size(); i++) {
						String url = (String) urls.get(i);
						Boolean status = (Boolean) gatherItem.getFlagMap()
								.get(url);
						// URLs missing from the flag map are not written.
						if (status == null) {
							continue;
						}
						execute(
								SqlStatements
								.insertBrokenLink(gatherItem
										.getLimit(), url,
										status.booleanValue()));

					}

				}
				execute("commit; ");
			}
		});
	}

	/**
	 * Runs on the caller's connection and raises its errors to the caller. The page rows for the
	 * referrer and link type are deleted, then one row per id is inserted. The list is copied
	 * before the loop.
	 */
	public void saveGatheredUrlIds(int referrerId, int linkType, final ArrayList gatheredUrlIds,
			CachedDatabaseBase logger) throws SQLite.Exception {
		if (gatheredUrlIds == null) {
			return;
		}
		logger.execute("begin; ");
		logger
		.execute(
				SqlStatements
				.deleteIndexedPage(referrerId,
						linkType));

		Iterator i = new ArrayList(gatheredUrlIds).iterator();
		while(i.hasNext()){
			String gatheredUrlId = (String) i.next();
			logger
			.execute(
					SqlStatements
					.insertIndexedPage(referrerId,
							linkType,
							gatheredUrlId));
		}
		logger.execute("commit; ");
	}

	/**
	 * Saves a group by deleting any stored group with its id and inserting it again with its items
	 * in list order (position j). The new group id is used for the item rows, but it is not
	 * written back into the object.
	 */
	public void saveLinkGroup(final LinkGroup group) {
		executeWriter(new DatabaseWriter() {
			@Override
			public void write() throws SQLite.Exception,
			ConfigurationException {
				if (group.getId() != -1) {
					execute(
							SqlStatements.deleteLinkGroup(group
									.getId()));
				}
				execute(SqlStatements
						.insertLinkGroup(group));
				int groupId = getLastInsertId();

				ArrayList links = group.getItems();

				for (int j = 0; j < links.size(); j++) {
					execute(
							SqlStatements
							.insertLinkGroupItem(
									groupId,
									(CategoryInfo) links
									.get(j), j));
				}
			}
		});
	}

	/**
	 * Deletes the group row by its id.
	 */
	public void deleteLinkGroup(final LinkGroup group) {
		executeWriter(new DatabaseWriter() {
			@Override
			public void write() throws SQLite.Exception,
			ConfigurationException {
				execute(
						SqlStatements
						.deleteLinkGroup(group
								.getId()));
			}
		});
	}

	/**
	 * Loads each group, then its items with a second query per group, both with and without a
	 * logger. With no logger, a reader of its own runs the queries. With a logger, a failure
	 * returns null.
	 */
	public ArrayList loadLinkGroups(
			CachedDatabaseBase logger) {
		if (logger == null) {
			final ArrayList groups = new ArrayList();

			DatabaseReader r = new DatabaseReader() {
				@Override
				public void read() throws SQLite.Exception,
				ConfigurationException {
					ResultSet rs = new ResultSet();
					query(
							SqlStatements
							.selectLinkGroups(), rs);
					Vector rows = rs.GetRows();
					for (int i = 0; i < rows.size(); i++) {
						String[] row = (String[]) rows.elementAt(i);
						int groupId = Integer.parseInt(row[0]);
						String groupName = row[1];

						ArrayList links = new ArrayList();
						ResultSet rss = new ResultSet();
						query(
								SqlStatements
								.selectLinkGroupItems(groupId),
								rss);
						Vector rowss = rss.GetRows();
						for(int k = 0; k < rowss.size(); k++ ) {
							String[] rows2 = (String[]) rowss.elementAt(k);
							links.add(new CategoryInfo(rows2[0], rows2[1],
									Integer.parseInt(rows2[2]),
									Integer.parseInt(rows2[3])));
						}
						LinkGroup newGroup = new LinkGroup(groupId, groupName,
								links);
						groups.add(newGroup);
					}
				}

				@Override
				public String getReaderName() {
					return "Reciprocal Relation Reader";
				}
			};
			AbstractProject
			.execute(
					getDatabase(), r);
			return groups;
		}
		try {
			ArrayList resultSet = new ArrayList();
			ResultSet groups = new ResultSet();
			logger.query(
					SqlStatements.selectLinkGroups(), groups);
			Vector rows = groups.GetRows();
			for (int i = 0; i < rows.size(); i++) {
				String[] row = (String[]) rows.elementAt(i);
				int groupId = Integer.parseInt(row[0]);
				String groupName = row[1];

				ArrayList links = new ArrayList();
				ResultSet result = new ResultSet();
				logger.query(
						SqlStatements.selectLinkGroupItems(groupId), result);
				Vector rows2 = result.GetRows();
				for (int k = 0; k < rows2.size(); k++) {
					String[] rs = (String[]) rows2.elementAt(k);
					links.add(new CategoryInfo(rs[0], rs[1],
							Integer.parseInt(rs[2]),
							Integer.parseInt(rs[3])));
				}

				LinkGroup newGroup = new LinkGroup(groupId, groupName, links);
				resultSet.add(newGroup);
			}
			return resultSet;
		} catch (SQLite.Exception e) {
			AbstractApplication.log(
					Level.INFO,
					"Could not load reciprocal relations", e);
		}
		return null;
	}

	/**
	 * Returns the keywords, reading them on first use.
	 */
	public Vector getKeywords() {
		return getKeywordsFrom(null);
	}

	/**
	 * A null result is not cached, so a failed read is tried again on the next call.
	 */
	public Vector getKeywordsFrom(CachedDatabaseBase logger) {
		if (this.keywords == null) {
			this.keywords = loadKeywords(logger);
		}
		return this.keywords;
	}

	/**
	 * Each keyword has its text in column 0, a byte in column 1 and a color as hex in column 2.
	 * For example, "ff0000" parses to 16711680, which is red. With no logger, failures propagate.
	 * With a logger, any failure is logged and gives null.
	 */
	public Vector loadKeywords(final CachedDatabaseBase logger) {
		if (logger == null) {
			final ResultSet rs = new ResultSet();
			DatabaseReader r = new DatabaseReader() {
				@Override
				public String getReaderName() {
					return "ReadKeywords";
				}

				@Override
				public void read() throws SQLite.Exception,
				ConfigurationException {
					query(
							SqlStatements.selectKeywords(), rs);
				}
			};
			AbstractProject.execute(getDatabase(), r);
			Vector rows = rs.GetRows();
			Vector resultSet = new Vector();
			for (int i = 0; i < rows.size(); i++) {
				String[] row = (String[]) rows.elementAt(i);
				resultSet.add(new Keyword(row[0], new Color(Integer.parseInt(
						row[2], 16)), Byte.parseByte(row[1])));
			}
			return resultSet;
		}
		try {
			ResultSet rs = new ResultSet();
			logger.query(
					SqlStatements.selectKeywords(), rs);
			Vector rows = rs.GetRows();
			Vector result = new Vector();
			for (int i = 0; i < rows.size(); i++) {
				String[] row = (String[]) rows.elementAt(i);
				result.add(new Keyword(row[0], new Color(Integer.parseInt(
						row[2], 16)), Byte.parseByte(row[1])));
			}
			return result;
		} catch (Throwable t) {
			Application.log(Level.INFO,
					"Could not read keywords", t);
		}
		return null;
	}

	/**
	 * Deletes all keywords and inserts the given ones, with no transaction, then takes the given
	 * vector as the cache.
	 */
	public void saveKeywords(final Vector keywords) {
		DatabaseWriter r = new DatabaseWriter() {
			@Override
			public void write() throws SQLite.Exception,
			ConfigurationException {
				execute(
						SqlStatements.deleteKeywords());
				for (int i = 0; i < keywords.size(); i++) {
					execute(
							SqlStatements.insertKeyword(
									(Keyword) keywords
									.get(i)));
				}
			}
		};
		AbstractProject.execute(getDatabase(), r);
		this.keywords = keywords;
	}

	/**
	 * Builds, but does not run, a writer for the non-global notes. A null or empty list gives
	 * null. State -1 deletes, 0 updates, 1 inserts, and any other state is skipped.
	 */
	public DatabaseWriter createNotesUpdater(final AbstractList notes) {
		if ((notes == null) || (notes.size() == 0)) {
			return null;
		}
		DatabaseWriter r = new DatabaseWriter() {
			@Override
			public String getWriterName() {
				return "UpdateNotesAdapter";
			}

			@Override
			public void write() throws SQLite.Exception {
				execute("begin; ");
				for (int i = 0; i < notes.size(); i++) {
					DateNote note = (DateNote) notes.get(i);
					if (note.isGlobal()) {
						continue;
					}
					switch (note.getState()) {
					case -1:
						execute(
								SqlStatements.deleteNote(note));
						break;
					case 0:
						execute(
								SqlStatements.updateNote(note));
						break;
					case 1:
						execute(
								SqlStatements.insertNote(note));
					}
				}

				execute("commit; ");
			}
		};
		return r;
	}

	/**
	 * Global counterpart of createNotesUpdater: only global notes are written, through
	 * executeGlobal.
	 */
	public DatabaseWriter createGlobalNotesUpdater(final AbstractList notes) {
		if ((notes == null) || (notes.size() == 0)) {
			return null;
		}
		DatabaseWriter r = new DatabaseWriter() {
			@Override
			public String getWriterName() {
				return "UpdateGlobalNotesAdapter";
			}

			@Override
			public void write() throws SQLite.Exception {
				executeGlobal("begin; ");
				for (int i = 0; i < notes.size(); i++) {
					DateNote note = (DateNote) notes.get(i);
					if (!note.isGlobal()) {
						continue;
					}
					switch (note.getState()) {
					case -1:
						executeGlobal(
								SqlStatements.deleteNote(note));
						break;
					case 0:
						executeGlobal(
								SqlStatements.updateNote(note));
						break;
					case 1:
						executeGlobal(
								SqlStatements.insertNote(note));
					}
				}

				executeGlobal("commit; ");
			}
		};
		return r;
	}

	/**
	 * Writes the email settings as preferences. Host, sender and user must not be null, since
	 * setPreference compares values with equals. Port and protocol are written only when set. If
	 * encryption fails, it is logged and the stored password is left as it was.
	 */
	public void saveEmailSettings(EmailSettings settings) {
		setPreference("ProjectEmail.EmailSMTP",
				settings.getHost());
		if (settings.getPort() != null) {
			setInt("ProjectEmail.SMTPPort",
					settings.getPort().intValue());
		}
		setPreference("ProjectEmail.SMTPSender",
				settings.getFrom());
		setBoolean("ProjectEmail.UseEmailAuth",
				settings.isEnabled());
		setPreference("ProjectEmail.EmailUser",
				settings.getUser());
		try {
			setPreference("projectEmail.EmailPassword",
					PasswordCipher.encrypt(new String(settings.getPassword())));
		} catch (Exception e) {
			AbstractApplication.log(Level.INFO,
					Message.Arg(Application.GetResources(), "encryption.error"), e);
		}

		if (settings.getProtocol() != null) {
			setPreference("ProjectEmail.SecurityType",
					settings.getProtocol());
		}
	}

	/**
	 * Missing values take defaults: empty strings, port 25, authentication off, protocol "0". A
	 * password that cannot be decrypted is logged and becomes null.
	 */
	public EmailSettings loadEmailSettings() {
		String password = null;
		try {
			password = PasswordCipher.decrypt(getString("projectEmail.EmailPassword",
					""));
		} catch (Exception e) {
			AbstractApplication.log(Level.INFO,
					Message.Arg(Application.GetResources(), "decryption.error"), e);
		}
		EmailSettings settings = new EmailSettings(getString("ProjectEmail.EmailSMTP",
				""), getString("ProjectEmail.EmailUser", ""), password,
				getString("ProjectEmail.SMTPSender", ""));
		settings
		.setPort(Integer.valueOf(getInt("ProjectEmail.SMTPPort",
				25)));
		settings
		.setEnabled(getBoolean("ProjectEmail.UseEmailAuth",
				false));
		settings
		.setProtocol(getString("ProjectEmail.SecurityType",
				"0"));
		return settings;
	}

	/**
	 * Maps each row id to a LinkRecord built from columns 1 to 10. Rows are removed from the
	 * result as they are read. A failure is logged and the rows read so far are returned.
	 */
	public IntHashTable loadIndexedPagesDetails(
			CachedDatabaseBase logger) {
		IntHashTable referrerData = new IntHashTable();
		ResultSet infoRS = new ResultSet();
		try {
			logger
			.query(
					SqlStatements.selectIndexedPagesDetails(),
					infoRS);
			Vector rows = infoRS.GetRows();
			while (rows.size() > 0) {
				String[] row = (String[]) rows.remove(0);
				int id = Integer.parseInt(row[0]);
				int referrerId = Integer.parseInt(row[1]);
				byte result = Byte
						.parseByte(
								row[2]);
				int bitFlags = Integer.parseInt(row[3]);
				int pageSize = Integer.parseInt(row[4]);
				int httpStatus = Integer
						.parseInt(row[5]);
				String foundOnPage = row[6];
				String referringUrl = row[7];
				String title = row[8];
				String description = row[9];
				String keywords = row[10];
				referrerData.put(id, new LinkRecord(result,
						referrerId, bitFlags, pageSize,
						httpStatus, foundOnPage, referringUrl,
						title, description,
						keywords));
			}
		} catch (SQLite.Exception e) {
			Application.log(Level.INFO,
					"Could not read IndexedPagesDetails", e);
		}
		return referrerData;
	}

	/**
	 * Updates the referrer's details row if one exists, otherwise inserts it.
	 */
	public void saveIndexedPageDetails(final int referrerId, final LinkRecord record) {
		DatabaseWriter r = new DatabaseWriter() {
			@Override
			public void write() throws SQLite.Exception,
			ConfigurationException {
				ResultSet info = new ResultSet();
				query(
						SqlStatements.selectIndexedPageDetails(referrerId),
						info);
				if (info.GetRowCount() > 0) {
					execute(
							SqlStatements.updateIndexedPageDetails(referrerId,
									record));
				} else {
					execute(
							SqlStatements.insertIndexedPageDetails(
									referrerId,
									record));
				}
			}
		};
		Project.execute(getDatabase(), r);
	}

	/**
	 * Saves a list of full URLs. Each URL is split into domain and path. A missing domain is
	 * created in black, a missing URL is inserted, and a stored URL has its link-page and excluded
	 * flags updated when they differ. The caches are updated as rows are added, so a later URL in
	 * the same list finds the domain or URL inserted earlier.
	 */
	private class TargetUrlListSaver extends DatabaseWriter {

		private Vector urlList;

		TargetUrlListSaver() {
		}

		public void setUrls(Vector urlList) {
			this.urlList = urlList;
		}

		@Override
		public void write() throws SQLite.Exception {
			if (this.urlList == null) {
				return;
			}
			try {
				// Read before the transaction, so the lookups below see the stored rows.
				ProjectStorage.this.refreshTargetDomains(this);
				ProjectStorage.this.refreshTargetUrls(this);
				execute("begin transaction;");
				for (int i = 0; i < this.urlList.size(); i++) {
					String fullURL = (String) this.urlList.get(i);

					String domainName = WebUtils
							.GetDomain(fullURL);

					String path = WebUtils.GetURLWithoutDomain(fullURL);

					TargetURLPath targetUrlPath = new TargetURLPath(path);

					TargetDomain targetDomain = ProjectStorage.this.targetDomainResults
							.GetValueByDomainName(domainName);
					// A domain unknown to the cache is inserted and added to it, so later URLs on
					// the same domain reuse it.
					if (targetDomain == null) {
						execute(
								SqlStatements
								.insertTargetDomain(
										WebUtils
												.GetHexStringFromColor(Color.black),
												domainName, (byte) 0));
						Integer targetDomainId = getLastInsertId();

						targetDomain = new TargetDomain(domainName, 0,
								targetDomainId,
								Byte.valueOf((byte) 0),
								Integer.valueOf(-1), false, 0, null);
						ProjectStorage.this.targetDomainResults.AddDomain(
								targetDomain, false);
					}
					Integer targetUrlId = (Integer) ProjectStorage.this.targetUrlResults
							.GetValue(
									targetDomain.GetID(),
									targetUrlPath);

					if (targetUrlId == null) {
						execute(
								SqlStatements
								.insertTargetUrl(
										targetDomain.GetID(),
										targetUrlPath));
						Integer newTargetUrlId = getLastInsertId();

						ProjectStorage.this.targetUrlResults.PutKeyValue(
								targetDomain.GetID(), targetUrlPath,
								newTargetUrlId);
						// its lookups (URL ids by domain) are read again with the new row
						ProjectStorage.this.targetUrlResults.SetInSync(false);
					} else {
						// the target url is already stored; update it if its link page or excluded flag changed
						TargetURLPath oldTargetUrlPath = ProjectStorage.this.targetUrlResults.GetURLByURLID(targetUrlId);
						if (oldTargetUrlPath != null) {
							if (oldTargetUrlPath.IsLinkPage() != targetUrlPath.IsLinkPage()
									|| oldTargetUrlPath.IsExcluded() != targetUrlPath.IsExcluded()) {
								this.execute(SqlStatements.updateTargetUrl(targetUrlId, targetUrlPath));
								oldTargetUrlPath.SetLinkPage(targetUrlPath.IsLinkPage());
								oldTargetUrlPath.SetExcluded(targetUrlPath.IsExcluded());
							}
						}
					}
				}
				execute("commit; ");

			} catch (SQLite.Exception e) {
				AbstractApplication.log(Level.INFO,
						"Cannot save target url : " + e.getMessage(), e);

				execute("ROLLBACK;");
			}
		}
	}

	/**
	 * Saves one target URL, creating its domain from the given domain's color, flag, index and
	 * filter settings when the domain is missing. savedUrlId holds the stored or new URL id. It is
	 * null if the writer did not reach that point.
	 */
	private class TargetUrlSaver extends DatabaseWriter {
		private TargetDomain targetDomain;
		private TargetURLPath targetPath;
		private Integer savedUrlId;

		TargetUrlSaver() {
		}

		/**
		 * Also clears the previous result, so a run that stops early reports null.
		 */
		public void setTarget(TargetDomain td, TargetURLPath path) {
			this.targetDomain = td;
			this.targetPath = path;
			this.savedUrlId = null;
		}

		public Integer getSavedUrlId() {
			return this.savedUrlId;
		}

		@Override
		public void write() throws SQLite.Exception {
			// Does nothing without both a domain and a path.
			if ((this.targetDomain == null) || (this.targetPath == null)) {
				return;
			}
			try {
				ProjectStorage.this.refreshTargetDomains(this);
				ProjectStorage.this.refreshTargetUrls(this);
				execute("begin transaction;");

				// The domain is looked up by name in the refreshed cache, not by the given
				// object's id.
				TargetDomain dbTargetDomain = ProjectStorage.this.targetDomainResults
						.GetValueByDomainName(this.targetDomain
								.GetDomain());

				if (dbTargetDomain == null) {
					execute(
							SqlStatements
							.insertTargetDomain(
									WebUtils
											.GetHexStringFromColor(this.targetDomain
													.GetColor()),
													this.targetDomain
													.GetDomain(),
													this.targetDomain.GetAutomaticAddition()));
					Integer targetDomainId = getLastInsertId();

					dbTargetDomain = new TargetDomain(
							this.targetDomain.GetDomain(), 0,
							targetDomainId,
							Byte.valueOf(this.targetDomain.GetAutomaticAddition()),
							this.targetDomain.GetIndex(),
							this.targetDomain.GetUseTargetsFilter(),
							this.targetDomain.GetTargetsFilterMatching(),
							this.targetDomain.GetTargetsFilter());

					ProjectStorage.this.targetDomainResults.AddDomain(dbTargetDomain, false);

				}
				this.savedUrlId = ((Integer) ProjectStorage.this.targetUrlResults.GetValue(
						dbTargetDomain.GetID(),
						this.targetPath));

				if (this.savedUrlId == null) {
					execute(
							SqlStatements
							.insertTargetUrl(
									dbTargetDomain.GetID(),
									this.targetPath));
					this.savedUrlId = getLastInsertId();

					ProjectStorage.this.targetUrlResults.PutKeyValue(dbTargetDomain.GetID(),
							this.targetPath, this.savedUrlId);
					// its lookups (URL ids by domain) are read again with the new row
					ProjectStorage.this.targetUrlResults.SetInSync(false);
				} else {
					// the target url is already stored; update it if its link page or excluded flag changed
					TargetURLPath oldTargetUrlPath = ProjectStorage.this.targetUrlResults.GetURLByURLID(this.savedUrlId);
					if (oldTargetUrlPath != null) {
						if (oldTargetUrlPath.IsLinkPage() != this.targetPath.IsLinkPage()
								|| oldTargetUrlPath.IsExcluded() != this.targetPath.IsExcluded()) {
							this.execute(SqlStatements.updateTargetUrl(this.savedUrlId,
									this.targetPath));
							oldTargetUrlPath.SetLinkPage(this.targetPath.IsLinkPage());
							oldTargetUrlPath.SetExcluded(this.targetPath.IsExcluded());
						}
					}
				}

				execute("commit; ");

			} catch (SQLite.Exception e) {
				AbstractApplication.log(Level.INFO,
						"Cannot save target url : " + e.getMessage(), e);

				execute("ROLLBACK;");
			}
		}

	}

	/**
	 * Refreshes the target domains and URLs, then takes the color of the domain that owns the URL
	 * id. The URL must belong to a known domain, since the lookup result is dereferenced.
	 */
	class TargetColorReader extends DatabaseReader {
		private Integer targetId;
		private Color color;

		public void setTargetId(Integer targetId) {
			this.targetId = targetId;
		}

		@Override
		public void read() throws SQLite.Exception {
			ProjectStorage.this.targetDomainResults = (refresh(
					ProjectStorage.this.targetDomainResults, SqlStatements
					.selectTargetDomains(), false));

			ProjectStorage.this.targetUrlResults = (refresh(
					ProjectStorage.this.targetUrlResults, SqlStatements
					.selectTargetUrls(), false));

			Integer domainId = ProjectStorage.this.targetUrlResults.GetDomainIDForURLID(this.targetId);
			this.color = ProjectStorage.this.targetDomainResults.GetValueByDomainID(domainId)
					.GetColor();
		}

		public Color getColor() {
			return this.color;
		}

		@Override
		public String getReaderName() {
			return "TargetColorReader";
		}
	}

	/**
	 * Sets status flags for each URL id against one target id, in one transaction. The referrer
	 * and target caches are read first, and a failed target refresh ends the run with done false.
	 * done is true only after the commit.
	 */
	class ReferrerUrlAdder extends DatabaseWriter {
		private boolean done;
		private Vector urls;
		private Integer targetId;

		void setUrls(Vector gatheredReferrers, Integer targetId) {
			this.urls = gatheredReferrers;
			this.targetId = targetId;
		}

		@Override
		public boolean isSuccessful() {
			return this.done;
		}

		public DataListener getChangeInfo() {
			return ProjectStorage.projectEvent;
		}

		@Override
		public void write() throws SQLite.Exception {
			this.done = false;
			ProjectStorage.this.refreshReferrers(true, true, true,
					this);
			try {
				ProjectStorage.this.targetDomainResults = (refresh(
						ProjectStorage.this.targetDomainResults, SqlStatements
						.selectTargetDomains(), false));
			} catch (SQLite.Exception e) {
				AbstractApplication.log(Level.INFO,
						"Unable to refresh target domains result set: "
								+ e.getMessage());

				return;
			}
			try {
				ProjectStorage.this.targetUrlResults = (refresh(
						ProjectStorage.this.targetUrlResults,
						SqlStatements.selectTargetUrls(), false));
			} catch (SQLite.Exception e) {
				AbstractApplication.log(Level.INFO,
						"Unable to refresh target urls result set: "
								+ e.getMessage());

				return;
			}
			try {
				execute("begin transaction;");
				for (int i = 0; i < this.urls.size(); i++) {
					Integer id = (Integer) this.urls.elementAt(i);

					execute(
							SqlStatements
							.updateGatheredReferrerURLStatusFlagsEx(this.targetId, id,
									false, false, true));

				}
				execute("commit; ");

				this.done = true;
			} catch (SQLite.Exception e) {
				AbstractApplication
				.log(
						Level.SEVERE,
						"Failed to add referrer URL: "
								+ e
								.getMessage(),
								e);
			}
		}
	}

	/**
	 * Moves each URL from status 0 to status 2 in one transaction, passing -1 as the flags
	 * argument. success is true only after the commit.
	 */
	class ReferrerUrlStatusUpdater extends DatabaseWriter {
		private Vector urls;

		void setUrls(Vector gatheredUrls) {
			this.urls = gatheredUrls;
		}

		public DataListener getChangeInfo() {
			return ProjectStorage.projectEvent;
		}

		@Override
		public void write() throws SQLite.Exception {
			this.success = false;

			execute("begin; ");
			int oldStatus = 0;
			int newStatus = 2;
			for (int i = 0; i < this.urls.size(); i++) {
				execute(
						SqlStatements.updateGatheredReferrerURLStatusWithFlags(
								(Integer) this.urls
								.elementAt(i),
								oldStatus, newStatus, -1));
			}
			execute("commit; ");

			this.success = true;
		}
	}

	/**
	 * Stores referrer URLs of several input kinds in one transaction, for each entry finding or
	 * inserting the referrer domain and then the URL. It also links URLs to labeled targets and
	 * replaces tag items. The caches are updated as rows are added, so a domain listed twice is
	 * inserted once. addedIds collects the id handled for each entry.
	 */
	class ReferrerUrlSaver extends DatabaseWriter {
		private boolean done;
		private Vector urls;
		boolean bRefreshURLSet;
		boolean bMainTargetSet;
		boolean bToExclude;
		Vector addedIds;

		/**
		 * Starts a fresh id list for each run.
		 */
		void setReferrers(Vector gatheredReferrers, boolean bRefreshURLdataSet,
				boolean bMainSetTarget, boolean bToExclude) {
			this.urls = gatheredReferrers;
			this.bRefreshURLSet = bRefreshURLdataSet;
			this.bMainTargetSet = bMainSetTarget;
			this.bToExclude = bToExclude;
			this.addedIds = new Vector();
		}

		Vector getAddedIds() {
			return this.addedIds;
		}

		@Override
		public boolean isSuccessful() {
			return this.done;
		}

		public DataListener getChangeInfo() {
			return ProjectStorage.projectEvent;
		}

		@Override
		public void write() throws SQLite.Exception {
			this.done = false;
			// Reads all referrers, with deleted URLs and illegal extensions included, so the
			// lookups below see every stored URL.
			ProjectStorage.this.refreshReferrers(true, true, true,
					this);
			try {
				ProjectStorage.this.targetDomainResults = (refresh(
						ProjectStorage.this.targetDomainResults, SqlStatements
						.selectTargetDomains(), false));
			} catch (SQLite.Exception e) {
				AbstractApplication.log(Level.INFO,
						"Unable to refresh target domains result set: "
								+ e.getMessage());

				return;
			}
			try {
				ProjectStorage.this.targetUrlResults = (refresh(
						ProjectStorage.this.targetUrlResults,
						SqlStatements.selectTargetUrls(), false));
			} catch (SQLite.Exception e) {
				AbstractApplication.log(Level.INFO,
						"Unable to refresh target urls result set: "
								+ e.getMessage());

				return;
			}
			try {
				execute("begin transaction;");
				for (int i = 0; i < this.urls.size(); i++) {
					Object obj = this.urls.elementAt(i);

					DomainParser referrerURL = null;
					ReferrerURLInfo gathered = null;

					// "-1" is the category name given to new domains, unless a Triple's suffix
					// names another.
					String referrerCategoryName = "-1";

					// The value -1 means no Compete figures were given. Only manual entries set
					// them.
					long compeleteRank = -1L;
					long compeleteVisits = -1L;
					long compeleteUniqueVisitors = -1L;
					Vector labeledTargetUrls = null;
					boolean isProspectUrl = false;
					// A parsed URL, or a labeled URL that also carries target URLs to link to,
					// gives only a path and a protocol.
					if ((obj instanceof DomainParser)) {
						referrerURL = (DomainParser) obj;
						gathered = new ReferrerURLInfo(
								referrerURL.getPath(),
								referrerURL.getProtocol());
					} else if ((obj instanceof Project.LabeledUrl)) {
						Project.LabeledUrl labeledTargetUrl = (Project.LabeledUrl) obj;
						labeledTargetUrls = labeledTargetUrl.getItems();

						referrerURL = labeledTargetUrl.getUrl();
						gathered = new ReferrerURLInfo(
								referrerURL.getPath(),
								referrerURL.getProtocol());
					} else if ((obj instanceof GatheredProspectURL)) {
						// A prospect from a search engine keeps its rank and, when it has one, its
						// category. isProspectUrl is passed to the insert.
						GatheredProspectURL tempGathered = (GatheredProspectURL) obj;

						isProspectUrl = true;
						referrerURL = tempGathered.GetURLInfo();

						gathered = new ReferrerURLInfo(
								referrerURL.getPath(),
								referrerURL.getProtocol(),
								tempGathered.GetRank(),
								(byte) -1, -1, -1, -1, null, null, false, -1.0D);

						if (tempGathered.GetReferrerCategory() != null) {
							gathered.SetCategoryID(tempGathered.GetReferrerCategory().GetId());
						}
					} else if ((obj instanceof ManuallyAddedReferrerURLInfo)) {
						// A manual entry carries Compete figures, a category and tags. A URL
						// without "://" is parsed in the other DomainParser form.
						ManuallyAddedReferrerURLInfo m = (ManuallyAddedReferrerURLInfo) obj;
						String manualUrl = m.GetURLPath();

						compeleteRank = m.GetCompeteRank();
						compeleteUniqueVisitors = m
								.GetCompeteUniqueVisitors();
						compeleteVisits = m.GetCompeteVisits();
						try {
							if (manualUrl.indexOf("://") == -1) {
								referrerURL = new DomainParser(
										manualUrl, true);
							} else {
								referrerURL = new DomainParser(
										manualUrl);
							}
						} catch (Throwable ignored) {
						}
						// A URL that could not be parsed leaves referrerURL null. Building the
						// info then fails, and the entry is skipped.
						try {
							gathered = new ReferrerURLInfo(
									referrerURL.getPath(),
									referrerURL.getProtocol(), (byte) -1,
									(byte) -1, -1, -1, -1, null,
									null, false, -1.0D);
						} catch (Throwable e) {
							continue;
						}
						gathered.SetCategoryID(m
								.GetCategoryID());
					} else if ((obj instanceof Triple)) {
						// A Triple gives the URL text, the category id as its number, and an
						// optional category name as its suffix.
						Triple t = (Triple) obj;

						String url = t.getText();
						try {
							if (url.indexOf("://") == -1) {
								referrerURL = new DomainParser(url, true);
							} else {
								referrerURL = new DomainParser(url);
							}
						} catch (Throwable ignored) {
						}
						try {
							gathered = new ReferrerURLInfo(
									referrerURL.getPath(),
									referrerURL.getProtocol(), (byte) -1,
									(byte) -1, -1, -1, -1, null,
									null, false, -1.0D);
						} catch (Throwable e) {
							continue;
						}
						gathered.SetCategoryID(t.getNumber());
						if ((t.getSuffix() != null)
								&& (t.getSuffix().trim()
										.length() > 0)) {
							referrerCategoryName = t.getSuffix()
									.trim();
						}
					}
					// These refreshes are not cleanups, so they read again only when out of sync.
					// Entries added to the caches in this run stay visible to later entries.
					ReferrerDomainsResultSet domains = ProjectStorage.this.refreshReferrerDomains(false, true, true,
							this);

					ReferrerResultSet referrers = ProjectStorage.this.refreshReferrers(false,
							true, true, this);

					int referrerCategoryId = -1;
					if (gathered.GetCategoryID() != null) {
						referrerCategoryId = gathered.GetCategoryID()
								.intValue();
					}
					// Entries without host, domain or path are skipped and get no id in addedIds.
					if ((referrerURL == null)
							|| (referrerURL.getHost() == null)
							|| (referrerURL.getDomain() == null)
							|| (referrerURL.getPath() == null)) {
						continue;
					}
					Integer referrerId = null;
					Integer domainId = null;
					boolean bIgnored = false;

					ReferrerDomain domain = domains.GetValueByDomainName(referrerURL
							.getDomain());
					// A new domain is inserted with the category name, added to the cache as
					// active, and its URLs are not marked ignored. An existing ignored domain
					// makes its new URLs ignored too.
					if (domain == null) {
						String sql = SqlStatements
								.insertReferrerDomain(
										referrerURL
										.getDomain(), referrerCategoryName);
						execute(sql);
						domainId = getLastInsertId();

						domain = new ReferrerDomain(-1.0D, referrerURL
								.getDomain(), domainId, (byte) -1,
								(byte) -1, -1, -1,
								ReferrerDomain.kActiveStatus.intValue(),
								"");
						domains.AddDomain(domain, true);
					} else {
						domainId = domain.GetID();
						bIgnored = domain.GetStatus() == ReferrerDomain.kIgnoredStatus
								.intValue();
					}
					// Compete figures are written only when all three were given. The cached
					// domain is updated with them as well.
					if ((compeleteRank != -1L)
							&& (compeleteVisits != -1L)
							&& (compeleteUniqueVisitors != -1L)) {
						execute(
								SqlStatements
								.updateCompeteRanks(domainId.intValue(),
										compeleteRank,
										compeleteVisits,
										compeleteUniqueVisitors));
						// keep the cached domain's compete ranks in line with the stored values
						domain.SetCompeteRank(compeleteRank);
						domain.SetCompeteVisits(compeleteVisits);
						domain.SetCompeteUniqueVisitors(compeleteUniqueVisitors);
					}
					ReferrerURLInfo gatheredTemp = referrers
							.GetValueByDomainID(domainId,
									gathered
									.GetURLPath());
					// A new URL is inserted with today's date and added to the referrer cache
					// under its domain. An existing one has its status flags updated from this
					// run's settings.
					if (gatheredTemp == null) {
						String insertSql = SqlStatements
								.buildGatheredReferrerURLInsert(
										domainId,
										gathered
										.GetURLPath(),
										gathered.GetProtocolCode(),
										this.bRefreshURLSet,
										gathered.GetRank(),
										isProspectUrl, bIgnored,
										referrerCategoryId,
										(ProjectStorage.this.getProject())
										.getJulianToday());

						execute(insertSql);
						referrerId = getLastInsertId();

						ReferrerURLInfo newInfo = new ReferrerURLInfo(
								gathered.GetURLPath());
						newInfo.SetGatheredReferrerID(referrerId);
						referrers.PutValueByGatheredReferrerID(domainId,
								referrerId, newInfo);
					} else {
						referrerId = gatheredTemp
								.GetGatheredReferrerID();
						String updateSql = SqlStatements
								.updateGatheredReferrerURLStatusFlagsEx(
										domainId,
										referrerId,
										this.bRefreshURLSet,
										this.bMainTargetSet,
										this.bToExclude);

						execute(updateSql);
					}

					this.addedIds.add(referrerId);
					// For each labeled target, the referrer is linked only when it is not yet
					// among the target's URL ids. The monitored row is inserted, and the referrer
					// is marked linked.
					for (int j = 0; (labeledTargetUrls != null)
							&& (j < labeledTargetUrls.size()); j++) {
						DomainParser labeledTarget = (DomainParser) labeledTargetUrls
								.elementAt(j);
						TargetDomain targetDomain = ProjectStorage.this.targetDomainResults
								.GetValueByDomainName(labeledTarget
										.getDomain());
						Integer targetId = (Integer) ProjectStorage.this.targetUrlResults
								.GetValue(
										targetDomain.GetID(),
										new TargetURLPath(labeledTarget
												.getPath()));

						IntHashSet connectedUrlsIds = ProjectStorage.this.loadContactIds(targetId,
								this);
						if (connectedUrlsIds
								.add(referrerId.intValue())) {
							String contactInfoSql = SqlStatements
									.insertMonitoredTarget(referrerId,
											targetId);
							execute(contactInfoSql);

							String reciprocalCandidate = SqlStatements
									.markReferrerURLLinked(referrerId.intValue());
							execute(reciprocalCandidate);
						}
					}
					// The tags of manual entries and prospects replace any stored item for the
					// same URL and tag. They are added to the cache too.
					if ((obj instanceof ManuallyAddedReferrerURLInfo)) {
						ManuallyAddedReferrerURLInfo m = (ManuallyAddedReferrerURLInfo) obj;
						if (m.GetTagIDs() != null) {
							int[] ids = m.GetTagIDs().getKeys();
							for (int tagId : ids) {
								LinkCategoryItem item = new LinkCategoryItem(
										referrerId,
										Integer.valueOf(tagId), 10,
										m.GetTitle(), m.GetMetaDescr());
								execute(
										SqlStatements
										.clearLinkCategoryItem(
												referrerId,
												Integer.valueOf(tagId)));
								execute(
										SqlStatements
										.insertLinkCategoryItem(item));
								ProjectStorage.this.linkCategoryItems.AddLinkItem(item);
							}
						}
					}
					if ((obj instanceof GatheredProspectURL)) {
						GatheredProspectURL p = (GatheredProspectURL) obj;
						if (p.GetTagIDs() != null) {
							int[] ids = p.GetTagIDs().getKeys();
							for (int tagId : ids) {
								LinkCategoryItem item = new LinkCategoryItem(
										referrerId,
										Integer.valueOf(tagId), 10, null, null);

								execute(
										SqlStatements.clearLinkCategoryItem(
												referrerId,
												Integer.valueOf(tagId)));
								execute(
										SqlStatements
										.insertLinkCategoryItem(item));
								ProjectStorage.this.linkCategoryItems.AddLinkItem(item);
							}
						}
					}
				}
				execute("commit; ");

				this.done = true;
			} catch (SQLite.Exception e) {
				AbstractApplication
				.log(
						Level.SEVERE,
						"Failed to add referrer URL: "
								+ e
								.getMessage(),
								e);
				// The rollback undoes rows that the caches already hold, so the caches are marked
				// out of sync to be read again.
				ProjectStorage.this.referrerResults.SetInSync(false);
				ProjectStorage.this.referrerDomainResults.SetInSync(false);
				ProjectStorage.this.linkCategoryItems.SetInSync(false);
				execute("rollback; ");
			}
		}
	}

	/**
	 * Saves a contact and replaces its email addresses, in one transaction. A new contact (id null
	 * or -1) is inserted, its id is set on the record, and it is added to contactInfo. An existing
	 * contact has its emails deleted first. Each email is then inserted, and new contacts' emails
	 * take the new id. After the commit, the record receives the email list.
	 */
	class ContactEmailSaver extends DatabaseWriter {
		private boolean done;
		private ReferrerRecord record;
		private EmailContactResultSet contacts;

		public void setContact(ReferrerRecord contactData, EmailContactResultSet list) {
			this.record = contactData;
			this.contacts = list;
		}

		@Override
		public String getWriterName() {
			return "ContactUpdater";
		}

		@Override
		public boolean isSuccessful() {
			return this.done;
		}

		@Override
		public void write() throws SQLite.Exception {
			this.done = false;

			execute("begin; ");
			boolean bNew = (this.record == null)
					|| (this.record.getId() == null)
					|| (this.record.getId().intValue() == -1);

			String sql = SqlStatements.saveContact(this.record);
			execute(sql);
			if (bNew) {
				int id = getLastInsertId();
				this.record.setReferrerId(Integer.valueOf(id));
				ProjectStorage.this.contactInfo.PutKeyValue(
						this.record.getCategoryId(),
						this.record.getId(),
						this.record.getDomainId(), true);
			}
			if (!bNew) {
				execute(
						SqlStatements.deleteContactEmails(this.record.getId()));
			}

			if (this.contacts != null) {
				Vector items = this.contacts.GetValues();
				for (int j = 0; j < items.size(); j++) {
					EmailContact item = (EmailContact) items.get(j);
					if (bNew) {
						item.setContactId(this.record.getId());
					}
					execute(
							SqlStatements
							.insertContactEmail(item));
				}
			}
			execute("commit; ");

			this.record.setContactResultSet(this.contacts);

			this.done = true;
		}
	}

	/**
	 * Saves one ContactHistory entry. A sent entry also records the contact date (and status) on
	 * the contact; a draft (day -1) sets the contact's draft flag when it has a subject or message
	 * and replaces the contact's earlier draft.
	 */
	class ScheduleSaver extends DatabaseWriter {
		/**
		 * done is true only after the commit. flag is passed to the last-contacted update as given
		 * by the isBuyer argument.
		 */
		private boolean done;
		private Integer targetId;
		private boolean flag;
		private TriggerTemplateData contactData;

		public void setData(Integer targetId, TriggerTemplateData contactData, boolean fl) {
			this.targetId = targetId;
			this.contactData = contactData;
			this.flag = fl;
		}

		@Override
		public boolean isSuccessful() {
			return this.done;
		}

		@Override
		public void write() throws SQLite.Exception {
			this.done = false;

			execute("begin; ");

			// A sent request records the date on the contact. An unsent entry with day -1 only
			// sets the draft flag. The subject and message must not be null, since their lengths
			// are read.
			if (this.contactData.isRequestSent()) {
				execute(
						SqlStatements
						.updateContactInfoLastContacted(this.contactData
								.getId(), this.targetId,
								this.contactData.getDate(),
								this.flag));
			}
			else
				if (this.contactData.getDate() == -1) {
					boolean includeMessage = (this.contactData
							.getSubject().length() > 0)
							|| (this.contactData
									.getMessage().length() > 0);
					execute(
							SqlStatements.updateContactInfoHasDraft(
									this.contactData
									.getId(),
									includeMessage));
				}

			// Deleting the unsent history before the insert leaves the contact with exactly one
			// draft.
			if (this.contactData.getDate() == -1) {
				execute(
						SqlStatements.deleteUnsentContactHistory(this.contactData
								.getId().intValue()));
			}
			execute(SqlStatements.insertContactHistory(this.contactData));

			execute("commit; ");

			this.done = true;
		}
	}

	/**
	 * Saves only the contact row, with no transaction and no emails. A new contact (id null or -1)
	 * gets its generated id and is added to contactInfo. Domain creation dates are then marked out
	 * of sync, so they are read again with this contact.
	 */
	class ContactSaver extends DatabaseWriter {
		private boolean done;
		private ReferrerRecord record;

		public void setContact(ReferrerRecord contactData) {
			this.record = contactData;
		}

		@Override
		public boolean isSuccessful() {
			return this.done;
		}

		@Override
		public void write() throws SQLite.Exception {
			this.done = false;

			boolean bNew =
					(this.record.getId() == null)
					|| (this.record.getId().intValue() == -1);

			String sql = SqlStatements.saveContact(this.record);
			execute(sql);
			if (bNew) {
				int id = getLastInsertId();
				this.record.setReferrerId(Integer.valueOf(id));
				ProjectStorage.this.contactInfo.PutKeyValue(
						this.record.getCategoryId(),
						this.record.getId(),
						this.record.getDomainId(), true);
			}

			ProjectStorage.this.domainCreationDates.SetInSync(false);

			this.done = true;
		}
	}

	/**
	 * Reads the first column of each input-value row, skipping nulls. setInput clears the values,
	 * so they stay null when the query fails.
	 */
	class SelectedInputValuesReader extends DatabaseReader {
		private Vector values;
		private int inputType;
		private int templateId;

		SelectedInputValuesReader() {
		}

		public void setInput(int inputType, int templateId) {
			this.inputType = inputType;
			this.templateId = templateId;
			this.values = null;
		}

		public Vector getValues() {
			return this.values;
		}

		@Override
		public void read() throws SQLite.Exception {
			ResultSet resultset = new ResultSet();
			try {
				query(
						SqlStatements
						.selectInputValues(this.inputType, this.templateId),
						resultset);
				this.values = new Vector();
				Vector rows = resultset.GetRows();
				for (int i = 0; i < rows.size(); i++) {
					String[] columnValues = (String[]) rows.elementAt(i);
					if ((columnValues != null)
							&& (columnValues[0] != null)) {
						this.values.addElement(columnValues[0]);
					}
				}
			} catch (SQLite.Exception e) {
				AbstractApplication.log(Level.INFO,
						"Could not retrieve the Selected Input values for ReportTemplateId="
						+ this.templateId + " and InputType=" + this.inputType,
						e);
			}
		}

		@Override
		public String getReaderName() {
			return "SelectedInputValuesReader";
		}
	}

	/**
	 * Builds, for one target domain (source) and one referrer domain (target), a map from each
	 * pair of source URL and referrer URL to a status. A pair found in the out-links query gets 1,
	 * a pair found in the links count evolution gets 2, and a pair found in both gets 3. Both
	 * domain names must be known, since their lookups are used directly.
	 */
	class ReciprocalReader extends DatabaseReader {
		private String sourceName;
		private String targetName;
		private HashtableResultSet statuses = new HashtableResultSet(new int[] { 0,
				1, 2 }, true, true);

		/**
		 * Empties the previous statuses, so each run starts from an empty map.
		 */
		public void setDomains(String source, String target) {
			this.sourceName = source;
			this.targetName = target;

			this.statuses.CleanupAll();
		}

		@Override
		public void read() throws SQLite.Exception {
			ProjectStorage.this.refreshTargetDomains(this);
			TargetDomain source = ProjectStorage.this.targetDomainResults
					.GetValueByDomainName(this.sourceName);
			ProjectStorage.this.refreshTargetUrls(this);
			ArrayList sourceUrlIds = ProjectStorage.this.targetUrlResults
					.GetURLIDsByDomainID(source.GetID());
			ReferrerDomain referrer = ProjectStorage.this.getReferrerDomainByName(this.targetName,
					true, this);
			ProjectStorage.this.refreshReferrers(false, true, true,
					this);
			ArrayList referrerUrlIds = ProjectStorage.this.referrerResults
					.GetGatheredReferrerIDsByDomainID(referrer
							.GetID());
			// The evolution query works with referrer ids, so each gathered id is mapped to its
			// referrer id first.
			ArrayList urlIds = new ArrayList();
			for (int index = 0; index < referrerUrlIds.size(); index++) {
				urlIds.add(ProjectStorage.this.referrerResults.GetReferrerIDByGatheredID((Integer) referrerUrlIds.get(index)));
			}
			IDResultSet outLinks = new IDResultSet(0, 1);
			query(SqlStatements
					.selectOutLinks(sourceUrlIds.size(), referrerUrlIds.size()),
					outLinks, SqlStatements.parameters(sourceUrlIds, referrerUrlIds));

			LinksCountEvolutionResultSet linksCountsEvolutionResultSet = new LinksCountEvolutionResultSet(
					0, 1, 2, 3);
			try {
				(ProjectStorage.this.getProject()).getLinksCountEvolutionFiltered(this, linksCountsEvolutionResultSet, sourceUrlIds, urlIds);
			} catch (ConfigurationException e1) {
				throw new SQLite.Exception(e1.getMessage());
			}

			// A source URL whose path cannot be parsed is skipped as a whole.
			Iterator iter = sourceUrlIds.iterator();

			while(iter.hasNext()){
				Integer sourceUrlId = (Integer) iter.next();
				try {
					TargetURLPath path = ProjectStorage.this.targetUrlResults
							.GetURLByURLID(sourceUrlId);
					DomainParser dSource = new DomainParser(
							path
							.GetPath(), this.sourceName);

					Collection links = outLinks.GetValues(sourceUrlId);
					if (links != null) {
						Iterator linksIter = links.iterator();
						while(linksIter.hasNext()){
							Integer referrerId = (Integer) linksIter.next();

							ReferrerURLInfo referrerInfo = ProjectStorage.this.referrerResults
									.GetValueByGatheredReferrerID(referrerId);

							DomainParser dLink = new DomainParser(
									referrerInfo
									.GetURLPath(),
									this.targetName);

							ReciprocalStatus oldStatus = (ReciprocalStatus) this.statuses
									.GetValue(dSource, dLink);
							// First found in the out-links pass gives 1. A pair already marked 2
							// becomes 3. The evolution pass below does the reverse, so both orders
							// end at 3.
							if (oldStatus == null) {
								this.statuses.PutKeyValue(dSource,
										dLink, ProjectStorage.reciprocalStatusOne);
							} else if (oldStatus.GetStatusCode() == 2) {
								this.statuses.PutKeyValue(dSource,
										dLink, ProjectStorage.reciprocalStatusThree);
							}
						}
					}
					Set gatheredLinks = linksCountsEvolutionResultSet.GetReferrerIDs(sourceUrlId);

					if (gatheredLinks != null) {
						Iterator gatheredLinksIter = gatheredLinks.iterator();
						while(gatheredLinksIter.hasNext()){
							Integer gatheredId = (Integer) gatheredLinksIter.next();

							ReferrerURLInfo referrerInfo = ProjectStorage.this.referrerResults
									.GetValueByReferrerID(gatheredId);

							DomainParser dLink = new DomainParser(
									referrerInfo
									.GetURLPath(),
									this.targetName);

							ReciprocalStatus oldStatus = (ReciprocalStatus) this.statuses
									.GetValue(dSource, dLink);
							if (oldStatus == null) {
								this.statuses.PutKeyValue(dSource,
										dLink, ProjectStorage.reciprocalStatusTwo);
							} else if (oldStatus.GetStatusCode() == 1) {
								this.statuses.PutKeyValue(dSource,
										dLink, ProjectStorage.reciprocalStatusThree);
							}
						}
					}
				} catch (MalformedURLException e) {
				}
			}
		}

		HashtableResultSet getStatuses() {
			return this.statuses;
		}

		@Override
		public String getReaderName() {
			return "ReciprocalReader";
		}
	}

	/**
	 * Counts the cached links between the source and target id sets. The count stays 0 unless the
	 * query returns one row with one column.
	 */
	class CachedLinksCountReader extends DatabaseReader {
		private Set sources;
		private Set targets;
		private int count = 0;

		void setIds(Set sources, Set targets) {
			this.sources = sources;
			this.targets = targets;
			this.count = 0;
		}

		int getCount() {
			return this.count;
		}

		@Override
		public void read() throws SQLite.Exception {
			ResultSet rs = new ResultSet();
			query(
					SqlStatements.selectCachedLinksCount(
							this.sources, this.targets), rs);
			Vector vectors = rs.GetRows();
			if (vectors.size() == 1) {
				String[] countRow = (String[]) vectors.get(0);
				if (countRow.length == 1) {
					this.count = Integer.parseInt(countRow[0]);
				}
			}
		}

		@Override
		public String getReaderName() {
			return "Step3CachedLinksCountReader";
		}
	}

	/**
	 * Maps the domain id of each gathered URL id to null, using the map as a set. Null ids are
	 * skipped, and unknown ids are logged and skipped.
	 */
	class ReferrerDomainIdReader extends DatabaseReader {
		private HashMap domainMap;
		private Set urlIds;

		void setGatheredIds(Set gatheredReferrerIds) {
			this.urlIds = gatheredReferrerIds;
		}

		HashMap getDomainMap() {
			return this.domainMap;
		}

		@Override
		public void read() throws SQLite.Exception {
			this.domainMap = new HashMap();

			Iterator iter = this.urlIds.iterator();
			while(iter.hasNext()){
				Integer gatheredId = (Integer) iter.next();
				if (gatheredId == null) {
					continue;
				}
				ReferrerURLInfo info = ProjectStorage.this.getReferrerUrlByGatheredId(
						gatheredId, false, this);

				if (info == null) {
					AbstractApplication.log(Level.INFO,
							"Step2ReferrerDomainIDReader found null RefererURLInfo for id="
									+ gatheredId);
				} else {
					this.domainMap.put(info.GetDomainID(), null);
				}
			}
		}

		@Override
		public String getReaderName() {
			return "Step2ReferrerDomainIDReader";
		}
	}

	/**
	 * Collects the gathered URL ids of the given referrer domains, without deleted URLs. With no
	 * domains, the result stays null.
	 */
	class ReferrerDomainUrlIdReader extends DatabaseReader {
		private ArrayList domainIds;
		private HashSet gatheredIds;

		void setDomainIds(ArrayList domainIds) {
			this.domainIds = domainIds;
			this.gatheredIds = null;
		}

		@Override
		public void read() throws SQLite.Exception {
			ProjectStorage.this.refreshReferrers(false, false, true,
					this);
			if ((this.domainIds == null) || (this.domainIds.size() <= 0)) {
				return;
			}
			this.gatheredIds = new HashSet();

			for (int i = 0; i < this.domainIds.size(); i++) {
				Integer domainId = (Integer) this.domainIds.get(i);
				ArrayList gatheredDomainIds = ProjectStorage.this.referrerResults
						.GetGatheredReferrerIDsByDomainID(domainId);
				if (gatheredDomainIds == null) {
					continue;
				}
				this.gatheredIds.addAll(gatheredDomainIds);
			}
		}

		HashSet getGatheredIds() {
			return this.gatheredIds;
		}

		@Override
		public String getReaderName() {
			return "ReferrerDomainToURLIDReader";
		}
	}

	/**
	 * Selects the referrer URL ids for step 2 from all domains. An id is kept when a full update
	 * runs or the id is not excluded, and also when partial updates are off, no allowed set is
	 * given, or the id is allowed. For example, with no full update and partial updates on,
	 * excluded id 7 is dropped, and id 8 is kept only if it is in the allowed set. excludedIds
	 * must not be null unless a full update runs.
	 */
	class ReferrerUrlIdReader extends DatabaseReader {
		private HashSet excludedIds;
		private HashSet resultIds;
		private HashSet allowedIds;

		void setFilters(HashSet excludedIds, HashSet allowedIds) {
			this.excludedIds = excludedIds;
			this.allowedIds = allowedIds;
		}

		@Override
		public void read() throws SQLite.Exception {
			this.resultIds = new HashSet();

			ProjectStorage.this.refreshReferrerDomains(true,
					false, true, this);

			Collection domains = ProjectStorage.this.referrerDomainResults
					.GetValues();

			ProjectStorage.this.refreshReferrers(true, false,
						true, this);
			if ((domains == null) || (domains.size() <= 0)) {
				return;
			}

			Iterator iter = domains.iterator();
			while (iter.hasNext()){
				ReferrerDomain domain = (ReferrerDomain) iter.next();

				Integer domainId = domain.GetID();
				ArrayList referrerIDs = ProjectStorage.this.referrerResults
						.GetGatheredReferrerIDsByDomainID(domainId);
				if (referrerIDs == null) {
					continue;
				}

				for (int i = 0; i < referrerIDs.size(); i++) {
					Integer referrerId = (Integer) referrerIDs.get(i);
					if (((ProjectStorage.this.getProject()).isFullUpdate()
							|| (!this.excludedIds.contains(referrerId)))
							&& ((!UpdatePreferences.isPartialUpdateEnabled())
									|| (this.allowedIds == null) || (this.allowedIds
											.contains(referrerId)))) {
						this.resultIds.add(referrerId);
					}
				}
			}
		}

		HashSet getResultIds() {
			return this.resultIds;
		}

		@Override
		public String getReaderName() {
			return "Step2ReferrerURLIDReader";
		}
	}

	/**
	 * Returns the names of the referrer domains, read without deleted ones.
	 */
	class ReferrerDomainNamesReader extends DatabaseReader {
		private Set domainNames;

		@Override
		public void read() throws SQLite.Exception {
			this.domainNames = null;
			ProjectStorage.this.refreshReferrerDomains(false,
					false, true, this);

			this.domainNames = ProjectStorage.this.referrerDomainResults.GetDomainNames();
		}

		Set getDomainNames() {
			return this.domainNames;
		}

		@Override
		public String getReaderName() {
			return "Step2ReferrerDomainReader";
		}
	}

	/**
	 * Refreshes the targets, then maps each domain name to the paths of its URLs.
	 */
	class TargetUrlReader extends DatabaseReader {
		private HashMap urlMap;

		@Override
		public void read() throws SQLite.Exception {
			ProjectStorage.this.targetDomainResults = (refresh(
					ProjectStorage.this.targetDomainResults, SqlStatements
					.selectTargetDomains(), false));

			ProjectStorage.this.targetUrlResults = (refresh(
					ProjectStorage.this.targetUrlResults, SqlStatements
					.selectTargetUrls(), false));

			this.urlMap = new HashMap();

			Iterator iter = ProjectStorage.this.targetDomainResults.GetValues().iterator();
			while(iter.hasNext()){
				TargetDomain targetDomain = (TargetDomain) iter.next();
				this.urlMap.put(targetDomain.GetDomain(), ProjectStorage.this.targetUrlResults.GetSecondaryKeys(targetDomain.GetID()));
			}
		}

		HashMap getUrlMap() {
			return this.urlMap;
		}

		@Override
		public String getReaderName() {
			return "Step2TargetURLReader";
		}
	}

	/**
	 * Collects target URL ids and domain ids by one of three modes. With neither names nor
	 * parsers, it takes all targets. With parsers, it takes exactly one URL per domain and path.
	 * With names, it takes the URLs of each named domain, filtered. The sets are replaced at each
	 * run, so callers must read them before the next run.
	 */
	class TargetIdReader extends DatabaseReader {
		private HashSet targetIds = new HashSet();
		private HashSet domainIds = new HashSet();
		private DomainParser[] parsers;
		private String[] names;
		private boolean useLinkPages;
		private boolean excludeFlag;
		private boolean pathsOnly;

		/**
		 * The arrays are copied, so later changes by the caller do not affect a configured run.
		 */
		public void configure(String[] targetDomains, boolean limitToLinkPages,
				boolean excludeCurrent, DomainParser[] newTargetDomainPaths,
				boolean excludePathUrls) {
			if (targetDomains != null) {
				this.names = new String[targetDomains.length];
				for (int index = 0; index < targetDomains.length;
				index++) {
					this.names[index] = targetDomains[index];
				}
			} else {
				this.names = null;
			}
			if (newTargetDomainPaths != null) {
				this.parsers = new DomainParser[newTargetDomainPaths.length];

				for (int index = 0; index < newTargetDomainPaths.length; index++) {
					this.parsers[index] = newTargetDomainPaths[index];
				}
			} else {
				this.parsers = null;
			}
			this.pathsOnly = excludePathUrls;
			this.useLinkPages = limitToLinkPages;
			this.excludeFlag = excludeCurrent;
		}

		@Override
		public void read() throws SQLite.Exception {
			this.targetIds = new HashSet();
			this.domainIds = new HashSet();

			ProjectStorage.this.targetUrlResults = (refresh(
					ProjectStorage.this.targetUrlResults, SqlStatements
					.selectTargetUrls(), false));

			// Only the URLs are read here; domain rows are read only in the modes that look
			// domains up by name.
			if ((this.names == null) || (this.names.length <= 0)) {
				if ((this.parsers == null)
						|| (this.parsers.length <= 0)) {
					this.domainIds.addAll(ProjectStorage.this.targetUrlResults
							.GetDomainIDsByURLID().values());

					addAllTargets();
				} else {

					ProjectStorage.this.targetDomainResults = (refresh(
							ProjectStorage.this.targetDomainResults,
							SqlStatements.selectTargetDomains(), false));

					for (int i = 0; i < this.parsers.length; i++) {
						DomainParser dp = this.parsers[i];
						TargetDomain domain = ProjectStorage.this.targetDomainResults
								.GetValueByDomainName(dp
										.getDomain());
						if (domain == null) {
							continue;
						}
						this.domainIds.add(domain.GetID());
						// A path that is not stored adds null to the set.
						this.targetIds.add(ProjectStorage.this.targetUrlResults.GetValue(
								domain.GetID(),
								new TargetURLPath(dp
										.getPath())));
					}
				}
			} else {
				ProjectStorage.this.targetDomainResults = (refresh(
						ProjectStorage.this.targetDomainResults, SqlStatements
						.selectTargetDomains(), false));

				for (int i = 0; i < this.names.length; i++) {
					TargetDomain domain = ProjectStorage.this.targetDomainResults
							.GetValueByDomainName(this.names[i]);

					if (domain == null) {
						continue;
					}

					this.domainIds.add(domain.GetID());
					addDomainTargets(domain.GetID());
				}
			}
		}

		/**
		 * Filters run only when link pages or the excluded flag are asked for. Link mode skips
		 * non-link pages, the excluded flag skips excluded URLs, and pathsOnly skips paths other
		 * than "/" or "". For example, with pathsOnly and the excluded flag, "/" and "" are kept
		 * and "/a" is skipped. Without either of the first two, every URL of the domain is taken
		 * and pathsOnly has no effect.
		 */
		private void addDomainTargets(Integer domainId) {
			if ((this.useLinkPages) || (this.excludeFlag)) {
				Collection targetPaths = ProjectStorage.this.targetUrlResults
						.GetURLPathsByDomainID(domainId);

				Iterator iter = targetPaths.iterator();
				while(iter.hasNext()){
					TargetURLPath urlPath = (TargetURLPath) iter.next();

					Integer targetId = (Integer) ProjectStorage.this.targetUrlResults
							.GetValue(domainId,
									urlPath);
					if (((this.useLinkPages) &&
							(!urlPath.IsLinkPage())) || (
							(this.excludeFlag) && (urlPath.IsExcluded())) || (
									(this.pathsOnly) && (
											(!urlPath.GetPath().equals("/")) &&
											(urlPath.GetPath().length() != 0)))) {
						continue;
					}
					this.targetIds.add(targetId);
				}
			} else {
				this.targetIds.addAll(ProjectStorage.this.targetUrlResults.GetValues(domainId));
			}
		}

		/**
		 * Applies the same filter to every known domain, or with no filter takes every target id
		 * at once.
		 */
		private void addAllTargets() {
			if ((this.useLinkPages) || (this.excludeFlag)) {
				Iterator iter = this.domainIds.iterator();
				while(iter.hasNext()){
					Integer domainId = (Integer) iter.next();
					addDomainTargets(domainId);
				}
			} else {
				this.targetIds.addAll(ProjectStorage.this.targetUrlResults.GetTargetIDs());
			}
		}

		public HashSet getTargetIds() {
			return this.targetIds;
		}

		public HashSet getDomainIds() {
			return this.domainIds;
		}

		@Override
		public String getReaderName() {
			return "TargetIDInputReader";
		}
	}

	/**
	 * Fills template settings by name. The first column of the template row goes to setFlags, the
	 * engines are resolved from their stored ids to names through the registry, and the import
	 * files are added. done is set only when all three parts were read, and an unknown template
	 * leaves it false.
	 */
	class UpdateTemplateReader extends DatabaseReader {
		private boolean done;
		private TemplateSettings settings;

		public void setSettings(TemplateSettings settings) {
			this.settings = settings;
		}

		public boolean isDone() {
			return this.done;
		}

		@Override
		public void read() throws SQLite.Exception {
			this.done = false;
			String id = ProjectStorage.this.getTemplateId(
					this.settings.getName(),
					this);
			if (id == null) {
				return;
			}
			String[] rowResult = null;
			try {
				ResultSet rs = new ResultSet();
				query(
						SqlStatements
								.selectUpdateTemplate(id), rs);
				rowResult = (String[]) rs.GetRows().elementAt(0);
			} catch (SQLite.Exception e) {
				AbstractApplication.log(Level.INFO,
						"ProjectStorage.LoadUpdateTemplate " + e.getMessage(),
						e);
			}
			if ((rowResult == null)
					|| (rowResult.length < 1)) {
				AbstractApplication.log(Level.INFO,
						"Resultset null for Template : id=" + id);
				return;
			}
			int maxAge = Integer.valueOf(rowResult[0]).intValue();
			this.settings.setFlags(maxAge);

			Vector ses = new Vector();
			try {
				ResultSet rs = new ResultSet();
				query(
						SqlStatements
						.selectTemplateSearchEngines(id), rs);
				for (int index = 0; index < rs.GetRowCount(); index++) {
					String sename = ((String[]) rs.GetRows()
							.elementAt(index))[0];

					ses.addElement(Application.GetSearchEngineManager().getNameById(sename));
				}
				this.settings.setItems(ses);
			} catch (SQLite.Exception e) {
				AbstractApplication.log(Level.INFO,
						"Cannot read ses for update template "
								+ this.settings.getName(), e);
				return;
			}
			Vector files = new Vector();
			try {
				ResultSet rs = new ResultSet();
				query(
						SqlStatements
						.selectTemplateImportFiles(id), rs);
				for (int index = 0; index < rs.GetRowCount(); index++) {
					String filePath = ((String[]) rs
							.GetRows().elementAt(index))[0];
					files.addElement(filePath);
				}
				this.settings.setEntries(files);
			} catch (SQLite.Exception e) {
				AbstractApplication.log(Level.INFO,
						"Cannot read import files for update template "
								+ this.settings.getName(), e);
				return;
			}
			this.done = true;
		}

		@Override
		public String getReaderName() {
			return "UpdaterTemplateReader";
		}
	}

	/**
	 * Loads a named schedule. All scheduler rows are read into schedulerTemplates, and the options
	 * of this template into schedulerOptions. Missing or unparsable options take defaults: hour,
	 * minute, scheduler choice and daily option 0; day of month, every-x-days, days of week and
	 * months of year 1; start date DEFAULT_START_DATE. Enabled is true only for the exact text
	 * "true". done is true only after every option is set.
	 */
	class SchedulerTemplateReader extends DatabaseReader {
		private boolean done;
		private ScheduleBase schedule;

		public boolean isDone() {
			return this.done;
		}

		public void setSchedule(ScheduleBase schedule) {
			this.schedule = schedule;
		}

		@Override
		public void read() throws SQLite.Exception {
			this.done = false;
			ProjectStorage.this.schedulerTemplateId = ProjectStorage.this.getTemplateId(
					this.schedule.getName(),
					this);
			if (ProjectStorage.this.schedulerTemplateId == null) {
				return;
			}
			// Emptied before each query, so a failed load does not mix old rows with new ones.
			ProjectStorage.this.schedulerTemplates.CleanupAll();
			try {
				query(
						SqlStatements
						.selectSchedulerTemplates(),
						ProjectStorage.this.schedulerTemplates);
			} catch (SQLite.Exception e) {
				AbstractApplication.log(Level.INFO,
						"Unable to load scheduler template", e);
				return;
			}

			ProjectStorage.this.schedulerOptions.CleanupAll();
			try {
				query(
						SqlStatements
						.selectSchedulerOptions(ProjectStorage.this.schedulerTemplateId),
						ProjectStorage.this.schedulerOptions);
			} catch (SQLite.Exception e) {
				AbstractApplication.log(Level.INFO,
						"Unable to load scheduler template options", e);
				return;
			}
			// A missing option reads as null, which selects the default below.
			Object hourValue = ProjectStorage.this.schedulerOptions.GetValue("hour", null);
			Object minuteValue = ProjectStorage.this.schedulerOptions.GetValue("minute", null);
			Object dayOfMonthValue = ProjectStorage.this.schedulerOptions.GetValue("dayxofmonth", null);
			Object everyXDaysValue = ProjectStorage.this.schedulerOptions.GetValue("everyxdays", null);
			Object enabledValue = ProjectStorage.this.schedulerOptions.GetValue("enabled", null);
			Object schedulerChoiceValue = ProjectStorage.this.schedulerOptions.GetValue("schedulerchoice", null);
			Object startDateValue = ProjectStorage.this.schedulerOptions.GetValue("startdate", null);
			Object daysOfWeekValue = ProjectStorage.this.schedulerOptions.GetValue("daysofweek", null);
			Object monthsOfYearValue = ProjectStorage.this.schedulerOptions.GetValue("monthsofyear", null);
			Object dailyOptionValue = ProjectStorage.this.schedulerOptions.GetValue("dailyoption", null);
			try {
				this.schedule.setHour(hourValue == null ? 0
						: Integer.parseInt((String) hourValue));
			} catch (NumberFormatException e) {
				this.schedule.setHour(0);
			}
			try {
				this.schedule.setMinute(minuteValue == null ? 0
						: Integer.parseInt((String) minuteValue));
			} catch (NumberFormatException e) {
				this.schedule.setMinute(0);
			}
			try {
				this.schedule.setDayOfMonth(dayOfMonthValue == null ? 1
						: Integer.parseInt((String) dayOfMonthValue));
			} catch (NumberFormatException e) {
				this.schedule.setDayOfMonth(1);
			}
			try {
				this.schedule.setEveryXDays(everyXDaysValue == null ? 1
						: Integer.parseInt((String) everyXDaysValue));
			} catch (NumberFormatException e) {
				this.schedule.setEveryXDays(1);
			}
			this.schedule.setEnabled(enabledValue == null ? false
					: ((String) enabledValue).compareTo("true") == 0);
			try {
				this.schedule.setSchedulerChoice(schedulerChoiceValue == null ? 0
						: Integer.parseInt((String) schedulerChoiceValue));
			} catch (NumberFormatException e) {
				this.schedule.setSchedulerChoice(0);
			}
			try {
				this.schedule.setStartDate(startDateValue == null ? ScheduleBase.DEFAULT_START_DATE
						: Integer.parseInt((String) startDateValue));
			} catch (NumberFormatException e) {
				this.schedule.setStartDate(ScheduleBase.DEFAULT_START_DATE);
			}
			try {
				this.schedule.setDaysOfWeek(daysOfWeekValue == null ? 1
						: Integer.parseInt((String) daysOfWeekValue));
			} catch (NumberFormatException e) {
				this.schedule.setDaysOfWeek(1);
			}
			try {
				this.schedule.setMonthsOfYear(monthsOfYearValue == null ? 1
						: Integer.parseInt((String) monthsOfYearValue));
			} catch (NumberFormatException e) {
				this.schedule.setMonthsOfYear(1);
			}
			try {
				this.schedule.setDailyOption(dailyOptionValue == null ? 0
						: Integer.parseInt((String) dailyOptionValue));
			} catch (NumberFormatException e) {
				this.schedule.setDailyOption(0);
			}
			this.done = true;
		}

		@Override
		public String getReaderName() {
			return "SchedulerTemplateReader";
		}
	}

    /**
     * The report setting keys of older databases (key) that this project's database names
     * otherwise (value); this version renames none.
     */
    public java.util.Map getKeyMap() {
        return new java.util.HashMap();
    }
}
