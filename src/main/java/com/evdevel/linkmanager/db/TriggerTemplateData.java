package com.evdevel.linkmanager.db;

/**
 * A ContactHistory row as the contact views and the e-mail composer read it: the sent day and
 * second of the day, sender, recipient, CC, BCC, subject and message. A day of -1 marks the saved
 * draft.
 */
public class TriggerTemplateData extends ContactHistoryEntry {

    public TriggerTemplateData(Integer contactId, Integer statusId, int day, int time, String sender,
            String recipient, String cc, String bcc, String subject, String message, boolean sent,
            String errorMessage) {
        super(contactId, statusId, day, time, sender, recipient, cc, bcc, subject, message, sent,
                errorMessage);
    }

    public int getDay() {
        return getDate();
    }

    @Override
    public String getText() {
        return getSender();
    }

    public String getTitleText() {
        return getRecipient();
    }

    @Override
    public String getCategory() {
        return getCc();
    }

    @Override
    public String getTag() {
        return getBcc();
    }

    @Override
    public String getPattern() {
        return getSubject();
    }

    @Override
    public String getTitle() {
        return getMessage();
    }
}
