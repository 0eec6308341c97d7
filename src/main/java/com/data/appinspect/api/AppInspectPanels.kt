/*
 * Seven flags, all defaulting to true, so AppInspectPanels() with no arguments switches every
 * panel on.
 */
package com.data.appinspect.api

data class AppInspectPanels(
    val networkEnabled: Boolean = true,
    val storageEnabled: Boolean = true,
    val workManagerEnabled: Boolean = true,
    val runtimeEnabled: Boolean = true,
    val crashesEnabled: Boolean = true,
    val mocksEnabled: Boolean = true,
    val logsEnabled: Boolean = true
)
