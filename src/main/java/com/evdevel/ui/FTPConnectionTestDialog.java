/*
 * Runs a live FTP connection test in a modal dialog and shows its progress as growing HTML.
 * Display starts a ConnectionTestTask on its own thread. That task prints the profile details,
 * connects, then creates and removes a directory, then uploads and deletes a temporary file, and
 * finally reports success or failure. Every message goes through AppendMessage, which hands it to
 * the event thread and drops it once the task is no longer active. Cancel clears the task's
 * running flag and aborts the uploader on another thread, and the button then turns into Close,
 * which disposes the dialog.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.util.FTPException;
import com.evdevel.util.FtpProfile;
import com.evdevel.util.FtpUploader;
import com.evdevel.util.Message;
import com.evdevel.util.ReportHtmlBuilder;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * A dialog displaying messages from the ftp connection process
 */
class FTPConnectionTestDialog extends JDialog
{
	private JDialog mParentWindow;

	private FtpProfile mFtpProfile;

	private AntialiasEditorPane mStatusTextArea;

	private JButton mCancelButton;

	/**
	 * Holds the HTML fragments shown so far; the whole buffer is set on the pane again after each
	 * append.
	 */
	private StringBuffer mContentBuffer = new StringBuffer();

	private static final ResourceBundle mStrBundle = AbstractApplication.GetStringBundle();

	private ConnectionTestTask mTestingConnectionThread;

	private final String kCancel =  Message.Arg(mStrBundle, "button.cancel");

	private final String kClose = Message.Arg(mStrBundle, "button.close");

	private static final String kLine = "<hr>";

	/**
	 * Constructor
	 * @param parentWindow
	 * @param ftpProfile
	 */
	public FTPConnectionTestDialog(JDialog parentWindow, FtpProfile ftpProfile)
	{
		super(parentWindow, Message.Arg(mStrBundle, "test.connection"),true);
		// The window's close control does nothing, so the dialog can only be left through the
		// Cancel/Close button.
		this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		mParentWindow = parentWindow;
		this.mFtpProfile = ftpProfile;
		BuildDialog();
	}

	public void Display()
	{
		this.pack();
		// This size replaces the packed size, so the dialog always opens at 400x300.
		this.setSize(new Dimension(400,300));
		setLocationRelativeTo(mParentWindow);
		// The test must start before setVisible, because setVisible on a modal dialog blocks until
		// the dialog is disposed.
		StartConnectionTesting();

		setVisible(true);
	}

	private void StartConnectionTesting()
	{
		this.mTestingConnectionThread = this.new ConnectionTestTask();
		mTestingConnectionThread.start();
	}

	/** Create the panels */
	private void BuildDialog()
	{
		JPanel panel = (JPanel)this.getContentPane();
		panel.setLayout(new BorderLayout());
		panel.add(BuildStatusPanel(), BorderLayout.CENTER);
		panel.add(this.BuildButtonPanel(), BorderLayout.SOUTH);
	}

	private Component BuildStatusPanel()
	{
		this.mStatusTextArea = new AntialiasEditorPane ("text/html", "");
		this.mStatusTextArea.setEditable(false);

		return new JScrollPane(mStatusTextArea);
	}


	private Component BuildButtonPanel()
	{
		this.mCancelButton = new JButton(kCancel);
		mCancelButton.setActionCommand(kCancel);
		mCancelButton.addActionListener(new CancelButtonListener());
		JPanel panel = new JPanel();
		panel.add(mCancelButton);
		return panel;
	}

	private void SetButtonCloseAction()
	{
		this.mCancelButton.setText(kClose);
		this.mCancelButton.setActionCommand(kClose);
	}

	//private synchronization for event thread
    private void AppendMessage(final String if_, final boolean do_) {
		// Checked on the calling thread when the message is posted, so nothing sent after
		// cancelTest clears the flag reaches the pane.
		if (! mTestingConnectionThread.isActive())
        {
            return;
        }

        if(!EventQueue.isDispatchThread())
        {
            // invokeLater runs jobs in the order they were posted, so fragments from the worker
            // thread appear in sequence.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    Append(if_,do_);
                }
            });
        }
        else
        {
            this.Append(if_,do_);
        }
    }

	private void Append(String s, boolean z)
	{
		// A blank or whitespace-only string becomes a line break. For example, Append("Mode",
		// true) then Append("", false) adds "<b>Mode</b><br>".
		if (s.trim().length() == 0)
		{
			mContentBuffer.append("<br>");
		}
		else
		{
			 if (z)
				mContentBuffer.append("<b>" + s + "</b>");
			 else
				mContentBuffer.append(s);
		 }
		 mStatusTextArea.setText("<html><body><font style=\"font-family:Verdana;font-size:10px;\">" + mContentBuffer.toString() + "</font></body></html>");
	}

	//
	// Inner classes
	//

	private class CancelButtonListener implements ActionListener
	{
		public void actionPerformed(ActionEvent event)
		{
			// The action command, not the label, decides the mode; SetButtonCloseAction switches
			// it from kCancel to kClose.
			String cmd = mCancelButton.getActionCommand();
			if (cmd.equals(kClose))
			{
				dispose();
			}
			else if (cmd.equals(kCancel))
			{
				// These messages are appended before cancelTest is called, since AppendMessage
				// ignores anything sent once the task is inactive.
				AppendMessage(ReportHtmlBuilder.LINE_SEPARATOR,false);
				AppendMessage(kLine, false);
				AppendMessage(ReportHtmlBuilder.LINE_SEPARATOR, false);
				AppendMessage(Message.Arg(mStrBundle, "cancelled.pressed"), true);
				SetButtonCloseAction();

				mTestingConnectionThread.cancelTest();
			}
		}
	}


	/**
	 * Inner class that performs connection testing
	 */
	private class ConnectionTestTask extends BackgroundTask
	{
		/**
		 * Volatile because the event thread reads it through isActive and clears it through
		 * cancelTest while the worker thread runs.
		 */
		private volatile boolean mIsRunning = false;

		private FtpUploader mUploader;

		public ConnectionTestTask()
		{
		}

		public void run()
		{
			mIsRunning = true;

			showConnectionDetails();

            // Each check stops the remaining steps as soon as Cancel has cleared the flag;
            // showResult is also skipped then.
            if (!mIsRunning) return;

            openConnection();

            if (!mIsRunning) return;

			showResult();

			SetButtonCloseAction();
		}

		public boolean isActive()
		{
			return mIsRunning;
		}

		public void cancelTest()
		{
			// Cleared first so that errors caused by the abort are not reported, because the catch
			// blocks return when the flag is false.
			mIsRunning = false;

			// Abort and close run on a separate thread, so the event thread handling the Cancel
			// click does not wait on them.
			BackgroundTask disconnectThread = new BackgroundTask()
			{
				public void run()
				{
					disconnectAsync();
				}
			};
			disconnectThread.start();
		}

		private void openConnection()
		{
			try
			{
				mUploader = new FtpUploader("", mFtpProfile,
		                 AbstractApplication.GetStringBundle(),
		                 FtpSettingsPanel.getRetryCount(),
		                 FtpSettingsPanel.getRetryDelay(),
		                 FtpSettingsPanel.getReadTimeout(),
		                 FtpSettingsPanel.getConnectTimeout(),
		                 false);
			}
			catch (Exception e)
			{
				// If construction fails, mUploader stays null, both tests return at once, and
				// showResult reports failure.
				AbstractApplication.Log(Level.WARNING, Message.Arg(mStrBundle, "decryption.error"), e);
			}
			try
			{
				testConnection();
				testWriteAccess();
			}
			catch(Exception e)
			{
			    if (!mIsRunning) return;

                reportError(e);
                // A null uploader is the failure marker that showResult checks.
                mUploader = null;
			}
			finally
			{
				closeUploader();
			}
		}

		private void reportError(Exception e)
        {
            String s = null;
            // FTPException gives a message from the string bundle; any other exception is shown as
            // its full stack trace.
            if(e instanceof FTPException)
                s = ((FTPException)e).GetMessage(mStrBundle);
            else
            {
                StringWriter stringwriter = new StringWriter();
                PrintWriter printwriter = new PrintWriter(stringwriter);
                e.printStackTrace(printwriter);
                s = stringwriter.toString();
            }

            AppendMessage(s, false);
            AppendMessage(ReportHtmlBuilder.LINE_SEPARATOR, false);

            AbstractApplication.Log(Level.INFO, "Error testing ftp connection ",e);
        }

		private void showConnectionDetails()
		{
			AppendMessage(kLine, false);
			AppendMessage(ReportHtmlBuilder.LINE_SEPARATOR, false);

			AppendMessage(Message.Arg(mStrBundle, "connect.to") + ":", true);
			AppendMessage(ReportHtmlBuilder.LINE_SEPARATOR, false);

			AppendMessage(Message.Arg(mStrBundle, "ftpbook.server")  + ": ", true);
			AppendMessage(mFtpProfile.getServer(), false);
			AppendMessage(":",false);
			AppendMessage(Integer.toString(mFtpProfile.getPort()), false);
			AppendMessage(ReportHtmlBuilder.LINE_SEPARATOR, false);

			AppendMessage(Message.Arg(mStrBundle, "ftpbook.user") + ": ", true);
            AppendMessage(mFtpProfile.getUserName(), false);
			AppendMessage(ReportHtmlBuilder.LINE_SEPARATOR, false);

			AppendMessage(Message.Arg(mStrBundle, "ftp.folder"), true);
			AppendMessage(mFtpProfile.getFolder(), false);
			AppendMessage(ReportHtmlBuilder.LINE_SEPARATOR, false);

                AppendMessage(Message.Arg(mStrBundle, "ftp.mode"), true);
                // The passive flag picks which bundle key is shown for the transfer mode.
                AppendMessage(Message.Arg(mStrBundle, mFtpProfile.isPassiveMode() ? "ftp.passive" : "ftp.active"), false);
                AppendMessage(ReportHtmlBuilder.LINE_SEPARATOR, false);

            AppendMessage(ReportHtmlBuilder.LINE_SEPARATOR, false);
		}
		private void showResult()
		{
			AppendMessage(ReportHtmlBuilder.LINE_SEPARATOR, false);
            AppendMessage(kLine, false);
            AppendMessage(ReportHtmlBuilder.LINE_SEPARATOR, false);

            if (mUploader != null)
            {
                AppendMessage(Message.Arg(mStrBundle, "ftp.connection.is.ok"), true);
            }
            else
            {
                AppendMessage(Message.Arg(mStrBundle, "ftp.connection.failed"), true);
            }
		}
		private void testConnection() throws Exception
		{
		    if (!mIsRunning || mUploader == null)
		    {
		        return;
		    }

		    AppendMessage(Message.Arg(mStrBundle, "ftp.testing.connection") + "...",
		                  true);
		    AppendMessage(ReportHtmlBuilder.LINE_SEPARATOR, false);
		    // A failure here throws to openConnection, which skips the write test and reports the
		    // error.
		    mUploader.connect();

		    AppendMessage(Message.Arg(mStrBundle, "ftp.server.response", ""),
		                  false);
		    AppendMessage(ReportHtmlBuilder.LINE_SEPARATOR, false);

		    AppendMessage(mUploader.getLastReply(), false);
		    AppendMessage(ReportHtmlBuilder.LINE_SEPARATOR, false);
		    AppendMessage(ReportHtmlBuilder.LINE_SEPARATOR, false);
		}
		private void testWriteAccess() throws Exception
		{
		    if (!mIsRunning || mUploader == null)
		    {
		      return;
		    }
		    AppendMessage(Message.Arg(mStrBundle, "ftp.testing.write.access") + "...",
		                  true);
		    AppendMessage(ReportHtmlBuilder.LINE_SEPARATOR, false);

		    testUploadRoundTrip();

		    // The session is reset between the directory test and the file upload test.
		    mUploader.resetSession();
		    testFileUpload();
		}

		private void testUploadRoundTrip() throws Exception
		{
		    // The millisecond timestamp makes the directory name unlikely to clash with existing
		    // entries, such as "test1700000000000".
		    String fileName = "test" + System.currentTimeMillis();
		    String s3 = mUploader.getCurrentDirectory();
		    mUploader.makeDirectory(s3, fileName);

		    AppendMessage(Message.Arg(mStrBundle, "ftp.server.response", ""),
		                  false);
		    AppendMessage(ReportHtmlBuilder.LINE_SEPARATOR, false);

		    AppendMessage(mUploader.getLastReply(), false);
		    // An empty string is turned into a line break by Append.
		    AppendMessage("", false);

		    mUploader.changeDirectory(mUploader.getCurrentDirectory());
		    mUploader.removeDirectory(fileName);

		    AppendMessage(mUploader.getLastReply(), false);
		    AppendMessage("", false);
		}
		private void testFileUpload() throws Exception
		{
		    String path = AbstractApplication.GetApplicationFolder() +
		        File.separator + "temp";
		    File directory = new File(path);
		    // A missing temp folder under the application folder is created first, so that
		    // createTempFile has a place to write.
		    if (!directory.exists())
		        directory.mkdirs();

		    File tempFile = null;
		    try
		    {
		        tempFile = File.createTempFile("test", null, directory);
		        // The local file is deleted when the JVM exits; the remote copy is deleted below
		        // by name.
		        tempFile.deleteOnExit();
		    }
		    catch (IOException e)
		    {
		        AbstractApplication.Log(Level.INFO,
		                "Could not create source file for testing FTP file upload " +
		                e.getMessage(), e);
		    }
		    // If the local file could not be created, the upload is skipped without any message,
		    // and the result can still show success.
		    if (tempFile == null)
		    {
		        return;
		    }

		    mUploader.setSourceFile(tempFile.getPath());
		    mUploader.upload();
		    AppendMessage(mUploader.getLastReply(), false);
		    AppendMessage("", false);

		    mUploader.changeDirectory(mUploader.getCurrentDirectory());
		    mUploader.deleteFile(tempFile.getName());

		    AppendMessage(mUploader.getLastReply(), false);
		    AppendMessage("", false);
		}

		private void closeUploader()
		{
			if (mUploader != null)
			{
				try
				{
		            mUploader.close();
				}
				catch (Exception e)
				{
				    // Errors on close are reported like test errors unless the test was cancelled,
				    // and a failed close makes the result show failure.
				    if (!mIsRunning) return;

                    reportError(e);
                    mUploader = null;
				}
			}
		}
		/**
		 * Runs only after cancel, so exceptions from abort and close are ignored. Close is still
		 * tried after a failed abort.
		 */
		private void disconnectAsync()
		{
		    try
		    {
		        if (mUploader != null)
		            mUploader.abort();
		    }
		    catch (Exception _ex)
		    { }
		    finally
		    {
		        try
		        {
		            if (mUploader != null)
		                mUploader.close();
		        }
		        catch (Exception ex)
		        {
		        }
		    }
		}
	}
}
