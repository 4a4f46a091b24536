package com.evdevel.linkmanager.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This class defines a warning message box that is opened up when the user access a project
 * containing a big number of websites. It offers him to decide if he wishes to still load
 * all information or cancel.
 * Using it is very simple:
 * {CODE}
 * LargeProjectWarning dlg = new LargeProjectWarning(websites count);
 * if (dlg.AcceptLargeProject() == true)
 * // load all information
 * {CODE}
 */

public class LargeProjectWarning extends JDialog
{
	/**
	 * Chooses between the 330 and 300 pixel heights and whether the extra warning row is added.
	 */
	private int mWebsitesCount;
	private JButton mContinue;
	private JButton mCancel;
	/**
	 * Stays false unless Continue is clicked, so closing the window from its title bar counts as
	 * cancel.
	 */
	private boolean mContinuePressed = false;
	private JLabel mMessage, mWarning, mSuggestion;

	public LargeProjectWarning(int websitesCount)
	{
		// Modal, so setVisible(true) in ShowDialog blocks until a button hides the dialog.
		super(UserInterface.GetFrame(), UserInterface.getMessage("prj.large.title"), true);

		mWebsitesCount = websitesCount;

		mMessage = new JLabel();
		mWarning = new JLabel();
		mSuggestion = new JLabel();
		mContinue = new JButton(UserInterface.getMessage("skip.tutorial"));
		mCancel = new JButton(UserInterface.CANCEL_TEXT);

		BuildPanel();
	}

	private void BuildPanel()
	{
		JPanel mainPanel = (JPanel) getContentPane();
		mainPanel.setLayout(new BorderLayout());
		mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		JPanel buttonPanel = new JPanel(new FlowLayout());
		buttonPanel.add(mCancel);
		buttonPanel.add(mContinue);

		JPanel centerPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();
		gc.gridx = gc.gridy = 0;
		gc.weightx = 1.0;
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.insets = new Insets(5, 5, 5, 5);
		centerPanel.add(mMessage, gc);
		gc.gridy ++;
		// Strictly greater than 100, so exactly 100 sites gets the shorter two-row message; the
		// same test is repeated below and in ShowDialog.
		if (mWebsitesCount > kWayTooLargeProjectCount)
		{
			centerPanel.add(mWarning, gc);
			gc.gridy ++;
		}
		centerPanel.add(mSuggestion, gc);

		// Must use the same condition as the row layout above, or mWarning gets text but is never
		// shown.
		if (mWebsitesCount > kWayTooLargeProjectCount)
		{
			mMessage.setText(UserInterface.getMessage("prj.large.100.warning"));
			mWarning.setText(UserInterface.getMessage("prj.large.100.warning2"));
			mSuggestion.setText(UserInterface.getMessage("prj.large.suggest"));
		}
		else
		{
			mMessage.setText(UserInterface.getMessage("prj.large.30.warning"));
			mSuggestion.setText(UserInterface.getMessage("prj.large.suggest"));
		}

		// Hiding the dialog ends the blocking setVisible(true) call and lets AcceptLargeProject
		// return.
		mContinue.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				mContinuePressed = true;
				setVisible(false);
			}
		});

		mCancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				setVisible(false);
			}
		});

		mainPanel.add(buttonPanel, BorderLayout.SOUTH);
		mainPanel.add(centerPanel, BorderLayout.CENTER);
		mainPanel.add(GetNorthPanel(), BorderLayout.NORTH);
	}

	/**
	 * build the upper panel with the WARNING sign
	 *
	 * @return the panel
	 */
	private JPanel GetNorthPanel()
	{
		JPanel northPanel = new JPanel(new FlowLayout());

		JLabel title = new JLabel(UserInterface.getMessage("warning"));
		title.setFont(title.getFont().deriveFont(Font.BOLD).deriveFont(20f));
		title.setForeground(Color.red.darker());

		northPanel.add(title);

		return northPanel;
	}

	private void ShowDialog()
	{
		// The extra 30 pixels make room for the third label row added for very large projects.
		if (mWebsitesCount > kWayTooLargeProjectCount)
			setSize(500, 330);
		else
			setSize(500, 300);
		setLocationRelativeTo(UserInterface.GetFrame());
		setVisible(true);
	}

	/**
	 * open the dialog and wait for user choose his/her choice
	 *
	 * @return true if user wants to sill load the data
	 */
	public boolean AcceptLargeProject()
	{
		ShowDialog();

		// Read only after the modal dialog has closed, so it reflects the user's choice.
		return mContinuePressed;
	}

	/**
	 * there is a certain limit for what can be called "large project". This method tells you if the project
	 * can be seen as a "large one" or not.
	 *
	 * @param pagesCount number of pages in this projects
	 * @return true if the project shall be treated as a "large" one. False otherwise
	 */
	public static boolean IsMessageNeeded(int pagesCount)
	{
		// Strictly greater than 30: 30 pages gives false, 31 gives true.
		if (pagesCount > kLargeProjectCount)
			return true;
		return false;
	}

	private static final int kLargeProjectCount = 30;
	private static final int kWayTooLargeProjectCount = 100;
}
