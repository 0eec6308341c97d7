/*
 * A single-method callback, writable as a lambda, that receives a whole snapshot.
 */
package com.data.appinspect.api

fun interface AppInspectInspectorSnapshotObserver {
    fun onSnapshotChanged(snapshot: AppInspectInspectorSnapshot)
}
