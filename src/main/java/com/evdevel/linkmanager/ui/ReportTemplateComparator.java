package com.evdevel.linkmanager.ui;

import com.evdevel.reporttemplate.AbstractReportTemplate;

import java.util.Comparator;

/**
 * Orders the report templates of the report manager list by their names, ignoring case.
 */
public class ReportTemplateComparator implements Comparator {

    public int compare(Object o1, Object o2) {
        String n1 = ((AbstractReportTemplate) o1).getName();
        String n2 = ((AbstractReportTemplate) o2).getName();
        if (n1 == null) n1 = "";
        if (n2 == null) n2 = "";
        return n1.compareToIgnoreCase(n2);
    }
}
