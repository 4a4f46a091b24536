/*
 * Base for settings stores: it keeps an integer id and a sort order, both -1 until set, and
 * declares typed get and put methods on string keys that subclasses back with real storage.
 * getValue reads through getString.
 */
package com.evdevel.reporttemplate;

import java.util.Set;

public abstract  class SettingsStore2
{
    private int id;
    private int sortOrder;
    
    public SettingsStore2()
    {
        // Delegates with -1, the id SchedulerTemplate treats as a template with no stored record.
        this(-1);
    }

    public SettingsStore2(int id)
    {
        super();

        this.id = id;
        
        this.sortOrder = -1;
    }

    public void setId( int id )
    {
        this.id = id;
    }
    
    public void setSortOrder(int sortOrder)
    {
        this.sortOrder = sortOrder;
    }
    public int getSortOrder()
    {
        return sortOrder;
    }
    
    public abstract Set    getKeys();
    public abstract void   putBoolean( String key, boolean value );
    public abstract void   putInt( String key, int value );
    public abstract void   putLong( String key, long value );
    public abstract void   putString( String key, String value );
    
    public abstract boolean getBoolean( String key, boolean def );
    public abstract int    getInt( String key, int def );
    public abstract String getString( String key, String def );
    public abstract long   getLong( String key, long def );
    
    public int getId()
    {
        return id;
    }    

    /** The text value of key, or def when it is absent. */
    public String getValue( String key, String def )
    {
        return getString( key, def );
    }
}
