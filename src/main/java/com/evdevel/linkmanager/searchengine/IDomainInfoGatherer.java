package com.evdevel.linkmanager.searchengine;

/**
 * A site that describes a domain: its page for the domain is read and parsed for the description
 * and the contact of the domain.
 */
public interface IDomainInfoGatherer
{
    /**
     * @return the address of the information page for the domain
     */
    public String GetURLForDomain(String domain);

    /**
     * Reads the description and the contact from the information page.
     */
    public void Parse(String pageContent);

    /**
     * @return the description of the domain (a String), or null
     */
    public Object GetDescription();

    /**
     * @return the contact as a String[] of name, e-mail and phone, or null
     */
    public Object GetContact();
}
