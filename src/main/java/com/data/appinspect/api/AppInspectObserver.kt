/*
 * Single-method callback that receives an AppInspectState; being a fun interface, a lambda can
 * implement it.
 */
package com.data.appinspect.api

fun interface AppInspectObserver {
    fun onStateChanged(state: AppInspectState)
}
