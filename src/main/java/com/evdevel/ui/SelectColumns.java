/*
 * A modal dialog that holds one Row per column; each Row carries a pending shown flag kept apart
 * from the column's own. Clicks flip the flag and Up and Down reorder the rows, but no ColumnItem
 * is changed until OK, when collect writes both the visibility and the view index back. Callers
 * construct the dialog and call Show, which blocks until OK or Cancel disposes it.
 */
package com.evdevel.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;

/**
 * The column chooser of the configurable tables: a list of the columns in their current order,
 * each with a box that shows or hides it (columns the user may not hide keep theirs), and
 * buttons that move the selected column up or down. Show returns the columns in the chosen order
 * with their shown state and place set, or null when cancelled.
 */
public class SelectColumns extends JDialog
{
    private final DefaultListModel model = new DefaultListModel();
    private final JList list = new JList(model);
    /**
     * Stays null unless OK is pressed, so Cancel and closing the window both give null.
     */
    private ColumnItem[] result;

    public SelectColumns(JFrame owner, String title, ColumnItem[] columns)
    {
        super(owner, title, true);
        // Sorted copy; the unsorted original is kept for indexOf as the tie-breaker below.
        List<ColumnItem> sorted = new ArrayList<ColumnItem>(Arrays.asList(columns));
        final List<ColumnItem> original = Arrays.asList(columns);
        java.util.Collections.sort(sorted, new Comparator<ColumnItem>()
        {
            public int compare(ColumnItem a, ColumnItem b)
            {
                // shown columns first, in their place; hidden ones after, in model order
                if (a.isVisible() != b.isVisible())
                    return a.isVisible() ? -1 : 1;
                // Shown columns sort by view index only when both are TableColumnInfo; otherwise,
                // like hidden columns, they keep their input order. Example: shown A with view
                // index 2 and shown B with view index 0 give B, A.
                if (a.isVisible() && a instanceof TableColumnInfo && b instanceof TableColumnInfo)
                    return ((TableColumnInfo) a).getViewIndex() - ((TableColumnInfo) b).getViewIndex();
                // indexOf uses equals, so equal items both take the position of the first match.
                return original.indexOf(a) - original.indexOf(b);
            }
        });
        for (ColumnItem c : sorted)
            model.addElement(new Row(c));
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new RowRenderer());
        list.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                int i = list.locationToIndex(e.getPoint());
                // locationToIndex returns the nearest row even for a click below the last row; the
                // bounds check stops such clicks from toggling the last column.
                if (i >= 0 && list.getCellBounds(i, i).contains(e.getPoint()))
                {
                    // A click anywhere on the row toggles it, not only a click on the box.
                    toggle(i);
                }
            }
        });
        JPanel moves = new JPanel(new GridLayout(2, 1, 0, 4));
        JButton up = new JButton("Up");
        JButton down = new JButton("Down");
        up.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                move(-1);
            }
        });
        down.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                move(1);
            }
        });
        moves.add(up);
        moves.add(down);
        JPanel east = new JPanel(new BorderLayout());
        east.add(moves, BorderLayout.NORTH);

        JButton ok = new JButton(AbstractUserInterface.OK_TEXT);
        JButton cancel = new JButton(AbstractUserInterface.CANCEL_TEXT);
        ok.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                result = collect();
                dispose();
            }
        });
        cancel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                result = null;
                dispose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);

        JPanel content = new JPanel(new BorderLayout(5, 5));
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        content.add(new CustomScrollPane(list), BorderLayout.CENTER);
        content.add(east, BorderLayout.EAST);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        setSize(300, 350);
        setLocationRelativeTo(owner);
    }

    /** Shows the dialog and waits; returns the chosen columns, or null when cancelled. */
    public ColumnItem[] Show()
    {
        // Modal, so this blocks until an OK or Cancel listener disposes the dialog.
        setVisible(true);
        return result;
    }

    void toggle(int index)
    {
        Row r = (Row) model.get(index);
        // A column that is not removable can be switched on but never off; once shown, it stays
        // shown.
        if (r.item.isRemovable() || !r.shown)
            r.shown = !r.shown;
        list.repaint();
    }

    void move(int delta)
    {
        int i = list.getSelectedIndex();
        int j = i + delta;
        // Nothing happens when no row is selected (i is -1) or when the move would pass either
        // end.
        if (i < 0 || j < 0 || j >= model.size())
            return;
        Object o = model.remove(i);
        model.add(j, o);
        // The selection follows the moved row, so pressing the button again keeps moving the same
        // column.
        list.setSelectedIndex(j);
    }

    /** The columns in the list's order, with their shown state and place set. */
    ColumnItem[] collect()
    {
        List<ColumnItem> shown = new ArrayList<ColumnItem>();
        List<ColumnItem> hidden = new ArrayList<ColumnItem>();
        for (int i = 0; i < model.size(); i++)
        {
            Row r = (Row) model.get(i);
            r.item.setVisible(r.shown);
            (r.shown ? shown : hidden).add(r.item);
        }
        // Shown columns come first in list order and hidden ones follow; view indices run over the
        // whole array. Example: rows A shown, B hidden, C shown give A=0, C=1, B=2.
        shown.addAll(hidden);
        for (int i = 0; i < shown.size(); i++)
            shown.get(i).setViewIndex(i);
        return shown.toArray(new ColumnItem[shown.size()]);
    }

    private static class Row
    {
        final ColumnItem item;
        boolean shown;

        Row(ColumnItem item)
        {
            this.item = item;
            // The pending flag starts from the column's current state.
            this.shown = item.isVisible();
        }
    }

    /**
     * One check box renders every row, so each call must set every property it uses.
     */
    private static class RowRenderer extends JCheckBox implements ListCellRenderer
    {
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                boolean cellHasFocus)
        {
            Row r = (Row) value;
            setText(r.item.getName());
            setSelected(r.shown);
            // Disabled exactly when toggle would refuse the click; this only changes how the box
            // looks.
            setEnabled(r.item.isRemovable() || !r.shown);
            setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
            setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
            return this;
        }
    }
}
