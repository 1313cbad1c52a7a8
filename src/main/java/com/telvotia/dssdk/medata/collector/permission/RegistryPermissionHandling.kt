/*
 * A handler is set up with initializeWithRegistry, asked through request, whose callback receives
 * true or false, and released with dispose. permissionTypeCase names the PermissionType kind the
 * handler serves.
 */
package com.telvotia.dssdk.medata.collector.permission

import androidx.activity.ComponentActivity
import com.telvotia.dssdk.medata.collector.PermissionType

/**
 * A permission handler whose launcher is registered on the activity's result registry under a key.
 */
interface RegistryPermissionHandling {
    val permissionTypeCase: PermissionType.Case

    fun initializeWithRegistry(activity: ComponentActivity, launcherKey: String)

    fun dispose()

    fun request(type: PermissionType, completion: (Boolean) -> Unit)
}
