package com.evdevel.linkmanager.registration;

import com.evdevel.AbstractApplication;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.LicenseManager;
import com.evdevel.linkmanager.LinkManager;
import com.evdevel.linkmanager.Splash;
import com.evdevel.linkmanager.ui.RegisterDialog;
import com.evdevel.registration.AbstractDialogBase;
import com.evdevel.util.Message;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * Shown when the trial or the licence's maintenance has ended, or a trial limit is reached: the
 * user can buy a licence, enter a licence ID or close. Opened at start, closing ends the program.
 */
public class RegistrationDialog {
  public static final String kPurchaseURL = "http://www.vendor.example/purchase.html";
  public static final String kMaintenanceURL = "http://www.vendor.example/maintenance.html";
  public static final String kWhyMaintenanceURL = "http://www.vendor.example/why-maintenance.html";

  private final JFrame parent;
  private final boolean licensed;
  private final boolean upgrade;
  private final boolean startup;
  private final ResourceBundle resources = Application.getResourceBundle();
  private JDialog dialog;

  /**
   * @param licensed the licence was bought (its maintenance ended), not a trial
   * @param upgrade the user is upgrading an existing licence
   * @param startup shown while the program starts: closing ends the program, a registered
   *          licence starts it
   */
  public RegistrationDialog(JFrame parent, boolean licensed, boolean upgrade, boolean startup) {
    this.parent = parent;
    this.licensed = licensed;
    this.upgrade = upgrade;
    this.startup = startup;
  }

  /** The page where the licence's maintenance is renewed, with the licence ID when known. */
  public static String GetMantenanceURL() {
    String id = LicenseManager.getLicenseId();
    return id.length() == 0 ? kMaintenanceURL : kMaintenanceURL + "?id=" + id;
  }

  public void ShowDialog() {
    Splash.HideSplash();
    dialog = new JDialog(parent, Message.Arg(resources, "reg.title"), true);
    dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    dialog.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        close();
      }
    });

    String key = upgrade ? "reg.expired.upgrade" : licensed ? "reg.expired.licensed" : "reg.expired.trial";
    JLabel text = new JLabel(AbstractDialogBase.SetHTMLTags(Message.Arg(resources, key), false));
    text.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

    JButton buy = new JButton(Message.Arg(resources, licensed ? "reg.renew" : "reg.buy"));
    buy.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        AbstractApplication.GetBrowserOpener().openUrl(licensed ? GetMantenanceURL() : kPurchaseURL);
      }
    });
    JButton register = new JButton(Message.Arg(resources, "reg.enter.id"));
    register.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (new RegisterDialog(parent).register() && LicenseManager.isLicenseValid() && !LicenseManager.isExpired()) {
          dialog.dispose();
          if (startup)
            LinkManager.StartApplication();
        }
      }
    });
    JButton close = new JButton(Message.Arg(resources, startup ? "exit" : "button.close"));
    close.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        close();
      }
    });

    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(buy);
    buttons.add(register);
    buttons.add(close);
    dialog.getContentPane().add(text, BorderLayout.CENTER);
    dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
    dialog.pack();
    dialog.setLocationRelativeTo(parent);
    dialog.setVisible(true);
  }

  private void close() {
    dialog.dispose();
    if (startup)
      AbstractApplication.Exit(0);
  }
}
