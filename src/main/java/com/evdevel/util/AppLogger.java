/*
 * Sends localized, single-parameter log records to one shared Logger chosen through setLogger;
 * each record takes that logger's name and resource bundle, so messageKey is looked up as a bundle
 * key.
 */
package com.evdevel.util;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class AppLogger {

    private static Logger  logger;

    public static void setLogger(Logger log) {
        logger = log;
    }

    public static void logWithParameter(Level level, String messageKey, Object param, Throwable throwable){
        // Calls made before setLogger are silently dropped.
        if (logger == null){
            return;
        }

        LogRecord logRecord = new LogRecord(level, messageKey);
        logRecord.setThrown(throwable);
        logRecord.setParameters(new Object[] {param});
        logRecord.setResourceBundleName(logger.getResourceBundleName());
        logRecord.setResourceBundle(logger.getResourceBundle());
        logRecord.setLoggerName(logger.getName());

        logger.log(logRecord);
    }

}
