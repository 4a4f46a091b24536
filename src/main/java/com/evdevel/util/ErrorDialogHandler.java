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
 * over the main window, titled with the bundle's "error" text, one at a time, a warning (or an
 * error while that dialog is open) as the status text in the status label, which starts with its
 * resting text. Messages go to the status label too. A record that carries its
 * bundle is shown in the bundle's text.
 */
public class ErrorDialogHandler extends AppSettings
{
	private final JFrame frame;
	private final JLabel statusLabel;
	private final ResourceBundle bundle;
	/** True while an error dialog is open; errors meanwhile go to the status label. */
	private volatile boolean dialogOpen;

	public ErrorDialogHandler(JFrame frame, JLabel statusLabel, String readyText, ResourceBundle bundle)
	{
		this.frame = frame;
		this.statusLabel = statusLabel;
		this.bundle = bundle;
		setStatus(readyText);
	}

	public synchronized void publish(LogRecord record)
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
					JOptionPane.showMessageDialog(frame, message, Message.Arg(bundle, "error"), JOptionPane.ERROR_MESSAGE);
				}
				finally
				{
					dialogOpen = false;
				}
			}
		});
	}

	public void showMessage(String message)
	{
		setStatus(message);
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
