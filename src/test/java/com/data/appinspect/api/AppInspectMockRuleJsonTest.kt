/*
 * Tests of the mock rule JSON format: how strict MockJsonReader is, how decode collects errors per
 * rule and clamps values, and an encode then decode round trip. decode keeps every valid rule and
 * reports each bad one, by its position counted from one or, once an id is read, by that id.
 */
package com.data.appinspect.api

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AppInspectMockRuleJsonTest {
    /**
     * True when reading the text throws.
     */
    private fun fails(text: String) = runCatching { MockJsonReader(text).readDocument() }.isFailure

    @Test
    fun readerRejectsMalformedDocuments() {
        listOf("{} x", """{"a":1,}""", "[1,]", """"\x"""", """"\u12"""", """"\uZZZZ"""", "-", "1e", "[-]", "tru").forEach {
            assertTrue(it, fails(it))
        }
        // 66 nested arrays are rejected while 65 are read, which pins the nesting limit between
        // the two.
        assertTrue(fails("[".repeat(66) + "]".repeat(66)))
        assertEquals(false, fails("[".repeat(65) + "]".repeat(65)))
        assertEquals(MockJsonValue.Str("\u00e9\n"), MockJsonReader(""""\u00e9\n"""").readDocument())
    }

    @Test
    fun decodeKeepsGoodRulesAndNumbersErrorsFromOne() {
        // The string "false" is accepted for mockingEnabled, and rules that are not objects or
        // lack an id are reported by position.
        val document = AppInspectMockRuleJson.decode(
            """{"mockingEnabled": "false", "rules": ["x", {"name": "no id"},
                {"id": "low", "delayMillis": -5, "response": {"status": 100}},
                {"id": "bundled:high", "delayMillis": 900000, "response": {"status": 599}},
                {"id": "under", "response": {"status": 99}}]}""",
            AppInspectMockRuleSource.BUNDLED,
        )
        assertEquals(
            listOf("Rule 1 is not a JSON object.", "Rule 2 is missing a non-empty \"id\".", "Rule \"under\" has status 99, which is outside 100-599."),
            document.errors,
        )
        // Bundled ids get the bundled: prefix once; an id that already has it is left as it is.
        assertEquals(listOf("bundled:low", "bundled:high"), document.rules.map { it.ruleId })
        // delayMillis is clamped, so -5 becomes 0 and 900000 becomes 600000.
        assertEquals(listOf(0L, 600_000L), document.rules.map { it.delayMillis })
        assertEquals(false, document.mockingEnabled)

        assertEquals(listOf("mocks.json is not a valid JSON object."), AppInspectMockRuleJson.decode("[]", AppInspectMockRuleSource.RUNTIME).errors)
        assertEquals(listOf("\"rules\" must be an array."), AppInspectMockRuleJson.decode("""{"rules": {}}""", AppInspectMockRuleSource.RUNTIME).errors)
        // An empty object decodes to the default document with no errors.
        assertEquals(AppInspectMockRuleDocument(), AppInspectMockRuleJson.decode("{}", AppInspectMockRuleSource.RUNTIME))
    }

    @Test
    fun encodeThenDecodeGivesTheSameRules() {
        val rules = listOf(
            AppInspectMockRule(
                ruleId = "bundled:items",
                name = "Items \"down\"",
                source = AppInspectMockRuleSource.BUNDLED,
                priority = 3,
                matcher = AppInspectMockMatcher("POST", "/items*", listOf(AppInspectNameValue("page", "2")), "sku"),
                mode = AppInspectMockMode.OVERRIDE,
                response = AppInspectMockResponse(503, "text/plain", listOf(AppInspectNameValue("Retry-After", "5")), "down\n"),
                delayMillis = 250,
                failure = AppInspectMockFailureType.SOCKET_TIMEOUT,
                updatedAtEpochMillis = 1_700_000_000_000,
            ),
            AppInspectMockRule(ruleId = "bundled:json", source = AppInspectMockRuleSource.BUNDLED, response = AppInspectMockResponse(body = """{"a": [1, {}]}""")),
        )
        // A JSON body is written as nested, indented JSON rather than as a quoted string.
        val text = AppInspectMockRuleJson.encode(rules, isMockingEnabled = false)
        assertTrue(text, text.contains("\"body\": {\n          \"a\": [\n            1,\n            {}\n          ]\n        }"))

        val decoded = AppInspectMockRuleJson.decode(text, AppInspectMockRuleSource.BUNDLED)
        assertEquals(emptyList<String>(), decoded.errors)
        assertEquals(false, decoded.mockingEnabled)
        // Every field survives the round trip, including escaped quotes and the newline in the
        // body.
        assertEquals(rules[0], decoded.rules[0])
        // A JSON body comes back compacted, so that is the only expected difference.
        assertEquals(rules[1].copy(response = AppInspectMockResponse(body = """{"a":[1,{}]}""")), decoded.rules[1])
    }
}
