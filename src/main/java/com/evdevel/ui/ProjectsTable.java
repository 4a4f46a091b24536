/*
 * Wraps a JTable over an AbstractProjectsTableModel and draws ProjectRow cells as either a project
 * name or a last update date. ProjectRow holds the name, id, state and update date of one project,
 * and ProjectsRenderer picks which field to show from the model column, so reordered columns still
 * render correctly.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

public class ProjectsTable {

    protected JTable table;
    protected JTableHeader header;
    protected AbstractProjectsTableModel model;

    /**
     * Loaded from the resource bundle once, when the class is initialised.
     */
    protected final static String neverUpdatedText = Message.Arg(
            AbstractApplication.GetResourceBundle(), "never.updated");

    /**
     * Model column indexes the renderer switches on; any other column renders as empty text.
     */
    public static final int COLUMN_NAME = 0;
    public static final int COLUMN_DATE = 1;

    public ProjectsTable(AbstractProjectsTableModel model) {
        this.model = model;
        table = new JTable(this.model);
        // No vertical gap and one pixel between rows, with the grid hidden, so rows are separated
        // only by spacing.
        table.setIntercellSpacing(new Dimension(0, 1));
        // Applies only to columns whose model reports ProjectRow as the column class; other
        // columns use JTable's default renderers.
        table.setDefaultRenderer(ProjectRow.class, new ProjectsRenderer());
        table.setShowGrid(false);
        header = table.getTableHeader();
    }

    public JTable getTable() {
        return table;
    }

    /**
     * The state is the only field that can change after construction.
     */
    static class ProjectRow {
        private String name;
        private JulianDay date;

        private int id;
        private int state;

        public ProjectRow(String name, int id, int state,
                JulianDay updateDate) {
            this.id = id;
            this.name = name;
            this.state = state;
            this.date = updateDate;
        }

        public void setState(int state) {
            this.state = state;
        }

        public int getState() {
            return state;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public JulianDay getDate() {
            return date;
        }
    }

    public class ProjectsRenderer extends DefaultTableCellRenderer {

        public Component getTableCellRendererComponent(JTable table,
                Object value, boolean isSelected, boolean hasFocus, int row,
                int column) {

            // The view index is converted to a model index so the name or date still shows after
            // the user drags columns into a new order.
            int col = ProjectsTable.this.table.convertColumnIndexToModel(column);

            ProjectRow projectRow = (ProjectRow) value;
            // Null cells are cleared so text from the previously rendered cell does not carry
            // over.
            if (projectRow == null) {
                setText(null);
                setIcon(null);
                return this;
            }

            switch (col) {
            case COLUMN_NAME:
                setText(projectRow.getName());
                break;
            case COLUMN_DATE:
                JulianDay date = projectRow.getDate();
                // A null date or a Julian day value of -1 or -2 shows the never-updated text
                // instead of a date.
                if (date != null &&
                		date.GetJulianDay() != -2 &&
                		date.GetJulianDay() != -1) {
                    setText(projectRow.getDate().toString());
                } else {
                    setText(neverUpdatedText);
                }
                break;
            default:
                setText(null);
            }

            // Colours are set on every call because the renderer component is reused across cells.
            if (!isSelected) {
                setForeground(Color.BLACK);
                setBackground(Color.WHITE);

            } else {
                setBackground(table.getSelectionBackground());
                setForeground(table.getSelectionForeground());
            }
            return this;
        }
    }
}
