/*
 * Runs a dialog in which the user builds a table of referrer URLs from a file, from a URL import
 * dialog or by typing, gives each row a referrer category and link-page tags, and on OK hands them
 * to the project. Each row is a ManuallyAddedReferrer held in a ReferrerTableModel, and every
 * import rebuilds the model through SetTableModel with the old rows followed by the new ones.
 * Category choices go through the shared CategoryCellEditor, which writes into its row only when
 * stopCellEditing runs, so each path that reads or replaces rows calls it first. On OK, GetURLs
 * turns the rows into ManuallyAddedReferrerURLInfo objects without duplicates, and a background
 * task passes them to the project while a wait dialog shows. A static instance lets IsRunning
 * report whether the dialog is on screen.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.LinkCategoryResultSet;
import com.evdevel.linkmanager.db.ReferrerCategory;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.project.ProjectStorage;
import com.evdevel.linkmanager.util.UrlFileImporter;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.PleaseWait;
import com.evdevel.util.DomainParser;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.IntHashSet;
import com.evdevel.util.Message;
import com.evdevel.util.SystemInfo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.CellEditorListener;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Built entirely in the constructor and shown by ShowDialog; every import, popup action and the OK
 * button work on the rows of the table's current model.
 */
public class ManuallyAddReferrers extends EscapeDialog {

	/**
	 * One object serves as both renderer and editor for the category column; its stopCellEditing
	 * is what commits a pending category choice to a row.
	 */
	private CategoryCellEditor mCellEditor;

	private JTable mURLs;
	private JScrollPane mContentPanel;
	/**
	 * Maps each category id to its color; it stays null when the constructor receives no category
	 * vector.
	 */
	private Hashtable mCategsToColorsHash;
	/**
	 * Supplies the popup's category menu and is passed to the database when the default category
	 * is looked up or created.
	 */
	private Vector mReferrerCategories;
	/**
	 * Gives the tag names for the popup menu and turns those names back into ids in GetURLs.
	 */
	private LinkCategoryResultSet mTags;

	private JButton mOk;
	private JButton mCancel;
	private JButton mImportFromFile;
	private JButton mImportFromURL;
	private JButton mTypeURLs;
	private JCheckBox mCaseSensitive;

	/**
	 * Column 1 reports this class, so JTable looks up the category renderer and editor under it; a
	 * throwaway row is built only to obtain the class.
	 */
	private final Class kReferrerObjectClass =
		new ManuallyAddedReferrer(null, null).getClass();

	/**
	 * Marks rows with no chosen category; GetURLs maps -1 to the "Manually added" category.
	 */
	private static final Integer kDefaultCategID = -1;

	private Project mProject;

	/**
	 * The key for the last import folder, kept per project; the next key is kept in application
	 * storage instead.
	 */
	private static final String kLastPath = "ManuallyAdd.LastImportPath";
	private static final String kCaseSensitive = "ManuallyAdd.CaseSensitive";

	/**
	 * Set when the dialog is shown and cleared by Cancel or after a save; IsRunning reads it.
	 */
	private static ManuallyAddReferrers mInstance = null;

	private static final String kNoReferrersInformation	= "no.referrers";

	/**
	 * Constructor
	 *
	 * @param project		   The project to which we add the referrers
	 * @param referrerCatergories   The existing referrer categories
	 * @param linkCategories		the existing link categories
	 */
	public ManuallyAddReferrers(Project project, Vector referrerCatergories, LinkCategoryResultSet linkCategories) {

		super(UserInterface.GetFrame(),
			  Message.Arg(Application.GetResources(), "manual.add.referrers"), true);

		mProject = project;
		mReferrerCategories = referrerCatergories;
		mTags = linkCategories;

		// mProject must already be assigned here, because CreateDialog builds a CategoryCellEditor
		// that reads categories from the project's database.
		CreateCategsHash();
		CreateDialog();
	}

	private void CreateCategsHash() {

		// With no category vector, the color hash is left null.
		if (mReferrerCategories == null) return;

		mCategsToColorsHash = new Hashtable();
		for (int i=0;i<mReferrerCategories.size();i++) {
			ReferrerCategory cat = (ReferrerCategory)mReferrerCategories.get(i);
			mCategsToColorsHash.put(cat.GetId(), cat.GetColor());
		}
	}

	/**
	 * Builds a context menu with category, tag and remove actions; the selected row indices are
	 * captured when the menu opens, so each action applies to the rows selected at that moment.
	 */
	private void ShowPopup(Component source, Point p) {

		if (mURLs.getSelectedRowCount() == 0) return;

		final int[] selectedRows = mURLs.getSelectedRows();

		JPopupMenu popup = new JPopupMenu();

		JMenu catsMenu = new JMenu(UserInterface.getMessage("assign.to.cat"));
		for (int i=0;i<mReferrerCategories.size();i++) {
			final ReferrerCategory category = (ReferrerCategory)mReferrerCategories.get(i);
			JMenuItem catItem = new JMenuItem(category.GetName());
			catItem.setForeground(category.GetColor());
			catItem.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					// Commits and removes any open editor first; otherwise a later stopCellEditing
					// would write the editor's old selection back over this assignment on the row
					// being edited.
					mCellEditor.stopCellEditing();
					mURLs.removeEditor();
					Vector rows = ((ReferrerTableModel)mURLs.getModel()).getRows();
					for (int i=0;i<selectedRows.length;i++) {
						ManuallyAddedReferrer referrer = (ManuallyAddedReferrer)rows.get(selectedRows[i]);
						referrer.categoryId = category.GetId();
					}
					mURLs.repaint();
				}
			});
			catsMenu.add(catItem);
		}
		UserInterface.configureMenuMargin(catsMenu);
		popup.add(catsMenu);

		JMenu tagsMenu = new JMenu(UserInterface.getMessage("assign.linkpage"));
		Set tags = mTags.GetCategoryNames();
		ArrayList tagsList = new ArrayList(tags);
		// Tag names are sorted so the menu lists them alphabetically.
		Collections.sort(tagsList);
		for (int i=0;i<tagsList.size();i++) {
			final String tag = (String)tagsList.get(i);
			JMenuItem tagItem = new JMenuItem(tag);
			tagItem.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					Vector rows = ((ReferrerTableModel)mURLs.getModel()).getRows();
					for (int i=0;i<selectedRows.length;i++) {
						ManuallyAddedReferrer referrer = (ManuallyAddedReferrer)rows.get(selectedRows[i]);
						// Tags are kept in a set, so assigning the same tag twice has no effect.
						referrer.addTag(tag);
					}
					mURLs.repaint();
				}
			});
			tagsMenu.add(tagItem);
		}
		popup.add(tagsMenu);

		popup.addSeparator();
		JMenuItem remove = new JMenuItem(Message.Arg(Application.GetResources(), "rem.selected"));
		remove.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				// Rows are collected as objects; since ManuallyAddedReferrer does not override
				// equals, removeAll drops only the selected instances, even when another row has
				// the same URL.
				HashSet removables = new HashSet();
				Vector rows = ((ReferrerTableModel)mURLs.getModel()).getRows();
				for (int i=0;i<selectedRows.length;i++) {
					removables.add(rows.get(selectedRows[i]));
				}
				rows.removeAll(removables);
				// Rebuilding the model refreshes the table, since the model keeps no listeners to
				// notify.
				SetTableModel(rows);
			}
		});
		popup.add(remove);

		popup.show(source, p.x, p.y);
	}

	/**
	 * Uses 500 by 400, widened to 580 on Mac, and centers on the main frame; mInstance is set
	 * before setVisible so IsRunning is already true while the dialog shows.
	 */
	public void ShowDialog() {

		int width = 500;
		int height = 400;

		if (SystemInfo.isMac()) {
			width += 80;
		}

		setSize(width, height);

		setLocationRelativeTo(UserInterface.GetFrame());

		mInstance = this;
		setVisible(true);
	}


	private void CreateDialog() {


		// A null vector gives an empty model, so the dialog opens with no rows.
		mURLs = new JTable(new ReferrerTableModel(null));
		mURLs.getTableHeader().setReorderingAllowed(false);
		mURLs.getTableHeader().setDefaultRenderer(new HeaderRenderer());
		// SetTableModel reads and re-applies this width, because replacing the model rebuilds the
		// columns.
		mURLs.getColumnModel().getColumn(0).setPreferredWidth(300);
		mURLs.getColumnModel().getColumn(0).setWidth(300);
		mURLs.addMouseListener(new MouseListener(){
			public void mouseClicked(MouseEvent e) {}
			// The popup trigger is checked on both press and release, because platforms differ on
			// which of the two events carries it.
			public void mousePressed(MouseEvent e) {
				if (!e.isPopupTrigger()) return;
				ShowPopup(mURLs, e.getPoint());
			}
			public void mouseReleased(MouseEvent e) {
				if (!e.isPopupTrigger()) return;
				ShowPopup(mURLs, e.getPoint());
			}
			public void mouseEntered(MouseEvent e) {}
			public void mouseExited(MouseEvent e) {}
		});
		mURLs.setRowHeight(20);

		mCellEditor = new CategoryCellEditor();
		// The same editor object is registered as renderer and editor under the row class, which
		// only column 1 reports; the URL and tag columns report String and use StringRenderer.
		mURLs.setDefaultRenderer(kReferrerObjectClass, mCellEditor);
		mURLs.setDefaultRenderer(String.class, new StringRenderer());
		mURLs.setDefaultEditor(kReferrerObjectClass, mCellEditor);


		mCaseSensitive = new JCheckBox(Message.Arg(Application.GetResources(), "url.case.sensitive"));
		mCaseSensitive.setFocusable(false);
		// Starts from the value saved at the last OK, defaulting to false.
		mCaseSensitive.setSelected(Application.GetStorage().getBoolean(kCaseSensitive, false));

		mOk = new JButton(UserInterface.OK_TEXT);
		mOk.addActionListener(new SaveAndAddListener());
		mCancel = new JButton(UserInterface.CANCEL_TEXT);
		mCancel.addActionListener(new CancelListener());
		mImportFromFile = new JButton(Message.Arg(Application.GetResources(), "import.from.file"));
		mImportFromFile.addActionListener(new ImportFromFileListener());
		// These two buttons take their labels and handlers from their Action objects.
		mImportFromURL = new JButton(new ImportReferrersFromURL());
		mTypeURLs = new JButton(new TypeURLs());

		JPanel northPanel = new JPanel(new BorderLayout());
		northPanel.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createEmptyBorder(3, 3, 3, 3),
			BorderFactory.createTitledBorder(Message.Arg(Application.GetResources(), "urls"))
		));

		mContentPanel = new JScrollPane(mURLs);

		northPanel.add(mContentPanel, BorderLayout.CENTER);
		northPanel.add(mCaseSensitive, BorderLayout.SOUTH);

		JPanel contentPanel = (JPanel)getContentPane();
		contentPanel.setLayout(new BorderLayout());
		contentPanel.add(GetButtonsPanel(), BorderLayout.SOUTH);
		contentPanel.add(northPanel, BorderLayout.CENTER);
	}

	private JPanel GetButtonsPanel() {

		JPanel btnsPnl = new JPanel(new BorderLayout());
		JPanel mainPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		mainPanel.add(mOk);
		mainPanel.add(Box.createHorizontalStrut(3));
		mainPanel.add(mCancel);
		JPanel addFromFilePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		addFromFilePanel.add(mImportFromFile);
		addFromFilePanel.add(Box.createHorizontalStrut(3));
		addFromFilePanel.add(mImportFromURL);
		addFromFilePanel.add(Box.createHorizontalStrut(3));
		addFromFilePanel.add(mTypeURLs);

		btnsPnl.add(mainPanel, BorderLayout.EAST);
		btnsPnl.add(addFromFilePanel, BorderLayout.WEST);
		btnsPnl.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

		return btnsPnl;
	}

	/**
	 * Converts the table rows into ManuallyAddedReferrerURLInfo objects, resolving tag names to
	 * ids and default categories to the real category id, and keeps the first of any rows whose
	 * info has the same hash.
	 */
	private Vector GetURLs() {

		// The default category is fetched or created on each call, even when no row uses it.
		int defaultCategoryId = mProject.getDatabase().getOrCreateReferrerCategory("Manually added", mReferrerCategories).GetId();

		Vector rows = ((ReferrerTableModel)mURLs.getModel()).getRows();

		Vector finalReferrers = new Vector();

		IntHashSet hashVec = new IntHashSet();

		for (int i=0;i<rows.size();i++) {
			ManuallyAddedReferrer manRef = (ManuallyAddedReferrer)rows.get(i);

			// tagIds stays null for a row that has never been tagged.
			IntHashSet tagIds = null;
			if (manRef.getTags() != null) {
				HashSet tags = manRef.getTags();
				tagIds = new IntHashSet();
				Iterator tagIter = tags.iterator();
				while (tagIter.hasNext()) {
					String tagName = (String)tagIter.next();
					int tagId = mTags.GetLinkCategoryIDByName(tagName);
					tagIds.add(tagId);
				}
			}

			ManuallyAddedReferrerURLInfo info = null;

			if (mCaseSensitive.isSelected())
				info = new ManuallyAddedReferrerURLInfo(manRef.url);
			else
				info = new ManuallyAddedReferrerURLInfo(manRef.url.toLowerCase());

			// rows left on the default category go to the "Manually added" category
			if (manRef.categoryId.intValue() == -1) {
				info.SetCategoryID(defaultCategoryId);
			} else {
				info.SetCategoryID(manRef.categoryId);
			}

			info.SetTagIDs(tagIds);
			// Duplicates are keyed on the info's int hash alone; the first row with a given hash
			// wins, and later ones are skipped.
			int hash = info.hashCode();
			// skip duplicates
			if (hashVec.contains(hash)) continue;

			finalReferrers.add(info);
			hashVec.add(hash);
		}

		return finalReferrers;
	}

	/**
	 * @param referrers		 the elements need to be ManuallyAddedReferrer
	 */
	private void SetTableModel(Vector referrers) {

		mCellEditor.stopCellEditing();
		// The width is read before setModel, because the new model resets the column sizes.
		int w = mURLs.getColumnModel().getColumn(0).getWidth();
		mURLs.setModel(new ReferrerTableModel(referrers));
		mURLs.getColumnModel().getColumn(0).setPreferredWidth(w);
		mURLs.getColumnModel().getColumn(0).setWidth(w);
	}

	/**
	 * @return True if the dialog is showing, false otherwise
	 */
	public static boolean IsRunning() {

		return mInstance != null && mInstance.isVisible();
	}

	/**
	 * Uses two separate CategoryFilter components, so drawing other cells never changes the one
	 * being edited; the renderer filter is reused for every cell and re-selected on each call.
	 */
	class CategoryCellEditor implements TableCellRenderer, TableCellEditor {

		private CategoryFilter rendererFilter = new CategoryFilter(false);
		private CategoryFilter editorFilter = new CategoryFilter(false);

		private ManuallyAddedReferrer mEditingRow;

		public CategoryCellEditor() {

			rendererFilter.SetCategories(mProject.getDatabase().getReferrerCategories());
			editorFilter.SetCategories(mProject.getDatabase().getReferrerCategories());
		}

		public Component getTableCellRendererComponent(JTable table,
													   Object value,
													   boolean isSelected,
													   boolean hasFocus,
													   int row,
													   int column) {

			ManuallyAddedReferrer ref = (ManuallyAddedReferrer)value;

			// A null value yields no component.
			if (ref == null) return null;

			rendererFilter.SelectCategory(ref.categoryId.intValue());
			return rendererFilter;
		}

		public Component getTableCellEditorComponent (JTable table,
													  Object value,
													  boolean isSelected,
													  int row,
													  int column) {

			ManuallyAddedReferrer ref = (ManuallyAddedReferrer)value;
			editorFilter.SelectCategory(ref.categoryId.intValue());
			// The row is remembered because addCellEditorListener discards listeners, so JTable
			// never hears that editing stopped and never calls setValueAt; stopCellEditing updates
			// the row directly.
			mEditingRow = ref;

			return editorFilter;
		}

		public Object getCellEditorValue() {

			// Returns a ReferrerCategory, which is the type setValueAt casts for column 1.
			return editorFilter.GetSelectedCategory();
		}

		public boolean isCellEditable(EventObject event) {
			return true;
		}

		public boolean shouldSelectCell(EventObject event) {
			return true;
		}

		/**
		 * Returns true even when nothing is being edited; clearing mEditingRow keeps a second call
		 * from writing the selection again.
		 */
		public boolean stopCellEditing() {

			if (mEditingRow != null) {
				mEditingRow.categoryId = editorFilter.GetSelectedCategory().GetId();
				mEditingRow = null;
			}

			return true;
		}

		public void cancelCellEditing() {
			// do nothing
		}

		public void addCellEditorListener(CellEditorListener editorListener) {}

		public void removeCellEditorListener(CellEditorListener editorListener) {}
	}

	/**
	 * Shows three columns: the URL, the row object itself for the category, and the tag text. It
	 * copies the given vector into its own, while getRows hands out that internal vector live, and
	 * the popup actions change it in place.
	 */
	class ReferrerTableModel implements TableModel {

		private Vector rows;

		/**
		 * @param rows	the elements must be ManuallyAddedReferrer
		 */
		public ReferrerTableModel(Vector rows) {

			super();
			// Only the list is copied; the row objects are shared with the caller's vector.
			this.rows = new Vector();

			if (rows != null)
				this.rows.addAll(rows);
		}

		public Vector getRows() {

			return rows;
		}

		public int getRowCount() {

			return rows.size();
		}

		public int getColumnCount() {

			return 3;
		}

		public String getColumnName(int columnIndex) {

			if (columnIndex == 0) return Message.Arg(Application.GetResources(), "kw.analysis.url");
			else if (columnIndex == 1) return Message.Arg(Application.GetResources(), "categ");

			return Message.Arg(Application.GetResources(), "assign.linkpage");
		}

		public Class getColumnClass(int columnIndex) {

			if (columnIndex == 0 ||
				columnIndex == 2) {
				return String.class;
			}

			// Column 1 reports the row class, which is how JTable finds the category renderer and
			// editor.
			return kReferrerObjectClass;
		}

		public boolean isCellEditable(int rowIndex, int columnIndex) {

			// Tags are read-only in the table and change only through the popup menu.
			if (columnIndex == 2) return false;

			return true;
		}

		public Object getValueAt(int rowIndex, int columnIndex) {

			ManuallyAddedReferrer referrer = (ManuallyAddedReferrer)rows.get(rowIndex);

			if (columnIndex == 0) return referrer.url;
			if (columnIndex == 2) return referrer.getTagsText();

			// Column 1 returns the whole row, so the renderer and editor can read its categoryId.
			return referrer;
		}

		public void setValueAt(Object value, int rowIndex, int columnIndex) {

			ManuallyAddedReferrer referrer = (ManuallyAddedReferrer)rows.get(rowIndex);

			// Any column other than 0 is treated as the category; column 2 is not editable, so it
			// never reaches here.
			if (columnIndex == 0) referrer.url = (String)value;
			else referrer.categoryId = ((ReferrerCategory)value).GetId();
		}

		/**
		 * No listeners are kept; changes become visible through repaint or a new model from
		 * SetTableModel.
		 */
		public void addTableModelListener(TableModelListener l) {
			// do nothing
		}

		public void removeTableModelListener(TableModelListener l) {
			// do nothing
		}
	}

	class ImportReferrersFromURL extends AbstractAction {

		public ImportReferrersFromURL() {

			super();
			putValue(NAME, Message.Arg(Application.GetResources(), "import.from.url"));
		}

		public void actionPerformed(ActionEvent e) {

			UrlImportDialog urlDialog = new UrlImportDialog(mProject);
			HashSet urls = urlDialog.getImportedUrls();
			if (urls == null) return;
			if (urls.size() == 0) return;

			Vector adds = new Vector();
			Iterator it = urls.iterator();
			while (it.hasNext()) {
				String urlStr = (String)it.next();
				DomainParser parser = null;
				try {
					parser = new DomainParser(urlStr);
				} catch (Exception ex) {
					continue;
				}

				adds.add(new ManuallyAddedReferrer(parser.getProtocol() + "://" + parser.getHost() + "/" + parser.getPath(), kDefaultCategID));
			}

			// Existing rows are copied and then extended; duplicates across imports stay in the
			// table until GetURLs filters them.
			Vector rows = new Vector();
			Vector tableRows = ((ReferrerTableModel)mURLs.getModel()).getRows();

			for (int i=0;i<tableRows.size();i++) {
				rows.add(tableRows.get(i));
			}

			rows.addAll(adds);

			SetTableModel(rows);
		}
	}

	class ImportFromFileListener implements ActionListener {

		public void actionPerformed(ActionEvent e) {

			ProjectStorage pStorage = mProject.getProjectStorage();
			// Starts in the folder of the last imported file, or in the user's home directory the
			// first time.
			String startPath = pStorage.getString(kLastPath, System.getProperty("user.home"));

			JFileChooser fileDialog = new JFileChooser(startPath);
			if (fileDialog.showOpenDialog(ManuallyAddReferrers.this) != JFileChooser.APPROVE_OPTION)
				return;

			File file = fileDialog.getSelectedFile();

			// Choosing a directory does nothing.
			if (file.isDirectory()) return;

			// The folder is remembered before parsing, so it is kept even when the parse fails.
			pStorage.setString(kLastPath, file.getParentFile().getAbsolutePath());

			HashSet domains = null;
			try {
				// The returned set holds DomainParser objects, as the cast below shows.
				domains = UrlFileImporter.parseUrlFile(file.getAbsolutePath(), true);
			} catch (Exception ex) {
				// On any parse exception the user sees an error dialog and no rows are added.
				JOptionPane.showMessageDialog(ManuallyAddReferrers.this, Message.Arg(Application.GetResources(), "importfromfile.warning"), Message.Arg(Application.GetResources(), "warning"), JOptionPane.ERROR_MESSAGE);
				return;
			}

			if (domains == null) return;

			Vector adds = new Vector();
			Iterator it = domains.iterator();
			while (it.hasNext()) {
				DomainParser parser = (DomainParser)it.next();
				// Null entries in the set are skipped.
				if (parser == null) continue;

				adds.add(new ManuallyAddedReferrer(parser.getProtocol() + "://" + parser.getHost() + "/" + parser.getPath(), kDefaultCategID));
			}

			Vector rows = new Vector();
			Vector tableRows = ((ReferrerTableModel)mURLs.getModel()).getRows();

			for (int i=0;i<tableRows.size();i++) {
				rows.add(tableRows.get(i));
			}

			rows.addAll(adds);

			SetTableModel(rows);
		}
	}

	/**
	 * Hides the dialog and clears mInstance without writing anything to the project.
	 */
	class CancelListener implements ActionListener {

		public void actionPerformed(ActionEvent e) {

			ManuallyAddReferrers.this.setVisible(false);
			mInstance = null;
		}
	}

	class SaveAndAddListener implements ActionListener {

		public void actionPerformed(ActionEvent e) {

			// Commits an open category edit before GetURLs reads the rows.
			mCellEditor.stopCellEditing();

			// The case setting is saved even when there is nothing to add.
			Application.GetStorage().setBoolean(kCaseSensitive, mCaseSensitive.isSelected());

			final Vector urls = GetURLs();

			if (urls.size() > 0) {
				final PleaseWait waitDialog = new PleaseWait(ManuallyAddReferrers.this,
					null,
					Message.Arg(AbstractApplication.GetResources(), "reg.send.wait"),
					false,
					true,
					Message.Arg(AbstractApplication.GetResources(),
					"adding.referrers"),
					200,
					100,
					false,
					false
				);

				// the referrers are added off the event thread while the wait dialog shows
				BackgroundTask task = new BackgroundTask() {
					@Override
					public void run() {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								waitDialog.start();
							}
						});

						mProject.filterTargetDomains(urls, true, false, false);

						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								waitDialog.close();
								setVisible(false);
								mInstance = null;
							}
						});
					}
				};
				task.start();

			} else {

				// With no rows, an information message appears and the dialog stays open.
				JOptionPane.showMessageDialog(AbstractUserInterface.GetFrame(),
											  Application.GetResources().getString(kNoReferrersInformation),
											  Application.GetResources().getString("event.log.type.Info") + " !",
											  JOptionPane.INFORMATION_MESSAGE);

			}
		}
	}

	/**
	 * A mutable table row: its URL, its category id (-1 for the default) and a set of tag names
	 * that stays null until the first tag is added. Rows compare by identity.
	 */
	class ManuallyAddedReferrer {

		private String url;
		private Integer categoryId;

		private HashSet tags;

		public ManuallyAddedReferrer(String url, Integer categoryId) {

			super();
			this.url = url;
			this.categoryId = categoryId;
		}

		@Override
		public String toString() {

			return url;
		}

		public void addTag(String t) {
			if (tags == null)
				tags = new HashSet();
			tags.add(t);
		}

		public HashSet getTags() {
			return tags;
		}

		public String getTagsText() {

			// An empty or missing tag set shows the localized "n.a" text.
			if (tags == null || tags.size() == 0) return UserInterface.getMessage("n.a");

			StringBuffer buf = new StringBuffer();
			ArrayList al = new ArrayList(tags);
			// Tags are sorted and joined with commas; for example, {"b", "a"} gives "a, b".
			Collections.sort(al);

			for (int i=0;i<al.size();i++) {
				if (i != 0) buf.append(", ");
				buf.append((String)al.get(i));
			}

			return buf.toString();
		}
	}

	/**
	 * Sets the colors from the table's selection state on each call, and uses the cell's text as
	 * its tooltip so that long URLs cut off by the column can still be read.
	 */
	class StringRenderer extends DefaultTableCellRenderer {

		@Override
		public Component getTableCellRendererComponent(JTable table,
													   Object value,
													   boolean isSelected,
													   boolean hasFocus,
													   int row,
													   int column) {

			Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			if (isSelected) {
				setBackground(table.getSelectionBackground());
				setForeground(table.getSelectionForeground());
			}
			else {
				setBackground(table.getBackground());
				setForeground(table.getForeground());
			}

			setToolTipText(getText());

			return comp;
		}

	}

	/**
	 * Draws centered header labels with the table header's colors and font and the look-and-feel's
	 * header cell border.
	 */
	class HeaderRenderer extends DefaultTableCellRenderer {

		public HeaderRenderer() {

			super();
			setHorizontalAlignment(SwingConstants.CENTER);
			setHorizontalTextPosition(SwingConstants.LEFT);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table,
													   Object value,
													   boolean isSelected,
													   boolean hasFocus,
													   int row,
													   int column) {

			if (table != null) {
				JTableHeader header = table.getTableHeader();
				if (header != null) {
					setForeground(header.getForeground());
					setBackground(header.getBackground());
					setFont(header.getFont());
				}
			}

			setText((value == null) ? "" : value.toString());
			Border border = UIManager.getBorder("TableHeader.cellBorder");
			setBorder(border);

			return this;
		}
	}

	/**
	 * Works like the URL import, but opens the UrlImportDialog for typed input; a typed URL
	 * without "://" is parsed with the two-argument DomainParser constructor.
	 */
	class TypeURLs extends AbstractAction {

		public TypeURLs() {

			super();
			putValue(NAME, Message.Arg(Application.GetResources(), "type.urls"));
		}

		public void actionPerformed(ActionEvent e) {

			UrlImportDialog urlDialog = new UrlImportDialog(mProject, true, Message.Arg(Application.GetResources(), "type.urls"));
			HashSet urls = urlDialog.getImportedUrls();
			if (urls == null) return;
			if (urls.size() == 0) return;

			Vector adds = new Vector();
			Iterator it = urls.iterator();
			while (it.hasNext()) {
				String urlStr = (String)it.next();
				DomainParser parser = null;
				try {
					if (urlStr.indexOf("://") == -1) {
						parser = new DomainParser(urlStr, true);
					} else {
						parser = new DomainParser(urlStr);
					}
				} catch (Exception ex) {
					continue;
				}

				adds.add(new ManuallyAddedReferrer(parser.getProtocol() + "://" + parser.getHost() + "/" + parser.getPath(), kDefaultCategID));
			}

			Vector rows = new Vector();
			Vector tableRows = ((ReferrerTableModel)mURLs.getModel()).getRows();

			for (int i=0;i<tableRows.size();i++) {
				rows.add(tableRows.get(i));
			}

			rows.addAll(adds);

			// Appends to the current rows in the same way as the two imports.
			SetTableModel(rows);
		}
	}
}
