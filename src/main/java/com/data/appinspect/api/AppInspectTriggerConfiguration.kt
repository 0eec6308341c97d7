package com.data.appinspect.api

/**
 * Immutable configuration for the optional root trigger helper.
 *
 * @property sourceName Source label embedded into emitted trigger events.
 * @property isEnabled Whether the helper should intercept activation gestures.
 * @property consumeLongPress Whether a successful long press should consume the triggering touch sequence.
 */
data class AppInspectTriggerConfiguration(
    val sourceName: String = "long-press-trigger",
    val isEnabled: Boolean = true,
    val consumeLongPress: Boolean = true,
)
