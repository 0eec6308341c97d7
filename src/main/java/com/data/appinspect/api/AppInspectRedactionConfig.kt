/*
 * Bundles the sensitive header and key sets, the default replacement text and any extra rules.
 */
package com.data.appinspect.api

public data class AppInspectRedactionConfig(
    public val sensitiveHeaders: Set<String> = DefaultAppInspectSensitiveHeaderNames,
    public val sensitiveKeys: Set<String> = DefaultAppInspectSensitiveKeys,
    public val defaultReplacement: String = "██",
    public val customRules: List<AppInspectRedactionRule> = emptyList(),
)
