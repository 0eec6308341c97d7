/*
 * Bundles flat entries, sections and two counts, all empty or zero by default.
 */
package com.data.appinspect.api

public data class AppInspectMetadataSnapshot(
    val entries: Map<String, String> = emptyMap(),
    val sections: List<AppInspectMetadataSection> = emptyList(),
    val providerCount: Int = 0,
    val runtimeEntryCount: Int = 0,
)
