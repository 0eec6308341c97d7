package com.data.appinspect.api

/**
 * Storage of the runtime mock rules and of the mocking switch's override. Each rule-changing call
 * returns the runtime rules after the change.
 */
internal interface AppInspectMockRuleStore {
    fun loadRuntimeRules(): List<AppInspectMockRule>
    fun upsertRule(rule: AppInspectMockRule): List<AppInspectMockRule>
    fun deleteRule(ruleId: String): List<AppInspectMockRule>
    fun clearRules(): List<AppInspectMockRule>
    fun loadMockingOverride(): Boolean?
    fun saveMockingOverride(value: Boolean?)
}
