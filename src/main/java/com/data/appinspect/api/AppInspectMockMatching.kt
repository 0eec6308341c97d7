/*
 * Decides whether a mock rule's matcher accepts a request, checking method, URL, query parameters
 * and body text in turn and stopping at the first mismatch. Blank conditions accept anything. A
 * '*' turns a URL pattern or query value into a regex, and a failure to build or run it yields
 * false.
 */
package com.data.appinspect.api

fun matchesMockRule(
    rule: AppInspectMockRule,
    method: String,
    url: String,
    queryParameters: List<AppInspectNameValue>,
    requestBodyText: String?
): Boolean {
    val matcher = rule.matcher
    if (!matchesMethod(matcher.method, method)) return false
    if (!matchesUrlPattern(matcher.urlPattern, url)) return false
    if (!matchesQueryConditions(matcher.queryParameters, queryParameters)) return false
    val bodyContains = matcher.requestBodyContains
    if (!bodyContains.isNullOrEmpty()) {
        // A body condition fails when no body text is available, and the substring check is
        // case-sensitive.
        val body = requestBodyText ?: return false
        if (!body.contains(bodyContains)) return false
    }
    return true
}

fun matchesMethod(condition: String, method: String): Boolean {
    val normalized = condition.trim()
    // Blank or ANY (any case) accepts every method; otherwise both sides are trimmed and compared
    // case-insensitively.
    if (normalized.isEmpty() || normalized.equals(AppInspectMockAnyMethod, ignoreCase = true)) return true
    return normalized.equals(method.trim(), ignoreCase = true)
}

fun matchesUrlPattern(pattern: String, url: String): Boolean {
    val normalizedPattern = pattern.trim()
    if (normalizedPattern.isEmpty()) return true
    if (!normalizedPattern.contains('*')) {
        // Without '*' this is a case-insensitive substring test, so "/users" matches
        // ".../api/Users/1".
        return url.contains(normalizedPattern, ignoreCase = true)
    }

    return runCatching {
        Regex(
            pattern = normalizedPattern.toMockWildcardRegexPattern(),
            options = setOf(RegexOption.IGNORE_CASE)
        ).containsMatchIn(url)
    }.getOrDefault(false)
}

fun matchesQueryConditions(
    conditions: List<AppInspectNameValue>,
    actual: List<AppInspectNameValue>
): Boolean {
    if (conditions.isEmpty()) return true
    return conditions.all { condition ->
        val name = condition.name.trim()
        if (name.isEmpty()) return@all true
        // Any parameter with this name, duplicates included, may satisfy the value.
        val matchingValues = actual.filter { it.name.trim().equals(name, ignoreCase = true) }
        if (matchingValues.isEmpty()) return@all false
        val expectedValue = condition.value.trim()
        // An empty expected value only requires the parameter to be present.
        if (expectedValue.isEmpty()) return@all true
        matchingValues.any { matchesQueryValue(expectedValue, it.value) }
    }
}

private fun matchesQueryValue(expected: String, actual: String): Boolean {
    // Exact, case-sensitive, untrimmed comparison of the actual value.
    if (!expected.contains('*')) return expected == actual
    return runCatching {
        // Anchored, so "a*" matches "abc" but not "xabc".
        Regex("^${expected.toMockWildcardRegexPattern()}$").matches(actual)
    }.getOrDefault(false)
}

// Turns '*' into ".*" and escapes every other character literally.
private fun String.toMockWildcardRegexPattern(): String {
    return buildString {
        this@toMockWildcardRegexPattern.forEach { char ->
            if (char == '*') {
                append(".*")
            } else {
                append(Regex.escape(char.toString()))
            }
        }
    }
}
