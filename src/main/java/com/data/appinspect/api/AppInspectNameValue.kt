package com.data.appinspect.api

/**
 * One name and value pair: a header, a query parameter, or a mock matcher or response entry.
 */
data class AppInspectNameValue(
    val name: String,
    val value: String,
)
