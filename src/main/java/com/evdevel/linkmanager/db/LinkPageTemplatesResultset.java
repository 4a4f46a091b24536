package com.evdevel.linkmanager.db;

import com.evdevel.linkmanager.Application;
import com.evdevel.reporttemplate.SettingsStore2;
import com.evdevel.resultset.HashtableResultSet;

import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;

/**
 *The hashtable resultset for the templates settings
 */
public class LinkPageTemplatesResultset extends  HashtableResultSet {
	
	public static final long serialVersionUID = 1111111L;

	private boolean mIsHTML;
	
	private HashtableResultSet mLinkPageTemplateOptions;
	private static final int kIDColumn = 0;

	/**
	 * isHTML decides which SettingsStore2 subclass each row becomes.
	 */
	public LinkPageTemplatesResultset(boolean isHTML) {
		super(new int[] { kIDColumn, -1, 1 });
		mIsHTML = isHTML;
	}
	 
	/**
	 * SetLinkPageTemplateOptions must be called before any rows arrive, because the options table
	 * is read without a null check. Always returns false.
	 */
	protected boolean AddNewRow(String[] rowData) {
        
    	SettingsStore2 newSettings = null;

		/*
         * HTML templates and the other templates use different settings stores
         */

		if (mIsHTML)
			newSettings = new LinkPageTemplate(); 
		else
			newSettings = new LinkPageTemplateSettings();

        /*
         * we parse the Id attribute so this should be set as an integer
         */
		int id = -1;
		// A null or non-numeric ID is logged and the row is skipped.
		try {
            id = Integer.parseInt(rowData[kIDColumn]);
        }
        catch (Exception e) {
            Application.Log(Level.INFO, "Could not parse id", e);
            return false;
        }
        
        newSettings.setId(id);
        // Options are looked up by the normalised ID text, so a row ID of "007" finds the options
        // stored under "7".
        String idString = Integer.toString(id);
        
        /*
         * this extra step is needed to obtain the template extra definitions and store them in the
         * template settings object 
         */
        Collection optionNames =  mLinkPageTemplateOptions.GetSecondaryKeys(idString);
        if (optionNames != null)
        {
        	Iterator iter = optionNames.iterator();
        	while (iter.hasNext())
        	{
        		String optionKey = (String)iter.next();
        		String optionValue = (String)mLinkPageTemplateOptions.GetValue(idString, optionKey);
        		newSettings.putString(optionKey, optionValue);
        	}
        }
    	
        // Add the settings object at the primary key id 
        PutKeyValue(Integer.valueOf(id), newSettings);
        
        return false;
    } // AddNewRow
	
	public void SetLinkPageTemplateOptions(HashtableResultSet linkPageTemplateOptions)
	{
		mLinkPageTemplateOptions = linkPageTemplateOptions;
	}
}
