/*
 * The two states the Logger's state machine moves between.
 */
package com.talvator.logger;

public enum LoggerState {
    Disabled,
    Enabled,
}
