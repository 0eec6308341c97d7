/*
 * Tests of how metadata from the initial configuration, runtime entries and registered providers
 * is merged, grouped into sections, redacted and delivered to observers. The first test works
 * through the public AppInspect calls and then removes everything it added. The second feeds a
 * fixed AppInspectSnapshotInput to buildMetadataSnapshot to pin the merge order and how sections
 * flatten into dotted keys.
 */
package com.data.appinspect.api

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppInspectMetadataTest {
    @Test
    fun entriesAndProvidersAreMergedSanitizedAndObserved() {
        startAppInspect(maskedConfiguration.copy(initialMetadata = mapOf("build" to "42")))
        val states = mutableListOf<AppInspectState>()
        val observer = AppInspect.addObserver { states += it }
        val liveMetadata = linkedMapOf("flag" to "on")
        // The provider reads the live map on each call, so a later change to the map is seen
        // without registering again.
        val provider = AppInspect.registerMetadataProvider(object : AppInspectMetadataProvider {
            override val metadata: Map<String, String> get() = liveMetadata
        })
        val sectionsProvider = AppInspect.registerMetadataSectionsProvider(object : AppInspectMetadataSectionsProvider {
            override val metadataSections = listOf(AppInspectMetadataSection("session", "", mapOf("id" to "s1")))
        })
        AppInspect.putMetadata(AppInspectMetadataEntry("user", "ada"))
        // A second put for the same key replaces the value instead of adding an entry, so the
        // runtime entry count is 3, not 4.
        AppInspect.putMetadata(AppInspectMetadataEntry("user", "grace"))
        AppInspect.putMetadata(AppInspectMetadataEntry("token", "secret-value"))
        // A blank section title is filled from the section id, and the key of a non-custom section
        // is flattened as sectionId.key.
        AppInspect.putMetadata(AppInspectMetadataEntry("host", "api.example.com", sectionId = "device", sectionTitle = ""))
        liveMetadata["flag"] = "off"

        val state = AppInspect.currentState()
        assertEquals(
            mapOf(
                "build" to "42", "user" to "grace", "token" to "██", "device.host" to "api.example.com",
                "flag" to "off", "session.id" to "s1",
            ),
            state.resolvedMetadata,
        )
        // Custom comes first, then Device from the runtime entry, then Session from the provider;
        // blank titles are filled as the capitalized section id.
        assertEquals(listOf("Custom", "Device", "Session"), state.inspectorSnapshot.metadata.sections.map { it.title })
        // Both provider kinds count towards this total.
        assertEquals(2, state.metadataProviderCount)
        assertEquals(3, state.runtimeMetadataEntryCount)
        assertEquals("grace", states.last().resolvedMetadata["user"])

        provider.unregister()
        sectionsProvider.unregister()
        AppInspect.removeMetadata("host", sectionId = "device")
        AppInspect.removeMetadata("user")
        AppInspect.removeMetadata("token")
        observer.unregister()
        // After the providers are unregistered and the runtime entries removed, only the initial
        // entry is left; removing host needs its sectionId.
        assertEquals(mapOf("build" to "42"), states.last().resolvedMetadata)
    }

    @Test
    fun sourcesMergeInOrderAndFlattenBySection() {
        val input = AppInspectSnapshotInput(
            configuration = AppInspectConfiguration(initialMetadata = mapOf("k" to "initial", "net.host" to "custom")),
            runtimeEnabledOverride = null,
            isInitialized = true,
            runtimeMetadataEntries = listOf(
                AppInspectMetadataEntry("k", "runtime"),
                AppInspectMetadataEntry("host", "a", sectionId = "net", sectionTitle = "Network"),
                AppInspectMetadataEntry("blank", "b", sectionId = " ", sectionTitle = ""),
            ),
            metadataProviders = listOf(object : AppInspectMetadataProvider {
                override val metadata = mapOf("k" to "provider")
            }),
            metadataSectionsProviders = listOf(object : AppInspectMetadataSectionsProvider {
                override val metadataSections = listOf(
                    AppInspectMetadataSection("net", "Ignored title", mapOf("host" to "b")),
                    AppInspectMetadataSection("", "", mapOf("plain" to "p")),
                    AppInspectMetadataSection("device", "", mapOf("os" to "15")),
                )
            }),
            runtimeRedactionRules = emptyList(),
            lastTriggerEvent = null,
        )
        // For the same key, later sources win in this order: initial, runtime, flat providers,
        // section providers; so k ends as "provider" and net.host as "b".
        val snapshot = buildMetadataSnapshot(input)

        assertEquals(
            listOf(
                AppInspectMetadataSection("custom", "Custom", mapOf("k" to "provider", "net.host" to "custom", "blank" to "b", "plain" to "p")),
                AppInspectMetadataSection("net", "Network", mapOf("host" to "b")),
                AppInspectMetadataSection("device", "Device", mapOf("os" to "15")),
            ),
            snapshot.sections,
        )
        // The custom key "net.host" collides with section net's "host", and the later section wins.
        assertEquals(mapOf("k" to "provider", "net.host" to "b", "blank" to "b", "plain" to "p", "device.os" to "15"), snapshot.entries)
        // providerCount counts both provider lists, and runtimeEntryCount counts every runtime
        // entry, including the one that fell into custom.
        assertEquals(2, snapshot.providerCount)
        assertEquals(3, snapshot.runtimeEntryCount)
        // An empty section id becomes custom with title Custom, and an unknown id with a blank
        // title also gets the Custom title.
        assertEquals(
            AppInspectMetadataEntry("x", "1", sectionId = "custom", sectionTitle = "Custom"),
            normalizeMetadataEntry(AppInspectMetadataEntry("x", "1", sectionId = "", sectionTitle = "")),
        )
        assertEquals("Custom", normalizeMetadataEntry(AppInspectMetadataEntry("x", "1", sectionId = "unknown", sectionTitle = "")).sectionTitle)
    }
}
