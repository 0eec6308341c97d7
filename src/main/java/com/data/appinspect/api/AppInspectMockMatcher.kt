/*
 * Describes request matching by method, URL pattern, query parameters and optional body text.
 */
package com.data.appinspect.api

public data class AppInspectMockMatcher(
    val method: String = AppInspectMockAnyMethod,
    val urlPattern: String = "",
    val queryParameters: List<AppInspectNameValue> = emptyList(),
    val requestBodyContains: String? = null,
)
