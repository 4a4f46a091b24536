package com.evdevel.linkmanager.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.DateNote;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.JCombo;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.imagine.component.calendar.CalendarComboBox;
import com.imagine.component.calendar.CalendarComponent;
import com.imagine.component.calendar.DateListener;
import com.imagine.component.calendar.renderers.CalendarRendererProviderRoundRect;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextPane;

/**
 * The <code>EditNotesDialog</code> class represents the dialog which allows
 * adding, editing or viewing a note.
 *
 */
public class EditNotesDialog extends EscapeDialog
{
    private static final ResourceBundle mStrBundle = Application.GetResourceBundle();
    private static final String kTwoDots = " : ";

    private NotesDialog mNotesDialog;
    private CalendarComboBox mCalendarComboBox;
    private JTextPane mMessagePane;
    private DateNote mNoteRecord;
    private JComboBox mPriorityCombo;
    private JCheckBox mGlobal;
    private Component mDialogParent;
    private Project mProject;
    private boolean mAddNoteMode;
    private boolean mOkAction;
    private boolean mReadOnlyMode;
    

    /**
     * Creates a new instance of <code>EditNotesDialog</code>.
     * @param parent allows keeping tracks of the parent frame.
     * @param addNoteMode specifies if the note is to be added, or not.
     */
    public EditNotesDialog(NotesDialog parent, boolean addNoteMode, Project project)
    {
        this(parent, addNoteMode, false, project);
    }

    /**
     * Creates a new instance of <code>EditNotesDialog</code>.
     * @param parent allows keeping tracks of the parent frame.
     * @param addNoteMode specifies if the note is to be added, or not.
     * @param readOnly specifies if the dialog is in read-only state.
     */
    public EditNotesDialog(NotesDialog parent, boolean addNoteMode, boolean readOnly, Project project)
    {
        super(parent, addNoteMode == true ?
        		Message.Arg(mStrBundle, "notes.add.title") :
        		Message.Arg(mStrBundle, "notes.edit.title"), true);
        mProject = project;
        // The read-only flag is set before BuildConstructor because the date listener and the OK
        // button are only created at build time when it is false.
        mNotesDialog = parent;
        mReadOnlyMode = readOnly;
        BuildConstructor(parent, addNoteMode);
    }

    /**
     * Creates a new instance of <code>EditNotesDialog</code>.
     * @param parent allows keeping tracks of the parent frame.
     * @param notesDialog the <code>NotesDialog</code> object, or null to
     * create a new one.
     * @param addNoteMode specifies if the note is to be added, or not.
     */
    public EditNotesDialog(JFrame parent, NotesDialog notesDialog,
    		boolean addNoteMode, Project project)
    {
        super(parent, addNoteMode == true ?
        		Message.Arg(mStrBundle, "notes.add.title") :
        		Message.Arg(mStrBundle, "notes.edit.title"), true);
        mProject = project;
        // A null notesDialog gets a fresh NotesDialog, which UpdateUI later uses as the parent
        // when it rebuilds.
        if (notesDialog == null)
        {
        	mNotesDialog = new NotesDialog(mProject);
        }
        else
        {
        	mNotesDialog = notesDialog;
        }
        BuildConstructor(parent, addNoteMode);
    }
    
    /**
     * Creates a new instance of <code>EditNotesDialog</code>.
     * @param parent allows keeping tracks of the parent frame.
     * @param addNoteMode specifies if the note is to be added, or not.
     */
    public EditNotesDialog(JFrame parent, boolean addNoteMode, Project project)
    {
    	// This path never sets read-only mode, so the dialog is built editable.
    	this(parent, null, addNoteMode, project);
    }

    /**
     * Sets the dialog to read-only state.
     * @param readOnly specifies if the read-only mode is activated, or not
     */
    public void SetReadOnlyMode(boolean readOnly)
    {
        // This only changes the flag. Widgets that are already built keep the date listener and
        // the OK button they were created with.
        mReadOnlyMode = readOnly;
    }

    public void ShowDialog()
    {
        // The flag is reset on each show, so IsOkAction reflects only the latest session.
        mOkAction = false;
        // Without a record nothing is shown, and Refresh would fail on it.
        if (mNoteRecord == null)
        {
            return;
        }
        Refresh();
        pack();
        // This overrides the packed size with a fixed 370 by 400.
        setSize(370, 400);
        setLocationRelativeTo(mDialogParent);
        setVisible(true);
    }

    public void ShowNewNoteDialog(boolean clearRecord)
    {
        // This only works in add mode; otherwise the call is ignored.
        if (mAddNoteMode == false)
            return;

        // With clearRecord false, the previous record is shown again as it stands.
        if (clearRecord)
        {
            SetNewRecord();
        }
        ShowDialog();
    }

    public void ShowEditNoteDialog(DateNote record)
    {
        // This does not change the add or edit mode chosen at construction, which decides how OK
        // writes back.
        mNoteRecord = record;
        ShowDialog();
    }

    /**
     * Sets the record which is to be edited.
     * @param record the new record.
     */
    public void SetNoteRecord(DateNote record)
    {
        mNoteRecord = record;
    }

    /**
     * Checks if the user chose OK, or not.
     * @return true if the user pressed the OK button, false otherwise.
     */
    public boolean IsOkAction()
    {
        return mOkAction;
    }

    /**
     * Gets the record which was edited.
     * @return the record edited by the dialog.
     */
    public DateNote GetRecord()
    {
        return mNoteRecord;
    }

    /**
     * Renders the values from the combo box, more descriptive.
     * For example, the value 1 will be rendered as
     * <code>NotesDialog.kTODO</code> and -1 as
     * <code>NotesDialog.kImportant</code>.
     *
     */
    private static class PriorityValuesRender extends DefaultListCellRenderer
    {
        @Override
        public Component getListCellRendererComponent(JList list, Object value,
            int index, boolean isSelected, boolean cellHasFocus)
        {
            // Only 0, -1 and 1 get a label; FillPriorityCombo supplies exactly these values. The
            // value must be a non-null Integer.
            int val = ((Integer)value).intValue();
            if (val == 0)
            {
                setText(NotesDialog.kNormal);
            }
            else if (val == -1)
            {
                setText(NotesDialog.kImportant);
            }
            else if (val == 1)
            {
                setText(NotesDialog.kTODO);
            }

            // The parent renderer is not called, so the colours are set here for both the selected
            // and unselected states.
            if (isSelected)
            {
                this.setBackground(list.getSelectionBackground());
                this.setForeground(list.getSelectionForeground());
            }
            else
            {
                this.setBackground(list.getBackground());
                if (val == -1)
                    this.setForeground(DateNote.NEGATIVE_COLOR);
                else if (val == 1)
                    this.setForeground(DateNote.POSITIVE_COLOR);
                else
                    this.setForeground(DateNote.NEUTRAL_COLOR);
            }

            return this;
        }
    }

    private void BuildConstructor(Component parent, boolean addNoteMode)
    {
        mDialogParent = parent;
        mOkAction = false;
        // The mode must be set before BuildDialog, because the Global checkbox is disabled during
        // the build when not in add mode.
        mAddNoteMode = addNoteMode;
        // In add mode every rebuild, including one from UpdateUI, replaces the record with a fresh
        // one for today.
        if(mAddNoteMode)
        {
            SetNewRecord();
        }

        BuildDialog();
    }
    
    private void SetNewRecord()
    {
        // A new record is dated today and carries the default message.
        JulianDay day = new JulianDay(new Date());
        int julianDay = day.GetJulianDay();
        mNoteRecord = new DateNote(julianDay, DateNote.defaultMessage, false);
    }
    
    private void BuildDialog()
    {
        JPanel panel = (JPanel)getContentPane();
        panel.removeAll();
        panel.setLayout(new BorderLayout());

        panel.add(GetNoteRecordPanel(), BorderLayout.NORTH);
        panel.add(GetMessageTextPanel(), BorderLayout.CENTER);
        panel.add(GetButtonsPanel(), BorderLayout.SOUTH);
    }

    /**
     * Creates the panel which contains a date chooser box.
     * @return the date chooser panel.
     */
    private JPanel GetUpdateNoteDatePanel()
    {
        JPanel datePanel = new JPanel(new FlowLayout());
        datePanel.setBorder(BorderFactory.createEmptyBorder());
        mCalendarComboBox = new CalendarComboBox();
        CalendarComponent calendarComponent =
        	mCalendarComboBox.getCalendarComponent();
        	calendarComponent.setCalendarRendererProvider(
            new CalendarRendererProviderRoundRect());
        mCalendarComboBox.setDateFormat(
        	AbstractApplication.GetDateFormatter().GetDateFormat());
        
        datePanel.add(mCalendarComboBox);
        
        // In read-only mode no listener is attached, so picking a date never touches the record.
        if (!mReadOnlyMode)
        {
            calendarComponent.addDateListener(new DateListener()
            {
                @Override
				public void dateChanged(Date date)
                {
                    JulianDay day = new JulianDay(date);
                    // The date is written to the record as soon as it is picked, so Cancel does
                    // not undo a date change.
                    mNoteRecord.setJulianDay(day.GetJulianDay());
                    // A record with id -1 gets kind -1 and any other gets kind 0. Refresh and
                    // EditOkAction keep to the same rule.
                    if(mNoteRecord.getId() != -1)
                    {
                        mNoteRecord.setKind(0);
                    }
                    else
                    {
                        mNoteRecord.setKind(-1);
                    }
                    mCalendarComboBox.revalidate();
                    mCalendarComboBox.repaint();
                }
            });
       }
       return datePanel;
    }

    /**
     * Creates the panel which contains information about the date, the priority
     * the global and the message notes as well.
     * @return the note record panel which contains the record date, priority
     * and the note.
     */
    private JPanel GetNoteRecordPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();

        // Below we are working with GridBag Constraints.

        // label Date:
        JLabel date = new JLabel(Message.Arg(mStrBundle, "date") + kTwoDots);
        Font font = date.getFont();
        // Header labels use the base font one point larger.
        Font headerFont = new Font(
        	font.getName(), font.getStyle(), font.getSize() + 1);
        date.setFont(headerFont);
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 0;
        constraints.anchor = GridBagConstraints.EAST;
        constraints.fill = GridBagConstraints.NONE;
        constraints.insets = new Insets (4, 2, 2, 2);
        panel.add(date, constraints);

        // Date combo box of days:
        constraints.anchor = GridBagConstraints.WEST;
        constraints.gridx = 1;
        constraints.weightx = 1;
        constraints.gridy = 0;
        JPanel datePanel = GetUpdateNoteDatePanel();
        panel.add(datePanel, constraints);

        // label Global:
        JLabel global = new JLabel(
        	Message.Arg(mStrBundle, "global.template") + kTwoDots);
        global.setFont(headerFont);
        constraints.gridx = 0;
        constraints.insets = new Insets (0, 2, 2, 4);
        // Each gridy++ starts a new row: date, then global, then priority, then the message label.
        constraints.gridy++;
        constraints.weightx = 0;
        constraints.anchor = GridBagConstraints.EAST;
        constraints.fill = GridBagConstraints.NONE;
        panel.add(global, constraints);

        // Global checkbox:
        mGlobal = new JCheckBox();
        mGlobal.setFocusable(false);
        if (mAddNoteMode == false)
        {
            // In edit mode the global state is shown but not editable, and EditOkAction never
            // writes it back.
            mGlobal.setEnabled(false); // Once set, we can't edit it anymore
        }
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx = 1;
        constraints.weightx = 1;
        panel.add(mGlobal, constraints);

        // label Priority:
        JLabel priority = new JLabel(
        	Message.Arg(mStrBundle, "keywords.title.custom") + kTwoDots);
        priority.setFont(headerFont);
        constraints.gridx = 0;
        constraints.gridy++;
        constraints.weightx = 0;
        constraints.anchor = GridBagConstraints.EAST;
        constraints.fill = GridBagConstraints.NONE;
        panel.add(priority, constraints);

        // priority combo box:
        mPriorityCombo = new JCombo();
        mPriorityCombo.setFocusable(false);
        mPriorityCombo.setRenderer(new PriorityValuesRender());
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx = 1;
        constraints.weightx = 1;
        panel.add(mPriorityCombo, constraints);
        // The order 0, -1, 1 fixes the combo indices that Refresh selects by, so both must change
        // together.
        FillPriorityCombo();

        // label Message:
        JLabel msglbl = new JLabel(Message.Arg(mStrBundle, "notes.message"));
        msglbl.setFont(headerFont);
        constraints.insets = new Insets (6, 4, 2, 4);
        constraints.gridx = 0;
        constraints.gridy++;
        constraints.weightx = 0;
        constraints.anchor = GridBagConstraints.EAST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(msglbl, constraints);

        return panel;
    }
    
    private JPanel GetMessageTextPanel()
    {
        mMessagePane = new JTextPane();

        JPanel messagePanel = new JPanel(new GridBagLayout());
        messagePanel.setBorder(BorderFactory.createEmptyBorder());

        GridBagConstraints msgConstraints = new GridBagConstraints();

        msgConstraints.gridy = 0;
        msgConstraints.gridx = 0;
        msgConstraints.insets = new Insets (4, 4, 4, 4);
        msgConstraints.fill = GridBagConstraints.BOTH;
        msgConstraints.weighty = 2;
        msgConstraints.weightx = 2;

        mMessagePane = new JTextPane();
        Font font = mMessagePane.getFont();
        // The message font is fixed at 12 points whatever the default size is.
        Font newFont = new Font(font.getName(), font.getStyle(), 12);
        mMessagePane.setFont(newFont);

        messagePanel.add(
        	new CustomScrollPane(mMessagePane), msgConstraints);

        return messagePanel;
    }

    private void FillPriorityCombo()
    {
         mPriorityCombo.addItem(0);
         mPriorityCombo.addItem(-1);
         mPriorityCombo.addItem(1);
    }

    /**
     * Creates the panel which contains the OK and Cancel buttons only if
     * the dialog is not in read-only mode.
     * @return the buttons panel.
     */
    private JPanel GetButtonsPanel()
    {
        JPanel panel = new JPanel(new BorderLayout());
        JPanel buttonPanel = new JPanel(new FlowLayout());
        JButton okButton;
        JButton cancelButton;

        // In read-only mode only Cancel exists, so IsOkAction stays false.
        if (mReadOnlyMode == false)
        {
            okButton = new JButton(UserInterface.OK_TEXT);
            okButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ece)
                {
                    OkAction();
                }
            });
            buttonPanel.add(okButton);
        }

        cancelButton = new JButton(UserInterface.CANCEL_TEXT);
        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ece)
            {
                CancelAction();
            }
        });
        buttonPanel.add(cancelButton);

        panel.add(buttonPanel, BorderLayout.EAST);

        return panel;
    }

    private void CancelAction()
    {
        mOkAction = false;
        setVisible(false);
    }

    private void OkAction()
    {
        // The flag is set before hiding, so code that reads IsOkAction after the dialog closes
        // sees true.
        mOkAction = true;

        if(mAddNoteMode)
        {
            NewOkAction();
        }
        else
        {
            EditOkAction();
        }
        
        setVisible(false);
    }

    private void NewOkAction()
    {
        // Add mode writes level, message and global without comparing them first. The kind is left
        // as it is.
        int level = ((Integer)mPriorityCombo.getSelectedItem()).intValue();
        mNoteRecord.setLevel(level);
        String text = mMessagePane.getText();
        mNoteRecord.setMessage(text);
        mNoteRecord.setGlobal(mGlobal.isSelected());
    }

    private void EditOkAction()
    {
        boolean modified = false;
        int level = ((Integer)mPriorityCombo.getSelectedItem()).intValue();
        if (level != mNoteRecord.getLevel())
        {
            modified = true;
            mNoteRecord.setLevel(level);
        }

        String text = mMessagePane.getText();
        // The record's message must not be null for this comparison.
        if (mNoteRecord.getMessage().equals(text) == false)
        {
            modified = true;
            mNoteRecord.setMessage(text);
        }
        
        // Kind -1 survives an edit. Any other kind becomes 0 only when the level or the message
        // actually changed.
        if (modified && (mNoteRecord.getKind() != -1))
        {
            mNoteRecord.setKind(0);
        }
    }

    /**
     * Changes the state of the dialog, from Edit Note, to Add note in the
     * case that the note must be added and from add note, to edit note if
     * the note must be edited.
     * @param addNote if set to true, the dialog changes each time the state
     * to Add Note. If set to false, it changes to edit note.
     */
    public void UpdateUI(boolean addNote)
    {
        // This rebuilds every widget with the new mode. In add mode it also replaces the record
        // with a fresh one for today.
        BuildConstructor(mNotesDialog, addNote);
    }

    /**
     * Fills up the panel from its note record.
     */
    private void Refresh()
    {
        mCalendarComboBox.setDate(mNoteRecord.getDate());
        // Every record with an id other than -1 gets kind 0 on each show, before any edit.
        if (mNoteRecord.getId() != -1)
        {
            mNoteRecord.setKind(0);
        }

        int level = mNoteRecord.getLevel();

        // The level maps to an index in the 0, -1, 1 order of FillPriorityCombo: -1 goes to index
        // 1, 0 to index 0, and 1 to index 2. Any other level leaves the previous selection in
        // place.
        if (level == -1)
        {
            mPriorityCombo.setSelectedIndex(1);
        }
        else if (level == 0)
        {
            mPriorityCombo.setSelectedIndex(0);
        }
        else if (level == 1)
        {
            mPriorityCombo.setSelectedIndex(2);
        }

        mMessagePane.setText(mNoteRecord.getMessage());
        mGlobal.setSelected(mNoteRecord.isGlobal());
    }
}
