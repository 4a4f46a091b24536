/*
 * Builds the report wizard page where the user picks dates and report inputs, and writes those
 * choices into the wizard's report template and its delegate. GetPanel builds two sections. The
 * date section has a reference-date combo whose choice refills a comparison-date combo, a
 * show-changes toggle and a history-count spinner. For template types 1 and 4 the inputs section
 * has a mode combo that swaps a basic global-inputs panel for an advanced panel: two input lists
 * joined by intersection or difference. Listeners store the order type, define flag, history count
 * and single-input selections at once; the advanced lists, operations and global flag are saved
 * only in IsReadyToFinish, so GetPanel must run before it.
 */
package com.evdevel.linkmanager.ui.wizard.report;

import com.evdevel.AbstractApplication;
import com.evdevel.data.DataRangeFilter;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.linkmanager.reports.referrersbyse.ReferrerColumns;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.project.AbstractProject;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.ComboRenderer;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.JCombo;
import com.evdevel.ui.contexthelp.ContextHelpFactory;
import com.evdevel.ui.contexthelp.ContextHelpSet;
import com.evdevel.ui.wizard.WizardPage2;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.StringComparator;
import com.evdevel.util.SystemInfo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.ListCellRenderer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Page in New Report Wizard for selecting the startup options,
 * date, actualizations, etc
 */

public class SelectReportInputs implements WizardPage2
{
    /**
     * Owning wizard; every read and write of report settings goes through its template and the
     * template's delegate.
     */
    private ReportTemplateStartWizard wizard;
    private JPanel                    mainPanel;

    /**
     * Built only in advanced mode for template types 1 and 4; IsReadyToFinish reads them only on
     * that path, after checking the mode.
     */
    private ReportInputSelectionPanel primaryPanel;
    private ReportInputSelectionPanel secondaryPanel;

    /**
     * Created only for template types 1 and 4; for other types it stays null, and IsReadyToFinish
     * reaches it only under the same type check.
     */
    private JComboBox                 modeCombo;
    private JComboBox                 operationCombo;
    private JComboBox                 dateCombo;
    /**
     * Holds Integer items: -1 for the previous update, -2 for the define entry, Julian day numbers
     * for dates. When no item was added it holds the "none" message string instead.
     */
    private JComboBox                 dateValueCombo;
    /**
     * Recreated by each createGlobalInputsPanel call; IsReadyToFinish copies its state into the
     * template's local-only flag.
     */
    private JCheckBox                 globalCheckBox;
    private JCheckBox                 showChangesCheckBox;
    /**
     * Non-null only when the template delegate is a ReferrerColumns; IsReadyToFinish checks for
     * null before using it.
     */
    private JCheckBox                 intersectionCheckBox;
    
    /**
     * Stays null when the template has no date entries, which is why setSpinnerEnabled and
     * setSpinnerVisible check for null.
     */
    private JSpinner                  historyCountSpinner;

    /**
     * Reported by IsActive; starts true and changes only through SetActive.
     */
    private boolean                   active = true;
    
    private ContextHelpSet contextHelp;

    public SelectReportInputs(ReportTemplateStartWizard wizard)
    {
        this.wizard = wizard;
    }

    @Override
    public Icon GetIcon()
    {
        return null;
    }

    @Override
    public boolean IsReadyToFinish()
    {
        // Runs first on every path, so the global check box state is stored even when basic mode
        // returns early below.
        wizard.getTemplate().setLocalOnly(globalCheckBox.isSelected());

        // Only template types 1 and 4 have the basic/advanced mode combo and the two domain
        // panels.
        if ( wizard.getTemplate().getType() == 1 ||
                        wizard.getTemplate().getType() == 4 )
        {
            // basic mode -> allow finish
            if ( modeCombo.getSelectedIndex() == 0 )
                return true;

            // Writes both domain lists and their union/iteration choices into the template before
            // the operation between them is stored.
            primaryPanel.SaveInputs();
            secondaryPanel.SaveInputs();

            // Maps combo index to template code: index 0 (intersection) gives 2, index 1
            // (difference) gives 3. createDomainPanel reads the code back the same way.
            int operation;

            // 2 = intersection, 3 = difference
            if ( operationCombo.getSelectedIndex() == 0 )
                operation = 2;
            else
                operation = 3;

            (wizard.getTemplate()).setDomainOperation(operation);
        }

        // Skipped in basic mode for types 1 and 4 because of the early return above, so the
        // show-common-URLs flag is only written on the other paths.
        if(intersectionCheckBox  != null)
            (wizard.getTemplate()).setShowCommonUrls(intersectionCheckBox.isSelected());
        // The page never refuses to finish, so the not-ready message, title and dialog type below
        // are never needed.
        return true;
    }

    @Override
    public Object GetNotReadyMssage()
    {
        return "";
    }

    @Override
    public int GetNotReadyDialogType()
    {
        return 0;
    }

    @Override
    public String GetNotReadyMessageTitle()
    {
        return "";
    }

    @Override
    public boolean Finish()
    {
        return false;
    }

    @Override
    public void Initiate()
    {
    }

    @Override
    public JPanel GetPanel()
    {
        // Each call builds every widget again and replaces the fields that point to them, so later
        // reads see only the latest panel.
        mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(createDatePanel(), BorderLayout.NORTH);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        mainPanel.add(createInputsPanel(), BorderLayout.CENTER);

        return mainPanel;
    }
    
    /**
     * Refills the comparison-date combo to match the reference date. Combo index k above 0 shows
     * dates.get(k-1), and the loop starts at dates.get(index), so only the entries after the
     * chosen one are offered. Example: with three entries and the first date chosen (index 1), the
     * list holds dates.get(1) and dates.get(2). With "last update" chosen (index 0), the list
     * starts with -1 (previous update) and -2 (define), then dates.get(1) onward. force is true
     * only for the first fill from createDatePanel.
     */
    private void refreshDateItems(int index, final Vector dates, boolean force)
    {
        // Once the value combo's item listener is attached, clearing and refilling it changes its
        // selection, so onDateValueChanged runs and the spinner and define flag follow.
        dateValueCombo.removeAllItems();
        Object item = dateCombo.getSelectedItem();
        // The reference combo holds only Integers, so the chosen Julian day, or -1 for last
        // update, becomes the template's order type.
        if(item instanceof Integer)
            wizard.getTemplate().setOrderType(((Integer)item).intValue());
        
        int selectedValue = -1;
        if (dateCombo.getSelectedIndex() == 0)
        {
            dateValueCombo.addItem(-1);
            dateValueCombo.addItem(-2);
            index = 1;
        }
        else
            if (dateCombo.getSelectedIndex() == 1)
                index = 1;

        // With one date or none the loop is skipped, so only the -1/-2 pair, or nothing, is
        // listed.
        if (dates.size() > 1)
        for (int i = index; i < dates.size(); i++)
        {
            int nextDate = ((DataRangeFilter) dates.get(i)).getDate().GetJulianDay();
            // Remembers where the template's stored previous-day value lands; only whether a match
            // was found is used below.
            if (nextDate == wizard.getTemplate().getPrevDayValue())
                selectedValue = dateValueCombo.getItemCount();
            dateValueCombo.addItem(nextDate);
        }
        
        // A stored define-order choice wins over any date, but only while "last update" is the
        // reference.
        if (dateCombo.getSelectedIndex() == 0 &&
                        wizard.getTemplate().isDefineOrder())
            dateValueCombo.setSelectedItem(-2);
        else
            if (selectedValue == -1 && !force)
                ;
            else
                dateValueCombo.setSelectedItem(wizard.getTemplate().getCompareDate());

        // An empty list gets a single "none" string, which getSelectedDateValue and
        // onDateValueChanged treat as no date.
        if (dateValueCombo.getItemCount() == 0)
            dateValueCombo.addItem(Message.Arg(AbstractApplication.getResources(),
                "none"));
    }

    private JPanel createDatePanel()
    {
        JPanel datePanel = new JPanel(new BorderLayout());
        // Each entry is a DataRangeFilter whose date is read as a Julian day; null means the
        // template has no date data, and the date widgets stay null.
        final Vector dates = wizard.getTemplate().getTemplateDelegate().getAllEntries();

        if (dates == null)
            return datePanel;

        JPanel inputsPanel = new JPanel(new GridBagLayout());
        datePanel.add(inputsPanel, BorderLayout.CENTER);

        dateCombo = new JCombo();
        dateCombo.setRenderer(new DateComboRenderer(true));

        dateValueCombo = new JCombo();
        dateValueCombo.setRenderer(new DateComboRenderer(false));

        // First item -1 is shown as "last update" by the renderer; the dates follow in the
        // delegate's order, so combo index = entry index + 1.
        dateCombo.addItem(-1);
        for (int i = 0; i < dates.size(); i++)
        {
            int nextDate = ((DataRangeFilter) dates.get(i)).getDate().GetJulianDay();
            dateCombo.addItem(nextDate);
        }
        
        // setSelectedItem matches by equality, so an order type that is neither -1 nor a listed
        // day leaves the previous selection.
        dateCombo.setSelectedItem(wizard.getTemplate().getOrderType());
        int index = dateCombo.getSelectedIndex();
        // Index 1 is sent as 0, but refreshDateItems starts at entry 1 for both values, so the
        // result is the same.
        if (index == 1)
            index = 0;
        refreshDateItems(index, dates, true);

        // Fires for both the deselect and the select event of a change, so the value list is
        // rebuilt twice with the same result.
        dateCombo.addItemListener(new ItemListener()
        {
            @Override
            public void itemStateChanged(ItemEvent evt)
            {
                JComboBox combo = (JComboBox) evt.getSource();
                int index = combo.getSelectedIndex();
                refreshDateItems(index, dates, false);
            }
        });

        showChangesCheckBox = new JCheckBox(Message.Arg(Application.getResources(),
            "show.changes"));

        // Comparing changes needs at least two dates, and template types 0 and 3 never offer it.
        showChangesCheckBox.setEnabled(dates.size() > 1 &&
            wizard.getTemplate().getType() != 0 && 
            wizard.getTemplate().getType() != 3 );

        showChangesCheckBox.setSelected(wizard.getTemplate().isShowChanges());

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridx = 0;
        gbc.gridy = 0;

        JLabel descLabel = new JLabel(Message.Arg(Application.getResources(),
            "date.desc"));
        JPanel datePanelDesc = new JPanel(new FlowLayout());
        datePanelDesc.add(descLabel);
        inputsPanel.add(datePanelDesc, gbc);
        gbc.gridy++;

        JPanel datePanelDate = new JPanel(new FlowLayout());
        datePanelDate.add(new JLabel(Message.Arg(AbstractApplication.getResources(),
            "date") +
            ":"));

        datePanelDate.add(dateCombo);
        inputsPanel.add(datePanelDate, gbc);
        gbc.gridx = 0;
        gbc.gridy++;

        JPanel datePanelValue = new JPanel(new BorderLayout());
        datePanelValue.add(showChangesCheckBox, BorderLayout.WEST);
        datePanelValue.add(dateValueCombo, BorderLayout.CENTER);
        
        JPanel spinnerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        historyCountSpinner = new JSpinner();
        // Spinner sizes differ on Windows and other systems so the field lines up with the combo
        // beside it.
        if (SystemInfo.isWindows())
            historyCountSpinner.setPreferredSize(new Dimension(130, 23));
		else
            historyCountSpinner.setPreferredSize(new Dimension(140, 25));
        spinnerPanel.add(Box.createHorizontalStrut(5));
        spinnerPanel.add(historyCountSpinner);
        historyCountSpinner.addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                // Values of 0 or less are pushed back to 1. Example: stepping down from 1 to 0
                // resets the spinner to 1, which fires this listener again and stores 1; the outer
                // call then stores 1 as well.
                Integer spinnerTmp = (Integer)historyCountSpinner.getValue();
                if (spinnerTmp <= 0)
                	historyCountSpinner.setValue(1);
                wizard.getTemplate().setHistoryCount(spinnerTmp <= 0 ? 1 : 
                    spinnerTmp);
            }
        });
        // Set after the listener is attached, so the template's history count, raised to at least
        // 1, is written back at once.
        historyCountSpinner.setValue(Math.max(1, wizard.getTemplate().getHistoryCount()));
        spinnerPanel.add(Box.createHorizontalStrut(3));
        datePanelValue.add(spinnerPanel, BorderLayout.EAST);
        dateValueCombo.addItemListener(new ItemListener()
        {
            @Override
            public void itemStateChanged(ItemEvent evt)
            {
                onDateValueChanged((JComboBox) evt.getSource());
            }
        });
        
        // Only the action event is handled, so a programmatic setSelected on this box would not
        // change the enabled state.
        showChangesCheckBox.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                dateValueCombo
                        .setEnabled(showChangesCheckBox.isSelected());
                setSpinnerEnabled(showChangesCheckBox.isSelected());
            }
        });

        // Starts enabled only when the box is both checked and allowed, for example with two or
        // more dates.
        boolean enabled = showChangesCheckBox.isSelected() &&
                showChangesCheckBox.isEnabled();

        dateValueCombo.setEnabled(enabled);
        setSpinnerEnabled(enabled);

        // Called once directly because the selection made while filling happened before the
        // listener existed; this sets the spinner's first visibility.
        onDateValueChanged(dateValueCombo);

        inputsPanel.add(datePanelValue, gbc);

        gbc.gridwidth = 3;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        inputsPanel.add(Box.createGlue(), gbc);

        inputsPanel.setBorder(BorderFactory.createTitledBorder(Message.Arg(
            Application.getResources(), "date")));
        return datePanel;
    }

    /**
     * The history spinner is visible only while the define entry (-2) is selected, and the
     * template's define-order flag follows that choice.
     */
    private void onDateValueChanged(JComboBox dateValueCombo)
    {
        Object value = dateValueCombo.getSelectedItem();
        if (value != null && value instanceof Integer)
        {
            // -2 is the "define" entry
            boolean isDefineSelected = ((Integer) value).intValue() == -2;

            setSpinnerVisible(isDefineSelected);
            wizard.getTemplate().setDefineOrder(isDefineSelected);
        }
        else
            setSpinnerVisible(false);
    }

    private JPanel createInputsPanel()
    {
        // Template types 1 and 4 get a mode switch; all other types get only the global inputs
        // panel.
        if (wizard.getTemplate().getType() == 1 ||
                        wizard.getTemplate().getType() == 4)
        {
            modeCombo = new JCombo();
            modeCombo.addItem(Message.Arg(Application.getResources(), "basic.combo"));
            modeCombo.addItem(Message.Arg(Application.getResources(), "adv.combo"));

            // The template's backlinks-advanced flag picks the first mode: false gives basic
            // (index 0), true gives advanced (index 1).
            modeCombo.setSelectedIndex(!(wizard.getTemplate())
                .isBacklinksAdvanced() ? 0 : 1);

            final JPanel contentPanel = new JPanel(new BorderLayout());

            // Both panels are built up front and kept, so switching mode only swaps them and keeps
            // their widget state. Building the advanced panel also sets primaryPanel and
            // secondaryPanel.
            final JPanel basicPanel = createGlobalInputsPanel();
            final JPanel advancedPanel = createDomainPanel();

            modeCombo.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent evt)
                {
                    boolean showBasicMode = modeCombo.getSelectedIndex() == 0;

                    if (showBasicMode)
                    {
                        contentPanel.remove(advancedPanel);
                        contentPanel.add(basicPanel, BorderLayout.CENTER);
                        basicPanel.revalidate();
                    }
                    else
                    {
                        contentPanel.remove(basicPanel);
                        contentPanel.add(advancedPanel, BorderLayout.CENTER);
                        advancedPanel.revalidate();
                        // Unchecking global fires its item listener, which checks and shows every
                        // input row again.
                        globalCheckBox.setSelected(false);
                    }

                    (wizard.getTemplate()).setBacklinksAdvanced(!showBasicMode);

                    contentPanel.repaint();
                    contentPanel.revalidate();
                }
            });

            // Repeats the listener's layout for the first mode, because setSelectedIndex ran
            // before the listener was added and so fired nothing.
            boolean showBasicMode = modeCombo.getSelectedIndex() == 0;

            if (showBasicMode)
            {
                // Removing a panel that is not in the container does nothing, so it is safe in
                // either branch.
                contentPanel.remove(advancedPanel);
                contentPanel.add(basicPanel, BorderLayout.CENTER);
            }
            else
            {
                contentPanel.remove(basicPanel);
                contentPanel.add(advancedPanel, BorderLayout.CENTER);
                globalCheckBox.setSelected(false);
            }

            contentPanel.revalidate();

            JPanel modeEntriesPanel = new JPanel(new BorderLayout());
            JPanel modePanel = new JPanel(new GridBagLayout());

            GridBagConstraints constraint = new GridBagConstraints();
            constraint.gridx = 0;
            constraint.gridy = 0;
            constraint.fill = GridBagConstraints.NONE;
            constraint.anchor = GridBagConstraints.WEST;
            constraint.insets = new Insets(0, 0, 4, 4);

            modePanel.add(new JLabel(Message.Arg(Application.getResources(), "mode") +
                ":"), constraint);
            constraint.gridx++;
            modePanel.add(modeCombo, constraint);

            modeEntriesPanel.add(modePanel, BorderLayout.WEST);
            contentPanel.add(modeEntriesPanel, BorderLayout.NORTH);

            return contentPanel;
        }
        return createGlobalInputsPanel();
    }

    /**
     * Lays out three columns: primary list, operation combo, secondary list. The two lists get all
     * the extra width and the combo keeps its own size.
     */
    private JPanel createDomainPanel()
    {
        JPanel step1Panel = new JPanel(new GridBagLayout());
        GridBagConstraints constraint = new GridBagConstraints();
        constraint.insets = new Insets(2, 2, 2, 2);
        constraint.anchor = GridBagConstraints.WEST;
        constraint.fill = GridBagConstraints.HORIZONTAL;
        constraint.weightx = 1;
        constraint.weighty = 1;

        primaryPanel = new ReportInputSelectionPanel(true);
        constraint.gridx = 0;
        constraint.gridy = 0;
        constraint.gridheight = 2;
        step1Panel.add(primaryPanel, constraint);

        constraint.insets = new Insets(2, 5, 2, 5);
        constraint.gridheight = 2;
        constraint.weightx = 0;
        constraint.weighty = 1;
        constraint.fill = GridBagConstraints.HORIZONTAL;
        constraint.anchor = GridBagConstraints.CENTER;
        constraint.gridx++;

        operationCombo = new JCombo();
        operationCombo.addItem(Message.Arg(Application.getResources(), "intersection"));
        operationCombo.addItem(Message.Arg(Application.getResources(), "difference"));
        operationCombo.setRenderer(new ComboRenderer());
        
        // A stored value of 2 selects intersection (index 0); any other value selects difference.
        // IsReadyToFinish writes 2 or 3 back through setDomainOperation.
        int operation = (wizard
                        .getTemplate()).getHeaderFooterType();

        if (operation == 2)
            operationCombo.setSelectedIndex(0);
        else
            operationCombo.setSelectedIndex(1);

        step1Panel.add(wrapWithSpacer(operationCombo), constraint);

        secondaryPanel = new ReportInputSelectionPanel(false);
        constraint.insets = new Insets(2, 2, 2, 2);
        constraint.gridx++;
        constraint.fill = GridBagConstraints.HORIZONTAL;
        constraint.weightx = 1;
        constraint.weighty = 1;
        constraint.anchor = GridBagConstraints.EAST;
        constraint.gridheight = 2;
        step1Panel.add(secondaryPanel, constraint);

        return step1Panel;
    }

    /**
     * When SystemInfo asks for it, a 22-pixel vertical strut beside the combo keeps the row at
     * least that tall.
     */
    private JPanel wrapWithSpacer(JComboBox combo)
    {
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(combo, BorderLayout.CENTER);
        if (SystemInfo.needsComboSpacer())
            panel.add(Box.createVerticalStrut(22), BorderLayout.WEST);
        return panel;
    }

    private JPanel createGlobalInputsPanel()
    {
    	// Cleared first so the check box exists only when this call adds one below; otherwise an
    	// older one could still reach IsReadyToFinish.
    	intersectionCheckBox = null;
        JPanel panel = new JPanel(new GridBagLayout());

        // Types 1 and 4 use a single input (index 0) here; other types get one row for each input
        // the delegate reports.
        final int count = wizard.getTemplate().getType() == 1 ||
                        wizard.getTemplate().getType() == 4 ? 1 : 
                        wizard.getTemplate().getTemplateDelegate().getInputCount();

        GridBagConstraints constraint = new GridBagConstraints();
        constraint.anchor = GridBagConstraints.WEST;
        constraint.fill = GridBagConstraints.HORIZONTAL;

        constraint.gridx = 0;
        constraint.gridy = 0;

        // Rows' check boxes and select buttons, kept so the global check box listener can reach
        // them all.
        final ArrayList checkBoxes = new ArrayList();
        final ArrayList selectButtons = new ArrayList();

        globalCheckBox = new JCheckBox(Message.Arg(AbstractApplication.getResources(),
            "global"));
        panel.add(globalCheckBox, constraint);
        for (int i = 0; i < count; i++)
        {
            JPanel line = new JPanel(new BorderLayout());
            String title = wizard.getTemplate().getTemplateDelegate().getTitle(i);

            final JCheckBox checkBox = new JCheckBox(title);
            final JButton selectButton = new JButton(Message.Arg(
                Application.getResources(), "button.select") +
                "...");
            
            // Copy of the loop counter for the listeners, which need a final value.
            final int index = i;
            Collection selected = wizard.getTemplate().getTemplateDelegate().findAll(index, null, 0);
            Collection all = wizard.getTemplate().getTemplateDelegate().listEntries(index, 0);
            
            /*
             *  determine if check box must be checked
             *  - select will be checked
             *    * if no domain is selected, OR
             *    * if all domains are selected
             */
            checkBox.setSelected(selected.size() == 0 || selected.containsAll(all));

            selectButton.addActionListener(new ActionListener()
            {
                
                @Override
                public void actionPerformed(ActionEvent e)
                {
                	// Selector for this row's input index; after setVisible returns, dispose
                	// releases the dialog.
                	ReportInputSelector selector = new ReportInputSelector(index);
                    selector.setVisible(true);
                    selector.dispose();
                }
            });

            checkBox.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent evt)
                {
                    selectButton.setVisible(!checkBox.isSelected());
                    
                    // Checking the row stores an empty list, which this page reads as "all inputs"
                    // (see the rule above). Unchecking stores nothing until the select dialog
                    // saves a list.
                    if(checkBox.isSelected())
                    	wizard.getTemplate().getTemplateDelegate().replaceEntries(index, 0, new ArrayList());
                }
            });

            // set initially the visibility of select button
            selectButton.setVisible(!checkBox.isSelected());
            
            checkBoxes.add(checkBox);
            selectButtons.add(selectButton);

            line.add(checkBox, BorderLayout.WEST);
            line.add(selectButton, BorderLayout.EAST);

            constraint.gridx = 0;
            constraint.gridy++;
            panel.add(line, constraint);
        }
        globalCheckBox.addItemListener(new ItemListener()
        {
            @Override
            public void itemStateChanged(ItemEvent evt)
            {
                // When the project restricts global input for this template, the box is unchecked
                // again. The listener is removed for that change so it does not run on its own
                // reversal.
                if (globalCheckBox.isSelected() && AbstractProject.isGlobalInputRestricted(
                    wizard.getProject(),
                    wizard.getTemplate().getId(),
                    wizard.getTemplate().getName()) )
                {
                    globalCheckBox.removeItemListener(this);
                    globalCheckBox.setSelected(false);
                    globalCheckBox.addItemListener(this);
                    return;
                }

                // Sets each row checked, since global input means all inputs, and hides rows while
                // global is on. setSelected fires no action event, so the delegate's entries are
                // not cleared here.
                for (Iterator it = checkBoxes.iterator(); it.hasNext(); )
                {
                    JCheckBox check = (JCheckBox) it.next();
                    check.setSelected(true);
                    
                    check.setVisible(!globalCheckBox.isSelected());
                }
                
                // Buttons are hidden when global is turned on; turning it off leaves them hidden,
                // which matches the rows now being checked.
                if(globalCheckBox.isSelected())
                for (Iterator it = selectButtons.iterator(); it.hasNext(); )
                {
                	JButton button = (JButton) it.next();
                	button.setVisible(!globalCheckBox.isSelected());
                }
                
            }
        });

        // Set after the listener is attached, so a stored local-only flag also applies the
        // restriction check and hides the rows.
        globalCheckBox.setSelected(wizard.getTemplate().isLocalOnly());

        if(wizard.getTemplate().getTemplateDelegate() instanceof ReferrerColumns)
        {
        	intersectionCheckBox = new JCheckBox(UserInterface.getMessage("se.operation.intersection"));
        	intersectionCheckBox.setSelected((wizard.getTemplate()).isShowCommonUrls());
        	constraint.gridy++;
        	constraint.gridx = 0;
        	constraint.weightx = 1;
        	panel.add(intersectionCheckBox, constraint);
        }
        
        constraint.gridy++;
        constraint.gridx = 0;
        constraint.weightx = 1;
        // Glue with weight 1 in the last row takes the spare width, so the rows stay packed to the
        // left.
        panel.add(Box.createGlue(), constraint);

        panel.setBorder(BorderFactory.createTitledBorder(Message.Arg(
            Application.getResources(), "input")));

        JPanel resPanel = new JPanel(new BorderLayout());
        // Placed at NORTH so the inputs stay at the top and keep their preferred height.
        resPanel.add(panel, BorderLayout.NORTH);

        return resPanel;
    }

    @Override
    public String GetTabTitle()
    {
        return "";
    }

    @Override
    public String GetDescription()
    {
        return Message.Arg(Application.getResources(), "select.rep.input.desc");
    }

    @Override
    public String GetHelpID()
    {
        return "input";
    }

    /**
     * Skips the call when no date section was built because the template had no date entries.
     */
    private void setSpinnerEnabled(boolean isEnabled)
    {
        if (historyCountSpinner == null)
            return;
        historyCountSpinner.setEnabled(isEnabled);
    }
    
    private void setSpinnerVisible(boolean isVisible)
    {
        if (historyCountSpinner == null)
            return;
        historyCountSpinner.setVisible(isVisible);
    }
    
    @Override
    public boolean IsActive()
    {
        return active;
    }

    public void SetActive(boolean flag)
    {
        active = flag;
    }

    /**
     * Returns the reference date's Julian day, or -1. Both "last update" and a missing date
     * section give -1.
     */
    public int getSelectedDateType()
    {
        if (dateCombo == null)
            return -1;
        
        Object obj = dateCombo.getSelectedItem();
        if (!(obj instanceof Integer))
            return -1;
        return ((Integer) obj).intValue();
    }

    /**
     * Returns -1 for the previous-update entry, -2 for define, or a Julian day; a missing combo or
     * the "none" string also gives -1.
     */
    public int getSelectedDateValue()
    {
        if (dateValueCombo == null)
            return -1;
        
        Object obj = dateValueCombo.getSelectedItem();
        if (!(obj instanceof Integer))
            return -1;
        return ((Integer) obj).intValue();
    }

    /**
     * Reads the check box itself; the shown code never copies this state into the template.
     */
    public boolean isShowChangesSelected()
    {
        if (showChangesCheckBox == null)
            return false;
        return showChangesCheckBox.isSelected();
    }

    /**
     * Dialog for picking the entries of one input. The list starts from the delegate's stored
     * entries, and OK replaces them with the checked items.
     */
    class ReportInputSelector extends EscapeDialog
    {
        private JButton  mSelectAll;
        private JButton  mDeselectAll;
        private JButton  mInvertSelection;
        private JList    mInputsList;
        private Vector   mInputs;
        /**
         * Input index given to the delegate's findAll, listEntries and replaceEntries calls.
         */
        private int      mInputType;

        /**
         * 
         * @param inputType is the step for the input (first step or second)
         */
        public ReportInputSelector(int inputType)
        {
            super(UserInterface.GetFrame(), Message.Arg(
                AbstractApplication.getResources(), "select.items"), true);

            mInputType = inputType;
            
            Collection selected = wizard.getTemplate().getTemplateDelegate().findAll(inputType, null, 0);
            Collection all = wizard.getTemplate().getTemplateDelegate().listEntries(inputType, 0);
            
            HashSet      selectedSet = new HashSet(selected);
            // Treats an empty stored selection as "everything selected", so the first list shows
            // all items checked.
            boolean      selectedAll = (selectedSet.size() == 0 || selected.containsAll(all)) ? true : false;
            
            mInputs = new Vector();
            Iterator     iterator  = all.iterator();
            Object       object = null;


            while (iterator.hasNext())
            {
                object = iterator.next();
                SelectableItem item = new SelectableItem(object, selectedSet.contains(object) || selectedAll);
                mInputs.add(item);
            }
            
            // Sorted in place before the JList and click listener get this Vector, so list rows
            // and mInputs indices stay the same.
            Collections.sort(mInputs, new StringComparator());

            mInputsList = new JList(mInputs);
            mInputsList.setCellRenderer(new ListDataRenderer());
            mInputsList.addMouseListener(new ListClickListener(mInputs));

            JPanel mainPanel = (JPanel) getContentPane();
            mainPanel.setLayout(new BorderLayout());
            mainPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
            mainPanel.add(GetSelectionButtons(), BorderLayout.NORTH);
            mainPanel.add(new CustomScrollPane(mInputsList),
                BorderLayout.CENTER);
            mainPanel.add(GetButtonsPanel(), BorderLayout.SOUTH);

            setSize(350, 250);
            setLocationRelativeTo(UserInterface.GetFrame());
        }

        private JPanel GetSelectionButtons()
        {
            JPanel resPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));

            mSelectAll = new JButton(Message.Arg(Application.getResources(),
                "se.select.all"));
            mDeselectAll = new JButton(Message.Arg(Application.getResources(),
                "reports.custom.deselect"));
            mInvertSelection = new JButton(Message.Arg(Application.getResources(),
                "invert"));

            mSelectAll.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent evt)
                {
                    DoSelect(0);
                }
            });

            mDeselectAll.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent evt)
                {
                    DoSelect(1);
                }
            });

            mInvertSelection.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent evt)
                {
                    DoSelect(2);
                }
            });

            resPanel.add(mSelectAll);
            resPanel.add(mDeselectAll);
            resPanel.add(mInvertSelection);

            return resPanel;
        }

        /**
         * Type 0 checks every item, 1 unchecks every item, 2 inverts each one; any other value
         * changes nothing but still repaints.
         */
        private void DoSelect(int selectionType)
        {
            if (mInputs == null)
                return;

            Iterator iterator = mInputs.iterator();
            SelectableItem item = null;

            while (iterator.hasNext())
            {
                item = (SelectableItem) iterator.next();

                if (item == null)
                    continue;

                switch (selectionType)
                {
                    case 0:
                        item.setSelected(true);
                        break;
                    case 1:
                        item.setSelected(false);
                        break;
                    case 2:
                        item.setSelected(!item.isSelected());
                        break;
                }
            }

            // Items are changed directly rather than through the list model, so the list would
            // keep showing old check marks without this repaint.
            mInputsList.repaint();
            mInputsList.revalidate();
        }

        private JPanel GetButtonsPanel()
        {
            JPanel resPanel = new JPanel(new FlowLayout());

            JButton ok = new JButton(AbstractUserInterface.OK_TEXT);
            ok.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent evt)
                {
                    // Collects the checked objects in sorted list order; an empty result is read
                    // elsewhere on this page as "all inputs".
                    Vector selected = new Vector();
                    int size = mInputs.size();
                    for(int i = 0; i < size; i++)
                    {
                        SelectableItem item = (SelectableItem)mInputs.get(i);
                        if(item.isSelected())
                            selected.add(item.getObject());
                    }
                    
                    wizard.getTemplate().getTemplateDelegate().replaceEntries(mInputType, 0, selected);
                    setVisible(false);
                }
            });

            JButton cancel = new JButton(AbstractUserInterface.CANCEL_TEXT);
            cancel.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent evt)
                {
                    // Cancel only hides the dialog, so the delegate's entries stay unchanged.
                    setVisible(false);
                }
            });

            resPanel.add(ok);
            resPanel.add(cancel);
            return resPanel;
        }
    }
    
    /**
     * One of the two advanced-mode lists. The primary panel edits delegate input 0 and the
     * secondary panel edits input 1; each also has its own union/iteration choice.
     */
    class ReportInputSelectionPanel extends JPanel
    {
        private JComboBox  mOperations;
        private Vector     mInputs;
        private JList      mInputsList;
        private boolean    mIsPrimary;

        public ReportInputSelectionPanel(boolean isPrimary)
        {
            super(new BorderLayout());

            mIsPrimary = isPrimary;

            String title = null;

            if (mIsPrimary)
                title = Message.Arg(Application.getResources(), "primary.domain");
            else
                title = Message.Arg(Application.getResources(), "secondary.domain");

            add(new JLabel(title), BorderLayout.NORTH);

            mOperations = new JCombo();
            mOperations.setRenderer(new ComboRenderer());
            mOperations.addItem(Message.Arg(Application.getResources(), "union"));
            mOperations.addItem(Message.Arg(Application.getResources(), "iteration"));
            
            int operation = (mIsPrimary) ? (wizard
                .getTemplate()).getPrimaryOperation() : 
                (wizard
                .getTemplate()).getSecondaryOperation();
            
            // Template code 0 shows "iteration" (index 1); any other code shows "union" (index 0).
            // Example: a stored 2 shows union and is saved back as 1.
            int index = (operation == 0) ? 1 : 0;
            
            mOperations.setSelectedIndex(index);

            JPanel panelTemp = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 1));
            panelTemp.add(new JLabel(Message.Arg(Application.getResources(), "ops") +
                ":"));
            panelTemp.add(wrapWithSpacer(mOperations));

            JPanel panelTemp2 = new JPanel(new BorderLayout());
            panelTemp2.add(panelTemp, BorderLayout.WEST);
            add(panelTemp2, BorderLayout.SOUTH);
            
            Collection selected = wizard.getTemplate().getTemplateDelegate().findAll((mIsPrimary) ? 0 : 1, null, 0);
            Collection all = wizard.getTemplate().getTemplateDelegate().listEntries((mIsPrimary) ? 0 : 1, 0);
            
            HashSet      selectedSet = new HashSet(selected);
            // An empty stored selection counts as all, so every item starts checked.
            boolean      selectedAll = (selectedSet.size() == 0 || selected.containsAll(all)) ? true : false;

            mInputs = new Vector();
            Iterator  iterator  = all.iterator();
            Object    object = null;

            while (iterator.hasNext())
            {
                object = iterator.next();
                SelectableItem item = new SelectableItem(object, selectedSet.contains(object) || selectedAll);
                mInputs.add(item);
            }
            
            Collections.sort(mInputs,  new StringComparator());
            mInputsList = new JList(mInputs);
            mInputsList.setCellRenderer(new ListDataRenderer());
            mInputsList.addMouseListener(new ListClickListener(mInputs));

            JScrollPane sp = new JScrollPane(mInputsList);
            // Minimum height of 100 keeps part of the list in view when the grid is tight.
            sp.setMinimumSize(new Dimension(1, 100));
            add(sp, BorderLayout.CENTER);
        }

        /**
         * Raw combo index: 0 for union, 1 for iteration, not the template code.
         */
        public int GetSelectedOperationIndex()
        {
            return mOperations.getSelectedIndex();
        }

        /**
         * Writes this panel's checked items and operation to the template. Called only from
         * IsReadyToFinish in advanced mode.
         */
        public void SaveInputs()
        {
            Vector selected = new  Vector();
            int size = mInputs.size();
            for(int i = 0; i < size; i++)
            {
                SelectableItem item = (SelectableItem)mInputs.get(i);
                if(item.isSelected())
                    selected.add(item.getObject());
            }
            
            wizard.getTemplate().getTemplateDelegate().replaceEntries((mIsPrimary) ? 0 : 1, 0, selected);
            // Reverses the mapping in the constructor: union (index 0) is stored as 1, iteration
            // as 0.
            int operation = (mOperations.getSelectedIndex() == 0) ? 1 : 0;
            if(mIsPrimary)
                (wizard.getTemplate()).setPrimaryOperation(operation);
            else
                (wizard.getTemplate()).setSecondaryOperation(operation);
        }
    }

    /**
     * Shows the date combos' Integer items as text. The reference combo shows -1 as last update
     * and the value combo as previous update; -2 shows define.
     */
    class DateComboRenderer extends DefaultListCellRenderer
    {
        private boolean mCurrent;

        public DateComboRenderer(boolean isCurrentDate)
        {
            mCurrent = isCurrentDate;
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value,
            int index, boolean isSelected, boolean cellHasFocus)
        {
            // DefaultListCellRenderer returns itself, so the setText calls below change the
            // component returned as c.
            Component c = super.getListCellRendererComponent(list, value,
                index, isSelected, cellHasFocus);
            JulianDay day = null;
            Integer val = null;
            try
            {
                // A non-Integer value such as the "none" string fails the cast and leaves val
                // null, so the default text from super stays.
                val = (Integer) value;
            }
            catch (Exception e)
            {
            }

            if (val != null)
            {
                if (val.intValue() == -1)
                {
                    if (mCurrent)
                        setText(Message.Arg(Application.getResources(), "last.upd"));
                    else
                        setText(Message.Arg(Application.getResources(), "prev.upd"));
                }
                else
                    if (val.intValue() == -2)
                        setText(Message.Arg(Application.getResources(), "define"));
                    else
                    {
                        // Any other number is taken as a Julian day and shown as a Gregorian date
                        // in the application's date format.
                        day = new JulianDay(val.intValue());
                        setText(Application.dateFormat.format(day.GetGregorianDate()));
                    }
            }

            return c;
        }
    }

    /**
     * One check box is reused for every row. It is see-through so the list background shows, and
     * it shows the item's own flag, not the list's selection highlight.
     */
    class ListDataRenderer extends JCheckBox implements ListCellRenderer
    {
        public Component getListCellRendererComponent(JList list, Object value,
            int index, boolean isSelected, boolean cellHasFocus)
        {
            if (value == null)
                return new JLabel("Bad object");

            setOpaque(false);
            setBackground(list.getBackground());

            SelectableItem item = (SelectableItem) value;
            setText(item.toString());
            setSelected(item.isSelected());

            return this;
        }
    }


    /**
     * Toggles the item under the click. mItems must be the same Vector that backs the list, so
     * indices line up. locationToIndex gives -1 only for an empty list, otherwise the nearest
     * cell, so a click below the last row is ignored by the bounds check.
     */
    class ListClickListener extends MouseAdapter
    {
        private Vector mItems;

        public ListClickListener(Vector items)
        {
            mItems = items;
        }

        @Override
        public void mouseClicked(MouseEvent evt)
        {
            JList list = ((JList) evt.getSource());

            int index = list.locationToIndex(evt.getPoint());

            if (index < 0 || !list.getCellBounds(index, index).contains(evt.getPoint()))
                return;

            // Safe to look up by index because ListClickListener and the JList share this one
            // Vector.
            SelectableItem item = (SelectableItem) mItems.elementAt(index);

            boolean selected = item.isSelected();

            item.setSelected(!selected);

            // Changing the item fires no list model event, so a repaint is needed for the new
            // check mark to appear.
            list.repaint();
        }
    }


    /**
     * Pairs a delegate entry with a checked flag. The same objects sit in the shared Vector, so
     * renderer, click listener and save code all see one state.
     */
    class SelectableItem
    {
        private Object  object;
        private boolean selected;

        public SelectableItem(Object object, boolean isSelected)
        {
            this.object = object;
            this.selected = isSelected;
        }

        @Override
        public String toString()
        {
            // The text shown in the lists; it fails if object is null.
            return object.toString();
        }

        public void setSelected(boolean isSelected)
        {
            selected = isSelected;
        }

        public boolean isSelected()
        {
            return selected;
        }

        public Object getObject()
        {
            return object;
        }
    }

	@Override
	public ContextHelpSet GetContextHelp() 
	{
		// Built on the first call and cached, so each later call returns the same set of four help
		// topics.
		if(contextHelp != null)
			return contextHelp;
		
		contextHelp = new ContextHelpSet();
		contextHelp.add(ContextHelpFactory.create("repwiz-inputs", null));
		contextHelp.add(ContextHelpFactory.create("repwiz-inputs-dates", null));
		contextHelp.add(ContextHelpFactory.create("repwiz-inputs-domains", null));
		contextHelp.add(ContextHelpFactory.create("repwiz-inputs-ses", null));
		
		return contextHelp;
	}
}
