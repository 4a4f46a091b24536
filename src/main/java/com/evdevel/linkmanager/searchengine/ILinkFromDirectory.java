package com.evdevel.linkmanager.searchengine;

/**
 * A web directory that lists the categories a domain is linked from. The caller reads the page
 * of GetURLForDomain, hands it to Parse and follows GetNext until it is null.
 */
public interface ILinkFromDirectory
{
    /**
     * @return the name the directory is registered under
     */
    public String GetName();

    /**
     * @return the address of the directory's first page for the domain
     */
    public String GetURLForDomain(String domain);

    /**
     * Reads the categories and the link to the next page from a directory page.
     */
    public void Parse(String pageContent);

    /**
     * @return the address of the next page, or null after the last one
     */
    public String GetNext();

    /**
     * @return the list of categories found so far, or null if none was found
     */
    public Object GetLinkFromObjects();
}
