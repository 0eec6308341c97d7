/*
 * Bundles network and crash events with their counters into one read-only value; every field has a
 * default, so a no-argument call gives an empty snapshot.
 */
package com.data.appinspect.api

data class AppInspectInspectorSnapshot(
    val metadata: AppInspectMetadataSnapshot = AppInspectMetadataSnapshot(),
    val networkEvents: List<AppInspectNetworkEvent> = emptyList(),
    val crashEvents: List<AppInspectCrashEvent> = emptyList(),
    val retentionLimit: Int = 0,
    val totalCapturedEventCount: Int = 0,
    val droppedEventCount: Int = 0,
    val lastUpdatedAtEpochMillis: Long = 0L,
)
