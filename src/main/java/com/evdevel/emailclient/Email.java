package com.evdevel.emailclient;

/**
 * One e-mail of the mail client: a message retrieved over POP3 or IMAP, one sent by the program,
 * or a row of the sent history. The date is a Julian day number and the time is seconds since
 * local midnight. The body lines are the raw body as the server sent it; for a stored message
 * they are read from the mail store the first time they are asked for.
 */
public class Email {

  /**
   * The column class of the message table, so one renderer draws every cell.
   */
  public static final Class EMAIL_CLASS = Email.class;

  private String id = "";
  private String from = "";
  private String to = "";
  private String cc = "";
  private String bcc = "";
  private String subject = "";
  private String headerInfo = "";
  private String extraInfo = "";
  private String content;
  private String dateText;
  private String timeText;
  private String[] lines;
  private int date;
  private int time;
  private int size;
  private int processedDate;
  private boolean read;
  private boolean history;
  /**
   * The type of the folder the message was read from, -1 when it was not read from the store.
   */
  private int folderType = -1;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id == null ? "" : id;
  }

  public String getMessageId() {
    return id;
  }

  public String getFrom() {
    return from;
  }

  public void setFrom(String from) {
    this.from = from == null ? "" : from;
  }

  public String getTo() {
    return to;
  }

  public void setTo(String to) {
    this.to = to == null ? "" : to;
  }

  public String getCc() {
    return cc;
  }

  public void setCc(String cc) {
    this.cc = cc == null ? "" : cc;
  }

  public String getBcc() {
    return bcc;
  }

  public void setBcc(String bcc) {
    this.bcc = bcc == null ? "" : bcc;
  }

  public String getSubject() {
    return subject;
  }

  public void setSubject(String subject) {
    this.subject = subject == null ? "" : subject;
  }

  public String getHeaderInfo() {
    return headerInfo;
  }

  public void setHeaderInfo(String headerInfo) {
    this.headerInfo = headerInfo == null ? "" : headerInfo;
  }

  public String getExtraInfo() {
    return extraInfo;
  }

  public void setExtraInfo(String extraInfo) {
    this.extraInfo = extraInfo == null ? "" : extraInfo;
  }

  /**
   * The text of a sent-history row, used as the body when no lines are set.
   */
  public void setContent(String content) {
    this.content = content;
  }

  public void setDateText(String dateText) {
    this.dateText = dateText;
  }

  public void setTimeText(String timeText) {
    this.timeText = timeText;
  }

  public void setLines(String[] lines) {
    this.lines = lines;
  }

  /**
   * The body lines. Lines not held yet are read from the store, from the given folder or, when
   * null, from the folder the message was read from.
   */
  public String[] getBodyLines(MailFolder folder) {
    if (lines == null && content != null) {
      return content.split("\n");
    }
    if (lines == null) {
      int type = folder != null ? folder.getFolderType() : folderType;
      lines = MailStore.getBodyLines(type, id);
    }
    return lines;
  }

  public int getDate() {
    return date;
  }

  public void setDate(int date) {
    this.date = date;
  }

  public int getJulianDate() {
    return date;
  }

  public void setDateOnly(int date) {
    this.date = date;
  }

  public int getTime() {
    return time;
  }

  public void setTime(int time) {
    this.time = time;
  }

  public int getTimeInSeconds() {
    return time;
  }

  public void setTimeInSeconds(int time) {
    this.time = time;
  }

  public int getSize() {
    return size;
  }

  public void setSize(int size) {
    this.size = size;
  }

  public void setProcessedDate(int processedDate) {
    this.processedDate = processedDate;
  }

  public boolean isRead() {
    return read;
  }

  public boolean isSeen() {
    return read;
  }

  public void setRead(boolean read) {
    this.read = read;
  }

  /**
   * A sent-history row: shown among the sent messages but not held by the store, so it can't be
   * moved.
   */
  public void markAsHistory() {
    history = true;
  }

  public boolean isMovable() {
    return !history;
  }

  int getFolderType() {
    return folderType;
  }

  void setFolderType(int folderType) {
    this.folderType = folderType;
  }
}
