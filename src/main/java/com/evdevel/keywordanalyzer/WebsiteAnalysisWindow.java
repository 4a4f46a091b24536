/*
 * Builds a tabbed Swing window, either a frame or a modal dialog, that analyzes one web page, or
 * two side by side, against a keyword. runAnalysis checks the inputs, then a worker thread
 * downloads each page, builds a SiteAnalysis, records it in the project database and queues it
 * into the history combos, while drawing happens on the event thread. The report builders turn an
 * analysis into an HTML page shown in an HtmlPanel. Export reads that page back, rewrites its
 * image paths and saves it beside copied images. The worker and the tab handler share two volatile
 * result fields, and subclasses supply the overview tab and image copying.
 */
package com.evdevel.keywordanalyzer;

import com.evdevel.AbstractApplication;
import com.evdevel.ConfigurationException;
import com.evdevel.db.DatabaseQueries;
import com.evdevel.keywordanalyzer.overview.AbstractKeywordOptimizationOverview;
import com.evdevel.project.AbstractProject;
import com.evdevel.project.ProjectDbReaderTask;
import com.evdevel.resultset.ResultSet;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.PleaseWait;
import com.evdevel.ui.SunkenSeparator;
import com.evdevel.ui.util.Icons;
import com.evdevel.util.Message;
import com.evdevel.util.WebUtils;
import com.evdevel.util.keywordanalyzer.AnalysisCategory;
import com.evdevel.util.keywordanalyzer.AnalysisFormats;
import com.evdevel.util.keywordanalyzer.AnalysisItem;
import com.evdevel.util.keywordanalyzer.AnalysisSummary;
import com.evdevel.util.keywordanalyzer.KeywordItem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jfree.ui.ExtensionFileFilter;
import org.lobobrowser.html.domimpl.NodeImpl;
import org.lobobrowser.html.gui.HtmlPanel;
import org.lobobrowser.html.test.SimpleHtmlRendererContext;
import org.lobobrowser.html.test.SimpleUserAgentContext;

/**
 * Subclasses supply the third tab's panel through createOverviewPanel and the image copying that
 * export needs through copyImage; layout, rendering and analysis runs all live here.
 */
public abstract class WebsiteAnalysisWindow
{
  /** Window we display the Website Analysis Window in */
  private Window window;
  
  /**
   * Set on the first buildCompareForm call so the input form is laid out once; later calls only
   * change which compare controls are enabled.
   */
  boolean optionsBuilt = false;
  
  /**
   * Created during the first buildCompareForm pass, which the constructor triggers, so it is set
   * before any toggle can reach it.
   */
  private javax.swing.JLabel compareUrlLabel;
  
  /**
   * Analyses from the latest loadKeywordItems, newest first; addKeywordItem inserts into the
   * combos but not into this list.
   */
  private ArrayList keywordItems;
  
  // set to true when the second url input is enabled
  private boolean compareMode = false;
  
  /**
   * History-tab counterpart of compareMode, copied from compareCheckBox; it picks the combo layout
   * in layoutChartControls and the kind of report in updateChart.
   */
  private boolean compareEnabled = false;
  
  /**
   * Passed unchanged to every SiteAnalysis built here, both when loading history and when
   * analyzing.
   */
  private String productName;
  private String productVersion;
  
  
  /**
   * Source of the history query and target of new history entries. The last-used field values, by
   * contrast, are read and written through AbstractApplication.GetCurrentProject().
   */
  private AbstractProject project;
  
  /**
   * Sorted in place by the constructor, so the caller's list is reordered; its elements are cast
   * to String for the default URLs and offered by the two URL choose buttons. May be null.
   */
  protected ArrayList urls;
  
  /**
   * Sorted in place like urls; the first entry becomes the default keyword and the list backs the
   * keyword choose button. May be null.
   */
  protected ArrayList keywords;
  
  /**
   * When not null, fills the URL field instead of the stored last URL.
   */
  private String initialUrl;
  
  // Contains all the tabs
  private JTabbedPane tabbedPane ;
  
  // URL input field 
  private javax.swing.JTextField urlField;
  
  // Input field for other URL to compare the sites 
  private javax.swing.JTextField compareUrlField;
  
  // keyword input
  private javax.swing.JTextField keywordField;
  
  // pane for query input tab
  private javax.swing.JPanel analyzePanel;
  
  // pane with history report settings
  private javax.swing.JPanel chartControlsPanel;
  
  // pane with the history report
  private javax.swing.JPanel chartPanel;

  // history of analysys pane
  private javax.swing.JPanel historyPanel;
  
  /**
   * Third tab, made by the subclass through createOverviewPanel.
   */
  private AbstractKeywordOptimizationOverview overviewPanel;
    
  /**
   * Holds SiteAnalysis objects, newest first. In single mode it is the only selector; in compare
   * mode it picks the left report. layoutChartControls moves it between containers.
   */
  private JCombo itemCombo;
  
  /**
   * Same items as itemCombo; its selection becomes the right-hand report when the history tab is
   * in compare mode.
   */
  private JCombo compareItemCombo;

  /**
   * History-tab compare switch; its ItemListener sets compareEnabled, rebuilds the controls and
   * redraws.
   */
  private javax.swing.JCheckBox compareCheckBox;
  
  private javax.swing.JPanel inputPanel;

  /**
   * Starts a run, as does pressing Enter in any of the three input fields.
   */
  private javax.swing.JButton analyzeButton;

  /**
   * Disabled until the first run; the worker enables it after its analysis steps, even when they
   * failed and were only logged.
   */
  private javax.swing.JButton exportButton;

  /**
   * Enabled by updateChart as soon as it finds a selected history item.
   */
  private javax.swing.JButton chartExportButton;
  
  /**
   * Analyze-tab compare switch; onCompareToggled copies its state to compareMode.
   */
  private javax.swing.JCheckBox urlCompareCheck;
  
  /**
   * Both show-description boxes mirror each other and share SHOW_DESC_KEY in application storage;
   * the report builders read only this one.
   */
  private javax.swing.JCheckBox showDescCheck;
  
  /**
   * History-tab copy of showDescCheck, placed among the chart controls by layoutChartControls.
   */
  private javax.swing.JCheckBox showDescCheckHistory;

  /**
   * Holds reportPane, placed there by layoutReportPane.
   */
  private javax.swing.JPanel reportPanel;

  /**
   * Each choose button creates a ChooseString over urls or keywords for its own text field.
   */
  private javax.swing.JButton chooseUrlButton;

  private javax.swing.JButton chooseCompareUrlButton;

  private javax.swing.JButton chooseKeywordButton;

  // browser engine panel for displaying the reports
  private org.lobobrowser.html.gui.HtmlPanel reportPane;

  // browser engine panel for displaying the history reports
  private org.lobobrowser.html.gui.HtmlPanel chartPane;
  
  /**
   * Five headers: a blank one over the pass/fail icon, then description, value, advice and score.
   * The report builders derive colspans and column widths from its length, so adding a title
   * changes the table shape. It is filled when the class is initialized, so the application's
   * messages must be available by then.
   */
  private static String[] columnTitles = {"", 
    Message.Arg(AbstractApplication.getMessages(), "wa.desc"), 
    Message.Arg(AbstractApplication.getMessages(), "value"), 
    Message.Arg(AbstractApplication.getMessages(), "wa.advice"), 
    com.evdevel.util.Message.Arg(AbstractApplication.getMessages(), "score")};

  /**
   * Last analyzed URL, stored as a property of the current project's database; SHOW_DESC_KEY
   * instead lives in application-wide storage.
   */
  private static final String LAST_URL_KEY = "WebsiteAnalysis.LastURL";
  private static final String SHOW_DESC_KEY = "WebsiteAnalysis.ShowDesc";
  
  /**
   * Last compare URL; saved by every run that passes validation, including single-URL runs.
   */
  private static final String LAST_COMPARE_URL_KEY = "WebsiteAnalysis.LastCompareURL";
  
  /**
   * Last keyword, saved and restored the same way as the URLs.
   */
  private static final String LAST_KEYWORD_KEY = "WebsiteAnalysis.LastKeyword";

  // results, set by the analysis worker and read on the event thread
  private volatile SiteAnalysis firstAnalysis; 
  /**
   * Null unless the latest compare run analyzed the second page; onTabChanged shows the
   * side-by-side report only when both result fields are set.
   */
  private volatile SiteAnalysis compareAnalysis;

  
  private static final int TEXT_INSET = 13;
  
  private static final int TABLE_MARGIN = 15;
  
  private static final int CELL_PADDING = 14;
  
  private static final int ROW_SPACING = 18;
  
  private static final int COLUMN_SPACING = 16;
    
  /**
   * Window of the most recently shown instance; the static helpers act only on it, and nothing
   * here clears it, so it may refer to a hidden window.
   */
  private static Window activeWindow;

  static
  {
    // Raises the threshold of the renderer's loggers so only SEVERE records from org.lobobrowser
    // and its child loggers get through.
    Logger.getLogger("org.lobobrowser").setLevel(Level.SEVERE);
    // Starting null makes isWindowShowing false and the other static helpers do nothing before the
    // first show().
    activeWindow = null;
  }
  
  /**
   * Constructor for the instance of WebsiteAnalysisWindow
   * @param urls list of urls offered for choosing
   * @param keywords list of keywords offered for choosing
   * @param useFrame true to show in a frame, false to show in a modal dialog
   * @param initialUrl the initial url
   */
  public WebsiteAnalysisWindow(ArrayList urls, ArrayList keywords, AbstractProject project, String initialUrl, boolean useFrame,
      String productName, String productVersion)
  {
    this.productName = productName;
    this.productVersion = productVersion;
    // A frame is non-modal and takes the main frame's icon; the dialog is modal and owned by the
    // main frame, so show() does not return until it is hidden.
    if (useFrame)
    {
      window = new JFrame(Message.Arg(AbstractApplication.getMessages(), "wa.title"));
      ((JFrame) window).setIconImage(AbstractUserInterface.GetFrame().getIconImage());
    }
    else
    {
      window = new JDialog(AbstractUserInterface.GetFrame(), 
          Message.Arg(AbstractApplication.getMessages(), "wa.title"), true);
    }
    
    this.project = project;
    this.initialUrl = initialUrl;
    
    // Sorting needs mutually comparable elements; buildInputPanel later casts them to String.
    this.urls = urls;
    if (this.urls != null)
      Collections.sort(this.urls);
    
    this.keywords = keywords;
    if (this.keywords != null)
      Collections.sort(this.keywords);
    
    // The order matters: buildInputPanel creates tabbedPane and showDescCheckHistory, which
    // buildHistoryTab needs, and the tabs end up at index 0 analyze, 1 history and 2 overview, the
    // numbers onTabChanged and selectTab rely on.
    buildInputPanel();
    
    buildHistoryTab();
    
    buildOverviewTab();
  }
  
  /**
   * Makes this dialog visible
   */
  public void show()
  {
    // Recorded before the window appears, because a modal dialog's setVisible blocks until it
    // closes.
    activeWindow = window;
    
    // At least 800 by 600, opening at 1024 by 768 and centered on the screen, since the relative
    // component passed is null.
    window.setMinimumSize(new Dimension(800,600));
    window.setSize(1024, 768);
    window.setLocationRelativeTo(null);
    window.setVisible(true);
  }

  
  /**
   * Load the keyword items. 
   */
  public void loadKeywordItems()
  {
    // Two stages: one query lists the stored optimizations into rs, then a second reader fills
    // each analysis with its stored results.
    final ResultSet rs = new ResultSet();
    final ArrayList keywordItems = new ArrayList();
    // Handed to readProjectData with the project's database operation; its runQuery puts the
    // keyword optimization query's rows into rs.
    final ProjectDbReaderTask task = new ProjectDbReaderTask()
    {      
      @Override
      public String getReaderName()
      {
        return "KeywordOptimizationDataReader";
      }

      @Override
      public void runQuery() throws SQLite.Exception, ConfigurationException
      {
        executeQuery(DatabaseQueries.getKeywordOptimizationsQuery(), rs);
      }
    };
    // rs is read right after this call, so the loop depends on readProjectData having filled it by
    // the time it returns.
    AbstractProject.readProjectData(project.getDatabase().getDatabaseOperation(), task);
    
    KeywordOptimizationReader reader = new KeywordOptimizationReader();
    // Each row is id, URL, keyword and time, all as strings. The number parsing sits outside the
    // try, so a non-numeric id or time throws out of this method instead of skipping the row.
    for (int i = 0; i < rs.GetRowCount(); i++)
    {
      String[] row = (String [])rs.GetRows().get(i);
      int id = Integer.parseInt(row[0]);
      String url = row[1];
      String keyword = row[2];
      long time = Long.parseLong(row[3]);
      try
      {
        // Created without proxy settings, with rank -1 and a null file; its id and time come from
        // the row and the reader below supplies the rest.
        SiteAnalysis analysis = new SiteAnalysis(keyword, url, null, (byte) -1, null, AbstractApplication.getAnalyzerSettings(), AbstractApplication.getMessages(), 
            productName, productVersion);
        
        analysis.setId(id);
        analysis.setTime(time);
        
        // read the optimization results
        reader.setAnalysis(analysis);
        // One reader serves every row; setAnalysis above points it at the current analysis before
        // each read.
        AbstractProject.readProjectData(project.getDatabase().getDatabaseOperation(), reader);
        
        //store the analysis
        keywordItems.add(analysis);
        
      }
      catch(Exception e)
      {
        // A row that fails here is logged at INFO and left out, and the remaining rows still load.
        AbstractApplication.log(Level.INFO, "Failed to read keyword optimization from database", e);
      }      
    }
    
    // sort the items after the optimization time, newest first
    Collections.sort(keywordItems, new Comparator()
    {
      // Descending by time: the result is the negated ascending comparison.
      public int compare(Object oSiteAnalysis1, Object oSiteAnalysis2)
      {
        SiteAnalysis siteAnalysis1 = (SiteAnalysis)oSiteAnalysis1;
        SiteAnalysis siteAnalysis2 = (SiteAnalysis)oSiteAnalysis2;
        // For times 200 and 100 the ascending compareTo gives 1, negated to -1, so the analysis at
        // 200 sorts first.
        return - new Long(siteAnalysis1.getTime()).compareTo(new Long(siteAnalysis2.getTime()));
      }
    });

    // Both combos are emptied and refilled with the same objects in the same order. On the call
    // from buildHistoryTab their listeners are not attached yet, so this fill triggers no
    // updateChart; adding to an empty combo selects its first, newest item.
    itemCombo.removeAllItems();
    compareItemCombo.removeAllItems();    
    // Each element is assigned to an AnalysisSummary variable, so SiteAnalysis must be one.
    for (AnalysisSummary keywordItem : (ArrayList<AnalysisSummary>) keywordItems)
    {
      itemCombo.addItem(keywordItem);
      compareItemCombo.addItem(keywordItem);
    }
    
    // Replaced only after the combos are filled; until the first call this field is null.
    this.keywordItems = keywordItems;
  }

  /**
   * Returns the list object itself, not a copy.
   */
  public ArrayList getKeywordItems()
  {
    return keywordItems;
  }
  
  /**
   * Add a new keyword item to the combos
   * @param keywordItem new keyword item with results
   */
  private void addKeywordItem(final SiteAnalysis keywordItem)
  {
    // Inserting at index 0 keeps newest first, matching the sort in loadKeywordItems. Only the
    // combos receive the item; getKeywordItems keeps returning the list from the last load. The
    // analysis worker calls this, so the combos are changed on the event thread.
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        itemCombo.insertItemAt(keywordItem, 0);
        
        compareItemCombo.insertItemAt(keywordItem, 0);
      }
    });
  }
  
  
  /**
   * Redraws whichever tab is now selected. For the analyze tab it shows the side-by-side report
   * when both results exist and the single one when only firstAnalysis does; with neither it
   * leaves the pane as it is. The show-description boxes also call it so the current tab picks up
   * the new setting.
   */
  private void onTabChanged()
  {
    switch (tabbedPane.getSelectedIndex()) 
    {
    case 0:      
      // When the first tab is added in buildInputPanel it becomes selected and this runs with both
      // fields null, so nothing is drawn.
      if (firstAnalysis != null && compareAnalysis != null)
        renderCompareReport(reportPane, firstAnalysis, compareAnalysis);
      else if (firstAnalysis != null)
        renderSingleReport(reportPane, firstAnalysis);
      break;

    case 1:      
      // The history tab is rebuilt from the combos; index 2 and any other index are left to their
      // own panels.
      updateChart();
      break;      
    default:
      break;
    }
  }
  
  
  private void buildInputPanel()
  {
    tabbedPane = new JTabbedPane();
    // Any change of the selected tab, including selectTab and the first addTab, runs onTabChanged.
    tabbedPane.addChangeListener(new ChangeListener() 
    {
      public void stateChanged(ChangeEvent evt) 
      {
        onTabChanged();
      }
    });

    tabbedPane.setFocusable(false);
    
    urlField = new JTextField();
    compareUrlField = new JTextField();
    keywordField = new JTextField();
    
    // Enter in any of the three fields starts a run, the same as the Analyze button.
    ActionListener onEnterListener = new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        runAnalysis();
      }
    };
    urlField.addActionListener(onEnterListener);
    compareUrlField.addActionListener(onEnterListener);
    keywordField.addActionListener(onEnterListener);
    
    urlCompareCheck = new JCheckBox(Message.Arg(AbstractApplication.getMessages(), "wa.compare.urls"));
    urlCompareCheck.setFocusable(false);
    urlCompareCheck.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        onCompareToggled();
      }
    });
    
    showDescCheck = new JCheckBox(Message.Arg(AbstractApplication.getMessages(), "wa.showdesc"));
    showDescCheck.setFocusable(false);
    showDescCheck.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        // setSelected fires no ActionEvent, so mirroring the other box does not run its handler
        // back.
        showDescCheckHistory.setSelected(showDescCheck.isSelected());
        onTabChanged();
        AbstractApplication.GetApplicationStorage().setBoolean(SHOW_DESC_KEY, 
            showDescCheck.isSelected());
      }      
    });
    // Restored after the listener is attached, which setSelected does not fire. With nothing
    // stored the boxes start selected.
    showDescCheck.setSelected(AbstractApplication.GetApplicationStorage().getBoolean(
        SHOW_DESC_KEY, true));
    
    showDescCheckHistory = new JCheckBox(Message.Arg(AbstractApplication.getMessages(), "wa.showdesc"));
    showDescCheckHistory.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        showDescCheck.setSelected(showDescCheckHistory.isSelected());
        onTabChanged();
        AbstractApplication.GetApplicationStorage().setBoolean(SHOW_DESC_KEY, 
            showDescCheckHistory.isSelected());
      }      
    });
    showDescCheckHistory.setSelected(AbstractApplication.GetApplicationStorage().getBoolean(
        SHOW_DESC_KEY, true));
    
    // Defaults come from the sorted lists: the first URL, the second URL for comparison and the
    // first keyword, each empty when the list is null or too short. For urls [a, b, c] that gives
    // a and b; for [a] it gives a and an empty compare URL.
    String defaultURL = urls == null || urls.size() <= 0? "" : (String) urls.get(0);
    String defaultCompareURL = urls == null || urls.size() <= 1 ? "" : (String) urls.get(1);
    String defaultKeyword = keywords == null || keywords.size() <= 0? "" : (String) keywords.get(0);
    // initialUrl wins over the stored URL; the compare URL and keyword come from the stored
    // properties, falling back to the defaults above.
    if (initialUrl != null)
      urlField.setText(initialUrl);
    else
      urlField.setText(AbstractApplication.GetCurrentProject().getDatabase().getProperty(LAST_URL_KEY, defaultURL));
      
    compareUrlField.setText(AbstractApplication.GetCurrentProject().getDatabase().getProperty(LAST_COMPARE_URL_KEY, defaultCompareURL));
    keywordField.setText(AbstractApplication.GetCurrentProject().getDatabase().getProperty(LAST_KEYWORD_KEY, defaultKeyword));
    
    // Analyze tab: the input form goes to the north and the report to the center, both added at
    // the end of this method.
    analyzePanel = new JPanel(new BorderLayout());
    // First tab, index 0.
    tabbedPane.addTab(AbstractUserInterface.getMessage("analyze"), //$NON-NLS-1$
        analyzePanel);

    inputPanel = new javax.swing.JPanel(new java.awt.GridBagLayout());
    inputPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    reportPanel = new javax.swing.JPanel();
    // Only a light gray top line separates the report from the form.
    reportPanel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0,
        Color.LIGHT_GRAY));
    // Renders the analyze-tab report; layoutReportPane places it. The tabbed pane then becomes the
    // window's content through a cast, as Window itself has no setContentPane.
    reportPane = new org.lobobrowser.html.gui.HtmlPanel();

    // set the content pane of this dialog
    if (window instanceof JDialog)
      ((JDialog)window).setContentPane(tabbedPane);
    else
      ((JFrame)window).setContentPane(tabbedPane);

    analyzeButton = new javax.swing.JButton(Message.Arg(AbstractApplication.getMessages(), "analyze"));
    analyzeButton.setFocusable(false);
    analyzeButton.setIcon(Icons.ANALYZE_ICON);
    // 15 point bold, derived from the button's own font.
    analyzeButton.setFont(analyzeButton.getFont().deriveFont(15f).deriveFont(java.awt.Font.BOLD));
    analyzeButton.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(java.awt.event.ActionEvent ae)
      {
        runAnalysis();
      }
    });
    
    exportButton = new javax.swing.JButton(Message.Arg(AbstractApplication.getMessages(), "button.export"));
    // Nothing to export before a run; the worker in runAnalysis enables it.
    exportButton.setEnabled(false);
    exportButton.setFocusable(false);
    exportButton.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(java.awt.event.ActionEvent ae)
      {
        exportReport();
      }
    });
    
    // One caption shared by the three choose buttons.
    String bCaption = Message.Arg(AbstractApplication.getMessages(), "button.choose") + "...";
    
    chooseUrlButton = new javax.swing.JButton(bCaption);
    chooseUrlButton.setFocusable(false);
    chooseUrlButton.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(java.awt.event.ActionEvent ae)
      {
        // Works on the sorted URL list for the main URL field; the list may be null when the
        // constructor got none.
        new ChooseString(urls, urlField, window, true);
      }
    });

    chooseCompareUrlButton = new javax.swing.JButton(bCaption);    
    chooseCompareUrlButton.setFocusable(false);
    chooseCompareUrlButton.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(java.awt.event.ActionEvent ae)
      {
        new ChooseString(urls, compareUrlField, window, true);
      }
    });

    chooseKeywordButton = new javax.swing.JButton(bCaption);
    chooseKeywordButton.setFocusable(false);
    chooseKeywordButton.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(java.awt.event.ActionEvent ae)
      {
        new ChooseString(keywords, keywordField, window, true);
      }
    });

    // Lays out the form once and leaves the compare URL controls disabled, since compareMode
    // starts false.
    buildCompareForm();

    layoutReportPane();

    analyzePanel.add(inputPanel, BorderLayout.NORTH);
    analyzePanel.add(reportPanel, BorderLayout.CENTER);
  }

  private void buildHistoryTab()
  {
    // Created here because loadKeywordItems below fills them.
    itemCombo = new JCombo();
    compareItemCombo = new JCombo();
    
    historyPanel = new JPanel(new BorderLayout());

    compareCheckBox = new JCheckBox(
      AbstractUserInterface.getMessage("wa.compare.urls"));
    // Switches between the one-combo and two-combo layouts and redraws the history report.
    compareCheckBox.addItemListener(new ItemListener()
    {
      public void itemStateChanged(ItemEvent ie)
      {
        compareEnabled = compareCheckBox.isSelected();
        layoutChartControls();

        updateChart();
      }
    });

    chartControlsPanel = new JPanel();

    chartPanel = new JPanel();
    chartPane = new HtmlPanel();

    chartExportButton = new JButton(Message.Arg(AbstractApplication.getMessages(), "button.export"));
    // Stays disabled until updateChart finds a selected item.
    chartExportButton.setEnabled(false);
    chartExportButton.setFocusable(false);
    chartExportButton.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(java.awt.event.ActionEvent ae)
      {
        exportChart();
      }
    });
    
    // Needs showDescCheckHistory, which buildInputPanel made earlier.
    layoutChartControls();
    layoutChartPane();

    historyPanel.add(chartControlsPanel, BorderLayout.NORTH);
    historyPanel.add(chartPanel, BorderLayout.CENTER);

    // Filled before the listeners below exist, so one explicit updateChart draws the selected
    // item, if the database held any.
    loadKeywordItems();
    updateChart();
    
    // Shared by both combos. A JComboBox fires one event for the deselected and one for the
    // selected item, so a change can redraw twice.
    ItemListener updater = new ItemListener() 
    {
      public void itemStateChanged(ItemEvent ie)
      {
        updateChart();
      }
    };
    itemCombo.addItemListener(updater);
    compareItemCombo.addItemListener(updater);

    // Second tab, index 1, matching onTabChanged.
    tabbedPane.addTab(AbstractUserInterface.getMessage("history"), //$NON-NLS-1$
      historyPanel);

  }
  
  /**
   * Called from the constructor through buildOverviewTab, so an override runs before the
   * subclass's own fields are initialized and cannot rely on them.
   */
  protected abstract AbstractKeywordOptimizationOverview createOverviewPanel(Window window);
  
  private void buildOverviewTab()
  {
    overviewPanel = createOverviewPanel(window);
    tabbedPane.addTab(
        AbstractUserInterface.getMessage("kw.analysis.switch.overview"), //$NON-NLS-1$
        overviewPanel);
  }

  /**
   * Draws the history report from the combos. In compare mode a null second selection falls back
   * to a single report inside renderCompareReport. With no first selection nothing is drawn and
   * the export button keeps its state.
   */
  private void updateChart()
  {
    if (compareEnabled)
    {
      // Combo items are the SiteAnalysis objects from loadKeywordItems and addKeywordItem.
      SiteAnalysis first = (SiteAnalysis) itemCombo.getSelectedItem();
      
      if (first != null)
      {
        chartExportButton.setEnabled(true);
        
        SiteAnalysis second = (SiteAnalysis) compareItemCombo.getSelectedItem();
        renderCompareReport(chartPane, first, second);
      }
    }
    else
    {
      SiteAnalysis item = (SiteAnalysis) itemCombo.getSelectedItem();
      
      
      if (item != null)
      {
        chartExportButton.setEnabled(true);
        renderSingleReport(chartPane, item);
      }
    }
  }

  private void layoutChartControls()
  {
    // Rebuilt from scratch on every call. Re-adding the shared combos and boxes moves them out of
    // their old containers, since a Swing component has one parent.
    chartControlsPanel.removeAll();
    chartControlsPanel.setLayout(new BorderLayout(5, 5));

    if ( !compareEnabled)
    {
      chartControlsPanel.add(new JLabel(AbstractUserInterface.getMessage("chart.item") + ":"), 
          BorderLayout.WEST);

      chartControlsPanel.add(itemCombo, BorderLayout.CENTER);
    }
    else
    {
      // Two equal cells: pane2 with the item combo is added first and lands on the left, pane1
      // with the compare-to combo on the right.
      JPanel controls = new JPanel(new GridLayout(1, 2, 5, 5));

      JPanel pane1 = new JPanel(new BorderLayout(5, 5));
      JPanel pane2 = new JPanel(new BorderLayout(5, 5));

      pane1.add(new JLabel(AbstractUserInterface.getMessage("compare.to")), BorderLayout.WEST);
      pane1.add(compareItemCombo, BorderLayout.CENTER);

      pane2.add(new JLabel(AbstractUserInterface.getMessage("chart.item") + ":"), 
          BorderLayout.WEST);
      pane2.add(itemCombo, BorderLayout.CENTER);

      controls.add(pane2);
      controls.add(pane1);

      chartControlsPanel.add(controls, BorderLayout.CENTER);
    }

    // Bottom strip: description box, compare box and export button, with a sunken separator under
    // them.
    JPanel lowPanel = new JPanel(new BorderLayout());
    JPanel chkPanel = new JPanel(new FlowLayout());

    chkPanel.add(showDescCheckHistory);
    chkPanel.add(compareCheckBox);
    chkPanel.add(chartExportButton);

    lowPanel.add(new SunkenSeparator(), BorderLayout.SOUTH);
    lowPanel.add(chkPanel);

    chartControlsPanel.add(lowPanel, BorderLayout.SOUTH);

    // New children get laid out only after revalidation.
    chartControlsPanel.revalidate();
  }

  private void layoutChartPane()
  {
    chartPanel.removeAll();
    chartPanel.setLayout(new BorderLayout());
    chartPanel.add(chartPane, BorderLayout.CENTER);
    chartPanel.revalidate();
  }
  

  /**
   * Called when the compare checkbox is toggled and it changes the mode
   * of the form above.
   */
  private void onCompareToggled()
  {
    // compareMode decides which fields runAnalysis requires and whether it downloads a second
    // page; the form already exists, so rebuilding only toggles the compare controls.
    compareMode = urlCompareCheck.isSelected();
    buildCompareForm();
    analyzePanel.revalidate();
  }

  /**
   * Builds the input form of the first tab. The enabled state of the compare
   * url controls depends on the compareMode flag.
   */
  private void buildCompareForm()
  {
    // First call only: a three-row grid of label, stretching field and choose button for URL,
    // keyword and compare URL, with the Analyze button and check boxes to the east.
    if ( !optionsBuilt)
    {
      optionsBuilt = true;
      
      JPanel queryPanel = new JPanel(new GridBagLayout());
      // One constraints object is reused; GridBagLayout copies it on each add, so changing gridx,
      // gridy and weightx afterwards affects only later components.
      GridBagConstraints c = new GridBagConstraints();
      c.gridx = 0;
      c.gridy = 0;
      c.anchor = GridBagConstraints.WEST;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.insets = new Insets(2, 2, 2, 2);
      c.anchor = GridBagConstraints.WEST;

      queryPanel.add(new javax.swing.JLabel(Message.Arg(AbstractApplication.getMessages(), "wa.url")), c);
      c.fill = GridBagConstraints.HORIZONTAL;
      c.gridx++;
      // Only the field column has weight 1, so extra width goes to the text fields.
      c.weightx = 1;
      queryPanel.add(urlField, c);
      c.weightx = 0;
      c.gridx++;
      queryPanel.add(chooseUrlButton, c);

      // second line keyword
      c.gridy++;
      c.gridx = 0;
      queryPanel.add(new javax.swing.JLabel(Message.Arg(AbstractApplication.getMessages(), "wa.keyword")), c);
      c.gridx++;
      c.weightx = 1;
      queryPanel.add(keywordField, c);
      c.weightx = 0;
      c.gridx++;
      queryPanel.add(chooseKeywordButton, c);

      // third line second url
      c.gridy++;
      c.gridx = 0;
      compareUrlLabel = new javax.swing.JLabel(Message.Arg(AbstractApplication.getMessages(), "wa.compareurl"));
      queryPanel.add(compareUrlLabel, c);
      c.gridx++;
      c.weightx = 1;
      queryPanel.add(compareUrlField, c);
      c.weightx = 0;
      c.gridx++;
      queryPanel.add(chooseCompareUrlButton, c);

      // Replaces the GridBagLayout given to inputPanel in buildInputPanel: form in the center,
      // buttons on the east.
      inputPanel.setLayout(new BorderLayout(5, 5));
      inputPanel.add(queryPanel, BorderLayout.CENTER);
      
      JPanel rightPane = new JPanel(new BorderLayout(0, 10));
      rightPane.add(analyzeButton, BorderLayout.CENTER);
      JPanel chkPanel = new JPanel(new FlowLayout());
      chkPanel.add(urlCompareCheck);
      chkPanel.add(showDescCheck);
      chkPanel.add(exportButton);
      rightPane.add(chkPanel, BorderLayout.SOUTH);
      
      inputPanel.add(rightPane, BorderLayout.EAST);
    }

    // enable the compare url controls only in compare mode
    compareUrlLabel.setEnabled(compareMode);
    compareUrlField.setEnabled(compareMode);
    chooseCompareUrlButton.setEnabled(compareMode);
    
    inputPanel.revalidate();
  }

  /**
   * Places the report pane in the report panel
   */
  private void layoutReportPane()
  {
    reportPanel.removeAll();
    reportPanel.setLayout(new BorderLayout());
    reportPanel.add(reportPane, BorderLayout.CENTER);
    reportPanel.revalidate();
  }

  /**
   * Builds one complete HTML page for an analysis: a header with keyword, URL and overall score,
   * then for each category a spacer row, a name and score row, a column header row and one row per
   * item. The finished string goes to renderHtml.
   */
  private void renderSingleReport(HtmlPanel container, SiteAnalysis results)
  {
    StringBuffer html = new StringBuffer();
    
    // The stylesheet is inlined in the head, so the page needs no external file.
    html.append("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");
    html.append("<style>");
    html.append(STYLE_SHEET);
    html.append("</style></head>\n<body><div class='maindiv'>");

    // build the header
    html.append("<h1><center>").append(
      Message.Arg(AbstractApplication.getMessages(), "opt.res", 
          escapeHtml(results.getKeyword()), escapeHtml(results.getUrl()))).append(
      "</center></h1>\n");
    // Keyword and URL above are escaped because they come from the input fields; message texts are
    // inserted as they are. The score is shown out of 10: 42 of 60 gives 42 / 60 * 10 = 7.0 before
    // SCORE_FORMAT. The cast makes this a double division, so a maximum of 0 yields NaN or
    // Infinity rather than an exception.
    html.append("<h1><center>").append(
      Message.Arg(
        AbstractApplication.getMessages(), 
        "opt.score", 
        Integer.toString(results.getScore()), 
        Integer.toString(results.getMaxScore()), 
        AnalysisFormats.SCORE_FORMAT.format((double) results.getScore() / results.getMaxScore() * 10.0))).append(
      "</center></h1>\n");

    html.append("<table cellspacing=0 border=0>\n");

    ArrayList cats = results.getCategories();
    for (int c = 0; c < cats.size(); c++)
    {
      // Spacer row spanning all five columns.
      html.append("<tr><td class='emptyrow' colspan=" + columnTitles.length + ">&nbsp;</td></tr>\n<tr>");
      AnalysisCategory cat = (AnalysisCategory) cats.get(c);
      // The name spans the icon and description columns; the score spans the remaining three (5 -
      // 2).
      html.append("<td colspan=2 class='catname' valign='bottom'>").append(
          AbstractUserInterface.getMessage(cat.getNameKey())).append(
          "</td>");
      html.append("<td colspan=" + (columnTitles.length - 2) + " class='catscore' align='right'  valign='bottom'>");
      html.append(Message.Arg(
        AbstractApplication.getMessages(), 
        "opt.score", 
        Integer.toString(cat.getScore()), 
        Integer.toString(cat.getMaxScore()), 
        AnalysisFormats.SCORE_FORMAT.format((double) cat.getScore() / cat.getMaxScore() * 10.0)));
      html.append("</td></tr>\n<tr>");

      // Header widths: 20 pixels for the icon, 40% for the description with descriptions shown or
      // 20% without, 50 pixels each for value and score, and the advice column gets the rest.
      for (int c1 = 0; c1 < columnTitles.length; c1++)
      {
        String text = "";

        String tabWidth;
        if (c1 == 0)
          tabWidth = "20";
        else if (c1 == 1)
        {
          if (showDescCheck.isSelected()) 
          tabWidth = "40%";
          else tabWidth = "20%";
        }
        else if (c1 == 2)
          tabWidth = "50";
        else if (c1 == 3)
          tabWidth = "*%";
        else
          tabWidth = "50";
        html.append("<td class='cattablehead' width='" + tabWidth + "'");
        // Value header right-aligned like its cells; the last one, score, centered.
        if (c1 == 2)
          html.append(" align='right'");
        if (c1 == columnTitles.length - 1)
          html.append(" align='center'");
        html.append(">").append(columnTitles[c1]).append("</td>");
      }
      html.append("</tr>\n");
      ArrayList items = cat.getItems();
      for (int c1 = 0; c1 < items.size(); c1++)
      {
        AnalysisItem item = (AnalysisItem) items.get(c1);

        html.append("<tr>");
        html.append("<td align='center' valign='top'>");

        // A KeywordItem row shows only its escaped value in the description column; its icon,
        // value, advice and score cells stay empty.
        boolean isKeyword = item instanceof KeywordItem;
        if ( !isKeyword)
        {
          // Icon URL from the class path, written into src; when exporting, extractImages expects
          // com/evdevel/ui/images/ inside that value.
          if (item.isPassed())
            html.append("<img src='" + ClassLoader.getSystemResource("com/evdevel/ui/images/up-to-date.png") + "'>");
          else
            html.append("<img src='" + ClassLoader.getSystemResource("com/evdevel/ui/images/upd-needed.png") + "'>");
        }
        html.append("</td>");

        //Table Item Eval cell
        html.append("<td valign='top'>");

        if (isKeyword)
        {
          html.append("<b class='keyword'>" + escapeHtml(item.getValue()) + "</b>");
        }
        else
        {
          // Title from its message key; the description, formatted with the item's arguments,
          // appears only when descriptions are shown.
          html.append("<b class='item'>" + Message.Arg(AbstractApplication.getMessages(), item.getTitleKey()) + "</b>");
          if (showDescCheck.isSelected())
            html.append("<br><span>" + Message.Arg(AbstractApplication.getMessages(), item.getDescriptionKey(), item.getMessageArgs()) + "</span>");
        }
        html.append("</td>");
        
        //Table Item Value cell
        html.append("<td valign='top' align='right' class='value'>");
        // Item values are escaped, while titles and advice come from messages unescaped.
        if ( !isKeyword)
          html.append(escapeHtml(item.getValue()));
        html.append("</td>");

        //Table Item Advise cell
        html.append("<td valign='top'>");
        if ( !isKeyword)
          html.append(Message.Arg(AbstractApplication.getMessages(), item.getAdviceKey(), item.getMessageArgs()));
        html.append("</td>");

        //Table Item Point cell
        html.append("<td valign='top' align='center' class='itemscore'>");
        if ( !isKeyword)
        {
          // Points are cast to int, so a fractional 7.8 shows as 7, for example 7 / 10.
          int maxPoints = item.getMaxPoints();
          int points = (int) item.getPoints();
          html.append(points + "&nbsp;/&nbsp;" + maxPoints);
        }
        html.append("</td>");
        
        html.append("</tr>\n");
      }
    }
    html.append("</table>");

    html.append("</div></body></html>");

    renderHtml(container, html.toString());
  }
  
  /**
   * Side-by-side page: five columns for results1, a separator column, five for results2. A null
   * results2 falls back to renderSingleReport. Categories and items are paired by index, so
   * results2 must have at least as many categories, and as many items in each, as results1, in the
   * same order; whether a row is a keyword row follows item1.
   */
  private void renderCompareReport(HtmlPanel container, SiteAnalysis results1, SiteAnalysis results2)
  {
    if (results2 == null)
    {
      renderSingleReport(container, results1);
    }
    else
    {
      StringBuffer html = new StringBuffer();
      
      html.append("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");
      html.append("<style>");
      html.append(STYLE_SHEET);

      html.append("</style></head>\n<body><div class='maindiv'>");

      html.append("<table cellspacing=0 border=0>\n");
      // The two header cells each span five columns at 49%, with a 20 pixel separator between
      // them.
      html.append("<tr><td colspan=" + columnTitles.length + " width='49%'>");
      html.append("<h1><center>").append(
        Message.Arg(AbstractApplication.getMessages(), "opt.res", 
            escapeHtml(results1.getKeyword()), escapeHtml(results1.getUrl()))).append(
        "</center></h1>\n");
      html.append("<h1><center>").append(
        Message.Arg(
          AbstractApplication.getMessages(), 
          "opt.score", 
          Integer.toString(results1.getScore()), 
          Integer.toString(results1.getMaxScore()), 
          AnalysisFormats.SCORE_FORMAT.format((double) results1.getScore() / results1.getMaxScore() * 10.0))).append(
        "</center></h1>\n");
      html.append("</td><td class='sepcol' width='20'>&nbsp;</td><td width='49%' colspan=" +  columnTitles.length + ">");
      html.append("<h1><center>").append(
        Message.Arg(AbstractApplication.getMessages(), "opt.res", 
            escapeHtml(results2.getKeyword()), escapeHtml(results2.getUrl()))).append(
        "</center></h1>\n");
      html.append("<h1><center>").append(
        Message.Arg(
          AbstractApplication.getMessages(), 
          "opt.score", 
          Integer.toString(results2.getScore()), 
          Integer.toString(results2.getMaxScore()), 
          AnalysisFormats.SCORE_FORMAT.format((double) results2.getScore() / results2.getMaxScore() * 10.0))).append(
        "</center></h1>\n");
      html.append("</td></tr>");

      ArrayList cats1 = results1.getCategories();
      ArrayList cats2 = results2.getCategories();
      
      //Results table 
      for (int c = 0; c < cats1.size(); c++)
      {
        // Spacer spans 2 * 5 + 1 = 11 cells: both halves and the separator.
        html.append("<tr><td class='emptyrow' colspan=" + (2*columnTitles.length+1) + ">&nbsp;</td></tr><tr>");
        AnalysisCategory cat1 = (AnalysisCategory) cats1.get(c);
        // Taken at results1's category position.
        AnalysisCategory cat2 = (AnalysisCategory) cats2.get(c);
        
        //Title
        html.append("<td colspan=2 class='catname' valign='bottom'>").append(
            AbstractUserInterface.getMessage(cat1.getNameKey())).append("</td>");
        
        //Category score
        html.append("<td colspan=" + (columnTitles.length - 2) + " class='catscore' valign='bottom' align='right'>");
        html.append(Message.Arg(
          AbstractApplication.getMessages(), 
          "opt.score", 
          Integer.toString(cat1.getScore()), 
          Integer.toString(cat1.getMaxScore()), 
          AnalysisFormats.SCORE_FORMAT.format((double) cat1.getScore() / cat1.getMaxScore() * 10.0)));
        html.append("</td>");
        // Separator cell between the halves, unbordered per the sepcol style.
        html.append("<td class='sepcol'>&nbsp;</td>");
        html.append("<td colspan='2' class='catname' valign='bottom'>").append(
            AbstractUserInterface.getMessage(cat2.getNameKey())).append("</td>");
        html.append("<td colspan=" + (columnTitles.length - 2) + " class='catscore' valign='bottom' align='right'>");
        html.append(Message.Arg(
          AbstractApplication.getMessages(), 
          "opt.score", 
          Integer.toString(cat2.getScore()), 
          Integer.toString(cat2.getMaxScore()), 
          AnalysisFormats.SCORE_FORMAT.format((double) cat2.getScore() / cat2.getMaxScore() * 10.0)));
        html.append("</td>");
        
        html.append("</tr>\n<tr>");

        //Column names
        for (int c1 = 0; c1 < columnTitles.length; c1++)
        {
          String text = "";
          String tabWidth;

          // With descriptions the widths are 5, 15, 5, 20, 5 percent; without, 5, 10, 5, 25, 5.
          // Both add up to 50%, so each half gets half the width either way. The trailing else
          // belongs to the outer if.
          if (showDescCheck.isSelected())
            if (c1 == 0)
              tabWidth = "5%";
            else if (c1 == 1)
              tabWidth = "15%";
            else if (c1 == 2)
              tabWidth = "5%";
            else if (c1 == 3)
              tabWidth = "20%";
            else
              tabWidth = "5%";
          else
            if (c1 == 0)
              tabWidth = "5%";
            else if (c1 == 1)
              tabWidth = "10%";
            else if (c1 == 2)
              tabWidth = "5%";
            else if (c1 == 3)
              tabWidth = "25%";
            else
              tabWidth = "5%";
            
          html.append("<td class='cattablehead' width='" + tabWidth + "'");
          if (c1 == 2)
            html.append(" align='right'");
          if (c1 == columnTitles.length - 1)
            html.append(" align='center'");
          html.append(">").append(columnTitles[c1]).append("</td>");
        }
        html.append("<td class='sepcol'>&nbsp;</td>");
        for (int c1 = 0; c1 < columnTitles.length; c1++)
        {
          String text = "";
          String tabWidth;
          
          if (showDescCheck.isSelected())
            if (c1 == 0)
              tabWidth = "5%";
            else if (c1 == 1)
              tabWidth = "15%";
            else if (c1 == 2)
              tabWidth = "5%";
            else if (c1 == 3)
              tabWidth = "20%";
            else
              tabWidth = "5%";
          else
            if (c1 == 0)
              tabWidth = "5%";
            else if (c1 == 1)
              tabWidth = "10%";
            else if (c1 == 2)
              tabWidth = "5%";
            else if (c1 == 3)
              tabWidth = "25%";
            else
              tabWidth = "5%";
          
          html.append("<td class='cattablehead' width='" + tabWidth + "'");
          if (c1 == 2)
            html.append(" align='right'");
          if (c1 == columnTitles.length - 1)
            html.append(" align='center'");
          html.append(">").append(columnTitles[c1]).append("</td>");
        }
        html.append("</tr>\n");

        //Table Items
        ArrayList items1 = cat1.getItems();
        ArrayList items2 = cat2.getItems();
        for (int c1 = 0; c1 < items1.size(); c1++)
        {
          AnalysisItem item1 = (AnalysisItem) items1.get(c1);
          // item2 is taken at item1's position.
          AnalysisItem item2 = (AnalysisItem) items2.get(c1);

          // Keyword status comes from item1 and governs both halves.
          boolean isKeyword = item1 instanceof KeywordItem;
          
          html.append("<tr>");
          html.append("<td align='center' valign='top'>");

          if ( !isKeyword)
          {
            if (item1.isPassed())
              html.append("<img src='" + ClassLoader.getSystemResource("com/evdevel/ui/images/up-to-date.png") + "'>");
            else
              html.append("<img src='" + ClassLoader.getSystemResource("com/evdevel/ui/images/upd-needed.png") + "'>");
          }
          html.append("</td>");

          //Table Item Eval cell
          html.append("<td valign='top'>");
          if (isKeyword)
          {
            html.append("<b class='keyword'>" + escapeHtml(item1.getValue()) + "</b>");
          }
          else
          {
            html.append("<b class='item'>" + Message.Arg(AbstractApplication.getMessages(), item1.getTitleKey()) + "</b>");
            if (showDescCheck.isSelected()) html.append("<br><span>" + Message.Arg(AbstractApplication.getMessages(), item1.getDescriptionKey(), item1.getMessageArgs()) + "</span>");
          }
          html.append("</td>");

          //Table Item Value cell
          html.append("<td valign='top' align='right' class='value'>");
          if ( !isKeyword)
            html.append(escapeHtml(item1.getValue()));
          html.append("</td>");

          //Table Item Advise cell
          html.append("<td valign='top'>");
          if ( !isKeyword)
            html.append(Message.Arg(AbstractApplication.getMessages(), item1.getAdviceKey(), item1.getMessageArgs()));
          html.append("</td>");

          //Table Item Point cell
          html.append("<td valign='top' align='center' class='itemscore'>");
          if ( !isKeyword)
          {
            int maxPoints = item1.getMaxPoints();
            int points = (int) item1.getPoints();
            html.append(points + "&nbsp;/&nbsp;" + maxPoints);
          }
          html.append("</td>");
          
          //Separator
          html.append("<td class='sepcol'>&nbsp;</td>");

          //Table Item status icon cell
          html.append("<td align='center' valign='top'>");
          if ( !isKeyword)
          {
            // The right half repeats the left half's cell rules for item2.
            if (item2.isPassed())
              html.append("<img src='" + ClassLoader.getSystemResource("com/evdevel/ui/images/up-to-date.png") + "'>");
            else
              html.append("<img src='" + ClassLoader.getSystemResource("com/evdevel/ui/images/upd-needed.png") + "'>");
          }
          html.append("</td>");

          //Table Item Eval cell
          html.append("<td valign='top'>");
          if (isKeyword)
          {
            html.append("<b class='keyword'>" + escapeHtml(item2.getValue()) + "</b>");
          }
          else
          {
            html.append("<b class='item'>" + Message.Arg(AbstractApplication.getMessages(), item2.getTitleKey()) + "</b>");
            if (showDescCheck.isSelected())
              html.append("<br><span>" + Message.Arg(AbstractApplication.getMessages(), item2.getDescriptionKey(), item2.getMessageArgs()) + "</span>");
          }
          html.append("</td>");

          //Table Item Value cell
          html.append("<td valign='top' align='right' class='value'>");
          if ( !isKeyword)
            html.append(escapeHtml(item2.getValue()));
          html.append("</td>");

          //Table Item Advise cell
          html.append("<td valign='top'>");
          if ( !isKeyword)
            html.append(Message.Arg(AbstractApplication.getMessages(), item2.getAdviceKey(), item2.getMessageArgs()));
          html.append("</td>");

          //Table Item Point cell
          html.append("<td valign='top' align='center' class='itemscore'>");
          if ( !isKeyword)
          {
            int maxPoints = item2.getMaxPoints();
            int points = (int) item2.getPoints();
            html.append(points + "&nbsp;/&nbsp;" + maxPoints);
          }
          html.append("</td>");

          html.append("</tr>\n");
        }
      }
      html.append("</table>");

      html.append("</div></body></html>");

      renderHtml(container, html.toString());
    }
  }

  /**
   * Asks for a target, writes the HTML with image paths rewritten to images/<name>, copies each
   * referenced image to an images folder beside the file and opens the saved file in the browser.
   * Cancelling returns silently; an exception at any step is logged at WARNING with the file name
   * and ends the save.
   */
  private void saveReport(String html)
  {
    final JFileChooser chooser = new JFileChooser();
    chooser.setDialogTitle(Message.Arg(AbstractApplication.getMessages(), "emails.save"));
    chooser.setCurrentDirectory(new java.io.File("savechart.dir"));
    // Only the HTML filter is offered.
    chooser.setAcceptAllFileFilterUsed(false);
    
    String f = Message.Arg(AbstractApplication.getMessages(), "header.html");
    chooser.addChoosableFileFilter(new ExtensionFileFilter(f, ".html"));
    if (chooser.showSaveDialog(window) != JFileChooser.APPROVE_OPTION)
      return;

    // The filter does not add a suffix, hence the check below.
    String fileName = chooser.getSelectedFile().getPath();
    try
    {
      // report becomes report.html; a name already ending in .html is kept.
      if ( !fileName.endsWith(".html"))
        fileName = fileName + ".html";
      File file = new File(fileName);
      // The images folder beside the file, with a trailing separator: for /tmp/report.html it is
      // /tmp/images/.
      String dir = file.getParentFile().getPath() + File.separatorChar + "images" + File.separatorChar;
      
      FileOutputStream fos = new FileOutputStream(file);
            
      // Written as UTF-8, the charset the generated report pages declare.
      PrintWriter writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(fos, "UTF-8")));

      StringBuffer htmlCopy = new StringBuffer(html);
      // extractImages rewrites htmlCopy in place and returns each distinct image path it found.
      ArrayList images = extractImages(htmlCopy);
      
      writer.write(htmlCopy.toString().toString());
      writer.flush();
      writer.close();
      
      //copy the images in the 'images' directory near the html file
      if (images.size() > 0)
      {
        // Destination is dir plus the part from the last slash on:
        // com/evdevel/ui/images/up-to-date.png goes to dir + /up-to-date.png.
        for (int i = 0; i < images.size(); i++)
          copyImage((String)images.get(i), dir + ((String)images.get(i)).substring(((String)images.get(i)).lastIndexOf('/')));        
      }
      // Opens the saved file through the browser opener, passing the path through
      // WebUtils.EncodeURL.
      AbstractApplication.GetBrowserOpener().openUrl(WebUtils.EncodeURL(fileName));
        
    }
    catch (Exception e)
    {
      AbstractApplication.log(Level.WARNING, Message.Arg(AbstractApplication.getMessages(),
          "unable.to.save.file", fileName), e);
      return;
    }
  }
  
  /**
   * Receives a class-path style source such as com/evdevel/ui/images/up-to-date.png and a file
   * destination; saveReport calls it once per distinct image after writing the HTML.
   */
  protected abstract void copyImage(final String sourcePath, final String destPath);
    
  
  private ArrayList extractImages(StringBuffer htmlBuf)
  {
    ArrayList images = new ArrayList();
    
    // Null or empty input yields an empty list.
    if (htmlBuf == null || htmlBuf.toString().equals(""))
      return images;
    
    int offset = 0;
    
    String locator1 = "<img";
    String locator2 = "src";
    String locator3 = "\"";
    String locator4 = "com/evdevel/ui/images/";

    // Each pass finds the next "<img", reads the src value between double quotes, and rewrites it
    // in place. For example, ".../com/evdevel/ui/images/up-to-date.png" is recorded as
    // "com/evdevel/ui/images/up-to-date.png" and becomes "images/up-to-date.png". The replacement
    // holds no "<img", so the next search moves on to the following tag, and the loop ends when
    // none is left.
    while (offset != -1)
    {
      //index of the first "<img" string
      offset = htmlBuf.indexOf(locator1, offset);
      if (offset != -1)
      {
        //index of the "\"" string before the image file path/url
        offset = htmlBuf.indexOf(locator3, htmlBuf.indexOf(locator2, offset));        
        
        //take the image file path/url
        offset++;
        int end = htmlBuf.indexOf(locator3, offset);
        String image = htmlBuf.substring(offset, end);
        // The src must contain "com/evdevel/ui/images/". If it does not, indexOf gives -1,
        // substring throws, and the save ends in the catch block of saveReport.
        image = image.substring(image.indexOf(locator4), image.length());
        
        // Each path is listed once in first-seen order, while every occurrence is rewritten.
        if ( !images.contains(image))
          images.add(image);
        
        //replace the original path/url with the new one
        htmlBuf.replace(offset, end, "images" + image.substring(image.lastIndexOf('/')));
      }
    }
    
    return images;
  }

  /**
   * Saves what the report pane's document holds, read back as HTML, rather than rebuilding it;
   * with no document loaded nothing happens.
   */
  public void exportReport()
  {
    if (reportPane == null)
      return;
    
    NodeImpl root = reportPane.getRootNode();
    if (root == null)
      return;

    saveReport(root.getInnerHTML());
  }

  /**
   * Same as exportReport, for the history pane.
   */
  public void exportChart()
  {
    if (chartPane == null)
      return;
    
    NodeImpl root = chartPane.getRootNode();
    if (root == null)
      return;

    saveReport(root.getInnerHTML());
  }

  /**
   * Checks the inputs, stores them as last-used project properties, then runs the download and
   * analysis on a new thread while a wait dialog is up.
   */
  public void runAnalysis()
  {
    if (compareMode)
    {
      // Compare mode needs URL, compare URL and keyword non-blank after trimming; single mode
      // needs URL and keyword. Otherwise a warning is shown and nothing runs.
      if (urlField.getText().trim().length() == 0 || compareUrlField.getText().trim().length() == 0 || keywordField.getText().trim().length() == 0)
      {
        JOptionPane.showMessageDialog(window, AbstractUserInterface.getMessage("wa.compare.warn"));
        return;
      }
    }
    else if (urlField.getText().trim().length() == 0 || keywordField.getText().trim().length() == 0)
    {
      JOptionPane.showMessageDialog(window, AbstractUserInterface.getMessage("wa.single.warn"));
      return;
    }
    
    // Saved before the run, so a failed analysis still updates them; the compare URL is saved in
    // single mode too.
    AbstractApplication.GetCurrentProject().getDatabase().setProperty(LAST_URL_KEY, urlField.getText().trim());
    AbstractApplication.GetCurrentProject().getDatabase().setProperty(LAST_COMPARE_URL_KEY, compareUrlField.getText().trim());
    AbstractApplication.GetCurrentProject().getDatabase().setProperty(LAST_KEYWORD_KEY, keywordField.getText().trim());

    JFrame frame = null;
    JDialog dialog = null;
    // Exactly one of frame and dialog is set, as the owner for PleaseWait.
    if (window instanceof JFrame)
      frame = (JFrame) window;
    else
      dialog = (JDialog) window;
    
    final PleaseWait waitDlg = new PleaseWait(dialog, frame, 
        AbstractUserInterface.getMessage("reg.send.wait"), false, true);

    // The worker reads the text fields itself and writes the volatile result fields; report and
    // combo changes are posted with invokeLater.
    new Thread()
    {
      @Override
      public void run()
      {
        if (compareMode)
        {
          String url1 = urlField.getText().trim();
          String keyword1 = keywordField.getText().trim();
          
          PageDownloader downloader1 = new PageDownloader(-1, url1, false);
          // Cleared before the download, so if the analysis fails it stays null and no
          // side-by-side report is drawn.
          firstAnalysis = null;
          
          downloader1.download(null);
          try 
          {
            // The downloader's rank is narrowed to a byte.
            firstAnalysis = new SiteAnalysis(keyword1, 
                url1, AbstractApplication.GetDefaultProxySettings(), (byte) downloader1.getUrlRank(),
                downloader1.getDownloadFile(), AbstractApplication.getAnalyzerSettings(), AbstractApplication.getMessages(),
                productName, productVersion);            
            
            // register the analysis in the database
            AnalysisHistoryEntry newAnalysisEvent = new AnalysisHistoryEntry();
            newAnalysisEvent.setAnalysis(firstAnalysis);
            // Registers the analysis as a history entry through the same readProjectData path used
            // for reads.
            AbstractProject.readProjectData(project.getDatabase().getDatabaseOperation(), newAnalysisEvent);
            
            // Queues the insertion into both history combos.
            addKeywordItem(firstAnalysis);
          }
          catch (Exception ex)
          {
            // A failure on the first page goes to standard error, and the second page is still
            // tried.
            ex.printStackTrace();
          }
          
          // The second page is analyzed with keyword1, since there is one keyword field.
          String url2 = compareUrlField.getText().trim();
          
          PageDownloader downloader2 = new PageDownloader(-1, url2, false);
          compareAnalysis = null;
          downloader2.download(null);
          try 
          {
            compareAnalysis = new SiteAnalysis(keyword1, url2, AbstractApplication.GetDefaultProxySettings(), (byte) downloader2.getUrlRank(), 
                downloader2.getDownloadFile(), AbstractApplication.getAnalyzerSettings(), AbstractApplication.getMessages(),
                productName, productVersion);
            
            // register the analysis in the database
            AnalysisHistoryEntry newAnalysisEvent = new AnalysisHistoryEntry();
            newAnalysisEvent.setAnalysis(compareAnalysis);
            AbstractProject.readProjectData(project.getDatabase().getDatabaseOperation(), newAnalysisEvent);

            addKeywordItem(compareAnalysis);
          }
          catch (Exception ex)
          {
            AbstractApplication.log(Level.INFO, "Could not analyze url " + url2, ex);
          }
          
          // Drawn only when both succeeded; otherwise the analyze tab keeps its previous report,
          // though any success is already queued for the history combos.
          if (firstAnalysis != null && compareAnalysis != null)
          {
            // Captured now so the Runnable draws these results even if the fields change before it
            // runs.
            final SiteAnalysis first = firstAnalysis, second = compareAnalysis;
            SwingUtilities.invokeLater(new Runnable()
            {
              public void run()
              {
                renderCompareReport(reportPane, first, second);
              }
            });
          }
          
        }
        else
        {
          String url = urlField.getText().trim();
          String keyword = keywordField.getText().trim();
          PageDownloader downloader = new PageDownloader(-1, url, false);
          downloader.download(null);
          // Both cleared, so a later tab switch shows the single report or, if this analysis
          // fails, leaves the pane unchanged.
          firstAnalysis = null;
          compareAnalysis = null;
          try 
          {
            firstAnalysis = new SiteAnalysis(keyword, url, AbstractApplication.GetDefaultProxySettings(), (byte) downloader.getUrlRank(), 
                downloader.getDownloadFile(), AbstractApplication.getAnalyzerSettings(), AbstractApplication.getMessages(),
                productName, productVersion);
            
            // Render the report, on the event thread
            final SiteAnalysis analysis = firstAnalysis;
            SwingUtilities.invokeLater(new Runnable()
            {
              public void run()
              {
                renderSingleReport(reportPane, analysis);
              }
            });
            
            // register the analysis in the database
            AnalysisHistoryEntry newAnalysisEvent = new AnalysisHistoryEntry();
            // Registration happens after the report's drawing has been queued, so a storage
            // failure is only logged while the report is still drawn.
            newAnalysisEvent.setAnalysis(firstAnalysis);
            AbstractProject.readProjectData(project.getDatabase().getDatabaseOperation(), newAnalysisEvent);

            addKeywordItem(firstAnalysis);
          }
          catch (Exception ex)
          {
            AbstractApplication.log(Level.INFO, "Could not analyze url " + url, ex);
          }
          
        }

        // Reached after either outcome, since the catch blocks log and continue.
        waitDlg.close();
        SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            exportButton.setEnabled(true);
          }
        });
      }
    }
    .start();

    // Called after start, so the worker is already running while the dialog shows; the worker
    // closes it when done.
    waitDlg.display();
  }

  /**
   * Each call makes a fresh user agent and renderer context and replaces the panel's whole
   * document.
   */
  private void renderHtml(org.lobobrowser.html.gui.HtmlPanel container, String html)
  {
    SimpleUserAgentContext ucontext = new SimpleUserAgentContext();
    container.setHtml(html, null, new SimpleHtmlRendererContext(container, ucontext));

    // getGraphics returns null while the panel is not displayable, hence the check.
    Graphics2D g = (Graphics2D) container.getGraphics();
    if (g != null)
    {
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
          RenderingHints.VALUE_ANTIALIAS_ON);
      g.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
    }    
  }
  
  private static String escapeHtml(Object value)
  {
    // A null value becomes the text "null". For example, a<b & "c" becomes a&lt;b &amp;
    // &quot;c&quot;.
    String text = String.valueOf(value);
    StringBuilder sb = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++)
    {
      char ch = text.charAt(i);
      switch (ch)
      {
      case '&': sb.append("&amp;"); break;
      case '<': sb.append("&lt;"); break;
      case '>': sb.append("&gt;"); break;
      case '"': sb.append("&quot;"); break;
      // Escaping the single quote lets the text sit inside the single-quoted attributes this class
      // writes.
      case '\'': sb.append("&#39;"); break;
      default: sb.append(ch); break;
      }
    }
    return sb.toString();
  }
  
  /**
   * True only while the most recently shown window is visible.
   */
  public static boolean isWindowShowing()
  {
    return activeWindow != null && activeWindow.isVisible();
  }
  
  /**
   * Only asks for focus; it does not show a hidden window.
   */
  public static void focusWindow()
  {
    if (activeWindow == null)
      return;
    
    activeWindow.requestFocus();
  }
  
  /**
   * 0 is the analyze tab, 1 history, 2 overview. Changing the selection runs onTabChanged; an
   * index outside the tabs makes JTabbedPane throw IndexOutOfBoundsException.
   */
  public void selectTab(int index)
  {
    if (tabbedPane == null)
      return;
    
    tabbedPane.setSelectedIndex(index);
  }
  
  /**
   * Hides without disposing and keeps activeWindow set; for a modal dialog this lets the blocked
   * show() call return.
   */
  public static void hideWindow()
  {
    if (activeWindow == null)
      return;
    
    activeWindow.setVisible(false);    
  }
  
  /**
   * Inlined into the head of every report. Cells get a gray top border except category names,
   * scores, spacers and separators, which set border 0. The builders write the cattablehead,
   * catname, catscore, emptyrow, sepcol, maindiv, keyword, item, value and itemscore classes.
   */
  private static final String STYLE_SHEET =
    "body {font-family:" +
      "Trebuchet MS, Verdana, Arial; width: 95%; font-size:13px;margin:0;padding:0;}\n" + 

    "table {margin:0;padding:0;width:100%;}\n" +
    
    "h1 {font-size: 15px;}\nh2 {font-size: 15px;}\n" +
        
    "td.cattablehead {font-weight: bold;}\n" +
  
    "td {margin:0;padding:5px 5px;border-top:1px solid gray; font-size:13px;}\n" + 
    
    "td.catname {font-weight:bold; font-size:18px;border:0;}\n" + 
    "td.catscore {font-weight:bold; font-size:14px; color:black;border:0;}\n" + 
    "td.emptyrow {border:0;}\n" + 
    "td.sepcol {border:0; width: 5px;}\n" + 
    "div.maindiv {width:95%; margin:0 auto;}\n" + 
    "b.keyword {font-weight:bold;color:#95622e;font-size:14px;}\n" + 
    "b.item {white-space:nowrap;}\n" + 
    "b.item span {display:inline;font-weight:normal;}\n" + 
    "b.itemhide span {display:none;}\n" + 
    "span.selkeyword {color:#4E9B14;}\n" + 
    "span.website {color:#0400B2;}\n" + 
    "span.score {color:#7F0000;}\n" + 
    "span.points {color:#963E00;}\n" + 
    "center span.score, center span.points {font-size:16px;}\n" + 
    "td.value {font-weight:bold;}\n" + 
    "td.itemscore {font-weight:bold;}\n" + 
    "";
}
