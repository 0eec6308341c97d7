/*
 * Keeps mock rules and an optional mocking override in memory only, with every read and write done
 * under one lock. Rules are keyed by ruleId in insertion order, and each call that changes the
 * rules returns a fresh list copy of the result.
 */
package com.data.appinspect.api

internal class FallbackAppInspectMockRuleStore : AppInspectMockRuleStore {
    private val lock = Any()
    private val rules = linkedMapOf<String, AppInspectMockRule>()
    private var mockingOverride: Boolean? = null

    override fun loadRuntimeRules(): List<AppInspectMockRule> = synchronized(lock) {
        rules.values.toList()
    }

    override fun upsertRule(rule: AppInspectMockRule): List<AppInspectMockRule> = synchronized(lock) {
        // Reusing an existing ruleId replaces that rule but keeps its original position in the
        // order.
        rules[rule.ruleId] = rule
        rules.values.toList()
    }

    override fun deleteRule(ruleId: String): List<AppInspectMockRule> = synchronized(lock) {
        rules.remove(ruleId)
        rules.values.toList()
    }

    override fun clearRules(): List<AppInspectMockRule> = synchronized(lock) {
        rules.clear()
        emptyList()
    }

    override fun loadMockingOverride(): Boolean? = synchronized(lock) { mockingOverride }

    override fun saveMockingOverride(value: Boolean?) {
        synchronized(lock) { mockingOverride = value }
    }
}
