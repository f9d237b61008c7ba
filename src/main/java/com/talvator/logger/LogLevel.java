/*
 * Four levels JavaScript can ask for, with conversions from the integer it sends and to the
 * matching logback level.
 */
package com.talvator.logger;

import ch.qos.logback.classic.Level;

public enum LogLevel {
    VERBOSE,
    INFO,
    WARN,
    ERROR;

    public static Level toLogbackLevel(final LogLevel level) {
        switch (level) {
            case ERROR:
                return Level.ERROR;
            case WARN:
                return Level.WARN;
            case INFO:
                return Level.INFO;
            case VERBOSE:
                // VERBOSE maps to Level.ALL, so debug messages pass as well.
                return Level.ALL;
            default:
                return Level.ALL;
        }
    }

    /**
     * 0 is ERROR, 1 WARN and 2 INFO; any other number, negatives included, becomes VERBOSE.
     */
    public static LogLevel fromInt(final int logLevel) {
        switch (logLevel) {
            case 0:
                return ERROR;
            case 1:
                return WARN;
            case 2:
                return INFO;
            default:
                return VERBOSE;
        }
    }
}
