/*
 * Wraps an id, a name and a list of CategoryInfo items, and derives a state and a count of items
 * whose getCount is 2, once, in the constructor. The list is held as given, so later changes to it
 * do not update state or multiCount.
 */
package com.evdevel.linkmanager.db;

import java.util.ArrayList;
import java.util.Iterator;

public class LinkGroup {

    private int id;
    private String name;
    private int state;
    private ArrayList items;
    private int multiCount;
    
    public static final int STATE_EMPTY = 0;
    public static final int STATE_SINGLE = 1;
    public static final int STATE_MULTIPLE = 2;
    
    
    public LinkGroup(int id, String name, ArrayList entries) {
        this.id = id;
        this.name = name;
        items = entries;
        computeState();
    }
    
    /**
     * Any item with count 1 makes the group SINGLE, and it then stays SINGLE; count 2 gives
     * MULTIPLE only while the state is still EMPTY. For counts [2, 1, 2] the state goes MULTIPLE,
     * SINGLE, SINGLE and multiCount ends at 2.
     */
    private void computeState() {

        state = STATE_EMPTY;
    
        Iterator it = items.iterator();
        
        for (;it.hasNext();) {
            CategoryInfo cImg = (CategoryInfo) it.next();
            if (cImg.getCount() == 2 && state == STATE_EMPTY)
                state = STATE_MULTIPLE; //2
            if (cImg.getCount() == 1)
                state = STATE_SINGLE; //1
            if (cImg.getCount() == 2) 
                multiCount++;
        }
        
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ArrayList getItems() {
        return items;
    }
    
    public int getState() {
        return state;
    }

    public int getMultiCount() {
    //-1 if empty  
        if (getState() == STATE_EMPTY) return -1;
        return multiCount;
    }
    
    /**
     * Counts every item whose count is not 2, so items with other counts are included. Like
     * getMultiCount, it returns -1 when the state is EMPTY.
     */
    public int getSingleCount() { 
        
        if (getState() == STATE_EMPTY) return -1;
        return items.size() - multiCount;
    }

    public void setName(String name) {
        this.name = name;
    }
    
}
