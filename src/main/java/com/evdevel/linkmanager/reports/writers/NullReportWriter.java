/*
 * ReportHandler whose constructor ignores the template and whose start, finish and flush callbacks
 * all do nothing.
 */
package com.evdevel.linkmanager.reports.writers;

import com.evdevel.linkmanager.reports.ReportTemplate;

public class NullReportWriter implements ReportHandler {

    public NullReportWriter(ReportTemplate reportTemplate) {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void onFlush() {
    }
}
