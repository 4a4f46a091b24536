/*
 * Shows a modal OK/Cancel prompt where the user picks either a tab or a custom text as the CSV
 * separator, and returns the chosen separator string. The constructor builds the controls and then
 * loads the last saved choice from application storage, so the dialog opens in that state.
 * showSeparatorDialog wraps the two option panels in a confirm dialog and stores the selection
 * only when the user presses OK. On any other outcome it returns the values loaded at
 * construction.
 */
package com.evdevel.linkmanager.ui.view.backlinks;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Asks the user for the CSV separator and stores the choice in the application storage.
 */
public class CsvSeparatorDialog
{
    
    private boolean          useTabSeparator;
    private String           customSeparator;

    private JRadioButton     tabRadio;
    private JRadioButton     customRadio;
    private JTextField       customSeparatorField;

    public CsvSeparatorDialog()
    {
        initComponents();
        // Defaults apply when nothing is stored yet: tab is selected and the custom separator is
        // ",".
        useTabSeparator = Application.GetApplicationStorage().getBoolean("MainReport.CSVSeparatorIsTab", true);
        customSeparator = Application.GetApplicationStorage().getString("MainReport.CSVCustomSeparator", ",");
        customSeparatorField.setText(customSeparator);
        // This must run after initComponents, because it touches the radio buttons and text field
        // created there.
        setSeparatorOption(useTabSeparator);
    }

    /**
     * Keeps the radios and the text field consistent, so the field can be edited only while the
     * custom option is selected.
     */
    private void setSeparatorOption(boolean tab)
    {
        tabRadio.setSelected(tab);
        customRadio.setSelected(!tab);
        customSeparatorField.setEnabled(!tab);
    }

    private void initComponents()
    {
        tabRadio = new JRadioButton(Message.Arg(Application.getResourceBundle(), "use.tab.csv.separator"));
        customRadio = new JRadioButton(Message.Arg(Application.getResourceBundle(), "use.custom.csv.separator"));

        tabRadio.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                setSeparatorOption(true);
            }
        });

        customRadio.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                setSeparatorOption(false);
            }
        });

        customSeparatorField = new JTextField(5);

        // The ButtonGroup makes the two radios mutually exclusive at the Swing level.
        ButtonGroup group = new ButtonGroup();
        group.add(tabRadio);
        group.add(customRadio);
    }

    private JPanel createTabPanel()
    {
        JPanel tabPanel = new JPanel(new BorderLayout());
        tabPanel.add(tabRadio, BorderLayout.WEST);
        return tabPanel;
    }

    private JPanel createCustomPanel()
    {
        JPanel customPanel = new JPanel(new BorderLayout());
        customPanel.add(customRadio, BorderLayout.WEST);
        customPanel.add(customSeparatorField, BorderLayout.CENTER);
        return customPanel;
    }

    private void saveSeparatorSettings()
    {
        Application.GetApplicationStorage().setBoolean("MainReport.CSVSeparatorIsTab", tabRadio.isSelected());
        // The custom text is written only when custom is selected, so choosing tab keeps the
        // previously stored custom separator for next time.
        if (customRadio.isSelected())
            Application.GetApplicationStorage().setString("MainReport.CSVCustomSeparator", customSeparatorField.getText());
    }

    public String showSeparatorDialog()
    {
        Object[] separatorOptionComp = new Object[] { createTabPanel(), createCustomPanel() };

        int confirm = JOptionPane.showConfirmDialog(UserInterface.GetFrame(), separatorOptionComp,
                Message.Arg(Application.getResourceBundle(), "csv.dialog.title"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);

        // A result of 0 is JOptionPane.OK_OPTION. Cancel or closing the window returns the values
        // loaded in the constructor, not any edits, and stores nothing.
        if (confirm != 0) return useTabSeparator ? "\t" : customSeparator;

        saveSeparatorSettings();
       
        // The custom text is returned exactly as typed, even if it is empty.
        return tabRadio.isSelected() ? "\t" : customSeparatorField.getText();
    }
}
