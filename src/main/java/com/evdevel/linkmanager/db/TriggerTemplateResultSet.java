/*
 * Builds ActionTemplate objects from fixed-position rows and stores them in a table keyed by
 * template ID, with a second map from template name to ID for lookup by name. AddNewRow parses a
 * row and passes the template to AddTemplate, which writes both maps. RemoveTemplate and
 * CleanupAll clear both maps, so they stay in step. Templates are read back by ID, by name or all
 * together as a Vector.
 */
package com.evdevel.linkmanager.db;

import com.evdevel.linkmanager.ui.actions.ActionTemplate;
import com.evdevel.resultset.HashtableResultSet;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class TriggerTemplateResultSet extends HashtableResultSet {
	public static final long serialVersionUID = 1111111L;
    /**
     * Column positions of a template row; each enable column holds "1" for on, and any other value
     * means off.
     */
    private   static final int  kIdIndex = 0;
    private   static final int  kNameIndex = 1;
    private   static final int  kRankEnableIndex = 2;
    private   static final int  kRankIndex = 3;
    private   static final int  kTextEnableIndex = 4;
    private   static final int  kTextIndex = 5;
    private   static final int  kCategoryEnableIndex = 6;
    private   static final int  kCategoryIndex = 7;
    private   static final int  kTagEnableIndex = 8;
    private   static final int  kTagIndex = 9;
    private   static final int  kActionIdIndex = 10;
    private   static final int  kAdditionalIdIndex = 11;
    private   static final int  kRunIndex = 12;
    private   static final int  kEnabledIndex = 13;
    private   static final int  kTitleEnabledIndex = 14;
    private   static final int  kTitleIndex = 15;
    private   static final int  kDomainAgeEnabledIndex = 16;
    private   static final int  kDomainAgeIndex = 17;
    
    // mapping of names to IDs for easier retrieval
    private Hashtable mNamesToIds;
    
    public TriggerTemplateResultSet() {
        // The key column array lists the ID and name column positions with -1 between them; the
        // two flags are passed on to HashtableResultSet unchanged.
        super(new int[]{ kIdIndex, -1, kNameIndex}, false, true);
        mNamesToIds = new Hashtable();
    }

    protected boolean AddNewRow(String[] colvals) {
        // All 18 columns must be present: a null flag column throws NullPointerException and a
        // non-numeric number column throws NumberFormatException, so a bad row stops the load
        // instead of being skipped.
        int id = Integer.parseInt(colvals[kIdIndex]);
        String name = colvals[kNameIndex];
        
        boolean rankEnabled = colvals[kRankEnableIndex].equals("1");
        int rank = Integer.parseInt(colvals[kRankIndex]);
        boolean textEnabled = colvals[kTextEnableIndex].equals("1");
        String text = colvals[kTextIndex];
        boolean categoryEnabled = colvals[kCategoryEnableIndex].equals("1");
        int category = Integer.parseInt(colvals[kCategoryIndex]);
        boolean tagEnabled = colvals[kTagEnableIndex].equals("1");
        int tag = Integer.parseInt(colvals[kTagIndex]);
        int actionId = Integer.parseInt(colvals[kActionIdIndex]);
        int additionalId = Integer.parseInt(colvals[kAdditionalIdIndex]);
        boolean run = colvals[kRunIndex].equals("1");
        boolean enabled = colvals[kEnabledIndex].equals("1");
        // The title columns at positions 14 and 15 feed the template's domain-enabled flag and
        // domain string arguments.
        boolean domainEnabled = colvals[kTitleEnabledIndex].equals("1");
        String domain = colvals[kTitleIndex];
        boolean domainAgeEnabled = colvals[kDomainAgeEnabledIndex].equals("1");
        int domainAge = Integer.parseInt(colvals[kDomainAgeIndex]);
        
        ActionTemplate template = new ActionTemplate(id, name, 
                rankEnabled, rank, 
                textEnabled, text,
                categoryEnabled, category,
                tagEnabled, tag,
                actionId, additionalId, run, enabled,
                domainEnabled, domain, domainAgeEnabled, domainAge);
        AddTemplate(template);
	    return false;
    }
    
    public void AddTemplate(ActionTemplate myNewActionTemplate) {
        // add template to main hashtable
        Integer actionID = myNewActionTemplate.getTemplateId();
        // The template is keyed by its own ID.
        PutKeyValue(actionID, myNewActionTemplate, true);

        // add to mapping of names to ids
        String name = myNewActionTemplate.getName();
        // A later template with the same name overwrites this entry, so lookup by name finds only
        // the last one added.
        mNamesToIds.put(name, actionID);   
    }

    public ActionTemplate GetTemplateById(int id) {
        Integer key = new Integer(id);
        return (ActionTemplate)GetValue(key);
    }
    
    public ActionTemplate GetTemplateByName(String name) {
        // An unknown name yields a null key, which is passed to GetValue as it is.
        Integer key = (Integer)mNamesToIds.get(name);
        return (ActionTemplate)GetValue(key);
    }

    public boolean NameExists(String name) {
        return mNamesToIds.keySet().contains(name);   
    }
    
    public Vector GetTemplatesAsVector() {
        Vector allTemplates = new Vector();
        // The order of the Vector follows the iteration order of GetKeys.
        Iterator keyIter = GetKeys().iterator();
        while (keyIter.hasNext()) {
            allTemplates.add(GetValue(keyIter.next())); 
        }
        return allTemplates;
    }
    
    public void RemoveTemplate(ActionTemplate myTemplate) {
        int id = myTemplate.getTemplateId();
        Integer intId = new Integer(id);
        // Removes by ID first, then drops the name entry so NameExists no longer reports it.
        RemovePrimaryKey(intId, true);
        
        String name = myTemplate.getName();
        mNamesToIds.remove(name);   
    }

    public void CleanupAll() {
        // The name map is replaced before the base tables are cleared, so both start empty.
        mNamesToIds = new Hashtable();
        super.CleanupAll();
    }

}
