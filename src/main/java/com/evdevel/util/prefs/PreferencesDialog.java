/*
 * Builds the preferences window from pages added one at a time, each shown as a list entry and as
 * a card of the same index. Selecting a list entry shows that page's card. The Help button opens
 * that page's help topic. A caller adds every page with AddOption before calling ShowDialog.
 * ShowDialog resets the OK and notify flags, reloads every page, selects a page, sizes the window
 * and shows it; IsOkPressed afterwards tells whether OkPressed saved the pages.
 */
package com.evdevel.util.prefs;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import com.evdevel.AbstractApplication;
import com.evdevel.project.AbstractProject;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.HelpDialog;
import com.evdevel.util.Message;

/**
 * The preferences window: the pages on the left, the chosen page on the right, and OK, Cancel
 * and Help. OK saves every page once all of them validate; Cancel keeps the stored settings.
 * Each showing reloads the pages from the settings.
 */
public class PreferencesDialog extends EscapeDialog
{
	protected final Frame mParent;
	protected final AbstractProject mProject;
	protected final ResourceBundle mResources;
	protected final HelpDialog mHelpDialog;

	/**
	 * Kept in step with listModel and cardPanel: the page at index i is list element i and the
	 * card named Integer.toString(i), so the list's selected index serves both the card and the
	 * help lookup.
	 */
	private final ArrayList pages = new ArrayList();
	private final DefaultListModel listModel = new DefaultListModel();
	private final JList pageList = new JList(listModel);
	private final CardLayout cards = new CardLayout();
	private final JPanel cardPanel = new JPanel(cards);
	private final JButton helpButton;
	/**
	 * Cleared by every ShowDialog; this class only stores it through its setter and getter.
	 */
	private boolean notifyApplication;
	private boolean okPressed;

	public PreferencesDialog(AbstractProject project, Frame parent, ResourceBundle resources, HelpDialog helpDialog)
	{
		super(parent, Message.Arg(resources, "preferences"), true);
		mParent = parent;
		mProject = project;
		mResources = resources;
		mHelpDialog = helpDialog;

		pageList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		pageList.setCellRenderer(new DefaultListCellRenderer()
		{
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean focus)
			{
				PreferencesPanel page = (PreferencesPanel) value;
				// The page's option name is passed as the value, so the default label shows that
				// text rather than the page object's toString.
				JLabel l = (JLabel) super.getListCellRendererComponent(list, page.GetOptionName(), index, selected, focus);
				// Index 3 is used when the entry is selected and index 0 otherwise; a null array
				// gives no icon, and the default array of four null entries shows none either.
				l.setIcon(page.getIcons() == null ? null : page.getIcons()[selected ? 3 : 0]);
				return l;
			}
		});
		pageList.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				int index = pageList.getSelectedIndex();
				// A cleared selection (-1) leaves the card that was last shown.
				if (index != -1)
					cards.show(cardPanel, Integer.toString(index));
			}
		});

		JButton ok = new JButton(Message.Arg(resources, "button.ok"));
		JButton cancel = new JButton(Message.Arg(resources, "button.cancel"));
		helpButton = new JButton(Message.Arg(resources, "button.help"));
		ok.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				OkPressed();
			}
		});
		cancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Only hides the window: no page saves and okPressed stays false, and the next
				// ShowDialog reloads the stored values over any edits.
				setVisible(false);
			}
		});
		helpButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				int index = pageList.getSelectedIndex();
				// Needs both a help dialog and a selected page; the topic may be null, since
				// GetHelpID returns null unless a page overrides it.
				if (mHelpDialog != null && index != -1)
					mHelpDialog.showHelp(((PreferencesPanel) pages.get(index)).GetHelpID());
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		buttons.add(helpButton);

		JScrollPane listScroll = new JScrollPane(pageList);
		cardPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(listScroll, BorderLayout.WEST);
		getContentPane().add(cardPanel, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
	}

	/** Adds a page at the end of the list. */
	public void AddOption(PreferencesPanel page)
	{
		try
		{
			// Builds the page's content only on its first attach; a failure is logged and the page
			// is still added with whatever its content panel holds.
			page.attach(this);
		}
		catch (Exception e)
		{
			AbstractApplication.log(Level.WARNING, e.getMessage(), e);
		}
		// The card is named by pages.size() before the page is appended: the first page gets "0",
		// the second "1". This must come before pages.add, or every name would be one too high.
		cardPanel.add(page.getContentPanel(), Integer.toString(pages.size()));
		pages.add(page);
		listModel.addElement(page);
	}

	/** Shows the page at the index first. */
	public void SetSpecifiedOption(int index)
	{
		// An index outside the added pages is ignored; a valid one fires the selection listener,
		// which shows that card.
		if (index >= 0 && index < pages.size())
			pageList.setSelectedIndex(index);
	}

	/** Whether the program is told of the saved settings. */
	public void SetNotifyApplication(boolean notify)
	{
		notifyApplication = notify;
	}

	public boolean IsNotifyApplication()
	{
		return notifyApplication;
	}

	/** True when the last showing ended with OK. */
	public boolean IsOkPressed()
	{
		return okPressed;
	}

	/** Loads the pages and shows the window until it is closed. */
	public void ShowDialog()
	{
		okPressed = false;
		notifyApplication = false;
		for (int i = 0; i < pages.size(); i++)
			((PreferencesPanel) pages.get(i)).LoadSets();
		// A selection from an earlier showing is kept, and the first showing starts on page 0;
		// with no pages nothing is selected and Help does nothing.
		if (pageList.getSelectedIndex() == -1 && !pages.isEmpty())
			pageList.setSelectedIndex(0);
		SetDialog();
		setVisible(true);
	}

	/** Sizes and places the window. */
	protected void SetDialog()
	{
		// Packs after LoadSets, so the sizes account for the values just loaded.
		pack();
		SetContextHelp();
		setLocationRelativeTo(mParent);
	}

	/** Lets the help button show the help of the chosen page. */
	protected void SetContextHelp()
	{
		// Depends only on whether a help dialog exists, not on which page is selected.
		helpButton.setEnabled(mHelpDialog != null);
	}

	private void OkPressed()
	{
		for (int i = 0; i < pages.size(); i++)
		{
			// Stops at the first page that fails and selects it so its message can be seen; no
			// page is saved, including the pages before it that passed.
			if (!((PreferencesPanel) pages.get(i)).Validate())
			{
				pageList.setSelectedIndex(i);
				return;
			}
		}
		// Saving starts only once every page has validated.
		for (int i = 0; i < pages.size(); i++)
			((PreferencesPanel) pages.get(i)).SaveSets();
		// Set before hiding, so a caller reading IsOkPressed after the window closes sees true.
		okPressed = true;
		setVisible(false);
	}
}
