package com.data.appinspect.api

/** Represents one registered inspector trigger installation. */
interface AppInspectTriggerHandle : AppInspectRegistration {
    /**
     * Fixed for the handle's lifetime and carried into every event it fires.
     */
    val triggerType: AppInspectTriggerType
    val sourceName: String
    /**
     * Can be toggled after registration without unregistering the handle.
     */
    var isEnabled: Boolean

    /** Fires the launch request immediately through the configured trigger path. */
    fun fire(): AppInspectTriggerEvent
}
