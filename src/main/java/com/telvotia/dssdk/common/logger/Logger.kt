/*
 * Sends each line to logcat under a tag made from its location, at the priority its level picks:
 * DEBUG by default, WARNING through Log.w, ERROR through Log.e. The private constructor leaves the
 * one shared instance to serve every caller.
 */
package com.telvotia.dssdk.common.logger

import android.util.Log

/**
 * Writes SDK log lines to logcat, tagged by their location.
 */
class Logger private constructor() {

    fun log(
        location: LogLocation,
        message: String,
        level: LogLevel = LogLevel.DEBUG,
    ) {
        val tag = "DSSDK-${location.name}"
        when (level) {
            LogLevel.DEBUG -> Log.d(tag, message)
            LogLevel.WARNING -> Log.w(tag, message)
            LogLevel.ERROR -> Log.e(tag, message)
        }
    }

    companion object {
        val shared = Logger()
    }
}
