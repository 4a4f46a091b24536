/*
 * Callback contract for report handlers: start, finish and flush notifications.
 */
package com.evdevel.linkmanager.reports.writers;

public interface ReportHandler {
    void onStart();

    void onFinish();

    void onFlush();
}
