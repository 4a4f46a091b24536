package com.evdevel.emailclient;

import com.evdevel.util.JulianDay;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Reads the inbox of one mail account over JavaMail: connect, list the messages not retrieved
 * yet, read each one as an Email, disconnect. The subclasses name the protocol and how the server
 * identifies a message.
 */
public abstract class MailRetriever {

  /**
   * Connect and read timeouts, in milliseconds.
   */
  private static final String TIMEOUT = "60000";

  protected Store store;
  protected Folder folder;

  /**
   * The JavaMail protocol name, with or without SSL.
   */
  protected abstract String getProtocol(boolean secure);

  /**
   * The server's unique id of the message with the given number.
   */
  public abstract String getUid(int number) throws MessagingException;

  /**
   * Opens the account's inbox for reading.
   */
  public void connect(String user, int port, String server, String password, boolean secure) throws MessagingException {
    String protocol = getProtocol(secure);
    Properties props = new Properties();
    props.setProperty("mail." + protocol + ".connectiontimeout", TIMEOUT);
    props.setProperty("mail." + protocol + ".timeout", TIMEOUT);
    Session session = Session.getInstance(props);
    store = session.getStore(protocol);
    store.connect(server, port, user, password);
    folder = store.getFolder("INBOX");
    folder.open(Folder.READ_ONLY);
  }

  /**
   * The numbers of the inbox messages whose uid is not among the known ones, oldest first.
   */
  public Vector getMessageNumbers(Set knownUids) throws MessagingException {
    Vector numbers = new Vector();
    int count = folder.getMessageCount();
    for (int i = 1; i <= count; i++) {
      if (knownUids == null || !knownUids.contains(getUid(i))) {
        numbers.add(Integer.valueOf(i));
      }
    }
    return numbers;
  }

  /**
   * Reads one message: its addresses, subject, sent date and time, size, header lines and the
   * lines of its raw body.
   */
  public Email retrieve(Integer number) throws MessagingException, IOException {
    Message message = folder.getMessage(number.intValue());
    Email email = new Email();
    email.setFrom(addresses(message.getFrom()));
    email.setTo(addresses(message.getRecipients(Message.RecipientType.TO)));
    email.setCc(addresses(message.getRecipients(Message.RecipientType.CC)));
    email.setSubject(message.getSubject());
    Date date = message.getSentDate() != null ? message.getSentDate() : message.getReceivedDate();
    if (date != null) {
      Calendar cal = new GregorianCalendar();
      cal.setTime(date);
      email.setDate(JulianDay.GetJulianDay(date));
      email.setTime(cal.get(Calendar.HOUR_OF_DAY) * 3600 + cal.get(Calendar.MINUTE) * 60 + cal.get(Calendar.SECOND));
    }
    email.setSize(Math.max(message.getSize(), 0));

    MimeMessage mime = (MimeMessage) message;
    StringBuffer headers = new StringBuffer();
    for (Enumeration e = mime.getAllHeaderLines(); e.hasMoreElements();) {
      headers.append(e.nextElement()).append("\n");
    }
    email.setHeaderInfo(headers.toString());

    ArrayList lines = new ArrayList();
    BufferedReader in = new BufferedReader(new InputStreamReader(mime.getRawInputStream()));
    try {
      String line;
      while ((line = in.readLine()) != null) {
        lines.add(line);
      }
    } finally {
      in.close();
    }
    email.setLines((String[]) lines.toArray(new String[lines.size()]));
    return email;
  }

  public void disconnect() throws MessagingException {
    try {
      if (folder != null && folder.isOpen()) {
        folder.close(false);
      }
    } finally {
      if (store != null) {
        store.close();
      }
    }
  }

  private static String addresses(Address[] addresses) {
    if (addresses == null) {
      return "";
    }
    return InternetAddress.toString(addresses);
  }
}
