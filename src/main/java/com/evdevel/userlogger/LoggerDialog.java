/*
 * Shows the user logger's events in a table, with the selected event's full text below it. Show
 * picks which events to read from UserLogger from the two start times and the project name, puts
 * them into EventsModel through FillModel, then builds the window around GetPanel with a by-email
 * and a close button. GetPanel builds the table and text area once and keeps them, so the embedded
 * panel and the standalone window share one table and model. GetSelectedRow and
 * RestoreRowSelection work only after GetPanel has built the table; a caller refilling the list
 * can read the row, fill the model, then restore the row.
 */
package com.evdevel.userlogger;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.HelpDialog;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * The events viewer: a table of the user logger's events (date, time, type, source, project) and
 * the full text of the selected one. Standalone it shows the events of a project; inside the
 * project manager its panel is filled by LoggerPage.
 */
public class LoggerDialog extends EscapeDialog
{
    public static final String kLineSeparator = System.getProperty("line.separator");

    private static final ResourceBundle bundle = AbstractApplication.getResourceBundle();
    /**
     * Bundle keys of the column headers; the position of each must match its case in getValueAt,
     * so reordering them means changing that switch too.
     */
    private static final String[] columnKeys = { "date", "time", "type", "event.source", "project.name" };

    private JPanel panel;
    private JTable table;
    private JTextArea detailsArea;
    private EventsModel model = new EventsModel();
    private String projectName;
    /**
     * -1 means no start time is set; multiStartAt wins over prjStartAt when both are set.
     */
    private long prjStartAt = -1;
    private long multiStartAt = -1;

    public LoggerDialog(Frame owner, String title, boolean modal)
    {
        super(owner, title, modal);
    }

    public LoggerDialog(Dialog owner, String title, boolean modal)
    {
        super(owner, title, modal);
    }

    /**
     * The events viewer of the main window. With a start time (milliseconds) it shows the log of
     * one update: the project's events since prjStartAt, or every project's events since
     * multiStartAt for a multiple-project update; with both -1, all events of the project.
     */
    public LoggerDialog(Frame owner, HelpDialog helpDialog, boolean modal, long prjStartAt, long multiStartAt)
    {
        super(owner, Message.Arg(bundle, "events.viewer.title"), modal);
        this.prjStartAt = prjStartAt;
        this.multiStartAt = multiStartAt;
    }

    public void SetProjectName(String projectName)
    {
        this.projectName = projectName;
    }

    /** Reads the events to show and shows the window. */
    public void Show()
    {
        try
        {
            UserLogger logger = UserLogger.getInstance();
            // With a multiple-project start time, the query is not narrowed by project, so
            // projectName has no effect here.
            if (multiStartAt != -1)
                FillModel(logger.queryLogEntries(new ArrayList(), -1, 0, multiStartAt, 0, null, -1));
            else if (prjStartAt != -1)
            {
                ArrayList events = new ArrayList();
                // The query returns events of every project since prjStartAt, so they are narrowed
                // to the project here; a null projectName keeps them all.
                for (Object o : logger.queryLogEntries(new ArrayList(), -1, 0, prjStartAt, 0, null, -1))
                    if (projectName == null || projectName.equals(((LogEvent) o).projectName))
                        events.add(o);
                FillModel(events);
            }
            else
                FillModel(logger.readLogEntries(projectName));
        }
        catch (Exception e)
        {
            // A failed read is only logged: the window still opens and lists whatever the model
            // held, an empty list on the first call.
            AbstractApplication.log(Level.INFO, "Could not read the logger events", e);
        }
        JPanel content = (JPanel) getContentPane();
        content.setLayout(new BorderLayout());
        content.add(GetPanel(), BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton close = new JButton(Message.Arg(bundle, "button.close"));
        close.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Only hides the window; the dialog and its model stay in place.
                setVisible(false);
            }
        });
        JButton byEmail = new JButton(Message.Arg(bundle, "pref.log.by.email"));
        byEmail.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                new LogByEmailDialog(LoggerDialog.this).Show();
            }
        });
        buttons.add(byEmail);
        buttons.add(close);
        content.add(buttons, BorderLayout.SOUTH);
        setSize(640, 480);
        setLocationRelativeTo(getOwner());
        setVisible(true);
    }

    public JPanel GetPanel()
    {
        // Later calls return the same panel, so the table, text area and selection listener are
        // never built twice.
        if (panel != null)
            return panel;
        table = new JTable(model);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        detailsArea = new JTextArea();
        detailsArea.setEditable(false);
        detailsArea.setLineWrap(true);
        detailsArea.setWrapStyleWord(true);
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                int row = table.getSelectedRow();
                // The row is -1 when nothing is selected, for example after the model is refilled,
                // and the text then clears; the caret move shows a long text from its start.
                detailsArea.setText(row < 0 ? "" : model.getEvent(row).getDescription());
                detailsArea.setCaretPosition(0);
            }
        });
        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
                new CustomScrollPane(table), new CustomScrollPane(detailsArea));
        // The table gets 70% of any extra height when the split is resized.
        split.setResizeWeight(0.7);
        panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        panel.add(split, BorderLayout.CENTER);
        return panel;
    }

    /** Replaces the listed events; null empties the list. */
    public void FillModel(ArrayList events)
    {
        model.setEvents(events);
    }

    public int GetSelectedRow()
    {
        // -1 until GetPanel has built the table, the same as no selection.
        return table == null ? -1 : table.getSelectedRow();
    }

    /** Selects the row again when it still exists. */
    public void RestoreRowSelection(int row)
    {
        // The row is checked against the current count because the list may have shrunk: row 5
        // after a refill with 3 events is ignored.
        if (table != null && row >= 0 && row < model.getRowCount())
            table.getSelectionModel().setSelectionInterval(row, row);
    }

    static class EventsModel extends AbstractTableModel
    {
        private ArrayList events = new ArrayList();

        void setEvents(ArrayList list)
        {
            // The list is copied, so later changes to the caller's list do not reach the table
            // without a fireTableDataChanged.
            events = list != null ? new ArrayList(list) : new ArrayList();
            fireTableDataChanged();
        }

        LogEvent getEvent(int row)
        {
            return (LogEvent) events.get(row);
        }

        public int getRowCount()
        {
            return events.size();
        }

        public int getColumnCount()
        {
            return columnKeys.length;
        }

        public String getColumnName(int column)
        {
            // The header text comes from the bundle each time a header is asked for.
            return Message.Arg(bundle, columnKeys[column]);
        }

        public Object getValueAt(int row, int column)
        {
            LogEvent event = getEvent(row);
            switch (column)
            {
                case 0:
                    return event.getDateText();
                case 1:
                    return event.getTimeText();
                case 2:
                    return event.getTypeName();
                case 3:
                    return event.getSourceName();
                // Column 4, and any index above it, gives the project name.
                default:
                    return event.projectName;
            }
        }
    }
}
