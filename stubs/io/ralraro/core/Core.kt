/*
 * Stand-in for the maker's core library, which is not served: spec file extensions, results, the
 * parsed Feature and the backward-compatibility check, which is handed on to openapi-diff.
 */
package io.ralraro.core

import io.swagger.v3.oas.models.OpenAPI
import org.openapitools.openapidiff.core.OpenApiCompare

val OPENAPI_FILE_EXTENSIONS = listOf("yaml", "yml", "json")

sealed interface Result {
    class Failure(private val message: String) : Result {
        fun reportString(): String = message
    }
}

class Results(val results: List<Result>)

class Feature(val openAPI: OpenAPI)

// Removed endpoints and incompatibly changed operations of the newer spec become Failures.
fun testBackwardCompatibility(older: Feature, newer: Feature): Results {
    val diff = OpenApiCompare.fromSpecifications(older.openAPI, newer.openAPI)
    val removed = diff.missingEndpoints.map { Result.Failure("${it.method} ${it.pathUrl} was removed") }
    val changed = diff.changedOperations.filter { it.isIncompatible }
        .map { Result.Failure("${it.httpMethod} ${it.pathUrl} changed in a backward incompatible way") }
    return Results(removed + changed)
}
