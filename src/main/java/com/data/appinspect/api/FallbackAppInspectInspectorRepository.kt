/*
 * Keeps an in-memory, lock-guarded store of network events, crash events and metadata, and pushes
 * snapshots to observers. Each mutator changes state inside synchronized(lock) and builds its
 * snapshot there, then notifies observers outside the lock. Some mutators notify only when
 * something changed, using DispatchResult. Network events are capped by a retention limit, and
 * each eviction counts as dropped. Crash events are capped at 50. Observers sit in a copy-on-write
 * list, so they can be added or removed while a dispatch iterates.
 */
package com.data.appinspect.api

import java.util.concurrent.CopyOnWriteArrayList

internal class FallbackAppInspectInspectorRepository : AppInspectInspectorRepository {
    private val lock = Any()
    private val observers = CopyOnWriteArrayList<AppInspectInspectorSnapshotObserver>()
    /**
     * The oldest event is at the front, so eviction uses removeFirst.
     */
    private val networkEvents = ArrayDeque<AppInspectNetworkEvent>()
    private val crashEvents = ArrayDeque<AppInspectCrashEvent>()

    /**
     * The counter is incremented before use, so assigned ids start at 1. An incoming id of zero
     * means no id has been assigned yet.
     */
    private var nextEventId = 0L
    private var nextCrashId = 0L
    private var metadataSnapshot = AppInspectMetadataSnapshot()
    /**
     * Starts at the default configuration's value until updateInspectorContext replaces it.
     */
    private var retentionLimit = AppInspectConfiguration().retention.maxCapturedEvents
    private var totalCapturedEventCount = 0
    private var droppedEventCount = 0
    private var lastUpdatedAtEpochMillis = 0L

    /**
     * Carries the snapshot taken under the lock out to dispatchIfNeeded, so observers are called
     * without holding the lock.
     */
    private data class DispatchResult(
        val snapshot: AppInspectInspectorSnapshot,
        val shouldDispatch: Boolean,
    )

    override fun snapshot(): AppInspectInspectorSnapshot {
        return synchronized(lock) {
            snapshotLocked()
        }
    }

    override fun updateInspectorContext(
        metadataSnapshot: AppInspectMetadataSnapshot,
        retentionLimit: Int,
    ): AppInspectInspectorSnapshot {
        val result = synchronized(lock) {
            // A negative limit becomes 0, which means no network events are kept.
            val normalizedRetentionLimit = retentionLimit.coerceAtLeast(0)
            val previousSnapshot = snapshotLocked()
            this.metadataSnapshot = metadataSnapshot
            this.retentionLimit = normalizedRetentionLimit
            if (normalizedRetentionLimit == 0) {
                if (networkEvents.isNotEmpty()) {
                    droppedEventCount += networkEvents.size
                    networkEvents.clear()
                }
            } else {
                // For example, with 5 stored events and a new limit of 3, the two oldest are
                // evicted and droppedEventCount rises by 2.
                while (networkEvents.size > normalizedRetentionLimit) {
                    networkEvents.removeFirst()
                    droppedEventCount += 1
                }
            }
            val nextSnapshot = snapshotLocked()
            // The timestamp is set only after this comparison, so it cannot by itself make the two
            // snapshots differ.
            val shouldDispatch = previousSnapshot != nextSnapshot
            if (shouldDispatch) {
                lastUpdatedAtEpochMillis = System.currentTimeMillis()
            }
            // The snapshot is taken again so the returned one includes the new timestamp.
            DispatchResult(
                snapshot = snapshotLocked(),
                shouldDispatch = shouldDispatch,
            )
        }
        dispatchIfNeeded(result)
        return result.snapshot
    }

    override fun recordNetworkEvent(event: AppInspectNetworkEvent): AppInspectInspectorSnapshot {
        val snapshot = synchronized(lock) {
            val normalizedEvent =
                if (event.eventId != 0L) {
                    event
                } else {
                    event.copy(eventId = nextEventIdLocked())
                }
            // The event is counted even when a zero limit drops it at once.
            totalCapturedEventCount += 1
            if (retentionLimit == 0) {
                droppedEventCount += 1
            } else {
                // For example, with a limit of 3 and 3 stored events, the oldest is removed,
                // dropped rises by 1, and the new event is appended, so the size stays 3.
                if (networkEvents.size == retentionLimit) {
                    networkEvents.removeFirst()
                    droppedEventCount += 1
                }
                networkEvents.addLast(normalizedEvent)
            }
            lastUpdatedAtEpochMillis = System.currentTimeMillis()
            snapshotLocked()
        }
        // Unlike the DispatchResult paths, this always notifies, because the counters and
        // timestamp change on every call.
        observers.forEach { observer ->
            observer.onSnapshotChanged(snapshot)
        }
        return snapshot
    }

    override fun transformNetworkEvents(
        transform: (AppInspectNetworkEvent) -> AppInspectNetworkEvent,
    ): AppInspectInspectorSnapshot {
        val result = synchronized(lock) {
            val previousEvents = networkEvents.toList()
            // The transform runs while the lock is held. The deque is replaced only if the mapped
            // list differs by equals.
            val transformedEvents = previousEvents.map(transform)
            if (transformedEvents != previousEvents) {
                networkEvents.clear()
                transformedEvents.forEach { event ->
                    networkEvents.addLast(event)
                }
                lastUpdatedAtEpochMillis = System.currentTimeMillis()
                return@synchronized DispatchResult(
                    snapshot = snapshotLocked(),
                    shouldDispatch = true,
                )
            }
            DispatchResult(
                snapshot = snapshotLocked(),
                shouldDispatch = false,
            )
        }
        dispatchIfNeeded(result)
        return result.snapshot
    }

    override fun clearNetworkEvents(): AppInspectInspectorSnapshot {
        val result = synchronized(lock) {
            // When no events are stored and both counters are zero, there is nothing to reset, so
            // observers are not notified.
            val shouldClear =
                networkEvents.isNotEmpty() ||
                    totalCapturedEventCount != 0 ||
                    droppedEventCount != 0
            if (!shouldClear) {
                return@synchronized DispatchResult(
                    snapshot = snapshotLocked(),
                    shouldDispatch = false,
                )
            }
            networkEvents.clear()
            // Resets id assignment, so numbering restarts at 1 after a clear.
            nextEventId = 0L
            totalCapturedEventCount = 0
            droppedEventCount = 0
            lastUpdatedAtEpochMillis = System.currentTimeMillis()
            DispatchResult(
                snapshot = snapshotLocked(),
                shouldDispatch = true,
            )
        }
        dispatchIfNeeded(result)
        return result.snapshot
    }

    override fun recordCrashEvent(event: AppInspectCrashEvent): AppInspectInspectorSnapshot {
        val snapshot = synchronized(lock) {
            val normalizedEvent =
                if (event.crashId != 0L) {
                    event
                } else {
                    // Crash ids start at 1 and are not reset by clearCrashEvents.
                    event.copy(crashId = ++nextCrashId)
                }
            // Keeps at most 50 crashes, evicting the earliest inserted rather than the oldest by
            // capture time.
            if (crashEvents.size >= 50) {
                crashEvents.removeFirst()
            }
            crashEvents.addLast(normalizedEvent)
            lastUpdatedAtEpochMillis = System.currentTimeMillis()
            snapshotLocked()
        }
        observers.forEach { observer ->
            observer.onSnapshotChanged(snapshot)
        }
        return snapshot
    }

    override fun clearCrashEvents(): AppInspectInspectorSnapshot {
        val result = synchronized(lock) {
            if (crashEvents.isEmpty()) {
                return@synchronized DispatchResult(
                    snapshot = snapshotLocked(),
                    shouldDispatch = false,
                )
            }
            crashEvents.clear()
            lastUpdatedAtEpochMillis = System.currentTimeMillis()
            DispatchResult(
                snapshot = snapshotLocked(),
                shouldDispatch = true,
            )
        }
        dispatchIfNeeded(result)
        return result.snapshot
    }

    override fun addObserver(observer: AppInspectInspectorSnapshotObserver): AppInspectRegistration {
        // The new observer immediately receives the current snapshot, then later changes.
        observers += observer
        observer.onSnapshotChanged(snapshot())
        // Removing the observer a second time through this registration has no further effect.
        return AppInspectRegistration {
            observers -= observer
        }
    }

    private fun nextEventIdLocked(): Long {
        nextEventId += 1
        return nextEventId
    }

    /**
     * Copies the deques into lists so the snapshot does not track later changes. Crashes are
     * ordered newest capture first.
     */
    private fun snapshotLocked(): AppInspectInspectorSnapshot {
        return AppInspectInspectorSnapshot(
            metadataSnapshot,
            networkEvents.toList(),
            crashEvents.sortedByDescending { it.capturedAtEpochMillis },
            retentionLimit,
            totalCapturedEventCount,
            droppedEventCount,
            lastUpdatedAtEpochMillis,
        )
    }

    private fun dispatchIfNeeded(result: DispatchResult) {
        if (!result.shouldDispatch) {
            return
        }
        observers.forEach { observer ->
            observer.onSnapshotChanged(result.snapshot)
        }
    }
}
