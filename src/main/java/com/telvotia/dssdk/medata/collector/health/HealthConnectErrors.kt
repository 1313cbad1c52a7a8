/*
 * Walks the cause chain with generateSequence until a cause is null, and matches RemoteException,
 * IOException and, from API 34, the platform HealthConnectException. The SDK check keeps older
 * devices from testing against that class, which only exists from API 34.
 */
package com.telvotia.dssdk.medata.collector.health

import android.health.connect.HealthConnectException
import android.os.Build
import android.os.RemoteException
import java.io.IOException

/**
 * True when this throwable, or one of its causes, is Health Connect failing or refusing service.
 * The caller's own errors, such as an invalid argument, give false.
 */
fun Throwable.isHealthConnectError(): Boolean =
    generateSequence(this) { it.cause }.any {
        it is RemoteException ||
            it is IOException ||
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && it is HealthConnectException)
    }
