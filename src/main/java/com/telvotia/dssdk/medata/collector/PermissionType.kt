/*
 * Health carries the scopes to request; because the class is abstract rather than sealed, other
 * subclasses can exist, and the tests expect a health handler to answer false for them.
 */
package com.telvotia.dssdk.medata.collector

/**
 * What a collector needs permission for. Each kind has its [Case], which a permission handler
 * names to say which kind it serves.
 */
abstract class PermissionType {

    data class Health(val scopes: List<HealthScope>) : PermissionType()

    enum class Case {
        HEALTH,
    }
}
