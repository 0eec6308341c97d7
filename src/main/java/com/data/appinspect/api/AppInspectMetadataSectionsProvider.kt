/*
 * Contract for supplying metadata already grouped into titled sections.
 */
package com.data.appinspect.api

public interface AppInspectMetadataSectionsProvider {
    public val metadataSections: List<AppInspectMetadataSection>
}
