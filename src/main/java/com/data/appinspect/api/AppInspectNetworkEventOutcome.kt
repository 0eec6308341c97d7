package com.data.appinspect.api

/** Whether a captured request completed or failed. */
enum class AppInspectNetworkEventOutcome {
    SUCCESS,
    FAILURE,
}
