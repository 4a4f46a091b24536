/*
 * Shows a project's date notes in a sortable, filterable table. It runs either as a modal dialog
 * with add, edit, remove, OK and Cancel buttons, or as an embedded table-only panel. In dialog
 * mode, changes are staged on mNotesRecords: removing a note only sets its kind to DELETE_NOTE,
 * adding appends to the list, and FilterAndSortNotes rebuilds the displayed subset after each
 * change. OK passes the whole list to the project's applyNoteUpdates only when some note carries a
 * pending kind, then clears it so the next ShowDialog reloads; Cancel clears it only when changes
 * were pending. The static AddUserNote and EditUserNote skip the table and apply one note change
 * to the project directly, asking first before they overwrite notes that CheckNewRecord finds for
 * the same day. Sort order and column widths are kept in the project's storage.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.DateNote;
import com.evdevel.linkmanager.project.ALMProjectInformation;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.project.ProjectStorage;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.util.CyclicComparator;
import com.evdevel.util.DateFormatter;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.Message;
import com.evdevel.util.SimpleFilterPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

@SuppressWarnings({"rawtypes", "unchecked"})
public class NotesDialog extends EscapeDialog
{
	private SimpleFilterPane mFilterPane;
	// Starts at -1 so the first CheckForProjectChange sees any real project id as a change and
	// clears the working list, forcing ShowDialog to reload it.
	private int mCurrentProjectId = -1;
	
	private NoteComparator mComparator;

	private EditNotesDialog mAddNoteDialog;
	private EditNotesDialog mEditNoteDialog;
	private JButton mRemoveNoteButton;
	private JButton mEditNoteButton;
	private JButton mAddNoteButton;
	private JButton mOk;
	private JButton mCancel;
	private JFrame mDialogParent;
	private JTable mNotesTable;
	private HeaderRenderer mHeaderRenderer;

	private NotesTableModel mNotesTableModel;

	private static final ResourceBundle mStrBundle = Application.GetStringBundle();

	// Working list from the project, including notes already marked DELETE_NOTE; OkAction writes
	// this whole list, and both AddRow and RemoveRow act on it rather than on the displayed rows.
	private ArrayList mNotesRecords;
	// Non-deleted, filter-matching subset of mNotesRecords in current sort order; it is rebuilt
	// from scratch by every FilterAndSortNotes call.
	private ArrayList mDisplayNotesRecords;
	private ALMProjectInformation mProjectInfo;
	private boolean mDisplayAsDialog;
	private Project mProject;

	// table model column names & classes
	private static final String kColumnName[] = 
		{
			Message.Arg(mStrBundle, "date"), // DATE column
			Message.Arg(mStrBundle, "notes.message"), // NOTE column
			Message.Arg(mStrBundle, "keywords.title.custom"), // PRIORITY column
			Message.Arg(mStrBundle, "global.template") // global notes
		};
	// The fourth column is declared Boolean, so JTable's default Boolean renderer draws the
	// isGlobal value from getValueAt as a check box.
	private static final Class kColumnClass[] = 
		{ String.class, String.class, String.class, Boolean.class };
	// With four columns, the count is 4, the base is 8 and the level is 3; these three values
	// configure NoteComparator through CyclicComparator.
	private static final int kSortCriteriaCount = kColumnName.length;
	private static final int kSortCriteriaBase = 2 * kColumnName.length;
	private static final int kSortCriteriaLevel = 3;

	private static final String kSortByColumn = "UserNotesTable.SortByColumn";
	// Widths are saved per model column by appending the index, e.g. "UserNotesTable.ColumnWidth2"
	// for the priority column.
	private static final String kColumnWidth = "UserNotesTable.ColumnWidth";

	// Written as three base-kSortCriteriaBase digits, all zero: 0*8*8 + 0*8 + 0 = 0, which is the
	// value used when storage holds no saved sort.
	private int kSortByColumnDefault = 0 * kSortCriteriaBase * kSortCriteriaBase
			+ 0 * kSortCriteriaBase + 0;

	public final static String kImportant = Message.Arg(mStrBundle, "important.note");
	public final static String kTODO = Message.Arg(mStrBundle, "todo.note");
	public final static String kNormal = Message.Arg(mStrBundle, "normal.note");

	// Static and shared by every AddUserNote call: it is created with the project of the first
	// call and reused afterwards, so it keeps the last entered record between calls.
	private static EditNotesDialog mGlobalAddNoteDialog;

	public NotesDialog(JFrame parent, boolean displayAsDialog, Project project)
	{
		// The owner passed to the superclass is always the main frame; the parent argument is only
		// kept in mDialogParent for EditAction's embedded-mode dialog.
		super(UserInterface.GetFrame(), Message.Arg(mStrBundle, "notes.dialog.title"), true);
		mProject = project;
		
		mDisplayAsDialog = displayAsDialog;
		mDialogParent = parent;
		mDisplayNotesRecords = new ArrayList();

		// build UI
		BuildDialog();
		
		// Notes are loaded here in both modes; embedded mode loads them only when a project is set.
		if (mDisplayAsDialog || mProject != null)
		{
			// load data
			LoadNotes();
		}

		// load dialog preferences
		LoadPrefs();
	}

	public NotesDialog(Project project)
	{
		this(null, true, project);
	}

	// Needs mNotesRecords set by the constructor's LoadNotes. A changed project id, or a list
	// cleared by OK or Cancel, makes the size zero, so the notes are reloaded from the project
	// before showing.
	public void ShowDialog()
	{
		// display dialog as modal
		CheckForProjectChange();
		if (mNotesRecords.size() == 0)
		{
			LoadNotes();
		}
		pack();
		setLocationRelativeTo(UserInterface.GetFrame());
		setVisible(true);
	}

	public void CloseDialog()
	{
		CloseDialog(true);
	}
	
	// Looks up stored notes on the same Julian day: link rankings for a non-global note, global
	// notes for a global one. It returns null both when the lookup gives null and when it gives an
	// empty list, so callers test only for null.
	public static ArrayList CheckNewRecord(Project project, DateNote record)
	{
		if(record == null)
		{
			return null;
		}
		
		if (!record.isGlobal())
		{
			ArrayList list = project.loadLinkRankings(record.getJulianDay());
			if (list != null && list.size() > 0)
			{
				return list;
			}			
		}
		else
		{
			ArrayList global = project.getGlobalNotes(record.getJulianDay());
			if (global != null && global.size() > 0)
			{
				return global;
			}				
		}
		
		return null;
		
	}	
	
	public static void NotifyCharts(Project project)
	{
		project.notifyChanged();
	}
	
	// Returns without a dialog while an update or a backup/restore is running. Otherwise it
	// snapshots the note before editing, so an OK that leaves the note equal to the snapshot
	// writes nothing.
	public static void EditUserNote(Project project, DateNote note)
	{
		if (project.checkUpdateRunning() || project.checkBackupRestoreRunning())
		{
			return;
		}
		EditNotesDialog addNoteDialog = new EditNotesDialog(
				UserInterface.GetFrame(), false, project);
		
		DateNote oldRecord = note.copyWithTypeError();
		
		// Show Add Note Dialog
		addNoteDialog.ShowEditNoteDialog(note);
		if (addNoteDialog.IsOkAction())
		{
			if(oldRecord.equals(note))
			{
				return;
			}
			
			// The edited record goes to the project as a one-element batch, after the reminder
			// check for that note.
			DateNote editNote = addNoteDialog.GetRecord(); 
			ArrayList newRecords = new ArrayList();			
			newRecords.add(editNote);
			
			// update reminder changes
			Application.CheckNoteRemainderStatus(project, editNote);

			// update DB
			project.applyNoteUpdates((AbstractList) newRecords);
			
			// update charts
			if (Application.DisplayChartNotes())
			{
				NotifyCharts(project);
			}
		}
	}
	
	public static void AddUserNote(Project project)
	{
		AddUserNote(project, true);
	}
	
	// Same guard as EditUserNote. If the entered note collides with stored notes and the user
	// declines to overwrite, the method calls itself with isNew false, reopening the dialog on the
	// same record; this repeats until the user confirms or cancels.
	public static void AddUserNote(Project project, boolean isNew)
	{
		if(project.checkUpdateRunning() || project.checkBackupRestoreRunning() )
		{
			return;
		}
		
		// create a global variable for add note dialog
		if (mGlobalAddNoteDialog == null)
		{
			mGlobalAddNoteDialog = new EditNotesDialog(
					UserInterface.GetFrame(), true, project );
		}
		
		// Show Dialog
		if(isNew)
		{
			mGlobalAddNoteDialog.ShowNewNoteDialog(true);
		}
		else
		{
			mGlobalAddNoteDialog.ShowEditNoteDialog(mGlobalAddNoteDialog.GetRecord());
		}
		
		
		if (mGlobalAddNoteDialog.IsOkAction())
		{
			DateNote noteToAdd = mGlobalAddNoteDialog.GetRecord(); // note that will be inserted in table 
			
			 // check if a note already exist at that date for the same rankings
			ArrayList tableOverwriteDate = CheckNewRecord(project, noteToAdd);		
			
			ArrayList newNotes = new ArrayList();
			if (tableOverwriteDate != null)
			{
				// note already exist for that date
				int confirm = JOptionPane.showConfirmDialog(UserInterface.GetFrame(),
						Message.Arg(mStrBundle, "confirm.overwrite.notes"),
						Message.Arg(mStrBundle, "confirm.overwrite.notes.title"),
						JOptionPane.YES_NO_OPTION);
				if (confirm != JOptionPane.YES_OPTION)
				{
					// show Edit dialog again
					AddUserNote(project, false);
					return;
				}
				else
				{
					// Each colliding stored note is re-marked DELETE_NOTE and placed in the batch
					// ahead of the new note, so one applyNoteUpdates call both removes the old
					// notes and inserts the new one.
					for(int i=0; i<tableOverwriteDate.size(); i++)
					{
						DateNote record = (DateNote)tableOverwriteDate.get(i);
						record.setKind(DateNote.DELETE_NOTE);
						newNotes.add(record);
					}
				}
			}
			
			// insert new record in DB
			newNotes.add(noteToAdd);
							
			// update reminder changes
			Application.CheckNoteRemainderStatus(project, noteToAdd);
			
			// insert to DB
			project.applyNoteUpdates((AbstractList) newNotes);
				
			// update charts
			if (Application.DisplayChartNotes())
			{
				NotifyCharts(project);
			}
		}
	}

	// Closing from the window frame runs the cancel path without hiding; hiding is left to
	// super.processWindowEvent and the dialog's close operation, which runs right after.
	protected void processWindowEvent(WindowEvent e)
	{
		if (e.getID() == WindowEvent.WINDOW_CLOSING)
		{
			// process cancel action
			CancelAction(false);
		}
		super.processWindowEvent(e);
	}

	// Preferences are saved on every close path, including a window-close or Escape, where hide is
	// false and the window is not hidden here.
	private void CloseDialog(boolean hide)
	{
		// save dialog prefereces
		SavePrefs();

		// close dialog
		if (hide)
		{
			setVisible(false);
		}
	}
	
	// Also catches unsaved additions, because GetValidNotes reads the working list, not the
	// project. It returns the first non-deleted note in sort order that has the same Julian day
	// and is equal by DateNote.equals, or null.
	private DateNote CheckNewRecordInTable(DateNote noteToAdd)
	{
		int day = noteToAdd.getJulianDay();
		ArrayList displayedNotes = GetValidNotes();
		for(int j=0; j<displayedNotes.size(); j++)
		{
			DateNote record = (DateNote)displayedNotes.get(j);
			if(record.getJulianDay() == day && noteToAdd.equals(record))
			{
				return record;
			}
		}
		return null;
	}

	private void CheckForProjectChange()
	{
		// mProject is dereferenced without a null check, so ShowDialog requires a project.
		int newProjectID = mProject.getProjectId();
		if (mCurrentProjectId != newProjectID)
		{
			mCurrentProjectId = newProjectID;
			mNotesRecords.clear();
		}
	}

	private void LoadNotes()
	{
		mNotesRecords = mProject.getProjectNotes();
		FilterAndSortNotes();
	}

	// Deleted notes are never shown. With no filter pane (embedded mode) or an empty filter, every
	// other note shows; otherwise the match is a case-insensitive substring test, so the filter
	// "call" matches "Recall client", and notes with a null message are hidden.
	private void FilterAndSortNotes()
	{
		mDisplayNotesRecords.clear();
		for (int i = 0; i < mNotesRecords.size(); i++)
		{
			DateNote record = (DateNote) mNotesRecords.get(i);
			if (record.getKind() == DateNote.DELETE_NOTE)
			{
				continue;
			}

			if ((mFilterPane == null)
					|| (mFilterPane.GetFilterText() == null)
					|| (mFilterPane.GetFilterText().length() == 0)
					|| ((record.getMessage() != null) &&
							(record.getMessage().toLowerCase().indexOf(mFilterPane.GetFilterText().toLowerCase()) != -1)))
			{
				mDisplayNotesRecords.add(record);
			}
		}

		// sort
		Collections.sort(mDisplayNotesRecords, mComparator);

		// update model
		mNotesTableModel.SetNoteRecords(mDisplayNotesRecords);
		mNotesTableModel.fireTableDataChanged();
	}

	private void SavePrefs()
	{
		// save dialog's sorting preference
		ProjectStorage storage = mProject.getStorage();
		// Stores the comparator's current offset, which getInt reads back in GetTablePanel as the
		// initial sort.
		storage.setInt(kSortByColumn, mComparator.getOffset());
		// save column's size
		JTableHeader th = mNotesTable.getTableHeader();
		int numCols = th.getColumnModel().getColumnCount();
		for (int i = 0; i < numCols; i++)
		{
			// Storing by model index i but reading the column at its view position saves the width
			// of the same logical column even after the user drags columns into a new order.
			int k = mNotesTable.convertColumnIndexToView(i);
			TableColumn col = th.getColumnModel().getColumn(k);
			storage.setInt(kColumnWidth + i, col.getWidth());
		}
	}

	// Each stored width falls back to the column's current width. Without a project, widths come
	// from mProjectInfo preferences when that is set, where a non-numeric stored string makes
	// Integer.parseInt throw NumberFormatException.
	public void LoadPrefs()
	{
		// load column widths
		JTableHeader th = mNotesTable.getTableHeader();
		int numCols = th.getColumnModel().getColumnCount();
		TableColumnModel cm = th.getColumnModel();		
		
		ProjectStorage storage = null;
		if (mProject != null)
		{
			storage = mProject.getStorage();
		}

		// Needed because GetTablePanel builds the header renderer before mComparator exists, so
		// the renderer starts with a null comparator.
		mHeaderRenderer.SetComparator(mComparator);
				
		for (int i = 0; i < numCols; i++)
		{
			int k = mNotesTable.convertColumnIndexToView(i);
			TableColumn tc = cm.getColumn(k);
			if (storage != null)
			{
				int w = storage.getInt(kColumnWidth + i, tc.getWidth());
				tc.setPreferredWidth(w);
			}
			else
			{
				if (mProjectInfo != null)
				{
					String key = kColumnWidth + i;
					String s = ProjectStorage.getPreferenceValue(key, mProjectInfo.GetPreferences());
					int w = tc.getWidth();
					if (s != null)
					{
						w = Integer.parseInt(s);
					}
					tc.setPreferredWidth(w);
				}
				else
				{
					tc.setPreferredWidth(tc.getWidth());
				}
			}
		}
	}

	private void BuildDialog()
	{
		JPanel mainPanel = (JPanel) getContentPane();
		mainPanel.setLayout(new BorderLayout());

		// Embedded mode gets only the table: there is no filter pane (mFilterPane stays null), no
		// buttons and no Escape action.
		if (!mDisplayAsDialog)
		{
			JComponent notesPanel = GetTablePanel();
			mainPanel.add(notesPanel);
			return;
		}
		
		// do not display this if we are not a separate dialog
		JPanel filterBox = BuildFilterPanel();
		JPanel p1 = new JPanel(new BorderLayout());
		p1.add(filterBox, BorderLayout.NORTH);
		mainPanel.add(p1, BorderLayout.NORTH);

		JComponent notesPanel = GetTablePanel();
		JPanel p3 = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 1;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(12, 6, 6, 6);
		p3.add(notesPanel, c);
		mainPanel.add(p3, BorderLayout.CENTER);

		JPanel buttonsPanel = GetEditButtonsPanel();

		JPanel buttonPanel = new JPanel(new BorderLayout());
		buttonPanel.add(buttonsPanel, BorderLayout.NORTH);
		mainPanel.add(buttonPanel, BorderLayout.EAST);

		JPanel okButtonsPanel = GetOkButtonsPanel();

		mainPanel.add(okButtonsPanel, BorderLayout.SOUTH);

		// Swaps the inherited Escape action for EscapeCancelAction, so Escape runs the cancel path
		// before the base escape handling.
		CancelEscape();
		mAction = new EscapeCancelAction();
		SetEscape();
	}

	class EscapeCancelAction extends EscapeDialog.EscapeAction
	{
		EscapeCancelAction()
		{
			super();
		}

		/**
		 * Discards pending changes and saves preferences without hiding, then leaves the rest to
		 * the inherited escape action.
		 */
		public void actionPerformed(ActionEvent evt)
		{
			// do not close this dialog
			NotesDialog.this.CancelAction(false);
			super.actionPerformed(evt);
		}
	}

	protected JPanel BuildFilterPanel()
	{
		JPanel p = new JPanel(new BorderLayout());
		final JPanel edits = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));
		edits.setBorder(BorderFactory.createEmptyBorder(7, 0, 0, 0));
		mFilterPane = new FilterComponent(mStrBundle);
		edits.add(mFilterPane);
		p.add(edits, BorderLayout.WEST);
		return p;
	}

	private JComponent GetTablePanel()
	{
		mNotesTable = new JTable();

		// we own escape functionality for NotesDialog
		InputMap im = mNotesTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		KeyStroke escape = KeyStroke.getKeyStroke("ESCAPE");
		im.getParent().remove(escape);

		// add double-click mouse listener
		mNotesTable.addMouseListener(new MouseAdapter()
		{
			// A double-click opens the selected note through the same path as the Edit button.
			public void mouseClicked(MouseEvent evt)
			{
				if (evt.getClickCount() == 2)
				{
					EditAction();
				}
			}
		});

		// add click listener on table header
		JTableHeader th = mNotesTable.getTableHeader();
		// mComparator is still null at this point; LoadPrefs hands the real comparator to the
		// renderer later.
		mHeaderRenderer = new HeaderRenderer(mComparator, -1, kSortCriteriaCount);
		th.setDefaultRenderer(mHeaderRenderer);

		th.addMouseListener(new SortHeaderListener(mNotesTable, mHeaderRenderer));
		
		ProjectStorage preferences = null;
		if (mProject != null)
		{
			preferences = mProject.getStorage();
		}
		int sortByCol = kSortByColumnDefault;
		if (preferences != null)
		{
			// A saved sort offset from the project's storage overrides the all-zero default.
			sortByCol = preferences.getInt(kSortByColumn, kSortByColumnDefault);
		}

		// initialize comparators
		mComparator = new NoteComparator(sortByCol, kSortCriteriaLevel, kSortCriteriaCount, kSortCriteriaBase);

		// create table model
		mNotesTableModel = new NotesTableModel();
		mNotesTable.setModel(mNotesTableModel);
		// Column 2 is the priority column; its renderer colours the text by note level.
		mNotesTable.getColumnModel().getColumn(2).setCellRenderer(new PriorityColumnRenderer());

		// create note table scroll panel
		JComponent notesPanel = new CustomScrollPane(mNotesTable);

		return notesPanel;
	}

	private JPanel GetEditButtonsPanel()
	{
		JPanel mainPanel = new JPanel(new GridBagLayout());

		JPanel buttonsPanel = new JPanel(new GridLayout(4, 1, 8, 8));

		// new button
		mAddNoteButton = new JButton(Message.Arg(mStrBundle, "button.add"));
		mAddNoteButton.addActionListener(new ActionListener() // added listener
		// to button
				{
					public void actionPerformed(ActionEvent evt)
					{
						AddAction(true);
					}
				});
		buttonsPanel.add(mAddNoteButton);

		// edit button
		mEditNoteButton = new JButton(Message.Arg(mStrBundle, "button.edit"));
		mEditNoteButton.addActionListener(new ActionListener() // added listener
		// to button
				{
					public void actionPerformed(ActionEvent evt)
					{
						EditAction();
					}
				});
		buttonsPanel.add(mEditNoteButton);

		mRemoveNoteButton = new JButton(Message.Arg(mStrBundle, "button.remove"));
		mRemoveNoteButton.addActionListener(new ActionListener() // added
				// listener
				// to button
				{
					public void actionPerformed(ActionEvent evt)
					{
						RemoveAction();
					}
				});
		buttonsPanel.add(mRemoveNoteButton);

		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.NORTH;
		c.insets = new Insets(12, 6, 6, 6);
		mainPanel.add(buttonsPanel, c);

		return mainPanel;
	}

	private JPanel GetOkButtonsPanel()
	{
		JPanel mainPanel = new JPanel(new BorderLayout());

		JPanel buttonPanel = new JPanel(new FlowLayout());
		
		// ok button
		mOk = new JButton(UserInterface.OK_TEXT);
		mOk.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				OkAction();
			}
		});
		buttonPanel.add(mOk);

		// cancel button
		mCancel = new JButton(UserInterface.CANCEL_TEXT);
		mCancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				CancelAction();
			}
		});
		buttonPanel.add(mCancel);
		mainPanel.add(buttonPanel, BorderLayout.EAST);

		JPanel buttonPanel2 = new JPanel(new FlowLayout());
		// help button
		JButton helpButton = new JButton(UserInterface.HELP_TEXT);
		buttonPanel2.add(helpButton);
		mainPanel.add(buttonPanel2, BorderLayout.WEST);

		return mainPanel;
	}

	// Marks the selected note DELETE_NOTE in the working list, and the rebuild drops it from view.
	// Nothing reaches the project until OK, and with no selection nothing happens.
	private void RemoveAction()
	{
		DateNote note = mNotesTableModel.GetSelectedRow();
		if (note != null)
		{
			mNotesTableModel.RemoveRow(note);
			FilterAndSortNotes();
		}
	}

	// The record is read before IsOkAction is checked, but it is only used on OK. Stored notes for
	// the same day are checked first; if every one is already marked deleted in the working list,
	// no second confirmation is asked. Only when the project has none is the table itself
	// searched. Declining reopens the dialog with isNew false.
	private void AddAction(boolean isNew)
	{
		if (mAddNoteDialog == null)
		{
			mAddNoteDialog = new EditNotesDialog(this, true, mProject);
		}		
		mAddNoteDialog.ShowNewNoteDialog(isNew);
		DateNote noteToAdd = mAddNoteDialog.GetRecord(); // note that will be inserted in table 
		
		if (mAddNoteDialog.IsOkAction())
		{
			DateNote tableOverwriteElem = null; // note that is already in table and will have to be overwritten
			ArrayList autorankLinks = null; // note that is already in table and will have to be overwritten
		
			autorankLinks = CheckNewRecord(mProject, noteToAdd);
			if (autorankLinks != null)
			{				
				// the records are already changed from "EDIT/ADD/REMOVE" to kind DELETE_NOTE
				if(RecordsAreAlreadyRemoved(autorankLinks))
				{
					// do not display confirm dialog again
				}
				// check if user wants to continue
				else if (!ConfirmNotes(noteToAdd, autorankLinks))
				{
					// show Addition dialog again
					AddAction(false);
					return;
				}
			}
			else
			{
				tableOverwriteElem = CheckNewRecordInTable(noteToAdd);			
				if(tableOverwriteElem != null)
				{
					autorankLinks = new ArrayList();
					autorankLinks.add(tableOverwriteElem);
					if(!ConfirmNotes(noteToAdd, autorankLinks))
					{
						// show Addition dialog again
						AddAction(false);
						return;
					}
				}
			}			
			
			// insert new record in table			
			mNotesTableModel.AddRow(noteToAdd);
			FilterAndSortNotes();
		}
	}

	// On Yes, every working-list note contained in autorankLinks (by equals) is marked
	// DELETE_NOTE. Stored notes without an equal entry in the working list are not marked here.
	private boolean ConfirmNotes(DateNote noteToAdd, ArrayList autorankLinks)
	{
		// note already exist for that date
		int confirm = JOptionPane.showConfirmDialog(this, Message.Arg(mStrBundle, 
			"confirm.overwrite.notes"), Message.Arg(mStrBundle, "confirm.overwrite.notes.title"),
			JOptionPane.YES_NO_OPTION);
		if (confirm == JOptionPane.YES_OPTION)
		{
			// remove record in table
			for(int i=0; i<mNotesRecords.size(); i++)
			{
				DateNote record = (DateNote)mNotesRecords.get(i);
				if(autorankLinks.contains(record))
				{
					mNotesTableModel.RemoveRow(record);
				}
			}
			return true;
		}
		else
		{
			return false;
		}
	}

	private void EditAction()
	{
		if (mEditNoteDialog == null)
		{
			// Created once and reused, with the read-only flag set from the mode.
			mEditNoteDialog = new EditNotesDialog(this, false, !mDisplayAsDialog, mProject);
		}
		
		if (!mDisplayAsDialog)
		{			
			// make sure that the dialog shown now is opened on top of UserInterface
			if(mDialogParent != null)
			{
				// In embedded mode with a parent, a new dialog owned by that parent is built on
				// every call and set read-only, replacing the cached one.
				mEditNoteDialog = new EditNotesDialog(mDialogParent, this, false, mProject);
				mEditNoteDialog.SetReadOnlyMode(!mDisplayAsDialog);
				mEditNoteDialog.UpdateUI(false);
			}		
			mEditNoteDialog.setTitle(Message.Arg(mStrBundle, "view.note"));
		}

		// edit selected note
		DateNote note = mNotesTableModel.GetSelectedRow();
		mEditNoteDialog.SetNoteRecord(note);
		mEditNoteDialog.ShowDialog();
		if (mEditNoteDialog.IsOkAction())
		{
			// Re-filtering and re-sorting here keeps the view in line with the note's new date,
			// text or level.
			FilterAndSortNotes();
		}
	}

	private void OkAction()
	{
		if(IsTableModelChanged())
		{
			// update DB
			mProject.applyNoteUpdates((AbstractList) mNotesRecords);
			
			// update charts
			if (Application.DisplayChartNotes())
			{
				NotifyCharts(mProject);
			}
		}
		
		// close dialog
		CloseDialog();
		
		// release memory
		mNotesRecords.clear();
	}

	private void CancelAction()
	{
		CancelAction(true);
	}

	private void CancelAction(boolean closeDialog)
	{
		// Passing false skips the reminder check and stops at the first pending note. With no
		// pending note, the list is kept and reused by the next ShowDialog.
		if(IsTableModelChanged(false))
		{			
			mNotesRecords.clear();
		}
		
		// close dialog
		CloseDialog(closeDialog);
	}

	// True when every note in autorankLinks that appears in the working list is marked
	// DELETE_NOTE; notes absent from the list are ignored, so an empty or fully absent list gives
	// true.
	private boolean RecordsAreAlreadyRemoved(ArrayList autorankLinks)
	{
		boolean removed = true;
		int size = mNotesRecords.size();
		for(int i=0; i < autorankLinks.size() && removed; i++)
		{
			DateNote record = (DateNote)autorankLinks.get(i);
			int index = mNotesRecords.indexOf(record);
			if(index >=0 && index < size)
			{
				record = (DateNote)mNotesRecords.get(index);
				if(record.getKind()!= DateNote.DELETE_NOTE)
				{
					removed = false;
				}
			}
		}
		return removed;		
	}
	
	// Kinds DELETE_NOTE, 0 and -1 count as pending changes. The reminder check runs for each such
	// note until one shows a confirm dialog, and is skipped when checkReminders is false.
	private boolean IsTableModelChanged()
	{
		return IsTableModelChanged(true);
	}

	private boolean IsTableModelChanged(boolean checkReminders)
	{
		boolean changed = false;
		boolean shownConfirmDialog = false;
		Iterator i = mNotesRecords.iterator();
		// Example with checkReminders false and notes of kinds 1, -1, 0: the second note sets
		// changed, and the loop stops before the third. With checkReminders true, the loop runs to
		// the end unless a reminder check shows a confirm dialog.
		while (i.hasNext() && !shownConfirmDialog && !(changed && !checkReminders))
		{
			// update reminder changes
			DateNote note = (DateNote)i.next();
			int kind = note.getKind();
			if (kind == DateNote.DELETE_NOTE ||
					kind == 0 ||
					kind == -1)
			{
				if(checkReminders && !shownConfirmDialog)
				{
					shownConfirmDialog = Application.CheckNoteRemainderStatus(mProject, note);
				}
				changed = true;
			}
		}
		
		return changed;
	}

	// Same deleted-note exclusion and sort as the table, but without the text filter, so hidden
	// matches still count as duplicates.
	private ArrayList GetValidNotes()
	{
		ArrayList result = new ArrayList();
		for(int j=0; j<mNotesRecords.size(); j++)
		{
			DateNote record = (DateNote)mNotesRecords.get(j);
			if(record.getKind() != DateNote.DELETE_NOTE)
			{
				result.add(record);
			}
		}		
		Collections.sort(result, mComparator);
		return result;
	}

	public ALMProjectInformation GetProjectInfo()
	{
		return mProjectInfo;
	}

	// -------------------------------------------------------------------------------------------------
	// inner class definitions

	private static class NoteComparator extends CyclicComparator
	{
		public NoteComparator(int sortByCol, int sortByLoc, int criteriaCount, int criteriaBase)
		{
			super(sortByCol, sortByLoc, criteriaCount, criteriaBase);
		}

		/**
		 * Compares on one criterion, matching column indices: 0 is Julian day ascending, 1 is
		 * message ignoring case, 2 is level ascending, 3 puts global notes first. A null note
		 * sorts before a non-null one, and an unknown criterion gives 0.
		 */
		public int compareDigit(Object a, Object b, int criteria)
		{
			DateNote n1 = (DateNote) a;
			DateNote n2 = (DateNote) b;
			if (n1 == n2)
			{
				return 0;
			}

			if (n1 == null)
			{
				return -1;
			}

			if (n2 == null)
			{
				return 1;
			}

			switch (criteria)
			{
				case 0:
				{
					// sort by date
					// n1 < n2
					if (n1.getJulianDay() > n2.getJulianDay())
					{
						return 1;
					}
					else
					{
						// n1 > n2
						if (n1.getJulianDay() < n2.getJulianDay())
						{
							return -1;
						}
						else
						{
							return 0;
						}
					}
				}
				case 1:
				{
					// sort by notes
					String m1 = n1.getMessage();
					String m2 = n2.getMessage();
					if (m1 == null || m2 == null)
					{
						// For example, m1 null and m2 "a" gives -1: a null message sorts first,
						// and two nulls are equal.
						return (m1 == m2) ? 0 : ((m1 == null) ? -1 : 1);
					}
					return m1.compareToIgnoreCase(m2);
				}
				case 2:
				{
					// sort by importance
					// n1 < n2
					if (n1.getLevel() > n2.getLevel())
					{
						return 1;
					}
					else
					{
						// n1 > n2
						if (n1.getLevel() < n2.getLevel())
						{
							return -1;
						}
						else
						{
							return 0;
						}
					}
				}
				case 3:
				{
					// sort by global
					if(n1.isGlobal() == n2.isGlobal())
					{
						return 0;
					}
					else
					{
						if(n1.isGlobal())
						{
							return -1;
						}
						else
						{
							return 1;
						}
					}
				}
				default:
				{
					return 0;
				}
			}
		}
	}

	class PriorityColumnRenderer extends DefaultTableCellRenderer
	{
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column)
		{
			Component comp = super.getTableCellRendererComponent(table, value, isSelected,
					hasFocus, row, column);

			// The row is used directly as an index into the model's list; this works because the
			// table has no row sorter, since sorting is done on the list itself.
			DateNote note = mNotesTableModel.GetRow(row);
			// Selected or focused cells keep the colours chosen by the superclass; only plain
			// cells are recoloured by level.
			if (!hasFocus && !isSelected)
			{
				// set color for note type
				switch (note.getLevel())
				{
					case DateNote.TODO_LEVEL:
					{
						setForeground(DateNote.POSITIVE_COLOR);
						break;
					}
					case DateNote.NORMAL_LEVEL:
					{
						setForeground(DateNote.NEUTRAL_COLOR);
						break;
					}
					case DateNote.IMPORTANT_LEVEL:
					{
						setForeground(DateNote.NEGATIVE_COLOR);
						break;
					}
				}
			}

			return comp;
		}
	}

	class SortHeaderListener extends HeaderClickListener
	{
		public SortHeaderListener(JTable table, HeaderRenderer renderer)
		{
			super(table, renderer);
		}

		public void onReleased()
		{
		}

		/**
		 * Rebuilds the list through the shared comparator, so the sort chosen in the header takes
		 * effect.
		 */
		public void onSorted()
		{
			FilterAndSortNotes();
		}
	}

	// table model for the displayed notes
	private class NotesTableModel extends AbstractTableModel
	{
		private DateFormatter mFormatter;
		private ArrayList mDisplayNoteList;

		public NotesTableModel()
		{
			mFormatter = Application.GetDateFormatter();
		}

		/**
		 * Keeps its own copy, created on first use, and a null argument leaves the table empty.
		 */
		public void SetNoteRecords(ArrayList records)
		{
			if (mDisplayNoteList == null)
			{
				mDisplayNoteList = new ArrayList();
			}
			else
			{
				mDisplayNoteList.clear();
			}

			if (records != null)
			{
				mDisplayNoteList.addAll(records);
			}
		}

		public void RemoveRow(DateNote note)
		{
			// Only marks the note; it stays in the working list so OK can tell the project to
			// delete it.
			note.setKind(DateNote.DELETE_NOTE);
		}

		public void AddRow(DateNote note)
		{
			// Appends to the outer working list, not to the displayed list; the note appears only
			// after the next FilterAndSortNotes.
			mNotesRecords.add(note);
		}

		public DateNote GetRow(int row)
		{
			if ((row < 0) || (row >= mDisplayNoteList.size()))
			{
				return null;
			}
			else
			{
				return (DateNote) mDisplayNoteList.get(row);
			}
		}

		public DateNote GetSelectedRow()
		{
			DateNote note = null;
			if (mNotesTable.getSelectedRow() != -1)
			{
				// The selected view row indexes the model's list directly, for the same reason as
				// in the renderer.
				note = (DateNote) mDisplayNoteList.get(mNotesTable.getSelectedRow());
			}
			return note;
		}

		public int getColumnCount()
		{
			return kColumnName.length;
		}

		public int getRowCount()
		{
			return (mDisplayNoteList != null) ? mDisplayNoteList.size() : 0;
		}

		public String getColumnName(int col)
		{
			return kColumnName[col];
		}

		public Class getColumnClass(int col)
		{
			return kColumnClass[col];
		}

		public Object getValueAt(int row, int col)
		{
			DateNote note = (DateNote) mDisplayNoteList.get(row);
			switch (col)
			{
				case 0:
				{
					return mFormatter.format(note.getDate());
				}
				case 1:
				{
					return note.getMessage();
				}
				case 2:
				{
					// important/normal/todo
					switch (note.getLevel())
					{
						case DateNote.TODO_LEVEL:
						{
							return kTODO;
						}
						case DateNote.IMPORTANT_LEVEL:
						{
							return kImportant;
						}
						default:
						{
							return kNormal;
						}
					}
				}
				case 3:
				{
					return note.isGlobal();
				}
			}

			return null;
		}
	}

	class FilterComponent extends SimpleFilterPane
	{

		public FilterComponent(ResourceBundle bun)
		{
			super(true, bun);
		}

		/**
		 * Rebuilds the view from the current filter text through the dialog's shared filter and
		 * sort path.
		 */
		public void FilterData()
		{
			FilterAndSortNotes();
		}
	}
}
