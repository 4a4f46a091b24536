/*
 * Shows a dialog for editing the e-mail contacts attached to one contact ID, with a contacts table
 * on top and read-only whois text below. EditAddressBook loads a working result set and a whois
 * string, shows the dialog, and returns that set once setVisible returns; IsCancelled tells the
 * caller whether Cancel was used. The upper area swaps between the table with Add/Edit/Remove
 * buttons and a PersonPanel form, through ShowAdd and HideAdd. While the form is shown, a popup on
 * the whois text copies selected text into a form field. Saving a form entry writes it into the
 * working set and re-sorts the table using the shared column comparator.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.EmailContact;
import com.evdevel.linkmanager.db.EmailContactResultSet;
import com.evdevel.linkmanager.sort.TextRecordComparator;
import com.evdevel.sort.ColumnDescriptor;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.util.IconSet;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.Message;
import com.evdevel.util.SystemInfo;
import com.evdevel.util.validation.EmailValidator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

public class DomainEmailAddressManager extends EscapeDialog
{

    /**
     * Set to true only by DoCancel and reset to false at the start of each EditAddressBook call,
     * so OK leaves it false.
     */
    private boolean            mCancelled      = false;
    /**
     * Contact ID given to every new EmailContact that the form's Save button creates.
     */
    private Integer            mContactID;

    /**
     * Working set of contacts; the table models read its GetValues() list, and EditAddressBook
     * replaces the whole set on each call.
     */
    private EmailContactResultSet mEmailContacts = null;

    private JTextArea          mWhoisText;

    private JTable             mContacts;
    private JPanel             mNorthPanel;
    private JPanel             mContentPanel;
    /**
     * Holds either mNorthPanel (table plus buttons) or the PersonPanel form, never both; ShowAdd
     * and HideAdd swap its single CENTER child.
     */
    private JPanel             mSwitchPanel;
    private JButton            mAdd;
    private JButton            mEdit;
    private JButton            mRemove;

    private PersonPanel        mPersonPanel    = new PersonPanel();

    /**
     * True from ShowAdd until the form's Save or Cancel runs; the whois popup menu only opens
     * while it is true.
     */
    private boolean            mAddEditMode;

    /**
     * Holds the sort column and direction; Sort uses it to order the list and TableHeaderRenderer
     * reads it to pick the header icon.
     */
    private ColumnDescriptor   mComparator;



    /**
     * Order must match the cases in ContactsTableModel.getValueAt: 0 name, 1 role (last name), 2
     * email, 3 description (phone).
     */
    private static final String[] kColumnNames = new String[]
    { Message.Arg(Application.ds(), "addressbook.firstname"),
      Message.Arg(Application.ds(), "addressbook.lastname"),
      Message.Arg(Application.ds(), "email.address"),
      Message.Arg(Application.ds(), "phone") };



    public DomainEmailAddressManager()
    {
        super(UserInterface.GetFrame(),
              Message.Arg(Application.ds(), "referrer.contacts"), true);

        mWhoisText = new JTextArea();

        // Each item copies the current whois selection into one form field through a
        // MenuItemListener built with that field's constant.
        final JPopupMenu popupMenu = new JPopupMenu();
        JMenuItem item = new JMenuItem(Message.Arg(Application.ds(),
                                                   "set.first.name"));
        item.addActionListener(new MenuItemListener(
            MenuItemListener.FIELD_FIRST_NAME));
        popupMenu.add(item);
        item = new JMenuItem(Message.Arg(Application.ds(), "set.last.name"));
        item.addActionListener(new MenuItemListener(
            MenuItemListener.FIELD_LAST_NAME));
        popupMenu.add(item);
        item = new JMenuItem(Message.Arg(Application.ds(), "set.email"));
        item.addActionListener(new MenuItemListener(
            MenuItemListener.FIELD_EMAIL));
        popupMenu.add(item);
        item = new JMenuItem(Message.Arg(Application.ds(), "set.phone"));
        item.addActionListener(new MenuItemListener(
            MenuItemListener.FIELD_PHONE));
        popupMenu.add(item);

        // The popup trigger is checked on both press and release because Swing reports it on press
        // on some platforms and on release on others.
        mWhoisText.addMouseListener(new MouseAdapter()
        {

            @Override
            public void mousePressed(MouseEvent e)
            {
                if (mAddEditMode && e.isPopupTrigger()) {
                    popupMenu.show(e.getComponent(), e.getX(), e.getY());
                }
            }

            @Override
            public void mouseReleased(MouseEvent e)
            {
                if (mAddEditMode && e.isPopupTrigger()) {
                    popupMenu.show(e.getComponent(), e.getX(), e.getY());
                }
            }

        });

        // Not editable, but text can still be selected, which is what the popup items read.
        mWhoisText.setEditable(false);

        // An empty starting set gives the table a model before EditAddressBook supplies real data.
        mEmailContacts = new EmailContactResultSet();

        mContacts = new JTable(new ContactsTableModel(
            mEmailContacts.GetValues()));
        mContacts.getTableHeader().addMouseListener(new HeaderSortListener());
        // A single click only selects; a double click opens the form for the clicked row.
        mContacts.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                if (e.getClickCount() < 2) {
                    return;
                }

                // ShowAdd has to run before setEntry, because the form's text fields are only
                // created inside getPanel, which ShowAdd calls. If no row is selected the form
                // stays open without loading an entry.
                ShowAdd();

                int idx = mContacts.getSelectedRow();
                if (idx == -1) {
                    return;
                }

                // The view row is used directly as an index into the list, which works because no
                // row sorter is installed here and Sort reorders the list itself.
                EmailContact mc = (EmailContact)
                    mEmailContacts.GetValues().get(idx);
                mPersonPanel.setEntry(mc);
            }
        });

        mContacts.getSelectionModel().addListSelectionListener(
            new ListSelectionListener()
            {
                public void valueChanged(ListSelectionEvent e)
                {
                    EnableButtons();
                }
            });

        TableHeaderRenderer headerRenderer = new TableHeaderRenderer();
        mContacts.getTableHeader().setDefaultRenderer(headerRenderer);

        // init action controls
        mAdd = new JButton(Message.Arg(Application.ds(), "button.add"));
        mEdit = new JButton(Message.Arg(Application.ds(), "button.edit"));
        mRemove = new JButton(Message.Arg(Application.ds(), "button.remove"));
        // No row is selected yet, so this starts with Remove and Edit disabled.
        EnableButtons();

        mComparator = new TextRecordComparator();

        // add listeners
        mRemove.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                Remove();
            }
        });

        mEdit.addActionListener(new ActionListener()
        {

            public void actionPerformed(ActionEvent ev)
            {
                ShowAdd();
                int idx = mContacts.getSelectedRow();
                if (idx == -1) {
                    return;
                }
                EmailContact mc = (EmailContact)
                    mEmailContacts.GetValues().get(idx);
                mPersonPanel.setEntry(mc);
            }

        });

        mAdd.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                ShowAdd();
                // A null entry clears all fields, and Save then treats the form as a new contact.
                mPersonPanel.setEntry((EmailContact) null);
            }
        });

        // Ascending is set only here; HeaderSortListener changes the column but never the
        // direction.
        mComparator.setSortColumn(0);
        mComparator.setAscending(true);

        // init ui

        mContentPanel = (JPanel) getContentPane();

        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        AbstractUserInterface.enableOneTouchExpand(split);
        mContentPanel.setLayout(new BorderLayout());
        mContentPanel.add(split, BorderLayout.CENTER);
        mNorthPanel = new JPanel(new BorderLayout(3, 3));
        mNorthPanel.add(new JScrollPane(mContacts), BorderLayout.CENTER);

        // table buttons
        JPanel p = new JPanel(new GridLayout(3, 1, 3, 3));

        p.add(mAdd);
        p.add(mEdit);
        p.add(mRemove);

        JPanel p2 = new JPanel(new BorderLayout(3, 3));
        p2.add(p, BorderLayout.NORTH);
        mNorthPanel.add(p2, BorderLayout.EAST);

        mSwitchPanel = new JPanel(new BorderLayout());

        mSwitchPanel.add(mNorthPanel, BorderLayout.CENTER);
        split.setTopComponent(mSwitchPanel);

        p = new JPanel(new BorderLayout(3, 3));

        // whois
        JPanel p3 = new JPanel(new BorderLayout());
        p3.add(new JScrollPane(mWhoisText), BorderLayout.CENTER);
        p3.setBorder(BorderFactory.createTitledBorder(Message.Arg(
            Application.ds(), "whois.info")));
        p.add(p3, BorderLayout.CENTER);

        // ok cancel
        p3 = new JPanel(new FlowLayout());
        JButton btn1 = new JButton(UserInterface.OK_TEXT);
        JButton btn2 = new JButton(UserInterface.CANCEL_TEXT);
        btn1.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                DoOk();
            }
        });
        btn2.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                DoCancel();
            }
        });

        p3.add(btn1);
        p3.add(btn2);
        p.add(p3, BorderLayout.SOUTH);

        split.setBottomComponent(p);
        split.setBorder(BorderFactory.createEmptyBorder());
        // With a zero-width divider the split acts as a fixed layout, and the top pane's height
        // comes from the divider location below.
        split.setDividerSize(0);

        // The top pane gets 160 pixels on Windows and 250 elsewhere.
        int w = 160;

        if (!SystemInfo.isWindows()) {
            w = 250;
        }

        split.setDividerLocation(w);

        mContentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

    }

    /**
     * Loads a working set built from emails (an empty one when emails is null), shows the dialog,
     * and returns mEmailContacts as it is when setVisible returns. The set is returned even after
     * Cancel, so callers check IsCancelled. A non-blank newemail opens the add form prefilled with
     * the trimmed address.
     */
    public EmailContactResultSet EditAddressBook(Integer             contactID,
                                                 String              whois,
                                                 EmailContactResultSet emails,
                                                 String              newemail)
    {
        // Puts the table view back in case the form was left open by an earlier call.
        HideAdd();
        mCancelled = false;

        this.mContactID = contactID;
        mEmailContacts = (emails == null)
                                          ? new EmailContactResultSet()
                                          : new EmailContactResultSet(emails);

        mWhoisText.setText(whois);
        ContactsTableModel model = new ContactsTableModel(
            mEmailContacts.GetValues());
        mContacts.setModel(model);
        // Replacing the model and firing a TableModelEvent makes the table reread its row count
        // and columns from the new list.
        mContacts.tableChanged(new TableModelEvent(model));

        setSize(500, 500);
        setLocationRelativeTo(UserInterface.GetFrame());

        // A whitespace-only newemail counts as blank here and does not open the form.
        if (newemail != null && newemail.trim().length() > 0) {
            ShowAdd();
            mPersonPanel.setEntry((EmailContact) null);
            mPersonPanel.setEmail(newemail.trim());
        }

        setVisible(true);

        return mEmailContacts;

    }

    /**
     * Only hides the dialog; mCancelled stays false, so the caller keeps the edited set.
     */
    private void DoOk()
    {
        setVisible(false);
    }

    public boolean IsCancelled()
    {
        return mCancelled;
    }

    private void DoCancel()
    {
        mCancelled = true;
        setVisible(false);
    }

    /**
     * Remove works on any non-empty selection, but Edit needs exactly one row; for example, two
     * selected rows enable Remove and disable Edit.
     */
    private void EnableButtons()
    {
        boolean anyselected = mContacts.getSelectedRowCount() > 0;
        boolean oneselected = mContacts.getSelectedRowCount() == 1;

        mRemove.setEnabled(anyselected);
        mEdit.setEnabled(oneselected);

    }

    /**
     * Sorts the list in place with mComparator, then wraps it in a new model so the table shows
     * the new order. The buttons are re-checked afterwards against whatever selection remains
     * after the model swap.
     */
    public void Sort()
    {
        Collections.sort(mEmailContacts.GetValues(), mComparator);

        ContactsTableModel model = new ContactsTableModel(
            mEmailContacts.GetValues());
        mContacts.setModel(model);
        mContacts.tableChanged(new TableModelEvent(model));

        EnableButtons();
    }

    /**
     * Does not clear mAddEditMode; the form's Save and Cancel handlers clear it before calling
     * this. Calling revalidate and repaint is needed because the panel's children change after the
     * dialog is already on screen.
     */
    public void HideAdd()
    {
        mSwitchPanel.removeAll();
        mSwitchPanel.add(mNorthPanel, BorderLayout.CENTER);

        mSwitchPanel.revalidate();
        mNorthPanel.revalidate();
        mNorthPanel.repaint();
        mSwitchPanel.repaint();

        EnableButtons();
    }

    /**
     * Setting mAddEditMode first enables the whois popup for the form that is about to appear.
     */
    public void ShowAdd()
    {
        mAddEditMode = true;

        mSwitchPanel.removeAll();

        // On first use getPanel builds the form and its text fields; later calls reuse the same
        // panel.
        mSwitchPanel.add(mPersonPanel.getPanel(), BorderLayout.CENTER);
        mSwitchPanel.revalidate();
        mPersonPanel.getPanel().revalidate();
        mPersonPanel.getPanel().repaint();
        mSwitchPanel.repaint();
    }

    public void Remove()
    {
        // Indices are view rows, and they match list positions because the table shows the list
        // unsorted by any row sorter.
        int[] ind = mContacts.getSelectedRows();
        if (ind == null) {
            return;
        }

        int retval = JOptionPane.showConfirmDialog(this,
                                                   Message.Arg(Application
                                                       .ds(), "del.email.confirm"),
                                                   Message.Arg(Application.ds(),
                                                               "warning"),
                                                   JOptionPane.YES_NO_OPTION,
                                                   JOptionPane.WARNING_MESSAGE);

        if (retval != JOptionPane.YES_OPTION) {
            return;
        }

        // Deletes from the highest index down so earlier deletions do not shift indices still to
        // be deleted: with rows 1 and 3 selected, 3 goes first, then 1; in ascending order row 3
        // would have become row 2 after the first delete.
        for (int i = ind.length - 1; i >= 0; i--) {
            mEmailContacts.DeleteContactEmail((ind[i]));
        }

        // Re-sorting also rebuilds the model, so the deleted rows disappear from the table.
        Sort();
    }

    /**
     * Add/edit form for one contact. It edits a separate EmailContact built from the selected row
     * and only writes into mEmailContacts when Save passes validation. Its fields exist only after
     * getPanel has run.
     */
    class PersonPanel
    {
        private boolean   saved = false;
        private JTextField firstNameField, lastNameField, emailField, phoneField;
        private EmailContact entry;
        private JPanel       panel;

        public PersonPanel() { }

        public void setEntry(EmailContact person)
        {
            // A new EmailContact is built from person, so typing in the form does not touch the
            // listed object until Save stores the result. Requires getPanel to have run, since
            // loadFields writes to the text fields.
            this.entry = (person == null) ? null : new EmailContact(person);
            loadFields();
        }

        /**
         * Filters typing in the email field: a rejected key restores the text saved on key press
         * and briefly makes the field non-editable so the typed character is not inserted;
         * keyReleased makes it editable again.
         */
        class EmailFieldKeyListener implements KeyListener
        {

            private String     lastValidText;

            private JTextField textField;

            EmailFieldKeyListener(JTextField textField)
            {
                this.textField = textField;
            }

            /**
             * Snapshot taken before the key is processed; a rejected keyTyped restores this text.
             */
            public void keyPressed(KeyEvent e)
            {
                lastValidText = textField.getText();
            }

            public void keyReleased(KeyEvent e)
            {
                lastValidText = textField.getText();
                // Re-enables the field after keyTyped may have locked it to swallow a rejected
                // character.
                textField.setEditable(true);
            }

            public void keyTyped(KeyEvent e)
            {
                char chr = e.getKeyChar();

                // Letters, digits and underscore pass as identifier parts; '$' is sent to the
                // inner check and rejected there. From the other characters only '@', '.', '-',
                // backspace (8) and delete (127) pass, so typing '!' or a space restores the
                // snapshot.
                if (!Character.isJavaIdentifierPart(chr) || chr == '$') {
                    if ((chr == '@' || chr == '.' || chr == '-')
                        || (chr == 8 || chr == 127)) {
                        ;
                    } else {
                        textField.setText(lastValidText);
                        textField.setEditable(false);
                        return;
                    }
                }

                // A length cap: once the current text is longer than 128 characters, any key other
                // than backspace or delete is rejected, so the text can still be shortened.
                if (textField.getText().length() > 128 &&
                    (chr != 8 && chr != 127)) {
                    textField.setText(lastValidText);
                    textField.setEditable(false);
                    return;
                }

            }

        }

        /**
         * Builds the form once and caches it in panel; later calls return the cached panel. Row 0
         * holds the field grid across both columns and takes all extra space; row 1 holds Save and
         * Cancel in column 1.
         */
        public JPanel getPanel()
        {

            if (panel != null) {
                return panel;
            }

            JPanel mainPanel = new JPanel(new GridBagLayout());
            Insets dialogPadding = AbstractUserInterface.GetDialogPadding();
            mainPanel.setBorder(BorderFactory.createEmptyBorder(
                dialogPadding.top, dialogPadding.left, dialogPadding.bottom,
                dialogPadding.right));

            // init constraints
            GridBagConstraints c = new GridBagConstraints();
            // init main panels

            // main editing panel, for person fields
            JPanel mainEdit = new JPanel();
            c.gridx = 0;
            c.gridy = 0;
            c.gridwidth = 2;
            c.weightx = 1.0d;
            c.weighty = 1.0d;
            c.insets = new Insets(4, 4, 4, 4);
            c.fill = GridBagConstraints.BOTH;

            mainPanel.add(mainEdit, c);

            // button panel 1x2 grid [save] [cancel]
            c.gridx = 0;
            c.gridy = 1;
            c.gridwidth = 1;
            c.weightx = 1.0d;
            c.weighty = 0.0d;
            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.CENTER;

            JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 8, 8));
            addButtons(buttonPanel);

            // Zero horizontal weight and no fill keep the buttons at their natural size in the
            // lower right instead of stretching.
            c.gridx = 1;
            c.gridy = 1;
            c.weightx = 0.0d;

            mainPanel.add(buttonPanel, c);

            // end init main parts

            // init main edit panel
            mainEdit.setLayout(new GridBagLayout());
            mainEdit.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

            // Labels go in column 0 anchored EAST so they sit against their fields; fields go in
            // column 1 with horizontal fill.
            GridBagConstraints tableLayout = new GridBagConstraints();

            JLabel label = new JLabel(Message.Arg(Application
                .ds(), "person.firstname"));
            tableLayout.gridx = 0;
            tableLayout.gridy = 0;
            tableLayout.weightx = 0.0d;
            tableLayout.anchor = GridBagConstraints.EAST;
            c.fill = GridBagConstraints.NONE;
            tableLayout.insets = new Insets(2, 2, 2, 2);
            mainEdit.add(label, tableLayout);

            firstNameField = new JTextField(30);
            tableLayout.fill = GridBagConstraints.HORIZONTAL;
            tableLayout.gridx = 1;
            tableLayout.gridy = 0;
            tableLayout.insets = new Insets(2, 2, 2, 2);
            mainEdit.add(firstNameField, tableLayout);

            label = new JLabel(Message.Arg(Application
                .ds(), "person.lastname"));
            tableLayout.anchor = GridBagConstraints.EAST;
            tableLayout.gridx = 0;
            tableLayout.gridy = 1;
            tableLayout.weightx = 0.0d;
            tableLayout.insets = new Insets(2, 2, 2, 2);
            tableLayout.fill = GridBagConstraints.NONE;
            mainEdit.add(label, tableLayout);

            lastNameField = new JTextField(30);
            tableLayout.fill = GridBagConstraints.HORIZONTAL;
            tableLayout.gridx = 1;
            tableLayout.gridy = 1;
            tableLayout.insets = new Insets(2, 2, 2, 2);
            mainEdit.add(lastNameField, tableLayout);

            label = new JLabel(Message.Arg(Application.ds(), "person.email"));
            tableLayout.gridx = 0;
            tableLayout.gridy = 2;
            tableLayout.weightx = 0.0d;
            tableLayout.fill = GridBagConstraints.NONE;
            tableLayout.insets = new Insets(2, 2, 2, 2);
            mainEdit.add(label, tableLayout);

            emailField = new JTextField(30);
            tableLayout.fill = GridBagConstraints.HORIZONTAL;
            tableLayout.gridx = 1;
            tableLayout.gridy = 2;
            tableLayout.insets = new Insets(2, 2, 2, 2);
            mainEdit.add(emailField, tableLayout);

            emailField.addKeyListener(new EmailFieldKeyListener(emailField));

            label = new JLabel(Message.Arg(Application.ds(), "phone") + ":");
            tableLayout.gridx = 0;
            tableLayout.gridy = 3;
            tableLayout.weightx = 0.0d;
            tableLayout.fill = GridBagConstraints.NONE;
            tableLayout.insets = new Insets(2, 2, 2, 2);
            mainEdit.add(label, tableLayout);

            phoneField = new JTextField(30);
            tableLayout.fill = GridBagConstraints.HORIZONTAL;
            // GridBagLayout gives a column the largest weight of its cells, so this 1.0 on the
            // last field lets the whole field column take the extra width.
            tableLayout.weightx = 1.0d;
            tableLayout.gridx = 1;
            tableLayout.gridy = 3;
            tableLayout.insets = new Insets(2, 2, 2, 2);
            mainEdit.add(phoneField, tableLayout);
            // set data to fields
            loadFields();
            // end init main edit panel
            this.panel = mainPanel;

            // This titled border replaces the empty padding border set on the same panel at the
            // start.
            this.panel.setBorder(BorderFactory.createTitledBorder(Message.Arg(
                Application.ds(), "contact.details")));

            return this.panel;

        }

        /**
         * Requires getPanel to have run; EditAddressBook calls ShowAdd first for this reason.
         */
        public void setEmail(String email)
        {
            this.emailField.setText(email);
        }

        public boolean isSaved()
        {
            return this.saved;
        }

        /**
         * Save validates and stores the entry, then returns to the table; Cancel drops the edits
         * and returns to the table.
         */
        private void addButtons(JPanel buttonPanel)
        {
            JButton save = new JButton(Message.Arg(Application.ds(),
                                                   "button.save"));
            save.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Name and email are trimmed; the phone is stored as typed, untrimmed.
                    String firstname = firstNameField.getText().trim();
                    String lastname = lastNameField.getText().trim();
                    String email = emailField.getText().trim();

                    // An empty email shows a warning and keeps the form open; no change is stored.
                    if (email.length() == 0) {
                        JOptionPane.showMessageDialog(
                            DomainEmailAddressManager.this,
                            Message.Arg(Application.ds(),
                                        "person.warning.text"),
                            Message.Arg(Application.ds(), "warning"),
                            JOptionPane.WARNING_MESSAGE);
                        return;
                    }

                    // An email that EmailValidator rejects also keeps the form open with a
                    // warning.
                    if (!EmailValidator.isValid(email)) {
                        JOptionPane.showMessageDialog(
                            DomainEmailAddressManager.this,
                            Message.Arg(Application.ds(), "email.notvalid"),
                            Application.ds().getString("warning"),
                            JOptionPane.WARNING_MESSAGE);
                        return;
                    }

                    boolean isAdd = false;
                    // A null entry means the Add path (or a form opened with no row selected): a
                    // new EmailContact with mContactID is created. If the set already contains an
                    // equal contact it is updated in place; otherwise it is queued for adding.
                    if (entry == null) {
                        entry = new EmailContact(mContactID,
                                                 firstname,
                                                 lastname,
                                                 email,
                                                 phoneField.getText());
                        if (mEmailContacts.ContainsContactEmail(entry)) {
                            mEmailContacts.UpdateContactEmail(entry);
                        } else {
                            isAdd = true;
                        }
                    } else {
                        // The index is looked up before the setters change entry, so the lookup
                        // uses the values the entry was loaded with. When it returns -1 the edited
                        // values are not stored in the set.
                        int idx = mEmailContacts.GetContactEmailIndex(entry);
                        entry.setName(firstname);
                        entry.setRole(lastname);
                        entry.setEmail(email);
                        entry.setDescription(phoneField.getText());
                        if (idx != -1) {
                            mEmailContacts.SetContactEmailAt(idx, entry);
                        }
                    }
                    mAddEditMode = false;
                    saved = true;

                    // revert to contacts list

                    HideAdd();
                    // Adding happens after HideAdd and is followed by Sort, so the new row appears
                    // in sorted position; updates only need a repaint because the row count is
                    // unchanged.
                    if (isAdd) {
                        mEmailContacts.AddContactEmail(entry);
                        Sort();
                    } else {
                        mContacts.repaint();
                    }
                }
            });
            buttonPanel.add(save);

            JButton cancel = new JButton(AbstractUserInterface.CANCEL_TEXT);
            // Leaves entry and the set untouched; the next setEntry call reloads the form.
            cancel.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    mAddEditMode = false;
                    saved = false;
                    // revert to contacts list
                    HideAdd();
                }
            });
            buttonPanel.add(cancel);

        }

        /**
         * The four fields map to the entry as first name from getName, last name from getRole,
         * email from getEmail and phone from getDescription, matching the table columns.
         */
        private void loadFields()
        {
            if (this.entry != null) {

                String objectName = entry.getName();
                String role = entry.getRole();
                String email = entry.getEmail();
                String phone = entry.getDescription();

                // A null value clears that field. A null entry clears all four fields.
                if (objectName != null) {
                    firstNameField.setText(objectName);
                } else {
                    firstNameField.setText("");
                }
                if (role != null) {
                    lastNameField.setText(role);
                } else {
                    lastNameField.setText("");
                }
                if (email != null) {
                    emailField.setText(email);
                } else {
                    emailField.setText("");
                }
                if (phone != null) {
                    phoneField.setText(phone);
                } else {
                    phoneField.setText("");
                }

            } else {
                firstNameField.setText("");
                lastNameField.setText("");
                emailField.setText("");
                phoneField.setText("");
            }

            // Focus goes to the first name field so typing can start at the top of the form.
            firstNameField.requestFocus();
        }

    }

    /**
     * Draws header cells with the header's own colors and border, plus an ascending or descending
     * icon on the column named by mComparator.
     */
    class TableHeaderRenderer extends DefaultTableCellRenderer
    {
        public TableHeaderRenderer() { }

        @Override
        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row, int column)
        {
            // DefaultTableCellRenderer returns itself, so the setters below style the same
            // component that is returned.
            Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            JTableHeader th = table.getTableHeader();

            setHorizontalAlignment(SwingConstants.CENTER);
            // Text is placed left of the icon, so the sort arrow appears to the right of the
            // column name.
            setHorizontalTextPosition(SwingConstants.LEFT);
            setForeground(th.getForeground());
            setBackground(th.getBackground());

            // The comparator stores a model index; converting it to a view index keeps the icon on
            // the right column after the user drags columns around.
            if (column == table.convertColumnIndexToView(mComparator.getSortColumn())) {
                if (mComparator.isAscending()) {
                    setIcon(IconSet.ASCENDING_ICON);
                } else {
                    setIcon(IconSet.DESCENDING_ICON);
                }
            } else {
                setIcon(null);
            }

            setBorder(UIManager.getBorder("TableHeader.cellBorder"));

            return c;
        }
    }

    /**
     * One instance per popup item; fieldKind picks which form field gets the selected whois text.
     * An unknown kind falls through the switch and changes nothing.
     */
    class MenuItemListener implements ActionListener
    {
        private static final int FIELD_FIRST_NAME = 0;
        private static final int FIELD_LAST_NAME  = 1;
        private static final int FIELD_EMAIL      = 2;
        private static final int FIELD_PHONE      = 3;

        private int              fieldKind;

        public MenuItemListener(int fieldKind)
        {
            this.fieldKind = fieldKind;
        }

        public void actionPerformed(ActionEvent ev)
        {
            String selText = mWhoisText.getSelectedText();
            // With nothing selected the field keeps its value.
            if (selText == null || selText.length() == 0) {
                return;
            }
            selText = selText.trim();

            switch (fieldKind) {
                case FIELD_FIRST_NAME:
                    mPersonPanel.firstNameField.setText(selText);
                    break;
                case FIELD_LAST_NAME:
                    mPersonPanel.lastNameField.setText(selText);
                    break;
                case FIELD_EMAIL:
                    mPersonPanel.emailField.setText(selText);
                    break;
                case FIELD_PHONE:
                    mPersonPanel.phoneField.setText(selText);
                    break;
            }
        }

    }

    /**
     * Read-only view over a Vector of EmailContact; row count and cell values come from mData
     * instead of DefaultTableModel's own storage, so the table reflects the list it was built
     * with.
     */
    class ContactsTableModel extends DefaultTableModel
    {

        public Vector mData;

        public ContactsTableModel(Vector data)
        {
            super();
            this.mData = data;
        }

        @Override
        public boolean isCellEditable(int row, int col)
        {
            return false;
        }

        @Override
        public int getColumnCount()
        {
            return kColumnNames.length;
        }

        @Override
        public int getRowCount()
        {
            // A null list shows as an empty table.
            if (mData == null) {
                return 0;
            } else {
                return mData.size();
            }
        }

        @Override
        public Class getColumnClass(int col)
        {
            return String.class;
        }

        @Override
        public Object getValueAt(int row, int col)
        {
            // Columns past 3 fall out of the switch and yield null.
            EmailContact emailContact = (EmailContact) mData.get(row);
            switch (col) {
                case 0:
                    return emailContact.getName();
                case 1:
                    return emailContact.getRole();
                case 2:
                    return emailContact.getEmail();
                case 3:
                    return emailContact.getDescription();
            }
            return null;
        }

        @Override
        public String getColumnName(int col)
        {
            return kColumnNames[col];
        }

    }

    /**
     * A header click sorts by the clicked column in the current direction; clicking the same
     * column again re-sorts it the same way.
     */
    class HeaderSortListener extends MouseAdapter
    {
        @Override
        public void mouseClicked(MouseEvent e)
        {
            JTableHeader h = (JTableHeader) e.getSource();
            int viewColumn = h.columnAtPoint(e.getPoint());
            // The comparator works on model columns, so the clicked view column is converted
            // first; the renderer converts it back when drawing the icon.
            int modelColumn = mContacts.convertColumnIndexToModel(viewColumn);
            mComparator.setSortColumn(modelColumn);

            Sort();
            // The header is repainted so the renderer moves the sort icon to the new column.
            h.repaint();
        }
    }

}
