/*
 * Reads Health Connect records of one type page by page and returns them as one list. Each page
 * request goes through HealthConnectRequestGate, and the page token from each response is fed into
 * the next request. The loop stops when no token remains or when the optional page cap is reached.
 * Every page is logged, and a warning is logged if reading stopped while more data was available.
 */
package com.telvotia.dssdk.health.healthconnect

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.telvotia.dssdk.common.logger.LogLevel
import com.telvotia.dssdk.common.logger.LogLocation
import com.telvotia.dssdk.common.logger.Logger
import com.telvotia.dssdk.medata.collector.health.HealthConnectPolicy
import kotlin.reflect.KClass

/**
 * Helpers for executing Health Connect client requests.
 *
 * All requests are run through [HealthConnectRequestGate].
 */
object HealthConnectRequestHelper {

    /**
     * Reads all pages of [recordType] in [timeRangeFilter], stopping after [maxPages] pages
     * when it is not null.
     */
    suspend fun <T : Record> readHealthRecords(
        client: HealthConnectClient,
        recordType: KClass<T>,
        timeRangeFilter: TimeRangeFilter,
        pageSize: Int = 1000,
        maxPages: Int? = HealthConnectPolicy.maxReadPages(),
        ascendingOrder: Boolean = false
    ): List<T> {
        // Pages are appended in the order they arrive, so the whole list keeps the order set by
        // ascendingOrder across page boundaries.
        val allRecords = mutableListOf<T>()
        var pageToken: String? = null
        var page = 0

        // The do-while means the first request, which has a null token, is always sent. Even
        // maxPages = 0 reads one page: page becomes 1, and 1 < 0 is false.
        do {
            val response = HealthConnectRequestGate.execute {
                client.readRecords(
                    ReadRecordsRequest(
                        recordType = recordType,
                        timeRangeFilter = timeRangeFilter,
                        pageSize = pageSize,
                        ascendingOrder = ascendingOrder,
                        pageToken = pageToken
                    )
                )
            }

            allRecords.addAll(response.records)
            // A null token from the response means the last page was read. A non-null token
            // becomes the cursor for the next request.
            pageToken = response.pageToken
            // page counts the requests already made. With maxPages = 2, after the second page page
            // == 2, so the loop ends even if a token is still present.
            page++

            Logger.shared.log(
                location = LogLocation.MEDATA,
                message = "HC read ${recordType.simpleName}: page=$page size=${response.records.size} hasNext=${pageToken != null} asc=$ascendingOrder"
            )
        } while (pageToken != null && (maxPages == null || page < maxPages))

        // The token is still non-null here only when the loop ended because of the page cap.
        if (pageToken != null) {
            Logger.shared.log(
                location = LogLocation.MEDATA,
                level = LogLevel.WARNING,
                message = "HC read ${recordType.simpleName}: stopped at maxPages=$maxPages with more data available (read=${allRecords.size})"
            )
        }

        return allRecords
    }
}
