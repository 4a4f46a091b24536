/*
 * Holds a title and a count that cannot change after construction; the constructor rejects a null
 * title with IllegalArgumentException, and any int count is accepted.
 */
package com.evdevel.linkmanager.db;

public class NamedCount {

    private String title;
    private int count;
    
    public NamedCount(String title, int count) {
        if (title == null) throw new IllegalArgumentException ("Null title not allowed");
        
        this.title = title;
        this.count = count;
    }
    
    public int getCount() {
        return count;
    }

    public String getTitle() {
        return title;
    }
    
}
