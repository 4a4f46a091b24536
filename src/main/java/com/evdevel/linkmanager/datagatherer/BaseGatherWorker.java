/*
 * Combines the BackgroundTask base with the Gatherer contract for gathering workers and adds no
 * members of its own.
 */
package com.evdevel.linkmanager.datagatherer;

import com.evdevel.BackgroundTask;

abstract public class BaseGatherWorker extends BackgroundTask implements Gatherer {
}
