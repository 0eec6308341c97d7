/*
 * Tests FallbackAppInspectInspectorRepository directly, with no Android runtime. The tests cover
 * trimming network events to the retention limit, how event and crash ids are given out, the crash
 * cap, and when observers are called. Each change returns a snapshot, and the tests read that
 * snapshot instead of calling snapshot() again. JUnit makes a new test instance per test, so each
 * test starts with a fresh repository and an empty snapshot list.
 */
package com.data.appinspect.api

import org.junit.Assert.assertEquals
import org.junit.Test

class FallbackAppInspectInspectorRepositoryTest {
    private val repository = FallbackAppInspectInspectorRepository()
    private val snapshots = mutableListOf<AppInspectInspectorSnapshot>()

    private fun request(url: String = "https://h") = AppInspectNetworkEvent(method = "GET", url = url)

    private fun crash(at: Long) = AppInspectCrashEvent(capturedAtEpochMillis = at, exceptionType = "E", stackTrace = "", threadName = "main")

    @Test
    fun retentionDropsTheOldestAndCountsThem() {
        repeat(5) { repository.recordNetworkEvent(request()) }
        // Five events get ids 1 to 5. A limit of 3 keeps the newest three (3, 4, 5) and counts the
        // two removed as dropped. The next event, id 6, then pushes out id 3.
        val shrunk = repository.updateInspectorContext(AppInspectMetadataSnapshot(), retentionLimit = 3)
        assertEquals(listOf(3L, 4L, 5L), shrunk.networkEvents.map { it.eventId })
        assertEquals(2, shrunk.droppedEventCount)
        assertEquals(listOf(4L, 5L, 6L), repository.recordNetworkEvent(request()).networkEvents.map { it.eventId })

        // A negative limit is reported as 0, so each new event is dropped at once. That gives
        // seven recorded in total, seven dropped and none kept.
        repository.updateInspectorContext(AppInspectMetadataSnapshot(), retentionLimit = -1)
        val dropped = repository.recordNetworkEvent(request())
        assertEquals(emptyList<AppInspectNetworkEvent>(), dropped.networkEvents)
        assertEquals(0, dropped.retentionLimit)
        assertEquals(7, dropped.totalCapturedEventCount)
        assertEquals(7, dropped.droppedEventCount)
    }

    @Test
    fun networkIdsRestartAfterClearWhileCrashIdsGoOn() {
        repository.recordNetworkEvent(request())
        // An explicit eventId of 42 is passed in here. Clearing resets the total count and the
        // network id counter, so the next event gets id 1 again.
        repository.recordNetworkEvent(request().copy(eventId = 42))
        repository.recordCrashEvent(crash(1))
        val cleared = repository.clearNetworkEvents()
        assertEquals(0, cleared.totalCapturedEventCount)
        assertEquals(1L, repository.recordNetworkEvent(request()).networkEvents.single().eventId)
        // clearCrashEvents does not reset crash ids: crash 1 was recorded earlier, so the next
        // crash gets id 2.
        repository.clearCrashEvents()
        assertEquals(2L, repository.recordCrashEvent(crash(2)).crashEvents.single().crashId)
    }

    @Test
    fun crashesAreCappedAtFiftyNewestFirst() {
        (1L..51L).forEach { repository.recordCrashEvent(crash(at = it)) }
        // Crashes 1 to 51 are recorded and the newest 50 are kept, so ids run from 51 down to 2.
        // Removing crash 1 does not add to droppedEventCount.
        val crashes = repository.snapshot().crashEvents
        assertEquals(50, crashes.size)
        assertEquals(51L, crashes.first().crashId)
        assertEquals(2L, crashes.last().crashId)
        assertEquals(0, repository.snapshot().droppedEventCount)
    }

    @Test
    fun observersAreToldOfRealChangesOnly() {
        // Adding an observer delivers the current snapshot at once, and that is the first entry.
        val registration = repository.addObserver { snapshots += it }
        assertEquals(1, snapshots.size)
        // Each of these calls leaves the state as it was, so no observer call follows.
        repository.updateInspectorContext(AppInspectMetadataSnapshot(), retentionLimit = 300)
        repository.transformNetworkEvents { it }
        repository.clearNetworkEvents()
        repository.clearCrashEvents()
        assertEquals(1, snapshots.size)

        // Recording an event, a transform that changes the url and new metadata are three real
        // changes, which brings the count to 4.
        repository.recordNetworkEvent(request())
        repository.transformNetworkEvents { it.copy(url = "https://other") }
        repository.updateInspectorContext(AppInspectMetadataSnapshot(entries = mapOf("a" to "b")), retentionLimit = 300)
        assertEquals(4, snapshots.size)
        assertEquals("https://other", snapshots.last().networkEvents.single().url)
        assertEquals(mapOf("a" to "b"), snapshots.last().metadata.entries)
        // After unregister, later changes no longer reach the list.
        registration.unregister()
        repository.clearNetworkEvents()
        assertEquals(4, snapshots.size)
    }
}
