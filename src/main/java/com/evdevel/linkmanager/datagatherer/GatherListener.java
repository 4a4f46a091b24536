/*
 * Declares the callbacks for a gathering run: status text, progress with link counts, pause, stop
 * and completion changes, cookie updates, and the start, finish, error, addition and removal of
 * single DataGatherer2 workers.
 */
package com.evdevel.linkmanager.datagatherer;

public interface GatherListener {
    void onStatusMessage(String statusMessage);

    void onProgressChanged(double progress, int linksCount);

    void onWorkerStarted(DataGatherer2 dataGatherer2);

    void onWorkerFinished(DataGatherer2 dataGatherer2);

    void onWorkerError(DataGatherer2 dataGatherer);

    void onResultsAdded(int linksCount);

    void onPausedChanged(boolean paused);

    void onCompleted(boolean completed);

    void onStoppedChanged(boolean stopped);

    void onCookieUpdated(DataGatherer2 gatherer, double progress, int linksCount);

    void onWorkerRemoved(DataGatherer2 gatherer);

    void onWorkerAdded(DataGatherer2 gatherer);
}
