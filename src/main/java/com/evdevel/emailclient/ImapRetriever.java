package com.evdevel.emailclient;

import javax.mail.MessagingException;
import javax.mail.UIDFolder;

/**
 * Retrieves mail over IMAP (imaps with SSL); a message is identified by its UID in the inbox.
 */
public class ImapRetriever extends MailRetriever {

  @Override
  protected String getProtocol(boolean secure) {
    return secure ? "imaps" : "imap";
  }

  @Override
  public String getUid(int number) throws MessagingException {
    return "" + ((UIDFolder) folder).getUID(folder.getMessage(number));
  }
}
