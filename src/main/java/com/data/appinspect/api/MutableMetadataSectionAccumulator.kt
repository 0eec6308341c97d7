/*
 * Mutable holder for one metadata section, with its entries kept in insertion order.
 */
package com.data.appinspect.api

internal data class MutableMetadataSectionAccumulator(
    val id: String,
    val title: String,
    val entries: LinkedHashMap<String, String> = linkedMapOf()
)
