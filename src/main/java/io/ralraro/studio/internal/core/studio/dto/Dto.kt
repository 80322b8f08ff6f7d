/*
 * Serializable JSON shapes for specification routes; for example, a listed spec serializes as
 * {"path":…,"name":"pets.yaml","type":"OpenAPI"}, and an import answers with imported paths and
 * skip messages.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class Specification(val path: String, val name: String, val type: String)

@Serializable
data class ImportResponse(val imported: List<String>, val skipped: List<String>)

@Serializable
data class UsageDto(val source: List<String>, val usage: List<UsageRecord>)

@Serializable
data class UsageRecord(val name: String, val count: Int)
