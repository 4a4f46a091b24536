/*
 * A modal dialog for adding, renaming and removing a project's contact statuses. The constructor
 * reads the statuses through a database reader task into mStatusValues as LinkStatus objects. The
 * selected flag marks a status as hidden, and FillList shows only the unselected ones, sorted.
 * New, Edit and Delete change only that in-memory vector. OK hides the dialog and passes the whole
 * vector to saveLinkStatuses, while Cancel only hides it. The constructor shows the dialog itself,
 * so, being modal, it does not return until the dialog is closed.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.LinkStatus;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.util.SortKeyComparator;
import com.evdevel.project.ProjectDbReaderTask;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ContactStatusManager extends EscapeDialog
{
    /**
     * Sets the order of the displayed list only; mStatusValues keeps its insertion order.
     */
    private SortKeyComparator mContactStatusComparator = new SortKeyComparator();
    /**
     * Holds every status, hidden ones included, plus new entries whose id is null.
     */
    private Vector mStatusValues; //the list of statuses
    private Project mProject;
    private JList mStatusList;
    private JButton mNew;
    private JButton mEdit;
    private JButton mDelete;
    private JButton mOk;
    private JButton mCancel;

    public ContactStatusManager(Project project)
    {
        super(UserInterface.GetFrame(), Message.Arg(Application.ds(), "status.manager.title"), true);
        mProject = project;
        //Get the info from the DB
        mStatusValues = new Vector();
        ProjectDbReaderTask task = new ProjectDbReaderTask()
        {
            @Override
            public void runQuery() throws SQLite.Exception
            {
                HashtableResultSet resultSet = ContactStatusManager.this.mProject.getDatabase().refreshContactStatuses(false, this);
                Set<String> ids = resultSet.GetKeys();
                for (String id : ids)
                {
                    // The entry with key "-2" is skipped, so it is never shown and never passed to
                    // saveLinkStatuses.
                    if (id.equals("-2"))
                    {
                        continue;
                    }
                    // Each id key maps to a name, and the pair (id, name) maps to a flag string.
                    // For example, key "4" with name "Called" and flag "1" becomes
                    // LinkStatus("Called", "4") marked selected, so FillList leaves it out of the
                    // list.
                    String name = (String)resultSet.GetSecondaryKey(id);
                    String visible = (String)resultSet.GetValue(id, name);
                    LinkStatus contactStatus = new LinkStatus(name, id);
                    contactStatus.setSelected(visible.equals("1"));
                    mStatusValues.add(contactStatus);
                }
            }

            @Override
            public String getReaderName()
            {
                return "ContactStatusReader";
            }
        };
        // FillList runs after this call and lists whatever the task has added to mStatusValues by
        // then.
        mProject.readDatabasesRetry(task);
        mStatusList = new JList();
        mStatusList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        mStatusList.addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                EnableButtons();
            }
        });
        // FillList runs before the buttons exist. EnableButtons needs mEdit and mDelete, so it is
        // called only after the panels are built.
        FillList(); //add the status to the list
        //Start building the panel
        JPanel pane = (JPanel)getContentPane();
        pane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        pane.setLayout(new BorderLayout(3, 3));
        pane.add(GetLateralButtons(), BorderLayout.EAST);
        pane.add(GetLowerButtons(), BorderLayout.SOUTH);
        pane.add(GetList(), BorderLayout.CENTER);
        setSize(400, 400);
        setLocationRelativeTo(UserInterface.GetFrame());
        EnableButtons(); //enable only the needed buttons
        // Being modal, this call blocks the constructor until OK, Cancel or another close hides
        // the dialog.
        setVisible(true);
    }

    private JPanel GetLateralButtons()
    {
        // The 3-by-1 grid sits in the NORTH of a BorderLayout, so the buttons stay at the top at
        // their natural height instead of stretching down the dialog.
        JPanel panel = new JPanel(new GridLayout(3, 1, 3, 3));
        mNew = new JButton(Message.Arg(Application.ds(), "manager.button.new"));
        mEdit = new JButton(Message.Arg(Application.ds(), "button.edit"));
        mDelete = new JButton(Message.Arg(Application.ds(), "manager.button.delete"));
        mNew.addActionListener(new NewListener());
        mEdit.addActionListener(new EditListener());
        mDelete.addActionListener(new DeleteListener());
        panel.add(mNew);
        panel.add(mEdit);
        panel.add(mDelete);
        JPanel pane = new JPanel(new BorderLayout());
        pane.add(panel, BorderLayout.NORTH);
        return pane;
    }

    private JPanel GetLowerButtons()
    {
        JPanel panel = new JPanel(new FlowLayout());
        mOk = new JButton(UserInterface.OK_TEXT);
        mCancel = new JButton(UserInterface.CANCEL_TEXT);
        mOk.addActionListener(new OkListener());
        mCancel.addActionListener(new ContactStatusManager.CancelListener());
        panel.add(mOk);
        panel.add(mCancel);
        return panel;
    }

    private JPanel GetList()
    {
        JPanel pane = new JPanel(new BorderLayout());
        pane.add(new JLabel(Message.Arg(Application.ds(), "status")), BorderLayout.NORTH);
        pane.add(new JScrollPane(mStatusList), BorderLayout.CENTER);
        return pane;
    }

    private void FillList()
    {
        // Despite the comment, an entry is listed only when its selected flag is false, because
        // that flag marks a hidden status.
        Vector list = new Vector(); //only elements that are visible will be stored here
        for (int i = 0; i < mStatusValues.size(); i++)
        {
            LinkStatus contactStatus = (LinkStatus)mStatusValues.get(i);
            if (contactStatus.isSelected() == false)
            {
                list.add(contactStatus); //add the visible status in the list
            }
        }
        // Only this copy is sorted, so a new status appears in sorted position even though it was
        // appended to the end of mStatusValues.
        Collections.sort(list, mContactStatusComparator);
        mStatusList.setListData(list); //add them onto the jlist
    }

    public void EnableButtons()
    {
        // New is always enabled; Edit and Delete need a selected row.
        boolean hasSelection = mStatusList.getSelectedIndex() != -1;
        mEdit.setEnabled(hasSelection);
        mDelete.setEnabled(hasSelection);
    }

    class CancelListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            setVisible(false);
        }
    }

    class OkListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            setVisible(false);
            // Saves the full vector, including hidden entries and new entries with a null id, even
            // if nothing was changed.
            mProject.getDatabase().saveLinkStatuses(mStatusValues);
        }
    }

    class EditListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            // Edit does not rename in place. It hides the selected status and adds a new one with
            // a null id. For example, renaming "Called" to "Phoned" leaves "Called" hidden in the
            // vector and adds "Phoned".
            LinkStatus linkStatus = (LinkStatus)mStatusList.getSelectedValue();    //Get the selected item
            if (null == linkStatus)
            {
                return;
            }
            String newStatus = JOptionPane.showInputDialog(ContactStatusManager.this, Message.Arg(Application.ds(), "enter.new.status"), linkStatus.getName());
            // null means the input dialog was cancelled. An empty string is rejected with an
            // error, but a name of only spaces is accepted.
            if (null == newStatus)
            {
                return;
            }
            else if (newStatus.length() == 0)
            {
                JOptionPane.showMessageDialog(AbstractUserInterface.GetFrame(), Message.Arg(AbstractApplication.ds(), "status.not.empty") + " !", Message.Arg(AbstractApplication.ds(), "error"), JOptionPane.ERROR_MESSAGE);
                return;
            }
            linkStatus.setSelected(true); //Set the initial status as not visible
            LinkStatus newLinkStatus = new LinkStatus(newStatus, null);
            mStatusValues.add(newLinkStatus);
            FillList(); //Refresh the JList

        }
    }

    class DeleteListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            LinkStatus linkStatus = (LinkStatus)mStatusList.getSelectedValue();
            if (null == linkStatus)
            {
                return;
            }
            int operation = JOptionPane.showConfirmDialog(ContactStatusManager.this, Message.Arg(Application.ds(), "sts.del.warn"), Message.Arg(Application.ds(), "warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (JOptionPane.YES_OPTION != operation)
            {
                return;
            }
            // Delete only marks the status hidden; it stays in mStatusValues and is passed to
            // saveLinkStatuses on OK.
            linkStatus.setSelected(true);
            FillList(); //Refresh the JList
            // The deleted row is gone from the list, so the button states are recomputed.
            EnableButtons();
        }
    }

    class NewListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            String newStatus = JOptionPane.showInputDialog(ContactStatusManager.this, Message.Arg(Application.ds(), "enter.new.status"));
            if (null == newStatus)
            {
                return;   //cancel was pressed returns null
            }
            else if (newStatus.length() == 0)
            {
                JOptionPane.showMessageDialog(AbstractUserInterface.GetFrame(), Message.Arg(AbstractApplication.ds(), "status.not.empty") + " !", Message.Arg(AbstractApplication.ds(), "error"), JOptionPane.ERROR_MESSAGE);
                return;
            }
            // Names are not checked for duplicates, so the same name can be added more than once.
            LinkStatus contactStatus = new LinkStatus(newStatus, null);
            mStatusValues.add(contactStatus);  //Store the new value
            FillList(); //refresh the list
            EnableButtons();
        }
    }
}
