/*
 * Exposes the fixed page cap, ten, to code that pages through Health Connect reads.
 */
package com.telvotia.dssdk.medata.collector.health

object HealthConnectPolicy {
    /** The most pages one Health Connect read follows. */
    private const val MAX_READ_PAGES = 10

    fun maxReadPages(): Int = MAX_READ_PAGES
}
