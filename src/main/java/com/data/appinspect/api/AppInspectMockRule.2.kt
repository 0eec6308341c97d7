package com.data.appinspect.api

import java.util.concurrent.atomic.AtomicLong

/** The wildcard [AppInspectMockRule.method] value that matches any HTTP method. */
const val AppInspectMockAnyMethod = "ANY"

/** Stable identity prefix the module uses for bundled built-in (read-only) rules. */
const val AppInspectBundledMockRuleIdPrefix = "bundled:"

/**
 * The upper bound (milliseconds) for a rule [AppInspectMockRule.delayMs] / resolved response delay.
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
