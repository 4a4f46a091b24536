/*
 * Builds and shows an error dialog entirely inside its constructor. The message goes in a red,
 * read-only scrolling area, with the instructions above it and the buttons below. Cancel only
 * hides the dialog. When a quick-launch action is available, a second button hides the dialog and
 * then runs that action.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Displays an error message in a modal dialog.
 *
 */
public class DisplayErrorDialog extends EscapeDialog
{
	public DisplayErrorDialog(String errorMessage, String errorInstructions)
	{
		super(AbstractUserInterface.GetFrame(), Message.Arg(AbstractApplication.getResources(), "error"), true);

		JTextArea amessage = new JTextArea();

		amessage.setText(errorMessage);
		amessage.setEditable(false);
		amessage.setCaretPosition(0); // Use the caret to position our scrollpane to the top.
		amessage.setForeground(Color.RED);
		getContentPane().setLayout(new BorderLayout(3, 3));

		JLabel instructions = new JLabel(AbstractUserInterface.wrapHtmlParagraph(errorInstructions, true));

		JButton res = new JButton(Message.Arg(AbstractApplication.getResources(), AbstractUserInterface.CANCEL_TEXT));

		res.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					setVisible(false);
				}
			});

		JPanel buttons = new JPanel(new FlowLayout());
		buttons.add(res);

		// offer error reporting when the action is available
		final Action quickLaunch = AbstractUserInterface.getQuickLaunchAction();

		// With no quick-launch action, the dialog offers Cancel as its only button.
		if (quickLaunch != null)
		{
			JButton report = new JButton(Message.Arg(AbstractApplication.getResources(), "error.reporting"));

			report.addActionListener(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						// Hiding first closes the error dialog before the reporting action starts.
						setVisible(false);
						quickLaunch.actionPerformed(e);
					}
				});

			buttons.add(report);
		}

		getContentPane().add(instructions, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(amessage), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);

		JPanel mainPanel = (JPanel)getContentPane();
		mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		setSize(700, 500);
		setLocationRelativeTo(AbstractUserInterface.GetFrame());
		// The dialog is created as modal, so this call blocks until a button hides it. Callers
		// resume only after the user has dismissed the dialog.
		setVisible(true);
	}
}
