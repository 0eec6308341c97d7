package com.data.appinspect.api

/**
 * Internal snapshot input assembled from live runtime configuration and shared providers.
 *
 * @property configuration Effective runtime configuration after initialization.
 * @property runtimeEnabledOverride Explicit runtime toggle override when enabled state changes dynamically.
 * @property isInitialized Whether the runtime has been initialized.
 * @property runtimeMetadataEntries Runtime-only metadata entries not sourced from providers.
 * @property metadataProviders Live metadata providers.
 * @property metadataSectionsProviders Live grouped-metadata providers.
 * @property runtimeRedactionRules Runtime-only redaction rules.
 * @property lastTriggerEvent Latest trigger callback emitted by the optional trigger helper.
 */
internal data class AppInspectSnapshotInput(
    val configuration: AppInspectConfiguration,
    val runtimeEnabledOverride: Boolean?,
    val isInitialized: Boolean,
    val runtimeMetadataEntries: List<AppInspectMetadataEntry>,
    val metadataProviders: List<AppInspectMetadataProvider>,
    val metadataSectionsProviders: List<AppInspectMetadataSectionsProvider>,
    val runtimeRedactionRules: List<AppInspectRedactionRule>,
    val lastTriggerEvent: AppInspectTriggerEvent?,
)
