/*
 * Robolectric test of the mock rule lifecycle through AppInspect: importing bundled and runtime
 * rules, copying a bundled rule into a runtime one, deleting a rule, switching mocking off and the
 * mirror file written in the background. Observers get a rule set on registration and after each
 * change, which the set counts check.
 */
package com.data.appinspect.api

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppInspectMockRulesTest {
    @Test
    fun mockRulesAreImportedEditedObservedAndMirrored() {
        val application = startAppInspect()
        val sets = mutableListOf<AppInspectMockRuleSet>()
        val observer = AppInspect.addMockRuleObserver(object : AppInspectMockRuleObserver {
            override fun onMockRuleSetChanged(ruleSet: AppInspectMockRuleSet) {
                sets += ruleSet
            }
        })
        // The observer receives the current set at once, and mocking starts enabled with this
        // setup.
        assertTrue(sets.single().isMockingEnabled())
        AppInspect.importMockRules("""{"rules": [{"id": "b", "match": {"url": "/config"}}]}""", AppInspectMockRuleSource.BUNDLED)
        val document = AppInspect.importMockRules(
            """{"mockingEnabled": true, "rules": [
                {"id": "items", "name": "Items down", "match": {"method": "GET", "url": "/items"}, "response": {"status": 503}},
                {"id": "bad", "response": {"status": 700}}
            ]}""",
        )
        // The rule with status 700 is dropped and reported, while the valid one keeps its plain id
        // as a runtime rule.
        assertEquals(listOf("items"), document.rules.map { it.ruleId })
        assertEquals(listOf("Rule \"bad\" has status 700, which is outside 100-599."), document.errors)

        // Upserting with a bundled id leaves the bundled rule untouched and adds a runtime copy
        // with a new rt- id at the end.
        val copy = AppInspect.upsertMockRule(AppInspectMockRule(ruleId = "bundled:b", name = "Config copy")).exportOrder.last()
        assertTrue(copy.ruleId.startsWith("rt-"))
        assertEquals(AppInspectMockRuleSource.RUNTIME, copy.source)
        val ruleSet = AppInspect.deleteMockRule("items")
        assertEquals(listOf("bundled:b", copy.ruleId), ruleSet.exportOrder.map { it.ruleId })
        assertTrue(ruleSet.isMockingEnabled())
        // One set on registration plus one each for the two imports, the upsert and the delete.
        assertEquals(5, sets.size)

        val mirror = AppInspectMockRuleMirror.mirrorFile(application)!!
        // The mirror is written off the calling thread, so the test polls; bundled rules are
        // written without their bundled: prefix.
        awaitCondition {
            mirror.exists() && AppInspectMockRuleJson.decode(mirror.readText(), AppInspectMockRuleSource.RUNTIME).rules.map { it.ruleId } ==
                listOf("b", copy.ruleId)
        }
        val mirrored = AppInspectMockRuleJson.decode(mirror.readText(), AppInspectMockRuleSource.RUNTIME)
        assertEquals(copy, mirrored.rules.last())
        assertEquals(true, mirrored.mockingEnabled)

        assertFalse(AppInspect.setMockingEnabled(false).isMockingEnabled())
        // Disabling AppInspect disallows mocking, notifies observers again and deletes the mirror
        // file.
        AppInspect.setEnabled(false)
        assertFalse(sets.last().isMockingAllowed())
        awaitCondition { !mirror.exists() }
        assertEquals(7, sets.size)
        observer.unregister()
    }

    /**
     * Polls every 20 ms and fails once five seconds have passed.
     */
    private fun awaitCondition(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        while (!condition()) {
            assertTrue("mirror not written in time", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }
}
