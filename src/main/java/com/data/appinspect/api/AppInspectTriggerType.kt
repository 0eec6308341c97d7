package com.data.appinspect.api

/** The public trigger mechanisms supported by the inspector. */
enum class AppInspectTriggerType {
    /**
     * Carried in AppInspectTriggerEvent.triggerType to identify which mechanism fired.
     */
    VIEW_LONG_PRESS,
    COMPOSE_LONG_PRESS,
    SHAKE,
    LAUNCHER_SHORTCUT,
    MANUAL,
}
