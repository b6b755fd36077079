package jetbrains.jetpass.api.metrics

import jetbrains.jetpass.api.IdItem

/**
 * Figures about the running server.
 */
interface Metrics : IdItem {
    /** When the server started, in milliseconds since the epoch. */
    val serverStartTime: Long

    val database: Database

    val memory: Memory

    val availableProcessors: Int
}

/**
 * Figures about the database.
 */
interface Database

/**
 * Figures about the memory of the server.
 */
interface Memory
