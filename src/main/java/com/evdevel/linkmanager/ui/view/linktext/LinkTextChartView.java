/*
 * Shows a project's link texts, or their linking domains, as a pie chart with a legend below it in
 * a vertical split pane, plus a side panel of display, category, text, rank and rank-change
 * filters. A full load goes through the inner model's refreshData: it reads keywords, referrer
 * categories and the day's link-text arrays, then moves to the event thread to create the chart on
 * first use and build the dataset. Changing a filter only calls refreshAsync, which rebuilds the
 * dataset on the event thread from the arrays already held, and does nothing while a load is still
 * running. Display, tooltip and divider choices are read from the project settings in reset and
 * written back in update, while filter selections pass through the report object. Filter state can
 * also be captured as a Hashtable of strings and put back at once, or held until the next load.
 */
package com.evdevel.linkmanager.ui.view.linktext;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.charts.ChartPanelWithLocale;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.charts.CustomChartLegend;
import com.evdevel.linkmanager.charts.LegendItem;
import com.evdevel.linkmanager.charts.LegendListener;
import com.evdevel.linkmanager.db.Keyword;
import com.evdevel.linkmanager.db.Link;
import com.evdevel.linkmanager.db.LinkTextArray;
import com.evdevel.linkmanager.db.LinkTextURL;
import com.evdevel.linkmanager.db.ReferrerCategory;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.sort.LinkTextArrayComparator;
import com.evdevel.linkmanager.ui.LinkTextReport;
import com.evdevel.linkmanager.ui.ProjectLinksView;
import com.evdevel.linkmanager.ui.RankChangeFilter;
import com.evdevel.linkmanager.ui.RefreshListener;
import com.evdevel.linkmanager.ui.ReferrerRankFilter;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.linkmanager.util.IRankChange;
import com.evdevel.project.ProjectSettings2;
import com.evdevel.data.DataRangeFilter;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.ChartBase;
import com.evdevel.ui.DelegatingDatabase;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.PanelModel;
import com.evdevel.ui.ToolPanelBase;
import com.evdevel.ui.TreePanel;
import com.evdevel.ui.UIOutputViewManager;
import com.evdevel.util.AbstractClearFiltersButton;
import com.evdevel.util.ExtendedFilterPane;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.PieSectionLabelGenerator;
import org.jfree.chart.plot.PiePlot;
import org.jfree.data.general.DefaultPieDataset;

/**
 * Both the link-text chart and the linking-domains chart come from this class; the int passed at
 * construction picks which count each slice is sized by.
 */
public class LinkTextChartView
  extends LinkTextFilterView
{
  /**
   * The one inner model serves as this view's controller, list model and category-change listener,
   * and as the chart model of the content view.
   */
  PieChartModel chartModel;
  private JComboBox displayCombo;
  private AbstractClearFiltersButton clearFiltersButton;
  private ArrayList linkTextArrays;
  /**
   * Guarded so that code setting the combo's index itself does not start a refresh; only a user's
   * choice reaches refreshAsync.
   */
  private GuardedActionListener displayListener;
  /**
   * An index read by reset before createSidePanel has built the combo, applied once the combo
   * exists; -1 means no index is waiting.
   */
  private int pendingDisplayIndex = -1;
  
  /**
   * Rebuilt by filterAndGroupArrays on each dataset build: filteredArrays holds every array that
   * survives filtering, pieArrays only those that get a slice of their own.
   */
  private ArrayList filteredArrays;
  private ArrayList pieArrays;
  private TreePanel container;
  private LinkTextReport projectView;
  
  private boolean showTooltip;
  private TooltipToggleListener tooltipAction;
  /**
   * Kept up to date by the split pane's resize listener and by reset, and used when the split pane
   * or the chart is created.
   */
  private int dividerLocation;
  
  
  /**
   * A value of 0 charts total links per text; any other value charts linking domains. The code
   * compares with the literal 0, not with the constants below.
   */
  private int chartType;
  
  public static final int LINK_TEXT_TYPE = 0;
  public static final int LINKING_DOMAINS_TYPE = 1;
  
  /**
   * The settings calls in reset and update spell these keys out as literals with the same text, so
   * a key changed here has to be changed there too.
   */
  private static final String DISPLAY_PREF_KEY = "LinkText.Chart.Display";
  private static final String SHOW_TOOLTIP_PREF_KEY = "LinkTextChart.ShowTooltip";
  private static final String DIVIDER_LOCATION_PREF_KEY = "LinkTextChart.Divloc";
  
  private static final double INTERIOR_GAP = 0.05D;
  
  /**
   * Keys of the Hashtable built by saveState and read by restoreState, which write them as
   * literals with the same text; every value stored under them is a String.
   */
  public static final String DISPLAY_FILTER_INDEX_KEY = "display filter index";
  
  public static final String CATEGORY_FILTER_ID_KEY = "category filter id";
  public static final String FILTER_TEXT_KEY = "filter component text";
  public static final String FILTER_CRITERIA_KEY = "filter component criteria";
  public static final String FILTER_SUBCRITERIA_KEY = "filter component subcriteria";
  
  public static final String RANK_FILTER_INDEX_KEY = "rank filter index";
  public static final String RANK_CHANGE_FILTER_INDEX_KEY = "rank change filter index";
  /**
   * State handed to restoreStateLater before the chart was ready; refreshData applies it on the
   * event thread and restoreState sets it back to null.
   */
  private Hashtable pendingState;
  
  /**
   * Order matters: the chart model needs linkView from the superclass, and it has to exist before
   * the content view is given it as its chart model and before the category filter is given it as
   * its listener.
   */
  public LinkTextChartView(ToolPanelBase toolPanel, UIOutputViewManager outputViewManager, TreePanel container, int chartType)
  {
    super(toolPanel, outputViewManager);
    
    this.chartType = chartType;
    
    this.projectView = ((LinkTextReport)toolPanel);
    this.container = container;
    
    this.chartModel = new PieChartModel(this.linkView);
    
    this.contentView = new ProjectLinksView(this.linkView, container, this);
    this.container.addPanel((PanelModel)this.contentView);
    
    ((PanelModel)this.contentView).setChartModel(this.chartModel);
    
    this.categoryFilter.SetCategoryChangeListener(this.chartModel);
  }
  
  @Override
  public ChartBase getController()
  {
    return this.chartModel;
  }
  
  /**
   * The split pane is made once by getSplitPane; a new panel around it is returned on each call.
   */
  @Override
  public JComponent getFirstComponent()
  {
    JPanel panel = new JPanel(new BorderLayout());
    
    panel.add(this.chartModel.getSplitPane());
    
    return panel;
  }
  
  /**
   * Builds the filter controls, each of which triggers a dataset rebuild through refreshAsync, and
   * applies any display index that reset stored before the combo existed.
   */
  @Override
  public JPanel createSidePanel()
  {
    FlowLayout opts = new FlowLayout();
    opts.setVgap(0);
    // FlowLayout alignment 0 is LEFT, so the controls line up from the left edge.
    opts.setAlignment(0);
    JPanel linkCountsPanel = new JPanel(opts);
    
    this.displayCombo = new JCombo();
    this.displayListener = new GuardedActionListener()
    {
      @Override
      public void onAction()
      {
        LinkTextChartView.this.chartModel.refreshAsync();
      }
    };
    this.displayCombo.addActionListener(this.displayListener);
    // Ten entries for the top 5 to the top 50: entry i stands for (i + 1) * 5 slices, so index 3
    // is the top 20. getTopLimit works out the same number from the selected index.
    for (int i = 0; i < 10; i++) {
      this.displayCombo.addItem(Message.Arg(Application.getResources(), "top.x", Integer.toString((i + 1) * 5)));
    }
    // The eleventh entry switches off the top limit; in this mode only texts that match one of the
    // project's keywords are charted.
    this.displayCombo.addItem(UserInterface.getMessage("query"));
    
    JLabel textDisplayLabel = new JLabel(Message.Arg(Application.getResources(), "display") + ":");
    textDisplayLabel.setVerticalAlignment(0);
    linkCountsPanel.add(this.displayCombo);
    JPanel controls = new JPanel(new BorderLayout());
    // The whole row of filter controls sits on the west side of the returned panel.
    controls.add(linkCountsPanel, "West");
    
    this.referrerRankFilter = new RankFilter();
    this.rankChangeFilter = new RankChangeFilter()
    {
      @Override
      public void FilterData()
      {
        LinkTextChartView.this.chartModel.refreshAsync();
      }
    };
    this.filterPane = new FilterComponent();
    // Criteria index 0 filters by link text and index 1 by referrer URL; filterArray and
    // filterAndGroupArrays test for these two indices.
    this.filterPane.AddCriteria(Message.Arg(Application.getResources(), "link.text"), null);
    this.filterPane.AddCriteria(Message.Arg(Application.getResources(), "cr.url"), null);
    
    this.filterPane.SetSelectedIndex(0, 0);
    this.filterPane.SetFilterText("");
    // -100 is the rank-filter code that lets every rank through, as matchesRankFilter shows.
    this.referrerRankFilter.SetSelectedIndex(-100);
    JLabel labelCategFilter = new JLabel(Message.Arg(Application.getResources(), "categ.filter"));
    labelCategFilter.setToolTipText(Message.Arg(Application.getResources(), "categ"));
    labelCategFilter.setVerticalAlignment(0);
    linkCountsPanel.add(labelCategFilter);
    linkCountsPanel.add(this.categoryFilter);
    linkCountsPanel.add(this.filterPane);
    linkCountsPanel.add(this.referrerRankFilter);
    linkCountsPanel.add(this.rankChangeFilter);
    
    // Clearing sets the display combo to the top 5 with its listener turned off, resets the other
    // filters, then has persistSettings queue a full reload.
    this.clearFiltersButton = new AbstractClearFiltersButton(AbstractApplication.getResources())
    {
      @Override
      public void ClearFilters()
      {
        LinkTextChartView.this.displayListener.setActive(false);
        LinkTextChartView.this.displayCombo.setSelectedIndex(0);
        LinkTextChartView.this.displayListener.setActive(true);
        LinkTextChartView.this.categoryFilter.SelectIndex(0);
        LinkTextChartView.this.filterPane.SetFilterText("");
        LinkTextChartView.this.referrerRankFilter.SetSelectedIndex(-100);
        LinkTextChartView.this.rankChangeFilter.SetSelectedIndex(0);
        
        LinkTextChartView.this.chartModel.persistSettings();
      }
    };
    linkCountsPanel.add(this.clearFiltersButton);
    // reset may run before this panel is built, so the display index it read from the settings is
    // applied here without starting a refresh.
    if (this.pendingDisplayIndex != -1)
    {
      this.displayListener.setActive(false);
      this.displayCombo.setSelectedIndex(this.pendingDisplayIndex);
      this.displayListener.setActive(true);
    }
    return controls;
  }
  
  /**
   * Reads the display index, tooltip flag and divider position from the project settings, and the
   * filter indices from the report object. Each one is pushed into its control only if that
   * control has been built by now.
   */
  @Override
  public void reset()
  {
    this.pendingDisplayIndex = getOwner().getProject().getSettings().getInt("LinkText.Chart.Display", 0);
    // When the combo is not built yet, createSidePanel applies pendingDisplayIndex later.
    if (this.displayCombo != null)
    {
      this.displayListener.setActive(false);
      this.displayCombo.setSelectedIndex(this.pendingDisplayIndex);
      this.displayListener.setActive(true);
    }
    this.categoryFilter.SelectIndex(this.projectView.getChartPeriodIndex());
    
    this.showTooltip = getOwner().getProject().getSettings().getBoolean("LinkTextChart.ShowTooltip", true);
    // The tooltip menu item and its listener are made with the chart, so they are updated only
    // once a chart exists; the listener is turned off first so that checking the item does not
    // trigger its action.
    if (this.chartModel.chart != null)
    {
      this.chartModel.applyLabelSettings();
      
      this.tooltipAction.setActive(false);
      this.tooltipAction.setChecked(this.showTooltip);
      this.tooltipAction.setActive(true);
    }
    this.referrerRankFilter.SetSelectedIndex(this.projectView.getRankFilterIndex());
    this.rankChangeFilter.SetSelectedIndex(this.projectView.getRankChangeFilterIndex());
    this.categoryFilter.SelectIndex(this.projectView.getChartPeriodIndex());
    
    // -1 means no position was saved, in which case a default based on the frame height is used.
    this.dividerLocation = getOwner().getProject().getSettings().getInt("LinkTextChart.Divloc", -1);
    if (this.dividerLocation == -1) {
      this.dividerLocation = defaultDividerLocation();
    }
    if (this.chartModel.splitPane != null) {
      this.chartModel.splitPane.setDividerLocation(this.dividerLocation);
    }
  }
  
  /**
   * Seventy percent of the frame height minus 38 pixels: a frame 838 pixels high gives (838 - 38)
   * * 7 / 10 = 560.
   */
  private int defaultDividerLocation()
  {
    return (UserInterface.GetFrame().getHeight() - 38) * 7 / 10;
  }
  
  /**
   * Writes the view's choices back to the project settings. Filter indices go back to the report
   * object only while this view is shown.
   */
  @Override
  public void update()
  {
    if (this.displayCombo != null) {
      getOwner().getProject().getSettings().setInt("LinkText.Chart.Display", this.displayCombo.getSelectedIndex());
    }
    getOwner().getProject().getSettings().setBoolean("LinkTextChart.ShowTooltip", this.showTooltip);
    if (this.chartModel.splitPane != null) {
      getOwner().getProject().getSettings().setInt("LinkTextChart.Divloc", this.chartModel.splitPane.getDividerLocation());
    }
    if (isShown())
    {
      this.projectView.setRankFilterIndex(this.referrerRankFilter.GetSelectedIndex());
      this.projectView.setRankChangeFilterIndex(this.rankChangeFilter.GetSelectedIndex());
      this.projectView.setChartPeriodIndex(this.categoryFilter.getSelectedIndex());
    }
  }
  
  /**
   * Ready only when both the content view and the chart model report done.
   */
  public boolean isDone()
  {
    return (((PanelModel)this.contentView).isDone()) && (this.chartModel.isDone());
  }
  
  @Override
  public String getTitle()
  {
    // Returns the resource path of the chart icon image, not a text title.
    return "com/evdevel/ui/images/chart.png";
  }
  
  @Override
  public UIOutputViewManager getOutputViewManager()
  {
    return this.outputManager;
  }
  
  @Override
  public String getLabel()
  {
    // Picks the resource key from the chart type, following the same 0-or-other rule as elsewhere.
    return Message.Arg(Application.getResources(), this.chartType == 0 ? "linktext.piechart" : "linking.domains.chart");
  }
  
  /**
   * Asks for a target file, makes sure it has the extension of the selected filter, asks before
   * overwriting, and writes a copy of the chart at the chart panel's current size. The folder
   * chosen is remembered under "savechart.dir" in the project settings as the start folder for
   * next time.
   */
  public void saveChartImage(Window parent)
  {
    if (getOwner().getProject() == null) {
      return;
    }
    ProjectSettings2 settings = getOwner().getProject().getSettings();
    String startPath = settings.getString("savechart.dir", System.getProperty("user.dir"));
    
    JFileChooser chooser = new JFileChooser(startPath);
    chooser.setDialogTitle(Message.Arg(Application.getResources(), "savechart.png"));
    
    FileFilter filter = new FileFilter()
    {
      @Override
      public boolean accept(File f)
      {
        if ((f != null) && ((f.isDirectory()) || (f.getName().toLowerCase().endsWith(".png")))) {
          return true;
        }
        return false;
      }
      
      @Override
      public String getDescription()
      {
        return Message.Arg(Application.getResources(), "pngfilter");
      }
    };
    chooser.addChoosableFileFilter(filter);
    
    FileFilter jpegFilter = new FileFilter()
    {
      @Override
      public boolean accept(File f)
      {
        if ((f != null) && ((f.isDirectory()) || (f.getName().toLowerCase().endsWith(".jpg")))) {
          return true;
        }
        return false;
      }
      
      @Override
      public String getDescription()
      {
        return Message.Arg(Application.getResources(), "jpgfilter");
      }
    };
    chooser.addChoosableFileFilter(jpegFilter);
    
    chooser.setAcceptAllFileFilterUsed(false);
    // The JPEG filter is the one selected when the dialog opens; the accept-all filter is removed
    // so the chosen filter always decides the format.
    chooser.setFileFilter(jpegFilter);
    
    int r = chooser.showSaveDialog(parent);
    // 0 is JFileChooser.APPROVE_OPTION, so a cancel or an error returns here.
    if (r != 0) {
      return;
    }
    File out = null;
    
    out = chooser.getSelectedFile();
    if ((out == null) || (out.isDirectory())) {
      return;
    }
    // The format is found by comparing the filter's description with the JPEG filter's text: a
    // match gives option 1 (JPEG), anything else option 0 (PNG).
    String type = chooser.getFileFilter().getDescription();
    int option = 0;
    if (type.equals(Message.Arg(Application.getResources(), "jpgfilter"))) {
      option = 1;
    }
    String ext = null;
    switch (option)
    {
    case 0: 
      ext = ".png";
      break;
    case 1: 
      ext = ".jpg";
    }
    // The extension is added only when missing, compared without case: "chart" under JPEG becomes
    // "chart.jpg", while "a.PNG" under PNG stays as it is.
    if (!out.getName().toLowerCase().endsWith(ext)) {
      out = new File(out.getPath() + ext);
    }
    if (out.exists())
    {
      // The last argument 0 is YES_NO_OPTION, and only an answer of 0 (YES_OPTION) goes on to
      // overwrite the file.
      int answer = JOptionPane.showConfirmDialog(parent, Message.Arg(Application.getResources(), "prj.targetOverwriteConfirmation"), Message.Arg(Application.getResources(), "prj.targetOverwriteTitle"), 0);
      if (answer != 0) {
        return;
      }
    }
    try
    {
      // A clone of the chart is what gets written, not the chart object the panel is showing.
      JFreeChart clone = (JFreeChart)this.chartModel.chart.clone();
      BufferedImage img = null;
      switch (option)
      {
      case 0: 
        ChartUtilities.saveChartAsPNG(out, clone, this.chartModel.chartPanel.getWidth(), this.chartModel.chartPanel.getHeight());
        
        break;
      case 1: 
        ChartUtilities.saveChartAsJPEG(out, clone, this.chartModel.chartPanel.getWidth(), this.chartModel.chartPanel.getHeight());
        
        break;
      }
      img = null;
    }
    catch (Exception e)
    {
      // A failed write is logged at WARNING with the target path, and the folder is still
      // remembered below.
      AbstractApplication.logMessage(Level.WARNING, Message.Arg(Application.getResources(), "unabletosave.chart", out.getPath()), e);
    }
    settings.setString("savechart.dir", out.getParent());
  }
  
  @Override
  public DelegatingDatabase getListModel()
  {
    return this.chartModel;
  }
  
  /**
   * Clears the chart data rather than re-filtering it: rebuildPieData empties the held arrays and
   * sets an empty dataset.
   */
  @Override
  public void refreshFilters()
  {
    this.chartModel.rebuildPieData();
  }
  
  @Override
  protected void onFilterSelectionsRestored() {}
  
  @Override
  protected void onFilterSelectionsSaved() {}
  
  @Override
  protected boolean hasExtraFilters()
  {
    return false;
  }
  
  /**
   * Captures the current filter choices as strings. The display combo must already be built. The
   * category is stored by its id rather than its list index.
   */
  public Hashtable saveState()
  {
    Hashtable state = new Hashtable();
    state.put("display filter index", Integer.toString(this.displayCombo.getSelectedIndex()));
    state.put("category filter id", Integer.toString(this.categoryFilter.GetSelectedCategory().GetId()));
    state.put("filter component text", this.filterPane.GetFilterText());
    state.put("filter component criteria", Integer.toString(this.filterPane.GetSelectedCriteria()));
    state.put("filter component subcriteria", Integer.toString(this.filterPane.GetSelectedSubCriteria()));
    state.put("rank filter index", Integer.toString(this.referrerRankFilter.GetSelectedIndex()));
    state.put("rank change filter index", Integer.toString(this.rankChangeFilter.GetSelectedIndex()));
    
    return state;
  }
  
  /**
   * Integer.parseInt throws NumberFormatException for a missing key, so the table must hold every
   * key that saveState writes. The display combo is set with its listener off, so that choice on
   * its own does not start a refresh.
   */
  public void restoreState(Hashtable state)
  {
    this.displayListener.setActive(false);
    this.displayCombo.setSelectedIndex(Integer.parseInt((String)state.get("display filter index")));
    this.displayListener.setActive(true);
    this.categoryFilter.SelectCategory(Integer.parseInt((String)state.get("category filter id")));
    
    this.filterPane.SetSelectedIndex(Integer.parseInt((String)state.get("filter component criteria")), Integer.parseInt((String)state.get("filter component subcriteria")));
    
    this.filterPane.SetFilterText((String)state.get("filter component text"));
    
    this.referrerRankFilter.SetSelectedIndex(Integer.parseInt((String)state.get("rank filter index")));
    this.rankChangeFilter.SetSelectedIndex(Integer.parseInt((String)state.get("rank change filter index")));
    
    this.pendingState = null;
  }
  
  /**
   * The state is applied at once only when the chart has loaded and the category list needs no
   * refresh; otherwise it waits in pendingState, and refreshData applies it on its next load.
   */
  public void restoreStateLater(Hashtable state)
  {
    if ((this.chartModel.isDone()) && (!this.categoryFilter.IsRefreshNeeded()))
    {
      restoreState(state);
      this.chartModel.persistSettings();
    }
    else
    {
      this.pendingState = state;
    }
  }
  
  /**
   * Passes the tooltip menu item's checked state to the chart. Because it is a guarded listener,
   * reset can tick the item without setting off this action.
   */
  class TooltipToggleListener
    extends LinkTextChartView.GuardedActionListener
  {
    private JMenuItem tooltipItem;
    
    public TooltipToggleListener(JCheckBoxMenuItem item)
    {
      super();
      this.tooltipItem = item;
    }
    
    public void setChecked(boolean checked)
    {
      this.tooltipItem.setSelected(checked);
    }
    
    @Override
    public void onAction()
    {
      LinkTextChartView.this.chartModel.setTooltipVisible(this.tooltipItem.isSelected());
    }
  }
  
  class FilterComponent
    extends ExtendedFilterPane
  {
    public FilterComponent()
    {
      super(Application.getResources());
    }
    
    @Override
    public void FilterData()
    {
      LinkTextChartView.this.chartModel.refreshAsync();
    }
  }
  
  /**
   * Any rank selection starts a rebuild of the pie from the arrays already loaded.
   */
  class RankFilter
    extends ReferrerRankFilter
  {
    public RankFilter()
    {
      super(true);
    }
    
    @Override
    public void RefreshAfterFilterSelection()
    {
      LinkTextChartView.this.chartModel.refreshAsync();
    }
  }
  
  /**
   * "Name" is the key of Action.NAME, so the label becomes the menu item's text.
   */
  protected class SaveAsAction
    extends AbstractAction
  {
    public SaveAsAction()
    {
      this.putValue("Name", Message.Arg(Application.getResources(), "button.saveas"));
    }
    
    public void actionPerformed(ActionEvent e)
    {
      LinkTextChartView.this.saveChartImage(AbstractUserInterface.GetFrame());
    }
  }
  
  /**
   * A listener with an on/off switch: while it is off, action events are dropped. Code that sets a
   * control itself turns it off first so that no refresh is triggered.
   */
  abstract class GuardedActionListener
    implements ActionListener
  {
    private boolean active = true;
    
    GuardedActionListener() {}
    
    public void setActive(boolean active)
    {
      this.active = active;
    }
    
    public abstract void onAction();
    
    public void actionPerformed(ActionEvent actionEvent)
    {
      if (!this.active) {
        return;
      }
      onAction();
    }
  }
  
  /**
   * Holds the chart, its dataset, its legend and its split pane, and runs both the full load
   * (refreshData) and the cheaper rebuild from held arrays (refreshAsync). Its fields are written
   * by the loading thread and read on the event thread, with the loading flag keeping the two
   * paths apart.
   */
  class PieChartModel
    extends ChartBase
    implements LegendListener, RefreshListener
  {
    private JFreeChart chart;
    private PiePlot piePlot;
    private DefaultPieDataset dataset;
    private JSplitPane splitPane;
    private ChartPanelWithLocale chartPanel;
    /**
     * totalValue is the sum of the counts of all filtered arrays and is the denominator for every
     * slice's percentage; othersValue is the part of that sum that falls beyond the top limit.
     */
    private int totalValue = 0;
    private int othersValue = 0;
    
    private boolean resetState = true;
    
    private PieSectionLabelGenerator labelGenerator;
    private CustomChartLegend legend = null;
    /**
     * The dataset key of the slice pulled out of the pie, so that it can be put back when another
     * legend item is picked or the chart is cleared.
     */
    private String explodedKey = null;
    /**
     * True from the start of a load until its event-thread step has built the dataset; it stops a
     * second load from starting and makes refreshAsync skip its rebuild.
     */
    private boolean loading = false;
    private Vector keywords;
    
    /**
     * Volatile because it is set to false on the event thread while the loading thread polls it in
     * a sleep loop.
     */
    private volatile boolean waitingForState = false;
    
    public PieChartModel(ToolPanelBase projectView)
    {
      super(projectView);
      // The legend uses a different resource key when the chart counts linking domains.
      this.legend = (LinkTextChartView.this.chartType == 0 ? new CustomChartLegend() : new CustomChartLegend("linking.domains"));
      this.legend.RegisterListener(this);
    }
    
    /**
     * Puts back any pulled-out slice, resets the legend and drops the referrer category result
     * set.
     */
    public void clearChart()
    {
      if ((this.piePlot != null) && (this.explodedKey != null))
      {
        this.piePlot.setExplodePercent(this.explodedKey, 0.0D);
        this.chart.fireChartChanged();
      }
      if (this.legend != null) {
        this.legend.Reset();
      }
      this.explodedKey = null;
      
      this.resetState = true;
      LinkTextChartView.this.referrerCategoryResultset = null;
    }
    
    /**
     * Returns early before the first load is done. Afterwards it empties the held link-text arrays
     * and shows an empty dataset.
     */
    public void rebuildPieData()
    {
      if (!isDone()) {
        return;
      }
      LinkTextChartView.this.linkTextArrays = new ArrayList();
      
      this.dataset = new DefaultPieDataset();
      
      updateSliceColors();
    }
    
    public JPanel getLegendPanel()
    {
      return this.legend;
    }
    
    public boolean isResetState()
    {
      return this.resetState;
    }
    
    /**
     * Made once and then reused. Orientation 0 is VERTICAL_SPLIT, so the chart sits above the
     * legend, and the resize listener keeps dividerLocation in step so that reset, update and
     * createChart see the current position.
     */
    public JSplitPane getSplitPane()
    {
      if (this.splitPane != null) {
        return this.splitPane;
      }
      this.splitPane = new JSplitPane(0);
      AbstractUserInterface.enableOneTouchExpand(this.splitPane);
      this.splitPane.setDividerLocation(LinkTextChartView.this.dividerLocation);
      
      this.splitPane.addComponentListener(new ComponentListener()
      {
        public void componentHidden(ComponentEvent e) {}
        
        public void componentMoved(ComponentEvent e) {}
        
        public void componentResized(ComponentEvent e)
        {
          LinkTextChartView.this.dividerLocation = LinkTextChartView.PieChartModel.this.splitPane.getDividerLocation();
        }
        
        public void componentShown(ComponentEvent e) {}
      });
      this.splitPane.setBackground(Color.WHITE);
      this.splitPane.setForeground(Color.WHITE);
      this.splitPane.setOpaque(true);
      return this.splitPane;
    }
    
    /**
     * Gives each slice the colour at its dataset position, wrapping around the colour array: with
     * n colours, slice n gets colour 0 again. buildDataset gives legend item i the same colour, so
     * a slice and its legend entry match.
     */
    private void updateSliceColors()
    {
      // Nothing is drawn until loading has finished and made the chart (the report's task marks the
      // model done as its load returns, before the chart is made on the event thread); the dataset
      // is set on the plot before colours are assigned to its keys.
      if (!isDone() || this.piePlot == null) {
        return;
      }
      this.piePlot.setDataset(this.dataset);
      for (int i = 0; i < this.dataset.getItemCount(); i++)
      {
        String key = (String)this.dataset.getKeys().get(i);
        
        Color wedgeColor = CustomChartLegend.kLinkTextColorArray[(i % CustomChartLegend.kLinkTextColorArray.length)];
        
        this.piePlot.setSectionPaint(key, wedgeColor);
      }
      this.legend.RefreshLegend();
    }
    
    /**
     * Replaces items in JFreeChart's default popup menu by index. Each removal shifts the items
     * after it, so the order of these calls decides which items go: index 6 is removed before
     * index 2, and the two removals of index 0 take the first two items left. The tooltip check
     * item added at the end also creates tooltipAction, which reset needs.
     */
    protected void customizePopupMenu()
    {
      JPopupMenu menu = this.chartPanel.getPopupMenu();
      
      menu.remove(6);
      menu.remove(2);
      menu.add(new JMenuItem(new LinkTextChartView.SaveAsAction()), 2);
      menu.remove(0);
      menu.remove(0);
      
      menu.remove(menu.getComponentCount() - 1);
      menu.remove(menu.getComponentCount() - 1);
      menu.remove(menu.getComponentCount() - 1);
      menu.remove(menu.getComponentCount() - 1);
      
      JCheckBoxMenuItem tooltip = new JCheckBoxMenuItem(Message.Arg(Application.getResources(), "show.tooltips"));
      LinkTextChartView.this.tooltipAction = new LinkTextChartView.TooltipToggleListener(tooltip);
      tooltip.setSelected(LinkTextChartView.this.showTooltip);
      tooltip.addActionListener(LinkTextChartView.this.tooltipAction);
      
      menu.add(tooltip);
    }
    
    /**
     * Gives the report the content view's current date data, then queues this model on the tool
     * panel, which runs loadData and so refreshData.
     */
    public void persistSettings()
    {
      LinkTextChartView.this.projectView.setProjectData(LinkTextChartView.this.contentView.getData());
      
      getToolPanel().addAction(this);
    }
    
    @Override
    public String getName()
    {
      return null;
    }
    
    @Override
    public String getDescription()
    {
      return LinkTextChartView.this.chartType == 0 ? "LinkTextChartView" : "LinkingDomainsChartView";
    }
    
    @Override
    public AbstractResultSet getResultSet()
    {
      return null;
    }
    
    /**
     * Must run after getSplitPane has made the split pane, since the chart panel and legend are
     * put into it here. The arguments to createPieChart turn off the built-in legend and URLs and
     * turn on tooltips; font style 1 is BOLD.
     */
    private void createChart()
    {
      this.dataset = new DefaultPieDataset();
      this.chart = ChartFactory.createPieChart("", this.dataset, false, true, false);
      ((PiePlot)this.chart.getPlot()).setLabelFont(new Font("SansSerif", 1, 10));
      this.chart.setBackgroundPaint(Color.WHITE);
      this.chartPanel = new ChartPanelWithLocale(this.chart);
      this.chartPanel.setOpaque(true);
      this.chartPanel.setBackground(Color.WHITE);
      
      this.splitPane.setTopComponent(this.chartPanel);
      this.splitPane.setBottomComponent(this.legend);
      this.splitPane.setDividerLocation(LinkTextChartView.this.dividerLocation);
      
      this.piePlot = ((PiePlot)this.chart.getPlot());
      this.piePlot.setOutlinePaint(Color.WHITE);
      this.piePlot.setBackgroundPaint(Color.white);
      
      this.piePlot.setCircular(true);
      this.piePlot.setNoDataMessage(Message.Arg(AbstractApplication.getResources(), "no.data.message.pie"));
      
      // The plot's default label generator is kept so that it can be put back after labels have
      // been switched off by setting it to null.
      this.labelGenerator = this.piePlot.getLabelGenerator();
      
      customizePopupMenu();
      
      applyLabelSettings();
    }
    
    /**
     * With labels on, the plot keeps a 0.05 interior gap for them; with labels off, the generator
     * is null and the pie fills the plot with no gap. The plot must exist already.
     */
    public void applyLabelSettings()
    {
      if (LinkTextChartView.this.showTooltip)
      {
        this.piePlot.setLabelGenerator(this.labelGenerator);
        this.piePlot.setInteriorGap(0.05D);
      }
      else
      {
        this.piePlot.setLabelGenerator(null);
        this.piePlot.setInteriorGap(0.0D);
      }
    }
    
    /**
     * Does the same as applyLabelSettings for the given flag, but also records the flag for update
     * to save and reapplies the slice colours.
     */
    public void setTooltipVisible(boolean visible)
    {
      if (visible)
      {
        this.piePlot.setLabelGenerator(this.labelGenerator);
        this.piePlot.setInteriorGap(0.05D);
      }
      else
      {
        this.piePlot.setLabelGenerator(null);
        this.piePlot.setInteriorGap(0.0D);
      }
      LinkTextChartView.this.showTooltip = visible;
      updateSliceColors();
    }
    
    /** Run as an action of the report, the chart reads its link texts (refreshData). */
    @Override
    public void loadData()
    {
      refreshData();
    }
    
    /**
     * Must not run on the event thread: it waits in a sleep loop for a task posted there, and
     * would block forever. It reads keywords, categories and link-text arrays on the calling
     * thread, then hands chart creation and the dataset build to the event thread, which clears
     * the loading flag at the end.
     */
    @Override
    public void refreshData()
    {
      if (!LinkTextChartView.this.isShown()) {
        return;
      }
      if (this.loading) {
        return;
      }
      // Before its date panel has its dates there is no day to read: the panel loads the chart
      // again once it has them.
      if (LinkTextChartView.this.contentView.getData() == null) {
        return;
      }
      // Set before any reading so that a second call that arrives meanwhile returns at the check
      // above.
      this.loading = true;
      
      // Keywords are read here, before any dataset build, because matchesKeyword uses them in the
      // no-top-limit display mode.
      this.keywords = ((Project)LinkTextChartView.this.projectView.getProject()).getDatabase().loadKeywords(this);
      
      LinkTextChartView.this.referrerCategoryResultset = ((Project)LinkTextChartView.this.projectView.getProject()).getDatabase().refreshReferrerCategories(false, this);
      
      boolean categoriesUpdated = LinkTextChartView.this.categoryFilter.IsRefreshNeeded();
      // The category list is filled when the categories changed or when it is still empty; filter
      // selections are reset only on a real change.
      if ((categoriesUpdated) || (LinkTextChartView.this.categoryFilter.getItemCount() == 0)) {
        LinkTextChartView.this.categoryFilter.SetCategories(LinkTextChartView.this.referrerCategoryResultset.GetValuesAsVector());
      }
      if (categoriesUpdated) {
        LinkTextChartView.this.resetFilterSelections();
      }
      if (LinkTextChartView.this.pendingState != null)
      {
        // The saved state touches Swing controls, so it is applied on the event thread. Interrupts
        // are ignored, so the loop ends only when the posted task has cleared the flag.
        this.waitingForState = true;
        
        SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            try
            {
              LinkTextChartView.this.restoreState(LinkTextChartView.this.pendingState);
            }
            finally
            {
              LinkTextChartView.PieChartModel.this.waitingForState = false;
            }
          }
        });
        // Wait until the pending filter state has been applied on the event thread.
        while (this.waitingForState) {
          try
          {
            Thread.sleep(100L);
          }
          catch (InterruptedException e) {}
        }
      }
      // The link texts of the date the view's date panel shows: a reload of the views leaves the
      // project's date unset, or the last project's, until a view applies it.
      LinkTextChartView.this.projectView.setProjectData(LinkTextChartView.this.contentView.getData());
      Collection collection = LinkTextChartView.this.linkView.getLinkTextArrays(this);
      LinkTextChartView.this.linkTextArrays = new ArrayList();
      if (collection != null) {
        LinkTextChartView.this.linkTextArrays.addAll(collection);
      }
      // Sorted in descending order on comparator column 3, the same ordering used again after
      // filtering.
      LinkTextArrayComparator comp = new LinkTextArrayComparator();
      comp.setSortColumn(3);
      comp.setDescending(true);
      Collections.sort(LinkTextChartView.this.linkTextArrays, comp);
      
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          // The chart is created on first use only; later loads only replace the dataset. The
          // model is marked done before updateSliceColors, which returns early until then.
          if (LinkTextChartView.PieChartModel.this.chart == null) {
            LinkTextChartView.PieChartModel.this.createChart();
          }
          LinkTextChartView.PieChartModel.this.dataset = LinkTextChartView.PieChartModel.this.buildDataset();
          
          LinkTextChartView.PieChartModel.this.setDone(true);
          
          LinkTextChartView.PieChartModel.this.updateSliceColors();
          
          LinkTextChartView.PieChartModel.this.loading = false;
        }
      });
    }
    
    /**
     * The dataset is built, coloured and its legend refreshed on the event thread, one build at a
     * time. While a reload is charting, its own build picks up the current filters.
     */
    final void refreshAsync()
    {
      // The background task only posts the work to the event thread, so the dataset is always
      // built there and two builds never overlap. A load that is running skips this rebuild, since
      // its own event-thread step builds from the filters as they stand then.
      new BackgroundTask()
      {
        @Override
        public void run()
        {
          SwingUtilities.invokeLater(new Runnable()
          {
            public void run()
            {
              if (LinkTextChartView.PieChartModel.this.loading) {
                return;
              }
              LinkTextChartView.PieChartModel.this.dataset = LinkTextChartView.PieChartModel.this.buildDataset();
              LinkTextChartView.PieChartModel.this.updateSliceColors();
            }
          });
        }
      }.start();
    }
    
    /**
     * Returns a new array with the same text, holding copies of only those URLs that pass the
     * rank-change, rank and category filters and still have at least one link left. With criteria
     * 1 a URL must also match the filter text as domain + "/" + path; with criteria 0 each of its
     * links must match the text instead. The input array is left unchanged.
     */
    private LinkTextArray filterArray(LinkTextArray lta)
    {
      LinkTextArray newArray = new LinkTextArray(lta.GetText());
      
      int criteria = LinkTextChartView.this.filterPane.GetSelectedCriteria();
      
      int today = new JulianDay().GetJulianDay();
      for (int i = 0; i < lta.GetLinkTextURLs().size(); i++)
      {
        LinkTextURL u = lta.GetLinkTextURLAt(i);
        if (criteria == 1)
        {
          String url = u.GetReferrerDomain().GetDomain() + "/" + u.GetReferrerURLInfo().GetURLPath();
          if (!LinkTextChartView.this.matchesFilterText(url)) {
            continue;
          }
        }
        // A null category, or one with id -2, lets every URL through; any other category is tested
        // against both the URL's and the domain's category ids.
        if ((RankChangeFilter.Matches(u.GetReferrerURLInfo(), today, LinkTextChartView.this.rankChangeFilter.GetSelectedIndex())) && 
          (matchesRankFilter(u.GetReferrerURLInfo())) && (
          (LinkTextChartView.this.categoryFilter.GetSelectedCategory() == null) || (LinkTextChartView.this.categoryFilter.GetSelectedCategory().GetId() == -2) || (ReferrerCategory.Matches(u.GetReferrerURLInfo().GetCategoryID(), u.GetReferrerDomain().GetCategoryID(), LinkTextChartView.this.categoryFilter.GetSelectedCategory(), LinkTextChartView.this.categoryFilter.GetReferrerCategories()))))
        {
          // The copy keeps the original's details UI index, and it is added only if at least one
          // link survived the text test.
          LinkTextURL newURL = new LinkTextURL(u.GetReferrerID(), u.GetReferrerURLInfo(), u.GetReferrerDomain(), u.GetTitle(), u.GetOutboundLinks());
          
          newURL.SetDetailsUIIndex(u.GetUIIndex());
          for (Link l : (ArrayList<Link>)u.GetLinks()) {
            if ((criteria != 0) || (LinkTextChartView.this.matchesFilterText(l.GetLinkText())))
            {
              newURL.AddLink(l);
            }
          }
          if (newURL.GetLinks().size() > 0) {
            newArray.AddLinkTextURL(newURL);
          }
        }
      }
      return newArray;
    }
    
    /**
     * Maps the rank filter's index code onto a test of the URL's rank. -100 passes everything.
     * -3000, -2000 and -1000 need a previous rank date and a current rank (neither -1) and test,
     * in turn, rank changed, rank now lower in number, rank now higher in number. An index of 100
     * or more asks for rank equal to index - 100, so 103 means rank 3; 0 to 99 asks for rank above
     * the index; any other negative index asks for rank below its magnitude, so -10 means rank
     * under 10.
     */
    public boolean matchesRankFilter(IRankChange currentURLDetails)
    {
      int index = LinkTextChartView.this.referrerRankFilter.GetSelectedIndex();
      switch (index)
      {
      case -100: 
        return true;
      case -3000: 
        return (currentURLDetails.GetDateOfPreviousRank() != -1) && (currentURLDetails.GetRank() != currentURLDetails.GetPreviousRank()) && (currentURLDetails.GetRank() != -1);
      case -2000: 
        return (currentURLDetails.GetDateOfPreviousRank() != -1) && (currentURLDetails.GetRank() < currentURLDetails.GetPreviousRank()) && (currentURLDetails.GetRank() != -1);
      case -1000: 
        return (currentURLDetails.GetDateOfPreviousRank() != -1) && (currentURLDetails.GetRank() > currentURLDetails.GetPreviousRank()) && (currentURLDetails.GetRank() != -1);
      }
      if (index >= 100) {
        return currentURLDetails.GetRank() == index - 100;
      }
      if (index >= 0) {
        return currentURLDetails.GetRank() > index;
      }
      if (index < 0) {
        return currentURLDetails.GetRank() < -index;
      }
      return false;
    }
    
    /**
     * Filters and groups the held arrays, adds an "others" entry for whatever is beyond the top
     * limit, sorts, and builds both the dataset and the legend items. Each dataset key is the text
     * followed by its percentage, the same key stored on the legend item, which is how
     * itemSelected finds a slice.
     */
    private DefaultPieDataset buildDataset()
    {
      if (LinkTextChartView.this.linkTextArrays == null) {
        LinkTextChartView.this.linkTextArrays = new ArrayList();
      }
      this.legend.ClearLegend();
      int colorIndex = 0;
      
      filterAndGroupArrays();
      // The others entry carries the summed count in the field the current chart type reads back.
      // othersValue is reset so that a later build cannot count it twice.
      if (this.othersValue != 0)
      {
        LinkTextArray others = new LinkTextArray(Message.Arg(Application.getResources(), "linktext.others"));
        if (LinkTextChartView.this.chartType == 0) {
          others.SetTotalLinksCount(this.othersValue);
        } else {
          others.SetLinkingDomains(this.othersValue);
        }
        this.othersValue = 0;
        LinkTextChartView.this.pieArrays.add(others);
      }
      sortPieArrays();
      
      DefaultPieDataset dataset = new DefaultPieDataset();
      for (int i = 0; i < LinkTextChartView.this.pieArrays.size(); i++)
      {
        LinkTextArray lta = (LinkTextArray)LinkTextChartView.this.pieArrays.get(i);
        
        int linkCount = LinkTextChartView.this.chartType == 0 ? lta.GetTotalLinks() : lta.GetLinkingDomains();
        
        String key = lta.GetText();
        
        // The percentage is relative to every filtered array, the others entry included: a count
        // of 25 out of a total of 200 gives 0.125, shown as "12.5%" in the default locale's number
        // format.
        double percentDone = (double)linkCount / this.totalValue;
        // A text that is empty or only whitespace gets a placeholder label, so its slice still has
        // a readable key.
        if (key.trim().length() == 0) {
          key = Message.Arg(Application.getResources(), "empty.text");
        }
        String legendKey = key + " (" + NumberFormat.getInstance().format(percentDone * 100.0D) + "%)";
        
        dataset.setValue(legendKey, linkCount);
        LegendItem item = new LegendItem(key, CustomChartLegend.kLinkTextColorArray[(colorIndex % CustomChartLegend.kLinkTextColorArray.length)], i);
        
        item.SetHashKey(legendKey);
        item.SetNumber(linkCount);
        item.SetPercent(percentDone);
        
        colorIndex++;
        this.legend.AddItem(item);
      }
      return dataset;
    }
    
    /**
     * -1 when the query entry is selected, which switches off both the top limit and the others
     * entry; any other entry gives (index + 1) * 5, so index 0 gives 5.
     */
    private int getTopLimit()
    {
      if (LinkTextChartView.this.displayCombo.getSelectedItem().equals(UserInterface.getMessage("query"))) {
        return -1;
      }
      return (LinkTextChartView.this.displayCombo.getSelectedIndex() + 1) * 5;
    }
    
    private void sortPieArrays()
    {
      LinkTextArrayComparator comp = new LinkTextArrayComparator();
      comp.setSortColumn(3);
      comp.setDescending(true);
      Collections.sort(LinkTextChartView.this.pieArrays, comp);
    }
    
    /**
     * Uses the keywords read by the most recent refreshData; true on the first keyword that
     * Keyword.Matches accepts.
     */
    private boolean matchesKeyword(String key)
    {
      Iterator it = this.keywords.iterator();
      while (it.hasNext())
      {
        Keyword kw = (Keyword)it.next();
        if (Keyword.Matches(key, kw)) {
          return true;
        }
      }
      return false;
    }
    
    /**
     * Filters every held array, keeps those that still have URLs, and sums their counts into
     * totalValue. Then, in sorted order, the first top arrays go to pieArrays and the counts of
     * the rest go into othersValue; with the top 5 and seven arrays left, the last two become the
     * others total. If the side panel has not been built, the lists stay empty.
     */
    public void filterAndGroupArrays()
    {
      LinkTextChartView.this.filteredArrays = new ArrayList();
      this.totalValue = 0;
      this.othersValue = 0;
      LinkTextChartView.this.pieArrays = new ArrayList();
      
      if ((LinkTextChartView.this.filterPane == null) || (LinkTextChartView.this.referrerRankFilter == null)) {
        return;
      }
      int top = getTopLimit();
      int criteria = LinkTextChartView.this.filterPane.GetSelectedCriteria();
      Iterator it = LinkTextChartView.this.linkTextArrays.iterator();
      while (it.hasNext())
      {
        LinkTextArray lta = filterArray((LinkTextArray)it.next());
        // With no top limit, an array whose text matches none of the keywords is skipped;
        // otherwise criteria 0 also needs the array's text to match the filter text.
        if ((top == -1) && (!matchesKeyword(lta.GetText()))) {}
        else if ((criteria != 0) || (LinkTextChartView.this.matchesFilterText(lta.GetText())))
        {
          if (lta.GetLinkTextURLs().size() <= 0) {
            continue;
          }
          int linkCount = LinkTextChartView.this.chartType == 0 ? lta.GetTotalLinks() : lta.GetLinkingDomains();
          this.totalValue += linkCount;
          LinkTextChartView.this.filteredArrays.add(lta);
        }
      }
      LinkTextArrayComparator comp = new LinkTextArrayComparator();
      comp.setSortColumn(3);
      comp.setDescending(true);
      Collections.sort(LinkTextChartView.this.filteredArrays, comp);
      for (int i = 0; i < LinkTextChartView.this.filteredArrays.size(); i++)
      {
        LinkTextArray lta = (LinkTextArray)LinkTextChartView.this.filteredArrays.get(i);
        
        int linkCount = LinkTextChartView.this.chartType == 0 ? lta.GetTotalLinks() : lta.GetLinkingDomains();
        if ((top != -1) && (i >= top)) {
          this.othersValue += linkCount;
        } else {
          LinkTextChartView.this.pieArrays.add(lta);
        }
      }
    }
    
    @Override
    public int getCount()
    {
      return 0;
    }
    
    /**
     * The start and end days are both the one date of the current data range, so the chart covers
     * a single day; both are null while there is no range.
     */
    @Override
    public JulianDay getStartDay()
    {
      DataRangeFilter range = LinkTextChartView.this.getCurrentData();
      if (range == null) {
        return null;
      }
      return range.getDate();
    }
    
    @Override
    public JulianDay getEndDay()
    {
      DataRangeFilter range = LinkTextChartView.this.getCurrentData();
      if (range == null) {
        return null;
      }
      return range.getDate();
    }
    
    @Override
    public int getStatus()
    {
      return 0;
    }
    
    /**
     * Asks the link view to reload its link texts; a failure is logged at INFO and does not stop
     * the caller.
     */
    @Override
    public void reset()
    {
      try
      {
        LinkTextChartView.this.linkView.refreshLinkTexts(this);
      }
      catch (SQLite.Exception e)
      {
        AbstractApplication.logMessage(Level.INFO, getDescription() + " failed to retrieve selected target IDs for the current date", e);
      }
    }
    
    /**
     * A null item or a negative index puts back the pulled-out slice. Otherwise any earlier slice
     * is put back, the picked slice is pulled out by 0.2 of the radius, and its key is kept for
     * next time. Returns at once before the chart exists.
     */
    public void itemSelected(LegendItem item)
    {
      if (this.chart == null) {
        return;
      }
      int index = -1;
      if (item != null) {
        index = item.GetIndex();
      }
      if ((item == null) || (index < 0))
      {
        if (this.explodedKey != null) {
          this.piePlot.setExplodePercent(this.explodedKey, 0.0D);
        }
        this.chart.fireChartChanged();
        this.chartPanel.revalidate();
        this.explodedKey = null;
      }
      else
      {
        if (this.explodedKey != null) {
          this.piePlot.setExplodePercent(this.explodedKey, 0.0D);
        }
        this.piePlot.setExplodePercent((String) item.GetHashKey(), 0.2D);
        this.chart.fireChartChanged();
        this.chartPanel.revalidate();
        
        if ((this.explodedKey != null) && (!this.explodedKey.equals(item.GetHashKey())))
        {
          this.piePlot.setExplodePercent(this.explodedKey, 0.0D);
          
          this.explodedKey = (String) item.GetHashKey();
        }
        else
        {
          this.explodedKey = (String) item.GetHashKey();
        }
      }
    }
    
    /**
     * Rebuilds the dataset from the arrays already loaded, the same light path the filters use.
     */
    public void refresh()
    {
      refreshAsync();
    }
  }
}
