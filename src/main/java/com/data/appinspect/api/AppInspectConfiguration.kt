package com.data.appinspect.api

/**
 * Top-level configuration for AppInspect.
 */
data class AppInspectConfiguration(
    val enablement: AppInspectEnablement = AppInspectEnablement(),
    val branding: AppInspectBranding = AppInspectBranding(),
    val retention: AppInspectRetention = AppInspectRetention(),
    val environment: AppInspectEnvironment = AppInspectEnvironment(),
    val entryPoints: AppInspectEntryPoints = AppInspectEntryPoints(),
    val panels: AppInspectPanels = AppInspectPanels(),
    val powerTools: AppInspectPowerTools = AppInspectPowerTools(),
    val logs: AppInspectLogsConfig = AppInspectLogsConfig(),
    val initialMetadata: Map<String, String> = emptyMap(),
    val redaction: AppInspectRedactionConfig = AppInspectRedactionConfig(),
    val crashes: AppInspectCrashesConfig = AppInspectCrashesConfig(),
    val analytics: AppInspectAnalyticsConfig = AppInspectAnalyticsConfig(),
)
