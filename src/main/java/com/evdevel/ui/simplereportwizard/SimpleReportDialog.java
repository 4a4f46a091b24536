/*
 * Lets the user pick one report type from a scrollable list and confirm it with the create button.
 * The outcome is kept in mOkPressed: Show clears it, and the create button sets it only when a row
 * is selected. GetSelectedObject returns the chosen ReportChoice only when the flag is set and
 * null otherwise, so callers read it once the dialog is hidden.
 */
package com.evdevel.ui.simplereportwizard;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class SimpleReportDialog extends EscapeDialog
{
    private SimpleReportList mList;
    private JButton mOkButton;
    private JButton mCancelButton;
    private boolean mOkPressed = false;

    public SimpleReportDialog(Vector aItems)
    {
        super(AbstractUserInterface.GetFrame(), Message.Arg(AbstractApplication.ds(), "simple.report.title"), true);
        mList = new SimpleReportList(aItems);
        mOkButton = new JButton(Message.Arg(AbstractApplication.ds(), "create.rep"));
        mCancelButton = new JButton(AbstractUserInterface.CANCEL_TEXT);
        mOkButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent aEvt)
            {
                // getSelectedRow is -1 when nothing is selected; the dialog then stays open and
                // shows a warning instead of closing without a choice.
                if (mList.getSelectedRow() == -1)
                {
                    JOptionPane.showMessageDialog(SimpleReportDialog.this,
                            Message.Arg(AbstractApplication.ds(), "sel.report.type"),
                            Message.Arg(AbstractApplication.ds(), "warning"),
                            JOptionPane.WARNING_MESSAGE);
                    return;
                }
                mOkPressed = true;
                setVisible(false);
            }
        });
        mCancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent aEvt)
            {
                // Cancel leaves mOkPressed false, so GetSelectedObject yields null.
                setVisible(false);
            }
        });
        JPanel p = new JPanel(new FlowLayout());
        p.add(mCancelButton);
        p.add(mOkButton);
        JPanel panel = (JPanel) getContentPane();
        panel.setLayout(new BorderLayout());
        panel.add(p, BorderLayout.SOUTH);
        panel.add(mList.createScrollPane(), BorderLayout.CENTER);
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    }

    public void Show()
    {
        // Reset so that a confirm from an earlier showing does not carry over into this one.
        mOkPressed = false;
        setSize(650, 600);
        setLocationRelativeTo(AbstractUserInterface.GetFrame());
        setVisible(true);
    }

    public ReportChoice GetSelectedObject()
    {
        if (!mOkPressed)
        {
            return null;
        }
        // The list is built with selectFirst false, so this is null when no row is selected.
        return mList.getSelectedItem();
    }
}
