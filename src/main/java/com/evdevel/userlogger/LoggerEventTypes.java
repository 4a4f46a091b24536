package com.evdevel.userlogger;

/**
 * The event types (sources) of the user logger: the event codes UserLogger logs under, shown by
 * LogEvent.sourceNameOf (2 scheduler, 3 multiple scheduler update, 6 multiple update, 12 project
 * update ...).
 */
public interface LoggerEventTypes
{
}
