/*
 * Shows the backup archives in a folder as a sortable table, and restores or deletes the ones the
 * user selects. Archive file names are parsed into ArchiveEntry values and copied into the
 * TableData model. An ArchiveComparator orders them, and its state and the column widths are kept
 * in application storage. Restoring runs off the event thread: RestoreThread keeps the newest
 * backup per project and, for each one, hides the dialog, shows a progress dialog, starts a
 * RestoreTask in a BackgroundTask and blocks on its own monitor until the task calls signalDone.
 * The task runs restoreArchive, which confirms the target name, takes a ProjectLock, checks
 * blockers, unzips into a temporary project and swaps it in, with cleanupRestore run on early
 * exits. The outer fields archiveProjectName, newProjectName, restoring, chooseProjectAfter,
 * progressDialog and restoreLock carry state between these steps.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.BackgroundTask;
import com.evdevel.db.CachedDatabaseBase;
import com.evdevel.project.AbstractProject;
import com.evdevel.reporttemplate.SchedulerTemplate;
import com.evdevel.userlogger.UserLogger;
import com.evdevel.util.CyclicComparator;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.HelpDialog;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.ProgressDialog;
import com.evdevel.util.ProjectBackupRestoreLockException;
import com.evdevel.util.ProjectLock;
import com.evdevel.util.SystemInfo;
import com.evdevel.resultset.ProjectResultSet;
import com.evdevel.util.Tokenizer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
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
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class RestoreDialog {

	/**
	 * Supplies per-key comparisons to CyclicComparator; digits 0 to 3 match table model columns 0
	 * to 3: project name, backup date, start date and end date.
	 */
	static class ArchiveComparator extends CyclicComparator {

		ArchiveComparator(int initialOffset, int mode, int maxDigit, int maxLimit) {
			super(initialOffset, mode, maxDigit, maxLimit);
		}

		@Override
		public int compareDigit(Object o1, Object o2, int digit) {
			ArchiveEntry a = (ArchiveEntry) o1;
			ArchiveEntry b = (ArchiveEntry) o2;

			if (a == b) {
				return 0;
			}

			if (a == null) {
				return -1;
			}

			if (b == null) {
				return 1;
			}

			switch (digit) {
			case 0:
				return a.getProjectName().compareToIgnoreCase(b.getProjectName());

			case 1:
				return a.getBackupDate() - b.getBackupDate();

			case 2:
				return a.getStartDate() - b.getStartDate();

			case 3:
				return a.getEndDate() - b.getEndDate();

			}

			return 0;
		}

	}

	/**
	 * Runs the restore of the selected rows away from the event thread, one archive at a time. It
	 * is also the RestoreCallback each RestoreTask uses to release the wait in awaitCompletion.
	 */
	class RestoreThread extends Thread implements RestoreCallback {

		/**
		 * Clears outer flags left from an earlier restore, so stale state cannot trigger the
		 * project chooser before run decides which archive is last.
		 */
		public RestoreThread() {
			chooseProjectAfter = false;
			restoring = false;
		}

		@Override
		public void run() {
			// Row indices refer to the current order of tableData's list, which onHeaderClick
			// sorts in place. With nothing selected, the thread ends before navigation is touched.
			int[] backups = table.getSelectedRows();

			if ((backups == null) || (backups.length == 0)) {
				return;
			}

			chooseProjectAfter = false;
			ArchiveEntry[] archivesToRestore = selectArchives(backups);
			// Navigation stays off for the whole batch and is turned back on in finally, even when
			// a restore throws.
			AbstractUserInterface.setNavigationEnabled(false);

			try {
				for (int i = 0; i < archivesToRestore.length; i++) {
					ArchiveEntry backup = archivesToRestore[i];

					if (backup != null) {

						// the project chooser has to be shown after the last project is
						// restored
						if (i == archivesToRestore.length - 1) {
							chooseProjectAfter = true;
						}

						// Archives run strictly one after another because restoreOne blocks until
						// its task signals done. Only the last one gets true, so only it opens the
						// restored project afterwards.
						restoreOne(backup, (i == archivesToRestore.length - 1));
					}
				}
			}
			catch (Exception e) {
				AbstractApplication.log(Level.INFO, "Failed to restore projects " + e.getMessage(), e);
			}
			finally {
				AbstractUserInterface.setNavigationEnabled(true);
			}
		}

		/**
		 * Called by RestoreTask when it starts its work; the volatile field makes the value
		 * visible to the waiting thread.
		 */
		public void setWaiting(boolean v) {
			waiting = v;
		}

		/**
		 * Clears the flag and wakes awaitCompletion under the same monitor it waits on, so the
		 * wake-up cannot slip in between its check and its wait.
		 */
		public void signalDone() {
			synchronized (this) {
				waiting = false;
				this.notify();
			}

		}

		/**
		 * Case-insensitive lookup by project name; returns the first match or null.
		 */
		private ArchiveEntry findByProjectName(ArrayList backystupList, String projectName) {

			for (int i = 0; i < backystupList.size(); i++) {
				ArchiveEntry backup = (ArchiveEntry) backystupList.get(i);

				if (backup.getProjectName().equalsIgnoreCase(projectName)) {
					return backup;
				}
			}

			return null;

		}

		// if there are two backups for the same project,
		// then we only want to restore the latest backup
		private ArchiveEntry[] selectArchives(int[] tableRows) {

			// Entries keep selection order, except that a replaced entry moves to the end: rows A
			// (day 10), B (day 5), A (day 12) give [B, A day 12]. A duplicate with an equal or
			// older backup day is dropped.
			ArrayList archivesArray = new ArrayList();

			for (int i = 0; i < tableRows.length; i++) {
				ArchiveEntry anotherArchive = (ArchiveEntry) tableData.mData.get(tableRows[i]);

				if (anotherArchive == null) {
					continue;
				}

				ArchiveEntry archive = findByProjectName(archivesArray, anotherArchive.getProjectName());

				if (archive == null) {
					archivesArray.add(anotherArchive);
				} else if (archive.getBackupDate() < anotherArchive.getBackupDate()) {
					// only keep the later backup
					archivesArray.remove(archive);
					archivesArray.add(anotherArchive);
				}

			}

			ArchiveEntry[] restoreArray = new ArchiveEntry[archivesArray.size()];

			for (int i = 0; i < restoreArray.length; i++) {
				restoreArray[i] = (ArchiveEntry) archivesArray.get(i);
			}

			return restoreArray;
		}

		/**
		 * Restores one archive and returns only when its background task is done. It sets the
		 * shared name fields, hides the main dialog, shows a fresh progress dialog and waits.
		 */
		private void restoreOne(ArchiveEntry archiveToRestore, boolean lastSelectedArchive) {
			String fileToRestore = archiveToRestore.getFileName();

			String archiveFolder = pathField.getText();
			// this project name is given for restore, in case the user chooses to
			// restore the project under a different name
			archiveProjectName = archiveToRestore.getProjectName();
			// A name chosen for a previous archive must not carry over; confirmOverwrite may set
			// it again.
			newProjectName = null;

			dialog.setVisible(false);
			showProgressDialog(Message.Arg(resources, "restore.from.file") + " " + archiveToRestore.getFileName());

			try {
				// Set before the task starts, so a signalDone that arrives before awaitCompletion
				// is reached leaves the flag false and the wait loop is skipped.
				waiting = true;
				// Only the file name is passed as the archive path. The second argument receives
				// the archive folder, or null when the path field is empty, and it reaches
				// restoreArchive as projectsDir.
				BackgroundTask job = new BackgroundTask(new RestoreTask(fileToRestore, archiveFolder.length() == 0 ? null : archiveFolder, this,
						lastSelectedArchive));
				job.start();
				awaitCompletion();
			}
			catch (Exception e) {

				if (logger != null) {
					logger.log(2, 7, Message.Arg(resources, "project.restoring.error", e.getMessage()));
				}

				AbstractApplication.log(Level.INFO, "Restore failed " + e.getMessage(), e);
			}
			finally {
				// If starting the task threw before any signal, the flag is still true; signalDone
				// resets it so the next archive starts clean.
				if (waiting) {
					signalDone();
				}

			}
		}

		/**
		 * Waits on this thread object until signalDone clears the flag. An interrupt is swallowed
		 * and the loop keeps waiting, so only signalDone ends the wait.
		 */
		private void awaitCompletion() {

			synchronized (this) {

				while (waiting) {

					try {
						this.wait();
					}
					catch (InterruptedException e) {
					}
				}
			}

		}

		/**
		 * Read by awaitCompletion and written from the task's thread.
		 */
		private volatile boolean waiting = false;
	}

	/**
	 * Deletes the selected archive files from the shown folder after a yes/no confirmation and
	 * drops them from the archive list.
	 */
	class RemoveAction extends AbstractAction {

		public void actionPerformed(ActionEvent event) {
			StringBuffer deletedFilesPath = new StringBuffer();
			// Folder path plus separator; each selected file name is appended to it below.
			deletedFilesPath.append(pathField.getText() + File.separator);
			int[] rows = table.getSelectedRows();

			// Returns on any reply other than Yes. With no rows selected, no question is shown and the
			// loop below does nothing.
			if ((rows.length > 0)
					&& (JOptionPane.showConfirmDialog(dialog, Message.Arg(resources, "restore.warning.text"), Message.Arg(resources, "warning"),
							JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION))
				return;

			for (int i = rows.length - 1; i >= 0; i--) {
				// rows index the displayed (possibly re-sorted) data, not the archive list
				ArchiveEntry selectedArchive = (ArchiveEntry) tableData.GetData().get(rows[i]);
				/* remove the document from the disk */
				File arch = new File(deletedFilesPath.toString() + selectedArchive.getFileName());
				// The entry leaves the list whether or not the file delete succeeded.
				arch.delete();
				// Relies on ArchiveEntry.equals, which matches all three dates and both names
				// ignoring case.
				archives.remove(selectedArchive);
			}

			/* rebuild the Table Model */
			tableData.SetData(archives);
			/* force the JTable repaint */
			tableData.fireTableDataChanged();

			/* enable or disable the removeButton */
			boolean selected = table.getSelectedRow() != -1;
			// Re-reads the selection after the model change so both buttons match it.
			setButtonsEnabled(selected);
		}
	}

	/**
	 * Background body of one restore. Whatever path it takes, it ends by releasing the lock and
	 * calling signalDone, so the RestoreThread does not stay blocked.
	 */
	class RestoreTask implements Runnable {

		RestoreTask(String archivePath, String projectName, RestoreCallback callback, boolean lastRestore) throws Exception {
			this.archivePath = archivePath;
			this.projectName = projectName;
			this.callback = callback;
			this.finalRestore = lastRestore;
		}

		public void run() {

			try {
				// A cancel pressed before the task got to run skips the restore and only cleans up
				// the temporary project for the archive name.
				if (isCanceled()) {
					cleanupRestore(archivePath, archiveProjectName);
					return;
				}

				if (callback != null) {
					// Marks the thread as waiting; restoreOne already set the same flag before
					// starting the job.
					callback.setWaiting(true);
				}

				restoreArchive(archivePath, projectName, finalRestore);
			}
			catch (ProjectBackupRestoreLockException e) {
				AbstractApplication.log(Level.INFO, "Failed to acquire restore lock on: " + archivePath + " " + e.getMessage(), e);
				// acquireRestoreLock stores the new lock before calling acquire, so a failed
				// acquire leaves a lock that was never held. Nulling it makes finally clean up and
				// skip the release. The return still runs the finally block.
				restoreLock = null;
				return;
			}
			catch (Exception e) {
				// Any other failure is only logged; the finally block decides about cleanup from
				// restoreLock alone.
				AbstractApplication.log(Level.INFO, "failed to unzip: " + archivePath + " " + e.getMessage(), e);
			}
			finally {

				try {
					/* no lock was acquired: clean up after the aborted operation */
					if (restoreLock == null) {
						// A null restoreLock is taken to mean no lock is held, as after a failed
						// acquire.
						cleanupRestore(archivePath, archiveProjectName);
					}

					releaseRestoreLock();
				}
				finally {
					if (callback != null) {
						// Runs in its own finally, so the waiting RestoreThread is woken even if
						// cleanup or release throws.
						callback.signalDone();
					}
				}
			}
		}

		private String archivePath;

		private String projectName;

		private RestoreCallback callback;

		private boolean finalRestore;
	}

	/**
	 * Parsed form of one backup file name. The three numbers are day numbers that TableData turns
	 * into dates through JulianDay, and 0 in start or end is shown as text instead of a date.
	 */
	public static class ArchiveEntry {

		public ArchiveEntry(String fileName) throws Exception {
			this.fileName = fileName;
			String rawName = fileName;
			// remove .zip
			rawName = rawName.substring(0, rawName.length() - 4);
			// Tokens are read as end day, start day and backup day in that order, and the project
			// name is the tokenizer's remainder. A name shorter than four characters or a
			// non-numeric token throws, which listArchives and parseArchive catch.
			Tokenizer tokenizer = new Tokenizer(rawName, "-");
			int endDate = Integer.parseInt(tokenizer.nextToken());
			int startDate = Integer.parseInt(tokenizer.nextToken());
			int backupDate = Integer.parseInt(tokenizer.nextToken());
			String archiveProjectName = tokenizer.remainder();

			this.backupDate = backupDate;
			this.startDate = startDate;
			this.endDate = endDate;
			this.projectName = archiveProjectName;
		}

		@Override
		public boolean equals(Object obj) {

			if (!(obj instanceof ArchiveEntry)) {
				return false;
			}

			ArchiveEntry entry = (ArchiveEntry) obj;

			if (entry.getBackupDate() != backupDate) {
				return false;
			}

			if (entry.getStartDate() != startDate) {
				return false;
			}

			if (entry.getEndDate() != endDate) {
				return false;
			}

			if (!entry.getProjectName().equalsIgnoreCase(projectName)) {
				return false;
			}

			if (!entry.getFileName().equalsIgnoreCase(fileName)) {
				return false;
			}

			return true;
		}

		public String getFileName() {
			return fileName;
		}

		public String getProjectName() {
			return projectName;
		}

		public int getBackupDate() {
			return backupDate;
		}

		public int getStartDate() {
			return startDate;
		}

		public int getEndDate() {
			return endDate;
		}

		private String fileName;

		private String projectName;

		private int backupDate;

		private int startDate;

		private int endDate;
	}

	/**
	 * Draws each header cell with the header's own colours and font, and puts an icon only on the
	 * model column the comparator currently sorts by.
	 */
	class HeaderRenderer extends DefaultTableCellRenderer {

		public HeaderRenderer() {
			setHorizontalAlignment(CENTER);
			setHorizontalTextPosition(LEFT);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			JTableHeader header = table.getTableHeader();
			setForeground(header.getForeground());
			setBackground(header.getBackground());
			Font font = header.getFont();

			// Converting to the model index keeps the icon on the right column after the user
			// drags columns around.
			if (table.convertColumnIndexToModel(column) != sortComparator.normalizedDigit(sortComparator.getOffset())) {
				setIcon(null);
			} else {
				// The icon depends on whether lowDigit of the offset is below columnCount (4).
				setIcon(sortComparator.lowDigit(sortComparator.getOffset()) < columnCount ?
						AbstractUserInterface.getCloseIcon() : AbstractUserInterface.getDeleteIcon());
			}

			setFont(font);
			setText((value == null) ? "" : value.toString());
			setBorder(UIManager.getBorder("TableHeader.cellBorder"));
			return this;
		}

	}

	class HeaderClickListener extends MouseAdapter {

		public HeaderClickListener() {
		}

		@Override
		public void mouseClicked(MouseEvent event) {
			JTableHeader header = (JTableHeader) event.getSource();
			onHeaderClick(event);
			header.repaint();
		}
	}

	/**
	 * Saves sort state and widths first, then starts a new RestoreThread so the event thread stays
	 * free while each restore blocks on its task.
	 */
	class RestoreAction extends AbstractAction {

		public void actionPerformed(ActionEvent event) {
			saveColumnSettings();
			new RestoreThread().start();
		}
	}

	/**
	 * Link from RestoreTask back to the thread waiting on it: setWaiting marks it waiting and
	 * signalDone releases it.
	 */
	interface RestoreCallback {

		void setWaiting(boolean v);

		void signalDone();

	}

	/**
	 * Table model over its own ArrayList of ArchiveEntry objects, with four text columns whose
	 * header names are resource keys looked up on each call.
	 */
	public static class TableData extends AbstractTableModel {

		public TableData(ArrayList list) {
			SetData(list);
		}

		public ArrayList GetData() {
			return mData;
		}

		/**
		 * Copies the given list into mData instead of keeping it, so later changes to the caller's
		 * list only show after another SetData. A null list leaves the model empty. Passing mData
		 * itself would empty it, since clear runs before addAll.
		 */
		public void SetData(ArrayList list) {

			if (mData != null) {
				mData.clear();
			} else {
				mData = new ArrayList();
			}

			if (list != null) {
				mData.addAll(list);
			}
		}

		public int getColumnCount() {
			return columnNames.length;
		}

		public int getRowCount() {
			return mData.size();
		}

		@Override
		public String getColumnName(int column) {
			return Message.Arg(resources, columnNames[column]);
		}

		@Override
		public Class getColumnClass(int column) {
			return columnClasses[column];
		}

		/**
		 * Returns display strings, not raw numbers: day numbers go through JulianDay to a
		 * Gregorian date and are formatted with the application's date formatter.
		 */
		public Object getValueAt(int row, int column) {

			if (mData == null) {
				return null;
			}

			if (mData.size() == 0) {
				return null;
			}

			ArchiveEntry entry = (ArchiveEntry) mData.get(row);

			switch (column) {
			case 0:
				return entry.getProjectName();

			case 1:
				return AbstractApplication.GetDateFormatter().format(new JulianDay(entry.getBackupDate()).GetGregorianDate());

			case 2: {
				int startDate = entry.getStartDate();

				// A start day of 0 shows the backup.beginning text instead of a date; column 3
				// treats an end day of 0 the same way with backup.end.
				if (startDate == 0) {
					return Message.Arg(resources, "backup.beginning");
				}

				return AbstractApplication.GetDateFormatter().format(new JulianDay(startDate).GetGregorianDate());
			}

			case 3:
				if (entry.getEndDate() == 0) {
					return Message.Arg(resources, "backup.end");
				}

				return AbstractApplication.GetDateFormatter().format(new JulianDay(entry.getEndDate()).GetGregorianDate());

			default:
				return null;
			}
		}

		private ArrayList mData;
	}

	/**
	 * Constructor for use without a project. Only the comparator is built from storage, and
	 * standalone stops the table listeners from toggling the buttons. No folder, archive list,
	 * project or help dialog is set here, so setArchives supplies the data.
	 */
	public RestoreDialog(UserLogger logger) {
		this.logger = logger;
		ApplicationStorage storage = AbstractApplication.GetApplicationStorage();
		int initialColumn = storage.getInt(sortColumnKey, defaultSortColumn);
		sortComparator = new ArchiveComparator(initialColumn, sortMode, columnCount, sortLimit);
		standalone = true;
	}

	/**
	 * Constructor bound to an open project. It reads the backup folder from storage and lists its
	 * archives now; the comparator is built later by setArchives when createTablePane runs.
	 */
	public RestoreDialog(AbstractProject project, HelpDialog helpDialog, UserLogger logger) {
		this.project = project;
		this.logger = logger;
		this.helpDialog = helpDialog;
		pathField.setText(AbstractApplication.GetApplicationStorage().getBackupFolder());
		archives = listArchives(AbstractApplication.GetApplicationStorage(), pathField.getText());
		standalone = false;
	}

	/**
	 * Create and return the dialog
	 */
	public JDialog createDialog() {
		String dialogTitle = Message.Arg(resources, "restore.dialog.title");
		// Built anew on each call and stored in the field that the close button, restore thread
		// and file chooser use.
		dialog = new EscapeDialog(AbstractUserInterface.GetFrame(), dialogTitle, true);

		JPanel mainPanel = new JPanel(new GridBagLayout());
		Insets padding = AbstractUserInterface.GetDialogPadding();
		mainPanel.setBorder(BorderFactory.createEmptyBorder(padding.top, padding.left, padding.bottom, padding.right));
		dialog.setContentPane(mainPanel);
		GridBagConstraints cns = new GridBagConstraints();

		JPanel restorePanel = createMainPanel();

		// set constraints for the restorePanel
		cns.gridx = 0;
		cns.gridy = 0;
		cns.gridwidth = 2;
		cns.weightx = 1.0;
		cns.weighty = 1.0;
		cns.insets = new Insets(4, 4, 4, 4);
		cns.fill = GridBagConstraints.BOTH;

		mainPanel.add(restorePanel, cns);

		// create the help button
		JButton helpButton = new JButton(AbstractUserInterface.HELP_TEXT);

		try {
			// A null help dialog, as with the logger-only constructor, makes this throw; the
			// exception is only logged, and the button stays without help.
			helpDialog.registerButton("restore", helpButton);
		}
		catch (Exception e) {
			AbstractApplication.log(Level.INFO, "Help problem " + e.getMessage());
		}

		// set constraints for the helpButton
		cns.gridx = 0;
		cns.gridy = 1;
		cns.gridwidth = 1;
		cns.weighty = 0.0;
		cns.fill = GridBagConstraints.NONE;
		cns.anchor = GridBagConstraints.WEST;

		mainPanel.add(helpButton, cns);

		// create closeButton + other buttons panel

		JPanel buttonsPanel = new JPanel(new GridLayout(1, 2, 8, 8));
		JButton closeButton = new JButton(Message.Arg(resources, "button.close"));
		closeButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent evt) {
				// Sort state and widths are saved on close, so the next dialog opens with the same
				// layout.
				saveColumnSettings();
				dialog.setVisible(false);
			}
		});

		buttonsPanel.add(closeButton);

		// set constraints for the buttonsPanel
		cns.gridx = 1;
		cns.gridy = 1;
		cns.weightx = 0;

		mainPanel.add(buttonsPanel, cns);

		dialog.pack();
		// The width comes from pack; the height is fixed at 300 pixels.
		dialog.setSize(new Dimension(dialog.getSize().width, 300));
		dialog.setLocationRelativeTo(AbstractUserInterface.GetFrame());
		dialog.setVisible(true);
		return dialog;
	}

	/**
	 * Returns null for a null name or one that ArchiveEntry cannot parse, instead of throwing.
	 */
	public static ArchiveEntry parseArchive(String fileName) {

		if (fileName == null) {
			return null;
		}

		try {
			return new ArchiveEntry(fileName);
		}
		catch (Exception e) {
		}

		return null;
	}

	public TableData getTableData() {
		return tableData;
	}

	/**
	 * Create and return the list table and scroll pane
	 * 
	 * @return JScrollPane the scroll pane
	 */
	public JScrollPane createTable() {
		// Needs archives to be set; the model takes a copy of it.
		tableData = new TableData(archives);
		table = new JTable(tableData);
		AddressBookDialog.setupTable(table);
		table.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseReleased(MouseEvent mouseEvent) {
				// The buttons follow the selection only when bound to a project; in standalone use
				// they are left as they are.
				boolean selected = table.getSelectedRow() != -1;

				if (!standalone) {
					setButtonsEnabled(selected);
				}
			}
		});

		table.addKeyListener(new KeyListener() {

			public void keyTyped(KeyEvent keyEvent) {
			}

			public void keyPressed(KeyEvent keyEvent) {
			}

			public void keyReleased(KeyEvent keyEvent) {
				// Same rule after keyboard selection changes, such as arrow keys.
				boolean selected = table.getSelectedRow() != -1;

				if (!standalone) {
					setButtonsEnabled(selected);
				}
			}
		});

		JTableHeader header = table.getTableHeader();
		// The renderer and the click listener both use sortComparator, so it must exist before the
		// header is painted or clicked.
		header.setDefaultRenderer(new HeaderRenderer());
		header.addMouseListener(new HeaderClickListener());
		JScrollPane sp = new CustomScrollPane(table);
		sp.setFocusable(true);
		return sp;
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Must run after createTable, since it uses table and tableData. It rebuilds the comparator
	 * from the stored sort key, sorts the given list in place, copies it into the model and
	 * applies stored widths.
	 */
	public void setArchives(ArrayList archives) {

		if (!loaded) {
			loaded = true;
		}

		ApplicationStorage storage = AbstractApplication.GetApplicationStorage();
		int initialColumn = storage.getInt(sortColumnKey, defaultSortColumn);
		sortComparator = new ArchiveComparator(initialColumn, sortMode, columnCount, sortLimit);

		if (archives != null) {
			// Sorting the argument itself also reorders the caller's list, such as the archives
			// field.
			Collections.sort(archives, sortComparator);
		}

		tableData.SetData(archives);
		tableData.fireTableDataChanged();
		JTableHeader header = table.getTableHeader();
		int count = header.getColumnModel().getColumnCount();

		// Widths are read under Restore.ColumnWidth plus position i, falling back to the current
		// width when nothing is stored.
		for (int i = 0; i < count; i++) {
			String key = columnWidthKey + i;
			TableColumn column = header.getColumnModel().getColumn(i);
			/* set the stored width */
			column.setPreferredWidth(storage.getInt(key, column.getWidth()));
		}

	}

	/**
	 * Order matters: createTable builds the table and model that setArchives then fills.
	 */
	public JScrollPane createTablePane() {
		JScrollPane scroll = createTable();
		setArchives(archives);
		return scroll;
	}

	/**
	 * Does nothing without a lock; otherwise releases it but keeps the reference.
	 */
	private void releaseRestoreLock() {

		if (restoreLock == null) {
			return;
		}

		restoreLock.release();
	}

	/**
	 * Locks the name from getProjectName, so a restore under a new name locks that new name. The
	 * field is assigned before acquire, which is why a failed acquire leaves it non-null.
	 */
	private ProjectLock acquireRestoreLock() throws ProjectBackupRestoreLockException {
		restoreLock = new ProjectLock(getProjectName());
		restoreLock.acquire();
		return restoreLock;
	}

	/**
	 * Both buttons share one state and exist only after createMainPanel.
	 */
	private void setButtonsEnabled(boolean v) {
		removeButton.setEnabled(v);
		restoreButton.setEnabled(v);
	}

	/**
	 * Rebuilds the list and a new model for the new folder. onHeaderClick with null sorts it with
	 * the current comparator without changing the sort column.
	 */
	private void reloadArchives() {
		archives = listArchives(AbstractApplication.GetApplicationStorage(), pathField.getText());
		tableData = new TableData(archives);
		table.setModel(tableData);
		onHeaderClick(null);
	}

	/**
	 * Path display plus a browse button. The field cannot take keyboard focus, so the folder
	 * changes only through the chooser.
	 */
	public JPanel createPathPanel() {
		JPanel pathPanel = new JPanel(new BorderLayout(4, 0));
		pathPanel.setBorder(
				BorderFactory
						.createCompoundBorder(
								BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0, 4,
										4, 4), BorderFactory.createTitledBorder(Message.Arg(resources, "restore.from"))),
								BorderFactory.createEmptyBorder(0, 2, 6, 2)));

		pathField.setFocusable(false);

		JButton browsePathButton = new JButton(Message.Arg(resources, "pref.tab.reportdirbrowse"));
		browsePathButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				JFileChooser browseDialog = new JFileChooser(pathField.getText());
				browseDialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				browseDialog.setFileHidingEnabled(true);
				int retVal = browseDialog.showOpenDialog(dialog);

				if (retVal != JFileChooser.APPROVE_OPTION) {
					return;
				}

				File selectedFile = browseDialog.getSelectedFile();

				if (selectedFile == null) {
					return;
				}

				// If a file comes back from the chooser, its folder is used instead.
				if (selectedFile.isFile()) {
					selectedFile = selectedFile.getParentFile();
				}

				pathField.setText(selectedFile.getPath());
				// The list is reloaded from the new folder before that folder is saved as the
				// backup folder.
				reloadArchives();
				BackupDialog.saveBackupFolder(selectedFile);
			}
		});

		pathPanel.add(pathField, BorderLayout.CENTER);
		pathPanel.add(browsePathButton, BorderLayout.EAST);
		JPanel combinedPanel = new JPanel(new BorderLayout());
		combinedPanel.add(pathPanel, BorderLayout.NORTH);
		return combinedPanel;
	}

	/**
	 * Lays out the table over two columns and four rows, with the restore and remove buttons in
	 * the third column. createTablePane runs between the two button creations, and both buttons
	 * are disabled at the end.
	 */
	private JPanel createMainPanel() {
		JPanel projectsPanel = new JPanel(new GridBagLayout());
		projectsPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		GridBagConstraints cons = new GridBagConstraints();
		
		restoreButton = new JButton(Message.Arg(resources, "backup.restore"));
		RestoreAction restoreAction = new RestoreAction();
		restoreButton.addActionListener(restoreAction);
		cons.gridx = 2;
		cons.gridy = 0;
		cons.insets = new Insets(4, 4, 4, 4);
		cons.fill = GridBagConstraints.HORIZONTAL;
		projectsPanel.add(restoreButton, cons);

		JScrollPane scrollPane = createTablePane();

		// left-right space = 4
		cons.gridx = 0;
		cons.gridy = 0;
		cons.gridwidth = 2;
		cons.gridheight = 4;
		cons.weightx = 1.0;
		cons.weighty = 1.0;
		cons.fill = GridBagConstraints.BOTH;

		projectsPanel.add(scrollPane, cons);

		/* the remove button */
		removeButton = new JButton(Message.Arg(resources, "button.remove"));
		RemoveAction removeAction = new RemoveAction();
		removeButton.addActionListener(removeAction);
		cons.gridx = 2;
		cons.gridy = 1;
		cons.gridwidth = 1;
		cons.gridheight = 1;
		cons.weightx = 0.0;
		cons.weighty = 0.0;
		cons.fill = GridBagConstraints.HORIZONTAL;
		projectsPanel.add(removeButton, cons);

		JPanel rightPanel = new JPanel(new BorderLayout(0, 4));
		JPanel pathPanel = createPathPanel();

		// With remote database access the folder picker is left out, and the path stays as the
		// constructor set it.
		if (!AbstractApplication.IsRemoteDatabaseAccess()) {
			rightPanel.add(pathPanel, BorderLayout.SOUTH);
		}

		rightPanel.add(projectsPanel, BorderLayout.CENTER);
		setButtonsEnabled(false);
		return rightPanel;
	}

	/**
	 * Parses each backup file name that storage lists for the folder. A null listing gives an
	 * empty list, and names that fail to parse are logged and skipped, so the result may be
	 * shorter than the listing.
	 */
	public static ArrayList listArchives(ApplicationStorage storage, String archiveFolder) {
		ArrayList fileList = storage.listBackupFiles(archiveFolder);

		ArrayList archiveList = new ArrayList();

		if (fileList == null) {
			return archiveList;
		}

		Iterator it = fileList.iterator();

		while (it.hasNext()) {

			try {
				archiveList.add(new ArchiveEntry((String) it.next()));
			}
			catch (Exception e) {
				AbstractApplication.log(Level.INFO, "Failed to retrieve archive list");
			}

		}

		return archiveList;
	}

	/**
	 * Saves the comparator offset, then each column's width under the key for model index i, taken
	 * from that column's view position.
	 */
	private void saveColumnSettings() {
		ApplicationStorage storage = AbstractApplication.GetApplicationStorage();
		storage.putInt(sortColumnKey, sortComparator.getOffset());
		JTableHeader header = table.getTableHeader();
		int columnCount = header.getColumnModel().getColumnCount();

		for (int i = 0; i < columnCount; i++) {
			int j = table.convertColumnIndexToView(i);
			/* compute the key */
			String key = columnWidthKey + i;
			/* get column width */
			TableColumn column = header.getColumnModel().getColumn(j);
			int width = column.getWidth();
			storage.putInt(key, width);
		}

	}

	/**
	 * True when getProjectName, which is the new name if one was chosen, matches any existing name
	 * ignoring case.
	 */
	private boolean containsProjectName(ArrayList projectNames) {

		if (projectNames == null) {
			return false;
		}

		String projectName = getProjectName();
		Iterator iter = projectNames.iterator();
		while (iter.hasNext()) {
			if (((String) iter.next()).equalsIgnoreCase(projectName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A name typed in confirmOverwrite wins over the name from the archive file; restoreOne clears
	 * it for each archive.
	 */
	private String getProjectName() {
		if (newProjectName != null) {
			return newProjectName;
		}

		return archiveProjectName;
	}

	private void logCancel(String archivePath) {

		if (logger != null) {
			logger.log(1, 7, Message.Arg(resources, "cancel.project.restoring", getProjectName(), archivePath));
		}

	}

	private void logStop(String archivePath) {

		if (logger != null) {
			logger.log(0, 7, Message.Arg(resources, "stop.project.restoring", getProjectName(), archivePath));
		}

	}

	/**
	 * Also points the user logger at the target project before writing the start entry.
	 */
	private void logStart(String archivePath) {

		if (logger != null) {
			logger.setProjectName(getProjectName());
			logger.log(0, 7, Message.Arg(resources, "start.project.restoring", getProjectName(), archivePath));
		}

	}

	/**
	 * Steps run in order, and each blocker ends with cleanupRestore and a return: overwrite
	 * confirmation, lock, update in progress, projects using this one, unzip, trial check, project
	 * swap. The archive name is the temporary project that the zip is unpacked into;
	 * getProjectName is the target.
	 */
	private void restoreArchive(String archivePath, String projectsDir, boolean finalRestore) throws ProjectBackupRestoreLockException {

		if (!confirmOverwrite()) {
			cleanupRestore(archivePath, archiveProjectName);
			return;
		}

		// Both names are captured after confirmOverwrite, since it may set newProjectName.
		// zipProjectName0 is the temporary project to remove, and restoreProjectName0 is the
		// target.
		String zipProjectName0 = archiveProjectName;
		String restoreProjectName0 = getProjectName();
		// A failed acquire throws out to RestoreTask, which handles the cleanup.
		acquireRestoreLock();
		logStart(archivePath);

		// if project update is running now, this operation can not be performed
		if (AbstractApplication.GetApplicationStorage().isUpdateRunning(getProjectName())) {
			JOptionPane.showMessageDialog(AbstractUserInterface.GetFrame(), Message.Arg(AbstractApplication.getResources(), "update.is.running"), Message.Arg(
					AbstractApplication.getResources(), "warning"), JOptionPane.WARNING_MESSAGE);

			if (logger != null) {
				logger.log(1, 7, Message.Arg(resources, "update.is.running"));
			}

			cleanupRestore(archivePath, zipProjectName0);
			return;
		}
		ArrayList pinProjects = AbstractApplication.GetApplicationStorage().getProjectsUsing(getProjectName());

		if (pinProjects != null && pinProjects.size() > 0) {
			// Lists the using projects one per line (P1 and P2 give P1, a newline, then P2) for
			// the warning and the log.
			StringBuffer pinProjectsBuffer = new StringBuffer();
			for (Iterator iterator = pinProjects.iterator(); iterator.hasNext();) {
				pinProjectsBuffer.append(iterator.next());

				if (iterator.hasNext()) {
					pinProjectsBuffer.append("\n");
				}

			}

			JOptionPane.showMessageDialog(
					AbstractUserInterface.GetFrame(),
					Message.Arg(AbstractApplication.getResources(), "delete.failed.prj.in.use", getProjectName(), pinProjectsBuffer.toString()),
					Message.Arg(AbstractApplication.getResources(), "warning"),
					JOptionPane.WARNING_MESSAGE);

			if (logger != null) {
				logger.log(1, 7, Message.Arg(resources, "delete.failed.prj.in.use", getProjectName(), pinProjectsBuffer.toString()));
			}

			cleanupRestore(archivePath, zipProjectName0);
			return;
		}

		// this should trigger the cancel operation
		restoring = true;

		// From here restoring is true, so any cleanupRestore below also offers the project chooser
		// after the last archive.
		if (!AbstractApplication.GetApplicationStorage().unzipArchive(archivePath, projectsDir, archiveProjectName, 0)) {
			logError(archivePath);
			cleanupRestore(archivePath, zipProjectName0);
			return;
		}

		// Checked on the unpacked project under the archive name; on refusal, the error dialog is
		// parented to the progress dialog.
		if (AbstractApplication.GetCurrentInstance().HasTrialLicense() && !AbstractApplication.GetApplicationStorage().canRestoreWithTrial(archiveProjectName, 0)) {
			String s = Message.Arg(resources, "trial.project.cannot.be.restored");
			String message = Message.Arg(resources, "error.restore.prj", s);
			JOptionPane.showMessageDialog(progressDialog, message, Message.Arg(resources, "error"), JOptionPane.ERROR_MESSAGE);
			cleanupRestore(archivePath, zipProjectName0);
			return;
		}

		ProjectResultSet cachedDatabase = AbstractApplication.GetApplicationStorage().getProjects((CachedDatabaseBase) null);
		// project is not yet restored, but just unzipped int temp dir
		int selectedProjectId = cachedDatabase.GetProjectId(restoreProjectName0);

		// -1 means no existing project has the target name, so there are no schedulers to disable.
		if (selectedProjectId != -1) {
			disableSchedulers(selectedProjectId);
		}

		// The open project's databases are closed before its files are replaced and opened again
		// after, as a rename or delete of the project does.
		boolean openProjectReplaced = restoreProjectName0.equals(project.getProjectName());
		if (openProjectReplaced) {
			project.closeProject();
		}
		// Restores from the archive-named temporary project to the target name. setProjectField
		// runs whether or not this succeeds.
		boolean restored = AbstractApplication.GetApplicationStorage().restoreProject(archiveProjectName, getProjectName(), 0);
		if (openProjectReplaced) {
			project.setProjectField(restoreProjectName0);
		}
		if (!restored) {
			logError(archivePath);
			cleanupRestore(archivePath, zipProjectName0);
			return;
		}

		// On success, progress is hidden before the scheduler question and the temporary project
		// is removed.
		hideProgress();
		AbstractApplication.GetApplicationStorage().removeTempProject(zipProjectName0, 0);
		logStop(archivePath);
		restoreSchedulers(selectedProjectId);

		// Only the last archive of a batch opens and reloads the restored project.
		if (finalRestore) {
			project.openProject(restoreProjectName0);
			project.reload();
		}

		// Cleared only on success; on early returns, cleanupRestore still sees it set.
		restoring = false;
	}

	/**
	 * Offers to re-enable the schedulers stored for the project id; nothing is asked when none
	 * load. On macOS the progress dialog is hidden around the question and shown again only if it
	 * was visible.
	 */
	private void restoreSchedulers(int restoreProjectId) {
		ArrayList schedulers = new ArrayList();
		AbstractApplication.LoadProjectSchedulers(schedulers, restoreProjectId, false, AbstractApplication.GetApplicationStorage());

		if (schedulers.size() == 0) {
			return;
		}

		boolean isMac = SystemInfo.isMac();
		boolean wasShown = progressDialog != null && progressDialog.isVisible();

		if (isMac) {
			hideProgress();
		}

		int reply = JOptionPane.showConfirmDialog(AbstractUserInterface.GetFrame(), Message.Arg(resources, "restore.scheduler"), "Info",
				JOptionPane.YES_NO_OPTION);

		if (isMac && wasShown) {
			showProgress();
		}

		if (reply != JOptionPane.YES_OPTION) {
			return;
		}

		for (Iterator iter = schedulers.iterator(); iter.hasNext();) {
			SchedulerTemplate schedulerTemplate = (SchedulerTemplate) iter.next();
			schedulerTemplate.setEnabled(true);
			schedulerTemplate.executeOn(AbstractApplication.GetApplicationStorage());
		}

	}

	private void logError(String archivePath) {
		String message = Message.Arg(resources, "restore.error") + archivePath;

		if (logger != null) {
			logger.log(2, 7, Message.Arg(resources, "project.restoring.error", message));
		}

		AbstractApplication.log(Level.INFO, message);
	}

	/**
	 * Returns true to go ahead: at once when the target name is new, or when the user picks
	 * overwrite. A canceled progress dialog, the cancel button or closing the question returns
	 * false. Picking a new name asks for it and calls itself again, so a dismissed input, an
	 * invalid name or a name that also exists leads back to the same question.
	 */
	private boolean confirmOverwrite() {
		if (isCanceled()) {
			return false;
		}

		// will project be overwritten ?
		ArrayList projectNames = AbstractApplication.GetApplicationStorage().getProjectNames();

		if (projectNames != null && containsProjectName(projectNames)) {
			// ask user to confirm operation
			boolean isMac = SystemInfo.isMac();

			if (isMac) {
				hideProgress();
			}

			int reply = MessageDialog.showOptionDialog(AbstractUserInterface.GetFrame(), Message.Arg(resources, "project.dialog.warning.text", getProjectName()), "Info",
					new String[] { Message.Arg(
							AbstractApplication.getResources(), "restore.overwrite"),
							Message.Arg(AbstractApplication.getResources(), "restore.choosename"),
							AbstractUserInterface.CANCEL_TEXT }
							, 3);

			if (isMac) {
				showProgress();
			}

			// Reply 0 is overwrite, 1 a new name and 2 cancel, in the order of the option array; 0
			// falls through to true.
			if (reply == 2 || reply == -1) {
				return false;
			}

			if (reply == 1) {
				String newName = JOptionPane.showInputDialog(AbstractUserInterface.GetFrame(), Message.Arg(AbstractApplication.getResources(), "restore.choosename"));

				if (newName == null) {
					return confirmOverwrite(); // ask again
				}

				newName = newName.trim();

				if (!AbstractProject.isValidProjectName(newName)) {
					return confirmOverwrite();
				}

				newProjectName = newName;

				return confirmOverwrite();
			}

		}

		return true;
	}

	/**
	 * Shared exit for aborted restores: logs a cancel if the progress dialog was canceled, hides
	 * progress, removes the temporary project under the archive name and offers the chooser when
	 * needed.
	 */
	private void cleanupRestore(String archivePath, String zipProjectName) {

		/* log cancel info */
		if (isCanceled()) {
			logCancel(archivePath);
		}

		hideProgress(); // just in case...
		AbstractApplication.GetApplicationStorage().removeTempProject(zipProjectName, 0);
		chooseProjectIfNeeded();
	}

	/**
	 * Needs progressDialog, which exists only after showProgressDialog has run.
	 */
	private boolean isCanceled() {
		return progressDialog.isCanceled();
	}

	/**
	 * Acts only once restoring is set, meaning the restore passed its lock and checks, and only
	 * for the last archive. Dismissing the chooser reopens the project named by
	 * project.getProjectName().
	 */
	private void chooseProjectIfNeeded() {

		if (!restoring) {
			return;
		}

		hideProgress();

		if (chooseProjectAfter) {
			AbstractProjectChooserDialog chooser = project.getProjectChooserDialog();
			chooser.ShowDialog(true, false);

			if (chooser.GetSelectedProjectName() != null) {
				project.openProject(chooser.GetSelectedProjectName());
			} else {
				// return to previous running project
				project.openProject(project.getProjectName());
			}

		}

	}

	private void showProgress() {

		if (progressDialog == null || progressDialog.isVisible()) {
			return;
		}

		progressDialog.setVisible(true);
	}

	/**
	 * Hiding also resets the status bar text.
	 */
	private void hideProgress() {

		if (progressDialog == null || !progressDialog.isVisible()) {
			return;
		}

		progressDialog.setVisible(false);
		AbstractUserInterface.getSettings().setStatus(Message.Arg(resources, "ds"));
	}

	/**
	 * Loads the project's schedulers, calls updateOn for each enabled one, then removes all
	 * schedulers for the project id; restoreSchedulers later loads them again by the same id.
	 */
	private void disableSchedulers(int selectedProjectId) {

		if (selectedProjectId == -1) {
			return;
		}

		ArrayList schedulers = new ArrayList();
		AbstractApplication.LoadProjectSchedulers(schedulers, selectedProjectId, true, AbstractApplication.GetApplicationStorage());

		for (Iterator iter = schedulers.iterator(); iter.hasNext();) {
			SchedulerTemplate schedulerTemplate = (SchedulerTemplate) iter.next();
			if (schedulerTemplate.isEnabled()) {
				schedulerTemplate.updateOn(AbstractApplication.GetApplicationStorage());
			}
		}

		AbstractApplication.GetApplicationStorage().removeSchedulers(selectedProjectId);
	}

	/**
	 * Creates a new non-modal, indeterminate progress dialog for each archive. UIManager.put
	 * changes the ProgressMonitor text default for the whole application.
	 */
	private void showProgressDialog(String message) {
		String zip = Message.Arg(resources, "restore.zip");
		UIManager.put("ProgressMonitor.progressText", zip);
		progressDialog = new ProgressDialog(AbstractUserInterface.GetFrame(), zip, false, resources);
		progressDialog.setIndeterminate(true);
		progressDialog.setModal(false);
		progressDialog.setVisible(true);
		progressDialog.setMessage(message);
		progressDialog.setNote(Message.Arg(resources, "progressdialog.preparing.restore"));
	}

	/**
	 * With an event, clicking the sorted column calls normalizeOffset, the toggle, and any other
	 * column advances the comparator to it. With null, the current order is reapplied. Both paths
	 * sort the model list in place and fire a full change.
	 */
	public void onHeaderClick(MouseEvent event) {
		if (event != null) {
			TableColumnModel colModel = table.getColumnModel();
			int viewColumn = colModel.getColumnIndexAtX(event.getX());
			int column = table.convertColumnIndexToModel(viewColumn);

			// A click outside any column maps to -1 and is ignored.
			if ((event.getClickCount() < 1) || (column == -1)) {
				return;
			}

			if (tableData == null) {
				return;
			}

			// get currently selected column
			int offset = sortComparator.getOffset();
			int currentColumn = sortComparator.normalizedDigit(offset);

			if (column == currentColumn) {
				// toggle status
				sortComparator.normalizeOffset();
			} else {
				sortComparator.advance(column);
			}

			table.getTableHeader().repaint();
		}

		Collections.sort(tableData.GetData(), sortComparator);
		tableData.fireTableChanged(new TableModelEvent(tableData));
		boolean selected = table.getSelectedRow() != -1;

		if (!standalone) {
			setButtonsEnabled(selected);
		}

	}

	private JDialog dialog;

	private JTable table;

	private TableData tableData;

	private JButton removeButton;

	public static final String columnWidthKey = "Restore.ColumnWidth";

	public static final String[] columnNames = { "project.name", "restore.date", "scheduler.startdate", "restore.stop" };

	private static final Class[] columnClasses = { String.class, String.class, String.class, String.class };

	private static final int columnCount = columnNames.length;

	/**
	 * 2 × 4 columns = 8, passed to the comparator as its limit.
	 */
	private static final int sortLimit = 2 * columnNames.length;

	private static final int sortMode = 3;

	public static final String sortColumnKey = "Restore.SortByColumn";

	/**
	 * Evaluates to 0.
	 */
	public static final int defaultSortColumn = 0 * sortLimit * sortLimit + 0 * sortLimit + 0;

	private boolean standalone;

	private HelpDialog helpDialog;

	/**
	 * Full archive list for the current folder; the model holds a copy.
	 */
	private ArrayList archives;

	// true if archives were already loaded into the dialog
	private boolean loaded = false;

	private static final ResourceBundle resources = AbstractApplication.getResources();

	private ArchiveComparator sortComparator;

	protected AbstractProject project;

	/**
	 * Lock on the target project, shared by restoreArchive, RestoreTask and releaseRestoreLock.
	 */
	ProjectLock restoreLock = null;

	/**
	 * Set by RestoreThread just before the last archive of a batch.
	 */
	private boolean chooseProjectAfter;

	private JTextField pathField = new JTextField();

	private UserLogger logger;

	/**
	 * Name parsed from the archive file being restored; it is also the temporary project name used
	 * for unzip and cleanup.
	 */
	private String archiveProjectName;

	private String newProjectName;

	/**
	 * True from the point where restoreArchive passes its checks until success;
	 * chooseProjectIfNeeded acts only while it is set.
	 */
	private boolean restoring = false;

	/**
	 * Replaced for each archive by showProgressDialog.
	 */
	private ProgressDialog progressDialog;

	private JButton restoreButton;
}
