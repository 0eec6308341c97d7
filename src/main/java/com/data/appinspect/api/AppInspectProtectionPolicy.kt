/*
 * Groups a byte limit, redaction rules and a raw-value switch; every field must be passed.
 */
package com.data.appinspect.api

data class AppInspectProtectionPolicy(
    val maxPayloadBytes: Int,
    val resolvedRedactionRules: List<AppInspectRedactionRule>,
    val showRawSensitiveValues: Boolean
)
