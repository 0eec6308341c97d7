/*
 * Groups key-value entries under one section id and display title.
 */
package com.data.appinspect.api

public data class AppInspectMetadataSection(
    val id: String,
    val title: String,
    val entries: Map<String, String> = emptyMap(),
)
