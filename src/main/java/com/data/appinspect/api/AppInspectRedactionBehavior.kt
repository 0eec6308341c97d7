/*
 * The two redaction choices, MASK and REMOVE, with no other values.
 */
package com.data.appinspect.api

enum class AppInspectRedactionBehavior {
    MASK,
    REMOVE
}
