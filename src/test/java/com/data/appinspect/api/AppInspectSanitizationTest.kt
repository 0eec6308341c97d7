/*
 * Unit tests of the redaction functions with rules built directly, without starting AppInspect.
 * They cover which rule applies to a name-value entry, the order in which configured and runtime
 * rules are resolved, how URLs, bodies and free text are rewritten while keeping their shape, how
 * payloads are cut to a byte limit, when a curl command can be produced and how metadata is
 * redacted by section. The rule helper uses # as the replacement so the expected strings stay
 * readable.
 */
package com.data.appinspect.api

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AppInspectSanitizationTest {
    /**
     * Wraps the rules in a policy that hides raw values, with a default payload limit of 64000
     * bytes.
     */
    private fun policy(vararg rules: AppInspectRedactionRule, maxPayloadBytes: Int = 64_000) =
        AppInspectProtectionPolicy(maxPayloadBytes, rules.toList(), showRawSensitiveValues = false)

    /**
     * Uses the key pattern as the rule name, the default scopes when none are given, and # as the
     * replacement.
     */
    private fun rule(keyPattern: String, behavior: AppInspectRedactionBehavior = AppInspectRedactionBehavior.MASK, vararg scopes: AppInspectRedactionScope) =
        AppInspectRedactionRule(keyPattern, keyPattern, if (scopes.isEmpty()) AppInspectRedactionScope.defaultScopes() else scopes.toSet(), behavior, "#")

    private fun nv(name: String, value: String) = AppInspectNameValue(name, value)

    @Test
    fun lastRuleInScopeWinsAndRemoveDropsHeaders() {
        val rules = listOf(
            rule("token"),
            rule("TOKEN", AppInspectRedactionBehavior.REMOVE, AppInspectRedactionScope.QUERY_PARAMETER),
            rule("x-*", AppInspectRedactionBehavior.REMOVE, AppInspectRedactionScope.HEADER),
        )
        val headers = listOf(nv(" Token ", "a"), nv("X-Trace", "b"), nv("Accept", "c"))
        // In HEADER scope, " Token " matches token after trimming and ignoring case and is masked,
        // while X-Trace matches the header-only x-* REMOVE rule and is dropped.
        assertEquals(listOf(nv(" Token ", "#"), nv("Accept", "c")), sanitizeNameValueEntries(headers, AppInspectRedactionScope.HEADER, rules))
        // In query scope both token rules match and the later REMOVE rule wins, so that entry is
        // dropped, while the header-only x-* rule does not apply.
        assertEquals(listOf(nv("X-Trace", "b"), nv("Accept", "c")), sanitizeNameValueEntries(headers, AppInspectRedactionScope.QUERY_PARAMETER, rules))

        val configuration = AppInspectConfiguration(
            redaction = AppInspectRedactionConfig(sensitiveHeaders = setOf("cookie"), sensitiveKeys = setOf("pin"), defaultReplacement = "*", customRules = listOf(rules[0])),
        )
        // Resolution order is default sensitive headers, then default sensitive keys, then custom
        // rules, then runtime rules; the defaults are named after their source set and use
        // defaultReplacement.
        val resolved = resolveRedactionRules(configuration, listOf(rules[1]))
        assertEquals(listOf("default-header:cookie", "default:pin", "token", "TOKEN"), resolved.map { it.name })
        assertEquals(setOf(AppInspectRedactionScope.HEADER, AppInspectRedactionScope.COOKIE), resolved[0].scopes)
        assertEquals("*", resolved[1].replacement)
    }

    @Test
    fun queryStringsKeepTheirShape() {
        fun url(value: String, vararg rules: AppInspectRedactionRule) =
            sanitizeNetworkEvent(AppInspectNetworkEvent(method = "GET", url = value), policy(*rules)).url
        // Only matching values change: the empty pair stays, a flag without a value gains =#,
        // b?token=2 is one parameter whose name is not token, and the fragment is left alone.
        assertEquals("https://h/p?a=1&&token=#&flag=#&b?token=2#frag?token=3", url("https://h/p?a=1&&token=x&flag&b?token=2#frag?token=3", rule("token"), rule("flag")))
        // Removing every parameter also drops the ?, while the fragment is kept.
        assertEquals("https://h/p#f", url("https://h/p?token=1&id=2#f", rule("token", AppInspectRedactionBehavior.REMOVE), rule("id", AppInspectRedactionBehavior.REMOVE)))
        // A URL without a query comes back unchanged, even with a * rule.
        assertEquals("https://h/p", url("https://h/p", rule("*")))
    }

    @Test
    fun bodiesAreRedactedByFieldShape() {
        val mask = policy(rule("password"), rule("pin"), rule("token", scopes = arrayOf(AppInspectRedactionScope.HEADER)))
        fun body(text: String, policy: AppInspectProtectionPolicy = mask) =
            sanitizePayloadPreview(AppInspectPayloadPreview(textPreview = text), policy)?.textPreview
        // In JSON the value after a matching key is replaced whatever its spacing: a string keeps
        // its quotes, a number becomes a bare #, and the header-only token rule leaves its field
        // alone.
        assertEquals("""{"password" : "#", "pin": #, "token":"t"}""", body("""{"password" : "x y", "pin": 1234, "token":"t"}"""))
        // Form fields match by their whole name, so old_password is kept.
        assertEquals("user=ada&password=#&old_password=keep", body("user=ada&password=x&old_password=keep"))
        // For key: value lines the rest of the line is replaced, spaces included.
        assertEquals("password: #\nname: ada", body("password: hunter 2\nname: ada"))
        val remove = policy(rule("password", AppInspectRedactionBehavior.REMOVE), rule("pin", AppInspectRedactionBehavior.REMOVE))
        // REMOVE empties a string to "" and turns other values into null, so the JSON stays well
        // formed.
        assertEquals("""{"password":"","pin":null}""", body("""{"password":"x","pin":12}""", remove))
        // Free-text redaction applies the token rule even though it is scoped to headers; with no
        // rules the text is unchanged.
        assertEquals("token=# pin=#", redactAppInspectFreeText("token=a pin=b", mask.resolvedRedactionRules))
        assertEquals("pin=b", redactAppInspectFreeText("pin=b", emptyList()))
    }

    @Test
    fun payloadsAreCutOnCharacterBoundaries() {
        // The limit counts UTF-8 bytes: a takes 1, é 2 and € 3, so 4 bytes keep "aé" (3 bytes)
        // because € would need 3 more, and sizeBytes reports the full 6.
        val cut = sanitizePayloadPreview(AppInspectPayloadPreview(textPreview = "aé€"), policy(maxPayloadBytes = 4))!!
        assertEquals(AppInspectPayloadPreview(textPreview = "aé", sizeBytes = 6, isTruncated = true), cut)
        // A surrogate pair is never split: the emoji takes 4 bytes, so a 3-byte limit keeps only
        // "a" and 5 keeps "a" plus the emoji.
        val emoji = "a\uD83D\uDE00b"
        assertEquals(listOf("a", "a\uD83D\uDE00"), listOf(3, 5).map { limit ->
            sanitizePayloadPreview(AppInspectPayloadPreview(textPreview = emoji), policy(maxPayloadBytes = limit))!!.textPreview
        })
        // A zero limit drops the text entirely and marks the preview truncated.
        val empty = sanitizePayloadPreview(AppInspectPayloadPreview(textPreview = "abc", sizeBytes = 3), policy(maxPayloadBytes = 0))!!
        assertNull(empty.textPreview)
        assertTrue(empty.isTruncated)
        // A sizeBytes above the limit marks the preview truncated even when the captured text
        // fits.
        val fits = sanitizePayloadPreview(AppInspectPayloadPreview(textPreview = "abc", sizeBytes = 10), policy(maxPayloadBytes = 5))!!
        assertEquals("abc", fits.textPreview)
        assertTrue(fits.isTruncated)
        // A null payload stays null.
        assertNull(sanitizePayloadPreview(null, policy()))
    }

    @Test
    fun curlCommandQuotesAndReplaysOnlyCapturedText() {
        val event = AppInspectNetworkEvent(
            method = "PUT",
            url = "https://h/it's",
            requestHeaders = listOf(nv("content-type", "text/plain")),
            requestContentType = "application/json",
            requestBody = AppInspectPayloadPreview(textPreview = "don't"),
        )
        // A single quote becomes '"'"' inside the quoted parts, and a captured Content-Type header
        // is used instead of adding one from requestContentType.
        assertEquals(
            """curl -X 'PUT' -H 'content-type: text/plain' --data-raw 'don'"'"'t' 'https://h/it'"'"'s'""",
            sanitizeNetworkEvent(event, policy()).curlCommand,
        )
        // Without a Content-Type header one is added from requestContentType, and with no body
        // there is no --data-raw.
        assertEquals(
            "curl -X 'GET' -H 'Content-Type: application/json' 'https://h'",
            sanitizeNetworkEvent(AppInspectNetworkEvent(method = "GET", url = "https://h", requestContentType = "application/json"), policy()).curlCommand,
        )
        // No curl command is built for a non-plain-text body, an omitted binary body, a body cut
        // by the 4-byte limit or a body with no text.
        listOf(
            AppInspectPayloadPreview(textPreview = "x", isPlainText = false),
            AppInspectPayloadPreview(textPreview = "x", captureState = AppInspectPayloadCaptureState.OMITTED_BINARY),
            AppInspectPayloadPreview(textPreview = "xxxxxx"),
            AppInspectPayloadPreview(),
        ).forEach { body ->
            assertNull(sanitizeNetworkEvent(event.copy(requestBody = body), policy(maxPayloadBytes = 4)).curlCommand)
        }
    }

    @Test
    fun metadataSectionsLeftEmptyAreDropped() {
        val snapshot = AppInspectMetadataSnapshot(
            entries = mapOf("token" to "t", "user" to "ada", "device.pin" to "1"),
            sections = listOf(
                AppInspectMetadataSection("custom", "Custom", mapOf("token" to "t", "user" to "ada")),
                AppInspectMetadataSection("device", "Device", mapOf("pin" to "1")),
            ),
        )
        val rules = arrayOf(rule("token"), rule("pin", AppInspectRedactionBehavior.REMOVE), rule("user", scopes = arrayOf(AppInspectRedactionScope.HEADER)))
        val sanitized = sanitizeMetadataSnapshot(snapshot, policy(*rules))
        // Removing pin empties the device section, which is then dropped; user survives because
        // its rule covers headers only.
        assertEquals(listOf(AppInspectMetadataSection("custom", "Custom", mapOf("token" to "#", "user" to "ada"))), sanitized.sections)
        assertEquals(mapOf("token" to "#", "user" to "ada"), sanitized.entries)
        // With no sections, flat entries are matched by their full keys, so device.pin does not
        // match pin and is kept.
        val flatOnly = sanitizeMetadataSnapshot(snapshot.copy(sections = emptyList()), policy(*rules))
        assertEquals(mapOf("token" to "#", "user" to "ada", "device.pin" to "1"), flatOnly.entries)
        // With showRawSensitiveValues the snapshot comes back unchanged.
        assertEquals(snapshot, sanitizeMetadataSnapshot(snapshot, policy().copy(showRawSensitiveValues = true)))
    }
}
