/*
 * Provides the keyword page of the project settings wizard, where the user adds, imports, edits
 * and removes a project's keywords. buildPanel copies the project's stored keywords into the
 * keywords vector. Every button, the text field and the edit dialog then work on that working
 * copy, and refreshKeywordList re-sorts it and hands it back to the list. Nothing reaches storage
 * until the wizard calls Finish, which writes the vector through saveKeywords and notifies the
 * project. Typed and imported keywords are lowercased and trimmed, and duplicates found by
 * contains are reported instead of added.
 */
package com.evdevel.linkmanager.ui.wizard.project;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.Keyword;
import com.evdevel.event.DatabaseChangedEvent;
import com.evdevel.linkmanager.event.DatabaseChangeInfo;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.ui.ColorChooser;
import com.evdevel.ui.contexthelp.ContextHelpSet;
import com.evdevel.ui.util.IconSet;
import com.evdevel.ui.wizard.WizardPage2;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.FileUtils;
import com.evdevel.util.Message;
import com.evdevel.util.StringComparator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Wizard page that gives fixed answers to most of its queries; the real work happens in GetPanel,
 * which builds the editor, and Finish, which saves the result.
 */
public class ProjectKeywords implements WizardPage2
{
	/**
	 * Project whose keywords are loaded and saved; when null the page starts empty and Finish
	 * stores nothing.
	 */
	private Project project = null;

	private JTextField keywordInput = null;
	private JList keywordList = null;
	private JButton addButton = null;
	private JButton editButton = null;
	private JButton removeButton = null;
	private JButton importButton = null;
	/**
	 * Working copy of the keywords, replaced on every buildPanel call; the list displays it and
	 * saveKeywords writes it.
	 */
	private Vector keywords = null;


	public ProjectKeywords(Project project)
	{
		this.project = project;
	}

	public String GetTabTitle()
	{
		return UserInterface.getMessage("query");
	}

	public Icon GetIcon()
	{
		return IconSet.KEYWORDS_ICON;
	}

	/**
	 * IsReadyToFinish always returns true, so these not-ready values carry no content: type 0 and
	 * a null title and message.
	 */
	public int GetNotReadyDialogType()
	{
		return 0;
	}

	public String GetNotReadyMessageTitle()
	{
		return null;
	}

	public Object GetNotReadyMssage()
	{
		return null;
	}

	public boolean IsReadyToFinish()
	{
		return true;
	}

	/**
	 * Saves the working copy and always reports success.
	 */
	public boolean Finish()
	{
		saveKeywords();
		return true;
	}

	public ContextHelpSet GetContextHelp()
	{
		return null;
	}

	public void SetActive(boolean bActive)
	{
	}

	/**
	 * Each call builds a new panel and reloads a new keywords vector from storage, so unsaved
	 * edits made in an earlier panel are not carried over.
	 */
	public JPanel GetPanel()
	{
		return buildPanel();
	}

	public String GetHelpID()
	{
		return null;
	}

	public void Initiate()
	{
	}

	public boolean IsActive()
	{
		return true;
	}

	public String GetDescription()
	{
		return Message.Arg(AbstractApplication.getResources(), "query");
	}


	private JPanel buildPanel()
	{
		keywords = new Vector();

		Vector prjKeywords = null;
		if (project != null)
			prjKeywords = project.getStorage().getKeywords();
		else
			prjKeywords = new Vector();

		if (prjKeywords != null)
		{
			Iterator k = prjKeywords.iterator();
			while (k.hasNext())
			{
				// Each stored keyword is copied into a new Keyword, so colour and matching changes
				// made in the edit dialog affect only the copy until Finish saves it.
				Keyword oldKeyword = (Keyword) k.next();
				Keyword newKeyword = new Keyword(oldKeyword.GetKeyword(), oldKeyword.GetColor(), oldKeyword.GetMatching());
				keywords.add(newKeyword);
			}
		}

		JPanel wizPane = new JPanel();
		wizPane.setLayout(new BorderLayout(3, 3));
		wizPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		JPanel leftPane = new JPanel(new GridBagLayout());
		GridBagConstraints constr = new GridBagConstraints();

		// buttons
		constr.gridx = 0;
		constr.gridy = 0;
		// The constraints object is reused for every component, so a setting such as weighty
		// carries over to everything added after it; gridy is incremented before each add to stack
		// the buttons in column 0.
		constr.fill = GridBagConstraints.HORIZONTAL;
		constr.insets = new Insets(0, 0, 3, 0);
		addButton = new JButton(UserInterface.getMessage("button.add"));
		addButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				addKeyword();
			}
		});
		leftPane.add(addButton, constr);

		constr.gridy++;
		editButton = new JButton(UserInterface.getMessage("edit"));
		editButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				editSelectedKeyword();
			}
		});
		leftPane.add(editButton, constr);

		importButton = new JButton(UserInterface.getMessage("button.import"));
		importButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				importKeywords();
			}
		});
		constr.gridy++;
		leftPane.add(importButton, constr);

		// separator
		constr.gridy++;
		// Strut leaves a 5-pixel gap so Remove stands apart from Add, Edit and Import.
		leftPane.add(Box.createVerticalStrut(5), constr);

		removeButton = new JButton(UserInterface.getMessage("button.remove"));
		removeButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				removeSelectedKeywords();
			}
		});
		constr.gridy++;
		leftPane.add(removeButton, constr);

		// glue down
		constr.gridy++;
		// The final glue takes all extra height (weighty 1.0), which pushes the buttons to the
		// top.
		constr.weighty = 1.0;
		constr.fill = GridBagConstraints.BOTH;
		leftPane.add(Box.createGlue(), constr);

		JPanel rightPane = new JPanel(new BorderLayout(3, 3));

		// The list is built over the same vector that refreshKeywordList later sorts and passes to
		// setListData.
		keywordList = new JList(keywords);
		keywordList.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				// A double click opens the edit dialog for the selected keyword.
				if (e.getClickCount() == 2)
				{
					editSelectedKeyword();
				}
			}
		});
		keywordList.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				// Copies the selected keyword's text into the input field; an empty selection is
				// ignored.
				Keyword kw = (Keyword)keywordList.getSelectedValue();
				if (kw == null)
					return;
				keywordInput.setText(kw.GetKeyword());
			}
		});
		keywordList.setCellRenderer(new KeywordsListRenderer());
		JScrollPane list = new JScrollPane(keywordList);
		rightPane.add(list, BorderLayout.CENTER);

		JPanel inputPane = new JPanel(new BorderLayout(3, 3));
		inputPane.add(new JLabel(UserInterface.getMessage("query") + ":"), BorderLayout.WEST);
		keywordInput = new JTextField();
		// Pressing Enter in the field adds the keyword, the same as the Add button.
		keywordInput.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				addKeyword();
			}
		});
		inputPane.add(keywordInput, BorderLayout.CENTER);

		rightPane.add(inputPane, BorderLayout.NORTH);

		JPanel middlePane = new JPanel(new BorderLayout(3, 3));
		// Buttons sit to the right of the list and the input field.
		middlePane.add(leftPane, BorderLayout.EAST);
		middlePane.add(rightPane, BorderLayout.CENTER);
		
		wizPane.add(middlePane, BorderLayout.CENTER);
		return wizPane;
	}


	private void saveKeywords()
	{
		// Without a project there is nowhere to store the keywords.
		if (project == null)
			return;
		project.getStorage().saveKeywords(keywords);
		// After storing, fires a database-changed event of kind kLinksChanged for the project's
		// current database.
		project.notifyDatabaseChanged(new DatabaseChangedEvent(project.getDatabaseConnection().getDatabase(), new DatabaseChangeInfo(DatabaseChangeInfo.kLinksChanged)));
	}

	
	private void addKeyword()
	{
		// Example: "  Foo " becomes "foo"; an empty or blank input adds nothing.
		String text = keywordInput.getText().toLowerCase().trim();
		if (text.length() == 0)
			return;

		// New keywords start black with matching 0, which the renderer shows as contains.
		Keyword kw = new Keyword(text, Color.black, (byte)0);
		// The duplicate test relies on Keyword's equals through Vector.contains.
		if (!keywords.contains(kw))
		{
			keywords.add(kw);
			refreshKeywordList();
			// In both branches the whole input text is selected, so the next typing replaces it.
			keywordInput.setSelectionStart(0);
			keywordInput.setSelectionEnd(keywordInput.getText().length());
		}
		else
		{
			// Parent is null when the page is not inside a JDialog; JOptionPane then falls back to
			// a default frame.
			JOptionPane.showMessageDialog(
					findParentDialog(),
					Message.Arg(Application.getResources(), "keyword.exists", kw.GetKeyword()));
			keywordInput.setSelectionStart(0);
			keywordInput.setSelectionEnd(keywordInput.getText().length());
		}
	}


	/**
	 * Expects Strings already trimmed and lowercased, as importKeywords prepares them. Each
	 * duplicate shows its own message, and the list is sorted and redrawn once after the loop.
	 */
	private void addKeywords(ArrayList add)
	{
		for (int i = 0; i< add.size(); i++)
		{
			String text = (String)add.get(i);
			Keyword kw = new Keyword(text, Color.black, (byte)0);
			if (!keywords.contains(kw))
				keywords.add(kw);
			else
			{
				JOptionPane.showMessageDialog(
						findParentDialog(),
						Message.Arg(Application.getResources(), "keyword.exists", kw.GetKeyword()));
			}
		}
		
		refreshKeywordList();
		keywordInput.setSelectionStart(0);
		keywordInput.setSelectionEnd(keywordInput.getText().length());
	}
	
	
	/**
	 * Opens a modal dialog on the selected keyword, or does nothing without a selection. The
	 * dialog edits the Keyword object held in the vector directly.
	 */
	private void editSelectedKeyword()
	{
		Keyword kw = (Keyword) keywordList.getSelectedValue();
		if (kw == null)
			return;

		EditKeyword editKeyword = new EditKeyword(kw);
		editKeyword.Show();
	}




	/**
	 * Reads a text file with one keyword per line. Its folder is remembered under
	 * KW_Import_LastTargetPath so the next import starts there. Cancelling, choosing no file or
	 * choosing a directory ends the import with no change.
	 */
	private void importKeywords()
	{
		String initialFolder = Application.GetStorage().getValue("KW_Import_LastTargetPath", System.getProperty("user.home"));

        JFileChooser importPicker = new JFileChooser(initialFolder);

        int returnVal = importPicker.showOpenDialog(importButton);

        if (returnVal != JFileChooser.APPROVE_OPTION)
            return;

        File file = importPicker.getSelectedFile();

        if (file == null)
        	return;

        if (file.isDirectory())
        	return;

        // The folder is stored only after a file has been chosen, so a cancelled chooser keeps the
        // previous start folder.
        initialFolder = file.getParentFile().getAbsolutePath();
        Application.GetStorage().setValue("KW_Import_LastTargetPath", initialFolder);

        String content = null;
        try
        {
			content = FileUtils.readFile(file);
		}
        catch (IOException e)
		{
        	// A read failure is logged and content stays null, so the import stops without a
        	// message to the user.
        	AbstractApplication.log(Level.INFO, "Cannot read KW_Import_LastTargetPath file " + file.getAbsolutePath(), e);
		}

        if (content == null)
        	return;

        String[] lines = content.split("\n");
        if (lines == null || lines.length <= 0)
        	return;

        ArrayList add = new ArrayList();
        for (int i = 0; i< lines.length; i++)
        {
        	String line = lines[i];
        	// trim also removes a trailing carriage return, so "Apple\r\n\r\nPear" yields "apple"
        	// and "pear", and the blank middle line is skipped.
        	line = line.trim().toLowerCase();
        	if (line.length() > 0)
        		add.add(line);
        }
        
        addKeywords(add);
	}




	/**
	 * Removes each selected value from the working copy by equals, then re-sorts and refreshes the
	 * list.
	 */
	private void removeSelectedKeywords()
	{
		Object[] delItems = keywordList.getSelectedValues();
		if (delItems == null)
			return;

		for (int i = 0; i < delItems.length; i++)
			keywords.remove(delItems[i]);
		refreshKeywordList();
	}

	/**
	 * Sorts the vector in place with StringComparator and rebuilds the list model from it; every
	 * change calls this so the list's order and display follow the vector.
	 */
	private void refreshKeywordList()
	{
		Collections.sort(keywords, StringComparator.getInstance());
		keywordList.setListData(keywords);
	}


	/**
	 * Walks up the input field's containers to the nearest JDialog and returns null if there is
	 * none; the result is the owner for messages and for the edit dialog.
	 */
	private JDialog findParentDialog()
	{
		Container parent = keywordInput.getParent();
		while (parent != null && parent instanceof JDialog == false)
		{
			parent = parent.getParent();
		}

		return ((JDialog) parent);
	}




	/**
	 * Renders each keyword as its text followed by its match mode in brackets. Unselected rows use
	 * the keyword's colour, or the list's foreground when that colour is null; selected rows keep
	 * the default selection colours.
	 */
	class KeywordsListRenderer extends DefaultListCellRenderer
	{
		public Component getListCellRendererComponent(JList lst, Object value, int index, boolean sel, boolean focus)
		{
			Component c = super.getListCellRendererComponent(lst, value, index, sel, focus);
			Keyword kw = (Keyword) value;
			
			// Matching 1 shows exact match; any other value shows contains.
			setText(kw.GetKeyword() + 
				" [" + (kw.GetMatching() == 1 ?
				UserInterface.getMessage("exact.match") :
				UserInterface.getMessage("filter.contains")) + "]");

			if (!sel)
			{
				if (kw.GetColor() != null)
					setForeground(kw.GetColor());
				else
					setForeground(keywordList.getForeground());
			}

			return c;
		}
	}

	/**
	 * Modal dialog for changing a keyword's match mode and colour; the text is shown but cannot be
	 * edited. The keyword changes only when EditOK runs.
	 */
	class EditKeyword extends EscapeDialog
	{
		private Keyword mEditedKeyword;
		private JTextField mEditKeyword;
		private JLabel mKeywordColor;
		private JRadioButton mExactMatch;
		private JRadioButton mContains;

		/**
		 * Creates the dialog for editing the given keyword.
		 * 
		 * @param keyword
		 * the keyword to edit
		 */
		public EditKeyword(Keyword keyword)
		{
			// Owner is the page's enclosing dialog, and true makes the dialog modal.
			super(findParentDialog(), UserInterface.getMessage("edit"), true);
			mEditedKeyword = keyword;
			BuildEditPanel();
		}

		/**
		 * Sets the dialog properties and shows the window
		 */
		public void Show()
		{
			setSize(250, 200);
			setLocationRelativeTo(findParentDialog());
			// For a modal dialog, setVisible blocks until OK or Cancel hides it.
			setVisible(true);
		}

		/**
		 * Builds the dialog user interface
		 */
		private void BuildEditPanel()
		{
			JPanel editPanel = (JPanel) getContentPane();
			editPanel.setLayout(new BorderLayout(3, 3));

			JPanel centerPanel = new JPanel(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();

			mEditKeyword = new JTextField(15);
			// Disabled, so the keyword text is shown for reference only.
			mEditKeyword.setEnabled(false);
			mEditKeyword.setText(mEditedKeyword.GetKeyword());

			mContains = new JRadioButton(UserInterface.getMessage("filter.contains"));
			mExactMatch = new JRadioButton(UserInterface.getMessage("exact.match"));
			ButtonGroup bg = new ButtonGroup();
			bg.add(mContains);
			bg.add(mExactMatch);

			// Label used as a colour swatch. It is fixed at 40x20 because it has no text to size
			// it, and made opaque so its background is painted.
			mKeywordColor = new JLabel()	{
				public Dimension getMinimumSize()		{
					return new Dimension(40, 20);
				}
				public Dimension getPreferredSize()		{
					return new Dimension(40, 20);
				}
			};

			mKeywordColor.setOpaque(true);
			// Both colours take the keyword's colour; EditOK reads the background back.
			mKeywordColor.setForeground(mEditedKeyword.GetColor());
			mKeywordColor.setBackground(mEditedKeyword.GetColor());

			gbc.insets = new Insets(3, 3, 3, 3);
			gbc.gridx = 0; gbc.gridy = 0;
			gbc.anchor = GridBagConstraints.EAST;
			centerPanel.add(new JLabel(UserInterface.getMessage("query") + ":"), gbc);
			gbc.gridx = 1;
			gbc.anchor = GridBagConstraints.WEST;
			centerPanel.add(mEditKeyword, gbc);

			gbc.gridx = 0; gbc.gridy++;
			gbc.anchor = GridBagConstraints.EAST;
			centerPanel.add(mContains, gbc);
			gbc.gridx = 1;
			gbc.anchor = GridBagConstraints.WEST;
			centerPanel.add(mExactMatch, gbc);

			// Matching 0 selects contains; any other value selects exact match.
			if (mEditedKeyword.GetMatching() == 0)
				mContains.setSelected(true);
			else
				mExactMatch.setSelected(true);

			JPanel colorPanel = new JPanel(new BorderLayout());
			colorPanel.add(mKeywordColor, BorderLayout.CENTER);
			colorPanel.setBorder(BorderFactory.createLineBorder(Color.black, 1));
			gbc.gridx = 0; gbc.gridy++;

			gbc.anchor = GridBagConstraints.EAST;
			centerPanel.add(colorPanel, gbc);

			JButton chooseColor = new JButton(UserInterface.getMessage("button.choose"));
			chooseColor.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					// The chooser starts from the swatch's current colour; a null result leaves
					// the swatch unchanged.
					Color newColor = ColorChooser.chooseColor(
							UserInterface.getMessage("keywords.choose.title"),
							ColorChooser.getOwnerWindow((Component) mKeywordColor),
							mKeywordColor.getBackground(), "ProjectKeywords");

					if (newColor == null)
						return;
					mKeywordColor.setBackground(newColor);
					mKeywordColor.setForeground(newColor);
					mKeywordColor.repaint();
				}
			});
			gbc.gridx = 1;
			gbc.anchor = GridBagConstraints.WEST;
			centerPanel.add(chooseColor, gbc);

			editPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			editPanel.add(centerPanel, BorderLayout.CENTER);

			JButton okButton = new JButton(UserInterface.OK_TEXT);
			okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					EditOK();
				}
			});

			JButton cancelButton = new JButton(UserInterface.CANCEL_TEXT);
			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					EditCancel();
				}
			});

			JPanel buttonsPanel = new JPanel(new FlowLayout());
			buttonsPanel.add(okButton);
			buttonsPanel.add(cancelButton);
			editPanel.add(buttonsPanel, BorderLayout.SOUTH);
		}

		private void EditOK()
		{
			// Writes 1 for exact match or 0 for contains, plus the swatch colour, into the keyword
			// held in the vector.
			mEditedKeyword.SetMatching( mExactMatch.isSelected() ?
					(byte)1 :
					(byte)0);
			mEditedKeyword.SetColor(mKeywordColor.getBackground());

			setVisible(false);
			// The refresh re-sorts the list and redraws it, so the new colour and mode appear.
			refreshKeywordList();
		}

		/**
		 * Edition canceled. Closes the dialog
		 */
		private void EditCancel()
		{
			setVisible(false);
		}
	}

}
