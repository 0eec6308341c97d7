/*
 * Contract for supplying flat key-value metadata with no section grouping.
 */
package com.data.appinspect.api

public interface AppInspectMetadataProvider {
    public val metadata: Map<String, String>
}
