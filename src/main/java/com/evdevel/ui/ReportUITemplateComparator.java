/*
 * Sorts templates by name with compareToIgnoreCase and treats a null name as empty, so it sorts
 * first.
 */
package com.evdevel.ui;

import java.util.Comparator;

/** Orders report templates by name, ignoring case. */
public class ReportUITemplateComparator implements Comparator
{
    public int compare(Object a, Object b)
    {
        String n1 = ((UITemplate) a).GetName();
        String n2 = ((UITemplate) b).GetName();
        return (n1 == null ? "" : n1).compareToIgnoreCase(n2 == null ? "" : n2);
    }
}
