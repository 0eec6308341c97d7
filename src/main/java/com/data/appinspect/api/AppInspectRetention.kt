/*
 * Holds capture limits and whether captured data is cleared when disabled.
 */
package com.data.appinspect.api

public data class AppInspectRetention(
    public val maxCapturedEvents: Int = 300,
    public val maxPayloadBytes: Int = 64_000,
    public val clearCapturedDataWhenDisabled: Boolean = false,
)
