/*
 * Funnels Health Connect calls through one mutex so only one runs at a time, and holds the lock
 * while it waits so calls start at least 100 ms apart. A Health Connect error starts a 30-second
 * cooldown during which every call fails at once with error code 1019. The cooldown fields can
 * also be changed from outside the lock.
 */
package com.telvotia.dssdk.health.healthconnect

import com.telvotia.dssdk.common.exception.TelvoTiaException
import com.telvotia.dssdk.medata.collector.health.isHealthConnectError
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Global gate that serializes and throttles Health Connect binder requests: one in-flight request
 * at a time, minimum 100ms spacing, and a 30s cooldown once a Health Connect error is detected.
 */
internal object HealthConnectRequestGate {
    private const val REQUEST_GAP_MS = 100L
    const val RATE_LIMIT_COOLDOWN_MS = 30_000L

    const val RATE_LIMIT_USER_MESSAGE =
        "Health Connect is temporarily unavailable on this device. Please update Health Connect or try again shortly."

    private val mutex = Mutex()
    /**
     * This is set only after a block succeeds, so a failed call does not push back the next one.
     */
    private var lastRequestAtMs: Long = 0L
    private var cooldownUntilMs: Long = 0L

    fun onRateLimitDetected() {
        cooldownUntilMs = System.currentTimeMillis() + RATE_LIMIT_COOLDOWN_MS
    }

    fun clearCooldown() {
        cooldownUntilMs = 0L
    }

    suspend fun <T> execute(block: suspend () -> T): T =
        mutex.withLock {
            val now = System.currentTimeMillis()
            // The cooldown check comes before the spacing delay, so rejected calls never wait.
            if (now < cooldownUntilMs) {
                throw TelvoTiaException(
                    errorCode = 1019,
                    message = RATE_LIMIT_USER_MESSAGE,
                )
            }

            // For example, if the last call ended at 1000 and now is 1040, the elapsed time is 40
            // ms and the delay is 60 ms.
            val elapsedSinceLast = now - lastRequestAtMs
            if (elapsedSinceLast < REQUEST_GAP_MS) {
                delay(REQUEST_GAP_MS - elapsedSinceLast)
            }

            try {
                val result = block()
                lastRequestAtMs = System.currentTimeMillis()
                result
            } catch (t: Throwable) {
                // Other throwables are rethrown as they are and do not start a cooldown.
                if (t.isHealthConnectError()) {
                    onRateLimitDetected()
                    throw TelvoTiaException(
                        errorCode = 1019,
                        message = RATE_LIMIT_USER_MESSAGE,
                        cause = t,
                    )
                }
                throw t
            }
        }
}
