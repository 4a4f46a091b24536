package com.evdevel.util;

import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Shows the log records it gets (by its level, warnings and worse): an error in a message dialog
 * over the main window, one at a time, a warning (or an error while that dialog is open) as the
 * status text in the status label. A record that carries its
 * bundle is shown in the bundle's text.
 */
public class ErrorDialogHandler extends AppSettings
{
	private final JFrame frame;
	private final JLabel statusLabel;
	private final String title;
	private final ResourceBundle bundle;
	/** True while an error dialog is open; errors meanwhile go to the status label. */
	private volatile boolean dialogOpen;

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
		String text = new SimpleFormatter().formatMessage(record);
		if ((text == null || text.length() == 0) && record.getThrown() != null)
			text = record.getThrown().toString();
		final String message = text == null ? "" : text;
		if (record.getLevel().intValue() < Level.SEVERE.intValue() || dialogOpen)
		{
			setStatus(message);
			return;
		}
		dialogOpen = true;
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				try
				{
					JOptionPane.showMessageDialog(frame, message, title, JOptionPane.ERROR_MESSAGE);
				}
				finally
				{
					dialogOpen = false;
				}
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
