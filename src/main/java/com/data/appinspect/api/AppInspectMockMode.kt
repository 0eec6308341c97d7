/*
 * Lists the two modes a mock rule can carry: SHORT_CIRCUIT and OVERRIDE.
 */
package com.data.appinspect.api

enum class AppInspectMockMode {
    SHORT_CIRCUIT,
    OVERRIDE
}
