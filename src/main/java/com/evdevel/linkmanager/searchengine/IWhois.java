package com.evdevel.linkmanager.searchengine;

import java.util.Date;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * This interface is used to extract information from the whois server response
 */
public interface IWhois
{
    /**
     * Consecutive codes starting at 0. Any code that indexes or switches on them depends on these
     * exact values.
     */
    public static final int typeFirst = 0;

    public static final int typeSecond = 1;

    public static final int typeThird = 2;

    /**
     * This function is used to parse the whois server response
     * @param response The whois server response
     */
    public void Parse(String response);

    /**
     * Gets the expiration date
     * @return The expiration date
     */
    public Date GetExpirationDate();

    /**
     * Gets the registration date
     * @return The registration date
     */
    public Date GetRegistrationDate();

    /**
     * Gets the update date
     * @return The update date
     */
    public Date GetUpdateDate();
    
    /**
     * Gets the vector of contact info objects 
     * @return The vector of contact info objects 
     */
    public Vector GetContacts();
    
    /**
     * Sets the logger to which errors are written
     * @param logger The logger
     */
    public void SetLogger(Logger logger);
    
    /***
     * Returns an array of extensions for which whois info is gathered
     * @return An array of extensions for which whois info is gathered
     */
    public String[] GetDomainExtensions();

    /***
     * Returns the whois info about a domain
     * @return The whois info 
     */
    public String GetWhoisInfo();
}
