package com.data.appinspect.api

import android.app.Application
import org.robolectric.RuntimeEnvironment

/**
 * AppInspect is one object for the whole test run, so each test starts it anew: enabled, with the
 * given configuration, and with no captured events or mock rules left by an earlier test.
 */
internal fun startAppInspect(configuration: AppInspectConfiguration = AppInspectConfiguration()): Application {
    val application = RuntimeEnvironment.getApplication()
    AppInspect.initialize(application, AppInspectConfiguration())
    AppInspect.setEnabled(true)
    AppInspect.initialize(application, configuration)
    AppInspect.clearNetworkEvents()
    AppInspect.clearCrashEvents()
    AppInspect.importMockRules("{}", AppInspectMockRuleSource.BUNDLED)
    AppInspect.clearMockRules()
    AppInspect.setMockingEnabled(null)
    return application
}

internal val maskedConfiguration = AppInspectConfiguration(
    powerTools = AppInspectPowerTools(showRawSensitiveValues = false),
)
