package com.evdevel.reporttemplate;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.ConfigurationException;
import com.evdevel.db.CachedDatabaseBase;
import com.evdevel.db.DatabaseOperation;
import com.evdevel.db.ProjectDatabase2;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectDbReaderTask;
import com.evdevel.project.ProjectInformation;
import com.evdevel.project.ProjectSettings2;
import com.evdevel.reports.CssFileLocator;
import com.evdevel.resultset.DoubleHashtableResultSet;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.resultset.ReportFTPResultSet;
import com.evdevel.util.FileUtils;
import com.evdevel.util.FtpProfile;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.ReportHtmlBuilder;
import com.evdevel.util.addressbook.AddressBookStore;
import com.evdevel.util.email.EmailRecipient;
import com.evdevel.util.ftp.FtpProfileStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.zip.ZipOutputStream;

import javax.swing.Icon;

/**
 * Base class for templates 
 */
public abstract class AbstractReportTemplate extends SettingsStore2 {

	public static final String TYPE_KEY = "ReportTemplateType";
	public static final String EXTENSION_KEY = "ReportTemplateExtension";
	public static final String FILTER_KEY = "ReportTemplateFilter";
	public static final String EMAIL_KEY = "ReportTemplateEmail";
	public static final String NOTIFY_EMAIL_KEY = "ReportTemplateNotifyEmail";
	public static final String USE_FTP_KEY = "ReportTemplateUseFTP";
	public static final String SAVE_KEY = "ReportTemplateSave";
	public static final String OPEN_KEY = "ReportTemplateOpen";
	public static final String CHARTS_KEY = "ReportTemplateCharts";
	public static final String COLOR_KEY = "ReportTemplateColor";
	public static final String PATH_KEY = "ReportTemplatePath";
	public static final String LEGEND_KEY = "ReportTemplateLegend";
	public static final String ZIP_KEY = "ReportTemplateZip";
	public static final String SEND_EMAIL_CONFIRMATION_KEY = "ReportTemplateSendEmailConfirmation";
	public static final String UPLOAD_AS_ZIP_KEY = "ReportTemplateUploadAsZip";
	public static final String EMAIL_TEXT_KEY = "ReportTemplateEmailText";
	public static final String CHART_MIN_VALUE_KEY = "ReportTemplateChartMinValue";
	public static final String CHART_MAX_VALUE_KEY = "ReportTemplateChartMaxValue";
	public static final String CHART_START_DATE_KEY = "ReportTemplateChartStartDate";
	public static final String CHART_STOP_DATE_KEY = "ReportTemplateChartStopDate";
	public static final String CHART_TIME_RANGE_INDEX_KEY = "ReportTemplateChartTimeRangeIndex";
	public static final String CHART_POS_RANGE_INDEX_KEY = "ReportTemplateChartPosRangeIndex";
	public static final String TITLE_KEY = "ReportTemplateTitle";
	public static final String CUSTOM_FILE_NAME_KEY = "ReportTemplateCustomFileName";
	public static final String CUSTOM_HAS_DEFAULT_NAME_KEY = "ReportTemplateCustomHasDefaultName";
	public static final String CUSTOM_HAS_DATE_IN_NAME_KEY = "ReportTemplateCustomHasDateInName";
	public static final String CUSTOM_HAS_TIME_IN_NAME_KEY = "ReportTemplateCustomHasTimeInName";
	public static final String CUSTOM_HAS_PROJECT_IN_NAME_KEY = "ReportTemplateCustomHasProjectInName";
	public static final String SHOW_LEGEND_KEY = "ReportTemplateShowLegend";
	public static final String SHOW_LEGEND_ON_EACH_PAGE_KEY = "ReportTemplateShowLegendOnEachPage";

	private static final String RANK_AS_ZIP_KEY = "export.rank.generate.as.zip";
	private static final String CREATE_FTP_TEMPLETIZED_PATH_KEY = "kCreateFTPTempletizedPath";
	private static final String TEMPLETIZED_PATH_ORDER_KEY = "kTempletizedPathComponentsOrder";
	private static final String TEMPLETIZED_PATH_SELECTION_KEY = "kTempletizedPathComponentsSelection";
	private static final String TEMPLETIZED_FTP_PATH_ORDER_KEY = "kTempletizedFTPPathComponentsOrder";
	private static final String TEMPLETIZED_FTP_PATH_SELECTION_KEY = "kTempletizedFTPPathComponentsSelection";
	
	private static final String CUSTOM_PREVIOUS_DATE_KEY = "kCustomPreviousDate";
	private static final String CUSTOM_PREVIOUS_DATE_VALUE_KEY = "kCustomPreviousDateValue";
	
	private static final String STYLE_DIR_NAME = "style";
	private static final String USE_GLOBAL_STYLE_KEY = "AbstractReportTemplate.kUseGlobalStyle";
	private static final boolean DEFAULT_ENABLED = true;
	private static final String WEB_CSS_STYLE_KEY = "AbstractReportTemplate.kWEBCSSStyle";
	private static final String EMPTY_STRING = "";
	private static final String LOCAL_CSS_STYLE_KEY = "AbstractReportTemplate.kLocalCSSStyle";
	public static final String DEFAULT_CSS_STYLE = "classic";
	private static final String IS_LOCAL_CSS_STYLE_KEY = "AbstractReportTemplate.kIsLocalCSSStyle";
	private static final boolean DEFAULT_IS_LOCAL_CSS_STYLE = true;
	private static final String IS_CSS_STYLE_EMBEDDED_KEY = 
			"AbstractReportTemplate.kIsCSSStyleEmbedded";
	private static final boolean DEFAULT_IS_CSS_STYLE_EMBEDDED = true;
	private String[] menuKeys;
	private static final String USE_INSERT_EMAIL_FILE_TEXT_KEY = 
			"AbstractReportTemplate.kUseInserEmailFileText";
	private static final boolean DEFAULT_USE_INSERT_EMAIL_FILE_TEXT = false;
	private static final String INSERT_EMAIL_FILE_TEXT_PATH_KEY = 
			"AbstractReportTemplate.kInsertEmailFileTextPath";
	private static final String DEFAULT_EMAIL_TEXT_PATH = EMPTY_STRING;
	
	
	/**
	 * Gets current resource bundle.
	 */
	protected ResourceBundle resourceBundle = AbstractApplication.getResourceBundle();
	
	/**
	 * Setting key for which day should be use for the "dated" settings
	 */
	public static final String DAY_KEY = "ReportTemplateDay"; 
	
	/**
	 * Setting key for the previous day
	 */
	public static final String PREV_DAY_KEY = "ReportTemplatePrevDay"; 
	
	/**
	 * Setting key for the previous day comparison
	 */
	public static final String SHOW_COMPARISON_KEY = "ReportTemplateShowComparison";
	
	/**
	 * Setting key for using multiple styles for the Reports
	 */
	public static final String USE_GLOBAL_STYLE_TEMPLATE_KEY = "ReportTemplateUseGlobalStyle";
	
	/**
	 * Setting key for storing the subject of the email
	 */
	public static final String EMAIL_SUBJECT_TEXT_KEY  = "ReportTemplateEmailSubjectText"; 
	
	/**
	 * Setting key for saving templetized path 
	 */
	public static final String SAVE_TEMPLETIZED_KEY = "ReportTemplateSaveTempletized"; 
	
	/**
	 * Setting key for using the path from the settings dialog when 
	 * exporting reports also
	 */
	public static final String USE_PROJECT_REPORTS_PATH_KEY = "kUseProjectReportsPath"; 
	
	/**
	 * Default value for using the project reports path.
	 */
	public static final boolean DEFAULT_VISIBLE = true;
	
	/**
	 * Setting key for using the default Email Subject
	 */
	public static final String USE_DEFAULT_EMAIL_SUBJECT_KEY = "ReportTemplateUseDefaultEmailSubject"; 
	
	/**
	 * Setting key for appending the project name to the Email Subject
	 */
	public static final String APPEND_PROJECT_NAME_SUBJECT_KEY = "AppendProjectNameSubject"; 
	
	/**
	 * Setting key for customize xsl
	 */
	public static final String CUSTOMIZE_XSL_KEY = "ReportTemplateCustomizeXSL"; 
	
	/**
	 * Setting key for XSL file
	 */
	public static final String XSL_FILE_KEY = "ReportTemplateXSLFile"; 
	
	/**
	 * Setting key for no results
	 */
	public static final String NO_RESULTS_KEY = "ReportTemplateNoResults"; 
	
	/**
	 * Setting key for inserting page break
	 */
	public static final String INSERT_PAGE_BREAK_KEY = "ReportTemplateInsertPageBreak";
	
	// these entries indicate from which result set component id 
	// should be used for templetized path computation 
	/**
     * Constant for 0 index component.
     */
    public static final int COMPONENT_INDEX_0 = 0;
    /**
     * Constant for 1 index component.
     */
    public static final int COMPONENT_INDEX_1 = 1;
    /**
     * Constant for 2 index component.
     */
    public static final int COMPONENT_INDEX_2 = 2;
    /**
     * Constant for 3 index component.
     */
    public static final int COMPONENT_INDEX_3 = 3;
    /**
     * Constant for 4 index component.
     */
    public static final int COMPONENT_INDEX_4 = 4;

	/**
	 * Component ids in path order, giving name, year, month, type and then client. The selection
	 * array below is indexed by component id.
	 */
	public static final int[] DEFAULT_PATH_ORDER = {
		COMPONENT_INDEX_0,
		COMPONENT_INDEX_2,
		COMPONENT_INDEX_3,
		COMPONENT_INDEX_1,
		COMPONENT_INDEX_4 };
	public static final boolean[] DEFAULT_PATH_SELECTION = {
		true,
		false,
		true,
		true,
		false };
	/**
	 * Used when no order or selection is stored. It selects components 1, 2 and 3, giving
	 * "type/year/month".
	 */
	public static final int[] FALLBACK_PATH_ORDER = {
		COMPONENT_INDEX_1, 
		COMPONENT_INDEX_2, 
		COMPONENT_INDEX_3, 
		COMPONENT_INDEX_0, 
		COMPONENT_INDEX_4 };

	public static final boolean[] FALLBACK_PATH_SELECTION = {
		false,
		true,
		true,
		true,
		false };

	public static final String MANAGER_TEMPLATES_KEY = "manager.templates";
	public static final String REP_TYPE_KEY = "rep.type";
	public static final String YEAR_KEY = "year";
	public static final String MONTH_KEY = "month";
	public static final String PROJECT_MENU_KEY = "prj.menu";
	
	public static final String[] DEFAULT_MENU_KEYS = {
	    MANAGER_TEMPLATES_KEY,
		REP_TYPE_KEY,
		YEAR_KEY,
		MONTH_KEY,
		PROJECT_MENU_KEY};
		
	private static final String GROUP_BY_VALUE_KEY = "ReportTemplateGroupByValue";
	private String templateName;
	private boolean localOnly = false;
	
	/** the settings of the template */
	protected HashtableResultSet settings = new HashtableResultSet(new int[]{0, -1, 1}, false, true);
	
	/** the FTP ids of the template */
	private int[] ftpIds;
	
	/** the saved email addresses */
	private ArrayList clientAddresses;
	
	/** indicates the julian day that is used to get data from the database */
    private int julianDay = -1;
    
    protected boolean dateInName;
    
    protected boolean projectScoped;
    
    /** the zip file name for this format **/
    private File zipFile;
    
	/**
     * Indicates if the template is displayed in the list tab
     * for the grid manager.
     * By default is false for all templates.
     */
	protected boolean flagged;
	
	protected boolean clientEmail;
	
    private static final String USE_HEADER_FOOTER_KEY = "ReportTemplateUseHeaderFooter";
    
	public static final int RANGE_ALL = 0;
	public static final int RANGE_WEEK = 1;
	public static final int RANGE_MONTH = 2;
	public static final int RANGE_QUARTER = 3;
	public static final int RANGE_HALF_YEAR = 4;
	public static final int RANGE_YEAR = 5;

	public static final int DAYS_PER_WEEK = 7;
	
	/**
	 * By default, the custom previous-date offset is one week, that is 7 days.
	 */
	public static final int DEFAULT_CUSTOM_PREVIOUS_DATE_VALUE = DAYS_PER_WEEK;
	
	/**
	 * Month, quarter, half-year and year are fixed day counts used to step back from today, not
	 * calendar lengths.
	 */
	public static final int DAYS_PER_MONTH = 30;
	public static final int DAYS_PER_QUARTER = 90;
	public static final int DAYS_PER_HALF_YEAR = 180;
	public static final int DAYS_PER_YEAR = 365;
	
	/** Allowed chart range indexes. */
	protected static final int[] RANGE_INDEXES = {
			RANGE_ALL,
			RANGE_WEEK,
			RANGE_MONTH,
			RANGE_QUARTER,
			RANGE_HALF_YEAR,
			RANGE_YEAR
	};
	
	protected int chartType;

	/** Chart type index 0. */
	public static final int CHART_TYPE_0 = 0;
	
	/** Chart type index 1. */
	public static final int CHART_TYPE_1 = 1;
	
	/** Chart type index 2. */
	public static final int CHART_TYPE_2 = 2;
	
	/** if the template is enabled */
	private boolean enabled = true;
	
	/** the name of the client for this report template */
	protected String clientName;
	
	/** the setting key prefix for the filters */
	protected static final String FILTER_PREFIX_KEY = "ReportTemplateFilter_";
	
	/** Template type index 0. */
	public static final int TEMPLATE_TYPE_0 = 0;
	
	/** Template type index 1. */
	public static final int TEMPLATE_TYPE_1 = 1;
	
	/** Template type index 2. */
	public static final int TEMPLATE_TYPE_2 = 2;
	
	/** Template type index 3. */
	public static final int TEMPLATE_TYPE_3 = 3;
	
	/** Template type index 4. */
	public static final int TEMPLATE_TYPE_4 = 4;
	
	/** Template type index 5. */
	public static final int TEMPLATE_TYPE_5 = 5;
	
	/**
     * Constructor for templates from results sets.
     */
	public AbstractReportTemplate() {
	    // -1 means no template id has been assigned yet.
	    this(-1);
	}
	
	public int getJulianDayFor(ProjectInformation aProjectInfo) {
		// The base class has no template day and returns -1. Subclasses return the Julian day
		// their data is taken from.
		return -1;
	}
	
	/**
     * Gets the path selection value.
     * 
     * @return the path selection value as a boolean array
     */
	public abstract boolean[] getEnabledColumnFlags();
	
	/**
	 * Sets the path selection value for this report template
	 * @param pathSelectionDefaultsAux
	 */
	public abstract void setEnabledColumnFlags(boolean[] pathSelectionDefaultsAux);
	
	/**
     * Constructor for using as a clone.
     * 
     * @param template the report template to be copied
     */
    public AbstractReportTemplate(AbstractReportTemplate template) {
        // Copies the source's settings key by key into this template's own table, so later puts on
        // either template do not affect the other.
        super(template.getId());
        HashtableResultSet ht = template.settings;
        for (Object key: ht.GetKeys()) {
            Object value = ht.GetValue(key);
            settings.PutKeyValue(key, value);
        }
        
   	 
        setLocalOnly(template.isLocalOnly());   
        setJulianDay(template.getJulianDay()); 
        
        // Setting the id first builds a ReportSettings, which is then replaced by the source's
        // instance. Both templates therefore share one header/footer object.
        setHeaderFooterIdNoDb(template.getHeaderFooterId());
        headerFooter = template.headerFooter;
        
        setClientAddresses(template.getClientAddresses());
        setFtpIds(template.getFtpIds());
        setPrefix(template.getPrefix());
        
        setTemplateName(template.getName());
        setFlagged(template.isFlagged());
        setClientEmail(template.isClientEmail());
        setEnabled(template.isEnabled());
    }
    
	
    /**
     * Constructor.
     * 
     * @param templateId the unique id of the template
     */
    public AbstractReportTemplate(int templateId) {
        super(templateId);
    }
	
    /**
     * Sets the name of the client for this report template.
     * 
     * @param name the name of the client
     */
    public void setClientName(String name) {
    	this.clientName = name;
    }
    
    /**
     * Gets the name of the client for this report template.
     * 
     * @return the name of the client
     */
    public String getClientName() {
    	return this.clientName;
    }
   
    
    /**
     * 
     * Sets the client email flag for this report template.
     * 
     * @param clientE a client email value
     */
    public void setClientEmail(boolean clientE) {
    	 this.clientEmail = clientE;
    }
    
    
    /**
     * 
     * Gets the client email flag for this report template.
     * 
     * @return a Client Email value 
     */
    public boolean isClientEmail() {
    	return clientEmail;
    }
    
    /**
     * Gets the name of the template that will be used for a 
     * specific project
     * 
     * @param aProject
     * @return the name for the project template
     */
    public abstract String getSubtitle(AbstractProject aProject);
    
    /**
     * Returns the <code>HasResultSet</code> used to store the settings of the template.
     * 
     * @return the hashTableResultSet
     */
    public HashtableResultSet getSettings() {
        return settings;
    }
    
    /**
     * Gets the name of the template type
     * @return
     */
    public abstract String getDisplayNameForType();

    public String getTypeName() {
        return getDisplayNameForType();
    }
    
    /**
     * Gets a path component at a specified position.
     * 
     * @param i		position for which to return the component.
     * @return		the path component
     */
    public String getPathComponent(int i) {
    	String result = null;
    	
    	// Indices match COMPONENT_INDEX_0 to COMPONENT_INDEX_4. Any other index returns null.
    	switch(i) {
    	case COMPONENT_INDEX_0:
    		// the template Name (eventually prefix)
    		String name = getName();
    		if (name != null) {	// is a saved template
    			result = name;
    		} else {
    			// An unsaved template has no name, so the localized label is shown in brackets.
    			result = "[" + Message.Arg(AbstractApplication.getResourceBundle(), MANAGER_TEMPLATES_KEY) + "]";
    		}
    		break;
    	case COMPONENT_INDEX_1:
    		// The default name of the template (it usually coincides with the type of the template) 
    		result = getTypeName();
    		break;
    	case COMPONENT_INDEX_2:
    		// the year
    		result = Integer.toString(new GregorianCalendar().get(GregorianCalendar.YEAR)); 
    		break;
    	case COMPONENT_INDEX_3:
    		// the month
    		int month = new GregorianCalendar().get(GregorianCalendar.MONTH)+1;
    		result = Integer.toString(month); 
    		if (month < 10) {
    			result = "0" + result;
    		}
    		break;
    	case COMPONENT_INDEX_4:
    		// the client name
    		result = getClientName();
    		break;
    	}  	
    	return result;
    }

    /**
     * Gets the complete path string composed of all the selected components
     * in their order of appearance.
     * 
     * @param aTemplate	the report template for which the path is computed 
     * @return	the path string
     */
    public static String getPathString(AbstractReportTemplate aTemplate) {
    	return getPathString(aTemplate, File.separator);
    }	
    
    /**
     * Gets the complete path string composed of all the selected components
     * in their order of appearance.
     * 
     * @param aTemplate	       the report template for which the path is computed 
     * @param separatorString  the separator string to use
     * @return	               the path string
     */
    public static String getPathString(
            AbstractReportTemplate aTemplate, String separatorString) {
        return getPathString(
                aTemplate,
                aTemplate.getPathOrder(),
                aTemplate.getPathSelection(),
                separatorString);
    }
    
    /**
     * Gets the complete path string composed of all the selected components
     * in their order of appearance.
     * 
     * @param aTemplate the report template for which the path is 
     *                  computed 
     * @param pathOrder the the path order for the components 
     *                  specified
     * @param pathSelection the array of booleans with the corresponding 
     *                      checked components for the path specified
     * @param separatorString the separator string to use
     * 
     * @return the path string
     */
    public static String getPathString(
    		AbstractReportTemplate aTemplate,
    		int[] pathOrder,
    		boolean[] pathSelection,
    		String separatorString) {
    	
    	// Builds the templetized folder path. pathSelection is indexed by component id, not by
    	// position: pathSelection[k] says whether component k is included, and pathOrder only
    	// gives the sequence. With DEFAULT_PATH_ORDER {0,2,3,1,4} and DEFAULT_PATH_SELECTION
    	// {true,false,true,true,false}, components 0, 2 and 3 are kept, giving "name/year/month",
    	// for example "Weekly/<year>/07" with "/" as separator. pathOrder must have at least
    	// pathSelection.length entries, and each entry must be a valid index into pathSelection.
    	String r = ""; 
    	int j = 0;
    	int count = 0;
    	for (int i = 0; i < pathSelection.length; i++) {
    		if (pathSelection[i]) {
    			count ++;
    		}
    	}
    	// Holds the selected component ids in path order. At least one component must be selected,
    	// because the last one is appended below without a trailing separator.
    	int[] pathSel = new int[count];
    	for (int i = 0; i < pathSelection.length; i++) {
    		if (pathSelection[pathOrder[i]]) {
    			pathSel[j++] = pathOrder[i];
    		}
    	}
    	for (int i = 0; i < pathSel.length-1; i++) {
    		r += aTemplate.getPathComponent(pathSel[i]) + separatorString;
    	}
    	r += aTemplate.getPathComponent(pathSel[pathSel.length-1]);
    
    	
    	// When the application-wide trim option is on, all whitespace is removed from the whole
    	// result, including any whitespace in the separator. For example "My Template/2024"
    	// becomes "MyTemplate/2024".
    	if (ReportHtmlBuilder.getTrimSpacesFromReportName())
    	{
    		
    		r = r.replaceAll("\\s+","");
    	}
    	return r;
    }
    
    /**
     *   sets if local  client CSS Style should be used
     * 
     * @param isLocal
     */
    public void setLocalCssStyleEnabled(boolean isLocal) {
    	putBoolean(IS_LOCAL_CSS_STYLE_KEY, isLocal);
    }
    
    /**
     * Checks if local CSS Style should be used.
     * 
     * @return true if local CSS Style should be used and false otherwise
     */
    public boolean isLocalCssStyle() {
    	return getBoolean(IS_LOCAL_CSS_STYLE_KEY, DEFAULT_IS_LOCAL_CSS_STYLE);
    }
    
    /**
     *   sets if CSS Style should be embedded.
     * 
     * @param embedCSS
     */
    public void setCssStyleEmbedded(boolean embedCSS) {
    	putBoolean(IS_CSS_STYLE_EMBEDDED_KEY, embedCSS);
    }
    
    /**
     * Checks if CSS Style should be embedded.
     * 
     * @return true if CSS Style should be embedded and false otherwise
     */
    public boolean isCssStyleEmbedded() {
    	return getBoolean(IS_CSS_STYLE_EMBEDDED_KEY, DEFAULT_IS_CSS_STYLE_EMBEDDED);
    }
	
    /**
     *   gets web CSS Style 
     * 
     * @return web style
     */
    public String getWebCssStyle() {
    	return getString(WEB_CSS_STYLE_KEY, EMPTY_STRING);
    }
    
    /**
     * Sets current CSS style
     * @param styleLocation
     */
    public void setWebCssStyle(String styleLocation) {
    	putString(WEB_CSS_STYLE_KEY, styleLocation);
    }
    
    /**
     * Gets local CSS Style from template settings or returns default local
     * style if none was set.
     * 
     * @return  the local CSS Style
     */
    public String getLocalCssStyle() {
    	// The stored name, or "classic" when unset, is passed through CssFileLocator before use.
    	String name = getString(LOCAL_CSS_STYLE_KEY, DEFAULT_CSS_STYLE);    	
    	return CssFileLocator.resolveStyleName(name);
    }
    
    /***
     * Sets the CSS style for the template using local format
     * @param styleLocation
     */
    public void setLocalCssStyle(String styleLocation) {
    	putString(LOCAL_CSS_STYLE_KEY, styleLocation); 
    }
    
    /**
     * Sets if global style should be used.
     * If true, the global style will be used otherwise the
     * local style will be used.
     * @param useGlobalStyle
     */
    public void setUseGlobalStyle(boolean useGlobalStyle) {    	
    	putBoolean(USE_GLOBAL_STYLE_KEY, useGlobalStyle);
    }
    
    /**
     *  @return true if global style should be used and false otherwise
     */
    public boolean useGlobalStyle() {
    	return getBoolean(USE_GLOBAL_STYLE_KEY, DEFAULT_ENABLED);    	
    }
    
    /**
     * Gets the zip file path for this template.
     * 
     * @return the zip file path for this template
     */
    public String getZipFilePath() {
		// Adds a separator only when the folder lacks one. For example, "reports" and template
		// "weekly" give "reports/weekly.zip".
		StringBuffer path = new StringBuffer(getTemplateFolder());
		if (!getTemplateFolder().endsWith(File.separator)) {
			path.append(File.separator);
		}
		path.append(getTemplateName());
		path.append(".zip");
        
		return path.toString();        
    }
    
    /**
     * Sets if the rank report should be generated in a zip file.
     * @param generateAsZip true for generating a zip file, false otherwise
     */
    public void setGenerateRankAsZip(boolean generateAsZip) {
        putBoolean(RANK_AS_ZIP_KEY, generateAsZip);
    }

    /**
     *  sets insert email text from file flag
     * 
     * @param flag
     */
    public void setUseInsertEmailFileText(boolean flag) {
    	putBoolean(USE_INSERT_EMAIL_FILE_TEXT_KEY, flag);
    }
    
    /**
     * Gets the state of insert email file text flag.
     * 
     * @return true if the email text should be taken from a file
     * and false otherwise
     */
    public boolean useInsertEmailFileText() {
    	return getBoolean(USE_INSERT_EMAIL_FILE_TEXT_KEY, DEFAULT_USE_INSERT_EMAIL_FILE_TEXT);    	
    }
    
    /**
     * Sets insert email file text path for this report template.
     *     
     * @param path the path to set
     */
    public void setInsertEmailFileTextPath(String path) {
        putString(INSERT_EMAIL_FILE_TEXT_PATH_KEY, path);
    }

    /**
     * Gets the insert email file text path for this report template.
     * 
     * @return the insert email file text path 
     */
    public String getInsertEmailFileTextPath() {
        return getString(INSERT_EMAIL_FILE_TEXT_PATH_KEY, DEFAULT_EMAIL_TEXT_PATH);
    }
    
    /**
     * Gets the state for rank report should be generated in a zip file.
     * @return true if generating a zip file, false otherwise
     */
    public boolean generateRankAsZip() {
        return getBoolean(RANK_AS_ZIP_KEY, false);
    }
    
    /**
     * Gets the enumerator for the existing setting keys.
     * @return the enumerator for the setting keys
     */
    @Override
    public Set getKeys() {
        return settings.GetKeys();
    }
    
    /**
     * Puts a boolean value for the specified key.
     * 
     * @param key the setting key
     * @param value the boolean value
     */
    @Override
    public void putBoolean(String key, boolean value) {        
    	// Stores "1" for true and "0" for false. getBoolean relies on this encoding.
    	settings.PutKeyValue(key, String.valueOf(value == true ? 1: 0));
    }
    
    /**
     * Puts an integer value for the specified key.
     * 
     * @param key the setting key
     * @param value the integer value
     */
    @Override
    public void putInt(String key, int value) {
    	settings.PutKeyValue(key, String.valueOf(value));    	
    }
    
    /**
     * Puts a long value for the specified key.
     * 
     * @param key the setting key
     * @param value the long value
     */
    @Override
    public void putLong(String key, long value) {
    	settings.PutKeyValue(key, String.valueOf(value));    	
    }
    
    /**
     * Puts a string value for the specified key.
     * 
     * @param key the setting key
     * @param value the string value
     */
    @Override
    public void putString(String key, String value) {    	
    	settings.PutKeyValue(key, value);    
    }    
    
    /**
     * Returns the boolean value for the key.
     * If the value is not found the provided default value will
     * be returned. 
     * 
     * @param key the setting key
     * @param defaultValue the default value to be returned if not found
     * 
     * @return the setting value
     */
    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        
    	// Booleans are stored as the strings "1" and "0" by putBoolean. Only a value that parses
    	// to 1 reads as true, so "2" reads as false. A non-numeric value such as "true" fails to
    	// parse and yields the default. Every value in settings must be a String, or the cast
    	// fails.
    	String res = (String)settings.GetValue(key, null);
    	
    	int value = defaultValue? 1 : 0;
    	try {
    		if (res != null) {
    			value = Integer.parseInt(res); 
    		}
    	} catch (NumberFormatException ex) {
    	}
        return value == 1;    	    
    }
    
    /**
     * ReturnsS integer value for the specified key name.
     * If setting is not found the provided default value
     * will be returned.
     * 
     * @param key the setting key
     * @param defaultValue the default value
     * @return the setting value
     */
    @Override
	public int getInt(String key, int defaultValue) {    
		
        // A missing key or an unparsable value both yield defaultValue. Parse errors are swallowed
        // deliberately.
        String res = (String)settings.GetValue(key, null);
        int value = defaultValue;
        
        try {
            if (res != null) {
                value = Integer.parseInt(res); 
            }
        } catch (NumberFormatException ex) {
        }    
        return value;            
    }
    
    /**
     * Returns a String value for the specified key name.
     * If setting is not found the provided default value
     * will be returned.
     * 
     * @param key the setting key
     * @param defaultValue the default value
     * @return the setting value
     */
    @Override
	public String getString(String key, String defaultValue) {
    	String res = (String)settings.GetValue(key, null);
    	return (res != null) ? res : defaultValue;
	}
	
	/**
     * Returns a long value for the specified key name.
     * If setting is not found the provided default value 
     * will be returned.
     * 
     * @param key the setting key
     * @param defaultValue the default value
     * @return the setting value
     */
    @Override
	public long getLong(String key, long defaultValue) {	
		
        // Same rules as getInt, but parsed as a long.
        String res = (String)settings.GetValue(key, null);
        long value = defaultValue;
        
        try {
            if (res != null) {
                value = Long.parseLong(res); 
            }
        } catch (NumberFormatException ex) {
        }    
        return value;    
    }
    
	
	/**
	 * Sets default values for the template.
	 * 
	 * @param aProject	the current project
	 */
    public void setDefaults(AbstractProject aProject) {
    	// Writes a complete set of values, so later reads do not rely on getter defaults. Several
    	// stored values differ from those defaults. For example, APPEND_PROJECT_NAME_SUBJECT_KEY
    	// is stored true here, but reads false when unset.
    	setLocalOnly(false);
    	putInt(DAY_KEY, -1);  
    	
    	
  
    	putBoolean(CUSTOM_HAS_DEFAULT_NAME_KEY, true);
    	putBoolean(CUSTOM_HAS_DATE_IN_NAME_KEY, true);
    	putBoolean(CUSTOM_HAS_TIME_IN_NAME_KEY, false);
    	putBoolean(SHOW_LEGEND_KEY, true);
    	putBoolean(SHOW_LEGEND_ON_EACH_PAGE_KEY, false);
    	putBoolean(SAVE_TEMPLETIZED_KEY, true);
    	putInt(CHART_MIN_VALUE_KEY, 0);
    	putInt(CHART_MAX_VALUE_KEY, 0);
    	putInt(CHART_START_DATE_KEY, 0);
    	putInt(CHART_STOP_DATE_KEY, 0);
    	putInt(CHART_TIME_RANGE_INDEX_KEY, 0);  
    	putInt(CHART_POS_RANGE_INDEX_KEY, 0);
    	
    	putBoolean(USE_GLOBAL_STYLE_TEMPLATE_KEY, true);
    	putBoolean(USE_DEFAULT_EMAIL_SUBJECT_KEY, true);
    	putBoolean(APPEND_PROJECT_NAME_SUBJECT_KEY, true);
    	putString(EMAIL_SUBJECT_TEXT_KEY, EMPTY_STRING);
    	setNotifyEmail(false);
    	
    	// templetized path components order
    	setPathComponentsOrder(DEFAULT_PATH_ORDER);
    	// templetized path components selection as booleans array
    	setPathSelection(DEFAULT_PATH_SELECTION);
    	setFtpPathOrder(DEFAULT_PATH_ORDER);
    	setFtpPathSelection(DEFAULT_PATH_SELECTION);
    	
    	
    }
    
    public void setFilter(int index, int value) {
        // The key is the prefix plus the index, for example index 3 gives
        // "ReportTemplateFilter_3". Unset filters read 0.
        putInt(FILTER_PREFIX_KEY + index, value);
    }
    
    public int getFilter(int index) {
        return getInt(FILTER_PREFIX_KEY + index, 0);
    }
    
    /**
     * Checks if header and footer content should be stored in report.
     * 
     * @return true if header and footer content should be stored in report
     */
    public boolean isUseHeaderFooter() {
        return getBoolean(USE_HEADER_FOOTER_KEY, false);
    }
    
    /**
     * Sets if header and footer should be stored in report.
     * 
     * @param useHeaderFooter
     */
    public void setUseHeaderFooter(boolean useHeaderFooter) {
        putBoolean(USE_HEADER_FOOTER_KEY, useHeaderFooter);
    }
    
    private int lookupHeaderFooterId(int reportId, HashtableResultSet reportsHFId) {
    	if (reportsHFId == null) {
    		return -1;
    	}
        // The lookup key is the report id as a decimal string. A missing table or entry gives -1.
        // A non-numeric stored value throws NumberFormatException from parseInt.
        String v = (String)reportsHFId.GetValue(Integer.toString(reportId));
        if (v == null) {
            return -1;
        }
        return Integer.parseInt(v);
    }
    
    public void loadTemplate(ProjectDatabase2 aProjectDatabase, DatabaseOperation operation, String aClientName, int currentSortOrder) {        
    	loadTemplateData(aProjectDatabase, operation, aClientName, currentSortOrder, true);
    }
    
    /**
     * Shared loader. loadDefinition is false for reloadFrom, so only the stored settings,
     * header/footer, FTP ids and addresses are refreshed, not the subclass data.
     */
    private void loadTemplateData(ProjectDatabase2 aProjectDatabase, DatabaseOperation operation, String aClientName, int currentSortOrder, boolean loadDefinition) {
    	clientName = aClientName;
    	
    	setSortOrder(currentSortOrder);
    	
    	final HashtableResultSet reportsHFId;
    	
    	final HashtableResultSet headerFooterSet = new HashtableResultSet(
                new int[]{0,-1, 1});
    	
    	AbstractProject.readProjectData(aProjectDatabase,
                    new ProjectDbReaderTask(){
                @Override
                public void runQuery() throws SQLite.Exception, ConfigurationException {
                    {
                    	// With a ProjectInformation, the FTP result set is loaded once and cached
                    	// there. Later templates reuse it instead of querying again. Without one,
                    	// it is read from the database every time.
                    	if (projectInfo == null) {	    
                    		ftpResults = ApplicationStorage.loadReportFtps((CachedDatabaseBase)this, ftpResults);
                    	} else { 
                    		if (ProjectInformation.GetReportsFTPResultSet() == null) {
                    			ftpResults = ApplicationStorage.loadReportFtps((CachedDatabaseBase)this, ftpResults);
                    			ProjectInformation.SetReportsFTPResultSet(ftpResults);
                    		} else {
                    			ftpResults = ProjectInformation.GetReportsFTPResultSet();
                    		}
                    	}
                    	
                    	// saved headerFooter ids in voluntary reports 
                    	// table storage initialisation
            			if (projectInfo == null) {
            				ApplicationStorage.loadReportsHeaderFooterIds((ProjectDbReaderTask)this, headerFooterSet);		    
            			} else {
            				if (projectInfo.GetReportsHFResultSet() == null) {
            					ApplicationStorage.loadReportsHeaderFooterIds((ProjectDbReaderTask)this, headerFooterSet);
            					projectInfo.SetReportsHFResultSet(headerFooterSet);
            				}
            			}
                    	
                    	
                    }
                }
                @Override
    			public String getReaderName() {
                    return "AbstractReportTemplateReader";               
                }
                });
    	
    	// headerFooter
        if (projectInfo != null) {
            reportsHFId = projectInfo.GetReportsHFResultSet();            
        } else {
            reportsHFId = headerFooterSet;
        }
        // Header/footer ids are keyed by the template id as a decimal string. An id with no entry
        // resolves to -1, which means no header/footer.
        setHeaderFooterId(lookupHeaderFooterId(getId(), reportsHFId), aProjectDatabase);
        
        // ftp servers 
        if (projectInfo != null) {
        	// The FTP book comes from ProjectInformation when one is set. Otherwise it is reloaded
        	// from the given database.
        	ftpBook = ProjectInformation.GetFTPBook();
        } else {
        	ftpBook = ApplicationStorage.loadFtpBook(aProjectDatabase, null);
        }
        setFtpIds(ftpResults.GetFTPIds(getId()));
        
        // clean up existing settings
        settings.CleanupAll();
        // load settings 
        settings = ApplicationStorage.loadTemplateSettings(settings, this.getId(), aProjectDatabase);

        if (loadDefinition) {
        	loadData(operation, aProjectDatabase, aClientName, currentSortOrder);
        }
   
    	
        // Load the client emails
        HashtableResultSet clientEmails = null;
        
        if (projectInfo == null) {
        	// init the client emails for the template;
        	clientEmails = 
        		new HashtableResultSet(new int[]{0, 1, 2});
        } else{
        	// The shared client-email table is created on first use and then reused by every
        	// template loaded with a ProjectInformation.
        	if (ProjectInformation.GetReportEmails() == null) {
        		ProjectInformation.SetReportEmails(new HashtableResultSet(new int[]{0, 1, 2}));
        	}        	
        	clientEmails = ProjectInformation.GetReportEmails();
        }
        // The address book is passed only when a ProjectInformation is set. Otherwise null is
        // passed.
        setClientAddresses(
                ApplicationStorage.loadClientAddresses(this.getId(), aProjectDatabase, ((projectInfo == null) ? null:ProjectInformation.GetAddressBook()), clientEmails));
        
    }
    
    
    /**
     * Reloads this template information from the specified application storage.
     * @param aStorage the application storage
     */
    public void reloadFrom(ApplicationStorage aStorage) {
        ProjectDatabase2 projectDB = aStorage.getProjectDatabase();
        // Refreshes the stored values without reloading the subclass data. Passing -1 as the sort
        // order also resets it through setSortOrder.
        loadTemplateData(projectDB, null, clientName, -1, false);
    }
    
    public void save(AbstractProject aProject, ProjectDatabase2 aDB) {
    	AbstractApplication.GetApplicationStorage().saveTemplate(aProject, this);
    }

    /**
     * Loads data specific to the current template.
     * 
     * @param operation
     * @param aProject
     * @param aClientName
     * @param currentSortOrder
     */
	public abstract void initialize(DatabaseOperation operation, 
								ProjectDatabase2 aProject, 
								String aClientName, 
								int currentSortOrder);

	public void loadData(DatabaseOperation operation, ProjectDatabase2 aProject, String aClientName, int currentSortOrder) {
		initialize(operation, aProject, aClientName, currentSortOrder);
	}

	public abstract void saveInputs(DatabaseOperation operation, ProjectDatabase2 aProjectDatabase);
   
	
	/**
     * Gets the FTP ids.
     * 
     * @return the FTP ids
     */
	public int[] getFtpIds() {
		// The ids are computed lazily from ftpResults. While ftpResults is null, the result stays
		// null and the lookup is retried on the next call.
		if (ftpIds == null) {
			ftpIds = ftpResults == null ? null : ftpResults.GetFTPIds(getId());
		}
		return ftpIds;
	}
	
	/**
	 * Sets the FTP ids.
	 * @param ftpIds
	 */
	public void setFtpIds(int[] ftpIds) {
		this.ftpIds = ftpIds;
	}
	
	/**
	 * Gets an ArrayList with the values from the result set associated with specified ID.
	 * 
	 * @param aStorageId
	 * @return	the ArrayList with the values corresponding to the specified ID.
	 */
	public ArrayList getStoredList(int aStorageId) {
		return AbstractApplication.GetApplicationStorage().getStoredList(aStorageId);
	}
	
	/**
     * Sets if create ftp templetized path.
     * 
     * @param flag
     */
    public void setCreateFtpTempletizedPath(boolean flag) {
    	putBoolean(CREATE_FTP_TEMPLETIZED_PATH_KEY, flag);
    }
    
    /**
     * Gets the state of create ftp templetized path.
     * 
     * @return true if the ftp path should be created using path components
     * and false otherwise
     */
    public boolean isCreateFtpTempletizedPath() {
    	return getBoolean(CREATE_FTP_TEMPLETIZED_PATH_KEY, false);    	
    }
    
	/**
	 * 
	 * @return	the saved email addresses.
	 */
	public ArrayList getClientAddresses() {
		
		return clientAddresses;
	}
	
	/**
	 * sets the email addresses.
	 * 
	 * @param savedEmails ArrayList
	 */
	public void setClientAddresses(ArrayList savedEmails) {
		// The existing list is cleared in place rather than replaced, so a list obtained earlier
		// from getClientAddresses sees the new contents.
		if (clientAddresses == null) {
			clientAddresses = new ArrayList();
		} else {
			clientAddresses.clear();
		}
		if (savedEmails != null) {
			EmailRecipient ri;
			for(Iterator it = savedEmails.iterator(); it.hasNext();) {
				ri = (EmailRecipient)it.next();				
				// Recipients with a null address are dropped. Every element must be an
				// EmailRecipient, or the cast fails.
				if (ri.getAddress() != null) {
					clientAddresses.add(ri);
				}
			}
		}
	}
	
	/**
	 * Sets current template name.
	 * 
	 * @param aName
	 */
	public void setTemplateName(String aName) {
		this.templateName = aName;
	}
	
	/**
	 * 
	 * @return	the name of the template
	 */
	public String getName() {
		return this.templateName;
	}
	
	/**
	 * sets the localOny flag.
	 * 
	 * @param localOnly boolean value <code>true</code> is the easy report case;
	 * otherwise the notification report case.
	 * 
	 */
	public void setLocalOnly(boolean localOnly) {
		this.localOnly = localOnly;
	}
	
	/**
	 * 
	 * @return	<code>true</code> if this template belongs to the easyReport;
	 * <code>false</code> otherwise.
	 */
	public boolean isLocalOnly() {
		return this.localOnly;
	}
	
	private String prefix;
    
    public void setPrefix(String aPrefix) {
		this.prefix = aPrefix;
	}
	
    /**
     * 
     * @return the prefix, or an empty string if none is set
     */
	public String getPrefix() {
		// A missing prefix reads as an empty string, so callers can concatenate it without a null
		// check.
		if (prefix == null) {
			return "";
		}
		return prefix;
	}
	
	/**
	 * gets the template type: normal or headline.
	 * 
	 * @return template type
	 */
	public int getTemplateType() {
		return getInt(TYPE_KEY, TEMPLATE_TYPE_0);
	}
	
	/**
	 * Sets the template type.
	 * 
	 * @param aType	template type
	 */
	public void setTemplateType(int aType) {
		putInt(TYPE_KEY, aType);
	}
	
	/**
	 *  gets the filter type.
	 * 
	 * @return
	 */
	public int getFilterType() {
		return getInt(FILTER_KEY, TEMPLATE_TYPE_0);
	}
	
	/**
	 * Sets the filter type.
	 * 
	 * @param aType
	 */
	public void setFilterType(int aType) {
		putInt(FILTER_KEY, aType);
	}
	
	/**
	 *  
	 * @return	<code>true</code> if the template should be saved
	 * as an email; <code>false</code> otherwise.
	 */
	public boolean isEmail() {
		return getBoolean(EMAIL_KEY, false);
	}
	
	/**
	 * Sets the email flag.
	 * 
	 * @param aFlag
	 */
	public void setEmail(boolean aFlag) {
		putBoolean(EMAIL_KEY, aFlag);
	}
	
	/**
	 * 
	 * @return notify flag
	 */
	public boolean isNotifyEmail() {
		return getBoolean(NOTIFY_EMAIL_KEY, false);
	}
	
	/**
	 * Sets notification flag.
	 * 
	 * @param aFlag
	 */
	public void setNotifyEmail(boolean aFlag) {
		putBoolean(NOTIFY_EMAIL_KEY, aFlag);
	}
	
	/**
	 * 
	 * @return	<code>true</code> if charts should be saved to disk; 
	 * <code>false</code> otherwise.
	 */
	public boolean isCharts() {
		return getBoolean(CHARTS_KEY, true);
	}
	
	/**
	 * Sets the charts flag.
	 * 
	 * @param aFlag
	 */
	public void setCharts(boolean aFlag) {
		putBoolean(CHARTS_KEY, aFlag);
	}
	
	/**
	 *  
	 * @return	<code>true</code> if report shoud be saved to disk 
	 * as htm file; <code>false</code> otherwise.
	 */
	public boolean isSave() {
		return getBoolean(SAVE_KEY, true);
	}
	
	/**
	 * Sets the save report as htm flag.
	 * 
	 * @param aFlag
	 */
	public void setSave(boolean aFlag) {
		putBoolean(SAVE_KEY, aFlag);
	}
	
	/**
	 * 
	 * @return	the text for the email body.
	 */
	public String getEmailText() {
		String result = null;
		
		// When the file option is on, the stored text is ignored. A read failure is logged and
		// null is returned.
		if (!useInsertEmailFileText()) {
		    result = getString(EMAIL_TEXT_KEY, "");
		} else {
		    String path = getInsertEmailFileTextPath();
		    File file = new File(path);
		    try {
		        result = FileUtils.readText(file);
		    } catch (IOException ex) {
		        AbstractApplication.log(Level.INFO, "Cannot read email text file " + file.getAbsolutePath(), ex);
		    }
		}
		
		return result;
	}
	
	/**
	 * Sets the email text.
	 * 
	 * @param aText
	 */
	public void setEmailText(String aText) {
		putString(EMAIL_TEXT_KEY, aText);
	}
	
	/**
	 * see if color option is set
	 * @return 
	 */
	public boolean isColor() {
		return getBoolean(COLOR_KEY, true);
	}
	
	/**
	 * 
	 * @param aFlag color
	 */
	public void setColor(boolean aFlag) {
		putBoolean(COLOR_KEY, aFlag);
	}
	
	/**
	 * Sets the components order.
	 * @param component
	 */
	public abstract void setOperation(int component);
	
	private int headerFooterId;
	
	/**
	 * Gets the header/footer type.
	 * 
	 */
	public abstract int getOperation();

	public int getHeaderFooterType() {
		return getOperation();
	}
	
	/**
	 * Gets the header/footer id currently associated with this template.
	 * 
	 * @return the header/footer id associated with this template
	 */
	public int getHeaderFooterId() {
		return headerFooterId;
	}
	
	private ReportSettings headerFooter;
    
    /**
     * Sets the header/footer id associated with this template.
     * 
     * @param headerFooterId the header/footer Id to set
     */
    public void setHeaderFooterId(int headerFooterId, ProjectDatabase2 projectDatabase) {
    	// -1 means no header/footer and clears the cached ReportSettings. Any other id builds a
    	// new ReportSettings object.
    	this.headerFooterId = headerFooterId;
        
        if (this.headerFooterId == -1) {
        	headerFooter = null;
        } else {       	      	
        	headerFooter = new ReportSettings(this.headerFooterId);
	        DoubleHashtableResultSet hfSet = null;
	        // The source of the header/footer texts depends on context. ProjectInformation's
	        // cached set is used when present, otherwise the given database, otherwise the
	        // application storage.
	        if (projectInfo == null) {            
	            if (projectDatabase != null) {
		            hfSet = ApplicationStorage.loadHeaderFooters(projectDatabase, null);	           
	            } else {
	                hfSet = AbstractApplication.GetApplicationStorage().getHeaderFooters();
	            }
	        } else {
	        	hfSet = ProjectInformation.GetHFResultSet();
	        	// nothing has cached the set yet: the application storage's
	        	if (hfSet == null)
	        		hfSet = AbstractApplication.GetApplicationStorage().getHeaderFooters();
	        }

           	// If the id is not present in the set, the text is null.
           	String headerFooterText = (String)hfSet.GetValue(Integer.toString(this.headerFooterId));  
           	headerFooter.setStorageName(headerFooterText);
           	// The ReportSettings is loaded from the database or storage only when no
           	// ProjectInformation is set. With one, only the text from the cached set is applied.
           	if (projectInfo == null) {
           		if (projectDatabase != null) {
           			headerFooter.attachStore(projectDatabase);
           		} else {
           			headerFooter.reload();
           		}
           	}
        }
    }
    
	public void setHeaderFooterIdNoDb(int headerFooterId) {
		setHeaderFooterId(headerFooterId, null);
	}
    
    /**
     * Tries to reset current template headerFooter.
     * If current headerFooter id is not found, default headerFooter id will be assigned.
     */
    public final void resetHeaderFooter() {
        int id = headerFooterId;

        // Checks the id against the application storage's header/footer table. An id that no
        // longer exists there is replaced by -1, which clears the header/footer.
        String name = (String)AbstractApplication.GetApplicationStorage().getHeaderFooters().GetValue(Integer.toString(headerFooterId));
        if (name == null) {
            id = -1;
        }
        setHeaderFooterIdNoDb(id);
    }

    /**
     * 
     * @return	the associated <code>ReportSettings</code> object.
     */
    public ReportSettings getHeaderFooter() {
        // The header/footer is returned only when the use flag is set, even if an id and
        // ReportSettings are present.
        if (!isUseHeaderFooter()) {
            return null;
        }
        return headerFooter;
    }
    
    /**
     * 
     * @return <code>true</code> if the legend should be displayed, otherwise
     * <code>false</code>.
     */
	public boolean isLegend() {
		return getBoolean(LEGEND_KEY, true);
	}
	
	/**
	 * 
	 * @param aFlag
	 */
	public void setLegend(boolean aFlag) {
		putBoolean(LEGEND_KEY, aFlag);
	}
	
	/**
	 *  sets the open flag.
	 * 
	 * @param aFlag
	 */
	public void setOpen(boolean aFlag) {
		putBoolean(OPEN_KEY, aFlag);
	}
	
	/**
	 * 
	 * @return	<code>true</code> if the report should be opened in the
	 * default browser; otherwise <code>false</code>.
	 */
	public boolean isOpen() {
		return getBoolean(OPEN_KEY, true);
	}
	
	/**
	 *  
	 * @return	the folder used to save the images for this template.
	 */
	public String getImagesFolder() {
		StringBuffer imgFolderPath = new StringBuffer();
		imgFolderPath.append(getTemplateFolder());
		// Appends "images" to the template folder, inserting a separator only when the folder
		// lacks one.
		if (!getTemplateFolder().endsWith(File.separator)) {
			imgFolderPath.append(File.separator);
		}
		imgFolderPath.append(IMAGES_DIR_NAME);
		return imgFolderPath.toString();
	}
	
	/**
	 * @return	the relative folder path used for the styles of this template.
	 */
	public String getStyleFolderPath() {
		// Always uses '/', whatever File.separator is on the platform.
		return STYLE_DIR_NAME + "/";
	}
	
    /**
     * Gets a default name for this template. Derived template classes 
     * should override
     * this method to calculate the appropriate default name for the template.
     * 
     * @param aProjectInfo the project information if summary template
     * 
     * @return the default name for this template
     */
    public String buildDefaultName(ProjectInformation aProjectInfo) {   
        // When the template's day differs from today, the date comes from that Julian day.
        // Otherwise the current time is used, so the time part in the name is real.
        int today = (new JulianDay()).GetJulianDay();
        int templateDay = getJulianDayFor(aProjectInfo);
        
        Date timestamp = null;
        
        if (today != templateDay) {
        	JulianDay aJullyanDay = new JulianDay(getJulianDayFor(aProjectInfo));
        	timestamp = aJullyanDay.GetGregorianDate(); 
        } else {
        	timestamp = new Date();
        }
            	
        String defaultName = null;
        String customName = null;
        String projectName = null;
        
        if (getName() != null) {
        	defaultName = getName();
        } else {
        	defaultName = Message.Arg(AbstractApplication.getResourceBundle(), "manager.new.title");
    	}
                
        if (aProjectInfo != null) {  
        	projectName = aProjectInfo.GetProjectName();
        } else {
        	projectName = clientName;
        }
        
        /**
         * Set the initial filename either by default 
         * or from the custom file name; with the priority first = default
         */
        if (isCustomHasDefaultName()) {        
        	customName = defaultName;
        } else if (getCustomFileName() == null || getCustomFileName().length() == 0) {
        	customName = defaultName;
        } else {
        	customName = getCustomFileName();
        }        
        
        // Parts are joined with "_". For example, the default name "Weekly", project "Site" and
        // the date with time give "Weekly_Site_yyyy-MM-dd_HHmm".
        if (isCustomHasProjectInName()) {
            customName += "_" + projectName;
            
        }
        
        // add the date if necessary
        if (isCustomHasDateInName()) {
        	SimpleDateFormat dateFormat = null;
        	// The time is added only together with the date. The time flag alone adds nothing.
        	if (isCustomHasTimeInName()) {
        	    dateFormat = new SimpleDateFormat("yyyy-MM-dd_HHmm");
        	} else {
        	    dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        	}  
        	String dateString = dateFormat.format(timestamp);
            customName += "_" + dateString;
        }
            
        // Whitespace is removed from the whole name when the application-wide trim option is on,
        // matching getPathString.
        if (ReportHtmlBuilder.getTrimSpacesFromReportName())
    	{
    		customName = customName.replaceAll("\\s+","");
    	}        
        return customName;
    }
    
    /**
     * If the template chart type is the 1 one.
     * 
     * @return <code>true</code> if the template chart type is the 1 one;
     * <code>false</code> otherwise.
     */
    public boolean isChartTypeOne() {
        return chartType == CHART_TYPE_1;
    }
    
    /**
     * Gets the chart type.
     * 
     * @return the chart type.
     */
    public int getType() {
        return chartType;
    }
    
    /**
     * Sets the charts type.
     * 
     * @param type the charts type.
     */
    public void setType(int type) {
        chartType = type;
    }

    /**
     * Gets the base folder where reports should be saved.
     *
     * @return the base folder
     */
    public abstract String getBaseFolder();
        
    /**
     * Resolve the folder where reports should be saved.
     * 
     * @param aProjectInfo the project information if summary template
     * @return the folder path string
     */
    public String resolveFolder(ProjectInformation aProjectInfo) {
    	String result = null;
    	
    	// With the project-reports option, summary templates (no project information) use the base
    	// folder, and project templates use the project's reports folder. Without the option, the
    	// stored path is used.
    	if (isUseProjectReportsPath()) {
    		if (aProjectInfo == null) {			
    			result = this.getBaseFolder();
    		} else {
    			result = AbstractProject.resolveReportsFolder(aProjectInfo);
    		}
    	} else {
    		result = getPath();
    	}
    	return result;
    }
    	
  	
    /**
     * Gets full path of the html path
     * 
     * @param aProjectInfo
     * @return the full path
     */
    public String getFullPath(ProjectInformation aProjectInfo) {    	
    	// Without project information, the template folder is returned as is and no templetized
    	// path is added.
    	if (aProjectInfo == null) {			
    		return this.getTemplateFolder();
    	}
    	
		String fullPath = resolveFolder(aProjectInfo);
		
		// The templetized path is appended under the resolved folder, separated by File.separator.
		if (isSaveTempletized()) {
			fullPath += File.separator + AbstractReportTemplate.getPathString(this);	
		}	
		return fullPath;
	}
	
    
    /**
     * Gets the path of the saved report.
     * 
     * @return the folder path for the report
     */
    public String getPath() {
    	// The default is the application-wide reports folder when no path has been stored.
    	return getString(PATH_KEY, ReportHtmlBuilder.getReportsFolder());
    }
    
    /**
     * Gets the base folder of the template.
     * 
     * @return the base folder
     */
    public abstract String getTemplateFolder();
    
    /**
     * Sets the path of the saved report.
     * 
     * @param path the path to set
     */
    public void setPath(String path) {
        putString(PATH_KEY, path);
        
    }
    
    /**
     * Sets if ask for email confirmation before sending.
     * 
     * @param flag
     */
    public void setSendEmailConfirmation(boolean flag) {
    	putBoolean(SEND_EMAIL_CONFIRMATION_KEY, flag);
    }
        
    /**
     * Gets the setting of send email confirmation.
     * 
     * @return true if send email confirmation is set and false otherwise
     */
    public boolean isSendEmailConfirmation() {
    	return getBoolean(SEND_EMAIL_CONFIRMATION_KEY, true);    	
    }

    /**
     * Sets if the report should be uploaded as zip.
     * 
     * @param flag
     */
	public void setUploadAsZip(boolean flag) {
		
    	putBoolean(UPLOAD_AS_ZIP_KEY, flag);	
	}

	/**
	 * Gets the status for zip upload.
	 * 
	 * @return true if uploading a zip
	 */
	public boolean isUploadAsZip() {
		return getBoolean(UPLOAD_AS_ZIP_KEY, false);    	
	}
	
	/**
	 * 
	 * @return	<code>true</code> if the report should be sent to ftp;
	 * <code>false</code> otherwise.
	 */
	public boolean isUseFtp() {
		return getBoolean(USE_FTP_KEY, false);
	}
	
	/**
	 *  sets the send to ftp flag.
	 * 
	 * @param aFlag
	 */
	public void setUseFtp(boolean aFlag) {
		putBoolean(USE_FTP_KEY, aFlag);
	}
	
	/**
	 * Sets if the zip option is enables.
	 * 
	 * @param zip
	 */
	public void setZip(boolean zip) {
		putBoolean(ZIP_KEY, zip);
	}
	
	/**
	 *  
	 * @return	<code>true</code> if zip option is enabled; <code>false</code> otherwise.
	 */
	public boolean isZip() {
		return getBoolean(ZIP_KEY, false);
	}
	
	/**
	 *  Sets the min chart value.
	 * 
	 * @param value
	 */
	public void setChartMinValue(long value) {
		putLong(CHART_MIN_VALUE_KEY, value);
	}	

	/**
	 * @return	the min chart value.
	 */
	public int getChartMinValue() {
		// setChartMinValue stores a long, but this reads it back as an int. A stored value outside
		// the int range fails Integer.parseInt and reads as 0.
		return getInt(CHART_MIN_VALUE_KEY, 0);
	}
	
	/**
	 *  Sets the max chart value.
	 * 
	 * @param value
	 */
	public void setChartMaxValue(long value) {
		putLong(CHART_MAX_VALUE_KEY, value);
	}
	
	/**
	 * 
	 * @return	the max chart value.
	 */
	public int getChartMaxValue() {
		// As with the minimum, a stored long outside the int range reads back as 0.
		return getInt(CHART_MAX_VALUE_KEY, 0);
	}
	
	/**
	 * Sets the chart position range index.
	 *  
	 * @param value
	 */
	public void setChartPosRangeIndex(int value) {
		putInt(CHART_POS_RANGE_INDEX_KEY, value);
	}

	/**
	 *  
	 * @return	the chart position range index.
	 */
	public int getChartPosRangeIndex() {
		return getInt(CHART_POS_RANGE_INDEX_KEY, 0);
	}
	
	/**
	 * Sets the chart start date.
	 * 
	 * @param value
	 */
	public void setChartStartDate(int value) {
		putInt(CHART_START_DATE_KEY, value);
	}
	
	/**
	 * 
	 * @return	the start date.
	 */
	public int getChartStartDate() {
		// Reads -1 when unset, while setDefaults stores 0. Both read as "all" in
		// getChartStartDateFromRange.
		return getInt(CHART_START_DATE_KEY, -1);
	}
	/**
	 * Chart start date from range
	 * @return the julian day the chart starts from
	 */
	public int getChartStartDateFromRange() {
		// Range indexes above RANGE_YEAR fall to the default branch and use the stored start date.
		// A stored value of zero or less means "all", returned as 0.
		switch(getChartTimeRangeIndex()) {
		case RANGE_ALL:
			return 0;
		case RANGE_WEEK:
			// Ranges count back fixed day counts from today's Julian day. For example,
			// RANGE_QUARTER gives today minus 90.
			return new JulianDay().GetJulianDay() - DAYS_PER_WEEK;
		case RANGE_MONTH:
			return new JulianDay().GetJulianDay() - DAYS_PER_MONTH;
		case RANGE_QUARTER:
			return new JulianDay().GetJulianDay() - DAYS_PER_QUARTER;
		case RANGE_HALF_YEAR:
			return new JulianDay().GetJulianDay() - DAYS_PER_HALF_YEAR;
		case RANGE_YEAR:
			return new JulianDay().GetJulianDay() - DAYS_PER_YEAR;
		default:
		    if (getChartStartDate() <= 0) {
		        return 0;
		    }
			return getChartStartDate();
		}
	}
	/**
	 * 	
	 * @return	the chart stop date value, depending on the
	 * range option chosen; i.e. if a range option is
	 * selected, return the current date, otherwise return
	 * the stop date.
	 */
	public int getChartStopDateValue() {
		// The stored stop date is used only for indexes above RANGE_YEAR. All preset ranges end
		// today.
		if (getChartTimeRangeIndex() > RANGE_YEAR) {
			return getChartStopDate();
		}
		return new JulianDay().GetJulianDay();
	}
	
	/**
	 * Sets the chart stop date.
	 * 
	 * @param value
	 */
	public void setChartStopDate(int value) {
		putInt(CHART_STOP_DATE_KEY, value);
	}
	
	/**
	 * 
	 * @return		the stop date.
	 */
	public int getChartStopDate() {
		return getInt(CHART_STOP_DATE_KEY, -1);
	}

	/**
	 * Sets chart time range index.
	 * 
	 * @param value
	 */
	public void setChartTimeRangeIndex(int value) {
		putInt(CHART_TIME_RANGE_INDEX_KEY, value);
	}
	
	/**
	 * 
	 * @return		the chart time range index.
	 */
	public int getChartTimeRangeIndex() {
		return getInt(CHART_TIME_RANGE_INDEX_KEY, RANGE_ALL);
	}
	
	public String getCustomFileName() {
		// With the default-name flag set, any stored custom name is hidden and an empty string is
		// returned.
		if (isCustomHasDefaultName()) {
			return EMPTY_STRING;
		}
		return getString(CUSTOM_FILE_NAME_KEY, EMPTY_STRING);
	}
	
	/**
	 * Sets the file name if different from the default one.
	 * 
	 * @param value the custom file name
	 */
	public void setCustomFileName(String value) {		
		putString(CUSTOM_FILE_NAME_KEY, value);
	}
	
	public boolean[] getFtpPathSelection() {	   
		 boolean[] pathSel = new boolean[DEFAULT_PATH_ORDER.length]; 
		 
		 for (int i = 0; i < pathSel.length; i++) {
			 pathSel[i] = false;
		 }
			
		// Same parsing as getPathSelection but under the FTP key. An unparsable element counts as
		// selected, and a missing key returns the shared fallback array.
		String templetizedPath = getString(TEMPLETIZED_FTP_PATH_SELECTION_KEY, null);
		
		if (templetizedPath != null) {
			String[] stringElements = null;
			stringElements = templetizedPath.split(",");
			int e;
			for (int i = 0; i < stringElements.length; i++) {
				e = 1;
				try {
					e = Integer.parseInt(stringElements[i]);			
				} catch (Exception ex) {
					// the default value is being choosed instead 
					// of the existent one
				}		
				pathSel[i] = e == 1;
			}
		} else {	    
			 pathSel = FALLBACK_PATH_SELECTION;
		}   
	 
		return pathSel;	    
	}
	
	
	/**
	 * The FTP counterpart of setPathSelection, stored under its own key so the FTP path can use a
	 * different component set than the local path.
	 */
	public void setFtpPathSelection(boolean[] aPathSel) {	    
		if (aPathSel == null) { 
		    aPathSel = new boolean[DEFAULT_PATH_SELECTION.length];
		}
		
		StringBuffer pathSel = new StringBuffer();
		int i = 0;
		
		for (i = 0; i < aPathSel.length - 1; i++) {
			pathSel.append(((aPathSel[i] ? 1 : 0) + ","));
		}
		
		pathSel.append(aPathSel[i] ? 1 : 0);
		putString(TEMPLETIZED_FTP_PATH_SELECTION_KEY, pathSel.toString());
	}
	
	/**
	 * Sets the components selection for the templetized path
	 * @param aPathSel
	 */
	public void setPathSelection(boolean[] aPathSel) {	    
	    
	    // A null argument becomes an all-false array of the default length, which is stored as
	    // "0,0,0,0,0".
	    if (aPathSel == null) { 
	        aPathSel = new boolean[DEFAULT_PATH_SELECTION.length];
	    }

	    StringBuffer pathSel = new StringBuffer();
	    int i = 0;

	    // Writes "1" or "0" per component with commas between them, for example
	    // {true,false,true,true,false} becomes "1,0,1,1,0". The last element is appended after the
	    // loop, so the array must not be empty.
	    for (i = 0; i < aPathSel.length - 1; i++) {                        	
	        pathSel.append(((aPathSel[i] ? 1 : 0) + ","));
	    }

	    pathSel.append(aPathSel[i] ? 1 : 0);
	    putString(TEMPLETIZED_PATH_SELECTION_KEY, pathSel.toString());
	}
	
	/**
	 * Gets the components selection for the templetized path.
	 * 
	 * @return the path selection value as a boolean array
	 */
	public boolean[] getPathSelection() {	   
		 // Entries not covered by the stored string stay false. For example, a stored value of
		 // "1,1" selects only components 0 and 1.
		 boolean[] pathSel = new boolean[DEFAULT_PATH_ORDER.length]; 
		 
		 
		 for (int i = 0; i < pathSel.length; i++) {
			 pathSel[i] = false;
		 }
			
		// The stored format is the comma list written by setPathSelection, for example
		// "1,0,1,1,0". It holds one entry per component id.
		String templetizedPath = getString(TEMPLETIZED_PATH_SELECTION_KEY, null);
		if (templetizedPath != null) {
			
			String[] stringElements = null;
		 
			stringElements = templetizedPath.split(",");
			int e;
			for (int i = 0; i < stringElements.length; i++) {
				// An element that cannot be parsed counts as selected. Only the exact value 1
				// selects a component. For example, "2" deselects it.
				e = 1;
				try {
					e = Integer.parseInt(stringElements[i]);			
				} catch (Exception ex) {
					// the default value is being choosed instead 
					// of the existent one
				}						
				pathSel[i] = e == 1;
			}
		} else {
			 // Without a stored value, the shared FALLBACK_PATH_SELECTION array itself is
			 // returned. Callers must not write into the result in that case, or they change the
			 // constant for every template.
			 pathSel = FALLBACK_PATH_SELECTION;
		}
		   
		return pathSel;	    
	}

	/**
	 * The FTP counterpart of setPathComponentsOrder. A null argument stores FALLBACK_PATH_ORDER.
	 */
	public void setFtpPathOrder(int[] aPathOrder) {	
	    
	    if (aPathOrder == null) {
	        aPathOrder = FALLBACK_PATH_ORDER;
	    }
	    
	    StringBuffer pathOrder = new StringBuffer();
	    int i = 0;
	    
	    for (i = 0; i < aPathOrder.length - 1; i++) {
	        pathOrder.append((aPathOrder[i] + ","));
	    }
	    
	    pathOrder.append(aPathOrder[i]);
	    putString(TEMPLETIZED_FTP_PATH_ORDER_KEY, pathOrder.toString());
	}

	/**
	 * Gets the components order for the templetized ftp path.
	 * @return the order as an int array
	 */
	public int[] getFtpPathOrder() {	   
		int[] pathOrder = new int[DEFAULT_PATH_ORDER.length]; 
		 
		for (int i = 0; i < pathOrder.length; i++) {
			 pathOrder[i] = i;
		 }
			
		// Same as getPathOrder but for the FTP path. A missing key returns the shared
		// FALLBACK_PATH_ORDER array itself.
		String templetizedPath = getString(TEMPLETIZED_FTP_PATH_ORDER_KEY, null);
		
		if (templetizedPath == null) {
			pathOrder = FALLBACK_PATH_ORDER;	   
		} else {		 
			String[] stringElements = null;
			stringElements = templetizedPath.split(",");
			int i;

			for (i = 0; i < stringElements.length; i++) {
				int e = -1;
				try {
					e = Integer.parseInt(stringElements[i]);			
				} catch (Exception ex) {
					// the default value is being choosed instead 
					// of the existent one					
				}
				pathOrder[i] = e;			
			}
		}    
		return pathOrder;	    
	}
	
	
	/**
	 * Serializes the order as a comma list, for example DEFAULT_PATH_ORDER becomes "0,2,3,1,4". A
	 * null argument stores the fallback order. The array must hold at least one element, because
	 * the last one is appended outside the loop.
	 */
	public void setPathComponentsOrder(int[] aPathOrder) {	
	    if (aPathOrder == null) {
	        aPathOrder = FALLBACK_PATH_ORDER;
	    }
	    
	    StringBuffer pathOrder = new StringBuffer();
	    int i = 0;
	    
	    for (i = 0; i < aPathOrder.length - 1; i++) {
	    	pathOrder.append((aPathOrder[i] + ","));
	        
	    }
	    
	    pathOrder.append(aPathOrder[i]);
	    putString(TEMPLETIZED_PATH_ORDER_KEY, pathOrder.toString());
	}

	/**
	 * Gets the components order for the templetized path.
	 * @return the order as an int array
	 */
	public int[] getPathOrder() {	   
		 // Starts as the identity order {0,1,2,3,4}. Positions not covered by the stored string
		 // keep their own index.
		 int[] pathOrder = new int[DEFAULT_PATH_ORDER.length]; 
		 
		 
		 for (int i = 0; i < pathOrder.length; i++) {
			 pathOrder[i] = i;
		 }
			
		String templetizedPath = getString(TEMPLETIZED_PATH_ORDER_KEY, null);
		
		// A template with no stored order reads FALLBACK_PATH_ORDER, not DEFAULT_PATH_ORDER. Only
		// setDefaults writes the default order, so templates that never went through it resolve to
		// "type/year/month".
		if (templetizedPath == null) {
			pathOrder = FALLBACK_PATH_ORDER;	   
		} else {		 
			String[] stringElements = null;
			stringElements = templetizedPath.split(",");
			int i;
			
			for (i = 0; i < stringElements.length; i++) {
				// An element that cannot be parsed is stored as -1 rather than skipped, so
				// positions keep their place.
				int e = -1;
				try {
					e = Integer.parseInt(stringElements[i]);			
				} catch (Exception ex) {
					// the default value is being choosed instead 
					// of the existent one					
				}
				pathOrder[i] = e;			
			}
		}   
		return pathOrder;	    
	}
	
	public boolean isCustomHasDateInName() {
		return getBoolean(CUSTOM_HAS_DATE_IN_NAME_KEY, true);
	}
	
	public boolean isCustomHasTimeInName() {
		return getBoolean(CUSTOM_HAS_TIME_IN_NAME_KEY, false);
	}
	
	
	public void setCustomHasDateInName(boolean aFlag) {
		 putBoolean(CUSTOM_HAS_DATE_IN_NAME_KEY, aFlag);
	}
	
	public void setCustomHasTimeInName(boolean aFlag) {
		 putBoolean(CUSTOM_HAS_TIME_IN_NAME_KEY, aFlag);
	}
	
	public boolean isCustomHasDefaultName() {
		return getBoolean(CUSTOM_HAS_DEFAULT_NAME_KEY, true);
	}
	
	public void setCustomHasDefaultName(boolean aFlag) {
		 putBoolean(CUSTOM_HAS_DEFAULT_NAME_KEY, aFlag);
	}
	
	public boolean isCustomHasProjectInName() {
		// When the project flag was never stored, it follows the default-name flag, so names built
		// from the default name include the project.
		return getBoolean(CUSTOM_HAS_PROJECT_IN_NAME_KEY, isCustomHasDefaultName());
	}
	
	public void setCustomHasProjectInName(boolean aFlag) {
		 putBoolean(CUSTOM_HAS_PROJECT_IN_NAME_KEY, aFlag);
	}
	
	/**
	 * Sets the show legend flag.
	 * 
	 * @param aFlag
	 */
	public void setShowLegend(boolean aFlag) {
		putBoolean(SHOW_LEGEND_KEY, aFlag);
	}
	
	/**
	 *  
	 * @return	<code>true</code> if the legend should displayed in reports;
	 * <code>false</code> otherwise.
	 */
	public boolean isShowLegend() {
		return getBoolean(SHOW_LEGEND_KEY, true);
	}
	
	/**
	 * Sets the show legend on each page flag.
	 * 
	 * @param aFlag
	 */
	public void setShowLegendOnEachPage(boolean aFlag) {
		putBoolean(SHOW_LEGEND_ON_EACH_PAGE_KEY, aFlag);
	}
	
	/**
	 * 
	 * @return	<code>true</code> if the legend should be displayed on each page
	 * in PDF reports; <code>false</code> otherwise.
	 */
	public boolean isShowLegendOnEachPage() {
		// The per-page legend applies only while the legend itself is shown.
		return isShowLegend() && getBoolean(SHOW_LEGEND_ON_EACH_PAGE_KEY, false);
	}

	/**
	 *  
	 * @return	the title of the report.
	 */
	public String getTitle() {
		return getString(TITLE_KEY, EMPTY_STRING);
	}
	
	/**
	 *  Sets the report title
	 * 
	 * @param aTitle
	 */
	public void setTitle(String aTitle) {
		putString(TITLE_KEY, aTitle);
	}
	
	/**
	 * Gets the group by value.
	 * 
	 * @return group by value
	 */
	public int getGroupByValue() {
	    return getInt(GROUP_BY_VALUE_KEY, -1);
	}
	
	/**
	 * Sets the group by value.
	 * 
	 * @param groupValue
	 */
	public void setGroupByValue(int groupValue) {
	    putInt(GROUP_BY_VALUE_KEY, groupValue);
	}
	
	/**
	 * This method will return the current order type.
	 * @return the current order type
	 */
	public abstract int getOrderType();
	 
	
	/**
	 * Gets the Julian Day constant that is used to get data from the Database.
	 * @return the Julian Day constant that is used to get data from the Database.
	 */
	public int getJulianDay() {
		return julianDay;
	}
	
	/**
	 * Sets the current JulianDay for this template.
	 * @param julianDay the new value for the Julian Day constant 
	 */
	public void setJulianDay(int julianDay) {
		this.julianDay = julianDay;
	}
	
	/**
	 * Sets the show comparison flag.
	 * 
	 * @param aFlag
	 */
	public void setShowComparison(boolean aFlag) {
		putBoolean(SHOW_COMPARISON_KEY, aFlag);
	}
	
	/**
	 *  
	 * @return	<code>true</code> if the PrevDay->CurrentDay comparison 
	 * feature is set; <code>false</code> otherwise.
	 */
	public boolean isShowComparison() {
		return getBoolean(SHOW_COMPARISON_KEY, true);
	}
	
	/**
	 * @return the previous day
	 */
	public int getPrevDay() {
		return getInt(PREV_DAY_KEY, -1);
	}
	
    /**
     * @param julianDay
     */
    public void setPrevDay(int julianDay) {
        putInt(PREV_DAY_KEY, julianDay);
    }
   
  
	
	/**
	 * Gets the prevDay value from this template. 
	 * May return a prev day value that is not accessible through
	 * the getLastPrevDay or getCurrentPrevDay methods.
	 * 
	 * @return the prevDay value
	 */
	public abstract int getPrevDayValue();
		
	/**
	 * @return
	 */
	public boolean isShowComparisonFlag() {
		return getBoolean(SHOW_COMPARISON_KEY, true);
	}
	
	/**
	 * Gets the template file. Should be one of the template files.
	 * Used to load the template for the zip file.
	 * 
	 * @return the template file.
	 */
	public abstract String getDisplayName();

	public String getTemplateFile() {
		return getDisplayName();
	}
	
	/**
	 * Gets the template file base. Used for the zip file.
	 * 
	 * @return the template file base
	 */
	public abstract String getTemplateFileBase(); 
	
	/**
	 * Gets the template name.
	 * 
	 * @return the template name
	 */
	public abstract String getTemplateName();
	
	
	/**
	 * Gets the template delegate.
	 * @return
	 */
	public abstract SettingsStore getTemplateDelegate();

	/** The folder the report is written to. */
	public String getOutputPath() {
		return getTemplateFolder();
	}

	/** The header and footer settings of the report. */
	public ReportSettings getReportSettings() {
		return getHeaderFooter();
	}

	/** The name of an output format, e.g. for messages. */
	public String getComponentValue(int format) {
		return getFormatName(format);
	}

	/** A template that is not interactive is generated without asking for confirmations. */
	public void setInteractive(boolean interactive) {
		setSendEmailConfirmation(interactive && isSendEmailConfirmation());
	}

	/** The level whose rows each get their own section, or -1 (see getGroupByValue). */
	public int getContextId() {
		return getGroupByValue();
	}

	/** Marks the template as changed by a generation (see setFlagged). */
	public void setModified(boolean modified) {
		setFlagged(modified);
	}

	/** The addresses the report is mailed to (see getClientAddresses). */
	public ArrayList getEmailRecipients() {
		return getClientAddresses();
	}

	/** True when the project's contacts get the report too. */
	public boolean isSendToProjectContacts() {
		return isUseProjectClientEmails();
	}

	/** The text sent with the report (see getEmailText). */
	public String getNotificationText() {
		return getEmailText();
	}

	/** The report file (see getTemplateFile). */
	public String getReportFilePath() {
		return getTemplateFile();
	}

	/** True when the mail's subject is the report's name. */
	public boolean isUseNameAsSubject() {
		return isUseDefaultEmailSubject();
	}

	public boolean isAppendProjectName() {
		return isAppendProjectNameSubject();
	}

	/** The report's output format (see getExtension). */
	public int getExportFormat() {
		return getExtension();
	}

	public static final int[] EMPTY_INT_ARRAY = new int[0];
	public static final boolean[] EMPTY_BOOLEAN_ARRAY = new boolean[0];

	/** The report's data source (see getTemplateDelegate). */
	public SettingsStore getReportType() {
		return getTemplateDelegate();
	}

	public boolean[] getVisibleColumns() {
		return getEnabledColumns();
	}

	/** The value chosen for a filter component (see getFilter). */
	public int getSetting(int componentIndex) {
		return getFilter(componentIndex);
	}

	public int getOption(int componentIndex) {
		return getFilter(componentIndex);
	}

	public int getComponentIndex(int componentIndex) {
		return getFilter(componentIndex);
	}

	public String getFilterName(int componentIndex, int value) {
		return getComponentLabel(componentIndex, value);
	}

	/** The day the report is made for (see getChartType). */
	public int getDay() {
		return getChartType();
	}

	/** The stored report day, -1 for today (see getJulianDay). */
	public int getReportJulianDay() {
		return getJulianDay();
	}

	public void setReportPath(String path) {
		setPath(path);
	}

	public void setFolder(String path) {
		setPath(path);
	}

	public boolean isDefaultSubject() {
		return isUseDefaultEmailSubject();
	}

	/** The company header and footer of the report, or -1 (see getHeaderFooterId). */
	public int getCompanyId() {
		return getHeaderFooterId();
	}

	/** The day of the data the report shows, or -1 (see getChartType). */
	public int getLastUpdateDay() {
		return getChartType();
	}

	public int getChartStartDateValue() {
		return getChartType();
	}

	public int getSelectedDate() {
		return getChartType();
	}

	/** True when the report compares with an earlier day (see isShowComparison). */
	public boolean hasDependsDate() {
		return isShowComparison();
	}

	/** The earlier day the report compares with, or -1 (see getPrevDayValue). */
	public int getDependsDate() {
		return getPrevDayValue();
	}

	/** True when sections without data are left out (see isNoResults). */
	public boolean hidesEmptySections() {
		return !isNoResults();
	}

	public boolean isHideEmptySections() {
		return hidesEmptySections();
	}

	public boolean isSkipEmptySections() {
		return hidesEmptySections();
	}

	public int getReportDay() {
		return getChartType();
	}

	public int getLastUpdate() {
		return getChartType();
	}

	public int getPreviousReportDay() {
		return getPrevDayValue();
	}

	public boolean hasPreviousReport() {
		return getPrevDayValue() != -1;
	}

	public int getIntSetting(int componentIndex) {
		return getFilter(componentIndex);
	}

	public String getSettingText(int componentIndex, int value) {
		return getComponentLabel(componentIndex, value);
	}

	/** The report's columns (the template delegate). */
	public SettingsStore getReferrerColumns() {
		return getTemplateDelegate();
	}

	/** True when the report is mailed as an archive, so its file is written (see isZip). */
	public boolean isEmailEnabled() {
		return isZip();
	}

	public boolean isEmailReport() {
		return isZip();
	}

	public boolean isSaveEnabled() {
		return isSave();
	}

	/* The names the report wizards and dialogs use for the settings above. */
	public boolean isHasTime() {
		return isCustomHasTimeInName();
	}

	public void setHasTime(boolean flag) {
		setCustomHasTimeInName(flag);
	}

	public boolean isHasDate() {
		return isCustomHasDateInName();
	}

	public void setHasDate(boolean flag) {
		setCustomHasDateInName(flag);
	}

	public boolean isHasDefaultName() {
		return isCustomHasDefaultName();
	}

	public void setHasDefaultName(boolean flag) {
		setCustomHasDefaultName(flag);
	}

	public boolean isAppendProject() {
		return isCustomHasProjectInName();
	}

	public void setAppendProject(boolean flag) {
		setCustomHasProjectInName(flag);
	}

	public String getReportBaseName() {
		return getCustomFileName();
	}

	public void setReportBaseName(String name) {
		setCustomFileName(name);
	}

	public boolean isUseProjectPath() {
		return isUseProjectReportsPath();
	}

	public void setUseProjectPath(boolean flag) {
		setUseProjectReportsPath(flag);
	}

	public boolean isInsertFile() {
		return useInsertEmailFileText();
	}

	public String getInsertFilePath() {
		return getInsertEmailFileTextPath();
	}

	public String getSubject() {
		return getEmailSubjectText();
	}

	public boolean isProjectSubject() {
		return isAppendProjectNameSubject();
	}

	public int[] getFtpProfileIds() {
		return getFtpIds();
	}

	public boolean isFtpZip() {
		return isUploadAsZip();
	}

	public String getDateString() {
		return getDateText();
	}

	public void setName(String name) {
		setTemplateName(name);
	}

	/** The report as HTML text, e.g. for the body of a mail (see getTempHtmlPath). */
	public String getTextFilePath() {
		return getTempHtmlPath();
	}

	/** True when the report is made without a user interface, so no dialogs are shown. */
	public boolean isSilent() {
		return !AbstractApplication.ShowUI();
	}

	/** The report's data source, as the wizards name it. */
	public SettingsStore getReportDefinition() {
		return getTemplateDelegate();
	}

	/** The enabled columns, as the writers name them. */
	public boolean[] getEnabledColumns() {
		return getEnabledColumnFlags();
	}

	public boolean[] getColumnVisibility() {
		return getEnabledColumns();
	}

	public boolean[] getColumnsVisibility() {
		return getEnabledColumns();
	}

	/** The report's name (the template's name). */
	public String getReportName() {
		return getName();
	}

	/** The output format (see getExtension). */
	public int getOutputFormat() {
		return getExtension();
	}

	/** The value chosen for a filter component (see getFilter). */
	public int getSelectedIndex(int componentIndex) {
		return getFilter(componentIndex);
	}

	/** The label of a filter component's value (see getComponentLabel). */
	public String getOptionName(int componentIndex, int value) {
		return getComponentLabel(componentIndex, value);
	}

	/** The data source of the report's columns (the template delegate). */
	public SettingsStore getColumns() {
		return getTemplateDelegate();
	}

	/** The data source of the report's targets (the template delegate). */
	public SettingsStore getTargets() {
		return getTemplateDelegate();
	}
	
	public abstract void loadFrom(AbstractProject aProject);
	
	public abstract int[] getColumnOrder();
	
	public abstract String getComponentTitle(int index);
	
	public abstract int[] getRowOrder();
	
	public abstract int[] getComponentIds(int index);
	
	public abstract String getComponentName(int index);
	
	public abstract String getComponentLabel(int row, int column);
	
	public abstract Icon getIcon(int row, int column);
	
	public abstract boolean isDisplayed();
	
	public abstract int[] getFormatIds();
	
	public abstract String getFormatName(int index);
	
	public abstract boolean isComponentEnabled(int index);
	
	public boolean isActive() {
		return isEnabled();
	}

	public void setVisible(boolean visible) {
		setEnabled(visible);
	}

	/** The day the report is made for (a Julian day), or -1 for today. */
	public int getChartType() {
		return getJulianDay();
	}

	public boolean isEnabled() {
		return enabled;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	/**
	 * Checks to see if for this template multiple styles should be used.
	 *	 * 
	 * @return true if for this template multiple styles should be used
	 */
    public boolean isUseGlobalStyle() {
    	return getBoolean(USE_GLOBAL_STYLE_TEMPLATE_KEY, DEFAULT_ENABLED);
	    
    }
  
    /**
     * Sets if global style should be enabled for this template.
     * If true, then for this template multiple CSS styles should be used.
     * 
     *  @param enabled true if multiple CSS styles should be used for this template
     */
    public void setGlobalStyleEnabled(boolean enabled) {
    	putBoolean(USE_GLOBAL_STYLE_TEMPLATE_KEY, enabled);
    }
	
    /**
     * Returns the file system path for the css file name for this template.
     * 
     * @return the file system path for the css file name for this template
     */
    public String getCssFilePath(boolean web) {
    	String path = null;
    	
    	// Embedded new-style CSS has no file path and gives null. Linked new-style CSS always uses
    	// the local style directory, whatever the value of web.
    	if (CssFileLocator.isNewStyle(this)) {
    		// new style
    		if (CssFileLocator.isEmbedded(this)) {
    			//is embedded css
    			path = null;
    		} else {
    			String dirName = getStyleDir();
    			
				//not embedded css - link file
	    		path = dirName + 
	    				File.separator + CssFileLocator.getCssFileName(this) + ".css";
    		}

    	} else {//old styles
    		// Legacy styles give a file path only for local output. For web output the result is
    		// null.
    		if (!web) {    			
    			path = CssFileLocator.getLegacyCssPath(this);
    		} else {
    			path = null;
    		}
    		
    	}
    	return path;
    }
    
    /**
     * Gets full style path dir where styles will be saved for the generated 
     * reports. 
     *        
     * @return a local path on file system
     */
    public String getStyleDir() {
    	return getStyleDirPath(/*default for local*/false);
    }

    /** 
     * Gets full style path dir for web or local use.
     * 
     * @param web true if styles will be web accessible, false if local
     *  
     * @return a style path directory
     */
    public String getStyleDirPath(boolean web) {
    	// Both separators are accepted, because the template folder may use either. For example,
    	// "C:\r" gives "C:\r\style" locally and "C:\r\" for the web.
    	String styleDirPath = null;
    	
		String templateFolder = getTemplateFolder();
		
		String styleDirName = web ? EMPTY_STRING : STYLE_DIR_NAME;
		
		if (templateFolder.endsWith(File.separator) || 
				templateFolder.endsWith("/") || templateFolder.endsWith("\\")) {
			styleDirPath = templateFolder + styleDirName;
		} else {
			styleDirPath =  templateFolder + File.separator + styleDirName;
		}
		return styleDirPath;
    	
    }
    
	/**
	 * Gets the email subject text
	 * 
	 * @return	the text for the email subject.
	 */
	public String getEmailSubjectText() {		
		return getString(EMAIL_SUBJECT_TEXT_KEY, EMPTY_STRING);		
	}
	
	/**
	 * Sets the email subject text.
	 * 
	 * @param aText
	 */
	public void setEmailSubjectText(String aText) {
		putString(EMAIL_SUBJECT_TEXT_KEY, aText);		
	}
	
	/**
	 * Sets the state for SaveTemplatized option.
	 * 
	 * @param flag
	 */
	public void setSaveTempletized(boolean flag) {
		putBoolean(SAVE_TEMPLETIZED_KEY, flag);		
	}

	/**
	 * Gets the state of SaveTemplatized option.
	 * 
	 * @return true if the report will be saved in templetized path and false otherwise.
	 */
	public boolean isSaveTempletized() {
		return getBoolean(SAVE_TEMPLETIZED_KEY, true);	
	}
	
	/**
	 * Sets the state for uses project report path option.
	 * 
	 * @param flag
	 */
	public void setUseProjectReportsPath(boolean flag) {
		putBoolean(USE_PROJECT_REPORTS_PATH_KEY, flag);		
	}

	/**
	 * Gets the state of uses project report path option.
	 * 
	 * @return true if the templates should use project report path or false otherwise
	 */
	public boolean isUseProjectReportsPath() {
		return getBoolean(USE_PROJECT_REPORTS_PATH_KEY, DEFAULT_VISIBLE);	
	}
	
	public boolean isUseDefaultEmailSubject() {
		return getBoolean(USE_DEFAULT_EMAIL_SUBJECT_KEY, true);
	}
	
	public void setUseDefaultEmailSubject(boolean aFlag) {
		putBoolean(USE_DEFAULT_EMAIL_SUBJECT_KEY, aFlag);
	}
	
	
	public boolean isAppendProjectNameSubject() {
		return getBoolean(APPEND_PROJECT_NAME_SUBJECT_KEY, false);
	}
	public void setAppendProjectNameSubject(boolean aFlag) {
		putBoolean(APPEND_PROJECT_NAME_SUBJECT_KEY, aFlag);
	}
	
	/**
	 * Gets the formated date based on this template and locale format.
	 * 
	 * @return the formated date based on this template and locale format
	 */
	public String getDateText() {
	    // A Julian day of -1 means the date is not set, and today's date is formatted instead.
	    int julianDay = getJulianDay();
	    String regionDate = 
	            AbstractApplication.GetDateFormatter().format(new GregorianCalendar().getTime());
	    
	    if (julianDay != -1) {
	        regionDate = AbstractApplication.GetDateFormatter().format
	            (new JulianDay(julianDay).GetGregorianDate());
	    }
	    return regionDate;
	}
	
	/**
	 * Gets the formated previous day date based on this template and locale format.
	 * @return the formated previous day date based on this template and locale format
	 */
	public String getPrevDayText() {
	    // A stored previous day is used first, then the subclass value. If both are -1, the result
	    // is an empty string.
	    int prevDay = getPrevDay();
	    String result = EMPTY_STRING;
	    
	    if (prevDay != -1) {
	        result = AbstractApplication.GetDateFormatter().format
	            (new JulianDay(prevDay).GetGregorianDate());
	    } else {
	        prevDay = getPrevDayValue();
	        if (prevDay != -1) {
	            result = AbstractApplication.GetDateFormatter().format
	                (new JulianDay(prevDay).GetGregorianDate());
	        }
	    }
	    
	    return result;
	}
	
	/**
     * Gets the state of customize xsl.
     * @return true if the xsl template is customized for the report
     */
    public boolean isCustomizeXsl() {
        return getBoolean(CUSTOMIZE_XSL_KEY, false);
    }
    
    /**
     * Sets the state of customize xsl
     * @param flag true if the xsl file is customized
     */
    public void setCustomizeXsl(boolean flag) {
        putBoolean(CUSTOMIZE_XSL_KEY, flag);
    }
    
    /**
     * Gets the path to the xsl file.
     * @return path to the xsl file
     */
    public String getXslFile() {
        return getString(XSL_FILE_KEY, EMPTY_STRING);
    }
    
    /**
     * Sets the path to the xsl file.
     * @param value the path to the xsl file
     */
    public void setXslFile(String value) {
        putString(XSL_FILE_KEY, value);
    }

    /**
     * Sets the state of no results - Show empty grids
     * @param flag true if no results show empty grids
     */
    public void setNoResults(boolean flag) {
        putBoolean(NO_RESULTS_KEY, flag);
    }

    /**
     * Gets the state of no results - Show empty grids
     * @return true if no results show empty grids
     */
    public boolean isNoResults() {
        return getBoolean(NO_RESULTS_KEY, true);
    }
    
    /**
     * Get the state of the insert page break.
     * @return true if page break is inserted
     */
    public boolean isInsertPageBreak() {
        return getBoolean(INSERT_PAGE_BREAK_KEY, true);
    }
    
	/**
     * Sets the state of the insert page break.
     * @param flag true if page break is inserte
     */
    public void setInsertPageBreak(boolean flag) {
        putBoolean(INSERT_PAGE_BREAK_KEY, flag);
    }
    
    public void setExtension(int value) {
        putInt(EXTENSION_KEY, value);
    }
    
    public int getExtension() {
        return getInt(EXTENSION_KEY, 0);
    }
    
    public String getEmailSubject() {
        String subj = getTitle();
        StringBuffer ftpText = new StringBuffer();
        
        // The FTP display names are joined with ", " and passed with the title into the email-text
        // tokens. They are collected only when FTP upload is enabled.
        int[] ids = getFtpIds();
        FtpProfile fb;
        if (ids != null && isUseFtp()) {
            for (int i = 0; i < ids.length; i++) {
                fb = getFtpBookEntry(ids[i]);
                if (fb != null) {
                    ftpText.append(fb.getDisplayName());
                    if (i < ids.length - 1) {
                        ftpText.append(", ");
                    }
                }
            }
        }
        // Returns the email text with its tokens replaced. If the email text file could not be
        // read, the text passed in is null.
        String body = ReportHtmlBuilder.replaceReportTokens(getEmailText(), subj, ftpText.toString()); 
        return body;
    }

    /**
     * Loads this template from the specified project.
     * 
     * @param newProject the project to load from
     */
	public void loadFromProject(AbstractProject newProject) {
		// Loads the stored template first. The project-level values read by the reader below then
		// replace the settings, header/footer, FTP ids and addresses.
		loadTemplate(newProject.getDatabase().getProjectDatabase(),
		         AbstractApplication.GetApplicationStorage().getProjectDatabase(),
				newProject.getProjectName(),
				newProject.getProjectId());  

		AddressBookStore addressBook 
			= AbstractApplication.GetApplicationStorage().getAddressBook();
		// The reader is created once and reused. setup resets its state before each use.
		if (reader == null) {
			reader = new TemplateReader();
		}
		reader.setup(newProject, addressBook);
		newProject.readDatabasesRetry(reader);

		setHeaderFooterIdNoDb(reader.getHeaderFooterId());
		
		setFtpIds(reader.getFtpIdsResult());
		setClientAddresses(new ArrayList(reader.getClientAddressList()));

		// load settings from current project
		settings = reader.getResultSet();
		
		// projectScoped is looked up with project id -1, and dateInName with this project's id.
		projectScoped = ProjectSettings2.isTemplateSelected(-1, getId());
		dateInName = ProjectSettings2.isTemplateSelected(newProject.getProjectId(), getId());
	}
    
	/** a db reader to load current template*/
    private TemplateReader reader;

    /**
	 * single use project db reader task for <code>AbstractReportTemplate</code>
	 */	
	class TemplateReader extends ProjectDbReaderTask {

		/** a reference to the current project*/		
		private AbstractProject project = null;
		
		/** result of db query */
		private int headerFooterId = -1;
		private HashtableResultSet resultSet = 
			new HashtableResultSet(new int[] {0, -1, 1}, false, true);
				
		
		private AddressBookStore addressBook;
		
		public void setup(AbstractProject aProject, 
		        AddressBookStore addressBook) {
			project = aProject;
			headerFooterId = -1;
			this.addressBook = addressBook;
			// Clears the result set that a previous run filled.
			resultSet.CleanupAll();
		}

		@Override
		public void runQuery() throws SQLite.Exception {
			ProjectSettings2 projectDB =
				project.getDatabase();		
			
			resultSet = projectDB.readTemplateSettings(resultSet, AbstractReportTemplate.this.getId(), this);
			headerFooterId = projectDB.readHeaderFooterId(AbstractReportTemplate.this.getId(), this);
			// Writes the FTP ids directly into the enclosing template's field. getFtpIdsResult
			// returns that same field.
			ftpIds = projectDB.readFtpIds(AbstractReportTemplate.this.getId(), this);
			// The client addresses are stored straight on the enclosing template through
			// setClientAddresses, which drops recipients with no address.
			AbstractReportTemplate.this.setClientAddresses(projectDB.readClientAddresses(
			        AbstractReportTemplate.this.getId(), this, addressBook));
		}
		
		public ArrayList getClientAddressList() {
			return clientAddresses;
		}
		
		public int[] getFtpIdsResult() {
			return ftpIds;
		}

		public int getHeaderFooterId() {
			return headerFooterId;
		}

		public HashtableResultSet getResultSet() {
			return resultSet;
		}

		@Override
		public String getReaderName() {
			return "ReportTemplateReader";
		}
	}

    /** directory name where images are stored */
    public static final String IMAGES_DIR_NAME = "images";    

   
    /**
     * The FTP result set of the report templates.
     */
	private ReportFTPResultSet ftpResults;
    
    /** FTP listing */
	private FtpProfileStore ftpBook;
	
	
    /** A flag to note whether the template is ready for an update */
    private boolean ready = false;

	
	/** project setting key for using client emails from project */
    private static final String USE_PROJECT_CLIENT_EMAILS_KEY = "UseProjectClientEmails";
    /** default for using client emails from project */
    private static final boolean DEFAULT_USE_PROJECT_CLIENT_EMAILS = false;
    
    /** report setting key for using client FTPs from project */
    private static final String USE_PROJECT_CLIENT_FTPS_KEY = "UseProjectClientFTPs";
    /** default for using client FTPs from project */
    private static final boolean DEFAULT_USE_PROJECT_CLIENT_FTPS = false;

    /**
	 * Checks if a zip file exist for the current template,
	 * and creates it if there isn't any.
	 * 
	 * @return	the zip file, if it is ready
	 */
    public File getZipFile() {
    	// The zip is rebuilt when it was never built or its file has been deleted. If creation
    	// fails, the failure is logged and the previous value, possibly null, is returned.
    	if ((null == zipFile) || (!zipFile.exists())) {
    		try {
				zipFile = createZipFile();
			} catch (Exception ex) {
                AbstractApplication.log(Level.INFO, "Could not create zip file for template id " + getId(), ex);
			}
    	}
    	return zipFile;
    }
    
	/**
	 * Compresses the files for a specific report template
	 * to be sent as an email attachment.
	 * 
	 * @throws IOException 
	 */
	protected File createZipFile()  throws IOException {			
		// The template file path must contain a '.' in its file name, because the extension is cut
		// off at the last dot. For example "/r/weekly.html" gives the zip "/r/weekly.zip".
		String htmlInputFileName = getTemplateFile();
	    int extSplitPos = htmlInputFileName.lastIndexOf('.');
	    String outputFileWithoutExtension = htmlInputFileName.substring(0, extSplitPos);
	    String outputFileWithExtension = outputFileWithoutExtension + ".zip";
	    // The entries in the zip are stored relative to the template file's directory, for example
	    // "/r/". If the name has no separator, inputDir is empty.
	    int dirSeparatorPos = 
	        htmlInputFileName.lastIndexOf(File.separator);
	    // start index as 1 to get the after dir index
	    String inputDir = htmlInputFileName.substring(0, dirSeparatorPos + 1);
	    
		ZipOutputStream zipOut = 
			new ZipOutputStream( new FileOutputStream(outputFileWithExtension));
		try {
	        
        // The style file and images folder are added only when getExtension() is 2, and each only
        // if it exists on disk.
        boolean charts = getExtension() == 2;
		if (charts) {
		    String cssFileName = getTemplateFileBase();
		    String imagesDir = getImagesFolder();
		    File file = new File(cssFileName);
		    if (file.exists()) {
		        FileUtils.addToZip(cssFileName, zipOut, inputDir, null);
		    }
		    file = new File(imagesDir);
		    if (file.exists()) {
		        FileUtils.addToZip(imagesDir, zipOut, inputDir, null);
		    }
		}
		
		String htmlFileName = getTemplateFile();
		File htmlFile = new File(htmlFileName);
		FileUtils.addFileToZip(zipOut, htmlFile, inputDir);
		
		} finally {
			zipOut.close();
		}
		
		// The returned File names the same path as outputFileWithExtension.
		File zipFile = new File(outputFileWithoutExtension + ".zip");
		
		
		return zipFile;
	}
	
	/**
	 * Sets the list of keys that are used for the menu bar for this 
	 * report template.
	 * 
	 * @param keys the keys associated with the menu shown by this template
	 */
	public void setMenuKeys(String[] keys) {
	    this.menuKeys = keys;
	}
	
	/**
	 * Gets the list of keys that are used for the menu bar for this 
	 * report template. The menu bar can be overriden in derived classes
	 * using this method.
	 * 
	 * @return the keys associated with the menu shown by this template
	 */
	public String[] getMenuKeys() {
	    return menuKeys;
	}
	
	/**
	 * Get the temporary html path. Use to construct the PDF file
	 * on File Close.
	 * 
	 * @return the temporary HTML path
	 */
	public String getTempHtmlPath() {
		// Builds "<application folder>/temp/<template base name>e.html". For example,
		// "weekly.html" gives "weeklye.html". The temp folder is created if it is missing.
		String htmlInputFileName = getTemplateFile();
		StringBuffer tempInputFileName = new StringBuffer();
		
		tempInputFileName.append(AbstractApplication.GetApplicationFolder());
		tempInputFileName.append(File.separator);
		tempInputFileName.append("temp");
		File tempDir = new File(tempInputFileName.toString());
		if (!tempDir.exists() || !tempDir.isDirectory()) {
			tempDir.mkdirs();
		}
		tempInputFileName.append(File.separator);
		// The template file name must contain a '.' after its last separator for this substring.
		tempInputFileName.append(
				htmlInputFileName.substring(
						htmlInputFileName.lastIndexOf(File.separator) +1,
						htmlInputFileName.lastIndexOf(".")));
		tempInputFileName.append("e.html");
		return tempInputFileName.toString();		
	}
    
	protected ProjectInformation projectInfo;
    
    public void setProjectInfo(ProjectInformation projectInfo) {
        this.projectInfo = projectInfo;
    }

    /** The project the template is set up for, as the report wizard hands it in. */
    public void setProjectInfo(String databaseFile, String reportsFolder, String projectName, int projectId) {
        setClientName(projectName);
        setProjectInfo(new ProjectInformation(projectId, projectName, EMPTY_STRING, -1, -1, -1, -1));
        // a new template (of the type chosen last) reads its definition (inputs, categories) from
        // the project, which the wizard's pages show
        AbstractProject project = AbstractApplication.GetCurrentProject();
        if (getId() < 0 && project != null && project.getProjectId() == projectId)
            loadData(project.getDatabase().getDatabaseOperation(), AbstractApplication.GetApplicationStorage().getDatabase(),
                projectName, projectId);
    }
    
    /**
     * If using client emails defined in project description.
     * 
     * @return true if using client emails defined in project description
     */
    public boolean isUseProjectClientEmails() {
        return getBoolean(USE_PROJECT_CLIENT_EMAILS_KEY, DEFAULT_USE_PROJECT_CLIENT_EMAILS);
    }
    
    /**
     * Sets the setting for using client emails defined in project description.
     * 
     * @param useProjectClientEmails a flag specifying if client emails should be used as defined
     *            in project description
     */
    public void setUseProjectClientEmails(boolean useProjectClientEmails) {
        putBoolean(USE_PROJECT_CLIENT_EMAILS_KEY, useProjectClientEmails);
    }


    /**
     * If using client FTPs defined in project description.
     * 
     * @return true if using client FTPs defined in project description
     */
    public boolean isUseProjectClientFtps() {
        return getBoolean(USE_PROJECT_CLIENT_FTPS_KEY, DEFAULT_USE_PROJECT_CLIENT_FTPS);
    }
    
    /**
     * Sets the setting for using client FTPs defined in project description.
     * 
     * @param useProjectClientFtps a flag specifying if client FTPs should be used as defined
     *            in project description
     */
    public void setUseProjectClientFtps(boolean useProjectClientFtps) {
        putBoolean(USE_PROJECT_CLIENT_FTPS_KEY, useProjectClientFtps);
    }
    
    /**
     * Gets the name of the report template.
     * 
     * @return name of the report template
     */
    @Override
    public String toString() {
        // Shows the id and the raw template name, which is null for unsaved templates.
        return "[ " + getId() + " : " + templateName + " ]";
    }
    
    /**
	 * Gets the current value of the flagged field.
	 * 
	 * @return the flagged field.
	 */
	public boolean isFlagged() {
		return flagged;
	}
	
	/**
	 * Sets the current value of the flagged field.
	 * 
	 * @param aFlagged flagged field.
	 */
	public void setFlagged(boolean aFlagged) {
		this.flagged = aFlagged;
	}
	
	public void setCustomPreviousDate(boolean value) {
		putBoolean(CUSTOM_PREVIOUS_DATE_KEY, value);
	}
	public void setCustomPreviousDateValue(int value) {
		putInt(CUSTOM_PREVIOUS_DATE_VALUE_KEY, value);
	}
	public boolean isCustomPreviousDate() {
		return getBoolean(CUSTOM_PREVIOUS_DATE_KEY, false);
	}
	public int getCustomPreviousDateValue() {
		return getInt(CUSTOM_PREVIOUS_DATE_VALUE_KEY, DEFAULT_CUSTOM_PREVIOUS_DATE_VALUE);
	}
	
	public FtpProfile getFtpBookEntry(int id) {
	    if (ftpBook == null) {
	        return null;
	    }
	    HashSet books = ftpBook.getProfiles();
	    FtpProfile b = null;
        // Linear scan by profile id. Returns null when no FTP book is loaded or no profile
        // matches.
        for (Iterator it = books.iterator(); it.hasNext();) {
            b = (FtpProfile)it.next();
            if (b.getId() == id) {
                return b;
            }
        }
	    return null;
	}
	
	public boolean isSendable() {   
        return false;
    }
        
	/**
	 * Marks that the template has been updated.
	 * 
	 * @param ready
	 */
    public void setReady(boolean ready) {
        this.ready = ready;        
    }
    
    /**
     * 
     * @return true if this template contains up to date information.
     */
    public boolean isReady() {
        return ready;
    }
    
    public boolean isProjectScoped() {
    	// Gated on the local-only flag as well, so a stale stored value reads as false for other
    	// templates.
    	if (!isLocalOnly()) {
    		return false;
    	}
    	return projectScoped;
    }
    
    public void setProjectScoped(boolean projectScoped) {
    	// A template that is not local-only is never project scoped. setLocalOnly must therefore
    	// be called before this, or the value is stored as false.
    	if (!isLocalOnly()) {
    		projectScoped = false;
    	}
    	this.projectScoped = projectScoped;
    }

	public void setDateInName(boolean dateInName) {
		this.dateInName = dateInName;
	}

	public boolean isDateInName() {
		return dateInName;
	}

	/* The names the report writers use for the settings above. */
	public boolean[] getColumnFlags() {
		return getEnabledColumns();
	}

	public boolean[] getColumnsFilter() {
		return getEnabledColumns();
	}

	public boolean[] getSelectedColumns() {
		return getEnabledColumns();
	}

	public boolean[] getEnabledComponents() {
		return getEnabledColumns();
	}

	/** The day of the data the report shows, or -1 (see getChartType). */
	public int getDayValue() {
		return getChartType();
	}

	public int getUpdateDate() {
		return getChartType();
	}

	public int chartType() {
		return getChartType();
	}

	public int getCurrentDayValue() {
		return getChartType();
	}

	public int getFromDate() {
		return getChartType();
	}

	public int getFirstUpdateDay() {
		return getChartType();
	}

	/** The earlier day the report compares with, or -1 (see getPrevDayValue). */
	public int getPreviousUpdateDay() {
		return getPrevDayValue();
	}

	public int getStartDayValue() {
		return getPrevDayValue();
	}

	public String getReportTitle() {
		return getTitle();
	}

	public boolean hasLastUpdate() {
		return isShowComparison();
	}

	public boolean hasSidePanel() {
		return isShowLegend();
	}

	public boolean useColoredText() {
		return isColor();
	}

	public boolean isUseForegroundColors() {
		return isColor();
	}

	/** The company header and footer of the report, or -1 for none (see getHeaderFooterId). */
	public int getCustomTemplateId() {
		return getHeaderFooterId();
	}

	public int getWatermarkId() {
		return getHeaderFooterId();
	}

	/* Where the report's file is written, and the copy kept for the body of a mail. */
	public boolean isSaveHtml() {
		return isSave();
	}

	public boolean isPrintEnabled() {
		return isUploadAsZip();
	}

	public boolean isPrintReport() {
		return isUploadAsZip();
	}

	public boolean isPreviewEnabled() {
		return isUseFtp();
	}

	public boolean isPreviewReport() {
		return isUseFtp();
	}

	public boolean isPublishEnabled() {
		return isOpen();
	}

	public boolean isPublishReport() {
		return isOpen();
	}

	public boolean isSaveText() {
		return isEmail();
	}

	public boolean isReferrerRankReportEnabled() {
		return isEmail();
	}

	public String getReferrerRankReportPath() {
		return getTempHtmlPath();
	}

	public String getHtmlFilePath() {
		return getTemplateFile();
	}

	/* The names other parts use for the members above. */

	/** The resource keys of the path components, by component index (see getPathComponent). */
	public static final String[] COMPONENT_NAMES = DEFAULT_MENU_KEYS;

	private static final String DESCRIPTION_KEY = "ReportTemplateDescription";
	private static final String FILE_SUFFIX_KEY = "ReportTemplateFileSuffix";
	private static final String SEND_ONCE_KEY = "ReportTemplateSendOnce";
	private static final String SAVE_EMAIL_COPY_KEY = "ReportTemplateSaveEmailCopy";
	private static final String EMAIL_MODE_KEY = "ReportTemplateEmailMode";
	private static final String REPORT_LINK_KEY = "ReportTemplateReportLink";
	private static final String CSS_STYLE_FILES_KEY = "AbstractReportTemplate.kCssStyleFiles";

	/** True for a template shared by all projects. */
	private boolean global;

	public boolean isGlobal() { return global; }
	public void setGlobal(boolean global) { this.global = global; }

	public String getReportDescription() { return getString(DESCRIPTION_KEY, EMPTY_STRING); }
	public void setReportDescription(String text) { putString(DESCRIPTION_KEY, text); }
	public void setDescription(String text) { setReportDescription(text); }

	/** The value ranges the chart can show (see getColumnOrder). */
	public int[] getValueRanges() { return getColumnOrder(); }
	public String getValueRangeLabel(int id) { return getComponentTitle(id); }
	/** The filter components of the report type and their values (see getRowOrder). */
	public int[] getFilterIds() { return getRowOrder(); }
	public int[] getFilterValues(int filterId) { return getComponentIds(filterId); }
	public String getFilterLabel(int filterId) { return getComponentName(filterId); }
	public String getFilterValueLabel(int filterId, int value) { return getComponentLabel(filterId, value); }
	public Icon getFilterValueIcon(int filterId, int value) { return getIcon(filterId, value); }
	/** True when the report type has charts (see isDisplayed). */
	public boolean supportsCharts() { return isDisplayed(); }
	/** True when the report type takes no inputs of its own (its data source lists none). */
	public boolean hasFixedInputs() { return getTemplateDelegate() == null || getTemplateDelegate().size3() == 0; }
	/** Rebuilds the report's data source for the project (see loadFrom). */
	public void refresh(AbstractProject aProject) { loadFrom(aProject); }
	/**
	 * Stores the template the report dialog or wizard made or changed for the project: a new one
	 * first gets its definition for the project (inputs, categories), then it is saved, which gives
	 * a new template its id.
	 */
	public void updateFromProject(AbstractProject aProject, String reportsFolder) {
		if (getTemplateDelegate() == null)
			loadData(aProject.getDatabase().getDatabaseOperation(), AbstractApplication.GetApplicationStorage().getDatabase(),
				aProject.getProjectName(), aProject.getProjectId());
		loadFrom(aProject);
		if (getString(PATH_KEY, null) == null && reportsFolder != null) setPath(reportsFolder);
		save(aProject, AbstractApplication.GetApplicationStorage().getDatabase());
	}

	public void setFileName(String name) { setCustomFileName(name); }
	public void setFileSuffix(String suffix) { putString(FILE_SUFFIX_KEY, suffix); }
	/** True when the report's file name takes no date or time. */
	public boolean isSuffixDisabled() { return !isCustomHasDateInName() && !isCustomHasTimeInName(); }
	public void setProjectPath(String path) { setPath(path); }

	/** Loads the template and its data for the project (see loadTemplate). */
	public void init(ProjectDatabase2 aProjectDatabase, DatabaseOperation operation, String aClientName, int sortOrder) {
		loadTemplate(aProjectDatabase, operation, aClientName, sortOrder);
	}
	public void install(AbstractProject aProject, ProjectDatabase2 aDB) { save(aProject, aDB); }
	public void setSettings(HashtableResultSet aSettings) { if (aSettings != null) settings = aSettings; }
	public void setDuplicateFlag(boolean flag) { setFlagged(flag); }

	/** The row of the project's contacts in the recipients (see isUseProjectClientEmails). */
	public boolean hasAdditionalRecipient() { return isUseProjectClientEmails(); }
	public void setAdditionalRecipient(boolean flag) { setUseProjectClientEmails(flag); }
	public boolean hasAdditionalFtpRecipient() { return isUseProjectClientFtps(); }
	public void setAdditionalFtpRecipient(boolean flag) { setUseProjectClientFtps(flag); }
	public boolean isSendOnce() { return getBoolean(SEND_ONCE_KEY, false); }
	public String getProjectName() { return getClientName(); }
	public String getReportFolder() { return getClientName(); }
	public boolean isUiRefreshEnabled() { return !isSilent(); }

	public void setLocalStyleSelected(boolean isLocal) { setLocalCssStyleEnabled(isLocal); }
	public void setCssStyleFiles(String[] files) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; files != null && i < files.length; i++) b.append(i > 0 ? ";" : "").append(files[i]);
		putString(CSS_STYLE_FILES_KEY, b.toString());
	}

	/** A zipped report always goes as an attachment (see isZip). */
	public boolean isForceAttachment() { return isZip(); }
	public boolean isArchiveAttachment() { return isZip(); }
	public File getArchiveFile() { return getZipFile(); }
	public boolean isSaveEmailCopy() { return getBoolean(SAVE_EMAIL_COPY_KEY, false); }
	/** How the report is mailed: 1 attached, 2 as a link, 4 as the message text. */
	public int getEmailMode() { return getInt(EMAIL_MODE_KEY, 1); }
	public String getReportLink() { return getString(REPORT_LINK_KEY, EMPTY_STRING); }
	public String getBodyText() { return getEmailText(); }
	public boolean isNotifyByEmail() { return isNotifyEmail(); }
	/** HTML reports (format 2) upload their page folders too. */
	public int getPublishMode() { return getExportFormat(); }
	public boolean isArchive() { return isUploadAsZip(); }
	public String getInternalPagesPath() { return getImagesFolder(); }
	public String getExternalPagesPath() { return getStyleFolderPath(); }

	/** Bits of setEmailOptions: notify by e-mail, send once, default subject, project name in the subject. */
	public static final int EMAIL_OPTION_NOTIFY = 1;
	public static final int EMAIL_OPTION_SEND_ONCE = 2;
	public static final int EMAIL_OPTION_DEFAULT_SUBJECT = 4;
	public static final int EMAIL_OPTION_PROJECT_SUBJECT = 8;
	private static final String ARCHIVE_COUNT_KEY = "ReportTemplateArchiveCount";
	private static final String ARCHIVE_FOLDER_KEY = "ReportTemplateArchiveFolder";
	private static final String OVERWRITE_EXISTING_KEY = "ReportTemplateOverwriteExisting";

	/** The recipients of the given kind ("To", "Cc", "Bcc") replace those of that kind; the others stay. */
	private void setRecipients(String type, ArrayList recipients) {
		ArrayList all = new ArrayList();
		if (getClientAddresses() != null) {
			for (Iterator it = getClientAddresses().iterator(); it.hasNext();) {
				EmailRecipient r = (EmailRecipient) it.next();
				if (!type.equalsIgnoreCase(r.getRecipientType())) all.add(r);
			}
		}
		if (recipients != null) all.addAll(recipients);
		setClientAddresses(all);
	}
	public void setEmailTo(ArrayList recipients) { setRecipients("To", recipients); }
	public void setEmailCc(ArrayList recipients) { setRecipients("Cc", recipients); }
	public void setEmailBcc(ArrayList recipients) { setRecipients("Bcc", recipients); }
	public void setSendOnce(boolean flag) { putBoolean(SEND_ONCE_KEY, flag); }
	/** Stores the EMAIL_OPTION_ bits in the flags their getters read. */
	public void setEmailOptions(int options) {
		setNotifyEmail((options & EMAIL_OPTION_NOTIFY) != 0);
		setSendOnce((options & EMAIL_OPTION_SEND_ONCE) != 0);
		setUseDefaultEmailSubject((options & EMAIL_OPTION_DEFAULT_SUBJECT) != 0);
		setAppendProjectNameSubject((options & EMAIL_OPTION_PROJECT_SUBJECT) != 0);
	}
	public int getArchiveCount() { return getInt(ARCHIVE_COUNT_KEY, 0); }
	public void setArchiveCount(int count) { putInt(ARCHIVE_COUNT_KEY, count); }
	public String getArchiveFolder() { return getString(ARCHIVE_FOLDER_KEY, EMPTY_STRING); }
	public void setArchiveFolder(String folder) { putString(ARCHIVE_FOLDER_KEY, folder); }
	public boolean isOverwriteExisting() { return getBoolean(OVERWRITE_EXISTING_KEY, true); }
	public void setOverwriteExisting(boolean flag) { putBoolean(OVERWRITE_EXISTING_KEY, flag); }
}
