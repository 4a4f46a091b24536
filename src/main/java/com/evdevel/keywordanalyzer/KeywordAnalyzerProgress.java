package com.evdevel.keywordanalyzer;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.keywordanalyzer.wayback.DownloadCanceller;
import com.evdevel.project.AbstractProject;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Provides methods to analyze pages for keywords
 * 
 */
public class KeywordAnalyzerProgress extends JPanel implements DownloadCanceller
{
	private AnalysisListener mListener;
	private JLabel mCurrentURLLabel;
	private JLabel mProgressLabel;

	private JProgressBar mProgressBar;
	private int mTotalSteps;
	/**
	 * mCanceled is set by Cancel or the cancel button and polled by the worker between URLs.
	 * mFinished is set by the worker and polled by WaitToFinish.
	 */
	private volatile boolean mCanceled = false;
	private volatile boolean mFinished = false;
	// reference to the parent project
	private AbstractProject mProject;

	private JButton mCancel;

	/**
	 * Locale-aware resources
	 */
	public static final ResourceBundle mStrBundle = AbstractApplication.getResourceBundle();

	/**
	 * Constructor
	 * 
	 * @param project
	 *            the AbstractProject;it contains the data and the reports
	 * @param listener
	 *            the object to sync changes
	 */
	public KeywordAnalyzerProgress(AbstractProject project, AnalysisListener listener)
	{
		mProject = project;
		mListener = listener;

		mCancel = new JButton(AbstractUserInterface.CANCEL_TEXT);
		mCancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The worker is awaited on a background task, so the interface keeps answering
				// meanwhile; Cancel then runs on the event thread and returns at once.
				mCancel.setEnabled(false);
				mCanceled = true;
				new BackgroundTask()
				{
					@Override
					public void run()
					{
						WaitToFinish();
						SwingUtilities.invokeLater(new Runnable()
						{
							public void run()
							{
								Cancel();
							}
						});
					}
				}.start();
			}
		});

		setBorder(BorderFactory.createTitledBorder(Message.Arg(mStrBundle, "kw.analysis.pr")));

		BuildDialog();
	}

	/**
	 * Returns true if the analysis was canceled
	 * 
	 * @return true if the analysis was canceled
	 */
	public boolean IsCanceled()
	{
		return mCanceled;
	}

	/**
	 * Builds the dialog
	 */
	private void BuildDialog()
	{
		mCurrentURLLabel = new JLabel();
		mProgressBar = new JProgressBar();
		mProgressLabel = new JLabel();

		JPanel mainPanel = this;
		mainPanel.setLayout(new BorderLayout());

		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints lc = new GridBagConstraints();
		lc.gridx = 0;
		lc.gridy = 0;
		lc.weightx = 1.0;
		lc.fill = GridBagConstraints.HORIZONTAL;

		panel.add(mCurrentURLLabel, lc);
		lc.gridy++;

		panel.add(mProgressBar, lc);
		lc.gridy++;

		panel.add(mProgressLabel, lc);

		mainPanel.add(panel, BorderLayout.CENTER);

		JPanel bottomPanel = new JPanel(new FlowLayout());
		bottomPanel.add(mCancel);
		mainPanel.add(bottomPanel, BorderLayout.SOUTH);
	}

	/**
	 * Performs the analysis
	 * 
	 * @param all
	 *            all sites in the project
	 * 
	 */
	public void Analyze(Website all[])
	{
		// Sends the websites to a temporary thread that also
		// uses this class as a progress listener
		new AnalysisThread(all).start();
	}

	/**
	 * Performs the cancel operation
	 */
	public void Cancel()
	{
		// Blocks until the worker stops, polling every 500 ms, and only then clears the listener's
		// analysis.
		mCanceled = true;
		WaitToFinish();

		if (mListener != null)
			mListener.clearAnalysis();
	}

	/**
	 * Waits for the analysis thread to finish
	 */
	private void WaitToFinish()
	{
		// Returns only once mFinished is true; interruptions are ignored.
		while (!mFinished)
			try
			{
				Thread.sleep(500);
			} catch (InterruptedException e)
			{
			}
	}

	/**
	 * Waits for the analysis to finish and notifies the listener, unless canceled
	 */
	public void Stop()
	{
		// After a cancel, Cancel has already cleared the listener, so this returns to avoid doing
		// it twice.
		if (mCanceled)
			return;

		WaitToFinish();

		// The listener changes the interface, so it is told on the event thread.
		if (mListener != null)
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					mListener.clearAnalysis();
				}
			});
	}

	/**
	 * Sets the total number of steps
	 * 
	 * @param nSteps
	 *            maximum value for the progress bar
	 */
	private void SetTotalSteps(final int nSteps)
	{
		mTotalSteps = nSteps;
		mProgressBar.setMaximum(mTotalSteps);
	}

	/**
	 * Shows the URL being analyzed and the current progress
	 * 
	 * @param message
	 */
	private void SetMessage(final String message)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				mCurrentURLLabel.setText(Message.Arg(mStrBundle, "kw.analysis.progress", message));

				// The percentage uses integer division, so 3 of 8 shows 37. This runs only inside
				// the URL loop, where mTotalSteps is at least 1.
				mProgressLabel.setText(Message.Arg(mStrBundle, "kw.analysis.progress1",
						Integer.toString(mProgressBar.getValue()), Integer.toString(mTotalSteps), Integer.toString((mProgressBar.getValue() * 100) / mTotalSteps)));
			}
		});
	}

	/**
	 * Progress listener after each URL
	 */
	private void FinishURL()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				// Runs on the event thread in queue order, so SetMessage's later runnables see the
				// count of finished URLs.
				mProgressBar.setValue(mProgressBar.getValue() + 1);
			}
		});
	}

	/**
	 * No-ops; the bar advances once per URL in FinishURL instead.
	 */
	public void SetTotalNumber(int total)
	{
	}

	public void Increment()
	{
	}

	/**
	 * Thread that performs the actual analysis
	 * 
	 * 
	 */
	private class AnalysisThread extends BackgroundTask
	{
		// websites to be analyzed
		private Website websites[];

		/**
		 * Constructor
		 * 
		 * @param all
		 *            all the sites to analyze
		 */
		public AnalysisThread(Website all[])
		{
			websites = all;
		}

		/**
		 * Analyzes the websites, assumes this class is also a progress listener
		 */
		@Override
		public void run()
		{
			// wait a second
			try
			{
				Thread.sleep(1000);
			} catch (InterruptedException e)
			{
			}

			if (websites == null)
			{
				// no websites, exit
				mFinished = true;
				Stop();
				return;
			}

			// determine total number of urls
			int totalNumberOfUrls = 0;
			for (int i = 0; i < websites.length; i++)
			{
				// All URLs are counted before any download, so the bar maximum stays fixed for the
				// run.
				totalNumberOfUrls += websites[i].GetURLs().size();
			}
			SetTotalSteps(totalNumberOfUrls);

			PageDownloader.clearCredentialCache();
			// search all urls in the website
			for (int i = 0; i < websites.length; i++)
			{
				// Cancellation is checked before each site and each URL. mFinished is set before
				// returning so that Cancel's wait can end.
				if (mCanceled)
				{
					mFinished = true;
					return;
				}

				Iterator iter = websites[i].GetURLs().iterator();
				while (iter.hasNext())
				{
					if (mCanceled)
					{
						mFinished = true;
						return;
					}

					WebsiteURL wu = (WebsiteURL)iter.next();
					try
					{
						// For a domain "d" and a page path "p", this gives "d/p".
						String url = websites[i].GetDomain() + "/" + wu.GetURL();

						// start processing URL
						KeywordAnalyzerProgress.this.SetMessage(url);

						PageDownloader pd = new PageDownloader(wu.GetId(), url, true);
						// Passes this panel as the canceller for the download.
						pd.download(KeywordAnalyzerProgress.this);

						// end report
						KeywordAnalyzerProgress.this.FinishURL();

						// The report is saved only after a download without exception. The bar has
						// already advanced even if saving throws.
						mProject.saveKeywordReport(pd);
					} catch (Exception e)
					{
						// A failure is logged at INFO and the URL is skipped. If the download
						// threw, the bar is not advanced for it.
						AbstractApplication.log(Level.INFO, "Could not create analyzer for page: " + wu.GetURL(), e);
						continue;// skip this URL and continue with the others
					}
				}
			}

			// Set before Stop so its wait returns at once and the listener is cleared a single
			// time.
			mFinished = true;
			Stop();
		}
	}
};
