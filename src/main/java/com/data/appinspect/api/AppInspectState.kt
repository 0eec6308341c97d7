package com.data.appinspect.api

/**
 * Immutable snapshot of the current SDK runtime state.
 *
 * @property isInitialized Whether the runtime has completed initialization.
 * @property isEnabled Effective enabled state used by host apps and UI integration.
 * @property configuration Immutable configuration that backs the current runtime state.
 * @property resolvedMetadata Active metadata values after provider and override resolution.
 * @property inspectorSnapshot Exportable state for UI layers.
 * @property resolvedRedactionRules Active redaction rules.
 * @property metadataProviderCount Number of registered metadata providers.
 * @property runtimeMetadataEntryCount Number of runtime-only metadata entries currently applied.
 * @property runtimeRedactionRuleCount Number of runtime-only redaction rules currently applied.
 * @property lastTriggerEvent Latest event emitted by the optional trigger helper.
 */
data class AppInspectState(
    val isInitialized: Boolean,
    val isEnabled: Boolean,
    val configuration: AppInspectConfiguration,
    val resolvedMetadata: Map<String, String>,
    val inspectorSnapshot: AppInspectInspectorSnapshot,
    val resolvedRedactionRules: List<AppInspectRedactionRule>,
    val metadataProviderCount: Int,
    val runtimeMetadataEntryCount: Int,
    val runtimeRedactionRuleCount: Int,
    val lastTriggerEvent: AppInspectTriggerEvent?,
)
