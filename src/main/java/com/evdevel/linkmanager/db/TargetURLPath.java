package com.evdevel.linkmanager.db;

import com.evdevel.util.WebUtils;

import java.io.Serializable;

/**
 * Equality, hashing and ordering use only the path, case-insensitively. The link page and excluded
 * flags play no part in them.
 */
public class TargetURLPath implements Comparable, Serializable {
	public static final long serialVersionUID = 1111111L;
    private String mPath;
    // True if this is a known link page URL.
    boolean mLinkPage = false;
    boolean mExcluded = false;
    
    public TargetURLPath(String path) {
        this(path, false, false);
    }
    
    /**
     * The path passes through WebUtils.StripLastSlashes before it is stored. equals, hashCode and
     * compareTo all see the stripped form.
     */
    public TargetURLPath(String path, boolean linkPage, boolean excluded) {
    	path = WebUtils.StripLastSlashes(path);
        mPath = path;
        mLinkPage = linkPage;
        mExcluded = excluded;
    }

    public boolean IsExcluded() {
        return mExcluded;
    }

    public void SetExcluded(boolean excluded) {
        mExcluded = excluded;
    }
    
    public boolean IsLinkPage() {
        return mLinkPage;
    }
    
    public void SetLinkPage(boolean linkPage) {
        mLinkPage = linkPage;
    }
    
    public String GetPath() {
        return mPath;
    }

    public String toString() {
        return mPath;
    }

    public boolean equals(Object otherObj) {
        // equal if same reference
        if (this == otherObj) {
            return true;
        }

        // test for null or different classes - cannot be equal
        if (otherObj == null || otherObj.getClass() != this.getClass()) {
            return false;
        }

        // cast to my own more specific type
        TargetURLPath other = (TargetURLPath) otherObj;

        // paths are compared case-insensitively
        return this.mPath == null && other.mPath == null ||
            this.mPath != null && other.mPath != null && mPath.compareToIgnoreCase(other.mPath) == 0;
    }

    /**
     * Paths equal under compareToIgnoreCase always have the same length, which keeps this
     * consistent with equals. Example: "Links" and "links" both give 31 * 7 + 5 = 222.
     */
    public int hashCode() {
        // based on the path length only, so case-insensitive equal paths match
        int hc = 7;
        hc = 31 * hc + (mPath == null ? 0 : mPath.length());
        return hc;
    }

    /**
     * The argument must be a TargetURLPath; anything else fails the cast with ClassCastException.
     */
    public int compareTo(Object otherObj) {
        TargetURLPath other = (TargetURLPath) otherObj;

        // null paths sort first, others compare case-insensitively
        if(this.mPath == null && other.mPath == null)
            return 0;
        else if(this.mPath == null && other.mPath != null)
            return -1;
        else if(this.mPath != null && other.mPath == null)
            return 1;
        else if(this.mPath != null && other.mPath != null)
            return mPath.compareToIgnoreCase(other.mPath);
        return 0;
    }
}
