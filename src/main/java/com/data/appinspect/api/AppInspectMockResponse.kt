/*
 * Holds mock response data, defaulting to status 200, JSON content type and an empty body.
 */
package com.data.appinspect.api

data class AppInspectMockResponse(
    val statusCode: Int = 200,
    val contentType: String = "application/json",
    val headers: List<AppInspectNameValue> = emptyList(),
    val body: String = ""
)
