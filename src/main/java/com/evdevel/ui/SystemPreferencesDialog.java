/*
 * Lists every string-valued Java system property in a read-only two-column table, sorted by name,
 * inside a modal dialog over the program's main frame. Building the dialog also shows it, so the
 * constructor returns only after the user closes it.
 */
package com.evdevel.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/** Shows the Java system properties the program runs with (the help menu's system properties). */
public class SystemPreferencesDialog extends JDialog
{
    public SystemPreferencesDialog()
    {
        super(AbstractUserInterface.GetFrame(), "System properties", true);
        // Overriding isCellEditable makes every cell read-only; the default model would let the
        // user type into them.
        DefaultTableModel model = new DefaultTableModel(new Object[] {"Property", "Value"}, 0)
        {
            public boolean isCellEditable(int row, int column)
            {
                return false;
            }
        };
        Properties props = System.getProperties();
        // stringPropertyNames skips entries whose key or value is not a String, so only those rows
        // appear; sorting gives a stable alphabetical order, since Properties keeps none.
        List<String> names = new ArrayList<String>(props.stringPropertyNames());
        Collections.sort(names);
        for (String n : names)
            model.addRow(new Object[] {n, props.getProperty(n)});
        JButton close = new JButton(AbstractUserInterface.OK_TEXT);
        close.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                dispose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(close);
        JPanel content = new JPanel(new BorderLayout(5, 5));
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        content.add(new CustomScrollPane(new JTable(model)), BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        setSize(600, 450);
        setLocationRelativeTo(getOwner());
        // The dialog is modal, so this call blocks until the close button disposes it.
        setVisible(true);
    }
}
