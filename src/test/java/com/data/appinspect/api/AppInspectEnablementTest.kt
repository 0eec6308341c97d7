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
        application.applicationInfo.flags = application.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        AppInspect.initialize(application)
        val debug = AppInspect.currentState()
        assertTrue(debug.isInitialized)
        assertTrue(debug.isEnabled)
        assertEquals(AppInspectEnvironment("debug", AppInspectBuildTier.DEBUG), debug.configuration.environment)
        assertEquals("${application.packageName} Inspect", debug.configuration.branding.title)

        application.applicationInfo.flags = application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        AppInspect.initialize(application)
        val production = AppInspect.currentState()
        assertEquals(AppInspectEnvironment("production", AppInspectBuildTier.PRODUCTION), production.configuration.environment)
        assertFalse(production.isEnabled)
    }
}
