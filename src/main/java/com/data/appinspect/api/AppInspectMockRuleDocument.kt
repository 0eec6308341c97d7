/*
 * Bundles mock rules, a nullable mocking flag and error strings, all with defaults.
 */
package com.data.appinspect.api

data class AppInspectMockRuleDocument(
    val rules: List<AppInspectMockRule> = emptyList(),
    val mockingEnabled: Boolean? = null,
    val errors: List<String> = emptyList()
)
