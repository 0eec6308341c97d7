package com.data.appinspect.api

import java.util.concurrent.atomic.AtomicLong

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

/** The wildcard [AppInspectMockMatcher.method] value that matches any HTTP method. */
const val AppInspectMockAnyMethod = "ANY"

/** Stable identity prefix the module uses for bundled built-in (read-only) rules. */
const val AppInspectBundledMockRuleIdPrefix = "bundled:"

/**
 * The upper bound (milliseconds) for a rule [AppInspectMockRule.delayMillis] / resolved response delay.
 */
const val AppInspectMockMaxDelayMillis: Long = 600_000L

/**
 * Shared by all callers. Adding the counter to the time keeps ids unique when several rules are
 * minted in the same millisecond, as in rt-<millis>-3 and rt-<millis>-4.
 */
private val runtimeMockRuleIdCounter = AtomicLong(0)

/**
 * Mints a unique identity for a rule created at runtime.
 */
internal fun newRuntimeMockRuleId(): String =
    "rt-${System.currentTimeMillis()}-${runtimeMockRuleIdCounter.incrementAndGet()}"
