package com.evdevel.keywordanalyzer.wayback;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.keywordanalyzer.AnalysisListener;
import com.evdevel.keywordanalyzer.Website;
import com.evdevel.keywordanalyzer.WebsiteURL;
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
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * 
 * UI for downloading snapshots from the wayback machine
 */
public class WayBackInTimeMachineProgress extends JPanel implements
    DownloadCanceller {

  /**
   * boolean which indicates if the analysis has been canceled
   */
  private volatile boolean mCanceled = false;

  /**
   * boolean which indicates if this panel has finished its actions and not
   * waiting for something
   */
  private volatile boolean mFinished = false;

  /**
   * label with current URL being analyzed, used for updating info
   */
  private JLabel mCurrentURLLabel;

  /**
   * label with current progress information
   */
  private JLabel mProgressLabel;

  /**
   * progress bar that indicates how many URLs have been processed
   */
  private JProgressBar mProgressBar;

  /**
   * number of links to be scanned
   */
  private int mTotalSteps;

  /**
   * progress bar that indicates how many snapshots have been downloaded
   */
  private JProgressBar mProgressBar1;

  /**
   * label with current snapshot progress information
   */
  private JLabel mProgressLabel1;

  /**
   * string bundle used for accessing localized strings
   */
  public static final ResourceBundle mStrBundle = AbstractApplication.GetStringBundle();

  /**
   * button for canceling analyzer's actions
   */
  private JButton mCancel;

  /**
   * listener for the end of the analysis
   */
  private AnalysisListener mListener;

  /**
   * the date from which the pages will be analyzed
   */
  private int mSinceDate;

  /**
   * default constructor for class.
   * 
   * @param listener
   *            the listener for analysis actions
   * @param sinceDate
   *            the minimum julian day used for search. (older
   *            pages will be ignored)
   */
  public WayBackInTimeMachineProgress(AnalysisListener listener, int sinceDate) {
    this.mListener = listener;
    mSinceDate = sinceDate;
    mCancel = new JButton(AbstractUserInterface.CANCEL_TEXT);
    mCancel.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        // The worker is awaited on a background task, so the interface keeps answering
        // meanwhile; Cancel then runs on the event thread and returns at once.
        mCancel.setEnabled(false);
        mCanceled = true;
        new BackgroundTask() {
          @Override
          public void run() {
            WaitToFinish();
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                Cancel();
              }
            });
          }
        }.start();
      }
    });

    setBorder(BorderFactory.createTitledBorder(Message.Arg(mStrBundle,
        "kw.analysis.pr")));

    BuildDialog();
  }

  /**
   * checks if the analysis has been canceled
   * 
   * @return true if the analysis has been canceled
   */
  public boolean IsCanceled() {
    return mCanceled;
  }

  /**
   * builds the dialog.
   */
  private void BuildDialog() {

    mCurrentURLLabel = new JLabel();
    mProgressBar = new JProgressBar();
    mProgressBar1 = new JProgressBar();
    mProgressLabel = new JLabel();
    mProgressLabel1 = new JLabel(Message.Arg(AbstractApplication.GetStringBundle(),
        "kw.wbtm.progress1"));

    JPanel panel = this;
    panel.setLayout(new BorderLayout());

    JPanel centralPanel = new JPanel(new GridBagLayout());

    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weightx = 1.0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    centralPanel.add(mCurrentURLLabel, gbc);
    gbc.gridy++;
    centralPanel.add(mProgressBar1, gbc);
    gbc.gridy++;
    centralPanel.add(mProgressLabel1, gbc);
    gbc.gridy++;
    centralPanel.add(Box.createVerticalStrut(6), gbc);
    gbc.gridy++;
    centralPanel.add(mProgressBar, gbc);
    gbc.gridy++;
    centralPanel.add(mProgressLabel, gbc);

    panel.add(centralPanel, BorderLayout.CENTER);

    JPanel bottomPanel = new JPanel(new FlowLayout());
    bottomPanel.add(mCancel);

    panel.add(bottomPanel, BorderLayout.SOUTH);

  }

  /**
   * Starts downloading the snapshots of every page of the given websites in a
   * background task.
   * 
   * @param sites
   *            the websites to scan
   */
  public void Analyze(Website[] sites) {
    new AnalysisWorker(sites).start();
  }

  /**
   * task that goes through each page of the websites and downloads its
   * snapshots.
   */
  private class AnalysisWorker extends BackgroundTask {
    /**
     * constructor for current class.
     * 
     * @param sites
     *            the websites to be analyzed.
     */
    public AnalysisWorker(Website[] sites) {
      websites = sites;
    }

    /**
     * the websites to analyze.
     */
    private Website websites[];

    /**
     * this function analyzes the websites set previously.
     */
    @Override
    public void run() {
      try {
        // Pauses about one second before starting; an interrupt only cuts the pause short.
        Thread.sleep(1000);
      } catch (InterruptedException ex) {
      }

      if (websites == null) {
        mFinished = true;
        Stop();
        return;
      }

      // get number of scans to be done
      int scanLen = 0;
      // Total steps is the URL count over all sites; for example, sites with 3 and 5 URLs give 8.
      for (int i = 0; i < websites.length; i++) {
        scanLen += websites[i].GetURLs().size();
      }
      SetTotalSteps(scanLen);
      for (int site = 0; site < websites.length; site++) {
        // Cancellation is checked between sites and between URLs. Setting mFinished releases
        // Cancel's wait, and Cancel then notifies the listener itself.
        if (mCanceled) {
          mFinished = true;

          return;
        }
        for (Iterator iterator = websites[site].GetURLs().iterator(); iterator
            .hasNext();) {
          if (mCanceled) {
            mFinished = true;

            return;
          }

          WebsiteURL urlRef = (WebsiteURL)iterator.next();
          try {
            String url = "http://" + websites[site].GetDomain() + "/"
                + urlRef.GetURL();
            // Queued before this URL's FinishURL, so the label shows the count of URLs completed
            // before this one.
            SetMessage(url);

            WayBackDownloader downloader = new WayBackDownloader(url, mSinceDate);
            downloader.analyze(WayBackInTimeMachineProgress.this);
            // increment progress bar
            FinishURL();
          } catch (Exception e) {
            // A failure on one URL is logged and the loop moves on to the next.
            AbstractApplication.Log(Level.INFO, "Could not create analyzer for page: "
                + urlRef.GetURL(), e);
          }
        }
      }
      // Must be set before Stop, or Stop's WaitToFinish would never return on this thread.
      mFinished = true;

      // Stop notifies the listener on the event thread.
      Stop();
    }
  }

  /**
   * cancels the analysis and waits for the background task to finish
   */
  public void Cancel() {
    // Blocks its caller until the worker sets mFinished; the cancel button calls it only after
    // that. The worker only notices the flag between URLs, or between reads and snapshots inside
    // the downloader.
    mCanceled = true;
    // wait that this panel finishes asynchronous processes
    WaitToFinish();
    // Stop returns early once canceled, so on cancel only this call notifies the listener.
    if (mListener != null)
      mListener.clearAnalysis();
  }

  /**
   * waits to close the analysis.
   */
  private void WaitToFinish() {
    // Polls every 500 ms; interrupts are ignored and the wait goes on.
    while (!mFinished) {
      try {
        Thread.sleep(500);
      } catch (InterruptedException ie) {

      }
    }
  }

  /**
   * finishes the analysis when we finished downloading and analyzing the pages
   */
  public void Stop() {
    // A cancel has already notified the listener through Cancel.
    if (mCanceled)
      return;
    // wait that this panel finishes asynchronous processes
    WaitToFinish();
    // The listener changes the interface, so it is told on the event thread.
    if (mListener != null)
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          mListener.clearAnalysis();
        }
      });
  }

  /**
   * set number of steps (for progress bar to display accurately)
   * 
   * @param i the number of steps.
   */
  private void SetTotalSteps(int i) {
    mTotalSteps = i;
    mProgressBar.setMaximum(mTotalSteps);
  }

  /**
   * set message to update with URL info
   * 
   * @param url the URL to display info for.
   */
  private void SetMessage(final String url) {
    SwingUtilities.invokeLater(new Runnable() {

      public void run() {
        mCurrentURLLabel.setText(Message.Arg(mStrBundle,
            "kw.wbtm.analysis", url));
        // Percent uses integer division; for example, 3 of 8 gives 37. This runs once per URL, so
        // mTotalSteps is at least 1 here.
        mProgressLabel.setText(Message.Arg(mStrBundle,
            "kw.analysis.progress1", Integer.toString(mProgressBar.getValue()),
            Integer.toString(mTotalSteps), Integer.toString((mProgressBar
                .getValue() * 100)
                / mTotalSteps)));
      }
    });
  }

  /**
   * increments the current progress bar
   */
  private void FinishURL() {
    SwingUtilities.invokeLater(new Runnable() {

      public void run() {
        // Runs on the event thread, in queue order after the matching SetMessage.
        mProgressBar.setValue(mProgressBar.getValue() + 1);
      }
    });

  }

  /**
   * sets the total number of snapshots and initializes the second progress bar.
   */
  public void SetTotalNumber(int nr) {
    // Called per page with that page's snapshot count, resetting the second bar each time.
    mProgressBar1.setMaximum(nr);
    mProgressBar1.setValue(0);
    mProgressLabel1.setText(Message.Arg(AbstractApplication.GetStringBundle(),
        "kw.wbtm.progress", Integer.toString(0), Integer.toString(nr)));
  }

  /**
   * increments the progress bar and updates its text.
   */
  public void Increment() {
    mProgressBar1.setValue(mProgressBar1.getValue() + 1);
    mProgressLabel1.setText(Message.Arg(AbstractApplication.GetStringBundle(),
        "kw.wbtm.progress", Integer.toString(mProgressBar1.getValue()),
        Integer.toString(mProgressBar1.getMaximum())));
  }
}
