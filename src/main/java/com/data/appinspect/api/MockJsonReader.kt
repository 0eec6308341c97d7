/*
 * Parses one JSON string into a MockJsonValue tree by recursive descent, with every helper moving
 * a single shared cursor. readDocument starts the parse. readValue looks at the next character and
 * hands off to the object, array, string, literal or number reader, and the object and array
 * readers call readValue again one level deeper. Nesting depth and the total number of values are
 * capped by MockJsonMaxDepth and MockJsonMaxNodes. Every error throws IllegalArgumentException
 * with the position where it happened.
 */
package com.data.appinspect.api

// [MockJsonValue.Num] keeps the number as its written text, verbatim, so no digits are lost to
// numeric conversion.
internal class MockJsonReader(private val source: String) {

    /**
     * Position of the next unread character; peek, read and the scanning loops all move it
     * forward.
     */
    private var index = 0
    /**
     * Running count of values started across the whole document, never reset between nested calls.
     */
    private var nodes = 0

    fun readDocument(): MockJsonValue {
        skipWhitespace()
        val value = readValue(depth = 0)
        skipWhitespace()
        // Only whitespace may follow the top value, so "1 2" fails here with index 2.
        if (index != source.length) fail("Trailing content at $index")
        return value
    }

    private fun readValue(depth: Int): MockJsonValue {
        // The top value has depth 0 and each enclosing object or array adds one, so in "[[1]]" the
        // 1 is at depth 2.
        if (depth > MockJsonMaxDepth) fail("Nested deeper than $MockJsonMaxDepth")
        // Counted before dispatch, so containers count as well as their contents: "[1,2]" uses 3
        // nodes.
        nodes++
        if (nodes > MockJsonMaxNodes) fail("More than $MockJsonMaxNodes nodes")
        // Only the first character picks the branch; the chosen reader checks the rest, so "tru"
        // fails in readLiteral.
        return when (val next = peek()) {
            '{' -> readObject(depth)
            '[' -> readArray(depth)
            '"' -> MockJsonValue.Str(readString())
            't' -> {
                readLiteral("true")
                MockJsonValue.Bool(value = true)
            }

            'f' -> {
                readLiteral("false")
                MockJsonValue.Bool(value = false)
            }

            'n' -> {
                readLiteral("null")
                MockJsonValue.Null
            }

            '-', in '0'..'9' -> MockJsonValue.Num(readNumber())
            else -> fail("Unexpected '$next' at $index")
        }
    }

    private fun readObject(depth: Int): MockJsonValue {
        expect('{')
        skipWhitespace()
        // The empty object is handled up front so the loop can require a key after every comma,
        // which makes "{"a":1,}" fail at the missing key.
        if (peek() == '}') {
            index++
            return MockJsonValue.Obj(emptyList())
        }
        val entries = ArrayList<Pair<String, MockJsonValue>>()
        while (true) {
            skipWhitespace()
            if (peek() != '"') fail("Expected a key at $index")
            val key = readString()
            skipWhitespace()
            expect(':')
            skipWhitespace()
            // Duplicate keys become separate entries in source order; nothing is merged or
            // overwritten.
            entries += key to readValue(depth + 1)
            skipWhitespace()
            // read consumes the separator, so after ',' the loop starts just past it.
            when (val next = read()) {
                ',' -> continue
                '}' -> return MockJsonValue.Obj(entries)
                else -> fail("Expected ',' or '}' at $index, found '$next'")
            }
        }
    }

    private fun readArray(depth: Int): MockJsonValue {
        expect('[')
        skipWhitespace()
        // As in readObject, a trailing comma such as "[1,]" reaches readValue with ']' and fails
        // as unexpected.
        if (peek() == ']') {
            index++
            return MockJsonValue.Arr(emptyList())
        }
        val items = ArrayList<MockJsonValue>()
        while (true) {
            skipWhitespace()
            items += readValue(depth + 1)
            skipWhitespace()
            when (val next = read()) {
                ',' -> continue
                ']' -> return MockJsonValue.Arr(items)
                else -> fail("Expected ',' or ']' at $index, found '$next'")
            }
        }
    }

    private fun readString(): String {
        expect('"')
        val text = StringBuilder()
        while (true) {
            when (val next = read()) {
                '"' -> return text.toString()
                '\\' -> text.append(readEscape())
                else -> {
                    // Raw characters below 0x20 must be escaped; index already points past the
                    // offending character here.
                    if (next.code < 0x20) fail("Unescaped control character at $index")
                    text.append(next)
                }
            }
        }
    }

    private fun readEscape(): Char = when (val next = read()) {
        '"' -> '"'
        '\\' -> '\\'
        '/' -> '/'
        'n' -> '\n'
        't' -> '\t'
        'r' -> '\r'
        'b' -> '\b'
        'f' -> '\u000C'
        'u' -> {
            // Four hex digits must follow the 'u'.
            if (index + 4 > source.length) fail("Truncated \\u escape at $index")
            val digits = source.substring(index, index + 4)
            val code = digits.toIntOrNull(16) ?: fail("Malformed \\u escape '$digits' at $index")
            index += 4
            // Each escape gives one UTF-16 unit, so a surrogate pair written as two consecutive
            // escapes ends up as two chars in the builder.
            code.toChar()
        }
        else -> fail("Unsupported escape '\\$next' at $index")
    }

    private fun readNumber(): String {
        val start = index
        // Scans the shape optional '-', digits, optional '.' and digits, then optional exponent
        // with sign; for example "-0.5e+3" covers every part.
        if (peek() == '-') index++
        readDigits()
        if (index < source.length && source[index] == '.') {
            index++
            readDigits()
        }
        if (index < source.length && (source[index] == 'e' || source[index] == 'E')) {
            index++
            if (index < source.length && (source[index] == '+' || source[index] == '-')) index++
            readDigits()
        }
        val text = source.substring(start, index)
        // The shape above also admits tokens such as `-` or `1e`, so confirm the whole token parses.
        if (text.toDoubleOrNull() == null) fail("Malformed number '$text' at $start")
        // The raw slice is returned, so "1.50" stays "1.50".
        return text
    }

    private fun readDigits() {
        // Zero digits are allowed here; readNumber's whole-token check then rejects a lone "-".
        while (index < source.length && source[index] in '0'..'9') index++
    }

    private fun readLiteral(literal: String) {
        // startsWith with an offset compares the full literal without reading past the end, so
        // "nul" at the end of input fails cleanly.
        if (!source.startsWith(literal, index)) fail("Expected '$literal' at $index")
        index += literal.length
    }

    private fun skipWhitespace() {
        // Char.isWhitespace accepts any Unicode whitespace, not just space, tab, CR and LF.
        while (index < source.length && source[index].isWhitespace()) index++
    }

    private fun peek(): Char {
        // read and expect both go through peek, so running off the end gives a parse error instead
        // of an index exception.
        if (index >= source.length) fail("Unexpected end of input")
        return source[index]
    }
    private fun read(): Char = peek().also { index++ }

    private fun expect(char: Char) {
        val next = read()
        // index - 1 because read has already moved past the mismatched character.
        if (next != char) fail("Expected '$char' at ${index - 1}")
    }

    /**
     * The Nothing return type lets fail be used as an expression, as after ?: in readEscape.
     */
    private fun fail(message: String): Nothing = throw IllegalArgumentException(message)
}
