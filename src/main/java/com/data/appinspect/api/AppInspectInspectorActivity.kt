/*
 * Builds a plain-text inspector screen from AppInspect's current configuration and state. onCreate
 * reads the branding once to style the action bar and wraps a single TextView in a ScrollView.
 * onResume rebuilds the whole text from AppInspect.currentState() each time the activity returns
 * to the foreground, so events recorded while another screen was shown appear on return. The
 * environment line is always written, while each other section is written only when its switch in
 * configuration.panels is on. The mock rule list comes from AppInspect.mockRuleSet() rather than
 * from the state.
 */
package com.data.appinspect.api

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView

/**
 * The inspector screen that AppInspect.open starts: the branding in the action bar, and below it
 * the environment, metadata, network events, crash events and mock rules of the current state.
 */
class AppInspectInspectorActivity : Activity() {
    /**
     * Created in onCreate and filled in onResume; lateinit holds because onCreate runs before
     * onResume.
     */
    private lateinit var contentView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Branding is read only here, so a later branding change shows only when the activity is
        // created again.
        val branding = AppInspect.currentConfiguration().branding
        actionBar?.apply {
            title = branding.title
            subtitle = branding.subtitle
            // Icon and home display are set only when an icon resource is given; otherwise the
            // action bar keeps its default.
            branding.iconResId?.let { iconResId ->
                setIcon(iconResId)
                setDisplayShowHomeEnabled(true)
            }
            // The stored ARGB accent is converted with toInt for ColorDrawable; a null accent
            // leaves the action bar background untouched.
            branding.accentColorArgb?.let { setBackgroundDrawable(ColorDrawable(it.toInt())) }
        }
        contentView = TextView(this).apply { setPadding(32, 32, 32, 32) }
        setContentView(ScrollView(this).apply { addView(contentView) })
    }

    override fun onResume() {
        super.onResume()
        val state = AppInspect.currentState()
        val panels = state.configuration.panels
        val environment = state.configuration.environment
        val snapshot = state.inspectorSnapshot
        contentView.text = buildString {
            appendLine("Environment: ${environment.name} (${environment.buildTier})")
            if (panels.runtimeEnabled) {
                snapshot.metadata.sections.forEach { section ->
                    appendLine().appendLine(section.title)
                    section.entries.forEach { (key, value) -> appendLine("$key = $value") }
                }
            }
            if (panels.networkEnabled) {
                appendLine().appendLine("Network")
                snapshot.networkEvents.forEach { event ->
                    val result = event.responseCode?.toString() ?: event.failure?.type ?: event.outcome.name
                    // A missing duration prints as a dash, giving a line such as "GET url 200 -
                    // ms".
                    appendLine("${event.method} ${event.url} $result ${event.durationMillis ?: "-"} ms")
                }
            }
            if (panels.crashesEnabled) {
                appendLine().appendLine("Crashes")
                snapshot.crashEvents.forEach { event ->
                    appendLine("${event.kind} ${event.exceptionType}: ${event.message.orEmpty()}")
                }
            }
            if (panels.mocksEnabled) {
                appendLine().appendLine("Mock rules")
                // Bundled rules are listed before runtime rules, each in stored order.
                AppInspect.mockRuleSet().exportOrder.forEach { rule ->
                    val ruleState = if (rule.isEnabled) "enabled" else "disabled"
                    // A blank rule name falls back to the ruleId.
                    appendLine(
                        "${rule.name.ifBlank { rule.ruleId }} ($ruleState) ${rule.matcher.method} " +
                            "${rule.matcher.urlPattern} ${rule.response.statusCode}",
                    )
                }
            }
        }
    }
}
