/*
 * Gates the inspector by build tier: a tier must first be in allowedBuildTiers, and then its flags
 * are checked, so the default set admits only DEBUG.
 */
package com.data.appinspect.api

/**
 * Runtime enablement policy.
 */
data class AppInspectEnablement(
    val isEnabledByDefault: Boolean = true,
    val canChangeAtRuntime: Boolean = true,
    val allowedBuildTiers: Set<AppInspectBuildTier> = linkedSetOf(AppInspectBuildTier.DEBUG),
    val allowInNonDebugBuilds: Boolean = false,
    val allowInProductionBuilds: Boolean = false
) {
    fun supports(buildTier: AppInspectBuildTier): Boolean {
        if (buildTier !in allowedBuildTiers) {
            return false
        }

        return when (buildTier) {
            AppInspectBuildTier.DEBUG -> true
            AppInspectBuildTier.STAGING -> allowInNonDebugBuilds
            // Production needs both flags: for example, allowInNonDebugBuilds true with
            // allowInProductionBuilds false still returns false.
            AppInspectBuildTier.PRODUCTION -> allowInNonDebugBuilds && allowInProductionBuilds
            AppInspectBuildTier.CUSTOM -> allowInNonDebugBuilds
        }
    }
}
