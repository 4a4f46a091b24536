package com.evdevel.linkmanager.ui.view.backlinks;

import com.evdevel.linkmanager.db.LinkArray;
import com.evdevel.linkmanager.db.ReferrerDomain;

import java.util.ArrayList;

/**
 * This class is used to group links by referrer domain. A list will be used to put all the domain
 * groups, each of which will contain the list of links associated with the domain.
 */
public class ReferrerDomainGroup
{
    private ReferrerDomain referrerDomain;
    private ArrayList links;

    /**
     * Running sum of added plus normal links over all entries. getLinkCount counts the entries
     * themselves.
     */
    private int linkTotal = 0;

    public ReferrerDomainGroup(ReferrerDomain referrerDomain)
    {
        this.referrerDomain = referrerDomain;
        this.links = new ArrayList();
    }

    public ReferrerDomain getReferrerDomain()
    {
        return referrerDomain;
    }

    public int getLinkCount()
    {
        return links.size();
    }

    public LinkArray getLink(int index)
    {
        return (LinkArray) links.get(index);
    }

    public ArrayList getLinks()
    {
        // This is the live list. The dialog copies it before sorting.
        return links;
    }

    public void addLink(LinkArray linkArray)
    {
        links.add(linkArray);
        // The total is updated only here, so links must be added through addLink for it to stay
        // correct.
        linkTotal += linkArray.GetAdded() + linkArray.GetNormal();
    }

    public int getLinkTotal()
    {
        return linkTotal;
    }
}
