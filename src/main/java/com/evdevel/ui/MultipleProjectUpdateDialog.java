/*
 * Shows a modal dialog with one checkbox row per stored project, a minute spinner and OK/Cancel. A
 * click toggles the Item behind a row; the renderer only paints that state. OK turns the checked
 * items into a ProjectList and reads the spinner, and both go into fields that the getters return
 * after DisplayDialog has returned. Call DisplayDialog first, since the getters only read what the
 * last run left.
 */
package com.evdevel.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.ListCellRenderer;
import javax.swing.SpinnerNumberModel;

import com.evdevel.AbstractApplication;
import com.evdevel.data.ProjectList;
import com.evdevel.db.CachedDatabaseBase;
import com.evdevel.resultset.ProjectListElement;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.util.HelpDialog;
import com.evdevel.util.Message;

/**
 * Chooses the projects of a multiple project update, the minutes to wait between two projects,
 * and (with the given button) the update options. After DisplayDialog, the chosen projects are
 * GetMultipleProjectsTemplate (null when cancelled or none chosen) and the gap GetTimeGap.
 */
public class MultipleProjectUpdateDialog
{
    private final JFrame owner;
    private final HelpDialog helpDialog;
    private final JButton optionsButton;
    private ProjectList chosen;
    private int timeGap;

    public MultipleProjectUpdateDialog(JFrame owner, HelpDialog helpDialog, JButton optionsButton)
    {
        this.owner = owner;
        this.helpDialog = helpDialog;
        this.optionsButton = optionsButton;
    }

    public void DisplayDialog()
    {
        // Reset so that Cancel, or closing the window, leaves the result null. timeGap is not
        // reset and keeps the value of an earlier OK.
        chosen = null;
        final JDialog dialog = new JDialog(owner, text("multiple.update"), true);
        // With no result set the list stays empty, so OK then yields null.
        final ProjectResultSet projects = AbstractApplication.GetApplicationStorage()
                .getProjectsResultSet((CachedDatabaseBase) null);
        final Vector<Item> items = new Vector<Item>();
        if (projects != null)
            for (Object id : projects.GetProjectsIds())
            {
                int projectId = ((Number) id).intValue();
                items.add(new Item(projectId, projects.GetProjectName(projectId)));
            }
        final JList list = new JList(items);
        list.setCellRenderer(new ItemRenderer());
        list.addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                int i = list.locationToIndex(e.getPoint());
                // locationToIndex gives the nearest row even for a click below the last one. The
                // bounds check makes only clicks on a row toggle it.
                if (i >= 0 && list.getCellBounds(i, i).contains(e.getPoint()))
                {
                    items.get(i).checked = !items.get(i).checked;
                    // The flag changes inside the item without any model event, so the list has to
                    // be repainted by hand.
                    list.repaint();
                }
            }
        });
        // Starts at 0 and accepts 0 to 1440 minutes (one day) in steps of 1.
        final JSpinner gap = new JSpinner(new SpinnerNumberModel(0, 0, 24 * 60, 1));

        JButton ok = new JButton(AbstractUserInterface.OK_TEXT);
        JButton cancel = new JButton(AbstractUserInterface.CANCEL_TEXT);
        ok.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                ArrayList elements = new ArrayList();
                // Keeps the list order, so the projects are chosen in the order they are listed.
                for (Item item : items)
                    if (item.checked)
                        elements.add(new ProjectListElement(projects.GetProjectInfo(item.id)));
                // No checked project gives null, the same result as Cancel.
                chosen = elements.isEmpty() ? null : new ProjectList(text("multiple.update"), -1, elements);
                // The spinner model holds a Number, so intValue gives whole minutes.
                timeGap = ((Number) gap.getValue()).intValue();
                dialog.dispose();
            }
        });
        cancel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                dialog.dispose();
            }
        });
        JPanel gapPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        gapPanel.add(new JLabel(text("multiple.update.gap")));
        gapPanel.add(gap);
        JPanel optionsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // Adding the caller's button to this panel takes it out of any container it was in before,
        // as a Swing component has one parent.
        if (optionsButton != null)
            optionsPanel.add(optionsButton);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        if (helpDialog != null)
        {
            JButton help = new JButton(AbstractUserInterface.HELP_TEXT);
            helpDialog.enableHelpOnButton("multipleupdate", help);
            buttons.add(help);
        }
        JPanel south = new JPanel(new BorderLayout());
        south.add(gapPanel, BorderLayout.NORTH);
        south.add(optionsPanel, BorderLayout.CENTER);
        south.add(buttons, BorderLayout.SOUTH);
        JPanel content = new JPanel(new BorderLayout(5, 5));
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        content.add(new CustomScrollPane(list), BorderLayout.CENTER);
        content.add(south, BorderLayout.SOUTH);
        dialog.setContentPane(content);
        // A fixed size rather than pack, so a long project list scrolls instead of growing the
        // dialog.
        dialog.setSize(400, 400);
        dialog.setLocationRelativeTo(owner);
        // Blocks here because the dialog is modal, until OK or Cancel disposes it.
        dialog.setVisible(true);
    }

    private static String text(String key)
    {
        return Message.Arg(AbstractApplication.getResourceBundle(), key);
    }

    public ProjectList GetMultipleProjectsTemplate()
    {
        return chosen;
    }

    /** Minutes between the updates of two projects. */
    public int GetTimeGap()
    {
        return timeGap;
    }

    /**
     * Holds one row's project id, shown name and checked state. The check lives here and not in
     * the list's selection.
     */
    private static class Item
    {
        final int id;
        final String name;
        boolean checked;

        Item(int id, String name)
        {
            this.id = id;
            this.name = name;
        }
    }

    /**
     * One checkbox is reused to paint every row. It takes the list's background for each row, so
     * selected rows look like the others and only the check shows.
     */
    private static class ItemRenderer extends JCheckBox implements ListCellRenderer
    {
        public Component getListCellRendererComponent(JList l, Object value, int index, boolean isSelected,
                boolean cellHasFocus)
        {
            Item item = (Item) value;
            setText(item.name);
            setSelected(item.checked);
            setBackground(l.getBackground());
            return this;
        }
    }
}
