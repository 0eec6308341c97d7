package com.data.appinspect.api

/** Captured crash payload. */
data class AppInspectCrashEvent(
    val crashId: Long = 0,
    val capturedAtEpochMillis: Long = System.currentTimeMillis(),
    val exceptionType: String,
    val message: String? = null,
    val stackTrace: String,
    val threadName: String,
    val isFatal: Boolean = true,
    val kind: AppInspectCrashKind = AppInspectCrashKind.JVM_CRASH,
)
