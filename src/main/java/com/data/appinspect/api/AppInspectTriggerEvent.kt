package com.data.appinspect.api

/** Describes the outcome of an inspector trigger request. */
data class AppInspectTriggerEvent(
    val triggerType: AppInspectTriggerType,
    val sourceName: String,
    val timestampEpochMillis: Long,
    val wasAccepted: Boolean,
)
