/*
 * Preferences page for FTP retry count, retry delay, connection and read timeouts and passive
 * mode, kept in the application storage under fixed keys. Static getters read each value from that
 * storage, or return the built-in default when no storage is available, so other code can read the
 * settings without an instance. buildPanel creates the fields and sets built. LoadSets and
 * SaveSets copy values between storage and fields, and both do nothing until the panel has been
 * built, because the fields exist only after that.
 */
package com.evdevel.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.ApplicationStorage;
import com.evdevel.ui.contexthelp.ContextHelpFactory;
import com.evdevel.ui.contexthelp.ContextHelpSet;
import com.evdevel.ui.util.NumberTextField;
import com.evdevel.util.Message;
import com.evdevel.util.prefs.PreferencesPanel;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * FTP settings panel.
 * Handles optional settings for FTP retry count, retry delay, timeouts and passive mode.
 */
public class FtpSettingsPanel extends PreferencesPanel {

  private ContextHelpSet contextHelp;
  private JTextField retryField;
  private JTextField delayField;
  private NumberTextField readTimeoutField;
  private NumberTextField connectionTimeoutField;
  private JCheckBox passiveModeCheckBox;
  /**
   * Cached on first use by getSettings and shared by every instance and by the static getters.
   */
  private static ApplicationStorage settingsStorage;

  private static final String retryKey = "FTPOption.FtpRetry";
  private static final String delayKey = "FTPOption.FtpDelay";
  private static final String passiveModeKey = "FTPOption.FtpMode";
  private static final String connectionTimeoutKey = "FTPOption.kFTPConnectionTimeout";
  private static final String readTimeoutKey = "FTPOption.kFTPReadTimeout";
  /**
   * Defaults used when storage is missing or holds no entry for the key.
   */
  private static final int defaultConnectionTimeout = 30;
  private static final int defaultReadTimeout = 15;
  private static final int defaultRetry = 10;
  private static final int defaultDelay = 5;
  private static final boolean defaultPassiveMode = false;

  /**
   * Starts unbuilt and sets four icons: the plain image twice, then the mouse-over and selected
   * images.
   */
  public FtpSettingsPanel() {
    built = false;
    ImageIcon[] icons = new ImageIcon[4];

    URL imgLocation = ClassLoader.getSystemResource("com/evdevel/ui/images/ftp-settings.png");
    icons[0] = new ImageIcon(imgLocation);
    icons[1] = new ImageIcon(imgLocation);

    imgLocation = ClassLoader.getSystemResource("com/evdevel/ui/images/ftp-settings-mouse-over.png");
    icons[2] = new ImageIcon(imgLocation);

    imgLocation = ClassLoader.getSystemResource("com/evdevel/ui/images/ftp-settings-selected.png");
    icons[3] = new ImageIcon(imgLocation);

    this.setIcons(icons);
  }

  @Override
  protected void buildPanel() {
    JPanel panel = new JPanel(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.insets = new Insets(4, 4, 4, 4);
    gbc.anchor = GridBagConstraints.WEST;
    gbc.weightx = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridy = 0;
    gbc.gridx = 0;

    // Rows stack vertically, each filling the width: the retry and delay block, then the timeout
    // block, then the passive mode box.
    Component retryComponent = createRetryPanel();
    panel.add(retryComponent, gbc);

    gbc.gridy++;
    Component timeoutPanel = createTimeoutPanel();
    panel.add(timeoutPanel, gbc);

    passiveModeCheckBox = new JCheckBox(Message.Arg(resources, "pref.tab.ftp.passivemode"));
    gbc.weightx = 0;
    gbc.gridy++;
    panel.add(passiveModeCheckBox, gbc);

    panel.setBorder(BorderFactory.createTitledBorder(Message.Arg(resources, "report.ftp.dest")));

    // Marks the fields as existing, which LoadSets and SaveSets check before touching them.
    if (!built) {
      built = true;
    }

    this.setMainPanel(panel);
  }
  
  private Component createRetryPanel() {
    JPanel panel = new JPanel(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.insets = new Insets(4, 4, 4, 4);
    gbc.anchor = GridBagConstraints.WEST;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    
    JLabel label = new JLabel(Message.Arg(resources, "pref.tab.ftp.retry"));
    // In each row the label sits in column 1 and takes the spare width, while the number field
    // sits in column 0 at its own size, so the field shows left of its label.
    gbc.gridx = 1;
    gbc.gridy = 0;
    gbc.weightx = 1;
    panel.add(label, gbc);
    retryField = new NumberTextField(4, 10000);
    gbc.gridx = 0;
    gbc.weightx = 0;
    panel.add(retryField, gbc);

    label = new JLabel(Message.Arg(resources, "pref.tab.ftp.delay"));
    gbc.gridx = 1;
    gbc.gridy += 1;
    gbc.weightx = 1;
    panel.add(label, gbc);
    delayField = new NumberTextField(4, 10000);
    gbc.gridx = 0;
    gbc.weightx = 0;
    panel.add(delayField, gbc);

    return panel;
  }

 private Component createTimeoutPanel() {
   JPanel panel = new JPanel(new GridBagLayout());
    
   GridBagConstraints gbc = new GridBagConstraints();
   gbc.fill = GridBagConstraints.HORIZONTAL;
   gbc.anchor = GridBagConstraints.WEST;
   gbc.insets = new Insets(4, 4, 4, 4);

   JLabel connectionTimeoutLabel = new JLabel(Message.Arg(resources, "ftp.connection.timeout"));
   gbc.gridx = 1;
   gbc.gridy = 0;
   gbc.weightx = 1;
   panel.add(connectionTimeoutLabel, gbc);
   connectionTimeoutField = new NumberTextField(4);
   gbc.gridx = 0;
   gbc.weightx = 0;
   panel.add(connectionTimeoutField, gbc);
   
   gbc.gridx = 1;
   gbc.gridy++;
   gbc.weightx = 1;
   panel.add(new JLabel(Message.Arg(resources, "ftp.read.timeout")), gbc);
 
   gbc.gridx = 0;
   gbc.weightx = 0;

   readTimeoutField = new NumberTextField(4);
   panel.add(readTimeoutField, gbc);
   
   return panel;
 }

  /**
   * Fills the fields from the static getters, so missing storage shows the defaults, for example
   * 10 retries and a delay of 5.
   */
  public void LoadSets() {
    if (!built)
      return;
    retryField.setText(Integer.toString(getRetryCount()));
    delayField.setText(Integer.toString(getRetryDelay()));
    passiveModeCheckBox.setSelected(isPassiveMode());
    connectionTimeoutField.setText(String.valueOf(getConnectionTimeout()));
    readTimeoutField.setText(String.valueOf(getReadTimeout()));
  }

  /**
   * Reads the stored connection timeout, or 30 when the key or the storage is missing.
   */
  public static int getConnectionTimeout() {
    if (getSettings() == null) {
      return defaultConnectionTimeout;
    }
    return getSettings().getInt(connectionTimeoutKey, defaultConnectionTimeout);
  }

  /**
   * Same value as getConnectionTimeout under another name.
   */
  public static int getConnectTimeout() {
    return getConnectionTimeout();
  }

  public static int getReadTimeout() {
    if (getSettings() == null) {
      return defaultReadTimeout;
    }
    return getSettings().getInt(readTimeoutKey, defaultReadTimeout);
  }

  public static int getRetryCount() {
    if (getSettings() == null) {
      return defaultRetry;
    }
    return getSettings().getInt(retryKey, defaultRetry);
  }

  public static int getRetryDelay() {
    if (getSettings() == null) {
      return defaultDelay;
    }
    return getSettings().getInt(delayKey, defaultDelay);
  }

  public static boolean isPassiveMode() {
    if (getSettings() == null) {
      return defaultPassiveMode;
    }
    return getSettings().getBoolean(passiveModeKey, defaultPassiveMode);
  }

  /**
   * Writes each field back under its key. Each field must hold text that Integer.parseInt accepts;
   * otherwise it throws NumberFormatException and the values already written stay stored. With no
   * storage nothing is saved.
   */
  public void SaveSets() {
    if (!built) {
      return;
    }
    ApplicationStorage settings = getSettings();
    if (settings == null) {
      return;
    }
    settings.putInt(retryKey, Integer.parseInt(retryField.getText()));
    settings.putInt(delayKey, Integer.parseInt(delayField.getText()));
    settings.putBoolean(passiveModeKey, passiveModeCheckBox.isSelected());
    settings.putInt(connectionTimeoutKey, Integer.parseInt(connectionTimeoutField.getText()));
    settings.putInt(readTimeoutKey, Integer.parseInt(readTimeoutField.getText()));
  }

  /**
   * Always reports valid, so nothing here stops SaveSets from parsing the field text.
   */
  public boolean Validate() {
    return true;
  }

  public String GetOptionName() {
    return Message.Arg(resources, "report.ftp.dest");
  }

  /**
   * Builds the help set once and reuses it afterwards. It holds one item for the page and one each
   * for retry, delay, connection timeout and read timeout.
   */
  public ContextHelpSet GetContextHelp() {
    if (contextHelp == null) {
      contextHelp = new ContextHelpSet();
      contextHelp.add(ContextHelpFactory.createHelpItem("ftp-settings", null));
      contextHelp.add(ContextHelpFactory.createHelpItem("ftp-settings-retry", null));
      contextHelp.add(ContextHelpFactory.createHelpItem("ftp-settings-delay", null));
      contextHelp.add(ContextHelpFactory.createHelpItem("ftp-settings-timeout", null));
      contextHelp.add(ContextHelpFactory.createHelpItem("ftp-settings-readtimeout", null));
    }
    return contextHelp;
  }

  /**
   * Fetches the application storage on the first call and keeps it; while the fetch yields null,
   * it is retried on every call.
   */
  private static ApplicationStorage getSettings() {
    if (settingsStorage == null) {
      settingsStorage = AbstractApplication.GetApplicationStorage();
    }
    return settingsStorage;
  }

  public String GetHelpID() {
    return "prefftp";
  }
}
