/*
 * Trial page of the registration wizard: it builds a panel of a title label and a text label from
 * resources. Next always proceeds, since validation has nothing to check, and opens
 * CustomerInfoDialog with both static flags set true. Back returns to WelcomeDialog.
 */
package com.evdevel.linkmanager.registration;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Trial page of the registration: tells what the trial gives and goes on to the customer details
 * that the trial request sends.
 */
public class EditionRegistration extends DialogBase {

  public EditionRegistration(String image, boolean show) {
    super(image);
    // The main panel is set before the button panel; with show false the dialog is built but not
    // displayed.
    SetMainPanel(createPanel());
    SetButtonPanel(3);
    if (show)
      ShowDialog();
  }

  @Override
  protected JPanel createPanel() {
    JPanel mainPanel = new JPanel();
    GridBagLayout gridbag = new GridBagLayout();
    GridBagConstraints gbConstraints = new GridBagConstraints();
    mainPanel.setLayout(gridbag);

    JLabel title = new JLabel(SetHTMLTags(resources.getString("reg.trial.title"), true));
    gbConstraints.gridx = 0;
    gbConstraints.gridy = 0;
    gbConstraints.weightx = 1.0d;
    gbConstraints.fill = GridBagConstraints.HORIZONTAL;
    gbConstraints.insets = new Insets(0, 5, 15, 0);
    gbConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridbag.setConstraints(title, gbConstraints);
    mainPanel.add(title);

    JLabel text = new JLabel(SetHTMLTags(resources.getString("reg.trial.text"), false));
    // The same constraints object is reused, so only gridy and insets change here and the other
    // settings carry over from the title.
    gbConstraints.gridy = 1;
    gbConstraints.insets = new Insets(0, 5, 5, 0);
    gridbag.setConstraints(text, gbConstraints);
    mainPanel.add(text);
    return mainPanel;
  }

  @Override
  protected boolean validateInput() {
    return true;
  }

  @Override
  protected void moveNext(boolean validateResult) {
    closeIfFinished();
    // validateResult is ignored. Both flags are set true before the dialog is constructed, whereas
    // RegistrationWizard sets them false.
    CustomerInfoDialog.setCustomerInfoMode(true);
    ExpirationChecker.setOnline(true);
    new CustomerInfoDialog();
  }

  @Override
  protected void goBack() {
    closeIfFinished();
    new WelcomeDialog();
  }
}
