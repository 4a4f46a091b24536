/*
 * Stores one contact-history row in fields with general names, plus a second set of read-only
 * getters that return the same fields under contact-history column names. Both getters of a pair
 * read one field, so a setter call changes what both return; for example, setRank(7) makes
 * getDate() return 7.
 */
package com.evdevel.linkmanager.db;

/**
 * Holds one contact-history row. Its IDs are Integers and may be null, while rank and flags are
 * primitives that default to 0 if never set.
 */
public class ContactHistoryEntry {
    private Integer id;
    private Integer actionId;
    private int rank;
    private int flags;
    private String name;
    private String domain;
    private String title;
    private String text;
    private boolean enabled;
    private String pattern;
    private String tag;
    private String category;
    
    /**
     * The argument order differs from the field order: tag and category come before enabled and
     * pattern. Callers passing Strings positionally get no compile-time check on their order.
     */
    public ContactHistoryEntry(Integer id, Integer actionId, int rank, int flags, String name, String domain, String title, String text, String tag, String category, boolean enabled, String pattern) {
        this.id = id;
        this.actionId = actionId;
        this.rank = rank;
        this.flags = flags;
        this.name = name;
        this.domain = domain;
        this.title = title;
        this.text = text;
        this.tag = tag;
        this.category = category;
        this.enabled = enabled;
        this.pattern = pattern;
    }
    
    public Integer getId() {
        return id;
    }
    public void setId(Integer id) {
        this.id = id;
    }
    public int getRank() {
        return rank;
    }
    public void setRank(int rank) {
        this.rank = rank;
    }
    public int getFlags() {
        return flags;
    }
    public void setFlags(int flags) {
        this.flags = flags;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getDomain() {
        return domain;
    }
    public void setDomain(String domain) {
        this.domain = domain;
    }
    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public String getText() {
        return text;
    }
    public void setText(String text) {
        this.text = text;
    }
    public boolean getEnabled() {
        return enabled;
    }
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    public Integer getActionId() {
        return actionId;
    }
    public void setActionId(Integer actionId) {
        this.actionId = actionId;
    }
    public String getPattern() {
        return pattern;
    }
    public void setPattern(String pattern) {
        this.pattern = pattern;
    }
    public String getTag() {
        return tag;
    }
    public void setTag(String tag) {
        this.tag = tag;
    }
    public String getCategory() {
        return category;
    }
    public void setCategory(String category) {
        this.category = category;
    }

    // The names of the ContactHistory columns that SqlStatements writes.
    public Integer getContactId() {
        // getContactId reads the id field, so it returns null for an entry built or set with a
        // null id.
        return id;
    }
    public Integer getStatusId() {
        return actionId;
    }
    /**
     * Date and time are read from the int fields rank and flags, not from a date type, so they
     * carry whatever numbers the caller stored there.
     */
    public int getDate() {
        return rank;
    }
    public int getTime() {
        return flags;
    }
    /**
     * Sender, recipient, cc, bcc, subject, message, request-sent and error message map in turn to
     * name, domain, title, text, tag, category, enabled and pattern. That order matches the
     * constructor's argument order, not the field declaration order.
     */
    public String getSender() {
        return name;
    }
    public String getRecipient() {
        return domain;
    }
    public String getCc() {
        return title;
    }
    public String getBcc() {
        return text;
    }
    /**
     * The subject and message come from the tag and category fields, so setTag and setCategory
     * change what these two return.
     */
    public String getSubject() {
        return tag;
    }
    public String getMessage() {
        return category;
    }
    /**
     * isRequestSent and getEnabled both read the enabled flag, so setEnabled(true) makes both
     * return true.
     */
    public boolean isRequestSent() {
        return enabled;
    }
    public String getErrorMessage() {
        // The error message is the pattern field, so setPattern replaces it.
        return pattern;
    }
}
