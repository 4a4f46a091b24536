/*
 * Modal dialog for browsing the layouts, seeing which reports each one includes, and adding,
 * editing or removing layouts before they are saved. The constructor builds the widgets, wires the
 * listeners and then shows the dialog modally, so construction blocks until Ok or Cancel hides it.
 * A change of selection in the layout list drives PopulateReportsList and EnableButtons. Add and
 * Edit open a nested modal EditDialog that shows every report as a checkable row and writes the
 * checked report ids back into a Layout. The layout Vector passed in is shared and changed in
 * place: Ok removes Layout.DEFAULT and hands the Vector to application storage, while Cancel only
 * hides the dialog and does not undo changes already made to the Vector.
 */
package com.evdevel.ui.layout;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.ToolPanelBase;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.Message;
import com.evdevel.util.StringComparator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Dialog for managing the report layouts: adding, editing and removing
 * layouts and showing the reports each layout contains.
 */
public class LayoutManager extends EscapeDialog {

    /**
     * View of mList. After each add or remove, setListData is called again so the view shows the
     * current contents, and its indexes line up with mList.
     */
    private JList mUIList;
    /**
     * Caller's Vector of Layout objects. Entries are cast to Layout everywhere, so any other
     * element type fails with a ClassCastException.
     */
    private Vector mList;
    private JTextArea mReportList;
    private JButton mAdd, mRemove, mEdit, mOk, mCancel;
    /**
     * Report panels cast to ToolPanelBase. Their order here sets the order of both the report text
     * and the rows in EditDialog.
     */
    private Vector mReports;

    public LayoutManager(Vector list, Vector reportList)
    {
        // Modal dialog owned by the application frame, with its title looked up in the dictionary.
        super(AbstractUserInterface.GetFrame(), Message.Arg(AbstractApplication.getDictionary(), "layout.manager"), true);

        mList = list;
        mUIList = new JList(mList);
        // 0 is ListSelectionModel.SINGLE_SELECTION, so getSelectedIndex and getSelectedValue
        // always refer to the one chosen layout.
        mUIList.setSelectionMode(0);

        mReportList = new JTextArea();
        // The text area takes the list's font so the two columns look alike.
        mReportList.setFont(mUIList.getFont());
        mReportList.setEditable(false);

        mAdd = new JButton(Message.Arg(AbstractApplication.getDictionary(), "button.add"));
        mRemove = new JButton(Message.Arg(AbstractApplication.getDictionary(), "button.remove"));
        mEdit = new JButton(Message.Arg(AbstractApplication.getDictionary(), "button.edit"));

        mOk = new JButton(AbstractUserInterface.OK_TEXT);
        mCancel = new JButton(AbstractUserInterface.CANCEL_TEXT);

        mReports = reportList;
        BuildPanel();

        // Nothing is selected yet, so Edit and Remove start disabled.
        EnableButtons();

        setSize(400, 400);
        setLocationRelativeTo(AbstractUserInterface.GetFrame());
        // Because the dialog is modal, this call blocks until DoOk or DoCancel hides it.
        setVisible(true);
    }

    /**
     * OK and Cancel sit south; the centre puts the layout list above the report text in a two-row
     * grid, with Add, Edit and Remove stacked at the top of the east side.
     */
    private void BuildPanel() {
        JPanel pp = (JPanel) getContentPane();
        pp.setLayout(new BorderLayout(3, 3));

        // button panel
        JPanel bp = new JPanel(new FlowLayout());
        bp.add(mOk);
        bp.add(mCancel);

        JPanel p = new JPanel(new GridLayout(3, 1, 3, 3));
        p.add(mAdd);
        p.add(mEdit);
        p.add(mRemove);

        pp.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // reports panel
        JPanel np = new JPanel(new BorderLayout(3, 3));
        JPanel tp = new JPanel(new BorderLayout());
        // NORTH keeps the three buttons at their natural height instead of stretching them down
        // the whole side.
        tp.add(p, BorderLayout.NORTH);
        np.add(tp, BorderLayout.EAST);

        // tp is reused here for the two-row grid that holds the list and the report text.
        tp = new JPanel(new GridLayout(2, 1, 2, 2));
        tp.add(new JScrollPane(mUIList));

        // Each selection change rebuilds the report text and re-enables or disables Edit and
        // Remove.
        mUIList.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                PopulateReportsList();
                EnableButtons();
            }
        });

        JPanel rep = new JPanel(new BorderLayout());
        rep.add(new JLabel(Message.Arg(AbstractApplication.getDictionary(), "rep.menu")), BorderLayout.NORTH);
        rep.add(new JScrollPane(mReportList), BorderLayout.CENTER);

        tp.add(rep);
        np.add(tp, BorderLayout.CENTER);

        // layout action listeners
        mOk.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                DoOk();
            }
        });

        mCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                DoCancel();
            }
        });

        mEdit.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                DoEdit();
            }
        });

        mAdd.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                DoAdd();
            }
        });

        mRemove.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                DoRemove();
            }
        });

        pp.add(np, BorderLayout.CENTER);

        pp.add(bp, BorderLayout.SOUTH);
    }

    private void DoCancel() {
        setVisible(false);
    }

    private void DoOk() {
        // Vector.remove(Object) drops the first equal element and does nothing if there is none,
        // so DEFAULT is never saved. The caller's Vector no longer holds it afterwards either.
        mList.remove(Layout.DEFAULT);
        AbstractApplication.GetApplicationStorage().saveLayouts(mList);
        setVisible(false);
    }

    private void DoAdd() {
        // EditDialog is modal, so this returns only after the user closes it. A null layout means
        // a new one is being created.
        new EditDialog(null);
        // Refresh the view whether or not a layout was actually added.
        mUIList.setListData(mList);
        EnableButtons();
    }

    private void DoRemove() {
        int index = mUIList.getSelectedIndex();
        if (index == -1) return;

        Layout layout = (Layout) mList.get(index);

        // Built-in layouts are left in place with no message, even though Remove is enabled for
        // them.
        if (Layout.isBuiltIn(layout)) return;

        // Removal is by equality, which takes out the first matching element.
        mList.remove(layout);

        mUIList.setListData(mList);
        EnableButtons();
    }

    private void DoEdit() {
        int index = mUIList.getSelectedIndex();
        if (index == -1) return;

        Layout layout = (Layout) mList.get(index);

        if (Layout.isBuiltIn(layout)) return;

        // The layout is edited in place, and its name is not changed, so the list needs no refresh
        // here. AddLayout updates the report text itself.
        new EditDialog(layout);
    }

    /**
     * Case-insensitive match with whitespace trimmed on both sides, checked against every layout
     * including built-in ones. For example, " Sales " matches "sales".
     */
    private boolean NameExists(String name) {
        for (int i = 0; i < mList.size(); i++)
            if (((Layout) mList.get(i)).getName().trim().toLowerCase()
                    .equals(name.toLowerCase().trim())) return true;
        return false;
    }

    /**
     * Add is always enabled; Edit and Remove need a selected row.
     */
    public void EnableButtons() {
        int selected = mUIList.getSelectedIndex();
        mEdit.setEnabled(selected != -1);
        mRemove.setEnabled(selected != -1);
    }

    public void PopulateReportsList() {
        Layout l = (Layout) mUIList.getSelectedValue();
        // With no selection, the text is cleared.
        if (l == null) mReportList.setText("");
        else {
            Vector reports = new Vector();
            for (Object mReport : mReports) {
                ToolPanelBase report = (ToolPanelBase) mReport;
                // A report is listed when the layout contains its mode id. Names appear one per
                // line in mReports order.
                if (l.containsReport(report.getMode()))
                    reports.add(report);
            }

            mReportList.setText("");
            for (int i = 0; i < reports.size(); i++) {
                ToolPanelBase report = (ToolPanelBase) reports.get(i);
                mReportList.append(report.getDisplayName() + "\n");
            }

            // Moving the caret to 0 scrolls the text area back to the top after appending.
            mReportList.setCaretPosition(0);
        }
    }

    /**
     * Nested modal editor. A null Layout means a new layout is being created, and every row starts
     * checked; otherwise each row starts with the layout's current membership.
     */
    class EditDialog extends EscapeDialog {
        JList mReportsList = new JList();
        JButton mOkButton;
        JButton mCancelButton;
        Layout mLayout;
        /**
         * One ReportChoice per report, in mReports order. The rows flip these objects directly,
         * and AddLayout reads them back; they are local to this dialog, so Cancel leaves mLayout
         * untouched.
         */
        Vector mData;

        public EditDialog(Layout layout) {
            super(LayoutManager.this, Message.Arg(AbstractApplication.getDictionary(), "button.edit"), true);
            mReportsList.setCellRenderer(new ListRenderer());
            mReportsList.addMouseListener(new SelectionToggler());
            mOkButton = new JButton(AbstractUserInterface.OK_TEXT);
            mCancelButton = new JButton(AbstractUserInterface.CANCEL_TEXT);
            mLayout = layout;
            mData = new Vector();
            for (int i = 0; i < mReports.size(); i++) {
                ToolPanelBase report = (ToolPanelBase) mReports.get(i);
                // Default used for a new layout, so every report starts checked.
                boolean contains = true;

                if (mLayout != null) contains = mLayout.containsReport(report.getMode());

                mData.add(new ReportChoice(report.getDisplayName(), contains, report
                        .getMode()));
            }

            mReportsList.setListData(mData);
            mOkButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    AddLayout();
                }
            });

            mCancelButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    Cancel();
                }
            });

            JPanel p = (JPanel) getContentPane();
            p.setLayout(new BorderLayout(3, 3));

            p.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            p.add(new JScrollPane(mReportsList), BorderLayout.CENTER);

            JPanel bp = new JPanel(new FlowLayout());
            bp.add(mOkButton);
            bp.add(mCancelButton);
            p.add(bp, BorderLayout.SOUTH);

            setSize(300, 300);
            setLocationRelativeTo(LayoutManager.this);
            // Blocks until AddLayout or Cancel hides the dialog.
            setVisible(true);
        }

        /**
         * Keeps asking until the user enters a non-blank name not already in mList, or cancels,
         * which returns null. For example, entering "  " shows a warning and asks again. Each
         * retry goes through recursion, adding one stack frame.
         */
        public String GetValidName() {
            String name = JOptionPane.showInputDialog(Message.Arg(
                    AbstractApplication.getDictionary(), "layout.def.name"));

            if (name == null) return null;
            name = name.trim();
            // Checked after trimming, so whitespace-only input counts as empty.
            if (name.length() == 0) {
                JOptionPane.showMessageDialog(AbstractUserInterface.GetFrame(), Message
                        .Arg(AbstractApplication.getDictionary(), "name.not.empty") + " !",
                        Message.Arg(AbstractApplication.getDictionary(), "warning"),
                        JOptionPane.WARNING_MESSAGE);
                return GetValidName();
            }

            if (NameExists(name)) {
                JOptionPane.showMessageDialog(this, Message.Arg(
                        AbstractApplication.getDictionary(), "layout.def.same"), Message.Arg(
                        AbstractApplication.getDictionary(), "warning"),
                        JOptionPane.WARNING_MESSAGE);
                return GetValidName();
            }

            return name;
        }

        public void AddLayout() {
            // at least one panel has to be selected
            boolean found = false;
            for (int i = 0; i < mData.size(); i++) {
                ReportChoice data = (ReportChoice) mData.get(i);
                if (data.selected) {
                    found = true;
                    break;
                }
            }

            // Nothing is checked: warn and leave the dialog open with its choices intact.
            if (!found) {
                JOptionPane.showMessageDialog(this, Message.Arg(
                        AbstractApplication.getDictionary(), "layout.def.min") + " !",
                        Message.Arg(AbstractApplication.getDictionary(), "warning") + " !",
                        JOptionPane.WARNING_MESSAGE);
                return;
            }

            // set when a new layout is created and has to be added to the list
            boolean sameName = false;

            if (mLayout == null) {
                String name = GetValidName();

                // Cancelling the name prompt returns with the dialog still open and the new layout
                // not created.
                if (name == null) return;

                // A new layout starts with an empty set; the checked reports are added below.
                mLayout = new Layout(name, new HashSet());
                sameName = true;
            }

            setVisible(false);

            // unchek all the reports and set only the checked ones
            mLayout.getReports().clear();

            for (int i = 0; i < mData.size(); i++) {
                ReportChoice data = (ReportChoice) mData.get(i);
                if (data.selected)
                    mLayout.addReport(data.reportId);
            }

            // This flag is true only when a layout was just created, so only new layouts are
            // appended and the list is re-sorted.
            if (sameName) {
                mList.add(mLayout);
                Collections.sort(mList, new StringComparator());
                mUIList.setListData(mList);
            }

            // Refreshes the report text for whatever layout is selected in the main list.
            PopulateReportsList();
        }

        public void Cancel() {
            setVisible(false);
        }

        /**
         * Click handler that flips a ReportChoice, since the rows are painted stamps rather than
         * live check boxes.
         */
        class SelectionToggler extends MouseAdapter {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Any click on a row flips its check state, since the renderer returns a painted
                // panel and not a live check box; a negative index or a point outside the row's
                // bounds means no row was hit.
                int index = mReportsList.locationToIndex(e.getPoint());
                if (index < 0 || !mReportsList.getCellBounds(index, index).contains(e.getPoint())) return;

                // The model holds the same ReportChoice objects as mData, so flipping one here is
                // what AddLayout later reads.
                ListModel model = mReportsList.getModel();
                ReportChoice choice = (ReportChoice) model.getElementAt(index);
                if (choice == null) return;

                choice.selected = !choice.selected;
                // The model fires no change event for this field change, so the row is repainted
                // explicitly.
                mReportsList.repaint();
            }
        }
    }

    /**
     * Panel holding a single check box, used as the painted stamp for each list row.
     */
    class ItemPanel extends JPanel {
        private final JCheckBox mCheckBox = new JCheckBox();

        ItemPanel() {
            setLayout(new BorderLayout());
            add("Center", mCheckBox);
            // The check box is opaque and white so its background fills the row.
            mCheckBox.setBackground(Color.WHITE);
            mCheckBox.setOpaque(true);
        }

        public void setText(String text) {
            mCheckBox.setText(text);
        }

        public JCheckBox getCheckBox() {
            return mCheckBox;
        }

        public void setSelected(boolean selected) {
            mCheckBox.setSelected(selected);
        }

        public void setSelectionColor(Color col) {
            mCheckBox.setBackground(col);
        }

        public void setTextColor(Color col) {
            mCheckBox.setForeground(col);
        }
    }

    /**
     * One instance is reused for every row, so each call resets the text, check state and colours.
     * isSelected is ignored, so the list shows no selection highlight and only the check mark
     * indicates a choice.
     */
    class ListRenderer extends ItemPanel implements ListCellRenderer {
        ListRenderer() {
            super();
        }

        public Component getListCellRendererComponent(JList list, Object value,
                                                      int index, boolean isSelected,
                                                      boolean cellHasFocus) {
            // A null value yields no component.
            if (value == null) return null;
            ReportChoice data = (ReportChoice) value;
            setText(data.title);
            setSelected(data.selected);
            setTextColor(Color.BLACK);
            setSelectionColor(Color.WHITE);
            return this;
        }
    }

    /**
     * Class representing a report choice
     */
    static class ReportChoice {
        /**
         * Toggled by SelectionToggler and read by AddLayout.
         */
        public boolean selected;
        public String title;
        /**
         * Report mode id, as given by getMode(). Layout.addReport receives this value for each
         * checked row.
         */
        public int reportId;

        public ReportChoice(String title, boolean selected, int id) {
            this.title = title;
            this.selected = selected;
            this.reportId = id;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        /**
         * The title is what a default-rendered list would display for this row.
         */
        @Override
        public String toString() {
            return title;
        }
    }
}
