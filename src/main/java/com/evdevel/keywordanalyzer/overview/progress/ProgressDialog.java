/*
 * Shows a modal dialog whose table lists the progress of each analyzed page from a
 * ProgressTableModel. Start launches the given worker thread, advances the model, then shows the
 * dialog. Because the dialog is modal, setVisible blocks the calling thread until Stop disposes
 * it. The worker reports through SetPageStep, SetURLItems and AddBadColumn, which pass straight to
 * the model. It polls IsStopped to see whether Cancel was pressed.
 */
package com.evdevel.keywordanalyzer.overview.progress;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.CustomScrollPane;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * 
 * Dialog showing the progress of analyzed web pages
 */
public class ProgressDialog extends JDialog {

  private ProgressTableModel mModel;
  
  private boolean isProgressStopped = false;

  public ProgressDialog(Frame owner) {
    super(owner, Message.Arg(AbstractApplication.GetStringBundle(), "error_report.title"), true);

    // The window's close button does nothing, so the dialog closes only through Stop, which also
    // sets the stopped flag.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    
    // create a data model
    mModel = new ProgressTableModel();

    ProgressTable table = new ProgressTable(mModel);
    CustomScrollPane scrollPane = new CustomScrollPane(table);

    // Add the scroll pane to this panel.
    setLayout(new BorderLayout());
    add(scrollPane, BorderLayout.CENTER);

    JButton cancel = new JButton(Message.Arg(AbstractApplication.GetStringBundle(), "button.cancel"));
    cancel.addActionListener(new ActionListener() {
      
      public void actionPerformed(ActionEvent e) {
        Stop();
      }
    });

    JPanel buttonsPanel = new JPanel();
    buttonsPanel.add(cancel);
    add(buttonsPanel, BorderLayout.SOUTH);
    
    setSize(600, 350);
    setLocationRelativeTo(owner);
  }

  /**
   * The fork is started before setVisible because setVisible blocks on a modal dialog. The model's
   * Start moves the page index from -2 to -1, which marks the first row as processing.
   */
  public void Start(Thread expensiveFork) {
    if (expensiveFork != null) {
      expensiveFork.start();
    }
    mModel.Start();
    
    setVisible(true);
  }
  
  public void SetPageStep(int mPageIndex, int pageStep) {
    mModel.SetPageStep(mPageIndex, pageStep);
  }
  
  /**
   * Synchronized together with IsStopped, so a worker thread polling the flag sees the value set
   * from the Cancel button on the event thread.
   */
  public synchronized void Stop() {
    isProgressStopped = true;
    SwingUtilities.invokeLater(new Runnable() {

      public void run() {
        ProgressDialog.this.dispose();
      }
    });
  }
  
  public synchronized boolean IsStopped() {
    return isProgressStopped;
  }
  
  public void SetURLItems(ArrayList mPages) {
    mModel.SetURLItems(mPages);

  }

  public boolean[] GetBadColumns() {
    return mModel.GetBadColumns();
  }

  public void AddBadColumn(int i) {
    mModel.AddBadColumn(i);

  }
}
