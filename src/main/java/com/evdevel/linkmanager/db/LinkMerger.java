/*
 * Merges gathered and source links per key into result sets keyed by link target id and referrer
 * domain id, then groups them into DomainLinkArray objects. mergeLinks first marks gathered links
 * with status 1 and stages them in pendingLinks; tracker links are marked as well when the
 * operation is 1. It then folds source links into a per-referrer mergedLinks set, giving each a
 * status of 0, 1 or 2, and records them in mergedTargets. At the end it empties its scratch sets
 * and flushes the staged gathered arrays into mergedTargets. collectDomainArrays reads
 * mergedTargets and domainsByTarget, which keep growing across mergeLinks calls until clearCaches
 * runs.
 */
package com.evdevel.linkmanager.db;

import com.evdevel.data.DataRangeFilter;
import com.evdevel.resultset.HashtableResultSet;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public class LinkMerger extends ReferrerSetFilter {

    private LinkResultSet sourceLinks;
    private LinkResultSet newLinks;

    /**
     * gatheredLinks and mergedLinks are scratch sets keyed by gathered referrer id and then
     * link-text hash, emptied at the end of every mergeLinks call.
     */
    private IDPkSkObjectResultSet gatheredLinks;
    private IDPkSkObjectResultSet mergedLinks;
    /**
     * Maps link target id, then referrer domain id, to a Hashtable of LinkArray objects.
     * domainsByTarget holds the reverse pairing, domain id to target ids, as addLinkArrays and
     * flushPending write it.
     */
    private IDPkSkObjectResultSet mergedTargets;
    private IDResultSet domainsByTarget;
    
    /**
     * Same layout as mergedTargets, but holds gathered-only arrays until flushPending moves them.
     */
    private IDPkSkObjectResultSet pendingLinks;
    private IDResultSet pendingDomains;

    /**
     * Only initWithFlag assigns this field, and only to true, so once true it stays true.
     */
    private boolean changed;
    
    public LinkMerger(ReferrerResultSet rs, ReferrerDomainsResultSet rds, LinkResultSet newLinks,
                    LinkResultSet sourceLinks, ReferrerCategoryResultset cats) 
    {
        super(rs, rds, cats);
        
        gatheredLinks = new IDPkSkObjectResultSet(0, 1, 2);
        
        mergedLinks = new IDPkSkObjectResultSet(0, 1, 2);
        
        mergedTargets = new IDPkSkObjectResultSet(0, 1, 2);
      
        pendingLinks = new IDPkSkObjectResultSet(0, 1, 2);

        domainsByTarget  = new IDResultSet(0, 1);
        
        pendingDomains  = new IDResultSet(0, 1);
        
        
        this.newLinks = newLinks;
        this.sourceLinks = sourceLinks;
    }
    
    /**
     * The only place mergedTargets and domainsByTarget are emptied. Call it before merging a fresh
     * selection, or old targets stay in collectDomainArrays results.
     */
    public void clearCaches() {
        gatheredLinks.CleanupAll();
        mergedLinks.CleanupAll();
        mergedTargets.CleanupAll();
        pendingLinks.CleanupAll();
        domainsByTarget.CleanupAll();
        pendingDomains.CleanupAll();
    }
    
    /**
     * Passing false leaves an earlier true in place.
     */
    public void initWithFlag(ArrayList categories, ArrayList tags, int operation, 
                    DataRangeFilter catDataFilter, DataRangeFilter tagDataFilter, boolean status){
        configure(categories, tags, operation, catDataFilter, tagDataFilter);
        if(status)
            changed = status;
    }
    
    /**
     * The order matters. The gathered pass fills gatheredLinks, which the source pass reads to
     * seed mergedLinks and to find matching gathered links. The flush runs last, so staged
     * gathered arrays merge into source arrays already in mergedTargets.
     */
    public void mergeLinks(LinkResultSet sourceLi, LinkResultSet trackerLi ) {

        HashSet keys = findCommonKeys(newLinks, trackerLi); //here trackerLi could be null
        if (keys != null)
            for (Integer key : (HashSet<Integer>) keys) 
                addMatchedLinks(key, trackerLi, getOperation());
        
        // The source pass combines the stored sourceLinks keys with sourceLi's keys through the
        // inherited operation.
        keys = findCommonKeys(sourceLinks, sourceLi );
        if (keys != null) 
            for (Integer key : (HashSet<Integer>) keys) 
                mergeLinksForReferrer(key, sourceLi, getOperation());
        
        // Emptying the scratch sets here keeps one call's link statuses from carrying into the
        // next call.
        gatheredLinks.CleanupAll();
        mergedLinks.CleanupAll();

        flushPending();
    }
    
    public boolean isChanged(){
        return changed;
    }
    
    /**
     * Combines the first set's keys with the second set's keys through applyOperation. A null
     * second set passes null keys, and a null result makes mergeLinks skip that pass.
     */
    private HashSet findCommonKeys(LinkResultSet gatheredRs, LinkResultSet linksRs) {

        HashSet gatheredIds = new HashSet(gatheredRs.GetKeys());

        return applyOperation(gatheredIds, linksRs == null ? null : linksRs.GetKeys());
    }

    
    
    /**
     * Returns quietly when the key, its referrer or the referrer's domain is missing. The marking
     * calls return true for any non-null collection, even an empty one, so staging happens
     * whenever newLinks has an entry for the key, or the tracker set does under operation 1.
     */
    private void addMatchedLinks(Integer key, LinkResultSet linksRs, int operation) {
           
        if (key == null) return;
        ReferrerURLInfo rui = rsReferrers.GetValueByReferrerID(key);
        if (rui == null) return;

        ReferrerDomain rdom = 
            rsHostReferrers.GetValueByDomainID(rui.GetDomainID());
        if (rdom == null) return;

        
        // This local hides the changed field; neither marking result reaches isChanged.
        boolean changed = markMatchedLinks(newLinks.GetValues(key), rui);
        boolean changed2 = false;
        
        if (operation == 1)
            changed2 = markMatchedLinks(linksRs == null ? null : 
                linksRs.GetValues(key), rui);

        
        if (! (changed || changed2)) return;
    
        //add to pending  
        addLinkArrays(pendingLinks, rdom, rui, pendingDomains,
                gatheredLinks.GetValues(rui.GetGatheredReferrerID()));
        
    }
    
    
    /**
     * Sets each link to status 1 and files it under the referrer's gathered id and its text hash,
     * so later source links with the same text can be compared against it.
     */
    private boolean markMatchedLinks(Collection links, ReferrerURLInfo rui) {
        if (links == null || rui == null) return false;
        Iterator it = links.iterator();
        for (; it .hasNext(); ) {
            Link nLink = (Link) it.next();
            nLink.SetStatus((byte) 1);
            
            gatheredLinks.PutKeyValue(rui.GetGatheredReferrerID(), 
                            nLink.GetLinkTextHashCode(), nLink);
        }
        
        return true;
    }
    
    /**
     * Copies this referrer's gathered links into mergedLinks first, so source links with the same
     * text hash meet them there. initialEmpty stays true only while no gathered collection for the
     * referrer is non-empty.
     */
    private void mergeLinksForReferrer(Integer key, LinkResultSet linksRs, int operation) {
        
        ReferrerURLInfo rui = rsReferrers.GetValueByReferrerID(key);
        if (rui == null) return;

        ReferrerDomain rdom = 
            rsHostReferrers.GetValueByDomainID(rui.GetDomainID());
        if (rdom == null) return;

        boolean initialEmpty = true;
        
        if (gatheredLinks.ContainsPrimaryKey(rui.GetGatheredReferrerID())){
            Collection secKeys = gatheredLinks.GetSecondaryKeys(rui.GetGatheredReferrerID());
            for (Integer sKey : (Collection<Integer>)secKeys) {
                Collection links = gatheredLinks.GetValues(rui.GetGatheredReferrerID(), sKey);
                if (initialEmpty && !links.isEmpty())
                    initialEmpty = false;
                
                
                Iterator it = links.iterator();
                for (; it.hasNext(); ) {
                    // add gathered links (don't change the gathered links.)
                    mergedLinks.
                         PutKeyValue(rui.GetGatheredReferrerID(), sKey, 
                         it.next());
                }
            }   
        }

        // As in the gathered pass, the result is true for any non-null collection, so arrays reach
        // mergedTargets whenever sourceLinks has an entry for the key.
        boolean changed = mergeLinkCollection(sourceLinks.GetValues(key), 
                        rui, initialEmpty);

        boolean changed2 = false;
        if (operation == 1){
            changed2 = mergeLinkCollection(linksRs == null ? null : 
                linksRs.GetValues(key), rui, initialEmpty);
        }
        
        if (! (changed || changed2))
            return;

        //add to merged targets
        addLinkArrays(mergedTargets, rdom, rui,
                domainsByTarget, 
                mergedLinks.GetValues(rui.GetGatheredReferrerID()));
        
    }

    
    /**
     * Gives each link a status by text hash. With no merged link of that hash, the link gets
     * status 0 and is added. A status-1 merged link with the same target, no-follow and image
     * flags is raised to 2 and the new link is dropped. Otherwise the new link is added with
     * status 2 if the referrer had gathered links and a gathered link also has the same index in
     * the page, and with 0 if not.
     */
    private boolean mergeLinkCollection(Collection links, ReferrerURLInfo ref, 
                    boolean initialEmpty) 
    {
        if (links == null || ref == null) return false;
        ArrayList linksList = new ArrayList(links);
        for (int i=0; i < linksList.size(); i++) {
            Link nLink = (Link)linksList.get(i);
            Integer lhash = nLink.GetLinkTextHashCode();
            
            Collection existingLinks = mergedLinks.GetValues(ref.GetGatheredReferrerID(), lhash);
                        
            //link text already in the merged set
            if (existingLinks != null) {
                boolean existing = false;
                ArrayList existingList = new ArrayList (existingLinks);
                // Suppose gathered "Home" to target 7 has status 1. A source "Home" to 7 with the
                // same flags raises it to 2, while a source "Home" to 9 finds no match and is
                // added with status 0.
                for (int j=0; j<existingList.size() && !existing; j++) {
                    //link text and instance 
                    Link eLink = (Link)existingList.get(j);
                    if (eLink.GetStatus() == 1  && 
                        eLink.GetTargetURLID() == nLink.GetTargetURLID() &&
                        eLink.GetNoFollow() == nLink.GetNoFollow() && 
                        eLink.IsImageLink() == nLink.IsImageLink()
                    ) 
                    {
                        //this will be a gathered & the source
                        eLink.SetStatus((byte) 2);
                        existing = true;
                        break;
                    } 
                }
              
                if (! existing) {
                    //if there is no common link instance
                    boolean hadTarget = false;
                    Collection gathered = gatheredLinks.GetValues
                        (ref.GetGatheredReferrerID(), lhash);
                    
                    if (gathered != null) {
                        ArrayList gatheredList = new ArrayList(gathered);
                        for (int j=0; j<gatheredList.size(); j++) {
                            Link gLink = (Link)gatheredList.get(j);
                            // Unlike the merged check, this comparison also requires the same link
                            // index in the page.
                            if (gLink.GetTargetURLID() == nLink.GetTargetURLID() &&
                                gLink.GetNoFollow() == nLink.GetNoFollow() && 
                                gLink.IsImageLink() == nLink.IsImageLink() &&
                                gLink.GetLinkIndexInPage() == nLink.GetLinkIndexInPage() 
                            ) 
                            {
                                hadTarget = true;
                            }
                        }
                    }
                    
                    //without gathered links or a matching gathered link it gets status 0
                    if (!initialEmpty && hadTarget)
                        nLink.SetStatus((byte) 2);
                    else
                        nLink.SetStatus((byte) 0);
                    
                    mergedLinks.PutKeyValue(ref.GetGatheredReferrerID(), 
                            nLink.GetLinkTextHashCode(),  nLink);
                    
                }
            } else {
                nLink.SetStatus((byte) 0);
                mergedLinks.PutKeyValue(ref.GetGatheredReferrerID(), 
                                nLink.GetLinkTextHashCode(),  nLink);
            }
        }

        return true;

    }

    /**
     * For each staged target and domain pair, a pair absent from mergedTargets takes the whole
     * pending Hashtable plus a domainsByTarget entry. A pair already present gets each pending
     * array merged in through TryAddLinkArray. Both staging sets are emptied afterwards.
     */
    private void flushPending() {

        for (Integer refID : (Set<Integer>) pendingLinks.GetKeys())
            for (Integer domID : (Collection<Integer>) pendingLinks.GetSecondaryKeys(refID)) {
                
                Hashtable pending = (Hashtable)
                pendingLinks.GetValue(refID, domID);
                
                Hashtable existing = (Hashtable)
                    mergedTargets.GetValue(refID, domID);

                if (existing == null) {
                    //if it does not exist in the merged targets
                    mergedTargets.PutKeyValue(refID, domID, pending);
                    domainsByTarget.PutKeyValue(domID, refID);
                } else {
                    for (LinkArray array : (Collection<LinkArray>) pending.values()) {
                        LinkArray.TryAddLinkArray(existing, array,
                                        true /* fetchExisting */,
                                        true /* allowExisting */);
                    }
                }
                
            }
        
        pendingLinks.CleanupAll();
        pendingDomains.CleanupAll();
        
    }
    
    /**
     * Wraps each link in its own single-link LinkArray, coloured by category, and files it under
     * the link's target id and the referrer domain id. The Hashtable and the reverse
     * domain-to-target entry are created on first use.
     */
    private void addLinkArrays(HashtableResultSet resultByDomain, 
                    ReferrerDomain rdom, ReferrerURLInfo rui, HashtableResultSet resultById, 
                    Collection targets) {
        
        Iterator it = targets.iterator();
        for (; it.hasNext();) {
            Link link = (Link) it.next();
            Integer targetID = link.GetTargetURLID();
            
            Hashtable byDomain = (Hashtable)
                resultByDomain.GetValue(targetID, rdom.GetID());
            
            if (byDomain == null) {
                byDomain = new Hashtable();
                resultByDomain.PutKeyValue(targetID, rdom.GetID(), byDomain);
                resultById.PutKeyValue(rdom.GetID(), targetID);
            }
            
            RankInfo ranks = rdom.GetRankInfo();
            int alexaRank = ranks == null ? -1 : ranks.GetAlexaRank();
            // Missing rank info gives -1, and any rank below -1 is raised to -1, so -5 becomes -1
            // while 0 and above pass unchanged.
            alexaRank = alexaRank < -1 ? -1 : alexaRank;
            
            ArrayList lList = new ArrayList();
            lList.add(link);
            
            LinkArray larray = new LinkArray(alexaRank, rui, lList, rdom);
            
            applyCategoryColor(rsCatReferrers, larray);
            
            LinkArray.TryAddLinkArray(byDomain, larray,
                            false /* fetchExisting */,
                            false /* allowExisting */);
        }
    }
    
    /**
     * Sets the foreground color of the link array from its URL category or,
     * when that is uncategorized, from its domain category.
     * 
     * @param rCatSet
     * @param linkArray
     */
    public static void applyCategoryColor(ReferrerCategoryResultset rCatSet, LinkArray linkArray) {

        ReferrerCategory urlCategory = (ReferrerCategory) rCatSet
                        .GetValue(linkArray.GetReferrerURLInfo()
                                        .GetCategoryID());

        ReferrerCategory domCategory = (ReferrerCategory) rCatSet
                        .GetValue(linkArray.GetReferrerDomain()
                                        .GetCategoryID());

        // a category with id -1 is uncategorized and is only used as a last resort
        if (urlCategory != null && urlCategory.GetId() != -1) {
            linkArray.SetForegroundColor(urlCategory.GetColor());
        } else if (domCategory != null && domCategory.GetId() != -1) {
            // A URL category with id -1 and a domain category with id 4 give the domain category's
            // colour here.
            linkArray.SetForegroundColor(domCategory.GetColor());
        } else {
            // Reached when neither category has a usable id. A URL category of id -1 gives its own
            // colour, and a missing URL category gives black whatever the domain category is.
            linkArray.SetForegroundColor(urlCategory == null ? Color.BLACK : urlCategory.GetColor());
        }

    }
    
    
      /**
       * Collects the domain link arrays for the given selection.
       * 
       * @return Collection of DomainLinkArray instances, or null if the selection is empty
       */
    public Collection collectDomainArrays(ArrayList states, boolean isRSS) {
        HashSet intersection = toSetFromList(states);
        if (intersection == null || intersection.size() == 0) return null;

        HashSet linkAlso = null;

        Hashtable fromDomains = new Hashtable();
        
        // Each selected value is used as a primary key of mergedTargets, that is a link target id,
        // and its secondary keys are the referrer domain ids it was linked from.
        for (Integer refId : (HashSet<Integer>) intersection) {
            Collection linkTargets = mergedTargets.GetSecondaryKeys(refId);
            if (linkTargets == null || linkTargets.size() == 0) continue;

            // For RSS output every domain seen is remembered, so its links to unselected targets
            // can be considered below.
            if (isRSS) {
                if (linkAlso == null) {
                    linkAlso = new HashSet();
                }
                linkAlso.addAll(linkTargets);
            }

            Iterator it = linkTargets.iterator();
            for (; it.hasNext();) {
                Integer targetDomId = (Integer) it.next();
                ReferrerDomain targetDomain = 
                    rsHostReferrers.GetValueByDomainID(targetDomId);
                
                addDomainLinks(targetDomain, refId,
                                fromDomains, false /* onlyExisting */);
            }
        }

        
        if (isRSS && linkAlso != null) {
            //add the other entries of these domains, only where their link arrays are already present
            for (Integer targetDom : (HashSet<Integer>) linkAlso) {

                ReferrerDomain targetDomain = 
                    rsHostReferrers.GetValueByDomainID(targetDom);
                
                Collection byDomain = domainsByTarget.GetValues(targetDom);
                if (byDomain != null) {
                    Iterator itDom = byDomain.iterator();
                    for (; itDom.hasNext();) {
                        // Selected targets are skipped because the first pass already added them;
                        // onlyExisting keeps the rest from adding arrays the domain array does not
                        // already hold.
                        Integer refId = (Integer) itDom.next();
                        if (! intersection.contains(refId))
                            addDomainLinks(targetDomain, refId,
                                            fromDomains, true /* onlyExisting */);
                    } 
                }
            }
        }
        
        // Returns the values of a local Hashtable, one DomainLinkArray per domain id, in no
        // defined order.
        return fromDomains.values();
    }
    
    /**
     * Builds the DomainLinkArray for a domain on first use. It copies the page rank onto the
     * domain itself and the alexa rank onto the array, both -1 without rank info, and applies the
     * domain category's colour when that category is found. It then adds a copy of each LinkArray
     * filed under the key and domain, rebuilt against the array's own domain.
     */
    private void addDomainLinks(ReferrerDomain domain, Integer refID,
                    Hashtable fromDomains, boolean existing) {

        Hashtable targetLinks = (Hashtable)
            mergedTargets.GetValue(refID, domain.GetID());
                
        // Without an entry for this pair nothing is done, so no empty domain array is created.
        if (targetLinks == null) return;

        DomainLinkArray domainArr = 
            (DomainLinkArray)fromDomains.get(domain.GetID());
        
        if (domainArr == null) {
            domainArr = new DomainLinkArray(domain, new ArrayList());
            RankInfo ranks = domain.GetRankInfo();
            byte pRank = ranks == null ? -1 : ranks.GetGooglePageRank();
            int alexaRank = ranks == null ? -1 : ranks.GetAlexaRank();
            domain.SetRank(pRank);
            domainArr.SetAlexaRank(alexaRank);
            ReferrerCategory rCat = (ReferrerCategory)
                rsCatReferrers.GetValue(domain.GetCategoryID());
            if (rCat != null)
                domainArr.SetForegroundColor(rCat.GetColor());
            
            fromDomains.put(domain.GetID(), domainArr);
        }

        
        for (LinkArray la : (Collection<LinkArray>) targetLinks.values()) {
            
            if (existing &&
                    ! domainArr.ContainsLinkArray(la) 
            ) continue;
            
            domainArr.TryAddLinkArray(new LinkArray(
                la.GetAlexaRank(), la.GetReferrerURLInfo(), 
                la.GetLinks(), domainArr.GetReferrerDomain()), 
                true /* fetchExisting */, true);
        }
    }
    
}
