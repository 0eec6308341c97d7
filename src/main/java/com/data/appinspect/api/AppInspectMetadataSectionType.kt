/*
 * Fixed set of metadata sections, each pairing a lowercase id with a display title.
 */
package com.data.appinspect.api

public enum class AppInspectMetadataSectionType(
    public val id: String,
    public val title: String,
) {
    APP(id = "app", title = "App"),
    DEVICE(id = "device", title = "Device"),
    ENVIRONMENT(id = "environment", title = "Environment"),
    SESSION(id = "session", title = "Session"),
    /**
     * Section that AppInspectMetadataEntry uses when no section is given.
     */
    CUSTOM(id = "custom", title = "Custom"),
}
