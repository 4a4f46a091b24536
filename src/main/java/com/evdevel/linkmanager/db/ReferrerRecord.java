/*
 * Holds one referrer's ids, ranks, text fields, day-number dates, contact set, enabled flag and
 * note, with plain getters and setters. Int fields use -1 for not set, and the no-arg constructor
 * also sets the three ids to -1. The date and page-rank getters return the absolute value; for the
 * dates, the is...Negative methods report the sign as a separate mark. A second set of getters
 * exposes the same fields under ContactInfo column names.
 */
package com.evdevel.linkmanager.db;

import com.evdevel.util.JulianDay;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ReferrerRecord {
    
    public static final int KIND_ONE = 1;
    public static final int KIND_TWO = 2;
    public static final int KIND_THREE = 3;
    public static final int KIND_FOUR = 4;
    public static final int KIND_FIVE = 5;
    
    public static final int FLAG_NONE = 0x00;
    public static final int FLAG_SET = 0x01;
    public static final int FLAG_BOTH = 0x02;

    public static final int MODE_NONE = 0x00;
    public static final int MODE_LOCAL = 0x01;
    public static final int MODE_GLOBAL = 0x02;
    public static final int MODE_OTHER = 0x03;
    
    private Integer referrerId;
    private Integer categoryId;
    private Integer domainId;
    
    /**
     * This field also serves as the last-contacted day number through getLastContactedOn, and
     * initSampleData fills it with one.
     */
    private int alexaRank = -1;
    private String description;
    private String keywords;
    private String referrerUrl;
    private int pageRank = -1;
    private String categories;
    
    /**
     * The dates hold day numbers such as JulianDay.GetJulianDay returns in initSampleData; a
     * negative value stores the day together with a mark.
     */
    private int lastUpdated = -1;
    private int activatedDate = -1;
    private int updatedDate = -1;
    private int expiresDate = -1;
    
    private EmailContactResultSet contactResultSet;

    private boolean enabled;

    private String note;

    
    /**
     * Matches the separator between entries in the categories and keywords strings of the sample
     * data.
     */
    public static final String FIELD_SEPARATOR = ";";
    
    /**
     * Strings, contacts and note stay null, enabled stays false, and every int field stays -1.
     */
    public ReferrerRecord() {
        referrerId = Integer.valueOf(-1);
        categoryId = Integer.valueOf(-1);
        domainId = Integer.valueOf(-1);
    }
    
    /**
     * Stores every value as given, signs included; note and contactResultSet stay null.
     */
    public ReferrerRecord(Integer referrerId, Integer categoryId, Integer domainId, int alexaRank, String referrerUrl,
                    int pageRank, int lastUpdated, String categoriesList, String keywordsList,
                    int activatedDate, int updatedDate, int expiresDate, String description,
                    boolean enabled) {
        this.referrerId = referrerId;
        this.categoryId = categoryId;
        this.domainId = domainId;
        this.alexaRank = alexaRank;
        this.referrerUrl = referrerUrl;
        this.pageRank = pageRank;
        this.lastUpdated = lastUpdated;
        this.categories = categoriesList;
        this.keywords = keywordsList;
        this.activatedDate = activatedDate;
        this.updatedDate = updatedDate;
        this.expiresDate = expiresDate;
        this.description = description;
        this.enabled = enabled;
        
    }
    
    public Integer getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Integer i) {
        categoryId = i;
    }
    
    public Integer getReferrerId() {
        return referrerId;
    }

    public void setReferrerId(Integer id) {
        this.referrerId = id;
    }

    public int getAlexaRank() {
        return alexaRank;
    }

    public void setAlexaRank(int alexaRank) {
        this.alexaRank = alexaRank;
    }

    public Integer getDomainId() {
        return domainId;
    }
    public void setDomainId(Integer domainId) {
        this.domainId = domainId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getKeywordsText() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }
    
    /**
     * Returns -1 when unset and otherwise the absolute day, so both -100 and 100 give 100.
     */
    public int getActivatedDate() {
        if (activatedDate == -1) return -1;
        return (Math.abs(activatedDate));
    }

    public void setActivatedDate(int activatedDate) {
        this.activatedDate = activatedDate;
    }

    public int getExpiresDate() {
        if (expiresDate == -1) return -1;
        return (Math.abs(expiresDate));
    }

    public void setExpiresDate(int expiresDate) {
        this.expiresDate = expiresDate;
    }

    
    public int getUpdatedDate() {
        if (updatedDate == -1) return -1;
        return (Math.abs(updatedDate));
    }
    
    /**
     * Any value below zero counts, including the unset -1, so an unset date also reports true.
     */
    public boolean isUpdatedDateNegative() {
        return updatedDate < 0 ? true : false;
    }
    
    public boolean isActivatedDateNegative() {
        return activatedDate < 0 ? true : false;
    }
    
    public boolean isExpiresDateNegative() {
        return expiresDate < 0 ? true : false;
    }
        
    public void setUpdatedDate(int updatedDate) {
        this.updatedDate = updatedDate;
    }

    /**
     * Uses the same sign handling as the dates, but no method reports the sign of the page rank.
     */
    public int getPageRank() {
        if (pageRank == -1) return -1;
        return (Math.abs(pageRank));
    }

    public void setPageRank(int pageRank) {
        this.pageRank = pageRank;
    }

    public String getReferrerUrl() {
        return referrerUrl;
    }

    public void setReferrerUrl(String referrerUrl) {
        this.referrerUrl = referrerUrl;
    }

    public String getCategoriesText() {
        return categories;
    }

    public void setCategoriesText(String categoriesList) {
        this.categories = categoriesList;
    }

    public EmailContactResultSet getContactResultSet() {
        return contactResultSet;
    }

    public void setContactResultSet(EmailContactResultSet contactResultSet) {
        this.contactResultSet = contactResultSet;
    }
    
     /**
      * A ParseException skips the rest of the try block, leaving the three dates, alexaRank,
      * pageRank and lastUpdated at their earlier values. The contact is built with the current
      * referrerId, so set that first.
      */
     public void initSampleData() {
        description = "Achieve top rankings in major search engines by managing your incoming links. Find out whether your referrers are keeping your link active.";
        categories = "Computers and Internet;Software;Internet";
        keywords = "Computers;Software;Internet;Site Management";
        referrerUrl = "Domain record activated: 27-Jun-1985\nDomain record last updated: 17-Sep-2004\nDomain expires: 31-Jul-2007";
        
        // In parsing, SimpleDateFormat reads more than two y letters as a literal year, so "1985"
        // parses as 1985; English month names are matched.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyy", Locale.ENGLISH);
        try {
            
            activatedDate = new JulianDay(sdf.parse("27-Jun-1985")).GetJulianDay();
            updatedDate = new JulianDay(sdf.parse("17-Sep-2004")).GetJulianDay(); 
            expiresDate = new JulianDay(sdf.parse("31-Jul-2007")).GetJulianDay();
            
            // Read back by getLastContactedOn as a contact 30 days before today.
            alexaRank = new JulianDay().GetJulianDay() - 30;
            
            pageRank = 0;
            lastUpdated = new JulianDay().GetJulianDay();
            
        } catch (ParseException e) {
            //ignore
        }
        
        contactResultSet = new EmailContactResultSet();
        contactResultSet.AddContactEmail(new EmailContact(getReferrerId(),"John","Doe","user@domain.com","(111) 111-1111"));

    }
    
    
    public int getLastUpdated() {
        return lastUpdated;
    }
    
    public void setLastUpdated(int lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public boolean isEnabled() {
        return enabled;
    }
    
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setNote(String note) {
        this.note = note;
    }
    
    public String getNote() {
        return note;
    }

    // The ContactInfo columns, in the order the record's constructor takes them (ID, DomainID,
    // StatusID, LastContactedOn, WhoisRecord, WhoisLastUpdatedOn, LastUpdatedOn, YahooCategs,
    // DMOZCategs, DomainCreatedOn, DomainUpdatedOn, DomainExpiresOn, Description); CustomNote is
    // the note.
    public Integer getId() {
        return referrerId;
    }

    /**
     * By that column order StatusID sits in domainId and DomainID in categoryId. This method
     * therefore returns the same value as getDomainId, and the DomainID column is read through
     * getCategoryId.
     */
    public Integer getStatusId() {
        return domainId;
    }

    public int getLastContactedOn() {
        return alexaRank;
    }

    public String getWhoisRecord() {
        return referrerUrl;
    }

    public int getWhoisLastUpdatedOn() {
        // Goes through getPageRank, so the stored sign is dropped.
        return getPageRank();
    }

    public int getLastUpdatedOn() {
        return lastUpdated;
    }

    public String getYahooCategories() {
        return categories;
    }

    public String getDmozCategories() {
        return keywords;
    }

    public int getDomainCreatedOn() {
        // These three return the absolute dates, and the Marked methods below report their signs.
        return getActivatedDate();
    }

    public int getDomainUpdatedOn() {
        return getUpdatedDate();
    }

    public int getDomainExpiresOn() {
        return getExpiresDate();
    }

    public boolean isDomainCreatedOnMarked() {
        return isActivatedDateNegative();
    }

    public boolean isDomainUpdatedOnMarked() {
        return isUpdatedDateNegative();
    }

    public boolean isDomainExpiresOnMarked() {
        return isExpiresDateNegative();
    }

    public String getCustomNote() {
        return note;
    }
}
