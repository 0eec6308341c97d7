/*
 * Enumerates mock failure kinds: none, an I/O exception, or a socket timeout.
 */
package com.data.appinspect.api

public enum class AppInspectMockFailureType {
    NONE,
    IO_EXCEPTION,
    SOCKET_TIMEOUT,
}
