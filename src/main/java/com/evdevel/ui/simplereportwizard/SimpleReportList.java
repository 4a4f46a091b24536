/*
 * Shows ReportChoice objects as a one-column JTable without a header. A single shared renderer
 * panel draws every row, with the name and description on the left and the icon on the right.
 * While painting, the renderer stores each icon's area on its choice. The mouse handlers use that
 * area: a single press on the icon, or a double click anywhere else in a row, clicks the choice's
 * magnify button to open the preview. Mouse moves switch the cursor and tooltip to match, and only
 * one row can be selected at a time.
 */
package com.evdevel.ui.simplereportwizard;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.util.VerticalScrollablePanel;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

public class SimpleReportList
{
    private JTable table;
    /**
     * When true, the first row is selected at construction and again whenever getSelectedItem
     * finds nothing selected.
     */
    private boolean selectFirst;


    /**
     * Default row height in pixels; all rows share one height, which the renderer relies on to
     * compute each row's top y.
     */
    public static final int DEFAULT_ROW_HEIGHT = 134;

    private static final Color TITLE_COLOR = new Color(255, 86, 12);
    private static final Color DESCRIPTION_COLOR = new Color(37, 78, 160);


    public SimpleReportList(Vector aList)
    {
        this(aList, false, DEFAULT_ROW_HEIGHT);
    }

    public SimpleReportList(Vector aList, boolean sel, int aRowHeight)
    {
        ObjectTableModel model = new ObjectTableModel(aList);
        table = new JTable(model);
        selectFirst = sel;
        table.setTableHeader(null);
        table.setRowHeight(aRowHeight);

        table.addMouseListener(new MouseListener()
        {
            public void mouseClicked(MouseEvent aEvt)
            {

                // Only the second click of a double click acts; a click off every row gives -1 and
                // is ignored.
                if (aEvt.getClickCount() == 2)
                {
                    int row = table.rowAtPoint(aEvt.getPoint());
                    if (row == -1)
                    {
                        return;
                    }
                    ReportChoice choice = (ReportChoice) table.getModel().getValueAt(row, 0);
                    // The thumbnail's first press already opened the preview.
                    if (!choice.hitTest(aEvt.getPoint()))
                    {
                        choice.getButton().doClick();
                    }
                }
            }

            public void mousePressed(MouseEvent e)
            {
                int row = table.rowAtPoint(e.getPoint());
                if (row == -1)
                {
                    return;
                }
                ReportChoice choice = (ReportChoice) table.getModel().getValueAt(row, 0);
                // Acting on the press rather than in mouseClicked means the preview still opens if
                // the mouse moves slightly before release.
                if (e.getClickCount() == 1 && choice.hitTest(e.getPoint()))
                {
                    choice.getButton().doClick();
                }
            }

            public void mouseReleased(MouseEvent e)
            {
            }

            public void mouseEntered(MouseEvent e)
            {
            }

            public void mouseExited(MouseEvent e)
            {
            }
        }
        );
        table.addMouseMotionListener(new MouseMotionListener()
        {
            public void mouseDragged(MouseEvent e)
            {


            }

            // Runs on every mouse move. Below the last row the cursor is reset. Over a row, the
            // cursor and tooltip show whether a single click or a double click opens the preview
            // at that point.
            public void mouseMoved(MouseEvent e)
            {
                int row = table.rowAtPoint(e.getPoint());
                if (row == -1)
                {
                    table.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    return;
                }
                ReportChoice choice = (ReportChoice) table.getModel().getValueAt(row, 0);
                if (choice.hitTest(e.getPoint()))
                {
                    table.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    table.setToolTipText(Message.Arg(AbstractApplication.ds(), "click.preview"));
                }
                else
                {
                    table.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    table.setToolTipText(Message.Arg(AbstractApplication.ds(), "doubleclick.preview"));
                }

            }
        }
        );
        // Single selection keeps getSelectedRow and getSelectedItem pointing at no more than one
        // choice.
        table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        Renderer r = new Renderer();
        table.setDefaultRenderer(Object.class, r);
        if (selectFirst)
        {
            // select first item
            table.getSelectionModel().addSelectionInterval(0, 0);
        }
    }

    /**
     * Adapts the vector to a read-only, one-column table. Every cell returns the row's element
     * itself, which the renderer and mouse handlers cast to ReportChoice. The vector is held as
     * given, not copied.
     */
    static class ObjectTableModel extends AbstractTableModel
    {

        private Vector mRows;

        public ObjectTableModel(Vector aList)
        {
            mRows = aList;
        }

        public int getRowCount()
        {
            return mRows.size();
        }

        public int getColumnCount()
        {
            return 1;
        }

        public Object getValueAt(int rowIndex, int columnIndex)
        {
            return mRows.get(rowIndex);

        }

        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
            return false;
        }
    }

    /**
     * One panel instance renders every row: each call refills its labels and border and returns
     * itself, so it keeps no per-row state between calls.
     */
    class Renderer extends JPanel implements TableCellRenderer
    {
        private JLabel mThumbnail;
        private JLabel mName;
        private JTextArea mDesc;


        public Renderer()
        {
            super(new BorderLayout(10, 0));
            mThumbnail = new JLabel();
            mName = new JLabel();
            mDesc = new JTextArea();
            mDesc.setBorder(BorderFactory.createEmptyBorder());
            mDesc.setLineWrap(true);
            mDesc.setWrapStyleWord(true);
            mDesc.setFont(mName.getFont());
            mDesc.setFocusable(false);
            mName.setForeground(TITLE_COLOR);
            mName.setFont(new Font(mName.getFont().getName(), Font.BOLD, mName.getFont().getSize() + 2));
            Color bg = Color.WHITE;
            this.setBackground(bg);
            mThumbnail.setBackground(bg);
            mName.setBackground(bg);
            mDesc.setBackground(bg);
            mDesc.setForeground(DESCRIPTION_COLOR);
            JPanel textPanel = new JPanel(new GridBagLayout());
            textPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.anchor = GridBagConstraints.WEST;
            c.weightx = 1;

            textPanel.setBackground(bg);
            textPanel.add(mName, c);
            c.gridy++;
            textPanel.add(Box.createVerticalStrut(5), c);
            c.gridy++;
            textPanel.add(mDesc, c);
            c.gridy++;
            // The trailing glue takes all spare height, which pushes the name and description to
            // the top of the row.
            c.weighty = 1;
            c.fill = GridBagConstraints.VERTICAL;
            textPanel.add(Box.createGlue(), c);

            // The icon sits on the east side; the bounds computed in Build assume it begins where
            // the name label ends.
            add(mThumbnail, BorderLayout.EAST);
            add(textPanel, BorderLayout.CENTER);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            Build(value, isSelected, row);
            return this;
        }

        private void Build(Object aValue, boolean aSelected, int aRow)
        {
            // A null value leaves the panel showing whichever row was built last.
            ReportChoice choice = (ReportChoice) aValue;
            if (choice == null)
            {
                return;
            }
            mName.setText(choice.getName());
            mDesc.setText(choice.getDescription());
            mThumbnail.setIcon(choice.getIcon());
            // The area is estimated from the last layout of this shared panel: x is the name
            // label's right edge, y is the row's top, and the width and height are the icon
            // label's current size. For row 2 at the default height, y is 2 × 134 = 268. Before
            // the panel is laid out the size is 0 by 0, so hitTest returns false.
            int x = mName.getLocation().x + mName.getWidth();
            int y = aRow * table.getRowHeight();
            Rectangle newBounds = new Rectangle(x, y, mThumbnail.getWidth(), mThumbnail.getHeight());
            choice.setBounds(newBounds);
            // The selected and unselected borders are both 3 pixels wide, so selecting a row
            // changes only its colour, not its layout.
            if (aSelected)
            {
                setBorder(BorderFactory.createLineBorder(Color.BLACK, 3));
            }
            else
            {
                setBorder(BorderFactory.createLineBorder(Color.WHITE, 3));
            }

        }

    }

    /**
     * With nothing selected, returns null unless selectFirst is set and rows exist. In that case
     * row 0 is selected and the call repeats once, now taking the normal path because a row is
     * selected.
     */
    public ReportChoice getSelectedItem()
    {
        if (table.getSelectedRowCount() <= 0)
        {
            if (!selectFirst || table.getRowCount() == 0)
            {
                return null;
            }
            table.getSelectionModel().addSelectionInterval(0, 0);
            return getSelectedItem();
        }
        return (ReportChoice) table.getModel().getValueAt(table.getSelectedRow(), 0);
    }


    /**
     * Wraps the table in a vertically scrolling panel inside the application's scroll pane. Call
     * it only once, because a Swing component can have only one parent.
     */
    public JComponent createScrollPane()
    {
        VerticalScrollablePanel p = new VerticalScrollablePanel(new BorderLayout());
        p.add(table, BorderLayout.CENTER);
        return new CustomScrollPane(p);
    }

    public int getSelectedRow()
    {
        return table.getSelectedRow();
    }


}
