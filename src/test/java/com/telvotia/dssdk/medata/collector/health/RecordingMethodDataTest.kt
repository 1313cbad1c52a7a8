/*
 * Checks that RecordingMethodData.fromRecordingMethod maps codes 0 through 3 to the unknown,
 * actively recorded, automatically recorded and manual entry constants, in that order. It also
 * checks that the out-of-range codes 4 and -1 both fall back to the unknown constant.
 */
package com.telvotia.dssdk.medata.collector.health

import org.junit.Assert.assertEquals
import org.junit.Test

class RecordingMethodDataTest {
    @Test
    fun codesZeroToThreeMapByNameAndOthersToUnknown() {
        assertEquals(
            listOf(
                RecordingMethodData.RECORDING_METHOD_UNKNOWN,
                RecordingMethodData.RECORDING_METHOD_ACTIVELY_RECORDED,
                RecordingMethodData.RECORDING_METHOD_AUTOMATICALLY_RECORDED,
                RecordingMethodData.RECORDING_METHOD_MANUAL_ENTRY,
                RecordingMethodData.RECORDING_METHOD_UNKNOWN,
                RecordingMethodData.RECORDING_METHOD_UNKNOWN,
            ),
            listOf(0, 1, 2, 3, 4, -1).map(RecordingMethodData::fromRecordingMethod),
        )
    }
}
