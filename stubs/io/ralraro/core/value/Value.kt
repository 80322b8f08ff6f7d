/*
 * Stand-in for the maker's core values, which are not served: a JSON object, or any other value.
 */
package io.ralraro.core.value

sealed interface Value

class JSONObjectValue(val jsonObject: Map<String, Any?>) : Value

class PlainValue(val value: Any?) : Value
