package com.evdevel.util;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

import com.evdevel.event.BackupEventListener;

/**
 * A window showing the progress of long work: a message, a note under it, a progress bar and a
 * Cancel button. The work polls isCanceled. Closing the window leaves the work running in the
 * background, which getBack then tells.
 */
public class ProgressDialog extends JDialog
{
	private final JLabel message = new JLabel(" ");
	private final JLabel note = new JLabel(" ");
	private final JProgressBar progressBar = new JProgressBar(0, 100);
	private final JButton cancelButton;
	private volatile boolean canceled;
	private volatile boolean back;
	private BackupEventListener listener;

	public ProgressDialog(Frame owner, String title, ResourceBundle bundle)
	{
		this(owner, title, false, bundle);
	}

	public ProgressDialog(Frame owner, String title, boolean modal, ResourceBundle bundle)
	{
		super(owner, title, modal);
		cancelButton = new JButton(Message.Arg(bundle, "button.cancel"));
		init();
	}

	public ProgressDialog(Dialog owner, String title, boolean modal, ResourceBundle bundle)
	{
		super(owner, title, modal);
		cancelButton = new JButton(Message.Arg(bundle, "button.cancel"));
		init();
	}

	private void init()
	{
		JPanel labels = new JPanel(new GridLayout(2, 1, 0, 4));
		labels.add(message);
		labels.add(note);
		JPanel center = new JPanel(new BorderLayout(0, 8));
		center.setBorder(BorderFactory.createEmptyBorder(12, 12, 6, 12));
		center.add(labels, BorderLayout.NORTH);
		center.add(progressBar, BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(cancelButton);
		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				canceled = true;
				cancelButton.setEnabled(false);
			}
		});
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(center, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				back = true;
			}
		});
		setSize(420, 160);
		setLocationRelativeTo(getOwner());
	}

	/** The object that started the work. */
	public void SetListener(BackupEventListener listener)
	{
		this.listener = listener;
	}

	public void setMessage(String text)
	{
		message.setText(text);
	}

	public void setNote(String text)
	{
		note.setText(text);
	}

	public void setProgress(int value)
	{
		progressBar.setValue(value);
	}

	public void SetMaxProgress(int max)
	{
		progressBar.setMaximum(max);
	}

	public void IncrementProgress()
	{
		IncrementProgress(1);
	}

	public void IncrementProgress(int step)
	{
		progressBar.setValue(progressBar.getValue() + step);
	}

	public void setIndeterminate(boolean indeterminate)
	{
		progressBar.setIndeterminate(indeterminate);
	}

	/** True once the user pressed Cancel. */
	public boolean isCanceled()
	{
		return canceled;
	}

	/** Takes the Cancel button away, for work that cannot stop. */
	public void DisableCancel()
	{
		cancelButton.setEnabled(false);
	}

	/** True when the user closed the window and the work went on in the background. */
	public boolean getBack()
	{
		return back;
	}
}
