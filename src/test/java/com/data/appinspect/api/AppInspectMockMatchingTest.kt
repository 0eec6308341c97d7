/*
 * Unit tests of the mock matching helpers. matchesMockRule needs the method, URL pattern, query
 * conditions and body text to match together, and each check is also tested on its own to pin its
 * case handling and wildcard behaviour.
 */
package com.data.appinspect.api

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AppInspectMockMatchingTest {
    private fun query(vararg pairs: Pair<String, String>) = pairs.map { AppInspectNameValue(it.first, it.second) }

    @Test
    fun ruleMatchesMethodUrlQueryAndBody() {
        val rule = AppInspectMockRule(
            ruleId = "r",
            matcher = AppInspectMockMatcher("post", "/items", query("page" to "2"), requestBodyContains = "sku"),
        )
        // Method and URL compare without regard to case, the query condition must hold, and the
        // body must contain the given text.
        assertTrue(matchesMockRule(rule, "POST", "https://h/ITEMS?page=2", query("page" to "2"), """{"sku":1}"""))
        assertFalse(matchesMockRule(rule, "GET", "https://h/items", query("page" to "2"), "sku"))
        assertFalse(matchesMockRule(rule, "POST", "https://h/other", query("page" to "2"), "sku"))
        assertFalse(matchesMockRule(rule, "POST", "https://h/items", query("page" to "3"), "sku"))
        // A null body fails a non-empty requestBodyContains, while an empty one matches any body,
        // including null.
        assertFalse(matchesMockRule(rule, "POST", "https://h/items", query("page" to "2"), null))
        assertFalse(matchesMockRule(rule, "POST", "https://h/items", query("page" to "2"), "name"))
        assertTrue(matchesMockRule(rule.copy(matcher = rule.matcher.copy(requestBodyContains = "")), "POST", "https://h/items", query("page" to "2"), null))
    }

    @Test
    fun methodAndUrlPatterns() {
        // ANY in any case and a blank pattern match every method, and a padded pattern is trimmed
        // before comparison.
        assertTrue(matchesMethod("ANY", "DELETE"))
        assertTrue(matchesMethod("any", "GET"))
        assertTrue(matchesMethod(" ", "GET"))
        assertTrue(matchesMethod(" get ", "GET"))
        assertFalse(matchesMethod("GET", "POST"))

        // A URL pattern matches as a substring ignoring case, with only * as a wildcard; the dot
        // is literal, so h/a.i does not match h/api.
        assertTrue(matchesUrlPattern("", "https://h/x"))
        assertTrue(matchesUrlPattern("h/api", "https://H/API/v1"))
        assertFalse(matchesUrlPattern("h/a.i", "https://h/api"))
        assertTrue(matchesUrlPattern("h/*/v1", "https://h/api/V1/items"))
        assertFalse(matchesUrlPattern("h/*/v2", "https://h/api/v1"))
    }

    @Test
    fun queryConditions() {
        // Blank condition names are ignored, an empty value only requires the name (compared
        // ignoring case), one of several repeated values is enough, and values compare with case,
        // with * matching from the start only.
        assertTrue(matchesQueryConditions(query(" " to "x"), emptyList()))
        assertTrue(matchesQueryConditions(query("page" to ""), query("PAGE" to "9")))
        assertFalse(matchesQueryConditions(query("page" to ""), query("size" to "9")))
        assertTrue(matchesQueryConditions(query("tag" to "b"), query("tag" to "a", "tag" to "b")))
        assertTrue(matchesQueryConditions(query("q" to "a*"), query("q" to "abc")))
        assertFalse(matchesQueryConditions(query("q" to "a*"), query("q" to "xabc")))
        assertFalse(matchesQueryConditions(query("q" to "abc"), query("q" to "ABC")))
    }
}
