/*
 * Keeps one process-wide list of begin and end hook pairs, runs every begin hook in registration
 * order before the block, and runs every end hook after it. The copy-on-write list lets a hook be
 * registered while a batch is iterating the list. Nothing counts nesting, so an inner execute runs
 * every hook again.
 */
package com.telvotia.dssdk.medata.collector.health

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Groups Health Connect work: hooks registered here run when a batch begins and when it ends.
 */
object HealthConnectBatch {
    private val hooks = CopyOnWriteArrayList<Pair<() -> Unit, () -> Unit>>()

    fun register(onBegin: () -> Unit, onEnd: () -> Unit) {
        hooks += onBegin to onEnd
    }

    /**
     * Runs [block] as one batch. The end hooks run even when the block throws.
     */
    suspend fun <T> execute(block: suspend () -> T): T {
        hooks.forEach { (onBegin, _) -> onBegin() }
        try {
            return block()
        } finally {
            hooks.forEach { (_, onEnd) -> onEnd() }
        }
    }
}
