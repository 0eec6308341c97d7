package com.data.appinspect.api

/**
 * Configuration for captured log lines.
 *
 * @property bufferSize Maximum number of log entries kept (default: 2000).
 * @property initialBacklogLines Number of historical lines to import at startup (default: 1000).
 * @property maxMessageLength Maximum message length kept per line (default: 8000).
 * @property redactSensitiveValues Force redaction on/off for log output; `null` leaves it unset.
 */
data class AppInspectLogsConfig(
    val bufferSize: Int = 2000,
    val initialBacklogLines: Int = 1000,
    val maxMessageLength: Int = 8000,
    val redactSensitiveValues: Boolean? = null
)
