/*
 * Wizard page that collects proxy server, port and optional credentials, then either requests a
 * license online or activates one offline. The constructor builds the panel, overwrites its fields
 * from the default proxy settings and shows the page. validateInput copies the text fields into
 * proxyHost, proxyPort, proxyUser and proxyPass, which saveProxySettings later writes to
 * application storage; until it runs they hold empty strings. The static online flag and the
 * licenseId and licenseKey pair set by setOnline and setLicense are shared by every instance and
 * steer moveNext and activateLicense. goBack saves with the proxy turned off and returns to the
 * customer info page.
 */
package com.evdevel.linkmanager.registration;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.LicenseManager;
import com.evdevel.linkmanager.LinkManager;
import com.evdevel.linkmanager.ui.RegisterDialog;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.util.Message;
import com.evdevel.util.PasswordCipher;
import com.evdevel.util.ProxySettings;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.logging.Level;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class ExpirationChecker extends DialogBase
{
  ///////////////////////// Proxy Dialog //////////////////////////
  private JTextField serverField = new JTextField();
  private JTextField portField = new JTextField();
  private JTextField userField = new JTextField();
  private JTextField passwordField = new JPasswordField();
  private JCheckBox ntlmCheckBox = new JCheckBox();

  private String customerName;
  private String customerKey;

  /**
   * Static, so the choice made through setOnline holds for every later instance; it starts true.
   */
  private static boolean online = true;
  private String proxyHost = new String("");
  private String proxyPort = new String("");
  private String proxyUser = new String("");
  private String proxyPass = new String("");
  /**
   * Static and filled only by setLicense; activateLicense sends licenseKey and moveNext passes
   * licenseId, so both are null until setLicense is called.
   */
  private static String licenseKey;
  private static String licenseId;

  public ExpirationChecker(String name, String company)
  {
    // Uses the step2.png page image.
    super(2);
    customerName = name;
    customerKey = company;
    SetMainPanel(createPanel());
    // Runs after createPanel, so the stored port replaces the 8080 that createServerPanel wrote
    // into portField.
    loadProxySettings();
    SetButtonPanel(3);
    ShowDialog();
  }

  public static void setOnline(boolean value)
  {
    online = value;
  }

  public static boolean getOnline()
  {
    return online;
  }

  public static void setLicense(String id, String key)
  {
    licenseId = id;
    licenseKey = key;
  }

  @Override
  protected JPanel createPanel()
  {
    JPanel panel = new JPanel();
    GridBagLayout layout = new GridBagLayout();
    GridBagConstraints constraints = new GridBagConstraints();

    panel.setLayout(layout);

    // Row 0 stays empty: gridy is moved to 1 before the first label is placed, and the four
    // components fill rows 1 to 4.
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.gridwidth = 1;
    constraints.weightx = 1.0d;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.insets = new Insets(0, 5, 2, 0);
    constraints.anchor = GridBagConstraints.NORTHWEST;

    String proxyText = SetHTMLTags(resources.getString("reg.proxy.info"), false);
    JLabel labl_proxyInfo = new JLabel(proxyText);
    constraints.gridy = 1;
    layout.setConstraints(labl_proxyInfo, constraints);

    JPanel proxyPanel = createServerPanel();
    constraints.gridy = 2;
    layout.setConstraints(proxyPanel, constraints);

    JPanel authPanel = createAuthPanel();
    constraints.gridx = 0;
    constraints.gridy = 3;
    layout.setConstraints(authPanel, constraints);

    //Set note info text
    String noteText = SetHTMLTags(resources.getString("reg.proxy.note"), false);
    JLabel labl_noteInfo = new JLabel(noteText);
    constraints.gridy = 4;
    layout.setConstraints(labl_noteInfo, constraints);

    panel.add(labl_proxyInfo);
    panel.add(proxyPanel);
    panel.add(authPanel);
    panel.add(labl_noteInfo);
    return panel;
  }

  private JPanel createServerPanel()
  {

    JPanel proxyPanel = new JPanel(new GridBagLayout());
    String proxygroup = resources.getString("reg.proxy.pserver");
    proxyPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.
        createEtchedBorder(), proxygroup, TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, dialogFont));

    GridBagConstraints constraints = new GridBagConstraints();

    proxyPanel.setFont(dialogFont);

    JLabel serverLabel = createLabel(resources.getString("reg.proxy.server"));
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.insets = new Insets(0, 5, 2, 5);
    constraints.anchor = GridBagConstraints.NORTHWEST;
    proxyPanel.add(serverLabel, constraints);
    constraints.gridx = 1;
    constraints.weightx = 1.0d;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    proxyPanel.add(serverField, constraints);

    JLabel portLabel = createLabel(resources.getString("ftp.port"));
    constraints.gridx = 0;
    constraints.gridy = 1;
    constraints.weightx = 0.0d;
    constraints.fill = GridBagConstraints.NONE;
    proxyPanel.add(portLabel, constraints);
    constraints.gridx = 1;
    constraints.weightx = 1.0d;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    proxyPanel.add(portField, constraints);

    constraints.gridx = 0;
    // gridy goes from 1 to 2, so the glue sits below the port row, spanning both columns.
    constraints.gridy++;
    constraints.gridwidth = 2;
    proxyPanel.add(Box.createGlue(), constraints);

    portField.setText(Integer.toString(8080));
    return proxyPanel;
  }

  private JPanel createAuthPanel()
  {
    JPanel authPanel = new JPanel(new GridBagLayout());
    String authgroup = resources.getString("reg.proxy.aut");
    authPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.
        createEtchedBorder(), authgroup, TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, dialogFont));

    GridBagConstraints constraints = new GridBagConstraints();

    JLabel userLabel = createLabel(resources.getString("reg.proxy.user"));
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.gridwidth = 1;
    constraints.weightx = 0.0d;
    constraints.insets = new Insets(0, 0, 2, 2);
    constraints.anchor = GridBagConstraints.NORTHWEST;

    authPanel.add(userLabel, constraints);
    constraints.gridx = 1;
    constraints.weightx = 1.0d;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    authPanel.add(userField, constraints);

    JLabel passLabel = createLabel(resources.getString("pref.tab.proxy.pass"));
    constraints.gridx = 0;
    constraints.gridy = 1;
    constraints.fill = GridBagConstraints.NONE;
    constraints.weightx = 0.0d;
    authPanel.add(passLabel, constraints);
    constraints.gridx = 1;
    constraints.weightx = 1.0d;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    authPanel.add(passwordField, constraints);

    constraints.gridx = 0;
    constraints.gridy = 2;
    constraints.gridwidth = 2;
    ntlmCheckBox.setText(resources.getString("ntlm.proxy.auth"));
    // Style 0 is Font.PLAIN, size 11.
    ntlmCheckBox.setFont(new Font("Dialog", 0, 11));
    constraints.fill = GridBagConstraints.NONE;
    constraints.weightx = 0.0d;
    authPanel.add(ntlmCheckBox, constraints);

    constraints.gridx = 0;
    // gridy goes from 2 to 3 for the trailing glue row.
    constraints.gridy++;
    constraints.gridwidth = 2;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.weightx = 1.0d;
    authPanel.add(Box.createGlue(), constraints);

    return authPanel;
  }

  // Validate the information entered in this dialog
  @Override
  protected boolean validateInput()
  {
    // Host and port are trimmed, user and password are not, so a user of a single space still
    // counts as non-empty in saveProxySettings.
    proxyHost = serverField.getText().trim();
    proxyPort = portField.getText().trim();
    proxyUser = userField.getText();
    proxyPass = passwordField.getText();

    boolean step2Ok = true;
    // Host is checked before port: with both empty only the server warning is set and the server
    // field gets focus.
    if (proxyHost.equals(""))
    {
      errorMessage = resources.getString("reg.proxy.serverwarning");
      serverField.requestFocus();
      step2Ok = false;
    }
    else if (proxyPort.equals(""))
    {
      errorMessage =
          resources.getString("reg.proxy.portwarning");
      portField.requestFocus();
      step2Ok = false;
    }
    // Port is only checked for emptiness; text such as abc passes.
    return step2Ok;
  }

  @Override
  protected void moveNext(boolean override)
  {
    // Always saved with UseProxy true before moving on, then storage is reloaded so the new values
    // are read back.
    saveProxySettings(true); //save settings
    Application.GetStorage().reload();

    if (online)
    {
      // Online: closes this page and opens the license request dialog, requesting the license
      // before showing it.
      closeIfFinished();
      LicenseRequestDialog g1 = new LicenseRequestDialog(customerName,
          customerKey, true);
      g1.requestLicense();
      g1.ShowDialog();
    }
    else
    {
      // Offline: hides this window while activateLicense runs, shows it again and stays on this
      // page if activation fails, and on success reloads the license and starts the application.
      dialogWindow.setVisible(false);
      RegisterDialog g1 = new RegisterDialog(null);
      if(!activateLicense(licenseId, UserInterface.GetFrame()))
      {
        dialogWindow.setVisible(true);
        return;
      }
      else
      {
        LicenseManager.reloadLicense();
        LinkManager.StartApplication();
      }
    }

  }

  /**
   * Returns true only when the id is non-null, is 32 characters after trimming, and the license
   * check gives no error code; the trimmed id is then stored.
   */
  public boolean activateLicense(String id, JFrame frame)
  {
    Preferences prefs = Preferences.userNodeForPackage(Application.class);
    String codIntrodus = id;

    // A null id, for example when setLicense was never called, fails without showing a message.
    if (codIntrodus == null)
    {
      return false;
    }

    codIntrodus = codIntrodus.trim();
    // Length is taken after trimming: 32 characters with surrounding spaces pass, 31 or 33 show
    // the id error.
    if (codIntrodus.length() != 32)
    {
      JOptionPane.showMessageDialog(frame,
      resources.getString("getlic.err.id"),
      resources.getString("error"),
      JOptionPane.ERROR_MESSAGE);
      return false;
    }

    // The wait cursor is shown only when a frame is given; the check runs either way.
    if (frame != null)
    {
      frame.setCursor(Cursor.getPredefinedCursor(Cursor.
          WAIT_CURSOR));
    }
    int refCode = 0;
    ProxySettings proxySettings = AbstractApplication.GetDefaultProxySettings();

    // serverMode is an inherited field; in server mode the silent check is used and no license key
    // is sent.
    if (!serverMode)
    {
      refCode = LicenseManager.checkLicense(codIntrodus,
                                  licenseKey,
                                  proxySettings);
    }
    else
    {
      refCode = LicenseManager.checkLicenseSilently(
          codIntrodus,
          null,
          proxySettings);
    }

    if (frame != null)
    {
      frame.setCursor(Cursor.getPredefinedCursor(Cursor.
          DEFAULT_CURSOR));
    }

    // Only -2 to -5 are treated as failures; any other return value, zero included, falls through
    // to the success path.
    switch (refCode)
    {
      case -2:
                         // Problems with license id
        JOptionPane.showMessageDialog(frame,
                                      ( resources.getString(
            "getlic.err.id")),
                                      resources.getString("error"),
                                      JOptionPane.ERROR_MESSAGE);
        return false;
      case -3:
                         // Problems communicating with the server
        String message = resources.getString("getlic.err.download");
        // For -3 the proxy note is appended on a new line only when the default proxy settings are
        // enabled.
        if (Application.GetDefaultProxySettings().isEnabled())
        {
          message = message + "\n" +
              resources.getString("reg.proxy.senderror.info");
        }
        JOptionPane.showMessageDialog(frame,
                                      message,
                                      resources.getString("error"),
                                      JOptionPane.ERROR_MESSAGE);
        return false;
      case -4:
        // Shows the download error in a plain message dialog with the default title and type.
        JOptionPane.showMessageDialog(frame,
                                      ( resources.getString(
            "getlic.err.download")));
        return false;
      case -5:
                         // Proxy Authentication error
        JOptionPane.showMessageDialog(frame,
                                      ( resources.getString(
            "proxyauth1")),
                                      resources.getString("error"),
                                      JOptionPane.ERROR_MESSAGE);
        return false;
    }

    // success!
    JOptionPane.showMessageDialog(null,
                                  Message.Arg(resources, "getlic.ok.msg"),
                                  Message.Arg(resources, "getlic.ok.title"),
                                  JOptionPane.INFORMATION_MESSAGE);

    //Remove protection "once a day"
    prefs = Preferences.userNodeForPackage(Application.class);
    // Both protection flags are cleared in the package's user preferences once activation
    // succeeds.
    prefs.putBoolean("OneDayProtection", false);

    //Remove protection "once a month"
    prefs.putBoolean("OneMonthProtection", false);

    LicenseManager.storeLicenseId(codIntrodus);
    return true;
  }

  @Override
  protected void goBack()
  {
    // Going back stores UseProxy false along with whatever the proxy fields last held, then opens
    // the customer info page with the same name and company.
    saveProxySettings(false);
    ProxySettings proxySettings = Application.GetDefaultProxySettings();
    closeIfFinished();
    CustomerInfoDialog g2 = new CustomerInfoDialog(customerName, customerKey);

  }

  private void saveProxySettings(boolean up)
  {
    Application.GetApplicationStorage().putBoolean("UseProxy", up);

    Application.GetApplicationStorage().putString("ProxyServer", proxyHost);
    Application.GetApplicationStorage().putString("ProxyPort", proxyPort);

    // Authentication is flagged only when both user and password are non-empty: user bob with an
    // empty password stores false, though bob is still written as ProxyUser.
    boolean useProxyAuth = !(proxyUser.length() == 0 ||
                             proxyPass.length() == 0);
    Application.GetApplicationStorage().putBoolean("UseProxyAuth", useProxyAuth);

    Application.GetApplicationStorage().putString("ProxyUser", proxyUser);

    //write password
    try
    {
      // The field itself is overwritten with the encrypted text; if encryption throws, a warning
      // is logged and the value written below is the text as entered.
      proxyPass = PasswordCipher.encrypt(proxyPass);
    }
    catch (Exception e)
    {
      AbstractApplication.Log(Level.WARNING,
                                 Message.Arg(resources, "encryption.error"), e);
    }
    Application.GetApplicationStorage().putString("ProxyPass", proxyPass);
    Application.GetApplicationStorage().putBoolean("ProxyNtlm", ntlmCheckBox.isSelected());

    // Called after all values are put; moveNext reloads storage only after this returns.
    Application.GetApplicationStorage().flush();

  }

  private void loadProxySettings()
  {
    ProxySettings proxySettings = Application.GetDefaultProxySettings();
    String proxyServer = proxySettings.getHost();
    serverField.setText(proxyServer);
    int port = proxySettings.getPort();
    portField.setText(Integer.toString(port));

    // User, password and NTLM are loaded only when the saved settings use authentication;
    // otherwise those fields stay empty and the box unchecked.
    if (proxySettings.usesAuthentication())
    {
      String proxyUser = proxySettings.getUser();
      userField.setText(proxyUser);
      String proxyPass = proxySettings.getPassword();
      passwordField.setText(proxyPass);
      ntlmCheckBox.setSelected(proxySettings.usesNtlm());

    }
  }

}
