/*
 * Adds OK and Cancel buttons to the address book dialog. OK turns the selected AddressBookEntry
 * objects into EmailContact objects, keeping name and e-mail, and both buttons only hide the
 * dialog.
 */
package com.evdevel.ui;

import com.evdevel.project.EmailContact;
import com.evdevel.util.Message;
import com.evdevel.util.contacts.AddressBookEntry;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * The address book opened to pick recipients: OK gives the selected entries as e-mail contacts
 * (name and address).
 */
public class ImportFromAddressBookDialog extends AddressBookDialog
{
	/**
	 * Replaced by a new list on each OK or Cancel; empty until one of them is pressed.
	 */
	private ArrayList selectedContacts = new ArrayList();

	public ImportFromAddressBookDialog()
	{
		super(AbstractUserInterface.getHelpDialog());
	}

	protected String getTitleKey()
	{
		return "clientemail.import.fromaddressbook";
	}

	protected void addButtons(JPanel buttons)
	{
		JButton ok = new JButton(Message.Arg(resources, "button.ok"));
		ok.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Each selected entry is cast to AddressBookEntry, so an element of another type
				// makes the cast throw and leaves the dialog open.
				ArrayList entries = getSelectedEntries();
				selectedContacts = new ArrayList();
				for (int i = 0; i < entries.size(); i++)
				{
					AddressBookEntry entry = (AddressBookEntry) entries.get(i);
					selectedContacts.add(new EmailContact(entry.getName(), entry.getEmail()));
				}
				// Only hidden, so the caller can read getSelectedContacts once the dialog returns.
				dialog.setVisible(false);
			}
		});
		JButton cancel = new JButton(Message.Arg(resources, "button.cancel"));
		cancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				selectedContacts = new ArrayList();
				dialog.setVisible(false);
			}
		});
		buttons.add(ok);
		buttons.add(cancel);
	}

	/** The contacts (EmailContact) picked; empty when the dialog was cancelled. */
	public ArrayList getSelectedContacts()
	{
		return selectedContacts;
	}
}
