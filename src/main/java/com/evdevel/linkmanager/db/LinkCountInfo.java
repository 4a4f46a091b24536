package com.evdevel.linkmanager.db;

import java.io.Serializable;

/**
 * Counts how many links, image links and nofollow links are on a certain page.
 *
 */
public class LinkCountInfo implements Serializable {

    /** The id used for serialization */
    public static final long serialVersionUID = 1111111;

    private int mTotalCount = 0;
    private int mImageCount = 0;
    private int mNoFollowCount = 0;
    
    /**
     * The constructor counts the first link, so a new object starts with a total of 1.
     */
    public LinkCountInfo(boolean isImage, boolean noFollow) {
        Increment(isImage, noFollow);
    } // constructor
    
    /**
     * The image and nofollow counts are subsets of the total. For example, (true, false) followed
     * by (false, true) gives total 2, image 1 and nofollow 1.
     */
    public void Increment(boolean isImage, boolean noFollow) {
        mTotalCount++;
        if (isImage)
            mImageCount++;
        if (noFollow)
            mNoFollowCount++;
    } // Increment
    
    public int GetTotalCount() {
        return mTotalCount;
    } // GetTotalCount
    
    public int GetImageCount() {
        return mImageCount;
    } // GetImageCount
    
    public int GetNoFollowCount() {
        return mNoFollowCount;
    } // GetNoFollowCount
} // LinkCountInfo class
