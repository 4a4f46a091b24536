/*
 * Shows report templates in a Swing list by their name, and passes any other value unchanged to
 * the default list cell rendering.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.reporttemplate.AbstractReportTemplate;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows a report template in the report manager list by its name.
 */
public class ReportTemplateListRenderer extends DefaultListCellRenderer {

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index,
            boolean isSelected, boolean cellHasFocus) {
        if (value instanceof AbstractReportTemplate) {
            // A null name goes on to the default renderer, which shows an empty cell.
            value = ((AbstractReportTemplate) value).getName();
        }
        return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    }
}
