/*
 * Asks for a name and e-mail in a modal dialog prefilled from user preferences, repeating it until
 * the user cancels or gives acceptable values. Accepted values are stored back to preferences and
 * the method returns true; cancelling returns false with nothing stored.
 */
package com.evdevel.registration;

import com.evdevel.AbstractApplication;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.util.Message;

import java.awt.GridLayout;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Asks for the name and e-mail a free licence is requested for, and keeps them for the request.
 */
public class RegisterFreeLicense {
  private final ResourceBundle resources = AbstractApplication.getResourceBundle();

  /** True when the user gave a name and a valid e-mail address. */
  public boolean GetFreeLicense() {
    // The application class's preference node keeps the last accepted values, so a reopened dialog
    // starts with them.
    Preferences prefs = Preferences.userNodeForPackage(AbstractApplication.getApplicationClass());
    JTextField name = new JTextField(prefs.get("TrialLicenseName", ""), 25);
    JTextField email = new JTextField(prefs.get("TrialLicenseEmail", ""), 25);
    JPanel panel = new JPanel(new GridLayout(2, 2, 5, 5));
    panel.add(new JLabel(Message.Arg(resources, "reg.name")));
    panel.add(name);
    panel.add(new JLabel(Message.Arg(resources, "reg.email")));
    panel.add(email);
    // The same panel is shown each round, so rejected input stays in its fields for correction.
    while (true) {
      int option = JOptionPane.showConfirmDialog(AbstractUserInterface.GetFrame(), panel,
          Message.Arg(resources, "reg.free.title"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
      // Cancel or closing the dialog ends with false.
      if (option != JOptionPane.OK_OPTION)
        return false;
      String n = name.getText().trim();
      String e = email.getText().trim();
      // Needs a non-empty name and a first '@' that is neither first nor last: "a@b" passes, "@b"
      // and "a@" fail.
      if (n.length() > 0 && e.indexOf('@') > 0 && e.indexOf('@') < e.length() - 1) {
        prefs.put("TrialLicenseName", n);
        prefs.put("TrialLicenseEmail", e);
        return true;
      }
      JOptionPane.showMessageDialog(AbstractUserInterface.GetFrame(), Message.Arg(resources, "email.notvalid"),
          Message.Arg(resources, "warning"), JOptionPane.WARNING_MESSAGE);
    }
  }
}
