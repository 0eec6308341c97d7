package com.data.appinspect.api

/**
 * Crash and ANR collection tuning.
 */
data class AppInspectCrashesConfig(
    val anrWatchdogEnabled: Boolean = true,
    val anrThresholdMillis: Long = 5_000L,
    val anrSampleIntervalMillis: Long = 500L,
    val anrMinReportIntervalMillis: Long = 60_000L,
    val exitInfoCollectionEnabled: Boolean = true
)
