/*
 * Holds one key-value metadata pair, filed under the Custom section unless another section is
 * given.
 */
package com.data.appinspect.api

public data class AppInspectMetadataEntry(
    val key: String,
    val value: String,
    val sectionId: String = AppInspectMetadataSectionType.CUSTOM.id,
    val sectionTitle: String = AppInspectMetadataSectionType.CUSTOM.title,
)
