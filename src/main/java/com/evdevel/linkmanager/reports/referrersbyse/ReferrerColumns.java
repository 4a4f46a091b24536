/*
 * Describes the four columns of the referrers report (referrer, page rank, Alexa rank,
 * last-referred date) to the report framework, and answers its status questions with fixed values.
 * The COL_* constants index both the message keys used for header labels and the array returned as
 * order and type codes. Writers cast the template delegate to this class to get header text
 * through describe. valueType depends on the template's common-URL setting.
 */
package com.evdevel.linkmanager.reports.referrersbyse;

import com.evdevel.db.DatabaseOperation;
import com.evdevel.linkmanager.reports.AbstractTargetReport;
import com.evdevel.linkmanager.reports.ReportTemplate;
import com.evdevel.linkmanager.ui.UserInterface;

import java.util.Collection;
import java.util.Vector;

public class ReferrerColumns extends AbstractTargetReport {

    private ReportTemplate reportTemplate;

    public static final int COL_REFERRER = 0;

    public static final int COL_PAGE_RANK = 1;

    public static final int COL_ALEXA_RANK = 2;

    public static final int COL_LAST_REFERRED = 3;

    /**
     * Indexed by the COL_* values, so the order here must match those constants; describe(1) looks
     * up "pagerank".
     */
    private static final String[] COLUMN_KEYS = {
        "referrer", 
        "pagerank", 
        "alexarank",
        "last.referred.date", 
    };

    /**
     * Returned as is by both getOrderCodes and getTypeCodes, so a caller that writes into the
     * returned array changes it for every instance.
     */
    private static final int[] COLUMN_INDEXES = new int[] { 
        COL_REFERRER, 
        COL_PAGE_RANK,
        COL_ALEXA_RANK, 
        COL_LAST_REFERRED,
    };

    /**
     * never filled - stays empty
     */
    private static final Vector EMPTY_ROWS = new Vector();

    public ReferrerColumns(final DatabaseOperation db, ReportTemplate template) {
        super(db, template);
        reportTemplate = template;
    }

    /**
     * 
     * @return always true
     */
    @SuppressWarnings("static-access")
	@Override
    public boolean isDirty() {
        return true;
    }

    @SuppressWarnings("static-access")
	@Override
    public String describe(int index) {
        // Any index outside 0..3 throws ArrayIndexOutOfBoundsException; the key is turned into
        // display text through UserInterface.
        return UserInterface.getMessage(COLUMN_KEYS[index]);
    }

    @SuppressWarnings("static-access")
	@Override
    public int[] getOrderCodes() {
        return COLUMN_INDEXES;
    }

    @SuppressWarnings("static-access")
	@Override
    public int[] getTypeCodes() {
        return COLUMN_INDEXES;
    }

    @SuppressWarnings("static-access")
	@Override
    public int count() {
        return -1;
    }

    @Override
    protected int getDomainType() {
        return 0;
    }

    @Override
    protected int getSearchEngineType() {
        return 1;
    }

    /**
     * The referrer column always yields 0; every other column yields 1 only when the template
     * shows common URLs, and 0 otherwise.
     */
    public int valueType(final int column) {

        if (column == COL_REFERRER) {
            return 0;
        }

        if (!reportTemplate.isShowCommonUrls()) {
            return 0;
        }

        return 1;
    }

    public Collection getUrlIdsForDomain(final Integer domainID) {
        if (domainID == null) {
            return null;
        }

        // A null id gives null rather than an empty collection; otherwise the lookup goes to the
        // inherited project's URL result set.
        return project.getUrlResultSet().GetURLIDsByDomainID(domainID);
    }

    /**
     * @return always false
     */
    @Override
    public boolean isReady() {
        return false;
    }

    /**
     * 
     * @return always true
     */
    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public Vector getAllEntries() {
        // Always the same shared, never-filled Vector, so callers get no rows; anything added to
        // it would show up for every instance.
        return EMPTY_ROWS;
    }

}
