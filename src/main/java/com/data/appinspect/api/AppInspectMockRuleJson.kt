/*
 * Converts mock rule documents to and from mocks.json text. decode parses the text with
 * MockJsonReader, checks the root and the "rules" array, then decodes each rule on its own, so one
 * bad rule adds an error instead of dropping the whole document. encode writes a fixed,
 * two-space-indented layout through appendRule and its helpers, and removes the bundled id prefix
 * that decodeRule adds to bundled rules. The top-level extensions read typed values leniently from
 * a parsed object and write values back as compact or indented JSON text.
 */
package com.data.appinspect.api

internal object AppInspectMockRuleJson {
    fun decode(text: String, source: AppInspectMockRuleSource): AppInspectMockRuleDocument {
        // Any reader exception, including malformed text, becomes null here, so it gets the same
        // error as a valid array or scalar root.
        val root = runCatching { MockJsonReader(text).readDocument() }.getOrNull()
        val rootObject = root as? MockJsonValue.Obj
            ?: return AppInspectMockRuleDocument(
                errors = listOf("mocks.json is not a valid JSON object."),
            )
        // mockingEnabled stays null when the key is absent or holds anything but a boolean or a
        // "true"/"false" string. It is still carried into every later document, even when the
        // rules are missing or invalid.
        val isMockingEnabled = rootObject.boolean("mockingEnabled")
        // A missing "rules" key is not an error: the document comes back with no rules and no
        // errors.
        val rulesValue = rootObject["rules"] ?: return AppInspectMockRuleDocument(
            mockingEnabled = isMockingEnabled,
        )
        val array = rulesValue as? MockJsonValue.Arr ?: return AppInspectMockRuleDocument(
            mockingEnabled = isMockingEnabled,
            errors = listOf("\"rules\" must be an array."),
        )
        val rules = mutableListOf<AppInspectMockRule>()
        val errors = mutableListOf<String>()
        // Errors keep the array order. A rule that fails with no message yields a fallback
        // numbered from one, so a failure at index 2 with no message gives "Rule 3 could not be
        // read."
        array.items.forEachIndexed { index, item ->
            runCatching { decodeRule(item, source, index) }
                .onSuccess { rules += it }
                .onFailure { errors += it.message ?: "Rule ${index + 1} could not be read." }
        }
        return AppInspectMockRuleDocument(
            rules = rules,
            mockingEnabled = isMockingEnabled,
            errors = errors,
        )
    }

    fun encode(
        rules: List<AppInspectMockRule>,
        isMockingEnabled: Boolean,
    ): String = buildString {
        // An empty rule list writes "rules": [] on one line and returns early, so no empty bracket
        // block is written.
        append("{\n")
        append("  \"version\": ").append(AppInspectMockRuleDocumentVersion).append(",\n")
        append("  \"mockingEnabled\": ").append(isMockingEnabled).append(",\n")
        append("  \"rules\": ")
        if (rules.isEmpty()) {
            append("[]\n}\n")
            return@buildString
        }
        append("[\n")
        rules.forEachIndexed { index, rule ->
            appendRule(this, rule, indent = 4)
            // Every rule except the last gets a trailing comma, which keeps the array valid JSON.
            append(if (index == rules.lastIndex) "\n" else ",\n")
        }
        append("  ]\n}\n")
    }

    private fun decodeRule(
        value: MockJsonValue,
        source: AppInspectMockRuleSource,
        index: Int,
    ): AppInspectMockRule {
        // Failures here are IllegalArgumentExceptions, also thrown by require, and decode turns
        // their messages into per-rule errors.
        val obj = (value as? MockJsonValue.Obj)
            ?: throw IllegalArgumentException("Rule ${index + 1} is not a JSON object.")
        // The id is trimmed before the check, so a whitespace-only id is rejected. A numeric or
        // boolean id is accepted as its text through string().
        val rawId = obj.string("id")?.trim().orEmpty()
        require(rawId.isNotEmpty()) { "Rule ${index + 1} is missing a non-empty \"id\"." }

        val responseObj = obj.obj("response")
        // Status falls back to 200 when the response object, its status, or a parsable value is
        // missing. Numbers are truncated first: 599.9 becomes 599 and passes, while 99.9 becomes
        // 99 and fails.
        val status = responseObj?.int("status") ?: 200
        require(status in 100..599) { "Rule \"$rawId\" has status $status, which is outside 100-599." }

        // Out-of-range delays are clamped rather than rejected: -5 becomes 0, and anything above
        // AppInspectMockMaxDelayMillis becomes that maximum.
        val delay = (obj.long("delayMillis") ?: 0L).coerceIn(0L, AppInspectMockMaxDelayMillis)
        // Bundled ids carry the prefix exactly once. appendRule strips it on encode, so decoding
        // the written text as BUNDLED again gives the same id.
        val ruleId = when (source) {
            AppInspectMockRuleSource.BUNDLED -> withBundledPrefix(rawId)
            AppInspectMockRuleSource.RUNTIME -> rawId
        }
        // Unknown or missing tokens fall back: mode to SHORT_CIRCUIT, failure to NONE, enabled to
        // true, priority and updatedAt to 0. decodeResponse receives the status already checked
        // above.
        return AppInspectMockRule(
            ruleId = ruleId,
            name = obj.string("name").orEmpty(),
            isEnabled = obj.boolean("enabled") ?: true,
            source = source,
            priority = obj.int("priority") ?: 0,
            matcher = decodeMatcher(obj.obj("match")),
            mode = toMockMode(obj.string("mode")),
            response = decodeResponse(obj.obj("response"), status),
            delayMillis = delay,
            failure = toMockFailureType(obj.string("failure")),
            updatedAtEpochMillis = obj.long("updatedAt") ?: 0L,
        )
    }

    private fun decodeMatcher(matchObj: MockJsonValue.Obj?): AppInspectMockMatcher {
        if (matchObj == null) return AppInspectMockMatcher()
        // A blank method becomes AppInspectMockAnyMethod. bodyContains is not trimmed, and an
        // empty value becomes null, so encode leaves the key out afterwards.
        return AppInspectMockMatcher(
            method = matchObj.string("method")?.trim()?.takeIf { it.isNotEmpty() } ?: AppInspectMockAnyMethod,
            urlPattern = matchObj.string("url")?.trim().orEmpty(),
            queryParameters = matchObj.obj("query").toNameValues(),
            requestBodyContains = matchObj.string("bodyContains")?.takeIf { it.isNotEmpty() },
        )
    }

    private fun decodeResponse(responseObj: MockJsonValue.Obj?, status: Int): AppInspectMockResponse {
        if (responseObj == null) return AppInspectMockResponse(statusCode = status)
        // A missing or blank contentType becomes "application/json". A string body is stored as
        // its text and a null or absent body as an empty string. Any other JSON body is stored as
        // compact JSON text, which appendResponseBody parses again when writing.
        return AppInspectMockResponse(
            statusCode = status,
            contentType = responseObj.string("contentType")?.trim()?.takeIf { it.isNotEmpty() } ?: "application/json",
            headers = responseObj.obj("headers").toNameValues(),
            body = when (val body = responseObj["body"]) {
                null, is MockJsonValue.Null -> ""
                is MockJsonValue.Str -> body.text
                else -> body.toCompactJson()
            },
        )
    }

    /**
     * Names are trimmed and blank names are dropped, while entries keep their order. Values become
     * plain text, so {"X-Count": 3} yields X-Count with value "3".
     */
    private fun MockJsonValue.Obj?.toNameValues(): List<AppInspectNameValue> = this?.entries.orEmpty()
        .mapNotNull { (name, value) ->
            val trimmed = name.trim()
            if (trimmed.isEmpty()) null else AppInspectNameValue(trimmed, value.toPlainText())
        }

    private fun toMockMode(value: String?): AppInspectMockMode {
        // The token is trimmed and upper-cased before matching, so " short_circuit " selects
        // SHORT_CIRCUIT. A null value gives an empty token that matches no entry.
        val token = value?.trim()?.uppercase().orEmpty()
        return AppInspectMockMode.entries.firstOrNull { it.name == token } ?: AppInspectMockMode.SHORT_CIRCUIT
    }

    private fun toMockFailureType(value: String?): AppInspectMockFailureType {
        val token = value?.trim()?.uppercase().orEmpty()
        return AppInspectMockFailureType.entries.firstOrNull { it.name == token } ?: AppInspectMockFailureType.NONE
    }

    /**
     * Ids that already start with the prefix are left as they are, so the prefix is never doubled.
     */
    private fun withBundledPrefix(id: String): String =
        if (id.startsWith(AppInspectBundledMockRuleIdPrefix)) id else "$AppInspectBundledMockRuleIdPrefix$id"

    /**
     * Keys are written in a fixed order, and "match" and "response" are always written. "query"
     * and "headers" appear only when non-empty and "bodyContains" only when non-null. Each
     * optional key writes its own leading comma, so the last key never has a trailing comma.
     */
    private fun appendRule(builder: StringBuilder, rule: AppInspectMockRule, indent: Int) {
        val pad = " ".repeat(indent)
        val inner = " ".repeat(indent + 2)
        builder.append(pad).append("{\n")
        builder.append(inner).append("\"id\": ").appendJsonString(rule.ruleId.removePrefix(AppInspectBundledMockRuleIdPrefix)).append(",\n")
        builder.append(inner).append("\"name\": ").appendJsonString(rule.name).append(",\n")
        builder.append(inner).append("\"enabled\": ").append(rule.isEnabled).append(",\n")
        builder.append(inner).append("\"priority\": ").append(rule.priority).append(",\n")
        builder.append(inner).append("\"mode\": ").appendJsonString(rule.mode.name).append(",\n")
        builder.append(inner).append("\"failure\": ").appendJsonString(rule.failure.name).append(",\n")
        builder.append(inner).append("\"delayMillis\": ").append(rule.delayMillis).append(",\n")
        builder.append(inner).append("\"updatedAt\": ").append(rule.updatedAtEpochMillis).append(",\n")
        builder.append(inner).append("\"match\": {\n")
        val matchInner = " ".repeat(indent + 4)
        builder.append(matchInner).append("\"method\": ").appendJsonString(rule.matcher.method).append(",\n")
        builder.append(matchInner).append("\"url\": ").appendJsonString(rule.matcher.urlPattern)
        if (rule.matcher.queryParameters.isNotEmpty()) {
            builder.append(",\n").append(matchInner).append("\"query\": ")
            appendNameValueObject(builder, rule.matcher.queryParameters, indent + 4)
        }
        rule.matcher.requestBodyContains?.let {
            builder.append(",\n").append(matchInner).append("\"bodyContains\": ").appendJsonString(it)
        }
        builder.append("\n").append(inner).append("},\n")
        builder.append(inner).append("\"response\": {\n")
        val responseInner = " ".repeat(indent + 4)
        builder.append(responseInner).append("\"status\": ").append(rule.response.statusCode).append(",\n")
        builder.append(responseInner).append("\"contentType\": ").appendJsonString(rule.response.contentType)
        if (rule.response.headers.isNotEmpty()) {
            builder.append(",\n").append(responseInner).append("\"headers\": ")
            appendNameValueObject(builder, rule.response.headers, indent + 4)
        }
        builder.append(",\n").append(responseInner).append("\"body\": ")
        appendResponseBody(builder, rule.response.body, indent + 4)
        // "response" is the rule's last key, so no comma follows it; encode adds the separator
        // after the rule's closing brace.
        builder.append("\n").append(inner).append("}\n")
        builder.append(pad).append("}")
    }

    /**
     * Opens the brace at the current position, puts entries at indent + 2 spaces and the closing
     * brace at indent spaces. With indent 8, entries get 10 spaces. Values are always written as
     * JSON strings, so a header read from a number comes back quoted.
     */
    private fun appendNameValueObject(builder: StringBuilder, entries: List<AppInspectNameValue>, indent: Int) {
        builder.append("{\n")
        val pad = " ".repeat(indent + 2)
        entries.forEachIndexed { index, entry ->
            builder.append(pad).appendJsonString(entry.name).append(": ").appendJsonString(entry.value)
            builder.append(if (index == entries.lastIndex) "\n" else ",\n")
        }
        builder.append(" ".repeat(indent)).append("}")
    }

    private fun appendResponseBody(builder: StringBuilder, body: String, indent: Int) {
        // Only a body that parses to an object or array is written as nested JSON. Anything else
        // is written as a quoted string, such as plain text, a failed parse or the bare number 42.
        // A string body whose text is a JSON object therefore comes back as an object, and the
        // next decode stores its compact form.
        val parsed = runCatching { MockJsonReader(body).readDocument() }.getOrNull()
        if (parsed is MockJsonValue.Obj || parsed is MockJsonValue.Arr) {
            // The depth is counted in steps of indentWidth 2, so indent 8 gives depth 4.
            parsed.appendPretty(builder, indentWidth = 2, depth = indent / 2)
        } else {
            builder.appendJsonString(body)
        }
    }
}

/** The mock rule document version. */
const val AppInspectMockRuleDocumentVersion = 1

internal const val MockJsonMaxDepth = 64

internal const val MockJsonMaxNodes = 50_000

/** Returns the value of [key] when this object contains it. */
operator fun MockJsonValue.Obj.get(key: String): MockJsonValue? = entries.firstOrNull { it.first == key }?.second

/** Returns the value of [key] as text, or null when absent or not a scalar. */
fun MockJsonValue.Obj.string(key: String): String? = when (val value = get(key)) {
    is MockJsonValue.Str -> value.text
    is MockJsonValue.Num -> value.raw
    is MockJsonValue.Bool -> value.value.toString()
    else -> null
}

/** Returns the value of [key] as a boolean, accepting booleans and "true"/"false" string literals. */
fun MockJsonValue.Obj.boolean(key: String): Boolean? = when (val value = get(key)) {
    is MockJsonValue.Bool -> value.value
    is MockJsonValue.Str -> value.text.trim().lowercase().toBooleanStrictOrNull()
    else -> null
}

/** Returns the value of [key] as an Int (numbers are truncated), or null when it cannot be parsed. */
fun MockJsonValue.Obj.int(key: String): Int? = when (val value = get(key)) {
    is MockJsonValue.Num -> value.raw.toDoubleOrNull()?.toInt()
    is MockJsonValue.Str -> value.text.trim().toIntOrNull()
    else -> null
}

/** Returns the value of [key] as a Long (numbers are truncated), or null when it cannot be parsed. */
fun MockJsonValue.Obj.long(key: String): Long? = when (val value = get(key)) {
    is MockJsonValue.Num -> value.raw.toDoubleOrNull()?.toLong()
    is MockJsonValue.Str -> value.text.trim().toLongOrNull()
    else -> null
}

/** Returns the value of [key] as an object, or null. */
fun MockJsonValue.Obj.obj(key: String): MockJsonValue.Obj? = get(key) as? MockJsonValue.Obj

/**
 * Returns this scalar as plain text (null and containers become an empty string or compact JSON).
 */
fun MockJsonValue.toPlainText(): String = when (val value = this) {
    is MockJsonValue.Str -> value.text
    is MockJsonValue.Num -> value.raw
    is MockJsonValue.Bool -> value.value.toString()
    is MockJsonValue.Null -> ""
    else -> toCompactJson()
}

/** Serializes this value to compact JSON text. */
fun MockJsonValue.toCompactJson(): String {
    val builder = StringBuilder()
    // indentWidth 0 turns off newlines, padding and the space after colons, so depth has no effect
    // here.
    appendPretty(builder, indentWidth = 0, depth = 0)
    return builder.toString()
}

/**
 * Writes this value at the current position. In pretty mode each child starts on its own line at
 * indentWidth * (depth + 1) spaces, and the closing bracket sits at indentWidth * depth. With
 * width 2 and depth 4, children get 10 spaces and the bracket gets 8. In compact mode the output
 * is like {"a":1,"b":[true]}.
 */
fun MockJsonValue.appendPretty(builder: StringBuilder, indentWidth: Int, depth: Int) {
    val pretty = indentWidth > 0
    val childPad = if (pretty) " ".repeat(indentWidth * (depth + 1)) else ""
    val closePad = if (pretty) " ".repeat(indentWidth * depth) else ""
    when (val value = this) {
        is MockJsonValue.Obj -> {
            // Empty containers are written as {} or [] in both modes, with no inner newline.
            if (value.entries.isEmpty()) {
                builder.append("{}")
                return
            }
            builder.append('{')
            value.entries.forEachIndexed { index, (key, entryValue) ->
                if (index > 0) builder.append(',')
                if (pretty) {
                    builder.append('\n').append(childPad)
                }
                builder.appendJsonString(key).append(':')
                if (pretty) builder.append(' ')
                // A nested value starts on its key's line and lays out its own children one level
                // deeper.
                entryValue.appendPretty(builder, indentWidth, depth + 1)
            }
            if (pretty) builder.append('\n').append(closePad)
            builder.append('}')
        }
        is MockJsonValue.Arr -> {
            if (value.items.isEmpty()) {
                builder.append("[]")
                return
            }
            builder.append('[')
            value.items.forEachIndexed { index, item ->
                if (index > 0) builder.append(',')
                if (pretty) {
                    builder.append('\n').append(childPad)
                }
                item.appendPretty(builder, indentWidth, depth + 1)
            }
            if (pretty) builder.append('\n').append(closePad)
            builder.append(']')
        }
        is MockJsonValue.Str -> builder.appendJsonString(value.text)
        is MockJsonValue.Num -> builder.append(value.raw)
        is MockJsonValue.Bool -> builder.append(value.value)
        is MockJsonValue.Null -> builder.append("null")
    }
}

fun StringBuilder.appendJsonString(text: String): StringBuilder {
    append('"')
    for (character in text) {
        when (character) {
            '"' -> append("\\\"")
            '\\' -> append("\\\\")
            '\n' -> append("\\n")
            '\r' -> append("\\r")
            '\t' -> append("\\t")
            '\b' -> append("\\b")
            '\u000C' -> append("\\f")
            else -> if (character < ' ') append("\\u").append("%04x".format(character.code)) else append(character)
        }
    }
    append('"')
    return this
}
