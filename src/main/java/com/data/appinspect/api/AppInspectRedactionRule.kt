/*
 * Describes one named rule: a key pattern, where it applies, how matches are handled, and
 * replacement text.
 */
package com.data.appinspect.api

/**
 * By default a rule covers every scope and masks with the config's default text.
 */
public data class AppInspectRedactionRule(
    public val name: String,
    public val keyPattern: String,
    public val scopes: Set<AppInspectRedactionScope> = AppInspectRedactionScope.defaultScopes(),
    public val behavior: AppInspectRedactionBehavior = AppInspectRedactionBehavior.MASK,
    public val replacement: String = "██",
)
