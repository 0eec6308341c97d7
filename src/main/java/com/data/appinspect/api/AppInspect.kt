/*
 * Holds the process-wide inspector state (configuration, a runtime enable override, metadata
 * entries and providers, redaction rules, bundled mock rules and the last trigger) behind one
 * lock, and passes captured network and crash events to a repository and runtime mock rules to a
 * store. Each mutating call changes fields inside the lock, then, outside it, rebuilds the state
 * and pushes it to observers. A state rebuild takes a locked copy of the inputs, merges metadata
 * from four sources, sanitizes it under the current protection policy and hands it to the
 * repository with the retention limit. Mock-rule changes go through mockRuleSet, are written to a
 * mirror and then reach mock-rule observers. The default configuration comes from the app's
 * debuggable flag and two optional resources.
 */
package com.data.appinspect.api

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.view.View
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The entry point a host app calls: initialization, enablement, metadata, redaction rules, captured
 * network and crash events, mock rules, triggers and the inspector screen.
 */
object AppInspect {
    /**
     * Single monitor for every plain mutable field below; observer and mirror calls are made after
     * it is released, so observer code never runs while it is held.
     */
    private val lock = Any()
    private val repository: AppInspectInspectorRepository = FallbackAppInspectInspectorRepository()
    private val mockRuleStore: AppInspectMockRuleStore = FallbackAppInspectMockRuleStore()
    /**
     * Copy-on-write lists let observers be added or removed during a notification without taking
     * the lock.
     */
    private val observers = CopyOnWriteArrayList<AppInspectObserver>()
    private val mockRuleObservers = CopyOnWriteArrayList<AppInspectMockRuleObserver>()
    /**
     * Null until initialize runs; the mock-rule mirror receives it as is, even when null.
     */
    private var applicationContext: Context? = null
    private var configuration = AppInspectConfiguration()
    /**
     * Null means the configuration's default decides; only setEnabled sets it, and the build-tier
     * check still applies afterwards.
     */
    private var runtimeEnabledOverride: Boolean? = null
    private var isInitialized = false
    private val runtimeMetadataEntries = mutableListOf<AppInspectMetadataEntry>()
    private val metadataProviders = mutableListOf<AppInspectMetadataProvider>()
    private val metadataSectionsProviders = mutableListOf<AppInspectMetadataSectionsProvider>()
    private val runtimeRedactionRules = mutableListOf<AppInspectRedactionRule>()
    private var lastTriggerEvent: AppInspectTriggerEvent? = null
    /**
     * Replaced as a whole by a bundled import and kept only in memory, so store deletes and clears
     * never touch it.
     */
    private var bundledMockRules = emptyList<AppInspectMockRule>()

    /** Starts AppInspect; called again, it replaces the configuration. */
    fun initialize(
        application: Application,
        configuration: AppInspectConfiguration = defaultConfigurationFor(application),
    ) {
        synchronized(lock) {
            applicationContext = application.applicationContext
            this.configuration = configuration
            isInitialized = true
        }
        // Observers are notified on the calling thread after the lock is released, first with the
        // state and then with the mock rule set.
        notifyStateChanged()
        notifyMockRulesChanged()
    }

    fun currentConfiguration(): AppInspectConfiguration = synchronized(lock) { configuration }

    /**
     * Each call rebuilds the metadata, which reads every provider again, and updates the
     * repository's metadata and retention limit before it returns.
     */
    fun currentState(): AppInspectState {
        val input = snapshotInput()
        // The policy is built from the same locked copy of the inputs, so it matches the
        // configuration used for the rest of the state.
        val policy = buildProtectionPolicy(input.configuration, input.runtimeRedactionRules)
        val inspectorSnapshot = repository.updateInspectorContext(
            metadataSnapshot = sanitizeMetadataSnapshot(buildMetadataSnapshot(input), policy),
            retentionLimit = input.configuration.retention.maxCapturedEvents,
        )
        return buildState(input, inspectorSnapshot)
    }

    /** Ignored unless the enablement can change at runtime; an unsupported tier stays disabled. */
    fun setEnabled(enabled: Boolean) {
        // The block decides under the lock whether captured data must be cleared, and the clearing
        // itself happens outside the lock.
        val clearCapturedData = synchronized(lock) {
            // Returns from setEnabled itself, so a locked enablement neither stores the value nor
            // notifies anyone.
            if (!configuration.enablement.canChangeAtRuntime) return
            val wasEnabled = isEnabledLocked()
            runtimeEnabledOverride = enabled
            // Clears only on a true-to-false transition. With the tier supported, the override
            // false and clearCapturedDataWhenDisabled set, the first setEnabled(false) clears and
            // a second one does not. If the tier is unsupported, wasEnabled is already false and
            // nothing is cleared.
            wasEnabled && !isEnabledLocked() && configuration.retention.clearCapturedDataWhenDisabled
        }
        if (clearCapturedData) {
            repository.clearNetworkEvents()
            repository.clearCrashEvents()
        }
        notifyStateChanged()
        notifyMockRulesChanged()
    }

    /** The observer gets the current state at once, and again after every change. */
    fun addObserver(observer: AppInspectObserver): AppInspectRegistration {
        // The observer is added before its first delivery, so no change made after this point is
        // missed.
        observers += observer
        observer.onStateChanged(currentState())
        // Removal uses MutableList removal, which takes out one matching element per registration.
        return AppInspectRegistration { observers -= observer }
    }

    /** Adds the entry, replacing one with the same section id and key. */
    fun putMetadata(entry: AppInspectMetadataEntry) {
        // The entry is normalized before matching, so an entry with a blank section id replaces an
        // existing custom entry with the same key.
        val normalizedEntry = normalizeMetadataEntry(entry)
        synchronized(lock) {
            val index = runtimeMetadataEntries.indexOfFirst {
                it.sectionId == normalizedEntry.sectionId && it.key == normalizedEntry.key
            }
            // A replaced entry keeps its position and a new one is appended; this order decides
            // how sections are ordered when the metadata is rebuilt.
            if (index == -1) runtimeMetadataEntries += normalizedEntry else runtimeMetadataEntries[index] = normalizedEntry
        }
        notifyStateChanged()
    }

    fun removeMetadata(key: String, sectionId: String = AppInspectMetadataSectionType.CUSTOM.id) {
        // Stored entries carry normalized section ids and the match here is exact, so the caller
        // must pass the normalized id.
        synchronized(lock) { runtimeMetadataEntries.removeAll { it.sectionId == sectionId && it.key == key } }
        notifyStateChanged()
    }

    /** The provider is read each time the metadata is rebuilt. */
    fun registerMetadataProvider(provider: AppInspectMetadataProvider): AppInspectRegistration =
        register(metadataProviders, provider)

    /** The provider is read each time the metadata is rebuilt. */
    fun registerMetadataSectionsProvider(provider: AppInspectMetadataSectionsProvider): AppInspectRegistration =
        register(metadataSectionsProviders, provider)

    /** A runtime rule; the stored network events are sanitized again under the new policy. */
    fun addRedactionRule(rule: AppInspectRedactionRule): AppInspectRegistration {
        // The rule is added before the policy is built, so the stored events are re-sanitized with
        // it included.
        synchronized(lock) { runtimeRedactionRules += rule }
        val policy = protectionPolicy()
        repository.transformNetworkEvents { event -> sanitizeNetworkEvent(event, policy) }
        notifyStateChanged()
        return AppInspectRegistration {
            // Unregistering only drops the rule and notifies; stored events are not transformed
            // again.
            synchronized(lock) { runtimeRedactionRules -= rule }
            notifyStateChanged()
        }
    }

    /** Records the event sanitized; when AppInspect is not enabled, records nothing. */
    fun recordNetworkEvent(event: AppInspectNetworkEvent): AppInspectInspectorSnapshot {
        // When disabled, the current snapshot is returned without recording or notifying.
        if (!isEnabled()) return repository.snapshot()
        val snapshot = repository.recordNetworkEvent(sanitizeNetworkEvent(event, protectionPolicy()))
        notifyStateChanged()
        return snapshot
    }

    fun clearNetworkEvents() {
        repository.clearNetworkEvents()
        notifyStateChanged()
    }

    /** Records the event with its free text redacted; when AppInspect is not enabled, records nothing. */
    fun recordCrashEvent(event: AppInspectCrashEvent): AppInspectInspectorSnapshot {
        if (!isEnabled()) return repository.snapshot()
        val policy = protectionPolicy()
        val rules = policy.resolvedRedactionRules
        // With raw sensitive values shown, the event is stored unchanged; otherwise only the
        // message and stack trace are redacted, and a null message stays null.
        val recordedEvent = if (policy.showRawSensitiveValues) {
            event
        } else {
            event.copy(
                message = event.message?.let { redactAppInspectFreeText(it, rules) },
                stackTrace = redactAppInspectFreeText(event.stackTrace, rules),
            )
        }
        val snapshot = repository.recordCrashEvent(recordedEvent)
        notifyStateChanged()
        return snapshot
    }

    fun clearCrashEvents() {
        repository.clearCrashEvents()
        notifyStateChanged()
    }

    fun addInspectorObserver(observer: AppInspectInspectorSnapshotObserver): AppInspectRegistration =
        repository.addObserver(observer)

    fun registerViewLongPressTrigger(
        view: View,
        configuration: AppInspectTriggerConfiguration = AppInspectTriggerConfiguration(),
    ): AppInspectTriggerHandle = AppInspectViewLongPressTriggerHandle(view, configuration)

    /**
     * Builds and records a trigger event without opening anything. wasAccepted is true only if the
     * caller accepted and AppInspect is initialized and enabled at that moment; for example,
     * accepted true while disabled gives false. The event becomes lastTriggerEvent in the next
     * state.
     */
    internal fun requestInspectorLaunch(
        sourceName: String,
        triggerType: AppInspectTriggerType,
        accepted: Boolean,
    ): AppInspectTriggerEvent {
        val event = synchronized(lock) {
            AppInspectTriggerEvent(
                triggerType = triggerType,
                sourceName = sourceName,
                timestampEpochMillis = System.currentTimeMillis(),
                wasAccepted = accepted && isInitialized && isEnabledLocked(),
            ).also { lastTriggerEvent = it }
        }
        notifyStateChanged()
        return event
    }

    /** Starts the inspector screen when AppInspect is initialized and enabled. */
    fun open(context: Context) {
        val entryPoints = synchronized(lock) {
            // Returns from open, so nothing starts before initialization or while disabled.
            if (!isInitialized || !isEnabledLocked()) return
            configuration.entryPoints
        }
        val intent = Intent(context, AppInspectInspectorActivity::class.java)
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // FLAG_ACTIVITY_NEW_DOCUMENT gives the inspector its own task.
        if (entryPoints.openInSeparateTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
        context.startActivity(intent)
    }

    /** The bundled and runtime rules; mocking is on unless it is not allowed or switched off. */
    fun mockRuleSet(): AppInspectMockRuleSet {
        // Mocking is allowed only if AppInspect is initialized and enabled, the power tools allow
        // response mocking and the mocks panel is enabled. The stored switch is reported
        // separately as mockingEnabled.
        val (mockingAllowed, bundledRules) = synchronized(lock) {
            val allowed = isInitialized && isEnabledLocked() &&
                configuration.powerTools.allowResponseMocking && configuration.panels.mocksEnabled
            allowed to bundledMockRules
        }
        return AppInspectMockRuleSet(
            bundledRules = bundledRules,
            runtimeRules = mockRuleStore.loadRuntimeRules(),
            mockingAllowed = mockingAllowed,
            mockingEnabled = mockRuleStore.loadMockingOverride() != false,
        )
    }

    /**
     * Bundled rules replace the read-only bundled rules; runtime rules are upserted. The document
     * comes back with the errors of the rules that were skipped.
     */
    fun importMockRules(
        json: String,
        source: AppInspectMockRuleSource = AppInspectMockRuleSource.RUNTIME,
    ): AppInspectMockRuleDocument {
        val document = AppInspectMockRuleJson.decode(json, source)
        when (source) {
            // A bundled import replaces the whole list, even with an empty one.
            AppInspectMockRuleSource.BUNDLED -> synchronized(lock) { bundledMockRules = document.rules }
            // Runtime rules are upserted one at a time; existing runtime rules missing from the
            // document are kept.
            AppInspectMockRuleSource.RUNTIME -> document.rules.forEach { mockRuleStore.upsertRule(it) }
        }
        // The stored switch changes only when the document sets it.
        document.mockingEnabled?.let { mockRuleStore.saveMockingOverride(it) }
        notifyMockRulesChanged()
        return document
    }

    /** Stores a runtime rule; a bundled or id-less rule is stored as a runtime copy under a new id. */
    fun upsertMockRule(rule: AppInspectMockRule): AppInspectMockRuleSet {
        // A blank id, or one starting with the bundled prefix, gets a fresh runtime id. Editing a
        // bundled rule therefore leaves it in place and adds a runtime copy.
        val ruleId = rule.ruleId.takeUnless { it.isBlank() || it.startsWith(AppInspectBundledMockRuleIdPrefix) }
            ?: newRuntimeMockRuleId()
        mockRuleStore.upsertRule(rule.copy(ruleId = ruleId, source = AppInspectMockRuleSource.RUNTIME))
        return notifyMockRulesChanged()
    }

    fun deleteMockRule(ruleId: String): AppInspectMockRuleSet {
        // Only the store is affected, so deleting a bundled rule's id leaves the bundled list
        // unchanged.
        mockRuleStore.deleteRule(ruleId)
        return notifyMockRulesChanged()
    }

    fun clearMockRules(): AppInspectMockRuleSet {
        // Clears runtime rules only; bundled rules stay.
        mockRuleStore.clearRules()
        return notifyMockRulesChanged()
    }

    /** Saves the mocking switch; null goes back to the default, on. */
    fun setMockingEnabled(enabled: Boolean?): AppInspectMockRuleSet {
        mockRuleStore.saveMockingOverride(enabled)
        return notifyMockRulesChanged()
    }

    /** The observer gets the rule set at once, and again after every change. */
    fun addMockRuleObserver(observer: AppInspectMockRuleObserver): AppInspectRegistration {
        // Added before the first delivery, matching addObserver.
        mockRuleObservers += observer
        observer.onMockRuleSetChanged(mockRuleSet())
        return AppInspectRegistration { mockRuleObservers -= observer }
    }

    /**
     * Shared by both metadata provider lists: adds under the lock, notifies, and the registration
     * removes one equal element and notifies again.
     */
    private fun <T> register(providers: MutableList<T>, provider: T): AppInspectRegistration {
        synchronized(lock) { providers += provider }
        notifyStateChanged()
        return AppInspectRegistration {
            synchronized(lock) { providers -= provider }
            notifyStateChanged()
        }
    }

    /**
     * The lists are copied so that providers are read and the state is built outside the lock,
     * unaffected by later changes.
     */
    private fun snapshotInput(): AppInspectSnapshotInput = synchronized(lock) {
        AppInspectSnapshotInput(
            configuration = configuration,
            runtimeEnabledOverride = runtimeEnabledOverride,
            isInitialized = isInitialized,
            runtimeMetadataEntries = runtimeMetadataEntries.toList(),
            metadataProviders = metadataProviders.toList(),
            metadataSectionsProviders = metadataSectionsProviders.toList(),
            runtimeRedactionRules = runtimeRedactionRules.toList(),
            lastTriggerEvent = lastTriggerEvent,
        )
    }

    private fun protectionPolicy(): AppInspectProtectionPolicy = synchronized(lock) {
        buildProtectionPolicy(configuration, runtimeRedactionRules.toList())
    }

    private fun isEnabled(): Boolean = synchronized(lock) { isEnabledLocked() }

    /**
     * Callers must already hold the lock.
     */
    private fun isEnabledLocked(): Boolean = computeIsEnabled(configuration, runtimeEnabledOverride)

    private fun notifyStateChanged() {
        val state = currentState()
        observers.forEach { it.onStateChanged(state) }
    }

    /**
     * The rule set is built once, written to the mirror first and then delivered to observers, and
     * returned to the mutating call.
     */
    private fun notifyMockRulesChanged(): AppInspectMockRuleSet {
        val ruleSet = mockRuleSet()
        AppInspectMockRuleMirror.write(synchronized(lock) { applicationContext }, ruleSet)
        mockRuleObservers.forEach { it.onMockRuleSetChanged(ruleSet) }
        return ruleSet
    }
}

internal fun defaultConfigurationFor(application: Application): AppInspectConfiguration {
    val applicationInfo = application.applicationInfo
    // Tests the debuggable bit in the manifest flags.
    val isDebuggableBuild = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    val inferredBuildTier = resolveDefaultBuildTier(
        isDebuggableBuild = isDebuggableBuild,
        isNonDebuggableOptIn = readNonDebuggableOptIn(application)
    )
    val applicationLabel = application.packageManager.getApplicationLabel(applicationInfo)?.toString().orEmpty()
    // A blank label falls back to the package name, so a label "Demo" gives the title "Demo
    // Inspect".
    val appLabel = applicationLabel.ifBlank { application.packageName }

    return AppInspectConfiguration(
        enablement = defaultEnablementFor(inferredBuildTier),
        branding = AppInspectBranding(
            title = "$appLabel Inspect",
            subtitle = "Runtime developer toolkit",
            iconResId = applicationInfo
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
    // The debuggable flag wins over the opt-in; debuggable false with opt-in true gives STAGING,
    // and both false give PRODUCTION.
    isDebuggableBuild -> AppInspectBuildTier.DEBUG
    isNonDebuggableOptIn -> AppInspectBuildTier.STAGING
    else -> AppInspectBuildTier.PRODUCTION
}

fun defaultEnablementFor(buildTier: AppInspectBuildTier): AppInspectEnablement = when (buildTier) {
    AppInspectBuildTier.DEBUG -> AppInspectEnablement()
    // Only STAGING differs from the defaults, adding STAGING to the allowed tiers and allowing
    // non-debug builds.
    AppInspectBuildTier.STAGING -> AppInspectEnablement(
        allowedBuildTiers = linkedSetOf(
            AppInspectBuildTier.DEBUG,
            AppInspectBuildTier.STAGING
        ),
        allowInNonDebugBuilds = true
    )

    AppInspectBuildTier.PRODUCTION -> AppInspectEnablement()
    AppInspectBuildTier.CUSTOM -> AppInspectEnablement()
}

/**
 * A missing resource or any failure reading it counts as no opt-in.
 */
private fun readNonDebuggableOptIn(application: Application): Boolean = runCatching {
    application.resources.getBoolean(R.bool.appinspect_enabled_in_non_debuggable_build)
}.getOrDefault(false)

/**
 * A failure gives null; the value is trimmed, and an empty result also gives null.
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
    // Built again from the same input as in currentState; only its resolved rules are used here.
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
        resolvedMetadata = inspectorSnapshot.metadata.entries,
        inspectorSnapshot = inspectorSnapshot,
        resolvedRedactionRules = protectionPolicy.resolvedRedactionRules,
        metadataProviderCount = input.metadataProviders.size + input.metadataSectionsProviders.size,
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
        providerCount = input.metadataProviders.size + input.metadataSectionsProviders.size,
        runtimeEntryCount = input.runtimeMetadataEntries.size
    )
}

/**
 * Sources are merged in a fixed order: initial configuration, runtime entries, flat providers,
 * then section providers. A later write to the same section and key overwrites an earlier one; for
 * example, initial "env"="a" followed by a provider's "env"="b" shows "b". Sections keep the order
 * in which they first appear.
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
        provider.metadataSections.forEach { section ->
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
    // A whitespace-only id also counts as blank and becomes the custom id.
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

private fun defaultMetadataSectionTitle(sectionId: String): String =
    AppInspectMetadataSectionType.entries.firstOrNull { it.id == sectionId }?.title
        ?: AppInspectMetadataSectionType.CUSTOM.title

private fun flattenMetadataSections(
    sections: List<AppInspectMetadataSection>
): Map<String, String> = buildMap {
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
    // The override replaces only the default; the tier check still applies, so an override of true
    // on an unsupported tier gives false.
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
    val normalizedSectionId = sectionId.ifBlank { AppInspectMetadataSectionType.CUSTOM.id }
    // The title is fixed by whichever source creates the section first; later titles for the same
    // id are ignored.
    val section = sections.getOrPut(normalizedSectionId) {
        MutableMetadataSectionAccumulator(
            id = normalizedSectionId,
            title = sectionTitle.ifBlank { defaultMetadataSectionTitle(normalizedSectionId) }
        )
    }
    // A repeated key overwrites the value and keeps the section where it is.
    section.entries[key] = value
}
