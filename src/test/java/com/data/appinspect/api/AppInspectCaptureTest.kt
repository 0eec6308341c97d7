/*
 * Robolectric tests of how AppInspect records, sanitizes and clears network and crash events, how
 * a redaction rule added later reaches stored events and observers, and how analytics thresholds
 * are normalized. Each recording test calls startAppInspect(maskedConfiguration) first, and the
 * expected values show which parts of an event the masking rewrites and which stay as they were.
 * The analytics test uses AppInspectAnalyticsConfig alone.
 */
package com.data.appinspect.api

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppInspectCaptureTest {
    /**
     * One request that carries a sensitive header, a token query parameter and a password field in
     * a JSON body, so every masked place can be checked on a single event.
     */
    private val loginEvent = AppInspectNetworkEvent(
        method = "POST",
        url = "https://api.example.com/login?token=abc&page=2",
        responseCode = 200,
        requestHeaders = listOf(AppInspectNameValue("Authorization", "Bearer abc"), AppInspectNameValue("X-Tenant", "acme")),
        queryParameters = listOf(AppInspectNameValue("token", "abc"), AppInspectNameValue("page", "2")),
        requestBody = AppInspectPayloadPreview(textPreview = """{"password":"hunter2","name":"ada"}"""),
        requestContentType = "application/json",
    )

    @Test
    fun networkEventIsRecordedSanitizedOnlyWhenEnabled() {
        startAppInspect(maskedConfiguration)
        // recordNetworkEvent returns a snapshot holding the stored, sanitized copy; single also
        // asserts that exactly one event was kept.
        val event = AppInspect.recordNetworkEvent(loginEvent).networkEvents.single()

        assertEquals(1L, event.eventId)
        // Only the token value is replaced, while the parameter order and the page parameter stay
        // as captured.
        assertEquals("https://api.example.com/login?token=██&page=2", event.url)
        assertEquals(listOf(AppInspectNameValue("Authorization", "██"), AppInspectNameValue("X-Tenant", "acme")), event.requestHeaders)
        assertEquals(listOf(AppInspectNameValue("token", "██"), AppInspectNameValue("page", "2")), event.queryParameters)
        assertEquals("""{"password":"██","name":"ada"}""", event.requestBody?.textPreview)
        // The curl command is built from the sanitized fields, so the mask shows in the header,
        // body and URL, and the Content-Type header is taken from requestContentType.
        assertEquals(
            "curl -X 'POST' -H 'Authorization: ██' -H 'X-Tenant: acme' -H 'Content-Type: application/json' " +
                """--data-raw '{"password":"██","name":"ada"}' 'https://api.example.com/login?token=██&page=2'""",
            event.curlCommand,
        )

        // Once disabled, recording adds nothing, so the list still holds the first event until
        // clearNetworkEvents empties it.
        AppInspect.setEnabled(false)
        assertEquals(1, AppInspect.recordNetworkEvent(loginEvent).networkEvents.size)
        AppInspect.clearNetworkEvents()
        assertEquals(emptyList<AppInspectNetworkEvent>(), AppInspect.currentState().inspectorSnapshot.networkEvents)
    }

    @Test
    fun crashIsRecordedWithRedactedFreeText() {
        startAppInspect(maskedConfiguration)
        val crash = AppInspectCrashEvent(
            exceptionType = "java.lang.IllegalStateException",
            message = "login failed password=hunter2",
            stackTrace = "token: abc\n\tat Login.run",
            threadName = "main",
        )
        // The message and stack trace are redacted by their key=value and key: value shapes, and
        // the rest of the text is kept.
        val recorded = AppInspect.recordCrashEvent(crash).crashEvents.single()
        assertEquals("login failed password=██", recorded.message)
        assertEquals("token: ██\n\tat Login.run", recorded.stackTrace)
        assertEquals(1, AppInspect.currentState().inspectorSnapshot.crashEvents.size)
        AppInspect.clearCrashEvents()
        assertEquals(0, AppInspect.currentState().inspectorSnapshot.crashEvents.size)

        // ANR wins when both words appear, matching ignores case, and text with neither marker
        // falls back to JVM_CRASH.
        assertEquals(AppInspectCrashKind.ANR, inferCrashKind("ANR Native crash in main"))
        assertEquals(AppInspectCrashKind.ANR, inferCrashKind("anr: input dispatching"))
        assertEquals(AppInspectCrashKind.NATIVE_CRASH, inferCrashKind("SIGSEGV native CRASH"))
        assertEquals(AppInspectCrashKind.JVM_CRASH, inferCrashKind("java.lang.IllegalStateException"))
    }

    @Test
    fun redactionRuleAddedLaterMasksStoredEvents() {
        startAppInspect(maskedConfiguration)
        val snapshots = mutableListOf<AppInspectInspectorSnapshot>()
        // Adding an observer delivers the current snapshot at once, which is why one snapshot
        // exists before anything is recorded.
        val inspectorObserver = AppInspect.addInspectorObserver { snapshots += it }
        assertEquals(1, snapshots.size)
        AppInspect.recordNetworkEvent(loginEvent)

        // The rule is added after the event is stored; the checks below show that stored events
        // are sanitized again and observers receive the new snapshot.
        val registration = AppInspect.addRedactionRule(
            AppInspectRedactionRule(name = "tenant", keyPattern = "x-*", scopes = setOf(AppInspectRedactionScope.HEADER)),
        )
        val stored = AppInspect.currentState().inspectorSnapshot.networkEvents.single()
        assertEquals(AppInspectNameValue("X-Tenant", "██"), stored.requestHeaders[1])
        // Runtime rules are resolved after the configured ones, so the new rule comes last.
        assertEquals("tenant", AppInspect.currentState().resolvedRedactionRules.last().name)
        assertEquals("██", snapshots.last().networkEvents.single().requestHeaders[1].value)

        registration.unregister()
        inspectorObserver.unregister()
        // Unregistering removes the runtime rule, so the count drops back to zero.
        assertEquals(0, AppInspect.currentState().runtimeRedactionRuleCount)
    }

    @Test
    fun analyticsThresholdsAreNormalized() {
        // Out-of-range values are pulled into range: slow P90 0 becomes 1, degraded P90 becomes 2,
        // the healthy floor 300 becomes 1, 150 percent is capped at 100, min calls 0 becomes 1 and
        // the window -1 becomes 0.
        val normalized = AppInspectAnalyticsConfig(
            slowP90Millis = 0,
            degradedP90Millis = 0,
            healthyLatencyFloorMillis = 300,
            criticalErrorRatePercent = 150f,
            criticalErrorRateMinCalls = 0,
            redundantCallWindowMillis = -1,
        ).normalized()
        assertEquals(AppInspectAnalyticsConfig(1, 2, 1, 100f, 1, 0), normalized)
        // criticalErrorRate is the percent as a fraction, so 100 percent gives 1f.
        assertEquals(1f, normalized.criticalErrorRate)
        // A negative percent is raised to 0.
        assertEquals(0f, AppInspectAnalyticsConfig(healthyLatencyFloorMillis = -5, criticalErrorRatePercent = -5f).normalized().criticalErrorRatePercent)
        // The defaults are already in range, so normalizing them changes nothing.
        assertEquals(AppInspectAnalyticsConfig(), AppInspectAnalyticsConfig().normalized())
    }
}
