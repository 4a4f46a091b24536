/*
 * Loads a project's report templates and its chosen template ids from application storage, shows
 * them as a tick list in a modal dialog, and on OK writes the ticked ids back when editing is
 * allowed. The templates list holds the rows in storage order with repeated ids dropped, and the
 * selected set holds the chosen ids as strings; the table model reads and changes that set
 * directly. Constructing the object shows the dialog and returns once it is closed.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.project.AbstractProject;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Chooses the report templates of the project that are made after each of its updates. Opens at
 * once; OK writes the choice when the user may edit the project.
 */
public class TemplateSelectionDialog
{
    private final ResourceBundle bundle = AbstractApplication.getBundle();
    private final ArrayList templates = new ArrayList();
    /**
     * Holds ids in decimal string form: a template with id 7 counts as chosen only when the set
     * contains "7", so ids loaded from storage match only if they are stored that way.
     */
    private final HashSet selected = new HashSet();

    public TemplateSelectionDialog(Frame owner, final AbstractProject project, final boolean editable)
    {
        final ApplicationStorage storage = AbstractApplication.GetApplicationStorage();
        final int projectId = project.getProjectId();
        // Integer ids seen so far; it lives only for the addTemplates call that filters out
        // repeats.
        HashSet ids = new HashSet();
        addTemplates(storage.getProjectReportTemplates(projectId), ids);
        Collection chosen = storage.getProjectReportIds(projectId);
        // A null result leaves nothing ticked.
        if (chosen != null)
            selected.addAll(chosen);

        AbstractTableModel model = new AbstractTableModel()
        {
            public int getRowCount()
            {
                return templates.size();
            }

            public int getColumnCount()
            {
                return 2;
            }

            public String getColumnName(int column)
            {
                return column == 0 ? "" : Message.Arg(bundle, "prj.reports.generate.after.update");
            }

            public Class getColumnClass(int column)
            {
                return column == 0 ? Boolean.class : String.class;
            }

            public boolean isCellEditable(int row, int column)
            {
                // Only the tick column can change, and only when the dialog was opened as
                // editable; names are always read-only.
                return editable && column == 0;
            }

            public Object getValueAt(int row, int column)
            {
                ReportUITemplate template = (ReportUITemplate) templates.get(row);
                if (column == 1)
                    return template.GetName();
                return Boolean.valueOf(selected.contains(String.valueOf(template.GetId())));
            }

            public void setValueAt(Object value, int row, int column)
            {
                String id = String.valueOf(((ReportUITemplate) templates.get(row)).GetId());
                // Any value but Boolean.TRUE, including null, clears the tick.
                if (Boolean.TRUE.equals(value))
                    selected.add(id);
                else
                    selected.remove(id);
                // Tells the table the cell changed so it repaints the new tick state.
                fireTableCellUpdated(row, column);
            }
        };
        JTable table = new JTable(model);
        // Narrows the check box column so the names take the rest of the width.
        table.getColumnModel().getColumn(0).setMaxWidth(30);

        final JDialog dialog = new JDialog(owner, Message.Arg(bundle, "choosetemplates.title"), true);
        JButton ok = new JButton(Message.Arg(bundle, "button.ok"));
        ok.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // A read-only dialog discards the ticks, and Cancel always does, since selected
                // reaches storage only here.
                if (editable)
                    storage.saveProjectReportIds(projectId, selected);
                dialog.dispose();
            }
        });
        JButton cancel = new JButton(Message.Arg(bundle, "button.cancel"));
        cancel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                dialog.dispose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        JPanel content = new JPanel(new BorderLayout(0, 6));
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        content.add(new JScrollPane(table), BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        dialog.setContentPane(content);
        dialog.setSize(420, 360);
        dialog.setLocationRelativeTo(owner);
        dialog.setVisible(true);
    }

    /**
     * Keeps the first template of each id in list order and skips later ones with that id, because
     * ids.add returns false for an id already present; a null list adds nothing.
     */
    private void addTemplates(Collection list, HashSet ids)
    {
        if (list == null)
            return;
        for (java.util.Iterator it = list.iterator(); it.hasNext();)
        {
            ReportUITemplate template = (ReportUITemplate) it.next();
            if (ids.add(Integer.valueOf(template.GetId())))
                templates.add(template);
        }
    }
}
