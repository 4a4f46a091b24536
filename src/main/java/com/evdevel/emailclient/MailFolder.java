/*
 * Describes one mail folder as fixed values set in the constructor: host, user, path, sort order,
 * type, flags and enabled. getServerCode maps the folder type to a negative server code, and
 * toString builds a localized label. Two static factories create a shared trash folder and a
 * shared sent folder on first use, then return the same instance on every later call.
 */
package com.evdevel.emailclient;

import com.evdevel.AbstractApplication;
import com.evdevel.util.Message;

public class MailFolder {

  private String host;
  private String user;
  private String path;
  private int sortOrder;
  private int folderType;
  private int flags;
  private boolean enabled;

  /**
   * Null until the matching static getter first runs; after that the one instance is shared by
   * every caller.
   */
  private static MailFolder trashFolder = null;
  private static MailFolder sentFolder = null;

  /**
   * Negative codes returned by getServerCode; TYPE_SENT and any unlisted type get -1 instead.
   */
  public static final int CODE_INBOX = -2;
  public static final int CODE_DRAFTS = -3;
  public static final int CODE_OUTBOX = -4;
  public static final int CODE_TRASH = -5;
  
  public static final int MODE_PLAIN = 0;
  public static final int MODE_SECURE = 1;

  public static final int TYPE_INBOX = 0;
  public static final int TYPE_DRAFTS = 1;
  public static final int TYPE_OUTBOX = 2;
  public static final int TYPE_SENT = 3;
  public static final int TYPE_TRASH = 4;

  public MailFolder(String host, String user, String path, int sortOrder, int folderType, int flags, boolean enabled) {
    this.host = host;
    this.user = user;
    this.path = path;
    this.sortOrder = sortOrder;
    this.folderType = folderType;
    this.flags = flags;
    this.enabled = enabled;
  }

  public String getHost() {
    return host;
  }

  public String getUser() {
    return user;
  }

  public String getPath() {
    return path;
  }

  public int getSortOrder() {
    return sortOrder;
  }

  public int getFolderType() {
    return folderType;
  }

  public int getFlags() {
    return flags;
  }

  public boolean isEnabled() {
    return enabled;
  }
  
  /**
   * An account folder is made from its settings as (server, user, password, port, folder type,
   * protocol, secure): these read them back. Protocol 0 is POP3, any other IMAP.
   */
  public String getServer() {
    return host;
  }

  public String getPassword() {
    return path;
  }

  public int getPort() {
    return sortOrder;
  }

  public int getProtocol() {
    return flags;
  }

  public boolean getSecurity() {
    return enabled;
  }

  public static int getSentType() {
    return TYPE_SENT;
  }

  /**
   * Example: TYPE_DRAFTS (1) gives CODE_DRAFTS (-3), while TYPE_SENT (3) falls out of the switch
   * and gives -1.
   */
  public int getServerCode() {
    switch (this.getFolderType()) {
      case TYPE_INBOX:
        return CODE_INBOX;
      case TYPE_DRAFTS:
        return CODE_DRAFTS;
      case TYPE_OUTBOX:
        return CODE_OUTBOX;
      case TYPE_TRASH:
        return CODE_TRASH;
    }
    return -1;
  }

  /**
   * Sent and trash folders get fixed labels. Every other type gets the inbox label plus the user,
   * with "@" and the host added only when the user has no "@". User "u" with host "h" shows "u@h".
   */
  public String toString() {
    if (getFolderType() == TYPE_SENT) return Message.Arg(AbstractApplication.getResourceBundle(), "email.pop.sent") ;
    else if (getFolderType() == TYPE_TRASH) return Message.Arg(AbstractApplication.getResourceBundle(), "trash");
    return Message.Arg(AbstractApplication.getResourceBundle(), "email.inbox") + " (" + (user.indexOf("@")==-1 ? (user + "@" + host) : user) + ")";
  }
  
  public static MailFolder getTrashFolder() {
    // The localized label is stored in the host field, and user and path are empty. The label is
    // read from the bundle only on this first call.
    if (trashFolder == null) trashFolder = new MailFolder(Message.Arg(AbstractApplication.getResourceBundle(), "trash"), "", "", 0, TYPE_TRASH, 0, false);
    return trashFolder;
  }

  public static MailFolder getSentFolder() {
    if (sentFolder == null) sentFolder = new MailFolder(Message.Arg(AbstractApplication.getResourceBundle(), "email.sent"), "", "",
                  0, TYPE_SENT, 0, false);
    return sentFolder;
  }
  
}
