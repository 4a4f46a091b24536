/*
 * Keeps mail as files under the program's e-mail storage folder, with each message's two files
 * named from the MD5 of its id and placed in a subfolder named by the folder type's number. store
 * writes a message and appends its id to the retrieved list. getMessages rebuilds Email objects
 * from the header files alone, and Email later calls getBodyLines to fetch the body. getKnownUids
 * and getAllIds read the retrieved list so that retrieval can skip messages already seen. Each
 * method that touches files is static synchronized on the class (store(MailFolder, ...) goes
 * through the int overload), so stores, moves and reads never interleave.
 */
package com.evdevel.emailclient;

import com.evdevel.AbstractApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

/**
 * The messages of the mail client, kept in the program's e-mail storage folder: one folder per
 * folder type, and in it for each message a properties file with its headers and a text file
 * with its body. Every id ever stored is also listed in retrieved.txt, so a message that was
 * deleted from the trash is not downloaded again.
 */
public final class MailStore {

  /**
   * The code here only ever appends to this file; neither move nor emptyTrash changes it.
   */
  private static final String RETRIEVED_LIST = "retrieved.txt";
  private static final String HEADERS = ".properties";
  private static final String BODY = ".body";

  private MailStore() {
  }

  private static File getRoot() {
    return new File(AbstractApplication.GetStoreEmailFolder());
  }

  private static File getFolder(int folderType) {
    return new File(getRoot(), "" + folderType);
  }

  /**
   * The same id always maps to the same pair of files, so storing an id twice in one folder
   * overwrites the earlier files.
   */
  private static String fileName(String id) {
    return AbstractApplication.getStringMD5(id);
  }

  public static void store(MailFolder folder, Email email) throws IOException {
    store(folder.getFolderType(), email);
  }

  /**
   * The body is written first and the headers second. If the body write fails, no header file
   * exists, so getMessages never lists a half-written message and the id is not appended to the
   * list.
   */
  public static synchronized void store(int folderType, Email email) throws IOException {
    File dir = getFolder(folderType);
    dir.mkdirs();
    Properties p = new Properties();
    p.setProperty("id", email.getId());
    p.setProperty("from", email.getFrom());
    p.setProperty("to", email.getTo());
    p.setProperty("cc", email.getCc());
    p.setProperty("bcc", email.getBcc());
    p.setProperty("subject", email.getSubject());
    p.setProperty("header", email.getHeaderInfo());
    p.setProperty("extra", email.getExtraInfo());
    p.setProperty("date", "" + email.getDate());
    p.setProperty("time", "" + email.getTime());
    p.setProperty("size", "" + email.getSize());
    String name = fileName(email.getId());
    // For a message the store already holds, with no lines or content set, this reads its own body
    // file back; the class lock is reentrant, so the nested synchronized call does not block.
    String[] lines = email.getBodyLines(null);
    Writer w = new OutputStreamWriter(new FileOutputStream(new File(dir, name + BODY)), "UTF-8");
    try {
      for (int i = 0; lines != null && i < lines.length; i++) {
        w.write(lines[i]);
        w.write("\n");
      }
    } finally {
      w.close();
    }
    OutputStream out = new FileOutputStream(new File(dir, name + HEADERS));
    try {
      p.store(out, null);
    } finally {
      out.close();
    }
    // This is set only after both files exist, so a later getBodyLines(null) reads from this
    // folder.
    email.setFolderType(folderType);
    // Opened in append mode, so storing the same id again adds a duplicate line; readRetrievedList
    // collapses duplicates into a set.
    Writer list = new OutputStreamWriter(new FileOutputStream(new File(getRoot(), RETRIEVED_LIST), true), "UTF-8");
    try {
      list.write(email.getId() + "\n");
    } finally {
      list.close();
    }
  }

  /**
   * The messages of a folder with their headers; the body is read when first shown.
   */
  public static synchronized Vector getMessages(MailFolder folder) {
    Vector result = new Vector();
    if (folder == null) {
      return result;
    }
    // listFiles returns null when the folder does not exist yet, and the loop guard then yields an
    // empty Vector.
    File[] files = getFolder(folder.getFolderType()).listFiles();
    for (int i = 0; files != null && i < files.length; i++) {
      if (!files[i].getName().endsWith(HEADERS)) {
        continue;
      }
      try {
        Properties p = load(files[i]);
        Email email = new Email();
        email.setId(p.getProperty("id"));
        email.setFrom(p.getProperty("from"));
        email.setTo(p.getProperty("to"));
        email.setCc(p.getProperty("cc"));
        email.setBcc(p.getProperty("bcc"));
        email.setSubject(p.getProperty("subject"));
        email.setHeaderInfo(p.getProperty("header"));
        email.setExtraInfo(p.getProperty("extra"));
        // A missing number defaults to 0, but a non-numeric one throws NumberFormatException; the
        // catch below logs it and skips only that message.
        email.setDate(Integer.parseInt(p.getProperty("date", "0")));
        email.setTime(Integer.parseInt(p.getProperty("time", "0")));
        email.setSize(Integer.parseInt(p.getProperty("size", "0")));
        email.setFolderType(folder.getFolderType());
        // With no application storage, every message counts as unread.
        email.setRead(AbstractApplication.GetApplicationStorage() != null
            && AbstractApplication.GetApplicationStorage().getBoolean(EmailClient.READ_KEY + email.getId(), false));
        result.add(email);
      } catch (Exception e) {
        AbstractApplication.log(Level.INFO, "Could not read stored email " + files[i], e);
      }
    }
    return result;
  }

  /**
   * The body of a stored message, or no lines when the store doesn't hold it.
   */
  static synchronized String[] getBodyLines(int folderType, String id) {
    // A missing file gives an empty array; an IOException keeps the lines read before the failure.
    File f = new File(getFolder(folderType), fileName(id) + BODY);
    ArrayList lines = new ArrayList();
    if (f.exists()) {
      try {
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
        try {
          String line;
          while ((line = in.readLine()) != null) {
            lines.add(line);
          }
        } finally {
          in.close();
        }
      } catch (IOException e) {
        AbstractApplication.log(Level.INFO, "Could not read email body " + f, e);
      }
    }
    return (String[]) lines.toArray(new String[lines.size()]);
  }

  /**
   * The ids of the messages a folder holds now.
   */
  public static synchronized HashSet getIds(MailFolder folder) {
    HashSet ids = new HashSet();
    File[] files = getFolder(folder.getFolderType()).listFiles();
    for (int i = 0; files != null && i < files.length; i++) {
      if (files[i].getName().endsWith(HEADERS)) {
        try {
          ids.add(load(files[i]).getProperty("id"));
        } catch (IOException e) {
          AbstractApplication.log(Level.INFO, "Could not read stored email " + files[i], e);
        }
      }
    }
    return ids;
  }

  /**
   * Every id ever stored, and the ids the given folders hold.
   */
  public static synchronized HashSet getAllIds(ArrayList folders) {
    // Combines ids found in the list and ids found in the folders; the set drops any id present in
    // both.
    HashSet ids = readRetrievedList();
    for (int i = 0; i < folders.size(); i++) {
      ids.addAll(getIds((MailFolder) folders.get(i)));
    }
    return ids;
  }

  /**
   * The server uids of the messages already retrieved from the account of the given folder.
   * A stored id is the MD5 of the lowercased server, a tab and the lowercased user, followed by
   * the server's uid.
   */
  public static synchronized HashSet getKnownUids(MailFolder account) {
    // Example: server S and user U give the MD5 of s, a tab and u as the prefix; an id of that
    // prefix followed by 1234 yields 1234. Ids from other accounts do not start with the prefix
    // and are skipped.
    String prefix = AbstractApplication.getStringMD5(
        account.getServer().toLowerCase() + "\t" + account.getUser().toLowerCase());
    HashSet uids = new HashSet();
    for (Object id : readRetrievedList()) {
      if (((String) id).startsWith(prefix)) {
        uids.add(((String) id).substring(prefix.length()));
      }
    }
    return uids;
  }

  public static synchronized void move(MailFolder source, MailFolder dest, Email email) {
    // A null source falls back to the folder recorded on the email, and a move within the same
    // folder does nothing.
    int from = source != null ? source.getFolderType() : email.getFolderType();
    if (from == dest.getFolderType()) {
      return;
    }
    File dir = getFolder(dest.getFolderType());
    dir.mkdirs();
    String name = fileName(email.getId());
    // The results of renameTo are not checked; the email's folder type changes even if a rename
    // failed.
    new File(getFolder(from), name + BODY).renameTo(new File(dir, name + BODY));
    new File(getFolder(from), name + HEADERS).renameTo(new File(dir, name + HEADERS));
    email.setFolderType(dest.getFolderType());
  }

  public static synchronized void emptyTrash() {
    // Deletes both body and header files, but the ids stay in the retrieved list, so getKnownUids
    // still keeps those messages from being downloaded again.
    File[] files = getFolder(MailFolder.TYPE_TRASH).listFiles();
    for (int i = 0; files != null && i < files.length; i++) {
      files[i].delete();
    }
  }

  private static Properties load(File f) throws IOException {
    Properties p = new Properties();
    InputStream in = new FileInputStream(f);
    try {
      p.load(in);
    } finally {
      in.close();
    }
    return p;
  }

  /**
   * Blank lines are skipped; on a read failure the error is logged and the ids read so far are
   * returned.
   */
  private static HashSet readRetrievedList() {
    HashSet ids = new HashSet();
    File f = new File(getRoot(), RETRIEVED_LIST);
    if (!f.exists()) {
      return ids;
    }
    try {
      BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
      try {
        String line;
        while ((line = in.readLine()) != null) {
          if (line.length() > 0) {
            ids.add(line);
          }
        }
      } finally {
        in.close();
      }
    } catch (IOException e) {
      AbstractApplication.log(Level.INFO, "Could not read the list of retrieved emails", e);
    }
    return ids;
  }
}
