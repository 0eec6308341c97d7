package com.data.appinspect.api

/**
 * The active URL mock rule set: the read-only bundled rules and the runtime rules, with whether
 * mocking is allowed and switched on. Mocking is never enabled when it is not allowed.
 */
class AppInspectMockRuleSet(
    private val bundledRules: List<AppInspectMockRule>,
    private val runtimeRules: List<AppInspectMockRule>,
    private val mockingAllowed: Boolean,
    private val mockingEnabled: Boolean,
) {
    /** The bundled rules followed by the runtime rules, each in stored order. */
    val exportOrder: List<AppInspectMockRule> get() = bundledRules + runtimeRules

    fun isMockingAllowed(): Boolean = mockingAllowed

    fun isMockingEnabled(): Boolean = mockingAllowed && mockingEnabled
}
