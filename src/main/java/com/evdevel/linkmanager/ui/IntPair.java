/*
 * Mutable pair of two public int fields, set by the constructor.
 */
package com.evdevel.linkmanager.ui;

public class IntPair {

    public int first, second;
    
    public IntPair (int first,int second) 
    {
        this.first = first;
        this.second = second;
    }
}
