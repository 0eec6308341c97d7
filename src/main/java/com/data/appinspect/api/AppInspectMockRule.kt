package com.data.appinspect.api

/**
 * updatedAtEpochMillis is set when the rule is built. copy() keeps the earlier timestamp unless a
 * new one is passed.
 */
data class AppInspectMockRule(
    val ruleId: String,
    val name: String = "",
    val isEnabled: Boolean = true,
    val source: AppInspectMockRuleSource = AppInspectMockRuleSource.RUNTIME,
    val priority: Int = 0,
    val matcher: AppInspectMockMatcher = AppInspectMockMatcher(),
    val mode: AppInspectMockMode = AppInspectMockMode.SHORT_CIRCUIT,
    val response: AppInspectMockResponse = AppInspectMockResponse(),
    val delayMillis: Long = 0L,
    val failure: AppInspectMockFailureType = AppInspectMockFailureType.NONE,
    val updatedAtEpochMillis: Long = System.currentTimeMillis()
)
