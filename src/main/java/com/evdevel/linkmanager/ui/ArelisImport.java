/*
 * Imports referrer contacts from a comma-separated file into the current project. The constructor
 * runs the whole flow: an optional notice, a file chooser, then readFile, which treats the first
 * line as headers and turns each later line into an ImportRow in rows. If any rows survive, a
 * modal SelectDialog lists them in a sortable table where rows can be ticked or unticked. Its Add
 * button calls importRows, which reloads the project's links from the ticked URLs and then
 * attaches each ticked row's email to its referrer domain's contact record.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.ConfigurationException;
import com.evdevel.db.CachedDatabaseBase;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.EmailContact;
import com.evdevel.linkmanager.db.EmailContactResultSet;
import com.evdevel.linkmanager.db.IDResultSet;
import com.evdevel.linkmanager.db.ReferrerCategory;
import com.evdevel.linkmanager.db.ReferrerDomain;
import com.evdevel.linkmanager.db.ReferrerRecord;
import com.evdevel.linkmanager.db.Triple;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.project.ProjectDbReaderTask;
import com.evdevel.sort.ColumnDescriptor;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.ui.util.IconSet;
import com.evdevel.util.IntHashTable;
import com.evdevel.util.JulianDay;
import com.evdevel.util.WebUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

public class ArelisImport {

	private Project project;

	/**
	 * Parsed rows in file order until the dialog sorts them in place; table row indexes index
	 * straight into this vector, which the parser, model, comparator and import all share.
	 */
	private Vector rows;
	private Hashtable columnIndexByHeader;
	private IntHashTable headerNames;
	/**
	 * Maps a column position to one of the FIELD_ constants; a column whose header matched none
	 * has no entry, and parseRow ignores it.
	 */
	private IntHashTable fieldByColumn;
	private int lastColumnIndex;
	/**
	 * Characters consumed by the last nextToken call, not counting the separator; callers add one
	 * to step past it.
	 */
	private int lastTokenLength;

	private static final String CONTACT_EMAIL_HEADER = "Contact Email";
	private static final String CONTACT_NAME_HEADER = "Contact Name";
	private static final String URL_HEADER = "URL";
	private static final String CATEGORY_HEADER = "Links Page Category";
	private static final String IP_HEADER = "IP Address";

	private static final int FIELD_EMAIL = 0;
	private static final int FIELD_NAME = 1;
	private static final int FIELD_URL = 2;
	private static final int FIELD_CATEGORY = 3;
	private static final int FIELD_IP = 4;

	public ArelisImport(Project project) {
		this.project = project;
		
		this.headerNames = new IntHashTable();
		this.columnIndexByHeader = new Hashtable();
		this.fieldByColumn = new IntHashTable();
		this.rows = new Vector();
		
		// The notice shows until the user ticks the checkbox, which stores false under this key so
		// later imports skip it.
		boolean showWarn = Application.GetStorage().getBoolean("showArelisWarn", true);
		if (showWarn) {
			final JCheckBox doNotShowAgainCb = new JCheckBox(UserInterface.getString("button.donotshowagain"));
			Object[] o = new Object[] {
					new JLabel("<html>" + UserInterface.getString("arelis.import.desc") + "</html>") {
						public Dimension getMaximumSize() {
							return new Dimension(300, 1000);
						}
					},
					doNotShowAgainCb};
			JOptionPane.showMessageDialog(UserInterface.GetFrame(), o);
			if (doNotShowAgainCb.isSelected()) Application.GetStorage().setBoolean("showArelisWarn", false);
		}
		
		// A cancelled chooser or a chosen directory ends the import before any file is read.
		File f = chooseFile();
		if (f == null) return;

		readFile(f);

		// No rows means no data line reached a URL column, which also covers a header-only file or
		// one without a URL header.
		if (rows.size() == 0) {
			JOptionPane.showMessageDialog(UserInterface.GetFrame(), UserInterface.getString("arelis.import.empty"), UserInterface.getString("warning"), JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		// The dialog is modal, so this call returns only after the user adds or cancels.
		new SelectDialog();
	}

	private File chooseFile() {
		// Starts in the directory of the previous import, or the user's home directory the first
		// time.
		String prop = Application.GetStorage().getString("ArelisImportLastTargetTmportPath", System.getProperty("user.home"));
		JFileChooser fc = new JFileChooser(prop); 
		int r = fc.showOpenDialog(UserInterface.GetFrame());
		if (r != JFileChooser.APPROVE_OPTION) return null;

		File f = fc.getSelectedFile();
		if (f == null) return null;

		if (f.isDirectory()) return null;

		String parent = f.getParentFile().getAbsolutePath();
		Application.GetStorage().setString("ArelisImportLastTargetTmportPath", parent);

		return f;
	}

	private void readFile(File f) {
		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader(f));
			String line = null;

			// Set after the first line goes to parseHeader, so every later line is parsed as data.
			boolean first = false;
			while( (line = in.readLine()) != null) {
				if (!first) {
					parseHeader(line);
					first = true;
					continue;
				}
				parseRow(line);
			}
		} catch (Throwable t) {
			// read errors end the import with whatever rows were parsed so far
		} finally {
			if (in != null) try { in.close();} catch (Throwable t) {}
		}
	}

	private void parseRow(String line) {
		// Puts a space between adjacent commas so an empty field yields " "; matching does not
		// overlap, so ",,," becomes ", ,," and one empty field remains.
		line = line.replaceAll(",,", ", ,");

		String token = null;
		int index = 0;
		
		ArrayList values = new ArrayList();
		// Values are collected by position; index advances by the token length plus one to skip
		// the comma, or the character after a closing quote.
		while( (token = nextToken(line, index)) != null) {
			values.add(token);
			index += (getLastTokenLength() + 1);
		}
		
		ImportRow row = new ImportRow();
		for (int i = 0; i < values.size(); i++) {
			String v = (String) values.get(i);
			
			// With headers "URL,Foo,Contact Email", column 0 maps to FIELD_URL and column 2 to
			// FIELD_EMAIL, and column 1 is skipped. If two columns share a recognised header, the
			// later column's value wins because values are assigned left to right.
			Integer fieldKind = (Integer) fieldByColumn.get(i);
			if (fieldKind == null) continue;
			
			switch((fieldKind.intValue())) {
				case FIELD_EMAIL : 
					row.email = v;
					break;
				case FIELD_NAME : 
					row.contactName = v;
					break;
				case FIELD_URL  :
					row.url = v;
					break;
				case FIELD_CATEGORY :
					row.category = v;
					break;
				case FIELD_IP : 
					row.ip = v;
					break;
			}
		}
		
		// Tokens are never null, so a row is kept whenever the line reaches the URL column;
		// shorter lines are dropped.
		if (row.url != null)
			rows.add(row);
	}

	private void parseHeader(String line) {
		String token = null;
		int index = 0;
		
		// Starts at -1 so the first header token gets column 0.
		lastColumnIndex = -1;
		while( (token = nextToken(line, index)) != null) {
			lastColumnIndex++;
			headerNames.put(lastColumnIndex, token);
			columnIndexByHeader.put(token, lastColumnIndex);
			registerHeader(token, lastColumnIndex);
			index += (getLastTokenLength() + 1);
		}
	}

	private void registerHeader(String name, int index) {
		int fieldKind = fieldKind(name);
		if (fieldKind == -1) return;
		fieldByColumn.put(index, Integer.valueOf(fieldKind));
	}

	/**
	 * Matching ignores case but is otherwise exact, so surrounding spaces prevent a match; unknown
	 * headers give -1.
	 */
	private int fieldKind(String name) {
		if (name.equalsIgnoreCase(CONTACT_EMAIL_HEADER))
			return FIELD_EMAIL;
		if (name.equalsIgnoreCase(CONTACT_NAME_HEADER))
			return FIELD_NAME;
		if (name.equalsIgnoreCase(URL_HEADER))
			return FIELD_URL;
		if (name.equalsIgnoreCase(CATEGORY_HEADER))
			return FIELD_CATEGORY;
		if (name.equalsIgnoreCase(IP_HEADER))
			return FIELD_IP;
		
		return -1;
	}
	
	/**
	 * Returns the field starting at index, or null when index is past the end. A double quote
	 * opens a quoted field whose commas are kept, and the next quote ends the token; the caller
	 * then skips exactly one character. For "\"a,b\",c" from 0, the closing quote at position 4
	 * gives "a,b" with length 5, the caller moves to 6, and the next call returns "c" with length
	 * 1.
	 */
	private String nextToken(String line, int index) {
		if (index >= line.length()) return null;

		// try to parse quoted text  
		boolean quoted = false;
		StringBuffer sb = new StringBuffer();
		for (int i = index; i < line.length(); i++) {
			char c = line.charAt(i);
			switch (c) {
				case '"' : {
					if (quoted) {
						this.lastTokenLength = i - index + 1;
						return sb.toString();
					} else quoted = true;
					break;
				}
				// Inside quotes a comma falls through to default and is appended to the token.
				case ',' : {
					if (!quoted) {
						this.lastTokenLength = i - index;
						return sb.toString();
					}
				}
				default : {
					sb.append(c);
				}
			}
		}
		
		// Reached without a closing quote or comma, so an unterminated quote returns the rest of
		// the line with its commas; an empty remainder gives no token.
		if (sb.length() == 0) return null;
		
		this.lastTokenLength = line.length() - index;
		return sb.toString();
	}
	
	private int getLastTokenLength() {
		return lastTokenLength;
	}
	
	private void importRows() {
		Vector urls = new Vector();
		for (int i = 0; i < rows.size(); i++) {
			ImportRow row = (ImportRow) rows.get(i);
			if (!row.selected) continue;
			
			// Each ticked row contributes its URL and IP, with -1 in the middle slot; all links
			// are reloaded before any contact lookup below.
			urls.add(new Triple(row.url, -1, row.ip));
		}
		
		project.reloadLinks(urls);
		
		// Read once, then used for every row to turn a referrer domain id into the key that
		// ContactInfoReader loads by.
		ReferrerDomainReader r = new ReferrerDomainReader();
		project.readDatabasesRetry(r);
		IDResultSet domainContacts = r.getResultSet();
		
		for (int i = 0; i < rows.size(); i++) {
			ImportRow row = (ImportRow) rows.get(i);
			if (!row.selected) continue;
			// Rows without a non-blank email are imported only as links.
			if (row.email == null || row.email.trim().length() == 0) continue;
			
			// prepare contact
			final Vector contactEmails = new Vector();
			// The name defaults to an empty string and the email is stored trimmed.
			contactEmails.add(new EmailContact(null, 
					row.contactName != null ? row.contactName : "", 
					"", 
					row.email.trim(), ""));
			
			final String domainName = WebUtils.GetDomain(row.url);
			final ArrayList domains = new ArrayList();
			// The query runs inside the reader task, so it hands its result out through the final
			// list; an empty list means the URL's domain was not found and the row is skipped.
			ProjectDbReaderTask t = new ProjectDbReaderTask() {

				public String getReaderName() {
					return "Reader1";
				}

				public void runQuery() throws SQLite.Exception, ConfigurationException {
					ReferrerDomain domain = project.getDatabase().getReferrerDomainByName(domainName, false, this);
					if (domain != null)
						domains.add(domain);
				}
			};
			
			project.readDatabasesRetry(t);
			if (domains.size() == 0) {
				continue;
			}
			
			ReferrerDomain domain = (ReferrerDomain) domains.get(0);
			// Created on first use and reused; setDomainId clears the last record, so a row never
			// sees an earlier domain's record. If GetSecondaryKey yields null, runQuery loads
			// nothing and a new record is built below.
			if (contactReader == null) contactReader = new ContactInfoReader();
			contactReader.setDomainId((Integer) domainContacts.GetSecondaryKey(domain.GetID()));
			project.readDatabasesRetry(contactReader);
			
			ReferrerRecord record = contactReader.getRecord(); 
			if (record == null) {
				// A fresh record for the domain when none is stored, stamped with today's Julian
				// day.
				record = new ReferrerRecord(null,
					domain.GetID(), 
					Integer.valueOf(-1), 
					0, null, 0, 
					new JulianDay().GetJulianDay(),  
					null, null, 
					-1, -1, -1, 
					null, false);
			}
			
			EmailContactResultSet contactInfoData = record.getContactResultSet();
			
			if (contactEmails != null) {
				if (contactInfoData == null) {
					contactInfoData = new EmailContactResultSet();
				}

				for(int j = 0; j < contactEmails.size(); j++) {
					EmailContact contact = (EmailContact) contactEmails.get(j);
					// Addresses the record's contact set already contains are not added again; new
					// ones take the record's referrer id.
					if (!contactInfoData.ContainsContactEmail(contact)) {
						contact.setContactId(record.getReferrerId());
						contactInfoData.AddContactEmail(contact);
					}
				}
			}
			
			// Saved once per row, so several rows for one domain each reload and extend the stored
			// record.
			project.getDatabase().saveContactInfo(record, contactInfoData, true);
		}
	}
	
	/**
	 * Lazily created by importRows and reused across rows.
	 */
	ContactInfoReader contactReader;
	
	/**
	 * Loads the stored contact record for one domain id; call setDomainId before each run and read
	 * getRecord afterwards.
	 */
	class ContactInfoReader extends ProjectDbReaderTask {

		private ReferrerRecord record;
		private Integer domainId;

		public void setDomainId(Integer domainId) {
			this.domainId = domainId;
			this.record = null;
		}

		public void runQuery() throws SQLite.Exception {
			if (domainId == null) return;
			record = project.getDatabase().loadContactInfo(domainId, this);
		}

		public String getReaderName() {
			return "ContactInfoReader";
		}

		public ReferrerRecord getRecord() {
			return record;
		}

	}
	
	/**
	 * Fetches the result set that importRows uses to map referrer domain ids to secondary keys.
	 */
	class ReferrerDomainReader extends ProjectDbReaderTask {
	
		IDResultSet resultSet;
		
		@Override
		public void runQuery() throws SQLite.Exception, ConfigurationException {
			resultSet = project.getDatabase().refreshContactInfo(false, 0, 0, 0, null, 0, 0, 0, this); 
		}
		
		public IDResultSet getResultSet() {
			return resultSet;
		}
	
		@Override
		public String getReaderName() {
			return "ReferrerDomainContactInfoReader";
		}

	}
	
	class SelectDialog extends JDialog {

		private JButton mAdd;
		private JButton mCancel;
		private JTable mTable;
		private ColumnDescriptor mParsedObjectComparator;
		/**
		 * Message keys passed to UserInterface.getString; the first entry is the blank checkbox
		 * column, and the order matches the index constants below.
		 */
		private String[] COLUMN_NAMES = new String[] {
				" ",
				"kw.analysis.url",
				"ip",
				"contact.name",
				"contact.email",
				"selectse.cat"
		};
		
		private final int SELECTED = 0;
		private final int URL = 1;
		private final int IP = 2;
		private final int CONTACT_NAME = 3;
		private final int CONTACT_EMAIL = 4;
		private final int CATEGORY = 5;

		public SelectDialog() {
			super(UserInterface.GetFrame(), UserInterface.getString("arelis.import.title"), true);
			
			mAdd = new JButton(UserInterface.getString("add.as.referrers"));
			mCancel = new JButton(UserInterface.CANCEL_TEXT);

			mCancel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setVisible(false);
				}
			});

			mAdd.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Hidden first; importRows then runs on the event thread inside this listener.
					setVisible(false);
					importRows();
				}
			});

			mParsedObjectComparator = new ColumnComparator();
			// Sorting by URL ascending before building the table makes the first view
			// alphabetical.
			mParsedObjectComparator.setSortColumn(1);
			mParsedObjectComparator.setAscending(true);
			Collections.sort(rows, mParsedObjectComparator);

			mTable = new JTable(new Model());
			mTable.getTableHeader().setDefaultRenderer(new HeaderRenderer(mParsedObjectComparator));

			mTable.setShowVerticalLines(false);
			UserInterface.configureTable(mTable);
			TableColumnModel cmodel = mTable.getColumnModel();
			// The checkbox column is pinned to 20 pixels by equal minimum and maximum widths.
			cmodel.getColumn(SELECTED).setPreferredWidth(20);
			cmodel.getColumn(SELECTED).setWidth(20);
			cmodel.getColumn(SELECTED).setMinWidth(20);
			cmodel.getColumn(SELECTED).setMaxWidth(20);
			cmodel.getColumn(URL).setPreferredWidth(300);
			cmodel.getColumn(URL).setWidth(300);
			mTable.addMouseListener(new RowClickListener());
			mTable.getTableHeader().addMouseListener(new HeaderClickListener(mTable, mParsedObjectComparator));

			JPanel mainPanel = (JPanel) getContentPane();
			mainPanel.setLayout(new BorderLayout());

			mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			JPanel panel = new JPanel(new FlowLayout());

			panel.add(mAdd);
			panel.add(mCancel);
			mainPanel.add(panel, BorderLayout.SOUTH);

			mainPanel.add(new CustomScrollPane(mTable), BorderLayout.CENTER);
			setSize(800, 600);
			setLocationRelativeTo(UserInterface.GetFrame());
			setVisible(true);
		}
		
		class HeaderClickListener extends MouseAdapter {
			private JTable table;
			private ColumnDescriptor comparator;
			
			public HeaderClickListener(JTable table, ColumnDescriptor comparator) {
				this.table = table;
				this.comparator = comparator;
			}
			
			public void mouseClicked(MouseEvent e) {
				JTableHeader header = (JTableHeader) e.getSource();
				int columnIndex = header.columnAtPoint(e.getPoint());
				// Clicks on the checkbox header never change the sort; this check uses the view
				// index, before conversion.
				if (columnIndex == SELECTED) return;
				columnIndex = table.convertColumnIndexToModel(columnIndex);

				comparator.setSortColumn(columnIndex);

				Model tableModel = (Model) table.getModel();
				
				// The shared rows vector is sorted in place and the whole model refreshed, since
				// the table has no sorter.
				Collections.sort(rows, comparator);
				tableModel.fireTableDataChanged();

				header.repaint();
			}
		}

		class HeaderRenderer extends DefaultTableCellRenderer {
			private ColumnDescriptor mComparator;

			public HeaderRenderer(ColumnDescriptor keywordComparator) {
				mComparator = keywordComparator;
			}

			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
				Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);

				JTableHeader header = table.getTableHeader();

				setHorizontalAlignment(SwingConstants.CENTER);
				setHorizontalTextPosition(SwingConstants.LEFT);
				setForeground(header.getForeground());
				setBackground(header.getBackground());
				// The sort icon goes on the view column showing the comparator's model sort
				// column, with direction from isAscending.
				if (col == table.convertColumnIndexToView(mComparator.getSortColumn())) {
					if (mComparator.isAscending()) setIcon(IconSet.SORT_ASCENDING);
					else
						setIcon(IconSet.SORT_DESCENDING);
				} else
					setIcon(null);

				setBorder(UIManager.getBorder("TableHeader.cellBorder"));
				setToolTipText(getText());
				return c;
			}
		}
		
		class Model extends DefaultTableModel {
			@Override
			public int getColumnCount() {
				return COLUMN_NAMES.length;
			}
			
			@Override
			public int getRowCount() {
				// Reads the shared vector live, so sorts and toggles appear once a fire call
				// notifies the table.
				return rows.size();
			}
			
			@Override
			public Class getColumnClass(int col) {
				if (col == SELECTED) return Boolean.class;
				return Object.class;
			}
			

			@Override
			public String getColumnName(int col) {
				return UserInterface.getString(COLUMN_NAMES[col]);
			}
			
			@Override
			public Object getValueAt(int row, int col) {
				ImportRow r = (ImportRow) rows.get(row);
				
				switch (col) {
					case SELECTED : return r.selected;
					case URL : return r.url;
					case IP : return r.ip != null ? r.ip : "N/A"; 
					case CONTACT_NAME : return r.contactName != null ? r.contactName : "N/A";
					case CONTACT_EMAIL : return r.email != null ? r.email : "N/A";
					// Missing values show "N/A"; a missing category shows the default category's
					// name, which the comparator also sorts by.
					case CATEGORY : return r.category != null ? r.category : ReferrerCategory.GetDefaultCategory().GetName();
				}
				
				return null;
			}
			
			@Override
			public boolean isCellEditable(int row, int col) {
				// No cell is editable, so ticks change only through RowClickListener.
				return false;
			}
		}
		
		class ColumnComparator extends ColumnDescriptor {

			/**
			 * Each branch computes c in the descending sense and the last line negates it when asc
			 * is true. For URL with asc true, "a" against "b" gives c =
			 * "b".compareToIgnoreCase("a") > 0, returned negative, so "a" sorts first.
			 */
			protected int compareColumn(Object object1, Object object2, int colIndex, boolean asc) {
				ImportRow p1 = (ImportRow) object1;
				ImportRow p2 = (ImportRow) object2;

				int c = 0;

				switch (colIndex) {
					case SELECTED:
						// In ascending order unticked rows come before ticked ones.
						c = p1.selected == p2.selected ? 0 : p1.selected ? -1 : 1;
						break;
					case URL:
						c = p2.url.compareToIgnoreCase(p1.url);
						break;
					case IP:
						// Ascending order puts rows with no IP last, while the name and email
						// branches put missing values first.
						c = p1.ip == null && p2.ip == null ? 0 : p1.ip == null ? -1 : p2.ip == null ? 1 : -p1.ip.compareToIgnoreCase(p2.ip);
						break;
					case CONTACT_NAME:
						c = p1.contactName == null && p2.contactName == null ? 0 : p1.contactName == null ? 1 : p2.contactName == null ? -1 : -p1.contactName.compareToIgnoreCase(p2.contactName);
						break;
					case CONTACT_EMAIL:
						c = p1.email == null && p2.email == null ? 0 : p1.email == null ? 1 : p2.email == null ? -1 : -p1.email.compareToIgnoreCase(p2.email);
						break;
					case CATEGORY:
						String str1 = p1.category;
						if (str1 == null) str1 = ReferrerCategory.GetDefaultCategory().GetName();
						String str2 = p2.category;
						if (str2 == null) str2 = ReferrerCategory.GetDefaultCategory().GetName();
						c = (str2).compareToIgnoreCase(str1);
						break;
				}

				return asc ? -c : c;
			}
		}
		
		class RowClickListener extends MouseAdapter {
			public void mouseClicked(MouseEvent e) {
				int columnIndex = mTable.columnAtPoint(e.getPoint());
				// Only checkbox-column clicks toggle a row; the view row indexes rows directly,
				// which holds because the table has no sorting or filtering layer.
				if (columnIndex != SELECTED) return;
				
				int row = mTable.rowAtPoint(e.getPoint());
				if(row !=-1) {
					ImportRow pro = (ImportRow) rows.get(row);
					pro.selected = !pro.selected;
				}
				
				Model tableModel = (Model) mTable.getModel();
				tableModel.fireTableRowsUpdated(row, row);
			}
		}
	}
	
	class ImportRow {
		public String email;
		public String contactName;
		public String url;
		public String category;
		public String ip;
		/**
		 * Rows start ticked, so Add imports every row the user has not unticked.
		 */
		public boolean selected = true;
		
		public String toString() {
			return url + " | " + category + " | " + ip + " | " + email + " | " + contactName;
		}
	}
	
}
