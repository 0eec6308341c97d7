/*
 * Builds a protection policy from configuration and runtime rules, then uses it to redact and
 * truncate captured metadata, network events and free text. Rules are resolved into one ordered
 * list, and every lookup takes the last rule whose scope and wildcard key pattern match, so later
 * rules override earlier ones. Network events have their headers, query parameters, URL query and
 * bodies sanitized first, and their curl command is rebuilt from the sanitized copy. When
 * showRawSensitiveValues is set, key redaction is skipped, but payload bodies are still truncated
 * to maxPayloadBytes.
 */
package com.data.appinspect.api

internal fun buildProtectionPolicy(
    configuration: AppInspectConfiguration,
    runtimeRedactionRules: List<AppInspectRedactionRule>,
): AppInspectProtectionPolicy {
    // A negative configured limit becomes 0, and truncateUtf8 then turns every text preview into
    // null.
    return AppInspectProtectionPolicy(
        maxPayloadBytes = configuration.retention.maxPayloadBytes.coerceAtLeast(0),
        resolvedRedactionRules = resolveRedactionRules(configuration, runtimeRedactionRules),
        showRawSensitiveValues = configuration.powerTools.showRawSensitiveValues,
    )
}

internal fun resolveRedactionRules(
    configuration: AppInspectConfiguration,
    runtimeRedactionRules: List<AppInspectRedactionRule>,
): List<AppInspectRedactionRule> {
    // The order here is the precedence order, because matching uses lastOrNull. Runtime rules beat
    // custom rules, which beat the defaults. For example, a default MASK rule for "token" and a
    // runtime REMOVE rule for "token" together drop the entry.
    return buildList {
        // Default header rules cover only the HEADER and COOKIE scopes and share the configured
        // default replacement.
        addAll(
            configuration.redaction.sensitiveHeaders.map { headerName ->
                AppInspectRedactionRule(
                    name = "default-header:$headerName",
                    keyPattern = headerName,
                    scopes = linkedSetOf(
                        AppInspectRedactionScope.HEADER,
                        AppInspectRedactionScope.COOKIE,
                    ),
                    replacement = configuration.redaction.defaultReplacement,
                )
            },
        )
        // Default key rules keep the rule type's own default scopes and behavior, so only the
        // name, pattern and replacement are set here.
        addAll(
            configuration.redaction.sensitiveKeys.map { keyPattern ->
                AppInspectRedactionRule(
                    name = "default:$keyPattern",
                    keyPattern = keyPattern,
                    replacement = configuration.redaction.defaultReplacement,
                )
            },
        )
        addAll(configuration.redaction.customRules)
        addAll(runtimeRedactionRules)
    }
}

internal fun sanitizeMetadataSnapshot(
    metadataSnapshot: AppInspectMetadataSnapshot,
    policy: AppInspectProtectionPolicy,
): AppInspectMetadataSnapshot {
    // Raw mode returns the snapshot as is, with neither redaction nor truncation.
    if (policy.showRawSensitiveValues) {
        return metadataSnapshot
    }
    // A section disappears when REMOVE rules strip all of its entries or when it had none to begin
    // with.
    val sanitizedSections = metadataSnapshot.sections
        .mapNotNull { section ->
            val sanitizedEntries = sanitizeMetadata(section.entries, policy.resolvedRedactionRules)
            if (sanitizedEntries.isEmpty()) {
                null
            } else {
                section.copy(entries = sanitizedEntries)
            }
        }
    // If any section survives, the flat entries are rebuilt from the sections, with keys prefixed
    // by section id. If none survive, the top-level entries are sanitized directly instead.
    val sanitizedEntries = if (sanitizedSections.isNotEmpty()) {
        sanitizedSections.flattenSanitizedMetadataSections()
    } else {
        sanitizeMetadata(metadataSnapshot.entries, policy.resolvedRedactionRules)
    }
    return metadataSnapshot.copy(
        entries = sanitizedEntries,
        sections = sanitizedSections,
    )
}

internal fun sanitizeMetadata(
    entries: Map<String, String>,
    resolvedRedactionRules: List<AppInspectRedactionRule>,
): Map<String, String> {
    val sanitizedEntries = linkedMapOf<String, String>()
    // A linked map keeps the input order of the entries that survive.
    entries.forEach { (key, value) ->
        // Later rules take precedence over earlier ones.
        val rule = resolvedRedactionRules.lastOrNull { candidate ->
            AppInspectRedactionScope.METADATA in candidate.scopes && candidate.matches(key)
        }
        if (rule == null) {
            sanitizedEntries[key] = value
        } else {
            // MASK keeps the key but replaces its value. REMOVE leaves the key out of the result.
            when (rule.behavior) {
                AppInspectRedactionBehavior.MASK -> sanitizedEntries[key] = rule.replacement
                AppInspectRedactionBehavior.REMOVE -> Unit
            }
        }
    }
    return sanitizedEntries
}

internal fun sanitizeNetworkEvent(
    event: AppInspectNetworkEvent,
    policy: AppInspectProtectionPolicy,
): AppInspectNetworkEvent {
    // Raw mode still passes the bodies through sanitizePayloadPreview so they are truncated, and
    // it rebuilds curl from the truncated bodies.
    if (policy.showRawSensitiveValues) {
        val rawEvent = event.copy(
            requestBody = sanitizePayloadPreview(event.requestBody, policy),
            responseBody = sanitizePayloadPreview(event.responseBody, policy),
        )
        return rawEvent.copy(
            curlCommand = rawEvent.buildCurlCommand(),
        )
    }
    val sanitizedRequestHeaders = sanitizeNameValueEntries(
        entries = event.requestHeaders,
        scope = AppInspectRedactionScope.HEADER,
        resolvedRedactionRules = policy.resolvedRedactionRules,
    )
    val sanitizedQueryParameters = sanitizeNameValueEntries(
        entries = event.queryParameters,
        scope = AppInspectRedactionScope.QUERY_PARAMETER,
        resolvedRedactionRules = policy.resolvedRedactionRules,
    )
    val sanitizedResponseHeaders = sanitizeNameValueEntries(
        entries = event.responseHeaders,
        scope = AppInspectRedactionScope.HEADER,
        resolvedRedactionRules = policy.resolvedRedactionRules,
    )
    // The URL's own query string is redacted separately from the parsed queryParameters list, so a
    // sensitive value is hidden in both places.
    val sanitizedEvent = event.copy(
        url = sanitizeUrl(
            value = event.url,
            resolvedRedactionRules = policy.resolvedRedactionRules,
        ),
        requestHeaders = sanitizedRequestHeaders,
        queryParameters = sanitizedQueryParameters,
        responseHeaders = sanitizedResponseHeaders,
        requestBody = sanitizePayloadPreview(event.requestBody, policy),
        responseBody = sanitizePayloadPreview(event.responseBody, policy),
    )
    // The curl command is built from the sanitized copy, so it carries the masked headers, the
    // redacted URL and the truncated bodies.
    return sanitizedEvent.copy(
        curlCommand = sanitizedEvent.buildCurlCommand(),
    )
}

internal fun sanitizeNameValueEntries(
    entries: List<AppInspectNameValue>,
    scope: AppInspectRedactionScope,
    resolvedRedactionRules: List<AppInspectRedactionRule>,
): List<AppInspectNameValue> {
    // Entries that match no rule pass through unchanged. REMOVE turns an entry into null, which
    // mapNotNull then drops.
    return entries.mapNotNull { entry ->
        val rule = resolvedRedactionRules.lastOrNull { candidate ->
            scope in candidate.scopes && candidate.matches(entry.name)
        } ?: return@mapNotNull entry
        when (rule.behavior) {
            AppInspectRedactionBehavior.MASK -> entry.copy(value = rule.replacement)
            AppInspectRedactionBehavior.REMOVE -> null
        }
    }
}

internal fun sanitizePayloadPreview(
    payloadPreview: AppInspectPayloadPreview?,
    policy: AppInspectProtectionPolicy,
): AppInspectPayloadPreview? {
    if (payloadPreview == null) {
        return null
    }
    val redactedPreview = if (policy.showRawSensitiveValues) {
        payloadPreview.textPreview
    } else {
        payloadPreview.textPreview?.let { value ->
            applyBodyFieldRedaction(
                bodyText = value,
                resolvedRedactionRules = policy.resolvedRedactionRules,
            )
        }
    }
    // A size that was already captured is kept. Otherwise the size is measured from the redacted
    // text, not from the original body.
    val normalizedSizeBytes = payloadPreview.sizeBytes ?: redactedPreview?.utf8Size()?.toLong()
    val truncatedPreview = truncateUtf8(redactedPreview, policy.maxPayloadBytes)
    // The preview counts as truncated if it was already, if cutting shortened it, or if the
    // reported size exceeds the limit. For example, with a limit of 10, sizeBytes 50 and 8 bytes
    // of text, the text is kept whole but marked truncated.
    val previewTruncated = payloadPreview.isTruncated ||
        (redactedPreview != null && truncatedPreview != redactedPreview) ||
        (normalizedSizeBytes != null && normalizedSizeBytes > policy.maxPayloadBytes.toLong())
    return payloadPreview.copy(
        textPreview = truncatedPreview,
        sizeBytes = normalizedSizeBytes,
        isTruncated = previewTruncated,
    )
}

private fun sanitizeUrl(
    value: String,
    resolvedRedactionRules: List<AppInspectRedactionRule>,
): String {
    // Only the first '?' starts the query, and the fragment is searched for after it. With a
    // REMOVE rule for "t", "a?x=1&t=2#f" becomes "a?x=1#f". If every segment is removed, the
    // result is "a#f".
    val queryStart = value.indexOf('?')
    if (queryStart == -1) {
        return value
    }
    val fragmentStart = value.indexOf('#', startIndex = queryStart)
    val base = value.substring(0, queryStart)
    val rawQuery = if (fragmentStart == -1) {
        value.substring(queryStart + 1)
    } else {
        value.substring(queryStart + 1, fragmentStart)
    }
    val fragment = if (fragmentStart == -1) {
        ""
    } else {
        value.substring(fragmentStart)
    }
    val sanitizedQuery = rawQuery.split('&').mapNotNull { segment ->
        sanitizeQuerySegment(segment, resolvedRedactionRules)
    }.joinToString("&")
    return if (sanitizedQuery.isEmpty()) {
        base + fragment
    } else {
        "$base?$sanitizedQuery$fragment"
    }
}

private fun sanitizeQuerySegment(
    segment: String,
    resolvedRedactionRules: List<AppInspectRedactionRule>,
): String? {
    // Empty segments from "&&" or a trailing '&' are kept, so joinToString puts their separators
    // back.
    if (segment.isEmpty()) {
        return segment
    }
    val separatorIndex = segment.indexOf('=')
    val rawName = if (separatorIndex == -1) segment else segment.substring(0, separatorIndex)
    val rawValue = if (separatorIndex == -1) "" else segment.substring(separatorIndex + 1)
    // The raw, still URL-encoded name is matched, and matches trims it first.
    val rule = resolvedRedactionRules.lastOrNull { candidate ->
        AppInspectRedactionScope.QUERY_PARAMETER in candidate.scopes && candidate.matches(rawName)
    } ?: return segment
    return when (rule.behavior) {
        AppInspectRedactionBehavior.REMOVE -> null
        // MASK always writes "name=replacement", even when the original segment had no '='.
        AppInspectRedactionBehavior.MASK -> "$rawName=${rule.replacement}"
    }
}

internal fun redactAppInspectFreeText(
    text: String,
    resolvedRedactionRules: List<AppInspectRedactionRule>,
): String {
    // Free text is checked against every rule regardless of scope.
    if (text.isEmpty() || resolvedRedactionRules.isEmpty()) {
        return text
    }
    return applyKeyValueRedaction(
        bodyText = text,
        rules = resolvedRedactionRules,
    )
}

private fun applyBodyFieldRedaction(
    bodyText: String,
    resolvedRedactionRules: List<AppInspectRedactionRule>,
): String {
    // Only BODY_FIELD rules touch payload bodies.
    val bodyRules = resolvedRedactionRules.filter { rule ->
        AppInspectRedactionScope.BODY_FIELD in rule.scopes
    }
    return applyKeyValueRedaction(
        bodyText = bodyText,
        rules = bodyRules,
    )
}

// Redacts quoted JSON values, unquoted JSON values, form pairs and "key: value" lines.
private fun applyKeyValueRedaction(
    bodyText: String,
    rules: List<AppInspectRedactionRule>,
): String {
    var sanitizedBody = bodyText
    // Each rule runs four regex passes in turn, and each pass works on the output of the previous
    // one. So a value already masked by the quoted-JSON pass starts with a quote and is skipped by
    // the unquoted pass.
    rules.forEach { rule ->
        val keyPattern = rule.keyPattern.toWildcardRegexPattern()
        // Quoted JSON string values are handled here. For example, "password": "x" becomes
        // "password": "***", with groups 1 and 3 keeping the key and the surrounding quotes.
        sanitizedBody = sanitizedBody.replace(
            regex = Regex("((?i)\"$keyPattern\"\\s*:\\s*\")([^\"]*)(\")"),
        ) { matchResult ->
            matchResult.groupValues[1] + rule.bodyReplacement(quoted = true) + matchResult.groupValues[3]
        }
        // Unquoted JSON values are handled here. The value may not start with a quote, comma,
        // brace, bracket or whitespace, and it ends at the next comma, brace, bracket or
        // whitespace. For example, "pin": 1234 becomes "pin": null under REMOVE.
        sanitizedBody = sanitizedBody.replace(
            regex = Regex("((?i)\"$keyPattern\"\\s*:\\s*)([^\",\\}\\]\\s][^,\\}\\]\\s]*)"),
        ) { matchResult ->
            matchResult.groupValues[1] + rule.bodyReplacement(quoted = false)
        }
        // Form pairs are handled here. The key must sit at the start or follow '&', '?', a comma,
        // whitespace or '{', so a key inside a longer word is not matched.
        sanitizedBody = sanitizedBody.replace(
            regex = Regex("((?i)(?:^|[&?,\\s\\{])$keyPattern=)([^&,\\s\\}]+)"),
        ) { matchResult ->
            matchResult.groupValues[1] + rule.bodyReplacement(quoted = false)
        }
        // "key: value" lines are handled here. The value runs to a newline, comma or '}', so it
        // may contain spaces.
        sanitizedBody = sanitizedBody.replace(
            regex = Regex("((?i)(?:^|[\\n\\r,\\s\\{])$keyPattern\\s*:\\s*)([^\\n\\r,\\}]+)"),
        ) { matchResult ->
            matchResult.groupValues[1] + rule.bodyReplacement(quoted = false)
        }
    }
    return sanitizedBody
}

// Cuts the text to at most maxPayloadBytes UTF-8 bytes without splitting a character.
private fun truncateUtf8(
    text: String?,
    maxPayloadBytes: Int,
): String? {
    if (text == null) {
        return null
    }
    val normalizedLimit = maxPayloadBytes.coerceAtLeast(0)
    // A zero limit yields a null preview rather than an empty string.
    if (normalizedLimit == 0) {
        return null
    }
    // Text that already fits is returned without being copied.
    if (text.utf8Size() <= normalizedLimit) {
        return text
    }
    val builder = StringBuilder()
    var consumedBytes = 0
    // Counts bytes per code point, so a surrogate pair is kept or cut whole; with a limit of 4,
    // "aé€" costs 1, 2 and 3 bytes, so the result is "aé".
    var index = 0
    while (index < text.length) {
        val character = text.substring(index, index + Character.charCount(text.codePointAt(index)))
        val characterBytes = character.utf8Size()
        // The copy stops at the first code point that would overflow the limit.
        if (consumedBytes + characterBytes > normalizedLimit) {
            return builder.toString()
        }
        builder.append(character)
        consumedBytes += characterBytes
        index += character.length
    }
    return builder.toString()
}

/**
 * The match is case-insensitive and must cover the whole trimmed key. For example, "*token*"
 * matches " X-Auth-Token ". The regex is compiled again on each call.
 */
private fun AppInspectRedactionRule.matches(candidateKey: String): Boolean {
    val regex = Regex(
        pattern = "^${keyPattern.toWildcardRegexPattern()}$",
        options = setOf(RegexOption.IGNORE_CASE),
    )
    return regex.matches(candidateKey.trim())
}

/**
 * REMOVE leaves an empty quoted string, or the literal null when the value is unquoted, so JSON
 * bodies keep a value in place.
 */
private fun AppInspectRedactionRule.bodyReplacement(quoted: Boolean): String {
    return when (behavior) {
        AppInspectRedactionBehavior.MASK -> replacement
        AppInspectRedactionBehavior.REMOVE -> if (quoted) "" else "null"
    }
}

/**
 * Only '*' acts as a wildcard. Every other character is escaped, so "api.key" does not match
 * "apiXkey".
 */
private fun String.toWildcardRegexPattern(): String {
    return buildString {
        this@toWildcardRegexPattern.forEach { character ->
            when (character) {
                '*' -> append(".*")
                else -> append(Regex.escape(character.toString()))
            }
        }
    }
}

private fun String.utf8Size(): Int = toByteArray(Charsets.UTF_8).size

private fun AppInspectNetworkEvent.buildCurlCommand(): String? {
    // A missing body still allows a command. A body that cannot be replayed suppresses the command
    // entirely.
    if (requestBody?.supportsCurlReplay() == false) {
        return null
    }
    val command = buildList {
        add("curl")
        add("-X")
        add(method.shellEscape())
        requestHeaders.forEach { header ->
            add("-H")
            add("${header.name}: ${header.value}".shellEscape())
        }
        // Content-Type is added from requestContentType only when no header already sets it,
        // compared case-insensitively.
        if (requestHeaders.none { header -> header.name.equals("Content-Type", ignoreCase = true) } &&
            requestContentType != null
        ) {
            add("-H")
            add("Content-Type: $requestContentType".shellEscape())
        }
        requestBody?.textPreview?.let { bodyText ->
            add("--data-raw")
            add(bodyText.shellEscape())
        }
        add(url.shellEscape())
    }
    return command.joinToString(" ")
}

private fun AppInspectPayloadPreview.supportsCurlReplay(): Boolean {
    // Replay needs a captured, plain-text, untruncated body that has text.
    return captureState == AppInspectPayloadCaptureState.CAPTURED &&
        isPlainText &&
        !isTruncated &&
        textPreview != null
}

// Wraps the value in single quotes for a POSIX shell, escaping embedded single quotes.
private fun String.shellEscape(): String = "'${replace("'", "'\"'\"'")}'"

private fun List<AppInspectMetadataSection>.flattenSanitizedMetadataSections(): Map<String, String> {
    return buildMap {
        this@flattenSanitizedMetadataSections.forEach { section ->
            section.entries.forEach { (key, value) ->
                val entryKey = if (section.id == AppInspectMetadataSectionType.CUSTOM.id) {
                    key
                } else {
                    "${section.id}.$key"
                }
                put(entryKey, value)
            }
        }
    }
}
