package com.data.appinspect.api

/**
 * Infers the crash kind from the exception type text: an "ANR" prefix or a
 * "Native crash" mention, otherwise a JVM crash.
 */
fun inferCrashKind(exceptionType: String): AppInspectCrashKind = when {
    // This is checked before the native test, so "ANR Native crash" still counts as ANR.
    exceptionType.startsWith("ANR", ignoreCase = true) -> AppInspectCrashKind.ANR
    exceptionType.contains("Native crash", ignoreCase = true) -> AppInspectCrashKind.NATIVE_CRASH
    else -> AppInspectCrashKind.JVM_CRASH
}
