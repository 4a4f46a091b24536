package com.evdevel.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

/**
 * Helpers the screens share: the colour chooser dialog, the window that owns a component, the
 * program's look of titles and tables, and the CSV export of a table or list as it is shown.
 */
public class ColorChooser
{
    /** Opens the colour chooser; returns the chosen colour, or null when cancelled. */
    public static Color chooseColor(String title, Component parent, Color initial, String key)
    {
        return JColorChooser.showDialog(parent, title, initial);
    }

    public static Color showDialog(String title, Component parent, Color initial, String key)
    {
        return chooseColor(title, parent, initial, key);
    }

    /** The window that holds the component, or the main frame when it is in none. */
    public static Window getOwnerWindow(Component c)
    {
        Window w = c == null ? null : (c instanceof Window ? (Window) c : SwingUtilities.getWindowAncestor(c));
        return w != null ? w : AbstractUserInterface.GetFrame();
    }

    public static Window getParentWindow(Component c)
    {
        return getOwnerWindow(c);
    }

    /** The look of a panel of menu links: white background. */
    public static void applyTo(JComponent panel)
    {
        panel.setOpaque(true);
        panel.setBackground(ColorScheme.normalBackground);
    }

    /** A title label above a list or tree: header colours, and the view on white. */
    public static void applyColors(JLabel title, JComponent view)
    {
        title.setOpaque(true);
        title.setBackground(ColorScheme.headerBackground);
        title.setForeground(ColorScheme.headerForeground);
        if (view != null)
            view.setBackground(ColorScheme.normalBackground);
    }

    public static void attach(JLabel title, JComponent view)
    {
        applyColors(title, view);
    }

    /** The program's table look: no grid, the scheme's selection colours. */
    public static void styleTable(JTable table)
    {
        table.setShowGrid(false);
        table.setBackground(ColorScheme.normalBackground);
        table.setForeground(ColorScheme.normalForeground);
        table.setSelectionBackground(ColorScheme.getSelectedBackground());
        table.setSelectionForeground(ColorScheme.getSelectedForeground());
    }

    public static void configureTable(JTable table)
    {
        styleTable(table);
    }

    /**
     * Writes the rows of a table (its columns in the order shown, a header line first) or the
     * items of a list to file, the cells joined by separator and quoted where needed.
     */
    public static void exportTable(JComponent view, File file, Object separator)
    {
        String sep = separator == null ? "," : separator.toString();
        try
        {
            Writer w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            try
            {
                if (view instanceof JTable)
                {
                    JTable table = (JTable) view;
                    TableModel model = table.getModel();
                    int cols = table.getColumnCount();
                    for (int c = 0; c < cols; c++)
                        w.write((c > 0 ? sep : "") + quote(table.getColumnName(c), sep));
                    w.write("\r\n");
                    for (int r = 0; r < table.getRowCount(); r++)
                    {
                        int mr = table.convertRowIndexToModel(r);
                        for (int c = 0; c < cols; c++)
                        {
                            Object v = model.getValueAt(mr, table.convertColumnIndexToModel(c));
                            w.write((c > 0 ? sep : "") + quote(v == null ? "" : v.toString(), sep));
                        }
                        w.write("\r\n");
                    }
                }
                else if (view instanceof JList)
                {
                    ListModel model = ((JList) view).getModel();
                    for (int i = 0; i < model.getSize(); i++)
                    {
                        Object v = model.getElementAt(i);
                        w.write(quote(v == null ? "" : v.toString(), sep) + "\r\n");
                    }
                }
            }
            finally
            {
                w.close();
            }
        }
        catch (IOException e)
        {
            javax.swing.JOptionPane.showMessageDialog(getOwnerWindow(view), e.getMessage(), null, javax.swing.JOptionPane.ERROR_MESSAGE);
        }
    }

    public static void exportCsv(JComponent view, File file, Object separator)
    {
        exportTable(view, file, separator);
    }

    static String quote(String s, String sep)
    {
        if (s.contains(sep) || s.contains("\"") || s.contains("\n") || s.contains("\r"))
            return "\"" + s.replace("\"", "\"\"") + "\"";
        return s;
    }
}
