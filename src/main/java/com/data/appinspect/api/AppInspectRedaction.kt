/*
 * Default sets of header names and data keys treated as sensitive; both are linked sets, so
 * iteration follows the listed order.
 */
package com.data.appinspect.api

/**
 * Every entry is written in lowercase.
 */
public val DefaultAppInspectSensitiveHeaderNames: Set<String> = linkedSetOf(
    "authorization",
    "proxy-authorization",
    "cookie",
    "set-cookie",
    "x-api-key",
    "api-key",
    "x-auth-token",
)

public val DefaultAppInspectSensitiveKeys: Set<String> = linkedSetOf(
    "token",
    "access_token",
    "refresh_token",
    "session_token",
    "session-token",
    "password",
    "passcode",
    "pin",
    "otp",
    "secret",
    "client_secret",
    "api_key",
    "x-api-key",
    "customer_email",
    "email",
)
