/*
 * Lists four build tiers as a closed set of enum constants.
 */
package com.data.appinspect.api

enum class AppInspectBuildTier {
    DEBUG,
    STAGING,
    PRODUCTION,
    CUSTOM,
}
