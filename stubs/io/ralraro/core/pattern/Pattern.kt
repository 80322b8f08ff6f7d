/*
 * Stand-in for the maker's core pattern package, which is not served: the contract error, the
 * value-or-failure holder and reading a YAML or JSON file (Jackson YAML) into a Value.
 */
package io.ralraro.core.pattern

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.PlainValue
import io.ralraro.core.value.Value
import java.io.File

class ContractException(message: String) : Exception(message)

sealed interface ReturnValue<out T>

class HasValue<T>(val value: T) : ReturnValue<T>

class HasFailure(val message: String) : ReturnValue<Nothing>

class HasException(val exception: Throwable) : ReturnValue<Nothing>

fun <T> ReturnValue<T>.unwrapOrContractException(): T = when (this) {
    is HasValue -> value
    is HasFailure -> throw ContractException(message)
    is HasException -> throw ContractException(exception.message ?: exception.toString())
}

private val mapper = ObjectMapper(YAMLFactory())

fun readValue(file: File): Value = when (val value = mapper.readValue(file, Any::class.java)) {
    is Map<*, *> -> JSONObjectValue(value.mapKeys { it.key.toString() })
    else -> PlainValue(value)
}
