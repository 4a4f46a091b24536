/*
 * Orders LogEvents for CyclicComparator, which asks compareDigit for one key, or digit, at a time.
 * The keys depend on the descending flag. In descending mode they are type name, source name and
 * timestamp. Otherwise they are type name, source name, project name and timestamp.
 */
package com.evdevel.userlogger;

import com.evdevel.util.CyclicComparator;

public class LogEventComparator extends CyclicComparator {

	private boolean descending;

	public LogEventComparator(int totalDigits, int start, int end, int step) {
		super(totalDigits, start, end, step);
	}

	public void setDescending(boolean desc) {
		descending = desc;
	}

	@Override
	public int compareDigit(Object oa, Object ob, int digit) {
		LogEvent a = (LogEvent) oa;
		LogEvent b = (LogEvent) ob;

		// A null event sorts before any non-null one.
		if (a == b)
			return 0;
		if (a == null)
			return -1;
		if (b == null)
			return 1;

		if (descending) {
			switch (digit) {
			case 0:
				return a.getTypeName().compareTo(b.getTypeName());
			case 1:
				return a.getSourceName().compareTo(b.getSourceName());
			case 2:
				// A larger timestamp returns -1, so later events come first in both modes.
				if (a.timestamp > b.timestamp) {
					return -1;
				} else if (a.timestamp == b.timestamp) {
					return 0;
				} else {
					return 1;
				}

			default:
				return 0;
			}

		} else {
			switch (digit) {
			case 0:
				return a.getTypeName().compareTo(b.getTypeName());
			case 1:
				return a.getSourceName().compareTo(b.getSourceName());
			case 2:
				return a.projectName.compareTo(b.projectName);
			case 3: {
				if (a.timestamp > b.timestamp) {
					return -1;
				} else if (a.timestamp == b.timestamp) {
					return 0;
				} else {
					return 1;
				}
			}
			default:
				return 0;
			}
		}
	}
}
