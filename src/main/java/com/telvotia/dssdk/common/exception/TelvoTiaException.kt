package com.telvotia.dssdk.common.exception

/**
 * An SDK error with a numeric code, for example 1019 while Health Connect is throttled.
 */
class TelvoTiaException(
    val errorCode: Int,
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
