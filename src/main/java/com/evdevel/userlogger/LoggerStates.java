package com.evdevel.userlogger;

/**
 * The levels (states) of the user logger's events: 0 info, 1 warning, 2 error, 3 project
 * settings, as LogEvent.typeNameOf names them.
 */
public interface LoggerStates
{
}
