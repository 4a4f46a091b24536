package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.data.DataRangeFilter;
import com.evdevel.data.DateCondition;
import com.evdevel.data.InputData;
import com.evdevel.event.DataListener;
import com.evdevel.resultset.AbstractResultSet;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.SystemInfo;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel that lists the days for which data is available.
 */

public abstract class DateSelectionPanel extends PanelTask implements DataEditor {
  
  /**
   * Marks that no date has been chosen yet. setDates replaces it with the first listed date,
   * matching by equals.
   */
  protected static final DataRangeFilter NULL_DATE = new DataRangeFilter(-1, false);

  protected JComboBox        dateCombo;
  protected ChartBase         handler;
  protected TreePanel     dataSource;
  protected boolean          selectionDone    = false;
  protected boolean          readyFlag        = true;
  /**
   * Cleared while setDates rebuilds the combo, so removing and adding items sends no
   * notifications.
   */
  protected boolean          notifyEnabled    = true;
  protected DataRangeFilter    selectedDate = NULL_DATE;
  protected AbstractSectionPanel parentPanel;

  protected DateSelectionPanel(ToolPanelBase panel) {
    super(panel);
  }

  public DateSelectionPanel(ToolPanelBase panel, TreePanel dsource, AbstractSectionPanel pm) {
    super(panel);
    dataSource = dsource;
    parentPanel = pm;
    handler = pm.getController();
  }
  
  public void setNotifyEnabled(boolean enabled) {
    this.notifyEnabled = enabled;
  }
  
  /**
   * The selection is stored before anything else. A hidden parent is only marked pending. A parent
   * that is not done has its output view updated and is then applied. Otherwise a handler that is
   * done is queued on the tool panel.
   */
  public void apply() {
    dataSource.setSelection(collectSelection(dataSource));
    boolean update = false;

    if (parentPanel != null) {
      if (!parentPanel.isShown()) {
        parentPanel.markPending();
        
        return;
      }

      // if the parent panel is not done yet just mark update flag.
      if (!parentPanel.isDone()) {
        update = true;
      }

      parentPanel.getOutputViewManager().update();
    }

    // update is set only when parentPanel is non-null.
    if (update) {
      parentPanel.apply();
    }
    else if (handler != null && handler.isDone()) {
      ToolPanelBase toolPanel = getToolPanel();
      toolPanel.addAction(handler);
    }

  }

  /** Told by the source tree once it has loaded: the selection is applied. */
  @Override
  public void inputTreeLoaded() {
    apply();
  }

  /** The selection of the source tree, as its outputs read it. */
  protected InputData collectSelection(TreePanel source) {
    return source.collectSelection();
  }

  public boolean isValid() {
    return dataSource.isDone();
  }

  @Override
  protected void buildComponents() {
    // date selection components
      dateCombo = new JCombo();
      
      if (SystemInfo.isWindowsVista())
        dateCombo.setFocusable(false);

      dateCombo.setRenderer(new DateComboRenderer());
      dateCombo.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          if (!notifyEnabled)
            return;

          if (e.getStateChange() == ItemEvent.SELECTED) {
            selectedDate = (DataRangeFilter)dateCombo.getSelectedItem();
            DateCondition channel = new DateCondition(0);
            channel.setFilter(selectedDate);

            notifyCondition(channel);
          }
        }
      });

      JPanel centerPanel = new JPanel(new GridBagLayout());
      GridBagConstraints gbc = new GridBagConstraints();

      gbc.insets = new Insets(2, 2, 2, 2);
      gbc.gridx = 0;
      gbc.gridy = 0;
      centerPanel.add(new JLabel(Message.Arg(AbstractApplication.getResources(), "date") + ":"));
      gbc.gridx = 1;
      centerPanel.add(dateCombo, gbc);

      headerPanel = new JPanel(new BorderLayout());

      headerPanel.add(centerPanel, BorderLayout.EAST);
  }

  /**
   * Returns -1 when the combo has no selection.
   */
  public int getSelectedDayNumber() {
    Object selItem = dateCombo.getSelectedItem();

    if (selItem == null)
      return -1;

    DataRangeFilter dfe = (DataRangeFilter)selItem;

    return dfe.getDay().GetJulianDay();
  }

  /**
   * Marks the date selection as done.
   */
  public void markSelectionDone() {
    this.selectionDone = true;
  }

  @Override
  public String getHelpText() {
    return null;
  }

  @Override
  public String getPanelName() {
    return "DateSelectionPanel";
  }

  @Override
  public AbstractResultSet getResultSet() {
    return null;
  }

  @Override
  public abstract void refreshData();

  /** Run as an action of its tool panel, the panel reads its dates (refreshData). */
  @Override
  public void loadData() {
    refreshData();
  }

  /**
   * Replaces the combo content with the given dates and notifies the selected date.
   */
  public synchronized void setDates(Vector dateList) {
    if (dateCombo == null)
      return;
    
    setNotifyEnabled(false);

    // clean the combo
    dateCombo.removeAllItems();

    if (dateList.size() == 0)
      // we have a empty list
      dateCombo.addItem(DateComparePanelBase.EMPTY_VALUE);

    // re-insert the values
    for (int i = 0; i < dateList.size(); i++) {
      Object val = dateList.elementAt(i);

      if (val == null)
        continue;

      // If the first entry is null it is skipped, and the selected date stays NULL_DATE.
      if (i == 0) {
        if (selectedDate != null && selectedDate.equals(NULL_DATE)) // keep existing selected date
          selectedDate = (DataRangeFilter)dateList.elementAt(0);
      }
      dateCombo.addItem(val);
    }

    dateCombo.revalidate();

    // Marked done even when the list is empty.
    markSelectionDone();
    
    // Notifications are re-enabled before the selection is applied, so the item listener can also
    // react to it besides the explicit notification below.
    setNotifyEnabled(true);
    
    // set selected
    if (selectedDate != null)
      setSelectedDate(selectedDate, true);

    DateCondition channel = new DateCondition(0);

    if (selectedDate != null) {
      channel.setFilter(selectedDate);

      notifyCondition(channel);
    }
  }

  @Override
  public int getRowCount() {
    return 0;
  }

  @Override
  public JulianDay getMinDate() {
    return null;
  }

  @Override
  public JulianDay getMaxDate() {
    return null;
  }

  @Override
  public int getDefaultIndex() {
    return 0;
  }

  @Override
  public void clearState() {
  }

  public boolean isDone() {
    return selectionDone;
  }

  public DataRangeFilter getSelectedDate() {
    return selectedDate;
  }

  public void setSelectedDate(DataRangeFilter selectedDate, boolean selected) {
    this.selectedDate = selectedDate;

    if (selected)
      dateCombo.setSelectedItem(selectedDate);
  }

  public void onReset() {
  }

  public boolean isEditable() {
    return readyFlag;
  }

  public void refresh() {
    readyFlag = true;
  }

  public abstract void addListener(DataListener listener);

  public void setData(DataRangeFilter fltr, boolean t) {
    setSelectedDate(fltr, t);
  }

  /**
   * Reads the combo itself, which can differ from selectedDate after setSelectedDate was called
   * with selected false. A read off the event thread (a view's load) waits while setDates empties
   * and refills the combo, which would show no date.
   */
  public synchronized DataRangeFilter getData() {
    return (DataRangeFilter)dateCombo.getSelectedItem();
  }
  
  public void setHandler(ChartBase ctrl) {
    this.handler = ctrl;
  }
}
