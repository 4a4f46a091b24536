/*
 * Lets the user choose which stored FTP profiles are linked to a project, showing the linked ones
 * in a list with add and remove buttons. ReadData wraps every stored profile in a ProfileEntry and
 * marks as selected those whose id appears in the project's link ids, or in the in-memory unsaved
 * list when there is no project. SaveData writes all profiles back and links every selected entry
 * not yet linked. Each change (new profile, import OK, remove) runs save or delete, then ReadData,
 * then resets the list data, because ReadData replaces every wrapper object. The import dialog
 * shows only unlinked profiles in a filterable, sortable table whose first column toggles
 * selection.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.sorting.ColumnDescriptor;
import com.evdevel.project.AbstractProject;
import com.evdevel.ui.contexthelp.ContextHelpFactory;
import com.evdevel.ui.contexthelp.ContextHelpSet;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.ExtendedFilterPane;
import com.evdevel.util.FtpProfile;
import com.evdevel.util.HelpDialog;
import com.evdevel.util.Message;
import com.evdevel.util.StringComparator;
import com.evdevel.util.SystemInfo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

public class ManageClientFTPs extends JPanel implements ContextHelpProvider
{

	private HelpDialog mHelpBroker;

	private JButton mAdd = new JButton(Message.Arg(AbstractApplication
			.getResourceBundle(), "button.add"));
	private JButton mRemove = new JButton(Message.Arg(AbstractApplication
			.getResourceBundle(), "button.remove"));
	private AbstractProject mProject;

	/**
	 * One ProfileEntry per stored profile, rebuilt by ReadData; the selected flag on each entry is
	 * what SaveData turns into new links.
	 */
	private Vector mModifiedAddressBookProfiles = new Vector();
	/**
	 * FtpProfile objects linked while mProject is null, kept in memory instead of project storage
	 * and read back through GetUnsavedClientFTPIDs.
	 */
	private ArrayList mUnsavedClientFTPs = new ArrayList();
	private JDialog mParent;
	/**
	 * Its list data is mClientFTPs, so the indices DoRemove reads from it index that vector
	 * directly.
	 */
	private JList mUIList = new JList();
	private JTable mAddressBookTable;
	private ClientFTPsTableModel mModel;
	private ColumnComparator mComparator;

	/**
	 * Linked entries, holding the same objects as mModifiedAddressBookProfiles, so SaveData's
	 * contains test matches by identity because ProfileEntry does not override equals.
	 */
	private Vector mClientFTPs = new Vector();
	private static final ResourceBundle mStrBundle = AbstractApplication
			.getResourceBundle();

	/**
	 * The profile set as last read from the store, passed to saveFtpProfiles together with the
	 * current profiles.
	 */
	private HashSet mInitialAddressBookProfiles;
	private ContextHelpSet mContextHelp;
	private ExtendedFilterPane mFilterPane;
	/**
	 * Rows the import table currently shows; Filter rebuilds it from mAllAddressBookItems.
	 */
	private Vector mFilteredAddressBookItems = new Vector();
	/**
	 * Unfiltered rows of the import dialog, the source every Filter call starts from.
	 */
	private Vector mAllAddressBookItems = new Vector();

	public ManageClientFTPs(AbstractProject theProject, JDialog theDialog,
			HelpDialog helpBroker)
	{
		super(new BorderLayout(3, 3));
		this.mHelpBroker = helpBroker;
		setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

		mProject = theProject;
		mParent = theDialog;

		// ReadData must fill mClientFTPs before it is sorted and handed to the list.
		ReadData();

		// Sorted only here; later reloads keep the order of the link ids.
		Collections.sort(mClientFTPs, new StringComparator());
		mUIList.setListData(mClientFTPs);

		mAdd.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent evt)
			{
				// The button height places the popup just below the button.
				int height = ((JButton) evt.getSource()).getHeight();
				JPopupMenu popUp = new JPopupMenu();
				JMenuItem newItem = new JMenuItem(Message.Arg(mStrBundle,
						"manager.button.new"));
				JMenuItem importItem = new JMenuItem(Message.Arg(mStrBundle,
						"client.ftps.import.from.profiles"));

				popUp.add(newItem);
				popUp.add(importItem);

				newItem.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent evt)
					{

						FtpProfile ftp = new FtpProfile(mStrBundle);

						new FtpProfileDialog(mHelpBroker, ftp, null)
								.ShowDialog(mParent, Message.Arg(mStrBundle,
										"ftp.add.title"));

						// Only a profile with non-empty name, server and user is kept; otherwise
						// the dialog result is dropped, but the save and reload below still run.
						if ((ftp.getName().length() > 0)
								&& (ftp.getServer().length() > 0)
								&& (ftp.getUser().length() > 0))
						{
							// Names are compared case-insensitively against every stored profile;
							// returning here skips the save.
							if(IsFtpProfileInList(ftp))
							{
								JOptionPane.showMessageDialog(mParent, 
										Message.Arg(mStrBundle, "client.ftps.new.exists"),
										Message.Arg(mStrBundle, "warning"),
										JOptionPane.ERROR_MESSAGE);
								return;
							}													
							
							ProfileEntry pe = new ProfileEntry(ftp);
							// Marked selected so SaveData, not finding it in mClientFTPs, links it
							// as well as storing it.
							pe.setSelected(true);
							mModifiedAddressBookProfiles.add(pe);
						}
						// Order matters: save, then reload to rebuild wrappers and links, then
						// give the list the refilled vector.
						SaveData();
						ReadData();
						mUIList.setListData(mClientFTPs);
					}
				});

				importItem.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent evt)
					{

						final EscapeDialog dlg = new EscapeDialog(mParent,
								Message.Arg(mStrBundle,
										"client.ftps.import.from.profiles"),
										true);
						JPanel dlgPanel = (JPanel) dlg.getContentPane();
						dlgPanel.setLayout(new BorderLayout(3, 3));
						dlgPanel.setBorder(BorderFactory
								.createEmptyBorder(5, 5, 5, 5));

						// Only unselected entries are offered, which after ReadData means profiles
						// not yet linked.
						mFilteredAddressBookItems.clear();
						for (int i = 0; i < mModifiedAddressBookProfiles.size(); i++)
						{
							if (!((ProfileEntry) mModifiedAddressBookProfiles
									.get(i)).getSelected().booleanValue())
							{
								mFilteredAddressBookItems
										.add(mModifiedAddressBookProfiles.get(i));
							}
						}

						Collections.sort(mFilteredAddressBookItems,
								new StringComparator());

						mModel = new ClientFTPsTableModel(
								mFilteredAddressBookItems);

						// These are the same ProfileEntry objects as in
						// mModifiedAddressBookProfiles, so a check made in the table changes what
						// SaveData will link.
						mAllAddressBookItems.clear();
						mAllAddressBookItems
								.addAll(mFilteredAddressBookItems);

						mAddressBookTable = new JTable(mModel);

						AbstractUserInterface.configureTable(mAddressBookTable);

						dlgPanel.add(new CustomScrollPane(mAddressBookTable),
								BorderLayout.CENTER);

						JTableHeader header = mAddressBookTable
								.getTableHeader();
						// Column 0 is the narrow check box column.
						header.getColumnModel().getColumn(0).setMaxWidth(20);
						header.getColumnModel().getColumn(0).setMinWidth(20);
						mAddressBookTable.setIntercellSpacing(new Dimension(0,
								1));

						// The model does not override isCellEditable, so AbstractTableModel
						// reports every cell read-only and toggling is done here. A toggle needs a
						// left-button press and release on the same row of column 0; pressing on
						// row 2 and releasing on row 3 toggles nothing.
						mAddressBookTable
								.addMouseListener(new MouseAdapter()
								{
									int pressedRow = -1;

									public void mousePressed(MouseEvent e)
									{
										if (e.getButton() != MouseEvent.BUTTON1)
										{
											pressedRow = -1;
											return;
										}
										int row = mAddressBookTable
												.rowAtPoint(e.getPoint());
										int column = mAddressBookTable
												.columnAtPoint(e.getPoint());
										if (column != 0 || row < 0)
										{
											pressedRow = -1;
											return;
										}
										pressedRow = row;
									}

									public void mouseReleased(MouseEvent e)
									{
										if (e.getButton() != MouseEvent.BUTTON1)
										{
											pressedRow = -1;
											return;
										}
										int row = mAddressBookTable
												.rowAtPoint(e.getPoint());
										int column = mAddressBookTable
												.columnAtPoint(e.getPoint());
										if (column != 0 || row < 0)
										{
											pressedRow = -1;
											return;
										}
										if (row == pressedRow)
										{
											// The row indexes the model's current vector, the
											// filtered one, since the table has no row sorter.
											ProfileEntry pe = (ProfileEntry) mModel.GetData().get(row);
											pe.setSelected(!pe.getSelected().booleanValue());
											mAddressBookTable.repaint();
										}
										pressedRow = -1;
									}
								});

						// The header renderer reads this field directly, so it must be set before
						// the table paints.
						mComparator = new ColumnComparator();

						header.setDefaultRenderer(new ClientFTPsHeaderRenderer(
								mComparator));
						header.addMouseListener(new HeaderClickListener(
								mComparator));

						JPanel buttons = new JPanel(new FlowLayout(
								FlowLayout.CENTER, 0, 0));
						JButton ok = new JButton(AbstractUserInterface.OK_TEXT);
						JButton cancel = new JButton(
								AbstractUserInterface.CANCEL_TEXT);

						buttons.add(ok);
						buttons.add(cancel);

						// An array so the listener can set it; it stays false when the dialog is
						// closed any way other than OK.
						final boolean[] accepted = { false };

						ok.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent e)
							{
								accepted[0] = true;
								dlg.setVisible(false);
								SaveData();
								ReadData();
								mUIList.setListData(mClientFTPs);
							}
						});

						cancel.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent e)
							{
								dlg.setVisible(false);

								// Clears every check so that unaccepted choices are not linked by
								// a later SaveData.
								for (int i = 0; i < mAllAddressBookItems
										.size(); i++)
								{
									((ProfileEntry) mAllAddressBookItems.get(i))
											.setSelected(false);
								}
							}
						});

						dlgPanel.add(buttons, BorderLayout.SOUTH);

						String[] criteria = {
								Message.Arg(mStrBundle, "name"),
								Message.Arg(mStrBundle, "ftpbook.server"),
								Message.Arg(mStrBundle, "ftpbook.user"),
								Message.Arg(mStrBundle, "ftpbook.folder") };

						// The pane calls FilterData when its filter changes; it is routed to
						// Filter.
						mFilterPane = new ExtendedFilterPane(mStrBundle)
						{
							public void FilterData()
							{
								Filter();
							}
						};

						mFilterPane
								.SetSubMenusVisible(!SystemInfo.isMac());
						// The order of these calls gives the criterion indices 0 to 3 that Filter
						// switches on: name, server, user, folder.
						mFilterPane.AddCriteria(criteria[0], null);
						mFilterPane.AddCriteria(criteria[1], null);
						mFilterPane.AddCriteria(criteria[2], null);
						mFilterPane.AddCriteria(criteria[3], null);
						mFilterPane.SetSelectedIndex(0, 0);
						dlgPanel.add(mFilterPane, BorderLayout.NORTH);

						dlg.pack();
						dlg.setLocationRelativeTo(mParent);
						// The dialog is modal, so this call blocks until OK, Cancel or closing
						// hides it.
						dlg.setVisible(true);

						// Covers closing the window without OK or Cancel; after OK, ReadData has
						// already replaced the wrappers, so no reset is needed.
						if (!accepted[0])
						{
							for (int i = 0; i < mAllAddressBookItems.size(); i++)
							{
								((ProfileEntry) mAllAddressBookItems.get(i))
										.setSelected(false);
							}
						}
						dlg.dispose();
					}
				});

				// Shows the popup at the button's lower left corner.
				popUp.show(((JButton) evt.getSource()), 0, height);
			}
		});

		mRemove.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent evt)
			{
				DoRemove();
			}
		});
		add(new JScrollPane(mUIList), BorderLayout.CENTER);

		JPanel pnlButtons = new JPanel(new GridLayout(2, 1, 3, 3));

		pnlButtons.add(mAdd);
		pnlButtons.add(mRemove);

		JPanel btnAligner = new JPanel(new BorderLayout());
		btnAligner.add(pnlButtons, BorderLayout.NORTH);
		add(btnAligner, BorderLayout.EAST);

	}

	/**
	 * Rebuilds mFilteredAddressBookItems from mAllAddressBookItems using the pane's text and
	 * selected criterion, then points the model at it.
	 */
	private void Filter()
	{
		int i;
		String filterValue = mFilterPane.GetFilterText();

		if (mAllAddressBookItems != null && mAllAddressBookItems.size() > 0)
		{
			if (filterValue == null || filterValue.length() == 0)
			{
				mFilteredAddressBookItems.clear();
				mFilteredAddressBookItems.addAll(mAllAddressBookItems);
			}
			else
			{
				mFilteredAddressBookItems.clear();
				for (i = 0; i < mAllAddressBookItems.size(); i++)
				{
					ProfileEntry pe = (ProfileEntry) mAllAddressBookItems
							.get(i);
					switch (mFilterPane.GetSelectedCriteria())
					{
					case 0:
						// Each field is lowercased before it is passed to matchesFilter.
						if (AbstractAddressBook.matchesFilter(mFilterPane, pe
								.getProfile().getName().toLowerCase()))
						{
							mFilteredAddressBookItems.add(pe);
						}
						break;
					case 1:
						if (AbstractAddressBook.matchesFilter(mFilterPane, pe
								.getProfile().getServer().toLowerCase()))
						{
							mFilteredAddressBookItems.add(pe);
						}
						break;

					case 2:
						if (AbstractAddressBook.matchesFilter(mFilterPane, pe
								.getProfile().getUser().toLowerCase()))
						{
							mFilteredAddressBookItems.add(pe);
						}
						break;

					case 3:
						if (AbstractAddressBook.matchesFilter(mFilterPane, pe
								.getProfile().getFolder().toLowerCase()))
						{
							mFilteredAddressBookItems.add(pe);
						}
						break;
					// An unknown criterion index matches nothing, so the table becomes empty.
					default:
						break;
					}
				}
			}
		}
		else
		{
			mFilteredAddressBookItems.clear();
		}

		// Because rows are rebuilt in mAllAddressBookItems order, refiltering undoes any sort made
		// by a header click.
		mModel.SetData(mFilteredAddressBookItems);
	}

	/**
	 * Writes all profiles back to storage and links every selected entry that is not yet linked,
	 * either in storage for the project or in the unsaved list.
	 */
	protected void SaveData()
	{
		try
		{
			Vector profiles = new Vector();
			ArrayList links = new ArrayList();

			for (int i = 0; i < mModifiedAddressBookProfiles.size(); i++)
			{
				ProfileEntry entry = (ProfileEntry) mModifiedAddressBookProfiles
						.get(i);

				profiles.add(entry.getProfile());

				// Already linked entries are skipped by the identity test, so only new selections
				// become links.
				if (!mClientFTPs.contains(entry) && entry.getSelected())
				{
					links.add(entry.getProfile());
				}
			}

			AbstractApplication.GetApplicationStorage().saveFtpProfiles(
					mInitialAddressBookProfiles, profiles);

			if(mProject != null)
			{
				AbstractApplication.GetApplicationStorage().saveClientFtps(links,
						mProject.getProjectId());
			}
			else
			{
				// Without a project the new links are kept in memory.
				SetUnsavedClientFTPIDs(links);
			}			
		}
		catch (Exception e)
		{
			AbstractApplication.logError(Level.SEVERE, Message.Arg(mStrBundle,
					"ftp.error.saving"), e);
		}
	}

	private void ReadData()
	{
		// called more than once; all data is rebuilt every time
		mInitialAddressBookProfiles = AbstractApplication
				.GetApplicationStorage().getFtpProfileStore().getFtpProfiles();
		Iterator iter = mInitialAddressBookProfiles.iterator();
		// All wrappers are replaced, so any vector still holding old entries, such as the import
		// dialog's, no longer matches mClientFTPs.
		mModifiedAddressBookProfiles.removeAllElements();

		while (iter.hasNext())
		{
			FtpProfile ftp = (FtpProfile) iter.next();
			mModifiedAddressBookProfiles.add(new ProfileEntry(ftp));
		}

		ArrayList links;
		if (mProject != null)
		{
			links = AbstractApplication.GetApplicationStorage()
			.getClientFtpIds(mProject.getProjectId());
		}
		else
		{
			links = GetUnsavedClientFTPIDs();
		}

		mClientFTPs.removeAllElements();

		if (links != null && links.size() > 0 &&
			mModifiedAddressBookProfiles != null && mModifiedAddressBookProfiles.size() > 0)
		{
			for (int i = 0; i < links.size(); i++)
			{
				for (int j = 0; j < mModifiedAddressBookProfiles.size(); j++)
				{
					// A link id with no stored profile is skipped, and an id listed twice adds the
					// same entry twice.
					if (((ProfileEntry) mModifiedAddressBookProfiles.get(j))
							.getProfile().getId() == ((Integer) links.get(i))
							.intValue())
					{
						mClientFTPs.add(mModifiedAddressBookProfiles.get(j));
						((ProfileEntry) mModifiedAddressBookProfiles.get(j))
								.setSelected(true);
					}
				}
			}
		}
	}

	/**
	 * Asks for confirmation, then unlinks the profiles selected in the list and reloads.
	 */
	private void DoRemove()
	{
		int[] selected = mUIList.getSelectedIndices();

		if (selected == null || selected.length == 0)
		{
			return;
		}

		int option = JOptionPane.showConfirmDialog(mParent, Message.Arg(
				AbstractApplication.getResourceBundle(),
				"client.ftp.del.confirm"), Message.Arg(AbstractApplication
				.getResourceBundle(), "warning"), JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE);

		// Zero is the Yes answer; No or closing the dialog cancels.
		if (option != 0)
		{
			return;
		}

		ArrayList links = new ArrayList();
		// Each index maps into mClientFTPs because that vector is the list data.
		for (int i : selected)
		{
			links.add(((ProfileEntry) mClientFTPs.get(i)).getProfile());
		}

		if(mProject != null)
		{
			AbstractApplication.GetApplicationStorage().deleteClientFtps(links,
				mProject.getProjectId());
		}
		else
		{
			DeleteUnsavedFTPs(links);
		}

		ReadData();
		mUIList.setListData(mClientFTPs);
	}

	/**
	 * Appends each given profile that the unsaved list does not already contain by its equals
	 * test; a null or empty list changes nothing.
	 */
	private void SetUnsavedClientFTPIDs(ArrayList ids)
	{	
		if(ids != null && ids.size() > 0)
		{
			for(int i = 0; i < ids.size(); i++)
			{
				if(!mUnsavedClientFTPs.contains(ids.get(i)))
				{
					mUnsavedClientFTPs.add(ids.get(i));
				}
			}			
		}
	}
	
	/** The profile selected in the list, or null. */
	public FtpProfile getSelectedProfile()
	{
		Object entry = mUIList.getSelectedValue();
		return entry == null ? null : ((ProfileEntry) entry).getProfile();
	}

	/**
	 * Returns the live list, so callers see and can change the panel's own unsaved links.
	 */
	public ArrayList GetUnsavedClientFTPs()
	{
		return mUnsavedClientFTPs;
	}
	
	/**
	 * Turns the unsaved profiles into their ids so ReadData can match them the same way as stored
	 * link ids.
	 */
	private ArrayList GetUnsavedClientFTPIDs()
	{
		ArrayList ids = new ArrayList();
		
		if(mUnsavedClientFTPs != null && mUnsavedClientFTPs.size() > 0)
		{
			for(int i = 0; i < mUnsavedClientFTPs.size(); i++)
			{
				ids.add(((FtpProfile)mUnsavedClientFTPs.get(i)).getId());
			}			
		}
		
		return ids;
	}
	
	/**
	 * For each deleted profile, removes only the last unsaved entry with the same id; unsaved ids
	 * 4, 7, 4 with 4 deleted leave 4, 7.
	 */
	private void DeleteUnsavedFTPs(ArrayList deletedFTPs)
	{
		if(mUnsavedClientFTPs != null && mUnsavedClientFTPs.size() > 0 &&
			deletedFTPs != null && deletedFTPs.size() > 0)
		{
			int foundIndex;
			
			for(int i = 0; i < deletedFTPs.size(); i++)
			{
				foundIndex = -1;
				
				for(int y = 0; y < mUnsavedClientFTPs.size(); y++)
				{
					if(((FtpProfile)mUnsavedClientFTPs.get(y)).getId() ==
						((FtpProfile)deletedFTPs.get(i)).getId())
					{
						foundIndex = y;
					}
				}
				
				if(foundIndex != -1)
				{
					mUnsavedClientFTPs.remove(foundIndex);
				}
			}			
		}
	}
	
	/**
	 * Sorts the import table when a header cell is clicked with the left button.
	 */
	private class HeaderClickListener extends MouseAdapter
	{
		private ColumnComparator comparator;

		public HeaderClickListener(ColumnComparator comparator)
		{
			this.comparator = comparator;
		}

		public void mouseClicked(MouseEvent e)
		{
			if (e.getButton() != MouseEvent.BUTTON1)
				return;
			JTableHeader header = (JTableHeader) e.getSource();
			int column = header.columnAtPoint(e.getPoint());

			// A newly clicked column starts with the ascending flag false; clicking the same
			// column again flips it.
			if (comparator.getColumn() != column)
			{
				comparator.setColumn(column);
				comparator.setAscending(false);
			}
			else
			{
				comparator.setAscending(!comparator.isAscending());
			}

			// Sorts the model's vector in place, which is the filtered vector;
			// mAllAddressBookItems keeps its order.
			Collections.sort(mModel.GetData(), comparator);
			mModel.fireTableDataChanged();
			mAddressBookTable.repaint();
			header.repaint();
		}
	}

	/**
	 * Header renderer that copies the table header's look and marks the sorted column with an
	 * icon.
	 */
	private class ClientFTPsHeaderRenderer extends DefaultTableCellRenderer
	{
		private final Border kHeaderBorder = UIManager
				.getBorder("TableHeader.cellBorder");

		public ClientFTPsHeaderRenderer(ColumnComparator comparator)
		{
			setHorizontalAlignment(CENTER);
			setHorizontalTextPosition(LEFT);
		}

		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column)
		{
			JTableHeader header = table.getTableHeader();
			if (header != null)
			{
				setForeground(header.getForeground());
				setBackground(header.getBackground());
				setFont(header.getFont());
			}

			// The icon shows the sort column, and which of the two icons shows the flag's value.
			if (mComparator.getColumn() == column)
			{
				setIcon(mComparator.isAscending() ? AbstractUserInterface
						.getCloseIcon() : AbstractUserInterface.getDeleteIcon());
			}
			else
				setIcon(null);
			setText((value == null) ? " " : value.toString());
			setBorder(kHeaderBorder);
			return this;
		}
	}

	/**
	 * Pairs a profile with the check state shown in column 0 and used by SaveData to decide links.
	 */
	private class ProfileEntry
	{
		/**
		 * A Boolean so column 0 renders as a check box and the comparator can use compareTo.
		 */
		private Boolean selected = Boolean.FALSE;
		private FtpProfile profile = null;

		public ProfileEntry(FtpProfile pro)
		{
			profile = pro;
		}

		public FtpProfile getProfile()
		{
			return profile;
		}

		public Boolean getSelected()
		{
			return selected;
		}

		public void setSelected(boolean sel)
		{
			selected = sel;
		}

		public String toString()
		{
			return profile.toString();
		}
	}

	/**
	 * True when any stored profile has the same name, ignoring case; server and user are not
	 * compared.
	 */
	boolean IsFtpProfileInList(FtpProfile ftp)
	{
		for (int i = 0; i < mModifiedAddressBookProfiles.size(); i++) 
		{
			if(ftp.getName().equalsIgnoreCase(((ProfileEntry) mModifiedAddressBookProfiles
					.get(i)).getProfile().getName()))
			{
				return true;
			}
		}
	
		return false;
	}
	
	private class ColumnComparator extends ColumnDescriptor
	{
		public ColumnComparator()
		{
			// Sorting starts on column 1, the name.
			setColumn(1);
			setAscending(false);
		}

		@Override
		protected int compare(Object o1, Object o2, int column,
				boolean ascending)
		{
			int result = 0;
			ProfileEntry f1 = (ProfileEntry) o1;
			ProfileEntry f2 = (ProfileEntry) o2;

			// Compare the items using the column we are sorting by
			switch (column)
			{
			case 0:
				// Boolean compareTo orders false before true.
				result = f1.getSelected().compareTo(f2.getSelected());
				break;
			case 1:
				result = f1.getProfile().getName().compareToIgnoreCase(
						f2.getProfile().getName());
				break;
			case 2:
				result = f1.getProfile().getServer().compareToIgnoreCase(
						f2.getProfile().getServer());
				break;
			case 3:					
				// Ports are compared by difference, so only the sign of the result matters.
				result = f1.getProfile().getPort() - f2.getProfile().getPort();						
				break;
			case 4:
				result = f1.getProfile().getUser().compareToIgnoreCase(
						f2.getProfile().getUser());
				break;
			case 5:
				result = f1.getProfile().getFolder().compareToIgnoreCase(
						f2.getProfile().getFolder());
				break;
			case 6:
				result = f1.getProfile().getProtocolRank()
						- f2.getProfile().getProtocolRank();
				break;
			default:
				break;
			}

			// The result is negated when the flag is set; names a and b give a negative value
			// normally and a positive one with the flag true.
			if (ascending)
			{
				return -result;
			}
			return result;
		}
	}
	
	/**
	 * Holds a reference to the vector it is given, not a copy, so sorting or refilling that vector
	 * changes the rows.
	 */
	private class ClientFTPsTableModel extends AbstractTableModel
	{
		private Vector mData;

		public ClientFTPsTableModel(Vector data)
		{
			super();
			mData = data;
		}

		@Override
		public int getColumnCount()
		{
			// Seven columns, matching cases 0 to 6 in getValueAt, getColumnName, getColumnClass
			// and the comparator.
			return 7;
		}

		@Override
		public int getRowCount()
		{
			if (mData == null)
			{
				return 0;
			}
			return mData.size();
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex)
		{

			if (mData == null || mData.size() == 0)
			{
				return null;
			}

			// Column 6 maps protocol type 0 to 3 to a label, with type 0 also showing the host.
			switch (columnIndex)
			{
				case 0:
					return ((ProfileEntry) mData.get(rowIndex)).getSelected();
				case 1:
					return ((ProfileEntry) mData.get(rowIndex)).getProfile()
							.getName();
				case 2:
					return ((ProfileEntry) mData.get(rowIndex)).getProfile()
							.getServer();
				case 3:
					return ((ProfileEntry) mData.get(rowIndex)).getProfile()
							.getPort();
				case 4:
					return ((ProfileEntry) mData.get(rowIndex)).getProfile()
							.getUser();
				case 5:
					return ((ProfileEntry) mData.get(rowIndex)).getProfile()
							.getFolder();
				case 6:
					switch(((ProfileEntry) mData.get(rowIndex)).getProfile()
							.getProtocolType())
					{
						case 0:
							return "FTP - " + ((ProfileEntry) mData.get(rowIndex))
							.getProfile().getHost();
						case 1:
							return "SFTP";
						case 2:
							return "FTPES";	
						case 3:
							return "FTPS";								
					}
					// Any other protocol type falls back to this resource string.
					return Message.Arg(mStrBundle, "report.ftp.dest");
				default:
					return null;
			}
		}

		public void SetData(Vector rows)
		{
			mData = rows;
			fireTableDataChanged();
		}

		public Vector GetData()
		{
			return mData;
		}

		@Override
		public String getColumnName(int col)
		{
			switch (col)
			{
				case 0:
					return " ";
				case 1:
					return Message.Arg(mStrBundle, "name");
				case 2:
					return Message.Arg(mStrBundle, "ftpbook.server");
				case 3:
					return Message.Arg(mStrBundle, "ftpbook.port");
				case 4:
					return Message.Arg(mStrBundle, "ftpbook.user");
				case 5:
					return Message.Arg(mStrBundle, "ftpbook.folder");
				case 6:
					return Message.Arg(mStrBundle, "ftp.server.type");
				default:
					return " ";
			}
		}

		/**
		 * Boolean makes JTable use its check box renderer for column 0, and Integer gives the port
		 * column number rendering.
		 */
		public Class getColumnClass(int col)
		{
			if (col < 0 || col > 6)
			{
				return Object.class;
			}
			else
				switch (col)
				{
					case 0:
						return Boolean.class;
					case 3:
						return Integer.class;
					default:
						return String.class;
				}
		}

	}
	


	/**
	 * The help set is created on first request and reused afterwards.
	 */
	public ContextHelpSet GetContextHelp()
	{

		if (mContextHelp == null)
		{

			mContextHelp = new ContextHelpSet();
			mContextHelp.addHelp(ContextHelpFactory.createHelp("clientftps",
					null));

		}

		return mContextHelp;
	}
}
