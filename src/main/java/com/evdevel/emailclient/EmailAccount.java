/*
 * Holds the settings of one mail account: name, address, server, port, SSL flag, password, timeout
 * and account type. It turns the name and type into a display label. A static helper sends a test
 * message from the caller's thread. It shows a wait dialog, then on a background task pauses,
 * sends through an EmailValidator to the account's own address, and passes the outcome back to the
 * Swing event thread to close the dialog and report. formatAsHtml turns multi-line text, such as
 * an exception message, into HTML for those dialogs.
 */
package com.evdevel.emailclient;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.PleaseWait;
import com.evdevel.util.Message;
import com.evdevel.util.contacts.AddressBookEntry;
import com.evdevel.util.mail.EmailRecipient;
import com.evdevel.util.mail.EmailValidator;

import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.logging.Level;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class EmailAccount {
  
  /**
   * Resolved once, when the class loads, from the application resource bundle; toString uses it
   * when the name is null or empty.
   */
  private final static String NOT_SET_TEXT = Message.Arg(AbstractApplication.getResourceBundle(), "email.not.set");
  
  /**
   * Codes kept in accountType; toString gives 0 and 1 their own labels and every other value, 2
   * included, the project label.
   */
  public final static int ACCOUNT_TYPE_APP = 0;
  public final static int ACCOUNT_TYPE_CONTACT = 1;
  public final static int ACCOUNT_TYPE_PROJECT = 2;
  
  private String accountName;
  private String address;
  private int port;
  private boolean useSsl;
  private String server;
  private String password; 
  private int timeout;
  private int accountType;
  
  /**
   * Defaults use empty strings rather than null, so a fresh account has no null fields: port 25,
   * no SSL, timeout 0, application type.
   */
  public EmailAccount() {
    accountName = new String();
    address = new String();
    port = 25;
    useSsl = false;
    server = new String();
    password = new String();
    timeout = 0; 
    accountType = ACCOUNT_TYPE_APP;
  }

  /**
   * Stores every value as given with no checks; a null name is allowed, since hasAccountName and
   * toString test for it.
   */
  public EmailAccount(String accountName, String address, int port, boolean useSsl, String server, String password, int timeout, int accountType) {
    this.accountName = accountName;
    this.address = address;
    this.port = port;
    this.useSsl = useSsl;
    this.server = server;
    this.password = password;
    this.timeout = timeout;
    this.accountType = accountType;
  }

  public int getAccountType() {
    return accountType;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public int getPort() {
    return port;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public int getTimeout() {
    return timeout;
  }

  public void setTimeout(int timeout) {
    this.timeout = timeout;
  }

  public String getAccountName() {
    return accountName;
  }

  public void setAccountName(String accountName) {
    this.accountName = accountName;
  }

  public String getAddress() {
    return address;
  }

  public void setAddress(String address) {
    this.address = address;
  }

  public boolean isUseSsl() {
    return useSsl;
  }

  public void setUseSsl(boolean useSsl) {
    this.useSsl = useSsl;
  }

  public String getServer() {
    return server;
  }

  public void setServer(String server) {
    this.server = server;
  }
  
  /**
   * True only for a non-null, non-empty name; a name made only of spaces still counts as set.
   */
  public boolean hasAccountName() {
    return (accountName != null && accountName.length() > 0) ? true : false;
  }
  
  /**
   * For example, a name "Work" with ACCOUNT_TYPE_CONTACT gives "Work (" + the email.contact text +
   * ")"; an empty name uses NOT_SET_TEXT instead.
   */
  public String toString(){
    String name = null;
    if (accountName == null || accountName.length() == 0) name = NOT_SET_TEXT;
    else name = accountName;
    String type = null;
    if (accountType == ACCOUNT_TYPE_APP) type = Message.Arg(AbstractApplication.getResourceBundle(), "email.app");
    else if (accountType == ACCOUNT_TYPE_CONTACT) type = Message.Arg(AbstractApplication.getResourceBundle(), "email.contact");
    else type = Message.Arg(AbstractApplication.getResourceBundle(), "prj.email"); 
    return name + " (" + type + ")";
  } 
  
  /**
   * The port arrives as text and is parsed only later on the background thread; user and password
   * reach the validator only when useSsl is true.
   */
  public static void sendTestEmail(final String server, final String port, final String address,
                                   final boolean useSsl, final String user, final String password,
                                   final int timeout, final String accountName, JDialog parent) {
    
    // When a parent dialog is given it owns the wait dialog and the frame argument is null;
    // otherwise the application frame is used.
    final PleaseWait pleaseWait = new PleaseWait(parent, parent != null ? null : AbstractUserInterface.GetFrame(),
        PleaseWait.DEFAULT_TYPE, false, false, /* i18n string */Message.Arg(AbstractApplication.getResourceBundle(), "test.email.pw"), 220, 100);
    // Shown before the task starts, so it stays up through the pause and the send; each outcome
    // closes it on the event thread.
    pleaseWait.show();
    
    new BackgroundTask() {
      public void run() {
        // short pause before sending
        try {
          // A five-second wait before connecting; an interruption only ends the wait early, and
          // the send still goes ahead.
          Thread.sleep(5000);
        } catch (InterruptedException e) { }
        // The test message goes to the account's own address, which is also the single TO
        // recipient built below.
        EmailValidator emailValidator = new EmailValidator(server, Integer.parseInt(port), address, false, timeout);
        // Without SSL the validator gets neither user nor password.
        if (useSsl) {
          emailValidator.setUseSsl(useSsl);
          emailValidator.setUser(user);
          emailValidator.setPassword(password);
        }
        AddressBookEntry entry = new AddressBookEntry();
        entry.setAddress(address);
        EmailRecipient recipient = new EmailRecipient(entry, javax.mail.Message.RecipientType.TO.toString());
        ArrayList recipients = new ArrayList();
        recipients.add(recipient);
        emailValidator.setRecipients(recipients);
        emailValidator.setAccountName(accountName);
        emailValidator.setBody(Message.Arg(AbstractApplication.getResourceBundle(), "test.email.body"));
        // Starts true and only the catch clears it, so exactly one of the two event-thread tasks
        // runs.
        boolean success = true;
        try {
          emailValidator.send(true);
        } catch (final Exception ex) {
          AbstractApplication.logException(Level.INFO, "Failed to send test email", ex);
          success = false;
          // Dialog work is handed to the event thread because this code runs on the background
          // task.
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              // The caught exception is passed as the argument of the fail.email text, then shown
              // in bold, with any javax line in red.
              String errorMessage = formatAsHtml(Message.Arg(AbstractApplication.getResourceBundle(), "fail.email", ex), true);
              pleaseWait.close();
              JOptionPane.showMessageDialog(AbstractUserInterface.GetFrame(), errorMessage, Message.Arg(AbstractApplication.getResourceBundle(), "error"), JOptionPane.ERROR_MESSAGE);
            }
          });
        }
        if (success) {
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              pleaseWait.close();
              JOptionPane.showMessageDialog(AbstractUserInterface.GetFrame(), Message.Arg(AbstractApplication.getResourceBundle(), "test.email"));
            }
          });
        }
      }
    }.start();
    
  }

  /**
   * StringTokenizer skips empty lines between newlines. Each line containing "javax." gets a red
   * font tag before it, and one closing tag is added at the end if any was opened. Example:
   * "Failed\njavax.mail.X" with makeBold gives "<html><p><b>Failed</b><br><font
   * color='red'><b>javax.mail.X</b><br></font></p></html>". An empty message gives
   * "<html><p></p></html>".
   */
  public static String formatAsHtml(String message, boolean makeBold) {
    String msg = "<html><p>";
    StringTokenizer st = new StringTokenizer(message, "\n");
    while (st.hasMoreTokens()) {
      String subMsg = st.nextToken();
      if (subMsg.indexOf("javax.") != -1) msg += "<font color='red'>";
      if (makeBold) msg += "<b>" + subMsg + "</b><br>";
      else msg += subMsg + "<br>";
    }
    if (msg.indexOf("<font") != -1) msg += "</font>";
    return msg + "</p></html>";
  }

}
