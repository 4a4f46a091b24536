/*
 * Builds a modal table over a copy of the stored address book entries, with a filter panel above
 * it and buttons below, working on fields inherited from AbstractAddressBook. Every change goes
 * through save, which hands the old and new entry lists to the application storage, reads the
 * store back and refreshes the table. The sort order is one integer held by EntryComparator and
 * changed by clicks on a column header. That integer and each column width are read from and
 * written to the application storage under fixed keys.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.HelpDialog;
import com.evdevel.util.Message;
import com.evdevel.util.addressbook.AddressBookEntry;
import com.evdevel.util.validation.EmailValidator;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.JTableHeader;

/**
 * The address book: its entries (first name, last name, e-mail, address) in a table that the
 * filter narrows and a click on a column header sorts; Add, Edit and Remove write them to the
 * application's storage. The sort and the column widths are kept in the settings.
 */
public class AddressBookDialog extends AbstractAddressBook
{
	private static final String[] COLUMNS = { "addressbook.firstname", "addressbook.lastname", "addressbook.email",
		"addressbook.address" };
	private static final Class[] COLUMN_CLASSES = { String.class, String.class, String.class, String.class };
	private static final String COLUMN_WIDTH_KEY = "AddressBook.ColumnWidth";
	private static final String SORT_KEY = "AddressBook.SortByColumn";
	/** Three parts are compared, each one of the four columns, ascending below four. */
	private static final int SORT_LENGTH = 3;

	private final HelpDialog helpDialog;

	public AddressBookDialog(AbstractUserInterface userInterface)
	{
		// The help dialog comes from AbstractUserInterface's static getter; the argument itself is
		// not read.
		this(AbstractUserInterface.getHelpDialog());
	}

	public AddressBookDialog(HelpDialog helpDialog)
	{
		this.helpDialog = helpDialog;
	}

	/** The look every list table of the dialogs shares: one selection mode, fixed columns. */
	public static void setupTable(JTable table)
	{
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
		table.setShowGrid(false);
		table.setRowSelectionAllowed(true);
		table.setColumnSelectionAllowed(false);
		// Columns cannot be dragged, so view and model column indexes stay equal.
		table.getTableHeader().setReorderingAllowed(false);
	}

	public static void configureTable(JTable table)
	{
		setupTable(table);
	}

	/** Opens the dialog over the owner and returns when it is closed. */
	public void showDialog(Frame owner)
	{
		dialog = new JDialog(owner, Message.Arg(resources, getTitleKey()), true);
		// A missing store gives an empty list. This copy is what the buttons edit and hand to save
		// as the old list.
		allData = new ArrayList(storage == null ? new ArrayList() : storage.getEntries());
		// The stored sort value defaults to 0 and is read as three digits over four columns. A
		// radix of eight gives each digit room for the four columns twice, the lower four
		// ascending.
		comparator = new EntryComparator(AbstractApplication.GetApplicationStorage().getInt(SORT_KEY, 0), SORT_LENGTH,
			COLUMNS.length, COLUMNS.length * 2);
		tableData = new TableData(COLUMNS, COLUMN_CLASSES, new ArrayList())
		{
			public Object getValueAt(int rowIndex, int columnIndex)
			{
				// Each row is an entry, and each cell is worked out from it by columnValue, so the
				// table keeps no values per column.
				return columnValue((AddressBookEntry) getObjectAt(rowIndex), columnIndex);
			}
		};
		table = new JTable(tableData);
		setupTable(table);
		for (int i = 0; i < COLUMNS.length; i++)
		{
			// A stored value of -1 or less means no width was saved, so the column keeps its
			// default; only positive widths are applied.
			int width = AbstractApplication.GetApplicationStorage().getInt(COLUMN_WIDTH_KEY + i, -1);
			if (width > 0)
				table.getColumnModel().getColumn(table.convertColumnIndexToView(i)).setPreferredWidth(width);
		}
		final JTableHeader header = table.getTableHeader();
		header.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				// A click outside every column gives -1 from columnAtPoint. Conversion keeps it at
				// -1, so the click is ignored.
				int column = table.convertColumnIndexToModel(header.columnAtPoint(e.getPoint()));
				if (column < 0)
					return;
				// Clicking the column the current offset already names calls normalizeOffset, and
				// any other column calls advance. Either way the new offset is stored at once and
				// the table is refreshed.
				if (comparator.normalizedDigit(comparator.getOffset()) == column)
					comparator.normalizeOffset();
				else
					comparator.advance(column);
				AbstractApplication.GetApplicationStorage().putInt(SORT_KEY, comparator.getOffset());
				refresh();
			}
		});

		JPanel content = new JPanel(new BorderLayout(0, 6));
		content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		content.add(createFilterPanel(COLUMNS, true), BorderLayout.NORTH);
		content.add(new JScrollPane(table), BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		addButtons(buttons);
		if (helpDialog != null)
		{
			JButton help = new JButton(Message.Arg(resources, "help.tooltip"));
			helpDialog.registerHelpButton("addressbook", help);
			buttons.add(help);
		}
		content.add(buttons, BorderLayout.SOUTH);
		refresh();

		dialog.setContentPane(content);
		dialog.setSize(600, 400);
		dialog.setLocationRelativeTo(owner);
		// A modal dialog blocks here until it is hidden, for example by Close. Only then are the
		// widths saved and the dialog disposed.
		dialog.setVisible(true);
		saveColumnWidths(COLUMN_WIDTH_KEY);
		dialog.dispose();
	}

	protected String getTitleKey()
	{
		return "addressbook.dialog.title";
	}

	/** The buttons under the table: Add, Edit and Remove, which write the address book at once, and Close. */
	protected void addButtons(JPanel buttons)
	{
		JButton add = new JButton(Message.Arg(resources, "button.add"));
		add.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				AddressBookEntry entry = new com.evdevel.util.addressbook.AddressBookEntry();
				// The new entry is appended to a copy, so save receives the old list and the new
				// one separately.
				if (editEntry(entry))
				{
					ArrayList entries = new ArrayList(allData);
					entries.add(entry);
					save(entries);
				}
			}
		});
		JButton edit = new JButton(Message.Arg(resources, "button.edit"));
		edit.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				ArrayList selected = getSelectedEntries();
				// Edit acts only on a single selected row. The entry is changed in place, so
				// allData is passed as both the old and the new list.
				if (selected.size() == 1 && editEntry((AddressBookEntry) selected.get(0)))
					save(allData);
			}
		});
		JButton remove = new JButton(Message.Arg(resources, "button.remove"));
		remove.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				ArrayList selected = getSelectedEntries();
				if (selected.size() == 0 || JOptionPane.showConfirmDialog(dialog, Message.Arg(resources, "del.email.confirm"),
					Message.Arg(resources, "warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)
					return;
				ArrayList entries = new ArrayList(allData);
				// removeAll drops from the copy every entry equal to a selected one.
				entries.removeAll(selected);
				save(entries);
			}
		});
		buttons.add(add);
		buttons.add(edit);
		buttons.add(remove);
		JButton close = new JButton(Message.Arg(resources, "button.close"));
		close.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				dialog.setVisible(false);
			}
		});
		buttons.add(close);
	}

	/**
	 * Asks for the entry's first and last name and e-mail (its address) until the e-mail is valid;
	 * false when cancelled, leaving the entry as it was.
	 */
	private boolean editEntry(AddressBookEntry entry)
	{
		JTextField firstName = new JTextField(entry.getFirstName(), 30);
		JTextField lastName = new JTextField(entry.getLastName(), 30);
		JTextField email = new JTextField(entry.getEmail(), 30);
		JPanel fields = new JPanel(new GridLayout(3, 2, 4, 4));
		fields.add(new JLabel(Message.Arg(resources, "person.firstname")));
		fields.add(firstName);
		fields.add(new JLabel(Message.Arg(resources, "person.lastname")));
		fields.add(lastName);
		fields.add(new JLabel(Message.Arg(resources, "person.email")));
		fields.add(email);
		// The same fields panel is shown again after each warning, so typed text survives a retry.
		// Cancel or closing the prompt returns false.
		while (JOptionPane.showConfirmDialog(dialog, fields, Message.Arg(resources, "client.email.title"),
			JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION)
		{
			String address = email.getText().trim();
			if (address.length() == 0 || !EmailValidator.isValid(address))
			{
				// An empty e-mail gets the 'person.warning.text' message, and a non-empty invalid
				// one gets 'email.notvalid'.
				JOptionPane.showMessageDialog(dialog, Message.Arg(resources, address.length() == 0 ? "person.warning.text"
					: "email.notvalid"), Message.Arg(resources, "warning"), JOptionPane.WARNING_MESSAGE);
				continue;
			}
			// Fields are written only once the e-mail passes, each one trimmed; the address is not
			// touched here.
			entry.setFirstName(firstName.getText().trim());
			entry.setLastName(lastName.getText().trim());
			entry.setEmail(address);
			return true;
		}
		return false;
	}

	/** Writes the entries as the address book and shows it as read back. */
	private void save(ArrayList entries)
	{
		// allData still holds the list as it was loaded, so storage receives both the before and
		// the after list.
		AbstractApplication.GetApplicationStorage().saveAddressBook(allData, entries);
		// Reading the store back makes the table show what was actually stored, not the list that
		// was passed in.
		storage = AbstractApplication.GetApplicationStorage().GetAddressBookStore();
		allData = new ArrayList(storage.getEntries());
		refresh();
	}

	/** The entries of the rows selected in the table. */
	protected ArrayList getSelectedEntries()
	{
		ArrayList entries = new ArrayList();
		int[] rows = table.getSelectedRows();
		for (int i = 0; i < rows.length; i++)
			entries.add(tableData.getObjectAt(rows[i]));
		return entries;
	}

	/** The filter text is matched against the column the filter's criterion names. */
	public void filterRows()
	{
		int column = filterPane.GetSelectedCriteria();
		// Matching entries are appended to filteredData, which this method does not empty, and are
		// then sorted with the current comparator.
		for (int i = 0; i < allData.size(); i++)
		{
			AddressBookEntry entry = (AddressBookEntry) allData.get(i);
			if (matchesFilter(filterPane, columnValue(entry, column)))
				filteredData.add(entry);
		}
		java.util.Collections.sort(filteredData, comparator);
	}

	static String columnValue(AddressBookEntry entry, int column)
	{
		if (entry == null)
			return null;
		// Model columns 0 to 3 give first name, last name, e-mail and address. Any other index,
		// like a null entry, gives null.
		switch (column)
		{
			case 0:
				return entry.getFirstName();
			case 1:
				return entry.getLastName();
			case 2:
				return entry.getEmail();
			case 3:
				return entry.getAddress();
		}
		return null;
	}

	/** Orders the entries by the columns the sort's digits name, ignoring case. */
	public static class EntryComparator extends AbstractAddressBook.EntryComparator
	{
		public EntryComparator(int sort, int length, int columns, int radix)
		{
			super(sort, length, columns, radix);
		}

		public int compareEntries(com.evdevel.util.addressbook.AddressBookEntry one,
			com.evdevel.util.addressbook.AddressBookEntry two, int digit)
		{
			String a = columnValue(one, digit);
			String b = columnValue(two, digit);
			// A null value sorts before any text, and two nulls are equal. Other values compare
			// ignoring case, so 'anna' and 'Anna' tie on this column.
			if (a == null)
				return b == null ? 0 : -1;
			if (b == null)
				return 1;
			return a.compareToIgnoreCase(b);
		}
	}
}
