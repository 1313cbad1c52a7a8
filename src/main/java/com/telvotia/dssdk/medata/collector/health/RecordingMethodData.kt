/*
 * Gives integer recording-method codes a named form whose method string matches the constant's
 * name.
 */
package com.telvotia.dssdk.medata.collector.health

enum class RecordingMethodData(val method: String) {
    RECORDING_METHOD_UNKNOWN("RECORDING_METHOD_UNKNOWN"),
    RECORDING_METHOD_ACTIVELY_RECORDED("RECORDING_METHOD_ACTIVELY_RECORDED"),
    RECORDING_METHOD_AUTOMATICALLY_RECORDED("RECORDING_METHOD_AUTOMATICALLY_RECORDED"),
    RECORDING_METHOD_MANUAL_ENTRY("RECORDING_METHOD_MANUAL_ENTRY");

    companion object {
        /**
         * Codes 0 to 3 map to their constants, and any other integer, such as -1 or 4, falls back
         * to RECORDING_METHOD_UNKNOWN instead of throwing.
         */
        fun fromRecordingMethod(method: Int): RecordingMethodData {
            return when (method) {
                0 -> RECORDING_METHOD_UNKNOWN
                1 -> RECORDING_METHOD_ACTIVELY_RECORDED
                2 -> RECORDING_METHOD_AUTOMATICALLY_RECORDED
                3 -> RECORDING_METHOD_MANUAL_ENTRY
                else -> RECORDING_METHOD_UNKNOWN
            }
        }
    }
}
