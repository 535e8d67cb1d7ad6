/*
 * Enumerates the five levels the SDK filters its log messages by.
 */
package com.privonor.android.mobile;

/**
 * SDK log levels, from the most to the least verbose. Messages below the configured level are
 * dropped; the declaration order is the filtering order.
 */
public enum LogLevel {
    VERBOSE,
    DEBUG,
    INFO,
    WARN,
    ERROR
}
