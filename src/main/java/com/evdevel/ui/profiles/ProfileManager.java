/*
 * Lets the user add, edit and remove user profiles in a modal dialog that the constructor builds
 * and shows. Profiles are loaded once from application storage into mProfiles, which stays the
 * working copy. Removing a profile does not drop it from the vector; FillFromVector rebuilds the
 * list from the entries whose IsDeleted is false. The Add and Remove handlers, and Edit unless the
 * selected profile is the current user's, first check an application right and show the deny
 * message if it is missing. Closing by button or window saves the whole vector, deleted entries
 * included, back to storage.
 */
package com.evdevel.ui.profiles;

import com.evdevel.AbstractApplication;
import com.evdevel.project.AbstractProject;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.Message;
import com.evdevel.util.UserProfile;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A dialog for the users to maintain (add/delete/change) user profiles.
 */
public class ProfileManager extends EscapeDialog {

    /**
     * Shows only profiles not marked deleted; FillFromVector replaces its data wholesale, which
     * clears any selection.
     */
    private JList mList;

    private JButton mAdd;
    private JButton mRemove;
    private JButton mEdit;
    private JButton mClose;

    /**
     * Every profile loaded or added in this dialog, including those marked deleted; DoClose passes
     * exactly this vector to storage.
     */
    private Vector mProfiles;

    /**
     * Constructs and shows the dialog
     *
     * @param project the project; not used by the dialog
     */
    public ProfileManager(AbstractProject project) {
        // Modal dialog owned by the application frame, so setVisible(true) at the end of the
        // constructor blocks until the dialog is hidden.
        super(AbstractUserInterface.GetFrame(), Message.Arg(AbstractApplication.GetResources(), "user.profile.manager"), true);

        // Closing through the window decoration must also go through DoClose, otherwise the
        // profiles would not be saved.
        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                DoClose();
            }
        });

        mProfiles = new Vector();
        mList = new JList();
        mList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        mList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Index -1 means nothing is selected, as happens right after setListData installs
                // a new model.
                if (mList.getSelectedIndex() == -1) {
                    mEdit.setEnabled(false);
                    mRemove.setEnabled(false);
                } else {
                    UserProfile profile = (UserProfile) mList.getSelectedValue();
                    mEdit.setEnabled(true);

                    // the current user and profiles without an id cannot be removed
                    if (profile.GetId() == -1 || profile.GetId() == AbstractApplication.GetUserProfile().GetId())
                        mRemove.setEnabled(false);
                    else
                        mRemove.setEnabled(true);
                }
            }
        }
        );

        mAdd = new JButton(Message.Arg(AbstractApplication.GetResources(), "button.add"));
        mAdd.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Right 0 gates adding; without it no editor is opened.
                if (!AbstractApplication.HasRight(0)) {
                    ShowDenyMessage();
                    return;
                }

                // A null profile asks EditProfile for a new one, with this dialog as owner; a null
                // result from GetUserProfile adds nothing.
                EditProfile profile = new EditProfile(null, ProfileManager.this);
                UserProfile user = profile.GetUserProfile();
                if (user != null) {
                    mProfiles.add(user);
                    FillFromVector();
                    // Runs only after a profile was actually added; see SaveCurrentUserIfNecessary
                    // for when preferences are written.
                    SaveCurrentUserIfNecessary();
                }
            }

        }
        );

        mRemove = new JButton(Message.Arg(AbstractApplication.GetResources(), "button.remove"));
        mRemove.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (!AbstractApplication.HasRight(1)) {
                    ShowDenyMessage();
                    return;
                }

                // Repeats the guard that the selection listener applies by disabling Remove for
                // the logged-in user.
                if (IsTheSameUser()) {
                    JOptionPane.showMessageDialog(ProfileManager.this, Message.Arg(AbstractApplication.GetResources(), "cannot.delete.same.user"), Message.Arg(AbstractApplication.GetResources(), "warning"), JOptionPane.WARNING_MESSAGE);
                    return;
                }

                UserProfile profile = (UserProfile) mList.getSelectedValue();
                if (JOptionPane.showConfirmDialog(AbstractUserInterface.GetFrame(),
                        Message.Arg(AbstractApplication.GetResources(), "del.user", profile.GetUserName()), Message.Arg(AbstractApplication.GetResources(), "warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
                    // FillFromVector skips profiles whose IsDeleted is true, so the removed one
                    // disappears from the list while staying in mProfiles until DoClose saves it.
                    profile.Delete();
                    FillFromVector();

                }
            }
        }
        );

        mEdit = new JButton(Message.Arg(AbstractApplication.GetResources(), "button.edit"));
        mEdit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Editing needs right 2, except when the selected profile belongs to the logged-in
                // user, who may always edit their own profile.
                if (!AbstractApplication.HasRight(2) && !IsTheSameUser()) {
                    ShowDenyMessage();
                    return;
                }

                UserProfile profile = (UserProfile) mList.getSelectedValue();
                new EditProfile(profile, ProfileManager.this);

                // When the edited profile is the logged-in user's, the application's current user
                // and access group are refreshed from it so the change applies at once.
                if (profile.GetId() == AbstractApplication.GetUserProfile().GetId()) {
                    AbstractApplication.SetUser(profile);
                    AbstractApplication.SetUserAccessGroup(AbstractApplication.GetAccessGroup(profile.GetAccessGroupLevelId()));
                }
            }
        }
        );

        mClose = new JButton(Message.Arg(AbstractApplication.GetResources(), "button.close"));
        mClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                DoClose();
            }
        }
        );


        JPanel buttons = new JPanel(new FlowLayout());
        buttons.add(mClose);

        // Initial load; each stored profile is appended to the working vector in storage order.
        UserProfile profiles[] = AbstractApplication.GetApplicationStorage().GetUserProfiles();

        for (int i = 0; i < profiles.length; i++) {
            mProfiles.add(profiles[i]);
        }

        FillFromVector();

        JPanel mainPanel = (JPanel) getContentPane();

        mainPanel.setLayout(new BorderLayout(3, 3));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        mainPanel.add(buttons, BorderLayout.SOUTH);
        {

            JPanel addPanel = new JPanel(new BorderLayout());

            // One row per action button with 3-pixel gaps; placing the panel at NORTH of addPanel
            // keeps the buttons at their preferred height instead of stretching down the east
            // side.
            JPanel buts = new JPanel(new GridLayout(3, 1, 3, 3));
            buts.add(mAdd);
            buts.add(mEdit);
            buts.add(mRemove);

            addPanel.add(buts, BorderLayout.NORTH);

            mainPanel.add(new JScrollPane(mList), BorderLayout.CENTER);
            mainPanel.add(addPanel, BorderLayout.EAST);
        }
        // Selecting the first row fires the selection listener, which sets the Edit and Remove
        // states; on an empty list the call changes nothing and no event fires.
        mList.setSelectedIndex(0);

        setSize(300, 300);
        setLocationRelativeTo(AbstractUserInterface.GetFrame());

        // Blocks here, because the dialog is modal, until DoClose hides it.
        setVisible(true);
    }

    /**
     * True only when a row is selected and its id equals the logged-in user's id; with no
     * selection it answers false.
     */
    private boolean IsTheSameUser() {
        UserProfile profile = (UserProfile) mList.getSelectedValue();
        if (profile == null)
            return false;

        return AbstractApplication.GetUserProfile().GetId() == profile.GetId();
    }

    /**
     * Static so it can be shown without a ProfileManager instance; the message is parented to the
     * application frame.
     */
    public static void ShowDenyMessage() {
        JOptionPane.showMessageDialog(AbstractUserInterface.GetFrame(), Message.Arg(AbstractApplication.GetResources(), "user.deny"), Message.Arg(AbstractApplication.GetResources(), "Warning"), JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Rebuilds the list from mProfiles in vector order, leaving out profiles marked deleted.
     */
    private void FillFromVector() {
        Vector v = new Vector();
        for (int i = 0; i < mProfiles.size(); i++) {
            UserProfile profile = (UserProfile) mProfiles.get(i);
            if (!profile.IsDeleted())
                v.add(profile);
        }

        mList.setListData(v);
    }

    /**
     * Called internally to close the dialog and save the profiles
     */
    private void DoClose() {
        // Hiding the modal dialog releases the constructor's blocked setVisible call; the full
        // vector is then saved.
        setVisible(false);
        AbstractApplication.GetApplicationStorage().SaveUserProfiles(mProfiles);

    }

    /**
     * Exact, case-sensitive match against names of profiles not marked deleted, so a removed
     * user's name can be reused; newName must not be null.
     */
    public boolean NameExists(String newName) {
        for (int i = 0; i < mProfiles.size(); i++) {
            UserProfile p = (UserProfile) mProfiles.get(i);
            if (!p.IsDeleted() && newName.equals(p.GetUserName()))
                return true;
        }

        return false;
    }

    /**
     * Stores the logged-in user's name and encoded password under LastUserName and
     * LastUserPassword unless the LastUserNameExistsInPrefs flag is true; this method never sets
     * that flag itself.
     */
    private void SaveCurrentUserIfNecessary() {
        if (AbstractApplication.GetPreferences().getBoolean("LastUserNameExistsInPrefs", false))
            return;

        AbstractApplication.GetPreferences().put("LastUserName", AbstractApplication.GetUserProfile().GetUserName());
        AbstractApplication.GetPreferences().put("LastUserPassword", AbstractApplication.GetUserProfile().GetEncPassword());
    }


}
