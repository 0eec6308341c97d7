package com.data.appinspect.api

/**
 * Operator-tunable thresholds for Health grading and throughput warnings.
 * Percent-based values use 0–100.
 */
data class AppInspectAnalyticsConfig(
    /** Mean p90 ≥ this → **Slow** (warning). Must be ≥ 1. */
    val slowP90Millis: Long = 1_000L,
    /** Mean p90 ≥ this → **Degraded** (critical), stricter than slow. */
    val degradedP90Millis: Long = 3_000L,
    /**
     * Latency floor below which an endpoint counts as healthy.
     * Clamped to `0 ..< degradedP90Millis`.
     */
    val healthyLatencyFloorMillis: Long = 300L,
    /** Per-endpoint error-rate threshold for **Degraded** (0–100). */
    val criticalErrorRatePercent: Float = 20f,
    /** Minimum samples before an endpoint is eligible for **Degraded** by error rate. */
    val criticalErrorRateMinCalls: Int = 2,
    /**
     * Same method+URL within this window counts as a suspected redundant repeat.
     */
    val redundantCallWindowMillis: Long = 1_500L,
) {
    /** Error-rate threshold as a fraction in **0.0–1.0**. */
    val criticalErrorRate: Float get() = criticalErrorRatePercent / 100f

    /**
     * Returns a copy with every field in range, so that slow < degraded and the healthy floor
     * stays below degraded.
     */
    fun normalized(): AppInspectAnalyticsConfig {
        val slow = slowP90Millis.coerceAtLeast(1L)
        // Runs after slow so degraded always ends above slow. For example, slow 0 and degraded 0
        // become 1 and 2.
        val degraded = degradedP90Millis.coerceAtLeast(slow + 1)
        // Runs after degraded because its upper bound depends on degraded. With degraded = 2, a
        // floor of 300 becomes 1.
        val healthyFloor = healthyLatencyFloorMillis.coerceIn(0L, degraded - 1)
        return copy(
            slowP90Millis = slow,
            degradedP90Millis = degraded,
            healthyLatencyFloorMillis = healthyFloor,
            criticalErrorRatePercent = criticalErrorRatePercent.coerceIn(0f, 100f),
            criticalErrorRateMinCalls = criticalErrorRateMinCalls.coerceAtLeast(1),
            redundantCallWindowMillis = redundantCallWindowMillis.coerceAtLeast(0L),
        )
    }
}
