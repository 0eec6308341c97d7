/*
 * Drives the AppInspect entry points through Robolectric: a view long-press trigger that opens the
 * inspector activity, the ways that trigger is refused, and the inspector screen showing branding
 * and captured data. Each test begins with startAppInspect so that state from an earlier test
 * cannot leak in. Launches are checked through the shadow application's queue of started
 * activities. Refusals are checked through the last trigger event kept in AppInspect's state.
 */
package com.data.appinspect.api

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppInspectTriggerTest {
    @Test
    fun longPressOpensTheInspector() {
        val application = startAppInspect()
        val view = View(application)
        AppInspect.registerViewLongPressTrigger(view)

        assertTrue(view.performLongClick())
        // nextStartedActivity takes the first intent the application started. Its flags must equal
        // exactly NEW_TASK together with NEW_DOCUMENT, with no other flag set.
        val intent = shadowOf(application).nextStartedActivity
        assertEquals(AppInspectInspectorActivity::class.java.name, intent.component?.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT, intent.flags)
        // With no sourceName in the configuration, the trigger reports long-press-trigger as its
        // source.
        val trigger = AppInspect.currentState().lastTriggerEvent!!
        assertEquals(AppInspectTriggerType.VIEW_LONG_PRESS, trigger.triggerType)
        assertEquals("long-press-trigger", trigger.sourceName)
        assertTrue(trigger.wasAccepted)
    }

    @Test
    fun longPressIsRefusedWhenDisabledOrUnregistered() {
        val application = startAppInspect()
        val view = View(application).also { FrameLayout(application).addView(it) }
        val handle = AppInspect.registerViewLongPressTrigger(view, AppInspectTriggerConfiguration(sourceName = "toolbar"))

        // A disabled handle refuses both the long press and a direct fire() but stays registered,
        // which is why enabling it again below works.
        handle.isEnabled = false
        assertFalse(view.performLongClick())
        assertFalse(handle.fire().wasAccepted)
        handle.isEnabled = true
        // The handle is enabled again but AppInspect itself is off, so the press is still refused.
        // The refusal is still recorded as the last trigger event, with wasAccepted false.
        AppInspect.setEnabled(false)
        assertFalse(view.performLongClick())
        assertFalse(AppInspect.currentState().lastTriggerEvent!!.wasAccepted)
        AppInspect.setEnabled(true)
        // After unregister the view is no longer long-clickable, so performLongClick returns
        // false. Calling fire() on the old handle is refused too.
        handle.unregister()
        assertFalse(view.isLongClickable)
        assertFalse(view.performLongClick())
        assertFalse(handle.fire().wasAccepted)
        // None of the refused attempts above may have started an activity.
        assertNull(shadowOf(application).nextStartedActivity)
    }

    @Test
    fun inspectorScreenShowsBrandingAndTheSnapshot() {
        // The configuration supplies what the screen must show: the action bar title and subtitle,
        // the environment line and the initial metadata.
        startAppInspect(
            AppInspectConfiguration(
                branding = AppInspectBranding(
                    title = "Shop Inspect",
                    subtitle = "QA",
                    iconResId = android.R.drawable.sym_def_app_icon,
                    accentColorArgb = 0xFF336699,
                ),
                environment = AppInspectEnvironment("qa", AppInspectBuildTier.DEBUG),
                initialMetadata = mapOf("build" to "42"),
            ),
        )
        AppInspect.recordNetworkEvent(
            AppInspectNetworkEvent(method = "GET", url = "https://api.example.com/items", responseCode = 200, durationMillis = 84),
        )
        AppInspect.recordCrashEvent(
            AppInspectCrashEvent(exceptionType = "java.lang.IllegalStateException", message = "boom", stackTrace = "", threadName = "main"),
        )
        // The imported rule must appear on screen as items (enabled) GET /items 503.
        AppInspect.importMockRules("""{"rules": [{"id": "items", "match": {"method": "GET", "url": "/items"}, "response": {"status": 503}}]}""")

        val activity = Robolectric.buildActivity(AppInspectInspectorActivity::class.java).setup().get()
        assertEquals("Shop Inspect", activity.actionBar?.title)
        assertEquals("QA", activity.actionBar?.subtitle)
        // The snapshot is expected as a single TextView inside a ScrollView, which is the first
        // child of the content frame. Any other layout makes these casts fail.
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ScrollView
        val text = (content.getChildAt(0) as TextView).text.toString()
        assertTrue(text, text.contains("Environment: qa (DEBUG)"))
        assertTrue(text, text.contains("build = 42"))
        // A network line is the method, url, response code and then the duration in ms. A crash
        // line is JVM_CRASH, then the exception type and its message.
        assertTrue(text, text.contains("GET https://api.example.com/items 200 84 ms"))
        assertTrue(text, text.contains("JVM_CRASH java.lang.IllegalStateException: boom"))
        assertTrue(text, text.contains("items (enabled) GET /items 503"))
    }
}
