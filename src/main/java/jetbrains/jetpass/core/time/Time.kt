/*
 * Builds Rate values and durations from integers, e.g. per(5, 1.hours) is five permits per
 * one-hour Duration.
 */
@file:JvmName("Time")

package jetbrains.jetpass.core.time

import java.time.Duration
import java.util.concurrent.TimeUnit

/**
 * [permits] units per [period].
 */
data class Rate(val permits: Int, val period: Duration)

fun per(permits: Int, period: Duration) = Rate(permits, period)

val Int.hours: Duration get() = Duration.ofHours(toLong())

/**
 * Minutes in milliseconds.
 */
val Int.minute: Long get() = TimeUnit.MINUTES.toMillis(toLong())
