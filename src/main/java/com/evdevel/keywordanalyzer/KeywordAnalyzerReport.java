/*
 * Provides a keyword-analysis tool panel for the website URLs picked in two input trees. It shows
 * either a side-by-side comparison of stored phrase analyses, or a per-URL summary of how phrases
 * changed between the first two stored analyses of each URL. Selection changes flow from the left
 * tree to the right tree and from the right tree to the comparison panel, while both trees feed
 * the summary panel; each output panel computes only when its entry is selected in the view combo.
 * Thresholds and flags live in static fields shared by every instance, read directly or from
 * application storage depending on useProjectSettings. Starting an analysis or import records it
 * in the static runningAnalysis, shows its progress panel, disables the controls and suspends
 * project updates, and clearAnalysis reverses all four steps.
 */
package com.evdevel.keywordanalyzer;

import com.evdevel.AbstractApplication;
import com.evdevel.data.InputData;
import com.evdevel.event.DataListener;
import com.evdevel.event.InputChangeListener;
import com.evdevel.event.InputChangedEvent;
import com.evdevel.keywordanalyzer.wayback.DownloadCanceller;
import com.evdevel.keywordanalyzer.wayback.WayBackInTimeMachineProgress;
import com.evdevel.project.AbstractProject;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.sorting.ColumnDescriptor;
import com.evdevel.ui.AbstractUITreeInputPanel;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.AdditionalWebsitesManager;
import com.evdevel.ui.ChartBase;
import com.evdevel.ui.ColorChooser;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.GenericHeaderRenderer;
import com.evdevel.ui.InputTreeNode;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.ToolPanelBase;
import com.evdevel.ui.contexthelp.ContextHelpFactory;
import com.evdevel.ui.contexthelp.ContextHelpSet;
import com.evdevel.ui.quickaction.QuickActionsPanel;
import com.evdevel.ui.util.IconSet;
import com.evdevel.ui.util.VerticalScrollablePanel;
import com.evdevel.util.AbstractClearFiltersButton;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.FileUtils;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.ReportHtmlBuilder;
import com.evdevel.util.SimpleFilterPane;
import com.evdevel.util.SingleBevelBorder;
import com.evdevel.util.SystemInfo;
import com.evdevel.util.WebUtils;
import com.evdevel.util.keywordanalyzer.AnalysisEntry;
import com.evdevel.util.keywordanalyzer.KeywordAnalyzerPatterns;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;
import javax.swing.tree.TreePath;

public class KeywordAnalyzerReport extends ToolPanelBase implements AnalysisListener
{
   /**
    * Stays false while loadSettings restores the view combo, so ViewSwitchListener swaps the
    * visible panel without starting a computation; it is set true right after.
    */
   private boolean viewReady = false;
   /**
    * Cached result of createBottomPanel, so the toolbar and results area are built only once even
    * if the base class asks again.
    */
   private JPanel toolbarPanel;
   /**
    * Holds exactly one of the two output views; ViewSwitchListener empties it and adds either the
    * comparison panel or the overview panel.
    */
   private JPanel outputHolder = new JPanel(new BorderLayout());
   /**
    * Sits below the output view and holds the progress panel of the analysis or import in
    * progress; hideProgress empties it again when the run ends.
    */
   private JPanel progressHolder = new JPanel(
      new BorderLayout());
   private ContextHelpSet contextHelp;
   /**
    * Project-settings key for the view combo index: 0 shows the comparison, 1 the overview.
    */
   private static final String lastViewKey = "Kw.Analysis.Last.View";
   private static final String lastOverviewModeKey = "Kw.Analysis.Last.Overview.Mode";

   /**
    * Last input-changed, -added or -removed event seen by rememberEvent; a later one overwrites an
    * earlier one, and processPendingEvent replays it once and then clears it.
    */
   private DataListener pendingEvent;

   private JPanel legendContainer;
   /**
    * Built once by createLegendPanel and placed in legendContainer by
    * DiffOutputPanel.getMainPanel.
    */
   private JPanel legendPanel;

   private WebsiteTreePanel leftTree;
   private WebsiteTreePanel rightTree;
   private JSplitPane splitPane;
   private DiffOutputPanel diffPanel;
   private OverviewOutputPanel overviewPanel;
   /**
    * Site list most recently loaded by either tree in WebsiteTreePanel.computeView, so it reflects
    * whichever tree ran last; the main update button, one import item and getUnsavedWebsites read
    * the whole array rather than the tree selections.
    */
   private Website[] websites;

   private SimpleFilterPane textFilter;
   private AbstractClearFiltersButton clearFiltersButton;
   private PausableCombo contentFilterCombo;
   private WordCountFilter wordCountFilter;
   private JButton editKeywordsButton;

   /**
    * Progress task of the analysis or import in progress, or null. Static so cancelAnalysis and
    * isAnalysisRunning work without an instance; launching a new run replaces the reference, and
    * clearAnalysis sets it back to null.
    */
   private static DownloadCanceller runningAnalysis;

   /**
    * These static settings are shared by all instances: loadSettings reads them from project
    * settings, SetupDialog.PressOk overwrites them and saveSettings writes them back. When
    * useProjectSettings is false, the getters near the end of the class read application storage
    * instead and fall back to these values.
    */
   private static double minDensity;
   private static double maxDensity;
   private static int minLetters;
   private static int sinceIndex;
   private static int maxWordsInPhrase;
   /**
    * True means the values edited in SetupDialog apply; false means the getters read application
    * storage. loadSettings overrides this initializer with a stored default of false.
    */
   private static boolean useProjectSettings = true;
   /**
    * Controls whether the suggestion labels under the comparison rows are visible; it is loaded
    * and saved by DiffOutputPanel rather than by the outer loadSettings and saveSettings.
    */
   private static boolean showSuggestions = false;
   // preferences for changed
   private static boolean useDensity = false;
   /**
    * The three flags choose which metrics make compareLists mark a phrase as changed; SetupDialog
    * refuses to close while all three are cleared.
    */
   private static boolean useOccurences = false;
   private static boolean useProeminence = false;

   /**
    * Records which tree ran computeView last; the right tree's onInputChanged reads it to choose
    * between rebuilding itself and forwarding the event to the comparison panel.
    */
   private boolean leftSideActive;

   /**
    * These items and buttons exist only after createBottomPanel runs, and setControlsEnabled
    * dereferences them, so progress display must not start before the toolbar is built.
    */
   private JMenuItem updateMenuItem;
   private JMenuItem updateSelectedMenuItem;
   private JMenuItem importSelectedMenuItem;
   private JMenuItem importWayBackMenuItem;

   private JButton updateButton;
   private JButton updateDropdownButton;

   /**
    * Each item is an Object array of label and icon, unpacked by the custom renderer; index 0 is
    * the comparison view and index 1 the overview, and each panel's computeView returns early
    * unless its own index is selected.
    */
   private JComboBox viewCombo;

   /**
    * Headers of the five phrase-table columns: column 0 is the narrow selection-marker column, and
    * columns 1 to 4 match the cases in PhraseComparator and CellRenderer (phrase, occurrences,
    * density, prominence).
    */
   public static final String[] columnNames = new String[] {
         " ",
         Message.Arg(AbstractApplication.GetLanguage(), "kw.analysis.phrase"),
         Message.Arg(AbstractApplication.GetLanguage(), "kw.analysis.occ"),
         Message.Arg(AbstractApplication.GetLanguage(), "kw.analysis.density"),
         Message.Arg(AbstractApplication.GetLanguage(), "kw.analysis.proeminence")};

   private static final String verticalSplitterKey = "KeywordAnalyzer.VerticalSplitterPos";
   private static final String inputSplitterKey = "KeywordAnalyzer.InputSplitterPos";

   /**
    * Density limits are percentages; CellRenderer multiplies the stored fraction by 100 before
    * comparing, so a density of 0.07 reads as 7 and falls between these defaults.
    */
   public static final double defaultMaxDensity = 10.;
   public static final double defaultMinDensity = 5.;

   /**
    * Two decimals for percentages: a density of 0.0345 is multiplied by 100 and printed as 3.45,
    * both in the table and in the CSV export.
    */
   public static final NumberFormat percentFormat = new DecimalFormat("0.00");

   /**
    * The same keys name these values in project settings and, when global settings are in use, in
    * application storage.
    */
   public static final String maxDensityKey = "MaximumDensity";
   public static final String minDensityKey = "MinimumDensity";
   public static final String minLettersKey = "MinimumLetters";
   public static final String sinceKey = "WayBackInTimeMachine.Since";
   public static final String maxWordsKey = "KeywordAnalyzer.MaxWordsInPhrase";
   public static final String useProjectSettingsKey = "KeywordAnalyzer.UseProjectSettings";
   public static final String useDensityKey = "Use.Density";
   public static final String useOccurencesKey = "Use.Occurences";
   public static final String useProeminenceKey = "Use.Proeminence";

   /**
    * Row backgrounds for phrase statuses 1, 2 and 3 in CellRenderer; the legend shows the same
    * colours.
    */
   public static final Color changedColor = new Color(251, 255, 180);
   public static final Color addedColor = new Color(207, 233, 255);
   public static final Color removedColor = new Color(255, 205, 205);
   /**
    * Density text colours: above the maximum uses the red shade, between the limits the green one,
    * and below the minimum the table's normal foreground.
    */
   private static final Color tooMuchColor = Color.RED.darker();
   private static final Color optimalColor = Color.GREEN.darker();

   public static final String showSuggestionsKey = "KeywordAnalyzer.ShowSuggestions";

   /**
    * Trimmed, non-blank lines of the user's keyword list, filled by setKeywordList and used only
    * when the content filter is on its third entry.
    */
   private Vector keywordList = new Vector();
   private boolean exactMatch;

   private static final String keywordListKey = "KeywordAnalysis.KeywordList";
   private static final String exactMatchKey = "KeywordAnalysis.KeywordList.ExactMatch";

   /**
    * Positions into tabTitles and into every per-tab array of AnalyzerTabs and the overview mode
    * combo; they must stay in the same order as tabTitles.
    */
   private static final int tabBodyIndex = 0;
   private static final int tabTitleIndex = 1;
   private static final int tabLinkIndex = 2;
   private static final int tabAltIndex = 3;
   private static final int tabMetaKeywordsIndex = 4;
   private static final int tabMetaDescIndex = 5;
   private static final int tabHeadingsIndex = 6;

   /**
    * Its length sets how many tabs, tables, comparators and change panels each AnalyzerTabs
    * builds, and its entries also fill the overview mode combo.
    */
   private static final String[] tabTitles =
         new String[] {
               Message.Arg(AbstractApplication.GetLanguage(), "kw.tab.body"),
               Message.Arg(AbstractApplication.GetLanguage(), "kw.tab.title"),
               Message.Arg(AbstractApplication.GetLanguage(), "kw.tab.link"),
               Message.Arg(AbstractApplication.GetLanguage(), "kw.tab.alt"),
               Message.Arg(AbstractApplication.GetLanguage(), "kw.analysis.mkeywords"),
               Message.Arg(AbstractApplication.GetLanguage(), "kw.analysis.mdesc"),
               Message.Arg(AbstractApplication.GetLanguage(), "headings")};

   /**
    * Application-storage key for the folder last used by the local-file button.
    */
   private static final String localFolderKey = "KW.Analysis.LocalFolder.LastPath";

   /**
    * Keys of the view-state table built by getViewState and read by setViewState; every value is
    * stored as a string.
    */
   public static final String switchViewIndexKey = "switch view index";
   public static final String filterTextKey = "filter component text";
   public static final String contentFilterIndexKey = "content filter index";
   public static final String wordsFilterIndexKey = "words filter index";
   public static final String analyzerTabsIndexKey = "analyzer tabs index";
   public static final String overviewDisplayIndexKey = "overview display index";

   /**
    * Builds both trees and both output panels and chains their listeners; widgets are created
    * here, but laying them out is left to createTopPanel and createBottomPanel.
    */
   public KeywordAnalyzerReport(
      AbstractProject project,
      int index)
   {
      super(project, index);
      getProject().addListener(this);
      leftTree =
            new WebsiteTreePanel(this, true);
      rightTree =
            new WebsiteTreePanel(this,
                  false);
      diffPanel =
            new DiffOutputPanel(this);
      overviewPanel = new OverviewOutputPanel(this);
      // A left-tree change reaches the right tree and the overview, and a right-tree change
      // reaches the comparison and the overview. The comparison hears of left-tree changes only
      // through the right tree's onInputChanged.
      leftTree.addInputChangeListener(rightTree);
      rightTree.addInputChangeListener(diffPanel);
      rightTree.addInputChangeListener(overviewPanel);
      leftTree.addInputChangeListener(overviewPanel);

      splitPane = new JSplitPane(
         JSplitPane.VERTICAL_SPLIT);
      splitPane.setBorder(BorderFactory.createEmptyBorder());

      // Resets every filter. Selecting index 0 in the unpaused content combo already runs
      // PerformSelection and a refresh, and the final refreshFilters applies the cleared text and
      // word-count filters.
      clearFiltersButton = new AbstractClearFiltersButton(
         AbstractApplication.GetLanguage())
      {
         @Override
         public void ClearFilters()
         {
            contentFilterCombo.setSelectedIndex(0);
            textFilter.SetFilterText("");
            // -100 is the same value loadSettings passes, so clearing and loading leave the
            // word-count filter in one state.
            wordCountFilter.SetSelectedIndex(-100);
            diffPanel.refreshFilters();
         }
      };

      textFilter = new SimpleFilterPane(AbstractApplication.GetLanguage())
      {
         @Override
         public void FilterData()
         {
            diffPanel.refreshFilters();
         }
      };

      // Entry 0 shows analysed phrases filtered by word count, entry 1 only original-text entries,
      // and entry 2 phrases matching the keyword list; PerformSelection enables just the controls
      // that apply to the chosen entry and then re-filters.
      contentFilterCombo = new PausableCombo()
      {
         @Override
         public void PerformSelection()
         {
            wordCountFilter.setEnabled(contentFilterCombo.getSelectedIndex() == 0);
            textFilter.setEnabled(contentFilterCombo.getSelectedIndex() != 2);
            editKeywordsButton.setEnabled(contentFilterCombo.getSelectedIndex() == 2);
            diffPanel.refreshFilters();
         }
      };

      // Adding the first item selects it and fires a selection event. PerformSelection would then
      // touch wordCountFilter and editKeywordsButton, which are still null at this point, so
      // events are paused until all items are in.
      contentFilterCombo.Pause();

      contentFilterCombo.addItem(Message.Arg(AbstractApplication.GetLanguage(), "kw.analysis"));
      contentFilterCombo.addItem(Message.Arg(AbstractApplication.GetLanguage(),
         "kw.analysis.orig"));
      contentFilterCombo.addItem(Message.Arg(AbstractApplication.GetLanguage(),
         "filter.by.key.list"));

      contentFilterCombo.Resume();

      // Enabled only when the content filter is on the keyword-list entry; it opens the dialog
      // that edits the list.
      editKeywordsButton = new JButton(IconSet.kEditIcon);
      editKeywordsButton.setFocusable(false);
      editKeywordsButton.setMargin(new Insets(2, 2, 2, 2));
      editKeywordsButton.setToolTipText(Message.Arg(AbstractApplication.GetLanguage(),
         "edit.key.list"));
      editKeywordsButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(
            ActionEvent e)
         {
            EditKeywords dlg = new EditKeywords();
            dlg.setVisible(true);
         }
      });

      // Changing the word-count choice re-filters both sides of the comparison.
      wordCountFilter = new WordCountFilter(true)
      {
         @Override
         public void RefreshAfterFilterSelection()
         {
            diffPanel.refreshFilters();
         }
      };
      // Created here because DiffOutputPanel.getMainPanel adds the legend into it.
      legendContainer = new JPanel(new BorderLayout());
   }

   /**
    * Scaling does not apply to this panel, so the request is ignored.
    */
   @Override
   public void setScale(
      double scale)
   {}

   /**
    * Treated as an input change, so onEvent reloads the left tree and the listener chain carries
    * the change on to the other panels.
    */
   @Override
   public void updateContent()
   {
      onEvent(new DataListener(DataListener.INPUT_CHANGED));
   }

   /**
    * The base layout's side panels are not used by this tool, so empty panels are returned.
    */
   @Override
   protected JPanel createLeftPanel()
   {
      return new JPanel();
   }

   @Override
   protected JPanel createRightPanel()
   {
      return new JPanel();
   }

   /**
    * Stacks the two input trees in a vertical split, each under a header; the lower tree's header
    * adds the local-file button, so the right side can show a file instead of a stored analysis.
    */
   @Override
   protected JPanel createTopPanel()
   {
      JPanel leftTreePanel = new JPanel(new BorderLayout());
      leftTreePanel.add(leftTree.createPanel(IconSet.kTreeIcon), BorderLayout.CENTER);
      JLabel headerLabel = new JLabel(Message.Arg(AbstractApplication.GetLanguage(),
         "kw.analysis.domains1"));
      headerLabel.setIcon(IconSet.kDomainIcon);
      headerLabel.setBorder(BorderFactory.createCompoundBorder(SingleBevelBorder
         .CreateRaised(), BorderFactory.createEmptyBorder(3, 5, 3, 3)));
      JPanel headerPanel = new JPanel(new BorderLayout());
      headerPanel.add(headerLabel, BorderLayout.CENTER);
      JPanel btnPanel = new JPanel(new GridLayout(1, 1));
      btnPanel.add(getProject().getPrimaryButton());
      headerPanel.add(btnPanel, BorderLayout.EAST);

      leftTreePanel.add(headerPanel, BorderLayout.NORTH);

      JPanel rightTreePanel = new JPanel(new BorderLayout());
      headerLabel = new JLabel(Message.Arg(AbstractApplication.GetLanguage(),
         "kw.analysis.domains2"));
      headerLabel.setIcon(IconSet.kDomainIcon);
      headerLabel.setBorder(BorderFactory.createCompoundBorder(SingleBevelBorder
         .CreateRaised(), BorderFactory.createEmptyBorder(3, 5, 3, 3)));
      headerPanel = new JPanel(new BorderLayout());
      headerPanel.add(headerLabel, BorderLayout.CENTER);
      btnPanel = new JPanel(new GridLayout(1, 1));
      btnPanel.add(createFileButton());
      btnPanel.add(getProject().getPrimaryButton());
      headerPanel.add(btnPanel, BorderLayout.EAST);

      rightTreePanel.add(rightTree.createPanel(IconSet.kTreeIcon), BorderLayout.CENTER);
      rightTreePanel.add(headerPanel, BorderLayout.NORTH);
      splitPane.setTopComponent(leftTreePanel);
      splitPane.setBottomComponent(rightTreePanel);
      splitPane.setDividerLocation(splitPane.getDividerLocation());
      JPanel treesPanel = new JPanel(new BorderLayout());
      treesPanel.add(splitPane, BorderLayout.CENTER);
      return treesPanel;
   }

   /**
    * Despite the item's label key, the action analyses only the sites selected in the two trees,
    * merged by collectWebsites.
    */
   public JMenuItem createUpdateSelectedMenuItem()
   {
      JMenuItem updateSelectedMenuItem = new JMenuItem(Message.Arg(
         AbstractApplication.GetLanguage(), "kw.analysis.updsel"), IconSet.kUpdateIcon);
      updateSelectedMenuItem.addActionListener(new ActionListener()
      {
         public void actionPerformed(
            ActionEvent e)
         {
            analyzeAllSites();
         }
      });
      updateSelectedMenuItem.setToolTipText(Message.Arg(AbstractApplication
         .GetLanguage(), "kw.analysis.updsel"));
      return updateSelectedMenuItem;
   }

   /**
    * The action imports history for the sites selected in the two trees, merged by
    * collectWebsites.
    */
   public JMenuItem createImportSelectedMenuItem()
   {
      JMenuItem importWayBackSelectedMenuItem = new JMenuItem(Message.Arg(
         AbstractApplication.GetLanguage(), "kw.wbtm.import.selected"), IconSet.kWayBackIcon);
      importWayBackSelectedMenuItem.addActionListener(new ActionListener()
      {
         public void actionPerformed(
            ActionEvent e)
         {
            importFromWayBack();
         }
      });
      importWayBackSelectedMenuItem.setToolTipText(Message.Arg(
         AbstractApplication.GetLanguage(), "kw.wbtm.import.selected"));
      return importWayBackSelectedMenuItem;
   }

   private void showSetupDialog()
   {
      SetupDialog setup = new SetupDialog();
      setup.setVisible(true);
   }

   /**
    * Creates the projects folder if it is missing and reports whether it exists and is writable;
    * any error, a security exception included, yields false.
    */
   private boolean isFolderWritable()
   {
      try
      {
         File f = new File(AbstractProject.getProjectsFolder());

         if (!f.exists())
            f.mkdirs();

         if (!f.exists())
            return false;

         return f.canWrite();
      }
      catch (Throwable t)
      {}

      return false;
   }

   /**
    * Returns true only when the projects folder is writable. Otherwise it asks the user; a yes
    * answer reloads the project, but the method still returns false, so the caller abandons this
    * run.
    */
   private boolean ensureKeywordFolder()
   {
      if (!isFolderWritable())
      {
         int result = JOptionPane.showConfirmDialog(
            AbstractUserInterface.GetFrame(), Message.Arg(AbstractApplication.GetLanguage(),
            "cannot.create.kwdf", Message.Arg(AbstractApplication.GetLanguage(),
               "mf.title"), AbstractProject.getProjectsFolder()), Message.Arg(
            AbstractApplication.GetLanguage(), "warning"), JOptionPane.YES_NO_OPTION, 
            JOptionPane.INFORMATION_MESSAGE);

         if (result == JOptionPane.YES_OPTION)
            getProject().reload();

         return false;
      }

      return true;
   }

   /**
    * Runs a fresh analysis over every site last loaded into a tree, not only the selected ones.
    * The steps stay in this order: the task is registered so it can be cancelled, the progress
    * panel disables the controls, project updates are held until clearAnalysis resumes them, and
    * only then does the task start.
    */
   private void analyzeSelectedSites()
   {
      if (!ensureKeywordFolder())
         return;

      // The array is still null if neither tree has computed yet; that case returns without
      // starting anything.
      Website[] targets = websites;

      if (targets == null || targets.length == 0)
         return;

      KeywordAnalyzerProgress progress = new KeywordAnalyzerProgress(
         getProject(), this);
      runningAnalysis = progress;
      showProgress(progress);
      getProject().suspendUpdates();
      progress.Analyze(targets);
   }

   /**
    * Like analyzeSelectedSites, but the targets are the sites selected in the two trees, merged so
    * a site picked on both sides is analysed once.
    */
   public void analyzeAllSites()
   {
      if (!ensureKeywordFolder())
         return;

      Website[] targets = collectWebsites();

      if (targets == null || targets.length == 0)
         return;

      KeywordAnalyzerProgress progress = new KeywordAnalyzerProgress(
         getProject(), this);
      runningAnalysis = progress;
      showProgress(progress);
      getProject().suspendUpdates();
      progress.Analyze(targets);
   }

   /**
    * Imports history for the tree selections. It stops when the project's proxy check fails or the
    * folder is not writable, and passes the since-setting converted to a Julian day number.
    */
   public void importFromWayBack()
   {
      if (!getProject().isProxyEnabled(true))
         return;

      if (!ensureKeywordFolder())
         return;

      Website[] targets = collectWebsites();

      if (targets == null || targets.length == 0)
         return;

      WayBackInTimeMachineProgress progress = new WayBackInTimeMachineProgress(
         this, getWayBackSinceDay());
      runningAnalysis = progress;
      showProgress(progress);
      getProject().suspendUpdates();
      progress.Analyze(targets);
   }

   /**
    * Same as the previous method, except that it targets every site last loaded into a tree rather
    * than the tree selections.
    */
   public void importSelectedFromWayBack()
   {
      if (!getProject().isProxyEnabled(true))
         return;

      if (!ensureKeywordFolder())
         return;

      Website[] targets = websites;

      if (targets == null || targets.length == 0)
         return;

      WayBackInTimeMachineProgress progress = new WayBackInTimeMachineProgress(
         this, getWayBackSinceDay());
      runningAnalysis = progress;
      showProgress(progress);
      getProject().suspendUpdates();
      progress.Analyze(targets);
   }

   /**
    * Disables the controls first so no new run or selection change can start, then replaces
    * whatever the holder showed with the given progress panel.
    */
   public void showProgress(
      JPanel progressPanel)
   {
      setControlsEnabled(false);
      progressHolder.removeAll();
      progressHolder.add(progressPanel, BorderLayout.CENTER);
      progressHolder.revalidate();
   }

   /**
    * Clears the progress area and re-enables the controls; the repaint removes the old panel's
    * pixels, which revalidate alone may leave behind when the area shrinks.
    */
   public void hideProgress()
   {
      progressHolder.removeAll();
      progressHolder.revalidate();
      progressHolder.repaint();
      setControlsEnabled(true);
   }

   /**
    * Covers the run triggers, both trees and both date combos, so the inputs cannot change while a
    * run is in progress; the dropdown arrow and the filter controls are not touched.
    */
   public void setControlsEnabled(
      boolean enabled)
   {
      updateMenuItem.setEnabled(enabled);
      updateSelectedMenuItem.setEnabled(enabled);
      updateButton.setEnabled(enabled);
      importWayBackMenuItem.setEnabled(enabled);
      importSelectedMenuItem.setEnabled(enabled);
      leftTree.getSelectionTree().setEnabled(enabled);
      rightTree.getSelectionTree().setEnabled(enabled);
      diffPanel.leftDates.setEnabled(enabled);
      diffPanel.rightDates.setEnabled(enabled);
   }

   /**
    * Merges the two tree selections into one array without duplicate sites. For example, a site
    * node with id 5 and URLs a and b on the left, plus URL c of the same site on the right, give
    * one entry whose URL list is a, b, c.
    */
   private Website[] collectWebsites()
   {
      Website lt = leftTree.getSelectedWebsite();
      Website rt = rightTree.getSelectedWebsite();
      ArrayList targetsList = new ArrayList();
      mergeWebsite(targetsList, lt);
      mergeWebsite(targetsList, rt);
      Website[] targets = new Website[targetsList.size()];

      for (int i = 0; i < targets.length; i++)
      {
         targets[i] = (Website) targetsList.get(i);
      }

      return targets;
   }

   /**
    * Adds the site to the list or, if a site with the same id is already there, appends the URLs
    * that entry lacks; a null site is ignored. The existing entry's URL list is extended in place.
    */
   private void mergeWebsite(
      ArrayList targetsList,
      Website site)
   {
      if (site == null)
         return;

      boolean websiteInList = false;

      for (int i = 0; i < targetsList.size(); i++)
      {
         Website w = (Website) targetsList.get(i);

         if (w.GetId() == site.GetId())
         {
            websiteInList = true;

            for (int j = 0; j < site.GetURLs().size(); j++)
            {
               WebsiteURL u = (WebsiteURL) site.GetURLs().get(j);

               if (w.GetURLs().contains(u) == false)
                  w.GetURLs().add(u);
            }

            break;
         }
      }

      if (!websiteInList)
         targetsList.add(site);
   }

   /**
    * The comparison view is the default output, matching view index 0.
    */
   @Override
   protected JComponent createCenterComponent()
   {
      return diffPanel.getMainPanel();
   }

   /**
    * Built once and cached. The top row holds the view combo, the update button with its dropdown,
    * the filters and the options button; the rows below hold the output view with the progress
    * area beneath it.
    */
   @Override
   protected JPanel createBottomPanel()
   {
      if (toolbarPanel != null)
         return toolbarPanel;

      FlowLayout layout = new FlowLayout(FlowLayout.LEADING, 0, 0);
      JPanel menuPanel = new JPanel(layout);
      ColorChooser.applyTo(menuPanel);
      menuPanel.setBorder(BorderFactory
         .createEmptyBorder(0, 3, 3, 0));
      // A new popup is built on every click, so its items always act on the current state.
      JButton startButton = new JButton();
      startButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(
            ActionEvent ae)
         {
            JPopupMenu popup = new JPopupMenu();
            JMenuItem setupMenuItem = new JMenuItem(Message.Arg(AbstractApplication
               .GetLanguage(), "options.menu")
                  + "...");
            setupMenuItem.addActionListener(new ActionListener()
            {
               public void actionPerformed(
                  ActionEvent e)
               {
                  showSetupDialog();
               }
            });
            popup.add(setupMenuItem);
            JMenuItem addWebsitesMenuItem =
                  new JMenuItem(
                     AbstractUserInterface.Translate("additional.websites")
                           + "...");
            addWebsitesMenuItem.addActionListener(new ActionListener()
            {
               public void actionPerformed(
                  ActionEvent e)
               {
                  // Only sites with negative ids are passed to the manager; after OK the left tree
                  // is reloaded, which reaches the other panels through the listener chain.
                  AdditionalWebsitesManager aw =
                        new AdditionalWebsitesManager(
                           getUnsavedWebsites(), getProject());
                  if (aw.IsOkPressed())
                     refreshPanel(leftTree);
               }
            });
            popup.add(addWebsitesMenuItem);
            Component temp_comp = (Component) ae.getSource();
            popup.show(temp_comp, 0, temp_comp.getHeight());
         }
      });
      startButton.setIcon(IconSet.kOptionsIcon);
      startButton.setMargin(new Insets(2, 2, 2, 2));
      startButton.setFocusable(false);

      // Shared by the arrow button and its hover listener; it is shown under the main update
      // button so the menu lines up with the pair rather than with the arrow.
      final JPopupMenu dropdownMenu = new JPopupMenu();

      URL url = ClassLoader
         .getSystemResource("com/evdevel/ui/images/downstart16.gif");
      updateDropdownButton = new JButton(new ImageIcon(url));

      updateDropdownButton.setText(null);
      updateDropdownButton
         .setToolTipText(Message.Arg(
            AbstractApplication.GetLanguage(), "kw.analysis.update"));
      updateDropdownButton.setFocusable(false);
      updateDropdownButton.setContentAreaFilled(false);
      styleButton(updateDropdownButton, true);
      updateDropdownButton.setMargin(AbstractUserInterface.GetButtonMargin());
      updateDropdownButton.revalidate();
      updateDropdownButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(
            ActionEvent ae)
         {
            dropdownMenu.show(updateButton, 0, updateButton
               .getHeight());
         }
      });

      // While the popup is showing, the hover listener leaves both buttons raised on mouse exit,
      // so they are flattened here when the popup closes or is cancelled.
      dropdownMenu.addPopupMenuListener(new PopupMenuListener()
      {
         public void popupMenuWillBecomeInvisible(
            PopupMenuEvent e)
         {
            styleButton(updateDropdownButton, true);
            styleButton(updateButton, true);
         }

         public void popupMenuWillBecomeVisible(
            PopupMenuEvent e)
         {}

         public void popupMenuCanceled(
            PopupMenuEvent e)
         {
            styleButton(updateDropdownButton, true);
            styleButton(updateButton, true);
         }
      });

      // update button
      updateButton = new JButton();
      updateButton.setIcon(IconSet.kUpdateIcon);
      updateButton.setText(null);
      updateButton.setFocusable(false);
      updateButton.setContentAreaFilled(false);
      // Raises the button while the pointer is over it and flattens it on exit.
      updateButton.addMouseListener(new ButtonHoverListener());
      styleButton(updateButton, true);
      updateButton.setMargin(AbstractUserInterface.GetButtonMargin());
      // The main button runs analyzeSelectedSites, which targets every loaded site.
      updateButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(
            ActionEvent ae)
         {
            analyzeSelectedSites();
         }
      });

      updateMenuItem = new JMenuItem(Message.Arg(AbstractApplication.GetLanguage(),
         "kw.analysis.update"));
      updateMenuItem.setIcon(IconSet.kUpdateIcon);
      updateMenuItem.addActionListener(new ActionListener()
      {
         public void actionPerformed(
            ActionEvent ae)
         {
            analyzeSelectedSites();
         }
      });

      // Hovering the arrow raises both halves, so they look like one split button.
      updateDropdownButton.addMouseListener(new PopupButtonHoverListener(
         updateButton, updateDropdownButton, dropdownMenu));

      updateButton.revalidate();
      dropdownMenu.add(updateMenuItem);
      // end update button
      JToolBar toolbar = new JToolBar();
      toolbar.setFloatable(false);

      toolbar.add(updateButton);
      toolbar.add(updateDropdownButton);

      viewCombo = new JCombo();
      viewCombo.setFocusable(false);
      viewCombo.addItem(new Object[] {
            AbstractUserInterface
               .Translate("kw.analysis.switch.compare"),
            AbstractUserInterface
               .LoadIcon("com/evdevel/ui/images/compare.png")});
      viewCombo.addItem(new Object[] {
            AbstractUserInterface.Translate("kw.analysis.switch.overview"),
            AbstractUserInterface.LoadIcon("com/evdevel/ui/images/overview.png")});

      // The renderer unpacks the label and icon; value is null when nothing is selected, and that
      // case keeps the default rendering.
      viewCombo.setRenderer(new DefaultListCellRenderer()
      {
         @Override
         public Component getListCellRendererComponent(
            JList list,
            Object value,
            int index,
            boolean isSelected,
            boolean cellHasFocus)
         {
            Component q =
                  super.getListCellRendererComponent(list,
                     value, index, isSelected, cellHasFocus);

            if (value != null)
            {
               Object[] temp = (Object[]) value;
               setText((String) temp[0]);
               setIcon((ImageIcon) temp[1]);
            }

            return q;
         }
      });

      menuPanel.add(new JLabel(AbstractUserInterface.Translate("view")));
      menuPanel.add(Box.createHorizontalStrut(3));
      menuPanel.add(viewCombo);
      menuPanel.add(Box.createHorizontalStrut(3));
      // The listener is added only after both items exist, so adding the first item, which selects
      // it, does not switch views.
      viewCombo.addItemListener(new ViewSwitchListener());

      menuPanel.add(toolbar);
      menuPanel.add(Box.createHorizontalStrut(3));
      // This dropdown item imports for every loaded site, while importSelectedMenuItem below
      // imports for the tree selections only.
      importWayBackMenuItem = new JMenuItem(Message.Arg(AbstractApplication
         .GetLanguage(), "kw.wbtm.import"));
      importWayBackMenuItem.setIcon(IconSet.kWayBackIcon);
      importWayBackMenuItem.addActionListener(new ActionListener()
      {
         public void actionPerformed(
            ActionEvent e)
         {
            importSelectedFromWayBack();
         }
      });
      dropdownMenu.add(importWayBackMenuItem);
      updateSelectedMenuItem = createUpdateSelectedMenuItem();
      importSelectedMenuItem = createImportSelectedMenuItem();
      dropdownMenu.addSeparator();
      dropdownMenu.add(updateSelectedMenuItem);
      dropdownMenu.add(importSelectedMenuItem);
      dropdownMenu.addSeparator();
      JMenuItem exportItem = new JMenuItem(Message.Arg(
         AbstractApplication.GetLanguage(), "kw.export"));
      exportItem.addActionListener(new ActionListener()
      {
         public void actionPerformed(
            ActionEvent e)
         {
            // Exporting also requires the project's proxy check to pass; the dialog's constructor
            // shows it.
            if (getProject().isProxyEnabled(true))
               new KeywordAnalysisExport();
         }
      });
      dropdownMenu.add(exportItem);

      menuPanel.add(textFilter);
      menuPanel.add(Box.createHorizontalStrut(6));
      menuPanel.add(new JLabel(Message.Arg(AbstractApplication.GetLanguage(), "display")
            + ":"));
      menuPanel.add(contentFilterCombo);
      menuPanel.add(Box.createHorizontalStrut(2));
      menuPanel.add(editKeywordsButton);
      menuPanel.add(Box.createHorizontalStrut(6));
      menuPanel.add(new JLabel(Message.Arg(AbstractApplication.GetLanguage(),
         "kw.analysis.count")
            + ":"));
      menuPanel.add(wordCountFilter);
      menuPanel.add(Box.createHorizontalStrut(6));
      menuPanel.add(clearFiltersButton);
      menuPanel.add(Box.createHorizontalStrut(6));
      menuPanel.add(startButton);

      // start further layout
      JPanel reportsPanel = new JPanel(new GridBagLayout());

      GridBagConstraints g1 = new GridBagConstraints();
      g1.weightx = 1;
      g1.gridx = 0;
      g1.gridy = 0;
      g1.gridheight = 2;
      g1.fill = GridBagConstraints.HORIZONTAL;
      g1.anchor = GridBagConstraints.NORTHWEST;

      reportsPanel.add(menuPanel, g1);

      JPanel defaultButtonBar = new JPanel(new BorderLayout());
      defaultButtonBar.add(getProject().getDefaultButton(), BorderLayout.NORTH);

      g1.gridx++;
      g1.anchor = GridBagConstraints.EAST;
      g1.weightx = 0;
      g1.fill = GridBagConstraints.NONE;
      reportsPanel.add(defaultButtonBar, g1);

      JPanel resultsPanel = new JPanel(new BorderLayout());
      // The output holder starts with the comparison panel to match view index 0.
      outputHolder.add(diffPanel.getMainPanel(), BorderLayout.CENTER);
      resultsPanel.add(outputHolder, BorderLayout.CENTER);
      resultsPanel.add(progressHolder, BorderLayout.SOUTH);

      g1.weightx = 1;
      g1.weighty = 1;
      g1.anchor = GridBagConstraints.WEST;
      g1.gridheight = 1;
      g1.gridwidth = 2;
      g1.gridx = 0;
      g1.gridy++;
      g1.gridy++;
      g1.fill = GridBagConstraints.BOTH;

      reportsPanel.add(resultsPanel, g1);
      toolbarPanel = reportsPanel;
      return toolbarPanel;
   }

   /**
    * Enabled only for the comparison view; the keyword-edit button additionally requires the
    * keyword-list entry to be selected.
    */
   private void setFilterControlsEnabled(
      boolean enabled)
   {
      textFilter.setEnabled(enabled);
      wordCountFilter.setEnabled(enabled);
      clearFiltersButton.setEnabled(enabled);

      if (enabled)
      {
         editKeywordsButton.setEnabled(contentFilterCombo.getSelectedIndex() == 2);
      }
      else
         editKeywordsButton.setEnabled(false);

      contentFilterCombo.setEnabled(enabled);
   }

   /**
    * Built once and cached; the four entries are the help topics for the panel, the two inputs and
    * the output.
    */
   @Override
   public ContextHelpSet createContextHelp()
   {
      if (contextHelp != null)
         return contextHelp;

      contextHelp = new ContextHelpSet();
      contextHelp.addEntry(ContextHelpFactory.createEntry(
         "kw-analysis", null));
      contextHelp.addEntry(ContextHelpFactory.createEntry(
         "kw-analysis-priinput", null));
      contextHelp.addEntry(ContextHelpFactory.createEntry(
         "kw-analysis-secinput", null));
      contextHelp.addEntry(ContextHelpFactory.createEntry(
         "kw-analysis-output", null));

      return contextHelp;
   }

   /**
    * Input events reload only the left tree, and the tree listener chain updates the rest. Other
    * events are handled only when global settings are in use, since the effective thresholds and
    * flags are then read from application storage.
    */
   @Override
   public void onEvent(
      DataListener event)
   {
      if (event.is(DataListener.INPUT_ADDED)
            || event.is(DataListener.INPUT_REMOVED)
            || event.is(DataListener.INPUT_CHANGED))
      {
         Vector activeInputPanels = new Vector();
         activeInputPanels.add(leftTree);
         refreshPanels(activeInputPanels);
      }
      else
      {
         if (!useProjectSettings)
         {
            if (event.is(DataListener.VIEW_CHANGED)
                  || event.is(DataListener.FILTER_CHANGED)
                  || event.is(DataListener.ANALYSIS_CHANGED)
                  || event.is(DataListener.SETTINGS_CHANGED)
                  || event.is(DataListener.DISPLAY_CHANGED))
            {

               // Density colours are read at paint time, so a repaint is enough for threshold
               // changes; the suggestion labels follow the current setting.
               diffPanel.repaintTabs();
               diffPanel.applyShowSuggestions(showSuggestions());
               // Analysis and settings changes invalidate the loaded data, so both date combos are
               // reset lazily and both panels recompute; a filter change only re-filters the
               // tables.
               if (event.is(DataListener.ANALYSIS_CHANGED)
                     || event
                        .is(DataListener.DATA_CHANGED)
                     || event.is(DataListener.PROJECT_CHANGED)
                     || event.is(DataListener.SETTINGS_CHANGED))
               {
                  diffPanel.resetLeftDate();
                  diffPanel.resetRightDate();
                  refreshPanel(diffPanel);
                  refreshPanel(overviewPanel);
               }
               else if (event.is(DataListener.FILTER_CHANGED))
                  diffPanel.refreshFilters();
            }
         }
      }
   }

   /**
    * Stores input events that arrive for later processing, keeping only the latest one.
    */
   @Override
   public void rememberEvent(
      DataListener event)
   {
      if (event.is(DataListener.INPUT_ADDED)
            || event.is(DataListener.INPUT_REMOVED)
            || event.is(DataListener.INPUT_CHANGED))
      {
         pendingEvent = event;
      }
   }

   /**
    * With no stored event, the left tree is loaded the first time through and left alone
    * afterwards; a stored event is handled the way onEvent handles it and then discarded.
    */
   @Override
   public void processPendingEvent()
   {
      if (pendingEvent == null)
      {
         Vector queue = new Vector();
         if (!leftTree.isLoaded())
            queue.add(leftTree);
         if (queue.size() > 0)
            refreshPanels(queue);
         return;
      }

      if (pendingEvent.is(DataListener.INPUT_ADDED)
            || pendingEvent.is(DataListener.INPUT_REMOVED)
            || pendingEvent.is(DataListener.INPUT_CHANGED))
      {
         Vector activeInputPanels = new Vector();
         activeInputPanels.add(leftTree);
         refreshPanels(activeInputPanels);
      }
      else
      {
         if (!useProjectSettings)
         {
            if (pendingEvent.is(DataListener.VIEW_CHANGED)
                  || pendingEvent.is(DataListener.FILTER_CHANGED)
                  || pendingEvent.is(DataListener.ANALYSIS_CHANGED))
            {

               diffPanel.repaintTabs();
               diffPanel.applyShowSuggestions(showSuggestions());
               if (pendingEvent.is(DataListener.ANALYSIS_CHANGED)
                     || pendingEvent
                        .is(DataListener.SETTINGS_CHANGED)
                     || pendingEvent
                        .is(DataListener.DATA_CHANGED) || pendingEvent.is(DataListener.PROJECT_CHANGED))
               {
                  diffPanel.resetLeftDate();
                  diffPanel.resetRightDate();
                  refreshPanel(diffPanel);
                  refreshPanel(overviewPanel);
               }
               else if (pendingEvent.is(DataListener.FILTER_CHANGED))
                  diffPanel.refreshFilters();
            }
         }
      }

      // Cleared after handling so the same event is not replayed on the next call.
      pendingEvent = null;
   }

   @Override
   public String getTitle()
   {
      return Message.Arg(AbstractApplication.GetLanguage(), "kw.analysis");
   }

   /**
    * Restores the panel from project settings. The content filter is set back to its first entry
    * with events paused, and the control states PerformSelection would set are applied by hand, so
    * no refresh runs while settings are still being read.
    */
   @Override
   public void loadSettings()
   {
      contentFilterCombo.Pause();
      contentFilterCombo.setSelectedIndex(0);
      contentFilterCombo.Resume();
      wordCountFilter.setEnabled(true);
      textFilter.setEnabled(true);
      editKeywordsButton.setEnabled(false);

      diffPanel.loadSettings();
      overviewPanel.loadSettings();
      // Both trees will select their first row on the next computeView instead of restoring an
      // earlier selection.
      leftTree.markSelectionPending();
      rightTree.markSelectionPending();

      textFilter.SetFilterText("");
      // Stored defaults: 3 words per phrase, densities 5 to 10 percent, phrases longer than 1
      // character, since-index 0, global settings in use, and all three change metrics on.
      maxWordsInPhrase = getProject().getSettings()
         .getInt(maxWordsKey, 3);
      wordCountFilter.SetSelectedIndex(-100);

      minDensity = getProject().getSettings().getDouble(
         minDensityKey, defaultMinDensity);
      maxDensity = getProject().getSettings().getDouble(
         maxDensityKey, defaultMaxDensity);
      minLetters = getProject().getSettings().getInt(minLettersKey,
         1);
      sinceIndex = getProject().getSettings()
         .getInt(sinceKey, 0);

      useProjectSettings = getProject().getSettings()
         .getBoolean(
            useProjectSettingsKey, false);

      useDensity = getProject().getSettings().getBoolean(useDensityKey,
         true);
      useOccurences = getProject().getSettings().getBoolean(
         useOccurencesKey, true);
      useProeminence = getProject().getSettings().getBoolean(
         useProeminenceKey, true);

      int pos = getProject().getSettings().getInt(inputSplitterKey,
         -1);

      // -1 means no stored position, so the split starts at half the height.
      if (pos == -1)
         splitPane.setDividerLocation(.5);
      else
         splitPane.setDividerLocation(pos);

      // With no stored list, the project's workspace text seeds the keyword list; setKeywordList
      // also writes the values straight back to the settings.
      setKeywordList(
         getProject().getSettings().getString(keywordListKey,
            getProject().getWorkspace()),
         getProject().getSettings().getBoolean(
            exactMatchKey, false));
      // viewReady is false while the combo index is restored, so restoring the index swaps panels
      // without triggering a recompute.
      viewReady = false;
      viewCombo.setSelectedIndex(getProject().getSettings()
         .getInt(lastViewKey, 0));
      viewReady = true;
   }

   /**
    * Cancels any run in progress before saving, then writes the static settings and the current
    * view; the keyword list is not written here because setKeywordList persists it whenever it
    * changes.
    */
   @Override
   public void saveSettings()
   {
      if (runningAnalysis != null)
         runningAnalysis.Cancel();

      diffPanel.saveSettings();
      overviewPanel.saveSettings();

      getProject().getSettings().putInt(inputSplitterKey,
         splitPane.getDividerLocation());
      getProject().getSettings().putInt(maxWordsKey,
         maxWordsInPhrase);
      getProject().getSettings().putDouble(maxDensityKey, maxDensity);
      getProject().getSettings().putDouble(minDensityKey, minDensity);
      getProject().getSettings().putInt(minLettersKey, minLetters);
      getProject().getSettings().putInt(sinceKey, sinceIndex);
      getProject().getSettings().putBoolean(
         useProjectSettingsKey, useProjectSettings);
      getProject().getSettings().putBoolean(useDensityKey,
         useDensity);
      getProject().getSettings()
         .putBoolean(useOccurencesKey, useOccurences);
      getProject().getSettings().putBoolean(useProeminenceKey,
         useProeminence);
      getProject().getSettings().putInt(lastViewKey,
         viewCombo.getSelectedIndex());
   }

   /**
    * Reverses the launch sequence: forgets the task, resumes project updates, removes the progress
    * panel and re-enables the controls, then resets both dates lazily and recomputes the
    * comparison so new analysis dates appear.
    */
   public void clearAnalysis()
   {
      runningAnalysis = null;
      getProject().resumeUpdates();
      hideProgress();

      diffPanel.resetLeftDate();
      diffPanel.resetRightDate();

      Vector inputPanels = new Vector();
      inputPanels.add(diffPanel);
      refreshPanels(inputPanels);
   }

   /**
    * Pairs table i of one side with table i of the other and links the tab selections, so picking
    * a phrase or a tab on one side mirrors it on the other; both sides have one table per tab
    * title.
    */
   public void linkTabs(
      AnalyzerTabs tabs1,
      AnalyzerTabs tabs2)
   {
      for (int i = 0; i < tabs1.mTable.length; i++)
         linkTables(tabs1.mTable[i], tabs2.mTable[i]);

      linkTabbedPanes((JTabbedPane) tabs1, (JTabbedPane) tabs2);
   }

   /**
    * Each sync pauses its peer while it changes the other table, so the selection event that
    * change fires is ignored instead of echoing back to the first table.
    */
   public void linkTables(
      JTable table1,
      JTable table2)
   {
      TableSelectionSync sync1 = new TableSelectionSync(table1, table2);
      TableSelectionSync sync2 = new TableSelectionSync(table2, table1);

      table1.getSelectionModel().addListSelectionListener(sync1);
      table2.getSelectionModel().addListSelectionListener(sync2);

      sync1.setPeer(sync2);
      sync2.setPeer(sync1);
   }

   /**
    * Same pairing for tab selection: choosing tab 3 on one side selects tab 3 on the other without
    * bouncing back.
    */
   public void linkTabbedPanes(
      JTabbedPane tabbedPane1,
      JTabbedPane tabbedPane2)
   {
      TabSelectionSync sync1 = new TabSelectionSync(tabbedPane1, tabbedPane2);
      TabSelectionSync sync2 = new TabSelectionSync(tabbedPane2, tabbedPane1);

      tabbedPane1.addChangeListener(sync1);
      tabbedPane2.addChangeListener(sync2);

      sync1.setPeer(sync2);
      sync2.setPeer(sync1);
   }

   @Override
   public Icon getIcon()
   {
      return IconSet.kKeywordAnalyzerIcon;
   }

   @Override
   public String getDescription()
   {
      return Message.Arg(AbstractApplication.GetLanguage(), "kw.analysis.desc");
   }

   /**
    * Options editor for the static settings; its three groups are disabled while the
    * global-settings box is checked, and PressOk copies the controls back and decides how much to
    * recompute.
    */
   class SetupDialog extends EscapeDialog
   {
      private DoubleSpinner mMinDensitySpinner;
      private DoubleSpinner mMaxDensitySpinner;
      private CustomSpinner mMinLetters;
      private JComboBox mSinceDate;
      private JSpinner mMaxWords;
      private JCheckBox mUseAppSettings;
      private JCheckBox mShowSuggestionsCheck;
      private JCheckBox mOccurencesChanged;
      private JCheckBox mDensityChanged;
      private JCheckBox mProeminenceChanged;

      public SetupDialog()
      {
         super(AbstractUserInterface.GetFrame(), Message.Arg(
            AbstractApplication.GetLanguage(), "options.menu"), true);
         BuildPanel();

         setSize(450, 420);
         setLocationRelativeTo(AbstractUserInterface.GetFrame());
      }

      public void BuildPanel()
      {
         mShowSuggestionsCheck = new JCheckBox(Message.Arg(
            AbstractApplication.GetLanguage(), "kw.analysis.showsuggestions"));
         mShowSuggestionsCheck.setSelected(showSuggestions);
         mUseAppSettings = new JCheckBox(Message.Arg(AbstractApplication.GetLanguage(),
            "use.global"));
         // The box is the inverse of useProjectSettings.
         mUseAppSettings.setSelected(!useProjectSettings);

         // The word spinner uses the default upper bound of 10, and both density spinners run from
         // 1 to 100 in steps of 1.
         mMaxWords = new CustomSpinner();
         mMinDensitySpinner = new DoubleSpinner(100.0);
         mMaxDensitySpinner = new DoubleSpinner(100.0);

         // The stored densities are cast to int, so a value such as 5.7 is shown as 5, and
         // pressing OK stores 5.
         mMinDensitySpinner.setValue((int) minDensity);
         mMaxDensitySpinner.setValue((int) maxDensity);
         mMaxWords.setValue(maxWordsInPhrase);

         // Range 1 to 100 characters; a phrase must be longer than this value to be shown.
         mMinLetters = new CustomSpinner(100);
         mMinLetters.setValue(minLetters);

         // 0 means no lower bound, positive values count years back and negative values count
         // months back, so -6 is six months; getWayBackSinceDay turns the choice into a day number
         // and SinceRenderer labels it.
         mSinceDate = new JCombo();
         mSinceDate.addItem(0);
         mSinceDate.addItem(-3);
         mSinceDate.addItem(-6);
         mSinceDate.addItem(1);
         mSinceDate.addItem(2);
         mSinceDate.addItem(3);
         mSinceDate.setRenderer(new SinceRenderer());
         mSinceDate.setSelectedItem(sinceIndex);

         mDensityChanged = new JCheckBox(Message.Arg(AbstractApplication.GetLanguage(),
            "kw.analysis.density"));
         mOccurencesChanged = new JCheckBox(Message.Arg(AbstractApplication.GetLanguage(),
            "kw.analysis.occ"));
         mProeminenceChanged = new JCheckBox(Message.Arg(AbstractApplication.GetLanguage(),
            "kw.analysis.proeminence"));

         mDensityChanged.setSelected(useDensity);
         mOccurencesChanged.setSelected(useOccurences);
         mProeminenceChanged.setSelected(useProeminence);

         JPanel densityPanel = new JPanel(new GridBagLayout());
         final GridBagConstraints gSize = new GridBagConstraints();
         gSize.gridx = 0;
         gSize.gridy = 0;
         gSize.insets = new Insets(0, 0, 3, 3);
         gSize.anchor = GridBagConstraints.EAST;
         densityPanel.add(new JLabel(Message.Arg(AbstractApplication.GetLanguage(),  
            "kw.analysis.maxwords")), gSize);
         gSize.gridx++;
         gSize.anchor = GridBagConstraints.WEST;
         gSize.fill = GridBagConstraints.HORIZONTAL;
         densityPanel.add(mMaxWords, gSize);
         gSize.fill = GridBagConstraints.NONE;

         gSize.gridx = 0;
         gSize.gridy++;
         gSize.anchor = GridBagConstraints.EAST;

         densityPanel.add(new JLabel(Message.Arg(AbstractApplication.GetLanguage(), "kw.analysis.minden") + ":"),
            gSize);
         gSize.gridx++;
         gSize.anchor = GridBagConstraints.WEST;
         densityPanel.add(mMinDensitySpinner, gSize);

         gSize.gridx = 0;
         gSize.gridy++;
         gSize.anchor = GridBagConstraints.EAST;

         densityPanel.add(new JLabel(Message.Arg(AbstractApplication.GetLanguage(), "kw.analysis.maxden") + ":"),
            gSize);
         gSize.gridx++;
         gSize.anchor = GridBagConstraints.WEST;
         densityPanel.add(mMaxDensitySpinner, gSize);

         JPanel buttonsPanel = new JPanel(new FlowLayout());
         JButton mOk = new JButton(AbstractUserInterface.kOk);
         JButton mCancel = new JButton(AbstractUserInterface.kCancel);

         mOk.addActionListener(new ActionListener()
         {
            public void actionPerformed(
               ActionEvent e)
            {
               // At least one change metric must stay selected; otherwise a warning is shown and
               // the dialog remains open.
               if(!mDensityChanged.isSelected() && !mOccurencesChanged.isSelected() && !mProeminenceChanged.isSelected())
               {
                  JOptionPane.showMessageDialog(SetupDialog.this, Message.Arg(AbstractApplication.GetLanguage(), "kw.changes.invalid"), Message.Arg(AbstractApplication.GetLanguage(), "warning"), JOptionPane.WARNING_MESSAGE);
               }
               else
               {
                  // Hidden before applying so the recomputation does not run under the dialog.
                  setVisible(false);
                  PressOk();  
               }
            }
         });

         mCancel.addActionListener(new ActionListener()
         {
            public void actionPerformed(
               ActionEvent e)
            {
               setVisible(false);
            }
         });

         buttonsPanel.add(mOk);
         buttonsPanel.add(mCancel);

         JPanel cont = (JPanel) getContentPane();
         cont.setLayout(new BorderLayout());
         
         densityPanel.setBorder(BorderFactory.createTitledBorder(Message.Arg(AbstractApplication.GetLanguage(), "kw.analysis.phrase")));
         cont.add(densityPanel, BorderLayout.CENTER);
         JPanel panel = new JPanel(new BorderLayout());
         panel.add(buttonsPanel, BorderLayout.SOUTH);
         
         JPanel miscPanel = new JPanel(new GridBagLayout());
         GridBagConstraints g = new GridBagConstraints();
         g.anchor = GridBagConstraints.WEST;
         g.fill = GridBagConstraints.HORIZONTAL;
         g.insets = new Insets(0, 0, 3, 3);
         g.gridx = 0;
         g.gridy = 0;
         g.weightx = 1;
         g.gridwidth = 3;
         miscPanel.add(mShowSuggestionsCheck, g);
         mShowSuggestionsCheck.setBorder(BorderFactory.createEmptyBorder());
          
         g.gridy++;
         g.gridwidth = 1;
         g.fill = GridBagConstraints.NONE;
         g.weightx = 0;
         miscPanel.add(new JLabel(Message.Arg(AbstractApplication.GetLanguage(), "kw.hide.letters") + ":"), g);
         
         g.gridx++;
         miscPanel.add(mMinLetters, g);
         
         g.gridx++;
         miscPanel.add(new JLabel(Message.Arg(AbstractApplication.GetLanguage(), "kw.hide.letters1")), g);
         
         g.gridy++;
         g.gridx = 0;
         g.gridwidth = 3;
         
         JPanel sincePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
         sincePanel.add(new JLabel(Message.Arg(AbstractApplication.GetLanguage(), "kw.wbtm.since")), g);
         sincePanel.add(Box.createHorizontalStrut(3));
         sincePanel.add(mSinceDate);
         
         miscPanel.add(sincePanel, g);
         

         miscPanel.setBorder(BorderFactory.createTitledBorder(Message.Arg(
            AbstractApplication.GetLanguage(), "options.menu")));

         JPanel changesPanel = new JPanel(new GridBagLayout());
         GridBagConstraints gChanges = new GridBagConstraints();
         gChanges.anchor = GridBagConstraints.WEST;
         gChanges.weightx = 1;
         gChanges.fill = GridBagConstraints.BOTH;
         gChanges.gridx = 0;
         gChanges.gridy = 0;
         changesPanel.add(new JLabel(Message.Arg(AbstractApplication.GetLanguage(), "kw.diff.change")), gChanges);
         gChanges.gridy++;
         changesPanel.add(mOccurencesChanged, gChanges);
         gChanges.gridy++;
         changesPanel.add(mDensityChanged, gChanges);
         gChanges.gridy++;
         changesPanel.add(mProeminenceChanged, gChanges);
         changesPanel.setBorder(BorderFactory.createTitledBorder(Message.Arg(AbstractApplication.GetLanguage(), "kw.changes")));
         
         panel.add(miscPanel, BorderLayout.NORTH);
         panel.add(changesPanel, BorderLayout.CENTER);

         cont.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
         cont.add(panel, BorderLayout.SOUTH);
         
         cont.add(mUseAppSettings, BorderLayout.NORTH);
         
         // With global settings in use the local values do not apply, so all three groups start
         // disabled; the listener below keeps them in step with the box.
         if(!useProjectSettings)
         {
            AbstractUserInterface.SetEnabledRecursive(densityPanel, false, false);
            AbstractUserInterface.SetEnabledRecursive(miscPanel, false, false);
            AbstractUserInterface.SetEnabledRecursive(changesPanel, false, false);  
         }

         mUseAppSettings.addChangeListener(new ChangeListener()
         {
            public void stateChanged(
               ChangeEvent e)
            {
               AbstractUserInterface.SetEnabledRecursive(densityPanel, !mUseAppSettings.isSelected(), false);
               AbstractUserInterface.SetEnabledRecursive(miscPanel, !mUseAppSettings.isSelected(), false);
               AbstractUserInterface.SetEnabledRecursive(changesPanel, !mUseAppSettings.isSelected(), false);
            }
         });
      }

      /**
       * Copies the controls into the static fields, computing what changed before overwriting.
       * With project settings, a new word limit, a new change-metric choice or a switch from
       * global settings reloads both panels; otherwise only a changed letter minimum re-filters.
       * With global settings both panels are always reloaded, since the effective values come from
       * application storage. Density limits never force a reload because CellRenderer reads them
       * at paint time.
       */
      public void PressOk()
      {
         Number maxDens = (Number) mMaxDensitySpinner.getValue();
         Number minDens = (Number) mMinDensitySpinner.getValue();
         Number ml = (Number) mMinLetters.getValue();
         Number mWords = (Number) mMaxWords.getValue();

         // Kept to detect a switch from global to project settings, which also needs a full
         // reload.
         boolean oldSetting = useProjectSettings;
         useProjectSettings = !mUseAppSettings.isSelected();
         
         KeywordAnalyzerReport.maxDensity = maxDens.doubleValue();
         KeywordAnalyzerReport.minDensity = minDens.doubleValue();
         KeywordAnalyzerReport.showSuggestions = mShowSuggestionsCheck.isSelected();

         boolean maxWordsChanged = KeywordAnalyzerReport.maxWordsInPhrase != mWords.intValue();
         KeywordAnalyzerReport.maxWordsInPhrase = mWords.intValue();
         // Every item of the since combo is an Integer, so the selection unboxes directly.
         KeywordAnalyzerReport.sinceIndex = (Integer) mSinceDate.getSelectedItem();
         boolean minLettersChanged = KeywordAnalyzerReport.minLetters != ml.intValue() ? true : false;
         KeywordAnalyzerReport.minLetters = ml.intValue();
         
         boolean viewHasChanged = (maxWordsChanged || KeywordAnalyzerReport.useDensity != mDensityChanged.isSelected() 
               || KeywordAnalyzerReport.useOccurences != mOccurencesChanged.isSelected() 
               || KeywordAnalyzerReport.useProeminence != mProeminenceChanged.isSelected());
         
         KeywordAnalyzerReport.useDensity = mDensityChanged.isSelected();
         KeywordAnalyzerReport.useOccurences = mOccurencesChanged.isSelected();
         KeywordAnalyzerReport.useProeminence = mProeminenceChanged.isSelected();      
         
         if(useProjectSettings)
         {
            diffPanel.repaintTabs();
            diffPanel.applyShowSuggestions(mShowSuggestionsCheck.isSelected());
            if (viewHasChanged || !oldSetting)
            {
               diffPanel.resetLeftDate();
               diffPanel.resetRightDate();
               refreshPanel(diffPanel);
               refreshPanel(overviewPanel);
            }
            else if (minLettersChanged || !oldSetting)
               diffPanel.refreshFilters();
         }
         else
         {
            diffPanel.repaintTabs();
            diffPanel.applyShowSuggestions(showSuggestions());
            diffPanel.resetLeftDate();
            diffPanel.resetRightDate();
            refreshPanel(diffPanel);
            refreshPanel(overviewPanel);
         }
      }
   }

   /**
    * Labels analysis dates in the date combos: -1 is the placeholder for no analysis and shows a
    * message, and any other value is a Julian day number formatted as a calendar date.
    */
   static class Renderer extends DefaultListCellRenderer
   {
      @Override
      public Component getListCellRendererComponent(
         JList list,
         Object value,
         int index,
         boolean isSelected,
         boolean cellHasFocus)
      {
         Component q = super.getListCellRendererComponent(list, value, index,
            isSelected, cellHasFocus);

         if (value != null)
         {
            Integer integer = (Integer) value;
            if (integer.intValue() == -1)
               setText(Message.Arg(AbstractApplication.GetLanguage(), "afterupdate.noaction"));
            else
               setText(AbstractApplication.GetDateFormatter()
                  .formatDate(new JulianDay(integer
                     .intValue()).GetGregorianDate()));
         }

         return q;
      }
   }

   // used to prevent recursive combo box selection
   abstract class PausableCombo extends JCombo
   {
      /**
       * While true, selection events are ignored; DESELECTED events are always ignored too, so one
       * user change calls PerformSelection once rather than twice.
       */
      private boolean mPaused = false;

      public abstract void PerformSelection();

      public void Pause()
      {
         mPaused = true;
      }

      public void Resume()
      {
         mPaused = false;
      }

      public PausableCombo()
      {
         addItemListener(new ItemListener()
         {
            public void itemStateChanged(
               ItemEvent e)
            {
               if (mPaused)
                  return;

               if (e.getStateChange() == ItemEvent.DESELECTED)
                  return;

               PerformSelection();
            }
         });
      }
   }

   /**
    * Date picker for one side of the comparison. mClear lets a caller invalidate the choice
    * without touching the items: GetDate then reports -1, so the next showUrls treats the side as
    * unset until SetDates or an immediate Clear runs.
    */
   abstract class AnalysisDatesCombo extends JCombo
   {
      private ArrayList mDates = new ArrayList();
      private boolean mPauseActions = false;
      private boolean mClear = false;

      public abstract void PerformSelection();

      /**
       * Returns -1 when a deferred clear is pending or nothing is selected, otherwise the selected
       * day number.
       */
      public int GetDate()
      {
         if (mClear)
            return -1;

         Number date = (Number) getSelectedItem();

         if (date == null)
            return -1;

         return date.intValue();
      }

      /**
       * Returns false and keeps the current items and selection when the new list holds the same
       * values in any order; otherwise it stores the list, rebuilds the items on the event thread
       * and returns true. Any call cancels a pending deferred clear. Off the event thread the
       * items are rebuilt later, so callers read the first date from the list they passed rather
       * than from the combo.
       */
      public boolean SetDates(
         ArrayList dates)
      {
         mClear = false;

         if (mDates.containsAll(dates) && dates.containsAll(mDates))
            return false;

         mDates.clear();
         mDates.addAll(dates);

         if (EventQueue.isDispatchThread())
            SetDates();
         else
         {
            SwingUtilities.invokeLater(new Runnable()
            {
               public void run()
               {
                  SetDates();
               }
            });
         }

         return true;
      }

      /**
       * Rebuilds the items with actions paused, so removing, adding and selecting do not call
       * PerformSelection, which would null the URL and trigger another refresh. An empty list gets
       * a single -1 placeholder, so the combo always has a selection.
       */
      private void SetDates()
      {
         mPauseActions = true;
         removeAllItems();

         if (mDates.size() == 0)
            mDates.add(-1);

         for (int i = 0; i < mDates.size(); i++)
            addItem(mDates.get(i));

         if (getItemCount() > 0)
            setSelectedIndex(0);

         mPauseActions = false;
      }

      /**
       * Runs PerformSelection for a user's choice only; paused rebuilds and deselection events are
       * skipped.
       */
      class DateSelectionListener implements ItemListener
      {
         public void itemStateChanged(
            ItemEvent e)
         {
            if (mPauseActions)
               return;

            if (e.getStateChange() == ItemEvent.DESELECTED)
               return;

            PerformSelection();

         }
      }

      public AnalysisDatesCombo()
      {
         addItemListener(new DateSelectionListener());
         setRenderer(new Renderer());
      }

      /**
       * An immediate clear replaces the items with the -1 placeholder, or keeps them when that is
       * already all there is; a deferred clear only flags the current choice as invalid.
       */
      public void Clear(
         boolean immediateClear)
      {
         if (immediateClear)
         {
            ArrayList dummy = new ArrayList();
            dummy.add(-1);
            SetDates(dummy);
         }
         else
            mClear = true;
      }
   }

   /**
    * Integer spinner from 1 to the given maximum, starting at 1 in steps of 1, with a
    * platform-dependent preferred size.
    */
   static class CustomSpinner extends JSpinner
   {
      public CustomSpinner()
      {
         this(10);
      }

      public CustomSpinner(
         int value)
      {
         super(new SpinnerNumberModel(1, 1, value, 1));

         if (SystemInfo.isWindows())
            setPreferredSize(new Dimension(40, 20));
         else
            setPreferredSize(new Dimension(50, 25));
      }
   }

   /**
    * Decimal spinner from 1.0 to the given maximum in steps of 1.0, sized per platform.
    */
   static class DoubleSpinner extends JSpinner
   {
      public DoubleSpinner(
         double value)
      {
         super(new SpinnerNumberModel(1.0, 1.0, value, 1.0));

         if (SystemInfo.isWindows())
            setPreferredSize(new Dimension(50, 20));
         else
            setPreferredSize(new Dimension(60, 25));
      }
   }

   /**
    * Labels since-choices: 0 as the all-history text, 1 as one year, larger positive values as a
    * count of years, and negatives as months using the absolute value, so -3 shows 3.
    */
   static class SinceRenderer extends DefaultListCellRenderer
   {
      @Override
      public Component getListCellRendererComponent(
         JList list,
         Object value,
         int index,
         boolean isSelected,
         boolean cellHasFocus)
      {
         Component q = super.getListCellRendererComponent(list, value, index,
            isSelected, cellHasFocus);

         Integer integer = (Integer) value;

         if (integer.intValue() == 0)
            setText(Message.Arg(AbstractApplication.GetLanguage(),
               "kw.wbtm.since.all"));
         else if (integer.intValue() > 0)
         {
            if (integer.intValue() == 1)
               setText(Message.Arg(AbstractApplication.GetLanguage(),
                  "kw.wbtm.since.year"));
            else
               setText(Message.Arg(AbstractApplication.GetLanguage(), "kw.wbtm.since.years", integer));
         }
         else
            setText(Message.Arg(AbstractApplication.GetLanguage(),
               "kw.wbtm.since.month", "" + (-integer.intValue())));

         return q;
      }
   }

   /**
    * Side-by-side comparison view: each side has a scrolling detail area with page facts, a date
    * combo and a set of phrase tabs. leftUrl and rightUrl hold the URLs shown now; setting one to
    * null forces showUrls to reload that side.
    */
   class DiffOutputPanel extends ChartBase implements InputChangeListener
   {
      private AnalyzerTabs leftTabs;
      private AnalyzerTabs rightTabs;

      private AnalysisDatesCombo leftDates;
      private AnalysisDatesCombo rightDates;

      private JPanel mainPanel;

      private CustomScrollPane leftScroll;
      private CustomScrollPane rightScroll;

      private JPanel topScrollPanel;
      private JPanel bottomTabsPanel;

      private JSplitPane splitPane;

      private File exportFile;

      private Website leftSite;
      private Website rightSite;
      private WebsiteURL leftUrl;
      private WebsiteURL rightUrl;

      /**
       * Track whether each viewport shows the empty or the detail panel, so fillDetails swaps
       * views only on a transition.
       */
      private boolean leftShowingEmpty = true;
      private boolean rightShowingEmpty = true;

      private AnalysisPanel.ValueComparisonPanel urlRow;
      private AnalysisPanel.ValueComparisonPanel parentDomainRow;
      private AnalysisPanel.ValueComparisonPanel ipRow;
      private AnalysisPanel.ValueComparisonPanel pageSizeRow;
      private AnalysisPanel.ValueComparisonPanel titleRow;
      private AnalysisPanel.ValueComparisonPanel keywordsRow;
      private AnalysisPanel.ValueComparisonPanel authorRow;
      private AnalysisPanel.ValueComparisonPanel descriptionRow;
      private AnalysisPanel.ValueComparisonPanel robotsRow;
      private AnalysisPanel.ValueComparisonPanel countRow;
      private AnalysisPanel.ValueComparisonPanel nofollowRow;
      private AnalysisPanel.ValueComparisonPanel pageRankRow;
      private AnalysisPanel.ValueComparisonPanel alexaRankRow;

      private JPanel leftEmptyPanel;
      private JPanel rightEmptyPanel;

      private JPanel leftDetailPanel;
      private JPanel rightDetailPanel;

      private AnalysisPanel.ExtendedLabel leftNoSelectionLabel;
      private AnalysisPanel.ExtendedLabel rightNoSelectionLabel;

      public void repaintTabs()
      {
         leftTabs.repaint();
         rightTabs.repaint();
      }

      // true when comparing a local file or two dates of the same URL
      public boolean isComparingVersions()
      {
         // The result is passed to compareLists, so a local-file comparison counts as comparing
         // versions even without dates.
         return exportFile != null
               || (leftUrl != null && rightUrl != null
               && leftUrl.GetId() == rightUrl.GetId() && datesDiffer());
      }

      /**
       * True only when both sides have a real date and the dates differ; -1 on either side means
       * unset, so 2459000 against -1 yields false.
       */
      public boolean datesDiffer()
      {
         int ld = leftDates.GetDate();
         int rd = rightDates.GetDate();

         if (ld == -1 || rd == -1)
            return false;

         if (ld != rd)
            return true;

         return false;
      }

      /**
       * A larger Julian day is later; ComputeStatus uses this to pass the older list first.
       */
      public boolean isLeftNewer()
      {
         int ld = leftDates.GetDate();
         int rd = rightDates.GetDate();

         if (ld == -1 || rd == -1)
            return false;

         if (ld > rd)
            return true;

         return false;
      }

      public DiffOutputPanel(
         ToolPanelBase toolPanel)
      {
         super(toolPanel);
         leftScroll = new CustomScrollPane(null, Color.WHITE);
         leftScroll
            .setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

         rightScroll = new CustomScrollPane(null, Color.WHITE);
         rightScroll
            .setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

         leftTabs = new AnalyzerTabs();
         // Picking a date nulls the side's URL, so showUrls sees a change and loads the analysis
         // for the chosen day.
         leftDates = new AnalysisDatesCombo()
         {
            @Override
            public void PerformSelection()
            {
               leftUrl = null;
               KeywordAnalyzerReport.this.refreshPanel(diffPanel);
            }
         };
         rightTabs = new AnalyzerTabs();
         rightDates = new AnalysisDatesCombo()
         {
            @Override
            public void PerformSelection()
            {
               rightUrl = null;
               KeywordAnalyzerReport.this.refreshPanel(diffPanel);
            }
         };

         // Keeps the table selection and the visible tab aligned across the two sides.
         linkTabs(leftTabs, rightTabs);

         topScrollPanel = new JPanel(new GridLayout(1, 2, 3, 3));
         bottomTabsPanel = new JPanel(new GridLayout(1, 2, 3, 3));
         splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
      }

      /**
       * Restores the split at 30 percent when nothing is stored, restores column widths, loads the
       * suggestion flag with a default of true and applies it, and lazily resets both dates.
       * applyShowSuggestions needs the rows that getMainPanel creates through createDetailPanels.
       */
      public void loadSettings()
      {
         int pos = KeywordAnalyzerReport.this.getProject().getSettings().getInt(verticalSplitterKey,
            -1);
         if (pos == -1)
            splitPane.setDividerLocation(.3);
         else
            splitPane.setDividerLocation(pos);

         leftTabs.LoadWidths();
         rightTabs.LoadWidths();
         showSuggestions = KeywordAnalyzerReport.this.getProject().getSettings()
            .getBoolean(showSuggestionsKey, true);
         applyShowSuggestions(showSuggestions());
         resetLeftDate();
         resetRightDate();
      }

      /**
       * Saves the split position and the suggestion flag; the flag is saved here rather than in
       * the outer saveSettings.
       */
      public void saveSettings()
      {
         KeywordAnalyzerReport.this.getProject().getSettings().putInt(verticalSplitterKey,
            splitPane.getDividerLocation());
         KeywordAnalyzerReport.this.getProject().getSettings()
            .putBoolean(showSuggestionsKey, showSuggestions);
      }

      /**
       * Places the left date picker at the west edge and the right one at the east edge, above the
       * two halves.
       */
      public JPanel createDatesPanel()
      {
         JPanel totalPanel = new JPanel(new BorderLayout());

         JPanel leftPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
         leftPanel.add(new JLabel(Message.Arg(AbstractApplication.GetLanguage(), "date")
               + ":"));
         leftPanel.add(Box.createHorizontalStrut(3));
         leftPanel.add(leftDates);

         JPanel rightPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
         rightPanel.add(new JLabel(Message.Arg(AbstractApplication.GetLanguage(), "date")
               + ":"));
         rightPanel.add(Box.createHorizontalStrut(3));
         rightPanel.add(rightDates);

         totalPanel.add(leftPanel, BorderLayout.WEST);
         totalPanel.add(rightPanel, BorderLayout.EAST);
         totalPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

         return totalPanel;
      }

      /**
       * Built once: detail scrolls on top and phrase tabs below in a vertical split, date pickers
       * above and the legend below; each viewport starts on its empty panel.
       */
      public JPanel getMainPanel()
      {
         if (mainPanel != null)
            return mainPanel;

         mainPanel = new JPanel(new BorderLayout());

         topScrollPanel.add(leftScroll);
         topScrollPanel.add(rightScroll);

         bottomTabsPanel.add(leftTabs);
         bottomTabsPanel.add(rightTabs);

         createDetailPanels();

         leftScroll.setViewportView(leftEmptyPanel);
         rightScroll.setViewportView(rightEmptyPanel);

         splitPane.setTopComponent(topScrollPanel);
         splitPane.setBottomComponent(bottomTabsPanel);

         mainPanel.add(splitPane, BorderLayout.CENTER);

         legendContainer.add(createLegendPanel(), BorderLayout.CENTER);
         mainPanel.add(legendContainer, BorderLayout.SOUTH);

         JPanel topPanel = new JPanel(new BorderLayout());
         topPanel.add(createDatesPanel(), BorderLayout.SOUTH);
         mainPanel.add(topPanel, BorderLayout.NORTH);

         return mainPanel;
      }

      /**
       * Built once into the outer legendPanel: the left block explains the row backgrounds and the
       * right block the density text colours, with black standing for density below the minimum.
       */
      public JPanel createLegendPanel()
      {
         if (legendPanel != null)
            return legendPanel;

         JPanel panel = new JPanel(new GridLayout(1, 2));

         JPanel back = new JPanel(new GridBagLayout());

         GridBagConstraints g = new GridBagConstraints();

         g.insets = new Insets(0, 0, 3, 3);
         g.gridx = 0;
         g.gridy = 0;
         g.fill = GridBagConstraints.NONE;
         g.anchor = GridBagConstraints.WEST;
         back.add(new JLabel(Message.Arg(AbstractApplication.GetLanguage(), "kw.analysis.backcolor")), g);
         g.gridx++;
         g.anchor = GridBagConstraints.EAST;
         back.add(new JLabel(Message.Arg(AbstractApplication.GetLanguage(), "kw.analysis.changed") + ":"), g);
         g.gridx++;
         g.anchor = GridBagConstraints.WEST;
         back.add(new ColorLabel(changedColor), g);
         g.gridx = 1;
         g.gridy++;
         g.anchor = GridBagConstraints.EAST;
         back.add(new JLabel(Message.Arg(AbstractApplication.GetLanguage(), "kw.analysis.removed") + ":"), g);
         g.anchor = GridBagConstraints.WEST;
         g.gridx++;
         back.add(new ColorLabel(removedColor), g);
         g.gridx = 1;
         g.gridy++;
         g.anchor = GridBagConstraints.EAST;
         back.add(new JLabel(Message.Arg(AbstractApplication.GetLanguage(), "kw.analysis.added") + ":"), g);
         g.gridx++;
         g.anchor = GridBagConstraints.WEST;
         back.add(new ColorLabel(addedColor), g);
         panel.add(back);

         back = new JPanel(new GridBagLayout());

         g = new GridBagConstraints();

         g.insets = new Insets(0, 0, 3, 3);
         g.gridx = 0;
         g.gridy = 0;
         g.fill = GridBagConstraints.NONE;
         g.anchor = GridBagConstraints.WEST;
         back.add(new JLabel(Message.Arg(AbstractApplication.GetLanguage(), "kw.analysis.forecolor")), g);
         g.gridx++;
         g.anchor = GridBagConstraints.EAST;
         back.add(new JLabel(Message.Arg(AbstractApplication.GetLanguage(), "kw.analysis.toomuch") + ":"), g);
         g.gridx++;
         g.anchor = GridBagConstraints.WEST;
         back.add(new ColorLabel(tooMuchColor), g);
         g.gridx = 1;
         g.gridy++;
         g.anchor = GridBagConstraints.EAST;
         back.add(new JLabel(Message.Arg(AbstractApplication.GetLanguage(), "kw.analysis.optimal") + ":"), g);
         g.gridx++;
         g.anchor = GridBagConstraints.WEST;
         back.add(new ColorLabel(optimalColor), g);
         g.gridx = 1;
         g.gridy++;
         g.anchor = GridBagConstraints.EAST;
         back.add(new JLabel(Message.Arg(AbstractApplication.GetLanguage(), "kw.analysis.toosmall") + ":"), g);
         g.gridx++;
         g.anchor = GridBagConstraints.WEST;
         back.add(new ColorLabel(Color.BLACK), g);
         panel.add(back);
         
         panel.setBorder(BorderFactory.createTitledBorder(Message.Arg(AbstractApplication.GetLanguage(), "kw.analysis.legend")));

         legendPanel = panel;
         return legendPanel;
      }

      /**
       * Re-applies the current filters and sort on every tab of both sides without reloading any
       * data.
       */
      public void refreshFilters()
      {
         leftTabs.FilterWords();
         rightTabs.FilterWords();
      }

      @Override
      public String getHelpKey()
      {
         return null;
      }

      @Override
      public String getPanelId()
      {
         return null;
      }

      @Override
      public AbstractResultSet getResultSet()
      {
         return null;
      }

      /**
       * One-shot: the next showUrls loads the right side from this file and then clears it.
       */
      public void setExportFile(
         File file)
      {
         exportFile = file;
      }

      /**
       * Runs only in the comparison view. Each tree selection is resolved to a site and a URL: a
       * site node stands for its first URL, and a URL node takes its parent node as the site. A
       * side with no selection keeps its previous site but passes a null URL.
       */
      @Override
      public void computeView()
      {
         if (viewCombo.getSelectedIndex() != 0)
            return;

         TreePath leftPath = leftTree.getSelectionTree()
            .getSelectionPath();
         TreePath rightPath = rightTree.getSelectionTree().getSelectionPath();

         WebsiteURL left = null;
         WebsiteURL right = null;

         if (leftPath != null)
         {
            InputTreeNode node = (InputTreeNode) leftPath
               .getLastPathComponent();
            if (node.GetContent() instanceof Website)
            {
               leftSite = (Website) node.GetContent();
               left = (WebsiteURL) leftSite.GetURLs().get(0);
            }
            else if (node.GetContent() instanceof WebsiteURL)
            {
               left = (WebsiteURL) node.GetContent();
               leftSite = (Website) ((InputTreeNode) leftPath
                  .getParentPath().getLastPathComponent()).GetContent();
            }
         }

         if (rightPath != null)
         {
            InputTreeNode node = (InputTreeNode) rightPath
               .getLastPathComponent();
            if (node.GetContent() instanceof Website)
            {
               rightSite = (Website) node.GetContent();
               right = (WebsiteURL) rightSite.GetURLs().get(
                  0);
            }
            else if (node.GetContent() instanceof WebsiteURL)
            {
               right = (WebsiteURL) node.GetContent();
               rightSite = (Website) ((InputTreeNode) rightPath
                  .getParentPath().getLastPathComponent()).GetContent();
            }
         }

         // In file mode the right data comes from the file, so the right tree's URL is dropped.
         if (exportFile != null)
            right = null;

         boolean emptyDisplay = (left == null && right == null);

         if (emptyDisplay)
            showEmpty();
         else
            showUrls(left, right, false);
      }

      /**
       * Loads and shows both sides. A side counts as changed when its URL object differs from the
       * one shown or forceReparse is set, and only then are its tabs refilled. When the stored id
       * list is new, its first id is used; otherwise the combo's current date, unless that is -1.
       * For example, picking another date nulls leftUrl, SetDates returns false for the same ids,
       * and the combo's new day is loaded.
       */
      private void showUrls(
         WebsiteURL left,
         WebsiteURL right,
         boolean forceReparse)
      {
         AnalysisDisplayStructure leftData = null;
         AnalysisDisplayStructure rightData = null;
         boolean hasEntries1 = true;
         boolean hasEntries2 = true;

         // Compared by reference, so a rebuilt tree that hands out new URL objects also counts as
         // a change.
         boolean hasChanged = (leftUrl != left || forceReparse);
         Integer importDay = null;

         leftUrl = left;

         if (leftUrl != null)
         {
            ArrayList analysisIds = KeywordAnalyzerReport.this.getProject().getUrlAnalysisIds(
               leftSite, leftUrl);

            // hasEntries1 false means this URL has no stored analysis, which fillDetails reports
            // with the no-update text.
            hasEntries1 = analysisIds != null && analysisIds.size() > 0;
            boolean usedAsModel = (hasEntries1 ? leftDates
               .SetDates(analysisIds) : false);

            if (!usedAsModel)
            {
               if (leftDates.GetDate() == -1)
                  leftDates.Clear(true);
               else
                  importDay = leftDates.GetDate();
            }
            else
            {
               if (hasEntries1)
                  importDay = (Integer) analysisIds.get(0);
               else
                  leftDates.Clear(true);
            }
         }
         else
            leftDates.Clear(true);

         // No analysis is loaded without both a URL and a day, and a null result empties that
         // side's tabs.
         leftData = (leftUrl != null && importDay != null ? KeywordAnalyzerReport.this.getProject().loadUrlAnalysis(
            leftUrl.GetId(), importDay.intValue(), leftSite.GetDomain() + "/"
                  + leftUrl.GetURL(), getMaxWordsInPhrase(), this) : null);

         if (leftData != null)
         {
            if (hasChanged)
               leftTabs.SetData(leftData);
         }
         else
            leftTabs.ClearData();

         // The right side repeats the same steps with its own combo and URL.
         hasChanged = (rightUrl != right || forceReparse);
         importDay = null;

         rightUrl = right;

         if (rightUrl != null)
         {
            ArrayList analysisIds = KeywordAnalyzerReport.this.getProject()
               .getUrlAnalysisIds(rightSite,
                  rightUrl);

            hasEntries2 = analysisIds != null && analysisIds.size() > 0;
            boolean usedAsModel = (hasEntries2 ? rightDates
               .SetDates(analysisIds) : false);

            if (!usedAsModel)
            {
               if (rightDates.GetDate() == -1)
                  rightDates.Clear(true);
               else
                  importDay = rightDates.GetDate();
            }
            else
            {
               if (hasEntries2)
                  importDay = (Integer) analysisIds.get(0);
               else
                  rightDates.Clear(true);
            }
         }
         else
            rightDates.Clear(true);

         // A local file replaces the right-side analysis; rightUrl is null here because
         // computeView drops it in file mode.
         if (exportFile != null)
         {
            rightData =
                  KeywordAnalyzerReport.this.getProject().loadLocalFileAnalysis(exportFile,
                     getMaxWordsInPhrase(), this);
         }
         else
         {
            rightData =
                  (rightUrl != null && importDay != null ? KeywordAnalyzerReport.this.getProject().loadUrlAnalysis(
                     rightUrl.GetId(), importDay.intValue(), rightSite
                           .GetDomain()
                           + "/" + rightUrl.GetURL(),
                     getMaxWordsInPhrase(), this) : null);
         }

         if (rightData != null)
         {
            if (hasChanged)
               rightTabs.SetData(rightData);
         }
         else
            rightTabs.ClearData();

         // Statuses are computed only after both sides hold their data, so each phrase is marked
         // against the current pair.
         leftTabs.ComputeStatuses(rightTabs);
         showResult(leftData, rightData, hasEntries1, hasEntries2, exportFile != null);
         // Clearing the file here makes the next refresh use the right tree again.
         exportFile = null;
      }

      /**
       * Shows the no-selection texts in both viewports and empties the tabs and both date combos.
       */
      public void showEmpty()
      {
         showResult(null, null, true, true, exportFile != null);
         leftTabs.ClearData();
         rightTabs.ClearData();
         leftDates.Clear(true);
         rightDates.Clear(true);
      }

      /**
       * Lazy reset: the items stay, but GetDate reports -1, and the null URL forces a reload on
       * the next showUrls.
       */
      public void resetLeftDate()
      {
         leftUrl = null;
         leftDates.Clear(false);
      }

      public void resetRightDate()
      {
         rightUrl = null;
         rightDates.Clear(false);
      }

      /**
       * Variants of the two resets above that let the caller choose an immediate or a deferred
       * clear.
       */
      public void resetLeftDates(
         boolean immediateClear)
      {
         leftUrl = null;
         leftDates.Clear(immediateClear);
      }

      public void resetRightDates(
         boolean immediateClear)
      {
         rightUrl = null;
         rightDates.Clear(immediateClear);
      }

      @Override
      public int getNoValue()
      {
         return -1;
      }

      public JulianDay getFromDate()
      {
         return null;
      }

      public JulianDay getToDate()
      {
         return null;
      }

      @Override
      public int getSortOrder()
      {
         return 1;
      }

      @Override
      public void onRefresh()
      {}

      public void refreshView()
      {
         KeywordAnalyzerReport.this.refreshPanel(this);
      }

      /**
       * Only the right tree is registered on this panel, but it forwards events that came from the
       * left tree, so the event source decides which date combo is cleared before the comparison
       * recomputes.
       */
      public void onInputChanged(
         InputChangedEvent event)
      {
         if (event.getSource().equals(
            leftTree))
            leftDates.Clear(false);
         else
            rightDates.Clear(false);

         KeywordAnalyzerReport.this.refreshPanel(this);
      }

      /**
       * Runs fillDetails on the event thread, under a wait cursor that is restored afterwards.
       */
      public void showResult(
         AnalysisDisplayStructure b1,
         AnalysisDisplayStructure b2,
         boolean hasEntries1,
         boolean hasEntries2,
         boolean exportMode)
      {
         if (EventQueue.isDispatchThread())
         {
            AbstractUserInterface.GetFrame().setCursor(
               Cursor.getPredefinedCursor(
                  Cursor.WAIT_CURSOR));
            fillDetails(b1, b2, hasEntries1, hasEntries2, exportMode);
            AbstractUserInterface.GetFrame().setCursor(
               Cursor.getPredefinedCursor(
                  Cursor.DEFAULT_CURSOR));
         }
         else
         {
            SwingUtilities.invokeLater(new Runnable()
            {
               public void run()
               {
                  AbstractUserInterface.GetFrame().setCursor(
                     Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                  fillDetails(b1, b2, hasEntries1, hasEntries2, exportMode);
                  AbstractUserInterface.GetFrame().setCursor(
                     Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
               }
            });
         }
      }

      /**
       * Swaps each viewport to its detail panel only when that side has entries and data, and sets
       * the no-selection text for the empty case. The crawl flag, true for a file or for the same
       * URL on both sides, highlights the rows that can differ between versions; the URL and
       * parent-domain rows are never highlighted. Each row gets both sides' text, null for a
       * missing side, plus message labels and colours from NotFoundMessages.
       */
      public void fillDetails(
         AnalysisDisplayStructure b1,
         AnalysisDisplayStructure b2,
         boolean hasEntries1,
         boolean hasEntries2,
         boolean exportMode)
      {
         boolean crawl =
               (exportMode || (b1 != null && b2 != null && b1.getUrl()
                     .equals(b2.getUrl())));

         setLeftNoSelectionText(hasEntries1);
         setRightNoSelectionText(hasEntries2);

         if (hasEntries1 && b1 != null)
         {
            if (leftShowingEmpty)
            {
               leftScroll.setViewportView(leftDetailPanel);
               leftScroll.revalidate();
            }
            leftShowingEmpty = false;
         }
         else
         {
            if (!leftShowingEmpty)
            {
               leftScroll.setViewportView(leftEmptyPanel);
               leftScroll.revalidate();
            }
            leftShowingEmpty = true;
         }

         if (hasEntries2 && b2 != null)
         {
            if (rightShowingEmpty)
            {
               rightScroll.setViewportView(rightDetailPanel);
               rightScroll.revalidate();
            }
            rightShowingEmpty = false;
         }
         else
         {
            if (!rightShowingEmpty)
            {
               rightScroll.setViewportView(rightEmptyPanel);
               rightScroll.revalidate();
            }
            rightShowingEmpty = true;
         }

         // With no data on either side the empty panels already show the message, so the rows keep
         // their previous values.
         if (b1 == null && b2 == null)
            return;

         urlRow.setHighlighted(false);
         String str1 = (b1 == null ? null : b1.getUrl());
         String str2 = (b2 == null ? null : b2.getUrl());
         urlRow.setValues(str1, str2);

         parentDomainRow.setHighlighted(false);
         str1 = (b1 == null ? null : WebUtils.GetDomain(b1.getUrl()));

         // A local file has no parent domain of its own, so the right side shows the not-available
         // text.
         if (exportMode)
            str2 = Message.Arg(AbstractApplication.GetLanguage(), "n.a");
         else
            str2 =
                  (b2 == null ? null : WebUtils.GetDomain(b2
                     .getUrl()));

         parentDomainRow.setValues(str1, str2);

         ipRow.setHighlighted(crawl);
         str1 = (b1 == null ? null : b1.getIp());
         str2 = (b2 == null ? null : b2.getIp());
         ipRow.setValues(str1, str2);

         pageSizeRow.setHighlighted(crawl);
         // Integer division: 1536 bytes give 1 KB and 900 bytes give 0 KB.
         str1 = (b1 == null ? null : (b1.getPageSize() / 1024) + " KB");
         str2 = (b2 == null ? null : (b2.getPageSize() / 1024) + " KB");
         pageSizeRow.setValues(str1, str2);

         Color c1 = null;
         Color c2 = null;
         String[] multiStr1 = null;
         String[] multiStr2 = null;

         if (b1 != null)
         {
            multiStr1 = NotFoundMessages.getDefaultStrings(b1.getPageSize());
            c1 = NotFoundMessages.getDefaultColor(b1.getPageSize());
         }

         if (b2 != null)
         {
            multiStr2 = NotFoundMessages.getDefaultStrings(b2.getPageSize());
            c2 = NotFoundMessages.getDefaultColor(b2.getPageSize());
         }

         pageSizeRow.setLabelTexts(multiStr1, c1, multiStr2, c2);

         titleRow.setHighlighted(crawl);
         str1 = (b1 == null ? null : b1.getTitle() + "");
         str2 = (b2 == null ? null : b2.getTitle() + "");
         titleRow.setValues(str1, str2);

         c1 = null;
         c2 = null;
         multiStr1 = null;
         multiStr2 = null;

         if (b1 != null)
         {
            multiStr1 = NotFoundMessages.getTitleMessages(b1.getTitle());
            c1 = Color.RED;
         }

         if (b2 != null)
         {
            multiStr2 = NotFoundMessages.getTitleMessages(b2.getTitle());
            c2 = Color.RED;
         }
         titleRow.setLabelTexts(multiStr1, c1, multiStr2, c2);

         keywordsRow.setHighlighted(crawl);
         str1 = (b1 == null ? null : b1.getMetaKeywords() + "");
         str2 = (b2 == null ? null : b2.getMetaKeywords() + "");
         keywordsRow.setValues(str1, str2);

         c1 = null;
         c2 = null;
         multiStr1 = null;
         multiStr2 = null;
         if (b1 != null)
         {
            multiStr1 = NotFoundMessages.getKeywordsMessages(b1.getMetaKeywords());
            c1 = Color.RED;
         }

         if (b2 != null)
         {
            multiStr2 = NotFoundMessages.getKeywordsMessages(b2.getMetaKeywords());
            c2 = Color.RED;
         }
         keywordsRow.setLabelTexts(multiStr1, c1, multiStr2, c2);

         authorRow.setHighlighted(crawl);
         str1 = (b1 == null ? null : b1.getMetaAuthor() + "");
         str2 = (b2 == null ? null : b2.getMetaAuthor() + "");
         authorRow.setValues(str1, str2);

         c1 = null;
         c2 = null;
         multiStr1 = null;
         multiStr2 = null;

         if (b1 != null)
         {
            multiStr1 = NotFoundMessages.getAuthorMessages(b1.getMetaAuthor());
            c1 = Color.RED;
         }

         if (b2 != null)
         {
            multiStr2 = NotFoundMessages.getAuthorMessages(b2.getMetaAuthor());
            c2 = Color.RED;
         }
         authorRow.setLabelTexts(multiStr1, c1, multiStr2, c2);

         descriptionRow.setHighlighted(crawl);
         str1 = (b1 == null ? null : b1.getMetaDescription() + "");
         str2 = (b2 == null ? null : b2.getMetaDescription() + "");
         descriptionRow.setValues(str1, str2);

         robotsRow.setHighlighted(crawl);
         str1 = (b1 == null ? null : b1.getMetaRobots() + "");
         str2 = (b2 == null ? null : b2.getMetaRobots() + "");
         robotsRow.setValues(str1, str2);

         c1 = null;
         c2 = null;
         multiStr1 = null;
         multiStr2 = null;

         if (b1 != null)
         {
            multiStr1 = NotFoundMessages.getRobotsMessages(b1.getMetaRobots());
            c1 = Color.RED;
         }

         if (b2 != null)
         {
            multiStr2 = NotFoundMessages.getRobotsMessages(b2.getMetaRobots());
            c2 = Color.RED;
         }
         robotsRow.setLabelTexts(multiStr1, c1, multiStr2, c2);

         countRow.setHighlighted(crawl);
         str1 = (b1 == null ? null : b1.getWordCount() + "");
         str2 = (b2 == null ? null : b2.getWordCount() + "");
         countRow.setValues(str1, str2);

         nofollowRow.setHighlighted(crawl);
         str1 =
               (b1 == null ? null : Message.Arg(AbstractApplication.GetLanguage(),
                  (b1.isNofollow() ? "yes" : "no")));
         str2 =
               (b2 == null ? null : Message.Arg(AbstractApplication.GetLanguage(),
                  (b2.isNofollow() ? "yes" : "no")));
         nofollowRow.setValues(str1, str2);

         pageRankRow.setHighlighted(crawl);
         // Negative ranks mean no value and show the not-available text.
         str1 =
               (b1 == null ? null : (b1.getPageRank() >= 0 ? b1
                  .getPageRank()
                  + "" : Message.Arg(AbstractApplication.GetLanguage(),
                  "n.a")));
         str2 =
               (b2 == null ? null : (b2.getPageRank() >= 0 ? b2
                  .getPageRank()
                  + "" : Message.Arg(AbstractApplication.GetLanguage(),
                  "n.a")));
         pageRankRow.setValues(str1, str2);

         alexaRankRow.setHighlighted(crawl);
         str1 =
               (b1 == null ? null : (b1.getAlexaRank() >= 0 ? b1
                  .getAlexaRank()
                  + "" : Message.Arg(AbstractApplication.GetLanguage(),
                  "n.a")));
         str2 =
               (b2 == null ? null : (b2.getAlexaRank() >= 0 ? b2
                  .getAlexaRank()
                  + "" : Message.Arg(AbstractApplication.GetLanguage(),
                  "n.a")));
         alexaRankRow.setValues(str1, str2);

         leftDetailPanel.revalidate();
         rightDetailPanel.revalidate();
      }

      /**
       * Toggles the suggestion labels under every comparison row.
       */
      public void applyShowSuggestions(
         boolean show)
      {
         urlRow.setLabelsVisible(show);
         parentDomainRow.setLabelsVisible(show);
         ipRow.setLabelsVisible(show);
         pageSizeRow.setLabelsVisible(show);
         titleRow.setLabelsVisible(show);
         keywordsRow.setLabelsVisible(show);
         authorRow.setLabelsVisible(show);
         descriptionRow.setLabelsVisible(show);
         robotsRow.setLabelsVisible(show);
         countRow.setLabelsVisible(show);
         nofollowRow.setLabelsVisible(show);
         pageRankRow.setLabelsVisible(show);
         alexaRankRow.setLabelsVisible(show);
      }

      /**
       * True shows the selection prompt; false means the URL has no stored analysis and shows the
       * no-update text.
       */
      public void setLeftNoSelectionText(
         boolean select)
      {
         if (select)
            leftNoSelectionLabel
               .setText("<html>"
                  + Message.Arg(AbstractApplication.GetLanguage(), "kw.analysis.noselection1") + "</html>");
         else
            leftNoSelectionLabel.setText("<html>"
               + Message.Arg(AbstractApplication.GetLanguage(), "kw.analysis.noupdate")
               + "</html>");
      }

      public void setRightNoSelectionText(
         boolean select)
      {
         if (select)
            rightNoSelectionLabel
               .setText("<html>"
                  + Message.Arg(AbstractApplication.GetLanguage(), "kw.analysis.noselection2") + "</html>");
         else
            rightNoSelectionLabel.setText("<html>"
               + Message.Arg(AbstractApplication.GetLanguage(), "kw.analysis.noupdate")
               + "</html>");
      }

      /**
       * Creates both viewports' content. The general-info rows go into titled panels with bold
       * titles one point larger; the page size, title and meta rows follow directly in the detail
       * panels, and a white filler closes each column.
       */
      public void createDetailPanels()
      {
         leftEmptyPanel = new JPanel(new BorderLayout());
         rightEmptyPanel = new JPanel(new BorderLayout());
         leftEmptyPanel.setBackground(Color.WHITE);
         rightEmptyPanel.setBackground(Color.WHITE);

         leftNoSelectionLabel = new AnalysisPanel.ExtendedLabel(Message.Arg(
            AbstractApplication.GetLanguage(), "kw.analysis.noselection1"));
         leftEmptyPanel.add(leftNoSelectionLabel, BorderLayout.NORTH);

         rightNoSelectionLabel = new AnalysisPanel.ExtendedLabel(Message.Arg(
            AbstractApplication.GetLanguage(), "kw.analysis.noselection2"));
         rightEmptyPanel.add(rightNoSelectionLabel, BorderLayout.NORTH);

         leftDetailPanel = new VerticalScrollablePanel(new GridBagLayout());
         leftDetailPanel.setBackground(Color.WHITE);

         rightDetailPanel = new VerticalScrollablePanel(new GridBagLayout());
         rightDetailPanel.setBackground(Color.WHITE);

         JPanel panel1 = new JPanel(new GridBagLayout());
         JPanel panel2 = new JPanel(new GridBagLayout());
         panel1.setBackground(Color.WHITE);
         panel2.setBackground(Color.WHITE);
         GridBagConstraints g1 = new GridBagConstraints();
         g1.gridx = 0;
         g1.gridy = 0;
         g1.anchor = GridBagConstraints.WEST;
         g1.weightx = 1;
         g1.weighty = 1;
         g1.fill = GridBagConstraints.HORIZONTAL;
         g1.insets = new Insets(0, 3, 3, 3);

         GridBagConstraints g2 = new GridBagConstraints();
         g2.gridx = 0;
         g2.gridy = 0;
         g2.anchor = GridBagConstraints.WEST;
         g2.weightx = 1;
         g2.weighty = 1;
         g2.fill = GridBagConstraints.HORIZONTAL;
         g2.insets = new Insets(0, 3, 3, 3);

         urlRow = new AnalysisPanel.ValueComparisonPanel("kw.analysis.url", true, panel1, panel2);
         panel1.add(urlRow.getFirstPanel(), g1);
         panel2.add(urlRow.getSecondPanel(), g1);
         g1.gridy++;
         parentDomainRow = new AnalysisPanel.ValueComparisonPanel("kw.analysis.parentdomain", true, panel1, panel2);
         panel1.add(parentDomainRow.getFirstPanel(), g1);
         panel2.add(parentDomainRow.getSecondPanel(), g1);
         g1.gridy++;
         ipRow = new AnalysisPanel.ValueComparisonPanel("kw.analysis.ip", true, panel1, panel2);
         panel1.add(ipRow.getFirstPanel(), g1);
         panel2.add(ipRow.getSecondPanel(), g1);

         g1.gridy++;
         countRow = new AnalysisPanel.ValueComparisonPanel("kw.analysis.count", true, panel1, panel2);
         panel1.add(countRow.getFirstPanel(), g1);
         panel2.add(countRow.getSecondPanel(), g1);

         g1.gridy++;
         nofollowRow = new AnalysisPanel.ValueComparisonPanel("kw.analysis.nofollow", true, panel1, panel2);
         panel1.add(nofollowRow.getFirstPanel(), g1);
         panel2.add(nofollowRow.getSecondPanel(), g1);

         g1.gridy++;
         pageRankRow = new AnalysisPanel.ValueComparisonPanel("kw.analysis.pagerank", true, panel1, panel2);
         panel1.add(pageRankRow.getFirstPanel(), g1);
         panel2.add(pageRankRow.getSecondPanel(), g1);

         g1.gridy++;
         alexaRankRow = new AnalysisPanel.ValueComparisonPanel("kw.analysis.alexarank", true, panel1, panel2);
         panel1.add(alexaRankRow.getFirstPanel(), g1);
         panel2.add(alexaRankRow.getSecondPanel(), g1);

         g1.gridy++;

         TitledBorder border1 = BorderFactory.createTitledBorder(Message.Arg(AbstractApplication.GetLanguage(),"project.general.info"));
         Font font = border1.getTitleFont();
         border1.setTitleFont(new Font(font.getName(), Font.BOLD, font.getSize()+1));
         panel1.setBorder(border1);
         
         TitledBorder border2 = BorderFactory.createTitledBorder(Message.Arg(AbstractApplication.GetLanguage(),"project.general.info"));
         Font font1 = border2.getTitleFont();
         border2.setTitleFont(new Font(font1.getName(), Font.BOLD, font1.getSize()+1));
         panel2.setBorder(border2);

         leftDetailPanel.add(panel1, g2);
         rightDetailPanel.add(panel2, g2);
         g2.gridy++;

         pageSizeRow = new AnalysisPanel.ValueComparisonPanel("kw.analysis.pagesize", false, leftDetailPanel, rightDetailPanel);
         leftDetailPanel.add(pageSizeRow.getFirstPanel(), g2);
         rightDetailPanel.add(pageSizeRow.getSecondPanel(), g2);
         g2.gridy++;
         titleRow = new AnalysisPanel.ValueComparisonPanel("kw.analysis.title", false, leftDetailPanel, rightDetailPanel);
         leftDetailPanel.add(titleRow.getFirstPanel(), g2);
         rightDetailPanel.add(titleRow.getSecondPanel(), g2);
         g2.gridy++;
         keywordsRow = new AnalysisPanel.ValueComparisonPanel("kw.analysis.mkeywords", false, leftDetailPanel, rightDetailPanel);
         leftDetailPanel.add(keywordsRow.getFirstPanel(), g2);
         rightDetailPanel.add(keywordsRow.getSecondPanel(), g2);
         g2.gridy++;
         authorRow = new AnalysisPanel.ValueComparisonPanel("kw.analysis.mauthor", false, leftDetailPanel, rightDetailPanel);
         leftDetailPanel.add(authorRow.getFirstPanel(), g2);
         rightDetailPanel.add(authorRow.getSecondPanel(), g2);
         g2.gridy++;
         descriptionRow = new AnalysisPanel.ValueComparisonPanel("kw.analysis.mdesc", false, leftDetailPanel, rightDetailPanel);
         leftDetailPanel.add(descriptionRow.getFirstPanel(), g2);
         rightDetailPanel.add(descriptionRow.getSecondPanel(), g2);
         g2.gridy++;

         robotsRow = new AnalysisPanel.ValueComparisonPanel("kw.analysis.mrobots", false, leftDetailPanel, rightDetailPanel);
         leftDetailPanel.add(robotsRow.getFirstPanel(), g2);
         rightDetailPanel.add(robotsRow.getSecondPanel(), g2);
         g2.gridy++;
         g2.weighty = 1;
         g2.fill = GridBagConstraints.VERTICAL;
         JPanel dummyPanel = new JPanel();
         JPanel dummyPanel2 = new JPanel();
         dummyPanel.setBackground(Color.WHITE);
         dummyPanel2.setBackground(Color.WHITE);
         leftDetailPanel.add(dummyPanel, g2);
         rightDetailPanel.add(dummyPanel2, g2);
      }
   }

   /**
    * A non-editable, non-focusable five-column field whose text and background share one colour,
    * so it reads as a colour swatch in the legend.
    */
   private static class ColorLabel extends JTextField
   {
      public ColorLabel(
         Color color)
      {
         super(5);
         setEditable(false);
         setForeground(color);
         setFocusable(false);
         setBackground(color);
         setBorder(BorderFactory.createLineBorder(Color.BLACK));
      }
   }

   /**
    * Builds the same export action as the dropdown item, guarded by the project's proxy check.
    */
   public JMenuItem createExportMenuItem()
   {
      JMenuItem exportItem = new JMenuItem(Message.Arg(AbstractApplication.GetLanguage(),
         "kw.export"));
      exportItem.addActionListener(new ActionListener()
      {
         public void actionPerformed(
            ActionEvent e)
         {
            if (getProject().isProxyEnabled(true))
               new KeywordAnalysisExport();
         }
      });
      return exportItem;
   }

   /**
    * Export dialog that builds, shows and handles itself in its constructor. Each box is restored
    * from and saved to project settings under "sel" plus its translated label, so the keys differ
    * per language and a missing key defaults to checked.
    */
   class KeywordAnalysisExport extends EscapeDialog
   {
      private JCheckBox mIncludeLeftSide = new JCheckBox(Message.Arg(
         AbstractApplication.GetLanguage(), "kw.export.left"), true);
      private JCheckBox mIncludeRightSide = new JCheckBox(Message.Arg(
         AbstractApplication.GetLanguage(), "kw.export.right"), true);
      private JCheckBox mIncludeGeneralInfo;
      private JCheckBox mIncludeBodyPhrases;
      private JCheckBox mIncludeTitlePhrases;
      private JCheckBox mIncludeLinksPhrases;
      private JCheckBox mIncludeImgAltPhrases;
      private JCheckBox mIncludeMetaKWPhrases;
      private JCheckBox mIncludeMetaDescPhrases;
      private JCheckBox mIncludeHeadingPhrases;
      private JButton mOk;
      private JButton mCancel;

      public KeywordAnalysisExport()
      {
         super(AbstractUserInterface.GetFrame(), Message.Arg(
            AbstractApplication.GetLanguage(), "kw.export"), true);

         mIncludeGeneralInfo = new JCheckBox(Message.Arg(AbstractApplication.GetLanguage(),
            "kw.export.geninfo"), true);
         mIncludeBodyPhrases = new JCheckBox(Message.Arg(AbstractApplication
            .GetLanguage(), "kw.export.body"), true);
         mIncludeTitlePhrases = new JCheckBox(Message.Arg(AbstractApplication.GetLanguage(),
            "kw.export.title"), true);
         mIncludeLinksPhrases = new JCheckBox(Message.Arg(AbstractApplication.GetLanguage(),
            "kw.export.links"), true);
         mIncludeImgAltPhrases = new JCheckBox(Message.Arg(AbstractApplication.GetLanguage(),
            "kw.export.alt"), true);
         mIncludeMetaKWPhrases = new JCheckBox(Message.Arg(AbstractApplication.GetLanguage(),
            "kw.export.metakw"), true);
         mIncludeMetaDescPhrases = new JCheckBox(Message.Arg(AbstractApplication.GetLanguage(),
            "kw.export.metadesc"), true);
         mIncludeHeadingPhrases = new JCheckBox(Message.Arg(AbstractApplication.GetLanguage(),
            "include.headings"), true);

         // Must run after every box exists, since it reads each box's label to form its key.
         Load();

         mOk = new JButton(AbstractUserInterface.kOk);
         mCancel = new JButton(AbstractUserInterface.kCancel);
         mOk.addActionListener(new ActionListener()
         {
            public void actionPerformed(
               ActionEvent e)
            {
               // The choices are saved before exporting, so they persist even if the export fails.
               setVisible(false);
               Save();
               Export();
            }
         });
         mCancel.addActionListener(new ActionListener()
         {
            public void actionPerformed(
               ActionEvent e)
            {
               setVisible(false);
            }
         });

         JPanel options = new JPanel(new GridBagLayout());
         GridBagConstraints g = new GridBagConstraints();
         g.gridx = 0;
         g.gridy = 0;
         g.anchor = GridBagConstraints.WEST;
         g.fill = GridBagConstraints.HORIZONTAL;
         g.weightx = 1;
         options.add(mIncludeLeftSide, g);
         g.gridy++;
         options.add(mIncludeRightSide, g);
         g.gridy++;
         options.add(mIncludeGeneralInfo, g);
         g.gridy++;
         options.add(mIncludeBodyPhrases, g);
         g.gridy++;
         options.add(mIncludeTitlePhrases, g);
         g.gridy++;
         options.add(mIncludeLinksPhrases, g);
         g.gridy++;
         options.add(mIncludeImgAltPhrases, g);
         g.gridy++;
         options.add(mIncludeMetaKWPhrases, g);
         g.gridy++;
         options.add(mIncludeMetaDescPhrases, g);
         g.gridy++;
         options.add(mIncludeHeadingPhrases, g);

         options.setBorder(BorderFactory.createTitledBorder(Message.Arg(
            AbstractApplication.GetLanguage(), "options.menu")));

         JPanel buttons = new JPanel(new FlowLayout());
         buttons.add(mOk);
         buttons.add(mCancel);

         JPanel cont = (JPanel) getContentPane();
         cont.setLayout(new BorderLayout());

         cont.add(options, BorderLayout.CENTER);
         cont.add(buttons, BorderLayout.SOUTH);
         cont.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

         pack();
         setSize(400, getHeight());
         setLocationRelativeTo(AbstractUserInterface.GetFrame());
         setVisible(true);
      }

      private void Load()
      {
         LoadSettings(mIncludeLeftSide);
         LoadSettings(mIncludeRightSide);
         LoadSettings(mIncludeGeneralInfo);
         LoadSettings(mIncludeBodyPhrases);
         LoadSettings(mIncludeTitlePhrases);
         LoadSettings(mIncludeLinksPhrases);
         LoadSettings(mIncludeImgAltPhrases);
         LoadSettings(mIncludeMetaKWPhrases);
         LoadSettings(mIncludeMetaDescPhrases);
         LoadSettings(mIncludeHeadingPhrases);
      }

      private void Save()
      {
         SaveSettings(mIncludeLeftSide);
         SaveSettings(mIncludeRightSide);
         SaveSettings(mIncludeGeneralInfo);
         SaveSettings(mIncludeBodyPhrases);
         SaveSettings(mIncludeTitlePhrases);
         SaveSettings(mIncludeLinksPhrases);
         SaveSettings(mIncludeImgAltPhrases);
         SaveSettings(mIncludeMetaKWPhrases);
         SaveSettings(mIncludeMetaDescPhrases);
         SaveSettings(mIncludeHeadingPhrases);

      }

      private void LoadSettings(
         JCheckBox box)
      {
         box.setSelected(KeywordAnalyzerReport.this.getProject().getSettings().getBoolean(
            "sel" + box.getText(), true));
      }

      private void SaveSettings(
         JCheckBox box)
      {
         KeywordAnalyzerReport.this.getProject().getSettings().putBoolean("sel" + box.getText(), box.isSelected());
      }

      private static final String kLastExportPath = "LastKW.Export.Path";

      /**
       * Asks for a CSV target and writes the selected sides. ".csv" is appended only when the name
       * has no dot, so "report" becomes "report.csv" while "report.txt" is kept. The left side
       * truncates the file and the right side appends, but when only the right side is chosen it
       * truncates instead.
       */
      private void Export()
      {
         String userDir = AbstractApplication.GetApplicationStorage()
            .readString(kLastExportPath, AbstractApplication.GetApplicationFolder());

         JFileChooser chooser = new JFileChooser(userDir);
         chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

         if (chooser.showSaveDialog(AbstractUserInterface.GetFrame()) !=
            JFileChooser.APPROVE_OPTION)
            return;

         File dstFile = chooser.getSelectedFile();

         if (dstFile == null)
            return;

         // The folder is remembered only after the user confirms overwriting.
         userDir = dstFile.getParent();

         if (!dstFile.getName().toLowerCase().endsWith(".csv")
            && dstFile.getName().indexOf(".") == -1)
            dstFile = new File(dstFile.getParent(), dstFile.getName() + ".csv");

         if (dstFile.exists()
            && !FileUtils.confirmOverwrite(AbstractUserInterface
               .GetFrame(), AbstractApplication.GetLanguage()))
            return;

         AbstractApplication.GetApplicationStorage().writeString(
            kLastExportPath, userDir);
         boolean append = false;

         if (mIncludeLeftSide.isSelected())
         {
            ExportSide(true, dstFile, append);
            append = true;
         }

         if (mIncludeRightSide.isSelected())
         {
            ExportSide(false, dstFile, append);
         }
      }

      /**
       * Writes one side as label, delimiter and value lines, then the chosen phrase tables. Values
       * come from the comparison rows and tables as currently shown, so the export follows the
       * visible URLs, dates, filters and sort. Any exception is reported in a warning dialog, and
       * both streams are closed in the finally block.
       */
      private void ExportSide(
         boolean leftSide,
         File dstFile,
         boolean append)
      {
         FileOutputStream out = null;
         PrintWriter writer = null;
         String delimiter = KeywordAnalyzerReport.this.getProject().getCsvDelimiter();

         try
         {
            out = new FileOutputStream(dstFile, append);
            writer = new PrintWriter(out);

            writer
               .print(Message.Arg(AbstractApplication.GetLanguage(), "kw.analysis.url"));
            writer.print(delimiter);
            writer.print(diffPanel.urlRow.getValue(leftSide));
            writer.println();

            if (mIncludeGeneralInfo.isSelected())
            {
               writer.print(Message.Arg(AbstractApplication.GetLanguage(),
                  "kw.analysis.parentdomain"));
               writer.print(delimiter);
               writer.print(diffPanel.parentDomainRow
                  .getValue(leftSide));
               writer.println();

               writer
                  .print(Message.Arg(AbstractApplication.GetLanguage(),
                     "kw.analysis.ip"));
               writer.print(delimiter);
               writer.print(diffPanel.ipRow.getValue(leftSide));
               writer.println();
               writer.print(Message.Arg(AbstractApplication.GetLanguage(),
                  "kw.analysis.count"));
               writer.print(delimiter);
               writer.print(diffPanel.countRow.getValue(leftSide));
               writer.println();
               writer.print(Message.Arg(AbstractApplication.GetLanguage(),
                  "kw.analysis.nofollow"));
               writer.print(delimiter);
               writer.print(diffPanel.nofollowRow
                  .getValue(leftSide));
               writer.println();
               writer.print(Message.Arg(AbstractApplication.GetLanguage(),
                  "kw.analysis.pagerank"));
               writer.print(delimiter);
               writer
                  .print(diffPanel.pageRankRow.getValue(leftSide));
               writer.println();
               writer.print(Message.Arg(AbstractApplication.GetLanguage(),
                  "kw.analysis.alexarank"));
               writer.print(delimiter);
               writer.print(diffPanel.alexaRankRow
                  .getValue(leftSide));
               writer.println();
               writer.print(Message.Arg(AbstractApplication.GetLanguage(),
                  "kw.analysis.pagesize"));
               writer.print(delimiter);
               writer.print(diffPanel.pageSizeRow.getValue(leftSide));
               writer.println();
               writer.print(Message.Arg(AbstractApplication.GetLanguage(),
                  "kw.analysis.title"));
               writer.print(delimiter);
               writer.print(diffPanel.titleRow.getValue(leftSide));
               writer.println();
               writer.print(Message.Arg(AbstractApplication.GetLanguage(),
                  "kw.analysis.mkeywords"));
               writer.print(delimiter);
               writer.print(diffPanel.keywordsRow
                  .getValue(leftSide));
               writer.println();
               writer.print(Message.Arg(AbstractApplication.GetLanguage(),
                  "kw.analysis.mauthor"));
               writer.print(delimiter);
               writer.print(diffPanel.authorRow.getValue(leftSide));
               writer.println();
               writer.print(Message.Arg(AbstractApplication.GetLanguage(),
                  "kw.analysis.mdesc"));
               writer.print(delimiter);
               writer.print(diffPanel.descriptionRow
                  .getValue(leftSide));
               writer.println();
               writer.print(Message.Arg(AbstractApplication.GetLanguage(),
                  "kw.analysis.mrobots"));
               writer.print(delimiter);
               writer.print(diffPanel.robotsRow
                  .getValue(leftSide));
               writer.println();
            }

            // GetDisplayData returns each table's filtered, sorted rows, not the full analysis.
            ArrayList data;

            if (mIncludeBodyPhrases.isSelected())
            {
               data = (leftSide ? diffPanel.leftTabs : diffPanel.rightTabs)
                  .GetDisplayData(tabBodyIndex);
               WritePhrases(tabTitles[tabBodyIndex], data, writer,
                  delimiter);
            }

            if (mIncludeTitlePhrases.isSelected())
            {
               data = (leftSide ? diffPanel.leftTabs : diffPanel.rightTabs)
                  .GetDisplayData(tabTitleIndex);
               WritePhrases(tabTitles[tabTitleIndex], data, writer,
                  delimiter);
            }

            if (mIncludeLinksPhrases.isSelected())
            {
               data = (leftSide ? diffPanel.leftTabs : diffPanel.rightTabs)
                  .GetDisplayData(tabLinkIndex);
               WritePhrases(tabTitles[tabLinkIndex], data, writer,
                  delimiter);
            }

            if (mIncludeImgAltPhrases.isSelected())
            {
               data = (leftSide ? diffPanel.leftTabs : diffPanel.rightTabs)
                  .GetDisplayData(tabAltIndex);
               WritePhrases(tabTitles[tabAltIndex], data, writer,
                  delimiter);
            }

            if (mIncludeMetaKWPhrases.isSelected())
            {
               data = (leftSide ? diffPanel.leftTabs : diffPanel.rightTabs)
                  .GetDisplayData(tabMetaKeywordsIndex);
               WritePhrases(tabTitles[tabMetaKeywordsIndex], data, writer,
                  delimiter);
            }

            if (mIncludeMetaDescPhrases.isSelected())
            {
               data = (leftSide ? diffPanel.leftTabs : diffPanel.rightTabs)
                  .GetDisplayData(tabMetaDescIndex);
               WritePhrases(tabTitles[tabMetaDescIndex], data, writer,
                  delimiter);
            }

            if (mIncludeHeadingPhrases.isSelected())
            {
               data = (leftSide ? diffPanel.leftTabs : diffPanel.rightTabs)
                  .GetDisplayData(tabHeadingsIndex);
               WritePhrases(tabTitles[tabHeadingsIndex], data, writer,
                  delimiter);
            }
         }
         catch (Exception e)
         {
            JOptionPane.showMessageDialog(AbstractUserInterface.GetFrame(), e.toString(),
               Message.Arg(AbstractApplication.GetLanguage(), "warning"), JOptionPane.WARNING_MESSAGE);
         }
         finally
         {
            if (writer != null)
            {
               try
               {
                  writer.close();
               }
               catch (Exception e)
               {}
            }

            if (out != null)
            {
               try
               {
                  out.close();
               }
               catch (Exception e)
               {}
            }
         }
      }

      /**
       * Writes a section title, a header row and one line per phrase; a null or empty list writes
       * nothing, so the section is absent. Density is printed as a percentage, 0.0125 as 1.25,
       * while occurrences and prominence are written as stored.
       */
      private void WritePhrases(
         String title,
         ArrayList data,
         PrintWriter writer,
         String delimiter)
      {
         if (data == null || data.size() == 0)
            return;

         writer.println(title);
         writer.print(Message.Arg(AbstractApplication.GetLanguage(), "kw.analysis.phrase"));
         writer.print(delimiter);
         writer.print(Message.Arg(AbstractApplication.GetLanguage(), "kw.analysis.occ"));
         writer.print(delimiter);
         writer
            .print(Message.Arg(AbstractApplication.GetLanguage(), "kw.analysis.density"));
         writer.print(delimiter);
         writer
            .print(Message.Arg(AbstractApplication.GetLanguage(), "kw.analysis.proeminence"));
         writer.println();

         for (int i = 0; i < data.size(); i++)
         {
            AnalysisEntry entry = (AnalysisEntry) data.get(i);
            
            writer.print(entry.getPhrase());
            writer.print(delimiter);
            writer.print(entry.getOccurrences());
            writer.print(delimiter);
            writer.print(percentFormat.format(
               entry.getDensity() * 100));
            writer.print(delimiter);
            writer.print(entry.getProminence());
            writer.println();
         }
      }
   }

   /**
    * Edits the keyword list, one entry per line; OK stores the text and exact-match flag through
    * setKeywordList, which persists them, and then re-filters. The revert button only refills the
    * text area with the project's workspace text, and a blank workspace is refused with a warning.
    */
   class EditKeywords extends EscapeDialog
   {
      private JTextArea mKeywords = new JTextArea();
      private JButton mOk;

      private JButton mCancel;
      private JButton mRevertToProjectKeywords;
      private JCheckBox mExactMatch = new JCheckBox(
         Message.Arg(AbstractApplication.GetLanguage(), "exact.match"));

      private EditKeywords()
      {
         super(AbstractUserInterface.GetFrame(), Message.Arg(
            AbstractApplication.GetLanguage(), "edit.key.list"), true);

         mExactMatch.setSelected(exactMatch);
         mOk = new JButton(AbstractUserInterface.kOk);
         mCancel = new JButton(AbstractUserInterface.kCancel);
         mOk.addActionListener(new ActionListener()
         {
            public void actionPerformed(
               ActionEvent e)
            {
               setVisible(false);
               setKeywordList(mKeywords.getText(),
                  mExactMatch.isSelected());
               diffPanel.refreshFilters();
            }
         });
         mCancel.addActionListener(new ActionListener()
         {
            public void actionPerformed(
               ActionEvent e)
            {
               setVisible(false);
            }
         });

         mRevertToProjectKeywords = new JButton(Message.Arg(AbstractApplication.GetLanguage(), "kw.analysis.revert.to.project.keywords"));
         mRevertToProjectKeywords.addActionListener(new ActionListener()
         {
            public void actionPerformed(
               ActionEvent e)
            {
               String keywords = KeywordAnalyzerReport.this.getProject().getWorkspace();
               
               if (keywords.trim().length() == 0)
               {
                  JOptionPane.showMessageDialog(EditKeywords.this,
                     Message.Arg(AbstractApplication.GetLanguage(), "kw.analysis.revert.to.project.keywords.empty"),
                        Message.Arg(AbstractApplication.GetLanguage(), "warning"),
                        JOptionPane.WARNING_MESSAGE);
                  return;
               }
               
               mKeywords.setText(keywords);
            }
         });
         
         // Prefills with the cleaned list, so blank lines and surrounding spaces from the earlier
         // text do not come back.
         for (int i = 0; i < keywordList.size(); i++)
         {
            mKeywords.append((String)keywordList.get(i));
            mKeywords.append("\n");
         }

         JPanel cont = (JPanel) getContentPane();
         cont.setLayout(new BorderLayout(3, 3));
         cont.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
         cont.add(new JScrollPane(mKeywords), BorderLayout.CENTER);

         JPanel south = new JPanel(new BorderLayout());
         JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 3, 0));
         buttons.add(mOk);
         buttons.add(mCancel);

         JPanel buttons2 = new JPanel(new BorderLayout());
         buttons2.add(buttons, BorderLayout.EAST);
         buttons2.add(mRevertToProjectKeywords, BorderLayout.WEST);
         
         south.add(buttons2, BorderLayout.SOUTH);
         south.add(mExactMatch, BorderLayout.NORTH);
         cont.add(south, BorderLayout.SOUTH);

         setSize(500, 400);
         setLocationRelativeTo(AbstractUserInterface.GetFrame());
      }
   }

   /**
    * Mirrors a row selection from one phrase table to its counterpart by phrase text, ignoring
    * case, rather than by row index, since the two sides can hold different rows in different
    * orders.
    */
   private static class TableSelectionSync implements ListSelectionListener
   {
      private TableSelectionSync peer;
      /**
       * Starts true so the first selection already propagates; the peer turns it off only for the
       * duration of one sync.
       */
      private boolean syncing = true;

      private JTable sourceTable;
      private JTable targetTable;

      public TableSelectionSync(
         JTable sourceTable,
         JTable targetTable)
      {
         this.sourceTable = sourceTable;
         this.targetTable = targetTable;
      }

      public void setPeer(
         TableSelectionSync peer)
      {
         this.peer = peer;
      }

      private void pauseSync()
      {
         syncing = false;
      }

      private void resumeSync()
      {
         syncing = true;
      }

      /**
       * Finds the first target row with the same phrase, selects it and scrolls to it; when
       * nothing matches, the target selection is left as it was, and a cleared source selection is
       * ignored. Because the tables use single selection, adding the interval replaces any
       * previous selection.
       */
      private void syncSelection()
      {
         if (!syncing)
            return;

         int sourceIndex = sourceTable.getSelectedRow();

         if (sourceIndex < 0)
            return;

         // The peer listens on the target table; pausing it stops the selection change below from
         // syncing back into the source.
         peer.pauseSync();
         PhrasesTableModel model =
               (PhrasesTableModel) sourceTable.getModel();
         AnalysisEntry sourcePhrase = model.GetPhraseAt(sourceIndex);

         model = (PhrasesTableModel) targetTable.getModel();

         for (int i = 0; i < model.getRowCount(); i++)
         {
            AnalysisEntry temp = model.GetPhraseAt(i);

            if (temp.getPhrase().equalsIgnoreCase(
               sourcePhrase.getPhrase()))
            {
               Rectangle r = targetTable.getCellRect(i, 0, false);
               targetTable.getSelectionModel().addSelectionInterval(i, i);

               if (r != null)
                  targetTable.scrollRectToVisible(r);
               break;
            }
         }

         peer.resumeSync();
      }

      public void valueChanged(
         ListSelectionEvent e)
      {
         syncSelection();
      }
   }

   /**
    * Mirrors the selected tab index from one tabbed pane to the other; both panes have the same
    * tabs in the same order.
    */
   private static class TabSelectionSync implements ChangeListener
   {
      private TabSelectionSync peer;
      private boolean syncing = true;

      private JTabbedPane sourceTabs;
      private JTabbedPane targetTabs;

      public TabSelectionSync(
         JTabbedPane sourceTabs,
         JTabbedPane targetTabs)
      {
         this.sourceTabs = sourceTabs;
         this.targetTabs = targetTabs;
      }

      public void setPeer(
         TabSelectionSync peer)
      {
         this.peer = peer;
      }

      private void pauseSync()
      {
         syncing = false;
      }

      private void resumeSync()
      {
         syncing = true;
      }

      private void syncSelectedTab()
      {
         if (!syncing)
            return;

         int sourceIndex = sourceTabs.getSelectedIndex();

         if (sourceIndex < 0)
            return;

         peer.pauseSync();
         targetTabs.setSelectedIndex(sourceIndex);
         peer.resumeSync();
      }

      public void stateChanged(
         ChangeEvent e)
      {
         syncSelectedTab();
      }
   }

   /**
    * Sorts overview rows: column 0 by URL ignoring case, columns 1 to 4 by percentage with the
    * count as tie-break, larger first when ascending. For example, added 50 percent against 30
    * percent gives -20 and places the first row ahead. Descending flips the sign.
    */
   class OverviewComparator extends ColumnDescriptor
   {
      @Override
      protected int compare(
         Object o1,
         Object o2,
         int index,
         boolean ascOrder)
      {
         int result = 0;

         UrlStats u1 = (UrlStats) o1;
         UrlStats u2 = (UrlStats) o2;

         switch (index)
         {
         case 0:
            result = u1.getUrl().compareToIgnoreCase(u2.getUrl());
            break;
         case 1:
            result = u2.getAddedPercent() - u1.getAddedPercent();

            if (result == 0)
               result = u2.getAddedCount() - u1.getAddedCount();
            break;
         case 2:
            result = u2.getRemovedPercent() - u1.getRemovedPercent();

            if (result == 0)
               result = u2.getRemovedCount() - u1.getRemovedCount();
            break;
         case 3:
            result = u2.getChangedPercent() - u1.getChangedPercent();

            if (result == 0)
               result = u2.getChangedCount() - u1.getChangedCount();
            break;
         case 4:
            result = u2.getUnchangedPercent() - u1.getUnchangedPercent();

            if (result == 0)
               result = u2.getUnchangedCount() - u1.getUnchangedCount();
            break;
         }

         if (ascOrder)
            return result;

         return -result;
      }
   }

   class UrlStats
   {
      private String url;
      // stats are relative to the left tree site
      private int removedCount;
      private int addedCount;
      private int changedCount;
      private int unchangedCount;

      /**
       * Sum of all four counts and the base of every percentage.
       */
      private int total;

      public UrlStats(
         String url,
         int removed,
         int added,
         int changed,
         int unchanged)
      {
         this.url = url;
         removedCount = removed;
         addedCount = added;
         changedCount = changed;
         unchangedCount = unchanged;
         total = addedCount + changedCount + removedCount + unchangedCount;
      }

      public String getUrl()
      {
         return url;
      }

      public int getRemovedCount()
      {
         return removedCount;
      }

      public int getAddedCount()
      {
         return addedCount;
      }

      public int getChangedCount()
      {
         return changedCount;
      }

      public int getUnchangedCount()
      {
         return unchangedCount;
      }

      /**
       * Integer percentages truncate, so three counts of 1 each give 33 and the four columns need
       * not add up to 100; a zero total yields 0 instead of dividing by zero.
       */
      public int getRemovedPercent()
      {
         if (total == 0)
            return 0;

         return (removedCount * 100) / total;
      }

      public int getAddedPercent()
      {
         if (total == 0)
            return 0;

         return (addedCount * 100) / total;
      }

      public int getChangedPercent()
      {
         if (total == 0)
            return 0;

         return (changedCount * 100) / total;
      }

      public int getUnchangedPercent()
      {
         if (total == 0)
            return 0;

         return (unchangedCount * 100) / total;
      }
   }

   /**
    * Overview view: one row per URL of the sites selected in the two trees, summarising how the
    * phrases of the chosen tab changed between the first two stored analyses of that URL.
    */
   class OverviewOutputPanel extends ChartBase implements InputChangeListener
   {
      private JTable overviewTable;
      private JPanel mainPanel;
      private OverviewTableModel tableModel;
      private JComboBox modeCombo;
      private OverviewComparator sortComparator = new OverviewComparator();

      /**
       * Column order matches the cases of OverviewComparator and OverviewTableModel.getValueAt.
       */
      private final String[] columnKeys = {"kw.analysis.prj.url", "kw.analysis.added",
            "kw.analysis.removed", "kw.analysis.changed", "kw.analysis.notchanged"};

      private final Class[] columnClasses = {String.class, String.class, String.class,
            String.class, String.class};

      @Override
      public int getNoValue()
      {
         return -1;
      }

      public JulianDay getFromDate()
      {
         return null;
      }

      public JulianDay getToDate()
      {
         return null;
      }

      @Override
      public int getSortOrder()
      {
         return 1;
      }

      @Override
      public void onRefresh()
      {}

      public void refreshView()
      {
         KeywordAnalyzerReport.this.refreshPanel(this);
      }

      /**
       * Restoring the mode index goes through the combo's item listener, so a changed index
       * requests a recompute.
       */
      public void loadSettings()
      {
         overviewTable.getColumnModel().getColumn(0).setPreferredWidth(400);
         modeCombo.setSelectedIndex(KeywordAnalyzerReport.this.getProject().getSettings().getInt(lastOverviewModeKey, 0));
      }

      public void saveSettings()
      {
         KeywordAnalyzerReport.this.getProject().getSettings().putInt(lastOverviewModeKey,
            modeCombo.getSelectedIndex());
      }

      public void onInputChanged(
         InputChangedEvent event)
      {
         KeywordAnalyzerReport.this.refreshPanel(this);
      }

      public OverviewOutputPanel(
         ToolPanelBase toolPanel)
      {
         super(toolPanel);

         tableModel = new OverviewTableModel();
         overviewTable = new JTable(tableModel);
         overviewTable.getTableHeader().addMouseListener(
            new OverviewHeaderListener());
         overviewTable.setShowGrid(false);
         overviewTable.setIntercellSpacing(new Dimension(0, 1));
         overviewTable.getTableHeader().setDefaultRenderer(
            new GenericHeaderRenderer(sortComparator));
         overviewTable.setDefaultRenderer(String.class, new StringRenderer());
         // Column 0 starts wide because it shows the full domain and path.
         overviewTable.getColumnModel().getColumn(0).setPreferredWidth(400);

         modeCombo = new JCombo();
         modeCombo.setFocusable(false);

         for (int i = 0; i < tabTitles.length; i++)
            modeCombo.addItem(tabTitles[i]);

         // Every item event, the deselection of the old mode included, requests a recompute.
         modeCombo.addItemListener(new ItemListener()
         {
            public void itemStateChanged(
               ItemEvent e)
            {
               overviewPanel.refreshView();
            }
         });
      }

      @Override
      public String getHelpKey()
      {
         return null;
      }

      @Override
      public String getPanelId()
      {
         return "KeywordAnalyzerOverview";
      }

      @Override
      public AbstractResultSet getResultSet()
      {
         return null;
      }

      /**
       * Runs only in the overview view and loads analyses synchronously for each URL. A URL with
       * no analysis is skipped; one analysis counts all its phrases as unchanged; with two,
       * compareLists sets statuses, the first list gives removed, changed and unchanged counts,
       * and added entries of both lists give the added count. For example 2 removed, 1 changed, 7
       * unchanged and 3 added make 13 phrases: 15, 7, 53 and 23 percent.
       */
      @Override
      public void computeView()
      {
         if (viewCombo.getSelectedIndex() != 1)
            return;

         Website[] sites = collectWebsites();
         ArrayList tempData = new ArrayList();

         for (Website w : sites)
         {
            for (WebsiteURL url : (ArrayList<WebsiteURL>) w.GetURLs())
            {
               ArrayList ids = KeywordAnalyzerReport.this.getProject().getUrlAnalysisIds(w, url);
               Integer first = getFirstId(ids);
               Integer second = getSecondId(ids);

               // URLs never analysed get no row.
               if(first == null)
                  continue;
               
               if (second == null)
               {
                  AnalysisDisplayStructure firstData = KeywordAnalyzerReport.this.getProject().loadUrlAnalysis(
                        url.GetId(), first.intValue(), w.GetDomain() + "/"
                              + url.GetURL(), getMaxWordsInPhrase(), this);


                  ArrayList phrases = null;

                  switch (modeCombo.getSelectedIndex())
                  {
                  case tabBodyIndex: // body
                     phrases = firstData.getBodyPhrases();
                     break;
                  case tabTitleIndex: // title
                     phrases = firstData.getTitlePhrases();
                     break;
                  case tabLinkIndex: // links
                     phrases = firstData.getLinkPhrases();
                     break;
                  case tabAltIndex: // img alt
                     phrases = firstData.getAltPhrases();
                     break;
                  case tabMetaKeywordsIndex: // meta kw
                     phrases = firstData.getMetaKeywordPhrases();
                     break;
                  case tabMetaDescIndex: // meta desc
                     phrases = firstData.getMetaDescriptionPhrases();
                     break;
                  case tabHeadingsIndex: // headings
                     phrases = firstData.getHeadingPhrases();
                     break;
                  }

                  UrlStats stats = new UrlStats(w.GetDomain() + "/"
                        + url.GetURL(), 0, 0, 0, phrases.size());

                  tempData.add(stats);
               }
               else
               {
                  AnalysisDisplayStructure firstData = KeywordAnalyzerReport.this.getProject().loadUrlAnalysis(
                     url.GetId(), first.intValue(), w.GetDomain() + "/"
                           + url.GetURL(), getMaxWordsInPhrase(), this);
                  AnalysisDisplayStructure secondData = KeywordAnalyzerReport.this.getProject().loadUrlAnalysis(
                     url.GetId(), second.intValue(), w.GetDomain() + "/"
                           + url.GetURL(), getMaxWordsInPhrase(), this);

                  ArrayList firstPhrases = null;
                  ArrayList secondPhrases = null;

                  switch (modeCombo.getSelectedIndex())
                  {
                  case tabBodyIndex: // body
                     firstPhrases = firstData.getBodyPhrases();
                     secondPhrases = secondData.getBodyPhrases();
                     break;
                  case tabTitleIndex: // title
                     firstPhrases = firstData.getTitlePhrases();
                     secondPhrases = secondData.getTitlePhrases();
                     break;
                  case tabLinkIndex: // links
                     firstPhrases = firstData.getLinkPhrases();
                     secondPhrases = secondData.getLinkPhrases();
                     break;
                  case tabAltIndex: // img alt
                     firstPhrases = firstData.getAltPhrases();
                     secondPhrases = secondData.getAltPhrases();
                     break;
                  case tabMetaKeywordsIndex: // meta kw
                     firstPhrases = firstData.getMetaKeywordPhrases();
                     secondPhrases = secondData.getMetaKeywordPhrases();
                     break;
                  case tabMetaDescIndex: // meta desc
                     firstPhrases = firstData.getMetaDescriptionPhrases();
                     secondPhrases = secondData.getMetaDescriptionPhrases();
                     break;
                  case tabHeadingsIndex: // headings
                     firstPhrases = firstData.getHeadingPhrases();
                     secondPhrases = secondData.getHeadingPhrases();
                     break;
                  }

                  // The third argument is true because both lists are versions of the same URL.
                  KeywordAnalyzerPatterns.compareLists(firstPhrases, secondPhrases, true, isUseOccurences(), isUseDensity(), isUseProeminence());
                  int removed = 0;
                  int added = 0;
                  int changed = 0;
                  int same = 0;

                  for (int i = 0; i < firstPhrases.size(); i++)
                  {
                     AnalysisEntry p = (AnalysisEntry) firstPhrases.get(i);

                     // Status codes match CellRenderer: 1 changed, 2 added, 3 removed, anything
                     // else unchanged.
                     if (p.getStatus() == 2)
                        added++;
                     else if (p.getStatus() == 3)
                        removed++;
                     else if (p.getStatus() == 1)
                        changed++;
                     else
                        same++;
                  }

                  // Only entries marked added are counted from the second list.
                  for (int i = 0; i < secondPhrases.size(); i++)
                  {
                     AnalysisEntry p = (AnalysisEntry) secondPhrases.get(i);

                     if (p.getStatus() == 2)
                        added++;
                  }

                  UrlStats stats = new UrlStats(w.GetDomain() + "/"
                     + url.GetURL(), removed, added, changed, same);
                  tempData.add(stats);
               }
            }
         }

         // Rows are shown in load order; they are sorted only when a header is clicked.
         tableModel.SetData(tempData);
         tableModel.fireTableDataChanged();
      }

      /**
       * First stored analysis id, or null when there is none.
       */
      private Integer getFirstId(
         ArrayList ids)
      {
         if (ids == null || ids.size() == 0)
            return null;

         return (Integer) ids.get(0);
      }

      /**
       * Second stored analysis id, or null when fewer than two exist.
       */
      private Integer getSecondId(
         ArrayList ids)
      {
         if (ids == null || ids.size() < 2)
            return null;

         return (Integer) ids.get(1);
      }

      /**
       * Built once, with the comparator set to column 0 ascending; the mode combo sits above the
       * table.
       */
      public JPanel getPanel()
      {
         if (mainPanel != null)
            return mainPanel;

         mainPanel = new JPanel(new BorderLayout());
         sortComparator.setSortColumn(0);
         sortComparator.setAscending(true);

         AbstractUserInterface.SetupTable(overviewTable);
         mainPanel.add(new CustomScrollPane(overviewTable), BorderLayout.CENTER);

         JPanel topPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
         topPanel.setBorder(BorderFactory
            .createEmptyBorder(0, 3, 3, 0));
         topPanel.add(new JLabel(AbstractUserInterface.Translate("display")
            + ":"));
         topPanel.add(Box.createHorizontalStrut(3));
         topPanel.add(modeCombo);
         mainPanel.add(topPanel, BorderLayout.NORTH);
         return mainPanel;
      }

      /**
       * A header click sets the sort column on the shared comparator, which the header renderer
       * also reads, and then resorts the rows.
       */
      class OverviewHeaderListener extends MouseAdapter
      {
         @Override
         public void mouseClicked(
            MouseEvent e)
         {
            JTable table = ((JTableHeader) e.getSource()).getTable();
            int index = table.columnAtPoint(e.getPoint());
            sortComparator.setSortColumn(index);
            tableModel.Resort();
         }
      }

      /**
       * Shades alternate unselected rows, left-aligns the URL column and centres the others.
       */
      class StringRenderer extends DefaultTableCellRenderer
      {
         @Override
         public Component getTableCellRendererComponent(
            JTable table,
            Object value,
            boolean isSelected,
            boolean hasFocus,
            int row,
            int column)
         {
            Component q =
                  super.getTableCellRendererComponent(table, value,
                     isSelected, hasFocus, row, column);

            if (!isSelected)
               setBackground((row % 2 == 0 ? table.getBackground() : ReportHtmlBuilder
                  .getAlternateRowColor()));

            if (column != 0)
               setHorizontalAlignment(SwingConstants.CENTER);
            else
               setHorizontalAlignment(SwingConstants.LEFT);

            return q;
         }
      }

      /**
       * Each cell shows a percentage with its count, for example "23% (3)"; column 0 is the URL.
       */
      class OverviewTableModel extends AbstractTableModel
      {
         private ArrayList mData = new ArrayList();

         @Override
         public Class getColumnClass(
            int index)
         {
            return columnClasses[index];
         }

         @Override
         public String getColumnName(
            int index)
         {
            return AbstractUserInterface.Translate(columnKeys[index]);
         }

         public int getColumnCount()
         {
            return columnKeys.length;
         }

         public int getRowCount()
         {
            return mData.size();
         }

         public Object getValueAt(
            int row,
            int col)
         {
            UrlStats stats = (UrlStats) mData.get(row);

            switch (col)
            {
            case 0:
               return stats.getUrl();
            case 1:
               return stats.getAddedPercent() + "% (" + stats.getAddedCount() + ")";
            case 2:
               return stats.getRemovedPercent() + "% (" + stats.getRemovedCount() + ")";
            case 3:
               return stats.getChangedPercent() + "% (" + stats.getChangedCount() + ")";
            case 4:
               return stats.getUnchangedPercent() + "% (" + stats.getUnchangedCount() + ")";
            }

            return null;
         }

         /**
          * Copies the rows into the model's own list; the caller must fire the change event.
          */
         public void SetData(
            ArrayList stats)
         {
            mData.clear();
            mData.addAll(stats);
         }

         /**
          * Sorts in place, refreshes the rows and repaints the header so its sort icon follows.
          */
         public void Resort()
         {
            Collections.sort(mData, sortComparator);
            fireTableDataChanged();
            overviewTable.getTableHeader().repaint();
         }
      }
   }

   /**
    * Table models are replaced on the event thread; off it, the swap is queued.
    */
   private static void setModelSafely(
      final JTable table,
      final TableModel model)
   {
      if (EventQueue.isDispatchThread())
         setModelKeepWidths(table, model);
      else
      {
         SwingUtilities.invokeLater(new Runnable()
         {
            public void run()
            {
               setModelKeepWidths(table, model);
            }
         });
      }
   }

   /**
    * JTable.setModel recreates the columns when automatic column creation is on, which discards
    * their widths, so the widths are captured first and restored after; column 0 is then pinned to
    * 16 pixels for the selection icon. Every model installed here has the same five columns, so
    * the saved widths line up.
    */
   private static void setModelKeepWidths(
      JTable table,
      TableModel model)
   {
      int[] widths = new int[table.getColumnModel().getColumnCount()];

      for (int i = 0; i < widths.length; i++)
         widths[i] = table.getColumnModel().getColumn(i).getWidth();

      table.setModel(model);
      TableModelEvent event = new TableModelEvent(model);
      table.tableChanged(event);

      for (int i = 0; i < widths.length; i++)
      {
         table.getColumnModel().getColumn(i).setWidth(widths[i]);
         table.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
      }
      
      table.getColumnModel().getColumn(0).setPreferredWidth(16);
      table.getColumnModel().getColumn(0).setWidth(16);
      table.getColumnModel().getColumn(0).setMinWidth(16);
      table.getColumnModel().getColumn(0).setMaxWidth(16);
   }

   /**
    * Header renderer for the phrase tables: shows the ascending or descending icon on the
    * comparator's current sort column only, copies the header's colours and font, and keeps the
    * header at least 20 pixels high.
    */
   static class HeaderRenderer extends DefaultTableCellRenderer
   {
      private ColumnDescriptor mComparator;

      public HeaderRenderer(
         ColumnDescriptor comparator)
      {
         mComparator = comparator;
         setHorizontalAlignment(SwingConstants.CENTER);
         setHorizontalTextPosition(SwingConstants.LEFT);
      }

      @Override
      public Component getTableCellRendererComponent(
         JTable table,
         Object value,
         boolean isSelected,
         boolean hasFocus,
         int row,
         int column)
      {
         if (table != null)
         {
            JTableHeader header = table.getTableHeader();

            if (header != null)
            {
               header.setMinimumSize(new Dimension(1, 20));
               setForeground(header.getForeground());
               setBackground(header.getBackground());
               Font font = header.getFont();

               if (column != mComparator.getSortColumn())
               {
                  setIcon(null);
               }
               else
                  setIcon((mComparator.isAscending() ? AbstractUserInterface.GetAscendingIcon()
                     : AbstractUserInterface.GetDescendingIcon()));

               setFont(font);
            }
         }

         setText((value == null) ? "" : value.toString());
         setBorder(UIManager.getBorder("TableHeader.cellBorder"));
         return this;
      }
   }

   /**
    * Orders phrases: column 1 alphabetically ignoring case, columns 2 to 4 largest first when
    * ascending, and any other column leaves the order unchanged. Density is compared by sign
    * because its values are fractions: casting 0.02 minus 0.01 to int would give 0 and treat them
    * as equal.
    */
   static class PhraseComparator extends ColumnDescriptor
   {
      @Override
      protected int compare(
         Object o1,
         Object o2,
         int index,
         boolean ascOrder)
      {
         AnalysisEntry p1 = (AnalysisEntry) o1;
         AnalysisEntry p2 = (AnalysisEntry) o2;
         int result = 0;

         switch (index)
         {
         case 1:
            result = p1.getPhrase().compareToIgnoreCase(
               p2.getPhrase());
            break;
         case 2:
            result = p2.getOccurrences() - p1.getOccurrences();
            break;
         case 3:
            double density = p2.getDensity() - p1.getDensity();
            result = (density == 0D ? 0 : (density > 0D ? 1 : -1));
            break;
         case 4:
            result = p2.getProminence() - p1.getProminence();
            break;
         }

         if (ascOrder)
            return result;

         return -result;
      }
   }

   /**
    * Clicking column 0, the icon column, does nothing; any other column becomes the sort column
    * and the table's displayed rows are re-sorted.
    */
   class HeaderSortListener extends MouseAdapter
   {
      private ColumnDescriptor comparator;
      private JTable table;

      public HeaderSortListener(
         ColumnDescriptor comparator,
         JTable table)
      {
         this.comparator = comparator;
         this.table = table;
      }

      @Override
      public void mouseClicked(
         MouseEvent e)
      {
         JTable headerTable = ((JTableHeader) e.getSource()).getTable();
         int column = headerTable.columnAtPoint(e.getPoint());

         if (column == 0)
            return;

         comparator.setSortColumn(column);
         headerTable.getTableHeader().repaint();
         PhrasesTableModel model = (PhrasesTableModel) table.getModel();
         model.Sort(comparator);
         model.fireTableDataChanged();
      }
   }

   /**
    * One side's phrase tabs, placed at the bottom edge. mData holds each tab's full phrase list,
    * while each table's model keeps its own list of the same entry objects plus the filtered,
    * sorted rows. mChanges holds each tab's next and previous buttons, which
    * ComputeStatusesAndEnable enables only when that tab has changes.
    */
   class AnalyzerTabs extends JTabbedPane
   {
      private PhraseComparator[] mComparator;

      private JTable[] mTable;

      private JPanel[] mChanges;

      private ArrayList[] mData = new ArrayList[tabTitles.length];

      public AnalyzerTabs()
      {
         super(JTabbedPane.BOTTOM);

         for (int i = 0; i < mData.length; i++)
            mData[i] = new ArrayList();

         mChanges = new JPanel[tabTitles.length];

         for (int i = 0; i < mChanges.length; i++)
            mChanges[i] = new JPanel(new FlowLayout(
               FlowLayout.RIGHT, 3, 0));

         mTable = new JTable[tabTitles.length];

         for (int i = 0; i < mTable.length; i++)
            mTable[i] = CreatePhrasesTable();

         mComparator = new PhraseComparator[tabTitles.length];

         for (int i = 0; i < mComparator.length; i++)
         {
            mComparator[i] = new PhraseComparator();
            mComparator[i].setSortColumn(1);
            mComparator[i].setSortColumn(3);
            mComparator[i].setAscending(true);
            mTable[i].getTableHeader().setDefaultRenderer(
               new HeaderRenderer(mComparator[i]));
            mTable[i].getTableHeader().addMouseListener(
               new HeaderSortListener(mComparator[i], mTable[i]));
         }

         for (int i = 0; i < tabTitles.length; i++)
            addTab(tabTitles[i], GetPanel(mTable[i], mChanges[i]));
      }

      /**
       * Returns the live filtered and sorted rows of the tab at index.
       */
      public ArrayList GetDisplayData(
         int index)
      {
         PhrasesTableModel model =
               (PhrasesTableModel) mTable[index].getModel();
         return model.GetDisplayData();
      }

      /**
       * Wraps a table in a panel whose top strip holds the next and previous change buttons.
       */
      private JPanel GetPanel(
         JTable table,
         JPanel back)
      {
         JButton next = new JButton();
         next.setFocusable(false);
         next.setContentAreaFilled(false);
         next.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
         next.setMargin(new Insets(2, 2, 2, 2));
         next.setIcon(QuickActionsPanel.kDownArrow);
         next.setRolloverEnabled(true);
         next.setRolloverIcon(QuickActionsPanel.kRolloverDownArrow);
         next.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
         next.setToolTipText(Message.Arg(AbstractApplication.GetLanguage(), "kw.change.next"));

         JButton prev = new JButton();
         prev.setFocusable(false);
         prev.setContentAreaFilled(false);
         prev.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
         prev.setMargin(new Insets(2, 2, 2, 2));
         prev.setIcon(QuickActionsPanel.kUpArrow);
         prev.setRolloverEnabled(true);
         prev.setRolloverIcon(QuickActionsPanel.kRolloverUpArrow);
         prev.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
         prev.setToolTipText(Message.Arg(AbstractApplication.GetLanguage(), "kw.change.prev"));

         SetNextPrevAction(next, table, 0);
         SetNextPrevAction(prev, table, 1);

         back.add(next);
         back.add(prev);

         JPanel panel = new JPanel(new BorderLayout());
         panel.add(back, BorderLayout.NORTH);
         panel.add(new CustomScrollPane(table), BorderLayout.CENTER);
         return panel;
      }

      // direction 0 moves to the next changed phrase, any other value to the previous one
      private void SetNextPrevAction(
         JButton button,
         final JTable table,
         final int direction)
      {
         button.addActionListener(new ActionListener()
         {
            public void actionPerformed(
               ActionEvent e)
            {
               if (direction == 0)
               {
                  PhrasesTableModel model =
                        (PhrasesTableModel) table.getModel();
                  // With no selection getSelectedRow is -1, so the search starts at row 0; it
                  // stops at the last row without wrapping.
                  int index = table.getSelectedRow() + 1;

                  for (int i = index; i < table.getRowCount(); i++)
                  {
                     AnalysisEntry temp = model.GetPhraseAt(i);

                     // Status 0 means unchanged; any other status is a change worth stopping at.
                     if (temp.getStatus() != 0)
                     {
                        table.clearSelection();
                        table.getSelectionModel()
                           .addSelectionInterval(i, i);

                        Rectangle r = table.getCellRect(i, 0, true);

                        if (r != null)
                           table.scrollRectToVisible(r);
                        break;
                     }
                  }
               }
               else
               {
                  PhrasesTableModel model =
                        (PhrasesTableModel) table.getModel();
                  // With no selection the start is -2 and nothing happens; the search stops at row
                  // 0 without wrapping.
                  int index = table.getSelectedRow() - 1;

                  for (int i = index; i >= 0; i--)
                  {
                     AnalysisEntry temp = model.GetPhraseAt(i);

                     if (temp.getStatus() != 0)
                     {
                        table.clearSelection();
                        table.getSelectionModel()
                           .addSelectionInterval(i, i);

                        Rectangle r = table.getCellRect(i, 0, true);

                        if (r != null)
                           table.scrollRectToVisible(r);
                        break;
                     }
                  }
               }
            }
         });
      }

      public JTable GetBodyTable()
      {
         return mTable[tabBodyIndex];
      }

      /**
       * Pins column 0 to 16 pixels and starts the phrase column at 200.
       */
      public void LoadWidths()
      {
         LoadWidths(mTable);
      }

      private void LoadWidths(
         JTable[] tables)
      {
         for (int i = 0; i < tables.length; i++)
         {
            tables[i].getColumnModel().getColumn(0)
               .setPreferredWidth(16);
            tables[i].getColumnModel().getColumn(0).setWidth(16);
            tables[i].getColumnModel().getColumn(0).setMinWidth(16);
            tables[i].getColumnModel().getColumn(0).setMaxWidth(16);
            tables[i].getColumnModel().getColumn(1)
               .setPreferredWidth(200);
            tables[i].getColumnModel().getColumn(1).setWidth(200);
            tables[i].getColumnModel().getColumn(1)
               .setPreferredWidth(200);
            tables[i].getColumnModel().getColumn(1).setWidth(200);
         }
      }

      /**
       * Starts with an empty model; every column reports the entry class, so one renderer draws
       * all cells. The popup is checked on both press and release because platforms raise the
       * popup trigger on different events; it acts on the selected row, not necessarily the row
       * under the pointer, and shows the project's action for that phrase if there is one.
       */
      private JTable CreatePhrasesTable()
      {
         final JTable table = new JTable(new PhrasesTableModel(null, null));
         AbstractUserInterface.SetupTable(table);
        
         table.getSelectionModel()
            .setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
         table.setDefaultRenderer(AnalysisEntry.ENTRY_CLASS, new CellRenderer());
         table.getTableHeader().setReorderingAllowed(false);
         table.setShowVerticalLines(false);
         table.setIntercellSpacing(new Dimension(0, 1));
         table.addMouseListener(new MouseListener()
         {
            public void mouseClicked(
               MouseEvent e)
            {}

            public void mousePressed(
               MouseEvent e)
            {
               handlePopup(e);
            }

            public void mouseReleased(
               MouseEvent e)
            {
               handlePopup(e);
            }

            public void mouseEntered(
               MouseEvent e)
            {}

            public void mouseExited(
               MouseEvent e)
            {}

            public void handlePopup(
               MouseEvent e)
            {
               if (!e.isPopupTrigger())
                  return;

               PhrasesTableModel model = (PhrasesTableModel) table.getModel();
               int index = table.getSelectedRow();

               if (index == -1)
                  return;

               AnalysisEntry p = model.GetPhraseAt(index);
               Action action = KeywordAnalyzerReport.this.getProject().getAction(p.getPhrase());

               if (action == null)
                  return;

               JPopupMenu menu = new JPopupMenu();
               menu.add(action);
               menu.show(e.getComponent(), e.getX(), e.getY());
            }
         });

         return table;
      }

      /**
       * Re-filters and re-sorts each table with its tab's comparator, then notifies the table on
       * the event thread.
       */
      public void FilterWords()
      {
         for (int i = 0; i < mTable.length; i++)
         {
            final PhrasesTableModel model =
                  (PhrasesTableModel) mTable[i].getModel();
            model.FilterPhrases();
            model.Sort(mComparator[i]);

            if (EventQueue.isDispatchThread())
               model.fireTableDataChanged();
            else
            {
               SwingUtilities.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     model.fireTableDataChanged();
                  }
               });
            }
         }
      }

      /**
       * Empties every tab's full list.
       */
      private void ClearAllData()
      {
         for (int i = 0; i < mData.length; i++)
            mData[i].clear();
      }

      /**
       * Copies each phrase list into its tab and installs a fresh model, which filters and sorts
       * in its constructor; installing through setModelSafely keeps the column widths.
       */
      public void SetData(
         AnalysisDisplayStructure data)
      {
         ClearAllData();
         mData[tabBodyIndex].addAll(data.getBodyPhrases());
         setModelSafely(mTable[tabBodyIndex], 
                   new PhrasesTableModel(mData[tabBodyIndex],
                   mComparator[tabBodyIndex]));
         mData[tabLinkIndex].addAll(data.getLinkPhrases());
         setModelSafely(mTable[tabLinkIndex], 
                   new PhrasesTableModel(mData[tabLinkIndex],
                   mComparator[tabLinkIndex]));
         mData[tabTitleIndex].addAll(data.getTitlePhrases());
         setModelSafely(mTable[tabTitleIndex], 
                   new PhrasesTableModel(mData[tabTitleIndex],
                   mComparator[tabTitleIndex]));
         mData[tabAltIndex].addAll(data.getAltPhrases());
         setModelSafely(mTable[tabAltIndex], 
                   new PhrasesTableModel(mData[tabAltIndex],
                   mComparator[tabAltIndex]));
         mData[tabMetaDescIndex].addAll(data.getMetaDescriptionPhrases());
         setModelSafely(mTable[tabMetaDescIndex], 
                   new PhrasesTableModel(mData[tabMetaDescIndex],
                   mComparator[tabMetaDescIndex]));
         mData[tabMetaKeywordsIndex].addAll(data.getMetaKeywordPhrases());
         setModelSafely(mTable[tabMetaKeywordsIndex], 
                   new PhrasesTableModel(mData[tabMetaKeywordsIndex],
                   mComparator[tabMetaKeywordsIndex]));
         mData[tabHeadingsIndex].addAll(data.getHeadingPhrases());
         setModelSafely(mTable[tabHeadingsIndex], 
                   new PhrasesTableModel(mData[tabHeadingsIndex],
                   mComparator[tabHeadingsIndex]));
      }

      /**
       * A model built from null data is empty, so every table shows no rows.
       */
      public void ClearData()
      {
         ClearAllData();

         for (int i = 0; i < mTable.length; i++)
            setModelSafely(mTable[i], 
                      new PhrasesTableModel(null, null));
      }

      /**
       * compareLists expects the older list first; when the left side is newer the lists are
       * passed swapped and the two result flags swapped back, so index 0 always refers to this
       * side and index 1 to the other. The entries' statuses are read afterwards by the renderer.
       */
      private boolean[] ComputeStatus(
         ArrayList ownPhrases,
         ArrayList otherPhrases)
      {
         boolean reversed = diffPanel.isLeftNewer();
         boolean[] status = KeywordAnalyzerPatterns.compareLists(
            (reversed ? otherPhrases : ownPhrases), (reversed ? ownPhrases : otherPhrases),
            diffPanel.isComparingVersions(), isUseOccurences(), isUseDensity(), isUseProeminence());

         if (reversed)
            return new boolean[] {status[1], status[0]};

         return status;
      }

      /**
       * Computes the flags for every tab on the calling thread, then updates titles and buttons on
       * the event thread.
       */
      public void ComputeStatuses(
         final AnalyzerTabs tabs2)
      {
         final boolean[][] status = new boolean[mTable.length][];

         for (int i = 0; i < mTable.length; i++)
         {
            status[i] = ComputeStatus(mData[i], tabs2.mData[i]);
         }

         if (EventQueue.isDispatchThread())
            ComputeStatusesAndEnable(tabs2, status);
         else
         {
            SwingUtilities.invokeLater(new Runnable()
            {
               public void run()
               {
                  ComputeStatusesAndEnable(tabs2, status);
               }
            });
         }
      }

      /**
       * For each tab on both sides, repaints the table so the new statuses show, and either marks
       * the title red with enabled change buttons when that side has changes or restores the plain
       * title with disabled buttons.
       */
      private void ComputeStatusesAndEnable(
         AnalyzerTabs tabs2,
         boolean[][] status)
      {
         for (int i = 0; i < mTable.length; i++)
         {
            mTable[i].repaint();
            tabs2.mTable[i].repaint();

            if (status[i][0])
            {
               setTitleAt(i, GetRedTitle(tabTitles[i]));
               AbstractUserInterface.SetEnabledRecursive(mChanges[i], true,
                  false);
            }
            else
            {
               setTitleAt(i, tabTitles[i]);
               AbstractUserInterface
                  .SetEnabledRecursive(mChanges[i], false, false);
            }

            if (status[i][1])
            {
               tabs2.setTitleAt(i, GetRedTitle(tabTitles[i]));
               AbstractUserInterface.SetEnabledRecursive(tabs2.mChanges[i],
                  true, false);
            }
            else
            {
               tabs2.setTitleAt(i, tabTitles[i]);
               AbstractUserInterface.SetEnabledRecursive(tabs2.mChanges[i],
                  false, false);
            }
         }
      }

      /**
       * Tab titles accept HTML, which renders the title bold and red.
       */
      private String GetRedTitle(
         String title)
      {
         return "<html><font color=RED><b>" + title + "</b></font></html>";
      }
   }

   /**
    * Draws phrase cells. The selection flag is passed to the superclass as false, so Swing's
    * selection colours never apply and column 0 shows the selection icon instead. The phrase can
    * carry its own colour, density is coloured against the current limits, original-text entries
    * show the not-available text, and every column but 0 takes its background from the entry's
    * status.
    */
   class CellRenderer extends DefaultTableCellRenderer
   {
      @Override
      public Component getTableCellRendererComponent(
         JTable table,
         Object value,
         boolean isSelected,
         boolean hasFocus,
         int row,
         int column)
      {
         Component q =
               super.getTableCellRendererComponent(table, value,
                  false, hasFocus, row, column);

         if (value == null)
            return q;

         AnalysisEntry p = (AnalysisEntry) value;

         // The renderer component is reused for every cell, so the icon set for column 0 must be
         // cleared.
         setIcon(null);

         switch (column)
         {
         case 0:
            setText("");
            if (isSelected)
               setIcon(IconSet.kSelectedRowIcon);
            else
               setIcon(null);
            break;
         case 1:
            setForeground(Color.BLACK);
            Color c = p.getColor();

            if (c != null)
               setText("<html><b><font color=\""
                  + WebUtils.GetHexStringFromColor(c) + "\">"
                  + p.getPhrase() + "</font></b></html>");
            else
               setText(p.getPhrase());
            setHorizontalAlignment(SwingConstants.LEFT);
            setToolTipText(p.getPhrase());
            break;
         case 2:
            setText(p.getOccurrences() + "");
            setForeground(Color.BLACK);
            setHorizontalAlignment(SwingConstants.RIGHT);
            setToolTipText(null);
            break;
         case 3:
            if (!p.isOriginalText())
               setText(percentFormat.format(
                  p.getDensity() * 100));
            else
               setText(Message.Arg(AbstractApplication.GetLanguage(), "n.a"));

            // With limits 5 and 10, a density of 0.072 reads as 7.2 and is drawn in the optimal
            // colour, 0.12 reads as 12 and is drawn as too much, and 0.03 keeps the normal colour.
            if (p.isOriginalText())
               setForeground(table.getForeground());
            else if ((p.getDensity() * 100) > getMaxDensity())
               setForeground(tooMuchColor);
            else if ((p.getDensity() * 100) < getMinDensity())
               setForeground(table.getForeground());
            else
               setForeground(optimalColor);

            setHorizontalAlignment(SwingConstants.RIGHT);
            setToolTipText(null);
            break;
         case 4:
            if (!p.isOriginalText())
               setText(p.getProminence() + "%");
            else
               setText(Message.Arg(AbstractApplication.GetLanguage(), "n.a"));
            setForeground(table.getForeground());

            setHorizontalAlignment(SwingConstants.RIGHT);
            setToolTipText(null);
            break;
         }

         int status = p.getStatus();

         if (column != 0)
         {
            switch (status)
            {
            case 0:
               setBackground(Color.WHITE);
               break;
            case 1:
               setBackground(changedColor);
               break;
            case 2:
               setBackground(addedColor);
               break;
            case 3:
               setBackground(removedColor);
               break;
            default:
               setBackground(Color.WHITE);
            }
         }
         else
            setBackground(Color.WHITE);

         return q;
      }
   }

   /**
    * mPhrases holds every entry given and mDisplayPhrases those passing passesFilters in the
    * current sort order; row indices always refer to the display list. Each cell value is the
    * whole entry, and CellRenderer picks the field by column.
    */
   class PhrasesTableModel extends AbstractTableModel
   {
      private ArrayList mPhrases = new ArrayList();
      private ArrayList mDisplayPhrases = new ArrayList();

      public PhrasesTableModel(
         ArrayList data,
         Comparator comparator)
      {
         if (data != null)
         {
            mPhrases.addAll(data);
            FilterPhrases();
            Sort(comparator);
         }
      }

      public ArrayList GetDisplayData()
      {
         return mDisplayPhrases;
      }

      public void Sort(
         Comparator comparator)
      {
         Collections.sort(mDisplayPhrases, comparator);
      }

      /**
       * Rebuilds the display list from the full list in its original order; callers sort
       * afterwards.
       */
      public void FilterPhrases()
      {
         mDisplayPhrases.clear();

         for (int i = 0; i < mPhrases.size(); i++)
         {
            AnalysisEntry p = (AnalysisEntry) mPhrases.get(i);

            if (passesFilters(p))
               mDisplayPhrases.add(p);
         }
      }

      public AnalysisEntry GetPhraseAt(
         int index)
      {
         return (AnalysisEntry) mDisplayPhrases.get(index);
      }

      public int getRowCount()
      {
         return mDisplayPhrases.size();
      }

      public int getColumnCount()
      {
         return columnNames.length;
      }

      public Object getValueAt(
         int row,
         int col)
      {
         return (AnalysisEntry) mDisplayPhrases.get(row);
      }

      @Override
      public Class getColumnClass(
         int column)
      {
         return AnalysisEntry.ENTRY_CLASS;
      }

      @Override
      public String getColumnName(
         int index)
      {
         return columnNames[index];
      }
   }

   /**
    * Input tree for one side; the two instances differ only in isLeft, which sets their panel id
    * and whether input events are acted on.
    */
   class WebsiteTreePanel extends AbstractUITreeInputPanel implements
      InputChangeListener
   {
      private boolean isLeft;
      private boolean selectionPending = false;

      public WebsiteTreePanel(
         ToolPanelBase toolPanel,
         boolean isLeft)
      {
         super(toolPanel, 1);
         this.isLeft = isLeft;
         setEmptyText(Message.Arg(AbstractApplication.GetLanguage(), "targets.not.available"));
      }

      @Override
      public void onItemAdded(
         InputData newInput)
      {}

      @Override
      public void onItemRemoved(
         InputData inputData)
      {}

      @Override
      public String getHelpKey()
      {
         return null;
      }

      /**
       * Makes the next computeView select the first row instead of restoring the selection it had.
       */
      public void markSelectionPending()
      {
         selectionPending = true;
      }

      @Override
      public String getPanelId()
      {
         return "KeywordAnalyzerInputPanel" + (isLeft ? "1" : "2");
      }

      @Override
      public AbstractResultSet getResultSet()
      {
         return null;
      }

      /**
       * Returns null with no selection, the node's site for a site node, or for a URL node a new
       * site with the parent's domain, id, colour and index and a list holding only that URL.
       */
      public Website getSelectedWebsite()
      {
         TreePath leftPath = getSelectionTree().getSelectionPath();

         if (leftPath == null)
         {
            return null;
         }

         Website w = null;
         InputTreeNode node = (InputTreeNode) leftPath.getLastPathComponent();
         if (node.GetContent() instanceof Website)
         {
            w = (Website) node.GetContent();
         }
         else
         {
            ArrayList urlList = new ArrayList();
            urlList.add(node.GetContent());
            Website original =
                  (Website) ((InputTreeNode) (leftPath.getParentPath())
                     .getLastPathComponent()).GetContent();
            w =
                  new Website(original.GetDomain(), original.GetId(),
                     urlList, original.GetColor(), original
                        .GetIndex());
         }

         return w;
      }

      /**
       * Marks this side as the last one computed, reloads the shared site list and rebuilds the
       * tree later on the event thread. The old selection is remembered by domain and URL because
       * the rebuilt nodes are new objects; failing that, row 0 is selected. Selection events stay
       * off during the rebuild, and one notification is sent at the end.
       */
      @Override
      public void computeView()
      {
         if (isLeft)
            KeywordAnalyzerReport.this.leftSideActive = true;
         else
            KeywordAnalyzerReport.this.leftSideActive = false;

         websites =
               KeywordAnalyzerReport.this.getProject().getWebsites(this);
         setSelectionEventsEnabled(false);

         SwingUtilities.invokeLater(new Runnable()
         {
            public void run()
            {
               TreePath selectedPath = getSelectionTree().getSelectionPath();

               String selectedDomain = null;
               String selectedUrl = null;

               if (selectedPath != null && !selectionPending)
               {

                  InputTreeNode node = (InputTreeNode) selectedPath.getLastPathComponent();

                  if (node.GetContent() instanceof Website)
                  {
                     Website w = (Website) node.GetContent();
                     selectedDomain = w.GetDomain();
                     selectedUrl = ((WebsiteURL) w.GetURLs().get(0)).GetURL();
                  }
                  else if (node.GetContent() instanceof WebsiteURL)
                  {
                     WebsiteURL url =
                           (WebsiteURL) node.GetContent();
                     selectedUrl = url.GetURL();
                     selectedDomain =
                           ((Website) ((InputTreeNode) selectedPath
                              .getParentPath().getLastPathComponent())
                              .GetContent()).GetDomain();
                  }
               }

               clearTree();

               // The side's date is cleared lazily, so the comparison reloads its dates for
               // whatever ends up selected.
               if (isLeft)
                  diffPanel.resetLeftDate();
               else
                  diffPanel.resetRightDate();

               for (int q = 0; q < websites.length; q++)
               {

                  addWebsite(websites[q], websites[q].GetURLs(),
                     websites[q].GetColor());
               }

               refreshTree();

               if (selectedPath != null && !selectionPending)
                  selectPath(selectedDomain, selectedUrl);
               else
               {
                  // A failure to read row 0 leaves the path null, so nothing is selected.
                  try
                  {
                     selectedPath = getSelectionTree().getPathForRow(0);
                  }
                  catch (Throwable t)
                  {}

                  if (selectedPath != null)
                  {
                     InputTreeNode node = (InputTreeNode) selectedPath.getLastPathComponent();

                     if (node.GetContent() instanceof Website)
                     {
                        Website w = (Website) node.GetContent();
                        selectedDomain = w.GetDomain();
                        selectedUrl = ((WebsiteURL) w.GetURLs().get(0)).GetURL();
                     }
                     else if (node.GetContent() instanceof WebsiteURL)
                     {
                        WebsiteURL url =
                              (WebsiteURL) node.GetContent();
                        selectedUrl = url.GetURL();
                        selectedDomain =
                              ((Website) ((InputTreeNode) selectedPath
                                 .getParentPath().getLastPathComponent())
                                 .GetContent()).GetDomain();

                     }
                     selectPath(selectedDomain, selectedUrl);
                  }
               }

               setSelectionEventsEnabled(true);

               notifySelectionChanged();
            }
         });
      }

      @Override
      public int getNoValue()
      {
         return -1;
      }

      @Override
      public int getSortOrder()
      {
         return 1;
      }

      public JulianDay getFromDate()
      {
         return null;
      }

      public JulianDay getToDate()
      {
         return null;
      }

      @Override
      public void onRefresh()
      {}

      public void refreshView()
      {}

      /**
       * The left tree ignores input events. The right tree forwards an event to the comparison
       * when it ran computeView last; otherwise it rebuilds itself, which marks the right side
       * active and then notifies the comparison and overview.
       */
      public void onInputChanged(
         InputChangedEvent event)
      {
         if (isLeft)
            return;

         if (!KeywordAnalyzerReport.this.leftSideActive)
            diffPanel.onInputChanged(event);
         else
            KeywordAnalyzerReport.this.refreshPanel(this);
      }
   }

   /**
    * Swaps the output view for the chosen index, enables the filters only for the comparison, and
    * recomputes the new view unless settings are still loading.
    */
   class ViewSwitchListener implements ItemListener
   {
      public void itemStateChanged(
         ItemEvent e)
      {
         if (e.getStateChange() == ItemEvent.DESELECTED)
            return;

         int selIndex = viewCombo.getSelectedIndex();

         if (selIndex != 0 && selIndex != 1)
            return;

         ChartBase panel = null;

         if (selIndex == 0)
         {
            outputHolder.removeAll();
            outputHolder.add(diffPanel.getMainPanel(), BorderLayout.CENTER);
            panel = diffPanel;
         }
         else
         {
            outputHolder.removeAll();
            outputHolder.add(overviewPanel.getPanel(), BorderLayout.CENTER);
            panel = overviewPanel;
         }

         outputHolder.revalidate();
         outputHolder.repaint();

         setFilterControlsEnabled(selIndex == 0);

         if (viewReady)
            refreshPanel(panel);
      }
   }

   /**
    * Makes the update button and its arrow look like one split button: both rise on entry when
    * enabled and stay raised on exit while the popup is open.
    */
   class PopupButtonHoverListener extends MouseAdapter
   {
      JButton mainButton;
      JButton arrowButton;
      JPopupMenu popup;

      PopupButtonHoverListener(
         JButton mainButton,
         JButton arrowButton,
         JPopupMenu popup)
      {
         this.mainButton = mainButton;
         this.arrowButton = arrowButton;
         this.popup = popup;
      }

      @Override
      public void mouseEntered(
         MouseEvent e)
      {
         if (((JButton) e.getComponent()).isEnabled())
         {
            styleButton(mainButton, false);
            styleButton(arrowButton, false);
         }
      }

      @Override
      public void mouseExited(
         MouseEvent e)
      {
         if (!popup.isShowing())
         {
            styleButton(mainButton, true);
            styleButton(arrowButton, true);
         }
      }
   }

   /**
    * Raises an enabled button on entry and always flattens it on exit.
    */
   class ButtonHoverListener extends MouseAdapter
   {
      @Override
      public void mouseEntered(
         MouseEvent e)
      {
         JButton button = (JButton) e.getComponent();

         if (button.isEnabled())
            styleButton(button, false);
      }

      @Override
      public void mouseExited(
         MouseEvent e)
      {
         JButton button = (JButton) e.getComponent();
         styleButton(button, true);
      }
   }

   /**
    * Static so other code can cancel the run without an instance; nothing happens when no run is
    * recorded.
    */
   public static void cancelAnalysis()
   {
      if (runningAnalysis != null)
         runningAnalysis.Cancel();
   }

   public static boolean isAnalysisRunning()
   {
      return runningAnalysis != null;
   }

   /**
    * The keyword-list entry drops original-text entries and ignores the text filter, testing only
    * the letter minimum and the list. Otherwise an entry needs the text filter and letter minimum
    * plus one mode test: entry 0 accepts analysed phrases matching the word-count filter, entry 1
    * only original-text entries. For example, in entry 1 an analysed phrase fails both mode tests
    * and is hidden.
    */
   private boolean passesFilters(
      AnalysisEntry phrase)
   {
      if (contentFilterCombo.getSelectedIndex() == 2)
      {  // check contents against the key list
         if (phrase.isOriginalText())
            return false;
         
         return meetsMinLetters(phrase) && matchesKeywordList(phrase.getPhrase());
      }

      boolean onlyOriginalText = (phrase.isOriginalText() && contentFilterCombo.getSelectedIndex() == 1);
      boolean wordCountResult = (!phrase.isOriginalText() && contentFilterCombo.getSelectedIndex() == 0)
                     ? matchesWordCount(phrase) : false;
      
      return matchesTextFilter(phrase) &&
         (wordCountResult || onlyOriginalText) &&
          meetsMinLetters(phrase);
   }

   /**
    * Strictly longer: with a minimum of 1, "a" is hidden and "ab" shown; spaces inside a phrase
    * count as characters.
    */
   private boolean meetsMinLetters(
      AnalysisEntry phrase)
   {
      return phrase.getPhrase().length() > getMinLetters();
   }

   private boolean matchesWordCount(
      AnalysisEntry phrase)
   {
      return wordCountFilter.MatchesFilter(phrase);
   }

   /**
    * Case-insensitive substring test; an empty filter accepts every phrase.
    */
   private boolean matchesTextFilter(
      AnalysisEntry phrase)
   {
      String text = textFilter.GetFilterText();

      if (text.length() == 0)
         return true;

      String phraseText = phrase.getPhrase().toLowerCase();
      return (phraseText.indexOf(text.toLowerCase()) != -1);
   }

   /**
    * Each getter below returns the static value when project settings are in use, otherwise the
    * value in application storage under the same key, falling back to the static value.
    */
   private double getMaxDensity()
   {
      if (useProjectSettings)
         return maxDensity;

      return AbstractApplication.GetApplicationStorage()
         .readDouble(KeywordAnalyzerReport.maxDensityKey,
            maxDensity);
   }

   private double getMinDensity()
   {
      if (useProjectSettings)
         return minDensity;

      return AbstractApplication.GetApplicationStorage()
         .readDouble(KeywordAnalyzerReport.minDensityKey,
            minDensity);
   }

   private int getMinLetters()
   {
      if (useProjectSettings)
         return minLetters;

      return AbstractApplication.GetApplicationStorage()
         .readInt(KeywordAnalyzerReport.minLettersKey,
            minLetters);
   }

   private int getMaxWordsInPhrase()
   {
      if (useProjectSettings)
         return maxWordsInPhrase;

      return AbstractApplication.GetApplicationStorage().readInt(
         KeywordAnalyzerReport.maxWordsKey, maxWordsInPhrase);
   }

   private int getSinceValue()
   {
      if (useProjectSettings)
         return sinceIndex;

      return AbstractApplication.GetApplicationStorage().readInt(
         KeywordAnalyzerReport.sinceKey, sinceIndex);
   }

   private boolean showSuggestions()
   {
      if (useProjectSettings)
         return showSuggestions;

      return AbstractApplication.GetApplicationStorage().readBoolean(KeywordAnalyzerReport.showSuggestionsKey,
         showSuggestions);
   }

   /**
    * The three change-metric getters fall back to true in application storage, not to the static
    * value.
    */
   private boolean isUseDensity()
   {
      if (useProjectSettings)
         return useDensity;

      return AbstractApplication.GetApplicationStorage().readBoolean(KeywordAnalyzerReport.useDensityKey,
         true);
   }

   private boolean isUseOccurences()
   {
      if (useProjectSettings)
         return useOccurences;

      return AbstractApplication.GetApplicationStorage().readBoolean(KeywordAnalyzerReport.useOccurencesKey,
         true);
   }

   private boolean isUseProeminence()
   {
      if (useProjectSettings)
         return useProeminence;

      return AbstractApplication.GetApplicationStorage().readBoolean(KeywordAnalyzerReport.useProeminenceKey,
         true);
   }

   /**
    * Converts the since choice to a Julian day: 0 stays 0, years count as 365 days and months as
    * 30, so -3 gives today minus 90 and 2 gives today minus 730.
    */
   private int getWayBackSinceDay()
   {
      if (getSinceValue() == 0)
         return 0;

      int currentDay = new JulianDay(new Date()).GetJulianDay();

      if (getSinceValue() > 0) // years
         return currentDay - (getSinceValue() * 365);
      else // months
         return currentDay - ((-getSinceValue()) * 30);
   }

   /**
    * The raised style's inner padding is one pixel smaller on each side than the flat style's, and
    * both reset the margin.
    */
   private void styleButton(
      JButton button,
      boolean flat)
   {
      if (flat)
         button.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(),
            BorderFactory.createEmptyBorder(5, 4, 3, 4)));
      else
         button.setBorder(BorderFactory.createCompoundBorder(SingleBevelBorder.CreateRaised(),
            BorderFactory.createEmptyBorder(4, 3, 2, 3)));

      button.setMargin(AbstractUserInterface.GetButtonMargin());
   }

   /**
    * Persists the raw text and the flag at once, then rebuilds the list from non-blank trimmed
    * lines; trimming also removes a trailing carriage return. For example "seo", a blank line and
    * " web design " give two entries, seo and web design.
    */
   private void setKeywordList(
      String keywords,
      boolean exactMatch)
   {
      getProject().getSettings().putString(keywordListKey, keywords);
      getProject().getSettings().putBoolean(exactMatchKey, exactMatch);
      this.exactMatch = exactMatch;
      keywordList.clear();
      String[] lines = keywords.split("\n");

      for (int i = 0; i < lines.length; i++)
      {
         if (lines[i].trim().length() > 0)
            keywordList.add(lines[i].trim());
      }
   }

   /**
    * An empty list accepts everything. Exact mode compares whole phrases ignoring case; otherwise
    * a keyword anywhere inside the phrase matches, so "web" matches "web design" only in non-exact
    * mode.
    */
   private boolean matchesKeywordList(
      String phrase)
   {
      if (keywordList.size() == 0)
         return true;

      for (int i = 0; i < keywordList.size(); i++)
      {
         String keyword = (String) keywordList.get(i);

         if (exactMatch)
         {
            if (phrase.equalsIgnoreCase(keyword.toLowerCase()))
               return true;
         }
         else if (phrase.toLowerCase().indexOf(keyword.toLowerCase()) != -1)
            return true;
      }

      return false;
   }

   /**
    * Lets the user pick a local file, remembers its folder, and shows the file on the right side
    * of the comparison through the one-shot export file.
    */
   public JButton createFileButton()
   {
      URL url = ClassLoader.getSystemResource("com/evdevel/ui/images/file.png");
      final JButton fileButton = new JButton(new ImageIcon(url));
      fileButton.setBorder(BorderFactory.createCompoundBorder(SingleBevelBorder.CreateRaised(),
         BorderFactory.createEmptyBorder(2, 2, 2, 2)));
      fileButton.setMargin(AbstractUserInterface.GetButtonMargin());
      fileButton.setFocusable(false);
      fileButton.setToolTipText(Message.Arg(AbstractApplication.GetLanguage(), "br.for.file"));
      fileButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(
            ActionEvent e)
         {
            String lastPath = AbstractApplication.GetApplicationStorage()
               .readString(localFolderKey, System.getProperty("user.home"));
            JFileChooser chooser = new JFileChooser(lastPath);

            if (chooser.showOpenDialog(fileButton) != JFileChooser.APPROVE_OPTION)
               return;

            File selectedFile = chooser.getSelectedFile();

            if (selectedFile == null)
               return;

            AbstractApplication.GetApplicationStorage()
               .writeString(localFolderKey, selectedFile.getParent());
            diffPanel.setExportFile(selectedFile);
            refreshPanel(diffPanel);
         }
      });
      return fileButton;
   }

   /**
    * Collects sites with negative ids from the last loaded list; a tree must have loaded that list
    * first.
    */
   private Website[] getUnsavedWebsites()
   {
      ArrayList unsaved = new ArrayList();

      for (Website w : websites)
      {
         if (w.GetId() < 0)
            unsaved.add(w);
      }

      Website[] result = new Website[unsaved.size()];
      int i = 0;

      for (Website w : (ArrayList<Website>) unsaved)
         result[i++] = w;

      return result;
   }

   /**
    * Records the view index and, for the comparison, the content filter, the left tab index (the
    * right side follows through the tab sync) and the filter values that entry uses; for the
    * overview it records the mode index. Everything is stored as a string.
    */
   @Override
   public Hashtable getViewState()
   {
      Hashtable state = new Hashtable();
      int viewIndex = viewCombo.getSelectedIndex();
      state.put(switchViewIndexKey, Integer.toString(viewIndex));

      switch (viewIndex)
      {
      case 0:
      {
         int filterIndex = contentFilterCombo.getSelectedIndex();
         state.put(contentFilterIndexKey, Integer.toString(filterIndex));
         state.put(analyzerTabsIndexKey, Integer.toString(diffPanel.leftTabs.getSelectedIndex()));

         switch (filterIndex)
         {
         case 0:
            state.put(filterTextKey, textFilter.GetFilterText());
            state.put(wordsFilterIndexKey, Integer.toString(wordCountFilter.GetSelectedIndex()));
            return state;
         case 1:
            state.put(filterTextKey, textFilter.GetFilterText());
            return state;
         default:
            return state;
         }
      }
      case 1:
         state.put(overviewDisplayIndexKey, Integer.toString(overviewPanel.modeCombo.getSelectedIndex()));
         break;
      default:
         break;
      }

      return state;
   }

   /**
    * Restores a state from getViewState; the keys for the stored view must be present, as they are
    * parsed without checks. Selecting the content entry runs PerformSelection, which sets the
    * control states, and the filters are applied once at the end.
    */
   @Override
   public void setViewState(
      Hashtable state)
   {
      int viewIndex = Integer.parseInt((String) state.get(switchViewIndexKey));
      viewCombo.setSelectedIndex(viewIndex);

      switch (viewIndex)
      {
      case 0:
      {
         int filterIndex = Integer.parseInt((String) state.get(contentFilterIndexKey));
         contentFilterCombo.setSelectedIndex(filterIndex);
         diffPanel.leftTabs.setSelectedIndex(Integer.parseInt((String) state.get(analyzerTabsIndexKey)));

         switch (filterIndex)
         {
         case 0:
            textFilter.SetFilterText((String) state.get(filterTextKey));
            wordCountFilter.SetSelectedIndex(Integer.parseInt((String) state.get(wordsFilterIndexKey)));
            break;
         case 1:
            textFilter.SetFilterText((String) state.get(filterTextKey));
            break;
         default:
            break;
         }

         diffPanel.refreshFilters();
         break;
      }
      case 1:
         overviewPanel.modeCombo.setSelectedIndex(Integer.parseInt((String) state.get(overviewDisplayIndexKey)));
         overviewPanel.refreshView();
         break;
      default:
         break;
      }
   }
}
