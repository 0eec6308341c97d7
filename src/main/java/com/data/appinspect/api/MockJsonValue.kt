/*
 * A sealed tree for parsed JSON. Objects are ordered lists of pairs, so key order and duplicate
 * keys are kept.
 */
package com.data.appinspect.api

sealed interface MockJsonValue {
    data class Obj(val entries: List<Pair<String, MockJsonValue>>) : MockJsonValue
    data class Arr(val items: List<MockJsonValue>) : MockJsonValue
    data class Str(val text: String) : MockJsonValue
    data class Num(val raw: String) : MockJsonValue
    data class Bool(val value: Boolean) : MockJsonValue
    data object Null : MockJsonValue
}
