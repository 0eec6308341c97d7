/*
 * Five permission flags, all true by default, so the no-argument instance grants every tool.
 */
package com.data.appinspect.api

data class AppInspectPowerTools(
    val showRawSensitiveValues: Boolean = true,
    val allowSharedPreferencesEditing: Boolean = true,
    val allowDatabaseEditing: Boolean = true,
    val allowSqlConsole: Boolean = true,
    val allowResponseMocking: Boolean = true
)
