package com.data.appinspect.api

/** Returns whether the original gesture should be consumed. */
fun shouldConsumeTriggerGesture(
    event: AppInspectTriggerEvent,
    configuration: AppInspectTriggerConfiguration,
): Boolean = configuration.consumeLongPress && event.wasAccepted
