package com.data.appinspect.api

/** Distinguishes the kind of a captured crash. */
enum class AppInspectCrashKind {
    /**
     * Default kind of an AppInspectCrashEvent when none is given.
     */
    JVM_CRASH,

    /** Application Not Responding. */
    ANR,

    NATIVE_CRASH,
}
