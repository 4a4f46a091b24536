/*
 * Sends a trial license request in a background task while a please-wait page is shown, then moves
 * the wizard on based on the outcome. The creator calls requestLicense and then ShowDialog. The
 * task sets a wait cursor, calls LicenseManager.requestLicense, or requestLicenseSilently in
 * server mode, shows a message for each known error code, records success, and passes it to
 * moveNext on the event thread. On success the name and email are saved, the license is reloaded
 * and CompletionDialog opens; otherwise the wizard returns to customer entry or ExpirationChecker.
 */
package com.evdevel.linkmanager.registration;

import com.evdevel.AbstractApplication;
import com.evdevel.BrowserHelper;
import com.evdevel.BackgroundTask;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.LicenseManager;
import com.evdevel.util.Message;

import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.prefs.Preferences;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class LicenseRequestDialog extends DialogBase {
  /**
   * The background task writes this and the runnable it posts reads it; it starts true but is
   * always overwritten before moveNext is called.
   */
  public boolean success = true;

  /**
   * Returns at once; the outcome arrives later through moveNext, so call this after construction.
   */
  public void requestLicense() {
    Runnable requestTask = new Runnable() {
      public void run() {
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            dialogWindow.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
          }
        });

        int result = 0;
        try {
          // The third argument is 1 for the alternate license path, or in server mode for edition
          // type 1, and 0 otherwise.
          if (!serverMode)
            result = LicenseManager.requestLicense(customerName, customerEmail, LicenseManager.isAltLicensePath() ? 1 : 0, AbstractApplication.GetDefaultProxySettings());
          else
            result = LicenseManager.requestLicenseSilently(customerName, customerEmail, (BrowserHelper.getEditionType() == 1) ? 1 : 0, AbstractApplication.GetDefaultProxySettings());
          // Known failures show a message, and -2 opens the download page in a browser instead;
          // other nonzero codes fail without a message, and only 0 counts as success.
          switch (result) {
            case -3: // connection refused
              if (Application.GetDefaultProxySettings().isProxyEnabled()) {
                JOptionPane.showMessageDialog(dialogWindow, Message.Arg(resources, "error.connecting1"));
              }
              else {
                JOptionPane.showMessageDialog(dialogWindow, Message.Arg(resources, "error.connecting"));
              }
              break;
            case -5: // proxy authentication failed
              JOptionPane.showMessageDialog(dialogWindow, resources.getString("proxyauth1"));
              break;
            case -4: // server error
              JOptionPane.showMessageDialog(dialogWindow, resources.getString("getlic.err.download"));
              break;
            case -2:
              BrowserHelper.openBrowser(dialogWindow, DOWNLOAD_URL);
              break;
          }
          success = (result == 0);
        }
        catch (Exception exc) {
          JOptionPane.showMessageDialog(dialogWindow, resources.getString("getlic.err.download") + "\n" + exc.toString());
          success = false;
        }

        // Posted with invokeLater so the cursor reset and the next wizard step run on the Swing
        // event thread.
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            dialogWindow.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            moveNext(success);
          }
        });
      }
    };
    new BackgroundTask(requestTask).start();
  }

  private String customerName;
  private String customerEmail;
  private boolean useProxy;
  private final static String DOWNLOAD_URL = "http://www.vendor.example/download.html";

  /**
   * Unlike the other wizard pages, this constructor does not show the window; the caller must call
   * ShowDialog.
   */
  public LicenseRequestDialog(String name, String email, boolean useProxy) {
    super(2);
    this.useProxy = useProxy;
    this.customerName = name;
    this.customerEmail = email;
    SetMainPanel(createPanel());
    SetButtonPanel(2);
  }

  @Override
  protected JPanel createPanel() {
    JPanel mainPanel = new JPanel();
    GridBagLayout gridbag = new GridBagLayout();
    GridBagConstraints gbConstraints = new GridBagConstraints();
    mainPanel.setLayout(gridbag);

    gbConstraints.weightx = 1d;
    gbConstraints.fill = GridBagConstraints.HORIZONTAL;

    String message1 = resources.getString("reg.send.info");
    message1 = SetHTMLTags(message1, false);
    JLabel contentLabel = new JLabel();
    JLabel contentLabel1 = new JLabel(message1);
    gbConstraints.gridx = 0;
    gbConstraints.gridy = 0;
    gbConstraints.anchor = GridBagConstraints.NORTHWEST;
    gbConstraints.insets = new Insets(0, 5, 5, 0);
    gridbag.setConstraints(contentLabel1, gbConstraints);

    String message2 = resources.getString("reg.send.wait");
    message2 = SetHTMLTags(message2, false);
    contentLabel = new JLabel();
    JLabel contentLabel2 = new JLabel(message2);
    gbConstraints.gridx = 0;
    gbConstraints.gridy = 1;
    gridbag.setConstraints(contentLabel2, gbConstraints);

    mainPanel.add(contentLabel1);
    mainPanel.add(contentLabel2);

    return mainPanel;
  }

  protected void onRetry() {
  }

  @Override
  protected boolean validateInput() {
    return true;
  }

  @Override
  public void moveNext(boolean validateResult) {
    // Closes first, then opens the next page; validateResult here is the request's success flag.
    closeIfFinished();
    if (validateResult) {
      if (!serverMode) {
        Preferences licensePrefs = Preferences.userNodeForPackage(Application.class);
        // Name and email are stored only when present, so an earlier stored value stays when
        // details were skipped.
        if (customerEmail != null)
          licensePrefs.put("TrialLicenseEmail", customerEmail);
        if (customerName != null)
          licensePrefs.put("TrialLicenseName", customerName);
        LicenseManager.reloadLicense();
        // A request that succeeded but leaves no valid license after the reload is handled like a
        // failure.
        if (LicenseManager.isLicenseValid())
          new CompletionDialog();
        else {
          JOptionPane.showMessageDialog(dialogWindow, resources.getString("invalid.license.retrieved"));
          showNextDialog();
        }
      }
      else {
        // In server mode the fetched key is copied into application storage, and CompletionDialog
        // opens without a validity check.
        Application.GetStorage().getLicenseSettings().setLicenseKey(LicenseManager.getLicenseKey());
        new CompletionDialog(true);
      }
     }
    else {
      showNextDialog();
    }
  }

  /**
   * On failure the wizard returns to the customer page with the entries kept, or to
   * ExpirationChecker when a proxy was chosen.
   */
  private void showNextDialog() {
    if (!useProxy) {
      new CustomerInfoDialog(customerName, customerEmail);
    }
    else {
      new ExpirationChecker(customerName, customerEmail);
    }
  }

  @Override
  protected void goBack() {
  }
}
