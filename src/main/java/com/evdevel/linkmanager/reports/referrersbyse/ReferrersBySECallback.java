package com.evdevel.linkmanager.reports.referrersbyse;

import com.evdevel.resultset.AbstractResultSet;

import java.util.Vector;

/**
*
* callback for intermediary query
* gets the association between the domains
* and the referrers
*
*/
public class ReferrersBySECallback extends AbstractResultSet {
    public static final long serialVersionUID = 1111111;

    private Vector mData = new Vector();

    /**
     *
     * @param columnNames - column names
     */
	public void columns(final String[] columnNames) {
        // do nothing
    }

    /**
     *
     * @param dataTypes - the data type for each row
     */
	public void types(String dataTypes[]) {
        // do nothing
    }

    /**
     *
     * @param rowStringValues - encoded for instance for domain id 4 and Url 5 it will be
     * 4 5
     * @return always false
     */
	public boolean newrow(final String[] rowStringValues) {

        // Each row needs at least two values, domain id first and URL id second; fewer throws
        // ArrayIndexOutOfBoundsException.
        String domainIdString = rowStringValues[0];
        String urlIdString = rowStringValues[1];

        // Non-numeric or null text throws NumberFormatException.
        Integer domainIdInt = Integer.valueOf(domainIdString);
        Integer urlIdInt = Integer.valueOf(urlIdString);

        mData.add(new DomainReferral(domainIdInt, urlIdInt));

        return false;
    }

    /**
     *
     * @return the vector
     */
    public Vector GetData() {
        return mData;
    }

    @Override
	public void CleanupAll() {
        mData.clear();
    }

    /**
     *
     * @param source AbstractResultSet
     *
     * shallow copy
     */
    @Override
	public void ShallowCopy(final AbstractResultSet source) {
        // A null source or one of another type leaves this object unchanged.
        if (source == null || !(source instanceof ReferrersBySECallback)) {
            return;
        }

        final ReferrersBySECallback sourceTyped = (ReferrersBySECallback) source;

        // The vector is copied, so later adds or clears on either side stay separate; the
        // DomainReferral elements are shared.
        this.mData = new Vector(sourceTyped.mData);

        this.mInSync = sourceTyped.mInSync;
    }
}
