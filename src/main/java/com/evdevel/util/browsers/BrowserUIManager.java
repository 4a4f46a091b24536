/*
 * Builds a window listing the configured browsers, with buttons to add, edit, rename, remove and
 * pick the default one. The list always starts with a null entry that stands for the system
 * default browser, followed by the browsers from the shared BrowserLauncher instance. Every change
 * goes straight to that launcher, and the list is then rebuilt from it with SetListData and the
 * buttons re-checked with EnableButtons. Adding and editing happen in the modal EditDialog inner
 * class, and the Render class draws each entry and marks the current default.
 */
package com.evdevel.util.browsers;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A dialog to manage the configured browsers
 */
public class BrowserUIManager extends JDialog {
	/**
	 * Button fields are created in BuildDialog, and EnableButtons switches them on or off to match
	 * the list selection.
	 */
	private JButton mClose, mAdd, mEdit, mRemove, mRename, mSetDefault;
	private JList mList;

	/**
	 * Uses the two-argument JDialog constructor, so this window is not modal and the caller keeps
	 * running after Show.
	 */
	public BrowserUIManager() {
		super(AbstractUserInterface.GetFrame(), Message.Arg(AbstractApplication.getResources(), "browser.manager"));
		BuildDialog();
	}

	private void BuildDialog() {
		JPanel panel = (JPanel) getContentPane();
		panel.setLayout(new BorderLayout(3, 3));
		panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		mClose = new JButton(
				Message.Arg(AbstractApplication.getResources(), "button.close"));
		mAdd = new JButton(
				Message.Arg(AbstractApplication.getResources(), "button.add"));
		mEdit = new JButton(
				Message.Arg(AbstractApplication.getResources(), "button.edit"));
		mRemove = new JButton(Message.Arg(AbstractApplication.getResources(),
				"button.remove"));
		mRename = new JButton(Message.Arg(AbstractApplication.getResources(),
				"button.rename"));
		mSetDefault = new JButton(Message.Arg(
				AbstractApplication.getResources(), "set.default"));
		mList = new JList();

		// Render turns the null first entry into the system default label and adds a default
		// marker to the current default browser.
		mList.setCellRenderer(new Render());

		mList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				EnableButtons();
			}
		});

		mClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		mRemove.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Row 0 holds null, so the null check in the loop below skips it if it is ever
				// among the selected values.
				Object[] rem = mList.getSelectedValues();
				if (rem == null || rem.length == 0)
					return;
				
				int res = JOptionPane
						.showConfirmDialog(
								BrowserUIManager.this,
								Message
										.Arg(
												AbstractApplication.getResources(),
												"browser.rem.conf"), Message
										.Arg(AbstractApplication
												.getResources(), "warning"),
								JOptionPane.YES_NO_OPTION,
								JOptionPane.WARNING_MESSAGE);
				// showConfirmDialog returns 0 (YES_OPTION) only for Yes, so No and closing the
				// prompt both cancel the removal.
				if (res != 0)
					return;

				// Each selected browser is removed from the launcher, and the list is rebuilt only
				// after the loop.
				for ( int i = rem.length - 1; i >= 0; --i ) {
                    if ( rem[i] != null )
                        BrowserLauncher.getInstance().removeBrowser(
                            (Browser) rem[i] );
                }
				SetListData();
				EnableButtons();
			}
		});
		mRename.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Browser b = (Browser) mList.getSelectedValue();
				if (b == null)
					return;

				String name = JOptionPane.showInputDialog(
						BrowserUIManager.this, Message.Arg(AbstractApplication
								.getResources(), "browser.ren.msg", b.getName()));
				// A null name means the input prompt was cancelled. An empty string is a real
				// answer and is rejected below.
				if (name == null)
					return;

				if (name.length() == 0) {
					JOptionPane.showMessageDialog(
							AbstractUserInterface.GetFrame(), Message.Arg(
									AbstractApplication.getResources(),
									"name.not.empty"), Message.Arg(
									AbstractApplication.getResources(),
									"error"), JOptionPane.ERROR_MESSAGE);
					return;
				}
				{
					// The name is compared to every browser, ignoring case, and this includes the
					// one being renamed. Renaming "Firefox" to "firefox" is therefore rejected as
					// a duplicate. The typed name is not trimmed here, unlike in the add path.
					Vector v = BrowserLauncher.getInstance().getBrowsers();
					boolean found = false;
					for (Iterator iter = v.iterator(); iter.hasNext();) {
						Browser element = (Browser) iter.next();
						if (element.getName().equalsIgnoreCase(name)) {
							found = true;
							break;
						}
					}
					if (found) {
						JOptionPane.showMessageDialog(BrowserUIManager.this,
								Message.Arg(AbstractApplication.getResources(),
										"browser.ren.duplicate"), Message.Arg(
										AbstractApplication.getResources(),
										"error"), JOptionPane.ERROR_MESSAGE);
						return;
					}
				}

				int res = JOptionPane
						.showConfirmDialog(
								BrowserUIManager.this,
								Message
										.Arg(
												AbstractApplication.getResources(),
												"browser.ren.conf",
												b.getName(), name), Message
										.Arg(AbstractApplication
												.getResources(), "warning"),
								JOptionPane.YES_NO_OPTION,
								JOptionPane.WARNING_MESSAGE);
				if (res != 0)
					return;

				// The rename changes the Browser object in place, and SetListData then redraws the
				// list with the new name.
				b.setName(name);
				SetListData();
				EnableButtons();

			}
		});
		mSetDefault.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (mList.getSelectedIndex() == -1)
					return;
				// Row 0 is null, so choosing it passes null as the default browser. In that case
				// Render shows the default marker on the system entry.
				BrowserLauncher.getInstance().setDefaultBrowser(
						(Browser) mList.getSelectedValue());
				// SetListData replaces the list model, which clears the selection, so the index is
				// saved and set again afterwards.
				int idx = mList.getSelectedIndex();
				SetListData();
				mList.setSelectedIndex(idx);
			}

		});
		mEdit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Browser b = (Browser) mList.getSelectedValue();
				if (b == null)
					return;
				// EditDialog is modal, so Show blocks until the user presses OK or Cancel.
				new EditDialog(b).Show();
			}
		});
		mAdd.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// On OK, EditDialog calls SetListData, which clears the selection, so the buttons
				// are re-checked once the dialog closes.
				new EditDialog(null).Show();
				EnableButtons();
			}
		});

		JPanel listPanel = new JPanel(new BorderLayout(3, 3));
		listPanel.add(new JScrollPane(mList), BorderLayout.CENTER);
		// Five rows, one for each action button, kept at the top of the east side by placing them
		// NORTH in sidePanel.
		JPanel bot = new JPanel(new GridLayout(5, 1, 3, 3));
		JPanel sidePanel = new JPanel(new BorderLayout());
		sidePanel.add(bot, BorderLayout.NORTH);
		bot.add(mAdd);
		bot.add(mEdit);
		bot.add(mRename);
		bot.add(mRemove);
		bot.add(mSetDefault);
		listPanel.add(sidePanel, BorderLayout.EAST);

		bot = new JPanel(new FlowLayout());
		bot.add(mClose);

		panel.add(listPanel, BorderLayout.CENTER);
		panel.add(bot, BorderLayout.SOUTH);

		SetListData();
		EnableButtons();
	}

	/**
	 * The null placed first becomes row 0, the system default entry. Both EnableButtons and Render
	 * depend on this position.
	 */
	private void SetListData() {
		Vector v = new Vector();
		v.add(null);
		v.addAll(BrowserLauncher.getInstance().getBrowsers());
		mList.setListData(v);
	}

	public void Show() {
		this.setSize(400, 400);
		setLocationRelativeTo(AbstractUserInterface.GetFrame());
		setVisible(true);

	}

	/**
	 * getSelectedIndex returns the lowest selected index, so if row 0 is in the selection, Edit,
	 * Rename and Remove are all disabled. For example, with rows 1 and 2 selected, sel.length is
	 * 2: Remove is on, while Edit, Rename and Set Default are off. With nothing selected,
	 * sel.length is 0 and every action except Add is off.
	 */
	public void EnableButtons() {
		int[] sel = mList.getSelectedIndices();
		if(mList.getSelectedIndex() == 0) {
			mEdit.setEnabled(false);
			mRename.setEnabled(false);
			mRemove.setEnabled(false);
		} else {
			mEdit.setEnabled(sel.length == 1);
			mRemove.setEnabled(sel.length > 0);
			mRename.setEnabled(sel.length == 1);
		}
		mSetDefault.setEnabled(sel.length == 1);
	}

	/**
	 * When mBrowser is null on entry, the dialog adds a new browser. Otherwise it edits the path
	 * of an existing one. The name is fixed once a browser exists.
	 */
	class EditDialog extends EscapeDialog {

		private JButton mOK, mCancel;
		private JTextField mName, mPath;
		private JButton mBrowse;
		private Browser mBrowser;

		/**
		 * if brow is null then we add a new browser else we just edit the path
		 * 
		 * @param brow
		 */
		public EditDialog(Browser brow) {
			// The final true makes the dialog modal, which is why the Edit and Add handlers
			// continue only after it closes.
			super(BrowserUIManager.this, Message.Arg(AbstractApplication
					.getResources(),
					brow == null ? "browser.add" : "browser.edit"), true);
			mBrowser = brow;
			BuildEditDialog();
		}

		public void Show() {
			this.setSize(450, 180);
			setLocationRelativeTo(BrowserUIManager.this);
			setVisible(true);
		}

		private void BuildEditDialog() {
			Container contentPane = getContentPane();
			((JPanel) contentPane).setBorder(BorderFactory.createEmptyBorder(5,
					5, 5, 5));
			contentPane.setLayout(new BorderLayout(3, 3));
			JPanel buttonsPanel;

			mOK = new JButton(AbstractUserInterface.OK_TEXT);
			mCancel = new JButton(AbstractUserInterface.CANCEL_TEXT);
			mPath = new JTextField();
			// The path can only be set through the Browse button, never typed in.
			mPath.setEditable(false);
			mName = new JTextField();
			mBrowse = new JButton(Message.Arg(AbstractApplication
					.getResources(), "pref.tab.reportdirbrowse"));
			mBrowse.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					
					// The chooser opens in the user's home directory when no path has been picked
					// yet, and otherwise at the current path.
					JFileChooser fc = new JFileChooser(mPath.getText().length() == 0 ? System.getProperty("user.home") : mPath.getText());
					int res = fc.showOpenDialog(EditDialog.this);
					if (res != JFileChooser.APPROVE_OPTION)
						return;
					File sel = fc.getSelectedFile();
					mPath.setText(sel.getAbsolutePath());
				}
			});

			if (mBrowser != null) {
				mName.setEditable(false);
				mName.setText(mBrowser.getName());
				mPath.setText(mBrowser.getPath());
			}

			mOK.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {

					// In edit mode only the path is stored. The list is not rebuilt, because the
					// name it shows does not change.
					if (mBrowser != null)
						mBrowser.setPath(mPath.getText());
					else {
						// Here the name is trimmed, so input made only of spaces counts as empty
						// and is rejected.
						String nam = mName.getText().trim();
						if (nam.length() == 0) {
							JOptionPane.showMessageDialog(
									BrowserUIManager.this, Message.Arg(
											AbstractApplication.getResources(),
											"name.not.empty"), Message.Arg(
											AbstractApplication.getResources(),
											"error"), JOptionPane.ERROR_MESSAGE);
							return;
						}
						Vector v = BrowserLauncher.getInstance().getBrowsers();
						boolean found = false;
						for (Iterator iter = v.iterator(); iter.hasNext();) {
							Browser element = (Browser) iter.next();
							if (element.getName().equalsIgnoreCase(nam)) {
								found = true;
								break;
							}
						}
						if (found) {
							JOptionPane.showMessageDialog(
									BrowserUIManager.this, Message.Arg(
											AbstractApplication.getResources(),
											"browser.ren.duplicate"), Message
											.Arg(AbstractApplication
													.getResources(), "error"),
									JOptionPane.ERROR_MESSAGE);
							return;
						}

						// The new Browser is assigned to mBrowser, so a later OK on this same
						// dialog instance would run the edit branch.
						mBrowser = new Browser(nam, mPath.getText());
						// The new browser is added without making it the default.
						BrowserLauncher.getInstance().addBrowser(mBrowser,
								false);
						SetListData();
					}
					setVisible(false);
				}
			});
			mCancel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setVisible(false);
				}
			});

			// A two-row grid: the name field spans two columns, while the path field shares its
			// row with the Browse button. weightx 1 lets the text fields stretch.
			JPanel panel = new JPanel(new GridBagLayout());
			GridBagConstraints gc = new GridBagConstraints();
			gc.gridx = 0;
			gc.gridy = 0;

			gc.fill = GridBagConstraints.NONE;
			gc.anchor = GridBagConstraints.EAST;
			gc.insets = new Insets(3, 0, 0, 3);
			panel.add(new JLabel(Message.Arg(AbstractApplication.getResources(),
					"browser.manager.name")
					+ ":"), gc);
			gc.weightx = 1;
			gc.gridx++;
			gc.gridwidth = 2;
			gc.fill = GridBagConstraints.HORIZONTAL;
			gc.anchor = GridBagConstraints.WEST;
			panel.add(mName, gc);

			gc.gridwidth = 1;
			gc.weightx = 0;
			gc.fill = GridBagConstraints.NONE;
			gc.anchor = GridBagConstraints.EAST;
			gc.gridy++;
			gc.gridx = 0;
			panel.add(new JLabel(Message.Arg(AbstractApplication.getResources(),
					"browser.manager.path")
					+ ":"), gc);

			gc.gridx++;
			gc.gridwidth = 1;
			gc.weightx = 1;
			gc.fill = GridBagConstraints.HORIZONTAL;
			gc.anchor = GridBagConstraints.WEST;
			panel.add(mPath, gc);
			gc.gridx++;
			gc.weightx = 0;
			gc.fill = GridBagConstraints.NONE;
			panel.add(mBrowse, gc);

			contentPane.add(panel, BorderLayout.CENTER);
			buttonsPanel = new JPanel(new FlowLayout());
			buttonsPanel.add(mOK);
			buttonsPanel.add(mCancel);
			contentPane.add(buttonsPanel, BorderLayout.SOUTH);
		}
	}

	/**
	 * Class used to render Browsers in the list from the BrowserUIManager
	 * 
	 */
	static class Render extends DefaultListCellRenderer {

		@Override
		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {

			// The superclass call first sets the selection colours and a default text, and the
			// text is then replaced below.
			Component comp = super.getListCellRendererComponent(list, value,
					index, isSelected, cellHasFocus);
			// The list holds only Browser objects and the null entry, so this cast is valid for
			// every row.
			Browser b = (Browser) value;

			// The default marker goes on the system entry only when the launcher has no default
			// browser. Otherwise it goes on the browser that is the same object as the default.
			if (b == null) {
				if (BrowserLauncher.getInstance().getDefaultBrowser() == null)
					setText(Message.Arg(AbstractApplication.getResources(),
							"browser.sys.def")
							+ " ("
							+ Message.Arg(AbstractApplication.getResources(),
									"header.normal") + ")");
				else
					setText(Message.Arg(AbstractApplication.getResources(),
							"browser.sys.def"));
			} else if (b == BrowserLauncher.getInstance().getDefaultBrowser())
				setText(b
						.getName()
						+ " ("
						+ Message.Arg(AbstractApplication.getResources(),
								"header.normal") + ")");
			else
				setText(b.getName());
			return comp;
		}
	}
}
