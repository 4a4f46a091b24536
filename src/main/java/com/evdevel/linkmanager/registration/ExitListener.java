/*
 * Ends the process with status 0 through AbstractApplication.Exit, both when a window it listens
 * to is closing and when an action source it is attached to fires.
 */
package com.evdevel.linkmanager.registration;

import com.evdevel.AbstractApplication;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class ExitListener extends WindowAdapter implements ActionListener {
  @Override
  public void windowClosing(WindowEvent event) {
    AbstractApplication.Exit(0);
  }

  public void actionPerformed(ActionEvent evt) {
    AbstractApplication.Exit(0);
  }
}
