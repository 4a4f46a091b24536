/*
 * Orders Referrer rows in a sortable table. The base ColumnDescriptor supplies a column index and
 * a direction to compareColumn, which maps each SORT_ index to one Referrer property. setColumn
 * ignores any index above maxSortColumn. The URL column compares differently depending on
 * sortMode, which setSortMode sets. Results are negated when desc is false, so each case's sign is
 * its descending order.
 */
package com.evdevel.linkmanager.util;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.Referrer;
import com.evdevel.table.ColumnDescriptor;

/**
 * Referrer Comparator
 */
public class ReferrerComparator extends ColumnDescriptor {

	/**
	 * Highest column index setColumn accepts; at SORT_MOZ_RANK (10) every SORT_ constant passes.
	 */
	private int maxSortColumn = SORT_MOZ_RANK;
	private int sortMode = MODE_HOST;

	public static final int SORT_INDEX = 0;
	public static final int SORT_URL = 1;
	public static final int SORT_RANK = 2;
	public static final int SORT_ALEXA_RANK = 3;
	public static final int SORT_QUALITY_RATIO = 4;
	public static final int SORT_OUTBOUND_LINKS = 5;
	public static final int SORT_ADDED_DATE = 6;
	public static final int SORT_STATUS = 7;
	public static final int SORT_LAST_UPDATE_DATE = 8;
	public static final int SORT_IP = 9;
	public static final int SORT_MOZ_RANK = 10;

	public static final int MODE_HOST = 0;
	public static final int MODE_PATH = 1;
	public static final int MODE_SUFFIX = 2;

	/**
	 * @see com.evdevel.table.ColumnDescriptor#setColumn(int)
	 */
	@Override
	public void setColumn(int column) {
		// For example, setColumn(11) returns and the current column stays unchanged.
		if (column > maxSortColumn) {
			return;
		}
		super.setColumn(column);
	}

	/**
	 * @see com.evdevel.table.ColumnDescriptor#compareColumn(java.lang.Object, java.lang.Object, int, boolean)
	 */
	@Override
	public int compareColumn(Object o1, Object o2, int col, boolean desc) {
		int res = 0;

		// Both arguments must be Referrer instances, or the casts throw ClassCastException.
		Referrer r1 = (Referrer) o1;
		Referrer r2 = (Referrer) o2;

		switch (col) {
			case SORT_INDEX:
				res = r1.GetUIIndex() - r2.GetUIIndex();
				break;

			case SORT_URL:
				switch (sortMode) {
					case MODE_HOST:
						res = r1.GetURLInfo().getUrl().compareToIgnoreCase(r2.GetURLInfo().getUrl());
						// The URL cases return here with the same multiplier instead of reaching
						// the shared return below.
						return res * (desc ? 1 : -1);
					case MODE_PATH:
						res = r1.GetURLInfo().getUrl().compareToIgnoreCase(r2.GetURLInfo().getUrl());
						return res * (desc ? 1 : -1);
					case MODE_SUFFIX:
						// Compares only the text from each host's last dot, so "a.example.org"
						// against "b.example.com" compares ".org" with ".com".
						res = compareDomainSuffixes(r1.GetURLInfo().getHost(), r2.GetURLInfo().getHost());
						return res * (desc ? 1 : -1);
				}
				break;

			case SORT_RANK:
				// This case, Alexa rank, added date and last update date subtract r1 from r2, the
				// reverse of the index case.
				res = r2.GetRank() - r1.GetRank();
				break;

			case SORT_ALEXA_RANK:
				res = r2.GetDomain().GetRankInfo().GetAlexaRank() - r1.GetDomain().GetRankInfo().GetAlexaRank();
				break;

			case SORT_QUALITY_RATIO:
				double dist = r2.GetQualityRatio(Application.GetQualityRatio()) - r1.GetQualityRatio(Application.GetQualityRatio());
				// The double difference is reduced to -1, 0 or 1 because an int is required, so a
				// gap of 0.3 gives 1 rather than truncating to 0.
				res = dist < 0 ? -1 : (dist > 0 ? 1 : 0);
				break;

			case SORT_MOZ_RANK:
				dist = r1.GetReferrerURLInfo().GetMozRank() - r2.GetReferrerURLInfo().GetMozRank();
				res = dist > 0 ? 1 : (dist < 0 ? -1 : 0);
				break;

			case SORT_IP:
				if (r1.GetIP().equals("-1") && r2.GetIP().equals("-1")) {
					res = 0;
				} else if (r1.GetIP().equals("-1")) {
					res = 1;
				} else if (r2.GetIP().equals("-1")) {
					res = -1;
				} else {
					res = r1.GetIP().compareToIgnoreCase(r2.GetIP());
				}
				break;

			case SORT_OUTBOUND_LINKS:
				// Equal counts tie, including two entries that both have -1.
				if (r1.GetReferrerURLInfo().GetOutboundLinks() == r2.GetReferrerURLInfo().GetOutboundLinks()) {
					res = 0;
				} else if (r1.GetReferrerURLInfo().GetOutboundLinks() == -1) {
					res = 1;
					desc = true; // entries without a count always sort last
				} else if (r2.GetReferrerURLInfo().GetOutboundLinks() == -1) {
					res = -1;
					desc = true; // entries without a count always sort last
				} else {
					res = r1.GetReferrerURLInfo().GetOutboundLinks()
					      - r2.GetReferrerURLInfo().GetOutboundLinks();
				}
				break;

			case SORT_ADDED_DATE:
				res = r2.GetAddedDate() - r1.GetAddedDate();
				break;

			case SORT_STATUS:
				// Each later matching flag overwrites the rank set by earlier checks, so the last
				// match in this sequence decides; a status with flags 1 and 8 ranks 6.
				int status1 = 0;
				int status2 = 0;

				if (r1.GetStatus().hasFlag(1)) {
					status1 = 1;
				}
				if (r2.GetStatus().hasFlag(1)) {
					status2 = 1;
				}
				if (r1.GetStatus().hasFlag(512)) {
					status1 = 2;
				}
				if (r2.GetStatus().hasFlag(512)) {
					status2 = 2;
				}
				if (r1.GetStatus().hasFlag(256)) {
					status1 = 3;
				}
				if (r2.GetStatus().hasFlag(256)) {
					status2 = 3;
				}
				if (r1.GetStatus().hasFlag(256)) {
					status1 = 4;
				}
				if (r2.GetStatus().hasFlag(256)) {
					status2 = 4;
				}
				if (r1.GetStatus().hasFlag(256)) {
					status1 = 5;
				}
				if (r2.GetStatus().hasFlag(256)) {
					status2 = 5;
				}
				if (r1.GetStatus().hasFlag(8)) {
					status1 = 6;
				}
				if (r2.GetStatus().hasFlag(8)) {
					status2 = 6;
				}
				if (r1.GetStatus().hasFlag(2048)) {
					status1 = 7;
				}
				if (r2.GetStatus().hasFlag(2048)) {
					status2 = 7;
				}
				if (r1.GetStatus().hasFlag(1024)) {
					status1 = 8;
				}
				if (r2.GetStatus().hasFlag(1024)) {
					status2 = 8;
				}
				res = status2 - status1;
				break;

			case SORT_LAST_UPDATE_DATE:
				res = r2.GetLastUpdateDate() - r1.GetLastUpdateDate();
				break;
		}

		// When desc is false, res is negated, which reverses the order.
		return res * (desc ? 1 : -1);
	}

	/**
	 * Sets current sorting mode for the URL column.
	 */
	public void setSortMode(int mode) {
		// Only the SORT_URL case reads sortMode.
		sortMode = mode;
	}

	public boolean isSortMode(int mode) {
		return sortMode == mode;
	}

	/**
	 * Returns 0 when either host has no dot, so a dotless host ties with every other host.
	 */
	private int compareDomainSuffixes(String s1, String s2) {
		int idx = s1.lastIndexOf('.');
		if (idx == -1) {
			return 0;
		}
		s1 = s1.substring(idx);

		idx = s2.lastIndexOf('.');
		if (idx == -1) {
			return 0;
		}
		s2 = s2.substring(idx);

		return s1.compareToIgnoreCase(s2);
	}

}
