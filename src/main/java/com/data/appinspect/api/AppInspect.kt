package com.data.appinspect.api

import android.app.Application
import android.content.pm.ApplicationInfo

internal fun defaultConfigurationFor(application: Application): AppInspectConfiguration {
    val applicationInfo = application.applicationInfo
    val isDebuggableBuild = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    val inferredBuildTier = resolveDefaultBuildTier(
        isDebuggableBuild = isDebuggableBuild,
        isNonDebuggableOptIn = readNonDebuggableOptIn(application)
    )
    // A blank label falls back to the package name.
    val applicationLabel = application.packageManager.getApplicationLabel(applicationInfo)?.toString().orEmpty()
    val appLabel = applicationLabel.ifBlank { application.packageName }

    return AppInspectConfiguration(
        enablement = defaultEnablementFor(inferredBuildTier),
        branding = AppInspectBranding(
            title = "$appLabel Inspect",
            subtitle = "Runtime developer toolkit",
            icon = applicationInfo
                .icon
                .takeIf { it != 0 }
        ),
        environment = AppInspectEnvironment(
            name = readEnvironmentName(application)
                ?: defaultEnvironmentName(inferredBuildTier),
            buildTier = inferredBuildTier
        )
    )
}

fun resolveDefaultBuildTier(
    isDebuggableBuild: Boolean,
    isNonDebuggableOptIn: Boolean
): AppInspectBuildTier = when {
    // A debuggable build is always DEBUG, even when the opt-in resource is set. CUSTOM is never
    // inferred here.
    isDebuggableBuild -> AppInspectBuildTier.DEBUG
    isNonDebuggableOptIn -> AppInspectBuildTier.STAGING
    else -> AppInspectBuildTier.PRODUCTION
}

fun defaultEnablementFor(buildTier: AppInspectBuildTier): AppInspectEnablement = when (buildTier) {
    AppInspectBuildTier.DEBUG -> AppInspectEnablement()
    // Only STAGING differs from the defaults, adding STAGING to the supported tiers and allowing
    // the shake trigger.
    AppInspectBuildTier.STAGING -> AppInspectEnablement(
        supportedBuildTiers = linkedSetOf(
            AppInspectBuildTier.DEBUG,
            AppInspectBuildTier.STAGING
        ),
        allowShakeTrigger = true
    )

    AppInspectBuildTier.PRODUCTION -> AppInspectEnablement()
    AppInspectBuildTier.CUSTOM -> AppInspectEnablement()
}

/**
 * A missing or unreadable resource counts as no opt-in.
 */
private fun readNonDebuggableOptIn(application: Application): Boolean = runCatching {
    application.resources.getBoolean(R.bool.appinspect_enabled_in_non_debuggable_build)
}.getOrDefault(false)

/**
 * A blank or whitespace-only name becomes null, so the tier's default name is used instead.
 */
private fun readEnvironmentName(application: Application): String? = runCatching {
    application.resources.getString(R.string.appinspect_environment_name)
}.getOrNull()?.trim()?.takeIf { it.isNotEmpty() }

private fun defaultEnvironmentName(buildTier: AppInspectBuildTier): String = when (buildTier) {
    AppInspectBuildTier.DEBUG -> "debug"
    AppInspectBuildTier.STAGING -> "staging"
    AppInspectBuildTier.PRODUCTION -> "production"
    AppInspectBuildTier.CUSTOM -> "custom"
}

internal fun buildState(
    input: AppInspectSnapshotInput,
    inspectorSnapshot: AppInspectInspectorSnapshot
): AppInspectState {
    val protectionPolicy = buildProtectionPolicy(
        configuration = input.configuration,
        runtimeRedactionRules = input.runtimeRedactionRules
    )

    return AppInspectState(
        isInitialized = input.isInitialized,
        isEnabled = computeIsEnabled(
            configuration = input.configuration,
            runtimeEnabledOverride = input.runtimeEnabledOverride
        ),
        configuration = input.configuration,
        metadataEntries = inspectorSnapshot.metadata.entries,
        metadataSnapshot = inspectorSnapshot,
        activeRedactionRules = protectionPolicy.resolvedRedactionRules,
        dynamicMetadataProviderCount = input.metadataProviders.size + input.metadataSectionsProviders.size,
        runtimeMetadataEntryCount = input.runtimeMetadataEntries.size,
        runtimeRedactionRuleCount = input.runtimeRedactionRules.size,
        lastTriggerEvent = input.lastTriggerEvent
    )
}

internal fun buildMetadataSnapshot(input: AppInspectSnapshotInput): AppInspectMetadataSnapshot {
    val sections = buildRawMetadataSections(input)

    return AppInspectMetadataSnapshot(
        entries = flattenMetadataSections(sections),
        sections = sections,
        dynamicMetadataProviderCount = input.metadataProviders.size + input.metadataSectionsProviders.size,
        runtimeMetadataEntryCount = input.runtimeMetadataEntries.size
    )
}

/**
 * Sources are merged in a fixed order: initial metadata, runtime entries, metadata providers, then
 * section providers. A later source overwrites an earlier value for the same section and key, and
 * sections keep the order in which they were first seen.
 */
private fun buildRawMetadataSections(input: AppInspectSnapshotInput): List<AppInspectMetadataSection> {
    val sections = linkedMapOf<String, MutableMetadataSectionAccumulator>()

    input.configuration.initialMetadata.forEach { (key, value) ->
        addSectionEntry(
            sections = sections,
            sectionId = AppInspectMetadataSectionType.CUSTOM.id,
            sectionTitle = AppInspectMetadataSectionType.CUSTOM.title,
            key = key,
            value = value
        )
    }
    input.runtimeMetadataEntries.forEach { entry ->
        addSectionEntry(
            sections = sections,
            sectionId = entry.sectionId,
            sectionTitle = entry.sectionTitle,
            key = entry.key,
            value = entry.value
        )
    }
    input.metadataProviders.forEach { provider ->
        provider.metadata.forEach { (key, value) ->
            addSectionEntry(
                sections = sections,
                sectionId = AppInspectMetadataSectionType.CUSTOM.id,
                sectionTitle = AppInspectMetadataSectionType.CUSTOM.title,
                key = key,
                value = value
            )
        }
    }
    input.metadataSectionsProviders.forEach { provider ->
        provider.getMetadataSections().forEach { section ->
            val normalizedSection = normalizeMetadataSection(section)
            normalizedSection.entries.forEach { (key, value) ->
                addSectionEntry(
                    sections = sections,
                    sectionId = normalizedSection.id,
                    sectionTitle = normalizedSection.title,
                    key = key,
                    value = value
                )
            }
        }
    }

    return sections.values.map { section ->
        AppInspectMetadataSection(
            id = section.id,
            title = section.title,
            entries = section.entries.toMap()
        )
    }
}

internal fun normalizeMetadataEntry(entry: AppInspectMetadataEntry): AppInspectMetadataEntry {
    val normalizedSectionId = entry.sectionId.ifBlank { AppInspectMetadataSectionType.CUSTOM.id }
    return entry.copy(
        sectionId = normalizedSectionId,
        sectionTitle = entry.sectionTitle.ifBlank { defaultMetadataSectionTitle(normalizedSectionId) }
    )
}

private fun normalizeMetadataSection(section: AppInspectMetadataSection): AppInspectMetadataSection {
    val normalizedSectionId = section.id.ifBlank { AppInspectMetadataSectionType.CUSTOM.id }
    return section.copy(
        id = normalizedSectionId,
        title = section.title.ifBlank { defaultMetadataSectionTitle(normalizedSectionId) }
    )
}

/**
 * Unknown section ids take the custom section's title.
 */
private fun defaultMetadataSectionTitle(sectionId: String): String =
    AppInspectMetadataSectionType.entries.firstOrNull { it.id == sectionId }?.title
        ?: AppInspectMetadataSectionType.CUSTOM.title

private fun flattenMetadataSections(
    sections: List<AppInspectMetadataSection>
): Map<String, String> = buildMap {
    // Non-custom keys are written as "sectionId.key", so section "net" with key "host" becomes
    // "net.host". A custom key spelled the same way collides with it, and the later section's
    // value wins.
    sections.forEach { section ->
        section.entries.forEach { (key, value) ->
            // Custom entries keep their bare key; other sections prefix it with the section id.
            val flattenedKey = if (section.id == AppInspectMetadataSectionType.CUSTOM.id) {
                key
            } else {
                "${section.id}.$key"
            }
            put(flattenedKey, value)
        }
    }
}

internal fun computeIsEnabled(
    configuration: AppInspectConfiguration,
    runtimeEnabledOverride: Boolean?
): Boolean {
    // A runtime override replaces the default, but the build tier must still be supported, so an
    // override of true cannot enable an unsupported tier.
    val baseEnabled = runtimeEnabledOverride ?: configuration.enablement.isEnabledByDefault
    return baseEnabled && configuration.enablement.supports(configuration.environment.buildTier)
}

private fun addSectionEntry(
    sections: LinkedHashMap<String, MutableMetadataSectionAccumulator>,
    sectionId: String,
    sectionTitle: String,
    key: String,
    value: String
) {
    // A blank section id puts the entry in the custom section, matching normalizeMetadataEntry and
    // normalizeMetadataSection.
    val normalizedSectionId = sectionId.ifBlank { AppInspectMetadataSectionType.CUSTOM.id }
    // A section's title is fixed by its first entry; later entries with a different title for the
    // same id do not change it.
    val section = sections.getOrPut(normalizedSectionId) {
        MutableMetadataSectionAccumulator(
            id = normalizedSectionId,
            title = sectionTitle.ifBlank { defaultMetadataSectionTitle(normalizedSectionId) }
        )
    }
    section.entries[key] = value
}
