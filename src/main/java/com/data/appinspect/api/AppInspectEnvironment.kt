package com.data.appinspect.api

/**
 * Environment metadata carried across runtime snapshots.
 */
data class AppInspectEnvironment(
    val name: String = "debug",
    val buildTier: AppInspectBuildTier = AppInspectBuildTier.DEBUG
)
