/*
 * Keeps the committed order and ticks in fields that hold positions: order[p] is the item index at
 * position p and select[p] is the tick at p. Show edits clones, so Cancel leaves the fields
 * untouched and OK replaces them with the edited arrays. Moves swap both arrays together, so a
 * tick travels with its item. Item names are message keys looked up in the bundle.
 */
package com.evdevel.ui;

import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

/**
 * Lets the user pick items and put them in order: each row is one item (its name a message key)
 * with a tick; Up and Down move the selected row. GetOrder gives the item index at each position,
 * GetSelect the tick at each position. Items listed as fixed stay ticked.
 */
public class SelectItemsAndOrder
{
    private final JDialog owner;
    private final ResourceBundle bundle;
    private final String[] names;
    private final String title;
    private final int[] fixed;
    private int[] order;
    private boolean[] select;
    private int result = JOptionPane.CANCEL_OPTION;

    public SelectItemsAndOrder(JDialog owner, ResourceBundle bundle, String[] names, int[] order, boolean[] select,
        String title, int[] fixed)
    {
        this.owner = owner;
        this.bundle = bundle;
        // A null name array means zero items and an empty list.
        this.names = names == null ? new String[0] : names;
        this.title = title;
        this.fixed = fixed == null ? new int[0] : fixed;
        // An order or selection that does not cover every item starts from the natural order, all ticked.
        this.order = new int[this.names.length];
        this.select = new boolean[this.names.length];
        // An order of the right length is taken as given; it must be a permutation of 0..n-1,
        // because its values index names.
        boolean validOrder = order != null && order.length == this.names.length;
        for (int i = 0; i < this.names.length; i++)
        {
            this.order[i] = validOrder ? order[i] : i;
            // Example: three names and a select array of length two leave all three ticked.
            this.select[i] = select == null || select.length != this.names.length || select[i];
        }
    }

    /**
     * Linear scan; fixed holds item indices, not positions.
     */
    private boolean isFixed(int item)
    {
        for (int i = 0; i < fixed.length; i++)
            if (fixed[i] == item)
                return true;
        return false;
    }

    public int[] GetOrder()
    {
        return order;
    }

    public boolean[] GetSelect()
    {
        return select;
    }

    /** Opens the dialog; JOptionPane.OK_OPTION when the user confirms, else CANCEL_OPTION. */
    public int Show()
    {
        // Clones, so edits do not reach the fields until OK.
        final int[] newOrder = order.clone();
        final boolean[] newSelect = select.clone();
        final AbstractTableModel model = new AbstractTableModel()
        {
            public int getRowCount()
            {
                return newOrder.length;
            }

            public int getColumnCount()
            {
                return 2;
            }

            public Class getColumnClass(int column)
            {
                return column == 0 ? Boolean.class : String.class;
            }

            public boolean isCellEditable(int row, int column)
            {
                // The box of a fixed item cannot be edited, and getValueAt always shows it ticked,
                // whatever newSelect holds.
                return column == 0 && !isFixed(newOrder[row]);
            }

            public Object getValueAt(int row, int column)
            {
                if (column == 0)
                    return Boolean.valueOf(newSelect[row] || isFixed(newOrder[row]));
                // The text of the item at this row, looked up by its key.
                return Message.Arg(bundle, names[newOrder[row]]);
            }

            public void setValueAt(Object value, int row, int column)
            {
                // Only column 0 can be edited, so value is the Boolean from the check box.
                newSelect[row] = Boolean.TRUE.equals(value);
                fireTableCellUpdated(row, column);
            }
        };
        final JTable table = new JTable(model);
        table.setTableHeader(null);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getColumnModel().getColumn(0).setMaxWidth(30);

        final JDialog dialog = new JDialog(owner, title, true);
        JButton up = new JButton(Message.Arg(bundle, "up"));
        JButton down = new JButton(Message.Arg(bundle, "down"));
        ActionListener move = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                int row = table.getSelectedRow();
                // Any action command other than "up" moves the row down.
                int other = row + (e.getActionCommand().equals("up") ? -1 : 1);
                if (row < 0 || other < 0 || other >= newOrder.length)
                    return;
                int item = newOrder[row];
                newOrder[row] = newOrder[other];
                newOrder[other] = item;
                boolean ticked = newSelect[row];
                newSelect[row] = newSelect[other];
                newSelect[other] = ticked;
                // A full data change makes JTable clear its selection, so the moved row is
                // selected again.
                model.fireTableDataChanged();
                table.setRowSelectionInterval(other, other);
            }
        };
        up.setActionCommand("up");
        down.setActionCommand("down");
        up.addActionListener(move);
        down.addActionListener(move);
        JPanel moveButtons = new JPanel(new GridLayout(2, 1, 0, 4));
        moveButtons.add(up);
        moveButtons.add(down);
        JPanel east = new JPanel(new BorderLayout());
        east.add(moveButtons, BorderLayout.NORTH);

        JButton ok = new JButton(Message.Arg(bundle, "button.ok"));
        ok.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Fixed items are ticked on OK, so GetSelect reports them as true even if
                // newSelect was never set.
                for (int i = 0; i < newOrder.length; i++)
                    newSelect[i] = newSelect[i] || isFixed(newOrder[i]);
                // The fields now point to the edited arrays; arrays returned by earlier GetOrder
                // or GetSelect calls keep the old values.
                order = newOrder;
                select = newSelect;
                result = JOptionPane.OK_OPTION;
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
        JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        south.add(ok);
        south.add(cancel);

        JPanel content = new JPanel(new BorderLayout(6, 6));
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        content.add(new JScrollPane(table), BorderLayout.CENTER);
        content.add(east, BorderLayout.EAST);
        content.add(south, BorderLayout.SOUTH);
        dialog.setContentPane(content);
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
        // Reset, so that cancelling a second Show does not report an earlier OK.
        result = JOptionPane.CANCEL_OPTION;
        // Modal, so this returns only after OK or Cancel disposes the dialog.
        dialog.setVisible(true);
        return result;
    }
}
