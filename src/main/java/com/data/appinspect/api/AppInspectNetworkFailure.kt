package com.data.appinspect.api

/** Error details for a failed request. */
data class AppInspectNetworkFailure(
    val type: String,
    val message: String? = null
)
