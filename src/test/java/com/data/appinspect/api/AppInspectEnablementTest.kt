/*
 * Tests of how AppInspect picks its build tier and decides whether it is enabled. initialize reads
 * the application's debuggable flag to choose the debug or production environment and default
 * branding. setEnabled honours whether the switch may change at runtime and may clear captured
 * data. The pure helpers resolveDefaultBuildTier, defaultEnablementFor,
 * AppInspectEnablement.supports and computeIsEnabled are checked case by case.
 */
package com.data.appinspect.api

import android.content.pm.ApplicationInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppInspectEnablementTest {
    @Test
    fun initializeInfersDefaultsFromTheApplication() {
        val application = startAppInspect()
        // With FLAG_DEBUGGABLE set before initialize, the debug environment and an enabled state
        // are expected, and the title is the package name followed by " Inspect".
        application.applicationInfo.flags = application.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        AppInspect.initialize(application)
        val debug = AppInspect.currentState()
        assertTrue(debug.isInitialized)
        assertTrue(debug.isEnabled)
        assertEquals(AppInspectEnvironment("debug", AppInspectBuildTier.DEBUG), debug.configuration.environment)
        assertEquals("${application.packageName} Inspect", debug.configuration.branding.title)

        // Clearing the flag and calling initialize again switches to the production environment,
        // which is disabled by default.
        application.applicationInfo.flags = application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        AppInspect.initialize(application)
        val production = AppInspect.currentState()
        assertEquals(
            AppInspectEnvironment("production", AppInspectBuildTier.PRODUCTION),
            production.configuration.environment,
        )
        assertFalse(production.isEnabled)
    }

    @Test
    fun setEnabledHonoursTheRuntimeSwitchAndClearsCapturedData() {
        // With canChangeAtRuntime false, setEnabled(false) is ignored and the state stays enabled.
        startAppInspect(AppInspectConfiguration(enablement = AppInspectEnablement(canChangeAtRuntime = false)))
        AppInspect.setEnabled(false)
        assertTrue(AppInspect.currentState().isEnabled)

        // With clearCapturedDataWhenDisabled, switching off also empties both event lists.
        startAppInspect(AppInspectConfiguration(retention = AppInspectRetention(clearCapturedDataWhenDisabled = true)))
        AppInspect.recordNetworkEvent(AppInspectNetworkEvent(method = "GET", url = "https://example.com"))
        AppInspect.recordCrashEvent(AppInspectCrashEvent(exceptionType = "E", stackTrace = "", threadName = "main"))
        AppInspect.setEnabled(false)
        val state = AppInspect.currentState()
        assertFalse(state.isEnabled)
        assertTrue(state.inspectorSnapshot.networkEvents.isEmpty())
        assertTrue(state.inspectorSnapshot.crashEvents.isEmpty())
    }

    @Test
    fun buildTierAndEnablementRules() {
        // A debuggable build is DEBUG even with the opt-in; the opt-in only turns a non-debuggable
        // build into STAGING instead of PRODUCTION.
        assertEquals(AppInspectBuildTier.DEBUG, resolveDefaultBuildTier(isDebuggableBuild = true, isNonDebuggableOptIn = true))
        assertEquals(AppInspectBuildTier.STAGING, resolveDefaultBuildTier(isDebuggableBuild = false, isNonDebuggableOptIn = true))
        assertEquals(AppInspectBuildTier.PRODUCTION, resolveDefaultBuildTier(isDebuggableBuild = false, isNonDebuggableOptIn = false))

        // Only the staging default differs, supporting staging and debug but not production; every
        // other tier gets plain AppInspectEnablement().
        val staging = defaultEnablementFor(AppInspectBuildTier.STAGING)
        assertTrue(staging.supports(AppInspectBuildTier.STAGING))
        assertTrue(staging.supports(AppInspectBuildTier.DEBUG))
        assertFalse(staging.supports(AppInspectBuildTier.PRODUCTION))
        listOf(AppInspectBuildTier.DEBUG, AppInspectBuildTier.PRODUCTION, AppInspectBuildTier.CUSTOM).forEach { tier ->
            assertEquals(AppInspectEnablement(), defaultEnablementFor(tier))
        }

        val everyTier = AppInspectBuildTier.entries.toSet()
        // The allow flags alone do not add STAGING to the default allowedBuildTiers.
        assertFalse(AppInspectEnablement(allowInNonDebugBuilds = true, allowInProductionBuilds = true).supports(AppInspectBuildTier.STAGING))
        // PRODUCTION needs the tier listed together with both allowInNonDebugBuilds and
        // allowInProductionBuilds; either flag alone is not enough.
        assertFalse(AppInspectEnablement(allowedBuildTiers = everyTier, allowInNonDebugBuilds = true).supports(AppInspectBuildTier.PRODUCTION))
        assertFalse(AppInspectEnablement(allowedBuildTiers = everyTier, allowInProductionBuilds = true).supports(AppInspectBuildTier.PRODUCTION))
        assertTrue(
            AppInspectEnablement(allowedBuildTiers = everyTier, allowInNonDebugBuilds = true, allowInProductionBuilds = true)
                .supports(AppInspectBuildTier.PRODUCTION),
        )
        // CUSTOM is treated as a non-debug tier, supported only when allowInNonDebugBuilds is set.
        assertFalse(AppInspectEnablement(allowedBuildTiers = everyTier).supports(AppInspectBuildTier.CUSTOM))
        assertTrue(AppInspectEnablement(allowedBuildTiers = everyTier, allowInNonDebugBuilds = true).supports(AppInspectBuildTier.CUSTOM))
    }

    @Test
    fun runtimeOverrideNeverEnablesAnUnsupportedTier() {
        val debug = AppInspectConfiguration()
        val production = AppInspectConfiguration(environment = AppInspectEnvironment("prod", AppInspectBuildTier.PRODUCTION))
        val offByDefault = AppInspectConfiguration(enablement = AppInspectEnablement(isEnabledByDefault = false))
        // A null override keeps isEnabledByDefault and a non-null one replaces it, but an override
        // never enables a tier the enablement does not support, as the production case shows.
        assertTrue(computeIsEnabled(debug, runtimeEnabledOverride = null))
        assertFalse(computeIsEnabled(debug, runtimeEnabledOverride = false))
        assertFalse(computeIsEnabled(offByDefault, runtimeEnabledOverride = null))
        assertTrue(computeIsEnabled(offByDefault, runtimeEnabledOverride = true))
        assertFalse(computeIsEnabled(production, runtimeEnabledOverride = true))
    }
}
