package com.data.appinspect.api

/** A handle that can undo a registration. */
public fun interface AppInspectRegistration {
    /**
     * Because this is a fun interface, a lambda can serve as the handle.
     */
    public fun unregister()
}
