/*
 * Severity of an SDK log line; Logger maps each to a logcat priority.
 */
package com.telvotia.dssdk.common.logger

enum class LogLevel {
    DEBUG,
    WARNING,
    ERROR,
}
