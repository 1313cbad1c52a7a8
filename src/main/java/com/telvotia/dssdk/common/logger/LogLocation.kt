/*
 * Logger prefixes each name with DSSDK-, giving tags such as DSSDK-MEDATA.
 */
package com.telvotia.dssdk.common.logger

/**
 * The part of the SDK a log line comes from; it becomes the log tag.
 */
enum class LogLocation {
    PERMISSION,
    MEDATA,
}
