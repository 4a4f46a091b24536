/*
 * Shows the last page of the registration wizard: a thank-you heading and three text rows, one of
 * which is filled with the project count from LicenseManager. The constructor builds the panel,
 * relabels the next button as finish, disables back, hides the splash and shows the dialog.
 * Pressing finish closes the window. Outside server mode it then reloads the license and starts
 * the application; in server mode it only closes.
 */
package com.evdevel.linkmanager.registration;

import com.evdevel.linkmanager.LicenseManager;
import com.evdevel.linkmanager.LinkManager;
import com.evdevel.linkmanager.Splash;
import com.evdevel.util.Message;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class CompletionDialog extends DialogBase {

  public CompletionDialog() {
    this (false);
  }

  public CompletionDialog (boolean moveNext) {
    super(3);
    SetMainPanel(createPanel());
    SetButtonPanel(3);
    nextButton.setText(Message.Arg(resources, "finish"));

    // Back is disabled because goBack does nothing on this final page.
    backButton.setEnabled(false);
    nextButton.setEnabled(true);

    Splash.HideSplash();
    ShowDialog();
  }

  @Override
  protected JPanel createPanel() {
    JPanel mainPanel = new JPanel();
    GridBagLayout gridbag = new GridBagLayout();
    GridBagConstraints gbConstraints = new GridBagConstraints();
    mainPanel.setLayout(gridbag);

    String text1 = resources.getString("reg.thank.thank");
    text1 = SetHTMLTags(text1, true);

    JLabel contentLabel1 = new JLabel(text1);
    gbConstraints.gridx = 0;
    gbConstraints.gridy = 0;
    gbConstraints.gridheight = 1;
    gbConstraints.weightx = 1.0d;
    gbConstraints.fill = GridBagConstraints.HORIZONTAL;
    gbConstraints.insets = new Insets(0, 5, 15, 0);
    gbConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridbag.setConstraints(contentLabel1, gbConstraints);
    mainPanel.add(contentLabel1);

    // The project count is boxed to an Integer so it can fill the message argument.
    String text2 = Message.Arg(resources, "registration.complete.text1",
        Integer.valueOf(LicenseManager.getProjectCount()));
    text2 = SetHTMLTags(text2, false);

    JLabel contentLabel2 = new JLabel(text2);
    // Rows 1 to 3 reuse the row-0 constraints and change only gridy, so they keep its fill,
    // weight, northwest anchor and insets.
    gbConstraints.gridy = 1;
    gridbag.setConstraints(contentLabel2, gbConstraints);
    mainPanel.add(contentLabel2);

    text2 = resources.getString("registration.complete.text2");
    text2 = SetHTMLTags(text2, false);

    contentLabel2 = new JLabel(text2);
    gbConstraints.gridy = 2;
    gridbag.setConstraints(contentLabel2, gbConstraints);
    mainPanel.add(contentLabel2);

    text2 = resources.getString("registration.complete.text3");
    text2 = SetHTMLTags(text2, false);

    contentLabel2 = new JLabel(text2);
    gbConstraints.gridy = 3;
    gridbag.setConstraints(contentLabel2, gbConstraints);
    mainPanel.add(contentLabel2);

    return mainPanel;
  }

  @Override
  protected boolean validateInput() {
    return true;
  }

  @Override
  protected void moveNext(boolean validateResult) {
    // closeIfFinished runs first in both branches, so the dialog is gone before the license reload
    // and the application start.
    if (!serverMode) {
      closeIfFinished();
      // refresh the license
      LicenseManager.reloadLicense();
      LinkManager.StartApplication();
    }
    else {
      closeIfFinished();
    }
  }

  /**
   * Empty, matching the back button disabled in the constructor.
   */
  @Override
  protected void goBack() {
  }
}
