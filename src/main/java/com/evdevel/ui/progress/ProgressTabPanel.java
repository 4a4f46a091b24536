/*
 * Shows two read-only tables of running updates, one for single projects and one for multi-project
 * updates, each backed by an UpdatesModel. init reads both lists from the application storage on
 * the calling thread and hands them to the models on the event thread; refresh just repeats init.
 * Each model casts its rows to ProjectUpdate or MultiProjectUpdate by its multiple flag and adds a
 * start-time column after its named columns.
 */
package com.evdevel.ui.progress;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.db.MultiProjectUpdate;
import com.evdevel.db.ProjectUpdate;
import com.evdevel.project.AbstractProject;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.util.Message;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * The tabs over the progress of an update: the running updates of projects and the running
 * multi-project updates, as the application database logs them. The progress panel refreshes
 * them while an update runs.
 */
public class ProgressTabPanel
{
    private final AbstractProject project;
    private final ResourceBundle bundle = AbstractApplication.getBundle();
    private final JTabbedPane tabs = new JTabbedPane();
    private final UpdatesModel projectUpdates = new UpdatesModel(new String[] { "project.name", "status" }, false);
    private final UpdatesModel multipleUpdates = new UpdatesModel(new String[] { "title", "status" }, true);

    public ProgressTabPanel(AbstractProject project)
    {
        this.project = project;
        tabs.addTab(Message.Arg(bundle, "prj.update.log"), new CustomScrollPane(new JTable(projectUpdates)));
        tabs.addTab(Message.Arg(bundle, "multi.update.log"), new CustomScrollPane(new JTable(multipleUpdates)));
    }

    public JComponent getComponent()
    {
        return tabs;
    }

    public int getSelectedTabIndex()
    {
        return tabs.getSelectedIndex();
    }

    public void setSelectedTabIndex(int index)
    {
        // An index outside the tabs is ignored and the selection stays.
        if (index >= 0 && index < tabs.getTabCount())
            tabs.setSelectedIndex(index);
    }

    /** Reads the running updates into the tabs. */
    public void init()
    {
        ApplicationStorage storage = AbstractApplication.GetApplicationStorage();
        // Without storage the tables keep what they already show.
        if (storage == null)
            return;
        final ArrayList projects = storage.getProjectUpdates(true);
        final ArrayList multiple = storage.getMultipleUpdates(true);
        // The storage is read on the caller's thread; only the model update is queued to the event
        // thread, where the tables react to fireTableDataChanged.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                projectUpdates.setRows(projects);
                multipleUpdates.setRows(multiple);
            }
        });
    }

    public void clear()
    {
        // Runs on the caller's thread, unlike init.
        projectUpdates.setRows(new ArrayList());
        multipleUpdates.setRows(new ArrayList());
    }

    /** Called by the progress panel's refresh task. */
    public void refresh(Object task)
    {
        // The task argument is not used.
        init();
    }

    private class UpdatesModel extends AbstractTableModel
    {
        private final String[] columns;
        private final boolean multiple;
        private ArrayList rows = new ArrayList();

        UpdatesModel(String[] columns, boolean multiple)
        {
            this.columns = columns;
            this.multiple = multiple;
        }

        void setRows(ArrayList rows)
        {
            // A null list becomes empty, so getRowCount never meets null.
            this.rows = rows == null ? new ArrayList() : rows;
            fireTableDataChanged();
        }

        public int getRowCount()
        {
            return rows.size();
        }

        public int getColumnCount()
        {
            // One column more than the message keys: with two keys, columns 0 and 1 are named from
            // the bundle and column 2 holds the start time.
            return columns.length + 1;
        }

        public String getColumnName(int column)
        {
            return column == columns.length ? Message.Arg(bundle, "progress.started") : Message.Arg(bundle, columns[column]);
        }

        public Object getValueAt(int row, int column)
        {
            Object update = rows.get(row);
            if (column == columns.length)
            {
                long start = multiple ? ((MultiProjectUpdate) update).getStartTime() : ((ProjectUpdate) update).getStartTime();
                // A start time of zero or less shows blank; any other is formatted in the default
                // locale's date and time style.
                return start <= 0 ? "" : DateFormat.getDateTimeInstance().format(new Date(start));
            }
            if (column == 0)
                return multiple ? ((MultiProjectUpdate) update).getTitle() : ((ProjectUpdate) update).getProjectName();
            // Any column after the first, other than the start column, shows the label; with two
            // keys that is column 1 alone.
            return multiple ? ((MultiProjectUpdate) update).getLabel() : ((ProjectUpdate) update).getLabel();
        }
    }
}
