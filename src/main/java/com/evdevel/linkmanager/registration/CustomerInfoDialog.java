/*
 * Collects either customer details for a trial request or a license id to activate, depending on
 * the static customerInfoMode flag, which the caller sets before construction. The constructor
 * builds the panel, whose texts, rows and input panel all depend on that flag, then shows the
 * dialog. On next, the proxy choice is saved to preferences. Without a proxy, trial mode opens
 * LicenseRequestDialog with the validated name and email, while license mode runs activateLicense
 * and starts the application on success. With a proxy, the entered id, machineId and details go to
 * ExpirationChecker. Back returns to EditionRegistration or WelcomeDialog.
 */
package com.evdevel.linkmanager.registration;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.LicenseManager;
import com.evdevel.linkmanager.LinkManager;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.util.LinkLabelListener;
import com.evdevel.util.Message;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class CustomerInfoDialog extends DialogBase {

  private JTextField nameField = new JTextField();
  private JTextField emailField = new JTextField();
  private JLabel nameLabel;
  private JLabel emailLabel;

  private String customerName;
  private String customerEmail;
  private JTextField licenseIdField = new JTextField();
  private javax.swing.JCheckBox proxyCheckBox;

  /**
   * Starts from the stored UseProxy preference, or false when none is stored; the proxy checkbox
   * listener keeps it current and moveNext writes it back under the same key.
   */
  private boolean useProxy = Preferences.userNodeForPackage(Application.class).getBoolean("UseProxy", false);
  private String machineId;
  private static final String privacyPolicyUrl = new String("http://www.vendor.example/privacy-policy.html");

  private JCheckBox detailsCheckBox;
  /**
   * Static, so every instance shares it, and it must be set before the constructor runs because
   * createPanel and createInputPanel read it while building; WelcomeDialog sets it right before
   * opening this dialog, and goBack reads it again.
   */
  private static boolean customerInfoMode = true; // used at online registration or license select.

  public static void setCustomerInfoMode(boolean customerInfoM) {
    customerInfoMode = customerInfoM;
  }

  public CustomerInfoDialog() {
    super(2);
    SetMainPanel(createPanel());
    SetButtonPanel(3);
    if (LicenseManager.isAltLicensePath()) {
      backButton.setEnabled(false);
    }
    ShowDialog();
  }

  /**
   * Reopens the page with earlier entries; a non-null email makes the details checkbox start
   * checked with the fields enabled.
   */
  public CustomerInfoDialog(String name, String email) {
    super(2);
    this.customerName = name;
    this.customerEmail = email;

    SetMainPanel(createPanel());
    SetButtonPanel(3);
    if (LicenseManager.isAltLicensePath()) {
      backButton.setEnabled(false);
    }
    ShowDialog();
  }

  @Override
  protected JPanel createPanel() {
    JPanel mainPanel = new JPanel();
    GridBagLayout gridbag = new GridBagLayout();
    GridBagConstraints gbConstraints = new GridBagConstraints();

    mainPanel.setLayout(gridbag);
    // Heading and subheading text depend on the mode; the grid rows are 0 heading, 1 subheading, 2
    // details checkbox (trial mode only), 3 input panel, 4 proxy checkbox, 5 note and 6 privacy
    // link.
    String text1 = null;
    if (customerInfoMode)
      text1 = resources.getString("reg.custinfo.please");
    else
      text1 = resources.getString("reg.details");
    text1 = SetHTMLTags(text1, true);

    JLabel contentLabel1 = new JLabel(text1);
    gbConstraints.weightx = 1.0d;
    gbConstraints.fill = GridBagConstraints.HORIZONTAL;
    gbConstraints.gridx = 0;
    gbConstraints.gridy = 0;
    gbConstraints.gridheight = 1;
    gbConstraints.gridwidth = 2;
    gbConstraints.insets = new Insets(0, 5, 15, 0);
    gbConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridbag.setConstraints(contentLabel1, gbConstraints);

    // Only the insets change; the two-column width, horizontal fill and northwest anchor carry
    // over from the heading row.
    gbConstraints.insets = new Insets(0, 5, 0, 0);
    String text2 = null;
    if (customerInfoMode)
      text2 = resources.getString("reg.custinfo.req");
    else
      text2 = resources.getString("reg.lic.email");
    text2 = SetHTMLTags(text2, false);
    JLabel contentLabel2 = new JLabel(text2);
    gbConstraints.gridy = 1;
    gridbag.setConstraints(contentLabel2, gbConstraints);

    // Must run before the enabling code further down, since createCustomerPanel is what assigns
    // nameLabel and emailLabel.
    JPanel textPanel = createInputPanel();
    nameField.setText(customerName);
    emailField.setText(customerEmail);

    gbConstraints.gridy = 3;
    gbConstraints.insets = new Insets(2, 5, 2, 0);
    gbConstraints.fill = GridBagConstraints.HORIZONTAL;
    gbConstraints.weightx = 1.0d;
    gridbag.setConstraints(textPanel, gbConstraints);

    gbConstraints.fill = GridBagConstraints.HORIZONTAL;
    gbConstraints.weightx = 0d;
    String text3 = resources.getString("reg.custinfo.note");
    text3 = SetHTMLTags(text3, false);
    JLabel contentLabel3 = new JLabel(text3);
    gbConstraints.gridx = 0;
    gbConstraints.gridy = 5;
    gbConstraints.gridwidth = 2;
    gbConstraints.insets = new Insets(0, 5, 0, 0);
    gbConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridbag.setConstraints(contentLabel3, gbConstraints);

    gbConstraints.insets = new Insets(0, 5, 2, 0);
    JLabel contentLabel4 = new JLabel(privacyPolicyUrl);
    contentLabel4.setForeground(Color.blue.darker());
    // Clicking the blue label opens the privacy policy page through the application's browser
    // opener.
    contentLabel4.addMouseListener(new LinkLabelListener(contentLabel4, Application.GetBrowserOpener(), privacyPolicyUrl));
    gbConstraints.gridy = 6;
    gridbag.setConstraints(contentLabel4, gbConstraints);

    proxyCheckBox = new JCheckBox(resources.getString("reg.user.proxy.choice"));
    proxyCheckBox.setFont(new Font("Dialog", Font.PLAIN, 11));
    proxyCheckBox.setSelected(useProxy);
    proxyCheckBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        JCheckBox sourceCheckBox = (JCheckBox) evt.getSource();
        useProxy = sourceCheckBox.isSelected();
      }
    });

    // The proxy checkbox sits in row 4 with a small top inset; the insets are then reset to zero,
    // so the details checkbox gets none.
    gbConstraints.insets = new Insets(3, 0, 0, 0);
    gbConstraints.gridy = 4;
    gridbag.setConstraints(proxyCheckBox, gbConstraints);
    gbConstraints.insets = new Insets(0, 0, 0, 0);

    String detailsCheckBoxLabel = Message.Arg(resources, "name.mail");
    detailsCheckBoxLabel = SetHTMLTags(detailsCheckBoxLabel, false);
    detailsCheckBox = new JCheckBox(detailsCheckBoxLabel);
    detailsCheckBox.setFocusable(false);
    detailsCheckBox.setSelected(useProxy);
    // Toggling details enables or disables both fields and their labels together; validateInput
    // reads the same selection to decide whether to check or clear them.
    detailsCheckBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        boolean newValue = detailsCheckBox.isSelected();
        nameField.setEnabled(newValue);
        emailField.setEnabled(newValue);
        nameLabel.setEnabled(newValue);
        emailLabel.setEnabled(newValue);
      }
    });
    gbConstraints.gridy = 2;
    // Outside trial mode the details checkbox is given constraints but never added. It stays
    // unchecked unless an email was passed in, and validateInput then sets name and email to null.
    if (customerInfoMode) {
      gridbag.setConstraints(detailsCheckBox, gbConstraints);
    }

    // Replaces the selection taken from useProxy. Details start checked, with the fields enabled,
    // only when a non-null email came through the constructor; the no-argument constructor leaves
    // it null, so they start unchecked and disabled.
    boolean useDetails = customerEmail != null;
    detailsCheckBox.setSelected(useDetails);
    nameField.setEnabled(useDetails);
    emailField.setEnabled(useDetails);
    nameLabel.setEnabled(useDetails);
    emailLabel.setEnabled(useDetails);

    mainPanel.add(contentLabel1);
    mainPanel.add(contentLabel2);
    mainPanel.add(textPanel);
    mainPanel.add(contentLabel3);
    mainPanel.add(contentLabel4);
    mainPanel.add(proxyCheckBox);
    if (customerInfoMode)
      mainPanel.add(detailsCheckBox);
    return mainPanel;
  }

  /**
   * Both builders run in either mode because each sets fields used later. The customer panel
   * assigns nameLabel and emailLabel, and the license panel sets machineId and fills
   * licenseIdField. Only the second panel built is returned: the customer panel in trial mode, the
   * license panel otherwise.
   */
  private JPanel createInputPanel() {
    JPanel panel = null;
    if (customerInfoMode) {
      panel = createLicenseIdPanel();
      panel = createCustomerPanel();
    }
    else {
      panel = createCustomerPanel();
      panel = createLicenseIdPanel();
    }
    return panel;
  }

  private JPanel createLicenseIdPanel() {
    JLabel label = new JLabel(resources.getString("reg.reg.licID"));

    JPanel panel = new JPanel(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();

    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.WEST;
    panel.add(label, gbc);

    gbc.gridx = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 1d;

    // In server mode machineId and the field start empty; otherwise both hold
    // LicenseManager.getLicenseId(). machineId is later passed to the license check and to
    // ExpirationChecker.setLicense.
    machineId = serverMode ? "" : LicenseManager.getLicenseId();
    licenseIdField.setText(machineId);
    panel.add(licenseIdField, gbc);

    gbc.gridx = 0;
    gbc.gridy = 1;
    gbc.gridwidth = 2;
    panel.add(Box.createGlue(), gbc);

    return panel;
  }

  /**
   * Lays out two rows of label and field, with the labels at natural width and the fields
   * stretching, plus a glue row below; it assigns nameLabel and emailLabel as a side effect.
   */
  protected JPanel createCustomerPanel() {
    JPanel panel = new JPanel(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    nameLabel = createLabel(resources.getString("reg.custinfo.name"));
    gbc.weightx = 1d;
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.insets = new Insets(0, 0, 2, 0);
    gbc.anchor = GridBagConstraints.WEST;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 0d;
    panel.add(nameLabel, gbc);
    gbc.gridx = 1;
    gbc.insets = new Insets(0, 5, 2, 0);
    gbc.anchor = GridBagConstraints.WEST;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 1d;
    panel.add(nameField, gbc);

    emailLabel = createLabel(resources.getString("person.email"));
    gbc.gridx = 0;
    gbc.gridy = 1;
    gbc.fill = GridBagConstraints.NONE;
    gbc.insets = new Insets(0, 0, 2, 0);
    gbc.weightx = 0d;
    panel.add(emailLabel, gbc);
    gbc.gridx = 1;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = new Insets(0, 5, 2, 0);
    gbc.weightx = 1d;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    panel.add(emailField, gbc);

    gbc.gridy++;
    gbc.gridwidth = 2;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 1D;
    panel.add(Box.createGlue(), gbc);
    return panel;
  }

  @Override
  protected boolean validateInput() {
    // Fields are checked only when details are selected. On failure it sets errorMessage and
    // focuses the bad field; for example, a name of three spaces trims to empty and fails with the
    // name message before the email is examined. With details unselected, both values become null,
    // so later dialogs get no name or email.
    boolean validateResult = true;

    if (detailsCheckBox.isSelected()) {
      customerName = nameField.getText().trim();
      customerEmail = emailField.getText().trim();
      if (customerName.equals("")) {
        errorMessage = resources.getString("reg.custinfo.namecompl");
        validateResult = false;
        nameField.requestFocus();
      }
      else if (customerEmail.length() == 0 || !com.evdevel.util.validation.EmailValidator.isValid(customerEmail)) {
        errorMessage = resources.getString("reg.custinfo.emailcompl");
        validateResult = false;
        emailField.requestFocus();
      }
    }
    else {
      customerName = null;
      customerEmail = null;
    }
    return validateResult;
  }

  @Override
  protected void moveNext(boolean validateResult) {
    // Reads the checkbox state and saves it under UseProxy, the key the field initializer loads,
    // so the next run starts with the same choice.
    useProxy = proxyCheckBox.isSelected();
    Preferences.userNodeForPackage(Application.class).putBoolean("UseProxy", useProxy);
    if (!useProxy) {
      if (customerInfoMode) {
        closeIfFinished();
        // requestLicense starts the background request before ShowDialog displays the waiting
        // page; the outcome arrives later through that dialog's moveNext.
        LicenseRequestDialog licenseRequestDialog = new LicenseRequestDialog(customerName, customerEmail, useProxy);
        licenseRequestDialog.requestLicense();
        licenseRequestDialog.ShowDialog();
      }
      else {
        // The wizard window is hidden while activation shows its own message boxes. It is shown
        // again only when activation fails, so the id can be corrected; on success it stays
        // hidden.
        dialogWindow.setVisible(false);
        if (!activateLicense(licenseIdField.getText().trim(), UserInterface.GetFrame())) {
          dialogWindow.setVisible(true);
          return;
        }
        else {
          if (!serverMode) {
            //refresh the license
            LicenseManager.reloadLicense();
            LinkManager.StartApplication();
          }
        }
      }
    }
    else {
      closeIfFinished();
      // ExpirationChecker receives the typed id and machineId through a static setter before it is
      // constructed.
      ExpirationChecker.setLicense(licenseIdField.getText().trim(), machineId);
      new ExpirationChecker(customerName, customerEmail);
    }
  }

  /**
   * Returns true only when the trimmed id is exactly 32 characters and the license check returns a
   * code outside -2 to -5. Because trimming comes first, a 34-character entry with one space at
   * each end passes the length test, while 31 or 33 characters show the id error.
   */
  public boolean activateLicense(String newLicenseId, JFrame parent) {
    Preferences licensePrefs = Preferences.userNodeForPackage(Application.class);

    if (newLicenseId == null)
      return false;
    else
      newLicenseId = newLicenseId.trim();
    if (newLicenseId.length() != 32) {
      JOptionPane.showMessageDialog(parent,
          resources.getString("getlic.err.id"),
          resources.getString("error"),
          JOptionPane.ERROR_MESSAGE);
      return false;
    }
    int result = 0;
    // parent may be null, so the wait cursor is set only on a real frame and is reset after the
    // check returns.
    if (parent != null) {
      parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }
    if (!serverMode)
      result = LicenseManager.checkLicense(newLicenseId, machineId, null);
    else result = LicenseManager.checkLicenseSilently(newLicenseId, null, null);
    if (parent != null) {
      parent.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
    // Each known failure code shows its own message and returns false; any other value, including
    // 0, falls to default and counts as success.
    switch (result) {
      case -2: // invalid license id
        JOptionPane.showMessageDialog(parent,
            resources.getString("getlic.err.id"),
            resources.getString("error"),
            JOptionPane.ERROR_MESSAGE);
        return false;
      case -4: // server error
        JOptionPane.showMessageDialog(parent, resources.getString("getlic.err.download"));
        return false;
      case -3: // connection refused
        String refuseMessage = resources.getString("getlic.err.download");
        // For a refused connection, a proxy hint is appended when the default proxy settings have
        // a proxy enabled.
        if (Application.GetDefaultProxySettings().isProxyEnabled()) {
          refuseMessage += "\n" + resources.getString("reg.proxy.senderror.info");
        }
        JOptionPane.showMessageDialog(parent, refuseMessage, resources.getString("error"), JOptionPane.ERROR_MESSAGE);
        return false;
      case -5: // proxy authentication failed
        JOptionPane.showMessageDialog(parent, resources.getString("proxyauth1"),
            resources.getString("error"), JOptionPane.ERROR_MESSAGE);
        return false;
      default:
        JOptionPane.showMessageDialog(null,
            Message.Arg(resources, "getlic.ok.msg"),
            Message.Arg(resources, "getlic.ok.title"), JOptionPane.INFORMATION_MESSAGE);

        // Outside server mode both protection flags are cleared before the license is stored; in
        // server mode the id goes into application storage and the license is refreshed instead.
        if (!serverMode) {
          licensePrefs.putBoolean("OneDayProtection", false);
          licensePrefs.putBoolean("OneMonthProtection", false);
          LicenseManager.storeLicense(newLicenseId);
        }
        else {
          Application.GetStorage().getLicenseSettings().setLicenseId(newLicenseId);
          LicenseManager.refreshLicense(true);
        }
        return true;
    }
  }

  @Override
  protected void goBack() {
    closeIfFinished();
    // In trial mode outside server mode, back goes to the edition step, which
    // WelcomeDialog.moveNext opens in that case; every other combination returns to the welcome
    // page.
    if (customerInfoMode && !serverMode)
      new EditionRegistration("com/evdevel/ui/images/step1.png", true);
    else
      new WelcomeDialog();
  }
}
