/*
 * Lets the user mark project bookmarks for deletion and then commit or drop the change. The
 * constructor takes new Bookmark objects built from the caller's bookmarks, so Remove and Remove
 * All flag only these and leave the store's objects unmarked. ShowDialog builds the widgets and
 * fills the list before showing, and after each change FillList shows only the entries not
 * flagged. OK passes the whole list, flagged entries included, to the store's saveBookmarks on a
 * worker thread behind a progress dialog. Cancel just hides the dialog, so the flags are dropped.
 */
package com.evdevel.bookmarks;

import com.evdevel.AbstractApplication;
import com.evdevel.project.AbstractProject;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.Message;
import com.evdevel.util.ProgressDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Modal dialog enabling user to decide the bookmarks to be deleted
 * 
 */
public class BookmarksManagerDialog extends EscapeDialog
{
	/**
	 * Every copied bookmark, flagged or not; this is what OK sends to the store.
	 */
	private Vector			mAllBookmarks;

	/**
	 * The unflagged subset of mAllBookmarks now shown in the list; rebuilt by FillList.
	 */
	private Vector			mDisplayBookmarks;

	private JList			mDisplayList;

	private JButton			mRemove;

	private JButton			mRemoveAll;

	private JButton			mOk;

	private JButton			mCancel;

	private AbstractProject	mProject;

	public BookmarksManagerDialog(Vector bookmarks, AbstractProject project)
	{
		super(AbstractUserInterface.GetFrame(), Message.Arg(AbstractApplication.getResourceBundle(),
				"bookmarks.menu"), true);
		// A null input gives an empty list, so the dialog still opens with nothing to remove.
		mAllBookmarks = GetCloneList(bookmarks);
		mProject = project;
	}

	/*
	 * Transform a list of bookmarks into a list of copies of these bookmarks.
	 */
	private Vector GetCloneList(Vector bookmarks)
	{
		Vector cloneVector = new Vector();

		if (bookmarks == null)
			return cloneVector;

		for (int i = 0; i < bookmarks.size(); ++i)
		{
			Bookmark bookmark = (Bookmark) bookmarks.get(i);
			// A new object per bookmark with the same id, name, settings and page index, so
			// setRemoved on it does not touch the original.
			Bookmark cloneBook = new Bookmark(bookmark.getId(), bookmark.getName(), bookmark
					.getSettings(), bookmark.getPageIndex());

			cloneVector.add(cloneBook);
		}

		return cloneVector;
	}

	/*
	 * Show the dialog.
	 */
	public void ShowDialog()
	{
		// BuildDialog must run first, because FillList and EnableButtons use mDisplayList and
		// mRemove.
		BuildDialog();
		FillList();

		setVisible(true);
		return;
	}

	/*
	 * The method enables the remove button only while a bookmark is selected
	 */
	private void EnableButtons()
	{
		// With multiple selection this returns the first selected value, or null when nothing is
		// selected.
		Bookmark bookmark = (Bookmark) mDisplayList.getSelectedValue();
		if (bookmark == null)
		{
			// disable the button
			mRemove.setEnabled(false);
			return;
		}

		// enable the button
		mRemove.setEnabled(true);
		return;
	}

	/*
	 * Build the dialog.
	 */
	private void BuildDialog()
	{
		mDisplayList = new JList();
		// Multiple selection lets Remove flag several bookmarks at once.
		mDisplayList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		mDisplayList.setCellRenderer(new ListRender());
		mDisplayList.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				// Keeps Remove enabled only while at least one entry is selected.
				EnableButtons();
			}
		});

		mRemove = new JButton(new RemoveAction());

		mRemoveAll = new JButton(new RemoveAllAction());

		mOk = new JButton(new OkAction());

		mCancel = new JButton(new CancelAction());

		// build the panels
		JPanel bookmarksPanel = new JPanel(new GridLayout(2, 1, 0, 3));
		bookmarksPanel.add(mRemove);
		bookmarksPanel.add(mRemoveAll);

		JPanel upButtonsPanel = new JPanel(new BorderLayout());
		upButtonsPanel.add(bookmarksPanel, BorderLayout.NORTH);

		JPanel contentPanel = new JPanel(new BorderLayout());
		contentPanel.add(new JScrollPane(mDisplayList), BorderLayout.CENTER);
		contentPanel
				.setBorder(BorderFactory.createTitledBorder(Message.Arg(AbstractApplication.getResourceBundle(),
						"bookmarks.menu")));

		JPanel lowButtonsPanel = new JPanel(new FlowLayout());
		lowButtonsPanel.add(mOk);
		lowButtonsPanel.add(mCancel);

		JPanel contentPane = (JPanel) getContentPane();
		contentPane.setLayout(new BorderLayout());
		contentPane.add(contentPanel, BorderLayout.CENTER);
		contentPane.add(upButtonsPanel, BorderLayout.EAST);
		contentPane.add(lowButtonsPanel, BorderLayout.SOUTH);

		contentPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		setSize(400, 300);
		setLocationRelativeTo(AbstractUserInterface.GetFrame());
	}

	/*
	 * This function populates the list with the bookmarks not marked for removal
	 * and enables or disables the buttons according to the selection.
	 */
	private void FillList()
	{
		if (mDisplayBookmarks == null)
		{
			mDisplayBookmarks = new Vector();
		}
		else
		{
			mDisplayBookmarks.clear();
		}
		// Entries flagged removed are skipped, so after each removal the list shows what will be
		// kept.
		for (int i = 0; i < mAllBookmarks.size(); i++)
		{
			Bookmark bookmark = (Bookmark) mAllBookmarks.get(i);
			if (bookmark.isRemoved())
			{
				continue;
			}
			mDisplayBookmarks.add(bookmark);
		}

		// Replacing the list data clears the selection, so the Remove state is re-checked below.
		mDisplayList.setListData(mDisplayBookmarks);
		mDisplayList.revalidate();

		// enable/disable the buttons
		EnableButtons();
	}

	/*
	 * Return current Bookmarks Dialog instance.
	 */
	public BookmarksManagerDialog GetInstance()
	{
		// Lets the inner action classes reach the dialog, where this would mean the action itself.
		return this;
	}

	class CancelAction extends AbstractAction
	{
		public CancelAction()
		{
			putValue(Action.NAME, AbstractUserInterface.CANCEL_TEXT);
		}

		public void actionPerformed(ActionEvent ae)
		{
			// Only hides the dialog; the store is never called, so the flags on the copies are
			// dropped.
			setVisible(false);
		}
	}

	class OkAction extends AbstractAction
	{
		public OkAction()
		{
			putValue(Action.NAME, AbstractUserInterface.OK_TEXT);
		}

		public void actionPerformed(ActionEvent ae)
		{
			// The dialog is the owner and centring parent of the progress dialog.
			final BookmarksManagerDialog bookmarksManagerDialog = GetInstance();

			final ProgressDialog progressDialog = new ProgressDialog(bookmarksManagerDialog,
					Message.Arg(AbstractApplication.getResourceBundle(), "reg.send.wait"), false, AbstractApplication
							.getResourceBundle());

			progressDialog.setSize(300, 150);
			progressDialog.setLocationRelativeTo(bookmarksManagerDialog);
			// Cancel is disabled because the save runs to its end once started.
			progressDialog.DisableCancel();
			progressDialog.setModal(true);
			progressDialog.setIndeterminate(true);

			// saveBookmarks runs off the event thread so the UI stays responsive while the
			// database work runs.
			final Thread t = new Thread(new Runnable()
			{
				public void run()
				{
					mProject.getBookmarks().saveBookmarks(mAllBookmarks);

					// The progress dialog is hidden on the event thread, which ends the blocking
					// setVisible(true) below.
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							progressDialog.setVisible(false);
						}
					});
				}
			});
			t.start();
			// Shows the modal progress dialog only if the save is still running; showing it blocks
			// this handler until the worker hides it.
			if (t.isAlive())
			{
				progressDialog.setVisible(true);
			}

			// Reached only after the progress dialog has closed or was never shown.
			setVisible(false);
		}
	}

	private  void RemoveBookmarks()
	{
		// Holds every selected bookmark; an empty array when nothing is selected.
		Object[] objList = mDisplayList.getSelectedValues();

		if (objList == null)
			return;

		// One selection and several selections get different confirmation texts; with none, no
		// question is asked and the loop below does nothing.
		if (objList.length == 1)
		{
			if (JOptionPane.showConfirmDialog(GetInstance(), Message.Arg(AbstractApplication.getResourceBundle(),
					"bookmark.remove.warn"), Message.Arg(AbstractApplication.getResourceBundle(), "warning"),
					JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)
				return;
		}
		else if (objList.length > 1)
		{
			if (JOptionPane.showConfirmDialog(GetInstance(), Message.Arg(AbstractApplication.getResourceBundle(),
					"bookmark.remove.selected.warn"), Message.Arg(AbstractApplication.getResourceBundle(),
					"warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)
				return;
		}

		for (int i = 0; i < objList.length; ++i)
		{
			Bookmark book = (Bookmark) objList[i];
			// Only the flag on the copy changes; the database is changed only when OK is pressed.
			book.setRemoved(true);
		}

		FillList();
		return;
	}

	class RemoveAction extends AbstractAction
	{
		public RemoveAction()
		{
			putValue(Action.NAME, Message.Arg(AbstractApplication.getResourceBundle(), "button.remove"));
		}

		public void actionPerformed(ActionEvent ae)
		{
			RemoveBookmarks();
		}
	}

	private void RemoveAllBookmarks()
	{
		// Only entries still shown are flagged, so an empty list returns without asking.
		if (mDisplayBookmarks.size() == 0)
			return;

		if (JOptionPane.showConfirmDialog(GetInstance(), Message.Arg(AbstractApplication.getResourceBundle(),
				"bookmark.remove.warn.all"), Message.Arg(AbstractApplication.getResourceBundle(), "warning"),
				JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)
			return;

		for (int i = 0; i < mDisplayBookmarks.size(); ++i)
		{
			Bookmark book = (Bookmark) mDisplayBookmarks.get(i);
			book.setRemoved(true);
		}

		FillList();
		return;
	}

	class RemoveAllAction extends AbstractAction
	{
		public RemoveAllAction()
		{
			putValue(Action.NAME, Message
					.Arg(AbstractApplication.getResourceBundle(), "bookmark.remove.all"));
		}

		public void actionPerformed(ActionEvent ae)
		{
			RemoveAllBookmarks();
		}
	}

	class ListRender extends DefaultListCellRenderer
	{
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index,
				boolean isSelected, boolean cellHasFocus)
		{
			// The superclass call sets selection colours and focus border; the text is then
			// swapped for the bookmark name, and each value must be a Bookmark.
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			Bookmark bookmark = (Bookmark) value;

			setText(bookmark.getName());

			return this;
		}
	}
}
