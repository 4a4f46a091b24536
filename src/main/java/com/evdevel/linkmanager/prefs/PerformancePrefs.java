/*
 * Builds a four-tab preferences panel for data-gathering settings and moves those settings between
 * the form and the application storage. The constructor runs initComponents once to create every
 * control and wire the listeners that enable or disable dependent fields. LoadSets then fills the
 * form from storage, Validate checks the pause and timeout fields, and SaveSets parses the form,
 * writes it back, reloads the search engine manager's settings and persists the storage. The
 * static getters read the same keys with the same defaults, so other code can use the settings
 * without a panel. Search depths are stored with a sign: a negative value means the "all" box was
 * ticked.
 */
package com.evdevel.linkmanager.prefs;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.LicenseManager;
import com.evdevel.linkmanager.datagatherer.DataGatherer;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.ui.APIPanel;
import com.evdevel.ui.ColorChooser;
import com.evdevel.ui.contexthelp.ContextHelpFactory;
import com.evdevel.ui.contexthelp.ContextHelpSet;
import com.evdevel.ui.util.NumberTextField;
import com.evdevel.util.ConnectionState;
import com.evdevel.util.LinkLabelListener;
import com.evdevel.util.Message;
import com.evdevel.util.prefs.OptionPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This class manages the data gather performance settings.
 */
public class PerformancePrefs extends OptionPanel {

   /**
    * Maximum connection count as typed; SaveSets keeps the stored value when this text does not
    * parse.
    */
   private JTextField maxConnexField;

   /**
    * Shows only the magnitude of the stored depth, since LoadSets moves the sign into
    * searchDepthAllBox, so after loading it never holds a negative number.
    */
   private JTextField searchDepthField;

   private JTextField indexedSearchDepthField;

   /**
    * When ticked, SaveSets negates the typed depth before storing it; its action listener only
    * disables searchDepthField and keeps the typed number.
    */
   private JCheckBox searchDepthAllBox;

   private JCheckBox indexedSearchDepthAllBox;

   /**
    * Set by LoadSets from the sign of the stored depth and used only to choose the initial state
    * of the box and field; indexedSearchDepthUnlimited below does the same for indexed pages.
    */
   private boolean searchDepthUnlimited;

   private boolean indexedSearchDepthUnlimited;

   private JTextField retryField;

   /**
    * Master switch for the pause, keyword-sleep and search-engine-wait controls; its item listener
    * enables or disables all of them through setPauseControlsEnabled.
    */
   private JCheckBox niceToSesBox;

   private JTextField pauseBetweenPagesField;

   private JTextField pauseStartField;

   private JLabel pauseLabel;

   private JLabel pauseToLabel;

   /**
    * Gates keywordsNumberField and sleepMinField: they are enabled only while this box is ticked
    * and niceToSesBox is on.
    */
   private JCheckBox keywordsSleepCheckBox;

   private JLabel keywordsSleepLabel;

   private JTextField keywordsNumberField;

   private JLabel keywordsLabel;

   private JTextField sleepMinField;

   private JLabel keyMinEveryLabel;

   private JTextField searchEngineFailedField;

   private JTextField searchEngineWaitField;

   /**
    * Gates searchEngineFailedField and searchEngineWaitField in the same way keywordsSleepCheckBox
    * gates the keyword fields.
    */
   private JCheckBox waitForSearchEnginesBox;

   private JLabel searchEngineSleepLabel;

   private JLabel minutesLabel;

   private JLabel waitForLabel;

   /**
    * Key lists that LoadSets reads from Application and hands to apiPanel; SaveSets takes the
    * edited lists back from apiPanel, not from these fields.
    */
   private ArrayList yahooKeys;

   private ArrayList bingKeys;
   
   /**
    * Static, so one list is shared by all instances and replaced by each LoadSets call.
    */
   private static ArrayList googleKeys;

   /**
    * Both timeout fields are edited in seconds, while Application holds milliseconds; LoadSets
    * divides by 1000 and SaveSets multiplies by 1000.
    */
   private JTextField connectionTimeoutField;

   private JTextField readTimeoutField;

   /**
    * Edited in kilobytes; getPageMaximumSizeBytes converts the stored value to bytes.
    */
   private JTextField pageMaxSizeField;

   /**
    * Its spinner model bounds it from 1 to 100, so SaveSets reads it without a parse fallback.
    */
   private JSpinner maxWorkersSpinner;

   /**
    * Tab to show; initComponents applies it after the tabs are built, and selectTab updates it.
    */
   private int tabIndex;

   private JTabbedPane tabbedPane;

   /**
    * Holds the search-engine API choices and key lists. LoadSets fills it, Validate asks it first,
    * and SaveSets reads its selections and keys.
    */
   private APIPanel apiPanel;
   
   private JTextField mozRankAccessIdField;
   private JTextField mozRankSecretKeyField;

   private JCheckBox rankNewUrlsBox;
   private JCheckBox updateNewReferrersBox;
   /**
    * Month count, bounded 1 to 6 by its spinner model, enabled only while updateNewReferrersBox is
    * ticked.
    */
   private JSpinner updateMonthsSpinner;
   private JLabel updateMonthsLabel;
   
   /**
    * Shared default for the retry count and for the search engine failure count.
    */
   private final static int DEFAULT_RETRY = 3;

   /**
    * Shared default for the pause start and for the search engine wait time.
    */
   private final static int DEFAULT_PAUSE_START = 15;

   /**
    * Default state of the search-engine waiting box.
    */
   private final static boolean DEFAULT_FLAG = false;

   /**
    * The defaults for these keys are repeated in the static getters, LoadSets, SaveSets' fallbacks
    * and the reset buttons, so a default changed in one place must be changed in all of them.
    */
   private static final String SEARCH_ENGINE_FAILED_NUMBER_KEY = "SearchEngineFailedNumber";

   private static final String SEARCH_ENGINE_WAIT_TIME_KEY = "SearchEngineWaitTime";

   private static final String USE_SEARCH_ENGINES_WAITING_KEY = "UseSearchEnginesWaiting";

   private static final String USE_YAHOO_API = "Datagatherer.UseYahooApi";

   private static final String USE_BING_API = "Datagatherer.UseBingApi";

   private static final String USE_GOOGLE_AJAX_API = "Datagatherer.UseGoogleAjaxApi";
   
   private static final String PAGE_MAXIMUM_SIZE_KEY = "PageMaximumSize";

   private static final String KEYWORDS_NUMBER_KEY = "KeywordsNumber";

   private static final String KEYWORDS_SLEEP_CHECK_KEY = "KeywordsSleepCheck";

   private static final String SLEEP_MIN_KEY = "SleepMin";

   private static final String PAUSE_BETWEEN_PAGES_KEY = "PauseBetweenPages";

   private static final String PAUSE_BETWEEN_PAGES_START_KEY = "PauseBetweenPagesStart";

   private static final String NICE_TO_SES_KEY = "NiceToSEs";

   private static final String SEARCH_DEPTH_KEY = "SearchDepth";

   private static final String INDEXED_PAGES_SEARCH_DEPTH_KEY = "IndexedPagesSearchDepth";

   private static final String MAX_CONNEX_KEY = "MaxConnex";

   private static final String RETRY_KEY = "Retry";

   public static final String RANK_FOR_NEW_URLS_KEY = "RankForNewURLs";

   public static final String RANK_IN_SEQUENCE_KEY = "RankInSequence";

   public static final String UPDATE_NEW_REFERRERS_KEY = "Update.New.Referrers";

   public static final String UPDATE_NEW_REFERRERS_X_MONTH_KEY = "Update.New.Referrers.XMonth";
   
   /**
    * Built on the first GetContextHelp call and returned unchanged afterwards.
    */
   private ContextHelpSet contextHelp;

   /**
    * Each static getter reads storage directly, so it returns the last saved value and never an
    * unsaved edit in an open panel.
    */
   public static boolean isUseSearchEnginesWaiting() {
      return Application.GetApplicationStorage().getBoolean(USE_SEARCH_ENGINES_WAITING_KEY, DEFAULT_FLAG);
   }

   public static int getKeywordsNumber() {
      return Application.GetApplicationStorage().getInt(KEYWORDS_NUMBER_KEY, 100);
   }

   public static int getPageMaximumSizeBytes() {
      // Stored in kilobytes; the default 200 gives 200 * 1024 = 204800 bytes.
      return Application.GetApplicationStorage().getInt(PAGE_MAXIMUM_SIZE_KEY, 200) * 1024;
   }

   public static boolean isKeywordsSleepCheck() {
      // The default is whatever DataGatherer.debugLogging holds at call time, so a missing key can
      // read differently as that flag changes.
      return Application.GetApplicationStorage().getBoolean(KEYWORDS_SLEEP_CHECK_KEY, DataGatherer.debugLogging);
   }

   public static int getPauseBetweenPagesStart() {
      return Application.GetApplicationStorage().getInt(PAUSE_BETWEEN_PAGES_START_KEY, DEFAULT_PAUSE_START);
   }

   public static boolean isNiceToSEs() {
      return Application.GetApplicationStorage().getBoolean(NICE_TO_SES_KEY, true);
   }

   public static int getSearchEngineWaitTime() {
      // Shares DEFAULT_PAUSE_START as its default, so both settings start at the same value.
      return Application.GetApplicationStorage().getInt(SEARCH_ENGINE_WAIT_TIME_KEY, DEFAULT_PAUSE_START);
   }

   public static int getSleepMin() {
      return Application.GetApplicationStorage().getInt(SLEEP_MIN_KEY, 5);
   }

   public static int getSearchDepth() {
      // A negative result means the "all" box was ticked when saved, and its magnitude is the
      // depth that was typed: -20 means unlimited with 20 remembered.
      return Application.GetApplicationStorage().getInt(SEARCH_DEPTH_KEY, 20);
   }

   public static int getIndexedPagesSearchDepth() {
      // Same sign encoding as getSearchDepth.
      return Application.GetApplicationStorage().getInt(INDEXED_PAGES_SEARCH_DEPTH_KEY, 20);
   }

   public static int getMaxConnex() {
      return Application.GetApplicationStorage().getInt(MAX_CONNEX_KEY, 20);
   }

   public static int getRetry() {
      return Application.GetApplicationStorage().getInt(RETRY_KEY, DEFAULT_RETRY);
   }

   public static int getSearchEngineFailedNumber() {
      // Shares DEFAULT_RETRY with the retry count.
      return Application.GetApplicationStorage().getInt(SEARCH_ENGINE_FAILED_NUMBER_KEY, DEFAULT_RETRY);
   }

   /**
    * Constructor. Creates a new object and creates the user interface.
    *
    */
   public PerformancePrefs(int selectedTabIndex) {
      super();

      // Must be set before initComponents, which reads it to pick the opening tab.
      this.tabIndex = selectedTabIndex;

      // Any exception while building, including an out-of-range tab index, is logged at INFO and
      // not rethrown, so construction completes either way.
      try {
         initComponents();
      } catch (Exception e) {
         AbstractApplication.log(Level.INFO, e.getMessage(), e);
      }
   }

   /**
    * Constructor. Creates a new object with default arguments and creates the
    * user interface.
    *
    */
   public PerformancePrefs(Project project) {
      // Delegates with the first tab selected.
      this(0);
   }

   /**
    * Constructor. Creates a new object and creates the user interface.
    *
    */
   public PerformancePrefs(Project project, int selectedTabIndex) {
      // Delegates to the tab-index constructor.
      this(selectedTabIndex);
   }

   /**
    * Loads the settings from the application storage.
    * 
    */
   public void LoadSets() {
      // Requires the controls built by initComponents. A negative stored depth encodes the ticked
      // box: -35 ticks the box, disables the field and shows 35.
      int searchDepth = Application.GetApplicationStorage().getInt(SEARCH_DEPTH_KEY, 20);

      if (searchDepth < 0) {
         searchDepthUnlimited = true;
         searchDepthField.setEnabled(false);

      } else {
         searchDepthUnlimited = false;
      }

      // The absolute value is shown so the remembered depth survives while the flag is set, and
      // SaveSets can negate it again.
      searchDepthField.setText(Integer.toString((searchDepth < 0) ? (searchDepth * -1) : searchDepth));
      searchDepthAllBox.setSelected(searchDepthUnlimited);

      // search depth for indexed pages
      int indexedPagesSearchDepth = Application.GetApplicationStorage().getInt(INDEXED_PAGES_SEARCH_DEPTH_KEY, 20);

      if (indexedPagesSearchDepth < 0) {
         indexedSearchDepthUnlimited = true;
         indexedSearchDepthField.setEnabled(false);

      } else {
         indexedSearchDepthUnlimited = false;
      }

      // Same sign handling as for the plain search depth.
      indexedSearchDepthField.setText(Integer.toString((indexedPagesSearchDepth < 0) ? (indexedPagesSearchDepth * -1)
            : indexedPagesSearchDepth));
      indexedSearchDepthAllBox.setSelected(indexedSearchDepthUnlimited);

      // set max connex
      maxConnexField.setText(Integer.toString(Application.GetApplicationStorage().getInt(MAX_CONNEX_KEY, 20)));

      retryField.setText(Integer.toString(Application.GetApplicationStorage().getInt(RETRY_KEY, DEFAULT_RETRY)));

      searchEngineFailedField.setText(Integer.toString(Application.GetApplicationStorage().getInt(SEARCH_ENGINE_FAILED_NUMBER_KEY,
            DEFAULT_RETRY)));
      searchEngineWaitField.setText(Integer.toString(Application.GetApplicationStorage().getInt(SEARCH_ENGINE_WAIT_TIME_KEY,
            DEFAULT_PAUSE_START)));

      pauseStartField.setText(Integer.toString(Application.GetApplicationStorage().getInt(PAUSE_BETWEEN_PAGES_START_KEY,
            DEFAULT_PAUSE_START)));

      pauseBetweenPagesField.setText(Integer.toString(Application.GetApplicationStorage().getInt(PAUSE_BETWEEN_PAGES_KEY, 25)));

      // This flag decides the enabled state of the pause fields and labels directly, because its
      // box's listener only runs when its state actually changes.
      boolean niceToSes = Application.GetApplicationStorage().getBoolean(NICE_TO_SES_KEY, true);

      pauseBetweenPagesField.setEnabled(niceToSes);
      pauseStartField.setEnabled(niceToSes);
      pauseLabel.setEnabled(niceToSes);
      pauseToLabel.setEnabled(niceToSes);

      // The worker count comes from Application, not from a storage key of this class.
      maxWorkersSpinner.setValue(Application.GetMaxWorkersPerDomain());

      keywordsNumberField.setText(String.valueOf(Application.GetApplicationStorage().getInt(KEYWORDS_NUMBER_KEY, 100)));
      sleepMinField.setText(String.valueOf(Application.GetApplicationStorage().getInt(SLEEP_MIN_KEY, 5)));

      boolean keywordsSleepCheck = Application.GetApplicationStorage().getBoolean(KEYWORDS_SLEEP_CHECK_KEY,
            DataGatherer.debugLogging);

      // This box is set before niceToSesBox. When niceToSesBox changes state here, its item
      // listener calls setPauseControlsEnabled, which reads the keyword box's state.
      keywordsSleepCheckBox.setSelected(keywordsSleepCheck);
      niceToSesBox.setSelected(niceToSes);

      // With niceToSes on and the keyword box unticked, only the minutes and number fields are
      // disabled. With niceToSes off, every keyword control is disabled, whatever the keyword box
      // holds.
      if (niceToSes) {

         if (!keywordsSleepCheck) {
            sleepMinField.setEnabled(false);
            keywordsNumberField.setEnabled(false);
         }

      } else {
         keywordsSleepCheckBox.setEnabled(false);
         keywordsSleepLabel.setEnabled(false);
         sleepMinField.setEnabled(false);
         keyMinEveryLabel.setEnabled(false);
         keywordsNumberField.setEnabled(false);
         keywordsLabel.setEnabled(false);
      }

      //google api
      googleKeys = Application.GetGoogleAjaxApiKeys();
      // Each API is loaded the same way: its use flag, its stored keys, then its enabled state.
      // EnableApis runs once after all three.
      boolean useGoogleApi = Application.GetApplicationStorage().getBoolean(USE_GOOGLE_AJAX_API, false);

      apiPanel.SetUseGoogleAjaxApi(useGoogleApi);
      apiPanel.AddGoogleAjaxKeys(googleKeys);
      apiPanel.SetEnableGoogleAjaxApi(useGoogleApi);

      //yahoo api
      yahooKeys = Application.GetYahooApiKeys();
      boolean useYahooApi = Application.GetApplicationStorage().getBoolean(USE_YAHOO_API, false);
         
      apiPanel.SetUseYahooApi(useYahooApi);
      apiPanel.AddYahooKeys(yahooKeys);
      apiPanel.SetEnableYahooApi(useYahooApi);

      //microsoft api
      bingKeys = Application.GetBingApiKeys();
      boolean useBingApi = Application.GetApplicationStorage().getBoolean(USE_BING_API, false);
         
      apiPanel.SetUseBingApi(useBingApi);
      apiPanel.AddBingKeys(bingKeys);
      apiPanel.SetEnableBingApi(useBingApi);
      
      apiPanel.EnableApis();
      
      waitForSearchEnginesBox.setSelected(Application.GetApplicationStorage().getBoolean(USE_SEARCH_ENGINES_WAITING_KEY,
            DEFAULT_FLAG));
      // Runs after waitForSearchEnginesBox is loaded, so the wait fields follow its stored state
      // and not the state it had if the niceToSesBox listener fired earlier.
      setSearchEngineWaitControlsEnabled(niceToSes);

      // Stored in milliseconds and shown in whole seconds; integer division drops the remainder,
      // so 1500 shows as 1.
      connectionTimeoutField.setText(Integer.toString(Application.GetConnectionTimeout() / 1000));
      readTimeoutField.setText(Integer.toString(Application.GetReadTimeout() / 1000));
      pageMaxSizeField.setText(String.valueOf(Application.GetApplicationStorage().getInt(PAGE_MAXIMUM_SIZE_KEY, 200)));

      rankNewUrlsBox.setSelected(Application.GetApplicationStorage().getBoolean(RANK_FOR_NEW_URLS_KEY, false));
      updateNewReferrersBox.setSelected(Application.GetApplicationStorage().getBoolean(UPDATE_NEW_REFERRERS_KEY, false));
      // The spinner is enabled only when the loaded box is ticked, the same rule its change
      // listener applies afterwards.
      updateMonthsSpinner.setEnabled(updateNewReferrersBox.isSelected());
      updateMonthsSpinner.setValue(Application.GetApplicationStorage().getInt(UPDATE_NEW_REFERRERS_X_MONTH_KEY, 1));
      // Credentials come from Application accessors rather than from keys of this class.
      mozRankAccessIdField.setText(Application.GetMozRankAccessID());
      mozRankSecretKeyField.setText(Application.GetMozRankSecretKey());
   }

   /**
    * Returns false at the first failed check. The API panel is asked first, and if it refuses,
    * this method returns without showing its own dialog.
    */
   public boolean Validate() {

      if (!apiPanel.Validate())
         return false;

      String pauseBS = pauseBetweenPagesField.getText(), pauseSS = pauseStartField.getText();
      String connexS=connectionTimeoutField.getText(), readS=readTimeoutField.getText();
      
      // The empty checks come before any parsing, so the parseInt calls below never see an empty
      // pause field. Only the pause and timeout fields are checked; the other numeric fields get
      // parse fallbacks in SaveSets.
      if ( (pauseSS.length() == 0) || (pauseBS.length() == 0) || (connexS.length() == 0) || (readS.length() == 0) ) {
         
         String message = Message.Arg(label, "pref.tab.pausewarningtext1");
         String title = Message.Arg(label, "warning");
         JOptionPane.showMessageDialog(UserInterface.GetFrame(), message, title, JOptionPane.PLAIN_MESSAGE);
         return false;
      
      }
      
      // Only the pause fields are parsed here; the timeout text is parsed in SaveSets.
      int pauseB = Integer.parseInt(pauseBS);
      int pauseS = Integer.parseInt(pauseSS);
      
      // The pause start must be strictly less than the pause end: 15 to 25 passes, while 25 to 25
      // or 30 to 25 is rejected with a warning.
      if ( pauseS >= pauseB) {
         String message = Message.Arg(label, "pref.tab.pausewarningtext");
         String title = Message.Arg(label, "warning");
         JOptionPane.showMessageDialog(UserInterface.GetFrame(), message, title, JOptionPane.PLAIN_MESSAGE);

         return false;
      }
      return true;
   }

   /**
    * Saves modified sets to the application storage
    */
   public void SaveSets() {
      // save settings to the application storage

      String pauseBS = pauseBetweenPagesField.getText(), pauseSS = pauseStartField.getText();

      // The pause fields are parsed with no fallback, so SaveSets expects Validate to have
      // accepted them first. Every later numeric field falls back to its stored value when its
      // text does not parse, which leaves that setting unchanged.
      int pauseB = Integer.parseInt(pauseBS), 
            pauseS = Integer.parseInt(pauseSS),
            pageMaxSize;
      
      try {
          pageMaxSize = Integer.parseInt( pageMaxSizeField.getText() );
       } catch ( Exception ex ) {
          pageMaxSize = Application.GetApplicationStorage().getInt(PAGE_MAXIMUM_SIZE_KEY, 200);
       }
      
      int searchDepth = 0;
      
      try {
         searchDepth = Integer.parseInt(searchDepthField.getText());
      } catch ( Exception ex ) {
         // Math.abs strips the stored sign so the flag comes only from the current box. With an
         // empty field, stored -30 and the box unticked, 30 is saved.
         searchDepth = Math.abs(Application.GetApplicationStorage().getInt(SEARCH_DEPTH_KEY, 20));
      }
      
      int  indexedSearchDepth;

      try {
          indexedSearchDepth = Integer.parseInt(indexedSearchDepthField.getText());
       } catch (Exception ex) {
          // Same fallback and sign stripping as for the plain search depth.
          indexedSearchDepth = Math.abs(Application.GetApplicationStorage().getInt(
                INDEXED_PAGES_SEARCH_DEPTH_KEY, 20));
       }

      int maxConnex;
      
      try {
         maxConnex = Integer.parseInt(maxConnexField.getText());
      } catch ( Exception ex ) {
         maxConnex = Application.GetApplicationStorage().getInt(MAX_CONNEX_KEY, 20);
      }

      int retry;

      try {
          retry = Integer.parseInt(retryField.getText());
      } catch (Exception ex) {
          retry = Application.GetApplicationStorage().getInt(RETRY_KEY, DEFAULT_RETRY);
      }
      
      int searchEngineFailedNumber;

      try {
          searchEngineFailedNumber = Integer.parseInt(searchEngineFailedField.getText());
       } catch (Exception ex) {
          searchEngineFailedNumber = Application.GetApplicationStorage().getInt(
                SEARCH_ENGINE_FAILED_NUMBER_KEY, DEFAULT_RETRY);
       }

      int searchEngineWaitTime;

      try {
          searchEngineWaitTime = Integer.parseInt(searchEngineWaitField.getText());
       } catch (Exception ex) {
          searchEngineWaitTime = Application.GetApplicationStorage().getInt(SEARCH_ENGINE_WAIT_TIME_KEY,
                DEFAULT_PAUSE_START);
       }

      int keywordsNumber;

      try {
          keywordsNumber = Integer.parseInt(keywordsNumberField.getText());
       } catch (Exception ex) {
          keywordsNumber = Application.GetApplicationStorage().getInt(KEYWORDS_NUMBER_KEY, 100);
       }

      int sleepMin;

      try {
          sleepMin = Integer.parseInt(sleepMinField.getText());
       } catch (Exception ex) {
          sleepMin = Application.GetApplicationStorage().getInt(SLEEP_MIN_KEY, 5);
       }
      
      // Encodes the flag as a negative depth: 50 typed with the box ticked is stored as -50. A
      // depth of 0 stays 0 when negated, so it reads back with the box unticked.
      if(searchDepthAllBox.isSelected())
    	  searchDepth = searchDepth * -1;

      if(indexedSearchDepthAllBox.isSelected()) 
    	  indexedSearchDepth = indexedSearchDepth * -1;
      
      // The spinner value always has a Number type, so no fallback is needed.
      Application.SetMaxWorkersPerDomain(((Number)maxWorkersSpinner.getValue()).intValue());
      
      Application.GetApplicationStorage().setInt(PAGE_MAXIMUM_SIZE_KEY, pageMaxSize);
      Application.GetApplicationStorage().setInt(SEARCH_DEPTH_KEY, searchDepth);
      Application.GetApplicationStorage().setInt(INDEXED_PAGES_SEARCH_DEPTH_KEY, indexedSearchDepth);
      Application.GetApplicationStorage().setInt(MAX_CONNEX_KEY, maxConnex);
      Application.GetApplicationStorage().setInt(RETRY_KEY, retry);
      // Boxes are written straight from their selected state; only the numeric fields needed
      // parsing.
      Application.GetApplicationStorage().setBoolean(NICE_TO_SES_KEY, niceToSesBox.isSelected());
      Application.GetApplicationStorage().setInt(PAUSE_BETWEEN_PAGES_KEY, pauseB);
      Application.GetApplicationStorage().setInt(PAUSE_BETWEEN_PAGES_START_KEY, pauseS);
      Application.GetApplicationStorage().setBoolean(KEYWORDS_SLEEP_CHECK_KEY, keywordsSleepCheckBox.isSelected());
      Application.GetApplicationStorage().setInt(KEYWORDS_NUMBER_KEY, keywordsNumber);
      Application.GetApplicationStorage().setInt(SLEEP_MIN_KEY, sleepMin);
      Application.GetApplicationStorage().setInt(SEARCH_ENGINE_FAILED_NUMBER_KEY, searchEngineFailedNumber);
      Application.GetApplicationStorage().setInt(SEARCH_ENGINE_WAIT_TIME_KEY, searchEngineWaitTime);
      Application.GetApplicationStorage().setBoolean(USE_SEARCH_ENGINES_WAITING_KEY, waitForSearchEnginesBox.isSelected());

      // Seconds become milliseconds, so 30 is stored as 30000. These fields have no fallback and
      // rely on Validate's non-empty check.
      Application.SetReadTimeout(Integer.parseInt(readTimeoutField.getText()) * 1000);
      Application.SetConnectionTimeout(Integer.parseInt(connectionTimeoutField.getText()) * 1000);

      Application.GetApplicationStorage().setBoolean(USE_GOOGLE_AJAX_API, apiPanel.IsGoogleAjaxAPISelected());
      Application.GetApplicationStorage().setBoolean(USE_YAHOO_API, apiPanel.IsYahooAPISelected());
      Application.GetApplicationStorage().setBoolean(USE_BING_API, apiPanel.IsBingAPISelected());
      // The key lists are taken back from apiPanel, so whatever was edited there is what gets
      // saved.
      Application.SetGoogleAjaxApiKeys(apiPanel.GetGoogleAjaxKeys());
      Application.SetYahooApiKeys(apiPanel.GetYahooKeys());
      Application.SetBingApiKeys(apiPanel.GetBingKeys());

      Application.GetApplicationStorage().setBoolean(RANK_FOR_NEW_URLS_KEY, rankNewUrlsBox.isSelected());

      Application.GetApplicationStorage().setBoolean(UPDATE_NEW_REFERRERS_KEY, updateNewReferrersBox.isSelected());
      Number num = (Number)updateMonthsSpinner.getValue();
      Application.GetApplicationStorage().setInt(UPDATE_NEW_REFERRERS_X_MONTH_KEY, num.intValue());
      // Both credentials are trimmed before saving, matching the trim the test button applies.
      Application.SetMozRankAccessID(mozRankAccessIdField.getText().trim());
      Application.SetMozRankSecretKey(mozRankSecretKeyField.getText().trim());

      // Runs after every setting is written, so anything it reads from storage or Application sees
      // the new values. The storage is persisted last.
      Application.GetSearchEngineManager().reloadSettings();

      Application.GetApplicationStorage().save();
   }

   public static boolean isUpdateNewReferrers() {
      return Application.GetApplicationStorage().getBoolean(UPDATE_NEW_REFERRERS_KEY, false);
   }

   /**
    * The default of 1 equals the spinner's minimum, so a missing key still fits the spinner range.
    */
   public static int getUpdateNewReferrersXMonth() {
      return Application.GetApplicationStorage().getInt(UPDATE_NEW_REFERRERS_X_MONTH_KEY, 1);
   }

   /**
    * returns the name of the option
    */
   public String GetOptionName() {
      return Message.Arg(label, "performance.option");
   }

   /**
    * Sets the option icons and builds the user interface.
    */
   @Override
   protected void initComponents() {

      // initialize icons
      ImageIcon icons[] = new ImageIcon[4];

      // Four icons for the option's states; the first two use the same image.
      URL iconURL = ClassLoader.getSystemResource("com/evdevel/ui/images/performance.png");
      icons[0] = new ImageIcon(iconURL);
      icons[1] = new ImageIcon(iconURL);
      iconURL = ClassLoader.getSystemResource("com/evdevel/ui/images/perf-mouse-over.png");
      icons[2] = new ImageIcon(iconURL);
      iconURL = ClassLoader.getSystemResource("com/evdevel/ui/images/perf-selected.png");
      icons[3] = new ImageIcon(iconURL);

      setIcons(icons[0], icons[1], icons[2], icons[3]);

      // Every control the other methods touch is created below, so LoadSets, Validate and SaveSets
      // must not run before this method.
      tabbedPane = new JTabbedPane();
      tabbedPane.setFocusable(false);

      // One constraints object serves many adds. GridBagLayout copies it on each add, so later
      // edits do not move earlier components, but any value not reset, such as insets, weightx or
      // anchor, carries over to the next add.
      GridBagConstraints gridBagConstraints = new GridBagConstraints();

      JPanel performanceSetsPanel = new JPanel(new GridBagLayout());

      performanceSetsPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

      JPanel leftPanel = new JPanel(new GridBagLayout());

      JPanel performanceSetsPanel_perf = new JPanel(new GridBagLayout());

      // This local label hides the static label field, so the lookups below name it as
      // PerformancePrefs.label.
      JLabel label = new JLabel(Message.Arg(PerformancePrefs.label, "pref.tab.maxconn"));

      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 0;
      gridBagConstraints.insets = new Insets(4, 4, 0, 0);
      gridBagConstraints.anchor = GridBagConstraints.WEST;
      gridBagConstraints.fill = GridBagConstraints.NONE;
      gridBagConstraints.weightx = 1;
      performanceSetsPanel_perf.add(label, gridBagConstraints);

      maxConnexField = new NumberTextField(3, 100);
      gridBagConstraints.gridx = 1;
      gridBagConstraints.gridy = 0;
      gridBagConstraints.fill = GridBagConstraints.NONE;
      performanceSetsPanel_perf.add(maxConnexField, gridBagConstraints);

      // number of workers per domain

      gridBagConstraints.gridx = 0;
      // Rows advance with gridy++ from 0: the label goes in column 0, the control in column 1 and
      // the "all" boxes in column 2.
      gridBagConstraints.gridy++;
      performanceSetsPanel_perf.add(new JLabel(Message.Arg(PerformancePrefs.label, "max.workers.app")),
            gridBagConstraints);
      
      // Model arguments are initial value 1, minimum 1, maximum 100 and step 1.
      maxWorkersSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 100, 1));
      gridBagConstraints.gridx = 1;
      performanceSetsPanel_perf.add(maxWorkersSpinner, gridBagConstraints);
      
      JLabel label2 = new JLabel(Message.Arg(PerformancePrefs.label, "pref.tab.srcdepth"));

      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy++;
      performanceSetsPanel_perf.add(label2, gridBagConstraints);

      searchDepthField = new NumberTextField(3, 1000);
      gridBagConstraints.gridx = 1;
      performanceSetsPanel_perf.add(searchDepthField, gridBagConstraints);

      searchDepthAllBox = new JCheckBox(Message.Arg(PerformancePrefs.label, "pref.tab.performance.getall"));
      gridBagConstraints.gridx = 2;
      performanceSetsPanel_perf.add(searchDepthAllBox, gridBagConstraints);
      // Only toggles the field's enabled state. The typed depth stays, so unticking restores it
      // and SaveSets can negate it.
      searchDepthAllBox.addActionListener(new ActionListener() {

         public void actionPerformed(ActionEvent e) {
            searchDepthField.setEnabled(!searchDepthAllBox.isSelected());
         }
      });
      
      JLabel label20 = new JLabel(Message.Arg(PerformancePrefs.label, "pref.tab.srcdepth.index"));
      
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy++;
      performanceSetsPanel_perf.add(label20, gridBagConstraints);
      
      indexedSearchDepthField = new NumberTextField(3, 1000);
      gridBagConstraints.gridx = 1;
      performanceSetsPanel_perf.add(indexedSearchDepthField, gridBagConstraints);
      
      indexedSearchDepthAllBox = new JCheckBox(Message.Arg(PerformancePrefs.label, "pref.tab.performance.getall"));
      gridBagConstraints.gridx = 2;
      performanceSetsPanel_perf.add(indexedSearchDepthAllBox, gridBagConstraints);
      // Same toggle for the indexed-pages depth field.
      indexedSearchDepthAllBox.addActionListener(new ActionListener() {
         
         public void actionPerformed(ActionEvent e) {
            indexedSearchDepthField.setEnabled(!indexedSearchDepthAllBox.isSelected());
         }
      });
      
      JLabel label3 = new JLabel(Message.Arg(PerformancePrefs.label, "pref.tab.retry"));

      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy++;
      performanceSetsPanel_perf.add(label3, gridBagConstraints);

      retryField = new NumberTextField(3, 100, true, false);
      gridBagConstraints.gridx = 1;
      performanceSetsPanel_perf.add(retryField, gridBagConstraints);

      // page maximum size
      JLabel pageSizeLabel = new JLabel(Message.Arg(PerformancePrefs.label, "limit.page.size"));

      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy++;
      performanceSetsPanel_perf.add(pageSizeLabel, gridBagConstraints);
      
      pageMaxSizeField = new NumberTextField(3, 5000);
      gridBagConstraints.gridx = 1;
      performanceSetsPanel_perf.add(pageMaxSizeField, gridBagConstraints);
      
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 0;
      // weighty stays at 1 for the later adds on performanceSetsPanel that reuse these
      // constraints.
      gridBagConstraints.weighty = 1;
      gridBagConstraints.insets = new Insets(0, 0, 0, 0);
      leftPanel.add(performanceSetsPanel_perf, gridBagConstraints);

      JPanel p_f = new JPanel(new GridBagLayout());
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 2;
      leftPanel.add(p_f, gridBagConstraints);

      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 0;
      gridBagConstraints.insets = new Insets(0, 0, 0, 0);
      gridBagConstraints.fill = GridBagConstraints.NONE;
      gridBagConstraints.gridwidth = 1;
      performanceSetsPanel.add(leftPanel, gridBagConstraints);
      
      // The timeout panel, the rank box and the referrer row stack below leftPanel in rows 1, 2
      // and 3.
      gridBagConstraints.gridy = 1;
      
      performanceSetsPanel.add(createTimeoutPanel(), gridBagConstraints);
      gridBagConstraints.gridy++;
      rankNewUrlsBox = new JCheckBox(Message.Arg(AbstractApplication.getMessages(), "rank.new.urls"));
      performanceSetsPanel.add(rankNewUrlsBox, gridBagConstraints);

      gridBagConstraints.gridy++;
      JPanel updateNewRefsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
      performanceSetsPanel.add(updateNewRefsPanel, gridBagConstraints);

      updateNewReferrersBox = new JCheckBox(Message.Arg(AbstractApplication.getMessages(),
            "upd.only.new.refs"));

      // Initial value 1, range 1 to 6 months.
      updateMonthsSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 6, 1));
      updateMonthsLabel = new JLabel(Message.Arg(AbstractApplication.getMessages(),
            "upd.only.new.refs.months"));

      updateNewRefsPanel.add(updateNewReferrersBox);
      updateNewRefsPanel.add(updateMonthsSpinner, gridBagConstraints);
      updateNewRefsPanel.add(updateMonthsLabel, gridBagConstraints);

      // Keeps the spinner enabled only while the box is ticked, the same rule LoadSets applies
      // when loading.
      updateNewReferrersBox.addChangeListener(new ChangeListener() {
         
         public void stateChanged(ChangeEvent e) {
            updateMonthsSpinner.setEnabled(updateNewReferrersBox.isSelected());
            
         }
      });
      tabbedPane.addTab(Message.Arg(PerformancePrefs.label, "pref.tab.perfset"), performanceSetsPanel);

      JPanel sePanel = new JPanel(new GridBagLayout());
      sePanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

      niceToSesBox = new JCheckBox(Message.Arg(PerformancePrefs.label, "pref.tab.nice"));
      // An item listener reacts to setSelected calls as well as clicks, so the reset button and
      // LoadSets also trigger this cascade whenever the box changes state.
      niceToSesBox.addItemListener(new ItemListener() {
         public void itemStateChanged(final ItemEvent e) {
            final boolean enabled = e.getStateChange() == ItemEvent.SELECTED;
            setPauseControlsEnabled(enabled);
         }
      });
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 0;
      gridBagConstraints.gridwidth = 1;
      gridBagConstraints.fill = GridBagConstraints.NONE;
      sePanel.add(niceToSesBox, gridBagConstraints);

      // pause panel
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 1;
      gridBagConstraints.insets = new Insets(0, 0, 0, 0);
      // REMAINDER lets the pause panel take the rest of its row.
      gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
      sePanel.add(createPausePanel(), gridBagConstraints);

      // fill panel
      JPanel f_p = new JPanel(new GridBagLayout());
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 2;
      gridBagConstraints.gridwidth = 1;
      gridBagConstraints.insets = new Insets(0, 0, 0, 0);
      sePanel.add(f_p, gridBagConstraints);

      JPanel searchEnginePanel_search = new JPanel(new GridBagLayout());
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 4;
      gridBagConstraints.gridwidth = 2;
      gridBagConstraints.insets = new Insets(4, 0, 4, 0);
      sePanel.add(searchEnginePanel_search, gridBagConstraints);

      // Resets the browser-emulation fields to the defaults the static getters use: 5 minutes, 100
      // keywords, a 15 to 25 pause and the shared constants. Nothing is stored until SaveSets.
      JButton defaultButton = new JButton(Message.Arg(Application.getMessages(), "res.def"));
      defaultButton.addActionListener(new ActionListener() {
         // The listener refers to waitForSearchEnginesBox and the wait fields, which are created
         // further down; that works because it reads them only when clicked.
         public void actionPerformed(final ActionEvent e) {
            niceToSesBox.setSelected(true);
            waitForSearchEnginesBox.setSelected(DEFAULT_FLAG);
            searchEngineWaitField.setText(Integer.toString(DEFAULT_PAUSE_START));
            searchEngineFailedField.setText(Integer.toString(DEFAULT_RETRY));
            sleepMinField.setText(Integer.toString(5));
            keywordsSleepCheckBox.setSelected(DataGatherer.debugLogging);
            keywordsNumberField.setText(Integer.toString(100));
            pauseStartField.setText(Integer.toString(DEFAULT_PAUSE_START));
            pauseBetweenPagesField.setText(Integer.toString(25));

            // After the reset the waiting box is unticked, so these lines disable the wait fields
            // together with their labels.
            searchEngineWaitField.setEnabled(waitForSearchEnginesBox.isSelected());
            searchEngineFailedField.setEnabled(waitForSearchEnginesBox.isSelected());
            searchEngineSleepLabel.setEnabled(waitForSearchEnginesBox.isSelected());
            minutesLabel.setEnabled(waitForSearchEnginesBox.isSelected());
            waitForLabel.setEnabled(waitForSearchEnginesBox.isSelected());
         }

      });
      gridBagConstraints.gridy++;
      gridBagConstraints.gridx = 0;
      sePanel.add(defaultButton, gridBagConstraints);

      // search engine panel
      GridBagConstraints g = new GridBagConstraints();
      waitForSearchEnginesBox = new JCheckBox();
      // An action listener runs only on user clicks and not on setSelected. Code that sets this
      // box directly must therefore update the fields itself, as LoadSets and the reset button do.
      waitForSearchEnginesBox.addActionListener(new ActionListener() {
         public void actionPerformed(final ActionEvent e) {
            final boolean enabledState = waitForSearchEnginesBox.isSelected();

            searchEngineFailedField.setEnabled(enabledState);
            searchEngineWaitField.setEnabled(enabledState);
         }
      });

      g.insets = new Insets(0, 0, 0, 2);
      g.gridx = 0;
      g.gridy = 0;
      // Columns are assigned out of add order (box 0, sleep label 1, wait field 2, minutes label
      // 3, failed field 4, waitFor label 5), so the visual order follows gridx, not the order of
      // the add calls.
      searchEnginePanel_search.add(waitForSearchEnginesBox, g);

      searchEngineSleepLabel = new JLabel(Message.Arg(PerformancePrefs.label, "pref.tab.sleeplbl"));
      g.gridx = 1;
      searchEnginePanel_search.add(searchEngineSleepLabel, g);

      searchEngineFailedField = new NumberTextField(2, 100);
      // Both wait fields start disabled until the box or LoadSets enables them.
      searchEngineFailedField.setEnabled(false);
      g.gridx = 4;
      g.insets = new Insets(0, 2, 0, 2);
      searchEnginePanel_search.add(searchEngineFailedField, g);

      minutesLabel = new JLabel(Message.Arg(PerformancePrefs.label, "pref.tab.performance.minutes"));
      g.gridx = 3;
      searchEnginePanel_search.add(minutesLabel, g);

      searchEngineWaitField = new NumberTextField(3, 100);
      searchEngineWaitField.setEnabled(false);
      g.gridx = 2;
      searchEnginePanel_search.add(searchEngineWaitField, g);

      waitForLabel = new JLabel(Message.Arg(PerformancePrefs.label, "pref.tab.performance.waitfor"));
      g.gridx = 5;
      searchEnginePanel_search.add(waitForLabel, g);

      JPanel sePanel2 = new JPanel(new BorderLayout());
      sePanel2.add(sePanel, BorderLayout.NORTH);
      tabbedPane.addTab(Message.Arg(PerformancePrefs.label, "pref.tab.browseremulation"), sePanel2);

      // The panel is built with the licence level from LicenseManager at construction time.
      apiPanel = new APIPanel(LicenseManager.isProfessionalOrHigher());

      JPanel apiPanel1 = new JPanel(new BorderLayout());
      apiPanel1.add(apiPanel, BorderLayout.NORTH);
      tabbedPane.addTab(Message.Arg(PerformancePrefs.label, "pref.tab.gapi"), apiPanel1);

      {
         // Credentials tab: two text fields, a registration link, and a button that tests the
         // entered values.
         JPanel p = new JPanel(new GridBagLayout());
         GridBagConstraints gbc = new GridBagConstraints();
         gbc.insets = new Insets(2, 5, 2, 5);
         gbc.gridx = 0;
         gbc.gridy = 0;
         gbc.anchor = GridBagConstraints.WEST;
         p.add(new JLabel(Message.Arg(Application.getMessages(), "seomoz.accessid") + ":"), gbc);
         gbc.gridx++;
         gbc.fill = GridBagConstraints.HORIZONTAL;
         gbc.weightx = 1.0;
         mozRankAccessIdField = new JTextField();
         p.add(mozRankAccessIdField, gbc);
         gbc.gridy++;

         gbc.gridx = 0;
         gbc.fill = GridBagConstraints.NONE;
         gbc.weightx = 0.0;
         p.add(new JLabel(Message.Arg(Application.getMessages(), "seomoz.secretkey") + ":"), gbc);
         gbc.gridx++;
         gbc.fill = GridBagConstraints.HORIZONTAL;
         gbc.weightx = 1.0;
         mozRankSecretKeyField = new JTextField();
         p.add(mozRankSecretKeyField, gbc);

         gbc.gridx = 0;
         gbc.gridy++;
         gbc.gridwidth = 2;
         gbc.weightx = 1.0;
         gbc.anchor = GridBagConstraints.EAST;
         // Styled as a link; its listener opens the registration page through the application's
         // browser opener.
         final JLabel label1 = new JLabel(" " + Message.Arg(PerformancePrefs.label, "seomoz.api.goto") + " ");
         label1.setForeground(Color.blue.darker());
         label1.addMouseListener(new LinkLabelListener(label1, AbstractApplication.GetBrowserOpener(),
               "https://www.seomoz.org/users/register"));
         JPanel p1 = new JPanel(new FlowLayout());
         p1.add(label1);
         p.add(p1, gbc);

         JPanel bp = new JPanel(new FlowLayout());

         gbc.gridy++;
         JButton bb = new JButton(UserInterface.getMessage("button.test"));
         // The test is started as a BackgroundTask instead of being called directly from the
         // click. It reads the current trimmed text of both fields, so unsaved edits are what gets
         // tested.
         bb.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               // test the credentials in the background
               (new BackgroundTask() {
                  @Override
                  public void run() {
                     ConnectionState.testMozCredentials(mozRankAccessIdField.getText().trim(),
                           mozRankSecretKeyField.getText().trim(), ColorChooser.getParentWindow((Component) tabbedPane));
                  }
               }).start();
            }
         });
         bp.add(bb);
         p.add(bp, gbc);

         tabbedPane.addTab("SEOMoz", p);

      }
      // Must be a valid index among the four tabs added above; JTabbedPane throws otherwise, and
      // the constructor catches and logs that.
      tabbedPane.setSelectedIndex(tabIndex);
      this.getContentPanel().setLayout(new BorderLayout());
      this.getContentPanel().add(tabbedPane, BorderLayout.NORTH);

      // This comes last because it touches controls from both the pause panel and the
      // search-engine panel. Until LoadSets runs, the pause, keyword and wait controls stay
      // disabled.
      setPauseControlsEnabled(false);
   }

   /**
    * Same index rule as in initComponents, but here an invalid index is not caught.
    */
   public void selectTab(int tabIndex) {
      this.tabIndex = tabIndex;
      tabbedPane.setSelectedIndex(this.tabIndex);
   }

   /**
    * Creates the two timeout fields that LoadSets, Validate and SaveSets use, so initComponents
    * must call it before any of them run.
    */
   private JPanel createTimeoutPanel() {
      final JPanel panel = new JPanel(new BorderLayout());
      final JPanel p = new JPanel(new GridLayout(1, 2));

      final JPanel connectPanel = new JPanel(new GridBagLayout());
      final JPanel readPanel = new JPanel(new GridBagLayout());

      final GridBagConstraints gridBagConstraints = new GridBagConstraints();

      final JLabel l = new JLabel(Message.Arg(Application.getMessages(), "con.to"));
      final JLabel l2 = new JLabel(Message.Arg(Application.getMessages(), "read.to"));

      connectionTimeoutField = new NumberTextField(3, 10000);
      readTimeoutField = new NumberTextField(3, 10000);

      gridBagConstraints.anchor = GridBagConstraints.WEST; 
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 0;
      connectPanel.add(l, gridBagConstraints);
      gridBagConstraints.gridx = 1;
      connectPanel.add(connectionTimeoutField, gridBagConstraints);
      gridBagConstraints.gridx = 2;
      connectPanel.add(new JLabel(Message.Arg(Application.getMessages(), "secs")), gridBagConstraints);

      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 0;
      readPanel.add(l2, gridBagConstraints);
      gridBagConstraints.gridx = 1;
      readPanel.add(readTimeoutField, gridBagConstraints);
      gridBagConstraints.gridx = 2;
      readPanel.add(new JLabel(Message.Arg(Application.getMessages(), "secs")), gridBagConstraints);

      p.add(connectPanel);
      p.add(readPanel);

      final JButton setReadTimeoutDefaultValueButton = new JButton(Message.Arg(Application.getMessages(), "res.def"));

      setReadTimeoutDefaultValueButton.addActionListener(new ActionListener() {

         // Resets the timeouts to 30 and 60 seconds and the depth, connection and retry fields to
         // their getter defaults. The "all" boxes, page size and worker count keep their current
         // values.
         public void actionPerformed(ActionEvent e) {
            // set all values to default
            readTimeoutField.setText(Integer.toString(30));
            connectionTimeoutField.setText(Integer.toString(60));

            searchDepthField.setText(Integer.toString(20));
            indexedSearchDepthField.setText(Integer.toString(20));            
            maxConnexField.setText(Integer.toString(20));
            retryField.setText(Integer.toString(DEFAULT_RETRY));
         }
      });

      panel.add(p, BorderLayout.CENTER);
      panel.add(setReadTimeoutDefaultValueButton, BorderLayout.EAST);
      panel.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));

      return panel;
   }

   /**
    * Creates the pause and keyword controls that setPauseControlsEnabled and
    * setKeywordsControlsEnabled toggle, so it must run before those are called.
    */
   private JPanel createPausePanel() {
      final JPanel panel = new JPanel(new GridBagLayout());
      final JPanel panel_spe_pause = new JPanel(new GridBagLayout());
      pauseLabel = new JLabel(Message.Arg(PerformancePrefs.label, "pref.tab.pause"));
      GridBagConstraints g = new GridBagConstraints();
      g.gridx = 0;
      g.gridy = 0;
      g.insets = new Insets(4, 6, 4, 4);
      panel_spe_pause.add(pauseLabel, g);

      pauseStartField = new NumberTextField(3, 100);
      g.gridx = 1;
      g.gridy = 0;
      panel_spe_pause.add(pauseStartField, g);

      pauseToLabel = new JLabel(Message.Arg(PerformancePrefs.label, "project.warning.to"));
      g.gridx = 2;
      g.gridy = 0;
      g.gridwidth = 1;
      panel_spe_pause.add(pauseToLabel, g);

      pauseBetweenPagesField = new NumberTextField(3, 100);
      g.gridx = 3;
      g.gridy = 0;
      panel_spe_pause.add(pauseBetweenPagesField, g);

      // keywords panel
      final JPanel panel_spe_keywords = new JPanel(new GridBagLayout());
      panel_spe_keywords.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
      final GridBagConstraints g2 = new GridBagConstraints();
      g2.insets = new Insets(0, 0, 0, 2);
      g2.anchor = GridBagConstraints.WEST;
      g2.fill = GridBagConstraints.NONE;

      keywordsSleepCheckBox = new JCheckBox();
      g2.gridx = 0;
      g2.gridy = 0;
      panel_spe_keywords.add(keywordsSleepCheckBox, g2);
      // Enables both keyword fields exactly when the box becomes selected. This also runs on
      // setSelected calls from LoadSets and the reset button.
      keywordsSleepCheckBox.addItemListener(new ItemListener() {
         public void itemStateChanged(final ItemEvent e) {
            final boolean enabled = e.getStateChange() == ItemEvent.SELECTED;

            keywordsNumberField.setEnabled(enabled);
            sleepMinField.setEnabled(enabled);
         }
      });
      keywordsSleepLabel = new JLabel(Message.Arg(PerformancePrefs.label, "pref.tab.sleeplbl"));
      g2.insets = new Insets(0, 0, 0, 4);
      g2.gridx = 1;
      g2.gridy = 0;
      panel_spe_keywords.add(keywordsSleepLabel, g2);

      sleepMinField = new NumberTextField(3, 1000);
      g2.gridx = 2;
      g2.gridy = 0;
      panel_spe_keywords.add(sleepMinField, g2);

      keyMinEveryLabel = new JLabel(Message.Arg(PerformancePrefs.label, "pref.tab.keyminevery"));
      g2.gridx = 3;
      g2.gridy = 0;
      panel_spe_keywords.add(keyMinEveryLabel, g2);

      keywordsNumberField = new NumberTextField(3, 1000);
      g2.gridx = 4;
      g2.gridy = 0;
      panel_spe_keywords.add(keywordsNumberField, g2);

      keywordsLabel = new JLabel(Message.Arg(PerformancePrefs.label, "pref.tab.keywordslbl"));
      g2.gridx = 5;
      g2.gridy = 0;
      panel_spe_keywords.add(keywordsLabel, g2);

      GridBagConstraints g3 = new GridBagConstraints();
      g3.gridx = 0;
      g3.gridy = 0;
      g3.anchor = GridBagConstraints.WEST;
      g3.insets = new Insets(4, 0, 4, 0);
      panel.add(panel_spe_pause, g3);

      g3.gridy = 1;
      panel.add(panel_spe_keywords, g3);

      return panel;
   }

   /**
    * Cascades one state to the pause fields and to both dependent groups; the callers pass the
    * niceToSesBox state or false.
    */
   private void setPauseControlsEnabled(final boolean state) {
      pauseBetweenPagesField.setEnabled(state);
      pauseStartField.setEnabled(state);
      pauseLabel.setEnabled(state);
      pauseToLabel.setEnabled(state);
      setKeywordsControlsEnabled(state);
      setSearchEngineWaitControlsEnabled(state);
   }

   /**
    * The box and labels follow state alone, but the two fields also need the box ticked. With
    * state true and the box unticked, the labels are enabled and the fields stay disabled.
    */
   private void setKeywordsControlsEnabled(final boolean state) {
      keywordsSleepCheckBox.setEnabled(state);
      keywordsNumberField.setEnabled(keywordsSleepCheckBox.isSelected() && state);
      sleepMinField.setEnabled(keywordsSleepCheckBox.isSelected() && state);
      keywordsSleepLabel.setEnabled(state);
      keywordsLabel.setEnabled(state);
      keyMinEveryLabel.setEnabled(state);
   }

   /**
    * Same rule as setKeywordsControlsEnabled, with waitForSearchEnginesBox gating the
    * failure-count and wait fields.
    */
   private void setSearchEngineWaitControlsEnabled(final boolean state) {
      waitForSearchEnginesBox.setEnabled(state);
      searchEngineFailedField.setEnabled(waitForSearchEnginesBox.isSelected() && state);
      searchEngineWaitField.setEnabled(waitForSearchEnginesBox.isSelected() && state);
      searchEngineSleepLabel.setEnabled(state);
      minutesLabel.setEnabled(state);
      waitForLabel.setEnabled(state);
   }

   /**
    * Returns options context help 
    * 
    * @return the context help set of this option
    */
   public ContextHelpSet GetContextHelp() {
      // Built once and cached; later calls return the same set with its three entries.
      if(contextHelp != null)
         return contextHelp;
      contextHelp = new ContextHelpSet();
      contextHelp.add(ContextHelpFactory.create("performance-sets-perf", null));
      contextHelp.add(ContextHelpFactory.create("performance-sets-br", null));
      contextHelp.add(ContextHelpFactory.create("performance-sets-api", null));
      return contextHelp;
   }
   
   public String GetHelpID() {
      return "prefperfomance";
   }
}
