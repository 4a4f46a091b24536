package com.evdevel.util;

import java.util.ResourceBundle;
import java.util.logging.LogRecord;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Shows the log records it gets (by its level, warnings and worse) in a message dialog over the
 * main window, and the status text in the status label.
 */
public class ErrorDialogHandler extends AppSettings
{
	private final JFrame frame;
	private final JLabel statusLabel;
	private final String title;
	private final ResourceBundle bundle;

	public ErrorDialogHandler(JFrame frame, JLabel statusLabel, String title, ResourceBundle bundle)
	{
		this.frame = frame;
		this.statusLabel = statusLabel;
		this.title = title;
		this.bundle = bundle;
	}

	public void publish(LogRecord record)
	{
		if (!isLoggable(record))
			return;
		String text = record.getMessage();
		if (text == null && record.getThrown() != null)
			text = record.getThrown().toString();
		final String message = text == null ? "" : text;
		final int type = record.getLevel().intValue() >= java.util.logging.Level.SEVERE.intValue() ? JOptionPane.ERROR_MESSAGE
			: JOptionPane.WARNING_MESSAGE;
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				JOptionPane.showMessageDialog(frame, message, title, type);
			}
		});
	}

	public void showMessage(final String message)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				JOptionPane.showMessageDialog(frame, message, title, JOptionPane.INFORMATION_MESSAGE);
			}
		});
	}

	public void setStatus(final String status)
	{
		if (statusLabel == null)
			return;
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				statusLabel.setText(status);
			}
		});
	}

	public void flush()
	{
	}

	public void close()
	{
	}
}
