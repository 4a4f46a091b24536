package com.evdevel.emailclient;

import com.sun.mail.pop3.POP3Folder;

import javax.mail.MessagingException;

/**
 * Retrieves mail over POP3 (pop3s with SSL); a message is identified by its UIDL.
 */
public class PopRetriever extends MailRetriever {

  @Override
  protected String getProtocol(boolean secure) {
    return secure ? "pop3s" : "pop3";
  }

  @Override
  public String getUid(int number) throws MessagingException {
    return ((POP3Folder) folder).getUID(folder.getMessage(number));
  }
}
