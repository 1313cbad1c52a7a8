package com.telvotia.dssdk.medata.collector

/**
 * One collected value and its date in epoch milliseconds.
 */
data class MeDataRecordResponse(
    val value: Number,
    val date: Double?,
)
