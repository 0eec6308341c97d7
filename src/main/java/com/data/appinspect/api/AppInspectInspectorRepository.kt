/*
 * Declares the inspector store: each mutating call, from context updates to recording,
 * transforming or clearing network and crash events, returns an AppInspectInspectorSnapshot, and
 * addObserver hands back an AppInspectRegistration.
 */
package com.data.appinspect.api

/**
 * Inspector repository for metadata, event history, and snapshot observation.
 */
interface AppInspectInspectorRepository {
    fun snapshot(): AppInspectInspectorSnapshot
    fun updateInspectorContext(
        metadataSnapshot: AppInspectMetadataSnapshot,
        retentionLimit: Int
    ): AppInspectInspectorSnapshot
    fun recordNetworkEvent(event: AppInspectNetworkEvent): AppInspectInspectorSnapshot
    /**
     * The transform takes one network event and returns the event that replaces it.
     */
    fun transformNetworkEvents(
        transform: (AppInspectNetworkEvent) -> AppInspectNetworkEvent
    ): AppInspectInspectorSnapshot
    fun clearNetworkEvents(): AppInspectInspectorSnapshot
    fun recordCrashEvent(event: AppInspectCrashEvent): AppInspectInspectorSnapshot
    fun clearCrashEvents(): AppInspectInspectorSnapshot
    fun addObserver(observer: AppInspectInspectorSnapshotObserver): AppInspectRegistration
}
