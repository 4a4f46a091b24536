/*
 * Sorts referrer rows by a numbered column: the SORT_ constants choose which referrer value is
 * compared, and the sign is flipped for the requested direction. setSortColumn ignores indices
 * past the last sortable column.
 */
package com.evdevel.linkmanager.reports.html;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.Referrer;
import com.evdevel.table.ColumnDescriptor;

public class ReferrerComparator extends ColumnDescriptor
{
    /**
     * Highest column index setSortColumn accepts.
     */
    private int maxSortColumn = ReferrerComparator.SORT_OUTBOUND_LINKS;

    public static final int COLUMN_NUMBER = 0;
    public static final int SORT_URL = 1;
    public static final int SORT_RANK = 2;
    public static final int SORT_STATUS = 3;
    public static final int SORT_ADDED_DATE = 4;
    public static final int SORT_IP = 5;
    public static final int SORT_LAST_UPDATE = 6;
    public static final int SORT_ALEXA_RANK = 7;
    public static final int SORT_QUALITY = 8;
    public static final int SORT_OUTBOUND_LINKS = 9;

    @Override
    public void setSortColumn(int colIndex)
    {
        // Larger indices are ignored, leaving the current sort column in place.
        if (colIndex > this.maxSortColumn) return;
        super.setSortColumn(colIndex);
    }

    @Override
    public int compare(Object row1, Object row2, int columnIndex, boolean isDesc)
    {
        // Return -1 : Row1 before, row2 after
        // Return 0 : Row1 and row2 are equal
        // Return 1 : Row2 before, row1 after
        Referrer referrer1 = (Referrer)row1;
        Referrer referrer2 = (Referrer)row2;
        int compareResult = 0;
        switch (columnIndex) {
            case SORT_URL:
                compareResult = referrer1.GetURLInfo().getUrl().compareToIgnoreCase(referrer2.GetURLInfo().getUrl());
                break;
            case SORT_RANK:
                // Numeric columns compare by difference, so only the sign matters: rank 3 against
                // rank 5 gives -2.
                compareResult = referrer1.GetRank() - referrer2.GetRank();
                break;
            case SORT_ADDED_DATE:
                compareResult = referrer1.GetAddedDate() - referrer2.GetAddedDate();
                break;
            case SORT_STATUS:
            {
                // Bits 0x10 and 0x20 are forced on in both values, so they never affect the order.
                int statusValue1 = referrer1.GetStatus().getFlags() | 0x10 | 0x20;
                int statusValue2 = referrer2.GetStatus().getFlags() | 0x10 | 0x20;
                compareResult = statusValue1 - statusValue2;
                break;
            }
            case SORT_IP:
            {
                if (referrer1.GetIP().equals("-1") && referrer2.GetIP().equals("-1"))
                {
                    compareResult = 0;
                }
                else if (referrer1.GetIP().equals("-1"))
                {
                    compareResult = 1;
                }
                else if (referrer2.GetIP().equals("-1"))
                {
                    compareResult = -1;
                }
                else
                {
                    compareResult = referrer1.GetIP().compareToIgnoreCase(referrer2.GetIP());
                }
                break;
            }
            case SORT_LAST_UPDATE:
                compareResult = referrer1.GetLastUpdateDate() - referrer2.GetLastUpdateDate();
                break;
            case SORT_ALEXA_RANK:
                compareResult = referrer1.GetDomain().GetRankInfo().GetAlexaRank() -
                    referrer2.GetDomain().GetRankInfo().GetAlexaRank();
                break;
            case SORT_QUALITY:
            {
                double ratio = referrer1.GetQualityRatio(Application.GetQualityRatio()) -
                    referrer2.GetQualityRatio(Application.GetQualityRatio());
                // The double difference is reduced to its sign, -1, 0 or 1.
                compareResult = ratio < 0 ? -1 : ratio > 0 ? 1 : 0;
                break;
            }
            case SORT_OUTBOUND_LINKS:
                    compareResult = referrer1.GetReferrerURLInfo().GetOutboundLinks() -
                    referrer2.GetReferrerURLInfo().GetOutboundLinks();
                break;
            default:
                break;
        }
        // The raw ascending result is returned as is when isDesc is true and negated otherwise;
        // COLUMN_NUMBER and unknown columns give 0.
        return compareResult * (isDesc ? 1 : -1);
    }
    
}
