/*
 * Opens the registration wizard with a welcome page that asks whether to get a trial or enter a
 * purchased license. Its texts vary with server mode, and it has a clickable support link. The two
 * radio buttons share a ButtonGroup, and the initial choice follows ExpirationChecker.getOnline().
 * On next, trial goes to EditionRegistration outside server mode, or in server mode to
 * CustomerInfoDialog in customer-info mode with online set; already-purchased goes to
 * CustomerInfoDialog in license-id mode with online cleared.
 */
package com.evdevel.linkmanager.registration;

import com.evdevel.AbstractApplication;
import com.evdevel.util.LinkLabelListener;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class WelcomeDialog extends DialogBase {

  private JRadioButton alreadyPurchasedButton;

  private JRadioButton trialButton;

  public WelcomeDialog() {
    super(1);
    // The buttons are created before createPanel runs because createPanel sets their text, font,
    // layout and selection.
    alreadyPurchasedButton = new JRadioButton();
    trialButton = new JRadioButton();
    SetMainPanel(createPanel());
    SetButtonPanel(0);
    com.evdevel.linkmanager.Splash.HideSplash();
    ShowDialog();
  }

  @Override
  protected JPanel createPanel() {
    JPanel mainPanel = new JPanel();

    GridBagLayout gridbag = new GridBagLayout();
    GridBagConstraints gbConstraints = new GridBagConstraints();
    mainPanel.setLayout(gridbag);

    String text1 = resources.getString("welcome.text1");
    String text2 = null;
    if (!serverMode)
      text2 = resources.getString("reg.wel.please");
    else
      text2 = resources.getString("reg.wel.please.server");

    String text3 = resources.getString("reg.wel.quest");
    String text4 = resources.getString("reg.wel.quest1");

    text1 = SetHTMLTags(text1, true);
    text2 = SetHTMLTags(text2, false);
    text3 = SetHTMLTags(text3, false);
    text4 = SetHTMLTags(text4, false);

    JLabel contentLabel1 = new JLabel(text1);
    gbConstraints.gridx = 0;
    gbConstraints.gridy = 0;
    gbConstraints.gridheight = 1;
    gbConstraints.weightx = 1.0d;
    gbConstraints.fill = GridBagConstraints.HORIZONTAL;
    gbConstraints.insets = new Insets(0, 5, 15, 0);
    gbConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridbag.setConstraints(contentLabel1, gbConstraints);

    gbConstraints.insets = new Insets(0, 5, 5, 0);
    JLabel contentLabel2 = new JLabel(text2);
    gbConstraints.gridy = 1;
    gridbag.setConstraints(contentLabel2, gbConstraints);

    JLabel contentLabel3 = new JLabel(text3);
    gbConstraints.gridy = 2;
    gridbag.setConstraints(contentLabel3, gbConstraints);

    final String SUPPORT_URL = "http://www.vendor.example/support.html";
    JLabel contentLabel5 = new JLabel(SUPPORT_URL);
    contentLabel5.setForeground(Color.blue.darker());
    // Clicking the blue label opens the support page through the application's browser opener.
    contentLabel5.addMouseListener(new LinkLabelListener(contentLabel5, AbstractApplication.GetBrowserOpener(), SUPPORT_URL));
    gbConstraints.gridy = 3;
    gridbag.setConstraints(contentLabel5, gbConstraints);

    JLabel contentLabel4 = new JLabel(text4);
    gbConstraints.gridy = 4;
    gridbag.setConstraints(contentLabel4, gbConstraints);

    mainPanel.add(contentLabel1);
    mainPanel.add(contentLabel2);
    mainPanel.add(contentLabel3);
    mainPanel.add(contentLabel5);
    mainPanel.add(contentLabel4);

    if (!serverMode)
      alreadyPurchasedButton.setText(resources.getString("reg.already.purchased.check"));
    else
      alreadyPurchasedButton.setText(resources.getString("reg.already.purchased.check.server"));
    alreadyPurchasedButton.setFont(dialogFont);
    gbConstraints.gridx = 0;
    // Purchased goes in row 6 and trial in row 5, so trial appears above even though it is added
    // later; gridy sets the visual order, not add order.
    gbConstraints.gridy = 6;
    gbConstraints.gridwidth = 3;
    gbConstraints.anchor = GridBagConstraints.WEST;
    gbConstraints.insets = new Insets(5, 5, 0, 0);
    gridbag.setConstraints(alreadyPurchasedButton, gbConstraints);
    mainPanel.add(alreadyPurchasedButton);

    trialButton.setText(resources.getString("get.trial"));
    trialButton.setFont(dialogFont);
    gbConstraints.gridx = 0;
    gbConstraints.gridy = 5;
    gbConstraints.gridwidth = 3;
    gbConstraints.anchor = GridBagConstraints.WEST;
    gbConstraints.insets = new Insets(5, 5, 0, 0);
    gridbag.setConstraints(trialButton, gbConstraints);
    mainPanel.add(trialButton);

    // The group keeps the two choices exclusive, and the two setSelected calls pick exactly one of
    // them from the same flag.
    ButtonGroup group = new ButtonGroup();
    group.add(trialButton);
    group.add(alreadyPurchasedButton);
    trialButton.setFocusable(false);
    alreadyPurchasedButton.setFocusable(false);
    // moveNext calls ExpirationChecker.setOnline on the purchased path and on the server-mode
    // trial path, so a welcome page reopened later, for example from CustomerInfoDialog.goBack,
    // starts on that earlier choice.
    trialButton.setSelected(com.evdevel.linkmanager.registration.ExpirationChecker.getOnline());
    alreadyPurchasedButton.setSelected(!com.evdevel.linkmanager.registration.ExpirationChecker.getOnline());

    return mainPanel;
  }

  protected void onShow() {
  }

  @Override
  protected boolean validateInput() {
    return true;
  }

  @Override
  protected void moveNext(boolean validateResult) {
    closeIfFinished();
    // The static mode flag is set before each CustomerInfoDialog is created, because its
    // constructor builds the panel from that flag.
    if (trialButton.isSelected()) {
      if (!serverMode) {
        new EditionRegistration("com/evdevel/ui/images/step1.png", true);
      }
      else {
        CustomerInfoDialog.setCustomerInfoMode(true);
        ExpirationChecker.setOnline(true);
        new CustomerInfoDialog();
      }
    }
    else {
      CustomerInfoDialog.setCustomerInfoMode(false);
      ExpirationChecker.setOnline(false);
      new CustomerInfoDialog();
    }
  }

  /**
   * Empty; this is the first page of the wizard.
   */
  @Override
  protected void goBack() {
  }
}
