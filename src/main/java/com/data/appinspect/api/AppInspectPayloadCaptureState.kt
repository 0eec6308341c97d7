/*
 * Holds one CAPTURED value and seven OMITTED_ values, each naming a distinct reason.
 */
package com.data.appinspect.api

enum class AppInspectPayloadCaptureState {
    CAPTURED,
    OMITTED_BY_POLICY,
    OMITTED_TOO_LARGE,
    OMITTED_MULTIPART,
    OMITTED_BINARY,
    OMITTED_ONE_SHOT,
    OMITTED_DUPLEX,
    OMITTED_UNAVAILABLE
}
