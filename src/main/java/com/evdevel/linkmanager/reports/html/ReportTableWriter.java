/*
 * Calls a referrers report makes on its output writer: a table header per target, then rows singly
 * or from a vector, or a no-data message.
 */
package com.evdevel.linkmanager.reports.html;

import com.evdevel.linkmanager.db.Referrer;

import java.awt.Color;
import java.util.Vector;

public interface ReportTableWriter
{
    public abstract void addTableHeader(String domain, Color color, boolean singleRow);

    public abstract void addReferrers(Vector referrersVec);

    public abstract void addReferrer(int i, Referrer referrer);

    public abstract void beginRows();

    public abstract void AddNoDataMessage();

}
