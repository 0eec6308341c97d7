/*
 * Payload snapshot whose defaults describe CAPTURED plain text that is not truncated.
 */
package com.data.appinspect.api

data class AppInspectPayloadPreview(
    val textPreview: String? = null,
    val sizeBytes: Long? = null,
    val contentType: String? = null,
    val isTruncated: Boolean = false,
    val isPlainText: Boolean = true,
    val captureState: AppInspectPayloadCaptureState = AppInspectPayloadCaptureState.CAPTURED
)
