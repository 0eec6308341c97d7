/*
 * Installs a long-press listener on the view that requests an inspector launch, opens the
 * inspector when the request is accepted and auto-open on long press is configured, and restores
 * the view's earlier long-click state on unregister.
 */
package com.data.appinspect.api

import android.view.View

/** Trigger handle that requests the inspector on a view long press. */
internal class AppInspectViewLongPressTriggerHandle(
    private val view: View,
    private val configuration: AppInspectTriggerConfiguration,
) : AppInspectTriggerHandle {
    /**
     * Read before init forces long-clicking on, so unregister can put the original value back.
     */
    private val previousLongClickable = view.isLongClickable
    private var attached = true

    override var isEnabled: Boolean = configuration.isEnabled
    override val sourceName: String = configuration.sourceName
    override val triggerType: AppInspectTriggerType = AppInspectTriggerType.VIEW_LONG_PRESS

    init {
        view.isLongClickable = true
        view.setOnLongClickListener {
            // Returning false leaves the long press unconsumed for the view's other handling.
            if (!attached || !isEnabled) {
                false
            } else {
                val event = fire()
                shouldConsumeTriggerGesture(event, configuration)
            }
        }
    }

    override fun fire(): AppInspectTriggerEvent {
        val event = AppInspect.requestInspectorLaunch(
            sourceName,
            triggerType,
            attached && isEnabled,
        )
        if (event.wasAccepted && AppInspect.currentConfiguration().entryPoints.autoOpenOnLongPressTrigger) {
            AppInspect.open(view.context)
        }
        return event
    }

    override fun unregister() {
        // Repeated calls return early, so the saved state is restored only once.
        if (!attached) return
        attached = false
        view.setOnLongClickListener(null)
        view.isLongClickable = previousLongClickable
    }
}
