package com.data.appinspect.api

/** The mock rule document version. */
const val AppInspectMockRuleDocumentVersion = 1

private const val MockJsonMaxDepth = 64

private const val MockJsonMaxNodes = 50_000

/** Returns the value of [key] when this object contains it. */
fun MockJsonValue.Obj.get(key: String): MockJsonValue? = entries.firstOrNull { it.first == key }?.second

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
    // An indent width of 0 turns off all newlines and padding, so an object holding one array
    // comes out as {"a":[1,2]}.
    appendPretty(builder, indentWidth = 0, depth = 0)
    return builder.toString()
}

/**
 * Indentation is indentWidth times the nesting level. With indentWidth 2 at depth 1, children get
 * 4 spaces and the closing bracket gets 2.
 */
fun MockJsonValue.appendPretty(builder: StringBuilder, indentWidth: Int, depth: Int) {
    val pretty = indentWidth > 0
    val childPad = if (pretty) " ".repeat(indentWidth * (depth + 1)) else ""
    val closePad = if (pretty) " ".repeat(indentWidth * depth) else ""
    when (val value = this) {
        is MockJsonValue.Obj -> {
            // Empty containers stay on one line as {} even in pretty mode. Without this check,
            // pretty output would put a newline between the braces.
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
                // Keys go through the same escaping as string values.
                builder.appendJsonString(key).append(':')
                if (pretty) builder.append(' ')
                // Nested values are written at depth + 1 so their padding is one level deeper than
                // this object's.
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
