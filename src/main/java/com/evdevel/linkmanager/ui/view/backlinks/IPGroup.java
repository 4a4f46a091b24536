package com.evdevel.linkmanager.ui.view.backlinks;

import java.util.ArrayList;

/**
 * This class is used to group referrer domains by ip. A list will be used to put all the ip groups
 * which in turn will contain domain groups which on turn will contain links associated with the
 * domain.
 */
public class IPGroup
{
    // -------
    // Data members
    // -------

    private ArrayList domains;
    private String ip;
    /**
     * Running sum of the link totals of the added domain groups. Links added to a group after it
     * was added here are not counted.
     */
    private int linkTotal = 0;

    // -------
    // Methods
    // -------
    public IPGroup(String ip)
    {
        this.ip = ip;
        this.domains = new ArrayList();
    }

    public String getIp()
    {
        return ip;
    }

    public int getDomainCount()
    {
        return domains.size();
    }

    public ReferrerDomainGroup getDomain(int index)
    {
        return (ReferrerDomainGroup) (domains.get(index));
    }

    public ArrayList getDomains()
    {
        // This is the live list. The dialog copies it before sorting.
        return domains;
    }

    public void addDomain(ReferrerDomainGroup domain)
    {
        domains.add(domain);
        linkTotal += domain.getLinkTotal();
    }

    public int getLinkTotal()
    {
        return linkTotal;
    }
}
